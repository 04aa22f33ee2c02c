/*
 * Stand-in for the Crosswalk web runtime (org.xwalk.core), which no registry here serves: the
 * loading callbacks of an XWalkView, called from the WebView inside it. The WebView reports
 * response headers only for HTTP errors (status 400 and above), so those are the responses seen.
 */
package org.xwalk.core;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    /** Called when a page has finished loading. */
    public void onLoadFinished(XWalkView view, String url) {
    }

    /** Called as a page loads, with how much of it has loaded (0 to 100). */
    public void onProgressChanged(XWalkView view, int progressInPercent) {
    }

    /** Called when a page could not be loaded. */
    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
    }

    /** Called with the response to a request (error responses only, see above). */
    public void onReceivedResponseHeaders(XWalkView view, XWalkWebResourceRequest request,
            XWalkWebResourceResponse response) {
    }

    /** Returns true to keep the view from loading url itself. */
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }
}
