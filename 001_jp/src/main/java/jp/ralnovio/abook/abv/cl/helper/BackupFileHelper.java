/*
 * Backs up memos, markings and bookmarks as JSON files in the backup directory and restores them
 * from those files. Each backup file holds a "type" and a "data" array of entries. Page numbers
 * are stored 1-based and converted back to 0-based on restore. Dates are written by sdf and parsed
 * back with the same UTC pattern. Restores touch only content that exists locally and is marked as
 * downloaded.
 */
package jp.ralnovio.abook.abv.cl.helper;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentMarkingDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentMemoDao;
import jp.ralnovio.abook.abv.bl.dto.ContentBookmarkDto;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.ContentMarkingDto;
import jp.ralnovio.abook.abv.bl.dto.ContentMemoDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.BackupRestoreLogic;
import jp.ralnovio.abook.abv.bl.logic.BookmarkLogic;
import jp.ralnovio.abook.abv.bl.logic.MarkingLogic;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

/**
 * 백업 파일 관련 함수 모음.
 *
 */
public class BackupFileHelper {
    private static final String TAG = "BackupFileHelper";

    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    {
        // UTC is set in the instance initializer, so every formatted date matches the "UTC" zone
        // passed to DateTimeUtil.toDate during restore.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The logic and DAO instances are fetched once, when the helper object is constructed.
     */
    private BackupRestoreLogic backupRestoreLogic = AbstractLogic.getLogic(BackupRestoreLogic.class);
    private BookmarkLogic bookmarkLogic = AbstractLogic.getLogic(BookmarkLogic.class);
    private ContentDao contentDao = AbstractDao.getDao(ContentDao.class);
    private ContentMemoDao contentMemoDao = AbstractDao.getDao(ContentMemoDao.class);
    private ContentMarkingDao contentMarkingDao = AbstractDao.getDao(ContentMarkingDao.class);

    /**
     * 백업 설정여부에 따라 백업 파일을 생성하고 생성한 파일 수를 반환해주는 함수
     *
     * @param flag 배열 플래그값
     *             인덱스값 설명
     *             0 : 메모설정 여부 확인값
     *             1 : 마킹설정 여부 확인값
     *             2 : 북마크 설정 여부 확인값
     * @return 생성한 백업 파일 수 (모든 백업 설정 해제 시 0리턴)
     * 오류 발생 시 그때까지 생성한 파일 수 리턴
     */
    public int backupFileGenerate(boolean[] flag) {
        // The flag array needs at least three entries. For {true, false, true}, the method writes
        // ContentMemo.json and Bookmark.json and returns 2.
        int backupSettingCount = 0;
        try {
            String saveDir = ABVEnvironment.getInstance().getBackupFileDirectoryPath();
            if (flag[0] == true) {
                backupSettingCount = 0;

                // Every memo is read from the DAO and serialized into a single file, which
                // replaces any earlier ContentMemo.json.
                List<ContentMemoDto> list = contentMemoDao.getAllMemoList();
                JSONObject memoJson = makeJsonMemo(list);

                Logger.d(TAG, "메모 리스트 값 확인 : %s", list);

                makeJsonFile(memoJson, saveDir, "ContentMemo.json");

                backupSettingCount++;
            }

            if (flag[1] == true) {
                List<ContentMarkingDto> markingArrayList = contentMarkingDao.getAllMarkingList();
                JSONObject markingJson = makeJsonMarking(markingArrayList);

                Logger.d(TAG, "마킹 리스트 값 확인 : %s", markingArrayList);

                makeJsonFile(markingJson, saveDir, "Marking.json");

                backupSettingCount++;
            }

            if (flag[2] == true) {
                List<ContentBookmarkDto> bookmarkArrayList = bookmarkLogic.getContentBookmark();
                JSONObject bookmarkJson = makeJsonBookmark(bookmarkArrayList);
                makeJsonFile(bookmarkJson, saveDir, "Bookmark.json");

                backupSettingCount++;
            }
        } catch (Exception e) {
            // Any failure stops the remaining steps, and the count reflects only the files written
            // so far. For example, if the marking step fails after the memo file was written, the
            // method returns 1.
            Logger.e(TAG, e.toString());
        }

        return backupSettingCount;
    }

    private File makeJsonFile(JSONObject json, String filePath, String fileName) throws IOException {
        // FileWriter truncates an existing file, so each backup replaces the previous file with
        // the same name.
        File backupJson = new File(filePath, fileName);
        Logger.d(TAG, "백업 경로 : %s", backupJson);

        FileWriter file = new FileWriter(backupJson);
        try {
            file.write(json.toString());

            Logger.d(TAG, "백업 파일 %s", file);

            file.flush();
        } catch (IOException e) {
            { Logger.e(TAG, e.toString()); }
            // The exception is rethrown after logging so that backupFileGenerate stops and does
            // not count this file.
            throw e;
        } finally {
            // Runs on both the success and failure paths, so the writer is released either way.
            file.close();
        }

        return backupJson;
    }

    private JSONObject makeJsonMemo(List<ContentMemoDto> getMemoList) {
        JSONArray jsonArray = new JSONArray();
        JSONObject json = new JSONObject();

        for (ContentMemoDto info : getMemoList) {
            JSONObject sub = new JSONObject();
            sub.put("contentid", info.contentId);
            sub.put("memoid", info.memoId);
            // A stored page index of 0 is written as pageNo 1, and restoreMemo subtracts 1 again.
            sub.put("pageNo", info.pageNum + 1); // 실제 페이지번호 저장을 위해 +1
            sub.put("posX", info.axisX);
            sub.put("posY", info.axisY);
            sub.put("Text", info.memo);
            // Uses the memo's updateDate, which becomes its updateDate again on restore.
            sub.put("registerDate", sdf.format(info.updateDate));

            jsonArray.put(sub);
        }

        json.put("type", "1");
        json.put("data", jsonArray);

        return json;
    }

    private JSONObject makeJsonMarking(List<ContentMarkingDto> markingArrayList) {
        JSONArray jsonArray = new JSONArray();
        JSONObject json = new JSONObject();

        for (ContentMarkingDto info : markingArrayList) {
            // The marking image is stored separately on disk, so each entry embeds it as a PNG
            // data URI in "content".
            MarkingLogic lgc = AbstractLogic.getLogic(MarkingLogic.class);

            String markingImagePath = lgc.getMarkingFilePath(info.contentId, info.fileName);
            // If the image cannot be decoded, this is an empty string, and the entry is still
            // written.
            String base64 = encodeToBase64(markingImagePath);

            JSONObject sub = new JSONObject();
            sub.put("contentid", info.contentId);
            sub.put("markingid", info.markingId);
            sub.put("pageNo", info.pageNum + 1); // 실제 페이지번호 저장을 위해 +1
            sub.put("content", base64);
            sub.put("registerDate", sdf.format(info.updateDate));

            jsonArray.put(sub);
        }

        json.put("data", jsonArray);
        json.put("type", "2");

        return json;
    }

    private JSONObject makeJsonBookmark(List<ContentBookmarkDto> bookmarkArrayList) {
        JSONArray jsonArray = new JSONArray();
        JSONObject json = new JSONObject();

        for (int i = 0; i < bookmarkArrayList.size(); i++) {
            // The content row is looked up only to copy its kana title into the backup. This field
            // is not read back on restore.
            ContentDto dto = contentDao.getContent(bookmarkArrayList.get(i).contentId);

            JSONObject sub = new JSONObject();
            sub.put("contentid", bookmarkArrayList.get(i).contentId);
            sub.put("pageNo", bookmarkArrayList.get(i).pageNum + 1); // 실제 페이지 번호 저장을 위해 +1
            sub.put("contentTitle", bookmarkArrayList.get(i).contentName);
            sub.put("contentTitleKana", dto.contentNameKana);
            sub.put("registerDate", sdf.format(bookmarkArrayList.get(i).updateDate));

            jsonArray.put(sub);
        }

        json.put("type", "3");
        json.put("data", jsonArray);

        return json;
    }

    /**
     * 백업할 이미지 파일을 base64로 변환
     */
    public String encodeToBase64(String markingImagePath) {
        String base64 = "";
        ByteArrayOutputStream out = null;

        // The image is decoded and re-encoded as PNG. PNG is lossless, so the quality value of 100
        // has no effect.
        Bitmap bitmap = BitmapFactory.decodeFile(markingImagePath);
        if (bitmap == null) {
            Logger.e(TAG, "마킹 이미지 읽기 실패 : " + markingImagePath);
            return base64;
        }
        out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

        base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        // Adds the data URI prefix that decodeToImage strips off again on restore.
        base64 = "data:image/png;base64," + base64;
        try {
            // An error while closing the in-memory stream is ignored, because the encoded string
            // is already built.
            out.close();
        } catch (Exception e) {
        }

        return base64;
    }

    /**
     * Dispatches on the caller's index (1 memo, 2 marking, 4 bookmark), not on the "type" stored
     * in the file. Any other index parses the file, restores nothing and still returns true.
     */
    public boolean restoreBackupFile(int index, String fileName) {
        String saveDir = ABVEnvironment.getInstance().getBackupFileDirectoryPath();
        File backupJson = new File(saveDir, fileName);

        Logger.d(TAG, "복원할 파일 타입 : %s", index);
        Logger.d(TAG, "복원할 파일 패스 : %s", backupJson.getPath());
        try {
            // A missing file, invalid JSON or a missing "data" array throws here and leads to
            // false. Entries restored before a later failure are not rolled back.
            String jsonString = FileUtil.readTextFile(backupJson.getPath());
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray dataArray = jsonObject.getJSONArray("data");

            if (index == 1) {
                restoreMemo(dataArray);
            } else if (index == 2) {
                restoreMarking(dataArray);
            } else if (index == 4) {
                restoreBookmark(dataArray);
            }

            return true;

        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }

        return false;
    }

    private void restoreMemo(JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            JSONObject sub = (JSONObject) data.get(i);
            Long contentId = sub.getLong("contentid");

            ContentDto dto = contentDao.getContent(contentId);

            if (dto != null) {
                // Entries for content that is absent or not downloaded are skipped without any
                // error.
                if (dto.downloadedFlg == true) {   // 다운로드 된 컨텐츠만 작업
                    ContentMemoDto dto2 = new ContentMemoDto();
                    dto2.contentId = contentId;
                    dto2.pageNum = sub.getInt("pageNo") - 1;    // 실제 페이지번호로 저장된 값이므로 -1
                    dto2.axisX = sub.getInt("posX");
                    dto2.axisY = sub.getInt("posY");
                    dto2.memo = sub.getString("Text");
                    dto2.memoId = sub.getString("memoid");
                    // Parsed with the same pattern and zone that sdf used to write the value.
                    Date updateDate = DateTimeUtil.toDate(sub.getString("registerDate"), "UTC",
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    dto2.updateDate = updateDate;

                    // Each entry is handed to BackupRestoreLogic. Whether it inserts, replaces or
                    // skips existing memos is decided there.
                    backupRestoreLogic.restoreMemo(dto2);
                }
            }
        }
    }

    private void restoreMarking(JSONArray data) throws IOException {
        for (int i = 0; i < data.length(); i++) {
            JSONObject sub = (JSONObject) data.get(i);
            Long contentId = sub.getLong("contentid");

            ContentDto dto = contentDao.getContent(contentId);

            if (dto != null) {
                if (dto.downloadedFlg == true) {   // 다운로드 된 컨텐츠만 작업
                    ContentMarkingDto dto2 = new ContentMarkingDto();
                    dto2.contentId = contentId;
                    dto2.pageNum = sub.getInt("pageNo") - 1; // 실제 페이지번호로 저장된 값이므로 -1
                    dto2.markingId = sub.getString("markingid");
                    // The file name comes from the 0-based page, so a backup pageNo of 5 restores
                    // to "4.png".
                    dto2.fileName = dto2.pageNum + ".png";
                    Date updateDate = DateTimeUtil.toDate(sub.getString("registerDate"), "UTC",
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    dto2.updateDate = updateDate;
                    String imageBase64 = sub.getString("content");

                    // Looks for an existing marking on the same content and page, which determines
                    // whether to update or insert.
                    ContentMarkingDto checkDto = contentMarkingDao.getMarking(dto2.contentId, dto2.pageNum);

                    String saveDir = ABVEnvironment.getInstance()
                            .getContentMarkingDirectory(dto2.contentId, false).getAbsolutePath();
                    String filePath = saveDir + "/" + dto2.fileName;

                    if (checkDto != null) {
                        Logger.v(TAG, "[restoreBackupFile]registerDate=" + updateDate);
                        Logger.v(TAG, "[restoreBackupFile]checkDto.updateDate=" + checkDto.updateDate);

                        // A local marking is replaced only when it is strictly older than the
                        // backup. An equal or newer local marking, and its image, are kept as they
                        // are.
                        if (checkDto.updateDate.before(updateDate)) {
                            contentMarkingDao.updateMarking(dto2);
                            decodeToImage(imageBase64, filePath);
                        }

                    } else {
                        // The image is written before the row is inserted. If the write throws, no
                        // row is added, and the exception ends the whole restore with false.
                        decodeToImage(imageBase64, filePath);
                        dto2.insertDate = updateDate;
                        contentMarkingDao.insertMarking(dto2);
                    }
                }

            }
        }
    }

    private void decodeToImage(String imageBase64, String filePath) throws IOException {
        // Any existing image is deleted before the new one is written to the same path.
        FileUtil.delete(filePath);

        // Only the exact PNG data URI prefix is removed before decoding.
        byte[] imageBytes = Base64.decode(imageBase64.replace("data:image/png;base64,", ""), Base64.DEFAULT);
        FileOutputStream out = new FileOutputStream(filePath);
        try {
            out.write(imageBytes);
        } finally {
            try {
                out.close();
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
        }
    }

    /**
     * Only the content id, 0-based page and title are restored. The registerDate and kana title in
     * the file are ignored.
     */
    private void restoreBookmark(JSONArray data) {
        for (int i = 0; i < data.length(); i++) {
            JSONObject sub = (JSONObject) data.get(i);
            Long contentId = sub.getLong("contentid");

            ContentDto dto = contentDao.getContent(contentId);

            if (dto != null) {
                if (dto.downloadedFlg == true) {   // 다운로드 된 컨텐츠만 작업
                    ContentBookmarkDto dto2 = new ContentBookmarkDto();
                    dto2.contentId = contentId;
                    dto2.pageNum = sub.getInt("pageNo") - 1;    // 실제 페이지번호로 저장된 값이므로 -1
                    dto2.contentName = sub.getString("contentTitle");

                    // A bookmark is inserted only when none exists for the same content and page,
                    // so restoring twice adds no duplicates.
                    if (!bookmarkLogic.isExsitContentBookmark(dto2.contentId, dto2.pageNum)) {
                        bookmarkLogic.insertContentBookmark(dto2);
                    }
                }
            }
        }
    }
}
