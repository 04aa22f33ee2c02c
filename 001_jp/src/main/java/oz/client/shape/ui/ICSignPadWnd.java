/*
 * Implements an on-page signature input component: from its sign mode (pad, dialog, zoom,
 * embedded) and view type (keep ratio, fit to frame, scrollable) it builds a popup layout, shows
 * it through a dialog controller, and on confirm hands the drawn path text or bitmap to native
 * code. Opening a pad gives every member of its sign group an ICSignGroup whose main is the
 * opener, so mode, view type and erase mode are read from that main until clearGroup detaches the
 * group. Stroke data sits in a path-text StringBuffer and a Skia path, which native callbacks such
 * as setComponentPath and setComponentPathString fill and realDraw paints, either as stored or
 * fitted to the real signed rectangle while a sign view is attached. The control path runs Open,
 * onClick, showWindow, createSignView and then a layout builder; closeInputComponentDialog,
 * closeWindow and clearGroup undo it. Many steps are posted with delays because they wait on the
 * soft keyboard, layout passes or page animations.
 */
package oz.client.shape.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import oz.client.shape.ui.controller.SignPadWndDialogController;
import oz.client.shape.ui.controller.SignPadWndDialogWrapController;
import oz.client.shape.ui.controller.SignPadWndEmbeddedController;
import oz.client.shape.ui.controller.SignPadWndPopupController;
import oz.client.shape.ui.view.OZSignPadEraseGroupVIew;
import oz.client.shape.ui.view.OZSignpadScrollView;
import oz.main.MainFrameView;
import oz.main.OZPageView;
import oz.main.OZPageView.OnFindCompWndListenerBase;
import oz.main.OZStorage;
import oz.resource.OZAndroidResource;
import oz.util.OZButton;
import oz.util.OZPathSkia;
import oz.util.OZTypeface;

public class ICSignPadWnd extends OZInputComponent {
	/**
	 * Sign mode values kept in m_signModeType; showWindow has branches for PAD, DIALOG, ZOOM and
	 * EMBEDDED, and init_Type starts every pad in PAD.
	 */
	public static final int SIGNMODE_PAD = 1;
	public static final int SIGNMODE_DIRECT = 2;
	public static final int SIGNMODE_ZOOM = 3;
	public static final int SIGNMODE_DIALOG = 4;
	public static final int SIGNMODE_EXTERNAL = 5;
	public static final int SIGNMODE_EMBEDDED = 6;

	/**
	 * Draw modes: PATH keeps strokes as path text plus a Skia path, BITMAP keeps a Bitmap;
	 * init_Type selects PATH, and realDraw picks realDraw_Bitmap or realDraw_Path from this value.
	 */
	public static final int SIGNDRAW_PATH = 2;
	public static final int SIGNDRAW_BITMAP = 1;

	public static final String CUSTOM_COLOR_RES_SIGNPAD_TITLE = "OZSignPadTitleTextColor.Resource";
	public static final String CUSTOM_BG_RES_SIGNPAD_TITLE = "OZSignPadTitleBackground.Resource";
	public static final String CUSTOM_BG_RES_SIGNPAD_VIEW = "OZSignPadViewBackground.Resource";

	/**
	 * Where the init and confirm icons go, read by linearLayoutSetting; init_Type defaults to
	 * SIGNBOTTOM.
	 */
	public static final int SIGNPADICONPOS_VIEWERTOP = 1;
	public static final int SIGNPADICONPOS_VIEWERBOTTOM = 2;
	public static final int SIGNPADICONPOS_SIGNTOP = 3;
	public static final int SIGNPADICONPOS_SIGNBOTTOM = 4;

	/**
	 * Prev/next button positions; linearLayoutPreNextSetting puts each _LEFT value in the same
	 * container as its plain twin, and keypad_prevNextBtnLeftPos uses the _LEFT values to reorder
	 * the builder slots in the keep-ratio layout.
	 */
	public static final int SIGNPADPREVNEXTICONPOS_VIEWERTOP = 1;
	public static final int SIGNPADPREVNEXTICONPOS_VIEWERBOTTOM = 2;
	public static final int SIGNPADPREVNEXTICONPOS_SIGNTOP = 3;
	public static final int SIGNPADPREVNEXTICONPOS_SIGNBOTTOM = 4;
	public static final int SIGNPADPREVNEXTICONPOS_VIEWERTOP_LEFT = 5;
	public static final int SIGNPADPREVNEXTICONPOS_VIEWERBOTTOM_LEFT = 6;
	public static final int SIGNPADPREVNEXTICONPOS_SIGNTOP_LEFT = 7;
	public static final int SIGNPADPREVNEXTICONPOS_SIGNBOTTOM_LEFT = 8;

	/**
	 * View types kept in m_signViewType and read through getSignViewType, which returns the group
	 * main's value while a group is active; init_Type defaults to KEEPRATIO.
	 */
	public static final int SIGN_VIEW_TYPE_DEFAULT = 0;
	public static final int SIGN_VIEW_TYPE_KEEPRATIO = 1;
	public static final int SIGN_VIEW_TYPE_FITTOFRAME = 2;
	public static final int SIGN_VIEW_TYPE_SCROLLABLE = 3;
	public static final int SIGN_VIEW_TYPE_FITTOFRAME_AND_KEEPRATIO = 4;

	/**
	 * Output formats kept in m_format; realDraw_Path paints a white background for the two BMP
	 * formats even when the component background is not opaque.
	 */
	public static final int SIGN_IMG_PNG1 = 1;
	public static final int SIGN_IMG_PNG8 = 2;
	public static final int SIGN_IMG_BMP1 = 17;
	public static final int SIGN_IMG_BMP8 = 18;

	/**
	 * Per-point extra byte count set by init_Default; getImagePathDataInternal writes it ahead of
	 * the path text whenever it is above zero.
	 */
	public static final int SIGN_POINT_EXTBYTES_LENGTH_DEFAULT = 68;

	/**
	 * Pressure modes: isSignPressureMode means above zero, isSignPressureNoneMode means exactly
	 * zero, isSignPressureClearMode means below zero; initPaintStyle fills for every mode except
	 * NONE.
	 */
	public static final int PRESSURE_NONE = 0;
	public static final int PRESSURE_USE = 1;
	public static final int PRESSURE_CLEAR = -1;

	/**
	 * Keys for custom button backgrounds; getCancelButtonCustomBGResourceId returns the
	 * init-button pair and getConfirmButtonCustomBGResourceId the confirm pair, so the cancel and
	 * init buttons share their custom art.
	 */
	public static final String CUSTOM_BG_RES_SIGNPAD_INITBTN = "OZSignPadInitButton.Resource";
	public static final String CUSTOM_BG_RES_SIGNPAD_INITBTNR = "R.drawable.OZSignPadInitButton";
	public static final String CUSTOM_BG_RES_SIGNPAD_CONFIRMBTN = "OZSignPadConfirmButton.Resource";
	public static final String CUSTOM_BG_RES_SIGNPAD_CONFIRMBTNR = "R.drawable.OZSignPadConfirmButton";

	public static final String CUSTOM_BG_RES_SIGNPAD_PREVBTN_ENABLE = "OZSignPadPrevButton.Resource";
	public static final String CUSTOM_BG_RES_SIGNPAD_PREVBTN_DISABLE = "OZSignPadPrevDisableButton.Resource";
	public static final String CUSTOM_BG_RES_SIGNPAD_NEXTBTN_ENABLE = "OZSignPadNextButton.Resource";
	public static final String CUSTOM_BG_RES_SIGNPAD_NEXTBTN_DISABLE = "OZSignPadNextDisableButton.Resource";

	public static final String CUSTOM_BG_RES_SIGNPAD_DRAWBTN_SELECT = "OZSignPadDrawEnableButton.Resource";
	public static final String CUSTOM_BG_RES_SIGNPAD_DRAWBTN_UNSELECT = "OZSignPadDrawDisableButton.Resource";
	public static final String CUSTOM_BG_RES_SIGNPAD_ERASEBTN_SELECT = "OZSignPadEraseEnableButton.Resource";
	public static final String CUSTOM_BG_RES_SIGNPAD_ERASEBTN_UNSELECT = "OZSignPadEraseDisableButton.Resource";
	public static final String CUSTOM_BG_RES_SIGNPAD_CANCELBTN = "OZSignPadCancelButton.Resource";

	/**
	 * Default asset paths: getDrawButton and getEraseButton choose the fit-to-frame pair for the
	 * FITTOFRAME view types, the zoom pair in ZOOM mode and the plain pair otherwise; the draw and
	 * erase zoom constants name the same files.
	 */
	public static final String BG_DEF_SIGN_DRAW_SELECT_FITTOFRAME = "resource/sign_btn_draw_select_fittoframe.png";
	public static final String BG_DEF_SIGN_DRAW_UNSELECT_FITTOFRAME = "resource/sign_btn_draw_unselect_fittoframe.png";

	public static final String BG_DEF_SIGN_ERASE_SELECT_FITTOFRAME = "resource/sign_btn_erase_select_fittoframe.png";
	public static final String BG_DEF_SIGN_ERASE_UNSELECT_FITTOFRAME = "resource/sign_btn_erase_unselect_fittoframe.png";

	public static final String BG_DEF_SIGN_DRAW_SELECT_ZOOM = "resource/sign_btn_zoom_select@2x.png";
	public static final String BG_DEF_SIGN_DRAW_UNSELECT_ZOOM = "resource/sign_btn_zoom_unselect@2x.png";

	public static final String BG_DEF_SIGN_ERASE_SELECT_ZOOM = "resource/sign_btn_zoom_select@2x.png";
	public static final String BG_DEF_SIGN_ERASE_UNSELECT_ZOOM = "resource/sign_btn_zoom_unselect@2x.png";

	public static final String BG_DEF_SIGN_DRAW_SELECT = "resource/sign_btn_draw_select@2x.png";
	public static final String BG_DEF_SIGN_DRAW_UNSELECT = "resource/sign_btn_draw_unselect@2x.png";

	public static final String BG_DEF_SIGN_ERASE_SELECT = "resource/sign_btn_erase_select@2x.png";
	public static final String BG_DEF_SIGN_ERASE_UNSELECT = "resource/sign_btn_erase_unselect@2x.png";

	/**
	 * Resource keys for the labels set on zoom-mode draw and erase buttons when no custom resource
	 * image is found.
	 */
	public static final String TEXT_RES_DRAW_BTN = "sign.pad.draw";
	public static final String TEXT_RES_ERASE_BTN = "sign.pad.erase";

	public static final String BG_DEF_SIGN_DIALOG_INIT = "resource/signpad_dialog_reset.png";
	public static final String BG_DEF_SIGN_DIALOG_OK = "resource/signpad_dialog_ok.png";

	public static final String BG_DEF_SIGN_DIALOG_OK_SHORT = "resource/signpad_dialog_ok_short.png";
	public static final String BG_DEF_SIGN_DIALOG_CANCEL = "resource/signpad_dialog_cancel.png";
	public static final String BG_DEF_SIGN_DIALOG_PREV = "resource/signpad_dialog_prev.png";
	public static final String BG_DEF_SIGN_DIALOG_NEXT = "resource/signpad_dialog_next.png";
	public static final String BG_DEF_SIGN_DIALOG_PREVD = "resource/signpad_dialog_prevd.png";
	public static final String BG_DEF_SIGN_DIALOG_NEXTD = "resource/signpad_dialog_nextd.png";

	/**
	 * Label colors for those zoom-mode draw and erase buttons, selected and unselected.
	 */
	public static final int TEXT_RES_DRAW_BTN_ZOOM_SELECT_COLOR = Color.rgb(244, 115, 3);
	public static final int TEXT_RES_DRAW_BTN_ZOOM_UNSELECT_COLOR = Color.BLACK;

	/**
	 * Keyboard-size threshold used by showKeyBoard: a reported size at or below it counts as no
	 * keyboard on screen.
	 */
	private static final int DIFF = 100;

	/**
	 * View ids: the signing area found by getKeyPadGroupView and the scroll view found by
	 * getScrollableScrollView; setGroupSignPadScrollable also gives its OZSignView the
	 * signing-area id.
	 */
	private static final int OZ_SIGNPAD_LAYOUT_KEYPAD_SIGNAREA = 110000;
	private static final int OZ_SIGNPAD_LAYOUT_KEYPAD_SIGNAREA_SCROLL = 111000;

	/**
	 * Status flag added by Open so that later isSealScanning calls return false for the rest of
	 * the session.
	 */
	public static final int STATUS_SIGN_IS_NO_SCAN = Integer.MIN_VALUE;

	int m_SignPadIconPos;

	/**
	 * This pad's own mode and view type; readers should go through getSignModeType and
	 * getSignViewType, which return the group main's values while mGroup is set.
	 */
	private int m_signModeType;
	private int m_signDrawMode;
	private int m_signViewType;
	/**
	 * Private and assigned only in init_Type, to KEEPRATIO, so
	 * isSignModePadLikeScrollable_Type_KeepRatio always matches isSignModePadLikeScrollable.
	 */
	private int m_signViewTypeScrollable_Type;

	/**
	 * Opaque ARGB pen color built from a BGR value by setSignPenColor.
	 */
	int m_signPenColor;
	/**
	 * Extra bytes per point; written ahead of the path text in the image data header when above
	 * zero.
	 */
	private int m_pointExtBytesLength;

	/**
	 * Pen width state: m_penWidth is the plain width, m_penWidthParam a parameter width where zero
	 * means unset, m_penWidthDefault the fallback for restPenWidth, and the flag picks which width
	 * drawing and the data header use.
	 */
	private boolean m_bApplyParamPenThick;
	private float m_penWidth;
	private float m_penWidthParam;
	private float m_penWidthDefault;

	/**
	 * Original sign size from setComponentSize; its width/height ratio is the default sample size
	 * in the path header and the reference for all scaling in realDraw_Path and the layout
	 * builders.
	 */
	private float m_sWidth;
	private float m_sHeight;

	/**
	 * Stroke paint for path drawing; setSignPenColor sets its color, setComponentPenWidth and
	 * realDraw_Path set its width, initPaintStyle its style.
	 */
	private Paint m_paint;

	private int m_signPressureMode;

	/**
	 * m_path_buffer holds the current path text starting at its first "M" and ending in a space;
	 * getUpdateImagePathData reads m_path_last_buffer instead while the component is empty.
	 */
	private StringBuffer m_path_buffer;
	private StringBuffer m_path_last_buffer;
	/**
	 * Skia path drawn by realDraw_Path; setComponentPath replaces the object rather than mutating
	 * it when native hands over a different path.
	 */
	private OZPathSkia m_path;

	/**
	 * Bitmap paint with filtering and dither, used only by realDraw_Bitmap.
	 */
	private Paint realDraw_paint1;

	/**
	 * Signature image in bitmap draw mode; clearBitmap recycles it and nulls the field.
	 */
	private Bitmap bitmap;

	private String m_text;
	/**
	 * Pad popup height, -1 until set; showWindowKeyPad treats a negative value as an unknown
	 * height and aborts the popup.
	 */
	float m_pad_height;

	/**
	 * Tokens from getTextToken, rebuilt by setComponentText and by setComponentGravity when the
	 * reverse-token choice changes.
	 */
	private String m_text_tokens[];
	private float m_textSize;
	private OZTypeface m_typeface;

	/**
	 * Border color from setZoomStyleBorderColor; isDefaultColorWhite is set by setColorWhite and
	 * makes drawButton use white for fill and text.
	 */
	private int m_borderColor;
	private boolean isDefaultColorWhite;

	/**
	 * mGroupRect is the group's bounding box; mGroup is set for every member in onClick and
	 * cleared by clearGroup.
	 */
	private RectF mGroupRect;
	private ICSignGroup mGroup;

	/**
	 * isShow is set on every group member while the popup is open; isChanged is raised by
	 * changed() and makes signPadConfirm push data; the zero-height flag makes showWindowKeyPad
	 * give up and retry the keyboard.
	 */
	public boolean isShow;
	private boolean isChanged;
	private boolean flag_signFrameHeight_zero;

	/**
	 * A commit interval above zero makes the init buttons push an empty image for each member at
	 * once; isBitmapClear hides the bitmap until signPadConfirm recycles it and uploads empty
	 * data.
	 */
	private long lastCommitTime;
	private int commitInterval;
	private boolean isBitmapClear;

	/**
	 * Empty means no group for hasGroup and allowEFormCustomEvent.
	 */
	private String m_groupName;

	private int m_format;

	/**
	 * Sign pad types of the prev/next targets, -1 by default; showPrevNextComp closes the keyboard
	 * in pad mode only when the target's value is -1 or below.
	 */
	private int m_nextCompSignpadType;
	private int m_prevCompSignpadType;
	float m_buttonLayerWidth;

	int m_prevNextIconPosition;

	/**
	 * Target zoom and scroll used by animation; a flushing animation swaps them with the page's
	 * current values.
	 */
	private float m_toZoomScale;
	private float m_toX;
	private float m_toY;
	/**
	 * Marks the group member currently being signed; onClick sets it only on the opener.
	 */
	private boolean showThis;
	boolean isClickedComfirm = false;
	/**
	 * Tooltip row height, counted by getTooltipHeight only when the component has a tooltip.
	 */
	private int m_tooltipHeight;
	int _tooltipWidth;

	private int m_pageIndex;
	private float m_pageViewHeight;

	/**
	 * Buttons whose listeners getGroupSignPadZoom sets and which OnDelKeyPress and OnEnterKeyPress
	 * click in zoom mode.
	 */
	OZButton OZSignPadNextButton;
	OZButton OZSignPadPrevButton;
	OZButton OZSignPadConfirmButton;
	OZButton OZSignPadInitButton;
	LinearLayout linearLayoutSignBottom;
	LinearLayout linearLayoutSignTop;
	LinearLayout linearLayoutViewerBottom;
	LinearLayout linearLayoutViewerTop;
	/**
	 * Current popup; each showWindow variant and onShowChoiceDialog replace it, clearGroup
	 * dismisses and nulls it, and many methods treat null as nothing open.
	 */
	SignPadWndDialogController mDialogController;
	TextView _tooltipTextView;

	LinearLayout OZTooltipTextLayout;
	LinearLayout OZTooltipTextLayout_Top;

	/**
	 * Set through setSignView only in keypad-like modes; while it is non-null and ready,
	 * realDraw_Path fits the path to the real sign rectangle instead of drawing it at page scale.
	 */
	OZSignView mSignView;
	/**
	 * Written into the path header as "frameinfo" when non-empty.
	 */
	private String m_frameInfo;
	/**
	 * Raised by confirm buttons so callEFormCustomEventDone fires only after a confirm, and
	 * cleared once it has fired.
	 */
	boolean mIsConfirmClick;
	public boolean mShownKeyboard = false;
	/**
	 * Set by clearGroup in zoom mode to the negation of the flush flag before that flag is reset.
	 */
	boolean isFlushAnimation;

	/**
	 * Delayed-repaint handler, created in init_ETC.
	 */
	private ICSignPadHandler mHandler;

	/**
	 * Scratch rectangles allocated on the first realDraw and reused on every later frame.
	 */
	private RectF mTempRectF;
	private RectF mRealDraw_DstRect;
	private Rect mRealDraw_SrcRect;

	private RectF mRealDraw_Path_SignAreaRect;

	/**
	 * Shared empty fallbacks returned when native code returns no rectangle.
	 */
	private RectF mDummyRealSignRect;
	private RectF mDummySignPadRect;

	/**
	 * Per-pad erase flag; isEraseMode reads the group main's flag for non-main members.
	 */
	private boolean mEraseMode;

	/**
	 * Coalesces repaint requests: requestSizeChanged drops any pending message 0 and posts a new
	 * one, so a burst of size changes yields one repaint after the last delay, and only while the
	 * pad is shown.
	 */
	static class ICSignPadHandler extends Handler {
		private ICSignPadWnd icSignPadWnd;

		public ICSignPadHandler(ICSignPadWnd instance) {
			icSignPadWnd = instance;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					if (icSignPadWnd.isShow) {
						icSignPadWnd.repaint();
					}
					break;
			}
		}

		void requestSizeChanged(long delay) {
			removeMessages(0);
			sendEmptyMessageDelayed(0, delay);
		}
	}

	/**
	 * init runs defaults, types, paints, then buffers; setSignPenColor and setComponentPenWidth
	 * write m_paint and the path getters lock the buffers, so both must exist before native code
	 * calls back.
	 */
	public ICSignPadWnd(Context context) {
		super(context, 57);

		init();
	}

	private void init() {
		init_Default();
		init_Type();
		init_Paint();
		init_ETC();
	}

	/**
	 * Resets counters, widths and flags to their idle values; m_pad_height -1 and both prev/next
	 * types -1 mean not known yet.
	 */
	private void init_Default() {
		setSignBytesLengthDefault();
		setLastCommitTime(0);
		setCommitInterval(0);
		isBitmapClear = false;
		isChanged = false;
		m_tooltipHeight = OZStorage.getPaddingInt(35);
		_tooltipWidth = 0;
		m_prevCompSignpadType = -1;
		m_nextCompSignpadType = -1;
		m_pad_height = -1;
		m_borderColor = 0;
		m_penWidth = 1;
		m_penWidthParam = 0f;
		m_penWidthDefault = 0f;
		isShow = false;
		flag_signFrameHeight_zero = false;
		m_borderColor = 0;
		isFlushAnimation = false;
		mEraseMode = false;
	}

	/**
	 * getSignPathData and hasSignPathData synchronize on m_path_buffer, so it has to be created
	 * before any native callback or draw.
	 */
	private void init_ETC() {
		m_path_buffer = new StringBuffer();
		m_path_last_buffer = new StringBuffer();
		mHandler = new ICSignPadHandler(this);
		m_path = new OZPathSkia();
		mGroupRect = new RectF();
	}

	/**
	 * Round joins and caps keep short strokes continuous; realDraw_paint is the inherited paint
	 * that drawButton uses for the background fill and placeholder text.
	 */
	private void init_Paint() {
		m_paint = createPaintGraphicType();
		m_paint.setAntiAlias(true);
		m_paint.setDither(true);
		m_paint.setColor(Color.BLACK);
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeJoin(Paint.Join.ROUND);
		m_paint.setStrokeCap(Paint.Cap.ROUND);

		realDraw_paint = createPaintGraphicType();
		realDraw_paint.setAntiAlias(true);

		realDraw_paint1 = createPaintGraphicType();
		realDraw_paint1.setAntiAlias(true);
		realDraw_paint1.setFilterBitmap(true);
		realDraw_paint1.setDither(true);
	}

	/**
	 * Default state: no pressure, pad mode, path drawing, keep-ratio view, icons below the sign
	 * area.
	 */
	private void init_Type() {
		m_signPressureMode = PRESSURE_NONE;
		m_signModeType = SIGNMODE_PAD;
		m_signDrawMode = SIGNDRAW_PATH;
		m_signViewType = SIGN_VIEW_TYPE_KEEPRATIO;
		m_signViewTypeScrollable_Type = SIGN_VIEW_TYPE_KEEPRATIO;
		m_SignPadIconPos = SIGNPADICONPOS_SIGNBOTTOM;
	}

	/**
	 * False when no controller exists; showWindow uses it to refuse opening a second popup.
	 */
	final boolean isDialogShowing() {
		if (getDialogController() == null) {
			return false;
		}
		return getDialogController().isShowing();
	}

	/**
	 * Polls every 50 ms until isOpenKeyboard turns false, then runs onClick; retryCount grows each
	 * round but is not compared with anything, so the loop ends only through the keyboard check.
	 */
	final void OpenReTry(final int retryCount) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isOpenKeyboard()) {
					OpenReTry(retryCount + 1);
				} else {
					onClick();
				}
			}
		}, 50);
	}

	/**
	 * When seal scanning applies the choice dialog is shown instead of a pad; otherwise
	 * STATUS_SIGN_IS_NO_SCAN makes later isSealScanning calls false, and onClick is deferred
	 * through OpenReTry until the keyboard check clears.
	 */
	@Override
	protected void Open() {
		super.Open();
		if (isSealScanning()) {
			onShowChoiceDialog();
			return;
		}
		addStatus(STATUS_SIGN_IS_NO_SCAN);
		if (isOpenKeyboard()) {
			removeKeyboardByDummy();
			// A click-started open ignores page scroll events until endIgnoreScrollEvent, which
			// OnEnterKeyPress and setFlushInputControls call.
			if (isStatus(STATUS_CLICK)) {
				beginIgnoreScrollEvent();
			}
			OpenReTry(1);
			return;
		}
		onClick();
	}

	/**
	 * With Java precedence this reads (keyboard size > 0 OR accepting text OR (tooltip edit shown
	 * AND the open dialog is not an embedded sign pad)) AND (no open dialog OR this pad is not
	 * shown).
	 */
	@Override
	protected boolean isOpenKeyboard() {
		return (OZStorage.getKeyBoardSize(getContext()) > 0 || isAcceptiongText() || isShowEditTextTooltip()
				&& (getOpenDialogComponent() == null || getOpenDialogComponent().getComponentType() != SIGNPAD
				|| !((ICSignPadWnd) getOpenDialogComponent()).isSignModeEmbedded()))
				&& (getOpenDialogComponent() == null || !isShow);
	}

	/**
	 * Custom e-form events fire only for ungrouped pads or single-member groups, and only when the
	 * base class also allows them.
	 */
	@Override
	protected boolean allowEFormCustomEvent() {
		return (m_groupName.isEmpty() || getSignGroup().length == 1) && super.allowEFormCustomEvent();
	}

	/**
	 * The done event is raised only for closes that follow a confirm click, and the flag is
	 * cleared so later closes stay silent.
	 */
	@Override
	protected void callEFormCustomEventDone() {
		if (mIsConfirmClick) {
			super.callEFormCustomEventDone();
			mIsConfirmClick = false;
		}
	}

	/* ===================================== ICSignPad Event ===================================== */
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Back and Escape go to onKeyPress before the IME sees them, but only while this view is
		// focusable.
		if (isFocusable()) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
				return onKeyPress(event.getKeyCode(), event);
			}
		}

		return super.dispatchKeyEventPreIme(event);
	}

	/**
	 * Makes the view focusable and focused so it receives keys; only ACTION_UP reaches onKeyPress,
	 * key downs return false and pass on.
	 */
	private void setEnableKeyEvent(View view) {
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					return onKeyPress(keyCode, event);
				}
				return false;
			}
		});
	}

	/**
	 * Clears showThis on every other group member; when one changed, each
	 * OZSignPadGroupKeyPadWndView background in the keypad area is invalidated so it redraws with
	 * the new selection.
	 */
	void selectSignPad(View view) {
		boolean isChange = false;

		ICSignPadWnd[] comps = getSignGroup();
		for (int i = 0; i < comps.length; i++) {
			if (this != comps[i] && comps[i].isShowThis()) {
				comps[i].setShowThis(false);
				isChange = true;
			}
		}

		if (isChange) {
			ViewGroup groupView = getKeyPadGroupView(view);
			if (groupView != null) {
				for (int i = 0; i < groupView.getChildCount(); i++) {
					if (groupView.getChildAt(i) instanceof OZSignPadGroupKeyPadWndView) {
						((OZSignPadGroupKeyPadWndView) groupView.getChildAt(i)).getBackgroundView().postInvalidate();
					}
				}
			}
		}
	}

	/**
	 * The controller is captured before closeWindow because closeWindow can reach clearGroup,
	 * which nulls mDialogController; the captured one is then dismissed if still showing.
	 */
	@Override
	protected void closeInputComponentDialog() {
		setDisableKeyEvent();
		erasePathUpdateClear();

		if (getDialogController() != null) {
			SignPadWndDialogController tempController = getDialogController();
			if (mShownKeyboard) {
				closeKeyBoard();
			}
			closeWindow();
			setStatus(STATUS_NONE);

			if (tempController.isShowing()) {
				tempController.dismiss();
			}
			// A flushed dialog-wrap close also drops native focus and asks the base class to close
			// without delay.
			if (IsFlushInputControls() && tempController instanceof SignPadWndDialogWrapController) {
				nativeOnFocus(false);
				setNoDelayClose(true);
			}
		}

		if (isShow()) {
			isShow = false;
		}

		super.closeInputComponentDialog();
	}

	/**
	 * Shift+Tab moves to the previous component and Tab to the next; the variable isForward is
	 * true for Shift.
	 */
	@Override
	protected boolean OnTabKeyPress(KeyEvent event) {
		boolean isForward = event.isShiftPressed();
		showPrevNextComp((isForward == true ? getPrevCompId() : getNextCompId()), isForward);
		postInvalidate();
		return true;
	}

	/**
	 * Escape is consumed with no action.
	 */
	@Override
	protected boolean OnESCKeyPress(KeyEvent event) {
		return true;
	}

	/**
	 * Delete acts as the init button: zoom mode clicks its init button, other modes clear every
	 * sign view in the keypad area.
	 */
	@Override
	protected boolean OnDelKeyPress(KeyEvent event) {
		if (isSignModeZoom()) {
			OZSignPadInitButton.performClick();
		} else {
			ViewGroup groupView = getKeyPadGroupView();
			if (groupView != null) {
				signGroupPadKeyPadInitButtonClick(groupView);
			}
		}
		return true;
	}

	/**
	 * Enter confirms: zoom mode clicks its confirm button, other modes flush; both end the
	 * scroll-event ignore started in Open.
	 */
	@Override
	protected boolean OnEnterKeyPress(KeyEvent event) {
		if (isSignModeZoom()) {
			OZSignPadConfirmButton.performClick();
		} else {
			flushInputControls();
		}

		endIgnoreScrollEvent();
		return true;
	}

	/**
	 * Dialog and zoom modes suppress invalidation before the base class moves to the prev/next
	 * component.
	 */
	@Override
	protected void OnShowPrevNextClick() {
		if (isSignModeDialog() || isSignModeZoom()) {
			setNotInvalidate(true);
		}

		super.OnShowPrevNextClick();
	}

	/**
	 * Schedules removal of the sign view, then pushes data only if something changed: path mode
	 * calls setImageBitmap(null, true), which sends the path text or an empty string; bitmap mode
	 * sends the bitmap, or recycles it and sends empty data when it was cleared.
	 */
	void signPadConfirm() {
		removeSignView();

		if (isChanged) {
			if (isSignDrawPathMode()) {
				setImageBitmap(null, true);
			} else if (isSignDrawBitmapMode()) {
				if (!isBitmapClear) {
					setImageBitmap(bitmap, true);
				} else {
					clearBitmap(true);
					setImageBitmap(null, true);
				}
			}
			isChanged = false;
		}

		// Without a controller nothing else resets the open state, so the show, keyboard and
		// status flags are cleared here.
		if (getDialogController() == null) {
			isShow = false;
			mShownKeyboard = false;
			setStatus(STATUS_NONE);
		}
	}

	/**
	 * Removal runs 50 ms later on the captured view, so it acts on this view even if mSignView is
	 * replaced meanwhile.
	 */
	private void removeSignView() {
		if (mSignView != null) {
			final OZSignView view = mSignView;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					if (view.getParent() instanceof ViewGroup) {
						((ViewGroup) view.getParent()).removeView(view);
					}
				}
			}, 50);
		}
	}

	/**
	 * Recycles only when useNative is true; every caller in this class passes true.
	 */
	private void clearBitmap(boolean useNative) {
		if (useNative) {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}

	@Override
	public boolean isShow() {
		return isShow;
	}

	/**
	 * Marks the pad hidden, closes any open popup and empties the path text.
	 */
	@Override
	public void removeFromParent() {
		isShow = false;
		if (getParent() != null) {
			postDelayed(new Runnable() {

				@Override
				public void run() {
				}
			}, 200);
		}

		if (getDialogController() != null) {
			closeInputComponentDialog();
		}
		clearSignPathData();
	}

	public void moveComponent() {
		nativeOnMoveComponent();
	}

	/** Brings the group member compId into view on the page (mode 1: while it is being signed). */
	public void moveSignComponentToTarget(String compId, int mode) {
		// Scans the group by id and moves the first match only; the mode argument is not read.
		for (ICSignPadWnd wnd : getSignGroup()) {
			if (wnd.getCompId() != null && wnd.getCompId().equals(compId)) {
				wnd.moveComponent();
				return;
			}
		}
	}

	/** Id of the group member being signed; this pad's own id when none is marked. */
	public String getSelectComponentId() {
		// Returns the first member with showThis set.
		for (ICSignPadWnd wnd : getSignGroup()) {
			if (wnd.isShowThis()) {
				return wnd.getCompId();
			}
		}
		return getCompId();
	}

	/** Shows the pad without a sign on the page once its sign view was cleared. */
	public void clearSign() {
		// Resets the path under its own lock, the same object updatePath and setComponentPath
		// synchronize on.
		synchronized (getSignPath()) {
			getSignPath().reset();
		}
		repaint();
	}

	/**
	 * Confirming the zoom group is done entirely by clearGroup, and only while a popup exists.
	 */
	public void signGroupConfirmButtonClick() {
		if (getDialogController() != null) {
			clearGroup();
		}
	}

	/**
	 * The zoom content is a FrameLayout of OZSignPadGroupWnd children built by
	 * getGroupSignPadZoom; only the first child's type is checked before all children are cast.
	 */
	public void signGroupPadInitButtonClick() {
		if (getDialogController() != null) {
			View view = getDialogController().getContentView();
			if (view instanceof FrameLayout) {
				FrameLayout layout = (FrameLayout) view;
				int count = layout.getChildCount();
				if (count > 0 && layout.getChildAt(0) instanceof OZSignPadGroupWnd) {
					for (int i = 0; i < count; i++) {
						OZSignPadGroupWnd wnd = (OZSignPadGroupWnd) layout.getChildAt(i);
						wnd.getSignView().clear();

						// With a commit interval each member's image is emptied at once instead of
						// waiting for confirm.
						if (getCommitInterval() > 0) {
							wnd.getICParent().setImageBitmap(null, true);
						}
					}
				}
				// The repaint waits 150 ms, after the cleared sign views have been processed.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						repaint();
					}
				}, 150);
			}
		}
	}

	/**
	 * Keypad version of the init button: clears every OZSignPadGroupKeyPadWndView in the given
	 * area and repaints at once; it does nothing unless the first child has that type.
	 */
	public void signGroupPadKeyPadInitButtonClick(final ViewGroup viewGroup) {
		if (viewGroup != null) {
			int count = viewGroup.getChildCount();
			if (count > 0 && viewGroup.getChildAt(0) instanceof OZSignPadGroupKeyPadWndView) {
				for (int i = 0; i < count; i++) {
					OZSignPadGroupKeyPadWndView wnd = (OZSignPadGroupKeyPadWndView) viewGroup.getChildAt(i);
					wnd.getSignView().clear();
					if (getCommitInterval() > 0) {
						wnd.getICParent().setImageBitmap(null, true);
					}
				}

				repaint();
			}
		}
	}

	/**
	 * Empties the path text under its lock, after which hasSignPathData returns false.
	 */
	public void clearSignPathData() {
		synchronized (getSignPathData()) {
			getSignPathData().setLength(0);
		}
	}

	/**
	 * toggleSoftInput toggles, so it is called only when a keyboard is reported on screen;
	 * otherwise it would open one.
	 */
	public void closeKeyBoard() {
		if (OZStorage.getKeyBoardSize(getContext()) > 0) {
			((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	/**
	 * Marks the value for update and hides the pad; only the group main clears the group, delayed
	 * 300 ms when flushing without a controller, and keep-ratio pads push their value through
	 * UpdateValue.
	 */
	public void closeWindow() {
		isUpdateValue = true;
		isShow = false;
		mShownKeyboard = false;

		if (mGroup != null) {
			if (mGroup.main == this) {
				if (IsFlushInputControls() && getDialogController() == null) {
					postDelayed(new Runnable() {
						@Override
						public void run() {
							clearGroup();
						}
					}, 300);
				} else {
					clearGroup();
				}
			}
		}

		if (isSignModePadLikeKeepRatio()) {
			UpdateValue();
		}
	}

	/**
	 * Closes the keyboard in pad mode, then closes the windows of the other members: keep-ratio
	 * finds them through the keypad area, fit-to-frame and scrollable walk the whole group, and
	 * this pad closes last.
	 */
	public void flushInputControls() {
		if (mShownKeyboard) {
			if (isSignModePad()) {
				closeKeyBoard();
			}
			mShownKeyboard = false;
		}

		if (isSignModePadLikeKeepRatio()) {
			if (getDialogController() != null && getDialogController().getContentView() != null) {
				ViewGroup groupView = getKeyPadGroupView();
				if (groupView != null) {
					for (int i = 0; i < groupView.getChildCount(); i++) {
						if (groupView.getChildAt(i) instanceof OZSignPadGroupKeyPadWndView) {
							OZSignPadGroupKeyPadWndView wnd = (OZSignPadGroupKeyPadWndView) groupView.getChildAt(i);
							if (wnd.getICParent() != null && wnd.getICParent() != this) {
								wnd.getICParent().closeWindow();
							}
						}
					}
				}
			}
		} else if ((isSignModePadLikeFitToFrame() || isSignModePadLikeScrollable()) && getDialogController() != null) {
			ICSignPadWnd[] comps = getSignGroup();
			for (int i = 0; i < comps.length; i++) {
				comps[i].closeWindow();
			}
		}
		closeWindow();
	}

	/**
	 * Main open path: validates state, may fire the custom focus event instead, then opens the
	 * dialog, forms the group and shows the mode's window.
	 */
	public void onClick() {
		// Disabled or non-e-form pads only reset status.
		if (!getComponentEnabled() || !isEform()) {
			setStatus(STATUS_NONE);
			return;
		}

		// When the base class refuses to open, status is reset only if no popup exists, and an
		// input-render pad that is neither open nor the current dialog closes its input component.
		if (!ableOpenInputComponentDialog()) {
			if (getDialogController() == null) {
				setStatus(STATUS_NONE);
			}
			if (isInputRender()) {
				if (getOpenDialogComponent() != this && !isShow) {
					onCloseInputComponent(false);
				}
			}
			return;
		}

		// A keep-ratio pad already showing ignores repeated clicks.
		if (isSignModePadLikeKeepRatio() && isShow) {
			return;
		}
		// The first open that does not come from an open-component call fires the custom focus
		// event and closes again, returning without a pad.
		if (!isStatus(STATUS_FROM_OPEN_COMPONENT) && allowEFormCustomEvent()) {
			callEFormCustomEventFocus();
			onCloseInputComponent(true, 0);
			return;
		}

		nativeOnClick(!isStatus(STATUS_CLICK));
		openInputComponentDialog(this);
		nativeOnFocus(true);
		// If focus left the pad disabled or invisible, focus is dropped and the dialog closed at
		// once.
		if (isStatus(new int[]{STATUS_DISABLE, STATUS_INVISIBLE})) {
			nativeOnFocus(false);
			closeInputComponentDialog();
			return;
		}

		cancelIgnoreEvent();

		if (isEnablePrevNext()) {
			nativeFindPrevNextComponent();
		}
		// Every open starts in draw mode.
		setEraseMode(false);
		ICSignPadWnd[] comps = getSignGroup();

		// Each member gets its own ICSignGroup sharing one array with this pad as main, so mode
		// and view type resolve to this pad; the others are deselected and take this pad's
		// prev/next ids.
		for (int i = 0; i < comps.length; i++) {
			comps[i].mGroup = new ICSignGroup(this, comps[i], comps);
			if (this != comps[i]) {
				comps[i].setShowThis(false);
				comps[i].setPrevCompId(getPrevCompId());
				comps[i].setNextCompId(getNextCompId());
			} else {
				setShowThis(true);
			}
			comps[i].isShow = true;
		}

		// Keypad-like covers pad and embedded; pad mode only shows the keyboard and records its
		// size here, embedded mode builds its window at screen width.
		if (isSignModeKeyPadLike()) {

			if (isSignModePad()) {
				showKeyBoard();
				m_pad_height = OZStorage.getKeyBoardSize(getContext());
			} else {
				showWindow(OZStorage.getScreenSize(getContext()).x);
			}

			// The repaint is posted unless the open came from prev/next or set-focus.
			if (!isStatus(new int[]{STATUS_PREVNEXT, STATUS_SETFOCUS})) {
				post(new Runnable() {

					@Override
					public void run() {
						repaint();
					}
				});
			}
		} else if (isSignModeDialog()) {
			// Dialog mode repaints first, then builds the popup at screen width.
			repaint();
			int width = OZStorage.getScreenSize(getContext()).x;
			showWindow(width);
		} else if (isSignModeZoom()) {
			// Zoom mode stores icon margins in static OZStorage fields that getIconMargin and the
			// related getters read back.
			OZStorage.m_SignPadiconMargin = getSignPadIconMargin(getContext());
			OZStorage.m_SignPadPrevNexticonMargin = getSignPadPrevNextIconMargin(getContext());

			boolean isIgnore = false;
			long replyTimeDelay = 0;
			OZPageView pageView = getPageView();

			if (pageView != null) {
				// A zero-size component asks the page to lay it out before its size is used.
				if (getWidth() == 0 || getHeight() == 0) {
					pageView.checkInputControl(pageView.getWidth(), pageView.getHeight(), this);
				}
				isIgnore = pageView.isIgnoreScrollEvent();
			}

			if (getPageView() != null) {
				// The opening delay is the reply-show delay of the component that findComp
				// reports, zero when none is reported.
				OnFindCompWndListenerBase pageListener = new OnFindCompWndListenerBase() {
					@Override
					public void OnComponent(OZComponentWnd component,
											float w, float h) {
						setResultObj(component.getReplyShowTimeDelay());
					}
				};

				getPageView().findComp(pageListener, false);
				if (pageListener.getObjResult() != null) {
					replyTimeDelay = (Long) pageListener.getObjResult();
				}
			}

			// While the page ignores scroll events a zoom open is dropped unless it came from
			// prev/next.
			if (isIgnore) {
				if (!isStatus(STATUS_PREVNEXT)) {
					return;
				}
			}

			// Zoom opening runs after that delay: native code is told first, then the window is
			// built.
			postDelayed(new Runnable() {

				@Override
				public void run() {
					nativeOnBeginZoomSignButton();
					showWindow(OZStorage.getScreenSize(getContext()).x);
				}
			}, replyTimeDelay);
		}
	}

	/**
	 * Refuses a second popup while one is showing, then dispatches on mode; modes with no branch
	 * open nothing.
	 */
	public void showWindow(float widthF) {
		if (isDialogShowing()) {
			Log.i("OZViewer", "Already dialog showing");
			return;
		}

		if (isSignModePad()) {
			showWindowKeyPad(widthF);
		} else if (isSignModeDialog()) {
			showWindowDialog(widthF);
		} else if (isSignModeZoom()) {
			showWindowZoom(widthF);
		} else if (isSignModeEmbedded()) {
			showWindowEmbedded(widthF);
		}
	}

	/**
	 * Builds the keypad popup at the bottom, width by pad height; a negative height, a measured
	 * height of zero or a null layout aborts, and if no keyboard is up it is shown again after 500
	 * ms.
	 */
	private void showWindowKeyPad(float widthF) {
		if (getParent() != null) {
			if (m_pad_height < 0) {
				flag_signFrameHeight_zero = true;
			}
			int width = (int) widthF;

			ViewGroup view = createSignView(width, (int) m_pad_height);
			if (flag_signFrameHeight_zero || view == null) {
				flag_signFrameHeight_zero = false;
				if (OZStorage.getKeyBoardSize(getContext()) == 0) {
					postDelayed(new Runnable() {

						@Override
						public void run() {
							showKeyBoard();
						}
					}, 500);
				}
				return;
			}

			mDialogController = new SignPadWndPopupController(this);
			getDialogController().setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			getDialogController().setContentView(view);
			getDialogController().setWidth(width);
			getDialogController().setHeight((int) m_pad_height);
			getDialogController().setGravity(Gravity.BOTTOM);
			getDialogController().show();

			setEnableKeyEvent(this);
			nativeOnKeyboardEvent(true);
		}
	}

	/**
	 * Full-screen content with a half-transparent grey (alpha 128) fill that consumes every touch,
	 * holding the pad at the bottom at the default height; native touch is enabled 50 ms after
	 * setup and disabled on dismiss.
	 */
	private void showWindowDialog(float widthF) {
		FrameLayout content = new FrameLayout(getContext());
		content.setBackgroundColor(Color.argb(128, 128, 128, 128));

		content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		content.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});

		int width = (int) widthF;
		ViewGroup signView = createSignView(width, getDefaultPadSize());

		FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDefaultPadSize(), Gravity.BOTTOM);

		content.addView(signView, l);

		mDialogController = new SignPadWndPopupController(this);
		getDialogController().setBackgroundDrawable(new ColorDrawable(0));
		postDelayed(new Runnable() {

			@Override
			public void run() {
				nativeSetTouch(true);
			}
		}, 50);

		getDialogController().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				nativeSetTouch(false);
			}
		});
		getDialogController().setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		getDialogController().setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		getDialogController().setContentView(content);

		getDialogController().setGravity(Gravity.BOTTOM);
		getDialogController().show();

		setEnableKeyEvent(content);
	}

	/**
	 * Zoom popup the size of this component at top-left, shifted by the main frame margins;
	 * outside touches are off and the interceptor returns false so touches reach the content.
	 */
	private void showWindowZoom(float widthF) {
		mDialogController = new SignPadWndPopupController(this);
		getDialogController().setBackgroundDrawable(new ColorDrawable(0));
		getDialogController().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		getDialogController().setOutsideTouchable(false);
		getDialogController().setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		ViewGroup signView = createSignView((int) widthF, (int) m_pad_height);
		getDialogController().setContentView(signView);
		getDialogController().setWidth(getWidth());
		getDialogController().setHeight(getHeight());

		getDialogController().setGravity(Gravity.LEFT | Gravity.TOP);

		{
			MainFrameView mainFrameView = getMainFrameView();
			if (mainFrameView != null) {
				getDialogController().setX(mainFrameView.getParentLeftMargin());
				getDialogController().setY(mainFrameView.getParentTopMargin());
			}
		}
		getDialogController().show();

		setEnableKeyEvent(this);
		nativeCloseTableView();
	}

	/**
	 * The host is the main frame's grandparent when it exists, else the main frame, else this
	 * view; width is at least 200 dp and height is half the host's smaller side, at least 200 dp.
	 * With 200 dp = 400 px and a 1080x1920 host: width 1080, height max(540, 400) = 540.
	 */
	private void showWindowEmbedded(float widthF) {
		if (getParent() != null) {
			View view = getMainFrameView();
			if (view != null && view.getParent() != null && view.getParent().getParent() != null) {
				view = (View) view.getParent().getParent();
			} else if (view == null) {
				view = this;
			}
			int minimumWidth = (int) OZStorage.DpToPx(getContext(), 200, true);
			float width = Math.max(view.getWidth(), minimumWidth);
			m_pad_height = Math.max(Math.min(view.getWidth(), view.getHeight()) * 0.5f, minimumWidth);

			int _width = (int) width;
			ViewGroup viewGroup = createSignView(_width, (int) m_pad_height);
			mDialogController = new SignPadWndEmbeddedController(this);
			getDialogController().setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});

			viewGroup.setLayoutParams(new ViewGroup.LayoutParams(_width, (int) m_pad_height));
			getDialogController().setContentView(viewGroup);
			getDialogController().show();
			setEnableKeyEvent(this);
			nativeOnKeyboardEvent(true);
			nativeCloseTableView();
		}
	}

	/**
	 * A third of the longer screen side; for 1080x1920 that is 640 px.
	 */
	private int getDefaultPadSize() {
		Point screenSize = OZStorage.getScreenSize(getContext());
		return Math.max(screenSize.x, screenSize.y) / 3;
	}

	/**
	 * Height is the taller button image (40 padding units if none) times a zoom ratio plus 30
	 * units; width is both widths times the ratio plus padding_20. The ratio is getDensityDPI when
	 * at most 1.5, else 1; heights 60 and 61 at ratio 1.5 give 91 after int truncation.
	 */
	private Point getSignPadIconMargin(Context context) {
		OZButton prevBtn = getInitButton_signpadZoom();
		OZButton nextBtn = getCompleteButton_signpadZoom();
		final float ZOOM_DENSITY_CUR = 1.5f;
		float zoomRatio = OZStorage.getDensityDPI() <= ZOOM_DENSITY_CUR ? OZStorage.getDensityDPI() : 1.0f;
		int heightMargin = Math.max(nextBtn.getBackground().getIntrinsicHeight(),
				prevBtn.getBackground().getIntrinsicHeight());
		if (heightMargin <= 0) {
			heightMargin = OZStorage.getPaddingInt(40);
		}
		heightMargin *= zoomRatio;
		heightMargin += OZStorage.getPaddingInt(30);

		final int btnMargin_px = OZStorage.padding_20;
		int widthMargin = (int) (nextBtn.getBackground().getIntrinsicWidth() * zoomRatio
				+ prevBtn.getBackground().getIntrinsicWidth() * zoomRatio)
				+ btnMargin_px;

		// The erase group widens the margin by its measured width plus padding_10 and may raise
		// the height.
		if (isShowEraseButton()) {
			OZSignPadEraseGroupVIew view = getEraseGroup();
			view.measure(0, 0);

			widthMargin += (OZStorage.padding_10 + view.getMeasuredWidth());
			heightMargin = Math.max(heightMargin, OZStorage.padding_10 + view.getMeasuredHeight());
		}
		return new Point(widthMargin, heightMargin);
	}

	/**
	 * Zero margins when prev/next buttons are hidden; otherwise the same sizing as the icon
	 * margin, with two padding_5 added to the height instead of 30 units.
	 */
	private Point getSignPadPrevNextIconMargin(Context context) {
		boolean showPrevNextBtn = isShowPrevNextBtn();
		int heightMargin = 0;
		int widthMargin = 0;
		if (showPrevNextBtn) {
			OZButton prevBtn = getPrevButton();
			OZButton nextBtn = getNextButton();
			final float ZOOM_DENSITY_CUR = 1.5f;
			float zoomRatio = OZStorage.getDensityDPI() <= ZOOM_DENSITY_CUR ? OZStorage.getDensityDPI() : 1.0f;
			heightMargin = Math.max(prevBtn.getBackground().getIntrinsicHeight(),
					nextBtn.getBackground().getIntrinsicHeight());
			if (heightMargin <= 0) {
				heightMargin = OZStorage.getPaddingInt(40);
			}
			heightMargin *= zoomRatio;
			heightMargin += OZStorage.padding_5;
			heightMargin += OZStorage.padding_5;

			widthMargin = (int) (prevBtn.getBackground().getIntrinsicWidth() * zoomRatio
					+ nextBtn.getBackground().getIntrinsicWidth() * zoomRatio);

			final int btnMargin_px = OZStorage.padding_20;
			widthMargin += btnMargin_px;
		}
		return new Point(widthMargin, heightMargin);
	}

	/**
	 * The width is read in a posted runnable because getWidth is zero until the view has been laid
	 * out.
	 */
	void setTooltipTextLayout() {
		_tooltipTextView = getTooltipTextView();
		if (OZTooltipTextLayout != null) {
			OZTooltipTextLayout.addView(_tooltipTextView);
		}
		_tooltipTextView.post(new Runnable() {
			@Override
			public void run() {
				_tooltipWidth = _tooltipTextView.getWidth();
			}
		});
	}

	/**
	 * Full-width row (-1 is MATCH_PARENT) whose height is zero without a tooltip.
	 */
	LinearLayout getTooltipLayout() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setGravity(Gravity.CENTER);
		layout.setLayoutParams(new LinearLayout.LayoutParams(-1, getTooltipHeight()));
		return layout;
	}

	/**
	 * Single-line black label showing the tooltip text in the title size and alignment.
	 */
	TextView getTooltipTextView() {
		TextView textView = new TextView(getContext());
		textView.setText(getTooltip_2());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getOZInputComponentTitleTextSize());
		textView.setSingleLine();
		textView.setGravity(getOZInputComponentTitleTextAlign());
		textView.setPadding(0, 0, 0, 0);
		textView.setTextColor(Color.BLACK);
		return textView;
	}

	/**
	 * Padded full-width tooltip row; zoom mode gives it a white background.
	 */
	LinearLayout getTooltipTopLayout(TextView textView) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setGravity(Gravity.CENTER);
		layout.setLayoutParams(new LinearLayout.LayoutParams(-1, getTooltipHeight()));
		layout.setPadding(OZStorage.padding_10, OZStorage.padding_5, OZStorage.padding_10, OZStorage.padding_5);
		if (isSignModeZoom()) {
			layout.setBackgroundColor(Color.WHITE);
		}
		layout.addView(textView, new LinearLayout.LayoutParams(-1, -1));
		return layout;
	}

	/**
	 * Places the prev/next row by position; the four container fields must already exist, and the
	 * SIGNTOP padding is added only when prev/next buttons are shown.
	 */
	void linearLayoutPreNextSetting(LinearLayout layout) {
		if (m_prevNextIconPosition == SIGNPADPREVNEXTICONPOS_VIEWERTOP || m_prevNextIconPosition == SIGNPADPREVNEXTICONPOS_VIEWERTOP_LEFT) {
			linearLayoutViewerTop.addView(layout);
		} else if (m_prevNextIconPosition == SIGNPADPREVNEXTICONPOS_VIEWERBOTTOM || m_prevNextIconPosition == SIGNPADPREVNEXTICONPOS_VIEWERBOTTOM_LEFT) {
			linearLayoutViewerBottom.addView(layout);
		} else if (m_prevNextIconPosition == SIGNPADPREVNEXTICONPOS_SIGNTOP || m_prevNextIconPosition == SIGNPADPREVNEXTICONPOS_SIGNTOP_LEFT) {
			linearLayoutSignTop.addView(layout);
			if (isShowPrevNextBtn()) {
				linearLayoutSignTop.setPadding(0, OZStorage.padding_10, 0, OZStorage.padding_10);
			}
			linearLayoutSignTop.setGravity(Gravity.BOTTOM);
		} else if (m_prevNextIconPosition == SIGNPADPREVNEXTICONPOS_SIGNBOTTOM || m_prevNextIconPosition == SIGNPADPREVNEXTICONPOS_SIGNBOTTOM_LEFT) {
			linearLayoutSignBottom.addView(layout);
			linearLayoutSignBottom.setPadding(0, OZStorage.padding_10, 0, OZStorage.padding_10);
			linearLayoutSignBottom.setGravity(Gravity.TOP);
		}
	}

	/**
	 * Places the icon row by m_SignPadIconPos; sign-area positions add vertical padding and push
	 * content toward the sign area.
	 */
	void linearLayoutSetting(LinearLayout layout) {
		if (m_SignPadIconPos == SIGNPADICONPOS_VIEWERTOP) {
			linearLayoutViewerTop.addView(layout);
		} else if (m_SignPadIconPos == SIGNPADICONPOS_VIEWERBOTTOM) {
			linearLayoutViewerBottom.addView(layout);
		} else if (m_SignPadIconPos == SIGNPADICONPOS_SIGNTOP) {
			linearLayoutSignTop.addView(layout);
			linearLayoutSignTop.setPadding(0, OZStorage.padding_10, 0, OZStorage.padding_10);
			linearLayoutSignTop.setGravity(Gravity.BOTTOM);
		} else if (m_SignPadIconPos == SIGNPADICONPOS_SIGNBOTTOM) {
			linearLayoutSignBottom.addView(layout);
			linearLayoutSignBottom.setPadding(0, OZStorage.padding_10, 0, OZStorage.padding_10);
			linearLayoutSignBottom.setGravity(Gravity.TOP);
		}
	}

	/**
	 * Seal-scan choice dialog: opens the input dialog, then shows a fixed waiting message with
	 * cancel and optional prev/next buttons, wrapped in a SignPadWndDialogWrapController.
	 */
	private void onShowChoiceDialog() {
		getPageView().closeVideoPlayingComponent();

		openInputComponentDialog(this);
		nativeOnFocus(true);
		if (isStatus(new int[]{STATUS_DISABLE, STATUS_INVISIBLE})) {
			nativeOnFocus(false);
			closeInputComponentDialog();
			return;
		}

		OZInputComponentDialogBuilder builder = new OZInputComponentDialogBuilder(this, getContext());
		builder.setUseCustomView(true);
		builder.setTitle(getTooltip_2());
		builder.setMinWidth(OZStorage.DpToPx(getContext(), 550, true, true, true));

		TextView textView = new TextView(getContext());
		textView.setBackgroundColor(Color.WHITE);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(20);
		textView.setText("잠시만 기다려 주세요.");
		textView.setGravity(Gravity.CENTER);
		builder.addView(textView, 12000);

		nativeFindPrevNextComponent();
		builder.addButton(getCancelButton(), 11230, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nativeOnCancel();
				closeInputComponentDialog();
			}
		});

		// Prev/next buttons close this dialog before moving to the other component.
		if (isEnablePrevNext() && isShowPrevNextBtn()) {
			builder.addPrevNextButton(getPrevButton(), getNextButton(), 11210, 11210, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeInputComponentDialog();
					showPrevNextComp(getPrevCompId(), true);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeInputComponentDialog();
					showPrevNextComp(getNextCompId(), false);
				}
			});
		}
		Dialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		mDialogController = new SignPadWndDialogWrapController(this, dialog);
		getDialogController().show();

		// These lookups run after show, once the builder's views exist; the message area gets a
		// minimum of 300 px plus padding_20.
		dialog.findViewById(9999).setBackgroundColor(Color.WHITE);
		dialog.findViewById(12000).setMinimumHeight(300 + OZStorage.padding_20);

		onDialogChangeOrientation(dialog);
	}

	/**
	 * Toggles the soft keyboard only when the IME accepts text or the reported size is at most
	 * DIFF; mShownKeyboard is set either way.
	 */
	public void showKeyBoard() {
		InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (im.isAcceptingText() || OZStorage.getKeyBoardSize(getContext()) <= DIFF) {
			im.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		mShownKeyboard = true;
	}

	/**
	 * Chooses the layout builder: fit-to-frame and zoom have their own; keep-ratio and scrollable
	 * need a positive height and otherwise return null, which showWindowKeyPad treats as failure.
	 */
	private ViewGroup createSignView(int keyboardWidth, int keyboardHeight) {
		boolean isKeepRatioType = isSignModePadLikeKeepRatio();
		boolean isScrollableType = isSignModePadLikeScrollable();

		ViewGroup viewGroup = null;
		if (!isKeepRatioType && !isScrollableType) {
			if (isSignModePadLikeFitToFrame()) {
				viewGroup = getGroupSignPadKeyPadFitToFrame(keyboardWidth, keyboardHeight);
			} else if (isSignModeZoom()) {
				viewGroup = getGroupSignPadZoom();
			}
		} else {
			if (keyboardHeight > 0) {
				boolean isScrollable = !isScrollableType ? false : true;
				// Scrollable layouts take a single pad only; a larger group switches this pad's
				// stored view type to keep ratio, and that change stays after the popup closes.
				if (isScrollable && getSignGroup().length != 1) {
					setSignPadType(m_signModeType, SIGN_VIEW_TYPE_KEEPRATIO);
					isScrollable = false;
				}

				if (!isScrollable) {
					viewGroup = getGroupSignPadKeyPadKeepRatio(keyboardWidth, keyboardHeight, isScrollable);
				} else if (isScrollable) {
					viewGroup = getGroupSignPadKeyPadScrollable(keyboardWidth, keyboardHeight, SIGN_VIEW_TYPE_KEEPRATIO);
				}
			}
		}
		return viewGroup;
	}

	/**
	 * Native rectangle when available, else one shared empty RectF; realDraw_Path copies it and
	 * handles the empty case.
	 */
	public RectF getRealSignRect() {
		RectF rect = nativeGetRealSignRect();
		if (rect != null) {
			return rect;
		}
		if (mDummyRealSignRect == null) {
			mDummyRealSignRect = new RectF();
			Log.e("OZViewer", "make dummy sign rect. something wrong must have happened.");
		}
		return mDummyRealSignRect;
	}

	public RectF getSignPadRect() {
		RectF rect = nativeGetSignPadRect();
		if (rect != null) {
			return rect;
		}
		if (mDummySignPadRect == null) {
			mDummySignPadRect = new RectF();
			Log.e("OZViewer", "make dummy pad rect. something wrong must have happened.");
		}
		return mDummySignPadRect;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A rotation to landscape or portrait closes the popup, whose layout was sized for the old
		// screen.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			closeInputComponentDialog();
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);

		// Pad mode repaints 300 ms after the last size change; zoom mode closes its window because
		// the popup matches the old component size.
		if (isSignModePad()) {
			mHandler.requestSizeChanged(300);
		} else if (isSignModeZoom()) {
			if (isDialogShowing()) {
				closeWindow();
			}
		}
	}

	public SignPadWndDialogController getDialogController() {
		return mDialogController;
	}

	private View getDrawButton(final int signModeType, final int signViewType, boolean isSelected) {
		return getDrawButton(signModeType, signViewType, isSelected, false);
	}

	/**
	 * Picks the default art by mode and view type; a text label is added only when no custom
	 * resource was found, and fit-to-frame buttons are shrunk.
	 */
	private View getDrawButton(final int signModeType, final int signViewType, boolean isSelected, boolean isMakeSmall) {
		String bgDefaultPath = isSelected ? BG_DEF_SIGN_DRAW_SELECT : BG_DEF_SIGN_DRAW_UNSELECT;
		String text = null;
		boolean checkUpdateResouceSize = false;

		if (signModeType == SIGNMODE_ZOOM) {
			bgDefaultPath = isSelected ? BG_DEF_SIGN_DRAW_SELECT_ZOOM : BG_DEF_SIGN_DRAW_UNSELECT_ZOOM;
			text = TEXT_RES_DRAW_BTN;
		} else {
			if (signViewType == SIGN_VIEW_TYPE_FITTOFRAME || signViewType == SIGN_VIEW_TYPE_FITTOFRAME_AND_KEEPRATIO) {
				bgDefaultPath = isSelected ? BG_DEF_SIGN_DRAW_SELECT_FITTOFRAME : BG_DEF_SIGN_DRAW_UNSELECT_FITTOFRAME;
				checkUpdateResouceSize = true;
			}
		}

		String resourceName = isSelected ? CUSTOM_BG_RES_SIGNPAD_DRAWBTN_SELECT : CUSTOM_BG_RES_SIGNPAD_DRAWBTN_UNSELECT;
		OZButton button = getOZButtonFromResouce(new String[] {resourceName}, bgDefaultPath, text, true);
		if (!button.isResource() && text != null) {
			button.setText(OZAndroidResource.getResource(text));
			button.setTextColor(isSelected ? TEXT_RES_DRAW_BTN_ZOOM_SELECT_COLOR :
					TEXT_RES_DRAW_BTN_ZOOM_UNSELECT_COLOR);
			button.setTextSize(getOZInputComponentButtonTextSize());
		}
		setOZButtonCommonInit(button);

		if (checkUpdateResouceSize) {
			button = setDialogIconSize(button, isMakeSmall, true);
		}

		return button;
	}

	/**
	 * With isReset true only buttons without a custom resource shrink, to 0.5 or 0.7, and again by
	 * half when padding_1 is below 2; a 100 px button not made small with padding_1 1.5 ends at 35
	 * px. Every caller passes true.
	 */
	private OZButton setDialogIconSize(OZButton button, boolean isMakeSmall, boolean isReset) {
		if (!isReset || !button.isResource()) {
			button.getLayoutParams().width = (int) (button.getLayoutParams().width * (isMakeSmall ? 0.5f : 0.7f));
			button.getLayoutParams().height = (int) (button.getLayoutParams().height * (isMakeSmall ? 0.5f : 0.7f));

			if (OZStorage.padding_1 < 2.f) {
				button.getLayoutParams().width = (int) (button.getLayoutParams().width * 0.5f);
				button.getLayoutParams().height = (int) (button.getLayoutParams().height * 0.5f);
			}
		}
		return button;
	}

	/**
	 * Same selection rules as getDrawButton, with the erase assets and label.
	 */
	private View getEraseButton(final int signModeType, final int signViewType, boolean isSelected, boolean isMakeSmall) {
		String bgDefaultPath = isSelected ? BG_DEF_SIGN_ERASE_SELECT : BG_DEF_SIGN_ERASE_UNSELECT;
		String text = null;
		boolean checkUpdateResouceSize = false;

		if (signModeType == SIGNMODE_ZOOM) {
			bgDefaultPath = isSelected ? BG_DEF_SIGN_ERASE_SELECT_ZOOM : BG_DEF_SIGN_ERASE_UNSELECT_ZOOM;
			text = TEXT_RES_ERASE_BTN;
		} else {
			if (signViewType == SIGN_VIEW_TYPE_FITTOFRAME || signViewType == SIGN_VIEW_TYPE_FITTOFRAME_AND_KEEPRATIO) {
				bgDefaultPath = isSelected ? BG_DEF_SIGN_ERASE_SELECT_FITTOFRAME : BG_DEF_SIGN_ERASE_UNSELECT_FITTOFRAME;
				checkUpdateResouceSize = true;
			}
		}

		String resourceName = isSelected ? CUSTOM_BG_RES_SIGNPAD_ERASEBTN_SELECT : CUSTOM_BG_RES_SIGNPAD_ERASEBTN_UNSELECT;
		OZButton button = getOZButtonFromResouce(new String[] {resourceName}, bgDefaultPath, text, true);
		if (!button.isResource() && text != null) {
			button.setText(OZAndroidResource.getResource(text));
			button.setTextColor(isSelected ? TEXT_RES_DRAW_BTN_ZOOM_SELECT_COLOR :
					TEXT_RES_DRAW_BTN_ZOOM_UNSELECT_COLOR);
			button.setTextSize(getOZInputComponentButtonTextSize());
		}
		setOZButtonCommonInit(button);

		if (checkUpdateResouceSize) {
			button = setDialogIconSize(button, isMakeSmall, true);
		}

		return button;
	}

	final void setEraseMode(boolean mode) {
		mEraseMode = mode;
	}

	/**
	 * Non-main members report the main's flag, so the group acts as one while it exists.
	 */
	public boolean isEraseMode() {
		if (mGroup != null && mGroup.main != this) {
			return mGroup.main.isEraseMode();
		}
		return mEraseMode;
	}

	public OZSignPadEraseGroupVIew getEraseGroup() {
		return getEraseGroup(false);
	}

	/**
	 * Builds a new erase group on each call; choosing draw or erase sets erase mode on every group
	 * member, slot 0 holding the draw pair and slot 1 the erase pair.
	 */
	public OZSignPadEraseGroupVIew getEraseGroup(boolean isMakeSmall) {
		OZSignPadEraseGroupVIew layout = new OZSignPadEraseGroupVIew(getContext());
		layout.setListener(new OZSignPadEraseGroupVIew.OZSignPadEraseGroupViewEventListener() {

			@Override
			public void onSelected(boolean drawState) {
				ICSignPadWnd[] comps = getSignGroup();
				for (int i = 0; i < comps.length; i++) {
					comps[i].setEraseMode(!drawState);
				}
			}
		});
		int signModeType = getSignModeType();
		int signViewType = getSignViewType();
		layout.setButton(0, getDrawButton(signModeType, signViewType, true, isMakeSmall), getDrawButton(signModeType, signViewType, false, isMakeSmall));
		layout.setButton(1, getEraseButton(signModeType, signViewType, true, isMakeSmall), getEraseButton(signModeType, signViewType, false, isMakeSmall));
		layout.forceUpdate();
		return layout;
	}

	RectF getGroupRect() {
		return mGroupRect;
	}

	/**
	 * Zoom layout: grows mGroupRect over every member's bounds, adds one OZSignPadGroupWnd per
	 * member scaled against the whole group box (the last argument marks this pad), then wires the
	 * four buttons.
	 */
	public ViewGroup getGroupSignPadZoom() {
		FrameLayout layout = new FrameLayout(getContext());
		ICSignPadWnd[] comps = getSignGroup();
		mGroupRect.set(Float.MAX_VALUE, Float.MAX_VALUE, Float.MIN_VALUE, Float.MIN_VALUE);

		for (int i = 0; i < comps.length; i++) {
			mGroupRect.set(Math.min(mGroupRect.left, comps[i].getCompLeft()), Math.min(mGroupRect.top, comps[i].getCompTop()),
					Math.max(mGroupRect.right, comps[i].getCompRight()), Math.max(mGroupRect.bottom, comps[i].getCompBottom()));
		}

		for (int i = 0; i < comps.length; i++) {
			ICSignPadWnd icSignPad = comps[i];
			OZSignPadGroupWnd signWnd = null;
			signWnd = new OZSignPadGroupWnd(getContext(), icSignPad, icSignPad.getCompWidth(), icSignPad.getCompHeight(),
					icSignPad.m_sWidth, icSignPad.m_sHeight, mGroupRect.width(), mGroupRect.height(), this == icSignPad);
			layout.addView(signWnd);
		}

		setOZButtonOnClickListener(OZSignPadInitButton, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				signGroupPadInitButtonClick();
			}
		});
		setOZButtonOnClickListener(OZSignPadConfirmButton, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mIsConfirmClick = true;
				signGroupConfirmButtonClick();
			}
		});
		setPrevButtonOnClickListener(OZSignPadPrevButton, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showPrevNextComp(getPrevCompId(), true);
			}
		});
		setNextButtonOnClickListener(OZSignPadNextButton, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showPrevNextComp(getNextCompId(), false);
			}
		});
		return layout;
	}

	/**
	 * Same as signGroupConfirmButtonClick, used by the keypad path.
	 */
	public void signGroupKeyPadConfirmButtonClick() {
		if (getDialogController() != null) {
			clearGroup();
		}
	}

	/**
	 * Builds the keep-ratio keypad layout: title, button rows, sign area and erase group go into
	 * the builder, then the remaining height is measured and split between members or handed to
	 * the scrollable area.
	 */
	public ViewGroup getGroupSignPadKeyPadKeepRatio(float width, float height, boolean isScrollable) {
		flag_signFrameHeight_zero = false;

		boolean isErase = isShowEraseButton();

		OZInputComponentDialogBuilder builder = new OZInputComponentDialogBuilder(this, getContext());
		builder.setTitle(getTooltip_2());
		int titleColor = Color.BLACK;
		// Title color comes from a system property; an unparsable value is logged and black is
		// kept.
		String customColor = System.getProperty(CUSTOM_COLOR_RES_SIGNPAD_TITLE);
		if (customColor != null) {
			try {
				titleColor = Color.parseColor(customColor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		builder.setTitleTextColor(titleColor);

		int[][] groupArr = null;
		// Rows 0 to 3 belong to prev, next, init and complete, each a builder group id and a
		// second value; left placement changes both for the prev/next rows.
		boolean leftPrevNext = keypad_prevNextBtnLeftPos();
		if (leftPrevNext) {
			groupArr = new int[][]{{11210, 1}, {11210, 2}, {11230, 3}, {11230, 4}};
		} else {
			groupArr = new int[][]{{11210, 1}, {11230, 4}, {11210, 2}, {11230, 3}};
		}

		// m_buttonAlign: 0 = left, 1 = right
		if (m_buttonAlign == 0) {
			for (int i = 0; i < groupArr.length; i++)
				groupArr[i][0] = 11210;
		} else if (m_buttonAlign == 1) {
			for (int i = 0; i < groupArr.length; i++)
				groupArr[i][0] = 11230;
		}
		if (isShowPrevNextBtn()) {
			builder.addPrevNextButton(getPrevButton(), getNextButton(), groupArr[0][0], groupArr[1][0], groupArr[0][1], groupArr[1][1], new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showPrevNextComp(getPrevCompId(), true);
						}
					}
					, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showPrevNextComp(getNextCompId(), false);
						}
					}

			);

		}

		builder.addButton(getInitButton(), groupArr[2][0], groupArr[2][1], new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						signGroupPadKeyPadInitButtonClick(getKeyPadGroupView(v));
					}
				}

		);

		builder.addButton(getCompleteButton(), groupArr[3][0], groupArr[3][1], new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mIsConfirmClick = true;
						flushInputControls();
					}
				}

		);

		RelativeLayout relativeLayout = new RelativeLayout(getContext());
		relativeLayout.setId(OZ_SIGNPAD_LAYOUT_KEYPAD_SIGNAREA);
		relativeLayout.setPadding(0, 0, 0, 0);
		relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		// In scrollable mode the sign area is not added here; setGroupSignPadScrollable later
		// fills layout 12000.
		if (!isScrollable) {
			builder.addView(relativeLayout, 12000);
		}
		// The erase group shares the init button's slot.
		if (isErase) {
			builder.addView(getEraseGroup(), groupArr[2][0], groupArr[2][1]);
		}

		ViewGroup dialogViewGroup = (ViewGroup) builder.createCustomView();
		dialogViewGroup.setPadding(0, 0, 0, 0);

		LinearLayout layout11000 = (LinearLayout) dialogViewGroup.findViewById(11000);
		LinearLayout layout11100 = (LinearLayout) dialogViewGroup.findViewById(11100);
		LinearLayout layout11220 = (LinearLayout) dialogViewGroup.findViewById(11220);
		LinearLayout layout11200 = (LinearLayout) dialogViewGroup.findViewById(11200);
		LinearLayout layout9999 = (LinearLayout) dialogViewGroup.findViewById(9999);
		LinearLayout layout10000 = (LinearLayout) dialogViewGroup.findViewById(10000);
		LinearLayout layout12000 = (LinearLayout) dialogViewGroup.findViewById(12000);
		View view11121 = dialogViewGroup.findViewById(11121);

		// A custom title or view background is used only when its id is custom and
		// setCustomResource succeeds; either one also turns layout 9999 white.
		boolean useTitleCustomResource = isCustomID(CUSTOM_BG_RES_SIGNPAD_TITLE);
		boolean useViewCustomResource = isCustomID(CUSTOM_BG_RES_SIGNPAD_VIEW);

		useTitleCustomResource = useTitleCustomResource && setCustomResource(layout10000, CUSTOM_BG_RES_SIGNPAD_TITLE);
		useViewCustomResource = useViewCustomResource && setCustomResource(layout12000, CUSTOM_BG_RES_SIGNPAD_VIEW);
		if (useTitleCustomResource || useViewCustomResource) {
			layout9999.setBackgroundColor(Color.WHITE);
		}

		// Missing default assets are only logged, leaving those layouts without a background.
		try {
			if (!useTitleCustomResource) {
				Drawable drawable = OZStorage.getDrawable(getResources().getAssets().open(OZStorage.getImagePath("resource/default_sign_bg_top.png")));
				layout10000.setBackgroundDrawable(drawable);
			}

			if (!useViewCustomResource) {
				Drawable drawable = OZStorage.getDrawable(getResources().getAssets().open(OZStorage.getImagePath("resource/default_sign_bg_bottom.png")));
				layout12000.setBackgroundDrawable(drawable);
			}
		} catch (IOException e) {
			Log.e("OZViewer", "resource/default_sign_bg.png is null : " + e.getMessage());
		}

		layout10000.setPadding(OZStorage.padding_10, 0, OZStorage.padding_10, 0);
		layout12000.setPadding(OZStorage.padding_10, !isScrollable ? OZStorage.padding_5 : OZStorage.padding_20,
				OZStorage.padding_10, !isScrollable ? OZStorage.padding_5 : OZStorage.padding_20);

		layout11100.setPadding(0, OZStorage.padding_5, 0, 0);

		// measure(0, 0) measures unconstrained, giving the natural sizes used in the height budget
		// below.
		layout11000.measure(0, 0);
		view11121.measure(0, 0);

		layout11200.measure(0, 0);
		layout11200.setPadding(0, OZStorage.padding_5, 0, OZStorage.padding_5);

		// the buttons go to a second line when they do not fit the width in one row
		boolean isFlush = layout11200.getMeasuredWidth() > width - OZStorage.padding_5;
		// The flush result decides whether the buttons are laid out on one row or wrapped.
		onDialogChangeOrientationResult(isFlush, dialogViewGroup, layout11100, layout11220);
		// The width left for signing loses padding_20 and 8 padding units.
		width -= OZStorage.padding_20;
		width -= OZStorage.getPadding(8f);

		// Height left for signing: height minus twice the sign area's top padding, the title
		// padding, twice the button-row padding and one row height; with height 600, paddings 10
		// and a 100 px row that leaves 600-20-10-20-100 = 450.
		float viewHeight = height;
		viewHeight -= layout12000.getPaddingTop() * 2;
		viewHeight -= layout11100.getPaddingTop();

		viewHeight -= layout11200.getPaddingTop() * 2;
		viewHeight -= layout11220.getVisibility() == View.VISIBLE ? layout11200.getMeasuredHeight() :
				layout11000.getMeasuredHeight();

		// A non-positive result flags the height so showWindowKeyPad aborts and retries with the
		// keyboard.
		if (viewHeight <= 0) {
			flag_signFrameHeight_zero = true;
			Log.e("OZViewer", "signpad keypad size(Height) is 0");
			viewHeight = 0;
		}

		int myHeight = (int) viewHeight;

		// The sign area gets three padding_5 plus the computed height and weight 1.
		layout12000.setLayoutParams(new LinearLayout.LayoutParams(-1, OZStorage.padding_5 * 3 + myHeight, 1));

		ICSignPadWnd[] comps = getSignGroup();
		// Native code gets the sign size less 4 or 10 padding_1, depending on the SDK level.
		nativeSetSignPadLayoutSize(width, viewHeight - (int) (OZStorage.padding_1 * (Build.VERSION.SDK_INT > 15 ? 4f : 10f)));
		for (int i = 0; i < comps.length; i++) {
			comps[i].isShow = true;
		}

		// Each member's group box is shrunk on its looser axis to the sign's aspect; sign 300x100
		// with box 600x400 gives ratios 2 and 4, so height becomes 600*100/300 = 200 and the box
		// 600x200, with scale = 200 / (m_scale*100).
		if (!isScrollable) {
			for (int i = 0; i < comps.length; i++) {
				ICSignPadWnd icSignPad = comps[i];
				float signWidth = icSignPad.m_sWidth;
				float signHeight = icSignPad.m_sHeight;
				float wi = icSignPad.getGroupRect().width();
				float hi = icSignPad.getGroupRect().height();

				float wi_ratio = wi / signWidth;
				float hi_ratio = hi / signHeight;
				if (wi_ratio != hi_ratio) {
					if (wi_ratio > hi_ratio) {
						wi = hi * signWidth / signHeight;
					} else {
						hi = wi * signHeight / signWidth;
					}
				}

				float scale = hi / (icSignPad.m_scale * signHeight);
				relativeLayout.addView(new OZSignPadGroupKeyPadWndView(getContext(), icSignPad, wi, hi, signWidth, signHeight, scale));
			}
		} else {
			// Scrollable mode hands the measured area, less padding, to setGroupSignPadScrollable.
			boolean isMakeSmall = OZStorage.isSmallDevice(getContext());
			setGroupSignPadScrollable((int) width - OZStorage.padding_20, myHeight - OZStorage.padding_20 * 2, layout12000, isMakeSmall, SIGN_VIEW_TYPE_KEEPRATIO);
		}

		return dialogViewGroup;
	}

	/**
	 * Removes the key listener and gives focus back to the page, directly on the UI thread and
	 * also through workUIThread.
	 */
	private void setDisableKeyEvent() {
		setOnKeyListener(null);
		if (OZStorage.isUIThread()) {
			getPageView().requestFocus();
		}
		OZStorage.workUIThread(new Runnable() {

			@Override
			public void run() {
				getPageView().requestFocus();
			}
		}, 0, false);
	}

	ViewGroup getKeyPadGroupView() {
		return getKeyPadGroupView(null);
	}

	/**
	 * Looks up the signing area from the given view's root, or from the controller's content; null
	 * without a controller or when the layout has no such id.
	 */
	ViewGroup getKeyPadGroupView(View keyboardView) {
		View view;
		if (keyboardView != null) {
			view = keyboardView.getRootView();
		} else {
			if (getDialogController() == null) {
				return null;
			}
			view = getDialogController().getContentView();
		}
		return (ViewGroup) view.findViewById(OZ_SIGNPAD_LAYOUT_KEYPAD_SIGNAREA);
	}

	/**
	 * Sign height is the given height plus 9 padding_1 for keep ratio (SDK above 15), or less a
	 * fixed button allowance otherwise; width follows m_sWidth/m_sHeight. With a 4:1 sign and
	 * height 200 at padding_1 2 that is 218x872; in a 600-wide area the view is clamped to the 604
	 * available and scrolls.
	 */
	private void setGroupSignPadScrollable(int width, int height,
										   ViewGroup viewGroup, boolean makeSmall, final int type) {
		final boolean isKeepRatioType = type == SIGN_VIEW_TYPE_KEEPRATIO;

		float signRatio = m_sWidth / m_sHeight;
		int signHeight;
		if (isKeepRatioType) {
			signHeight = height + (Build.VERSION.SDK_INT > 15 ? (int) (OZStorage.padding_1 * 9) : 0);
		} else {
			signHeight = height - (OZStorage.padding_20 * 6 + OZStorage.padding_10 - (int) OZStorage.padding_1);
		}
		int signWidth = (int) (signHeight * signRatio);
		int padding = isSignModeDialog() ? OZStorage.padding_5 : 0;

		int width_r = isKeepRatioType ? width + (int) (OZStorage.padding_1 * 2) + padding : width - OZStorage.padding_20 * 2;
		boolean isMach = signWidth > width_r;

		int windowWidth = signWidth + padding;
		int windowHeight = padding + signHeight;

		final OZSignView signView = new OZSignView(getContext(), this, m_sWidth, m_sHeight, windowWidth, windowHeight);
		signView.setId(OZ_SIGNPAD_LAYOUT_KEYPAD_SIGNAREA);

		OZButton initButton = getInitButton();

		OZSignpadScrollView scrollView = new OZSignpadScrollView(getContext());
		scrollView.setId(OZ_SIGNPAD_LAYOUT_KEYPAD_SIGNAREA_SCROLL);
		scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		View addView = isKeepRatioType ? scrollView : getSignPadFitToFrameStyleSubView(this, scrollView, signView, initButton, makeSmall);

		signView.setLayoutParams(new LinearLayout.LayoutParams(isMach ? width_r : signWidth, windowHeight));
		scrollView.addContent(signView);
		// Horizontal scrolling redraws the sign view so its content follows the scroll position.
		scrollView.setCustomScrollCommandHorizontal(new OZSignpadScrollView.ScrollPositionHistoryHorizontal() {
			@Override
			public void performhistoryHorizontal(int historyPosition) {
				signView.postInvalidate();
			}
		});

		viewGroup.addView(addView,
				isMach ? new LinearLayout.LayoutParams(width_r, -1)
						: new LinearLayout.LayoutParams(!isKeepRatioType ? signWidth + OZStorage.padding_10 : signWidth, -1));

		// Text is confined to the visible width when clamped, unless the outline is traced.
		signView.setTextDrawRect(new Rect(0, 0, !isTracingOutLine() && isMach ? width_r - OZStorage.padding_10 : windowWidth, windowHeight));
		signView.setOnlyShowTracingOutline(!isTracingOutLine());
		signView.requestInvalidateGuideLine(windowWidth, windowHeight);
	}

	/**
	 * One member's panel: titled by its own tooltip, the sign area in a FrameLayout, and the
	 * passed button clearing that member's sign view; the member is marked shown and unchanged.
	 */
	public View getSignPadFitToFrameStyleSubView(final ICSignPadWnd subICSignPad,
												 final View signAreaLayout, final OZSignView signView, OZButton confirmButton, boolean isMakeSmall) {
		subICSignPad.isShow = true;
		subICSignPad.isChanged = false;

		subICSignPad.nativeGetTooltipTextOnlyThis();

		OZInputComponentDialogBuilder builder = new OZInputComponentDialogBuilder(this,
				getContext());
		builder.setUseCustomTitle(15);
		builder.setTitle(subICSignPad.getTooltip_2());
		builder.setTitleTextColor(Color.rgb(51, 51, 51));
		builder.setTitleTextSize(builder.getDefaultTitleTextSize() * 0.8f);
		builder.setTitleTextAlign(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		FrameLayout frameLayout = new FrameLayout(getContext());
		frameLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		signAreaLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

		frameLayout.addView(signAreaLayout);

		builder.addButton(setDialogIconSize(confirmButton, isMakeSmall, true), 11230, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				signView.clear();
			}
		});
		builder.addView(frameLayout, 12000);

		View dialogViewGroup = builder.createCustomView();
		dialogViewGroup.findViewById(12000).setPadding(OZStorage.padding_5, 0, OZStorage.padding_5, OZStorage.padding_5);
		dialogViewGroup.findViewById(10000).setPadding(OZStorage.padding_5, 0, OZStorage.padding_5, 0);
		dialogViewGroup.findViewById(11000).setBackgroundColor(Color.rgb(217, 217, 217));
		dialogViewGroup.findViewById(11000).setPadding(OZStorage.padding_20, OZStorage.padding_5, OZStorage.padding_5, OZStorage.padding_5);
		((LinearLayout) dialogViewGroup.findViewById(11200)).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		dialogViewGroup.findViewById(11220).setLayoutParams(new LinearLayout.LayoutParams(1, -1, 1));
		return dialogViewGroup;
	}

	public Bitmap getSignBitmap() {
		return bitmap;
	}

	/**
	 * Bitmap mode stores a different non-null bitmap and sends it when isNewData, or clears and
	 * sends empty data for null; path mode sends the formatted path text when present and new,
	 * else resets the path and sends empty data. Both end in a repaint.
	 */
	public void setImageBitmap(final Bitmap bitmap, boolean isNewData) {
		if (isSignDrawBitmapMode()) {
			if (bitmap != null) {
				if (this.bitmap != bitmap) {
					this.bitmap = bitmap;
					if (isNewData) {
						nativeOnImageBitmap(bitmap);
					}
				}
			} else {
				this.bitmap = null;
				if (isNewData) {
					nativeOnImageData("");
				}
			}
		} else {
			if (hasSignPathData() && isNewData) {
				String pathData = getImagePathData();
				nativeOnImageData(pathData);
			} else {
				synchronized (getSignPath()) {
					getSignPath().reset();
				}
				if (isNewData) {
					nativeOnImageData("");
				}
			}
		}
		postInvalidate();
		repaint();
	}

	/**
	 * Sets bounds and text size from docHeight*scale, clips to the component, optionally fills the
	 * kept background, then draws content; drawButton runs only when the content method returns
	 * true, meaning no signature was drawn.
	 */
	@Override
	protected void realDraw(Canvas canvas, float clipX, float clipY,
							float clipWidth, float clipHeight, float scale, int docHeight, Typeface typeface) {

		OZTypeface _typeface = new OZTypeface(canvas, typeface);
		setComponentBounds(clipX, clipY, clipWidth, clipHeight, scale);

		if (mTempRectF == null) {
			mTempRectF = new RectF();
			mRealDraw_DstRect = new RectF();
			mRealDraw_SrcRect = new Rect();
		}

		mTempRectF.set(clipX, clipY, clipWidth, clipHeight);
		m_textSize = Math.abs(docHeight * scale);
		m_typeface = _typeface;

		canvas.save();
		canvas.clipRect(mTempRectF);

		if (isSignPadKeepBackgroundColor() && getComponentBackGroundAlpha() == 255) {
			if (!isSignModeZoom()) {
				canvas.drawColor(getComponentBackGroundColor() | getComponentBackGroundAlpha() << 24);
			}
		}
		if (isSignDrawBitmapMode() ? realDraw_Bitmap(canvas, mTempRectF) : realDraw_Path(canvas, mTempRectF, scale)) {
			drawButton(canvas, mTempRectF);
		}

		canvas.restore();
	}

	/**
	 * Returns true, so the placeholder is drawn, when no bitmap or it is cleared; otherwise
	 * letterboxes it. A 300x100 area with a 200x200 bitmap takes the else branch: margin
	 * (300-100)/2 = 100, giving a centred 100x100.
	 */
	private boolean realDraw_Bitmap(Canvas canvas, RectF mTempRectF) {
		if (bitmap == null || isBitmapClear)
			return true;
		if (bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
			mRealDraw_DstRect.set(mTempRectF);
			mRealDraw_SrcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			if (mRealDraw_DstRect.width() * bitmap.getHeight() < mRealDraw_DstRect.height() * bitmap.getWidth()) {
				float margin = (mRealDraw_DstRect.height() - bitmap.getHeight() * mRealDraw_DstRect.width() / bitmap.getWidth()) / 2.0f;
				mRealDraw_DstRect.inset(0, margin);
			} else {
				float margin = (mRealDraw_DstRect.width() - bitmap.getWidth() * mRealDraw_DstRect.height() / bitmap.getHeight()) / 2.0f;
				mRealDraw_DstRect.inset(margin, 0);
			}
			canvas.drawBitmap(bitmap, mRealDraw_SrcRect, mRealDraw_DstRect, realDraw_paint1);
		}
		return false;
	}

	/**
	 * Returns true when nothing is drawn: without path data and while not an open keypad pad it
	 * returns true for pad mode or a hidden pad; an open pad with no data also ends in true.
	 */
	private boolean realDraw_Path(Canvas canvas, RectF mTempRectF, float scale) {
		boolean isDraw = false;

		if (!hasSignPathData() && (!isSignModeKeyPadLike() || !isShow)) {
			return isSignModePad() || !isShow;
		}

		canvas.save();
		// Keypad-like pads without a kept background get a white fill when opaque or in a BMP
		// format.
		if (!isSignPadKeepBackgroundColor() && isSignModeKeyPadLike()) {
			if (getComponentBackGroundAlpha() == 255 || m_format == SIGN_IMG_BMP1 || m_format == SIGN_IMG_BMP8) {
				canvas.drawARGB(255, 0xff, 0xff, 0xff);
			}
		}

		if (hasSignPathData()) {
			int pressureMode = getSignPressureMode();
			initPaintStyle(pressureMode, m_paint);
			// A parameter width of zero falls back to m_penWidth, and it is used only when the
			// parameter flag is set.
			float paintThick = m_penWidthParam;
			if (paintThick == 0) {
				paintThick = m_penWidth;
			}
			m_paint.setStrokeWidth(m_bApplyParamPenThick ? paintThick : m_penWidth);

			OZPathSkia path = getSignPath();
			// With no sign view and not fit-to-frame the stored path is drawn at page scale;
			// pressure modes rebuild it from the path text through native code with the pen width.
			if (mSignView == null && !isSignModePadLikeFitToFrame()) {
				if (isSignPressureMode(pressureMode)) {
					String pathString = getImagePathData();
					path = new OZPathSkia();
					nativeUpdatePathKeyPadPressureStrokeWidth(pathString, path, m_bApplyParamPenThick ? paintThick : m_penWidth, false);
				}

				canvas.translate(mTempRectF.left, mTempRectF.top);
				canvas.scale(scale, scale);
				canvas.drawPath(path, m_paint);
			} else if (mSignView != null && mSignView.isReadySignPath()) {
				path = isSignPressureMode(pressureMode) ?
						new OZPathSkia() : mSignView.getSignPath();

				synchronized (path) {
					if (mRealDraw_Path_SignAreaRect == null) {
						mRealDraw_Path_SignAreaRect = new RectF();
					}
					mRealDraw_DstRect.set(mTempRectF);
					mRealDraw_Path_SignAreaRect.set(getRealSignRect());
					// A rectangle whose width or height rounds to 0.010 counts as a minimal sign
					// and grows by 20 on each side with no inset; other empty rectangles grow a
					// zero side by 0.005 so the divisions below stay finite.
					boolean isMinimizeSign10 = Math.round(mRealDraw_Path_SignAreaRect.width() * 1000) == 10
							|| Math.round(mRealDraw_Path_SignAreaRect.height() * 1000) == 10;
					float inset_factor = 0.05f;
					if (isMinimizeSign10) {
						int inset = 10;
						inset_factor = 0;
						inset *= 2;
						mRealDraw_Path_SignAreaRect.inset(-inset, -inset);
					} else {
						if (mRealDraw_Path_SignAreaRect.isEmpty()) {
							mRealDraw_Path_SignAreaRect.inset(
									mRealDraw_Path_SignAreaRect.width() == 0 ? -0.005f : 0,
									mRealDraw_Path_SignAreaRect.height() == 0 ? -0.005f : 0);
						}
					}

					// Fits the rectangle into 90% of the sign size; for a 300x100 sign and a
					// 150x25 rectangle, min(270/150, 90/25) = 1.8, and the translate below centres
					// it by 15*scale horizontally and 27.5*scale vertically.
					float scaleFactor = Math.min(
							(m_sWidth * Math.max(0.5f, 1 - inset_factor * 2)) / mRealDraw_Path_SignAreaRect.width(),
							(m_sHeight * Math.max(0.5f, 1 - inset_factor * 2)) / mRealDraw_Path_SignAreaRect.height()
					);

					float dstViewWidth = m_sWidth / scaleFactor;
					float dstViewHeight = m_sHeight / scaleFactor;

					canvas.translate(mRealDraw_DstRect.left + (dstViewWidth - mRealDraw_Path_SignAreaRect.width()) * scaleFactor * scale / 2,
							mRealDraw_DstRect.top + (dstViewHeight - mRealDraw_Path_SignAreaRect.height()) * scaleFactor * scale / 2);
					canvas.translate(-mRealDraw_Path_SignAreaRect.left * scale * scaleFactor,
							-mRealDraw_Path_SignAreaRect.top * scale * scaleFactor);
					canvas.scale(scale * scaleFactor, scale * scaleFactor);

					if (!nativeIsEmptySign() && !mSignView.isClickEmptyButton() && !isChanged) {
						mSignView.getSignScale();
					}

					// Stroke width is divided by scaleFactor so canvas scaling leaves it unchanged
					// on screen; pen 3 at factor 1.8 becomes 1.67 path units.
					float pathSize = 1 / scaleFactor;
					if (isSignPressureMode(pressureMode)) {
						nativeUpdatePathKeyPadPressureStrokeWidth(getImagePathData(), path, m_bApplyParamPenThick ? paintThick / scaleFactor : m_penWidth * pathSize, true);
					} else {
						m_paint.setStrokeWidth(m_bApplyParamPenThick ? pathSize * paintThick : pathSize * m_penWidth);
					}

					initPaintStyle(pressureMode, m_paint);
					canvas.drawPath(path, m_paint);
				}
			}
			// Restores the paint's base width for later draws.
			m_paint.setStrokeWidth(!m_bApplyParamPenThick ? m_penWidth : m_penWidthParam);
		} else if (isSignModePad() && isShow) {
			isDraw = true;
		}

		canvas.restore();
		return isDraw;
	}

	/**
	 * Fills the background unless the kept-background option is on: white when the default-white
	 * flag is set or the keypad pad is open, otherwise the component color with its alpha; then
	 * draws the placeholder text when rendered as input and no outline is traced.
	 */
	private void drawButton(Canvas canvas, RectF mTempRectF) {

		if (isSignPadKeepBackgroundColor()) {
			if (getComponentBackGroundAlpha() == 255 && !isSignModeZoom()) {
				realDraw_paint.setColor(getComponentBackGroundColor() | (getComponentBackGroundAlpha() << 24));
			}
		} else {
			realDraw_paint.setColor((!isDefaultColorWhite && (!isSignModeKeyPadLike() || !isShow)) ? getComponentBackGroundColor() : Color.WHITE);
			realDraw_paint.setAlpha(getComponentBackGroundAlpha());
			realDraw_paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(mTempRectF, realDraw_paint);
		}

		if (isInputRender() && !isTracingOutLine()) {
			realDraw_paint.reset();
			realDraw_paint.setAntiAlias(true);
			realDraw_paint.setTextSize(m_textSize);
			realDraw_paint.setFakeBoldText(isTextBold());
			// Text is grey when disabled, otherwise white under the default-white flag or the
			// component text color.
			realDraw_paint.setColor(isEnabled() ? !isDefaultColorWhite ? getComponentTextColor() : Color.WHITE : Color.GRAY);
			m_typeface.setTypefaceToPaint(realDraw_paint);

			drawTextSelf(canvas, realDraw_paint, m_text_tokens, mTempRectF, realDraw_paint.getTextSize(), getComponentGravity());
		}
	}

	public float getSignOriginalWidth() {
		return m_sWidth;
	}

	public float getSignOriginalHeight() {
		return m_sHeight;
	}

	public void clearNativeBitmap() {
		nativeClearBitmap();
	}

	protected void setComponentSize(float width, float height) {
		m_sWidth = width;
		m_sHeight = height;
	}

	/**
	 * Converts a BGR color to an opaque ARGB pen color.
	 *
	 * @param color color
	 */
	protected void setSignPenColor(int color) {
		// Swaps red and blue and forces full alpha: 0x112233 becomes 0xFF332211.
		m_signPenColor = (color & 0xff0000) >> 16 | ((color & 0xff) << 16 | 0xff00 & color);
		m_signPenColor |= 0xff000000;
		m_paint.setColor(m_signPenColor);
	}

	/**
	 * Converts a BGR color to an opaque ARGB border color.
	 *
	 * @param color color
	 */
	protected void setZoomStyleBorderColor(int color) {
		// Same swap as the pen color: 0x0000FF becomes 0xFFFF0000.
		m_borderColor = (color & 0xff0000) >> 16 | ((color & 0xff) << 16 | 0xff00 & color);
		m_borderColor |= 0xff000000;
	}

	public int getSignPadBorderColor() {
		return m_borderColor;
	}

	protected void setComponentTextSize(float size, float scale) {
		m_textSize = Math.abs(size * scale);
	}

	protected void setComponentText(String text) {
		m_text = text;
		m_text_tokens = getTextToken(m_text, isReverseTextToken(getComponentGravity()));
	}

	/**
	 * Drawing uses the parameter width only when it is above zero and the flag is set; a zero
	 * parameter always falls back to penWidth.
	 */
	protected void setComponentPenWidth(float penWidth, float penWidthParam, float penWidthDefault, boolean isApplyParam) {
		m_penWidth = penWidth;
		m_penWidthParam = penWidthParam;
		m_penWidthDefault = penWidthDefault;
		m_bApplyParamPenThick = isApplyParam;
		m_paint.setStrokeWidth(m_penWidthParam > 0 ? (m_bApplyParamPenThick ? m_penWidthParam : m_penWidth) : m_penWidth);
	}

	/**
	 * Under the path-data lock a positive parameter width wins and becomes the plain width;
	 * otherwise the default width is restored and the flag cleared.
	 */
	public void restPenWidth() {
		synchronized (getSignPathData()) {
			if (m_penWidthParam > 0) {
				m_bApplyParamPenThick = true;
				m_penWidth = m_penWidthParam;
			} else {
				m_bApplyParamPenThick = false;
				m_penWidth = m_penWidthDefault;
			}
		}
	}

	/**
	 * Native callback: drops any bitmap, and when native passes a different path swaps in a new
	 * OZPathSkia under the old path's lock so a draw holding it finishes first, then binds the
	 * native handle, copies the path and stores the remaining settings.
	 */
	protected void setComponentPath(Path path, long nativePath, String pathData, int bytesLength, int pressureMode, String frameInfo) {
		clearBitmap(true);
		isBitmapClear = false;
		if (getSignPath() != null && getSignPath() != path) {
			synchronized (getSignPath()) {
				m_path = new OZPathSkia();
			}
		} else if (getSignPath() != path) {
			m_path = new OZPathSkia();
		}

		if (getSignPath() != path) {
			getSignPath().setNative(nativePath);
			getSignPath().set(path);
		}
		setSignPressureMode(pressureMode);
		setFrameInfo(frameInfo);
		setComponentPathString(pathData, false);
		setSignBytesLength(bytesLength);
	}

	/**
	 * Keeps the text from its first "M" and ends it with a space: "xyz M1 2 L3 4" is stored as "M1
	 * 2 L3 4 ". Text without "M", or with no path and saveOnly false, leaves the buffer empty.
	 */
	public void setComponentPathString(String pathString, boolean saveOnly) {
		synchronized (getSignPathData()) {
			clearSignPathData();
			if (getSignPath() != null || saveOnly) {
				int idx = pathString.indexOf("M");
				if (idx >= 0) {
					pathString = pathString.substring(idx);
					if (!pathString.endsWith(" "))
						pathString += " ";
					getSignPathData().append(pathString);
				}
			}
		}
	}

	/**
	 * Replaces the bitmap after recycling the old one and drops path text so only the bitmap is
	 * drawn.
	 */
	protected void setComponentBitmap(final Bitmap bitmap) {
		clearBitmap(true);
		isBitmapClear = false;
		this.bitmap = bitmap;
		clearSignPathData();
	}

	/**
	 * Only sets the flag; realDraw_Bitmap hides the bitmap and signPadConfirm recycles it and
	 * sends empty data.
	 */
	public void bitmapClear() {
		isBitmapClear = true;
	}

	/**
	 * Tokens are rebuilt only when the new gravity changes the reverse-token choice.
	 */
	protected void setComponentGravity(int gravity, boolean canback) {
		boolean oldReverseToken = isReverseTextToken(getComponentGravity());
		setComponentTextGravity(gravity);
		boolean isReverseToken = isReverseTextToken(getComponentGravity());

		if (oldReverseToken != isReverseToken) {
			m_text_tokens = getTextToken(m_text, isReverseToken);
		}
		setIsEform(canback);
	}

	protected void setComponentGroupName(String groupName, int pageIndex) {
		m_groupName = groupName;
		m_pageIndex = pageIndex;
	}

	protected void setSignPadType(int signModeType, int signViewType) {
		m_signModeType = signModeType;
		m_signViewType = signViewType;
	}

	protected void setShowPrevNextBtnAndPrevNextIconPosition(boolean isShowPrevNext, int prevNextIconPosition) {
		setShowPrevNextBtn(isShowPrevNext);
		m_prevNextIconPosition = prevNextIconPosition;
	}

	private void setPrevNextSignpadType(boolean isPrev, int signpadType) {
		if (isPrev) {
			m_prevCompSignpadType = signpadType;
			return;
		}
		m_nextCompSignpadType = signpadType;
	}

	protected void setSignPadIconPos(int signPadIconPos) {
		m_SignPadIconPos = signPadIconPos;
	}

	public int getSignPadIconPos() {
		return m_SignPadIconPos;
	}

	public int getSignPadPrevNextIconPos() {
		return m_prevNextIconPosition;
	}

	public void setFrameInfo(String strframeInfo) {
		m_frameInfo = strframeInfo;
	}

	protected void setSignFormat(int format) {
		m_format = format;
	}

	/**
	 * Takes origin and size and stores edges: (10, 20, 100, 50) becomes left 10, top 20, right
	 * 110, bottom 70.
	 */
	protected void setGroupPadRect(float x, float y, float width, float height) {
		mGroupRect.set(x, y, width + x, height + y);
	}

	/**
	 * Zoom and scroll target used by animation.
	 */
	protected void setZoomScale(float toZoomScale, float toX, float toY) {
		m_toZoomScale = toZoomScale;
		m_toX = toX;
		m_toY = toY;
	}

	@Override
	protected void createEmptyComponent() {
		super.createEmptyComponent();
		nativeCreateEmptyComponent();
	}

	@Override
	protected void disposeEmptyComponent() {
		super.disposeEmptyComponent();
		nativeDisposeEmptyComponent();
	}

	protected void setTriggerEventInterval(int milliseconds) {
		setCommitInterval(milliseconds);
	}

	@Override
	protected void InternalUpdateInputComponent(boolean isPerformOnUpdate) {
		// Native update runs only when requested.
		if (isPerformOnUpdate) {
			nativeOnUpdateICSignPad();
		}
	}

	@Override
	protected boolean isUpdateWithClose() {
		return true;
	}

	@Override
	protected void InternalCloseInputComponentRun() {
		nativeOnCloseSignPad();
	}

	/**
	 * A flush in dialog or zoom mode ends the scroll-event ignore and repaints after 300 ms.
	 */
	@Override
	protected void setFlushInputControls(boolean isFlush) {
		super.setFlushInputControls(isFlush);
		if ((isSignModeDialog() || isSignModeZoom()) && isFlush) {
			endIgnoreScrollEvent();
			postDelayed(new Runnable() {
				@Override
				public void run() {
					repaint();
				}
			}, 300);
		}
	}

	/**
	 * Keep-ratio pads confirm the group first; the controller is checked before because confirming
	 * nulls it. Other modes suppress invalidation and clear the group; the move is delayed 500 ms
	 * unless rendered as input.
	 */
	@Override
	protected void showPrevNextComp(String strCompId, boolean isPrev) {
		addStatus(STATUS_CALL_PREVNEXT);
		int signpadType = isPrev ? m_prevCompSignpadType : m_nextCompSignpadType;
		if (isSignModePadLikeKeepRatio()) {
			mShownKeyboard = false;
			boolean hadDialogController = getDialogController() != null;
			signGroupKeyPadConfirmButtonClick();
			if (hadDialogController) {
				if (signpadType <= -1 && isSignModePad()) {
					closeKeyBoard();
				}
				clearGroup();
			}
		} else {
			setNotInvalidate(true);
			if (getDialogController() != null) {
				clearGroup();
			}
		}
		super.showPrevNextComp(strCompId, isPrev, isInputRender() ? 0L : 500L);
	}

	@Override
	protected OZButton getCancelButton() {
		// The fit-to-frame view type uses the dialog cancel asset and skips custom resource ids.
		if (isSignViewFitToFrame()) {
			OZButton button = getOZButtonFromResouce(null, getCancelButtonDefaultBGPath(), null, m_isIconType);
			setOZButtonCommonInit(button);
			return button;
		} else {
			return super.getCancelButton();
		}
	}

	@Override
	protected OZButton getConfirmButton() {
		// Zoom mode and non-fit-to-frame views use the base confirm button.
		if (isSignModeZoom() || !isSignViewFitToFrame()) {
			return super.getConfirmButton();
		} else {
			OZButton button = getOZButtonFromResouce(null, getConfirmButtonDefaultBGPath(), null, m_isIconType);
			setOZButtonCommonInit(button);
			return button;
		}
	}

	@Override
	protected String[] getConfirmButtonCustomBGResourceId() {
		String[] resouces = new String[]{
				CUSTOM_BG_RES_SIGNPAD_CONFIRMBTN,
				CUSTOM_BG_RES_SIGNPAD_CONFIRMBTNR
		};
		return resouces;
	}

	@Override
	protected String[] getCancelButtonCustomBGResourceId() {
		String[] resouces = new String[]{
				CUSTOM_BG_RES_SIGNPAD_INITBTN,
				CUSTOM_BG_RES_SIGNPAD_INITBTNR
		};
		return resouces;
	}

	@Override
	protected OZButton getInitButton() {
		// Fit-to-frame layouts use the dialog reset asset with the init custom ids; other layouts
		// use the base init button.
		if (!isSignModePadLikeFitToFrame() || isSignModePadLikeScrollable_Type_KeepRatio()) {
			return super.getInitButton();
		} else {
			OZButton button = getOZButtonFromResouce(getCancelButtonCustomBGResourceId(), BG_DEF_SIGN_DIALOG_INIT, null, m_isIconType);
			setOZButtonCommonInit(button);
			return button;
		}
	}

	/**
	 * Zoom init button with a reset label; the label is black when no custom resource was found.
	 */
	protected OZButton getInitButton_signpadZoom() {
		OZButton button = getOZButtonFromResouce(getCancelButtonCustomBGResourceId(), "resource/default_btn_init@2x.png", "sign.pad.reset", m_isIconType);
		if (!button.isResource()) {
			button.setTextColor(Color.BLACK);
		}

		setOZButtonCommonInit(button);
		return button;
	}

	/**
	 * Zoom confirm button; the label is white when no custom resource was found.
	 */
	protected OZButton getCompleteButton_signpadZoom() {
		OZButton button = getOZButtonFromResouce(getConfirmButtonCustomBGResourceId(), "resource/default_btn_confirm@2x.png", "sign.pad.complete", false);
		if (!button.isResource()) {
			button.setTextColor(Color.WHITE);
		}
		setOZButtonCommonInit(button);
		return button;
	}

	@Override
	protected String getCancelButtonDefaultBGPath() {
		// Seal scanning and non-fit-to-frame layouts keep the base assets, as in the default-path
		// getters below.
		if (isSealScanning() || !isSignModePadLikeFitToFrame() || isSignModePadLikeScrollable_Type_KeepRatio()) {
			return super.getCancelButtonDefaultBGPath();
		} else {
			return BG_DEF_SIGN_DIALOG_CANCEL;
		}
	}

	@Override
	protected String getConfirmButtonDefaultBGPath() {
		if (isSealScanning() || !isSignModePadLikeFitToFrame() || isSignModePadLikeScrollable_Type_KeepRatio()) {
			return super.getConfirmButtonDefaultBGPath();
		} else {
			// The short OK asset is used when prev/next and erase buttons are both shown.
			return (isShowPrevNextBtn() && isShowEraseButton()) ? BG_DEF_SIGN_DIALOG_OK_SHORT : BG_DEF_SIGN_DIALOG_OK;
		}
	}

	@Override
	protected String getPrevButtonDefaultBGPath(boolean disable) {
		if (isSealScanning() || !isSignModePadLikeFitToFrame() || isSignModePadLikeScrollable_Type_KeepRatio()) {
			return super.getPrevButtonDefaultBGPath(disable);
		} else {
			return disable ? BG_DEF_SIGN_DIALOG_PREVD : BG_DEF_SIGN_DIALOG_PREV;
		}
	}

	@Override
	public OZButton getPrevButton() {
		if (isSignModeZoom() || !isSignViewFitToFrame()) {
			return super.getPrevButton();
		} else {
			// Disabled art is chosen when the base class reports the prev button as not shown.
			OZButton button = getOZButtonFromResouce(null, getPrevButtonDefaultBGPath(super.isShowPrevBtn() != true), null, m_isIconType);
			setOZButtonCommonInit(button);
			return button;
		}
	}

	/**
	 * The signpad key for the enabled or disabled state is put ahead of the base class's ids.
	 */
	@Override
	protected String[] getPrevButtonCustomBGResourceId(boolean disabled) {
		ArrayList<String> prevButtonSignpadArray = new ArrayList<String>();
		String[] prevButtonID = super.getPrevButtonCustomBGResourceId(disabled);

		prevButtonSignpadArray.add(disabled
				? CUSTOM_BG_RES_SIGNPAD_PREVBTN_DISABLE : CUSTOM_BG_RES_SIGNPAD_PREVBTN_ENABLE);

		for (int i = 0; i < prevButtonID.length; i++) {
			prevButtonSignpadArray.add(prevButtonID[i]);
		}

		String[] resouces = prevButtonSignpadArray.toArray(new String[prevButtonSignpadArray.size()]);
		return resouces;
	}

	@Override
	protected String getNextButtonDefaultBGPath(boolean disable) {
		if (isSealScanning() || !isSignModePadLikeFitToFrame() || isSignModePadLikeScrollable_Type_KeepRatio()) {
			return super.getNextButtonDefaultBGPath(disable);
		} else {
			return disable ? BG_DEF_SIGN_DIALOG_NEXTD : BG_DEF_SIGN_DIALOG_NEXT;
		}
	}

	@Override
	public OZButton getNextButton() {
		if (isSignModeZoom() || !isSignViewFitToFrame()) {
			return super.getNextButton();
		} else {
			OZButton button = getOZButtonFromResouce(null, getNextButtonDefaultBGPath(super.isShowNextBtn() != true), null, m_isIconType);
			setOZButtonCommonInit(button);
			return button;
		}
	}

	/**
	 * Same ordering as getPrevButtonCustomBGResourceId, with the next-button keys.
	 */
	@Override
	protected String[] getNextButtonCustomBGResourceId(boolean disabled) {
		ArrayList<String> nextButtonSignpadArray = new ArrayList<String>();
		String[] nextButtonID = super.getNextButtonCustomBGResourceId(disabled);

		nextButtonSignpadArray.add(disabled
				? CUSTOM_BG_RES_SIGNPAD_NEXTBTN_DISABLE : CUSTOM_BG_RES_SIGNPAD_NEXTBTN_ENABLE);

		for (int i = 0; i < nextButtonID.length; i++) {
			nextButtonSignpadArray.add(nextButtonID[i]);
		}

		String[] resouces = nextButtonSignpadArray.toArray(new String[nextButtonSignpadArray.size()]);
		return resouces;
	}

	/* ===================================== [Native Call Java] ===================================== */
	public OZPathSkia getSignPath() {
		return m_path;
	}

	public StringBuffer getSignPathData() {
		return m_path_buffer;
	}

	public StringBuffer getSignPathLastData() {
		return m_path_last_buffer;
	}

	/**
	 * Temporary stroke calls forward to native code unchanged.
	 */
	public void startTempPath(float x, float y, byte[] info, float toZoomDenominator) {
		nativeTempPathStart(x, y, info, toZoomDenominator);
	}

	private native void nativeTempPathStart(float x, float y, byte info[], float toZoomDenominator);

	public void moveTempPath(float x, float y, byte[] info, Path path) {
		nativeTempPathMove(x, y, info, path);
	}

	private native void nativeTempPathMove(float x, float y, byte info[], Path path);

	public void endTempPath(float x, float y, byte[] info, Path path) {
		nativeTempPathEnd(x, y, info, path);
	}

	private native void nativeTempPathEnd(float x, float y, byte info[], Path path);

	// coordinates are rounded to three decimals before they are passed on
	public void startUpdateTempPath(float x, float y, byte[] info) {
		// Locale.ENGLISH keeps '.' as the separator so Float.valueOf can parse it; 12.34567
		// becomes 12.346.
		nativeUpdateTempPathStart(Float.valueOf(String.format(Locale.ENGLISH, "%.3f", x)), Float.valueOf(String.format(Locale.ENGLISH, "%.3f", y)), info);
	}

	private native void nativeUpdateTempPathStart(float x, float y, byte info[]);

	public void moveUpdateTempPath(float x, float y, byte[] info) {
		nativeUpdateTempPathMove(Float.valueOf(String.format(Locale.ENGLISH, "%.3f", x)), Float.valueOf(String.format(Locale.ENGLISH, "%.3f", y)), info);
	}

	private native void nativeUpdateTempPathMove(float x, float y, byte info[]);

	public void endUpdateTempPath(float x, float y, byte[] info) {
		nativeUpdateTempPathEnd(Float.valueOf(String.format(Locale.ENGLISH, "%.3f", x)), Float.valueOf(String.format(Locale.ENGLISH, "%.3f", y)), info);
	}

	private native void nativeUpdateTempPathEnd(float x, float y, byte[] info);

	public void updateTempPathClear() {
		nativeUpdateTempPathClear();
	}

	private native void nativeUpdateTempPathClear();

	public boolean hasUpdatePath() {
		return nativeExistUpdateTempPath();
	}

	private native boolean nativeExistUpdateTempPath();

	/**
	 * Sends the full formatted path data and the erase geometry to native code and returns its
	 * result.
	 */
	public String erasePath(float eraseThickness, PointF smoothStartPoint, PointF startPoint, boolean isUseTemPath, float maxZoom) {
		return nativeErasePath(getUpdateImagePathData(), eraseThickness, smoothStartPoint.x, smoothStartPoint.y, startPoint.x, startPoint.y, isUseTemPath, maxZoom);
	}

	private native String nativeErasePath(String pathData, float eraseThickness, float smoothStartPointX, float smoothStartPointY, float startPointX, float startPointY, boolean isUseTemPath, float maxZoom);

	/**
	 * Locks the temporary path while native code updates it.
	 */
	public boolean erasePathUpdate(Path tempPath, float maxZoom) {
		synchronized (tempPath) {
			return nativeErasePathUpdate(tempPath, maxZoom);
		}
	}

	private native boolean nativeErasePathUpdate(Path tempPath, float maxZoom);

	public void erasePathUpdateClear() {
		nativeErasePathUpdateClear();
	}

	private native void nativeErasePathUpdateClear();

	public String getErasePathUpdate() {
		return nativeGetErasePathUpdate();
	}

	private native String nativeGetErasePathUpdate();

	@Override
	public native void nativeOnFocus(boolean isFocus);

	public native void nativeSetTouch(boolean isSet);

	public int getSignBytesLength() {
		return m_pointExtBytesLength;
	}

	/**
	 * Group members report the main's own view type.
	 */
	public int getSignViewType() {
		if (mGroup != null) {
			return mGroup.main.getMySignViewType();
		}
		return getMySignViewType();
	}

	public int getMySignViewType() {
		return m_signViewType;
	}

	/**
	 * Group members report the main's mode.
	 */
	public int getSignModeType() {
		if (mGroup != null) {
			return mGroup.main.m_signModeType;
		}
		return m_signModeType;
	}

	public boolean isSignApplyPenWidthParam() {
		return m_bApplyParamPenThick;
	}

	public float getSignPenWidth() {
		return m_penWidth;
	}

	public float getSignPenWidthParam() {
		return m_penWidthParam;
	}

	public int getSignPenColor() {
		return m_signPenColor;
	}

	public int getSignPressureMode() {
		return m_signPressureMode;
	}

	public void setSignPressureMode(int pressureMode) {
		m_signPressureMode = pressureMode;
	}

	public float getSignPenWidthDefault() {
		return m_penWidthDefault;
	}

	public float getSignTextSize() {
		return m_textSize;
	}

	public String[] getTextTokens() {
		return m_text_tokens;
	}

	public OZTypeface getTextTypeface() {
		return m_typeface;
	}

	/**
	 * Zero when there is no tooltip.
	 */
	public int getTooltipHeight() {
		int height = 0;
		if (hasTooltip()) {
			height += m_tooltipHeight;
		}
		return height;
	}

	protected int getTooltipLayoutHeightMargin() {
		return getTooltipHeight();
	}

	/**
	 * Static values written by onClick's zoom branch.
	 */
	protected int getIconWidthMargin() {
		return OZStorage.m_SignPadiconMargin.x;
	}

	protected int getIconMargin() {
		return OZStorage.m_SignPadiconMargin.y;
	}

	protected int getIconPrevNextWidthMargin() {
		return OZStorage.m_SignPadPrevNexticonMargin.x;
	}

	protected int getIconPrevNextMargin() {
		return OZStorage.m_SignPadPrevNexticonMargin.y;
	}

	/**
	 * Empty components report shape type 0 without asking native code.
	 */
	public int getGuideLineShapeType() {
		if (!isEmptyComponent()) {
			return nativeGetGuideLineShapeType();
		}
		return 0;
	}

	public float getPageViewZoomScale() {
		return getPageView().getZoomScale();
	}

	private native void nativeCallUserActionCommand(String command);

	private native void nativeClearBitmap();

	private native void nativeCloseTableView();

	private native void nativeCreateEmptyComponent();

	private native void nativeDisposeEmptyComponent();

	private native int nativeGetGuideLineShapeType();

	private native ICSignPadWnd[] nativeGetSignGroup();

	private native ICSignPadWnd[] nativeGetSignGroupSort();

	private native void nativeGetTooltipTextOnlyThis();

	private native boolean nativeIsEmptySign();

	private native boolean nativeIsSignPadBackgroundColor();

	private native boolean nativeIsTracingOutline();

	final native void nativeOnBeginZoomSignButton();

	final native void nativeOnCancel();

	private native void nativeOnCloseSignPad();

	private native void nativeOnImageBitmap(Bitmap bitmap);

	private native void nativeOnImageData(String pathData);

	private native void nativeOnMoveComponent();

	private native void nativeOnUpdateICSignPad();

	final native void nativeSetComponentBounds();

	private native void nativeSetSignPadLayoutSize(float width, float height);

	public native void nativeOnKeyboardEvent(boolean isKeyboardEvent);

	private native void nativeUpdatePath(String path, OZPathSkia outPath,
										 boolean isSameRatio, float scaleX, float scaleY,
										 float positionX, float positionY, float toScaleFactorSize, boolean isShow);

	private native void nativeUpdateKeepRatioPath(float displaySize);

	public native void nativeRealSignDraw(Canvas canvas, float scaleRatio, float positionX, float positionY);

	private native RectF nativeGetRealSignRect();

	private native RectF nativeGetSignPadRect();

	private native void nativeUpdatePathKeyPadPressureStrokeWidth(String path, OZPathSkia outPath, float penThick, boolean isRatio);

	public void updateKeepRatioPath(float displaySize) {
		nativeUpdateKeepRatioPath(displaySize);
	}

	/**
	 * Defaults to the stored path and rebuilds it under its lock; with isUpdatePathIfExsitTemp
	 * native code gets null data while a temporary path exists. The callback runs only after an
	 * update.
	 */
	public void updatePath(OZPathSkia originalPath, float scaleX, boolean isKeepRatio,
						   float scaleY, float positionX, float positionY,
						   float toScaleFactorSize, boolean isShow,
						   boolean isUpdatePathIfExsitTemp, updatePathCallback callback) {

		if (originalPath == null) {
			originalPath = getSignPath();
		}

		if (originalPath != null) {
			synchronized (originalPath) {
				String pathData = null;
				if (isUpdatePathIfExsitTemp) {
					pathData = nativeExistUpdateTempPath() ? null : getUpdateImagePathData();
				} else {
					pathData = getUpdateImagePathData();
				}

				nativeUpdatePath(pathData, originalPath, isKeepRatio,
						scaleX, scaleY, positionX, positionY, toScaleFactorSize, isShow);
			}
		} else {
			return;
		}

		if (callback != null) {
			callback.OnUpdate();
		}
	}

	/**
	 * Keep-ratio rebuild at unit scale, with the same path and temp-path rules.
	 */
	public void updatePath(OZPathSkia originalPath,
						   float positionX, float positionY, float toScaleFactorSize,
						   boolean isShow, boolean isUpdatePathIfExsitTemp) {
		if (originalPath == null) {
			originalPath = getSignPath();
		}
		if (originalPath != null) {
			synchronized (originalPath) {
				String pathData = null;
				if (isUpdatePathIfExsitTemp) {
					pathData = nativeExistUpdateTempPath() ? null : getUpdateImagePathData();
				} else {
					pathData = getUpdateImagePathData();
				}

				nativeUpdatePath(pathData, originalPath, true,
						1f, 1f, positionX, positionY, toScaleFactorSize, isShow);
			}
		}
	}

	protected String getImagePathData() {
		return getImagePathData(0);
	}

	private String getLastImagePathData(float signSampleSize) {
		return getImagePathDataInternal(getSignPathLastData(), signSampleSize);
	}

	protected String getImagePathData(float signSampleSize) {
		return getImagePathDataInternal(getSignPathData(), signSampleSize);
	}

	/**
	 * Builds "data:image/ozvp;#100:" + byte length + ":" + JSON + sample size + ":" + extra bytes
	 * + " " + path text. Pressure 0, 300x100, 68 bytes:
	 * "data:image/ozvp;#100:16:{\"rendertype\":0}3.0000:68 M1 2 L3 4 ".
	 */
	private String getImagePathDataInternal(StringBuffer pathData, float signSampleSize) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("data:image/ozvp;");

		try {
			JSONObject object = new JSONObject();
			buffer.append("#100:");
			object.put("rendertype", m_signPressureMode);
			if (isKeepRatioSign()) {
				object.put("keepratio", true);
			}

			if (m_bApplyParamPenThick) {
				object.put("penthickness", m_penWidthParam > 0 ? m_penWidthParam : m_penWidth);
			}
			if (m_frameInfo != null && !m_frameInfo.isEmpty()) {
				object.put("frameinfo", m_frameInfo);
			}

			String temp = object.toString();
			// The length is in bytes of the platform charset, not in characters.
			int bytesLen = temp.getBytes().length;
			buffer.append(bytesLen);
			buffer.append(":");
			buffer.append(temp);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		float resultSignsampleSize = signSampleSize;
		// Without a given sample size the sign's aspect ratio is used; an unknown size leaves the
		// field empty between the separators.
		if (resultSignsampleSize <= 0 && m_sWidth > 0 && m_sHeight > 0) {
			resultSignsampleSize = m_sWidth / m_sHeight;
		}
		if (resultSignsampleSize > 0) {
			buffer.append(String.format(Locale.ENGLISH, "%.4f", resultSignsampleSize));
		}
		buffer.append(":");
		if (m_pointExtBytesLength > 0) {
			buffer.append(String.format(Locale.ENGLISH, "%d", m_pointExtBytesLength));
			buffer.append(' ');
		}
		buffer.append(pathData);
		return buffer.toString();
	}

	/**
	 * Returns false, so "keepratio" is left out unless a subclass overrides it.
	 */
	public boolean isKeepRatioSign() {
		return false;
	}

	/**
	 * Empty components read the last-data buffer instead of the current one.
	 */
	private String getUpdateImagePathData() {
		if (isEmptyComponent()) {
			return getLastImagePathData(0f);
		}
		return getImagePathData(0f);
	}

	private String getUpdateImagePathData(float signSampleSize) {
		if (isEmptyComponent()) {
			return getLastImagePathData(signSampleSize);
		}
		return getImagePathData(signSampleSize);
	}

	protected native String nativeMakeFitToFrame(String pathData, int paddingWidth, int paddingHeight);

	/**
	 * Only keypad-like modes accept a sign view; elsewhere realDraw_Path never takes the sign-view
	 * branch.
	 */
	public void setSignView(OZSignView view) {
		if (isSignModeKeyPadLike()) {
			mSignView = view;
		}
	}

	public interface updatePathCallback {
		public void OnUpdate();
	}

	public boolean hasSignPathData() {
		synchronized (getSignPathData()) {
			return getSignPathData().length() > 0;
		}
	}

	public void setSignBytesLength(int bytesLength) {
		m_pointExtBytesLength = bytesLength;
	}

	public void setSignBytesLengthDefault() {
		setSignBytesLength(SIGN_POINT_EXTBYTES_LENGTH_DEFAULT);
	}

	/**
	 * Empty components never show the erase button.
	 */
	public boolean isShowEraseButton() {
		return isEmptyComponent() ? false : nativeShowEraseButton();
	}

	private native boolean nativeShowEraseButton();

	/**
	 * Any nonzero pressure mode fills, so those paths are painted as filled shapes; mode zero
	 * strokes.
	 */
	public void initPaintStyle(int pressureMode, Paint paint) {
		if (!isSignPressureNoneMode(pressureMode)) {
			paint.setStyle(Paint.Style.FILL);
		} else {
			paint.setStyle(Paint.Style.STROKE);
		}
	}

	public boolean isBitmapClear() {
		return isBitmapClear;
	}

	public boolean isSignDrawBitmapMode() {
		return (getSignDrawMode() == SIGNDRAW_BITMAP);
	}

	public boolean isSignDrawPathMode() {
		return (getSignDrawMode() == SIGNDRAW_PATH);
	}

	public int getSignDrawMode() {
		return m_signDrawMode;
	}

	public void setSignDrawMode(int signDrawMode) {
		m_signDrawMode = signDrawMode;
	}

	/**
	 * The group array while a group is active, else native code's; null becomes an empty array so
	 * loops run zero times.
	 */
	public ICSignPadWnd[] getSignGroup() {
		if (mGroup != null) {
			return mGroup.groups;
		}
		ICSignPadWnd[] result = nativeGetSignGroup();
		if (result == null) {
			result = new ICSignPadWnd[0];
			Log.e("OZViewer", "SignGroup Empty");
		}
		return result;
	}

	/**
	 * The main confirms and detaches every member; pad mode closes the keyboard unless a prev/next
	 * or set-focus call is underway, and zoom saves the flush state and closes. mGroup was nulled
	 * just before, so closeWindow does not call clearGroup again.
	 */
	final void clearGroup() {
		if (getDialogController() == null) {
			return;
		}
		if (mGroup != null) {
			if (mGroup.main == this) {
				ICSignPadWnd[] icspw = getSignGroup();
				for (int i = 0; i < icspw.length; i++) {
					icspw[i].signPadConfirm();
					icspw[i].mGroup = null;
				}
				if (isSignModePad()) {
					if (isShow() && !isStatus(new int[]{STATUS_CALL_PREVNEXT, STATUS_CALL_SETFOCUS})) {
						closeKeyBoard();
					}
				} else if (isSignModeZoom()) {
					isFlushAnimation = !IsFlushInputControls();
					setFlushInputControls(false);
					isClickedComfirm = true;
					closeWindow();
				} else if (isSignModeDialog()) {
				} else if (isSignModeEmbedded()) {
				}
			}
		}

		// Any popup is dismissed and dropped, even for a non-main member.
		if (mDialogController != null) {
			getDialogController().dismiss();
			mDialogController = null;
		}
	}

	public boolean hasGroup() {
		return m_groupName != null && !"".equals(m_groupName);
	}

	public boolean isShowThis() {
		return showThis;
	}

	public void setShowThis(boolean showThis) {
		this.showThis = showThis;
	}

	public long getLastCommitTime() {
		return lastCommitTime;
	}

	public void setLastCommitTime(long lastCommitTime) {
		this.lastCommitTime = lastCommitTime;
	}

	public int getCommitInterval() {
		return commitInterval;
	}

	public void setCommitInterval(int commitInterval) {
		this.commitInterval = commitInterval;
	}

	public void changed() {
		isChanged = true;
	}

	/**
	 * A flush animates the page from its current zoom and scroll to the stored target and stores
	 * the current values as the next target; prev/next or set-focus jumps straight to the end.
	 * Otherwise the stored target is applied directly.
	 */
	public void animation(final boolean isFlush, boolean useAni, boolean gotoPage) {
		if (getPageView() != null) {
			final OZPageView pageView = getPageView();
			float zoomScale = pageView.getZoomScale();

			float scrollX = (pageView.getScrollPositionX()) / zoomScale;
			float scrollY = (pageView.getScrollPositionY()) / zoomScale;

			if (isFlush) {
				final ViewAnimation aniLayout = new ViewAnimation(this,
						useAni, gotoPage, zoomScale, m_toZoomScale, scrollX, scrollY, m_toX, m_toY);
				aniLayout.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						pageView.setNowAnimation(false);
					}
				});

				m_toZoomScale = zoomScale;
				m_toX = scrollX;
				m_toY = scrollY;

				if (isStatus(new int[]{STATUS_CALL_SETFOCUS, STATUS_CALL_PREVNEXT})) {
					aniLayout.initialize(pageView.getWidth(), pageView.getHeight(), pageView.getWidth(), pageView.getHeight());
					aniLayout.applyTransformation(1, null);
				} else {
					getPageView().setNowAnimation(true);
					// Below API 11 the animation starts from a posted runnable after being
					// initialized.
					if (Build.VERSION.SDK_INT >= 11) {
						pageView.startAnimation(aniLayout);
					} else {
						aniLayout.initialize(pageView.getWidth(), pageView.getHeight(), pageView.getWidth(), pageView.getHeight());

						post(new Runnable() {
							@Override
							public void run() {
								pageView.startAnimation(aniLayout);
							}
						});
					}
				}
			} else {

				// Scroll size is scaled by target over current zoom: 2000 at zoom 2 with target 1
				// becomes 1000.
				pageView.setScrollSize(true, pageView.getScrollSizeX() * m_toZoomScale / pageView.getZoomScale(), pageView.getScrollSizeY() * m_toZoomScale / pageView.getZoomScale());
				pageView.setZoomScale(m_toZoomScale);
				pageView.setScrollPositionX(m_toX * m_toZoomScale);
				pageView.setScrollPositionY(m_toY * m_toZoomScale);

				pageView.onEndZoom(true);
				if (!isStatus(new int[]{STATUS_PREVNEXT, STATUS_SETFOCUS})) {
					pageView.endIgnoreScrollEvent();
				}
				pageView.invalidate();
			}
		}
	}

	public void setButtonLayerWidth(float buttonLayerWidth) {
		this.m_buttonLayerWidth = buttonLayerWidth;
	}

	/**
	 * Keypad-like means pad or embedded; pad-like below also includes dialog.
	 */
	public boolean isSignModeKeyPadLike() {
		return isSignModePad() || isSignModeEmbedded();
	}

	public boolean isSignModePad() {
		return getSignModeType() == SIGNMODE_PAD;
	}

	public boolean isSignModePadLike() {
		return isSignModePad() || isSignModeDialog() || isSignModeEmbedded();
	}

	public boolean isSignModePadLikeFitToFrame() {
		return isSignModePadLike() && (isSignViewFitToFrame() || isSignViewFitToFrameAndKeepRatio());
	}

	public boolean isSignModePadLikeKeepRatio() {
		return isSignModePadLike() && isSignViewKeepRatio();
	}

	public boolean isSignModePadLikeScrollable() {
		return isSignModePadLike() && isSignViewScrollable();
	}

	public boolean isSignModePadLikeScrollable_Type_KeepRatio() {
		return isSignModePadLikeScrollable() && m_signViewTypeScrollable_Type == SIGN_VIEW_TYPE_KEEPRATIO;
	}

	/**
	 * True only for the external module "OZSignPad_Union_Sync" when none of the no-scan, click or
	 * prev/next statuses is set.
	 */
	public boolean isSealScanning() {
		String strScanName = nativeGetExternalModule();
		return !isStatus(STATUS_SIGN_IS_NO_SCAN) && !isStatus(STATUS_CLICK) && !isStatus(STATUS_PREVNEXT) &&
				strScanName != null && strScanName.equals("OZSignPad_Union_Sync");
	}

	private native String nativeGetExternalModule();

	public boolean isSignModeZoom() {
		return getSignModeType() == SIGNMODE_ZOOM;
	}

	public boolean isSignModeDialog() {
		return getSignModeType() == SIGNMODE_DIALOG;
	}

	public boolean isSignModeEmbedded() {
		return getSignModeType() == SIGNMODE_EMBEDDED;
	}

	public boolean isSignViewKeepRatio() {
		return getSignViewType() == SIGN_VIEW_TYPE_KEEPRATIO;
	}

	public boolean isSignViewFitToFrame() {
		return getSignViewType() == SIGN_VIEW_TYPE_FITTOFRAME;
	}

	public boolean isSignViewFitToFrameAndKeepRatio() {
		return isSignViewFitToFrameAndKeepRatio(false);
	}

	public boolean isSignViewFitToFrameAndKeepRatio(boolean ignoreSubType) {
		return (ignoreSubType ? getMySignViewType() : getSignViewType()) == SIGN_VIEW_TYPE_FITTOFRAME_AND_KEEPRATIO;
	}

	public boolean isSignViewScrollable() {
		return getSignViewType() == SIGN_VIEW_TYPE_SCROLLABLE;
	}

	public boolean isSignPadKeepBackgroundColor() {
		return nativeIsSignPadBackgroundColor();
	}

	public boolean isTracingOutLine() {
		return nativeIsTracingOutline();
	}

	public boolean isSignPressureMode() {
		return isSignPressureMode(getSignPressureMode());
	}

	public boolean isSignPressureMode(int pressureMode) {
		return pressureMode > PRESSURE_NONE;
	}

	public boolean isSignPressureNoneMode() {
		return isSignPressureNoneMode(getSignPressureMode());
	}

	public boolean isSignPressureNoneMode(int pressureMode) {
		return pressureMode == PRESSURE_NONE;
	}

	public boolean isSignPressureClearMode() {
		return isSignPressureClearMode(getSignPressureMode());
	}

	public boolean isSignPressureClearMode(int pressureMode) {
		return pressureMode < PRESSURE_NONE;
	}

	/**
	 * Sets white placeholders for every member when hiding and clears them when showing.
	 */
	public void setColorWhite(boolean isShow) {
		ICSignPadWnd[] comp = getSignGroup();
		if (comp != null) {
			for (ICSignPadWnd wnd : comp) {
				wnd.isDefaultColorWhite = !isShow;
				wnd.isShow = isShow;
			}
		}
	}

	/**
	 * Shared by every member while a group is open: main is the opener and groups the array every
	 * member sees.
	 */
	static class ICSignGroup {
		protected ICSignPadWnd main;
		protected ICSignPadWnd groups[];

		protected ICSignGroup(ICSignPadWnd main, ICSignPadWnd mine, ICSignPadWnd[] groups) {
			this.main = main;
			this.groups = groups;
		}
	}

	/**
	 * Null without a controller, on a failed lookup, or when the view is not an
	 * OZSignpadScrollView.
	 */
	public OZSignpadScrollView getScrollableScrollView() {
		View child = null;
		try {
			child = getDialogController() != null ? getDialogController().getContentView().findViewById(
					OZ_SIGNPAD_LAYOUT_KEYPAD_SIGNAREA_SCROLL) : null;
		} catch (Exception e) {
			child = null;
		}
		if (child == null || ((!(child instanceof OZSignpadScrollView)))) {
			return null;
		}
		return (OZSignpadScrollView) child;
	}

	/**
	 * Needs a controller; returns null when the view is missing or not an OZSignView.
	 */
	public OZSignView getScrollableSignView() {
		View child = getDialogController().getContentView().findViewById(OZ_SIGNPAD_LAYOUT_KEYPAD_SIGNAREA);
		if (child == null || !(child instanceof OZSignView)) {
			return null;
		}
		return (OZSignView) child;
	}

	static class ViewAnimation extends Animation {
		private ICSignPadWnd view;
		private boolean useAni;
		private boolean gotoPage;
		private float fromScale;
		private float toScale;
		private float fromX;
		private float fromY;
		private float toX;
		private float toY;

		public ViewAnimation(ICSignPadWnd _view, boolean useAni, boolean gotoPage,
							 float startScale, float endScale, float startX, float startY, float endX, float endY) {
			this.view = _view;
			this.useAni = useAni;
			this.gotoPage = gotoPage;
			this.fromScale = startScale;
			this.toScale = endScale;
			this.fromX = startX;
			this.fromY = startY;
			this.toX = endX;
			this.toY = endY;
		}

		/**
		 * Interpolates scale and unscaled scroll linearly, then rescales: scale 1 to 2 and x 100
		 * to 200 at t 0.5 give scale 1.5 and scroll 150*1.5 = 225.
		 */
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			OZPageView pageView = view.getPageView();
			if (pageView == null) {
				return;
			}
			float scale = fromScale + (toScale - fromScale) * interpolatedTime;
			float x = fromX + (toX - fromX) * interpolatedTime;
			float y = fromY + (toY - fromY) * interpolatedTime;
			pageView.setZoomScale(scale);
			pageView.setScrollPositionX(x * scale);
			pageView.setScrollPositionY(y * scale);
			pageView.invalidate();
		}
	}

	/**
	 * Keep ratio reuses the keep-ratio builder in scrollable form; fit-to-frame builds the fit
	 * style and puts the scroll area in layout 12000; any other type returns null.
	 */
	public ViewGroup getGroupSignPadKeyPadScrollable(int width, int height, int signViewType) {
		if (signViewType == SIGN_VIEW_TYPE_KEEPRATIO) {
			return getGroupSignPadKeyPadKeepRatio(width, height, true);
		}

		if (signViewType == SIGN_VIEW_TYPE_FITTOFRAME) {
			boolean isMakeSmall = OZStorage.isSmallDevice(getContext());

			nativeSetSignPadLayoutSize(width, height);
			isShow = true;

			ViewGroup viewGroup = getSignPadFitToFrameStyleView(width, height, isMakeSmall);
			LinearLayout layout = (LinearLayout) viewGroup.findViewById(12000);
			setGroupSignPadScrollable(width, height, layout, isMakeSmall, signViewType);
			return viewGroup;
		}

		return null;
	}

	private boolean keypad_prevNextBtnLeftPos() {
		return m_prevNextIconPosition == SIGNPADPREVNEXTICONPOS_VIEWERTOP_LEFT
				|| m_prevNextIconPosition == SIGNPADPREVNEXTICONPOS_VIEWERBOTTOM_LEFT
				|| m_prevNextIconPosition == SIGNPADPREVNEXTICONPOS_SIGNTOP_LEFT
				|| m_prevNextIconPosition == SIGNPADPREVNEXTICONPOS_SIGNBOTTOM_LEFT;
	}

	/**
	 * Fit-to-frame keypad layout: one panel per member, in native sort order for groups, laid side
	 * by side with widths from the sign widths or equal shares, and matching text sizes.
	 */
	public ViewGroup getGroupSignPadKeyPadFitToFrame(int signViewWidth, int signViewHeight) {
		boolean isMakeSmall = OZStorage.isSmallDevice(getContext());
		ViewGroup viewGroup = getSignPadFitToFrameStyleView(signViewWidth, signViewHeight, isMakeSmall);

		LinearLayout keyPadSubViewGroup = (LinearLayout) viewGroup.findViewById(12000);
		LinearLayout eraseGroupViewGroup = (LinearLayout) viewGroup.findViewById(10000);
		nativeSetSignPadLayoutSize(signViewWidth, signViewHeight);

		ICSignPadWnd[] comps = getSignGroup();
		if (comps.length > 1) {
			comps = nativeGetSignGroupSort();
		}

		float weight_sum = 0;
		boolean isSameRatio = false;
		float lockUpdateTextSize = 0;
		// Groups of more than one in fit-to-frame use proportional widths when any member's own
		// type is FITTOFRAME_AND_KEEPRATIO; the text-size lock starts high and only shrinks.
		if (comps.length > 1 && isSignModePadLikeFitToFrame()) {
			lockUpdateTextSize = 10000;
			for (int i = 0; i < comps.length; i++) {
				if (comps[i].isSignViewFitToFrameAndKeepRatio(true)) {
					isSameRatio = true;
				}
				weight_sum += comps[i].m_sWidth;
			}
		}

		ArrayList<OZSignView> signLayouts = new ArrayList<OZSignView>();

		OZButton confirmButton_fitframe = getInitButton();
		confirmButton_fitframe.measure(0, 0);
		eraseGroupViewGroup.measure(0, 0);
		// Height left for signing after padding_20, the init button and the erase group.
		int fitHeight = signViewHeight - (OZStorage.padding_20 + confirmButton_fitframe.getMeasuredHeight() + eraseGroupViewGroup.getMeasuredHeight());

		int stackWidth = 0;
		for (int i = 0; i < comps.length; i++) {
			ICSignPadWnd wnd = comps[i];
			OZSignView signView = new OZSignView(getContext(), wnd, wnd.m_sWidth, wnd.m_sHeight, wnd.getCompWidth(), wnd.getCompHeight());
			OZButton subInitButton = getInitButton();
			View subView = getSignPadFitToFrameStyleSubView(wnd, signView, signView, subInitButton, isMakeSmall);
			signLayouts.add(signView);

			float weight = 1;
			float maxRatioWidth;
			// Widths follow m_sWidth: signs 200 and 600 get weights 25 and 75, so with 1000 px and
			// padding_20 40 they take 230 and 690 px, each at least the button width plus three
			// padding_20.
			if (isSameRatio) {
				weight = wnd.m_sWidth / weight_sum * 100;
				maxRatioWidth = weight / 100.f * (signViewWidth - OZStorage.padding_20 * 2);
				float confirmWidth = subInitButton.getLayoutParams().width + OZStorage.padding_20 * 3;
				// keep at least the confirm area visible
				if (maxRatioWidth < confirmWidth) {
					maxRatioWidth = confirmWidth;
				}
				// A panel that would overflow is trimmed to the remaining width, and the loop
				// stops when even the minimum width no longer fits.
				if (stackWidth + maxRatioWidth > signViewWidth - OZStorage.padding_20 * 2) {
					if (maxRatioWidth == confirmWidth) {
						break;
					}
					maxRatioWidth = signViewWidth - stackWidth - OZStorage.padding_20 * 2;
				}
			} else {
				maxRatioWidth = (signViewWidth - OZStorage.padding_20 * 2) / comps.length;
			}

			// Traced-outline members lower the shared text size to the smallest size that fits
			// their area.
			if (wnd.isTracingOutLine()) {
				Rect dstRect = new Rect(0, 0, (int) (maxRatioWidth - OZStorage.padding_20 * 2), fitHeight);
				float fullSize = signView.getTextFullAutoSize(dstRect);
				if (fullSize < lockUpdateTextSize) {
					lockUpdateTextSize = fullSize;
				}
			}

			keyPadSubViewGroup.addView(subView,
					new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT, maxRatioWidth != 0 ? maxRatioWidth : weight));

			// Panels whose running button width passes the total width are hidden.
			stackWidth += subInitButton.getLayoutParams().width + OZStorage.padding_20 * 2;
			if (stackWidth > signViewWidth) {
				subView.setVisibility(View.GONE);
			}
		}

		// Every panel gets the shared minimum text size so labels match across the group.
		if (lockUpdateTextSize > 0) {
			for (int i = 0; i < signLayouts.size(); i++) {
				signLayouts.get(i).mMinTextSize = lockUpdateTextSize;
			}
		}

		return viewGroup;
	}

	/**
	 * Fit-to-frame frame: prev/next, confirm and cancel buttons, an erase group when everything
	 * fits on one row, a dark background, and a horizontal sign area that holds the member panels.
	 */
	public ViewGroup getSignPadFitToFrameStyleView(int width, int height, boolean makeSmall) {
		OZInputComponentDialogBuilder builder = new OZInputComponentDialogBuilder(this, getContext());
		builder.setUseCustomTitle(7);
		int[][] groupArr = new int[][]{{11210, 1}, {11210, 3}, {11230, 5}, {11230, 4}};

		boolean showPrevNextBtn = isShowPrevNextBtn();
		OZButton prevButton = null;
		OZButton nextButton = null;
		if (showPrevNextBtn) {
			prevButton = setDialogIconSize(getPrevButton(), makeSmall, true);
			nextButton = setDialogIconSize(getNextButton(), makeSmall, true);
			builder.addPrevNextButton(prevButton
					, nextButton
					, groupArr[0][0], groupArr[1][0],
					groupArr[0][1], groupArr[1][1], new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPrevNextComp(getPrevCompId(), true);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPrevNextComp(getNextCompId(), false);
				}
			});
		}
		OZButton confirmButton = setDialogIconSize(getConfirmButton(), makeSmall, true);
		OZButton cancelButton = setDialogIconSize(getCancelButton(), makeSmall, true);
		builder.addButton(confirmButton
				, groupArr[2][0], groupArr[2][1], new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mIsConfirmClick = true;
						flushInputControls();
					}
				});
		builder.addButton(cancelButton
				, groupArr[3][0], groupArr[3][1], new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						nativeOnCancel();
						closeInputComponentDialog();
					}
				});
		if (isShowEraseButton()) {
			OZSignPadEraseGroupVIew signPadEraseGroup = getEraseGroup(makeSmall);
			int measureWidth = OZStorage.padding_10 * 5;
			View[] views = {prevButton, nextButton, cancelButton, confirmButton, signPadEraseGroup};
			for (int i = 0; i < views.length; i++) {
				if (views[i] != null) {
					int width1;
					// Laid-out widths are preferred; views without a positive width are measured
					// unconstrained.
					if (views[i].getLayoutParams() != null && views[i].getLayoutParams().width > 0) {
						width1 = views[i].getLayoutParams().width;
					} else {
						views[i].measure(0, 0);
						width1 = views[i].getMeasuredWidth();
					}
					measureWidth += width1;
				}
			}

			// the erase group is shown only when all buttons fit in one row
			if (measureWidth <= width) {
				// The erase group goes into the prev/next row when those buttons are shown, else
				// into the first row.
				builder.addView(signPadEraseGroup, showPrevNextBtn ? 11220 : 11210);
			}
		}
		ViewGroup viewGroup = (ViewGroup) builder.createCustomView();
		viewGroup.setBackgroundColor(Color.rgb(69, 68, 78));
		LinearLayout layout11200 = (LinearLayout) viewGroup.findViewById(11200);
		LinearLayout layout10000 = (LinearLayout) viewGroup.findViewById(10000);
		LinearLayout layout12000 = (LinearLayout) viewGroup.findViewById(12000);
		layout10000.setPadding(OZStorage.padding_10, 0, OZStorage.padding_10, 0);
		layout12000.setPadding(OZStorage.padding_10, 0
				, OZStorage.padding_10, OZStorage.padding_10);
		layout11200.setPadding(OZStorage.padding_5, OZStorage.padding_10
				, OZStorage.padding_5, OZStorage.padding_10);
		layout12000.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout12000.setOrientation(LinearLayout.HORIZONTAL);

		return viewGroup;
	}
}
