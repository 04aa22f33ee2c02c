/*
 * Robolectric tests of the monitor app: MainActivity launched with or without a "packageName"
 * extra, its start and stop buttons, MonitorService relaunching a target that stays in the
 * background, MonitorRecevier's on and off broadcasts, and MonitorApplication restarting
 * monitoring from a stored flag. The components share state through MonitorPreferenceUtil on the
 * Robolectric application. Some tests seed that state before building a component. Results are
 * read from views, preferences, the latest toast and the shadow application's queues of started
 * and stopped services and activities.
 */
package jp.ralnovio.monitorservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MonitorAppTest {
    /**
     * Passed as the launch extra and expected as the package of the relaunched activity.
     */
    private static final String TARGET = "jp.ralnovio.abook.abv.launcher.android";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A null name leaves the extra out, so the activity starts with no target; setup() runs the
     * lifecycle up to resume, so views and any toast exist on return.
     */
    private MainActivity launch(String packageName) {
        Intent intent = new Intent(app, MainActivity.class);
        if (packageName != null) {
            intent.putExtra("packageName", packageName);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        return controller.setup().get();
    }

    /**
     * The view must be a TextView or the cast throws ClassCastException.
     */
    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchWithPackageNameShowsAndStoresTarget() {
        MainActivity activity = launch(TARGET);
        assertEquals(TARGET, text(activity, R.id.packageName));
        assertEquals(TARGET, MonitorPreferenceUtil.getTargetPackageName(app));
        assertEquals(app.getString(R.string.service_stop), text(activity, R.id.serviceCheckText));
    }

    @Test
    public void startWithoutTargetShowsToastAndStartsNothing() {
        MainActivity activity = launch(null);
        assertEquals(app.getString(R.string.isNotTargetApp), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.startButton).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(MonitorPreferenceUtil.isStartMonitoringService(app));
    }

    @Test
    public void startAndStopSwitchStatusAndService() {
        MainActivity activity = launch(TARGET);
        activity.findViewById(R.id.startButton).performClick();
        assertEquals(app.getString(R.string.service_start), text(activity, R.id.serviceCheckText));
        assertTrue(MonitorPreferenceUtil.isStartMonitoringService(app));
        // getNextStartedService removes the entry it returns, so the stop check below reads a
        // separate queue.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
        assertFalse(activity.findViewById(R.id.startButton).isEnabled());

        activity.findViewById(R.id.stopButton).performClick();
        assertEquals(app.getString(R.string.service_stop), text(activity, R.id.serviceCheckText));
        assertFalse(MonitorPreferenceUtil.isStartMonitoringService(app));
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serviceRelaunchesTargetAfterItStaysInBackground() throws Exception {
        // Seeded before create() so the service starts with monitoring on and the target in the
        // background.
        MonitorPreferenceUtil.setTargetPackageName(app, TARGET);
        MonitorPreferenceUtil.setStartMonitoringFlag(app, true);
        MonitorPreferenceUtil.setTargetAppStatus(app, false);
        ServiceController<MonitorService> controller = Robolectric.buildService(MonitorService.class).create();
        int interval = app.getResources().getInteger(R.integer.monitor_interval);
        int ticks = app.getResources().getInteger(R.integer.background_max_count);
        Intent relaunch = null;
        // Budgets ticks + 3 intervals plus 5000 ms of slack; e.g. interval 1000 and ticks 5 give
        // 1000 * 8 + 5000 = 13000 ms.
        long deadline = System.currentTimeMillis() + (long) interval * (ticks + 3) + 5000;
        while (relaunch == null && System.currentTimeMillis() < deadline) {
            // Each turn lets 200 ms of real time pass and runs main-looper tasks due within the
            // next 200 ms; the loop ends at the first started activity or at the deadline.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            relaunch = shadowOf(app).getNextStartedActivity();
        }
        // Destroyed before the asserts, so the service is torn down even when an assert fails.
        controller.destroy();
        // If no activity started before the deadline, relaunch is still null and this line throws
        // NullPointerException.
        assertEquals(TARGET, relaunch.getComponent().getPackageName());
        assertEquals("jp.ralnovio.abook.abv.ui.home.activity.SplashScreenActivity", relaunch.getComponent().getClassName());
    }

    @Test
    public void receiverRecordsForegroundState() {
        // onReceive is called directly, so these checks cover the receiver's handling without any
        // broadcast dispatch.
        MonitorRecevier receiver = new MonitorRecevier();
        receiver.onReceive(app, new Intent("jp.ralnovio.abook.saas.signage.on"));
        assertTrue(MonitorPreferenceUtil.isTargetForeground(app));
        receiver.onReceive(app, new Intent("jp.ralnovio.abook.saas.signage.off"));
        assertFalse(MonitorPreferenceUtil.isTargetForeground(app));
        // setPackage limits the query to this app's receivers, which checks that the manifest
        // registers MonitorRecevier for the "on" action.
        Intent on = new Intent("jp.ralnovio.abook.saas.signage.on").setPackage(app.getPackageName());
        assertEquals(MonitorRecevier.class.getName(), app.getPackageManager().queryBroadcastReceivers(on, 0).get(0).activityInfo.name);
    }

    @Test
    public void applicationRestartsMonitoringWhenFlagStored() {
        MonitorPreferenceUtil.setStartMonitoringFlag(app, true);
        // The instance initializer calls the protected attachBaseContext, giving the new
        // application a base context before onCreate runs.
        new MonitorApplication() {
            {
                attachBaseContext(app);
            }
        }.onCreate();
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
