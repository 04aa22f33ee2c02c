/*
 * A surface on which remote video is shown by a RemoteDisplayWrapper. The wrapper is created with
 * the stored remote size when the surface appears. On each change it gets the actual surface size
 * and is started, and it is stopped and dropped when the surface goes away. VideoPhone is told the
 * current size each time, and 0x0 after destruction. The holder of the live surface is kept in the
 * static mHolder and read through getActivatedHolder.
 */
package com.mb.gui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mb.api.RemoteDisplayWrapper;
import com.mb.api.VideoPhone;
import com.mb.mediaengine.MELog;
import com.mb.mediaengine.MediaEngineVideoDB;

public class RemoteSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	final String LOG_TAG   = getClass().getSimpleName();
	int width              = MediaEngineVideoDB.getIRemoteWidth();
	int height             = MediaEngineVideoDB.getIRemoteHeight();
	RemoteDisplayWrapper display = null;

	// アクティブな(映像が乗っている）SurfaceHolder
	static SurfaceHolder mHolder = null;
	

	public RemoteSurfaceView(Context context) {
		super(context);
		init();
	}

	public RemoteSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	// 初期化
	void init() {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		MELog.LogW(LOG_TAG, "vt display remote surface!");
		MELog.LogW(LOG_TAG, "RemoteVideoSurface: use the software.");
		// The pixel format follows the stored display bitmap format: RGB_565 stays RGB_565, and
		// any other format uses RGBA_8888.
		if (Bitmap.Config.RGB_565 == MediaEngineVideoDB.getDisplayFormat())
			holder.setFormat(PixelFormat.RGB_565);
		else
			holder.setFormat(PixelFormat.RGBA_8888);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		width       = MediaEngineVideoDB.getIRemoteWidth();
		height      = MediaEngineVideoDB.getIRemoteHeight();
		display = new RemoteDisplayWrapper(width, height);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		VideoPhone.setRemoteSize(w, h);
		if (display != null) {
			display.setSize(w, h);
			display.start();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (display != null)
			display.stop();
		display = null;
		mHolder = null;
		VideoPhone.setRemoteSize(0, 0);
		if(holder != null)
			try{
				Canvas c = holder.lockCanvas();
				if(null != c){
					holder.unlockCanvasAndPost(c);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
	}

	public static SurfaceHolder getActivatedHolder() {
		return mHolder;
	}

}
