/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the shade of the
 * image editor's crop tracker, drawn outside (or inside) a rectangle.
 */
package oz.viewer.ui.edit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class TrackerShadeDrawable extends Drawable {

	private final boolean m_outside;
	private final RectF m_rect;
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TrackerShadeDrawable(boolean outside, RectF rect) {
		m_outside = outside;
		m_rect = new RectF(rect);
		m_paint.setColor(Color.argb(96, 0, 0, 0));
	}

	@Override
	public void draw(Canvas canvas) {
		Path path = new Path();
		if (m_outside) {
			path.setFillType(Path.FillType.EVEN_ODD);
			path.addRect(new RectF(getBounds().isEmpty() ? canvas.getClipBounds() : getBounds()), Path.Direction.CW);
		}
		path.addRect(m_rect, Path.Direction.CW);
		canvas.drawPath(path, m_paint);
	}

	@Override
	public void setAlpha(int alpha) {
		m_paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		m_paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
