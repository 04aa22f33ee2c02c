/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): a layout of the
 * image editor, tied to the editor state.
 */
package oz.viewer.ui.edit;

import android.content.Context;
import android.widget.LinearLayout;

public class AEditableLinearLayout extends LinearLayout {

	private final AEditableBaseView m_baseView;

	public AEditableLinearLayout(Context context, AEditableBaseView baseView) {
		super(context);
		m_baseView = baseView;
	}

	public AEditableBaseView getBaseView() {
		return m_baseView;
	}
}
