/*
 * Backs a hierarchy-picker popup list in which each row is a single text view showing one name,
 * with an arrow drawable on its right edge when the parallel boolean array marks that row as
 * having children. The row count and the items come from the name list only, and the flag array is
 * read by position alongside it.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * 階層リスト（グループ・ジャンル・フォルダ・発行者）の選択ダイアログ用アダプタクラス
 * 子階層を持つ行には右端に矢印を表示する。
 */
public class HierarchyGroupListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/** 行の表示名 */
	private List<String> mNameList;
	/** 行ごとの子階層の有無（名前リストと同じ順序） */
	private boolean[] mHasChildList;

	public HierarchyGroupListAdapter(Context context, List<String> nameList, boolean[] hasChildList) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mNameList = nameList;
		mHasChildList = hasChildList;
	}

	@Override
	public int getCount() {
		return mNameList.size();
	}

	@Override
	public String getItem(int position) {
		return mNameList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			textView = (TextView) mInflater.inflate(R.layout.item_popup_list_simple, null);
		} else {
			textView = (TextView) convertView;
		}
		textView.setText(getItem(position));
		// 再利用された行に前の矢印が残らないよう、毎回設定する
		boolean hasChild = position < mHasChildList.length && mHasChildList[position];
		textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, hasChild ? R.drawable.icon_arrow : 0, 0);
		return textView;
	}
}
