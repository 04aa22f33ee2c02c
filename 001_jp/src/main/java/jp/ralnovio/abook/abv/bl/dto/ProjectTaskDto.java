/*
 * Task placed on a project page at PDF coordinates; the key array is six strings built from
 * projectId, pageNum, taskKey, taskCode, pdfX and pdfY.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

public class ProjectTaskDto extends AbstractDto {
    public long projectId;
    public int pageNum;
    public String taskKey;
    public String taskCode;
    public int seqId;
    public float pdfX;
    public float pdfY;
    public boolean isFinished;
    public Date insertDate;
    public Date updateDate;

    @Override
    public Object[] getInsertValues() {
        return new Object[]{projectId, pageNum, taskKey, taskCode, pdfX, pdfY};
    }

    @Override
    public Object[] getUpdateValues() {
        // Identical to the insert array; no key field is moved to the end.
        return new Object[]{projectId, pageNum, taskKey, taskCode, pdfX, pdfY};
    }

    @Override
    public String[] getKeyValues() {
        // Floats become text through Float.toString, so a pdfX of 10 becomes "10.0" and a null
        // taskKey becomes "null".
        return new String[]{("" + projectId), ("" + pageNum), ("" + taskKey), ("" + taskCode), ("" + pdfX), ("" + pdfY)};
    }
}
