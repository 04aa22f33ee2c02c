/*
 * Array adapter that inflates an image-and-text row for each help entry and makes every row
 * non-selectable.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.HelpDisplayInfoDto;
import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * ヘルプ画面の一覧アダプター。図解画像と説明文を1行に表示します。
 */
public class HelpAdapter extends ArrayAdapter<HelpDisplayInfoDto> {
	private LayoutInflater mInflater;

	public HelpAdapter(Context context, List<HelpDisplayInfoDto> list) {
		super(context, 0, list);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public boolean isEnabled(int position) {
		// 説明のみの一覧なので行は選択できない
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Each row is inflated once and its two views cached in the tag; a recycled row only gets
		// new content.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_help, parent, false);
			holder = new ViewHolder();
			holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_help_image);
			holder.tvDescription = (TextView) convertView.findViewById(R.id.tv_help_description);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HelpDisplayInfoDto item = getItem(position);
		// Both views are set on every bind, so a recycled row never keeps a previous entry's image
		// or text.
		holder.ivImage.setImageResource(item.resourceId);
		holder.tvDescription.setText(item.helpDescription);
		return convertView;
	}

	/**
	 * Holds the two child views found when the row is inflated.
	 */
	private static class ViewHolder {
		ImageView ivImage;
		TextView tvDescription;
	}
}
