/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): a sign pad shown
 * inside the viewer, docked at the bottom of the main frame, instead of in a window.
 */
package oz.client.shape.ui.controller;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import oz.client.shape.ui.ICSignPadWnd;
import oz.main.MainFrameView;

public class SignPadWndEmbeddedController extends SignPadWndDialogController {

	private ViewGroup m_host;

	public SignPadWndEmbeddedController(ICSignPadWnd signPad) {
		super(signPad);
	}

	@Override
	public void show() {
		if (m_host != null) {
			return;
		}
		MainFrameView frame = m_signPad.getMainFrameView();
		if (frame == null || m_contentView == null) {
			return;
		}
		m_host = frame;
		ViewGroup.LayoutParams lp = m_contentView.getLayoutParams();
		int width = lp != null ? lp.width : m_width;
		int height = lp != null ? lp.height : m_height;
		m_host.addView(m_contentView, new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	@Override
	public void dismiss() {
		if (m_host == null) {
			return;
		}
		m_host.removeView(m_contentView);
		m_host = null;
		if (m_dismissListener != null) {
			m_dismissListener.onDismiss(null);
		}
	}

	@Override
	public boolean isShowing() {
		return m_host != null;
	}
}
