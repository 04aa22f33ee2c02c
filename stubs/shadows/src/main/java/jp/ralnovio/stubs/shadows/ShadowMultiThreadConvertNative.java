/*
 * Stand-in for the native USB frame converter (library "MultiThreadConvertor") behind
 * com.mb.usb.component.bnative.MultiThreadConvertNative: a Robolectric shadow of its natives, the given class
 * unchanged. Each frame of the USB camera (an MJPEG frame, as the companion's stream service delivers it) is
 * decoded and handed to the registered callbacks, each converted to what it asked for:
 * - preview: RGB565 at the registered width x height (width x height x 2 bytes);
 * - capture: the JPEG frame itself, for as many frames as the snapshot mode (shot count) asks, then none until
 *   the capture callback is set again;
 * - record: YUV420 in the encoder's colour format (planar 19 or semi-planar 21), width x height x 3/2 bytes;
 * - video call: YUV420 NV21 (as a camera delivers it), width x height x 3/2 bytes.
 * Callbacks run on the thread that delivers the frame. JPEG decoding uses the JDK's ImageIO.
 */
package jp.ralnovio.stubs.shadows;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

@Implements(className = "com.mb.usb.component.bnative.MultiThreadConvertNative", isInAndroidSdk = false)
public class ShadowMultiThreadConvertNative {
    private static final String CALLBACKS = "com.mb.usb.component.callback.";
    private static final int COLOR_FormatYUV420SemiPlanar = 21;

    private Object previewCallback;
    private int previewWidth;
    private int previewHeight;
    private Object captureCallback;
    private int captureShots;
    private Object recordCallback;
    private int recordWidth;
    private int recordHeight;
    private int recordColorFormat;
    private Object videoCallCallback;
    private int videoCallWidth;
    private int videoCallHeight;

    @Implementation
    protected synchronized int SetPreviewFrameCallback(int width, int height,
            @ClassName(CALLBACKS + "IPreviewCallback") Object callback) {
        previewCallback = callback;
        previewWidth = width;
        previewHeight = height;
        return 0;
    }

    @Implementation
    protected synchronized int SetCaptureFrameCallback(@ClassName(CALLBACKS + "ICaptureCallback") Object callback,
            int snapshotMode) {
        captureCallback = callback;
        captureShots = Math.max(snapshotMode, 1);
        return 0;
    }

    @Implementation
    protected synchronized int SetRecordFrameCallback(int width, int height,
            @ClassName(CALLBACKS + "IRecordCallback") Object callback, int colorFormat) {
        recordCallback = callback;
        recordWidth = width;
        recordHeight = height;
        recordColorFormat = colorFormat;
        return 0;
    }

    @Implementation
    protected synchronized int SetVideoCallFrameCallback(int width, int height,
            @ClassName(CALLBACKS + "IVideoCallCallback") Object callback) {
        videoCallCallback = callback;
        videoCallWidth = width;
        videoCallHeight = height;
        return 0;
    }

    @Implementation
    protected void DoFrame(byte[] data, int size) {
        if (data == null || size <= 0 || size > data.length) {
            return;
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(data, 0, size));
        } catch (IOException e) {
            return;
        }
        if (image == null) {
            return;
        }
        Object preview, capture = null, record, videoCall;
        int pw, ph, rw, rh, rf, vw, vh;
        synchronized (this) {
            preview = previewCallback;
            pw = previewWidth;
            ph = previewHeight;
            if (captureCallback != null && captureShots > 0) {
                capture = captureCallback;
                if (--captureShots == 0) {
                    captureCallback = null;
                }
            }
            record = recordCallback;
            rw = recordWidth;
            rh = recordHeight;
            rf = recordColorFormat;
            videoCall = videoCallCallback;
            vw = videoCallWidth;
            vh = videoCallHeight;
        }
        if (preview != null && pw > 0 && ph > 0) {
            call(preview, "IPreviewCallback", "onPreviewFrame", ByteBuffer.wrap(toRgb565(image, pw, ph)));
        }
        if (capture != null) {
            byte[] jpeg = new byte[size];
            System.arraycopy(data, 0, jpeg, 0, size);
            call(capture, "ICaptureCallback", "onCaptureFrame", ByteBuffer.wrap(jpeg));
        }
        if (record != null && rw > 0 && rh > 0) {
            boolean semiPlanar = rf == COLOR_FormatYUV420SemiPlanar;
            call(record, "IRecordCallback", "onRecordFrame", ByteBuffer.wrap(toYuv420(image, rw, rh, semiPlanar, false)));
        }
        if (videoCall != null && vw > 0 && vh > 0) {
            call(videoCall, "IVideoCallCallback", "onVideoCallFrame", ByteBuffer.wrap(toYuv420(image, vw, vh, true, true)));
        }
    }

    private static void call(Object callback, String type, String method, ByteBuffer buffer) {
        try {
            Class<?> itf = Class.forName(CALLBACKS + type, false, callback.getClass().getClassLoader());
            Method m = itf.getMethod(method, ByteBuffer.class);
            m.invoke(callback, buffer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** the picture scaled to width x height (nearest pixel), as 0xRRGGBB */
    private static int[] scaled(BufferedImage image, int width, int height) {
        int[] out = new int[width * height];
        int sw = image.getWidth();
        int sh = image.getHeight();
        for (int y = 0; y < height; y++) {
            int sy = y * sh / height;
            for (int x = 0; x < width; x++) {
                out[y * width + x] = image.getRGB(x * sw / width, sy) & 0xffffff;
            }
        }
        return out;
    }

    static byte[] toRgb565(BufferedImage image, int width, int height) {
        int[] rgb = scaled(image, width, height);
        byte[] out = new byte[width * height * 2];
        for (int i = 0; i < rgb.length; i++) {
            int c = rgb[i];
            int p = ((c >> 19) & 0x1f) << 11 | ((c >> 10) & 0x3f) << 5 | ((c >> 3) & 0x1f);
            out[i * 2] = (byte) p;
            out[i * 2 + 1] = (byte) (p >> 8);
        }
        return out;
    }

    /** YUV420: planar (Y, U, V), semi-planar NV12 (Y, UV) or, with vFirst, NV21 (Y, VU) */
    static byte[] toYuv420(BufferedImage image, int width, int height, boolean semiPlanar, boolean vFirst) {
        int[] rgb = scaled(image, width, height);
        int frame = width * height;
        byte[] out = new byte[frame * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = rgb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                out[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    int ci = (y >> 1) * (width >> 1) + (x >> 1);
                    if (semiPlanar) {
                        out[frame + ci * 2] = (byte) (vFirst ? v : u);
                        out[frame + ci * 2 + 1] = (byte) (vFirst ? u : v);
                    } else {
                        out[frame + ci] = (byte) u;
                        out[frame + frame / 4 + ci] = (byte) v;
                    }
                }
            }
        }
        return out;
    }
}
