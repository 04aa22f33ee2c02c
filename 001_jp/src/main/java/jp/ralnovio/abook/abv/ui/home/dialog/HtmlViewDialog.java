/*
 * Builds a dialog that loads a given URL into a WebView with JavaScript on and shows a toolbar
 * with a settable title and a close button. When started, the dialog stretches to the full screen
 * height. Any dismissal, whether from the close button or elsewhere, stops a page that is still
 * loading before the dialog goes away.
 */
package jp.ralnovio.abook.abv.ui.home.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.view.ABVDialog;

/**
 * 指定したURLのWebページをツールバー付きで表示するダイアログ。
 */
public class HtmlViewDialog extends ABVDialog {
    private WebView mWebView;

    public HtmlViewDialog(Context context, String url) {
        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        // The no-title feature must be requested before setContentView, since window features
        // cannot be requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.html_view_dialog);

        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // リンク先もダイアログ内で表示する
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(url);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * ツールバーのタイトルを設定します。
     */
    public void setToolbarTitle(String title) {
        ((TextView) findViewById(R.id.txt_toolbar_title)).setText(title);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Webページは画面の高さいっぱいに表示する(幅は ABVDialog が決める)
        getWindow().setLayout(getWindow().getAttributes().width, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void dismiss() {
        // Stops a page that is still loading so it does not keep working after the dialog closes.
        mWebView.stopLoading();
        super.dismiss();
    }
}
