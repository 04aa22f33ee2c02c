/*
 * Callback for an HTTP exchange that receives the request URL, a success flag, the response and
 * any exception.
 */
package jp.ralnovio.abook.abv.bl.acms.client;

import jp.ralnovio.adf.net.http.HttpResponse;

/**
 ACMSクライアントHTTP応答受信リスナー。
 */
public interface AcmsClientResponseListener {
    void onResponse(String url, boolean success, HttpResponse response, Exception e);
}
