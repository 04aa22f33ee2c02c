/*
 * Lists the business error codes and converts between them and HTTP statuses: fromResponseCode
 * turns a server status into a code, and httpStatus turns a code back into a status. The two are
 * not exact inverses, because several statuses share one code and most codes have no status.
 */
package jp.ralnovio.abook.abv.bl.common.exception;

/**
 * 業務エラーのコードです。名前は ui.common.constant.ErrorCode と合わせてあり、
 * 画面側は name() でメッセージを引きます。
 * 並び順（ordinal）に依存する呼び出し元があるため、定数の順序は変えないでください
 * （S_E_ACMS_0001 = 26、P_E_ACMS_P001 = 38、P_E_ACMS_P002 = 39）。
 */
public enum ABVExceptionCode {
    C_E_SYSTEM_0001,
    C_E_SYSTEM_0002,
    C_E_SYSTEM_0003,
    C_E_SYSTEM_0004,
    C_E_SYSTEM_0005,
    C_E_SECURITY_1001,
    C_E_SECURITY_1002,
    C_E_SECURITY_1003,
    C_E_SECURITY_1004,
    C_E_SECURITY_1005,
    C_E_SECURITY_1006,
    C_E_SECURITY_1007,
    C_I_CONTENT_0001,
    C_I_CONTENT_0002,
    C_E_CONTENT_1001,
    C_E_CONTENT_1002,
    C_E_CONTENT_1003,
    C_E_CONTENT_2001,
    C_W_SYSTEM_0001,
    // サーバー（ACMS）のHTTPステータス
    S_E_ACMS_0400,
    S_E_ACMS_0401,
    S_E_ACMS_0403,
    S_E_ACMS_0404,
    S_E_ACMS_0500,
    S_E_ACMS_1403,
    S_E_ACMS_INVALID_RESPONSE,
    S_E_ACMS_0001,
    // ログインエラー（サーバーの L001～L012）
    S_E_ACMS_L001,
    S_E_ACMS_L002,
    S_E_ACMS_L003,
    S_E_ACMS_L004,
    S_E_ACMS_L005,
    S_E_ACMS_L006,
    S_E_ACMS_L007,
    S_E_ACMS_L008,
    S_E_ACMS_L009,
    S_E_ACMS_L010,
    S_E_ACMS_L012,
    // プロジェクト（Check）のエラー
    P_E_ACMS_P001,
    P_E_ACMS_P002,
    P_E_ACMS_P003,
    P_E_ACMS_P004,
    P_E_ACMS_P005,
    P_E_ACMS_P006,
    /**
     * Constants added after this last one leave the ordinals of all earlier constants unchanged.
     */
    P_E_ACMS_P007;

    /**
     * HTTPレスポンスコードに対応するコードを返します。対応がない場合は S_E_ACMS_0001 です。
     */
    public static ABVExceptionCode fromResponseCode(int responseCode) {
        // Example: 503 returns S_E_ACMS_0500, whose httpStatus() is 500, so the original 503
        // cannot be recovered. 302 or 502 fall through to S_E_ACMS_0001.
        switch (responseCode) {
            case 400:
                return S_E_ACMS_0400;
            case 401:
                return S_E_ACMS_0401;
            case 403:
                return S_E_ACMS_0403;
            case 404:
                return S_E_ACMS_0404;
            case 500:
            case 503:
                return S_E_ACMS_0500;
            default:
                return S_E_ACMS_0001;
        }
    }

    /**
     * コードが表すHTTPステータスを返します。HTTPステータスのコードでなければ 0 です。
     */
    public int httpStatus() {
        // Only the five status-named codes give a status. S_E_ACMS_1403, S_E_ACMS_0001 and every
        // other constant return 0, which ABVException.getHttpStatus passes on as its value for no
        // HTTP error.
        switch (this) {
            case S_E_ACMS_0400:
                return 400;
            case S_E_ACMS_0401:
                return 401;
            case S_E_ACMS_0403:
                return 403;
            case S_E_ACMS_0404:
                return 404;
            case S_E_ACMS_0500:
                return 500;
            default:
                return 0;
        }
    }
}
