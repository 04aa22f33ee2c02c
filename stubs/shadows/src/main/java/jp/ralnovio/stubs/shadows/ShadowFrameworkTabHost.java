/*
 * Lets Android's own TabHost run under Robolectric. Robolectric's built-in shadow of TabHost (and of
 * TabHost.TabSpec) keeps the tabs in lists of its own and never puts the tab indicators into the
 * TabWidget, so code that reads the indicators back (getTabWidget().getChildAt(i)) finds none. These
 * shadows implement nothing: listed in robolectric.properties, they replace the built-in ones and the
 * framework's code runs as on a device.
 */
package jp.ralnovio.stubs.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowFrameworkTabHost extends ShadowViewGroup {

    /** The same for a tab's spec: its indicator and content strategies are the framework's. */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowFrameworkTabSpec {
    }
}
