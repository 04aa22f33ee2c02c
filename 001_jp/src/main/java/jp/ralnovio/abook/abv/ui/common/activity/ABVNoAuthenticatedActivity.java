/*
 * Logs in without user credentials by generating a random UUID login ID, then routes the user to
 * the right first screen. noAuthenticatedLogin fetches a push token on a background executor and
 * hands it to noAuthenticatedShowMain. That method either stores a logged-in member locally
 * (reader mode) or logs in through the server, and then starts startLogoAnimation. When the fade
 * ends, the flow goes to moveToHome, or to showMain, which first asks the server about a newer app
 * version at most once a day, then calls moveNext to pick signage mode or home. moveToHome passes
 * extras and URI query values on to the main Activity, or sends file URIs into the content upload
 * dialogs. Much of this runs off the UI thread, so every dialog and animation is posted through
 * runOnUiThread or the parent's handler.
 */
package jp.ralnovio.abook.abv.ui.common.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsMessageJSON;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.AppLastVersionParameters;
import jp.ralnovio.abook.abv.bl.acms.type.AcmsApis;
import jp.ralnovio.abook.abv.bl.acms.type.LoginStatus;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVProductCode;
import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.Constant;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.MemberInfoDao;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ScheduleLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.abook.abv.cl.environment.NetworkAdapter;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.cl.push.FcmManager;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.AutoDownloadService;
import jp.ralnovio.abook.abv.launcher.android.BackgroundDownloadService;
import jp.ralnovio.abook.abv.launcher.android.OnAppDownloadReceiver;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.constant.NaviConsts;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.helper.ABVViewUnbindHelper;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.activity.LoginActivity;
import jp.ralnovio.abook.abv.ui.home.activity.ProjectListActivity;
import jp.ralnovio.abook.abv.ui.home.activity.custom.MainViewActivity;
import jp.ralnovio.abook.abv.ui.home.helper.ABookPermissionHelper;
import jp.ralnovio.abook.abv.ui.see.helper.SeeModeManager;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.adf.util.StringUtil;

// 認証不要モードでログインする際に使うActivityの親クラス。
public abstract class ABVNoAuthenticatedActivity extends ABVActivity {
	/**
	 * Log tag used by every Logger call in this class.
	 */
	private final static String TAG = "ABVNoAuthenticatedActivity";

	/**
	 * The Activity itself, kept so anonymous Runnables and listeners can pass it where a Context
	 * is needed.
	 */
	private Context mContext = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the no-title request before any content view is set, so subclasses must
		// set their layout only after this onCreate returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setPortraitIfNormal();
	}

	@Override
	protected void onStop(){
		super.onStop();
		// Releases the view references held by the subclass's content view once the Activity is no
		// longer visible.
		ABVViewUnbindHelper.unbindReferences(getContentViewId());
	}

	/**
	 * In signage mode, unless the "initAdminMode" preference is true (default false), this
	 * downloads the standby picture and enters signage mode while the Activity stays open.
	 * Otherwise it schedules the auto-download alarm, opens the main Activity and finishes.
	 */
	protected void showMainActivity(String fcmToken){
		if(ABVDataCache.getInstance().serviceOption.isSignage() && !PreferenceUtil.get(this, "initAdminMode", false)) {
			AbstractLogic.getLogic(ScheduleLogic.class).downloadStandByPic();
			readyToSignageMode();
		} else {
			alarmServiceStart();
			// CLEAR_TOP removes any Activities above an existing main instance; NaviConsts.Right
			// is the transition passed to the parent's startActivity overload.
			startActivity(new Intent().setClassName(getApplicationContext().getPackageName(), getMainActivityClassName()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), NaviConsts.Right);
			finish();
		}
		// The SETTING broadcast is sent on both branches, so the widget provider is told even
		// after finish() has been called.
		Intent intent = new Intent();
		intent.setAction("jp.ralnovio.abook.abv.launcher.android.ABVAppWidgetProvider.SETTING");
		getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Works only when the download_service_check resource is 1. It reads an "HH:mm" start time and
	 * sets those fields on today's calendar; seconds and milliseconds keep their current values.
	 */
	private void alarmServiceStart() {
		if(getRInteger(R.integer.download_service_check) == 1) {
			Calendar calendar = Calendar.getInstance();
			String[] time = getRString(R.string.download_service_start_time).split(":");
			int hour = Integer.parseInt(time[0]);
			int minute = Integer.parseInt(time[1]);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			long startTime = calendar.getTimeInMillis();

			Logger.d(TAG, "AutoDownload Day:"+calendar.get(calendar.DAY_OF_MONTH));

			// If the time has already passed it moves to the next day. For example, a start time
			// of 02:30 read at 10:00 becomes 02:30 tomorrow, while 23:00 read at 10:00 stays
			// today.
			if(startTime < System.currentTimeMillis()){
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				startTime = calendar.getTimeInMillis();

				Logger.d(TAG, "Change AutoDownload Day:"+calendar.get(calendar.DAY_OF_MONTH));
			}
			Intent intent = new Intent(getApplicationContext(), AutoDownloadService.class);
			intent.putExtra("AUTO_DOWNLOAD_START_TIME", startTime);
			// FLAG_CANCEL_CURRENT cancels any existing PendingIntent for the same service intent
			// and request code before creating this one, so repeated calls leave a single live
			// sender.
			PendingIntent sender = PendingIntent.getService(getApplicationContext(), -1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			int interval = getRInteger(R.integer.download_service_check_interval);
			// The alarm first fires immediately, not at startTime; the service receives startTime
			// as an extra. The interval resource is in minutes, so 30 becomes 30*60*1000 =
			// 1,800,000 ms, and inexact repeating lets the system batch wakeups.
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), (interval*60*1000), sender);
		}
	}

	/**
	 * Token lookup runs on CommonExecutor, off the UI thread. A null token shows a toast and stops
	 * the login; otherwise the flow continues on that same worker thread.
	 */
	protected void noAuthenticatedLogin(final boolean isGuestLogin, final String urlPath) {
		CommonExecutor.execute(new Runnable(){
			@Override
			public void run(){
				String fcmToken = FcmManager.getFcmToken(mContext);
				if(fcmToken == null){
					ABVToastUtil.showMakeText(mContext, R.string.fcm_not_supported, Toast.LENGTH_SHORT);
				}else {
					noAuthenticatedShowMain(isGuestLogin, fcmToken, urlPath);
				}
			}
		});
	}

	/**
	 * Runs on the executor thread, so every UI action below is posted to the main thread. Any
	 * exception from the preference write, the DAO or the server login falls into the catch
	 * blocks, which only show an error dialog.
	 */
	protected void noAuthenticatedShowMain(final boolean isGuestLogin, String fcmToken, String urlPath) {
		try{
			// ゲストログインか否か shared preference に保存
			getSharedPreferences("user_info", Context.MODE_PRIVATE)
					.edit()
					.putBoolean("gl", isGuestLogin)
					.commit();

			// アカウントとログインIDを割り振られたUUIDから生成
			String loginId = UUID.randomUUID().toString();

			// Reader mode makes no server call at all; it only needs the network-free local member
			// record.
			if (ABVEnvironment.getInstance().isReader) {
				// Readerモードの場合、ACMSの認証を行わず、メンバー情報を登録する
				MemberInfoDto memberInfo = new MemberInfoDto();
				memberInfo.loginId = loginId;
				memberInfo.password = "dummy";
				memberInfo.loginStatus = LoginStatus.LoggedIn.statusCode();
				// Stores the member row with LoggedIn status, so later screens find a logged-in
				// member without contacting the server.
				AbstractDao.getDao(MemberInfoDao.class).insertMemberInfo(memberInfo);

				// 認証不要ログインしてメインへ遷移
				startLogoAnimation();
				// goNext is the subclass hook, called right after the 2-second fade starts; the
				// fade's end handler separately calls moveToHome in reader mode.
				goNext();
			} else {
				// Without a network the server path cannot run, so a dialog is shown and
				// confirming it closes this Activity.
				if (NetworkAdapter.getInstance().isNetworkConnected()) {
					UserAuthenticateLogic userAuthenticateLogic = AbstractLogic.getLogic(UserAuthenticateLogic.class);
					// When no urlPath is given, the account_path resource is used.
					String path = urlPath == null ? getResources().getString(R.string.account_path) : urlPath;
					Logger.d("UUID 테스트", "UUID 테스트 : "+loginId);
					// Server login with the generated UUID. If it throws, initPrefValue and the
					// animation are skipped.
					userAuthenticateLogic.noAuthenticatedLogin(path, loginId, "password", fcmToken, isGuestLogin);

					// Reached only after the server login returned without throwing.
					initPrefValue();

					// 認証不要ログインしてメインへ遷移
					startLogoAnimation();
				} else {
					// Posted because this runs on the executor thread and dialogs must be built on
					// the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final ABookAlertDialog messageDialog = AlertDialogUtil.createAlertDialog(mContext, R.string.app_name);
							messageDialog.setMessage(R.string.NETWORK);
							messageDialog.setPositiveButton(R.string.confirm, new OnClickListener(){
								@Override
								public void onClick(DialogInterface paramDialogInterface, int paramInt) {
									finish();
								}
							});
							messageDialog.show();
						}
					});
				}
			}
		} catch (final NetworkDisconnectedException e){
			Logger.e(TAG, "NetworkDisconnectedException", e);
			// When the login_mode resource equals 4, the progress popup is closed before the
			// dialog is posted through the handler; otherwise the dialog goes through
			// runOnUiThread and the popup is left as is.
			if(getResources().getInteger(R.integer.login_mode) == 4) {
				closeProgressPopup();
				handler.post(new Runnable(){
					@Override
					public void run(){
						showErrorDialog(e);
					}
				});
			}
			else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showErrorDialog(e);
					}
				});
			}
		} catch (final Exception e) {
			// Same handling as the network case; showErrorDialog picks the message from the
			// exception type.
			Logger.e(TAG, "noAuthenticatedShowMain error.", e);
			if(getResources().getInteger(R.integer.login_mode) == 4){
				closeProgressPopup();
				handler.post(new Runnable(){
					@Override
					public void run(){
						showErrorDialog(e);
					}
				});
			}
			else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showErrorDialog(e);
					}
				});
			}
		}
	}

	/**
	 * Picks the message as follows: NetworkDisconnectedException gives NETWORK; an ABVException
	 * whose cause is an AcmsException gives the server-mapped text; anything else gives ERROR. OK
	 * only dismisses the dialog, so the user stays on this screen.
	 */
	protected void showErrorDialog(Exception e) {
		final ABookAlertDialog messageDialog = AlertDialogUtil.createAlertDialog(mContext, R.string.app_name);
		String message = e instanceof NetworkDisconnectedException
				? getString(R.string.NETWORK)
				: e instanceof ABVException
				? e.getCause() != null && e.getCause() instanceof AcmsException
				? ErrorMessage.getErrorMessage(this, e.getCause())
				: getString(R.string.ERROR)
				: getString(R.string.ERROR);
		messageDialog.setMessage(message);
		messageDialog.setPositiveButton(R.string.confirm, new OnClickListener(){
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				messageDialog.dismiss();
			}
		});
		messageDialog.show();
	}

	/**
	 * Fades the img_logo view from fully opaque to transparent over 2000 ms. The start is posted
	 * through the handler because callers run on the executor thread.
	 */
	protected void startLogoAnimation() {
		final ImageView logoView = (ImageView) findViewById(R.id.img_logo);
		final AlphaAnimation startAnimation = new AlphaAnimation(1f, 0f);
		startAnimation.setDuration(2000);

		startAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hides the logo so it does not reappear when the animation stops. The popup is
				// closed only when requireAuthentication() is false, and then the flow routes by
				// reader mode.
				logoView.setVisibility(View.INVISIBLE);

				// 認証が不要な場合は、ProgressPopupを閉じる。
				if(!requireAuthentication()) closeProgressPopup();

				// Readerモードの場合にはHomeActivityへ、それ以外はメイン画面へ
				if (ABVEnvironment.getInstance().isReader) {
					moveToHome();
				} else {
					showMain();
				}
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// Nothing to do.
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// Nothing to do.
			}
		});

		// startAnimation must run on the UI thread; the listener above then drives navigation when
		// the fade finishes.
		handler.post(new Runnable() {
			@Override
			public void run() {
				logoView.startAnimation(startAnimation);
			}
		});
	}

	// アプリ起動時のメイン画面へ遷移
	private void showMain() {
		// Any exception from the service-option refresh or the version check skips the update
		// prompt and retries navigation in the catch.
		try{
			//app version update check
			final ABVDataCache dataCache = ABVDataCache.getInstance();
			// Refreshes the service options first, because the signage and version decisions below
			// read them.
			dataCache.refreshServiceOptions();
			final ABVEnvironment env = ABVEnvironment.getInstance();
			if(isNeedCheckNewAppVersion()){
				// If the permission helper reports false, the flow continues with moveNext. A true
				// value removes the stored check date, so the next launch checks again, and then
				// ends the process.
				Callback callback = new Callback(){
					@Override
					public Object callback(Object data) {
						if((boolean)data == false){
							moveNext();
						}else{
							PreferenceUtil.removeUserPref(ABVNoAuthenticatedActivity.this, "checkNewVersionDate");
							Process.killProcess(Process.myPid());
						}
						return null;
					}
				};

				ABookPermissionHelper permissionHelper = new ABookPermissionHelper(ABVNoAuthenticatedActivity.this, 0, callback);
				// The update dialog appears only when checkMultiPermissions(true) returns true;
				// otherwise this method only logs and does not navigate.
				if (permissionHelper.checkMultiPermissions(true)) {
					ABookAlertDialog dialog = AlertDialogUtil.createABookAlertDialog(mContext);
					dialog.setTitle(R.string.app_update);
					dialog.setMessage(R.string.need_to_application_update);
					dialog.setPositiveButton(R.string.ok, new OnClickListener() {
						@Override
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
							// Android O and later hand the download to BackgroundDownloadService
							// as a foreground service; older versions queue it in DownloadManager
							// directly.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								Intent intent = new Intent(mContext, BackgroundDownloadService.class);
								startForegroundService(intent);
							} else {
								DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
								// The timestamp gets a literal "000" appended and is passed to the
								// download URL builder with the member's sid.
								String nowDateTime = DateTimeUtil.toString(DateTimeUtil.getCurrentTimestamp(), "yyyyMMddHHmmss000");
								String downloadUrl = AcmsApis.getDownloadApplicationFileUrl(env.acmsAddress, dataCache.getUrlPath(), dataCache.getMemberInfo().sid, nowDateTime);
								Logger.d(TAG, "downloadUrl=%s", downloadUrl);
								DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
								request.setDescription("ABook Plus New Version File");
								File outputFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "abook_plus.apk");
								Logger.d(TAG, "download local file=%s", outputFile.getAbsolutePath());
								// A previous abook_plus.apk at the destination is deleted only
								// when its directory listing is non-null and non-empty and the
								// file exists.
								File[] files = outputFile.getParentFile().listFiles();
								if (files != null && files.length > 0 && outputFile.exists()) {
									outputFile.delete();
								}
								request.setDestinationUri(Uri.fromFile(outputFile));
								downloadManager.enqueue(request);
								// A new OnAppDownloadReceiver is registered for each tap to
								// receive DownloadManager's completion broadcast.
								registerReceiver(new OnAppDownloadReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
							}
							// The leave time is saved and the task is sent to the background; the
							// process keeps running while the download continues.
							saveLeaveAppTime();
							moveTaskToBack(true);
						}
					});
					dialog.setNegativeButton(R.string.cancel, new OnClickListener(){
						@Override
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
							moveNext();
						}
					});
					showAlertDialog(dialog);
				} else {
					Logger.w(TAG,"ReadExternalStorage checkMultiPermissions false");
				}

			}else{
				moveNext();
			}
		}catch(Exception e){
			// First fallback is one more moveNext. If that also throws, LoginActivity opens with
			// NO_HISTORY and this Activity finishes.
			try {
				// もう一度遷移を試みる
				moveNext();
			}catch(Exception e1) {
				Logger.e("ABVException Login", e1);
				Intent intent = new Intent();
				intent.setClassName(getApplicationContext().getPackageName(), LoginActivity.class.getName()).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Signage mode applies when the signage option is on and "initAdminMode" is not true. With
	 * weather forecast enabled, a link using the app's own scheme may carry lat/lon, which are
	 * stored only when both are present.
	 */
	private void moveNext(){
		if(ABVDataCache.getInstance().serviceOption.isSignage() && !PreferenceUtil.get(this, "initAdminMode", false)){
			if(ABVDataCache.getInstance().serviceOption.isUseWeatherForecast()) {
				Uri uri = getIntent().getData();
				if (uri != null && uri.getScheme() != null) {
					if (uri.getScheme().equals(getString(R.string.scheme_url))) {
						String lat = getValFromURI(uri, "lat");
						String lon = getValFromURI(uri, "lon");
						Logger.i(TAG, "疑似GPS:" + uri);
						if (lat != null && lon != null) {
							PreferenceUtil.put(getApplicationContext(), "lat", lat);
							PreferenceUtil.put(getApplicationContext(), "lon", lon);
						}
					}
				}
			}

			readyToSignageMode();
		}else{
			moveToHome();
		}
	}

	/**
	 * 新しいアプリバージョンの確認が必要かどうかを確認
	 */
	private boolean isNeedCheckNewAppVersion() throws AcmsException, NetworkDisconnectedException {
		// Checks by day: with no stored date (-1) or a stored day before today, it asks the
		// server. A date stored earlier today skips the server call.
		boolean isChecked = false;
		// 最後に確認した日付と現在日付を比較
		long checkedDateLong = getUserPref("checkNewVersionDate", -1L);
		Date currentDate = DateTimeUtil.formatDate(DateTimeUtil.getCurrentDate(), "yyyyMMdd");
		if(checkedDateLong != -1){
			Date checkedDate = DateTimeUtil.formatDate(new Date(checkedDateLong), "yyyyMMdd");
			Logger.d(TAG, "checkedDate=%s", checkedDate.toString());
			Logger.d(TAG, "currentDate=%s", currentDate.toString());
			if(checkedDate.before(currentDate)){
				isChecked = true;
			}
		}else{
			isChecked = true;
		}

		boolean isNeedCheckNewVersion = isChecked;
		if(isChecked) {
			{
				final ABVDataCache dataCache = ABVDataCache.getInstance();
				final ABVEnvironment env = ABVEnvironment.getInstance();
				AppLastVersionParameters parameters;
				// deviceId goes in the fifth argument when authentication is required or
				// "agreeMacInfo" is set and the id type is MAC address. In every other case it
				// goes in the fourth.
				if(requireAuthentication() || getUserPref("agreeMacInfo", false)) {
					if(ABVEnvironment.getInstance().deviceIdType == Constant.DeviceIdType.MAC_ADDRESS) {
						parameters = new AppLastVersionParameters(dataCache.getMemberInfo().sid, env.appVersion, String.valueOf(3), null, env.deviceId);
					} else {
						parameters = new AppLastVersionParameters(dataCache.getMemberInfo().sid, env.appVersion, String.valueOf(3), env.deviceId, null);
					}
				} else {
					parameters = new AppLastVersionParameters(dataCache.getMemberInfo().sid, env.appVersion, String.valueOf(3), env.deviceId, null);
				}
				String lastVersion = AcmsClient.getInstance(ABVDataCache.getInstance().getUrlPath(), ABVEnvironment.getInstance().networkAdapter).appLatestVersion(parameters);
				Logger.d(TAG, "Last Version=%s, Current Version=%s", lastVersion, ABVEnvironment.getInstance().appVersion);
				// A null or empty reply means no update. Any other string that differs from
				// appVersion counts as newer; the comparison is exact text, so "1.2" and "1.2.0"
				// differ.
				if(lastVersion != null && lastVersion.length() > 0){
					if(lastVersion.equals(ABVEnvironment.getInstance().appVersion)){
						// 最新バージョン
						isNeedCheckNewVersion = false;
					}
				}else{
					isNeedCheckNewVersion = false;
				}
			}
			if (isNeedCheckNewVersion){
				// The date is stored only when an update is needed, so after one prompt the server
				// is not asked again that day. When the app is current, every launch asks again.
				PreferenceUtil.putUserPref(this, "checkNewVersionDate", currentDate.getTime());
			}
		}

		//NewVersion Check 금지
		if(ABVEnvironment.getInstance().productCode == ABVProductCode.OllehMCM) {
			// These overrides return false after the server call has already been made; the date
			// may still have been stored.
			return false;
		}
		if(getRBoolean(R.bool.store_version)) return false;
		if(ABVDataCache.getInstance().serviceOption.isSignage()) return false;
		return isNeedCheckNewVersion;
	}

	/**
	 * Passes on the "data" extra when present. Otherwise, if a call is marked active, it closes
	 * the call and clears its flags. projectId and message are copied only when projectId is
	 * non-empty.
	 */
	protected void moveToHome() {
		try {
			Bundle bundle = getIntent().getExtras();
			Intent intent = new Intent();
			if (bundle != null && !StringUtil.isNullOrEmpty(bundle.getString("data"))) {
				intent.putExtra("data", bundle.getString("data"));
			}
			else if(SeePreferenceHelper.getInstance().isCalling()){
				SeeModeManager.getInstance().closePhoneCall();
				SeePreferenceHelper.getInstance().setCalling(false);
				SeePreferenceHelper.getInstance().setPhoneShowing(false);
				SeePreferenceHelper.getInstance().setPushArrived(false);
			}

			if (bundle != null && !StringUtil.isNullOrEmpty(bundle.getString("projectId"))) {
				intent.putExtra("projectId", bundle.getString("projectId"));
				intent.putExtra("message", bundle.getString("message"));
			}
			intent.setClassName(getApplicationContext().getPackageName(), getMainActivityClassName()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// 他のアプリから呼び出された場合、ファイルを取得する
			Uri uri = getIntent().getData();
			Logger.i(TAG, "call from URI intent : %s", uri);
			// File URIs outside reader mode go to content upload and return early; the upload
			// dialogs start the main Activity later.
			if (uri != null && uri.getScheme() != null) {
				// コンテントアップロードの場合
				if (!ABVEnvironment.getInstance().isReader && uri.getScheme().equals("file")) {
					contentUpload(intent, uri);
					return;
				}
				// In reader mode a file URI is passed on as a path for import instead of being
				// uploaded.
				if (ABVEnvironment.getInstance().isReader && getIntent().getData().getScheme().equals("file")) {
					intent.putExtra("importAbkPath",getIntent().getData().getPath());
				}
				// The app's own scheme passes cid, page, url, password and message. Its message
				// replaces any message copied from the bundle, even with null.
				if (uri.getScheme().equals(getString(R.string.scheme_url))) {
					long cid = getLongValFromURI(uri, "cid");
					// A missing or non-numeric page becomes 0; the long is cast to int, so values
					// beyond the int range wrap.
					int page = (int) getLongValFromURI(uri, "page");
					String url = getValFromURI(uri, "url");
					String password = getValFromURI(uri, "password");
					String message = getValFromURI(uri, "message");
					intent.putExtra("cid", cid);
					intent.putExtra("page", page);
					intent.putExtra("url", url);
					intent.putExtra("password", password);
					intent.putExtra("message", message);
				}
			}
			startActivity(intent);
			finish();
		} catch (Exception e) {
			Logger.e("ABVException Login", e);
			Intent intent = new Intent();
			intent.setClassName(getApplicationContext().getPackageName(), LoginActivity.class.getName()).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			finish();
		}
	}

	// コンテントアップロード
	private void contentUpload(final Intent intent, Uri uri) throws AcmsException, NetworkDisconnectedException {

		// Files inside the app's own data directory are never uploaded; the user sees an error and
		// then continues to the main screen.
		if (isInAppDataDir(uri.getPath())) {
			// アプリ内部領域のファイルはアップロード対象外
			Logger.w(TAG, "File in application data directory is not allowed.");
			showUploadAlertDialog(intent, R.string.error, R.string.content_upload_file_not_allowed);
			return;
		}

		// The extension is lowercased so "PDF" and "pdf" match the lists below.
		String fileExtension = FileUtil.getExtension(uri.getPath()).toLowerCase(Locale.getDefault());
		ABVDataCache.getInstance().refreshServiceOptions();
		boolean isContentUploadEnabled =  ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(75);
		// true for any auth level other than 3.
		boolean isAdministrator = AbstractLogic.getLogic(UserAuthenticateLogic.class).getAuthLevel() != 3;
		boolean isOffice2pdfEnabled = ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(19);
		boolean isContentContainerEnabled = ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(54);

		// Office files need option 19. A pdf or Office file, or any file when option 54 is on,
		// then needs option 75 and the auth-level check to open the upload dialog. For example,
		// "xlsx" with 19 on takes the second branch; "png" with 54 off gets the error.
		if (StringUtil.contains(fileExtension, new String[]{"xls", "xlsx", "doc", "docx", "ppt", "pptx"})
				&& !isOffice2pdfEnabled) {
			// Office2PDFが利用不可能な状態でOfficeファイルがインポートされた場合エラーメッセージ表示
			Logger.w(TAG, "Office2pdf is not allowed.");
			showUploadAlertDialog(intent, R.string.error, R.string.content_upload_file_not_allowed);
		} else if (StringUtil.contains(fileExtension, new String[]{"pdf", "xls", "xlsx", "doc", "docx", "ppt", "pptx"})
				|| isContentContainerEnabled){
			// 通常フォーマットのドキュメントの場合、もしくはコンテナが利用可能な場合
			if (isContentUploadEnabled && isAdministrator) {
				// コンテンツのアップロードを行う場合はダイアログを表示する。
				showContentUploadDialog(intent, uri.getPath(), ABVDataCache.getInstance().getUrlPath(), ABVDataCache.getInstance().getMemberInfo().sid);
			} else {
				// コンテンツアップロードの権限を持ってない場合アップロードエラーを表示
				showUploadAlertDialog(intent, R.string.error, R.string.content_upload_not_allowed);
			}
		} else {
			// アップロードが許可されていない場合エラーメッセージ表示
			Logger.w(TAG, "ContentContainer is not allowed.");
			showUploadAlertDialog(intent, R.string.error, R.string.content_upload_file_not_allowed);
		}
	}

	// パスがアプリのデータ領域内かどうか
	private boolean isInAppDataDir(String path) {
		// A null path counts as outside the data directory.
		if (path == null) {
			return false;
		}
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Canonical paths resolve ".." and symbolic links. The separator suffix stops a
			// sibling such as /data/data/pkg2/f from matching a data directory /data/data/pkg.
			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			Logger.w(TAG, e.toString());
			// If a path cannot be resolved it is treated as inside, so the upload is refused.
			return true;
		}
	}

	// 処理終了の通知ダイアログ
	private void showUploadAlertDialog(final Intent intent, final int title, final int message) {
		// Resolves the string resource, then uses the String overload.
		this.showUploadAlertDialog(intent, title, getString(message));
	}

	private void showUploadAlertDialog(final Intent intent, final int title, final String message) {
		// Posted through the handler because the upload worker thread calls this too; OK always
		// continues to the main Activity.
		handler.post(new Runnable() {
			@Override
			public void run() {
				final ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(mContext, getString(title), message);
				alertDialog.setPositiveButton(R.string.ok, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						moveToHome(intent, alertDialog);
					}
				});
				showAlertDialog(alertDialog);
			}
		});
	}

	// コンテントアップロードダイアログ
	private void showContentUploadDialog(final Intent intent, final String path, final String urlPath, final String sid) {

		// A single checkbox for auto delivery, checked by default.
		CharSequence[] option = new CharSequence[]{getString(R.string.content_upload_auto_delivery)};
		final boolean[] checkedItems = new boolean[]{true};
		new AlertDialog.Builder(this)
				.setTitle(R.string.content_upload_confirm)
				.setMultiChoiceItems(option, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// The listener updates this array, which the upload worker reads later.
						checkedItems[which] = isChecked;
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Logger.v(TAG, "auto delivery:" + checkedItems[0]);
						// The progress popup covers the upload, which runs on CommonExecutor; it
						// is closed by moveToHome once a result dialog is confirmed.
						showProgressPopup();
						dialog.cancel();

						CommonExecutor.execute(new Runnable() {
							@Override
							public void run() {
								try {
									AcmsMessageJSON json = AcmsClient.getInstance(urlPath, ABVEnvironment.getInstance().networkAdapter).contentRegist(sid, new File(path), checkedItems[0]);
									// Only HTTP 200 counts as success; any other status logs the
									// server's error messages and shows a generic failure.
									if (json.httpStatus == HttpURLConnection.HTTP_OK) {
										showUploadAlertDialog(intent, R.string.confirm, R.string.content_upload_completed);
									} else {
										Logger.e(TAG, "Content Upload failed. status=" + json.httpStatus + " message=" + StringUtil.join(",", json.errorMessage));
										showUploadAlertDialog(intent, R.string.error, R.string.content_upload_failed);
									}
								} catch (AcmsException e) {
									Logger.e(TAG, "Content Upload failed. ", e);
									String errorMessage = ErrorMessage.getErrorMessage(mContext, e);
									showUploadAlertDialog(intent, R.string.error, errorMessage);
								} catch (Exception e) {
									Logger.e(TAG, "Content Upload failed. ", e);
									showUploadAlertDialog(intent, R.string.error, R.string.content_upload_failed);
								} catch (OutOfMemoryError oome) {
									Logger.e(TAG, "Content Upload failed. ", oome);
									showUploadAlertDialog(intent, R.string.error, R.string.OUT_OF_MEMORY);
								}
							}
						});
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel skips the upload and goes straight to the main Activity.
						moveToHome(intent, dialog);
					}
				})
				.show();
	}

	/**
	 * Shows progress and dismisses the dialog, then after 1000 ms starts the prepared intent,
	 * finishes this Activity and closes the popup.
	 */
	private void moveToHome(final Intent intent, final DialogInterface dialog) {
		showProgressPopup();

		dialog.dismiss();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(intent);
				finish();
				closeProgressPopup();
			}
		}, 1000);
	}

	// URIのクエリパラメータから数値を取得
	private long getLongValFromURI(Uri uri, String key) {
		// A missing key gives null, and Long.valueOf(null) throws, so the result is 0. The same
		// happens for non-numeric text such as "abc"; "12" gives 12.
		String value = uri.getQueryParameter(key);
		Logger.d(TAG, "call from uri %s : %s", key, value);
		try {
			return Long.valueOf(value);
		} catch (Exception e) {
			Logger.w(TAG, e.toString());
			return 0;
		}
	}

	// URIのクエリパラメータから値を取得
	private String getValFromURI(Uri uri, String key) {
		// Returns null when the key is absent; callers check this before use.
		String value = uri.getQueryParameter(key);
		Logger.d(TAG, "call from uri %s : %s", key, value);
		return value;
	}

	/**
	 * The product-code check wins first. ProjectListActivity needs the check option both in the
	 * server's service options and in the environment; anything else opens HomeUIActivity.
	 */
	protected String getMainActivityClassName() {
		if (ABVEnvironment.getInstance().productCode == ABVProductCode.KOMAS) {
			return MainViewActivity.class.getName();
		} else if (ABVDataCache.getInstance().serviceOption.isABookCheck() && ABVEnvironment.getInstance().isABookCheck()) {
			return ProjectListActivity.class.getName();
		} else {
			return HomeUIActivity.class.getName();
		}
	}

	// 各画面が扱うContentViewを返す
	abstract protected View getContentViewId();

	/**
	 * Next step for reader-mode login, called right after the logo fade starts.
	 */
	abstract protected void goNext();
}
