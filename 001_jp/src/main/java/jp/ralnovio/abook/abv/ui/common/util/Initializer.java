/*
 * Singleton run at application start. init copies the build's resource values into the shared
 * ABVEnvironment, connects network services and device identity, initializes the preference
 * helpers and ActivityHandlingHelper, opens the local database and finally marks the environment
 * as initialized. initDB can also be called later to reopen the database. It depends on the
 * context stored by init, so it does nothing before init has run. Both methods synchronize on the
 * same instance, so a reopen cannot interleave with startup.
 */
package jp.ralnovio.abook.abv.ui.common.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;

import java.io.File;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.log.LogLevel;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.DBConnector;
import jp.ralnovio.abook.abv.cl.environment.DeviceInfo;
import jp.ralnovio.abook.abv.cl.environment.NetworkAdapter;
import jp.ralnovio.abook.abv.cl.helper.PreferenceHelper;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;

/**
 * アプリの起動時の初期化です。リソースの設定値と端末の情報から ABVEnvironment を設定し、
 * 設定値のヘルパーとローカルDBを使えるようにします。
 */
public class Initializer {
    private static final String TAG = "Initializer";

    private static Initializer instance;

    /**
     * The application context rather than an activity, so keeping it in this long-lived singleton
     * does not hold on to a screen.
     */
    private Context context;
    /**
     * Tells whether DBConnector.init has run with the stored context; initDB checks it so that the
     * connection target is chosen only once.
     */
    private boolean dbInitialized = false;

    private Initializer() {
    }

    public static synchronized Initializer getInstance() {
        if (instance == null) {
            instance = new Initializer();
        }
        return instance;
    }

    /**
     * アプリ全体の初期化
     */
    public synchronized void init(Application application) {
        context = application.getApplicationContext();
        Resources res = context.getResources();
        ABVEnvironment env = ABVEnvironment.getInstance();

        // ログ
        LogLevel logLevel = LogLevel.level(res.getInteger(R.integer.log_level));
        env.setLogLevel(logLevel);
        Logger.setLogLevel(logLevel);
        env.defaultLogName = res.getString(R.string.default_log_name);

        // エディション・動作設定
        env.productCode = res.getInteger(R.integer.product_code);
        env.editionType = res.getInteger(R.integer.edition_type);
        env.isReader = res.getBoolean(R.bool.reader_mode);
        env.isSeeMode = res.getBoolean(R.bool.see_mode);
        env.kiosk = res.getBoolean(R.bool.kiosk);
        env.isContentProtected = res.getBoolean(R.bool.content_protected);
        env.websocketDebug = res.getBoolean(R.bool.websocket_debug);
        env.enableToastMessage = res.getBoolean(R.bool.enable_toast_message);
        env.loginApiRequestBody = res.getBoolean(R.bool.login_api_request_body);
        env.isPdfThumbnailOutput = res.getBoolean(R.bool.pdf_thumbnail_output);
        env.isCheckInvalidPasswordLimit = res.getBoolean(R.bool.is_check_invalid_passward_limit);
        env.cacheSize = res.getInteger(R.integer.cache_size);
        env.minPageLogSecond = res.getInteger(R.integer.min_page_log_second);
        env.signageSyncBroadcastUdpPort = res.getInteger(R.integer.signage_sync_broadcast_udp_port);
        env.mainFolderName = res.getString(R.string.main_folder);

        // サーバー
        env.acmsAddress = res.getString(R.string.acms_address);
        env.downloadServerAddress = res.getString(R.string.download_server_address);
        env.websocketServerHttpUrl = res.getString(R.string.websocket_server_http_url);
        env.websocketServerWsUrl = res.getString(R.string.websocket_server_ws_url);

        // 保存先
        env.rootDirectory = context.getFilesDir().getAbsolutePath();
        env.cacheDirectory = context.getCacheDir().getAbsolutePath();
        File external = context.getExternalFilesDir(null);
        // Falls back to the internal files directory when getExternalFilesDir returns null, so
        // this field is always set.
        env.externalStorageDirectory = external != null ? external.getAbsolutePath() : env.rootDirectory;

        // ネットワーク
        NetworkAdapter networkAdapter = NetworkAdapter.getInstance();
        networkAdapter.setConnectivityManager((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        networkAdapter.setWifiManager((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        // Stored in env, so UpdateNewContentTask and LogUtil reach the connectivity checks through
        // ABVEnvironment.
        env.networkAdapter = networkAdapter;

        // 端末
        try {
            env.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "appVersion is not found.", e);
        }
        boolean debug = logLevel.level() <= LogLevel.debug.level();
        // One try covers all three lookups: if the first throws, deviceId and encryptKey stay
        // unset too, and startup still continues.
        try {
            env.deviceIdType = DeviceInfo.getDeviceIdType(context, debug);
            env.deviceId = DeviceInfo.getDeviceId(context, debug);
            env.encryptKey = DeviceInfo.getEncryptKey(context, debug);
        } catch (ABVException e) {
            Logger.e(TAG, "deviceId is not available.", e);
        }
        env.screenSizeForAcmsParam = DeviceInfo.getScreenSizeForAcmsParam(context);
        env.aspectType = getAspectType(res.getDisplayMetrics());

        PreferenceHelper.getInstance().init(context);
        SeePreferenceHelper.getInstance().init(context);
        // 画面の遷移とミーティングの通知を受ける（ABVApplication.onTerminate で destroy）
        ActivityHandlingHelper.getInstance().init(context);

        // アプリのコンテキストでDBの接続先を決め直す
        dbInitialized = false;
        // Because the flag was just reset, this call always runs DBConnector.init with the
        // application context, even if initDB ran earlier.
        initDB();

        // Set last, after every step above has run, including steps whose failures were only
        // logged.
        env.setInitialized(true);
        Logger.i(TAG, "initialized. productCode=%s, editionType=%s, acmsAddress=%s", env.productCode, env.editionType, env.acmsAddress);
    }

    /**
     * ローカルDBを開きます（初回は db_type の種類で接続先を決め、テーブルがなければ作ります）。
     * 何度呼んでもかまいません。閉じられていれば開き直します。
     */
    public synchronized void initDB() {
        if (context == null) {
            return;
        }
        DBConnector connector = DBConnector.getInstance();
        if (!dbInitialized) {
            connector.init(context, context.getResources().getInteger(R.integer.db_type));
            dbInitialized = true;
        }
        connector.getDatabase();
    }

    /**
     * 画面の縦横比に近い方の種類（"16_9" または "4_3"）を返します。サイネージの待受・背景画像の種類です。
     */
    private static String getAspectType(DisplayMetrics metrics) {
        // Orientation does not matter: 1080x1920 and 1920x1080 both give a long side of 1920 and a
        // short side of 1080, a ratio of about 1.778, which matches 16/9 exactly.
        float longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        float shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (shortSide <= 0) {
            return "16_9";
        }
        float ratio = longSide / shortSide;
        // Ties go to 16_9 because of <=. The midpoint between the two ratios is about 1.556, so
        // 1280x800 (1.6) gives 16_9 and a 3:2 screen (1.5) gives 4_3.
        return Math.abs(ratio - 16f / 9f) <= Math.abs(ratio - 4f / 3f) ? "16_9" : "4_3";
    }
}
