/*
 * Shared base for cameras that feed each frame both to the video engine and to an on-screen
 * preview. A subclass opens its device, sets mBitmap and mVideoBuffer in openCamera and hands
 * every frame to onEngineFrame. onEngineFrame copies the frame into mPixel, passes it to
 * VideoPhone, fills mBitmap from mVideoBuffer and draws it into the preview holder.
 * onChangePreviewHolder may swap the holder and target size at any time. Both it and the draw step
 * lock on BaseCamera.class, so a frame is never drawn into a half-updated target.
 */
package com.mb.usbcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.SurfaceHolder;

import com.mb.api.VideoPhone;
import com.mb.gui.component.PreviewSurfaceView;
import com.mb.mediaengine.MBCameraParams;
import com.mb.mediaengine.MediaEngineVideoDB;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class BaseCamera  implements PreviewSurfaceView.OnChangePreviewSurfaceHolder
{

    protected SurfaceHolder mLocalHolder;
    private int mWidth;
    private int mHeight;

    protected int mPriority = PRIORITY_LOW;

    static boolean supportedFlash;
    static boolean supportedAutofocus;
    
    protected Paint mPaint = new Paint();
    protected Bitmap mBitmap;
    protected ByteBuffer mVideoBuffer;
    protected byte[] mPixel;
    protected Rect mDestRect;


    protected MBCameraContainer.CameraType mCameraType;


    abstract BaseCamera openCamera(SurfaceHolder holder);

    abstract boolean releaseCamera();

    private int frameCount;
    public final static int PRIORITY_HIGH = 10;
    public final static int PRIORITY_MIDDLE = 5;
    public final static int PRIORITY_LOW = 1;

    public BaseCamera()
    {
        mPaint.setStyle(Paint.Style.FILL);
        // One fixed scratch array is reused for every frame; it holds 2560*1440 = 3686400 bytes,
        // so a frame copy larger than that throws.
        mPixel = new byte[2560*1440];
        mDestRect = new Rect();
        
        mCameraType = MBCameraContainer.CameraType.eInternalFrontCamera;
        MBCameraParams.update();
        setWidth(MBCameraParams.getWidth());
        setHeight(MBCameraParams.getHeight());
    }

    protected SurfaceHolder mPreviewHolder;
    protected OnCameraDeviceChanged mOnCameraDeviceChanged;
    public void setmOnCameraDeviceChanged(
            OnCameraDeviceChanged mOnCameraDeviceChanged)
    {
        this.mOnCameraDeviceChanged = mOnCameraDeviceChanged;
    }

    protected synchronized void onEngineFrame(byte[] frame, int rotation, boolean mirror) 
    {
    	// The real resolution is reported once, on the first frame, unless only landscape is in
    	// use; portrait swaps the pair, so 640x480 is reported as 480x640.
    	if (frameCount == 0 
    			&& !MediaEngineVideoDB.getOnlyLandscape())
    	{
			if (MediaEngineVideoDB.isLandscape())
			{
				VideoPhone.setRealResolution(getWidth(), getHeight());
			}
			else
			{
				VideoPhone.setRealResolution(getHeight(), getWidth());
			}
    	}
    	
    	frameCount++;
        // Copies width*height*3/2 bytes, the size of a 4:2:0 YUV frame; 640x480 gives 460800
        // bytes.
        System.arraycopy(frame, 0, mPixel, 0, getResolution() * 3/2);
        VideoPhone.transferVideoDataIntoEngine(mPixel, getWidth(), getHeight(), rotation, mirror);

        ((Buffer) mVideoBuffer).rewind();
        mBitmap.copyPixelsFromBuffer(mVideoBuffer);

        synchronized (BaseCamera.class)
        {
            if (mPreviewHolder != null)
            {
                Canvas c = mPreviewHolder.lockCanvas();
                if (c != null)
                {

	                    if (null != mBitmap)
	                    {
	                        c.drawBitmap(mBitmap, null, mDestRect,
	                                mPaint);
	                    }
	
	                
                    mPreviewHolder.unlockCanvasAndPost(c);
                }
            }
        }
    }

    protected void setWidth(int width)
    {
        this.mWidth = width;
    }

    protected void setHeight(int height)
    {
        this.mHeight = height;
    }

    protected int getWidth()
    {
        return mWidth;
    }

    protected int getHeight()
    {
        return mHeight;
    }

    protected int  getResolution()
    {
        return (mWidth * mHeight);
    }


    public int getPriority()
    {
        return mPriority;
    }
    
    
    public MBCameraContainer.CameraType getCameraType()
    {
        return mCameraType;
    }

	@Override
	public void onChangePreviewHolder(SurfaceHolder holder, int right, int bottom)
	{
		synchronized (BaseCamera.class)
		{
	        mPreviewHolder = holder;
	        // Only right and bottom change; left and top stay 0 from the new Rect, so the preview
	        // is drawn from the holder's top-left corner.
	        mDestRect.right = right;
	        mDestRect.bottom = bottom;
		}
	}

    public static boolean isSupportedFlash()
    {
    	// Camera id 1 reports neither flash nor autofocus support, whatever the static flags were
    	// set to.
    	if (1 == MediaEngineVideoDB.getCurrentCameraId())
    	{
    		return false;
    	}
    	
    	return supportedFlash;
	}

	public static boolean isSupportedAutofocus() 
	{
		if (1 == MediaEngineVideoDB.getCurrentCameraId())
    	{
    		return false;
    	}
		
		return supportedAutofocus;
	}
	
    public interface OnCameraDeviceChanged
    {
        final static public int CAMERA_DEVICE_OPENED = 1;
        final static public int CAMERA_DEVICE_CLOSED = 2;
        void onDeviceChanged(MBCameraContainer.CameraType type, int status);
    }
}
