/*
 * Builds and shows a dashboard of content boards. Board settings come from DashboardLogic and are
 * merged with two SharedPreferences stores, "dashboard" and "spareboard". Boards whose genre,
 * group or my-folder no longer exists are then pruned, and the result is saved back. setBoardList
 * draws either a list of all boards (normal mode) or one board's content as a grid (full mode),
 * choosing by two static fields that every instance shares. onConfigurationChanged serves as the
 * redraw entry point, and refresh and zip-download callbacks redraw on the UI thread. For the
 * KOMAS product code the screen opens straight into full mode for a category passed in the intent.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVProductCode;
import jp.ralnovio.abook.abv.bl.common.exception.ExceptionHandler;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.CategoryDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.download.ContentZipDownloadNotification;
import jp.ralnovio.abook.abv.bl.dto.CategoryDto;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.DashBoardListDto;
import jp.ralnovio.abook.abv.bl.dto.DashboardDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.DashboardLogic;
import jp.ralnovio.abook.abv.bl.logic.UnAuthorizedContentLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVUIActivity;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.home.activity.custom.MainViewActivity;
import jp.ralnovio.abook.abv.ui.home.adapter.DashboardFullModeAdapter;
import jp.ralnovio.abook.abv.ui.home.adapter.DashboardNormalModeAdapter;
import jp.ralnovio.abook.abv.ui.home.helper.DashBoardContentListHelper;
import jp.ralnovio.adf.net.http.HttpDownloadSimpleNotification;
import jp.ralnovio.adf.net.http.HttpDownloadState;

/**
 * ダッシュボード
 */
public class DashboardActivity extends ABVUIActivity {
    /**
     * Request code for launching DashSpareboard; onActivityResult matches on it to know when to
     * rebuild the boards.
     */
    private static final int SPARE_REQUEST_CODE = 123;
    private static final String TAG = "DashBoardActivity";
	/**
	 * Static, so the mode and the selected board are shared by all instances and outlive any one
	 * of them. setBoardList reads both, so the selected board must be non-null whenever the flag
	 * is true.
	 */
	private static boolean sFullModeFlag =false;
	private static DashBoardListDto sSelectedFullListDto;

	/**
	 * Raw board settings as DashboardLogic returns them; null means none could be read, and
	 * createUI then falls back to the saved list.
	 */
	private ArrayList<DashboardDto> mCmsList;
	private DashboardLogic dashBoardLogic = AbstractLogic.getLogic(DashboardLogic.class);
	private ContentDao mContentDao = AbstractDao.getDao(ContentDao.class);
	/**
	 * Boards actually shown, in the order they were added: CMS entries in comparator order first,
	 * then entries carried over from the saved store.
	 */
	private ArrayList<DashBoardListDto> mDashBoardList = null;
	private DashBoardContentListHelper mDashBoardContentListHelper;
	private LinearLayout mLinearList;
	/**
	 * Grid column count, re-read from the content_grid_size resource on every setBoardList call.
	 */
	private int mViewCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_dashboard_main);


		mRefreshImage = (ImageView)findViewById(R.id.image_refresh);

		// createUI ends by calling onConfigurationChanged, so the board list is drawn once here;
		// for KOMAS it is drawn again just below in full mode.
		createUI();

        // For KOMAS the screen shows a single genre: its name comes from the "categoryName" extra
        // and its id from "categoryId", which defaults to 0 when absent.
        if(ABVEnvironment.getInstance().productCode == ABVProductCode.KOMAS){
            // ReadERの場合

            // 編集ボタン非表示
            findViewById(R.id.btn_edit).setVisibility(View.GONE);
            // ReadER用戻るボタンに変更
            ImageButton exitButton = (ImageButton)findViewById(R.id.btn_exit);
            exitButton.setBackgroundResource(R.drawable.btn_home2);
            // ジャンルタイトルの表示
            Intent intent = getIntent();
            TextView topText = (TextView)findViewById(R.id.txt_dashboard_title);
            topText.setText(intent.getStringExtra("categoryName"));

            // 表示設定
            DashBoardListDto dto = new DashBoardListDto();
            dto.item = "genre";
            dto.listId = intent.getIntExtra("categoryId", 0);
            sSelectedFullListDto = dto;
	        sFullModeFlag = true;
	        // Called directly rather than through onConfigurationChanged, so this redraw shows no
	        // progress popup.
	        setBoardList();
	    }
	}

    @Override
    protected void onResume() {
        super.onResume();

        // 更新アニメーション
        if(ABVEnvironment.getInstance().productCode != ABVProductCode.KOMAS){//Readerの場合、コンテンツ更新ボタンは非表示にする
	        // A refresh may already be running when the activity resumes; the animation is
	        // restarted and this activity registers so onRefreshedContent reaches it.
	        if(contentRefresher.isRefreshing()){
	        	startUpdateAnimation();
	        	contentRefresher.setContentDownloadListener(this);
	        }else{
	                stopUpdateAnimation();
	        }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters so refresh callbacks stop reaching a stopped activity; onResume registers
        // again only if a refresh is still running.
        contentRefresher.setContentDownloadListener(null);
    }

	/**
	 * Rebuilds mDashBoardList from scratch each time, then saves, prunes and redraws it. Runs from
	 * onCreate and again whenever DashSpareboard returns RESULT_OK.
	 */
	private void createUI(){

		mDashBoardContentListHelper = new DashBoardContentListHelper();

		// CMSからボードリストの設定値取得
		mCmsList = dashBoardLogic.getDashboard();
		mDashBoardList = new ArrayList<DashBoardListDto>();

        Logger.d(TAG,"CMS 리스트 : "+mCmsList);

		// After a null first read, settings are fetched once (reader preset or CMS) and read
		// again. A NetworkDisconnectedException is ignored silently, and any other exception only
		// shows a toast; the second read runs either way.
		if(mCmsList == null) {
			// CMSから設定値取得できていない場合
			try{
			    if(ABVEnvironment.getInstance().isReader) {
                    // CMSからダッシュボードリストの設定値が取得できなくても、読み取りモードの場合、ダッシュボードリストを設定する
                    dashBoardLogic.setReaderDashboard(getRStringArray(R.array.reader_dashboard_preset));
                }
			    else {
			    	dashBoardLogic.setDashboard();
	            }
			}catch (NetworkDisconnectedException n) {
				// ネットワークにつながっていない場合は何もしなくていい
				// 前回までに保存されたダッシュボードリストを自動的に使う
			}catch (Exception e) {
			    // ネットワークにつなっがてるが、CMSのエラーの場合はエラーメッセージ
                Logger.e(TAG, "setDashboard failed.", e);
				ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT);
			}
			mCmsList = dashBoardLogic.getDashboard();
			Logger.d(TAG,"CMS 리스트 : "+mCmsList);
		}

		// Still null after the retry, so the last saved dashboard list is used without any CMS
		// filtering.
		if(mCmsList == null){
			//全てのWeb通信エラーでダッシュボードの取得ができなかった場合、前回で利用したダッシュボードリストを使う
			offlineAddBoardList();
		}else{
			// CMSから値の取得に成功したらそれを基にリストを作成し、他のタイムラグダッシュボードリストに入っていたら消し、データの整合性を取る
			initDashboard();
		}

		// ウィジットの値を更新する
		sendBroadcastWidget("jp.ralnovio.abook.abv.launcher.android.ABVAppWidgetProvider.SETTING");

		// Listeners are set again on each createUI call; setOnClickListener replaces the earlier
		// one, so handlers do not pile up.
		setButtonEvent();

		//ダッシュボードに存在するが、ダウンロードしたコンテンツが存在しない場合ダッシュボードから削除する
		checkRemoveOtherList();

		// Must be assigned before the onConfigurationChanged call below, because setBoardList adds
		// the full-mode view to this layout.
		mLinearList= (LinearLayout)findViewById(R.id.linear_full_mode);

		// Uses the system Resources configuration, not the activity's own, since the call is only
		// used here to trigger a redraw.
		Configuration config = Resources.getSystem().getConfiguration();
		onConfigurationChanged(config);
	}




	/**
	 * CMSから取得した値を基に、アプリ内部の持つダッシュボードリストを変更
	 * <p>
	 * 1 CMSに保存されているダッシュボードリストと時間差ダッシュボードリストを元に、リストを訂正
	 * 2 CMSに保存されているダッシュボードリストを保存
	 */
	private void initDashboard() {
		// Both stores use the same layout: "total" holds the count, and boardListId, boardListName
		// and boardListItem followed by an index 0..total-1 hold the entries.
		SharedPreferences sharedPre =
		getSharedPreferences("dashboard", MODE_PRIVATE);
		SharedPreferences sharedSparePre =
		getSharedPreferences("spareboard", MODE_PRIVATE);

		int total = sharedPre.getInt("total",0);
		int spareTotal = sharedSparePre.getInt("total",0);
		// Sorting puts status-2 entries first by dispOrder, so they lead mDashBoardList in display
		// order.
		Collections.sort(mCmsList,new DashbaordListCompare());

		// Status-2 entries are always added. Other entries are added only if their type is not
		// genre, group or myfolder and appears in neither store. For example, a non-status-2 entry
		// of type "X" that is already in spareboard is skipped; if it is in no store, it is added
		// with listName "X".
		for(DashboardDto dto:mCmsList){
			if(dto.status==2){
				DashBoardListDto ldto = new DashBoardListDto();
				// A genre_specify entry takes its name from the local category; if that category
				// is not found locally, the entry is dropped.
				if(dto.type.equals("genre_specify")){

					CategoryDao dao = AbstractDao.getDao(CategoryDao.class);
					CategoryDto catDto = dao.getCategory(dto.genreId);
					if(catDto!=null){
						ldto.item = dto.type;
						ldto.listName = catDto.categoryName;
						ldto.listId = dto.genreId;
						mDashBoardList.add(ldto);
					}
				}else{
					ldto.item = dto.type;
					ldto.listName = dto.type;
					mDashBoardList.add(ldto);
				}
			}else{

				if(!dto.type.equals("genre") && !dto.type.equals("group") && !dto.type.equals("myfolder")){
					boolean hasItem = false;
					for(int i=0; i<spareTotal; i++){
						String item = sharedSparePre.getString("boardListItem"+i, null);
						if(dto.type.equals(item)){
							hasItem = true;
							break;
						}
					}
					if(!hasItem){
						for(int i=0; i<total; i++){
							String item = sharedPre.getString("boardListItem"+i, null);
							if(dto.type.equals(item)){
								hasItem = true;
								break;
							}
						}
						if(!hasItem){
		    			    DashBoardListDto ldto = new DashBoardListDto();
						    ldto.item = dto.type;
						    ldto.listName = dto.type;
						    mDashBoardList.add(ldto);

						}
					}
				}
			}
		}

		// Must run before the clear below, because addBoardList reads the old "dashboard" store to
		// carry over saved entries.
		addBoardList();

		// Rewrites the whole store; clear removes stale high indices. For example, 5 saved entries
		// cut to 3 leaves no leftover keys for indices 3 and 4.
		SharedPreferences.Editor ed=sharedPre.edit();
		ed.clear();
		ed.putInt("total", mDashBoardList.size());
		for(int i = 0; i < mDashBoardList.size(); i++){
			ed.putInt("boardListId"+i, mDashBoardList.get(i).listId);
			ed.putString("boardListName"+i, mDashBoardList.get(i).listName);
			ed.putString("boardListItem"+i, mDashBoardList.get(i).item);
		}
		ed.commit();
	}




	/**
	 * アプリ内ダッシュボードリストに新しいデータを登録
	 */
	private void addBoardList() {

		// Appends a saved entry only if it is not already in the list and the helper finds a CMS
		// entry matching a DashboardDto whose only field set is type = the saved item.
		SharedPreferences sharedPre =getSharedPreferences("dashboard", MODE_PRIVATE);
		int total = sharedPre.getInt("total",0);
        for(int i=0; i<total; i++){
			DashBoardListDto ldto = new DashBoardListDto();
			ldto.listId = sharedPre.getInt("boardListId"+i, 0);
			ldto.listName = sharedPre.getString("boardListName"+i, null);
			ldto.item = sharedPre.getString("boardListItem"+i, null);
			if(!DashBoardContentListHelper.listContainsDashBoardListDto(mDashBoardList, ldto)){
				DashboardDto dto = new DashboardDto();
				dto.type = ldto.item;
				if(mCmsList != null && DashBoardContentListHelper.listContainsDashBoardDto(mCmsList, dto)){
					mDashBoardList.add(ldto);
				}
			}
		}

		// Rewrites spareboard to keep only entries the helper does not find among the shown
		// boards, so a board moved onto the dashboard leaves the spare store.
		SharedPreferences sparePre =getSharedPreferences("spareboard", MODE_PRIVATE);
		int sparetotal = sparePre.getInt("total",0);

		ArrayList<DashBoardListDto> mSpareDashBoardList =new ArrayList<DashBoardListDto>();

		for(int i=0; i < sparetotal; i++){
			DashBoardListDto ldto = new DashBoardListDto();
			ldto.listId = sparePre.getInt("boardListId"+i, 0);
			ldto.listName = sparePre.getString("boardListName"+i, null);
			ldto.item = sparePre.getString("boardListItem"+i, null);

			if(!DashBoardContentListHelper.listContainsDashBoardListDto(mDashBoardList, ldto)){
				mSpareDashBoardList.add(ldto);
			}
		}

		SharedPreferences.Editor ed=sparePre.edit();
		ed.clear();
		ed.putInt("total", mSpareDashBoardList.size());
		for(int i = 0; i < mSpareDashBoardList.size(); i++){
			ed.putInt("boardListId"+i, mSpareDashBoardList.get(i).listId);
			ed.putString("boardListName"+i, mSpareDashBoardList.get(i).listName);
			ed.putString("boardListItem"+i, mSpareDashBoardList.get(i).item);
		}
		ed.commit();

	}




    /**
     * Offline path: saved entries are appended in stored order with no CMS check; entries the
     * helper reports as already present are skipped, so repeats within the store are dropped.
     */
    private void offlineAddBoardList() {
		SharedPreferences sharedPre =getSharedPreferences("dashboard", MODE_PRIVATE);
		int total = sharedPre.getInt("total",0);
        for(int i=0; i<total; i++){
			DashBoardListDto ldto = new DashBoardListDto();
			ldto.listId = sharedPre.getInt("boardListId"+i, 0);
			ldto.listName = sharedPre.getString("boardListName"+i, null);
			ldto.item = sharedPre.getString("boardListItem"+i, null);
			if(!DashBoardContentListHelper.listContainsDashBoardListDto(mDashBoardList, ldto)){
				DashboardDto dto = new DashboardDto();
				dto.type = ldto.item;
				mDashBoardList.add(ldto);
			}
		}
    }

    /**
     * ダッシュボードに存在するが、ダウンロードしたコンテンツが存在しない場合ダッシュボードから削除する。
     * ダッシュボードリストが変更された場合、変更後のダッシュボードリストを保存する。
     */
    private void checkRemoveOtherList(){
    	// Iterates over a copy so that removing from mDashBoardList inside the loop does not break
    	// iteration.
    	List<DashBoardListDto> compareList = new ArrayList<DashBoardListDto>(mDashBoardList);
		for(DashBoardListDto dto : compareList){
			boolean isExist = false;
			if(dto.item.equals("genre")){
				isExist=mContentDao.isExistCategory(dto.listId);
			}else if(dto.item.equals("group")){
				isExist=mContentDao.isExistGroup(dto.listId);
			}else if(dto.item.equals("myfolder")){
				isExist=mContentDao.isExistMyFolder(dto.listId);
			}else{
				// Entries of any other item type are kept without an existence check.
				continue;
			}

			if(!isExist){
				mDashBoardList.remove(dto);
			}
		}

		// The sizes differ only when something was removed, so the store is rewritten only then.
		if(compareList.size()!=mDashBoardList.size() ){
			SharedPreferences preference = getSharedPreferences("dashboard", MODE_PRIVATE);
			SharedPreferences.Editor ed=preference.edit();
			ed.clear();
			ed.putInt("total", mDashBoardList.size());
			for(int i = 0; i < mDashBoardList.size(); i++){
				ed.putInt("boardListId"+i, mDashBoardList.get(i).listId);
				ed.putString("boardListName"+i, mDashBoardList.get(i).listName);
				ed.putString("boardListItem"+i, mDashBoardList.get(i).item);
			}
			ed.commit();
		}
    }

    /**
     * ボタンイベントを設定する
     */
    private void setButtonEvent() {
    	ImageButton homeButton = (ImageButton)findViewById(R.id.btn_exit);
        homeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View pView) {
				backToHome();
			}
		});

		ImageButton btnEdit = (ImageButton)findViewById(R.id.btn_edit);
		btnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View pView) {
				Intent intent = new Intent(getApplicationContext(), DashSpareboard.class);
				// Started for a result so that onActivityResult can rebuild the boards when the
				// spare board screen returns RESULT_OK.
				startActivityForResult(intent, SPARE_REQUEST_CODE);
			}
		});

    }

	/**
	 * HOMEボタンが押された際に行う処理
	 */
	private void backToHome(){
		// Readerの場合、処理を分岐
		Intent intent;
		if(ABVEnvironment.getInstance().productCode == ABVProductCode.KOMAS){
			intent = new Intent(getApplicationContext(), MainViewActivity.class);
			// Resets the shared full-mode flag so it does not carry into a later instance of this
			// activity.
			sFullModeFlag = false;
		}else{
			intent = new Intent(getApplicationContext(), HomeUIActivity.class);
		}

		// If the target activity is already in the task, the activities above it are closed;
		// finish below then ends this one as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// 時間差ダッシュボード設定画面からの通信
		if (requestCode == SPARE_REQUEST_CODE && resultCode == RESULT_OK) {
			// Any other request code or result leaves the current boards unchanged.
			createUI();
		}
	}


    /**
     * Public so that callbacks can redraw. Full mode inflates one render holding a grid of the
     * selected board's content and hides the list; normal mode binds all boards to the list and
     * hides the full-mode layout.
     */
    public void setBoardList() {
        // Removes the earlier full-mode render so repeated redraws do not stack views.
        if(mLinearList!=null && mLinearList.getChildCount()>0)mLinearList.removeAllViews();

        mViewCount = getRInteger(R.integer.content_grid_size);

        ListView normalMode = (ListView)findViewById(R.id.lv_normal_mode);
        LinearLayout fullMode = (LinearLayout)findViewById(R.id.linear_full_mode);
        if(sFullModeFlag){
			Logger.d("setBoardList:id="+sSelectedFullListDto.listId);
			List<ContentDto> mContentDtoList = mDashBoardContentListHelper.getContentList(sSelectedFullListDto);

		    // When the see_mode boolean resource is true, the shown list is replaced by what
		    // UnAuthorizedContentLogic.hashContentList returns.
		    if(getRBoolean(R.bool.see_mode)){
                UnAuthorizedContentLogic lg = new UnAuthorizedContentLogic();
                mContentDtoList =lg.hashContentList(mContentDtoList);
            }

            View boardRender = getLayoutInflater().inflate(R.layout.dashboard_list_fullmode_render, null);
            if(ABVEnvironment.getInstance().productCode == ABVProductCode.KOMAS){
            	boardRender.findViewById(R.id.dashBoardTitleBar).setVisibility(View.GONE);
            }
            GridView gridView = (GridView) boardRender.findViewById(R.id.gv_board_child_list);

            TextView text = (TextView) boardRender.findViewById(R.id.txt_board_group_title);
            text.setText(DashBoardContentListHelper.convertListTitle(getApplicationContext(), sSelectedFullListDto));

            ImageButton btnMode = (ImageButton) boardRender.findViewById(R.id.btn_mode_change);
            // Leaves full mode: clears both static fields and redraws through
            // onConfigurationChanged, which brings back the normal list.
            btnMode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					 sFullModeFlag=false;
					 sSelectedFullListDto=null;
					 onConfigurationChanged(Resources.getSystem().getConfiguration());
				}
			});

            gridView.setAdapter(new DashboardFullModeAdapter(this, mContentDtoList,new DashboardNormalModeAdapter.DashboardAdapterListener() {

				@Override
				public void onThumbnailClick(ContentDto pContentDto,BaseAdapter adapter) {
					// The flag is cleared on the DTO and the adapter is refreshed before
					// navigating, so the grid reflects the change on return.
					pContentDto.newFlg = false;
					adapter.notifyDataSetChanged();
					onContentThumbnailClick(pContentDto);

				}

				// Left empty because the grid in full mode has nothing to expand into.
				@Override
				public void onFullBottunClick(DashBoardListDto pDto) {

				}
			}));
            gridView.setNumColumns(mViewCount);
            mLinearList.addView(boardRender);

            normalMode.setVisibility(View.GONE);
            fullMode.setVisibility(View.VISIBLE);

		}else{


        // Each normal-mode redraw resets lastViewPage to 0 on every board before the adapter is
        // built.
        for(DashBoardListDto d :mDashBoardList){
    		d.lastViewPage=0;
		}

    	DashboardNormalModeAdapter adapter = new DashboardNormalModeAdapter(DashboardActivity.this, mDashBoardList, new DashboardNormalModeAdapter.DashboardAdapterListener() {
			@Override
			public void onThumbnailClick(ContentDto pContentDto,BaseAdapter adapter) {
				pContentDto.newFlg = false;
				adapter.notifyDataSetChanged();
				onContentThumbnailClick(pContentDto);
			}

			@Override
			public void onFullBottunClick(DashBoardListDto pDto) {
				changeFullMode(pDto);
			}
    	});
        normalMode.setAdapter(adapter);

		normalMode.setVisibility(View.VISIBLE);
		fullMode.setVisibility(View.GONE);
		}
	}


    /**
     * Sets both static fields together, which setBoardList relies on, then redraws.
     */
    private void changeFullMode(DashBoardListDto dto) {
    	sFullModeFlag =true;
    	sSelectedFullListDto=dto;
		Configuration config = Resources.getSystem().getConfiguration();
		onConfigurationChanged(config);
	}


	/**
	 * A downloaded, non-updated item opens in the viewer, except for KOMAS; otherwise
	 * streaming-only items stream and everything else opens the detail screen. For example,
	 * downloaded with updatedFlg true goes to detail unless it is streaming-only.
	 */
	private void onContentThumbnailClick(ContentDto pContentDto) {
        // コンテンツFlg取得
        if (pContentDto.downloadedFlg && !pContentDto.updatedFlg &&
        		(ABVEnvironment.getInstance().productCode != ABVProductCode.KOMAS)) {
            // コンテンツ閲覧
            startContentViewActivity(pContentDto.contentId);

        }else if(isStreamingOnly(pContentDto)){
    		startStreamingActivity(pContentDto.contentId);

       }else {
            // コンテンツ詳細
            contentDetailActivityMove(pContentDto.contentId, DashboardActivity.class.getName());
        }
    }

    @Override
    public void onDownloadedContentDetail(HttpDownloadSimpleNotification noti) {
    	// On failure a storage-full IO error maps to STORAGE_ERROR and any other error to L120;
    	// the work is posted through the inherited handler.
    	if(noti.getDownloadState() == HttpDownloadState.failed){
    		handler.post(new Runnable() {

				@Override
				public void run() {
					closeProgressPopup();
					if(ExceptionHandler.isNoSpaceLeftOnDeviceIOException(noti.getError())){
    					handleErrorMessageToast(ErrorCode.STORAGE_ERROR);
    				}else{
    					handleErrorMessageToast(ErrorCode.L120);
    				}
				}
			});

    	}else{
    		// On success the notification's custom information is expected to be the Long content
    		// id.
    		contentDetailActivityMove((Long) noti.getCustomInformation(), DashboardActivity.class.getName());
    	}
    }


    @Override
	public void onDownloadingContentZip(
			ContentZipDownloadNotification notification) {
		super.onDownloadingContentZip(notification);

		// Only a succeeded download redraws; runOnUiThread keeps the view work on the UI thread
		// whatever thread delivers the notification.
		if(notification.getDownloadStatus() == DownloadStatusType.Succeeded){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setBoardList();
				}
			});
		}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called both by the system and as this screen's redraw entry; the popup spans a
        // synchronous setBoardList.
        showProgressPopup();
        setBoardList();
        closeProgressPopup();
    }


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
            Logger.d(TAG, "KeyEvent.KEYCODE_BACK");

            // backToHome already finishes the activity, and the event is still passed to super.
            backToHome();
        }

		return super.onKeyUp(keyCode, event);
	}

    // DashboardMenu選択状態解除。
    @Override
    public void finish() {
        // Runs on every finish, including the one in backToHome, so the dashboard menu is always
        // marked unselected on leaving.
        getABVUIDataCache().saveSelectedDashboardMenu(false);
        super.finish();
    }

	@Override
    public void onRefreshedContent(boolean isRefreshed, long pTotalByte, Exception e) {
		Logger.d(TAG, "onRefreshedConten:%s", isRefreshed);
		super.onRefreshedContent(isRefreshed, pTotalByte, e);
		// The callback can arrive while refreshing continues; the animation is stopped and the
		// boards redrawn only once it has finished.
		if(!contentRefresher.isRefreshing()){
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					stopUpdateAnimation();
					setBoardList();
				}
			});
		}
	}

    @Override
    protected void startUpdateAnimation(){
    	super.startUpdateAnimation();
    	// In reader mode the refresh image stays hidden even while the animation runs.
    	if(ABVEnvironment.getInstance().isReader){
	    	findViewById(R.id.image_refresh).setVisibility(View.GONE);
    	}else{
    		findViewById(R.id.image_refresh).setVisibility(View.VISIBLE);
    	}
    }

    @Override
    protected void stopUpdateAnimation(){
        super.stopUpdateAnimation();
        findViewById(R.id.image_refresh).setVisibility(View.GONE);
    }

    /**
     * ダッシュボードリストの並び順のコンパレータ
     */
    static class DashbaordListCompare implements Comparator<DashboardDto> {
        @Override
        public int compare(DashboardDto lhs, DashboardDto rhs) {
        	if(lhs.status==2&&rhs.status!=2){
            	return -1;
            }
        	if(lhs.status!=2&&rhs.status==2){
            	return 1;
            }
        	// Reaching here, both sides are either status 2 or not; two non-status-2 entries are
        	// equal.
        	if(lhs.status!=2)return 0;
            return lhs.dispOrder > rhs.dispOrder ? 1 : (lhs.dispOrder < rhs.dispOrder ? -1 : 0);
        }
    }
}
