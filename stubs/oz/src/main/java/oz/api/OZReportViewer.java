/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the viewer base
 * class. OZReportViewerImpl (given) implements it; OZReportAPI creates it.
 */
package oz.api;

import android.app.Activity;
import android.content.Intent;

import java.io.InputStream;
import java.util.Hashtable;

public abstract class OZReportViewer {

	protected abstract void initInstance();

	public abstract void NewReport(String paperName, String configXml);
	public abstract void CreateReportEx(String param, String delimiter);
	public abstract void CreateReport(String strXmlPath);
	public abstract void CreateReportEx(String strXmlPath);
	public abstract void ReBind(int bindType, String reportName, String configXml, String groupName, boolean parentShow);
	public abstract void ReBind(int bindType, String reportName, String configXml, boolean parentShow);
	public abstract void ReBind(int bindType, String reportName, String configXml);
	public abstract void ReBind(int bindType, String reportName, String configXml, String groupName);

	public abstract void Script(String macro);
	public abstract int ScriptEx(String macro, String param, String delimiter);

	public abstract void preLoadRepositoryAddBinary(String name, InputStream inStream, boolean isTempFile);
	public abstract byte[] preLoadRepositoryStart();
	public abstract byte[] preLoadRepositoryResponse(byte[] data);
	public abstract boolean preLoadRepositoryDownload();
	public abstract void preLoadRepositoryAddItem(String addItemKey, String addItemValue);
	public abstract void preLoadRepositoryInitParam(String itemKey, String itemValue);
	public abstract String preLoadRepositoryGetLastError();

	public abstract String GetInformation(String szCmd);

	public abstract void setListener(OZReportCommandListener listener);
	public abstract OZReportCommandListener getListener();
	public abstract void setHelpURL(String helpURL);
	public abstract void dispose();
	public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent);
	public abstract Hashtable GetMemoryStreamByExport(String type, String ext);

	public abstract OZRViewerCmd Document();
	public abstract Object Document_GetGlobal(String name);
	public abstract Object Document_GetGlobal(String name, int packed);
	public abstract float Document_GetPaperHeight();
	public abstract float Document_GetPaperWidth();
	public abstract String Document_GetTitle();
	public abstract boolean Document_PingOZServer(String ip);
	public abstract boolean Document_PingOZServer(String ip, int port);
	public abstract boolean Document_SetChartStyle(String config);
	public abstract boolean Document_SetGlobal(String name, Object data);
	public abstract boolean Document_SetGlobal(String name, Object data, int packed);
	public abstract String Document_TriggerExternalEvent(String eventname);
	public abstract String Document_TriggerExternalEvent(String eventname, String param1);
	public abstract String Document_TriggerExternalEvent(String eventname, String param1, String param2);
	public abstract String Document_TriggerExternalEvent(String eventname, String param1, String param2, String param3);
	public abstract String Document_TriggerExternalEvent();
	public abstract String Document_TriggerExternalEventByDocIndex(int docidx, String eventname);
	public abstract String Document_TriggerExternalEventByDocIndex(int docidx, String eventname, String param1);
	public abstract String Document_TriggerExternalEventByDocIndex(int docidx, String eventname, String param1, String param2);
	public abstract String Document_TriggerExternalEventByDocIndex(int docidx, String eventname, String param1, String param2, String param3);
	public abstract String Document_TriggerExternalEventByDocIndex(int docidx);
	public abstract String Document_TriggerLocationUpdated(String xpos, String ypos);
	public abstract String Document_TriggerLocationUpdatedByDocIndex(int docidx, String xpos, String ypos);
}
