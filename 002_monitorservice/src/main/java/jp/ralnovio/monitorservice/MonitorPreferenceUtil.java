package jp.ralnovio.monitorservice;

import android.content.Context;
import android.util.Log;

import net.grandcentrix.tray.AppPreferences;

/**
 *
 * 設定情報保存のためのユーティル
 * <p>
 * {@link AppPreferences}
 */
public class MonitorPreferenceUtil {
    /** デバッグ用タグ */
    private static final String TAG = "MonitorService";
    /** 監視実行のフラグ保存用キー  */
    private static final String START_FLAG_KEY = "isStartTextFlg";
    /** 監視のパッケージの保存用キー  */
    private static final String PACKAGE_NAME_KEY = "packageName";
    /** 前面化、背景化のフラグ保存用キー  */
    private static final String TARGET_KEY = "targetAppStatus";

    /**
     * 監視実行のフラグの保存
     *
     * @param context
     * @param flag
     *            true 監視開始 false 監視停止
     */
    public static final void setStartMonitoringFlag(Context context, boolean flag) {
        getSharedPreferences(context).put(START_FLAG_KEY, flag);
        Log.i(TAG, "[setStartMonitoringFlag]:" + flag);
    }

    /**
     * 現在の監視状態を取得
     *
     * @param context
     * @return true 監視が開始中 false 監視が停止中
     */
    public static final boolean isStartMonitoringService(Context context) {
        return getSharedPreferences(context).getBoolean(START_FLAG_KEY, false);
    }

    /**
     * 監視中のパッケージ名を取得
     *
     * @param context
     * @return
     */
    public static final String getTargetPackageName(Context context) {
        return getSharedPreferences(context).getString(PACKAGE_NAME_KEY, null);
    }

    /**
     * 監視中のパッケージ名を保存<br>
     *
     * @param context
     * @param packageName
     */
    public static final void setTargetPackageName(Context context, String packageName) {
        getSharedPreferences(context).put(PACKAGE_NAME_KEY, packageName);
    }

    /**
     * 前面化、背景化のフラグ保存
     *
     * @param context
     * @param status
     */
    public static final void setTargetAppStatus(Context context, boolean status) {
        getSharedPreferences(context).put(TARGET_KEY, status);
    }

    /**
     * 現在、前面化でのフラグを判定
     *
     * @param context
     */
    public static final boolean isTargetForeground(Context context) {
        return getSharedPreferences(context).getBoolean(TARGET_KEY, false);
    }

    private static final AppPreferences getSharedPreferences(Context context) {
        // app package name as namespace
        return new AppPreferences(context);
    }
}
