/*
 * Site record with its URLs, delete flag and timestamps, keyed by siteId. getInsertValues lists
 * all nine fields in declaration order. getUpdateValues lists the eight other fields first and
 * siteId last.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

public class SiteDto extends AbstractDto {
    public Integer siteId;
    public String siteUrl;
    public String siteName;
    public String downloadUrl;
    public String logSendUrl;
    public String enqueteSendUrl;
    public Integer delFlg;
    public Date insertDate;
    public Date updateDate;

    public SiteDto() {
    }

    /**
     * Copies each argument into its field unchanged, nulls included.
     */
    public SiteDto(Integer siteId, String siteUrl, String siteName, String downloadUrl, String logSendUrl, String enqueteSendUrl, Integer delFlg, Date insertDate, Date updateDate) {
        this.siteId = siteId;
        this.siteUrl = siteUrl;
        this.siteName = siteName;
        this.downloadUrl = downloadUrl;
        this.logSendUrl = logSendUrl;
        this.enqueteSendUrl = enqueteSendUrl;
        this.delFlg = delFlg;
        this.insertDate = insertDate;
        this.updateDate = updateDate;
    }

    @Override
    public String[] getKeyValues() {
        // A null siteId becomes the key string "null".
        return new String[]{("" + siteId)};
    }

    @Override
    public Object[] getInsertValues() {
        return new Object[]{siteId, siteUrl, siteName, downloadUrl, logSendUrl, enqueteSendUrl, delFlg, insertDate, updateDate};
    }

    @Override
    public Object[] getUpdateValues() {
        // insertDate is among the updated values, so whatever that field holds is passed along
        // with the rest.
        return new Object[]{siteUrl,
                siteName,
                downloadUrl,
                logSendUrl,
                enqueteSendUrl,
                delFlg,
                insertDate,
                updateDate,
                siteId
        };
    }
}
