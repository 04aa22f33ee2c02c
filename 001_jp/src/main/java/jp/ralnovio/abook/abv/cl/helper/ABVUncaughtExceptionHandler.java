/*
 * Captures crashes as a text report and handles it on a later run. The crash handler, the upload
 * and the export all find the same report file through getLogFilePath. The upload encrypts a
 * temporary zip with the environment key and identifies the device by type. init must run before
 * this instance is installed as the default handler, so the platform handler is saved for
 * chaining.
 */
package jp.ralnovio.abook.abv.cl.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Debug;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;

/**
 * アプリの異常終了を記録し、次の起動で不具合報告としてサーバーに送ります。
 * <ul>
 * <li>異常終了時: 例外と端末の情報を log/UncaughtErrReport.txt に書き、hprof 設定があればヒープも書き出して、
 * 元のハンドラ（プロセス終了）に渡します。</li>
 * <li>sendBugReport: 記録があり、エラー報告が有効（error_report_flg=1 かつ設定 errorSendEnable）なら、
 * zip にしてサーバー（uploadLogFile）に送り、送れたら記録を消します。</li>
 * <li>showLogExportDialog: 記録と端末情報を外部ストレージの ABook/export/ExportLog.zip に書き出します。</li>
 * </ul>
 */
public class ABVUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ABVUncaughtExceptionHandler";

    private static ABVUncaughtExceptionHandler instance;

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private ABVUncaughtExceptionHandler() {
    }

    public static synchronized ABVUncaughtExceptionHandler getInstancer() {
        if (instance == null) {
            instance = new ABVUncaughtExceptionHandler();
        }
        return instance;
    }

    /**
     * 元のハンドラを覚えます。Thread.setDefaultUncaughtExceptionHandler の前に呼びます。
     */
    public void init(Context context) {
        // Keeps the application context for reading resources later and as a fallback root for log
        // paths.
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Prevents the handler from saving itself, which would make uncaughtException call itself
        // again if init ran after installation.
        if (current != this) {
            mDefaultHandler = current;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any Throwable while the report is written is only logged, so the original crash still
        // reaches the saved handler.
        try {
            Logger.e(TAG, "uncaughtException thread=" + thread.getName(), ex);
            StringWriter stackTrace = new StringWriter();
            ex.printStackTrace(new PrintWriter(stackTrace));
            // Report layout: the getDeviceInfo lines, a Thread line, then the full stack trace.
            String report = getDeviceInfo() + "Thread: " + thread.getName() + "\n" + stackTrace;
            FileUtil.createFile(getLogFilePath(ABVEnvironment.LogUncaughtErrorName), report);
            dumpHprofIfNeeded();
        } catch (Throwable e) {
            Logger.e(TAG, "write error report failed.", e);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * メモリ不足の通知を記録します。hprof 設定があればヒープを書き出します。
     */
    public void onLowMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Logs the maximum, total and free Java heap plus the allocated native heap, in bytes,
        // before any dump.
        Logger.w(TAG, "onLowMemory max=%s, total=%s, free=%s, native=%s", runtime.maxMemory(), runtime.totalMemory(),
                runtime.freeMemory(), Debug.getNativeHeapAllocatedSize());
        dumpHprofIfNeeded();
    }

    /**
     * 前回の異常終了の記録があり、エラー報告が有効なら、バックグラウンドでサーバーに送ります。
     * 送れたら記録を消して知らせます。送れなかった記録は次の機会に送ります。
     */
    public void sendBugReport(final Context context) {
        final File report = new File(getLogFilePath(ABVEnvironment.LogUncaughtErrorName));
        // Nothing happens when there is no report or reporting is off; the file is kept in both
        // cases.
        if (!report.exists() || !isBugReportEnabled(context)) {
            return;
        }
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The toast is shown from the executor thread after the report is deleted.
                if (upload(report)) {
                    FileUtil.delete(report);
                    ABVToastUtil.showMakeText(context, R.string.BUG_REPORT, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * ログを出力するかを尋ね、出力したら出力先を表示します。
     */
    public void showLogExportDialog(final Activity activity) {
        ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(activity, R.string.export_title);
        dialog.setMessage(R.string.export_log_message);
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String zipPath = exportLog();
                    ABookAlertDialog result = AlertDialogUtil.createAlertDialog(activity, activity.getString(R.string.export_log_title), zipPath);
                    result.setPositiveButton(R.string.ok, null);
                    result.show();
                } catch (Exception e) {
                    Logger.e(TAG, "exportLog failed.", e);
                    ABVToastUtil.showMakeText(activity, R.string.ERROR, Toast.LENGTH_SHORT);
                }
            }
        });
        dialog.show();
    }

    /**
     * 端末情報と異常終了の記録を zip にまとめ、そのパスを返します。
     */
    private String exportLog() throws IOException {
        String deviceInfoPath = getLogFilePath(ABVEnvironment.LogDeviceInfoPath);
        // The device-info file is rewritten on each export, so it reflects the current time and
        // app version.
        FileUtil.createFile(deviceInfoPath, getDeviceInfo());
        String zipPath = ABVEnvironment.getInstance().getLogExportFileName() + ABVEnvironment.LogZipExportName;
        // Any earlier export zip is removed first.
        FileUtil.delete(zipPath);
        File report = new File(getLogFilePath(ABVEnvironment.LogUncaughtErrorName));
        if (report.exists()) {
            // The crash report is added only when one exists; otherwise the zip holds just the
            // device info.
            FileUtil.saveZip(zipPath, null, deviceInfoPath, report.getPath());
        } else {
            FileUtil.saveZip(zipPath, null, deviceInfoPath);
        }
        return zipPath;
    }

    private boolean upload(File report) {
        // A temporary encrypted zip, deleted in finally whether the upload succeeds or fails.
        String zipPath = getLogFilePath("log/" + ABVEnvironment.LogUncaughtErrorEncName);
        try {
            ABVEnvironment env = ABVEnvironment.getInstance();
            MemberInfoDto member = ABVDataCache.getInstance().getMemberInfo();
            // Without cached member info there is no sid to send, so this counts as a failure and
            // the report is kept.
            if (member == null) {
                return false;
            }
            FileUtil.delete(zipPath);
            FileUtil.saveZip(zipPath, env.encryptKey, report.getPath());
            // deviceIdType 0 sends deviceId as the mac parameter; any other value sends it as uid.
            String uid = env.deviceIdType == 0 ? null : env.deviceId;
            String mac = env.deviceIdType == 0 ? env.deviceId : null;
            AcmsClient.getInstance(ABVDataCache.getInstance().getUrlPath(), env.networkAdapter)
                    .uploadLogFile(member.sid, new File(zipPath), env.appVersion, String.valueOf(ABVEnvironment.DeviceTypeId), uid, mac);
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "sendBugReport failed.", e);
            return false;
        } finally {
            FileUtil.delete(zipPath);
        }
    }

    private boolean isBugReportEnabled(Context context) {
        // Both conditions must hold: the build resource flag equals 1, and the user preference,
        // which defaults to enabled, is on.
        return context.getResources().getInteger(R.integer.error_report_flg) == 1
                && PreferenceUtil.get(context, "errorSendEnable", true);
    }

    private void dumpHprofIfNeeded() {
        // Reads the flag through the context saved by init, so no dump is made before init.
        if (mContext == null || !mContext.getResources().getBoolean(R.bool.hprof)) {
            return;
        }
        try {
            String path = getLogFilePath(ABVEnvironment.LogHProfPath);
            FileUtil.createParentDirectory(path);
            Debug.dumpHprofData(path);
        } catch (Exception e) {
            Logger.e(TAG, "dumpHprofData failed.", e);
        }
    }

    private String getLogFilePath(String name) {
        // Falls back to the app's files directory when the environment has no root directory set.
        String root = ABVEnvironment.getInstance().rootDirectory;
        if (root == null && mContext != null) {
            root = mContext.getFilesDir().getPath();
        }
        return root + File.separator + name;
    }

    private String getDeviceInfo() {
        ABVEnvironment env = ABVEnvironment.getInstance();
        // Each line ends with a newline, so the Thread line and the stack trace can follow
        // directly.
        return "Date: " + DateTimeUtil.toString(new Date(), "yyyy-MM-dd HH:mm:ss") + "\n"
                + "AppVersion: " + env.appVersion + "\n"
                + "Model: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")\n";
    }
}
