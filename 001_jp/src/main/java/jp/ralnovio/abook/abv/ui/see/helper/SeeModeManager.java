/*
 * Gathers what a video call needs behind one lazily created singleton. Meeting calls go to
 * MeetingManager, room and user/group calls go to SeeLogic, and changes to the call screen go out
 * as broadcasts. The instance keeps three fields: the Context from setContext, which preference
 * reads and broadcasts rely on and so must be set first; the owner flag, set by setOwner or join;
 * and the end-call flag, set by closePhoneCall. Most methods only forward their call, but the
 * meeting lookup and the content downloads catch and log their exceptions instead of throwing.
 */
package jp.ralnovio.abook.abv.ui.see.helper;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.json.see.SeeRoomInforJSON;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.dto.MeetingDto;
import jp.ralnovio.abook.abv.bl.dto.SeeGroupDto;
import jp.ralnovio.abook.abv.bl.dto.SeeUserDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.SeeLogic;
import jp.ralnovio.abook.abv.bl.websocket.MeetingManager;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.see.SeeInforDto;

import org.json.adf.JSONObject;

/**
 * ビデオ通話（SEE）モードの管理クラス。<br>
 * 通話ルーム（サーバー）、通話先のユーザ・グループ情報（SeeLogic）、通話と一緒に入るミーティング
 * （MeetingManager）、通話画面（CallActivityへのブロードキャスト）をまとめる。プロセスに一つ。
 */
public class SeeModeManager {
    /**
     * Tag for log output from the meeting lookup and download failures.
     */
    private static final String TAG = "SeeModeManager";

    /** 通話画面（CallActivity）が受けるアクション */
    private static final String ACTION_EXPANSE_SCREEN = "expanseScreen";
    private static final String ACTION_CLOSE_PHONE_VIEW = "closePhoneView";
    private static final String ACTION_END_CALL = "endCall";

    private static SeeModeManager instance;

    /**
     * The context given to setContext; it stays null until then.
     */
    private Context mContext;
    /** 通話ルームの主催者の場合true */
    private boolean isOwner;
    /** 通話を終了する場合true（通話サービスの終了時にルームを閉じる） */
    private boolean isEndPhoneCall;

    private SeeModeManager() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized SeeModeManager getInstance() {
        if (instance == null) {
            instance = new SeeModeManager();
        }
        return instance;
    }

    /**
     * Stored as given; user-preference reads and sendBroadcast rely on this context, so it must be
     * set before those calls.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    private SeeLogic getSeeLogic() {
        return AbstractLogic.getLogic(SeeLogic.class);
    }

    private MeetingManager getMeetingManager() {
        return MeetingManager.getInstance();
    }

    /*
     * ---------------------------------------------------------------------------
     * 主催者・通話の状態
     * ---------------------------------------------------------------------------
     */
    public boolean isOwner() {
        // Returns the flag set by setOwner or join; isOwner(long) instead checks the meeting list.
        return isOwner;
    }

    public void setOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }

    /**
     * 指定のミーティングを自分が作成したかを返す（ミーティング一覧の主催者セッションキーと自分のキーを比べる）。
     * 取得できない場合はfalse。
     */
    public boolean isOwner(long meetingId) {
        // The meeting is looked up first, since getMeeting may fetch and save a session key when
        // none is stored.
        MeetingDto meeting = getMeeting(meetingId);
        String skey = PreferenceUtil.getUserPref(mContext, "skey", null);
        // Any missing piece gives false: no meeting found, no stored key, or a key that differs
        // from the presenter's.
        return meeting != null && skey != null && skey.equals(meeting.presenterskey);
    }

    public boolean isEndPhoneCall() {
        return isEndPhoneCall;
    }

    public void setEndPhoneCall(boolean isEndPhoneCall) {
        this.isEndPhoneCall = isEndPhoneCall;
    }

    /*
     * ---------------------------------------------------------------------------
     * ミーティング
     * ---------------------------------------------------------------------------
     */
    public String getSessionKey(boolean isNew) throws Exception {
        // getMeeting calls this with false when no key is stored.
        return getMeetingManager().getSessionKey(isNew);
    }

    /**
     * セッションキーが無効になっていれば新しいキーを返す。有効ならそのまま返す。
     */
    public String refreshSkeyIfInvalid(String skey) throws Exception {
        // The key is set on MeetingManager first, so the validity check runs against it.
        getMeetingManager().setSkey(skey);
        String refreshed = getMeetingManager().refreshSkeyIfInvalid();
        // A null from the refresh means the given key stays in use.
        return refreshed == null ? skey : refreshed;
    }

    /**
     * ミーティング入室情報を保存する（ActivityHandlingHelper と同じ保存先）。
     */
    public void saveMeetingInfo(String skey, Integer meetingId, String meetingPassword, Boolean meetingEnteredFlg) {
        // Delegates so that meeting info has a single store shared with ActivityHandlingHelper.
        ActivityHandlingHelper.getInstance().saveMeetingInfo(skey, meetingId, meetingPassword, meetingEnteredFlg);
    }

    public Integer createMeeting(String skey, String title, String password) throws Exception {
        return getMeetingManager().createMeeting(skey, title, password);
    }

    /**
     * ミーティングに入室する。主催者として入る場合は通話ルームの主催者にもなる。
     */
    public void join(int meetingId, String skey, String password, boolean isHost) throws Exception {
        // The owner flag is assigned before joining, so it holds isHost even if join throws.
        isOwner = isHost;
        getMeetingManager().join(meetingId, skey, password, isHost);
    }

    /**
     * 指定のミーティングがまだあるかを返す。取得できない場合はfalse。
     */
    public boolean isExistMeetingRoom(int meetingId) {
        // A failed lookup counts as absent, so network errors also return false.
        return getMeeting(meetingId) != null;
    }

    private MeetingDto getMeeting(long meetingId) {
        try {
            // The stored key is preferred; without one, a key is obtained and saved with the
            // meeting id, password and entered flag all null.
            String skey = PreferenceUtil.getUserPref(mContext, "skey", null);
            if (skey == null) {
                skey = getSessionKey(false);
                saveMeetingInfo(skey, null, null, null);
            }
            List<MeetingDto> meetingList = getMeetingManager().getMeetingList(skey);
            if (meetingList != null) {
                for (MeetingDto dto : meetingList) {
                    // A linear scan comparing ids, where the first match wins.
                    if (dto.meetingId == meetingId) {
                        return dto;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one from getSessionKey, is logged, and the lookup falls
            // through to null.
            Logger.e(TAG, "getMeetingList failed. meetingId=" + meetingId, e);
        }
        return null;
    }

    /**
     * 通話のミーティングから退室する。
     */
    public void closeMeetingRoom() {
        // Only a connected meeting is closed; otherwise nothing happens.
        if (getMeetingManager().isConnected()) {
            getMeetingManager().close();
        }
    }

    /**
     * ミーティングの画面同期を止める（表示中のコンテンツをダウンロードしない場合）。
     */
    public void pausedMeeting() {
        // Sets MeetingManager's paused flag to true; nothing in this class sets it back to false.
        getMeetingManager().setPaused(true);
    }

    public boolean isSendable() {
        return getMeetingManager().isSendable();
    }

    public void sendWs(String cmd, Long contentId, Integer pageNumber, Long objectId, JSONObject json) {
        getMeetingManager().sendWs(cmd, contentId, pageNumber, objectId, json);
    }

    /*
     * ---------------------------------------------------------------------------
     * 通話ルーム（サーバー）
     * ---------------------------------------------------------------------------
     */
    /**
     * 通話ルームを作成する。
     * @return ルーム番号、または人数超過の場合は超過人数
     */
    public long call(List<Integer> userIdList, int callType, int meetingId, int controlCenterFlg) throws NetworkDisconnectedException, AcmsException {
        // Forwards to SeeLogic, and network or server failures surface as the declared exceptions.
        return getSeeLogic().call(userIdList, callType, meetingId, controlCenterFlg);
    }

    public List<SeeRoomInforJSON.SeeRoomDto> getSeeRoomList() throws AcmsException, NetworkDisconnectedException {
        return getSeeLogic().getSeeRoomList();
    }

    /**
     * @param communicationStatus 通信ステータス（終了時3）
     * @return 0の場合は相手（主催者）が接続していない
     */
    public int healthCheck(long seeRoomNumber, int communicationStatus) throws NetworkDisconnectedException, AcmsException {
        return getSeeLogic().healthCheck(seeRoomNumber, communicationStatus);
    }

    public boolean sendPushMessageForSeeRoom(long seeRoomNumber) throws NetworkDisconnectedException, AcmsException {
        return getSeeLogic().sendPushMessageForSeeRoom(seeRoomNumber);
    }

    public boolean closeSeeRoom(long seeRoomNumber) throws NetworkDisconnectedException, AcmsException {
        return getSeeLogic().closeSeeRoom(seeRoomNumber);
    }

    /*
     * ---------------------------------------------------------------------------
     * 通話先のユーザ・グループ
     * ---------------------------------------------------------------------------
     */
    /**
     * サーバーのユーザ・グループ情報を端末に保存する。
     * @return 次回の取得に使う更新日時
     */
    public String saveSeeInfor(String lastUpdateDate) throws AcmsException, NetworkDisconnectedException {
        return getSeeLogic().saveSeeInfor(lastUpdateDate);
    }

    public void deleteSeeInfor() {
        getSeeLogic().deleteSeeInfor();
    }

    public int getRootGroupId() {
        return getSeeLogic().getRootGroupId();
    }

    /**
     * Makes two lookups: first the root group id, then that group's name.
     */
    public String getRootGroupName() {
        return getSeeLogic().getGroupName(getRootGroupId());
    }

    /**
     * グループに所属するユーザ（一覧の行）。
     */
    public List<SeeInforDto> getUserTargetDto(int groupId) {
        // Passing the real group id makes every row link to that group.
        return toUserTargets(getSeeLogic().getSeeUser(groupId), groupId);
    }

    /**
     * グループの下のグループ（一覧の行）。
     */
    public List<SeeInforDto> getGroupTargetDto(int parentGroupId) {
        SeeLogic seeLogic = getSeeLogic();
        List<SeeInforDto> list = new ArrayList<SeeInforDto>();
        // Each child group becomes a row, and each row's user count is fetched by its own query.
        for (SeeGroupDto group : seeLogic.getSeeGroup(parentGroupId)) {
            SeeInforDto dto = new SeeInforDto(group.groupName, group.groupId, parentGroupId, true);
            dto.userCount = seeLogic.getUserCountByGroupId(group.groupId);
            dto.groupLevel = group.groupLevel;
            list.add(dto);
        }
        return list;
    }

    /**
     * 名前が指定の文字列で始まるユーザ（検索結果の行）。
     */
    public List<SeeInforDto> getUserStartName(String name) {
        // Search results pass group id 0, so each user links to the first group in their own list.
        return toUserTargets(getSeeLogic().getUserStartName(name), 0);
    }

    private List<SeeInforDto> toUserTargets(List<SeeUserDto> users, int groupId) {
        List<SeeInforDto> list = new ArrayList<SeeInforDto>();
        for (SeeUserDto user : users) {
            // For example, groupId 3 gives 3, groupId 0 with user groups [5, 7] gives 5, and
            // groupId 0 with no groups gives 0.
            int linkGroupId = groupId != 0 || user.groupId.isEmpty() ? groupId : user.groupId.get(0);
            list.add(new SeeInforDto(user.userName, user.userId, linkGroupId, false));
        }
        return list;
    }

    /*
     * ---------------------------------------------------------------------------
     * 通話画面
     * ---------------------------------------------------------------------------
     */
    /**
     * 縮小している通話画面を展開する。
     */
    public void expanseScreen() {
        // Sent only while a call is active, carrying PhoneOpen true for the call screen.
        if (SeePreferenceHelper.getInstance().isCalling()) {
            Intent intent = new Intent(ACTION_EXPANSE_SCREEN);
            intent.putExtra("PhoneOpen", true);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * 表示中の通話画面を縮小する。
     */
    public void hidePhoneScreen() {
        // Needs both an active call and a visible call screen; otherwise nothing is sent.
        if (SeePreferenceHelper.getInstance().isCalling() && SeePreferenceHelper.getInstance().isPhoneShowing()) {
            Intent intent = new Intent(ACTION_CLOSE_PHONE_VIEW);
            intent.putExtra("phoneShowing", false);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * 通話を終了する（ルームも閉じる）。
     */
    public void closePhoneCall() {
        // The flag is set before broadcasting, so it is already true when the call ends.
        isEndPhoneCall = true;
        // The broadcast names no target component, so any receiver registered for this action gets
        // it.
        mContext.sendBroadcast(new Intent(ACTION_END_CALL));
    }

    /*
     * ---------------------------------------------------------------------------
     * 通話中に表示するコンテンツ
     * ---------------------------------------------------------------------------
     */
    public void contentDownload(long contentId) {
        try {
            // Exceptions are logged and swallowed, and the caller continues regardless.
            ContentDownloader.getInstance().download(contentId);
        } catch (Exception e) {
            Logger.e(TAG, "contentDownload failed. contentId=" + contentId, e);
        }
    }

    /**
     * 閲覧権限のないコンテンツの情報をダウンロードする。
     */
    public void downloadNoAuthenticationContentInfor(long contentId) {
        try {
            // Uses the same logging as contentDownload, so errors never reach the caller.
            ContentDownloader.getInstance().downloadUnAuthorizedContentInfo(contentId);
        } catch (Exception e) {
            Logger.e(TAG, "downloadUnAuthorizedContentInfo failed. contentId=" + contentId, e);
        }
    }
}
