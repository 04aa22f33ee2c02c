/*
 * Date and time input component that holds a value and an allowed date range, lets the user edit
 * them in a popup dialog, and passes the chosen moment to native code. setComponentText,
 * setMaxDate and setMinDate fill the year, month, day, hour and minute fields.
 * initDateTimePickerDialog reads those fields when onClick builds the popup, so the setters must
 * run first. The confirm button, Enter and Tab read the pickers back through confirm, which hands
 * epoch milliseconds and an empty flag to nativeOnClick. The dismiss listener clears mPopupDlg and
 * marks the popup closed, so the next click can build a fresh dialog.
 */
package oz.client.shape.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import oz.main.OZStorage;
import oz.resource.OZAndroidResource;

/**
 * Date, Time 입력 컴포넌트
 */
public class ICDateTimePickerWnd extends OZInputComponent {
	/**
	 * 입력이 비었을때 출력되는 문자열 리소스
	 */
	private final String TEXT_RES_EMPTY_MSG = "datetimepicker.empty.msg";
	
	/**
	 * Recreated on every initDateTimePickerDialog call. tv is the empty-value message that is
	 * shown in place of the pickers when the value is cleared.
	 */
	DatePicker dp; 
	TimePicker tp;
	TextView tv;
	/**
	 * Non-null only while a popup exists. onClick builds a new dialog only when this is null, and
	 * the dismiss listener sets it back to null.
	 */
	Dialog mPopupDlg;
	/**
	 * Raw range strings. maxYear/minYear and the related fields hold the split result from
	 * splitDate, with months 1-based (January is 1).
	 */
	String m_maxDate;
	String m_minDate;
	int maxYear, minYear;
	int maxMonth, minMonth;
	int maxDay, minDay;
	/**
	 * Current value, with a 1-based month taken from Calendar.MONTH + 1. It is turned back into
	 * DatePicker's 0-based month by tmpMonth - 1. Hour and minute only change when the pattern has
	 * a time part.
	 */
	int m_nYear, m_nMonth, m_nDay;
	int m_nHour, m_nMinute;
	int m_popupDlgWidth;
	int m_popupDlgHeight;
	/**
	 * Display pattern after setComponentText has stripped its prefixes. getMinMaxPattern also uses
	 * it to parse the range strings.
	 */
	String m_pattern;
	/**
	 * True when the pattern has hour, minute or second letters. Decides whether tp is added to the
	 * dialog and whether the time picker's orientation is adjusted.
	 */
	boolean m_timePicker;
	/**
	 * When true, initDateTimePickerDialog always takes its custom-view branch, which assigns
	 * initBtn. OnDelKeyPress relies on this before it touches initBtn.
	 */
	boolean m_isAllowedEmpty;
	boolean m_isEmpty;
	//팝업의 오픈 클로즈를 판단하는 변수
	boolean isClosedPopup = true;
	/**
	 * DateTimePicker가 클릭되어 팝업이 열렸는지 여부 (팝업 생성 후 초기화)
	 */
	boolean isClickedDateTimePicker;
	
	/**
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 */
	public ICDateTimePickerWnd(Context context) {		
		super(context, 59);
		setBackgroundColor(Color.TRANSPARENT);
        bringToFront();
	}
	
	/**
	 * DatePicker의 최대, 최소 일자 범위를 기반으로 달력 사용여부 판단<br>
	 * 안드로이드 버전  호환성 고려하여, 리플렉션으로 처리
	 */
	@SuppressLint("NewApi")
	private boolean ableUseCalendar() {
		// Reads the DatePicker range through reflection, and only above API 10. The calendar is
		// allowed only when the range spans at least 14 days. Example: 2024-01-01 00:00 to
		// 2024-01-10 23:59:59.999 is about 10 days, so the result is false. With a time picker,
		// small devices get false. Other devices have the calendar fixed at 200 dp and, from API
		// 16, shown as four weeks. This is a side effect on every call. Any reflection failure is
		// logged and gives false. setDatePickerMinMax must already have run on dp.
		if(Build.VERSION.SDK_INT > 10) {
			try {
				long dayOfMaxDate = (Long)dp.getClass().getMethod("getMaxDate").invoke(dp);
				long dayOfMinDate = (Long)dp.getClass().getMethod("getMinDate").invoke(dp);
				if((dayOfMaxDate - dayOfMinDate) >= 1209600000L) { // 1209600000 : 14일(밀리초)
					if(m_timePicker){
						if(OZStorage.isSmallDevice(getContext()))  //작은 기기에서는 달력 사용 불가
							return false;
						else {//달력크기고정
							ViewGroup cv = (ViewGroup)dp.getClass().getMethod("getCalendarView").invoke(dp);
							LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) cv.getLayoutParams();
							l.height = OZStorage.DpToPx(getContext(), 200, false);
							cv.setLayoutParams(l);
							if(Build.VERSION.SDK_INT >= 16) {
								//달력의주수를 4주만
								cv.getClass().getMethod("setShownWeekCount", new Class[] {int.class}).invoke(cv, 4);
							}
						}						
					}
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Text such as 12/31/2024 (two digits, two digits, four digits, separated by slashes) is
	 * parsed as MM/dd/yyyy. Anything else uses m_pattern. If m_pattern is still null, splitDate's
	 * first parse fails and it retries with yyyy-MM-dd.
	 */
	private String getMinMaxPattern(String date) {
		if(date.matches("^[0-9]{2}/[0-9]{2}/[0-9]{4}$"))
			return "MM/dd/yyyy";
		else
			return m_pattern;
	}
	
	/**
	 * 팝업메뉴 생성
	 */
	private Dialog initDateTimePickerDialog() {
		// The views are built fresh each time. setDatePickerMinMax needs dp to exist, so it
		// follows its creation.
		dp = new DatePicker(getContext());
		tp = new TimePicker(getContext());
		tv = new TextView(getContext());
		dp.setPadding(OZStorage.padding_10, OZStorage.padding_10, OZStorage.padding_10, OZStorage.padding_10);
		dp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setDatePickerMinMax();			
		
		tp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		tp.setCurrentHour(m_nHour);
		tp.setCurrentMinute(m_nMinute);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// Clamps the start value down to the maximum at the first field that goes past it.
		// Example: value 2025-03-10 with max 2024-12-31 becomes 2024-12-31. Value 2024-12-20 with
		// the same max keeps year and month and changes the day to 31. No clamp to the minimum is
		// done here.
		int tmpYear = m_nYear;
		int tmpMonth = m_nMonth;
		int tmpDay = m_nDay;
		if(tmpYear > maxYear) {
			tmpYear = maxYear;
			tmpMonth = maxMonth;
			tmpDay = maxDay;
		} else if(tmpYear == maxYear && tmpMonth > maxMonth) {
			tmpMonth = maxMonth;
			tmpDay = maxDay;
		} else if(tmpYear == maxYear && tmpMonth == maxMonth && tmpDay > maxDay) {
			tmpDay = maxDay;
		}			
			
		if (maxDay < 10) {
			// DatePicker months are 0-based, hence tmpMonth - 1.
			dp.init(tmpYear, tmpMonth - 1, tmpDay, new OnDateChangedListener() {
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					if(view.getYear() == maxYear && view.getMonth()+1 == maxMonth && view.getDayOfMonth() == maxDay) {
						view.updateDate(maxYear, maxMonth, maxDay);
					}
				}
			});
			if(tmpYear == maxYear && tmpMonth == maxMonth && tmpDay == maxDay) {
				dp.updateDate(maxYear, maxMonth, maxDay);
			}
		}
		else
			dp.init(tmpYear, tmpMonth - 1, tmpDay, null);
		
		//이 함수는 dp.init()를 호출한 이후에 작용하게 되어있어야 한다!!
		setUseCalendar();
				
		OZInputComponentDialogBuilder builder = new OZInputComponentDialogBuilder(ICDateTimePickerWnd.this, getContext());

		// The tooltip becomes the dialog title. 550 dp is the minimum width passed to the builder.
		builder.setTitle(getTooltip_2());
		builder.setMinWidth(OZStorage.DpToPx(getContext(), 550, true, true, true));
		builder.addView(dp, 12000);
		if(m_timePicker){
			tp.setPadding(OZStorage.padding_10, 0, OZStorage.padding_10, OZStorage.padding_10);
			builder.addView(tp, 12000);
		}
		
		//셀 삭제상태인지
		if(isClickedDateTimePicker == false && m_isAllowedEmpty && m_isEmpty) {
			// Only a value that is allowed to be empty, is currently empty and was not just
			// cleared by a click shows the message instead of the pickers. The init button is
			// enabled exactly when the date picker stays visible. The flag is then reset so the
			// next dialog starts clean.
			dp.setVisibility(View.GONE);
			if(m_timePicker)
				tp.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.GONE);
		}
		setEnableInitBtn(dp.getVisibility() == View.VISIBLE);
		//다음번을 위해
		isClickedDateTimePicker = false;
		
		//이전/다음 이동이 불가능하고 빈값이 허용되지 않으면
		if(!isEnablePrevNext() && !m_isAllowedEmpty) {
			// With no prev/next navigation and no empty support, a standard title and
			// positive/negative buttons are used. The title falls back to "DateTimePicker" with an
			// info icon when there is no tooltip.
			if(!hasTooltip()) {
				builder.getBuilder().setTitle("DateTimePicker");
				builder.getBuilder().setIcon(android.R.drawable.ic_dialog_info);
				builder.setUseCustomTitle(0);
			} else {
				builder.setUseCustomTitle(240);
			}
			// Positive confirms the pickers and then closes. Negative only closes, so the stored
			// value is left as it was.
			builder.getBuilder().setPositiveButton(OZAndroidResource.getResource(60014), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		confirm();
	    	        endIgnoreScrollEvent();
	        		closeInputComponentDialog();
	        	}
	        });
		
			builder.getBuilder().setNegativeButton(OZAndroidResource.getResource(60015), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		closeInputComponentDialog();
	        	}
	        });
			
			builder.getBuilder().setView(builder.createCustomView());
		} else {
			// Custom-view branch: the buttons are added to the builder's own layout, and the init
			// button starts disabled unless isEnableInitBtn says otherwise.
			nativeFindPrevNextComponent();
			builder.setUseCustomView(true);
			initBtn = getInitButton(!isEnableInitBtn());
			
			if(m_isAllowedEmpty) {
				tv.setGravity(Gravity.CENTER);
				tv.setText(OZAndroidResource.getResource(TEXT_RES_EMPTY_MSG));
				tv.setTextSize(20);
				// Tapping the empty message brings the pickers back and confirms at once. Because
				// tv is GONE by the time confirm runs, the pickers' date is sent as a non-empty
				// value.
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						initBtn.setClickable(true);
						changeDrawable(initBtn, "resource/default_btn_empty@2x.png", m_isIconType);
						tv.setVisibility(View.GONE);
						dp.setVisibility(View.VISIBLE);	
						if(m_timePicker)
							tp.setVisibility(View.VISIBLE);
						
						confirm();
						endIgnoreScrollEvent();
						closeInputComponentDialog();
					}
				});
				
				builder.addView(tv, 12000);
				// The init button only switches the view to the empty message through
				// OnDelKeyPress. The empty value is committed later by confirm.
				builder.addButton(initBtn, 11230,
						new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								OnDelKeyPress(null);
							}
						});
			}
			
			builder.addButton(getCancelButton(), 11230,
					new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					closeInputComponentDialog();
				}
			});
			
			builder.addButton(getConfirmButton(), 11230,
					new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							confirm();
							endIgnoreScrollEvent();
							closeInputComponentDialog();
						}
					});
			
			// showPrevNextComp runs before the dialog closes. Its boolean is true for the previous
			// component and false for the next one.
			if(isEnablePrevNext() && isShowPrevNextBtn()) {
				builder.addPrevNextButton(getPrevButton(), getNextButton(),
										11210,
										11210,
										new OnClickListener() {
											@Override
											public void onClick(View v) {
												showPrevNextComp(getPrevCompId(), true);
												closeInputComponentDialog();
												}
											},
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													showPrevNextComp(getNextCompId(), false);
													closeInputComponentDialog();
												}
											});
			}
		}
		return builder.create();
	}

	protected void setAllowedEmpty(boolean allowed) {
		m_isAllowedEmpty = allowed;
	}

	/**
	 * Normalises the pattern. A "date_" prefix is removed, a "d_" or "D_" prefix is removed, and
	 * "STRING", or any pattern starting with "ggge" or "ge", becomes yyyy-MM-dd. Example:
	 * "d_yyyy/MM/dd HH:mm" becomes "yyyy/MM/dd HH:mm" and turns the time picker on. The millis are
	 * split with the default Calendar, so in the device time zone.
	 */
	protected void setComponentText(String pattern, long millis, boolean isEmpty) {
		if(pattern.startsWith("date_")) pattern = pattern.substring("date_".length());
		else if(pattern.startsWith("d_") || pattern.startsWith("D_")) pattern = pattern.substring("d_".length());
		else if("STRING".equals(pattern)) pattern = "yyyy-MM-dd";
		if(pattern.startsWith("ggge") || pattern.startsWith("ge")) pattern = "yyyy-MM-dd";   //이 형식이면 yyyy-MM-dd 형식으로 변환
				
		m_pattern = pattern;
		m_isEmpty = isEmpty;
		Date date = new Date(millis);
		int[] dates = new int[5];
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		dates[0] = calendar.get(Calendar.YEAR);
		dates[1] = calendar.get(Calendar.MONTH) + 1;
		dates[2] = calendar.get(Calendar.DAY_OF_MONTH);
		dates[3] = calendar.get(Calendar.HOUR_OF_DAY);
		dates[4] = calendar.get(Calendar.MINUTE);
		m_nYear = dates[0];
		m_nMonth = dates[1];
		m_nDay = dates[2];
		if(isExistTimePattern(m_pattern)) {
			m_timePicker = true;
			m_nHour = dates[3];
			m_nMinute = dates[4];
		}else{
			m_timePicker = false;
		}
	}
	
	
	/**
	 * Deletes quoted literal text first, and an unclosed quote removes everything to the end. This
	 * keeps letters inside literals from counting. Example: "yyyy-MM-dd'h'" becomes "yyyy-MM-dd"
	 * and gives false, while "MM/dd hh" gives true. Uppercase M is month and is not checked;
	 * lowercase m is minute.
	 */
	private boolean isExistTimePattern(String pattern){
		StringBuilder buf = new StringBuilder(pattern);
		int quoteBegin = buf.indexOf("'"); //로케일용 텍스트 시작
		while(quoteBegin > -1){
			int quoteEnd = buf.indexOf("'", quoteBegin + 1); //로케일용 텍스트 끝
			if(quoteEnd > -1) buf.delete(quoteBegin, quoteEnd + 1); //텍스트 중 시간 구분자로 인식되지 않기 위해 삭제
			else buf.delete(quoteBegin, buf.length());
			quoteBegin = buf.indexOf("'");
		}
		pattern = buf.toString();
		
		//STRING형식(사용자지정)이 아니고 초,분,시 이면
		if(!pattern.equalsIgnoreCase("STRING") && 
			(pattern.indexOf("H") >= 0 || pattern.indexOf("h") >= 0 || 
				pattern.indexOf("m") >= 0 || pattern.indexOf("S") >= 0 || pattern.indexOf("s") >= 0)) {
			return true;
		}else{
			return false;
		}
		
	}

	/**
	 * DatePicker 최대, 최소 일자를 지정
	 */
	@SuppressLint("NewApi")
	private void setDatePickerMinMax() {
		// The maximum becomes the end of its day and the minimum the start of its day. The fields
		// are joined without zero padding, e.g. "2024-3-5 23:59:59.999", which the numeric parse
		// still accepts. If the maximum comes before the minimum, a wide fixed range is used. The
		// maximum is set before the minimum. Any failure is only logged, and the picker keeps its
		// own range.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		try {			
			Date reqMax = df.parse(maxYear + "-" + maxMonth + "-" + maxDay + " 23:59:59.999");
			Date reqMin = df.parse(minYear + "-" + minMonth + "-" + minDay + " 00:00:00.000");
			//최대일자가 최소일자보다 앞서면 1753-01-01 ~ 9998-12-31 범위로 지정
			if(reqMax.getTime() < reqMin.getTime()) {
				reqMax = df.parse("9998-12-31 23:59:59.999");
				reqMin = df.parse("1753-01-01 00:00:00.000");
			}
			dp.getClass().getMethod("setMaxDate", new Class[] {long.class}).invoke(dp, reqMax.getTime());
			dp.getClass().getMethod("setMinDate", new Class[] {long.class}).invoke(dp, reqMin.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void setMaxDate(String maxDate) {
		m_maxDate = maxDate;
	
		// Only year, month and day of the five split values are kept for the range.
		int[] dates = splitDate(m_maxDate, getMinMaxPattern(m_maxDate));
		maxYear = dates[0];
		maxMonth = dates[1];
		maxDay = dates[2];
	}
	
	protected void setMinDate(String minDate) {
		m_minDate = minDate;
		
		int[] dates = splitDate(m_minDate, getMinMaxPattern(m_minDate));
		minYear = dates[0];
		minMonth = dates[1];
		minDay = dates[2];			
	}
	
	/**
	 * Returns {year, 1-based month, day, hour, minute}. When a non-STRING pattern lacks yy, MM or
	 * dd, the part from the first hour letter onward is kept and prefixed with yyyy-MM-dd, with no
	 * separator added. Example: "HH:mm" gives index 0 and becomes "yyyy-MM-ddHH:mm". If no hour
	 * letter exists, Math.min gets -1 and the pattern becomes plain yyyy-MM-dd, even when m is
	 * present.
	 */
	private int[] splitDate(String date, String pattern) {
		int[] dates = new int[5];
		Date d;
		String timePart;
		
		try {
			//STRING형식이 아닌 패턴에 년월일이 포함되어있지 않으면 yyyy-MM-dd 패턴을 추가한다. (패턴에 시간만 넣었을경우)
			if(!pattern.equalsIgnoreCase("STRING") && (pattern.indexOf("yy") < 0 || pattern.indexOf("MM") < 0 || pattern.indexOf("dd") < 0)) {
				int index1, index2;
				
				if(pattern.indexOf("H") == -1) {
					index1 = pattern.indexOf("h");
					index2 = pattern.indexOf("m");
				} else {
					index1 = pattern.indexOf("H");
					index2 = pattern.indexOf("m");
				}
				
				int index = Math.min(index1, index2);
				
				if(index != -1) {
					timePart = pattern.substring(index);
					if(!"".equals(timePart))
						pattern = "yyyy-MM-dd" + timePart;
					else
						pattern = "yyyy-MM-dd";
				} else {
					pattern = "yyyy-MM-dd";
				}
			}
			SimpleDateFormat df = new SimpleDateFormat(pattern, OZStorage.getViewerLocale());
			// Empty text means the current moment. A failed parse retries with yyyy-MM-dd and then
			// falls back to now, so this method always returns a date.
			d = "".equals(date)? new Date() : df.parse(date);
		} catch (Exception e) {					
			Log.e("OZViewer", "Not supported pattern : " + e.getLocalizedMessage());

			//패턴을 일반형식 yyyy-MM-dd 로 해서 다시 한번 파싱해본다.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", OZStorage.getViewerLocale());
			
			try {
				d = df.parse(date);
			} catch (ParseException e2) {
				Log.e("OZViewer", "Not supported text : " + e2.getLocalizedMessage());
				d = new Date();
			}
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		dates[0] = calendar.get(Calendar.YEAR);
		dates[1] = calendar.get(Calendar.MONTH) + 1;
		dates[2] = calendar.get(Calendar.DAY_OF_MONTH);
		dates[3] = calendar.get(Calendar.HOUR_OF_DAY);
		dates[4] = calendar.get(Calendar.MINUTE);
		return dates;
	}
	
	/**
	 * 확인버튼 Click<br>
	 * 선택된 Date, Time을 저장
	 */
	final void confirm() {
		// Clears focus so any picker field still holding it lets go before the values are read.
		if(mPopupDlg != null && mPopupDlg.getCurrentFocus() != null) {
			mPopupDlg.getCurrentFocus().clearFocus();
		}
		
		String year, month, day, hour, minutes;
		// Always builds "yyyy-MM-dd HH:mm:00" from both pickers, even when tp was not shown.
		// Example: year 2024, month index 2, day 5, 9:07 gives "2024-03-05 09:07:00". A parse
		// failure sends the current time instead.
		year = dp.getYear() + "";
		month = String.format("%02d", dp.getMonth() + 1);
		day = String.format("%02d", dp.getDayOfMonth());
		String date = year + "-" + month + "-" + day;
		hour = String.format("%02d", tp.getCurrentHour());
		minutes = String.format("%02d", tp.getCurrentMinute());
		date += " " + hour + ":" + minutes + ":00";
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d;
		try {
			d = df.parse(date);
		} catch (ParseException e) {					
			Log.e("OZViewer", "Not supported pattern(confirm) : " + e.getLocalizedMessage());
			d = new Date();
		}
		
		// When the pickers are shown, the value is non-empty and always marked for update. When
		// the message is shown, the empty flag is sent, and an update is flagged only if the value
		// was not already empty.
		if(tv.getVisibility() == View.GONE) {
			isUpdateValue = true;
			nativeOnClick(d.getTime(), false);
		} else {
			isUpdateValue = !m_isEmpty;
			nativeOnClick(d.getTime(), true);
		}
		UpdateValue();
	}
	
	@Override
	protected boolean OnDelKeyPress(KeyEvent event) {
		// Returns true to mark the key handled only when empty is allowed. It swaps to the
		// message, then disables the init button and gives it the disabled image. Without empty
		// support it returns false and changes nothing.
		if(m_isAllowedEmpty) {
			tv.setVisibility(View.VISIBLE);
			dp.setVisibility(View.GONE);
			if(m_timePicker)
				tp.setVisibility(View.GONE);
			initBtn.setClickable(false);
			
			changeDrawable(initBtn, "resource/default_btn_empty_d@2x.png", m_isIconType);
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	protected boolean OnESCKeyPress(KeyEvent event) {
		// Closes without reading the pickers, so the selection made in the dialog is dropped.
		UpdateValue();
        endIgnoreScrollEvent();
		closeInputComponentDialog();
		return true;
	}
	
	@Override
	protected boolean OnEnterKeyPress(KeyEvent event) {
		// Same steps as the confirm button.
		confirm();
		endIgnoreScrollEvent();
		closeInputComponentDialog();
		return true;
	}
	
	@Override
	protected boolean OnTabKeyPress(KeyEvent event) {
		//Shift가 눌려있으면 이전, 아니면 다음 컴포넌트로 이동
		boolean isShiftPress = event.isShiftPressed();
		// Commits first, then moves on. With Shift held it goes to the previous component,
		// otherwise to the next.
		confirm();
		showPrevNextComp(isShiftPress ? getPrevCompId() : getNextCompId(), isShiftPress);
		closeInputComponentDialog();
		return true;
	}

	@Override
	protected void Open(){
		super.Open();
		
		// With the keyboard open, it is removed and scroll events are ignored. The popup then
		// opens 200 ms later, after removeKeyboardByDummy has run.
		if(isOpenKeyboard()) {
			removeKeyboardByDummy();
			beginIgnoreScrollEvent();
			postDelayed(new Runnable() {
				@Override
				public void run() {
					ICDateTimePickerWnd.this.onClick();
				}
			}, 200L);
		} else{
			ICDateTimePickerWnd.this.onClick();
		}
	}

	@Override
	protected void closeInputComponentDialog() {
		if(mPopupDlg != null) {
			// dismiss fires the dismiss listener, which resets mPopupDlg and isClosedPopup before
			// the superclass closes its side.
			mPopupDlg.dismiss();
		}
		super.closeInputComponentDialog();
	}

	public void onClick() {
		// The popup opens only for an enabled form component with input allowed. It also needs no
		// dialog already present and permission from ableOpenInputComponentDialog.
		if(isEform() && getComponentEnabled() && nativeEnableInputAll()) {
			if(mPopupDlg == null && isClosedPopup && ableOpenInputComponentDialog()) {
				openInputComponentDialog(ICDateTimePickerWnd.this);
				
				//팝업이 열리는 시점에 PopupOpen Event 전달
				isClosedPopup = false;
				// The open state and focus event are set before the status check, so a disabled or
				// invisible status has to undo both.
				nativeOnFocus(true);
				
				if(isStatus(new int[] {STATUS_DISABLE, STATUS_INVISIBLE})) {
					nativeOnFocus(false);
					isClosedPopup = true;
					closeInputComponentDialog();
					return;
				}
				
				mPopupDlg = initDateTimePickerDialog();
				mPopupDlg.setOnDismissListener(new OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						//공통	닫힘 Event 핸들러에서 사용
						isClosedPopup = true;
						//팝업이 닫힌 시점에 PopupClose Event 전달
						nativeOnFocus(false);
						
						setStatus(STATUS_NONE);
						mPopupDlg = null;
						isClickedDateTimePicker = false;
					}
				});
				mPopupDlg.show();
				// Focus goes to the dialog view with id 9999 so that key events reach the dialog.
				View v = mPopupDlg.findViewById(9999);
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				v.requestFocus();
				
				onDialogChangeOrientation(mPopupDlg);
					
				// Runs after show, when isClosedPopup is already false, which setCalendarDirection
				// requires.
				if(ableUseCalendar()) {
					//사용가능하면 화면방향에 따라 캘린더 방향 전환
					setCalendarDirection();
				} else if(m_timePicker) {
					//사용 불가능하면 화면방향에 따라 Time 설정창만 방향 전환
					setTimePickerOrientation();
				}
				
				// measure(0, 0) measures with an unspecified size. The time picker's size is added
				// to height for a vertical layout or to width for a horizontal one. Example: date
				// picker 300x400 and time picker 200x150, vertical, give a minimum of 300 x 550
				// plus padding_20 each.
				dp.measure(0, 0);
				int width = dp.getMeasuredWidth();
				int height = dp.getMeasuredHeight();
				if(tp.getParent() != null) {
					tp.measure(0, 0);
					LinearLayout contentLayout = ((LinearLayout)mPopupDlg.findViewById(12000));
					boolean isVertical = (contentLayout.getOrientation() == LinearLayout.HORIZONTAL) ? false : true;
					if(isVertical) {
						height += tp.getMeasuredHeight();
					} else {
						width += tp.getMeasuredWidth();
					}
				}
				
				mPopupDlg.findViewById(12000).setMinimumWidth(width+OZStorage.padding_20);
				mPopupDlg.findViewById(12000).setMinimumHeight(height+OZStorage.padding_20);
			} else if(isInputRender() && !ableOpenInputComponentDialog() && getOpenDialogComponent() != this) {
				onCloseInputComponent(false);
			}
		}
		
		// Whenever no popup remains after the click, the status goes back to STATUS_NONE.
		if(mPopupDlg == null) {
			setStatus(STATUS_NONE);
		}
	}
	
	/**
	 * Orientation 전환에 대한 처리 
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {		
		// Acts only while the popup is open and the new orientation is landscape or portrait. It
		// repeats the layout and minimum-size steps from onClick. Here onDialogChangeOrientation
		// runs only when a tooltip exists.
		if(!isClosedPopup && (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			if(hasTooltip()) {
				onDialogChangeOrientation(mPopupDlg);
			}
			
			if(ableUseCalendar()) {
				setCalendarDirection();
			}else if(m_timePicker) {
				setTimePickerOrientation();
			}
			
			int width, height;
			dp.measure(0, 0);
			width = dp.getMeasuredWidth();
			height = dp.getMeasuredHeight();
			if(tp.getParent() != null) {
				tp.measure(0, 0);
				int orientation = ((LinearLayout)mPopupDlg.findViewById(12000)).getOrientation();
				if(orientation == LinearLayout.HORIZONTAL) {
					width += tp.getMeasuredWidth();
				} else {
					height += tp.getMeasuredHeight();
				}
			}
			
			mPopupDlg.findViewById(12000).setMinimumWidth(width+OZStorage.padding_20);
			mPopupDlg.findViewById(12000).setMinimumHeight(height+OZStorage.padding_20);
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * 회전시 달력방향 변경을위한 후처리
	 */
	@SuppressLint("NewApi")
	private void setCalendarDirection() {
		// Uses the screen size's y in landscape and x in portrait, converted to dp. It compares
		// this with 550, plus the status bar height in dp when in portrait. Example: 360 dp is
		// below 550, so the picker is rearranged.
		if(!isClosedPopup && Build.VERSION.SDK_INT > 10) {
			// 팝업(달력팝업) 크기 변경
			boolean isLand = OZStorage.IsDisplayLandscape(getContext());
			//디바이스 높이
			float height = isLand ? OZStorage.getScreenSize(getContext()).y : OZStorage.getScreenSize(getContext()).x;
			//Dp단위로변환
			height = height / OZStorage.DpPerPx(getContext(), true);
			//550dp = 달력팝업의 한계높이(이보다 작을때 방향전환)
			float limitHeight = isLand ? 550 : 550+OZStorage.PxToDp(getContext(), OZStorage.getStatusBarHeight(getContext()), false);
			
			if(height < limitHeight) {
				try {
					//1. 팝업창 방향전환
					LinearLayout dpLayout = (LinearLayout)dp.getChildAt(0);
					dpLayout.setGravity(Gravity.CENTER_VERTICAL);
					dpLayout.setPadding(OZStorage.DpToPx(getContext(), 10, true), 0, 0, 0);
					
					ViewGroup calendarView = ((ViewGroup)dpLayout.getChildAt(1));
					LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) calendarView.getLayoutParams();
					l.leftMargin = 0;
					// The calendar is set to 230 dp high. Landscape places it beside the spinners
					// with no bottom margin, and portrait places it below them with a 20 dp bottom
					// margin.
					l.height = OZStorage.DpToPx(getContext(), 230, false, true, true);
					
					if(isLand) {
						dpLayout.setOrientation(LinearLayout.HORIZONTAL);
						l.bottomMargin = 0;
					} else {
						dpLayout.setOrientation(LinearLayout.VERTICAL);
						l.bottomMargin = OZStorage.DpToPx(getContext(), 20, false);
					}
					
					if(Build.VERSION.SDK_INT >= 16) {
						// 달력을 4주로 고정
						calendarView.getClass().getMethod("setShownWeekCount", new Class[] {int.class}).invoke(calendarView, 4);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void setTimePickerOrientation() {
		// On small devices only, the content layout goes horizontal in landscape and vertical in
		// portrait, putting the time picker beside or below the date picker.
		if(mPopupDlg != null && m_timePicker && OZStorage.isSmallDevice(getContext())) {
			((LinearLayout)mPopupDlg.findViewById(12000))
			.setOrientation(OZStorage.IsDisplayLandscape(getContext()) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		}
	}
	
	/**
	 * 달력사용여부 변경
	 * 안드로이드 버전  호환성 고려하여, 리플렉션으로 처리
	 */
	@SuppressLint("NewApi")
	private void setUseCalendar() {
		// Shows the calendar only when ableUseCalendar allows it. It is called through reflection
		// and only above API 10.
		if(Build.VERSION.SDK_INT > 10) {
			try {
				Method mSetCalendar = dp.getClass().getMethod("setCalendarViewShown", new Class[] { boolean.class });
				if(ableUseCalendar()) { 
					mSetCalendar.invoke(dp, true);
				} else {
					mSetCalendar.invoke(dp, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void realDraw(Canvas canvas, float dLeft, float dTop, float dRight, float dBottom, float preSumHeight,
			int initBtnWidth, Typeface typeface) {
		// Draws nothing itself. It only passes the drawn rectangle on to setComponentBounds.
		setComponentBounds(dLeft, dTop, dRight, dBottom, preSumHeight);
	}
	
	/**
	 * Receives epoch milliseconds and whether the value is empty. The milliseconds are still sent
	 * when the value is empty.
	 */
	public native void nativeOnClick(long time, boolean isEmpty);
}
