/*
 * Static helpers that name, find and move OZ form files (.ozd and .ozr) for tasks and contents on
 * local storage, building paths through ABVEnvironment and checking them with FileUtil.
 * getOzFilePath tries a fixed chain of locations and returns the first path that exists, or null.
 * getSaveOzFileName and replaceFileName turn an ozr name into its ozd form, and the temp-directory
 * methods create a working directory and rename a file inside it. No mutable state is shared;
 * URL_PATH is read from ABVDataCache once, when the class is initialised.
 */
package jp.ralnovio.abook.abv.ui.home.helper;

import java.io.File;
import java.io.IOException;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.download.ContentFileExtractor;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.adf.util.StringUtil;

/**
 * ozdファイル系操作Helper
 */
public class OzdFileHelper {
    private static final String TAG = "OzdFileHelper";

    private static final String URL_PATH = ABVDataCache.getInstance().getUrlPath();
    /**
     * Default names, used when no content-supplied name is given; the ozd names are opened or
     * saved, and the ozr names serve as the last fallback in getOzFilePath.
     */
    private static final String REPORT_OZD_FILE_NAME = "taskReportOzd.ozd";
    private static final String REPORT_OZR_FILE_NAME = "taskReportOzr.ozr";
    private static final String DIRECTION_OZD_FILE_NAME = "taskDirectionOzd.ozd";
    private static final String DIRECTION_OZR_FILE_NAME = "taskDirectionOzr.ozr";

    /**
     * 報告済みozdファイルをACMSへ送信する。
     *
     * @param ozdData     送信するozdデータ
     * @param ozdFileName 送信ファイル名
     * @param contentId   コンテンツID
     * @param taskId      タスクID
     * @param ozdDate     ozd更新日
     * @param chkActive   処理成否
     * @throws AcmsException
     * @throws NetworkDisconnectedException
     * @throws IOException
     */
    public static final void sendOzdToAcms(File ozdData, String ozdFileName, long contentId, long taskId, String ozdDate, int chkActive) throws AcmsException, NetworkDisconnectedException, IOException {
        String sid = ABVDataCache.getInstance().getMemberInfo().sid;
    }

    /**
     * OZD（ダミーOZcontroller）の保存ディレクトリパスを取得する.
     *
     * @param contentId   コンテンツID
     * @param ozdFileName ozdファイル名称
     * @return ozdfileの保存ディレクトリパス
     */
    public static final String getOzdFileDir(long contentId, String ozdFileName) {
        //保存用One Zervパス取得
        String dirPath = ABVEnvironment.getInstance().getSavedOzdDirectoryPath(contentId, false);

        // Returns the saved ozd directory only when the named file exists there; otherwise it
        // returns the content's cache directory without checking for the file.
        String path = dirPath + "/" + ozdFileName;

        if (FileUtil.exists(path)) {
            return dirPath;
        } else {
            //ZPDIの場合
            ContentFileExtractor toolFileLogic = ContentFileExtractor.getInstance();
            String toolDirPath = toolFileLogic.getContentCacheDirWithExtract(contentId);
            return toolDirPath;
        }
    }

    /**
     * ozdファイルをダウンロードする。
     *
     * @param contentId         コンテンツID
     * @param taskId            タスクID
     * @param ozdfilePath       保存パス
     * @throws NetworkDisconnectedException
     * @throws AcmsException
     */
    public static final void downloadOzdFile(long contentId, long taskId, String ozdfilePath) throws NetworkDisconnectedException, AcmsException {
        String sid = ABVDataCache.getInstance().getMemberInfo().sid;
    }

    /**
     * 保存時のOZファイル名を取得する。
     *
     * @param isDirection  true=指示、false=報告
     * @param attachStr 添付文字列
     * @return OZファイル名
     */
    public static final String getSaveOzFileName(boolean isDirection, String attachStr) {
        // 添付文字列があるものは当該文字列
        if (null != attachStr) {
            // A non-null attachment name takes priority over isDirection and keeps its base name
            // with ozr turned into ozd, so "form.ozr" gives "form.ozd".
            return OzdFileHelper.replaceFileName(attachStr);
        }

        // 肯定/否定/指示
        if (isDirection) {
            return DIRECTION_OZD_FILE_NAME;
        }

        return REPORT_OZD_FILE_NAME;
    }

    /**
     * ozファイルを取得する。
     * 取得順序：　Tempディレクトリ→Saveディレクトリ→ストレージ→zpchディレクトリozdファイル→zpchディレクトリozrファイル
     *
     * @param userId  ユーザID
     * @param taskId  TaskID
     * @param directionFlag 指示/報告
     * @param ozFileNameWithoutExtension   OZファイル名
     * @return OZファイルパス
     */
    public static final String getOzFilePath(long userId, long taskId, String taskType, boolean directionFlag, int caseNum, String formName, String ozFileNameWithoutExtension) {
        // ファイル名の設定
        String reportOzdWithExtension = null; 	// ozb/ozrブックからの場合に保存に用いるファイル名
        String localOzdWithExtension = null; 	// 端末に保存されているozdファイル名（実際に開くozdファイル名）

        // A supplied name is used for both lookups, so the final ozr fallback checks the same
        // default path twice. Without one, direction and report each have an ozd name to open and
        // an ozr name as fallback.
        if (null != ozFileNameWithoutExtension) {
            //コンテント取込値
            localOzdWithExtension = ozFileNameWithoutExtension;
            reportOzdWithExtension = ozFileNameWithoutExtension;
        } else if (directionFlag) {
            //指示
            localOzdWithExtension = DIRECTION_OZD_FILE_NAME;
            reportOzdWithExtension = DIRECTION_OZR_FILE_NAME;
        } else {
            //報告
            localOzdWithExtension = REPORT_OZD_FILE_NAME;
            reportOzdWithExtension = REPORT_OZR_FILE_NAME;
        }

        // TEMP(OZD)ファイルの場合
        String tempOzFile = ABVEnvironment.getInstance().getTempFilePath(taskId, taskType, localOzdWithExtension);

        if (FileUtil.exists(tempOzFile)) {
            return tempOzFile;
        }

        // 保存済みファイル(サーバから抽出したozファイル)
        String savedOzFile = null;
        // A positive caseNum with a non-empty formName selects the per-case path built from
        // userId, caseNum and formName; otherwise the plain saved path, which also depends on
        // directionFlag, is used.
        if (caseNum > 0 && !StringUtil.isNullOrEmpty(formName)) {
            // サーバからダウンロードしたozファイルの場合
            savedOzFile = ABVEnvironment.getInstance().getInspectSavedOzFilePath(userId, taskType, caseNum, formName, localOzdWithExtension);
        } else {
            // サーバからダウンロードしたozファイルではない場合
            savedOzFile = ABVEnvironment.getInstance().getSavedOzFilePath(userId, taskType, localOzdWithExtension, directionFlag);
        }
        if (FileUtil.exists(savedOzFile)) {
            return savedOzFile;
        }

        // ストレージ上のファイルの場合
        String defaultOzFile = ABVEnvironment.getInstance().getDefaultOzFilePath(taskId, taskType, localOzdWithExtension);
        if (FileUtil.exists(defaultOzFile)) {
            return defaultOzFile;
        }

        // Last fallback: the same default location, with the ozr name from the choice above.
        defaultOzFile = ABVEnvironment.getInstance().getDefaultOzFilePath(taskId, taskType, reportOzdWithExtension);
        if (FileUtil.exists(defaultOzFile)) {
            return defaultOzFile;
        }

        Logger.e("ozFile not exists");

        // Null when none of the candidate paths exists, so callers must handle a missing file.
        return null;
    }


    /**
     * OZファイル名をozd拡張子に置き換える。
     *
     * @param str OZファイル
     * @return OZファイル
     */
    public static final String replaceFileName(String str) {
        // Replaces every occurrence of exactly "Ozr" or "ozr", not just the extension:
        // "taskReportOzr.ozr" becomes "taskReportOzd.ozd", while "A.OZR" stays unchanged.
        return str.replace("Ozr", "Ozd").replace("ozr", "ozd");
    }

    /**
     * 作業用TmpDirが存在しない場合に作成する。
     *
     * @param contentId   コンテンツID
     * @param contentType コンテンツタイプ
     */
    public static final void createTempTaskDir(long contentId, String contentType) {
        String basePath = ABVEnvironment.getInstance().getTempTaskDirPath(contentId, contentType);
        // Creates the directory only when the path is absent; the result of createNewDirectory is
        // not checked.
        if (!FileUtil.exists(basePath)) FileUtil.createNewDirectory(basePath);
    }

    /**
     * テンポラリPATH取得
     *
     * @param contentId   コンテンツID
     * @param contentType コンテンツタイプ
     * @return テンポラリPATH
     */
    public static final String getTempTaskDirPath(long contentId, String contentType) {
        // Same path that createTempTaskDir creates, so calling that first ensures the directory
        // exists.
        return ABVEnvironment.getInstance().getTempTaskDirPath(contentId, contentType);
    }

    /**
     * 指定したファイル名のOZDローカルファイルをTempディレクトリから本来ファイル名に置き換える。
     *
     * @param contentId         コンテンツID
     * @param contentType       コンテンツタイプ
     * @param fileNameOverwrite 上書きするファイル名
     * @param fileNameNew       新しいファイル名
     * @return true:置き換え成功、false:置き換え失敗
     */
    public static final boolean moveTempOzdFileToOzdFile(long contentId, String contentType, String fileNameOverwrite, String fileNameNew) {
        // Both paths come from getTempFilePath with the same contentId and contentType and differ
        // only in file name, so the file is renamed within one temp location.
        String tempOzdFilePath = ABVEnvironment.getInstance().getTempFilePath(contentId, contentType, fileNameOverwrite);
        String ozdFilePath = ABVEnvironment.getInstance().getTempFilePath(contentId, contentType, fileNameNew);

        Logger.i("******** tempOzdFilePath = " + tempOzdFilePath);
        Logger.i("******** ozdFilePath = " + ozdFilePath);

        // Any existing target is deleted first, and the result of FileUtil.move becomes the
        // method's true/false result.
        if (FileUtil.exists(ozdFilePath)) {
            FileUtil.delete(ozdFilePath);
        }

        return FileUtil.move(tempOzdFilePath, ozdFilePath, true);
    }

    /**
     * ozdファイルの最終更新時間を取得する
     *
     * @param contentId コンテンツID
     * @param taskId    タスクID
     * @return 常にnull
     * @throws AcmsException
     * @throws NetworkDisconnectedException
     */
    public static final String getOzdFileDate(long contentId, long taskId) throws NetworkDisconnectedException, AcmsException {
        return null;
    }
}
