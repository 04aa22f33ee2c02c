/*
 * Builds and reuses one list row: a square thumbnail, then a title above a detail line. The row
 * object is stored as the root's tag so a recycled view can hand it back.
 */
package jp.ralnovio.abook.abv.ui.viewer.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ページ一覧（しおり・検索結果）の1行：ページのサムネイル、見出し、説明。
 */
final class PageRow {

	/** サムネイルの高さ（dp） */
	private static final int THUMBNAIL_HEIGHT_DP = 60;

	final LinearLayout root;
	final ImageView thumbnail;
	final TextView title;
	final TextView detail;

	private PageRow(Context context) {
		root = new LinearLayout(context);
		root.setOrientation(LinearLayout.HORIZONTAL);
		root.setGravity(Gravity.CENTER_VERTICAL);
		root.setPadding(10, 10, 10, 10);
		// The square side follows screen density, so at density 2.0 it is 120 px.
		int height = (int) (THUMBNAIL_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
		thumbnail = new ImageView(context);
		thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
		root.addView(thumbnail, new LinearLayout.LayoutParams(height, height));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(20, 0, 0, 0);
		title = new TextView(context);
		detail = new TextView(context);
		texts.addView(title);
		texts.addView(detail);
		// Zero width with weight 1 makes the text column take whatever width the thumbnail leaves.
		root.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		root.setTag(this);
	}

	/**
	 * 使い回す行（なければ新しい行）
	 */
	static PageRow of(View convertView, Context context) {
		// Only views built here carry a PageRow tag, so any other convertView is ignored and a new
		// row is made.
		if (convertView != null && convertView.getTag() instanceof PageRow) {
			return (PageRow) convertView.getTag();
		}
		return new PageRow(context);
	}
}
