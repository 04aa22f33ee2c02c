/*
 * Holds one content page with its text and thumbnail name. setPagePath derives a full thumbnail
 * path that is never bound, and equality by content and page number lets a page be found in sets
 * and lists.
 */
package jp.ralnovio.abook.abv.bl.dto;

/**
 * コンテンツページ（t_content_page）
 */
public class ContentPageDto extends AbstractDto {
    public long contentId;
    public int pageNum;
    public String pageText;
    public String pageThumbnailName;
    /** サムネイルのフルパス（DBには保存しない） */
    public String pageThumbnailPath;
    /** 検索結果の表示用テキスト（DBには保存しない） */
    public String searchResult;

    /**
     * ページのディレクトリを設定し、サムネイルのフルパスを作る。
     * @param path 区切り文字で終わるディレクトリパス
     */
    public void setPagePath(String path) {
        // With no thumbnail name the path keeps its previous value; with path "/c/1/" and name
        // "t.png" it becomes "/c/1/t.png".
        if (pageThumbnailName != null) {
            pageThumbnailPath = path + pageThumbnailName;
        }
    }

    public String getPageThumbnailPath() {
        return pageThumbnailPath;
    }

    /**
     * 同じコンテンツの同じページなら等しい。
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContentPageDto)) {
            return false;
        }
        ContentPageDto other = (ContentPageDto) o;
        return contentId == other.contentId && pageNum == other.pageNum;
    }

    @Override
    public int hashCode() {
        // The long result is cast to int, so large content IDs wrap; this only spreads hash
        // buckets differently and stays consistent with equals.
        return (int) (contentId * 31 + pageNum);
    }

    @Override
    public Object[] getInsertValues() {
        // ContentPageDao.insertContentPages の列順
        return new Object[]{contentId, pageNum, pageText, pageThumbnailName};
    }

    @Override
    public Object[] getUpdateValues() {
        return new Object[]{pageText, pageThumbnailName, contentId, pageNum};
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{"" + contentId, "" + pageNum};
    }
}
