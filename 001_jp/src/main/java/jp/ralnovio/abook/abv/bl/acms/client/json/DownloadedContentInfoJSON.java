/*
 * Reads one content entry of the content-download JSON response into public fields and can copy
 * most of them into a ContentDto. The constructor passes the raw text to AcmsJSONParser, and parse
 * fills the fields from the resulting JSONObject. Each date is taken from its UTC key when that
 * key is present, and otherwise from the server-local key through convertDate. convertToDto makes
 * a new DTO from the fields that parse has set. contentLinks, thumbnailLargeName, pdfPassword and
 * the enquete fields are not copied into the DTO and are only available on this object.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import java.util.Date;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;
import jp.ralnovio.abook.abv.bl.common.util.JsonUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.NumericUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

/**
 * 「コンテンツダウンロード(JSON)」レスポンスでコンテンツの1ファイルを示す情報を持つクラス。
 * <code>
 * {"httpStatus":200,"contentId":"2","categoryId":1,"contentName":"ダウンロードテスト","orientation":0,"thumbnailName":"content_2_thumbnail.png","thumbnailBigName":"content_2_thumbnail_big.png","metaVersion":"1","resourceVersion":"1","tagName":"","version":"0.3.0","errorMessage":"","adapterMenuList":[]}
 * </code>
 */
public class DownloadedContentInfoJSON extends AcmsJSONParser {

    /**
     * Key names looked up in the response object. The three dates each have a plain key and a UTC
     * key, and parse checks the UTC key first.
     */
    public static final String ContentId = "contentId";
    public static final String CategoryId = "categoryId";
    public static final String ContentName = "contentName";
    public static final String ContentNameKana = "contentNameKana";
    public static final String ContentDetail = "contentDetail";
    public static final String DeliveryStartDate = "deliveryStartDate";
    public static final String DeliveryStartDateUTC = "deliveryStartDateUTC";
    public static final String DeliveryEndDate = "deliveryEndDate";
    public static final String DeliveryEndDateUTC = "deliveryEndDateUTC";
    public static final String AllPageNum = "allPageNum";
    public static final String Orientation = "orientation";
    public static final String ThumbnailName = "thumbnailName";
    public static final String ThumbnailBigName = "thumbnailBigName";
    public static final String MetaVersion = "metaVersion";
    public static final String ResourceVersion = "resourceVersion";
    public static final String TagName = "tagName";
    public static final String StrGroupList = "strGroupList";
    public static final String ContentLink = "contentLink";
    public static final String ContentSize = "contentSize";
    public static final String ContractContentId = "contractContentId";
    public static final String ContentType = "contentType";
    public static final String LastDeliveryDate = "lastDeliveryDate";
    public static final String LastDeliveryDateUTC = "lastDeliveryDateUTC";
    public static final String AlertMessageLevel = "alertMessageLevel";
    public static final String AlertMessage = "alertMessage";
    public static final String PdfSendMail = "pdfSendMail";
    public static final String PrintFlg = "printFlg";
    public static final String HideFlg = "hideFlg";
    public static final String ShareUrl = "shareUrl";
    public static final String ReaderShare = "readerShare";
    public static final String PayFlg = "payFlg";
    public static final String ProductIdAndroid = "productIdAndroid";
    public static final String DeliveryType = "deliveryType";
    public static final String Signage = "signage";
    public static final String DisableSwipe = "disableSwipe";
    public static final String BrowserType = "browserType";
    public static final String CommonContentFlg = "commonContentFlg";
    public static final String ThumbnailLargeName = "thumbnailLargeName";
    public static final String PdfPassword = "pdfPassword";
    public static final String EnqueteId = "enqueteId";           //アンケートID
    public static final String ReplyLimit = "replyLimit";              //回答可能回数制限

    public static final String ShowResult = "showResult";              //回答済みにも結果表示
    public static final String SendResult = "sendResult";              //結果メールを送る

    /** コンテンツID */
    public long contentId;
    /** カテゴリID */
    public int categoryId;
    /** コンテンツ名 */
    public String contentName;
    /** コンテンツ名かな */
    public String contentNameKana;
    /** コンテンツ詳細説明 */
    public String contentDetail;
    /** 配信開始日 */
    public Date deliveryStartDate;
    /** 配信終了日 */
    public Date deliveryEndDate;
    /** 総ページ数 */
    public int allPageNum;
    /** 画面向き */
    public int orientation;
    /** サムネイル名 */
    public String thumbnailName;
    /** ビッグサムネイル名 */
    public String thumbnailBigName;
    /** メタデータバージョン */
    public int metaVersion;
    /** リソースバージョン */
    public int resourceVersion;
    /** タグ名 */
    public String[] tags;
    /** 表示許可グループID */
    public int[] groupIds;
    /** コンテンツサイズ */
    public Integer contentSize;
    /** 契約コンテンツID */
    public int contractContentId;
    /** コンテンツ種別 */
    public String contentType;
    /** コンテンツ最終配信日 */
    public Date lastDeliveryDate;
    /**アラート出力レベル*/
    public int alertMessageLevel;

    /**アラートメッセージ*/
    public String alertMessage;

    /** PDF出力メール送信フラグ     true:送信する , false:送信しない */
    public boolean pdfSendMailFlg;

    /**  印刷許可フラグ     true:あり , false:なし */
    public boolean printFlg;

    /** 非表示 */
    public boolean hideFlg;

    /** コンテツ共有URL */
    public String shareUrl;

    /**リーダー参照共有を許可するか true:許可 false:許可しない */
    public boolean readerContentFlg;

    /**
     * コンテンツリンク<br>
     * {"contentId":"","contentName":"","contentPath":"xxx"}
     */
    public JSONArray contentLinks;

    /** コンテンツの有料/無料フラグ */
    public boolean payFlg;

    /** 権限が無い場合の課金コードのProductID */
    public String productId;

    /** 配信タイプ */
    public int deliveryType;

    /** サイネージ */
    public int signage;

    /** スワイプ無効化フラグ */
    public boolean disableSwipe;

    /** ブラウザタイプ */
    public int browserType;

    /** 共通コンテンツの場合にtrueになるフラグ */
    public boolean commonContentFlg;

    /** ラージサイズのサムネイル名 */
    public String thumbnailLargeName;

    /** PDFのパスワード */
    public String pdfPassword;

    /** アンケートID */
    public long enqueteId;
    /** 回答制限回数 */
    public int replyLimit;
    /** 回答済みにも結果を表示 */
    public int showResult;
    /** 結果メールの送付 */
    public int sendResult;


    /**
     * Hands the raw response text to the parent parser. No field is assigned here.
     */
    public DownloadedContentInfoJSON(String jsonText) throws AcmsException {
        super(jsonText);
    }

    /**
     * Fills every field in one pass over the object. A key that is read only under an obj.has
     * guard leaves its field at the Java default (0, false or null) when the key is absent.
     */
    @Override
    protected void parse(JSONObject obj) throws JSONValidationException {
        contentId = getLong(obj, ContentId);
        categoryId = JsonUtil.getInt(obj, CategoryId);
        contentName = getString(obj, ContentName);
        contentNameKana = getString(obj, ContentNameKana, "");
        contentDetail = getString(obj, ContentDetail, "");
        // When both the UTC key and the plain key are present, the UTC value wins. When neither is
        // present, deliveryStartDate stays null.
        if (obj.has(DeliveryStartDateUTC)) {
            // The pattern quotes T and Z as literals and parses in the UTC zone. For example,
            // "2016-04-22T03:36:00Z" becomes that instant in UTC.
            deliveryStartDate = DateTimeUtil.toDate(obj.getString(DeliveryStartDateUTC), "UTC", "yyyy-MM-dd'T'HH:mm:ss'Z'");
        } else if (obj.has(DeliveryStartDate)) {
            // Only the older key without a zone is present here, so the time goes through
            // convertDate to shift it by the server's offset from UTC.
            deliveryStartDate = convertDate(obj.getString(DeliveryStartDate));
        }
        // Uses the same precedence as the start date: the UTC key first, then the plain key,
        // otherwise null.
        if (obj.has(DeliveryEndDateUTC)) {
            deliveryEndDate = DateTimeUtil.toDate(obj.getString(DeliveryEndDateUTC), "UTC", "yyyy-MM-dd'T'HH:mm:ss'Z'");
        } else if (obj.has(DeliveryEndDate)) {
            deliveryEndDate = convertDate(obj.getString(DeliveryEndDate));
        }
        // allPageNum is passed 1 and orientation is passed -1 as the values for a missing key.
        allPageNum = getInt(obj, AllPageNum, 1);
        orientation = getInt(obj, Orientation, -1);
        thumbnailName = getString(obj, ThumbnailName, "");
        thumbnailBigName = getString(obj, ThumbnailBigName, "");
        metaVersion = getInt(obj, MetaVersion);
        resourceVersion = getInt(obj, ResourceVersion);
        // A comma-separated string becomes an array, so "a,b" gives ["a","b"]. An empty string
        // gives a one-element array holding "". When the key is not there, tags stays null.
        String tagName = getString(obj, TagName, null);
        if (tagName != null) {
            tags = tagName.split(",");
        }
        // Turns the group list into ints element by element. For example, "3,5,9" gives {3,5,9},
        // and groupIds stays null when the string is null.
        String strGroupList = JsonUtil.getString(obj, StrGroupList);
        if (strGroupList != null) {
            String[] adfGroupIds = strGroupList.split(",");
            groupIds = new int[adfGroupIds.length];
            for (int k = 0; k < adfGroupIds.length; k++) {
                groupIds[k] = NumericUtil.parseInt(adfGroupIds[k]);
            }
        }
        if (obj.has(ContentLink)) {
            contentLinks = JsonUtil.getJSONArray(obj, ContentLink);
        }
        // Integer division truncates. For example, 1500 bytes gives 1 and 1023 bytes gives 0.
        contentSize = (getInt(obj, ContentSize, 0) / 1024);   // バイトをkbyteに変換
        contractContentId = getInt(obj, ContractContentId, 0);
        // Falls back to "PDF" when the response names no content type.
        contentType = getString(obj, ContentType, "PDF");   // ContentType：PDF/SCORM

        // The last delivery date uses the same UTC-first precedence as the start and end dates.
        if (obj.has(LastDeliveryDateUTC)) {
            lastDeliveryDate = DateTimeUtil.toDate(obj.getString(LastDeliveryDateUTC), "UTC", "yyyy-MM-dd'T'HH:mm:ss'Z'");
        } else if (obj.has(LastDeliveryDate)) {
            lastDeliveryDate = convertDate(obj.getString(LastDeliveryDate));
        }

        alertMessageLevel = getInt(obj, AlertMessageLevel, 0);

        alertMessage = getString(obj, AlertMessage, "");

        // Any nonzero number counts as true, so 1 or 2 both set the flag.
        pdfSendMailFlg = (getInt(obj, PdfSendMail) != 0) ? true : false;

        printFlg = (getInt(obj, PrintFlg) != 0) ? true : false;

        // hideFlg is read through JsonUtil, which is passed 0 for an absent key, so hideFlg then
        // comes out false.
        hideFlg = JsonUtil.getInt(obj, HideFlg, 0) != 0;

        shareUrl = JsonUtil.getString(obj, ShareUrl);

        readerContentFlg = JsonUtil.getInt(obj, ReaderShare, 0) != 0;

        payFlg = JsonUtil.getInt(obj, PayFlg, 0) != 0;

        productId = JsonUtil.getString(obj, ProductIdAndroid);

        deliveryType = JsonUtil.getInt(obj, DeliveryType, 0);

        signage = JsonUtil.getInt(obj, Signage, 0);

        disableSwipe = (JsonUtil.getInt(obj, DisableSwipe) != 0) ? true : false;

        browserType = getInt(obj, BrowserType, 0);

        // This flag and the string and number fields below are assigned only when their key is
        // present. Otherwise they keep false, null or 0.
        if (obj.has(CommonContentFlg)) {
            commonContentFlg = JsonUtil.getInt(obj, CommonContentFlg) != 0;
        }

        if (obj.has(ThumbnailLargeName)) {
            thumbnailLargeName = JsonUtil.getString(obj, ThumbnailLargeName);
        }

        if (obj.has(PdfPassword)) {
            pdfPassword = JsonUtil.getString(obj, PdfPassword);
        }

        // enqueteId, replyLimit, showResult and sendResult stay 0 when their keys are missing.
        if(obj.has(EnqueteId)){
            enqueteId = JsonUtil.getLong(obj, EnqueteId);
        }

        if(obj.has(ReplyLimit)){
            replyLimit = JsonUtil.getInt(obj, ReplyLimit);
        }

        if(obj.has(ShowResult)){
            showResult = JsonUtil.getInt(obj, ShowResult);
        }
        if(obj.has(SendResult)){
            sendResult = JsonUtil.getInt(obj, SendResult);
        }
    }

    //TODO UTCに対応する
    private Date convertDate(String value) {
        // Parses "yyyy-MM-dd HH:mm:ss" as if it were UTC, then subtracts the offset in minutes
        // from ABVDataCache. For example, with an offset of 540, "2016-04-22 12:36:00" becomes
        // 03:36 UTC. Any exception from parsing or the subtraction returns null, so the date field
        // ends up null rather than failing the parse.
        try {
            Date serverDate = DateTimeUtil.toDate(value, "UTC", "yyyy-MM-dd HH:mm:ss");

            // UTCとの差分(分)を差し引く
            return new Date(serverDate.getTime() - (ABVDataCache.getInstance().getDiffMinFromUTC() * 60 * 1000));
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Builds a new ContentDto on each call from the current field values, so it belongs after
     * parsing. The tags and groupIds arrays are assigned by reference, so the DTO and this object
     * share them. The two thumbnail names are stored in the DTO's *Path fields.
     */
    public ContentDto convertToDto() {
        ContentDto content = new ContentDto();

        content.contentId = contentId;
        content.categoryId = categoryId;
        content.contentName = contentName;
        content.contentNameKana = contentNameKana;
        content.contentDetail = contentDetail;
        content.deliveryStartDate = deliveryStartDate;
        content.deliveryEndDate = deliveryEndDate;
        content.allPageNum = allPageNum;
        content.orientation = orientation;
        content.thumbnailNormalPath = thumbnailName;
        content.thumbnailBigPath = thumbnailBigName;
        content.metaVersion = metaVersion;
        content.resourceVersion = resourceVersion;
        content.tags = tags;
        content.groupIds = groupIds;
        content.contentSize = contentSize;
        content.contractContentId = contractContentId;
        content.contentType = contentType;
        content.lastDeliveryDate = lastDeliveryDate;
        content.alertMessageLevel = alertMessageLevel;
        content.alertMessage = alertMessage;
        content.pdfSendMailFlg = pdfSendMailFlg;
        content.printFlg = printFlg;
        content.hideFlg = hideFlg;
        content.shareUrl = shareUrl;
        content.readerShareFlg = readerContentFlg;
        content.payFlg = payFlg;
        content.productId = productId;
        content.deliveryType = deliveryType;
        content.signage = signage;
        content.disableSwipe = disableSwipe;
        content.browserType = browserType;
        content.commonContentFlg = commonContentFlg;

        return content;
    }
}
