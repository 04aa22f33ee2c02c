/*
 * Groups the app's fixed int and String codes into nested interfaces, one per concern: API and
 * device ID kinds, permission kinds, screen and help-view kinds, edition, signage and alert modes,
 * backup kinds and file names, call-related values and reader settings. Each field is a
 * compile-time constant, so Java copies its value into every class that uses it, and changing one
 * means rebuilding those classes. Values repeat across groups, and many groups start at 0, so
 * compare a value only with constants of the group it came from.
 */
package jp.ralnovio.abook.abv.bl.common;

public class Constant {

    public interface ApiValue{
        public static final int nuapi = 0;
        public static final int abvapi = 1;
        public static final int seeapi = 2;
        public static final int checkapi = 3;
    }

    /**
     * These fields have no modifiers, but fields of an interface are always public static final,
     * so they behave exactly like those in ApiValue.
     */
    public interface DeviceIdType {
        int MAC_ADDRESS = 0;
        int ANDROID_ID = 1;
        int UUID = 2;
    }

    public interface ABookPermissionType {
        int ReadExternalStorage = 0;
        int AccessFineLocation = 1;
        int Camera = 2;
        int Audio = 3;
    }

    public interface ABookCheck {
        public static final String REPORT_GPS = "reportGps";
        public static final String XWALK_OPEN_TYPE = "xwalkOpenType";
    }

    public interface XWalkOpenType {
        /**
         * DEFAULT is -1, which sits apart from the positive codes 1 to 3; no code in this group is
         * 0.
         */
        public static final int DEFAULT = -1; // 一覧画面からの遷移
        public static final int TASK_DERECTION = 1; // 指示表示
        public static final int TASK_REPORT = 2; // 報告表示
        public static final int PANO_EDIT = 3; // カレントプロジェクトカテゴリから遷移
    }

    /**
     * The codes run from 1 to 5 with no 0, so an int left at its default of 0 matches no edition.
     */
    public interface editionType {
        public static final int BIZ = 1;
        public static final int SIGNAGE = 2;
        public static final int AD = 3;
        public static final int READER = 4;
        public static final int CHECK = 5;
    }

    public interface PushMessageSendType {
        public static final int InGroup = 0;
        public static final int AllProject = 1;
    }

    public interface SeeRoomMemberStatus{
        int ControlCenterOwner = 0;
        int ControlCenterMember = 1;
        int GeneralRoomMember = 2;
        int NotSeeRoomMember = 3;
    }

    /**
     * The codes are contiguous from 0 to 17, and the director/reporter screens come in consecutive
     * pairs such as 4/5, 6/7 and 8/9; the next free code is 18.
     */
    public interface HelpViewType{
        public static final int ProjectListDirector = 0;
        public static final int ProjectListReporter = 1;
        public static final int ProjectDetail = 2;
        public static final int PanoContentEdit = 3;
        public static final int ListProjectDirector = 4;
        public static final int ListProjectReporter = 5;
        public static final int DrawingProjectDirector = 6;
        public static final int DrawingProjectReporter = 7;
        public static final int PanoProjectDirector = 8;
        public static final int PanoProjectReporter = 9;
        public static final int DirectorTask = 10;
        public static final int ReportTask = 11;
        public static final int DirectorTaskList = 12;
        public static final int ReportTaskList = 13;
        public static final int ReportPreview = 14;
        public static final int CommonContent = 15;
        public static final int InspectProject = 16;
        public static final int InspectProjectReport = 17;
    }

    public interface ProjectReportType{
        public static final int DEFAULT = 0;
        // 点検報告
        public static final int INSPECT_REPORT = 1;
    }

    public interface ProjectUpdateType{
        public static final int HISTORY_NO = 0;
        public static final int HISTORY_ADD = 1;
        public static final int HISTORY_UPDATE = 2;
    }

    public interface BackupFileType{
        /**
         * These are Strings ("1", "2", "4"), not ints, so compare them with equals rather than ==.
         * Each one matches by name a file in BackupFileName, for example Memo pairs with
         * ContentMemo.json.
         */
        public static final String Memo = "1";
        public static final String Marking = "2";
        public static final String Bookmark = "4";
    }

    public interface BackupFileName {
        public static final String Memo = "ContentMemo.json";
        public static final String Marking = "Marking.json";
        public static final String Bookmark = "Bookmark.json";
    }

    public interface SeeRelation{
        String ContentListOpen = "ContentListOpen";
        String PhoneOpen = "PhoneOpen";
        String PhoneClose = "PhoneClose";
        String EndCall = "EndCall";

        public static final int SEE_DATA_COUNT = 6;
        public static final int VIDEOCALL_TYPE = 1;
        public static final int VOICECALL_TYPE = 2;
        /**
         * HEALTH_JOINING has the same value, 2, as VOICECALL_TYPE in this same interface, so a
         * bare 2 means one or the other only through the field it was read from.
         */
        public static final int HEALTH_JOINING = 2;
        public static final int HEALTH_OUT = 3;
        public static final int AUTHOR_NO_ACTIVE = 0;
        public static final int AUTHOR_ACTIVE = 1;
        public static final int SELECT_MAX_USER = 7;

        // Extra
        public static final String ACTION_PHONE_ACCESS_COMPLETE = "accessComplete";
        public static final String ACTION_END_CALL = "endCall";
        public static final String ACTION_EXPANSE_PHONE_SCREEN = "expanseScreen";
        public static final String ACTION_CLOSE_PHONE_VIEW = "closePhoneView";
        public static final String ACTION_CLOSE_MEETING = "closeMeeting";
        public static final String ACTION_DOWNLOAD_CONFIRM = "downloadConfirm";
    }

    public interface ExceptionDetailMessage {
        String SERVER_IS_DISCONNECTED = "server is disconnected.";
    }

    public interface ReaderConstant {
        String SHARED_SECRET_REPO = "SHARED_SECRET_REPO_PLACEHOLDER";
        String SHARED_SECRET_CMS = "SHARED_SECRET_CMS_PLACEHOLDER";

        /**
         * サイトID の10桁目にこれを設定し0埋めするとID*10000000000という10桁分の領域を確保するというコンテンツのスペースを管理する
         */
        long SITEID_IN_CONTENTID_FOLD = 10000000000L;

        public interface ReceivePushMessage{
            int NOT_SET = 0;
            int PERMIT = 1;
            int REFUSE = 2;
        }
    }

    public interface SignageMode{
        public static final int ADMIN = 0;
        public static final int INTERACTIVE = 1;
        public static final int SIGNAMGE = 2;
        public static final int UNAUTHORIZED_CONTENT = 3;
    }

    public interface AlertMessageLevel{
        public static final int NONE = 0;
        public static final int MESSAGE = 1;
        public static final int PASSWORD = 2;
    }

    public interface AspectType{
        /**
         * The ratio strings use an underscore, not a colon, for example "16_9".
         */
        public static final String ASPECT_RATIO_4_3 = "4_3";
        public static final String ASPECT_RATIO_16_9 = "16_9";
        public static final String ASPECT_RATIO_3_4 = "3_4";
        public static final String ASPECT_RATIO_9_16 = "9_16";
    }

    public interface SlideAnimationType{
        public static final int NO = 0;
        public static final int FADE = 1;
        public static final int SCALING = 2;

        /**
         * FLIP is 4 and no code here is 3, so a code can't be worked out from its position in the
         * list.
         */
        public static final int FLIP = 4;
    }

    public interface EventType{
        /**
         * The gesture codes are the Strings "1" to "7", so compare them with equals.
         */
        public static final String SINGLE_TAP = "1";
        public static final String DOUBLE_TAP = "2";
        public static final String LONG_PRESS = "3";
        public static final String PINCH_IN = "4";
        public static final String PINCH_OUT = "5";
        public static final String SWIPE = "6";
        public static final String FLICK = "7";
    }

    public interface ContractScale{
        public static final int Default = 0;
        public static final int Mid = 1;
        public static final int Large = 2;
    }

    public interface XWalkWebViewDisplayStatus{
        public static final int InitView = 0;
        public static final int TaskView = 1;
        public static final int ReportPreView = 2;
        public static final int TaskListView = 3;
    }
}
