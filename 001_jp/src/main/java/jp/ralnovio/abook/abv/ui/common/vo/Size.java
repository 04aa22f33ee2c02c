/*
 * Mutable width-and-height pair with value equality, which can also be built from a float size by
 * rounding each side.
 */
package jp.ralnovio.abook.abv.ui.common.vo;

import android.util.SizeF;

/**
 * 幅と高さ（ピクセル、またはPDFのポイント）を保持します。
 */
public class Size {
	public int width;
	public int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * PDFのページサイズ（ポイント、小数あり）から作成します。端数は四捨五入します。
	 */
	public Size(SizeF size) {
		// Math.round rounds halves up, so 595.3 x 841.5 becomes 595 x 842.
		this(Math.round(size.getWidth()), Math.round(size.getHeight()));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Size)) {
			return false;
		}
		Size other = (Size) o;
		return width == other.width && height == other.height;
	}

	@Override
	public int hashCode() {
		// Consistent with equals. Example: 2x3 hashes to 2*31+3 = 65.
		return width * 31 + height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
