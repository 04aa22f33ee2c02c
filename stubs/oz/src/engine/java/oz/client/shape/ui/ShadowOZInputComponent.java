/*
 * Stand-in for the report viewer's native engine: the natives of the given OZInputComponent, as a
 * Robolectric shadow. The engine binds each component it creates to its field (bind).
 */
package oz.client.shape.ui;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(value = OZInputComponent.class, isInAndroidSdk = false)
public class ShadowOZInputComponent extends ShadowViewGroup {

	/** Component type codes of the form's field types. */
	private static int typeCode(String type) {
		if ("combo".equals(type)) return OZInputComponent.COMBOBOX;
		if ("toggle".equals(type)) return OZInputComponent.TOGGLEBUTTON;
		if ("datetime".equals(type)) return OZInputComponent.DATETIMEPICKER;
		if ("voice".equals(type)) return OZInputComponent.VOICERECORDER;
		if ("signpad".equals(type)) return OZInputComponent.SIGNPAD;
		if ("imagepicker".equals(type)) return OZInputComponent.IMAGEPICKER;
		return -1;
	}

	@RealObject
	OZInputComponent realComponent;
	OZStandInEngine engine;
	OZStandInEngine.Field field;

	void bind(OZStandInEngine engine, OZStandInEngine.Field field) {
		this.engine = engine;
		this.field = field;
	}

	@Implementation
	protected int nativeGetCompType() {
		return field != null ? typeCode(field.type) : realComponent.getComponentType();
	}

	@Implementation
	protected float nativeGetCompWidth() {
		return field != null ? field.rect.width() : 0;
	}

	@Implementation
	protected float nativeGetCompHeight() {
		return field != null ? field.rect.height() : 0;
	}

	@Implementation
	protected String nativeGetCustomUIJSONString() {
		return field != null && field.json.has("customUI") ? field.json.optJSONObject("customUI").toString() : null;
	}

	@Implementation
	protected void nativeGetTooltipText() {
		if (field != null) {
			realComponent.setTooltipText(field.tooltip());
		}
	}

	@Implementation
	protected void nativeFindPrevNextComponent() {
		if (field != null) {
			OZStandInEngine.Field prev = engine.neighbour(field, false);
			OZStandInEngine.Field next = engine.neighbour(field, true);
			realComponent.setPrevCompId(prev != null ? prev.id : null);
			realComponent.setNextCompId(next != null ? next.id : null);
		}
	}

	@Implementation
	protected void nativePrevNextComponentClick(boolean isNext) {
		if (field != null) {
			engine.openNeighbour(field, isNext);
		}
	}

	@Implementation
	protected void nativeUpdateIC() {
		if (field != null) {
			engine.commit(field);
		}
	}

	/** Every field of this engine takes input. */
	@Implementation
	protected boolean nativeEnableInputAll() {
		return field != null;
	}
}
