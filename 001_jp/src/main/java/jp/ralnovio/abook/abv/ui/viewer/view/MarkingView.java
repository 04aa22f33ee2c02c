/*
 * Shows the marking image saved for one page as an overlay, stretched to this view's size. The
 * constructor loads it through ContentMarkingFileHelper, and reLoad swaps in a fresh copy and
 * recycles the one it replaces. onDraw paints whatever is held. Detaching from the window recycles
 * the image and drops it, so isMarkingExist reports false until reLoad runs again.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import jp.ralnovio.abook.abv.cl.helper.ContentMarkingFileHelper;

/**
 * ページの上に、そのページに保存されたマーキング（ミーティング中は受け取ったマーキング）を重ねて表示します。
 * 画像はこのビューの大きさ（ページの表示領域）に合わせて描画します。
 */
public class MarkingView extends View {

	private final long mContentId;
	private final int mPageNum;
	private final ContentMarkingFileHelper mHelper = new ContentMarkingFileHelper();
	/**
	 * FILTER_BITMAP_FLAG smooths the image when it is scaled up or down to the view bounds.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap mBitmap;

	public MarkingView(Context context, long contentId, int pageNum) {
		super(context);
		mContentId = contentId;
		mPageNum = pageNum;
		reLoad();
	}

	public int getPageNum() {
		return mPageNum;
	}

	/**
	 * このページにマーキングがあるか
	 */
	public boolean isMarkingExist() {
		// A null result from the load counts as no marking for this page.
		return mBitmap != null;
	}

	/**
	 * 保存されているマーキングを読み直します。
	 */
	public void reLoad() {
		Bitmap old = mBitmap;
		mBitmap = mHelper.loadMarking(mContentId, mPageNum);
		// The identity check keeps a bitmap from being recycled when the load hands back the same
		// object it already held.
		if (old != null && old != mBitmap && !old.isRecycled()) {
			old.recycle();
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap != null && !mBitmap.isRecycled()) {
			canvas.drawBitmap(mBitmap, null, new Rect(0, 0, getWidth(), getHeight()), mPaint);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		mBitmap = null;
	}
}
