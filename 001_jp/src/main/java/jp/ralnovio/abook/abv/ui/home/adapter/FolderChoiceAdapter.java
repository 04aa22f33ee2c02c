/*
 * Single-choice folder list whose rows are built in code: a radio button with the folder name
 * beside a delete button. The selection is one position held in the adapter, and tapping a radio
 * sets it and redraws every row so the others clear. Delete taps only report the folder and its
 * position to the listener and leave the list unchanged.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.FolderDto;
import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * マイフォルダ編集ダイアログ用のリストアダプタクラス
 * フォルダを一つだけ選択でき（名前変更・移動の対象）、各行の削除ボタンはリスナーへ通知する。
 */
public class FolderChoiceAdapter extends BaseAdapter {

	public interface FolderChoiceAdapterListener {
		/**
		 * 行の削除ボタンが押された
		 * @param folderDto 対象フォルダ
		 * @param position 行の位置
		 */
		void deleteFolder(FolderDto folderDto, int position);
	}

	private Context mContext;
	private List<FolderDto> mFolderList;
	private FolderChoiceAdapterListener mListener;
	/** 選択中の行（未選択は-1） */
	private int mCheckedPosition = -1;

	/**
	 * The caller's list is kept as given, so the caller's changes show after notifyDataSetChanged.
	 */
	public FolderChoiceAdapter(Context context, List<FolderDto> folderList) {
		mContext = context;
		mFolderList = folderList;
	}

	public void setAdapterListener(FolderChoiceAdapterListener listener) {
		mListener = listener;
	}

	/**
	 * 選択中のフォルダを返します。
	 * @return 選択中のフォルダ、未選択ならnull
	 */
	public FolderDto getCheckedItem() {
		// The range check also covers a list that shrank after a choice: a position of 3 with only
		// 2 folders left returns null.
		if (mCheckedPosition < 0 || mCheckedPosition >= mFolderList.size()) {
			return null;
		}
		return mFolderList.get(mCheckedPosition);
	}

	@Override
	public int getCount() {
		return mFolderList.size();
	}

	@Override
	public FolderDto getItem(int position) {
		return mFolderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// The radio button takes the spare width through weight 1, and the delete button wraps
			// its icon.
			LinearLayout row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			holder = new ViewHolder();
			holder.choice = new RadioButton(mContext);
			holder.choice.setTextColor(mContext.getResources().getColor(R.color.text_dialog));
			row.addView(holder.choice, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			holder.delete = new ImageButton(mContext);
			holder.delete.setImageResource(R.drawable.ic_delete);
			holder.delete.setContentDescription(mContext.getString(R.string.delete));
			row.addView(holder.delete, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			row.setTag(holder);
			convertView = row;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final FolderDto folderDto = getItem(position);
		holder.choice.setText(folderDto.folderName);
		// Checked state comes from mCheckedPosition on every bind, because each RadioButton sits
		// in its own row with no RadioGroup to uncheck the others.
		holder.choice.setChecked(position == mCheckedPosition);
		holder.choice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index captured at bind time becomes the selection, and the redraw unchecks
				// the row chosen before.
				mCheckedPosition = position;
				notifyDataSetChanged();
			}
		});
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, the delete button does nothing.
				if (mListener != null) {
					mListener.deleteFolder(folderDto, position);
				}
			}
		});
		return convertView;
	}

	/**
	 * Kept in the row's tag so a recycled row reuses its two buttons.
	 */
	static class ViewHolder {
		RadioButton choice;
		ImageButton delete;
	}
}
