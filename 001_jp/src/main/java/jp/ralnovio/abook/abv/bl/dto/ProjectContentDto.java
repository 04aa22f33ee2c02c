/*
 * Links a project to a content with a flag; the key array holds only projectId, so rows for one
 * project share the same key.
 */
package jp.ralnovio.abook.abv.bl.dto;

public class ProjectContentDto extends AbstractDto {
    public long projectId;
    public long contentId;
    public boolean projectContentFlg;

    @Override
    public Object[] getInsertValues() {
        return new Object[]{projectId, contentId, projectContentFlg};
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{("" + projectId)};
    }
}
