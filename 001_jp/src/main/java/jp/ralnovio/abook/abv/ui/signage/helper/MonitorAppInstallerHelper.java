/*
 * Installs or updates the monitor app from an APK bundled in this app's assets. start shows a
 * non-cancelable dialog whose OK button calls installAssertAPK. That method copies the first .apk
 * file under assets/apk into the cache directory and hands it to the system package installer
 * through a FileProvider content URI. isExistMonitor reports whether the monitor package named in
 * resources is installed; CallMonitorAppHelper uses both methods.
 */
package jp.ralnovio.abook.abv.ui.signage.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;

/**
 * Monitorアプリケーションのインストール、アップデートを行う
 */
public class MonitorAppInstallerHelper {
    private static final String TAG = "monitorAppinstallerHelper";
    private static final String EXT_APK = "apk";


    private ABookAlertDialog builder;
    /**
     * Set to the cache directory on every installAssertAPK call and used to build both the copy
     * target and the URI.
     */
    private String downloadPath;

    /**
     * Only shows the dialog; installation starts when the user presses OK.
     */
    public void start(Context context) {
        // ダイアログを表示
        monitorInstallMessage(context);
    }

    /**
     * assertにあるapkをアプリのキャッシュにコピーして、FileProvider経由でインストールする
     */
    public boolean installAssertAPK(final Context context) {
        downloadPath = context.getCacheDir().getAbsolutePath();

        String[] assetList;
        String fileName = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // assetsにあるファイル/フォルダ一覧を取得
            assetList = context.getAssets().list("apk");

            // assetsからapkを見つける
            for (String asset : assetList) {
                // The first asset whose extension is apk is used; others are ignored.
                String ext = MimeTypeMap.getFileExtensionFromUrl(asset);
                if (ext.equals(EXT_APK)) {
                    fileName = asset;
                    break;
                }
            }

            // If assets/apk holds no APK, the method returns false without copying or installing.
            if (fileName == null)
                return false;

            File outDr = new File(downloadPath);
            if (!outDr.exists()) {
                outDr.mkdir();
            }

            // アプリのキャッシュにコピー
            in = context.getAssets().open("apk/" + fileName);
            out = new FileOutputStream(downloadPath + "/" + fileName);

            // Copies in 1024-byte chunks until read returns -1 at end of stream; an existing file
            // of the same name is overwritten.
            byte[] buf = new byte[1024];
            int len;

            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

        } catch (IOException e) {
            Logger.e(TAG, e);
            return false;
        } finally {
            // A failure while flushing or closing is logged and also makes the method return
            // false.
            try {
                if (in != null)
                    in.close();
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                Logger.e(TAG, e);
                return false;
            }
        }

        // インストール
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URI authority is the package name plus .provider and must match a FileProvider
        // declared for this app that covers the cache directory.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(downloadPath + "/" + fileName)), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the installer read the content URI; NEW_TASK allows the start from a non-activity
        // context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);

        // True means the installer was launched, not that installation finished.
        return true;

    }

    /**
     * Monitorアプリケーションがあるかを調べます。
     *
     * @return 存在するか否か
     */
    public boolean isExistMonitor(Context context) {
        PackageInfo packageInfo = null;
        try {
            // Any exception from the lookup, including a missing package, is treated as not
            // installed.
            packageInfo = context.getPackageManager().getPackageInfo(context.getResources().getString(R.string.monitor_package), 0);
        } catch (Exception e) {
            return false;
        }
        return (packageInfo != null) ? true : false;
    }

    private void monitorInstallMessage(final Context context) {
        builder = AlertDialogUtil.createAlertDialog(context, R.string.monitor_install, R.string.monitor_install_message);

        builder.setCancelable(false);

        builder.setPositiveButton(jp.ralnovio.abook.abv.res.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!installAssertAPK(context)) {
                    ABVToastUtil.showMakeText(context, R.string.monitor_install_fail, Toast.LENGTH_SHORT);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        builder.show();

    }
}
