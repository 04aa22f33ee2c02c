/*
 * Device stand-in: what is on the screen. Lists the app's windows (the top activity's window, then its
 * dialogs and popup windows, as the window manager holds them), prints their visible views, finds a
 * view by id name, text or class for the commands, and draws the windows into a PNG screenshot.
 */
package jp.ralnovio.stubs.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

final class Screen {

    /** One window of the app: its root view and its window attributes. */
    static final class Window {
        final View root;
        final WindowManager.LayoutParams params;

        Window(View root, WindowManager.LayoutParams params) {
            this.root = root;
            this.params = params;
        }

        boolean isActivity() {
            return params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        }
    }

    private static final String[] BUTTON_NAMES = {"positive", "negative", "neutral"};

    private final PrintStream out;
    private int toastCount;

    Screen(PrintStream out) {
        this.out = out;
    }

    // ---- windows -------------------------------------------------------------------------------

    /**
     * The windows on the screen, bottom first: the top activity's window and the windows that belong
     * to it or to no activity (dialogs, popup windows). Windows of activities below are hidden.
     */
    List<Window> windows(Activity top, List<Activity> all) {
        List<Window> list = new ArrayList<>();
        for (Window w : windowsOn(Display.DEFAULT_DISPLAY)) {
            Activity owner = owner(w.root, w.params, all);
            // Only the top activity's own window is kept, and any window that belongs to no
            // activity but is an activity's base window is dropped. On a device, an activity below
            // a translucent or dialog-themed top activity still shows through; here it is left out
            // of both the listing and the screenshot.
            if (owner == null ? w.params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION : owner != top) {
                continue;
            }
            list.add(w);
        }
        // stable: activity windows first, then by window type, then in the order they were added
        List<Window> sorted = new ArrayList<>(list);
        Collections.sort(sorted, (a, b) -> Integer.compare(a.params.type, b.params.type));
        return sorted;
    }

    /** The visible windows on a display, in the order they were added. */
    List<Window> windowsOn(int displayId) {
        List<Window> list = new ArrayList<>();
        List<ViewRootImpl> roots = new ArrayList<>();
        List<WindowManager.LayoutParams> params = new ArrayList<>();
        try {
            Object global = WindowManagerGlobal.getInstance();
            for (Object root : asList(field(global, "mRoots"))) {
                roots.add((ViewRootImpl) root);
            }
            for (Object p : asList(field(global, "mParams"))) {
                params.add((WindowManager.LayoutParams) p);
            }
        } catch (ReflectiveOperationException e) {
            out.println("[device] cannot read the window list: " + e);
            return list;
        }
        for (int i = 0; i < roots.size() && i < params.size(); i++) {
            View root = roots.get(i).getView();
            if (root != null && root.getVisibility() == View.VISIBLE && roots.get(i).getDisplayId() == displayId) {
                list.add(new Window(root, params.get(i)));
            }
        }
        return list;
    }

    private static Activity owner(View root, WindowManager.LayoutParams p, List<Activity> all) {
        for (Activity a : all) {
            View decor = a.getWindow().getDecorView();
            if (decor == root || (p.token != null
                    && (p.token == a.getActivityToken() || p.token == decor.getWindowToken()))) {
                return a;
            }
        }
        return null;
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static List<?> asList(Object value) {
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            Collections.addAll(list, (Object[]) value);
            return list;
        }
        return new ArrayList<>((List<?>) value);
    }

    static Dialog dialogOf(View root) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getWindow() != null && d.getWindow().peekDecorView() == root) {
                return d;
            }
        }
        return null;
    }

    // ---- printing ------------------------------------------------------------------------------

    void print(Activity top, List<Window> windows) {
        if (top == null) {
            out.println("Activity: none (the app shows no activity: the home screen)");
        } else {
            out.println("Activity: " + top.getClass().getName()
                    + (top.getTitle() != null && top.getTitle().length() > 0 ? "  title=" + quote(top.getTitle()) : ""));
        }
        for (Window w : windows) {
            if (!w.isActivity()) {
                Dialog d = dialogOf(w.root);
                out.println(d != null ? "Dialog: " + d.getClass().getName() : "Window: " + windowKind(w.params.type));
            }
            printTree(w.root, 1);
            if (!w.isActivity()) {
                printButtons(dialogOf(w.root));
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            int count = ShadowToast.shownToastCount();
            String text = ShadowToast.getTextOfLatestToast();
            out.println((count != toastCount ? "Toast: " : "Last toast (earlier): ")
                    + (text != null ? quote(text) : "(custom view)"));
            toastCount = count;
        }
    }

    private static String windowKind(int type) {
        if (type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) {
            return "popup (type " + type + ")";
        }
        return "type " + type;
    }

    /** The buttons of an AlertDialog (platform or support library), found by its getButton(int). */
    private void printButtons(Dialog d) {
        if (d == null) {
            return;
        }
        try {
            Method getButton = d.getClass().getMethod("getButton", int.class);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                Object b = getButton.invoke(d, -1 - i);
                if (b instanceof Button && ((Button) b).getVisibility() == View.VISIBLE) {
                    sb.append("  [").append(BUTTON_NAMES[i]).append(' ').append(quote(((Button) b).getText())).append(']');
                }
            }
            if (sb.length() > 0) {
                out.println("  Buttons:" + sb);
            }
        } catch (ReflectiveOperationException e) {
            // not an AlertDialog: its views are listed above
        }
    }

    void printTree(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = describe(v);
        boolean passThrough = v instanceof ViewGroup && line == null;
        if (!passThrough) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            sb.append(className(v));
            if (line != null) {
                sb.append(line);
            }
            out.println(sb);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTree(g.getChildAt(i), passThrough ? depth : depth + 1);
            }
        }
    }

    /** The id, text and state of a view, or null when it has none of them (a plain container). */
    static String describe(View v) {
        StringBuilder sb = new StringBuilder();
        String id = idName(v);
        if (id != null) {
            sb.append(" #").append(id);
        }
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            sb.append(" text=").append(quote(e.getText()));
            if (e.getText().length() == 0 && e.getHint() != null) {
                sb.append(" hint=").append(quote(e.getHint()));
            }
        } else if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                sb.append(' ').append(quote(text));
            }
        }
        if (v instanceof Checkable) {
            sb.append(((Checkable) v).isChecked() ? " [checked]" : " [not checked]");
        }
        if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
            sb.append(" progress=").append(((ProgressBar) v).getProgress()).append('/').append(((ProgressBar) v).getMax());
        }
        if (v instanceof WebView && ((WebView) v).getUrl() != null) {
            sb.append(" url=").append(((WebView) v).getUrl());
        }
        if (v instanceof AdapterView) {
            sb.append(" (").append(((AdapterView<?>) v).getCount()).append(" items)");
        }
        if (!(v instanceof TextView) && v.getContentDescription() != null && v.getContentDescription().length() > 0) {
            sb.append(" desc=").append(quote(v.getContentDescription()));
        }
        if (sb.length() == 0) {
            return null;
        }
        if (!v.isEnabled()) {
            sb.append(" (disabled)");
        }
        Rect r = new Rect();
        if (v.getWidth() > 0 && v.getHeight() > 0 && !v.getGlobalVisibleRect(r)) {
            sb.append(" (off screen)");
        }
        return sb.toString();
    }

    static String className(View v) {
        String name = v.getClass().getSimpleName();
        return name.isEmpty() ? v.getClass().getName() : name;
    }

    static String idName(View v) {
        int id = v.getId();
        if (id == View.NO_ID || ((id >>> 24) != 0x01 && (id >>> 24) != 0x7f)) {
            // no id, or one set by code (not in the framework's or the app's resources): nothing to name
            return null;
        }
        try {
            Resources res = v.getResources();
            String name = res.getResourceEntryName(id);
            return "android".equals(res.getResourcePackageName(id)) ? "android:" + name : name;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    static String quote(CharSequence text) {
        String s = String.valueOf(text).replace("\n", "\\n");
        if (s.length() > 100) {
            s = s.substring(0, 97) + "...";
        }
        return "\"" + s + "\"";
    }

    // ---- finding views -------------------------------------------------------------------------

    /**
     * The view a command names: by id name ("startButton", "android:button1", or positive / negative /
     * neutral for a dialog's buttons), else by its text, content description or hint (exact, then
     * ignoring case), else by its class's (or a superclass's) simple name ("PDFPageView", "WebView").
     * "name@2" takes the second match.
     * The top window is searched first; hidden views only where {@code hidden} is true.
     */
    static View find(List<Window> windows, String key) {
        return find(windows, key, false);
    }

    static View find(List<Window> windows, String key, boolean hidden) {
        int index = 1;
        int at = key.lastIndexOf('@');
        if (at > 0 && key.substring(at + 1).matches("\\d+")) {
            index = Integer.parseInt(key.substring(at + 1));
            key = key.substring(0, at);
        }
        for (int i = 0; i < BUTTON_NAMES.length; i++) {
            if (BUTTON_NAMES[i].equals(key)) {
                key = "android:button" + (i + 1);
            }
        }
        for (int pass = 0; pass < 4; pass++) {
            List<View> found = new ArrayList<>();
            for (int w = windows.size() - 1; w >= 0; w--) {
                collect(windows.get(w).root, key, pass, hidden, found);
            }
            if (found.size() >= index) {
                return found.get(index - 1);
            }
        }
        return null;
    }

    private static void collect(View v, String key, int pass, boolean hidden, List<View> found) {
        if (!hidden && v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (matches(v, key, pass)) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), key, pass, hidden, found);
            }
        }
    }

    private static boolean matches(View v, String key, int pass) {
        if (pass == 0) {
            return key.equals(idName(v));
        }
        if (pass == 3) {
            for (Class<?> c = v.getClass(); c != View.class; c = c.getSuperclass()) {
                if (key.equals(c.getSimpleName())) {
                    return true;
                }
            }
            return false;
        }
        List<CharSequence> texts = new ArrayList<>();
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText());
            texts.add(((TextView) v).getHint());
        }
        texts.add(v.getContentDescription());
        for (CharSequence t : texts) {
            if (t == null) {
                continue;
            }
            String s = t.toString().trim();
            if (pass == 1 ? s.equals(key) : s.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    /** Ids and texts a command could name, for the message about an unknown one. */
    static List<String> names(List<Window> windows) {
        List<String> names = new ArrayList<>();
        for (Window w : windows) {
            names(w.root, names);
        }
        return names;
    }

    private static void names(View v, List<String> names) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(v);
        if (id != null && !names.contains(id)) {
            names.add(id);
        } else if (id == null && v instanceof TextView && ((TextView) v).getText().length() > 0
                && (v.isClickable() || v instanceof Button)) {
            names.add(quote(((TextView) v).getText()));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                names(g.getChildAt(i), names);
            }
        }
    }

    /** The middle of the view's visible part, in screen coordinates; null when none of it shows. */
    static Point center(View v) {
        Rect r = new Rect();
        if (!v.getGlobalVisibleRect(r) || r.isEmpty()) {
            return null;
        }
        int[] origin = new int[2];
        v.getRootView().getLocationOnScreen(origin);
        return new Point(origin[0] + r.centerX(), origin[1] + r.centerY());
    }

    // ---- screenshot ----------------------------------------------------------------------------

    /** Draws the windows (bottom first, dimming behind dialogs that ask for it) into a PNG file. */
    static void screenshot(List<Window> windows, int width, int height, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The screenshot shows only the app's windows, drawn over black. A device's screenshot
        // also shows the system bars and whatever lies behind the app.
        canvas.drawColor(Color.BLACK);
        for (Window w : windows) {
            View root = w.root;
            if (root.getWidth() <= 0 || root.getHeight() <= 0) {
                continue;
            }
            if ((w.params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(255 * w.params.dimAmount), 0, 0, 0));
            }
            int[] origin = new int[2];
            root.getLocationOnScreen(origin);
            canvas.save();
            canvas.translate(origin[0], origin[1]);
            root.draw(canvas);
            canvas.restore();
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), pixels, 0, bitmap.getWidth());
        bitmap.recycle();
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        ImageIO.write(image, "png", file);
    }
}
