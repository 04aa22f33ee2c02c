/*
 * Vertical scroll view that lets a DashSpareboard veto touch interception, so a drag the board is
 * handling is not turned into scrolling.
 */
package jp.ralnovio.abook.abv.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import jp.ralnovio.abook.abv.ui.home.activity.DashSpareboard;

/**
 * 行のドラッグ＆ドロップで並べ替えられる縦スクロールです。タッチは先に mDashSpareBoard に渡し、
 * そちらがドラッグとして扱った（false を返した）間はスクロールしません。
 */
public class ABVReorderScrollView extends ScrollView {

    /**
     * Assigned from outside; while it is null the view behaves as a plain ScrollView.
     */
    public DashSpareboard mDashSpareBoard;

    public ABVReorderScrollView(Context context) {
        super(context);
    }

    public ABVReorderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ABVReorderScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // False keeps the event with the child views; only when the board returns true does
        // ScrollView's own interception decide.
        if (mDashSpareBoard != null && !mDashSpareBoard.onInterceptTouchEvent(this, ev)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
