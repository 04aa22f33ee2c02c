/*
 * Stand-in for the SimpleSideDrawer library (com.navdrawer), which no registry here serves: only the
 * members the app calls. The drawer takes over the activity's content view and lays it above two
 * "behind" views (the left and the right side menu), each inflated from a layout id. Opening a side
 * shows its menu and moves the content aside by the menu's width; a tap on the moved content, or a
 * close call, moves it back. findViewById on the drawer finds views of the content and of both menus.
 */
package com.navdrawer;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SimpleSideDrawer extends FrameLayout {

    private static final int CLOSED = 0;
    private static final int LEFT_OPENED = -1;
    private static final int RIGHT_OPENED = 1;

    /** A side menu takes this share of the drawer's width, and at most MAX_BEHIND_WIDTH_DP. */
    private static final float BEHIND_WIDTH_RATIO = 0.8f;
    private static final int MAX_BEHIND_WIDTH_DP = 320;

    private final FrameLayout mLeftBehind;
    private final FrameLayout mRightBehind;
    private final FrameLayout mAbove;
    private int mOpenedSide = CLOSED;
    private int mBehindWidth;

    public SimpleSideDrawer(Activity act) {
        super(act);
        mLeftBehind = new FrameLayout(act);
        mRightBehind = new FrameLayout(act);
        mAbove = new FrameLayout(act);
        mLeftBehind.setVisibility(View.GONE);
        mRightBehind.setVisibility(View.GONE);
        addView(mLeftBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        addView(mRightBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The content frame is looked up on the decor view: an activity may route its own
        // findViewById through this drawer, which does not exist yet while it is being built.
        ViewGroup content = (ViewGroup) act.getWindow().getDecorView().findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            content.removeViewAt(0);
            mAbove.addView(child, params);
        }
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflates the left side menu from a layout, replacing an earlier one. */
    public View setLeftBehindContentView(int layoutId) {
        return setBehindContentView(mLeftBehind, layoutId);
    }

    /** Inflates the right side menu from a layout, replacing an earlier one. */
    public View setRightBehindContentView(int layoutId) {
        return setBehindContentView(mRightBehind, layoutId);
    }

    public void openLeftSide() {
        setOpenedSide(LEFT_OPENED);
    }

    public void openRightSide() {
        setOpenedSide(RIGHT_OPENED);
    }

    public void closeLeftSide() {
        if (mOpenedSide == LEFT_OPENED) {
            setOpenedSide(CLOSED);
        }
    }

    public void closeRightSide() {
        if (mOpenedSide == RIGHT_OPENED) {
            setOpenedSide(CLOSED);
        }
    }

    /** Opens the left side when the drawer is closed; otherwise closes the opened side. */
    public void toggleLeftDrawer() {
        if (mOpenedSide == CLOSED) {
            openLeftSide();
        } else {
            closeOpenedSide();
        }
    }

    /** Opens the right side when the drawer is closed; otherwise closes the opened side. */
    public void toggleRightDrawer() {
        if (mOpenedSide == CLOSED) {
            openRightSide();
        } else {
            closeOpenedSide();
        }
    }

    public boolean isClosed() {
        return mOpenedSide == CLOSED;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int maxWidth = (int) (MAX_BEHIND_WIDTH_DP * getResources().getDisplayMetrics().density);
        mBehindWidth = Math.min((int) (width * BEHIND_WIDTH_RATIO), maxWidth);
        mLeftBehind.getLayoutParams().width = mBehindWidth;
        mRightBehind.getLayoutParams().width = mBehindWidth;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        moveAbove();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a side is open, a touch on the moved content goes to the drawer, not the content.
        if (mOpenedSide != CLOSED && ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnAbove(ev.getX())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mOpenedSide == CLOSED) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && isOnAbove(ev.getX())) {
            closeOpenedSide();
        }
        return true;
    }

    private View setBehindContentView(FrameLayout behind, int layoutId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, behind, true);
        return behind.getChildAt(0);
    }

    private void closeOpenedSide() {
        if (mOpenedSide == LEFT_OPENED) {
            closeLeftSide();
        } else if (mOpenedSide == RIGHT_OPENED) {
            closeRightSide();
        }
    }

    private void setOpenedSide(int side) {
        mOpenedSide = side;
        mLeftBehind.setVisibility(side == LEFT_OPENED ? View.VISIBLE : View.GONE);
        mRightBehind.setVisibility(side == RIGHT_OPENED ? View.VISIBLE : View.GONE);
        moveAbove();
        requestLayout();
    }

    /** Moves the content aside by the menu width (before the first layout, that layout does it). */
    private void moveAbove() {
        mAbove.setTranslationX(mOpenedSide * -mBehindWidth);
    }

    private boolean isOnAbove(float x) {
        float left = mAbove.getLeft() + mAbove.getTranslationX();
        return x >= left && x < left + mAbove.getWidth();
    }
}
