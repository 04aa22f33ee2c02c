/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): a path that may be
 * tied to the engine's copy of it (a handle the engine hands over with setComponentPath; nothing
 * here reads it back).
 */
package oz.util;

import android.graphics.Path;

public class OZPathSkia extends Path {

	public void setNative(long handle) {
	}
}
