/*
 * Drives the home screen's content list. It picks a list helper for the selected side menu (all
 * content, group, genre, my folder, my data or publisher), rebuilds the visible list through
 * ReloadHandler, and offers sort, filter, location, edit and folder dialogs. These dialogs write
 * their choices into the UI data cache returned by getABVUIDataCache() and then reload. Background
 * refreshes and downloads report back through onRefreshedContent and the download callbacks, which
 * move their work onto the UI thread. In the Reader build it also imports abk or zip files,
 * fetches default content, and turns message broadcasts into share-key downloads. On normal-size
 * screens every view lookup goes through the side drawer, so the drawer has to exist before any
 * view is searched.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsMessageJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.reader.ReaderContentJSON;
import jp.ralnovio.abook.abv.bl.acms.type.ContentSortingType;
import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.ExceptionHandler;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.SortDirection;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContractDao;
import jp.ralnovio.abook.abv.bl.data.dao.FolderDao;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.download.ContentImporter;
import jp.ralnovio.abook.abv.bl.download.ContentZipDownloadNotification;
import jp.ralnovio.abook.abv.bl.download.ReaderContentDownloader;
import jp.ralnovio.abook.abv.bl.dto.CategoryDto;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.ContractDto;
import jp.ralnovio.abook.abv.bl.dto.FolderDto;
import jp.ralnovio.abook.abv.bl.dto.GroupDto;
import jp.ralnovio.abook.abv.bl.dto.ServiceOptionDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.bl.logic.FolderLogic;
import jp.ralnovio.abook.abv.bl.logic.ScheduleLogic;
import jp.ralnovio.abook.abv.bl.repo.RepoClient;
import jp.ralnovio.abook.abv.bl.websocket.MeetingManager;
import jp.ralnovio.abook.abv.cl.beacon.BeaconIntentService;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.cl.util.AndroidStringUtil;
import jp.ralnovio.abook.abv.cl.util.LocationManagerUtil;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVUIActivity;
import jp.ralnovio.abook.abv.ui.common.activity.ShowPushMessageDailogActivity;
import jp.ralnovio.abook.abv.ui.common.appinfo.AppDefType.SideMenuType;
import jp.ralnovio.abook.abv.ui.common.appinfo.options.Options;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.helper.BillingHelper;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.util.SystemServiceUtil;
import jp.ralnovio.abook.abv.ui.common.view.ABVFolderView;
import jp.ralnovio.abook.abv.ui.common.view.ABVListDialog;
import jp.ralnovio.abook.abv.ui.common.view.ABVPopupListWindow;
import jp.ralnovio.abook.abv.ui.common.view.ABookSideDrawer;
import jp.ralnovio.abook.abv.ui.common.vo.ContentMyList;
import jp.ralnovio.abook.abv.ui.home.adapter.ContentCheckListTypeItem;
import jp.ralnovio.abook.abv.ui.home.adapter.ContentChoiceAdapter;
import jp.ralnovio.abook.abv.ui.home.adapter.FolderChoiceAdapter;
import jp.ralnovio.abook.abv.ui.home.adapter.HierarchyGroupListAdapter;
import jp.ralnovio.abook.abv.ui.home.adapter.MyDataMenuAdapter;
import jp.ralnovio.abook.abv.ui.home.helper.ABookPermissionHelper;
import jp.ralnovio.abook.abv.ui.home.helper.AbstractContentListHelper;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.home.helper.CategoryContentListHelper;
import jp.ralnovio.abook.abv.ui.home.helper.ContentDownloadByQRCodeHelper;
import jp.ralnovio.abook.abv.ui.home.helper.ContentListHelper;
import jp.ralnovio.abook.abv.ui.home.helper.FolderContentListHelper;
import jp.ralnovio.abook.abv.ui.home.helper.GroupContentListHelper;
import jp.ralnovio.abook.abv.ui.home.helper.HomeContentListHelper;
import jp.ralnovio.abook.abv.ui.home.helper.MyDataHelper;
import jp.ralnovio.abook.abv.ui.home.helper.PanoViewHelper;
import jp.ralnovio.abook.abv.ui.home.helper.PublisherContentListHelper;
import jp.ralnovio.abook.abv.ui.see.activity.CreateCallEventActivity;
import jp.ralnovio.abook.abv.ui.see.activity.ListSeeRoomActivity;
import jp.ralnovio.abook.abv.ui.see.helper.SeeModeManager;
import jp.ralnovio.adf.net.http.HttpDownloadSimpleNotification;
import jp.ralnovio.adf.net.http.HttpDownloadState;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.adf.util.StringUtil;

import net.lingala.zip4j.exception.ZipException;

/**
 * The menu, sort index, content types, location type and view mode live in the UI data cache and
 * survive this activity. The fields below hold view references and state that lasts only while the
 * screen is shown.
 */
public class HomeUIActivity extends ABVUIActivity {
	private static final String TAG = "HomeUIActivity";
	
	private Context mContext = this;
	/** コンテンツリスト表示用のHelper、メニュー選択毎に変化 */
	private AbstractContentListHelper mListHelper = null;
	/**
	 * Contents checked in edit mode. The content-checked listener set in setContentListView fills
	 * it, onCreate restores it from the saved state, and ReloadHandler reapplies it.
	 * refreshContentList and a finished batch download clear it.
	 */
	private List<ContentDto> mCheckedContentList;
	/**
	 * True while edit mode is on. onClickSideMenu and onClickSideMenuKpc ignore taps while it is
	 * set, and onSaveInstanceState carries it across recreation so ReloadHandler can re-enter edit
	 * mode.
	 */
	private boolean mEditModeFlag;
	/**
	 * Edit toolbar icons. The content-checked listener enables or greys out move, delete and
	 * download after every check change. setEditMode shows or hides share.
	 */
	private ImageView mEditContentMove;
	private ImageView mEditContentDelete;
	private ImageView mEditContentDownload;
	private ImageView mEditContentShare;
	protected FolderDao folderDao = AbstractDao.getDao(FolderDao.class);
	protected FolderLogic folderLogic = AbstractLogic.getLogic(FolderLogic.class);
	/**
	 * The most recent hierarchy or publisher dialog. Each show*Dialog method returns early while
	 * this one is showing, so a second tap cannot stack a second dialog. The folder footer
	 * handlers also dismiss through it.
	 */
	private ABVListDialog mShowDialog;
	/**
	 * Type codes for the current menu. Check box i in the right drawer and row i of the filter
	 * popup map to allContentTypes.get(i), so this list has to line up position by position with
	 * the name array that builds those rows.
	 */
	private ArrayList<Integer> allContentTypes;
	/**
	 * Created only by initNormalSizeLayoutInfo. It stays null on screens that are not normal size,
	 * which is why every use outside the normal-size paths is guarded by isNormalSize() or a null
	 * check.
	 */
	private ABookSideDrawer mDrawer = null;
	private IntentFilter intentFilter;
	/**
	 * Created in onCreate and registered in onResume only in the Reader build. mReceiverRegistered
	 * stops later resumes from registering it a second time.
	 */
	private HomeUIBroadcastReceiver myReceiver;
	private boolean mReceiverRegistered;
	private RadioGroup mLocationTypeRadioGroup = null;
	/**
	 * Counts change notifications during one refresh. The list is rebuilt on every fifth one
	 * instead of every one.
	 */
	private int mRefreshCount = 0;
	/**
	 * Set for 2000 ms after the first back press. A second back press inside that window sends the
	 * task to the back.
	 */
	private boolean mAppFinishFlg = false;
	/**
	 * Sort row picked in the right drawer but not yet applied. The drawer's apply button saves it
	 * into the cache.
	 */
	private int mCheckedSortIndex = 0;
	/**
	 * True while a master transfer or abk import is running. ReloadHandler then leaves the
	 * progress popup open, so a list reload does not hide the progress of the longer job.
	 */
	private boolean startImport;
	
	public class HomeUIBroadcastReceiver extends WakefulBroadcastReceiver {
		/**
		 * Runs on the main thread for each message broadcast. The share key sent for download is
		 * the "major" extra followed by the "minor" extra. The intent is handed to
		 * BeaconIntentService when there is no network, or when a dialog already covers this
		 * screen.
		 */
		public synchronized void onReceive(Context context, Intent intent) {
			String major = intent.getStringExtra("major");
			String minor = intent.getStringExtra("minor");
			// Plain string concatenation: major "A1" and minor "07" give the key "A107".
			final String shareKey = major + minor;
			
			if(ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()==false){
				//Network disconnected: hand over to the beacon service
				Intent ib = intent.setComponent(new ComponentName(context.getPackageName(), BeaconIntentService.class.getName()));
		        startWakefulService(context, ib);
			}else{
				// Clears the inherited urlPassword before a new share-key download starts, as
				// onClickContentAdd also does.
				urlPassword = null;
				if(isHomeAcitivityForground(context)){
					if(mAlertDialog  != null && mAlertDialog.isShowing()){
						//A dialog is showing: hand over to the beacon service
						Intent ib = intent.setComponent(new ComponentName(context.getPackageName(), BeaconIntentService.class.getName()));
						startWakefulService(context, ib);
					}else{
						// The last argument is 2 for keys that arrive by broadcast. Keys typed
						// into the share-key dialog pass 1.
						callContentDownload(getRString(R.string.repository_fqdn), shareKey, false, 2);
					}
				}else{
					//Home is not in the foreground
					ABVToastUtil.showMakeText(context, getRString(R.string.receive_message) + "(" + shareKey + ")", Toast.LENGTH_SHORT);
					// When the home screen is not on top, a showing dialog is dismissed, the
					// intent is passed to the service and the download is still started here.
					if(mAlertDialog  != null && mAlertDialog.isShowing()){
						mAlertDialog.dismiss();
					}
					Intent ib = intent.setComponent(new ComponentName(context.getPackageName(), BeaconIntentService.class.getName()));
					startWakefulService(context, ib);
					
					callContentDownload(getRString(R.string.repository_fqdn), shareKey, false, 2);
				}
			}
		}

		/**
		 * Compares the top activity of the most recent task with this package and with
		 * HomeUIActivity. It returns false for an empty task list, for another app's activity on
		 * top, or for another activity of this app on top.
		 */
		private boolean isHomeAcitivityForground(Context context) {
			ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> mRecentTaskInfos = mActivityManager.getRunningTasks(1);
			if(mRecentTaskInfos.size() > 0){
				ActivityManager.RunningTaskInfo mActivityManager2 = mRecentTaskInfos.get(0);
				ComponentName componentName = mActivityManager2.topActivity;
				if(componentName.getPackageName().equals(context.getPackageName())){
					if(componentName.getClassName().equals(HomeUIActivity.class.getName()) == true){
						//HomeUIActivity is in foreground
						return true;
					}else{
						//HomeUIActivity is not in foreground
						return false;
					}
				} else {
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * Sets up the screen in a fixed order. The layout and, on normal size, the drawer come first,
	 * because the overridden findViewById searches the drawer. The menu, toolbar, list helper and
	 * filters follow, then the intent extras (shortcut, share URL, abk import, push data) are
	 * acted on.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.i(TAG, "onCreate:start");
		super.onCreate(savedInstanceState);
		// Without a prior pass through the main activity the app state is not ready, so the user
		// is sent to the splash screen. The early return leaves myReceiver null, which onDestroy
		// checks.
		if (!getABVApplication().isMainActivityCalled()) {
			Logger.w(TAG, "main activity is not called. move to splash.");
			Intent intent = new Intent(this, SplashScreenActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			finish();
			return;
		}
		// Restores edit mode and its checked contents after recreation, then removes the keys so
		// the same Bundle does not restore them twice.
		if (savedInstanceState != null) {
			List<ContentDto> list = (List<ContentDto>) savedInstanceState.getSerializable("CheckedContentList");
			mCheckedContentList = list;
			boolean bool = savedInstanceState.getBoolean("EditModeFlag");
			mEditModeFlag = bool;
			savedInstanceState.remove("CheckedContentList");
			savedInstanceState.remove("EditModeFlag");
		}
		// In payment mode the billing helper starts, and the subscription product id is taken from
		// the user preference that onPause writes when the environment does not already hold one.
		if(ABVDataCache.getInstance().serviceOption.isPayment()){
			BillingHelper.getInstance().init(this);
			if(ContentDownloader.getInstance().account == null){
				ContentDownloader.getInstance().account = SystemServiceUtil.getPrimaryAccount(this);
			}
			if(StringUtil.isNullOrEmpty(ABVEnvironment.getInstance().allSubscriptionProductId)){
				ABVEnvironment.getInstance().allSubscriptionProductId = PreferenceUtil.getUserPref(this, "allSubscriptionProductId", null);
			}
		}
		allContentTypes = getContentTypeList(true);
		setContentView(R.layout.ac_content_home);
		// On normal size the drawer is built before any lookup. Tapping the title reopens the
		// picker dialog of the current hierarchical menu.
		if(isNormalSize()){
			// initialize of overall screen
			initNormalSizeLayoutInfo();
			TextView titleBar = (TextView)findViewById(R.id.main_title);
			titleBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int selectedMenu = getSelectedHomeMenuResourceId();
					if(selectedMenu == R.id.menu_group){
						showGroupDialog(false);
					}else if(selectedMenu == R.id.menu_category){
						showCategoryDialog(false);
					}else if(selectedMenu == R.id.menu_myfolder){
						showFolderDialog(false);
					}else if(selectedMenu == R.id.menu_publisher){
						showPublisherDialog(false);
					}
				}
			});
		}else{
		// initialize of overall screen
			initLayoutInfo();
		}
		setToolbarTitle(getABVUIDataCache().getSelectedHomeMenu());
		setMenuVisable();
		mLocationTypeRadioGroup = (RadioGroup) findViewById(R.id.segment_group);
		//Toolbar initialization
		if(Options.getInstance(this).getHomeLeftMenu() == 0 && isNormalSize()){
			mRefreshImage = (ImageView) findViewById(R.id.toolbar_refresh);
		}else{
			mRefreshImage = (ImageView) findViewById(R.id.menu_refresh);
		}
		mUpdatedDate = (TextView) findViewById(R.id.update_date);
		mLoadingText = (TextView) findViewById(R.id.loading_text);
		//Content display initialization
		mListHelper = getListHelper();

		mEditContentMove = (ImageView) findViewById(R.id.edit_content_move);
		mEditContentDelete = (ImageView) findViewById(R.id.edit_content_delete);
		mEditContentDownload = (ImageView) findViewById(R.id.edit_content_download);
		mEditContentShare = (ImageView) findViewById(R.id.edit_content_share);
		// Reapplies the stored location type to the radio group. This also writes it back into the
		// cache.
		checkContentLocationType(getABVUIDataCache().getContentLocationType());
		
		if(getRInteger(R.integer.hide_delete_content) == 1){
			mEditContentDelete.setVisibility(View.GONE);
		}
		
		if (!Options.getInstance(this).getIsEnableQRCodeFlag()) {
			findViewById(R.id.icon_qrcode).setVisibility(View.GONE);
		}
		
		// Marks the stored menu's toggle as selected. Only toggle buttons get the checked state
		// and highlight colour.
		View btnMenuType = findViewById(getSelectedHomeMenuResourceId());
		if(btnMenuType instanceof ToggleButton){
			ToggleButton tb = (ToggleButton)btnMenuType;
			tb.setChecked(true);
			tb.setTextColor(getResources().getColor(R.color.text_menu_select));
		}
		
		// Reopen the dashboard if it was the selected menu.
		if (getABVUIDataCache().isSelectedDashboardMenu()) {
			Logger.d(TAG, "show DashboardActivity");
			Intent newIntent = new Intent(this, DashboardActivity.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(newIntent);
		}
		//filter initialization.
		checkContentType();
		//Display content 
		updateLastUpdateTime(getABVUIDataCache().lastUpdateTime);
		initContentListView();
		if (!getABVUIDataCache().isContentLocationTypeEnable()) {
			//Scroll the side menu to the my data menu
			setOnSelectedMyDataMenu();
		}
		//Open the content passed by a shortcut.
		long cid = getIntent().getLongExtra("cid", 0);
		if (cid != 0 && !ABVDataCache.getInstance().serviceOption.isPayment()) {
			int page = getIntent().getIntExtra("page", 0);
			openContent(cid, page);
		}
		
		//Open the content of a shared URL.
		String url = getIntent().getStringExtra("url");
		String password = getIntent().getStringExtra("password");
		String message = getIntent().getStringExtra("message");
		if (url != null) {
			contentOpenByShareUrl(url, password, message, false);
		}
		
		// abk or zip import runs on the shared executor because it reads and unpacks files.
		// Failures are logged, and a toast is posted back to the UI thread through the handler.
		final String importAbkPath = getIntent().getStringExtra("importAbkPath");
		if (importAbkPath != null && ABVEnvironment.getInstance().isReader) {
			CommonExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						importAbk(importAbkPath);
					} catch (Exception e) {
						Logger.e(TAG, "importFromAbk failed.", e);
						handler.post(new Runnable(){
							@Override
							public void run() {
								ABVToastUtil.showMakeText(HomeUIActivity.this, getString(R.string.ERROR), Toast.LENGTH_SHORT);
							}
						});
					}
				}
			});
		}
		
		// download default content
		if (ABVEnvironment.getInstance().isReader
				&& !PreferenceUtil.getUserPref(this, "downloadedDefaultContent", false)) {
			showProgressPopup();
			CommonExecutor.execute(new Runnable() {
				@Override
				public void run() {
					downloadDefaultContent();
					closeProgressPopup();
				}
			});
		}

		// Only built here. Registration happens in onResume because it is tied to the Reader
		// build.
		myReceiver = new HomeUIBroadcastReceiver();
		intentFilter = new IntentFilter("jp.ralnovio.abook.action.Receive_Message");
		Logger.i(TAG, "onCreate:end");
		
		checkShowPhoneCallPushDialog(getIntent().getExtras());
	}
	
	/**
	 * When the extras carry a non-empty "data" string, all extras are forwarded to the
	 * push-message dialog activity.
	 */
	private void checkShowPhoneCallPushDialog(Bundle data) {
		if (data != null) {
			String phoneCallPushJSON = data.getString("data");
			if (!StringUtil.isNullOrEmpty(phoneCallPushJSON)) {
				Intent showPushMessageIntent = new Intent(this, ShowPushMessageDailogActivity.class);
				showPushMessageIntent.putExtras(data);
				startActivity(showPushMessageIntent);
			}
		}
	}
	
	/**
	 * On normal size the content view lives inside the drawer, so lookups go to mDrawer. It is
	 * final so subclasses cannot bypass this. Calling it before initNormalSizeLayoutInfo on a
	 * normal-size screen would fail because mDrawer is still null.
	 */
	@Override
	public final View findViewById(int resourceId) {
		if (isNormalSize()) {
			return mDrawer.findViewById(resourceId);
		} else {
			return super.findViewById(resourceId);
		}
	}
	
	/**
	 * In payment mode the billing helper gets the first chance at the result. Any request code
	 * other than 10001 then also reaches the base class. A ZXing scan result is passed to the QR
	 * helper, which reads the scanned text.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d("onActivityResult");
		
		if (ABVDataCache.getInstance().serviceOption.isPayment()) {
			if (BillingHelper.getInstance().handleActivityResult(requestCode, resultCode, data)) {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			} else{
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
		
        if(requestCode != 10001) {
        	super.onActivityResult(requestCode, resultCode, data);
        	if(requestCode == IntentIntegrator.REQUEST_CODE) {
        		IntentResult result = IntentIntegrator.parseActivityResult(requestCode,
        				resultCode, data);
        		// parseActivityResult returns null for request codes that do not belong to the
        		// scanner, so only real scan results reach the helper.
        		if(result != null) {
        			ContentDownloadByQRCodeHelper qrCodeHelper = new ContentDownloadByQRCodeHelper(this);
        			qrCodeHelper.showResultQRCode(result.getContents());
        		}
        	}
        }
	}

	@Override
	protected void onResume() {
		Logger.i(TAG, "onResume:start");
		super.onResume();
		// The home-button receiver is registered on every resume. The message receiver is
		// registered once and only in the Reader build.
		registerHomeButtonReceiver();
		if (ABVEnvironment.getInstance().isReader && !mReceiverRegistered) {
			registerReceiver(myReceiver, intentFilter);
			mReceiverRegistered = true;
		}
		if(ABVDataCache.getInstance().serviceOption.isPayment() && BillingHelper.getInstance().requireInit()){
			BillingHelper.getInstance().init(this);
		}
		// A logged-in resume with a widget content id opens that content and returns before any
		// refresh. The extra is removed first so later resumes do not reopen it.
		if (ABVDataCache.getInstance().isLogin()) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				long widgetContentId = extras.getLong("widgetContentId", 0);
				if(widgetContentId != 0){
					Logger.d(TAG, "widgetContentId="+widgetContentId);
					getIntent().removeExtra("widgetContentId");
					openContent(widgetContentId,0);
					return;
				}
			}
			
		}
		setAutoDownload();
		setPublisherAllMenuVisible();
		
		TextView flashingTxt = (TextView)findViewById(R.id.flashingTxt);
		setVisibilityForFlasingView(flashingTxt);
		
		// A refresh is forced when the service-check resource is 1, on first launch, or when the
		// refresh interval has passed. An interval of -1 turns off the time check, so with -1 and
		// no other condition nothing is forced.
		final int contentRefreshInterval = getApplicationContext().getResources().getInteger(R.integer.content_refresh_interval);

		boolean forceNeedRefresh = false;
		if (getRInteger(R.integer.download_service_check) == 1
				|| getABVUIDataCache().isFirstLaunching
				|| (contentRefreshInterval != -1 && contentRefresher.isRefreshDateAfter(contentRefreshInterval)))
		{
			forceNeedRefresh = true;
		}
		
		// The Reader checks the master transfer and, on a forced refresh, deletes contents that
		// can no longer be delivered, then lists their names in one alert. Other builds start a
		// data refresh instead.
		if (ABVEnvironment.getInstance().isReader) {
			checkMasterTransfer();
			
			if (forceNeedRefresh) {
				//delete unusble content
				List<ContentDto> deleteConList = contentLogic
				.deleteUndeliverable(getRString(R.string.repository_fqdn));
				
				if (deleteConList != null && !deleteConList.isEmpty()) {
					StringBuffer contentNames = new StringBuffer();
					for (ContentDto content : deleteConList) {
						contentNames.append(content.contentName + "\n");
					}
		    		showSimpleAlertDialog(
		    				getRString(R.string.confirm),
		    				getRString(R.string.reader_content_expired) + "\n\n"
		    				+ contentNames.toString());
				}
			}
		} else {
			// Other builds read auto-download from the "autoDownload" preference with false as the
			// default, replacing what setAutoDownload just applied.
			ContentDownloader.getInstance().setAutoDownload(PreferenceUtil.get(this, "autoDownload", false));
			if (forceNeedRefresh) {
				Logger.d(TAG, "onResume:dataRefresh");
				// After the forced refresh, isFirstLaunching is cleared so later resumes depend
				// only on the other two conditions.
				dataRefresh(true);
				getABVUIDataCache().isFirstLaunching = false;
			}
		
			// When a refresh is still running from before, the animation restarts and this
			// activity becomes the listener again, because onStop may have removed it.
			if(contentRefresher.isRefreshing()){
				startUpdateAnimation();
				contentRefresher.setContentDownloadListener(this);
			}else{
				stopUpdateAnimation();
			}
		}
		if (PanoViewHelper.getInstance().hasAliveServer()) {
			PanoViewHelper.getInstance().callStopPanoServer();
		}
		Logger.i(TAG, "onResume:end");
		
		//Check the location service
		if (getABVUIDataCache().getPermissionAccessLocation() && (ABVEnvironment.getInstance().isReader
				|| AbstractLogic.getLogic(ContractLogic.class).getUsableReadinglogGps())){
			if(getRInteger(R.integer.usable_location_service) == 1){
				new LocationManagerUtil(this, null).showLoactionServiceAlert();
			}
		}
	}
	
	/**
	 * While the phone view is shown, a "closePhoneView" broadcast asks it to close and the
	 * fullscreen flag that showSeeMenuPopup sets is cleared.
	 */
	@Override
	protected void onClickHomeButton() {
		super.onClickHomeButton();
		if (SeePreferenceHelper.getInstance().isPhoneShowing()) {
			Intent intent = new Intent("closePhoneView");
			intent.putExtra("phoneShowing", SeePreferenceHelper.getInstance().isPhoneShowing());
			sendBroadcast(intent);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	/**
	 * Turns off auto-open after download while the screen is hidden. In payment mode it writes the
	 * subscription product id to the preference, or removes it when empty, so onCreate can restore
	 * it.
	 */
	@Override
	protected void onPause() {
		Logger.i(TAG, "onPause");
		super.onPause();
		((ABVApplication)getApplication()).setAutoOpenAfterDownloadContent(false);
		
		if(ABVDataCache.getInstance().serviceOption.isPayment()){
			SharedPreferences.Editor userPref = PreferenceUtil.getUserEditor(mContext);
			if(StringUtil.isNullOrEmpty(ABVEnvironment.getInstance().allSubscriptionProductId)){
				userPref.remove("allSubscriptionProductId").commit();
			}else{
				userPref.putString("allSubscriptionProductId", ABVEnvironment.getInstance().allSubscriptionProductId).commit();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.d(TAG, "onConfigurationChanged:%s", newConfig.orientation);
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Drops the refresh listener unless the dashboard is now the current activity, so callbacks do
	 * not keep arriving for a screen that is not shown.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(!(ActivityHandlingHelper.getInstance().getCurrentActivity() instanceof DashboardActivity)){
			contentRefresher.setContentDownloadListener(null);
		}
	}

	/**
	 * Cancels any open progress dialog. The receiver is unregistered only when onCreate got far
	 * enough to create it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		if (ABVEnvironment.getInstance().isReader && myReceiver != null) {
			unregisterReceiver(myReceiver);
		}
	}

    /**
     * Back closes an open drawer first. Otherwise the first press shows a toast and a second press
     * within 2000 ms sends the task to the back without finishing it. Both cases consume the key.
     */
    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
        	Logger.d(TAG,"onKeyUp.Back");
			if (isNormalSize() && !mDrawer.isClosed()) {
				mDrawer.closeOpenedDrawer();
				return false;
			}
        	if(mAppFinishFlg){
				saveLeaveAppTime();
        		// Cancels queued downloads on the executor before the task goes to the back. The
        		// name indicates that downloads already in progress are left running.
        		CommonExecutor.execute(new Runnable() {
					@Override
					public void run() {
						ContentDownloader.getInstance().cancelExeptDownloading();
					}
				});
        		moveTaskToBack(true);
        	} else {
        		showEndToast();
        	}
        	return false;
        }
        return super.onKeyUp (keyCode, event);
    }
    
	/**
	 * Saves state only for content-list helpers in edit mode. The checked list is stored only when
	 * it is not empty. onCreate reads both keys back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mListHelper instanceof ContentListHelper) {
		    if (mEditModeFlag) {
				outState.putBoolean("EditModeFlag", true);
				List<ContentDto> checkedList = ((ContentListHelper) mListHelper).getCheckedList();
				if (checkedList.size() > 0) {
					outState.putSerializable("CheckedContentList", (Serializable) checkedList);
				}
			}
		}
	}

	/**
	 * May be called off the UI thread, so the list work is moved to the UI thread with
	 * runOnUiThread.
	 */
	@Override
	public void onRefreshedContent(final boolean isChanged, long lastDownloadTime, Exception e) {
		Logger.d(TAG, "onRefreshedConten:%s", isChanged);
		super.onRefreshedContent(isChanged, lastDownloadTime, e);
		final boolean result = isChanged;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onRefreshedContent(result);
			}
		});
	}
	/**
	 * While a refresh is still running, every fifth change rebuilds the list. For example, eight
	 * changes cause one rebuild and leave the counter at 3. When the refresh ends, the rest of the
	 * method records the fetch date, updates billing, reacts to changed contract options and
	 * rebuilds the list.
	 */
	private void onRefreshedContent(final boolean isChanged) {
		boolean isRefreshing = contentRefresher.isRefreshing(); 
		if(isRefreshing){
			if(isChanged && mListHelper instanceof ContentListHelper){
				mRefreshCount++;
				if(mRefreshCount >=5){
					mRefreshCount = 0;
					refreshContentList();
				}
			}
		}else{
			stopUpdateAnimation();
			// The fetch date is saved only after a successful download. The flag is then reset to
			// true for the next refresh.
			if(ContentDownloader.getInstance().isDownloadSucceeded()){
				AbstractLogic.getLogic(ScheduleLogic.class).updateContentVersionLastFetchDate();
			}
			ContentDownloader.getInstance().setDownloadSucceededFlag(true);

			if(ABVDataCache.getInstance().serviceOption.isPayment()){
				ArrayList<ContentDto> contentList = contentLogic.getContentListWithoutRemoveNoPrice(
						false, null, null, ContentSortingType.DeliveryStartDate, SortDirection.DESC, false, null);
				BillingHelper.getInstance().queryInventory(contentList);
			}
			
			// Compares the contract options cached before the refresh with the current ones. If
			// any one changed, the screen falls back to the content menu, clears the UI cache and
			// shows a notice.
			if(getABVUIDataCache().preIsCatalogEdition != ABVDataCache.getInstance().serviceOption.isCatalogEdition()
					|| getABVUIDataCache().preScale != ABVDataCache.getInstance().serviceOption.getContractScale()
					|| getABVUIDataCache().preDeviceLocationMode != ABVDataCache.getInstance().serviceOption.getDeviceLocationMode()
					|| getABVUIDataCache().preUseGroup != ABVDataCache.getInstance().serviceOption.isUseGroup()
					|| getABVUIDataCache().preUseGenre != ABVDataCache.getInstance().serviceOption.isUseGenre()){//The permission has changed

				//Display the default menu.
				if(getABVUIDataCache().getSelectedHomeMenu() != SideMenuType.MENU_CONTENT){
					if(isNormalSize()){
						mDrawer.findViewById(R.id.menu_content).performClick();
					}else{
						findViewById(R.id.menu_content).performClick();
					}
				}
				//Keep the mac address agreement across the cache clear.
				boolean isAgreeMac = getUserPref("agreeMacInfo", false);
				
				getABVUIDataCache().clear();
				
				//Restore mac address settings.
				putUserPref("agreeMacInfo", isAgreeMac);
				initContentListView();

				ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, getRString(R.string.app_name), getRString(R.string.M006));
				dialog.setPositiveButton(R.string.ok, null);
				showAlertDialog(dialog);
			}
			// Saves the new update time and shows it. The list below is rebuilt only for
			// content-list helpers.
			updateLastUpdateTime(getABVUIDataCache().saveLastUpdateTime());
			
			if(mListHelper instanceof ContentListHelper){
				refreshContentList();
				setMenuVisable();
				//Clear the copy source if that content is no longer in the list.
				if(getABVUIDataCache().srcContentId != -1){
					List<ContentDto> list = contentLogic.getContentList(true, null, null,ContentSortingType.DeliveryStartDate, SortDirection.DESC, ContentMyList.searchFlg, null);
					boolean isDisplay = false;
					for(ContentDto content : list){
						if (content.contentId == getABVUIDataCache().srcContentId){
							isDisplay = true;
							break;
						}
					}
					if(!isDisplay){
						getABVUIDataCache().srcContentId = -1;
					}
				}
			}
		}
	}
	
	/**
	 * Forwards download progress to content-list helpers on the UI thread. A finished download
	 * also sends the widget settings broadcast so the app widget can update.
	 */
	@Override
	public void onDownloadingContentZip(final ContentZipDownloadNotification contentDownloadNotification) {
		super.onDownloadingContentZip(contentDownloadNotification);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mListHelper instanceof  ContentListHelper){
					((ContentListHelper)mListHelper).notifyContentDownload(contentDownloadNotification);
				}
			}
		});
		if (contentDownloadNotification.getDownloadStatus() == DownloadStatusType.Succeeded) {
			sendBroadcastWidget("jp.ralnovio.abook.abv.launcher.android.ABVAppWidgetProvider.SETTING");
		}
	}
	
	/**
	 * A failed detail download closes the progress popup and shows a storage error when the device
	 * is full, or the L120 error otherwise. On success the custom information must be the content
	 * id as a Long, which opens the detail screen.
	 */
	@Override
	public void onDownloadedContentDetail(final HttpDownloadSimpleNotification notification) {
		if (notification.getDownloadState() == HttpDownloadState.failed) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					closeProgressPopup();
					if (ExceptionHandler.isNoSpaceLeftOnDeviceIOException(notification.getError())) {
						handleErrorMessageToast(ErrorCode.STORAGE_ERROR);
					} else {
						handleErrorMessageToast(ErrorCode.L120);
					}
				}
			});
		} else {
			Long contentId = (Long) notification.getCustomInformation();
			contentDetailActivityMove(contentId, HomeUIActivity.class.getName());
		}
	}

	/**
	 * Asks for confirmation, then deletes the one content and rebuilds the list.
	 */
	public void showContentDeleteDialog(final ContentDto contentDto) {
		ABookAlertDialog deleteDialog = AlertDialogUtil.deleteContentAlertDialog(this);
		deleteDialog.setNegativeButton(R.string.cancel, null);
		deleteDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				contentDelete(contentDto);
				
				refreshContentList();
			}
		});
		showAlertDialog(deleteDialog);
	}
	
	/** 
	 * Automatic download
	 */
	private void setAutoDownload(){
		// A stored "autoDownload" preference always wins. Without one, auto-download is on only
		// when service option 73 exists and its value is "2".
		boolean autoDownload = PreferenceUtil.contains(this, "autoDownload") ? PreferenceUtil.get(this, "autoDownload", false) : false;
		if (!PreferenceUtil.contains(this, "autoDownload")) {
			ServiceOptionDto serviceOption = ABVDataCache.getInstance().getServiceOption(73);
			if(serviceOption != null && serviceOption.val.equals("2")){
				autoDownload = true;
			}
		}
		ContentDownloader.getInstance().setAutoDownload(autoDownload);
	}
	
	/**
	 * Display of table of contents
	 * */
	public void showTreeList(){
		// Opens the picker for group, genre or my folder. Any other menu does nothing.
		int selectedMenu = getSelectedHomeMenuResourceId();
		if(selectedMenu == R.id.menu_group){
			showGroupDialog(false);
		}else if(selectedMenu == R.id.menu_category){
			showCategoryDialog(false);
		}else if(selectedMenu == R.id.menu_myfolder){
			showFolderDialog(false);
		}
	}
	
	/**
	 * Closes an open meeting connection before the content opens. The activity starts only when
	 * the handling helper's check accepts the id and page.
	 */
	private void openContent(long contentId, int page) {
		Logger.i(TAG, "openContent:" + contentId);
		if(MeetingManager.getInstance().isConnected()){
			MeetingManager.getInstance().close();
		}
		if (ActivityHandlingHelper.getInstance().checkContent(contentId,page)) {
			ActivityHandlingHelper.getInstance().startContentActivity(contentId, page);
		}
	}
	
	/**
	 * Returns the list helper for the selected home menu.
	 */
	private AbstractContentListHelper getListHelper(){
		// My folder and my data turn off the location buttons. Any id not listed falls back to the
		// all-content helper.
		int selectedMenu = getSelectedHomeMenuResourceId();
		AbstractContentListHelper listHelper = null;
		if(selectedMenu ==  R.id.menu_group){
			listHelper = new GroupContentListHelper(this);
		}else if(selectedMenu ==  R.id.menu_category){
			listHelper = new CategoryContentListHelper(this);
		}else if(selectedMenu ==  R.id.menu_myfolder){
			setLocationRadioGroupEnable(false);
			listHelper = new FolderContentListHelper(this);
		}else if(selectedMenu ==  R.id.menu_mydata){
			setLocationRadioGroupEnable(false);
			listHelper = new MyDataHelper(this, getABVUIDataCache().getMyDataSubmenu());
		}else if(selectedMenu ==  R.id.menu_publisher){
			listHelper = new PublisherContentListHelper(this);
		}else{
			listHelper = new HomeContentListHelper(this);
		}
		return listHelper;
	}
	
	/**
	 * Shows the last content update time.
	 */
	private void updateLastUpdateTime(long lastUpdateTime) {
		// Non-positive times are ignored. The text is formatted from the cache's lastUpdateTime.
		// On screens that are not normal size the label shows only in landscape.
		if(lastUpdateTime > 0){
			String lastUpdateTimeString = DateTimeUtil.toString(new Date(getABVUIDataCache().lastUpdateTime), "MM-dd HH:mm");
			String format = getRString(R.string.last_update_time);
			if(format != null && format.length() > 0){
				mUpdatedDate.setText(String.format(format, lastUpdateTimeString));
			}
			Logger.d(TAG, "updateLastUpdateTime:%s", mUpdatedDate.getText());
			if (!isNormalSize()) {
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
					mUpdatedDate.setVisibility(View.GONE);
				}else{
					mUpdatedDate.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Initial display without the side drawer.
	 */
	private void initLayoutInfo(){
		// Without the drawer only the side-menu refresh button is wired. A missing view is logged
		// and setup continues.
		Logger.d(TAG, "initLayoutInfo");

		View view = findViewById(R.id.menu_refresh);
		if(view != null){
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dataRefresh(false);
				}
			});
		}else{
			Logger.e(TAG, "findViewById is fail");
		}
	}
	
	/**
	 * 1 checks cloud, 2 checks device, and any other value checks "all". The value is saved to the
	 * cache unchanged.
	 */
	private void checkContentLocationType(int type){
		getABVUIDataCache().setContentLocationType(type);
		switch (type) {
		case 1:
			mLocationTypeRadioGroup.check(R.id.content_location_type_cloud);
			break;
		case 2:
			mLocationTypeRadioGroup.check(R.id.content_location_type_device);
			break;
		default:
			mLocationTypeRadioGroup.check(R.id.content_location_type_all);
			break;
		}
	}
	
	/**
	 * Initial display with the side drawer.
	 */
	private void initNormalSizeLayoutInfo(){
		// Creates the drawer, then fills the left and right panes. Both panes must be set before
		// findViewById can see their views.
		Logger.d(TAG, "initNormalSizeLayoutInfo");
		mDrawer = new ABookSideDrawer(this);
		initNormalSizeLeftLayoutInfor();
		initNormalSizeRightLayoutInfor();
	}

	/**
	 * Builds the sort and filter pane. Its apply button copies the pending sort index, favorite
	 * flag, update flag and checked types into the cache, then closes the pane and reloads.
	 */
	private void initNormalSizeRightLayoutInfor() {
		mDrawer.setRightBehindContentView(R.layout.content_sidemenu_right);
		makeRightSubMenu();
		mDrawer.findViewById(R.id.behind_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getABVUIDataCache().saveSortCondition(mCheckedSortIndex);
						CheckBox check_favorite = (CheckBox) mDrawer.findViewById(R.id.check_favorite);
						getABVUIDataCache().setFavoriteFlag(check_favorite.isChecked());
						CheckBox check_update_target = (CheckBox) mDrawer.findViewById(R.id.check_update_target);
						getABVUIDataCache().setUpdateTargetFlag(check_update_target.isChecked());
						
						ArrayList<Integer> contentTypeList = new ArrayList<Integer>();
						LinearLayout contentTypeLayout = (LinearLayout) mDrawer.findViewById(R.id.content_type_list_layout);
						// Check box i maps to allContentTypes.get(i). With types [10, 20, 30] and
						// boxes 0 and 2 checked, for example, the saved list is [10, 30].
						for (int i = 0; i < contentTypeLayout.getChildCount(); i++) {
							if(((CheckBox)contentTypeLayout.getChildAt(i)).isChecked()){
								contentTypeList.add(allContentTypes.get(i));
							}
						}
						
						// An empty selection is refused with a toast and the pane stays open.
						// Types go to the my-data list except for the reading-history submenu,
						// which uses the default list.
						if(contentTypeList.size() > 0){
							if(getSelectedHomeMenuResourceId() != R.id.menu_mydata || "readingdate".equals(getABVUIDataCache().getMyDataSubmenu())){
								getABVUIDataCache().setContentTypes(contentTypeList);
							}else{
								getABVUIDataCache().setContentTypesForMyData(contentTypeList);
							}
							mDrawer.closeRightSide();
							setContentListView();
						}else{
							//At least one content type must be checked.
		        			ABVToastUtil.showMakeText(mContext, getString(R.string.br_check_alert), Toast.LENGTH_LONG);

						}
					}
				});
		
		View refresh = findViewById(R.id.toolbar_refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dataRefresh(false);
			}
		});
		//Restore the favorites button display
		CheckBox check_favorite = (CheckBox)mDrawer.findViewById(R.id.check_favorite);
		check_favorite.setChecked(getABVUIDataCache().getFavoriteFlag());
		//Restore update destination button statement
		CheckBox check_update_target = (CheckBox) mDrawer.findViewById(R.id.check_update_target);
		if (ABVEnvironment.getInstance().isReader) {
			check_update_target.setVisibility(View.GONE);
		} else {
			check_update_target.setChecked(getABVUIDataCache().getUpdateTargetFlag());
		}
	}
	
	/**
	 * Initial display of the left side menu.
	 */
	private void initNormalSizeLeftLayoutInfor() {
		// Wires the location buttons, menu toggles, the see menu and refresh in the left pane.
		// mLocationTypeRadioGroup is pointed at the drawer's group because the activity-level
		// lookup in onCreate may find another one.
		mDrawer.setLeftBehindContentView(R.layout.content_sidemenu_left);
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickContentLocationType(v);
			}
		};
		mDrawer.findViewById(R.id.content_location_type_all).setOnClickListener(listener);
		mDrawer.findViewById(R.id.content_location_type_cloud).setOnClickListener(listener);
		mDrawer.findViewById(R.id.content_location_type_device).setOnClickListener(listener);
		mLocationTypeRadioGroup = (RadioGroup) mDrawer.findViewById(R.id.segment_group);
		
		View.OnClickListener menuOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSideMenu(v);
			}
		};
		mDrawer.findViewById(R.id.menu_dashboard).setOnClickListener(menuOnClickListener);
		mDrawer.findViewById(R.id.menu_content).setOnClickListener(menuOnClickListener);
		mDrawer.findViewById(R.id.menu_group).setOnClickListener(menuOnClickListener);
		mDrawer.findViewById(R.id.menu_category).setOnClickListener(menuOnClickListener);
		mDrawer.findViewById(R.id.menu_myfolder).setOnClickListener(menuOnClickListener);
		mDrawer.findViewById(R.id.menu_mydata).setOnClickListener(menuOnClickListener);
		mDrawer.findViewById(R.id.menu_publisher).setOnClickListener(menuOnClickListener);
		mDrawer.findViewById(R.id.menu_meeting).setOnClickListener(menuOnClickListener);
		mDrawer.findViewById(R.id.see_menu).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSeeMenuPopup(v);
			}
		});
		mDrawer.findViewById(R.id.menu_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dataRefresh(false);
			}
		});
	}
	
	/**
	 * Normal-size screens title every menu and add the drop icon to the menus that open a picker
	 * when tapped. Other screens show only the publisher name, and only for menu type 8.
	 */
	private void setToolbarTitle(int menuType){
		TextView titleBar = (TextView)findViewById(R.id.main_title);
		if(isNormalSize()){
			String str = "";
			if(menuType == SideMenuType.MENU_GROUP){
				str = getRString(R.string.group);
				titleBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_drop, 0);
			}else if(menuType == SideMenuType.MENU_CATEGORY){
				str = getRString(R.string.genre);
				titleBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_drop, 0);

			}else if(menuType == SideMenuType.MENU_MYFOLDER){
				str = getRString(R.string.myfolder);
				titleBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_drop, 0);
			}else if(menuType == SideMenuType.MENU_MYDATA){
				str = getRString(R.string.mydata);
				titleBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}else if(menuType == SideMenuType.MENU_PUBLISHER){
				str = getPublisherName();
				titleBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_drop, 0);
			}else if(menuType == SideMenuType.MENU_CONTENT_DEVICE){
				str = getRString(R.string.menu_name_device);
				titleBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}else if(menuType == SideMenuType.MENU_FAVORITE){
				str = getRString(R.string.menu_name_favorite);
				titleBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}else{
				str = getRString(R.string.menu_name_content);
				titleBar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			titleBar.setText(str);
		}else{
			titleBar.setText(menuType == 8 ? getPublisherName() : "");
		}
	}
	
	/**
	 * Looks up the contract for the stored site and contract ids. It returns an empty string when
	 * none exists.
	 */
	private String getPublisherName(){
		int siteId = getABVUIDataCache().getHomeSiteId();
		int contractId = getABVUIDataCache().getHomeContractId();
		ContractDao dao = AbstractDao.getDao(ContractDao.class);
		ContractDto dto = dao.getDto(siteId, contractId);
		return dto != null ? dto.companyName : "";
	}

	/**
	 * Builds the sort and filter items of the right side menu.
	 */
	private void makeRightSubMenu() {
		// Rebuilds the sort radios from scratch on each call. Location type 1 uses the cloud name
		// array.
		String[] sortRadioLabels = getRStringArray(getABVUIDataCache().getContentLocationType() == 1 ? R.array.sort_names_cloud : R.array.sort_names);
		
		RadioGroup radioGroup = (RadioGroup) mDrawer.findViewById(R.id.sort_group);
		if (radioGroup.getChildCount() > 0) {
			Logger.d(TAG, "makeRightSubMenu:sort_group radioGroup.removeAllViews");
			radioGroup.removeAllViews();
		}
		
		int[] sortRadioIds = { R.id.sort_1, R.id.sort_2, R.id.sort_3, R.id.sort_4, R.id.sort_5, R.id.sort_6, R.id.sort_7 };
		for (int i = 0; i < sortRadioLabels.length; i++) {
			// The Reader build skips sort row 1. Each radio keeps its array index as id slot and
			// tag, so a checked radio still maps to its original index. The array can hold at most
			// seven names, one per id.
			if(ABVEnvironment.getInstance().isReader && i == 1){
				continue;
			}
			RadioButton radio = new RadioButton(this);
			radio.setId(sortRadioIds[i]);
			radio.setTextColor(Color.WHITE);
			radio.setText(sortRadioLabels[i]);
			radio.setTag(i);
			// Pre-checks the stored sort index and copies it into mCheckedSortIndex. The listener
			// only records the new index. Nothing is saved until apply.
			if (i == getABVUIDataCache().getSortCondition() && !radio.isChecked()) {
				mCheckedSortIndex = i;
				radio.toggle();
			}
			radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Logger.v(TAG, "makeRightSubMenu:radio.onCheckedChanged");
					if (isChecked) {
						Integer index = (Integer) buttonView.getTag();
						mCheckedSortIndex = index;
						Logger.v(TAG, "makeRightSubMenu:radio.onCheckedChanged:mCheckedSortIndex=%s", mCheckedSortIndex);
					}
				}
			});
			radioGroup.addView(radio);
		}
		
		
		// Resets the type list and rebuilds one check box per name. Box i is checked when the
		// stored selection contains allContentTypes.get(i).
		allContentTypes = getContentTypeList(true);
		String[] nameList;
		List<Integer> contentTypeList;
		boolean isMyData = getSelectedHomeMenuResourceId() == R.id.menu_mydata && !"readingdate".equals(getABVUIDataCache().getMyDataSubmenu());
		if(isMyData){
			nameList = getContentTypeNameListForMyData();
			contentTypeList = getABVUIDataCache().getContentTypesForMyData();
		}else{
			nameList = getContentTypeNameListForDefault();
			contentTypeList = getABVUIDataCache().getContentTypes();
		}
		LinearLayout contentTypeLayout = (LinearLayout) mDrawer.findViewById(R.id.content_type_list_layout);
		if(contentTypeLayout.getChildCount() > 0){
			contentTypeLayout.removeAllViews();
		}
		for (int i = 0; i < nameList.length; i++) {
			CheckBox checkBox = new CheckBox(this);
			checkBox.setTextColor(Color.WHITE);
			checkBox.setText(nameList[i]);
			contentTypeLayout.addView(checkBox, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			if (contentTypeList.contains(allContentTypes.get(i))) {
				checkBox.setChecked(true);
			}
		}
	}
	
	/**
	 * Switches the content location type.
	 */
	public void onClickContentLocationType(View v){
		// Ignored while the drawer is closed. Buttons map to 9 for all, 1 for cloud and 2 for
		// device, and the list reloads.
		Logger.d(TAG, "onClickContentLocationType");
		if(mDrawer != null && mDrawer.isClosed()){
			return;
		}
		if(v.getId() == R.id.content_location_type_all){
			getABVUIDataCache().setContentLocationType(9);
		}else if(v.getId() == R.id.content_location_type_cloud){
			getABVUIDataCache().setContentLocationType(1);
		}else if(v.getId() == R.id.content_location_type_device){
			getABVUIDataCache().setContentLocationType(2);
		}
		setContentListView();
	}

	/**
	 * 
	 * @param view anchor view, or null to show the list at the center
	 */
	public void onClickShowSortConditionList(View view) {
		// Shows the sort popup, anchored under the view or centred when the view is null. The
		// Reader build hides sort item 1, so positions in the popup differ from stored sort
		// indexes and are translated back.
		Logger.d(TAG, "onClickShowSortConditionList");
		final ABVPopupListWindow popup = new ABVPopupListWindow(this, R.layout.popup_simple_list);
		popup.setTitle(getRString(R.string.sort_title));
		
		final List<String> members = Arrays.asList(getRStringArray(getABVUIDataCache().getContentLocationType() == 1 ? R.array.sort_names_cloud : R.array.sort_names));	
		//Reader does not show the second sort item.
		final List<String> dispMembers = new ArrayList<String>();
		for (int i = 0; i < members.size(); i++) {
			if(ABVEnvironment.getInstance().isReader && i == 1){
				continue;
			}
			dispMembers.add(members.get(i));
		}
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_simple_list_single_choice, dispMembers);
	
		ListView listView = popup.getListView();
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Checks the popup row that shows the stored sort name, found by looking up that name in
		// the shown list.
		listView.setItemChecked(
			dispMembers.indexOf(members.get(getABVUIDataCache().getSortCondition()))
		, true);
		
		// The popup is 15% wider than its widest row, so a 200 px row gives 230 px.
		popup.setWidth((int) (ABVPopupListWindow.getWidestView(this, adapter) * 1.15));
	
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Logger.d(TAG, "onClickShowSortConditionList.onItemClick:" + id);
				// Example: names [A, B, C, D] in the Reader build show as [A, C, D]. Tapping row 1
				// picks C, which is index 2 in the full list, and 2 is saved.
				getABVUIDataCache().saveSortCondition(members.indexOf(dispMembers.get((int)id)));
				popup.dismiss();
				setContentListView();
			}
		});
		
		if(view == null){
			popup.showAtLocation((View) getWindow().getDecorView().findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
		}else{
			popup.showAsDropDown(view);
		}
	}
	
	/**
	 * Shows the sort list at the center.
	 * @param view
	 */
	public void onClickShowSortConditionListCenter(View view) {
		// Ignores the view and centres the sort popup.
		onClickShowSortConditionList(null);
	}

	/**Shows the content filter list.*/
	public void onClickContentFilterList(View view) {
		// Builds a multi-choice popup of content types plus favorite and update-target toggles.
		// Every change is written to the cache at once, then the list and the filter icon refresh.
		Logger.d(TAG, "onClickShowContentContainerList start");
		
		final ABVPopupListWindow popup = new ABVPopupListWindow(this, R.layout.popup_filter_list);
		popup.setWidth(getRDimensionSize(R.dimen.popup_size_xlarge));
		allContentTypes = getContentTypeList(true);
		final String[] contentTypeNames = getAllContentTypeNameList();
		final List<Integer> contentTypeList = getContentTypeList(false);
		// Reset clears both toggles, checks every type and saves the full list.
		popup.findViewById(R.id.filter_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetFilter(popup);

				refreshContentList();
				checkContentType();
			}
		});
		
		popup.setListViewAdapter(new ArrayAdapter<String>(this, R.layout.item_checked_list, contentTypeNames));
		final ListView listView = popup.getListView();
		//Favorite filter
		CheckedTextView favorite = (CheckedTextView)popup.findViewById(R.id.checkedFavorite);
		// When the favorite filter option is off, the toggle is hidden and the cached flag forced
		// to false, so a stale flag cannot filter the list unseen.
		if(Options.getInstance(this).getFilerFavorite() == 0){
			favorite.setVisibility(View.GONE);
			getABVUIDataCache().setFavoriteFlag(false);
		}else{
			favorite.setChecked(getABVUIDataCache().getFavoriteFlag());
			favorite.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckedTextView checkedTextView = (CheckedTextView) v;
					boolean checked = !checkedTextView.isChecked();
					checkedTextView.setChecked(checked);
					
					getABVUIDataCache().setFavoriteFlag(checked);
					refreshContentList();
					checkContentType();
				}
			});
		}
		//Update target filter
		CheckedTextView updateTarget = (CheckedTextView)popup.findViewById(R.id.checkedUpdateTarget);
		// Update-target filtering is hidden and forced off when the option is off, in the Reader
		// build, or in my data.
		if(Options.getInstance(this).getFilerUpdate() == 0 || ABVEnvironment.getInstance().isReader || getSelectedHomeMenuResourceId() == R.id.menu_mydata){
			updateTarget.setVisibility(View.GONE);
			getABVUIDataCache().setUpdateTargetFlag(false);
		}else{
			updateTarget.setChecked(getABVUIDataCache().getUpdateTargetFlag());
			updateTarget.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckedTextView checkedTextView = (CheckedTextView) v;
					boolean checked = !checkedTextView.isChecked();
					checkedTextView.setChecked(checked);
					
					getABVUIDataCache().setUpdateTargetFlag(checked);
					refreshContentList();
					checkContentType();
				}
			});
		}
		//Choice mode changes to multiple setting
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Checks row i when the current selection contains allContentTypes.get(i).
		for (int i = 0; i < allContentTypes.size(); i++) {
			for (Integer contentType : contentTypeList) {
				if(contentType.equals(allContentTypes.get(i))){
					listView.setItemChecked(i, true);
				}
			}
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rebuilds the selection from the checked positions. For example, positions {0:
				// true, 2: true} with types [10, 20, 30] give [10, 30].
				SparseBooleanArray chkedItems = popup.getListView().getCheckedItemPositions();
				ArrayList<Integer> contentTypeList = new ArrayList<Integer>();
				for (int i = 0; i < chkedItems.size(); i++) {
					if(chkedItems.valueAt(i)){
						contentTypeList.add(allContentTypes.get(chkedItems.keyAt(i)));
					}
				}
				// Unchecking the last type is undone on the row and in the list view, so at least
				// one type always stays selected.
				if(contentTypeList.size() > 0){
					boolean isMyData = getSelectedHomeMenuResourceId() == R.id.menu_mydata && !"readingdate".equals(getABVUIDataCache().getMyDataSubmenu());
					if(!isMyData){
						getABVUIDataCache().setContentTypes(contentTypeList);
					}else{
						getABVUIDataCache().setContentTypesForMyData(contentTypeList);
					}
					
					refreshContentList();
					checkContentType();
				}else{
					//Keep at least one content type checked.
		        	((CheckedTextView)view).setChecked(true);
		        	listView.getCheckedItemPositions().put(position, true);
				}
			}
		});
		
		popup.showAsDropDown(view);
	}

	/**
	 * QR Code Click
	 */
	public void onClickQRCode(View v) {
		// Starts the ZXing scanner with the app's capture activity for QR codes only, with the
		// orientation unlocked, when the permission helper reports access. The result arrives in
		// onActivityResult.
		ABookPermissionHelper abphCamera = new ABookPermissionHelper(this,
				2, null);
		boolean isCamerGranted = abphCamera.checkMultiPermissions(true);
		if (isCamerGranted) {
			IntentIntegrator integrator = new IntentIntegrator(this);
			integrator.setCaptureActivity(CaptureQRCodeActivity.class);
			integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
			integrator.setPrompt("");
			integrator.setOrientationLocked(false);
			integrator.initiateScan();
		} else {
			Logger
					.w(TAG, "startCameraIntent Camera Permission  false");
		}
	}

	/**
	 * Arms the second back press for 2000 ms. The delayed runnable clears the flag again.
	 */
	private void showEndToast() {
		ABVToastUtil.showMakeText(mContext, getString(R.string.end_alert),
				Toast.LENGTH_SHORT);

		mAppFinishFlg = true;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAppFinishFlg = false;
			}
		}, 2000);
	}

	/**
	 * Asks for a share key. Enter and OK both go through callContentDownload, which checks the
	 * text and reopens the dialog when it is empty.
	 */
	public void onClickContentAdd() {
		//Dialog to enter a share key
		urlPassword = null;
		final ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(this, getRString(R.string.reader_sharekey_error_empty));
		final EditText editText = new EditText(this);
		editText.setSingleLine();
		editText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
						// Hide the soft keyboard
						((InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
						callContentDownload(editText, alertDialog);
						return true;
					}

				return false;
			}
		});
		alertDialog.setView(editText , 5, 5, 5, 0);
		alertDialog.setNegativeButton(R.string.cancel, null);
		alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				callContentDownload(editText, alertDialog);
			}
		});
		showAlertDialog(alertDialog);
	}
	
	/**
	 * With reset true the cache rebuilds the full type list; otherwise the saved selection is
	 * returned. Each call picks the my-data list or the default list.
	 */
	private ArrayList<Integer> getContentTypeList(boolean reset){
		boolean isMyData = getSelectedHomeMenuResourceId() == R.id.menu_mydata && !"readingdate".equals(getABVUIDataCache().getMyDataSubmenu());
		if (!isMyData) {
			return reset ? getABVUIDataCache().resetContentTypes() : getABVUIDataCache().getContentTypes();
		} else {
			return reset ? getABVUIDataCache().resetContentTypesForMyData() : getABVUIDataCache().getContentTypesForMyData();
		}
	}
	
	private String[] getAllContentTypeNameList(){
		String[] contentTypeNames;
		boolean isMyData = getSelectedHomeMenuResourceId() == R.id.menu_mydata && !"readingdate".equals(getABVUIDataCache().getMyDataSubmenu());
		if(!isMyData){
			contentTypeNames =  getContentTypeNameListForDefault();
		}else{
			contentTypeNames =  getContentTypeNameListForMyData();
		}
		return contentTypeNames;
	}
	
	/**
	 * PDF is always listed. A second type is added only when the content-type filter option is 1.
	 */
	private String[] getContentTypeNameListForMyData(){
		ArrayList<String> list = new ArrayList<String>();
		list.add(getRString(R.string.pdf_type_name));
		if(Options.getInstance(this).getFilerContentType() == 1){
			list.add(getRString(R.string.none_type_name));
		}
		return list.toArray(new String[0]);
	}
	
	/**
	 * The order of these names must match the type codes in allContentTypes, because rows are
	 * mapped to codes by index.
	 */
	private String[] getContentTypeNameListForDefault(){
		//Names of the content types for the filter.
		ArrayList<String> list = new ArrayList<String>();
		ABVDataCache cache = ABVDataCache.getInstance();
		//Catalog mode
		if(cache.serviceOption.isCatalogEdition() && cache.serviceOption.getContractScale() != 2){
			list.add(getRString(R.string.pdf_type_name));
			list.add(getRString(R.string.moive_type_name));
			if(ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(139)){
				list.add(getRString(R.string.pano_moive_type_name));
			}
			if(ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(140)){
				list.add(getRString(R.string.pano_image_type_name));
			}
			if(ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(154)){
				list.add(getRString(R.string.objectvr_type_name));
			}

			list.add(getRString(R.string.image_type_name));		
			list.add(getRString(R.string.music_type_name));
			list.add(getRString(R.string.html_type_name));		
			list.add(getRString(R.string.link_type_name));		
			list.add(getRString(R.string.none_type_name));
			list.add(getRString(R.string.enquete_type_name));		
			list.add(getRString(R.string.exam_type_name));		
			list.add(getRString(R.string.other_type_name));
		}else{
			list.add(getRString(R.string.pdf_type_name));
			// In other editions only PDF is listed unless the content-type filter option is 1. The
			// Reader build then always lists panorama, object-VR and other; survey and exam depend
			// on their service options.
			if(Options.getInstance(this).getFilerContentType() == 1){
				list.add(getRString(R.string.moive_type_name));
				
				if(ABVEnvironment.getInstance().isReader || ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(139)){
					list.add(getRString(R.string.pano_moive_type_name));
				}
				if(ABVEnvironment.getInstance().isReader || ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(140)){
					list.add(getRString(R.string.pano_image_type_name));
				}
				if(ABVEnvironment.getInstance().isReader || ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(154)){
					list.add(getRString(R.string.objectvr_type_name));
				}
				list.add(getRString(R.string.image_type_name));		
				list.add(getRString(R.string.music_type_name));		
				list.add(getRString(R.string.html_type_name));		
				list.add(getRString(R.string.link_type_name));		
				list.add(getRString(R.string.none_type_name));

				if (ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(45)) {
					list.add(getRString(R.string.enquete_type_name));
				}
				if (ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(128)) {
					list.add(getRString(R.string.exam_type_name));
				}
				if(ABVEnvironment.getInstance().isReader || ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(68)){
					list.add(getRString(R.string.other_type_name));
				}
			}
		}
		return list.toArray(new String[0]);
	}
	
	/**
	 * Turns both toggles off, rebinds the rows, checks every row from a fresh full type list and
	 * saves it to the matching cache slot.
	 */
	private void resetFilter(ABVPopupListWindow popup){
		//Favorite button disable.
		CheckedTextView favorite = (CheckedTextView)popup.findViewById(R.id.checkedFavorite);
		favorite.setChecked(false);
		//Reset the update target button.
		CheckedTextView updateTarget = (CheckedTextView)popup.findViewById(R.id.checkedUpdateTarget);
		updateTarget.setChecked(false);
		
		getABVUIDataCache().setFavoriteFlag(false);
		getABVUIDataCache().setUpdateTargetFlag(false);
		ListView listView = popup.getListView();
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.item_checked_list, getAllContentTypeNameList()));
		ArrayList<Integer> contentTypes = getContentTypeList(true);
		for (int i = 0; i < contentTypes.size(); i++) {
			listView.setItemChecked(i, true);
		}
		//Save.
		boolean isMyData = getSelectedHomeMenuResourceId() == R.id.menu_mydata && !"readingdate".equals(getABVUIDataCache().getMyDataSubmenu());
		if(!isMyData){
			getABVUIDataCache().setContentTypes(contentTypes);
		}else{
			getABVUIDataCache().setContentTypesForMyData(contentTypes);
		}
		listView.invalidate();
	}
	
	/**Click the favorite button.*/
	public void onClickFavoriteContent(View v){
		// The button's tag holds its state as "on" or "off". A tap flips the tag, the icon and the
		// cached favorite flag, then reloads.
		ImageButton setFavoriteBtn = (ImageButton)v;
		Logger.d(TAG, "onClickContentFavority:" + v.getId());
		if(setFavoriteBtn.getTag().equals("on")){
			setFavoriteBtn.setTag("off");
			setFavoriteBtn.setImageResource(R.drawable.ic_favorite_off);
			getABVUIDataCache().setFavoriteFlag(false);
		}else{
			setFavoriteBtn.setTag("on");
			setFavoriteBtn.setImageResource(R.drawable.icon_favorite_add_on);
			getABVUIDataCache().setFavoriteFlag(true);
		}
		
		setContentListView();
	}
	
	/**Click the signage mode button.*/
	public void onClickSignageMode(View v) {
		// Hands over to readyToSignageMode.
		readyToSignageMode();
	}
	
	@Deprecated
	public void setFavoriteButtonImage(){
		if (!isNormalSize()) {
			ImageButton setFavoriteBtn = (ImageButton)findViewById(R.id.icon_favorite);
			if(getABVUIDataCache().getFavoriteFlag()){
				setFavoriteBtn.setTag("on");
				setFavoriteBtn.setImageResource(R.drawable.icon_favorite_add_on);
			}else{
				setFavoriteBtn.setTag("off");
				setFavoriteBtn.setImageResource(R.drawable.ic_favorite_off);
			}
		}
	}
	
	/**
	 * Builds the popup from options, so positions move as items appear or disappear. Clicks are
	 * matched by the shown text instead.
	 */
	public void onClickTopSubMenu(View view){
		final ABVPopupListWindow popupWindow = new ABVPopupListWindow(this);

		if (isNormalSize()) {
			popupWindow.setWidth(getRDimensionSize(R.dimen.popup_size_normal));
		} else {
			popupWindow.setWidth(getRDimensionSize(R.dimen.popup_size_large));
		}

		ArrayList<String> items = new ArrayList<String>();
		
		if(Options.getInstance(this).getHomeToolbarEdit() == 1){
			items.add(getRString(R.string.edit));
		}
		
		if(ABVEnvironment.getInstance().isReader){
			items.add(getRString(R.string.reader_add_content));
		}
		
		if(ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(77)){
			items.add(getRString(R.string.add_member_group));
		}
		if (Options.getInstance(this).getHomeMenuSettting() == 1){
			items.add(getRString(R.string.setting));
		}
		
		popupWindow.setRepresentNames(items);

		popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String text = ((TextView) view).getText().toString();
				if (
						getRString(R.string.edit).equals(text)
						) {
					setEditMode(true);
				} else if (
						getRString(R.string.reader_add_content).equals(text)
						) {
					onClickContentAdd();
				} else if (
						getRString(R.string.add_member_group).equals(text)
						) {
					showAddMemberGroupAlert();
				} else if (
						getRString(R.string.setting).equals(text)
						) {
					showSettingPopup();
				}

				popupWindow.dismiss();
			}
		});
		popupWindow.showAsDropDown(view);
	}
	
	/**
	 * An alert dialog showing only add member group layout
	 */
	private void showAddMemberGroupAlert() {
		// Sends the entered name to groupLogic.addMemberGroup. Only HTTP 200 closes the dialog
		// with the server message. Empty input, other statuses and the caught exceptions show a
		// toast and reopen the dialog after 500 ms.
		final ABookAlertDialog addMemberGroupDialog = AlertDialogUtil.createAlertDialog(this, getString(R.string.add_member_group));
		
		final EditText edtAddMemberGroup = new EditText(this);
		addMemberGroupDialog.setView(edtAddMemberGroup, 5, 5, 5, 0);
		addMemberGroupDialog.setNegativeButton(R.string.cancel, null);
		addMemberGroupDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (edtAddMemberGroup.getText() == null || edtAddMemberGroup.getText().length() == 0) {
					ABVToastUtil.showMakeText(HomeUIActivity.this, R.string.add_member_group_error_empty, Toast.LENGTH_SHORT);
				} else {
					
					String message = null;
					try {
						AcmsMessageJSON addMemberGroupJSON = groupLogic.addMemberGroup(edtAddMemberGroup.getText().toString());
						if (addMemberGroupJSON.httpStatus == 200) {
							message = addMemberGroupJSON.message;
							ABVToastUtil.showMakeText(HomeUIActivity.this, message, Toast.LENGTH_SHORT);
							addMemberGroupDialog.dismiss();
							return;
						} else {
							// Only the first server error message is shown.
							message = addMemberGroupJSON.errorMessage[0];
						}
					} catch (AcmsException e) {
						Logger.e(TAG, "Content Upload failed. " + e.toString());
						message = ErrorMessage.getErrorMessage(HomeUIActivity.this,e);
					} catch (NetworkDisconnectedException e) {
						Logger.e(TAG, "Content Upload failed. " + e.toString());
						message = ErrorMessage.getErrorMessage(HomeUIActivity.this,ErrorCode.NETWORK);
					}
					
					ABVToastUtil.showMakeText(HomeUIActivity.this, message, Toast.LENGTH_SHORT);
				}
				
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						showAlertDialog(addMemberGroupDialog);
					}
				}, 500);
			}
		});
		
		showAlertDialog(addMemberGroupDialog);
	}

	/**
	 * Edit mode end.
	 * @param v
	 */
	public void onClickEndEditMode(View v){
		// Leaves edit mode and clears checks through setEditMode.
		setEditMode(false);
	}
	
	/**
	 * Contents filter button and icon status.
	 */
	private void checkContentType(){
		// Used only when the screen is not normal size. The filter icon shows as selected when
		// fewer types are chosen than are listed, or when the favorite or update filter is on. For
		// example, 12 names and 11 chosen types give the selected icon.
		if (!isNormalSize()) {
			String[] contentTypeNames;
			List<Integer> contentTypeList;
			boolean isMyData = getSelectedHomeMenuResourceId() == R.id.menu_mydata && !"readingdate".equals(getABVUIDataCache().getMyDataSubmenu());
			if(isMyData){
				contentTypeNames = getContentTypeNameListForMyData();
				contentTypeList = getABVUIDataCache().getContentTypesForMyData();
			}else{
				contentTypeNames = getContentTypeNameListForDefault();
				contentTypeList = getABVUIDataCache().getContentTypes();
			}
			
			ImageButton filterBtn = (ImageButton)findViewById(R.id.icon_filter);
			//If you are not selected in the content type change the icon display.
			if(contentTypeNames.length > contentTypeList.size()){
				filterBtn.setImageDrawable(getRDrawable(R.drawable.ic_filter_selected));
			}
			else if(getABVUIDataCache().getFavoriteFlag() || getABVUIDataCache().getUpdateTargetFlag()){
				filterBtn.setImageDrawable(getRDrawable(R.drawable.ic_filter_selected));
			}else{
				filterBtn.setImageDrawable(getRDrawable(R.drawable.ic_filter));
			}
		}
	}
	
	/**
	 * Edit menu click.
	 * @param v
	 */
	public void onClickEditMenu(View v){
		// Content-list helpers support every edit action. My data supports only check-all,
		// uncheck-all and delete. Add-to-folder needs a folder helper and offers the contents that
		// are not yet in the current folder.
		if(mListHelper instanceof ContentListHelper){
			if (v.getId() == R.id.edit_all_check) {
				((ContentListHelper)mListHelper).allCheck(true);
			}else if (v.getId() == R.id.edit_all_uncheck) {
				((ContentListHelper)mListHelper).allCheck(false);
			}else if (v.getId() == R.id.edit_favorite_add) {
				contentsFavoriteAdd(((ContentListHelper)mListHelper).getCheckedList());
			}else if (v.getId() == R.id.edit_content_move) {
				List<ContentDto> list = ((ContentListHelper)mListHelper).getCheckedList();
				if(list.size() > 0){
					showContentsMoveDialog(list.toArray(new ContentDto[list.size()]));
				}
			}else if (v.getId() == R.id.edit_content_add) {
				if(mListHelper instanceof FolderContentListHelper){
					FolderDto peek = ((FolderContentListHelper)mListHelper).getPeek();
					List<ContentDto> list = contentLogic.getContentsNotInFolder(peek.folderId);
					showContentsFolderAddDialog(peek, list);
				}
			}else if (v.getId() == R.id.edit_content_delete) {
				checkedContentsDelete(((ContentListHelper) mListHelper)
						.getCheckedList());
			}else if (v.getId() == R.id.edit_content_download) {
				checkedContentsDownload();
			}else if (v.getId() == R.id.edit_content_share) {
				checkedContentsShare();
			}
		}else if(mListHelper instanceof MyDataHelper){
			if (v.getId() == R.id.edit_all_check) {
				((MyDataHelper)mListHelper).allCheck(true);
			}else if (v.getId() == R.id.edit_all_uncheck) {
				((MyDataHelper)mListHelper).allCheck(false);
			}else if (v.getId() == R.id.edit_content_delete) {
				// Delete does nothing when nothing is checked. The removal is posted to the
				// handler so the progress popup can be drawn before the work runs.
				if(((MyDataHelper)mListHelper).ischeckedListEmpty()){
					return;
				}
				ABookAlertDialog deleteDialog = AlertDialogUtil.deleteContentAlertDialog(this, R.string.delete_message);
				deleteDialog.setNegativeButton(R.string.cancel, null);
				deleteDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showProgressPopup();
						handler.post(new Runnable() {
							@Override
							public void run() {
								((MyDataHelper)mListHelper).selectedCheckListRemove();
								closeProgressPopup();
							}
						});
					}
				});
				showAlertDialog(deleteDialog);
			}
		}
	}
	
	/**See menu click.*/
	public void onClickSeeMenu(View view) {
		showSeeMenuPopup(view);
	}

	/**
	 * During a call the popup is skipped and the call screen is expanded to fullscreen.
	 */
	private void showSeeMenuPopup(View view) {
		if (SeePreferenceHelper.getInstance().isCalling()) {
			// When the communication function is in a call, return to call screen.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			SeeModeManager.getInstance().expanseScreen();
			return;
		}
		final ABVPopupListWindow popup = new ABVPopupListWindow(this, R.layout.see_menu_popup);
		popup.setWidth(getRDimensionSize(R.dimen.popup_size_large));
		LinearLayout roomListMenu = (LinearLayout) popup.findViewById(R.id.roomListMenu);
		LinearLayout createRoomMenu = (LinearLayout) popup.findViewById(R.id.createRoomMenu);
		roomListMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				Intent intent = new Intent();
				intent.setClass(HomeUIActivity.this, ListSeeRoomActivity.class);
				startActivity(intent);
			}
		});
		createRoomMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				Intent intent = new Intent();
				intent.setClass(HomeUIActivity.this, CreateCallEventActivity.class);
				startActivity(intent);
			}
		});
		setPositionForSeeMenuPopup(popup, view);
	}

	/**
	 * Side menu click.
	 * @param v
	 */
	public void onClickSideMenu(View v){
		// Tapping the current menu keeps it selected and reopens its picker: my data, publisher,
		// or on small screens group, genre and folder. On normal size it just closes the drawer.
		if(mEditModeFlag)
			return;
		Logger.d(TAG, "onClickSideMenu()");
		int menuId = getSelectedHomeMenuResourceId();
		ToggleButton selectedMenu = (ToggleButton) findViewById(menuId);
		if(v.getId() == menuId){
			selectedMenu.setChecked(true);
			if (v.getId() == R.id.menu_mydata) {
				showMyDataPopup(v);
			}else if(v.getId() == R.id.menu_publisher){
				showPublisherDialog(true);
			} else {
				if(isNormalSize()){
					mDrawer.closeLeftSide();
				}else{
					if(v.getId() == R.id.menu_group){
						showGroupDialog(false);
					}else if(v.getId() == R.id.menu_category){
						showCategoryDialog(false);
					}else if(v.getId() == R.id.menu_myfolder){
						showFolderDialog(false);
					}
				}
			}
			return;
		} else {
			// Meeting, dashboard, my data and publisher do not change the stored menu here. My
			// data and publisher store it once an item is picked in their popup.
			if (v.getId() == R.id.menu_meeting || 
					v.getId() == menuId || 
					v.getId() == R.id.menu_dashboard ||
					v.getId() == R.id.menu_mydata  ||
					v.getId() == R.id.menu_publisher) {
				
			} else {
				Logger.d(TAG, "selected menu from=%s, to=%s",selectedMenu.getText(),((ToggleButton)v).getText());
				selectedMenu.setChecked(false);
				setSelectedHomeMenuType(v.getId());
				setPublisherAllMenuVisible();
			}
				
			// The my-data and publisher toggles stay checked only when they were already the menu.
			// Otherwise they stay unchecked until an item is picked.
			if (v.getId() == R.id.menu_mydata) {
				if(menuId == R.id.menu_mydata){
					((ToggleButton)v).setChecked(true);
				}else{
					((ToggleButton)v).setChecked(false);
				}
				setOnSelectedMyDataMenu();
				showMyDataPopup(v);
			}else if (v.getId() == R.id.menu_publisher) {
				if(menuId == R.id.menu_publisher){
					((ToggleButton)v).setChecked(true);
				}else{
					((ToggleButton)v).setChecked(false);
				}
				setLocationRadioGroupEnable(true);
				showPublisherDialog(true);
			}else { 
				// For list menus the helper is reused and reloaded when its type matches, or
				// replaced and set up again when it differs.
				if (v.getId() == R.id.menu_content) {
					setLocationRadioGroupEnable(true);
					if(mListHelper instanceof HomeContentListHelper){
						setContentListView();
					}else{
						mListHelper = new HomeContentListHelper(this);
						initContentListView();
					}
				} else if (v.getId() == R.id.menu_group) {
					setLocationRadioGroupEnable(true);
					if(mListHelper instanceof GroupContentListHelper){
						setContentListView();
					} else {
						mListHelper = new GroupContentListHelper(this);
						initContentListView();
					}
				} else if (v.getId() == R.id.menu_category) {
					setLocationRadioGroupEnable(true);
					setLocationRadioGroupEnable(true);
					if(mListHelper instanceof CategoryContentListHelper){
						setContentListView();
					}else{
						mListHelper = new CategoryContentListHelper(this);
						initContentListView();
					}
				} else if (v.getId() == R.id.menu_myfolder) {
					setLocationRadioGroupEnable(false);
					if(mListHelper instanceof FolderContentListHelper){
						setContentListView();
					}else{
						mListHelper = new FolderContentListHelper(this);
						initContentListView();
					}
				}else if (v.getId() == R.id.menu_dashboard) {
					Intent intent = new Intent(this, DashboardActivity.class);
					startActivity(intent);

					getABVUIDataCache().saveSelectedDashboardMenu(true);
				}else if (v.getId() == R.id.menu_meeting) {
					ActivityHandlingHelper.getInstance().startMeetingActivity();
				}
				checkContentType();
			}
			
	        // Colours switch only when the old toggle became unchecked and the new menu is not
	        // dashboard or meeting.
	        if (v.getId() == R.id.menu_dashboard || 
	        	v.getId() == R.id.menu_meeting || selectedMenu.isChecked() ) {
			
			} else {
				selectedMenu.setTextColor(getResources().getColor(R.color.sidemenu_text));
				((ToggleButton)v).setTextColor(getResources().getColor(R.color.text_menu_select));
			}
			
			// On normal size the drawer closes except for my data, publisher and dashboard. The
			// first two still show a popup, and dashboard starts another activity.
			if(isNormalSize() && (v.getId() != R.id.menu_mydata && v.getId() != R.id.menu_publisher && v.getId() != R.id.menu_dashboard)){
				mDrawer.closeLeftSide();
			}
			//Toolbar header title changes.
			int index = v.getId();
			if (index == R.id.menu_meeting || 
				index == R.id.menu_dashboard ||
				index == R.id.menu_mydata ||
				index == R.id.menu_publisher ) {
				
			} else {
				setToolbarTitle(convertToHomeMenuType(index));
			}
		}
	}
	
	
	/**
	 * Side menu click for the alternative menu layout.
	 * @param v
	 */
	public void onClickSideMenuKpc(View v){
		// Click handler for the alternative side-menu layout. Every menu except favorite clears
		// the favorite flag. Settings replaces this activity. For the other menus the tapped one
		// loads its list and every other toggle is unchecked and reset in colour.
		if(mEditModeFlag)
			return;
		Logger.d(TAG, "onClickSideMenuKpc()");
		if (v.getId() != R.id.menu_favorite) {
			getABVUIDataCache().setFavoriteFlag(false);
		}
		if (v.getId() == R.id.menu_setting) {
			Intent newIntent = new Intent();
			newIntent.setClassName(getApplicationContext().getPackageName(), ABookSettingActivity.class.getName());
			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(newIntent);
			finish();
			return;
		}
		ToggleButton selectedMenu = (ToggleButton)v;
		// Meeting, dashboard, my data and publisher are not stored as the menu here.
		if (v.getId() != R.id.menu_meeting &&
				v.getId() != R.id.menu_dashboard &&
				v.getId() != R.id.menu_mydata &&
				v.getId() != R.id.menu_publisher) {
			setSelectedHomeMenuType(v.getId());
		}
		
		// A toggle that became checked loads its list. Content and genre set location type 9,
		// device sets 2, and favorite sets 9 plus the favorite flag.
		if(selectedMenu.isChecked()){
			if(v.getId() != R.id.menu_mydata)
				selectedMenu.setTextColor(getResources().getColor(R.color.text_menu_select));
			//Content list display
			if (selectedMenu.getId() == R.id.menu_content) {
				getABVUIDataCache().setContentLocationType(9);
				if(mListHelper instanceof HomeContentListHelper){
					setContentListView();
				}else{
					mListHelper = new HomeContentListHelper(this);
					initContentListView();
				}
				setToolbarTitle(convertToHomeMenuType(selectedMenu.getId()));
			}else{
				ToggleButton prevToggleButton = (ToggleButton) findViewById(R.id.menu_content);
				prevToggleButton.setTextColor(getResources().getColor(R.color.sidemenu_text));
				prevToggleButton.setChecked(false);
			}
			//Content List(device) of the display.
			if (selectedMenu.getId() == R.id.menu_content_device) {
				getABVUIDataCache().setContentLocationType(2);
				if(mListHelper instanceof HomeContentListHelper){
					setContentListView();
				}else{
					mListHelper = new HomeContentListHelper(this);
					initContentListView();
				}
				setToolbarTitle(convertToHomeMenuType(selectedMenu.getId()));
			}else{
				ToggleButton prevToggleButton = (ToggleButton) findViewById(R.id.menu_content_device);
				prevToggleButton.setTextColor(getResources().getColor(R.color.sidemenu_text));
				prevToggleButton.setChecked(false);
			}
			//The genre list display
			if (selectedMenu.getId() == R.id.menu_category) {
				getABVUIDataCache().setContentLocationType(9);
				if(mListHelper instanceof CategoryContentListHelper){
					setContentListView();
				}else{
					mListHelper = new CategoryContentListHelper(this);
					initContentListView();
				}
				setToolbarTitle(convertToHomeMenuType(selectedMenu.getId()));
			}else{
				ToggleButton prevToggleButton = (ToggleButton) findViewById(R.id.menu_category);
				prevToggleButton.setTextColor(getResources().getColor(R.color.sidemenu_text));
				prevToggleButton.setChecked(false);
			}
			//My data display
			if (selectedMenu.getId() == R.id.menu_mydata) {
				selectedMenu.setChecked(true);
				setOnSelectedMyDataMenu();
				showMyDataPopup(v);
			}else{
				ToggleButton prevToggleButton = (ToggleButton) findViewById(R.id.menu_mydata);
				prevToggleButton.setTextColor(getResources().getColor(R.color.sidemenu_text));
				prevToggleButton.setChecked(false);
			}
			//The favorite list display
			if (selectedMenu.getId() == R.id.menu_favorite) {
				getABVUIDataCache().setContentLocationType(9);
				getABVUIDataCache().setFavoriteFlag(true);
				if(mListHelper instanceof HomeContentListHelper){
					setContentListView();
				}else{
					mListHelper = new HomeContentListHelper(this);
					initContentListView();
				}
				setToolbarTitle(convertToHomeMenuType(selectedMenu.getId()));
			}else{
				ToggleButton prevToggleButton = (ToggleButton) findViewById(R.id.menu_favorite);
				prevToggleButton.setTextColor(getResources().getColor(R.color.sidemenu_text));
				prevToggleButton.setChecked(false);
			}
		}else{
			// Tapping an already-checked toggle unchecks it, so it is checked again. My data
			// reopens its popup and genre its picker.
			selectedMenu.setChecked(true);
			if(v.getId() == R.id.menu_mydata){
				showMyDataPopup(v);
			}else if(v.getId() == R.id.menu_category){
				getABVUIDataCache().setContentLocationType(9);
				showCategoryDialog(false);
			}
		}
	}
	
	/**
	 * Opens the left or right side menu.
	 * @param v
	 */
	public void onClickShowSubMenu(View v){
		// The right pane is rebuilt before it opens, so it shows the sort array and types for the
		// current location and menu.
		if(v.getId() == R.id.left_submenu){
			mDrawer.openLeftSide();
		}else{
			makeRightSubMenu();
			mDrawer.openRightSide();
		}
	}
	
	// --------------------------------------------------------------------------------------------
	// Private Method
	
	/**
	 * Enables or disables the content location type buttons.
	 */
	private void setLocationRadioGroupEnable(boolean enable){
		// Turns every location button on or off and saves the state. onCreate reads it back to
		// decide whether to scroll to the my-data menu.
		for (int i = 0; i < mLocationTypeRadioGroup.getChildCount(); i++) {
			mLocationTypeRadioGroup.getChildAt(i).setEnabled(enable);
		}
		getABVUIDataCache().saveContentLocationTypeEnable(enable);
	}
	
	/**
	 * Scrolls the side menu to the bottom.
	 */
	private void setOnSelectedMyDataMenu(){
		// Scrolls the side menu to its bottom.
		ScrollView scrollView = (ScrollView) findViewById(R.id.content_side_menu);
		scrollView.fullScroll(ScrollView.FOCUS_DOWN);
		return;
	}
	
	/**
	 * First launch of the Contents list views.
	 */
	private void initContentListView(){
		// View-mode option 0 lets the user choose, restoring the stored mode and showing the
		// header. Any other value forces that mode and hides the header.
		mListHelper.setViewModeChangeListener(new ViewModeChangeListener());
		int viewModeType = Options.getInstance(this).getViewModeType();
		if(viewModeType == 0){	
			mListHelper.checkedViewMode(getABVUIDataCache().getViewMode());
			mListHelper.setHeaderLayoutVisable(View.VISIBLE);
		}else{
			mListHelper.checkedViewMode(viewModeType);
			mListHelper.setHeaderLayoutVisable(View.GONE);
		}
	}
	
	/**
	 * Contents list displays.
	 */
	private void setContentListView(){
		// Shows progress and posts ReloadHandler, which closes it unless an import is running. A
		// new checked listener is installed on every reload.
		Logger.d(TAG, "setContentListView");
		showProgressPopup();
		handler.post(new ReloadHandler());
		mListHelper.setContentCheckedListener(new AbstractContentListHelper.ContentCheckedListener() {
			@Override
			public void onContentChecked(boolean disableDownload, boolean disableMoveAndDelete, boolean canDownload, boolean canDelete) {
				mEditContentMove.setEnabled(true);
				mEditContentDelete.setEnabled(true);
				mEditContentDownload.setEnabled(true);
				mEditContentMove.setColorFilter(null);
				mEditContentDelete.setColorFilter(null);
				mEditContentDownload.setColorFilter(null);
				PorterDuffColorFilter disableFilter = new PorterDuffColorFilter(getResources().getColor(R.color.thumbnail_disable), PorterDuff.Mode.SRC_IN);
				// Starts from all enabled. For example, disableDownload false, canDownload true,
				// disableMoveAndDelete false and canDelete false leave only delete disabled and
				// tinted.
				if(disableDownload || !canDownload){
					mEditContentDownload.setEnabled(false);
					mEditContentDownload.setColorFilter(disableFilter);
				}
				if(disableMoveAndDelete){
					mEditContentMove.setEnabled(false);
					mEditContentMove.setColorFilter(disableFilter);
					mEditContentDelete.setEnabled(false);
					mEditContentDelete.setColorFilter(disableFilter);
				}
				if(!canDelete){
					mEditContentDelete.setEnabled(false);
					mEditContentDelete.setColorFilter(disableFilter);
				}
				// The cast assumes a content-list helper whenever this listener fires.
				mCheckedContentList = ((ContentListHelper)mListHelper).getCheckedList();
			}
		});
	}
	
	/**
	 * Clears the checked contents, rebuilds the list and updates the subscribe button.
	 */
	public void refreshContentList(){
		Logger.d(TAG, "refreshContentList");
		if(mCheckedContentList != null){
			mCheckedContentList.clear();
		}
		mListHelper.refreshList();
		configureSubscribeButton();
	}
	
	public void updateDownloadView(ContentDto contentDto){
		Logger.d(TAG, "updateDownloadView");
		mListHelper.updateDownloadView(contentDto);
	}

	/**
	 * Group selector dialog
	 */
	private void showGroupDialog(boolean onBack){
		// Assumes the current helper is a group helper. Picking a row pushes that group and calls
		// this again with onBack true, so the user walks down the tree one dialog at a time.
		if(mShowDialog != null && mShowDialog.isShowing()){
			return;
		}
		final ABVListDialog listDialog = new ABVListDialog(this);
		mShowDialog = listDialog;
		GroupContentListHelper helper = (GroupContentListHelper)mListHelper;
		final List<String> nameList = new ArrayList<String>();
		final List<GroupDto> groupList = helper.getChildList();
		String title = helper.getPeekName();
		listDialog.setTitle(title, R.drawable.ic_title_group);
		//No dialog after descending into a group without children.
		if(onBack && groupList.size() < 1){
			return;
		}
		// Marks each row that has children of its own.
		boolean[] typeList = new boolean[groupList.size()];
		int i = 0;
		for (GroupDto groupDto : groupList) {
			nameList.add(groupDto.groupName);
			typeList[i] = helper.getChildList(groupDto).size() > 0;
			i++;
		}
		HierarchyGroupListAdapter adapter = new HierarchyGroupListAdapter(this, nameList, typeList);
		// Below the root, the left button shows the parent's name, pops one level and reopens the
		// dialog at that level.
		if(helper.getStackSize() > 1){
			listDialog.setListViewAdapter(adapter);
			listDialog.setLeftItemOnClickListener(helper.getPrePeekName(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((GroupContentListHelper)mListHelper).popList(1);
					listDialog.dismiss();
					showGroupDialog(false);
				}
			});
		} else {
			listDialog.setListViewAdapter(adapter);
		}
		
		listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GroupDto groupDto = groupList.get(position);
				((GroupContentListHelper)mListHelper).pushList(groupDto);
				listDialog.dismiss();
				
				showGroupDialog(true);
			}
		});
		
		listDialog.setListEmptyText(getString(R.string.no_child));

		// Normal-size screens use the half-size dialog.
		if(isNormalSize()){
			listDialog.showHalfSize();
		}else{
			listDialog.show();
		}
	}
	
	/**
	 * Category selector dialog
	 */
	private void showCategoryDialog(boolean onBack){
		// Works like showGroupDialog but walks the genre tree through the category helper.
		if(mShowDialog != null && mShowDialog.isShowing()){
			return;
		}
		final ABVListDialog listDialog = new ABVListDialog(this);
		mShowDialog = listDialog;

		CategoryContentListHelper helper = (CategoryContentListHelper)mListHelper;
		final List<String> nameList = new ArrayList<String>();
		final List<CategoryDto> categoryList = helper.getChildList();
		
		String title = helper.getPeekName();
		listDialog.setTitle(title, R.drawable.ic_title_category);
		//No dialog after descending into a category without children.
		if(onBack && categoryList.size() < 1){
			return;
		}

		boolean[] typeList = new boolean[categoryList.size()];
		int i = 0;
		for (CategoryDto categoryDto : categoryList) {
			nameList.add(categoryDto.categoryName);
			typeList[i] = helper.getCategoryChildList(categoryDto).size() > 0;
			i++;
		}
		HierarchyGroupListAdapter adapter = new HierarchyGroupListAdapter(this, nameList, typeList);
		if(helper.getStackSize() > 1){
			listDialog.setLeftItemOnClickListener(helper.getPrePeekName(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((CategoryContentListHelper)mListHelper).popList(1);
					listDialog.dismiss();
					showCategoryDialog(false);
				}
			});
			listDialog.setListViewAdapter(adapter);
		} else {
			listDialog.setListViewAdapter(adapter);
		}
		
		listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CategoryDto categoryDto = categoryList.get(position);
				((CategoryContentListHelper)mListHelper).pushList(categoryDto);
				listDialog.dismiss();
				
				showCategoryDialog(true);
			}
		});
		
		listDialog.setListEmptyText(getString(R.string.no_child));

		if(isNormalSize()){
			listDialog.showHalfSize();
		}else{
			listDialog.show();		
		}
	}
	
	/**
	 * Folder selector dialog
	 */
	private void showFolderDialog(boolean onBack){
		// Works like showGroupDialog for folders, and adds delete by long press, a new-folder row
		// and, when there are child folders, an edit button.
		if(mShowDialog != null && mShowDialog.isShowing()){
			return;
		}
		final ABVListDialog listDialog = new ABVListDialog(this);
		mShowDialog = listDialog;
		final FolderContentListHelper helper = (FolderContentListHelper)mListHelper;
		final List<String> nameList = new ArrayList<String>();
		final List<FolderDto> folderList = helper.getChildList();
		
		String title = helper.getPeekName();
		listDialog.setTitle(title, R.drawable.ic_title_myfolder);
		//No dialog after descending into a folder without children.
		if(onBack && folderList.size() < 1){
			return;
		}
		boolean[] typeList = new boolean[folderList.size()];
		int i = 0;
		for (FolderDto folderDto : folderList) {
			nameList.add(folderDto.folderName);
			// Marks a row as having children when the helper finds folders under its id.
			typeList[i] = helper.getFolderList(new int[]{folderDto.folderId}).size() > 0;
			i++;
		}
		
		HierarchyGroupListAdapter adapter = new HierarchyGroupListAdapter(this, nameList, typeList);
		if(helper.getStackSize() > 1){
			listDialog.setLeftItemOnClickListener(helper.getPrePeekName(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((FolderContentListHelper)mListHelper).popList(1);
					listDialog.dismiss();
					showFolderDialog(false);
				}
			});
			listDialog.setListViewAdapter(adapter);
		} else {
			listDialog.setListViewAdapter(adapter);
		}
		
		listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FolderDto folderDto = folderList.get(position);
				((FolderContentListHelper)mListHelper).pushList(folderDto);
				listDialog.dismiss();
				
				showFolderDialog(true);
			}
		});
		
		listDialog.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Folder delete dialog.
				FolderDto folderDto = folderList.get(position);
				
				showFolderDeleteDialog(folderDto, false);
				return true;
			}
		});
		
		// Adds a name row that creates a child of the folder now shown.
		listDialog.setRightItemOnClickListener(R.drawable.btn_folder_add, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text box to the Footer.
				listDialog.addNewView(makeAddTextFolder(helper.getPeek(), false));
			}
		});
		listDialog.setListEmptyText(getString(R.string.no_child));

		if(folderList.size() > 0){
			Button btn = new Button(this);
			btn.setText(getString(R.string.edit));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listDialog.dismiss();
					showFolderEditDialog();
				}
			});
			listDialog.setFooterView(btn);
		}
		if(isNormalSize()){
			listDialog.showHalfSize();
		}else{
			listDialog.show();		
		}
	}
	
	/**
	 * Edit mode for child folders: rename, move and delete act on the checked row, and End returns
	 * to the plain folder dialog.
	 */
	private void showFolderEditDialog(){
		final ABVListDialog listDialog = new ABVListDialog(this);
		mShowDialog = listDialog;
		final FolderContentListHelper helper = (FolderContentListHelper)mListHelper;
		List<FolderDto> folderList = helper.getChildList();
		
		String title = helper.getPeekName();
		listDialog.setTitle(title, R.drawable.ic_title_myfolder);
		final FolderChoiceAdapter adapter = new FolderChoiceAdapter(this, folderList);
		listDialog.setListViewAdapter(adapter);
		adapter.setAdapterListener(new FolderChoiceAdapter.FolderChoiceAdapterListener() {
			@Override
			public void deleteFolder(FolderDto folderDto, int position) {
				showFolderDeleteDialog(folderDto, true);
			}
		});
		listDialog.setRightItemOnClickListener(R.drawable.btn_folder_add, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listDialog.addNewView(makeAddTextFolder(helper.getPeek(), true));
			}
		});
		listDialog.setListEmptyText(getString(R.string.no_data));
		
		View eastView = getLayoutInflater().inflate(R.layout.popup_folder_footer, null);
		listDialog.setFooterView(eastView);
		
		// Rename and move do nothing when no row is checked.
		Button btnNameChange = (Button)eastView.findViewById(R.id.name_change_button);
		btnNameChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FolderDto folderDto = adapter.getCheckedItem();
				if(folderDto != null){
					showFolderEditDialog(folderDto, listDialog);
				}
			}
		});
		
		Button btnMove = (Button)eastView.findViewById(R.id.move_button);
		btnMove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FolderDto folderDto = adapter.getCheckedItem();
				if(folderDto != null){
					listDialog.dismiss();
					showFolderMoveDialog(folderDto);
				}
			}
		});
		
		Button btnEnd = (Button)eastView.findViewById(R.id.end_button);
		btnEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listDialog.dismiss();
				showFolderDialog(false);
			}
		});
		
		if(isNormalSize()){
			listDialog.showHalfSize();
		}else{
			listDialog.show();		
		}
	}

	/**
	 * Builds the new-folder row. Enter and OK create the folder under folderDto, remove the row,
	 * dismiss the dialog and reopen the matching dialog so the list shows the new folder.
	 */
	private View makeAddTextFolder(final FolderDto folderDto, final boolean isEditMode){
		final View footer = getLayoutInflater().inflate(R.layout.popup_folder_addtext, null);
		final EditText edtFolder = (EditText) footer.findViewById(R.id.newFolderText);
		edtFolder.clearFocus();
		edtFolder.setHint(R.string.folder_name);
		edtFolder.setTextColor(getRColor(R.color.text_select));
		edtFolder.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Empty names are ignored and the row stays.
				if(!"".equals(edtFolder.getText().toString())){
					makeFolderDto(folderDto.folderId, edtFolder.getText().toString(), folderDto.dispOrder + 1);
					// Assumes the row was added to a LinearLayout, since the cast relies on it.
					LinearLayout viewGroup = (LinearLayout) footer.getParent();
					viewGroup.removeView(footer);
					((BaseAdapter)mShowDialog.getListViewAdapter()).notifyDataSetChanged();
					mShowDialog.dismiss();
					if(isEditMode){
						showFolderEditDialog();
					}else{
						showFolderDialog(false);
					}
				}
				return true;
			}
		});
		Button okBtn = (Button)footer.findViewById(R.id.okBtn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!"".equals(edtFolder.getText().toString())){
					makeFolderDto(folderDto.folderId, edtFolder.getText().toString(), folderDto.dispOrder + 1);
					final LinearLayout viewGroup = (LinearLayout) footer.getParent();
					viewGroup.removeView(footer);
					mShowDialog.dismiss();
					if(isEditMode){
						showFolderEditDialog();
					}else{
						showFolderDialog(false);
					}
				}
			}
		});

		// Cancel only removes the row.
		Button cancelBtn = (Button)footer.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final LinearLayout viewGroup = (LinearLayout) footer.getParent();
				viewGroup.removeView(footer);
			}
		});
		return footer;
	}
	
	/**
	 * Inserts a new folder.
	 * @param parent
	 * @param name
	 * @param dispOrder
	 */
	private void makeFolderDto(int parent, String name, int dispOrder){
		// Sets the parent, timestamp, name and order, then inserts through folderLogic. The int
		// order is cast to short, so values above 32767 wrap around.
		FolderDto newFolderDto = new FolderDto();
		newFolderDto.parentFolderId = parent;
		newFolderDto.updateDate = DateTimeUtil.getCurrentDate();
		newFolderDto.folderName = name;
		newFolderDto.dispOrder = (short)dispOrder;
		folderLogic.insertFolder(newFolderDto);
	}
	
	/**
	 * Folder delete dialog.
	 * 
	 * @param folderDto
	 * @param isCallEditMode : Call in edit mode.
	 */
	private void showFolderDeleteDialog(final FolderDto folderDto, final boolean isCallEditMode) {
		// Confirms deleting a folder and its whole subtree. The explanation text naming the root
		// folder is shown only while the box is checked.
		final ABookAlertDialog builder = AlertDialogUtil.createAlertDialog(HomeUIActivity.this, R.string.folder_delete);

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.delete_folder_dialog, null);

		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.delete_folder_check);
		// Explanation.
		final TextView explanation = (TextView) view.findViewById(R.id.explanation);
		final String rootFolderName = ((FolderContentListHelper)mListHelper).getRootFolder().folderName; 
		explanation.setText(String.format(getString(R.string.move_myfolder), rootFolderName));
		builder.setView(view);

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			// Cancellation of processing.
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Checked: only the folders are deleted. The selected folder is placed first,
				// ahead of all its descendants.
				if (checkBox.isChecked()) {
					List<FolderDto> allChild = folderLogic.getAllFolderChildren(folderDto.folderId);
					allChild.add(0, folderDto);
					folderLogic.deleteFolder(allChild);
					
					refreshContentList();
				} else {
					List<FolderDto> allChild = folderLogic.getAllFolderChildren(folderDto.folderId);
					allChild.add(0, folderDto);
					
					for (FolderDto _folderDto : allChild) {
						try {
							List<ContentDto> contentList = contentLogic.getContentListByFolder(true, null,
									null, _folderDto.folderId, null, null, ContentMyList.searchFlg, null);
							
							for (ContentDto c : contentList) {
								deleteContent(c, ABVEnvironment.getInstance().isReader);
							}
						} catch (Exception e) {
							Logger.e(TAG, "getContentListByFolder failed.", e);
							ABVToastUtil.showMakeText(getApplicationContext(),R.string.ERROR,Toast.LENGTH_SHORT);
						}
					}
					folderLogic.deleteFolder(allChild);
				}
				// Dismisses the dialog that was open and reopens the edit or plain dialog so the
				// list is current.
				if (mShowDialog != null) {
					mShowDialog.dismiss();
				}
				if(isCallEditMode){
					showFolderEditDialog();
				}else{
					showFolderDialog(false);
				}
			}
		});
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					explanation.setText(String.format(getString(R.string.move_myfolder), rootFolderName));
				} else {
					explanation.setText(" ");
				}
			}
		});
		
		showAlertDialog(builder);
	}
	/**
	 * Renames a folder. Both buttons hide the keyboard. Empty names are ignored and the dialog
	 * closes without change.
	 */
	private void showFolderEditDialog(final FolderDto folderDto, final ABVListDialog dialog){
		final EditText edtFolder = new EditText(this);
		edtFolder.setSingleLine(true);
		edtFolder.setText(folderDto.folderName);
		edtFolder.setSelection(folderDto.folderName.length());
		ABookAlertDialog editFolderAlertDialog = AlertDialogUtil.createAlertDialog(HomeUIActivity.this, R.string.name_change);
		editFolderAlertDialog.setView(edtFolder);
		editFolderAlertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edtFolder.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		editFolderAlertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edtFolder.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// Folder updates.
				
				if(!"".equals(edtFolder.getText().toString())){
					folderDto.updateDate = DateTimeUtil.getCurrentDate();
					folderDto.folderName = edtFolder.getText().toString();
					folderDao.updateFolder(folderDto.folderId, folderDto.parentFolderId, folderDto.folderName);
					dialog.dismiss();
					showFolderEditDialog();
				}
			}
		});
		showAlertDialog(editFolderAlertDialog);
	}

	private void showFolderMoveDialog(final FolderDto folderDto){
		// ContentMyList holds move state shared with ABVFolderView. The folder id starts as the
		// moved folder, and the view is told which folder is being moved.
		ContentMyList.setFolderId(folderDto.folderId);
		final ABookAlertDialog moveFolderDialog = AlertDialogUtil.createAlertDialog(this, R.string.folder_move);
		
		ContentMyList.folderMoveFlg = true;
		View view = getLayoutInflater().inflate(R.layout.dialog_folder, null);
		((ABVFolderView)view.findViewById(R.id.folder_list)).setMoveFolderId(folderDto.folderId);
		moveFolderDialog.setView(view);
		moveFolderDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// To terminate the folder movement mode.
				ContentMyList.folderMoveFlg = false;
				showFolderEditDialog();
			}
		});
		moveFolderDialog.setPositiveButton(R.string.move, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				folderDto.updateDate = DateTimeUtil.getCurrentDate();
				// The new parent is whatever folder id ContentMyList holds when Move is pressed.
				folderDto.parentFolderId = ContentMyList.getFolderId();
				folderLogic.updateFolderMove(folderDto);
				
				ContentMyList.folderMoveFlg = false;
				ContentMyList.setFolderId(folderDto.parentFolderId);
				// Calling removeAll with the list itself empties it.
				ContentMyList.getFolderList().removeAll(ContentMyList.getFolderList());
				showFolderEditDialog();
			}
		});

		showAlertDialog(moveFolderDialog);
	}
	
	/**
	 * My data menu popup
	 */
	private void showMyDataPopup(final View anchor){
		// Lists bookmark and memo when their viewer options are on, and always lists the reading
		// history. Picking one stores the submenu, turns off location buttons, and loads a new
		// my-data helper.
		final ABVPopupListWindow popupWindow = new ABVPopupListWindow(this, R.layout.popup_simple_list);
		popupWindow.setWidth(getRDimensionSize(R.dimen.popup_size_large));
		final List<ContentCheckListTypeItem> items = new ArrayList<ContentCheckListTypeItem>();
		if(Options.getInstance(this).getViewerMenuBookmark() == 1){
			ContentCheckListTypeItem bookmarkItem = new ContentCheckListTypeItem(0, getString(R.string.bookmark));
			items.add(bookmarkItem);
		}
		if(Options.getInstance(this).getViewerMenuMemo() == 1){
			ContentCheckListTypeItem memoItem = new ContentCheckListTypeItem(1, getString(R.string.memo));
			items.add(memoItem);
		}
		ContentCheckListTypeItem logItem = new ContentCheckListTypeItem(2, getString(R.string.content_read_history));
		items.add(logItem);
		popupWindow.setTitle(getRString(R.string.mydata));
		final MyDataMenuAdapter adapter = new MyDataMenuAdapter(this,items);
		popupWindow.setListViewAdapter(adapter);
		popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Logger.d(TAG, "onItemClick:" + position);
				
				ContentCheckListTypeItem item = adapter.getItem(position);

				// Item ids map to submenu names: 0 bookmark, 1 memo, 2 readingdate.
				switch (item.id) {
				case 0:
					getABVUIDataCache().setMyDataSubmenu("bookmark");
					break;
				case 1:
					getABVUIDataCache().setMyDataSubmenu("memo");
					break;
				case 2:
					getABVUIDataCache().setMyDataSubmenu("readingdate");
					break;
				}
				setLocationRadioGroupEnable(false);
				popupWindow.dismiss();
				mListHelper = new MyDataHelper(HomeUIActivity.this, getABVUIDataCache().getMyDataSubmenu());
				setContentListView();
				if(isNormalSize()){
					mDrawer.closeLeftSide();
				}
				
				int selectedMenu = getSelectedHomeMenuResourceId();
				ToggleButton btnMenuType = (ToggleButton)findViewById(R.id.menu_mydata);
				// Switching from another menu unchecks the old toggle, stores my data as the menu
				// and updates the title.
				if(selectedMenu != btnMenuType.getId()){
					btnMenuType.setChecked(true);
					ToggleButton old = (ToggleButton)findViewById(selectedMenu);
					old.setChecked(false);
					old.setTextColor(getResources().getColor(R.color.sidemenu_text));
					setSelectedHomeMenuType(btnMenuType.getId());
					setPublisherAllMenuVisible();
				
					((ToggleButton)anchor).setTextColor(getResources().getColor(R.color.text_menu_select));
					btnMenuType.setChecked(true);

					//Toolbar header title changes.
					setToolbarTitle(convertToHomeMenuType(getSelectedHomeMenuResourceId()));
				}
				checkContentType();
			}
		});
		setPositionForPopup(popupWindow, anchor);
	}
	
	/**
	 * Adjustment of the popup.
	 * @param popupWindow
	 * @param v
	 */
	private void setPositionForSeeMenuPopup(ABVPopupListWindow popupWindow, View v){
		// Places the see-menu popup two view heights above the anchor. It matches the side menu's
		// width, except on small portrait screens where it opens beside the anchor.
		if(isNormalSize()){
			View menuLayout = findViewById(R.id.content_side_menu);
			popupWindow.setWidth((menuLayout.getWidth()));
			popupWindow.getToolbarView().setVisibility(View.GONE);
			popupWindow.showAsDropDown(v, 0, -v.getHeight() * 2);
		}else{
			int orientation = getResources().getConfiguration().orientation;
			if(orientation == Configuration.ORIENTATION_PORTRAIT){
				popupWindow.showAsDropDown(v, v.getWidth(), -v.getHeight());
			}else{
				popupWindow.getToolbarView().setVisibility(View.GONE);
				View menuLayout = findViewById(R.id.side_menu_layout);
				popupWindow.setWidth((menuLayout.getWidth()));
				if(isLargeSize()){
					popupWindow.showAsDropDown(v, 0, -v.getHeight() * 2);
				}else{
					popupWindow.showAsDropDown(v, 0, -v.getHeight() * 2);
				}
			}
		}
	}
	
	/**
	 * Adjustment of the popup.
	 * @param popupWindow
	 * @param v
	 */
	private void setPositionForPopup(ABVPopupListWindow popupWindow, View v){
		// Like setPositionForSeeMenuPopup but one view height above. On small landscape screens
		// that are not large it drops straight below the anchor.
		if(isNormalSize()){
			View menuLayout = findViewById(R.id.content_side_menu);
			popupWindow.setWidth((menuLayout.getWidth()));
			popupWindow.showAsDropDown(v, 0, -v.getHeight());
		}else{
			int orientation = getResources().getConfiguration().orientation;
			if(orientation == Configuration.ORIENTATION_PORTRAIT){
				popupWindow.showAsDropDown(v, v.getWidth(), -v.getHeight());
			}else{
				popupWindow.getToolbarView().setVisibility(View.GONE);
				View menuLayout = findViewById(R.id.side_menu_layout);
				popupWindow.setWidth((menuLayout.getWidth()));
				if(isLargeSize()){
					popupWindow.showAsDropDown(v, 0, -v.getHeight());
				}else{
					popupWindow.showAsDropDown(v);
				}
			}
		}
	}
	
	/**
	 * Publisher selector dialog
	 */
	private void showPublisherDialog(final boolean autoClose){
		// Lists publishers that have content. Picking one stores its contract and site, then
		// reloads the current publisher helper or creates a new one.
		if(mShowDialog != null && mShowDialog.isShowing()){
			return;
		}
		final ABVListDialog listDialog = new ABVListDialog(this);
		mShowDialog = listDialog;

		final List<String> nameList = new ArrayList<String>();
		ContractDao dao = AbstractDao.getDao(ContractDao.class);
		//Publishers that have content.
		final List<ContractDto> list = dao.findByContentExist();
		
		listDialog.setTitle(getString(R.string.publisher), R.drawable.ic_title_publisher);
		
		for (ContractDto dto : list) {
			nameList.add(dto.companyName);
		}
		// A fresh boolean array is all false, so no publisher row shows a child marker.
		HierarchyGroupListAdapter adapter = new HierarchyGroupListAdapter(this, nameList, new boolean[list.size()]);
		listDialog.setListViewAdapter(adapter);
		listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				ContractDto contractDto = list.get(position);
				getABVUIDataCache().setHomeContractId(contractDto.contractId);
				getABVUIDataCache().setHomeSiteId(contractDto.siteId);
				
				if(mListHelper instanceof PublisherContentListHelper){
					refreshContentList();
					setContentListView();
				}else{
					mListHelper = new PublisherContentListHelper(HomeUIActivity.this);
					initContentListView();
				}
				if(isNormalSize() && autoClose){
					mDrawer.closeLeftSide();
				}
				listDialog.dismiss();
				
				int selectedMenu = getSelectedHomeMenuResourceId();
				ToggleButton btnMenuType = (ToggleButton)findViewById(R.id.menu_publisher);
				// Coming from another menu, the publisher toggle takes the selection and becomes
				// the stored menu.
				if(selectedMenu != btnMenuType.getId()){
					btnMenuType.setChecked(true);
					ToggleButton old = (ToggleButton)findViewById(selectedMenu);
					old.setChecked(false);
					old.setTextColor(getResources().getColor(R.color.sidemenu_text));
					setSelectedHomeMenuType(btnMenuType.getId());
					setPublisherAllMenuVisible();
					
					btnMenuType.setTextColor(getResources().getColor(R.color.text_menu_select));
					btnMenuType.setChecked(true);
				}

				setToolbarTitle(convertToHomeMenuType(getSelectedHomeMenuResourceId()));
			}
		});
		
		listDialog.setListEmptyText(getString(R.string.no_publisher));

		if(isNormalSize()){
			listDialog.showHalfSize();
		}else{
			listDialog.show();		
		}
	}
	
	public void onClickSearchView(View v){
		Logger.d(TAG, "onClickSearchView");
		// Resolves the class name with convertClassName before starting the search screen, and
		// clears activities above it.
		String className = convertClassName(SearchActivity.class.getName());
		// Send it to the next activity.
		Intent intent = new Intent();
		intent.setClassName(getApplicationContext().getPackageName(), className);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
	}
	
	/**
	 * Shows the sub menu of a content.
	 * @param contentDto
	 */
	public void showSubMenuDialog(final ContentDto contentDto){
		// Sub-menu item ids pick the action: 0 details, 1 view, 2 streaming, 3 and 5 check then
		// download, 4 cancel, 6 delete, 7 mark as copy source, 8 copy from that source, 9 move, 10
		// and 11 toggle favorite, 12 share. The dialog closes after any item.
		final List<ContentCheckListTypeItem> subMenuItems = createSubMenuItems(contentDto, true);
		
    	final ArrayAdapter<ContentCheckListTypeItem> adapter = new ArrayAdapter<ContentCheckListTypeItem>(this, android.R.layout.select_dialog_item, subMenuItems);
		
		final ABookAlertDialog subMenuDialog = AlertDialogUtil.createAlertDialog(this, contentDto.contentName);
		subMenuDialog.setAdapter(adapter, new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContentCheckListTypeItem select = adapter.getItem(position);
				if (select == null) {
					return;
				}
				switch (select.id) {
				case 0:
					contentDetailActivityMove(contentDto.contentId, HomeUIActivity.class.getName());
					break;
				case 1:
					startContentViewActivity(contentDto.contentId);
					break;
				case 2:
					startStreamingActivity(contentDto.contentId);
					break;
				case 3:
				case 5:
					contentValidCheckAndDownload(contentDto.contentId);
					break;
				case 4:
					contentDownloadCancel(contentDto);
					refreshContentList();
					break;
				case 6:
					showContentDeleteDialog(contentDto);
					break;
				case 7:
					getABVUIDataCache().srcContentId = contentDto.contentId;
					
					String msg = AndroidStringUtil.format(HomeUIActivity.this.mContext, R.string.complete_state, new int[]{R.string.copy});
					ABVToastUtil.showMakeText(HomeUIActivity.this.mContext, msg, Toast.LENGTH_SHORT);
					break;
				case 8:
					copyUserInfoCheckOrientation(getABVUIDataCache().srcContentId,contentDto.contentId);
					break;
				case 9:
					showContentsMoveDialog(contentDto);
					break;
				case 10:
				case 11:
					contentFavoriteFlgChange(contentDto.contentId);
					refreshContentList();
					break;
				case 12:
					doWithContentShare(contentDto);
					break;
				default:
					break;
				}
				subMenuDialog.dismiss();
			}
		});
		subMenuDialog.setNegativeButton(R.string.close, null);
		showAlertDialog(subMenuDialog);
	}
	
	/**
	 * Joins the share URLs of the checked contents, one per line. Contents without a URL are
	 * logged and skipped.
	 */
	private void checkedContentsShare(){
		List<ContentDto> checkedList = ((ContentListHelper) mListHelper).getCheckedList();
		if(checkedList.size() > 0){
			StringBuilder sb = new StringBuilder();
			String enter = "\n";
			for (ContentDto contentDto : checkedList) {
				String shareUrl = contentDto.shareUrl;
				if(shareUrl != null){
					Logger.d(TAG, "shareUrl=%s", shareUrl);
					sb.append(shareUrl + enter);
				} else {
					Logger.d(TAG, "no shareUrl:content name=%s", contentDto.contentName);
				}
			}
			showShareAppList(sb.toString());
		}
	}
	
	/**
	 * Confirms the count, then shows the Wi-Fi alert. One background task keeps only contents
	 * whose check returns 0, then a second task downloads them.
	 */
	private void checkedContentsDownload(){
		final List<ContentDto> contentDtoList = ((ContentListHelper) mListHelper).getCheckedList();
		final int contentSize = contentDtoList.size();
		//It examines the number of download contents.
		if(contentSize > 0){
			final ABookAlertDialog downloadDialog = AlertDialogUtil.createAlertDialog(this, R.string.download);
			downloadDialog.setMessage(String.format(getString(R.string.batch_download_message),contentSize));
			downloadDialog.setNegativeButton(R.string.cancel, null);
			downloadDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						showWifiDisconnectAlert(R.string.C_E_SYSTEM_0005, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showProgressPopup();
								final List<ContentDto> checkedList = new ArrayList<ContentDto>();
								AsyncTask<Void, ContentDto, Void> task = new AsyncTask<Void, ContentDto, Void>() {
									
									@Override
									protected Void doInBackground(Void... params) {
										for (ContentDto contentDto : contentDtoList) {
											// Validity is checked for every content before any
											// download starts.
											int validFlag = contentValidCheckAndShowMessage(contentDto.contentId,2);
											if(validFlag == 0){
												checkedList.add(contentDto);
											}
										}
										return null;
									}

									@Override
									protected void onPostExecute(Void result) {
										if(mCheckedContentList != null){
											mCheckedContentList.clear();
										}
										closeProgressPopup();
										AsyncTask<Void, ContentDto, Void> task1 = new AsyncTask<Void, ContentDto, Void>() {
											@Override
											protected Void doInBackground(Void... params) {
												for (ContentDto contentDto : checkedList) {
													contentDownload(contentDto.contentId,false);
												}
												return null;
											}
										};
										task1.execute(new Void[0]);
									}
								};
								task.execute();
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
					}catch (NetworkDisconnectedException e) {
						ABVToastUtil.showMakeText(HomeUIActivity.this,R.string.NETWORK,Toast.LENGTH_SHORT);
					}
				}
			});
			showAlertDialog(downloadDialog);
		}
	}
	
	/**
	 * Confirms and deletes in the background. The loop reads the helper's checked list again when
	 * it runs, not the list passed in.
	 */
	private void checkedContentsDelete(final List<ContentDto> checkedList){
		if(checkedList.size() > 0){
			final ABookAlertDialog deleteDialog = AlertDialogUtil.deleteContentAlertDialog(this);
			deleteDialog.setNegativeButton(R.string.cancel, null);
			deleteDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProgressPopup();
					AsyncTask<Void, ContentDto, Void> task = new AsyncTask<Void, ContentDto, Void>() {
						
						@Override
						protected Void doInBackground(Void... params) {
							if(mListHelper instanceof ContentListHelper){
								
								for (ContentDto contentDto : ((ContentListHelper) mListHelper).getCheckedList()) {
									contentDelete(contentDto);
								}
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							refreshContentList();
							closeProgressPopup();

							String msg = AndroidStringUtil.format(mContext, R.string.complete_state, new int[]{R.string.delete});
							ABVToastUtil.showMakeText(mContext, msg, Toast.LENGTH_SHORT);
						}
					};
					task.execute(new Void[0]);
				}
			});
			showAlertDialog(deleteDialog);
		}
	}
	
	/**
	 * Toggles the favorite state in storage and toasts whether it was added or removed.
	 */
	public void contentFavoriteFlgChange(long contentId){
		String msg = null;
		if(contentLogic.isExsitContentFavorite(contentId)){
			contentLogic.setFavoriteContent(contentId, false);
			msg = AndroidStringUtil.format(mContext, R.string.favorite_delete_complete, new int[]{R.string.favorite});
		}else{
			contentLogic.setFavoriteContent(contentId, true);
			msg = AndroidStringUtil.format(mContext, R.string.favorite_add_complete, new int[]{R.string.favorite});
		}
		ABVToastUtil.showMakeText(mContext, msg, Toast.LENGTH_SHORT);
	}
	/**
	 * Toggles only contents not yet favorite and marks their objects, so a mixed selection ends
	 * with all favorite.
	 */
	private void contentsFavoriteAdd(List<ContentDto> checkedList){
		if(checkedList.size() > 0){
			for (ContentDto contentDto : checkedList) {
				if(!contentDto.favoriteFlg){
					contentFavoriteFlgChange(contentDto.contentId);
					contentDto.favoriteFlg = true;
				}
			}
			refreshContentList();
			String msg = AndroidStringUtil.format(mContext, R.string.complete_state, new int[]{R.string.add});
			ABVToastUtil.showMakeText(mContext, msg, Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Moves contents into a folder.
	 * @param folderId -- Move Destination folder ID
	 * @param contentDto -- Move targeted contents
	 * @throws Exception
	 */
	private void contentMove(int folderId,ContentDto...contentDto) throws Exception{
		// Reloads each content from the DAO by id before moving, so the update uses stored data
		// instead of the list's copies.
		List<ContentDto> list = new ArrayList<ContentDto>();
		for (ContentDto contents1 : contentDto) {
			ContentDto contents = contentDao.getContent(contents1.contentId);
			list.add(contents);
		}
		folderLogic.updateContentFolder(folderId, list);
		ContentMyList.contentMoveFlg = false;
	}
	
	/**
	 * Opens a 500 px tall folder picker. contentMoveFlg stays true while it is open and is cleared
	 * on cancel or after the move.
	 */
	private void showContentsMoveDialog(final ContentDto...contentDto){
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL); 
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 500);   
		ContentMyList.contentMoveFlg = true;
		final ABVFolderView abvFolderView = new ABVFolderView(this);
		linearLayout.removeAllViews();
		linearLayout.addView(abvFolderView, params);
		final ABookAlertDialog contentsMoveDialog = AlertDialogUtil.createAlertDialog(this, R.string.file_move);
		contentsMoveDialog.setView(linearLayout);
		contentsMoveDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// To terminate the content movement mode.
				ContentMyList.contentMoveFlg = false;
			}
		});
		contentsMoveDialog.setPositiveButton(R.string.file_move, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showProgressPopup();
				// Waits 200 ms so the progress popup can appear, then moves to the folder id that
				// ContentMyList holds.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							contentMove(ContentMyList.getFolderId(),contentDto);
							refreshContentList();
							
							closeProgressPopup();	
							String msg = AndroidStringUtil.format(mContext, R.string.complete_state, new int[]{R.string.move});
							ABVToastUtil.showMakeText(mContext, msg, Toast.LENGTH_SHORT);
						} catch (Exception e) {
							Logger.e("Exception ", e);
							handleErrorMessageToast(ErrorCode.E107);
						}
					}
				}, 200);
			}
		});

		showAlertDialog(contentsMoveDialog);
	}

	private void showContentsFolderAddDialog(final FolderDto folderDto, final List<ContentDto> contentDtoList){
    	// Lists contents to add to folderDto. Taps toggle each item's isChecked and the header
    	// text filters the list. Complete moves the checked items into the folder.
    	final ABVListDialog listDialog = new ABVListDialog(this);
		listDialog.setTitle(getString(R.string.content_list));
		final ContentChoiceAdapter adapter = new ContentChoiceAdapter(mContext, contentDtoList);
		final ListView listView = listDialog.getListView();
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ViewGroup item = (ViewGroup)view;
				CheckedTextView text = (CheckedTextView)item.findViewById(R.id.text1);
				adapter.getItem(position).isChecked  = !adapter.getItem(position).isChecked;
				text.setChecked(adapter.getItem(position).isChecked);
			}
		});
		
		EditText edt = new EditText(mContext);
		edt.setSingleLine();
		edt.setHint(R.string.content_name);
		edt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filter by list view.
				adapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
		listDialog.setHeaderView(edt);
		listDialog.setRightItemOnClickListener(getString(R.string.complete), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collects checks from the adapter's items, so only rows present under the current
				// filter are moved.
				ArrayList<ContentDto> chekedContent = new ArrayList<ContentDto>();
				for (int i = 0; i < adapter.getCount(); i++) {
					ContentDto item = adapter.getItem(i);
					if(item.isChecked){
						chekedContent.add(item);
					}
				}
				try {
					contentMove(folderDto.folderId, chekedContent.toArray(new ContentDto[chekedContent.size()]));
					listDialog.dismiss();
					refreshContentList();
				} catch (Exception e) {
					Logger.e("Exception ", e);
					handleErrorMessageToast(ErrorCode.E107);
				}
			}
		});
		listDialog.setListEmptyText(getString(R.string.no_data));
		listDialog.show();
	}
	
	// --------------------------------------------------------------------------------
	// Private method

	private int getSelectedHomeMenuResourceId() {
		// Turns the stored menu type into its toggle id. Unknown types map to the content menu.
		return convertToResourceId(getABVUIDataCache().getSelectedHomeMenu());
	}

	private void setSelectedHomeMenuType(int resourceId) {
		int homeMenuType = convertToHomeMenuType(resourceId);
		getABVUIDataCache().setSelectedHomeMenu(homeMenuType);
	}

	/**
	 * Inverse of convertToHomeMenuType. Any unmatched type falls back to the content menu.
	 */
	private int convertToResourceId(int homeMenuType) {
		switch (homeMenuType) {
		case SideMenuType.MENU_GROUP:
			return R.id.menu_group;
		case SideMenuType.MENU_CATEGORY:
			return R.id.menu_category;
		case SideMenuType.MENU_MYFOLDER:
			return R.id.menu_myfolder;
		case SideMenuType.MENU_MYDATA:
			return R.id.menu_mydata;
		case SideMenuType.MENU_PUBLISHER:
			return R.id.menu_publisher;
		case SideMenuType.MENU_DASHBOARD:
			return R.id.menu_dashboard;
		case SideMenuType.MENU_MEETING:
			return R.id.menu_meeting;
		case SideMenuType.MENU_CONTENT_DEVICE:
			return R.id.menu_content_device;
		case SideMenuType.MENU_FAVORITE:
			return R.id.menu_favorite;
		default:
			return R.id.menu_content;
		}
	}

	/**
	 * Any unmatched resource id counts as the content menu.
	 */
	private int convertToHomeMenuType(int resourceId) {
		if (resourceId == R.id.menu_group) {
			return SideMenuType.MENU_GROUP;
		} else if (resourceId == R.id.menu_category) {
			return SideMenuType.MENU_CATEGORY;
		} else if (resourceId == R.id.menu_myfolder) {
			return SideMenuType.MENU_MYFOLDER;
		} else if (resourceId == R.id.menu_mydata) {
			return SideMenuType.MENU_MYDATA;
		} else if (resourceId == R.id.menu_publisher) {
			return SideMenuType.MENU_PUBLISHER;
		} else if (resourceId == R.id.menu_dashboard) {
			return SideMenuType.MENU_DASHBOARD;
		} else if (resourceId == R.id.menu_meeting) {
			return SideMenuType.MENU_MEETING;
		} else if (resourceId == R.id.menu_content_device) {
			return SideMenuType.MENU_CONTENT_DEVICE;
		} else if (resourceId == R.id.menu_favorite) {
			return SideMenuType.MENU_FAVORITE;
		} else {
			return SideMenuType.MENU_CONTENT;
		}
	}
	
	/**
	 * Hidden by default. It is shown only in the Reader build, on the publisher menu, when the
	 * stored contract exists with delFlg 0.
	 */
	private void setPublisherAllMenuVisible(){
		View publisherAll = findViewById(R.id.icon_publisher_all);
		if (publisherAll != null) {
			publisherAll.setVisibility(View.GONE);
			if(ABVEnvironment.getInstance().isReader){
				int selectedHomeMenu = getABVUIDataCache().getSelectedHomeMenu();
				if(selectedHomeMenu == SideMenuType.MENU_PUBLISHER){
					ContractDao dao = AbstractDao.getDao(ContractDao.class);
					ContractDto dto = dao.getDto(
							getABVUIDataCache().getHomeSiteId(),
							getABVUIDataCache().getHomeContractId());
					if (dto != null && dto.delFlg == 0) {
						publisherAll.setVisibility(View.VISIBLE);
					}
				}
			}
		}

	}

	/**
	 * Sets visibility for the side menu, toolbar, drawer and icons from options, build and
	 * contract flags. It may also move the location type and reassign mRefreshImage.
	 */
	private void setMenuVisable(){
		
		//Contents display
		if(Options.getInstance(this).getHomeLeftMenu() == 1 || !isNormalSize()){
			findViewById(R.id.menu_content).setVisibility(
					Options.getInstance(this).getHomeMenuTop() > 0 ? View.VISIBLE : View.GONE);
			findViewById(R.id.menu_group).setVisibility(
					Options.getInstance(this).getHomeMenuGroup() > 0 ? View.VISIBLE : View.GONE);
			findViewById(R.id.menu_category).setVisibility(
					Options.getInstance(this).getHomeMenuCategory() > 0 ? View.VISIBLE : View.GONE);
			findViewById(R.id.menu_myfolder).setVisibility(
					Options.getInstance(this).getHomeMenuMyfolder() > 0 ? View.VISIBLE : View.GONE);
			findViewById(R.id.menu_mydata).setVisibility(
					Options.getInstance(this).getHomeMenuMydata() > 0 ? View.VISIBLE : View.GONE);

			// The Reader build shows the publisher menu and logo and hides refresh, layout and
			// location buttons. Other builds show the location buttons that the location mode
			// allows.
			if(ABVEnvironment.getInstance().isReader) {
				//Reader shows the publisher menu.
				findViewById(R.id.menu_publisher).setVisibility(View.VISIBLE);
				
				findViewById(R.id.menu_refresh).setVisibility(View.GONE);
				findViewById(R.id.menu_layout).setVisibility(View.GONE);
				findViewById(R.id.content_location_type_all).setVisibility(View.GONE);
				findViewById(R.id.content_location_type_cloud).setVisibility(View.GONE);
				findViewById(R.id.content_location_type_device).setVisibility(View.GONE);
				
				findViewById(R.id.icon_home_logo).setVisibility(View.VISIBLE);

			}else{
				findViewById(R.id.menu_publisher).setVisibility(View.GONE);

				findViewById(R.id.menu_refresh).setVisibility(View.VISIBLE);
				findViewById(R.id.menu_layout).setVisibility(View.VISIBLE);
				if (Options.getInstance(this).getLocationMode() == 1) {
					findViewById(R.id.content_location_type_all).setVisibility(View.VISIBLE);
					findViewById(R.id.content_location_type_cloud).setVisibility(View.VISIBLE);
					findViewById(R.id.content_location_type_device).setVisibility(View.VISIBLE);
				}else if (Options.getInstance(this).getLocationMode() == 2) {
					findViewById(R.id.content_location_type_all).setVisibility(View.GONE);
					findViewById(R.id.content_location_type_cloud).setVisibility(View.VISIBLE);
					findViewById(R.id.content_location_type_device).setVisibility(View.VISIBLE);
					//"All" is hidden, so fall back to cloud
					if (getABVUIDataCache().getContentLocationType() == 9) {
						checkContentLocationType(1);
					}
				}
				
				findViewById(R.id.icon_home_logo).setVisibility(View.GONE);
			}
			
			//Dashboard
			if(!ABVEnvironment.getInstance().isReader && !AbstractLogic.getLogic(ContractLogic.class).getUsableDashboard() ){
				findViewById(R.id.menu_dashboard).setVisibility(View.GONE);
				findViewById(R.id.menu_dashboard_line).setVisibility(View.GONE);
			}else if (Options.getInstance(this).getHomeMenuDashboard() == 1) {
				findViewById(R.id.menu_dashboard).setVisibility(View.VISIBLE);
				findViewById(R.id.menu_dashboard_line).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.menu_dashboard).setVisibility(View.GONE);
				findViewById(R.id.menu_dashboard_line).setVisibility(View.GONE);
			}
			
			//Meeting
			if(!ABVEnvironment.getInstance().isReader && !ABVEnvironment.getInstance().isSeeMode && AbstractLogic.getLogic(ContractLogic.class).getViewerSync()){
				findViewById(R.id.menu_meeting).setVisibility(
						Options.getInstance(this).getHomeMenuMeeting() > 0 ? View.VISIBLE : View.GONE);
			}else{
				findViewById(R.id.menu_meeting).setVisibility(View.GONE);
			}
			
			if (ABVEnvironment.getInstance().isSeeMode) {
				findViewById(R.id.see_menu).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.see_menu).setVisibility(View.GONE);
			}
			
			// Location mode 0 hides the location area.
			int locationTypeVisible = Options.getInstance(this).getLocationMode() > 0 ? View.VISIBLE : View.GONE ;
			if(isNormalSize()){
				findViewById(R.id.left_submenu).setVisibility(View.VISIBLE);
				findViewById(R.id.tateBar1).setVisibility(View.VISIBLE);	

				if (getRInteger(R.integer.home_title_type) == 0) {
					findViewById(R.id.main_title).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.main_title).setVisibility(View.GONE);
				}
				
				findViewById(R.id.top_layout).setVisibility(locationTypeVisible);
			}else{
				findViewById(R.id.segment_group).setVisibility(locationTypeVisible);
			}
			if(isNormalSize()){
				findViewById(R.id.toolbar_refresh).setVisibility(View.GONE);
				mRefreshImage = (ImageView) findViewById(R.id.menu_refresh);
			}

		}else{
			//The left menu is hidden: the refresh button moves to the toolbar
			findViewById(R.id.left_submenu).setVisibility(View.GONE);
			findViewById(R.id.tateBar1).setVisibility(View.GONE);
			findViewById(R.id.main_title).setVisibility(View.GONE);
			findViewById(R.id.toolbar_refresh).setVisibility(View.VISIBLE);
			mRefreshImage = (ImageView) findViewById(R.id.toolbar_refresh);
		}
		if(isNormalSize()){
			// The right pane shows its filter and sort sections according to their options.
			if(Options.getInstance(this).getHomeRightMenu() == 0){
				findViewById(R.id.right_submenu).setVisibility(View.GONE);
				findViewById(R.id.tateBar2).setVisibility(View.GONE);
			}else{
				if(Options.getInstance(this).getHomeToolbarFilter() == 1){
					//filter
					mDrawer.findViewById(R.id.filter_title).setVisibility(View.VISIBLE);

					if(Options.getInstance(this).getFilerFavorite() == 1){
						mDrawer.findViewById(R.id.check_favorite).setVisibility(View.VISIBLE);
					}else{
						mDrawer.findViewById(R.id.check_favorite).setVisibility(View.GONE);
					}
					
					if(Options.getInstance(this).getFilerUpdate() == 1){
						mDrawer.findViewById(R.id.check_update_target).setVisibility(View.VISIBLE);
					}else{
						mDrawer.findViewById(R.id.check_update_target).setVisibility(View.GONE);
					}
					
					if(Options.getInstance(this).getFilerContentType() == 1){
						mDrawer.findViewById(R.id.content_type_title).setVisibility(View.VISIBLE);
						mDrawer.findViewById(R.id.content_type_list_layout).setVisibility(View.VISIBLE);
					}else{
						mDrawer.findViewById(R.id.content_type_title).setVisibility(View.GONE);
						mDrawer.findViewById(R.id.content_type_list_layout).setVisibility(View.GONE);
					}
				}else{
					mDrawer.findViewById(R.id.filter_title).setVisibility(View.GONE);
					mDrawer.findViewById(R.id.check_favorite).setVisibility(View.GONE);
					mDrawer.findViewById(R.id.check_update_target).setVisibility(View.GONE);
					mDrawer.findViewById(R.id.content_type_title).setVisibility(View.GONE);
					mDrawer.findViewById(R.id.content_type_list_layout).setVisibility(View.GONE);
				}
				//SORT
				if(Options.getInstance(this).getHomeRightMenuSort() == 1){
					mDrawer.findViewById(R.id.sort_title).setVisibility(View.VISIBLE);
					mDrawer.findViewById(R.id.sort_group).setVisibility(View.VISIBLE);
				}else{
					mDrawer.findViewById(R.id.sort_title).setVisibility(View.GONE);
					mDrawer.findViewById(R.id.sort_group).setVisibility(View.GONE);
				}
				findViewById(R.id.right_submenu).setVisibility(View.VISIBLE);
				findViewById(R.id.tateBar2).setVisibility(View.VISIBLE);
			}
		}
		
		findViewById(R.id.icon_search).setVisibility(Options.getInstance(this).getHomeToolbarSearch() > 0 ? View.VISIBLE : View.GONE);
		
		if(!isNormalSize()){
			findViewById(R.id.icon_filter).setVisibility(Options.getInstance(this).getHomeToolbarFilter() > 0 ? View.VISIBLE : View.GONE);
			findViewById(R.id.icon_sort).setVisibility(Options.getInstance(this).getHomeToolbarSort() > 0 ? View.VISIBLE : View.GONE);
		}
		//Signage mode button.
		if (ABVDataCache.getInstance().serviceOption.isSignage()) {
			findViewById(R.id.icon_signage_mode).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.icon_signage_mode).setVisibility(View.GONE);
		}
		//Display of top sub menu
		findViewById(R.id.btn_submenu).setVisibility(getRInteger(R.integer.home_toolbar_submenu) > 0 ? View.VISIBLE : View.GONE);
		if(isNormalSize()){
			if (getRInteger(R.integer.home_title_type) == 1) {
				findViewById(R.id.home_app_title).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.home_app_title).setVisibility(View.GONE);
			}
		}
		
		
		if (ABVDataCache.getInstance().serviceOption.isSignage()) {
			findViewById(R.id.icon_schedule_list).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.icon_schedule_list).setVisibility(View.GONE);
		}
		
		configureSubscribeButton();
	}
	
	/**
	 * Shown only for auto-subscribe-all with a product id. The first tap asks for consent to send
	 * the account, stored as a user preference, before subscribing.
	 */
	public void configureSubscribeButton() {
		Button btnSubscribe = (Button) findViewById(R.id.btn_subscribe);
		
		if(ABVDataCache.getInstance().serviceOption.isAutoSubscriptionAll() 
				&& !StringUtil.isNullOrEmpty(ABVEnvironment.getInstance().allSubscriptionProductId)){
			btnSubscribe.setVisibility(View.VISIBLE);
			btnSubscribe.setFocusable(false);
			btnSubscribe.setText(getRString(R.string.subscribe));
			btnSubscribe.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					boolean sendConfirmGmail = getUserPref("agreeGmailAccountSend", false);
					if(sendConfirmGmail){
						callSubscribe(view);
					}else{
						showAgreeGmailAccountSendDialog(view);
					}
				}
			});
		}else{
			btnSubscribe.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Flashes "calling" or "meeting" when one is active. Otherwise it stops the animation and
	 * hides the text.
	 */
	private void setVisibilityForFlasingView(TextView tv) {
		tv.setVisibility(View.VISIBLE);
		if (SeePreferenceHelper.getInstance().isCalling()) {
			tv.setText(R.string.calling);
			showFlashingTv(tv);
		} else if (MeetingManager.getInstance().isSendable()) {
			tv.setText(R.string.meeting);
			showFlashingTv(tv);
		} else {
			tv.clearAnimation();
			tv.setText("");
			tv.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Fades between full and 10% opacity over 1000 ms each way, forever, until clearAnimation is
	 * called.
	 */
	public void showFlashingTv(final TextView tv) {
		Animation alphaAni = new AlphaAnimation(1.0f, 0.1f);
		alphaAni.setDuration(1000);
		alphaAni.setRepeatCount(Animation.INFINITE);
		alphaAni.setRepeatMode(Animation.REVERSE);
		tv.startAnimation(alphaAni);
	}
	
	/** 
	 * Agreement confirmation dialog from the user for account transmission processing.
	 */
	private void showAgreeGmailAccountSendDialog(final View v){
		// Stores consent, then subscribes.
		ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(this, R.string.app_name);
		alertDialog.setMessage(R.string.billing_confirm_account_send);
		alertDialog.setNegativeButton(R.string.disagree, null);
		alertDialog.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				putUserPref("agreeGmailAccountSend", true);
				dialog.dismiss();
				callSubscribe(v);
			}
		});
		showAlertDialog(alertDialog);
	}

	/**
	 * Purchase-flow errors are logged and shown as a toast.
	 */
	private void callSubscribe(View v){
		try {
            BillingHelper.getInstance().subscribe(v, ABVEnvironment.getInstance().allSubscriptionProductId);
        } catch (Exception e) {
        	Logger.e(TAG, "subscription launchPurchaseFlow failed.", e);
        	Toast.makeText(this, R.string.billing_error_purchase_failed, Toast.LENGTH_SHORT).show();
        }
	}
	
	
	private void callContentDownload(EditText editText, final AlertDialog alertDialog){							
		// An empty or blank key shows a toast and reopens the dialog after 500 ms. Otherwise the
		// trimmed key is downloaded with type 1.
		if (editText.getText() == null || editText.getText().toString().trim().length() == 0) {
			ABVToastUtil.showMakeText(this, R.string.reader_sharekey_error_empty, Toast.LENGTH_SHORT);
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					showAlertDialog(alertDialog);
				}
			}, 500);
		} else {
			alertDialog.dismiss();
			String shareKey = editText.getText().toString().trim();
			callContentDownload(getRString(R.string.repository_fqdn), shareKey, false, 1);
		}
	}
	
	/**
	 * On the executor, runs the master transfer only when a day has passed since the stored time.
	 * For a stored time of 0 the limit is one day after the epoch, so the transfer runs.
	 */
	protected void checkMasterTransfer() {
		CommonExecutor.execute(new Runnable() {
			@Override
			public void run() {
				long lastMasterTransferTime = getUserPref("lastMasterTransferTime", 0L);
	        	Date lastMasterTransfer = new Date(lastMasterTransferTime);
	        	Date oneDayAgo = DateTimeUtil.add(lastMasterTransfer, DateTimeUtil.DateUnit.Day, 1);
				if (new Date().after(oneDayAgo)) {
					try {
						String errorMessage = transferMaster(getRString(R.string.repository_fqdn));
						if (errorMessage != null) {
							Logger.e(TAG, "transferMaster failed. " + errorMessage);
						}
					} catch (Exception e) {
						Logger.e(TAG, "transferMaster failed. ", e);
					}

				}
				
			}
		});
	}
	
	private void downloadDefaultContent() {
		// startImport is set around the transfer so reloads keep the progress popup open. A failed
		// transfer skips the download and the flag.
		try {
			String fqdn = getString(R.string.repository_fqdn);
			startImport = true;
			String errorMessage = transferMaster(fqdn);
			startImport = false;
			if (errorMessage != null) {
				return;
			}
			ReaderContentJSON contentJSON = RepoClient.getInstance().resolveShareKey(
					fqdn, getString(R.string.default_content_key), null);
			ReaderContentDownloader.getInstance().downloadContent(contentJSON);
			putUserPref("downloadedDefaultContent", true);
		} catch (Exception e) {
			startImport = false;
			Logger.e(TAG, "Reader default content download failed", e);
		}
	}
	
	public void onClickScheduleList(View v) {
		// Small screens open the dialog variant, named by adding "Dialog" to the class name.
		String className = ScheduleListActivity.class.getName();
		if (!isNormalSize()) {
			className = className + "Dialog";
		}
		Intent newIntent = new Intent();
		newIntent.setClassName(mContext.getPackageName(), className);
		startActivity(newIntent);
	}
	
	public void onClickPublisherAll(View v) {
		// Opens every content of the stored publisher.
		Logger.d(TAG, "onClickPublisherAll: %s", v.getId());
		showPublisherContentList(getABVUIDataCache().getHomeSiteId(), getABVUIDataCache().getHomeContractId());
	}
	
	private void importAbk(final String abkFilePath) throws Exception {
		// Accepts only abk or zip by lower-cased extension. Other files return without an error.
		String ext = FileUtil.getExtension(abkFilePath).toLowerCase(Locale.getDefault());
		if (!StringUtil.contains(ext, new String[] { "abk", "zip" })) {
			return;
		}
			Logger.i(TAG, "Import abook file. %s", abkFilePath);
			startImport = true;
			final ContentImporter importer = new ContentImporter();
			try {
				showProgressPopup0();
				importer.deleteOldImportDir();
				Logger.d(TAG, "Import abook file Init before. %s",abkFilePath );
				// init returns true when no password is needed, so the import goes on. Otherwise
				// the password dialog opens on the UI thread.
				boolean isSkipPassword = importer.init(abkFilePath, null, getString(R.string.repository_fqdn));
				Logger.d(TAG, "Import abook file Init after. %s", abkFilePath );
				startImport = false;
				closeProgressPopup();
				if (!isSkipPassword) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							showPasswordInputForAbk(importer, abkFilePath);
						}
					});
				} else {
					importAbk(importer);
				}
			} catch (Exception e) {
				startImport = false;
				closeProgressPopup();
				throw e;
			}
	}
	
	private void showProgressPopup0() {
		// Safe to call from the executor because it posts to the UI thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				showProgressPopup();
				
			}
		});
	}
	
	private void showPasswordInputForAbk(
			final ContentImporter importer,
			final String abkFilePath) {
		final ABookAlertDialog passwordDialog = 
				AlertDialogUtil.createAlertDialog(this, getRString(R.string.abk_enter_password));
		final EditText edtPassword = new EditText(this);
		edtPassword.setSingleLine();
		edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		edtPassword.setTransformationMethod(new PasswordTransformationMethod());
		edtPassword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					((InputMethodManager)getApplicationContext().getSystemService(INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(edtPassword.getApplicationWindowToken(), 0);
					importAbk(importer, abkFilePath, edtPassword);
					return true;
				}
				return false;
			}
		});
		passwordDialog.setView(edtPassword , 5, 5, 5, 0);
		passwordDialog.setNegativeButton(R.string.cancel, null);
		passwordDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				importAbk(importer, abkFilePath, edtPassword);
			}
		});
		showAlertDialog(passwordDialog);
	}
	
	private void importAbk(final ContentImporter importer, final String abkFilePath, EditText edtPassword) {
		// init runs on the calling thread, the UI thread when called from the dialog. A refused
		// password shows E129 and reopens the dialog. An accepted one imports on the executor.
		String password = edtPassword.getText().toString().trim();
		try {
			if (importer.init(abkFilePath, password, getString(R.string.repository_fqdn))) {
				CommonExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							importAbk(importer);
						} catch (Exception e) {
							handleErrorMessageToast(e);
						}
					}
				});
				
			} else {
				ABVToastUtil.showMakeText(this, getString(R.string.E129), Toast.LENGTH_SHORT);
				showPasswordInputForAbk(importer, abkFilePath);
			}
		} catch (Exception e) {
			handleErrorMessageToast(e);
		}
	}
	
	private void importAbk(final ContentImporter importer) throws ZipException,
			NoSuchAlgorithmException, IOException, ABVException {
		// An existing content asks before overwriting. Otherwise the import runs and the finally
		// block always closes progress and rebuilds the list on the UI thread.
		if (importer.alreadyExists()) {
			showOverwriteConfirm(importer);
		} else {
			try {
				showProgressPopup0();
				importer.importFromAbk();
			} finally {
				handler.post(new Runnable() {
					@Override
					public void run() {
						closeProgressPopup();
						refreshContentList();
					}
				});
			}
		}
		startImport = false;
	}
	
	private void showOverwriteConfirm(final ContentImporter importer) {
		// On OK the overwrite runs on the executor. Errors show a toast. The list is rebuilt
		// either way.
		closeProgressPopup();
		handler.post(new Runnable() {
			@Override
			public void run() {
				ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(HomeUIActivity.this, 
						getString(R.string.confirm), getString(R.string.reader_confirm_overwrite));
				alertDialog.setNegativeButton(R.string.cancel, null);
				alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonExecutor.execute(new Runnable() {
							@Override
							public void run() {
								try {
									showProgressPopup0();
									importer.importFromAbk();
								} catch (Exception e) {
									Logger.e(TAG, "importFromAbk failed.", e);
									handleErrorMessageToast(R.string.ERROR);
								} finally {
									handler.post(new Runnable() {
										@Override
										public void run() {
											closeProgressPopup();
											refreshContentList();
										}
									});
								}
							}
						});
					}
				});
				showAlertDialog(alertDialog);
			}
		});
	}
	
	/**
	 * Maps the radios to view modes 1 thumb, 2 panel and 3 list, stores the mode and reloads.
	 * Unknown ids keep 1.
	 */
	private class ViewModeChangeListener implements RadioGroup.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int viewMode = 1;
			if(checkedId == R.id.view_mode_thumb){
				viewMode = 1;
			}else if(checkedId == R.id.view_mode_panel){
				viewMode = 2;
			}else if(checkedId == R.id.view_mode_list){
				viewMode = 3;
			}
			getABVUIDataCache().setViewMode(viewMode);
			setContentListView();
		}
	}
	
	private class ReloadHandler implements Runnable{
		/**
		 * A view can have only one parent, so the list is detached first and then put into the
		 * container. In edit mode the saved checks are reapplied before edit mode turns on again.
		 */
		public void run() {
			View contentList = mListHelper.getContentList();
			ViewGroup parent = (ViewGroup) contentList.getParent();
			if (parent!= null) {
				parent.removeView(contentList);
			}
			FrameLayout frameLayout = (FrameLayout) findViewById(R.id.contents_list_layout);
			frameLayout.removeAllViews();
			frameLayout.addView(contentList);
			if (mEditModeFlag) {
				if (mListHelper instanceof ContentListHelper
						&& mCheckedContentList != null) {
					((ContentListHelper) mListHelper).setCheckedList(mCheckedContentList);
				}
				setEditMode(true);
			}
			if (!startImport) {
				closeProgressPopup();
			}
		}
	}
	
	/**
	 * Switches the edit mode.
	 * @param isEnable
	 */
	private void setEditMode(boolean isEnable){
		// Sets the flag and the helper's edit state, then sets the edit buttons. Add shows only
		// for folders. My data hides favorite, move and download. The Reader build hides download.
		mEditModeFlag = isEnable;
		if(mListHelper instanceof ContentListHelper){
			((ContentListHelper)mListHelper).setEditMode(isEnable);
		}else if(mListHelper instanceof MyDataHelper){
			((MyDataHelper)mListHelper).setEditMode(isEnable);
		}
		findViewById(R.id.edit_favorite_add).setVisibility(View.VISIBLE);
		findViewById(R.id.edit_content_move).setVisibility(View.VISIBLE);
		findViewById(R.id.edit_content_download).setVisibility(View.VISIBLE);
		findViewById(R.id.edit_content_add).setVisibility(View.VISIBLE);
		if(!(mListHelper instanceof FolderContentListHelper)){
			findViewById(R.id.edit_content_add).setVisibility(View.GONE);
		}
		
		if(mListHelper instanceof MyDataHelper){
			findViewById(R.id.edit_favorite_add).setVisibility(View.GONE);
			findViewById(R.id.edit_content_move).setVisibility(View.GONE);
			findViewById(R.id.edit_content_download).setVisibility(View.GONE);
		}
		
		if(ABVEnvironment.getInstance().isReader){
			//Reader download button is not displayed
			findViewById(R.id.edit_content_download).setVisibility(View.GONE);
		}
		
		if (isEnable) {
			findViewById(R.id.btn_edit_close).setVisibility(View.VISIBLE);
			findViewById(R.id.edit_menu).setVisibility(View.VISIBLE);
			
			//Publisher all menu button hidden
			findViewById(R.id.icon_publisher_all).setVisibility(View.GONE);
			if(isNormalSize()){
				findViewById(R.id.top_menu).setVisibility(View.GONE);
			}else{
				findViewById(R.id.top_menu).setVisibility(View.INVISIBLE);
				findViewById(R.id.sideDisableView).setVisibility(View.VISIBLE);
			}
			
			// Share shows only for share type 1 and never in my data.
			if(getABVUIDataCache().contentShareType == 1){
				if(getSelectedHomeMenuResourceId() == R.id.menu_mydata){
					// If MyData do not display.
					mEditContentShare.setVisibility(View.GONE);
				}else{
					mEditContentShare.setVisibility(View.VISIBLE);
				}
			}else{
				mEditContentShare.setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.edit_menu).setVisibility(View.GONE);
			findViewById(R.id.btn_edit_close).setVisibility(View.GONE);
			if(isNormalSize()){
				findViewById(R.id.top_menu).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.top_menu).setVisibility(View.VISIBLE);
				findViewById(R.id.sideDisableView).setVisibility(View.GONE);
			}
			//Not in edit mode the PublisherAll button may be displayed.
			setPublisherAllMenuVisible();
			if(mListHelper instanceof ContentListHelper){
				((ContentListHelper)mListHelper).allCheck(false);
			}
		}
		//Hide the move button when the my folder menu is disabled
		if(Options.getInstance(this).getHomeMenuMyfolder() == 0){
			findViewById(R.id.edit_content_move).setVisibility(View.GONE);
		}
	}
	
	public void returnToDefalutMenu() {
		// Saves sort index 4. When the menu is not content, a simulated click on the content
		// toggle runs the normal switch logic.
		getABVUIDataCache().saveSortCondition(4);
		
		if(getABVUIDataCache().getSelectedHomeMenu() != SideMenuType.MENU_CONTENT){
			if(isNormalSize()){
				mDrawer.findViewById(R.id.menu_content).performClick();
			}else{
				findViewById(R.id.menu_content).performClick();
			}
		}
	}
}
