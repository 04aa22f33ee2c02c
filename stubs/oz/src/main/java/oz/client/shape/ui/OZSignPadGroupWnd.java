/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): one sign pad of a
 * group in the zoom-style window, which spans the group's rectangle on the page. The pad takes its
 * share of the window at its place within the group.
 */
package oz.client.shape.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class OZSignPadGroupWnd extends FrameLayout {

	private final ICSignPadWnd m_parent;
	private final OZSignView m_signView;

	/**
	 * @param compWidth  the pad's width on the page (px), compHeight likewise
	 * @param signWidth  the sign's own size (points), signHeight likewise
	 * @param groupWidth the group rectangle on the page (px), groupHeight likewise
	 * @param isMain     true for the pad that was tapped
	 */
	public OZSignPadGroupWnd(Context context, ICSignPadWnd parent, float compWidth, float compHeight,
			float signWidth, float signHeight, float groupWidth, float groupHeight, boolean isMain) {
		super(context);
		m_parent = parent;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) compWidth, (int) compHeight);
		lp.leftMargin = (int) (parent.getCompLeft() - parent.getGroupRect().left);
		lp.topMargin = (int) (parent.getCompTop() - parent.getGroupRect().top);
		setLayoutParams(lp);
		m_signView = new OZSignView(context, parent, signWidth, signHeight, compWidth, compHeight);
		addView(m_signView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		parent.setShowThis(isMain);
	}

	public ICSignPadWnd getICParent() {
		return m_parent;
	}

	public OZSignView getSignView() {
		return m_signView;
	}
}
