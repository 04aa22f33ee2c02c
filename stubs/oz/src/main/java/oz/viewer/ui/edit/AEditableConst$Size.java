/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): sizes of the image
 * editor (px): gaps between its items and the smallest crop side.
 */
package oz.viewer.ui.edit;

public class AEditableConst$Size {
	public static final int EDITABLE_GAP_10 = 10;
	public static final int EDITABLE_GAP_100 = 100;
}
