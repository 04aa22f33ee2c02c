/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the paint of the
 * engine's own graphics type (OZPageView.getGraphicType() == 1); here an Android paint.
 */
package oz.util;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

public class OZPaintSkia extends Paint {

	public static OZPaintSkia create() {
		return new OZPaintSkia();
	}

	public void setLinearGradientShader(float x0, float y0, float x1, float y1, int color0, int color1,
			float position0, float position1, Shader.TileMode mode) {
		setShader(new LinearGradient(x0, y0, x1, y1, new int[]{color0, color1}, new float[]{position0, position1}, mode));
	}
}
