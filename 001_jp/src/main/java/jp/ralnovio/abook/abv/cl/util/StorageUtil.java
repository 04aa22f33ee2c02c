package jp.ralnovio.abook.abv.cl.util;

import android.content.Context;

import java.io.File;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;

/**
 * 端末ストレージの空き容量
 */
public class StorageUtil {
    private static final String TAG = "StorageUtil";

    /**
     * コンテンツを保存する領域の空き容量が、必要な最小容量（ABVEnvironment.MinFreeStorageSpaceMbyte）以上あればtrueを返します。
     */
    public static boolean isFreeSpaceEnough(Context context) {
        String root = ABVEnvironment.getInstance().rootDirectory;
        File dir = root != null ? new File(root) : context.getFilesDir();
        // the root folder may not be made yet: its volume is the one of its nearest existing parent
        while (!dir.exists() && dir.getParentFile() != null) {
            dir = dir.getParentFile();
        }
        long freeBytes = dir.getUsableSpace();
        long minBytes = (long) ABVEnvironment.MinFreeStorageSpaceMbyte * 1024 * 1024;
        Logger.d(TAG, "free space=%s, required=%s", freeBytes, minBytes);
        return freeBytes >= minBytes;
    }
}
