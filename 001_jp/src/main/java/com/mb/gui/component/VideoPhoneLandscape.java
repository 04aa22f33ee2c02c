/*
 * Lays out a landscape video call screen with two frames: the large mainview and a small subview
 * that can be collapsed or expanded. setVideoLayout empties both frames, then adds the local,
 * preview and remote surfaces from the base class, choosing which frame each goes into from
 * videoMode. The visibility of the minimization button records whether the subview is collapsed.
 * Toggling the mode and switching the camera do not rebuild the frames themselves; they call
 * listenner.layoutUpdate so the owner can call setVideoLayout again.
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
import com.mb.usb.component.streambinder.StreamServiceBinder;
import com.mb.usbcamera.MBCameraContainer;

import jp.ralnovio.abook.abv.abooksee.R;

public class VideoPhoneLandscape extends VideoPhoneLayout implements View.OnClickListener {

	private FrameLayout mainview;

	private FrameLayout subview;

	/**
	 * This view's visibility is the collapse flag for the subview. GONE means its children sit at
	 * MIN_WIDTH by MIN_HEIGHT, and VISIBLE means they use the sub sizes from videoSize.
	 */
	private View minimization = null;

	/**
	 * MIN_WIDTH and MIN_HEIGHT give the collapsed subview size. setVideoLayout resets both on
	 * every rebuild.
	 */
	private int MIN_WIDTH = 100;

	private int MIN_HEIGHT = 100;

	public VideoPhoneLandscape(Context context, PhoneLayoutUpdateListenner listenner) {
		super(context, listenner);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.voip_call_land, this, true);

		this.mainview = (FrameLayout) this.findViewById(R.id.mainview);
		this.subview = (FrameLayout) this.findViewById(R.id.subview);
		this.minimization = findViewById(R.id.minimization);

		subview.setOnClickListener(this);
		// setOnClickListener makes a view clickable, so clickable is turned off here afterward
		// while the listener stays registered.
		subview.setClickable(false);
		minimization.setOnClickListener(this);
		// The subview starts collapsed because of this.
		minimization.setVisibility(View.GONE);

		deviceSwitch = (CameraDeviceSwitch) findViewById(R.id.call_land_btn_camera_switch);
		deviceSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The switch runs 100 ms later on the handler. It then marks the button selected
				// for every mode except eExternalCamera and asks the owner to rebuild the layout.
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

		cameraToggle = (CameraToggle) findViewById(R.id.call_land_camera_toggle);
		((ImageView) findViewById(R.id.viewChange)).setOnClickListener(this);
		// This gives videoSize a Landscape VideoSizeManager before the first setVideoLayout call
		// reads it.
		release();
	}

	@Override
	public boolean containsLocal(float x, float y) {

		// The local surface lives in mainview in local mode and in subview in remote mode. The hit
		// test uses the screen bounds of that frame. The floats are truncated, and Rect.contains
		// excludes the right and bottom edges, so with left 0 and width 100, x 99.9 hits and x 100
		// misses.
		View localview = null;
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

	/**
	 * This tests against the subview whatever the mode is, using the same screen-rectangle check
	 * as containsLocal.
	 */
	public boolean containsSub(float x, float y) {
		int[] locationLocal = new int[2];
		subview.getLocationOnScreen(locationLocal);

		int left = locationLocal[0];
		int top = locationLocal[1];
		int right = left + subview.getWidth();
		int bottom = top + subview.getHeight();

		return (new Rect(left, top, right, bottom)).contains((int) x, (int) y);
	}

	@Override
	public void hideLayoutMenu() {

		hideVideoMenu();
	}

	@Override
	public void showLayoutMenu() {
		View v = findViewById(R.id.reduction);
		v.setVisibility(View.VISIBLE);
	}

	@Override
	public void setVideoLayout() {
		// The surfaces and mbCameraContainer must already be set. Emptying both frames first keeps
		// a surface from being added while it still has a parent.
		release();

		// Remote width 80 gives a 1 by 1 collapsed subview; remote width 640 gives 100 by 100.
		if (videoSize.getRemoteWidth() < 100) {
			MIN_WIDTH = 1;
			MIN_HEIGHT = 1;
		} else {
			MIN_WIDTH = 100;
			MIN_HEIGHT = 100;
		}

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

		if (cameraToggle.isBackCamera()) {
			cameraToggle.setSelected(true);
		} else {
			cameraToggle.setSelected(false);
		}

		// The remote case puts the remote surface in mainview and the local surface in subview.
		// The default case reverses them. The preview surface is stacked over the local one only
		// for an external camera with the device open.
		switch (videoMode) {
		case remote:
			mainview.addView(remoteSurface, videoSize.getRemoteWidth(), videoSize.getRemoteHeight());
			if (View.GONE == minimization.getVisibility()) {
				subview.addView(localSurface, MIN_WIDTH, MIN_HEIGHT);
				if (mbCameraContainer.getCurrentCameraMode() == MBCameraContainer.CameraType.eExternalCamera && StreamServiceBinder.IsOpenDevice()) {
					subview.addView(previewSurface, MIN_WIDTH, MIN_HEIGHT);
				}
			} else {
				subview.addView(localSurface, videoSize.getLocalWidthSub(), videoSize.getLocalHeightSub());
				if (mbCameraContainer.getCurrentCameraMode() == MBCameraContainer.CameraType.eExternalCamera && StreamServiceBinder.IsOpenDevice()) {
					subview.addView(previewSurface, videoSize.getLocalWidthSub(), videoSize.getLocalHeightSub());
				}
			}
			// The surface in the subview is put on top as a media overlay so it draws above the
			// mainview surface.
			remoteSurface.setZOrderOnTop(false);
			localSurface.setZOrderOnTop(true);
			localSurface.setZOrderMediaOverlay(true);
			break;
		default:
			mainview.addView(localSurface, videoSize.getLocalWidth(), videoSize.getLocalHeight());
			if (mbCameraContainer.getCurrentCameraMode() == MBCameraContainer.CameraType.eExternalCamera && StreamServiceBinder.IsOpenDevice()) {
				mainview.addView(previewSurface, videoSize.getLocalWidth(), videoSize.getLocalHeight());
			}
			if (View.GONE == minimization.getVisibility()) {
				subview.addView(remoteSurface, MIN_WIDTH, MIN_HEIGHT);
			} else {
				subview.addView(remoteSurface, videoSize.getRemoteWidthSub(), videoSize.getRemoteHeightSub());
			}
			localSurface.setZOrderOnTop(false);
			remoteSurface.setZOrderOnTop(true);
			remoteSurface.setZOrderMediaOverlay(true);
			break;
		}
	}

	@Override
	public void release() {
		mainview.removeAllViews();
		subview.removeAllViews();
		// A new size manager is created for each release, so sizes are worked out again for every
		// rebuild.
		videoSize = new VideoSizeManager(VideoSizeManager.LayoutType.Landscape);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);

	}

	@Override
	public void hideVideoMenu() {
		View v = findViewById(R.id.reduction);
		v.setVisibility(View.GONE);
	}

	private void minimizeSubview() {
		resizeSubviewChildren(MIN_WIDTH, MIN_HEIGHT);
		minimization.setVisibility(View.GONE);
	}

	/** Adds every child of subview again at the given size. */
	private void resizeSubviewChildren(int width, int height) {
		// The children are copied out before removeAllViews because getChildAt finds nothing
		// afterward. Adding them back in the same order keeps the preview stacked above the local
		// surface.
		View[] views = new View[subview.getChildCount()];
		for (int i = 0; i < views.length; i++) {
			views[i] = subview.getChildAt(i);
		}
		subview.removeAllViews();
		for (View view : views) {
			subview.addView(view, width, height);
		}
	}

	private void returnSubview() {
		// Acts only when the subview is collapsed. It uses the sub size of whichever surface the
		// subview holds: remote in local mode, local in remote mode.
		if (View.GONE == minimization.getVisibility()) {
			if (videoMode == VideoMode.local) {
				resizeSubviewChildren(videoSize.getRemoteWidthSub(), videoSize.getRemoteHeightSub());
			} else {
				resizeSubviewChildren(videoSize.getLocalWidthSub(), videoSize.getLocalHeightSub());
			}
			minimization.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.minimization) {
			minimizeSubview();

		} else if (view.getId() == R.id.subview) {
			returnSubview();

		} else if (view.getId() == R.id.viewChange) {

			// Only videoMode changes here. The frames are rebuilt when the listener leads to
			// setVideoLayout.
			if (videoMode == VideoMode.local)
				videoMode = VideoMode.remote;
			else
				videoMode = VideoMode.local;
			listenner.layoutUpdate();
		}
	}

}
