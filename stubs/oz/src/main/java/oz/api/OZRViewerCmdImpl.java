/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the commands of an
 * open document. The engine binds it to the open report (OZReportViewerImpl.nativeDocument), which
 * fills in the title and paper size; globals are kept per document index.
 */
package oz.api;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

public class OZRViewerCmdImpl extends OZRViewerCmd {

	/** Port of a report server when a ping names none. */
	static final int DEFAULT_SERVER_PORT = 8003;

	String m_title = "";
	float m_paperWidth;
	float m_paperHeight;
	String m_chartStyle;
	private final Hashtable<String, Object> m_globals = new Hashtable<String, Object>();

	@Override
	public Object GetGlobal(String name) {
		return GetGlobal(name, 0);
	}

	@Override
	public Object GetGlobal(String name, int docIndex) {
		return m_globals.get(docIndex + "/" + name);
	}

	@Override
	public boolean SetGlobal(String name, Object data) {
		return SetGlobal(name, data, 0);
	}

	@Override
	public boolean SetGlobal(String name, Object data, int docIndex) {
		if (name == null || data == null) {
			return false;
		}
		m_globals.put(docIndex + "/" + name, data);
		return true;
	}

	@Override
	public float GetPaperWidth() {
		return m_paperWidth;
	}

	@Override
	public float GetPaperHeight() {
		return m_paperHeight;
	}

	@Override
	public String GetTitle() {
		return m_title;
	}

	public boolean PingOZServer(String ip) {
		return PingOZServer(ip, DEFAULT_SERVER_PORT);
	}

	/** True when a connection to the server opens within two seconds. */
	public boolean PingOZServer(String ip, int port) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(ip, port), 2000);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	public boolean SetChartStyle(String config) {
		m_chartStyle = config;
		return config != null;
	}

	// Forms of this viewer carry no scripts, so an external event or a new location reaches no
	// handler and answers "".
	public String TriggerExternalEvent() {
		return TriggerExternalEventByDocIndex(0);
	}

	public String TriggerExternalEvent(String eventname) {
		return TriggerExternalEventByDocIndex(0, eventname);
	}

	public String TriggerExternalEvent(String eventname, String param1) {
		return TriggerExternalEventByDocIndex(0, eventname, param1);
	}

	public String TriggerExternalEvent(String eventname, String param1, String param2) {
		return TriggerExternalEventByDocIndex(0, eventname, param1, param2);
	}

	public String TriggerExternalEvent(String eventname, String param1, String param2, String param3) {
		return TriggerExternalEventByDocIndex(0, eventname, param1, param2, param3);
	}

	public String TriggerExternalEventByDocIndex(int docidx) {
		return TriggerExternalEventByDocIndex(docidx, null, null, null, null);
	}

	public String TriggerExternalEventByDocIndex(int docidx, String eventname) {
		return TriggerExternalEventByDocIndex(docidx, eventname, null, null, null);
	}

	public String TriggerExternalEventByDocIndex(int docidx, String eventname, String param1) {
		return TriggerExternalEventByDocIndex(docidx, eventname, param1, null, null);
	}

	public String TriggerExternalEventByDocIndex(int docidx, String eventname, String param1, String param2) {
		return TriggerExternalEventByDocIndex(docidx, eventname, param1, param2, null);
	}

	public String TriggerExternalEventByDocIndex(int docidx, String eventname, String param1, String param2, String param3) {
		return "";
	}

	public String TriggerLocationUpdated(String xpos, String ypos) {
		return TriggerLocationUpdatedByDocIndex(0, xpos, ypos);
	}

	public String TriggerLocationUpdatedByDocIndex(int docidx, String xpos, String ypos) {
		return "";
	}
}
