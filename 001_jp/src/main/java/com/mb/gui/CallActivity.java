/*
 * Base activity for the screen shown during a video call; subclasses supply the call service and
 * how it is bound and unbound. onCreate does four things: it registers the activity as
 * VideoPhone's disconnect listener, and it sets the calling flags. It also binds the service (for
 * an owner, only after the room push message succeeds) and registers two broadcast receivers.
 * onDestroy clears the listener, the cache calling flag and both receivers. Broadcasts resize the
 * call layout, show a content download prompt or start ending the call. Ending finishes in
 * endCall, which unbinds, clears calling state, closes content screens and returns to
 * HomeUIActivity.
 */
package com.mb.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.mb.api.VTCall;
import com.mb.api.VTCallsManager;
import com.mb.api.VideoPhone;
import com.mb.item.RingManager;
import com.mb.mediaengine.MELog;
import com.mb.voipclient.MyBroadcastReceiver;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.cl.helper.ABookHelper;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.see.Interface.BroadcastRegisterInterface;
import jp.ralnovio.abook.abv.ui.see.helper.SeeModeManager;

public abstract class CallActivity extends Activity implements VideoPhone.OnDisconnectedListener{

    /**
     * Set true only after bindService() runs in doBindService; nothing in this class sets it back
     * to false.
     */
    protected boolean isBound;
    protected static final String LOG_TAG = CallActivity.class.getName();
    /**
     * Both receivers are created and registered in onCreate and unregistered in onDestroy, so they
     * are null before onCreate.
     */
    private PhoneScreenAdjustmentReceiver receiver;
    private EndCallServiceReceiver endCallServiceReceiver;
    /**
     * Created on first use in showDownloadConfirmDialog and reused for later requests; dismissed
     * in onDestroy if showing.
     */
    private ABookAlertDialog downloadConfirmDialog;

    public abstract CallService getCurrentService();
    public abstract void bindService();

    public class PhoneScreenAdjustmentReceiver extends BroadcastReceiver implements BroadcastRegisterInterface {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Broadcasts arriving while the activity is finishing are ignored. Any exception
                // is logged, so a failure in the service or SeeModeManager does not escape
                // onReceive.
                if (!isFinishing()) {
                    if ("expanseScreen".equals(intent.getAction())) {
                        getCurrentService().resetLayout();
                        // When the phone was opened and this user is the owner and allowed to
                        // send, an openCall message goes out through sendWs.
                        if (intent.getBooleanExtra("PhoneOpen", false)) {
                            if (getSeeModeManager().isOwner() && getSeeModeManager().isSendable()) {
                                getSeeModeManager().sendWs("openCall", null, null, null, null);
                            }
                        }
                    } else if ("closePhoneView".equals(intent.getAction())) {
                        boolean phoneShowing = intent.getBooleanExtra("phoneShowing", false);
                        SeePreferenceHelper.getInstance().setPhoneShowing(phoneShowing);
                        getCurrentService().reductionLayout();
                    } else if ("downloadConfirm".equals(intent.getAction())) {
                        getCurrentService().showContentDownloadConfirmLayout();
                        // ContentId defaults to 0 when missing, and a null ContentName selects the
                        // unauthorized-content message.
                        showDownloadConfirmDialog(intent.getLongExtra("ContentId", 0),
                                intent.getStringExtra("ContentName"));
                    }
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG, e);
            }
        }

        @Override
        public void unregister() {
            // Unregisters the activity's receiver field, which is this instance because onCreate
            // both creates and registers it.
            unregisterReceiver(receiver);
        }

        @Override
        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("expanseScreen");
            filter.addAction("closePhoneView");
            filter.addAction("downloadConfirm");
            registerReceiver(receiver, filter);
        }
    }

    public class EndCallServiceReceiver extends BroadcastReceiver implements BroadcastRegisterInterface {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any endCall broadcast goes through endCallKickAction, which may only send end
            // requests and leave the activity open.
            endCallKickAction();
        }

        @Override
        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("endCall");
            registerReceiver(endCallServiceReceiver, filter);
        }

        @Override
        public void unregister() {
            unregisterReceiver(endCallServiceReceiver);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VideoPhone.setOnDisconnectedListener(this);
        ABookHelper.getABVUIDataCache(this).setCallingFlag(true);

        // If binding fails, endCall calls finish(), but onCreate still continues and registers
        // both receivers, which onDestroy later unregisters.
        doBindService();

        SeePreferenceHelper.getInstance().setCalling(true);


        receiver = new PhoneScreenAdjustmentReceiver();
        receiver.register();

        endCallServiceReceiver = new EndCallServiceReceiver();
        endCallServiceReceiver.register();

        IntentFilter networkExceptionFilter = new IntentFilter();
        networkExceptionFilter.addAction(MyBroadcastReceiver.ACTION_NETWORK_EXCEPTION);
    }

    public SeeModeManager getSeeModeManager() {
        return SeeModeManager.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // The owner first sends a push message for the room; the service is only bound if it succeeds.
    private void doBindService() {
        try {
            // The push message is sent only when this user is the room owner and the application
            // flag asks for it; everyone else binds at once.
            if (getSeeModeManager().isOwner() && ((ABVApplication)getApplication()).isSendPushMesseger()) {
                if (sendPushMessege()) {
                    bindService();
                    isBound = true;
                } else {
                    // A push that returns false shows error L120, sets the end flag and ends the
                    // call without binding.
                    ErrorMessage.showErrorMessageToast(this, ErrorCode.L120);
                    getSeeModeManager().setEndPhoneCall(true);
                    endCall();
                }
            } else {
                bindService();
                isBound = true;
            }
        } catch (NetworkDisconnectedException e) {
            ErrorMessage.showErrorMessageToast(this, Integer.valueOf(R.string.NETWORK));
            endCall();
        } catch (AcmsException e) {
            ErrorMessage.showErrorMessageToast(this, ErrorCode.L120);
            endCall();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Leaving the app, e.g. with the Home button, shrinks the call layout unless the activity
        // is already finishing.
        if (!isFinishing()) {
            getCurrentService().reductionLayout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing a showing dialog here keeps its window from outliving the destroyed activity.
        if (downloadConfirmDialog != null && downloadConfirmDialog.isShowing()) {
            downloadConfirmDialog.dismiss();
        }

        VideoPhone.setOnDisconnectedListener(null);
        ABookHelper.getABVUIDataCache(this).setCallingFlag(false);

        receiver.unregister();
        endCallServiceReceiver.unregister();

        ((ABVApplication)getApplication()).setSeeRoomMemberInfo(3);

        SeePreferenceHelper.getInstance().setPhoneShowing(false);


        getSeeModeManager().setEndPhoneCall(false);
    }

    /**
     * Asks the engine to end every non-null call in the list; entries are removed later by
     * onDisconnected, not here.
     */
    protected void sendEndCallRequest() {
        List<VTCall> callLists = VTCallsManager.getCallList();
        for (int i = 0; i < callLists.size(); i++) {
            VTCall call = callLists.get(i);
            if (call != null) {
                VideoPhone.endVideoCall(call.callid);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Ringing stops once the call screen is attached, and with no calls in VTCallsManager the
        // screen finishes at once.
        RingManager.stop();

        List<VTCall> callLists = VTCallsManager.getCallList();
        if (callLists.size() <= 0) {
            MELog.LogW(LOG_TAG, "Invalid Start, so exit create callLists.size()=" + callLists.size());
            finish();
            return;
        }
    }

    @Override
    public void onDisconnected(int callID) {
        // Removes only the first entry with the given id from the list getCallList returns. For
        // example, with calls 1 and 2, disconnecting 1 keeps the screen open. Disconnecting 2 then
        // empties the list, sets the end flag and calls endCall.
        List<VTCall> callLists = VTCallsManager.getCallList();
        for (int i = 0; i < callLists.size(); i++) {
            if (callID == callLists.get(i).callid) {
                callLists.remove(i);
                break;
            }
        }
        if (callLists.size() <= 0) {
            getSeeModeManager().setEndPhoneCall(true);
            endCall();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; the user must confirm in showExitDialog.
        showExitDialog();
    }

    public void showExitDialog() {
        // Not cancelable, so only the buttons close it: the positive button ends the call and the
        // negative one just dismisses.
        final AlertDialog.Builder alertDlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        alertDlg.setMessage("終了しますか？");
        alertDlg.setPositiveButton("確認", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                endCall();
            }
        });
        alertDlg.setNegativeButton("キャンセル", null);
        alertDlg.setCancelable(false);
        alertDlg.show();
    }

    /**
     * With a network connection, an owner unbinds and sends end requests only when
     * getSeeRoomMemberInfo() is 0. Others only send end requests, so closing the screen is left to
     * onDisconnected once the list is empty. Without a connection the call is ended locally at
     * once.
     */
    public void endCallKickAction() {
        if (ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
            if (getSeeModeManager().isOwner()) {
                doUnbinService();
                if (((ABVApplication)getApplication()).getSeeRoomMemberInfo() == 0) {
                    sendEndCallRequest();
                }
            } else {
                sendEndCallRequest();
            }
        } else {
            endCall();
        }
    }

    public void endCall() {
        doUnbinService();
        SeePreferenceHelper.getInstance().setCalling(false);
        SeePreferenceHelper.getInstance().setPushArrived(false);
        ActivityHandlingHelper.getInstance().finishAllContentViewActivity(false);
        Intent intent = new Intent(this, HomeUIActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeUIActivity forward and finishes the
        // activities above it in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Sends the push for the application's current room number; both exceptions propagate to
     * doBindService, which ends the call.
     */
    public boolean sendPushMessege() throws NetworkDisconnectedException, AcmsException {
        return getSeeModeManager().sendPushMessageForSeeRoom(((ABVApplication)getApplication()).getSeeRoomNumber());
    }

    public abstract void doUnbinService();

    private void showDownloadConfirmDialog(final long contentId, final String contentName) {
        // While the dialog is showing, a new request is dropped, so its content id is never
        // offered.
        if (downloadConfirmDialog == null) {
            downloadConfirmDialog = AlertDialogUtil.createAlertDialog(this, R.string.confirm);
        } else {
            if (downloadConfirmDialog.isShowing()) {
                return;
            }
        }

        String directionMessage = null;
        if (contentName == null) {
            directionMessage = getString(R.string.request_download_un_authorized_content);
        } else {
            directionMessage = String.format(getString(R.string.no_content2), contentName);
        }
        downloadConfirmDialog.setCancelable(false);
        downloadConfirmDialog.setMessage(directionMessage);
        // Yes returns the call to full screen and downloads the content, first fetching its info
        // when it had no name. No returns to full screen and pauses the meeting.
        downloadConfirmDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getCurrentService().showPhoneLayoutFullScreen();
                if (contentName == null) {
                    getSeeModeManager().downloadNoAuthenticationContentInfor(contentId);
                }
                getSeeModeManager().contentDownload(contentId);
            }
        });
        downloadConfirmDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getCurrentService().showPhoneLayoutFullScreen();
                getSeeModeManager().pausedMeeting();
            }
        });
        // The dialog is shown only when it has a window, after it is moved to the top of the
        // screen.
        if (downloadConfirmDialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = downloadConfirmDialog.getWindow().getAttributes();
            layoutParams.gravity = Gravity.TOP;
            downloadConfirmDialog.getWindow().setAttributes(layoutParams);
            downloadConfirmDialog.show();
        }
    }
}
