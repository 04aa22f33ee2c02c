/*
 * Creates, copies and checks content memos through ContentMemoDao, using ContentDao for page
 * counts and the list of downloaded contents. Every new or copied memo gets a fresh random UUID as
 * its memoId, so a copy gets an id distinct from its source.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.util.List;
import java.util.UUID;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentMemoDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.ContentMemoDto;

public class MemoLogic extends AbstractLogic {
    private ContentMemoDao contentMemoDao;
    private ContentDao contentDao;
    public MemoLogic(){
        contentMemoDao = AbstractDao.getDao(ContentMemoDao.class);
        contentDao = AbstractDao.getDao(ContentDao.class);
    }
    public void insertContentMemo(ContentMemoDto contentMemoDto) {

        // Any memoId already on the DTO is overwritten, and the caller's object is modified in
        // place.
        UUID memo_uuid = UUID.randomUUID();
        contentMemoDto.memoId = memo_uuid.toString();

        contentMemoDao.insertMemo(contentMemoDto);
    }

    public boolean setContentMemoToCopy(ContentMemoDto contentMemoDto, boolean flag){
        // copyFlg is always set to true while flag decides delFlg; the DAO's result is returned
        // unchanged.
        contentMemoDto.copyFlg = true;
        contentMemoDto.delFlg = flag;
        return contentMemoDao.setCopiedMemo(contentMemoDto);
    }

    public void copyContentMemo(long sourceContentId, long destinationContentId){

        List<ContentMemoDto> contentMemoDtoList = contentMemoDao.getMemoList(sourceContentId);
        ContentDto destinationContentDto = contentDao.getContent(destinationContentId);
        // The source DTOs are changed in memory before any write, and the insert below is a single
        // transaction, so either all copies are stored or none are.
        for (ContentMemoDto dto : contentMemoDtoList) {
            dto.contentId = destinationContentId;
            // Pages past the destination's range are clamped: with allPageNum 10, a memo on page
            // 12 moves to page 9 (allPageNum - 1).
            if (destinationContentDto.allPageNum - 1 < dto.pageNum) {
                dto.pageNum = destinationContentDto.allPageNum - 1;
            }
            UUID memo_uuid = UUID.randomUUID();//メモのuuidを新規で生成
            dto.memoId = memo_uuid.toString();
        }

        try {
            contentMemoDao.beginTransaction();
            contentMemoDao.insertMemos(contentMemoDtoList);
            contentMemoDao.commit();
        }
        catch (Exception e) {
            contentMemoDao.rollback();
            throw new RuntimeException(e);
        }
    }

    public boolean isMemoExist(){
        boolean result = true;

        // ダウンロード済みコンテンツを取得
        List<ContentDto> resultList = contentDao.getDownloadedContents();

        Logger.d("\ub9ac\uc2a4\ud2b8 \uac12 \ud655\uc778 ", "cDto \uac12 : %s", resultList);

        // Returns true as soon as any downloaded content has at least one memo, and false when
        // none do or nothing is downloaded.
        for(int i = 0; i< resultList.size(); i++) {
            List<ContentMemoDto> resultList2 = contentMemoDao.getMemoList(resultList.get(i).contentId);

            if (resultList2.size() != 0) {
                return result;
            }
        }
        return  false;
    }
}
