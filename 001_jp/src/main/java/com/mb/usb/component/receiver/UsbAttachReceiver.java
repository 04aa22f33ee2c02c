/*
 * Handles USB-attach broadcasts. When the attached device passes DeviceUtils.isAttachedUsb, it
 * passes the original intent to UsbLifeServiceExcutor to start the USB life service. Other actions
 * and other devices are ignored.
 */
package com.mb.usb.component.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.mb.usb.binterface.ALOG;
import com.mb.usb.binterface.DeviceUtils;
import com.mb.usb.component.service.UsbLifeServiceExcutor;

public class UsbAttachReceiver extends BroadcastReceiver {

	private final String LOG_TAG = UsbAttachReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		synchronized (this) {
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// Devices that DeviceUtils.isAttachedUsb rejects end handling here, so no service
				// is started for them.
				if (false == DeviceUtils.isAttachedUsb(device)) {
					return;
				}

				ALOG.DEBUG_TRACE(LOG_TAG, "Received ACTION_USB_DEVICE_ATTACHED");
				ALOG.DEBUG_TRACE(LOG_TAG, "Let start USBLifeService");
				UsbLifeServiceExcutor.doStartService(context, intent);
			}
		}
	}
}
