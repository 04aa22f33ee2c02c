/*
 * A button that switches between cameras by sending MBCamera messages. It shows as selected while
 * the current camera id is 0, and it is visible only when the device reports more than one camera.
 * After each switch it rereads the camera state and asks FlashToggle to check flash visibility
 * again.
 */
package com.mb.gui.component;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.mb.mediaengine.MediaEngineVideoDB;
import com.mb.usbcamera.MBCamera;

import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.view.ABVImageButton;

public class CameraToggle extends ABVImageButton implements View.OnClickListener{
    
	Context mContext        = null;
	Handler handler         = new Handler();
	/**
	 * Holds the instance built or attached most recently. On detach it is cleared only if it still
	 * points at this view, so a newer instance is not dropped.
	 */
	static private CameraToggle me = null;
	
	public CameraToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
		me = this;
		mContext = context;
		setBackgroundResource(R.drawable.video_icon_camera);
		setSelected(isBackCamera());
		int padding = getResources().getDimensionPixelSize(R.dimen.space_small);
		setPadding(padding, padding, padding, padding);
		setScaleType(ImageView.ScaleType.FIT_CENTER);
		setOnClickListener(this);
		if( 1 < MediaEngineVideoDB.getCameraNumber()){
			setVisibility(VISIBLE);
		}else{
			setVisibility(GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if(MediaEngineVideoDB.getCameraNumber() <= 1){
			return;
		}
		MBCamera.sendMessage(MBCamera.CameraAction.switchCamera);
		// The switch is requested by message, so the icon is not flipped here; it is refreshed 100
		// ms later from the stored camera id.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				setSelected(isBackCamera());
				if(FlashToggle.isRunning()){
					FlashToggle.setVisibility();
				}
			}
		}, 100);
	}
	
	boolean isBackCamera(){
		return MediaEngineVideoDB.getCurrentCameraId() == 0;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		me = this;
	}

	@Override
	protected void onDetachedFromWindow() {
		if (me == this) {
			me = null;
		}
		super.onDetachedFromWindow();
	}
}
