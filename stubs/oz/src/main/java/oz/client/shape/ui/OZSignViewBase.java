/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the base of the
 * sign view. It keeps the sizes the sign is drawn at and writes each touch point into the pad's
 * path data, in the form "M<x> <y> #<extra hex> L<x> <y> #<extra hex> ..." with coordinates in
 * sign units (three decimals). The extra bytes carry the pen pressure (0..255) and, for the first
 * point of a stroke, the hundredths of a second since the stroke's whole second.
 */
package oz.client.shape.ui;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import java.util.Locale;

import oz.util.OZPathSkia;

public class OZSignViewBase extends View {

	private final ICSignPadWnd m_parent;
	private final RectF m_originalSize;
	private final RectF m_compSize;

	public OZSignViewBase(Context context, ICSignPadWnd parent, float originalWidth, float originalHeight) {
		super(context);
		m_parent = parent;
		m_originalSize = new RectF(0, 0, originalWidth, originalHeight);
		m_compSize = new RectF(0, 0, parent.getCompOriginalWidth(), parent.getCompOriginalHeight());
	}

	public ICSignPadWnd getICParent() {
		return m_parent;
	}

	/** The size the sign is stored in; callers may change it in place. */
	public RectF getOriginalSize() {
		return m_originalSize;
	}

	/** The component's size on the paper; callers may change it in place. */
	public RectF getCompSize() {
		return m_compSize;
	}

	public void setOriginalSize(int left, int top, int right, int bottom) {
		m_originalSize.set(left, top, right, bottom);
	}

	/** Takes the size from an updated path's bounds; no path leaves the size as it is. */
	public void setOriginalSizeFromUpdatePath(OZPathSkia path) {
		if (path != null && !path.isEmpty()) {
			RectF bounds = new RectF();
			path.computeBounds(bounds, true);
			m_originalSize.set(0, 0, Math.max(bounds.right, 1), Math.max(bounds.bottom, 1));
		}
	}

	public void appendPointWithExtra(String command, PointF point, byte[] extra) {
		StringBuffer data = m_parent.getSignPathData();
		synchronized (data) {
			data.append(command)
				.append(String.format(Locale.ENGLISH, "%.3f %.3f ", point.x, point.y));
			if (extra != null && extra.length > 0) {
				data.append('#');
				for (byte b : extra) {
					data.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
				}
				data.append(' ');
			}
		}
	}

	/** Appends a point with its pressure byte; returns the time it was taken. */
	public long appendPointWithExtra_1Byte(String command, PointF point, float pressure, long startTime) {
		long now = System.currentTimeMillis();
		appendPointWithExtra(command, point, getExtra_1Bytes(now, pressure, startTime));
		return now;
	}

	public byte[] getExtra_1Bytes(long time, float pressure, long startTime) {
		return new byte[]{pressureByte(pressure)};
	}

	public byte[] getExtra_2Bytes(long time, float pressure, long startTime) {
		return new byte[]{pressureByte(pressure), (byte) Math.max(0, Math.min(99, (time - startTime) / 10))};
	}

	/** A stroke ended: the data so far becomes the pad's last complete data. */
	public void appendEnd() {
		StringBuffer data = m_parent.getSignPathData();
		StringBuffer last = m_parent.getSignPathLastData();
		synchronized (data) {
			last.setLength(0);
			last.append(data);
		}
	}

	private static byte pressureByte(float pressure) {
		return (byte) Math.round(Math.max(0f, Math.min(1f, pressure)) * 255);
	}
}
