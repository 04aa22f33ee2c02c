/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): the commands of an
 * open document (see OZRViewerCmdImpl).
 */
package oz.api;

public abstract class OZRViewerCmd {
	public abstract Object GetGlobal(String name);
	public abstract Object GetGlobal(String name, int docIndex);
	public abstract boolean SetGlobal(String name, Object data);
	public abstract boolean SetGlobal(String name, Object data, int docIndex);
	public abstract float GetPaperWidth();
	public abstract float GetPaperHeight();
	public abstract String GetTitle();
}
