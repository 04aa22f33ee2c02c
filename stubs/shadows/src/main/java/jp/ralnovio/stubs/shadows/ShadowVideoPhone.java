/*
 * Stand-in for the native VoIP engine (library "MBVoipClientJNI41") behind com.mb.api.VideoPhone: a Robolectric
 * shadow of VideoPhone's native methods, so the given class runs unchanged. It is a plain engine with no network:
 * - init/start return 0; start (and restart) registers at once and posts state 1 (registered). Before that every
 *   dial is refused (-1).
 * - make call: a new call id; posts state 4 (inviting), then 17 (video shown, video calls only), then 7
 *   (connected), with the remote size reported through remoteDisplayChange for video. Drop/reject post 8.
 *   An incoming call is posted by the host with incomingCall(): state 5, and 17 when it offers video; answer
 *   (media 0 = video) posts 17 (video) and 7. The host ends a call from the far side with hangUp() (state 8).
 * - names: the dialled number (or the caller given to incomingCall) as display and user name.
 * - media: camera parameters filled from the configured resolution and frame rate; a camera frame (NV21) pushed
 *   into the engine is converted in place to the display format (RGB565, or RGBA8888); the decoded remote frame
 *   is a generated picture (moving colour bars) of the configured size, w x h pixels returned.
 * - configuration: every value set through the config/param/audio setters is kept and can be read back.
 * Events reach Java through the given VideoPhone.postEventFromNative, posted on the main looper.
 */
package jp.ralnovio.stubs.shadows;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(className = ShadowVideoPhone.VIDEO_PHONE, isInAndroidSdk = false)
public class ShadowVideoPhone {
    static final String VIDEO_PHONE = "com.mb.api.VideoPhone";

    /** "what" of postEventFromNative for a call or registration state */
    private static final int EVENT_STATE = 4;
    /** states (com.mb.api.VoipState) */
    private static final int REGISTRATION = 1;
    private static final int INVITING = 4;
    private static final int OFFERING = 5;
    private static final int CONNECTED = 7;
    private static final int DISCONNECTED = 8;
    private static final int DISPLAY_VIDEO = 17;

    /** frame sizes by the engine's resolution index (MediaEngineVideoDB.RESOLUTION_*) */
    private static final int[][] SIZES = {
            {176, 144}, {320, 240}, {352, 288}, {640, 480}, {704, 576}, {800, 480}, {1280, 720}};

    private static class Call {
        int id;
        String remote;
        boolean incoming;
        boolean video;
        boolean connected;
    }

    private static boolean initialized;
    private static boolean registered;
    private static boolean mediaEngine;
    private static int nextCallId;
    private static final Map<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
    /** config values by "group/key", params by "group#key", other settings by name */
    private static final Map<String, String> config = new HashMap<String, String>();
    private static final Map<String, Integer> params = new HashMap<String, Integer>();
    private static final Map<String, String> settings = new HashMap<String, String>();
    private static int resolution = 3;
    private static int framerate = 15;
    private static int frameNo;

    @Resetter
    public static synchronized void reset() {
        initialized = false;
        registered = false;
        mediaEngine = false;
        nextCallId = 1;
        calls.clear();
        config.clear();
        params.clear();
        settings.clear();
        resolution = 3;
        framerate = 15;
        frameNo = 0;
    }

    // ---- host side: the network and the remote party ----

    /** A call arrives from caller (the network's side); returns its call id, or -1 when not registered. */
    public static synchronized int incomingCall(String caller, boolean video) {
        if (!registered) {
            return -1;
        }
        Call call = newCall(caller);
        call.incoming = true;
        call.video = video;
        postState(call.id, OFFERING);
        if (video) {
            // the offer carries video
            postState(call.id, DISPLAY_VIDEO);
        }
        return call.id;
    }

    /** The other end (or the room's server) ends the call: posts state 8; false for an unknown call. */
    public static synchronized boolean hangUp(int callId) {
        return jniDropCall(callId) == 0;
    }

    public static synchronized boolean isRegistered() {
        return registered;
    }

    /** A value set with MbSetVoipConfigParam(Int) for the group (VoipConfig.get()), or null. */
    public static synchronized String configValue(int group, String key) {
        return config.get(group + "/" + key);
    }

    /** A setting passed to the engine by one of its setters (e.g. "speakerOn", "mute.1"), or null. */
    public static synchronized String setting(String name) {
        return settings.get(name);
    }

    // ---- engine life cycle ----

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected static void native_setup() {
    }

    @Implementation
    protected static synchronized int jniInitVoip() {
        initialized = true;
        return 0;
    }

    @Implementation
    protected static synchronized int jniStartVoip() {
        if (!initialized) {
            return -1;
        }
        register();
        return 0;
    }

    @Implementation
    protected static synchronized int jniRestartVoip() {
        return jniStartVoip();
    }

    @Implementation
    protected static synchronized int jniStopVoip() {
        registered = false;
        return 0;
    }

    @Implementation
    protected static synchronized int jniReleaseVoip() {
        for (Integer id : new ArrayList<Integer>(calls.keySet())) {
            jniDropCall(id);
        }
        registered = false;
        initialized = false;
        return 0;
    }

    @Implementation
    protected static synchronized int jniInitMediaEngineLib() {
        mediaEngine = true;
        return 0;
    }

    private static void register() {
        registered = true;
        postState(0, REGISTRATION);
    }

    // ---- calls ----

    @Implementation
    protected static synchronized int jniMakeCall(String userURI, int vtCallType) {
        if (!registered || userURI == null || userURI.isEmpty()) {
            return -1;
        }
        Call call = newCall(userURI);
        call.video = vtCallType == 1;
        postState(call.id, INVITING);
        connect(call);
        return call.id;
    }

    /** callType 0 answers with video, else voice only */
    @Implementation
    protected static synchronized int jniAnswerCall(int callId, int callType) {
        Call call = calls.get(callId);
        if (call == null || !call.incoming || call.connected) {
            return -1;
        }
        call.video = call.video && callType == 0;
        connect(call);
        return 0;
    }

    @Implementation
    protected static synchronized int jniRejectCall(int callId) {
        return jniDropCall(callId);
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

    /** media type 0 audio / 1 video, direction 0 receiver / 1 sender: one channel each */
    @Implementation
    protected static synchronized int jniGetNativeChannelId(int mediaType, int direction) {
        return mediaType * 2 + direction;
    }

    @Implementation
    protected static synchronized int jniSetMute(int channelId, int mode) {
        settings.put("mute." + channelId, String.valueOf(mode));
        return 0;
    }

    @Implementation
    protected static synchronized int jniDTMFVoip(int callId, String tone, int mode) {
        return calls.containsKey(callId) ? 0 : -1;
    }

    private static Call newCall(String remote) {
        Call call = new Call();
        call.id = nextCallId++;
        call.remote = remote;
        calls.put(call.id, call);
        return call;
    }

    private static void connect(final Call call) {
        call.connected = true;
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
        try {
            return Class.forName(VIDEO_PHONE, false, ShadowVideoPhone.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Call videoCall() {
        for (Call call : calls.values()) {
            if (call.connected && call.video) {
                return call;
            }
        }
        return null;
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
        settings.put("bitrate", String.valueOf(bitrate));
        settings.put("codec", String.valueOf(codec));
        settings.put("iFrameInterval", String.valueOf(iFrameInterval));
        settings.put("cameraId", String.valueOf(cameraId));
        settings.put("formatType", String.valueOf(formatType));
        settings.put("profile", String.valueOf(profile));
        return 0;
    }

    /** Fills width, height and framerate of a com.mb.mediaengine.MBCameraParams. */
    @Implementation
    protected static synchronized int jniGetCameraParams(Object cameraParams) {
        if (cameraParams == null) {
            return -1;
        }
        ReflectionHelpers.setField(cameraParams, "width", SIZES[resolution][0]);
        ReflectionHelpers.setField(cameraParams, "height", SIZES[resolution][1]);
        ReflectionHelpers.setField(cameraParams, "framerate", framerate);
        return 0;
    }

    @Implementation
    protected static synchronized int jniGetDecodedDataWidth() {
        return videoCall() == null ? 0 : SIZES[resolution][0];
    }

    @Implementation
    protected static synchronized int jniGetDecodedDataHeight() {
        return videoCall() == null ? 0 : SIZES[resolution][1];
    }

    /** Fills frame with the next remote picture as RGB565 at width x height; returns the pixel count. */
    @Implementation
    protected static synchronized int jniGetDecodedDataWithRGB565(int callId, byte[] frame, int width, int height) {
        if (videoCall() == null || width <= 0 || height <= 0) {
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

    // ---- configuration store ----

    @Implementation
    protected static synchronized int jniMBSetVoipConfigParam(int group, String key, String value) {
        config.put(group + "/" + key, value);
        return 0;
    }

    @Implementation
    protected static synchronized int jniMBSetVoipConfigParamInt(int group, String key, int value) {
        return jniMBSetVoipConfigParam(group, key, String.valueOf(value));
    }

    @Implementation
    protected static synchronized int jniMBClearVoipConfigParams(int group) {
        for (Iterator<String> it = config.keySet().iterator(); it.hasNext(); ) {
            if (it.next().startsWith(group + "/")) {
                it.remove();
            }
        }
        return 0;
    }

    @Implementation
    protected static synchronized int jniMBSetParamsKeyInt(int group, int key, int value) {
        params.put(group + "#" + key, value);
        return 0;
    }

    @Implementation
    protected static synchronized int jniMBGetParamsKeyInt(int group, int key) {
        Integer value = params.get(group + "#" + key);
        return value == null ? -1 : value;
    }

    // ---- plain settings: kept by name ----

    private static int keep(String name, Object value) {
        synchronized (ShadowVideoPhone.class) {
            settings.put(name, String.valueOf(value));
        }
        return 0;
    }

    private static float keepLevel(String name, float value) {
        keep(name, (Object) value);
        return value;
    }

    @Implementation
    protected static int jniSetRegTime(int timeOut, int retryDuration, int retryCount, int refreshTime) {
        return keep("regTime", timeOut + "," + retryDuration + "," + retryCount + "," + refreshTime);
    }

    @Implementation
    protected static int jniSetNoDataDisconnectTime(int milliSeconds) {
        return keep("noDataDisconnectTime", milliSeconds);
    }

    @Implementation
    protected static int jniSetProductInfo(String manufacturer, String productName, String deviceId, String sdk) {
        return keep("productInfo", manufacturer + "," + productName + "," + deviceId + "," + sdk);
    }

    @Implementation
    protected static int jniMBLogEnable(int enable) {
        return keep("log", enable);
    }

    @Implementation
    protected static int jniSetCameraRotate(int rotate, boolean flip) {
        return keep("cameraRotate", rotate + "," + flip);
    }

    @Implementation
    protected static int jniSetOnlyLandscape(boolean landscape) {
        return keep("onlyLandscape", landscape);
    }

    @Implementation
    protected static int jniSetRealResolution(int width, int height) {
        return keep("realResolution", width + "x" + height);
    }

    @Implementation
    protected static int jniSetRemoteSurfaceSize(int width, int height) {
        return keep("remoteSurface", width + "x" + height);
    }

    @Implementation
    protected static int jniMBSetUseJavaAudioDriver(int useJavaDriver) {
        return keep("javaAudioDriver", useJavaDriver);
    }

    @Implementation
    protected static int jniMBSetPlayDevice(int on) {
        return keep("playDevice", on);
    }

    @Implementation
    protected static int jniMBSetCNGStatus(int value) {
        return keep("cng", value);
    }

    @Implementation
    protected static int jniSetSpeakerOn(int on) {
        return keep("speakerOn", on);
    }

    @Implementation
    protected static int jniSetSpeakerSampleRate(int sampleRate) {
        return keep("speakerSampleRate", sampleRate);
    }

    @Implementation
    protected static int jniSetAudioEffect(int mode, int aec, int agc, int ns, int eperror) {
        return keep("audioEffect", mode + "," + aec + "," + agc + "," + ns + "," + eperror);
    }

    @Implementation
    protected static int jniConfigAudioRecordAndTrackBufferSize(int record, int play) {
        return keep("audioBuffers", record + "," + play);
    }

    @Implementation
    protected static int jniSetAudioDelayTime(int milliSecond) {
        return keep("audioDelay", milliSecond);
    }

    @Implementation
    protected static float jniSetMicGainBeforeAECVolume(float level) {
        return keepLevel("micGainBeforeAEC", level);
    }

    @Implementation
    protected static float jniMBSetMicGainAfterAECVolume(float level) {
        return keepLevel("micGainAfterAEC", level);
    }

    @Implementation
    protected static float jniSetAudioVolume(float level) {
        return keepLevel("audioVolume", level);
    }

    @Implementation
    protected static int jniSendMessage(String sender, String content, int contentType) {
        return registered ? 0 : -1;
    }
}
