package com.mb.gui.pref;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.preference.Preference;

import com.mb.api.VideoPhone;
import com.mb.config.MBVoipGlobalDB;
import com.mb.mediaengine.MBCameraParams;
import com.mb.mediaengine.MediaEngineVideoWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import jp.ralnovio.abook.abv.launcher.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J22: the call settings screens open from the top screen, a changed value is checked, stored and
 * reaches the engine's configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsTest {

    @Test
    public void videoSettingChangedReachesEngine() {
        Application app = RuntimeEnvironment.getApplication();
        // the device's two cameras, offered as the resolution choices
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // the call service sets up the settings store before any call (VoipService.onCreate)
        MBVoipGlobalDB.init(app);

        Preferences_Main main = Robolectric.buildActivity(Preferences_Main.class).setup().get();
        Preference video = main.findPreference(app.getString(R.string.key_video_setting));
        video.getOnPreferenceClickListener().onPreferenceClick(video);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Preferences_Video.class.getName(), next.getComponent().getClassName());

        Preferences_Video screen = Robolectric.buildActivity(Preferences_Video.class, next).setup().get();
        Preference framerate = screen.findPreference(app.getString(R.string.key_framerate));
        Preference bitrate = screen.findPreference(app.getString(R.string.key_bitrate));
        // a number is accepted and shown, text is refused
        assertTrue(screen.onPreferenceChange(framerate, "20"));
        ((android.preference.ListPreference) framerate).setValue("20");
        assertEquals("20", framerate.getSummary());
        assertFalse(screen.onPreferenceChange(bitrate, "fast"));
        assertEquals(20, MBVoipGlobalDB.getFramerate());

        // the engine takes the stored settings when the call service restarts it
        assertEquals(0, MediaEngineVideoWrapper.setVideoCodecParameter());
        MBCameraParams params = new MBCameraParams();
        assertEquals(0, VideoPhone.getCameraParams(params));
        assertEquals(20, params.framerate);
        assertEquals(640, params.width);
    }
}
