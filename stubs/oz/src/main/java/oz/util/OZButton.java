/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the buttons of the
 * input dialogs, backed by an application resource or by a viewer image.
 */
package oz.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

public class OZButton extends Button {

	private boolean m_isResource;
	private boolean m_isAutoTextSize = true;

	public OZButton(Context context) {
		super(context);
	}

	/** True when the background comes from an application resource. */
	public boolean isResource() {
		return m_isResource;
	}

	public void setResource(boolean isResource) {
		m_isResource = isResource;
	}

	/** True until a text size is set on the button. */
	public boolean isAutoTextSize() {
		return m_isAutoTextSize;
	}

	@Override
	public void setTextSize(float size) {
		m_isAutoTextSize = false;
		super.setTextSize(size);
	}

	/** With usingOpacityFilter the pressed button shows the image at half opacity. */
	public void setBackgroundDrawable(Drawable drawable, boolean usingOpacityFilter) {
		if (usingOpacityFilter && drawable != null && drawable.getConstantState() != null) {
			Drawable pressed = drawable.getConstantState().newDrawable().mutate();
			pressed.setAlpha(128);
			pressed.setColorFilter(drawable.getColorFilter());
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[]{android.R.attr.state_pressed}, pressed);
			states.addState(new int[]{}, drawable);
			setBackgroundDrawable(states);
		} else {
			setBackgroundDrawable(drawable);
		}
	}
}
