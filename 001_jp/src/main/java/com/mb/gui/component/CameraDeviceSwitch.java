/*
 * An image button that only sets up its own look: the camera-device icon as its background, the
 * same small padding on every side and fit-center scaling. It adds no click handling of its own,
 * so any action on it must be attached from outside.
 */
package com.mb.gui.component;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mb.usbcamera.MBCameraContainer;

import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.view.ABVImageButton;

public class CameraDeviceSwitch extends ABVImageButton {

	Context mContext        = null;
	Handler handler         = new Handler();
	MBCameraContainer mMbCameraContainer;
	public CameraDeviceSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setBackgroundResource(R.drawable.video_icon_camera_device);
		int padding = getResources().getDimensionPixelSize(R.dimen.space_small);
		setPadding(padding, padding, padding, padding);
		setScaleType(ImageView.ScaleType.FIT_CENTER);
	}
	
}
