/*
 * Holds one m_acms row of server addresses and last fetch dates, and supplies them as parameter
 * arrays for insert, update and key lookup.
 */
package jp.ralnovio.abook.abv.bl.dto;

/**
 * ACMS接続情報（m_acms）
 */
public class AcmsDto extends AbstractDto {
    public String urlPath;
    public String acmsAddress;
    public String downloadServerAddress;
    public String websocketServerHttpUrl;
    public String websocketServerWsUrl;
    public String scheduleListLastFetchDate;
    public String contentVersionLastFetchDate;

    public AcmsDto() {
    }

    /**
     * Leaves both last fetch dates null, so an insert from this instance binds null for them
     * unless they are set first.
     */
    public AcmsDto(String urlPath, String acmsAddress, String downloadServerAddress, String websocketServerHttpUrl, String websocketServerWsUrl) {
        this.urlPath = urlPath;
        this.acmsAddress = acmsAddress;
        this.downloadServerAddress = downloadServerAddress;
        this.websocketServerHttpUrl = websocketServerHttpUrl;
        this.websocketServerWsUrl = websocketServerWsUrl;
    }

    @Override
    public Object[] getInsertValues() {
        // AcmsDao.insert の列順 (url_path, acms_address, download_server_address, websocket_server_http_url,
        // websocket_server_ws_url, schedulelist_last_fetch_date, contentversion_last_fetch_date)
        return new Object[]{urlPath, acmsAddress, downloadServerAddress, websocketServerHttpUrl, websocketServerWsUrl,
                scheduleListLastFetchDate, contentVersionLastFetchDate};
    }

    @Override
    public Object[] getUpdateValues() {
        // urlPath moves to the end because it is the key bound after the SET columns; the other
        // six values keep insert order.
        return new Object[]{acmsAddress, downloadServerAddress, websocketServerHttpUrl, websocketServerWsUrl,
                scheduleListLastFetchDate, contentVersionLastFetchDate, urlPath};
    }

    @Override
    public String[] getKeyValues() {
        // urlPath alone identifies the row.
        return new String[]{urlPath};
    }
}
