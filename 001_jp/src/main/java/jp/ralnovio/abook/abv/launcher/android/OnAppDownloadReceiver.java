/*
 * Opens the Android package installer for a downloaded APK when a download-complete broadcast
 * arrives, but only on devices older than Android O. The download id in the broadcast is only
 * checked for presence and is never used to find the file. A missing id or a missing APK is
 * reported with a toast. Any failure while launching the installer is logged instead of thrown.
 */
package jp.ralnovio.abook.abv.launcher.android;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

import jp.ralnovio.abook.abv.bl.common.log.Logger;

public class OnAppDownloadReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) == true) {
            // From Android O the receiver returns at once and does nothing for this broadcast.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                return;
            } else {
                // -1 is the fallback when the extra is absent, which sends control to the toast
                // branch below.
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Logger.d("Download Complete ID : "+downloadId);

                if (downloadId == -1) {
                    Toast.makeText(context, intent.getAction(), Toast.LENGTH_LONG).show();
                } else {
                    // The APK is expected under this fixed name in the app-specific external
                    // Downloads directory, whichever download just completed.
                    final File toInstall = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "abook_plus.apk");
                    if (toInstall.exists()) {
                        try {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName()+".provider", toInstall);
                                Intent install = new Intent(Intent.ACTION_VIEW);
                                install.setDataAndType(contentUri, "application/vnd.android.package-archive");
                                // NEW_TASK is required because a receiver's context is not an
                                // activity; the read grant lets the installer open the content
                                // URI.
                                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                context.startActivity(install);
                            } else {
                                Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                                fileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Before Android N a plain file URI is still accepted by the
                                // installer.
                                fileIntent.setDataAndType(Uri.fromFile(toInstall), "application/vnd.android.package-archive");
                                context.startActivity(fileIntent);
                            }
                        } catch (Exception ex) {
                            Logger.e("OnAppDownloadReceiver.startActivity(fileIntent).", ex);
                        }
                    } else {
                        Toast.makeText(context, "No Exist APK File: ", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
