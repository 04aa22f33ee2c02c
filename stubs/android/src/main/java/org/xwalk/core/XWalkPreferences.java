/*
 * Stand-in for the Crosswalk web runtime (org.xwalk.core), which no registry here serves: the
 * runtime-wide preferences. Only remote debugging has a WebView counterpart; other keys change
 * nothing.
 */
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkPreferences {

    public static final String REMOTE_DEBUGGING = "remote-debugging";

    private XWalkPreferences() {
    }

    public static void setValue(String key, boolean enabled) {
        if (REMOTE_DEBUGGING.equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }
}
