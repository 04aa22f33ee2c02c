/*
 * Stand-in for the report viewer's native engine: the natives of the given OZReportViewerImpl, as
 * a Robolectric shadow over OZStandInEngine (which documents the form format).
 */
package oz.api;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import oz.client.shape.ui.OZStandInEngine;

@Implements(value = OZReportViewerImpl.class, isInAndroidSdk = false)
public class ShadowOZReportViewerImpl {

	@RealObject
	OZReportViewerImpl realViewer;
	private OZStandInEngine m_engine;

	@Implementation
	protected void initInstance() {
		m_engine = new OZStandInEngine(realViewer.getParentView());
	}

	@Implementation
	protected void nativeSetListener() {
		m_engine.setListener(realViewer.getListener());
	}

	@Implementation
	protected void CreateReportEx(String param, String delimiter) {
		m_engine.open(OZStandInEngine.parseParams(param, delimiter));
	}

	/** "REPORT_OPENED": "true" once a report is open. */
	@Implementation
	protected String GetInformation(String cmd) {
		return String.valueOf("REPORT_OPENED".equals(cmd) && m_engine.isOpened());
	}

	/** "save" exports as the parameters say (see OZStandInEngine); 1 when saved, -1 when not. */
	@Implementation
	protected int ScriptEx(String macro, String param, String delimiter) {
		return "save".equals(macro) ? m_engine.export(OZStandInEngine.parseParams(param, delimiter)) : 0;
	}
}
