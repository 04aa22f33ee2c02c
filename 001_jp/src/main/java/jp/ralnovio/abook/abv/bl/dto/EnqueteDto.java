/*
 * Holds one survey reply row keyed by enqueteId, with the reply parameters and a flag telling
 * whether it was sent.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

/**
 * アンケート回答（t_enquete）
 */
public class EnqueteDto extends AbstractDto {
    public int enqueteId;
    public long abObjectId;
    public long abEnqueteId;
    public long contentId;
    /** 回答日時 */
    public Date replyDateStr;
    /** 回答パラメータ */
    public String param;
    /** 送信済みか */
    public boolean replyFlg;

    @Override
    public Object[] getInsertValues() {
        // enqueteId is not among the insert values; it appears only as the update key and in
        // getKeyValues.
        return new Object[]{abObjectId, abEnqueteId, contentId, replyDateStr, param, replyFlg};
    }

    @Override
    public Object[] getUpdateValues() {
        return new Object[]{abObjectId, abEnqueteId, contentId, replyDateStr, param, replyFlg, enqueteId};
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{"" + enqueteId};
    }
}
