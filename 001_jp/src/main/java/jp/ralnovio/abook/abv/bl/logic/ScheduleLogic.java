/*
 * Keeps a local copy of the signage schedule in step with the ACMS server and answers queries over
 * it. initializeSchedule fetches the schedule JSON changed since the stored last fetch date and
 * registers unknown contents as hidden placeholders. Unless nothing changed, it replaces the
 * schedule, playlist, playlist detail and interactive info tables in one transaction, then writes
 * telop images and the raw JSON file used for the next comparison.
 * fetchSignageScheduleAndDownloadContent runs that refresh and then queues content downloads. Read
 * methods load schedules from the DAOs and attach playlists, details, interactive info and
 * contents by id, while validity checks decide whether a schedule can start.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.json.ScheduleJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.WeatherInforJSON;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.BackgroundPicParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.FetchDateParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.StandByPicParameters;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.AcmsDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.InteractiveInfoDao;
import jp.ralnovio.abook.abv.bl.data.dao.PlaylistDao;
import jp.ralnovio.abook.abv.bl.data.dao.PlaylistDetailDao;
import jp.ralnovio.abook.abv.bl.data.dao.ScheduleDao;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.download.ContentFileExtractor;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.InteractiveInfoDto;
import jp.ralnovio.abook.abv.bl.dto.PlaylistDetailDto;
import jp.ralnovio.abook.abv.bl.dto.PlaylistDto;
import jp.ralnovio.abook.abv.bl.dto.ScheduleDto;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.adf.util.StringUtil;

import org.apache.commons.codec.binary.Base64;
import org.json.adf.JSONObject;

/**
 * env, cache and networkAdapter are not declared here and come from the superclass chain; every
 * server call below uses the cached URL path and the member's sid.
 */
public class ScheduleLogic extends AbstractLogic {
    //----------------------------------------------------------------------------------------------
    // Constant
    //----------------------------------------------------------------------------------------------
    private final static String TAG = "ScheduleLogic";
    /**
     * Same file name for every telop image; the directory, either per playlist or per playlist and
     * list order, keeps them apart.
     */
    public static final String TELOP_IMAGE = "telop.png";

    //----------------------------------------------------------------------------------------------
    // Member Variable
    //----------------------------------------------------------------------------------------------
    private ScheduleDao scheduleDao = AbstractDao.getDao(ScheduleDao.class);
    /**
     * initializeSchedule begins, commits and rolls back through scheduleDao alone, while the
     * playlist, detail and interactive info DAOs also write between those calls.
     */
    private PlaylistDao playlistDao = AbstractDao.getDao(PlaylistDao.class);
    private ContentDao contentDao = AbstractDao.getDao(ContentDao.class);
    private PlaylistDetailDao playlistDetailDao = AbstractDao.getDao(PlaylistDetailDao.class);
    private InteractiveInfoDao interactiveInfoDao = AbstractDao.getDao(InteractiveInfoDao.class);


    /**
     * 待受画像データを取得（通常の向きと回転した向きの両方）
     */
    public void downloadStandByPic() {
        // Picks the device aspect and its rotated form, so both orientations are fetched. Example:
        // aspectType "16_9" gives "16_9" then "9_16"; any other value, not only "4_3", falls
        // through to "4_3" and "3_4". A null aspectType makes equals throw.
        String standbyPicType;
        String standbyPicTypeRotated;
        if (env.aspectType.equals("16_9")) {
            standbyPicType = "16_9";
            standbyPicTypeRotated = "9_16";
        } else {
            standbyPicType = "4_3";
            standbyPicTypeRotated = "3_4";
        }

        downloadStandByPic(standbyPicType);
        downloadStandByPic(standbyPicTypeRotated);
    }

    /**
     * 待受画像データを取得
     *
     * @param standbyPicType 16_9 , 4_3 , 9_16 または 3_4
     */
    public void downloadStandByPic(String standbyPicType) {
        // The local file's modification time is sent as the last fetch date; when the file does
        // not exist, null is sent instead.
        File file = new File(env.getStandByPicFilePath(standbyPicType));
        Timestamp lastFetchDate = null;
        if (file.exists()) {
            long l = file.lastModified();
            lastFetchDate = new Timestamp(l);
        }

        AcmsClient ac = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
        ac.downloadStandByPic(new StandByPicParameters(cache.getMemberInfo().sid, standbyPicType, lastFetchDate));
    }

    /**
     * 背景画像データを取得
     *
     * @param bgType 背景画像の種類
     */
    public void downloadBackgroundPic(String bgType) {
        // Unlike the standby image, the path does not depend on bgType, so every background type
        // is timed against the same single file.
        File file = new File(env.getBackgroundPicFilePath());
        Timestamp lastFetchDate = null;
        if (file.exists()) {
            long l = file.lastModified();
            lastFetchDate = new Timestamp(l);
        }

        AcmsClient ac = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
        ac.downloadBackgroundPic(new BackgroundPicParameters(cache.getMemberInfo().sid, bgType, lastFetchDate));
    }

    /**
     * ACMSより自分向けに公開されている最新スケジュールが存在すれば取得し、そのコンテンツをDLする。
     */
    public void fetchSignageScheduleAndDownloadContent() {
        // Does nothing at all unless the service option enables signage.
        if (ABVDataCache.getInstance().serviceOption.isSignage() == false) {
            return;
        }

        Logger.d(TAG, "[fetchSignageScheduleAndDownloadContent]");

        try {
            // Any exception from the refresh, including network loss or a server error, is only
            // logged, so downloads below are still queued from whatever schedule data is already
            // stored.
            ScheduleLogic sl = AbstractLogic.getLogic(ScheduleLogic.class);
            sl.initializeSchedule();
        } catch (Exception e) {
            Logger.d(TAG, e);
        }

        ContentLogic cl = AbstractLogic.getLogic(ContentLogic.class);
        List<ContentDto> reservateContents = cl.getSignageAutoDownloadTarget();

        ContentDownloader dl = ContentDownloader.getInstance();
        for (ContentDto content : reservateContents) {
            try {
                // ダウンロード対象外のコンテンツはスキップする
                boolean autoTarget = dl.isAutoDownload() == true && (content.signageDisableDl == false && content.disableAutoDl == false);
                boolean manualTarget = dl.isAutoDownload() == false && content.signageDisableDl == false;
                if (!autoTarget && !manualTarget) {
                    continue;
                }

                if (content.downloadingFlg) {
                    // ダウンロード中のものは再開する
                    dl.resume(content.contentId);
                } else {
                    boolean kickFlg = false;
                    // Only the last list entry asks the downloader to start. If that entry is
                    // skipped or already downloading, no kick happens here, which the kickTask
                    // call after the loop covers.
                    if (reservateContents.indexOf(content) == reservateContents.size() - 1) {
                        kickFlg = true;
                    }
                    dl.reserveDownload(content.contentId, kickFlg);
                }
            } catch (Exception e) {
                // A failure for one content is logged and the loop goes on with the next.
                Logger.e("Reserve download failed. contentId:" + content.contentId, e);
            }
        }

        // ダウンロード対象が無い場合でもタスクを起動する
        ContentDownloader.getInstance().kickTask();
    }

    /**
     * ACMS最終取得日時を更新する
     */
    public void updateContentVersionLastFetchDate() {
        // The date is staged in ABVEnvironment; null or empty means there is nothing to persist.
        String newVersionLastFetchDate = ABVEnvironment.getInstance().tempContentVersionLastFetchDate;
        if (StringUtil.isNullOrEmpty(newVersionLastFetchDate)) {
            Logger.d(TAG, "tempContentVersionLastFetchDate is nothing");
            return;
        }

        Logger.d(TAG, "[updateContentVersionLastFetchDate]:START");

        AcmsDao dao = AbstractDao.getDao(AcmsDao.class);
        dao.updateContentVersionLastFetchDate(newVersionLastFetchDate);
        dao.commit();

        // Cleared only after the commit, so a second call is a no-op until the field is set again,
        // and a failed update leaves it in place for a retry.
        ABVEnvironment.getInstance().tempContentVersionLastFetchDate = "";
    }

    /**
     * 公開済みコンテンツ、スケジュールリスト、プレイリストリスト、プレイリスト詳細リスト、インタラクティブ情報リストを取得。
     *
     * @throws AcmsException
     */
    public void initializeSchedule() throws AcmsException, NetworkDisconnectedException {
        // The stored date is sent with the request; the client returns the literal marker
        // "304_NO_CHANGE" instead of JSON when nothing changed.
        AcmsDao dao = AbstractDao.getDao(AcmsDao.class);

        // 最終取得日時を取得
        String fetchDate = dao.selectScheduleListLastFetchDate();

        FetchDateParameters fp = new FetchDateParameters(cache.getMemberInfo().sid, fetchDate);
        AcmsClient ac = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
        String json = ac.getScheduleList(fp);

        // 前回情報から変更なしの場合は抜ける
        if (json.equals("304_NO_CHANGE")) {
            Logger.d(TAG, "Schedule is No change.[304]");
            return;
        }

        // 今回取得の時間を保持
        JSONObject jo = new JSONObject(json);
        // The response's fetchDate is held here but persisted only at the very end, so an
        // exception anywhere in between keeps the old date and the next call fetches the same
        // changes again.
        String requestDate = (String) jo.get("fetchDate");

        // Parses the same response into content, playlist, detail, interactive info and schedule
        // lists.
        ScheduleJSON sj = new ScheduleJSON(json);

        // 取得したスケジュールリストのコンテンツのうち、未登録のものを登録する。
        // 追加した場合はフラグを立てる
        boolean reqContVersionLatestFlg = false;
        // Only contents missing from ContentDao are inserted, always with hideFlg set; existing
        // rows are left as they are even if the response differs.
        for (ContentDto content : sj.contentList) {
            // 存在チェック
            ContentDto existContent = contentDao.getContent(content.contentId);
            if (existContent != null) {
                continue;
            }

            // 表示不可フラグを立てる
            content.hideFlg = true;

            contentDao.insertContent(content);
            reqContVersionLatestFlg = true;

        }

        // 取得したインタラクティブリストの遷移先コンテンツのうち、未登録のものを登録する。
        for (InteractiveInfoDto interactiveInfoDto : sj.interactiveInfoList) {
            // Destination contents of interactive links get placeholder rows carrying only the id,
            // an empty name and the hide flag.
            ContentDto existContent = contentDao.getContent(interactiveInfoDto.dstContentId);
            if (existContent != null) {
                continue;
            }

            ContentDto temp = new ContentDto();

            temp.contentId = interactiveInfoDto.dstContentId;
            // 名称は空文字
            temp.contentName = "";
            // 表示不可フラグを立てる。
            temp.hideFlg = true;

            contentDao.insertContent(temp);
            reqContVersionLatestFlg = true;
        }

        // 新規コンテンツが追加されず、前回から全く同じスケジュールなら保存しない
        if (reqContVersionLatestFlg == false && isSameSchedule(json)) {
            Logger.d(TAG, "Schedule is the same as the previous.");
            return;
        }

        // Reaching here means the schedule must be rewritten. The saved JSON is removed first, so
        // if anything fails before it is written again, the next isSameSchedule finds no file and
        // returns false, forcing a full rewrite.
        FileUtil.delete(env.getScheduleJsonFilePath());

        // 全削除、リストで挿入
        try {
            // All four tables are emptied and refilled from the response. On any exception the
            // transaction is rolled back, the JSON file is deleted again, and a RuntimeException
            // is thrown, which is outside the declared checked exceptions.
            scheduleDao.beginTransaction();

            scheduleDao.deleteAll();
            interactiveInfoDao.deleteAll();
            playlistDetailDao.deleteAll();
            playlistDao.deleteAll();

            for (PlaylistDto playlist : sj.playlistList) {
                playlistDao.insert(playlist);
            }

            for (PlaylistDetailDto playlistDetail : sj.playlistDetailList) {
                playlistDetailDao.insert(playlistDetail);
            }

            for (InteractiveInfoDto interactiveInfo : sj.interactiveInfoList) {
                // Interactive info and schedule rows get fresh local ids from getNewId,
                // overwriting the parsed ids; playlists and details keep the ids from the
                // response.
                int newInteractiveInfoId = interactiveInfoDao.getNewId();
                interactiveInfo.interactiveId = newInteractiveInfoId;
                interactiveInfoDao.insert(interactiveInfo);
            }

            for (ScheduleDto schedule : sj.scheduleList) {
                int newScheduleId = scheduleDao.getNewId();
                schedule.scheduleId = newScheduleId;
                scheduleDao.insert(schedule);
            }

            scheduleDao.commit();
        } catch (Exception e) {
            scheduleDao.rollback();
            FileUtil.delete(env.getScheduleJsonFilePath());
            throw new RuntimeException(e);
        }

        // Telop images are written after the commit; write errors are only logged and do not undo
        // the tables.
        checkAndSaveTelopImage(sj);

        try {
            // A failed save is only logged; the fetch date is still updated, and the missing file
            // makes the next unchanged response compare as different.
            FileUtil.createFile(env.getScheduleJsonFilePath(), json);
        } catch (IOException e) {
            Logger.e(TAG, "Failed save schedule json.");
        }

        // 取得日時の保存
        dao.updateScheduleListLastFetchDate(requestDate);
        dao.commit();
    }

    /**
     * Compares the new response text with the saved file after stripping the presentTime and
     * presentTimeUTC entries, in formats yyyy-MM-dd HH:mm:ss and yyyy-MM-ddTHH:mm:ssZ. Each
     * pattern removes key, value and the trailing comma, so an entry with no following comma stays
     * in the text. A null read or an IOException gives false.
     */
    private boolean isSameSchedule(String json) {
        boolean result = false;
        try {
            String schedule = FileUtil.readTextFile(env.getScheduleJsonFilePath());
            json = json.replaceAll("\"presentTime\":\"\\d{4}-\\d{2}-\\d{2}\\s\\d{2}:\\d{2}:\\d{2}\",", "");
            json = json.replaceAll("\"presentTimeUTC\":\"\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z\",", "");
            // 保存済みのスケジュールからも現在時刻の項目を除いて比較する
            if (schedule != null) {
                schedule = schedule.replaceAll("\"presentTime\":\"\\d{4}-\\d{2}-\\d{2}\\s\\d{2}:\\d{2}:\\d{2}\",", "");
                schedule = schedule.replaceAll("\"presentTimeUTC\":\"\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z\",", "");
            }

            if (schedule != null && json.equals(schedule))
                result = true;
        } catch (IOException e) {
            Logger.e(TAG, "Failed read schedule json.");
        }
        return result;
    }

    private void checkAndSaveTelopImage(ScheduleJSON scheduleJSON) {
        // Playlist telops are written when displayTelop is set; detail telops are written only
        // when displayTelopStatus equals 2. The Base64 text is decoded and written to the matching
        // directory.
        for (PlaylistDto playlist : scheduleJSON.playlistList) {
            if (playlist.displayTelop) {
                String path = getTelopImagePathForPlayList(playlist.playlistId);
                byte[] decodeImg = getDecodedImage(playlist.decodedTelopImage);
                writeTelopImage(path, decodeImg);
            }
        }

        for (PlaylistDetailDto playlistDetail : scheduleJSON.playlistDetailList) {
            if (playlistDetail.displayTelopStatus == 2) {
                String path = getTelopImagePathForPlayDetailList(playlistDetail.playlistId, playlistDetail.listOrder);
                byte[] decodeImg = getDecodedImage(playlistDetail.decodedTelopImage);
                writeTelopImage(path, decodeImg);
            }
        }
    }

    /**
     * Overwrites the file at path. The stream is closed in finally, and every error, including a
     * missing directory, is logged rather than thrown.
     */
    private void writeTelopImage(String path, byte[] decodedImg) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            fos.write(decodedImg);
        } catch (FileNotFoundException e) {
            Logger.e(TAG, e);
        } catch (IOException e) {
            Logger.e(TAG, e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.e(TAG, e);
                }
            }
        }
    }

    /**
     * Keeps the DAO's order, attaches playlists, then sets date flags, which depend on that order.
     */
    public List<ScheduleDto> getAllSchedule() {
        List<ScheduleDto> scheduleList = scheduleDao.getAllSchedule();
        joinScheduleListPlayList(scheduleList);
        setShowDateFlg(scheduleList);
        return scheduleList;
    }

    private void joinScheduleListPlayList(List<ScheduleDto> scheduleList) {
        for (ScheduleDto schedule : scheduleList) {
            setPlaylistToSchedule(schedule);
        }
    }

    /**
     * 日付表示用フラグを設定
     * 前のデータと日付が同じでないか判断しフラグ設定をします
     *
     * @param scheduleList
     */
    private void setShowDateFlg(List<ScheduleDto> scheduleList) {
        // Only neighbours are compared. Example: start dates A, A, B give flags true, false, true;
        // A, B, A give true, true, true. The first entry is always flagged.
        if (scheduleList.size() > 0) {
            ScheduleDto schedule = scheduleList.get(0);
            String previousDate = schedule.startDate;
            schedule.showDateFlg = true;
            for (int i = 1; i < scheduleList.size(); i++) {
                schedule = scheduleList.get(i);
                schedule.showDateFlg = !previousDate.equals(schedule.startDate);
                previousDate = schedule.startDate;
            }
        }
    }

    /**
     * A null result from the DAO passes through setPlaylistToSchedule unchanged and is returned as
     * null.
     */
    public ScheduleDto getSchedule(int scheduleId) {
        ScheduleDto schedule = scheduleDao.getSchedule(scheduleId);
        setPlaylistToSchedule(schedule);
        return schedule;
    }

    public ScheduleDto getNowSchedule() {
        ScheduleDto nowSchedule = null;

        // Uses the default schedule when DateTimeUtil reports an abnormal year or no normal
        // schedule exists; otherwise picks the one covering the current time. The result may be
        // null.
        if (DateTimeUtil.isAbnormalYear() || scheduleDao.isNotExistNormalSchedule()) {
            // 異常年代または通常スケジュールが無い場合はデフォルトスケジュールを取得する
            nowSchedule = scheduleDao.getDefaultSchedule();
        } else {
            nowSchedule = scheduleDao.getScheduleFromDate(new Date());
        }
        setPlaylistToSchedule(nowSchedule);
        return nowSchedule;

    }

    /**
     * Expects schedule.playList and its detail list to be set, as setPlaylistToSchedule does; main
     * details come before sub details.
     */
    public List<PlaylistDetailDto> getAllPlaylistDetail(ScheduleDto schedule) {
        List<PlaylistDetailDto> list = new ArrayList<PlaylistDetailDto>();
        // 主プレイリストは必ず存在するが、副プレイリストは存在しない場合がある
        list.addAll(schedule.playList.plsylistDetailList);
        if (schedule.subPlayList != null && schedule.subPlayList.plsylistDetailList != null) {
            list.addAll(schedule.subPlayList.plsylistDetailList);
        }
        return list;

    }

    /**
     * Returns true at the first valid content. Downloaded but invalid contents met before it have
     * their cache directories deleted, and contents after it are not checked.
     */
    public boolean canStartSchedule(ScheduleDto targetSchedule) {
        Logger.d(TAG, "[canStartSchedule]: scheduleId=%s", targetSchedule.scheduleId);

        // スケジュールからプレイリストを取得。
        for (PlaylistDetailDto playlistDetail : getAllPlaylistDetail(targetSchedule)) {
            ContentDto targetContent = contentDao.getContent(playlistDetail.contentId);
            // 有効な場合は、開始できる
            if (isValidSignageContent(targetContent)) {
                return true;
            }
            // ダウンロード済みだが有効でない場合は、残っているキャッシュを削除する
            if (targetContent != null && targetContent.downloadedFlg) {
                String cacheContentDirectoryPath = ABVEnvironment.getInstance().getContentCacheDirectoryPath(targetContent.contentId);
                if (FileUtil.exists(cacheContentDirectoryPath)) {
                    FileUtil.delete(cacheContentDirectoryPath);
                }
            }
            Logger.v(TAG, "Content " + playlistDetail.contentId + " is not valid for start schedule.");
        }

        // どのプレイリストにも有効なコンテンツが存在しない場合は開始できない
        return false;
    }

    /**
     * 指定したコンテンツがサイネージとして正しい状態にあるかを判定する。
     *
     * @param targetContent 対象コンテンツ
     * @return true：正しい状態である, false：正しい状態ではない
     */
    public boolean isValidSignageContent(ContentDto targetContent) {
        // 配信対象として、最低条件のダウンロードが完了しているかを判定する。
        if (targetContent == null) {
            Logger.d(TAG, "[isValidSignageContent]:No Content Data.");
            return false;
        }

        Logger.d(TAG, "[isValidSignageContent]:id=" + targetContent.contentId + ", name=" + targetContent.contentName + ", downloadFlag=" + targetContent.downloadedFlg);
        // Checks run in this order: null, not downloaded, abnormal year (valid), before delivery
        // start, link type (valid), then extraction complete.
        if (!targetContent.downloadedFlg) {
            return false;
        }

        // 不正年代の場合はダウンロードが完了していれば有効とする
        if (DateTimeUtil.isAbnormalYear()) {
            Logger.w(TAG, "[isValidSignageContent] AbnormalYear : CurrentDate=" +
                    DateTimeUtil.toString(DateTimeUtil.getCurrentDate(), "yyyy/MM/dd HH:mm:ss"));
            return true;
        }

        // 対象となるコンテンツが公開されているかどうかを判定する
        int compare = DateTimeUtil.getCurrentDate().compareTo(targetContent.deliveryStartDate);
        if (compare <= 0) {
            Logger.d(TAG, "[isValidSignageContent]:[公開前のコンテンツ]:id=" + targetContent.contentId);
            return false;
        }

        // リンクタイプのものは展開不要のため有効とする
        if (targetContent.isLinkType()) {
            return true;
        }

        // When extraction is incomplete and no cache directory exists, extraction is started on
        // CommonExecutor and false is returned now; a later call can succeed once it finishes. If
        // the directory exists but extraction is incomplete, nothing is queued.
        boolean isCompleteContentExtract = ContentFileExtractor.getInstance().isCompleteContentExtract(targetContent.contentId);
        if (!isCompleteContentExtract) {
            File extractDir = ABVEnvironment.getInstance().getContentCacheDirectory(targetContent.contentId);
            if (!extractDir.exists()) {
                // 展開されていない場合はバックグラウンドで展開する
                CommonExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.w(TAG, "[isValidSignageContent]:Content don't extracted for Cache data.");
                            ContentFileExtractor.getInstance().getContentCacheDirWithExtract(targetContent.contentId);
                        } catch (Exception e) {
                            // The background task swallows and logs failures, so the caller is
                            // never told extraction failed.
                            Logger.e(TAG, "[isValidSignageContent]getContentCacheDirWithExtract failed. contentId=" + targetContent.contentId, e);
                        }
                    }
                });
            }
        }
        return isCompleteContentExtract;
    }

    private void setPlaylistToSchedule(ScheduleDto schedule) {
        // A null schedule is ignored, which lets getSchedule and getNowSchedule pass DAO misses
        // straight through.
        if (schedule == null) {
            return;
        }

        schedule.playList = playlistDao.getPlaylist(schedule.playlistId);
        schedule.playList.plsylistDetailList = getPlayListDetailList(schedule.playList.playlistId);
        // A null subPlaylistId means no sub playlist; subPlayList then keeps whatever value it
        // already had.
        if (schedule.subPlaylistId != null) {
            schedule.subPlayList = playlistDao.getPlaylist(schedule.subPlaylistId);
            schedule.subPlayList.plsylistDetailList = getPlayListDetailList(schedule.subPlayList.playlistId);
        }
    }

    public List<PlaylistDetailDto> getPlayListDetailList(int playlistId) {
        // Each detail also gets its interactive info list, and each info gets its destination
        // content, one DAO query per item.
        List<PlaylistDetailDto> plsylistDetailList = playlistDetailDao.findByPlaylistId(playlistId);
        joinPlaylistDetailInteractiveInfo(plsylistDetailList);
        return plsylistDetailList;
    }


    /**
     * 再生リスト詳細を全て取得する。
     *
     * @param mainPlaylistId 主プレイリストID
     * @param subPlaylistId  副プレイリストID(null許容)
     * @return 再生リスト詳細List
     */
    public List<PlaylistDetailDto> getPlayListDetailList(int mainPlaylistId, Integer subPlaylistId) {
        // Main details come first and sub details are appended to that same list. Each detail then
        // gets its playlist and content, and the name flags are set over the combined order.
        List<PlaylistDetailDto> plsylistDetailList = getPlayListDetailList(mainPlaylistId);

        if (subPlaylistId != null) {
            plsylistDetailList.addAll(getPlayListDetailList(subPlaylistId));
        }

        joinPlaylistPlaylistDetail(plsylistDetailList);
        setContent(plsylistDetailList);

        setShowPlaylistNameFlg(plsylistDetailList);

        return plsylistDetailList;
    }

    private void setShowPlaylistNameFlg(List<PlaylistDetailDto> plsylistDetailList) {
        // Flags each playlist boundary. Example: playlist ids 5, 5, 7 give true, false, true, so
        // the name is shown once per run of the same playlist.
        if (plsylistDetailList.size() > 0) {
            PlaylistDetailDto detail = plsylistDetailList.get(0);
            int playlistId = detail.playlistId;
            detail.showPlaylistNameFlg = true;
            for (int i = 1; i < plsylistDetailList.size(); i++) {
                detail = plsylistDetailList.get(i);
                detail.showPlaylistNameFlg = playlistId != detail.playlistId;
                playlistId = detail.playlistId;
            }
        }
    }

    /**
     * One playlist lookup per detail; repeated ids are fetched again each time.
     */
    private void joinPlaylistPlaylistDetail(List<PlaylistDetailDto> detailList) {
        for (PlaylistDetailDto playListDetail : detailList) {
            playListDetail.playlist = playlistDao.getPlaylist(playListDetail.playlistId);
        }
    }

    private void joinPlaylistDetailInteractiveInfo(List<PlaylistDetailDto> plsylistDetailList) {
        for (PlaylistDetailDto playListDetail : plsylistDetailList) {
            playListDetail.interactiveInfoList = interactiveInfoDao.findByPlaylistIdAndListOrder(playListDetail.playlistId, playListDetail.listOrder);
            joinInteractiveInfoContent(playListDetail.interactiveInfoList);
        }
    }

    private void joinInteractiveInfoContent(List<InteractiveInfoDto> interactiveInfoList) {
        for (InteractiveInfoDto interactiveInfo : interactiveInfoList) {
            // A destination content missing from ContentDao leaves content null.
            interactiveInfo.content = contentDao.getContent(interactiveInfo.dstContentId);
        }
    }

    private void setContent(List<PlaylistDetailDto> plsylistDetailList) {
        for (PlaylistDetailDto playListDetail : plsylistDetailList) {
            // A content missing from ContentDao leaves content null, which isValidSignageContent
            // treats as invalid.
            playListDetail.content = contentDao.getContent(playListDetail.contentId);
        }
    }

    /**
     * 指定した contentId のコンテンツが、現在のスケジュール中に存在するかの判定
     *
     * @param contentId : コンテンツID
     * @return true : 現在のスケジュールにコンテンツが存在する, false : 現在のスケジュールには存在しない
     */
    public boolean isOnScheduleConetent(long contentId) {
        boolean isExist = false;

        // Uses the same selection as getNowSchedule, including the default schedule in an abnormal
        // year.
        ScheduleDto schedule = getNowSchedule();

        if (schedule == null) {
            return false;
        }

        List<PlaylistDetailDto> playListDetailList = getAllPlaylistDetail(schedule);

        for (PlaylistDetailDto playListDetail : playListDetailList) {
            // Stops at the first detail whose contentId matches; a schedule with no details gives
            // false.
            if (playListDetail.contentId == contentId) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    public byte[] getDecodedImage(String data) {
        // Decodes Base64 with commons-codec from the string's bytes in the platform default
        // charset.
        return Base64.decodeBase64(data.getBytes());
    }

    private String getTelopImagePathForPlayList(int playlistId) {
        // Path is the playlist's directory plus "/" and the telop file name.
        return ABVEnvironment.getInstance().getPlaylistIDDirectory(playlistId) + "/" + ScheduleLogic.TELOP_IMAGE;
    }

    private String getTelopImagePathForPlayDetailList(int playlistId, int listOrder) {
        // Path is the directory for that playlist and list order plus "/" and the telop file name.
        return ABVEnvironment.getInstance().getListOrderDirectory(playlistId, listOrder) + "/" + ScheduleLogic.TELOP_IMAGE;
    }

    public void deleteWeatherInfor() {
        FileUtil.delete(env.getWeatherJsonFile());
    }

    public void saveWeatherInfor(String json) {
        try {
            // The old file is deleted first, so a failed write is logged and leaves no weather
            // file at all.
            deleteWeatherInfor();
            FileUtil.createFile(env.getWeatherJsonFile(), json);
        } catch (IOException e) {
            Logger.e(TAG, e);
        }
    }

    public List<WeatherInforJSON.WeatherInforDto> getWeatherInforList() {
        String data = "";

        try {
            // A missing file or a read error leaves data empty.
            if (new File(env.getWeatherJsonFile()).exists())
                data = FileUtil.readTextFile(env.getWeatherJsonFile());
        } catch (IOException e) {
            Logger.e(TAG, e);
        }

        return getListWeatherInforDto(data);
    }

    private List<WeatherInforJSON.WeatherInforDto> getListWeatherInforDto(String json) {
        List<WeatherInforJSON.WeatherInforDto> list = null;
        // An empty string or a parse failure yields null, not an empty list, so callers must
        // handle null.
        if (!json.isEmpty()) {
            try {
                WeatherInforJSON sj = new WeatherInforJSON(json);
                list = sj.weatherInforList;
            } catch (AcmsException e) {
                Logger.e(TAG, e);
            }
        }
        return list;
    }

}
