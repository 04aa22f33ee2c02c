/*
 * Shows the menu screen, whose list holds the categories that CategoryDao returns as children of
 * id 0; tapping a row opens DashboardActivity for that category. onResume either starts a content
 * refresh (on first launch, or once the configured interval has passed) or rebuilds the list
 * straight from stored data. After a refresh, onRefreshedContent rebuilds the list on the UI
 * thread once the refresher is idle. mCategoryDtoList is shared by setCategoryList, which fills
 * it, and the row click listener, which indexes it. The button handlers open a web page dialog
 * when the network is up, open the settings screen and close this one, or start the meeting screen
 * unless a stored preference flag blocks it.
 */
package jp.ralnovio.abook.abv.ui.home.activity.custom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.CategoryDao;
import jp.ralnovio.abook.abv.bl.dto.CategoryDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVUIActivity;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.home.activity.ABookSettingActivity;
import jp.ralnovio.abook.abv.ui.home.activity.DashboardActivity;
import jp.ralnovio.abook.abv.ui.home.dialog.HtmlViewDialog;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;

/**
 * メイン画面(メニュー画面)
 *
 */
public class MainViewActivity extends ABVUIActivity {

    /** メイン画面WEBページURL */
    private static final String KOMAS_MAIN_URL = "http://portal.example/mobile/main";
    /** 掲示板表示WEBページURL */
    private static final String KOMAS_BBS_URL = "http://portal.example/mobile/notice";

    /** カテゴリー情報dtoリスト */
    private List<CategoryDto> mCategoryDtoList = null;
    /** カテゴリーリスト表示用リストビュー */
    private ListView mCategoryListView = null;

    /**
     * 画面作成処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //コンテンツビューを指定
        setContentView(R.layout.ac_komas_main);

    	//更新ボタンの表示/非表示の設定用
    	mRefreshImage = (ImageView)findViewById(R.id.menu_refresh);

    	//カテゴリーリスト表示用リストビュー設定
        mCategoryListView = (ListView)findViewById(R.id.categoryListView);
        // The clicked position indexes mCategoryDtoList directly. This only lines up because
        // setCategoryList builds the adapter from that same list in the same order, so the list
        // should be replaced only there.
        mCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
            		int position, long id) {
            	final CategoryDto dto = mCategoryDtoList.get(position);
            	Intent intent = new Intent(MainViewActivity.this, DashboardActivity.class);
            	intent.putExtra("categoryId", dto.categoryId);
            	intent.putExtra("categoryName", dto.categoryName);
        		// With FLAG_ACTIVITY_CLEAR_TOP, an existing DashboardActivity in the task is
        		// brought forward and the activities above it are cleared, instead of another copy
        		// being stacked.
        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(intent);
            }
        });
    }

    /**
     * 画面再開処理
     */
    @Override
    protected void onResume() {
        super.onResume();

        //最後のデータ再取得の日時からINTERVALが経過しているか
    	boolean isDateAfter = false;
    	// An interval of -1 turns off time-based refresh: isDateAfter stays false and only a first
    	// launch triggers a refresh. With 24, a refresh runs when contentRefresher reports more
    	// than 24 hours since the last one.
    	int intervalHours = getApplicationContext().getResources().getInteger(R.integer.content_refresh_interval);
    	if (intervalHours != -1) {
            isDateAfter = contentRefresher.isRefreshDateAfter(intervalHours);
    	}

    	//間隔時間が経過しているまたは初回起動なら再取得処理
        if (getABVUIDataCache().isFirstLaunching || isDateAfter) {
            // The list is not built here; it is filled later by onRefreshedContent when the
            // refresh reports back. Clearing the flag afterwards keeps later resumes from counting
            // as a first launch.
            dataRefresh(true);
            getABVUIDataCache().isFirstLaunching = false;
        }
        else {
        	// Without a refresh, the list is rebuilt from stored data on every resume, so category
        	// changes made on other screens still show.
        	setCategoryList();
        }
    }


    /*
     * 前画面でコンテンツデータの再取得処理が行われていたら
     * 最上位カテゴリー情報をセット
     */
    @Override
    public void onRefreshedContent(boolean success, long errorCode, Exception exception) {
    	super.onRefreshedContent(success, errorCode, exception);

        // The callback may arrive off the UI thread, so the view work is posted through
        // runOnUiThread. The isRefreshing check skips the update while a refresh is still running,
        // leaving the animation and the list for the final callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!contentRefresher.isRefreshing()) {
                	stopUpdateAnimation();
                	setCategoryList();
                }
            }
        });
    }

    /**
     * コンテンツの更新処理
     * リフレッシュボタン押下リスナ
     * @param btn ボタンのビュー
     */
    public void onClickRefresh(View btn) {
    	dataRefresh(false);
    }

    /**
     * メインページ表示ボタン、掲示板ボタン押下リスナ
     * @param view ボタンのビュー
     */
    public void onClickShowWebView(View view) {
    	// Without a connection the user only gets a toast and no dialog is created.
    	if (!ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
    		ABVToastUtil.showMakeText(this, R.string.request_network_connection, Toast.LENGTH_SHORT);
        }
    	else {
    		final HtmlViewDialog dialog;

    		if (view.getId() == R.id.mainImageView) {
    			dialog = new HtmlViewDialog(this, KOMAS_MAIN_URL);
    			dialog.setToolbarTitle(getResources().getString(R.string.app_name));
    		}
    		else if (view.getId() == R.id.bbsBtn) {
    			dialog = new HtmlViewDialog(this, KOMAS_BBS_URL);
    			dialog.setToolbarTitle(getResources().getString(R.string.bbs_title));
    		}
    		else {
    			// Any other view id leaves dialog null, so the check below shows nothing.
    			dialog = null;
    		}

    		if (dialog != null) {
    			dialog.setNormalSizeFlag(true);
    			dialog.show();
    		}
    	}

    }

    /**
     * 設定画面表示ボタン押下リスナ
     * @param view ボタンのビュー
     */
    public void onClickShowSetting(View view) {
    	Intent intent = new Intent();
		intent.setClassName(getApplicationContext().getPackageName(), ABookSettingActivity.class.getName());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
        // finish removes the menu from the back stack once settings is launched, so Back from
        // settings does not return here.
        finish();
    }

    /**
     * 会議登録者画面表示ボタン押下リスナ
     * @param view ボタンのビュー
     */
    public void onClickShowMeetingView(View view) {
    	//ユーザーアカウントでゲストと表判定がOnならmeetingActivityは表示できない
    	final SharedPreferences userPreferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // A missing key reads as false, so the meeting screen opens unless the flag was stored as
        // true, in which case a toast is shown instead.
        boolean guestOnly = userPreferences.getBoolean("gl", false);
    	if (guestOnly) {
    		ABVToastUtil.showMakeText(this, R.string.msg_only_pament_member, Toast.LENGTH_SHORT);
    	}
    	else {
        	ActivityHandlingHelper activityHandlingHelper = ActivityHandlingHelper.getInstance();
        	activityHandlingHelper.startMeetingActivity();
    	}
    }

	/**
	 * カテゴリー情報表示リスト作成
	 */
	private void setCategoryList() {
        //カテゴリーDaoクラスのインスタンス化
        final CategoryDao categoryDao = AbstractDao.getDao(CategoryDao.class);
        // The result replaces the shared list that the click listener indexes, so it must be set
        // before the new adapter is attached below.
        mCategoryDtoList = categoryDao.getCategoryChildList(0);
        ArrayList<String> categoryNames = new ArrayList<String>();
        for (CategoryDto dto : mCategoryDtoList) {
        	categoryNames.add(dto.categoryName);
        }
        // A fresh adapter is attached on each call; simple_list_item_1 shows each category name as
        // a single text row.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categoryNames) ;
        mCategoryListView.setAdapter(adapter);
	}
}
