/*
 * Base class for login screens, sharing two steps that come before or around the server login.
 * fcmRegister fetches an FCM token and passes it to the subclass's serverLoginAndCheckChangeUser
 * only when one exists. loadWifiMacAddress stores the device id and encryption key in the shared
 * ABVEnvironment, but only below Android M.
 */
package jp.ralnovio.abook.abv.ui.common.activity;

import android.os.Build;
import android.widget.Toast;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.log.LogLevel;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.cl.environment.DeviceInfo;
import jp.ralnovio.abook.abv.cl.push.FcmManager;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;

public abstract class ABVLoginActivity
     extends ABVNoAuthenticatedActivity {

    private static final String TAG = "ABVLoginActivity";

	protected void fcmRegister() {
		// FCMのトークン発行 ---------------------------------------
		String fcmToken = FcmManager.getFcmToken(this);
		try {
			if(fcmToken == null) {
                Logger.w(TAG, "[fcmRegister]: FCM Token is null.");
				// The toast goes through runOnUiThread so that fcmRegister can be called off the
				// main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ABVToastUtil.showMakeText(ABVLoginActivity.this, R.string.fcm_not_supported , Toast.LENGTH_SHORT);
					}
				});
			} else {
				serverLoginAndCheckChangeUser(fcmToken);
			}
		} finally {
			// The progress popup is closed in every case: when the token is missing, when the
			// login returns, and when it throws.
			closeProgressPopup();
		}
	}

	protected abstract void serverLoginAndCheckChangeUser(String fcmToken);

	protected void loadWifiMacAddress() throws ABVException {
		// From Android M this returns early and leaves deviceId and encryptKey in ABVEnvironment
		// unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return;
		}

		// debug is true when the configured log level is at or below the debug level; both
		// DeviceInfo lookups receive it.
		boolean debug = LogLevel.level(this.getRInteger(R.integer.log_level)).level() <= LogLevel.debug.level();
		String info = DeviceInfo.getDeviceId(this, debug);
		// Environment
		ABVEnvironment environment = ABVEnvironment.getInstance();
		environment.deviceId = info;
		environment.encryptKey = DeviceInfo.getEncryptKey(this, debug);

	}
}
