/*
 * Groups int constants: one nested interface maps service options to their numeric ids, and the
 * other lists the content sharing modes 0 to 2. The numbers are plain compile-time constants, so
 * they are inlined at each use site. Within this package, an unqualified ServiceOptionId names the
 * top-level enum of that name; only code inside ServiceOption resolves it to the nested interface
 * here.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public interface ServiceOption {

    /**
     * The ids here that also appear in the ServiceOptionId enum carry the same numbers in both,
     * for example ContentShare is 78 in each. This interface additionally holds ids such as
     * Enquete 45 and Signage 67, and the enum holds usablePushMessage 49, which has no counterpart
     * here.
     */
    public interface ServiceOptionId {

        /**
         * Ids are sparse and listed in ascending order, from 11 up to 404, so a gap between two
         * constants does not mean the number in between is free.
         */
        public static final int Transcoder = 11;

        public static final int Apns = 12;

        // 自動解除
        public static final int UndeliverableDelete = 13;

        // 未認証ログイン、新規登録削除
        public static final int NoauthDelete = 14;

        // 自動新規登録
        public static final int UseridAutoRegister = 16;

        // 接続検出
        public static final int DetectExtConnect = 17;

        // Officeファイル変換
        public static final int Office2pdf = 19;

        // 初回ログイン時パスワード変更
        public static final int ForcePwChangeOnLogin = 21;

        // 定期的なパスワード変更要求
        public static final int ForcePwChangePeriodically = 22;

        // 定期的ログイン要求
        public static final int ForceLoginPeriodically = 23;

        public static final int UseridUdidOverwrite = 26;

        // バックアップ
        public static final int Backup = 28;

        // PDF外部アプリ連携　メール送信
        public static final int PdfSendMail = 31;

        // PDF外部アプリ連携　リンク表示
        public static final int PdfLinkDisp = 32;


        // 付箋を編集可能にする
        public static final int Marking = 33;

        // ビューア同期表示(ABOOK provider版)
        public static final int ViewerSync = 34;

        // プッシュ通知
        public static final int ContentAlert = 37;

        // PDFコピー機能
        public static final int PdfTextCopy = 42;

        public static final int Enquete = 45;

        // コンテンツ情報格納領域
        public static final int ContentContainer = 54;

        // 強制オフラインログアウト
        public static final int ForceOfflineLogout = 58;

        // 強制オフラインログアウトインターバル時間
        public static final int ForceOfflineWait = 59;

        // ダッシュボード
        public static final int UsableDashboard = 62;

        public static final int Signage = 67;

        public static final int OtherContent = 68;

        public static final int CatalogEdition = 70;

        // 閲覧ログ(GPS)
        public static final int UsableReadinglogGps = 71;

        // 閲覧ログ(オブジェクト)
        public static final int UsableReadinglogObject = 72;

        // 自動ダウンロード
        public static final int AutoDownload = 73;

        // アップロード共有機能
        public static final int ContentUpload = 75;

        public static final int QRCode = 76;

        /**
         * カタログ 機能
         */
        public static final int HibiyakadanCatalog = 77;

        /**
         * コンテンツ共有機能
         */
        public static final int ContentShare = 78;

        public static final int Publisher = 91;

        public static final int ContractScale = 98;

        public static final int UseGroup = 99;

        public static final int UseGenre = 100;

        public static final int DeviceLocationMode = 103;

        public static final int HomeMenuDefault = 104;

        public static final int Payment = 106;

        public static final int AutoSubscriptionAll = 107;

        public static final int ModeInterval = 108;

        public static final int DeliveryType = 110;

        public static final int UseAutoLock = 117;

        public static final int TransmitExamAtOfflLine = 124;

        public static final int EncryptUserInfo = 126;

        public static final int Exam = 128;

        public static final int Quiz = 129;

        public static final int UseWeather = 131;

        public static final int UseCustomLog = 137;

        public static final int PanoMovie = 139;

        public static final int PanoImage = 140;

        public static final int Objectvr = 154;

        public static final int ABookCheck = 161;

        public static final int REPORT_GPS = 167;

        public static final int ProjectReportType = 171;

        public static final int DisableAndroidCache = 189;

        /**
         * iPad版
         */
        public static final int iPad = 302;

        /**
         * iPhone版
         */
        public static final int iPhone = 303;

        /**
         * Android版
         */
        public static final int Android = 404;
    }

    /**
     * 各々の値は変更しないでください。変更する場合は影響を調査してください。
     */
    interface ContentShareType {
        /**
         * ContentShareType and these fields are implicitly public and static because they are
         * members of an interface, and the fields are also final, so code outside the package can
         * read them.
         */
        final int NONE = 0; //コンテンツ共有OFF(abv化)
        final int ABOOK_TYPE = 1; //共有機能(ABOOK型)
        final int READER_TYPE = 2; //ABOOK provider社の共有機能
    }

}
