package jp.ralnovio.abook.abv.bl.common;

/**
 * 製品コード
 */
public class ABVProductCode {

	public static final int RalnovioPackage = 1;// （パッケージ版）
	public static final int KOMAS = 2;
	public static final int OllehMCM = 3;
	public static final int Dreamsky = 4;
	public static final int PoscoEBrochure = 11;

	/**
	 * 引数で指定された製品コードが正当な値かを検証し、
	 * 正当な値なら引数をそのまま返し、正当な値以外なら既定値を返す。
	 * 
	 * @param productCode 検証する製品コード
	 * @return productCode 検証の結果の製品コード
	 */
	public static int validateProductCode(int productCode) {
		// Any code not listed, including 0, negatives and the unused 5 to 10, maps to
		// RalnovioPackage instead of failing.
		switch (productCode) {
			case RalnovioPackage:
			case KOMAS:
			case OllehMCM:
			case Dreamsky:
			case PoscoEBrochure:
				return productCode;
	
			default:
				return RalnovioPackage;
		}
	}
}
