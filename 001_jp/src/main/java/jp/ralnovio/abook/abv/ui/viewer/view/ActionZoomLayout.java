/*
 * A layout that draws its children through one matrix. Pinch gestures scale it between 1x and 3x
 * around the fingers, and a one-finger drag pans it while zoomed. Every change goes through
 * fixPosition, which clamps the pan so the content always covers the view, and resets the matrix
 * once back at 1x.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.LinearLayout;

/**
 * 中身を指2本で拡大（1〜3倍）し、拡大中は1本の指で動かせるレイアウト（画像のプレビュー）。
 * 等倍に戻すと拡大中ではなくなります。
 */
public class ActionZoomLayout extends LinearLayout {

	private static final float MIN_SCALE = 1.0f;
	private static final float MAX_SCALE = 3.0f;

	/**
	 * Holds both scale and pan; mScale mirrors its scale so the clamp can work on the total.
	 */
	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private float mScale = MIN_SCALE;
	private float mLastX;
	private float mLastY;

	public ActionZoomLayout(Context context) {
		super(context);
		setWillNotDraw(false);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamp the new total scale, then apply only the ratio to the matrix. Example: at
				// 2.5x a gesture factor of 1.5 would give 3.75, clamped to 3, so the matrix is
				// scaled by 3 / 2.5 = 1.2.
				float next = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
				float factor = next / mScale;
				mScale = next;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixPosition();
				invalidate();
				return true;
			}
		});
	}

	public boolean isZooming() {
		return mScale > MIN_SCALE;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.concat(mMatrix);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first; while a pinch is in progress the pan code is
		// skipped so the two gestures don't fight.
		mScaleDetector.onTouchEvent(event);
		if (mScaleDetector.isInProgress()) {
			return true;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Only a single finger pans. The last position is updated even when not zoomed, so
				// the first move after zooming starts from the right point.
				if (isZooming() && event.getPointerCount() == 1) {
					mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
					fixPosition();
					invalidate();
				}
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			default:
				break;
		}
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}

	/**
	 * 拡大した中身の外が見えないように位置を補正します。等倍では元の位置に戻します。
	 */
	private void fixPosition() {
		// At 1x, the floor set by the clamp in onScale, the matrix is reset, dropping any pan left
		// over.
		if (mScale <= MIN_SCALE) {
			mMatrix.reset();
			return;
		}
		float[] values = new float[9];
		mMatrix.getValues(values);
		// Example: width 1000 at 2x gives minX = -1000, so the X translation stays in -1000..0 and
		// the scaled content's edges never come inside the view.
		float minX = getWidth() - getWidth() * mScale;
		float minY = getHeight() - getHeight() * mScale;
		values[Matrix.MTRANS_X] = Math.max(minX, Math.min(0, values[Matrix.MTRANS_X]));
		values[Matrix.MTRANS_Y] = Math.max(minY, Math.min(0, values[Matrix.MTRANS_Y]));
		mMatrix.setValues(values);
	}
}
