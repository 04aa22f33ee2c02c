/*
 * Unchecked exception thrown for every parse, lookup and write failure in this package, built from
 * a message, a cause, or both.
 */
package org.json.adf;

/**
 * JSONの解析・取得・書き出しの失敗を表します。
 * 非検査例外なので、宣言していない呼び出し元からもそのまま伝わります。
 */
public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }

    public JSONException(Throwable cause) {
        super(cause);
    }
}
