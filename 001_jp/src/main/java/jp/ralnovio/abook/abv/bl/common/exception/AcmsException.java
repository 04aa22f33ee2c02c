/*
 * Carries an ACMS error response body together with its code. The message is derived from the body
 * at construction, and the status and login-error queries answer from the body first, falling back
 * to the code. The body field is transient, so after Java serialization getJson returns null and
 * the fallbacks apply.
 */
package jp.ralnovio.abook.abv.bl.common.exception;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsMessageJSON;
import jp.ralnovio.adf.util.StringUtil;

/**
 * ACMS（サーバー）がエラーを返した場合の例外です。
 * メッセージはレスポンスの errorMessage（複数ならカンマ区切り）、なければ message、
 * どちらもなければ空文字です（null にはなりません）。
 */
public class AcmsException extends ABVException {

    private static final long serialVersionUID = 1L;

    private final transient AcmsMessageJSON json;

    public AcmsException(ABVExceptionCode code, AcmsMessageJSON json) {
        super(code, messageOf(json));
        this.json = json;
    }

    private static String messageOf(AcmsMessageJSON json) {
        if (json != null) {
            // An empty errorMessage array is skipped like a null one, so message is tried next.
            if (json.errorMessage != null && json.errorMessage.length > 0) {
                return StringUtil.join(",", json.errorMessage);
            }
            if (json.message != null) {
                return json.message;
            }
        }
        return "";
    }

    /**
     * レスポンス本文のHTTPステータスです。本文がない場合はコードから決めます。
     */
    @Override
    public int getHttpStatus() {
        // A body status of 0 counts as absent. For example, a body with httpStatus 0 under code
        // S_E_ACMS_0401 still reports 401.
        if (json != null && json.httpStatus != 0) {
            return json.httpStatus;
        }
        return super.getHttpStatus();
    }

    @Override
    public String getLoginErrorMessage() {
        return json == null ? null : json.loginErrorMessage;
    }

    public AcmsMessageJSON getJson() {
        return json;
    }
}
