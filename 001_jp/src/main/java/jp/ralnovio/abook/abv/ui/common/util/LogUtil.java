/*
 * On a background executor, asks the server whether logs are requested. If the answer is 1, it
 * zips the local log folder into the cache directory, uploads the zip with app and device details,
 * and then deletes it. Nothing is sent without a logged-in member, and a missing log folder ends
 * the call quietly. Failures are logged as warnings instead of reaching the caller.
 */
package jp.ralnovio.abook.abv.ui.common.util;

import java.io.File;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.CheckSendLogParameters;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.Constant;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;
import jp.ralnovio.adf.util.FileUtil;

/**
 * アプリのログファイルのサーバー送信
 */
public class LogUtil {
    private static final String TAG = "LogUtil";

    /**
     * サーバーにログファイルの送信が求められているか（logSendFlg=1）を確認し、求められていれば
     * 端末のログフォルダ（rootDirectory/log）を zip にして送ります。バックグラウンドで実行します。
     */
    public static void checkSendLogFlag() {
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MemberInfoDto member = ABVDataCache.getInstance().getMemberInfo();
                    if (member == null) {
                        return;
                    }
                    ABVEnvironment env = ABVEnvironment.getInstance();
                    AcmsClient client = AcmsClient.getInstance(ABVDataCache.getInstance().getUrlPath(), env.networkAdapter);
                    // Any value other than 1 means no upload.
                    if (client.checkSendLogFile(new CheckSendLogParameters(member.sid)) == 1) {
                        sendLogFile(client, member.sid);
                    }
                } catch (Exception e) {
                    Logger.w(TAG, "checkSendLogFlag failed. " + e);
                }
            }
        });
    }

    private static void sendLogFile(AcmsClient client, String sid) throws Exception {
        ABVEnvironment env = ABVEnvironment.getInstance();
        File logDir = new File(env.rootDirectory, "log");
        if (!logDir.isDirectory()) {
            Logger.i(TAG, "no log files to send.");
            return;
        }
        String zipPath = env.cacheDirectory + File.separator + ABVEnvironment.LogZipExportName;
        // Removes any zip left at this path by an earlier run before saveZip writes a new one.
        FileUtil.delete(zipPath);
        try {
            FileUtil.saveZip(zipPath, null, logDir.getPath());
            // The device id goes in exactly one slot: as mac when its type is MAC_ADDRESS,
            // otherwise as uid, with the other slot null.
            String uid = env.deviceIdType == Constant.DeviceIdType.MAC_ADDRESS ? null : env.deviceId;
            String mac = env.deviceIdType == Constant.DeviceIdType.MAC_ADDRESS ? env.deviceId : null;
            client.uploadLogFile(sid, new File(zipPath), env.appVersion, String.valueOf(ABVEnvironment.DeviceTypeId), uid, mac);
        } finally {
            // The finally removes the zip whether the upload succeeded or threw; an exception
            // still propagates to checkSendLogFlag, which logs it.
            FileUtil.delete(zipPath);
        }
    }
}
