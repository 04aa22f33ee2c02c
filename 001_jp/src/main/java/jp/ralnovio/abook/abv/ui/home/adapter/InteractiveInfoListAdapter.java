/*
 * Shows one row per InteractiveInfoDto: the page range in the playlist content, the destination
 * page range and, when a destination content is attached, its name and download status. Each row
 * is inflated once, and its four text views are cached in a ViewHolder stored as the view tag, so
 * recycled rows skip findViewById. The status text comes from
 * PlaylistDetailListAdapter.getDownloadStatusName.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.InteractiveInfoDto;
import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * インタラクティブ情報のリストアダプター。
 * プレイリストのコンテンツのページ範囲と、タップで移動するコンテンツとそのページ範囲を表示します。
 */
public class InteractiveInfoListAdapter extends ArrayAdapter<InteractiveInfoDto> {
	private Context context;
	private LayoutInflater mInflater;

	public InteractiveInfoListAdapter(Context context, List<InteractiveInfoDto> data) {
		super(context, 0, data);
		this.context = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating against parent with attachToRoot false applies the layout root's own
			// layout parameters while leaving attachment to the list.
			convertView = mInflater.inflate(R.layout.item_interactive_info_list, parent, false);
			holder = new ViewHolder();
			holder.tvPageRange = (TextView) convertView.findViewById(R.id.text_page_range);
			holder.tvContentName = (TextView) convertView.findViewById(R.id.text_content_name);
			holder.tvDstPageRange = (TextView) convertView.findViewById(R.id.text_dst_page_range);
			holder.tvDownloadStatus = (TextView) convertView.findViewById(R.id.text_download_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		InteractiveInfoDto item = getItem(position);
		// Both ranges use the same two-argument format string, so pageFrom 3 and pageTo 7 fill its
		// placeholders in that order.
		holder.tvPageRange.setText(context.getString(R.string.interactive_page_range, item.pageFrom, item.pageTo));
		holder.tvDstPageRange.setText(context.getString(R.string.interactive_page_range, item.dstPageFrom, item.dstPageTo));
		if (item.content != null) {
			// 移動先コンテンツ名とダウンロード状態
			holder.tvContentName.setText(item.content.contentName);
			holder.tvDownloadStatus.setText(PlaylistDetailListAdapter.getDownloadStatusName(context, item.content));
		} else {
			// Clearing both fields matters on recycled rows, which would otherwise keep the
			// previous item's name and status.
			holder.tvContentName.setText("");
			holder.tvDownloadStatus.setText("");
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView tvPageRange;
		TextView tvContentName;
		TextView tvDstPageRange;
		TextView tvDownloadStatus;
	}
}
