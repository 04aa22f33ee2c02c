/*
 * Shows, as an ImageView, a small thumbnail of the newest image or video stored under
 * ALOG.APP_DIRECTORY. The constructor starts a ThumbnailLoader thread, which queries the
 * MediaStore and posts its result to mThumbnailUpdator. It also registers a receiver that builds a
 * thumbnail for each scanned file path and posts it the same way. The handler sets the bitmap and
 * records it in mCurrentThumbnail. Detaching from the window or stopping a recording waits for the
 * loader and drops pending updates.
 */
package com.mb.usb.component.sampleview;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.util.AttributeSet;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.mb.usb.binterface.ALOG;
import com.mb.usb.component.record.OnRecordStatusListener;

import jp.ralnovio.abook.abv.abooksee.R;

public class ThumbnailView extends ImageView implements OnRecordStatusListener {
	Context mContext;
	ThumbnailLoader mLoader;

	ThumbnailData mCurrentThumbnail;
	private final String MIMETYPE_IMAGE = "image";
	private final String MIMETYPE_VIDEO = "video";

	private final int UPDATE_THUMBNAIL = 1;
	private final int UPDATE_DEFAULT_THUMBNAIL = 2;
	private MediaScannerBroadcastReceiver mMediascanBroadcastReceiver;
	
	
	/**
	 * Handles BNP_SCAN_FILE broadcasts with a file URI. Because it is registered without a
	 * handler, onReceive runs on the main thread, so the thumbnail is decoded there.
	 */
	class MediaScannerBroadcastReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("BNP_SCAN_FILE"))
			{
				if(intent.getData() == null || intent.getData().getPath() == null) return;
				
				
				ThumbnailData data = createThumbnailFromFile(intent.getData().getPath());
				Message msg = mThumbnailUpdator.obtainMessage();
                msg.what = UPDATE_THUMBNAIL;
                msg.obj = data;
                mThumbnailUpdator.sendMessage(msg);
			}
		}

	}

	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;

		mLoader = new ThumbnailLoader();
		// mThumbnailUpdator is set by a field initializer, so it already exists when the loader
		// thread starts and posts to it.
		mLoader.start();
		
		mMediascanBroadcastReceiver = new MediaScannerBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("BNP_SCAN_FILE");
		filter.addDataScheme("file");
		
		// Registered on every construction and unregistered in onDetachedFromWindow.
		mContext.registerReceiver(mMediascanBroadcastReceiver, filter);	
		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		try {
			if (mLoader != null) {
				// join blocks until the loader's MediaStore queries finish; the later
				// removeCallbacksAndMessages discards any result it just posted.
				mLoader.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mLoader = null;
		mThumbnailUpdator.removeCallbacksAndMessages(null);
		
		if(mMediascanBroadcastReceiver != null){
			mContext.unregisterReceiver(mMediascanBroadcastReceiver);
			mMediascanBroadcastReceiver = null;
		}
		super.onDetachedFromWindow();
	}

	public ThumbnailData getThumbnail() {
		return mCurrentThumbnail;
	}

	private ThumbnailData createThumbnailFromFile(String file) {
		ThumbnailData ret = new ThumbnailData(mContext);
		Bitmap tempBit = null;
		// The MIME type comes only from the file extension. An unknown extension gives null,
		// startsWith then throws, and the caught exception leaves ret as the default thumbnail
		// with an empty path.
		String ext = MimeTypeMap.getFileExtensionFromUrl(file);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		try {
			if (type.startsWith(MIMETYPE_IMAGE)) {
				BitmapFactory.Options option = new BitmapFactory.Options();

				option.inDensity = 320;
				// inSampleSize 4 decodes at a quarter of each dimension, and the result is then
				// scaled to exactly 96x96 without filtering.
				option.inSampleSize = 4;
				option.outWidth = 96;
				option.outHeight = 96;

				tempBit = BitmapFactory.decodeFile(file, option);
				ret._bitmap = Bitmap.createScaledBitmap(tempBit,96,96,false);
				ret._path = file;
			} else if (type.startsWith(MIMETYPE_VIDEO)) {
				ret._bitmap = ThumbnailUtils.createVideoThumbnail(file,
						MediaStore.Video.Thumbnails.MICRO_KIND);
				ret._path = file;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			
		}
		return ret;
	}

	private ThumbnailData getRecentThumbnail() {
		Cursor cursorImage;
		int nImageNewestModTime = 0;
		int nImageRecentID = 0;
		String recentPath = null;
		Bitmap recentBitmap = null;

		Cursor cursorVideo;

		int nVideoNewestModTime = 0;
		int nVideoRecentID = 0;

		String select;

		ContentResolver resolver = mContext.getContentResolver();
		
		String szPath = ALOG.APP_DIRECTORY;
		
		String[] fields = { Media._ID, Media.DATE_MODIFIED, Media.DATA };

		// Matches only rows whose path starts with the app directory. Rows come newest first, so
		// moveToFirst picks the latest image.
		select = Media.DATA + " LIKE '" + szPath + "%' ";
		cursorImage = resolver.query(Media.EXTERNAL_CONTENT_URI, fields,
				select, null, Media.DATE_MODIFIED + " DESC");
		if (cursorImage != null && cursorImage.moveToFirst()) {
			String szModifiedDate = cursorImage
					.getString(cursorImage
							.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
			try {
				// A missing or non-numeric modification time counts as 0, so any video with a
				// positive time replaces it.
				nImageNewestModTime =
						Integer.parseInt(szModifiedDate);
			} catch (Exception e) {
				nImageNewestModTime = 0;
			}
			nImageRecentID = cursorImage.getInt(cursorImage
					.getColumnIndex(MediaStore.Images.Media._ID));

			recentPath = cursorImage.getString(cursorImage
					.getColumnIndex(MediaStore.Images.Media.DATA));

			ContentResolver crThumb = mContext.getContentResolver();
			
			recentBitmap = MediaStore.Images.Thumbnails.getThumbnail(crThumb,
					nImageRecentID, MediaStore.Images.Thumbnails.MICRO_KIND,
					null);
		}
		if (cursorImage != null)
			cursorImage.close();

		select = Video.Media.DATA + " LIKE '" + szPath + "%' ";
		cursorVideo = resolver.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, fields, select,
				null, Video.Media.DATE_MODIFIED + " DESC");
		if (cursorVideo != null && cursorVideo.moveToFirst()) {
			String szModifiedDate = cursorVideo
					.getString(cursorVideo
							.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
			
			try {
				nVideoNewestModTime =Integer.parseInt(szModifiedDate);
			} catch (Exception e) {
				nVideoNewestModTime = 0;
			}
			
			// A newer video replaces the image thumbnail
			if (nImageNewestModTime < nVideoNewestModTime) {
				// A video wins only if it is strictly newer: image time 500 and video time 600
				// pick the video, while equal times keep the image.
				recentPath = cursorVideo.getString(cursorVideo
						.getColumnIndex(MediaStore.Video.Media.DATA));
				nVideoRecentID = cursorVideo.getInt(cursorVideo
						.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
				int videoId = cursorVideo.getInt(cursorVideo
						.getColumnIndex(MediaStore.Video.Media._ID));

				ContentResolver crThumb = mContext.getContentResolver();
				recentBitmap = MediaStore.Video.Thumbnails.getThumbnail(crThumb,
						videoId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
			}
		}
		if (cursorVideo != null)
			cursorVideo.close();

		// Reached when neither query returned a row or the MediaStore had no micro thumbnail for
		// the chosen one.
		if (recentBitmap == null) {
			recentBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.default_thumbnail);
			recentPath = "";
		}
		return new ThumbnailData(recentBitmap, recentPath);

	}

	@Override
	public void onUpdate(long RecordingTime, long FileCount,
			long UsedStorageCapacity) {

	}

	@Override
	public void onStartRecord() {

	}

	@Override
	public void onStopRecord(int nReason) {
		// Drops queued updates before waiting, then clears mLoader so a later detach skips the
		// join.
		mThumbnailUpdator.removeCallbacksAndMessages(null);

		try {
			if (mLoader != null) {
				mLoader.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mLoader = null;
	}

	class ThumbnailLoader extends Thread {

		public ThumbnailLoader() {

		}

		@Override
		public void run() {
			super.run();
			// Runs the MediaStore queries off the UI thread and posts the single result to the
			// handler.
			ThumbnailData tn = getRecentThumbnail();
			
			Message msg = mThumbnailUpdator.obtainMessage();
               msg.what = UPDATE_THUMBNAIL;
               msg.obj = tn;
               mThumbnailUpdator.sendMessage(msg);
			
		}
	}
	/**
	 * Created without a Looper argument, so it delivers messages on the thread that constructs the
	 * view.
	 */
	private Handler mThumbnailUpdator = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ThumbnailData tmpData = null;
			switch (msg.what) {
			case UPDATE_THUMBNAIL:
				tmpData = ((ThumbnailData) (msg.obj));
				setImageBitmap(tmpData._bitmap);
				break;
			case UPDATE_DEFAULT_THUMBNAIL:
				tmpData = new ThumbnailData(mContext);
				tmpData._bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.default_thumbnail);
				setImageBitmap(tmpData._bitmap);
				break;
			}
			// Set for every message; a what value other than the two cases stores null.
			mCurrentThumbnail = tmpData;
		}
	};
}
