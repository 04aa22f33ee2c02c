/*
 * Stand-in for the report viewer's native engine: the natives of the given ICToggleButtonWnd.
 */
package oz.client.shape.ui;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ICToggleButtonWnd.class, isInAndroidSdk = false)
public class ShadowICToggleButtonWnd extends ShadowOZInputComponent {

	@Implementation
	protected void nativeOnClickToNext() {
		engine.onToggleNext(field);
	}
}
