/*
 * Holds process-wide settings and builds the on-disk paths the app uses, all through one lazily
 * created shared instance from getInstance. Path getters fill the public format constants with
 * rootDirectory, cacheDirectory or externalStorageDirectory plus ids, keys or file names, and
 * several also pass the result to FileUtil.createNewDirectory before returning it. Every getter
 * reads those base fields at call time, so they and isContentProtected must be set before paths
 * are requested. The same instance also carries server addresses, edition and product settings,
 * the log level and a server-time key helper.
 */
package jp.ralnovio.abook.abv.bl.common;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import jp.ralnovio.abook.abv.bl.acms.client.json.reader.CmsUrlJSON;
import jp.ralnovio.abook.abv.bl.acms.type.ContentZipType;
import jp.ralnovio.abook.abv.bl.common.log.LogLevel;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.nw.NetworkAdapter;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.adf.security.cryptography.MD5;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;

public class ABVEnvironment {
	private static final String TAG = ABVEnvironment.class.getSimpleName();
	
	/**
	 * Serves two roles: it is the input hashed by getServerTimeKey and the monitor that
	 * getInstance locks on while creating the instance.
	 */
	private static final String ServerTimeKey = "ABook";
	
	public static final int AppId = 3;
	public static final String APK_FILE_NAME = "abook_plus.apk";
	public static final boolean DebugContentDownload = false;
    /**
     * Defined from AppId, so both constants always hold the same value, 3.
     */
    public static final int DeviceTypeId = AppId;

	public static final int MinFreeStorageSpaceMbyte = 100;
	public static final long ContentHeaderBytes = 100;
	public static final String ZipPasswordPrefix = "ABook+";
	public static final String ZipPasswordPrefixForReader = "Reader+";
	public static final String AbkDefaultZipPassword = "default";

	/**
	 * In the content formats the %s slot takes a base directory, normally rootDirectory, and %d
	 * takes a long content id. For example, rootDirectory "/r" and id 7 give
	 * "/r/ABook/contents/7/resources".
	 */
	public static final String	ContentResourcesDirectoryFormat = "%s/ABook/contents/%d/resources";
	public static final String	ContentDirectoryFormat = "%s/ABook/contents/%d";
	public static final String	PDFThumbnailDirectoryFormat = "%s/pdfThumbnail";
	public static final String	ContentDetailDirectoryFormat = "%s/ABook/contents/%d/detail";
	public static final String	ContentMarkingDirectoryFormat = "%s/ABook/contents/%d/marking";
	public static final String  ContentRemoteMarkingDirectoryFormat = "%s/ABook/contents/%d/remote";
	public static final String	OzdDirectoryFormat = "%s/ABook/contents/ozd/%d";
	public static final String	ContentDownloadsDirectoryFormat = "%s/ABook/downloads";
	public static final String	ImportNameFormat = "%s/ABook/import/";
	public static final String	DatabaseExportNameFormat = "%s/ABook/export/database/ABVJE.db";
	public static final String	LogExportNameFormat = "%s/ABook/export/";

	public static final String	Content3DzipNameFormat = "%s/images.zip";
	public static final String	CommonDirectoryFormat = "%s/ABook/common";
	/**
	 * These cache formats take cacheDirectory, or a path already built from it, rather than
	 * rootDirectory, so their files sit outside the ABook tree.
	 */
	public static final String	ContentCacheDirectoryFormat = "%s/%d";
	public static final String	CacheTempFormat = "%s/temp";
	public static final String	CacheTempAttachedImageFormat = "%s/temp/attachedImage";

	public static final String	TimeFileDirectoryFormat = "%s/ABook/time";
	public static final String	BackupFileDirectoryFormat = "%s/ABook/backup";

	public static final String	ContentVersionInfoJsonName = "json.txt";

	public static final String	PlaylistIDDirectoryFormat     = "%s/ABook/telop/%d";
	/**
	 * Nests under PlaylistIDDirectoryFormat. Playlist 5 and list order 2 give
	 * "<root>/ABook/telop/5/2", a child of "<root>/ABook/telop/5".
	 */
	public static final String	ListOrderDirectoryFormat      = "%s/ABook/telop/%d/%d";
	public static final String	TelopDirectoryFormat          = "%s/ABook/telop";

	public static final String  WebCacheDirectoryFormat       = "%s/web";

	//ログ関係
	public static final String LogDebugInfoName               = "log/debugInfo.txt";
	public static final String LogDeviceInfoPath              = "log/deviceInfo.txt";
	public static final String LogExportName                  = "log/ExportLog.log";
	public static final String LogZipExportName               = "ExportLog.zip";
	public static final String LogUncaughtErrorName           = "log/UncaughtErrReport.txt";
	public static final String LogUncaughtErrorEncName        = "UncaughtErrReport.zip";
	public static final String LogHProfPath                   = "log/UncaughtErrReport.hprof";
	public static final String AppLogPath                     = "log/appLogcat_%s.log";
	public static final String WeatherJsonFormat              = "%s/ABook/common/weather/weather.json";
	public static final String ScheduleJsonFileFormat         = "%s/ABook/schedule.json";
	public static final int    MaxSearchKeywords              = 3;

	//プロジェクトフォルダ構成
	public static final String ProjectDirFormat                         = "%s/ABook/projects/%d";
	/**
	 * Slots in order: rootDirectory, project code, task type key, DIRECTION or REPORT, file name.
	 * The inspect variant below adds a report number and a report date between REPORT and the file
	 * name.
	 */
	public static final String SavedOzFileFormat                        = "%s/ABook/projects/%d/%s/%s/%s";
	public static final String InspectSavedOzFileFormat                 = "%s/ABook/projects/%d/%s/%s/%d/%s/%s";
	public static final String DefaultOzFileFormat                      = "%s/%d/%s";
	public static final String TempTaskFileFormat                       = "%s/%d/temp/%s/%s";
	public static final String TempTaskKeyDirFormat                     = "%s/%d/temp/%s";
	public static final String TempTaskDirFormat                        = "%s/%d/temp";
	public static final String ProjectTaskKeyDirFormat                  = "%s/ABook/projects/%d/%s";
	/**
	 * Differs from the ForDelete format on the next line only by the trailing reportSendId, so the
	 * ForDelete path is the parent directory of every send directory for one report and date.
	 */
	public static final String ProjectTaskKeyInspectReportSendDirFormat = "%s/ABook/projects/%d/%s/reportSend/%d/%s/%d";
	public static final String ProjectTaskKeyInspectReportSendDirFormatForDelete = "%s/ABook/projects/%d/%s/reportSend/%d/%s";
	public static final String ProjectTaskKeyInspectReportDirFormat     = "%s/ABook/projects/%d/%s/report/%d/%s";
	public static final String ProjectTaskKeyReportSendDirFormat        = "%s/ABook/projects/%d/%s/reportSend/%d";
	public static final String ProjectDirectionOrReportDirFormat        = "%s/ABook/projects/%d/%s/%s";
	public static final String TaskPdfDirFormat                         = "%s/taskPdf";
	public static final String TaskPdfFileFormat                        = "%s/taskPdf.zip";
	public static final String TaskListDirFormat                        = "%s/taskList";
	public static final String TaskListFileFormat                       = "%s/taskList.zip";
	/**
	 * These three names fill the folder slot in the project and attached-movie formats. They are
	 * chosen by the isDirection flag or by the report-send getter.
	 */
	public static final String DIRECTION = "direction";
	public static final String REPORT = "report";
	public static final String REPORT_SEND = "reportSend";
	//読み取り、撮影動画関係
	public static final String AttachedMoviesDirFormat                  = "%s/%d/attachedMovie";
	public static final String AttachedMoviesTaskTypeDir                = "%s/%d/attachedMovie/%s/%s";
	public static final String AttachedMoviesInspectTaskTypeDir         = "%s/%d/attachedMovie/%s/report/%d/%s";
	
	//パノラマ画像
	public static final String PanoImageFileFormat = "%s/panoImage.zip";
	public static final String PanoImageDirFormat = "%s/panoImage";
	//背景画像
	public static final String BacgroundPicFileFormat = "backPic_%s.jpg";	
	//待受画像
	public static final String	StandByPicFileFormat = "standby_%s.jpg";
	
	//暗号化、解凍処理関係
	public static final String MacAddressAESKey = "MAC_ADDR_AES_K16";
	public static final String LoginPasswordAESKey = "LOGIN_AES_KEY_16";

	//ログイン関係
	public static final int LastLoginExpiryDate            = 90;  //90日
	public static final int PasswordExpiryDate             = 90;  //90日
	public static final int InvalidPasswordLimit           = 5;   //5回

	//ログ送信関係
	public static final int SendErrorLogRetentionPeriod    = 30; //30日

	public String appVersion               = null;
	/**
	 * Only setInitialized and isInitialized touch this flag, so it means whatever the caller
	 * decides initialization is.
	 */
	private boolean initialized            = false;
	public String acmsAddress              = null;
	public String downloadServerAddress    = null;
	/**
	 * Base of every "/ABook/..." path built here. externalStorageDirectory is used only by the
	 * export getters. If either is left null, String.format writes the text "null" into the path
	 * instead of failing.
	 */
	public String rootDirectory;
	public String externalStorageDirectory;
	public boolean isSeeMode               = false;
	public String defaultLogName           = null;
	/**
	 * Stays null until setLogLevel is called, and getLogLevel reports debug for that state.
	 */
	private LogLevel logLevel              = null;
	public NetworkAdapter networkAdapter;
	public String cacheDirectory;
	public String mainFolderName           = null;
	public boolean loginApiRequestBody;
	public boolean disableLogSend;
	public int cacheSize;
	/**
	 * Starts as RalnovioPackage, the same value validateProductCode returns for unknown codes.
	 */
	public int productCode                 = ABVProductCode.RalnovioPackage; //製品コード
	public int minPageLogSecond            = 3; //閲覧画面のログ秒数
	public String deviceId;
	public String encryptKey;
	public int deviceIdType;
	public boolean isPdfThumbnailOutput;
	public boolean isCheckInvalidPasswordLimit = true;
	public String tempContentVersionLastFetchDate = "";
	public boolean isReader;
	public String websocketServerHttpUrl;
	public String websocketServerWsUrl;
	public int signageSyncBroadcastUdpPort;
	public boolean websocketDebug;
	public String screenSizeForAcmsParam;
	/**
	 * Inserted into the background image file name, so a null value yields "backPic_null.jpg".
	 */
	public String aspectType;
	public String allSubscriptionProductId; // サブスクリプションすべてが含まれるもののproductID
	/**
	 * Compared against Constant.editionType values by isABookCheck and isSignage. Only one of
	 * those two can be true at a time.
	 */
	public int editionType;
	/**
	 * Chooses where getContentCacheDirectoryPath points. When false, cached content shares the
	 * content resources directory. When true, it goes under cacheDirectory.
	 */
	public boolean isContentProtected;
	public boolean kiosk;
	public boolean enableToastMessage = true;
	
	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private ABVEnvironment(){}
	
	/**
	 * volatile ensures that a thread passing the unsynchronized first null check sees a fully
	 * constructed object, which double-checked locking needs.
	 */
	private static volatile ABVEnvironment instance;
	public static ABVEnvironment getInstance() {
		if (instance == null) {
			synchronized (ServerTimeKey) {
				// Repeated inside the lock because another thread may have created the instance
				// while this one waited. Without the check, a second instance would replace the
				// first.
				if (instance == null) {
					instance = new ABVEnvironment();
				}
			}
		}
		return instance;
	}
	
	/**
	 * ログレベルを設定する。
	 * 
	 * @param logLevel
	 */
	public void setLogLevel(LogLevel logLevel) {
		// A null argument does not clear the level. It resets it to info, unlike the never-set
		// state, which reads as debug.
		if(logLevel != null) {
			this.logLevel = logLevel;	
		} else {
			this.logLevel = LogLevel.info;
		}
	}
	
	/**
	 * ロガーのログレベルを取得する。
	 * @return ログレベル
	 */
	public LogLevel getLogLevel() {
		// Debug applies only before any setLogLevel call. After one, the level can never return to
		// null.
		if(logLevel == null) {
			return LogLevel.debug;
		}		
		return logLevel;
	}
	
	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
	
	/**
	 * 端末時間とサーバー時間のずれを調べるときに使うキーをGETする。
	 * ABookのMD5値を大文字にしたもの。
	 * @return サーバー時間とのずれ調査用hash値
	 */
	public String getServerTimeKey() {
		String serverTimeKey = "";
		try{
			// The MD5 hex string of the ServerTimeKey constant is uppercased, so the result is the
			// same on every call.
			serverTimeKey = MD5.getMd5Hash(ServerTimeKey).toUpperCase();
		}catch(NoSuchAlgorithmException e){
			Logger.e(TAG, "getMd5Hash error", e);
			// The checked exception is logged and rethrown unchecked, so callers never receive the
			// empty default string.
			throw new RuntimeException(e);
		}
		return serverTimeKey;
	}
	
	/**
	 * ABook Checkかの判断
	 * @return ABook Checkならtrue
	 */
	public boolean isABookCheck(){
		return editionType == Constant.editionType.CHECK;
	}
	/**
	 * Signageか
	 * @return
	 */
    public boolean isSignage(){
        return editionType == Constant.editionType.SIGNAGE;
    }
	
	/**
	 * コンテンツ公開ディレクトリ（保護されていないフォルダ）のFileを取得します。
	 * @param id
	 */
	public File getContentCacheDirectory(long id) {
		return new File(getContentCacheDirectoryPath(id));
	}

	/**
	 * コンテンツ公開ディレクトリ（保護されていないフォルダ）のpathを取得します。
	 * @param id
	 */
	public String getContentCacheDirectoryPath(long id) {
		// Unprotected content reuses the resources directory path, which goes through
		// FileUtil.createNewDirectory. The protected branch below only formats
		// "<cacheDirectory>/<id>" and makes no directory call.
		if (!isContentProtected) {
			return getContentResourcesDirectoryPath(id, false);
		}
		return String
				.format(ABVEnvironment.ContentCacheDirectoryFormat, this.cacheDirectory, id);
	}
	
	
	/**
	 * コンテンツに対応するディレクトリを取得するユーティリティメソッドです。存在しない場合は作成します。
	 * @param id 対象のコンテンツID
	 * @param create ディレクトリ作成指示
	 * @return 対象のコンテンツに対応するディレクトリ
	 */
	public File getContentDirectory(long id, boolean create) {
		return new File(getContentDirectoryPath(id, create));
	}
	
	/**
	 * Ozdディレクトリを取得する。
	 * @param id
	 * @return
	 */
	public String getSavedOzdDirectoryPath(long id, boolean create) {
	
		// The directory helper is called only when create is true. The returned string is then
		// formatted again from the same format and fields, so both branches return the same path.
		if (create) {
			getOzdDirectory(OzdDirectoryFormat, id);
		}
		
		return String.format(OzdDirectoryFormat
							, this.rootDirectory
							, id);
	}
	
	
	/**
	 * Ozdディレクトリを取得します。存在しない場合は作成します。
	 * @param format 取得先フォルダ形式
	 * @param id ソースとなるファイルID
	 * @return 対象のディレクトリの絶対パス
	 */
	private String getOzdDirectory(String format, long id) {

		final String contentPathString = String.format(format
													, this.rootDirectory
													, id);
		// The path is returned as built, whatever the directory call does.
		FileUtil.createNewDirectory(contentPathString);
		return contentPathString;
	}

	/**
	 * コンテンツディレクトリ（リソース以外）のパスを取得します。
	 * @param id
	 * @param create
	 * @return
	 */
	public String getContentDirectoryPath(long id, boolean create) {
		// The content, detail, resources, marking and remote-marking getters all route through the
		// private getContentDirectory(String, long, boolean). Each passes its own format, so only
		// the subfolder differs.
		return getContentDirectory(ContentDirectoryFormat, id, create);
	}

	/**
	 * コンテンツの詳細ディレクトリのFileを取得します。
	 * @param id
	 * @param create
	 * @return
	 */
	public File getContentDetailDirectory(long id, boolean create) {
		return new File(getContentDetailDirectoryPath(id, create));
	}

	/**
	 * コンテンツの詳細ディレクトリのパスを取得します。
	 * @param id
	 * @param create
	 * @return
	 */
	public String getContentDetailDirectoryPath(long id, boolean create) {
		return getContentDirectory(ContentDetailDirectoryFormat, id, create);
	}

	/**
	 * コンテンツリソースディレクトリのFileを取得します。
	 * @param id
	 * @param create
	 * @return
	 */
	public File getContentResourcesDirectory(long id, boolean create) {
		return new File(getContentResourcesDirectoryPath(id, create));
	}

	/**
	 * コンテンツリソースディレクトリのパスを取得します。
	 * @param id
	 * @param create
	 * @return
	 */
	public String getContentResourcesDirectoryPath(long id, boolean create) {
		return getContentDirectory(ContentResourcesDirectoryFormat, id, create);
	}

	/**
	 * コンテンツマーキングディレクトリのFileを取得します。
	 * @param id
	 * @param create
	 * @return
	 */
	public File getContentMarkingDirectory(long id, boolean create) {
		return new File(getContentMarkingDirectoryPath(id, create));
	}

	/**
	 * コンテンツマーキングディレクトリのパスを取得します。
	 * @param id
	 * @param create
	 * @return
	 */
	public String getContentMarkingDirectoryPath(long id, boolean create) {
		return getContentDirectory(ContentMarkingDirectoryFormat, id, create);
	}

	/**
	 * コンテンツマーキング(サーバー上)ディレクトリのFileを取得します。
	 * @param id
	 * @param create
	 * @return
	 */
	public File getContentRemoteMarkingDirectory(long id, boolean create) {
		return new File(getContentRemoteMarkingDirectoryPath(id, create));
	}

	/**
	 * コンテンツマーキング(サーバー上)ディレクトリのパスを取得します。
	 * @param id
	 * @param create
	 * @return
	 */
	public String getContentRemoteMarkingDirectoryPath(long id, boolean create) {
		return getContentDirectory(ContentRemoteMarkingDirectoryFormat,
				id, create);
	}

	/**
	 * 「/ABook/downloads」を取得する
	 * @return
	 */
	public File getContentDownloadsDirectory() {
		return new File(getContentDownloadsDirectoryPath());
	}

	/**
	 * 「/ABook/downloads」を取得する
	 * @return ディレクトリのパス
	 */
	public String getContentDownloadsDirectoryPath() {
		// Each call formats the downloads path and passes it to FileUtil.createNewDirectory.
		// getContentDownloadPath builds on this method.
		final String contentPathString = String.format(ContentDownloadsDirectoryFormat, this.rootDirectory);
		FileUtil.createNewDirectory(contentPathString);
		return contentPathString;
	}
	
	/**
	 * 「/ABook/backup」を取得する
	 * @return
	 */
	public String getBackupFileDirectoryPath() {
		
		final String contentPathString = String.format(BackupFileDirectoryFormat, this.rootDirectory);
		FileUtil.createNewDirectory(contentPathString);
		return contentPathString;
	}

	/**
	 * 「/ABook/time」を取得する
	 * @return ディレクトリのパス
	 */
	public String getBackupTimeDirectoryPath() {
		final String contentPathString = String.format(TimeFileDirectoryFormat, this.rootDirectory);
		FileUtil.createNewDirectory(contentPathString);
		return contentPathString;
	}

	/**
	 * 「/ABook/common」を取得する
	 * @return
	 */
	public String getCommonDirectoryPath(){
		final String commonDirPathString = String.format(CommonDirectoryFormat, this.rootDirectory);
		FileUtil.createNewDirectory(commonDirPathString);
		return commonDirPathString;
	}

	/**
	 * ローカル待受画像のパスを取得する。
	 * @param id
	 * @return
	 */
	public String getStandByPicFilePath(String id){
		// Calling getCommonDirectoryPath here also triggers its directory call. The image name is
		// then appended, so id "3" gives "<root>/ABook/common/standby_3.jpg".
		String standByPicFilePath = getCommonDirectoryPath() + File.separator 	+ 
								String.format(StandByPicFileFormat, id) ;
		return standByPicFilePath;
	}
	
	/**
	 * ローカル基本画像のパスを取得する。
	 * @return
	 */
	public String getBackgroundPicFilePath(){
		// The image name depends on aspectType, so each aspect type gets its own background file
		// in the common directory.
		String backgroundFileName = String.format(BacgroundPicFileFormat, this.aspectType);
		String backgourndPicFilePath = getCommonDirectoryPath() + File.separator + backgroundFileName;		
		return backgourndPicFilePath;
	}

	/**
	 * ローカルスケジュールJsonファイルのパスを取得する。
	 * @return
	 */
	public String getScheduleJsonFilePath() {
		return String.format(ABVEnvironment.ScheduleJsonFileFormat, this.rootDirectory);
	}

	public String getContentDownloadPath(long id){
		// The name joins the downloads directory, the string form of
		// ContentZipType.ContentDownload and the id with an underscore. Id 42 gives
		// "<downloads>/<ContentDownload>_42.zip".
		String downloadFile = String.format("%s/%s_%s.zip",
												getContentDownloadsDirectoryPath(),
												ContentZipType.ContentDownload,
												id);
		return downloadFile;
	}

	private String getContentDirectory(String format, long id, boolean create) {

		// The format must contain one %s then one %d. The callers above pass only the five content
		// formats that meet this.
		final String contentPathString = String.format(format, this.rootDirectory, id);
		FileUtil.createNewDirectory(contentPathString);
		return contentPathString;
	}

	public File getDatabaseExportFile() {
		return new File(getDatabaseExportFileName());
	}

	public String getDatabaseExportFileName() {
		String exportFileName = String.format(DatabaseExportNameFormat,
												this.externalStorageDirectory);
		// Any failure while preparing the parent folder is swallowed, so the export path is
		// returned even when its folder may not exist.
		try {
			FileUtil.createParentDirectory(exportFileName);
		} catch (Exception e) {
		}
		return exportFileName;
	}

	/**
	 * ログのエクスポートディレクトリ名を取得します。
	 * 外部ストレージディレクトリ + /ABook/export/ となります。
	 * @return ログエクスポート用ディレクトリ名
	 */
	public String getLogExportFileName() {
		// 親フォルダを作っておく
		String exportFileName = String.format(LogExportNameFormat,this.externalStorageDirectory);
		// The log export format ends with a separator, so the returned value is a directory path
		// meant to have file names appended.
		try {
			FileUtil.createParentDirectory(exportFileName);
		} catch (Exception e) {
		}
		return exportFileName;
	}

	public String getContent3DzipName(String org){
		return String.format(Content3DzipNameFormat, org);
	}

	public String getPdfThumbnailDirectory(long contentId) {
		// Built on getContentCacheDirectoryPath, so thumbnails follow isContentProtected.
		// Unprotected content puts "pdfThumbnail" inside the resources directory, protected
		// content puts it under cacheDirectory.
		String dir = String.format(PDFThumbnailDirectoryFormat,
				this.getContentCacheDirectoryPath(contentId));
		FileUtil.createNewDirectory(dir);
		return dir;
	}

	/**
	 * Same path as getContentDirectoryPath but purely formatted, with no FileUtil call.
	 */
	public String getContentDirectory(long id) {
		return String
				.format(ABVEnvironment.ContentDirectoryFormat, this.rootDirectory, id);
	}

	public String getImportDirectory() {
		return String.format(ImportNameFormat, rootDirectory);
	}

	public void setAddress(CmsUrlJSON cmsUrlJSON) {
		// The ACMS and download addresses always receive the same url. A null argument resets all
		// four address fields to null rather than keeping the old values.
		if (cmsUrlJSON != null) {
			this.acmsAddress = cmsUrlJSON.url;
			this.downloadServerAddress = cmsUrlJSON.url;
			this.websocketServerHttpUrl = cmsUrlJSON.syncHttpUrl;
			this.websocketServerWsUrl = cmsUrlJSON.syncWsUrl;
		} else {
			this.acmsAddress = null;
			this.downloadServerAddress = null;
			this.websocketServerHttpUrl = null;
			this.websocketServerWsUrl = null;
		}
	}
	
	public String getWeatherJsonFile() {
		return String.format(WeatherJsonFormat, this.rootDirectory);
	}

	public String getPlaylistIDDirectory(int playlistID) {
		String p=String.format(PlaylistIDDirectoryFormat,this.rootDirectory,playlistID);
		FileUtil.createNewDirectory(p);
		return p;
	}
	public String getListOrderDirectory(int playlistID, int listOrderID) {
		String p= String.format(ListOrderDirectoryFormat,this.rootDirectory,playlistID,
						listOrderID);
		FileUtil.createNewDirectory(p);
		return p;
	}
	public String getWebCacheDirectory(){
		String dir = String.format(WebCacheDirectoryFormat, this.cacheDirectory);
		FileUtil.createNewDirectory(dir);
		return dir;
	}

	public Date getCurrentTime(boolean needsLatest){
		Date date;
		// The server time is tried only when needsLatest is true. Any exception, including failing
		// to obtain the logic object, falls back to the device clock, so the result is never null
		// from the fallback path.
		if (needsLatest){
			try {
				UserAuthenticateLogic userAuthenticateLogic = AbstractLogic.getLogic(UserAuthenticateLogic.class);
				date = userAuthenticateLogic.getServerTime();
			} catch (Exception e) {
				date = DateTimeUtil.getCurrentDate();
			}
		}
		else{
			date = DateTimeUtil.getCurrentDate();
		}
		
		return date;
	}
	
	public String getPanoImageName(String org) {
		return String.format(PanoImageFileFormat, org);
	}
	
	public String getPanoImageDirName(String org) {
		return String.format(PanoImageDirFormat, org);
	}
	
	public String getTaskPdfDirName(String org) {
		return String.format(TaskPdfDirFormat, org);
	}
	
	public String getTaskPdfFileName(String org) {
		return String.format(TaskPdfFileFormat, org);
	}
	
	public String getTaskListDirName(String org) {
		return String.format(TaskListDirFormat, org);
	}
	
	public String getTaskListName(String org) {
		return String.format(TaskListFileFormat, org);
	}
	public String getProjectDirFile(long code) {
		return String.format(ProjectDirFormat, this.rootDirectory, code);
	}
	
	public String getSavedOzFilePath(long projectCode, String taskTypeKey, String fileName, boolean isDirection) {
		if (isDirection){
			// Only the folder slot differs between the branches. Project 10, key "k" and file
			// "a.oz" give "<root>/ABook/projects/10/k/direction/a.oz" or ".../k/report/a.oz".
			return String.format(SavedOzFileFormat, this.rootDirectory, projectCode, taskTypeKey, DIRECTION, fileName);
		}else{
			return String.format(SavedOzFileFormat, this.rootDirectory, projectCode, taskTypeKey, REPORT, fileName);
		}
	}
	
    public String getInspectSavedOzFilePath(long projectCode, String taskTypeKey, int number, String reportDate, String fileName) {
        // The report date is used as given here, unlike the other inspect getters, which first cut
        // it with getReportDate.
        return String.format(InspectSavedOzFileFormat, this.rootDirectory, projectCode, taskTypeKey, REPORT, number, reportDate, fileName);
    }
	
	public String getDefaultOzFilePath(long code, String taskTypeKey, String fileName) {
		// The format has three slots, so the path is "<cacheDirectory>/<code>/<fileName>" with no
		// task-type folder.
		return String.format(DefaultOzFileFormat, this.cacheDirectory, code, fileName);
	}

	public String getTempFilePath(long code, String taskTypeKey, String fileName) {
		// Temp files live at "<cacheDirectory>/<code>/temp/<taskTypeKey>/<fileName>", inside the
		// directories returned by the two getters below.
		return String.format(TempTaskFileFormat, this.cacheDirectory, code, taskTypeKey, fileName);
	}
	
	public String getTempTaskDirPath(long projectId, String taskTypeKey) {
		return String.format(TempTaskKeyDirFormat, this.cacheDirectory, projectId, taskTypeKey);
	}
	
	public String getTempDirPath(long projectId) {
		return String.format(TempTaskDirFormat, this.cacheDirectory, projectId);
	}
	
	public String getProjectTaskDirFilePath(long projectId, String taskKey) {
		return String.format(ProjectTaskKeyDirFormat, this.rootDirectory, projectId, taskKey);
	}
	
	public String getProjectTaskReportSendDirFilePath(long projectId, String taskKey, int reportSendId) {
		return String.format(ProjectTaskKeyReportSendDirFormat, this.rootDirectory, projectId, taskKey, reportSendId);
	}

	public String getProjectInspectReportSendDirFilePath(long projectId, String taskKey, int reportId, String reportDate) {
		// The date is cut to 12 characters first, so it matches the folder names built by the
		// other inspect getters for the same report.
		reportDate = getReportDate(reportDate);
		return String.format(ProjectTaskKeyInspectReportSendDirFormatForDelete, this.rootDirectory, projectId, taskKey, reportId, reportDate);
	}

	/**
	 * @param projectId
	 * @param taskKey
     * @param reportId
     * @param reportDate
	 * @param reportSendId
     * @return
     */
	public String getProjectInspectReportSendDirFilePath(long projectId, String taskKey, int reportId, String reportDate, int reportSendId){
		// Yields a child of the path from the four-argument overload, with reportSendId appended
		// as the last folder.
		reportDate = getReportDate(reportDate);
		return String.format(ProjectTaskKeyInspectReportSendDirFormat, this.rootDirectory, projectId, taskKey, reportId, reportDate, reportSendId);
    }

    public String getProjectInspectReportDirFilePath(long projectId, String taskKey, int reportId, String reportDate) {
        reportDate = getReportDate(reportDate);
        return String.format(ProjectTaskKeyInspectReportDirFormat, this.rootDirectory, projectId, taskKey, reportId, reportDate);
    }

	public String getProjectDirectionOrReportDirPath(long projectId, String taskKey, boolean isDirection) {
		if (isDirection){
			return String.format(ProjectDirectionOrReportDirFormat, this.rootDirectory, projectId, taskKey, DIRECTION);
		}
		else{
			return String.format(ProjectDirectionOrReportDirFormat, this.rootDirectory, projectId, taskKey, REPORT);
		}
	}
	
	public String getProjectReportSendDirPath(long projectId, String taskKey) {
		// Uses the same format as getProjectDirectionOrReportDirPath, with "reportSend" in the
		// folder slot instead of direction or report.
		return String.format(ProjectDirectionOrReportDirFormat, this.rootDirectory, projectId, taskKey, REPORT_SEND);
	}
	
	public String getAttachedMoviesFilePath(long projectId) {
		return String.format(AttachedMoviesDirFormat, this.cacheDirectory, projectId);
	}
	
	public String getAttachedDirectionOrReportDirPath(long projectId, String taskKey, boolean isDirection) {
		if(isDirection){
			// Attached movies live under cacheDirectory, not rootDirectory, in
			// "<cache>/<projectId>/attachedMovie/<taskKey>/<direction|report>".
			return String.format(AttachedMoviesTaskTypeDir, this.cacheDirectory, projectId, taskKey, DIRECTION);
		}
		else{
			return String.format(AttachedMoviesTaskTypeDir, this.cacheDirectory, projectId, taskKey, REPORT);
		}
	}

    public String getAttachedInspectReportDirPath(long projectId, String taskKey, int reportId, String reportDate) {
	    // Truncated like the project inspect paths, so a report's movie folder and its project
	    // folder use the same date segment.
	    reportDate = getReportDate(reportDate);
	    return String.format(AttachedMoviesInspectTaskTypeDir, this.cacheDirectory, projectId, taskKey, reportId, reportDate);
    }
	
	public String getCacheTempDirPath(){
		return String.format(CacheTempFormat, this.cacheDirectory);
	}
	
	public String getCacheTempAttachedImageDirPath(){
		return String.format(CacheTempAttachedImageFormat, this.cacheDirectory);
	}

	// 報告日時の先頭12文字を使う
	private String getReportDate(String reportDate){
		int length = 12;
		// Strings of 12 characters or fewer are returned unchanged. A 15-character value keeps its
		// first 12. A null value throws NullPointerException here.
		if(reportDate.length() > length){
			reportDate = reportDate.substring(0, length);
		}
		return reportDate;
	}
}
