/*
 * Stores and reads the local SQLite records of contents in t_content and its related tables,
 * turning result rows into ContentDto or MydataDto objects. Query methods pass SQL and positional
 * arguments to helpers inherited from AbstractDao. convert and convertToMyData copy each cursor
 * column that is present onto a field, so a query that selects only some columns leaves the other
 * fields at their defaults. The filtered list search is built in two halves,
 * generateGetcontentQuery and generateGetContentArguments, which branch the same way on grouping
 * type, search division and paging so that their markers and values line up. Dates are stored as
 * "yyyy-MM-dd HH:mm:ss" text in UTC, and deletions of a content or its logs run in a transaction
 * that is rolled back on any exception.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import jp.ralnovio.abook.abv.bl.acms.type.ContentSortingType;
import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.abook.abv.bl.acms.type.SearchDivisionType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.common.db.SQLiteDatabase;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.SortDirection;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.ContentSearchDto;
import jp.ralnovio.abook.abv.bl.dto.MydataDto;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.StringUtil;

/**
 * Every public method runs one statement or a short fixed series of statements through the
 * inherited helpers. Nothing is cached between calls, so each result reflects the tables as they
 * stand when the call is made.
 */
public class ContentDao extends AbstractDao {

    /**
     * Log tag for the verbose SQL traces and for the info line written after a content is deleted.
     */
    private static final String TAG = ContentDao.class.getSimpleName();

    /**
     * Package-private, so only code in this package can create the DAO.
     */
    ContentDao() {}

    @Override
    public ContentDto convert(Cursor c) {
        ContentDto content = new ContentDto();
        // content_id is read as a long, while contract_content_id further down is read as an int.
        int columnIndex = c.getColumnIndex("content_id");
        if(columnIndex != -1){
            content.contentId = c.getLong(columnIndex);
        }

        columnIndex = c.getColumnIndex("content_name");
        if(columnIndex != -1) {
            content.contentName = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("content_name_kana");
        if(columnIndex != -1) {
            content.contentNameKana = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("content_detail");
        if(columnIndex != -1) {
            content.contentDetail = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("orientation");
        if(columnIndex != -1) {
            content.orientation = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("all_page_num");
        if(columnIndex != -1) {
            content.allPageNum = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("detail_page_num");
        if(columnIndex != -1) {
            content.detailPageNum = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("updated_flg");
        if(columnIndex != -1) {
            // Flag columns are INTEGER in the table, as the comment in generateGetcontentQuery
            // notes, and are turned into booleans by the inherited toBool.
            content.updatedFlg = toBool(c.getInt(columnIndex));
        }

        columnIndex = c.getColumnIndex("downloaded_flg");
        if(columnIndex != -1) {
            content.downloadedFlg = toBool(c.getInt(columnIndex));
        }

        columnIndex = c.getColumnIndex("downloading_flg");
        if(columnIndex != -1) {
            content.downloadingFlg = toBool(c.getInt(columnIndex));
        }

        columnIndex = c.getColumnIndex("meta_version");
        if(columnIndex != -1) {
            content.metaVersion = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("resource_version");
        if(columnIndex != -1) {
            content.resourceVersion = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("delivery_start_date");
        if(columnIndex != -1) {
            // Every date column in this method and in convertToMyData is parsed with the pattern
            // "yyyy-MM-dd HH:mm:ss" in UTC. The list queries format the current time with the same
            // pattern in GMT, so both sides use the same offset when dates are compared as text.
            content.deliveryStartDate = DateTimeUtil.toDate(
                    c.getString(columnIndex), "UTC",
                    "yyyy-MM-dd HH:mm:ss");
        }

        columnIndex = c.getColumnIndex("delivery_end_date");
        if(columnIndex != -1) {
            content.deliveryEndDate = DateTimeUtil.toDate(
                    c.getString(columnIndex), "UTC",
                    "yyyy-MM-dd HH:mm:ss");
        }

        columnIndex = c.getColumnIndex("favorite_flg");
        if(columnIndex != -1) {
            content.favoriteFlg = toBool(c.getInt(columnIndex));
        }

        columnIndex = c.getColumnIndex("content_protected_flg");
        if(columnIndex != -1) {
            content.contentProtectedFlg = toBool(c.getInt(columnIndex));
        }

        columnIndex = c.getColumnIndex("thumbnail_normal_path");
        if(columnIndex != -1) {
            content.thumbnailNormalPath = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("thumbnail_big_path");
        if(columnIndex != -1) {
            content.thumbnailBigPath = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("page_path");
        if(columnIndex != -1) {
            content.pagePath = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("resource_path");
        if(columnIndex != -1) {
            content.resourcePath = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("content_groups");
        if(columnIndex != -1) {
            content.contentGroups = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("new_flg");
        if(columnIndex != -1) {
            content.newFlg = toBool(c.getInt(columnIndex));
        }

        columnIndex = c.getColumnIndex("contract_content_id");
        if(columnIndex != -1) {
            content.contractContentId = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("reading_date");
        if(columnIndex != -1) {
            content.readingDate = DateTimeUtil.toDate(
                    c.getString(columnIndex), "UTC",
                    "yyyy-MM-dd HH:mm:ss");
        }

        columnIndex = c.getColumnIndex("last_viewed_page");
        if(columnIndex != -1) {
            content.lastViewedPage = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("content_size");
        if(columnIndex != -1) {
            content.contentSize = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("reading_count");
        if(columnIndex != -1) {
            content.readingCount = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("content_type");
        if(columnIndex != -1) {
            content.contentType = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("last_delivery_date");
        if(columnIndex != -1) {
            content.lastDeliveryDate = DateTimeUtil.toDate(
                    c.getString(columnIndex), "UTC",
                    "yyyy-MM-dd HH:mm:ss");
        }

        columnIndex = c.getColumnIndex("content_alert_level");
        if(columnIndex != -1) {
            // The column content_alert_level fills alertMessageLevel, and content_alert_message
            // below fills alertMessage. The column and field names differ, so a search for one
            // name alone will not find both sides.
            content.alertMessageLevel = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("content_alert_message");
        if(columnIndex != -1) {
            content.alertMessage = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("pdf_send_mail_flg");
        if(columnIndex != -1) {
            content.pdfSendMailFlg = toBool(c.getInt(columnIndex));
        }

        columnIndex = c.getColumnIndex("print_flg");
        if(columnIndex != -1) {
            content.printFlg = toBool(c.getInt(columnIndex));
        }

        columnIndex = c.getColumnIndex("hide_flg");
        if(columnIndex != -1) {
            content.hideFlg = toBool(c.getInt(columnIndex));
        }

        columnIndex = c.getColumnIndex("share_url");
        if(columnIndex != -1) {
            content.shareUrl = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("reader_share_flg");
        if(columnIndex != -1) {
            content.readerShareFlg = toBool(c.getInt(columnIndex));
        }

        columnIndex = c.getColumnIndex("disable_auto_dl");
        if(columnIndex != -1) {
            content.disableAutoDl = toBool(c.getInt(columnIndex));
        }

        // short_url is read only in the reader environment. generateGetcontentQuery adds short_url
        // to its select list, from the joined t_content_id_conv, under the same check. Outside
        // that environment the column is skipped even if a query returns it.
        if(ABVEnvironment.getInstance().isReader) {
            columnIndex = c.getColumnIndex("short_url");
            if(columnIndex != -1) {
                content.shortUrl = c.getString(columnIndex);
            }
        }

        columnIndex = c.getColumnIndex("pay_flg");
        if(columnIndex != -1) {
            content.payFlg = toBool(c.getInt(columnIndex));
        }

        columnIndex = c.getColumnIndex("product_id");
        if(columnIndex != -1) {
            content.productId = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("price");
        if(columnIndex != -1) {
            content.price = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("purchase_state");
        if(columnIndex != -1) {
            content.purchaseState = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("purchase_token");
        if(columnIndex != -1) {
            content.purchaseToken = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("delivery_type");
        if(columnIndex != -1) {
            content.deliveryType = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("signage");
        if(columnIndex != -1) {
            content.signage = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("disable_swipe");
        if(columnIndex != -1) {
            content.disableSwipe = toBool(c.getInt(columnIndex));
        }

        columnIndex = c.getColumnIndex("download_start_date");
        if(columnIndex != -1) {
            content.downloadStartDate = DateTimeUtil.toDate(
                    c.getString(columnIndex), "UTC",
                    "yyyy-MM-dd HH:mm:ss");
        }

        columnIndex = c.getColumnIndex("download_progress");
        if(columnIndex != -1) {
            content.downloadProgress = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("downloaded_bytes");
        if(columnIndex != -1) {
            content.downloadedBytes = c.getLong(columnIndex);
        }

        columnIndex = c.getColumnIndex("download_end_date");
        if(columnIndex != -1) {
            content.downloadEndDate = DateTimeUtil.toDate(
                    c.getString(columnIndex), "UTC",
                    "yyyy-MM-dd HH:mm:ss");
        }

        columnIndex = c.getColumnIndex("log_sended_flg");
        if(columnIndex != -1) {
            content.logSendedFlg = toBool(c.getInt(columnIndex));
        }

        columnIndex = c.getColumnIndex("status");
        if(columnIndex != -1) {
            content.status = c.getString(columnIndex);
        }
        columnIndex = c.getColumnIndex("signage_disable_dl");
        if(columnIndex != -1){
            content.signageDisableDl = toBool(c.getInt(columnIndex));
        }
        columnIndex = c.getColumnIndex("unauthorized_content_flg");
        if(columnIndex != -1){
            // unauthorized_content_flg is written by updateUnAuthorizedFlg and by insertContent.
            // It is not part of the updateContent(ContentDto, boolean) column list.
            content.isUnAuthorizedContent = toBool(c.getInt(columnIndex));
        }
        columnIndex = c.getColumnIndex("category_id");
        if(columnIndex != -1) {
            // category_id and category_name come from m_category in getProjectRelatedContent and
            // getCommonContent. The name lands in categoryNames as a single string for the one
            // category on that row.
            content.categoryId = c.getInt(columnIndex);
        }
        columnIndex = c.getColumnIndex("category_name");
        if(columnIndex != -1) {
            content.categoryNames = c.getString(columnIndex);
        }

        columnIndex = c.getColumnIndex("common_content_flg");
        if (columnIndex != -1) {
            content.commonContentFlg = toBool(c.getInt(columnIndex));
        }

        return content;
    }

    /**
     * Maps a cursor row to a MydataDto for the "my data" lists, skipping absent columns in the
     * same way as convert. The calling queries alias other columns into content, insert_date,
     * page_num and item. What those fields hold therefore depends on the query: getMyDataList puts
     * the normal thumbnail path into content and contract_content_id into page_num, while
     * getReadingContent puts last_viewed_page into page_num.
     */
    protected MydataDto convertToMyData(Cursor c) {
        MydataDto mydataDto = new MydataDto();

        int columnIndex = c
                .getColumnIndex("content_id");
        if (columnIndex != -1) {
            mydataDto.contentId = c.getLong(columnIndex);
        }

        columnIndex = c
                .getColumnIndex("content_name");
        if (columnIndex != -1) {
            mydataDto.contentName = c.getString(columnIndex);
        }

        columnIndex = c
                .getColumnIndex("content");
        if (columnIndex != -1) {
            mydataDto.content = c.getString(columnIndex);
        }

        columnIndex = c
                .getColumnIndex("insert_date");
        if (columnIndex != -1) {
            // In every query here insert_date is an alias of reading_date, so this parses a
            // reading time as UTC.
            mydataDto.insertDate = DateTimeUtil.toDate(
                    c.getString(columnIndex), "UTC",
                    "yyyy-MM-dd HH:mm:ss");
        }

        columnIndex = c
                .getColumnIndex("page_num");
        if (columnIndex != -1) {
            mydataDto.pageNum = c.getInt(columnIndex);
        }
        columnIndex = c
                .getColumnIndex("item");
        if (columnIndex != -1) {
            mydataDto.item = c.getString(columnIndex);
        }

        // PlistDto用追加カラム
        columnIndex = c.getColumnIndex("favorite_flg");
        if(columnIndex != -1) {
            mydataDto.favoriteFlg = toBool(c.getInt(columnIndex));
        }
        columnIndex = c.getColumnIndex("memo_id");
        if(columnIndex != -1) {
            mydataDto.memoId = c.getString(columnIndex);
        }

        // MyDataDto用追加カラム
        columnIndex = c.getColumnIndex("reading_count");
        if(columnIndex != -1) {
            mydataDto.readingCount = c.getInt(columnIndex);
        }

        columnIndex = c.getColumnIndex("reading_date");
        if(columnIndex != -1) {
            mydataDto.readingDate = DateTimeUtil.toDate(
                    c.getString(columnIndex), "UTC",
                    "yyyy-MM-dd HH:mm:ss");
        }
        return mydataDto;
    }

    /**
     * 全コンテンツを取得する。
     *
     * @return List<ContentDto> コンテンツ
     */
    public List<ContentDto> getAllContents() {
        // Every row, newest delivery first. Unlike the limited lists below, it applies no
        // delivery-start cutoff, so contents whose delivery has not begun are included.
        return rawQueryGetDtoList("select * from t_content order by delivery_start_date DESC"
                , null
                , ContentDto.class);
    }

    public List<ContentDto> notGetAllContent() {
        // Only content_id is selected, so the returned DTOs carry nothing but contentId. A content
        // is left out when one of its r_content_group rows uses the group relation of the group
        // whose level is 0. The "=" compares against a single value from that inner subquery.
        String Query = "select content_id from t_content"
                + " where content_id not in (select content_id from r_content_group where group_relation_id =(select group_relation_id From m_group where group_level = 0))"
                + " order by delivery_start_date DESC";
        return rawQueryGetDtoList(Query, null, ContentDto.class);
    }

    /**
     * 新着コンテンツを取得する。
     *
     * @param limit 最大取得件数
     * @return List<ContentDto> コンテンツ
     */
    public List<ContentDto> getNewContents(int limit) {
        // Lists contents that are not downloaded and whose delivery has started, newest delivery
        // first. The bound value is the current time in GMT as "yyyy-MM-dd HH:mm:ss". That layout
        // is fixed-width and runs from year to second, so comparing it as text follows time order.
        // limit is written into the SQL text, so a limit of 10 yields "LIMIT 10".
        return rawQueryGetDtoList(
                "select * from t_content where downloaded_flg = 0 and delivery_start_date <= ? "
                        + "order by delivery_start_date DESC LIMIT " + limit
                , new String[]{DateTimeUtil.toStringInTimeZone(DateTimeUtil.getCurrentDate(),
                        "yyyy-MM-dd HH:mm:ss", "GMT")}
                , ContentDto.class);
    }

    /**
     * 閲覧日時順コンテンツを取得する。
     *
     * @param limit 最大取得件数
     * @return List<ContentDto> コンテンツ
     */
    public List<ContentDto> getReadingDateContents(int limit) {
        // Lists contents that have been read and are either downloaded or have a delivery_type
        // other than 0, most recently read first. A null reading_date excludes the row, and the
        // delivery-start cutoff still applies.
        return rawQueryGetDtoList(
                "select * from t_content where (downloaded_flg = 1 or delivery_type <> 0) and reading_date is not null and delivery_start_date <= ? "
                        + "order by reading_date DESC LIMIT " + limit
                , new String[]{DateTimeUtil.toStringInTimeZone(DateTimeUtil.getCurrentDate(),
                        "yyyy-MM-dd HH:mm:ss", "GMT")}
                , ContentDto.class
        );
    }

    /**
     * 更新コンテンツを取得する。
     *
     * @param limit 最大取得件数
     * @return List<ContentDto> コンテンツ
     */
    public List<ContentDto> getUpdateContents(int limit) {
        // Lists contents that are both downloaded and flagged as updated, newest delivery first,
        // up to limit rows.
        return rawQueryGetDtoList(
                "select * from t_content where downloaded_flg = 1 and updated_flg = 1 and delivery_start_date <= ? "
                        + "order by delivery_start_date DESC LIMIT " + limit
                , new String[]{DateTimeUtil.toStringInTimeZone(DateTimeUtil.getCurrentDate(),
                        "yyyy-MM-dd HH:mm:ss", "GMT")}
                , ContentDto.class
        );
    }

    /**
     * 「お気に入り」コンテンツを取得する。
     *
     * @param limit 最大取得件数
     * @return List<ContentDto> コンテンツ
     */
    public List<ContentDto> getFavoriteContents(int limit) {
        // Favorites are kept even when never read. In a descending sort SQLite puts null reading
        // dates after all dated rows, so unread favorites come last and are the first to be cut by
        // the limit.
        return rawQueryGetDtoList(
                "select * from t_content where favorite_flg = 1 and delivery_start_date <= ? "
                        + "order by reading_date DESC LIMIT " + limit
                , new String[]{DateTimeUtil.toStringInTimeZone(DateTimeUtil.getCurrentDate(),
                        "yyyy-MM-dd HH:mm:ss", "GMT")}
                , ContentDto.class
        );
    }

    /**
     * よく見られているコンテンツを取得する。
     *
     * @param limit 最大取得件数
     * @return List<ContentDto> コンテンツ
     */
    public List<ContentDto> getMostviewedContents(int limit) {
        // Uses the same filter as getReadingDateContents but ranks by reading_count, so the limit
        // keeps the most-read contents.
        return rawQueryGetDtoList(
                "select * from t_content where (downloaded_flg = 1 or delivery_type <> 0) and reading_date is not null and delivery_start_date <= ? "
                        + "order by reading_count DESC LIMIT " + limit
                , new String[]{ DateTimeUtil.toStringInTimeZone(DateTimeUtil.getCurrentDate(),
                        "yyyy-MM-dd HH:mm:ss", "GMT")}
                , ContentDto.class
        );
    }

    /**
     * グループ内のコンテンツリストを取得する。
     *
     * @param groupId
     * @return List<ContentDto> コンテンツ
     */
    public List<ContentDto> getGroupContents(int groupId) {
        // Resolves group_id to its group_relation_id values in m_group, then to content ids in
        // r_content_group. groupId is concatenated into the text as a number, and only the
        // current-time cutoff is bound. No ORDER BY is given here.
        return rawQueryGetDtoList(
                "select * from t_content where content_id in (select content_id from r_content_group "
                        + "where group_relation_id in (select group_relation_id from m_group where group_id = "
                        + groupId + ")) and delivery_start_date <= ? "
                , new String[]{DateTimeUtil.toStringInTimeZone(DateTimeUtil.getCurrentDate(),
                        "yyyy-MM-dd HH:mm:ss", "GMT")}
                , ContentDto.class
        );
    }

    /**
     * カテゴリ内のコンテンツリストを取得する。
     *
     * @param categoryId
     * @return List<ContentDto> コンテンツ
     */
    public List<ContentDto> getCategoryContents(int categoryId) {
        // Has the same shape as getGroupContents but goes through m_category and
        // r_content_category, and sorts newest delivery first.
        return rawQueryGetDtoList(
                "select * from t_content where content_id in (select content_id from r_content_category "
                        + "where category_relation_id in (select category_relation_id from m_category where category_id = "
                        + categoryId + ")) and delivery_start_date <= ? order by delivery_start_date DESC "
                , new String[]{DateTimeUtil.toStringInTimeZone(DateTimeUtil.getCurrentDate(),
                        "yyyy-MM-dd HH:mm:ss", "GMT")}
                , ContentDto.class
        );
    }


    /**
     * 任意フォルダ内のコンテンツリストを取得する。
     * Method for get the content list of MyFolder
     * @param folderId
     * @return List<ContentDto> コンテンツ
     */
    public List<ContentDto> getMyFolderContents(int folderId) {
        // The folder id must exist in t_folder before its r_content_folder rows count. An id
        // missing from t_folder therefore gives an empty list even if relation rows remain.
        return rawQueryGetDtoList(
                "select * from t_content where content_id in (select content_id from r_content_folder "
                        + "where folder_id in (select folder_id from t_folder where folder_id = "
                        + folderId + ")) and delivery_start_date <= ?"
                , new String[]{DateTimeUtil.toStringInTimeZone(DateTimeUtil.getCurrentDate(),
                        "yyyy-MM-dd HH:mm:ss", "GMT")}
                , ContentDto.class
        );
    }

    /**
     * Returns true when at least one row changed, so an unknown contentId gives false.
     */
    public boolean updateUnAuthorizedFlg(long contentId,boolean isUnAuthorized){
        String sql = "update " + "t_content" + " set " + "unauthorized_content_flg" + " = ? " + "where " +
                "content_id" + "= ?";
        return update(sql,new Object[] {isUnAuthorized,contentId}) > 0;

    }

    /**
     * コンテンツグループ存在チェック
     * @param groupId コンテントグループID
     * @return boolean true=存在する false=存在しない
     */
    public boolean isExistGroup(int groupId) {
        // Only the number of rows is used. The m_group rows are mapped through ContentDto solely
        // to be counted, and any row with the id gives true.
        List<ContentDto> list = rawQueryGetDtoList(
                "select * from m_group where group_id = " +
                        groupId,
                null, ContentDto.class
        );
        return list.size() > 0;
    }

    /**
     * カテゴリ存在チェック
     * @param categoryId Category ID
     * @return boolean true=存在する false=存在しない
     */
    public boolean isExistCategory(int categoryId) {
        // Same check as isExistGroup, against m_category.
        List<ContentDto> list = rawQueryGetDtoList(
                "select * from m_category where category_id = " +
                       categoryId,
                null, ContentDto.class
        );
        return list.size() > 0;
    }

    /**
     * Method for check existing or not existing My Folder ID
     * @param folderId My Folder ID
     * @return boolean true=存在する false=存在しない
     */
    public boolean isExistMyFolder(int folderId) {
        // Same check as isExistGroup, against t_folder.
        List<ContentDto> list = rawQueryGetDtoList(
                "select * from t_folder where folder_id = " +
                        folderId,
                null, ContentDto.class
        );
        return list.size() > 0;
    }

    /**
     * Makes LIKE wildcards in a keyword match literally. Each % becomes \% and each _ becomes \_,
     * because the replacement "\\\\%" is a literal backslash followed by %. For example, "50%_off"
     * becomes "50\%\_off". This pairs with the ESCAPE clause that generateGetcontentQuery puts
     * after each keyword LIKE. A null key throws a NullPointerException at the first indexOf.
     */
    private String changeEscapeToNormal(String key) {
        if(key.indexOf("%") != -1){
            key = key.replaceAll(Pattern.quote("%") , "\\\\%");
        }
        if(key.indexOf("_") != -1){
            key = key.replaceAll(Pattern.quote("_") , "\\\\_");
        }
        return key;
    }

    /**
     * コンテンツリストを取得する。
     *
     * @param dto 取得条件
     * @return List<ContentDto> コンテンツ
     */
    public List<ContentDto> getContents(ContentSearchDto dto) {
        // Java evaluates arguments left to right, so the query is built first. That step may
        // overwrite dto.sortDirection, which the argument builder does not read.
        return rawQueryGetDtoList(generateGetcontentQuery(dto), generateGetContentArguments(dto), ContentDto.class);
    }

    /**
     * Collects bound values in the order their markers appear in generateGetcontentQuery. Keywords
     * for a FullText or Memo join come first because those joins precede WHERE, then grouping ids,
     * then Title or Tag keywords, then the LIMIT and OFFSET values. The current-time cutoff and
     * the content types are written into the SQL text and take no value here.
     */
    private String[] generateGetContentArguments(ContentSearchDto dto) {
        // コンテンツ取得パラメータ設定
        List<String> paramList = new ArrayList<String>();
        switch (dto.contentGroupingType) {
            case Folder:
                // Folder id "0" stands for the unassigned folder. The query handles it with a NOT
                // IN clause that has no marker, so no value is added for it.
                if ((dto.contentGroupingId != null) && (!"0".equals(dto.contentGroupingId.toString()))) {
                    paramList.add(StringUtil.toString(dto.contentGroupingId));
                }

                break;
            case Category:
            case Group:
            case Publisher:
                // Example: grouping type Category, grouping id 5, FullText with keywords
                // ["a","b"], listCount 20 and startContent 40. This builds
                // ["%a%","%b%","5","20","40"]. Each keyword is escaped and wrapped in % for a
                // substring match.
                if (!dto.isOnlineSearched) {
                    //全文検索を行う場合の検索キーワードを設定
                    if (dto.searchDivisionType != null && !StringUtil.isNullOrWhiteSpace(dto.searchKeyword)) {
                        if (dto.searchDivisionType.equals(SearchDivisionType.FullText)
                                || dto.searchDivisionType.equals(SearchDivisionType.Memo)) {
                            for (String key : dto.searchKeywordList) {
                                paramList.add("%" + changeEscapeToNormal(key) + "%");
                            }
                        }
                    }
                }

                // Targeting content list default 取得条件
                if (dto.contentGroupingId != null) {
                    // For Category and Group this fills the single "= ?" on the relation id. For
                    // Publisher the query has two markers, site_id then contract_id, which this
                    // value and the contentSubGroupingId below fill in that order.
                    paramList.add(StringUtil.toString(dto.contentGroupingId));
                }

                // Targeting content list default 取得条件
                if (dto.contentSubGroupingId != null) {
                    paramList.add(StringUtil.toString(dto.contentSubGroupingId));
                }

                // Title and Tag conditions are appended after the grouping condition in the WHERE
                // clause, so their values follow the grouping ids.
                if (!dto.isOnlineSearched) {
                    if (dto.searchDivisionType != null && !StringUtil.isNullOrWhiteSpace(dto.searchKeyword)) {
                        switch (dto.searchDivisionType) {
                            case Title:
                                for (String key : dto.searchKeywordList) {
                                    paramList.add("%" + changeEscapeToNormal(key) + "%");
                                }
                                break;
                            case Tag:
                                // The tag keyword is used whole, not split into searchKeywordList,
                                // and is not passed through changeEscapeToNormal. The tag
                                // condition in the query has no ESCAPE clause.
                                paramList.add("%" + dto.searchKeyword + "%");
                                break;
                        }
                    }
                }
                break;
            default:
                // Other grouping types add no grouping marker, so only keyword values go in.
                // Title, FullText and Memo give one value per keyword, and Tag gives one value in
                // total.
                if (!dto.isOnlineSearched) {
                    //全文検索を行う場合の検索キーワードを設定
                    if (dto.searchDivisionType != null && !StringUtil.isNullOrWhiteSpace(dto.searchKeyword)) {
                        switch (dto.searchDivisionType) {
                            case Title:
                            case FullText:
                            case Memo:
                                for (String key : dto.searchKeywordList) {
                                    paramList.add("%" + changeEscapeToNormal(key) + "%");
                                }
                                break;
                            case Tag:
                                paramList.add("%" + dto.searchKeyword + "%");
                                break;
                        }
                    }
                }
                break;
        }
        // ページング設定
        if (dto.listCount > 0) {
            paramList.add(StringUtil.toString(Integer.valueOf(dto.listCount)));
            paramList.add(StringUtil.toString(Integer.valueOf(dto.startContent)));
        }

        String[] result = new String[paramList.size()];
        return paramList.toArray(result);
    }

    /**
     * Builds the search SQL in this order: the select from t_content under alias tc, an optional
     * relation join chosen by grouping type, the reader-only t_content_id_conv join, an online or
     * keyword join, then WHERE with the download filter and delivery cutoff. After that come the
     * content-type, grouping and keyword conditions, then ORDER BY and optional paging. Any marker
     * added or moved here needs the same change in generateGetContentArguments.
     */
    private String generateGetcontentQuery(ContentSearchDto dto) {
        // コンテンツ取得SQL生成
        StringBuffer sql = new StringBuffer();
        // short_url comes from tcic, which is joined only in the reader environment further down.
        if (ABVEnvironment.getInstance().isReader) {
            sql.append(" SELECT tc.*, short_url ");
        } else {
            sql.append(" SELECT tc.* ");
        }
        sql.append("   FROM ( ");
        sql.append("         SELECT * ");
        sql.append("           FROM t_content ");
        sql.append("         ) AS tc ");
        // These joins are LEFT OUTER, so contents without relation rows stay in the result. The
        // unassigned-folder case depends on this because it tests rcf.folder_id = 0 on the joined
        // row. The grouping conditions added later narrow the rows down.
        switch (dto.contentGroupingType) {
            case Folder:
                sql.append("   LEFT OUTER JOIN r_content_folder AS rcf ");
                sql.append("     ON tc.content_id = rcf.content_id ");
                break;
            case Category:
                sql.append("   LEFT OUTER JOIN r_content_category AS rcc ");
                sql.append("     ON tc.content_id = rcc.content_id ");
                break;
            case Group:
                sql.append("   LEFT OUTER JOIN r_content_group AS rcg ");
                sql.append("     ON tc.content_id = rcg.content_id ");
                break;
            default:
                break;
        }

        // The Publisher conditions on tcic.site_id and tcic.contract_id refer to this alias, so
        // they only work when this join is present.
        if (ABVEnvironment.getInstance().isReader) {

            sql.append("   LEFT OUTER JOIN t_content_id_conv AS tcic ");
            sql.append("     ON tc.content_id = tcic.content_id ");

        }

        // An online search keeps only contents listed in t_content_server_searched. Every local
        // keyword join and condition is skipped, as is the downloaded filter below.
        if (dto.isOnlineSearched) {
            sql.append("  INNER JOIN t_content_server_searched AS tcss ");
            sql.append("     ON tc.content_id = tcss.content_id ");
        } else {

            if (dto.searchDivisionType != null && !StringUtil.isNullOrWhiteSpace(dto.searchKeyword)) {
                switch (dto.searchDivisionType) {
                    case Tag:
                        sql.append("  INNER JOIN t_content_tag AS tct ");
                        sql.append("     ON tc.content_id = tct.content_id ");
                        break;
                    case FullText:
                        // A derived table of content ids with at least one matching page. GROUP BY
                        // content_id gives one row per content, so several matching pages do not
                        // repeat it in the join. With keywords ["a","b"] and serchType "OR" this
                        // produces "page_text LIKE ? ESCAPE '\' OR page_text LIKE ? ESCAPE '\'".
                        // Any other serchType uses AND, which requires both words on the same page
                        // row.
                        sql.append("  INNER JOIN ( ");
                        sql.append("        SELECT content_id ");
                        sql.append("          FROM t_content_page ");
                        sql.append("         WHERE page_text LIKE ? ");
                        // "\\" in Java source is one backslash, so this emits ESCAPE '\', which
                        // matches the escapes inserted by changeEscapeToNormal.
                        sql.append(" ESCAPE '" + "\\" + "'");
                        for (int i = 1; i < dto.searchKeywordList.size(); i++) {
                            if (dto.serchType.equals("OR")) {
                                sql.append(" OR page_text LIKE ? ");
                            } else {
                                sql.append(" AND page_text LIKE ? ");
                            }
                            sql.append(" ESCAPE '" + "\\" + "'");
                        }
                        sql.append("         GROUP BY content_id ");
                        sql.append("      ) AS tcp ");
                        sql.append("     ON tc.content_id = tcp.content_id ");
                        break;
                    case Memo:
                        // Same derived-table pattern as FullText, over t_content_memo. With AND
                        // every keyword must occur in the same memo row.
                        sql.append("  INNER JOIN ( ");
                        sql.append("        SELECT content_id ");
                        sql.append("          FROM t_content_memo ");
                        sql.append("         WHERE memo LIKE ? ");
                        sql.append(" ESCAPE '" + "\\" + "'");
                        for (int i = 1; i < dto.searchKeywordList.size(); i++) {
                            if (dto.serchType.equals("OR")) {
                                sql.append(" OR memo LIKE ? ");
                            } else {
                                sql.append(" AND memo LIKE ? ");
                            }
                            sql.append(" ESCAPE '" + "\\" + "'");
                        }
                        sql.append("         GROUP BY content_id ");
                        sql.append("      ) AS tcm ");
                        sql.append("     ON tc.content_id = tcm.content_id ");
                        break;
                }
            }
        }

        // "WHERE 1 = 1" is always true, so every later condition can start with AND whether or not
        // a download filter is applied.
        if (dto.isOnlineSearched) {
            sql.append("  WHERE 1 = 1 ");
        } else {
            // A null downloaded value means no download filter. True and false become
            // downloaded_flg = 1 and downloaded_flg = 0.
            if (dto.downloaded == null) {
                sql.append("  WHERE 1 = 1 ");
            }
            else {
                if (dto.downloaded) {
                    // DB定義のBooleanの定義はINTEGERのため、0もしくは1でクエリを行う
                    sql.append("  WHERE tc.downloaded_flg = 1 ");
                } else {
                    sql.append("  WHERE tc.downloaded_flg = 0 ");
                }
            }
        }

        // The cutoff is written into the text as a double-quoted literal rather than a marker, so
        // it needs no entry in the argument list. The GMT text compares correctly with the stored
        // UTC dates.
        sql.append(" and tc.delivery_start_date <= ");
        sql.append("\"");
        sql.append(DateTimeUtil.toStringInTimeZone(DateTimeUtil.getCurrentDate(),
                "yyyy-MM-dd HH:mm:ss", "GMT"));
        sql.append("\"");
        sql.append(" ");

        // Example: contentTypes {"html","movie"} yields IN ("html","movie","PDF",''). "PDF" and
        // the empty string are always added whenever a filter is given. A null or empty array adds
        // no type filter at all.
        if (dto.contentTypes != null && dto.contentTypes.length > 0) {

            sql.append("    AND tc.content_type IN (");

            for (int i = 0; i < dto.contentTypes.length; i++) {
                sql.append("\"");
                sql.append(dto.contentTypes[i]);
                sql.append("\"");
                if (i != dto.contentTypes.length - 1) {
                    sql.append(",");
                }
            }
            sql.append(",\"PDF\",'') ");
        }

        switch (dto.contentGroupingType) {
            case Folder:

                //「未設定」フォルダを特別扱いするための対応
                if ((dto.contentGroupingId != null) && "0".equals(dto.contentGroupingId.toString())) {
                    sql.append("     AND ( tc.content_id NOT IN( SELECT content_id FROM r_content_folder ) OR  rcf.folder_id = 0 )");

                } else if (dto.contentGroupingId != null) {

                    sql.append("    AND rcf.folder_id = ? ");
                }
                break;
            case Category:
                if (dto.contentGroupingId != null) {
                    // LIMIT 1 makes the subquery yield one relation id even if several m_category
                    // rows share the category_id. The Group case below does the same with m_group.
                    sql.append("    AND rcc.category_relation_id = (SELECT category_relation_id FROM m_category WHERE category_id = ? LIMIT 1 ) ");
                }
                break;
            case Group:
                if (dto.contentGroupingId != null) {
                    sql.append("    AND rcg.group_relation_id = (SELECT group_relation_id FROM m_group WHERE group_id = ? LIMIT 1 ) ");
                }
                break;
            case Publisher:
                if (dto.contentGroupingId != null) {
                    // Two markers for a single grouping type. The argument builder supplies
                    // contentGroupingId and then contentSubGroupingId for them.
                    sql.append("    AND tcic.site_id = ? AND tcic.contract_id = ? ");
                }

                break;
            default:
                break;
        }

        if (!dto.isOnlineSearched) {
            if (dto.searchDivisionType != null && !StringUtil.isNullOrWhiteSpace(dto.searchKeyword)) {
                switch (dto.searchDivisionType) {
                    // Title search adds one LIKE per keyword, joined by OR when serchType is "OR"
                    // and by AND otherwise. Each LIKE carries the backslash ESCAPE clause.
                    case Title:
                        sql.append("    AND tc.content_name LIKE ? ");
                        sql.append(" ESCAPE '" + "\\" + "'");
                        for (int i = 1; i < dto.searchKeywordList.size(); i++) {
                            if (dto.serchType.equals("OR")) {
                                sql.append(" OR tc.content_name LIKE ? ");
                            } else {
                                sql.append(" AND tc.content_name LIKE ? ");
                            }
                            sql.append(" ESCAPE '" + "\\" + "'");
                        }
                        break;
                    case Tag:
                        // Matches against tct, which was inner-joined above only for a Tag search
                        // with a non-blank keyword. That is the same condition that guards this
                        // branch.
                        sql.append("    AND tct.tag_name LIKE ? ");
                        break;
                }
            }
        }

        // Each sorting type picks one column. A null or unlisted type falls back to
        // delivery_start_date and writes DESC into dto.sortDirection, so the caller's dto is
        // changed as a side effect.
        if (dto.contentSortingType != null) {
            switch (dto.contentSortingType) {
                case ContentName:
                    sql.append("  ORDER BY tc.content_name ");
                    break;
                case ContentNameKana:
                    sql.append("  ORDER BY tc.content_name_kana ");
                    break;
                case DeliveryStartDate:
                    sql.append("  ORDER BY tc.delivery_start_date ");
                    break;
                case DownloadDate:
                    sql.append("  ORDER BY tc.download_end_date ");
                    break;
                case ReadingCount:
                    sql.append("  ORDER BY tc.reading_count ");
                    break;
                case ReadingDate:
                    sql.append("  ORDER BY tc.reading_date ");
                    break;
                case ContentSize:
                    sql.append("  ORDER BY tc.content_size ");
                    break;
                case ContentId:
                    sql.append("  ORDER BY tc.contract_content_id ");
                    break;
                default:
                    sql.append("  ORDER BY tc.delivery_start_date ");
                    dto.sortDirection = SortDirection.DESC;
                    break;
            }
        } else {
            sql.append("  ORDER BY tc.delivery_start_date ");
            dto.sortDirection = SortDirection.DESC;
        }
        sql.append(" ");
        // When no direction is set, the sort is descending.
        if (dto.sortDirection != null) {
            sql.append(dto.sortDirection.direction());
        } else {
            sql.append(SortDirection.DESC.direction());
        }
        sql.append(" ");

        // ページング設定

        if (dto.listCount > 0) {
            // These markers are the last in the query and are filled by the final two values from
            // generateGetContentArguments.
            sql.append("   LIMIT ?  OFFSET ? ");
        }
        sql.append(" ");

        // Logs only the SQL at verbose level. Bound values are not included in this line.
        Logger.v(TAG, "sql=%s", sql);


        return sql.toString();
    }

    /**
     * コンテンツを1件取得する。
     *
     * @param contentId 取得条件
     * @return ContentDto コンテンツ
     */
    public ContentDto getContent(long contentId) {
        // Looks up a single content by id. isExist treats a null result as meaning the id is
        // absent.
        return rawQueryGetDto("select * from t_content where content_id=?"
                        , new String[]{contentId + ""}
                        , ContentDto.class);
    }

    public boolean isExist(long contentId) {
        // Loads and maps the whole row. exists() answers the same question with a count.
        return getContent(contentId) != null;
    }

    public void insertContent(ContentDto content) {
        // Inserts the 44 listed columns, starting with content_id. getInsertValues must return
        // values in exactly this column order. Columns outside the list, such as detail_page_num,
        // price, purchase_state, status and the download progress columns, are not set by this
        // statement.
        insert("insert into t_content ("
                        + "content_id, "
                        + "content_name, "
                        + "content_name_kana, "
                        + "content_detail, "
                        + "all_page_num, "
                        + "orientation, "
                        + "updated_flg, "
                        + "downloaded_flg, "
                        + "downloading_flg, "
                        + "meta_version, "
                        + "resource_version, "
                        + "delivery_start_date, "
                        + "delivery_end_date, "
                        + "favorite_flg, "
                        + "content_protected_flg, "
                        + "thumbnail_normal_path, "
                        + "thumbnail_big_path, "
                        + "page_path, "
                        + "resource_path, "
                        + "content_groups, "
                        + "new_flg, "
                        + "contract_content_id, "
                        + "reading_date, "
                        + "last_viewed_page, "
                        + "content_size, "
                        + "reading_count, "
                        + "content_type, "
                        + "last_delivery_date, "
                        + "content_alert_level, "
                        + "content_alert_message, "
                        + "pdf_send_mail_flg, "
                        + "print_flg, "
                        + "hide_flg, "
                        + "share_url, "
                        + "reader_share_flg, "
                        + "disable_auto_dl, "

                        + "pay_flg, "
                        + "product_id, "

                        + "delivery_type, "
                        + "signage, "
                        + "disable_swipe, "

                        + "signage_disable_dl, "

                        + "unauthorized_content_flg, "
                        + "common_content_flg)"
                        + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                , content.getInsertValues());
    }

    /**
     * When includeDet is true, the content's category, group and tag relation rows are deleted
     * before the row is updated. This method opens no transaction, and the number of deleted rows
     * does not affect the result.
     */
    public boolean updateContent(ContentDto content, boolean includeDet) {
        long result = 0;
        String[] relParam = new String[]{content.contentId + ""};

        if (includeDet) {
            // 物理削除対象関連テーブル
            // r_content_category
            delete("r_content_category",
                    "content_id=?",
                    relParam);
            // r_content_group
            delete("r_content_group",
                    "content_id=?",
                    relParam);
            // t_content_tag
            delete("t_content_tag",
                    "content_id=?",
                    relParam);
        }

        // getUpdateValues must supply the 44 column values in this order followed by the content
        // id for the where clause. Returns true only when the row exists and changed. Columns such
        // as detail_page_num, download_progress, downloaded_bytes, download_end_date,
        // unauthorized_content_flg, price and the purchase fields are left untouched.
        result = update("update t_content set "
                        + "content_name=?, "
                        + "content_name_kana=?, "
                        + "content_detail=?, "
                        + "all_page_num=?, "
                        + "orientation=?, "
                        + "updated_flg=?, "
                        + "downloaded_flg=?, "
                        + "downloading_flg=?, "
                        + "meta_version=?, "
                        + "resource_version=?, "
                        + "delivery_start_date=?, "
                        + "delivery_end_date=?, "
                        + "favorite_flg=?, "
                        + "content_protected_flg=?, "
                        + "thumbnail_normal_path=?, "
                        + "thumbnail_big_path=?, "
                        + "page_path=?, "
                        + "resource_path=?, "
                        + "content_groups=?, "
                        + "new_flg=?, "
                        + "contract_content_id=?,"
                        + "reading_date=?, "
                        + "last_viewed_page=?, "
                        + "content_size=?, "
                        + "reading_count=?, "
                        + "content_type=?, "
                        + "last_delivery_date=?, "
                        + "content_alert_level=?, "
                        + "content_alert_message=?, "
                        + "pdf_send_mail_flg=?, "
                        + "print_flg=?, "
                        + "hide_flg=?, "
                        + "share_url=?, "
                        + "reader_share_flg=?, "
                        + "disable_auto_dl=?, "

                        + "pay_flg=?, "
                        + "product_id=?, "

                        + "delivery_type=?, "
                        + "signage=?, "
                        + "disable_swipe=?, "
                        + "download_start_date=?, "
                        + "status=?, "
                        + "signage_disable_dl=?, "
                        + "common_content_flg=? "
                        + "where content_id=?"
                , content.getUpdateValues());

        return result > 0;
    }

    public boolean updateContent(long contentId, int detailPageNum, String pagePath) {
        // Stores the page count and page path and clears new_flg in the same statement.
        long result = update("update t_content set "
                        + "detail_page_num=?, "
                        + "page_path=?, "
                        + "new_flg=0"
                        + " where content_id=?"
                , new Object[]{detailPageNum, pagePath, contentId});
        return result > 0;
    }

    public boolean updateContentNewFlg(long contentId, boolean newFlg) {
        // Sets or clears new_flg for one content; returns false for an unknown id.
        long result = update("update t_content set "
                        + "new_flg=?"
                        + " where content_id=?"
                , new Object[]{newFlg, contentId});
        return result > 0;
    }

    /**
     * Canceled and Failed clear the downloading flag, progress and byte count. Succeeded sets
     * downloaded_flg to 1 and clears downloading_flg. Any other status only sets downloading_flg
     * to 1. For example, Succeeded for content 7 marks it downloaded and then sets its queue
     * status to Succeeded.type().
     */
    public boolean updateContent(long contentId, DownloadStatusType downloadStatus) {
        long result;
        switch (downloadStatus) {
            case Canceled:
            case Failed:
                result = update("update t_content set "
                                + "downloading_flg=0, "
                                + "download_progress=null, "
                                + "downloaded_bytes=null"
                                + " where content_id=?"
                        , new Object[]{contentId});
                break;
            case Succeeded:
                result = update("update t_content set "
                                + "downloaded_flg=1, "
                                + "downloading_flg=0"
                                + " where content_id=?"
                        , new Object[]{contentId});

                break;
            default:
                result = update("update t_content set "
                                + "downloading_flg=1"
                                + " where content_id=?"
                        , new Object[]{contentId});

                break;
        }
        // The queue status is written only when the content row changed. The return value then
        // reflects the queue update, so it is false both for an unknown content and for a content
        // with no t_content_download_queue row.
        if (result > 0) {
            result = update("update t_content_download_queue set status=? where content_id=?",new Object[]{downloadStatus.type(),contentId});
        }
        return result > 0;
    }

    public boolean updateDownload(ContentDto content) {
        long result = 0;

        // Copies all the download state fields from the DTO in one statement, so any field left
        // unset on the DTO overwrites the stored value.
        result = update("update t_content set "
                        + "downloading_flg=?, "
                        + "downloaded_flg=?, "
                        + "updated_flg=?, "
                        + "download_progress=?, "
                        + "download_start_date=?, "
                        + "download_end_date=?, "
                        + "downloaded_bytes=?, "
                        + "status=?"
                        + " where content_id=?"
                , new Object[]{content.downloadingFlg, content.downloadedFlg, content.updatedFlg
                        , content.downloadProgress, content.downloadStartDate, content.downloadEndDate
                        , content.downloadedBytes, content.status, content.contentId});

        return result > 0;
    }

    public boolean updateLogSendFlg(ContentDto content) {
        long result = 0;

        // Stores log_sended_flg for the DTO's content. getSendLog selects rows where this flag is
        // 0 or null.
        result = update("update t_content set "
                        + "log_sended_flg=?"
                        + " where content_id=?"
                , new Object[]{content.logSendedFlg, content.contentId});

        return result > 0;
    }

    public boolean updateContentFavoriteFlg(long contentId, boolean favoriteFlg) {
        // Sets or clears the favorite flag read by getFavorite and getFavoriteContents.
        long result = update("update t_content set "
                        + "favorite_flg=?"
                        + " where content_id=?"
                , new Object[]{favoriteFlg, contentId});
        return result > 0;
    }
    public boolean updateContentReadingDate(Date readingDate, long contentId) {
        // reading_count is incremented by the database in the same statement as the date change. A
        // NULL reading_count stays NULL, because NULL + 1 is NULL in SQL.
        long result = update("update t_content set "
                        + "reading_date=?, "
                        + "reading_count = (reading_count+1)"
                        + " where content_id=?"
                , new Object[]{readingDate, contentId});
        return result > 0;
    }

    public boolean updateLastViewedPage(long contentId, int viewedPage) {
        // Stores the page that getLastViewedPageNum and getReadingContent later return.
        long result = update("update t_content set "
                        + "last_viewed_page=?"
                        + " where content_id=?"
                , new Object[]{viewedPage, contentId});
        return result > 0;
    }

    public boolean updateCommonContentFlg(long contentId, int commonContentFlg) {
        // The flag is passed as an int. isCommonContent and getCommonContent match it only when it
        // equals 1.
        long result = update("update t_content set "
                        + "common_content_flg=?"
                        + " where content_id=?"
                , new Object[]{commonContentFlg, contentId});
        return result > 0;
    }

    public boolean updateForAbkImport(long contentId, String resourcePath) {
        // Marks the content downloaded and points it at the imported resource path without
        // touching the other download columns.
        long result = update("update t_content set "
                        + "downloaded_flg=1, "
                        + "resource_path=?"
                        + " where content_id=?"
                , new Object[]{resourcePath, contentId});
        return result > 0;
    }

    public boolean updateContentPrice(long contentId, String price) {

        // Stores the price as text.
        long result = update("update t_content set "
                        + "price=?"
                        + " where content_id=?"
                , new Object[]{price, contentId});
        return result > 0;
    }

    public boolean updatePurchaseState(long contentId, int purchaseState,String purchasePayload) {

        // Stores the purchase state and the payload as purchase_token for one content.
        long result = update("update t_content set "
                        + "purchase_state=?, "
                        + "purchase_token=?"
                        + " where content_id=?"
                , new Object[]{purchaseState, purchasePayload, contentId});
        return result > 0;
    }

    public boolean updatePurchaseStateBySku(String productId, int purchaseState, String purchasePayload) {

        // Matches by product_id, so every content sharing that product id is updated. Returns true
        // if any row changed.
        long result = update("update t_content set "
                        + "purchase_state=?, "
                        + "purchase_token=?"
                        + " where product_id=?"
                , new Object[]{purchaseState, purchasePayload, productId});
        return result > 0;
    }

    /**
     * Runs in one transaction. Queue, resource, folder, bookmark, memo, marking, tag, page and
     * old-PDF rows are always removed, plus t_content_id_conv in the reader environment. With
     * deleteEntirely it also removes category and group relations, interactive info targeting the
     * content, playlist details and, in the ABookCheck environment, project relations, and then
     * the row itself. Otherwise the row stays and its download and reading state is reset.
     */
    public void deleteContent(Long contentId, boolean deleteEntirely ) {
        String[] relParam = new String[]{contentId + ""};

        try {
            beginTransaction();

            // The download queue and resource rows go first and are removed in both modes.
            delete("t_content_download_queue", "content_id=?", relParam); //t_content_download_queue
            delete("t_content_resource", "content_id=?", relParam); //t_content_resource

            // 物理削除対象関連テーブル
            // r_content_folder
            delete("r_content_folder", "content_id=?", relParam);

            // t_content_bookmark
            delete("t_content_bookmark", "content_id=?", relParam);

            // t_content_memo
            delete("t_content_memo", "content_id=?", relParam);

            // t_content_marking
            delete("t_content_marking", "content_id=?", relParam);
            // t_content_tag
            delete("t_content_tag", "content_id=?", relParam);

            // t_content_page
            delete("t_content_page", "content_id=?", relParam);

            // t_content_old_pdf
            delete("t_content_old_pdf", "content_id=?", relParam);

            // t_content_id_conv

            if ( ABVEnvironment.getInstance().isReader ) {
                // t_content_id_conv is removed only in the reader environment, which is also where
                // the search joins it.
                delete("t_content_id_conv", "content_id=?", relParam);
            }

            // 全ての関連を削除する場合の処理
            if (deleteEntirely) {
                // r_content_category
                delete("r_content_category", "content_id=?", relParam);

                // r_content_group
                delete("r_content_group", "content_id=?", relParam);

                // t_interactive_info
                delete("t_interactive_info", "dst_content_id=?", relParam);

                // playlist_detail
                getDao(PlaylistDetailDao.class).deleteByContentId(contentId);

                // r_project_content
                if ( ABVEnvironment.getInstance().isABookCheck() ) {
                    // Project relations are removed only in the ABookCheck environment. The
                    // t_content row itself is deleted next.
                    delete("r_project_content", "content_id=?", relParam); //r_project_content
                }

                // t_content
                delete("t_content", "content_id=?", relParam);

            } else {
                // 全ての関連を削除しない場合の処理
                // t_content
                update("update "
                                + "t_content"
                                + " set "
                                + "updated_flg" + "=" + "0, "
                                + "downloaded_flg" + "=" + "0, "
                                + "downloading_flg" + "=" + "0, "
                                + "new_flg" + "=" + "0, "
                                + "reading_count" + "=" + "0, "
                                + "reading_date" + "=" + "null, "
                                + "disable_auto_dl" + "=" + "1, "
                                + "download_progress" + "=" + "null, "
                                + "download_start_date" + "=" + "null, "
                                + "download_end_date" + "=" + "null, "
                                + "downloaded_bytes" + "=" + "null, "
                                + "log_sended_flg" + "=" + "null"
                                + " where "
                                + "content_id" + "=?"
                        , relParam );

            }
            // In the keep-row mode the row is left with downloaded, downloading, updated and new
            // flags at 0, reading_count at 0, reading and download dates and progress nulled,
            // log_sended_flg null and disable_auto_dl set to 1. All the work in either mode is
            // committed together here.
            commit();

            Logger.i(TAG, "[deleteContent]:contentId="+contentId );

        } catch (Exception e) {
            // Any failure undoes every delete and update from this call. The exception is then
            // rethrown wrapped in a RuntimeException.
            rollback();
            Logger.e("deleteContent failed.", e);
            throw new RuntimeException(e);
        }
    }

    public void deleteContentLog(Long contentId) {
        // Removes the content's page-reading, object and reading log rows in one transaction. On
        // failure it rolls back and rethrows wrapped in a RuntimeException.
        String[] relParam = new String[]{contentId + ""};

        try {
            beginTransaction();

            delete("l_content_page_reading_log", "content_id=?", relParam); //l_content_page_reading_log
            delete("l_content_object_log", "content_id=?", relParam); //l_content_object_log
            delete("l_content_reading_log", "content_id=?", relParam); //l_content_reading_log

            commit();
        } catch (Exception e) {
            rollback();
            Logger.e("deleteContentLong failed.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * コンテンツお気に入り情報取得処理
     * @param contentId コンテンツID
     * @return お気に入り true=登録 false=未登録
     */
    public boolean getFavorite(long contentId) {

        // Counts rows with the id and favorite_flg = 1. An unknown id counts 0 and gives false.
        String sql = "select COUNT(content_id) AS content_count from t_content where " +
                "content_id=?" +
                " AND favorite_flg"
                + "=1";
        int count = rawQueryGetInt(sql
                , new String[]{contentId + ""});

        return count > 0;
    }

    public boolean exists(long contentId) {

        // Counts matching rows instead of loading and mapping the whole row as isExist does.
        String sql = "select count(content_id)"
                + " from t_content"
                + " where content_id=?";
        int count = rawQueryGetInt(sql
                , new String[]{contentId + ""});

        return count > 0;
    }

    public List<ContentDto> getDownloadedContents() {
        // Returns every downloaded content with no ordering and no delivery-date cutoff.
        return rawQueryGetDtoList("select * from t_content where downloaded_flg=1"
                , null
                , ContentDto.class);
    }

    public List<ContentDto> getContentsNotInFolder(int folderId) {
        // Lists downloaded contents that have no relation to the given folder. The folder id is
        // bound as text.
        return rawQueryGetDtoList("select * from t_content where downloaded_flg=1"
                        + " and content_id"
                        + " not in (select content_id"
                        + " from r_content_folder"
                        + " where folder_id = ?)"
                , new String[]{Integer.toString(folderId)}
                , ContentDto.class);
    }

    /**
     * Lists read contents for "my data" in the chosen order. The constant columns '' AS content
     * and 'readingdate' AS item let convertToMyData fill those fields. The type filter and sorting
     * work as in generateGetcontentQuery, except that a fallback to DESC only changes the local
     * sortDirection parameter.
     */
    public List<MydataDto> getAllMyDataList(ContentSortingType sortingType,
                                            SortDirection sortDirection, String[] mimeTypes) {
        // コンテンツ取得SQL生成
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT * ");
        sql.append("      , '' AS content ");
        sql.append("      , 'readingdate' item ");
        sql.append(" FROM t_content tc ");
        sql.append("WHERE reading_date is not null ");

        if (mimeTypes != null && mimeTypes.length > 0) {

            sql.append("    AND tc.content_type IN (");

            for (int i = 0; i < mimeTypes.length; i++) {
                sql.append("\"");
                sql.append(mimeTypes[i]);
                sql.append("\"");
                if (i != mimeTypes.length - 1) {
                    sql.append(",");
                }
            }
            sql.append(",\"PDF\",'') ");
        }

        if (sortingType != null) {
            switch (sortingType) {
                case ContentName:
                    sql.append("  ORDER BY tc.content_name ");
                    break;
                case ContentNameKana:
                    sql.append("  ORDER BY tc.content_name_kana ");
                    break;
                case DeliveryStartDate:
                    sql.append("  ORDER BY tc.delivery_start_date ");
                    break;
                case DownloadDate:
                    sql.append("  ORDER BY tc.download_end_date ");
                    break;
                case ReadingCount:
                    sql.append("  ORDER BY tc.reading_count ");
                    break;
                case ReadingDate:
                    sql.append("  ORDER BY tc.reading_date ");
                    break;
                case ContentSize:
                    sql.append("  ORDER BY tc.content_size ");
                    break;
                case ContentId:
                    sql.append("  ORDER BY tc.contract_content_id ");
                    break;
                default:
                    sql.append("  ORDER BY tc.delivery_start_date ");
                    sortDirection = SortDirection.DESC;
                    break;
            }
        } else {
            sql.append("  ORDER BY tc.delivery_start_date ");
            sortDirection = SortDirection.DESC;
        }

        sql.append(" ");

        if (sortDirection != null) {
            sql.append(sortDirection.direction());
        } else {
            sql.append(SortDirection.DESC.direction());
        }
        sql.append(" ");
        Logger.v(TAG, "sql=%s", sql);

        // Runs the built SQL with no bound values, since every value here is written into the
        // text.
        return rawQueryGetMyDataDtoList(sql.toString(), null);
    }

    public List<MydataDto> getMyDataList(long contentId) {
        // Returns at most the one row for this id, and only if it has been read. The aliases put
        // the normal thumbnail path into content, reading_date into insert_date and
        // contract_content_id into page_num.
        return rawQueryGetMyDataDtoList("select content_id, content_name, thumbnail_normal_path AS content"
                        + ", reading_date as insert_date, contract_content_id as page_num"
                        + ", reading_count, reading_date"
                        + ", 'readingdate' item"
                        + " from t_content tc"
                        + " where tc.reading_date is not null and tc.content_id = ? order by " +
                        "tc.content_name, tc.reading_date"
                , new String[]{contentId + ""}
        );
    }

    /**
     * Runs the SQL on the inherited connection's database and maps each row through
     * convertToMyData. It returns an empty list when no rows match. The cursor is closed in
     * finally, so it is released even if the query or the mapping throws.
     */
    private List<MydataDto> rawQueryGetMyDataDtoList(String sql, String[] selectionArgs) {
        // コンテンツを検索して返す

        SQLiteDatabase db = dbConn.getDatabase();
        Cursor c = null;
        try {
            List<MydataDto> list = new ArrayList<MydataDto>();
            // Joining the arguments for the log costs work, so it is done only when verbose
            // logging is on.
            if (Logger.isVerboseEnabled()) {
                Logger.v(TAG, "%s [%s]", sql, join(selectionArgs));
            }
            c = db.rawQuery(sql, selectionArgs);
            while (c.moveToNext()) {
                MydataDto dto = convertToMyData(c);
                list.add(dto);
            }
            return list;
        } finally {
            if (c != null)
                c.close();
        }
    }

    public List<MydataDto> getReadingContent() {
        // Reading history, most recent first. Here page_num carries last_viewed_page and content
        // is always empty.
        return rawQueryGetMyDataDtoList("select content_id, content_name, '' content"
                        + ", reading_date as insert_date, last_viewed_page as page_num, "
                        + "'readingdate' item"
                        + " from t_content tc"
                        + " where tc.reading_date is not null order by tc.reading_date desc"
                , null
        );
    }

    public void removeReadingContent(long contentId) {
        // Takes a content out of the reading lists by nulling reading_date. reading_count and
        // last_viewed_page are left as they are.
        update("update t_content set reading_date = null"
                        + " where content_id =  ?"
                , new Object[]{contentId});
    }

    public int getLastViewedPageNum(long contentId) {
        // The id is concatenated into the text, so no values are bound. The inherited
        // rawQueryGetInt decides what comes back when no row matches.
        return rawQueryGetInt("select last_viewed_page from t_content" +
                " where content_id = " + contentId
                , null);
    }

    public List<ContentDto> getUndeliverableDeleteContent(String lastSyncDate) {
        // Finds contents whose delivery ended before lastSyncDate and whose site and contract,
        // taken from t_content_id_conv, are marked 'Y' for undeliverable_delete in m_contract. The
        // dates are compared as text, so lastSyncDate needs the "yyyy-MM-dd HH:mm:ss" layout for
        // the comparison to follow time order.
        return rawQueryGetDtoList("select * from t_content"
                        + " where delivery_end_date<?"
                        + " and content_id"
                        + " in (select content_id"
                        + " from t_content_id_conv a"
                        + " inner join m_contract b"
                        + " on a.site_id=b.site_id"
                        + " and a.contract_id=b.contract_id"
                        + " where b.undeliverable_delete="
                        + "'Y'"
                        + ")"
                , new String[]{lastSyncDate}
                , ContentDto.class);
    }

    public ContentDto getContentByProductId(String productId) {
        // productId + "" turns a null productId into the text "null", which is then searched for
        // literally.
        return rawQueryGetDto("select * from t_content"
                + " where product_id=?"
                , new String[]{productId + ""}
                , ContentDto.class);
    }

    public ContentDto findNearest(Long startDate) {
        // startDate is in epoch milliseconds and is unboxed, so null throws. Returns the latest
        // content whose delivery started strictly before that moment, formatted in UTC.
        String time = DateTimeUtil.toStringInTimeZone(new Date(startDate), "yyyy-MM-dd HH:mm:ss", "UTC");
        String sql = "select * from t_content where delivery_start_date < ? order by delivery_start_date desc limit 1";
        return rawQueryGetDto(sql, new String[]{time}, ContentDto.class);

    }

    public List<Long> getDownloadedPdf() {
        // Returns only ids of contents that are downloaded, have content_type exactly 'pdf' in
        // lower case, and have signage = 1.
        return rawQueryGetLongList("select content_id from t_content where downloaded_flg=1 and content_type='pdf' and signage=1", null);
    }

    public List<ContentDto> getAllContentDownloaded() {
        // Same rows as getDownloadedContents.
        return rawQueryGetDtoList("select * from t_content where downloaded_flg=1", null, ContentDto.class);
    }
    public List<ContentDto> getUnfinishedDownloadAll(){
        // Finds contents that are not downloaded and whose status is null or one of Waiting,
        // Downloading, Paused, Initializing or Failed. Each status is written into the SQL as a
        // quoted type() value.
        String sql = " select * from t_content where " +
                "downloaded_flg" + "=0" + " and " +
                "(" + "status" + " is null" + " or " + "status" + " " + "IN" + " " +
                "(" + "'"+ DownloadStatusType.Waiting.type()+ "'" + ", " + "'"+ DownloadStatusType.Downloading.type()+ "'" + ", " + "'"+DownloadStatusType.Paused.type() + "'"
                +", "+"'"+DownloadStatusType.Initializing.type()+"'"
                +", "+"'"+DownloadStatusType.Failed.type()+"'"
                +")" + ") ";
        return rawQueryGetDtoList(sql,null,ContentDto.class
        );
    }

    public List<ContentDto> getDownloadWaiting(int dlMaxCount){
        // Narrower than getUnfinishedDownloadAll: only Waiting and Downloading, and at most
        // dlMaxCount rows, with the limit bound as text.
        String sql = " select * from t_content where " +
                "downloaded_flg" + "=0" + " and " +
                "status" + " " + "IN" + " " +
                "(" + "'"+ DownloadStatusType.Waiting.type()+ "'" + ", " + "'"+ DownloadStatusType.Downloading.type()+ "'" + ")" + " limit ? ";
        return rawQueryGetDtoList(sql,new String[] { dlMaxCount+"" },ContentDto.class
        );
    }

    public List<ContentDto> getSendLog() {
        // Lists contents with a download end date whose log flag is 0 or null, the counterpart of
        // updateLogSendFlg.
        return rawQueryGetDtoList("select * from "
                        + "t_content"
                        + " where download_end_date IS NOT NULL"
                        + " AND (log_sended_flg = 0"
                        + " OR log_sended_flg IS NULL"
                        + ")"
                , null
                , ContentDto.class);
    }

    public List<ContentDto> getUpdateOrNotDownloadContent() {
        // Lists contents that are updated or not downloaded, among those with hide_flg = 0.
        String sql = new StringBuffer()
                .append("select ")
                .append("    * ")
                .append("from ")
                .append("    t_content ")
                .append("where ")
                .append("    ( ")
                .append("        updated_flg = 1 ")
                .append("    or  downloaded_flg = 0 ")
                .append("    ) ")
                .append("and hide_flg = 0 ").toString();

        return rawQueryGetDtoList(sql, null, ContentDto.class);
    }

    /**
     * Sets signage_disable_dl to 0 on every row, with no bound values.
     */
    public void clearSignageDisableDl() {
        // signage_disable_dlを一旦0にする
        update("update t_content set signage_disable_dl=0", null);
    }

    public List<ContentDto> getProjectRelatedContent(Long projectId) {

        // A content related to several categories appears once per category because of the inner
        // joins, sorted by category id and then content id descending. Only the selected columns
        // reach convert, so the other DTO fields keep their defaults. Only relations with
        // project_content_flg = 0 are included.
        String sql = new StringBuffer()
                .append(" SELECT ")
                .append("      mc.category_id, ")
                .append("      mc.category_name, ")
                .append("      tc.content_id, ")
                .append("      tc.contract_content_id, ")
                .append("      tc.content_name, ")
                .append("      tc.thumbnail_normal_path, ")
                .append("      tc.updated_flg, ")
                .append("      tc.downloaded_flg, ")
                .append("      tc.downloading_flg, ")
                .append("      tc.new_flg, ")
                .append("      tc.status, ")
                .append("      tc.last_delivery_date ")
                .append("   FROM t_content AS tc ")
                .append("   INNER JOIN r_project_content AS rpc ")
                .append("    ON tc.content_id = rpc.content_id ")

                .append("   INNER JOIN r_content_category AS rcc ")
                .append("     ON rpc.content_id = rcc.content_id ")

                .append("   INNER JOIN m_category AS mc ")
                .append("     ON rcc.category_relation_id = mc.category_relation_id ")
                .append("   WHERE rpc.project_id = ? ")
                .append("    AND rpc.project_content_flg = 0")
                .append("   ORDER BY mc.category_id, tc.content_id DESC ")
                .toString();
        return rawQueryGetDtoList(sql,
                new String[]{projectId + ""},
                ContentDto.class);
    }

    public boolean isProjectRelatedContent(long contentId, long projectId) {
        // Uses the same relation test as getProjectRelatedContent; true when at least one matching
        // row exists.
        String sql = "select count(tc.content_id) from t_content as tc inner join r_project_content as rpc on tc.content_id = rpc.content_id where rpc.project_id = ? and rpc.project_content_flg = 0 and tc.content_id = ?";

        return rawQueryGetInt(sql, new String[]{projectId +"", contentId+""})>0;
    }

    public List<ContentDto> getCommonContent(){
        // Has the same column set and ordering as getProjectRelatedContent but takes contents with
        // common_content_flg = 1 instead of a project. A common content without a category
        // relation is dropped by the inner joins.
        String query = new StringBuilder()
                .append(" SELECT ")
                .append("      mc.category_id, ")
                .append("      mc.category_name, ")
                .append("      tc.content_id, ")
                .append("      tc.contract_content_id, ")
                .append("      tc.content_name, ")
                .append("      tc.thumbnail_normal_path, ")
                .append("      tc.updated_flg, ")
                .append("      tc.downloaded_flg, ")
                .append("      tc.downloading_flg, ")
                .append("      tc.new_flg, ")
                .append("      tc.status, ")
                .append("      tc.last_delivery_date ")
                .append("   FROM t_content AS tc ")

                .append("   INNER JOIN r_content_category AS rcc ")
                .append("     ON tc.content_id = rcc.content_id ")

                .append("   INNER JOIN m_category AS mc ")
                .append("     ON rcc.category_relation_id = mc.category_relation_id ")
                .append("    WHERE tc.common_content_flg = 1")
                .append("   ORDER BY mc.category_id, tc.content_id DESC ")
                .toString();

        return rawQueryGetDtoList(query, null, ContentDto.class);
    }

    public boolean isCommonContent(long contentId){
        // True only when the row exists and its flag equals 1.
        String query =  "select count(content_id) from t_content where content_id=? and common_content_flg = 1";
        return  rawQueryGetInt(query, new String[]{contentId+""}) > 0;
    }
}
