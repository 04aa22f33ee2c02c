/*
 * Reports received JSON that fails validation, always under code S_E_ACMS_INVALID_RESPONSE, and
 * keeps the rejected JSON text for getJson alongside the message.
 */
package jp.ralnovio.abook.abv.bl.common.exception;

/**
 * 受信したJSONが期待した形でない（必須の項目がないなど）場合の例外です。
 */
public class JSONValidationException extends ABVException {

    private static final long serialVersionUID = 1L;

    private final String json;

    public JSONValidationException(String json, String message) {
        super(ABVExceptionCode.S_E_ACMS_INVALID_RESPONSE, message);
        this.json = json;
    }

    /**
     * 検証したJSON文字列です。
     */
    public String getJson() {
        return json;
    }
}
