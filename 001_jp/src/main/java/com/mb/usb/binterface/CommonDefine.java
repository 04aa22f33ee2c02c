/*
 * Central constants for the USB camera service: package and service class names, intent actions
 * and extra keys, unbind reasons, USB action type codes, frame rate, preset resolutions and UVC
 * result codes. Its two debug switches are mutable statics that ALOG.DEBUG_TRACE reads on every
 * call, so changing them at runtime changes logging at once. Several names repeat those in
 * BInterface, and some strings differ between the two classes.
 */
package com.mb.usb.binterface;

import android.graphics.Point;

public class CommonDefine {
	
	/**
	 * When true, ALOG.DEBUG_TRACE prefixes Logcat output with the caller's file, method and line;
	 * when false it logs the bare message.
	 */
	public static boolean _USBDEBUG = true;
	/**
	 * When true, each DEBUG_TRACE call also appends its message to the rotating log file.
	 */
	public static boolean _LOG_FILE_WRITE = true;
	
	public static final String PARAMETER_VERSIONCODE = "versionCode";
	public static final String PARAMETER_VERSIONNAME = "versionName";
	
	public static final String PACKAGE_USB_NAME = "com.mb.voipclient.service";
	public static final String PACKAGE_DMS_NAME = "com.mb.voipclient";
	public static final String CLASSNAME_USB_SERVICE = "com.mb.services.USBLifeService";
	public static final String CLASSNAME_USB_STREAM_SERVICE = "com.mb.services.UsbStreamService";
	public static final String ACTION_USB_STREAM_SERVICE = "com.mb.voipclient.service.ACTION_USB_STREAM_SERVICE";
	public static final String ACTION_USB_RESCALL_SERVICE = "com.mb.voipclient.service.ACTION_USB_RESCALL_SERVICE";
	public static final String ACTION_UNBIND_VIDEOCALL_SERVICE_DMS = "com.mb.voipclient.service.ACTION_UNBIND_VIDEOCALL_SERVICE_DMS";
	public static final String ACTION_UNBIND_VIDEOCALL_SERVICE_USB = "com.mb.voipclient.service.ACTION_UNBIND_VIDEOCALL_SERVICE_USB";
	/**
	 * Joined with a leading dot, giving "com.mb.voipclient.service.USB_PERMISSION"; BInterface's
	 * constant of the same name lacks the dot, so the two strings do not match.
	 */
	public static final String ACTION_USB_PERMISSION = "com.mb.voipclient.service" + ".USB_PERMISSION";
	
	public static final String ACTION_USB_ACTION = "com.mb.voipclient.service.ACTION_USB_ACTION";
	public static final String ACTION_USB_OPEN_PERMISSION = "com.mb.voipclient.service" + ".ACTION_USB_OPEN_PERMISSION";
	
	public static final String ACTION_USB_REOPEN_PERMISSION = "com.mb.voipclient.service" + ".ACTION_USB_REOPEN_PERMISSION";
	/**
	 * Resolves to "com.mb.voipclient.service.USB_REOPEN_PERMISSION", a string separate from
	 * ACTION_USB_REOPEN_PERMISSION just above.
	 */
	public static final String ACTION_USB_REOPEN_PERMISSION_PERMISSION = "com.mb.voipclient.service" + ".USB_REOPEN_PERMISSION";
	public static final String ACTION_USB_CLOSE = "com.mb.voipclient.service" + ".ACTION_USB_CLOSE";
	
	/**
	 * Non-final and built without a separating dot, yielding
	 * "com.mb.voipclient.serviceshared_bnp".
	 */
	public static String SHAREADMEMORY_NAME = "com.mb.voipclient.service" + "shared_bnp";
	
	public static final int UNBIND_REASON_REJECT = -1;
	public static final int UNBIND_REASON_NETWORK = -2;
	public static final int UNBIND_REASON_SCREEN_SECURE = -3;
	public static final String KEY_UNBIND_REASON = "unbind_reason";
	public static final String KEY_ACTION_TYPE = "action_type";
	
	public static final int DEFAULT_FRAME_RATE = 30;
	
	public static final Point VGA_RESOLUTION = new Point(640, 480);
	public static final Point WVGA_RESOLUTION = new Point(800, 600);
	public static final Point HD_RESOLUTION = new Point(1280, 720);

	public interface ICommandModes {
		int MODE_CAPTURE = 1;
		int MODE_VIDEORECORD = 2;
		int MODE_PREVIEW = 3;
		int MODE_ViDEOCALL = 4;
	}
	
	/**
	 * Device lifecycle events use 1 and 2 and button gestures use 10 to 12, keeping the two groups
	 * numerically apart.
	 */
	public interface IUsbActionTypes {
		int USB_DEVICE_OPENED = 1;
		int USB_DEVICE_CLOSED = 2;
		
		int USB_BUTTON_CLICK = 10;
		int USB_BUTTON_LONGCLICK = 11;
		int USB_BUTTON_DOUBLECLICK = 12;
	}

	/**
	 * 0 is success and every other code is negative, so a result below 0 means failure.
	 */
	public interface IUVCErrors {
		int UVC_SUCCESS = 0;
		int UVC_ERROR_IO = -1;
		int UVC_ERROR_INVALID_PARAM = -2;
		int UVC_ERROR_ACCESS = -3;
		int UVC_ERROR_NO_DEVICE = -4;
		int UVC_ERROR_NOT_FOUND = -5;
		int UVC_ERROR_BUSY = -6;
		int UVC_ERROR_TIMEOUT = -7;
		int UVC_ERROR_OVERFLOW = -8;
		int UVC_ERROR_PIPE = -9;
		int UVC_ERROR_INTERRUPTED = -10;
		int UVC_ERROR_NO_MEM = -11;
		int UVC_ERROR_NOT_SUPPORTED = -12;
		int UVC_ERROR_USB_DISCONNECTED = -13;
		int UVC_CALLBACK_INIT = -60;
		int UVC_FORMAT_INCOMP = -61;
		int UVC_ERROR_INVALID_DEVICE = -50;
		int UVC_ERROR_INVALID_MODE = -51;
		int UVC_ERROR_CALLBACK_EXISTS = -52;
		int UVC_ERROR_OTHER = -99;
	}
}
