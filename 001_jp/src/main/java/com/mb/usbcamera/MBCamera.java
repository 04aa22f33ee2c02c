/*
 * Wraps the platform Camera API as the built-in camera source. openCamera configures orientation,
 * preview size and focus from MediaEngineVideoDB, sizes the bitmap and buffer view, and starts
 * preview with this object as the preview callback, so frames flow through onPreviewFrame into
 * onEngineFrame. Flash and autofocus state live in static fields shared by every instance. me
 * points at the most recently constructed instance, and sendMessage posts actions to a lazily
 * created Handler that runs them against me. change releases the device, flips the camera id
 * between 0 and 1 and reopens on the same holder.
 */
package com.mb.usbcamera;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.mb.mediaengine.MBCameraParams;
import com.mb.mediaengine.MediaEngineVideoDB;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MBCamera extends BaseCamera implements Camera.PreviewCallback
{
    private Camera mCamera;
    private int frameCount = 0;
    private int mRotate=0;
    private boolean isMirror = false;
    private boolean hasAutoFocus = false;
    
    private Bitmap.Config displayFormat = MediaEngineVideoDB.getDisplayFormat();

    public MBCamera()
    {
        super();
        me = this;
        mPriority = PRIORITY_MIDDLE;
        
        // Camera id 0 is treated as the back camera and any other id as the front.
        if (MediaEngineVideoDB.getCurrentCameraId() == 0)
        {
            mCameraType = MBCameraContainer.CameraType.eInternalBackCamera;
        }
        else
        {
            mCameraType = MBCameraContainer.CameraType.eInternalFrontCamera;
        }
    }

    private Camera.Parameters getParameters(final Camera camera)
    {
		return camera.getParameters();
    }

    private void updateParameters(final Camera.Parameters params)
    {
    	if (null != mCamera) mCamera.setParameters(params);
    }

    @Override
    BaseCamera openCamera(SurfaceHolder holder)
    {
        mLocalHolder = holder;
        mCamera = Camera.open(MediaEngineVideoDB.getCurrentCameraId());
        Camera.Parameters params = getParameters(mCamera);
        // The back camera, or any camera in landscape, uses the configured rotation directly. A
        // front camera in portrait uses its complement: 90 becomes 270, and 0 stays 0 because of
        // the % 360.
        if (MediaEngineVideoDB.getCameraRotateType())
        {
            mRotate = MediaEngineVideoDB.getCameraRotate();
            if (MediaEngineVideoDB.isLandscape() 
            		|| MediaEngineVideoDB.getCurrentCameraId() == 0)
            {
            	mCamera.setDisplayOrientation(mRotate);
            }
            else
            {
            	mCamera.setDisplayOrientation((360 - mRotate) % 360);
            }
        }

        params.setPreviewSize(getWidth(), getHeight());
        
        // Continuous focus is set up only for the back camera and only while autofocus is off.
        // hasAutoFocus is set here when FOCUS_MODE_AUTO is supported and is never cleared, so
        // autoFocus and releaseAutoFocus act only after this step has seen that support.
        if (!isAutofocusOn() 
        		&& 0 == MediaEngineVideoDB.getCurrentCameraId())
        {
        	List<String> focusModes = mCamera.getParameters().getSupportedFocusModes();
            if ((focusModes != null) && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) 
            {
            	hasAutoFocus = true;
            }
			if (hasAutoFocus) 
			{
	            mCamera.cancelAutoFocus();
				params.setFocusMode(DEFAULT_FOCUS);	
			}

        }
        
        updateParameters(params);

        isMirror = (1 == MediaEngineVideoDB.getCurrentCameraId());

        // RGB_565 takes 2 bytes per pixel and other formats 4, so a 640x480 RGB_565 view spans
        // 614400 bytes of mPixel.
        int pixelSize = (Bitmap.Config.RGB_565 == displayFormat ? 2 : 4);
        mVideoBuffer = ByteBuffer.wrap(mPixel, 0, MBCameraParams.getResolution() * pixelSize);

        if (MBCameraParams.isLandscape())
            mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), displayFormat);
        else
            mBitmap = Bitmap.createBitmap(getHeight(), getWidth(), displayFormat);
        
        
        mCamera.setPreviewCallback(this);
        try
        {
            mCamera.setPreviewDisplay(mLocalHolder);
        }
        catch (IOException e)
        {
            // A failed setPreviewDisplay is only printed; preview still starts and the open
            // callback still fires.
            e.printStackTrace();
        }

        mCamera.startPreview();

        if (mOnCameraDeviceChanged != null)
        {
            mOnCameraDeviceChanged.onDeviceChanged(getCameraType(),
                    OnCameraDeviceChanged.CAMERA_DEVICE_OPENED);
        }

        return this;
    }

    @Override
    boolean releaseCamera()
    {
        // Flash and autofocus are undone while mCamera is still set, because both helpers do
        // nothing once it is null; flash() toggles, so calling it while flash is on turns it off.
        if (isSupportedFlash() && isFlashOn()) 
        {
        	flash();
        }
        if (isSupportedAutofocus() && isAutofocusOn())
        {
            releaseAutoFocus();
        }
        
        if (null != mCamera) 
        {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }

        if (null != mOnCameraDeviceChanged)
        {
            mOnCameraDeviceChanged.onDeviceChanged(getCameraType(),
                    OnCameraDeviceChanged.CAMERA_DEVICE_CLOSED);
        }
        // Returns true even when no device was open.
        return true;
    }

    @Override
    public void onPreviewFrame(byte[] buffer, Camera c)
    {
        // The engine receives the configured rotation only when rotation is enabled, and 0
        // otherwise.
        onEngineFrame(buffer, MediaEngineVideoDB.getCameraRotateType() ? MediaEngineVideoDB.getCameraRotate() : 0, isMirror);
    }
    
    static String DEFAULT_FOCUS = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
	static Camera.AutoFocusCallback autoFocusCallback = null;

	public enum CameraAction
	{
		switchCamera,
		flash,
		autoFocus,
		releaseFocus,
		increaseZoom,
		decreaseZoom,
		stopZoom,
	}
	
	static boolean flashOn = false;
	static boolean autofocusOn = false;
	static MBCamera me = null;
	static Handler handler = null;   
	
	public static void sendMessage(final CameraAction action)
	{
		// new Handler() binds to the looper of the thread making the first call, and every later
		// action is posted to that same looper.
		if (null == handler)
		{
			handler = new Handler();
		}
		handler.post(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				switch (action)
				{
					case switchCamera:
						me.change();
						break;
					case autoFocus:
						me.autoFocus();
						break;
					case flash:
						me.flash();
						break;
					case decreaseZoom:
						me.zoomDecrease();
						break;
					case increaseZoom:
						me.zoomIncrease();
						break;
					case stopZoom:
                        me.zoomStop();
						break;
					case releaseFocus:
						me.releaseAutoFocus();
						break;
					default:
						break;
				}
			}
		});
	}
	
	
    
	public static void setSupportedFlash(boolean flash)
	{
		supportedFlash = flash;
	}
	
	public static void setSupportedAutofocus(boolean autofocus)
	{
		supportedAutofocus = autofocus;
	}
	
	public static boolean isFlashOn()
	{
		return flashOn;
	}

	public static void setFlashOn(boolean flash)
	{
		flashOn = flash;
	}
	
	public static boolean isAutofocusOn()
	{
		return autofocusOn;
	}

	public static void setAutofocusOn(boolean autofocus)
	{
		autofocusOn = autofocus;
	}
	
	public static void setAutoFocusCallback(
					Camera.AutoFocusCallback callback)
	{
		MBCamera.autoFocusCallback = callback;
	}
	
	//Auto Focus
	void autoFocus()
	{
	    // Switches to FOCUS_MODE_AUTO before a one-shot focus, and sets autofocusOn before the
	    // callback fires, so releaseCamera undoes it even if focusing never completes.
	    if ((mCamera != null) && isSupportedAutofocus()) 
	    {
	    	if (hasAutoFocus)
	    	{
				Camera.Parameters params = getParameters(mCamera);
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				updateParameters(params);
				setAutofocusOn(true);
				mCamera.autoFocus(autoFocusCallback);
	    	}
	    }
	}

	public void releaseAutoFocus()
	{
    	if ((mCamera != null) && isSupportedAutofocus())
    	{
    		if (hasAutoFocus)
        	{
				// Focus is cancelled before the mode reverts to DEFAULT_FOCUS, and the focus areas
				// are replaced with a one-entry list before the parameters are applied.
				mCamera.cancelAutoFocus();
				Camera.Parameters params = getParameters(mCamera);
				params.setFocusMode(DEFAULT_FOCUS);
				
				ArrayList<Camera.Area> area = new ArrayList<Camera.Area>();
				area.add(new Camera.Area(new Rect(), 0));
				params.setFocusAreas(area);
				
	            updateParameters(params);
	            setAutofocusOn(false);
        	}
	    }
	}

	void flash()
	{
        // Without an open camera or flash support nothing happens, so flashOn flips only when a
        // flash mode was sent to the camera.
        if ((mCamera != null) && isSupportedFlash()) 
        {
			if (isFlashOn()) 
			{
				Camera.Parameters params = getParameters(mCamera);
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                updateParameters(params);
			} 
			else 
			{
				Camera.Parameters params = getParameters(mCamera);
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                updateParameters(params);
			}

			setFlashOn(!isFlashOn());
		}
	}
	
	//Zoom Stop
	void zoomStop()
	{
		if (null == mCamera) return;
		// Zoom actions apply only when Build.MODEL contains the checked model string; on other
		// devices all three zoom methods do nothing.
		if (Build.MODEL != null && Build.MODEL.indexOf("SM-C115") != -1)
		{
			mCamera.stopSmoothZoom();
		}
	}

	//Zoom Increase
	void zoomIncrease()
	{
		if (null == mCamera) return;
		if (Build.MODEL != null && Build.MODEL.indexOf("SM-C115") != -1)
		{
			int max = mCamera.getParameters().getMaxZoom();
				// Smooth zoom runs toward the maximum. When the listener sees zoom value 29, it
				// stops and calls zoomIncrease again, which restarts toward the maximum with a
				// fresh listener.
				mCamera.startSmoothZoom(max);
				mCamera.setZoomChangeListener(new Camera.OnZoomChangeListener() {
					
					@Override
					public void onZoomChange(int value, boolean stopped, Camera camera) {
						if (value == 29) {
							camera.stopSmoothZoom();
							zoomIncrease();
						}
					}
				});
		}        
	}
	
	//Zoom Decrease
	void zoomDecrease()
	{
		if (null == mCamera) return;
		if (Build.MODEL != null && Build.MODEL.indexOf("SM-C115") != -1)
		{
			mCamera.startSmoothZoom(0);
			mCamera.setZoomChangeListener(new Camera.OnZoomChangeListener() {
				
				@Override
				public void onZoomChange(int value, boolean stopped, Camera camera) {
					if (value == 29) {
						camera.stopSmoothZoom();
						zoomDecrease();
					}
				}
			});
		}   
	}
	
    void change()
    {
        // releaseCamera reports CLOSED with the old type and openCamera reports OPENED with the
        // new one, because mCameraType is switched in between.
        releaseCamera();
        
        if (MediaEngineVideoDB.getCurrentCameraId() == 0)
        {
            MediaEngineVideoDB.setCurrentCameraId(1);
            mCameraType = MBCameraContainer.CameraType.eInternalFrontCamera;
        }
        else
        {
            MediaEngineVideoDB.setCurrentCameraId(0);
            mCameraType = MBCameraContainer.CameraType.eInternalBackCamera;
        }

        openCamera(mLocalHolder);
    }
}
