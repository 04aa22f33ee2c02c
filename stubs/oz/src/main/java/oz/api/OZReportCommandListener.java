/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the callbacks a
 * viewer's owner may override. The engine calls OZExportCommand after an export.
 */
package oz.api;

public abstract class OZReportCommandListener {

	/**
	 * After an export: msgID is the command ("save"), data1 the format, data2 the written file,
	 * data3 the result ("true" or "false"), data4 unused.
	 */
	public void OZExportCommand(String msgID, String data1, String data2, String data3, String data4) {
	}
}
