/*
 * Holds search-history strings in an ArrayAdapter that renders each one into the simple popup row
 * layout, whose root must therefore be a TextView.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * 検索履歴の一覧アダプター。検索文字列を1行ずつ表示します。
 */
public class SearchListAdapter extends ArrayAdapter<String> {

	public SearchListAdapter(Context context) {
		super(context, R.layout.item_popup_list_simple);
	}
}
