/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the location
 * source of forms that ask for the device position. One per process; getInstance(null) answers
 * the existing one or null, and reset() drops it when a viewer is disposed.
 */
package oz.util;

import android.content.Context;

public class OZLocationManager {

	private static OZLocationManager s_instance;

	private final Context m_context;

	private OZLocationManager(Context context) {
		m_context = context.getApplicationContext();
	}

	public static synchronized OZLocationManager getInstance(Context context) {
		if (s_instance == null && context != null) {
			s_instance = new OZLocationManager(context);
		}
		return s_instance;
	}

	public void reset() {
		synchronized (OZLocationManager.class) {
			if (s_instance == this) {
				s_instance = null;
			}
		}
	}
}
