/*
 * Stand-in for the report viewer's native engine: the natives of the given ICDateTimePickerWnd.
 */
package oz.client.shape.ui;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ICDateTimePickerWnd.class, isInAndroidSdk = false)
public class ShadowICDateTimePickerWnd extends ShadowOZInputComponent {

	@Implementation
	protected void nativeOnClick(long time, boolean isEmpty) {
		if (field != null) {
			engine.onDateChosen(field, time, isEmpty);
		}
	}
}
