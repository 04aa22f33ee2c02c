/*
 * Keeps a local copy of users, groups and the links between them in three DAOs, and wraps server
 * calls that create, list, health-check, notify and close rooms. saveSeeInfor fetches a user-group
 * list from the server, applies group deletions and replacements, then user deletions and
 * replacements, and returns the server's update date. The deletion helpers remove link rows before
 * the user or group row. Every server call identifies itself with the sid of the stored member
 * info and builds its client from the inherited cache URL path and network adapter.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.json.see.CheckControlCenterRoomJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.see.SeeRoomInforJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.see.SeeUserGroupJSON;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.AcmsParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.see.CheckSeeRoomParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.see.CloseSeeRoomParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.see.CreateSeeRoomParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.see.SendPushMessageForSeeRoomParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.see.UserGroupListParameters;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.MemberInfoDao;
import jp.ralnovio.abook.abv.bl.data.dao.SeeGroupDao;
import jp.ralnovio.abook.abv.bl.data.dao.SeeUserDao;
import jp.ralnovio.abook.abv.bl.data.dao.SeeUserGroupDao;
import jp.ralnovio.abook.abv.bl.dto.SeeGroupDto;
import jp.ralnovio.abook.abv.bl.dto.SeeUserDto;
import jp.ralnovio.adf.util.StringUtil;

public class SeeLogic extends AbstractLogic {

    private static final String TAG = "SeeLogic"; //$NON-NLS-1$

    /**
     * The three DAOs hold the local group, user and user-group link tables that the sync methods
     * below keep in step with each other.
     */
    private SeeGroupDao groupDao;
    private SeeUserDao userDao;
    private SeeUserGroupDao userGroupDao;

    public SeeLogic() {
        super();
        // Each DAO is looked up once here and reused by every method of this instance.
        groupDao = AbstractDao.getDao(SeeGroupDao.class);
        userDao = AbstractDao.getDao(SeeUserDao.class);
        userGroupDao = AbstractDao.getDao(SeeUserGroupDao.class);
    }

    public void deleteSeeInfor() {
        userDao.delete();
        groupDao.delete();
    }

    /**
     * @param groupId
     */
    public void deleteSeeGroup(final int groupId) {
        // Links that name this group are removed first, then the group row, so no link is left
        // pointing at a group that is gone.
        userGroupDao.deleteUserGroupRelationByGroupId(groupId);
        groupDao.delete(groupId);
    }

    /**
     * @param list
     */
    public void insertOrReplaceSeeGroup(final List<SeeGroupDto> list) {
        groupDao.insertOrReplace(list);
    }

    /**
     * @param groupId
     * @return
     */
    public List<SeeGroupDto> getSeeGroup(final int groupId) {
        return groupDao.getTarget(groupId);
    }

    /**
     * @return
     */
    public int getRootGroupId() {
        return groupDao.getRootGroupId();
    }

    /**
     * @param groupId
     * @return
     */
    public String getGroupName(final int groupId) {
        return groupDao.getGroupName(groupId);
    }

    /**
     * @param groupId
     * @return
     */
    public int getUserCountByGroupId(final int groupId) {
        return userGroupDao.getUserCountByGroupId(groupId);
    }

    /**
     * @param userId
     * @param groupId
     */
    public void insertUserGroupRelation(final int userId, final int groupId) {
        // Adds one link row; updateSeeUserInfor calls this once per group id after clearing the
        // user's old links.
        userGroupDao.insert(userId, groupId);
    }

    /**
     * @param userId
     */
    public void deleteUserGroupRelationByUserId(final int userId) {
        userGroupDao.deleteUserGroupRelationByUserId(userId);
    }

    /**
     * @param groupId
     */
    public void deleteUserGroupRelationByGroupId(final int groupId) {
        userGroupDao.deleteUserGroupRelationByGroupId(groupId);
    }

    /**
     * @param groupId
     * @return
     */
    public List<SeeUserDto> getSeeUser(final int groupId) {
        return userDao.getUser(groupId);
    }

    /**
     * @param usrId
     */
    public void deleteSeeUser(final int usrId) {
        // Same order as deleteSeeGroup: the user's links go before the user row.
        userGroupDao.deleteUserGroupRelationByUserId(usrId);
        userDao.delete(usrId);
    }

    /**
     * @param name
     * @return
     */
    public List<SeeUserDto> getUserContainsName(final String name) {
        // Substring and prefix matching both happen inside the DAO; name is passed through
        // unchanged.
        return userDao.getUserContainsName(name);
    }

    /**
     * @param name
     * @return
     */
    public List<SeeUserDto> getUserStartName(final String name) {
        return userDao.getUserStartName(name);
    }

    /**
     * @param list
     */
    public void insertOrReplaceSeeUser(final List<SeeUserDto> list) {
        userDao.insertOrReplace(list);
    }

    /**
     * @param userIdList
     * @param callType
     * @param maxUser
     * @param usingTime
     * @return id
     * @throws NetworkDisconnectedException
     * @throws AcmsException
     */
    public long call(List<Integer> userIdList, int callType, int maxUser, int usingTime) throws NetworkDisconnectedException, AcmsException {
        // Joins the ids into a comma-separated string, e.g. [3, 7, 12] becomes "3,7,12"; the first
        // id is appended before the loop so commas fall only between ids, which means userIdList
        // must hold at least one id or get(0) throws IndexOutOfBoundsException.
        StringBuilder sb = new StringBuilder();
        sb.append(userIdList.get(0).toString());

        for (int i = 1; i < userIdList.size(); i++) {
            sb.append(",");
            sb.append(userIdList.get(i).toString());
        }

        // The sid from the stored member info is sent with the joined ids; callType, maxUser and
        // usingTime go to the server unchanged.
        CreateSeeRoomParameters param =
                new CreateSeeRoomParameters(AbstractDao.getDao(MemberInfoDao.class).getMemberInfo().sid, sb.toString(), callType, maxUser, usingTime);

        AcmsClient client = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
        // The long from createSeeRoom is handed back as the id of the new room; network and server
        // failures leave through the declared exceptions.
        return client.createSeeRoom(param);
    }

    /**
     * @param updateDate
     * @return
     * @throws NetworkDisconnectedException
     * @throws AcmsException
     */
    public String saveSeeInfor(final String updateDate) throws NetworkDisconnectedException, AcmsException {
        UserGroupListParameters p;

        // A null or empty updateDate picks the constructor that takes only the sid; any other
        // value is sent along with the sid.
        if (StringUtil.isNullOrEmpty(updateDate)) {
            p = new UserGroupListParameters(AbstractDao.getDao(MemberInfoDao.class).getMemberInfo().sid);
        } else {
            p = new UserGroupListParameters(AbstractDao.getDao(MemberInfoDao.class).getMemberInfo().sid, updateDate);
        }

        AcmsClient client = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
        SeeUserGroupJSON json = client.getUserGroupList(p);

        // Groups are applied before users, so deleted groups have already lost their links by the
        // time each user's links are rebuilt.
        updateSeeGroupInfor(json);
        updateSeeUserInfor(json);

        // The updateDate from this response is returned, the same kind of value this method
        // accepts as its updateDate argument.
        return json.updateDate;
    }

    private void updateSeeUserInfor(final SeeUserGroupJSON json) {
        // Null and empty lists are both skipped, so a response with no deletions leaves the stored
        // users as they are.
        if (json.userDellList != null && !json.userDellList.isEmpty()) {
            for (int usrId : json.userDellList) {
                deleteSeeUser(usrId);
            }
        }

        if (json.userInforList != null && !json.userInforList.isEmpty()) {
            // All listed users are written in one batch before their links are rebuilt one user at
            // a time.
            insertOrReplaceSeeUser(json.userInforList);
            for (SeeUserDto user : json.userInforList) {
                // Dropping every existing link of the user before re-inserting makes the stored
                // links match the user's groupId array; e.g. a user linked to groups 1 and 2 whose
                // response lists only 2 ends with a single link to group 2.
                deleteUserGroupRelationByUserId(user.userId);

                for (int groupId : user.groupId) {
                    insertUserGroupRelation(user.userId, groupId);
                }
            }
        }
    }

    private void updateSeeGroupInfor(final SeeUserGroupJSON json) {
        // Each deleted id goes through deleteSeeGroup, which also clears that group's links.
        if (json.groupDellList != null && !json.groupDellList.isEmpty()) {
            for (int groupId : json.groupDellList) {
                deleteSeeGroup(groupId);
            }
        }

        if (json.groupInforList != null && !json.groupInforList.isEmpty()) {
            // Listed groups are written in one batch; groups named in neither list keep their
            // stored rows.
            insertOrReplaceSeeGroup(json.groupInforList);
        }
    }

    /**
     * @return
     * @throws NetworkDisconnectedException
     * @throws AcmsException
     */
    public List<SeeRoomInforJSON.SeeRoomDto> getSeeRoomList() throws AcmsException, NetworkDisconnectedException {
        AcmsParameters param;
        // Only the sid is sent here, so the base AcmsParameters type is enough.
        param = new AcmsParameters(AbstractDao.getDao(MemberInfoDao.class).getMemberInfo().sid);

        AcmsClient client = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
        return client.getSeeRoomList(param);
    }

    /**
     * @param roomId
     * @param timeoutValue
     * @return
     * @throws NetworkDisconnectedException
     * @throws AcmsException
     */
    public int healthCheck(final long roomId, final int timeoutValue) throws NetworkDisconnectedException, AcmsException {
        // roomId and timeoutValue are passed unchanged with the sid, and the int result is
        // returned as checkSeeRoom gives it.
        CheckSeeRoomParameters param = new CheckSeeRoomParameters(AbstractDao.getDao(MemberInfoDao.class).getMemberInfo().sid, roomId, timeoutValue);

        AcmsClient client = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
        return client.checkSeeRoom(param);
    }

    /**
     * @param roomId
     * @return true 送信成功
     * @throws NetworkDisconnectedException
     * @throws AcmsException
     */
    public boolean sendPushMessageForSeeRoom(final long roomId) throws NetworkDisconnectedException, AcmsException {
        SendPushMessageForSeeRoomParameters param =
                new SendPushMessageForSeeRoomParameters(AbstractDao.getDao(MemberInfoDao.class).getMemberInfo().sid, roomId);

        AcmsClient client = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
        return client.sendPushMessageForSeeRoom(param);
    }

    /**
     * @param roomId
     * @return
     * @throws NetworkDisconnectedException
     * @throws AcmsException
     */
    public boolean closeSeeRoom(final long roomId) throws NetworkDisconnectedException, AcmsException {
        CloseSeeRoomParameters param = new CloseSeeRoomParameters(AbstractDao.getDao(MemberInfoDao.class).getMemberInfo().sid, roomId);

        AcmsClient client = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
        // The boolean from closeSeeRoom is returned unchanged; a network or server failure throws
        // one of the declared exceptions instead.
        return client.closeSeeRoom(param);
    }

    /**
     * @return
     * @throws NetworkDisconnectedException
     * @throws AcmsException
     */
    public CheckControlCenterRoomJSON checkControlCenterRoom() throws NetworkDisconnectedException, AcmsException {
        AcmsParameters param;
        param = new AcmsParameters(AbstractDao.getDao(MemberInfoDao.class).getMemberInfo().sid);

        AcmsClient client = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
        return client.checkControlCenterRoom(param);
    }
}
