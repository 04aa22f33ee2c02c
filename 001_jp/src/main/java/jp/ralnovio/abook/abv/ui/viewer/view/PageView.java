/*
 * Draws one page bitmap fitted and centred in the display area, and lets pinch, double tap and
 * one-finger drag zoom and pan it. The constructor works out the fitted size and the centring
 * offset once. After that every gesture edits imgMatrix, with mScaleFactor following its scale.
 * fixPosition pulls the page back into bounds when a pinch ends, a drag lifts or setZoomMatrix is
 * called. onDraw applies imgMatrix to the already fitted rectangle, so a scale of 1 is the fitted
 * size.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import jp.ralnovio.abook.abv.ui.common.vo.Size;

/**
 * 1ページ分の画像を、表示領域に収まる大きさで中央に描画します。
 * <p>
 * 上に重なる ZoomRelativeLayout からタッチイベントを受け取り、同じ規則（ピンチ 0.8〜3.0倍、
 * ダブルタップで 1→2→3→1倍、拡大中のドラッグ、端の補正）で拡大・移動します。
 * imgMatrix はページ左上の画面上の位置（MTRANS）と、収まる大きさに対する倍率（MSCALE）を表します。
 */
public class PageView extends View {

	/** ページの表示位置と倍率 */
	protected Matrix imgMatrix = new Matrix();

	protected final Size mPageSize;
	protected final int mPageNumber;
	protected final int mDisplayWidth;
	protected final int mDisplayHeight;
	protected final RelativeLayout mPageLayout;
	/** 図面プロジェクトではダブルタップで拡大しない（タスク作成に使う） */
	private final boolean mIsProjectPdf;

	/** 表示領域に収まる大きさ */
	private final Size mInitSize;
	/**
	 * Fitted, centred position that setDefault restores.
	 */
	private final Matrix mInitMatrix = new Matrix();
	/**
	 * Snapshot of imgMatrix taken when a pinch starts; onScale builds each candidate matrix from
	 * it.
	 */
	private final Matrix mBaseMatrix = new Matrix();

	private Bitmap mBitmap;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF mDrawRect;

	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	/**
	 * Current zoom relative to the fitted size; dragging is handled only above 1.
	 */
	private float mScaleFactor = 1.0f;
	private float mLastTouchX;
	private float mLastTouchY;
	/**
	 * -1 means no finger is being tracked for dragging.
	 */
	private int mActivePointerId = -1;

	public PageView(Context context, Size pageSize, int pageNumber, int displayWidth, int displayHeight,
			RelativeLayout pageLayout, boolean isProjectPdf) {
		super(context);
		mPageSize = pageSize;
		mPageNumber = pageNumber;
		mDisplayWidth = displayWidth;
		mDisplayHeight = displayHeight;
		mPageLayout = pageLayout;
		mIsProjectPdf = isProjectPdf;

		// Example: a 1000x2000 page in an 800x1200 area gives scale min(0.8, 0.6) = 0.6, a
		// 600x1200 fit and a centring offset of (100, 0).
		float scale = Math.min((float) displayWidth / pageSize.width, (float) displayHeight / pageSize.height);
		mInitSize = new Size((int) (pageSize.width * scale), (int) (pageSize.height * scale));
		mDrawRect = new RectF(0, 0, pageSize.width * scale, pageSize.height * scale);
		mInitMatrix.setTranslate((displayWidth - mDrawRect.width()) / 2f, (displayHeight - mDrawRect.height()) / 2f);
		imgMatrix.set(mInitMatrix);

		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				mBaseMatrix.set(imgMatrix);
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				Matrix next = new Matrix(mBaseMatrix);
				next.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				float nextScale = getScale(next);
				// A scale on or outside the open range 0.8 to 3.0 is ignored, so the page keeps
				// its last accepted zoom.
				if (0.8f < nextScale && nextScale < 3.0f) {
					imgMatrix.set(next);
					mScaleFactor = nextScale;
					invalidate();
				}
				return false;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// A pinch that ended below 1x is reset to the fitted view here.
				fixPosition();
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mIsProjectPdf) {
					return true;
				}
				float scale = getScale(imgMatrix);
				// Cycle example: scale 1 gives factor 2 and lands on 2. Scale 2 gives factor 1.5
				// and lands on 3. A scale within one ulp of 3 gives 1.5, which would reach 4.5, so
				// the check below resets to the fitted view.
				float nextScale;
				if (scale < 2.0f) {
					nextScale = 2.0f / scale;
				} else if (Math.abs(scale - 3.0f) <= Math.ulp(3.0f)) {
					nextScale = 1.5f;
				} else {
					nextScale = 3.0f / scale;
				}
				Matrix next = new Matrix(imgMatrix);
				// The zoom is centred on the tapped point.
				next.postScale(nextScale, nextScale, e.getX(), e.getY());
				if (getScale(next) > 3.0f) {
					setDefault();
				} else {
					imgMatrix.set(next);
					mScaleFactor = getScale(next);
				}
				invalidate();
				return true;
			}
		});
	}

	/**
	 * 表示領域に収まるページの大きさ
	 */
	public Size getInitSize() {
		return mInitSize;
	}

	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	public Bitmap getImageBitmap() {
		return mBitmap;
	}

	/**
	 * 拡大・移動の状態を指定します（ページ左上の位置と倍率）。端は補正します。
	 */
	public void setZoomMatrix(Matrix zoomMatrix) {
		imgMatrix.set(zoomMatrix);
		mScaleFactor = getScale(imgMatrix);
		// A matrix with a scale below 1 ends up as the fitted view, because fixPosition resets it.
		fixPosition();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null || mBitmap.isRecycled()) {
			return;
		}
		canvas.save();
		// Concatenating imgMatrix maps the fitted rectangle to its zoomed and panned place on
		// screen.
		canvas.concat(imgMatrix);
		canvas.drawBitmap(mBitmap, null, mDrawRect, mPaint);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mScaleDetector.onTouchEvent(ev);
		// While a pinch is in progress, tap and drag handling are skipped so the two gestures
		// don't fight.
		if (mScaleDetector.isInProgress()) {
			return true;
		}
		mGestureDetector.onTouchEvent(ev);

		// At 1x or less, drags are ignored, but the event is still consumed so double taps keep
		// arriving.
		if (mScaleFactor > 1.0f) {
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					mLastTouchX = ev.getX();
					mLastTouchY = ev.getY();
					mActivePointerId = ev.getPointerId(0);
					break;
				case MotionEvent.ACTION_MOVE: {
					if (mActivePointerId == -1) {
						break;
					}
					int index = ev.findPointerIndex(mActivePointerId);
					if (index < 0) {
						break;
					}
					float x = ev.getX(index);
					float y = ev.getY(index);
					// Moves the page by the finger's change since the last event; edges are
					// corrected only on ACTION_UP.
					imgMatrix.postTranslate(x - mLastTouchX, y - mLastTouchY);
					mLastTouchX = x;
					mLastTouchY = y;
					invalidate();
					break;
				}
				case MotionEvent.ACTION_UP:
					mActivePointerId = -1;
					fixPosition();
					break;
				case MotionEvent.ACTION_CANCEL:
					// Cancel ends the drag without correcting the edges.
					mActivePointerId = -1;
					break;
				case MotionEvent.ACTION_POINTER_UP: {
					int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					if (ev.getPointerId(pointerIndex) == mActivePointerId) {
						// When the tracked finger lifts, dragging continues with the other finger
						// (index 0 or 1). Its position is re-read so the page does not jump.
						int newIndex = pointerIndex == 0 ? 1 : 0;
						mLastTouchX = ev.getX(newIndex);
						mLastTouchY = ev.getY(newIndex);
						mActivePointerId = ev.getPointerId(newIndex);
					}
					break;
				}
				default:
					break;
			}
		}
		return true;
	}

	/**
	 * 1倍未満なら元に戻し、それ以外はページが領域より小さい向きは中央に、大きい向きは端に空きが出ないように補正します。
	 */
	private void fixPosition() {
		float[] values = new float[9];
		imgMatrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		if (scale < 1.0f) {
			setDefault();
			invalidate();
			return;
		}
		mScaleFactor = scale;
		float scaledWidth = mDrawRect.width() * scale;
		float scaledHeight = mDrawRect.height() * scale;
		float left = values[Matrix.MTRANS_X];
		float top = values[Matrix.MTRANS_Y];
		// Before layout, the display size given to the constructor is used.
		int width = getWidth() > 0 ? getWidth() : mDisplayWidth;
		int height = getHeight() > 0 ? getHeight() : mDisplayHeight;

		// Example: a 600x1200 fit at scale 2 is 1200 wide in an 800-wide view. A left of 50
		// becomes 0 and a left of -500 becomes -400, so no gap shows at either edge; a narrower
		// page is simply centred.
		if (scaledWidth < width) {
			left = (width - scaledWidth) / 2f;
		} else if (left > 0) {
			left = 0;
		} else if (left + scaledWidth < width) {
			left = width - scaledWidth;
		}
		if (scaledHeight < height) {
			top = (height - scaledHeight) / 2f;
		} else if (top > 0) {
			top = 0;
		} else if (top + scaledHeight < height) {
			top = height - scaledHeight;
		}
		values[Matrix.MTRANS_X] = left;
		values[Matrix.MTRANS_Y] = top;
		imgMatrix.setValues(values);
		invalidate();
	}

	private void setDefault() {
		imgMatrix.set(mInitMatrix);
		mScaleFactor = 1.0f;
	}

	/**
	 * Only the X scale is read; every zoom applied in this class scales both axes equally.
	 */
	private static float getScale(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}
}
