/*
 * Device stand-in: a second display plugged into the device (the device.display2 setting), e.g. an external
 * monitor. It is a display of the given Robolectric qualifiers of the external type, which makes it a
 * presentation display (FLAG_PRESENTATION; DisplayManager lists it under DISPLAY_CATEGORY_PRESENTATION).
 * The windows the app adds on it (e.g. a presentation's) are not on the main screen: each screen print
 * lists them after the main screen and saves their screenshot beside the main one.
 */
package jp.ralnovio.stubs.device;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.view.Display;

import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

final class SecondDisplay {

    private final Screen screen;
    private final PrintStream out;
    private final Display display;

    /** Plugs in a presentation display of the qualifiers (e.g. "w1920dp-h1080dp-land-mdpi"). */
    private SecondDisplay(String qualifiers, Screen screen, PrintStream out) {
        this.screen = screen;
        this.out = out;
        int id = ShadowDisplayManager.addDisplay(qualifiers, Display.TYPE_EXTERNAL);
        display = ((DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE))
                .getDisplay(id);
        out.println("[device] second display plugged in: " + name());
    }

    /** The display of the device.display2 setting's qualifiers; null when it is empty (no second display). */
    static SecondDisplay plugIn(String qualifiers, Screen screen, PrintStream out) {
        return qualifiers.isEmpty() ? null : new SecondDisplay(qualifiers, screen, out);
    }

    private String name() {
        Point size = new Point();
        display.getRealSize(size);
        return "display " + display.getDisplayId() + " (presentation, " + size.x + "x" + size.y + ")";
    }

    /** Prints the windows on the display and saves their screenshot in the file. */
    void show(File screenshot) {
        List<Screen.Window> windows = screen.windowsOn(display.getDisplayId());
        out.println("Second display, " + name() + (windows.isEmpty() ? ": nothing shown" : ":"));
        for (Screen.Window w : windows) {
            screen.printTree(w.root, 1);
        }
        if (windows.isEmpty()) {
            return;
        }
        Point size = new Point();
        display.getRealSize(size);
        try {
            Screen.screenshot(windows, size.x, size.y, screenshot);
            out.println("Screenshot of the second display: " + screenshot.getPath());
        } catch (Throwable t) {
            out.println("[device] no screenshot of the second display: " + t);
        }
    }
}
