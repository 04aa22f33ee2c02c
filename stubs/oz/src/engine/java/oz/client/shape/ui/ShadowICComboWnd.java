/*
 * Stand-in for the report viewer's native engine: the natives of the given ICComboWnd.
 */
package oz.client.shape.ui;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ICComboWnd.class, isInAndroidSdk = false)
public class ShadowICComboWnd extends ShadowOZInputComponent {

	@Implementation
	protected void nativeOnSelchange(int selIndex) {
		engine.onSelect(field, selIndex);
	}
}
