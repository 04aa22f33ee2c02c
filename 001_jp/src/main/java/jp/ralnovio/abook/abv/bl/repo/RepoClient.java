/*
 * Builds request URLs for several repository endpoints on a given host, sends each through the
 * shared AcmsClient, and wraps the response body in a JSON reader object. Every request except the
 * server-time one carries a key parameter that SecurityUtil.getEncryptString makes from the
 * current time in milliseconds. transferMaster writes site and contract master data into the local
 * SiteDao and ContractDao tables, asking only for changes after the last stored update. It then
 * removes unsent reading logs and survey answers tied to contracts the server flagged as deleted.
 * The other methods resolve share keys, register or remove the reader's user account, read the
 * server time and look up a CMS URL.
 */
package jp.ralnovio.abook.abv.bl.repo;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsCommonJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.reader.CmsUrlJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.reader.ReaderContentJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.reader.SiteJSON;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.reader.UserAccountParameters;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.ABVExceptionCode;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.SecurityUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentIdConvDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentReadingLogDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContractDao;
import jp.ralnovio.abook.abv.bl.data.dao.EnqueteDao;
import jp.ralnovio.abook.abv.bl.data.dao.SiteDao;
import jp.ralnovio.abook.abv.bl.dto.ContractDto;
import jp.ralnovio.abook.abv.bl.dto.SiteDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.SiteLogic;
import jp.ralnovio.adf.net.http.HttpResponse;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.StringUtil;

import org.json.adf.JSONObject;

public class RepoClient {
    private static final String TAG = "RepoClient";

    /**
     * Creates the shared instance lazily on the first call; the class keeps only static fields, so
     * every caller gets the same object.
     */
    public static RepoClient getInstance() {
        if (instance == null)
            instance = new RepoClient();

        return instance;
    }

    private static RepoClient instance;

    /**
     * 
     * 契約情報をダウンロードする
     * 
     * @param arg_Host
     * @return エラーメッセージ(nullの場合は正常)
     * @throws AcmsException
     * @throws NetworkDisconnectedException
     */
    @SuppressWarnings("boxing")
    public String transferMaster(String arg_Host) throws AcmsException, NetworkDisconnectedException {

        // The key is encrypted from the millisecond clock, so each request carries a new value;
        // the IfModifiedSince part is appended to this base URL below.
        String getMasterUrl = "https://" + arg_Host + "/repo/getMaster" + "?key=" + SecurityUtil.getEncryptString("REPLACE_WITH_ENCRYPTION_KEY", String.valueOf(System.currentTimeMillis()), true);

        //If-Modified-Since
        var sitelogic = AbstractLogic.getLogic(SiteLogic.class);
        // When getLastUpdate returns null, no IfModifiedSince parameter is added.
        var lastUpdate = sitelogic.getLastUpdate();
        if (lastUpdate != null) {
            // The parameter carries the stored update time plus one second, formatted in GMT and
            // followed by ",GMT", then URL-encoded; for example a time of 10:15:30 goes out as
            // 10%3A15%3A31%2CGMT after the date part.
            Date lastUpDate1Sec = DateTimeUtil.add(lastUpdate, DateTimeUtil.DateUnit.Second, 1);
            String ifModifiedSince;
            try {
                ifModifiedSince = URLEncoder.encode(DateTimeUtil.toStringInTimeZone(lastUpDate1Sec, "yyyy-MM-dd HH:mm:ss", "GMT") + ",GMT", "UTF-8");
                getMasterUrl += "&IfModifiedSince=" + ifModifiedSince;
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, the error is logged and the request still goes out, only
                // without IfModifiedSince.
                Logger.e(TAG, "getMasterUrl error.", e);
            }
        }
        Logger.d(TAG, "getMasterUrl: %s", getMasterUrl);

        var response = AcmsClient.getInstance(ABVEnvironment.getInstance().networkAdapter).send(getMasterUrl, "", null);
        // Only the transport status is checked here: any non-200 HTTP code becomes an
        // S_E_ACMS_0500 AcmsException, while the status carried inside the JSON body is handled
        // below.
        if (response.httpResponseCode != HttpURLConnection.HTTP_OK) {
            throw new AcmsException(ABVExceptionCode.S_E_ACMS_0500, null);
        }

        var siteDao = AbstractDao.getDao(SiteDao.class);
        var contractDao = AbstractDao.getDao(ContractDao.class);

        Logger.d(TAG, "------------------:1");
        var siteJson = new SiteJSON(response.httpResponseBody);

        Logger.d(TAG, "------------------:2");
        // siteJson.httpStatus is the status reported in the body: 200 means data to store, 304
        // returns null with nothing written, and any other value returns the body's error message
        // instead of throwing.
        if (siteJson.httpStatus == HttpURLConnection.HTTP_OK) {
            // マスタの更新
            Logger.d(TAG, "------------------:3");
            if (siteJson.siteList != null) {
                // Each site is upserted in list order; a null list leaves the site table
                // untouched.
                for (SiteDto dto : siteJson.siteList) {
                    siteDao.insertOrUpdate(dto);
                }
            }

            Logger.d(TAG, "------------------:4:contractList=" + (siteJson.contractList == null ? null : siteJson.contractList.size()));
            List<ContractDto> deleteContractList = new ArrayList<ContractDto>();
            if (siteJson.contractList != null) {
                // Contracts with a nonzero delFlg are still passed to insertOrUpdate, and are also
                // queued for the log removal below.
                for (ContractDto dto : siteJson.contractList) {
                    contractDao.insertOrUpdate(dto);

                    //契約削除チェック
                    if (dto.delFlg != 0)
                        deleteContractList.add(dto);
                }
            }

            // The removal runs only after every contract has been stored, and only when at least
            // one contract was flagged.
            Logger.d(TAG, "------------------:5");

            //削除された契約のログを削除する(閲覧ログ、アンケート)
            if (!deleteContractList.isEmpty())
                deleteLogEnquete(deleteContractList);

            Logger.d(TAG, "------------------:6");
        }
        else if (siteJson.httpStatus == HttpURLConnection.HTTP_NOT_MODIFIED) {
            // 更新なし
            return null;
        }
        else {
            // サイト情報の取得エラーの場合
            return siteJson.errorMessage;
        }

        // Reached only from the 200 branch, after both tables and the log removal are done.
        return null;
    }

    /**
     * Gathers the content IDs of each flagged contract from ContentIdConvDao by site ID and
     * contract ID, then joins them with commas; for example IDs 12, 15 and 40 become "12,15,40".
     * The same joined string is passed first to the unsent reading-log delete and then to the
     * unsent survey delete, so both cover exactly the same contents.
     */
    private void deleteLogEnquete(List<ContractDto> deleteContractList) {
        //削除された契約のログを削除する(閲覧ログ、アンケート)
        List<Long> sqlWhereStrList = new ArrayList<Long>();
        for (ContractDto contract : deleteContractList) {
            //停止契約に紐づくcontentIdを取得して、ログ削除のin(...)へ連結
            var convDao = AbstractDao.getDao(ContentIdConvDao.class);
            sqlWhereStrList.addAll(convDao.getContentIdListByContract(contract.siteId, contract.contractId));
        }
        String targetContentIds = StringUtil.join(",", sqlWhereStrList);
        Logger.i(TAG, "deleteLogEnquete targetContentIds=" + targetContentIds);

        //ログ削除実行
        var logDao = AbstractDao.getDao(ContentReadingLogDao.class);
        logDao.deleteUnsendLog(targetContentIds);
        var enqueteDao = AbstractDao.getDao(EnqueteDao.class);
        enqueteDao.deleteUnsendEnquete(targetContentIds);
    }

    /**
     * Calls getDlUrl with checkOnly=n, the URL-encoded share key, and the device's default
     * language; the password parameter is added only for a non-empty password. No HTTP status
     * check is made here, unlike transferMaster; the body is handed to ReaderContentJSON together
     * with a URL built from the host and the raw share key.
     */
    public ReaderContentJSON resolveShareKey(String arg_Host, String arg_ShareKey, String arg_Password)
            throws NetworkDisconnectedException, AcmsException {
        String key = SecurityUtil.getEncryptString("REPLACE_WITH_ENCRYPTION_KEY", String.valueOf(System.currentTimeMillis()), true);

        String url = "https://" + arg_Host + "/repo/getDlUrl" + "?key=" + key + "&shareKey=" + StringUtil.urlEncode(arg_ShareKey, "UTF-8")
                + (StringUtil.isNullOrEmpty(arg_Password) ? "" : "&password=" + StringUtil.urlEncode(arg_Password, "UTF-8")) + "&language="
                + Locale.getDefault().getLanguage() + "&checkOnly=n";
        var response = AcmsClient.getInstance(ABVEnvironment.getInstance().networkAdapter).send(url, "", null);
        Logger.d(TAG, "resolveShareKey response=%s", response.httpResponseBody);
        return new ReaderContentJSON(response.httpResponseBody, "http://" + arg_Host + "/" + arg_ShareKey);
    }

    /**
     * Sends the same request as resolveShareKey except with checkOnly=y; the two URLs differ only
     * in that flag, so a change to the URL format has to be made in both.
     */
    public ReaderContentJSON resolveShareKeyCheckOnly(String arg_Host, String arg_ShareKey, String arg_Password)
            throws NetworkDisconnectedException, AcmsException {
        String key = SecurityUtil.getEncryptString("REPLACE_WITH_ENCRYPTION_KEY", String.valueOf(System.currentTimeMillis()), true);

        String url = "https://" + arg_Host + "/repo/getDlUrl" + "?key=" + key + "&shareKey=" + StringUtil.urlEncode(arg_ShareKey, "UTF-8")
                + (StringUtil.isNullOrEmpty(arg_Password) ? "" : "&password=" + StringUtil.urlEncode(arg_Password, "UTF-8")) + "&language="
                + Locale.getDefault().getLanguage() + "&checkOnly=y";

        var response = AcmsClient.getInstance(ABVEnvironment.getInstance().networkAdapter).send(url, "", null);
        Logger.d(TAG, "resolveShareKey response=%s", response.httpResponseBody);
        return new ReaderContentJSON(response.httpResponseBody, "http://" + arg_Host + "/" + arg_ShareKey);
    }

    /**
     * Joins each contract as siteId_contractId, separated by commas; for example contracts (1,10)
     * and (2,7) give "1_10,2_7". With at least one contract it sends command r with the device
     * token, device type 3, the app version and that list; with an empty list it sends command d
     * with only the login ID and language. The login ID comes from the cached member info in both
     * cases.
     */
    public AcmsCommonJSON sendReaderUserAccount(String arg_Host, String arg_DeviceToken, List<ContractDto> arg_ContractList)
            throws AcmsException, NetworkDisconnectedException {
        StringBuilder arg_siteContractIds = new StringBuilder();
        for (int i = 0; i < arg_ContractList.size(); i++) {
            ContractDto contract = arg_ContractList.get(i);
            arg_siteContractIds.append(contract.siteId).append("_").append(contract.contractId);
            // The comma goes only between entries, never after the last one.
            if (i != arg_ContractList.size() - 1) {
                arg_siteContractIds.append(",");
            }
        }

        final String url;
        if (arg_ContractList.size() > 0) {
            var memberInfo = ABVDataCache.getInstance().getMemberInfo();
            //契約があるなら登録
            int deviceTypeId = 3;
            String appVersion = ABVEnvironment.getInstance().appVersion;
            var param = new UserAccountParameters(
                    memberInfo.loginId,
                    "r",
                    arg_DeviceToken,
                    deviceTypeId,
                    appVersion,
                    arg_siteContractIds.toString(),
                    Locale.getDefault().getLanguage()
            );
            url = createSendReaderUserAccountURL(arg_Host, param);
        }
        else {
            var memberInfo = ABVDataCache.getInstance().getMemberInfo();
            //契約がないなら削除
            var param = new UserAccountParameters(
                    //ログインID以外はnull
                    memberInfo.loginId, "d", null, null, null, null,
                    Locale.getDefault().getLanguage()
            );
            url = createSendReaderUserAccountURL(arg_Host, param);
        }

        var response = AcmsClient.getInstance(ABVEnvironment.getInstance().networkAdapter).send(url, "", null);
        Logger.d(TAG, "userAccount response=%s", response.httpResponseBody);
        return new AcmsCommonJSON(response.httpResponseBody);
    }

    /**
     * Always writes key, loginId and command; each later parameter is appended only when non-null,
     * which is how command d leaves out the token, type, version and contract list. Only loginId
     * is URL-encoded here; the other values are appended as given.
     */
    private String createSendReaderUserAccountURL(String arg_Host, UserAccountParameters arg_param) {
        String key = SecurityUtil.getEncryptString("REPLACE_WITH_ENCRYPTION_KEY", String.valueOf(System.currentTimeMillis()), true);

        StringBuilder url = new StringBuilder();
        url.append("https://").append(arg_Host).append("/repo/userAccount")//
                .append("?key=").append(key)//
                .append("&loginId=").append(StringUtil.urlEncode(arg_param.loginId, "UTF-8"))//
                .append("&command=").append(arg_param.command)//
        ;

        if (arg_param.deviceToken != null) {
            url.append("&deviceToken=").append(arg_param.deviceToken);
        }
        if (arg_param.deviceTypeId != null) {
            url.append("&deviceTypeId=").append(arg_param.deviceTypeId);
        }
        if (arg_param.appVersion != null) {
            url.append("&appVersion=").append(arg_param.appVersion);
        }
        if (arg_param.siteContractIds != null) {
            url.append("&siteContractIds=").append(arg_param.siteContractIds);
        }

        if (arg_param.language != null) {
            url.append("&language=").append(arg_param.language);
        }

        return url.toString();
    }

    /**
     * 
     * サーバーの時刻を取得する
     * 
     * @return サーバーの時刻
     * @throws AcmsException
     * @throws NetworkDisconnectedException
     */
    public String getServerDate(String arg_Host) throws AcmsException, NetworkDisconnectedException {

        // This endpoint is called without a key parameter.
        String getServerTimeUrl = "https://" + arg_Host + "/repo/getServerTime";

        var response = AcmsClient.getInstance(ABVEnvironment.getInstance().networkAdapter).send(getServerTimeUrl, "", null);

        if (response.httpResponseCode != HttpURLConnection.HTTP_OK) {
            throw new AcmsException(ABVExceptionCode.S_E_ACMS_0500, null);
        }

        // The presentTime value is returned as the raw string from the body, with no parsing into
        // a date.
        return new JSONObject(response.httpResponseBody).getString("presentTime");
    }

    public CmsUrlJSON getCmsUrl(String arg_Host, int arg_SiteId, String arg_UrlPath) throws AcmsException, NetworkDisconnectedException {

        String key = SecurityUtil.getEncryptString("REPLACE_WITH_ENCRYPTION_KEY", String.valueOf(System.currentTimeMillis()), true);

        // siteId, urlPath and the device's default language are appended as given; the body is
        // parsed into CmsUrlJSON only after a 200 status.
        String getMasterUrl = "https://" + arg_Host + "/repo/getCmsUrl" + "?key=" + key + "&siteId=" + arg_SiteId + "&urlPath=" + arg_UrlPath + "&language="
                + Locale.getDefault().getLanguage();

        var response = AcmsClient.getInstance(ABVEnvironment.getInstance().networkAdapter).send(getMasterUrl, "", null);

        if (response.httpResponseCode != HttpURLConnection.HTTP_OK) {
            throw new AcmsException(ABVExceptionCode.S_E_ACMS_0500, null);
        }

        return new CmsUrlJSON(response.httpResponseBody);
    }

}
