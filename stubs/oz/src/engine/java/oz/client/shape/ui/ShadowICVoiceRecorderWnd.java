/*
 * Stand-in for the report viewer's native engine: the natives of the given ICVoiceRecorderWnd.
 */
package oz.client.shape.ui;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ICVoiceRecorderWnd.class, isInAndroidSdk = false)
public class ShadowICVoiceRecorderWnd extends ShadowOZInputComponent {

	@Implementation
	protected void nativeOnVoiceRecorderData(String base64voicedata) {
		if (field != null) {
			engine.setValue(field, base64voicedata);
		}
	}

	/** Seconds a recording may last (the field's "limit", 60 by default). */
	@Implementation
	protected int nativeGetRecordTimeLimit() {
		return field != null ? field.json.optInt("limit", 60) : 0;
	}
}
