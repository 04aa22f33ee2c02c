/*
 * Finds the supported USB camera by exact vendor and product ID: isAttachedUsb(Context) scans
 * UsbManager's device list and returns the first device that isAttachedUsb(UsbDevice) accepts, or
 * null. Unlike BInterface.isAttachedUsb there is no video-class fallback, so only vendor 1507 with
 * product 1301 matches.
 */
package com.mb.usb.binterface;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

public class DeviceUtils {
	
	private static final int _VendorID_Camera1 = 1507;
	private static final int _ProductID_Camera1 = 1301;
	
	public static boolean isAttachedUsb(UsbDevice device) {
		int _ProductID = DeviceUtils.getProductID();
		int _VendorID = DeviceUtils.getVendorID();
		
		if (device == null) {
			return false;
		}
		
		if(_ProductID == device.getProductId()
				&& _VendorID == device.getVendorId()) {
			return true;
		}
		
		return false;
	}
	
	public static UsbDevice isAttachedUsb(Context context) {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		
		// HashMap order is unspecified, so with two matching cameras attached either may be
		// returned.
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
