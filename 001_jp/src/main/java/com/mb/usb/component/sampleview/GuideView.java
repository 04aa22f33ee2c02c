/*
 * A guide screen that shows the live camera preview together with an exit button and a "show
 * guide" checkbox row. init looks up the views, starts the preview, applies the orientation rule
 * and registers this object for preview frames only. onDestroy removes that registration. In
 * landscape the exit button and checkbox row are hidden; in portrait they are shown. mContext must
 * be an Activity, because the exit button finishes it.
 */
package com.mb.usb.component.sampleview;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mb.usb.binterface.CommonDefine;
import com.mb.usb.component.callback.IPreviewCallback;

import java.nio.ByteBuffer;

import jp.ralnovio.abook.abv.abooksee.R;

public class GuideView extends SampleView implements IPreviewCallback {
	private SurfacePreView mSurfacePreView;

	private Button mBtnExit;
	private LinearLayout mCheckLayout;
	private CheckBox mCbShowGuide;

	private ImageView mSettingView;
	private ImageView mHDView;
	private ImageView mWVGAView;

	public GuideView(Context context, int buttonType, int width, int height) {
		super(context, R.layout.guide_view, buttonType, width, height);
	}

	/**
	 * checkListener is attached to the checkbox, so it fires both on direct taps and when the row
	 * click toggles the box.
	 */
	public void init(OnClickListener listener, CompoundButton.OnCheckedChangeListener checkListener) {
		mBtnExit = (Button)findViewById(R.id.sample_exit);
		mBtnExit.setOnClickListener(listener);

		mCheckLayout = (LinearLayout)findViewById(R.id.sample_check_show_guide_layout);
		mCheckLayout.setOnClickListener(listener);
		mCbShowGuide = (CheckBox)findViewById(R.id.sample_checkbox_guide);
		mCbShowGuide.setOnCheckedChangeListener(checkListener);

		mSettingView = (ImageView)findViewById(R.id.sample_setting_view);
		mSettingView.setOnClickListener(listener);

		mHDView = (ImageView)findViewById(R.id.sample_hd_view);
		mHDView.setOnClickListener(listener);
		mWVGAView = (ImageView)findViewById(R.id.sample_wvga_view);
		mWVGAView.setOnClickListener(listener);

		mSurfacePreView = (SurfacePreView)findViewById(R.id.sample_surfaceView);
		mSurfacePreView.startPreviewFrame(mWidth, mHeight);

		// This call must come after mBtnExit and mCheckLayout are assigned, because it changes
		// their visibility.
		onConfigrationChanged();

		setResolutionView(mWidth, mHeight);

		mConvertNative.coreSetPreviewFrameCallback(mWidth, mHeight, this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onConfigrationChanged() {
		// The visibility is re-checked on every call, so calling this again after a rotation
		// updates both controls.
		if(isLandscape()) {
			mBtnExit.setVisibility(View.GONE);
			mCheckLayout.setVisibility(View.GONE);
		}
		else {
			mBtnExit.setVisibility(View.VISIBLE);
			mCheckLayout.setVisibility(View.VISIBLE);	
		}
	}

	public void onClick(View v) {
		int id = v.getId();

		// The exit button finishes the hosting Activity.
		if(id == R.id.sample_exit) {
			Activity a = (Activity)mContext;
			a.finish();
		}
		else if(id == R.id.sample_check_show_guide_layout) {
			// Tapping anywhere on the row flips the checkbox, which in turn calls the
			// checkListener from init.
			mCbShowGuide.setChecked(!mCbShowGuide.isChecked());
		}
	}

	private void setResolutionView(int width, int height) {
		mWidth = width;
		mHeight = height;

		// Only the width picks the selected button. Any other width leaves both buttons' selection
		// as it was.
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
		mSurfacePreView.startPreviewFrame(mWidth, mHeight);
		mConvertNative.coreSetPreviewFrameCallback(mWidth, mHeight, this);
	}

	@Override
	public void onPause() {
		mSurfacePreView.stopPreviewFrame();
	}

	@Override
	public void onDestroy() {
		// Unregisters the preview callback so the native converter stops calling a destroyed view.
		mConvertNative.coreSetPreviewFrameCallback(mWidth, mHeight, null);
	}

	@Override
	public void onResolutionChanged(int width, int height) {
		// The preview is stopped before the size changes and restarted afterwards at the new size.
		onPause();

		setResolutionView(width, height);

		onResume();
	}

	@Override
	public void onPreviewFrame(final ByteBuffer buffer) {
		// Frames are dropped while the surface is not shown.
		if(mSurfacePreView.isShown()) {
			mSurfacePreView.onPreviewFrame(buffer);
		}
	}

	@Override
	public void onUpdateView() {

	}

	@Override
	public boolean onCameraButton(int keyCode) {
		return false;
	}

}
