/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): a sign pad in a
 * window of its own over the activity (a dialog without frame or title).
 */
package oz.client.shape.ui.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import oz.client.shape.ui.ICSignPadWnd;

public class SignPadWndPopupController extends SignPadWndDialogController {

	private Dialog m_dialog;

	public SignPadWndPopupController(ICSignPadWnd signPad) {
		super(signPad);
	}

	@Override
	public void show() {
		if (m_dialog == null) {
			m_dialog = new Dialog(m_signPad.getContext());
			m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_dialog.setContentView(m_contentView);
			m_dialog.setCanceledOnTouchOutside(m_outsideTouchable);
			m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (m_dismissListener != null) {
						m_dismissListener.onDismiss(dialog);
					}
				}
			});
			Window window = m_dialog.getWindow();
			window.setBackgroundDrawable(m_background != null ? m_background : new ColorDrawable(Color.WHITE));
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = m_width;
			lp.height = m_height;
			lp.gravity = m_gravity;
			lp.x = m_x;
			lp.y = m_y;
			window.setAttributes(lp);
			if (m_touchInterceptor != null) {
				window.getDecorView().setOnTouchListener(m_touchInterceptor);
			}
		}
		m_dialog.show();
	}

	@Override
	public void dismiss() {
		if (m_dialog != null && m_dialog.isShowing()) {
			m_dialog.dismiss();
		}
	}

	@Override
	public boolean isShowing() {
		return m_dialog != null && m_dialog.isShowing();
	}
}
