/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): creates a viewer in
 * a view group and opens the report its parameters name. The parameters are "key=value" entries
 * separated by the delimiter (e.g. "connection.openfile=/x/a.ozd#viewer.exportcommand=true#"); the
 * engine reads them (see OZReportViewerImpl.CreateReportEx). A viewer whose report did not open is
 * disposed and null is returned.
 */
package oz.api;

import android.view.ViewGroup;

import oz.main.OZStorage;

public class OZReportAPI {

	public static OZReportViewer createViewer(ViewGroup parent, OZReportCommandListener listener, String param, String delimiter) {
		OZStorage.setApplicationContext(parent.getContext());
		OZReportViewerImpl viewer = new OZReportViewerImpl();
		viewer.internalInit(parent);
		viewer.setListener(listener);
		viewer.nativeSetListener();
		viewer.CreateReportEx(param, delimiter);
		if (!"true".equals(viewer.GetInformation("REPORT_OPENED"))) {
			viewer.dispose();
			return null;
		}
		return viewer;
	}
}
