/*
 * Task report send row keyed by taskReportSendId, holding reportStartDate as a string. The update
 * array changes only jsonData, saveDate and deleteFlg, with the ID last.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

public class TaskReportSendDto extends AbstractDto {
    public int taskReportSendId;
    public String taskKey;
    public int taskReportId;
    public String reportStartDate;
    public String jsonData;
    public Date saveDate;
    public boolean deleteFlg;

    @Override
    public Object[] getInsertValues() {
        return new Object[]{
                taskReportSendId, taskKey, taskReportId, reportStartDate, jsonData, saveDate, deleteFlg
        };
    }

    @Override
    public Object[] getUpdateValues() {
        return new Object[]{
                jsonData, saveDate, deleteFlg, taskReportSendId
        };
    }

    @Override
    public String[] getKeyValues() {
        // A primitive int key, so it is never "null"; an unset ID gives "0".
        return new String[]{"" + taskReportSendId};
    }
}
