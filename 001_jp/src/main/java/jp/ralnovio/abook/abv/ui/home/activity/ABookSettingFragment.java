/*
 * Builds the settings screen from preference XML and then trims it at creation time. The trimming
 * depends on the product code, Options menu flags, cached service options, contract logic and
 * resource flags; it removes whole groups or single entries and deletes the stored values of
 * hidden entries. onCreate picks simple_pref or pref, then runs the set…Setting methods in a fixed
 * order. Each method finds preferences by key and attaches listeners that write SharedPreferences,
 * start activities or services, or open dialogs. Slow work runs on CommonExecutor and posts its UI
 * results back through handler. Most dialogs go through showAlertDialog, which keeps the one it
 * shows in alertDialog.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mb.item.ResolutionMap;
import com.mb.usbcamera.AppUpdater;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.json.GetBackupFileListJSON;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.AppLastVersionParameters;
import jp.ralnovio.abook.abv.bl.acms.type.AcmsApis;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVProductCode;
import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.Constant;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;
import jp.ralnovio.abook.abv.bl.dto.ServiceOptionDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.BackupRestoreLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.bl.logic.SubscriptionHistoryLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.abook.abv.cl.environment.NetworkAdapter;
import jp.ralnovio.abook.abv.cl.helper.ABVUncaughtExceptionHandler;
import jp.ralnovio.abook.abv.cl.helper.PreferenceHelper;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.cl.util.RawResourceUtil;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.ABVApplicationHelper;
import jp.ralnovio.abook.abv.launcher.android.AutoDownloadService;
import jp.ralnovio.abook.abv.launcher.android.BackgroundDownloadService;
import jp.ralnovio.abook.abv.launcher.android.OnAppDownloadReceiver;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.appinfo.options.Options;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.helper.ProgressDialogHelper;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.util.ClipboardUtil;
import jp.ralnovio.abook.abv.ui.common.util.DisplayUtil;
import jp.ralnovio.abook.abv.ui.common.vo.Size;
import jp.ralnovio.abook.abv.ui.home.dialog.BackupDialog;
import jp.ralnovio.abook.abv.ui.home.dialog.PushMessageSettingDialog;
import jp.ralnovio.abook.abv.ui.home.dialog.RestoreDialog;
import jp.ralnovio.abook.abv.ui.home.helper.ABookPermissionHelper;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.home.view.CustomListPreference;
import jp.ralnovio.abook.abv.ui.signage.helper.CallMonitorAppHelper;
import jp.ralnovio.abook.abv.ui.signage.helper.MonitorAppInstallerHelper;
import jp.ralnovio.abook.abv.ui.signage.service.AutoRestartService;
import jp.ralnovio.abook.abv.ui.signage.view.PdfImageSizeSettingView;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfImageProvider;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * Every set…Setting method assumes addPreferencesFromResource has already run. Before that,
 * findPreference finds nothing and the casts and listener calls would fail on null.
 */
public class ABookSettingFragment extends PreferenceFragment {
    private static final String TAG = "ABookSettingActivity";
    /**
     * A no-argument Handler binds to the looper of the thread that creates it, which is the UI
     * thread here. Runnables posted from CommonExecutor tasks therefore show toasts and dialogs on
     * the UI thread. onCreate assigns a fresh one again.
     */
    protected Handler handler = new Handler();
    // AbstractLogic
    private BackupRestoreLogic brLogic = AbstractLogic.getLogic(BackupRestoreLogic.class);

    /**
     * Either starts or installs the external monitor app. onResume retitles it, and
     * setSignageSetting looks it up again if it is still null.
     */
    private PreferenceScreen monitorInstall;
    /**
     * Checks whether the monitor app exists and starts its install. The same instance serves
     * onResume and the click listener, so both see the same answer.
     */
    private MonitorAppInstallerHelper monitorAppInstallerHelper;

    //-----------------------------
    //             SEE
    //-----------------------------
    private static final String IMAGE_QUALITY = "imageQuality";

    //-----------------------------
    //          START
    //-----------------------------
    protected AlertDialog alertDialog = null;
    /**
     * Default SharedPreferences of the host activity, used by contains, put and delete. Nothing
     * that uses it may run before onCreate assigns it.
     */
    private SharedPreferences pref;

    //-----------------------------
    //        General Setting
    //-----------------------------
    private static final String AUTO_RESTART = "autoRestart";
    private static final String PDF_IMAGE_SIZE = "pdfImageSize";
    private static final String CHAIRMAN_MARKING_SHARE = "charmanMarkingShare";
    private static final String MARKING_SHARE_AUTO_SAVE = "markingShareAutoSave";

    //-----------------------------
    //        Signage Setting
    //-----------------------------
    private static final String EXT_MONITOR = "extMonitor";
    /**
     * Used both as the preference key and as the SharedPreferences key written by the admin-mode
     * listener. The two must stay equal.
     */
    private static final String INIT_ADMIN_MODE = "initAdminMode";

    //-----------------------------
    //          Data Setting
    //-----------------------------
    private static final String BACKUP = "backup";
    private static final String RESTORE = "restore";
    /**
     * Key of the entry that restores purchase history. It is shown only when the
     * auto-subscription-all service option is on.
     */
    private static final String RESTORE_PURCHASE_HISTORY = "restore_purchase_history";

    //-----------------------------
    //        Account Setting
    //-----------------------------
    private static final String LOGINID = "loginid";
    /**
     * The path and last-login entries are removed in device-ID login modes. Their summaries are
     * otherwise filled from ContractLogic and the cached member info.
     */
    private static final String ACCOUNT_PATH = "accountPath";
    private static final String LAST_LOGIN = "lastLogin";
    private static final String LOGOUT = "logout";
    private static final String PASSWORD_CHANGE = "passwordChange";

    //-----------------------------
    //            Log Info
    //-----------------------------
    private static final String EXPORT = "export";
    /**
     * Removed from the log group when the error-send menu flag is 0.
     */
    private static final String ERROR_SEND_ENABLE = "errorSendEnable";

    //-----------------------------
    //            App Info
    //-----------------------------
    private static final String ABOOK_CHECK_MANUAL = "abookCheckManual";
    private static final String ABOUT_A_BOOK = "aboutABook";
    private static final String CHECK_APP_UPDATE = "checkAppUpdate";
    private static final String TERM_OF_USE = "termOfUse";
    private static final String LICENSE_INFO = "licenseInfo";

    //-----------------------------
    //            FootMark
    //-----------------------------
    private static final String MONITOR_TOUCH_MODE = "monitorTouchMode";
    private static final String MONITOR_INSTALL = "monitorInstall";
    private static final String SIGNAGE_SYNC = "signageSync";
    /**
     * Group keys. Each group is removed from the root screen as a whole when its feature is off.
     * removeCheckEdition removes five of them again if they are still present.
     */
    private static final String MEETINGROOM_SETTING = "meetingroom_setting";
    private static final String DATA_SET = "data_set";
    private static final String LOG_INFO = "log_info";
    private static final String ACCOUNT_SET = "account_set";
    private static final String GENERAL_SETTINGS = "general_settings";
    private static final String VIEWER_SETTING = "viewer_setting";
    private static final String SIGNAGE_SETTING = "signage_setting";
    private static final String APP_INFO = "app_info";
    /**
     * Looked up as a PreferenceGroup when see_mode is off, and as a plain clickable Preference
     * when it is on.
     */
    private static final String USB_CAMERA_DRIVER_INSTALL = "usbCameraDriverInstall";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The framework's PreferenceManager must exist before findPreference and
        // addPreferencesFromResource are used below.
        super.onCreate(savedInstanceState);
        //-----------------------------
        //          START
        //-----------------------------
        handler = new Handler();
        brLogic = AbstractLogic.getLogic(BackupRestoreLogic.class);
        // Must be set before contains and put run below, because both read this field.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        monitorAppInstallerHelper = new MonitorAppInstallerHelper();

        // No preferences have been added yet at this point, so this lookup runs against an empty
        // tree. setSignageSetting repeats it once the tree exists.
        monitorInstall = (PreferenceScreen) findPreference(MONITOR_INSTALL);

        //-----------------------------
        //         AutoDownload
        //-----------------------------
        // サービスオプション73が"2"の場合、自動ダウンロードを初期値ONにする
        ServiceOptionDto optionAutoDownloadIsCheck = ABVDataCache.getInstance().getServiceOption(73);
        // Seeds the default only when no value is stored, so a value the user has chosen is kept.
        // It runs before setGeneralSetting, which deletes the key again if auto download is
        // unavailable.
        if (contains("autoDownload") == false &&
                optionAutoDownloadIsCheck != null && "2".equals(optionAutoDownloadIsCheck.val)) {
            // commit writes the value synchronously, so the checkbox inflated next reads it as its
            // persisted state.
            put("autoDownload", true);
        }

        //-----------------------------
        //          Check edition
        //-----------------------------
        if (ABVEnvironment.getInstance().productCode == ABVProductCode.KOMAS) {
            // In the KOMAS edition only the account group is configured. setAccountSetting has a
            // KOMAS branch that expects the simple_pref layout.
            addPreferencesFromResource(R.xml.simple_pref);
            setAccountSetting();
        } else {
            // Full layout. The order matters only for removeCheckEdition, which runs last and must
            // tolerate groups that earlier steps already removed.
            addPreferencesFromResource(R.xml.pref);
            setGeneralSetting();
            setViewerSetting();
            setMeetingRoomSetting();
            setSignageSetting();
            setDataSetting();
            setAccountSetting();
            setLogInfoSetting();
            setAppInfoSetting();
            setCallPhoneSetting();

            // Strips the general, viewer, meeting room, signage and data groups for the check
            // edition, after every other setup has finished.
            if (ABVEnvironment.getInstance().isABookCheck()) {
                removeCheckEdition();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by super is discarded; the custom setting_fragment layout is inflated
        // and returned instead.
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.setting_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-evaluated on every resume because the monitor app can be installed or removed while
        // this screen is in the background. It applies only when monitor_version is positive,
        // which is the same condition that keeps the entry in setSignageSetting.
        if (monitorInstall != null && getResources().getInteger(R.integer.monitor_version) > 0) {
            // The title and summary switch between starting and installing, matching what the
            // click listener will do.
            if (monitorAppInstallerHelper.isExistMonitor(getActivity())) {
                monitorInstall.setTitle(R.string.monitor_start);
                monitorInstall.setSummary(R.string.monitor_start_summary);
            } else {
                monitorInstall.setTitle(R.string.monitor_install);
                monitorInstall.setSummary(R.string.monitor_install_summary);
            }
        }

    }

    @Override
    public void onStart() {
        // Adds nothing to the framework's onStart.
        super.onStart();
    }

    //<editor-fold desc="General Setting">
    private void setGeneralSetting() {
        // The general group must be a PreferenceGroup in the inflated XML. Every removal below
        // goes through this reference.
        PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference(GENERAL_SETTINGS);
        // Menu flag 1 configures the group entry by entry; any other value removes the whole
        // group.
        if (Options.getInstance(getActivity()).getSettingMenuGeneral() == 1) {
            // 位置情報の利用設定
            Preference locationInfoPreference = findPref("permissionAccessLocation");
            // The location entry is hidden for non-reader builds whose contract does not allow GPS
            // reading logs. Its stored value lives in user prefs, so it is deleted through
            // PreferenceUtil rather than through pref.
            if ((ABVEnvironment.getInstance().isReader == false &&
                    AbstractLogic.getLogic(ContractLogic.class).getUsableReadinglogGps() == false)) {
                preferenceGroup.removePreference(locationInfoPreference);
                if (PreferenceUtil.userPrefContains(getActivity(), "permissionAccessLocation")) {
                    PreferenceUtil.removeUserPref(getActivity(), "permissionAccessLocation");
                }
            }

            // The listener is attached before the entry may be removed below. A removed entry
            // never fires it.
            Preference autoDownload = getPreferenceManager().findPreference("autoDownload");
            autoDownload.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // CheckBoxPreference delivers a Boolean, so the unboxing cast holds.
                    boolean isAutoDownload = (boolean) newValue;
                    // Only the switch to off acts. cancelExeptDownloading is called while a
                    // progress popup is up, and the popup closes as soon as the call returns on
                    // the UI thread. Switching on relies on the stored flag alone.
                    if (isAutoDownload == false) {
                        Logger.v(TAG, "disable auto download.");
                        ProgressDialogHelper.showProgressPopup(getActivity(), true);  // プログレス開始
                        ContentDownloader.getInstance().cancelExeptDownloading();
                        ProgressDialogHelper.closeProgressPopup();
                    }
                    return true; // trueでSharedPreferencesの値が更新される。falseだと更新されない
                }
            });
            // 自動ダウンロードが使えない場合は項目そのものを外す
            if (ABVDataCache.getInstance().serviceOption.isAutoDownloadOptionEnable() == false ||
                    getResources().getInteger(R.integer.download_service_check) == 1) {
                // The entry is hidden when the service option disables auto download or when
                // download_service_check is 1. The stored key is also deleted so a value seeded in
                // onCreate does not linger.
                preferenceGroup.removePreference(autoDownload);
                if (contains("autoDownload")) {
                    delete("autoDownload");
                }
            }

            // 通知設定
            Preference setpushnotif = getPreferenceManager().findPreference("pushMessage");
            // Only reader builds get the push-message entry. Other builds lose the entry and its
            // stored value.
            if (ABVEnvironment.getInstance().isReader) {
                setpushnotif.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // ネットワーク切断時は接続を促すが、ダイアログは表示する
                        if (!ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
                            ABVToastUtil.showMakeText(getActivity(), R.string.request_network_connection, Toast.LENGTH_SHORT);
                        }
                        // The dialog opens even offline; the toast above only asks the user to
                        // connect.
                        showPushMessageSettingDialog();
                        // Returning false reports the click as unhandled and leaves the
                        // framework's default click handling in place.
                        return false;
                    }
                });
            } else {
                preferenceGroup.removePreference(setpushnotif);
                if (contains("pushMessage")) {
                    delete("pushMessage");
                }
            }

            // 更新時のタップ動作
            final ListPreference tapActionOnUpdate = (ListPreference) findPref("tapActionOnUpdate");
            // The labels are indexed by the stored value. For example, a stored 1 shows
            // tapActionOnUpdateValues[1] after the summary prefix.
            final String[] tapActionOnUpdateValues = getResources().getStringArray(R.array.tap_action_on_update);
            // The summary is built once from the stored int, which defaults to "0". The listener
            // below keeps it current because the framework does not refresh it.
            tapActionOnUpdate.setSummary(getString(R.string.tap_action_on_update_summary) +
                    tapActionOnUpdateValues[PreferenceUtil.getInt(getActivity(),
                            "tapActionOnUpdate",
                            "0")]);
            tapActionOnUpdate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String newVal = newValue.toString();
                    // Assumes each entry value of the list is the decimal index of its label. For
                    // example, "2" becomes 2 and selects tapActionOnUpdateValues[2].
                    int selectIndex = Integer.parseInt(newVal);
                    // modify_complete is a format string; the chosen label fills its placeholder.
                    ABVToastUtil.showMakeText(getActivity(),
                            String.format(getString(R.string.modify_complete),
                                    tapActionOnUpdateValues[selectIndex]), Toast.LENGTH_SHORT);
                    // The summary is updated here before returning true. Returning true lets
                    // ListPreference store the new value.
                    tapActionOnUpdate.setSummary(getString(R.string.tap_action_on_update_summary) + tapActionOnUpdateValues[selectIndex]);
                    return true;
                }
            });
            if (ABVEnvironment.getInstance().isReader) {
                // Reader builds hide the entry after its listener was set, and delete its stored
                // value.
                preferenceGroup.removePreference(tapActionOnUpdate);
                if (contains("tapActionOnUpdate")) {
                    delete("tapActionOnUpdate");
                }
            }

            // delivery select
            final ListPreference tapActionOnDeliverySelect = (ListPreference) findPref("tapActionOnDeliverySelect");
            // Shown only when the service option makes the delivery type selectable. The default
            // index is "2", so with no stored value the third label of the array is shown.
            if (ABVDataCache.getInstance().serviceOption.isDeliveryTypeSelectable()) {
                final String[] tapActionOnDeliverySelectValues = getResources().getStringArray(R.array.tap_action_on_delivery_select);
                tapActionOnDeliverySelect.setSummary(getString(R.string.tap_action_on_delivery_select_summary) +
                        tapActionOnDeliverySelectValues[PreferenceUtil.getInt(getActivity(),
                                "tapActionOnDeliverySelect",
                                "2")]);
                tapActionOnDeliverySelect.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String newVal = newValue.toString();
                        // Same index parsing as for tapActionOnUpdate: entry values must be
                        // decimal indexes into tapActionOnDeliverySelectValues.
                        int selectIndex = Integer.parseInt(newVal);
                        ABVToastUtil.showMakeText(getActivity(),
                                String.format(getString(R.string.modify_complete),
                                        tapActionOnDeliverySelectValues[selectIndex]), Toast.LENGTH_SHORT);
                        tapActionOnDeliverySelect.setSummary(getString(R.string.tap_action_on_delivery_select_summary) + tapActionOnDeliverySelectValues[selectIndex]);
                        return true;
                    }
                });
            } else {
                // Hidden entries also lose their stored value, so the default applies if the
                // option is enabled later.
                preferenceGroup.removePreference(tapActionOnDeliverySelect);
                if (contains("tapActionOnDeliverySelect")) {
                    delete("tapActionOnDeliverySelect");
                }
            }

        } else {
            // Removes the whole general group from the root screen.
            remove(preferenceGroup);
        }
    }

    //</editor-fold>
    //<editor-fold desc="common method">
    private boolean contains(String key) {
        // Checks the default SharedPreferences only, not the user prefs that PreferenceUtil
        // manages.
        return pref.contains(key);
    }

    private void put(String key, boolean value) {
        // commit is synchronous, so the value is stored before the next line runs.
        pref.edit().putBoolean(key, value).commit();
    }

    private void delete(String key) {
        // Removes the key; a later read falls back to the XML default.
        pref.edit().remove(key).commit();
    }

    private Preference findPref(String id) {
        // Searches the whole preference tree, the same as findPreference.
        return getPreferenceManager().findPreference(id);
    }

    private void setSummary(String id, String summary) {
        // id must name a PreferenceScreen entry in the tree. A missing entry gives null and a
        // different type fails the cast.
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(id);
        preferenceScreen.setSummary(summary);
    }
    //</editor-fold>

    //<editor-fold desc="common method">
    private void remove(PreferenceGroup group, String key) {
        // The key is looked up in the whole tree, not only in group. removePreference changes
        // nothing if the entry is not a direct child of group.
        group.removePreference(findPreference(key));
    }

    private void remove(PreferenceGroup group) {
        // Removes only direct children of the root screen. Every group key used with it sits at
        // that level in the layouts used here.
        getPreferenceScreen().removePreference(group);
    }
    //</editor-fold>

    //<editor-fold desc="Set push message setting">
    private void showPushMessageSettingDialog() {
        // Built fresh on each click; nothing is kept.
        PushMessageSettingDialog pushMessageSetting = new PushMessageSettingDialog(getActivity());

        // The dialog is told whether the screen is normal-sized, using the same test that picks
        // the Dialog activity variants.
        pushMessageSetting.setNormalSizeFlag(isNormalSize());
        pushMessageSetting.show();
    }
    //</editor-fold>

    //<editor-fold desc="Signage Setting">
    private void setSignageSetting() {
        // Both the Options signage-sync flag and the signage service option must be on; otherwise
        // the whole group is removed.
        PreferenceGroup signagePref = (PreferenceGroup) findPreference(SIGNAGE_SETTING);
        if (Options.getInstance(getActivity()).getSettingSignageSync() == 1
                && ABVDataCache.getInstance().serviceOption.isSignage()) {

            PreferenceScreen signageSyncPref = (PreferenceScreen) findPreference(SIGNAGE_SYNC);
            signageSyncPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    // The activity is chosen by name. Screens that are not normal-sized get the
                    // class name with "Dialog" appended, for example SignageSyncActivity becomes
                    // SignageSyncActivityDialog, so a class with that name must exist in the
                    // package.
                    String candidate = SignageSyncActivity.class.getName();
                    if (isNormalSize() == false) {
                        candidate = candidate + "Dialog";
                    }
                    intent.setClassName(getActivity().getPackageName(), candidate);
                    startActivity(intent);
                    return true;
                }
            });

            CheckBoxPreference extMonitor = (CheckBoxPreference) findPreference(EXT_MONITOR);
            // The checkbox shows PreferenceHelper's value rather than its own persisted one, so
            // both agree when the screen opens.
            extMonitor.setChecked(PreferenceHelper.getInstance().isExtMonitor());
            extMonitor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new state is applied at once; returning true also lets the checkbox
                    // persist it.
                    ActivityHandlingHelper.getInstance().switchExternalMonitor(getActivity(), (Boolean) newValue);
                    return true;
                }
            });

            CheckBoxPreference initAdminMode = (CheckBoxPreference) findPreference(INIT_ADMIN_MODE);
            // When show_init_admin is false the entry is removed and its stored flag is deleted.
            if (getResources().getBoolean(R.bool.show_init_admin)) {
                initAdminMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Writes the value explicitly under the same key that the framework also
                        // persists after true is returned.
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean(INIT_ADMIN_MODE, (Boolean) newValue);
                        editor.commit();
                        return true;
                    }
                });
            } else {
                signagePref.removePreference(initAdminMode);
                if (contains(INIT_ADMIN_MODE)) {
                    delete(INIT_ADMIN_MODE);
                }
            }

            // 自動再起動。OFFにした場合、本アプリがホームアプリに設定されていれば解除する
            CheckBoxPreference autoRestart = (CheckBoxPreference) findPreference(AUTO_RESTART);
            // Shown from PreferenceHelper, like the external monitor checkbox.
            autoRestart.setChecked(PreferenceHelper.getInstance().isAutoRestart());
            autoRestart.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if ((Boolean) newValue) {
                        // From Android 8.0 (API 26) the service is started with
                        // startForegroundService; older versions use startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getActivity().startForegroundService(new Intent(getActivity(), AutoRestartService.class));
                        } else {
                            getActivity().startService(new Intent(getActivity(), AutoRestartService.class));
                        }
                    } else {
                        // Turning it off stops the service first. Then, if this app is the default
                        // home app, that default is cleared.
                        stopAutoRestartService();
                        PackageManager packageManager = getActivity().getPackageManager();
                        String packageNameOfSubject = getActivity().getPackageName();
                        // Resolves the current default handler of the MAIN/HOME intent with
                        // MATCH_DEFAULT_ONLY and compares its package with this app's package.
                        if (packageNameOfSubject.equals(packageManager.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addCategory(Intent.CATEGORY_DEFAULT), PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName)) {
                            Logger.i(TAG, "clear " + packageNameOfSubject + " as home application.");
                            // Clears every preferred-activity setting this package holds, which
                            // includes being the home app.
                            packageManager.clearPackagePreferredActivities(packageNameOfSubject);
                        }
                    }
                    return true;
                }
            });

            PreferenceScreen pdfImageSize = (PreferenceScreen) findPreference(PDF_IMAGE_SIZE);
            pdfImageSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The selection view reports through the callback whether existing PDF images
                    // must be rebuilt for the new size.
                    new PdfImageSizeSettingView(getActivity()).showSelectPdfImage(true, new Callback() {
                        @Override
                        public Object callback(Object object) {
                            boolean isNeededCreating = (boolean) object;
                            if (isNeededCreating) {
                                // ダウンロード済みPDFの画像を作り直す
                                CommonExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The target size comes from the display size passed
                                        // through PreferenceHelper's PDF image size setting.
                                        Size imageSize = DisplayUtil.getDisplaySize2(getActivity());
                                        Size size = PreferenceHelper.getInstance().getPdfImageSize(imageSize);
                                        // The ids of all downloaded PDF contents are read on the
                                        // executor thread, off the UI thread.
                                        List<Long> downloadedPdfContentIdList = AbstractDao.getDao(ContentDao.class).getDownloadedPdf();
                                        for (Long contentId : downloadedPdfContentIdList) {
                                            // Each content is rebuilt on its own. A failure is
                                            // logged with its id and the loop goes on, so one bad
                                            // PDF does not stop the others.
                                            try {
                                                PdfImageProvider.createPdfImage(getActivity(), size, contentId);
                                            } catch (Exception e) {
                                                Logger.e(TAG, "createPdfImage failed. contentId=" + contentId, e);
                                                continue;
                                            }
                                        }
                                    }
                                });
                            }
                            return null;
                        }
                    });
                    return true;
                }
            });

            // 外部モニターアプリ：存在すれば起動、なければインストール
            if (monitorInstall == null) {
                // Second lookup, now that the tree has been inflated.
                monitorInstall = (PreferenceScreen) findPreference(MONITOR_INSTALL);
            }

            // A positive monitor_version enables the entry; otherwise it is removed from the
            // signage group.
            if (getResources().getInteger(R.integer.monitor_version) > 0) {
                monitorInstall.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // Checks again at click time whether the monitor app exists. It starts it
                        // if present and installs it otherwise.
                        if (monitorAppInstallerHelper.isExistMonitor(getActivity())) {
                            new CallMonitorAppHelper(getActivity()).callMonitor();
                        } else {
                            monitorAppInstallerHelper.start(getActivity());
                        }
                        // Returns false, leaving the click unreported as handled.
                        return false;
                    }
                });
            } else {
                remove(signagePref, MONITOR_INSTALL);
            }

            ListPreference monitorTcuhMode = (ListPreference) findPreference(MONITOR_TOUCH_MODE);
            // The values array is indexed by the int stored in user prefs.
            String[] array = getResources().getStringArray(R.array.monitorTouchMode_values);
            int monitorTouchModeDefault = getResources().getInteger(R.integer.default_touch_mode);
            // Maps the stored index to its value string. For example, a stored 1 selects array[1],
            // and with nothing stored the default_touch_mode resource supplies the index.
            String value = array[PreferenceUtil.getUserPref(getActivity().getApplicationContext(),
                    MONITOR_TOUCH_MODE, monitorTouchModeDefault)];
            // setValue selects the matching entry so the list opens on the current mode.
            monitorTcuhMode.setValue(value);
            monitorTcuhMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String newVal = newValue.toString();
                    // Assumes each value in monitorTouchMode_values is the decimal form of its own
                    // index, the same mapping used when reading above.
                    int selectIndex = Integer.parseInt(newVal);
                    // Stores the index as an int in user prefs, where the initial read looks for
                    // it. Returning true also lets ListPreference persist its string value.
                    PreferenceUtil.putUserPref(getActivity().getApplicationContext(), MONITOR_TOUCH_MODE, selectIndex);
                    return true;
                }
            });

        } else {
            // Removes the whole signage group from the root screen.
            remove(signagePref);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Viewer Setting">
    private void setViewerSetting() {
        PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference(VIEWER_SETTING);
        // Menu flag 0 removes the viewer group. repeatablePlay is then stored from repeat_default,
        // because no entry is left to write it.
        if (Options.getInstance(getActivity()).getSettingMenuViewer() == 0) {
            remove(preferenceGroup);

            // 非表示の場合は繰り返し再生の初期値を設定する
            put("repeatablePlay", (getResources().getBoolean(R.bool.repeat_default) == true ? true : false));
        }
        // Runs in both branches: cursorEnable is always taken out of the group, even after the
        // group has left the screen.
        preferenceGroup.removePreference(preferenceGroup.findPreference("cursorEnable"));
    }
    //</editor-fold>

    //<editor-fold desc="Meeting Room Setting">
    private void setMeetingRoomSetting() {
        // Hidden unless the contract allows both viewing sync and marking.
        PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference(MEETINGROOM_SETTING);
        // 閲覧同期またはマーキングが使えない場合は非表示とする
        if (AbstractLogic.getLogic(ContractLogic.class).getViewerSync() == false
                || AbstractLogic.getLogic(ContractLogic.class).getMarking() == false) {
            remove(preferenceGroup);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Account Setting">

    private void setAccountSetting() {
        // The account group exists in both layouts, so this method works for either edition.
        PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference(ACCOUNT_SET);
        //******************************************************************************
        //                            Account Group Visibility
        //******************************************************************************
        if (Options.getInstance(getActivity()).getSettingMenuAccount() == 0) {
            // Menu flag 0 hides the account group and skips all other account setup.
            remove(preferenceGroup);
            return;
        }
        //******************************************************************************
        //                         Device ID Login Mode
        //******************************************************************************
        if (getResources().getInteger(R.integer.login_mode) == 0 ||
                getResources().getInteger(R.integer.login_mode) == 4) {    // デバイスIDを表示
            // Login modes 0 and 4 show the device ID in place of the login ID. Logout, password
            // change, path and last login are removed and the method returns early.
            remove(preferenceGroup, LOGOUT);
            remove(preferenceGroup, PASSWORD_CHANGE);

            remove(preferenceGroup, ACCOUNT_PATH);     // パス
            remove(preferenceGroup, LAST_LOGIN);       // 最終ログイン日

            // The device ID captured here is the one the click listener copies; changes to the
            // environment afterwards are not seen.
            String loginId = ABVEnvironment.getInstance().deviceId;
            // タップでIDをクリップボードにコピー
            PreferenceScreen loginid = (PreferenceScreen) findPreference(LOGINID);
            loginid.setTitle(R.string.device_id);
            loginid.setSummary(loginId);
            loginid.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Tapping copies the ID to the clipboard and confirms with a toast.
                    ClipboardUtil.setText(getActivity(), loginId);
                    ABVToastUtil.showMakeText(getActivity(), getActivity().getString(R.string.id_copy), Toast.LENGTH_SHORT);
                    return true;
                }
            });

            // Skips the logout, password, login-ID, path and last-login setup below.
            return;
        }

        //--------------------------------------------------------------------
        //                        Log Out Button Visibility
        //--------------------------------------------------------------------

        PreferenceScreen logoutPreference = (PreferenceScreen) findPreference(LOGOUT);

        // Logout menu flag 1 wires the click to a confirmation dialog; any other value removes the
        // entry.
        if (Options.getInstance(getActivity()).getSettingMenuLogout() == 1) {

            logoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    // Logout itself only happens after the user confirms in that dialog.
                    showLogoutAlert();

                    return true;
                }
            });

        } else {
            // Removed without a listener, so logging out is not offered from this screen.
            remove(preferenceGroup, LOGOUT);
        }

        //******************************************************************************
        //                         Password Change Visibility
        //******************************************************************************
        PreferenceScreen passwordChangePreference = (PreferenceScreen) findPreference(PASSWORD_CHANGE);
        // Flag 1 enables password change; the activity is chosen with the same Dialog-suffix rule
        // as signage sync.
        if (Options.getInstance(getActivity()).getSettingMenuPasswordChange() == 1) {

            passwordChangePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    // For screens that are not normal-sized, ChangePasswordActivityDialog must
                    // exist in the package.
                    String candidate = ChangePasswordActivity.class.getName();
                    if (isNormalSize() == false) {
                        candidate = candidate + "Dialog";
                    }
                    intent.setClassName(getActivity().getPackageName(), candidate);
                    startActivity(intent);
                    return true;
                }
            });
        } else {
            // Removed when the password change menu flag is not 1.
            remove(preferenceGroup, PASSWORD_CHANGE);
        }

        //******************************************************************************
        //                             Login ID
        //******************************************************************************
        MemberInfoDto memberInfoDto = ABVDataCache.getInstance().getMemberInfo();
        // The simple_pref layout has its own account handling and returns before the path and
        // last-login setup.
        if (ABVEnvironment.getInstance().productCode == ABVProductCode.KOMAS) {
            // simple_pref の場合
            PreferenceScreen loginIdScreen = (PreferenceScreen) findPreference(LOGINID);
            // Assumes cached member info is present whenever this screen is built.
            loginIdScreen.setSummary(memberInfoDto.loginId);
            // With the "gl" user-pref flag set, the login entry is retitled as a device ID and
            // password change is removed. The same flag is removed again on logout.
            if (PreferenceUtil.getUserPref(getActivity(), "gl", false)) {
                loginIdScreen.setTitle(getString(R.string.device_id));
                remove(preferenceGroup, PASSWORD_CHANGE);
            }
            return;
        }

        // The setting_menu_loginId resource decides whether the login ID is shown or removed.
        if (getResources().getInteger(R.integer.setting_menu_loginId) == 1) {
            setSummary(LOGINID, memberInfoDto.loginId);
        } else {
            remove(preferenceGroup, LOGINID);
        }

        //******************************************************************************
        //                              path
        //******************************************************************************
        if (getResources().getInteger(R.integer.setting_menu_url_path) == 1) {
            // The path summary comes from ContractLogic's URL path and is shown only when
            // setting_menu_url_path is 1. After this check the last-login summary is always
            // filled, formatted with the pattern yyyy/MM/dd HH:mm:ss.
            ContractLogic contractLogic = AbstractLogic.getLogic(ContractLogic.class);
            setSummary(ACCOUNT_PATH, contractLogic.getUrlPath());
        } else {
            // Removed when setting_menu_url_path is not 1.
            remove(preferenceGroup, ACCOUNT_PATH);
        }

        //******************************************************************************
        //                           Last Login Date
        //******************************************************************************
        setSummary(LAST_LOGIN, DateTimeUtil.toString(memberInfoDto.lastLoginDate, "yyyy/MM/dd HH:mm:ss"));
    }

    private void showLogoutAlert() {
        // The confirmation dialog is titled with the logout string and shown through
        // showAlertDialog, replacing any dialog that is still up.
        ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(getActivity(), R.string.logout);
        alertDialog.setMessage(R.string.logout_info);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Logout runs only from the positive button.
                logout();
            };

        });

        // A null listener makes the negative button just dismiss the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                (DialogInterface.OnClickListener) null);

        showAlertDialog(alertDialog);
    }

    private void logout() {
        // A failure to sign out is logged and shown as a toast. The local state below is still
        // cleared and the login screen still opens.
        try {
            UserAuthenticateLogic logic = AbstractLogic.getLogic(UserAuthenticateLogic.class);
            // Signs out only when member info is present; otherwise nothing is sent to the server.
            if (logic.getMemberInfo() != null) {
                logic.signoutUser();
                Intent rrIntent = new Intent();
                // This action string is broadcast after sign-out so receivers registered for it
                // can update.
                rrIntent.setAction("jp.ralnovio.abook.abv.launcher.android.ABVAppWidgetProvider.SETTING");

                getActivity().sendBroadcast(rrIntent);
            }
        } catch (Exception e) {
            Logger.w("signoutUser failed at callLoginActivity", e);
            ABVToastUtil.showMakeText(getActivity(), R.string.ERROR, Toast.LENGTH_SHORT);
        }

        // GLアカウントの保持情報はここでクリア
        SharedPreferences sp = getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The "gl" flag lives in the user_info file, not in pref, so it is removed there; commit
        // makes the removal synchronous.
        editor.remove("gl");
        editor.commit();

        // When download_service_check is 1, the repeating auto-download alarm is cancelled and its
        // saved state is cleared.
        if (getResources().getInteger(R.integer.download_service_check) == 1) {
            Intent intent = new Intent(getActivity().getApplicationContext(), AutoDownloadService.class);
            // cancel only matches an alarm registered with an equal PendingIntent: the same
            // service intent and the same request code of -1.
            PendingIntent pendingIntent = PendingIntent.getService(getActivity().getApplicationContext(), -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) getActivity().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);

            SharedPreferences.Editor editor1 = getActivity().getSharedPreferences("autodownload_info", Activity.MODE_PRIVATE).edit();
            // Clears every key in autodownload_info.
            editor1.clear();
            editor1.commit();
        }

        // ログイン画面へ
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // With NO_HISTORY the login activity is not kept in the back stack once the user leaves
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        // Finishing the host activity removes this settings screen as well.
        getActivity().finish();
    }

    //</editor-fold>

    //<editor-fold desc="Data Setting">
    private void setDataSetting() {
        // The data group stays if the backup menu flag is 1 or the auto-subscription-all option is
        // on. Otherwise it is removed whole.
        PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference(DATA_SET);
        if (Options.getInstance(getActivity()).getSettingMenuBackup() == 1 ||
                ABVDataCache.getInstance().serviceOption.isAutoSubscriptionAll()) {
            if (Options.getInstance(getActivity()).getSettingMenuBackup() == 1) {
                try {
                    // A storage IOException from setDataManager is reported as a toast; the
                    // purchase-history setup below still runs.
                    setDataManager();
                } catch (IOException e) {
                    Logger.e(TAG, "setDataManager", e);
                    ABVToastUtil.showMakeText(getActivity(), R.string.STORAGE_ACCESS_ERROR, Toast.LENGTH_SHORT);
                }
            } else {
                // Without the backup menu flag, only purchase-history restore can remain in the
                // group.
                remove(preferenceGroup, BACKUP);
                remove(preferenceGroup, RESTORE);
            }
            if (ABVDataCache.getInstance().serviceOption.isAutoSubscriptionAll()) {
                Preference restoreSubscriptionHistory = (Preference) findPreference(RESTORE_PURCHASE_HISTORY);
                restoreSubscriptionHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        restorePurchaseHistory();
                        // The home reload flag is set as soon as the click happens, while the
                        // restore is still running in the background.
                        ActivityHandlingHelper.getInstance().setRequireHomeReload(true);
                        return true;
                    }
                });
            } else {
                // Removed when the auto-subscription-all option is off.
                remove(preferenceGroup, RESTORE_PURCHASE_HISTORY);
            }
        } else {
            // Removes the whole data group from the root screen.
            remove(preferenceGroup);
        }
    }

    //-----------------------------
    //           DataManager
    //-----------------------------
    public void setDataManager() throws IOException {

        // バックアップ
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference(BACKUP);

        // The list holds the last time text at index 0, or null, and a status at index 1. For
        // example ["t", "1"] gives "done : t", and any other status gives "part_done : t".
        ArrayList<String> resultArray = brLogic.getBackupRestoreTime("backup");

        // With a null time the summary keeps its XML text. The list must have at least two
        // elements.
        if (resultArray.get(0) != null) {
            String summaryStr = resultArray.get(0);
            if (resultArray.get(1).equals("1")) {
                preferenceScreen.setSummary(getResources().getString(R.string.done) + " : " + summaryStr);
            } else {
                preferenceScreen.setSummary(getResources().getString(R.string.part_done) + " : " + summaryStr);
            }
        }

        preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Exceptions from opening the dialog become a generic error toast.
                    showBackupDialog();
                } catch (Exception e) {
                    Logger.e(TAG, "showBackupDialog", e);
                    ABVToastUtil.showMakeText(getActivity(), R.string.ERROR, Toast.LENGTH_SHORT);
                }
                return true;
            }
        });

        // リストア
        preferenceScreen = (PreferenceScreen) findPreference(RESTORE);

        // The same time and status handling as for backup, read for "restore".
        resultArray = brLogic.getBackupRestoreTime("restore");

        if (resultArray.get(0) != null) {
            String summaryStr = resultArray.get(0);
            if (resultArray.get(1).equals("1")) {
                preferenceScreen.setSummary(getResources().getString(R.string.done) + " : " + summaryStr);
            } else {
                preferenceScreen.setSummary(getResources().getString(R.string.part_done) + " : " + summaryStr);
            }
        }

        preferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Both exceptions that showRestoreDialog declares are caught here and reported
                    // as a generic error toast.
                    showRestoreDialog(getActivity());
                } catch (Exception e) {
                    Logger.e(TAG, "showRestoreDialog", e);
                    ABVToastUtil.showMakeText(getActivity(), R.string.ERROR, Toast.LENGTH_SHORT);
                }
                return true;
            }
        });

    }

    protected void showBackupDialog() {
        Logger.i(TAG, "showBackupDialog");

        // Offline, only a toast is shown and no dialog opens.
        if (!ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
            ABVToastUtil.showMakeText(getActivity(), R.string.msg_network_offline, Toast.LENGTH_SHORT);
            return;
        }

        // The dialog is given this fragment rather than the activity.
        BackupDialog backupDialog = new BackupDialog(this);
        backupDialog.show();
    }

    protected void showRestoreDialog(Context context) throws AcmsException, NetworkDisconnectedException {
        Logger.i(TAG, "showRestoreDialog");

        // Checks connectivity through NetworkAdapter's singleton; the backup path checks through
        // ABVEnvironment instead.
        if (NetworkAdapter.getInstance().isNetworkConnected() == false) {
            ABVToastUtil.showMakeText(context, R.string.msg_network_offline, Toast.LENGTH_SHORT);
            return;
        }

        // The backup file list is fetched before the dialog is built. Any AcmsException or
        // NetworkDisconnectedException goes to the click handler.
        GetBackupFileListJSON json = brLogic.getBackupFileList();
        RestoreDialog restore = new RestoreDialog(this, json);
        restore.show();
    }

    private void restorePurchaseHistory() {
        // The progress popup opens on the UI thread before the background task starts.
        ProgressDialogHelper.showProgressPopup(getActivity(), true);
        CommonExecutor.execute(new Runnable() {
            public void run() {
                try {
                    SubscriptionHistoryLogic subscriptionHistoryLogic = AbstractLogic.getLogic(SubscriptionHistoryLogic.class);
                    // Restores the history for the account held by ContentDownloader.
                    subscriptionHistoryLogic.restoreSubscriptionHistory(ContentDownloader.getInstance().account);
                    final String restoreMsg = String.format(getActivity().getString(R.string.complete_state),
                            getActivity().getString(R.string.restore_purchase_history));
                    if (restoreMsg != null) {
                        // The toast goes through handler so it shows on the UI thread.
                        handler.post(new Runnable() {
                            public void run() {
                                ABVToastUtil.showMakeText(getActivity(), restoreMsg, Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (AcmsException e) {
                    // The ACMS error is logged and mapped to a message. A null message means no
                    // toast is shown.
                    Logger.e(TAG, "restorePurchaseHistory failed.", e);
                    final String errorMessage = ErrorMessage.getErrorMessage(getActivity(), e);
                    if (errorMessage != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                ABVToastUtil.showMakeText(getActivity(), errorMessage, Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (NetworkDisconnectedException e) {
                    // A lost network is reported with the generic NETWORK error code message.
                    final String errorMessage = ErrorMessage.getErrorMessage(getActivity(), ErrorCode.NETWORK);
                    if (errorMessage != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                ABVToastUtil.showMakeText(getActivity(), errorMessage, Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } finally {
                    // Runs on the executor thread in every case, including unchecked exceptions,
                    // so the popup does not stay open.
                    ProgressDialogHelper.closeProgressPopup();  // プログレス終了
                }
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="Log Info">
    private void setLogInfoSetting() {
        PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference(LOG_INFO);

        // Flag 1 configures log export; other values remove the whole log group.
        if (Options.getInstance(getActivity()).getSettingMenuLogInfo() == 1) {
            configureExportLog();
        } else {
            remove(preferenceGroup);
        }

    }

    private void configureExportLog() {
        // Looked up as a PreferenceScreen; only its click listener is set.
        Preference logExportPreference = (PreferenceScreen) findPreference(EXPORT);
        logExportPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Any failure while opening the export dialog is logged and shown as a generic
                    // error toast.
                    ABVUncaughtExceptionHandler.getInstancer().showLogExportDialog(getActivity());
                } catch (Exception e) {
                    Logger.e(TAG, "showBackupDialog", e);
                    ABVToastUtil.showMakeText(getActivity(), R.string.ERROR, Toast.LENGTH_SHORT);
                }
                return true;
            }
        });

        // Error sending is removed with flag 0; the group is looked up again because this method
        // does not receive it.
        if (Options.getInstance(getActivity()).getSettingMenuErrorSend() == 0) {
            PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference(LOG_INFO);
            remove(preferenceGroup, ERROR_SEND_ENABLE);
        }
    }
    //</editor-fold>

    //<editor-fold desc="App Info">
    private void setAppInfoSetting() {
        PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference(APP_INFO);
        // Flag 1 configures the app-info entries one by one; any other value removes the whole
        // group.
        if (Options.getInstance(getActivity()).getSettingMenuAppInfo() == 1) {
            Preference aboutPreferenceScreen = findPreference(ABOUT_A_BOOK);
            // 詳細画面の動作
            aboutPreferenceScreen.setTitle(getResources().getString(R.string.about_app));
            aboutPreferenceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    showAboutABookDialog();
                    return true;
                }
            });

            // ライセンス情報の動作
            Preference licenseInfo = findPreference(LICENSE_INFO);
            licenseInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showLicenseDialog();
                    return true;
                }
            });

            // 利用規約
            Preference termOfUse = findPreference(TERM_OF_USE);

            // Terms of use are shown for reader builds or when the payment option is on.
            if (ABVEnvironment.getInstance().isReader ||
                    ABVDataCache.getInstance().serviceOption.isPayment()) {
                termOfUse.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showTermOfUseDialog();
                        return true;
                    }
                });
            } else {
                // Removed when neither a reader build nor the payment option applies.
                preferenceGroup.removePreference(termOfUse);
            }

            // Check update
            Preference chkUpdatePre = findPreference(CHECK_APP_UPDATE);
            // The check_app_update resource enables the manual update check; otherwise the entry
            // is removed.
            if (getResources().getInteger(R.integer.check_app_update) == 1) {
                chkUpdatePre.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            // The permissions are checked with request code 0 and no callback. The
                            // version check runs only when checkMultiPermissions returns true;
                            // otherwise a warning is logged.
                            ABookPermissionHelper ph = new ABookPermissionHelper(getActivity(), 0, null);
                            if (ph.checkMultiPermissions(true)) {
                                // Everything here, including the latest-version request, runs in
                                // the click handler. Any exception becomes a generic error toast.
                                showCheckAppDialog();
                            } else {
                                Logger.w(TAG, "ReadExternalStorage checkMultiPermissions false");
                            }

                        } catch (Exception e) {
                            Logger.e(TAG, "showCheckAppDialog", e);
                            ABVToastUtil.showMakeText(getActivity(), R.string.ERROR, Toast.LENGTH_SHORT);
                        }
                        return true;
                    }
                });
            } else {
                preferenceGroup.removePreference(chkUpdatePre);
            }

            // 使い方
            Preference abookCheckManual = findPreference(ABOOK_CHECK_MANUAL);

            // Check edition only: retitled as a project manual and opened in GuideViewActivity.
            if (ABVEnvironment.getInstance().isABookCheck()) {
                // タイトル : 「プロジェクトマニュアル」
                abookCheckManual.setTitle(getResources().getString(R.string.project_manual));
                abookCheckManual.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            Intent intent = new Intent();
                            // Content id 0, page 0, and the cache directory of content 0 as
                            // FILEPATH tell the viewer where to find and where to start the guide.
                            intent.putExtra("contentId", 0L);
                            // guideViewファイルの格納場所のパス
                            intent.putExtra("FILEPATH", ABVEnvironment.getInstance().getContentCacheDirectoryPath(0L));
                            // 表示するページ
                            intent.putExtra("page", 0);
                            intent.setClass(getActivity(), GuideViewActivity.class);
                            startActivity(intent);
                        } catch (Exception e) {
                            // A failure to open the guide is only logged.
                            Logger.e(TAG, e);
                        }
                        return true;
                    }
                });
            } else {
                // Removed outside the check edition.
                preferenceGroup.removePreference(abookCheckManual);
            }
        } else {
            // Removes the whole app-info group from the root screen.
            remove(preferenceGroup);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Call Phone Setting">
    private void setCallPhoneSetting() {
        // Without see_mode the image-quality and USB camera driver groups are removed, and no
        // camera is probed.
        if (!getResources().getBoolean(R.bool.see_mode)) {
            PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference(IMAGE_QUALITY);
            remove(preferenceGroup);
            // Cast to PreferenceGroup here, although setUsbCameraDriverInstall uses the same key
            // as a plain Preference.
            PreferenceGroup preferenceGroup2 = (PreferenceGroup) findPreference(USB_CAMERA_DRIVER_INSTALL);
            remove(preferenceGroup2);
            return;
        }

        // Only reached with see_mode on.
        setImageQualityForVideoCall();
        setUsbCameraDriverInstall();

    }

    private void setUsbCameraDriverInstall() {
        Preference preference = findPreference(USB_CAMERA_DRIVER_INSTALL);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each click starts a new AppUpdater that reports to appUpdateCheckListener.
                new AppUpdater(getActivity(), appUpdateCheckListener).start();
                // Returns false, leaving the click unreported as handled.
                return false;
            }
        });
    }

    private void setImageQualityForVideoCall() {
        // The key comes from a string resource; the entry must be a CustomListPreference.
        CustomListPreference imageQuality = (CustomListPreference) findPref(getString(R.string.image_quality));

        // Cameras are probed only when no call is in progress. If none supports 720p, the entries
        // are replaced with a list that omits it.
        if (!SeePreferenceHelper.getInstance().isCalling() && !isSupport720Quality()) {
            imageQuality.setEntries(getResources().getStringArray(R.array.tap_action_on_image_quality_not_support_720p));
        }

        // Read once during setup; the listener keeps this value for as long as the screen lives.
        final boolean isCalling = SeePreferenceHelper.getInstance().isCalling();
        if (isCalling) {
            // During a call the selection dialog is suppressed and the click only shows a warning
            // toast.
            imageQuality.setHideDialog(true);
        }

        imageQuality.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (isCalling) {
                    ABVToastUtil.showMakeText(getActivity(), getString(R.string.calling_warning), Toast.LENGTH_SHORT);
                }
                // Returns false so the preference's own click handling still runs.
                return false;
            }
        });
    }

    private boolean isSupport720Quality() {
        // Zero cameras leave is720 false.
        int numberOfCameras = Camera.getNumberOfCameras();
        boolean is720 = false;
        for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
            // Every camera is opened in turn and released after its sizes are read. Once is720 is
            // true, the || skips the size check but later cameras are still opened and released.
            Camera camera = Camera.open(cameraId);
            List<Camera.Size> supportedPreviewSizes =
                    camera.getParameters().getSupportedPreviewSizes();
            // For example, with two cameras where only camera 1 supports 720p, the result is false
            // after camera 0 and true after camera 1.
            is720 = is720 || isSupportedCameraSize(supportedPreviewSizes, getString(R.string.resolution_720p));
            camera.release();
        }
        return is720;
    }

    private boolean isSupportedCameraSize(List<Camera.Size> supportedPreviewSizes, String currentResolusion) {
        Iterator<Camera.Size> iterator = supportedPreviewSizes.iterator();
        boolean isSupport = false;
        // The resolution string is mapped through ResolutionMap. A null mapping makes every size
        // fail, so the result is false.
        ResolutionMap.RESOLTION_TYPE_MAPPER resolution = ResolutionMap.RESOLTION_TYPE_MAPPER.getValue(currentResolusion);
        while (iterator.hasNext()) {
            Camera.Size next = iterator.next();
            // Stops at the first supported size; an empty list returns false.
            if (resolution != null && resolution.isSupportedSize(next)) {
                isSupport = true;
                break;
            }
        }
        return isSupport;
    }
    //</editor-fold>

    //<editor-fold desc="Dialog Show">

    private void showLicenseDialog() {
        // The progress popup opens on the UI thread before the raw resource is read on the
        // executor.
        ProgressDialogHelper.showProgressPopup(getActivity(), true);  // プログレス開始

        // Read resource file from raw folder.
        CommonExecutor.execute(new Runnable() {
            public void run() {
                // The raw license text is read on the executor thread.
                final String msg = RawResourceUtil.readAsString(getActivity(), (R.raw.license_abook));

                // A null read means the resource could not be read. The E128 toast is shown, the
                // popup is closed, and no dialog opens.
                if (msg == null) {
                    // リソースファイルの読込失敗メッセージを表示する。
                    ABVToastUtil.showMakeText(getActivity(), R.string.E128, Toast.LENGTH_LONG);
                    ProgressDialogHelper.closeProgressPopup();  // プログレス終了
                    return;
                }

                // The dialog is built and shown on the UI thread through handler.
                handler.post(new Runnable() {
                    public void run() {
                        // Create Alert Dialog
                        ABookAlertDialog alertDialog = AlertDialogUtil.scrollableAlertDialog(getActivity(), R.string.licence_info, msg);
                        alertDialog.setPositiveButton(R.string.ok, null);
                        // The popup closes when the dialog appears and again on dismiss, which
                        // covers both outcomes.
                        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            public void onShow(DialogInterface dialog) {
                                ProgressDialogHelper.closeProgressPopup();  // プログレス終了
                            }
                        });
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                ProgressDialogHelper.closeProgressPopup();  // プログレス終了
                            }
                        });
                        // Show license dialog
                        showAlertDialog(alertDialog);
                    }
                });
            }
        });
    }

    private void showTermOfUseDialog() {
        ProgressDialogHelper.showProgressPopup(getActivity(), true);  // プログレス開始

        // Read resource file from raw folder.
        CommonExecutor.execute(new Runnable() {
            public void run() {
                // Same flow as the license dialog, reading term_of_use.
                final String msg = RawResourceUtil.readAsString(getActivity(), (R.raw.term_of_use));

                if (msg == null) {
                    // リソースファイルの読込失敗メッセージを表示する。
                    ABVToastUtil.showMakeText(getActivity(), R.string.ERROR, Toast.LENGTH_LONG);
                    ProgressDialogHelper.closeProgressPopup();  // プログレス終了
                    return;
                }

                handler.post(new Runnable() {
                    public void run() {
                        // Create Alert Dialog
                        ABookAlertDialog alertDialog = AlertDialogUtil.scrollableAlertDialog(getActivity(), R.string.term_of_use, msg);
                        alertDialog.setPositiveButton(R.string.ok, null);
                        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            public void onShow(DialogInterface dialog) {
                                // Closes the progress popup once the dialog is visible.
                                ProgressDialogHelper.closeProgressPopup();  // プログレス終了
                            }
                        });
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                ProgressDialogHelper.closeProgressPopup();  // プログレス終了
                            }
                        });
                        // Show term of use dialog
                        showAlertDialog(alertDialog);
                    }
                });
            }
        });
    }

    private void showCheckAppDialog() throws Exception {
        // The environment, data cache and user prefs are read once and used to build the request
        // and the download.
        ABVEnvironment environment = ABVEnvironment.getInstance();
        ABVDataCache dataCache = ABVDataCache.getInstance();
        SharedPreferences prefs = PreferenceUtil.getUserPreference(getActivity());
        //############################################
        // check current version is latest ?
        //############################################
        AppLastVersionParameters parameters = null;
        // Device IDs go in one of two argument slots. When the login mode is neither 0 nor 4, or
        // the user has agreed via agreeMacInfo, a MAC_ADDRESS-type ID goes in the fifth slot and
        // any other type in the fourth. Without either condition the fourth slot is always used.
        if ((getResources().getInteger(R.integer.login_mode) != 0 && getResources().getInteger(R.integer.login_mode) != 4) || prefs.getBoolean("agreeMacInfo", false)) {
            if (ABVEnvironment.getInstance().deviceIdType == Constant.DeviceIdType.MAC_ADDRESS) {
                parameters = new AppLastVersionParameters(dataCache.getMemberInfo().sid, environment.appVersion, String.valueOf(3), null, environment.deviceId);
            } else {
                parameters = new AppLastVersionParameters(dataCache.getMemberInfo().sid, environment.appVersion, String.valueOf(3), environment.deviceId, null);
            }
        } else {
            // Same arguments as the non-MAC case above.
            parameters = new AppLastVersionParameters(dataCache.getMemberInfo().sid, environment.appVersion, String.valueOf(3), environment.deviceId, null);
        }
        Logger.d(TAG, "[showCheckAppDialog]:1");
        // Synchronous request for the latest version, sent to the cached URL path.
        String lastVersion = AcmsClient.getInstance(ABVDataCache.getInstance().getUrlPath(),
                ABVEnvironment.getInstance().networkAdapter).appLatestVersion(parameters);
        Logger.d(TAG, "Last Version=%s, Current Version=%s", lastVersion, ABVEnvironment.getInstance().appVersion);

        // update flag
        boolean isNeedUpdate = false;
        // Any non-empty latest version that differs from the current string triggers an update;
        // there is no ordering test. For example, "1.2.0" against "1.1.9" updates, and so does an
        // older string. A null or empty reply shows the up-to-date toast.
        if (lastVersion != null && lastVersion.length() > 0 && !lastVersion.equals(ABVEnvironment.getInstance().appVersion)) {
            isNeedUpdate = true;
        }

        //############################################
        // start app update
        //############################################
        if (isNeedUpdate) {		// require app update
            ABookAlertDialog alertDialog = AlertDialogUtil.createABookAlertDialog(getActivity());
            alertDialog.setTitle(R.string.app_update);
            alertDialog.setMessage(R.string.need_to_application_update);

            alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The application context outlives this fragment; it starts the background
                    // download service.
                    final Context ctx = getActivity().getApplicationContext();
                    // The auto-restart watcher is stopped first so the app can go to the
                    // background without being brought back.
                    stopAutoRestartService();
                    // From Android 8.0 BackgroundDownloadService handles the download. Older
                    // versions enqueue it with DownloadManager here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ctx.startForegroundService(new Intent(ctx, BackgroundDownloadService.class));
                    } else {
                        // DM設定
                        DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                        // A timestamp string is passed into the download URL together with the
                        // ACMS address, URL path and sid.
                        String dateString = DateTimeUtil.toString(DateTimeUtil.getCurrentTimestamp(), "yyyyMMddHHmmss000");
                        String downloadUrl = AcmsApis.getDownloadApplicationFileUrl(
                                environment.acmsAddress,
                                dataCache.getUrlPath(),
                                dataCache.getMemberInfo().sid,
                                dateString);
                        Logger.d(TAG, "downloadUrl created.");
                        DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(downloadUrl));
                        // ダウンロード時に表示させる説明文
                        downloadRequest.setDescription("ABook Plus New Version File");

                        // ダウンロードファイルの保存先設定
                        File localFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "abook_plus.apk");
                        // The APK goes to a fixed name in the app-specific external downloads
                        // directory.
                        Logger.d(TAG, "download local file=%s", localFile.getAbsolutePath());
                        // 前回のダウンロードで残ったファイルを削除する
                        File parent = localFile.getParentFile();
                        // listFiles returns null when the directory is missing or unreadable, and
                        // then nothing is deleted.
                        File[] files = parent.listFiles();
                        // A file left by an earlier download is deleted so DownloadManager can
                        // write to the same name.
                        if (files != null && files.length > 0) {
                            if (localFile.exists()) {
                                localFile.delete();
                            }
                        }

                        // DownloadManager needs a file URI for the destination.
                        downloadRequest.setDestinationUri(Uri.fromFile(localFile));

                        // ダウンロードを開始
                        downloadManager.enqueue(downloadRequest);

                        // The receiver for ACTION_DOWNLOAD_COMPLETE is registered on the activity,
                        // not on the application context.
                        getActivity().registerReceiver(new OnAppDownloadReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    }

                    // アプリをバックグラウンドへ移す
                    saveLeaveAppTime();
                    // The leave time is saved first; then the whole task moves to the background
                    // while the download continues.
                    getActivity().moveTaskToBack(true);
                }
            });
            // Cancel only closes the dialog.
            alertDialog.setNegativeButton(R.string.cancel, null);

            showAlertDialog(alertDialog);

        } else {		// latest version nothing to do...
            // Shown when no update is needed, including when the server returns nothing.
            Toast.makeText(getActivity(), getResources().getString(R.string.msg_latest_version), Toast.LENGTH_LONG).show();
        }
    }

    //</editor-fold>
    //<editor-fold desc="sreen size">
    private boolean isNormalSize() {
        Configuration config = getResources().getConfiguration();
        // SCREENLAYOUT_SIZE_MASK keeps only the size bits.
        int screenSize = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

        // Only NORMAL returns true. SMALL, LARGE, XLARGE and undefined all count as not normal and
        // get the Dialog activity variants.
        return screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }
    //</editor-fold>
    //<editor-fold desc="Dialog Show">

    /**
     * ABOOK情報ダイアログを表示する
     **/
    private void showAboutABookDialog() {
        Resources res = getResources();

        final String version = res.getString(R.string.version_name);        //バージョン
        final String releaseDate = res.getString(R.string.release_date);    //リリース日
        final String website = res.getString(R.string.hope_page);           //ホームページ
        final String email = res.getString(R.string.contact_email);         //メール
        final String copyright = (char) 169 + res.getString(R.string.copy_right); //Copyright

        // Inflated without a parent; the dialog hosts it through setView.
        View view = View.inflate(getActivity(), R.layout.about_app, null);
        ((TextView) view.findViewById(R.id.textVersion)).setText(version + "(" + releaseDate + ")\nbuild:" + RawResourceUtil.getShortGitHash(getActivity()));
        ((TextView) view.findViewById(R.id.textHP)).setText(website);
        ((TextView) view.findViewById(R.id.textContact)).setText(email);
        ((TextView) view.findViewById(R.id.textContact)).setOnClickListener(new View.OnClickListener() {
            // ACTION_SEND with text/plain and the address in EXTRA_EMAIL lets the user pick a mail
            // app.
            public void onClick(View v) {
                Intent mailIntent = new Intent();
                mailIntent.setAction(android.content.Intent.ACTION_SEND);
                mailIntent.setType("text/plain");
                mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
                        email});
                startActivity(mailIntent);
            }
        });
        ((TextView) view.findViewById(R.id.textCopyRight)).setText(copyright);

        String str = res.getString(R.string.about_app);
        // The dialog is titled with the about_app string and shown through showAlertDialog.
        ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(getActivity(), str);
        alertDialog.setIcon(R.drawable.icon);
        alertDialog.setView(view);
        alertDialog.setPositiveButton(R.string.ok, null);
        // The dialog is shown before the powered-by line is set. The line lives in the same view
        // object, so the change still appears.
        showAlertDialog(alertDialog);

        // show_poweredby 0 hides the line. Otherwise show_poweredby_type 1 picks one text and any
        // other value picks the other.
        if (getResources().getInteger(R.integer.show_poweredby) == 0) {
            view.findViewById(R.id.textPoweredBy).setVisibility(View.GONE);
        } else if ((getResources().getInteger(R.integer.show_poweredby_type) == 1)) {
            ((TextView) view.findViewById(R.id.textPoweredBy)).setText(getString(R.string.powerwdbyabookad));
        } else {
            ((TextView) view.findViewById(R.id.textPoweredBy)).setText(getString(R.string.powerwdbyabook));
        }
    }

    public void showAlertDialog(AlertDialog newDialog) {
        // Dialogs shown this way do not close on a touch outside them.
        showAlertDialog(newDialog, false);
    }

    /**
     * alertDialogを表示する。
     *
     * @param newDialog             新たに表示するダイアログ
     * @param isCanceledOnTouchOuts true:現在のActivity画面のタッチイベントも有効になる。false:有効にならない。
     */
    protected void showAlertDialog(AlertDialog newDialog, boolean isCanceledOnTouchOuts) {
        // A dialog still on screen from an earlier call is dismissed. Only the latest one stays
        // shown and tracked in alertDialog.
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        alertDialog = newDialog;
        alertDialog.show();
        // Applied after show.
        alertDialog.setCanceledOnTouchOutside(isCanceledOnTouchOuts);
    }
    //</editor-fold>

    //<editor-fold desc="Save setting">
    protected void saveLeaveAppTime() {
        // Stores the current time in epoch milliseconds under "leaveApp" in user prefs, before the
        // app moves to the background.
        Logger.d(TAG, "saveLeaveAppTime()");
        PreferenceUtil.putUserPref(getActivity(), "leaveApp", System.currentTimeMillis());
    }
    //</editor-fold>

    //<editor-fold desc="remove preference for check edition">
    private void removeCheckEdition() {
        // general
        PreferenceGroup generalSetting = (PreferenceGroup) findPreference(GENERAL_SETTINGS);
        // Each group is checked for null because earlier setup may already have removed it.
        // Account, log info and app info are left in place.
        if (generalSetting != null) {
            remove(generalSetting);
        }

        // viewer
        PreferenceGroup viewer = (PreferenceGroup) findPreference(VIEWER_SETTING);
        if (viewer != null) {
            remove(viewer);
        }

        // meetingroom
        PreferenceGroup meetingroomSetting = (PreferenceGroup) findPreference(MEETINGROOM_SETTING);
        if (meetingroomSetting != null) {
            remove(meetingroomSetting);
        }

        // signage
        PreferenceGroup signage = (PreferenceGroup) findPreference(SIGNAGE_SETTING);
        if (signage != null) {
            remove(signage);
        }

        // Data
        PreferenceGroup data = (PreferenceGroup) findPreference(DATA_SET);
        if (data != null) {
            remove(data);
        }
    }
    //</editor-fold>

    //<editor-fold desc="AutoRestart">

    private void stopAutoRestartService() {

        // Acts only when auto restart is on. It stops AutoRestartService and the application
        // helper's watcher.
        if (PreferenceHelper.getInstance().isAutoRestart()) {
            // getApplicationContext returns the application context, so the else branch below
            // supplies the Application.
            Context context = getActivity().getApplicationContext();
            context.stopService(new Intent(context, AutoRestartService.class));
            Application application;
            if (context instanceof Activity) {
                application = ((Activity) context).getApplication();
            } else {
                application = (Application) context;
            }
            // Assumes the application class is ABVApplication; the helper may be null, in which
            // case only the service is stopped.
            ABVApplicationHelper helper = ((ABVApplication) application).getABVApplicationHelper();
            if (helper != null) {
                helper.stopWatcher();
            }
        }
    }

    //</editor-fold>

    private AppUpdater.IAppUpdateCheckListener appUpdateCheckListener = new AppUpdater.IAppUpdateCheckListener() {
        // Callbacks from the USB camera driver installer. Each returns 0.
        @Override
        public int onUpdatedMatch() {
            // Reports that the driver is already installed.
            ABVToastUtil.showMakeText(getActivity(), R.string.usb_camera_driver_installed, Toast.LENGTH_SHORT);
            return 0;
        }

        @Override
        public int onUpdatedUnMatch() {
            // Hides the notice that asks the user to use a USB camera.
            SeePreferenceHelper.getInstance().setHideNoticeToUseUSBCamera();
            return 0;
        }

        @Override
        public int onUpdatedCheckCancel() {
            // A cancelled check does nothing.
            return 0;
        }
    };
}
