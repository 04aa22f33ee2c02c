/*
 * Preview surface for the local camera. The camera container opens the camera on the holder when
 * the surface is created and releases the cameras when the surface is destroyed. A tap asks
 * MBCamera to auto-focus.
 */
package com.mb.gui.component;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.mb.mediaengine.MediaEngineVideoDB;
import com.mb.usbcamera.MBCamera;
import com.mb.usbcamera.MBCameraContainer;

public class LocalSurfaceView extends SurfaceView implements SurfaceHolder.Callback, View.OnClickListener {
	final String LOG_TAG         = getClass().getSimpleName();
	private MBCameraContainer  mMbCameraContainer;

	public LocalSurfaceView(Context context, MBCameraContainer camera) {
		super(context);
		mMbCameraContainer = camera;
		init();
	}

	void init() {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// setOnClickListener below makes the view clickable again, so taps still reach onClick.
		setClickable(false);
		setOnClickListener(this);
		MediaEngineVideoDB.initCurrentCameraId();
	}
	
	@Override
	public void onClick(View v) {
		MBCamera.sendMessage(MBCamera.CameraAction.autoFocus);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mMbCameraContainer.openCamera(holder);
	}

	/**
	 * Size and format changes are ignored; the camera stays bound to the holder it was given when
	 * the surface was created.
	 */
	public void surfaceChanged(SurfaceHolder holder,
			int format, int w, int h) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mMbCameraContainer.releaseCameras();
	}
}
