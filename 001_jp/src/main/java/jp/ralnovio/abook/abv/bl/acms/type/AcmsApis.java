/*
 * Maps API names to full request URLs and builds the download URLs for content packages, page
 * images, app files, backups, stand-by and background pictures and task files. The names are plain
 * string constants. getApiUrl picks one of four URL templates (nuabvapi, abvapi, seeapi, checkapi)
 * from the site id and from fixed name lists, while each download helper fills its own template.
 * Every builder passes host, and the site id where the template uses it, through
 * StringUtil.trimLastSlashOrSpace before formatting. The checked builders return an empty string
 * instead of throwing when a required argument is blank.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

import jp.ralnovio.abook.abv.bl.common.Constant;
import jp.ralnovio.adf.util.StringUtil;

public class AcmsApis {
    public static final String ApiUrlEnterpriseLogin = "enterpriseLogin";
    public static final String ApiUrlEnterpriseNewLogin = "enterpriseNewLogin";
    public static final String ApiUrlNewAppStoreLogin="newAppStoreLogin";
    public static final String ApiUrlAppStoreNewLogin = "appStoreNewLogin";
    public static final String ApiUrlPoscoLogin = "poscoLogin";
    public static final String ApiUrlKtLogin = "ktLogin";
    public static final String ApiUrlMobileLogin = "mobileLogin";
    public static final String ApiUrlGetAuthLevel = "getAuthLevel";
    public static final String ApiUrlPasswordChange = "passwordChange";
    public static final String ApiUrlAccountInitialize = "accoundInitialize";
    public static final String ApiUrlContentSet = "contentSet";
    public static final String ApiUrlContentVersion = "contentVersion";
    public static final String ApiUrlContentDownloadLog = "contentDownloadLog";
    public static final String ApiUrlContentReadingLog = "contentReadingLog";
    public static final String ApiUrlContentCheckDeliverable = "contentCheckDeliverable";
    public static final String ApiUrlContentSearch = "contentSearch";
    public static final String ApiUrlContentRegist = "contentRegist";
    public static final String ApiUrlUpdateDeviceToken = "updateDeviceToken";
    public static final String ApiUrlUploadLogFile = "uploadLogFile";
    public static final String ApiUrlAppLatestVersion = "appLatestVersion";
    public static final String ApiUrlServerTime = "serverTime";
    public static final String ApiUrlServerTimeZone = "serverTimeZone";
    public static final String ApiUrlGetBackupFile = "getBackupFile";
    public static final String ApiUrlGetBackupFileList = "getBackupFileList";
    public static final String ApiUrlNotifyBackupFinish = "notifyBackupFinish";
    public static final String ApiUrlNotifyBackupStart = "notifyBackupStart";
    public static final String ApiUrlUploadBackupFile = "uploadBackupFile";
    public static final String ApiUrlEnqueteReply = "enqueteReply";
    public static final String ApiUrlGetUserGroupList = "userGroupList";
    public static final String ApiUrlServiceOption="serviceOption";
    /**
     * These two names contain a slash, so the resulting URL gets an extra path level, e.g.
     * host/site/abvapi/purchaseHistory/register/ when a site id is given.
     */
    public static final String ApiUrlSendSubscriptionHistory = "purchaseHistory/register";
    public static final String ApiUrlGetSubscriptionHistory = "purchaseHistory/restore";
    public static final String ApiUrlGetReaderShareUrl = "getReaderShareUrl";
    public static final String ApiUrlRequirePasswordChange = "requirePasswordChange";
    public static final String ApiUrlCheckSid = "checkSid";


    public static final String ApiUrlDashboard = "dashboard";
    public static final String ApiUrlScheduleList = "scheduleList";
    public static final String ApiUrlGroup = "group";
    public static final String ApiUrlCategory = "category";
    public static final String ApiUrlContentCheckDeliveryStartDate = "contentCheckDeliveryStartDate";

    @Deprecated
    public static final String ApiUrlReplacementPic = "replacementPic";


    public static final String ApiCreateSeeRoom = "createSeeRoom";
    public static final String ApiGetSeeRoomList = "getSeeRoomList";
    public static final String ApiCheckSeeRoom = "checkSeeRoom";
    public static final String ApiSendPushMessageForSeeRoom = "sendPushMessageForSeeRoom";
    public static final String ApiCloseSeeRoom = "closeSeeRoom";
    public static final String ApiCheckControlCenterRoom = "checkControlCenterRoom";

    public static final String ApiProjectList = "projectList";
    public static final String ApiWorkerGroupList = "workerGroupList";
    public static final String ApiSendTaskData = "taskData";
    public static final String ApiGetProjectData = "getProjectData";
    public static final String ApiGetTaskFile = "getTaskFile";
    public static final String ApiSceneEntry = "sceneEntry";
    public static final String ApiTaskContentEntry = "taskContentEntry";
    public static final String ApiSendPushMessage = "sendPushMessage";
    public static final String ApiGetPushMessages = "getPushMessage";
    public static final String ApiGetProjectInspectData = "getProjectInspectData";
    public static final String ApiSendProjectInspectData = "projectInspectData";

    public static final String ApiGetWeather="getWeather";


    /**
     * Ends with a slash after the api name, as do the seeapi, abvapi and nuabvapi templates below;
     * getApiUrl chooses among these four.
     */
    public static final String CheckApiUrlFormat = "%s/%s/checkapi/%s/"; // server url / site id / api name
    public static final String SeeApiUrlFormat = "%s/%s/seeapi/%s/";
    public static final String AbvApiUrlFormat = "%s/%s/abvapi/%s/";
    /**
     * Content id and type are %d slots, so contentId is written as a long and zipType.type() as an
     * int, such as 2 for ContentDownload.
     */
    public static final String DownloadContentZipFileUrlFormat = "%s/%s/dl/contentZipFile/getContentForAndroid/%d/%s/%d"; // server url / site id / content id / access key / type
    public static final String DownloadContentPageImageUrlFormat = "%s/%s/dl/contentZipFile/getPageImage/%d/%s/%s"; // server url / site id / content id / content version / file(image) name
    /**
     * Carries fixed android/3 path segments; only host, site, app id and app version vary.
     */
    public static final String DownloadApplicationAPKFile = "%s/%s/appdl/downloadApp/android/3/%s/%s"; // server url / site id / app id / app version
    /**
     * The stand-by, background and backup templates have no api-name slot, because the final path
     * segment is fixed.
     */
    public static final String DownloadStandByPicUrlFormat = "%s/%s/abvapi/standByPic/"; // server url / site id / standByPic
    public static final String DownloadBackgroundPicUrlFormat = "%s/%s/abvapi/backgroundPic/"; // server url / site id / backgroundPic
    public static final String GetBackupFileUrlFormat = "%s/%s/abvapi/getBackupFile/"; // server url / site id /  getBackupFile
    public static final String CheckSendLogFileFormat = "checkSendLogFile";
    /**
     * Unlike the api templates, this one has no trailing slash.
     */
    public static final String GetTaskFileUrlFormat = "%s/%s/checkapi/getTaskFile"; // server url  / site id  / checkapi / getTaskFile
    /**
     * The only template without a site id slot: it takes host, then api name.
     */
    public static final String NuabvapiFormat="%s/nuabvapi/%s/";

    /**
     * Builds the URL in two steps: a default template chosen from siteId, then an override when
     * apiName belongs to one of three fixed lists, which wins regardless of siteId. apiName must
     * not be null, since every comparison calls apiName.equals.
     */
    public static String getApiUrl(String host, String siteId, String apiName) {

        String retUrl = "";
        // Starts from the nuabvapi template. The Constant.ApiValue members serve as case labels
        // below, so they are compile-time constants and distinct from one another.
        int type = Constant.ApiValue.nuapi; // format index
        // A non-blank site id switches the default to abvapi, e.g. siteId "s" with apiName
        // "contentSet" gives host/s/abvapi/contentSet/ (host and site id after trimming).
        if (!StringUtil.isNullOrWhiteSpace(siteId)) {
            type = Constant.ApiValue.abvapi;
        }

        if (apiName.equals(ApiUrlNewAppStoreLogin) || apiName.equals(ApiUrlAppStoreNewLogin)
                || apiName.equals(ApiUrlServerTime) || apiName.equals(ApiUrlServerTimeZone)
                || apiName.equals(ApiUrlKtLogin)) {
            // These names always use nuabvapi and drop the site id even when one is given: apiName
            // "serverTime" with siteId "s" still yields host/nuabvapi/serverTime/.
            type = Constant.ApiValue.nuapi;
        } else if (apiName.equals(ApiCreateSeeRoom) || apiName.equals(ApiGetSeeRoomList)
                || apiName.equals(ApiCheckSeeRoom) || apiName.equals(ApiSendPushMessageForSeeRoom)
                || apiName.equals(ApiCloseSeeRoom) || apiName.equals(ApiCheckControlCenterRoom)) {
            // Room names go to seeapi, e.g. "createSeeRoom" with site "s" gives
            // host/s/seeapi/createSeeRoom/. Neither this branch nor the checkapi branch looks at
            // whether siteId is blank.
            type = Constant.ApiValue.seeapi; // SeeApiUrlFormat
        }
        else if(apiName.equals(ApiProjectList) || apiName.equals(ApiWorkerGroupList) || apiName.equals(ApiSendTaskData) || apiName.equals(ApiGetProjectData)
                || apiName.equals(ApiGetTaskFile) || apiName.equals(ApiSceneEntry) || apiName.equals(ApiTaskContentEntry)
                || apiName.equals(ApiSendPushMessage) || apiName.equals(ApiGetPushMessages) || apiName.equals(ApiGetProjectInspectData)
                || apiName.equals(ApiSendProjectInspectData))
        {
            // Project, task and push-message names go to checkapi. A "getTaskFile" URL built here
            // ends with a slash, unlike the one from getTaskFileUrl.
            type = Constant.ApiValue.checkapi;
        }

        // Each branch trims host, and the site id where the template has one, before formatting;
        // apiName is inserted untrimmed.
        switch (type) {
            case Constant.ApiValue.nuapi:
                retUrl = String.format(NuabvapiFormat, StringUtil.trimLastSlashOrSpace(host), apiName);
                break;
            case Constant.ApiValue.abvapi:
                retUrl = String.format(AbvApiUrlFormat, StringUtil.trimLastSlashOrSpace(host), StringUtil.trimLastSlashOrSpace(siteId), apiName);
                break;
            case Constant.ApiValue.seeapi:
                retUrl = String.format(SeeApiUrlFormat, StringUtil.trimLastSlashOrSpace(host), StringUtil.trimLastSlashOrSpace(siteId), apiName);
                break;
            case Constant.ApiValue.checkapi:
                retUrl = String.format(CheckApiUrlFormat,StringUtil.trimLastSlashOrSpace(host), StringUtil.trimLastSlashOrSpace(siteId), apiName);
                break;
            default:
                break;
        }

        return retUrl;
    }

    /**
     * Returns "" when host, siteId or accessKey is blank or zipType is null. contentId is not
     * checked, so 0 or a negative id is still formatted. For content id 123, key k and
     * ContentDownload, the path ends /getContentForAndroid/123/k/2.
     */
    public static String getDownloadUrl(String host, String siteId, long contentId, String accessKey,
                                        ContentZipType zipType) {

        String retUrl = "";
        if (StringUtil.isNullOrWhiteSpace(host) ||
                StringUtil.isNullOrWhiteSpace(siteId) ||
                StringUtil.isNullOrWhiteSpace(accessKey) ||
                zipType == null) {
            return retUrl;
        }

        retUrl = String.format(DownloadContentZipFileUrlFormat,
                StringUtil.trimLastSlashOrSpace(host),
                StringUtil.trimLastSlashOrSpace(siteId),
                contentId,
                accessKey, zipType.type());

        return retUrl;
    }

    /**
     * Has no argument checks: host and siteId go through the trim straight into the template, and
     * the next two builders behave the same way.
     */
    public static String getGetBackupFileUrl(String host, String siteId) {
        return String.format(GetBackupFileUrlFormat,
                StringUtil.trimLastSlashOrSpace(host),
                StringUtil.trimLastSlashOrSpace(siteId));
    }


    /**
     * Same shape as getGetBackupFileUrl, with the fixed standByPic path segment.
     */
    public static String getDownloadStandByPicUrl(String host, String siteId) {
        return String.format(DownloadStandByPicUrlFormat,
                StringUtil.trimLastSlashOrSpace(host),
                StringUtil.trimLastSlashOrSpace(siteId));
    }


    public static String getDownloadBackgroundPicUrl(String host, String siteId) {
        return String.format(DownloadBackgroundPicUrlFormat,
                StringUtil.trimLastSlashOrSpace(host),
                StringUtil.trimLastSlashOrSpace(siteId));
    }


    /**
     * for page image download url
     */
    public static String getDownloadPageImageUrl(String host, String siteId, long contentId,
                                                 String contentVersion, String pageImageFileName) {

        String retUrl = "";
        // All four string arguments are required, and any blank one yields "". contentVersion is
        // placed as text, so content 123, version 5 and file page_1.jpg give a path ending
        // /getPageImage/123/5/page_1.jpg.
        if (StringUtil.isNullOrWhiteSpace(host) ||
                StringUtil.isNullOrWhiteSpace(siteId) ||
                StringUtil.isNullOrWhiteSpace(contentVersion) ||
                StringUtil.isNullOrWhiteSpace(pageImageFileName)) {
            return retUrl;
        }

        retUrl = String.format(DownloadContentPageImageUrlFormat, StringUtil.trimLastSlashOrSpace(host),
                StringUtil.trimLastSlashOrSpace(siteId), contentId, contentVersion, pageImageFileName);

        return retUrl;
    }


    public static String getDownloadApplicationFileUrl(String host, String siteId, String appId, String appVersion) {
        String retUrl = "";
        // Only host, siteId and appId are checked; appVersion is formatted as given, with no blank
        // check.
        if (StringUtil.isNullOrWhiteSpace(host) ||
                StringUtil.isNullOrWhiteSpace(siteId) ||
                StringUtil.isNullOrWhiteSpace(appId)) {
            return retUrl;
        }

        retUrl = String.format(DownloadApplicationAPKFile, StringUtil.trimLastSlashOrSpace(host),
                StringUtil.trimLastSlashOrSpace(siteId), appId, appVersion);

        return retUrl;
    }

    /**
     * Builds the same address getApiUrl gives for ApiGetTaskFile, but without the trailing slash
     * and without any argument checks.
     */
    public static String getTaskFileUrl(String host,String siteId)
        {
        return String.format(GetTaskFileUrlFormat,
                StringUtil.trimLastSlashOrSpace(host),
                StringUtil.trimLastSlashOrSpace(siteId));
        }
}
