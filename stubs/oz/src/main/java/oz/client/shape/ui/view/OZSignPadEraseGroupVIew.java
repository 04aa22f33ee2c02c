/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the draw/erase
 * switch of a sign pad. Button 0 is "draw", button 1 "erase"; each has a selected and an
 * unselected look, and the listener learns the new state (true = drawing).
 */
package oz.client.shape.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class OZSignPadEraseGroupVIew extends LinearLayout {

	public interface OZSignPadEraseGroupViewEventListener {
		void onSelected(boolean drawState);
	}

	private final FrameLayout[] m_slots = new FrameLayout[2];
	private final View[][] m_buttons = new View[2][2];
	private OZSignPadEraseGroupViewEventListener m_listener;
	private boolean m_drawState = true;

	public OZSignPadEraseGroupVIew(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		for (int i = 0; i < 2; i++) {
			m_slots[i] = new FrameLayout(context);
			addView(m_slots[i]);
		}
	}

	public void setListener(OZSignPadEraseGroupViewEventListener listener) {
		m_listener = listener;
	}

	public void setButton(final int index, View selected, View unselected) {
		m_buttons[index][0] = selected;
		m_buttons[index][1] = unselected;
		View.OnClickListener click = new View.OnClickListener() {
			public void onClick(View v) {
				boolean draw = index == 0;
				if (draw != m_drawState) {
					m_drawState = draw;
					forceUpdate();
					if (m_listener != null) {
						m_listener.onSelected(draw);
					}
				}
			}
		};
		selected.setOnClickListener(click);
		unselected.setOnClickListener(click);
	}

	/** Shows each button in the look of the current state. */
	public void forceUpdate() {
		for (int i = 0; i < 2; i++) {
			m_slots[i].removeAllViews();
			boolean selected = (i == 0) == m_drawState;
			View button = m_buttons[i][selected ? 0 : 1];
			if (button != null) {
				if (button.getParent() instanceof android.view.ViewGroup) {
					((android.view.ViewGroup) button.getParent()).removeView(button);
				}
				m_slots[i].addView(button);
			}
		}
	}
}
