/*
 * Shows one page's overlay children, such as memo icons, project-task pins and codes, and 3D
 * images, and zooms and pans them by concatenating the shared imgMatrix onto the canvas in
 * dispatchDraw. Touches enter through onTouchEvent, which feeds the sibling PageView, a
 * ScaleGestureDetector for pinch zoom and a GestureDetector for long press, single tap and double
 * tap. While the scale is above 1, single-finger drags translate the matrix and lifting the finger
 * snaps the page to the view edges through fixPosition. Points are converted between view space
 * and authoring-page space using the PDF page size, the fit scale mPdfScale and the PageView's
 * matrix, so setPageSize, setAuthoringPageSize and setPageMargin must run before gestures or
 * conversions. Long press creates or pastes memos, double tap on a project PDF places a new task,
 * and a drag listener moves task views and reports their page position to the hosting activity.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentMemoDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.ContentMemoDto;
import jp.ralnovio.abook.abv.bl.dto.ProjectTaskDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.MemoLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.appinfo.options.Options;
import jp.ralnovio.abook.abv.ui.common.util.ClipboardUtil;
import jp.ralnovio.abook.abv.ui.common.view.ABVPopupListWindow;
import jp.ralnovio.abook.abv.ui.common.vo.Size;
import jp.ralnovio.abook.abv.ui.home.activity.GuideViewActivity;
import jp.ralnovio.abook.abv.ui.see.Interface.UnAuthorizedContentListener;
import jp.ralnovio.abook.abv.ui.viewer.activity.ContentViewActivity;
import jp.ralnovio.abook.abv.ui.viewer.view.action.MemoManager;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * Children keep their normal layout positions; only drawing and this class's own touch handling
 * apply the zoom matrix on top of them.
 */
public class ZoomRelativeLayout extends RelativeLayout {

	private static final String TAG = "ZoomRelativeLayout";
	/**
	 * Both detectors are created in the constructor and are fed only from onTouchEvent.
	 */
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	/**
	 * The DAO and logic objects are obtained from their factories once, when the view is
	 * constructed.
	 */
	private ContentMemoDao contentMemoDao = AbstractDao.getDao(ContentMemoDao.class);
	private MemoLogic memoLogic = AbstractLogic.getLogic(MemoLogic.class);
	/**
	 * Used only to report that memos are unusable on unauthorized content; it must be set before a
	 * long press on such content.
	 */
	private UnAuthorizedContentListener mListener;

	/**
	 * Current zoom of this layout; 1 means unzoomed, and the panning, task and zoom checks compare
	 * it with 1.0f.
	 */
	private float mScaleFactor = 1.f;
	/**
	 * Last position of the tracked finger, used to compute the pan delta on each move.
	 */
	private float mLastTouchX;
	private float mLastTouchY;
	private static final int INVALID_POINTER_ID = -1;
	/**
	 * Id of the finger that drives panning, or INVALID_POINTER_ID when no finger is tracked.
	 */
	private int mActivePointerId = INVALID_POINTER_ID;
	
	/**
	 * initMatrix is never modified, so it serves as the reset value; baseMatrix is a snapshot
	 * taken when a pinch or touch starts.
	 */
	private Matrix initMatrix = new Matrix();
	private Matrix baseMatrix = new Matrix();
	/**
	 * Matrix applied to every child when drawing; it holds both zoom and pan.
	 */
	private Matrix imgMatrix = new Matrix();
	
	/**
	 * Stays null until setPageSize is called, and every fit-scale computation divides by its width
	 * and height.
	 */
	private Size mPdfSize = null;
	private Context mContext;
	private PageScrollView mPageScrollView;
	/**
	 * Scale that fits the PDF page inside this view, min(viewWidth / pageWidth, viewHeight /
	 * pageHeight); for a 1000x800 view and a 500x500 page it is min(2, 1.6) = 1.6.
	 */
	private float mPdfScale;
	/**
	 * Cached sibling PageView found by getPageView.
	 */
	private PageView mPageView;
	private int mPageNumber;
	/**
	 * Set by setPageMargin and read by the memo and view-point conversions.
	 */
	private ViewMargin margin;
	private ContentDto mContentDto;

	/**
	 * At most one popup is tracked; createSimplePopupWindow dismisses the previous one before
	 * replacing it.
	 */
	private ABVPopupListWindow mShowedPopupWindow = null;

    /**
     * Set only through setInteractiveMode; nothing in this class clears it.
     */
    private  boolean isInteractiveMode;

	// PDF サイズ（authoring）
	private Size mAuthoringPageSize;

	/**
	 * The double-tap listener is attached to the same GestureDetector that handles long press, so
	 * one detector serves all tap gestures.
	 */
	public ZoomRelativeLayout(Context context) {
		super(context);

		mContext = context;
		mGestureDetector = new GestureDetector(context, mGestureListener);
		mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);

		mScaleDetector = new ScaleGestureDetector(context, onScaleGestureListener);		
		mPdfScale = 1f;
	}

	/**
	 * True for project PDFs, which add task placement by double tap and task dragging, and which
	 * skip memos on long press.
	 */
	private boolean isProjectPdf = false;

	public ZoomRelativeLayout(Context context, boolean isProjectPdf) {
		this(context);
		this.isProjectPdf = isProjectPdf;

		if (this.isProjectPdf) {
			// Only project PDFs accept drops of task views.
			setOnDragListener(new MyDragListener());
		}
	}

    public void setInteractiveMode() {
        this.isInteractiveMode = true;
    }

	private ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override 
		public boolean onScale(ScaleGestureDetector detector) {
			// Builds a candidate by applying the detector's current factor, around the focal
			// point, to the snapshot taken in onScaleBegin.
			Matrix nextMatrix = new Matrix();
			nextMatrix.set(baseMatrix);
			nextMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());

			float[] values = getMatrixValue(nextMatrix);
			float nextScale = values[0];	// 次のscaleの値を取得する
			// The candidate is accepted only strictly between 0.8 and 3.0; for a base scale of 2.8
			// and a factor of 1.1 the result 3.08 is rejected, leaving imgMatrix and mScaleFactor
			// unchanged.
			if ( 0.8f < nextScale && nextScale < 3.0f) {
				imgMatrix.set(baseMatrix);
				imgMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),detector.getFocusX(),detector.getFocusY());
				mScaleFactor = nextScale;
				invalidate();
			}
			// Runs even when the candidate was rejected, repositioning task views from the
			// PageView's matrix.
			changeTaskChildView();

			Logger.v(TAG, "SimpleOnScaleGestureListener:[onScale]:scaleFactor=%s", mScaleFactor);
			return super.onScale(detector);
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Stops the parent scroll view from taking the pinch as a page scroll.
			mPageScrollView.requestDisallowInterceptTouchEvent(true);
			mPageScrollView.setZoomingFlag(true);
			// The context must be one of these two activities; any other context fails the cast in
			// the else branch.
			if (mContext instanceof ContentViewActivity) {
				((ContentViewActivity) mContext).setToolbarVisable(false);
				((ContentViewActivity) mContext).stopVideo();
			} else {
				((GuideViewActivity) mContext).setToolbarVisable(false);
				((GuideViewActivity) mContext).stopVideo();
			}

            // The fit scale is refreshed here because the view size may have changed since it was
            // last computed.
            mPdfScale = Math.min((float)getWidth() / mPdfSize.width, (float)getHeight() / mPdfSize.height);

			// Later onScale calls build on this snapshot rather than on the evolving imgMatrix.
			baseMatrix.set(imgMatrix);
			Logger.v(TAG, "SimpleOnScaleGestureListener:[onScaleBegin]:mPdfScale=%s, width=%s", mPdfScale, getWidth());
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Snaps the page to the edges, or resets it if the zoom ended below 1, before the
			// scroll view may intercept touches again.
			fixPosition();
			mPageScrollView.requestDisallowInterceptTouchEvent(false);
			if(isProjectPdf) {
				((ContentViewActivity)mContext).setScaleZoomIcon( mScaleFactor );
			}
		}

	};

	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		public void onLongPress(MotionEvent e) {
			// Project PDFs have no memo long press.
			if (isProjectPdf) return;

			//メモ機能がオフの場合は何もしない
			if (Options.getInstance(mContext).getViewerMenuMemo() == 0) {
				return;
			}
			// When content is set, unauthorized content only shows a message, and the enquete
			// check needs the context to be a ContentViewActivity.
			if (mContentDto != null) {
                //未認可コンテンツの場合はメッセージを通知する
                if (mContentDto.isUnAuthorizedContent) {
                    mListener.unAuthorizedContentNotification(getResources().getString(R.string.memo_unusable));
                    return;
                }

				//ただしアンケートモードが開始したら何もしない
				if (((ContentViewActivity)mContext).isEnqueteStatus()) {
					return;
				}
			}
			Logger.i(TAG, "[SimpleOnGestureListener]:[onLongPress]");
			// A long press during a pinch is ignored, and the scroll view's memo check must also
			// pass.
			if (! mScaleDetector.isInProgress() && mPageScrollView.isMemocheck()) {

                // The page bounds are computed at the unzoomed fit scale from the raw touch point.
                mPdfScale = Math.min((float) getWidth() / mPdfSize.width, (float) getHeight() / mPdfSize.height);
				float marginX = getMarginX(mPdfScale);
				float marginY = getMarginY(mPdfScale);
				
				final float x = e.getX();
				final float y = e.getY();
				
				// With a view 1000 wide and a page drawn 800 wide, marginX is 100, so x values
				// below 100 or above 900 fall outside the page and are ignored.
				if (x < marginX || x > marginX + getDefaultPDFWidth()) {
					return;
				}
				if (y < marginY || y > marginY + getDefaultPDFHeight()){
					return;
				}
				if (mContentDto != null) {
                    if(!((ContentViewActivity)mContext).isInteractiveMode) {
                        final ZoomRelativeLayout zl = ZoomRelativeLayout.this;
                        // After 300 ms, the menu is skipped if any Action3DImageView child has its
                        // event flag set, so a long press consumed by a 3D view does not also open
                        // the memo menu.
                        zl.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < zl.getChildCount(); i++) {
                        View v = zl.getChildAt(i);
                                    if (v instanceof Action3DImageView && ((Action3DImageView) v).getEventFlg()) {
                            Logger.d(TAG, "a3dv.getEventFlg() == true");
                            return;
                        }
                    }
                                showMemoMenu(x, y);
                            }
                        }, 300);
                    }
				}
			}
			super.onLongPress(e);
		}
	};

	private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Logger.v(TAG, "[OnDoubleTapListener]:[onSingleTapConfirmed]");
			if (mContext instanceof ContentViewActivity) {
				((ContentViewActivity)mContext).singleTapMotion();

                // 閲覧(コンテンツ)でインタラクティブ機能のPDF表示中の場合、戻るボタンを表示
                if (isInteractiveMode) {
                    ((ContentViewActivity) mContext).showBackButtonForPdf();
                }
			} else {
				((GuideViewActivity)mContext).singleTapMotion();
			}
			return false;
		}
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			// Returns true for every event within a double tap, so those events count as handled.
			Logger.v(TAG, "[OnDoubleTapListener]:[onDoubleTapEvent]");
			return true;
		}
		
		public boolean onDoubleTap(MotionEvent e) {

            // インタラクティブ設定がtrueの場合は実行しない
            if(isInteractiveMode && getResources().getBoolean(R.bool.disable_interactive_scailing)) {
                return true;
            }

            if (mContext instanceof ContentViewActivity) {
				((ContentViewActivity)mContext).setToolbarVisable(false);
			} else {
				((GuideViewActivity)mContext).setToolbarVisable(false);
			}
			Logger.v(TAG, "[OnDoubleTapListener]:[onDoubleTap]");

			// On a project PDF a double tap places a new task instead of zooming.
			if(isProjectPdf && mContext instanceof ContentViewActivity) {

				// No task is placed while a task is open, when the user is not a director, or
				// while a task is being moved.
				if(((ContentViewActivity)mContext).getOpenedProjestTask()) return true;
				if(! ((ContentViewActivity)mContext).isDirector()) return true;
				if( ((ContentViewActivity)mContext).mMoveTaskFlg ) return true;

				final float x = e.getX();
				final float y = e.getY();

				// Indices 2 and 5 are the matrix's X and Y translations, so the tap must fall
				// inside the page as the PageView currently draws it.
				float[] values = getMatrixValue( getPageView().imgMatrix );
				float scaledWidth = getScaledPDFWidth( values[Matrix.MSCALE_X] );
				float scaledHeight = getScaledPDFHeight( values[Matrix.MSCALE_Y] );
				float margineX = values[2];
				float margineY = values[5];

				float marginLeft = x - margineX;
				float marginRight = (margineX + scaledWidth) - x;
				if( marginLeft < 0 ) return true;
				if( marginRight < 0 ) return true;

				float marginTop = y - margineY;
				float marginBottom = (margineY + scaledHeight) - y;
				if( marginTop < 0 ) return true;
				if( marginBottom < 0 ) return true;

				// The stored task position is in authoring-page coordinates, so it stays valid at
				// any zoom.
				PointF page_pos = convertToTapPoint(x, y );

				final ProjectTaskDto pointDto = new ProjectTaskDto();
				pointDto.projectId = ((ContentViewActivity)mContext).getProjectId();
				// The task gets a temporary key until it is saved elsewhere.
				pointDto.taskKey = ProjectTaskLayout.getTempTaskKey();
				pointDto.pdfX = page_pos.x;
				pointDto.pdfY = page_pos.y;
				pointDto.pageNum = mPageNumber;

				((ContentViewActivity)mContext).showProjectTaskLayout(ZoomRelativeLayout.this, pointDto, x);

			}
			else {

				// 現在のmatrix値を取得する
				float [] values = getMatrixValue( imgMatrix );
				float scaleFactor = values[Matrix.MSCALE_X];

				// 次のscaleFactorを算出する
				float nextScale = 0;
				// Double tap cycles 1 → 2 → 3 → 1. From scale 1, the factor 2/1 gives 2. From 2,
				// the factor 3/2 gives 3. At 3 (within float rounding), the factor 1.5 gives 4.5,
				// which exceeds the limit below and resets to the default scale.
				if (scaleFactor < 2.0f - 0.01f) {
					// From 1, this gives a factor of 2, which is applied below as a post-scale on
					// the current matrix.
					nextScale = 2.0f / scaleFactor;
				} else if (scaleFactor >= 3.0f - 0.01f) {
					nextScale = 1.5f;
				} else {
					nextScale = 3.0f / scaleFactor;
				}

				// 次のmatrixを作成する
				Matrix nextMatrix = new Matrix(imgMatrix);
				// Scaling around the tap point keeps the tapped spot under the finger.
				nextMatrix.postScale(nextScale, nextScale,e.getX(), e.getY());

				// 次のmatrixが倍率制限を受けるかの判定フラグ
				boolean limit = false;

				// 次のmatrixから値を取得する
				values = getMatrixValue( nextMatrix );
				float matrixScale = values[Matrix.MSCALE_X];	// 次のscaleの値を取得する


				Logger.d(TAG, "perscale=" +  values[Matrix.MSCALE_X]+", nextscale="+nextScale+", matrixScale="+matrixScale);

				// Resetting goes through setDefaultScale, which also restores video and scroll
				// state in the activity.
				if (matrixScale > 3.0f) {
					limit = true;
				}

				if (limit) {
					setDefaultScale();
				} else {
					// Zooming in pauses video and holds the scroll view, just as a pinch does.
					mPdfScale = Math.min((float) getWidth() / mPdfSize.width, (float) getHeight() / mPdfSize.height);
					mPageScrollView.setZoomingFlag(true);
					mPageScrollView.requestDisallowInterceptTouchEvent(true);
					if (mContext instanceof ContentViewActivity) {
						((ContentViewActivity) mContext).stopVideo();
					} else {
						((GuideViewActivity) mContext).stopVideo();
					}

					// mScaleFactor takes the resulting matrix scale, not the applied factor, so
					// later checks see the absolute zoom.
					imgMatrix.set(nextMatrix);
					mScaleFactor = matrixScale;
				}
			}
			// Invalidates on every path, including the task path, where imgMatrix is unchanged.
			invalidate();
			return true;
		}
	};
	
	public void setPageScrollView(PageScrollView scrollView) {
		// It must be set before any touch or gesture, because it is used without a null check.
		mPageScrollView = scrollView;
	}
	/**
	 * PDFページサイズをセットする
	 * @param size
	 */
	public void setPageSize(Size size) {
		mPdfSize = size;
	}

	/**
	 * オーサリング画面のPDFサイズをセットする
	 * @param width
	 * @param height
	 */
	public void setAuthoringPageSize(int width, int height) {
		mAuthoringPageSize = new Size(width, height);
	}


	public void setPageNumber(int pageNumer) {
		mPageNumber = pageNumer;
	}
	
	public void setContentDto(ContentDto dto) {
		mContentDto = dto;
	}

    public void setUnAuthorizedContentListener(UnAuthorizedContentListener listener) {
        mListener = listener;
    }
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Saving before the concat and restoring afterwards limits the zoom transform to the
		// children and leaves later drawing on this canvas untouched.
		canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				| Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		canvas.concat(imgMatrix);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
	
	/**
	 * imgMatrixの値を配列にして取得する
	 * @return imgMatrix
	 */
	public float[] getMatrixValue() {
		// getValues copies into a new 9-element array, so callers may change the result without
		// touching imgMatrix.
		return getMatrixValue( imgMatrix );
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		Logger.d(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDetachedFromWindow() {
		Logger.d(TAG, "onDetachedFromWindow");
		// Dismisses an open memo popup so that it does not stay on screen after its anchor view is
		// gone.
		if( mShowedPopupWindow != null && mShowedPopupWindow.isShowing()  ) {
			mShowedPopupWindow.dismiss();
		}
		super.onDetachedFromWindow();
	}

	public ViewMargin getContentPageMargin() {
		Logger.d(TAG, "getContentPageMargin():=%s", margin);
		return margin;
	}
	
	/**
	 * Pixel gaps between this view's edges and the page drawn at the fit scale.
	 */
	public static class ViewMargin {
		public int left;
		public int top;
		public int right;
		public int bottom;
		@Override
		public String toString() {
			return new StringBuilder().append("left=").append(left).append(", top=").append(top)
					.append(", right=").append(right).append(", bottom=").append(bottom).toString();
		}
	}
	
	/**
	 * 変化量を返す。
	 * @param maintrix
	 * @return
	 */
	private float[] getMatrixValue(Matrix maintrix) {
		// A null matrix yields nine zeros instead of throwing.
		float[] value = new float[9];
		if ( maintrix != null) {
			maintrix.getValues(value);
		}
		return value;
	}

	/**
	 * タップ位置をオーサリング画面の座標に変換する
	 */
	public PointF convertToTapPoint(float x, float y ) {
		
		// Uses the PageView's matrix rather than imgMatrix; with a translation of 100, a scaled
		// width of 800 and an authoring width of 1600, scaleX is 2, so x = 300 maps to (300 - 100)
		// * 2 = 400.
		float [] matrix_value = getMatrixValue(getPageView().imgMatrix);
		float matrix_scaleX = matrix_value[Matrix.MSCALE_X];
		float matrix_scaleY = matrix_value[Matrix.MSCALE_Y];
		float matrix_x = matrix_value[Matrix.MTRANS_X];
		float matrix_y = matrix_value[Matrix.MTRANS_Y];
		
		float scaledWidth = getScaledPDFWidth( matrix_scaleX );
		float scaledHeight = getScaledPDFHeight( matrix_scaleY );

		float scaleX = mAuthoringPageSize.width / scaledWidth;
		float scaleY = mAuthoringPageSize.height / scaledHeight;
		
		float pdf_x = (x - matrix_x) * scaleX;
		float pdf_y = (y - matrix_y) * scaleY;

		return new PointF(pdf_x, pdf_y);
	}
	

	/**
	 * オーサリング画面の座標を現在の表示座標に変換する
	 */
	public PointF convertToScalePoint(float x , float y) {
		
		// This is the inverse of convertToTapPoint: with the same numbers, authoring x = 400 gives
		// 400 * 0.5 + 100 = 300.
		float [] matrix_value = getMatrixValue(getPageView().imgMatrix);
		float matrix_scaleX = matrix_value[Matrix.MSCALE_X];
		float matrix_scaleY = matrix_value[Matrix.MSCALE_Y];
		float matrix_x = matrix_value[Matrix.MTRANS_X];
		float matrix_y = matrix_value[Matrix.MTRANS_Y];
		
		float scaledWidth = getScaledPDFWidth( matrix_scaleX );
		float scaledHeight = getScaledPDFHeight( matrix_scaleY );

		float scaleX = scaledWidth / mAuthoringPageSize.width;
		float scaleY = scaledHeight / mAuthoringPageSize.height;
		
		float pdf_x = x * scaleX + matrix_x ;
		float pdf_y = y * scaleY + matrix_y;

		return new PointF(pdf_x, pdf_y);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Logger.v(TAG, "[onSizeChanged]:width=%s, height=%s oldw=%s, oldh=%s,pageNumber=%s", w, h, oldw, oldh, mPageNumber);
		super.onSizeChanged(w, h,oldw, oldh);
	}
	
	public float getPDFPageScale() {
		return mPdfScale;
	}
	
	/**
	 * レイアウトサイズからマージンを作成
	 * @param width
	 * @param height
	 */
	public void setPageMargin(int width, int height) {
		// Page width and height are truncated to int, and right and bottom take the leftover
		// pixels; for a width of 1001 and a page 800 wide, left is 100 and right is 101.
		margin = new ViewMargin();
		mPdfScale = Math.min((float) width / mPdfSize.width, (float)height / mPdfSize.height);
		margin.left = (width - (int)getDefaultPDFWidth()) / 2;
		margin.top = (height - (int)getDefaultPDFHeight()) / 2;
		margin.right = width - (int)getDefaultPDFWidth() - margin.left;
		margin.bottom = height - (int)getDefaultPDFHeight() - margin.top;

		Logger.d(TAG, "ZoomLayout.width=%s, height=%s margin=%s Page=%s mPdfScale=%s", width, height, margin, mPageNumber, mPdfScale);
	}

	/**
	 * 指定倍率でPDFを表示した場合の左右・上下マージンを取得
	 * @param scale
	 */
	private float getMarginX(float scale) {
		// Gap on each side when the page is drawn at the given scale and centered.
		return (getWidth()- mPdfSize.width*scale)/2f;
	}
	private float getMarginY(float scale) {
		return (getHeight() - mPdfSize.height*scale)/2f;
	}

	/**
	 * 既定倍率でのPDFページサイズの取得
	 * @return
	 */
	private float getDefaultPDFWidth() {
		// The default size is the page at the fit scale with no matrix zoom.
		return getScaledPDFWidth( 1.0f );
	}
	private float getDefaultPDFHeight() {
		return getScaledPDFHeight( 1.0f );
	}
	
	/**
	 * Matrixで拡大された後のPDFページサイズwithout_Marginの取得
	 * @return
	 */
	public float getScaledPDFWidth( float matrix_scaleX ) {
		// Page width times the fit scale times the matrix zoom; for example 500 * 1.6 * 2 = 1600.
		return mPdfSize.width * mPdfScale * matrix_scaleX;
	}

	public float getScaledPDFHeight( float matrix_scaleY ) {
		return mPdfSize.height * mPdfScale * matrix_scaleY;
	}

	// オーサリングのPDFサイズとの倍率
	private float mAuthoringScale;
	/**
	 * Stays 0 until setAuthoringScale is called, so getResizedForDisplayScale returns 0 before
	 * then.
	 */
	public float getAuthoringScale() {
		return mAuthoringScale;
	}
	public void setAuthoringScale(float scale) {
		mAuthoringScale = scale;
	}

	/**
	 * オーサリングでの原寸の数値に画面リサイズによる拡大率を乗算
	 * @param val
	 * @return
	 */
	public int getResizedForDisplayScale(float val) {
		// The fraction is truncated; for example 101 * 1.5 = 151.5 becomes 151.
		return (int)( val * mAuthoringScale );
	}


	
	public int getPageNumber() {
		return mPageNumber;
	}
	
	/**
	 * ページ位置の端補正
	 */
	private void fixPosition() {
		// Only the translation of imgMatrix is corrected; its scale is kept, except when it is
		// below 1, in which case the whole matrix is reset.
		float[] values = getMatrixValue( imgMatrix );
		float scaleFactor = values[Matrix.MSCALE_X];
		float x = values[Matrix.MTRANS_X];
		float y = values[Matrix.MTRANS_Y];

		Logger.d(TAG, "[fixPosition][start]:(matrix)scale=%s, (Display)width=%s, height=%s", scaleFactor, getWidth(), getHeight());
		
		// A pinch can leave the scale between 0.8 and 1, and this branch restores it to exactly
		// the initial state.
		if (scaleFactor < 1.0) {	// 初期状態に戻す
			Logger.v(TAG, "[fixPosition]:init");
			mScaleFactor = 1;
			mPageScrollView.setZoomingFlag(false);
			imgMatrix.set(initMatrix);
			invalidate();
			changeTaskChildView();
		} else {

			mScaleFactor = scaleFactor;

			Logger.v(TAG, "[fixPosition][before]x=%s, y=%s", x , y );
			
			float scaledWidth = getScaledPDFWidth( scaleFactor );
			float scaledHeight = getScaledPDFHeight( scaleFactor );

			//左右センタリング
			if (scaledWidth < getWidth()) {
				// Centers the whole zoomed view; for a width of 1000 at factor 1.5, x = 500 - 750
				// = -250.
				x = ((getWidth()/2-((getWidth()*scaleFactor)/2)));
				Logger.v(TAG, "[fixPosition]center horizontal");
			}
			//上下センタリング
			if (scaledHeight < getHeight()) {
				y = ((getHeight() / 2 - ((getHeight() * scaleFactor) / 2)));
				Logger.v(TAG, "[fixPosition]center vectical");
			}

			// Half of the difference between the zoomed view width and the zoomed page width; for
			// a view 1000 wide, a fit page 800 wide and factor 2, this is (2000 - 1600) / 2 = 200.
			float marginX = ((getWidth()* scaleFactor- scaledWidth)/2f);
			float marginY = ((getHeight()* scaleFactor- scaledHeight)/2f);

			// right and left hold the page's on-screen left and top edges, while row and bottom
			// hold its on-screen right and bottom edges.
			float right = x+marginX;
			float left = y+marginY;
			float row = x+marginX+scaledWidth;
			float bottom = y+marginY+scaledHeight;

			//右に補正
			if (right < 0 && row < getWidth()) {
				x = x+marginX+(getWidth()-row)-marginX;
				Logger.v(TAG, "[fixPosition]:fittingToRight:x=%s", x);
			}
			//左に補正
			else if (right > 0 && row > getWidth()) {
				x = 0 - marginX;
				Logger.v(TAG, "[fixPosition]:fittingToLeft:x=%s", x);
			}
			//下に補正
			if (left < 0 && bottom < getHeight()) {
				y = y+marginY+(getHeight()-bottom)-marginY;
				Logger.v(TAG, "[fixPosition]:fittingToBottom:y=%s", y);
			}
			//上に補正
			else if (left > 0 && bottom > getHeight()) {
				y = 0 - marginY;
				Logger.v(TAG, "[fixPosition]:fittingToTop:y=%s", y);
			}

			// 修正内容があれば、imgMatrixに反映させる
			if ( x != values[Matrix.MTRANS_X] || y != values[Matrix.MTRANS_Y]) {
				values[Matrix.MTRANS_X] = x;
				values[Matrix.MTRANS_Y] = y;
				imgMatrix.setValues(values);
				invalidate();
				changeTaskChildView();
				Logger.v(TAG, "[fixPosition]invalidate");
			}
			Logger.v(TAG, "[fixPosition][after]x=%s, y=%s", values[Matrix.MTRANS_X] , values[Matrix.MTRANS_Y]);
		}
		Logger.d(TAG, "[fixPosition]:[end]");
	}

	/**
	 * メモオブジェクトを配置する
	 */
	public void addMemo() {
		// Needs mContentDto, margin and mAuthoringPageSize to be set; each stored memo gets its
		// view position before its icon is added.
		List<ContentMemoDto> list = contentMemoDao.getMemoList(mContentDto.contentId, mPageNumber);
		for (int i = 0 ; i < list.size() ; i++) {
			ContentMemoDto contentMemo = list.get(i);

			Point point = convertToMemoViewPoint(contentMemo.axisX, contentMemo.axisY);
			contentMemo.viewX = point.x;
			contentMemo.viewY = point.y;
			
			MemoManager.addMemoIcon(this, contentMemo);
		}
	}

	/**
	 * メモの座標変換
	 */
	public Point convertToMemoViewPoint(float page_x, float page_y) {
		
		Logger.d(TAG, "convertToViewPoint:x=%s, y=%s", page_x, page_y);
		
		// Uses the smaller axis ratio for both axes and ignores the zoom; for a default page of
		// 800x600 and an authoring page of 1600x1200 the scale is 0.5, so (400, 200) becomes (200,
		// 100) plus the margins.
		float scaleX = getDefaultPDFWidth() / mAuthoringPageSize.width;
		float scaleY = getDefaultPDFHeight() / mAuthoringPageSize.height;
		float scale = Math.min(scaleX, scaleY);
		float scaledWidth = getDefaultPDFWidth();
		float scaledHeight = getDefaultPDFHeight();
		
		float pdfX = page_x * scale;
		float pdfY = page_y * scale;
		
		Logger.d(TAG, "convertToMemoViewPoint:scale=%s scaledWidth=%s, scaledHeight=%s pdfX=%s, pdfY=%s", 
		scale, scaledWidth, scaledHeight, pdfX, pdfY);
		
		
		
		float viewX = pdfX + margin.left;
		float viewY = pdfY + margin.top;
		Logger.d(TAG, "convertToMemoViewPoint:marginX=%s, marginY=%s, mPdfScale=%s viewX=%s, viewY=%s", 
		margin.left, margin.top, mPdfScale, viewX, viewY);
		
		// Coordinates are truncated to whole pixels.
		return new Point((int)viewX, (int)viewY);
	}	
	
	/**
	 * 座標変換：オーサリング画面用座標（Memo用)
	 */
	public Point convertToMemoAuthoringPoint(float view_x, float view_y) {
		
		Logger.d(TAG, "convertToMemoAuthoringPoint:x=%s, y=%s", view_x, view_y);

		// Refreshes the fit scale from the current view size before removing the centering
		// margins.
		mPdfScale = Math.min((float)getWidth() / mPdfSize.width, (float)getHeight() / mPdfSize.height);
		float marginX = getMarginX(mPdfScale);
		float marginY = getMarginY(mPdfScale);	

		float pdfX = view_x - marginX;
		float pdfY = view_y - marginY;
		Logger.d(TAG, "convertToMemoAuthoringPoint:marginX=%s, marginY=%s, mPdfScale=%s pdfX=%s, pdfY=%s",
		margin.left, margin.top, mPdfScale, pdfX, pdfY );

		// Inverse of convertToMemoViewPoint: it uses the smaller authoring-to-view ratio and
		// truncates the result to int.
		float scaleX = mAuthoringPageSize.width / getDefaultPDFWidth();
		float scaleY = mAuthoringPageSize.height / getDefaultPDFHeight();
		float scale = Math.min(scaleX, scaleY );

		float scaledWidth = getDefaultPDFWidth();
		float scaledHeight = getDefaultPDFHeight();
		
		float auth_x = pdfX * scale;
		float auth_y = pdfY * scale;

		Logger.d(TAG, "convertToScalePoint:scale=%s  scaledWidth=%s, scaledHeight=%s authX=%s, auyhY=%s",
		scale, scaledWidth, scaledHeight, auth_x, auth_y);
		
		return new Point( (int)auth_x, (int)auth_y );
	}

	/**
	 * 座標変換：オーサリング画面用座標
	 */
	public Point convertToAuthoringPoint(float view_x, float view_y) {
		
		Logger.d(TAG, "convertToAuthoringPoint:x=%s, y=%s", view_x, view_y);

		// Performs the same computation as convertToMemoAuthoringPoint, with its own log tags.
		mPdfScale = Math.min((float)getWidth() / mPdfSize.width, (float)getHeight() / mPdfSize.height);
		float marginX = getMarginX(mPdfScale);
		float marginY = getMarginY(mPdfScale);	

		float pdfX = view_x - marginX;
		float pdfY = view_y - marginY;
		Logger.d(TAG, "convertToAuthoringPoint:marginX=%s, marginY=%s, mPdfScale=%s pdfX=%s, pdfY=%s", 
		margin.left, margin.top, mPdfScale, pdfX, pdfY );

		float scaleX = mAuthoringPageSize.width / getDefaultPDFWidth();
		float scaleY = mAuthoringPageSize.height / getDefaultPDFHeight();
		float scale = Math.min(scaleX, scaleY );

		float scaledWidth = getDefaultPDFWidth();
		float scaledHeight = getDefaultPDFHeight();
		
		float auth_x = pdfX * scale;
		float auth_y = pdfY * scale;

		Logger.d(TAG, "convertToAuthoringPoint:scale=%s  scaledWidth=%s, scaledHeight=%s authX=%s, auyhY=%s",
		scale, scaledWidth, scaledHeight, auth_x, auth_y);
		
		return new Point( (int)auth_x, (int)auth_y );
	}	

	/**
	 * 座標変換：画面用座標
	 */
	public PointF convertToViewPoint(float page_x , float page_y) {
		
		Logger.d(TAG, "convertToViewPoint:x=%s, y=%s", page_x, page_y );

		// When a PageView exists, the zoom-aware conversion is used; otherwise the point is scaled
		// to the default page size with separate X and Y ratios and offset by the margins.
		if( getPageView() != null ) {
			return convertToScalePoint(page_x, page_y );
		}

		float scaleX = getDefaultPDFWidth() / mAuthoringPageSize.width;
		float scaleY = getDefaultPDFHeight() / mAuthoringPageSize.height;

		float viewX = page_x * scaleX + margin.left;
		float viewY = page_y * scaleY + margin.top;
		
		Logger.d(TAG, "convertToViewPoint:marginX=%s, marginY=%s, mPdfScale=%s viewX=%s, viewY=%s", 
		margin.left, margin.top, mPdfScale, viewX, viewY );
		
		return new PointF(viewX, viewY);
	}

	/**
	 * オーサリング画面の座標がPDFの左半分にあるか
	 */
	public boolean isLeftSideOfPdf(int x) {
		// Compares against half the authoring page width.
		return x < mAuthoringPageSize.width / 2;
	}

	/**
	 * Repositions every task code and pin child from its stored authoring position, so it must run
	 * after any change to the PageView's matrix.
	 */
	public void changeTaskChildView() {
		if( getChildCount() > 0 ) {
			for( int idx = 0; idx < getChildCount(); ++idx ) {
				View v = getChildAt(idx);
				if(v instanceof ActionProjectTaskCode)
					setTaskTranslationCode( (ActionProjectTaskCode) v );
				else if (v instanceof ActionProjectTaskPin)
					setTaskTranslationPin( (ActionProjectTaskPin) v );
			}
		}
	}

	private void setTaskTranslationCode(ActionProjectTaskCode v) {
		ProjectTaskDto	pointDto = v.mProjectTaskDto;
		PointF point = convertToScalePoint(pointDto.pdfX, pointDto.pdfY);
		// A code view is centered on its point.
		v.setTranslationX((point.x - v.getWidth() /2));
		v.setTranslationY((point.y - v.getHeight() /2));
	}

	private void setTaskTranslationPin(ActionProjectTaskPin v) {
		ProjectTaskDto	pointDto = v.mProjectTaskDto;
		PointF point = convertToScalePoint(pointDto.pdfX, pointDto.pdfY);
		v.setTranslationX((point.x - v.getWidth() /2));
		// A pin's bottom-center sits on its point, matching how drops compute a pin's position.
		v.setTranslationY((point.y - v.getHeight() ));
	}
	
	/**
	 * 長押し位置でメモの新規作成ダイアログ、またはメモメニューを表示する
	 * @param x
	 * @param y
	 */
	private void showMemoMenu(final float x, final float y) {

		// Both the new memo and a pasted memo store authoring coordinates plus the raw view point
		// for the icon.
		final Point convertedPoint = convertToMemoAuthoringPoint(x, y); //オーサリングサイズポイントに変更

		ContentMemoDto copyMemo = contentMemoDao.getCopiedMemo();

		// Without a copied memo, the new-memo dialog opens directly; otherwise a popup offers new,
		// paste and clear at positions 0, 1 and 2.
		if (copyMemo == null) {
			ContentMemoDto contentMemo = new ContentMemoDto();

			contentMemo.axisX = convertedPoint.x;
			contentMemo.axisY = convertedPoint.y;
			contentMemo.viewX = (int) x ;
			contentMemo.viewY = (int) y ;
			contentMemo.pageNum = mPageNumber;
			contentMemo.contentId = mContentDto.contentId;

			MemoManager.showMemoDialog(ZoomRelativeLayout.this, contentMemo);

			return;

		} else {

			final ABVPopupListWindow memoPopupWindow = createSimplePopupWindow();
			memoPopupWindow.setWidth((int) getResources().getDimension(R.dimen.memo_popup_size_width));
			memoPopupWindow.setRepresentNames(new String[]{getContext().getResources().getString(R.string.new_memo), getContext().getResources().getString(R.string.paste_memo), getContext().getResources().getString(R.string.clear_memo)});
		
			memoPopupWindow.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					if (position == 0) { // 新規作成

						ContentMemoDto memo = new ContentMemoDto();
						memo.axisX = convertedPoint.x;
						memo.axisY = convertedPoint.y;

						// Memoのicon座標をクリック座標にする。
						memo.viewX = (int)x;
						memo.viewY = (int)y;

						memo.contentId = mContentDto.contentId;
						memo.pageNum = mPageNumber;
						MemoManager.showMemoDialog(ZoomRelativeLayout.this, memo);

					} else { // 貼付け or キャンセル
					
						// The copied memo is read again at click time rather than reused from when
						// the popup opened.
						ContentMemoDto copyMemo = contentMemoDao.getCopiedMemo();

						if (position == 1) { // 貼付け
							// When the copied memo carries delFlg, its current icon is marked
							// removed and its row deleted, and the same object is then inserted
							// here with both flags cleared.
							if (copyMemo.delFlg) {
								MemoManager.setIconStatus(ZoomRelativeLayout.this, copyMemo.memoId, MemoManager.ICON_STATUS_REMOVED);
								contentMemoDao.deleteMemo(copyMemo);
							}

							copyMemo.contentId = mContentDto.contentId;
							copyMemo.pageNum = mPageNumber;
							copyMemo.axisX = convertedPoint.x;
							copyMemo.axisY = convertedPoint.y;
							
							copyMemo.viewX = (int) x;
							copyMemo.viewY = (int) y;
							
							copyMemo.copyFlg = false;
							copyMemo.delFlg = false;
							copyMemo.insertDate = DateTimeUtil.getCurrentUTCDate();
							copyMemo.updateDate = DateTimeUtil.getCurrentUTCDate();
							memoLogic.insertContentMemo(copyMemo);
							
							MemoManager.addMemoIcon(ZoomRelativeLayout.this, copyMemo);

						} else { // キャンセル
							// Clearing restores the icon of a memo marked with delFlg, empties the
							// clipboard text and forgets the copied memo.
							if (copyMemo.delFlg) {
								MemoManager.setIconStatus(ZoomRelativeLayout.this, copyMemo.memoId, MemoManager.ICON_STATUS_NORMAL);
							}
							ClipboardUtil.setText(getContext(), "");
							contentMemoDao.clearCopiedMemo();
						}
					}
					memoPopupWindow.dismiss();
				}
			});
		
			// The popup is shifted left or up near the page's right or bottom edge; with a default
			// width of 800, a press at x = 700 exceeds 600, so the popup opens at x = 500.
			final int popUpMarginMemo = 200;
			int popupTransformY = (int) y;
			int popupTransformX = (int) x;
			
			if( x > (getDefaultPDFWidth() - popUpMarginMemo) ) {
				popupTransformX -= popUpMarginMemo;
			}
			if( y > (getDefaultPDFHeight() - (popUpMarginMemo + 50)) ) {
				popupTransformY -= (popUpMarginMemo + 50);
			}
			
			memoPopupWindow.showAtLocation(ZoomRelativeLayout.this, Gravity.NO_GRAVITY, popupTransformX, popupTransformY);
		}
	}

	/**
	 * タッチイベント処理。拡大中はページをドラッグで移動する
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		Logger.d(TAG, "[onTouchEvent]:action="+ev.getAction()+", count="+ev.getPointerCount()+", mScaleFactor="+mScaleFactor);
		
		// When the video is maximized, touches are left unhandled.
		if (mPageScrollView.isVideoMax()) {
			return false;
		}
		super.onTouchEvent(ev);
		ViewGroup parentGroup = (ViewGroup) getParent();
		if (parentGroup == null) {
			Logger.w(TAG, "[onTouchEvent]:parentGroup is null");
			return true;
		}

		// インタラクティブ機能PDFの場合、ピンチインピンチアウトを無効にする
		if(!isInteractiveMode || !getResources().getBoolean(R.bool.disable_interactive_scailing)) {
			getPageView().onTouchEvent(ev);
			mScaleDetector.onTouchEvent(ev);
		}
		// During a pinch, taps and panning are skipped.
		if(mScaleDetector.isInProgress()) {
			Logger.d(TAG,"[onTouchEvent]:mScaleGestureDetector　isInProgressing");
			return true;
		}
		mGestureDetector.onTouchEvent(ev);

		// Panning only happens while zoomed; otherwise the scroll view may intercept touches so
		// that pages can be swiped.
		if (mScaleFactor > 1.0f) {
			mPageScrollView.requestDisallowInterceptTouchEvent(true);

			final int action = ev.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				final float x = ev.getX();
				final float y = ev.getY();

				mLastTouchX = x;
				mLastTouchY = y;
				mActivePointerId = ev.getPointerId(0);
				// The snapshot keeps baseMatrix current for a pinch that may start from this
				// state.
				baseMatrix.set(imgMatrix);
				break;
			}
				
			case MotionEvent.ACTION_MOVE: {
				// A move without a tracked finger, for example after a cancel, is ignored.
				if ( mActivePointerId == INVALID_POINTER_ID ) {
					break;
				}
				
				final int pointerIndex = ev.findPointerIndex(mActivePointerId);
				final float x = ev.getX(pointerIndex);
				final float y = ev.getY(pointerIndex);

				// 二つ以上、指がない場合はpostTranslateする
				if ( ! mScaleDetector.isInProgress()) {
					final float dx = x - mLastTouchX;
					final float dy = y - mLastTouchY;
					// Pans by the finger delta; a move from x = 100 to x = 130 shifts the page 30
					// pixels right.
					imgMatrix.postTranslate(dx, dy);
					invalidate();
				}
				mLastTouchX = x;
				mLastTouchY = y;
				changeTaskChildView();
				break;
			}
				
			case MotionEvent.ACTION_UP: {
				mActivePointerId = INVALID_POINTER_ID;
				Logger.v(TAG, "[onTouchEvent]ACTION_UP");
				// Snaps the page back inside the view once the finger lifts.
				fixPosition();
				break;
			}
				
			case MotionEvent.ACTION_CANCEL: {
				mActivePointerId = INVALID_POINTER_ID;
				break;
			}
				
			case MotionEvent.ACTION_POINTER_UP: {
				Logger.v(TAG, "[onTouchEvent]ACTION_POINTER_UP");
				// If the tracked finger lifts, tracking moves to the other of the first two
				// pointers, so the next move does not jump.
				final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int pointerId = ev.getPointerId(pointerIndex);
				if (pointerId == mActivePointerId) {
					int newPointerIndex = 0;
					if(pointerIndex == 0) {
						newPointerIndex = 1;
					}
					mLastTouchX = ev.getX(newPointerIndex);
					mLastTouchY = ev.getY(newPointerIndex);
					mActivePointerId = ev.getPointerId(newPointerIndex);
				}
				break;
			}
			}
		} else {
			// Unzoomed touches hand scrolling back to the scroll view and restore the default
			// video state.
			mPageScrollView.requestDisallowInterceptTouchEvent(false);
			if (mContext instanceof ContentViewActivity) {
				((ContentViewActivity) mContext).setDefaultVideo();
			} else {
				((GuideViewActivity) mContext).setDefaultVideo();
			}
		}

		// Returns true after the parent check, even while a pinch is in progress, so the gesture
		// sequence keeps reaching this view.
		return true;
	}

	/**
	 * ZoomRelativeLayout と並列に貼り付けてあるレイヤのpageViewを取得
	 * @return
	 */
	private PageView getPageView() {
		// Finds the first sibling PageView and caches it; it returns null while there is no parent
		// or no such sibling.
		ViewGroup parentLayout = (ViewGroup) getParent();

		if ( mPageView == null
				&& parentLayout != null ) {
			
			for (int idx = 0; idx < parentLayout.getChildCount(); ++idx) {
				View v = parentLayout.getChildAt(idx);
				if ( !v.equals(this)
						&& v instanceof PageView)
				{
					Logger.d(TAG, "child view=%s", v);
					mPageView = (PageView) v;
					break;
				}
			}
		}
		return mPageView;
	}

	class MyDragListener implements View.OnDragListener {

		/**
		 * Drag start position, recorded only when the start x is positive.
		 */
		float fX;
		float fY;

		@Override
		public boolean onDrag(View v, DragEvent ev) {
			switch(ev.getAction()) {
				case DragEvent.ACTION_DRAG_STARTED:
					if(ev.getX() > 0 ) {
						fX = ev.getX();
						fY = ev.getY();
					}
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					break;
				case DragEvent.ACTION_DROP:

					// The drag's local state must be the dragged View.
					View dragView = (View)ev.getLocalState();
					float imageX = ev.getX();
					float iamgeY = ev.getY();

					float [] values = getMatrixValue( getPageView().imgMatrix );
					float scaledWidth = getScaledPDFWidth( values[Matrix.MSCALE_X] );
					float scaledHeight = getScaledPDFHeight( values[Matrix.MSCALE_Y] );
					float margineX = values[2];
					float margineY = values[5];

					float marginLeft = imageX - margineX;
					float marginRight = (margineX + scaledWidth) - imageX;
					// A drop left or right of the page is clamped to the page's left or right
					// edge.
					if(marginLeft < 0) {
						imageX = margineX;
					}
					else if(marginRight < 0) {
						imageX = margineX + scaledWidth;
					}

					boolean isDragCode = true;
					float checkY = iamgeY;
					// A pin is anchored at its bottom-center, so its top and bottom checks are
					// made half a height lower.
					if( dragView instanceof ActionProjectTaskPin ) { // task
						isDragCode = false;
						// checkY is the pin's bottom point for the bounds test; the drop y stays
						// unchanged.
						checkY = iamgeY + (dragView.getHeight() / 2 );
					}
					float marginTop = checkY - margineY;
					float marginBottom = (margineY + scaledHeight) - checkY;

					// ページ外にドロップされた場合はページ端に合わせる
					boolean isClamped = false;
					// A drop above or below the page is clamped to the top or bottom edge.
					if( marginTop < 0 ) {
						iamgeY = margineY;
						isClamped = true;
					}
					else if(marginBottom < 0) {
						iamgeY = margineY + scaledHeight;
						isClamped = true;
					}

					dragView.setTranslationX((imageX - dragView.getWidth() / 2));

					// A clamped pin is placed with its bottom on the edge; every other case is
					// centered on the drop point.
					if( isClamped && !isDragCode ) {
						dragView.setTranslationY((iamgeY - dragView.getHeight() ));
					}
					else {
						dragView.setTranslationY((iamgeY - dragView.getHeight() / 2));
					}

					// An unclamped pin reports its bottom point; with a height of 40 and a drop y
					// of 300, y = 320 is converted.
					PointF point = convertToTapPoint(imageX, (!isDragCode && !isClamped) ? iamgeY+(dragView.getHeight() / 2) : iamgeY);

					((ContentViewActivity)mContext).updateProjectTaskPosition( point.x, point.y );
					// The no-argument update runs for code views and pins.
					if( (dragView instanceof ActionProjectTaskCode) || !isDragCode ) {
						((ContentViewActivity)mContext).updateProjectTaskPosition();
					}

					// The dragged view is made visible again when it was hidden during the drag.
					if( dragView.getVisibility() == View.INVISIBLE) {
						dragView.setVisibility(View.VISIBLE);
					}
				default:
					break;
			}
			return true;
		}
	}

	/**
	 * Resets the zoom and restores the scroll and video state in whichever activity hosts the
	 * view.
	 */
	public void setDefaultScale() {
		Logger.v(TAG, "[setDefaultScale]");
		mPageScrollView.setZoomingFlag(false);
		mPageScrollView.requestDisallowInterceptTouchEvent(false);
		imgMatrix.set(initMatrix);
		mScaleFactor = 1;
		if (mContext instanceof ContentViewActivity) {
			((ContentViewActivity)mContext).setDefaultVideo();
			((ContentViewActivity)mContext).resetScrollStatus();
		} else {
			((GuideViewActivity)mContext).setDefaultVideo();
			((GuideViewActivity)mContext).resetScrollStatus();
		}
	}

	 public boolean isEnableProjectTaskClickOrMove() {
	 // Task clicks and moves are allowed only at exactly 1.0, not at a zoom that merely rounds to
	 // it.
	 return mScaleFactor == 1.0f;
	 }

	public boolean isZooming() {
		return (mScaleFactor > 1.0f);

	}
	
	public float getScaleFactor() {
		return mScaleFactor;
	}

	public void setScaleFactor(float scale) {
		mScaleFactor = scale;
	}

	/**
	 * Only a scale of exactly 1.0 resets the matrix; any other value changes only the recorded
	 * factor.
	 */
	public void setScaleFactorAndMatrix(float scale) {
		setScaleFactor( scale );
		if( scale == 1.0f ) {
			mPageScrollView.setZoomingFlag(false);	
			imgMatrix.set(initMatrix);
		}
	}

	public void setZoomMatrix(Matrix zoomMatrix) {
		// The PageView takes the matrix as given; imgMatrix gets a translation adjusted for this
		// view's margins.
		getPageView().setZoomMatrix( zoomMatrix );
		
		// Zoom Layout 初期化処理

		float[] values = getMatrixValue( zoomMatrix );
		float scaleFactor = values[Matrix.MSCALE_X];

		float scaledWidth = getScaledPDFWidth(scaleFactor);
		float scaledHeight = getScaledPDFHeight(scaleFactor);
		
		Logger.v(TAG, "setZoomMatrix:width=%s, scaledWidth=%s",
				getWidth(), scaledWidth);

		Logger.v(TAG, "setZoomMatrix=before:x:%s,y:%s,scale=%s", values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y], values[Matrix.MSCALE_X]);		
		
		// Removes the zoomed margin; for a view 1000 wide, a fit page 800 wide and scale 2, X is
		// reduced by (2000 - 1600) / 2 = 200.
		values[Matrix.MTRANS_X] -= ((getWidth() * scaleFactor) - scaledWidth) / 2;
		values[Matrix.MTRANS_Y] -= ((getHeight() * scaleFactor) - scaledHeight) / 2;
		imgMatrix.setValues(values);
		
		Logger.v(TAG, "setZoomMatrix=after:x:%s,y:%s,scale=%s", values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y], values[Matrix.MSCALE_X]);
		
		// The adjusted matrix is then snapped inside the view edges.
		fixPosition();
		invalidate();
	}

	public ABVPopupListWindow createSimplePopupWindow() {

		// Dismissing the previous popup ensures that only one is shown, and onDetachedFromWindow
		// can close it.
		if( mShowedPopupWindow != null && mShowedPopupWindow.isShowing() ) {
			mShowedPopupWindow.dismiss();
		}

		mShowedPopupWindow = new ABVPopupListWindow(getContext());

		Logger.d(TAG, "createSimplePopupWindow");
		return mShowedPopupWindow;
	}

}
