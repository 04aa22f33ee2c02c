/*
 * Lists the my-data menu entries, each as an icon plus a title taken from
 * ContentCheckListTypeItem.name, with the icon chosen from the item's id. Views are recycled
 * through a ViewHolder kept in the row's tag, and every bind sets both the title and the icon, so
 * recycled rows carry nothing over.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * マイデータメニュー（しおり・メモ・閲覧履歴）のリストアダプタクラス
 * 項目のidは 0:しおり、1:メモ、2:閲覧履歴 で、idごとにアイコンを表示する。
 */
public class MyDataMenuAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<ContentCheckListTypeItem> mItems;

	public MyDataMenuAdapter(Context context, List<ContentCheckListTypeItem> items) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ContentCheckListTypeItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with a null parent, so the layout root's own layout parameters are not
			// applied and the list supplies defaults.
			convertView = mInflater.inflate(R.layout.item_image_text, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iconImage);
			holder.title = (TextView) convertView.findViewById(R.id.iconName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ContentCheckListTypeItem item = getItem(position);
		holder.title.setText(item.name);
		switch (item.id) {
		case 0:
			holder.icon.setImageResource(R.drawable.icon_mydata_bookmark);
			break;
		case 1:
			holder.icon.setImageResource(R.drawable.icon_mydata_memo);
			break;
		// Any id other than 0 or 1, including negative ones, shows the history icon, so id 2 and
		// id 9 both get it.
		default:
			holder.icon.setImageResource(R.drawable.icon_mydata_history);
			break;
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView title;
	}
}
