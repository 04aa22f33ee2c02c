/*
 * Keeps the per-item input values of a task's directions in t_task_directions_items, each
 * identified by task_key plus item_key. Items are read by task key or, through a join on t_task,
 * for all non-deleted tasks of a project, and each value is updated in place.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.TaskDirectionsItemsDto;

public class TaskDirectionsItemsDao extends AbstractDao {

    TaskDirectionsItemsDao() {
        super();
    }

    /**
     * Only these three columns are mapped, each when it is present in the result.
     */
    @Override
    protected TaskDirectionsItemsDto convert(final Cursor c) {
        TaskDirectionsItemsDto dto = new TaskDirectionsItemsDto();
        final int taskKey = c.getColumnIndex("task_key");
        if (taskKey != -1) dto.taskKey = c.getString(taskKey);
        final int itemKey = c.getColumnIndex("item_key");
        if (itemKey != -1) dto.itemKey = c.getString(itemKey);
        final int inputValue = c.getColumnIndex("input_value");
        if (inputValue != -1) dto.inputValue = c.getString(inputValue);
        return dto;
    }


    public void insertTaskDirectionsItems(final TaskDirectionsItemsDto dto) {
        insert("insert into t_task_directions_items (task_key, item_key, input_value) values (?,?,?)",
                dto.getInsertValues());
    }

    public List<TaskDirectionsItemsDto> getTaskDirectionsItemByTaskKey(String task_key) {
        return rawQueryGetDtoList("select * from t_task_directions_items where task_key=?", new String[]{"" + task_key}, TaskDirectionsItemsDto.class);

    }

    public List<TaskDirectionsItemsDto> getTaskDirectionsItemByProjectId(Long projectId) {
        StringBuilder sb = new StringBuilder();
        // distinct collapses identical item rows in the result, and tasks flagged deleted are
        // excluded by the join filter.
        sb.append(" select distinct ttdi.* ");
        sb.append(" from t_task_directions_items ttdi ");
        sb.append(" inner join ");
        sb.append("     t_task tt ");
        sb.append("         ON tt.task_key == ttdi.task_key ");
        sb.append("         WHERE tt.del_flg = 0");
        sb.append("         AND tt.project_id = ?");

        return rawQueryGetDtoList(sb.toString(), new String[]{"" + projectId}, TaskDirectionsItemsDto.class);
    }

    public boolean updateTaskDirectionsItems(final TaskDirectionsItemsDto dto) {
        // Rows are matched by item_key and task_key together, so getUpdateValues must give
        // input_value, item_key and task_key in that order; the result is true when a row changed.
        return update("update t_task_directions_items set input_value=? where item_key=? and task_key=? ",
                dto.getUpdateValues()) > 0;
    }
}
