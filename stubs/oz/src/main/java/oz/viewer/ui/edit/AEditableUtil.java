/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): layout helpers of
 * the image editor.
 */
package oz.viewer.ui.edit;

import android.view.View;

public class AEditableUtil {

	public static void setViewPadding(View view, int padding) {
		view.setPadding(padding, padding, padding, padding);
	}

	public static void setViewPadding(View view, int horizontal, int vertical) {
		view.setPadding(horizontal, vertical, horizontal, vertical);
	}
}
