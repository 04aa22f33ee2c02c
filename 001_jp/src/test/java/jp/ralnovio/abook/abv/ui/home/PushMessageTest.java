package jp.ralnovio.abook.abv.ui.home;

import static jp.ralnovio.abook.abv.ui.home.HomeTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.ralnovio.abook.abv.cl.push.ABVFcmListenerService;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ShowPushMessageDailogActivity;
import jp.ralnovio.abook.abv.ui.home.activity.SplashScreenActivity;

/**
 * J15: a push message reaches the app's push service as the push host delivers it. With the app in
 * front it opens the push message screen, whose dialog shows the text; with the app in the
 * background it becomes a notification that opens the app at its start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void pushShownInFrontAndNotifiedInBackground() throws Exception {
        HomeTestSupport.startAtHome();
        Application app = RuntimeEnvironment.getApplication();

        push("明日は棚卸しです");
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowPushMessageDailogActivity.class.getName(), shown.getComponent().getClassName());
        ShowPushMessageDailogActivity screen = Robolectric.buildActivity(ShowPushMessageDailogActivity.class, shown).setup().get();
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("明日は棚卸しです", ((TextView) dialog.findViewById(R.id.main_text)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(screen.isFinishing());

        // the app in the background: a notification that starts the app
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        push("資料を更新しました");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("資料を更新しました", shadowOf(notification).getContentText().toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** Delivers a push as the push host does: a start of the push service with the data as extras. */
    private static void push(String message) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.putExtra("message", message);
        Robolectric.buildService(ABVFcmListenerService.class, intent).create().startCommand(0, 1);
        idle(100);
    }
}
