/*
 * Push message tied to a project, keyed by pushMessageId.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

public class PushMessageDto extends AbstractDto {
    public Long pushMessageId;
    public Long projectId;
    public String pushSendLoginId;
    public Date pushSendDate;
    public String pushMessage;
    public boolean readingFlg;

    /**
     * projectName is not in the insert array and is carried in memory only.
     */
    public String projectName;

    @Override
    public String[] getKeyValues() {
        // A null pushMessageId gives the key "null".
        return new String[]{("" + pushMessageId)};
    }

    @Override
    public Object[] getInsertValues() {
        return new Object[]{pushMessageId, projectId, pushSendLoginId, pushSendDate, pushMessage, readingFlg};
    }
}
