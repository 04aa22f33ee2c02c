/*
 * Draws a button-like input component that, when activated, opens a dialog listing text items and
 * reports the chosen index to native code. Item texts are collected with addComponentText and
 * turned into m_selectData by addComponentTextFlush. m_selectedIndex holds the committed choice,
 * and m_newSelectedIndex holds the pending choice edited while the dialog is open. onTouch either
 * steps on to the next component through native code or builds the list dialog with ItemsAdapter
 * and its buttons. Enter, Tab, confirm and OnSelectListItem commit the pending index through
 * nativeOnSelchange and UpdateValue, while Escape and Cancel revert it; when empty is allowed, -1
 * stands for no selection.
 */
package oz.client.shape.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import oz.main.OZPageView;
import oz.main.OZStorage;
import oz.util.OZButton;

public class ICToggleButtonWnd extends OZInputComponent {
    /**
     * Texts shown in the dialog list, one row per element, replaced on each addComponentTextFlush.
     */
    String[] m_selectData;
    /**
     * Committed selection; -1 means nothing selected, which the empty button and Delete key can
     * produce when empty is allowed.
     */
    int m_selectedIndex;
    /**
     * Pending selection while the dialog is open; it is copied into m_selectedIndex on commit and
     * reset from it on Escape or Cancel.
     */
    int m_newSelectedIndex;

    // item texts collected until flushed
    ArrayList data = null;
    /**
     * realDraw treats the button as pressed only while less than 50 ms have passed since this
     * time.
     */
    long isDownLastTime;// Button DownTime
    boolean isDown = false;// check Button status

    /**
     * Open dialog or null; onTouch builds a new dialog only while this is null, and both
     * closeInputComponentDialog and the dismiss listener clear it.
     */
    Dialog mPopupDlg;
    /**
     * Id given to the empty button so OnDelKeyPress can find it again through findViewById on the
     * dialog.
     */
    private final static int ID_BTN_EMPTY = 3000001;
    boolean m_isAllowedEmpty;
    /**
     * List of the dialog most recently opened; a new ListView replaces it each time onTouch builds
     * the dialog.
     */
    ListView lv;
    int m_width, m_height;
    float m_moveX, m_moveY;
    boolean m_isLeft;
    boolean m_isMoved;
    /**
     * When false, a touch without focus status takes the next-component path even if it is not a
     * click.
     */
    private boolean m_isPrevNextDialog;

    private String m_text = "";
    /**
     * Tokens of m_text from getTextToken, in an order that depends on the gravity; realDraw passes
     * them to drawButton.
     */
    private String[] m_text_tokens;

    public ICToggleButtonWnd(Context context) {
        super(context, 87);
        setBackgroundColor(Color.TRANSPARENT);
        realDraw_paint = createPaintGraphicType();
        data = null;
    }

    private native void nativeOnClickToNext();

    protected void setAllowedEmpty(boolean isallowed) {
        m_isAllowedEmpty = isallowed;
    }

    /**
     * Commits the pending index; isUpdateValue is set only when it differs from the committed one,
     * but native code is notified either way.
     */
    @Override
    protected boolean OnEnterKeyPress(KeyEvent event) {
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

    /**
     * Discards the pending choice so the committed index stays in effect.
     */
    @Override
    protected boolean OnESCKeyPress(KeyEvent event) {
        m_newSelectedIndex = m_selectedIndex;
        UpdateValue();
        endIgnoreScrollEvent();
        closeInputComponentDialog();

        return true;
    }

    /**
     * Acts only when empty is allowed and expects the dialog to be open, since mPopupDlg is
     * dereferenced; otherwise returns false so the key is not consumed.
     */
    @Override
    protected boolean OnDelKeyPress(KeyEvent event) {
        boolean rtnFlag = false;

        if (m_isAllowedEmpty) {
            RadioButton slt = getCheckedRadioBtn(lv);
            if (slt != null) {
                slt.setChecked(false);
            }
            m_newSelectedIndex = -1;

            // The empty button is made unclickable and shown with its disabled image because the
            // selection is already empty.
            View initBtn1 = mPopupDlg.findViewById(ID_BTN_EMPTY);
            if (initBtn1 != null) {
                initBtn1.setClickable(false);

                changeDrawable((OZButton) initBtn1,
                        "resource/default_btn_empty_d@2x.png", m_isIconType);
            }
            rtnFlag = true;
        }

        return rtnFlag;
    }

    /**
     * Commits like Enter, then moves to the previous component with Shift held or to the next one
     * otherwise, before closing this dialog.
     */
    @Override
    protected boolean OnTabKeyPress(KeyEvent event) {
        boolean isShift = event.isShiftPressed();
        if (m_newSelectedIndex != m_selectedIndex) {
            isUpdateValue = true;
        }
        m_selectedIndex = m_newSelectedIndex;
        nativeOnSelchange(m_newSelectedIndex);

        UpdateValue();
        showPrevNextComp(isShift ? getPrevCompId() : getNextCompId(), isShift);
        closeInputComponentDialog();

        return true;
    }

    /**
     * With the keyboard open, it is hidden first and onTouch waits 200 ms with scroll events
     * ignored; Enter, Escape and confirm end that ignoring.
     */
    @Override
    protected void Open() {
        super.Open();
        if (isOpenKeyboard()) {
            removeKeyboardByDummy();
            beginIgnoreScrollEvent();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTouch(getPageView());
                }
            }, 200);
        } else {
            onTouch(getPageView());
        }
    }

    /**
     * The list is created on first use, so texts gather until addComponentTextFlush.
     */
    protected void addComponentText(String text) {
        if (data == null)
            data = new ArrayList<>();
        data.add(text);
    }

    /**
     * With no texts added, m_selectData becomes a single empty string, so the list shows one blank
     * row. Clearing data lets the next batch start fresh; if an exception occurs, both fields keep
     * their previous values.
     */
    protected void addComponentTextFlush() {
        try {
            m_selectData = data == null ? new String[] { "" } : (String[]) data
                    .toArray(new String[0]);
            data = null;
        } catch (Exception e) {
        }
    }

    /**
     * Sets both indexes so the dialog opens showing this item as checked and Escape reverts to it.
     */
    protected void setComponentSelectIndex(int idx) {
        m_selectedIndex = idx;
        m_newSelectedIndex = m_selectedIndex;
    }

    /**
     * Closes the dialog only when this component owns the open one.
     */
    @Override
    public void nativeOnKillFocus() {
        if (getOpenDialogComponent() == this) {
            closeInputComponentDialog();
        }
    }

    /**
     * The own dialog is dismissed before the shared close logic runs. Outside input render, focus
     * is dropped 50 ms later unless another component has opened a dialog in the meantime.
     */
    protected void closeInputComponentDialog() {
        if (mPopupDlg != null) {
            mPopupDlg.dismiss();
            mPopupDlg = null;
        }

        super.closeInputComponentDialog();

        if (!isInputRender()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null == getOpenDialogComponent()) {
                        setComponentFocus(false);
                    }
                }
            }, 50);
        }
    }

    @Override
    public void removeFromParent() {
        super.removeFromParent();
        data = null;
    }

    /**
     * Only portrait and landscape changes are handled, and only when a tooltip exists, for the
     * dialog currently open.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if ((mPopupDlg != null)
                && ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) || (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT))) {
            if (hasTooltip()) {
                onDialogChangeOrientation(mPopupDlg);
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Picks one of three paths: step to the next component, open the selection dialog, or close
     * another component's dialog; status is reset whenever no dialog of this component remains
     * open.
     */
    public void onTouch(OZPageView pageView) {
        boolean isClickable = (getComponentEnabled());

        if (isClickable) {
            if (isDown) {
                isDown = false;
            }

            // A click status counts as a touch-up for the next-component path.
            boolean isTouchUp = isStatus(STATUS_CLICK);

            // Without focus status, a click, or any touch when this is not a prev/next dialog,
            // skips the list and hands control to the next component.
            if (!isStatus(STATUS_SETFOCUS)
                    && (isTouchUp || !m_isPrevNextDialog)) {
                // Goto next component on click
                if (getOpenDialogComponent() != null) {
                    getOpenDialogComponent().closeInputComponentDialog();
                }
                if (isInputRender()) {
                    // In input render, a button view covering the component bounds is added before
                    // native code moves on.
                    OZButtonView buttonView = new OZButtonView(getContext());
                    buttonView.setRect(m_left, m_top, m_right, m_bottom);
                    addView(buttonView);
                }
                nativeOnClickToNext();
                closeInputComponentDialog();
            } else if (isStatus(STATUS_PREVNEXT)
                    && (mPopupDlg == null) && ableOpenInputComponentDialog()
                    && (pageView != null)) {

                if (getOpenDialogComponent() != null) {
                    getOpenDialogComponent().closeInputComponentDialog();
                }
                nativeOnFocus(true);
                // Native focus may mark the component disabled or invisible; in that case focus is
                // undone and no dialog is built.
                if (isStatus(new int[]{STATUS_DISABLE, STATUS_INVISIBLE})) {
                    nativeOnFocus(false);
                    closeInputComponentDialog();
                    return;
                }
                openInputComponentDialog(this);
                lv = new ListView(getContext());

                ItemsAdapter adapt = new ItemsAdapter(getContext(), m_selectData);
                lv.setAdapter(adapt);
                lv.setBackgroundColor(Color.WHITE);
                lv.setScrollingCacheEnabled(false);
                ColorDrawable divColor = new ColorDrawable(Color.GRAY);
                lv.setDivider(divColor);
                lv.setDividerHeight(1);

                // Scrolls the list to the pending index so the current item is visible when the
                // dialog opens.
                lv.setSelection(m_newSelectedIndex);
                OZInputComponentDialogBuilder builder = new OZInputComponentDialogBuilder(
                        this, getContext());
                builder.setUseCustomView(true);
                builder.setTitle(getTooltip_2());
                builder.setMinWidth(OZStorage.DpToPx(getContext(), 550, true,
                        true, true));
                builder.addView(lv, 12000);
                // The empty button starts enabled only when a committed selection exists to clear.
                if (m_isAllowedEmpty) {
                    if (m_selectedIndex != -1) {
                        setEnableInitBtn(true);
                    } else {
                        setEnableInitBtn(false);
                    }
                    initBtn = getInitButton(!isEnableInitBtn());
                    initBtn.setId(ID_BTN_EMPTY);

                    builder.addButton(
                            initBtn,
                            11230,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clears the pending choice and unchecks rows, then confirm
                                    // commits -1 as the new value.
                                    if (m_newSelectedIndex != -1) {
                                        m_newSelectedIndex = -1;
                                        checkRadioButton(lv);
                                    }
                                    // Confirm
                                    confirm();
                                }
                            });
                }
                // Resolves the previous and next component ids that the Tab key and prev/next
                // buttons use.
                nativeFindPrevNextComponent();

                builder.addButton(
                        getCancelButton(),
                        11230,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancel reverts the pending choice before closing, so nothing is
                                // committed.
                                m_newSelectedIndex = m_selectedIndex;
                                closeInputComponentDialog();
                            }
                        });
                // This is the same condition under which ItemsAdapter builds radio rows; in plain
                // text mode a row click commits at once, so no confirm button is added.
                if (!isAutoCloseAtItemClick()
                        && (isEnablePrevNext() || m_isAllowedEmpty || hasTooltip())) {
                    builder.addButton(
                            getConfirmButton(),
                            11230,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Confirm
                                    confirm();
                                }
                            });
                }

                if (isEnablePrevNext() && isShowPrevNextBtn()) {
                    builder.addPrevNextButton(
                            getPrevButton(),
                            getNextButton(),
                            11210,
                            11210,
                            new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Prev
                                    closePrevNextComponent(
                                            getPrevCompId(), true,
                                            ICToggleButtonWnd.this, mPopupDlg);
                                }
                            }, new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Next
                                    closePrevNextComponent(
                                            getNextCompId(), false,
                                            ICToggleButtonWnd.this, mPopupDlg);
                                }
                            });
                }

                // The dismiss listener clears the field so a later touch can open a new dialog,
                // however the dialog was closed.
                mPopupDlg = builder.create();
                mPopupDlg
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dlg) {
                                mPopupDlg = null;
                            }
                        });

                mPopupDlg.show();
                onDialogChangeOrientation(mPopupDlg);
            } else if (isInputRender()) {
                if (!ableOpenInputComponentDialog()
                        && (getOpenDialogComponent() != this)) {
                    // close the other open dialog
                    onCloseInputComponent(false);
                }
            }
        }

        // Resets status unless this component's dialog is still showing.
        if (mPopupDlg == null) {
            setStatus(STATUS_NONE);
        }
    }

    /**
     * Looks for a checked radio button among the direct children.
     *
     * @param rootView
     * @return RadioButton
     */
    private RadioButton findRadioBtn(View rootView) {
        RadioButton retVal = null;
        ViewGroup root = (ViewGroup) rootView;
        int yLen = root.getChildCount();
        int y = 0;
        while (y < yLen) {
            View child = root.getChildAt(y);
            if (child instanceof RadioButton) {
                if (((RadioButton) child).isChecked()) {
                    retVal = (RadioButton) child;
                    break;
                }
            } else {
                findRadioBtn(child);
            }

            y++;
        }
        return retVal;
    }

    /**
     * Radio ids are list positions set in getView, so the view id is the item index. With empty
     * allowed, clicking the pending item again clears it: pending 2 and id 2 gives -1, while id 3
     * gives 3.
     */
    public void toggle(View view) {
        RadioButton radioBtn = null;
        if (view instanceof RadioButton) {
            radioBtn = (RadioButton) view;
            radioBtn.setChecked(true);
        }
        if (m_isAllowedEmpty == true && view.getId() == m_newSelectedIndex) {
            m_newSelectedIndex = -1;
            if (null != radioBtn) {
                radioBtn.setChecked(false);
            }

        } else {
            m_newSelectedIndex = view.getId();
        }
        // Other radio buttons are synced only when the view's grandparent is a ListView.
        ViewParent rdv = view.getParent().getParent();
        if (rdv instanceof ListView) {
            checkRadioButton((ListView) rdv);
        }

        if (initBtn != null) {
            // The empty button image is updated in a posted runnable, after the current click
            // handling, to show the disabled image when nothing is pending.
            post(new Runnable() {
                @Override
                public void run() {
                    changeDrawable(initBtn, m_newSelectedIndex == -1
                                    ? "resource/default_btn_empty_d@2x.png"
                                    : "resource/default_btn_empty@2x.png",
                            m_isIconType);
                }
            });
        }
    }

    /**
     * Syncs the radio buttons with the new selection.
     *
     * @param rootView
     */
    public void checkRadioButton(ViewGroup rootView) {
        int rLen = rootView.getChildCount();
        for (int i = 0; i < rLen; i++) {
            View child = rootView.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton sltBtn = (RadioButton) child;
                if (sltBtn.isChecked() && m_newSelectedIndex != sltBtn.getId()) {
                    sltBtn.setChecked(false);
                }
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                for (int y = 0; y < rLen; y++) {
                    View child1 = rootView.getChildAt(y);
                    if (child1 instanceof RadioButton) {
                        RadioButton sltBtn1 = (RadioButton) child1;
                        if (textView.getId() == sltBtn1.getId()) {
                            if (m_newSelectedIndex != sltBtn1.getId()) {
                                if (sltBtn1.isChecked()) {
                                    sltBtn1.setChecked(false);
                                }
                            } else {
                                sltBtn1.setChecked(true);
                            }
                        }
                    }
                }
            } else {
                checkRadioButton((ViewGroup) child);
            }
        }
    }

    /**
     * Builds every row as a new view without reusing convertView, either a plain clickable text or
     * a styled radio button.
     */
    class ItemsAdapter extends BaseAdapter {
        private Context context;
        private String[] itemList;

        public ItemsAdapter(Context c, String[] values) {
            this.context = c;
            this.itemList = values;
        }

        public int getCount() {
            return itemList.length;
        }

        public Object getItem(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View retView = null;

            float density = OZStorage.getDensity(getContext());

            boolean bpaddingFlag = false;
            // bpaddingFlag ends up true only on Lollipop or later.
            if (Integer.parseInt(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    bpaddingFlag = true;
                }
            }

            String textTmp = itemList[position];
            // Plain text rows are used when items close on click, or when prev/next, empty and
            // tooltip are all off; a click then commits through OnSelectListItem.
            if (isAutoCloseAtItemClick()
                    || (!isEnablePrevNext() && !m_isAllowedEmpty && !hasTooltip())) {
                TextView text = new TextView(this.context);
                text.setTextAppearance(getContext(),
                        android.R.style.TextAppearance_Large);
                text.setText(textTmp);
                text.setTypeface(null, (isTextBold() ? Typeface.BOLD : Typeface.NORMAL));
                text.setPadding((int) (10 * density), 0, (int) (10 * density), 0);
                text.setTextColor(Color.BLACK);
                final int itemPos = position;
                text.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        OnSelectListItem(itemPos);
                    }
                });

                retView = text;
            } else {
                RadioButton radiobutton = new RadioButton(this.context);
                // The position doubles as the view id, which toggle and checkRadioButton compare
                // with m_newSelectedIndex.
                radiobutton.setId(position);

                // Before Lollipop, the left padding is 36 dp instead of 10 dp; with density 2,
                // that is 72 px instead of 20 px.
                if (bpaddingFlag) {
                    radiobutton.setText(textTmp);
                    radiobutton.setTypeface(null, (isTextBold() ? Typeface.BOLD : Typeface.NORMAL));
                    radiobutton.setPadding((int) (10 * density), 0, (int) (10 * density), 0);
                } else {
                    radiobutton.setText(textTmp);
                    radiobutton.setTypeface(null, (isTextBold() ? Typeface.BOLD : Typeface.NORMAL));
                    radiobutton.setPadding((int) (36 * density), 0, (int) (10 * density), 0);
                }

                radiobutton.setTextColor(Color.BLACK);
                // The platform radio mark is hidden, and a state list draws the checked or normal
                // image at the left. The catch-all empty state is added last because the first
                // matching state wins.
                radiobutton.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
                Drawable drawableNormal = OZStorage.GetAssetImage(getContext(),
                        "theme/normal/checkbox_radio_normal@2x.png", false,
                        false, null);
                Drawable drawableChecked = OZStorage.GetAssetImage(getContext(),
                        "theme/normal/checkbox_radio_checked@2x.png", false,
                        false, null);

                StateListDrawable states = new StateListDrawable();
                states.addState(new int[]{android.R.attr.state_checked},
                        drawableChecked);
                states.addState(new int[]{}, drawableNormal);
                radiobutton.setCompoundDrawablesWithIntrinsicBounds(states, null, null, null);
                ColorDrawable divColor = new ColorDrawable(Color.GRAY);
                radiobutton.setBackgroundDrawable(divColor);

                // Rows are pre-checked only when a committed selection exists.
                if (m_selectedIndex != -1) {
                    if (position == m_newSelectedIndex) {
                        radiobutton.setChecked(true);
                    }
                }
                radiobutton.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        // The mode is checked again at click time: in plain mode the row index in
                        // lv commits at once, otherwise toggle changes only the pending choice.
                        if (isAutoCloseAtItemClick()
                                || (!isEnablePrevNext() && !m_isAllowedEmpty && !hasTooltip())) {
                            OnSelectListItem(lv.indexOfChild(view));
                        } else {
                            toggle(view);
                        }
                    }
                });
                retView = radiobutton;
            }

            return retView;
        }

    }

    /**
     * Shared by the empty and confirm buttons; it commits the pending index the same way the Enter
     * key does.
     */
    final void confirm() {
        if (m_newSelectedIndex != m_selectedIndex) {
            isUpdateValue = true;
        }
        m_selectedIndex = m_newSelectedIndex;
        nativeOnSelchange(m_newSelectedIndex);

        ICToggleButtonWnd.this.UpdateValue();
        ICToggleButtonWnd.this.endIgnoreScrollEvent();

        closeInputComponentDialog();
    }

    public native void nativeOnSelchange(int idx);

    /**
     * In plain list mode, the clicked position is committed directly and always marks the value as
     * updated.
     */
    final void OnSelectListItem(int position) {
        if (isAutoCloseAtItemClick()
                || (!isEnablePrevNext() && !m_isAllowedEmpty && !hasTooltip())) {
            m_selectedIndex = position;
            isUpdateValue = true;

            nativeOnSelchange(position);

            ICToggleButtonWnd.this.UpdateValue();
            ICToggleButtonWnd.this.endIgnoreScrollEvent();

            closeInputComponentDialog();
        }

        // With empty allowed, selecting an item re-enables the empty button, so initBtn must
        // already have been created by onTouch.
        if (m_isAllowedEmpty) {
            initBtn.setClickable(true);
            changeDrawable(initBtn, "resource/default_btn_empty@2x.png",
                    m_isIconType);
        }
    }

    /**
     * Text is split into tokens again only when the gravity change flips the reverse-token flag.
     */
    protected void setComponentGravity(int gravity) {
        boolean flag = isReverseTextToken(getComponentGravity());
        setComponentTextGravity(gravity);
        boolean flag1 = isReverseTextToken(getComponentGravity());
        if (flag != flag1) {
            m_text_tokens = getTextToken(m_text, flag1);
        }
    }

    /**
     * Bold is always applied, but text is split into tokens again only when the value differs from
     * the previous text.
     */
    protected void setComponentText(String value, boolean isBold) {
        String m_orign_text = m_text;
        m_text = value;

        setTextBold(isBold);

        if ((m_orign_text == null) || !m_orign_text.equals(value)) {
            m_text_tokens = getTextToken(m_text,
                    isReverseTextToken(getComponentGravity()));
        }

    }

    /**
     * The button is drawn pressed only while isDown is set and under 50 ms have passed on a
     * forward-moving clock. With the press at 1000 ms, a draw at 1030 is pressed; a draw at 1060
     * clears isDown.
     */
    @Override
    protected void realDraw(Canvas canvas, float left, float top, float right,
                            float bottom, float scale, int size, Typeface typeface) {
        boolean pushed = false;
        // draw button
        if (isDown) {
            long curTime = System.currentTimeMillis();
            if (curTime > isDownLastTime
                    && (curTime - isDownLastTime) < 50L) {
                pushed = true;
            } else {
                isDown = false;
            }
        }
        drawButton(this, canvas, left, top, right, bottom, scale, size,
                typeface, realDraw_paint, isComponentTransparent(), pushed,
                m_text_tokens, getComponentTextColor(), isTextBold(),
                getComponentGravity());
    }

    protected void setPrevNextDialog(boolean isPrevNext){
        m_isPrevNextDialog = isPrevNext;
    }
}
