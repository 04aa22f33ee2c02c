/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the button input
 * component; isDown is its pressed state while drawn.
 */
package oz.client.shape.ui;

import android.content.Context;

public class ICButtonWnd extends OZInputComponent {

	boolean isDown;

	public ICButtonWnd(Context context) {
		super(context, BUTTON);
	}
}
