/*
 * Stand-in for the report viewer's native engine: the shadows of the given input components
 * (ShadowICComboWnd, ShadowICToggleButtonWnd) extend this one, which holds the field the engine
 * bound the component to.
 */
package oz.client.shape.ui;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(value = OZInputComponent.class, isInAndroidSdk = false)
public class ShadowOZInputComponent extends ShadowViewGroup {

	OZStandInEngine engine;
	OZStandInEngine.Field field;

	void bind(OZStandInEngine engine, OZStandInEngine.Field field) {
		this.engine = engine;
		this.field = field;
	}
}
