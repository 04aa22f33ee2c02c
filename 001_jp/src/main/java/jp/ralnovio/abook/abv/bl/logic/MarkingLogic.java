/*
 * Answers two questions about content markings. It reports whether any marking is stored by
 * loading the whole list through the marking DAO, which the constructor obtains once. It builds a
 * marking image's path by joining the content's marking directory from the environment with a file
 * name.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentMarkingDao;
import jp.ralnovio.abook.abv.bl.dto.ContentMarkingDto;

/**
 * マーキング（{@link ContentMarkingDto}）に関する処理を提供するクラスです。
 */
public class MarkingLogic extends AbstractLogic {
    private ContentMarkingDao contentMarkingDao;

    public MarkingLogic() {
        contentMarkingDao = AbstractDao.getDao(ContentMarkingDao.class);
    }

    /**
     * マーキングが1件でもあるか
     */
    public boolean isMarkingExist() {
        List<ContentMarkingDto> list = contentMarkingDao.getAllMarkingList();
        // A null list from the DAO counts as no markings, the same as an empty one.
        return list != null && list.size() > 0;
    }

    /**
     * マーキング画像のパスを取得します。
     * @param contentId コンテンツID
     * @param fileName 画像のファイル名
     */
    public String getMarkingFilePath(long contentId, String fileName) {
        // The false flag is passed to the environment as given, and fileName is appended after a
        // slash without any checks.
        return ABVEnvironment.getInstance().getContentMarkingDirectoryPath(contentId, false) + "/" + fileName;
    }
}
