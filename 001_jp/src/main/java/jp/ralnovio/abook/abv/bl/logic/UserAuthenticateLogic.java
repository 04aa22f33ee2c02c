/*
 * Handles sign-in, sign-out, password checks and password lock bookkeeping for the app's single
 * local member, using an authentication server client, a member DAO, a password-lock DAO and the
 * shared cache inherited from AbstractLogic. Online logins go through one of three private request
 * paths (app store, enterprise, KT). Each path maps server error codes to ABVException codes, and
 * the public wrappers then refresh the cache and contract options. saveMemberInfo persists the
 * result and, for a logged-in status, starts group setup and background downloads. A failure
 * counter with lock time is kept in the row with id 1 of the password-lock table, and server time
 * decides when a lock expires.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.json.ServerTimeZoneJSON;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.AcmsParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.AppStoreNewLoginParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.EnterpriseNewLoginParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.KTLoginParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.NewAppStoreLoginParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.PasswordChangeParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.ServerTimeParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.UpdateDeviceTokenParameters;
import jp.ralnovio.abook.abv.bl.acms.type.AcmsAuthenticationErrorCode;
import jp.ralnovio.abook.abv.bl.acms.type.LoginStatus;
import jp.ralnovio.abook.abv.bl.acms.type.RequirePasswordChangeCode;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVProductCode;
import jp.ralnovio.abook.abv.bl.common.Constant;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.ABVExceptionCode;
import jp.ralnovio.abook.abv.bl.common.exception.ABVRuntimeException;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.SecurityUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.MemberInfoDao;
import jp.ralnovio.abook.abv.bl.data.dao.PasswordLockInfoDao;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;
import jp.ralnovio.abook.abv.bl.dto.PasswordLockInfoDto;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.StringUtil;

public class UserAuthenticateLogic extends AbstractLogic {

    /**
     * Collaborators resolved once in the constructor and reused by every method; the cache,
     * networkAdapter and env used below are inherited.
     */
    private MemberInfoDao memberInfoDao;
    private GroupLogic groupLogic;
    private ContractLogic contractLogic;
    private PasswordLockInfoDao passwordLockInfoDao;
    /* package */UserAuthenticateLogic() {
        // Package-private constructor, so only code in this package can create an instance; the
        // DAOs and the other logic objects are fetched here rather than per call.
        memberInfoDao = AbstractDao.getDao(MemberInfoDao.class);
        groupLogic = AbstractLogic.getLogic(GroupLogic.class);
        contractLogic = AbstractLogic.getLogic(ContractLogic.class);
        passwordLockInfoDao = AbstractDao.getDao(PasswordLockInfoDao.class);
    }

    /**
     * Loads the stored member whose status is LoggedIn and returns it, or null if none is stored
     * with that status.
     */
    public MemberInfoDto getMemberInfo() throws ABVException {

        String urlPath = contractLogic.getUrlPath();

        // ログイン済みの内容をTopVに引き渡す
        MemberInfoDto loggedinMember = memberInfoDao.getMemberInfo(LoginStatus.LoggedIn.statusCode());

        // The cache is refreshed only when a contract URL path exists, a logged-in member was
        // found and the cache already holds a URL path; otherwise the row is returned without
        // touching the cache.
        if (!StringUtil.isNullOrEmpty(urlPath) && loggedinMember != null) {
            if (cache.getUrlPath() != null)
                cache.refreshMemberInfo(loggedinMember);
        }

        return loggedinMember;
    }

    /**
     * サーバーログイン
     *
     * @return サーバーから取得した認証情報
     */
    public MemberInfoDto serverLogin(String url, String loginId, String password, String targetUrl) throws Exception {
        // isConfirm starts as false so that one internal retry is still allowed for L003 or L007.
        // The member is put in the cache but not written to the database here.
        MemberInfoDto mi = newAppStoreLogin(url, loginId, password, false, targetUrl);
        cache.refreshMemberInfo(mi);
        contractLogic.initializeContractServiceOption();
        return mi;
    }

    /**
     * サーバーログイン(KT)
     *
     * @return サーバーから取得した認証情報
     */
    public MemberInfoDto serverKTLogin(String url, String loginId, String password) throws Exception {
        // Same cache and contract steps as serverLogin, but through the KT request path, which
        // never retries.
        MemberInfoDto mi = ktNewLogin(url, loginId, password);
        cache.refreshMemberInfo(mi);
        contractLogic.initializeContractServiceOption();
        return mi;
    }

    /**
     * 認証なしログイン。
     * 認証なしログインが許可されているかの判定が済んでいる場合のみ呼んで下さい。
     *
     * @throws Exception
     **/
    public void noAuthenticatedLogin(String url, String loginId, String password, String targetUrl, boolean useABVDemo)
            throws Exception {
        // The URL path is set in the cache again after the login call so that later server calls
        // in this flow use it.
        MemberInfoDto mi = enterpriseNewLogin(url, loginId, password, false, targetUrl, useABVDemo);
        cache.refreshMemberInfo(mi);
        cache.setUrlPath(url);
        contractLogic.initializeContractServiceOption();

        // 認証なしログイン成功
        mi.loginStatus = LoginStatus.LoggedIn.statusCode();
        // The status must be LoggedIn before saving, because saveMemberInfo only starts group
        // setup and downloads for that status.
        saveMemberInfo(mi, url);
    }

    /**
     * ログイン情報を保存します。
     */
    public void saveMemberInfo(MemberInfoDto mi, String url) {
        // Delete-then-insert keeps at most one member row, so the saved member replaces any
        // earlier user's row.
        memberInfoDao.deleteMemberInfo();
        memberInfoDao.insertMemberInfo(mi);
        contractLogic.initializeUrlPath(url);
        cache.refreshMemberInfo(mi);

        // Other statuses are stored without starting group setup or downloads.
        if (mi.loginStatus == LoginStatus.LoggedIn.statusCode()) {
            try {
                // A failure here is logged and swallowed so that a saved login is not undone by
                // group setup errors.
                groupLogic.initializeGroups();
            } catch (Exception e) {
                Logger.e("groupLogic.initializeGroups() failed", e.toString());
            }
            // ログインに成功したら、バックグラウンドにてダウンロードを開始する。
            if (networkAdapter.isNetworkConnected()) {
                // Downloads start only when a network is present; offline saves skip this without
                // error.
                ContentDownloader.getInstance().kickTask();
            }
        }
    }

    /**
     * デバイストークンを更新する。
     * デバイスタイプはmacアドレスを使用。
     *
     * @param deviceToken 端末のデバイストークン
     * @throws AcmsException              サーバからエラーがかえってきた場合
     * @throws NetworkDisconnectedException ネットワークに接続されていない場合
     */
    public void updateDeviceTokenByMacAdress(String deviceToken) throws AcmsException, NetworkDisconnectedException {
        // The device id goes in the third parameter slot and the second is null; the UUID variant
        // below swaps these two. Needs a cached member, because the session id comes from it.
        AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).updateDeviceToken(
                new UpdateDeviceTokenParameters(cache.getMemberInfo().sid,
                        null,
                        ABVEnvironment.getInstance().deviceId,
                        deviceToken,
                        ABVEnvironment.DeviceTypeId,
                        ABVEnvironment.getInstance().appVersion));
    }

    /**
     * デバイストークンを更新する。
     * デバイスタイプは、UUIDを使用。
     *
     * @param deviceToken 端末のデバイストークン
     * @throws AcmsException              サーバからエラーがかえってきた場合
     * @throws NetworkDisconnectedException ネットワークに接続されていない場合
     */
    public void updateDeviceTokenByUUID(String deviceToken) throws AcmsException, NetworkDisconnectedException {
        // The device id goes in the second slot here, and the slot used by the MAC address variant
        // is null.
        AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).updateDeviceToken(
                new UpdateDeviceTokenParameters(cache.getMemberInfo().sid,
                        ABVEnvironment.getInstance().deviceId,
                        null,
                        deviceToken,
                        ABVEnvironment.DeviceTypeId,
                        ABVEnvironment.getInstance().appVersion));
    }

    /**
     * パスワード再設定タイプに基づき、ログイン状態を決定する。
     *
     * @param changePasswordType パスワード再設定タイプ
     * @return 3または4の場合はログアウト状態、それ以外はログイン状態のステータスコード
     */
    public int convertLoginStatusFromChangePasswordType(int changePasswordType) {
        // Example: 3 or 4 yields LoggedOut; any other value, such as 1 or 0, yields LoggedIn.
        switch (changePasswordType) {
            case 3:
            case 4:
                //企業コード・コンテンツコードから再度利用許可証を発行して下さい。
                //あなたの登録情報は解除されました。
                //再度登録を行って下さい。（「3」「4」のどちらかを必ず表示する）
                return LoginStatus.LoggedOut.statusCode();
            default:
                return LoginStatus.LoggedIn.statusCode();
        }
    }

    /**
     * 認証後、端末にあるファイルを削除する必要有無
     * 必要な場合、その理由を返す。
     *
     * @return 認証IDが変わり、UDID上書きが許可されていないかユーザーグループが違う場合 - return 1
     * 認証IDが変わり、ユーザーグループが同じでproductCodeが4の場合 - return 2
     * それ以外 - return 0
     */
    public int isRequiredDeleteLocalData(MemberInfoDto newMemberInfo) throws NetworkDisconnectedException, ABVException {
        // With no stored member there is nothing on the device to clean up, so 0 is returned at
        // once.
        MemberInfoDto mi = memberInfoDao.getMemberInfo();
        if (mi == null) {
            return 0;
        }

        // 認証IDが変わった場合
        if (!mi.loginId.equals(newMemberInfo.loginId)) {
            // The OR short-circuits: the server is asked for user groups only when UDID overwrite
            // is allowed. For a new login id, a disallowed overwrite gives 1 without any group
            // check.
            if (!contractLogic.getUDIDOverwiteFlag() || isDiffUserGroup(newMemberInfo.sid)) {
                return 1;
            }
            // Reached only when the login id changed, overwrite is allowed and the groups match;
            // other product codes fall through to 0.
            if (env.productCode == ABVProductCode.Dreamsky) {
                return 2;
            }
        }

        return 0;
    }

    /**
     * ローカルとサーバのUserGroupの違いを返す。
     *
     * @param loginId サーバ問い合わせに使うsid
     * @return ユーザーグループが違う場合 true
     */
    private boolean isDiffUserGroup(String loginId) throws NetworkDisconnectedException, ABVException {
        // Despite the parameter name, the caller passes the new member's sid, which is forwarded
        // to the server group query.
        Integer[] serverUserGroupIds;
        Integer[] localUserGroupIds;
        boolean isDiff = true;

        // 各ユーザーグループ情報を取得
        localUserGroupIds = groupLogic.getLocalUserGroupIds();
        serverUserGroupIds = groupLogic.getServerUserGroupIds(loginId);

        // 双方の数が一致した場合のみ、処理をする
        if (localUserGroupIds != null && serverUserGroupIds != null && localUserGroupIds.length == serverUserGroupIds.length) {

            // Each local id is searched in the server array by linear scan, so the cost is local
            // count times server count.
            for (int i = 0; i < localUserGroupIds.length; i++) {

                boolean isFind = false;
                for (int j = 0; j < serverUserGroupIds.length; j++) {

                    if (localUserGroupIds[i].equals(serverUserGroupIds[j])) {
                        isFind = true;
                        break;
                    }
                }

                // isDiff is still true here, so the first local id missing on the server ends the
                // check as different.
                if (!isFind) {
                    // 見つからなかったらすぐtrueを返す
                    return isDiff;
                }
            }

            // Reached only when lengths match and every local id was found. A null array or a
            // length mismatch takes the else branch and counts as different.
            isDiff = false;
        } else {
            isDiff = true;
        }

        return isDiff;
    }

    /**
     * オフラインログイン
     *
     * @param inputPassword ユーザーが入力したパスワード
     * @throws ABVException
     */
    public void offLineLogin(MemberInfoDto memberInfo, String inputPassword) throws ABVException {

        // 認証情報のチェック
        if (!checkPassword(memberInfo, inputPassword)) {
            // オフラインログイン失敗
            setPasswordLockInfo(false);
            // The failure is counted before the exception is thrown, so repeated wrong offline
            // passwords can reach the lock limit just as online L001 errors do.
            throw new ABVException(ABVExceptionCode.S_E_ACMS_L001, "E129");
        }

        // オフラインログイン成功
        setPasswordLockInfo(true);
        // On success the counter was already reset above; the status change is persisted and then
        // mirrored in the cache.
        memberInfo.loginStatus = LoginStatus.LoggedIn.statusCode();
        memberInfoDao.updateMemberInfo(memberInfo);
        cache.refreshMemberInfo(memberInfo);
    }

    /**
     * 入力されたパスワードのチェック
     *
     * @param oldPassword 入力されたパスワード
     * @return 合っている場合true、合っていない場合false
     */
    public boolean checkPassword(String oldPassword) {
        // Compares against the hash of the member in the cache, not the row in the database.
        MemberInfoDto memberInfo = cache.getMemberInfo();

        if (memberInfo == null) {
            throw new ABVRuntimeException(ABVExceptionCode.C_E_SECURITY_1004);
        }

        // nullチェック
        if (StringUtil.isNullOrWhiteSpace(oldPassword)) {
            // Blank input is rejected before hashing, so a whitespace-only password never reaches
            // the comparison.
            throw new IllegalArgumentException("argument oldPassword and newPassword not allowed null or white space. ");
        }

        // 暗号化
        String encryptedOldPassword = SecurityUtil.encryptPassword(oldPassword, "PASSWORD_SALT_PLACEHOLDER");

        // The input is hashed with the same fixed salt used when the password is stored, and the
        // two hash strings are compared for equality.
        return memberInfo.password.equals(encryptedOldPassword);
    }

    /**
     * 入力されたパスワードのチェック
     *
     * @param oldPassword 入力されたパスワード
     * @return 合っている場合true、合っていない場合false
     */
    public boolean checkPassword(MemberInfoDto memberInfo, String oldPassword) {

        // 暗号化
        String encryptedOldPassword = SecurityUtil.encryptPassword(oldPassword, "PASSWORD_SALT_PLACEHOLDER");

        // Unlike the single-argument overload, this skips the cache and blank checks and needs the
        // caller to supply a member with a non-null stored password.
        return memberInfo.password.equals(encryptedOldPassword);
    }


    /**
     * パスワードを変更する。
     *
     * @param oldPassword 現在のパスワード
     * @param newPassword 新しいパスワード
     * @throws NetworkDisconnectedException ネットワークに接続されていない
     */
    public boolean changePassword(String oldPassword, String newPassword, boolean isCheckPassword) throws NetworkDisconnectedException, ABVException {
        // Order matters: the cached member is required, both passwords must be non-blank and the
        // old one must match locally, all before any server request.
        MemberInfoDto memberInfo = cache.getMemberInfo();

        if (memberInfo == null) {
            throw new ABVException(ABVExceptionCode.C_E_SECURITY_1004);
        }

        // nullチェック
        if (StringUtil.isNullOrWhiteSpace(oldPassword) || StringUtil.isNullOrWhiteSpace(newPassword)) {
            throw new IllegalArgumentException("argument oldPassword and newPassword not allowed null or white space. ");
        }

        // 暗号化
        String encryptedOldPassword = SecurityUtil.encryptPassword(oldPassword, "PASSWORD_SALT_PLACEHOLDER");

        // 旧パスワードが合っていない場合
        if (!memberInfo.password.equals(encryptedOldPassword)) {
            // A wrong old password is rejected locally, so the server is never asked to change it.
            throw new ABVException(ABVExceptionCode.C_E_SECURITY_1005);
        }

        // Plain passwords are sent to the server; only the locally stored copy is hashed.
        PasswordChangeParameters param = new PasswordChangeParameters(memberInfo.sid,
                memberInfo.loginId,
                oldPassword,
                newPassword,
                env.appVersion,
                3);
        // On a false result, no local state changes and false is returned to the caller.
        boolean result = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).passwordChange(param);

        if (result) {
            // パスワードを変更が成功した場合のみ、パスワードを変更します。
            memberInfo.password = SecurityUtil.encryptPassword(newPassword, "PASSWORD_SALT_PLACEHOLDER");
            // A successful change also marks the member as logged in.
            memberInfo.loginStatus = LoginStatus.LoggedIn.statusCode();

            // update DB
            if (!memberInfoDao.updateMemberInfo(memberInfo)) {
                // If the update reports no row changed, the member is inserted instead, so the row
                // exists after a successful change.
                memberInfoDao.insertMemberInfo(memberInfo);
            }

            // The cache gets the same object that was written, which now carries the new hash.
            cache.refreshMemberInfo(memberInfo);
        }

        return result;
    }

    /**
     * ユーザーをログアウトする。
     *
     * @throws ABVException cacheにユーザー情報がない場合
     */
    public void signoutUser() throws ABVException {
        MemberInfoDto memberInfo = cache.getMemberInfo();

        if (memberInfo == null) {
            throw new ABVException(ABVExceptionCode.C_E_SECURITY_1004);
        }

        // The stored row keeps its data with a LoggedOut status, and the cache is then emptied.
        memberInfo.loginStatus = LoginStatus.LoggedOut.statusCode();
        memberInfoDao.updateMemberInfo(memberInfo);
        cache.removeCache();
    }

    public void limitLoginSignoutUser() throws ABVException {
        MemberInfoDto memberInfo = cache.getMemberInfo();

        if (memberInfo == null) {
            throw new ABVException(ABVExceptionCode.C_E_SECURITY_1004);
        }

        // Like signoutUser but records LimitLogin, so a later lookup by status can tell the two
        // apart.
        memberInfo.loginStatus = LoginStatus.LimitLogin.statusCode();
        memberInfoDao.updateMemberInfo(memberInfo);
        cache.removeCache();
    }

    public void forceSignoutUser() throws ABVException {
        MemberInfoDto memberInfo = cache.getMemberInfo();

        // Unlike the other sign-outs, a missing cached member is allowed; the cache is cleared in
        // either case.
        if (memberInfo != null) {
            memberInfo.loginStatus = LoginStatus.ForceLoggedOut.statusCode();
            memberInfoDao.updateMemberInfo(memberInfo);
        }
        // Clearing the cache is done even when no member was cached.
        cache.removeCache();
    }

    public MemberInfoDto findMemberInfoByLoginStatus(LoginStatus loginStatus) {

        // Returns the stored member with that exact status, or whatever the DAO returns when none
        // matches.
        return memberInfoDao.getMemberInfo(loginStatus.statusCode());
    }

    /**
     * NEW APPSTORE型アプリ用
     * 認証サーバにログインを行い、成功時に利用許可証情報をサーバより入手します。
     * cacheにログインユーザー情報をセットします。
     *
     * @param url       認証サーバURL
     * @param loginId   認証ID
     * @param password  パスワード
     * @param isConfirm リトライ済みの場合にtrue
     * @return ログインユーザー情報を返します。
     * @throws Exception
     */
    private MemberInfoDto newAppStoreLogin(String url, String loginId, String password, boolean isConfirm, String targetUrl) throws Exception {
        MemberInfoDto memberInfo = null;
        AcmsClient client = null;
        try {
            // A blank device id aborts before any request, with a system error rather than an
            // authentication error.
            client = AcmsClient.getInstance(url, networkAdapter);
            String deviceId = ABVEnvironment.getInstance().deviceId;
            if (StringUtil.isNullOrEmpty(deviceId)) {
                throw new ABVException(ABVExceptionCode.C_E_SYSTEM_0004);
            }

            memberInfo = new MemberInfoDto();
            // The URL is put in the cache before the request, so getServerTime, called from
            // setPasswordLockInfo on failure, contacts this same server.
            cache.setUrlPath(url);

            // The parameter type depends on how the device id was obtained; MAC address devices
            // use the NewAppStore form and every other type uses AppStoreNew.
            if (ABVEnvironment.getInstance().deviceIdType == Constant.DeviceIdType.MAC_ADDRESS) {
                NewAppStoreLoginParameters param = new NewAppStoreLoginParameters(
                        url,
                        loginId,
                        password,
                        ABVEnvironment.AppId,
                        ABVEnvironment.getInstance().appVersion,
                        ABVEnvironment.DeviceTypeId,
                        targetUrl,
                        deviceId);
                memberInfo = client.newAppStoreLogin(param, memberInfo);
            } else {
                AppStoreNewLoginParameters param = new AppStoreNewLoginParameters(
                        url,
                        loginId,
                        password,
                        ABVEnvironment.AppId,
                        ABVEnvironment.getInstance().appVersion,
                        ABVEnvironment.DeviceTypeId,
                        targetUrl,
                        deviceId);

                memberInfo = client.appNewStoreLogin(param, memberInfo);
            }

            // 最終パスワード変更日がない場合、現在時刻を設定する。
            if (memberInfo.lastChangePasswordDate == null) {
                // A missing last-change date is filled with the current date so later code always
                // finds a value.
                memberInfo.setLastChangePasswordDate(DateTimeUtil.getCurrentSqlDate());
            }

            // ログイン成功
            setPasswordLockInfo(true);

        } catch (NetworkDisconnectedException e) {
            // Network loss is rethrown unchanged so callers can handle offline cases apart from
            // authentication errors.
            throw e;
        } catch (AcmsException e) {
            // Server errors are matched by their message text against error code names. Only L001
            // (wrong id or password) adds to the failure counter.
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L001.name())) {
                // 認証ID、パスワードが一致しない。
                // ログイン失敗
                setPasswordLockInfo(false);
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L001, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L002.name())) { // 認証ID、パスワードが失敗回数上限に達した。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L002, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L003.name())) { // 認証エラー(L003)が発生した場合リトライ済みかのフラグがたっていなければ再ログイン
                if (isConfirm) {
                    throw new ABVException(ABVExceptionCode.C_E_SECURITY_1001, e);
                } else {
                    // First L003 retries once with isConfirm true. If the retry hits L003 or L007
                    // again, C_E_SECURITY_1001 is thrown instead.
                    memberInfo = newAppStoreLogin(url, loginId, password, true, targetUrl);
                    return memberInfo;
                }
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L004.name())) { // 企業の有効期限を過ぎている。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L004, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L005.name())) { // コンテンツの有効期限を過ぎている。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L005, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L006.name())) { // PLATFORM不一致
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L006, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L007.name())) { // コンテンツにない
                if (isConfirm) {
                    throw new ABVException(ABVExceptionCode.C_E_SECURITY_1001, e);
                } else {
                    memberInfo = newAppStoreLogin(url, loginId, password, true, targetUrl);
                    return memberInfo;
                }
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L008.name())) {
                // ユーザーアカウントの有効期限が過ぎている。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L008, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L009.name())) {
                // アカウント契約が終了しました。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L009, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L010.name())) {
                // アカウント契約が凍結されました。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L010, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L012.name())) {
                // ユーザーアカウントはパスワード変更を促す段階に達しました。
                // パスワード変更画面へ遷移。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L012, e);
            }
            // Only this path maps an S_E_ACMS_0400 code, passing the server message through under
            // C_E_SECURITY_1007.
            if (e.getCode() == ABVExceptionCode.S_E_ACMS_0400) {
                throw new ABVException(ABVExceptionCode.C_E_SECURITY_1007, e.getMessage());
            }
            // Any unmatched server error becomes the generic authentication error
            // C_E_SECURITY_1001.
            throw new ABVException(ABVExceptionCode.C_E_SECURITY_1001, e);
        } catch (Exception e) {
            throw e;
        }
        return memberInfo;
    }

    /**
     * 企業（Enterprise）アカウント型アプリ用
     * 認証サーバにログインを行い、成功時に利用許可証情報をサーバより入手します。
     * cacheにログインユーザー情報をセットします。
     *
     * @param url       認証サーバURL
     * @param loginId   認証ID
     * @param password  パスワード
     * @param isConfirm リトライ済みの場合にtrue
     * @return ログインユーザー情報を返します。
     * @throws Exception
     */
    private MemberInfoDto enterpriseNewLogin(String url, String loginId, String password, boolean isConfirm, String targetUrl) throws Exception {
        // Delegates with the demo flag off. The six-argument method's retries also go through
        // here.
        return enterpriseNewLogin(url, loginId, password, isConfirm, targetUrl, false);
    }

    /**
     * Same flow and error mapping as newAppStoreLogin, with one parameter type and no
     * S_E_ACMS_0400 case.
     */
    private MemberInfoDto enterpriseNewLogin(String url, String loginId, String password, boolean isConfirm, String targetUrl, boolean useABVDemo) throws Exception {
        AcmsClient client = null;
        MemberInfoDto memberInfo;

        try {
            client = AcmsClient.getInstance(url, networkAdapter);
            String deviceId = ABVEnvironment.getInstance().deviceId;
            if (StringUtil.isNullOrEmpty(deviceId)) {
                throw new ABVException(ABVExceptionCode.C_E_SYSTEM_0004);
            }

            // Set before the request for the same reason as in newAppStoreLogin: lock bookkeeping
            // may ask this server for the time.
            cache.setUrlPath(url);
            memberInfo = new MemberInfoDto();

            // The boolean demo flag is sent as the integer 1 or 0.
            EnterpriseNewLoginParameters param = new EnterpriseNewLoginParameters(
                    loginId,
                    password,
                    ABVEnvironment.AppId,
                    ABVEnvironment.getInstance().appVersion,
                    ABVEnvironment.DeviceTypeId,
                    targetUrl,
                    deviceId,
                    useABVDemo ? 1 : 0);
            // The result of the client call replaces the blank DTO made above.
            memberInfo = client.enterpriseNewLogin(param, memberInfo);

            // 最終パスワード変更日がない場合、現在時刻を設定する。
            if (memberInfo.lastChangePasswordDate == null) {
                memberInfo.setLastChangePasswordDate(DateTimeUtil.getCurrentSqlDate());
            }

            // ログイン成功
            setPasswordLockInfo(true);

        } catch (NetworkDisconnectedException e) {
            throw e;
        } catch (AcmsException e) {
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L001.name())) {
                // 認証ID、パスワードが一致しない。
                setPasswordLockInfo(false);
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L001, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L002.name())) { // 認証ID、パスワードが失敗回数上限に達した。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L002, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L003.name())) { // 認証エラー(L003)が発生した場合リトライ済みかのフラグがたっていなければ再ログイン
                if (isConfirm) {
                    throw new ABVException(ABVExceptionCode.C_E_SECURITY_1001, e);
                } else {
                    memberInfo = enterpriseNewLogin(url, loginId, password, true, targetUrl);
                    return memberInfo;
                }
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L004.name())) { // 企業の有効期限を過ぎている。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L004, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L005.name())) { // コンテンツの有効期限を過ぎている。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L005, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L006.name())) { // PLATFORM不一致
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L006, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L007.name())) { // コンテンツにない
                if (isConfirm) {
                    throw new ABVException(ABVExceptionCode.C_E_SECURITY_1001, e);
                } else {
                    memberInfo = enterpriseNewLogin(url, loginId, password, true, targetUrl);
                    return memberInfo;
                }
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L008.name())) {
                // ユーザーアカウントの有効期限が過ぎている。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L008, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L009.name())) {
                // アカウント契約が終了しました。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L009, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L010.name())) {
                // アカウント契約が凍結されました。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L010, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L012.name())) {
                // ユーザーアカウントはパスワード変更を促す段階に達しました。
                // パスワード変更画面へ遷移。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L012, e);
            }
            // Unmatched server errors, including S_E_ACMS_0400, all become C_E_SECURITY_1001 here.
            throw new ABVException(ABVExceptionCode.C_E_SECURITY_1001, e);
        } catch (Exception e) {
            throw e;
        }
        return memberInfo;
    }

    /**
     * KT専用
     * KTコンテンツにログインを行い、成功時に利用許可証情報をサーバより入手します。
     * cacheにログインユーザー情報をセットします。
     *
     * @param url      認証サーバURL
     * @param loginId  認証ID
     * @param password パスワード
     * @return ログインユーザー情報を返します。
     * @throws Exception
     */
    private MemberInfoDto ktNewLogin(String url, String loginId, String password) throws Exception {
        AcmsClient client = null;
        MemberInfoDto memberInfo = null;

        try {
            // Unlike the other paths, the device id check runs before the URL is cached.
            client = AcmsClient.getInstance(url, networkAdapter);
            String deviceId = ABVEnvironment.getInstance().deviceId;
            if (StringUtil.isNullOrEmpty(deviceId)) {
                throw new ABVException(ABVExceptionCode.C_E_SYSTEM_0004);
            }

            // Argument order follows the KTLoginParameters constructor, with the password after
            // the device type id.
            KTLoginParameters param = new KTLoginParameters(
                    url,
                    loginId,
                    ABVEnvironment.AppId,
                    ABVEnvironment.getInstance().appVersion,
                    ABVEnvironment.DeviceTypeId,
                    password,
                    deviceId);

            memberInfo = new MemberInfoDto();
            cache.setUrlPath(url);

            // Unlike the other two paths, success here neither defaults lastChangePasswordDate nor
            // resets the password-lock counter.
            memberInfo = client.ktLogin(param);

        } catch (NetworkDisconnectedException e) {
            throw e;
        } catch (AcmsException e) {
            // As in the other paths, only L001 counts as a failed password attempt.
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L001.name())) {
                setPasswordLockInfo(false);
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L001, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L002.name())) { // 認証ID、パスワードが失敗回数上限に達した。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L002, e);
            }
            // When ktLogin throws, memberInfo is still the empty MemberInfoDto made above. So L003
            // and L007 are reported as an authentication error without a retry.
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L003.name())) {
                // リトライせず、認証エラーとする
                throw new ABVException(ABVExceptionCode.C_E_SECURITY_1001, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L004.name())) { // 企業の有効期限を過ぎている。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L004, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L005.name())) { // コンテンツの有効期限を過ぎている。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L005, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L006.name())) { // PLATFORM不一致
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L006, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L007.name())) { // コンテンツにない
                // リトライせず、認証エラーとする
                throw new ABVException(ABVExceptionCode.C_E_SECURITY_1001, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L008.name())) {
                // ユーザーアカウントの有効期限が過ぎている。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L008, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L009.name())) {
                // アカウント契約が終了しました。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L009, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L010.name())) {
                // アカウント契約が凍結されました。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L010, e);
            }
            if (e.getMessage().equals(AcmsAuthenticationErrorCode.L012.name())) {
                // ユーザーアカウントはパスワード変更を促す段階に達しました。
                // パスワード変更画面へ遷移。
                throw new ABVException(ABVExceptionCode.S_E_ACMS_L012, e);
            }
            // Any unmatched server error becomes C_E_SECURITY_1001.
            throw new ABVException(ABVExceptionCode.C_E_SECURITY_1001, e);
        } catch (Exception e) {
            throw e;
        }
        return memberInfo;
    }

    /**
     * Updates the failure counter and lock time in row id 1. Example: an empty table creates id 1
     * with count 0 on success or 1 on failure.
     */
    private void setPasswordLockInfo(boolean isSuccess) {
        PasswordLockInfoDao dao = AbstractDao.getDao(PasswordLockInfoDao.class);
        List<PasswordLockInfoDto> tmpList = dao.getPasswordLockInfo();
        // If rows exist but none has id 1, the loop ends without writing anything.
        if (tmpList != null && tmpList.size() > 0) {
            for (PasswordLockInfoDto tmp : tmpList) {
                // Only the row with id 1 is read or written, and handling stops after it.
                if (tmp.id == 1) {
                    // ログイン成功した場合、パスワードの失敗回数と、ロックフラグをクリアする。
                    if (isSuccess) {
                        tmp.invalidPasswordCount = 0;
                        tmp.passwordLockDate = null;
                    } else {
                        // ログイン失敗かつ、今回でロックがかかる場合、現在の時間を記録
                        if ((short) (tmp.invalidPasswordCount + 1) >= ABVEnvironment.InvalidPasswordLimit) {
                            // Reaching the limit resets the count to 0 and records a lock time.
                            // Example: with a limit of 5, a stored count of 4 plus this failure
                            // gives 5, so the lock is set.
                            tmp.invalidPasswordCount = 0;
                            Date now;

                            try {
                                // Server time is preferred so the lock time does not depend on the
                                // device clock. Any failure falls back to the device's current
                                // date.
                                now = getServerTime();
                            } catch (Exception e) {
                                now = DateTimeUtil.getCurrentDate();
                            }

                            tmp.passwordLockDate = now;
                        }else {
                            // ログイン失敗かつ、今回でロックがかからない場合、ロック時間をクリアして、
                            // パスワード失敗回数をカウントアップ
                            tmp.invalidPasswordCount++;
                            tmp.passwordLockDate = null;
                        }
                    }

                    // Changes reach the database only when the limit check is on. The insert for a
                    // missing row below has no such condition.
                    if (ABVEnvironment.getInstance().isCheckInvalidPasswordLimit) {
                        dao.updatePasswordLockInfo(tmp);
                    }

                    // Returns right after the id 1 row so any later rows are not looked at.
                    return;
                }
            }
        } else {
            // IDのデータがない場合、初期データを生成
            PasswordLockInfoDto tmp = new PasswordLockInfoDto();
            // First row created lazily; getPasswordLockInfoDto builds the same default when the
            // table is empty.
            tmp.id = 1;
            if (isSuccess) {
                tmp.invalidPasswordCount = 0;
            } else {
                tmp.invalidPasswordCount = 1;
            }
            tmp.passwordLockDate = null;
            // Inserted regardless of isCheckInvalidPasswordLimit.
            dao.insertPasswordLockInfo(tmp);
        }


    }

    /**
     * A lock lasts one hour from lockTime. Example: locked at 10:00 and checked at 10:30 gives
     * true; at exactly 11:00, after is false, so the lock counts as expired.
     */
    public boolean isPasswordLocked(Date lockTime) {
        Calendar c = new GregorianCalendar(new Locale("ja", "JP"));
        c.setTime(lockTime);
        // Calendar.HOUR adds one hour to the instant set above.
        c.add(Calendar.HOUR, 1);

        Calendar current = new GregorianCalendar(new Locale("ja", "JP"));
        Date now;

        try {
            // Same fallback as setPasswordLockInfo: server time if the request succeeds, device
            // time otherwise.
            now = getServerTime();
        } catch (Exception e) {
            now = DateTimeUtil.getCurrentDate();
        }

        current.setTime(now);

        // Returns true while the expiry instant is still later than now.
        return c.after(current);
    }

    public Date getServerTime() throws AcmsException, NetworkDisconnectedException {
        // Side effect: the server's time zone offset is stored in the shared ABVDataCache each
        // time this succeeds.
        ServerTimeZoneJSON result = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).serverTimeZone(new ServerTimeParameters(env.getServerTimeKey()));
        ABVDataCache.getInstance().setDiffMinFromUTC(result.timeZone);

        // presentTimeUTC is parsed as a UTC timestamp in ISO 8601 form with a trailing Z.
        return DateTimeUtil.toDate(result.presentTimeUTC, "UTC", "yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    /**
     * パスワード変更が必要かをサーバより取得する。
     */
    public RequirePasswordChangeCode requirePasswordChange() {
        // Defaults to None so that any failure below, network loss included, reports that no
        // change is needed.
        RequirePasswordChangeCode requirePasswordChangeCode = RequirePasswordChangeCode.None;

        try {
            AcmsParameters param = new AcmsParameters(cache.getMemberInfo().sid);
            requirePasswordChangeCode = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).requirePasswordChange(param);
        } catch (Exception ex) {
            // Errors are only logged; the caller sees None and cannot tell a failure from a real
            // None.
            Logger.e("requirePasswordChange error", ex.getLocalizedMessage());
        }

        return requirePasswordChangeCode;
    }

    /**
     * Unlike requirePasswordChange, server and network errors propagate to the caller.
     */
    public int getAuthLevel() throws AcmsException, NetworkDisconnectedException {
        AcmsParameters parameter = new AcmsParameters(cache.getMemberInfo().sid);
        return AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).getAuthLevel(parameter).authLevel;
    }

    /**
     * パスワード認証失敗回数及び失敗回数超過時刻を取得します。
     *
     * @return パスワード認証失敗回数及び失敗回数超過時刻
     */
    public PasswordLockInfoDto getPasswordLockInfoDto() {
        // Returns row id 1, a newly inserted default when the table is empty, or null when rows
        // exist but none has id 1.
        PasswordLockInfoDto dto = null;
        List<PasswordLockInfoDto> list = passwordLockInfoDao.getPasswordLockInfo();
        if (list != null && list.size() > 0) {
            for (PasswordLockInfoDto tmp : list) {
                // The first row with id 1 wins; any later rows are ignored.
                if (tmp.id == 1) {
                    dto = tmp;
                    break;
                }
            }

        } else {
            // IDのデータがない場合、初期データを生成
            dto = new PasswordLockInfoDto();
            // The default matches a user with no failures and no lock.
            dto.id = 1;
            dto.invalidPasswordCount = 0;
            dto.passwordLockDate = null;
            passwordLockInfoDao.insertPasswordLockInfo(dto);
        }

        // The returned DTO is the same object as the one read from or inserted into the DAO.
        return dto;
    }
}
