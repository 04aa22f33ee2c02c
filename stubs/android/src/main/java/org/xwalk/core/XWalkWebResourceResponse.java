/*
 * Stand-in for the Crosswalk web runtime (org.xwalk.core), which no registry here serves: a
 * response reported to XWalkResourceClient.
 */
package org.xwalk.core;

import android.webkit.WebResourceResponse;

public class XWalkWebResourceResponse {

    private final WebResourceResponse mResponse;

    XWalkWebResourceResponse(WebResourceResponse response) {
        mResponse = response;
    }

    /** The HTTP status code. */
    public int getStatusCode() {
        return mResponse.getStatusCode();
    }
}
