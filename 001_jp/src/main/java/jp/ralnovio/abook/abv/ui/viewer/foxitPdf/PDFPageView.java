/*
 * Shows one PDF page. setPage shows a spinner centred in the page layout and queues the image load
 * on one background thread that all pages share; the result comes back on the main thread. The
 * image comes from PdfImageProvider when one is given, and otherwise straight from FoxitPdfCore.
 * releaseResources cancels the load and frees the bitmap, and mReleased makes a result that
 * arrives late recycle itself instead of being shown.
 */
package jp.ralnovio.abook.abv.ui.viewer.foxitPdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.ui.common.vo.Size;
import jp.ralnovio.abook.abv.ui.viewer.view.PageView;
import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;

/**
 * PDFの1ページを表示するビュー。ページ画像は裏で読み込み（作成済みの画像があればそれを使う）、
 * 読み込み中はページの中央に進捗を表示します。
 */
public class PDFPageView extends PageView {
	private static final String TAG = "PDFPageView";

	/** ページ画像の読み込み（全ページで共有） */
	private static final ExecutorService sLoadExecutor = Executors.newSingleThreadExecutor();

	private final FoxitPdfCore mCore;
	private final PdfImageProvider mPdfImageProvider;
	private final Size mDisplaySize;
	private final long mContentId;
	/**
	 * Posts load results to the main thread, where view changes must run.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private Future<?> mLoadTask;
	private ProgressBar mProgress;
	private boolean mReleased;

	public PDFPageView(Context context, FoxitPdfCore core, PdfImageProvider pdfImageProvider, Size pageSize,
			int pageNumber, Size displaySize, RelativeLayout pageLayout, long contentId) {
		this(context, core, pdfImageProvider, pageSize, pageNumber, displaySize, pageLayout, contentId, false);
	}

	public PDFPageView(Context context, FoxitPdfCore core, PdfImageProvider pdfImageProvider, Size pageSize,
			int pageNumber, Size displaySize, RelativeLayout pageLayout, long contentId, boolean isProjectPdf) {
		super(context, pageSize, pageNumber, displaySize.width, displaySize.height, pageLayout, isProjectPdf);
		mCore = core;
		mPdfImageProvider = pdfImageProvider;
		mDisplaySize = displaySize;
		mContentId = contentId;
	}

	/**
	 * ページ画像の読み込みを始めます。
	 */
	public void setPage() {
		showProgress();
		// Every page submits to the same single thread, so pages load one after another in submit
		// order.
		mLoadTask = sLoadExecutor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap;
				if (mPdfImageProvider != null) {
					bitmap = mPdfImageProvider.getPdfImage(mDisplaySize, mContentId, mPageNumber);
				} else {
					bitmap = mCore.drawPage(mPageNumber, mDisplaySize.width, mDisplaySize.height);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						hideProgress();
						// The load may finish after releaseResources; its bitmap is then recycled
						// rather than shown on a released page.
						if (mReleased) {
							if (bitmap != null) {
								bitmap.recycle();
							}
							return;
						}
						// The overlay layers are shown whether or not an image arrived.
						showOverlay();
						if (bitmap == null) {
							Logger.e(TAG, "page image not available. contentId=%s page=%s", mContentId, mPageNumber);
							return;
						}
						setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	/**
	 * 読み込みを取り消し、画像を解放します。
	 */
	public void releaseResources() {
		// Set first so that any result already queued on the main thread sees it.
		mReleased = true;
		if (mLoadTask != null) {
			// cancel(false) does not interrupt a load already running. That load still posts back
			// and is caught by the mReleased check.
			mLoadTask.cancel(false);
			mLoadTask = null;
		}
		hideProgress();
		Bitmap bitmap = getImageBitmap();
		// The view lets go of the bitmap before it is recycled, so it never draws a recycled one.
		setImageBitmap(null);
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * ページに重ねたレイヤー（リンク・ページ内オブジェクト・マーキング等。PDFでは非表示で作られる）をページ画像と一緒に表示します。
	 */
	private void showOverlay() {
		if (mPageLayout == null) {
			return;
		}
		for (int i = 0; i < mPageLayout.getChildCount(); i++) {
			View child = mPageLayout.getChildAt(i);
			if (child instanceof ZoomRelativeLayout) {
				child.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showProgress() {
		// Repeated calls add only one spinner.
		if (mPageLayout == null || mProgress != null) {
			return;
		}
		mProgress = new ProgressBar(getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mPageLayout.addView(mProgress, params);
	}

	private void hideProgress() {
		if (mProgress != null) {
			ViewGroup parent = (ViewGroup) mProgress.getParent();
			if (parent != null) {
				parent.removeView(mProgress);
			}
			mProgress = null;
		}
	}
}
