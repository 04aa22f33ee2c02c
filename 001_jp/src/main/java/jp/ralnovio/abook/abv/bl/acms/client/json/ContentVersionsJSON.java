/*
 * Parses the server's content list into ContentDto objects. Each object holds the content's id,
 * meta and resource versions, kana name, type, reader-share flag and admin flag. The admin flag
 * comes from a separate contentListForAdmin array, so that array is read before the main list. An
 * optional fetch date is kept as text. It does not call super.parse, so the common fields are not
 * filled for this reply.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import java.util.ArrayList;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;
import jp.ralnovio.abook.abv.bl.common.util.JsonUtil;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

/**
 ACMS共通コンテンツレスポンスjson。
 */
public class ContentVersionsJSON extends AcmsCommonJSON {

    public static final String ContentList = "contentList";
    public static final String ContentListForAdmin = "contentListForAdmin";
    public static final String ContentId = "contentId";
    public static final String MetaVersion = "metaVersion";
    public static final String ResourceVersion = "resourceVersion";
    public static final String ContentNameKana = "contentNameKana";
    public static final String ContentType = "contentType";
    public static final String ReaderShare = "readerShare";
    public static final String FetchDate = "fetchDate";

    /**
     コンテンツリスト
     */
    public ArrayList<ContentDto> contentVersions;

    /**
     フェッチ日
     */
    public String fetchDate;

    /**
     管理者用コンテンツIDのリスト
     */
    public ArrayList<Long> contentListForAdmins;

    /**
     コンストラクタ。
     @param jsonString json文字列
     @throws AcmsException 発生し得る例外
     */
    public ContentVersionsJSON(String jsonString) throws AcmsException {
        super(jsonString);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONValidationException {

        // The list is created even when the key is absent. The contains lookup below therefore
        // always has a list, and callers get an empty list rather than null.
        contentListForAdmins = new ArrayList<>();

        // This must run before the content loop, because membership here sets isAdminContent. For
        // example, an admin entry with contentId 5 marks content 5 as admin; moving this block
        // after the loop would mark no content as admin.
        if (jsonObject.has(ContentListForAdmin)) {
            JSONArray contentListForAdmin = jsonObject.getJSONArray(ContentListForAdmin);
            for (int i = 0; i < contentListForAdmin.length(); i++) {
                JSONObject contentObject = contentListForAdmin.getJSONObject(i);
                long contentId = getLong(contentObject, ContentId);
                contentListForAdmins.add(contentId);
            }
        }

        if (jsonObject.has(FetchDate)) {
            fetchDate = jsonObject.getString(FetchDate);
        }

        // contentList is required. If it is missing, the parse fails even though the admin ids and
        // fetch date were already read.
        if (!jsonObject.has(ContentList)) {
            throw new JSONValidationException(jsonObject.toString(), String.format("%s property not found.", ContentList));
        }
        JSONArray contentArray = jsonObject.getJSONArray(ContentList);
        int count = contentArray.length();
        this.contentVersions = new ArrayList<ContentDto>();
        for (int i = 0; i < count; i++) {
            JSONObject contentJSONObject = contentArray.getJSONObject(i);

            long contentId = getLong(contentJSONObject, ContentId);
            int metaVersion = getInt(contentJSONObject, MetaVersion);
            int resourceVersion = getInt(contentJSONObject, ResourceVersion);
            // The kana name defaults to null and the content type to 0 when absent, while the id
            // and both versions are required.
            String contentNameKana = getString(contentJSONObject, ContentNameKana, null);
            int contentType = getInt(contentJSONObject, ContentType, 0);
            // Any positive readerShare counts as sharable: 1 gives true and 0 gives false.
            boolean isReaderSharable = (JsonUtil.getInt(contentJSONObject, ReaderShare) > 0);
            // Each content triggers a linear search of the admin id list. The long is boxed to
            // Long, so equality compares values.
            boolean isAdminContent = contentListForAdmins.contains(contentId);
            contentVersions.add(new ContentDto(contentId, metaVersion, resourceVersion, contentNameKana, contentType, isReaderSharable, isAdminContent));
        }
    }
}
