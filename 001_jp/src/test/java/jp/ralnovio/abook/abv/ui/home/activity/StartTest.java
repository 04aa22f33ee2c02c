package jp.ralnovio.abook.abv.ui.home.activity;

import static jp.ralnovio.abook.abv.ui.home.activity.StartTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;

/**
 * J1: the program's start. Robolectric creates ABVApplication from the manifest, whose start runs the
 * Initializer; the launcher (SplashScreenActivity) then opens the login screen when no member is
 * stored, and the home screen when one is.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        StartTestSupport.connectToServer();
    }

    @Test
    public void startWithoutMemberOpensLogin() throws Exception {
        // the application's start filled the environment from the resources and the device
        assertTrue(app() instanceof ABVApplication);
        ABVEnvironment env = ABVEnvironment.getInstance();
        assertTrue(env.isInitialized());
        assertNotNull(env.deviceId);
        assertEquals("1.0.0", env.appVersion);
        assertEquals(app().getFilesDir().getAbsolutePath(), env.rootDirectory);
        assertTrue(env.networkAdapter.isNetworkConnected());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        Intent next = StartTestSupport.nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void startWithMemberOpensHome() throws Exception {
        BlTestEnvironment.login();
        assertFalse(((ABVApplication) app()).isMainActivityCalled());

        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        // after the logo fades out, the main screen (the home screen of the normal edition)
        Intent next = StartTestSupport.nextStarted();
        assertEquals(HomeUIActivity.class.getName(), next.getComponent().getClassName());
        // the home screen sends the app back to the splash unless the splash ran first
        assertTrue(((ABVApplication) app()).isMainActivityCalled());
    }
}
