/*
 * Shows project PDF content pages and draws task pins and task codes over each visible page. It
 * also adds a zoom toolbar on the left and a task form panel. Task positions are read from
 * taskHotspot.json in the content cache into mTaskHotspotJSON. The page layouts on screen sit in
 * mShowPageLayout, keyed by page number, and most methods work on the entry for
 * mCurrentPageNumber. Commands from the web view arrive through onActionProjectPdfWebView, which
 * reloads the JSON, updates the current task held by projectTaskLayout and redraws icons. The
 * form, list and hide-button handlers all share isOpenedProjectTask, which decides whether page
 * scrolling stays fixed; the JSON must be loaded and projectTaskLayout created before the icon and
 * form methods run, because they use both without null checks.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.TaskHotspotJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.download.ContentFileExtractor;
import jp.ralnovio.abook.abv.bl.dto.ProjectTaskDto;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.vo.Size;
import jp.ralnovio.abook.abv.ui.home.helper.ABookCheckWebViewHelper;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionProjectTaskCode;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionProjectTaskPin;
import jp.ralnovio.abook.abv.ui.viewer.view.PageScrollView;
import jp.ralnovio.abook.abv.ui.viewer.view.ProjectTaskLayout;
import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.adf.util.StringUtil;
import org.json.adf.JSONException;
import org.json.adf.JSONObject;

public class ContentViewActivity extends ABVContentViewActivity {
	/** PinとTaskの表示モード切り替えボタン */
	protected ImageButton btnPinToggleIcon;
	/** 拡大率01ボタン */
	protected ImageButton btnScaleZoom01;
	/** 拡大率02ボタン */
	protected ImageButton btnScaleZoom02;
	/** 拡大率03ボタン */
	protected ImageButton btnScaleZoom03;
	/** 縮小ボタン */
	protected ImageButton btnScaleZoomMinus;
	/** 拡大ボタン */
	protected ImageButton btnScaleZoomPlus;
 	/** ページスクロールビュー */
	private PageScrollView mPageScrollView;
	/** ズームボタンレイアウト */
	private LinearLayout mScaleZoomLayout;
	/** プロジェクトタスクレイアウト */
	private ProjectTaskLayout projectTaskLayout;
	/** タスクファイル */
	private TaskHotspotJSON mTaskHotspotJSON;
	/** タスクを開いているフラグ */
	private boolean isOpenedProjectTask = false;

	/** メイン画面 */
	private MmainLayout mMainLayout;

	/** 表示中のページレイアウト */
	private SparseArray<ZoomRelativeLayout> mShowPageLayout = new SparseArray<ZoomRelativeLayout>();

	/** loading用アニメーション */
	private ProgressBar m_progress;
	/** リモートスタートボタン */
	private ImageButton mBtnRemoteStart;
	/** Pin表示フラグ */
	public boolean mShowPinFlg = true;
	/** Taskを移動するフラグ：　TRUE：ドレッグ移動　false：ドレッグ禁止 */
	public boolean mMoveTaskFlg = false;
	/** Task非表示ボタン */
	protected ImageButton btnHideTaskDirectBtn;
	/** 移動と選択の切り替えボタン */
	protected ImageButton btnMoveOrClickToggleIcon;

	public void callZoomLog(double touchX, double touchY, String zoomType) {

		// Zoom logs belong to the current page; if that page has no layout in mShowPageLayout, an
		// error is logged and no zoom log is written.
		ZoomRelativeLayout zoomRelativeLayout = mShowPageLayout
				.get(mCurrentPageNumber);
		if (zoomRelativeLayout == null) {
			Logger.e("ContentViewActivity", "zoomRelativeLayout is null");
			return;
		}

		// Touch points are divided by the page's authoring scale, so the log holds authoring
		// coordinates instead of screen pixels; for example, a touch at x=600 with scale 1.5 is
		// logged as 400.
		touchX = touchX / zoomRelativeLayout.getAuthoringScale();
		touchY = touchY / zoomRelativeLayout.getAuthoringScale();

		Logger.d("ContentViewActivity", "callZoomLog dx:" + touchX + ",dy:"
				+ touchY);

		ContentLogUtil.getInstance().insertZoomLog(contentId, readingLogId,
				mCurrentPageNumber, touchX, touchY, zoomType);
	}

	public void showBackButtonForPdf() {

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Puts the interactive back button in the bottom-left corner of the main layout, 10 px
		// from the left and bottom edges.
		lp.setMargins(10, 0, 0, 10);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mMainLayout.addView(showInteractiveBackButton(), lp);

	}

	@Override
	protected void commonConfigureRemote() {
		taskListButton = (ImageButton) findViewById(R.id.btn_show_task_list);
		helpButton = (ImageButton) findViewById(R.id.btn_help);

		// An mXWalkOpenType of -1 hides the help, project home and task list buttons. Any other
		// value shows help and project home and hides the sub menu, exit meeting and remote start
		// buttons.
		if (mXWalkOpenType == -1) {
			helpButton.setVisibility(View.GONE);
			projectHomeButton.setVisibility(View.GONE);
			taskListButton.setVisibility(View.GONE);

		} else {
			helpButton.setVisibility(View.VISIBLE);
			projectHomeButton.setVisibility(View.VISIBLE);
			subMenuBtn.setVisibility(View.GONE);
			exitMeetingBtn.setVisibility(View.GONE);
			mBtnRemoteStart.setVisibility(View.GONE);
		}


		// Types 1 and 2 show the task list only when mProjectType is nonzero, and type 3 always
		// hides it. All three types show the project name title, while other values keep the
		// visibility set above.
		switch (mXWalkOpenType) {
		case 1 :
		case 2 :

			if (mProjectType == 0) {
				taskListButton.setVisibility(View.GONE);
			} else {
				taskListButton.setVisibility(View.VISIBLE);
			}
			projectNameTitle.setVisibility(View.VISIBLE);
			break;
		case 3 :
			taskListButton.setVisibility(View.GONE);
			projectNameTitle.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void finishActivity() {
		Intent intent = new Intent();
		// The caller gets RESULT_OK with an empty intent before this activity finishes.
		setResult(RESULT_OK, intent);
		finish();

		// When objectId is -1, every open content view activity is closed through the helper, not
		// only this one.
		if (objectId == -1) {
			ActivityHandlingHelper.getInstance()
					.finishAllContentViewActivity(false);
		}
	}


	@Override
	protected void webViewLoadUrl(String url) {
		// Passes the URL to the task panel's web view, so projectTaskLayout must already exist.
		projectTaskLayout.taskWebViewLoadUrl(url);
	}

	@Override
	protected void onActionProjectPdfWebView(Map<String, String> param,
			ProjectTaskDto projectTaskDto) {
		// タスク実行
		String cmd = param.get("cmd");
		// The six data commands reload taskHotspot.json and then fall through into the two cancel
		// cases, because there is no break. So all eight commands store the posted pdf position in
		// the current task and then close the form through cmdProjectTaskLayout.
		switch (cmd) {
		case "insertTaskDirections":
		case "updateTaskDirections":
		case "deleteTaskDirections":
		case "insertTaskReport":
		case "updateTaskReport":
		case "deleteTaskReport":
			getTaskHotspotJSON();
		case "cancelTaskDirections":
		case "cancelTaskReport":
			// updateProjectTaskPosition writes into projectTaskLayout.currentTaskDto, so that
			// field must be non-null whenever a dto is passed here.
			if (projectTaskDto != null) {
				// プロジェクトタスク位置を変更する
				updateProjectTaskPosition(projectTaskDto.pdfX,
						projectTaskDto.pdfY);
			}
			cmdProjectTaskLayout(cmd, param);
			break;
		// 表示状態変更
		case "changeDisplayStatus":
			// Status 0 hides the task panel and the toolbar. Status 1 points the panel at the
			// current page, positions the form for taskKey and makes its code blink. Status 3 only
			// shows the panel again, and other codes do nothing. The toolbar comes back only when
			// isNormalSize() is true.
			switch (mStatusCode) {
			case 0 :
				hideProjectTaskLayout();
				setToolbarVisableForTask(false);
				break;
			case 1 :

				setProjectCurrentLayout(mCurrentPageNumber);
				final String taskKey = param.get("taskKey");
				boolean isZoomSize = isNormalSize();
				projectTaskLayout.setTaskFormPosition(taskKey, isZoomSize);
				projectTaskLayout.setTaskCodeBlinkAnimation(taskKey, true);
				projectTaskLayout.showProjectTaskLayout();
				if (isZoomSize) {
					setToolbarVisableForTask(true);
				}
				break;
			case 3 :
				projectTaskLayout.showProjectTaskLayout();
				if (isNormalSize()) {
					setToolbarVisableForTask(true);
				}
				break;
			}
			break;
		// ページ移動
		case "movePage":
			String pageNum = param.get("pageNum");
			// pageNum is one-based but jumpToPage takes an index, so "3" jumps to index 2, and
			// zero or negative values are ignored. Afterwards the task panel is pointed at
			// whichever page is now current.
			int pageNum_intzero = Integer.parseInt(pageNum);
			if (pageNum_intzero > 0) {
				jumpToPage(pageNum_intzero - 1);
				setProjectCurrentLayout(mCurrentPageNumber);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * ProjectTaskLayoutの現在ページレイアウトを設定する。
	 * @param currentPageNum
	 */
	private void setProjectCurrentLayout(int currentPageNum) {
		// Sets currentLayout to null when the page is not in mShowPageLayout; cmdProjectTaskLayout
		// then returns early.
		ZoomRelativeLayout taskCurrentLayout = mShowPageLayout
				.get(currentPageNum);
		projectTaskLayout.currentLayout = taskCurrentLayout;
	}

	private void getTaskHotspotJSON() {
		 String taskHotspotJsonPath = null ;
		try {
			// The file sits in the task PDF folder under the extracted cache of
			// projectDto.contentId. On any caught failure, mTaskHotspotJSON keeps its previous
			// value and initError() runs; an OutOfMemoryError also shows a toast first.
			taskHotspotJsonPath = ABVEnvironment.getInstance()
					 .getTaskPdfDirName(ContentFileExtractor.getInstance()
					 .getContentCacheDirWithExtract(projectDto.contentId.longValue())) + "/taskHotspot.json";
			String jsonString = FileUtil.readTextFile(taskHotspotJsonPath);
			mTaskHotspotJSON = new TaskHotspotJSON(jsonString);
		} catch (IOException e) {
			Logger.e("ContentViewActivity", "read taskHotspot.json failed." , e );
			initError();
		} catch (OutOfMemoryError e) {
			ABVToastUtil.showMakeText(getApplicationContext(),
					R.string.OUT_OF_MEMORY, 0);
			Logger.e("ContentViewActivity", "[OutOfMemoryError]taskHotspot.json",
					e);
			initError();
		} catch (JSONException e) {
			Logger.e("ContentViewActivity", "read taskHotspot.json failed." , e );
			initError();
		}
	}

	/**
	 * ズーム用のバーを生成する。
	 */
	private void createScaleZoomBar() {
		// The toolbar is inflated with no parent and attached to the main layout at the left edge,
		// centred vertically, with a 10 px left margin.
		mScaleZoomLayout = ((LinearLayout) this.getLayoutInflater().inflate(
				R.layout.scale_zoom_toolbar, null));
		RelativeLayout.LayoutParams param = createParam(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.addRule(RelativeLayout.CENTER_VERTICAL);

		param.setMargins(10, 0, 0, 0);
		mScaleZoomLayout.setVisibility(View.VISIBLE);
		mMainLayout.addView(mScaleZoomLayout, param);

		/** 選択、移動ボタン */
		btnMoveOrClickToggleIcon = (ImageButton) mScaleZoomLayout
				.findViewById(R.id.btn_move_click_toggle);
		// Only directors get the move/select toggle, while others keep it INVISIBLE so it still
		// takes up its space in the bar. Each tap flips mMoveTaskFlg: the icon is ic_show_select
		// while moving is on and ic_show_move while it is off.
		if (isDirector()) {
			btnMoveOrClickToggleIcon.setVisibility(View.VISIBLE);
			btnMoveOrClickToggleIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mMoveTaskFlg = !mMoveTaskFlg;
					if (mMoveTaskFlg) {
						btnMoveOrClickToggleIcon.setImageResource(R.drawable.ic_show_select);
					} else {
						btnMoveOrClickToggleIcon.setImageResource(R.drawable.ic_show_move);
					}
				}
			});
		} else {
			btnMoveOrClickToggleIcon.setVisibility(View.INVISIBLE);
		}

		/** PinとTaskを表示モード切り替えボタン */
		btnPinToggleIcon = ((ImageButton) mScaleZoomLayout
				.findViewById(R.id.btn_pin_toggle));
		// Each tap flips mShowPinFlg, swaps the images on this button and the hide button, then
		// rebuilds the task icons on every visible page. btnHideTaskDirectBtn is assigned further
		// down, which works because the listener only runs on a later click.
		btnPinToggleIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mShowPinFlg = !mShowPinFlg;
				if (mShowPinFlg) {
					btnPinToggleIcon.setImageResource(R.drawable.ic_show_directions_button);
					btnHideTaskDirectBtn.setImageResource(R.drawable.ic_hidden_show_pin_button);
				} else {
					btnPinToggleIcon.setImageResource(R.drawable.ic_show_pin_button);
					btnHideTaskDirectBtn.setImageResource(R.drawable.ic_hidden_show_directions_button);
				}
				changeTaskMainIcon(mShowPinFlg);

			}
		});
		btnPinToggleIcon.setVisibility(View.VISIBLE);

		/** ボタンを長押しすると、全てのPinとTaskを一時的に非表示にする。 */
		btnHideTaskDirectBtn = ((ImageButton) mScaleZoomLayout
				.findViewById(R.id.btn_hide_task_direct));
		// Calls hideTaskDirect(true) on press and hideTaskDirect(false) on release. Returning true
		// consumes ACTION_DOWN, which is needed for ACTION_UP to reach this listener.
		btnHideTaskDirectBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					hideTaskDirect(true);
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					hideTaskDirect(false);
				}
				return true;
			}
		});
		btnHideTaskDirectBtn.setVisibility(View.VISIBLE);

		/** 拡大ボタン */
		btnScaleZoomPlus = ((ImageButton) mScaleZoomLayout
				.findViewById(R.id.btn_scale_zoom_plus));
		btnScaleZoomPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap adds one scale step; setScaleZoomInOut clamps the result to the 1 to 3
				// range.
				setScaleZoomInOut(1);
			}
		});
		btnScaleZoomPlus.setVisibility(View.VISIBLE);

		/** ズーム３ボタン */
		btnScaleZoom03 = ((ImageButton) mScaleZoomLayout
				.findViewById(R.id.btn_scale_zoom_03));
		// Only the 01 indicator starts visible; setScaleZoomIcon later shows exactly one of the
		// three indicators to match the current scale.
		btnScaleZoom03.setVisibility(View.GONE);

		/** ズーム２ボタン */
		btnScaleZoom02 = ((ImageButton) mScaleZoomLayout
				.findViewById(R.id.btn_scale_zoom_02));
		btnScaleZoom02.setVisibility(View.GONE);

		/** ズーム１ボタン */
		btnScaleZoom01 = ((ImageButton) mScaleZoomLayout
				.findViewById(R.id.btn_scale_zoom_01));
		btnScaleZoom01.setVisibility(View.VISIBLE);

		/** 縮小ボタン */
		btnScaleZoomMinus = ((ImageButton) mScaleZoomLayout
				.findViewById(R.id.btn_scale_zoom_minus));
		btnScaleZoomMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setScaleZoomInOut(-1);
			}
		});
		btnScaleZoomMinus.setVisibility(View.VISIBLE);
	}

	/**
	 * プロジェクトタスクレイアウトを生成する。
	 *
	 * @param zoomRelativeLayout
	 *            表示ページレイアウト
	 * @param index
	 *            ページ番号
	 * @param addTaskForm
	 *            タスクフォームフラグ
	 */
	private void createProjectTaskLayout(ZoomRelativeLayout zoomRelativeLayout,
			int index, boolean addTaskForm) {
		// The panel is created once, reused for every page, and starts INVISIBLE.
		if (projectTaskLayout == null) {
			boolean isZoomSize = isNormalSize();
			projectTaskLayout = new ProjectTaskLayout(this,
					getContentId(), linkUrl, isZoomSize);
			projectTaskLayout.setVisibility(View.INVISIBLE);
		}
		// Removing the panel before adding it keeps a single instance in the main layout and puts
		// it on top of the view order. Adding a view that still has a parent would throw
		// IllegalStateException.
		mMainLayout.removeView(projectTaskLayout);
		mMainLayout.addView(projectTaskLayout);
		// mTaskHotspotJSON must already be loaded by getTaskHotspotJSON, or this line fails.
		List<ProjectTaskDto> projectTaskDtoList = mTaskHotspotJSON.getPageTasks(index);

		// プロジェクトタスクアイコンを追加する
		projectTaskLayout.addAllProjectTaskIcon(zoomRelativeLayout, projectTaskDtoList);
		// The form is set up only when addTaskForm is true and the size is not normal. Its width
		// is 340 dp converted to pixels, so a density of 2.0 gives 680 px.
		if (addTaskForm && !isNormalSize()) {
			projectTaskLayout.currentLayout = zoomRelativeLayout;

			DisplayMetrics dm = this.getResources().getDisplayMetrics();
			int projectTaskLayoutWidth = (int)(340.0f * dm.density);
			int screenWidth= dm.widthPixels;

			RelativeLayout.LayoutParams params = createParam(
					projectTaskLayoutWidth,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			params.addRule(projectTaskLayout.getAlignOfTaskLayer());
			projectTaskLayout.setTaskCodeBlinkAnimation();
			projectTaskLayout.setLayoutParams(params);
			// Reapplies the stored open state, which also fixes or frees page scrolling.
			setProjectTaskViewStatus(isOpenedProjectTask);
		}
	}

	/**
	 * 現在のプロジェクトタスクを設定する。
	 *
	 * @param projectTaskDto
	 *            プロジェクトタスク
	 */
	public void setCurrentProjectTask(ProjectTaskDto projectTaskDto) {
		projectTaskLayout.currentTaskDto = projectTaskDto;
	}

	/**
	 * プロジェクトタスクフォームを表示する。
	 *
	 * @param zoomRelativeLayout
	 *            表示ページレイアウト
	 * @param projectTaskDto
	 *            プロジェクトタスク
	 * @param zoomBackRate
	 *            ズーム率
	 */
	public void showProjectTaskLayout(ZoomRelativeLayout zoomRelativeLayout,
			ProjectTaskDto projectTaskDto, float zoomBackRate) {
		// Opening the form hides the zoom bar and marks a task as open; cmdProjectTaskLayout and
		// hideProjectTaskLayout undo both.
		projectTaskLayout.showTaskForm(this, zoomRelativeLayout,
				mXWalkOpenType, projectTaskDto, isNormalSize(), zoomBackRate);
		mScaleZoomLayout.setVisibility(View.INVISIBLE);
		isOpenedProjectTask = true;
	}

	/**
	 * プロジェクトタスクフォームを閉じる。
	 *
	 */
	public void cmdProjectTaskLayout(String cmd, Map<String, String> param) {
		String taskKey = param.get("taskKey");
		// The state is reset before the early return, so the zoom bar always comes back even when
		// no icon is updated.
		isOpenedProjectTask = false;
		mScaleZoomLayout.setVisibility(View.VISIBLE);
		if (projectTaskLayout.currentLayout == null
				|| StringUtil.isNullOrEmpty(taskKey)) {
			return;
		}
		switch (cmd) {
		case "insertTaskDirections":
		case "updateTaskDirections":
			// Only these two commands read taskCode from the "hotspot" JSON parameter. They copy
			// the key and code into currentTaskDto and re-add its icon, so currentTaskDto must be
			// non-null here.
			JSONObject hotspotJSON = new JSONObject(param.get("hotspot"));
			String taskCode = hotspotJSON.getString("taskCode");
			projectTaskLayout.setIconStatus(taskKey, true);
			projectTaskLayout.currentTaskDto.taskKey = taskKey;
			projectTaskLayout.currentTaskDto.taskCode = taskCode;
			projectTaskLayout.addProjectTaskIcon(
					projectTaskLayout.currentLayout,
					projectTaskLayout.currentTaskDto);
			break;
		case "deleteTaskDirections":
			// Deleting directions passes true to setIconStatus, as inserts do, while report
			// commands and any other command pass false.
			projectTaskLayout.setIconStatus(taskKey, true);
			break;
		case "insertTaskReport":
		case "updateTaskReport":
		case "deleteTaskReport":
			projectTaskLayout.setIconStatus(taskKey, false);
			break;
		default:
			projectTaskLayout.setIconStatus(taskKey, false);
			break;
		}
		// The current task is cleared on every path that gets past the early return.
		projectTaskLayout.currentTaskDto = null;
	}

	/**
	 * プロジェクトタスクフォームを非表示にする。
	 *
	 */
	public void hideProjectTaskLayout() {
		// Hiding the panel resets the same state as closing the form: the zoom bar is shown, no
		// task is current and scrolling is free.
		mScaleZoomLayout.setVisibility(View.VISIBLE);
		projectTaskLayout.setVisibility(View.INVISIBLE);
		projectTaskLayout.currentTaskDto = null;
		setProjectTaskViewStatus(false);
	}

	/**
	 * ProjectTaskDtoを更新する。
	 *
	 * @param pdfX
	 * @param pdfY
	 */
	public void updateProjectTaskPosition(float pdfX, float pdfY) {
		// Needs a non-null currentTaskDto; this only changes the in-memory dto and does not save
		// it.
		projectTaskLayout.currentTaskDto.pdfX = pdfX;
		projectTaskLayout.currentTaskDto.pdfY = pdfY;
	}

	/**
	 * ProjectTaskPositionを更新する。
	 */
	public void updateProjectTaskPosition() {
		// Sends the current task's position to the helper with the project id and content path,
		// then stores the same position in mTaskHotspotJSON so later icon rebuilds use it. The
		// current task is dropped only when no form is open, because an open form is still editing
		// it.
		ABookCheckWebViewHelper.getInstance().doABookCheckParamPdf(mProjectId,
				projectTaskLayout.currentTaskDto, mContentPath);
		mTaskHotspotJSON.setTaskPosition(projectTaskLayout.currentTaskDto);
		if (!isOpenedProjectTask) {
			setCurrentProjectTask(null);
		}
	}

	/**
	 * レポート更新タイプを返す。
	 *
	 * @return reportUpdateType
	 */
	public int getProjectReportUpdateType() {
		return reportUpdateType;
	}

	/**
	 * プロジェクトタスクを一時的に非表示にする。
	 *
	 * @param isOpenedProjectTask
	 *            プロジェクトタスクを開いているフラグ trueは、開いている、falseは開いていない。
	 */
	public void hideTaskDirect(boolean isOpenedProjectTask) {
		// The parameter hides the field of the same name. One value drives the task code toggle
		// and the scroll lock, and it is then saved into the field.
		setProjectCurrentLayout(mCurrentPageNumber);
		projectTaskLayout.toggleAllTaskCode(isOpenedProjectTask);
		mPageScrollView.setFixFlag(isOpenedProjectTask);
		this.isOpenedProjectTask = isOpenedProjectTask;
	}

	/**
	 * プロジェクトタスクのメインアイコンを変更する。
	 *
	 * @param showTaskDirect
	 *            Pin表示フラグ（未使用）
	 */
	public void changeTaskMainIcon(boolean showTaskDirect) {
		ZoomRelativeLayout zoomRelativeLayout;
		View taskView;
		for (int i = 0; i < mShowPageLayout.size(); i++) {
			int zoomRelativeLayoutIndex = mShowPageLayout.keyAt(i);
			zoomRelativeLayout = mShowPageLayout
					.get(zoomRelativeLayoutIndex);
			// Children are walked from last to first so that removing one does not shift the
			// positions still to be visited. Pins and codes have their animations stopped before
			// they are removed.
			for(int j = zoomRelativeLayout.getChildCount() - 1; j >= 0; j--) {
					taskView = zoomRelativeLayout.getChildAt(j);
					boolean isTaskCode = taskView instanceof ActionProjectTaskCode;
					boolean isTaskPin = taskView instanceof ActionProjectTaskPin;
					if (isTaskCode) {
						ActionProjectTaskCode code = (ActionProjectTaskCode) taskView;
						code.stopAnimation();
					} else if (isTaskPin) {
						ActionProjectTaskPin pin = (ActionProjectTaskPin) taskView;
						pin.stopAnimation();
					}
					if(isTaskCode || isTaskPin){
						zoomRelativeLayout.removeView(taskView);
					}
			}
			// Icons are rebuilt from mTaskHotspotJSON using the same page key, so they match the
			// stored positions.
			List<ProjectTaskDto> taskList = mTaskHotspotJSON.getPageTasks(zoomRelativeLayoutIndex);
			projectTaskLayout.addAllProjectTaskIcon(zoomRelativeLayout, taskList);
		}
	}

	/**
	 * プロジェクトタスクリストを開く。
	 *
	 */
	@Override
	public void showTaskList() {
		// Opening the task list hides the zoom bar; cmdProjectTaskLayout or hideProjectTaskLayout
		// shows it again.
		mScaleZoomLayout.setVisibility(View.INVISIBLE);
		projectTaskLayout.showTaskList(mCurrentPageNumber, isNormalSize());
	}

	/**
	 * プロジェクトタスクviewステータスを設定する。
	 *
	 * @param isOpenedProjectTask
	 *            プロジェクトタスクを開いているフラグ trueは、開いている、falseは開いていない
	 */
	public void setProjectTaskViewStatus(boolean isOpenedProjectTask) {
		this.isOpenedProjectTask = isOpenedProjectTask;
		// Opening hides the toolbar and locks scrolling. Closing only unlocks scrolling and does
		// not bring the toolbar back.
		if (isOpenedProjectTask) {
			setToolbarVisable(false);
			mPageScrollView.setFixFlag(true);
		} else {
			mPageScrollView.setFixFlag(false);
		}
	}

	/**
	 * 画面progress変化 contentロード時表示、ロード完了時非表示
	 *
	 * @param newProgress
	 *            プログレス（0-100の整数で指定）
	 */
	public void commonProgressChanged(int newProgress) {
		// The progress bar is shown on every call and hidden once the value reaches 100 or more:
		// 40 leaves it visible, and 100 hides it.
		setVisbilityProgress(true);
		if (newProgress >= 100) {
			setVisbilityProgress(false);
		}
	}

	/**
	 * プログレスバー表示制御
	 *
	 * @param flag
	 *            画面プログレスバー表示フラグ
	 */
	protected void setVisbilityProgress(boolean flag) {
		if (flag) {
			m_progress.setVisibility(View.VISIBLE);
		} else {
			m_progress.setVisibility(View.GONE);
		}
	}

	/**
	 * タスクを開いているかを返す。
	 *
	 * @return isOpenedProjectTask
	 */
	public boolean getOpenedProjestTask() {
		return isOpenedProjectTask;
	}

	/**
	 * PDFタイプのプロジェクトIDを返す。
	 *
	 * @return プロジェクトID
	 */
	public long getProjectId() {
		return mProjectId;
	}

	/**
	 * 現在表示されているレイアウトに対して拡縮を設定する。
	 *
	 * @param rate
	 *            拡大率
	 */
	public void setScaleZoomInOut(int rate) {
		ZoomRelativeLayout currentLayout;

		currentLayout = mShowPageLayout.get(mCurrentPageNumber);

		// rate is added to the current scale factor and the sum is clamped to 1 to 3, so 2.5 plus
		// 1 gives 3.0 and 1.0 minus 1 gives 1.0.
		float scale = currentLayout.getScaleFactor() + rate;
		if (scale < 1.0f) {
			scale = 1.0f;
		} else if (scale > 3.0f) {
			scale = 3.0f;
		}

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenwidth = dm.widthPixels;
		int screenheight = dm.heightPixels;
		int midiumX = screenwidth / 2;
		int midiumY = screenheight / 2;
		
		currentLayout.getContentPageMargin();
		int focusX;
		int focusY;
		focusX = midiumX;
		focusY = midiumY;
		// The scale pivots on the screen centre taken from the display metrics; for example,
		// 1080x1920 pixels pivots on (540, 960).
		Matrix m = new Matrix();
		m.postScale(scale,scale,focusX, focusY);
		currentLayout.setZoomMatrix(m);

		// After the matrix is applied, child task views are laid out again, the toolbar is hidden,
		// the new scale is stored and the indicators are updated.
		currentLayout.changeTaskChildView();
		setToolbarVisable(false);
		mShowPageLayout.get(mCurrentPageNumber).setScaleFactorAndMatrix(scale);
		setScaleZoomIcon(scale);
	}

	/**
	 * 拡縮アイコンを変更する。
	 */
	public void setScaleZoomIcon(float scaleFactor) {
		// Any scale above 1 locks page scrolling and sets the zooming flag, so 1.5 shows 02 and
		// 3.0 shows 03. At 1 or below, scrolling stays locked only while a task form is open.
		if (scaleFactor > 2.0f && scaleFactor <= 3.0f) {
			btnScaleZoom03.setVisibility(View.VISIBLE);
			btnScaleZoom02.setVisibility(View.GONE);
			btnScaleZoom01.setVisibility(View.GONE);

			mPageScrollView.setFixFlag(true);
			mPageScrollView.setZoomingFlag(true);
		} else if (scaleFactor > 1.0f && scaleFactor <= 2.0f) {
			btnScaleZoom03.setVisibility(View.GONE);
			btnScaleZoom02.setVisibility(View.VISIBLE);
			btnScaleZoom01.setVisibility(View.GONE);

			mPageScrollView.setFixFlag(true);
			mPageScrollView.setZoomingFlag(true);
		} else {
			btnScaleZoom03.setVisibility(View.GONE);
			btnScaleZoom02.setVisibility(View.GONE);
			btnScaleZoom01.setVisibility(View.VISIBLE);

			if (isOpenedProjectTask) {
				mPageScrollView.setFixFlag(true);
			} else {
				mPageScrollView.setFixFlag(false);
			}
			mPageScrollView.setZoomingFlag(false);
		}
	}

	/**
	 * PDFのオーサリングサイズを計算するクラス
	 * 
	 */
	private static class PDFAuthoringSize {
		/**
		 * These are the fixed edit view boxes for landscape and portrait; a page is fitted into
		 * one of them.
		 */
		private static final float EDIT_VIEW_LAND_WIDTH = 1024.0f;
		private static final float EDIT_VIEW_LAND_HEIGHT = 748.0f;
		private static final float EDIT_VIEW_PORT_WIDTH = 768.0f;
		private static final float EDIT_VIEW_PORT_HEIGHT = 1004.0f;

		/** ピクセル単位の幅長さ */
		public float width;
		/** ピクセル単位の高さ */
		public float height;

		public PDFAuthoringSize(Size size) {
			float fixedWidth;
			float fixedHeight;

			// A page wider than it is tall uses the landscape box; square and taller pages use the
			// portrait box.
			if (size.width > size.height) {
				fixedWidth = EDIT_VIEW_LAND_WIDTH;
				fixedHeight = EDIT_VIEW_LAND_HEIGHT;
			} else {
				fixedWidth = EDIT_VIEW_PORT_WIDTH;
				fixedHeight = EDIT_VIEW_PORT_HEIGHT;
			}

			// 縮小の方法をwebviewと同じ設定
			float calScale = Math
					.min(fixedWidth / size.width, fixedHeight / size.height);
			this.width = size.width * calScale;
			this.height = size.height * calScale;
		}
	}

}
