/*
 * Holds a thumbnail bitmap and its media file path; the Context constructor starts from the
 * bundled default image with an empty path.
 */
package com.mb.usb.component.sampleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

import jp.ralnovio.abook.abv.abooksee.R;

public class ThumbnailData implements Serializable{
	private static final long serialVersionUID = 1L;
	public Bitmap _defaultThumbnail;
	Bitmap _bitmap;
	public String _path;
	
	
	public ThumbnailData(Context context) {
		_defaultThumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_thumbnail);
		_bitmap = _defaultThumbnail;
		_path = "";
	}
	public ThumbnailData(Bitmap bitmap, String path) {
		this._bitmap = bitmap;
		_path = path;
	}
}
