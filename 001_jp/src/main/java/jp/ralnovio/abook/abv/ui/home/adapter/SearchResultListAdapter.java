/*
 * Lists content search results, each with a title, thumbnail, content number and delivery period.
 * Each bind first frees the bitmap a recycled row's ImageView still holds. It then loads the
 * item's thumbnail in RGB_565, scaled to a size read from resources. The number and its label are
 * hidden when the environment singleton reports reader mode. The delivery period is the start
 * time, then a tilde and, when present, the end time.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.adf.util.DateTimeUtil;

public class SearchResultListAdapter extends BaseAdapter {

	/**
	 * Inflater obtained from the context passed to this adapter.
	 */
	private LayoutInflater mInflater;
	private List<ContentDto> mListContent;
	
	/**
	 * コンテンツサムネイルの大きさ
	 */
	private final int mThumbnailSize;

	public SearchResultListAdapter(Context context, List<ContentDto> listContent) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mListContent = listContent;
		// Read once in pixels and used as both width and height for every thumbnail.
		mThumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.content_thumbnail_image_size);
	}

	@Override
	public int getCount() {
		return mListContent.size();
	}

	@Override
	public ContentDto getItem(int position) {
		return mListContent.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so an id names a slot in the list rather than a content item.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_search_result_list,
					null);

			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.contentThumbnail = (ImageView) convertView
					.findViewById(R.id.content_thumbnail);
			viewHolder.numberTitle = (TextView) convertView
					.findViewById(R.id.content_num_title);
			viewHolder.number = (TextView) convertView
					.findViewById(R.id.content_num);
			viewHolder.deliveryDate = (TextView) convertView
					.findViewById(R.id.delivery_date);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ContentDto content = getItem(position);

		viewHolder.title.setText(content.contentName);
		// Recycles the bitmap left from the item this row showed before, so its pixel memory is
		// released before the next one loads. The cast depends on the drawable being a
		// BitmapDrawable, which is what setImageBitmap below sets.
		if (viewHolder.contentThumbnail.getDrawable() != null) {
			((BitmapDrawable) viewHolder.contentThumbnail.getDrawable())
					.getBitmap().recycle();
		}

		// サムネイルをRGB_565で縮小して読み込む.
		Bitmap thumbnailBitmap = BitmapUtil.getResizedBitmap(content.thumbnailNormalPath, mThumbnailSize, mThumbnailSize, Bitmap.Config.RGB_565);
		viewHolder.contentThumbnail.setImageBitmap(thumbnailBitmap);

		// In reader mode both the label and the value are hidden. Otherwise both are shown again,
		// since a recycled row may have hidden them.
		if (ABVEnvironment.getInstance().isReader) {
			viewHolder.numberTitle.setVisibility(View.GONE);
			viewHolder.number.setVisibility(View.GONE);
		} else {
			viewHolder.numberTitle.setVisibility(View.VISIBLE);
			viewHolder.number.setVisibility(View.VISIBLE);
			// Concatenating with an empty string turns the id into text before it is shown.
			viewHolder.number.setText("" + content.contractContentId);
		}

		String deliveryDateRange = DateTimeUtil.toString(content.deliveryStartDate, "yyyy/MM/dd HH:mm");
		StringBuilder sb = new StringBuilder(deliveryDateRange);
		sb.append(" ~ ");
		// With no end date the text ends in " ~ ", which shows an open-ended delivery period.
		if (content.deliveryEndDate != null) {
			sb.append(DateTimeUtil.toString(content.deliveryEndDate, "yyyy/MM/dd HH:mm"));
		}
		viewHolder.deliveryDate.setText(sb.toString());
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		ImageView contentThumbnail;
		TextView numberTitle;
		TextView number;
		TextView deliveryDate;
	}

}
