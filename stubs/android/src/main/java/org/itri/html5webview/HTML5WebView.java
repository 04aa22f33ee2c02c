/*
 * Stand-in for the HTML5WebView component (org.itri.html5webview), which no registry here serves:
 * only the members the app calls. A WebView set up for HTML5 pages (JavaScript, DOM storage, wide
 * view port), loading links in itself, inside a browser layout that the caller adds to its screen.
 * When a page shows a custom (full-screen) view, e.g. a playing video, the layout shows that view in
 * place of the page until the page or hideCustomView() hides it.
 */
package org.itri.html5webview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class HTML5WebView extends WebView {

    private final FrameLayout mBrowserLayout;
    private final FrameLayout mContentView;
    private final FrameLayout mCustomViewContainer;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private final ChromeClient mChromeClient = new ChromeClient();

    public HTML5WebView(Context context) {
        super(context);
        mBrowserLayout = new FrameLayout(context);
        mContentView = new FrameLayout(context);
        mCustomViewContainer = new FrameLayout(context);
        mCustomViewContainer.setVisibility(View.GONE);
        mBrowserLayout.addView(mContentView, matchParent());
        mBrowserLayout.addView(mCustomViewContainer, matchParent());
        mContentView.addView(this, matchParent());

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        setWebChromeClient(mChromeClient);
        setWebViewClient(new WebViewClient());
    }

    /** The layout holding this view (and a custom view while one is shown). */
    public FrameLayout getBrowserLayout() {
        return mBrowserLayout;
    }

    public boolean inCustomView() {
        return mCustomView != null;
    }

    /** Hides the custom view and shows the page again. */
    public void hideCustomView() {
        mChromeClient.onHideCustomView();
    }

    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;
            mCustomViewCallback = callback;
            mContentView.setVisibility(View.GONE);
            mCustomViewContainer.addView(view, matchParent());
            mCustomViewContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView() {
            if (mCustomView == null) {
                return;
            }
            mCustomViewContainer.removeView(mCustomView);
            mCustomViewContainer.setVisibility(View.GONE);
            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
            mContentView.setVisibility(View.VISIBLE);
        }
    }
}
