/*
 * Turns a push notification's intent extras into a single alert dialog, and finishes itself when
 * that dialog is dismissed. An empty "data" extra marks a project or content push: a positive
 * projectId offers to open the project's work report, a shareKey starts a content download, and
 * anything else is shown as a plain message. A non-empty "data" extra is a comma-separated call
 * record. getSeeDataMap parses it, and showSeeDialog routes it to a call dialog or a
 * control-center notice. The call paths also update shared state through SeePreferenceHelper and
 * setSeeRoomMemberInfo.
 */
package jp.ralnovio.abook.abv.ui.common.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.TimeZone;

import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.dto.ProjectDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ProjectLogic;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.home.activity.ProjectListActivity;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.see.activity.ListSeeRoomActivity;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.StringUtil;

/**
 * This activity show the push message dialog.
 */

public class ShowPushMessageDailogActivity extends ABVUIActivity {
    //呼び出し元ユーザがルームのオーナーの場合
    private final String CALL_REQUEST_FROM_ROOM_OWNER = "0";
    //呼び出し元ユーザがコントロールセンターのオーナーの場合
    private final String CALL_REQUEST_FROM_CONTROL_CENTER_OWNER = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String data =  getIntent().getExtras().getString("data");


        if(StringUtil.isNullOrEmpty(data)){
            String shareKey = getIntent().getExtras().getString("shareKey");
            // A missing or empty projectId leaves id at 0, which selects the non-project branch; a
            // non-empty value must be numeric for parseLong.
            long id = 0;
            if(!StringUtil.isNullOrEmpty(getIntent().getExtras().getString("projectId")))
                id = Long.parseLong(getIntent().getExtras().getString("projectId"));
            if(id > 0)
            {
                // id may be reassigned above, so it is copied into a local that is never
                // reassigned, which the anonymous listener can capture.
                long projectId = id;
                ABookAlertDialog dialog =  AlertDialogUtil.createAlertDialog(ShowPushMessageDailogActivity.this, getRString(R.string.app_name), getIntent().getExtras().getString("message"));
                dialog.setPositiveButton(R.string.work_report, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each check shows its own toast and stops. The report opens only when no
                        // refresh or meeting is running, the project exists locally with no
                        // pending sync, and an earlier project list activity is still available to
                        // open it.
                        if (contentRefresher.isRefreshing()) {
                            ErrorMessage.showErrorMessageToast(ShowPushMessageDailogActivity.this, R.string.msg_inspect_report_disable_refreshing);
                        } else if (ActivityHandlingHelper.getInstance().isMeetingConnected()) {
                            ErrorMessage.showErrorMessageToast(ShowPushMessageDailogActivity.this, R.string.msg_inspect_report_disable_meeting_room);
                        } else {
                            ProjectDto project = AbstractLogic.getLogic(ProjectLogic.class).getProject(projectId);
                            if (project == null) {
                                ErrorMessage.showErrorMessageToast(ShowPushMessageDailogActivity.this, R.string.msg_inspect_report_disable_no_project);
                            } else if (project.needSyncFlg) {
                                ErrorMessage.showErrorMessageToast(ShowPushMessageDailogActivity.this, R.string.msg_inspect_report_disable_not_updated);
                            } else {
                                ProjectListActivity projectListActivity = ActivityHandlingHelper.getInstance().getPreviousProjectListActivity();
                                if (projectListActivity != null) {
                                    projectListActivity.startTaskDirectionOrReportView(project);
                                } else {
                                    ErrorMessage.showErrorMessageToast(ShowPushMessageDailogActivity.this, R.string.msg_inspect_report_disable_not_list);
                                }
                            }
                        }
                        // The dialog is dismissed in every case, and the dismiss listener then
                        // finishes this activity.
                        dialog.dismiss();

                    }
                });
                dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });

                dialog.show();

            }else {

                if (StringUtil.isNullOrEmpty(shareKey)) {
                    ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(ShowPushMessageDailogActivity.this, getRString(R.string.app_name), getIntent().getExtras().getString("message"));
                    // A null listener still lets OK close the dialog, and closing it triggers the
                    // finish below.
                    dialog.setPositiveButton(R.string.ok, null);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });

                    dialog.show();
                } else {
                    String message = getIntent().getExtras().getString("message");
                    // No dialog is shown on this path, so finishing is left to
                    // callContentDownloadByPushMessage.
                    callContentDownloadByPushMessage(shareKey, message);
                }
            }

        } else {
            showSeeDialog(data);
        }
    }

    /**
     * pushArrived is set before the dialog appears. It is cleared again on cancel or when no
     * member is logged in, but it stays set when the room list is opened.
     */
    private void showPhoneCallDialog(final HashMap<String, String> seeMessage, String callMessage) {
        SeePreferenceHelper.getInstance().setPushArrived(true);
        ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(ShowPushMessageDailogActivity.this, getRString(R.string.app_name), callMessage);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Without stored member info the call cannot be joined, so the dialog only closes.
                if(ABVDataCache.getInstance().getMemberInfo() == null) {
                    SeePreferenceHelper.getInstance().setPushArrived(false);
                    dialogInterface.dismiss();
                } else {
                    Intent intent = new Intent(ShowPushMessageDailogActivity.this, ListSeeRoomActivity.class);
                    // SINGLE_TOP reuses a ListSeeRoomActivity that is already on top instead of
                    // stacking another; the extras copied from the push record tell it which room
                    // to call automatically.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("autoCall", true);
                    intent.putExtra("seeRoomNumber", seeMessage.get("seeRoomNumber"));
                    intent.putExtra("meetingId", seeMessage.get("meetingId"));
                    intent.putExtra("seeRoomType", seeMessage.get("seeRoomType"));
                    startActivity(intent);
                    dialogInterface.dismiss();
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SeePreferenceHelper.getInstance().setPushArrived(false);
                // 3 is recorded on cancel; showSeeDialog records 2 or 1, depending on the push
                // status, before this dialog is shown.
                getABVApplication().setSeeRoomMemberInfo(3);
                dialogInterface.dismiss();
            }
        });
        // Every button and back-press path ends in a dismiss, so the activity never stays open
        // without its dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });

        dialog.show();
    }

    private void showControlCenterRoomAccessRequest (String roomOwnerDialogMessage) {
        ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(ShowPushMessageDailogActivity.this, getRString(R.string.app_name), roomOwnerDialogMessage);
        dialog.setPositiveButton(R.string.ok, null);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Splits on commas with limit 0, which drops trailing empty fields, and requires exactly six
     * parts mapped by position. For example, "101,55,1,user,0,time" gives seeRoomNumber "101",
     * meetingId "55", seeRoomType "1", userName "user", pushStatus "0" and pushSendTime "time". A
     * comma inside the user name, or an empty last field, changes the count and yields null.
     */
    public HashMap<String, String> getSeeDataMap (String data) {
        String [] valueData = data.split(",",0);
        int length = valueData.length;
        if(length != 6)
        {
            return null;
        }
        HashMap<String, String> seeDataMap= new HashMap<>();

        String[] mapKeyData = new String[]{"seeRoomNumber", "meetingId", "seeRoomType", "userName", "pushStatus", "pushSendTime"};

        for (int i = 0; i < length; i++) {
            seeDataMap.put(mapKeyData[i], valueData[i]);
        }

        return seeDataMap;
    }

    private void showSeeDialog(String data) {

        //push tag format:  see Room number, see Meeting_room_id,! see room type, user name,! pushstatus, pushsendtime
        HashMap<String, String> seeDataMap = getSeeDataMap(data);

        // A record that does not have six fields closes the activity without showing any dialog.
        if(seeDataMap == null)
        {
            finish();
            return;
        }
        String seeRoomType    = seeDataMap.get("seeRoomType");
        String seeType = "";
        // 1 means video and 2 means voice; any other number leaves seeType empty in the message.
        // The field must be numeric for Integer.valueOf.
        if( Integer.valueOf(seeRoomType) == 1)
        {
            seeType = getRString(R.string.video);
        }
        else if(Integer.valueOf(seeRoomType) == 2)
        {
            seeType = getRString(R.string.voice);
        }

        // The send time arrives as GMT text in "yyyy-MM-dd HH:mm:ss" form and is shown in the
        // device's time zone as "yyyy/MM/dd HH:mm".
        String pushSendTime = DateTimeUtil.toStringInTimeZone(
                DateTimeUtil.toDate(seeDataMap.get("pushSendTime"),
                        TimeZone.getTimeZone("GMT").getID(), "yyyy-MM-dd HH:mm:ss"),
                "yyyy/MM/dd HH:mm", DateTimeUtil.getLocalTimeZone());
        String callMessage = "";
        // The case labels are final String fields initialised with literals, which makes them
        // compile-time constants usable as labels. Case "0" has no break and runs on into case
        // "1", where the isEmpty check keeps the message already built; both statuses end in
        // showPhoneCallDialog.
        switch (seeDataMap.get("pushStatus"))
        {
            //0：iphoneへPushで自分を呼ぶ人が着信リクエスト、そのあとメインアクティビティーへ入る前、着信アラームをするように
            case CALL_REQUEST_FROM_ROOM_OWNER:   //0
            {
                callMessage = String.format(getRString(R.string.see_push_message), seeDataMap.get("userName"), pushSendTime, seeType);
                getABVApplication().setSeeRoomMemberInfo(2);
            }
            //1：呼出中かどうかを判断、呼出中の場合“呼出キャンセル”を送信するように、
            //呼出中じゃない場合、ユーザーが手に入れた自分領域（roomnumber）を持ってAndroidユーザーのidでiphoneにメッセージを送るように
            case CALL_REQUEST_FROM_CONTROL_CENTER_OWNER:  //1
            {
                // An empty message here means the status was "1", so this branch sets the
                // control-center text and records 1; for "0", the value 2 recorded above is kept.
                if ( callMessage.isEmpty()) {
                    callMessage = String.format(getString(R.string.control_center_request_call), pushSendTime);
                    getABVApplication().setSeeRoomMemberInfo(1);
                }
                showPhoneCallDialog(seeDataMap, callMessage);
                break;
            }
            // 2：コントロールセンターオーナーがコントロールセンターに参加する際にユーザがサイネージ上で拒否した場合、
            // そのオーナーのAndroidにメッセージを送る
            default:
            {
                // Every status other than "0" and "1" ends here, in a dialog with only an OK
                // button, built from control_center_room_owner_join_request.
                String roomOwnerDialogMessage = String.format(getString(R.string.control_center_room_owner_join_request), pushSendTime);
                showControlCenterRoomAccessRequest(roomOwnerDialogMessage);
                break;
            }
        }
    }
}
