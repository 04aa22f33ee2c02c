/*
 * Builds a dialog around an inflated list layout: a title, optional header and footer areas, a
 * list, an empty-state area and optional left and right buttons, all looked up by id in one root
 * view. setListViewAdapter installs the adapter behind a footer container. addNewView later places
 * an extra view either in the empty-state area or in that footer, so an adapter must be set first.
 * show sizes the window to a square based on the screen's shorter side before displaying it, while
 * showHalfSize uses the full width and half the height.
 */
package jp.ralnovio.abook.abv.ui.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.launcher.android.R;

public class ABVListDialog extends Dialog{
	/**
	 * Root of the inflated layout; every lookup by id in this class goes through it.
	 */
	private View mRoot;

	/**
	 * Last view that addNewView put into the list footer, kept so the next call can remove it and
	 * only one stays.
	 */
	private View mAddedView = null;
	/**
	 * Footer container added to the list by setListViewAdapter; addNewView fills it.
	 */
	private LinearLayout mListFooterLayout;
	private ListAdapter mAdapter = null;
	public TextView titleView;
	
	public ABVListDialog(Context context) 
	{
		super(context);
		// The context is cast to Activity to get its inflater, so callers must pass an Activity.
		mRoot = ((Activity)context).getLayoutInflater().inflate(R.layout.list_dialog, null);
		setCanceledOnTouchOutside(true);
		// Android requires window features to be requested before setContentView and throws if
		// they are not.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		titleView = (TextView) mRoot.findViewById(R.id.popup_title);
		mListFooterLayout = new LinearLayout(context);
		setContentView(mRoot);
	}
	
	public ABVListDialog(Activity context,String strTitle) {
		this(context);
		setTitle(strTitle);
	}
	
	public void setTitle(String strTitle) {
		setTitle(strTitle, 0);
	}
	
	/**
	 * A resId of 0 leaves the title's compound drawables unchanged; a nonzero id becomes the
	 * title's left icon.
	 */
	public void setTitle(String strTitle, int resId) {
		titleView.setText(strTitle);
		if (resId != 0)
		{
			titleView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
		}
	}
	
	public void setListViewAdapter(final ListAdapter adapter)
	{
		this.mAdapter = adapter;
		final ListView listView = getListView();
		// The footer is added before setAdapter, which older platform versions require; the list
		// then wraps the adapter, so its count includes the footer row.
		listView.addFooterView(mListFooterLayout);
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(true);
		// Posting defers the scroll to the top until the list has laid out its rows.
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(0);
			}
		});
	}
	
	public ListAdapter getListViewAdapter() 
	{
		return mAdapter;
	}
	
	public void setHeaderView(View view)
	{
		LinearLayout headerLayout =(LinearLayout) mRoot.findViewById(R.id.popup_header);
		headerLayout.addView(view);
		headerLayout.setVisibility(View.VISIBLE);
	}
	
	public void setFooterView(View view)
	{
		LinearLayout footerLayout =(LinearLayout) mRoot.findViewById(R.id.popup_footer);
		footerLayout.addView(view);
		footerLayout.setVisibility(View.VISIBLE);
	}
	
	public void setListEmptyText(String text)
	{
		TextView emptyTextView = (TextView) mRoot.findViewById(R.id.empty_list_item);
		emptyTextView.setText(text);
		// empty_layout, not the text view, becomes the empty view, and addNewView tests its
		// visibility to tell whether the list is empty.
		getListView().setEmptyView(mRoot.findViewById(R.id.empty_layout));
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
		getListView().setOnItemClickListener(onItemClickListener);
	}
	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener){
		getListView().setOnItemLongClickListener(onItemLongClickListener);
	}

	public void setLeftItemOnClickListener(String title, android.view.View.OnClickListener onClickListener)
	{
		LinearLayout leftButton = (LinearLayout) mRoot.findViewById(R.id.left_item);
		leftButton.setOnClickListener(onClickListener);
		leftButton.setVisibility(View.VISIBLE);
		TextView headerTitleView = (TextView) mRoot.findViewById(R.id.header_title);
		// The to_back resource is a format pattern whose placeholder receives title.
		headerTitleView.setText(String.format(getContext().getResources().getString(R.string.to_back), title));
	}
	
	public void setRightItemOnClickListener(int resId, View.OnClickListener onClickListener)
	{
		ImageButton button = (ImageButton) mRoot.findViewById(R.id.popup_right_image);
		// With a layout that lacks this button, the call does nothing.
		if(button != null) {
			button.setBackgroundResource(resId);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(onClickListener);
		}
	}
	
	public void setRightItemOnClickListener(String title, View.OnClickListener onClickListener)
	{
		Button button = (Button) mRoot.findViewById(R.id.popup_right_title);
		if(button != null) {
			button.setText(title);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(onClickListener);
		}
	}
	
	//지정된 id를 가진 listMenu를 반환합니다.
	public ListView getListView()
	{
		return(ListView) mRoot.findViewById(R.id.popup_list_menu);
	}
	
	public void addNewView(View newView)
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout emptyLayout = (LinearLayout) mRoot.findViewById(R.id.empty_layout);
		
		// A visible empty layout means the list has no items, so the new view replaces the
		// empty-state content; the adapter must be a BaseAdapter for the cast below.
		if (emptyLayout.getVisibility() == View.VISIBLE)
		{
			Logger.d("empty_layout is visible addNewView:count=" + emptyLayout.getChildCount());
			if (emptyLayout.getChildCount() > 0)
				Logger.d("empty_layout child " + emptyLayout.getChildAt(0));
			emptyLayout.removeAllViews();
			emptyLayout.addView(newView, params);
			((BaseAdapter)mAdapter).notifyDataSetChanged();
		}
		else
		{
			Logger.d("empty_layout is novisible addNewView:count=" + emptyLayout.getChildCount());
			// Removing the previous view keeps at most one added view in the footer.
			if (mAddedView != null)
				mListFooterLayout.removeView(mAddedView);
			
			mListFooterLayout.addView(newView, params);
			mAddedView = newView;
			final ListView listView = getListView();
			listView.post(new Runnable() {
				@Override
				public void run() {
					// The count includes the footer row, so count - 1 selects it; with 5 items
					// plus the footer, count is 6 and row 5 is shown.
					listView.setSelection(listView.getAdapter().getCount() - 1);
				}
			});
		}
	}

	@Override
	public void show()
	{	
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// The shorter screen side times 0.8 sets both width and height; on a 1080x1920 screen that
		// is 864, so the window is 864x864.
		int width = (dm.widthPixels > dm.heightPixels) ? (int)(0.8*dm.heightPixels) : (int)(0.8*dm.widthPixels);
		
		if (getWindow() != null)
		{
		    WindowManager.LayoutParams lp = getWindow().getAttributes();
		    lp.width = width;
		    lp.height = width;
		    getWindow().setAttributes(lp);
		    
    		Button leftButton = (Button) findViewById(R.id.popup_title_left);
    		if(leftButton != null){
    			// Integer division gives 864 / 5 = 172, so the left button is capped at 344 and
    			// the title below at 516.
    			leftButton.setMaxWidth((width / 5) * 2);
    		}
    		
		    titleView.setMaxWidth((width / 5) * 3);
		}
	    
	    super.show();
	} 
	
	public void showHalfSize()
	{
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// Uses the full screen width and half the height; for example, 1080x1920 gives a 1080x960
		// window.
		int width = dm.widthPixels;
		int height = (int)(0.5*dm.heightPixels);
		if (getWindow() != null)
		{
		    WindowManager.LayoutParams lp = getWindow().getAttributes();
		    lp.width = width;
		    lp.height = height;
		    getWindow().setAttributes(lp);
		}
	    super.show();
	}
	
	public void reload()
	{
		// Dismissing and showing again reapplies the square sizing from show, and notifying
		// afterwards redraws the rows from the adapter's current data.
		dismiss();
		show();
		
		if(mAdapter != null){
			((BaseAdapter)mAdapter).notifyDataSetChanged();
		}
	}
}
