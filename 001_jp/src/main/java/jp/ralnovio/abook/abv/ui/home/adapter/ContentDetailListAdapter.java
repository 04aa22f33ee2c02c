/*
 * Shows one row per content page, using the layout id passed in, with a page thumbnail on a
 * gradient background and the page's text beneath it.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.appinfo.AppColor;
import jp.ralnovio.abook.abv.ui.common.dto.ContentPageSerializableDto;

public class ContentDetailListAdapter extends BaseAdapter
{	
	Context context;
	LayoutInflater Inflater;
	ArrayList<ContentPageSerializableDto> listItem;
	int layout;

	private final int mThumbnailSize;

	public ContentDetailListAdapter(Context context, int contentDetailLayout, ArrayList<ContentPageSerializableDto> listItem)
	{
		this.context = context;
		Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listItem = listItem;
		this.layout = contentDetailLayout;
		mThumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.content_thumbnail_image_size);
	}

	@Override
	public int getCount()
	{
		// A null list is treated as empty, so the view can be built before data arrives.
		return listItem == null ? 0 : listItem.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Items are not exposed here; callers must read the list they passed in.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = Inflater.inflate(layout, parent, false);
		}
		ImageView imgContentDetailList = (ImageView) convertView.findViewById(R.id.img_content_detail_list);
	
		// Every bind decodes a fresh square thumbnail of mThumbnailSize in RGB_565; nothing is
		// cached between binds.
		Bitmap thumb = BitmapUtil.getResizedBitmap(listItem.get(position).getPageThumbnailPath(), mThumbnailSize, mThumbnailSize, Bitmap.Config.RGB_565);
        imgContentDetailList.setImageBitmap(thumb);
        
        imgContentDetailList.setAdjustViewBounds(true);
        imgContentDetailList.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgContentDetailList.setPadding(0, 0, 1, 1);
        // The background runs diagonally from white to the app's background colour, showing at the
        // edges left by the one-pixel right and bottom padding.
        imgContentDetailList.setBackgroundDrawable(
            new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{Color.WHITE, Color.WHITE, AppColor.getBackground()}
            )
        );
		
		TextView txtContentDetailListComment = (TextView) convertView.findViewById(R.id.txt_content_detail_list_comment);
		txtContentDetailListComment.setText(listItem.get(position).getPageText());

		return convertView;
	}
	
	/**
	 * This method has no effect.
	 */
	public void setItemId(int id)
	{
	}	
}
