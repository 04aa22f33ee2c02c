/*
 * Shows the list of rooms and starts or joins a call from it. onCreate opens a progress dialog and
 * starts loader 0, which delivers room data to onLoadFinished; there the adapter is built once and
 * then refreshed, and a pull gesture restarts the same loader. A call starts from one of two
 * places: a tapped row, or checkAutoCall when the launching intent carries "autoCall". Both paths
 * store mMeetingId and call call(...) on a background executor. When callPhoneConnected fires
 * later, it reads mMeetingId to join the meeting, so the field must be set before the call
 * connects.
 */
package jp.ralnovio.abook.abv.ui.see.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mb.api.VoipState;
import com.mb.gui.VoipActivity;
import com.mb.mediaengine.MELog;

import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.json.see.SeeRoomInforJSON;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.ViewUtil;
import jp.ralnovio.abook.abv.ui.see.SeeRoomInfoAsyncTaskLoader;
import jp.ralnovio.abook.abv.ui.see.adapter.ListRoomAdapter;

public class ListSeeRoomActivity extends VoipActivity implements LoaderManager.LoaderCallbacks<List<SeeRoomInforJSON.SeeRoomDto>> {
	
	private static final String TAG = "ListSeeRoomActivity";
	
    private PullToRefreshListView mPullRefreshListView;
    private boolean isAutoCall;
    private int mMeetingId;
    private ListRoomAdapter mAdapter;
    /**
     * Not read or written anywhere in this class, and neither is WaitTime.
     */
    private long tappedTime;
    private final int WaitTime = 1000;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_see_room_layout);
        // On normal-size screens the activity is locked to portrait and fills the window; on other
        // screens it takes a width of 80 through setWidth.
        if(isNormalSize()) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } else {
        	setWidth(80);
        }
        
        if(isAutoCall()) {
        	showProgress(getResources().getString(R.string.progress_calling));
        } else {
        	showProgress(getResources().getString(R.string.progress));
        }
		// Loader id 0 must match the restartLoader call in onRefresh, or a refresh would start a
		// second loader instead of reloading this one.
		getSupportLoaderManager().initLoader(0, null, this);
		
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listRoom);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = String.format(getString(R.string.last_update_date), 
                        SeePreferenceHelper.getInstance().getSeeRoomListInforLastUpdateTime(""));
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                getSupportLoaderManager().restartLoader(0, null, ListSeeRoomActivity.this);
            }
        });
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Closes any progress dialog left open by a load or call still in flight, so it does not
		// outlive the screen.
		closeProgress();
	}
	
	@Override
	protected void onDestroy() {
	    Logger.i(TAG, "[onDestroy]: " + "start");
        super.onDestroy();
        
        Logger.i(TAG, "[onDestroy]: " + "end");
	}
	
    @Override
    public void callPhoneConnected() {
        try {
            closeProgress();
            // A role of 0 skips joining and leaves only the progress dialog closed. Any exception
            // hangs up the phone call, clears the push-arrived flag and shows a join-failed toast.
            int memberRole = ((ABVApplication)getApplication()).getSeeRoomMemberInfo();
            if(memberRole != 0) {
                joinMeeting(mMeetingId, getSessionKey(), "", this.seeModeManager.isOwner());
            }
        } catch(Exception e) {
            Logger.e(TAG, e);
            this.seeModeManager.closePhoneCall();
            SeePreferenceHelper.getInstance().setPushArrived(false);
            ABVToastUtil.showMakeText(this, R.string.meeting_join_failed, Toast.LENGTH_SHORT);
        }
        
    }
    
    @Override
    protected void messageHandler(Message msg) {
		switch (msg.what) {
		// Code 128 runs the auto-call check when arg1 is Registration, and only closes progress
		// when arg1 is Disconnected. Codes 108 and 109 also run the check. All other codes are
		// only logged, so checkAutoCall may be tried several times.
		case 128:
			MELog.LogI(LOG_TAG, "IncomingHandler: MB_MSG_SERVICE_STATE_NOTIFY");
			if(VoipState.Registration == msg.arg1) {
				checkAutoCall();
			} else if(VoipState.Disconnected == msg.arg1) {
				closeProgress();
			}
			break;
		case 107:
			MELog.LogI(LOG_TAG, "IncomingHandler: MSG_CLOSE_MAIN_ACTIVITY");
			break;
		case 110:
			MELog.LogI(LOG_TAG, "IncomingHandler: MSG_SERVICE_REG_STATE_CHANGED");
			break;
		case 104:
			MELog.LogI(LOG_TAG,  "IncomingHandler: MSG_SEND_DIAL_STRING " + msg.arg1);
			break;
		case 103:
			MELog.LogI(LOG_TAG,  "IncomingHandler: MSG_SET_VALUE");
			break;
		case 108:
			MELog.LogI(LOG_TAG, "IncomingHandler: MSG_VIDEO_ACTIVITY_SET_TOUCH_DELAY");
			checkAutoCall();
			break;
		case 109:
			MELog.LogI(LOG_TAG, "IncomingHandler: MSG_SERVICE_INIT_COMPLETED_ACTIVITY");
			checkAutoCall();
			break;
		default:
			break;
		}
	}
    
	private boolean isAutoCall() {
		return getIntent().getBooleanExtra("autoCall", false);
	}
	
	private void checkAutoCall() {
	    // While the touch lock is on, nothing happens, and the "autoCall" extra stays in place so
	    // a later message can retry.
	    if (ViewUtil.isTouchLock()) {
	        return;
	    }
	    
	    final Intent intent = getIntent();
		if(!isAutoCall()) {
			return;
		}
		
		Logger.d(TAG, "[checkAutoCall]: isAutoCall: true");
		// The field is set before the load may finish, so onLoadFinished leaves the calling
		// progress dialog open instead of closing it.
		isAutoCall = true;
		// Removing the extra makes isAutoCall() false afterwards, so the 108, 109 and 128 messages
		// cannot start a second call.
		getIntent().removeExtra("autoCall");
		showProgress(getResources().getString(R.string.progress_calling));
		CommonExecutor.execute(new Runnable() {
			public void run() {
				String seeRoomNumber = intent.getStringExtra("seeRoomNumber");
				String seeRoomType = intent.getStringExtra("seeRoomType");
				// Runs off the UI thread. meetingId, seeRoomNumber and seeRoomType are parsed from
				// string extras, so a missing or non-numeric value throws here.
				mMeetingId = Integer.valueOf(intent.getStringExtra("meetingId"));
				
				// If the meeting room does not exist, the push flag is cleared and a failure toast
				// is posted to the UI thread instead of calling.
				if(seeModeManager.isExistMeetingRoom(mMeetingId)) {
				    saveSeeRoomInfor(Long.valueOf(seeRoomNumber), 2, false);
				    seeModeManager.setOwner(false);
					call(seeRoomNumber, Integer.valueOf(seeRoomType));
				} else {
				    SeePreferenceHelper.getInstance().setPushArrived(false);
					closeProgress();
					runOnUiThread(new Runnable() {
						public void run() {
							ABVToastUtil.showMakeText(ListSeeRoomActivity.this, R.string.call_failed_authenticate, Toast.LENGTH_LONG);
						}
					});
				}
			}
		});
	}
	
    public void onClickCloseView(View view) {
        finish();
    }
    
    public void onClickMoveToCreateRoom(View view) {
        Intent intent = new Intent(this, CreateCallEventActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
    
    @Override
	public Loader onCreateLoader(int id, Bundle bundle) {
    	return new SeeRoomInfoAsyncTaskLoader(this);
	}
	
	@Override
	public void onLoadFinished(Loader<List<SeeRoomInforJSON.SeeRoomDto>> loader, List<SeeRoomInforJSON.SeeRoomDto> listRoomInfor) {
	    // The progress dialog closes only when no auto call is under way; during an auto call it
	    // stays up until the call connects or the service disconnects.
	    if(!isAutoCall) {
	        closeProgress();
            isAutoCall = false;
        }
	    // The first result builds the adapter with the join-row listener. Later results only swap
	    // its list, which does not notify the view, so the setAdapter below rebinds the list to
	    // show the new data.
	    if(mAdapter == null) {
	        mAdapter = new ListRoomAdapter(this, listRoomInfor, new ListRoomAdapter.JoinRoomOnClickListener() {
                @Override
                public void joinRoomOnClick(final SeeRoomInforJSON.SeeRoomDto seeRoomInfor) {
                    showProgress(getResources().getString(R.string.progress_calling));
                    CommonExecutor.execute(new Runnable() {
                        public void run() {
                            // Ownership is looked up per meeting id before calling. mMeetingId is
                            // kept so callPhoneConnected can join this meeting once the call
                            // connects.
                            seeModeManager.setOwner(seeModeManager.isOwner(seeRoomInfor.mMeetingId));
                            mMeetingId = (int)seeRoomInfor.mMeetingId;
                            saveSeeRoomInfor(seeRoomInfor.mSeeRoomNumber, 2, false);
                            call(String.valueOf(seeRoomInfor.mSeeRoomNumber), seeRoomInfor.mCallType);
                        }
                    });
                    
                }
            });
	        
	    } else {
	        mAdapter.updateListRoomInfor(listRoomInfor);
	    }
        mPullRefreshListView.setAdapter(mAdapter);
        // Stops the pull-to-refresh indicator, whether the load came from onCreate or from a pull.
        mPullRefreshListView.onRefreshComplete();
	}
	
	@Override
	public void onLoaderReset(Loader arg0) {
	}
}
