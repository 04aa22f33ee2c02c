/*
 * Holds one marking row keyed by content ID and page number, and lists its values for SQL binding.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

/**
 * マーキング（t_content_marking）。画像ファイルはコンテンツのmarkingディレクトリに置かれる。
 */
public class ContentMarkingDto extends AbstractDto {
    public long contentId;
    /** ページ番号（0始まり） */
    public int pageNum;
    public String markingId;
    /** マーキング画像のファイル名 */
    public String fileName;
    public Date insertDate;
    public Date updateDate;

    @Override
    public Object[] getInsertValues() {
        return new Object[]{contentId, pageNum, markingId, fileName, insertDate, updateDate};
    }

    @Override
    public Object[] getUpdateValues() {
        // insertDate is not bound on update; contentId and pageNum close the array as the key.
        return new Object[]{markingId, fileName, updateDate, contentId, pageNum};
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{"" + contentId, "" + pageNum};
    }
}
