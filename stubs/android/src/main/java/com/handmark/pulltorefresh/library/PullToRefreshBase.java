/*
 * Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh.library), which no registry
 * here serves, written from what the app calls: a view under a header line. A downward drag that
 * starts while the view is at its top shows the header (the pull label, and the release label
 * once the drag is long enough); letting go there shows the refreshing label and calls the
 * OnRefreshListener, and onRefreshComplete() hides the header. getLoadingLayoutProxy() sets the
 * labels; the last-updated label shows on a second line.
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

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final Labels labels = new Labels();
    private final TextView header;
    private OnRefreshListener<T> listener;
    private boolean refreshing;
    private float downY = Float.NaN;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setVisibility(GONE);
        addView(header, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** True while the view shows its start, so a pull may begin. */
    abstract boolean atTop();

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    public final Labels getLoadingLayoutProxy() {
        return labels;
    }

    public final void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pulled(ev) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float pulled = pulled(ev);
        if (Float.isNaN(pulled)) {
            return false;
        }
        // the header follows half the finger's way; a pull of 64dp refreshes
        boolean enough = pulled / 2 >= 64 * getResources().getDisplayMetrics().density;
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            header.setVisibility(pulled > 0 ? VISIBLE : GONE);
            labels.show(enough ? labels.release : labels.pull);
        } else if (action == MotionEvent.ACTION_UP && enough) {
            refreshing = true;
            labels.show(labels.refreshing);
            if (listener != null) {
                listener.onRefresh(this);
            }
        } else if (action != MotionEvent.ACTION_DOWN) {
            header.setVisibility(GONE);
        }
        return true;
    }

    /** How far down the finger went since a down at the top; NaN when no pull is on. */
    private float pulled(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downY = refreshing || !atTop() ? Float.NaN : ev.getY();
        }
        float pulled = ev.getY() - downY;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            downY = Float.NaN;
        }
        return pulled;
    }

    /** The header's texts. */
    public final class Labels {
        CharSequence pull = "pull to refresh";
        CharSequence release = "release to refresh";
        CharSequence refreshing = "refreshing";
        private CharSequence shown = "";
        private CharSequence lastUpdated;

        public void setPullLabel(CharSequence label) { pull = label; }
        public void setReleaseLabel(CharSequence label) { release = label; }
        public void setRefreshingLabel(CharSequence label) { refreshing = label; }

        public void setLastUpdatedLabel(CharSequence label) {
            lastUpdated = label;
            show(shown);
        }

        void show(CharSequence label) {
            shown = label;
            header.setText(TextUtils.isEmpty(lastUpdated) ? label : label + "\n" + lastUpdated);
        }
    }
}
