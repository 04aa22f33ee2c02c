/*
 * A flash on/off button driven by MBCamera messages. While attached it registers itself in the
 * static me, so other classes, such as CameraToggle after a camera switch, can show or hide it
 * according to flash support. The selected state is not flipped locally; it is reread from
 * MBCamera 100 ms after attaching and after each click.
 */
package com.mb.gui.component;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mb.usbcamera.BaseCamera;
import com.mb.usbcamera.MBCamera;

import jp.ralnovio.abook.abv.launcher.android.R;

public class FlashToggle extends ImageButton implements View.OnClickListener{
	Context mContext         = null;
	Handler handler          = new Handler();
	static FlashToggle me    = null;
	
	public FlashToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setImageResource(R.drawable.video_icon_flash);
		setBackgroundResource(android.R.color.transparent);
		setScaleType(ImageView.ScaleType.FIT_CENTER);
		setOnClickListener(this);
		setSelected(MBCamera.isFlashOn());
	}

	/**
	 * True only between an instance's attach and its detach.
	 */
	static public boolean isRunning(){
		return me != null;
	}
	
	/**
	 * Does nothing when no instance is attached. Otherwise the visibility follows
	 * BaseCamera.isSupportedFlash().
	 */
	static public void setVisibility(){
		if(me == null){
			return;
		}
		if(BaseCamera.isSupportedFlash()){
			me.setVisibility(VISIBLE);
		}else{
			me.setVisibility(GONE);
		}
	}
	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		FlashToggle.me = this;
		setVisibility();
		handler.postDelayed(new Runnable(){
			@Override
			public void run(){
				setSelected(MBCamera.isFlashOn());
			}
		}, 100);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		FlashToggle.me = null;
	}
	
	public void onClick(View v) {
		MBCamera.sendMessage(MBCamera.CameraAction.flash);
		handler.postDelayed(new Runnable(){
			@Override
			public void run(){
				setSelected(MBCamera.isFlashOn());
			}
		}, 100);
	}
}
