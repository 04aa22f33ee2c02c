/*
 * Stand-in for the Crosswalk web runtime (org.xwalk.core), which no registry here serves: the
 * request of a response reported to XWalkResourceClient.
 */
package org.xwalk.core;

import android.net.Uri;
import android.webkit.WebResourceRequest;

public class XWalkWebResourceRequest {

    private final WebResourceRequest mRequest;

    XWalkWebResourceRequest(WebResourceRequest request) {
        mRequest = request;
    }

    public Uri getUrl() {
        return mRequest.getUrl();
    }
}
