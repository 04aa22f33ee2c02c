/*
 * Returns small or large page thumbnails, reading a saved PNG when one decodes and otherwise
 * rendering and saving it. Rendering uses the viewer's core when one is given; otherwise each
 * render opens the content PDF and closes it afterwards. While rendering, a linked
 * PdfImageProvider is paused so its background sweep does not compete for the synchronized core.
 */
package jp.ralnovio.abook.abv.ui.viewer.foxitPdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SizeF;

import com.foxit.sdk.PDFException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.ContentFileUtil;

/**
 * PDFページのサムネイル（小：シークバー・検索結果、大：しおり・マイデータ）を作り、
 * ContentFileUtil.getPdfThumbnailPath の場所に保存して提供します。保存済みのものは読み込むだけです。
 */
public class PdfThumbnailProvider {
	private static final String TAG = "PdfThumbnailProvider";

	/** サムネイルの大きさ（長辺、dp） */
	private static final int SMALL_SIZE_DP = 60;
	private static final int LARGE_SIZE_DP = 200;
	/** 小さい画面では半分にする */
	private static final int NORMAL_SIZE_DIVISOR = 2;

	private final Context mContext;
	private final long mContentId;
	private final boolean mIsNormalSize;
	private FoxitPdfCore mCore;
	/** このインスタンスが開いたPDFか（使い終えたら閉じる） */
	private boolean mOwnCore;
	private PdfImageProvider mPdfImageProvider;
	private boolean mIsLandscape;

	/**
	 * ビューアで開いているPDFからサムネイルを作成します。
	 */
	public PdfThumbnailProvider(Context context, FoxitPdfCore core, long contentId, boolean isNormalSize) {
		mContext = context;
		mCore = core;
		mContentId = contentId;
		mIsNormalSize = isNormalSize;
	}

	/**
	 * 必要になった時にコンテンツのPDFを開いてサムネイルを作成します。
	 */
	public PdfThumbnailProvider(Context context, long contentId, boolean isNormalSize) {
		this(context, null, contentId, isNormalSize);
	}

	/**
	 * ページ画像を裏で作成している場合に指定します。サムネイルの作成中はそちらを一時停止します。
	 */
	public void setPdfImageProvider(PdfImageProvider pdfImageProvider) {
		mPdfImageProvider = pdfImageProvider;
	}

	/**
	 * 横長のコンテンツの場合true。サムネイルの幅をそろえます（縦長は高さをそろえる）。
	 */
	public void setIsLandscape(boolean isLandscape) {
		mIsLandscape = isLandscape;
	}

	/**
	 * ページのサムネイルを返します。
	 * @param pageNumber ページ（0起点）
	 * @param isSmall 小さいサムネイルの場合true
	 * @return PDFを読めない場合はnull
	 */
	public Bitmap getThumbnail(int pageNumber, boolean isSmall) throws IOException {
		// "s" and "l" keep the two sizes in separate files.
		String path = ContentFileUtil.getPdfThumbnailPath(mContentId, pageNumber, isSmall ? "s" : "l");
		File file = new File(path);
		if (file.exists()) {
			Bitmap cached = BitmapFactory.decodeFile(path);
			if (cached != null) {
				return cached;
			}
		}

		// The PDF is opened only on a cache miss, and the finally below closes it again after this
		// one render.
		if (mCore == null) {
			mCore = PdfImageProvider.openContentPdf(mContext, mContentId);
			mOwnCore = true;
			if (mCore == null) {
				return null;
			}
		}
		if (mPdfImageProvider != null) {
			mPdfImageProvider.setPauseTask(true);
		}
		Bitmap bitmap;
		try {
			bitmap = render(pageNumber, isSmall);
		} finally {
			// Runs in the finally, so the sweep resumes and an owned core is closed even when
			// rendering throws.
			if (mPdfImageProvider != null) {
				mPdfImageProvider.setPauseTask(false);
			}
			if (mOwnCore) {
				mCore.close();
				mCore = null;
			}
		}
		if (bitmap == null) {
			return null;
		}

		// Written to a temp file and then renamed, so a reader never decodes a half-written
		// thumbnail. A failed rename drops the file but still returns the bitmap.
		File temp = new File(path + ".tmp");
		FileOutputStream out = new FileOutputStream(temp);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		if (!temp.renameTo(file)) {
			temp.delete();
		}
		return bitmap;
	}

	private Bitmap render(int pageNumber, boolean isSmall) {
		float density = mContext.getResources().getDisplayMetrics().density;
		// Example: at density 2.0 the small size is 120 px, halved to 60 with isNormalSize. A
		// portrait 612x792 page then renders into 46x60.
		int box = (int) ((isSmall ? SMALL_SIZE_DP : LARGE_SIZE_DP) * density);
		if (mIsNormalSize) {
			box /= NORMAL_SIZE_DIVISOR;
		}
		int width = box;
		int height = box;
		try {
			SizeF pageSize = mCore.getPageSize(pageNumber);
			if (mIsLandscape) {
				// The side that varies is at least 1 px, so a very thin page still gets a drawable
				// size.
				height = Math.max(1, (int) (box * pageSize.getHeight() / pageSize.getWidth()));
			} else {
				width = Math.max(1, (int) (box * pageSize.getWidth() / pageSize.getHeight()));
			}
		} catch (PDFException e) {
			Logger.e(TAG, "getPageSize failed. page=" + pageNumber, e);
			return null;
		}
		return mCore.drawPage(pageNumber, width, height);
	}
}
