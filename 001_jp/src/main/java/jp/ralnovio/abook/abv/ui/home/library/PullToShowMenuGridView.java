/*
 * Supplies a plain GridView as the list that PullToShowMenuLayout places under its hidden menu and
 * watches for pull gestures.
 */
package jp.ralnovio.abook.abv.ui.home.library;

import android.content.Context;
import android.widget.GridView;

/**
 * 引っ張ると隠しメニューが現れるグリッド（サムネイル・パネル表示モード用）。
 */
public class PullToShowMenuGridView extends PullToShowMenuLayout<GridView> {

	public PullToShowMenuGridView(Context context) {
		super(context);
	}

	@Override
	protected GridView createPullableView(Context context) {
		return new GridView(context);
	}
}
