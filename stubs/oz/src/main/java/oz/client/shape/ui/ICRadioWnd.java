/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the radio button
 * input component (its popup does not block other components).
 */
package oz.client.shape.ui;

import android.content.Context;

public class ICRadioWnd extends OZInputComponent {

	public ICRadioWnd(Context context) {
		super(context, RADIOBUTTON);
	}
}
