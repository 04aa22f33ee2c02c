/*
 * Stand-in for the device's camera hardware behind android.hardware.Camera: Robolectric's camera shadow, whose
 * cameras deliver no frames, extended by a camera that sees a picture. After install(picture) (the device
 * stand-in's device.camera setting) each requested one-shot preview frame (setOneShotPreviewCallback, as the QR
 * scanner asks for frames) is delivered while the preview runs: the sensor takes it one frame time (at the
 * preview frame rate, in real time, as the hardware runs) after the request and posts it to the looper of the
 * thread that opened the camera (else the main looper), as a device's camera posts its callbacks. The frame is
 * the picture as held up to the camera (on white, fitted into the middle half of the frame), at the preview
 * size, in NV21 (the preview format). Without a picture every call is Robolectric's shadow's. The cameras
 * themselves (their number, facing and orientation) are Robolectric's ShadowCamera.addCameraInfo.
 */
package jp.ralnovio.stubs.shadows;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    private static volatile BufferedImage picture;
    private static final ScheduledExecutorService SENSOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camera sensor");
        t.setDaemon(true);
        return t;
    });

    @RealObject
    private Camera camera;
    private Handler events;
    private Camera.PreviewCallback requested;

    /** The picture the cameras see from now on. */
    public static void install(BufferedImage image) {
        picture = image;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        Looper looper = Looper.myLooper();
        ((ShadowPictureCamera) Shadow.extract(camera)).events = new Handler(looper != null ? looper : Looper.getMainLooper());
        return camera;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
        super.setOneShotPreviewCallback(cb);
        requested = cb;
        nextFrame();
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        nextFrame();
    }

    /** The sensor's next frame, in real time as a camera takes it, then to the camera's looper. */
    private void nextFrame() {
        if (picture == null || requested == null || !isPreviewing()) {
            return;
        }
        final Camera.PreviewCallback cb = requested;
        final Runnable deliver = new Runnable() {
            @Override
            public void run() {
                if (requested != cb || !isPreviewing() || isReleased()) {
                    return;
                }
                requested = null;
                ShadowPictureCamera.super.setOneShotPreviewCallback(null);
                Camera.Size size = getParameters().getPreviewSize();
                cb.onPreviewFrame(frame(size.width, size.height), camera);
            }
        };
        SENSOR.schedule(new Runnable() {
            @Override
            public void run() {
                events.post(deliver);
            }
        }, 1000 / Math.max(getParameters().getPreviewFrameRate(), 1), TimeUnit.MILLISECONDS);
    }

    /** the picture on white, fitted into the middle half of the frame (as held up to the camera), as NV21 */
    private static byte[] frame(int width, int height) {
        BufferedImage source = picture;
        BufferedImage scene = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scene.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        double scale = Math.min(width / 2.0 / source.getWidth(), height / 2.0 / source.getHeight());
        int w = (int) Math.round(source.getWidth() * scale);
        int h = (int) Math.round(source.getHeight() * scale);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, (width - w) / 2, (height - h) / 2, w, h, null);
        g.dispose();
        return ShadowMultiThreadConvertNative.toYuv420(scene, width, height, true, true);
    }
}
