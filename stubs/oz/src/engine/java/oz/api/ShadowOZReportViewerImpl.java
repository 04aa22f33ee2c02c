/*
 * Stand-in for the report viewer's native engine: the natives of the given OZReportViewerImpl, as
 * a Robolectric shadow over OZStandInEngine (which documents the form format). The viewer's temp
 * folder "/sdcard/tmp" is the device's external storage folder "tmp".
 */
package oz.api;

import android.os.Environment;

import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;

import oz.client.shape.ui.OZStandInEngine;

@Implements(value = OZReportViewerImpl.class, isInAndroidSdk = false)
public class ShadowOZReportViewerImpl {

	@RealObject
	OZReportViewerImpl realViewer;
	private OZStandInEngine m_engine;
	private byte[] m_exported;

	@Implementation
	protected void initInstance() {
		m_engine = new OZStandInEngine(realViewer.getParentView());
	}

	@Implementation
	protected void nativeSetListener() {
		if (m_engine != null) {
			m_engine.setListener(realViewer.getListener());
		}
	}

	@Implementation
	protected void CreateReportEx(String param, String delimiter) {
		m_engine.open(OZStandInEngine.parseParams(param, delimiter));
	}

	/** "REPORT_OPENED": "true" once a report is open. */
	@Implementation
	protected String GetInformation(String cmd) {
		if ("REPORT_OPENED".equals(cmd)) {
			return String.valueOf(m_engine != null && m_engine.isOpened());
		}
		return "";
	}

	@Implementation
	protected void nativeDocument(OZRViewerCmdImpl inst) {
		if (m_engine != null) {
			inst.m_title = m_engine.getTitle();
			inst.m_paperWidth = m_engine.getPaperWidth();
			inst.m_paperHeight = m_engine.getPaperHeight();
		}
	}

	/** "save" exports as the parameters say (see OZStandInEngine); 1 when saved, -1 when not, 0 for other macros. */
	@Implementation
	protected int ScriptEx(String macro, String param, String delimiter) {
		if ("save".equalsIgnoreCase(macro)) {
			Map<String, String> params = OZStandInEngine.parseParams(param, delimiter);
			return m_engine != null ? m_engine.export(params) : -1;
		}
		return 0;
	}

	@Implementation
	protected void Script(String macro) {
		if ("closeall".equalsIgnoreCase(macro) && m_engine != null) {
			m_engine.closeAll();
		}
	}

	@Implementation
	protected void nativeOnDispose() {
		if (m_engine != null) {
			m_engine.dispose();
			m_engine = null;
		}
	}

	@Implementation
	protected void SetImagePickerImage(boolean isNull, byte[] imageData, int imageSize, String path, int rotation) {
		if (m_engine != null) {
			m_engine.onPickedImage(isNull, imageData, path, rotation);
		}
	}

	/** Exports the document (only "ozd") into memory and hands it to enumExportedStream. */
	@Implementation
	protected void ExportStream(String docid, String type, String ext) {
		if (m_engine == null || !"ozd".equalsIgnoreCase(type)) {
			return;
		}
		try {
			m_exported = m_engine.exportBytes();
		} catch (JSONException e) {
			return;
		}
		realViewer.enumExportedStream(docid, m_exported.length);
	}

	@Implementation
	protected void copyExportedDirectBuffer(String docid, ByteBuffer buffer, int bufferSize) {
		if (m_exported != null) {
			buffer.put(m_exported, 0, Math.min(bufferSize, m_exported.length));
			buffer.rewind();
		}
	}

	@Implementation
	public String getCacheTmpDir() {
		return new File(Environment.getExternalStorageDirectory(), "tmp").getPath();
	}
}
