/*
 * Maps pages of the shown content to pages of destination content and opens the destination on
 * request. setInteractiveList builds a SparseArray keyed by source page. showInteractiveContent
 * looks up the current page, checks through ContentDao and ScheduleLogic that the destination is
 * valid signage content, and starts its activity. The singleTapping flag is shared state: after
 * one successful check it blocks further ones unless the helper was built for an external monitor
 * or setSingleTapping(false) is called. setInteractiveList must run before getInteractiveContent,
 * which reads the map without a null check.
 */
package jp.ralnovio.abook.abv.ui.signage.helper;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.Toast;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.InteractiveInfoDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ScheduleLogic;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;

public class InteractiveHelper {
    private static final String TAG = "InteractiveHelper";

    /**
     * One lookup result: the destination content id and its one-based page number.
     */
    public class InteractiveParams {
        public long contentId;
        public int pageNum;
    }

    // 添字:CPLのページ番号
    private SparseArray<InteractiveParams> interactiveMap;
    private Context mContext;
    private boolean singleTapping;
    private boolean isExtMonitor;

    public InteractiveHelper(Context context, boolean isExtMonitor) {
        mContext = context;
        this.isExtMonitor = isExtMonitor;
    }


    public void setSingleTapping(boolean singleTapping) {
        this.singleTapping = singleTapping;
    }


    /**
     * Replaces any previous map. Each source page from pageFrom to pageTo gets an entry. When the
     * destination range is a single page, every source page points to it; otherwise the offset is
     * kept, e.g. pages 3..5 with dstPageFrom 10 map to 10, 11, 12. The do-while writes pageFrom
     * even when pageTo is below it, and a later DTO overwrites an earlier one for the same page.
     */
    public void setInteractiveList(List<InteractiveInfoDto> interactiveInfos) {
        this.interactiveMap = new SparseArray<>();
        if(interactiveInfos != null) {
            for (InteractiveInfoDto interactive : interactiveInfos) {
                int pgFrom = interactive.pageFrom;
                int pgTo = interactive.pageTo;
                int dstPgFrom = interactive.dstPageFrom;
                int dstPgTo = interactive.dstPageTo;
                do {
                   InteractiveParams params = new InteractiveParams();
                   params.contentId = interactive.dstContentId;
                   if(dstPgFrom == dstPgTo) {
                       params.pageNum = dstPgFrom;
                   } else {
                       params.pageNum = dstPgFrom + (pgFrom - interactive.pageFrom);
                   }
                    this.interactiveMap.put(pgFrom, params);
                    pgFrom++;
                } while (pgFrom <= pgTo);
            }
        }
    }

    public boolean showInteractiveContent(ContentDto content, int contentPageNum) {
        if(interactiveMap != null) {
            Logger.d(TAG, "[showInteractiveContent]: contentId=%s", content.contentId);

            synchronized (interactiveMap) {
                // contentPageNumは1　始まり
                InteractiveParams interactive = getInteractiveContent(content, contentPageNum);
                if (interactive != null) {
                    // 取得したコンテンツは有効か見る
                    ContentDto dto = getContentIfValidSignage(interactive.contentId, interactive.pageNum);
                    if (dto != null) {

                        // コンテンツに移動
                        ActivityHandlingHelper.getInstance().startContentActivity(interactive.contentId, interactive.pageNum - 1, true, new Intent());
                        return true;
                    } else {
                        Toast.makeText(mContext, "interactive content not ready.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, "no interactive info.", Toast.LENGTH_SHORT).show();

                }
            }
        }
        return false;
    }

    /**
     * PDF content is looked up by its page; any other content always uses the entry for page 1.
     * Returns null when no entry exists.
     */
    public InteractiveHelper.InteractiveParams getInteractiveContent(ContentDto content, int pageNum){
        if(content.isPdf()) {
            return interactiveMap.get(pageNum);
        } else {
            return interactiveMap.get(1);
        }
    }

    /**
     * contentの存在を確認
     */
    public ContentDto getContentIfValidSignage(long contentId, final int cplNum) {
        Logger.d(TAG, "[getContentIfValidSignage]: contentId=%s", contentId);

        final ContentDto content = AbstractDao.getDao(ContentDao.class).getContent(contentId);

        // Sets singleTapping on success, so a second call returns null until it is reset, except
        // when isExtMonitor is true.
        if (AbstractLogic.getLogic(ScheduleLogic.class).isValidSignageContent(content) && (!singleTapping || isExtMonitor)) {
            this.singleTapping = true;
            return content;

        } else {
            return null;
        }
    }
}
