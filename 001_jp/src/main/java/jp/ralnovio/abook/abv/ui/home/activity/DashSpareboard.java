/*
 * Lets the user edit which list entries a dashboard shows (dispList) and which are set aside as
 * spares (hideList). Both lists are stored as indexed keys in the "dashboard" and "spareboard"
 * SharedPreferences. onCreate reads the tile setup from DashboardLogic, loads and filters both
 * lists, then builds the left column of shown rows and, on non-normal screens, a right column of
 * spares; normal-size screens show spares in a separate dialog instead. moveToLeft and moveToRight
 * shift an entry between the lists and rebuild the views. A tabbed add dialog offers new entries
 * from DashboardLogic, and left-column rows can be reordered by dragging, with a bar and an image
 * floating in WindowManager overlay windows. The close button writes both lists back and finishes
 * with RESULT_OK.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.dto.DashBoardListDto;
import jp.ralnovio.abook.abv.bl.dto.DashboardDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.DashboardLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.view.ABVReorderScrollView;
import jp.ralnovio.abook.abv.ui.home.adapter.ContentSpareListAdapter;
import jp.ralnovio.abook.abv.ui.home.helper.DashBoardContentListHelper;

public class DashSpareboard extends Activity {
	private final String TAG = "DashSpareboard";
	/**
	 * Item values that mark list-backed entries; any other item value is a dashboard tile type.
	 * LIST_CATEGORY is the string "genre", which is also the tab-title resource it maps to.
	 */
	private static final String LIST_CATEGORY = "genre";
	private static final String LIST_GROUP = "group";
	private static final String LIST_MYFOLDER = "myfolder";
	/**
	 * Shown entries in display order; index i always matches child i of leftLinear, which the drag
	 * code relies on. The add handlers cap it at 10 entries.
	 */
	private ArrayList<DashBoardListDto> dispList;
	/**
	 * Spare entries not shown; rendered into rightLinear, which lives in the main layout on
	 * non-normal screens and in the widget dialog on normal ones.
	 */
	private ArrayList<DashBoardListDto> hideList;
	private LinearLayout leftLinear;
	private LinearLayout rightLinear;
	private ContentDao contentDao = AbstractDao.getDao(ContentDao.class);
	private Dialog widgetListDialog;
	private Dialog addDialog;
	/**
	 * Views of the add dialog, looked up again each time it opens; setTabListData writes into
	 * them, so it must run after that lookup.
	 */
	private ListView lvCategory, lvGroup, lvMyFolder;
	/**
	 * Number of locked tiles; the drag code treats the first fixListCount rows of the left column
	 * as immovable.
	 */
	private int fixListCount;
	/**
	 * Tile types from getDashboard with status 2 that are not one of the three list kinds; rows
	 * with these items get no delete or reorder buttons and cannot be made spare.
	 */
	private ArrayList<String> fixBoardList;
	/**
	 * The list kinds present in the getDashboard result, in that order; decides which tabs the add
	 * dialog gets and whether the add buttons show.
	 */
	private ArrayList<String> fixOtherList;
	private DashboardLogic dashboardLogic = AbstractLogic.getLogic(DashboardLogic.class);
	/**
	 * True when the screen layout size is NORMAL; such screens are forced to portrait, fill the
	 * display, and show spares in a dialog rather than a right column.
	 */
	private boolean isNormalSize;
	/**
	 * On normal screens the display size; otherwise both fields hold the same square side from
	 * getScreenSize.
	 */
	private int widthPixels;
	private int heightPixels;
	private Button mBtnAdd;

	//// dragging
	private ABVReorderScrollView mScroll;
	private ImageView mDragBar;	// 挿入位置のバー
	/**
	 * Non-null only after prepareDragReorder; it holds the bar and image overlays, which
	 * onConfigurationChanged and onDestroy remove.
	 */
	private WindowManager mWindowManager;

	// ドラッグ開始位置(要素番号)
	private int mStartDragIdx;
	// ドラッグ開始位置(Y座標)
	private int mStartDragY;
	// ドラッグ開始位置(Y座標)と、ドラッグされている行とのオフセット
	private int mDragImageOffset;
	// ドラッグ開始を判定する最低動き量
	private int mSlop;
	// すでに、ドラッグ中なのか
	private boolean mDragging;
	
	// スクロール指定のしきい値(ドラッグ中に画面端にこの値より近づいたら、スクロールを開始する)
	private final int SCRRANGE = 50;
	// スクロールを開始するY座標(画面端からの距離)と実際のスクロール量の比率（1/SCRSPEEDDIVの毎ループスクロール)
	private final int SCRSPEEDDIV = 5;
	 // バーの厚さ (デフォルトで1pxより小さくすると見えなくなるが、その場合、IN/OUTの領域なくされるので厚めにする。)
	private final int DRAGBARTHICK = 6;
	// スクロールの最大移動量
	private final int MAXSCROLL = 20;
	// ドラッグ中の画像
	private WindowManager.LayoutParams mParamImage;
	/**
	 * Half-transparent snapshot of the dragged row, positioned by mParamImage.
	 */
	private ImageView mDragImage;
	/**
	 * Layout of the insertion-bar overlay; moveDragBar rewrites its y in screen coordinates on
	 * each move.
	 */
	private WindowManager.LayoutParams mParamsBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call order below matters: setCheckList fills the lists that setBoardList filters
		// against, checkRemoveList prunes what setBoardList loaded, and onButtonEvent reads
		// fixOtherList and hideList to set the add button.
		Logger.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// Masks screenLayout down to its size bits so it compares directly with the
		// SCREENLAYOUT_SIZE constants.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		isNormalSize = (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL);
		if (isNormalSize) {
			widthPixels = getResources().getDisplayMetrics().widthPixels;
			heightPixels = getResources().getDisplayMetrics().heightPixels;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// Non-normal screens get a square window: for a 1280x800 display, 80% gives 1024 and
			// 640, so both sides become 640.
			widthPixels = getScreenSize();
			heightPixels = getScreenSize();
		}

		setContentView(R.layout.ac_spareboard_main);

		LayoutParams lp = getWindow().getAttributes();
		if (isNormalSize) {
			lp.width = getResources().getDisplayMetrics().widthPixels;
			lp.height = getResources().getDisplayMetrics().heightPixels;
		} else {
			lp.width = widthPixels;
			lp.height = heightPixels;
		}
		getWindow().setAttributes(lp);

		dispList = new ArrayList<DashBoardListDto>();
		hideList = new ArrayList<DashBoardListDto>();

		setCheckList();
		setBoardList();
		checkRemoveList();
		onButtonEvent();

		mScroll = (ABVReorderScrollView) findViewById(R.id.scroll);
		// Gives the scroll view a back-reference so it can hand its touch events to
		// onInterceptTouchEvent.
		mScroll.mDashSpareBoard = this;
		leftLinear = (LinearLayout) findViewById(R.id.list_left);
		this.setLeftList();
		// Only the non-normal layout holds a right column here; normal screens build it inside
		// showWidgetListDialog.
		if (!isNormalSize){
			rightLinear = (LinearLayout) findViewById(R.id.list_right);
			this.setRightList();
		}

		prepareDragReorder();
	}

	private int getScreenSize() {
		// The cast truncates, so 80% of 801 pixels gives 640, not 640.8.
		int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
		int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.8);

		// Returns the shorter of the two scaled sides.
		return (width > height) ? height : width;
	}

	private void setCheckList() {
		fixOtherList = new ArrayList<String>();
		fixBoardList = new ArrayList<String>();

		// Splits the dashboard tiles: list kinds go to fixOtherList, and other tiles with status 2
		// go to fixBoardList; other tiles are ignored.
		List<DashboardDto> fixTilesList = dashboardLogic.getDashboard();

		if (fixTilesList != null) {
			for (DashboardDto dto: fixTilesList) {
				if (dto.type.equals(LIST_CATEGORY)) {
					fixOtherList.add(LIST_CATEGORY);
				} else if (dto.type.equals(LIST_GROUP)) {
					fixOtherList.add(LIST_GROUP);
				} else if (dto.type.equals(LIST_MYFOLDER)) {
					fixOtherList.add(LIST_MYFOLDER);
				} else {
					if (dto.status == 2) {
						fixBoardList.add(dto.type);
					}
				}
			}
		}

		// An empty but non-null tile list wipes the stored spares, so setBoardList, which runs
		// next, loads none; a null result leaves them untouched.
		if ((fixTilesList != null) && (fixTilesList.size() == 0)) {
			SharedPreferences spareList = getSharedPreferences("spareboard", MODE_PRIVATE);
			SharedPreferences.Editor editorSpareList = spareList.edit();

			editorSpareList.clear();
			editorSpareList.commit();
		}

		// Counted after the loop; the drag code later uses it as the number of leading locked
		// rows.
		fixListCount = fixBoardList.size();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Sizes are recomputed because the display metrics change with rotation; on non-normal
		// screens the square side can shrink or grow.
		if (isNormalSize) {
			widthPixels = getResources().getDisplayMetrics().widthPixels;
			heightPixels = getResources().getDisplayMetrics().heightPixels;
		} else {
			widthPixels = getScreenSize();
			heightPixels = getScreenSize();
		}

		// Only the non-normal window is resized; a normal window keeps the size set in onCreate.
		if (!isNormalSize) {
			// SmallSize
			LayoutParams lp = getWindow().getAttributes();
			lp.width = widthPixels;
			lp.height = heightPixels;
			getWindow().setAttributes(lp);
		}
		

		// An open add dialog is resized to the new square; the widget dialog is left as it is.
		if ((addDialog != null) && (addDialog.isShowing())) {
			if (!isNormalSize) {
				if ((addDialog != null) && (addDialog.getWindow() != null)) {
					LayoutParams lp = addDialog.getWindow().getAttributes();
					lp.width = widthPixels;

					lp.height = heightPixels;
					addDialog.getWindow().setAttributes(lp);
				}
			}
		}

		// The old overlays must be removed before prepareDragReorder adds a new pair sized from
		// the new widthPixels; otherwise a stale bar and image would stay on screen.
		if (mWindowManager != null) {
			mWindowManager.removeView(mDragBar);
			mWindowManager.removeView(mDragImage);
		}
		prepareDragReorder();
	}

	private void checkRemoveList() {
		// Iterates over a copy so that removing from hideList inside the loop does not break the
		// iteration.
		List<DashBoardListDto> newHideList = new ArrayList<DashBoardListDto>(hideList);

		for (DashBoardListDto dto: newHideList) {
			boolean flg = false;

			if (dto.item.equals(LIST_CATEGORY)) {
				flg = contentDao.isExistCategory(dto.listId);
			} else if (dto.item.equals(LIST_GROUP)) {
				flg = contentDao.isExistGroup(dto.listId);
			} else if (dto.item.equals(LIST_MYFOLDER)) {
				flg = contentDao.isExistMyFolder(dto.listId);
			} else {
				// Only list-kind spares are checked against the content tables; tile-type spares
				// pass this first pass.
				continue;
			}

			if (!flg) {
				hideList.remove(dto);
			}
		}

		// blank check
		List<DashboardDto> fixTilesList = dashboardLogic.getDashboard();
		// Second pass, walking backwards by index: drops any spare whose item matches no tile type
		// in getDashboard. If that result is null, nothing is dropped.
		for (int i = hideList.size()-1; i >= 0; i--) {
			DashBoardListDto dto = hideList.get(i);
			boolean flg = false;
			if (fixTilesList != null) {
				for (DashboardDto dis: fixTilesList) {
					 if (dis.type.equals(dto.item)) {
						 flg = true;
						 break;
					 }
				}

				if (!flg) {
					hideList.remove(dto);
				}
			}
		}

		// Rewrites the stored spares only when a pass removed something, using the same "total"
		// plus indexed boardListId/Name/Item keys that setBoardList reads.
		if (newHideList.size() != hideList.size()) {
			SharedPreferences sp = getSharedPreferences("spareboard", MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.clear();
			editor.putInt("total", hideList.size());
			for (int i = 0; i < hideList.size(); i++) {
				editor.putInt("boardListId" + i, hideList.get(i).listId);
				editor.putString("boardListName" + i, hideList.get(i).listName);
				editor.putString("boardListItem" + i, hideList.get(i).item);
			}
			editor.commit();
		}
	}

	private void setBoardList() {
		SharedPreferences sparePref = getSharedPreferences("spareboard", MODE_PRIVATE);
		SharedPreferences dashboardPref = getSharedPreferences("dashboard", MODE_PRIVATE);

		// Loads every stored dashboard entry without filtering; missing keys fall back to 0 or
		// null.
		for (int i = 0; i < dashboardPref.getInt("total", 0); i++) {
			DashBoardListDto listdata = new DashBoardListDto();
			listdata.listId = dashboardPref.getInt("boardListId" + i, 0);
			listdata.listName = dashboardPref.getString("boardListName" + i, null);
			listdata.item = dashboardPref.getString("boardListItem" + i, null);
			dispList.add(listdata);
		}

		for (int i = 0; i < sparePref.getInt("total", 0); i++) {
			DashBoardListDto listdata = new DashBoardListDto();
			listdata.listId = sparePref.getInt("boardListId" + i, 0);
			listdata.listName = sparePref.getString("boardListName" + i, null);
			listdata.item = sparePref.getString("boardListItem" + i, null);

			// A spare with a null item is kept as is.
			if (listdata.item != null) {
				// A list-kind spare is dropped when the dashboard data lacks that kind, and a
				// tile-type spare is dropped when that tile is locked.
				if (listdata.item.equals(LIST_CATEGORY) || listdata.item.equals(LIST_GROUP) || listdata.item.equals(LIST_MYFOLDER)) {
					if (!fixOtherList.contains(listdata.item)) {
						continue;
					}
				} else if (fixBoardList.contains(listdata.item)) {
					continue;
				}
			}
			hideList.add(listdata);
		}
	}

	private void onButtonEvent() {
		Button cls = (Button)findViewById(R.id.btn_close);
		cls.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences sp = getSharedPreferences("dashboard", MODE_PRIVATE);
				SharedPreferences sp2 = getSharedPreferences("spareboard", MODE_PRIVATE);

				Editor dashboardEditor = sp.edit();
				Editor spareboardEditor = sp2.edit();

				// Clearing first removes indexed keys beyond the new total, so a shorter list
				// leaves no leftover entries.
				dashboardEditor.clear();
				spareboardEditor.clear();

				dashboardEditor.putInt("total", dispList.size());
				spareboardEditor.putInt("total", hideList.size());
				
				for (int i = 0; i < dispList.size(); i++) {
					dashboardEditor.putInt("boardListId" + i, dispList.get(i).listId);
					dashboardEditor.putString("boardListName" + i, dispList.get(i).listName);
					dashboardEditor.putString("boardListItem" + i, dispList.get(i).item);					
				}

				for (int i = 0; i < hideList.size(); i++) {
					spareboardEditor.putInt("boardListId" + i, hideList.get(i).listId);
					spareboardEditor.putString("boardListName" + i, hideList.get(i).listName);
					spareboardEditor.putString("boardListItem" + i, hideList.get(i).item);
				}

				dashboardEditor.commit();
				spareboardEditor.commit();

				// The result is set before finish so the caller receives RESULT_OK.
				DashSpareboard.this.setResult(RESULT_OK);

				finish();
			}
		});

		mBtnAdd = (Button)findViewById(R.id.btn_add);
		// On non-normal screens the add dialog is the only add path, so the button hides when
		// there are no list kinds; setBtnAddVisibility leaves those screens alone.
		if ((fixOtherList.size() == 0) && (!isNormalSize)) {
			mBtnAdd.setVisibility(View.INVISIBLE);
		}
		setBtnAddVisibility();
		mBtnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Normal screens first show the spare list dialog, which leads on to the add
				// dialog; other screens already show spares and go straight to the add dialog.
				if (isNormalSize) {
					showWidgetListDialog();
				} else {
					showAddOtherListDialog();
				}
			}
		});
	}
	
	/**
	 * Runs after every move. On normal screens it hides the add button when there are no list
	 * kinds to add and no spares to restore, since the widget dialog would then be empty.
	 */
	public void setBtnAddVisibility() {
		if (isNormalSize) {
			if ((fixOtherList.size() == 0) && (hideList.size() == 0)) {
				mBtnAdd.setVisibility(View.INVISIBLE);
			} else {
				mBtnAdd.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showWidgetListDialog() {
		LayoutInflater factory = this.getLayoutInflater();
		final View newView = factory.inflate(R.layout.ac_spareboard_widget_list_main, null);
		ImageButton btnAddActivity = null;

		// Points rightLinear at the freshly inflated dialog layout, so setRightList and later
		// rebuilds render into this dialog.
		rightLinear = (LinearLayout) newView.findViewById(R.id.list_right);
		this.setRightList();

		// A new Dialog is created on every call and stored in widgetListDialog, which the add
		// handlers dismiss.
		widgetListDialog = new Dialog(this, R.style.Theme_SpareBoardDialog);
		widgetListDialog.setContentView(newView);

		if ((widgetListDialog != null) && (widgetListDialog.getWindow() != null)) {
			LayoutParams lp = widgetListDialog.getWindow().getAttributes();
			if (isNormalSize) {
				lp.width = getResources().getDisplayMetrics().widthPixels;
				lp.height = getResources().getDisplayMetrics().heightPixels;
			} else {
				lp.width = widthPixels;
				lp.height = heightPixels;
			}
			widgetListDialog.getWindow().setAttributes(lp);
		}

		Button btnBack = (Button) newView.findViewById(R.id.btn_back);
		btnAddActivity = (ImageButton) newView.findViewById(R.id.btn_plus);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				widgetListDialog.dismiss();
			}
		});

		// The plus button opens the add dialog, which has no tabs without list kinds, so it is
		// hidden then.
		if (fixOtherList.size() == 0) {
			btnAddActivity.setVisibility(View.INVISIBLE);
		}

		btnAddActivity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddOtherListDialog();
			}
		});

		widgetListDialog.show();
	}

	private void showAddOtherListDialog() {
		LayoutInflater factory = this.getLayoutInflater();
		final View newView = factory.inflate(R.layout.ac_spareboard_contents_list, null);

		// A new dialog is built on each call, and addDialog is replaced; onConfigurationChanged
		// resizes whichever one it holds.
		addDialog = new Dialog(DashSpareboard.this, R.style.Theme_SpareBoardDialog);
		addDialog.setContentView(newView);

		if ((addDialog != null) && (addDialog.getWindow() != null)) {
			LayoutParams lp = addDialog.getWindow().getAttributes();
			if (isNormalSize) {
				lp.width = getResources().getDisplayMetrics().widthPixels;
				lp.height = getResources().getDisplayMetrics().heightPixels;
			} else {
				lp.width = widthPixels;
				lp.height = heightPixels;
			}
			addDialog.getWindow().setAttributes(lp);
		}

		lvGroup = (ListView) newView.findViewById(R.id.lv_group);
		lvCategory = (ListView) newView.findViewById(R.id.lv_category);
		lvMyFolder = (ListView) newView.findViewById(R.id.lv_myfolder);

		Button btnBack = (Button) newView.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addDialog.dismiss();
			}
		});

		TabHost tabhost = (TabHost) newView.findViewById(R.id.tabHost);
		tabhost.setup();

		// With a single list kind the tab strip is hidden, leaving only its list and title.
		if (fixOtherList.size() == 1) {
			View tabview = newView.findViewById(android.R.id.tabs);
			tabview.setVisibility(View.GONE);
		}

		// add tabs depending on permission
		for (String item: fixOtherList) {
			if (item.equals(LIST_GROUP)) {
				tabhost.addTab(tabhost.newTabSpec("Group").setIndicator(createTabView(LIST_GROUP)).setContent(R.id.tab_group));
				// Group and category tabs start from the first two values of getTopId; my-folder
				// starts from fixed ids 0 and -1.
				setTabListData(item, dashboardLogic.getTopId(LIST_GROUP)[0], dashboardLogic.getTopId(LIST_GROUP)[1]);
				
			} else if (item.equals(LIST_CATEGORY)) {
				tabhost.addTab(tabhost.newTabSpec("Category").setIndicator(createTabView(LIST_CATEGORY)).setContent(R.id.tab_category));
				setTabListData(item, dashboardLogic.getTopId(LIST_CATEGORY)[0], dashboardLogic.getTopId(LIST_CATEGORY)[1]);
				
			} else if (item.equals(LIST_MYFOLDER)) {
				tabhost.addTab(tabhost.newTabSpec("MyFolder").setIndicator(createTabView(LIST_MYFOLDER)).setContent(R.id.tab_myfolder));
				setTabListData(item, 0, -1);
			}
		}

		final TextView txtTitle = (TextView) newView.findViewById(R.id.txt_title);
		// The title follows the current tab tag through getTitleName, now and on every tab change.
		tabhost.setCurrentTab(0);
		txtTitle.setText(this.getTitleName(tabhost.getCurrentTabTag()));

		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String arg0) {
				txtTitle.setText(DashSpareboard.this.getTitleName(arg0));
			}
		});

		addDialog.show();
	}

	/**
	 * Maps tab tags to titles; any tag other than "Group" or "Category" yields the my-folder
	 * title.
	 */
	private String getTitleName(String tagTitle){
		if (tagTitle.equals("Group")) {
			return getResources().getString(R.string.group);
		} else if (tagTitle.equals("Category")) {
			return getResources().getString(R.string.genre);
		} else {
			return getResources().getString(R.string.myfolder);
		}
	}

	/**
	 * Builds a tab indicator with the icon for its list kind; an unknown kind leaves the image
	 * empty.
	 */
	private View createTabView(final String tabResource) {
		Context context = getApplicationContext();

		View tabView = LayoutInflater.from(context).inflate(R.layout.dashboard_tabwidget_backgroud, null);
		ImageView tabImage = (ImageView) tabView.findViewById(R.id.tabs_image);

		if (tabResource.equals(LIST_CATEGORY)) {
			tabImage.setImageResource(R.drawable.icon_dashboard_widget_category);
		} else if (tabResource.equals(LIST_GROUP)) {
			tabImage.setImageResource(R.drawable.icon_dashboard_widget_group);
		} else if (tabResource.equals(LIST_MYFOLDER)) {
			tabImage.setImageResource(R.drawable.icon_dashboard_widget_myfolder);
		}

		return tabView;
	}

	//OnDashboardTransferListener
	private ContentSpareListAdapter.OnDashboardTransferListener mOnDashboardTransferListener = new ContentSpareListAdapter.OnDashboardTransferListener() {
		// Adds a picked entry to the shown list. It silently does nothing when an equal entry is
		// already shown or spare, and it shows a toast instead once 10 entries are shown.
		@Override
		public void onDashboardAddTransfer(DashBoardListDto dto) {
			if (!DashBoardContentListHelper.listContainsDashBoardListDto(hideList, dto)
					&& !DashBoardContentListHelper.listContainsDashBoardListDto(dispList, dto)) {
				int cntLeft = dispList.size();
				if (cntLeft >= 10) {
					ABVToastUtil.showMakeText(getApplicationContext(), getResources().getString(R.string.dashlist_over), Toast.LENGTH_LONG);
					return;
				}
				moveToLeft(dto);
				// Both dialogs close after a successful add; the widget dialog exists only on
				// normal screens.
				addDialog.dismiss();
				if (isNormalSize) {
					widgetListDialog.dismiss();
				}
				ABVToastUtil.showMakeText(DashSpareboard.this, String.format(getString(R.string.add_complete), DashBoardContentListHelper.convertListTitle(getApplicationContext(), dto)), Toast.LENGTH_SHORT);
			}
		}

		@Override
		public void onDashboardUpTransfer(DashBoardListDto dto) {
			// Goes up one level: the entry's parent id from getMyparentId is passed as both the
			// main and sub parent of the new list.
			int parentsId = dashboardLogic.getMyparentId(dto.item, dto.listId);
			setTabListData(dto.item, parentsId, parentsId);
		}

		@Override
		public void onDashboardDownTransfer(DashBoardListDto dto) {
			// Goes down one level by listing the children of the picked entry, using its own id as
			// both parent ids.
			setTabListData(dto.item, dto.listId, dto.listId);
		}
	};

	/**
	 * Fetches the entries of one list kind under the given parent ids, marks them with
	 * checkDashList, and replaces the matching ListView's adapter; an unknown kind does nothing.
	 */
	private void setTabListData(String endFlg, int mainParentId, int subParentId) {
		List<DashBoardListDto> list;
		ContentSpareListAdapter adpt;

		if (endFlg.equals(LIST_CATEGORY)) {
			list = dashboardLogic.getSpareList(LIST_CATEGORY, mainParentId, subParentId);
			list = checkDashList(list);

			adpt = new ContentSpareListAdapter(DashSpareboard.this, R.layout.item_spareboard_contents_list_render, list);
			adpt.setDashboardTransferListener(mOnDashboardTransferListener);

			lvCategory.setDivider(null);
			lvCategory.setAdapter(adpt);
		} else if (endFlg.equals(LIST_GROUP)) {
			list = dashboardLogic.getSpareList(LIST_GROUP, mainParentId, subParentId);
			list = checkDashList(list);

			adpt = new ContentSpareListAdapter(DashSpareboard.this, R.layout.item_spareboard_contents_list_render, list);
			adpt.setDashboardTransferListener(mOnDashboardTransferListener);

			lvGroup.setDivider(null);
			lvGroup.setAdapter(adpt);
		} else if (endFlg.equals(LIST_MYFOLDER)) {
			list = dashboardLogic.getSpareList(LIST_MYFOLDER, mainParentId, subParentId);
			list = checkDashList(list);

			adpt = new ContentSpareListAdapter(DashSpareboard.this, R.layout.item_spareboard_contents_list_render, list);
			adpt.setDashboardTransferListener(mOnDashboardTransferListener);

			lvMyFolder.setDivider(null);
			lvMyFolder.setAdapter(adpt);
		}
	}

	private List<DashBoardListDto> checkDashList(List<DashBoardListDto> list) {
		// Marks each entry as checked when the helper finds an equal entry among the spares or the
		// shown entries; it changes and returns the same list.
		for (DashBoardListDto mem: list) {
			boolean flg = false;

			if (DashBoardContentListHelper.listContainsDashBoardListDtoGenreSpecifyAsGenre(hideList, mem)
					|| DashBoardContentListHelper.listContainsDashBoardListDtoGenreSpecifyAsGenre(dispList, mem)) {
				flg = true;
			}

			mem.checked = flg;
		}

		return list;
	}

	private void setLeftList() {
		// Rebuilds every row from dispList, so row order always follows list order after any move.
		if (leftLinear.getChildCount() > 0) {
			leftLinear.removeAllViews();
		}

		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		for (final DashBoardListDto dto: dispList) {
			LinearLayout viewLayout = (LinearLayout) li.inflate(R.layout.item_spareboard_showedlist, null);
			LinearLayout lyt = (LinearLayout) viewLayout.findViewById(R.id.linear_cell);
			TextView title = (TextView) viewLayout.findViewById(R.id.title);
			ImageButton button = (ImageButton) viewLayout.findViewById(R.id.btn_delete);
			ImageButton btnReOrder = (ImageButton) viewLayout.findViewById(R.id.btnreorder);
			title.setText(DashBoardContentListHelper.convertListTitle(getApplicationContext(), dto));

			// Locked rows get neither a delete nor a reorder handle and no tap listener, so they
			// cannot leave the board.
			if (fixBoardList.contains(dto.item)) {
				button.setVisibility(View.INVISIBLE);
				btnReOrder.setVisibility(View.INVISIBLE);
			} else {
				// Both the delete button and a tap on the row move the entry to the spares.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						moveToRight(dto);
					}
				});

				lyt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						moveToRight(dto);
					}
				});
			}

			leftLinear.addView(viewLayout);
		}
	}

	private void setRightList() {
		// Rebuilds the spare rows from hideList into whichever rightLinear is current.
		if (rightLinear.getChildCount() > 0) {
			rightLinear.removeAllViews();
		}

		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		for (final DashBoardListDto dto: hideList) {
			LinearLayout viewLayout = (LinearLayout) li.inflate(R.layout.item_spareboard_no_showedlist, null);
			LinearLayout lyt = (LinearLayout) viewLayout.findViewById(R.id.linear_cell);
			ImageButton btnAdd = (ImageButton) viewLayout.findViewById(R.id.btn_add);
			ImageView btnDelete = (ImageView) viewLayout.findViewById(R.id.btn_delete);
			// On normal screens the add button is removed, but tapping the row still adds the
			// entry.
			if (isNormalSize) {
				btnAdd.setVisibility(View.GONE);
			}

			TextView title = (TextView) viewLayout.findViewById(R.id.title);
			title.setText(DashBoardContentListHelper.convertListTitle(getApplicationContext(), dto));

			btnAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int cnt = dispList.size();
					// Same cap of 10 shown entries as the add dialog.
					if (cnt >= 10) {
						ABVToastUtil.showMakeText(getApplicationContext(), getResources().getString(R.string.dashlist_over), Toast.LENGTH_LONG);
						return;
					}
					moveToLeft(dto);
					if (isNormalSize) {
						widgetListDialog.dismiss();
					}
				}
			});

			lyt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int cnt = dispList.size();
					if (cnt >= 10) {
						ABVToastUtil.showMakeText(getApplicationContext(), getResources().getString(R.string.dashlist_over), Toast.LENGTH_LONG);
						return;
					}
					moveToLeft(dto);
					if (isNormalSize) {
						widgetListDialog.dismiss();
					}
				}
			});

			// Only list-kind spares can be deleted; tile-type spares keep a hidden delete icon.
			if ((dto.item.equals(LIST_CATEGORY)) || (dto.item.equals(LIST_GROUP)) || (dto.item.equals(LIST_MYFOLDER))) {
				btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteSpareList(dto);
					}
				});
			} else {
				btnDelete.setVisibility(View.INVISIBLE);
			}

			rightLinear.addView(viewLayout);
		}
	}

	private void deleteSpareList(DashBoardListDto dto) {
		// Drops the spare from memory only; the stored spares change when the close button saves.
		hideList.remove(dto);
		this.setRightList();
	}

	private void moveToLeft(DashBoardListDto dto) {
		hideList.remove(dto);
		// Appends the entry to the end of the shown list, below any reordered rows.
		dispList.add(dto);
		this.setLeftList();
		// The right column is rebuilt only on non-normal screens; on normal screens it sits in the
		// widget dialog, which the callers dismiss.
		if (!isNormalSize) {
			this.setRightList();
		}
		setBtnAddVisibility();
	}

	private void moveToRight(DashBoardListDto dto) {
		dispList.remove(dto);
		// The entry is appended to the end of the spares.
		hideList.add(dto);
		this.setLeftList();
		if (!isNormalSize) {
			this.setRightList();
		}
		setBtnAddVisibility();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The overlays were added straight to the WindowManager, outside the activity's view tree,
		// so they are removed here.
		mWindowManager.removeView(mDragBar);
		mWindowManager.removeView(mDragImage);
	}

	// ** start drag&drop **

	/**
	 * ドラッグ＆ドロップ機能のための準備
	 */
	private void prepareDragReorder() {
		// The system touch slop is the distance a finger must move before a press counts as a
		// drag.
		mSlop = ViewConfiguration.get(this).getScaledTouchSlop();

		//// dragbar
		mParamsBar = new WindowManager.LayoutParams();

		// The overlays are placed in screen coordinates from the top-left corner.
		mParamsBar.gravity = Gravity.TOP | Gravity.LEFT;
		if (isNormalSize) {
			mParamsBar.x = 0;
			mParamsBar.width = widthPixels;
		} else {
			// On non-normal screens the bar starts at the left edge of the centred square window
			// and spans its left half: with a 1280-pixel-wide display and a 640 side, x = 640 -
			// 320 = 320 and width = 320.
			mParamsBar.x = ((getResources().getDisplayMetrics().widthPixels) / 2) - (widthPixels / 2);
			mParamsBar.width = widthPixels / 2;
		}
		mParamsBar.y = 0;
		mParamsBar.height = DRAGBARTHICK;
		// Because the overlays can't be touched or focused, touches still reach the scroll view
		// beneath them.
		mParamsBar.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mParamsBar.format = PixelFormat.TRANSLUCENT;
		mParamsBar.windowAnimations = 0;

		mDragBar = new ImageView(this);
		int bkColor = Color.parseColor("#37648C");
		mDragBar.setBackgroundColor(bkColor);
		// The bar stays hidden until a move actually becomes a drag.
		mDragBar.setVisibility(View.GONE);

		mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		mWindowManager.addView(mDragBar, mParamsBar);

		//// drag image
		mParamImage = new WindowManager.LayoutParams();
		// The image shares the bar's x position and width but takes its own height and is drawn at
		// half opacity.
		mParamImage.copyFrom(mParamsBar);
		mParamImage.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mParamImage.alpha = (float) 0.5;

		mDragImage = new ImageView(this);
		mDragImage.setVisibility(View.GONE);

		mWindowManager.addView(mDragImage, mParamImage);

	}

	/**
	 * 挿入バーの表示
	 * @param idx:表示する位置のインデックス
	 */
	private void moveDragBar(int idx) {
		int y;

		// With no locked rows, index -1 (above the first row) puts the bar at the top of the first
		// row.
		if (idx == -1 && fixListCount == 0) {
			y = leftLinear.getChildAt(0).getTop();
		} else if (fixListCount != 0 && idx < fixListCount) {
			y = leftLinear.getChildAt(fixListCount-1).getBottom();
		} else {
			// Otherwise the bar marks an insertion after row idx, at its bottom edge.
			y = leftLinear.getChildAt(idx).getBottom();
		}

		// Converts the content offset into the scroll view's visible frame.
		y -= mScroll.getScrollY();
		if (isNormalSize) {
			// Normal screens draw the bar just above the edge; others centre it on the edge.
			y -= DRAGBARTHICK;
		} else {
			y -= (DRAGBARTHICK/2);
		}

		// The bar is hidden when its edge scrolls outside the visible area.
		if (y >= -DRAGBARTHICK && y < mScroll.getHeight()) {
			mDragBar.setVisibility(View.VISIBLE);
		} else {
			mDragBar.setVisibility(View.GONE);
		}

		// Adds the scroll view's screen top to turn the visible-frame y into the screen y that the
		// overlay uses.
		mParamsBar.y = y + getScrollViewTop();

		mWindowManager.updateViewLayout(mDragBar, mParamsBar);
	}

	/**
	 * Scrollビューの上端位置
	 * @return Scrollビューの上端のスクリーン Y 座標
	 */
	private int getScrollViewTop() {
		int[]loc = new int[2];

		// Writes the view's screen x and y into loc; only y is used.
		mScroll.getLocationOnScreen(loc);

		return loc[1];
	}

	/**
	 * 入れ替え
	 *
	 */
	private void MoveItem(int from, int to) {
		// The view is held on to so it can be added back at its new index.
		View v = leftLinear.getChildAt(from);

		leftLinear.removeViewAt(from);

		// 後ろから入れる場合、前から抜いたが下に移動するので、１つインデックスを戻す。
		if (from < to) {
			to--;
		}

		DashBoardListDto dto;
		// 固定項目の位置以前に入れようとしたときは、固定項目の直後にする
		if (fixListCount > 0 && to <= fixListCount) {
			to = fixListCount;
		}

		// dispList changes in step with leftLinear so their indexes stay aligned. With from 1 and
		// to 4, after the decrement both insert at 3; with two locked rows, a target of 1 becomes
		// 2.
		dto = dispList.get(from);
		dispList.remove(from);
		dispList.add(to, dto);

		leftLinear.addView(v, to);
	}

	/**
	 * ドラッグ＆ドロップによる並べ替えのタッチ処理
	 */
	public boolean onInterceptTouchEvent(ABVReorderScrollView v, MotionEvent ev) {
		int x, y;
		int idx;
		int ofs;

		// These coordinates are compared with child bounds minus scrollY, so they are taken as
		// lying in the scroll view's visible frame.
		x = (int)ev.getX();
		y = (int)ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Logger.d(TAG, "down x="+ ev.getX() + "y=" + ev.getY());

			// start drag start
			mStartDragIdx = -1;
			mDragging = false;

			// An empty list has nothing to drag.
			if (leftLinear.getChildCount() == 0) {
				return true;
			}

			// ドラッグハンドルの判定
			ImageButton hbtn= (ImageButton)(leftLinear.getChildAt(0)).findViewById(R.id.btnreorder);
			// Only presses at or right of the reorder handle's left edge can start a drag; the
			// first row's handle position is used for all rows.
			if (x < hbtn.getLeft()) {
				return true;
			}

			mStartDragIdx = findChildFromPos(x, y);
			// Locked rows cannot be dragged, and neither can -1 from a touch above the top, since
			// -1 is always below fixListCount.
			if (mStartDragIdx < fixListCount) {
				mStartDragIdx = -1;
				return true;
			}

			mStartDragY = y;

			View view;
			try {
				view = leftLinear.getChildAt(mStartDragIdx);
				// A snapshot of the row becomes the drag image; any failure ends tracking for this
				// gesture.
				view.setDrawingCacheEnabled(true);
				Bitmap bm = Bitmap.createBitmap(view.getDrawingCache());
				mDragImage.setImageBitmap(bm);
			} catch (Exception e) {
				return true;
			}

			// スクロールの影響を考慮して、ドラッグ開始イメージの、上端からOffset位置を保存する
			mDragImageOffset = y - (view.getTop() - mScroll.getScrollY());
			break;
		case MotionEvent.ACTION_UP:
			if (mStartDragIdx == -1) {
				return true;
			}

			// drop
			if (mDragging) {
				if (mDragBar != null) {
					mDragBar.setVisibility(View.GONE);
					mDragImage.setVisibility(View.GONE);
				}

				int idxTo;

				idxTo = findChildFromPos(x, y);
				// ドロップ先が自分なら何もしない
				if ((idxTo != mStartDragIdx && idxTo != mStartDragIdx-1)) {
					Logger.d(TAG, "from " + mStartDragIdx + " to " + (idxTo+1));
					// The dragged row is inserted after the row under the finger: starting at 3
					// and dropping on row 5 calls MoveItem(3, 6), which places it at index 5.
					MoveItem(mStartDragIdx, idxTo+1);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:

			if (mStartDragIdx == -1) {
				return true;
			}

			// ドラッグ中かどうかを、スクロールの影響を補正した後の距離で判断する
			if (!mDragging) {
				// The move only counts as a drag once it passes the touch slop.
				if (Math.abs(y - mStartDragY) > mSlop) {
					mDragging = true;
				}
			}

			if (mDragging) {
				// 上方向にスクロール
				if (y < SCRRANGE) {
					// Scroll speed grows near the top edge: at y = 10 it scrolls up (50 - 10) / 5
					// = 8 pixels, and at y = -100 the value 30 is capped at 20.
					ofs = Math.min((SCRRANGE - y) / SCRSPEEDDIV, MAXSCROLL);
					mScroll.scrollBy(0, -ofs);
				}
				// 下方向にスクロール
				if (y > (mScroll.getHeight() - SCRRANGE)) {
					// The same rule near the bottom edge: 40 pixels inside the last 50 pixels
					// scrolls down (40 - 0) / 5 = 8 pixels.
					ofs = Math.min((y - (mScroll.getHeight() - SCRRANGE)) / SCRSPEEDDIV, MAXSCROLL);
					mScroll.scrollBy(0, ofs);
				}

				idx = findChildFromPos(x, y);
				moveDragBar(idx);

				mDragImage.setVisibility(View.VISIBLE);
				// Keeps the image at the same offset under the finger that it had when the press
				// started.
				mParamImage.y = y + getScrollViewTop() - mDragImageOffset;
				mWindowManager.updateViewLayout(mDragImage, mParamImage);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture hides both overlays and drops the candidate without reordering.
			mDragBar.setVisibility(View.GONE);
			mDragImage.setVisibility(View.GONE);
			mDragging = false;
			mStartDragIdx = -1;
			return true;
		default:
			return true;
		}

		// Reached only after a DOWN that found a drag candidate, an UP, or a MOVE; every other
		// path has already returned true.
		return false;
	}

	/**
	 * 与えられた座標から、そこに配置している行のインデックスを検索する
	 * @param x:座標 X
	 * @param y:座標 Y
	 * @return 要素が配置されているときはインデックス、該当する要素がないときは最後の要素のインデックス、負座標のときは -1
	 */
	private int findChildFromPos(int x, int y) {
		// A point above the visible top returns -1.
		if (y < 0) {
			return -1;
		}

		int idx;
		int max = leftLinear.getChildCount();

		for (idx = 0; idx < max; idx++) {
			View v = leftLinear.getChildAt(idx);

			int t,b;
			// Converts each row's bounds into the visible frame so they can be compared with the
			// touch y.
			t = v.getTop() - mScroll.getScrollY();
			b = v.getBottom() - mScroll.getScrollY();
			// Each row owns the range above its top up to and including its bottom, so a y on a
			// shared edge belongs to the upper row.
			if (y > t && y <= b) {
				break;
			}
		}
		// A point below every row maps to the last row; an empty column gives -1.
		if (idx == max) {
			idx = max-1;
		}
		return idx;
	}
}
