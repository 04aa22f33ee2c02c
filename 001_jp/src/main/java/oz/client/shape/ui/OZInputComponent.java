/*
 * Base Android view for a form's input controls. It keeps each control's page bounds, colours,
 * status bits and previous/next neighbour ids, and routes touches and key presses to the subclass
 * hooks Open and On...KeyPress. It also manages the single open popup that the page view tracks:
 * openInputComponentDialog closes any other open control, locks the screen orientation for image
 * pickers, sign pads and edit boxes, and registers the control with the page.
 * closeInputComponentDialog undoes those steps and calls onCloseInputComponent, which pushes the
 * value to the native side and closes only while the control is not yet disposed. Many facts, such
 * as the real type, tooltip, title alignment and neighbour ids, come from native methods. The
 * class also builds the popup's previous, next, confirm, cancel and reset buttons from custom
 * resources or bundled assets, and draws button-like controls and multi-line text onto a canvas;
 * the small classes at the end are the runnables and listeners it posts.
 */
package oz.client.shape.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.StringTokenizer;

import oz.main.MainFrameView;
import oz.main.OZPageView;
import oz.main.OZStorage;
import oz.resource.OZAndroidResource;
import oz.util.OZButton;
import oz.util.OZPaintSkia;
import oz.util.OZTypeface;

/**
 * As an AbsoluteLayout it can host helper child views, such as the 1x1 dummy edit text, at a fixed
 * position inside the control.
 */
public class OZInputComponent extends AbsoluteLayout {

	/**
	 * Control type codes compared with m_inputControlType in the switches below; the one-argument
	 * constructor leaves the type at -1, which matches none of them.
	 */
	public static final int	NUMERICUPDOWN = 60;
	public static final int	RADIOBUTTON = 52;
	public static final int	SIGNPAD = 57;
	public static final int	BUTTON = 51;
	public static final int TOGGLEBUTTON = 87;
	public static final int	CHECKBOX = 53;
	public static final int	COMBOBOX = 55;
	public static final int	IMAGEPICKER = 82;
	public static final int	DATETIMEPICKER = 59;
	public static final int	EDITBOX = 54;
	public static final int	VIDEOPLAYER = 88;
	public static final int	VOICERECORDER = 58;
	
	/**
	 * Status values are single bits, so several can be held in m_status at once through addStatus
	 * and tested together through isStatus; STATUS_NONE clears them all when passed to setStatus.
	 */
	public static final int	STATUS_NONE = 0;
	/**클릭 시**/
	public static final int	STATUS_CLICK = 1;
	/**이전 다음 클릭 시**/
	public static final int	STATUS_PREVNEXT = 2;
	/**이전 다음 호출 시**/
	public static final int	STATUS_CALL_PREVNEXT = 4;
	/**포커스 호출 시**/
	public static final int	STATUS_SETFOCUS = 8;
	/** 포커스 다시 설정 */
	public static final int	STATUS_CALL_SETFOCUS = 16;
	/** 안보이듯 처리*/
	public static final int	STATUS_INVISIBLE = 32;
	/** 실행 후 비활성 처리 */
	public static final int	STATUS_DISABLE = 64;
	/** 키입력 무시 */
	public static final int	STATUS_KEY_INPUT_IGNORE = 128;
	/** 자체적으로 닫은  */
	public static final int	STATUS_FROM_OPEN_COMPONENT = 256;
	
	/**
	 * Keys passed to OZAndroidResource.getResource for the button captions.
	 */
	public static final String	TEXT_RES_PREVBTN = "sign.pad.prev";
	public static final String	TEXT_RES_NEXTBTN = "sign.pad.next";
	
	public static final String	TEXT_RES_COMPLETEBTN = "sign.pad.complete";
	public static final String	TEXT_RES_INITBTN = "sign.pad.reset";
	
	/**
	 * Bundled asset paths used as default backgrounds; the plain ones serve text buttons and the
	 * ones ending in 2 serve icon buttons when m_isIconType is set.
	 */
	public static final String	BG_DEF_PREVBTN_ENABLE = "resource/default_btn_prevnext@2x.png";
	public static final String	BG_DEF_PREVBTN_ENABLE2 = "resource/default_btn_prev_icon@2x.png";
	
	public static final String	BG_DEF_PREVBTN_DISABLE = "resource/default_btn_prevnext_d@2x.png";
	public static final String	BG_DEF_PREVBTN_DISABLE2 = "resource/default_btn_prev_icon_d@2x.png";
	
	public static final String	BG_DEF_NEXTBTN_ENABLE = "resource/default_btn_prevnext@2x.png";
	public static final String	BG_DEF_NEXTBTN_ENABLE2 = "resource/default_btn_next_icon@2x.png";
	
	public static final String	BG_DEF_NEXTBTN_DISABLE = "resource/default_btn_prevnext_d@2x.png";
	public static final String	BG_DEF_NEXTBTN_DISABLE2 = "resource/default_btn_next_icon_d@2x.png";
	
	public static final String	BG_DEF_CONFIRMBTN = "resource/default_btn_confirm@2x.png";	
	public static final String	BG_DEF_CONFIRMBTN2 = "resource/default_btn_confirm_icon@2x.png";	
	
	public static final String	BG_DEF_CANCELBTN = "resource/default_btn_init@2x.png";	
	public static final String	BG_DEF_CANCELBTN2 = "resource/default_btn_init_icon@2x.png";	
	
	public static final String	BG_DEF_EMPTYBTN_ENABLE = "resource/default_btn_empty@2x.png";	
	public static final String	BG_DEF_EMPTYBTN_DISABLE = "resource/default_btn_empty_d@2x.png";
	
	public static final String	BG_DEF_BARCODE_KEYBOARD_BTN = "resource/barcode_input_keypad@2x.png";	
	/**
	 * Title alignment codes read by setOZInputComponentTitleTextAlign and mapped to Gravity
	 * values.
	 */
	private static final int	INPUTCOMPONENT_TITLE_ALIGNMENT_LEFT = 0;
	private static final int	INPUTCOMPONENT_TITLE_ALIGNMENT_RIGHT = 1;
	private static final int	INPUTCOMPONENT_TITLE_ALIGNMENT_CENTER = 2;
	
	/**
	 * Keys looked up with OZStorage.getCustomID; when one resolves to an id other than -1, its
	 * resource replaces the bundled default background.
	 */
	public static final String	CUSTOM_BG_RES_PREVBTN_ENABLE = "OZInputComponentPrevButton.Resource";
	public static final String	CUSTOM_BG_RES_PREVBTN_DISABLE = "OZInputComponentPrevDisableButton.Resource";
	public static final String	CUSTOM_BG_RES_NEXTBTN_ENABLE = "OZInputComponentNextButton.Resource";
	public static final String	CUSTOM_BG_RES_NEXTBTN_DISABLE = "OZInputComponentNextDisableButton.Resource";
	public static final String	CUSTOM_BG_RES_CONFIRMBTN = "OZInputComponentConfirmButton.Resource";
	public static final String	CUSTOM_BG_RES_CANCELBTN = "OZInputComponentCancelButton.Resource";
	
	/**
	 * System property that must equal true, ignoring case, before allowEFormCustomEvent lets
	 * events reach the native side.
	 */
	public static final String	PROPERTY_OZEFORMCUSTOMEVENT_ENABLE = "OZEFormCustomEvent.enable";
	
	public static final String	TEXT_RES_BARCODE_SCAN = "barcode.scan";
	public static final String	TEXT_RES_DEF_HCLOSE = "camera.close";
	public static final String	TEXT_RES_BARCODE_SCANNING = "barcode.scanning.msg";
	public static final String	TEXT_RES_BARCODE_RESCAN =  "barcode.rescan";
	
	/**
	 * Bit set of the STATUS_* values; closeInputComponentDialog resets it to STATUS_NONE.
	 */
	private int	m_status = STATUS_NONE;
	/**
	 * Type given at construction; getRealComponentType asks the native side instead, and
	 * isDummyWnd compares the two.
	 */
	private int	m_inputControlType = -1;
	protected Paint	realDraw_paint;
	
	private boolean	m_isEnabled;
	protected boolean	m_isEnableInitBtn;
	protected int	m_buttonAlign;
	private int	m_gravity;
	/**
	 * Holds either -1, meaning not yet known, or a Gravity value set through
	 * setOZInputComponentTitleTextAlignDirect.
	 */
	private int	m_title_align;
	private boolean m_isFocus = false;
	private int	m_bg_alpha = 255;
	private boolean	m_prevNextBtn;
	private String	m_compId;
	private boolean	m_isBold;
	/**
	 * Both sizes stay zero until their getter first computes and caches them.
	 */
	private float m_titleTextSize;
	private float m_buttonTextSize;
	
	private int	m_textColor;
	/**
	 * Stored with red and blue swapped from the value the caller passes in.
	 */
	private int	m_bgColor;
	private String	m_tooltipText;
	private int	m_previewPos;
	
	private String	m_prevCompId;
	private String	m_nextCompId;
	
	private boolean	m_isTransparent = false;
	private boolean	m_isEform; 
	private boolean	isFlushInputControls; 
	private boolean	isNoDelayClose; 

	/**
	 * Page-space bounds and scale written by setComponentBounds on each draw; width and height are
	 * derived from them.
	 */
	public float	m_left;
	public float	m_top;
	public float	m_right;
	public float	m_bottom;
	public float	m_scale;
	protected boolean	m_isIconType;
	
	private boolean m_isInputRender;
	/**
	 * control이 Empty Component일 경우 해당 자리에 있는 컴포넌트가 해당 컨트롤을 가질수 있는경우 확인후 생성시 사용
	 */
	private boolean	mIsEmpty;
	/**
	 * Cached by getPageView after the first successful search.
	 */
	private OZPageView	m_pageview;
	private boolean	mIsAutoCloseAtItemClick;
	private RectF	mBounds;
	
	public boolean	isUpdateValue;
	/**
	 * Orientation requested before openInputComponentDialog locked the screen;
	 * closeInputComponentDialog restores it from the open control.
	 */
	private int backup_screen_orientation  = -1;
	
	OZButton initBtn;
	
	/**
	 * Leaves the type at -1, so touch handling falls into the default branch.
	 */
	public OZInputComponent(Context context){
		super(context);
		init();		
	}
	
	public OZInputComponent(Context context, int type){
		super(context);
		m_inputControlType = type;
		
		init();		
	}
	
	/**
	 * Title alignment starts at -1, so getOZInputComponentTitleTextAlign asks the native side on
	 * first use.
	 */
	private void init(){
		m_isEnabled = true;
		m_tooltipText = "";
		setOZInputComponentTitleTextAlignDirect(-1);
	}
	
	public boolean isEnablePrevNext(){
		return m_prevNextBtn;
	}
	
	protected void setEnableInitBtn(boolean enable){
		m_isEnableInitBtn = enable;
	}
	
	protected void setButtonType(boolean isIconType){
		m_isIconType = isIconType;
	}
	
	protected void setButtonAlign(int align){
		this.m_buttonAlign = align;
	}
	
	protected boolean isEnableInitBtn(){
		return m_isEnableInitBtn;
	}
	
	/**
	 * While the stored value is still -1 the native call runs; the method returns whatever
	 * m_title_align holds afterwards, which stays -1 if nothing set it.
	 */
	protected int getOZInputComponentTitleTextAlign(){
		if(m_title_align == -1){
			nativeGetInputComponentTitleAlignment();
		}
		return m_title_align;
	}
	
	/**  
	 *  Sets the title text gravity from a title alignment value.
	 *  @param align INPUTCOMPONENT_TITLE_ALIGNMENT_LEFT, INPUTCOMPONENT_TITLE_ALIGNMENT_RIGHT or INPUTCOMPONENT_TITLE_ALIGNMENT_CENTER
	 */
	private void setOZInputComponentTitleTextAlign(int align){
		// Centre is the fallback, covering INPUTCOMPONENT_TITLE_ALIGNMENT_CENTER and any unknown
		// code; left and right keep vertical centring.
		int setAlign = Gravity.CENTER;
		switch (align){
		case INPUTCOMPONENT_TITLE_ALIGNMENT_LEFT:
			setAlign = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			break;
		case INPUTCOMPONENT_TITLE_ALIGNMENT_RIGHT:
			setAlign = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			break;
		}
		setOZInputComponentTitleTextAlignDirect(setAlign);
	}
	
	public void setOZInputComponentTitleTextAlignDirect(int align){
		m_title_align = align;
	}
	
	protected float getOZInputComponentTitleTextSize(){
		// A zero size means not yet set, so 21 is used and cached.
		if(m_titleTextSize == 0){
			m_titleTextSize = (float) 21;
		}
		
		return m_titleTextSize;
	}
	protected float getOZInputComponentButtonTextSize(){
		// Computed once and cached, so a later change of system font scale or language is not
		// picked up. The button's default text size is divided by an adjusted font scale, then by
		// the density, then by a density-based factor.
		if(m_buttonTextSize == 0){
			float fontScale = 1;
			try{
				fontScale = this.getResources().getConfiguration().fontScale;
				// Font scales above 1 are stretched further: a scale of 1.2 becomes 1.2 + 0.2 ×
				// 1.5 = 1.5, so a larger system font shrinks the base size more.
				if(fontScale > 1){
					fontScale = fontScale + ((fontScale - 1) * 1.5f);
				}
			}catch (Exception e) {
			}
			
			boolean test = (OZStorage.getDensityDPI() <= 1);
			
			float fontSize = new OZButton(this.getContext()).getTextSize() / fontScale;
			
			float first_value = OZStorage.getDensityDPI();
			
			// The factor is 1 at density 1 or below, and the density itself between 1 and 2. From
			// 2 up to below 4 it is density/1.8, times 1.2 for Japanese. From 4 up it is
			// density/1.8, divided by 1.2 for Japanese or US English and by 1.5 otherwise. Density
			// exactly 2 lands in the third branch because the second needs a density below 2;
			// density 4 in another language gives 4/1.8/1.5 ≈ 1.48.
			float first = 1;
			if (test) {
				
			} else if (OZStorage.getDensityDPI() > 1 && OZStorage.getDensityDPI() < 2){
				first = OZStorage.getDensityDPI();	
			} else if (OZStorage.getDensityDPI() > 1 && OZStorage.getDensityDPI() < 4){
				first = OZStorage.getDensityDPI() / 1.8f;
				
				if (isLanguage_JP()) {
					first = first * 1.2f;
				}
			} else {
				first = OZStorage.getDensityDPI() / 1.8f;
				
				if (isLanguage_JP() || isLanguage_US()) {
					first = first / 1.2f;
				} else {
					first = first / 1.5f;
				}
			} 
			
			// The base size is divided by the density and then by the factor. Example: base 42,
			// font scale 1, density 3, not Japanese: factor 3/1.8 ≈ 1.667, so 42/3/1.667 ≈ 8.4.
			float second_value = first;
			float result = fontSize;
			result = result / first_value;
			result = result / second_value;
			
			m_buttonTextSize = result;
		}
		
		return m_buttonTextSize;
	}
	
	private native void nativeGetInputComponentTitleAlignment();
	/**
	 * Does nothing unless the dialog view, its title text view, and the edit and keypad views in
	 * the same root are all found by their fixed ids. Otherwise the portrait or landscape
	 * arrangement waits for the next global layout through OZInputComponent$5.
	 */
	protected void onChangeOrientation(View v)
	{
		if (v == null)
			return;
		
		TextView titleText = (TextView)v.findViewById(11221);

		if (titleText == null)
			return;
		
		View editView = titleText.getRootView().findViewById(11100);
		View tempKeypadLayout = titleText.getRootView().findViewById(11220);
		
		if(null==editView || null==tempKeypadLayout)
			return;
		
		ViewTreeObserver vto = titleText.getViewTreeObserver();
		if(vto.isAlive()){
			vto.addOnGlobalLayoutListener(new OZInputComponent$5(this, titleText, v, editView, tempKeypadLayout));
		}
	}
	
	/**
	 * Only a showing dialog is rearranged; its content view is found by a fixed id.
	 */
	protected void onDialogChangeOrientation(Dialog dialog){
		if(dialog != null && dialog.isShowing()){
			onChangeOrientation(dialog.findViewById(9999));
		}
	}
	
	/**
	 * In portrait the edit view turns INVISIBLE, keeping its space, and the keypad layout is shown
	 * by a posted runnable after the current pass. In landscape the keypad layout is GONE and the
	 * edit view visible.
	 */
	protected void onDialogChangeOrientationResult(boolean isPort, View v, View tempKeypadLayout, View editView){
		if(isPort){
			editView.setVisibility(View.INVISIBLE);
			this.post(new OZInputComponent$4(this, tempKeypadLayout));
		}else{
			tempKeypadLayout.setVisibility(View.GONE);
			editView.setVisibility(View.VISIBLE);
		}
	}
	
	private native String nativeGetCustomUIJSONString();
	/**
	 * Empty components return null without calling the native side.
	 */
	protected String getCustomUIJSONString(){
		if(isEmptyComponent()){
			return null;
		}
		return nativeGetCustomUIJSONString();
	}
	protected native void nativeGetTooltipText();
	private native int nativeGetCompType();
	private native float nativeGetCompWidth();
	private native float nativeGetCompHeight();
	
	private native int nativeGetValueMeaningCode();
	
	private native void nativeOnCloseInputComponent();
	private native void nativeSetIgnoreEvent(boolean isIgnore);
	private native void nativeOnEFormCustomEvent(int type, int event);
	
	private native void nativeSetDispose();
	private native void nativeSetDoNotUpdate();
	protected native void nativeFindPrevNextComponent();
	final native void nativePrevNextComponentClick(boolean isNext);
	public native void nativeUpdateIC();
	public native void nativeUpdateThumbnail();
	protected native void nativeOnClick(boolean isClick);
	
	public native void nativeOnFocus(boolean isFocus);
	public native void nativeCallFocusEvent(boolean isFocus, boolean isIOSCallSetFocus);
	public native boolean nativeEnableInputAll();
	
	public void nativeOnKillFocus() {
	}
	
	public float getCompLeft(){
		return m_left;
	}
	
	public float getCompTop(){
		return m_top;
	}
	
	public float getCompRight(){
		return m_right;
	}
	
	public float getCompBottom(){
		return m_bottom;
	}
	
	public float getCompOriginalWidth(){
		return nativeGetCompWidth();
	}
	
	public float getCompOriginalHeight(){
		return nativeGetCompHeight();
	}
	
	/**
	 * Called from realDraw and drawButton, so the stored bounds follow the latest draw.
	 */
	public void setComponentBounds(float left, float top, float right, float bottom, float scale){
		this.m_left = left;
		this.m_top = top;
		this.m_right = right;
		this.m_bottom = bottom;
		this.m_scale = scale;
	}
	
	protected void setComponentEnabled(boolean enable){
		m_isEnabled = enable;
	}
	
	protected void setComponentTransparent(boolean isTransparent){
		m_isTransparent = isTransparent;
	}
	
	public boolean isComponentTransparent(){
		return m_isTransparent;
	}
	
	protected void setComponentBackGroundColor(int color){
		setComponentBackGroundColor(color, true);
	}
	
	/**
	 * Example: 0x112233 becomes 0x332211, and with isAlpha 0xFF332211. Without isAlpha the top
	 * byte stays 0; the four-argument setComponentColor keeps the alpha separately in m_bg_alpha.
	 * Any top byte in the input is dropped.
	 */
	protected void setComponentBackGroundColor(int color, boolean isAlpha){
		// swap the red and blue channels
		int nColor = ((color & 0xff0000) >> 16) | ((color & 0xff) << 16) | (color & 0xff00);
		this.m_bgColor = isAlpha?(0xff000000 | nColor):nColor;
	}
	
	/**
	 * A transparent control gets background alpha 0 whatever Alpha says, and its colour is stored
	 * without an alpha byte.
	 */
	protected void setComponentColor(int Background_Color, int Text_Color, int Alpha, boolean isTransparent){
		setComponentTransparent(isTransparent);
		setComponentBackGroundColor(Background_Color, false);		
		setComponentTextColor(Text_Color);
		setComponentBackGroundAlpha(isTransparent?0:Alpha);
	}
	
	protected void setComponentColor(int Background_Color, int Text_Color){
		
		setComponentBackGroundColor(Background_Color);		
		setComponentTextColor(Text_Color);
	}
	
	public int getComponentBackGroundColor(){
		return m_bgColor;
	}
	
	protected void setComponentId(String Id){
		this.m_compId = Id;
	}
	
	public String getCompId(){
		return m_compId;
	}
	
	protected void setComponentFocus(boolean isFocus){
		this.m_isFocus = isFocus;
	}
	
	protected void setComponentTextGravity(int textGravity){
		this.m_gravity = textGravity;
	}
	
	/**
	 * 보여지는 컴포넌트의 값 텍스트 색깔을 변경 하는 함수
	 */
	protected void setComponentTextColor(int color){
		// Same red-blue swap as the background colour, but the result is always opaque: 0x0000FF
		// becomes 0xFFFF0000.
		int nColor = ((color & 0xff0000) >> 16) | ((color & 0xff) << 16) | (color & 0xff00);
		
		m_textColor = nColor|0xff000000;
	}
	
	/**
	 * Stores the background alpha, which starts at 255.
	 */
	protected void setComponentBackGroundAlpha(int isFocus){
		this.m_bg_alpha = isFocus;
	}
	
	public int getComponentGravity(){
		return m_gravity;
	}
	
	public int getComponentBackGroundAlpha(){
		return m_bg_alpha;
	}
	
	public boolean getComponentEnabled(){
		return m_isEnabled;
	}
	protected boolean isOpenKeyboard()
	{
		// True only while this control is marked clicked and no popup is open, and one of these
		// holds: a keyboard height is known, the input method is accepting text, or the bottom
		// tooltip bar has height.
		return isStatus( STATUS_CLICK) && 
				(OZStorage.getKeyBoardSize(getContext())>0 || isAcceptiongText() || isShowEditTextTooltip()) &&
				getOpenDialogComponent() == null;
	}
	/**
	 * Subclasses returning true move the value update into the close runnable OZInputComponent$2,
	 * instead of doing it before the close is scheduled.
	 */
	protected boolean isUpdateWithClose()
	{
		return false; 
	}
	public int getComponentTextColor(){
		return m_textColor;
	}
	
	public int getComponentType(){
		return m_inputControlType;
	}
	
	/**
	 * Asks the native side on each call; isDummyWnd compares the result with the constructor's
	 * type.
	 */
	public int getRealComponentType(){

		return nativeGetCompType();
	}
	
	/**
	 * Empty components report 0 without calling the native side, which keeps them outside the
	 * range allowEFormCustomEvent accepts.
	 */
	public int getValueMeaningCode(){
		if(isEmptyComponent()){
			return 0;
		}
		return nativeGetValueMeaningCode();
	}
	
	public String getTooltip_2(){
		return m_tooltipText;
	}
	
	public boolean hasTooltip(){
		// init sets the text to empty, so this is false until a non-empty tooltip is set; after
		// setTooltipText(null) this call would throw.
		return !m_tooltipText.equalsIgnoreCase("");
	}
	
	protected boolean isDummyWnd(){
		return getComponentType() != getRealComponentType(); 
	}
	
	public float getCompWidth(){
		return getCompRight() - getCompLeft();
	}
	
	/**
	 * The cast truncates: a width of 99.9 gives 99.
	 */
	public int getCompWidthI(){
		return (int)getCompWidth();
	}
	
	public float getCompHeight(){
		return getCompBottom() - getCompTop();
		
	}
	
	public int getCompHeightI(){
		return (int)getCompHeight();
	}
	
	public boolean isStatus(int status){
		// Every bit of the argument must be set. With status CLICK|PREVNEXT,
		// isStatus(STATUS_CLICK) is true and isStatus(STATUS_CLICK|STATUS_SETFOCUS) is false;
		// isStatus(0) is always true.
		return (m_status & status) == status; 
	}
	
	public boolean isStatus(int[] status){
		// True when any entry matches; a null or empty array gives false.
		if(status != null){
			for(int i = 0; i < status.length; i++){
				if(isStatus(status[i])){
					return true;
				}
			}
		}
		
		return false;
	}

	public int getStatus(){
		return m_status;
	}
	
	/**
	 * Replaces every bit, including STATUS_KEY_INPUT_IGNORE.
	 */
	protected void setStatus(int status){
		m_status = status;
	}
	
	protected void addStatus(int status){
		m_status |= status;
	}
	
	protected void removeStatus(int status){
		m_status &= ~status;
	}
	
	public boolean isEform(){
		return m_isEform;
	}
	
	protected void setIsEform(boolean isEform){
		m_isEform = isEform;
	}
	
	/**
	 * Fetches the previous and next ids only when the buttons are enabled, then fetches the
	 * tooltip.
	 */
	protected void initProp(){
		initPrevNextProp();
		initTooltipProp();
	}
	
	protected void initPrevNextProp(){
		if(isEnablePrevNext()){
			nativeFindPrevNextComponent();
		}
	}
	
	protected void initTooltipProp(){
		nativeGetTooltipText();
	}
	
	protected void setNextCompId(String compId){
		m_nextCompId = compId;
	}
	protected void setFlushInputControls(boolean isFlushInputControls){
		this.isFlushInputControls = isFlushInputControls;
	}
	protected boolean IsFlushInputControls( ){
		return isFlushInputControls;
	}
	protected void setNoDelayClose(boolean m){
		isNoDelayClose = m;
	}
	protected boolean isNoDelayClose(){
		return isNoDelayClose;
	}
	/**
	 * Sets both flags, so InternalCloseInputComponent runs its close at once instead of after
	 * _closeDelay. It then calls removeCallbacks on the view's handler when the view has one.
	 */
	protected void setFlushInputControlsConcatPreview( ){
		setFlushInputControls(true);
		setNoDelayClose(true);
		Handler h= getHandler();
		if( h != null ) {
			h.removeCallbacks(null,null);
		}
	}
	protected void setPrevCompId(String compId){
		m_prevCompId = compId;
	}
	
	
	protected void setTextBold(boolean aBold){
		m_isBold = aBold;
	}
	
	public boolean isTextBold(){
		return 	m_isBold;
	}
	
	protected void setShowPrevNextBtn(boolean prevNextBtn){
		m_prevNextBtn = prevNextBtn;
	}
	
	/**
	 * Needs the buttons enabled and a next id that is neither null nor empty; getNextButton()
	 * shows the disabled look otherwise.
	 */
	public boolean isShowNextBtn(){
		return isEnablePrevNext() && getNextCompId() != null && !getNextCompId().equals("");
	}
	
	public boolean isShowPrevBtn(){
		return isEnablePrevNext() && getPrevCompId() != null && !getPrevCompId().equals("");
	}
	
	protected boolean isShowPrevNextBtn(){
		return isShowPrevBtn() || isShowNextBtn();
	}

	public boolean isEmptyComponent(){
		return mIsEmpty;
	}
	/**
	 * Once set, getPageView, repaint, getValueMeaningCode and getCustomUIJSONString skip their
	 * usual work.
	 */
	protected void createEmptyComponent(){
		mIsEmpty = true;
	}
	
	protected void disposeEmptyComponent(){
	}

	public String getNextCompId(){
		return m_nextCompId;
	}

	public String getPrevCompId(){
		return m_prevCompId;
	}
	
	public void setTooltipText(String str){
		m_tooltipText = str;
	}
	
	public void setPreviewPosition(int position){
		m_previewPos = position;
	}
	
	public int getPreviewPosition(){
		return m_previewPos;
	}
	
	/**
	 * Visits the page's components through OZInputComponent$9, which closes, with an update, every
	 * other edit box that is still rendering input.
	 */
	private void flushEditText() {
		OZPageView pageView = getPageView();
		if (pageView != null) {
			pageView.findComp(new OZInputComponent$9(this), false);
		}
	}
	
	/**
	 * The page view holds one open control; without a page view there is none.
	 */
	public OZInputComponent getOpenDialogComponent() {
		if (getPageView() != null) {
			return getPageView().getOpenComponent();
		}
		return null;
	}
	
	protected boolean isShowingMyDialog() {
		return getOpenDialogComponent() == this;
	}
	
	/**
	 * Opening is allowed when nothing is open, or when this control came from a previous/next
	 * click while the open one is handing over through showPrevNextComp. It is also allowed when
	 * showingInputComponentDialog says the open control does not block others.
	 */
	protected boolean ableOpenInputComponentDialog() {
		if (getOpenDialogComponent() == null) {
			return true;
		}
		if (isStatus(STATUS_PREVNEXT) && getOpenDialogComponent().isStatus(STATUS_CALL_PREVNEXT)) {
			return true;
		}
		return !showingInputComponentDialog();
	}
	
	/**
	 * Marks the open control so that its closeInputComponentDialog skips taking focus back to the
	 * page view.
	 */
	protected void OnCallSetFocus(){
		if (getOpenDialogComponent() != null) {
			getOpenDialogComponent().addStatus(STATUS_CALL_SETFOCUS);
		}
	}
	
	protected void OnShowPrevNextClick() {
		
		nativeGetTooltipText();
		
		// Normal opens wait 50 ms; a sign pad replacing an open image picker waits 500 ms.
		int showDelay = 50;
		if(getComponentType() == SIGNPAD){
			OZInputComponent openComponent = getOpenDialogComponent();
			if (openComponent != null && openComponent.getComponentType() == IMAGEPICKER) {
				showDelay = 500;
			}
		}
		
		// Applies to an edit box reached with no popup open while the soft keyboard is in use. Its
		// edit text must be enabled, the keyboard must not be external, and the box must be of
		// normal type and not dialog-based. A 1x1 dummy edit text copying the real one's input
		// type and IME options then takes focus before the delayed open; OZInputComponent$7
		// removes it once it loses focus.
		if(getComponentType() == EDITBOX && getOpenDialogComponent() == null ){
			ICEditWnd editWnd = (ICEditWnd) this;
			
			if ((OZStorage.getKeyBoardSize(getContext()) > 0 || isAcceptiongText()) && editWnd.editText.isEnabled() && !editWnd.isExternalKeyboard() && editWnd.isNormalType() && !editWnd.isDialogKeyboard()) 
			{
				if(editWnd.m_dummyEditText == null){
					editWnd.m_dummyEditText = new OZInputComponent$DummyEditText(this, getContext());
					editWnd.m_dummyEditText.setOnFocusChangeListener(new OZInputComponent$7(this));
				}
				
				// addView throws for a view that still has a parent, so the reused dummy is
				// detached first.
				if(editWnd.m_dummyEditText.getParent() != null){
					editWnd.removeView(editWnd.m_dummyEditText);
				}
				
				editWnd.m_dummyEditText.setInputType(editWnd.editText.getInputType());
				editWnd.m_dummyEditText.setImeOptions(editWnd.editText.getImeOptions());
				
				editWnd.addView(editWnd.m_dummyEditText);
				// Passes 1000 ms to the bottom layout manager's waitNextLayout before the dummy
				// takes focus.
				if(getMainFrameView() != null && getMainFrameView().getBottomLayoutManager() != null){
					getMainFrameView().getBottomLayoutManager().waitNextLayout(1000L);
				}
				editWnd.m_dummyEditText.requestFocus();
			}
		}
		
		// OZInputComponent$8 calls OpenPrevNext, which skips Open once the control is disposed.
		if(showDelay > 0){
			postDelayed(new OZInputComponent$8(this), showDelay);
		}else{
			OpenPrevNext();
		}
		
	}
	
	/**
	 * Does nothing if this control is already the open one; otherwise it closes the other open
	 * control first, so the page holds just one. For image pickers, sign pads and edit boxes, the
	 * current requested orientation is saved on inputComponent and the screen is locked; the
	 * context must be an Activity for that cast.
	 */
	protected void openInputComponentDialog(OZInputComponent inputComponent) {
		
		if(isShowingMyDialog()){
			return;
		}
		if (getOpenDialogComponent() != null) {
			getOpenDialogComponent().closeInputComponentDialog();
		}
		
		if (inputComponent != null && (inputComponent.getComponentType() == IMAGEPICKER || inputComponent.getComponentType() == SIGNPAD || inputComponent.getComponentType() == EDITBOX)) {
			inputComponent.backup_screen_orientation = (((Activity)getContext()).getRequestedOrientation());
			((Activity)getContext()).setRequestedOrientation(OZStorage.getLockScreenOrientation((Activity) getContext()));
		}

		if (getPageView() != null) {
			getPageView().setOpenComponent(inputComponent);
		}
	}
	
	/**
	 * Reports whether the open control blocks another from opening. Check boxes, radio buttons and
	 * sign pads in mode 1 or 6 do not; all others do. Having nothing open also returns true, which
	 * ableOpenInputComponentDialog tests for before calling this.
	 */
	protected boolean showingInputComponentDialog(){
		if (getOpenDialogComponent() != null) {
			if (getOpenDialogComponent() instanceof ICSignPadWnd) {
				ICSignPadWnd signWnd = (ICSignPadWnd) getOpenDialogComponent();
				
				if (signWnd.getSignModeType() == 1 || signWnd.getSignModeType() == 6) {
					return false;
				}
			}else if(getOpenDialogComponent() instanceof ICCheckWnd||getOpenDialogComponent() instanceof ICRadioWnd){
				return false;
			}
		}
		return true;
	}
		
	protected void Open(){
		
	}
	
	/**
	 * Guards delayed opens that fire after the control was closed.
	 */
	protected void OpenPrevNext(){
		if(!_isDispose) Open();
	}

	/**
	 * Same dispatch as onTouch, for a tap already decided. STATUS_CLICK stays set except for
	 * buttons and unknown types. flushEditText runs afterwards for every type except image picker,
	 * sign pad, edit box and unknown types.
	 */
	public void onTouchDirect() {
		boolean b = true;
		this.addStatus(OZInputComponent.STATUS_CLICK);
		nativeGetTooltipText();
		switch (getComponentType( ))
		{
		    case OZInputComponent.IMAGEPICKER:
		    case OZInputComponent.SIGNPAD:
		    case OZInputComponent.EDITBOX:
		    	b = false;
		    	if(this instanceof ICDateTimePickerWnd){
					((ICDateTimePickerWnd) this).isClickedDateTimePicker = true;
				}
		    	this.Open();
		    	break;
		    case OZInputComponent.DATETIMEPICKER:
		    case OZInputComponent.VOICERECORDER:
		    case OZInputComponent.COMBOBOX:
		    case OZInputComponent.RADIOBUTTON:
		    case OZInputComponent.CHECKBOX:
		    	if(this instanceof ICDateTimePickerWnd){
					((ICDateTimePickerWnd) this).isClickedDateTimePicker = true;
				}
		    	this.Open();
		    	break;
		    case OZInputComponent.NUMERICUPDOWN:
		    case OZInputComponent.TOGGLEBUTTON:
		    case OZInputComponent.VIDEOPLAYER:
		    	this.Open();
		    	break;
		    case OZInputComponent.BUTTON:{
		    	
		    	this.Open();
		    	this.removeStatus(OZInputComponent.STATUS_CLICK);
				break;
			 }
		    default:
		    	b=false;
		    	this.removeStatus(OZInputComponent.STATUS_CLICK);
		    	this.Open();		    	
		        break;
		}
		
		if(b) flushEditText();
	}
	
	public boolean onTouch(MotionEvent event, final OZPageView view, boolean isDown, boolean isMovePosition, boolean isDetectLongClick){
		// Controls other than buttons and toggle buttons act only on the final event: down, move
		// and long-press calls return true without opening.
		if(!(this.getComponentType() == OZInputComponent.BUTTON || this.getComponentType() == OZInputComponent.TOGGLEBUTTON)){
			if(isDown || isMovePosition || isDetectLongClick){
				return true;
			}
		}
		boolean b = true;
		this.addStatus(OZInputComponent.STATUS_CLICK);
		nativeGetTooltipText();
		switch (getComponentType( ))
		{
		    case OZInputComponent.IMAGEPICKER:
		    case OZInputComponent.SIGNPAD:
		    case OZInputComponent.EDITBOX:
		    	b = false;
		    	if(this instanceof ICDateTimePickerWnd){
					((ICDateTimePickerWnd) this).isClickedDateTimePicker = true;
				}
		    	this.Open();
		    	break;
		    case OZInputComponent.DATETIMEPICKER:
		    case OZInputComponent.VOICERECORDER:
		    case OZInputComponent.COMBOBOX:
		    case OZInputComponent.RADIOBUTTON:
		    case OZInputComponent.CHECKBOX:
		    	if(this instanceof ICDateTimePickerWnd){
					((ICDateTimePickerWnd) this).isClickedDateTimePicker = true;
				}
		    	this.Open();
		    	break;
		    case OZInputComponent.NUMERICUPDOWN:
		    case OZInputComponent.VIDEOPLAYER:
		    	this.Open();
		    	break;
		    case OZInputComponent.BUTTON:{
	    		((ICButtonWnd)this).isDown = isDown; 
	    		if(!isDown && !isMovePosition && !isDetectLongClick){
					this.Open();
				}
	    		this.repaint();
				this.removeStatus(OZInputComponent.STATUS_CLICK);
				break;
		    }
		    case OZInputComponent.TOGGLEBUTTON:{
	    		((ICToggleButtonWnd)this).isDown = isDown;
	    		if(((ICToggleButtonWnd)this).isDown) {
	    			((ICToggleButtonWnd)this).isDownLastTime = System.currentTimeMillis();
	    		}
	    		if(!isDown && !isMovePosition && !isDetectLongClick){
					this.Open();
				}
	    		this.repaint();
	    		break;
		    }
		    default:{
		    	b=false;
		    	this.removeStatus(OZInputComponent.STATUS_CLICK);
		    	this.Open();		    	
		        break;
		    }
		}
		
		// Other edit boxes are committed after Open, for the same types as in onTouchDirect,
		// including on a button's down event.
		if(b) {
			flushEditText();
		}
		return true;
	}
	
	/**
	 * Returns true for every Escape, Back and Tab key, and for any key a hook consumed. The hooks
	 * run only while STATUS_KEY_INPUT_IGNORE is clear.
	 */
	public boolean onKeyPress(int keyCode, KeyEvent event) {
		boolean isKeyoff = false;
		boolean isConsumeEvent = false;
		boolean isESCKey = (keyCode == KeyEvent.KEYCODE_ESCAPE)  || (keyCode == KeyEvent.KEYCODE_BACK);
		if(!isStatus(STATUS_KEY_INPUT_IGNORE)){
			
			// Escape and Back act on release; Enter, Delete and Tab act on press.
			if (isESCKey && event.getAction() == KeyEvent.ACTION_UP) {
				isConsumeEvent = OnESCKeyPress(event);
			}else if (event.getAction() == KeyEvent.ACTION_DOWN){
					
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER: {
					isConsumeEvent = OnEnterKeyPress(event);
					break;
				}
					
				case KeyEvent.KEYCODE_DEL:
				case KeyEvent.KEYCODE_FORWARD_DEL:{
					isConsumeEvent = OnDelKeyPress(event);
					break;
				}
				
				case KeyEvent.KEYCODE_TAB: {
					// Held Tab repeats are ignored. Shift+Tab needs a previous neighbour and Tab a
					// next one, or OnTabKeyPress is not called.
					if(event.getRepeatCount( ) == 0 ) {
						if(( event.isShiftPressed() && isShowPrevBtn() ) || (!event.isShiftPressed() && isShowNextBtn() ) ) {
							isConsumeEvent = OnTabKeyPress(event);
						}
					}
					break;
				}						
				default: 
					break;
				}
			}
			// A consumed key starts a 200 ms window in which further keys skip the hooks.
			if (isConsumeEvent) {
				setKeyInputIgnore(200);
			}
		}
		if (isESCKey || keyCode==KeyEvent.KEYCODE_TAB) {
			isKeyoff = true;
		} else if (isConsumeEvent) {
			isKeyoff = true;
		}
		return isKeyoff;
	}
	
	/**
	 * OZInputComponent$10 clears the bit after ignoreTime ms. With 0 or less it stays set until
	 * removeStatus or setStatus clears it, as closeInputComponentDialog does.
	 */
	protected void setKeyInputIgnore(int ignoreTime){
		this.addStatus(STATUS_KEY_INPUT_IGNORE);
		if(ignoreTime > 0){
			this.postDelayed(new OZInputComponent$10(this), ignoreTime);
		}
	}
	
	protected boolean OnEnterKeyPress(KeyEvent event) {
		return false;
	}
	
	protected boolean OnDelKeyPress(KeyEvent event) {
		return false;
	}
	
	protected boolean OnTabKeyPress(KeyEvent event) {
		return false;
	}
	
	/**
	 * Allowed only for a non-empty control, with the system property equal to true, ignoring case,
	 * and a value meaning code from 0x11000000 to 0x12000000 inclusive.
	 */
	protected boolean allowEFormCustomEvent(){
		int valueMeaningCode = getValueMeaningCode();
		if(!isEmptyComponent() && "true".equalsIgnoreCase(System.getProperty(PROPERTY_OZEFORMCUSTOMEVENT_ENABLE)) && 
			(valueMeaningCode >= 0x11000000 && valueMeaningCode <= 0x12000000) ){
			return true;
		}
		return false;
	}
	protected void callEFormCustomEventFocus(){
		if(allowEFormCustomEvent()){
			// Sends 1 for a click, 2 for a previous/next move and 8 for a set-focus call, checked
			// in that order, or 0 if none is set; callEFormCustomEventDone always sends 0.
			int status = 0;
			if(isStatus(STATUS_CLICK)){
				status = 1;
			}else if(isStatus(STATUS_PREVNEXT)){
				status = 2;
			}else if(isStatus(STATUS_SETFOCUS)){
				status = 8;
			}
			nativeOnEFormCustomEvent(status, 0);
		}
	}
	protected void callEFormCustomEventDone(){
		if(allowEFormCustomEvent()){
			nativeOnEFormCustomEvent(0, 0);
		}
	}
	protected void cancelIgnoreEvent(){
		nativeSetIgnoreEvent(false);
	}
	protected boolean isAcceptiongText(){
		// Asks the system input method manager whether an editor is currently accepting text.
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		return imm.isAcceptingText();
	}
	protected boolean isShowEditTextTooltip(){
		return getMainFrameView() != null && getMainFrameView().getBottomLayoutManager() != null && getMainFrameView().getBottomLayoutManager().getHeight() > 0;
	}

	protected void setNextButtonOnClickListener( OZButton b, android.view.View.OnClickListener listener) {
		setOZButtonOnClickListener(b, listener, isShowNextBtn());
	}	
	protected void setPrevButtonOnClickListener( OZButton b, android.view.View.OnClickListener listener) {
		setOZButtonOnClickListener(b, listener, isShowPrevBtn());
	}
	
	protected void setOZButtonOnClickListener( OZButton view, android.view.View.OnClickListener listener) {
		OZStorage.setOZButtonOnClickListener(view, listener);
	}	
	protected void setOZButtonOnClickListener( OZButton view, android.view.View.OnClickListener listener, boolean isShow) {
		OZStorage.setOZButtonOnClickListener(view, listener, isShow);
	}	

	/**
	 * Default drawing hooks for subclasses; this class reports false and 0.
	 */
	protected boolean getRealDraw_Bool(int flag ) {
		return false;
	}

	protected int getRealDraw_Int(int flag ) {
		return 0;
	}
	
	protected Paint getRealDrawPaint() {
		return realDraw_paint;
	}
	
	/**
	 * Subclasses draw in their overrides; this base version only records the bounds.
	 */
	protected void realDraw( Canvas canvas, float l, float t, float r, float b, float s, int fontPath, Typeface fontID) {
		setComponentBounds( l, t, r, b, s);
	}
	
	public static boolean isSkiaPaint( Paint p) {
		if( p != null ) {
			return (p instanceof OZPaintSkia);
		}
		return false;
	}

	/**
	 * Pairs with isSkiaPaint: drawButton picks its gradient call by the paint's class.
	 */
	public static Paint createPaintGraphicType() {
		// graphic type 1 draws with Skia
		if( OZPageView.getGraphicType() == 1) {
			return OZPaintSkia.create();
		}
		else {
			return new Paint();
		}
	}
	
	/**
	 * Draws a push-button look: a vertical two-colour gradient fills the clipped rectangle, the
	 * caption lines are drawn through drawTextSelf, and plain buttons get a bevel border. fontPath
	 * times the scale s gives the text size, so fontPath 10 at scale 1.5 draws 15-pixel text, with
	 * any sign dropped by Math.abs. The paint is reset first, so settings the caller put on it are
	 * lost.
	 */
	public static void drawButton( OZInputComponent c, Canvas canvas, float l, float t, float r, float b, float s, int fontPath, Typeface fontID, Paint paintObj, boolean isEnable, boolean isOnClick,   String[] caption, int fontColor, boolean isFontBold, int gravity) {
		
		OZTypeface typeface = new OZTypeface(canvas, fontID);
		
		c.setComponentBounds( l, t, r, b, s);
		
		canvas.save();
		Paint paint = paintObj;
		paint.reset();
		paint.setAntiAlias(false);
		int[] m_color = {0,0};
		float[] m_position = {0,0};
		
		// Pressed buttons get a darker gradient than released ones, and disabled and non-e-form
		// enabled buttons share the same colours. An enabled e-form button gets a fully
		// transparent gradient.
		if(!isEnable){
			if(isOnClick){
				m_color[0] = Color.rgb(200,200,200);
				m_color[1] = Color.rgb(100,100,100);
			}
			else{
			  	m_color[0] = Color.rgb(231,235,236);
			  	m_color[1] = Color.rgb(130,130,130);
			}
			m_position[0] = 0;
			m_position[1] = 1;
		}
		else{
			if(c.isEform()){
				m_color[0] = Color.argb(0, 255, 255, 255);
			  	m_color[1] = Color.argb(0, 255, 255, 255);
				m_position[0] = 0;
				m_position[1] = 1;
			}
			else{
				if(isOnClick){
					m_color[0] = Color.rgb(200,200,200);
					m_color[1] = Color.rgb(100,100,100);
				}
				else{
					m_color[0] = Color.rgb(231,235,236);
				  	m_color[1] = Color.rgb(130,130,130);
				}
				m_position[0] = 0;
				m_position[1] = 1;
			}
		}
		
		// OZPaintSkia takes the gradient through its own setter; a plain Paint gets a
		// LinearGradient shader running from top to bottom.
		if(OZPaintSkia.class.isInstance(paint)){
			((OZPaintSkia)paint).setLinearGradientShader(l,t,l,b,
				m_color[0], m_color[1], m_position[0], m_position[1], Shader.TileMode.CLAMP);
		}else{
			paint.setShader(new LinearGradient(l,t,l,b,
				m_color, m_position, Shader.TileMode.CLAMP));
		}
		
		// The clip, undone by restore, limits the fill, the text and the border to the rectangle.
		canvas.clipRect(new RectF(l,t,r,b));
		canvas.drawRect(new RectF(l,t,r,b), paint);
		
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(fontColor);
		
		typeface.setTypefaceToPaint(paint);
		paint.setFakeBoldText(isFontBold);
		paint.setTextSize( Math.abs(fontPath * s));
		
		c.drawTextSelf( canvas, paint, caption, l, t, r, b, Math.abs( fontPath * s), gravity);
		
		// The border is skipped only for enabled e-form buttons. The top and left edges take one
		// colour and the right and bottom edges the other, swapped when pressed; the stroke width
		// is the scale.
		if(!isEnable || (isEnable && !c.isEform())){
			paint.reset();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(s);
			
			if(!isOnClick){
				paint.setColor(-7829368);
				canvas.drawLine(l, t, r, t, paint);
				canvas.drawLine(l, t, l, b, paint);
				paint.setColor(-16777216);
			}
			else{
				paint.setColor(-16777216);
				canvas.drawLine(l, t, r, t, paint);
				canvas.drawLine(l, t, l, b, paint);
				paint.setColor(-7829368);
			}
			canvas.drawLine(r-1, t, r-1, b, paint);
			canvas.drawLine(l, b-1, r, b-1, paint);
		}
		
		canvas.restore();

	}
	
	/**
	 * Reuses one RectF field instead of allocating on each draw; s is the text size here.
	 */
	protected void drawTextSelf( Canvas canvas, Paint paint, String[] text, float l, float t, float r, float b, float s, int gravity) {
		if( mTempTextRect == null) {
			mTempTextRect = new RectF();
		}
		mTempTextRect.set(l, t, r, b);
		drawTextSelf(canvas, paint, text, mTempTextRect, s, gravity);
	}
	
	/**
	 * Lays out the lines one margin apart, the margin being the paint's descent plus s. Example:
	 * rectangle from 0 to 100, three lines, descent 5, s 15: margin is 20, and the centred first
	 * baseline is 0 + 50 − 20 − 5 + 7.5 = 32.5, then 52.5 and 72.5. With bottom gravity the first
	 * line goes at the bottom and later ones move up, so callers pass lines reversed by
	 * getTextToken. A null canvas, paint or text draws nothing.
	 */
	protected void drawTextSelf( Canvas canvas, Paint paint, String[] text, RectF layoutRect, float s, int gravity) {
		if( canvas == null || paint == null || text == null ) return;
		
		float y = 0;
		int count = text.length;
		
		int vgravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		int hgravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		
		float margin = paint.descent() + s;
		float rect_height = layoutRect.height();
		float rect_half_height = (rect_height+0.f)/2.f;
		
		switch (vgravity) {
		case Gravity.TOP:
			y = layoutRect.top + s;
			break;
		case Gravity.BOTTOM:
			y = layoutRect.bottom - paint.descent();
			break;
		case Gravity.CENTER_VERTICAL:
		default:
			y = layoutRect.top + rect_half_height - (count-1)*margin/2 - paint.descent() + s/2;
			break;
		}

		for (int i = 0; i < count; i++) {
			float remainder_w = 0;
			float rect_width = layoutRect.width();
			float text_width = paint.measureText(text[i]);
			remainder_w += rect_width;
			remainder_w -= text_width;
			
			// Centring is the default: x is the left edge plus half the spare width, which goes
			// negative when the text is wider than the rectangle. Left and right gravity inset the
			// text by two thirds of the descent.
			float x = layoutRect.left + remainder_w / 2;
			
			switch (hgravity) {
			case Gravity.LEFT:
				x = layoutRect.left+ paint.descent()*2/3;
				break;
			case Gravity.RIGHT:
				x = layoutRect.right - text_width - paint.descent()*2/3;
				break;
			case Gravity.CENTER_HORIZONTAL:
			default:
				break;
			}
			canvas.drawText(text[i], x, y, paint);
			
			if( vgravity == Gravity.BOTTOM) {
				y -= margin;
			}
			else {
				y += margin;
			}
		}
	}
	
	/**
	 * Returns the same RectF on each call, refreshed from the current bounds, so a caller that
	 * keeps it will see later changes.
	 */
	public RectF getCompRect() {
		if( mBounds == null ) {
			mBounds = new RectF();
		}
		mBounds.set(m_left, m_top, m_right, m_bottom);
		return mBounds;
	}
	
	public boolean isAutoCloseAtItemClick() {
		return mIsAutoCloseAtItemClick;
	}
	
	public void setAutoCloseAtItemClick( boolean isAutoClose) {
		this.mIsAutoCloseAtItemClick = isAutoClose;
	}

	public boolean isShow(){
		return false;
	}
	
	/**
	 * Looks for the first OZPageView among the children of the grandparent view and caches it.
	 * Detached or empty controls get null until a search succeeds; the grandparent must be a
	 * ViewGroup for the cast.
	 */
	public OZPageView getPageView() {
		if (!isEmptyComponent() && m_pageview == null && getParent() != null) {
			ViewParent vp = getParent().getParent();
			if (vp != null) {
				ViewGroup viewLayout = (ViewGroup) vp;
				int count = viewLayout.getChildCount();
				for (int i = 0; i < count; i++) {
					View child = viewLayout.getChildAt(i);
					if (child instanceof OZPageView) {
						m_pageview = (OZPageView) child;
						break;
					}
				}
			}
		} 
		return m_pageview;
	}
	
	/**
	 * Empty controls and controls without a page view skip the repaint.
	 */
	public void repaint() {
		if (!isEmptyComponent() && getPageView() != null) {
			getPageView().repaint();
		}
	}

	/**
	 * The removal runs 200 ms later through OZInputComponent$1, which checks the parent again at
	 * that point.
	 */
	public void removeFromParent() {		
		if (getParent() != null) {
			postDelayed(new OZInputComponent$1(this), 200);
		}
	}
	
	protected void InternalCloseInputComponentRun(){
		nativeOnCloseInputComponent();
	}
	
	protected void InternalUpdateInputComponent(boolean isUpdateFlag)
	{
		if(isUpdateFlag){
			nativeUpdateIC();
		}
	}
	
	/**
	 * With _closeDelay 0 or more and no-delay close off, the close is posted after that many
	 * milliseconds (50 by default). A negative delay or isNoDelayClose runs it at once on the
	 * calling thread.
	 */
	protected void InternalCloseInputComponent(final boolean isUpdateFlag) {
		
		Runnable r = new OZInputComponent$2(this, isUpdateFlag);
		
		if(_closeDelay >= 0 && !isNoDelayClose()){
			postDelayed(r, _closeDelay);
		} else {
			r.run();
		}
	}
	
	public void closeComponent() {
		closeInputComponentDialog();
	}
	/**
	 * Set once the close has run or been scheduled, or by setDispose; it blocks later opens and
	 * closes.
	 */
	public boolean _isDispose = false;
	/**
	 * Marks both the native side and this object disposed, so onCloseInputComponent and
	 * OpenPrevNext then do nothing.
	 */
	protected void setDispose( ) {
		nativeSetDispose();
		_isDispose = true;
	}
	protected void setDoNotUpdate() {
		nativeSetDoNotUpdate();
	}
	/**
	 * For callers off the UI thread: hands OZInputComponent$3, which calls
	 * closeInputComponentDialog, to OZStorage.workUIThread.
	 */
	protected void closeInputComponentDialogUIThread() {
		OZStorage.workUIThread( new OZInputComponent$3(this));
	}	
	protected void closeInputComponentDialog() {
		// Focus returns to the page view only when the control is not disposed, the call is on the
		// UI thread, and no previous/next hand-over or set-focus call is under way. Those flags
		// are read before setStatus clears them.
		if( !_isDispose && !isStatus(STATUS_CALL_PREVNEXT) && !isStatus(STATUS_CALL_SETFOCUS)) {
			if( OZStorage.isUIThread() ) {
				getPageView().requestFocus();
			}
		}
		setStatus(STATUS_NONE);
		
        // The orientation restored is the one saved on whichever control is open, which may not be
        // this one.
        if(getOpenDialogComponent() != null){
			int component_type = getOpenDialogComponent( ).getComponentType();
			
			// restore the orientation saved when the dialog was opened
			switch (component_type) {
			case SIGNPAD:
			case IMAGEPICKER:
			case EDITBOX:
			{
				((Activity)getContext()).setRequestedOrientation(getOpenDialogComponent( ).backup_screen_orientation);
			}
			default:break;
			}
        }
        
		
		if(getPageView() != null){
			getPageView().setOpenComponent( null) ;
		}
		
		// While ICImagePickerWnd.isStartGallayForNotClosePopup is set, an image picker skips
		// onCloseInputComponent; its open registration and status are already cleared by then.
		if(getComponentType() == IMAGEPICKER)
		{
			if(ICImagePickerWnd.isStartGallayForNotClosePopup)
			{
				return;
			}
			else
			{
				onCloseInputComponent( true);
			}
		}
		else
		{
			onCloseInputComponent( true);
		}
		
	}
	/**
	 * Milliseconds before the posted close runs; a negative value means at once.
	 */
	public int _closeDelay = 50;
	
	/**
	 * Runs only for a rendering control not yet disposed, so repeated calls close once. The native
	 * side is marked disposed first. The value update follows, unless isUpdateWithClose defers it
	 * into the close runnable, and _isDispose is set only after the close has run or been
	 * scheduled.
	 */
	public void onCloseInputComponent(boolean isUpdate ) {
		if(isInputRender() && !_isDispose){
			nativeSetDispose();
			if( !isUpdateWithClose( )) InternalUpdateInputComponent(isUpdate);
			InternalCloseInputComponent(isUpdate);
			_isDispose = true;
		}
	}
	
	/**
	 * Closes the component with a temporary close delay.
	 * @param delay close delay in milliseconds; a negative value closes immediately
	 */
	public void onCloseInputComponent(boolean isUpdate, int delay ) {
		// The override needs to last only through the call, because InternalCloseInputComponent
		// reads _closeDelay before posting. For example, delay -1 closes at once, and the previous
		// value is restored afterwards.
		int d = _closeDelay;
		_closeDelay = delay;
		onCloseInputComponent( isUpdate);
		_closeDelay = d;
	}
	
	/**
	 * Asks the native side for the tooltip and the neighbour ids before creating the builder.
	 */
	public OZInputComponent$OZInputComponentDialogBuilder requestDialogBuilder(Context context) {
		nativeGetTooltipText();
		nativeFindPrevNextComponent();
		return new OZInputComponent$OZInputComponentDialogBuilder(this, context);
	}
	
	protected OZInputComponent getSelf() {
		return this;
	}
	
	/**
	 * STATUS_CALL_PREVNEXT marks this control as handing over. That lets closeInputComponentDialog
	 * skip taking focus, and lets the next control pass ableOpenInputComponentDialog while this
	 * one is still open.
	 */
	protected void showPrevNextComp(String compId, boolean isNext) {
		addStatus(STATUS_CALL_PREVNEXT);
		showPrevNextComp(compId, isNext, 0L);
	}
	
	protected void showPrevNextComp(String compId, boolean isNext, long delay) {
		// Edit boxes keep focus; other types give it to the page view first. A positive delay
		// posts the native click through OZInputComponent$6.
		if (getComponentType() != EDITBOX) {
			getPageView().requestFocus();
		}
		if (delay > 0L) {
			postDelayed(new OZInputComponent$6(this, isNext), delay);
			return;
		}
		nativePrevNextComponentClick(isNext);
	}

	/** Closes the component's popup and moves on to the component compId before (isPrev) or after it. */
	protected void closePrevNextComponent(String compId, boolean isPrev, OZInputComponent component, Dialog dialog) {
		// The hand-over flag is set before the dismiss and the close, so the close does not pull
		// focus back to the page view.
		component.showPrevNextComp(compId, isPrev);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		component.closeInputComponentDialog();
	}

	protected String getLanguage() {
		return OZStorage.getLanguage();
	}
	
	protected boolean isLanguage_US() {
		if( OZStorage.isViewerLanguageEquals( Locale.US)) {
			return true;
		}
		return false;
	}
	
	protected boolean isLanguage_JP() {
		if( OZStorage.isViewerLanguageEquals( Locale.JAPAN)) {
			return true;
		}
		return false;
	}
	
	protected boolean isCustomID(String customKey){
		// -1 from OZStorage.getCustomID means no custom resource; a null key gives false.
		return customKey != null && OZStorage.getCustomID(customKey) != -1;
	}
	
	protected boolean isCustomID(String[] customKey){
		if(customKey != null){
			for(int i = 0; i < customKey.length; i++){
				if(isCustomID(customKey[i])){
					return true;
				}
			}
		}
		return false;
	}
	
	protected OZButton getOZButtonFromResouce(String[] customKey, String defKey, String text, boolean usingOpacityFilter){
		return getOZButtonFromResouce( null, customKey, defKey, text, usingOpacityFilter);
	}
	
	/**
	 * The layout size comes from the current background's intrinsic size, so btn must have a
	 * background. Custom keys are tried in order, and the first whose resource applies wins and
	 * clears the caption. Otherwise the default asset is loaded; failures are logged and the old
	 * background is kept. text is applied only to buttons without a custom resource.
	 */
	protected OZButton getOZButtonFromResouce(OZButton btn, String[] customKey, String defKey, String text, boolean usingOpacityFilter){
		if(btn == null){
			btn = new OZButton(getContext());
		}
		
		btn.setLayoutParams(new LinearLayout.LayoutParams(btn.getBackground().getIntrinsicWidth(), btn.getBackground().getIntrinsicHeight()));
		
		
		boolean isOnPreference = false;
		if(customKey != null){
			for(int i = 0; i < customKey.length; i++){
				if(isCustomID(customKey[i])){
					if(setCustomResource(btn, customKey[i])){
						btn.setText("");
						btn.setResource(true);
						isOnPreference = true;
						break;
					}
				}
			}
		}
		
		if(defKey != null && !isOnPreference){
			try{				
				changeDrawable(btn, defKey, usingOpacityFilter);
				btn.setResource(false);
				
			}catch(Exception e){
				e.printStackTrace();
				Log.e(toString( ), "Failed get image : "+defKey);
			}
		}
		
		if(text != null && !btn.isResource()){
			btn.setText(OZAndroidResource.getResource(text));
		}
		
		return btn;
	}

	/**
	 * Loads the asset and, when usingOpacityFilter is set, tints it by control type before
	 * installing it; an unreadable asset leaves the button unchanged.
	 */
	protected void changeDrawable(OZButton btn, String defKey, boolean usingOpacityFilter) {
		try{
			InputStream is = getContext().getResources().getAssets().open(OZStorage.getImagePath(defKey));	
			Drawable drawable = OZStorage.getDrawable(is);
			
			if(usingOpacityFilter){
				
				int type = getComponentType();
				PorterDuffColorFilter filter = null;
				switch (type) {
					case IMAGEPICKER:
					{
						// For a picker with camera type 4 or 7 and a choice made, the disabled
						// previous, next and empty icons turn gray and the rest take the default
						// text colour. Otherwise a fixed DARKEN filter applies.
						boolean isFileImage = false;
						if (((ICImagePickerWnd)this).getCameraType( ) == 4 ||
								((ICImagePickerWnd)this).getCameraType( ) == 7 ) {
							isFileImage = true;
						}
						if( isFileImage  && ((ICImagePickerWnd)this).m_isChoiced) {
							if( defKey.equalsIgnoreCase(BG_DEF_PREVBTN_DISABLE2 ) ||
								defKey.equalsIgnoreCase(BG_DEF_NEXTBTN_DISABLE2 ) ||
								defKey.equalsIgnoreCase(BG_DEF_EMPTYBTN_DISABLE ) ) {
								filter = new PorterDuffColorFilter( Color.GRAY, PorterDuff.Mode.SRC_ATOP );							
							}
							else {
								filter = new PorterDuffColorFilter( new TextView( getContext() ).getTextColors().getDefaultColor(), PorterDuff.Mode.SRC_ATOP );
							}
						}
						else {
							filter = new PorterDuffColorFilter(0xE6FFFFFF, PorterDuff.Mode.DARKEN);
						}
						break;
					}
					case SIGNPAD:
					{
						// Keep-ratio sign modes tint the disabled icons gray and the others white,
						// and zoom mode gets the DARKEN filter. Other sign modes are left
						// untinted.
						boolean isRatio = ((ICSignPadWnd)this).isSignModePadLikeKeepRatio() || ((ICSignPadWnd)this).isSignModePadLikeScrollable_Type_KeepRatio(); 
						boolean isZoom = ((ICSignPadWnd)this).isSignModeZoom(); 
						
						if( isRatio ) {
							if( defKey.equalsIgnoreCase(BG_DEF_PREVBTN_DISABLE2 ) ||
								defKey.equalsIgnoreCase(BG_DEF_NEXTBTN_DISABLE2 ) ||
								defKey.equalsIgnoreCase(BG_DEF_EMPTYBTN_DISABLE ) ) {
								filter = new PorterDuffColorFilter( Color.GRAY, PorterDuff.Mode.SRC_ATOP );							
							}
							else {
								filter = new PorterDuffColorFilter( Color.WHITE, PorterDuff.Mode.SRC_ATOP );
							}
						}
						else if( isZoom ) {
							filter = new PorterDuffColorFilter(0xE6FFFFFF, PorterDuff.Mode.DARKEN);
						}							
						break;
					}
					case NUMERICUPDOWN:
					case CHECKBOX:
					case RADIOBUTTON:
					case COMBOBOX:
					case VOICERECORDER:
					case DATETIMEPICKER:
					case TOGGLEBUTTON:{
						// These types tint icons with the default text colour of a fresh TextView,
						// and gray for the disabled previous, next and empty icons.
						int color = new TextView(getContext()).getTextColors().getDefaultColor();
						filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
						
						if( defKey.equalsIgnoreCase(BG_DEF_PREVBTN_DISABLE2 ) ||
							defKey.equalsIgnoreCase(BG_DEF_NEXTBTN_DISABLE2 ) ||
							defKey.equalsIgnoreCase(BG_DEF_EMPTYBTN_DISABLE ) ) {
							filter = new PorterDuffColorFilter( Color.GRAY, PorterDuff.Mode.SRC_ATOP );
						}
						break;
					}
					default:{						
						break;
					}
				}
				
				if(filter != null){
					drawable.setColorFilter(filter);
				}
			}
			
			btn.setBackgroundDrawable(drawable, usingOpacityFilter);
		}catch(IOException e) {
			return;
		}
	}
	
	/**
	 * Only an id other than -1 is applied. A failing setBackgroundResource is logged and reported
	 * as false, so the caller falls back to the default asset.
	 */
	protected boolean setCustomResource(View btn, String defKey){
		int id = OZStorage.getCustomID(defKey);
		
		if(btn != null && id != -1){
			try{
				btn.setBackgroundResource(id);
				return true;
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Sign pads wrap each button in its own LinearLayout. Auto-sized buttons get the cached size
	 * from getOZInputComponentButtonTextSize.
	 */
	public void addViewbutton(LinearLayout layout, OZButton btn){
		if(getComponentType() != SIGNPAD){
			layout.addView(btn);
		}else{
			LinearLayout wrapper = new LinearLayout(getContext());
			wrapper.addView(btn);
			layout.addView(wrapper);
		}
		if(btn.isAutoTextSize()){
			btn.setTextSize(getOZInputComponentButtonTextSize());
		}
	}
	
	/**
	 * A disabled button uses the disabled keys and, as a text button, the disabled caption colour;
	 * icon buttons and custom resources get no caption.
	 */
	protected OZButton getNextButton(boolean isDisbaleBtn){
		String defKey = getNextButtonDefaultBGPath(isDisbaleBtn);
		OZButton btn = getOZButtonFromResouce(getNextButtonCustomBGResourceId(isDisbaleBtn), defKey, null, m_isIconType);
		
		
		if(!btn.isResource()){
			if(!m_isIconType){
				btn.setText(OZAndroidResource.getResource(TEXT_RES_NEXTBTN));
				btn.setTextColor(getPrevNextButtonTextColor(isDisbaleBtn));
			}
		}
		
		setOZButtonCommonInit(btn);
		return btn;
	}
	
	/**
	 * The button takes the disabled look when there is no next neighbour.
	 */
	public OZButton getNextButton(){
		return getNextButton(!isShowNextBtn());
	}
	
	public OZButton getPrevButton(){
		return getPrevButton(!isShowPrevBtn());
	}
	
	protected OZButton getPrevButton(boolean isDisableBtn){
		String defKey = getPrevButtonDefaultBGPath(isDisableBtn);
		
		OZButton btn = getOZButtonFromResouce(getPrevButtonCustomBGResourceId(isDisableBtn), defKey, null, m_isIconType);
		
		if(!btn.isResource()){
			if(!m_isIconType){
				btn.setText(OZAndroidResource.getResource(TEXT_RES_PREVBTN));
				btn.setTextColor(getPrevNextButtonTextColor(isDisableBtn));
			}
		}
		
		setOZButtonCommonInit(btn);
		return btn;
	}
	
	protected OZButton getCompleteButton(){
		String defKey = getCompleteButtonDefaultBGPath();
		
		OZButton btn = getOZButtonFromResouce(getConfirmButtonCustomBGResourceId(), defKey, null, m_isIconType);
		
		if(!btn.isResource()){
			if(!m_isIconType){
				btn.setText(OZAndroidResource.getResource(TEXT_RES_COMPLETEBTN));
				btn.setTextColor(Color.WHITE);
			}
		}
		
		setOZButtonCommonInit(btn);
		return btn;
	}

	protected OZButton getConfirmButton(){
		String defKey = getConfirmButtonDefaultBGPath();
		OZButton btn = getOZButtonFromResouce(getConfirmButtonCustomBGResourceId(), defKey, null, m_isIconType);
		
		if(!btn.isResource()){
			if(!m_isIconType){
				int stringResId=60014;
				btn.setText(OZAndroidResource.getResource(stringResId));
				btn.setTextColor(Color.WHITE);
			}
		}
		setOZButtonCommonInit(btn);
		
		return btn;
	}
	
	protected OZButton getCancelButton(){
		String defKey = getCancelButtonDefaultBGPath();
		OZButton btn = getOZButtonFromResouce(getCancelButtonCustomBGResourceId(), defKey, null, m_isIconType);
		
		if(!btn.isResource()){
			if(!m_isIconType){
				int stringResId=60015;
				btn.setText(OZAndroidResource.getResource(stringResId));
				btn.setTextColor(Color.BLACK);
			}
		}
		
		setOZButtonCommonInit(btn);
		return btn;
	}
	
	/**
	 * Text-style reset buttons are created hidden. Icon-style ones use the empty icon and are
	 * clickable only when enabled. Both kinds use the cancel button's custom keys.
	 */
	protected OZButton getInitButton(boolean isDisable){
		String defKey;
		if(!m_isIconType){
			defKey = "resource/default_btn_init@2x.png";
		}else{
			defKey = getInitButtonDefaultBGPath(isDisable);
		}
		OZButton btn = getOZButtonFromResouce(getCancelButtonCustomBGResourceId(), defKey, null, m_isIconType);
		
		if(!m_isIconType){
			btn.setVisibility(View.GONE);
		}else{
			btn.setClickable(!isDisable);
		}
		
		if(!btn.isResource()){
			if(!m_isIconType){
				btn.setText(OZAndroidResource.getResource(TEXT_RES_INITBTN));
				btn.setTextColor(getPrevNextButtonTextColor(isDisable));
			}
		}
		
		setOZButtonCommonInit(btn);
		return btn;
	}
	
	/**
	 * Unlike the one-argument version, the button stays visible and clickable, with a black
	 * caption.
	 */
	protected OZButton getInitButton(){
		String defKey;
		if(!m_isIconType){
			defKey = "resource/default_btn_init@2x.png";
		}else{
			defKey = "resource/default_btn_empty@2x.png";
		}
		OZButton btn = getOZButtonFromResouce(getCancelButtonCustomBGResourceId(), defKey, null, m_isIconType);
		
		if(!btn.isResource()){
			if(!m_isIconType){
				btn.setText(OZAndroidResource.getResource(TEXT_RES_INITBTN));
				btn.setTextColor(Color.BLACK);
			}
		}
		
		setOZButtonCommonInit(btn);
		return btn;
	}
	
	protected String getInitButtonDefaultBGPath(boolean isDisable){
		String defKey;
		if(!isDisable){
			defKey = "resource/default_btn_empty@2x.png";
		}else{
			defKey = "resource/default_btn_empty_d@2x.png";
		}
		return defKey;
	}

	protected String getCompleteButtonDefaultBGPath(){
		String defKey;
		if(!m_isIconType){
			defKey = "resource/default_btn_confirm@2x.png";
		}else{
			defKey = "resource/default_btn_confirm_icon@2x.png";
		}
		
		return defKey;
	}
	
	protected String getConfirmButtonDefaultBGPath(){
		String defKey;
		if(!m_isIconType){
			defKey = "resource/default_btn_confirm@2x.png";
		}else{
			defKey = "resource/default_btn_confirm_icon@2x.png";
		}
		
		return defKey;
	}
	
	protected String getCancelButtonDefaultBGPath(){
		String defKey;
		if(!m_isIconType){
			defKey = "resource/default_btn_init@2x.png";
		}else{
			defKey = "resource/default_btn_init_icon@2x.png";
		}
		
		return defKey;
	}
	
	/**
	 * White for enabled buttons and a fixed other colour for disabled ones.
	 */
	protected int getPrevNextButtonTextColor(boolean isDisableBtn){
		int defcolor = !isDisableBtn?Color.WHITE:0xff393b38;
		
		return defcolor;
	}
	
	protected String getNextButtonDefaultBGPath(boolean isDisbaleBtn){
		String defKey;
		if(!isDisbaleBtn){
			if(!m_isIconType){
				defKey = "resource/default_btn_prevnext@2x.png";
			}else{
				defKey = "resource/default_btn_next_icon@2x.png";
			}		
		}
		else{
			if(!m_isIconType){
				defKey = "resource/default_btn_prevnext_d@2x.png";
			}else{
				defKey = "resource/default_btn_next_icon_d@2x.png";
			}
		}
		
		return defKey;
	}
	
	protected String getPrevButtonDefaultBGPath(boolean isDisableBtn){
		String defKey;
		if(!isDisableBtn){
			if(!m_isIconType){
				defKey = "resource/default_btn_prevnext@2x.png";
			}else{
				defKey = "resource/default_btn_prev_icon@2x.png";
			}
		}
		else{
			if(!m_isIconType){
				defKey = "resource/default_btn_prevnext_d@2x.png";
			}else{
				defKey = "resource/default_btn_prev_icon_d@2x.png";
			}
		}
		
		return defKey;
	}
	
	protected String[] getCancelButtonCustomBGResourceId(){
		return new String[]{CUSTOM_BG_RES_CANCELBTN};
	}
	
	protected String[] getConfirmButtonCustomBGResourceId(){
		return new String[]{CUSTOM_BG_RES_CONFIRMBTN};
	}
	
	protected String[] getNextButtonCustomBGResourceId(boolean disabledBtn){
		String[] customKey;
		if(!disabledBtn){
			customKey = new String[]{CUSTOM_BG_RES_NEXTBTN_ENABLE};
		}else{
			customKey = new String[]{CUSTOM_BG_RES_NEXTBTN_DISABLE};
		}
		
		return customKey;
	}
	
	protected String[] getPrevButtonCustomBGResourceId(boolean disabledBtn){
		String[] customKey;
		if(!disabledBtn){
			customKey = new String[]{CUSTOM_BG_RES_PREVBTN_ENABLE};
		}else{
			customKey = new String[]{CUSTOM_BG_RES_PREVBTN_DISABLE};
		}
		
		return customKey;
	}
	
	
	/**
	 * Returns the id of the first key that is not -1, or -1; customKey must not be null.
	 */
	protected int getCustomResourceID(String[] customKey){
		for(int i = 0; i < customKey.length; i++){
			int id = OZStorage.getCustomID(customKey[i]);
			if(id != -1){
				return id;
			}
		}
		
		return -1;
	}
	
	/**
	 * Scans only the rows the ListView currently has as children, and only radio buttons placed
	 * directly in a LinearLayout row; returns null when none is checked.
	 */
	protected RadioButton getCheckedRadioBtn(ListView listView){
		int count = listView.getChildCount();
		for(int i = 0; i < count; i++){
			View child = listView.getChildAt(i);
			if(child instanceof LinearLayout){
				LinearLayout row = (LinearLayout) child;
				for(int j = 0; j < row.getChildCount(); j++){
					if(row.getChildAt(j) instanceof RadioButton){
						RadioButton radio = (RadioButton) row.getChildAt(j);
						if(radio.isChecked()){
							return radio;
						}
					}
				}
			}
		}
		return null;
	}
	
	protected boolean OnESCKeyPress(KeyEvent event ) {
		return false;
	}
	
	/**
	 * postInvalidate may be called from any thread.
	 */
	public void UpdateValue( ) {
		OZPageView pageView = getPageView();
		if( pageView != null ) {
			pageView.postInvalidate();
		}
	}	
	
	/**
	 * Compares the measured text width, truncated to whole pixels, with width: 120.7 against 120
	 * gives false.
	 */
	protected boolean isCheckMultiLine(TextView tv, String text, int width) {
		int cnt = (int)tv.getPaint( ).measureText(text);
		return cnt > width;
	}
	public void setNotInvalidate( boolean t) {
		if( getPageView() != null ) {
			getPageView().isNotInvalidate(t);
		}
	}
	
	/**
	 * Sizes the button from its background's intrinsic size, scaled by the density only at 1.5 or
	 * below: 100x40 becomes 150x60 at 1.5 but stays 100x40 at 2. From API 21 the captions keep
	 * their case.
	 */
	protected void setOZButtonLayout( OZButton btn) {
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			btn.setAllCaps(false);
		}
		float height;
		float width;
		
		height = btn.getBackground().getIntrinsicHeight( );
		width = btn.getBackground().getIntrinsicWidth( );
		
		if(OZStorage.getDensityDPI() <= 1.5f){
			height = height * OZStorage.getDensityDPI();
			width = width  * OZStorage.getDensityDPI();
		}
		
		LinearLayout.LayoutParams r = new LinearLayout.LayoutParams((int)width,(int)height);
		btn.setLayoutParams(r);
	}
	
	/**
	 * Custom-resource buttons keep their background's intrinsic size, unscaled; other buttons lose
	 * their padding and go through setOZButtonLayout. Null does nothing.
	 */
	protected void setOZButtonCommonInit(OZButton btn) {
		if( btn != null ){
			if(btn.isResource()){
				btn.setLayoutParams(new LinearLayout.LayoutParams(btn.getBackground().getIntrinsicWidth(), btn.getBackground().getIntrinsicHeight()));
				return;
			}
			btn.setPadding(0, 0, 0, 0);
			setOZButtonLayout(btn);
		}
	}

	public MainFrameView getMainFrameView( ) {
		OZPageView pageView = getPageView();
		return pageView != null ? pageView.getMainFrameView() : null;

	}
	/**
	 * Briefly adds a dummy edit text and focuses it. It then hides the soft keyboard through the
	 * dummy's window token, returns focus to the page view and removes the dummy; the page view
	 * must exist.
	 */
	protected void removeKeyboardByDummy( ){
		EditText dummy = new OZInputComponent$DummyEditText(this, getContext());
		addView( dummy );
		dummy.requestFocus();
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow( dummy.getWindowToken(), 0);
		getPageView().requestFocus( );
		removeView( dummy );
	}
	private RectF mTempTextRect;

	/**
	 * onCloseInputComponent and OZInputComponent$9 act only on controls with this flag set.
	 */
	public void setInputRender(boolean isRender) {
		this.m_isInputRender = isRender;
	}
	
	public boolean isInputRender(){
		return m_isInputRender;
	}

	public void beginIgnoreScrollEvent() {
		OZPageView pageView = getPageView();
		if( pageView != null ) pageView.beginIgnoreScrollEvent();
	}
	/**
	 * Sets the page view's counter to 0 directly instead of going through a method.
	 */
	public void endIgnoreScrollEvent() {

		OZPageView pageView = getPageView();
		if( pageView != null ) pageView._isIgnoreScrollEvent = 0;
	}  

	protected boolean isReverseTextToken(int gravity) {
		
		boolean _isReverse = ((gravity & Gravity.VERTICAL_GRAVITY_MASK)==Gravity.BOTTOM);
		
		return _isReverse;
	}
	/**
	 * Splits text into lines and keeps empty ones. Each newline gets a marker first, because
	 * StringTokenizer skips empty tokens, and the marker is stripped afterwards: "a\n\nb" gives a,
	 * an empty line, b. A trailing newline is doubled so the last empty line survives: "a\n" gives
	 * a and an empty line. isReverse flips the order for bottom-aligned drawing, and null or empty
	 * text gives null.
	 */
	protected String[] getTextToken(String text, boolean isReverse) { 
		String[] lines = null;
		if( text != null && !"".equals(text) )
		{
			if(text.endsWith("\n")){
				text += "\n";
			}
			
			String tempText = text.replaceAll("\n", "_OZ_LINE_\n");
			StringTokenizer token = new StringTokenizer( tempText, "\n");
			int total = token.countTokens();
			
			if(total > 0){
				lines = new String[total];
				
				for(int i = 0; i < total; i++){
					int coreIndex = isReverse ? total - i -1:i;
					lines[coreIndex] = "";
					if(token.hasMoreTokens()){
						lines[coreIndex] = token.nextToken().replaceAll("_OZ_LINE_", "");
					}
				}
			}else{
				lines = new String[]{tempText};
			}
			
		}
		return lines;
	}
}

/* The anonymous and inner classes OZInputComponent refers to by name. */

/** Removes the component from its parent (posted by removeFromParent). */
class OZInputComponent$1 implements Runnable {
	private final OZInputComponent c;
	OZInputComponent$1(OZInputComponent c) { this.c = c; }
	public void run() {
		if (c.getParent() instanceof ViewGroup) ((ViewGroup) c.getParent()).removeView(c);
	}
}

/** The close itself: a component that updates with its close pushes its value first. */
class OZInputComponent$2 implements Runnable {
	private final OZInputComponent c;
	private final boolean isUpdateFlag;
	OZInputComponent$2(OZInputComponent c, boolean isUpdateFlag) { this.c = c; this.isUpdateFlag = isUpdateFlag; }
	public void run() {
		if (c.isUpdateWithClose()) c.InternalUpdateInputComponent(isUpdateFlag);
		c.InternalCloseInputComponentRun();
	}
}

/**
 * Posted through closeInputComponentDialogUIThread.
 */
class OZInputComponent$3 implements Runnable {
	private final OZInputComponent c;
	OZInputComponent$3(OZInputComponent c) { this.c = c; }
	public void run() { c.closeInputComponentDialog(); }
}

/** Shows the keypad placeholder once the portrait layout has settled. */
class OZInputComponent$4 implements Runnable {
	private final View tempKeypadLayout;
	OZInputComponent$4(OZInputComponent c, View tempKeypadLayout) { this.tempKeypadLayout = tempKeypadLayout; }
	public void run() { tempKeypadLayout.setVisibility(View.VISIBLE); }
}

/** After the dialog's first layout, arranges it for the current screen orientation, once. */
class OZInputComponent$5 implements ViewTreeObserver.OnGlobalLayoutListener {
	private final OZInputComponent c;
	private final TextView titleText;
	private final View v, editView, tempKeypadLayout;
	OZInputComponent$5(OZInputComponent c, TextView titleText, View v, View editView, View tempKeypadLayout) {
		this.c = c; this.titleText = titleText; this.v = v; this.editView = editView; this.tempKeypadLayout = tempKeypadLayout;
	}
	public void onGlobalLayout() {
		titleText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		// Portrait is passed as the negation of IsDisplayLandscape, so any display not reported as
		// landscape counts as portrait.
		c.onDialogChangeOrientationResult(!OZStorage.IsDisplayLandscape(c.getContext()), v, tempKeypadLayout, editView);
	}
}

/**
 * Delayed native previous/next click posted by showPrevNextComp.
 */
class OZInputComponent$6 implements Runnable {
	private final OZInputComponent c;
	private final boolean isNext;
	OZInputComponent$6(OZInputComponent c, boolean isNext) { this.c = c; this.isNext = isNext; }
	public void run() { c.nativePrevNextComponentClick(isNext); }
}

/** The dummy edit text leaves once the keyboard focus has moved on. */
class OZInputComponent$7 implements View.OnFocusChangeListener {
	OZInputComponent$7(OZInputComponent c) { }
	public void onFocusChange(final View v, boolean hasFocus) {
		// The removal is posted instead of done inside the focus callback, and happens only if the
		// view still has a parent.
		if (!hasFocus) v.post(new Runnable() {
			public void run() {
				if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
			}
		});
	}
}

/**
 * Delayed open posted by OnShowPrevNextClick.
 */
class OZInputComponent$8 implements Runnable {
	private final OZInputComponent c;
	OZInputComponent$8(OZInputComponent c) { this.c = c; }
	public void run() { c.OpenPrevNext(); }
}

/** Commits every other open edit box of the page. */
class OZInputComponent$9 extends OZPageView.OnFindCompWndListenerBase {
	private final OZInputComponent c;
	OZInputComponent$9(OZInputComponent c) { this.c = c; }
	public void OnComponent(OZComponentWnd component, float w, float h) {
		OZInputComponent ic = component.getInputComponent();
		// Skips the calling control; onCloseInputComponent itself ignores boxes that are already
		// disposed.
		if (ic != c && ic instanceof ICEditWnd && ic.isInputRender()) ic.onCloseInputComponent(true);
	}
}

/**
 * Ends the key-ignore window started by setKeyInputIgnore.
 */
class OZInputComponent$10 implements Runnable {
	private final OZInputComponent c;
	OZInputComponent$10(OZInputComponent c) { this.c = c; }
	public void run() { c.removeStatus(OZInputComponent.STATUS_KEY_INPUT_IGNORE); }
}

/** An invisible edit text that takes the keyboard focus in the component's place. */
class OZInputComponent$DummyEditText extends EditText {
	OZInputComponent$DummyEditText(OZInputComponent c, Context context) {
		super(context);
		// 1x1 at the top-left with a transparent background, so it can take focus without being
		// seen.
		setLayoutParams(new AbsoluteLayout.LayoutParams(1, 1, 0, 0));
		setBackgroundColor(Color.TRANSPARENT);
	}
}

class OZInputComponent$OZInputComponentDialogBuilder extends OZInputComponentDialogBuilder {
	/**
	 * Binds the builder to this control; requestDialogBuilder creates it.
	 */
	OZInputComponent$OZInputComponentDialogBuilder(OZInputComponent c, Context context) { super(c, context); }
}
