/*
 * Keeps the local group table in step with the group list from the ACMS server, and offers group
 * lookups and server requests. initializeGroups fetches the server list. Inside one groupDao
 * transaction it updates matching local rows, inserts new ones along with their content links,
 * deletes the leftovers and commits, and it rolls back on any exception. The server-call methods
 * build an AcmsClient from the cached URL path and network adapter, and most of them take the
 * session id from the cached member info. The local lookups only read groupDao.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsMessageJSON;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.AcmsParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.AddMemberGroupParameters;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.AcmsDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentGroupDao;
import jp.ralnovio.abook.abv.bl.data.dao.GroupDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.GroupDto;
import jp.ralnovio.adf.util.StringUtil;

/**
 * グループ({@link GroupDto})に関する処理を提供するクラスです。
 *
 */
public class GroupLogic extends AbstractLogic {

    private static final String TAG = "GroupLogic";
    private GroupDao groupDao;
    private ContentDao contentDao;

    public GroupLogic()
    {
        // Both DAOs are fetched once per instance and shared by every method below.
        groupDao = AbstractDao.getDao(GroupDao.class);
        contentDao = AbstractDao.getDao(ContentDao.class);
    }

    /**
     * サーバ上のユーザーグループIDを取得します
     * @return サーバ上のユーザーグループID
     * @throws NetworkDisconnectedException ネットワークが切断された
     */
    public Integer[] getServerUserGroupIds(String sid) throws NetworkDisconnectedException, ABVException
    {
        // Unlike the other server calls, the session id comes from the argument rather than from
        // cache.getMemberInfo().
        AcmsParameters para = new AcmsParameters(sid);
        AcmsClient client = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
        return client.userGroup(para);
    }

    /**
     * GROUPテーブルを初期化します
     * @throws NetworkDisconnectedException 　ネットワークが切断された
     * @throws AcmsException
     */
    public void initializeGroups() throws NetworkDisconnectedException, AcmsException {
        // Set whenever a group is inserted or deleted; at the end it decides whether the signage
        // fetch date is cleared.
        Boolean signageUpdateRequired = false;

        AcmsParameters params = new AcmsParameters(cache.getMemberInfo().sid);
        AcmsClient client = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
        // This server call is made before the try block, so its AcmsException or
        // NetworkDisconnectedException reaches the caller as declared rather than wrapped.
        List<GroupDto> serverGroupList = client.group(params);

        ContentGroupDao contentGroupDao = AbstractDao.getDao(ContentGroupDao.class);

        // A null or empty server list returns before any transaction starts, so the local groups
        // are left as they are instead of all being deleted.
        if (serverGroupList == null || serverGroupList.size() == 0) {
            Logger.w(TAG, "Group Data is Nothing");
            return;
        }

        List<GroupDto> deleteGroupList = null;
        List<ContentDto> serverContentDtoList = null;
        boolean sameFlg = false;
        try {
            groupDao.beginTransaction();
            // サーバに存在しないローカルのグループが最後に残る
            deleteGroupList = groupDao.getAllGroups();
            for (GroupDto serverGroupDto : serverGroupList) {
                // A group with parentGroupId 0 becomes the cached default group id, and if several
                // have 0 the last one in server order wins; this happens before the deletions
                // below, which pass that id.
                if (serverGroupDto.parentGroupId == 0) {
                    cache.refreshDefaultGroupId(serverGroupDto.groupId);
                }
                sameFlg = false;
                if (deleteGroupList != null) {
                    for (GroupDto localGroupDto : deleteGroupList) {
                        // Matching relies on GroupDto.equals; a match overwrites the local row
                        // with the server's parent, name, level and user-group flag.
                        sameFlg = serverGroupDto.equals(localGroupDto);
                        if (sameFlg) {
                            groupDao.updateGroup(serverGroupDto.groupId, serverGroupDto.parentGroupId, serverGroupDto.groupName, serverGroupDto.groupLevel, serverGroupDto.userGroupFlg);
                            // The matched local entry is removed so that only unmatched ones
                            // remain for deletion; the break right after the removal keeps the
                            // for-each from continuing over the modified list.
                            deleteGroupList.remove(localGroupDto);
                            break;
                        }
                    }
                }
                if (!sameFlg) {
                    groupDao.insertGroup(serverGroupDto.groupId, serverGroupDto.parentGroupId, serverGroupDto.groupName, serverGroupDto.groupLevel, serverGroupDto.userGroupFlg);
                    signageUpdateRequired = true;
                    // All contents are loaded lazily on the first new group and reused for any
                    // later new groups in the same run.
                    if (serverContentDtoList == null) {
                        serverContentDtoList = contentDao.getAllContents();
                    }

                    if(serverContentDtoList!= null && serverContentDtoList.size() > 0) {
                        for (ContentDto contentDto : serverContentDtoList) {
                            if (StringUtil.isNullOrEmpty(contentDto.contentGroups) == false) {
                                // contentGroups is a comma-separated id list compared by exact
                                // string: "3,7" with groupId 7 links the content to group 7, while
                                // " 7" with a leading space would not match.
                                for (String groupStr : contentDto.contentGroups.split(",")) {
                                    if(groupStr.equals(String.valueOf(serverGroupDto.groupId))){
                                        contentGroupDao.insertContentGroup(serverGroupDto.groupId, contentDto.contentId);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (deleteGroupList != null) {
                for (GroupDto deleteGroup : deleteGroupList) {
                    signageUpdateRequired = true;
                    // Each local group left unmatched by the server list is deleted, passing the
                    // current default group id to the DAO.
                    groupDao.deleteGroup(deleteGroup, cache.getDefaultGroupId());
                }
            }

            //Check for Signage
            if(ABVDataCache.getInstance().serviceOption.isSignage()) {
                //Check if groups have been added or removed
                if(signageUpdateRequired) {
                    // The fetch date is cleared only when the signage service option is on and a
                    // group was added or removed.
                    AcmsDao acmsDao = AbstractDao.getDao(AcmsDao.class);
                    acmsDao.clearFetchDate(); // Force update
                }
            }
            groupDao.commit();
        }
        catch (Exception e) {
            // Any failure inside the transaction undoes every insert, update and delete above and
            // is rethrown as an unchecked RuntimeException.
            groupDao.rollback();
            Logger.e("initializeGroups failed.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 存在するコンテンツのグループ情報を取得します。
     * @param contentId コンテンツID
     * @return グループ名のリスト
     */
    public ArrayList<String> getExistContentsGroupInfo(long contentId) {

        // Produces one name per group row returned for the content, in the DAO's order.
        List<GroupDto> groupDtoList = groupDao.getExistContentGroup(contentId);
        ArrayList<String> groupNameList = new ArrayList<String>();
        for (GroupDto dto : groupDtoList) {
            groupNameList.add(dto.groupName);
        }

        return groupNameList;
    }

    /**
     * 権限のあるユーザーグループ一覧を取得します
     * @return 権限のあるユーザーグループ一覧
     */
    public Integer[] getLocalUserGroupIds() {
        List<GroupDto> groupDtos = groupDao.getUserGroups();

        // The TreeSet drops duplicate ids and sorts them ascending; for example, user groups 5, 2,
        // 5 give [2, 5].
        Set<Integer> groupIds = new TreeSet<Integer>();
        for (GroupDto groupDto : groupDtos) {
            groupIds.add(groupDto.groupId);
        }

        return groupIds.toArray(new Integer[groupIds.size()]);
    }

    /**
     * ACMSにてメンバーが所属するグループに追加します
     * @param groupName
     * @return ACMSからの戻り結果
     * @throws AcmsException
     * @throws NetworkDisconnectedException
     */
    public AcmsMessageJSON addMemberGroup(String groupName)throws AcmsException, NetworkDisconnectedException  {

        // The language sent is the language code of the device's default locale, such as "ja".
        AddMemberGroupParameters params = new AddMemberGroupParameters(cache.getMemberInfo().sid, groupName, Locale.getDefault().getLanguage());

        AcmsClient client = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);

        return client.addMemberGroup(params);
    }
}
