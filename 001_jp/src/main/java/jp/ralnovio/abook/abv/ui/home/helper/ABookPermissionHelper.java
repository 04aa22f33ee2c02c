/*
 * Checks the app's Android runtime permissions and, when some are missing, can point the user to
 * the system settings screen. The no-argument checkMultiPermissions lists every missing permission
 * out of six. The boolean overload checks only the group chosen by the type given to the
 * three-argument constructor, can show a dialog, and reports the user's choice through the
 * callback. mAlertDialog holds the last dialog this helper showed, so a new one replaces it.
 * checkOverlaysPermission reports whether the app still cannot draw overlays.
 */
package jp.ralnovio.abook.abv.ui.home.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.home.activity.ProjectListActivity;
import jp.ralnovio.abook.abv.ui.viewer.activity.HTMLWebViewActivity;
import jp.ralnovio.abook.abv.ui.viewer.activity.HTMLXWalkWebViewActivity;

/**
 * Abook Permission 関連のHelperクラス
 *
 */
public class ABookPermissionHelper {

	/**
	 * Used for the permission checks, for building the dialog and for starting the settings
	 * screen; its runtime class also chooses the storage message.
	 */
	private Context mContext;
	private Callback mCallback;
	/**
	 * Selects the group that checkMultiPermissions(boolean) checks: 0 storage, 1 location, 2
	 * camera, 3 microphone. Any other value leaves resId at -1, so the method returns true. The
	 * one-argument constructor leaves this at 0, which means storage.
	 */
	private int mPermitionType;

	/**
	 * Kept so that a later call can dismiss a dialog that is still showing before it shows the new
	 * one.
	 */
	private AlertDialog mAlertDialog;

	/**
	 * Leaves the callback null and the permission type 0, so button presses report nothing.
	 */
	public ABookPermissionHelper(Context context) {
		super();
		this.mContext = context;
	}

	public ABookPermissionHelper(Context context, int pt, Callback callback) {
		this.mContext = context;
		this.mPermitionType = pt;
		this.mCallback = callback;
	}

	/**
	 * Returns the permissions that are not granted, in a fixed order. For example, if only camera
	 * and microphone are denied, the result is [CAMERA, RECORD_AUDIO]. Below API 23 permissions
	 * are granted at install time, so the list is empty.
	 */
	public ArrayList<String> checkMultiPermissions() {
		ArrayList<String> list = new ArrayList<String>();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return list;
		}

		// *. 位置情報
		// *. 読み込み
		// *. 書き込み
		// *. カメラ
		// *. マイク

		if (ContextCompat.checkSelfPermission(mContext, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.ACCESS_FINE_LOCATION");
		}

		if (ContextCompat.checkSelfPermission(mContext, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.ACCESS_COARSE_LOCATION");
		}

		if (ContextCompat.checkSelfPermission(mContext, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.READ_EXTERNAL_STORAGE");
		}

		if (ContextCompat.checkSelfPermission(mContext, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.WRITE_EXTERNAL_STORAGE");
		}

		if (ContextCompat.checkSelfPermission(mContext, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.CAMERA");
		}

		if (ContextCompat.checkSelfPermission(mContext, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
			list.add("android.permission.RECORD_AUDIO");
		}

		return list;
	}

	/**
	 * Returns true when the selected group is fully granted or the device is below API 23, and
	 * false otherwise. The show flag only decides whether a dialog also appears.
	 */
	public boolean checkMultiPermissions(boolean show) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		// *. 位置情報
		// *. 読み込み
		// *. 書き込み
		// *. カメラ
		// *. マイク
		int resId = -1;
		// resId serves both as the "something is missing" flag and as the message to show; it
		// stays -1 when everything is granted.
		switch (mPermitionType) {
		case 0: // ストレージ
			// Missing either the read or the write permission is enough to ask.
			if (ContextCompat.checkSelfPermission(mContext, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(mContext, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
				// These three screens get the album wording; every other context gets the update
				// wording.
				if ((mContext instanceof HTMLWebViewActivity)
						|| (mContext instanceof HTMLXWalkWebViewActivity)
						|| (mContext instanceof ProjectListActivity)) {
					resId = R.string.msg_permission_dialog_storage_album;
				} else {
					resId = R.string.msg_permission_dialog_storage_update;
				}
			}
			break;
		case 1: // 位置情報
			if (ContextCompat.checkSelfPermission(mContext, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
				resId = R.string.msg_permission_dialog_location;
			}
			// Either location permission missing gives the same message, so one denial is enough.
			if (ContextCompat.checkSelfPermission(mContext, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
				resId = R.string.msg_permission_dialog_location;
			}
			break;
		case 2: // カメラ
			if (ContextCompat.checkSelfPermission(mContext, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
				resId = R.string.msg_permission_dialog_camera;
			}
			break;
		case 3: // マイク
			if (ContextCompat.checkSelfPermission(mContext, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
				resId = R.string.msg_permission_dialog_mic;
			}
			break;
		}

		// resId still at -1 means no permission in the group is missing.
		if (resId <= 0) {
			return true;
		}

		// With show false the caller gets false without any UI.
		if (show) {
			ABookAlertDialog dialog = AlertDialogUtil.createABookAlertDialog(mContext);
			dialog.setTitle(R.string.title_permission_dialog);
			dialog.setMessage(resId);

			dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens this app's details page in the system settings, where the user grants
					// the permission by hand. callback(true) only means the user chose to go
					// there, not that the permission is now granted.
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
					intent.setData(uri);
					mContext.startActivity(intent);
					if (mCallback != null) {
						mCallback.callback(true);
					}
				}
			});

			dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mCallback != null) {
						mCallback.callback(false);
					}
				}
			});

			// Ensures at most one permission dialog from this helper is on screen.
			if (mAlertDialog != null && mAlertDialog.isShowing()) {
				mAlertDialog.dismiss();
			}
			mAlertDialog = dialog;
			mAlertDialog.show();
		}
		// Returns false whether or not a dialog was shown.
		return false;
	}

	/**
	 * True means overlays are not yet allowed. Below API 23 it returns false, because
	 * canDrawOverlays exists only from API 23.
	 */
	public boolean checkOverlaysPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		return !Settings.canDrawOverlays(mContext);
	}
}
