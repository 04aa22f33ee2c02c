/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): draws lines of
 * text at the largest size that fits a rectangle (the sign pad's tracing text).
 */
package oz.util;

import android.graphics.Canvas;
import android.graphics.Paint;

public class AutoSizeTextDrawHelper {

	private static final float MAX_TEXT_SIZE = 500f;

	private final Paint m_measure = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** Largest text size at which every line fits the rectangle; 0 without text. */
	public float getTextFullAutoSize(String[] lines, int left, int top, int right, int bottom) {
		return fitSize(m_measure, lines, right - left, bottom - top);
	}

	/** Draws the lines centred, at the fitted size but never below minTextSize (when positive). */
	public void drawTextFullAutoSize(Canvas canvas, Paint paint, String[] lines, int left, int top, int right, int bottom, float minTextSize) {
		if (lines == null || lines.length == 0) {
			return;
		}
		m_measure.set(paint);
		float size = fitSize(m_measure, lines, right - left, bottom - top);
		if (minTextSize > 0 && (size <= 0 || size > minTextSize)) {
			size = minTextSize;
		}
		if (size <= 0) {
			return;
		}
		float old = paint.getTextSize();
		paint.setTextSize(size);
		Paint.FontMetrics fm = paint.getFontMetrics();
		float lineHeight = fm.descent - fm.ascent;
		float y = top + (bottom - top - lineHeight * lines.length) / 2 - fm.ascent;
		for (String line : lines) {
			float x = left + (right - left - paint.measureText(line)) / 2;
			canvas.drawText(line, x, y, paint);
			y += lineHeight;
		}
		paint.setTextSize(old);
	}

	private static float fitSize(Paint paint, String[] lines, int width, int height) {
		if (lines == null || lines.length == 0 || width <= 0 || height <= 0) {
			return 0;
		}
		float low = 0, high = MAX_TEXT_SIZE;
		for (int i = 0; i < 20; i++) {
			float mid = (low + high) / 2;
			if (fits(paint, lines, mid, width, height)) {
				low = mid;
			} else {
				high = mid;
			}
		}
		return low;
	}

	private static boolean fits(Paint paint, String[] lines, float size, int width, int height) {
		paint.setTextSize(size);
		Paint.FontMetrics fm = paint.getFontMetrics();
		if ((fm.descent - fm.ascent) * lines.length > height) {
			return false;
		}
		for (String line : lines) {
			if (paint.measureText(line) > width) {
				return false;
			}
		}
		return true;
	}
}
