/*
 * Data object for one content item, holding its versions, names, flags, paths, delivery and
 * download state. It also supplies the positional value arrays used to insert and update the row.
 * Identity is the content ID alone, and helper methods turn the stored type string and status
 * string into yes/no checks. Runtime-only objects such as the active downloader are transient, so
 * Java serialization skips them.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.ralnovio.abook.abv.bl.acms.type.DeliveryType;
import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.adf.net.http.HttpFileDownloader;

/**
 * ＤＴＯ
 */
public class ContentDto extends AbstractDto implements Serializable {

    /**
     * A fixed serialVersionUID keeps previously serialized instances readable after compatible
     * edits to the class.
     */
    private static final long serialVersionUID = -8770196502886108061L;
    /**
     * Numeric type codes accepted by the second constructor; setContentType turns each mapped code
     * into the lowercase string stored in contentType.
     */
    private static final int PDF_TYPE = 0;
    private static final int HTML_TYPE = 1;
    private static final int IMAGE_TYPE = 2;
    private static final int MOVIE_TYPE = 3;
    private static final int SOUND_TYPE = 4;
    private static final int OTHER_TYPE = 5;
    private static final int LINK_TYPE = 6;
    private static final int ENQUETE_TYPE = 8;
    private static final int NONE_TYPE = 9;
    private static final int EXAM_TYPE = 10;
    private static final int QUIZ_TYPE = 11;
    private static final int PANO_MOVIE_TYPE = 12;
    private static final int PANO_IMAGE_TYPE = 13;
    private static final int OBJECTVR_TYPE = 14;

    /**
     * 主キー */
    public long contentId;
    /**
     * メタバージョン */
    public int metaVersion;
    /**
     * リソースバージョン */
    public int resourceVersion;
    /**
     * コンテンツ名 */
    public String contentName;
    /**
     * コンテンツ名カナ */
    public String contentNameKana;
    /**
     * コンテンツ詳細記述 */
    public String contentDetail;
    /**
     * グループリスト */
    public String contentGroups;
    /**
     * グループ名 */
    public String groupNames;
    /**
     * グループIDS */
    public int[] groupIds;
    /**
     * 全ページ数 */
    public int allPageNum;
    /**
     * 詳細ページ数 */
    public int detailPageNum;
    /**
     * -1 until a value is assigned; purchaseState uses the same -1 default.
     */
    public int orientation = -1;          // 閲覧可能ページの向き
    /**
     * 新着フラグ */
    public boolean newFlg;
    /**
     * 契約コンテンツID */
    public int contractContentId;
    /**
     * 読んだ日時 */
    public Date readingDate;
    /**
     * 最後に閲覧したページ */
    public Integer lastViewedPage;
    /**
     * コンテンツサイズ */
    public Integer contentSize;
    /**
     * 読んだ回数 */
    public int readingCount;
    public boolean updatedFlg;
    public boolean downloadedFlg;
    public boolean downloadingFlg;
    public boolean favoriteFlg;
    public boolean isChecked;
    public String contentType;
    /**
     * 最終配信日時 */
    public Date lastDeliveryDate;
    /**
     * アラートレベル */
    public int alertMessageLevel;
    /**
     * アラートメッセージ */
    public String alertMessage;
    /**
     * PDFメール送信許可 */
    public boolean pdfSendMailFlg;
    /**
     * 印刷許可 */
    public boolean printFlg;
    /**
     * 非表示フラグ*/
    public boolean hideFlg;
    /**
     * カテゴリーID */
    public int categoryId;
    /**
     * ContentProtected */
    public boolean contentProtectedFlg;
    /**
     * ページフルパス */
    public String pagePath;
    /**
     * リソースフルパス */
    public String resourcePath;
    /**
     * カテゴリ名 */
    public String categoryNames;
    /**
     * タグ名 */
    public String[] tags;
    /**
     * シェアURL */
    public String shareUrl;
    /**
     * 共用コンテンツフラグ */
    public boolean readerShareFlg;
    public String thumbnailNormalPath;          // サムネイルファイルパス(ノーマル)
    public String thumbnailBigPath;             // サムネイルファイルパス(大)
    public boolean disableAutoDl;               // 自動DL禁止フラグ
    public boolean payFlg;                      // 有料の場合true
    public String productId;                    // プロダクトID
    public String price;                        // 価格
    public int purchaseState = -1;              // 購入状態
    public String purchaseToken;                // 購入トークン
    public int deliveryType;		            // 配信種別
    public Date deliveryStartDate;              // 配信開始日時
    public Date deliveryEndDate;                // 配信終了日時
    public Date downloadStartDate;              // ダウンロード開始日時
    public Date downloadEndDate;                // ダウンロード終了日時
    public String shortUrl;                     // ショートURL
    public long downloadedBytes;                //ダウンロード済みデータサイズ
    public int downloadProgress;                //ダウンロード進捗
    public String status;                       // ダウンロードステータス
    public int signage;                         // サイネージＯＮ／ＯＦＦ
    public boolean disableSwipe;                // スワイプ無効フラグ
    public boolean signageDisableDl;            // サイネージON時のダウンロード有効／無効
    public boolean isUnAuthorizedContent;       // 無許可コンテンツ
    /**
     * 共通スタートコンテンツか否か */
    public boolean commonContentFlg;
    /**
     * Transient fields such as this one are not written by Java serialization, so a deserialized
     * copy has browserType 0, downloadable false and downloader null.
     */
    public transient int browserType;           // 無許可コンテンツオープン時のブラウザタイプ
    public boolean logSendedFlg;
    public List<ContentPageDto> pages;
    /**
     * ダウンロードが可能か
     */
    public transient boolean downloadable = true;
    public transient HttpFileDownloader downloader;
    public transient boolean autoPaused;

    /**
     * Only the field initializers apply beyond these flags, so orientation and purchaseState start
     * at -1, downloadable starts true and contentType stays null.
     */
    public ContentDto() {
        updatedFlg = false;
        downloadedFlg = false;
        downloadingFlg = false;
        favoriteFlg = false;
        isChecked = false;
    }

    /**
     * The numeric contentType is mapped through setContentType; for example, 0 becomes "pdf" and 4
     * becomes "music".
     */
    public ContentDto(long contentId, int metaVersion, int resourceVersion
            , String contentNameKana, int contentType
            , boolean readerShareFlg, boolean signageDisableDl) {
        this.contentId = contentId;
        this.metaVersion = metaVersion;
        this.resourceVersion = resourceVersion;
        this.contentNameKana = contentNameKana;
        setContentType(contentType);
        this.readerShareFlg = readerShareFlg;
        this.signageDisableDl = signageDisableDl;
    }

    @Override
    public Object[] getInsertValues() {
        // Positional values with contentId first. downloadStartDate and status are not part of
        // this array.
        return new Object[]{
                contentId,
                contentName,
                contentNameKana,
                contentDetail,
                allPageNum,
                orientation,
                updatedFlg,
                downloadedFlg,
                downloadingFlg,
                metaVersion,
                resourceVersion,
                deliveryStartDate,
                deliveryEndDate,
                favoriteFlg,
                contentProtectedFlg,
                thumbnailNormalPath,
                thumbnailBigPath,
                pagePath,
                resourcePath,
                contentGroups,
                newFlg,
                contractContentId,
                readingDate,
                lastViewedPage,
                contentSize,
                readingCount,
                contentType,
                lastDeliveryDate,
                alertMessageLevel,
                alertMessage,
                pdfSendMailFlg,
                printFlg,
                hideFlg,
                shareUrl,
                readerShareFlg,
                disableAutoDl,
                payFlg,
                productId,
                deliveryType,
                signage,
                disableSwipe,
                signageDisableDl,
                isUnAuthorizedContent,
                commonContentFlg
        };
    }

    @Override
    public Object[] getUpdateValues() {
        // Same leading order as the insert array minus contentId, plus downloadStartDate and
        // status and without isUnAuthorizedContent. contentId is placed last, as the key of the
        // updated row.
        return new Object[]{
                contentName,
                contentNameKana,
                contentDetail,
                allPageNum,
                orientation,
                updatedFlg,
                downloadedFlg,
                downloadingFlg,
                metaVersion,
                resourceVersion,
                deliveryStartDate,
                deliveryEndDate,
                favoriteFlg,
                contentProtectedFlg,
                thumbnailNormalPath,
                thumbnailBigPath,
                pagePath,
                resourcePath,
                contentGroups,
                newFlg,
                contractContentId,
                readingDate,
                lastViewedPage,
                contentSize,
                readingCount,
                contentType,
                lastDeliveryDate,
                alertMessageLevel,
                alertMessage,
                pdfSendMailFlg,
                printFlg,
                hideFlg,
                shareUrl,
                readerShareFlg,
                disableAutoDl,
                payFlg,
                productId,
                deliveryType,
                signage,
                disableSwipe,
                downloadStartDate,
                status,
                signageDisableDl,
                commonContentFlg,
                contentId
        };
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{contentId + ""};
    }

    /**
     * コンテンツIDが同じなら同じコンテンツ（バージョンなどは更新対象）。
     */
    @Override
    public boolean equals(Object o) {
        // Two objects with equal contentId are equal even when their versions differ;
        // equalsVersion is the stricter check.
        return o instanceof ContentDto && contentId == ((ContentDto) o).contentId;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal objects land in the same
        // hash bucket.
        return Long.hashCode(contentId);
    }

    /**
     * Keeps the array and a comma-joined copy in step. For example, {3, 7} gives "3,7"; an empty
     * array or null gives "" (null also sets groupIds to null).
     */
    public void setGroupIds(int[] groupIds) {
        String contentGroups = "";
        if (groupIds != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < groupIds.length; i++) {
                sb.append(groupIds[i]);
                sb.append(",");
            }
            contentGroups = sb.toString();
            // 末尾のカンマを除去
            if (contentGroups.length() > 0) {
                contentGroups = contentGroups.substring(0, contentGroups.length() - 1);
            }
        }

        this.contentGroups = contentGroups;
        this.groupIds = groupIds;
    }

    /**
     * True only when the argument is non-null and the content ID, resource version and meta
     * version all match.
     */
    public boolean equalsVersion(ContentDto cDto) {
        return cDto != null
                && contentId == cDto.contentId
                && resourceVersion == cDto.resourceVersion
                && metaVersion == cDto.metaVersion;
    }

    private void setContentType(int contentType) {
        // Codes without a case, such as 7, leave contentType unchanged, so after the second
        // constructor it stays null and every type check returns false.
        switch (contentType) {
            case PDF_TYPE:
                this.contentType = "pdf";
                break;
            case HTML_TYPE:
                this.contentType = "html";
                break;
            case IMAGE_TYPE:
                this.contentType = "image";
                break;
            case MOVIE_TYPE:
                this.contentType = "movie";
                break;
            case SOUND_TYPE:
                this.contentType = "music";
                break;
            case OTHER_TYPE:
                this.contentType = "other";
                break;
            case LINK_TYPE:
                this.contentType = "url";
                break;
            case ENQUETE_TYPE:
                this.contentType = "enquete";
                break;
            case NONE_TYPE:
                this.contentType = "none";
                break;
            case EXAM_TYPE:
                this.contentType = "exam";
                break;
            case PANO_MOVIE_TYPE:
                this.contentType = "panoMovie";
                break;
            case PANO_IMAGE_TYPE:
                this.contentType = "panoImage";
                break;
            case OBJECTVR_TYPE:
                this.contentType = "objectvr";
                break;
        }
    }

    /**
     * コンテンツがその他ファイルか判定
     */
    public boolean isOtherType() {
        // The type checks compare case-insensitively by lowercasing with Locale.US, so "PDF" and
        // "pdf" both match; isPanoMovie and isPanoImage compare exact case.
        return contentType != null && "other".equals(contentType.toLowerCase(Locale.US));
    }

    /**
     * コンテンツがリンクタイプか判定
     */
    public boolean isLinkType() {
        return contentType != null && "url".equals(contentType.toLowerCase(Locale.US));
    }

    /**
     * コンテンツがダウンロード可能か（自動ダウンロードとサイネージON状態から判定）
     * @param isSignageOn: サイネージがON/OFF
     */
    public boolean isDownloadable(boolean isSignageOn) {
        //非表示がfalseかどうか
        return !hideFlg
				//サイネージがOFF　または　サイネージがON,disableAutoDL=false
				&& (!isSignageOn || !disableAutoDl)
				&& deliveryType != DeliveryType.STREAMING;
    }

    /**
     * コンテンツの形式判定
     */
    public boolean isPdf() {
        return contentType != null && "pdf".equals(contentType.toLowerCase(Locale.US));
    }

    /**
     * ムービーのコンテンツか
     */
    public boolean isMovie() {
        return contentType != null && "movie".equals(contentType.toLowerCase(Locale.US));
    }

    /**
     * ステータスの取得
     */
    public DownloadStatusType getDownloadStatus() {
        // The status string is parsed anew on each call, so the is*Download checks below always
        // reflect the current value of status.
        return DownloadStatusType.parse(this.status);
    }

    /**
     * ダウンロード待機中
     */
    public boolean isDownloadWaiting() {
        return getDownloadStatus() == DownloadStatusType.Waiting;
    }

    /**
     * ダウンロード中
     */
    public boolean isDownloading() {
        return getDownloadStatus() == DownloadStatusType.Downloading;
    }

    /**
     * ダウンロードが一時停止中
     */
    public boolean isDownloadPaused() {
        // Counts both the Paused and the AutoPaused status as paused.
        return getDownloadStatus() == DownloadStatusType.Paused
                || getDownloadStatus() == DownloadStatusType.AutoPaused;
    }

    /**
     * ダウンロード初期化中
     */
    public boolean isDownloadInitializing() {
        return getDownloadStatus() == DownloadStatusType.Initializing;
    }

    /**
     * ダウンロードが正常に完了している
     */
    public boolean isDownloadSucceeded() {
        return getDownloadStatus() == DownloadStatusType.Succeeded;
    }

    public boolean isPanoMovie() {
        // Exact, case-sensitive match against "panoMovie", the value setContentType stores for
        // code 12; isPanoImage does the same for "panoImage" and code 13.
        return contentType != null && "panoMovie".equals(contentType);
    }

    public boolean isPanoImage() {
        return contentType != null && "panoImage".equals(contentType);
    }
}
