/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the image editor's
 * canvas area; vertical (1) in portrait, horizontal (0) in landscape.
 */
package oz.viewer.ui.edit;

import android.content.Context;
import android.content.res.Configuration;

public class AEditableCanvasView extends AEditableLinearLayout {

	public AEditableCanvasView(Context context, AEditableBaseView baseView) {
		super(context, baseView);
		setOrientation(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? HORIZONTAL : VERTICAL);
	}
}
