/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the check box
 * input component (its popup does not block other components).
 */
package oz.client.shape.ui;

import android.content.Context;

public class ICCheckWnd extends OZInputComponent {

	public ICCheckWnd(Context context) {
		super(context, CHECKBOX);
	}
}
