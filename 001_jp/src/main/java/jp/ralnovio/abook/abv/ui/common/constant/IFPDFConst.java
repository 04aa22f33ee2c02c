/*
 * Holds the scale limits and the width-to-height aspect ratios used for PDF page display.
 */
package jp.ralnovio.abook.abv.ui.common.constant;

public interface IFPDFConst
{
	public static final float	NEXT_SCALE		= 1.0f;
	/**
	 * The scale range is 0.8 to 3.0, with 1.0 as NEXT_SCALE.
	 */
	public static final float	MIN_SCALE		= 0.8f;
	public static final float	MAX_SCALE		= 3.0f;
	public static final float	ASPECT_4_3_PORT	= 1.3072916f;	//w:h=1:1.3072916
	public static final float	ASPECT_4_3_LAND	= 1.368984f;	//w:h=1:1.368984
}
