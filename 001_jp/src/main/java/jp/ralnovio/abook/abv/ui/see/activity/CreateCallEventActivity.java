/*
 * Lets the user pick users and groups from a group tree and start a video or voice call with them.
 * A loader fills the list, and onLoadFinished builds the SeeInforAdapter and wires its listener,
 * whose callbacks update the selected count, the call buttons and group check marks. A breadcrumb
 * bar records the path through groups, and its root button at index 0 is never removed.
 * currentMode decides which header is shown and is changed by searching, by the selected-list
 * toggle and by clearing the search text. Calling runs on CommonExecutor: create a meeting, join
 * it, invite the selected users, then either dial the returned room number or close the room and
 * warn.
 */
package jp.ralnovio.abook.abv.ui.see.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mb.api.VoipState;
import com.mb.gui.VoipActivity;
import com.mb.mediaengine.MELog;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.view.ABVEditText;
import jp.ralnovio.abook.abv.ui.home.view.BreadCrumbButton;
import jp.ralnovio.abook.abv.ui.see.SeeInforDto;
import jp.ralnovio.abook.abv.ui.see.SeeUserGroupInforAsyncTaskLoader;
import jp.ralnovio.abook.abv.ui.see.adapter.SeeInforAdapter;
import jp.ralnovio.adf.util.StringUtil;

/**
 * Serves as its own search-box TextWatcher and as the callbacks for loader id 0. seeModeManager,
 * showProgress, closeProgress, joinMeeting, getSessionKey and call(String, int) are not declared
 * here, so they are inherited.
 */
public class CreateCallEventActivity extends VoipActivity implements TextWatcher, LoaderManager.LoaderCallbacks<List<SeeInforDto>> {

    private static final String TAG = "CreateCallEventActivity";

    /**
     * Search lists name-search results, ShowSelectedUser lists only checked targets, and
     * ShowUserGroup browses groups with breadcrumbs. The mode picks the header in
     * showHeaderTopLayout, the refresh done in userChecked, and whether pull-to-refresh reloads
     * without asking.
     */
    private enum DisplayMode {
        Search, ShowSelectedUser, ShowUserGroup;
    }

    private DisplayMode currentMode;
    private PullToRefreshListView mPullRefreshListView;
    private LinearLayout mBreadCrumbsLayout;
    private ABVEditText mEditText;
    private SeeInforAdapter mAdapter;
    /**
     * Number of groups, under the group last checked, whose users are all checked. groupChecked
     * moves it by one and checkReloadDataWhenGroupStatusChange then recomputes it, reloading the
     * list only when the two values differ.
     */
    private int groupCheckedNumber = 0;

    /**
     * Handles the messages received from the VoIP service
     */
    @Override
    protected void messageHandler(Message msg) {
        // Only case 128 acts. Disconnected dismisses the progress dialog, and RegistrationFailed
        // also closes the meeting room. The other cases only log.
        switch (msg.what) {
            case 103: // MSG_SET_VALUE
                MELog.LogI(LOG_TAG, "IncomingHandler: MSG_SET_VALUE");
                break;
            case 104: // MSG_SEND_DIAL_STRING
                MELog.LogI(LOG_TAG, "IncomingHandler: MSG_SEND_DIAL_STRING " + msg.arg1);
                break;
            case 109: // MSG_SERVICE_INIT_COMPLETED_ACTIVITY
                MELog.LogI(LOG_TAG, "IncomingHandler: MSG_SERVICE_INIT_COMPLETED_ACTIVITY");
                break;
            case 128: // connection status (VoipState)
                if(VoipState.Disconnected == msg.arg1)
                {
                    closeProgress();
                }else if(VoipState.RegistrationFailed == msg.arg1)
                {
                    accesFailure();
                }
                break;
            case 108: // MSG_VIDEO_ACTIVITY_SET_TOUCH_DELAY
                MELog.LogI(LOG_TAG, "IncomingHandler: MSG_VIDEO_ACTIVITY_SET_TOUCH_DELAY");
                break;
            case 107: // MSG_CLOSE_MAIN_ACTIVITY
                MELog.LogI(LOG_TAG, "IncomingHandler: MSG_CLOSE_MAIN_ACTIVITY");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_event_layout);
        // Group browsing is the starting mode, matching the breadcrumb header that the layout
        // starts with.
        currentMode = DisplayMode.ShowUserGroup;

        // Normal-size screens get a full-window portrait layout. Any other size keeps the default
        // orientation and has its width set through setWidth.
        if (isNormalSize()) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } else {
            setWidth(80);
        }
        initView();
    }


    /**
     * The progress dialog closes right away, while closing the meeting room is handed to
     * CommonExecutor so it does not run on the calling thread.
     */
    public void accesFailure()
    {
        closeProgress();
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                //Registration failed, so close the SEE meeting room
                seeModeManager.closeMeetingRoom();
            }
        });

    }

    @Override
    public void callPhoneConnected() {
        // Ends the "calling" progress that call(int) showed once the phone connection is up.
        closeProgress();
    }
    

    /**
     * Clearing both enabled and clickable stops taps from reaching the listeners set in
     * initSeeInforLayout while nobody is selected.
     */
    private void disableCallBtn() {
        ImageView videocallBtn = (ImageView) findViewById(R.id.videoCallId);
        videocallBtn.setEnabled(false);
        videocallBtn.setClickable(false);

        ImageView voicecallBtn = (ImageView) findViewById(R.id.voiceCallId);
        voicecallBtn.setEnabled(false);
        voicecallBtn.setClickable(false);
    }

    private void enableCallBtn() {
        ImageView videocallBtn = (ImageView) findViewById(R.id.videoCallId);
        videocallBtn.setEnabled(true);
        videocallBtn.setClickable(true);

        ImageView voicecallBtn = (ImageView) findViewById(R.id.voiceCallId);
        voicecallBtn.setEnabled(true);
        voicecallBtn.setClickable(true);
    }

    /*
     * Button Event Handler
     */
    public void moveToListRoom(View v) {
        // SINGLE_TOP reuses ListSeeRoomActivity if it is already on top of the stack. finish
        // removes this screen, so Back does not return here.
        Intent intent = new Intent(CreateCallEventActivity.this, ListSeeRoomActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * Lists the root group's users and subgroups with recomputed check marks, refreshes the count
     * and buttons, and puts the selected-list toggle back into its "show" state.
     */
    private void showTopData() {
        int rootGroupId = seeModeManager.getRootGroupId();
        mAdapter.setItemList(getSeeUserGroupInfor(rootGroupId, rootGroupId));
        mPullRefreshListView.setAdapter(mAdapter);
        updateSelectedUserCountTxt(mAdapter.getCheckedMap().size());
        displaySelectedList(findViewById(R.id.showSelectedList));
    }


    /**
     * The root crumb carries a resource id rather than a group id, so level 0 goes through
     * showTopData. Any other crumb's view id is its group id. For crumbs root(0), A(1), B(2), C(3)
     * with a child count of 4, tapping A gives number = 4 - 1 - 1 = 2, and removeViews(2, 2) drops
     * B and C. This relies on each crumb's level equalling its index in the bar.
     */
    private View.OnClickListener breadBtnOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BreadCrumbButton button = (BreadCrumbButton) v;

            if (button.level == 0) {
                int activeChildCount = mBreadCrumbsLayout.getChildCount();
                mBreadCrumbsLayout.removeViews(1, activeChildCount - 1);

                showTopData();
            } else {
                int index = 1, number = mBreadCrumbsLayout.getChildCount() - 1 - button.level;
                mBreadCrumbsLayout.removeViews(button.level + index, number);

                mAdapter.setItemList(getSeeUserGroupInfor(button.getId(), button.getId()));
                mPullRefreshListView.setAdapter(mAdapter);
            }
        }
    };



    /**
     * The group id becomes the button's view id so that breadBtnOnClick can reload that group
     * later. groupLevel must equal the position the crumb takes in the bar.
     */
    private void addBreadCrumpsBtn(SeeInforDto dto) {
        BreadCrumbButton button = new BreadCrumbButton(this, dto.targetName);
        button.level = dto.groupLevel;
        button.setId(dto.targetId);
        button.setOnClickListener(breadBtnOnClick);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mBreadCrumbsLayout.addView(button, lp);
    }



    /**
     * Any count above zero enables both call buttons. The same formatted text, for example "3"
     * placed into selected_user_number, goes to a hidden view and to the header view whose
     * visibility showHeaderTopLayout controls.
     */
    private void updateSelectedUserCountTxt(int userCount) {
        if (userCount > 0) {
            enableCallBtn();
        } else {
            disableCallBtn();
        }

        TextView userCountTxtHidden = (TextView) findViewById(R.id.selectedUserCount);
        TextView userCountTxtDisplay = (TextView) findViewById(R.id.selectedUserCountTxt);
        String text = String.format(getString(R.string.selected_user_number), userCount + "");
        userCountTxtHidden.setText(text);
        userCountTxtDisplay.setText(text);
    }



    /**
     * The view's tag is the toggle state read by selectedListOnClick: null means the next click
     * shows the selected users.
     */
    private void displaySelectedList(View v) {
        v.setTag(null);
        v.setSelected(false);
    }

    /**
     * A non-null tag means the next click returns to the group list, and the selected state
     * changes the button's look.
     */
    private void displayBackScreen(View v) {
        v.setTag(R.string.back);
        v.setSelected(true);
    }

    /**
     * The first click filters the adapter down to checked targets. The second click restores the
     * unfiltered list.
     */
    public void selectedListOnClick(View v)
    {
        if (v.getTag() == null) {
            currentMode = DisplayMode.ShowSelectedUser;
            showHeaderTopLayout();
            mAdapter.showSelectedTarget();
            mAdapter.notifyDataSetChanged();
            displayBackScreen(v);
        } else {
            currentMode = DisplayMode.ShowUserGroup;
            showHeaderTopLayout();
            List<SeeInforDto> originalList = mAdapter.getOriginalListData();
            // Check marks can change while only the selected users are shown, so each group's
            // isCheck is recomputed before the full list is shown again.
            resetCheckForInforList(originalList);
            mAdapter.setItemList(originalList);
            mAdapter.notifyDataSetChanged();
            displaySelectedList(v);
        }
    }

    /**
     * Re-evaluate the check status of each item in the list
     * @param inforList
     */
    private void resetCheckForInforList(List<SeeInforDto> inforList) {
        for (SeeInforDto inforDto : inforList) {
            inforDto.isCheck = isSetCheckedForGroup(inforDto);
        }
    }

    /**
     * A group shows as checked only if the checked total is at least its user count and every one
     * of its users is checked. The count test short-circuits first: a group of 5 users with only 3
     * checked is rejected without loading its members.
     */
    private boolean isSetCheckedForGroup(SeeInforDto dto) {
        return dto.userCount <= mAdapter.getCheckedUserCount() && isSelectedUersAndGroupUsersMatched(dto.targetId);
    }



    // For user name search
    private void showSearchResultForUserName(String key) {
        // An empty key returns without changing mode. Emptying the box is handled in
        // afterTextChanged.
        if (key.isEmpty()) {
            return;
        }

        //Show the users whose names start with the search key
        mAdapter.showSearchResultForUserName(seeModeManager.getUserStartName(key));
        currentMode = DisplayMode.Search;
        showHeaderTopLayout();
    }


    /**
     * Start the call
     * @param videoOrVoiceCall
     */
    private void call(int videoOrVoiceCall) {
        // The progress stays up until callPhoneConnected, a disconnect message, or a failure
        // branch of createSeeRoomNumber closes it.
        showProgress(getString(R.string.progress_calling));
        createSeeRoomNumber(videoOrVoiceCall);
    }

    /**
     * Runs on CommonExecutor. After the meeting exists, a zero result, an over-limit result,
     * NetworkDisconnectedException and AcmsException each close the meeting room before warning.
     * Other exceptions reach the outer catch, which only closes the progress and shows
     * meeting_room_create_failed.
     */
    private void createSeeRoomNumber(final int videoOrVoiceCall) {
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String sessionKey = getSessionKey();

                    //1. Create meeting id
                    Integer meetingId = seeModeManager.createMeeting(sessionKey,
                            getString(R.string.abook_see), "");


                    // A null id means no meeting was created, so there is nothing to join or
                    // close.
                    if(meetingId != null) {

                        //2. Join that meeting
                        joinMeeting(meetingId, sessionKey, "", true);

                        try {
                            //3. Call the selected users
                            long inviteResult = seeModeManager.call(mAdapter.getSelectedUserIdList(), videoOrVoiceCall, meetingId, 0);

                            if (inviteResult != 0) {
                                // request call success
                                // Check number of invited users
                                String result = String.valueOf(inviteResult);
                                // Only an 11-digit result whose first digit is 8 is treated as a
                                // room number, which is saved and dialled, for example
                                // 80000000001. Any other nonzero result is shown as the count in
                                // the over-member dialog after the room is closed. A zero result
                                // closes the room and shows a failure message.
                                if (result.length() == 11 && result.substring(0, 1).equals("8")) {
                                    //Save to local
                                    saveSeeRoomInfor(inviteResult, 2, true);

                                    // This is the inherited call(String, int), which dials the
                                    // room number, not the call(int) declared here.
                                    call(String.valueOf(inviteResult), videoOrVoiceCall);
                                } else {
                                    //Close the current meeting room
                                    seeModeManager.closeMeetingRoom();
                                    closeProgress();

                                    // over max members
                                    showOverUserDialog(inviteResult);
                                }
                            } else {
                                //Close the current meeting room
                                seeModeManager.closeMeetingRoom();
                                closeProgress();
                                showWarningDialog(R.string.app_name, R.string.create_see_room_failed);
                            }

                        } catch (NetworkDisconnectedException e) {
                            Logger.e(TAG, e);

                            //Close the current meeting room
                            seeModeManager.closeMeetingRoom();

                            closeProgress();
                            showWarningDialog(R.string.app_name, R.string.msg_network_offline);

                        } catch (AcmsException e) {
                            Logger.e(TAG, e);

                            //Close the current meeting room
                            seeModeManager.closeMeetingRoom();

                            closeProgress();
                            showWarningDialog(R.string.app_name, R.string.create_see_room_failed);
                        }
                    } else {
                        closeProgress();
                        showWarningDialog(R.string.app_name, R.string.meeting_room_create_failed);
                    }

                } catch (Exception e) {
                    Logger.e(TAG, e);
                    closeProgress();
                    showWarningDialog(R.string.app_name, R.string.meeting_room_create_failed);
                }
            }
        });
    }




    /**
     * Each mode shows exactly one of the breadcrumbs, the search key or the selected count.
     * ShowSelectedUser also refreshes the count text from the adapter.
     */
    private void showHeaderTopLayout() {
        switch (currentMode) {
            case ShowUserGroup:

                this.findViewById(R.id.breadCrumbsLayout).setVisibility(View.VISIBLE);
                this.findViewById(R.id.searchKey).setVisibility(View.GONE);
                this.findViewById(R.id.selectedUserCountTxt).setVisibility(View.GONE);

                break;
            case ShowSelectedUser:

                this.findViewById(R.id.breadCrumbsLayout).setVisibility(View.GONE);
                this.findViewById(R.id.searchKey).setVisibility(View.GONE);

                TextView userCountTxtDisplay = (TextView) findViewById(R.id.selectedUserCountTxt);
                userCountTxtDisplay.setVisibility(View.VISIBLE);

                String text = String.format(getString(R.string.selected_user_number), mAdapter.getCheckedUserCount() + "");
                userCountTxtDisplay.setText(text);

                break;
            case Search:
                this.findViewById(R.id.breadCrumbsLayout).setVisibility(View.GONE);

                TextView txtView = (TextView) this.findViewById(R.id.searchKey);
                txtView.setVisibility(View.VISIBLE);
                txtView.setText(mEditText.getText().toString());

                this.findViewById(R.id.selectedUserCountTxt).setVisibility(View.GONE);

                break;
        }
    }

    /**
     * The root crumb gets a fixed resource id so onLoadFinished can find it again and fill in the
     * name if it was empty when built. Level 0 routes its clicks to showTopData.
     */
    private void initBreadCrumbsLayout() {
        mBreadCrumbsLayout = (LinearLayout) this.findViewById(R.id.breadCrumbsGroup);

        String rootGroupName = seeModeManager.getRootGroupName();
        BreadCrumbButton rootBtn = new BreadCrumbButton(this, rootGroupName);
        rootBtn.setId(R.id.see_root_group_id);
        rootBtn.level = 0;
        rootBtn.setOnClickListener(breadBtnOnClick);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mBreadCrumbsLayout.addView(rootBtn, lp);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    private void initSearchLayout() {
        mEditText = (ABVEditText) findViewById(R.id.search_text);
        mEditText.addTextChangedListener(this);
        mEditText.setHint(getString(R.string.search_user_name_hint));
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // With the Enter key, the search runs only on ACTION_UP, so it fires once per
                // press. Both down and up return true to consume the key. A null event, as from an
                // IME action, returns false.
                if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        showSearchResultForUserName(mEditText.getText().toString());
                        hideSoftKeyboard();
                    }
                    return true;
                }
                return false;
            }
        });

        Button searchBtn = (Button) findViewById(R.id.search);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchResultForUserName(mEditText.getText().toString());
                hideSoftKeyboard();
            }
        });

    }

    private void initSeeInforLayout() {
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listUserGroup);
        final LoaderManager loaderManager = getSupportLoaderManager();
        // Loader id 0 is the only loader. Its result arrives in onLoadFinished, which creates
        // mAdapter, so mAdapter stays null until then.
        loaderManager.initLoader(0, null, this);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull before the first load finishes has no adapter to refresh.
                if (mAdapter == null) {
                    return;
                }

                String description = String.format(getString(R.string.last_update_date), SeePreferenceHelper.getInstance().getSeeUserGroupLastUpdateDate(""));
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(description);

                // Reloading builds a new adapter and drops every crumb but the root. It runs
                // without asking only at the root, in group mode, with nobody checked. Otherwise
                // the user must confirm first.
                if (currentMode == DisplayMode.ShowUserGroup && mAdapter.getCheckedUserCount() <= 0 && mBreadCrumbsLayout.getChildCount() <= 1) {
                    showProgress(getResources().getString(R.string.progress));
                    loaderManager.restartLoader(0, null, CreateCallEventActivity.this);
                } else {
                    showRefreshDataDialog(loaderManager);
                }
            }
        });

        ImageView videoCallId = (ImageView) findViewById(R.id.videoCallId);
        videoCallId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // video call
                call(1);
            }
        });

        ImageView voiceCallId = (ImageView) findViewById(R.id.voiceCallId);
        voiceCallId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // voice call
                call(2);
            }
        });
    }


    private void initView() {
        // This progress is dismissed by closeProgress in onLoadFinished.
        showProgress(getResources().getString(R.string.progress));
        initBreadCrumbsLayout();
        initSearchLayout();
        initSeeInforLayout();
        // Both call buttons start disabled because nothing is selected yet.
        updateSelectedUserCountTxt(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * ---------------------------------------------------------------------------
     * Following code zone:
     * Re-load the data in case just "delete" user/check when in window show
     * Show the Selected User List screen
     * ---------------------------------------------------------------------------
     */
    private void reLoadDataWhenRemoveCheckInSelectedUserScreen() {
        // Re-applies the selected-only filter so that a target unchecked on this screen disappears
        // from the list.
        mAdapter.showSelectedTarget();
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Returns the users directly in groudId followed by the subgroups of rootGroupId, each with a
     * recomputed check mark. Groups are appended to the list returned by getUserTargetDto. Every
     * caller passes the same id twice.
     */
    private List<SeeInforDto> getSeeUserGroupInfor(int groudId, int rootGroupId) {
        List<SeeInforDto> inforList = seeModeManager.getUserTargetDto(groudId);

        List<SeeInforDto> inforGroupList = seeModeManager.getGroupTargetDto(rootGroupId);

        //ReDefine check status of group
        for (SeeInforDto gDto : inforGroupList) {
            gDto.isCheck = isSetCheckedForGroup(gDto);
            inforList.add(gDto);
        }
        return inforList;
    }

    /**
     * Keeps only the subgroups that isSetCheckedForGroup accepts, marking them checked. Its size
     * is what groupCheckedNumber is compared against.
     */
    private List<SeeInforDto> getSeeGroupCheckedInfor(int rootGroupId) {
        List<SeeInforDto> inforGroupList = seeModeManager.getGroupTargetDto(rootGroupId);
        List<SeeInforDto> inforList = new ArrayList<SeeInforDto>();

        for (SeeInforDto gDto : inforGroupList) {
            if (isSetCheckedForGroup(gDto)) {
                gDto.isCheck = true;
                inforList.add(gDto);
            }
        }
        return inforList;
    }


    private boolean isSelectedUersAndGroupUsersMatched(int groudId) {
        List<SeeInforDto> userInforList = seeModeManager.getUserTargetDto(groudId);
        // Starting from !isEmpty means a group with no users never counts as fully selected.
        boolean isSameList = !userInforList.isEmpty();

        for (SeeInforDto inforDto : userInforList) {
            if (!mAdapter.getCheckedMap().containsKey(inforDto.targetId)) {
                isSameList = false;
                break;
            }
        }
        return isSameList;
    }


    /**
     * Closes this screen without opening the room list, unlike moveToListRoom.
     */
    public void onClickCloseView(View v) {
        finish();
    }


    /**
     * Called from the executor thread in createSeeRoomNumber, so the dialog is posted to the UI
     * thread. The count is inserted into the over_user_count text.
     */
    private void showOverUserDialog(final long userCount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(CreateCallEventActivity.this, R.string.app_name);
                dialog.setMessage(String.format(getString(R.string.over_user_count), String.valueOf(userCount)));
                dialog.setPositiveButton(R.string.ok, null);
                dialog.show();
            }
        });
    }

    // For start the data to refresh the see list
    private void showRefreshDataDialog(final LoaderManager loaderManager) {
        // show dialog confirm if update group/user info
        ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(this, R.string.refresh, R.string.request_infor_refresh);

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On cancel the list is left unchanged, but the pull animation must still be
                // stopped.
                mPullRefreshListView.onRefreshComplete();
            }
        });
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgress(getResources().getString(R.string.progress));
                // With an empty search box the mode and toggle are reset here. Otherwise clearing
                // the text fires afterTextChanged, which performs the same reset and also resets
                // the adapter list.
                if (mEditText.getText().toString().isEmpty()) {
                    displaySelectedList(findViewById(R.id.showSelectedList));
                    currentMode = DisplayMode.ShowUserGroup;
                    showHeaderTopLayout();
                } else {
                    mEditText.getEditableText().clear();
                }
                // Restarting id 0 discards the previous result, and onLoadFinished runs again with
                // fresh data.
                loaderManager.restartLoader(0, null, CreateCallEventActivity.this);
            }
        });

        dialog.show();
    }


    /**
     ----------------------------------------------------------------------------------------
     * Following code zone:
        * Loader callbacks
        * Call back when Re-Download data done
     ----------------------------------------------------------------------------------------
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // id and args are ignored because only one loader, id 0, is used.
        return new SeeUserGroupInforAsyncTaskLoader(CreateCallEventActivity.this);
    }


    private void checkReloadDataWhenGroupStatusChange(int rootGroupId) {
        List<SeeInforDto> selectedGroupList = getSeeGroupCheckedInfor(rootGroupId);
        // Example: no groups are fully checked and the user checks group A, so groupChecked sets
        // the counter to 1. If the recount is 1, nothing reloads. If checking A also fills group
        // B, the recount is 2, so the counter becomes 2 and the list is rebuilt to show B checked.
        if(groupCheckedNumber != selectedGroupList.size()) {
            groupCheckedNumber = selectedGroupList.size();

            //reload current page data
            mAdapter.setItemList(getSeeUserGroupInfor(rootGroupId, rootGroupId));
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onLoadFinished(Loader<List<SeeInforDto>> loader, List<SeeInforDto> data) {
        closeProgress();
        // The name may be empty when the root crumb is created in initBreadCrumbsLayout, so it is
        // filled in once the data has loaded.
        BreadCrumbButton rootBtn = (BreadCrumbButton) mBreadCrumbsLayout.findViewById(R.id.see_root_group_id);
        if (StringUtil.isNullOrEmpty(rootBtn.name)) {
            rootBtn.name = seeModeManager.getRootGroupName();
            rootBtn.setText(rootBtn.name);
        }

        int activeChildCount = mBreadCrumbsLayout.getChildCount();
        // New data starts again from the top, so every crumb after the root is removed.
        mBreadCrumbsLayout.removeViews(1, activeChildCount - 1);

        // A new adapter replaces the old one on every load, so the listener must be attached again
        // each time.
        mAdapter = new SeeInforAdapter(this, data);
        updateSelectedUserCountTxt(mAdapter.getCheckedUserCount());
        mAdapter.setGroupTappedListener(new SeeInforAdapter.GroupTappedListenner() {

            @Override
            public void userChecked(SeeInforDto targetDto) {
                boolean needReload = false;
                // When addSelectedUser returns true, the list is re-attached to the adapter after
                // the mode-specific refresh. Search mode gets only the count update.
                if (targetDto.isCheck) {
                    needReload = mAdapter.addSelectedUser(targetDto);
                } else {
                    mAdapter.removeSelectedUser(targetDto);
                }

                updateSelectedUserCountTxt(mAdapter.getCheckedUserCount());

                switch (currentMode) {
                    case ShowUserGroup:
                        checkReloadDataWhenGroupStatusChange(targetDto.linkGroupId);
                        break;
                    case ShowSelectedUser:
                        reLoadDataWhenRemoveCheckInSelectedUserScreen();
                        break;
                }

                if (needReload) {
                    mPullRefreshListView.setAdapter(mAdapter);
                }
            }

            @Override
            public void groupTapped(SeeInforDto targetDto) {
                // Pushes a crumb for the tapped group, then lists its users and subgroups.
                addBreadCrumpsBtn(targetDto);
                mAdapter.setItemList(getSeeUserGroupInfor(targetDto.targetId, targetDto.targetId));
                mPullRefreshListView.setAdapter(mAdapter);

            }

            @Override
            public void groupChecked(int groupId, int linkGroupId, boolean isCheck) {
                // Checks or unchecks every user of the group at once and moves the counter by one.
                // checkReloadDataWhenGroupStatusChange then rebuilds the list only if other groups
                // changed state as a result.
                if (isCheck) {
                    mAdapter.addSelectedUserList(seeModeManager.getUserTargetDto(groupId));
                    groupCheckedNumber++;
                } else {
                    mAdapter.removeSelectedUserList(seeModeManager.getUserTargetDto(groupId));
                    groupCheckedNumber--;
                }

                updateSelectedUserCountTxt(mAdapter.getCheckedUserCount());
                checkReloadDataWhenGroupStatusChange(linkGroupId);
            }
        });
        mPullRefreshListView.setAdapter(mAdapter);
        // Stops the pull animation when the load came from a pull-to-refresh.
        mPullRefreshListView.onRefreshComplete();
    }

    @Override
    public void onLoaderReset(Loader<List<SeeInforDto>> loader) {
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Reset the data when the key is empty and display the top data
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Clearing the search box returns to group browsing. mAdapter can still be null if the
        // text changes before the first load finishes.
        String key = editable.toString();
        if (key.isEmpty()) {
            currentMode = DisplayMode.ShowUserGroup;
            showHeaderTopLayout();
            displaySelectedList(findViewById(R.id.showSelectedList));
            if (mAdapter != null) {
                mAdapter.resetList();
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
