/*
 * Pins an activity with startLockTask and remembers it, so that unlock calls stopLockTask on that
 * same activity. The field is set only when starting succeeded, and it is cleared after any unlock
 * attempt.
 */
package jp.ralnovio.abook.abv.ui.common.util;

import android.app.Activity;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;

/**
 * キオスク端末の画面固定（スクリーンピン留め）を行います。
 * キオスク設定（ABVEnvironment.kiosk）でない場合は何もしません。
 */
public class KioskLocker {
	private static final String TAG = "KioskLocker";

	private Activity mLockedActivity;

	/**
	 * 指定の画面を固定します。
	 */
	public void lock(Activity activity) {
		if (!ABVEnvironment.getInstance().kiosk || activity == null) {
			return;
		}
		try {
			activity.startLockTask();
			mLockedActivity = activity;
		} catch (RuntimeException e) {
			Logger.w(TAG, "startLockTask failed. " + e);
		}
	}

	/**
	 * 固定を解除します。固定していない場合は何もしません。
	 */
	public void unlock() {
		if (mLockedActivity == null) {
			return;
		}
		try {
			mLockedActivity.stopLockTask();
		} catch (RuntimeException e) {
			Logger.w(TAG, "stopLockTask failed. " + e);
		}
		// Cleared even if stopLockTask failed, so a second unlock does nothing.
		mLockedActivity = null;
	}
}
