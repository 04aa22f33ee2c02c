package jp.ralnovio.abook.abv.cl.helper;

import java.io.File;
import java.io.IOException;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.adf.util.FileUtil;

/**
 * コンテンツのマーキングファイル（ページごとの手書き画像）の操作
 */
public class ContentMarkingFileHelper {
    private static final String TAG = "ContentMarkingFileHelper";

    /**
     * コピー元コンテンツのマーキングファイルを、コピー先コンテンツのマーキングディレクトリにコピーします。
     * 同じ名前のファイルは上書きします。
     * @throws IOException コピーできなかったファイルがある場合
     */
    public void copyMarkingFile(long srcContentId, long distContentId) throws IOException {
        ABVEnvironment env = ABVEnvironment.getInstance();
        File srcDir = env.getContentMarkingDirectory(srcContentId, false);
        File[] files = srcDir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        File distDir = env.getContentMarkingDirectory(distContentId, true);
        for (File file : files) {
            if (!FileUtil.copy(file, new File(distDir, file.getName()), true)) {
                throw new IOException("marking file copy failed. " + file.getPath());
            }
        }
        Logger.d(TAG, "marking files copied. %s -> %s", srcContentId, distContentId);
    }

    /**
     * 会議などでサーバーから受け取ったマーキングファイルを削除します。
     */
    public void deleteRemoteMarkingFile(long contentId) {
        String path = ABVEnvironment.getInstance().getContentRemoteMarkingDirectoryPath(contentId, false);
        if (FileUtil.exists(path)) {
            FileUtil.delete(path);
        }
    }
}
