/*
 * Supplies a plain ListView as the list that PullToShowMenuLayout places under its hidden menu and
 * watches for pull gestures.
 */
package jp.ralnovio.abook.abv.ui.home.library;

import android.content.Context;
import android.widget.ListView;

/**
 * 引っ張ると隠しメニューが現れるリスト（リスト表示モード用）。
 */
public class PullToShowMenuListView extends PullToShowMenuLayout<ListView> {

	public PullToShowMenuListView(Context context) {
		super(context);
	}

	@Override
	protected ListView createPullableView(Context context) {
		return new ListView(context);
	}
}
