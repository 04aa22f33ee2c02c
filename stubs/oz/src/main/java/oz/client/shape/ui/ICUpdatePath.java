/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the callback of a
 * sign pad path update (ICSignPadWnd.updatePath). The update writes into the path passed to it, so
 * the callback is told "done" with no new path of its own (null) and no pen width change (0).
 */
package oz.client.shape.ui;

import oz.util.OZPathSkia;

public abstract class ICUpdatePath implements ICSignPadWnd.updatePathCallback {

	public abstract void onPathFinished(OZPathSkia path, float penWidth);

	public void OnUpdate() {
		onPathFinished(null, 0f);
	}
}
