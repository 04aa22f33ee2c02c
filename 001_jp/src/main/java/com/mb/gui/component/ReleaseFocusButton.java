/*
 * A button that releases a held focus through MBCamera and hides itself until the next autofocus
 * result. On attach it registers itself as MBCamera's autofocus callback and shows only if
 * autofocus is on. Each onAutoFocus call makes it visible again and, on success, shows a toast.
 */
package com.mb.gui.component;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mb.usbcamera.MBCamera;
import com.mb.voipclient.Text;

import jp.ralnovio.abook.abv.launcher.android.R;

public class ReleaseFocusButton extends ImageButton implements View.OnClickListener, Camera.AutoFocusCallback {
	MyToast toast  = null;

	public ReleaseFocusButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The toast is built once and reused for each successful autofocus.
		toast = new MyToast(context);
		setBackgroundColor(android.graphics.Color.TRANSPARENT);
		setImageResource(R.drawable.video_icon_autofocus);
		int padding = getResources().getDimensionPixelSize(R.dimen.space_small);
		setPadding(padding, padding, padding, padding);
		setScaleType(ImageView.ScaleType.FIT_CENTER);
		setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Hidden right after the message, so it stays hidden until onAutoFocus makes it visible
		// again.
		MBCamera.sendMessage(MBCamera.CameraAction.releaseFocus);
		this.setVisibility(GONE);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		MBCamera.setAutoFocusCallback(this);
		if(MBCamera.isAutofocusOn()){
			setVisibility(VISIBLE);
		}else{
			setVisibility(GONE);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
	}
	
	public void onAutoFocus(boolean success, Camera camera) {
		if (toast != null && success) {
			// The success toast is shown only for a successful result; the button is made visible
			// for any result.
			toast.show(Text.autofocus_success);
		}
		this.setVisibility(VISIBLE);
	}
}
