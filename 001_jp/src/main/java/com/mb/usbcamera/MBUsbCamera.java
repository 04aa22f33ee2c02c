/*
 * Camera source fed by the USB stream service instead of the platform camera. openCamera starts
 * the stream at the current width and height, registers this object for native frame callbacks,
 * and sizes the bitmap and buffer view. Each callback copies the frame into mPixel and runs it
 * through onEngineFrame. releaseCamera stops the stream and unregisters the callback by passing
 * null.
 */
package com.mb.usbcamera;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.mb.gui.component.PreviewSurfaceView;
import com.mb.mediaengine.MBCameraParams;
import com.mb.mediaengine.MediaEngineVideoDB;
import com.mb.usb.component.bnative.MultiThreadConvertNative;
import com.mb.usb.component.callback.IVideoCallCallback;
import com.mb.usb.component.streambinder.StreamServiceBinder;

import java.nio.ByteBuffer;

public class MBUsbCamera extends BaseCamera implements PreviewSurfaceView.OnChangePreviewSurfaceHolder, IVideoCallCallback
{

    MultiThreadConvertNative mNative;

    public MBUsbCamera()
    {
        super();
        // PRIORITY_HIGH puts this camera ahead of the built-in one when the container picks its
        // first camera.
        mPriority = PRIORITY_HIGH;
        mCameraType = MBCameraContainer.CameraType.eExternalCamera;
        mNative = MultiThreadConvertNative.getInstance();
    }
    
    @Override
    BaseCamera openCamera(SurfaceHolder holder)
    {
        StreamServiceBinder.StartStream(getWidth(), getHeight(), 30);
        mNative.coreSetVideoCallFrameCallback(getWidth(), getHeight(), this);

        Bitmap.Config displayFormat = MediaEngineVideoDB.getDisplayFormat();
        int pixelSize = (Bitmap.Config.RGB_565 == displayFormat ? 2 : 4);
        mVideoBuffer = ByteBuffer.wrap(mPixel, 0, getResolution() * pixelSize);

        if (MBCameraParams.isLandscape())
            mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), displayFormat);
        else
            mBitmap = Bitmap.createBitmap(getHeight(), getWidth(), displayFormat);
        
        if (mOnCameraDeviceChanged != null)
        {
            mOnCameraDeviceChanged.onDeviceChanged(getCameraType(),
                    OnCameraDeviceChanged.CAMERA_DEVICE_OPENED);
        }
        return this;
    }

    @Override
    synchronized public void onVideoCallFrame(ByteBuffer buff)
    {
        // Copies limit() bytes starting at the buffer's current position, so the buffer must
        // arrive at position 0 with a limit no larger than mPixel; rotation -1 and no mirroring
        // are passed on.
        buff.get(mPixel, 0, buff.limit());
        onEngineFrame(mPixel, -1, false);
    }

    @Override
    boolean releaseCamera()
    {
        StreamServiceBinder.StopStream();
        mNative.coreSetVideoCallFrameCallback(getWidth(), getHeight(), null);
        if (mOnCameraDeviceChanged != null)
        {
            mOnCameraDeviceChanged.onDeviceChanged(getCameraType(),
                    OnCameraDeviceChanged.CAMERA_DEVICE_CLOSED);
        }
        // Returns false, unlike MBCamera; the container ignores the result.
        return false;
    }
}
