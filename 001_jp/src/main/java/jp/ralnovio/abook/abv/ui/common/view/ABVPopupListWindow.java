/*
 * Shows a list inside a focusable PopupWindow that sizes itself to its content and closes on
 * outside touches, built from an inflated layout whose parts are looked up by id in one root view.
 * Callers fill the list from a string array, a string list or their own adapter, and can reveal
 * header, footer, title and side buttons. showAsDropDown marks the anchor pressed shortly after
 * showing and clears that state on dismiss. getWidestView measures adapter rows so a caller can
 * size the window to its widest item.
 */
package jp.ralnovio.abook.abv.ui.common.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * 해당 클래스는 모든 popup view에 대해서 통일된 ui를 가질 수 있도록 하기 위한 클래스 입니다.
 * 중복되어 사용되는 컴포넌트의 setter, getter 입니다.
 *  
 * */ 
public class ABVPopupListWindow extends PopupWindow{
	/**
	 * Kept so setRepresentNames can build ArrayAdapters after construction.
	 */
	private Context mContext;
	private View mRoot;
	/**
	 * Stays null until setTitle looks it up.
	 */
	public TextView titleView;
	
	public ABVPopupListWindow(Context context, int layoutID)
	{
		super(context);
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_dropshadow));
		setFocusable(true);
		setOutsideTouchable(true);
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		// The context is cast to Activity to get its inflater, so callers must pass an Activity.
		mRoot = ((Activity)context).getLayoutInflater().inflate(layoutID, null);
		mContext = context;
		setContentView(mRoot);
	}
	
	public ABVPopupListWindow(Context context)
	{
		// The default layout is popup_nohead_list; every setter except noTitleBar expects its ids
		// to exist in the chosen layout.
		this(context, R.layout.popup_nohead_list);
	}
	
	/**
	 * 제목이 들어간 listWindow 생성한다. 
	 */
	public ABVPopupListWindow(Activity context,String strTitle)
	{
		this(context);
		setTitle(strTitle);		
	}
	
	public View findViewById(int id) {
		return mRoot.findViewById(id);
	}
	
	public void setTitle(String strTitle) {
		titleView = (TextView) mRoot.findViewById(R.id.popup_title);
		titleView.setText(strTitle);
	}
	
	public View getToolbarView() {
		return mRoot.findViewById(R.id.toolbar);
	}
	
	public void noTitleBar() {
		View titleBar = mRoot.findViewById(R.id.toolbar);
		if (titleBar != null)
			titleBar.setVisibility(View.GONE);
	}
	
	public void setRepresentNames(String[] listItems)
	{
		// Each item is shown with item_popup_list_simple, and the new adapter replaces any
		// previous one.
		ArrayAdapter<String> adapter= new ArrayAdapter<String>(mContext, R.layout.item_popup_list_simple, listItems);		
		setListViewAdapter(adapter);
	}
	
	public void setRepresentNames(List<String> listItems)
	{
		ArrayAdapter<String> adapter= new ArrayAdapter<String>(mContext, R.layout.item_popup_list_simple, listItems);		
		setListViewAdapter(adapter);
	}
	
	public void setListViewAdapter(ListAdapter adapter)
	{
		ListView listView = getListView();
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(true);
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
		ListView listView = getListView();
		// Here the text view itself is the empty view, shown in place of the list while the
		// adapter has no items.
		listView.setEmptyView(emptyTextView);
		emptyTextView.setText(text);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
		getListView().setOnItemClickListener(onItemClickListener);
	}
	
	public void setLeftItemOnClickListener(String title,View.OnClickListener onClickListener)
	{
		Button leftButton = (Button) mRoot.findViewById(R.id.popup_title_left);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setText(title);
		leftButton.setOnClickListener(onClickListener);
	}
	
	public void setRightItemOnClickListener(String title, View.OnClickListener onClickListener)
	{
		Button button = (Button) mRoot.findViewById(R.id.popup_right_title);
		button.setText(title);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(onClickListener);
	}
	
	//지정된 id를 가진 listMenu를 반환합니다.
	public ListView getListView()
	{
		return (ListView) mRoot.findViewById(R.id.popup_list_menu);
	}

	@Override
	public void showAsDropDown(final View anchor, int xoff, int yoff) {
		setPressedAnchor(anchor);
		setDismissListiner(anchor);
		super.showAsDropDown(anchor, xoff, yoff);
	} 
	
	private void setPressedAnchor(final View anchor) {
		// The pressed state is set 200 ms after this call rather than at once, so the anchor looks
		// held while the popup is open.
		anchor.postDelayed(new Runnable() {
			@Override
			public void run() {
				anchor.setPressed(true);
			}
		}, 200);
	}
	
	private void setDismissListiner(final View anchor) {
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// Only Button and ImageButton anchors are unpressed on dismiss; other anchor types
				// keep the pressed state set earlier.
				if (anchor instanceof Button || anchor instanceof ImageButton) 
					anchor.setPressed(false);
			}
		});
	}
	
	/**
	 * View의 정확한 사이즈를 가져오기 위해 measure를 호출하고<br/>
	 * 항목중 제일 큰값을 return한다.<br/> 
	 * 이때, 항목은 adapter에 의해 만들어 진다.
	 */
	public static int getWidestView(Context ctx, Adapter adapter) {
		// Returns 0 when the adapter has no items.
		int maxWidth = 0, itemWidth = 0;
		View view = null;
		FrameLayout fakeParent = new FrameLayout(ctx);

		for (int i = 0, count = adapter.getCount(); i < count; i++) {
			// The previous row is passed back as the convert view so the adapter can reuse one
			// view; fakeParent supplies a parent for layout params without attaching anything to
			// the screen.
			view = adapter.getView(i, view, fakeParent);
			// UNSPECIFIED lets each row take its natural width; rows 120, 300 and 180 pixels wide
			// give a result of 300.
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

			itemWidth = view.getMeasuredWidth();
			if (itemWidth > maxWidth)
				maxWidth = itemWidth;
		}
		
		return maxWidth;
	}
}
