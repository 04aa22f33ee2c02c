/*
 * Device stand-in, entry point: runs the app found on the class path (its manifest, resources and
 * robolectric.properties come from the app module's test class path) inside a Robolectric sandbox.
 * JUnitCore runs DeviceSession, whose one "test" is the whole interactive session; commands come on
 * standard input (see Device#help). System properties:
 *   device.out        folder for screenshots, the app's log and its storage, kept across starts (default "out")
 *   device.qualifiers Robolectric qualifiers of the screen, e.g. "w1280dp-h800dp-land-mdpi"
 *   device.quietMs    how long nothing may be pending before a step counts as done (default 400)
 *   device.settleMs   longest time a step may take to settle (default 5000)
 *   device.stepMs     how far the app's clock moves on with each command (default 300)
 *   device.permissions permissions the user has allowed, comma-separated (e.g. "android.permission.CAMERA")
 *   device.usbCamera  true: a USB camera is plugged in (its companion app's stream service serves frames)
 *   device.camera     a picture file (PNG, JPEG): the device has a back camera, and each preview frame is that picture
 *   device.display2   qualifiers of a second display plugged in (a presentation display), e.g. "w1280dp-h720dp-land-mdpi"
 *   robolectric.graphicsMode  NATIVE or LEGACY; by default NATIVE where the pinned native runtime
 *                     (nativeruntime-dist-compat) has a library for this platform, else LEGACY (Robolectric's
 *                     default: screenshots are still written, but may be plain)
 */
package jp.ralnovio.stubs.device;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class DeviceMain {
    /** Robolectric's default graphics mode where no annotation names one (DeviceSession names none) */
    private static final String GRAPHICS_MODE = "robolectric.graphicsMode";

    public static void main(String[] args) {
        // Bound services get their real binder (a Robolectric switch, read when an app binds).
        System.setProperty("robolectric.bindRealServices", "true");
        System.setErr(new PrintStream(new QuietErr(System.err), true));
        if (System.getProperty(GRAPHICS_MODE) == null) {
            String platform = nativePlatform();
            boolean supported = DeviceMain.class.getClassLoader().getResource(
                    "native/" + platform + "/" + System.mapLibraryName("robolectric-nativeruntime")) != null;
            System.setProperty(GRAPHICS_MODE, supported ? "NATIVE" : "LEGACY");
            if (!supported) {
                System.err.println("[device] no native graphics runtime for " + platform
                        + ": legacy graphics, screenshots may be plain");
            }
        }
        Result result = new JUnitCore().run(Request.aClass(DeviceSession.class));
        for (Failure failure : result.getFailures()) {
            System.out.println("[device] the session ended with an error:");
            Failures.print(failure.getException(), 20);
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** This platform as the native runtime names its folders: <os>/<arch>, e.g. linux/x86_64, mac/aarch64. */
    private static String nativePlatform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("linux")) {
            os = "linux";
        } else if (os.startsWith("mac")) {
            os = "mac";
        } else if (os.startsWith("windows")) {
            os = "windows";
        }
        return os + "/" + ("amd64".equals(arch) ? "x86_64" : arch);
    }

    /** Standard error without Robolectric's trace of each broadcast's matching receivers. */
    private static final class QuietErr extends OutputStream {
        private final PrintStream target;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        QuietErr(PrintStream target) {
            this.target = target;
        }

        @Override
        public synchronized void write(int b) {
            line.write(b);
            if (b == '\n') {
                String text = line.toString(StandardCharsets.UTF_8);
                line.reset();
                if (!(text.startsWith("Intent = ") && text.contains("Matching wrappers"))) {
                    target.print(text);
                }
            }
        }

        @Override
        public synchronized void flush() {
            target.flush();
        }
    }
}
