/*
 * Hosts a WebView that shows project task lists and task forms next to a zoomable PDF page, and
 * places task markers on that page's ZoomRelativeLayout. The constructor loads the task page,
 * sends file-chooser requests to the activity's camera intents and passes "abook" URLs to the
 * activity. Later calls drive the page by loading javascript: URLs built from the format
 * constants. addAllProjectTaskIcon and addProjectTaskIcon create one of three marker kinds per
 * task, and the blink, status and visibility methods find markers by taskKey among currentLayout's
 * children. currentLayout is only read here, so callers must set it before those methods or the
 * alignment methods run; showTaskForm and setTaskFormPosition(String, boolean) set currentTaskDto.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.TaskDao;
import jp.ralnovio.abook.abv.bl.dto.ProjectTaskDto;
import jp.ralnovio.abook.abv.bl.dto.TaskDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVActivity;
import jp.ralnovio.abook.abv.ui.viewer.activity.ContentViewActivity;
import jp.ralnovio.adf.util.StringUtil;

import org.chromium.base.ThreadUtils;
import org.json.adf.JSONObject;

public class ProjectTaskLayout extends RelativeLayout {
	private static final String TAG = "ProjectTaskLayout";
	/**
	 * Takes a 1-based page number; showTaskList adds 1 to its 0-based index.
	 */
	private static final String SCRIPT_SHOW_TASK_LIST = "javascript:CHK_P.updateTaskListForApp(%d)";
	/**
	 * Both form scripts take a task key, and showTaskForm passes an empty string when the task
	 * carries TEMP_TASK_KEY.
	 */
	private static final String SCRIPT_SHOW_TASK_DIRECT = "javascript:CHK.showTaskForm('%s')";
	private static final String SCRIPT_SHOW_TASK_REPORT = "javascript:CHK.showTaskReportForm('%s')";
	/**
	 * Key that marks a newly placed task. showTaskForm adds a marker for it, and setIconStatus
	 * always removes a marker carrying it.
	 */
	private static final String TEMP_TASK_KEY = "00000000-0000-0000-0000-000000000000";
	
	/**
	 * isTaskFinished reports a task as finished only when its stored status equals this value.
	 */
	private static final int FINISHED_STATUS = 999;
	
	/**
	 * Marker sizes in dp, multiplied by display density before use; for example, 32dp at density
	 * 2.0 gives 64px.
	 */
	private static final int ICON_WIDTH = 32; //dp
	private static final int ICON_HEIGHT = 32; //dp
	private static final int CODE_WIDTH = 46; //dp
	private static final int CODE_HEIGHT = 26; //dp
	/**
	 * Panel width in dp when the panel does not fill the width; at density 3.0 this gives 1020px.
	 */
	public static final int HALF_WIDTH = 340; //dp
	/**
	 * setIconStatus colours code markers orange for unfinished tasks and blue for finished ones.
	 */
	public static final int COLOR_ORANGE = Color.rgb(255, 119, 0);
	public static final int COLOR_BLUE = Color.rgb(27, 27, 210);
	
	/**
	 * A single DAO shared by all instances, used to look up a task's status and its hotspot
	 * coordinates by key.
	 */
	private static TaskDao mTaskDao = AbstractDao.getDao(TaskDao.class);
	
	/**
	 * The task whose form is open. While the panel is open, the marker with this key blinks.
	 */
	public ProjectTaskDto currentTaskDto;
	
	/**
	 * Page layout whose children are scanned for markers and which decides left or right
	 * alignment.
	 */
	public ZoomRelativeLayout currentLayout;
	
	private WebView mWebView = null;
	private JsInf jsInf = new JsInf();
	
	private ContentViewActivity mContext;
	
	/**
	 * The context must be a ContentViewActivity, because it is cast here, and an ABVActivity for
	 * the file chooser. mShowBar only adds top padding.
	 */
	public ProjectTaskLayout(Context context, long groupId, String projectTaskUrl, boolean mShowBar) {
		super(context);
		
		mContext = (ContentViewActivity)context;
		if(mShowBar) {
			this.setPadding(0, 130, 0, 0);
		}
		
		mWebView = new EnqueteWebView(context);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.addJavascriptInterface(jsInf, "android");
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSupportMultipleWindows(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setDomStorageEnabled(true);
		// Caching is turned off, so every load of the task page fetches it again instead of
		// reusing earlier responses.
		webSettings.setAppCacheEnabled(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAllowFileAccessFromFileURLs(true);

        mWebView.loadUrl(projectTaskUrl);
        
        // The WebView fills this layout and is anchored top-right.
        RelativeLayout.LayoutParams layoutParams = createParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.addView(mWebView, layoutParams);
        
        mWebView.setWebChromeClient(new WebChromeClient(){

        	// Page load progress is forwarded to the activity's shared progress handler.
        	@Override
			public void onProgressChanged(WebView paramWebView, int progress) {
				((ContentViewActivity)context).commonProgressChanged(progress);
			}
        	
	        // Only the first accepted type is checked. A type containing "image" starts a photo
	        // capture and one containing "video" starts a video capture. Any other type returns
	        // false, so the WebView treats the chooser as not shown.
	        @Override
	        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> mUploadMessage, 
	                                         FileChooserParams fileChooserParams) {
	        	String acceptType = fileChooserParams.getAcceptTypes()[0].toLowerCase();
	        	boolean result = false;
	        	if(acceptType.indexOf("image") != -1) {
	        		result = ((ABVActivity)context).startCameraIntent(103, "Camera", "image", true);
	        	} else if(acceptType.indexOf("video") != -1) {
	        		result = ((ABVActivity)context).startCameraIntent(104, "Video", "video", true);
	        	}
	        	
	        	// Once a capture has started, any earlier pending callback is first answered with
	        	// null. That completes the older request, so the activity holds only one callback
	        	// to answer with the captured result.
	        	if(result) {
	        		if(((ContentViewActivity)context).mUploadMessage != null) {
	        			((ContentViewActivity)context).mUploadMessage.onReceiveValue(null);
	        		}
	        		((ContentViewActivity)context).mUploadMessage = mUploadMessage;
	        	}
	           
	            Logger.i(TAG, "oepnFile acceptType : %s", fileChooserParams.getAcceptTypes()[0]);
	            
	            return result;
	        }
        });
        
        mWebView.setWebViewClient(new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url){
        		Logger.v(TAG, "shouldOverrideUrlLoading: %s",url);
        		if(url.startsWith("abook")) {
        			Uri backUri = Uri.parse(url);
        			if(url.contains("abookcheck-api")){
        				((ContentViewActivity)context).commonShouldOverrideUrlLoading(backUri, currentTaskDto);
        			}
        			return true;
        		}
        		
        		return false;
        	}
        	
        });
	}

	/**
	 * The marker kind depends on the task. A task with no taskCode gets a blinking
	 * ActionProjectTaskIcon centred on the point. In pin mode the task gets a pin whose bottom
	 * centre sits on the point. Otherwise it gets a code label centred after layout. In every case
	 * the PDF coordinates are first converted to view coordinates by the layout.
	 */
	public void addProjectTaskIcon(final ZoomRelativeLayout layout, final ProjectTaskDto dto) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		

		View icon;
		if(dto.taskCode == null || dto.taskCode.isEmpty()) {
			Logger.d(TAG, String.format("[ActionProjectTaskIcon] : taskCode=%s, dto.pdfX:%f, dto.pdfY=%f", dto.taskCode, dto.pdfX, dto.pdfY));
			ActionProjectTaskIcon iconView = new ActionProjectTaskIcon(mContext);
			iconView.startBlinkAnimation();
			iconView.taskKey = dto.taskKey;
			
			final PointF point = layout.convertToViewPoint(dto.pdfX, dto.pdfY);
			int dp = (int)(ICON_WIDTH * scale);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dp, dp);
			// Offsetting by half the size centres the icon. At density 2.0 a point (100, 200)
			// gives a translation of (68, 168).
			iconView.setTranslationX(point.x - dp/2);
			iconView.setTranslationY(point.y - dp/2);
			layout.addView(iconView, params);
			icon = iconView;
		} else if(mContext.mShowPinFlg) {
			ActionProjectTaskPin pinView = new ActionProjectTaskPin(mContext, dto);
			pinView.taskKey = dto.taskKey;
			final PointF viewPoint = layout.convertToViewPoint(dto.pdfX, dto.pdfY);
			int pinWidth = mContext.getResources().getDimensionPixelSize(R.dimen.project_pin_icon_width);
			int pinHeight = mContext.getResources().getDimensionPixelSize(R.dimen.project_pin_icon_height);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pinWidth, pinHeight);
			// The pin stays invisible until its animation state is set, and is shown below.
			pinView.setVisibility(View.INVISIBLE);
			layout.addView(pinView, params);
			pinView.setTranslationX(viewPoint.x - pinWidth/2);
			// Subtracting the full height puts the pin's bottom edge on the point, and subtracting
			// half the width centres it horizontally.
			pinView.setTranslationY(viewPoint.y - pinHeight);
			
			// A marker blinks only when it belongs to currentTaskDto and the task panel is open;
			// every other marker is stopped.
			if(currentTaskDto != null && currentTaskDto.taskKey.equals(pinView.taskKey) && mContext.getOpenedProjestTask()) {
				pinView.startBlinkAnimation();
			} else {
				pinView.stopAnimation();
			}
			
			pinView.setVisibility(View.VISIBLE);
			
			icon = pinView;
		} else {
			ActionProjectTaskCode codeView = new ActionProjectTaskCode(mContext, dto);
			codeView.taskKey = dto.taskKey;
			
			final PointF point = layout.convertToViewPoint(dto.pdfX, dto.pdfY);
			int codeWidth = (int)(CODE_WIDTH * scale);
			int codeHeight = (int)(CODE_HEIGHT * scale);
			
			// The width wraps the code text and the height is fixed, so the real width is known
			// only after layout.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, codeHeight);
			codeView.setLayoutParams(params);
			codeView.setVisibility(View.INVISIBLE);
			layout.addView(codeView, params);
			final int fCodeHeight = codeHeight;
			final int fCodeWidth = codeWidth;
			// the view width is only known after layout, so position it afterwards
			codeView.post(new Runnable() {
				
				@Override
				public void run() {
					Logger.d(TAG, String.format("[ActionOperationTaskCode] : taskCode=%s, CODE_WIDTH=%d, fX=%d, fY=%d", dto.taskCode, CODE_WIDTH, (int)point.x, (int)point.y));
					int width = codeView.getWidth();
					// If the view has not been measured yet, the 46dp default width is used for
					// centring.
					if(width <= 0) width = fCodeWidth;
					codeView.setTranslationX(point.x - width/2);
					codeView.setTranslationY(point.y - fCodeHeight/2);
					
					if(currentTaskDto != null && currentTaskDto.taskKey.equals(codeView.taskKey) && mContext.getOpenedProjestTask()) {
						codeView.startBlinkAnimation();
					} else {
						codeView.stopAnimation();
					}
					
					codeView.setVisibility(View.VISIBLE);
				}
				
			});
			
			icon = codeView;
			
		}
		
		// A final copy of the chosen marker, so the touch listener can read its x position.
		final View mainView = icon;
		icon.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// In move mode, and only for a director, ACTION_DOWN starts a drag. The marker
				// view is passed as the drag's local state, and the task is recorded as current in
				// the activity.
				if(mContext.mMoveTaskFlg && mContext.isDirector())
				{
            	    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        ClipData data = ClipData.newPlainText("", "");
                        DragShadowBuilder shadowBuilder = new  View.DragShadowBuilder(v);
                        v.startDrag(data, shadowBuilder, v, 0);
                        mContext.setCurrentProjectTask(dto);
                    }
				}
				else
				{
                    // Otherwise a finger lift opens the task panel for this task at the marker's
                    // x, unless a panel is already open.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                    	if(!mContext.getOpenedProjestTask()) {
                    		mContext.showProjectTaskLayout(layout, dto, mainView.getX());
                    	}
                    }	
				}
				// Every event is consumed, so the rest of the gesture, including ACTION_UP, keeps
				// arriving at this listener.
				return true;
			}
		});
	}
	
	public void addAllProjectTaskIcon(ZoomRelativeLayout layout, List<ProjectTaskDto> taskList) {
		for(ProjectTaskDto dto : taskList) {
			// The finished flag is stored on each dto before its marker is built.
			dto.isFinished = isTaskFinished(dto.taskKey);
			addProjectTaskIcon(layout, dto);
		}
	}
	
	private boolean isTaskFinished(String taskKey) {
		// For report update type 1 the result is always false and no database lookup is made. An
		// unknown taskKey also gives false.
		int reportType = mContext.getProjectReportUpdateType();
		if(reportType == 1) return false;
		
		boolean isFinished = false;
		TaskDto task = mTaskDao.getTaskByTaskKey(taskKey);
		if(task != null && task.taskStatus == FINISHED_STATUS) {
			isFinished = true;
		}
		
		return isFinished;
	}

	/**
	 * A page index of 0 runs updateTaskListForApp(1). A fit layout spans the full width; otherwise
	 * the panel is HALF_WIDTH wide and aligned right.
	 */
	public void showTaskList(int page, boolean isFit) {
        final String script = String.format(SCRIPT_SHOW_TASK_LIST, page + 1);
        
        RelativeLayout.LayoutParams layoutParams = null;
        if(isFit) {
            layoutParams = createParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            // for TabletSize
            DisplayMetrics outMetrics = this.getResources().getDisplayMetrics();
            
            int smallWidth = (int) (ProjectTaskLayout.HALF_WIDTH * outMetrics.density);
            
            layoutParams = createParam(smallWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        setLayoutParams(layoutParams);
        // WebView calls must run on the UI thread, so the script load is sent there.
        ThreadUtils.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mWebView.loadUrl(script);                   
            }
        });
        
	}
	
	/**
	 * For a new task, its marker is added first and the panel is placed on the side away from x.
	 * The dto then becomes current. Action type 1 opens the task form; any other type opens the
	 * report form.
	 */
	public void showTaskForm(final Context context, final ZoomRelativeLayout currentLayout,
			int taskActionType, ProjectTaskDto dto, boolean isFit, float x) {
		if(dto.taskKey.equals(TEMP_TASK_KEY)) {
			addProjectTaskIcon(currentLayout, dto);
            setTaskFormPosition(x, isFit);
		}
		
		currentTaskDto = dto;
		final String url;
		if(taskActionType == 1) {
			url = String.format(SCRIPT_SHOW_TASK_DIRECT, dto.taskKey.equals(TEMP_TASK_KEY)?"":dto.taskKey);
		} else {
			url = String.format(SCRIPT_SHOW_TASK_REPORT, dto.taskKey.equals(TEMP_TASK_KEY)?"":dto.taskKey);
		}
		
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl(url);
			}

		});
	}
	
	public void showProjectTaskLayout() {
		// The activity is notified only when the panel changes to visible, so repeated calls do
		// not notify it again.
		if(getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
			mContext.setProjectTaskViewStatus(true);
		}
    }
	
	public void taskWebViewLoadUrl(String url) {
		mWebView.loadUrl(url);
	}
	
	private RelativeLayout.LayoutParams createParam(int width, int height) {
		return new RelativeLayout.LayoutParams(width, height);
	}

	/**
	 * x is the marker's screen x. The panel goes to the half opposite the marker; on a 1080px-wide
	 * screen, x=300 is below 540, so the panel aligns right.
	 */
	public void setTaskFormPosition(float x, boolean isFit) {
		RelativeLayout.LayoutParams layoutParams = null;
        if(isFit) {
            layoutParams = createParam(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        } else {
        	DisplayMetrics outMetrics = this.getResources().getDisplayMetrics();
            
            int validWidth = ProjectTaskLayout.HALF_WIDTH;
            int smallWidth = (int) (validWidth * outMetrics.density);
            
            layoutParams = createParam(smallWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            
            if(x < outMetrics.widthPixels / 2) {
            	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
            	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
        }
        
        setLayoutParams(layoutParams);
	}
	
	/**
	 * In fit mode the panel simply spans the width. Otherwise the task's stored hotspot JSON
	 * supplies x and y, and the panel is aligned away from that x. If the key is empty or no task
	 * is found, no layout params are applied in non-fit mode.
	 */
	public void setTaskFormPosition(String taskKey, boolean isFit) {
		RelativeLayout.LayoutParams layoutParams = null;
        if(isFit) {
            layoutParams = createParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setLayoutParams(layoutParams);
        } else {
        	DisplayMetrics outMetrics = this.getResources().getDisplayMetrics();
            
            int validWidth = ProjectTaskLayout.HALF_WIDTH;
            int smallWidth = (int) (validWidth * outMetrics.density);
            
            layoutParams = createParam(smallWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            
            if(!StringUtil.isNullOrEmpty(taskKey)) {
	            TaskDto task = mTaskDao.getTaskByTaskKey(taskKey);
	            if(task != null) {
		            ProjectTaskDto taskDto = new ProjectTaskDto();
		            taskDto.taskKey = task.taskKey;
		            taskDto.taskCode = task.taskCode;
		            JSONObject taskObj = new JSONObject(task.taskHotSpotInfo);
		            int x = taskObj.getInt("x");
		            int y = taskObj.getInt("y");
		            taskDto.pdfX = x;
		            taskDto.pdfY = y;
		            
		            // Replaces currentTaskDto with a new dto holding only key, code and
		            // coordinates, so fields such as isFinished on the previous dto are not
		            // carried over.
		            this.currentTaskDto = taskDto;

		            if(currentLayout.isLeftSideOfPdf(x)) {
		            	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		            } else {
		            	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		            }
		            
		        	setLayoutParams(layoutParams);
	            } 
            }  
        }
	}
	
	public int getAlignOfTaskLayer() {
		// The default is right alignment, kept when there is no current key or the stored task is
		// missing. A new task uses its own pdfX; a saved task uses the stored hotspot x.
		int align = RelativeLayout.ALIGN_PARENT_RIGHT;
		if(this.currentTaskDto == null || StringUtil.isNullOrEmpty(this.currentTaskDto.taskKey)) return align;
		
		if(this.currentTaskDto.taskKey.equals(TEMP_TASK_KEY)) {
			if(this.currentLayout.isLeftSideOfPdf((int)this.currentTaskDto.pdfX)) {
				align = RelativeLayout.ALIGN_PARENT_RIGHT;
			} else {
				align = RelativeLayout.ALIGN_PARENT_LEFT;
			}
		} else {
			TaskDto task = mTaskDao.getTaskByTaskKey(this.currentTaskDto.taskKey);
	        if(task != null) {
		        JSONObject taskObj = new JSONObject(task.taskHotSpotInfo);
		        int x = taskObj.getInt("x");
		        if(this.currentLayout.isLeftSideOfPdf(x)) {
					align = RelativeLayout.ALIGN_PARENT_RIGHT;
				} else {
					align = RelativeLayout.ALIGN_PARENT_LEFT;
				}
	        }
		}
		
		return align;
	}

	public void setTaskCodeBlinkAnimation() {
		// For a new task a fresh marker is added on each call. For a saved task the marker blinks
		// only while the panel is open.
		if(this.currentTaskDto == null || StringUtil.isNullOrEmpty(this.currentTaskDto.taskKey)) return;
		
		if(this.currentTaskDto.taskKey.equals(TEMP_TASK_KEY)) {
			addProjectTaskIcon(this.currentLayout, this.currentTaskDto);
		} else if(mContext.getOpenedProjestTask()){
			setTaskCodeBlinkAnimation(this.currentTaskDto.taskKey, true);
		}
	}

	/**
	 * Stops at the first code or pin marker whose key matches. Plain ActionProjectTaskIcon markers
	 * are not considered here.
	 */
	public void setTaskCodeBlinkAnimation(String taskKey, boolean isStartAnimation) {
		for(int i = 0;i < this.currentLayout.getChildCount();i++) {
			View view = this.currentLayout.getChildAt(i);
			if(view instanceof ActionProjectTaskCode) {
				ActionProjectTaskCode codeView = (ActionProjectTaskCode)view;
				if(codeView.taskKey.equals(taskKey)) {
					if(isStartAnimation) {
						codeView.startBlinkAnimation();
					}else {
						codeView.stopAnimation();
					}
					break;
				} 
			} else if(view instanceof ActionProjectTaskPin) {
				ActionProjectTaskPin pinView = (ActionProjectTaskPin)view;
				if(pinView.taskKey.equals(taskKey)) {
					if(isStartAnimation) {
						pinView.startBlinkAnimation();
					} else {
						pinView.stopAnimation();
					}
					
					break;
				}
			}
		}
	}
	
	/**
	 * Handles the first marker whose key is either taskKey or the new-task key, then stops. Its
	 * animation is stopped, code markers are recoloured and pins get the finished or unfinished
	 * image. The marker is removed if isRemove is set or it belongs to a new task. Breaking right
	 * after removeView keeps the child index loop valid.
	 */
	public void setIconStatus(String taskKey, boolean isRemove) {
		for(int i = 0;i < this.currentLayout.getChildCount();i++) {
			View view = this.currentLayout.getChildAt(i);
			if(view instanceof ActionProjectTaskIcon) {
				ActionProjectTaskIcon iconView = (ActionProjectTaskIcon)view;
				if(iconView.taskKey.equals(TEMP_TASK_KEY) || iconView.taskKey.equals(taskKey)) {
					iconView.stopAnimation();
					
					if(isRemove || iconView.taskKey.equals(TEMP_TASK_KEY)) {
						this.currentLayout.removeView(view);
					}
					break;
				}
			} else if(view instanceof ActionProjectTaskCode) {
				ActionProjectTaskCode codeView = (ActionProjectTaskCode)view;
				if(codeView.taskKey.equals(TEMP_TASK_KEY) || codeView.taskKey.equals(taskKey)) {
					codeView.stopAnimation();
					
					// The finished state is looked up for the passed taskKey even when the matched
					// marker carries the new-task key.
					boolean fin = this.isTaskFinished(taskKey);
					if(fin) {
						codeView.setBackgroundColor(ProjectTaskLayout.COLOR_BLUE);
					} else {
						codeView.setBackgroundColor(ProjectTaskLayout.COLOR_ORANGE);
					}
					
					
					if(isRemove || codeView.taskKey.equals(TEMP_TASK_KEY)) {
						this.currentLayout.removeView(view);
					}
					break;
				}
			} else if(view instanceof ActionProjectTaskPin) {
				ActionProjectTaskPin pinView = (ActionProjectTaskPin)view;
				if(pinView.taskKey.equals(TEMP_TASK_KEY) || pinView.taskKey.equals(taskKey)) {
					pinView.stopAnimation();
					
					boolean fin = this.isTaskFinished(taskKey);
					if(fin) {
						pinView.setImageResource(R.drawable.ic_pin_finish);
					}  else {
						pinView.setImageResource(R.drawable.ic_pin_unfinish);
					}
					
					if(isRemove || pinView.taskKey.equals(TEMP_TASK_KEY)) {
						this.currentLayout.removeView(view);
					}
					break;
				}
			}
		}
	}	

	/**
	 * Hides or shows code and pin markers. Plain ActionProjectTaskIcon markers keep their
	 * visibility.
	 */
	public void toggleAllTaskCode(boolean isHide) {
		for(int i = 0;i < this.currentLayout.getChildCount();i++) {
			View view = this.currentLayout.getChildAt(i);
			if(view instanceof ActionProjectTaskCode) {
				if(isHide) {
					view.setVisibility(View.INVISIBLE);
				} else {
					view.setVisibility(View.VISIBLE);
				}
				
			} else if(view instanceof ActionProjectTaskPin) {
				if(isHide) {
					view.setVisibility(View.INVISIBLE);
				} else {
					view.setVisibility(View.VISIBLE);
				}
			}
		}
	
	}
	
	/**
	 * Lets other classes compare keys against the new-task key.
	 */
	public static String getTempTaskKey() {
		return TEMP_TASK_KEY;
	}
	
	// JSインターフェースクラス
	private class JsInf {
		// JSが呼び出すメソッド一覧
		@JavascriptInterface
		public void getAttachedDataUrl(String url) {
			// Called by page script through the "android" interface. Such calls arrive on the
			// WebView's JavaScript bridge thread, not the UI thread, and are passed to the
			// activity.
			mContext.commonAttachedDataUrl(url);
		}
	}

}
