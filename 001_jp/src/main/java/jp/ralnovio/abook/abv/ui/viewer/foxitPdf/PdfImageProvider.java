/*
 * Renders PDF pages to JPEG files in the content's thumbnail directory and serves them back, one
 * file per page and image size. Each instance has one worker thread. createImage queues a sweep
 * that renders pages outward from a start page. cancelAll, or a new createImage, bumps a
 * generation counter that makes an older sweep stop, and setPauseTask holds the sweep between
 * pages. The static createPdfImage renders every page on the caller's thread with a document it
 * opens itself; cancel stops it by content id.
 */
package jp.ralnovio.abook.abv.ui.viewer.foxitPdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.foxit.sdk.PDFException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.ralnovio.abook.abv.bl.acms.client.json.DownloadedContentInfoJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.ContentFileUtil;
import jp.ralnovio.abook.abv.bl.download.ContentFileExtractor;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.vo.Size;

/**
 * PDFのページ画像を作り、コンテンツのキャッシュ（pdfThumbnailディレクトリ）に保存して提供します。
 * <p>
 * ページ画像は指定サイズに収まるように描画したJPEGで、サイズごとに別のファイルになります。
 * ビューアでは表示するページから順に前後のページを裏で作成し（タッチ操作中は一時停止）、
 * ダウンロード後やサイズ設定の変更時には全ページを作成します（createPdfImage）。
 */
public class PdfImageProvider {
	private static final String TAG = "PdfImageProvider";

	private static final String IMAGE_FILE_FORMAT = "%s/image_%dx%d_%d.jpg";
	private static final String IMAGE_FILE_PREFIX = "image_";
	private static final int JPEG_QUALITY = 90;

	/** 全ページ作成（createPdfImage）の中止を指示されたコンテンツ */
	private static final Set<Long> sCancelledContentIds = Collections.synchronizedSet(new HashSet<Long>());

	private final FoxitPdfCore mCore;
	/** このインスタンスが開いたPDFか（破棄時に閉じる） */
	private final boolean mOwnCore;

	/**
	 * One thread, so a queued sweep starts only after the previous one has returned.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final List<Future<?>> mTasks = new ArrayList<Future<?>>();

	private final Object mPauseLock = new Object();
	private boolean mPaused;
	/** 取り消しのたびに増える番号。作成処理は開始時の番号と違えば止まる */
	private volatile int mGeneration;

	/**
	 * ビューアで開いているPDFから画像を作成します。
	 */
	public PdfImageProvider(FoxitPdfCore core) {
		mCore = core;
		mOwnCore = false;
	}

	/**
	 * 指定のPDFファイルを開いて画像を作成します（サイネージ）。
	 */
	public PdfImageProvider(Context context, String pdfPath) {
		FoxitPdfCore core = new FoxitPdfCore(context, pdfPath);
		try {
			// A document that needs a password is left unloaded, so later page counts and renders
			// through this core fail.
			if (core.loadPDFDoc(null)) {
				Logger.w(TAG, "pdf needs a password. path=" + pdfPath);
			}
		} catch (PDFException e) {
			Logger.e(TAG, "load failed. path=" + pdfPath, e);
		}
		mCore = core;
		mOwnCore = true;
	}

	/**
	 * 指定ページから順に、前後のページの画像を裏で作成します。作成中の処理は取り消します。
	 */
	public void createImage(final long contentId, final int startPage, final Size imageSize) {
		cancelAll(false);
		// Read after cancelAll has bumped the counter, so this task carries the newest number and
		// any earlier task stops.
		final int generation = mGeneration;
		Future<?> task = mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				int pageCount;
				try {
					pageCount = mCore.countPages();
				} catch (PDFException e) {
					Logger.e(TAG, "countPages failed. contentId=" + contentId, e);
					return;
				}
				// 開始ページ、次、前、2つ次、2つ前…の順
				for (int distance = 0; distance < pageCount; distance++) {
					// With startPage 5 and 8 pages the order is 5, 6, 4, 7, 3, 2, 1, 0. Running
					// distance up to pageCount reaches every page, even when starting from the
					// first or last page.
					int[] pages = distance == 0 ? new int[]{startPage} : new int[]{startPage + distance, startPage - distance};
					for (int page : pages) {
						if (page < 0 || page >= pageCount) {
							continue;
						}
						// Checked before each page, so a cancel or pause takes effect between
						// pages, not inside one.
						if (!waitWhilePaused(generation)) {
							return;
						}
						// Files already present are skipped, so a restarted sweep only fills the
						// gaps.
						if (!new File(getImagePath(contentId, imageSize, page)).exists()) {
							Bitmap bitmap = renderAndSave(mCore, contentId, imageSize, page);
							if (bitmap != null) {
								bitmap.recycle();
							}
						}
					}
				}
			}
		});
		synchronized (mTasks) {
			mTasks.add(task);
		}
	}

	/**
	 * ページ画像を返します。作成済みならキャッシュから読み、なければ作成して保存します。
	 */
	public Bitmap getPdfImage(Size imageSize, long contentId, int page) {
		String path = getImagePath(contentId, imageSize, page);
		if (new File(path).exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			if (bitmap != null) {
				return bitmap;
			}
		}
		return renderAndSave(mCore, contentId, imageSize, page);
	}

	/**
	 * 裏での作成を一時停止・再開します。
	 */
	public void setPauseTask(boolean pause) {
		synchronized (mPauseLock) {
			mPaused = pause;
			// Waiters also wake every 100 ms on their own, so the notify only makes resuming
			// quicker.
			if (!pause) {
				mPauseLock.notifyAll();
			}
		}
	}

	/**
	 * 作成待ち・作成中の処理を取り消します。
	 * @param interrupt 作成中のページも中断する場合true
	 */
	public void cancelAll(boolean interrupt) {
		mGeneration++;
		synchronized (mTasks) {
			for (Future<?> task : mTasks) {
				// With interrupt false, a page being rendered is finished; the generation change
				// then stops the loop before the next page.
				task.cancel(interrupt);
			}
			mTasks.clear();
		}
		// 一時停止で待っている処理を抜けさせる
		synchronized (mPauseLock) {
			// A paused sweep waits on this lock, and waking it lets it see the new generation and
			// return.
			mPauseLock.notifyAll();
		}
	}

	/**
	 * 処理を止め、自分で開いたPDFを閉じます。
	 */
	public void destory() {
		cancelAll(true);
		mExecutor.shutdownNow();
		if (mOwnCore) {
			mCore.close();
		}
	}

	/**
	 * 一時停止中は待ちます。
	 * @return 取り消された場合false
	 */
	private boolean waitWhilePaused(int generation) {
		synchronized (mPauseLock) {
			while (mPaused) {
				if (generation != mGeneration || Thread.currentThread().isInterrupted()) {
					return false;
				}
				try {
					mPauseLock.wait(100);
				} catch (InterruptedException e) {
					return false;
				}
			}
		}
		return generation == mGeneration && !Thread.currentThread().isInterrupted();
	}

	/**
	 * ダウンロード済みコンテンツの全ページの画像を作成します（作成済みは飛ばす）。
	 * 他のサイズの画像は削除します。呼び出したスレッドで処理します。
	 */
	public static void createPdfImage(Context context, Size imageSize, long contentId) throws IOException {
		// A resource flag can turn full rendering off, in which case nothing is created or
		// deleted.
		if (!context.getResources().getBoolean(R.bool.pdf_image_output)) {
			return;
		}
		// Clears any earlier stop request for this content so this run goes ahead; to stop it,
		// cancel must be called while it runs.
		sCancelledContentIds.remove(contentId);
		FoxitPdfCore core = openContentPdf(context, contentId);
		if (core == null) {
			throw new IOException("pdf not found. contentId=" + contentId);
		}
		try {
			// Images of other sizes are removed before rendering, so only the requested size
			// remains.
			deleteOtherSizeImages(contentId, imageSize);
			int pageCount = core.countPages();
			for (int page = 0; page < pageCount; page++) {
				if (sCancelledContentIds.contains(contentId)) {
					Logger.i(TAG, "createPdfImage cancelled. contentId=" + contentId);
					return;
				}
				if (!new File(getImagePath(contentId, imageSize, page)).exists()) {
					Bitmap bitmap = renderAndSave(core, contentId, imageSize, page);
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
			}
		} catch (PDFException e) {
			throw new IOException("createPdfImage failed. contentId=" + contentId, e);
		} finally {
			core.close();
		}
	}

	/**
	 * 全ページ作成（createPdfImage）を中止させます。
	 */
	public static void cancel(long contentId) {
		sCancelledContentIds.add(contentId);
	}

	/**
	 * コンテンツのPDFを開きます。パスワード付きの場合はダウンロード時の情報のパスワードで開きます。
	 * @return PDFがない、開けない場合はnull
	 */
	static FoxitPdfCore openContentPdf(Context context, long contentId) {
		String pdfPath;
		try {
			pdfPath = ContentFileExtractor.getInstance().getPdfPath(contentId);
		} catch (IOException e) {
			Logger.e(TAG, "pdf path failed. contentId=" + contentId, e);
			return null;
		}
		if (pdfPath == null || !new File(pdfPath).exists()) {
			return null;
		}
		FoxitPdfCore core = new FoxitPdfCore(context, pdfPath);
		try {
			// A true result means a password is needed. The stored download info supplies it, and
			// without one the content counts as unreadable.
			if (core.loadPDFDoc(null)) {
				DownloadedContentInfoJSON info = ContentFileUtil.getDownloadedContentInfoJSON(contentId);
				if (info.pdfPassword == null) {
					core.close();
					return null;
				}
				// If this second load throws, the catch below closes the core and returns null.
				core.loadPDFDoc(info.pdfPassword.getBytes());
			}
			return core;
		} catch (Exception e) {
			Logger.e(TAG, "open pdf failed. contentId=" + contentId, e);
			core.close();
			return null;
		}
	}

	static String getImagePath(long contentId, Size imageSize, int page) {
		return String.format(IMAGE_FILE_FORMAT, ABVEnvironment.getInstance().getPdfThumbnailDirectory(contentId),
				imageSize.width, imageSize.height, page);
	}

	private static Bitmap renderAndSave(FoxitPdfCore core, long contentId, Size imageSize, int page) {
		Bitmap bitmap = core.drawPage(page, imageSize.width, imageSize.height);
		if (bitmap == null) {
			return null;
		}
		File file = new File(getImagePath(contentId, imageSize, page));
		// The thread id in the temp name keeps two threads that write the same page from sharing
		// one temp file.
		File temp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(temp);
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			out.close();
			out = null;
			// 書きかけのファイルを読まないよう、書き終えてから名前を変える
			if (!temp.renameTo(file)) {
				temp.delete();
			}
		} catch (IOException e) {
			Logger.w(TAG, "save image failed. " + file + " " + e);
			temp.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
		return bitmap;
	}

	private static void deleteOtherSizeImages(long contentId, Size imageSize) {
		File dir = new File(ABVEnvironment.getInstance().getPdfThumbnailDirectory(contentId));
		// The trailing underscore keeps sizes apart. For 800x600 the prefix is "image_800x600_";
		// "image_800x6000_1.jpg" does not match it, so that file is deleted.
		String current = IMAGE_FILE_PREFIX + imageSize.width + "x" + imageSize.height + "_";
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			if (name.startsWith(IMAGE_FILE_PREFIX) && !name.startsWith(current)) {
				file.delete();
			}
		}
	}
}
