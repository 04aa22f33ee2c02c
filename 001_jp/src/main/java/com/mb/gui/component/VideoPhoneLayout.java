/*
 * Abstract base for the call-screen layouts, holding the state that the portrait and landscape
 * layouts share: the camera container, the size manager, the display mode, the three video
 * surfaces, the update listener and a handler. A caller sets the surfaces and container through
 * the setters, then calls setVideoLayout, which subclasses implement to place the surfaces.
 * Subclasses call listenner.layoutUpdate when a rebuild is needed.
 */
package com.mb.gui.component;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.mb.item.VideoSizeManager;
import com.mb.usbcamera.MBCameraContainer;

abstract public class VideoPhoneLayout extends RelativeLayout {
	protected MBCameraContainer 	mbCameraContainer;
	/**
	 * Subclasses create this in release, which their constructors call.
	 */
	protected VideoSizeManager videoSize = null;
	public CameraDeviceSwitch deviceSwitch = null;
	public CameraToggle cameraToggle;

	public enum VideoMode {
		local, remote
	}

	/**
	 * In local mode the local surface fills the main frame and the remote surface is the small
	 * one.
	 */
	protected VideoMode videoMode = VideoMode.local;

	protected LocalSurfaceView localSurface = null;

	protected PreviewSurfaceView previewSurface = null;

	protected RemoteSurfaceView remoteSurface = null;

	protected float x, y;

	public void setMbCameraContainer(MBCameraContainer mbCameraContainer) {
		this.mbCameraContainer = mbCameraContainer;
	}
	
	protected PhoneLayoutUpdateListenner listenner;

	protected Handler handler;

	public VideoPhoneLayout(Context context, PhoneLayoutUpdateListenner listenner) {
		super(context);
		this.listenner = listenner;
		setFocusable(true);
		// Handler() binds to the constructing thread's Looper, so delayed tasks posted by
		// subclasses run on that thread.
		this.handler = new Handler();
	}

	public abstract boolean containsLocal(float x, float y);

	public void setLocalSurface(LocalSurfaceView localSurface) {
		this.localSurface = localSurface;
	}

	public void setPreviewSurface(PreviewSurfaceView previewSurface) {
		this.previewSurface = previewSurface;
	}
	
	public void setRemoteSurface(RemoteSurfaceView remoteSurface) {
		this.remoteSurface = remoteSurface;
	}

	public abstract void hideLayoutMenu();
	
	public abstract void showLayoutMenu();
	
	public abstract void setVideoLayout();

	public abstract void release();

	public abstract void hideVideoMenu();

	/**
	 * Subclasses call layoutUpdate after a mode or camera change to ask the owner to rebuild the
	 * layout.
	 */
	public interface PhoneLayoutUpdateListenner {
		public void layoutUpdate();
	}
}
