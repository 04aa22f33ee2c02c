/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the edit box input
 * component, as far as other components look at it (its edit text and keyboard kind).
 */
package oz.client.shape.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.text.InputType;
import android.widget.EditText;

public class ICEditWnd extends OZInputComponent {

	public EditText editText;
	/** Holds the keyboard while a neighbour opens through prev/next (see OZInputComponent.OnShowPrevNextClick). */
	public EditText m_dummyEditText;

	public ICEditWnd(Context context) {
		super(context, EDITBOX);
		editText = new EditText(context);
		addView(editText);
	}

	/** True when a hardware keyboard is attached. */
	public boolean isExternalKeyboard() {
		return getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS
				&& getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
	}

	/** True for a plain text field (not a number, date or password field). */
	public boolean isNormalType() {
		int type = editText.getInputType();
		return (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
				&& (type & InputType.TYPE_MASK_VARIATION) != InputType.TYPE_TEXT_VARIATION_PASSWORD;
	}

	/** True when the text is typed in a popup rather than in place. */
	public boolean isDialogKeyboard() {
		return editText.getParent() != this;
	}
}
