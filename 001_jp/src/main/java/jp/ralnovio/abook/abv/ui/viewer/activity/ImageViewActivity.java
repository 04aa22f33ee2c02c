/*
 * Shows one image, from the FILEPATH extra, decoded through BitmapUtil.getResizedBitmap with the
 * display width and height as bounds. The image is fit-centered inside an ActionZoomLayout. A
 * click on that layout toggles the toolbar between shown and hidden. A null path or a failed
 * decode logs the error and shows initError instead of the image.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.ui.common.util.DisplayUtil;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionZoomLayout;

/**
 * 画像コンテンツの表示画面。画像を画面に収めて表示し、指2本で拡大できます。
 * 画像をタップするとツールバーを出し入れします。
 */
public class ImageViewActivity extends NoPdfViewActivity {
	private static final String TAG = "ImageViewActivity";

	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String filePath = getIntent().getStringExtra(FILEPATH);
		Point displaySize = DisplayUtil.getDisplaySize(this);
		// A null path skips decoding and takes the same error path as an unreadable file.
		mBitmap = filePath == null ? null : BitmapUtil.getResizedBitmap(filePath, displaySize.x, displaySize.y);
		if (mBitmap == null) {
			Logger.e(TAG, "image not readable. path=" + filePath);
			initError();
			return;
		}

		ActionZoomLayout zoomLayout = new ActionZoomLayout(this);
		zoomLayout.setGravity(Gravity.CENTER);
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(mBitmap);
		zoomLayout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		zoomLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View toolbar = getToolbar();
				// Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE; VISIBLE
				// becomes GONE.
				toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		addViewToMainFrame(zoomLayout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bitmap is null when loading failed. The isRecycled check prevents recycling twice.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
	}
}
