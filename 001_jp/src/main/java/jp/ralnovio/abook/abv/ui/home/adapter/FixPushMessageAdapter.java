/*
 * Array adapter that draws each fixed push message as a checkable text row and checks only the row
 * at the position given at construction.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.FixPushMessageDto;
import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * 定型プッシュメッセージの一覧アダプター。前回選んだ行にチェックを付けます。
 */
public class FixPushMessageAdapter extends ArrayAdapter<FixPushMessageDto> {
	private LayoutInflater mInflater;
	/**
	 * Set once at construction and never changed here, so tapping a row does not move the check.
	 */
	private int mSelectedPosition;

	public FixPushMessageAdapter(Context context, List<FixPushMessageDto> list, int selectedPosition) {
		super(context, 0, list);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectedPosition = selectedPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView textView;
		if (convertView == null) {
			textView = (CheckedTextView) mInflater.inflate(R.layout.item_simple_list_single_choice, parent, false);
		} else {
			textView = (CheckedTextView) convertView;
		}
		textView.setText(getItem(position).name);
		// Set on every bind so a recycled row does not keep another row's check; a position
		// outside the list, such as -1, checks no row.
		textView.setChecked(position == mSelectedPosition);
		return textView;
	}
}
