/*
 * Holds one m_group relation row keyed by groupRelationId. equals and hashCode use the group and
 * parent IDs, so the same group under a new name is still equal.
 */
package jp.ralnovio.abook.abv.bl.dto;

/**
 * グループ（m_group）
 */
public class GroupDto extends AbstractDto {
    public int groupRelationId;
    public int groupId;
    public int parentGroupId;
    public int groupLevel;
    public String groupName;
    public String groupPath;
    /** ユーザが所属するグループか */
    public boolean userGroupFlg;

    /**
     * グループIDと親グループIDが同じなら同じグループ（名前などは更新対象）。
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GroupDto)) {
            return false;
        }
        GroupDto other = (GroupDto) o;
        return groupId == other.groupId && parentGroupId == other.parentGroupId;
    }

    @Override
    public int hashCode() {
        // Matches equals: group 7 under parent 3 hashes to 7*31+3 = 220.
        return groupId * 31 + parentGroupId;
    }

    @Override
    public Object[] getInsertValues() {
        return new Object[]{groupRelationId, groupId, parentGroupId, groupLevel, groupName, groupPath, userGroupFlg};
    }

    @Override
    public Object[] getUpdateValues() {
        // groupRelationId moves from first to last as the key; the other six values keep insert
        // order.
        return new Object[]{groupId, parentGroupId, groupLevel, groupName, groupPath, userGroupFlg, groupRelationId};
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{"" + groupRelationId};
    }
}
