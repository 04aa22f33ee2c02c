/*
 * Holds the inputs for a reader-share request: content id, a validity window, a download limit, a
 * password and a language, plus the X-Requested-With value handed to AcmsParameters. The dates are
 * kept as Date objects and turned into GMT text only when their getters are read, so callers
 * receive strings rather than the raw dates.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import java.util.Date;

import jp.ralnovio.adf.util.DateTimeUtil;

public class ReaderShareParameters extends AcmsParameters {
    private long contentId;
    private Date validStartDate;
    private Date validEndDate;
    private int maxDlCount;
    private String password;
    private String language;
    public ReaderShareParameters(String xRequestedWith, long contentId, Date validStartDate,
                                 Date validEndDate, int maxDlCount, String password, String language) {
        super(xRequestedWith);
        this.contentId = contentId;
        this.validStartDate = validStartDate;
        this.validEndDate = validEndDate;
        this.maxDlCount = maxDlCount;
        this.password = password;
        this.language = language;
    }

    public long getContentId() {
        return contentId;
    }

    public String getValidStartDate() {
        // Formats the start date in GMT as yyyy-MM-dd HH:mm:ss and appends ",GMT"; a null date is
        // returned as null rather than formatted.
        if(validStartDate != null){
            return DateTimeUtil.toStringInTimeZone(validStartDate, "yyyy-MM-dd HH:mm:ss", "GMT") + ",GMT";
        }

        return null;
    }

    public String getValidEndDate() {
        // Same formatting as getValidStartDate, applied to the end date; a null end date gives
        // null.
        if(validEndDate != null){
            return DateTimeUtil.toStringInTimeZone(validEndDate, "yyyy-MM-dd HH:mm:ss", "GMT") + ",GMT";
        }

        return null;
    }

    public int getMaxDlCount() {
        return maxDlCount;
    }

    public String getPassword() {
        return password;
    }

    public String getLanguage() {
        return language;
    }
}
