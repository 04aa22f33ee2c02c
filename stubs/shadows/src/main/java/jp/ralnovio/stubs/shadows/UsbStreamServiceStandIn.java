/*
 * Stand-in for the USB camera companion app's stream service (component com.mb.voipclient.service /
 * com.mb.services.UsbStreamService, binder interface com.mb.usb.binterface.IStreamAidl), which 001 binds by
 * class name in another package. It plays an attached USB camera: after StartStream it sends generated MJPEG
 * frames (moving colour bars and a stepping block, JPEG by the JDK's ImageIO) to every registered
 * IFrameCallbacksAidl, each frame in a file handed over as a ParcelFileDescriptor (the shared memory of the
 * real service), until StopStream; PausePreviewThread/ResumePreviewThread hold and resume the frames.
 * StartStream takes the arguments as 001 passes them (width, height, frame rate). The binder is served
 * in-process: install() (the device stand-in's USB camera setting, or a test) registers it with Robolectric for
 * the intent 001 binds with, and its local interface is a proxy of IStreamAidl, so calls need no parcels.
 */
package jp.ralnovio.stubs.shadows;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;

import org.robolectric.Shadows;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class UsbStreamServiceStandIn extends Binder {
    public static final String PACKAGE = "com.mb.voipclient.service";
    public static final String CLASS = "com.mb.services.UsbStreamService";
    public static final String ACTION = "com.mb.voipclient.service.ACTION_USB_STREAM_SERVICE";
    private static final String STREAM_AIDL = "com.mb.usb.binterface.IStreamAidl";
    private static final String FRAME_AIDL = "com.mb.usb.binterface.IFrameCallbacksAidl";
    private static final int MAX_FPS = 15;

    private final List<Object> callbacks = new ArrayList<Object>();
    private volatile boolean paused;
    private volatile Thread streamer;
    private int width;
    private int height;
    private int fps;
    private int frameNo;
    private File sharedFrame;

    /** Serves a new stand-in to 001's bind of the stream service: a USB camera plugged in. */
    public static void install(Context context) {
        UsbStreamServiceStandIn service = new UsbStreamServiceStandIn();
        Intent intent = new Intent(ACTION);
        intent.setClassName(PACKAGE, CLASS);
        Shadows.shadowOf((Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(PACKAGE, CLASS), service);
    }

    public UsbStreamServiceStandIn() {
        try {
            final Class<?> itf = Class.forName(STREAM_AIDL, false, getClass().getClassLoader());
            Object local = Proxy.newProxyInstance(itf.getClassLoader(), new Class<?>[] {itf}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    return dispatch(method.getName(), args);
                }
            });
            attachInterface((IInterface) local, STREAM_AIDL);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object dispatch(String method, Object[] args) {
        switch (method) {
            case "asBinder":
                return this;
            case "registerCallback":
                synchronized (callbacks) {
                    return args[0] != null && !callbacks.contains(args[0]) && callbacks.add(args[0]);
                }
            case "unregisterCallback":
                synchronized (callbacks) {
                    return callbacks.remove(args[0]);
                }
            case "beginBroadcast":
            case "IsOpenDevice":
                return true;
            case "StartStream":
                return startStream((Integer) args[0], (Integer) args[1], (Integer) args[2]);
            case "StopStream":
                return stopStream();
            case "ResumePreviewThread":
                paused = false;
                return 0;
            case "PausePreviewThread":
                paused = true;
                return 0;
            default:
                throw new UnsupportedOperationException(method);
        }
    }

    private synchronized int startStream(int w, int h, int rate) {
        if (w <= 0 || h <= 0) {
            return -2;
        }
        stopStream();
        width = w;
        height = h;
        fps = Math.max(1, Math.min(rate, MAX_FPS));
        paused = false;
        final Thread thread = new Thread("UsbStreamServiceStandIn") {
            @Override
            public void run() {
                while (streamer == this) {
                    if (!paused) {
                        sendFrame();
                    }
                    try {
                        Thread.sleep(1000 / fps);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        thread.setDaemon(true);
        streamer = thread;
        thread.start();
        return 0;
    }

    private synchronized int stopStream() {
        Thread thread = streamer;
        streamer = null;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
        return 0;
    }

    /** Generates, encodes and hands one frame to every callback. */
    private void sendFrame() {
        List<Object> targets;
        synchronized (callbacks) {
            targets = new ArrayList<Object>(callbacks);
        }
        if (targets.isEmpty() || width <= 0) {
            return;
        }
        try {
            byte[] jpeg = frame(width, height, frameNo++);
            if (sharedFrame == null) {
                sharedFrame = File.createTempFile("usb-frame", ".jpg");
                sharedFrame.deleteOnExit();
            }
            FileOutputStream out = new FileOutputStream(sharedFrame);
            out.write(jpeg);
            out.close();
            for (Object callback : targets) {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(sharedFrame, ParcelFileDescriptor.MODE_READ_ONLY);
                Class<?> itf = Class.forName(FRAME_AIDL, false, callback.getClass().getClassLoader());
                itf.getMethod("OnFrame", ParcelFileDescriptor.class, int.class).invoke(callback, pfd, jpeg.length);
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] frame(int width, int height, int n) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};
        int shift = n * 8 % width;
        for (int i = 0; i < bars.length * 2; i++) {
            g.setColor(bars[i % bars.length]);
            g.fillRect(i * width / bars.length - shift, 0, width / bars.length + 1, height);
        }
        // a block that steps along the bottom edge with the frame number
        g.setColor(Color.BLACK);
        g.fillRect(n % 16 * width / 16, height - height / 16, width / 16, height / 16);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
