/*
 * Holds one tag on a content; the pair of content ID and tag name is the key.
 */
package jp.ralnovio.abook.abv.bl.dto;

/**
 * コンテンツタグ（t_content_tag）
 */
public class ContentTagDto extends AbstractDto {
    public long contentId;
    public String tagName;

    @Override
    public Object[] getInsertValues() {
        return new Object[]{contentId, tagName};
    }

    @Override
    public Object[] getUpdateValues() {
        // Same values as insert, with no key appended after them.
        return new Object[]{contentId, tagName};
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{"" + contentId, tagName};
    }
}
