/*
 * Captures a handwritten signature from touch input and renders it for one sign component whose
 * shared state is reached through getICParent: the sign path, path data, the real sign rectangle,
 * the pressure mode and many display-mode flags. Each touch sample is kept twice, in view
 * coordinates for drawing and in scaled coordinates for the stored record. onTouchEvent routes
 * samples to touch_start, touch_move and touch_up, which grow a live path, mirror it into
 * getICParent's path and append "M"/"L" point records. On lift the stroke is painted into an
 * offscreen bitmap and the live path is reset. onDraw layers background, placeholder text, guide
 * line, bitmap plus live stroke, and border; erase mode instead sends segments to getICParent for
 * removal and rebuilds the bitmap. The constructor's init order matters, since later steps use the
 * objects and scale that earlier ones create.
 */
package oz.client.shape.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;

import oz.client.shape.ui.data.OZSignPadGuideLineData;
import oz.client.shape.ui.view.OZSignpadScrollView;
import oz.main.OZStorage;
import oz.util.AutoSizeTextDrawHelper;
import oz.util.OZPathSkia;

public class OZSignView extends OZSignViewBase {
	/**
	 * touch_move accepts a sample only when it is at least 4 units away from the last accepted
	 * point on either axis, so jitter adds no segment.
	 */
	static final float TOUCH_TOLERANCE = 4;

	/**
	 * Lower bound handed to the auto-size text helper when it shrinks placeholder text to fit.
	 */
	public float mMinTextSize = 0;

	/**
	 * Per-side pixel limit for the backing bitmap, enforced by getBitmapScale.
	 */
	private static final int BITMAP_MAX_WIDTH = 15000;
	private static final int BITMAP_MAX_HEIGHT = 15000;

	/**
	 * Byte budget of 20 * 1024 * 1024 = 20,971,520 bytes for the ARGB bitmap at 4 bytes per pixel.
	 */
	private static final long BITMAP_MAX_SIZE = 20 * 1024 * 1024;

	/**
	 * Uniform factor from the reference size to the on-screen size, the smaller of the two
	 * mScaleXY ratios; it scales stored paths into view space and multiplies pen widths.
	 */
	private float mScale;
	/**
	 * On-screen drawing area; onSizeChanged resets it to the view size in fit-to-frame mode.
	 */
	private RectF mScaledSize;
	/**
	 * Separate width and height ratios, used directly by calcScaledPointer in keep-ratio and
	 * scrollable modes.
	 */
	private PointF mScaleXY;

	private float mStrokeWidth;
	/**
	 * True from an ACTION_DOWN in erase mode until the next up or cancel, so moves in between
	 * erase instead of drawing.
	 */
	private boolean mIsTouchErase;

	/**
	 * Offscreen image that holds every finished stroke; it may be smaller than the view by
	 * mBitmapScale.
	 */
	private Bitmap mBitmap;
	private Paint mBitmapPaint;

	/**
	 * Draws into mBitmap; it is pre-scaled by 1 / mBitmapScale so callers draw in view coordinates
	 * even when the bitmap is downscaled.
	 */
	private Canvas mCanvas;

	/**
	 * Live stroke in view coordinates; touch_up paints it into mBitmap and then resets it.
	 */
	private OZPathSkia mPath;

	/**
	 * Accumulates finished strokes in fit-to-frame mode without pressure; getSignPath returns it
	 * and updatePathFirst hands it over for an empty component.
	 */
	private OZPathSkia mAllTempPath;

	private Paint mPaint;

	private Paint mTextPaint;

	private RectF mTempRectF;
	/**
	 * Scratch rectangle for the auto-scroll hot zone computed in requestScroll.
	 */
	private RectF mNextScrollTouchRect;

	private Rect mTextDrawRect;
	private Rect mTextDrawTemp;

	/**
	 * Set when requestScroll starts an automatic scroll, so the next ACTION_DOWN cancels it.
	 */
	private boolean mRequestScroll;

	/**
	 * Last accepted sample, in view coordinates and in scaled coordinates (S); in erase mode
	 * mTouchPoint instead holds fractions of the scaled size.
	 */
	private PointF mTouchPoint, mTouchPointS;

	/**
	 * Stroke start point in both coordinate spaces, held until the deferred "M" record and moveTo
	 * are written.
	 */
	private PointF mTouchMove, mTouchMoveS;

	private boolean mIsTracingOutline;

	private AutoSizeTextDrawHelper mAutoTextDrawHelper;

	/**
	 * Per-event scratch points: raw view position plus scroll, and its scaled version.
	 */
	private PointF mTouchTemp, mTouchTempS;

	/**
	 * Id of the pointer being tracked, or -1 when no gesture is active.
	 */
	private int mActivePointerId;

	/**
	 * True once any ACTION_MOVE arrives in the current gesture.
	 */
	private boolean mIsTouchMove;

	/**
	 * mIsSignClick stays true until the first accepted move; mIsSignMove stays true until the
	 * stroke's "M" record is written, which marks a tap when still true at lift.
	 */
	private boolean mIsSignClick;
	private boolean mIsSignMove;

	/**
	 * Extra bytes for the stroke's first point, built at touch start and consumed once by the "M"
	 * record, then set to null.
	 */
	private byte[] mFirstextBytes;
	/**
	 * Stroke start time rounded down to a whole second; every extra byte block is computed
	 * relative to it.
	 */
	private long mSignStartTime;
	/**
	 * Pressure of the previous sample; each "L" record is written with this value before it is
	 * replaced.
	 */
	private float msPressure;

	private boolean mClickEmptyButton;
	/**
	 * Set after a fit-to-frame stroke completes; initModePath rebuilds the path in that mode only
	 * once this is true.
	 */
	boolean mReadyPath;
	boolean mIsUpdatePathClear;
	private Paint mGuideLinePaint;
	private OZSignPadGuideLineData mGuideLineData;
	private RectF mGuideLineRect;

	/**
	 * Whether the pen width comes from the width parameter; when set outside fit-to-frame mode the
	 * width is multiplied by 7 instead of by mScale.
	 */
	private boolean mIsApplyParamPenThick;
	private boolean mIsOnlyShowTracingOutline;

	private float mStrokeWidthParam;
	private float mStrokeWidthDefault;

	/**
	 * When greater than zero, replaces mScale as the multiplier for text size.
	 */
	private float mFixedTextScale;

	/**
	 * Factor by which the backing bitmap is smaller than the drawing area; 1 means full size.
	 */
	private float mBitmapScale;

	/**
	 * Init order matters: initValue creates the paths, points and pen settings; initSize computes
	 * mScale; initPaint needs mScale; init needs the size for the bitmap; getPostSignData draws
	 * with mCanvas and mPaint.
	 */
	public OZSignView(Context context, ICSignPadWnd wnd, float originalWidth, float originalHeight, float scaledWidth, float scaledHeight) {
		super(context, wnd, originalWidth, originalHeight);

		initOS();
		initValue();
		initSize(scaledWidth, scaledHeight);
		initPaint();
		initGuideLineOptions();
		init();
		getPostSignData();
	}

	/**
	 * Returns true and overwrites point with the tracked pointer's position plus scroll offsets
	 * when that pointer is still in the event; returns false when nothing is tracked or
	 * findPointerIndex gives -1.
	 */
	private boolean applyActivePointer(MotionEvent event, PointF point) {
		if (mActivePointerId != -1) {
			int pointerIndex = event.findPointerIndex(mActivePointerId);
			if (pointerIndex >= 0) {
				point.set(event.getX(pointerIndex) + getScrollX(), event.getY(pointerIndex) + getScrollY());
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps a view point to reference coordinates. In zoom mode the component rect is shrunk to the
	 * reference aspect ratio; for example, a 400x300 rect with a 200x100 reference gives 40000 <
	 * 60000, so it is inset vertically by (300 - 200) / 2 = 50 to 400x200, and point (100, 60)
	 * maps to (50, 30). Only the size of the inset rect is used, not its offset.
	 */
	private void calcScaledPointer(PointF point, PointF output) {
		if (getICParent().isSignModePadLikeKeepRatio() || getICParent().isSignModePadLikeScrollable()) {
			output.set(point.x / mScaleXY.x, point.y / mScaleXY.y);
		} else if (getICParent().isSignModeZoom()) {
			mTempRectF.set(getICParent().getCompRect());
			if (mTempRectF.width() * getOriginalSize().height() < mTempRectF.height() * getOriginalSize().width()) {
				mTempRectF.inset(0,
								 (mTempRectF.height() - mTempRectF.width() * getOriginalSize().height() / getOriginalSize().width()) / 2);
			} else {
				mTempRectF.inset((mTempRectF.width() - mTempRectF.height() * getOriginalSize().width() / getOriginalSize().height()) / 2, 0);
			}
			output.set(point.x / (mTempRectF.width() / getOriginalSize().width()), point.y / (mTempRectF.height() / getOriginalSize().height()));
		} else {
			output.set(point);
		}

	}

	/**
	 * Builds the eraser segment for getICParent: ratio is reference width over height, or 1 when
	 * the height is not positive. The eraser width is the parameter width times 7 outside
	 * fit-to-frame mode, or the pen width; fit-to-frame multiplies by mScale. A null result means
	 * there is nothing to apply.
	 */
	private String erasePath(PointF prev, PointF point) {
		boolean fitto = getICParent().isSignModePadLikeFitToFrame();

		float origW, origH;
		if (getICParent().isEmptyComponent() || fitto) {
			origW = getScaledSize().width();
			origH = getScaledSize().height();


		} else {
			origW = getICParent().getSignOriginalWidth();
			origH = getICParent().getSignOriginalHeight();

		}

		float ratio = origH > 0 ? (origW / origH) : 1.0f;

		float param = mStrokeWidthParam == 0 ? mStrokeWidth : mStrokeWidthParam;
		if (mIsApplyParamPenThick) {
			if (!getICParent().isSignModePadLikeFitToFrame()) {
				param *= 7;
			}
		} else {
			param = getICParent().getSignPenWidth();
		}
		if (getICParent().isSignModePadLikeFitToFrame()) {
			param *= mScale;
		}

		return getICParent().erasePath(ratio, prev, point, fitto, param);
	}

	// Downscale factor that keeps the backing bitmap within the byte and dimension limits.
	private static float getBitmapScale(int width, int height) {
		float scale = 1;

		// Example: 4000x3000 gives 48,000,000 bytes, over the budget, so scale is about 2.289 and
		// the bitmap becomes about 1747x1310; the byte ratio is used directly, so the pixel area
		// shrinks by its square.
		long bytes = width * height * 4;

		if (bytes > BITMAP_MAX_SIZE) {
			scale = (float)(bytes / (double)BITMAP_MAX_SIZE);
		}

		if (scale > 0) {
			int bw = (int) (width / scale);
			int bh = (int) (height / scale);

			// Grows the scale by 5% until both sides fit; for example, 16000x100 stays at scale 1
			// for bytes but needs two steps, 1.05 and then 1.1025, to reach 14512 wide.
			while (bw > BITMAP_MAX_WIDTH || bh > BITMAP_MAX_HEIGHT) {
				scale *= 1.05f;

				bw = (int) (width / scale);
				bh = (int) (height / scale);
			}
		}

		return scale;
	}

	/**
	 * Gap of the dashed guide line, half a dash.
	 */
	private float getGuideLineBlankWidth() {
		return (getGuideLineDashWidth() * 0.5f);
	}

	/**
	 * Dash length is 12 dp converted to pixels, or the stroke width when that is larger, so thick
	 * lines keep visible dashes.
	 */
	private float getGuideLineDashWidth() {
		return Math.max(12 * OZStorage.DpPerPx(getContext(), true), mGuideLinePaint.getStrokeWidth());
	}

	/**
	 * Outside fit-to-frame mode with the width parameter, asks getICParent to rescale its stored
	 * path to mScale, then rebuilds mPath from it and paints it into the bitmap. mAllTempPath
	 * keeps a copy.
	 */
	private void getPostSignData() {
		if (mIsApplyParamPenThick) {
			if (!getICParent().isSignModePadLikeFitToFrame()) {
				getICParent().updateKeepRatioPath(mScale);

				initPathScale();
				initPaintStyle();

				mAllTempPath.set(mPath);

				mCanvas.drawPath(mPath, mPaint);
			}
		}
	}

	/**
	 * Resets the bitmap, then fills it either from the component's stored image or from its stored
	 * path, depending on the draw mode.
	 */
	final void init() {
		initBitmap();
		if (getICParent().isSignDrawBitmapMode()) {
			initModeBitmap();
		} else {
			initModePath();
		}
	}

	/**
	 * When no bitmap exists and the size is empty, getICParent flushes input controls and mBitmap
	 * and mCanvas stay null. An existing bitmap is only erased to transparent, so init always
	 * repaints from a blank surface.
	 */
	private void initBitmap() {
		if (mBitmap == null) {
			if (getScaledSize().isEmpty()) {
				getICParent().flushInputControls();
			} else {
				int width = (int) getScaledSize().width();
				int height = (int) getScaledSize().height();

				mBitmapScale = getBitmapScale(width, height);

				mBitmap = Bitmap.createBitmap(Math.max(1, (int) (width / mBitmapScale)), 
										   Math.max(1, (int) (height / Math.max(mBitmapScale, 0))), Bitmap.Config.ARGB_8888);

				mCanvas = new Canvas(mBitmap);

				// Shrinks canvas drawing to match the smaller bitmap; onDrawPath scales up by
				// mBitmapScale to undo this on screen.
				if (mBitmapScale > 0 && mBitmapScale != 1) {
					mCanvas.scale(1 / mBitmapScale, 1 / mBitmapScale);
				}
			}
		} else {
			mBitmap.eraseColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Reads guide-line settings from the custom UI JSON; a forced shape type replaces the JSON
	 * value unless it is 1. Only shape types above 1 with valid data get a paint, and otherwise
	 * mGuideLineData is null, which turns off updateGuideLineRect and onDrawGuideLine.
	 */
	private void initGuideLineOptions() {
		mGuideLineData = new OZSignPadGuideLineData(getICParent().getCustomUIJSONString());

		int forceShapeType = getICParent().getGuideLineShapeType();
		if (forceShapeType != 1) {
			mGuideLineData.setShapeType(forceShapeType);
		}

		if (mGuideLineData.getShapeType() > 1
			&& mGuideLineData.isValid()) {
			mGuideLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mGuideLinePaint.setColor(mGuideLineData.getColor());
			mGuideLinePaint.setStyle(Paint.Style.STROKE);
			mGuideLinePaint.setStrokeWidth(mGuideLineData.getThickness() * OZStorage.DpPerPx(getContext(), true));

			// Line type 1 is dashed, with dash and gap lengths from the helpers above.
			if (mGuideLineData.getLineType() == 1) {
				mGuideLinePaint.setPathEffect(new DashPathEffect(new float[]{getGuideLineDashWidth(), getGuideLineBlankWidth()}, 0f));
			}

			mGuideLineRect = new RectF();
		} else {
			mGuideLineData = null;
		}
	}

	/**
	 * Bitmap mode stores no path, so all path state is cleared first; the component's image is
	 * then drawn letterboxed into the scaled area.
	 */
	private void initModeBitmap() {
		mPath.reset();
		mAllTempPath.reset();

		getICParent().getSignPath().reset();
		getICParent().clearSignPathData();

		if (getICParent().getSignBitmap() != null && !getICParent().isBitmapClear()) {
			RectF scaledRect = new RectF(getScaledSize());
			Rect bitmapRect = new Rect(0, 0, getICParent().getSignBitmap().getWidth(), getICParent().getSignBitmap().getHeight());

			float scaleW = scaledRect.width() / getICParent().getSignBitmap().getWidth();
			float scaleH = scaledRect.height() / getICParent().getSignBitmap().getHeight();

			// Fits the image by the smaller ratio; for example, a 600x100 image in a 300x100 area
			// has scaleW 0.5 and scaleH 1, so d = (100 - 50) / 2 = 25 and the target becomes
			// 300x50 at y 25..75.
			boolean inset = !(scaleW > scaleH);
			if (inset) {
				float d = (scaledRect.bottom - scaleW * bitmapRect.bottom) / 2;

				scaledRect.top += d;
				scaledRect.bottom -= d;
			} else {
				float d = (scaledRect.right - scaleH * bitmapRect.right) / 2;

				scaledRect.left += d;
				scaledRect.right -= d;
			}

			mCanvas.drawBitmap(getICParent().getSignBitmap(), bitmapRect, scaledRect, mBitmapPaint);
		}
	}

	/**
	 * With no stored path data, every path is emptied. Otherwise the path is rebuilt from
	 * getICParent's path, except in fit-to-frame mode before the first finished stroke, where
	 * updatePath's callback does the drawing.
	 */
	private void initModePath() {
		if (!getICParent().hasSignPathData()) {
			mPath.reset();
			mAllTempPath.reset();

			// getICParent's sign path object is used as a lock here and in clear when it is reset
			// or checked.
			synchronized (getICParent().getSignPath()) {
				getICParent().getSignPath().reset();
			}
		} else {
			if (!getICParent().isSignModePadLikeFitToFrame() || mReadyPath) {
				mPath.reset();
				mAllTempPath.reset();

				initPathScale();
				initPaintStyle();

				// Only fit-to-frame strokes without pressure collect into mAllTempPath, matching
				// what touch_up appends.
				if (!getICParent().isSignPressureMode() && getICParent().isSignModePadLikeFitToFrame()) {
					mAllTempPath.set(mPath);
				}

				mCanvas.drawPath(mPath, mPaint);
			}
		}
	}

	/**
	 * Draws this view in software, so paths and bitmaps render the same on all API levels that
	 * support layer types.
	 */
	@SuppressLint("NewApi")
	private void initOS() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Pen width example: with the width parameter outside fit-to-frame mode, a parameter of 2
	 * gives width 14; otherwise mStrokeWidth 2 and mScale 1.5 give 3.
	 */
	private void initPaint() {
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		mPaint.setDither(true);
		mPaint.setColor(getICParent().getSignPenColor());
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);

		float param = mStrokeWidthParam == 0 ? mStrokeWidth : mStrokeWidthParam;

		if (mIsApplyParamPenThick && !getICParent().isSignModePadLikeFitToFrame()) {
			mPaint.setStrokeWidth(7 * (mIsApplyParamPenThick ? param : mStrokeWidth));
		} else {
			if (!mIsApplyParamPenThick) {
				param = mStrokeWidth;
			}

			float strokeWidth = param * mScale;

			mPaint.setStrokeWidth(strokeWidth);
		}

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		if (getICParent().getTextTypeface() != null) {
			mTextPaint.setTypeface(getICParent().getTextTypeface().getAndroidTypeface());
		}

		applyChangedTextSize();

		// Outside zoom mode the text color's alpha byte is ANDed with 0x33, so opaque text becomes
		// alpha 51 of 255 and acts as a faint hint.
		mTextPaint.setColor(getICParent().getComponentTextColor() & (getICParent().isSignModeZoom() ? 0xFFFFFFFF : 0x33FFFFFF));
		mTextPaint.setFakeBoldText(getICParent().isTextBold());
	}

	private void initPaintStyle() {
		getICParent().initPaintStyle(getICParent().getSignPressureMode(), mPaint);
	}

	/**
	 * Loads getICParent's sign path, which is in scaled coordinates, into mPath in view
	 * coordinates by scaling by mScale; fit-to-frame paths already match the view, so they use
	 * identity.
	 */
	private void initPathScale() {
		Matrix matrix = new Matrix();

		if (!getICParent().isSignModePadLikeFitToFrame()) {
			matrix.setScale(mScale, mScale);
		} else {
			matrix.setScale(1, 1);
		}

		float param;
		if (mIsApplyParamPenThick) {
			if (mStrokeWidthParam > 0) {
				param = mStrokeWidthParam;
			} else {
				param = mStrokeWidth;
			}
		} else {
			param = getICParent().getSignPenWidth();
		}

		if (getICParent().isSignModePadLikeFitToFrame()) {
			param *= mScale;
		}

		// When an erase result is pending, getICParent applies its path string instead of the
		// copy-and-transform below.
		if (getICParent().erasePathUpdate(mPath, param)) {
			getICParent().setComponentPathString(getICParent().getErasePathUpdate(), true);
		} else {
			mPath.set(getICParent().getSignPath());

			mPath.transform(matrix);
		}
	}

	/**
	 * The scaled size must exist before updateScale, which divides it by the reference size.
	 */
	private void initSize(float width, float height) {
		mScaledSize = new RectF(0, 0, width, height);
		mScaleXY = new PointF();

		updateScale();
	}

	/**
	 * Creates every path and point object the later init steps use, and empties getICParent's
	 * real-sign and pad rectangles so bounds tracking starts fresh.
	 */
	private void initValue() {
		mActivePointerId = -1;

		mIsTouchMove = false;
		mIsTouchErase = false;

		mBitmapScale = 1;

		getICParent().getRealSignRect().setEmpty();
		getICParent().getSignPadRect().setEmpty();

		mPath = new OZPathSkia();
		mAllTempPath = new OZPathSkia();

		mTempRectF = new RectF();
		mNextScrollTouchRect = new RectF();

		mTextDrawRect = new Rect();

		mTouchTemp = new PointF();
		mTouchTempS = new PointF();

		mTouchPoint = new PointF();
		mTouchPointS = new PointF();

		mTouchMove = new PointF();
		mTouchMoveS = new PointF();

		// Pen settings are cached here; clear later replaces mIsApplyParamPenThick and
		// mStrokeWidth from these cached values.
		mIsApplyParamPenThick = getICParent().isSignApplyPenWidthParam();

		mStrokeWidthParam = getICParent().getSignPenWidthParam();
		mStrokeWidthDefault = getICParent().getSignPenWidthDefault();
		mStrokeWidth = getICParent().getSignPenWidth();

		mIsTracingOutline = getICParent().isTracingOutLine();
	}

	/**
	 * Runs only for pad-like views that do not scroll; the keypad-like move is posted so it runs
	 * after the current touch event is handled.
	 */
	private void moveComponent() {
		if (getICParent().isSignModePadLike()) {
			if (!getICParent().isSignViewScrollable()) {
				if (getICParent().isSignModeKeyPadLike()) {
					post(new Runnable() {

						@Override
						public void run() {
							getICParent().moveSignComponentToTarget(getICParent().getSelectComponentId(), 1);
						}
					});
				}
				if (getICParent().isSignViewKeepRatio()) {
					getICParent().selectSignPad(this);
				}
			}
		}
	}

	/**
	 * Dialog mode skips the component-wide repaint; invalidate covers this view alone.
	 */
	final void repaint() {
		if (!getICParent().isSignModeDialog()) {
			getICParent().repaint();
		}
	}

	/**
	 * Cancels only an auto-scroll this view started, and only in scrollable pad mode.
	 */
	private void requestCancelScroll() {
		if (mRequestScroll && getICParent().isSignModePadLikeScrollable()) {
			requestCancelScroll(getICParent().getScrollableScrollView());
		}
	}

	private void requestCancelScroll(OZSignpadScrollView scrollView) {
		if (scrollView != null) {
			scrollView.cancelScroll();
		}
		mRequestScroll = false;
	}

	/**
	 * The hot zone is the right 15% of the scroll view's width, with practically no vertical
	 * limit, shifted by the current scroll. For example, width 1000 and scroll x 500 cover view x
	 * 1350..3500. Lifting there scrolls on by 0.85 of the width, and only when this view is at
	 * least as wide as the scroll view.
	 */
	private void requestScroll(PointF touch) {
		if (getICParent().isSignModePadLikeScrollable()) {
			OZSignpadScrollView scrollView = getICParent().getScrollableScrollView();

			if (scrollView != null) {
				mNextScrollTouchRect.set(scrollView.getWidth() * 0.85f, -2000, scrollView.getWidth() + 2000, getHeight() + 2000);
				mNextScrollTouchRect.offset(scrollView.getHorizontalCommand().getCurrentScroll(), scrollView.getVerticalCommand().getCurrentScroll());

				if (getWidth() >= scrollView.getWidth()) {
					if (mNextScrollTouchRect.contains(touch.x, touch.y)) {
						requestCancelScroll(scrollView);
						mRequestScroll = true;
						scrollView.nextScroll(0.85f, 1000, false);
					}
				}
			}
		}
	}

	/**
	 * Returns true only when it saved the canvas, and callers restore only then, which keeps save
	 * and restore balanced when mBitmapScale is 1.
	 */
	private boolean setCanvasSetScaleAndRestore(Canvas canvas, boolean restore) {
		boolean result = false;

		if (restore) {
			canvas.restore();
		} else {
			if (mBitmapScale != 1) {
				canvas.save();

				result = true;

				canvas.scale(mBitmapScale, mBitmapScale);
			}
		}

		return result;
	}

	/**
	 * The first point makes a 0.01-sized rectangle because RectF.isEmpty treats zero width as
	 * empty; later points grow it by union.
	 */
	private void setNativeRealRect(PointF touch, boolean start) {
		RectF rect = getICParent().getRealSignRect();

		if (rect.isEmpty()) {
			rect.left = touch.x;
			rect.top = touch.y;
			rect.right = touch.x + 0.01f;
			rect.bottom = touch.y + 0.01f;
		} else {
			rect.union(touch.x, touch.y);
		}
	}

	/**
	 * In bitmap draw mode or pressure-clear mode, a new stroke wipes everything first; the
	 * pressure mode becomes 1 for a stylus and 0 otherwise.
	 */
	private boolean touch_clear(boolean touchPressure) {
		if (getICParent().isSignDrawBitmapMode() || getICParent().isSignPressureClearMode()) {
			clear(touchPressure);
			return true;
		}

		return false;
	}

	/**
	 * Returns true when the sample is far enough to form a segment. The first accepted move writes
	 * the deferred "M" record and path start. After a clear the pressure mode is read again,
	 * because clear resets it.
	 */
	private boolean touch_move(PointF point, PointF pointFirst, float touchPressure, boolean isTouchPressure) {
		float dx = Math.abs(point.x - mTouchPoint.x);
		float dy = Math.abs(point.y - mTouchPoint.y);

		boolean result = (dx >= TOUCH_TOLERANCE) || (dy >= TOUCH_TOLERANCE);

		if (result) {
			boolean pressure = getICParent().isSignPressureMode();

			if (mIsSignMove) {
				if (touch_clear(isTouchPressure)) {
					pressure = getICParent().isSignPressureMode();
				}

				appendPointWithExtra("M", mTouchMoveS, mFirstextBytes);

				if (!pressure) {
					mPath.moveTo(mTouchMove.x, mTouchMove.y);
					if (!getICParent().isSignModePadLikeFitToFrame()) {
						getICParent().getSignPath().moveTo(mTouchMoveS.x, mTouchMoveS.y);
					}
				} else {
					getICParent().startUpdateTempPath(mTouchMoveS.x / getOriginalSize().width(), mTouchMoveS.y / getOriginalSize().height(), mFirstextBytes);

					// Pressure stroke width is 7 times the parameter outside fit-to-frame mode, or
					// the width times mScale.
					float param = mStrokeWidthParam == 0 ? mStrokeWidth : mStrokeWidthParam;
					if (mIsApplyParamPenThick && !getICParent().isSignModePadLikeFitToFrame()) {
						getICParent().startTempPath(mTouchMove.x, mTouchMove.y, mFirstextBytes, 7 * param);
					} else {
						if (!mIsApplyParamPenThick) {
							param = mStrokeWidth;
						}
						getICParent().startTempPath(mTouchMove.x, mTouchMove.y, mFirstextBytes, param * mScale);
					}
				}

				mFirstextBytes = null;
				mIsSignMove = false;
			}

			mIsSignClick = false;

			// The new point is recorded with the pressure of the previous sample.
			long currentTime = appendPointWithExtra_1Byte("L", pointFirst, msPressure, mSignStartTime);
			byte[] extra = getExtra_1Bytes(currentTime, msPressure, mSignStartTime);

			// Smooths by using the previous point as the control point and the midpoint as the
			// end; for example, previous (10, 10) and new (20, 14) give quadTo(10, 10, 15, 12).
			if (!pressure) {
				mPath.quadTo(mTouchPoint.x,
							 mTouchPoint.y,
							 (point.x + mTouchPoint.x) / 2,
							 (point.y + mTouchPoint.y) / 2);
				if (!getICParent().isSignModePadLikeFitToFrame()) {
					getICParent().getSignPath().quadTo(mTouchPointS.x,
													   mTouchPointS.y,
													   (pointFirst.x + mTouchPointS.x) / 2,
													   (pointFirst.y + mTouchPointS.y) / 2);
				}
			} else {
				// In pressure mode the live path is rebuilt from scratch by moveTempPath on each
				// sample instead of being extended.
				mPath.reset();

				getICParent().moveUpdateTempPath(pointFirst.x / getOriginalSize().width(), pointFirst.y / getOriginalSize().height(), extra);
				getICParent().moveTempPath(point.x, point.y, extra, mPath);
			}

			msPressure = touchPressure;

			mTouchPoint.set(point);
			mTouchPointS.set(pointFirst);

			// With a positive commit interval, once more than that many milliseconds have passed
			// since the last commit, the time is updated and the stored image is refreshed if path
			// data exists.
			if (getICParent().getCommitInterval() > 0) {
				if (currentTime - getICParent().getLastCommitTime() > getICParent().getCommitInterval()) {
					getICParent().setLastCommitTime(currentTime);

					if (getICParent().hasSignPathData()) {
						getICParent().setImageBitmap(null, true);
					}
				}
			}

			getICParent().erasePathUpdateClear();
			invalidate();
		}

		return result;
	}

	/**
	 * Begins a stroke without writing any record; "M" waits for the first real move or for
	 * touch_up. A stylus on a component with no path data switches to pressure mode 1.
	 */
	private void touch_start(PointF point, PointF pointFirst, float touchPressure, boolean isTouchPressure) {
		if (getICParent().isSignPressureClearMode()) {
			getICParent().setSignBytesLengthDefault();
		}

		mIsSignClick = true;

		mIsSignMove = true;

		msPressure = touchPressure;

		long currentTime = System.currentTimeMillis();

		// Whole-second start, for example 1234567 ms becomes 1234000, used as the base for the
		// extra byte timing.
		mSignStartTime = (currentTime / 1000) * 1000;

		mFirstextBytes = getExtra_2Bytes(currentTime, msPressure, mSignStartTime);

		mTouchPoint.set(point);
		mTouchMove.set(point);

		mTouchPointS.set(pointFirst);
		mTouchMoveS.set(pointFirst);

		if (isTouchPressure) {
			if (!getICParent().hasSignPathData()) {
				getICParent().setSignPressureMode(1);
			}
		}

		moveComponent();
	}

	/**
	 * Finishes a stroke. The first branch covers strokes that moved and writes the final "L" and
	 * end point; the second covers a tap and writes "M" and "L" 0.01 apart so a dot is recorded
	 * and drawn.
	 */
	private void touch_up(boolean isTouchPressure) {
		getICParent().changed();

		boolean pressure = getICParent().isSignPressureMode();
		if (!mIsSignMove) {
			if (!pressure && (getICParent().isSignModePadLikeFitToFrame() == false)) {
				// Ends getICParent's path 0.01 beyond the last scaled point so the final point is
				// not zero length.
				getICParent().getSignPath().lineTo(mTouchPointS.x + 0.01f, mTouchPointS.y + 0.01f);
			}

			long currentTime = appendPointWithExtra_1Byte("L", mTouchPointS, msPressure, mSignStartTime);

			boolean hasUpdatePath = false;

			if (pressure) {
				getICParent().endUpdateTempPath(mTouchPointS.x / getOriginalSize().width(), mTouchPointS.y / getOriginalSize().height(),
										getExtra_1Bytes(currentTime, msPressure, mSignStartTime));
				getICParent().endTempPath(mTouchPoint.x, mTouchPoint.y, getExtra_1Bytes(currentTime, msPressure, mSignStartTime), mPath);

				// For an empty component the finished path is produced into mPath and painted
				// once; otherwise getICParent updates its own path when it has none pending.
				if (getICParent().isEmptyComponent()) {
					mPath.reset();

					updatePath(mPath, true);

					mCanvas.drawPath(mPath, mPaint);

					mPath.reset();

					hasUpdatePath = true;
				} else if (!getICParent().hasUpdatePath()) {
					updatePath(null, true);

					mPath.reset();

					hasUpdatePath = true;
				}
			}

			// Rebuilds mPath from getICParent's stored path; otherwise the live path is closed
			// with a straight line to the lift point.
			if (mIsSignClick || hasUpdatePath) {
				initPathScale();
			} else {
				if (!pressure) {
					mPath.lineTo(mTouchPoint.x, mTouchPoint.y);
				}
			}

			initPaintStyle();

			if (!mPath.isEmpty()) {
				mCanvas.drawPath(mPath, mPaint);
			}

			if (getICParent().getCommitInterval() > 0 && getICParent().hasSignPathData()) {
				getICParent().setImageBitmap(null, true);
			}
		} else {
			if (touch_clear(isTouchPressure)) {
				pressure = getICParent().isSignPressureMode();
			}

			if (!pressure) {
				mPath.moveTo(mTouchMove.x, mTouchMove.y);
				if (!getICParent().isSignModePadLikeFitToFrame()) {
					getICParent().getSignPath().moveTo(mTouchMoveS.x, mTouchMoveS.y);
				}
			} else {
				float param = mStrokeWidthParam == 0 ? mStrokeWidth : mStrokeWidthParam;
				// Multiplier is mScale, or 7 with the width parameter outside fit-to-frame; for
				// example, a parameter of 2 with mScale 1.5 gives 3, or 14.
				float strokeWidth = mScale;

				if (mIsApplyParamPenThick && !getICParent().isSignModePadLikeFitToFrame()) {
					strokeWidth = 7;
				}

				getICParent().startUpdateTempPath(mTouchMoveS.x / getOriginalSize().width(), mTouchMoveS.y / getOriginalSize().height(), mFirstextBytes);

				if (mIsApplyParamPenThick) {
					getICParent().startTempPath(mTouchMove.x, mTouchMove.y, mFirstextBytes, param * strokeWidth);
				} else {
					getICParent().startTempPath(mTouchMove.x, mTouchMove.y, mFirstextBytes, mStrokeWidth * mScale);
				}
			}

			appendPointWithExtra("M", mTouchMoveS, mFirstextBytes);

			mFirstextBytes = null;

			long currentTime = appendPointWithExtra_1Byte("L", mTouchPointS, msPressure, mSignStartTime);

			if (!pressure) {
				mPath.lineTo(mTouchPoint.x + 0.01f, mTouchPoint.y + 0.01f);
				if (!getICParent().isSignModePadLikeFitToFrame()) {
					getICParent().getSignPath().lineTo(mTouchPointS.x + 0.01f, mTouchPointS.y + 0.01f);
				}
			} else {
				getICParent().endUpdateTempPath(mTouchPointS.x / getOriginalSize().width(), mTouchPointS.y / getOriginalSize().height(),
										getExtra_1Bytes(currentTime, msPressure, mSignStartTime));
				getICParent().endTempPath(mTouchPoint.x, mTouchPoint.y, getExtra_1Bytes(currentTime, msPressure, mSignStartTime), null);
			}

			if (getICParent().getCommitInterval() > 0 && getICParent().hasSignPathData()) {
				getICParent().setImageBitmap(null, true);
			}

			if (pressure) {
				if (getICParent().isEmptyComponent()) {
					mPath.reset();

					updatePath(mPath, true);

					mCanvas.drawPath(mPath, mPaint);

					mPath.reset();
				} else if (!getICParent().hasUpdatePath()) {
					updatePath(null, true);
					mPath.reset();

					initPathScale();
				}
			}

			initPaintStyle();

			if (!mPath.isEmpty()) {
				mCanvas.drawPath(mPath, mPaint);
			}

			invalidate();

			mIsSignMove = false;
			mFirstextBytes = null;
		}

		// Keeps fit-to-frame strokes in mAllTempPath and marks the path ready before mPath is
		// cleared and the stroke record is closed by appendEnd.
		if (!pressure && getICParent().isSignModePadLikeFitToFrame()) {
			mReadyPath = true;
			mAllTempPath.addPath(mPath);
		}

		mPath.reset();

		appendEnd();
	}

	/**
	 * Places the guide box 5% of the width in from each side, spanning the middle half vertically;
	 * for example, 400x200 gives 20..380 by 50..150.
	 */
	private void updateGuideLineRect(int w, int h) {
		if (mGuideLineData != null) {
			int padding = (int) (w * 0.05f);
			int top = h / 4;
			int bottom = top * 3;

			if (mGuideLineData.getLineType() == 1) {
				float dw = getGuideLineDashWidth();
				float bw = getGuideLineBlankWidth();

				// Align the rectangle so the dash pattern ends cleanly on each side.
				float fixW = (w - padding * 2 - dw) % (dw + bw);
				float fixH = (bottom - top - dw + mGuideLinePaint.getStrokeWidth()) % (dw + bw);

				// A remainder above half a period is moved by one full period; the sign depends on
				// whether the padding is smaller than two periods.
				float fixevalue = padding < (2 * (dw + bw)) ? -(dw + bw) : (dw + bw);

				if (fixW > (dw + bw) / 2) {
					fixW -= fixevalue;
				}

				if (fixH > (dw + bw) / 2) {
					fixH -= fixevalue;
				}

				mGuideLineRect.set(padding + fixW / 2,
								   top + fixH / 2,
								   w - padding - fixW / 2,
								   bottom - fixH / 2);
			} else {
				mGuideLineRect.set(padding,
								   top,
								   w - padding,
								   bottom);
			}
		}
	}

	private void updatePath(OZPathSkia path, boolean isReadySign) {
		updatePath(path, true, isReadySign);
	}

	/**
	 * Only an empty component passes its scaled size as the original size; otherwise 0 is passed.
	 * In fit-to-frame mode the callback sets the original size from the finished path and redraws
	 * it into the bitmap when a canvas exists.
	 */
	private void updatePath(OZPathSkia path, boolean inMainThread, boolean isReadySign) {
		float origW = 0, origH = 0;

		if (getICParent().isEmptyComponent()) {
			origW = getScaledSize().width();
			origH = getScaledSize().height();
		}

		float param = mStrokeWidthParam == 0 ? mStrokeWidth : mStrokeWidthParam;

		if (!mIsApplyParamPenThick) {
			param = getICParent().getSignPenWidth();
		}

		if (getICParent().isSignModePadLikeFitToFrame()) {
			param *= mScale;
		}


		if (getICParent().isSignModePadLikeFitToFrame()) {
			getICParent().updatePath(path, getICParent().getPageViewZoomScale(), inMainThread, getICParent().getPageViewZoomScale() / mScale, origW, origH, param, mIsApplyParamPenThick, isReadySign, new ICUpdatePath() {

					@Override
					public void onPathFinished(OZPathSkia path, float penWidth) {
						setOriginalSizeFromUpdatePath(path);
						if (mCanvas != null) {
							initPathScale();
							initPaintStyle();

							mCanvas.drawPath(mPath, mPaint);
							invalidate();
						}
					}
				});
		} else {
			if (!mIsApplyParamPenThick) {
				getICParent().updatePath(path, origW, origH, param, mIsApplyParamPenThick, isReadySign);
			} else {
				getICParent().updatePath(path, mScale, inMainThread, param, origW, origH, param, mIsApplyParamPenThick, isReadySign, null);
			}
		}
	}

	/**
	 * Asks for a path update off the main thread; only an empty component supplies mAllTempPath as
	 * the path to write into.
	 */
	final void updatePathFirst() {
		OZPathSkia writeTrackPath = null;
		if (getICParent().isEmptyComponent()) {
			writeTrackPath = mAllTempPath;
		}

		updatePath(writeTrackPath, false, false);
	}

	/**
	 * Reference is the component size in fit-to-frame mode, otherwise the original size;
	 * non-positive sides count as 1 to avoid division by zero. For example, 600x300 scaled over
	 * 200x200 gives ratios (3, 1.5) and mScale 1.5.
	 */
	private void updateScale() {
		RectF rect;
		if (getICParent().isSignModePadLikeFitToFrame()) {
			rect = getCompSize();
		} else {
			rect = getOriginalSize();
		}

		float originalWidth = rect.width();
		float originalHeight = rect.height();

		if (originalWidth <= 0) {
			originalWidth = 1;
		}
		if (originalHeight <= 0) {
			originalHeight = 1;
		}

		mScaleXY.set(getScaledSize().width() / originalWidth, getScaledSize().height() / originalHeight);

		mScale = Math.min(mScaleXY.x, mScaleXY.y);
	}

	/**
	 * Example: sign text size 24 at page zoom 2 with mScale 1.5 gives 18.
	 */
	public void applyChangedTextSize() {
		float textSize = getICParent().getSignTextSize() / getICParent().getPageViewZoomScale();
		mTextPaint.setTextSize(textSize * (mFixedTextScale > 0 ? mFixedTextScale : mScale));
	}

	public void clear() {
		clear(0);
	}

	/**
	 * Drops all strokes, point records, bounds and pending erase or temp-path state, then sets
	 * pressure mode. Bitmap draw mode also restores the original component size and posts
	 * clearSign. The pen width is then restored, and init runs to blank and redraw the bitmap.
	 */
	public void clear(int pressureMode) {
		mClickEmptyButton = true;

		mReadyPath = false;

		mAllTempPath.reset();

		getICParent().getSignPath().reset();

		getICParent().setSignBytesLengthDefault();

		getICParent().changed();

		getICParent().getRealSignRect().setEmpty();

		getICParent().clearSignPathData();
		getICParent().restPenWidth();
		getICParent().erasePathUpdateClear();
		getICParent().updateTempPathClear();

		appendEnd();

		getICParent().setSignPressureMode(pressureMode);

		boolean isPostRepaint = false;
		if (getICParent().isSignDrawBitmapMode()) {
			getICParent().bitmapClear();

			getICParent().clearNativeBitmap();

			isPostRepaint = true;

			if (!getICParent().isEmptyComponent()) {
				getCompSize().set(0, 0, getICParent().getCompOriginalWidth(), getICParent().getCompOriginalHeight());

				getICParent().setComponentSize(getCompSize().width(), getCompSize().height());

				if (!getICParent().isSignModePadLikeFitToFrame()) {
					getOriginalSize().set(getCompSize());
				}

				updateScale();
			}

			post(new Runnable() {

					@Override
					public void run() {
						getICParent().clearSign();
					}
				}
				);

			if (mCanvas != null) {
				mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			}

			getICParent().setSignDrawMode(2);
		}

		// A positive width parameter turns parameter widths back on: parameter times 7, or times
		// mScale in fit-to-frame mode; otherwise the default width times mScale.
		if (mStrokeWidthParam > 0) {
			mIsApplyParamPenThick = true;

			float strokeWidth = mScale;

			if (!getICParent().isSignModePadLikeFitToFrame()) {
				strokeWidth = 7;
			}

			mPaint.setStrokeWidth(mStrokeWidthParam * strokeWidth);
		} else {
			mIsApplyParamPenThick = false;

			mStrokeWidth = mStrokeWidthDefault;

			mPaint.setStrokeWidth(mStrokeWidth * mScale);
		}

		synchronized (getICParent().getSignPath()) {
			if (getICParent().isInputRender() && !getICParent().getSignPath().isEmpty()) {
				getICParent().clearNativeBitmap();

				init();

				isPostRepaint = true;

				post(new Runnable() {

						@Override
						public void run() {
							getICParent().clearSign();
						}
					});
			}
		}

		init();

		invalidate();

		// A component repaint runs only when no posted clearSign will follow.
		if (!isPostRepaint) {
			repaint();
		}
	}

	public void clear(boolean isTouchPressure) {
		clear(isTouchPressure ? 1 : 0);
	}

	public RectF getScaledSize() {
		return mScaledSize;
	}

	/**
	 * Returns the accumulated fit-to-frame strokes, not getICParent's sign path.
	 */
	public OZPathSkia getSignPath() {
		return mAllTempPath;
	}

	public float getSignScale() {
		return mScale;
	}

	/**
	 * Creates the auto-size helper on first use, shared with onDrawText.
	 */
	public float getTextFullAutoSize(Rect rect) {
		if (mAutoTextDrawHelper == null) {
			mAutoTextDrawHelper = new AutoSizeTextDrawHelper();
		}

		return mAutoTextDrawHelper.getTextFullAutoSize(getICParent().getTextTokens(),
													   rect.left,
													   rect.top,
													   rect.right,
													   rect.bottom);
	}

	public boolean isClickEmptyButton() {
		return mClickEmptyButton;
	}

	public boolean isReadySignPath() {
		return mReadyPath;
	}

	/**
	 * Later layers paint over earlier ones, so ink covers the text and guide line, and the border
	 * is on top.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		onDrawBackgroundColor(canvas);

		onDrawText(canvas, mTextDrawRect);

		onDrawGuideLine(canvas);

		onDrawPath(canvas);

		onDrawBorder(canvas);
	}

	/**
	 * An empty component uses its own background color. Otherwise white is shown unless zoom mode
	 * has a translucent background; keep-background mode paints white first and then the component
	 * color with its alpha set into the top byte, e.g. color 0xFF0000 with alpha 128 gives
	 * 0x80FF0000. Views that are not empty components invalidate at the end of each draw.
	 */
	public void onDrawBackgroundColor(Canvas canvas) {
		boolean redrawView = true;

		int bgColor = Color.TRANSPARENT;
		if (getICParent().isEmptyComponent()) {
			bgColor = getICParent().getComponentBackGroundColor();

			redrawView = false;
		} else {
			boolean isNotZoomMode = !getICParent().isSignModeZoom();
			boolean isAlphaOpaque = getICParent().getComponentBackGroundAlpha() == 255;

			if (getICParent().isSignPadKeepBackgroundColor() && (isNotZoomMode || isAlphaOpaque)) {
				canvas.drawColor(Color.WHITE);

				bgColor = (getICParent().getComponentBackGroundColor() |
						   (getICParent().getComponentBackGroundAlpha() << 24));
			} else {
				if (isNotZoomMode || isAlphaOpaque) {
					bgColor = Color.WHITE;
				}
			}
		}
		canvas.drawColor(bgColor);

		if (redrawView) {
			invalidate();
		}
	}

	/**
	 * Draws only in zoom mode, scaled by mScale while input renders, otherwise by getICParent's
	 * m_scale.
	 */
	public void onDrawBorder(Canvas canvas) {
		if (getICParent().isSignModeZoom()) {
			if (getICParent().isInputRender()) {
				getICParent().nativeRealSignDraw(canvas, 0, 0, mScale);
			} else {
				getICParent().nativeRealSignDraw(canvas, 0, 0, getICParent().m_scale);
			}
		}
	}

	/**
	 * Shape type 2 draws a bottom baseline; type 3 draws a box. A dashed box is drawn as separate
	 * lines so each side's dashes start at its own corner, with vertical sides inset by half the
	 * stroke and short corner pieces filling the gaps; a solid box uses drawRect.
	 */
	public void onDrawGuideLine(Canvas canvas) {
		if (mGuideLineData != null && !mGuideLineRect.isEmpty()) {
			switch (mGuideLineData.getShapeType()) {
					case 2:
						canvas.drawLine(mGuideLineRect.left, mGuideLineRect.bottom, mGuideLineRect.right, mGuideLineRect.bottom, mGuideLinePaint);
						break;

					case 3:
						if (mGuideLineData.getLineType() == 1) {
							canvas.drawLine(mGuideLineRect.left, mGuideLineRect.bottom, mGuideLineRect.right, mGuideLineRect.bottom, mGuideLinePaint);
							canvas.drawLine(mGuideLineRect.left, mGuideLineRect.top, mGuideLineRect.right, mGuideLineRect.top, mGuideLinePaint);

							float gw = getGuideLineDashWidth();
							float hw = mGuideLineRect.height();

							float fix = getGuideLineBlankWidth();
							float xhw = gw + fix;
							float half = mGuideLinePaint.getStrokeWidth() / 2;

							if ((hw > xhw)) {
								float fixH = gw - (mGuideLinePaint.getStrokeWidth() % (xhw));

								canvas.drawLine(mGuideLineRect.left + half, mGuideLineRect.top + half + fixH + fix, mGuideLineRect.left + half, mGuideLineRect.bottom - half - fixH - fix, mGuideLinePaint);
								canvas.drawLine(mGuideLineRect.right - half, mGuideLineRect.top + half + fixH + fix, mGuideLineRect.right - half, mGuideLineRect.bottom - half - fixH - fix, mGuideLinePaint);

								if (fixH != 0) {
									canvas.drawLine(mGuideLineRect.left + half, mGuideLineRect.top + half, mGuideLineRect.left + half, mGuideLineRect.top + half + fixH, mGuideLinePaint);
									canvas.drawLine(mGuideLineRect.left + half, mGuideLineRect.bottom - half - fixH, mGuideLineRect.left + half, mGuideLineRect.bottom - half, mGuideLinePaint);
									canvas.drawLine(mGuideLineRect.right - half, mGuideLineRect.top + half, mGuideLineRect.right - half, mGuideLineRect.top + half + fixH, mGuideLinePaint);
									canvas.drawLine(mGuideLineRect.right - half, mGuideLineRect.bottom - half - fixH, mGuideLineRect.right - half, mGuideLineRect.bottom - half, mGuideLinePaint);
								}
							}
						} else {
							canvas.drawRect(mGuideLineRect, mGuideLinePaint);
						}
						break;

					default:
						break;
			}
		}
	}

	/**
	 * Scales the canvas up by mBitmapScale while blitting, which cancels the bitmap's downscale,
	 * then draws the stroke in progress on top.
	 */
	public void onDrawPath(Canvas canvas) {
		if (mBitmap != null) {
			boolean set = setCanvasSetScaleAndRestore(canvas, false);

			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			if (set) {
				setCanvasSetScaleAndRestore(canvas, true);
			}
		}

		initPaintStyle();

		canvas.drawPath(mPath, mPaint);
	}

	/**
	 * An empty text rect means the whole canvas. A rect narrower than the canvas gets its left
	 * edge replaced by canvas width minus its width, keeping top, right and bottom.
	 */
	public void onDrawText(Canvas canvas, Rect textDrawRect) {
		if (mTextDrawTemp == null) {
			mTextDrawTemp = new Rect();
		}

		if (mTextDrawRect.isEmpty()) {
			mTextDrawTemp.set(0, 0, canvas.getWidth(), canvas.getHeight());
		} else {
			mTextDrawTemp.set(textDrawRect);
			if (mTextDrawTemp.width() < canvas.getWidth()) {
				mTextDrawTemp.set(canvas.getWidth() - mTextDrawTemp.width(), mTextDrawRect.top, mTextDrawRect.right, mTextDrawRect.bottom);
			}
		}

		// Tracing outline always draws auto-sized text; otherwise, with no path data and not in
		// bitmap mode, auto-size is used when only-outline is set or the component is empty, and
		// getICParent's own text drawing with gravity is used in other cases. Once path data
		// exists, no text is drawn unless tracing outline is on.
		if (mIsTracingOutline
			|| (!getICParent().hasSignPathData()
				&& !getICParent().isSignDrawBitmapMode()
				&& (mIsOnlyShowTracingOutline || (getICParent().isEmptyComponent())))) {
			if (mAutoTextDrawHelper == null) {
				mAutoTextDrawHelper = new AutoSizeTextDrawHelper();
			}

			mAutoTextDrawHelper.drawTextFullAutoSize(canvas,
													 mTextPaint,
													 getICParent().getTextTokens(),
													 mTextDrawTemp.left,
													 mTextDrawTemp.top,
													 mTextDrawTemp.right,
													 mTextDrawTemp.bottom,
													 mMinTextSize);
		} else if (!getICParent().hasSignPathData()) {
			if (!getICParent().isSignDrawBitmapMode() &&
				!(mIsOnlyShowTracingOutline || getICParent().isEmptyComponent())) {
				getICParent().drawTextSelf(canvas,
										   mTextPaint,
										   getICParent().getTextTokens(),
										   mTextDrawTemp.left,
										   mTextDrawTemp.top,
										   mTextDrawTemp.right,
										   mTextDrawTemp.bottom,
										   mTextPaint.getTextSize(),
										   getICParent().getComponentGravity());
			}
		}
	}

	/**
	 * Any scroll of this view stops an auto-scroll in progress and lets the scroll view react to
	 * its horizontal position.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		OZSignpadScrollView scrollView = getICParent().getScrollableScrollView();

		if (scrollView != null) {
			scrollView.cancelScroll();
			scrollView.onScrollChanged(scrollView.getHorizontalCommand());
		}
	}

	/**
	 * In fit-to-frame mode the view size becomes both the original and the scaled size, so scale,
	 * text size, pad rect and pen width are recomputed. The bitmap is recreated when its size
	 * differs, and paint, bitmap and content are redone 50 ms later. The guide line is laid out
	 * again except in scrollable mode.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (getICParent().isSignModePadLikeFitToFrame()) {
			setOriginalSize(0, 0, w, h);
			mScaledSize.set(0, 0, w, h);

			updateScale();

			applyChangedTextSize();

			getICParent().getSignPadRect().set(getScaledSize());

			float param = mStrokeWidthParam == 0 ? mStrokeWidth : mStrokeWidthParam;

			if (mIsApplyParamPenThick && !getICParent().isSignModePadLikeFitToFrame()) {
				mPaint.setStrokeWidth(7 * (mIsApplyParamPenThick ? param : mStrokeWidth));
			} else {
				if (!mIsApplyParamPenThick) {
					param = mStrokeWidth;
				}

				float strokeWidth = param * mScale;

				mPaint.setStrokeWidth(strokeWidth);
			}

			if (mBitmap != null) {
				if (mBitmap.getWidth() != getOriginalSize().width() || mBitmap.getHeight() != getOriginalSize().height()) {
					mBitmap.recycle();
					mCanvas = null;
					mBitmap = null;

					int width = (int) getOriginalSize().width();
					int height = (int) getOriginalSize().height();

					mBitmapScale = getBitmapScale(width, height);

					mBitmap = Bitmap.createBitmap(Math.max(1, (int) (width / mBitmapScale)),
											   Math.max(1, (int) (height / mBitmapScale)), Bitmap.Config.ARGB_8888);

					mBitmap.eraseColor(Color.TRANSPARENT);

					mCanvas = new Canvas(mBitmap);

					if (mBitmapScale > 0 && mBitmapScale != 1) {
						mCanvas.scale(1 / mBitmapScale, 1 / mBitmapScale);
					}
				}
			}

			postDelayed(new Runnable() {

					@Override
					public void run() {
						initPaint();
						initBitmap();

						init();
					}
				}, 50);
		}

		if (!getICParent().isSignModePadLikeScrollable()) {
			requestInvalidateGuideLine(w, h);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Finger input gets a fixed pressure of 0.5; only a stylus on pointer 0 reports real
		// pressure.
		mTouchTemp.set(event.getX() + getScrollX(), event.getY() + getScrollY());

		boolean isTouchPressure = false;
		float touchPressure = 0.5f;

		isTouchPressure = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
		if (isTouchPressure) {
			touchPressure = event.getPressure();
		}

		// Switches to the tracked pointer's coordinates when it is still present, so other fingers
		// do not move the stroke.
		boolean reapply = applyActivePointer(event, mTouchTemp);
		calcScaledPointer(mTouchTemp, mTouchTempS);

		if (mActivePointerId == -1) {
			// A new gesture starts only on ACTION_DOWN while nothing is tracked.
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				requestCancelScroll();

				if (getICParent().isSignModeKeyPadLike()) {
					getICParent().setNotInvalidate(true);
				}

				mActivePointerId = event.getPointerId(0);
				if (getICParent().isEraseMode()) {
					mIsTouchErase = true;

					// Erase mode stores the point as fractions of the scaled size; for example,
					// (150, 50) in 300x100 becomes (0.5, 0.5).
					mTouchPoint.set(mTouchTemp.x / getScaledSize().width(), mTouchTemp.y / getScaledSize().height());

					if (getICParent().isSignViewKeepRatio()) {
						getICParent().selectSignPad(this);
					}
				} else {
					boolean clearing = touch_clear(isTouchPressure);
					if (clearing) {
						// Coordinates are computed again after a clear, because clear can change
						// the sizes and scale that calcScaledPointer uses.
						mTouchTemp.set(event.getX() + getScrollX(), event.getY() + getScrollY());

						calcScaledPointer(mTouchTemp, mTouchTempS);
					}
					touch_start(mTouchTemp, mTouchTempS, touchPressure, isTouchPressure);

					setNativeRealRect(mTouchTemp, true);
				}
				mIsTouchMove = false;

				getICParent().setShowThis(true);
				invalidate();
			}
		}

		if (mActivePointerId != -1 || reapply) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						break;

					case MotionEvent.ACTION_POINTER_DOWN:
						break;

					// A cancel or any secondary pointer lifting also ends the stroke, using the
					// latest coordinates.
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_POINTER_UP:
						if (mIsTouchErase) {
							mIsTouchErase = false;

							if (mIsTouchMove) {
								moveComponent();
								if (getICParent().isSignModeZoom()) {
									repaint();
								}
							}
						} else {
							boolean isTouchMove = mIsTouchMove;

							mTouchPoint.set(mTouchTemp);
							mTouchPointS.set(mTouchTempS);

							touch_up(isTouchPressure);

							// Bounds are extended here only for a tap; moves already extend them
							// in ACTION_MOVE.
							if (!isTouchMove) {
								setNativeRealRect(mTouchTemp, false);
							}

							requestScroll(mTouchTemp);
						}

						if (getICParent().isSignModeKeyPadLike()) {
							getICParent().setNotInvalidate(false);
						}

						invalidate();

						if (getICParent().isSignModePadLike()) {
							repaint();
						}

						mActivePointerId = -1;
						mIsTouchMove = false;

						break;

					case MotionEvent.ACTION_MOVE:
						if (mIsTouchErase) {
							// The previous fraction becomes the segment start, so each move erases
							// from the last sample to the current one.
							mTouchMove.set(mTouchPoint);
							mTouchPoint.set(mTouchTemp.x / getScaledSize().width(), mTouchTemp.y / getScaledSize().height());

							if (!getICParent().isSignDrawPathMode() || !getICParent().hasSignPathData()) {
								return true;
							}

							String path = erasePath(mTouchMove, mTouchPoint);

							if (path == null) {
								return true;
							}

							getICParent().setComponentPathString(path, true);

							boolean isClearData = !getICParent().hasSignPathData();

							// When erasing removed all data, a full clear follows; otherwise the
							// path is updated and the bitmap is repainted from the remaining
							// strokes.
							if (isClearData) {
								clear();
							} else {
								getICParent().changed();
								getICParent().getRealSignRect().setEmpty();

								updatePathFirst();

								init();
							}

							if (getICParent().isSignModeZoom()) {
								invalidate();
								repaint();
							}
						} else {
							if (touch_move(mTouchTemp, mTouchTempS, touchPressure, isTouchPressure)) {
								setNativeRealRect(mTouchTemp, false);
							}
						}

						mIsTouchMove = true;

						break;
				}
		}

		// Always consumes the event, so the view keeps receiving the whole gesture.
		return true;
	}
	/**
	 * Recomputes the guide box for the given view size.
	 */
	public void requestInvalidateGuideLine(int w, int h) {
		updateGuideLineRect(w, h);
	}

	/**
	 * Stores a fixed text multiplier and applies it right away; values of 0 or less go back to
	 * mScale.
	 */
	public void setFixedTextScale(float fixedTextScale) {
		mFixedTextScale = fixedTextScale;
		applyChangedTextSize();
	}

	/**
	 * Read by onDrawText to choose auto-sized placeholder text over getICParent's own text
	 * drawing.
	 */
	public void setOnlyShowTracingOutline(boolean isOnlyShowTracingOutline) {
		mIsOnlyShowTracingOutline = isOnlyShowTracingOutline;
	}
	/**
	 * A null rect empties the stored rect, which makes onDrawText use the whole canvas.
	 */
	public void setTextDrawRect(Rect textDrawRect) {
		if (textDrawRect != null) {
			mTextDrawRect.set(textDrawRect);
		} else {
			mTextDrawRect.setEmpty();
		}
	}
}
