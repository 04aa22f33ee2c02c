/*
 * Base class for the splash screen, which decides on each resume where the app goes next. On the
 * first resume only, it checks runtime permissions and requests any that are missing; on every
 * other resume it runs abookMode directly. abookMode reads the stored member info and the
 * configured login mode. It then either opens a login screen and finishes the splash, or starts
 * the logo animation and keeps the splash open. In a kiosk signage setup it can stop early and
 * send the user to the overlay-permission settings.
 */
package jp.ralnovio.abook.abv.ui.common.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVProductCode;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.home.activity.LoginActivity;
import jp.ralnovio.abook.abv.ui.home.helper.ABookPermissionHelper;

public abstract class ABVSplashActivity extends ABVNoAuthenticatedActivity {

	static final String TAG = "ABVSplashActivity";
	protected static final int REQUEST_PERMISSIONS = 1001;

	protected ContentDao contentDao = AbstractDao.getDao(ContentDao.class);

	protected ContentDownloader contentDownloader = ContentDownloader.getInstance();

	private ArrayList<String> mPermissionArray = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		getABVUIDataCache().resetReturnContentIdList();

		setContentView(R.layout.ac_splash1);

		getABVUIDataCache().isFirstLaunching = true;

		// A show_poweredby value below 2 hides the label; otherwise a show_poweredby_type of 1
		// selects the ad variant of the text, and any other value selects the plain one.
		if (this.getResources().getInteger(R.integer.show_poweredby) < 2) {
			findViewById(R.id.textPoweredBy).setVisibility(View.GONE);
		} else if (getResources().getInteger(R.integer.show_poweredby_type) != 1 ) {
			((TextView) findViewById(R.id.textPoweredBy)).setText(getString(R.string.powerwdbyabook));
		} else {
			((TextView) findViewById(R.id.textPoweredBy)).setText(getString(R.string.powerwdbyabookad));
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		// 初回のみアプリ権限をチェックする
		if (PreferenceUtil.getUserPref(this, "appPermissionCheck", true)) {
			// The flag is cleared before the check, so the permission request happens on this
			// first resume only, whatever the user answers.
			PreferenceUtil.putUserPref(this, "appPermissionCheck", false);
			mPermissionArray = new ABookPermissionHelper(this).checkMultiPermissions();
			if (mPermissionArray.size() == 0) {
				abookMode();
			} else {
				// abookMode is not called on this path; REQUEST_PERMISSIONS identifies this
				// request in the permission result callback.
				ActivityCompat.requestPermissions( this, mPermissionArray.toArray(new String[mPermissionArray.size()]), REQUEST_PERMISSIONS );
			}
		} else {
			abookMode();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPasswordChanged() {
		abookMode();
	}

	/**
	 * A MAIN launch returns true without comparing anything. For a VIEW launch with a URI, the
	 * query parameter named by custom_uri_id is URL-encoded with UTF-8 and then compared with
	 * loginId, so the match is made against the encoded form. Any other action, or a VIEW without
	 * data, leaves the value null and makes the result false.
	 */
	private boolean isSameUser(String loginId) {
		// MAIN起動の場合は比較せず、カスタムURI起動の場合はURIのログインIDと比較する
		String qrUserLoginId = null;
		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			if (uri != null) {
				try {
					qrUserLoginId = URLEncoder.encode(uri.getQueryParameter(getRString(R.string.custom_uri_id)), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Logger.e(TAG, "getLoginIDError", e);
				}
			}
		}

		if (Intent.ACTION_MAIN.equals(action))
			return true;

		return loginId.equals(qrUserLoginId);
	}

	private void abookMode() {
		// aBookモードチェック
		if(ABVEnvironment.getInstance().isSignage()
				&& ABVEnvironment.getInstance().kiosk
				&& new ABookPermissionHelper(this).checkOverlaysPermission()) {
			// This return comes before the try, so the splash is neither finished nor advanced
			// while the overlay dialog is shown.
			ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, getString(R.string.app_name), getString(R.string.msg_kiosk_permission));
			dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 権限の操作画面を呼び出す
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName()));
					startActivity(intent);
				}
			});
			dialog.show();
			return;
		}

		// モードによって遷移先を変更する
		boolean finishIt = true;
		// finishIt starts as true, so if an exception is thrown before any branch sets it to
		// false, the splash still finishes after the catch block has opened the login screen.
		try{
			UserAuthenticateLogic userAuthenticateLogic = AbstractLogic.getLogic(UserAuthenticateLogic.class);
			MemberInfoDto memberInfo = userAuthenticateLogic.getMemberInfo();

			// use_login must be set 1(use) only sms and general.
			if (getRInteger(R.integer.login_mode) != 0 || ABVEnvironment.getInstance().productCode == ABVProductCode.OllehMCM) {

				// Reads the android address if the saas sys general.
				loadAddressIfSaasGeneral();

				// With no stored member the user goes to login, and the splash closes.
				if (memberInfo == null) {
					callLoginActivity(false, false, false);
					finishIt = true;
				} else {
					// In see mode, a member whose userId is null or 0 is treated as not logged in
					// and is sent to login.
					if(getRBoolean(R.bool.see_mode)
							&& (memberInfo.userId == null || memberInfo.userId == 0)) {
						callLoginActivity(true, false, false);
						finishIt = true;
					} else {
						// With custom-URI login enabled, only the user named in the launching URI
						// may go straight to the logo animation; anyone else is sent to login.
						if(getRInteger(R.integer.custom_uri_login) != 0) {
							// カスタムURI起動の場合、aBook＋が開いていない状態でQRから指定されたユーザー以外でaBook＋を起動しないようにする
							if (isSameUser(memberInfo.loginId)) {
								finishIt = false;
								startLogoAnimation();
							} else {
								callLoginActivity(true, false, false);
								finishIt = true;
							}
						} else {
							// checkValidAuthTime is evaluated only when checkForceOfflineLogout
							// returns false; if either returns true, the splash closes without the
							// animation.
							if (checkForceOfflineLogout() == true || checkValidAuthTime() == true) {
								finishIt = true;
							} else {

								// When a password change is required, the dialog's button starts
								// the animation later, so the splash must stay open in the
								// meantime.
								if (checkRequiredChangePassword(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startLogoAnimation();
									}
								})) {
									// ダイアログ表示中のため画面は閉じない
									finishIt = false;
								} else {
									finishIt = false;
									startLogoAnimation();

								}
							}
						}
					}
				}

			} else {
				// SaaS 固定アカウント方式
				finishIt = false;
				// In fixed-account mode the splash always stays open: with no member it calls
				// noAuthenticatedLogin, otherwise it goes on to the animation.
				if(memberInfo == null) {
					noAuthenticatedLogin(false, null);
				} else {
					startLogoAnimation();
				}
			}

		}catch (Exception e) {
			Logger.e("ABVException Login", e);
			Intent loginIntent = new Intent();
			// NO_HISTORY keeps this fallback login screen off the back stack.
			loginIntent.setClassName(getApplicationContext().getPackageName(), LoginActivity.class.getName()).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(loginIntent);
		}finally{
			if (finishIt) {
				finish();
			}
		}
	}

	@Override
	protected View getContentViewId() {
		return null;
	}

	@Override
	protected void onApplicationBroughtFromBackground() {
		// Do nothing
	}

	@Override
	protected void goNext() {
		// 共通ユーザ画面へ遷移させる
		startLogoAnimation();
	}

	/**
	 * Copies the data in 1024-byte chunks until read returns -1; neither stream is closed here.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}
}
