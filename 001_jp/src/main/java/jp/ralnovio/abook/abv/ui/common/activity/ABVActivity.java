/*
 * Abstract base activity that every screen of the app extends to share progress spinners, one
 * tracked alert dialog, session checks and screen transitions. onCreate builds the two progress
 * dialogs and applies keep-screen and orientation defaults. onResume, onStop and
 * onWindowFocusChanged update static flags and the visible-activity name in the UI data cache, so
 * the first activity to regain focus after the app was hidden calls
 * onApplicationBroughtFromBackground. The leave time saved by onUserLeaveHint and onDestroy feeds
 * checkValidAuthTime, which with checkForceOfflineLogout and checkRequiredChangePassword can send
 * the user to callLoginActivity or a password dialog. Signage, weather, camera and preference
 * helpers round out the shared behaviour for subclasses.
 */
package jp.ralnovio.abook.abv.ui.common.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.LayoutInflater.Factory;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.json.WeatherInforJSON;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.GetWeatherInfoParameters;
import jp.ralnovio.abook.abv.bl.acms.type.RequirePasswordChangeCode;
import jp.ralnovio.abook.abv.bl.acms.type.SecurityPolicyType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVProductCode;
import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.AcmsDao;
import jp.ralnovio.abook.abv.bl.dto.AcmsDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.bl.logic.ScheduleLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.abook.abv.cl.helper.ABVUncaughtExceptionHandler;
import jp.ralnovio.abook.abv.cl.helper.PreferenceHelper;
import jp.ralnovio.abook.abv.cl.util.LocationManagerUtil;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.ABVUIDataCache;
import jp.ralnovio.abook.abv.launcher.android.AutoDownloadService;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.constant.NaviConsts;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.util.Initializer;
import jp.ralnovio.abook.abv.ui.common.vo.ContentMyList;
import jp.ralnovio.abook.abv.ui.home.activity.ChangePasswordActivity;
import jp.ralnovio.abook.abv.ui.home.activity.LoginActivity;
import jp.ralnovio.abook.abv.ui.home.activity.MCMLoginActivity;
import jp.ralnovio.abook.abv.ui.home.helper.ABookPermissionHelper;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.signage.activity.InteractiveReadyActivity;
import jp.ralnovio.abook.abv.ui.signage.activity.ReadySlideShowActivity;
import jp.ralnovio.abook.abv.ui.signage.view.PdfImageSizeSettingView;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.StringUtil;

/**
 * Subclasses get the lifecycle hooks onClickHomeButton, onApplicationBroughtFromBackground and
 * onPasswordChanged, which are empty here and run only when the flows in this class reach them.
 */
public abstract class ABVActivity extends Activity {

	private static final String TAG = "ABVActivity";
	
	/**
	 * Public string keys that callers use for intent extras and bundle entries passed between
	 * activities.
	 */
	public static final String CID = "cid";
	public static final String URL = "url";
	public static final String MESSAGE = "message";
	public static final String PAGE = "page";
	public static final String IS_STREAMING  = "isStreaming";
	public static final String IMPORT_ABK_PATH = "importAbkPath";
	public static final String PASSWORD = "password";

	// カメラ撮影画像の保存先
	protected Uri imageUri;

	// Layout params
	protected static final int FP = ViewGroup.LayoutParams.FILL_PARENT;
	/**
	 * Short aliases for layout-parameter constants, used when subclasses build views in code.
	 */
	protected static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	protected static final int R_FP = RadioGroup.LayoutParams.FILL_PARENT;

	/**
	 * Spinner dialog built once in onCreate; showProgressPopup does nothing while it is null or
	 * already showing.
	 */
	protected ProgressDialog progressDialog = null;
	/**
	 * Horizontal bar dialog with a maximum of 100, so callers report progress as a percentage; it
	 * is public so outside code can update it.
	 */
	public ProgressDialog progressDialogHorizontal = null;
	/**
	 * Created when the activity is constructed on the main thread, so every Runnable posted to it
	 * runs on the UI thread even if it was posted from a worker.
	 */
	protected Handler handler = new Handler();
	/**
	 * Non-null only between registerHomeButtonReceiver and the next onPause, which unregisters it
	 * and clears it.
	 */
	private HomeButtonReceiver mHomeButtonReceiver;

	/**
	 * Static, so one logic instance is shared by every activity in the process.
	 */
	protected static ContentLogic contentLogic = AbstractLogic.getLogic(ContentLogic.class);
	/**
	 * The single alert dialog this activity owns; showAlertDialog replaces it and onPause
	 * dismisses it.
	 */
	protected AlertDialog mAlertDialog = null;

	/**
	 * Static flags shared by all activities: whether the recorded visible activity has window
	 * focus, and whether that activity was stopped and no activity has regained focus yet.
	 */
	private static boolean IsAppVisible = false;
	private static boolean IsAppPaused = false;
	/**
	 * Process-wide flag set in onCreate and onResume and cleared in onPause, read through the
	 * static isVisible().
	 */
	private static boolean isVisible = false;

	/**
	 * Not called from onCreate; subclasses must call it, and call it again after each resume,
	 * because onPause unregisters the receiver.
	 */
	protected void registerHomeButtonReceiver(){
		Logger.i(TAG, "[registerHomeButtonReceiver]");
		mHomeButtonReceiver = new HomeButtonReceiver();
		IntentFilter homeFilter = new IntentFilter();
		homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(mHomeButtonReceiver, homeFilter);
	}

	/**
	 * The system calls this when the user leaves on purpose, such as by pressing Home, so the
	 * leave time is stored here as well as in onDestroy.
	 */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		Logger.i(TAG, "onUserLeaveHint");
		saveLeaveAppTime();
	}

	protected void onClickHomeButton(){
		Logger.d(TAG, "[onClickHomeButton]");
	}

	/**
	 * Appends the concrete subclass name so the log shows which screen opened or closed a dialog.
	 */
	private void printLog(String mes) {
		Logger.d(TAG, "%s:%s", "" + mes, "" + getClass().getName());
	}

	public void showProgressView(String message) {
		// Closes any open spinner or bar synchronously first, so only the horizontal bar is left
		// on screen.
		_closeProgressPopup();
		if (isFinishing()) {
			return;
		}
		// A bar that is already showing keeps its old message, because the new message is applied
		// only when it is shown.
		if (progressDialogHorizontal != null && !progressDialogHorizontal.isShowing()) {
			if (message != null) {
				progressDialogHorizontal.setMessage(message);
			}
			progressDialogHorizontal.show();
			Logger.d(TAG,"-------------------------progressDialogHorizontal show");
		}
	}


	/**
	 * Message null keeps whatever text the dialog had before; a finishing activity shows nothing,
	 * since a dialog cannot attach to a closing window.
	 */
	public void showProgressPopup(String message) {
		if (isFinishing()) {
			return;
		}
		if (progressDialog != null && !progressDialog.isShowing()) {
			Logger.d(TAG, "-------------------------showProgressPopup");
			printLog("showProgressPopup");
			if (message != null) {
				progressDialog.setMessage(message);
			}
			progressDialog.show();
		}
	}

	/**
	 * Shows the spinner with the default progress text from resources.
	 */
	public void showProgressPopup(){
		showProgressPopup(getResources().getString(R.string.progress));
	}

	public void closeProgressPopup() {
		// Posted to the main-thread handler, so worker threads can call this safely and the
		// dismiss runs after any show already queued.
		handler.post(new Runnable() {

			@Override
			public void run() {
				_closeProgressPopup();
			}
		});
	}

	/**
	 * Dismiss failures are only logged, so a dialog whose window is already gone cannot crash the
	 * caller.
	 */
	private void _closeProgressPopup() {
		if (progressDialog != null && progressDialog.isShowing()) {
			printLog("closeProgressPopup");
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				Logger.e(TAG, "_closeProgressPopup error. " + e.toString());
			}
		}
		if (progressDialogHorizontal != null && progressDialogHorizontal.isShowing()) {
			printLog("closeProgressPopup progressDialogHorizontal");
			try {
				// The bar is reset to 0 before it is dismissed, so the next showProgressView
				// starts at zero instead of at the last percentage.
				progressDialogHorizontal.setProgress(0);
				progressDialogHorizontal.dismiss();
			} catch (Exception e) {
				Logger.e(TAG, "_closeProgressPopup error. progressDialogHorizontal error = " + e.toString());
			}
		}
	}

	protected void showAlertDialog(AlertDialog alertDialog){
		// At most one alert shows at a time: an open one is dismissed before the new one replaces
		// it in mAlertDialog.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}

		mAlertDialog = alertDialog;
		mAlertDialog.show();
	}

	private boolean isCurrent() {
		return Thread.currentThread().equals(getMainLooper().getThread());
	}

	private void closeAlertDialog() {
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	/**
	 * The object is handed to ErrorMessage on the UI thread; it may be an error code, an exception
	 * or a plain string, as showToastOnDebug passes.
	 */
	public void handleErrorMessageToast(final Object errorObject) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				ErrorMessage.showErrorMessageToast(ABVActivity.this, errorObject);
			}
		});
	}

	/**
	 * Posted like the toast variant so background tasks can report errors through a dialog.
	 */
	protected void handleErrorMessageDialog(final int titleResId, final ErrorCode errorCode) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				ErrorMessage.showErrorMessageDialog(ABVActivity.this, titleResId, errorCode);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the window is configured so isVisible() already reports true while the
		// subclass finishes its onCreate.
		isVisible = true;

		// requestWindowFeature must run before any content view is set, which is why it comes
		// before subclasses call setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		configureKeepScreen();

		// The database is initialised here, before any subclass code that may query it.
		Initializer.getInstance().initDB();

		// Task logging runs only in debug builds.
		if(Logger.isDebugEnabled()){
			logRunningTaskInfo();
		}
		//ContentMyList の検索フラグを初期化
		ContentMyList.searchFlg = false;

		// Null checks keep existing dialogs if this runs again on the same instance; the getWindow
		// checks skip styling when no window is available.
		if (null == progressDialog) {
			progressDialog = new ProgressDialog(this);

			if (progressDialog.getWindow() != null) {
				progressDialog.setMessage(getResources().getString(R.string.progress));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// 透過
				progressDialog.getWindow().setFormat(PixelFormat.TRANSPARENT);
			}
		}

		if (null == progressDialogHorizontal) {
			progressDialogHorizontal = new ProgressDialog(this);
			if (progressDialogHorizontal.getWindow() != null) {
				progressDialogHorizontal.setIndeterminate(false);
				// A maximum of 100 makes setProgress values read as percentages.
				progressDialogHorizontal.setMax(100);
				progressDialogHorizontal.setCancelable(false);
				progressDialogHorizontal.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// 透過
				progressDialogHorizontal.getWindow().setFormat(PixelFormat.TRANSPARENT);
			}
		}

		// 回転対応
		setFixedOrientation(false);
	}

	/**
	 * True only when the system auto-rotate setting is 1 and the app preference fixOrientation is
	 * 0; if the setting is missing, the exception is logged and the result is false.
	 */
	protected boolean isRotatable() {
		boolean isRotatable = false;
		try {
			// Example: auto-rotate on (1) with the preference at 1 (landscape) gives false, so the
			// screen does not follow the sensor.
			if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1
					&& PreferenceHelper.getInstance().getFixOrientation() == 0) { // 0:Current
				isRotatable = true;
			}
		} catch (SettingNotFoundException e) {
			Logger.e(TAG, "onCreate error.", e);
		}

		return isRotatable;
	}

	/**
	 * When the service option enables auto-lock, the keep-screen-on flag is cleared so the device
	 * can sleep; otherwise the screen stays on while this activity is shown.
	 */
	protected void configureKeepScreen() {
		// 自動ロック利用時はスクリーン常時ONを解除
		if (ABVDataCache.getInstance().serviceOption.isUseAutoLock()) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			// スクリーン常時ON
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Logs at most 10 running tasks, each with its id, base and top activity and activity counts;
	 * onCreate calls it only in debug builds.
	 */
	public void logRunningTaskInfo(){

		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

		// アクティブタスク一覧を取得する
		List<ActivityManager.RunningTaskInfo> rt = am.getRunningTasks(10);

		for (final Iterator<RunningTaskInfo> i = rt.iterator(); i.hasNext();) {
			final RunningTaskInfo runningTaskInfo = i.next();
			int numActivities = runningTaskInfo.numActivities;
			int taskId = runningTaskInfo.id;
			int numRunning = runningTaskInfo.numRunning;
			String topActivityName = runningTaskInfo.topActivity.getClassName();
			String baseActivityName = runningTaskInfo.baseActivity.getClassName();
			Logger.v(TAG, String.format("RunningTaskInfo ID[%3d] ROOT[%30s] num[%2d] run[%2d] TOP[%30s]", taskId, baseActivityName, numActivities, numRunning, topActivityName));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Announces that a screen is in the foreground; onPause sends the matching off broadcast,
		// so listeners see on/off pairs as screens change.
		sendBroadcast(new Intent("jp.ralnovio.abook.saas.signage.on"));

		// Records this class as the visible activity; onStop and onWindowFocusChanged act only
		// when the record names their own class.
		getABVUIDataCache().visibleActivityName = getClass().getName();

		isVisible = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dialogs are dismissed on pause so they do not outlive the window they belong to.
		sendBroadcast(new Intent("jp.ralnovio.abook.saas.signage.off"));

		closeAlertDialog();

		isVisible = false;

		// The receiver is unregistered on every pause, so home-button events reach only the
		// activity in the foreground.
		if (mHomeButtonReceiver != null) {
			unregisterReceiver(mHomeButtonReceiver);
			mHomeButtonReceiver = null;
		}
	}

	/**
	 * Starts the activity first and then applies the transition animation chosen by the NaviConsts
	 * value.
	 */
	protected void startActivity(Intent intent, NaviConsts naviConsts) {
		super.startActivity(intent);
		ActivityHandlingHelper.transitionNavi(this, naviConsts);
	}

	protected void startActivityForResult(Intent intent, int requestCode, NaviConsts naviConsts) {
		super.startActivityForResult(intent, requestCode);
		ActivityHandlingHelper.transitionNavi(this, naviConsts);
	}

	/**
	 * The warning suppression covers the raw Constructor type used in setMenuBackground.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		setMenuBackground(menu);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Restyles the legacy options menu by reflection: a layout factory paints the icon menu view
	 * black, then each item's view gets white text.
	 */
	protected void setMenuBackground(Menu menu) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A LayoutInflater accepts a factory only once, so the factory is installed only when none
		// is set yet.
		if (inflater.getFactory() == null) {
			inflater.setFactory(new Factory() {

				@Override
				public View onCreateView(String name, Context context, AttributeSet attrs) {
					// Only the internal icon menu view is intercepted; returning null for every
					// other name lets the inflater create those views as usual.
					if (name.equals("com.android.internal.view.menu.IconMenuView")) {
						try {
							// タイトルバー部分の色を黒に
							Class<?> clazz = getClassLoader().loadClass("com.android.internal.view.menu.IconMenuView");
							Constructor constructor = clazz.getConstructor(new Class[] { Context.class, AttributeSet.class });
							Object view = constructor.newInstance(context, attrs);

							// The view is built through its (Context, AttributeSet) constructor by
							// reflection; if any reflective step fails, the warning is logged and
							// null falls back to normal inflation.
							if (view instanceof View) {
								((View) view).setBackgroundColor(Color.BLACK);
								return ((View) view);
							}
						} catch (ClassNotFoundException e) {
							Logger.w(TAG, e);
						} catch (SecurityException e) {
							Logger.w(TAG, e);
						} catch (NoSuchMethodException e) {
							Logger.w(TAG, e);
						} catch (IllegalArgumentException e) {
							Logger.w(TAG, e);
						} catch (InstantiationException e) {
							Logger.w(TAG, e);
						} catch (IllegalAccessException e) {
							Logger.w(TAG, e);
						} catch (InvocationTargetException e) {
							Logger.w(TAG, e);
						}
					}

					return null;
				}

			});
		}

		// Each item's getItemView is called by reflection with index 0 and no parent; its result
		// is cast to TextView and recoloured.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			try {
				Method method;
				// A missing method throws NoSuchMethodException, which is ignored without logging,
				// so devices without this method keep their default colours.
				method = item.getClass().getDeclaredMethod("getItemView", int.class, ViewGroup.class);
				method.setAccessible(true);

				// アクションアイテムの文字色を白に
				TextView textView = (TextView) method.invoke(item, 0, null);
				textView.setTextColor(Color.WHITE);
			} catch (SecurityException e) {
				Logger.w(TAG, e);
			} catch (NoSuchMethodException e) {
				// 文字色変更できない端末では何もしない
			} catch (IllegalArgumentException e) {
				Logger.w(TAG, e);
			} catch (IllegalAccessException e) {
				Logger.w(TAG, e);
			} catch (InvocationTargetException e) {
				Logger.w(TAG, e);
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Back finishes the activity with a right-to-left slide and consumes the key; no other key
		// is handled and super is not called.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			super.finish();
			overridePendingTransition(R.anim.viewin_right_to_left, R.anim.viewout_right_to_left);
			return true;
		}

		return false;
	}

	/**
	 * On low memory the exception handler is notified, and if the auto-restart preference is on,
	 * the app restarts after a toast.
	 */
	@Override
	public void onLowMemory() {

		Logger.d(TAG, "\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605");
		Logger.w(TAG, "\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u3000onLowMemory\u3000\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605");
		Logger.d(TAG, "\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605");

		ABVUncaughtExceptionHandler.getInstancer().onLowMemory();

		if (PreferenceHelper.getInstance().isAutoRestart()) {

			// 自動再起動設定
			ABVToastUtil.showMakeText(this, getString(R.string.restart_on_low_memory), Toast.LENGTH_LONG);
			// The 3000 ms delay gives the toast time to be read before restartApplication runs.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ABVActivity.this.getABVApplication().getABVApplicationHelper().restartApplication();
				}
			}, 3000);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Only the activity recorded as visible marks the app as paused, so stopping a screen
		// behind it does not count as leaving the app.
		String activityName = getABVUIDataCache().visibleActivityName;
		if(getClass().getName().equals(activityName)){

			IsAppPaused = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each time an activity is destroyed, the leave time is overwritten too, so the stored
		// value is the latest time any screen closed.
		saveLeaveAppTime();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// Example: after Home, the visible screen's onStop set IsAppPaused; on return, its focus
		// change posts onApplicationBroughtFromBackground and gaining focus clears the flag.
		String activityName = getABVUIDataCache().visibleActivityName;
		if(getClass().getName().equals(activityName)){

			IsAppVisible = hasFocus;

			// The callback is posted whenever the flag is set, including on focus loss, and the
			// flag is cleared only once focus is gained.
			if(IsAppPaused){

				// The Handler is created on the UI thread, so the hook runs after the current
				// focus callback returns.
				new Handler().post(new Runnable(){
					public void run() {
						onApplicationBroughtFromBackground();
					}
				});
			}

			if(IsAppVisible){
				IsAppPaused = false;
			}

		}
	}

	protected void onApplicationBroughtFromBackground(){
	}

	protected void onPasswordChanged(){
	}

	/**
	 * Returns true and opens login when the saved leave time is more than 90 days ago; if
	 * authentication is not required, no time is stored or an exception is logged, it returns
	 * false.
	 */
	protected boolean checkValidAuthTime() {
		//権限が必要なアプリのみチェックを行う
		if (requireAuthentication()) {
			try {
				ContractLogic contractLogic = AbstractLogic.getLogic(ContractLogic.class);

				//非アクティブで有効期限切れが強制される契約の場合
				if (contractLogic.getForceLoginPeriodically()) {
					// -1L is a long literal, so the long overload reads the value stored by
					// saveLeaveAppTime; -1 means no leave time was recorded.
					long longLeaveApp = getUserPref("leaveApp", -1L);

					if (longLeaveApp != -1L) {
						Date dateLeaveApp = new Date(longLeaveApp);

						Date today = new Date(System.currentTimeMillis());

						// Example: left at day D, so compareDate is D+90; a check on D+91 is after
						// it and forces login, while D+90 at an earlier clock time is not.
						Date compareDate = DateTimeUtil.add(dateLeaveApp, DateTimeUtil.DateUnit.Day, 90);

						//非アクティブの有効期間を過ぎた場合、ログイン画面へ遷移する
						if (today.after(compareDate)) {
							// The login-timeout flag makes callLoginActivity use the limit-login
							// sign-out path and keeps this activity open.
							callLoginActivity(false, true, false);
							return true;
						}
					}
				}
			} catch (Exception e) {
					Logger.e("Exception LoginTimeOutCheck", e);
			}
		}
		return false;
	}

	/**
	 * Returns true and opens login when the reference time is later than the last CMS access plus
	 * the contract's offline wait in days.
	 */
	protected boolean checkForceOfflineLogout() {
		//権限が必要なアプリのみチェックを行う
		if (requireAuthentication()) {
			ContractLogic contractLogic = AbstractLogic.getLogic(ContractLogic.class);

			//オフライン期間超過でログアウトが強制される契約の場合
			if (contractLogic.getForceOfflineLogout()) {
				UserAuthenticateLogic logic = AbstractLogic.getLogic(UserAuthenticateLogic.class);
				Date forceLogoutDate = null;

				// Server time is preferred; with no network the device date is used, and any other
				// server error skips the check and returns false.
				try {
					forceLogoutDate = logic.getServerTime();
				} catch (NetworkDisconnectedException e) {
					forceLogoutDate = DateTimeUtil.getCurrentDate();
				} catch (AcmsException e) {
					Logger.e("Exception checkForceOfflineLogout", e);
					return false;
				}

				Date lastCmsAccessDate = ABVDataCache.getInstance().getMemberInfo().lastCMSAccessDate;

				Logger.d(TAG, "checkForceOfflineLogout():lastCmsAccessDate=" + lastCmsAccessDate);

				// Example: last access at day D with a wait of 30 gives a limit of D+30, so a
				// reference time on D+31 signs the user out; a null access date never does.
				if (lastCmsAccessDate != null && forceLogoutDate != null &&
						forceLogoutDate.after(DateTimeUtil.add(lastCmsAccessDate, DateTimeUtil.DateUnit.Day,
								contractLogic.getForceOfflineWait()))) {
						callLoginActivity(false, false, true);
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns true only when a password-change prompt was shown; all failures are logged and give
	 * false.
	 */
	@SuppressWarnings("deprecation")
	protected boolean checkRequiredChangePassword(final OnClickListener cancelListener) {
		//権限が必要なアプリのみチェックを行う
		if(requireAuthentication()){

			try {
				ContractLogic contractLogic = AbstractLogic.getLogic(ContractLogic.class);
				final ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, R.string.pwd_change);
				// None means the contract needs no periodic change, so nothing is shown even
				// though the dialog was already created.
				final SecurityPolicyType changeType = contractLogic.getForcePwChangePeriodically();
				if (changeType == SecurityPolicyType.None) {
					return false;
				}
				UserAuthenticateLogic logic = AbstractLogic.getLogic(UserAuthenticateLogic.class);
				// Only when the server-side check reports Required does the code go on to choose a
				// prompt.
				if (logic.requirePasswordChange() != RequirePasswordChangeCode.Required) {
					return false;
				}
				//パスワード変更の契約による処理の分岐
				ABookAlertDialog tmpDialog = null;
				if (changeType == SecurityPolicyType.Reminder) {
					//定期的に変更通知を行う契約
					//かつ、パスワード変更画面にいるときは表示しない
					if (!contractLogic.isTodayLastAnnounceChangePasswordDate() && !((this instanceof ChangePasswordActivity))) {
						dialog.setMessage(R.string.pwd_change_reminder_message);
						dialog.setNegativeButton(R.string.no, cancelListener);
						tmpDialog = dialog;
					}
				} else if (changeType == SecurityPolicyType.Enforcement) {
					//定期的にパスワード変更をクライアントが必須で行う契約
					dialog.setMessage(R.string.pwd_change_reminder_enforcement_message);
					dialog.setCancelable(false);
					tmpDialog = dialog;
				}

				if (tmpDialog != null) {
					// The positive button replaces the prompt with the entry dialog, passing the
					// cached login id so the enforcement layout can prefill it.
					tmpDialog.setPositiveButton(R.string.pwd_change, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String loginId = ABVDataCache.getInstance().getMemberInfo().loginId;

							showChangePasswordDialog(R.string.pwd_change, changeType, loginId, null, cancelListener);
						}
					});
					// メッセージを表示
					showAlertDialog(tmpDialog);
					// True tells the caller a dialog now has the screen, so it can hold back its
					// own flow.
					return true;
				}

			} catch (Exception e) {
				Logger.e(TAG, "checkRequiredChangePassword failed.", e);
			}
		}
		return false;
	}

	/**
	 * 権限の必要性
	 */
	protected boolean requireAuthentication() {

		// Authentication is needed unless login_mode is 0 or 4 or custom-URI login is enabled;
		// example: login_mode 3 with custom_uri_login 0 gives true.
		return getResources().getInteger(R.integer.login_mode) != 0
				&& getResources().getInteger(R.integer.login_mode) != 4
				&& getResources().getInteger(R.integer.custom_uri_login) == 0;
	}

	/**
	 * messageId goes to createAlertDialog, which lets each retry reopen the dialog with an error
	 * resource (E101–E104) in place of the change-password text.
	 */
	private void showChangePasswordDialog(final int messageId, final SecurityPolicyType changeType, final String loginId, final String oldpw, final OnClickListener cancelListener) {
		final ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, messageId);

		LayoutInflater inflator = getLayoutInflater();
		View setting_password_change = null;
		//パスワード入力画面表示
		switch (changeType) {
		case Reminder:
			setting_password_change = inflator.inflate(R.layout.ac_setting_password_change, null);
			dialog.setView(setting_password_change);
			dialog.setNegativeButton(R.string.no, cancelListener);
			break;

		case Enforcement:
			setting_password_change = inflator.inflate(R.layout.ac_setting_password_change_enforcement, null);
			EditText edtId = (EditText) setting_password_change.findViewById(R.id.edt_id);
			edtId.setText(loginId);
			dialog.setCancelable(false);
			dialog.setView(setting_password_change);
			break;
		default:
			break;
		}

		// The three fields stay null when no layout was inflated; their null checks then give null
		// texts.
		final EditText edtPwdNow = (EditText) (setting_password_change != null ? setting_password_change.findViewById(R.id.edt_pwd_now) : null);
		
		final EditText edtPwdNew = (EditText) (setting_password_change != null ? setting_password_change.findViewById(R.id.edt_pwd_new) : null);
		
		final EditText edtPwdReNew = (EditText) (setting_password_change != null ? setting_password_change
				.findViewById(R.id.edt_pwd_renew) : null);

		// A neutral button is used here; clicking it closes the dialog, so each failure path below
		// opens a new dialog.
		dialog.setNeutralButton(R.string.pwd_change, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String nowPwd = (edtPwdNow != null) ? edtPwdNow.getText().toString() : null;
				String newPwd = (edtPwdNew != null) ? edtPwdNew.getText().toString() : null;
				String newRePwd = (edtPwdReNew != null) ? edtPwdReNew.getText().toString() : null;

				// Checks run in order: empty current, empty new, empty repeat, then mismatch; the
				// first failure reopens the dialog with E101, E102, E103 or E104.
				if (StringUtil.isNullOrEmpty(nowPwd)) {
					showChangePasswordDialog(R.string.E101, changeType, loginId, oldpw, cancelListener);
				} else if (StringUtil.isNullOrEmpty(newPwd)) {
					showChangePasswordDialog(R.string.E102, changeType, loginId, oldpw, cancelListener);
				} else if (StringUtil.isNullOrEmpty(newRePwd)) {
					showChangePasswordDialog(R.string.E103, changeType, loginId, oldpw, cancelListener);
				} else if (!newPwd.equals(newRePwd)) {
					showChangePasswordDialog(R.string.E104, changeType, loginId, oldpw, cancelListener);
				} else {
					try {
						UserAuthenticateLogic logic = AbstractLogic.getLogic(UserAuthenticateLogic.class);
						boolean needRelogin = false;
						// needRelogin is passed as false, and onPasswordChanged runs only when
						// changePassword returns true; a false result reopens nothing.
						if (logic.changePassword(edtPwdNow.getText().toString(), edtPwdNew.getText().toString(), needRelogin)) {

							onPasswordChanged();
						}
					} catch (NetworkDisconnectedException e) {
						Logger.e("NetworkDisconnectedException", e);
						// Each failure shows a toast mapped from the exception and reopens the
						// dialog with the standard title so the user can try again.
						handleErrorMessageToast(ErrorCode.NETWORK);

						showChangePasswordDialog(R.string.pwd_change, changeType, loginId, oldpw, cancelListener);

					} catch (ABVException e) {
						Logger.e("ABVException", e.toString());
						handleErrorMessageToast(ErrorMessage.getErrorCode(e));

						showChangePasswordDialog(R.string.pwd_change, changeType, loginId, oldpw, cancelListener);
					} catch (IllegalArgumentException e) {

						//パスワード規約チェック NG なら、入力エラーに（フォーマットがおかしい）
						Logger.e("IllegalArgumentException", e);
						// IllegalArgumentException is treated as input that fails the password
						// rules, so it maps to E109.
						handleErrorMessageToast(ErrorCode.E109);

						showChangePasswordDialog(R.string.pwd_change, changeType, loginId, oldpw, cancelListener);

					} catch (Exception e) {

						// 変更エラー
						Logger.e("Exception ", e);
						handleErrorMessageToast(ErrorCode.E107);

						showChangePasswordDialog(R.string.pwd_change, changeType, loginId, oldpw, cancelListener);
					}
				}
			}
		});
		showAlertDialog(dialog);
	}

	/**
	 * AC_Loginへ遷移
	 *
	 * @param finishThis
	 *            自身を終了する場合true
	 * @param isLoginTimeOut
	 *            ログインタイムオーバーの場合True
	 * @param isOfflineTimeOut
	 *            オフラインタイムオーバーの場合True
	 */
	protected void callLoginActivity(boolean finishThis, boolean isLoginTimeOut, boolean isOfflineTimeOut) {

		// Sign-out runs only when member info is loaded; any failure is logged and navigation to
		// login still happens.
		try {
			UserAuthenticateLogic logic = AbstractLogic.getLogic(UserAuthenticateLogic.class);
			if (logic.getMemberInfo() != null) {
				// Login timeout takes priority over offline timeout; with neither set, a normal
				// sign-out also stops automatic downloads.
				if (isLoginTimeOut) {
					logic.limitLoginSignoutUser();
				} else if (isOfflineTimeOut) {
					logic.forceSignoutUser();
				} else {
					logic.signoutUser();

					//自動ダウンロードサービス利用の組織サービス：停止
					if (getRInteger(R.integer.download_service_check) == 1) {
						SharedPreferences preference = getSharedPreferences("autodownload_info", MODE_PRIVATE);
						Editor editor = preference.edit();
						editor.clear();
						editor.commit();

						Context applicationContext = getApplicationContext();

						Intent serviceIntent = new Intent(applicationContext, AutoDownloadService.class);
						PendingIntent intent = PendingIntent.getService(applicationContext, -1, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
						alarmManager.cancel(intent);
					}
				}
			}
		} catch (Exception e) {
			Logger.w("signoutUser failed at callLoginActivity", e);
		}
		// For the MCM product code, the session and group query values of an incoming mcm scheme
		// VIEW intent are forwarded to MCMLoginActivity.
		if (ABVEnvironment.getInstance().productCode == ABVProductCode.OllehMCM) {
			//MCM用ログイン画面に遷移
			String s = null;
			String g = null;
			Intent i = getIntent();
			if (Intent.ACTION_VIEW.equals(i.getAction())) {
				Uri u = i.getData();
				if (u != null && "mcm".equals(u.getScheme())) {
					s = u.getQueryParameter("session");
					g = u.getQueryParameter("group");
					Logger.i(TAG, "scheme=%s, g=%s", u.getScheme(), g);
				}
			}
			Intent intent = new Intent(this, MCMLoginActivity.class);
			if (s != null) {
				intent.putExtra("session", s);
			}
			if (g != null) {
				intent.putExtra("group", g);
			}
			// NO_HISTORY keeps the login screen off the back stack once the user moves on from it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			startActivity(intent);
		} else {
			//通常のログイン画面に遷移
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			//カスタムURI遷移のログインID渡し
			if (getRInteger(R.integer.custom_uri_login) != 0) {
				String url_id = null;
				String url_pwd = null;

				Intent i = getIntent();
				if (Intent.ACTION_VIEW.equals(i.getAction())) {
					Uri u = i.getData();
					if (u != null) {
						try {
							// Query values are URL-encoded as UTF-8 before they are passed on as
							// extras.
							String idParam = u.getQueryParameter(getRString(R.string.custom_uri_id));
							url_id = idParam != null ? URLEncoder.encode(idParam, "UTF-8") : null;
						} catch (UnsupportedEncodingException e) {
							Logger.e(TAG, "getLoginIDError", e);
						}
						if (getRInteger(R.integer.custom_uri_login) == 1) {
							try {
								String pwdParam = u.getQueryParameter(getRString(R.string.custom_uri_pwd));
								url_pwd = pwdParam != null ? URLEncoder.encode(pwdParam, "UTF-8") : null;
							} catch (UnsupportedEncodingException e) {
								Logger.e(TAG, "getPasswordError", e);
							}
						}else if(getRInteger(R.integer.custom_uri_login) == 2){
							url_pwd = getRString(R.string.custom_uri_fixed_pwd);
						}
					}
				}
				// Both values are needed; if either is missing, a toast asks the user to log in
				// and the login screen opens without extras.
				if (url_id == null || url_pwd == null) {
					ABVToastUtil.showMakeText(this, getString(R.string.request_login_label), Toast.LENGTH_SHORT);
				} else {
					intent.putExtra("UriOfLoginID",url_id);
					intent.putExtra("UriOfPassword", url_pwd);
				}
			}
			startActivity(intent);
		}

		// Finishing comes after startActivity so the login screen is already queued when this one
		// closes.
		if (finishThis) {
			finish();
		}
	}

	protected ABVUIDataCache getABVUIDataCache() {

		return getABVApplication().getABVUIDataCache();
	}

	public ABVApplication getABVApplication() {
		return ((ABVApplication)getApplication());
	}

	/**
	 * Compares only the screen-size bits of screenLayout with the normal and large size classes.
	 */
	public boolean isNormalSize() {
		return (getResources().getConfiguration().screenLayout &	Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	public boolean isLargeSize() {
		return ((getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	public boolean isOrientationPortrait() {
		return ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT));
	}

	/**
	 * 画面の向きを設定する。
	 * @param useDisplayOrientation trueの時、現在の表示の向きで固定する。falseの時、向きを指定しない。
	 */
	protected void setFixedOrientation(boolean useDisplayOrientation) {

		// Example: in portrait at ROTATION_0 or ROTATION_270, portrait is locked; at ROTATION_90
		// or 180, reverse portrait.
		if (useDisplayOrientation) {
			int displayOrientation = getWindowManager().getDefaultDisplay().getRotation();

			if (isOrientationPortrait()) {
				if (displayOrientation == Surface.ROTATION_0 || displayOrientation == Surface.ROTATION_270) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}
			} else {
				// In landscape, ROTATION_0 or ROTATION_90 locks landscape and other rotations lock
				// reverse landscape; with false the lock is released.
				if (displayOrientation == Surface.ROTATION_90 || displayOrientation == Surface.ROTATION_0) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * Locks portrait only on normal-size screens and leaves larger ones unchanged.
	 */
	protected void setPortraitIfNormal() {
		if (isNormalSize()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	protected void resetOrientation() {
		// Maps the fixOrientation preference: 0 follows the sensor, 1 landscape, 2 portrait, 3
		// reverse portrait; other values leave the current request alone.
		switch (PreferenceHelper.getInstance().getFixOrientation()) {
			case 0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;

			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;

			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;

			case 3:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;

			default:
				break;
		}
	}

	/**
	 * Thin wrappers over Resources so subclasses can fetch typed resources in one call.
	 */
	protected String getRString(int resId) {
		return getResources().getString(resId);
	}

	protected int getRInteger(int resId) {
		return getResources().getInteger(resId);
	}

	protected String[] getRStringArray(int resId) {
		return getResources().getStringArray(resId);
	}

	protected boolean getRBoolean(int resId) {
		return getResources().getBoolean(resId);
	}

	protected Drawable getRDrawable(int resId) {
		return getResources().getDrawable(resId);
	}

	protected int getRColor(int resId) {
		return getResources().getColor(resId);
	}

	protected int getRDimensionSize(int resId) {
		return getResources().getDimensionPixelOffset(resId);
	}

	/**
	 * Scales by density and truncates; example: 3 at density 1.5 gives 4.5 and returns 4, while
	 * getPixelFromDp rounds the same input to 5.
	 */
	protected int convertDensitySize(int size) {

		float density = getResources().getDisplayMetrics().density;
		int result = (int)(size * density);
		return result;
	}

	/**
	 *	アプリ離脱時刻を保存する
	 */
	protected void saveLeaveAppTime(){

		Logger.d(TAG, "saveLeaveAppTime()");

		long longNow = System.currentTimeMillis();

		// Stored as a long in user preferences; checkValidAuthTime reads it back under the same
		// key.
		putUserPref("leaveApp", longNow);
	}

	public void showSimpleAlertDialog(int titleId, int messageId) {
		showSimpleAlertDialog(getString(titleId), getString(messageId));
	}

	/**
	 * Posted 500 ms later on the UI handler so the dialog opens after the current frame work; the
	 * OK button only closes it.
	 */
	protected void showSimpleAlertDialog(final String title, final String body) {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
			    final ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(ABVActivity.this, title, body);
				dialog.setPositiveButton(R.string.ok, null);

				showAlertDialog(dialog);
			}
		}, 500);
	}

	/**
	 * Returns the name of the first account of the queried type, or null when the device has none.
	 */
	protected String getPrimaryAccount() {
		AccountManager manager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
		Account[] accounts = manager.getAccountsByType("com.google");
		String possibleEmail = null;
		if (accounts.length > 0) {
			possibleEmail = accounts[0].name;
		}
		return possibleEmail;
	}

	/**
	 * Static, so callers without an activity reference can ask whether any app screen is in front.
	 */
	public static boolean isVisible() {
		return isVisible;
	}

	/**
	 * Weather is fetched only when the signage and weather options are both on and either today's
	 * date differs from saveTime or no weather list is stored.
	 */
	@SuppressWarnings("deprecation")
	public void getWeatherInfo() {

		final boolean isWeatherUse = ABVDataCache.getInstance().serviceOption.isSignage() && ABVDataCache.getInstance().serviceOption
				.isUseWeatherForecast();
		// saveTime holds the yyyy-MM-dd date of the last successful save, so after a success the
		// same day only an empty list triggers another fetch.
		final SharedPreferences pref = getSharedPreferences("gps_send_time", MODE_PRIVATE);
		String saveTime = pref.getString("saveTime", "");
		final String dateNowStr = DateTimeUtil.toString(new Date(), "yyyy-MM-dd");
		List<WeatherInforJSON.WeatherInforDto> list = AbstractLogic.getLogic(ScheduleLogic.class).getWeatherInforList();
		if (!dateNowStr.equals(saveTime) || list == null || list.isEmpty()) {
			if (isWeatherUse) {
				//位置情報の取得
				LocationManagerUtil location = new LocationManagerUtil(this, new LocationManagerUtil.LocationManagerUtilListener() {
					@Override
					public void onGetLocation(Location location) {
						// The location listener delivers coordinates to setLocationInfo, which
						// stores the weather and date.
						setLocationInfo(pref, dateNowStr, location.getLatitude(), location.getLongitude());
					}

					@Override
					public void onGetLocationFailed() {
						Logger.w(TAG, "onGetLocationFailed");

						// When location fails, the last saved lat/lon strings are used; if either
						// is missing, stored weather is deleted so stale data is not shown.
						String lat = PreferenceUtil.get(getApplicationContext(), "lat", null);
						String lon = PreferenceUtil.get(getApplicationContext(), "lon", null);
						//前回に保存した緯度，経度情報があれば，これを使う．それ以外の場合は天気情報を削除
						if (lat != null && lon != null) {
							Logger.w(TAG, "onGetLocationFailed:" + lat);

							double latitude = Double.parseDouble(lat);
							double longitude = Double.parseDouble(lon);
							setLocationInfo(pref, dateNowStr, latitude, longitude);
						} else {
							AbstractLogic.getLogic(ScheduleLogic.class).deleteWeatherInfor();

						}
					}
				});
				// Nothing is fetched until the location service reports back through one of the
				// two callbacks.
				location.startLocationService();
			}
		}
	}

	/**
	 * Requests weather for the session and coordinates and saves the response; any exception
	 * deletes stored weather instead of leaving partial data.
	 */
	private void setLocationInfo(SharedPreferences pref, String dateNowStr, double latitude, double longitude) {
		try {
			Logger.w(TAG, "setLocationInfo");

			GetWeatherInfoParameters paramGets = new GetWeatherInfoParameters(ABVDataCache.getInstance().getMemberInfo().sid, latitude, longitude);

			AcmsClient acmsClient = AcmsClient.getInstance(ABVDataCache.getInstance().getUrlPath(), ABVEnvironment.getInstance().networkAdapter);
			String weatherInfor = acmsClient.getWeatherInfor(paramGets);
			// Only a non-empty response is saved and stamps today's date; an empty one leaves both
			// the old data and saveTime unchanged.
			if (!weatherInfor.isEmpty()) {
				AbstractLogic.getLogic(ScheduleLogic.class).saveWeatherInfor(weatherInfor);

				SharedPreferences.Editor editor = pref.edit();
				editor.putString("saveTime", dateNowStr);
				editor.commit();
			}
		} catch (Exception e) {
			AbstractLogic.getLogic(ScheduleLogic.class).deleteWeatherInfor();

			Logger.e(TAG, e);
		}
	}

	/**
	 * Starts a background download of standby images and a weather refresh on the UI thread, then
	 * enters signage mode.
	 */
	public void readyToSignageMode() {
		CommonExecutor.execute(new Runnable() {
			@Override
			public void run() {
				AbstractLogic.getLogic(ScheduleLogic.class).downloadStandByPic();
			}
		});

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWeatherInfo();
			}
		});

		// The first time, with no saved pdfImageSize, the image-size picker is shown, and signage
		// starts from its callback once a size is chosen.
		if (PreferenceUtil.userPrefContains(this, "pdfImageSize")) {
			startSignageMode();
		} else {
			//初回のみ最大画質の設定をさせる為、設定画面出す
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PdfImageSizeSettingView imageSizeSettingView = new PdfImageSizeSettingView(ABVActivity.this);
					imageSizeSettingView.showSelectPdfImage(false, new Callback() {
						@Override
						public Object callback(Object Result) {
							startSignageMode();
							return null;
						}
					});
				}
			});
		}
	}

	public void startSignageMode() {
		// Signage mode always starts with admin mode off.
		getABVUIDataCache().setAdminMode(false);
		Intent intent = new Intent();

		// External-monitor mode opens the interactive ready screen; otherwise the slide-show ready
		// screen opens.
		if (PreferenceHelper.getInstance().isExtMonitor()) {
			intent.setClassName(getApplicationContext().getPackageName(), InteractiveReadyActivity.class.getName());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// finishAffinity from API 16 closes every activity in this task; older versions finish
			// only this one.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				finish();
			} else {
				finishAffinity();
			}
		} else {
			intent.setClassName(getApplicationContext().getPackageName(), ReadySlideShowActivity.class.getName());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * The type of the default value picks the overload, so a key must be read with the same Java
	 * type it was written with.
	 */
	protected int getUserPref(String key, int defVal) {
		return PreferenceUtil.getUserPref(this, key, defVal);
	}

	protected String getUserPref(String key, String defVal) {
		return PreferenceUtil.getUserPref(this, key, defVal);
	}

	protected long getUserPref(String key, long defVal) {
		return PreferenceUtil.getUserPref(this, key, defVal);
	}

	protected boolean getUserPref(String key, boolean defVal) {
		return PreferenceUtil.getUserPref(this, key, defVal);
	}

	protected float getUserPref(String key, float defVal) {
		return PreferenceUtil.getUserPref(this, key, defVal);
	}

	/**
	 * Each overload writes one typed value to the per-user preferences through PreferenceUtil.
	 */
	protected void putUserPref(String key, boolean val) {
		PreferenceUtil.putUserPref(this, key, val);
	}

	protected void putUserPref(String key, int val) {
		PreferenceUtil.putUserPref(this, key, val);
	}

	protected void putUserPref(String key, long val) {
		PreferenceUtil.putUserPref(this, key, val);
	}

	protected void putUserPref(String key, String val) {
		PreferenceUtil.putUserPref(this, key, val);
	}

	/**
	 * 設定値の初期化
	 */
	protected void initPrefValue() {
		// Only signage installs get these defaults; other service types leave preferences as they
		// are.
		if (ABVDataCache.getInstance().serviceOption.isSignage()) {
			// サイネージ
			Editor editor = PreferenceUtil.getEditor(this);

			// Wi-Fi接続の切断アラート表示 無し
			editor.putBoolean("wifiAlertEnable", false);
			// fixOrientation below is stored as a string, which resetOrientation reads through
			// PreferenceHelper.
			editor.putBoolean("permissionAccessLocation", true);
			// 繰り返し再生
			editor.putBoolean("repeatablePlay", getResources().getBoolean(R.bool.repeat_default));
			// 画面回転
			editor.putString("fixOrientation", "" + getResources().getInteger(R.integer.fix_orientation_default));
			// マウスカーソル表示 非表示
			editor.putBoolean("cursorEnable", false);
			// 更新時のタップ動作
			editor.putString("tapActionOnUpdate", "2");
			// 配信選択時のタップ動作
			editor.putString("tapActionOnDeliverySelect", "0");
			// バグ報告機能ＯＦＦ
			editor.putBoolean("errorSendEnable", false);

			// commit writes synchronously, so the values can be read as soon as this returns.
			editor.commit();
		}
	}

	/**
	 * For login modes 3 and 4, copies the stored ACMS, download and websocket addresses into the
	 * environment; with no stored record, the environment is unchanged.
	 */
	protected void loadAddressIfSaasGeneral() {
		if(ABVActivity.this.getRInteger(R.integer.login_mode) == 3 ||
				ABVActivity.this.getRInteger(R.integer.login_mode) == 4) {

			AcmsDto acmsDto = AbstractDao.getDao(AcmsDao.class).getAcms();

			if(acmsDto != null) {
				ABVEnvironment.getInstance().acmsAddress = acmsDto.acmsAddress;
				ABVEnvironment.getInstance().downloadServerAddress = acmsDto.downloadServerAddress;
				ABVEnvironment.getInstance().websocketServerHttpUrl = acmsDto.websocketServerHttpUrl;
				ABVEnvironment.getInstance().websocketServerWsUrl = acmsDto.websocketServerWsUrl;

				Logger.i(TAG, "acmsAddress=%s,", ABVEnvironment.getInstance().acmsAddress);
				Logger.i(TAG, "downloadServerAddress=%s,", ABVEnvironment.getInstance().downloadServerAddress);
				Logger.i(TAG, "websocketServerHttpUrl=%s,", ABVEnvironment.getInstance().websocketServerHttpUrl);
				Logger.i(TAG, "websocketServerWsUrl=%s,", ABVEnvironment.getInstance().websocketServerWsUrl);
			}
		}
	}

	/**
	 * Debug-only toast; the first string is a format and any others fill it, so ("%s=%s", "a",
	 * "b") shows "a=b".
	 */
	protected void showToastOnDebug(String... messages) {
		if (messages == null || messages.length == 0) {
			return;
		}

		if (Logger.isDebugEnabled()) {
			String message = messages[0];
			// String.format gets the remaining strings as its varargs array, copied from index 1
			// onward.
			if (messages.length > 1) {
				Object[] subArgs = new String[messages.length - 1];
				System.arraycopy(messages, 1, subArgs, 0, subArgs.length);
				message = String.format(messages[0], subArgs);
			}

			// Posted through the error toast path, which runs on the UI thread.
			handleErrorMessageToast(message);
		}
	}

	/**
	 * With isSelect, camera permission (helper code 2) is checked first; storage permission (code
	 * 0) is always checked, and either failing returns false without opening anything.
	 */
	public boolean startCameraIntent(int requestCode, String title, String type, boolean isSelect) {
		// カメラのパーミッションチェック
		if (isSelect) {
			if (!new ABookPermissionHelper(this, 2, null).checkMultiPermissions(true)) {
				Logger.w(TAG, "startCameraIntent Camera Permission  false");
				return false;
			}
		}

		// ストレージ読み込みのパーミッションチェック
		if (!new ABookPermissionHelper(this, 0, null).checkMultiPermissions(true)) {
			Logger.w(TAG, "startCameraIntent ReadExternalStorage Permission  false");
			return false;
		}

		// PermissionOK
		showCameraOrAlbumSelectView(requestCode, title, type, isSelect);

		// True means the chooser was requested, and for image or video types it was started.
		return true;
	}

	/**
	 * The type is matched case-insensitively to image or video; any other type starts nothing.
	 */
	private void showCameraOrAlbumSelectView(int requestCode, String title, String type, boolean isSelect){
		// アルバム選択
		if(type.toLowerCase().equals("image")) {
			// A chooser wraps a gallery pick; with isSelect, a capture intent is added as an extra
			// choice.
			Intent iniIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			iniIntent.setType("image/*");
			Intent cameraIntent;
			Intent intent = new Intent(Intent.ACTION_CHOOSER);
			intent.putExtra(Intent.EXTRA_INTENT, iniIntent);

			intent.putExtra(Intent.EXTRA_TITLE, title);
			if(isSelect){
				cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, "New Picture");
				values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
				// A MediaStore row is inserted before capture so the camera writes into it;
				// imageUri keeps that target for the caller's activity result.
				imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				intent.putExtra(Intent.EXTRA_INITIAL_INTENTS,new Intent[] { cameraIntent });
			}
			startActivityForResult(intent,requestCode);
		}else if(type.toLowerCase().equals("video")) {
			Intent iniIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			iniIntent.setType("video/*");
			Intent cameraIntent;
			Intent intent = new Intent(Intent.ACTION_CHOOSER);
			intent.putExtra(Intent.EXTRA_INTENT, iniIntent);
			intent.putExtra(Intent.EXTRA_TITLE, title);
			// The video capture intent has no output Uri, so the result arrives through the
			// returned intent.
			if(isSelect) {
				cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
			}
			startActivityForResult(intent,requestCode);
		}
	}

	public boolean checkMicPermission() {
		// マイクのパーミッションチェック
		if (!new ABookPermissionHelper(this, 3, null).checkMultiPermissions(true)) {
			// Audio permission uses helper code 3; false means it is not granted yet.
			Logger.w(TAG, "checkMicPermission Audio Permission  false");
			return false;
		}
		return true;
	}

	/**
	 * Listens for ACTION_CLOSE_SYSTEM_DIALOGS, which the system sends when the Home key dismisses
	 * system dialogs, and forwards each one to onClickHomeButton.
	 */
	private class HomeButtonReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			onClickHomeButton();
		}
	}

	/**
	 * Adds 0.5 before the int cast to round; example: 10 dp at density 1.5 gives 15.5 and returns
	 * 15.
	 */
	public int getPixelFromDp(int dp) {

		return (int) (dp
				* getResources().getDisplayMetrics().density
				+ 0.5f);
	}
}
