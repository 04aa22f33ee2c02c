/*
 * Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh.library), which no registry
 * here serves: only the members the app calls. A vertical layout holds a header and the refreshable
 * view. When the view is at its top, a downward drag shows the header ("pull" label, then "release"
 * label past REFRESH_DISTANCE_DP); letting go there, or a setRefreshing() call, shows the
 * "refreshing" label and calls the OnRefreshListener. onRefreshComplete() hides the header again.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Called when a pull is let go past the refresh distance, or on setRefreshing(). */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    /** The pull moves the header by half the finger's way. */
    private static final float FRICTION = 2.0f;
    private static final int REFRESH_DISTANCE_DP = 64;

    private final LoadingLayout mHeaderLayout;
    private final T mRefreshableView;
    private final int mTouchSlop;
    private final int mRefreshDistance;
    private OnRefreshListener<T> mOnRefreshListener;
    private State mState = State.RESET;
    private boolean mIsBeingDragged;
    private float mInitialY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshDistance = (int) (REFRESH_DISTANCE_DP * getResources().getDisplayMetrics().density);

        mHeaderLayout = new LoadingLayout(context);
        mHeaderLayout.setVisibility(View.GONE);
        addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Creates the view this layout wraps. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the wrapped view shows its first item at the top, so a pull can start. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    /** The header's labels. */
    public final ILoadingLayout getLoadingLayoutProxy() {
        return mHeaderLayout;
    }

    public final boolean isRefreshing() {
        return mState == State.REFRESHING;
    }

    /** Refreshes as if a pull was let go: shows the refreshing header and calls the listener. */
    public final void setRefreshing() {
        if (mState == State.REFRESHING) {
            return;
        }
        setState(State.REFRESHING);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }

    /** Ends a refresh: the header is hidden. */
    public final void onRefreshComplete() {
        if (mState == State.REFRESHING) {
            setState(State.RESET);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mState == State.REFRESHING) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mIsBeingDragged = false;
            mInitialY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mIsBeingDragged && isReadyForPull() && ev.getY() - mInitialY > mTouchSlop) {
                mIsBeingDragged = true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mIsBeingDragged = false;
            break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mState == State.REFRESHING) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Reached only when no child took the touch (e.g. an empty list).
            mInitialY = ev.getY();
            return isReadyForPull();
        case MotionEvent.ACTION_MOVE:
            if (!mIsBeingDragged && isReadyForPull() && ev.getY() - mInitialY > mTouchSlop) {
                mIsBeingDragged = true;
            }
            if (mIsBeingDragged) {
                float distance = (ev.getY() - mInitialY) / FRICTION;
                setState(distance >= mRefreshDistance ? State.RELEASE_TO_REFRESH
                        : distance > 0 ? State.PULL_TO_REFRESH : State.RESET);
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mIsBeingDragged) {
                mIsBeingDragged = false;
                if (mState == State.RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    setRefreshing();
                } else {
                    setState(State.RESET);
                }
                return true;
            }
            break;
        }
        return false;
    }

    private void setState(State state) {
        mState = state;
        mHeaderLayout.show(state);
    }

    /** The header: the state's label and, below it, the last-updated label. */
    private static class LoadingLayout extends LinearLayout implements ILoadingLayout {
        private final TextView mHeaderText;
        private final TextView mSubHeaderText;
        private CharSequence mPullLabel = "Pull to refresh...";
        private CharSequence mReleaseLabel = "Release to refresh...";
        private CharSequence mRefreshingLabel = "Loading...";
        private State mState = State.RESET;

        LoadingLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            int padding = (int) (8 * getResources().getDisplayMetrics().density);
            setPadding(padding, padding, padding, padding);
            mHeaderText = new TextView(context);
            mSubHeaderText = new TextView(context);
            mSubHeaderText.setVisibility(View.GONE);
            addView(mHeaderText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(mSubHeaderText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        void show(State state) {
            mState = state;
            setVisibility(state == State.RESET ? View.GONE : View.VISIBLE);
            switch (state) {
            case PULL_TO_REFRESH:
                mHeaderText.setText(mPullLabel);
                break;
            case RELEASE_TO_REFRESH:
                mHeaderText.setText(mReleaseLabel);
                break;
            case REFRESHING:
                mHeaderText.setText(mRefreshingLabel);
                break;
            default:
                break;
            }
        }

        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            mSubHeaderText.setText(label);
            mSubHeaderText.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void setPullLabel(CharSequence pullLabel) {
            mPullLabel = pullLabel;
            show(mState);
        }

        @Override
        public void setRefreshingLabel(CharSequence refreshingLabel) {
            mRefreshingLabel = refreshingLabel;
            show(mState);
        }

        @Override
        public void setReleaseLabel(CharSequence releaseLabel) {
            mReleaseLabel = releaseLabel;
            show(mState);
        }
    }
}
