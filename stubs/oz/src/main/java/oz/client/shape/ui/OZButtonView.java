/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the pressed look of
 * a button component, laid over its rectangle for a moment.
 */
package oz.client.shape.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

public class OZButtonView extends View {

	private static final long SHOW_TIME = 150;
	private final RectF m_rect = new RectF();

	public OZButtonView(Context context) {
		super(context);
	}

	/** The button's rectangle; the view covers it inside the button and removes itself after a moment. */
	public void setRect(float left, float top, float right, float bottom) {
		m_rect.set(left, top, right, bottom);
		setLayoutParams(new android.widget.AbsoluteLayout.LayoutParams((int) m_rect.width(), (int) m_rect.height(), 0, 0));
		postDelayed(new Runnable() {
			public void run() {
				if (getParent() instanceof android.view.ViewGroup) {
					((android.view.ViewGroup) getParent()).removeView(OZButtonView.this);
				}
			}
		}, SHOW_TIME);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.argb(64, 0, 0, 0));
	}
}
