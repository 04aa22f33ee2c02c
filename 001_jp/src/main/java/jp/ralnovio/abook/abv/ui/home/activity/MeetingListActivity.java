/*
 * Shows the user's meeting rooms, lets them create, join, leave, restart or delete rooms, and
 * reacts to connection events from the meeting manager. Loading always runs on a CommonExecutor
 * worker. The worker fetches a session key and the room list, then posts the new list and a list
 * refresh back through handler. Button visibility, the row buttons and the title all depend on the
 * shared MeetingManager state: connected, subscribed, owner and paused. The static
 * sCurrentActivity and the ActivityHandlingHelper registration let outside code reach the live
 * instance, for example to deliver update() events.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.exception.HttpUnauthorizedException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.exception.ServerException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.dto.MeetingDto;
import jp.ralnovio.abook.abv.bl.websocket.MeetingManager;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.cl.util.AndroidStringUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVUIActivity;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.adf.util.StringUtil;

/**
 * One activity holds two inflated layouts, the room list and the create form, and switches between
 * them with setContentView instead of starting another activity.
 */
public class MeetingListActivity extends ABVUIActivity {

    private static final String TAG = "MeetingListActivity";

    /**
     * Process-wide singletons fetched in onCreate. The helper stores meeting info and the
     * registered activity. The manager owns the socket connection, the session key and the join
     * state.
     */
    private ActivityHandlingHelper mActivityHandlingHelper;
    private MeetingManager mMeetingManager;

    private LinearLayout mMeetingListLayout;
    private LinearLayout mMeetingAddLayout;
    private PullToRefreshListView mListView;
    private EditText mMeetingRoomNameTxt;
    private EditText mMeetingRoomPasswordTxt;
    private Button mCloseBtn;
    private Button mAddBtn;

    private LayoutInflater mInflater;
    /**
     * Set only on the UI thread, inside loadMeetingList's posted finally block. After the first
     * load finishes it is never null or empty: with no rooms it holds one placeholder whose
     * isEmptyView is true.
     */
    private List<MeetingDto> mMeetingDtoList;

    /**
     * Session key used for every manager call. loadMeetingList sets it from preferences or from
     * the manager, and getMeetingList replaces it after a 401.
     */
    private String mSkey;

    /**
     * Identity of the newest instance. onDestroy of an older instance compares against it, so it
     * does not unregister a newer one.
     */
    private static MeetingListActivity sCurrentActivity;

    /**
     * Builds both layouts, wires pull-to-refresh and starts the first background load. The add
     * view is created right after the list view so mMeetingAddLayout exists before the add button
     * can be pressed. Registration with the helper comes last: unloadMeetingListActivity is called
     * before this instance is registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        mActivityHandlingHelper = ActivityHandlingHelper.getInstance();
        mMeetingManager = MeetingManager.getInstance();

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMeetingListLayout = (LinearLayout) mInflater.inflate(R.layout.ac_meeting_list, null);
        mListView = (PullToRefreshListView) mMeetingListLayout.findViewById(R.id.meeting_listView);

        // Pull-to-refresh stamps the current date and time as the last-updated label, then
        // triggers a full reload.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Do work to refresh the list here.
                CommonExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        // The worker only posts back to handler. reloadMeetingList must run on the
                        // UI thread because it calls setContentView and findViewById, and it
                        // starts its own worker for the network part.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                reloadMeetingList();
                            }
                        });
                    }
                });
            }
        });

        createMeetingListView();
        createMeetingAddView();

        mActivityHandlingHelper.unloadMeetingListActivity();
        mActivityHandlingHelper.setMeetingListActivity(this);
        sCurrentActivity = this;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger.v("MeetingListActivity", "dispatchKeyEvent %s", event);

        // Only the key-up half of BACK is swallowed, and only while subscribed to a meeting. The
        // key-down event still reaches super, and outside a meeting BACK behaves normally.
        if (mMeetingManager.isSubscribed() && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Disable the back button.
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {

        // A newer instance may already have replaced the static and the helper registration, so
        // only the instance that is still current clears them.
        if(sCurrentActivity == this) {
            sCurrentActivity = null;
            mActivityHandlingHelper.setMeetingListActivity(null);
        }

        super.onDestroy();
    }

    /**
     * Starts the async load and re-binds the close and add buttons. Each reload goes through here,
     * so listeners are re-attached and the content view is reset to the list layout, even when the
     * add form is showing.
     */
    private void createMeetingListView() {
        CommonExecutor.execute(new Runnable() {

            @Override
            public void run() {
                //会議室リストをサーバから取得する
                loadMeetingList();

                // loadMeetingList's finally block posts the list swap to handler before this
                // runnable is posted. The swap therefore runs first, and refreshListView sees the
                // replaced mMeetingDtoList. onRefreshComplete stops the pull-to-refresh spinner
                // whether the load succeeded or not.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        refreshListView();
                        mListView.onRefreshComplete();
                    }
                });
            }
        });

        //閉じるボタン
        mCloseBtn = (Button) mMeetingListLayout.findViewById(R.id.close);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.v(TAG, "mCloseBtn.onClick");
                finish();

                // The slide-down exit animation is used only on normal-size screens. Other sizes
                // use the default transition.
                if(isNormalSize()) {
                    overridePendingTransition(0, R.anim.view_down);
                }
            }
        });

        // 会議室作成ボタン
        mAddBtn = (Button) mMeetingListLayout.findViewById(R.id.add);
        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.v(TAG, "mAddBtn.onClick");

                // The form gets at least the width of the add button's parent, so the switch from
                // the list does not visibly shrink the window. Both fields are cleared on every
                // open. Focus is requested on the password field and then the name field, so the
                // name field ends up focused.
                mMeetingAddLayout.setMinimumWidth(((View) mAddBtn.getParent()).getWidth());
                mMeetingRoomNameTxt.setText(null);
                mMeetingRoomPasswordTxt.setText(null);

                setContentView(mMeetingAddLayout);
                mMeetingRoomPasswordTxt.requestFocus();
                mMeetingRoomNameTxt.requestFocus();
            }
        });

        setContentView(mMeetingListLayout);
    }

    /**
     * While SeePreferenceHelper reports a call in progress, the adapter is not replaced, but the
     * top buttons and the title are still updated. The new adapter reads mMeetingDtoList live on
     * each call, while isEmptyView is taken once from element 0. Every row of this adapter is
     * therefore either the placeholder or a real room, never a mix.
     */
    protected void refreshListView()  {
        if(!SeePreferenceHelper.getInstance().isCalling()) {
            mListView.setAdapter(new BaseAdapter() {

                boolean isEmptyView = mMeetingDtoList.get(0).isEmptyView;

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Recycled views are reused as they are. This is consistent only because one
                    // adapter instance never mixes the two row layouts.
                    if(convertView == null) {
                        if(isEmptyView) {
                            convertView = mInflater.inflate(
                                    android.R.layout.simple_list_item_1, null);
                        } else {
                            convertView = mInflater.inflate(R.layout.item_meeting_list_render, parent, false);
                        }
                    }

                    // The placeholder list has exactly one element, so this branch produces a
                    // single grey row with the no-rooms message.
                    if(isEmptyView) {
                        TextView txt = (TextView) convertView;
                        txt.setText(R.string.msg_no_meeting_room);
                        txt.setTextColor(Color.GRAY);
                        txt.setTextSize(20);
                    } else {
                        createMeetingList(position, convertView);
                    }
                    return convertView;
                }

                @Override
                public long getItemId(int position) {
                    return mMeetingDtoList == null? -1 : mMeetingDtoList.get(position).meetingId;
                }

                @Override
                public Object getItem(int position) {
                    return mMeetingDtoList == null? null : mMeetingDtoList.get(position);
                }

                @Override
                public int getCount() {
                    return mMeetingDtoList == null? 0 : mMeetingDtoList.size();
                }
            });
        }

        configureBtnVisibility();

        // meeting list title
        ProgressBar progressbar = (ProgressBar) mMeetingListLayout.findViewById(R.id.progressbar_small);
        TextView title = (TextView) mMeetingListLayout.findViewById(R.id.meeting_list_title);

        // While subscribed, the title shows a waiting message with a small spinner in place of the
        // normal list title.
        if(mMeetingManager.isSubscribed()) {
            progressbar.setVisibility(View.VISIBLE);
            title.setText(R.string.waiting);
        } else {
            progressbar.setVisibility(View.GONE);
            title.setText(R.string.meeting_list_title);
        }
    }

    /**
     * Inflates the create form once and wires its buttons. The back button only swaps the content
     * view, so the list layout and its adapter stay as they were.
     */
    private void createMeetingAddView() {
        mMeetingAddLayout = (LinearLayout) mInflater.inflate(R.layout.ac_meeting_add, null);
        mMeetingRoomNameTxt = (EditText) mMeetingAddLayout.findViewById(R.id.meeting_room_name);
        mMeetingRoomPasswordTxt = (EditText) mMeetingAddLayout.findViewById(R.id.meeting_room_password);

        //戻るボタン
        Button backBtn = (Button) mMeetingAddLayout.findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.v(TAG, "backBtn.onClick");
                setContentView(mMeetingListLayout);
            }
        });

        //Createボタン
        Button createBtn = (Button) mMeetingAddLayout.findViewById(R.id.create);
        // Validates in order: name, then name length, then password. The first failure marks the
        // field with an error in black text, raises the keyboard and stops. Nothing is sent to the
        // server in that case.
        createBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.v(TAG, "createBtn.onClick");

                // 會議室名
                String roomName = mMeetingRoomNameTxt.getText().toString();
                if(StringUtil.isNullOrWhiteSpace(roomName)) {
                    mMeetingRoomNameTxt.setError(Html.fromHtml("<font color='black'>" + getString(R.string.E121) + "</font>"));
                    showIme(mMeetingRoomNameTxt);
                    return;
                }

                // Example: a 17-character name is rejected with E122, and a 16-character name
                // passes.
                int maxLen = 16;
                if(roomName.length() > maxLen) {
                    mMeetingRoomNameTxt.setError(Html.fromHtml("<font color='black'>" + getString(R.string.E122) + "</font>"));
                    showIme(mMeetingRoomNameTxt);
                    return;
                }

                // 密碼
                String pw = mMeetingRoomPasswordTxt.getText().toString();
                // The password is optional, so an empty string skips all checks. A non-empty
                // password must pass isHankaku(pw, true, true) and be 3 to 10 characters long.
                // Example: "ab" fails on length, and "abc" passes the length check.
                if (!StringUtil.isNullOrEmpty(pw)
                        && (!StringUtil.isHankaku(pw, true, true) ||
                        pw.length() < 3 || pw.length() > 10)) {
                    mMeetingRoomPasswordTxt.setError(Html.fromHtml("<font color='black'>" + getString(R.string.E123) + "</font>"));
                    showIme(mMeetingRoomPasswordTxt);
                    return;
                }

                // 軟鍵盤を隠す
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // The texts are read from the fields again here. A non-null id means the room was
                // created. The creator then joins with isOwner true, waits 500 ms on this thread
                // and closes the activity. A null id means createMeetingRoom already reported the
                // error, and the list is reloaded.
                Integer meetingId = createMeetingRoom(
                        mMeetingRoomNameTxt.getText().toString(),
                        mMeetingRoomPasswordTxt.getText().toString());
                if (meetingId != null) {
                    joinMeeting(
                            meetingId,
                            mSkey,
                            mMeetingRoomPasswordTxt.getText().toString(),
                            true);

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Logger.e(TAG, e);
                    }

                    finish();
                } else {
                    reloadMeetingList();
                }
            }
        });
    }

    /**
     * Binds one room row. It also decides which of the Enter/Leave, Restart and Delete buttons
     * that row shows, and what each one does.
     */
    private void createMeetingList(int pos, View view) {
        final MeetingDto meetingDto = mMeetingDtoList.get(pos);
        Logger.v(TAG, "meetingDto " + meetingDto);

        if(meetingDto.isEmptyView) {
            view.setVisibility(View.INVISIBLE);
            return;
        }

        //部屋アイコン
        ImageView img = (ImageView) view.findViewById(R.id.meeting_type_icon);
        // Type 0 rooms get the lock icon. joinMeeting treats the same type as password-protected.
        if(meetingDto.type == 0) {
            img.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.icon_folder_lock));
        } else {
            img.setImageDrawable(null);
        }

        //会議室ID
        TextView meetingId = (TextView) view.findViewById(R.id.meeting_id);
        meetingId.setText("ID." +meetingDto.meetingId);
        //会議室名
        TextView roomName = (TextView) view.findViewById(R.id.meeting_room_name);
        roomName.setText(getString(R.string.meeting_room_name) + ": " + meetingDto.title);
        //作成者
        TextView creator = (TextView) view.findViewById(R.id.creator);
        creator.setText(getString(R.string.creator) + ": " + meetingDto.ownerName);
        //作成日時
        TextView createDate = (TextView) view.findViewById(R.id.create_date);
        createDate.setText(getString(R.string.create_date) + ": " + meetingDto.getCreateDateInLocalTime());
        //参加者数
        TextView participantCount = (TextView) view.findViewById(R.id.participant_count);
        participantCount.setText(getString(R.string.meeting_participant_count) + ": " + meetingDto.attendees);

        // On normal-size screens every text line is forced to 12 sp so the five lines fit the
        // smaller row.
        if(isNormalSize()) {
            float defaultSize = 12;
            meetingId.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultSize);
            roomName.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultSize);
            creator.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultSize);
            createDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultSize);
            participantCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultSize);
        }

        //入室・退室ボタン
        Button enterLeaveBtn = (Button) view.findViewById(R.id.enter_leave);
        // The same value is computed for every row from the whole list and the connection. Only
        // row 0 can be the joined room, because loadMeetingList moves it to the front. When
        // entered, row 0 gets Leave and the highlighted border, and the other rows hide the
        // button. When not entered, every row offers Enter.
        final boolean isEntered = mMeetingManager.isEntered(mMeetingDtoList) && mMeetingManager.isConnected();
        if(isEntered) {
            if(pos == 0) {
                enterLeaveBtn.setText(getString(R.string.meeting_leave));
                enterLeaveBtn.setVisibility(View.VISIBLE);

                view.findViewById(R.id.row_layout).setBackgroundResource(R.drawable.meeting_on_border);
            } else {
                enterLeaveBtn.setVisibility(View.GONE);

                view.findViewById(R.id.row_layout).setBackgroundResource(R.drawable.meeting_off_border);
            }
        } else {
            enterLeaveBtn.setText(getString(R.string.meeting_enter));

            view.findViewById(R.id.row_layout).setBackgroundResource(R.drawable.meeting_off_border);
        }
        enterLeaveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.v(TAG, "enterLeaveBtn onclick!!!");
                // Leaving as owner asks for confirmation and deletes the room on the server first.
                // If the delete fails, its error is shown, but the connection is still closed, the
                // saved meeting info is cleared and the list reloaded. A non-owner only closes,
                // clears and reloads.
                if(isEntered) {
                    if(mMeetingManager.isOwner()) {
                        ABookAlertDialog ad = AlertDialogUtil.createAlertDialog(MeetingListActivity.this, R.string.confirm);
                        ad.setMessage(AndroidStringUtil.format(MeetingListActivity.this, R.string.msg_leave_all, new int[]{R.string.meeting_leave}));
                        ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    mMeetingManager.deleteMeeting(meetingDto.meetingId, mSkey);
                                } catch (ServerException e) {
                                    Logger.e(TAG, "deleteMeeting failed", e);
                                    showErrorMessage(e);
                                } catch (Exception e) {
                                    Logger.e(TAG, "deleteMeeting failed", e);
                                    handleErrorMessageToast(getString(R.string.E126));
                                }

                                closeMeetingRoom();

                                mActivityHandlingHelper.saveMeetingInfo(null, null, null, false);

                                reloadMeetingList();
                            }
                        });
                        ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        ad.show();
                    } else {
                        ABookAlertDialog ad = AlertDialogUtil.createAlertDialog(MeetingListActivity.this, R.string.confirm);
                        ad.setMessage(R.string.msg_leave);
                        ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                closeMeetingRoom();
                                mActivityHandlingHelper.saveMeetingInfo(null, null, null, false);
                                reloadMeetingList();
                            }
                        });
                        ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        ad.show();
                    }
                } else {
                    // Joining goes straight through only when the room reports app version
                    // "1.5.2". Any other or missing version first shows a version-mismatch
                    // warning, and its OK button joins anyway.
                    if(meetingDto.appversion != null && meetingDto.appversion.equals("1.5.2")) {
                        joinMeeting(meetingDto);
                    } else {
                        ABookAlertDialog ad = AlertDialogUtil.createAlertDialog(MeetingListActivity.this,
                                getRString(R.string.meeting_room),
                                getRString(R.string.msg_different_meeting_version));
                        ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                    joinMeeting(meetingDto);
                            }
                        });

                        ad.show();
                    }
                }
            }
        });

        //再開するボタン
        Button restartBtn = (Button) view.findViewById(R.id.restart);
        restartBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.v(TAG, "restartBtn onclick!!!");
                mMeetingManager.setPaused(false);
                reloadMeetingList();
            }
        });
        // Restart appears only on the joined row while the manager is paused. Pressing it clears
        // the paused flag and reloads, so the list redraws with Restart hidden.
        if(isEntered && pos == 0 && mMeetingManager.isPaused()) {
            restartBtn.setVisibility(View.VISIBLE);
        } else {
            restartBtn.setVisibility(View.GONE);
        }

        //削除ボタン
        Button deleteBtn = (Button) view.findViewById(R.id.delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.v(TAG, "deleteBtn onclick!!!");

                ABookAlertDialog ad = AlertDialogUtil.createAlertDialog(MeetingListActivity.this, R.string.confirm);
                ad.setMessage(AndroidStringUtil.format(MeetingListActivity.this, R.string.msg_leave_all, new int[]{R.string.delete}));
                ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            mMeetingManager.deleteMeeting(meetingDto.meetingId, mSkey);
                        } catch (Exception e) {
                            Logger.e(TAG, "deleteMeeting failed", e);
                            handleErrorMessageToast(getString(R.string.E126));
                        }

                        reloadMeetingList();
                    }
                });
                ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                ad.show();
            }
        });
        // Delete appears only when this row has no Restart button, the user is in no meeting, and
        // the room's owner login id matches the current member's. It is visible only while
        // isEntered is false, so Delete never shows during a meeting.
        if(restartBtn.getVisibility() == View.GONE && !isEntered
                && meetingDto.ownerLoginId.equals(ABVDataCache.getInstance().getMemberInfo().loginId)) {
            deleteBtn.setVisibility(View.VISIBLE);
        } else {
            deleteBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The user counts as owner when the session key equals the room's presenter key. Type 0 asks
     * for a password in a dialog before joining. Type 2 joins without one. Any other type joins
     * nothing. configureBtnVisibility runs right away, before any password dialog is answered.
     */
    private void joinMeeting(final MeetingDto meetingDto) {
        final boolean isOwner = mSkey.equals(meetingDto.presenterskey);
        if(meetingDto.type == 0) {
            final EditText passwordTxt = new EditText(MeetingListActivity.this);
            passwordTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ABookAlertDialog ad = AlertDialogUtil.createAlertDialog(MeetingListActivity.this, R.string.password);
            ad.setView(passwordTxt);
            ad.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    joinMeeting(meetingDto.meetingId, mSkey, passwordTxt.getText().toString(), isOwner);
                    dialog.dismiss();
                }
            });
            ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            ad.show();
        } else if(meetingDto.type == 2) {

            joinMeeting(meetingDto.meetingId, mSkey, null, isOwner);
        }

        configureBtnVisibility();
    }

    /**
     * Closes the manager's connection, then blocks the calling thread for 500 ms before the caller
     * reloads the list.
     */
    private void closeMeetingRoom() {
        mMeetingManager.close();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Any join failure is logged and turned into the E125 alert. The alert is posted, so this
     * works from any thread.
     */
    private void joinMeeting(int meetingId, String skey, String password, boolean isOwner) {
        try {
            mMeetingManager.join(meetingId, skey, password, isOwner);
        } catch (Exception e) {
            Logger.e(TAG, "joinMeeting failed. ", e);
            showAlertDialog(R.string.E125);
        }
    }

    /**
     * Runs on a CommonExecutor worker, so every view change here goes through handler. It puts the
     * joined room first. When a connection exists but its room is missing from the server's list,
     * it marks the manager's status as 2 and warns that the room was deleted.
     */
    private void loadMeetingList() {
        List<MeetingDto> loaded = null;
        try {
            mSkey = getSessionKey();
            List<MeetingDto> dtoList = getMeetingList(mSkey);

            //0件のとき
            final TextView emptyTxt = (TextView) mMeetingListLayout.findViewById(R.id.meeting_no_room_msg);

            MeetingDto subscribedMeeting = null;
            // The empty-state text is only ever hidden here. With no rooms, the placeholder row
            // shown by the adapter takes its place.
            if(dtoList != null && dtoList.size() > 0) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        emptyTxt.setVisibility(View.GONE);
                    }
                });

                Logger.v(TAG, "meetingManager status=%s meetingId=%s isOwner=%s", mMeetingManager.getStatus(), mMeetingManager.getJoinedMeetingId(), mMeetingManager.isOwner());
                // Only a live connection can be matched to a room in the list. When disconnected,
                // subscribedMeeting stays null.
                if(mMeetingManager.isConnected()) {
                    for(MeetingDto dto : dtoList) {
                        if(dto.meetingId == mMeetingManager.getJoinedMeetingId()) {
                            subscribedMeeting = dto;
                            break;
                        }
                    }
                }
            }

            // Example: rooms [5, 7, 9] while joined to 7 become [7, 5, 9], so row 0 is the joined
            // room that createMeetingList highlights.
            if(dtoList != null && subscribedMeeting != null) {
                dtoList.remove(subscribedMeeting);
                dtoList.add(0, subscribedMeeting);
            } else {
                // This branch also runs when the list is null or empty. Any connected session
                // whose room was not found is treated as deleted. The alert waits 1.5 s, after the
                // refresh has been drawn.
                if(mMeetingManager.isConnected()) {
                    mMeetingManager.setStatus(2);

                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            showAlertDialog(R.string.msg_meeting_room_deleted);
                        }
                    }, 1500);
                }
            }

            loaded = dtoList;
        } catch (NetworkDisconnectedException e) {
            showAlertDialog(R.string.NETWORK);
        } catch (ServerException e) {
            Logger.e(TAG, "deleteMeeting failed", e);
            showErrorMessage(e);
        } catch (Exception e) {
            Logger.e(TAG, "loadMeetingList failed. ", e);
            showAlertDialog(R.string.E127);
        } finally {
            // Whatever happened above, the list is left non-null and non-empty: a null or empty
            // result becomes one placeholder MeetingDto with isEmptyView set. If an exception is
            // thrown after a list was loaded earlier, that earlier list is kept because no new
            // result is handed over.
            final List<MeetingDto> result = loaded;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if(result != null) {
                        mMeetingDtoList = result;
                    }
                    if(mMeetingDtoList == null || mMeetingDtoList.isEmpty()) {
                        MeetingDto meetingDto = new MeetingDto();
                        meetingDto.isEmptyView = true;
                        mMeetingDtoList = new ArrayList<MeetingDto>();
                        mMeetingDtoList.add(meetingDto);
                    }
                    notifyListAdapter();
                }
            });
        }
    }

    /**
     * The pull-to-refresh ListView wraps the adapter in a HeaderViewListAdapter when it has header
     * views, so the wrapper is removed to reach the BaseAdapter set by refreshListView. Before the
     * first refreshListView there is no adapter, and nothing is notified.
     */
    private void notifyListAdapter() {
        ListAdapter adapter = mListView.getRefreshableView().getAdapter();
        if(adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if(adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Safe to call from worker threads because the dialog is posted to handler. The dialog is
     * skipped if the activity is already finishing.
     */
    private void showAlertDialog(final int resId) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if(!isFinishing()) {
                    showSimpleAlertDialog(R.string.error, resId);
                }
            }
        });
    }

    /**
     * On a 401, this fetches a new session key from the manager with the true flag, saves it and
     * retries once with it. A second failure propagates to loadMeetingList's catch blocks.
     */
    private List<MeetingDto> getMeetingList(String skey) throws Exception {
        try {
            return mMeetingManager.getMeetingList(skey);
        } catch (HttpUnauthorizedException e) {
            mSkey = mMeetingManager.getSessionKey(true);
            mActivityHandlingHelper.saveMeetingInfo(mSkey, null, null, null);
            return mMeetingManager.getMeetingList(mSkey);
        }
    }

    /**
     * Reuses the "skey" user preference when present and pushes it into the manager. Otherwise it
     * asks the manager for a key with the false flag and saves that key through the helper.
     */
    private String getSessionKey() throws Exception {
        String skey = getUserPref("skey", null);
        if(skey != null) {
            mMeetingManager.setSkey(skey);
        } else {
            skey = mMeetingManager.getSessionKey(false);
            mActivityHandlingHelper.saveMeetingInfo(skey, null, null, null);
        }
        return skey;
    }

    /**
     * Returns the new room id, or null after showing an error. A ServerException is mapped by its
     * code, and any other failure shows E124.
     */
    private Integer createMeetingRoom(String title, String password) {
        try {
            return mMeetingManager.createMeeting(mSkey, title, password);
        } catch (ServerException e) {
            Logger.e(TAG, "deleteMeeting failed", e);
            showErrorMessage(e);
        } catch (Exception e) {
            Logger.e(TAG, "createMeetingRoom failed. "+ title, e);
            showAlertDialog(R.string.E124);
        }
        return null;
    }

    /**
     * Receives connection events as text and matches them by substring. "onClose:-1" must be
     * tested before the general "onClose:" check, which would also match it. Each branch posts its
     * UI work to handler.
     */
    public void update(String o) {
        Logger.v(TAG, "[update]:%s", o);
        if(o.contains("onOpen:101")) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // After a 101 open event, an owner simply closes the list. A participant
                    // reloads. The reload is asynchronous, so the check below still uses the
                    // previously loaded mMeetingDtoList.
                    if(mMeetingManager.isOwner()) {
                        finish();
                    } else {
                        reloadMeetingList();

                        if(!mMeetingManager.isEntered(mMeetingDtoList) || !mMeetingManager.isConnected()) {
                            handleErrorMessageToast(getString(R.string.msg_disconnected));
                            mMeetingManager.close();
                        }
                    }
                }
            });
        } else if(o.contains("onClose:-1")) {
            // On a connection error, close and add are shown again whatever configureBtnVisibility
            // last did, so the user is not left without a way out.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    handleErrorMessageToast(getString(R.string.E125));

                    // 接続エラー時は作成と閉じるボタンを表示する
                    mCloseBtn.setVisibility(View.VISIBLE);
                    mAddBtn.setVisibility(View.VISIBLE);
                }
            });
        } else if(o.contains("onClose:")) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    reloadMeetingList();
                }
            });
        }
    }

    /**
     * Rebuilds the whole list view. This re-runs the background load, re-attaches the listeners
     * and switches back to the list layout.
     */
    public void reloadMeetingList() {
        createMeetingListView();
    }

    /**
     * While connected, creating a room is hidden. A participant who is not paused also loses the
     * close button. INVISIBLE keeps its space in the layout. Owners and paused participants keep
     * close as it was. When disconnected, both buttons are shown.
     */
    private void configureBtnVisibility() {
        if(mMeetingManager.isConnected()) {
            mAddBtn.setVisibility(View.GONE);
            if(!mMeetingManager.isOwner() && !mMeetingManager.isPaused()) {
                mCloseBtn.setVisibility(View.INVISIBLE);
            }
        } else {
            mAddBtn.setVisibility(View.VISIBLE);
            mCloseBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Focuses the field, then hides and shows the soft keyboard. This ensures the keyboard is
     * raised for the field that just got an error.
     */
    private void showIme(EditText edit){
        InputMethodManager inputMethodMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        // EditTextにフォーカスを当てる
        edit.requestFocus();

        // ソフトキーボードを閉じる
        inputMethodMgr.hideSoftInputFromWindow(edit.getWindowToken(), 0);

        // ソフトキーボードを表示
        inputMethodMgr.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Maps server error codes 400, 403, 404 and 500 to their own messages. Any other code, for
     * example 401, falls back to S_E_ACMS_0001.
     */
    private void showErrorMessage(ServerException ex) {
        switch (ex.getErrorCode()) {
            case 400:
                showAlertDialog(R.string.S_E_ACMS_0400);
                break;
            case 403:
                showAlertDialog(R.string.S_E_ACMS_0403);
                break;
            case 404:
                showAlertDialog(R.string.S_E_ACMS_0404);
                break;
            case 500:
                showAlertDialog(R.string.S_E_ACMS_0500);
                break;
            default:
                showAlertDialog(R.string.S_E_ACMS_0001);
                break;
        }
    }
}
