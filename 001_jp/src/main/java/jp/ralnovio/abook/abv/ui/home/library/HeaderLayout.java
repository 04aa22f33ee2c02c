/*
 * Inflates a menu header layout into this FrameLayout, pins its inner frame to the bottom, and
 * gives callers a view-mode radio group and a count label. View-mode numbers 1 to 3 map to the
 * thumb, panel and list buttons. Pull and release calls forward to overridable hooks that do
 * nothing here. setHeight resizes this view, and getContentSize reports the inner frame's laid-out
 * height.
 */
package jp.ralnovio.abook.abv.ui.home.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.launcher.android.R;

public class HeaderLayout extends FrameLayout {

    // Private
    private FrameLayout mInnerLayout;

    // Constructor
    public HeaderLayout(Context context) {
        super(context);
        init(context);
    }

    public HeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // Public Method
    public void checkedViewMode(final int viewMode) {
        // A view mode other than 1, 2 or 3 matches no case, so the current selection stays as it
        // is.
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.viewmode_segment_group);
        switch (viewMode) {
            case 1:
                radioGroup.check(R.id.view_mode_thumb);
                break;

            case 2:
                radioGroup.check(R.id.view_mode_panel);
                break;

            case 3:
                radioGroup.check(R.id.view_mode_list);
                break;
        }
    }

    public void setViewModeGroupVisibility(int visibility)
    {
        View radioGroup = findViewById(R.id.viewmode_segment_group);
        radioGroup.setVisibility(visibility);
    }

    public void setContentCount(int count)
    {
        TextView countView = (TextView)findViewById(R.id.content_count);
        countView.setVisibility(View.VISIBLE);
        // Joining with an empty string turns the int into its decimal text, so 12 becomes "12";
        // the label is made visible on each call.
        countView.setText("" + count);
    }

    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.viewmode_segment_group);
        if (radioGroup != null) {
            // clearCheck runs before the listener is attached, so clearing the selection does not
            // reach the new listener.
            radioGroup.clearCheck();
            radioGroup.setOnCheckedChangeListener(listener);
        }
    }

    // Private Method
    private void init(Context context) {
        Logger.d("HeaderLayout", "init");
        // Inflating with this as the root adds the layout's views as children, which every later
        // findViewById call relies on.
        LayoutInflater.from(context).inflate(R.layout.hidden_menu_header, this);

        mInnerLayout = (FrameLayout) findViewById(R.id.fl_inner);
        if (mInnerLayout == null) {
            new Exception("mInnerLayout is null");
        }

        LayoutParams lp = (LayoutParams) mInnerLayout.getLayoutParams();
        // This writes into the inner frame's existing params, so the frame sits at the bottom when
        // the header is taller than it.
        lp.gravity = Gravity.BOTTOM;
    }

    protected void onPullImpl(float scrollY) {
    }

    /**
     * Being final, this leaves onPullImpl as the only way for subclasses to change pull behaviour.
     */
    public final void onPull(float scrollY) {
        onPullImpl(scrollY);
    }


    protected void releaseToRefreshImpl() {
    }

    public final void setHeight(int height) {
        Logger.d("HeaderLayout", "height=" + height);
        ViewGroup.LayoutParams lp = getLayoutParams();
        // This changes the params this view already holds, and requestLayout applies the new
        // height in the next layout pass.
        lp.height = height;
        requestLayout();
    }

    public final void hideAllViews() {

    }

    public final void showInvisibleViews() {
    }

    public final void reset() {

    }

    public final void releaseToRefresh() {
        releaseToRefreshImpl();
    }

    public final int getContentSize() {
        // getHeight stays zero until the inner frame has been laid out.
        return mInnerLayout.getHeight();
    }
}
