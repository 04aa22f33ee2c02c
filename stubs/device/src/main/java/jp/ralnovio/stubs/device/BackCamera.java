/*
 * Device stand-in: the device's back camera (setting device.camera=<picture file>). The device reports one
 * camera, id 0, facing back (Camera.getNumberOfCameras, getCameraInfo; PackageManager's camera features), and the
 * camera sees the picture: each preview frame is the picture (ShadowPictureCamera, in stubs/shadows). The
 * picture is read with the JDK's ImageIO (PNG, JPEG, GIF, BMP), whatever the graphics mode. As the device's
 * window system, it also gives each SurfaceView on the screen its surface, where a camera preview goes:
 * created and sized to the view when the view is laid out (changed again when its size changes), destroyed
 * when the view leaves the screen or its activity stops.
 */
package jp.ralnovio.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import jp.ralnovio.stubs.shadows.ShadowPictureCamera;

final class BackCamera implements Application.ActivityLifecycleCallbacks {
    /** SurfaceViews that have their surface, with its size */
    private final Map<SurfaceView, Point> surfaces = new WeakHashMap<>();
    private final Set<Activity> watched = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<Activity> started = Collections.newSetFromMap(new WeakHashMap<>());

    /** With a picture file (the device.camera setting, none when empty): the back camera that sees it. */
    static void install(Application app, String setting, PrintStream out) {
        if (setting.isEmpty()) {
            return;
        }
        File file = new File(setting);
        BufferedImage picture;
        try {
            picture = ImageIO.read(file);
        } catch (IOException e) {
            picture = null;
        }
        if (picture == null) {
            out.println("[device] device.camera: " + file + " is no picture that can be read; the device has no camera");
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 0; // its sensor upright in the screen's natural orientation
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowPictureCamera.install(picture);
        app.registerActivityLifecycleCallbacks(new BackCamera());
        out.println("[device] back camera: it sees " + file + " (" + picture.getWidth() + "x" + picture.getHeight() + ")");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started.add(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (watched.add(activity)) {
            activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> update(activity));
        }
        // started again without a new layout: its views get their surfaces back
        activity.getWindow().getDecorView().post(() -> update(activity));
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started.remove(activity);
        update(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        onActivityStopped(activity);
        watched.remove(activity);
    }

    /** Surfaces for the SurfaceViews shown in the activity's window while it is started; none for the others. */
    private void update(Activity activity) {
        View root = activity.getWindow().getDecorView();
        boolean shown = started.contains(activity);
        for (SurfaceView view : new ArrayList<>(surfaces.keySet())) {
            if (!view.isAttachedToWindow() || view.getRootView() == root && (!shown || !view.isShown())) {
                destroy(view);
            }
        }
        if (shown) {
            visit(root);
        }
    }

    private void visit(View v) {
        if (v instanceof SurfaceView && !(v instanceof VideoView)) { // a VideoView's: see DeviceVideoView
            SurfaceView view = (SurfaceView) v;
            Point size = new Point(view.getWidth(), view.getHeight());
            Point had = surfaces.get(view);
            if (view.isShown() && size.x > 0 && size.y > 0 && !size.equals(had)) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
                surfaces.put(view, size);
                if (had == null) {
                    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                        callback.surfaceCreated(holder);
                    }
                }
                holder.emitSurfaceChanged(PixelFormat.RGBX_8888, size.x, size.y);
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                visit(group.getChildAt(i));
            }
        }
    }

    private void destroy(SurfaceView view) {
        surfaces.remove(view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
