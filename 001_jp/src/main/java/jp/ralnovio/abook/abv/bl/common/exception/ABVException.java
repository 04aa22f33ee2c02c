/*
 * Defines the checked business exception that carries an ABVExceptionCode. When no message is
 * given, each constructor uses the code's name as the message, so the message is null only when
 * both the message and the code are null. getHttpStatus and getLoginErrorMessage let subclasses
 * such as AcmsException answer from a server response, while this base answers from the code
 * alone.
 */
package jp.ralnovio.abook.abv.bl.common.exception;

/**
 * 業務エラーを表す例外です。エラーコードを持ち、メッセージを指定しない場合は
 * コード名（例: "C_E_SECURITY_1001"）がメッセージになります（画面側がコード名からメッセージを引くため）。
 */
public class ABVException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ABVExceptionCode code;

    public ABVException(ABVExceptionCode code) {
        super(code == null ? null : code.name());
        this.code = code;
    }

    public ABVException(ABVExceptionCode code, String message) {
        super(message != null ? message : (code == null ? null : code.name()));
        this.code = code;
    }

    public ABVException(ABVExceptionCode code, Throwable cause) {
        super(code == null ? null : code.name(), cause);
        this.code = code;
    }

    public ABVException(ABVExceptionCode code, String message, Throwable cause) {
        super(message != null ? message : (code == null ? null : code.name()), cause);
        this.code = code;
    }

    public ABVExceptionCode getCode() {
        return code;
    }

    /**
     * エラーに対応するHTTPステータスです。HTTPのエラーでなければ 0 です。
     */
    public int getHttpStatus() {
        // Example: S_E_ACMS_0404 gives 404, while C_E_SYSTEM_0001 or a null code gives 0.
        return code == null ? 0 : code.httpStatus();
    }

    /**
     * サーバーから返されたログインエラーのメッセージです。ない場合は null です。
     */
    public String getLoginErrorMessage() {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": [" + code + "] " + getMessage();
    }
}
