/*
 * Adds a transparent, non-interactive WebView that shows an HTML fragment in a given rectangle of
 * the page layout, with JavaScript and zoom turned off.
 */
package jp.ralnovio.abook.abv.ui.viewer.view.action;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;

/**
 * ページ上のテキストオブジェクト（HTMLで書かれた文字）を、指定の位置・大きさで背景を透かして表示します。
 * HTMLはオーサリングの大きさで書かれているので、ページの表示倍率で拡大・縮小します。
 */
public class RichTextHtmlAction {

	public void addRichTextHtml(Context context, int x, int y, int w, int h, float scale, String html, ZoomRelativeLayout layout) {
		WebView webView = new WebView(context);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setFocusable(false);
		webView.setClickable(false);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(false);
		settings.setSupportZoom(false);
		// 倍率は百分率で指定する
		webView.setInitialScale(Math.max(1, Math.round(scale * 100)));
		// Null HTML loads an empty page rather than skipping the view.
		webView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "utf-8", null);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
		// Position and size are used as given; only the page content is scaled.
		params.setMargins(x, y, 0, 0);
		layout.addView(webView, params);
	}
}
