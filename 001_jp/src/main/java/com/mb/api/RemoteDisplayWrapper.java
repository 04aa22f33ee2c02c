package com.mb.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.SurfaceHolder;

import com.mb.gui.component.RemoteSurfaceView;
import com.mb.mediaengine.MELog;
import com.mb.mediaengine.MediaEngineVideoDB;

import java.nio.ByteBuffer;

/**
 * Assist to display remote video data
 */
public class RemoteDisplayWrapper {
    /**
     * Per wrapper, so start or stop on one instance affects only its own draw thread.
     */
    volatile boolean isRunning;
    int displayWidth; // view size
    int displayHeight; // view size
    int decodeWidth; // decoded video data size
    int decodeHeight; // decoded video data size
    final String LOG_TAG = getClass().getSimpleName();
    CaptureThread displayThread = null;
    /**
     * Shared by all instances and sized for one 1920x1080 frame at 4 bytes per pixel, 8,294,400
     * bytes. A decode size times bytes per pixel must fit, e.g. 1280x720x4 = 3,686,400.
     */
    static byte[] pixelData = new byte[1920*4*1080];

    /**
     Construct a display wrapper object.
     @param decodeWidth the decoded data width
     @param decodeHeight the decoded data height
     */
    public RemoteDisplayWrapper(int decodeWidth, int decodeHeight) {
        // Display size starts at 0x0, so setSize must run before start, or the target rectangle is
        // empty.
        setSize(0,0);
        this.decodeWidth = decodeWidth;
        this.decodeHeight = decodeHeight;
        displayThread = new CaptureThread();
        this.isRunning = false;
    }

    /**
     set the size of the surface view
     @param width view width, equal to the width of remote surface view
     @param height view height, equal to the height of remote surface view
     */
    public void setSize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    /**
     * Pixel count, not bytes. A frame is drawn only when getDecodedData returns exactly this
     * value.
     */
    int getDecodeExpectedSize() {
        return decodeWidth * decodeHeight;
    }

    /**
     start to display
     */
    public void start() {
        if (isRunning == true)
            return;
        try {
            if (displayThread != null)
            {
                isRunning = true;
                if (displayThread.getState() != Thread.State.NEW)
                    displayThread = new CaptureThread();
                displayThread.start();
            }
            else
            {
                MELog.LogE(LOG_TAG, "remote surface m_displayThread is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     stop to display
     */
    public void stop() {
        if (isRunning == false)
            return;
        try {
            isRunning = false;
            // Clears the flag and waits for the draw thread to leave its loop.
            displayThread.join();
        } catch (Exception e) {
            try {
                isRunning = false;
                displayThread.join();
            } catch (Exception err) {
                err.printStackTrace();
                e.printStackTrace();
            }
        }
    }

    class CaptureThread extends Thread {
        public void run() {
            Bitmap bitmap = null;

            ByteBuffer byteBuffer = null;
            // Captured once at thread start, so setSize calls after start do not change where
            // frames are drawn.
            Rect mDestRect=new Rect(0, 0, displayWidth,displayHeight);

            Paint mPaint = new Paint();
            mPaint.setStyle(Paint.Style.FILL);

            int ret = 0; //pixel_data len
            while(isRunning)
            {
                int decodeW = MediaEngineVideoDB.getIRemoteWidth();
                int decodeH = MediaEngineVideoDB.getIRemoteHeight();

                // Resizes when either dimension differs and both are positive. VideoPhone sizes
                // win, with these values as fallback. Clearing the bitmap forces the buffer and
                // bitmap to be rebuilt.
                if( (decodeWidth != decodeW
                        || decodeHeight != decodeH)
                        && decodeW>0 && decodeH>0){
                    decodeWidth = VideoPhone.getDecodeDataWidth();
                    decodeHeight = VideoPhone.getDecodeDataHeight();
                    if (decodeWidth <= 0 || decodeHeight <= 0) {
                        decodeWidth = decodeW;
                        decodeHeight = decodeH;
                    }
                    bitmap = null;
                }

                // Ending run here ends this thread; stop followed by start creates a new one.
                if (null == RemoteSurfaceView.getActivatedHolder()) {
                    MELog.LogE(LOG_TAG, "remote surface is null, exit from draw thread");
                    return;
                }

                ret = VideoPhone.getDecodedData(0, pixelData, decodeWidth, decodeHeight);

                if (ret == getDecodeExpectedSize()) {
                    if (null == bitmap) {
                        Bitmap.Config config = MediaEngineVideoDB.getDisplayFormat();
                        if(Bitmap.Config.RGB_565 == config)
                        {
                            // RGB_565 uses 2 bytes per pixel, other configs 4. A 640x480 frame
                            // wraps 614,400 or 1,228,800 bytes.
                            byteBuffer = ByteBuffer.wrap(pixelData, 0, getDecodeExpectedSize()*2);
                        }
                        else
                        {
                            byteBuffer = ByteBuffer.wrap(pixelData, 0, getDecodeExpectedSize()*4);
                        }

                        bitmap = Bitmap.createBitmap(decodeWidth, decodeHeight, config);
                    }

                    if (android.os.Build.VERSION.SDK_INT > 16) {
                        // copyPixelsFromBuffer leaves the position advanced, so reusing the buffer
                        // needs a rewind to read from the start.
                        byteBuffer.rewind();
                    }
                    bitmap.copyPixelsFromBuffer(byteBuffer);

                    SurfaceHolder holder = RemoteSurfaceView.getActivatedHolder();
                    // Rechecked after the copy so a stop or lost surface during decoding ends the
                    // thread before the canvas is locked.
                    if (null == holder || !isRunning) {
                        MELog.LogE(LOG_TAG, "remotesurface is null, exit from draw thread");
                        return;
                    }
                    // A null canvas ends the thread rather than retrying.
                    Canvas mCanvas = holder.lockCanvas();
                    if (null == mCanvas) {
                        return;
                    }
                    mCanvas.drawBitmap(bitmap, null, mDestRect, mPaint);
                    holder.unlockCanvasAndPost(mCanvas);
                }
                if (!isRunning) {
                    return;
                }

                try {
                    // 5 ms pause after a drawn frame, 30 ms when the decoder returned a different
                    // size.
                    if (ret == getDecodeExpectedSize()) {
                        Thread.sleep(5);
                    }
                    else {
                        Thread.sleep(30);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
