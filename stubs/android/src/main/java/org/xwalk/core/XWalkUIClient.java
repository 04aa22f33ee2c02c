/*
 * Stand-in for the Crosswalk web runtime (org.xwalk.core), which no registry here serves: the UI
 * callbacks of an XWalkView, called from the WebView inside it.
 */
package org.xwalk.core;

import android.net.Uri;
import android.webkit.ValueCallback;

public class XWalkUIClient {

    public XWalkUIClient(XWalkView view) {
    }

    /**
     * Called when a page asks for a file. The subclass answers through uploadFile, once, with the
     * chosen file or null; this default answers nothing itself.
     */
    public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
    }
}
