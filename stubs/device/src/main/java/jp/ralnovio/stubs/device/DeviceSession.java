/*
 * Device stand-in: the Robolectric "test" that is the device session. Robolectric sets up the sandbox
 * from the class path (manifest, resources and robolectric.properties of the app module's tests) in the
 * graphics mode DeviceMain chose (native where the platform has the native runtime, so that screenshots
 * show the real drawing). The Application is created lazily, by the Device, so that an Application that
 * throws is reported and the session goes on.
 */
package jp.ralnovio.stubs.device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {DeviceInstrumentation.class, DeviceVideoView.class})
public class DeviceSession {

    @Test
    public void run() throws Exception {
        new Device().run();
    }
}
