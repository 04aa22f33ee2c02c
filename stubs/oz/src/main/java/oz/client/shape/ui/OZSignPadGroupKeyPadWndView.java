/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): one sign pad of a
 * group in the keypad-style sign area. It sits at the pad's group rectangle (laid out by the
 * engine after setSignPadLayoutSize) and holds the pad's sign view over a background that marks
 * the pad being signed.
 */
package oz.client.shape.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class OZSignPadGroupKeyPadWndView extends FrameLayout {

	private final ICSignPadWnd m_parent;
	private final View m_background;
	private final OZSignView m_signView;

	public OZSignPadGroupKeyPadWndView(Context context, final ICSignPadWnd parent, float width, float height,
			float signWidth, float signHeight, float scale) {
		super(context);
		m_parent = parent;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) width, (int) height);
		if (parent.getSignGroup().length > 1) {
			lp.leftMargin = (int) parent.getGroupRect().left;
			lp.topMargin = (int) parent.getGroupRect().top;
		} else {
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		setLayoutParams(lp);

		m_background = new View(context) {
			private final Paint m_paint = new Paint();

			@Override
			protected void onDraw(Canvas canvas) {
				canvas.drawColor(Color.WHITE);
				m_paint.setStyle(Paint.Style.STROKE);
				m_paint.setStrokeWidth(parent.isShowThis() ? 4 : 2);
				m_paint.setColor(parent.isShowThis() ? Color.rgb(244, 115, 3) : Color.LTGRAY);
				canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, m_paint);
			}
		};
		addView(m_background, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		m_signView = new OZSignView(context, parent, signWidth, signHeight, width, height);
		addView(m_signView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		parent.setSignView(m_signView);
	}

	public View getBackgroundView() {
		return m_background;
	}

	public ICSignPadWnd getICParent() {
		return m_parent;
	}

	public OZSignView getSignView() {
		return m_signView;
	}
}
