/*
 * Carries a type string and the time of the last fetch for a stand-by picture request; the
 * timestamp becomes GMT text only when getLastFetchDate is read.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import java.sql.Timestamp;

import jp.ralnovio.adf.util.DateTimeUtil;

public class StandByPicParameters extends AcmsParameters {
    private String type;
    private Timestamp lastFetchDate;

    public StandByPicParameters(String xRequestedWith, String type, Timestamp lastFetchDate) {
        super(xRequestedWith);
        this.type = type;
        this.lastFetchDate = lastFetchDate;
    }

    public String getType() {
        return type;
    }


    public String getLastFetchDate() {
        // A null timestamp returns null. Otherwise the format matches the reader-share dates:
        // yyyy-MM-dd HH:mm:ss in GMT followed by ",GMT".
        if(lastFetchDate == null){
            return null;
        }
        return DateTimeUtil.toStringInTimeZone(lastFetchDate, "yyyy-MM-dd HH:mm:ss", "GMT") + ",GMT";
    }
}
