/*
 * Lays out a portrait video call screen with a main frame and a fixed-size sub frame.
 * setVideoLayout empties both frames and places the local, preview and remote surfaces from
 * videoMode and MediaEngineVideoDB.getOnlyLandscape. In that only-landscape case the local surface
 * is kept at 1 by 1 and the preview surface is shown in its place. Unlike the landscape layout,
 * the sub frame has no collapsed state, and no surface z-order is set here. Mode and camera
 * changes report through listenner.layoutUpdate rather than rebuilding directly.
 */
package com.mb.gui.component;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mb.item.VideoSizeManager;
import com.mb.mediaengine.MediaEngineVideoDB;
import com.mb.usb.component.streambinder.StreamServiceBinder;
import com.mb.usbcamera.MBCameraContainer;

import jp.ralnovio.abook.abv.abooksee.R;

public class VideoPhonePortrait extends VideoPhoneLayout implements View.OnClickListener {

	private FrameLayout mainview;

	private FrameLayout subview;

	public VideoPhonePortrait(Context context, PhoneLayoutUpdateListenner listenner) {
		super(context, listenner);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.voip_call_port, this, true);

		this.mainview = (FrameLayout) this.findViewById(R.id.mainview);
		this.subview = (FrameLayout) this.findViewById(R.id.subview);

		deviceSwitch = (CameraDeviceSwitch) this.findViewById(R.id.call_port_btn_camera_switch);
		deviceSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// After a 100 ms delay the camera device is switched. The button is selected for
				// any mode other than eExternalCamera, and the owner is asked to rebuild.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mbCameraContainer.changeCameraDevice();
						if (mbCameraContainer.getCurrentCameraMode() == MBCameraContainer.CameraType.eExternalCamera) {
							v.setSelected(false);
						} else {
							v.setSelected(true);
						}
						FlashToggle.setVisibility();
						listenner.layoutUpdate();
					}
				}, 100);
			}
		});

		cameraToggle = (CameraToggle) this.findViewById(R.id.call_port_camera_toggle);
		((ImageView) this.findViewById(R.id.viewChange)).setOnClickListener(this);
		// This makes videoSize a Portrait manager before setVideoLayout is first called.
		release();
	}

	public boolean containsLocal(float x, float y) {
		
		View localview = null;
		// The frame holding the local surface is mainview in local mode and subview otherwise. The
		// check is a screen rectangle that excludes its right and bottom edges.
		if (videoMode == VideoMode.local) {
			localview = mainview;
		} else {
			localview = subview;
		}

		int[] locationLocal = new int[2];
		localview.getLocationOnScreen(locationLocal);

		int left = locationLocal[0];
		int top = locationLocal[1];
		int right = left + localview.getWidth();
		int bottom = top + localview.getHeight();

		return (new Rect(left, top, right, bottom)).contains((int) x, (int) y);
	}

	public void hideLayoutMenu() {

		hideVideoMenu();
	}
	
	public void showLayoutMenu() {
	    View v = findViewById(R.id.reduction);
	    v.setVisibility(View.VISIBLE);
	}

	public void setVideoLayout() {
		release();

		// The camera container is stored as the switch's tag before the switch state is updated
		// from it.
		deviceSwitch.setTag(mbCameraContainer);
		if (StreamServiceBinder.IsOpenDevice()) {
			deviceSwitch.setVisibility(VISIBLE);
		} else {
			deviceSwitch.setVisibility(GONE);
		}

		if (mbCameraContainer.getCurrentCameraMode() == MBCameraContainer.CameraType.eExternalCamera) {
			deviceSwitch.setSelected(false);
		} else {
			deviceSwitch.setSelected(true);
		}

		// The toggle's selected state mirrors whether the back camera is active.
		cameraToggle.setSelected(cameraToggle.isBackCamera());

		switch (videoMode) {
		case remote:
			// In only-landscape mode the local surface is added to mainview at 1 by 1 underneath
			// the remote surface, and the preview surface takes its place in the subview.
			if (MediaEngineVideoDB.getOnlyLandscape()){
				mainview.addView(localSurface, 1, 1);
			}
			mainview.addView(remoteSurface, videoSize.getRemoteWidth(), videoSize.getRemoteHeight());
			if (MediaEngineVideoDB.getOnlyLandscape()){
				subview.addView(previewSurface, videoSize.getLocalWidthSub(), videoSize.getLocalHeightSub());
			} else {
				subview.addView(localSurface, videoSize.getLocalWidthSub(), videoSize.getLocalHeightSub());
			}
			break;
			
		default:
			// The same rule applies in local mode: the local surface shrinks to 1 by 1 and the
			// preview surface is added over it at full local size.
			if (MediaEngineVideoDB.getOnlyLandscape()) {
				mainview.addView(localSurface, 1, 1);
				mainview.addView(previewSurface, videoSize.getLocalWidth(), videoSize.getLocalHeight());
			} else {
				mainview.addView(localSurface, videoSize.getLocalWidth(), videoSize.getLocalHeight());
			}
			subview.addView(remoteSurface, videoSize.getRemoteWidthSub(), videoSize.getRemoteHeightSub());
			break;
		}
	}

	public void release() {
		mainview.removeAllViews();
		subview.removeAllViews();
		videoSize = new VideoSizeManager(VideoSizeManager.LayoutType.Portrait);
	}

	public void hideVideoMenu() {
	    View v = findViewById(R.id.reduction);
	    v.setVisibility(View.GONE);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);

	}

	@Override
	public void onClick(View view) {
		// Only the view-change button is handled. It flips videoMode and leaves the rebuild to the
		// listener.
		if (view.getId() == R.id.viewChange) {
			if (videoMode == VideoMode.local) {
				videoMode = VideoMode.remote;
			} else {
				videoMode = VideoMode.local;
			}
			listenner.layoutUpdate();
		}

	}
}
