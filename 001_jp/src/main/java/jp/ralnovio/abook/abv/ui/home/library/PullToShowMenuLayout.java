/*
 * Stacks a hidden HeaderLayout above a list view and sets its height from vertical drags.
 * onInterceptTouchEvent records where a gesture starts and takes over once startDragIfPulled sees
 * a pull past the touch slop while the list is at its top. onTouchEvent then sizes the menu to the
 * drag and, on release, settles it open or closed through setMenuShown, while mInitialY,
 * mIsBeingDragged, mMenuShown and mPullHeight carry the gesture between these calls. Touch
 * handling does nothing until setHeaderLayout has attached a menu to this layout.
 */
package jp.ralnovio.abook.abv.ui.home.library;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

/**
 * 一覧（ListView / GridView）の上に隠しメニュー（HeaderLayout：表示モード切替と件数）を持つレイアウト。
 * 一覧の先頭で下へ引っ張るとメニューが現れ、半分以上引いて離すと開いたままになる。
 * 開いているときに一覧の先頭で上へ引くと閉じる。onRefreshComplete で閉じた状態に戻る。
 *
 * @param <T> 引っ張る対象の一覧ビュー
 */
public abstract class PullToShowMenuLayout<T extends AbsListView> extends LinearLayout {

	private final T mPullableView;
	private HeaderLayout mHeaderLayout;
	private final int mTouchSlop;
	private float mInitialY;
	private boolean mIsBeingDragged;
	private boolean mMenuShown;
	/** ドラッグ中のメニューの高さ */
	private int mPullHeight;

	public PullToShowMenuLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// This runs inside the base constructor, before subclass fields are initialised, so
		// implementations must not depend on their own fields.
		mPullableView = createPullableView(context);
		// Zero height with weight 1 lets the list fill whatever height the menu leaves.
		addView(mPullableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	/**
	 * 引っ張る対象の一覧ビューを作ります。
	 */
	protected abstract T createPullableView(Context context);

	public T getPullableView() {
		return mPullableView;
	}

	/**
	 * 隠しメニューを一覧の上に置きます。一つのメニューをリストとグリッドで使い回すため、
	 * 他の親に付いていれば外してから付けます。
	 */
	public void setHeaderLayout(HeaderLayout headerLayout) {
		// Reattaching a menu that is already here is skipped; a view can have only one parent,
		// which is why the removals below come first.
		if (mHeaderLayout == headerLayout && headerLayout.getParent() == this) {
			return;
		}
		if (mHeaderLayout != null && mHeaderLayout.getParent() == this) {
			removeView(mHeaderLayout);
		}
		ViewGroup parent = (ViewGroup) headerLayout.getParent();
		if (parent != null) {
			parent.removeView(headerLayout);
		}
		mHeaderLayout = headerLayout;
		addView(headerLayout, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				mMenuShown ? LayoutParams.WRAP_CONTENT : 0));
	}

	/**
	 * 隠しメニューが開いているかどうか。
	 */
	public boolean isMenuShown() {
		return mMenuShown;
	}

	/**
	 * 引っ張りの操作を終え、隠しメニューを閉じます。
	 */
	public void onRefreshComplete() {
		mIsBeingDragged = false;
		setMenuShown(false);
	}

	private void setMenuShown(boolean shown) {
		mMenuShown = shown;
		if (mHeaderLayout != null && mHeaderLayout.getParent() == this) {
			mHeaderLayout.setHeight(shown ? LayoutParams.WRAP_CONTENT : 0);
			if (shown) {
				mHeaderLayout.releaseToRefresh();
			}
		}
	}

	/**
	 * 一覧が先頭まで表示されているか（空の一覧も含む）。
	 */
	private boolean isReadyForPull() {
		if (mPullableView.getCount() == 0 || mPullableView.getChildCount() == 0) {
			return true;
		}
		View first = mPullableView.getChildAt(0);
		return mPullableView.getFirstVisiblePosition() == 0 && first.getTop() >= mPullableView.getPaddingTop();
	}

	/**
	 * メニューの中身の高さ（高さ0で隠れている間も測る）。
	 */
	private int measureMenuHeight() {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		// An UNSPECIFIED height yields the menu's natural height even while its layout height is
		// 0; before layout, the screen width stands in for the width.
		mHeaderLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return mHeaderLayout.getMeasuredHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mHeaderLayout == null || mHeaderLayout.getParent() != this) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = ev.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				startDragIfPulled(ev.getY() - mInitialY);
			}
			break;
		default:
			break;
		}
		// Returning true from the first qualifying move takes the rest of the gesture away from
		// the list.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mHeaderLayout == null || mHeaderLayout.getParent() != this) {
			return false;
		}
		float dy = ev.getY() - mInitialY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// 子ビューが受け取らなかったタッチもここで引っ張りとして扱う
			mInitialY = ev.getY();
			mIsBeingDragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				startDragIfPulled(dy);
			}
			if (mIsBeingDragged) {
				int full = measureMenuHeight();
				int base = mMenuShown ? full : 0;
				// The height is clamped to 0..full; with full 120, a closed menu dragged down 50
				// gives 50, and an open one dragged up 30 gives 90.
				mPullHeight = Math.max(0, Math.min(full, base + (int) dy));
				mHeaderLayout.setHeight(mPullHeight);
				mHeaderLayout.onPull(mPullHeight);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				// On release with full 120, a pull of 60 stays open (120 >= 120) and a pull of 59
				// closes.
				mIsBeingDragged = false;
				// 半分以上引き出していれば開いたまま、それ未満なら閉じる
				setMenuShown(mPullHeight * 2 >= measureMenuHeight());
			}
			return true;
		default:
			return true;
		}
	}

	private void startDragIfPulled(float dy) {
		if (!isReadyForPull()) {
			return;
		}
		// Only a pull that would change the state counts: downward beyond the slop when closed, or
		// upward beyond it when open.
		if ((!mMenuShown && dy > mTouchSlop) || (mMenuShown && dy < -mTouchSlop)) {
			mIsBeingDragged = true;
			// The starting height matches the menu's current state, so the drag continues from
			// where the menu is.
			mPullHeight = mMenuShown ? measureMenuHeight() : 0;
		}
	}
}
