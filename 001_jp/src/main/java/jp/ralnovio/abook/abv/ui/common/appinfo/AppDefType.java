/*
 * Holds only constants, grouped into nested interfaces: integer codes for content types, sorting,
 * locations, menus and view modes, and string names and keys for preferences, intents, push data
 * and beacons. There are no methods or state, and interface fields are implicitly public static
 * final. Because these are compile-time constants, the compiler copies their values into each
 * class that uses them, so a changed value only takes effect in classes recompiled against it.
 * Integer groups are compared by value, and string entries are identified by their string value,
 * not by the constant's name.
 */
package jp.ralnovio.abook.abv.ui.common.appinfo;

public interface AppDefType {

    /**
     * Same string as the package of the R class imported by the adapters.
     */
    public static final String APP_PACKAGE = "jp.ralnovio.abook.abv.launcher.android";

    /**
     * 種類
     */
    public interface ContentTypeId {
        /**
         * Codes run from 0 to 9, then jump to 12. Since 10 and 11 are unassigned, a loop or array
         * covering 0 to the largest code has to tolerate gaps.
         */
        public static final int PDF_TYPE_ID = 0;
        public static final int MOVIE_TYPE_ID = 1;
        public static final int IMAGE_TYPE_ID = 2;
        public static final int MUSIC_TYPE_ID = 3;
        public static final int HTML_TYPE_ID = 4;
        public static final int LINK_TYPE_ID = 5;
        public static final int NONE_TYPE_ID = 6;
        public static final int OTHER_TYPE_ID = 7;
        public static final int ENQUETE_TYPE_ID = 8;
        public static final int EXAM_TYPE_ID = 9;
        public static final int PANO_MOVIE_TYPE_ID = 12;
        public static final int PANO_IMAGE_TYPE_ID = 13;
        public static final int OBJECTVR_TYPE_ID = 14;
    };

    /**
     * Consecutive from 0 to 6, so a value can index an array of seven entries.
     */
    public interface SortType {
        public static final int CONTENT_NAME = 0;
        public static final int CONTENT_ID = 1;
        public static final int DELIVERY_STARTDATE = 2;
        public static final int CONTENT_SIZE = 3;
        public static final int DOWNLOAD_DATE = 4;
        public static final int READING_COUNT = 5;
        public static final int READING_DATE = 6;
    };

    public interface ContentLocationType {
        /**
         * ALL is 9, not CLOUD | DEVICE (which would be 3), so these are separate values to compare
         * with ==, not bit flags to combine.
         */
        public static final int ALL = 9; // クラウド/デバイスの両方を見る
        public static final int CLOUD = 1; // クラウドを見る
        public static final int DEVICE = 2; // デバイスを見る
    };

    /**
     * Because it is named Intent, a class implementing AppDefType that also uses
     * android.content.Intent has to qualify one of the two.
     */
    public interface Intent {
        /**
         * Both actions share a prefix, but a sender and a receiver only match when the whole
         * string is identical.
         */
        public static final String Action_Receive_Message = "jp.ralnovio.abook.action.Receive_Message";
        public static final String Action_Receive_iBeacon_Message = "jp.ralnovio.abook.action.Receive_iBeacon_Message";
    };

    public interface SideMenuType {

        /**
         * マイデータのサブメニュータイプ
         */
        public interface SideMenuMyDataSubType {
            /**
             * These are string values, unlike the int menu codes beside them.
             */
            public static final String SUB_MENU_READINGDATE = "readingdate";
            public static final String SUB_MENU_MEMO = "memo";
            public static final String SUB_MENU_BOOKMARK = "bookmark";
        };

        /**
         * Consecutive from 0 to 10 with no gaps.
         */
        public static final int MENU_CONTENT = 0;
        public static final int MENU_GROUP = 1;
        public static final int MENU_CATEGORY = 2;
        public static final int MENU_MYFOLDER = 3;
        public static final int MENU_MYDATA = 4;
        public static final int MENU_DASHBOARD = 5;
        public static final int MENU_MEETING = 6;
        public static final int MENU_SETTING = 7;
        public static final int MENU_PUBLISHER = 8;
        public static final int MENU_CONTENT_DEVICE = 9;
        public static final int MENU_FAVORITE = 10;

    };

    public interface SubMenuType {
        /**
         * Consecutive from 0 to 12, so a new action takes the next free number to keep the values
         * unique.
         */
        public static final int CONTENT_DETAIL_OPEN = 0;
        public static final int CONTENT_OPEN = 1;
        public static final int CONTENT_STREAMING = 2;
        public static final int CONTENT_DOWNLOAD = 3;
        public static final int CONTENT_DOWNLOAD_CANCEL = 4;
        public static final int CONTENT_UPDATE = 5;
        public static final int CONTENT_DELETE = 6;
        public static final int USER_INFO_COPY = 7;
        public static final int USER_INFO_PASTE = 8;
        public static final int MYFOLDER_ADD = 9;
        public static final int FAVORITE_ADD = 10;
        public static final int FAVORITE_DELETE = 11;
        public static final int SHARE_CONTENT = 12;
    };

    public interface ViewMode {
        /**
         * Starts at 1, so an int left at its default of 0 matches no view mode.
         */
        public static final int THUMB = 1;
        public static final int PANEL = 2;
        public static final int LIST = 3;
    };

    public interface UserPrefKey {
        /**
         * Values are unique within this group. A new key must not reuse one, or the two constants
         * could not be told apart.
         */
        public static final String CONTENT_LOCATION_TYPE = "contentLocationType";
        public static final String SORT_CONDITION_CLOUD = "sortConditionCloud";
        public static final String SORT_CONDITION_DEVICE = "sortConditionDevice";
        public static final String SORT_CONDITION_ALL = "sortConditionAll";
        public static final String VIEW_MODE = "viewMode";
        public static final String MY_DATA_SUBMENU = "myDataSubmenu";
        public static final String LAST_UPDATE_TIME = "lastUpdateTime";
        public static final String CONTENT_LOCATION_TYPE_ENABLE = "contentLocationTypeEnable";
        public static final String DEVICE_UUID = "deviceUuid";
        public static final String FILTER_FAVORITE = "favoriteFlag";
        public static final String FILTER_UPDATE = "updateFlag";
        public static final String CONTENT_TYPES = "contentTypes";
        public static final String CONTENT_TYPES_FOR_MY_DATA = "contentTypesForMyData";
        public static final String LEAVE_APP = "leaveApp";
        public static final String MEETING_ENTERED_FLG = "meetingEnteredFlg";
        public static final String MEETING_ENTERED_TIME = "meetingEnteredTime";
        public static final String ADMIN_MODE = "adminMode";
        public static final String PDF_IMAGE_SIZE = "pdfImageSize";
        public static final String NEED_SEND_TOKEN = "needSendToken";
        public static final String AGREE_GMAIL_ACCOUNT_SEND = "agreeGmailAccountSend";
        public static final String AGREE_MACINFO = "agreeMacInfo";
        /**
         * The string value differs from the constant name, and only the value counts.
         */
        public static final String ALL_PERMISSION_CHECK = "appPermissionCheck";

        public static final String SELECTED_DASHBOARD_MENU = "selectedDashboardMenu";
        public static final String SELECTED_HOME_MENU = "selectedHomeMenu";

        public static final String MEETING_ID = "meetingId";
        public static final String MEETING_PASSWORD = "meetingPassword";
        public static final String CHAIRMAN_MARKING_SHARE = "chairmanMarkingShareFlag";
        public static final String MEETING_MARKING_AUTO_SAVE = "meetingMarkingAutoSaveFlag";

        public static final String SHOWED_PERMISSION_ACCESS_LOCATION_ALERT = "showedPermissionAccessLocationAlert";

        public static final String SIGNAGE_SYNC_PARENT_INFO = "signageSyncParentInfo";
        public static final String SIGNAGE_SYNC_IS_PARENT = "signageSyncIsParent";
        public static final String SIGNAGE_SYNC_IS_STARTED = "signageSyncIsStarted";
        public static final String SIGNAGE_SYNC_LISTEN_PORT = "signageSyncListenPort";
        public static final String SIGNAGE_SYNC_CHILD_LIST = "signageSyncChildList";
        /**
         * This is a format pattern, not a plain key: String.format(SYNCED_PROJECT_ID, 42) gives
         * "syncedProjectId_42", one key per project ID. Using it unformatted leaves a literal %d
         * in the key.
         */
        public static final String SYNCED_PROJECT_ID = "syncedProjectId_%d";

        public static final String MONITOR_TOUCH_MODE = "monitorTouchMode";
        public static final String SYNC_TARGET_PROJECT_ID = "syncTargetProjectId";
        public static final String LAST_MASTER_TRANSFER_TIME = "lastMasterTransferTime";

        /**
         * Short values such as "skey", "sw", "sh" and "gl" below are still ordinary keys, and only
         * their uniqueness matters.
         */
        public static final String SKEY = "skey";
        public static final String SIGNAGE_WIDTH = "sw";
        public static final String SIGNAGE_HEIGHT = "sh";
        public static final String CHECK_NEW_VERSION_DATE = "checkNewVersionDate";

        public static final String HOME_CONTRACT_ID = "homeContractId";
        public static final String HOME_SITE_ID = "homeSiteId";
        public static final String ALL_SUBSCRIPTION_PRODUCT_ID = "allSubscriptionProductId";

        public static final String DOWNLOADED_DEFAULT_CONTENT = "downloadedDefaultContent";

        public static final String GUEST_LOGIN = "gl";
    };

    public interface PrefName {
        /**
         * Values do not always echo the constant names: FCM_PREFERENCE is "gcm_info" and
         * USER_PREFERENCE is "user_info". Code must use the strings exactly as written.
         */
        public static final String SEE_MODE = "seeMode";
        public static final String USER_PREFERENCE = "user_info";
        public static final String GPS_SEND_TIME = "gps_send_time";
        public static final String FCM_PREFERENCE = "gcm_info";
        public static final String AUTODOWNLOAD_INFO = "autodownload_info";
        public static final String DASHBOARD = "dashboard";
        public static final String DASHBOARDWIDGET = "dashboardwidget";
        public static final String SIGNAGE_INFO = "signage_info";
        public static final String SPAREBOARD = "spareboard";
    };

    public interface FcmPrefKey {
        /**
         * These values are snake_case like the PrefName values, unlike the camelCase keys in most
         * other groups.
         */
        public static final String PROPERTY_REG_ID = "registration_id";
        public static final String PROPERTY_CMS_SEND_RESULT = "send_result";
    };

    public static interface SeePrefKey {
        /**
         * The constant names here are camelCase rather than upper case, and their values are still
         * the keys.
         */
        public static final String ShowUseUsbCameraNotification = "showNotification";
        public static final String ImageQualityChange = "imageQualityChange";
        public static final String SeeRoomListInforLastUpdateTime = "seeRoomListLastUpdateTime";
        public static final String SeeUserGroupLastUpdateDate = "seeUserGroupLastUpdateDate";
        public static final String PhoneShowing = "phoneShowing";
    }

    public static interface SeeCallPhoneKey {
        /**
         * Calling's value carries a "see" prefix that the other two values do not.
         */
        public static final String AutoCall = "autoCall";
        public static final String PushArrived = "arrived";
        public static final String Calling = "seeCalling";
    }

    public interface PushMessageKey {
        /**
         * meetingId is the same string as UserPrefKey.MEETING_ID. Equal strings in different
         * groups only clash if they are used in the same map or store.
         */
        public static final String message = "message";
        public static final String userName = "userName";
        public static final String pushStatus  = "pushStatus";
        public static final String pushSendTime = "pushSendTime";
        public static final String projectId = "projectId";
        public static final String seeRoomNumber = "seeRoomNumber";
        public static final String seeRoomType = "seeRoomType";
        public static final String meetingId = "meetingId";
        public static final String shareKey = "shareKey";
        public static final String data = "data";
    };

    public interface AutoDownloadPrefKey{
        /**
         * Kept apart from DefPrefKey.AUTO_DOWNLOAD, whose value "autoDownload" differs from all
         * three of these.
         */
        public static final String CONTENT_OPEN = "contentOpen";
        public static final String AUTO_DOWNLOAD_WAITTING = "autoDownloadWaitting";
        public static final String AUTO_DOWNLOAD_STARTED_TIME = "autoDownloadStartedTime";
    };

    public interface DefPrefKey{
        public static final String INIT_ADMIN_MODE = "initAdminMode";
        /**
         * The value "saveTime" does not follow the constant name.
         */
        public static final String SAVE_GPS_SENDED_TIME = "saveTime";
        public static final String TAP_ACTION_ON_DELIVERY_SELECT = "tapActionOnDeliverySelect";
        /**
         * Latitude and longitude use the short values "lat" and "lon".
         */
        public static final String GPS_LATITUDE = "lat";
        public static final String GPS_LONGITUDE = "lon";
        public static final String APP_VERSIONUP_PROCESSING = "appVersionProcessingFlag";

        /**
         * From here down, each value is the camelCase form of its constant name, for example
         * AUTO_DOWNLOAD is "autoDownload".
         */
        public static final String AUTO_DOWNLOAD = "autoDownload";
        public static final String REPEATABLE_PLAY = "repeatablePlay";
        public static final String FIX_ORIENTATION = "fixOrientation";
        public static final String LOG_SEND_ENABLE = "logSendEnable";
        public static final String DISPLAY_MARKING = "displayMarking";
        public static final String EXT_MONITOR = "extMonitor";
        public static final String AUTO_RESTART = "autoRestart";
        public static final String IMAGE_CHANGE_EFFECT = "imageChangeEffect";
        public static final String PERMISSION_ACCESS_LOCATION = "permissionAccessLocation";
        public static final String TAP_ACTION_ON_UPDATE = "tapActionOnUpdate";
        public static final String WIFI_ALERT_ENABLE = "wifiAlertEnable";
        public static final String ERROR_SEND_ENABLE = "errorSendEnable";
        public static final String CURSOR_ENABLE = "cursorEnable";
        public static final String PUSH_MESSAGE = "pushMessage";
    }

    public interface WidgetPrefKey {
        /**
         * Naming is mixed: the first three constants are camelCase and the last two upper case,
         * while the values are all camelCase.
         */
        public static final String widgetListId = "widgetListId";
        public static final String widgetListItem = "widgetListItem";
        public static final String widgetListName = "widgetListName";
        public static final String SETTING_WIDGET_ID = "settingWidgetId";
        public static final String AUTO_UPDATE = "autoUpdate";
    }

    public interface DashboardPrefKey {
        /**
         * Upper-case names whose values are the camelCase form, for example BOARD_LIST_ID is
         * "boardListId".
         */
        public static final String BOARD_LIST_ID = "boardListId";
        public static final String BOARD_LIST_ITEM = "boardListItem";
        public static final String BOARD_LIST_NAME = "boardListName";
        public static final String TOTAL = "total";
    }

    public interface SignagePrefKey {
        public static final String LAST_CHECK_SCHEDULE_DATE = "lastCheckScheduleDate";
        public static final String LAST_UPDATE_NEW_CONTENT_DATE = "lastUpdateNewContentDate";
    }

    public interface BeaconKey {
        /**
         * Each constant name is the same as its value.
         */
        public static final String major = "major";
        public static final String minor = "minor";
    }

    public interface UrlPattern {
        public static final String smart360 = "smart360";
    }

    public interface PushMessageReceivedScreen {
        /**
         * Starts at 0, so an int left at its default selects HomeScreen.
         */
        public static final int HomeScreen = 0;
        public static final int ContentView = 1;
    }
}
