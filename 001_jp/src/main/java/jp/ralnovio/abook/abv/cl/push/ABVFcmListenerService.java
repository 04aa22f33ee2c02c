/*
 * Receives Firebase Cloud Messaging data messages and turns each one into either an in-app dialog
 * or a system notification. onMessageReceived drops a message when its "message" text is blank,
 * when the push_message resource is not 1, when there is no member info, or when the logic layer
 * throws. If the app is in the foreground, it starts ShowPushMessageDailogActivity. Otherwise
 * sendNotification builds the target intent and getSeeDataMap parses the comma-separated "data"
 * field. getNotificationBuilder and getMessage then produce the text shown. On Android O and
 * later, notifications use the channel that onCreate registers under the package name.
 */
package jp.ralnovio.abook.abv.cl.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.UserAuthenticateLogic;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.cl.util.AppUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ShowPushMessageDailogActivity;
import jp.ralnovio.abook.abv.ui.home.activity.SplashScreenActivity;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.StringUtil;

public class ABVFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "ABVFcmListenerService";

    /**
     * Set in onCreate and possibly null, which is why every notify and channel call checks it
     * first.
     */
    private NotificationManager mNotificationManager;
    /**
     * Static, so one counter is shared by every instance in the process; it supplies notification
     * IDs below Android O only.
     */
    private static int mNotificationConnect = 0;


    @Override
    public void onCreate()
    {
        super.onCreate();
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from API 26. The channel ID is the package name, which must match
        // the setChannelId call in sendNotification or notifications there are not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getApplicationContext().getPackageName(),
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();

        Log.d(TAG, "onMessageReceived(): msg :" + data);

        try {
            // Member info is read before the checks below so that a logic failure lands in the
            // catch and drops the message.
            UserAuthenticateLogic userAuthenticateLogic = AbstractLogic.getLogic(UserAuthenticateLogic.class);
            MemberInfoDto memberInfoDto = userAuthenticateLogic.getMemberInfo();

            //Notificationに入る情報や設定によって受ける受けないのチェック
            //1.おしらせてんぷれーとの空文字
            if(StringUtil.isNullOrWhiteSpace(data.get("message"))){
                return;
            }else{
                //2.プッシュリマインダの設定による受ける受けないのチェック
                int pushReminderCheck = getResources().getInteger(R.integer.push_message);
                // push_message is an integer resource fixed at build time; any value other than 1
                // turns off all push handling.
                if(pushReminderCheck != 1){
                    return;
                }else{
                    //3.リモート認証後の設定
                    if(memberInfoDto == null){
                        // With no member info, which the check ties to remote authentication, the
                        // message produces neither a dialog nor a notification.
                        return;
                    }
                }
            }
        } catch (ABVException e) {
            // A failure in the logic layer is logged and the message is dropped.
            Logger.e(TAG, e.toString());
            return;
        }

        if(AppUtil.isAppForground(this)){
            // While either preference flag is set, a foreground push is discarded outright rather
            // than queued or sent as a notification.
            if(SeePreferenceHelper.getInstance().isCalling() || SeePreferenceHelper.getInstance().isPushArrived())
                return;

            Intent intent = new Intent(this, ShowPushMessageDailogActivity.class);
            // NEW_TASK is required because a Service, not an Activity, is starting this activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The four raw payload fields are passed through unchanged; a key absent from the
            // payload becomes a null extra.
            intent.putExtra( "message", data.get( "message" ) );
            intent.putExtra( "data", data.get( "data" ) );
            intent.putExtra( "projectId", data.get( "projectId" ) );
            intent.putExtra( "shareKey", data.get( "shareKey" ) );
            startActivity(intent);
            return;
        }

        sendNotification(data);
    }

    private void sendNotification(Map<String, String> msg) {

        HashMap<String, String> seeData = getSeeDataMap(msg);
        Intent intent;
        // A reader build opens the repository content through a deep link when a share key exists,
        // and the splash screen otherwise.
        if(ABVEnvironment.getInstance().isReader){
            String repositoryUrl = getDownloadUrlByShareKey(msg.get( "shareKey" ));
            if(repositoryUrl == null){
                intent = new Intent();
                intent.setClassName(getApplicationContext(), SplashScreenActivity.class.getName());
            }else {

                intent = new Intent(Intent.ACTION_VIEW);

                Uri.Builder data = new Uri.Builder();
                data.scheme(getString(R.string.scheme_url));
                data.authority("abook");

                data.appendQueryParameter("url", repositoryUrl);
                data.appendQueryParameter("password", "0");
                data.appendQueryParameter("message", msg.get( "message" ));

                intent.setData(data.build());
            }
        }else {
            intent = new Intent();

            // The "data" extra is added only when it parsed into six fields; projectId and message
            // are added only when projectId is present.
            if (seeData != null) {
                intent.putExtra("data", msg.get("data"));
            }
            if (msg.get("projectId") != null) {
                intent.putExtra("projectId", msg.get("projectId"));
                intent.putExtra("message", msg.get("message"));
            }
            intent.setClassName(getApplicationContext(), SplashScreenActivity.class.getName());
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Current millis truncated to int serves as both the notification ID and the request
            // code, so each notification gets its own PendingIntent and does not replace an
            // earlier one.
            int notificationId = (int)System.currentTimeMillis();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder = getNotificationBuilder(pendingIntent, msg, seeData)
                    .setChannelId(getApplicationContext().getPackageName());
            Notification notification = builder.build();

            if (mNotificationManager != null) {
                mNotificationManager.notify(notificationId, notification);
            }
        }else {
            // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications on this path share
            // one PendingIntent, whose extras are refreshed to the latest message.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder = getNotificationBuilder(pendingIntent, msg, seeData);

            Notification notification;
            // Below API 17 the older getNotification call is used instead of build.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
                notification = builder.getNotification();
            } else {
                notification = builder.build();
            }
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            //通信が接続するたびに一つ増やす処理：1000まで使用後、通信IDリセットされる。
            mNotificationConnect = (mNotificationConnect + 1) % 1000;

            if (mNotificationManager != null) {
                mNotificationManager.notify(mNotificationConnect, notification);
            }
        }

    }

    private Notification.Builder getNotificationBuilder(PendingIntent pendingIntent,
                                                        Map<String, String> msg,
                                                        HashMap<String, String> seeData){
        // DEFAULT_ALL enables the default sound, vibration and lights. The builder has no channel,
        // so on Android O and later the caller must add one.
        Notification.Builder builder = new Notification.Builder(this)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.icon)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getMessage(msg.get("message"), seeData))
                .setContentIntent(pendingIntent);
        return builder;
    }

    private HashMap<String, String> getSeeDataMap(Map<String, String> msg){

        String seeRoomInfo = msg.get("data");
        // Payload fields in order: room number, meeting ID, room type, owner name, push status,
        // send time.
        if(!StringUtil.isNullOrEmpty(seeRoomInfo)) {
            // Limit 0 drops trailing empty strings, so "1,2,3,4,5," splits into 5 parts and yields
            // null, the same as any count other than 6.
            String[] seeRoomData = seeRoomInfo.split(",", 0);
            int length = seeRoomData.length;
            //roomNumber,meetingId,seeRoomType, 6: roomOwnerName,pushStatus,push sent time
            if(length == 6){
                HashMap<String, String> seeDataMap = new HashMap();
                String[] keyArray = new String[]{
                        "seeRoomNumber",
                        "meetingId",
                        "seeRoomType",
                        "userName",
                        "pushStatus",
                        "pushSendTime"
                };

                // Example: "101,55,1,X,0,T" maps seeRoomNumber=101, meetingId=55, seeRoomType=1,
                // userName=X, pushStatus=0, pushSendTime=T.
                for( int i = 0; i < seeRoomData.length; i++)
                {
                    seeDataMap.put(keyArray[i], seeRoomData[i]);
                }

                return seeDataMap;
            }
        }

        return null;
    }

    private String getMessage(String message, Map<String, String> seeData){
        // The payload text is replaced only in see mode when the data parsed; in every other case
        // the original message is returned.
        if(ABVEnvironment.getInstance().isSeeMode) {
            if (seeData != null) {
                String userName = seeData.get("userName");
                String roomType = seeData.get("seeRoomType");
                String remoteTimeZoneID = TimeZone.getTimeZone("GMT").getID();
                String pattern = "yyyy-MM-dd HH:mm:ss";
                // The send time is parsed as GMT with this pattern and then re-formatted in the
                // device's local zone as yyyy/MM/dd HH:mm.
                Date pushSendTime = DateTimeUtil.toDate(seeData.get("pushSendTime"), remoteTimeZoneID, pattern);
                String pushStatus = seeData.get("pushStatus");
                String date = DateTimeUtil.toStringInTimeZone(pushSendTime, "yyyy/MM/dd HH:mm", DateTimeUtil.getLocalTimeZone());

                String strRoomType = "";
                // Room type 1 maps to the video label, 2 to the voice label, and any other number
                // to an empty string.
                if (Integer.valueOf(roomType) == 1) {
                    strRoomType = getString(R.string.video);
                } else if (Integer.valueOf(roomType) == 2) {
                    strRoomType = getString(R.string.voice);
                }

                String return_string = "";
                // Status "0" builds the owner/time/room-type message, "1" the call request, and
                // every other value the owner join request.
                if (pushStatus.equals("0")) {
                    return_string = String.format(getResources().getString(R.string.see_push_message), userName, date, strRoomType);
                    return return_string;
                } else if (pushStatus.equals("1")) {
                    return_string = String.format(getString(R.string.control_center_request_call), date);
                    return return_string;
                } else {
                    return_string = String.format(getString(R.string.control_center_room_owner_join_request), date);
                    return return_string;
                }
            }
        }
        return message;
    }

    private String getDownloadUrlByShareKey(String shareKey) {
        // A null or empty share key returns null, which sends the reader path to the splash
        // screen.
        if (!StringUtil.isNullOrEmpty(shareKey)){
            return "https://" + getString(R.string.repository_fqdn) + "/" + shareKey;
        }
        return null;
    }
}
