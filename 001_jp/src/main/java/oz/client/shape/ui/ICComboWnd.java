/*
 * A combo-box input component that shows a list of strings in a popup dialog, one row per item
 * with a radio button. Callers fill the list with addComponentText and then addComponentTextFlush,
 * which must happen before onComboTouch, because the adapter reads m_selectData. Taps change only
 * a staged index, m_newSelectedIndex. Confirm, Enter, Tab, prev/next or auto-close copy it into
 * m_selectedIndex and report it through nativeOnSelchange, while Escape and Cancel restore it.
 * closeInputComponentDialog dismisses the popup and clears mPopupDlg, so the next touch can build
 * a fresh one.
 */
package oz.client.shape.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import oz.main.OZPageView;
import oz.main.OZStorage;
import oz.util.OZButton;

public class ICComboWnd extends OZInputComponent
{
	int m_height, m_width;
	/**
	 * Non-null only while this component's popup is open; onComboTouch builds a new dialog only
	 * when it is null.
	 */
	Dialog mPopupDlg;
	/**
	 * Staged selection that the radio buttons display, where -1 means no item; it reaches
	 * m_selectedIndex only when a commit path runs.
	 */
	int m_newSelectedIndex;
	boolean m_isAllowedEmpty, m_isLeft;
	private static final int ID_BTN_EMPTY = 3000001;
	
	/**
	 * Collects texts between addComponentText calls; the flush turns it into m_selectData and
	 * resets it to null.
	 */
	ArrayList data = null;
	String m_text = "";
	String [] m_selectData;

	/** 현재 선택된 항목의 Index */
	int m_selectedIndex;
	
	ListView lv;
	
	public ICComboWnd(Context context) {
		super(context,55);
		setBackgroundColor(Color.TRANSPARENT);
		data = null;
	}
	
	protected void setAllowedEmpty(boolean allow)
	{
		m_isAllowedEmpty = allow;
	}
	protected void setComponentGravity(int gravity){
		super.setComponentTextGravity(gravity);
	}
	protected void addComponentText(String text) {

		if (data == null) 
			data = new ArrayList();
		
		data.add(text);
	}

	/**
	 * For example, adding "A" and "B" and then flushing gives {"A","B"}; flushing with nothing
	 * added gives a single empty-string item, so the list still has one row.
	 */
	protected void addComponentTextFlush() {
		try {
			if (data == null) {
				m_selectData = new String[1];
				m_selectData[0] = "";
			} else {
				m_selectData = (String[])(data.toArray(new String[0]));
			}
			// Reset so the next batch of addComponentText calls starts a new list instead of
			// appending to the old items.
			data = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Setting both indexes leaves no pending change, so a later commit flags isUpdateValue only
	 * when the user actually picks something different.
	 */
	protected void setComponentSelectIndex(int index) {
		m_selectedIndex = index;
		m_newSelectedIndex = m_selectedIndex;
	}

	public native void nativeOnSelchange(int selIndex);

	@Override
	public void nativeOnKillFocus() {
		if(getOpenDialogComponent() == this){
			closeInputComponentDialog();
		}
	}
	
	/**
	 * Touch-tracking state shared by every row, because only one row is touched at a time.
	 */
	boolean m_isMoved;
	float m_moveX, m_moveY;
	/**
	 * Builds a new row for each position and never reuses convertView; both the text and the radio
	 * carry the position as their view id, which toggle and checkRadioButton read as the item
	 * index.
	 */
	class ItemsAdapter extends BaseAdapter
	{
		String [] items;
		public ItemsAdapter(Context context, String [] items) {
			super();
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Background of the most recently built TextView, overwritten on each getView call; it is
		 * used to restore a row's highlight.
		 */
		Drawable __draw;
		/**
		 * Updates the staged index and radios, removes the highlight, then lets OnSelectListItem
		 * decide whether to commit and close.
		 */
		final void actionUp(View v) {
			
			toggle(v);
			((ViewGroup) v.getParent()).setBackgroundDrawable(__draw);
			int idx = ((TextView) v).getId();
			OnSelectListItem(idx);
		}
		
		/**
		 * DOWN records the start point and highlights the row after 150 ms. MOVE beyond 5 px on
		 * either axis marks a drag. UP after 150 ms either only restores the background (drag) or
		 * selects the row, and CANCEL restores the background. For example, DOWN at (10,10) then
		 * MOVE to (17,10) gives |7| > 5, so the UP does not select.
		 */
		final void setTouch(final View v, MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				m_moveX = e.getX();
				m_moveY = e.getY();
				
				postDelayed(new Runnable() {
					public void run()
					{
						((View)v.getParent()).setBackgroundColor(0xff3399ff);
					}
				}, 150);
				m_isMoved = false;
			}else if(e.getAction() == MotionEvent.ACTION_UP){
				// The flag is captured now because a later DOWN could reset m_isMoved before the
				// delayed runnable runs.
				final boolean moved = m_isMoved;
				postDelayed(new Runnable() {
					public void run()
					{
						if(moved)
							((View) v.getParent()).setBackgroundDrawable(__draw);
						else
							actionUp(v);
					}
				}, 150);
			}else if(e.getAction() == MotionEvent.ACTION_MOVE){
				if(Math.abs(e.getX()-m_moveX) > 5 || Math.abs(e.getY()-m_moveY) > 5)
					m_isMoved = true;
			}else if(e.getAction() == MotionEvent.ACTION_CANCEL){
				postDelayed(new Runnable() {
					public void run()
					{
						((View) v.getParent()).setBackgroundDrawable(__draw);
					}
				}, 150);
			}
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			LinearLayout linear = new LinearLayout(getContext());
			linear.setPadding(OZStorage.padding_10, 0, OZStorage.padding_10, 0);
			linear.setOrientation(LinearLayout.HORIZONTAL);
			
			TextView txt = new TextView(getContext());
			txt.setGravity(Gravity.CENTER_VERTICAL);
			txt.setText(items[position]);
			
			// Weight 1 makes the text take the width left after the wrap-content radio on the
			// right.
			linear.addView(txt, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			txt.setTextColor(Color.BLACK);
			txt.setId(position);
			txt.setSingleLine(false);
			txt.setGravity(Gravity.CENTER_VERTICAL|getComponentGravity());
			
			RadioButton rb = new RadioButton(getContext());
			rb.setId(position);
			rb.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT); 
			linear.addView(rb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			
			__draw = txt.getBackground();
			
			txt.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event)
				{
					 setTouch(v, event);
					// Consuming DOWN is what makes the view receive the following MOVE and UP
					// events.
					return true;
				}
			});
			
			rb.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event)
				{
					setTouch(v, event);
					return true;
				}
			});
			
			// The checked state comes from the staged index, so rows rebuilt while scrolling show
			// the current pick.
			if(position==m_newSelectedIndex){
				rb.setChecked(true);
			}else{
				rb.setChecked(false);
			}
			
			return linear; 
		}
	};
	
	/**
	 * v is a row's text or radio. With empty allowed, tapping the staged item clears it; for
	 * example, with staged index 2, tapping row 2 gives -1 and an unchecked radio, and any other
	 * row sets the index to that row's id. The two parents up from v are the row and then the
	 * ListView, which is re-synced.
	 */
	public void toggle(View v) {
		RadioButton rb = null;
		if(v instanceof RadioButton) { 
			rb = (RadioButton) v;
			rb.setChecked(true);
		}
		
		// touching the already selected item clears the selection when empty is allowed
		if(m_isAllowedEmpty&&v.getId()==m_newSelectedIndex){

			m_newSelectedIndex = -1;
			
			if(rb!=null){
				rb.setChecked(false);
			}
		}else{
			m_newSelectedIndex = v.getId();
		}
		
		ViewParent linear = v.getParent().getParent();
		
		if(linear instanceof ListView) {
			checkRadioButton((ListView)linear);
		}
		
		if(m_newSelectedIndex==-1){
			if(initBtn!=null){
				// Posted so it runs after the current touch handling, which is after
				// OnSelectListItem has re-enabled the empty button; a cleared selection therefore
				// ends with the button disabled. The null check covers a dialog closed in between.
				post(new Runnable() {
					public void run()
					{
						if(mPopupDlg == null)
							return;
						mPopupDlg.findViewById(ID_BTN_EMPTY).setClickable(false);
						changeDrawable((OZButton)mPopupDlg.findViewById(ID_BTN_EMPTY), "resource/default_btn_empty_d@2x.png",m_isIconType);
					}
				});
			}
		}
	}
	
	private RadioButton findRadioBtn(View v)
	{
		ViewGroup g = (ViewGroup) v;
		RadioButton rb;
		
		int count = g.getChildCount();
		for(int i = 0; i < count; i++) {
		    View ctrl = g.getChildAt(i);
		    if(ctrl instanceof RadioButton) {
		        rb = (RadioButton) ctrl;
		        if(rb.isChecked())
		        	return rb;
		    }else{
		    	findRadioBtn(ctrl);
		    }
		}
		return null;
	}
	
	/**
	 * Walks the view tree recursively and leaves checked only the radio whose id equals the staged
	 * index. RadioButton is itself a TextView subclass, so its test must come first. A TextView is
	 * matched to the sibling radio with the same id, and any other child is cast to ViewGroup and
	 * walked.
	 */
	public void checkRadioButton(ViewGroup group)
	{
		RadioButton rb;
		
        int count = group.getChildCount();
        for(int i = 0; i<count; i++)
        {
            View ctrl = group.getChildAt(i);
            if(ctrl instanceof RadioButton) {
                rb = (RadioButton)ctrl;
                if(rb.isChecked()){
                	if(m_newSelectedIndex!=rb.getId()){
                		rb.setChecked(false);
                	}
                }
            } else if (ctrl instanceof TextView){
            	TextView tv = (TextView)ctrl;
            	for(int j = 0; j<count; j++)
            	{
            		View item = group.getChildAt(j);
            		if(item instanceof RadioButton) {
            			RadioButton radio = (RadioButton)item;
            			if(tv.getId()==radio.getId()){
            				if(m_newSelectedIndex != radio.getId()){
	            				if(radio.isChecked()){
	            					radio.setChecked(false);
	            				}
            				}else{
            					radio.setChecked(true);
            				}
            			}
            		}
            	}
            } else{
                checkRadioButton((ViewGroup)ctrl);
            }
        }               

    }
	/**
	 * Commit path for the Confirm button. isUpdateValue is raised only on a real change, but
	 * native code is notified and the value redrawn either way.
	 */
	final void confirm()
	{	
		if (m_newSelectedIndex != m_selectedIndex) {
			isUpdateValue = true;
		} 
		 
		m_selectedIndex = m_newSelectedIndex;
		nativeOnSelchange(m_newSelectedIndex);
		UpdateValue();
		endIgnoreScrollEvent();
		closeInputComponentDialog();
	}
	/**
	 * Closes at once when auto-close is set, or when the dialog has no Confirm button, which is
	 * the exact negation of the condition that adds it in onComboTouch. Here isUpdateValue is set
	 * even if the index did not change.
	 */
	final void OnSelectListItem(int idx)
	{
		if(isAutoCloseAtItemClick() || (!isEnablePrevNext() && !m_isAllowedEmpty && !hasTooltip())){
			m_selectedIndex = m_newSelectedIndex;
			isUpdateValue = true;
			nativeOnSelchange(m_selectedIndex);
			UpdateValue();
			endIgnoreScrollEvent();
			closeInputComponentDialog();
		}
		if(m_isAllowedEmpty){
			// initBtn exists only when empty is allowed, and a row tap makes clearing possible
			// again.
			initBtn.setClickable(true);
			changeDrawable(initBtn, "resource/default_btn_empty@2x.png", m_isIconType);
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		if (mPopupDlg != null) {
			// Values 1 and 2 are Configuration.ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE.
			if (newConfig.orientation == 2||newConfig.orientation == 1) {
				if(hasTooltip())
						onDialogChangeOrientation(mPopupDlg);
	        }
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected boolean OnTabKeyPress(KeyEvent key)
	{
		// Shift+Tab commits and moves to the previous component, and plain Tab moves to the next
		// one.
		boolean isShiftPressed = key.isShiftPressed();
		if (m_newSelectedIndex != m_selectedIndex) {
			isUpdateValue = true;
		}
		m_selectedIndex = m_newSelectedIndex;
		nativeOnSelchange(m_newSelectedIndex);
		UpdateValue();
		showPrevNextComp(isShiftPressed?getPrevCompId():getNextCompId(), isShiftPressed);
		closeInputComponentDialog();
		return true;
	}
	@Override
	protected boolean OnEnterKeyPress(KeyEvent key)
	{
		if (m_newSelectedIndex != m_selectedIndex) {
			isUpdateValue = true;
		}
		m_selectedIndex = m_newSelectedIndex;
		nativeOnSelchange(m_newSelectedIndex);
		UpdateValue();
		endIgnoreScrollEvent();
		closeInputComponentDialog();
		return true;
	}
	
	@Override
	protected boolean OnESCKeyPress(KeyEvent key)
	{
		// Discards the staged pick; the Cancel button reuses this with a null key, which is safe
		// because key is never read.
		m_newSelectedIndex = m_selectedIndex;
		UpdateValue();
		endIgnoreScrollEvent();
		closeInputComponentDialog();
		return true;
	}
	@Override
	protected boolean OnDelKeyPress(KeyEvent key)
	{
		// Returning false when empty is not allowed leaves the key unconsumed; this path expects
		// the popup to be open, since mPopupDlg is dereferenced.
		if(m_isAllowedEmpty){
			
			RadioButton current = getCheckedRadioBtn(lv);
			if(current!=null){
				current.setChecked(false);	
			}
			m_newSelectedIndex = -1;
			
			View btnEmpty = mPopupDlg.findViewById(ID_BTN_EMPTY);
			if(btnEmpty!=null){
				btnEmpty.setClickable(false);
				changeDrawable((OZButton)btnEmpty, "resource/default_btn_empty_d@2x.png",m_isIconType);	
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}
	
	public void onComboTouch(OZPageView pageView)
	{
		if (getComponentEnabled())
		{
			// Only one popup may be open across components, so another component's dialog is
			// closed first.
			if (mPopupDlg == null && ableOpenInputComponentDialog() && pageView != null) {
				if (getOpenDialogComponent() != null) {
					getOpenDialogComponent().closeInputComponentDialog();
				}
				nativeOnFocus(true);
				
				// Gaining focus may disable or hide the component, in which case focus is dropped
				// and no dialog opens.
				if (isStatus(new int[]{STATUS_DISABLE, STATUS_INVISIBLE})) {
					nativeOnFocus(false);
					closeInputComponentDialog();
					return;
				}
				openInputComponentDialog(this);
				
				lv = new ListView(getContext());
				
				BaseAdapter adapter = new ItemsAdapter(getContext(), m_selectData);
				lv.setAdapter(adapter);
				lv.setBackgroundColor(Color.WHITE);
				
				lv.setScrollingCacheEnabled(false);
				ColorDrawable myColor = new ColorDrawable(Color.GRAY);
				lv.setDivider(myColor);
				lv.setDividerHeight(1);

				// Scrolls the list so the staged item is in view.
				lv.setSelection(m_newSelectedIndex);

				final OZInputComponentDialogBuilder builder = (new OZInputComponentDialogBuilder(this,getContext()));
				builder.setUseCustomView(true);

				builder.setTitle(getTooltip_2());
				builder.setMinWidth(OZStorage.DpToPx(getContext(), 550.0f,true,true,true));
				
				builder.addView(lv, 12000);
				
				if (m_isAllowedEmpty) {
					// The empty button starts enabled only when a committed selection exists to
					// clear.
					if(m_selectedIndex!=-1){
						setEnableInitBtn(true);
					}else{
						setEnableInitBtn(false);
					}
					initBtn = getInitButton(!isEnableInitBtn());
					initBtn.setId(ID_BTN_EMPTY);
					// Clearing only stages -1; the value is committed later by Confirm, Enter, Tab
					// or prev/next.
					builder.addButton(initBtn,11230, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							RadioButton current = getCheckedRadioBtn(lv);
							if(current!=null){
								current.setChecked(false);	
							}
							m_newSelectedIndex = -1;
							initBtn.setClickable(false);
							changeDrawable(initBtn, "resource/default_btn_empty_d@2x.png",m_isIconType);
						}
					});
				}
				nativeFindPrevNextComponent();
				builder.addButton(getCancelButton(),11230, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						OnESCKeyPress(null) ;
					}
				});

				// A Confirm button is needed whenever taps do not close the dialog, which is why
				// the condition mirrors OnSelectListItem.
				if(!isAutoCloseAtItemClick() && (isEnablePrevNext()||m_isAllowedEmpty||hasTooltip())) {
					builder.addButton(getConfirmButton(),11230, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							confirm();
						}
					});
				}
				// Prev and Next commit exactly like Tab and then move focus in their direction.
				if (isEnablePrevNext()&&isShowPrevNextBtn()) {
					builder.addPrevNextButton(getPrevButton(),getNextButton(),11210,11210,
											  new DialogInterface.OnClickListener() 
											  {
												public void onClick(DialogInterface dialog, int which) 
												{
													if (m_newSelectedIndex != m_selectedIndex) {
														isUpdateValue = true;
													}
													m_selectedIndex = m_newSelectedIndex;
													nativeOnSelchange(m_newSelectedIndex);
													UpdateValue();
													showPrevNextComp(getPrevCompId(), true);
													closeInputComponentDialog();
												}
											  },
											  new DialogInterface.OnClickListener() 
								 			  {
												public void onClick(DialogInterface dialog, int which) 
												{
													if (m_newSelectedIndex != m_selectedIndex) {
														isUpdateValue = true;
													}
													m_selectedIndex = m_newSelectedIndex;
													nativeOnSelchange(m_newSelectedIndex);
													UpdateValue();
													showPrevNextComp(getNextCompId(), false);
													closeInputComponentDialog();
												}
											  }
									 );
				}
				mPopupDlg = builder.create();
				// Back or outside dismissal closes without committing, so the staged index is left
				// as it was.
				mPopupDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						closeInputComponentDialog();
					  }
				});
				mPopupDlg.show();
				onDialogChangeOrientation(mPopupDlg);
				
			}else if (isInputRender() && ableOpenInputComponentDialog() == false) {
				if (getOpenDialogComponent() != this) {
					onCloseInputComponent(false);
				}
			}
		}
		// Also runs after the disabled or invisible early return, so the component never stays in
		// an open status without a dialog.
		if (mPopupDlg == null) {
			setStatus(STATUS_NONE);
		}
	}
	@Override
	public void removeFromParent()
	{
		super.removeFromParent();
		data = null;
	}
	boolean isFirst = true;
	@Override
	protected void Open()
	{
		super.Open();
		// When a soft keyboard is up, it is removed and scroll events are ignored, and the popup
		// opens 200 ms later.
		if (isOpenKeyboard()) {
			removeKeyboardByDummy();
			beginIgnoreScrollEvent();
			postDelayed(new Runnable() {
				public void run()
				{
					onComboTouch(getPageView());
				}
			}, 200);
		}else{
			onComboTouch(getPageView());
		}
	}
	@Override
	protected void closeInputComponentDialog()
	{
		// Clearing the field is what allows onComboTouch to open a new popup later.
		if (mPopupDlg != null) {
			mPopupDlg.dismiss();
			mPopupDlg = null;
		}
		super.closeInputComponentDialog();
	}
}
