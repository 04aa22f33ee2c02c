/*
 * Inspection task report row. The insert array takes all eleven fields in declaration order. The
 * update array puts seven changeable fields first, then taskKey, taskReportId and reportStartDate.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

public class InspectTaskReportDto extends AbstractDto {
    public String taskKey;
    public int taskReportId;
    public int taskReportInfoId;
    public Date reportStartDate;
    public Date reportEndDate;
    public String attachedFileName;
    public String localAttachedFileName;
    public String jsonData;
    public boolean dataSendFlag;
    public boolean attachedFileSendFlag;
    public boolean reportedFlag;


    @Override
    public Object[] getInsertValues() {
        return new Object[]{
                taskKey, taskReportId, taskReportInfoId, reportStartDate, reportEndDate, attachedFileName, localAttachedFileName, jsonData, dataSendFlag, attachedFileSendFlag, reportedFlag
        };
    }

    @Override
    public Object[] getUpdateValues() {
        // taskReportInfoId is left out of this array, so only the insert array carries it.
        return new Object[]{
                reportEndDate,
                attachedFileName, localAttachedFileName,
                jsonData, dataSendFlag, attachedFileSendFlag,
                reportedFlag, taskKey, taskReportId, reportStartDate};
    }

    @Override
    public String[] getKeyValues() {
        // Builds one key string by appending Date.toString() text directly after the id with no
        // separator: id 12 gives "12" followed by the date text, and a null date gives "12null".
        return new String[]{"" + taskReportId + reportStartDate};
    }
}
