/*
 * Keeps the video settings for the whole process in static state: screen size and orientation,
 * remote video size, camera count and ids, display bitmap format, and camera rotation. Some values
 * live in fields here. Framerate, bitrate, resolution, I-frame values, the YUV rotate flag and the
 * eight rotation angles are passed through to MBVoipGlobalDB. getCameraRotate uses the current
 * camera id, the orientation recorded by setScreenSize and the isOver180 flag to pick one of the
 * eight stored angles. getResolution also writes the bitrate for vga and 720p, and
 * setDefaultCameraId also resets the current camera id.
 */
package com.mb.mediaengine;

import android.graphics.Bitmap;

import com.mb.config.MBVoipGlobalDB;

import java.util.Locale;

public class MediaEngineVideoDB {
    /**
     * Resolution codes that getResolution returns and that setVideoCodecParameter passes as the
     * first argument of VideoPhone.setVideoCodecType.
     */
    public static final int RESOLUTION_QCIF = 0;
    public static final int RESOLUTION_QVGA = 1;
    public static final int RESOLUTION_CIF = 2;
    public static final int RESOLUTION_VGA = 3;
    public static final int RESOLUTION_FOUR_CIF = 4;
    public static final int RESOLUTION_WVGA = 5;
    public static final int RESOLUTION_720P = 6;

    /**
     * Codec ids; setVideoCodecParameter always passes MEDIA_CODEC_H264, whatever the other
     * settings are.
     */
    public static final int MEDIA_CODEC_H263 = 12;
    public static final int MEDIA_CODEC_MPEG4 = 13;
    public static final int MEDIA_CODEC_H264 = 14;

    /**
     * Only setScreenSize sets this, from width > height, so a square screen counts as portrait.
     */
    private static boolean isLandscape = true;
    /**
     * setVideoCodecParameter passes this flag to VideoPhone.setOnlyLandscape.
     */
    private static boolean bOnlyLandscape = true;
    /**
     * getCameraRotate picks the reverse angles only when this equals 1; any other value, including
     * the default 0, picks the normal angles.
     */
    private static int isOver180;

    /**
     * The 640x480 defaults agree with the initial isLandscape value of true.
     */
    private static int iScreenWidth = 640;
    private static int iScreenHeight = 480;

    private static int iRemoteWidth = 640;
    private static int iRemoteHeight = 480;

    /**
     * Stays 2 until setCameraOption replaces it with Camera.getNumberOfCameras().
     */
    private static int cameraNumber = 2;

    private static int defaultCameraId;
    /**
     * This field is public, so code can write it directly without going through
     * setCurrentCameraId.
     */
    public static int currentCameraId;

    /**
     * Bitrates in bits per second (512 * 1000 = 512000). getResolution writes one of them into
     * MBVoipGlobalDB when the resolution is vga or 720p.
     */
    private static int bitrateVga = 512 * 1000;
    private static int bitrate720p = 1024 * 1000;

    private static Bitmap.Config displayFormat = Bitmap.Config.RGB_565;  // default : RGB_565

    public static boolean getOnlyLandscape() {
        return bOnlyLandscape;
    }

    public static void setOnlyLandscape(boolean is) {
        bOnlyLandscape = is;
    }

    public static Bitmap.Config getDisplayFormat() {
        return displayFormat;
    }

    public static void setDisplayFormat(Bitmap.Config config) {
        displayFormat = config;
    }

    /**
     * Stores the YUV rotate flag in MBVoipGlobalDB. The wrapper turns it off for certain devices.
     */
    public static void setCameraRotateType(boolean state) {
        MBVoipGlobalDB.setYuvRotateEnable(state);
    }

    public static boolean getCameraRotateType() {
        return MBVoipGlobalDB.getYuvRotateEnable();
    }

    public static boolean isLandscape() {
        return isLandscape;
    }

    public static int getIsOver() {
        return isOver180;
    }

    public static int getScreenWidth() {
        return iScreenWidth;
    }

    public static int getScreenHeight() {
        return iScreenHeight;
    }

    /**
     * Orientation is derived from the size passed in. For example, 480 by 800 makes isLandscape
     * false, so getCameraRotate then uses the portrait angles.
     */
    public static void setScreenSize(int width, int height, int isOver180) {
        iScreenHeight = height;
        iScreenWidth = width;
        isLandscape = (width > height);
        MediaEngineVideoDB.isOver180 = isOver180;
    }

    /**
     * Camera id 1 counts as the front camera, and every other id uses the back angles. For
     * example, with current id 0, a screen of 800 by 480 and isOver180 set to 1, it returns
     * getBackLandscapeReverse().
     */
    public static int getCameraRotate() {
        if (getCurrentCameraId() == 1) {  // front camera
            if (isLandscape()) {
                if (getIsOver() == 1) {
                    return MBVoipGlobalDB.getFrontLandscapeReverse();
                } else {
                    return MBVoipGlobalDB.getFrontLandscape();
                }
            } else {
                if (getIsOver() == 1) {
                    return MBVoipGlobalDB.getFrontPortraitReverse();
                } else {
                    return MBVoipGlobalDB.getFrontPortrait();
                }
            }
        } else {
            if (isLandscape()) {
                if (getIsOver() == 1) {
                    return MBVoipGlobalDB.getBackLandscapeReverse();
                } else {
                    return MBVoipGlobalDB.getBackLandscape();
                }
            } else {
                if (getIsOver() == 1) {
                    return MBVoipGlobalDB.getBackPortraitReverse();
                } else {
                    return MBVoipGlobalDB.getBackPortrait();
                }
            }
        }
    }

    /**
     * An argument of Degree.nochange leaves that stored angle untouched, which lets a caller
     * override only some angles. For example, (d90, d0, d270, nochange) keeps the earlier front
     * portrait-reverse value.
     */
    public static void setFrontCameraRotate(Degree landscape, Degree portrait, Degree landscapeReverse, Degree portraitReverse) {
        if (Degree.nochange != landscape) {
            MBVoipGlobalDB.setFrontLandscape(landscape.get());
        }
        if (Degree.nochange != portrait) {
            MBVoipGlobalDB.setFrontPortrait(portrait.get());
        }
        if (Degree.nochange != landscapeReverse) {
            MBVoipGlobalDB.setFrontLandscapeReverse(landscapeReverse.get());
        }
        if (Degree.nochange != portraitReverse) {
            MBVoipGlobalDB.setFrontPortraitReverse(portraitReverse.get());
        }
    }

    /**
     * Works like setFrontCameraRotate, but writes the four back-camera angles.
     */
    public static void setBackCameraRotate(Degree landscape, Degree portrait, Degree landscapeReverse, Degree portraitReverse) {
        if (Degree.nochange != landscape) {
            MBVoipGlobalDB.setBackLandscape(landscape.get());
        }
        if (Degree.nochange != portrait) {
            MBVoipGlobalDB.setBackPortrait(portrait.get());
        }
        if (Degree.nochange != landscapeReverse) {
            MBVoipGlobalDB.setBackLandscapeReverse(landscapeReverse.get());
        }
        if (Degree.nochange != portraitReverse) {
            MBVoipGlobalDB.setBackPortraitReverse(portraitReverse.get());
        }
    }

    public static int getIRemoteWidth() {
        return iRemoteWidth;
    }

    public static void setIRemoteWidth(int width) {
        iRemoteWidth = width;
    }

    public static int getIRemoteHeight() {
        return iRemoteHeight;
    }

    public static void setIRemoteHeight(int height) {
        iRemoteHeight = height;
    }

    public static int getFramerate() {
        return MBVoipGlobalDB.getFramerate();
    }

    public static void setFramerate(int framerate) {
        MBVoipGlobalDB.setFramerate(framerate);
    }

    /**
     * Lowercases the stored string with the default locale and matches it against the known names;
     * any unmatched string falls back to QCIF. As a side effect, vga writes a bitrate of 512000
     * and 720p writes 1024000, while the other resolutions leave the bitrate as it is.
     */
    public static int getResolution() {
        StringBuffer resolution = new StringBuffer(MBVoipGlobalDB.getResolution().toLowerCase(Locale.getDefault()));
        if ("qcif".contentEquals(resolution)) {
            return RESOLUTION_QCIF;
        } else if ("qvga".contentEquals(resolution)) {
            return RESOLUTION_QVGA;
        } else if ("cif".contentEquals(resolution)) {
            return RESOLUTION_CIF;
        } else if ("vga".contentEquals(resolution)) {
            setBitrate(bitrateVga);
            return RESOLUTION_VGA;
        } else if ("4cif".contentEquals(resolution)) {
            return RESOLUTION_FOUR_CIF;
        } else if ("wvga".contentEquals(resolution)) {
            return RESOLUTION_WVGA;
        } else if ("720p".contentEquals(resolution)) {
            setBitrate(bitrate720p);
            return RESOLUTION_720P;
        }
        return RESOLUTION_QCIF;
    }

    /**
     * A null argument is ignored. Matching ignores case and the stored value is the lowercase
     * name, so "VGA" stores "vga". An unrecognized string leaves the stored resolution unchanged.
     */
    public static void setResolutionString(String resolution) {
        if (null == resolution) {
            return;
        }
        StringBuffer str = new StringBuffer(resolution.toLowerCase(Locale.getDefault()));
        if ("qcif".contentEquals(str)) {
            MBVoipGlobalDB.setResolution("qcif");
        } else if ("qvga".contentEquals(str)) {
            MBVoipGlobalDB.setResolution("qvga");
        } else if ("cif".contentEquals(str)) {
            MBVoipGlobalDB.setResolution("cif");
        } else if ("vga".contentEquals(str)) {
            MBVoipGlobalDB.setResolution("vga");
        } else if ("4cif".contentEquals(str)) {
            MBVoipGlobalDB.setResolution("4cif");
        } else if ("wvga".contentEquals(str)) {
            MBVoipGlobalDB.setResolution("wvga");
        } else if ("720p".contentEquals(str)) {
            MBVoipGlobalDB.setResolution("720p");
        }
        return;
    }

    public static int getBitrate() {
        return MBVoipGlobalDB.getBitrate();
    }

    public static void setBitrate(int bitrate) {
        MBVoipGlobalDB.setBitrate(bitrate);
    }

    /**
     * Clamps zero or negative stored values to 0.
     */
    public static int getIFrameRequest() {
        int iFrameRequestInterval = MBVoipGlobalDB.getIFrameRequest();
        if (iFrameRequestInterval > 0) {
            return iFrameRequestInterval;
        } else {
            return 0;
        }
    }

    /**
     * Clamps zero or negative stored values to 0, the same way as getIFrameRequest.
     */
    public static int getIFrameInterval() {
        int iFrameInterval = MBVoipGlobalDB.getIFrameInterval();
        if (iFrameInterval > 0) {
            return iFrameInterval;
        } else {
            return 0;
        }
    }

    public static int getCameraNumber() {
        return cameraNumber;
    }

    public static void setCameraNumber(int number) {
        cameraNumber = number;
    }

    public static int getDefaultCameraId() {
        return defaultCameraId;
    }

    /**
     * Also moves the current camera to the new default, so any camera switched to earlier is
     * overwritten.
     */
    public static void setDefaultCameraId(int id) {
        defaultCameraId = id;
        initCurrentCameraId();
    }

    public static int getCurrentCameraId() {
        return currentCameraId;
    }

    public static void setCurrentCameraId(int id) {
        currentCameraId = id;
    }

    public static void initCurrentCameraId() {
        setCurrentCameraId(getDefaultCameraId());
    }

    /**
     * Rotation angles in degrees. The camera-rotate setters treat nochange (-1) as "keep the
     * stored value", so -1 is never written to the store.
     */
    public enum Degree {
        nochange(-1), d0(0), d90(90), d180(180), d270(270);

        int value = -1;

        Degree(int n) {
            value = n;
        }

        public int get() {
            return value;
        }
    }
}
