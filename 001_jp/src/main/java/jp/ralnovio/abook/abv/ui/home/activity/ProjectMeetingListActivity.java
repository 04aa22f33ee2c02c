/*
 * Shows the meeting rooms fetched through MeetingManager, lets the user join, leave or delete a
 * room, and offers a form that creates a room and joins it. Loading runs on CommonExecutor:
 * loadMeetingList stores its result in mLoadedMeetingDtoList, and a runnable posted to handler
 * copies it into mMeetingDtoList and rebuilds the adapter, so mMeetingDtoList is only replaced on
 * the UI thread. reloadMeetingList rebuilds the whole list screen. It is called after leave and
 * delete actions and from update, which reacts to connection messages. The header text, the add
 * and leave buttons and the entered-room panel depend on whether the manager is connected,
 * subscribed and owner, and this is checked again on each refresh.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.exception.HttpUnauthorizedException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.exception.ServerException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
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

public class ProjectMeetingListActivity extends ABVUIActivity {

	private static final String TAG = "ProjectMeetingListActivity";
	private ActivityHandlingHelper mActivityHandlingHelper;
	private LinearLayout mMeetingListLayout;
	private LinearLayout mMeetingAddLayout;
	/**
	 * Once set from a load it is never null or empty. It may hold a single placeholder marked
	 * isEmptyView.
	 */
	private List<MeetingDto> mMeetingDtoList;
	/**
	 * Written by loadMeetingList on an executor thread and read by the runnable it posts to the UI
	 * thread; volatile makes that write visible across the two threads. A failed load leaves the
	 * previous value in place.
	 */
	private volatile List<MeetingDto> mLoadedMeetingDtoList;
	/**
	 * The most recently created instance. onDestroy compares against it so that destroying an
	 * older instance after a newer one has started does not clear the newer one's registration.
	 */
	private static ProjectMeetingListActivity sCurrentActivity;

	private PullToRefreshListView mListView;
	private MeetingManager mMeetingManager;
	/**
	 * Set by loadMeetingList on a worker thread and replaced by getMeetingList on an unauthorized
	 * response. Join, create and delete calls on the UI thread then use it.
	 */
	private String mSkey;
	/**
	 * Holds the close button of whichever layout was set up last. createMeetingListView and
	 * configureViewVisibility take it from the list layout, and createMeetingAddView takes it from
	 * the add form.
	 */
	private Button mCloseBtn;
	private Button mAddBtn;
	private Button mLeaveBtn;  // 미팅룸 강제종료 버튼 젼용버튼
	private EditText mMeetingRoomNameTxt;
	private EditText mMeetingRoomPasswordTxt;
	private LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		mActivityHandlingHelper = ActivityHandlingHelper.getInstance();
		mMeetingManager = MeetingManager.getInstance();

		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (mInflater != null) {
			mMeetingListLayout = (LinearLayout) mInflater.inflate(R.layout.ac_project_meeting_list, null);
		}

		mListView = (PullToRefreshListView) mMeetingListLayout.findViewById(R.id.meeting_list_listView);
		mListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The current date and time become the pull-to-refresh last-updated label before
				// the reload is started.
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);


				CommonExecutor.execute(new Runnable() {
					@Override
					public void run() {
						// Reload runs on the UI thread, posted from the executor. onRefreshComplete
						// runs once the reloaded list has been shown.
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


		// Starts the first asynchronous load and sets the list layout as the content view.
		createMeetingListView();

		// Unloads any earlier instance before registering this one, so the helper holds one list
		// screen. onDestroy clears it unless a newer screen has registered.
		mActivityHandlingHelper.unloadProjectMeetingListActivity();
		mActivityHandlingHelper.setProjectMeetingListActivity(this);
		sCurrentActivity = this;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Logger.v(TAG, "dispatchKeyEvent %s", event);
		// Only the release of the back key is consumed while subscribed. The press event still
		// reaches super, and other keys pass through as usual.
		if(mMeetingManager.isSubscribed() && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			// 접속 대기중에는 뒤로가기를 막는다
			return true;        
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		if (sCurrentActivity == this) {
			sCurrentActivity = null;
			mActivityHandlingHelper.setProjectMeetingListActivity(null);
		}
		super.onDestroy();
	}

	private void createMeetingListView() {

		// The load runs off the UI thread. Meanwhile the rest of this method wires the buttons and
		// shows the layout, so the list keeps its existing adapter until the posted runnable
		// installs the new data.
		CommonExecutor.execute(new Runnable() {
			@Override
			public void run() {
				loadMeetingList();

				handler.post(new Runnable() {
					@Override
					public void run() {
						// Swapping the list here, on the UI thread, keeps mMeetingDtoList from
						// changing under the adapter during a layout pass.
						mMeetingDtoList = mLoadedMeetingDtoList;
						refreshListView();  
						mListView.onRefreshComplete(); // Call onRefreshComplete when the list has been refreshed.
					}
				});
			}
		});

		mCloseBtn = (Button) mMeetingListLayout.findViewById(R.id.close);
		mCloseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.v(TAG, "mCloseBtn.onClick");
				finish();
				if (isNormalSize())
					overridePendingTransition(0, R.anim.view_down);
			}
		});

		mAddBtn = (Button) mMeetingListLayout.findViewById(R.id.meeting_add);
		mAddBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.v(TAG, "mAddBtn.onClick");
				createMeetingAddView();
			}
		});

		mLeaveBtn = (Button) mMeetingListLayout.findViewById(R.id.meeting_leave);
		if (mMeetingManager.isEntered(mMeetingDtoList)){
			if (mMeetingManager.isConnected()){
			};
		}

		mLeaveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.i(TAG, "leaveBtn onclick!!!");

				// The click does nothing unless the user is connected and the owner, which are
				// also the conditions under which the button is visible.
				if(mMeetingManager.isConnected() && mMeetingManager.isOwner()){ // 방장이 접속된 상태에서 소유자 존재, 일반사용자가 생성한 경우에는 보이면안됨
					// 방에서 나가려면 매니저에게 전달
					final ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(ProjectMeetingListActivity.this, R.string.confirm);
					String alertMsg = AndroidStringUtil.format(ProjectMeetingListActivity.this, R.string.msg_confirm_exit_meeting_room, R.string.meeting_leave);
					alertDialog.setMessage(alertMsg);

					alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletion errors are reported but do not stop the steps below: the
							// room is still closed, the stored meeting info is cleared and the
							// screen finishes.
							try {
								mMeetingManager.deleteMeeting(mMeetingManager.getJoinedMeetingDto().meetingId, mSkey);
							} catch (ServerException e) {
								Logger.e(TAG, "deleteMeeting failed", e);
								showErrorMessage(e);
							} catch (Exception e) {
								Logger.e(TAG, "deleteMeeting failed", e);
								handleErrorMessageToast(getString(R.string.E126));
							}

							closeMeetingRoom();
							//종료시 preference에 저장된 값 제거
							mActivityHandlingHelper.saveMeetingInfo(null, null, null, false);
							finish();
						}
					});

					alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					alertDialog.show();
				}
			}
		});


		// Sets the initial title and button state. refreshListView and configureViewVisibility
		// apply the same rule again once data arrives.
		TextView meeting_list_txt = (TextView) mMeetingListLayout.findViewById(R.id.meeting_list_title);
		if(mMeetingManager.isConnected() && mMeetingManager.isOwner()){

			meeting_list_txt.setText(R.string.room_list);
			mAddBtn.setVisibility(View.GONE);
			mLeaveBtn.setVisibility(View.VISIBLE);
		}else{
			meeting_list_txt.setText(R.string.remote_support);
			mAddBtn.setVisibility(View.VISIBLE);
			mLeaveBtn.setVisibility(View.GONE);
		}
		// Each reload also runs this method, so it puts the list layout back even after the add
		// form was shown.
		setContentView(mMeetingListLayout);
	}

	protected void refreshListView() {
		// While a call is active the current adapter stays in place, but the visibility and the
		// title below are still updated.
		if (!SeePreferenceHelper.getInstance().isCalling()) {
			mListView.setAdapter(new BaseAdapter() {
				// Captured once when the adapter is built. A loaded list is either the single
				// placeholder or only real rooms, so one flag picks the row layout for every
				// position, while the count, item and id methods read the field on each call.
				boolean isEmptyView = mMeetingDtoList.get(0).isEmptyView;
				@Override
				public View getView(int position, View view, ViewGroup parent) {
					if (view == null) {
						if (isEmptyView) {
							// The platform layout simple_list_item_1 has a TextView as its root,
							// and the cast below relies on that.
							view = mInflater.inflate(android.R.layout.simple_list_item_1, null);
						} else {
							view = mInflater.inflate(R.layout.item_project_meeting_list_render, parent, false);
						}
					}

					if (isEmptyView) {
						TextView textView = (TextView) view;
						// For a connected owner, loadMeetingList removes the owner's own room from
						// the rows, so an empty list is expected and the no-data text is hidden;
						// that room appears in the entered-room panel instead.
						if (mMeetingManager.isConnected() && mMeetingManager.isOwner()) {
							textView.setVisibility(View.GONE);
						} else {
							textView.setText(R.string.msg_no_data);
							textView.setBackgroundResource(R.drawable.rounded_edittext4search);
							textView.setGravity(Gravity.CENTER);
							textView.setTextColor(Color.GRAY);
							textView.setPadding(10, 50, 10, 50);
							textView.setTextSize(20);
						}
					} else {
						createMeetingList(position, view);
					}

					return view;
				}
				@Override
				public long getItemId(int position) {
					return mMeetingDtoList == null ? -1 : mMeetingDtoList.get(position).meetingId;
				}
				@Override
				public Object getItem(int position) {
					return mMeetingDtoList == null ? null : mMeetingDtoList.get(position);
				}
				@Override
				public int getCount() {
					return mMeetingDtoList == null ? 0 : mMeetingDtoList.size();
				}
			});
		}
		configureViewVisibility();

		ProgressBar progressbar = (ProgressBar) mMeetingListLayout.findViewById(R.id.progressbar_small);
		TextView meeting_list_txt = (TextView) mMeetingListLayout.findViewById(R.id.meeting_list_title);
		// configureViewVisibility has just hidden the add button for a connected owner, so its
		// visibility selects room_list, and otherwise remote_support is shown. The subscribed
		// state overrides both with the waiting text and the spinner.
		if(mMeetingManager.isSubscribed()){
			progressbar.setVisibility(View.VISIBLE);
			meeting_list_txt.setText(R.string.waiting);

		} else{
			progressbar.setVisibility(View.GONE);
			if(mAddBtn.getVisibility() != View.VISIBLE){
				meeting_list_txt.setText(R.string.room_list);
			}else{
				meeting_list_txt.setText(R.string.remote_support);
			}
		}
	}

	private void createMeetingList(int position, View view) {
		final MeetingDto meetingDto =  mMeetingDtoList.get(position);
		Logger.i(TAG, "meetingDto "+meetingDto);

		// Computed from the whole list rather than from this row, so every row gets the same enter
		// or leave label.
		boolean isEntered =  mMeetingManager.isEntered(mMeetingDtoList) && mMeetingManager.isConnected();

		if (meetingDto.isEmptyView) {
			view.setVisibility(View.INVISIBLE);
			return;
		}

		TextView meetingId = (TextView) view.findViewById(R.id.meeting_id);
		meetingId.setText(""+meetingDto.meetingId);

		TextView participantCount = (TextView) view.findViewById(R.id.participant_count);
		participantCount.setText(""+meetingDto.attendees);

		TextView meetingRoomName = (TextView)view.findViewById(R.id.meeting_room_name);
		meetingRoomName.setText(meetingDto.title);

		TextView createDate = (TextView)view.findViewById(R.id.create_date);
		createDate.setText(meetingDto.getCreateDateInLocalTime());

		TextView creator = (TextView) view.findViewById(R.id.creator);
		creator.setText(meetingDto.ownerName);

		TextView password_set = (TextView)view.findViewById(R.id.password_set);

		// Type 0 is treated as password-protected here and in joinMeeting, which asks for a
		// password only for that type.
		if (meetingDto.type == 0){
		    password_set.setText(R.string.exist);
		}else{
			password_set.setText(R.string.not_exist);
		}


		if (isNormalSize()) {
			meetingId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			meetingRoomName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			creator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			createDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			participantCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}

		final boolean isentered = isEntered;
		final Button enterLeaveBtn = (Button) view.findViewById(R.id.enter_leave);
		enterLeaveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.v(TAG, "enterLeaveBtn onclick!!!");

				// Captured when the row was bound, so the choice between leaving and joining
				// follows the state at bind time, not at click time.
				if(isentered){
					// 방에서 나가려면 매니저에게 전달
					if(mMeetingManager.isOwner()){ //로그인한 본인의 ID와 방생성 ID가 같을 경우
						// 연결중이면서 리스트와 방번호가 일치하는 경우가 자신이 만든경우이므로 삭제확인 dialog 표시
						final ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(ProjectMeetingListActivity.this, R.string.confirm);
						// 방을 종료하시겠습니까?('전체종료' 방장과 참가자 모두 종료)
						String alertMsg = AndroidStringUtil.format(ProjectMeetingListActivity.this, R.string.msg_leave_all, R.string.meeting_leave);
						alertDialog.setMessage(alertMsg);

						alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// As with the leave button, closing, clearing the stored info
									// and reloading run even when the delete call fails.
									mMeetingManager.deleteMeeting(meetingDto.meetingId,mSkey);
								} catch (ServerException e) {
									Logger.e(TAG, "deleteMeeting failed", e);
									showErrorMessage(e);
								} catch (Exception e) {
									Logger.e(TAG, "deleteMeeting failed", e);
									handleErrorMessageToast(getString(R.string.E126));
								}

								closeMeetingRoom();
								// 리스트 화면 다시 그린다
								mActivityHandlingHelper.saveMeetingInfo(null, null, null, false);
								reloadMeetingList();
							}
						});

						alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});

						alertDialog.show();
					}else{ // 방장이 아닌 경우는 접속해있는 방을 끊는다.
						final ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(ProjectMeetingListActivity.this, R.string.confirm);
						alertDialog.setMessage(R.string.msg_leave);
						alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								closeMeetingRoom();
								//종료시 preference에 저장된 값 제거
								mActivityHandlingHelper.saveMeetingInfo(null, null, null, false);
								reloadMeetingList();
							}
						});
						alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						alertDialog.show();
					}

				}else{ // 참가하려고 하는경우
                    // Only an appversion of exactly "1.5.2" joins at once. A null or any other
                    // value first shows the version warning, and its OK button then joins.
                    if((meetingDto.appversion != null) && meetingDto.appversion.equals("1.5.2")){
					    joinMeeting(meetingDto);
                    }else {
                        ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(ProjectMeetingListActivity.this, getRString(R.string.meeting_room),getRString(R.string.msg_different_meeting_version));
                        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               joinMeeting(meetingDto);
                            }
                        });
                        alertDialog.show();
                    }
				}
			}
		});
		enterLeaveBtn.setVisibility(View.VISIBLE);

		if (isEntered) {
		    //button title (본인이 참석하였으면 '미팅 나가기')
			enterLeaveBtn.setText(getString(R.string.meeting_leave));
			// These settings run for each row that is bound, so the last row bound decides them;
			// because isEntered is the same for all rows, every row sets the same values.
			mAddBtn.setClickable(false);
		    mAddBtn.setTextColor(getResources().getColor(R.color.basic_white2));
			mCloseBtn.setVisibility(View.INVISIBLE);
		} else {
			enterLeaveBtn.setText(getString(R.string.meeting_enter));
			mAddBtn.setClickable(true);
			mAddBtn.setTextColor(getResources().getColor(R.color.basic_white1));
			mCloseBtn.setVisibility(View.VISIBLE);
		}
		// A connected owner manages the room through the entered-room panel and the leave button,
		// so the per-row button is hidden.
		if(mMeetingManager.isConnected() && mMeetingManager.isOwner()){
			enterLeaveBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Decides whether a password is needed and then calls the id-based joinMeeting. Ownership is
	 * true only when the current session key equals the room's presenterskey.
	 */
	private void joinMeeting(final MeetingDto meetingDto) {
		final boolean isOwner = mSkey.equals(meetingDto.presenterskey);
		// Type 0 asks for the password in a dialog and joins from its confirm button. Type 2 joins
		// at once with no password. Other types do not call join.
		if(meetingDto.type == 0){
			final EditText passwordTxt = new EditText(this);
			passwordTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

			final ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(this, R.string.password);
			alertDialog.setView(passwordTxt);
			alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					joinMeeting(meetingDto.meetingId,mSkey, passwordTxt.getText().toString(), isOwner);
					dialog.dismiss();
				}
			});

			alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			alertDialog.show();
		}else if(meetingDto.type == 2){
			joinMeeting(meetingDto.meetingId,mSkey, null, isOwner);
		}

		// Runs as soon as the dialog is shown or the join call returns, not after the user
		// confirms the password.
		configureViewVisibility();
	}

	/**
	 * Closes the manager's connection and then blocks the calling thread for 500 ms before the
	 * caller goes on to clear the stored info and reload or finish. An interruption is only
	 * logged.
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
	 * Any exception from join is logged and shown as E125. The caller carries on either way.
	 */
	private void joinMeeting(int meetingId, String skey, String password, boolean isOwner) {
		try {
			Logger.i("meetingId=" + meetingId + ",isOwner="+isOwner);
			mMeetingManager.join(meetingId, skey, password, isOwner);
		} catch (Exception e) {
			Logger.e(TAG, "joinMeeting failed. ", e);
			showAlertDialog(R.string.E125);
		}
	}

	// 미팅룸 리스트 불러오기
	private void loadMeetingList() {
		// Starts from the previous result, so a failed fetch keeps the last loaded rooms on
		// screen. Only when there is none does the finally block fall back to the placeholder.
		List<MeetingDto> loadedList = mLoadedMeetingDtoList;
		try {
			// This method runs on the executor thread, and this line also refreshes mSkey for
			// later UI actions.
			mSkey = getSessionKey();
			List<MeetingDto> meetingDtoList = getMeetingList(mSkey);
			// 회의 목록이 있는 경우
			final TextView obj = (TextView) mMeetingListLayout.findViewById(R.id.meeting_no_room_msg);
			MeetingDto myRoom = null;
			if(meetingDtoList!= null && meetingDtoList.size() > 0){
				// The no-room message is hidden through handler because this code runs off the UI
				// thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						obj.setVisibility(View.GONE);
					}
				});

				Logger.v(TAG,"meetingManager status=%s meetingId=%s isOwner=%s",mMeetingManager.getStatus(),mMeetingManager.getJoinedMeetingId(),mMeetingManager.isOwner());
				// The joined room is looked up only while connected, so myRoom stays null
				// otherwise.
				if(mMeetingManager.isConnected()){ // 들어와있는 경우에만
					// 서버에 연결된 방이 존재하는지 체크 (존재하지않으면 일반사용자에게 방삭제가 되었으므로 종료시킨다)
					Iterator<MeetingDto> iter = meetingDtoList.iterator();
					while(iter.hasNext()) {
						MeetingDto dto = iter.next();
						if (dto.meetingId == mMeetingManager.getJoinedMeetingId()) {
							myRoom = dto;
							break;
						}
					}
				}
			}

			// 자신이 들어간 방이 없어진 경우에는 강제종료한다.
			if(meetingDtoList!= null && myRoom != null){
				// 자신이 만든 방은 리스트에서 제외한다.
				if(mMeetingManager.isConnected() && mMeetingManager.isOwner() && mMeetingManager.getJoinedMeetingId() == myRoom.meetingId){
					// Example: a connected owner of room 7 who gets rooms 3, 7 and 9 sees rows 3
					// and 9. If room 7 was the only room, the empty list becomes the placeholder
					// in the finally block.
					meetingDtoList.remove(myRoom);
				}
			}else{
				// Reached when the list is null or the joined room was not found. While connected,
				// that means the room is missing on the server, so the manager's status is set to
				// 2 and an alert follows 1500 ms later. When not connected, nothing happens here.
				if (mMeetingManager.isConnected()) {
					mMeetingManager.setStatus(2);

					handler.postDelayed(new Runnable() {
						@Override
						public void run() {

							showAlertDialog(R.string.msg_meeting_room_deleted);
						}
					}, 1500);
				}
			}

			// Only reached when no exception was thrown, so a failure leaves loadedList at its
			// previous value.
			loadedList = meetingDtoList;
		} catch (NetworkDisconnectedException e) {
			showAlertDialog(R.string.NETWORK);
		}
		catch (ServerException e) {
			Logger.e(TAG, "deleteMeeting failed", e);
			showErrorMessage(e);
		} catch (Exception e) {
			Logger.e(TAG, "loadMeetingList failed. ", e);
			showAlertDialog(R.string.E127);
		}finally {
			// refreshListView reads element 0 without checking, so a missing or empty result is
			// replaced by a list holding one MeetingDto flagged isEmptyView.
			if (loadedList == null || loadedList.isEmpty()) {
				MeetingDto emptyMeetingDto = new MeetingDto();
				emptyMeetingDto.isEmptyView = true;
				loadedList  = new ArrayList<MeetingDto>();
				loadedList.add(emptyMeetingDto);
			}
			mLoadedMeetingDtoList = loadedList;
		}
	}

	/**
	 * Skipped once the activity is finishing, so late errors from background work do not open
	 * dialogs on a closing screen.
	 */
	private void showAlertDialog(int message) {
		if (!isFinishing()) {
			showSimpleAlertDialog(R.string.error, message);
		}
	}

	/**
	 * Returns the manager's list for skey. On HttpUnauthorizedException it gets a new key with
	 * getSessionKey(true), stores it in mSkey and in the saved meeting info, and retries once. A
	 * failure of the retry is thrown on to loadMeetingList.
	 */
	private List<MeetingDto> getMeetingList(String skey) throws Exception {
		List<MeetingDto> meetingDtoList;

		// 미팅룸 리스트를 불러온다
		try{
			meetingDtoList = mMeetingManager.getMeetingList(skey);
		} catch (HttpUnauthorizedException e) {
			mSkey = mMeetingManager.getSessionKey(true);
			// session이 갱신 일때만 업데이트
			mActivityHandlingHelper.saveMeetingInfo(mSkey, null, null, null);

			meetingDtoList = mMeetingManager.getMeetingList(mSkey);
		}

		return meetingDtoList;
	}

	private String getSessionKey() throws Exception {
		// A key saved in the user preferences under "skey" is reused and passed to the manager.
		// Only when none is saved is a key requested from the manager and then persisted.
		String skey = getUserPref("skey", null);

		if(skey != null){
			mMeetingManager.setSkey(skey);
		}else{
			skey = mMeetingManager.getSessionKey(false);
			mActivityHandlingHelper.saveMeetingInfo(skey, null, null, null); // sharedpreference에 웹서버로 부터 얻어온 세션키 값 저장.
		}

		return skey;
	}

	private void createMeetingAddView() {
		// Inflated fresh on each call. The form stays as the content view until the activity
		// finishes or a reload sets the list layout again.
		mMeetingAddLayout = (LinearLayout) mInflater.inflate(R.layout.ac_projcet_meeting_add, null);

		mCloseBtn = (Button) mMeetingAddLayout.findViewById(R.id.close);
		mCloseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.v(TAG, "mCloseBtn.onClick");
				finish();
				if (isNormalSize())
					overridePendingTransition(0, R.anim.view_down);
			}
		});

		mMeetingRoomNameTxt = (EditText) mMeetingAddLayout.findViewById(R.id.meeting_room_name);
		mMeetingRoomPasswordTxt = (EditText) mMeetingAddLayout.findViewById(R.id.meeting_room_password);

		Button createBtn = (Button) mMeetingAddLayout.findViewById(R.id.create);
		createBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				Logger.v(TAG, "createBtn.onClick");
				String meetingRoomName = mMeetingRoomNameTxt.getText().toString();
				// The name must contain a non-whitespace character and be at most 16 characters.
				// For example, a 17-character name shows E122 and keeps the form open.
				if(StringUtil.isNullOrWhiteSpace(meetingRoomName)){
					mMeetingRoomNameTxt.setError(Html.fromHtml("<font color='black'>"+getString(R.string.E121)+"</font>"));
					showIme(mMeetingRoomNameTxt);
					return;
				}
				if(meetingRoomName.length() > 16){
					mMeetingRoomNameTxt.setError(Html.fromHtml("<font color='black'>"+getString(R.string.E122)+"</font>"));
					showIme(mMeetingRoomNameTxt);
					return;
				}
				String meetingRoomPassword = mMeetingRoomPasswordTxt.getText().toString();

				// 회의실 비밀번호는 반각문자 3~10자리
				if(!StringUtil.isNullOrEmpty(meetingRoomPassword)){
					if(!StringUtil.isHankaku(meetingRoomPassword, true, true) || (meetingRoomPassword.length() < 3 || meetingRoomPassword.length() > 10)){
						mMeetingRoomPasswordTxt.setError(Html.fromHtml("<font color='black'>"+getString(R.string.E123)+"</font>"));
						showIme(mMeetingRoomPasswordTxt);
						return;
					}
				}

				InputMethodManager imManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				if (imManager != null) {
					imManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}

				// 회의실 생성 
				final String title = mMeetingRoomNameTxt.getText().toString();
				final String password = mMeetingRoomPasswordTxt.getText().toString();
				// The network call runs on the executor, while joining and finishing happen on the
				// UI thread through handler. When the id is null the form stays open, and
				// createMeetingRoom has already posted the error.
				CommonExecutor.execute(new Runnable() {
					@Override
					public void run() {
						final Integer meetingId = createMeetingRoom(title, password);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// 생성후 바로 회의실에 참여한다.
								if(meetingId != null){
									// The user joins as owner because this user just created the
									// room. After the join call the UI thread waits 500 ms and
									// then the screen finishes.
									joinMeeting(meetingId, mSkey, password, true);
									// 미팅 리스트 화면 종료
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {

										Logger.e(TAG, e);
									}
									finish();
								}
							}
						});
					}
				});
			}
		});

		setContentView(mMeetingAddLayout);
		// Focusing the password first and the name last leaves the name field focused.
		mMeetingRoomPasswordTxt.requestFocus();
		mMeetingRoomNameTxt.requestFocus(); // 회의실 이름 입력되도록 처리
	}

	/**
	 * Returns the new meeting id, or null when creation failed. Errors are posted to the UI thread
	 * because this method runs on the executor.
	 */
	private Integer createMeetingRoom(String title, String password) {
		try {
			return mMeetingManager.createMeeting(mSkey, title, password);
		} catch (final ServerException e) {
			Logger.e(TAG, "deleteMeeting failed", e);
			handler.post(new Runnable() {
				@Override
				public void run() {
					showErrorMessage(e);
				}
			});
		} catch (Exception e) {
			Logger.e(TAG, "createMeetingRoom failed. "+title, e);
			handler.post(new Runnable() {
				@Override
				public void run() {
					showAlertDialog(R.string.E124);
				}
			});
		}
		return null;
	}

	/**
	 * Recomputes the header, the add and leave buttons and the entered-room panel from the
	 * manager's state. For a connected owner the panel is filled from getJoinedMeetingDto, so the
	 * joined room is shown here rather than as a list row.
	 */
	private void configureViewVisibility(){
		LinearLayout linearLayoutExteredMeetingRoom = (LinearLayout) mMeetingListLayout.findViewById(R.id.entered_meeting_room_layout);
		TextView meeting_list_txt = (TextView) mMeetingListLayout.findViewById(R.id.meeting_list_title);
		// Fetched again from the list layout because createMeetingAddView may have pointed the
		// field at the form's close button.
		mCloseBtn = (Button) mMeetingListLayout.findViewById(R.id.close);
		if (mMeetingManager.isConnected() && mMeetingManager.isOwner()) {

			meeting_list_txt.setText(R.string.room_list);
			linearLayoutExteredMeetingRoom.setVisibility(View.VISIBLE);

			MeetingDto entered_meetingDto = mMeetingManager.getJoinedMeetingDto();
			Logger.v(TAG, "entered_meetingDto "+entered_meetingDto);

			TextView entered_meetingId = (TextView) linearLayoutExteredMeetingRoom.findViewById(R.id.entered_room_meeting_id);
			entered_meetingId.setText(""+entered_meetingDto.meetingId);

			TextView entered_participantCount = (TextView) linearLayoutExteredMeetingRoom.findViewById(R.id.entered_room_participant_count);
			entered_participantCount.setText(""+entered_meetingDto.attendees);

			TextView entered_meetingRoomName = (TextView) linearLayoutExteredMeetingRoom.findViewById(R.id.entered_room_name);
			entered_meetingRoomName.setText(entered_meetingDto.title);

			TextView entered_createDate = (TextView) linearLayoutExteredMeetingRoom.findViewById(R.id.entered_room_create_date);
			entered_createDate.setText(entered_meetingDto.getCreateDateInLocalTime());

			TextView entered_creator = (TextView) linearLayoutExteredMeetingRoom.findViewById(R.id.entered_room_creator);
			entered_creator.setText(entered_meetingDto.ownerName);

			TextView entered_password_set = (TextView) linearLayoutExteredMeetingRoom.findViewById(R.id.entered_room_password_set);
			if (entered_meetingDto.type == 0){
			    entered_password_set.setText(R.string.exist);
			}else{
			    entered_password_set.setText(R.string.not_exist);
			}

			if (isNormalSize()) {
				entered_meetingId.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				entered_meetingRoomName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				entered_creator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				entered_createDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				entered_participantCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				entered_password_set.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			}

			mAddBtn.setVisibility(View.GONE);
			mLeaveBtn.setVisibility(View.VISIBLE);
		}else{
			meeting_list_txt.setText(R.string.remote_support);
			mAddBtn.setVisibility(View.VISIBLE);
			linearLayoutExteredMeetingRoom.setVisibility(View.GONE);
			mLeaveBtn.setVisibility(View.GONE);
		}
	}

	private void showIme(EditText editText) {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);    

		editText.requestFocus();

		if (imm != null) {
			// The keyboard is hidden and then requested again, after focus has moved to the field
			// that has the error.
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);    
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);    
		}
	}

	/**
	 * Receives connection messages and can run on any thread, so each branch posts its work to
	 * handler. The order of checks matters: "onClose:-1" and "onClose:1000" come before the
	 * generic "onClose:" test, which would also match them.
	 */
	public void update(String message) {
		Logger.v(TAG, "[update]:%s",message);

		if (message.contains("onOpen:101")) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The owner's screen finishes. Anyone else reloads, and if they are no longer
					// in a connected room they are told they were disconnected and the manager is
					// closed.
					if (mMeetingManager.isOwner()) {
						finish();
					} else {

						reloadMeetingList();

						if (!(mMeetingManager.isEntered(mMeetingDtoList) && mMeetingManager.isConnected())) {
							handleErrorMessageToast(getString(R.string.msg_disconnected));
							mMeetingManager.close();
						}
					}
				}
			});
		}else if (message.contains("onClose:-1")) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					handleErrorMessageToast(getString(R.string.E125));
					// After this close code the close and add buttons are shown again, undoing the
					// hiding that createMeetingList does while the user is in a room.
					mCloseBtn.setVisibility(View.VISIBLE);
					mAddBtn.setVisibility(View.VISIBLE);
				}
			});
		} else if (message.contains("onClose:1000")  ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Only non-owners leave the screen on this close code. An owner stays.
					if (!mMeetingManager.isOwner()) {
						finish();
					}
				}
			});
		} else if (message.contains("onClose:") ) { 
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Any other close code just reloads the list.
					reloadMeetingList();
				}
			});

		}
	}

	// 방이 삭제되었거나, 참석중인 방이 강제로 종료된 경우 - 리스트화면 다시 그려야함
	public void reloadMeetingList(){
		// Rebuilds the whole list screen: it starts a new load, rewires the buttons and sets the
		// list layout as the content view again.
		createMeetingListView();
	}

	private void showErrorMessage(ServerException e){
		// Error codes 400, 403, 404 and 500 each get their own message. Any other code, such as
		// 401 or 503, falls back to S_E_ACMS_0001.
		switch (e.getErrorCode()) {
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
