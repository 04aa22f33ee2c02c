/*
 * Shows one 3D object as a grid of still images and swaps the image as a finger drags. Each 20 px
 * horizontal step moves one column and wraps around; each vertical step moves one row and stops at
 * the ends. The first frame change logs the object once through ContentLogUtil. When the meeting
 * allows sending, each frame's file name is sent as "3DViewAction". mEventFlg and the icon's
 * visibility track a drag until half a second after the finger lifts.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import jp.ralnovio.abook.abv.bl.acms.client.json.content.ActionInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.MediaInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PageObjectJSON;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.websocket.MeetingManager;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;

import org.json.adf.JSONObject;

/**
 * 3D画像オブジェクト。横・縦の位置ごとに撮った画像を、指でなぞった向きに切り替えて回転して見せます。
 * <p>
 * 画像はアクションの 3dview の「横-縦」（01-01 から）の画像で、横は一周し、縦は端で止まります。
 * ミーティングの発表者が回すと、表示した画像のファイル名を "3DViewAction" で参加者に送ります。
 */
public class Action3DImageView extends ImageView {
	private static final String TAG = "Action3DImageView";

	/** 1枚切り替えるのに必要な指の移動量（px） */
	private static final int STEP_DISTANCE = 20;
	/** 指を離してから操作中の扱いを解くまでの時間（ミリ秒） */
	private static final int EVENT_RELEASE_DELAY = 500;

	/** 閲覧ログID */
	public int readingLogId;

	private final int mWidth;
	private final int mHeight;
	private final ImageView mIcon;
	private final int mIndex;
	private final long mContentId;
	private final PageObjectJSON mPageObject;
	private final String mContentDir;
	private final MeetingManager mMeetingManager = MeetingManager.getInstance();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final int mHorizonCount;
	private final int mVerticalCount;
	/**
	 * Current column and row, counted from 1.
	 */
	private int mHorizon = 1;
	private int mVertical = 1;

	private float mLastX;
	private float mLastY;
	/** なぞっている間（と離した直後）true。長押しのメモを出さない */
	private boolean mEventFlg;
	private boolean mLogged;

	/**
	 * Ends the drag state and shows the 3D icon again. It is posted when the finger lifts and
	 * removed on the next touch down.
	 */
	private final Runnable mReleaseEvent = new Runnable() {
		@Override
		public void run() {
			mEventFlg = false;
			mIcon.setVisibility(View.VISIBLE);
		}
	};

	public Action3DImageView(Context context, int width, int height, ImageView icon3d, int index, long contentId,
			int readingLogId, PageObjectJSON pageObject, String contentDir) {
		super(context);
		mWidth = width;
		mHeight = height;
		mIcon = icon3d;
		mIndex = index;
		mContentId = contentId;
		this.readingLogId = readingLogId;
		mPageObject = pageObject;
		mContentDir = contentDir;
		setScaleType(ScaleType.FIT_CENTER);

		MediaInfoJSON mediaInfo = pageObject.getMediaInfo();
		// At least 1, so the wrap-around modulo below never divides by zero.
		mHorizonCount = Math.max(1, mediaInfo.getHorizonCount());
		mVerticalCount = Math.max(1, mediaInfo.getVerticalCount());
		setCurrentImagePath(mContentDir + "/" + mediaInfo.getDisplayFileName());
	}

	public int getIndex() {
		return mIndex;
	}

	public long getObjectId() {
		return mPageObject.getActionInfo().getObjectId();
	}

	/**
	 * なぞって回している最中か
	 */
	public boolean getEventFlg() {
		return mEventFlg;
	}

	/**
	 * 指定の画像を表示します。
	 */
	public void setCurrentImagePath(String imagePath) {
		// A missing file leaves the image already shown in place.
		if (!new File(imagePath).exists()) {
			Logger.w(TAG, "3d image not found. " + imagePath);
			return;
		}
		Bitmap bitmap = BitmapUtil.getResizedBitmap(imagePath, mWidth, mHeight, Bitmap.Config.RGB_565);
		setImageBitmap(bitmap);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps parent views from intercepting the drag until the finger lifts.
				getParent().requestDisallowInterceptTouchEvent(true);
				mHandler.removeCallbacks(mReleaseEvent);
				mLastX = event.getX();
				mLastY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE: {
				// Only whole steps count and the leftover is kept: a 45 px move right gives dx 2,
				// mLastX advances 40, and the 5 px remainder counts toward the next step.
				int dx = (int) ((event.getX() - mLastX) / STEP_DISTANCE);
				int dy = (int) ((event.getY() - mLastY) / STEP_DISTANCE);
				if (dx == 0 && dy == 0) {
					return true;
				}
				mEventFlg = true;
				mIcon.setVisibility(View.INVISIBLE);
				mLastX += dx * STEP_DISTANCE;
				mLastY += dy * STEP_DISTANCE;
				// 横は一周、縦は端で止める
				mHorizon = ((mHorizon - 1 - dx) % mHorizonCount + mHorizonCount) % mHorizonCount + 1;
				// Dragging down raises the row number, held between 1 and mVerticalCount.
				mVertical = Math.max(1, Math.min(mVerticalCount, mVertical + dy));
				showFrame();
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				getParent().requestDisallowInterceptTouchEvent(false);
				mHandler.postDelayed(mReleaseEvent, EVENT_RELEASE_DELAY);
				return true;
			default:
				return true;
		}
	}

	private void showFrame() {
		String fileName;
		try {
			// A frame missing from the action info shows up as a RuntimeException, and then
			// nothing changes on screen.
			ActionInfoJSON.View3D view3D = mPageObject.getActionInfo().getView3DInfo();
			fileName = view3D.getImage(mHorizon, mVertical).getFileName();
		} catch (RuntimeException e) {
			Logger.w(TAG, "3d image not defined. horizon=%s vertical=%s", mHorizon, mVertical);
			return;
		}
		setCurrentImagePath(mContentDir + "/" + fileName);

		// The object log is written once per view, on the first frame change.
		if (!mLogged) {
			mLogged = true;
			ContentLogUtil.getInstance().insertContentObjectLog(mContentId, readingLogId, mPageObject);
		}
		if (mMeetingManager.isSendable()) {
			JSONObject json = new JSONObject();
			json.put("fileName", fileName);
			mMeetingManager.sendWs("3DViewAction", mContentId, mPageObject.getPageNumber(), getObjectId(), json);
		}
	}
}
