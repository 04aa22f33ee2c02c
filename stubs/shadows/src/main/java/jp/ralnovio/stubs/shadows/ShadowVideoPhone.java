/*
 * Stand-in for the native VoIP engine (library "MBVoipClientJNI41") behind com.mb.api.VideoPhone: a Robolectric
 * shadow of the VideoPhone natives the app reaches, so the given class runs unchanged (the others keep
 * Robolectric's no-op natives, 0/null). The far side of every call is a video-call room:
 * - start (and restart) registers at once: posts state 1 (registered).
 * - make call: a new call id; posts state 4 (inviting), then 17 (video shown, video calls only), then 7
 *   (connected), with the remote size reported through remoteDisplayChange for video. Drop posts 8.
 * - the room's call server ends a call (state 8) once the content server has closed the dialled room: it asks
 *   every second at the address and URL path the app is signed in to (seeapi/seeRoomOpen, 404 once closed).
 * - names: the dialled number as display and user name.
 * - media: camera parameters from the resolution and frame rate of the codec setup; a camera frame (NV21) pushed
 *   into the engine is converted in place to the display format (RGB565, or RGBA8888); the decoded remote frame
 *   is a generated picture (moving colour bars) of that size, w x h pixels returned.
 * Events reach Java through the given VideoPhone.postEventFromNative, posted on the main looper.
 */
package jp.ralnovio.stubs.shadows;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(className = ShadowVideoPhone.VIDEO_PHONE, isInAndroidSdk = false)
public class ShadowVideoPhone {
    static final String VIDEO_PHONE = "com.mb.api.VideoPhone";
    private static final String APP = "jp.ralnovio.abook.abv.bl.";

    /** "what" of postEventFromNative for a call or registration state */
    private static final int EVENT_STATE = 4;
    /** states (com.mb.api.VoipState) */
    private static final int REGISTRATION = 1;
    private static final int INVITING = 4;
    private static final int CONNECTED = 7;
    private static final int DISCONNECTED = 8;
    private static final int DISPLAY_VIDEO = 17;

    /** frame sizes by the engine's resolution index (MediaEngineVideoDB.RESOLUTION_*) */
    private static final int[][] SIZES = {
            {176, 144}, {320, 240}, {352, 288}, {640, 480}, {704, 576}, {800, 480}, {1280, 720}};

    private static class Call {
        int id;
        String remote;
        boolean video;
    }

    private static int nextCallId = 1;
    private static final Map<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
    private static int resolution = 3;
    private static int framerate = 15;
    private static int frameNo;

    // ---- engine life cycle ----

    @Implementation
    protected static int jniStartVoip() {
        postState(0, REGISTRATION);
        return 0;
    }

    @Implementation
    protected static int jniRestartVoip() {
        return jniStartVoip();
    }

    // ---- calls ----

    @Implementation
    protected static synchronized int jniMakeCall(String userURI, int vtCallType) {
        final Call call = new Call();
        call.id = nextCallId++;
        call.remote = userURI;
        call.video = vtCallType == 1;
        calls.put(call.id, call);
        postState(call.id, INVITING);
        if (call.video) {
            postState(call.id, DISPLAY_VIDEO);
            final int[] size = SIZES[resolution];
            post(new Runnable() {
                @Override
                public void run() {
                    ReflectionHelpers.callStaticMethod(videoPhone(), "remoteDisplayChange",
                            ClassParameter.from(int.class, size[0]), ClassParameter.from(int.class, size[1]),
                            ClassParameter.from(int.class, call.id));
                }
            });
        }
        postState(call.id, CONNECTED);
        watchRoom(call);
        return call.id;
    }

    @Implementation
    protected static synchronized int jniDropCall(int callId) {
        if (calls.remove(callId) == null) {
            return -1;
        }
        postState(callId, DISCONNECTED);
        return 0;
    }

    @Implementation
    protected static synchronized String jniGetRemoteDisplayName(int callId) {
        Call call = calls.get(callId);
        return call == null ? "" : call.remote;
    }

    @Implementation
    protected static synchronized String jniGetRemoteUserName(int callId) {
        return jniGetRemoteDisplayName(callId);
    }

    private static synchronized boolean live(Call call) {
        return calls.containsKey(call.id);
    }

    /** The room's call server: ends the call once the content server no longer has the room open. */
    private static void watchRoom(final Call call) {
        Object env = ReflectionHelpers.callStaticMethod(appClass(APP + "common.ABVEnvironment"), "getInstance");
        Object cache = ReflectionHelpers.callStaticMethod(appClass(APP + "data.ABVDataCache"), "getInstance");
        final String room = ReflectionHelpers.<String>getField(env, "acmsAddress").replaceFirst("/?$", "/")
                + ReflectionHelpers.callInstanceMethod(cache, "getUrlPath")
                + "/seeapi/seeRoomOpen/?seeRoomNumber=" + call.remote;
        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (live(call)) {
                        Thread.sleep(1000);
                        HttpURLConnection c = (HttpURLConnection) new URL(room).openConnection();
                        if (c.getResponseCode() == 404) {
                            jniDropCall(call.id);
                        }
                        c.disconnect();
                    }
                } catch (Exception e) {
                    // no server to ask: the call stays until it is dropped
                }
            }
        }, "room " + call.remote);
        server.setDaemon(true);
        server.start();
    }

    private static void postState(final int callId, final int state) {
        post(new Runnable() {
            @Override
            public void run() {
                ReflectionHelpers.callStaticMethod(videoPhone(), "postEventFromNative",
                        ClassParameter.from(int.class, EVENT_STATE), ClassParameter.from(int.class, callId),
                        ClassParameter.from(int.class, state), ClassParameter.from(int.class, 0));
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static Class<?> videoPhone() {
        return appClass(VIDEO_PHONE);
    }

    /** a class of the app, as the sandbox loads it */
    private static Class<?> appClass(String name) {
        try {
            return Class.forName(name, false, ShadowVideoPhone.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized boolean videoCall() {
        for (Call call : calls.values()) {
            if (call.video) {
                return true;
            }
        }
        return false;
    }

    // ---- media ----

    /** Arguments as MediaEngineVideoWrapper.setVideoCodecParameter passes them: resolution index first. */
    @Implementation
    protected static synchronized int jniSetVideoCodecType(int resolutionIndex, int orientation, int unused,
            int bitrate, int codec, int frameRate, int iFrameInterval, int cameraId, int formatType,
            int playerReserve, int profile) {
        if (resolutionIndex < 0 || resolutionIndex >= SIZES.length || frameRate <= 0) {
            return -1;
        }
        resolution = resolutionIndex;
        framerate = frameRate;
        return 0;
    }

    /** Fills width, height and framerate of a com.mb.mediaengine.MBCameraParams. */
    @Implementation
    protected static synchronized int jniGetCameraParams(Object cameraParams) {
        ReflectionHelpers.setField(cameraParams, "width", SIZES[resolution][0]);
        ReflectionHelpers.setField(cameraParams, "height", SIZES[resolution][1]);
        ReflectionHelpers.setField(cameraParams, "framerate", framerate);
        return 0;
    }

    @Implementation
    protected static synchronized int jniGetDecodedDataWidth() {
        return videoCall() ? SIZES[resolution][0] : 0;
    }

    @Implementation
    protected static synchronized int jniGetDecodedDataHeight() {
        return videoCall() ? SIZES[resolution][1] : 0;
    }

    /** Fills frame with the next remote picture as RGB565 at width x height; returns the pixel count. */
    @Implementation
    protected static synchronized int jniGetDecodedDataWithRGB565(int callId, byte[] frame, int width, int height) {
        if (!videoCall() || width <= 0 || height <= 0) {
            return 0;
        }
        if (frame == null || frame.length < width * height * 2) {
            return -1;
        }
        int shift = frameNo++ * 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int bar = ((x + shift) * 8 / width) % 8;
                int r = (bar & 1) != 0 ? 0x1f : 0;
                int g = (bar & 2) != 0 ? 0x3f : (y * 0x3f / height) / 2;
                int b = (bar & 4) != 0 ? 0x1f : 0;
                int p = (r << 11) | (g << 5) | b;
                int i = (y * width + x) * 2;
                frame[i] = (byte) p;
                frame[i + 1] = (byte) (p >> 8);
            }
        }
        return width * height;
    }

    /**
     * Takes a camera frame (NV21, width x height) and converts it in place into the display format: RGB565
     * (formatType 0) or RGBA8888 (1), mirrored when flip is set.
     */
    @Implementation
    protected static int jniTransferVideoDataIntoEngine(byte[] img, int width, int height, int formatType,
            int orientationAngle, boolean flip) {
        int bytes = formatType == 0 ? 2 : 4;
        if (img == null || width <= 0 || height <= 0 || img.length < width * height * bytes) {
            return -1;
        }
        byte[] out = new byte[width * height * bytes];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = (img[y * width + x] & 0xff) - 16;
                int uv = frameSize + (y >> 1) * width + (x & ~1);
                int v = (img[uv] & 0xff) - 128;
                int u = (img[uv + 1] & 0xff) - 128;
                int c = Math.max(lum, 0) * 1192;
                int r = clamp((c + 1634 * v) >> 10);
                int g = clamp((c - 833 * v - 400 * u) >> 10);
                int b = clamp((c + 2066 * u) >> 10);
                int i = (y * width + (flip ? width - 1 - x : x)) * bytes;
                if (bytes == 2) {
                    int p = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                    out[i] = (byte) p;
                    out[i + 1] = (byte) (p >> 8);
                } else {
                    out[i] = (byte) r;
                    out[i + 1] = (byte) g;
                    out[i + 2] = (byte) b;
                    out[i + 3] = (byte) 0xff;
                }
            }
        }
        System.arraycopy(out, 0, img, 0, out.length);
        return 0;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
