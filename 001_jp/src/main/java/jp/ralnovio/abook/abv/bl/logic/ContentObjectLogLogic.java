/*
 * Records actions on objects during a reading session and turns them into JSON for sending reading
 * logs. Both insert paths build a row with a fresh ID from the DAO and the current time: one reads
 * a PageObjectJSON, the other reads string parameters, and unparsable numbers become zero.
 * updateActionTime later sets the duration of an existing row. getContentObjectLogJson reads the
 * rows for one content and reading log and writes a header array plus one value array per row, in
 * the same column order.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import jp.ralnovio.abook.abv.bl.acms.client.json.content.ActionInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.LocationJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PageObjectJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentObjectLogDao;
import jp.ralnovio.abook.abv.bl.dto.ContentObjectLogDto;
import jp.ralnovio.adf.util.DateTimeUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 * オブジェクト閲覧ログ（{@link ContentObjectLogDto}）に関する処理を提供するクラスです。
 */
public class ContentObjectLogLogic extends AbstractLogic {
    private ContentObjectLogDao contentObjectLogDao;

    /**
     * Package-private, so code outside the package gets it through AbstractLogic.getLogic, which
     * makes the constructor accessible by reflection.
     */
    ContentObjectLogLogic() {
        contentObjectLogDao = AbstractDao.getDao(ContentObjectLogDao.class);
    }

    /**
     * ページオブジェクトの操作を記録します。
     * @return オブジェクト閲覧ログID
     * @throws JSONException オブジェクトのJSONに必要な項目が無い場合
     */
    public int insertContentObjectLog(long contentId, int readingLogId, PageObjectJSON pageObjectJSON, long resourceId) throws JSONException {
        ActionInfoJSON actionInfo = pageObjectJSON.getActionInfo();
        LocationJSON location = pageObjectJSON.getLocation();

        ContentObjectLogDto dto = new ContentObjectLogDto();
        // The ID comes from the DAO before insert and is returned, so the caller can pass it to
        // updateActionTime later.
        dto.objectLogId = contentObjectLogDao.getNewContentObjectLogId();
        dto.readingLogId = readingLogId;
        dto.actionDate = DateTimeUtil.getCurrentDate();
        dto.contentId = contentId;
        dto.pageNum = pageObjectJSON.getPageNumber();
        dto.objectId = actionInfo.getObjectId();
        dto.resourceId = resourceId;
        dto.mediaType = pageObjectJSON.getMediaType();
        dto.actionType = actionInfo.getActionType();
        dto.locationX = location.getX();
        dto.locationY = location.getY();
        dto.locationWidth = location.getWidth();
        dto.locationHeight = location.getHeight();

        // On this path actionValue, actionTime, resumeDate and eventType stay unset, so actionTime
        // is inserted as 0 and the text and date fields as null.
        contentObjectLogDao.insertContentObjectLog(dto);
        return dto.objectLogId;
    }

    /**
     * HTML・パノラマコンテンツから通知された操作（/abookdetaillog のパラメータ）を記録します。
     * 値の無い項目は0（位置・サイズ）または空のまま記録します。
     * @return オブジェクト閲覧ログID
     */
    public int insertContentObjectLog(long contentId, int readingLogId, int pageNum, Map<String, String> params) {
        ContentObjectLogDto dto = new ContentObjectLogDto();
        dto.objectLogId = contentObjectLogDao.getNewContentObjectLogId();
        dto.readingLogId = readingLogId;
        dto.actionDate = DateTimeUtil.getCurrentDate();
        dto.contentId = contentId;
        dto.pageNum = pageNum;
        // A missing or non-numeric parameter becomes 0 through the helpers; for example, an
        // objectId of "abc" or no objectId at all gives 0.
        dto.objectId = toLong(params.get("objectId"));
        dto.resourceId = toLong(params.get("resourceId"));
        dto.mediaType = toInt(params.get("mediaType"));
        dto.actionType = toInt(params.get("actionType"));
        // Text values are taken as they are, so an absent actionValue or eventType stays null; the
        // JSON output later writes such nulls as empty strings.
        dto.actionValue = params.get("actionValue");
        dto.actionTime = toInt(params.get("actionTime"));
        dto.locationX = toDouble(params.get("locationX"));
        dto.locationY = toDouble(params.get("locationY"));
        dto.locationWidth = toInt(params.get("locationWidth"));
        dto.locationHeight = toInt(params.get("locationHeight"));
        dto.eventType = params.get("eventType");

        contentObjectLogDao.insertContentObjectLog(dto);
        return dto.objectLogId;
    }

    /**
     * 操作時間を更新します。
     * @param objectLogId オブジェクト閲覧ログID
     * @param actionTime 操作時間（秒）
     */
    public void updateActionTime(int objectLogId, int actionTime) {
        // An unknown ID is ignored without error.
        ContentObjectLogDto dto = contentObjectLogDao.getContentObjectLog(objectLogId);
        if (dto != null) {
            // Only actionTime changes, but the whole row is written back from the values just
            // read.
            dto.actionTime = actionTime;
            contentObjectLogDao.updateContentObjectLog(dto);
        }
    }

    /**
     * 閲覧ログ送信用のオブジェクトログJSON（header と lines）を作ります。
     * @return ログが無い場合null
     */
    public JSONObject getContentObjectLogJson(long contentId, int readingLogId) {
        JSONObject logJson = null;
        List<ContentObjectLogDto> logs = contentObjectLogDao.getContentObjectLogs(contentId, readingLogId);
        // A null or empty result returns null rather than an empty JSON object, so callers must
        // check for it.
        if (logs != null && !logs.isEmpty()) {
            logJson = new JSONObject();

            // Header names must keep the same order as the values each line adds below.
            JSONArray headerArray = new JSONArray();
            headerArray.put("contentId");
            headerArray.put("pageNo");
            headerArray.put("objectId");
            headerArray.put("resourceId");
            headerArray.put("mediaType");
            headerArray.put("actionType");
            headerArray.put("actionValue");
            headerArray.put("actionDate");
            headerArray.put("actionTime");
            headerArray.put("locationX");
            headerArray.put("locationY");
            headerArray.put("locationWidth");
            headerArray.put("locationHeight");
            headerArray.put("eventType");
            logJson.put("header", headerArray);

            // Read once before the loop; it decides which content ID each line carries.
            boolean isReader = ABVEnvironment.getInstance().isReader;
            JSONArray linesArray = new JSONArray();
            for (ContentObjectLogDto dto : logs) {
                JSONArray lineArray = new JSONArray();
                // ページログと同じく、リーダーではCMSのコンテンツID、ページ番号は1始まり
                lineArray.put(isReader ? ContentLogic.getCmsContentId(dto.contentId) : dto.contentId);
                // Stored page numbers start at 0 and the output starts at 1, so page 0 is written
                // as 1.
                lineArray.put(dto.pageNum + 1);
                lineArray.put(dto.objectId);
                lineArray.put(dto.resourceId);
                lineArray.put(dto.mediaType);
                lineArray.put(dto.actionType);
                lineArray.put(dto.actionValue == null ? "" : dto.actionValue);
                // Formatted in GMT with ",GMT" appended; for example, a time stored as 09:30 at
                // UTC+9 is written as 00:30.
                lineArray.put(DateTimeUtil.toStringInTimeZone(new Timestamp(dto.actionDate.getTime()), "yyyy-MM-dd HH:mm:ss", "GMT") + ",GMT");
                lineArray.put(dto.actionTime);
                lineArray.put(dto.locationX);
                lineArray.put(dto.locationY);
                lineArray.put(dto.locationWidth);
                lineArray.put(dto.locationHeight);
                lineArray.put(dto.eventType == null ? "" : dto.eventType);
                linesArray.put(lineArray);
            }
            logJson.put("lines", linesArray);
        }
        return logJson;
    }

    /**
     * Long.parseLong throws NumberFormatException for null as well as for bad text, so both give
     * 0.
     */
    private static long toLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Same rule as toLong; text outside the int range also gives 0.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Double.parseDouble throws NullPointerException on null, unlike the integer parsers, so both
     * exception types are caught.
     */
    private static double toDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
