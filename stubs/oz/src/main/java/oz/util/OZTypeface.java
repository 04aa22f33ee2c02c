/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the typeface a
 * component draws its text with on a page canvas.
 */
package oz.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class OZTypeface {

	private final Typeface m_typeface;

	public OZTypeface(Canvas canvas, Typeface typeface) {
		m_typeface = typeface != null ? typeface : Typeface.DEFAULT;
	}

	public Typeface getAndroidTypeface() {
		return m_typeface;
	}

	public void setTypefaceToPaint(Paint paint) {
		paint.setTypeface(m_typeface);
	}
}
