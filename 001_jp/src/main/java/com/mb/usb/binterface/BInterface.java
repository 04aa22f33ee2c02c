/*
 * Holds constants for the USB video-call client: package and service class names, intent actions,
 * unbind reasons, frame rate, preset resolutions and UVC result codes. It also decides whether a
 * USB device is the supported camera. isAttachedUsb(Context) walks the UsbManager device list and
 * returns the first device that isAttachedUsb(UsbDevice) accepts, matching either the fixed
 * vendor/product pair or a video-class first interface. Several names repeat those in
 * CommonDefine, some with different values, and ALOG reads its debug switches from CommonDefine,
 * not from here.
 */
package com.mb.usb.binterface;

import android.content.Context;
import android.graphics.Point;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

public class BInterface {
	
	/**
	 * Non-final and false here, while CommonDefine._USBDEBUG is true; ALOG.DEBUG_TRACE checks the
	 * CommonDefine flag.
	 */
	public static boolean _USBDEBUG  = false;
	public static boolean _LOG_FILE_WRITE = true;
	private static final int _VendorID_Camera1 = 1507;
	private static final int _ProductID_Camera1 = 1301;
	
	public static final String PARAMETER_VERSIONCODE = "versionCode";
	public static final String PARAMETER_VERSIONNAME = "versionName";
	public static final String PACKAGE_USB_NAME = "com.mb.voipclient.service";
	public static final String PACKAGE_DMS_NAME = "com.mb.voipclient";
	
	public static final String CLASSNAME_USB_SERVICE = "com.mb.services.USBLifeService";
	public static final String CLASSNAME_USB_VIDEOCALL_SERVICE = "com.mb.services.UsbVideoCallService";
	
	public static final String KEY_HANDLE_RAW_ID = "rawID";
	public static final String KEY_HANDLE_BUNDLE = "bundle";
	public static final String KEY_HANDLE_TTS_ACTION = "afterAction";
	public static final String KEY_HANDLE_RESOURCE = "res";
	
	public static final String ACTION_USB_LIFE_SERVICE = "com.mb.voipclient.service.ACTION_USB_LIFE_SERVICE";
	public static final String ACTION_USB_VIDEOCALL_SERVICE = "com.mb.voipclient.service.ACTION_USB_VIDEOCALL_SERVICE";
	public static final String ACTION_LAUNCHER_VIDEOCALL = "com.mb.gui.ReqCallForUsbActivity";
	public static final String ACTION_USB_RESCALL_SERVICE = "com.mb.voipclient.service.ACTION_USB_RESCALL_SERVICE";
	public static final String ACTION_UNBIND_VIDEOCALL_SERVICE_DMS = "com.mb.voipclient.service.ACTION_UNBIND_VIDEOCALL_SERVICE_DMS";
	public static final String ACTION_UNBIND_VIDEOCALL_SERVICE_USB = "com.mb.voipclient.service.ACTION_UNBIND_VIDEOCALL_SERVICE_USB";
	/**
	 * Joined with no dot, giving "com.mb.voipclient.serviceUSB_PERMISSION", which does not equal
	 * CommonDefine.ACTION_USB_PERMISSION; sender and receiver must use the same constant.
	 */
	public static final String ACTION_USB_PERMISSION = "com.mb.voipclient.service" + "USB_PERMISSION";
	public static final String ACTION_USB_REOPEN_PERMISSION = "com.mb.voipclient.service" + "USB_REOPEN_PERMISSION";
	public static String SHAREADMEMORY_NAME = "com.mb.voipclient.service" + "shared_bnp";
	public static final String SCHEMETYPE_FILE = "file";
	public static final String KEY_UNBIND_REASON = "unbind_reason";
	public static final String UPLOAD_FILE_PATH = "upload_path";
	public static final int UNBIND_REASON_REJECT = -1;
	public static final int UNBIND_REASON_NETWORK = -2;
	public static final int UNBIND_REASON_SCREEN_SECURE = -3;
	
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
	 * 0 is success and every other code is negative, so a result below 0 means failure.
	 */
	public interface eUVC_Errors {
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
	
	/**
	 * Accepts a device if it is the fixed camera (vendor 1507, product 1301) or if its first
	 * interface is video class; a null device is rejected.
	 */
	public static boolean isAttachedUsb(UsbDevice device) {
		int _ProductID = BInterface.getProductID();
		int _VendorID = BInterface.getVendorID();
		
		if (device == null) {
			return false;
		}
		
		if(_ProductID == device.getProductId()
				&& _VendorID == device.getVendorId()) {
			return true;
		}
		
		// Any other device exposing a video-class interface also counts as a camera
		if (device.getInterfaceCount() == 0) {
			// Guards getInterface(0), whose index would be out of range for a device with no
			// interfaces.
			return false;
		}
		// Only interface 0 is inspected, so a composite device whose video interface sits at a
		// later index is not matched by this branch.
		UsbInterface usbInterface = device.getInterface(0);
		return usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO;
	}
	
	public static UsbDevice isAttachedUsb(Context context) {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		
		// HashMap iteration order is unspecified, so with several qualifying devices attached,
		// which one is returned is not fixed; null means none qualified.
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while(deviceIterator.hasNext()){
			UsbDevice device = deviceIterator.next();

			if(isAttachedUsb(device)) {
				return device;
			}
		}
		
		return null; 
	}
	
	public static int getProductID() {
		return _ProductID_Camera1;
	}
	
	public static int getVendorID() {
		return _VendorID_Camera1;
	}
}
