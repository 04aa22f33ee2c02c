/*
 * A still-capture screen that shows the live camera preview and saves each capture frame from the
 * native converter as a file. init looks up the child views, starts the preview and marks the
 * HD/WVGA selector. It then registers this object for both preview frames and capture frames.
 * onResume and onPause restart and stop the preview, and onDestroy unregisters both callbacks and
 * cancels the timeout. A Handler finishes the hosting Activity 10 seconds after the most recent
 * capture frame, so mContext must be an Activity.
 */
package com.mb.usb.component.sampleview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.mb.usb.binterface.CommonDefine;
import com.mb.usb.component.callback.ICaptureCallback;
import com.mb.usb.component.callback.IPreviewCallback;
import com.mb.usb.component.utils.FileUtils;

import java.nio.ByteBuffer;

import jp.ralnovio.abook.abv.abooksee.R;

public class CaptureView extends SampleView implements IPreviewCallback, ICaptureCallback {

	/**
	 * The shot type is passed unchanged to coreSetCaptureFrameCallback in init and in
	 * onUpdateView.
	 */
	private int mShooting;
	private ThumbnailView mThumbnailView;

	private ImageView mSettingView;
	private ImageView mHDView;
	private ImageView mWVGAView;
	private SurfacePreView mSurfacePreView;
	
	/**
	 * The Handler binds to the thread that builds this view. Any message it receives finishes the
	 * Activity, because the message contents are never read.
	 */
	private Handler mCaptureTimeout = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(mContext != null) {
				Activity a = (Activity)mContext;
				a.finish();
			}
		}
    };
	
	public CaptureView(Context context, int buttonType, int width, int height, int shootType) {
		super(context, R.layout.capture_view, buttonType, width, height);
		mShooting = shootType;
	}

	/**
	 * This must run before onResume, onPause or onPreviewFrame, because those use fields that stay
	 * null until this method assigns them.
	 */
	public void init(OnClickListener listener, CompoundButton.OnCheckedChangeListener checkListener) {
		mSettingView = (ImageView)findViewById(R.id.sample_setting_view);
		mSettingView.setOnClickListener(listener);

		mHDView = (ImageView)findViewById(R.id.sample_hd_view);
		mHDView.setOnClickListener(listener);
		mWVGAView = (ImageView)findViewById(R.id.sample_wvga_view);
		mWVGAView.setOnClickListener(listener);

		mSurfacePreView = (SurfacePreView)findViewById(R.id.sample_surfaceView);
		mSurfacePreView.startPreviewFrame(mWidth, mHeight);
		
		mThumbnailView = (ThumbnailView)findViewById(R.id.sample_thumbnail);
		mThumbnailView.setOnClickListener(listener);

		onConfigrationChanged();

		setResolutionView(mWidth, mHeight);

		// The preview callback is registered before the capture callback. onUpdateView
		// re-registers only the capture side.
		mConvertNative.coreSetPreviewFrameCallback(mWidth, mHeight, this);
		mConvertNative.coreSetCaptureFrameCallback(this, mShooting);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	public void onClick(View v) {
		int id = v.getId();

		// Only thumbnail clicks are handled here, and they open that thumbnail's file through
		// moveGallary. The other buttons only reach the listener passed to init.
		if (id == R.id.sample_thumbnail) {
			final ThumbnailData thumbData = mThumbnailView.getThumbnail();
			moveGallary(thumbData);
			return;
		}
	}

	private void setResolutionView(int width, int height) {
		mWidth = width;
		mHeight = height;

		// Only the width is compared. A width that matches neither resolution leaves both buttons'
		// selection unchanged.
		if(mWidth == CommonDefine.HD_RESOLUTION.x) {
			mHDView.setSelected(true);
			mWVGAView.setSelected(false);
		}
		else if(mWidth == CommonDefine.WVGA_RESOLUTION.x) {
			mHDView.setSelected(false);
			mWVGAView.setSelected(true);
		}
	}
	
	@Override
	public void onResume() {
		// Restarts the preview at the current mWidth and mHeight. onResolutionChanged updates
		// those values before it calls this method.
		mSurfacePreView.startPreviewFrame(mWidth, mHeight);
		mConvertNative.coreSetPreviewFrameCallback(mWidth, mHeight, this);
		
	}

	@Override
	public void onPause() {
		mSurfacePreView.stopPreviewFrame();
	}

	@Override
	public void onDestroy() {
		// Dropping any pending timeout stops a destroyed view from finishing the Activity later.
		mCaptureTimeout.removeCallbacksAndMessages(null);
		mConvertNative.coreSetPreviewFrameCallback(mWidth, mHeight, null);
		mConvertNative.coreSetCaptureFrameCallback(null, 1);
	}

	@Override
	public void onConfigrationChanged() {
	}

	@Override
	public void onResolutionChanged(int width, int height) {
		// The preview is stopped, the size is updated and then the preview is restarted, so the
		// surface is never fed frames at the old size.
		onPause();

		setResolutionView(width, height);

		onResume();
	}
	
	@Override
	public void onCaptureFrame(ByteBuffer buffer) {
		// The still is saved first. Each capture frame restarts a 10 second countdown. The
		// activity therefore finishes 10 s after the last frame.
		FileUtils.makeCaptureFileFromMjpeg(mContext, buffer);
		mCaptureTimeout.removeCallbacksAndMessages(null);
		mCaptureTimeout.sendEmptyMessageDelayed(0, 10000);
	}
	
	@Override
	public void onPreviewFrame(final ByteBuffer buffer) {
		// Frames that arrive while the surface is not shown are dropped.
		if(mSurfacePreView.isShown()) {
			mSurfacePreView.onPreviewFrame(buffer);
		}
	}

	@Override
	public void onUpdateView() {
		mConvertNative.coreSetCaptureFrameCallback(this, mShooting);
	}

	@Override
	public boolean onCameraButton(int keyCode) {
		return false;
	}
	
}
