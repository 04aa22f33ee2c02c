/*
 * Device stand-in: Robolectric's Instrumentation shadow, extended so that the device sees each
 * startService / startForegroundService call of the app apart from bindService calls (Robolectric
 * records both in one list). The device then runs the started service (create + onStartCommand).
 */
package jp.ralnovio.stubs.device;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

@Implements(Instrumentation.class)
public class DeviceInstrumentation extends ShadowInstrumentation {

    private static final List<Intent> startedServices = new ArrayList<>();

    @Override
    protected ComponentName startService(Intent intent) {
        synchronized (startedServices) {
            startedServices.add(new Intent(intent));
        }
        return super.startService(intent);
    }

    /** The intents of startService calls since the last call of this method, oldest first. */
    static List<Intent> takeStartedServices() {
        synchronized (startedServices) {
            List<Intent> list = new ArrayList<>(startedServices);
            startedServices.clear();
            return list;
        }
    }
}
