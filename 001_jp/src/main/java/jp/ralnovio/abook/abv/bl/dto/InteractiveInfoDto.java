/*
 * Row keyed by interactiveId that ties a page range of one playlist item to a page range of a
 * destination content.
 */
package jp.ralnovio.abook.abv.bl.dto;

public class InteractiveInfoDto extends AbstractDto {
    public int interactiveId;
    public int playlistId;
    public int listOrder;
    public long dstContentId;
    public int pageFrom;
    public int pageTo;
    public int dstPageFrom;
    public int dstPageTo;
    /**
     * content is in neither array, so it is an in-memory attachment only.
     */
    public ContentDto content;

    @Override
    public Object[] getInsertValues() {
        return new Object[]{interactiveId, playlistId, listOrder, dstContentId, pageFrom, pageTo, dstPageFrom, dstPageTo};
    }

    @Override
    public Object[] getUpdateValues() {
        // Same order as the insert array, with interactiveId moved from first to last.
        return new Object[]{playlistId, listOrder, dstContentId, pageFrom, pageTo, dstPageFrom, dstPageTo, interactiveId};
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{("" + interactiveId)};
    }
}
