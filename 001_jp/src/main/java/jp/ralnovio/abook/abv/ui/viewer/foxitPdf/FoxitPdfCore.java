/*
 * Wraps one PDF file opened with PDFBox. loadPDFDoc must succeed first; until then the other calls
 * throw a "not loaded" PDFException or return null. Public methods are synchronized on the
 * instance, so threads that draw and search take turns on the one document and renderer.
 * searchPage rebuilds the page text alongside a parallel list of glyph positions, and turns each
 * match into a rectangle with its origin at the page's bottom left.
 */
package jp.ralnovio.abook.abv.ui.viewer.foxitPdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SizeF;

import com.foxit.sdk.PDFException;
import com.foxit.sdk.common.fxcrt.RectF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.ralnovio.abook.abv.bl.common.log.Logger;

/**
 * PDFファイル1つを開き、ページ数・ページサイズ・ページ画像・テキスト検索を提供します。
 * <p>
 * ページサイズと検索結果の矩形はPDFの単位（ポイント）で、検索結果はページ左下を原点に上向きのy座標です。
 * 文書の読み込み・描画・検索はPDFBoxが行います。文書は同時に一つの処理だけが使います。
 */
public class FoxitPdfCore {
	private static final String TAG = "FoxitPdfCore";

	private final String mPdfPath;
	private PDDocument mDocument;
	private PDFRenderer mRenderer;

	public FoxitPdfCore(Context context, String pdfPath) {
		mPdfPath = pdfPath;
	}

	public String getPdfPath() {
		return mPdfPath;
	}

	/**
	 * 文書を読み込みます。
	 * @param password パスワード（なしの場合はnull）
	 * @return パスワードなしで開こうとして、パスワードが必要だった場合true（文書は開かれていない）
	 * @throws PDFException 読めない場合、指定のパスワードが違う場合
	 */
	public synchronized boolean loadPDFDoc(byte[] password) throws PDFException {
		// Closing first lets a second call, such as a retry with a password, release any document
		// already held.
		close();
		try {
			if (password == null) {
				mDocument = Loader.loadPDF(new File(mPdfPath));
			} else {
				// The password bytes are decoded as UTF-8 before PDFBox sees them.
				mDocument = Loader.loadPDF(new File(mPdfPath), new String(password, "UTF-8"));
			}
		} catch (InvalidPasswordException e) {
			// Only the no-password case is reported through the return value; a wrong supplied
			// password becomes an exception. In both cases mDocument stays null.
			if (password == null) {
				Logger.d(TAG, "password required. path=%s", mPdfPath);
				return true;
			}
			throw new PDFException("invalid password", e);
		} catch (IOException e) {
			throw new PDFException("load failed. path=" + mPdfPath, e);
		}
		mRenderer = new PDFRenderer(mDocument);
		return false;
	}

	/**
	 * ページ数
	 */
	public synchronized int countPages() throws PDFException {
		return getDocument().getNumberOfPages();
	}

	/**
	 * 表示されるページのサイズ（ポイント、回転後）
	 */
	public synchronized SizeF getPageSize(int pageIndex) throws PDFException {
		PDPage page = getPage(pageIndex);
		PDRectangle box = page.getCropBox();
		// A rotation of 90 or 270 swaps the sides, so a 612x792 crop box rotated 90 reports
		// 792x612.
		if (page.getRotation() % 180 != 0) {
			return new SizeF(box.getHeight(), box.getWidth());
		}
		return new SizeF(box.getWidth(), box.getHeight());
	}

	/**
	 * ページ全体を指定のサイズに収まるように描画します（縦横比は保持）。
	 * @return 描画した画像。描画できない場合はnull
	 */
	public synchronized Bitmap drawPage(int pageIndex, int maxWidth, int maxHeight) {
		try {
			SizeF size = getPageSize(pageIndex);
			// The smaller ratio keeps the whole page inside the box: a 612x792 page fitted into
			// 1000x1000 gives a scale of about 1.26 and an image of about 773x1000.
			float scale = Math.min(maxWidth / size.getWidth(), maxHeight / size.getHeight());
			BufferedImage image = mRenderer.renderImage(pageIndex, scale, ImageType.RGB);
			int width = image.getWidth();
			int height = image.getHeight();
			// getRGB returns packed ARGB ints, the layout Bitmap.Config.ARGB_8888 takes. An
			// unloaded document or a bad index fails in getPageSize and ends as null here.
			int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
			return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		} catch (PDFException e) {
			Logger.e(TAG, "drawPage failed. page=" + pageIndex, e);
		} catch (IOException e) {
			Logger.e(TAG, "drawPage failed. page=" + pageIndex, e);
		}
		return null;
	}

	/**
	 * ページ内のキーワード（大文字小文字を区別しない）の位置を返します。
	 * @return 一致した箇所ごとの矩形（PDF単位、y上向き）。読めない場合はnull
	 */
	public synchronized List<RectF> searchPage(int pageIndex, String keyword) {
		if (keyword == null || keyword.length() == 0) {
			return null;
		}
		try {
			final float pageHeight = getPageSize(pageIndex).getHeight();
			final List<TextPosition> positions = new ArrayList<TextPosition>();
			final StringBuilder text = new StringBuilder();
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String string, List<TextPosition> textPositions) throws IOException {
					for (TextPosition position : textPositions) {
						// 1つの位置が複数文字（合字）の場合も、文字ごとに同じ位置を使う
						String unicode = position.getUnicode();
						for (int i = 0; i < unicode.length(); i++) {
							text.append(unicode.charAt(i));
							positions.add(position);
						}
					}
				}

				@Override
				protected void writeWordSeparator() throws IOException {
					text.append(' ');
					// Separators get a null position so text and positions keep the same length,
					// and a string index maps straight to its glyph.
					positions.add(null);
				}

				@Override
				protected void writeLineSeparator() throws IOException {
					text.append('\n');
					positions.add(null);
				}
			};
			stripper.setStartPage(pageIndex + 1);
			stripper.setEndPage(pageIndex + 1);
			stripper.getText(getDocument());

			// Both sides are lowercased with Locale.US, so matching ignores case whatever the
			// device locale.
			String haystack = text.toString().toLowerCase(Locale.US);
			String needle = keyword.toLowerCase(Locale.US);
			List<RectF> result = new ArrayList<RectF>();
			int index = haystack.indexOf(needle);
			while (index >= 0) {
				RectF rect = boundsOf(positions, index, index + needle.length(), pageHeight);
				if (rect != null) {
					result.add(rect);
				}
				// Searching resumes after the match, so matches never overlap: "aa" in "aaa" is
				// found once.
				index = haystack.indexOf(needle, index + needle.length());
			}
			return result;
		} catch (PDFException e) {
			Logger.e(TAG, "searchPage failed. page=" + pageIndex, e);
		} catch (IOException e) {
			Logger.e(TAG, "searchPage failed. page=" + pageIndex, e);
		}
		return null;
	}

	/**
	 * 文字位置の範囲を囲む矩形（y上向き）
	 */
	private static RectF boundsOf(List<TextPosition> positions, int start, int end, float pageHeight) {
		// The starting values are inverted extremes, so the first real glyph sets every side.
		float left = Float.MAX_VALUE;
		float right = -Float.MAX_VALUE;
		float top = -Float.MAX_VALUE;
		float bottom = Float.MAX_VALUE;
		for (int i = start; i < end; i++) {
			TextPosition p = positions.get(i);
			if (p == null) {
				continue;
			}
			// TextPosition は左上原点・下向きのy（ベースライン）
			left = Math.min(left, p.getX());
			right = Math.max(right, p.getX() + p.getWidth());
			// Example: with page height 792, a glyph at y 100 with height 10 gives bottom 692 and
			// top 702.
			bottom = Math.min(bottom, pageHeight - p.getY());
			top = Math.max(top, pageHeight - p.getY() + p.getHeight());
		}
		// Left stays above right only when every index in the range was a separator. A match made
		// only of spaces or line breaks therefore yields no rectangle, and searchPage skips it.
		if (left > right) {
			return null;
		}
		return new RectF(left, bottom, right, top);
	}

	/**
	 * 文書を閉じます。
	 */
	public synchronized void close() {
		// Does nothing when no document is loaded, so it may be called again or before any load.
		if (mDocument != null) {
			try {
				mDocument.close();
			} catch (IOException e) {
				Logger.w(TAG, "close failed. " + e);
			}
			mDocument = null;
			mRenderer = null;
		}
	}

	private PDDocument getDocument() throws PDFException {
		if (mDocument == null) {
			throw new PDFException("document is not loaded. path=" + mPdfPath);
		}
		return mDocument;
	}

	private PDPage getPage(int pageIndex) throws PDFException {
		PDDocument document = getDocument();
		// An out-of-range index becomes a PDFException, which drawPage and searchPage catch and
		// turn into null.
		if (pageIndex < 0 || pageIndex >= document.getNumberOfPages()) {
			throw new PDFException("page out of range. page=" + pageIndex);
		}
		return document.getPage(pageIndex);
	}
}
