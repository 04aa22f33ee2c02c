/*
 * Group record with its parent and level, keyed by groupId; userCount is held in memory only,
 * since the insert array leaves it out.
 */
package jp.ralnovio.abook.abv.bl.dto;

public class SeeGroupDto extends AbstractDto {
    public int groupId;
    public String groupName;
    public int parentGroupId;
    public int groupLevel;

    //user数
    public int userCount;

    @Override
    public String[] getKeyValues() {
        return new String[]{("" + groupId)};
    }

    @Override
    public Object[] getInsertValues() {
        return new Object[]{groupId, groupName, parentGroupId, groupLevel};
    }
}
