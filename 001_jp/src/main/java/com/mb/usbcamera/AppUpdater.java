/*
 * Checks whether the companion USB app is installed and current, and reports the outcome to the
 * listener given at construction. start runs the check once. On a match the listener is told at
 * once. A missing or outdated app instead opens a non-cancelable dialog, and the listener is told
 * only when one of its buttons is pressed. OK starts installation and reports onUpdatedUnMatch,
 * while Cancel reports onUpdatedCheckCancel. A check result other than the three handled cases
 * produces no callback at all.
 */
package com.mb.usbcamera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Handler;

import com.mb.usb.binterface.ALOG;

import jp.ralnovio.abook.abv.abooksee.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;

public class AppUpdater implements DialogInterface.OnClickListener
{
	private final String LOG_TAG = AppUpdater.class.getSimpleName();
	static final String KEY_CAMERA = "app_camera";
	static final String KEY_PHONE = "app_phone";
	static final String KEY_PAD = "app_pad";
	
	/**
	 * The int values returned by these callbacks are never read by this class.
	 */
	public interface IAppUpdateCheckListener
	{
		public int onUpdatedUnMatch();
		public int onUpdatedMatch();
		public int onUpdatedCheckCancel();
	}
	
	private IAppUpdateCheckListener mAppUpdateCheckListener;
	Context mContext = null;
	String fileName = null;
	
	Handler handler = new Handler();
	
	public AppUpdater(Context context, IAppUpdateCheckListener listener)
	{
		mAppUpdateCheckListener = listener;
		mContext = context;
	}
	
	public void start()
	{
		usbAppCheck(mContext);
	}
	
	private void progressDismiss()
	{
	}
	
	// Checks the USB app and asks to install or update it when needed
	private void usbAppCheck(final Context context)
	{
		int result = UsbAPKInstaller.checkAPK(context);

		switch ( result )
		{
			case UsbAPKInstaller.IAPKErrorList.APK_MATCH:
				ALOG.DEBUG_TRACE(LOG_TAG, "UPDATE APK_MATCH");
				mAppUpdateCheckListener.onUpdatedMatch();
			break;
				
			case UsbAPKInstaller.IAPKErrorList.APK_NOT_EXIST:
				ALOG.DEBUG_TRACE(LOG_TAG, "UPDATE APK_NOT_EXIST");
				ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(context, R.string.usb_update_title, R.string.usb_update_install);
				dialog.setCancelable(false);
				// OnClickListener is DialogInterface.OnClickListener, imported above.
				dialog.setPositiveButton(jp.ralnovio.abook.abv.res.R.string.ok, new OnClickListener() {

					@Override
					public void onClick(DialogInterface di, int which) {
						// installAPK is called before the listener is told, and onUpdatedUnMatch
						// is reported right after it returns, without checking any result.
						UsbAPKInstaller.installAPK(context);
						mAppUpdateCheckListener.onUpdatedUnMatch();
					}
				});
				
				dialog.setNegativeButton(jp.ralnovio.abook.abv.res.R.string.cancel, new OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						mAppUpdateCheckListener.onUpdatedCheckCancel();
					}
				});
				// show returns without waiting for a button, so usbAppCheck finishes before the
				// user answers and the listener call happens later from a button handler.
				dialog.show();
			break;
				
			case UsbAPKInstaller.IAPKErrorList.APK_UPDATE_USB:
				ALOG.DEBUG_TRACE(LOG_TAG, "UPDATE APK_UPDATE_USB");
	
				// Same dialog as the missing-app case; only the message and the resource class
				// used for the button labels differ.
				ABookAlertDialog dialog2 = AlertDialogUtil.createAlertDialog(context, R.string.usb_update_title, R.string.usb_update_update);
				dialog2.setCancelable(false);
				dialog2.setPositiveButton(jp.ralnovio.abook.abv.launcher.android.R.string.ok, new OnClickListener() {
	
					@Override
					public void onClick(DialogInterface di, int which) {
						UsbAPKInstaller.installAPK(context);
						mAppUpdateCheckListener.onUpdatedUnMatch();
					}
				});
				
				dialog2.setNegativeButton(jp.ralnovio.abook.abv.launcher.android.R.string.cancel, new OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						mAppUpdateCheckListener.onUpdatedCheckCancel();
					}
				});
				dialog2.show();
			break;
		}
		
		progressDismiss();
	}

	@Override
	public void onClick(DialogInterface di, int which)
	{
	}
}
