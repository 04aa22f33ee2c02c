package com.mb.gui.pref;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.mb.api.VideoPhone;
import com.mb.config.MBVoipGlobalDB;
import com.mb.config.VoipConfig;
import com.mb.mediaengine.MBCameraParams;
import com.mb.mediaengine.MediaEngineVideoWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.dto.MemberInfoDto;
import jp.ralnovio.abook.abv.launcher.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * J22: the call settings screens open from the top screen; a value chosen there is shown, stored and
 * reaches the engine's configuration; an emptied number is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsTest {

    @Test
    public void videoSettingChangedReachesEngine() {
        Application app = RuntimeEnvironment.getApplication();
        // the settings store, as VoipService.onCreate sets it up
        MBVoipGlobalDB.init(app);

        Preferences_Main main = Robolectric.buildActivity(Preferences_Main.class).setup().get();
        tap(main, main.findPreference(app.getString(R.string.key_video_setting)));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Preferences_Video.class.getName(), next.getComponent().getClassName());

        Preferences_Video screen = Robolectric.buildActivity(Preferences_Video.class, next).setup().get();
        ListPreference framerate = (ListPreference) screen.findPreference(app.getString(R.string.key_framerate));
        tap(screen, framerate).getListView().performItemClick(null, framerate.findIndexOfValue("20"), 0);
        // (the list posts its close to the dialog's window, unattached here)
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals("20", framerate.getSummary());

        EditTextPreference request = (EditTextPreference) screen.findPreference(app.getString(R.string.key_iframe_request));
        AlertDialog edit = tap(screen, request);
        request.getEditText().setText("");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, MBVoipGlobalDB.getIFrameRequest());

        // the engine's setup (when the call service restarts it) takes the stored rate
        MediaEngineVideoWrapper.setVideoCodecParameter();
        MBCameraParams params = new MBCameraParams();
        VideoPhone.getCameraParams(params);
        assertEquals(20, params.framerate);
    }

    @Test
    @Config(shadows = CallSettingsTest.EngineConfig.class)
    public void sipPasswordReachesEngine() {
        Application app = RuntimeEnvironment.getApplication();
        MBVoipGlobalDB.init(app);
        // the signed-in user, whose id is the line's user name
        MemberInfoDto member = new MemberInfoDto();
        member.userId = 1001;
        ABVDataCache.getInstance().refreshMemberInfo(member);
        try {
            // the password stored from the SIP settings
            MBVoipGlobalDB.setPassword("secret1");
            // the line's settings, as the call service applies them when it restarts
            VoipConfig.updateConfig();
            assertEquals("1001", EngineConfig.params.get("user_name"));
            assertEquals("secret1", EngineConfig.params.get("user_password"));
        } finally {
            ABVDataCache.getInstance().refreshMemberInfo(null);
        }
    }

    @Test
    @Config(shadows = CallSettingsTest.EngineConfig.class)
    public void audioResourceUncheckedReachesEngine() {
        Application app = RuntimeEnvironment.getApplication();
        MBVoipGlobalDB.init(app);
        Preferences_Audio screen = Robolectric.buildActivity(Preferences_Audio.class).setup().get();
        CheckBoxPreference resource = (CheckBoxPreference) screen.findPreference(app.getString(R.string.key_audio_resource_enable));
        // on by default; the user unchecks it, and the engine is told to use no audio resource
        tap(screen, resource);
        assertFalse(resource.isChecked());
        assertEquals("true", EngineConfig.params.get("non_use_any_audio_resource"));
    }

    /** the engine's configuration: what the app sets through VideoPhone, by key */
    @Implements(className = "com.mb.api.VideoPhone", isInAndroidSdk = false)
    public static class EngineConfig {
        static final Map<String, String> params = new HashMap<String, String>();

        @Implementation
        protected static int jniMBSetVoipConfigParam(int config, String key, String value) {
            params.put(key, value);
            return 0;
        }
    }

    /** taps the row (its position is its order on a flat screen); the dialog it opens */
    private static AlertDialog tap(PreferenceActivity screen, Preference preference) {
        screen.getListView().performItemClick(null, preference.getOrder(), 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
