/*
 * A horizontal scroll view whose finger scrolling is allowed only while none of its three flags
 * (fixed, zooming, video maximised) is set. Callers set the flags, isScrollable combines them, and
 * both touch overrides check it before passing the event on. Separately, every gesture is watched
 * for horizontal travel past the touch slop. isMemocheck combines that drag state with page
 * alignment.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

/**
 * ページを横に並べてスクロールするビュー。
 * <p>
 * 固定（ミーティング追従中・カーソルモード・タスク表示中など）、ページ拡大中、動画の最大化中は
 * 指でスクロールしません。
 */
public class PageScrollView extends HorizontalScrollView {

	private boolean mFixFlag;
	private boolean mZoomingFlag;
	private boolean mVideoMaxFlag;

	/** 指がタッチスロップを超えて動いたか（ドラッグ中はメモを付けない） */
	private boolean mDragging;
	private float mDownX;
	private final int mTouchSlop;

	public PageScrollView(Context context) {
		super(context);
		// The slop is scaled for the screen density, so the drag threshold is the same physical
		// distance on every device.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setFixFlag(boolean fixFlag) {
		mFixFlag = fixFlag;
	}

	public void setZoomingFlag(boolean zoomingFlag) {
		mZoomingFlag = zoomingFlag;
	}

	public boolean isZooming() {
		return mZoomingFlag;
	}

	public void setVideoMaxFlag(boolean videoMaxFlag) {
		mVideoMaxFlag = videoMaxFlag;
	}

	public boolean isVideoMax() {
		return mVideoMaxFlag;
	}

	/**
	 * 指でページを送れる状態か
	 */
	public boolean isScrollable() {
		return !mFixFlag && !mZoomingFlag && !mVideoMaxFlag;
	}

	/**
	 * メモを付けられる状態か（ページが画面にぴったり表示され、ドラッグ中でない）
	 */
	public boolean isMemocheck() {
		int width = getWidth();
		// A zero width means the view is not laid out yet and counts as aligned; otherwise the
		// scroll must rest exactly on a page boundary, e.g. with width 800 a scrollX of 1600
		// passes and 1650 does not.
		return !mDragging && (width == 0 || getScrollX() % width == 0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// This runs before the children and before the scrollable check, so drag state is tracked
		// even while scrolling is blocked.
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
					mDragging = true;
				}
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false leaves the whole gesture to the child views while scrolling is blocked.
		if (!isScrollable()) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isScrollable()) {
			return false;
		}
		return super.onTouchEvent(ev);
	}
}
