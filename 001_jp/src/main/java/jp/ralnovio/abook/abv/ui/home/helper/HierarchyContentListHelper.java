/*
 * Base for content lists navigated through a hierarchy: it owns the stack of opened levels and a
 * row of breadcrumb buttons, and lays both out with the content list in one vertical layout.
 * Subclasses fill the stack and implement push, pop, naming and child lookup. Clicking a
 * breadcrumb works out from its level how many entries to pop and calls popList. Levels count from
 * 1 at the root, so a crumb's level is its stack position plus one.
 */
package jp.ralnovio.abook.abv.ui.home.helper;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.view.BreadCrumbButton;

public abstract class HierarchyContentListHelper<StackObject> extends ContentListHelper implements View.OnClickListener {

    private final int MP = ViewGroup.LayoutParams.MATCH_PARENT;
    private final int WP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Assigned by subclass constructors; it must be set before addBreadCrumbs(String) or
     * getStackSize is called.
     */
    protected Stack<StackObject> stack;

    private LinearLayout mHierarchyContentLayout = null;

    /**
     * パンくずをセットするレイアウト
     */
    private LinearLayout mBreadCrumbsLayout = null;

    /**
     * コンテンツ一覧のビュー
     */
    private ViewGroup mContentListView = null;

    private HorizontalScrollView panList;

    /**
     * Kept in the same order as the buttons in mBreadCrumbsLayout, so its last element is the
     * deepest crumb.
     */
    protected ArrayList<BreadCrumbButton> breadCrumbList = null;

    public HierarchyContentListHelper(HomeUIActivity ui) {
        super(ui);

        mHierarchyContentLayout = new LinearLayout(ui);
        mHierarchyContentLayout.setOrientation(LinearLayout.VERTICAL);

        // 枠線つける
        View line = new View(ui);
        line.setBackgroundColor(Color.GRAY);
        mHierarchyContentLayout.addView(line, new LinearLayout.LayoutParams(MP, 1));

        // The inflated bar supplies the tree-list button, the horizontal scroll view and the inner
        // layout that receives breadcrumb buttons.
        LinearLayout actionBarPart = (LinearLayout) LayoutInflater.from(ui).inflate(R.layout.content_breadcrumb_layout, null);

        actionBarPart.findViewById(R.id.btn_show_list_view).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mAppActivity.showTreeList();
                    }
                }
        );
        panList = (HorizontalScrollView) actionBarPart.findViewById(R.id.bread_crumbs_scroll_view);
        mBreadCrumbsLayout = (LinearLayout) actionBarPart.findViewById(R.id.bread_crumbs_layout);

        breadCrumbList = new ArrayList<>();

        mHierarchyContentLayout.addView(actionBarPart, new LinearLayout.LayoutParams(MP, WP));
    }

    public abstract void pushList(StackObject object);

    public abstract void popList(int popIndex);

    public abstract String getPeekName();

    public abstract String getPrePeekName();

    public abstract List<StackObject> getChildList();

    public void addBreadCrumbs(String str) {
        addBreadCrumbs(str, stack.size() + 1);
    }

    public void addBreadCrumbs(String str, int level) {
        BreadCrumbButton breadCrumbButton = new BreadCrumbButton(mAppActivity, str);
        breadCrumbButton.level = level;
        breadCrumbList.add(breadCrumbButton);
        breadCrumbButton.setOnClickListener(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(WP, WP);
        mBreadCrumbsLayout.addView(breadCrumbButton, lp);

        // Scrolling to FOCUS_RIGHT keeps the deepest crumb in view.
        panList.post(new Runnable() { // View追加後にスクロールをする
            @Override
            public void run() {
                panList.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    protected void removeBreadCrumbs(View v) {
        mBreadCrumbsLayout.removeView(v);
        // Only BreadCrumbButton views are tracked in breadCrumbList; other views are only removed
        // from the layout.
        if (v instanceof BreadCrumbButton) {
            breadCrumbList.remove(v);
        }
    }

    @Override
    public ViewGroup getContentList() {
        // Any previously returned list view is detached from its parent before the new one is
        // added, so repeated calls do not stack list views.
        if (mContentListView != null) {
            ViewGroup p = (ViewGroup) mContentListView.getParent();
            if (p != null) {
                p.removeView(mContentListView);
            }
        }
        mContentListView = super.getContentList();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MP, 1);
        lp.weight = 1;
        // Index 0 places the list above the separator line and breadcrumb bar, and height 1 with
        // weight 1 lets it take the remaining vertical space.
        mHierarchyContentLayout.addView(mContentListView, 0, lp);
        return mHierarchyContentLayout;
    }

    @Override
    public void onClick(View v) {

        BreadCrumbButton breadCrumbButton = (BreadCrumbButton) v;
        // The pop count is the number of crumbs minus the clicked level: with three crumbs,
        // clicking level 1 pops 2, and clicking the last crumb pops nothing.
        int popIndex = mBreadCrumbsLayout.getChildCount() - breadCrumbButton.level;
        if (popIndex > 0) {
            popList(popIndex);
        }

    }

    public int getStackSize() {
        return stack.size();
    }
}
