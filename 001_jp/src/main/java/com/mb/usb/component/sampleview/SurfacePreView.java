/*
 * Shows a live preview by copying each raw frame buffer into an RGB_565 bitmap and drawing it,
 * scaled, onto this SurfaceView. startPreviewFrame has to run first: it sets the frame size,
 * allocates the bitmap, shows the view and resumes the stream thread. onPreviewFrame then draws
 * each buffer it receives. surfaceChanged computes a centered destination rectangle, and
 * surfaceDestroyed clears the holder and the bitmap under the same lock.
 */
package com.mb.usb.component.sampleview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.mb.usb.binterface.CommonDefine;
import com.mb.usb.component.streambinder.StreamServiceBinder;

import java.nio.ByteBuffer;

public class SurfacePreView extends SurfaceView implements SurfaceHolder.Callback{

	private SurfaceHolder mSurfaceHolder;
	private Bitmap mBitmap = null;
	private int mWidth = CommonDefine.HD_RESOLUTION.x;
	private int mHeight = CommonDefine.HD_RESOLUTION.y;
	private Rect mDestRect;
	private Paint mPaint;
	private Context mContext = null;
	private Object _Lock = new Object();
	public SurfacePreView(Context context) {
		super(context);
		init(context);
	}
	public SurfacePreView(Context context, AttributeSet attrs) {
		super(context,attrs);
		init(context);
	}
	public SurfacePreView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	
	void init(Context context)
	{
		mContext = context;
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mDestRect = new Rect(0,0,0,0);
	}
    
    @SuppressLint("NewApi") 
	public void surfaceChanged(SurfaceHolder holder, int format, int width,  int height) {
    	
    	synchronized (_Lock) {
			// Casts the context to Activity, so the view must be created from one. The rectangle
			// uses mWidth and mHeight as they are at this point, so a later startPreviewFrame does
			// not recompute it.
			Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
			Point realSize = new Point();
			display.getRealSize(realSize);
			int realHeight = realSize.y;
			int realWidth = realSize.x;

			mSurfaceHolder = holder;
			
			// Fit the frame to the full screen width (portrait) or height (landscape), keeping its aspect ratio and centering it
			if( ((Activity)mContext).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
			{
				// Example: a 1080x1920 screen and a 1280x720 frame give 1080/1280*720 = 607 rows
				// and dy = (1920-607)/2 = 656, so the rect is (0,656,1080,1263).
				int realRectHeight = (int) (((float)realWidth/mWidth)*mHeight);
				int dy = (realHeight-realRectHeight)/2;
				mDestRect = new Rect(0,dy,realWidth,realRectHeight+dy);
			}
			else
			{
				// Example: a 1920x1080 screen and a 640x480 frame give 1080/480*640 = 1440 columns
				// and dx = 240, so the rect is (240,0,1680,1080).
				int realRectWidth = (int) ((float)realHeight/mHeight*mWidth);
				int dx = (realWidth - realRectWidth)/2;
				mDestRect = new Rect(dx,0,realRectWidth+dx,realHeight);
			}
    	}
    	
    	
    }
    
    
    public void surfaceCreated(SurfaceHolder holder) {
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) {
    	synchronized (_Lock) {
			// Until surfaceChanged sets a holder again, onPreviewFrame returns without drawing.
			mSurfaceHolder = null;
			mBitmap = null;
		}
    }
    
    public void startPreviewFrame(int width,int height)
    {
    	mWidth = width;
    	mHeight = height;
    	// The bitmap takes the larger dimension as its width, so 720x1280 allocates 1280x720.
    	if(mWidth >mHeight)
    	mBitmap = Bitmap.createBitmap(mWidth,mHeight, Bitmap.Config.RGB_565);
    	else
    	mBitmap = Bitmap.createBitmap(mHeight,mWidth, Bitmap.Config.RGB_565);
    	setVisibility(View.VISIBLE);
    	StreamServiceBinder.ResumePreviewThread();
    }
    
    public void stopPreviewFrame()
    {   	
    	setVisibility(View.GONE);
    	StreamServiceBinder.PausePreviewThread();
    }
    
    public void onDestroy()
    {
    }
    
    /**
     * RGB_565 uses 2 bytes per pixel, so a 1280x720 frame needs 1843200 bytes, and
     * copyPixelsFromBuffer throws if fewer remain.
     */
    public synchronized void onPreviewFrame(ByteBuffer buff)
    {     
		if(buff == null)return;
	    // Resets the position to 0 so the copy starts at the frame's first byte.
	    if(android.os.Build.VERSION.SDK_INT > 16)
	    	buff.rewind();
		Bitmap bitmap = mBitmap;
		if(bitmap != null)
			bitmap.copyPixelsFromBuffer(buff);
		if(getHolder() == null)return;
		synchronized (_Lock) {
			if (mSurfaceHolder == null)return;
				
			Canvas canvas = mSurfaceHolder.lockCanvas();

			// lockCanvas returns null when the surface is unavailable.
			if(canvas == null)return;
			if(mBitmap != null)
				canvas.drawBitmap(mBitmap, null, mDestRect,mPaint);
			mSurfaceHolder.unlockCanvasAndPost(canvas);
			
			// With the debug flag set, fCount counts frames drawn since cTime and resets after
			// 1000 ms.
			if(CommonDefine._USBDEBUG)
	        {
	        	if(System.currentTimeMillis()-cTime > 1000)
	        	{
	        		cTime = System.currentTimeMillis();
	        		fCount = 0;
	        	}
	        	fCount++;
	        }
		}
		
    }
    long cTime = System.currentTimeMillis();
    int fCount = 0;
    
}
