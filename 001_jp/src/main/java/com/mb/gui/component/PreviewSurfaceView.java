/*
 * A surface that reports its holder and size to an OnChangePreviewSurfaceHolder listener. It
 * passes a null holder when either side is under 1 pixel and when the surface is destroyed.
 */
package com.mb.gui.component;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class PreviewSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	final String LOG_TAG         = getClass().getSimpleName();
	
	private OnChangePreviewSurfaceHolder mOnChangePreviewSurfaceHolder = null;

	public PreviewSurfaceView(Context context, OnChangePreviewSurfaceHolder odph) {
		super(context);
		mOnChangePreviewSurfaceHolder = odph;
		init();

	}

	void init() {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
	}

	/**
	 * Nothing is reported here; the first report comes from surfaceChanged.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	public void surfaceChanged(SurfaceHolder holder,
			int format, int w, int h) {
		// For example, w=0 and h=480 report (null, 0, 480), while 640x480 reports the holder
		// itself.
		if(1 > w || 1 > h){
			if(null != mOnChangePreviewSurfaceHolder){
				mOnChangePreviewSurfaceHolder.onChangePreviewHolder(null, w, h);
			}
		}	else {
			if(null != mOnChangePreviewSurfaceHolder){
				mOnChangePreviewSurfaceHolder.onChangePreviewHolder(holder, w, h);
			}
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if(null != mOnChangePreviewSurfaceHolder){
			mOnChangePreviewSurfaceHolder.onChangePreviewHolder(null, 0, 0);
		}
	}

	public interface OnChangePreviewSurfaceHolder {
		public void onChangePreviewHolder(SurfaceHolder holder, int w, int h);
	}
}
