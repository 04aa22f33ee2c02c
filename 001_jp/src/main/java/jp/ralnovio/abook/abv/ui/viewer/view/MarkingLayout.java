/*
 * Hand-marking overlay for the displayed page. A TouchDrawView inset by the page margins draws
 * pen, marker and eraser strokes into an offscreen bitmap, and a toolbar picks tool, colour and
 * width and offers page moves, clear, save and close. Widths are in authoring units, scaled by the
 * view width over the page width; strokes sent to the meeting are scaled back. save() writes the
 * bitmap through ContentMarkingFileHelper. A meeting subscriber gets a read-only layout and
 * receives strokes through drawRemoteMarkig.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.json.MarkingJson;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.websocket.MeetingManager;
import jp.ralnovio.abook.abv.cl.helper.ContentMarkingFileHelper;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.see.Interface.MovePageInterface;
import jp.ralnovio.abook.abv.ui.see.Interface.UnAuthorizedContentListener;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

/**
 * 表示中のページに手書き（ペン・マーカー・消しゴム）でマーキングする画面。
 * <p>
 * 上部の道具バーで道具・色・太さを選び、ページの表示領域をなぞって描きます。
 * 保存すると画像としてページに記録され（ContentMarkingFileHelper）、ページの上に表示されます。
 * ミーティングの発表者が描いた線・消去・保存は参加者に送られ、参加者の画面では drawRemoteMarkig で描かれます。
 */
public class MarkingLayout extends RelativeLayout {
	private static final String TAG = "MarkingLayout";

	/** 道具 */
	private static final int TOOL_PEN = 0;
	/**
	 * Tool values double as indices into mToolButtons, which updateToolButtons relies on.
	 */
	private static final int TOOL_MARKER = 1;
	private static final int TOOL_ERASER = 2;

	/** 選べる色 */
	private static final int[] COLORS = {
			0xFFFF0000, 0xFF0000FF, 0xFF00A000, 0xFFFFD000, 0xFFFF8000, 0xFF800080,
			0xFF00C0FF, 0xFFFF60C0, 0xFF804000, 0xFF000000, 0xFF808080, 0xFFFFFFFF};
	/** 選べる太さ（オーサリングサイズ） */
	private static final int[] WIDTHS = {2, 4, 8, 12, 20};
	/** マーカーの透明度 */
	private static final int MARKER_ALPHA = 0x80;
	/** マーカー・消しゴムの太さの倍率 */
	private static final float MARKER_WIDTH_RATE = 2.5f;
	/**
	 * Example: width 8 at display scale 1.5 gives 12 px for the pen, 30 px for the marker and 60
	 * px for the eraser.
	 */
	private static final float ERASER_WIDTH_RATE = 5f;

	/**
	 * マーキング画面を閉じるときに呼ばれます。
	 */
	public interface OnMarkingListener {
		void close();
	}

	/** ページの表示領域（マーキングできる範囲）の余白 */
	public ZoomRelativeLayout.ViewMargin margin;
	/** 会議の発表者がマーキングの共有（保存）を指示したか */
	public boolean chairmanMarkingShareFlag = false;

	private final Context mContext;
	private final ContentDto mContentDto;
	private final int mPageNum;
	/** オーサリング時のページの幅（会議で送る座標の単位） */
	private final int mPageWidth;
	private final OnMarkingListener mListener;
	/**
	 * Loads saved marking for TouchDrawView and writes both the page marking and the view-only
	 * marking.
	 */
	private final ContentMarkingFileHelper mHelper = new ContentMarkingFileHelper();
	private final MeetingManager mMeetingManager = MeetingManager.getInstance();

	private UnAuthorizedContentListener mUnAuthorizedContentListener;
	private MovePageInterface mMovePageListener;

	private final TouchDrawView mDrawView;
	private final Button mBackPageButton;
	private final Button mNextPageButton;
	private final List<Button> mToolButtons = new ArrayList<Button>();
	private final Button mColorButton;
	private final Button mWidthButton;

	private int mTool = TOOL_PEN;
	private int mColorIndex = 0;
	/**
	 * Starts at index 1, which is width 4.
	 */
	private int mWidthIndex = 1;
	/**
	 * Blocks drawing, clearing and saving before page moves, and lets closing skip the save
	 * dialog.
	 */
	private boolean mReadOnly;
	/** 保存していない変更があるか */
	private boolean mModified;

	public MarkingLayout(Context context, ContentDto contentDto, int pageNum, int pageWidth, int pageHeight,
			ZoomRelativeLayout.ViewMargin margin, ContentLogic contentLogic, OnMarkingListener listener) {
		super(context);
		mContext = context;
		mContentDto = contentDto;
		mPageNum = pageNum;
		mPageWidth = pageWidth;
		mListener = listener;
		// A null margin becomes a default ViewMargin, so createDrawViewParams can always read its
		// fields.
		this.margin = margin != null ? margin : new ZoomRelativeLayout.ViewMargin();

		// 下のページへのタッチを止める
		setClickable(true);

		mDrawView = new TouchDrawView(context);
		// Added before the toolbar, so the toolbar is drawn on top and takes touches where the two
		// overlap.
		addView(mDrawView, createDrawViewParams());

		LinearLayout toolbar = OverlayToolbar.create(context, 0xC0202020);

		mBackPageButton = OverlayToolbar.addButton(toolbar, "<", new OnClickListener() {
			@Override
			public void onClick(View v) {
				movePage(false);
			}
		});
		// Parallel arrays whose order must match the TOOL_ values, because buttons are found by
		// tool value.
		final int[] tools = {TOOL_PEN, TOOL_MARKER, TOOL_ERASER};
		final int[] toolNames = {R.string.pen, R.string.marker, R.string.eraser};
		for (int i = 0; i < tools.length; i++) {
			final int tool = tools[i];
			mToolButtons.add(OverlayToolbar.addButton(toolbar, context.getString(toolNames[i]), new OnClickListener() {
				@Override
				public void onClick(View v) {
					setTool(tool);
				}
			}));
		}
		mColorButton = OverlayToolbar.addButton(toolbar, context.getString(R.string.color_title), new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles through the 12 colours; updateToolButtons shows the current one as the
				// button's text colour.
				mColorIndex = (mColorIndex + 1) % COLORS.length;
				updateToolButtons();
			}
		});
		// The label is filled in with the current width by updateToolButtons.
		mWidthButton = OverlayToolbar.addButton(toolbar, "", new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWidthIndex = (mWidthIndex + 1) % WIDTHS.length;
				updateToolButtons();
			}
		});
		OverlayToolbar.addButton(toolbar, context.getString(R.string.pege_clear), new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read-only users can't clear; the clear is sent to the meeting only after the
				// local clear, and only when sending is allowed.
				if (mReadOnly) {
					return;
				}
				clear();
				if (mMeetingManager.isSendable()) {
					JSONObject json = new JSONObject();
					json.put("action", "CLEAR");
					// The object ID is null because marking belongs to the page, not to an object.
					mMeetingManager.sendWs("marking", mContentDto.contentId, mPageNum, null, json);
				}
			}
		});
		OverlayToolbar.addButton(toolbar, context.getString(R.string.save), new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveClose();
			}
		});
		OverlayToolbar.addButton(toolbar, context.getString(R.string.close), new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSaveDialog();
			}
		});
		mNextPageButton = OverlayToolbar.addButton(toolbar, ">", new OnClickListener() {
			@Override
			public void onClick(View v) {
				movePage(true);
			}
		});

		RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		addView(toolbar, toolbarParams);

		// Must come after all buttons exist, since it reads every one of them.
		updateToolButtons();
		// 会議の参加者（発表者でない）は描けない
		setReadOnly(mMeetingManager.isSubscribed());
	}

	public void setBackPageStatus(boolean enabled) {
		mBackPageButton.setEnabled(enabled);
	}

	public void setNextPageStatus(boolean enabled) {
		mNextPageButton.setEnabled(enabled);
	}

	/**
	 * マーキングできる範囲（ページの表示領域）を設定し直します。
	 */
	public void setTouchDrawViewMargin(ZoomRelativeLayout.ViewMargin margin) {
		// New layout params trigger a relayout; if the size changes, onSizeChanged copies the old
		// bitmap scaled to the new size.
		this.margin = margin != null ? margin : new ZoomRelativeLayout.ViewMargin();
		mDrawView.setLayoutParams(createDrawViewParams());
	}

	public void setUnAuthorizedContentListener(UnAuthorizedContentListener listener) {
		mUnAuthorizedContentListener = listener;
	}

	public void setMovePageListener(MovePageInterface listener) {
		mMovePageListener = listener;
	}

	/**
	 * 編集できないようにします（会議の参加者）。
	 */
	public void setReadOnly(boolean readOnly) {
		mReadOnly = readOnly;
		// Page-move, clear, save and close buttons stay enabled; the clear handler and
		// TouchDrawView check mReadOnly themselves.
		for (Button button : mToolButtons) {
			button.setEnabled(!readOnly);
		}
		mColorButton.setEnabled(!readOnly);
		mWidthButton.setEnabled(!readOnly);
	}

	/**
	 * 描いた内容を全て消します。
	 */
	public void clear() {
		mDrawView.clear();
		// Clearing counts as a change, so closing asks whether to save the now empty page.
		mModified = true;
	}

	/**
	 * 保存して閉じます。
	 */
	public void saveClose() {
		// The layout stays open when saving fails, whether from unauthorised content or a write
		// error.
		if (save()) {
			close();
		}
	}

	/**
	 * 変更があれば保存するか確認してから閉じます（戻るキー・閉じるボタン）。
	 */
	public void showSaveDialog() {
		// With no unsaved change, or in read-only mode, it closes without asking.
		if (!mModified || mReadOnly) {
			close();
			return;
		}
		ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(mContext, R.string.marking);
		dialog.setMessage(mContext.getString(R.string.not_save_end_alert));
		dialog.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveClose();
			}
		});
		dialog.setNeutralButton(R.string.not_save_end, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				close();
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}

	/**
	 * 会議の発表者が描いた線を描きます（座標・太さは表示サイズに換算済み）。
	 */
	public void drawRemoteMarkig(MarkingJson markingJson) {
		List<float[]> points = markingJson.getPoints();
		// An empty stroke draws nothing and leaves mModified unchanged.
		if (points.isEmpty()) {
			return;
		}
		// Remote strokes use the colour and width as given and never the eraser mode.
		Paint paint = createPaint(markingJson.getColor(), markingJson.getWidth(), false);
		Path path = new Path();
		path.moveTo(points.get(0)[0], points.get(0)[1]);
		for (int i = 1; i < points.size(); i++) {
			path.lineTo(points.get(i)[0], points.get(i)[1]);
		}
		// A one-point stroke is stretched by 0.1 px so the round cap still shows it as a dot.
		if (points.size() == 1) {
			path.lineTo(points.get(0)[0] + 0.1f, points.get(0)[1]);
		}
		mDrawView.drawPath(path, paint);
		// Remote strokes count as unsaved changes, so closing may prompt to save them.
		mModified = true;
	}

	private void close() {
		if (mListener != null) {
			mListener.close();
		}
	}

	/**
	 * 保存します。会議で受け取ったマーキングは、保存（共有）の指示か自動保存の設定がある場合だけページに保存し、
	 * それ以外は閲覧中だけのマーキングにします。
	 * @return 閉じてよい場合true
	 */
	private boolean save() {
		// Unauthorised content can't be saved; the listener gets the message, and false keeps the
		// layout open.
		if (mContentDto.isUnAuthorizedContent) {
			if (mUnAuthorizedContentListener != null) {
				mUnAuthorizedContentListener.unAuthorizedContentNotification(mContext.getString(R.string.marking_unusable));
			}
			return false;
		}
		// null is passed when nothing is on the page, such as after a full clear.
		Bitmap bitmap = mDrawView.hasMarking() ? mDrawView.getBitmap() : null;
		try {
			if (mMeetingManager.isSubscribed()) {
				// As a subscriber, the marking is saved to the page only if the presenter asked to
				// share or the auto-save preference is on; otherwise it is kept as view-only
				// marking.
				if (chairmanMarkingShareFlag || PreferenceUtil.get(mContext, "meetingMarkingAutoSaveFlag", false)) {
					mHelper.saveMarking(mContentDto.contentId, mPageNum, bitmap);
				} else {
					mHelper.saveRemoteMarking(mContentDto.contentId, mPageNum, bitmap);
				}
			} else {
				mHelper.saveMarking(mContentDto.contentId, mPageNum, bitmap);
				// As presenter, the save is announced with the share preference sent as 1 or 0.
				if (mMeetingManager.isSendable()) {
					JSONObject json = new JSONObject();
					json.put("action", "SAVE");
					json.put("share", PreferenceUtil.get(mContext, "chairmanMarkingShareFlag", false) ? 1 : 0);
					mMeetingManager.sendWs("marking", mContentDto.contentId, mPageNum, null, json);
				}
			}
		} catch (IOException e) {
			// A write failure leaves mModified set and returns false, so callers stay where they
			// are.
			Logger.e(TAG, "save marking failed. contentId=" + mContentDto.contentId + " page=" + mPageNum, e);
			return false;
		}
		mModified = false;
		return true;
	}

	private void movePage(boolean next) {
		if (mMovePageListener == null) {
			return;
		}
		// ページを移る前に描いた内容を保存する
		if (mModified && !mReadOnly && !save()) {
			return;
		}
		if (next) {
			mMovePageListener.nextPage();
		} else {
			mMovePageListener.backPage();
		}
	}

	private void setTool(int tool) {
		mTool = tool;
		updateToolButtons();
	}

	private void updateToolButtons() {
		for (int i = 0; i < mToolButtons.size(); i++) {
			// The list index is compared with mTool, which depends on the tool values 0 to 2
			// matching the button order.
			mToolButtons.get(i).setSelected(i == mTool);
			mToolButtons.get(i).setTextColor(i == mTool ? 0xFF3399FF : Color.WHITE);
		}
		mColorButton.setTextColor(COLORS[mColorIndex]);
		mWidthButton.setText(String.valueOf(WIDTHS[mWidthIndex]));
	}


	private RelativeLayout.LayoutParams createDrawViewParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The margins inset the drawing view to the page's visible area, so drawing coordinates
		// start at the page's corner.
		params.setMargins(margin.left, margin.top, margin.right, margin.bottom);
		return params;
	}

	/**
	 * オーサリングサイズに対する表示の倍率
	 */
	private float getDisplayScale() {
		// Before layout the view width is 0, so scale 1 is used. Example: a page width of 1024
		// shown 1536 px wide gives 1.5.
		if (mPageWidth <= 0 || mDrawView.getWidth() <= 0) {
			return 1f;
		}
		return (float) mDrawView.getWidth() / mPageWidth;
	}

	private static Paint createPaint(int color, float width, boolean eraser) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(width);
		if (eraser) {
			// CLEAR makes the eraser remove pixels from the bitmap instead of painting on it.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		} else {
			paint.setColor(color);
		}
		return paint;
	}

	/**
	 * なぞった線を画像に描き込むビュー。保存済みのマーキングを読み込んでから描き足します。
	 */
	private class TouchDrawView extends View {
		/**
		 * Holds all committed marking; mPath is the stroke in progress and mPoints its touch
		 * points in view pixels.
		 */
		private Bitmap mBitmap;
		private Canvas mCanvas;
		private Path mPath;
		private Paint mStrokePaint;
		private final List<float[]> mPoints = new ArrayList<float[]>();
		/** ページに線があるか（読み込んだマーキング・ペンやマーカーの線。全消去で無しになる） */
		private boolean mHasMarking;

		TouchDrawView(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// A zero size is skipped, and the existing bitmap is kept until a real size arrives.
			if (w <= 0 || h <= 0) {
				return;
			}
			Bitmap old = mBitmap;
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			// On resize the previous bitmap is scaled into the new one; only the first sizing
			// loads saved marking. The source is recycled after copying, so it must not be used
			// again.
			Bitmap source = old != null ? old : mHelper.loadMarking(mContentDto.contentId, mPageNum);
			if (source != null) {
				mCanvas.drawBitmap(source, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
				source.recycle();
				mHasMarking = true;
			}
		}

		Bitmap getBitmap() {
			return mBitmap;
		}

		boolean hasMarking() {
			return mHasMarking;
		}

		void clear() {
			if (mBitmap != null) {
				mBitmap.eraseColor(Color.TRANSPARENT);
			}
			mHasMarking = false;
			invalidate();
		}

		void drawPath(Path path, Paint paint) {
			if (mCanvas != null) {
				mCanvas.drawPath(path, paint);
				mHasMarking = true;
			}
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mBitmap != null) {
				canvas.drawBitmap(mBitmap, 0, 0, null);
			}
			// The pen or marker stroke in progress is drawn live over the bitmap; the eraser is
			// skipped because its moves are already written into the bitmap.
			if (mPath != null && mStrokePaint != null && mTool != TOOL_ERASER) {
				canvas.drawPath(mPath, mStrokePaint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Touches are consumed but ignored when read-only or before the bitmap exists.
			if (mReadOnly || mCanvas == null) {
				return true;
			}
			float x = event.getX();
			float y = event.getY();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// The paint is fixed at touch down, so changing tools mid-stroke has no
					// effect; sendStroke reads the colour and width from it.
					mStrokePaint = createStrokePaint();
					mPath = new Path();
					mPath.moveTo(x, y);
					mPoints.clear();
					mPoints.add(new float[]{x, y});
					break;
				case MotionEvent.ACTION_MOVE:
					if (mPath == null) {
						break;
					}
					mPath.lineTo(x, y);
					mPoints.add(new float[]{x, y});
					if (mTool == TOOL_ERASER) {
						// 消しゴムはなぞった所からすぐ消す
						mCanvas.drawPath(mPath, mStrokePaint);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (mPath == null) {
						break;
					}
					// mPoints holding only the down point means a tap, so the same 0.1 px nudge
					// makes a dot.
					mPath.lineTo(x + (mPoints.size() == 1 ? 0.1f : 0f), y);
					mPoints.add(new float[]{x, y});
					mCanvas.drawPath(mPath, mStrokePaint);
					if (mTool != TOOL_ERASER) {
						// Eraser strokes leave mHasMarking as it was.
						mHasMarking = true;
					}
					mModified = true;
					// Sent before mPath is cleared, while mPoints and mStrokePaint still describe
					// this stroke.
					sendStroke();
					mPath = null;
					break;
				case MotionEvent.ACTION_CANCEL:
					// A cancelled stroke is dropped, but eraser moves already written to the
					// bitmap remain.
					mPath = null;
					break;
				default:
					break;
			}
			invalidate();
			return true;
		}

		private Paint createStrokePaint() {
			float width = WIDTHS[mWidthIndex] * getDisplayScale();
			int color = COLORS[mColorIndex];
			switch (mTool) {
				case TOOL_MARKER:
					// The marker replaces the colour's alpha with 0x80, so red 0xFFFF0000 becomes
					// 0x80FF0000, and its width is 2.5 times larger; e.g. width 4 at scale 1 gives
					// 10 px.
					return createPaint((color & 0x00FFFFFF) | (MARKER_ALPHA << 24), width * MARKER_WIDTH_RATE, false);
				case TOOL_ERASER:
					return createPaint(Color.TRANSPARENT, width * ERASER_WIDTH_RATE, true);
				default:
					return createPaint(color, width, false);
			}
		}

		/**
		 * 会議の発表者として描いた線を参加者に送ります（オーサリングサイズの座標）。
		 */
		private void sendStroke() {
			// Only pen and marker strokes are sent; eraser strokes stay local.
			if (!mMeetingManager.isSendable() || mTool == TOOL_ERASER) {
				return;
			}
			float scale = getDisplayScale();
			JSONArray points = new JSONArray();
			for (float[] point : mPoints) {
				JSONArray p = new JSONArray();
				// Example: at scale 1.5 the point (300, 150) is sent as (200, 100), and a 6 px
				// width as 4.
				p.put(point[0] / scale);
				p.put(point[1] / scale);
				points.put(p);
			}
			JSONObject json = new JSONObject();
			json.put("action", "DRAW");
			json.put(MarkingJson.KEY_COLOR, mStrokePaint.getColor());
			json.put(MarkingJson.KEY_WIDTH, mStrokePaint.getStrokeWidth() / scale);
			json.put(MarkingJson.KEY_POINTS, points);
			mMeetingManager.sendWs("marking", mContentDto.contentId, mPageNum, null, json);
		}
	}
}
