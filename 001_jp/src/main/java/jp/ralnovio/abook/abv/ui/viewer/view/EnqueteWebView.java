/*
 * A WebView shown over a page that runs scripts with DOM storage, fits wide content to the screen,
 * may read local files and never uses the cache; at each touch down it asks its parent views not
 * to take the gesture, so swipes stay with it.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * ページの上に重ねて表示するWebView（アンケート、現場のタスク画面）。
 * なぞる操作はWebView自身が使い、後ろのページ送りには渡しません。
 */
public class EnqueteWebView extends WebView {

	public EnqueteWebView(Context context) {
		super(context);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setAllowFileAccess(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return super.onTouchEvent(event);
	}
}
