/*
 * Device stand-in: the device's VideoView. Robolectric's own VideoView shadow only records what it is told, and
 * its SurfaceView never gets a surface; here Android's own VideoView code runs, and a view given a video has
 * its surface while it is attached to a window, as on a device. VideoView then opens its MediaPlayer (the
 * device's media player, see PlayableMedia): prepared, playing, its length and position, completion when the
 * length has passed on the device's clock, and an error for media the player refuses.
 */
package jp.ralnovio.stubs.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(VideoView.class)
public class DeviceVideoView extends ShadowSurfaceView {

    @RealObject
    private VideoView realView;
    private boolean watched;
    private boolean surface;

    @Implementation
    protected void setVideoURI(Uri uri, Map<String, String> headers) {
        reflector(VideoViewReflector.class, realView).setVideoURI(uri, headers);
        if (!watched) {
            watched = true;
            realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    setSurface(true);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    setSurface(false);
                }
            });
            setSurface(realView.isAttachedToWindow());
        }
    }

    /** Tells the view's surface callbacks (VideoView's own) that its surface was created or destroyed. */
    private void setSurface(boolean created) {
        if (created == surface) {
            return;
        }
        surface = created;
        for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
            if (created) {
                callback.surfaceCreated(getFakeSurfaceHolder());
            } else {
                callback.surfaceDestroyed(getFakeSurfaceHolder());
            }
        }
    }

    @ForType(VideoView.class)
    interface VideoViewReflector {

        @Direct
        void setVideoURI(Uri uri, Map<String, String> headers);
    }
}
