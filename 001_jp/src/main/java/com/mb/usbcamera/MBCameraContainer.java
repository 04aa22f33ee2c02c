/*
 * Holds the available cameras and tracks which one is current. The built-in camera is always
 * added; when the USB device is open, a USB camera is inserted at index 0, ahead of it.
 * toggleCamera first picks a camera by priority, and later picks one whose type differs from the
 * current one. changeCameraDevice releases the current camera, switches, and reopens on the holder
 * saved by openCamera. Preview holder changes and device-change listeners are fanned out to every
 * camera in the list, not only the current one.
 */
package com.mb.usbcamera;

import android.view.SurfaceHolder;

import com.mb.gui.component.PreviewSurfaceView;
import com.mb.usb.component.streambinder.StreamServiceBinder;

import java.util.ArrayList;

public class MBCameraContainer implements PreviewSurfaceView.OnChangePreviewSurfaceHolder
{
    public enum CameraType
    {
        eInternalBackCamera, eInternalFrontCamera, eExternalCamera,
    };

    private ArrayList<BaseCamera> mListCamera;
    private BaseCamera mCurrentCamera;
    private SurfaceHolder mLocalHolder;
    public MBCameraContainer()
    {
        mListCamera = new ArrayList<BaseCamera>();

        mListCamera.add(new MBCamera());
        if (StreamServiceBinder.IsOpenDevice()) 
        {
            mListCamera.add(0, new MBUsbCamera());
        }
        
        mCurrentCamera = toggleCamera();
    }

    public void openCamera(SurfaceHolder holder)
    {
        mLocalHolder = holder;
        mCurrentCamera.openCamera(holder);
    }

    public boolean changeCameraDevice()
    {
        mCurrentCamera.releaseCamera();

        BaseCamera camera = toggleCamera();
        // A null result keeps the current camera, so with a single camera this just releases and
        // reopens it.
        if (null != camera)
            mCurrentCamera = camera;

        openCamera(mLocalHolder);
        // Returns false in every case.
        return false;
    }

    public void releaseCameras()
    {
        for (BaseCamera camera : mListCamera)
        {
            camera.releaseCamera();
        }
    }

    private BaseCamera toggleCamera()
    {
        BaseCamera selectedCamera = null;
        int highestPriority = 0;

        for (BaseCamera camera : mListCamera)
        {
            // With no current camera, a camera is chosen when its priority beats the previous
            // element's, because highestPriority is overwritten on every pass: for [USB 10,
            // built-in 5], USB wins at 0<10 and 10<5 fails. Otherwise the last camera whose type
            // differs from the current one wins, and a one-camera list yields null.
            if (null == mCurrentCamera)
            {
                if (highestPriority < camera.getPriority())
                {
                    selectedCamera = camera;
                }

                highestPriority = camera.getPriority();
            }
            else
            {
                if (mCurrentCamera.getCameraType() != camera.getCameraType())
                {
                    selectedCamera = camera;
                }
            }
        }

        return selectedCamera;
    }

    @Override
    public void onChangePreviewHolder(SurfaceHolder holder,int right, int bottom)
    {
        for (BaseCamera camera : mListCamera)
        {
            camera.onChangePreviewHolder(holder,right, bottom);
        }
    }

    public CameraType getCurrentCameraMode()
    {
        return mCurrentCamera.getCameraType();
    }

    public void setOnCameraDeviceChanged(BaseCamera.OnCameraDeviceChanged onCameraDeviceChanged)
    {
        for (BaseCamera camera : mListCamera)
        {
            camera.setmOnCameraDeviceChanged(onCameraDeviceChanged);
        }
    }
    
    

    public boolean isUSBCameraSupport()
    {
        // Only the first element decides the result, matching the constructor, which inserts the
        // USB camera at index 0.
        for (BaseCamera camera : mListCamera)
        {
            if (camera instanceof MBUsbCamera)
                return true;
            else
                return false;
        }
        return false;
    }

    public void removeUsbCamera()
    {
        // Iterates a copy so removing from mListCamera does not throw
        // ConcurrentModificationException. The removed camera is released first, and mCurrentCamera
        // is left unchanged.
        ArrayList<BaseCamera> listCamera = (ArrayList<BaseCamera>) mListCamera.clone();
        for (BaseCamera camera : listCamera)
        {
            if (camera instanceof MBUsbCamera)
            {
                camera.releaseCamera();
                mListCamera.remove(camera);
            }
        }
    }
}
