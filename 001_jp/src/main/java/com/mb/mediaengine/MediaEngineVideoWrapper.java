/*
 * Detects the device's cameras and applies rotation and autofocus/flash defaults based on
 * manufacturer and model, then pushes the codec settings from MediaEngineVideoDB to the native
 * VideoPhone layer. LoadDefaultVideoQualityValues runs setCameraOption on every call, but writes
 * the rotation tables only while MBVoipGlobalDB's initialize-video flag is false. The call then
 * sets that flag. setVideoCodecParameter collects resolution, bitrate, framerate, I-frame interval
 * and camera id, updates the camera rotation and landscape lock in VideoPhone, and returns what
 * setVideoCodecType returns. The two instance methods ask VideoPhone for native video channel ids.
 */
package com.mb.mediaengine;

import static com.mb.mediaengine.MediaEngineVideoDB.Degree.d0;
import static com.mb.mediaengine.MediaEngineVideoDB.Degree.d180;
import static com.mb.mediaengine.MediaEngineVideoDB.Degree.d270;
import static com.mb.mediaengine.MediaEngineVideoDB.Degree.d90;
import static com.mb.mediaengine.MediaEngineVideoDB.Degree.nochange;

import android.hardware.Camera;
import android.os.Build;

import com.mb.api.VideoPhone;
import com.mb.config.MBVoipGlobalDB;
import com.mb.usbcamera.MBCamera;
import com.mb.voipclient.Option;

/*
 * Class Name : MediaEngineVideoWrapper
 *
 * Functions:
 *    Define variables mainly for video (constants or function execution results)
 */

public class MediaEngineVideoWrapper {
    /**
     * Tag that the MELog calls in this class use.
     */
    static final String LOG_TAG = "MediaEngineVideoWrapper";

    /***********************************************************
     * name : containsModel
     * parameter : String... - model name fragments
     * return : boolean - true if Build.MODEL contains any of them
     * description : Check model name of specific devices
     ***********************************************************/
    static boolean containsModel(String... strs) {
        // Matching is a case-sensitive substring search, so a model string that contains "Nexus 7"
        // anywhere counts as a match. An empty argument list returns false.
        if (Build.MODEL == null)
            return false;

        for (int i = 0; i < strs.length; i++) {
            if (Build.MODEL.indexOf(strs[i]) != -1) {
                return true;
            }

        }
        return false;
    }

    /**
     * Uses the same case-sensitive substring test as containsModel, so "samsung" does not match a
     * manufacturer of "SAMSUNG".
     */
    static boolean containsManufacturer(String... strs) {
        if (Build.MANUFACTURER == null)
            return false;

        for (int i = 0; i < strs.length; i++) {
            if (Build.MANUFACTURER.indexOf(strs[i]) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the camera count, then scans every camera for one whose facing equals
     * Option.DEFAULT_CAMERA_ID. If several cameras match, the last one wins. If none match, the
     * earlier default id stays. Each match calls setDefaultCameraId, which also resets the current
     * camera id.
     */
    static void setCameraOption() {
        MediaEngineVideoDB.setCameraNumber(Camera.getNumberOfCameras());
        Camera.CameraInfo ci = new Camera.CameraInfo();
        for (int i = 0; i < MediaEngineVideoDB.getCameraNumber(); i++) {
            Camera.getCameraInfo(i, ci);
            if (ci.facing == Option.DEFAULT_CAMERA_ID) {
                MediaEngineVideoDB.setDefaultCameraId(i);
            }
        }
        // The autofocus and flash flags are set only when both Build strings are non-null;
        // otherwise MBCamera keeps its earlier flags.
        if (null != Build.MANUFACTURER && null != Build.MODEL) {
            if (containsModel("EK-KC120", "Nexus 7")) {
                MBCamera.setSupportedAutofocus(false);
            } else {
                MBCamera.setSupportedAutofocus(true);
            }
            if (containsModel("EK-KC120", "LG-V500")) {
                MBCamera.setSupportedFlash(false);
            } else {
                MBCamera.setSupportedFlash(true);
            }
        }

    }

    /***********************************************************
     * name : LoadDefaultVideoQualityValues
     * parameter : void
     * return : void
     * description : Load default Video Quality Values and set them
     ***********************************************************/
    public static void LoadDefaultVideoQualityValues() {
        // This runs before the initialization check, so each call re-detects the cameras and
        // resets the current camera to the default.
        setCameraOption();

        if (!MBVoipGlobalDB.getInitializeVideo()) {
            // Generic angles in the order landscape, portrait, landscape-reverse, portrait-reverse
            // (front 0/270/180/90, back 0/90/180/270). The device branches below override them.
            MediaEngineVideoDB.setFrontCameraRotate(d0, d270, d180, d90);
            MediaEngineVideoDB.setBackCameraRotate(d0, d90, d180, d270);

            // Only the first manufacturer that matches gets its branch. For manufacturers with no
            // entry here, the generic angles above stay in place.
            if (containsManufacturer("samsung")) {  // Samsung
                if (containsModel("SHW-M110")) {
                    // nochange keeps the front portrait-reverse angle of 90 that the generic
                    // defaults set.
                    MediaEngineVideoDB.setFrontCameraRotate(d90, d0, d270, nochange);
                    MediaEngineVideoDB.setBackCameraRotate(d0, d90, d180, d0);
                } else if (containsModel("SHW-M480", "SHV-E230")) {
                    MediaEngineVideoDB.setFrontCameraRotate(d0, d90, d180, d270);
                    MediaEngineVideoDB.setBackCameraRotate(d0, d270, d180, d90);
                }
            } else if (containsManufacturer("LGE")) {  // LGE : Nexus 5X
                if (containsModel("Nexus 5X")) {
                    MediaEngineVideoDB.setBackCameraRotate(d180, d270, d0, d90);
                }
            } else if (containsManufacturer("motorola")) {
                // defaults are kept
            } else if (containsManufacturer("PANTECH")) {  // Pantech
                if (containsModel("EF39S")) {
                    MediaEngineVideoDB.setFrontCameraRotate(d90, d90, d180, d0);
                    MediaEngineVideoDB.setBackCameraRotate(d0, d90, d180, d0);
                }
            } else if (containsManufacturer("HTC")) {  // HTC : Nexus One, Desire
                if (containsModel("Nexus One", "HTC Desire")) {
                    // Turns off the YUV rotate flag for these models, in addition to changing
                    // their back-camera angles.
                    MediaEngineVideoDB.setCameraRotateType(false);
                    MediaEngineVideoDB.setBackCameraRotate(d0, d90, d0, d90);
                }
            } else if (containsManufacturer("Sony Ericsson")) {
                // defaults are kept
            } else if (containsManufacturer("IRIVER")) {
                MediaEngineVideoDB.setCameraRotateType(false);
            } else if (containsManufacturer("asus")) {
                MediaEngineVideoDB.setBackCameraRotate(d0, d270, d180, d90);
            } else if (containsManufacturer("Texas_Instruments_Inc")) {
                MediaEngineVideoDB.setCameraRotateType(false);
            } else if (containsManufacturer("unknown")) {
                MediaEngineVideoDB.setCameraRotateType(false);
            }

            MELog.LogW(LOG_TAG, "Initialize Video Wrapper");
            // Once this flag is set, later calls skip the rotation defaults, so angles that a
            // caller has set since then are not overwritten.
            MBVoipGlobalDB.setInitializeVideo(true);
        } else {
            MELog.LogW(LOG_TAG, "Video Initialization has already been completed");
        }

    }

    /***********************************************************
     * name : setVideoCodecParameter
     * parameter : void
     * return : int - result of execution
     * description : Setting codec parameter
     ***********************************************************/
    public static int setVideoCodecParameter() {
        // Resolution is read before bitrate because getResolution can write the bitrate. For vga,
        // iBitrate therefore comes out as 512000.
        int iResolution = MediaEngineVideoDB.getResolution();
        int iBitrate = MediaEngineVideoDB.getBitrate();
        int iFrameRate = MediaEngineVideoDB.getFramerate();
        int iIFrameInterval = MediaEngineVideoDB.getIFrameInterval();
        int iCameraMode = MediaEngineVideoDB.getCurrentCameraId();

        VideoPhone.updateCameraRotate();
        VideoPhone.setOnlyLandscape(MediaEngineVideoDB.getOnlyLandscape());
        // The logged rotation is computed from the current camera id and the last screen size
        // given to setScreenSize.
        MELog.LogI(LOG_TAG, "rotate[" + MediaEngineVideoDB.getCameraRotate() + "] iCameraMode[" + iCameraMode + "]");

        int profile = MBVoipGlobalDB.getH264Profile();
        MELog.LogI(LOG_TAG, "setVideoCodecType=" + Integer.toHexString(profile));

        // The codec is fixed to H264 (14) here; the H264 profile comes from MBVoipGlobalDB and is
        // logged in hex above.
        return VideoPhone.setVideoCodecType(iResolution, 0, 0, iBitrate, MediaEngineVideoDB.MEDIA_CODEC_H264, iFrameRate, iIFrameInterval, iCameraMode, 0, profile);
    }

    /***********************************************************
     * name : getVideoSenderChannelID
     * parameter : void
     * return : int - result of execution
     * description : Acquire sender channel id for video
     ***********************************************************/
    public int getVideoSenderChannelID() {
        // media type 1 (video), direction 1 (sender)
        return VideoPhone.getNativeChannelId(1, 1);
    }

    /***********************************************************
     * name : getVideoReceiverChannelID
     * parameter : void
     * return : int - result of execution
     * description : Acquire receiver channel id for video
     ***********************************************************/
    public int getVideoReceiverChannelID() {
        // media type 1 (video), direction 0 (receiver)
        return VideoPhone.getNativeChannelId(1, 0);
    }
}
