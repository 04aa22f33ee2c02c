/*
 * Decides how the home screen should react when a linked content item is opened. It turns the
 * stored content record, the folder-lock state and the service delivery settings into one
 * LinkContentStatus code. linkDownloadChecked loads the record from ContentDao, consults
 * checkCurrentFolder and isStreamingOnly in a fixed order, and returns the first status that
 * applies. getInstance hands out one shared instance, while the ContentLogic reference is static
 * and is filled once when the class loads.
 */
package jp.ralnovio.abook.abv.ui.home.helper;

import jp.ralnovio.abook.abv.bl.acms.type.DeliveryType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.ui.common.vo.ContentMyList;
import jp.ralnovio.adf.util.DateTimeUtil;

public class ContentViewHelper {
    private static final String TAG = ContentViewHelper.class.getSimpleName();
    protected ContentDao contentDao;
    /**
     * Static and set by the static initializer, so every instance, including ones built through
     * the public constructor, shares it.
     */
    protected static ContentLogic contentLogic;

    private static ContentViewHelper contentViewHelper;

    /**
     * Creates the shared instance lazily; synchronized so two threads calling at once cannot each
     * build one.
     */
    public static synchronized ContentViewHelper getInstance() {
        if (contentViewHelper == null) {
            contentViewHelper = new ContentViewHelper();
        }
        return contentViewHelper;
    }

    public ContentViewHelper() {
        this.contentDao = AbstractDao.getDao(ContentDao.class);
    }

    static {
        contentLogic = AbstractLogic.getLogic(ContentLogic.class);
    }

    public interface LinkContentStatus {
        int NoExist = 0;
        int BeforeReleaseDate = 1;
        int DownloadedContent = 2;
        int StreamingContent = 3;
        int ShowDetailContent = 4;
        int FolderLock = 5;
        int DownloadContent = 6;
        int DownloadingContent = 7;
        int UpdateContent = 8;
    }

    public int linkDownloadChecked(long targetContentId) {
        Logger.i(TAG, "linkDownloadChecked targetContentId=" + targetContentId);
        // While ContentMyList.lockFlg is set, a content that is not in the locked folder returns
        // FolderLock before the record is examined, so this status wins even over a missing
        // record.
        ContentDto targetContent = contentDao.getContent(targetContentId);

        // Check Lock Folder
        if (ContentMyList.lockFlg && !checkCurrentFolder(targetContentId)) {
            return LinkContentStatus.FolderLock;
        }

        // The statuses are tried in priority order: missing, not yet delivered, downloading,
        // downloaded (UpdateContent if updatedFlg is set), streaming-only, then download. For
        // example, a record with both downloadingFlg and downloadedFlg set yields
        // DownloadingContent.
        if (targetContent == null) {
            // Reader shows the detail instead
            if(ABVEnvironment.getInstance().isReader){
                return LinkContentStatus.ShowDetailContent;
            }
            return LinkContentStatus.NoExist;

        } else if (DateTimeUtil.getCurrentDate().before(targetContent.deliveryStartDate)) {
            // Before delivery date
            return LinkContentStatus.BeforeReleaseDate;
        } else if(targetContent.downloadingFlg){
        	return LinkContentStatus.DownloadingContent;
        } else if (targetContent.downloadedFlg) {
            if (targetContent.updatedFlg) {
                return LinkContentStatus.UpdateContent;
            }
            // Downloaded
            return LinkContentStatus.DownloadedContent;
        }
        if (isStreamingOnly(targetContent)) {
            // Streaming
            return LinkContentStatus.StreamingContent;
        }

        // Not Downloaded -> Download
        return LinkContentStatus.DownloadContent;
    }

    /**
     * Asks ContentLogic whether the content belongs to the folder ID returned by getLockInfoID,
     * logging both values.
     */
    public boolean checkCurrentFolder(long targetContentId) {
        int cFolder = contentLogic.getLockInfoID();
        Logger.d(TAG, "Locked Folder ID : " + cFolder);

        boolean flag = contentLogic.getRContentID(cFolder, targetContentId);
        Logger.d(TAG, "Locked Folder  check : " + flag);

        return flag;
    }

    /**
     * Streamingのみコンテンツか判定する
     *
     * @param contentDto
     * @return Streamingのみの場合true
     */
    public boolean isStreamingOnly(ContentDto contentDto) {
        // The service-wide delivery type overrides the content: 1 always gives true, 0 always
        // false, and only other values fall through to the content's own deliveryType.
        ABVDataCache dataCache = ABVDataCache.getInstance();
        int serviceDeliveryType = dataCache.serviceOption.getDeliveryType();

        if (serviceDeliveryType == 1) {
            return true;
        }

        if (serviceDeliveryType == 0) {
            return false;
        }

        if (contentDto.deliveryType == DeliveryType.STREAMING) {
            return true;
        }

        return false;
    }

    /**
     * Returns 1 if isPanoMovie is true, else 2 if isPanoImage is true, else 0; the movie test
     * comes first, so a record reporting both yields 1.
     */
    public int check360Content(long targetContentId) {
        int returnValue = 0;
        ContentDto targetContent = contentDao.getContent(targetContentId);
        if (targetContent.isPanoMovie()) {
            returnValue = 1;
        } else if (targetContent.isPanoImage()) {
            returnValue = 2;
        } else {
            returnValue = 0;
        }
        return returnValue;
    }
}
