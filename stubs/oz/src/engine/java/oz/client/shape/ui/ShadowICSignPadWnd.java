/*
 * Stand-in for the report viewer's native engine: the natives of the given ICSignPadWnd. The pad
 * opens as a dialog (SIGNMODE_DIALOG) keeping its ratio; the engine lays the sign area out, keeps
 * the sign rectangles, turns path data into paths and takes the sign as the field's value.
 */
package oz.client.shape.ui;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import oz.util.OZPathSkia;

@Implements(value = ICSignPadWnd.class, isInAndroidSdk = false)
public class ShadowICSignPadWnd extends ShadowOZInputComponent {

	@RealObject
	ICSignPadWnd realPad;
	private final RectF m_realSignRect = new RectF();
	private final RectF m_signPadRect = new RectF();

	@Implementation
	protected void nativeOnImageData(String pathData) {
		if (field != null) {
			engine.setValue(field, pathData);
		}
	}

	@Implementation
	protected void nativeOnImageBitmap(Bitmap bitmap) {
		if (field != null) {
			engine.onSignBitmap(field, bitmap);
		}
	}

	@Implementation
	protected void nativeOnUpdateICSignPad() {
		if (field != null) {
			engine.commit(field);
		}
	}

	/** The pad's window closed: the component is no longer the page's open one. */
	@Implementation
	protected void nativeSetTouch(boolean isSet) {
		if (!isSet && realPad.getOpenDialogComponent() == realPad) {
			realPad.post(new Runnable() {
				public void run() {
					if (realPad.getOpenDialogComponent() == realPad) {
						realPad.closeInputComponentDialog();
					}
				}
			});
		}
	}

	@Implementation
	protected ICSignPadWnd[] nativeGetSignGroup() {
		return field != null ? engine.signGroup(field) : new ICSignPadWnd[]{realPad};
	}

	@Implementation
	protected ICSignPadWnd[] nativeGetSignGroupSort() {
		return nativeGetSignGroup();
	}

	/** Bounds of what was signed, in sign units; the pad changes it in place. */
	@Implementation
	protected RectF nativeGetRealSignRect() {
		return m_realSignRect;
	}

	@Implementation
	protected RectF nativeGetSignPadRect() {
		return m_signPadRect;
	}

	@Implementation
	protected boolean nativeIsEmptySign() {
		return !realPad.hasSignPathData();
	}

	/** The sign area is width x height: each pad of the group gets its ratio's largest share, centred. */
	@Implementation
	protected void nativeSetSignPadLayoutSize(float width, float height) {
		ICSignPadWnd[] group = nativeGetSignGroup();
		float each = width / group.length;
		for (int i = 0; i < group.length; i++) {
			ICSignPadWnd pad = group[i];
			float sw = Math.max(pad.getSignOriginalWidth(), 1), sh = Math.max(pad.getSignOriginalHeight(), 1);
			float scale = Math.min(each / sw, height / sh);
			float w = sw * scale, h = sh * scale;
			pad.setGroupPadRect(i * each + (each - w) / 2, (height - h) / 2, w, h);
		}
	}

	@Implementation
	protected void nativeUpdatePath(String path, OZPathSkia outPath, boolean isSameRatio, float scaleX, float scaleY,
			float positionX, float positionY, float toScaleFactorSize, boolean isShow) {
		if (path != null) {
			OZStandInEngine.fillPath(outPath, path, scaleX, scaleY);
		}
	}

	@Implementation
	protected void nativeUpdatePathKeyPadPressureStrokeWidth(String path, OZPathSkia outPath, float penThick, boolean isRatio) {
		OZStandInEngine.fillPath(outPath, path, 1f, 1f);
	}

	@Implementation
	protected String nativeMakeFitToFrame(String pathData, int paddingWidth, int paddingHeight) {
		return pathData;
	}

	@Implementation
	protected int nativeGetGuideLineShapeType() {
		return 1;
	}
}
