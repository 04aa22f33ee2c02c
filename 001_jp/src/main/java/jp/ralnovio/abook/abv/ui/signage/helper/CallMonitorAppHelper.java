/*
 * Brings the separate monitor app to the front, but only when it is installed with exactly the
 * version named in resources. callMonitor asks MonitorAppInstallerHelper whether the package
 * exists, then compares the versionCode from getMonitorVersion with R.integer.monitor_version. On
 * a match it starts the monitor's MainActivity. Otherwise it shows a non-cancelable dialog whose
 * OK button reinstalls the bundled APK through the same installer helper.
 */
package jp.ralnovio.abook.abv.ui.signage.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;

/**
 * Monitorアプリケーションの呼び出しを行う
 */
public class CallMonitorAppHelper {
    private MonitorAppInstallerHelper monitorAppInstallerHelper = new MonitorAppInstallerHelper();

    private Context mContext;

    public CallMonitorAppHelper(Context context)
    {
        mContext = context;
    }

    /**
     * 他アプリを表にするインテントを発行します。
     */
    public void callMonitor() {

        // モニタアプリがインストールされているか
        if (monitorAppInstallerHelper.isExistMonitor(mContext)) {

            // 正しいバージョンがインストールされているか
            final int monitorVersion = mContext.getResources().getInteger(R.integer.monitor_version);
            // The check is exact equality, so an installed version newer than the resource value
            // also leads to the update dialog.
            if(CallMonitorAppHelper.getMonitorVersion(mContext.getResources().getString(R.string.monitor_package), mContext) == monitorVersion) {

                Intent newIntent = new Intent();
                // Passes this app's package name to the monitor app as the packageName extra.
                newIntent.putExtra("packageName", mContext.getPackageName());
                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.setClassName(mContext.getResources().getString(R.string.monitor_package),
                        mContext.getResources().getString(R.string.monitor_package) + ".MainActivity");
                mContext.startActivity(newIntent);

            } else {
                ABookAlertDialog builder = AlertDialogUtil.createAlertDialog(mContext,
                        R.string.monitor_update, R.string.monitor_update_message);

                builder.setCancelable(false);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A false result is reported with a short toast; a true result only means
                        // the installer screen was launched.
                        if (!monitorAppInstallerHelper.installAssertAPK(mContext)) {
                            ABVToastUtil.showMakeText(mContext, R.string.monitor_install_fail, Toast.LENGTH_SHORT);
                        }
                    }
                });

                // Cancel has no listener, so pressing it does not start the monitor.
                builder.setNegativeButton(R.string.cancel, null);

                builder.show();
            }
        }
    }


    /**
     * 指定したアプリケーションのバージョンを取得します。
     *
     */
    public static int getMonitorVersion(String packageName, Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the package is not found; the lookup failure is printed and 1 is
        // returned as the version.
        return 1;
    }

}
