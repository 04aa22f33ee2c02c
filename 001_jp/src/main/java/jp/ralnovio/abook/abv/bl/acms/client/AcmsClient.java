/*
 * Sends the app's requests to the ACMS server and turns the replies into DTOs and JSON wrapper
 * objects. Most calls go through the private send(apiName, param), which builds the URL from
 * env.acmsAddress, urlPath and the API name, then calls the public send(url, apiName, param). That
 * overload checks the network, runs the request on an HttpTaskWorker thread, waits up to 20
 * seconds and passes the reply to validateHttpResponse, which maps HTTP status codes to
 * AcmsException codes. Multipart uploads call HttpRequestSender.post directly on the calling
 * thread, and file downloads use HttpFileDownloader. All callers share one instance through
 * getInstance, together with its urlPath, networkAdapter and the server time kept in
 * lastPresentTime.
 */
package jp.ralnovio.abook.abv.bl.acms.client;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsBooleanResultJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsCommonJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsMessageJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.AppLatestVersionJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.AuthLevelJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.CategoriesJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.ContentCheckDeliverableJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.ContentSetJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.ContentVersionsJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.DashboardsJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.GetBackupFileListJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.GroupsJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.KTLoginJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.LogSendFlagJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.NewAppStoreLoginJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.PoscoLoginJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.ReaderShareUrlJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.RequirePasswordChangeJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.ResultJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.ServerTimeZoneJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.ServiceOptionsJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.SubscriptionHistoryJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.check.FixPushMessageJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.check.ProjectDataJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.check.ProjectInspectDataJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.check.ProjectListJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.check.SceneEntryJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.check.WorkerGroupJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.see.CheckControlCenterRoomJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.see.CloseSeeRoomJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.see.CreateSeeRoomJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.see.HealthCheckJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.see.SeeRoomInforJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.see.SeeUserGroupJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.see.SendPushMessageForSeeRoomJSON;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.AbstractAcmsLoginParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.AcmsContentParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.AcmsParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.AddMemberGroupParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.AppStoreNewLoginParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.BackgroundPicParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.CheckSendLogParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.ContentDownloadLogParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.ContentReadingLogParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.ContentSearchParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.EnqueteReplyParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.EnterpriseLoginParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.EnterpriseNewLoginParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.FetchDateParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.GetBackupFileParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.GetContentParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.GetEnqueteReplyParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.GetProjectDataParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.GetTaskFileParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.KTLoginParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.NewAppStoreLoginParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.PasswordChangeParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.PoscoLoginParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.PostEnqueteReplyParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.ReaderShareParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.SendPushMessageParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.ServerTimeParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.StandByPicParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.SubscriptionHistoryParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.SubscriptionHistorySendParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.UpdateDeviceTokenParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.UploadBackupFileParameters;
import jp.ralnovio.abook.abv.bl.acms.type.AcmsApis;
import jp.ralnovio.abook.abv.bl.acms.type.LoginStatus;
import jp.ralnovio.abook.abv.bl.acms.type.RequirePasswordChangeCode;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.ABVExceptionCode;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.nw.NetworkAdapter;
import jp.ralnovio.abook.abv.bl.common.util.SecurityUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.MemberInfoDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.DashboardDto;
import jp.ralnovio.abook.abv.bl.dto.GroupDto;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;
import jp.ralnovio.abook.abv.bl.dto.ServiceOptionDto;
import jp.ralnovio.abook.abv.bl.dto.SubscriptionDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.SiteLogic;
import jp.ralnovio.adf.net.http.HttpDownloadState;
import jp.ralnovio.adf.net.http.HttpFileDownloader;
import jp.ralnovio.adf.net.http.HttpMultipart;
import jp.ralnovio.adf.net.http.HttpParameterObject;
import jp.ralnovio.adf.net.http.HttpRequestSender;
import jp.ralnovio.adf.net.http.HttpResponse;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.StringUtil;

/**
 * ACMS（インテグレーション）と通信を行うClassです。
 *
 */
public class AcmsClient implements AcmsClientResponseListener {
    /**
     * Log tag passed to every Logger call made by this client.
     */
    private static final String TAG = "ACMS";
    /**
     * The single shared client, created on the first getInstance call and returned by every later
     * call. Because all callers share it, urlPath and lastPresentTime are shared too.
     */
    private static AcmsClient instance = null;
    /**
     * URL path segment that AcmsApis puts into every API and download URL built here. It stays
     * null until the two-argument getInstance sets it, and each later call to that overload
     * replaces it for every holder of the instance.
     */
    private String urlPath = null;
    /**
     * Adapter whose isNetworkConnected is checked before a request is sent. It is fixed when the
     * instance is first created; the adapter passed to any later getInstance call is ignored.
     */
    private NetworkAdapter networkAdapter = null;
    /**
     * Environment singleton that supplies the server addresses (acmsAddress,
     * downloadServerAddress) and the flags read here (isReader, loginApiRequestBody).
     */
    protected ABVEnvironment env = null;
    /**
     * Server-reported time from the most recent response that carries presentTime. It starts as
     * the device's current date when the instance is built and is read through getLastPresentTime.
     */
    private Date lastPresentTime = DateTimeUtil.getCurrentDate();

    /**
     * Private so that instances are created only through getInstance.
     */
    private AcmsClient(NetworkAdapter networkAdapter) {
        env = ABVEnvironment.getInstance();
        this.networkAdapter = networkAdapter;
    }

    /**
     * AcmsClientのインスタンスを取得します。
     *
     * @param networkAdapter ネットワークAdapter
     * @return AcmsClientのインスタンス
     */
    public static AcmsClient getInstance(NetworkAdapter networkAdapter) {
        // Only the first call creates the instance. On later calls the networkAdapter argument has
        // no effect, and urlPath keeps whatever value it already has.
        if (instance == null) {
            instance = new AcmsClient(networkAdapter);
        }
        return instance;
    }

    /**
     * AcmsClientのインスタンスを取得します。
     *
     * @param urlPath        URL PATH指定
     * @param networkAdapter ネットワークAdapter
     * @return AcmsClientのインスタンス
     */
    public static AcmsClient getInstance(String urlPath, NetworkAdapter networkAdapter) {
        // Creates the instance if needed, then always overwrites the shared urlPath, even on an
        // instance that already exists, so the last caller's path applies to every later request
        // from any caller.
        if (instance == null) {
            instance = new AcmsClient(networkAdapter);
        }
        instance.urlPath = urlPath;
        return instance;
    }


    /**
     * 新ストア版ログイン認証リクエストです。
     *
     * @param parameters        アクセスパラメータ
     * @param currentMemberInfo 現在のユーザ情報
     * @return ログイン認証リクエスト結果
     * @throws ABVException
     */
    public MemberInfoDto newAppStoreLogin(NewAppStoreLoginParameters parameters, MemberInfoDto currentMemberInfo) throws NetworkDisconnectedException, ABVException {
        // The credentials are read before the request so that, when loginApiRequestBody is set,
        // they can be written back into parameters afterwards. login reads both values back from
        // parameters: the login ID goes into the DTO and the password is stored in encrypted form.
        String loginId = parameters.getLoginId();
        String password = parameters.getPassword();
        // newAppStoreLogin is in HttpTaskWorker.postMethod, so it goes out as POST. A 403 reply
        // for it maps to S_E_ACMS_0403 rather than S_E_ACMS_1403.
        HttpResponse httpResponse = send("newAppStoreLogin", parameters);
        if (ABVEnvironment.getInstance().loginApiRequestBody) {
            // HTTP Body方式にした関係で再設定
            parameters.setLoginId(loginId);
            parameters.setPassword(password);
        }
        // The reply is parsed only after send has returned. By then, statuses outside 2xx (except
        // 304) have already been turned into exceptions, so the body comes from a successful or
        // not-modified response.
        NewAppStoreLoginJSON json = new NewAppStoreLoginJSON(httpResponse.httpResponseBody);
        lastPresentTime = json.presentTime;
        // login merges the parsed result into currentMemberInfo. It may throw for a failed login
        // that does not require a password change.
        return login(parameters, currentMemberInfo, json);
    }

    /**
     * App Storeユーザ用のログイン認証リクエストです。
     *
     * @param parameters        アクセスパラメータ
     * @param currentMemberInfo 現在のユーザ情報
     * @return ログイン認証リクエスト結果
     * @throws ABVException
     */
    public MemberInfoDto appNewStoreLogin(AppStoreNewLoginParameters parameters, MemberInfoDto currentMemberInfo) throws NetworkDisconnectedException, ABVException {
        // Same flow as newAppStoreLogin: save the credentials, send, restore them if
        // loginApiRequestBody is set, parse with NewAppStoreLoginJSON and merge via login.
        String loginId = parameters.getLoginId();
        String password = parameters.getPassword();
        // The API name appStoreNewLogin is also in postMethod and in the login list of the 403
        // branch of validateHttpResponse.
        HttpResponse httpResponse = send("appStoreNewLogin", parameters);
        if (ABVEnvironment.getInstance().loginApiRequestBody) {
            // HTTP Body方式にした関係で再設定
            parameters.setLoginId(loginId);
            parameters.setPassword(password);
        }
        NewAppStoreLoginJSON json = new NewAppStoreLoginJSON(httpResponse.httpResponseBody);
        lastPresentTime = json.presentTime;
        return login(parameters, currentMemberInfo, json);
    }

    /**
     * 企業内ストア用ログイン認証リクエストです。
     *
     * @param parameters        アクセスパラメータ
     * @param currentMemberInfo 現在のユーザ情報
     * @return ログイン認証リクエスト結果
     * @throws ABVException
     */
    public MemberInfoDto enterpriseLogin(EnterpriseLoginParameters parameters, MemberInfoDto currentMemberInfo) throws NetworkDisconnectedException, ABVException {
        // Same save, send, restore and merge flow as the other store logins. This API name is not
        // in postMethod, so HttpTaskWorker sends the request as GET.
        String loginId = parameters.getLoginId();
        String password = parameters.getPassword();
        // enterpriseLogin is one of the three API names for which a 403 reply maps to
        // S_E_ACMS_0403.
        HttpResponse httpResponse = send("enterpriseLogin", parameters);
        if (ABVEnvironment.getInstance().loginApiRequestBody) {
            // HTTP Body方式にした関係で再設定
            parameters.setLoginId(loginId);
            parameters.setPassword(password);
        }
        NewAppStoreLoginJSON json = new NewAppStoreLoginJSON(httpResponse.httpResponseBody);
        lastPresentTime = json.presentTime;
        return login(parameters, currentMemberInfo, json);
    }

    /**
     * 新企業内ストア用ログイン認証リクエストです。
     *
     * @param parameters        アクセスパラメータ
     * @param currentMemberInfo 現在のユーザ情報
     * @return ログイン認証リクエスト結果
     * @throws ABVException
     */
    public MemberInfoDto enterpriseNewLogin(EnterpriseNewLoginParameters parameters, MemberInfoDto currentMemberInfo) throws NetworkDisconnectedException, ABVException {
        // Same flow as enterpriseLogin, but under the API name enterpriseNewLogin.
        String loginId = parameters.getLoginId();
        String password = parameters.getPassword();
        // enterpriseNewLogin is in neither postMethod nor the login list of the 403 branch. The
        // request goes as GET, and a 403 reply maps to S_E_ACMS_1403.
        HttpResponse httpResponse = send("enterpriseNewLogin", parameters);
        if (ABVEnvironment.getInstance().loginApiRequestBody) {
            // HTTP Body方式にした関係で再設定
            parameters.setLoginId(loginId);
            parameters.setPassword(password);
        }
        NewAppStoreLoginJSON json = new NewAppStoreLoginJSON(httpResponse.httpResponseBody);
        lastPresentTime = json.presentTime;
        return login(parameters, currentMemberInfo, json);
    }

    /**
     * ログイン認証リクエストです
     *
     * @param parameters アクセスパラメータ
     * @return ログイン認証リクエスト結果
     * @throws ABVException
     */
    public MemberInfoDto poscoLogin(PoscoLoginParameters parameters) throws NetworkDisconnectedException, ABVException {
        // Unlike the store logins, this neither takes nor changes an existing member DTO. The
        // request is sent as GET because its API name is not in postMethod.
        HttpResponse httpResponse = send("poscoLogin", parameters);
        PoscoLoginJSON json = new PoscoLoginJSON(httpResponse.httpResponseBody);
        lastPresentTime = json.presentTime;
        MemberInfoDto temp = null;
        // A fresh DTO is built only when the server reports success, and any other result returns
        // null. The caller must therefore null-check the result instead of expecting an exception
        // for a rejected login.
        if (json.result){
            temp = new MemberInfoDto();
            temp.sid = json.sid;
            temp.loginId = parameters.getLoginId();
            // Both the last login date and lastPresentTime come from the server's presentTime, not
            // the device clock.
            temp.lastLoginDate = json.presentTime;
            temp.requiredPasswordChange = RequirePasswordChangeCode.None;
            temp.loginStatus = LoginStatus.LoggedIn.statusCode();
            temp.invalidPasswordCount = 0;
        }
        return temp;
    }

    /**
     * ログイン認証リクエストです
     *
     * @param parameters アクセスパラメータ
     * @return ログイン認証リクエスト結果
     * @throws ABVException
     */
    public MemberInfoDto ktLogin(KTLoginParameters parameters) throws NetworkDisconnectedException, ABVException {
        // Same pattern as the preceding single-purpose login, except that ktLogin is in postMethod
        // and is sent as POST.
        HttpResponse httpResponse = send("ktLogin", parameters);
        KTLoginJSON json = new KTLoginJSON(httpResponse.httpResponseBody);
        lastPresentTime = json.presentTime;
        MemberInfoDto temp = null;
        // Returns null when the server reports failure. On success the DTO is marked logged in
        // with no required password change and a zero invalid-password count.
        if (json.result){
            temp = new MemberInfoDto();
            temp.sid = json.sid;
            // The DTO's loginId comes from the request's uid rather than a login ID field.
            temp.loginId = parameters.getUid();
            temp.lastLoginDate = json.presentTime;
            temp.requiredPasswordChange = RequirePasswordChangeCode.None;
            temp.loginStatus = LoginStatus.LoggedIn.statusCode();
            temp.invalidPasswordCount = 0;
            temp.password ="password";
        }
        return temp;
    }



    /**
     * ログイン認証リクエストです。
     *
     * @param parameters        アクセスパラメータ
     * @param currentMemberInfo 現在のユーザ情報
     * @return ログイン認証リクエスト結果
     * @throws ABVException
     */
    private <P extends AbstractAcmsLoginParameters, J extends NewAppStoreLoginJSON>
    MemberInfoDto login(P parameters, MemberInfoDto currentMemberInfo, J json) throws NetworkDisconnectedException, ABVException {
        // The identity fields are copied before the result is checked, so a failed login still
        // overwrites sid, name, user ID, auth level and worker code in the caller's DTO.
        currentMemberInfo.sid = json.sid;
        currentMemberInfo.loginId = parameters.getLoginId();
        currentMemberInfo.memberName = json.userName;
        currentMemberInfo.requiredPasswordChange = json.requirePasswordChange;
        currentMemberInfo.userId = json.userId;
        currentMemberInfo.projectAuthLevel = json.projectAuthLevel;
        currentMemberInfo.workerCode = json.workerCode;
        // On success the invalid-password count is reset, the server time becomes lastLoginDate,
        // and the password is stored through SecurityUtil.encryptPassword with a fixed salt
        // string. loginStatus is not changed in this branch.
        if (json.result) {
            currentMemberInfo.invalidPasswordCount = 0;
            currentMemberInfo.lastLoginDate = json.presentTime;
            currentMemberInfo.password = SecurityUtil.encryptPassword(parameters.getPassword(), "PASSWORD_SALT_PLACEHOLDER");
        } else {
            // A failed login is still returned, not thrown, when the server asks for a first-time
            // or required password change. The DTO is marked logged out so that the caller can go
            // on to the password change. Any other failure throws C_E_SECURITY_1001.
            if (json.requirePasswordChange == RequirePasswordChangeCode.FirstTime || json.requirePasswordChange == RequirePasswordChangeCode.Required) {
                currentMemberInfo.loginStatus = LoginStatus.LoggedOut.statusCode();
            } else {
                throw new ABVException(ABVExceptionCode.C_E_SECURITY_1001);
            }
        }
        return currentMemberInfo;
    }

    /**
     * デバイストークンを更新します。
     *
     * @param parameters デバイストークンリクエストのアクセスパラメータ
     * @throws AcmsException
     */
    public void updateDeviceToken(UpdateDeviceTokenParameters parameters) throws AcmsException, NetworkDisconnectedException {
        // The response body is discarded. Only errors raised by send (network, timeout or a
        // non-2xx status) reach the caller.
        send("updateDeviceToken", parameters);
    }

    /**
     * Sent as GET because passwordChange is not in postMethod. Returns the server's boolean result
     * and records its presentTime.
     */
    public boolean passwordChange(PasswordChangeParameters parameters) throws NetworkDisconnectedException, AcmsException {
        HttpResponse httpResponse = send("passwordChange", parameters);
        AcmsBooleanResultJSON json = new AcmsBooleanResultJSON(httpResponse.httpResponseBody);
        lastPresentTime = json.presentTime;
        return json.result;
    }

    /**
     * Sent as POST. The message wrapper is returned unchanged, and lastPresentTime is not updated.
     */
    public AcmsMessageJSON addMemberGroup(AddMemberGroupParameters parameters) throws NetworkDisconnectedException, AcmsException {
        HttpResponse httpResponse = send("addMemberGroup", parameters);
        AcmsMessageJSON json = new AcmsMessageJSON(httpResponse.httpResponseBody);
        return json;
    }

    /**
     * SIDの有効性チェックをします。
     *
     * @param sid セッションID
     * @return 有効性チェック結果
     * @throws NetworkDisconnectedException
     * @throws AcmsException
     */
    public boolean checkSid(String sid) throws NetworkDisconnectedException, AcmsException {
        // Stays false unless the common JSON carries an HTTP 200 status.
        boolean checkResult = false;

        try {
            // Only the session ID is sent, wrapped in a plain AcmsParameters.
            HttpResponse httpResponse = send("checkSid", new AcmsParameters(sid));

            AcmsCommonJSON json = new AcmsCommonJSON(httpResponse.httpResponseBody);
            // This compares the status field parsed from the body, not the transport response
            // code, so a 2xx reply whose body reports another status also gives false.
            if (json.httpStatus == HttpURLConnection.HTTP_OK) {
                checkResult = true;
            }
        } catch (AcmsException e) {
            // validateHttpResponse raises 400 and 403 as AcmsException. Here they mean the SID is
            // not valid, so they become false. Any other AcmsException, and every
            // NetworkDisconnectedException, still reaches the caller.
            if (e.getHttpStatus() == HttpURLConnection.HTTP_BAD_REQUEST || e.getHttpStatus() == HttpURLConnection.HTTP_FORBIDDEN) {
                Logger.w(TAG, "checkSid error." + e.toString());
                checkResult = false;
            } else {
                throw e;
            }
        }

        return checkResult;
    }

    /**
     * Returns the whole parsed time-zone JSON. Unlike most calls here, it does not update
     * lastPresentTime.
     */
    public ServerTimeZoneJSON serverTimeZone(ServerTimeParameters parameters) throws NetworkDisconnectedException, AcmsException {
        HttpResponse httpResponse = send("serverTimeZone", parameters);

        ServerTimeZoneJSON json = new ServerTimeZoneJSON(httpResponse.httpResponseBody);
        return json;
    }

    /**
     * サーバーの規約リストを取得します。
     *
     * @param parameters アクセスパラメータ
     * @return 規約
     * @throws NetworkDisconnectedException ネットワーク接続エラー
     * @throws AcmsException ACMSエラー
     */
    public List<ServiceOptionDto> serviceOption(AcmsParameters parameters) throws NetworkDisconnectedException, AcmsException {
        // The list is taken directly from ServiceOptionsJSON, and the server time is recorded as a
        // side effect.
        Logger.d(TAG, "try to get serviceOption");
        HttpResponse httpResponse = send("serviceOption", parameters);

        ServiceOptionsJSON json = new ServiceOptionsJSON(httpResponse.httpResponseBody);
        lastPresentTime = json.presentTime;
        return json.serviceOptionList;
    }

    /**
     * 閲覧アクセスログを送信します。
     * @param parameters アクセスパラメータ
     * @return 送信結果
     * @throws NetworkDisconnectedException ネットワーク接続エラー
     * @throws AcmsException ACMSエラー
     */
    public boolean contentReadingLog(ContentReadingLogParameters parameters) throws NetworkDisconnectedException, AcmsException {

        // Both branches below produce an HTTP response that is parsed the same way. The early
        // returns bypass parsing altogether.
        boolean result = false;
        HttpResponse httpRes;

        // In reader mode the log goes to a per-content URL from SiteLogic instead of the ACMS API.
        // A null URL returns false with nothing sent, and the literal NOSEND returns true with
        // nothing sent.
        if(ABVEnvironment.getInstance().isReader) {//リーダーアプリなら、LogUrlが存在する場合のみ実行

            SiteLogic logic = AbstractLogic.getLogic(SiteLogic.class);
            String logUrl = logic.getLogUrl(parameters.getContentId(), true);
            if(logUrl == null) return false;

            if (logUrl.equals("NOSEND")) {
                return true;
            }

            // The login ID comes from the cached member info, so a member must be cached before
            // this branch runs.
            parameters.setLoginId(ABVDataCache.getInstance().getMemberInfo().loginId);

            // The key parameter is SecurityUtil.getEncryptString applied to a fixed key string and
            // the current time in milliseconds, so its value changes with every call.
            String key = "YOUR_LOG_KEY";
            String value = System.currentTimeMillis() + "";
            String hashcode = SecurityUtil.getEncryptString(key, value, false);

            parameters.setKey(hashcode);

            // getInstance returns this same singleton. The full site URL goes through the public
            // send overload, which, unlike the private one, does not update the logged-in member's
            // lastCMSAccessDate.
            httpRes = getInstance(networkAdapter).send(logUrl, "", parameters);

        }else{//ABook・Bookリンク
            // Outside reader mode this is an ordinary ACMS call. contentReadingLog is in
            // postMethod, so it goes as POST.
            httpRes = send("contentReadingLog", parameters);
        }

        // Whichever branch ran, success is the boolean result in the body. The server time is
        // recorded from the same body.
        AcmsBooleanResultJSON json = new AcmsBooleanResultJSON(httpRes.httpResponseBody);
        lastPresentTime = json.presentTime;

        result = json.result;

        return result;
    }

    /**
     * ダウンロードログを送信します。
     * @param parameters アクセスパラメータ
     * @return 送信結果
     * @throws NetworkDisconnectedException ネットワーク接続エラー
     * @throws AcmsException ACMSエラー
     */
    public boolean contentDownloadLog(AcmsParameters parameters) throws NetworkDisconnectedException, AcmsException {

        // Mirrors contentReadingLog, with the download flavour of the site log URL.
        boolean result = false;
        HttpResponse httpRes;

        if (ABVEnvironment.getInstance().isReader) {//リーダーアプリなら、LogUrlが存在する場合のみ実行

            // In reader mode the argument must really be a ContentDownloadLogParameters. Any other
            // subtype fails here with a ClassCastException.
            ContentDownloadLogParameters params = (ContentDownloadLogParameters) parameters;
            SiteLogic logic = AbstractLogic.getLogic(SiteLogic.class);
            // The false flag asks SiteLogic for the download log URL, while contentReadingLog
            // passes true for the reading log URL. The null and NOSEND rules are the same.
            String logUrl = logic.getLogUrl(params.getContentId(), false);
            if (logUrl == null) return false;

            if (logUrl.equals("NOSEND")) {
                return true;
            }

            // As in contentReadingLog, the login ID and a time-based key are set on the parameters
            // before sending.
            params.setLoginId(ABVDataCache.getInstance().getMemberInfo().loginId);

            String key = "YOUR_LOG_KEY";
            String value = System.currentTimeMillis() + "";
            String hashcode = SecurityUtil.getEncryptString(key, value, false);

            params.setKey(hashcode);
            // parameters and params are the same object, so the login ID and key just set are part
            // of the request.
            httpRes = getInstance(networkAdapter).send(logUrl, "", parameters);

        } else {// ABook・Bookリンク
            // contentDownloadLog is not in postMethod, so outside reader mode this is a GET.
            httpRes = send("contentDownloadLog", parameters);

        }

        AcmsBooleanResultJSON json = new AcmsBooleanResultJSON(httpRes.httpResponseBody);
        lastPresentTime = json.presentTime;

        result = json.result;

        return result;
    }

    /**
     * Sent as GET. Returns the group list and records the server time.
     */
    public List<GroupDto> group(AcmsParameters parameters) throws NetworkDisconnectedException, AcmsException {
        HttpResponse httpResponse = send("group", parameters);

        GroupsJSON json = new GroupsJSON(httpResponse.httpResponseBody);
        lastPresentTime = json.presentTime;
        return json.groupList;
    }

    /**
     * Calls the same group API as group() but returns only the user's group IDs. It does not
     * record the server time.
     */
    public Integer[] userGroup(AcmsParameters parameters) throws NetworkDisconnectedException, AcmsException {
        HttpResponse httpResponse = send("group", parameters);
        return new GroupsJSON(httpResponse.httpResponseBody).userGroupIds;
    }

    /**
     * Returns the whole category JSON rather than a list, and records the server time.
     */
    public CategoriesJSON category(AcmsParameters parameters) throws NetworkDisconnectedException, AcmsException {
        HttpResponse httpResponse = send("category", parameters);
        CategoriesJSON json = new CategoriesJSON(httpResponse.httpResponseBody);
        lastPresentTime = json.presentTime;
        return json;
    }

    /**
     * Sent as POST. send skips validation for 304, so a not-modified reply reaches this point and
     * becomes null. Callers must read null as "nothing changed", not as an empty list.
     */
    public ContentVersionsJSON contentVersion(AcmsParameters parameters) throws NetworkDisconnectedException, AcmsException {
        HttpResponse httpResponse = send("contentVersion", parameters);
        if (httpResponse.httpResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED)
            return null;

        return new ContentVersionsJSON(httpResponse.httpResponseBody);
    }

    /**
     * Uses the subscription history parameters for the contentSet API and returns the parsed
     * subscription list.
     */
    public ArrayList<SubscriptionDto> contentSet(SubscriptionHistoryParameters parameters) throws NetworkDisconnectedException, AcmsException {
        HttpResponse httpResponse = send("contentSet", parameters);
        ContentSetJSON json = new ContentSetJSON(httpResponse.httpResponseBody);
        lastPresentTime = json.presentTime;
        return json.SubscriptionDtoList;
    }

    /**
     * The API name contains a path segment, which AcmsApis places after urlPath. The return value
     * is the status code parsed from the body, not a boolean.
     */
    public int sendHistory(SubscriptionHistorySendParameters parameters) throws NetworkDisconnectedException, AcmsException {
        HttpResponse httpResponse = send("purchaseHistory/register", parameters);
        AcmsCommonJSON json = new AcmsCommonJSON(httpResponse.httpResponseBody);
        lastPresentTime = json.presentTime;
        return json.httpStatus;
    }

    /**
     * コンテンツを検索します。
     *
     * @param parameters 検索リクエストのアクセスパラメータ
     * @return コンテンツリスト
     * @throws NetworkDisconnectedException
     * @throws AcmsException
     */
    public List<ContentDto> contentSearch(ContentSearchParameters parameters) throws NetworkDisconnectedException, AcmsException {
        // Search results use the same ContentVersionsJSON parser as contentVersion, and their
        // content list is returned.
        HttpResponse httpResponse = send("contentSearch", parameters);
        ContentVersionsJSON json = new ContentVersionsJSON(httpResponse.httpResponseBody);
        lastPresentTime = json.presentTime;
        return json.contentVersions;
    }


    /**
     * 非同期でコンテンツをダウンロードします。
     *
     * @param parameters       ダウンロードパラメータ
     * @param localFilePath    保存のファイルパス
     * @param observer         進捗通知用のオブザーバ
     * @param progressInterval 進捗通知間隔
     * @return ダウンロードスレッド
     * @throws MalformedURLException
     */
    public Thread getContentInfoAsync(final GetContentParameters parameters, String localFilePath,
                                      final Observer observer, Long progressInterval) throws MalformedURLException {

        // No network check or status validation is done here. The download runs on the thread
        // returned by downloadAsync, and progress goes to the observer at the given interval.
        Logger.d(TAG, "call api : getContentForAndroid [getContentInfoAsync]");
        // Downloads use downloadServerAddress rather than acmsAddress. Content ID, SID and content
        // type are put into the URL, so the parameter object is otherwise only logged.
        String url = AcmsApis.getDownloadUrl(env.downloadServerAddress, urlPath, parameters.getContentId(),
                parameters.getSid(), parameters.getContentType());
        Logger.d(TAG, "[url : %s], [param : %s]", url, parameters.toHttpParameterString());

        HttpFileDownloader downloader = new HttpFileDownloader(url, localFilePath, 0L, observer, progressInterval);
        return downloader.downloadAsync();
    }

    /**
     * 同期でコンテンツをダウンロードします。<br>
     * ダウンロードに成功した場合、保存先のファイル名を返します。
     *
     * @param parameters    コンテンツ、ダウンロードに必要なアクセスパラメータ
     * @param localFilePath 保存のファイルパス
     * @return 保存先のファイル名
     * @throws MalformedURLException
     * @throws ABVException
     * @throws InterruptedException
     */
    public String getContentDetail(final GetContentParameters parameters,
                                   String localFilePath) throws MalformedURLException, ABVException, InterruptedException {
        Logger.d(TAG, "call api : getContentForAndroid [getContentDetail]");
        String url = AcmsApis.getDownloadUrl(env.downloadServerAddress, urlPath, parameters.getContentId(),
                parameters.getSid(), parameters.getContentType());
        Logger.d(TAG, "[url : %s], [param : %s]", url, parameters.toHttpParameterString());

        // The null parameter argument means nothing beyond the URL is sent, and the call blocks
        // until downloadSync returns.
        HttpFileDownloader downloader = new HttpFileDownloader(url, null, localFilePath);
        downloader.downloadSync();
        // Only the finished state counts as success, and it yields the saved file name. Every
        // other state throws C_E_CONTENT_1001 carrying the downloader's error.
        if (downloader.getState() == HttpDownloadState.finished) {
            return downloader.getOutputFileName();


        } else {
            throw new ABVException(ABVExceptionCode.C_E_CONTENT_1001, downloader.getError());
        }
    }

    /**
     * スタンバイ画像をダウンロードします。
     *
     * @param parameters スタンバイ画像取得パラメータ
     */
    public void downloadStandByPic(StandByPicParameters parameters) {
        // Errors are not reported to the caller: a failed state is only logged, and every
        // exception is caught and logged as a warning.
        Logger.d(TAG, "call api : standByPic [downloadStandByPic]");
        HttpFileDownloader downloader;
        String url;
        try {
            url = AcmsApis.getDownloadStandByPicUrl(env.downloadServerAddress, urlPath);
            // The local file path depends on the type in the parameters, so each type of picture
            // is saved to its own path chosen by ABVEnvironment.
            String localFilePath = ABVEnvironment.getInstance().getStandByPicFilePath(parameters.getType());
            downloader = new HttpFileDownloader(url, parameters, localFilePath);

            //下载
            downloader.setRequireFileSizeFirst(false);
            downloader.downloadSync();
            if (downloader.getState() == HttpDownloadState.finished) {
                Logger.d(TAG, "[downloadStandByPic]:finished");
            } else {
                Logger.d(TAG, "[downloadStandByPic]:State:" + downloader.getState());
            }
        } catch (Exception e) {
            Logger.w(TAG, "[downloadStandByPic]:Error:" + e.getLocalizedMessage());
        }
    }

    /**
     * 背景画像をダウンロードします。
     *
     * @param parameters 背景画像取得パラメータ
     */
    public void downloadBackgroundPic(BackgroundPicParameters parameters) {
        // Same flow as downloadStandByPic, but it always writes to the single background picture
        // path. Failures are logged only.
        Logger.d(TAG, "call api : BackgroundPic [downloadBackgroundPic]");
        HttpFileDownloader downloader;
        String url;
        try {
            url = AcmsApis.getDownloadBackgroundPicUrl(env.downloadServerAddress, urlPath);
            String localFilePath = ABVEnvironment.getInstance().getBackgroundPicFilePath();
            downloader = new HttpFileDownloader(url, parameters, localFilePath);

            //下载
            downloader.setRequireFileSizeFirst(false);
            downloader.downloadSync();
            if (downloader.getState() == HttpDownloadState.finished) {
                Logger.d(TAG, "[downloadBackgroundPic]:finished");
            } else {
                Logger.d(TAG, "[downloadBackgroundPic]:State:" + downloader.getState());
            }
        } catch (Exception e) {
            Logger.w(TAG, "[downloadBackgroundPic]:Error:" + e.getLocalizedMessage());
        }
    }

    /**
     * Android最新版バージョンを取得します
     *
     * @param parameters パラメータ
     */
    public String appLatestVersion(AcmsParameters parameters) throws NetworkDisconnectedException, AcmsException {
        // Returns the latest version string from the reply, and records the server time.
        HttpResponse res = send("appLatestVersion", parameters);
        AppLatestVersionJSON json = new AppLatestVersionJSON(res.httpResponseBody);
        lastPresentTime = json.presentTime;
        return json.appLatestVersion;
    }

    /**
     * ダウンロード権確認を行います。<br>
     *
     * @param parameters
     * @return 0:比較結果一致 1:確認失敗 2:比較結果不一致
     * @throws AcmsException
     * @throws NetworkDisconnectedException
     */
    public int contentCheckDeliverable(AcmsContentParameters parameters) throws AcmsException, NetworkDisconnectedException {
        // The two booleans in the reply are folded into 0, 1 or 2. For example, result=false gives
        // 1 whatever comparisonResult is; result=true with comparisonResult=true gives 0; and
        // result=true with comparisonResult=false gives 2.
        HttpResponse res = send("contentCheckDeliverable", parameters);
        ContentCheckDeliverableJSON json = new ContentCheckDeliverableJSON(res.httpResponseBody);
        lastPresentTime = json.presentTime;
        int returnValue = 2;

        Logger.d("ContentCheckDeliverable", "result：%s, comparisonResult:%s", json.result, json.comparisonResult);

        if (!json.result) {
            returnValue = 1;
        } else if (json.comparisonResult) {
            returnValue = 0;
        } else if (!json.comparisonResult) {
            returnValue = 2;
        }

        return returnValue;
    }

    /**
     * Returns only the password-change requirement code and does not record the server time.
     */
    public RequirePasswordChangeCode requirePasswordChange(AcmsParameters parameters) throws AcmsException, NetworkDisconnectedException {
        HttpResponse res = send("requirePasswordChange", parameters);
        RequirePasswordChangeJSON json = new RequirePasswordChangeJSON(res.httpResponseBody);
        return json.requirePasswordChange;
    }

    /**
     * バックアップファイル一覧を取得します
     *
     * @param parameters パラメータ
     * @return バックアップファイル一覧
     * @throws AcmsException
     */
    public GetBackupFileListJSON getBackupFileList(AcmsParameters parameters) throws AcmsException, NetworkDisconnectedException {
        // Returns the whole backup list JSON after logging it.
        HttpResponse httpResponse = send("getBackupFileList", parameters);
        GetBackupFileListJSON json = new GetBackupFileListJSON(httpResponse.httpResponseBody);
        Logger.d(TAG, "json : %s", json);
        return json;
    }

    /**
     * Returns the whole auth level JSON after logging it.
     */
    public AuthLevelJSON getAuthLevel(AcmsParameters parameters) throws AcmsException, NetworkDisconnectedException {
        HttpResponse httpResponse = send("getAuthLevel", parameters);
        AuthLevelJSON json = new AuthLevelJSON(httpResponse.httpResponseBody);
        Logger.d(TAG, "json : %s", json);
        return json;
    }

    /**
     * バックアップファイルを取得します
     * @param parameters
     * @param localFilePath
     * @return
     */
    public boolean getBackupFile(GetBackupFileParameters parameters, String localFilePath) throws MalformedURLException {
        // Backup files come from acmsAddress, not the download server. Any non-finished state or
        // any exception gives false, so failures are never thrown to the caller.
        Logger.d(TAG, "call api : getBackupFile [getBackupFile]");
        boolean success = false;
        HttpFileDownloader downloader;
        try {
            String url = AcmsApis.getGetBackupFileUrl(env.acmsAddress, urlPath);
            downloader = new HttpFileDownloader(url, parameters, localFilePath);
            downloader.setRequireFileSizeFirst(false);
            downloader.downloadSync();
            if (downloader.getState() == HttpDownloadState.finished) {
                Logger.d(TAG, "Download BackupFile finished");
                success = true;
            } else {
                Logger.e(TAG, "Download BackupFile State:" + downloader.getState());
                success = false;
            }
        } catch (Exception e) {
            Logger.e(TAG, "Download BackupFile failed");
        }
        return success;
    }

    /**
     * バックアップファイルをアップロードします
     *
     * @param parameters
     * @return
     * @throws AcmsException
     * @throws NetworkDisconnectedException
     * @throws IOException
     */
    public String uploadBackupFile(UploadBackupFileParameters parameters) throws AcmsException, NetworkDisconnectedException, IOException {
        // The multipart post runs on the calling thread without the network check, the 20-second
        // worker wait or validateHttpResponse. Server errors show up only in the parsed result
        // string.
        String url = AcmsApis.getApiUrl(env.acmsAddress, urlPath, "uploadBackupFile");
        HttpResponse res = HttpRequestSender.post(url, //
                new HttpMultipart("sid", parameters.getSid()), new HttpMultipart("formFile", parameters.getFile())//
        );
        ResultJSON json = new ResultJSON(res.httpResponseBody);
        Logger.d(TAG, "백업 파일 업로드 %s", json);
        return json.result;
    }

    /**
     * Posts six multipart fields (SID, app version, the log file, device type, uid and ma)
     * directly on the calling thread. The parsed message is returned without any status check.
     */
    public AcmsMessageJSON uploadLogFile(String sid, File logFile, String appVersion, String deviceTypeId, String uid, String ma) throws AcmsException, NetworkDisconnectedException, IOException {
        String url = AcmsApis.getApiUrl(env.acmsAddress, urlPath, "uploadLogFile");
        HttpMultipart arg1 = new HttpMultipart("sid", sid);
        HttpMultipart arg2 = new HttpMultipart("appVersion", appVersion);
        HttpMultipart arg3 = new HttpMultipart("formFile", logFile);
        HttpMultipart arg4 = new HttpMultipart("deviceTypeId", deviceTypeId);
        HttpMultipart arg5 = new HttpMultipart("uid", uid);
        HttpMultipart arg6 = new HttpMultipart("ma", ma);
        Logger.d(TAG, "[uploadLogFile]: deviceTypeId=%s, uid=%s, ma=%s", deviceTypeId, uid, ma);
        HttpResponse res = HttpRequestSender.post(url,  arg1, arg2, arg3, arg4, arg5, arg6);
        AcmsMessageJSON json = new AcmsMessageJSON(res.httpResponseBody);
        Logger.d(TAG, "uploadLogFile res: %s", json);

        return json;
    }

    public AcmsMessageJSON contentRegist(String sid, File contentsXml, boolean autoDeliveryFlag) throws AcmsException, NetworkDisconnectedException, IOException {
        String url = AcmsApis.getApiUrl(env.acmsAddress, urlPath, "contentRegist");
        // The record part is a small JSON text built by string concatenation. For example,
        // autoDeliveryFlag=true sends {"autoDeliveryFlag":1} and false sends
        // {"autoDeliveryFlag":0}.
        HttpResponse res = HttpRequestSender.post(url,  new HttpMultipart("sid", sid), new HttpMultipart("record",    "{\"autoDeliveryFlag\":" + (autoDeliveryFlag ? "1" : "0") + "}"), new HttpMultipart("formFile", contentsXml));
        AcmsMessageJSON json = new AcmsMessageJSON(res.httpResponseBody);
        Logger.d(TAG, "uploadLogFile res: %s", json);

        return json;
    }

    /**
     * Uses the backup file parameters and goes through send, so non-2xx statuses throw. Returns
     * the server's result string.
     */
    public String notifyBackupStart(GetBackupFileParameters parameters) throws AcmsException, NetworkDisconnectedException {
        HttpResponse res = send("notifyBackupStart", parameters);
        ResultJSON json = new ResultJSON(res.httpResponseBody);
        Logger.d(TAG, "백업 개시 %s", json);
        return json.result;
    }

    /**
     * Same as notifyBackupStart, for the finish notification.
     */
    public String notifyBackupFinish(GetBackupFileParameters parameters) throws AcmsException, NetworkDisconnectedException {
        HttpResponse res = send("notifyBackupFinish", parameters);
        ResultJSON json = new ResultJSON(res.httpResponseBody);
        Logger.d(TAG, "백업 완료 %s", json);
        return json.result;
    }

    /**
     * The dashboard API is sent as GET. Returns the dashboard list and records the server time.
     */
    public ArrayList<DashboardDto> getDashboardList(AcmsParameters parameters) throws AcmsException, NetworkDisconnectedException {
        HttpResponse res = send("dashboard", parameters);
        DashboardsJSON json = new DashboardsJSON(res.httpResponseBody);
        lastPresentTime = json.presentTime;
        return json.dashboardList;
    }

    /**
     * scheduleList is in postMethod. A 304 reply is not validated by send, and here it becomes the
     * sentinel string "304_NO_CHANGE", which callers must compare against before treating the
     * result as schedule data.
     */
    public String getScheduleList(FetchDateParameters parameters) throws AcmsException, NetworkDisconnectedException {
        HttpResponse res =  send("scheduleList", parameters);
        if(res.httpResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return "304_NO_CHANGE";
        }
        else return res.httpResponseBody;
    }

    /**
     * Returns the raw response body without parsing, after send's status validation.
     */
    public String getWeatherInfor(AcmsParameters parameters) throws AcmsException, NetworkDisconnectedException {
        HttpResponse res =  send("getWeather", parameters);
        return res.httpResponseBody;
    }

    /**
     * ユーザが所属しているグループリストを取得する
     *
     * @param parameters
     * @return
     * @throws NetworkDisconnectedException
     * @throws AcmsException
     */
    public SeeUserGroupJSON getUserGroupList(AcmsParameters parameters) throws NetworkDisconnectedException, AcmsException {
        // Sent as POST because userGroupList is in postMethod. Returns the parsed group JSON.
        HttpResponse httpResponse = send("userGroupList", parameters);
        return new SeeUserGroupJSON(httpResponse.httpResponseBody);
    }

    /**
     * ビデオ通話開始（room生成）
     *
     * @param parameters
     * @return
     * @throws NetworkDisconnectedException
     * @throws AcmsException
     */
    public long createSeeRoom(AcmsParameters parameters) throws NetworkDisconnectedException, AcmsException {
        // Returns the single number field parsed from the reply.
        HttpResponse httpResponse = send("createSeeRoom", parameters);
        return new CreateSeeRoomJSON(httpResponse.httpResponseBody).overCountOrRoomNumber;
    }

    /**
     * 現在部屋一覧を取得する
     *
     * @param parameters
     * @return
     * @throws AcmsException
     * @throws NetworkDisconnectedException
     */
    public List<SeeRoomInforJSON.SeeRoomDto> getSeeRoomList(AcmsParameters parameters) throws AcmsException, NetworkDisconnectedException {
        // Returns the room list from the parsed JSON.
        HttpResponse httpResponse = send("getSeeRoomList", parameters);
        return new SeeRoomInforJSON(httpResponse.httpResponseBody).listDto;
    }

    /**
     * 接続対象ユーザー生存有無確認（room接続）
     *
     * @param parameters
     * @return result
     */
    public int checkSeeRoom(AcmsParameters parameters) throws NetworkDisconnectedException, AcmsException {
        // Returns the integer flag parsed from the reply.
        HttpResponse httpResponse = send("checkSeeRoom", parameters);
        return new HealthCheckJSON(httpResponse.httpResponseBody).authorActiveFlg;
    }

    /**
     * ビデオ通話プッシュメッセージを送信する
     *
     * @param parameters
     * @return result
     */
    public boolean sendPushMessageForSeeRoom(AcmsParameters parameters) throws NetworkDisconnectedException, AcmsException {
        // send already rejects non-2xx replies, so the extra HTTP 200 check means a 201 to 299
        // reply also gives false. Both the status and the body's result must hold.
        HttpResponse httpResponse = send("sendPushMessageForSeeRoom", parameters);
        SendPushMessageForSeeRoomJSON json = new SendPushMessageForSeeRoomJSON(httpResponse.httpResponseBody);
        return httpResponse.httpResponseCode == HttpURLConnection.HTTP_OK && json.result;
    }

    /**
     * ビデオ通話終了する
     *
     * @param parameters
     * @return result
     */
    public boolean closeSeeRoom(AcmsParameters parameters) throws NetworkDisconnectedException, AcmsException {
        // Same two-part test as sendPushMessageForSeeRoom: an HTTP 200 reply and a true result.
        HttpResponse httpResponse = send("closeSeeRoom", parameters);
        CloseSeeRoomJSON json = new CloseSeeRoomJSON(httpResponse.httpResponseBody);
        return httpResponse.httpResponseCode == HttpURLConnection.HTTP_OK && json.result;
    }

    /**
     * 管制センター接続有無
     *
     * @param parameters
     * @return
     */
    public CheckControlCenterRoomJSON checkControlCenterRoom(AcmsParameters parameters) throws NetworkDisconnectedException, AcmsException {
        // Returns the parsed JSON unchanged.
        HttpResponse httpResponse = send("checkControlCenterRoom", parameters);
        return new CheckControlCenterRoomJSON(httpResponse.httpResponseBody);
    }

    /**
     * アンケート回答を送信します
     *
     * @param parameters    コンテンツパラメータ
     * @param getParameters URLパラメータ
     * @return アンケート回答送信結果メッセージ
     * @throws AcmsException
     * @throws NetworkDisconnectedException
     */
    public String enqueteReply(EnqueteReplyParameters parameters, GetEnqueteReplyParameters getParameters) throws AcmsException, NetworkDisconnectedException {
        // Builds the form fields from enqueteParam. Duplicate keys keep the last value written,
        // since HashMap.put replaces earlier ones.
        HashMap<String, String> EnqueteFormMap = new HashMap<String, String>();

        // After the prefixes are removed, the text is split on "&entry_field_". For example,
        // "id=5&entry_field_name=Taro&entry_field_age=20&q_1=yes&q_2=no" gives ["id=5",
        // "name=Taro", "age=20&q_1=yes&q_2=no"], so the question answers all sit in the last
        // piece.
        String[] entryFormList = parameters.getEnqueteParam().replace("abook-api://?", "").replace("enqueteParam:", "").split("&entry_field_");
        // The last piece is split on "&q_". In the example this gives ["age=20", "1=yes", "2=no"].
        // Its first element is the last entry field when there are entry fields, or the first
        // question otherwise.
        String[] questionList = entryFormList[entryFormList.length - 1].split("&q_");

        // entry_fieldのエンコード
        for (int i = 0; i < entryFormList.length - 1; i++) {
            // Every piece except the last gets a key. The first piece keeps its key as written (id
            // in the example), and the rest get the entry_field_ prefix back (entry_field_name).
            // Only the text between the first and second '=' becomes the value, and a piece
            // without '=' gets an empty value.
            String[] entryValue = entryFormList[i].split("=");
            try {
                // Values are URL-encoded as UTF-8. URLEncoder writes spaces as + and literal plus
                // signs as %2B, so after the replace a literal plus is sent as %20.
                EnqueteFormMap.put(i == 0 ? entryValue[0] : "entry_field_" + entryValue[0], entryValue.length > 1 ? URLEncoder.encode(entryValue[1], "UTF-8").replace("%2B", "%20") : "");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        //アンケート回答のエンコード
        for (int i = 0; i < questionList.length; i++) {
            String questionPrefix = "";
            String[] questionValue = questionList[i].split("=");
            // When entry fields exist, the first question element is really the last entry field
            // and needs the entry_field_ prefix (entry_field_age in the example). Without entry
            // fields, as in "q_1=yes&q_2=no", the first element already reads q_1 and needs no
            // prefix.
            if (entryFormList.length > 1) {
                questionPrefix = "entry_field_";
            }
            try {
                // Elements after the first get the q_ prefix back, so the example yields q_1=yes
                // and q_2=no.
                EnqueteFormMap.put(i == 0 ? questionPrefix + questionValue[0] : "q_" + questionValue[0], questionValue.length > 1 ? URLEncoder.encode(questionValue[1], "UTF-8").replace("%2B", "%20") : "");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        HttpResponse httpResponse = null;

        // In reader mode the answers go to the site's survey URL. A null URL returns "fail" and
        // NOSEND returns "success", both without sending anything.
        if (ABVEnvironment.getInstance().isReader) { //リーダーの時はサイトのアンケート送信URLへ送信する

            SiteLogic siteLogic = AbstractLogic.getLogic(SiteLogic.class);
            String enqueteUrl = siteLogic.getEnqueteSendUrl(getParameters.getContentId());
            if (enqueteUrl == null) return "fail";
            if (enqueteUrl.equals("NOSEND")) return "success";

            // As with the log calls, the login ID and a key derived from the current time are
            // added to the URL parameters.
            getParameters.setLoginId(ABVDataCache.getInstance().getMemberInfo().loginId);
            String key = "YOUR_LOG_KEY";
            String value = System.currentTimeMillis() + "";
            String hashcode = SecurityUtil.getEncryptString(key, value, false);
            getParameters.setKey(hashcode);


            // The URL parameters are appended as a query string, while the encoded answers go in
            // the body. enqueteReply is in postMethod, so both branches post. The public send
            // overload is used, which skips the lastCMSAccessDate update.
            httpResponse = send(enqueteUrl + "?" + getParameters.toHttpParameterString(), "enqueteReply", new PostEnqueteReplyParameters(EnqueteFormMap));

        }else{//Book・ABook
            // アンケートの回答を送信
            httpResponse = send(String.format("%s?%s", AcmsApis.getApiUrl(env.acmsAddress, urlPath, "enqueteReply"), getParameters.toHttpParameterString()), "enqueteReply", new PostEnqueteReplyParameters(EnqueteFormMap));
        }

        // The result string from the reply is returned as-is.
        ResultJSON json = new ResultJSON(httpResponse.httpResponseBody);
        Logger.d(TAG, "앙케이트 전송 결과 : %s", json);

        return json.result;
    }

    /**
     * リーダー共有URLを取得する
     *
     * @param parameters
     * @return
     * @throws AcmsException
     * @throws NetworkDisconnectedException
     */
    public ReaderShareUrlJSON getReaderShareUrl(ReaderShareParameters parameters) throws AcmsException, NetworkDisconnectedException {
        // Returns the parsed share URL JSON after logging it.
        HttpResponse httpResponse = send("getReaderShareUrl", parameters);
        ReaderShareUrlJSON json = new ReaderShareUrlJSON(httpResponse.httpResponseBody);
        Logger.d(TAG, "json : %s", json);
        return json;
    }

    public SubscriptionHistoryJSON getSubscriptionHistory(SubscriptionHistoryParameters parameters) throws AcmsException, NetworkDisconnectedException {
        // Restores history through a path-style API name and returns the parsed history JSON.
        HttpResponse httpResponse = send("purchaseHistory/restore", parameters);
        SubscriptionHistoryJSON json = new SubscriptionHistoryJSON(httpResponse.httpResponseBody);
        Logger.d(TAG, "json : %s", json);
        return json;
    }

    /**
     * ログファイル送信フラグを確認します
     *
     * @param parameters ログファイル送信フラグ確認パラメータ
     * @return ログファイル送信フラグ
     * @throws NetworkDisconnectedException
     * @throws AcmsException
     */
    public int checkSendLogFile(CheckSendLogParameters parameters) throws NetworkDisconnectedException, AcmsException {
        // Returns the server's log send flag as an int.
        HttpResponse httpResponse = send("checkSendLogFile", parameters);
        LogSendFlagJSON json = new LogSendFlagJSON(httpResponse.httpResponseBody);
        Logger.d(TAG, "[checkSendLogFile]: returnValue=" + json.logSendFlg);
        return json.logSendFlg;
    }

    // -----------------------
    // TASK CMS関連API
    // -----------------------

    /**
     * プロジェクトリストを取得します
     *
     * @param parameters アクセスパラメータ
     * @return プロジェクトリスト
     */
    public ProjectListJSON getProjectList(AcmsParameters parameters) throws NetworkDisconnectedException, AcmsException {
        // Sent as GET. Returns the whole project list JSON.
        HttpResponse httpResponse = send("projectList", parameters);
        return new ProjectListJSON(httpResponse.httpResponseBody);
    }

    /**
     * ワーカーグループリストを取得します
     *
     * @param parameters アクセスパラメータ
     * @return ワーカーグループリスト
     */
    public WorkerGroupJSON getWorkerGroupList(AcmsParameters parameters) throws NetworkDisconnectedException, AcmsException {
        // Sent as GET. Returns the whole worker group JSON.
        HttpResponse httpResponse = send("workerGroupList", parameters);
        return new WorkerGroupJSON(httpResponse.httpResponseBody);
    }

    /**
     * タスクデータを送信します
     *
     * @param sid                sid
     * @param projectId          プロジェクトID
     * @param taskKey            タスクキー
     * @param delFlag            削除フラグ
     * @param task_type          タスクタイプ
     * @param taskHopspotInfo    タスクホットスポット情報
     * @param taskReportInfo     タスクレポート情報
     * @param attachedFile       添付ファイル
     * @param attachedFileSendFlg 添付ファイル送信フラグ
     * @param dateSaveTimestamp  情報保存時の日付
     * @return レスポンスデータ
     */
    public AcmsMessageJSON sendTaskData(String sid, String projectId, String taskKey, String delFlag, String task_type, String taskHopspotInfo, String taskReportInfo, File attachedFile, boolean attachedFileSendFlg , Date dateSaveTimestamp) throws ABVException, NetworkDisconnectedException, IOException {
        // The network is checked only when an adapter exists. The post that follows runs on the
        // calling thread without the 20-second worker wait or validateHttpResponse, so errors are
        // read from the JSON body below.
        if(networkAdapter != null && !networkAdapter.isNetworkConnected()){
            throw new NetworkDisconnectedException();
        }

        // Task data goes to the taskData API under acmsAddress and urlPath.
        String url = AcmsApis.getApiUrl(env.acmsAddress, urlPath, "taskData");

        // マルチパートパラメータの設定
        List<HttpMultipart> multiparts = new ArrayList<>();
        multiparts.add(new HttpMultipart("sid", sid));
        multiparts.add(new HttpMultipart("projectId", projectId));
        multiparts.add(new HttpMultipart("taskKey", taskKey));
        multiparts.add(new HttpMultipart("delFlag", delFlag));
        multiparts.add(new HttpMultipart("taskType", task_type));
        multiparts.add(new HttpMultipart("taskHotspotInfo", taskHopspotInfo));
        multiparts.add(new HttpMultipart("taskReportInfo", taskReportInfo));
        // The flag is sent as "1" or "0" and is separate from the file part, so the change flag
        // can be sent even when attachedFile is null.
        multiparts.add(new HttpMultipart("attachedChangeFlag", attachedFileSendFlg ? "1" : "0"));
        // The formFile part is added only when a file is given. A null saveDate likewise leaves
        // out the saveDate part.
        if(attachedFile!=null) multiparts.add(new HttpMultipart("formFile", attachedFile));
        if(dateSaveTimestamp != null) {
            // 保存日時はGMTの時刻文字列に「,GMT」を付けて送信する
            String timestamp = DateTimeUtil.toStringInTimeZone(dateSaveTimestamp, "yyyy-MM-dd HH:mm:ss", "GMT") + ",GMT";
            multiparts.add(new HttpMultipart("saveDate", timestamp));
        }

        HttpResponse res = HttpRequestSender.post(url, multiparts.toArray(new HttpMultipart[multiparts.size()]));
        Logger.d(TAG, "[sendTaskData]: projectId=%s, taskKey=%s, delFlag=%s, task_type=%s, taskHopspotInfo=%s, taskReportInfo=%s, attachedFileSendFlg=%s", projectId, taskKey, delFlag, task_type, taskHopspotInfo, taskReportInfo, attachedFileSendFlg);
        AcmsMessageJSON json = new AcmsMessageJSON(res.httpResponseBody);
        Logger.d(TAG, "sendTaskData res: %s", json);

        // Only the first error code is checked. P003 and P004 become their own ABVException codes,
        // and any other code falls through to the status check.
        if(json.errorMessage != null) {
            if (json.errorMessage[0].equals("P003")) {
                throw new ABVException(ABVExceptionCode.P_E_ACMS_P003);
            } else if (json.errorMessage[0].equals("P004")) {
                throw new ABVException(ABVExceptionCode.P_E_ACMS_P004);
            }
        }
        // The status here is the one parsed from the body, not res.httpResponseCode, because this
        // post was never run through validateHttpResponse.
        if(json.httpStatus != HttpURLConnection.HTTP_OK) {
            // その他のエラーは S_E_ACMS_0001 として扱う
            throw new AcmsException(ABVExceptionCode.S_E_ACMS_0001, json);
        }
        return json;
    }

    /**
     * 検査タスクレポート情報を送信します。
     *
     * @param sid 							sid
     * @param projectId						プロジェクトID
     * @param taskReportId					タスクレポートID
     * @param taskReportInfoId				タスクレポート情報ID
     * @param reportStartDate				レポート開始日(レポートの作成を開始した日付)
     * @param taskReportInfo				タスクレポート情報データ
     * @param attachedFile					添付ファイル
     * @param attachedFileSendFlg			添付ファイル送信フラグ
     * @param dateSaveTimestamp				情報保存時の日付
     * @return レスポンスデータ
     */
    public AcmsMessageJSON sendInspectTaskReportData(String sid,
                                             long projectId,
                                             int taskReportId,
                                             int taskReportInfoId,
                                             Date reportStartDate,
                                             String taskReportInfo,
                                             File attachedFile,
                                             boolean attachedFileSendFlg,
                                             Date dateSaveTimestamp) throws ABVException, NetworkDisconnectedException, IOException {
        // Same flow as sendTaskData: an optional network check, a direct multipart post, then
        // error codes and a status check read from the body.
        if(networkAdapter != null && !networkAdapter.isNetworkConnected()){
            throw new NetworkDisconnectedException();
        }

        String url = AcmsApis.getApiUrl(env.acmsAddress, urlPath, "projectInspectData");

        // マルチパートパラメータの設定
        List<HttpMultipart> multiparts = new ArrayList<>();
        multiparts.add(new HttpMultipart("sid", sid));
        // The numeric IDs are boxed and turned into text with StringUtil.toString before they go
        // into multipart fields.
        multiparts.add(new HttpMultipart("projectId", StringUtil.toString(Long.valueOf(projectId))));
        multiparts.add(new HttpMultipart("taskReportId", StringUtil.toString(Integer.valueOf(taskReportId))));
        multiparts.add(new HttpMultipart("taskReportInfoId", StringUtil.toString(Integer.valueOf(taskReportInfoId))));
        // Both dates are formatted with DateTimeUtil.toStringForCmsGMT. Unlike sendTaskData, where
        // a null date leaves out the part, saveDate is always added here.
        multiparts.add(new HttpMultipart("reportStartDate", DateTimeUtil.toStringForCmsGMT(reportStartDate)));
        multiparts.add(new HttpMultipart("taskReportInfo", taskReportInfo));
        multiparts.add(new HttpMultipart("attachedChangeFlag", attachedFileSendFlg ? "1" : "0"));
        multiparts.add(new HttpMultipart("saveDate", DateTimeUtil.toStringForCmsGMT(dateSaveTimestamp)));
        if(attachedFile != null) multiparts.add(new HttpMultipart("formFile", attachedFile));

        HttpResponse res 						= HttpRequestSender.post(url, multiparts.toArray(new HttpMultipart[multiparts.size()]));
        // The log format uses %d for the numeric IDs and %tc for the two dates.
        Logger.d(TAG, "[sendInspectTaskReportData].request: projectId=%d, taskReportId=%d, taskReportInfoId=%d, reportStartDate=%tc, taskReportInfo=%s, attachedChangeFlag=%b, taskReportSendSaveDate=%tc", projectId, taskReportId, taskReportInfoId, reportStartDate, taskReportInfo, attachedFileSendFlg, dateSaveTimestamp);
        AcmsMessageJSON jsonResponse = new AcmsMessageJSON(res.httpResponseBody);
        Logger.d(TAG, "[sendInspectTaskReportData].response: %s", jsonResponse);

        // This API checks P005 in addition to P003 and P004. Other codes fall through to the
        // status check.
        if(jsonResponse.errorMessage != null) {
            if (jsonResponse.errorMessage[0].equals("P003")) {
                throw new ABVException(ABVExceptionCode.P_E_ACMS_P003);
            } else if (jsonResponse.errorMessage[0].equals("P004")) {
                throw new ABVException(ABVExceptionCode.P_E_ACMS_P004);
            } else if (jsonResponse.errorMessage[0].equals("P005")) {
                throw new ABVException(ABVExceptionCode.P_E_ACMS_P005);
            }
        }

        if(jsonResponse.httpStatus != HttpURLConnection.HTTP_OK) {
            // その他のエラーは S_E_ACMS_0001 として扱う
            throw new AcmsException(ABVExceptionCode.S_E_ACMS_0001, jsonResponse);
        }
        return jsonResponse;
    }

    /**
     * プロジェクト情報を取得します
     *
     * @param parameters アクセスパラメータ
     * @return プロジェクト情報
     */
    public ProjectDataJSON getProjectData(GetProjectDataParameters parameters) throws NetworkDisconnectedException, AcmsException {
        // Sent as GET with the project parameters. Returns the whole project data JSON.
        HttpResponse httpResponse = send("getProjectData", parameters);
        return new ProjectDataJSON(httpResponse.httpResponseBody);
    }

    /**
     * 検査プロジェクト情報を取得します
     *
     * @param parameters アクセスパラメータ
     * @return 検査プロジェクト情報
     */
    public ProjectInspectDataJSON getProjectInspectData(GetProjectDataParameters parameters) throws NetworkDisconnectedException, AcmsException {
        // Same as getProjectData, for the inspection variant of the API.
        HttpResponse httpResponse = send("getProjectInspectData", parameters);
        return new ProjectInspectDataJSON(httpResponse.httpResponseBody);
    }

    /**
     * プロジェクトの付属ファイルを取得します
     *
     * @param parameters    アクセスパラメータ
     * @param userInfo      未使用
     * @param localFilePath 保存パス
     */
    public void getTaskFile(final GetTaskFileParameters parameters, Long userInfo, String localFilePath) throws InterruptedException, ABVException {
        // Task files come from the getTaskFile API on acmsAddress. A download that does not finish
        // throws C_E_CONTENT_1001 with the downloader's error.
        String apiUrl = AcmsApis.getApiUrl(env.acmsAddress, urlPath, "getTaskFile");
        HttpFileDownloader downloader = new HttpFileDownloader(apiUrl, parameters, localFilePath);
        downloader.setRequireFileSizeFirst(false);
        downloader.downloadSync();
        if (downloader.getState() != HttpDownloadState.finished) {
            throw new ABVException(ABVExceptionCode.C_E_CONTENT_1001, downloader.getError());
        }
    }

    /**
     * シーン情報を登録します
     *
     * @param sid sid
     * @param sceneCsv シーンCSVデータ
     * @return レスポンスデータ
     * @throws IOException シーンCSVデータIO失敗
     * @throws AcmsException ACMSエラー
     * @throws NetworkDisconnectedException ネットワーク接続エラー
     */
    public SceneEntryJSON sceneEntry(String sid, File sceneCsv) throws IOException, AcmsException, NetworkDisconnectedException {
        // Checks the network only when an adapter exists, then posts the CSV as a multipart file
        // on the calling thread.
        if(networkAdapter != null && !networkAdapter.isNetworkConnected()){
            throw new NetworkDisconnectedException();
        }

        // マルチパートパラメータの設定
        String url = AcmsApis.getApiUrl(env.acmsAddress, urlPath, "sceneEntry");
        HttpResponse res = HttpRequestSender.post(url,
                new HttpMultipart("sid", sid),
                new HttpMultipart("formFile", sceneCsv));

        SceneEntryJSON json = new SceneEntryJSON(res.httpResponseBody);
        // When the parsed status is not 200, the exception code comes from the actual HTTP
        // response code via fromResponseCode, and no JSON is attached.
        if(json.httpStatus != HttpURLConnection.HTTP_OK) {
            throw new AcmsException(ABVExceptionCode.fromResponseCode(res.httpResponseCode), null);
        }
        Logger.d(TAG, "sceneEntry res: %s", json.toString());
        return json;
    }

    /**
     * マニュアルを登録する
     *
     * @param sid          sid
     * @param projectId    プロジェクトID
     * @param contentName  マニュアル名(表示用)
     * @param fileData     マニュアルデータ
     * @return エラー結果
     * @throws IOException  通信エラー
     * @throws ABVException ACMSエラー
     */
    public AcmsMessageJSON taskContentEntry(String sid, long projectId, String contentName, File fileData) throws IOException, ABVException{

        // マルチパートパラメータの設定
        String url = AcmsApis.getApiUrl(env.acmsAddress, urlPath, "taskContentEntry");
        // No network check is done here. The post runs on the calling thread and is not passed
        // through validateHttpResponse.
        HttpResponse res = HttpRequestSender.post(url,
                new HttpMultipart("sid", sid),
                new HttpMultipart("projectId", String.valueOf(projectId)),
                new HttpMultipart("contentName", contentName),
                new HttpMultipart("formFile", fileData));
        Logger.d(TAG, "[taskContentEntry]: sid=%s, projectId=%s, contentName=%s", sid, projectId, contentName);
        AcmsMessageJSON json = new AcmsMessageJSON(res.httpResponseBody);
        Logger.d(TAG, "taskContentEntry res: %s", json);

        // P001 and P002 map to their own exception codes. Any other non-200 parsed status becomes
        // S_E_ACMS_0001.
        if(json.errorMessage != null) {
            if (json.errorMessage[0].equals("P001")) {
                throw new ABVException(ABVExceptionCode.P_E_ACMS_P001);
            } else if (json.errorMessage[0].equals("P002")) {
                throw new ABVException(ABVExceptionCode.P_E_ACMS_P002);
            }
        }
        if(json.httpStatus != HttpURLConnection.HTTP_OK) {
            // その他のエラーは S_E_ACMS_0001 として扱う
            throw new AcmsException(ABVExceptionCode.S_E_ACMS_0001, json);
        }
        return json;
    }

    /**
     * プッシュメッセージを送信します。
     */
    public AcmsMessageJSON sendPushMessageRequest(SendPushMessageParameters parameters) throws NetworkDisconnectedException, AcmsException {
        // Sent as POST because sendPushMessage is in postMethod. The parsed message is returned
        // without further checks.
        HttpResponse httpRes = send("sendPushMessage", parameters);
        return new AcmsMessageJSON(httpRes.httpResponseBody);
    }

    public FixPushMessageJSON getFixPushMessage(String sid) throws NetworkDisconnectedException, AcmsException {
        // getPushMessage is in postMethod, so it goes as POST. By the time send returns, the reply
        // has already passed validateHttpResponse.
        HttpResponse httpResponse =  send("getPushMessage", new AcmsParameters(sid));
        FixPushMessageJSON pushMessageJSON = new FixPushMessageJSON(httpResponse.httpResponseBody);

        // Runs the status mapping on the reply that was already parsed into pushMessageJSON.
        validateHttpResponse(httpResponse, "getPushMessage");
        return pushMessageJSON;
    }

    /**
     * Maps HTTP status codes to AcmsException codes. 404 gives S_E_ACMS_0404 and 503 gives
     * S_E_ACMS_0500; both are checked before the 2xx range. 200 to 299 returns normally, 400 gives
     * 0400 and 500 gives 0500. A 403 gives 0403 for the three login API names listed and 1403 for
     * any other API. Every other code, such as a 401 with a body or 405, gives S_E_ACMS_0001.
     */
    private void validateHttpResponse(HttpResponse httpResponse, String apiName) throws  AcmsException {
        // The body is parsed before any status test, so each exception carries the server's
        // message JSON.
        AcmsMessageJSON json = new AcmsMessageJSON(httpResponse.httpResponseBody);

        if (httpResponse.httpResponseCode == HttpURLConnection.HTTP_NOT_FOUND)
            throw new AcmsException(ABVExceptionCode.S_E_ACMS_0404, json);
        else if (httpResponse.httpResponseCode == HttpURLConnection.HTTP_UNAVAILABLE)
            throw new AcmsException(ABVExceptionCode.S_E_ACMS_0500, json);

        // The lower bound is inclusive and the upper bound exclusive. For example, 204 returns
        // here and 300 falls through to the else branch as S_E_ACMS_0001.
        if (httpResponse.httpResponseCode >= HttpURLConnection.HTTP_OK && httpResponse.httpResponseCode < HttpURLConnection.HTTP_MULT_CHOICE)
            return;

        if (httpResponse.httpResponseCode == HttpURLConnection.HTTP_BAD_REQUEST) { // 400
            throw new AcmsException(ABVExceptionCode.S_E_ACMS_0400, json);
        } else if (httpResponse.httpResponseCode == HttpURLConnection.HTTP_FORBIDDEN) { // 403
            if (apiName.equals("newAppStoreLogin") || apiName.equals("appStoreNewLogin") || apiName.equals("enterpriseLogin")) {
                throw new AcmsException(ABVExceptionCode.S_E_ACMS_0403, json);
            }

            throw new AcmsException(ABVExceptionCode.S_E_ACMS_1403, json);
        }else if (httpResponse.httpResponseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            throw new AcmsException(ABVExceptionCode.S_E_ACMS_0500, json);
        } else {
            throw new AcmsException(ABVExceptionCode.S_E_ACMS_0001, json);
        }
    }

    /**
     * Used by most API methods. It builds the ACMS URL from the API name, and only after a request
     * that did not throw does it stamp the logged-in member's lastCMSAccessDate.
     */
    private HttpResponse send(String apiName, HttpParameterObject param) throws NetworkDisconnectedException, AcmsException {
        Logger.d(TAG, "call api : %s", apiName);
        String url = AcmsApis.getApiUrl(env.acmsAddress, urlPath, apiName);

        HttpResponse httpResponse = send(url, apiName, param);

        // The logged-in member is read from the database on every call. If nobody is logged in,
        // the update is skipped.
        MemberInfoDao memberDao = AbstractDao.getDao(MemberInfoDao.class);
        MemberInfoDto memberInfo = memberDao.getMemberInfo(LoginStatus.LoggedIn.statusCode());
       if(memberInfo != null) {
           memberInfo.lastCMSAccessDate = DateTimeUtil.getCurrentTimestamp();
           memberDao.updateMemberInfo(memberInfo);
       }

        return httpResponse;
    }

    /**
     * ワーカースレッドでサーバー通信をし、応答を待ちます。
     *
     * @param url        URL
     * @param apiName    API名
     * @param param      パラメータ
     * @return HttpResponse
     * @throws NetworkDisconnectedException
     * @throws AcmsException
     */
    public HttpResponse send(String url, String apiName, HttpParameterObject param) throws NetworkDisconnectedException, AcmsException {

        // Network state is checked first, so no worker thread is started while offline.
        if (!networkAdapter.isNetworkConnected()) {
            Logger.w(TAG, "network is disconnected.");
            throw new NetworkDisconnectedException();
        }
        Logger.d(TAG, "[url : %s], [param : %s]", url, param == null ? "" : param.toHttpParameterString());

        // The request runs on its own thread, so this method can stop waiting after a fixed time.
        HttpTaskWorker worker = new HttpTaskWorker(apiName, url, param);

        try {
            worker.start();
            // join waits at most 20,000 ms. If the worker has not finished by then, response is
            // still null and the null check below throws NetworkDisconnectedException, while the
            // worker thread keeps running on its own.
            worker.join(20000);
        } catch (Exception e) {
            Logger.d(TAG, "server is disconnected.");
            throw new NetworkDisconnectedException("server is disconnected.", e);
        }

        // Exceptions thrown inside the worker, such as I/O errors from HttpRequestSender, are
        // wrapped as NetworkDisconnectedException rather than AcmsException.
        if (worker.exception != null) {
            Logger.w(TAG, "call api failed.", worker.exception);
            throw new NetworkDisconnectedException("server is disconnected.", worker.exception);
        }
        if (worker.response == null) {
            Logger.d(TAG, "response from %s : %s", apiName, "null");
            throw new NetworkDisconnectedException("server is disconnected.");
        } else {
            Logger.v(TAG, "response from %s : %s", apiName, worker.response);
        }
        // Only a 401 with no body becomes S_E_ACMS_0401 here. A 401 with a body goes on to
        // validateHttpResponse, which has no 401 case and gives S_E_ACMS_0001.
        if (worker.response.httpResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            if (worker.response.httpResponseBody == null) {
                throw new AcmsException(ABVExceptionCode.S_E_ACMS_0401, null);
            }
        }

        // 304の場合は検証しない
        if (worker.response.httpResponseCode != HttpURLConnection.HTTP_NOT_MODIFIED) { // 304
            validateHttpResponse(worker.response, apiName);
        }

        // A 304 is returned unvalidated, which contentVersion and getScheduleList rely on when
        // they test for HTTP_NOT_MODIFIED.
        return worker.response;
    }

    /**
     * ワーカースレッドでマルチパートによるサーバー通信をし、応答を待ちます。
     *
     * @param apiName    API名
     * @param apiUrl     URL
     * @param multiparts マルチパートパラメータ
     * @return      HttpResponse
     * @throws NetworkDisconnectedException
     * @throws AcmsException
     */
    private HttpResponse sendMultipart(String apiName, String apiUrl, HttpMultipart[] multiparts) throws NetworkDisconnectedException, AcmsException {
        // Multipart version of send, using HttpMultipartTaskWorker with the same network check and
        // 20-second wait. Unlike send, it has no 401 special case and no 304 exemption, so every
        // reply goes through validateHttpResponse.
        Logger.d(TAG, "call api : %s", apiName);

        if (!networkAdapter.isNetworkConnected()) {
            Logger.w(TAG, "network is disconnected.");
            throw new NetworkDisconnectedException();
        }

        HttpMultipartTaskWorker worker = new HttpMultipartTaskWorker(apiUrl, multiparts);
        try {
            worker.start();
            worker.join(20000);
        } catch (Exception e) {
            Logger.d(TAG, "server is disconnected.");
            throw new NetworkDisconnectedException("server is disconnected.", e);
        }

        if (worker.exception != null) {
            Logger.w(TAG, "call api failed.", worker.exception);
            throw new NetworkDisconnectedException("server is disconnected.", worker.exception);
        }

        if (worker.response == null) {
            Logger.d(TAG, "response from %s : %s", apiName, "null");
            throw new NetworkDisconnectedException("server is disconnected.");
        } else {
            Logger.d(TAG, "response from %s : %s", apiName, worker.response);
        }

        validateHttpResponse(worker.response, apiName);

        return worker.response;
    }

    /**
     * 非同期でサーバー通信をします。結果はonResponseで受け取ります。
     *
     * @param apiName API名
     * @param param   パラメータ
     * @throws NetworkDisconnectedException
     */
    private void sendAsync(String apiName, HttpParameterObject param) throws NetworkDisconnectedException {
        // Fire-and-forget: the worker is started without waiting. Its outcome reaches onResponse
        // on the worker thread, and nothing is returned to the caller.
        if (!networkAdapter.isNetworkConnected()) {
            throw new NetworkDisconnectedException();
        }
        String url = AcmsApis.getApiUrl(env.acmsAddress, urlPath, apiName);
        HttpTaskWorker worker = new HttpTaskWorker(apiName, url, param);
        worker.setOnResponseListener(this);
        worker.start();
    }

    /**
     * Thread that posts multipart parts once. The starting thread reads response and exception
     * after join; exactly one of them is set when run completes.
     */
    private class HttpMultipartTaskWorker<T extends HttpMultipart> extends Thread {
        private Exception exception = null;
        private HttpResponse response = null;

        private String apiUrl = null;
        private T[] param = null;

        public HttpMultipartTaskWorker(String apiUrl, T[] param) {
            this.apiUrl = apiUrl;
            this.param = param;
        }

        @Override
        public void run() {
            try {
                response = HttpRequestSender.post(apiUrl, param);
                exception = null;
            } catch (Exception e) {
                exception = e;
            }
        }
    }

    /**
     * Thread that performs one request, choosing POST or GET by API name. The starting thread
     * reads its result fields after join, or the listener receives them when one is set.
     */
    private class HttpTaskWorker<T extends HttpParameterObject> extends Thread {
        private String methodName = null;
        /**
         * Becomes true only when HttpRequestSender returned without throwing, whatever the HTTP
         * status.
         */
        private boolean result = false;
        private Exception exception = null;
        private HttpResponse response = null;
        private String apiUrl = null;
        private T param = null;
        private AcmsClientResponseListener listener = null;

        /**
         * API names sent as POST; any name not listed goes as GET. The test uses methodName rather
         * than the URL, so the reader-mode survey call, sent under the name enqueteReply to a site
         * URL, still posts.
         */
        private String[] postMethod = {"contentSearch", "enqueteReply", "contentReadingLog", "addMemberGroup", "contentVersion", "scheduleList", "userGroupList", "createSeeRoom", "getSeeRoomList", "checkSeeRoom", "closeSeeRoom", "checkControlCenterRoom", "sendPushMessageForSeeRoom", "newAppStoreLogin", "appStoreNewLogin", "ktLogin", "getPushMessage", "sendPushMessage"};

        public HttpTaskWorker(String methodName, String url, T param) {
            this.methodName = methodName;
            apiUrl = url;
            this.param = param;
        }

        public void setOnResponseListener(AcmsClientResponseListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                // For example, "contentVersion" is in postMethod and posts, while "group" is not
                // and is fetched with GET.
                if (StringUtil.contains(methodName, postMethod)) {
                    response = HttpRequestSender.post(apiUrl, param);
                } else {
                    response = HttpRequestSender.get(apiUrl, param);
                }
                result = true;
                exception = null;
            } catch (Exception e) {
                exception = e;
            } finally {
                // Runs in finally, so a listener hears about failures as well as successes. It is
                // set only by sendAsync, so synchronous send calls never trigger it.
                if (listener != null) {
                    listener.onResponse(methodName, result, response, exception);
                }
            }
        }
    }



    /* (非 Javadoc)
     * @see jp.ralnovio.abook.abv.bl.acms.client.AcmsClientResponseListener#onResponse(java.lang.String, boolean, jp.ralnovio.adf.net.http.HttpResponse, java.lang.Exception)
     */
    @Override
    public void onResponse(String methodName, boolean result, HttpResponse response, Exception e) {
        // Called on the worker thread by sendAsync requests. A 2xx reply is not acted on, a 304 is
        // only logged, and failed requests (result false) are ignored.
        if (result) {
            if (response.httpResponseCode >= HttpURLConnection.HTTP_OK && response.httpResponseCode < HttpURLConnection.HTTP_MULT_CHOICE) {

            } else if (response.httpResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Logger.d("ACMS","[httpResponseCode]:" + HttpURLConnection.HTTP_NOT_MODIFIED);

            }
        }

    }

    /**
     * Returns the presentTime from the most recent call that recorded one, or the
     * construction-time device date if none has yet. Because the client is a singleton, this may
     * reflect any caller's last request.
     */
    public Date getLastPresentTime() {
        return lastPresentTime;
    }

}
