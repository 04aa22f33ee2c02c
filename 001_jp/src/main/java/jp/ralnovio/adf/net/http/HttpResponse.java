/*
 * Plain result holder filled by HttpRequestSender, with public fields. eTag stays null when the
 * reply has no ETag header.
 */
package jp.ralnovio.adf.net.http;

/**
 * HTTP応答です。本文がない場合 httpResponseBody は null です。
 */
public class HttpResponse {

    /**
     * HTTPステータスコード
     */
    public int httpResponseCode;

    /**
     * 応答本文（エラー応答の本文も入ります）
     */
    public String httpResponseBody;

    /**
     * ETagヘッダの値
     */
    public String eTag;

    @Override
    public String toString() {
        return "HttpResponse[" + httpResponseCode + "] " + httpResponseBody;
    }
}
