/*
 * Holds one worker group row keyed by groupId, with its name, as SQL parameter arrays.
 */
package jp.ralnovio.abook.abv.bl.dto;

/**
 * ワーカーグループ（m_worker_group）
 */
public class WorkerGroupDto extends AbstractDto {
    public int groupId;
    public String groupName;

    @Override
    public Object[] getInsertValues() {
        // Insert binds the ID first and then the name; update reverses that order.
        return new Object[]{groupId, groupName};
    }

    @Override
    public Object[] getUpdateValues() {
        // WorkerGroupDao.update: group_name, group_id の順
        return new Object[]{groupName, groupId};
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{"" + groupId};
    }
}
