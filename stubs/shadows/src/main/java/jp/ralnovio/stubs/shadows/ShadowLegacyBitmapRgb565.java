/*
 * Stand-in for the pixel copy of RGB_565 bitmaps under Robolectric's default (legacy) graphics: Robolectric's
 * legacy Bitmap shadow copies pixels from a buffer only for 4 bytes per pixel, while 001's USB camera preview
 * (com.mb.usb.component.sampleview.SurfacePreView) copies each RGB565 frame of the frame converter into an
 * RGB_565 bitmap. This shadow extends the legacy one by that copy: 2 bytes a pixel, in the device's (little
 * endian) order, as Android keeps RGB_565 pixels; every other call is the legacy shadow's. Native graphics
 * (where the platform has the runtime) keep Robolectric's native Bitmap shadow: the picker chooses by mode.
 */
package jp.ralnovio.stubs.shadows;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@Implements(value = Bitmap.class, isInAndroidSdk = false, shadowPicker = ShadowLegacyBitmapRgb565.Picker.class)
public class ShadowLegacyBitmapRgb565 extends ShadowLegacyBitmap {

    @Implementation
    @Override
    protected void copyPixelsFromBuffer(Buffer src) {
        if (getConfig() != Bitmap.Config.RGB_565 || !(src instanceof ByteBuffer) || isRecycled()) {
            super.copyPixelsFromBuffer(src);
            return;
        }
        ByteBuffer bytes = (ByteBuffer) src;
        int width = getWidth();
        int height = getHeight();
        if (bytes.remaining() < width * height * 2) {
            throw new RuntimeException("Buffer not large enough for pixels");
        }
        int[] colors = new int[width * height];
        int at = bytes.position();
        for (int i = 0; i < colors.length; i++, at += 2) {
            int p = (bytes.get(at) & 0xff) | (bytes.get(at + 1) & 0xff) << 8;
            colors[i] = 0xff000000 | (p >> 11 & 0x1f) << 19 | (p >> 5 & 0x3f) << 10 | (p & 0x1f) << 3;
        }
        bytes.position(at);
        // as on a device, the copy needs no mutable bitmap: the legacy shadow's own setter without that check
        ReflectionHelpers.callInstanceMethod(ShadowLegacyBitmap.class, this, "setPixelsInternal",
                ClassParameter.from(int[].class, colors), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, width),
                ClassParameter.from(int.class, height));
    }

    /** legacy graphics: this shadow; native graphics: Robolectric's native one */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowLegacyBitmapRgb565.class, ShadowNativeBitmap.class);
        }
    }
}
