/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the sideways
 * scrolling area of a scrollable sign pad; signing near its right edge scrolls it on.
 */
package oz.client.shape.ui.view;

import android.content.Context;
import android.widget.HorizontalScrollView;

import oz.client.shape.ui.OZSignView;

public class OZSignpadScrollView extends HorizontalScrollView {

	/** Told the new position after each scroll. */
	public interface ScrollPositionHistoryHorizontal {
		void performhistoryHorizontal(int historyPosition);
	}

	/** The scroll state along one axis. */
	public class ScrollCommand {
		private final boolean m_horizontal;

		ScrollCommand(boolean horizontal) {
			m_horizontal = horizontal;
		}

		public int getCurrentScroll() {
			return m_horizontal ? getScrollX() : getScrollY();
		}
	}

	private final ScrollCommand m_horizontal = new ScrollCommand(true);
	private final ScrollCommand m_vertical = new ScrollCommand(false);
	private ScrollPositionHistoryHorizontal m_history;
	private Runnable m_pending;

	public OZSignpadScrollView(Context context) {
		super(context);
	}

	public void addContent(OZSignView view) {
		addView(view);
	}

	public void setCustomScrollCommandHorizontal(ScrollPositionHistoryHorizontal history) {
		m_history = history;
	}

	public ScrollCommand getHorizontalCommand() {
		return m_horizontal;
	}

	public ScrollCommand getVerticalCommand() {
		return m_vertical;
	}

	/** After delay ms, scrolls on by the given part of the visible width. */
	public void nextScroll(final float widthRatio, int delay, final boolean smooth) {
		cancelScroll();
		m_pending = new Runnable() {
			public void run() {
				m_pending = null;
				int dx = (int) (getWidth() * widthRatio);
				if (smooth) {
					smoothScrollBy(dx, 0);
				} else {
					scrollBy(dx, 0);
				}
				onScrollChanged(m_horizontal);
			}
		};
		postDelayed(m_pending, delay);
	}

	public void cancelScroll() {
		if (m_pending != null) {
			removeCallbacks(m_pending);
			m_pending = null;
		}
	}

	public void onScrollChanged(ScrollCommand command) {
		if (m_history != null && command == m_horizontal) {
			m_history.performhistoryHorizontal(command.getCurrentScroll());
		}
	}
}
