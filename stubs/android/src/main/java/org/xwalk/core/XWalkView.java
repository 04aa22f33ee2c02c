/*
 * Stand-in for the Crosswalk web runtime (org.xwalk.core), which no registry here serves: only the
 * members the app calls. An XWalkView is a frame around an android.webkit.WebView that does the
 * loading; the WebView's callbacks are handed on to the XWalkResourceClient and XWalkUIClient, and
 * touch and long-click listeners set on the frame listen on the WebView (which takes the touches).
 * The WebView exposes to pages only methods marked with android.webkit.JavascriptInterface.
 */
package org.xwalk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {

    private final WebView mWebView;
    private final XWalkSettings mSettings;
    private final XWalkNavigationHistory mNavigationHistory;
    private XWalkResourceClient mResourceClient;
    private XWalkUIClient mUIClient;

    public XWalkView(Context context) {
        this(context, null);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWebView = new WebView(context);
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSettings = new XWalkSettings(mWebView.getSettings());
        mNavigationHistory = new XWalkNavigationHistory(mWebView);
        mWebView.setWebViewClient(new ResourceClientBridge());
        mWebView.setWebChromeClient(new UIClientBridge());
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void stopLoading() {
        mWebView.stopLoading();
    }

    public void clearCache(boolean includeDiskFiles) {
        mWebView.clearCache(includeDiskFiles);
    }

    /** Releases the web view; the view is not used afterwards. */
    public void onDestroy() {
        mWebView.destroy();
    }

    public XWalkSettings getSettings() {
        return mSettings;
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return mNavigationHistory;
    }

    public void addJavascriptInterface(Object object, String name) {
        mWebView.addJavascriptInterface(object, name);
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        mUIClient = client;
    }

    @Override
    public void setOnTouchListener(final OnTouchListener listener) {
        if (listener == null) {
            mWebView.setOnTouchListener(null);
            return;
        }
        mWebView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return listener.onTouch(XWalkView.this, event);
            }
        });
    }

    @Override
    public void setOnLongClickListener(final OnLongClickListener listener) {
        if (listener == null) {
            mWebView.setOnLongClickListener(null);
            return;
        }
        mWebView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return listener.onLongClick(XWalkView.this);
            }
        });
    }

    private class ResourceClientBridge extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return mResourceClient != null && mResourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
        }

        /**
         * Page starts reach no client in this stub, unlike Crosswalk, whose XWalkResourceClient is
         * told through onLoadStarted.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mResourceClient != null) {
                mResourceClient.onLoadFinished(XWalkView.this, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (mResourceClient != null) {
                mResourceClient.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (mResourceClient != null) {
                mResourceClient.onReceivedResponseHeaders(XWalkView.this, new XWalkWebResourceRequest(request),
                        new XWalkWebResourceResponse(errorResponse));
            }
        }
    }

    private class UIClientBridge extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mResourceClient != null) {
                mResourceClient.onProgressChanged(XWalkView.this, newProgress);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams) {
            if (mUIClient == null) {
                return false;
            }
            String acceptType = TextUtils.join(",", fileChooserParams.getAcceptTypes());
            String capture = String.valueOf(fileChooserParams.isCaptureEnabled());
            // The page takes one answer: later ones (the subclass may answer twice) are dropped.
            ValueCallback<Uri> uploadFile = new ValueCallback<Uri>() {
                private boolean mAnswered;

                @Override
                public void onReceiveValue(Uri value) {
                    if (mAnswered) {
                        return;
                    }
                    mAnswered = true;
                    filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
                }
            };
            mUIClient.openFileChooser(XWalkView.this, uploadFile, acceptType, capture);
            return true;
        }
    }
}
