/*
 * Task directions row keyed by taskKey, with JSON data, attached file names and send flags. The
 * insert array lists six values and the update array the five changeable ones followed by taskKey.
 * Neither includes taskHotSpotInfo or delFlg.
 */
package jp.ralnovio.abook.abv.bl.dto;

public class TaskDirectionsDto extends AbstractDto {
    public String taskKey;
    public String jsonData;
    public String attachedFileName;
    public String localAttachedFileName;
    public boolean attachedFileSendFlg;
    public boolean dataSendFlg;
    public String taskHotSpotInfo;
    public boolean delFlg;

    @Override
    public Object[] getInsertValues() {
        return new Object[]{
                taskKey, jsonData, attachedFileName, localAttachedFileName, attachedFileSendFlg, dataSendFlg
        };
    }

    @Override
    public Object[] getUpdateValues() {
        return new Object[]{
                jsonData, attachedFileName, localAttachedFileName, attachedFileSendFlg, dataSendFlg, taskKey
        };
    }

    @Override
    public String[] getKeyValues() {
        // A null taskKey becomes the key "null".
        return new String[]{"" + taskKey};
    }
}
