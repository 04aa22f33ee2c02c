/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): a sign pad window
 * that is an input dialog built elsewhere (the waiting dialog of a sealed scan).
 */
package oz.client.shape.ui.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import oz.client.shape.ui.ICSignPadWnd;

public class SignPadWndDialogWrapController extends SignPadWndDialogController {

	private final Dialog m_dialog;

	public SignPadWndDialogWrapController(ICSignPadWnd signPad, Dialog dialog) {
		super(signPad);
		m_dialog = dialog;
	}

	@Override
	public void show() {
		m_dialog.show();
	}

	@Override
	public void dismiss() {
		if (m_dialog.isShowing()) {
			m_dialog.dismiss();
		}
	}

	@Override
	public boolean isShowing() {
		return m_dialog.isShowing();
	}

	@Override
	public View getContentView() {
		return m_contentView != null ? m_contentView : m_dialog.findViewById(9999);
	}

	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		super.setOnDismissListener(listener);
		m_dialog.setOnDismissListener(listener);
	}
}
