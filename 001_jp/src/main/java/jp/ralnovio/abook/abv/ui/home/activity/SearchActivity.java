/*
 * Provides a search screen with a text box, a target choice (title, full text or memo, tag) and a
 * saved history list. Tapping a history entry fills the box; a long tap deletes that entry; a
 * confirm dialog clears all entries. onClickSearch runs the search on a worker thread, records the
 * query in history, and posts back to the UI thread to open the result screen with the results and
 * the search type. When the search fails, it shows an error dialog instead. The last query is kept
 * in the shared UI cache so that it can be restored when the screen is opened again.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.type.ContentSortingType;
import jp.ralnovio.abook.abv.bl.acms.type.SearchDivisionType;
import jp.ralnovio.abook.abv.bl.common.exception.ExceptionHandler;
import jp.ralnovio.abook.abv.bl.common.exception.SearchLogicException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.SearchHistoryDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.SearchHistoryDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVUIActivity;
import jp.ralnovio.abook.abv.ui.common.appinfo.AppDefType.SideMenuType;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.vo.ContentMyList;
import jp.ralnovio.abook.abv.ui.home.adapter.SearchListAdapter;
import jp.ralnovio.abook.abv.ui.home.helper.AbstractContentListHelper;
import jp.ralnovio.adf.net.http.HttpDownloadSimpleNotification;
import jp.ralnovio.adf.net.http.HttpDownloadState;

public class SearchActivity extends ABVUIActivity {

	private static final String TAG = "SearchActivity";
	
	// intent key
	/** 検索結果コンテンツ情報をActivityに渡すためのKEY */
	public static final String KEY_CONTENT_RESULT = "key.contentResult";
	/** 検索種別情報をActivityに渡すためのKEY */
	public static final String KEY_SEARCH_TYPE = "key.searchType";
	
	/** 0=タイトル　1=フルテキスト　2=タグ */
	private int mSearchType = 0;

	/**
	 * Shared by the history list callbacks and the worker thread in onClickSearch.
	 */
	private SearchHistoryDao searchHistoryDao = AbstractDao.getDao(SearchHistoryDao.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		Logger.d(TAG, "SearchActivity.onCreate");
		setContentView(R.layout.ac_search_view);
		
		
		// Sets up the history list and the search box before the target choice is configured.
		initABookMode();
		


		TextView tag = (TextView) findViewById(R.id.search_content_tag);
		TextView text = (TextView) findViewById(R.id.search_content_text);
		// The tag choice is shown only when this integer resource is 1. When it is hidden, the
		// text choice becomes the last button, so it takes the right-end background.
		if(1 == getRInteger(R.integer.usable_content_tag_search)) {
			tag.setVisibility(View.VISIBLE);	// タグ検索[有効]
			text.setBackgroundResource(R.drawable.radio_center);
		} else {
			tag.setVisibility(View.GONE);		// タグ検索[無効]
			text.setBackgroundResource(R.drawable.radio_right);
		}

		// This is the same memo test as in onClickSearch, where it turns the full-text choice into
		// a memo search.
		if("memo".equals(getABVUIDataCache().getMyDataSubmenu())
				&& SideMenuType.MENU_MYDATA == getABVUIDataCache().getSelectedHomeMenu()) {	// メモ
			text.setText(R.string.memo_data);						// フルテキスト => メモ
		} else {
			text.setText(R.string.content_text);					// フルテキスト
			// Location type 1 disables the full-text choice. In onClickSearch, this value is also
			// the one that passes false to the search.
			if(1 == getABVUIDataCache().getContentLocationType()){
				// フルテキストを使用不可にする。
				text.setEnabled(false);
				text.setTextColor(0xFFE0E0E0);
			}
		}

		RadioGroup group = (RadioGroup) findViewById(R.id.search_target_group);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			// Any checked id other than text or tag, meaning the title choice, maps to 0.
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.search_content_text) {
					mSearchType = 1;
				} else if(checkedId == R.id.search_content_tag) {
					mSearchType = 2;
				} else {
					mSearchType = 0;
				}
			}
		});
		
		Button btnClose = (Button) findViewById(R.id.close_search);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 検索文字列を一旦クリアにする
				getABVUIDataCache().searchText = null;
				finish();
			}
		});
		
		
		ImageButton btnSearchHelp = (ImageButton) findViewById(R.id.btn_search_help);
		btnSearchHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// Opens the help screen, passes this class as the caller, and closes the search
				// screen.
				intent.setClassName(getApplicationContext().getPackageName(), convertClassName(SearchHelpActivity.class.getName()));
				intent.putExtra("fromClassName", convertClassName(SearchActivity.class.getName()));
				startActivity(intent);
				finish();
			}
		});
	}

	private void initABookMode() {
		// 検索履歴を設定
		final ListView searchHistoryList = (ListView) findViewById(R.id.search_history_list);
		final SearchListAdapter adapter = new SearchListAdapter(getApplicationContext());
		// The adapter may show fewer entries than the full list that is returned; the clear-all
		// dialog uses the returned list.
		final List<SearchHistoryDto> searchDtoList = addSearchHistoryList(adapter);
		
		// 検索履歴が0件の場合は「検索文字列はありません」を表示する
		searchHistoryList.setEmptyView(findViewById(R.id.no_data_layout));
		
		searchHistoryList.setAdapter(adapter);
		
		final EditText searchText = (EditText) findViewById(R.id.search_text);
		
		// 「キーボードの「検索」で検索と同じ動作をするようにする」
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// Handles only key events whose code is Enter. The search runs on ACTION_UP, but the
			// down event also returns true so that it is consumed. A null event, as some editor
			// actions send, returns false.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							onClickSearch(v);
						}
						return true;
					}
				}
				return false;
			}
		});
		
		//  前回の検索文字列を設定
		String searchTextStr = getABVUIDataCache().searchText;
		if(searchTextStr != null) {
			searchText.setText(searchTextStr);
			// Places the cursor after the restored text.
			searchText.setSelection(searchTextStr.length());
		}

		// 選択されたテキストを検索文字列の入力フィールドにセットする。
		searchHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Adapter items are the history strings themselves.
				String str = (String) searchHistoryList.getItemAtPosition(position);
				searchText.setText(str);
				searchText.setSelection(str.length());
			}
		});

		// 選択された検索履歴を削除する。
		searchHistoryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Logger.d(TAG, "search setOnItemLongClickListener");
				// Deletes the entry from the database and from the adapter. Returning true keeps
				// the ordinary click listener from also firing.
				String searchTextStr = (String) searchHistoryList.getItemAtPosition(position);
				searchHistoryDao.deleteSearchHistory(searchTextStr);
				adapter.remove(searchTextStr);
				adapter.notifyDataSetChanged();
				return true;
			}
		});
		
		// 検索文字列全削除ボタン
		findViewById(R.id.btn_search_history_clear).setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v){
					ABookAlertDialog alert = AlertDialogUtil.createAlertDialog(
							SearchActivity.this, R.string.search_history);
					alert.setMessage(R.string.search_history_clear_message);
					alert.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Removes by text every entry loaded when the screen opened,
									// including any entries the adapter never showed, then empties
									// the table.
									for (SearchHistoryDto dto : searchDtoList) {
										adapter.remove(dto.searchText);
									}
									searchHistoryDao.deleteAllSearchHistory();
									adapter.notifyDataSetChanged();
								}
							});
					alert.setNegativeButton(R.string.cancel, null);
					alert.show();
				}
			}
		);
	}


	/**
	 * Adds history strings to the adapter in DAO order. When isNormalSize() is false, at most the
	 * first 5 are added. For example, 8 stored entries on a non-normal size show 5, and all 8 are
	 * returned.
	 */
	private List<SearchHistoryDto> addSearchHistoryList(SearchListAdapter adapter) {
		
		List<SearchHistoryDto> searchDtoList = searchHistoryDao.getSearchHistoryDtoList();
		int searchDtoListSize = searchDtoList.size();
		if ( searchDtoListSize > 0 ) {
			for ( int i = 0; i < searchDtoListSize  && (isNormalSize() || i < 5); i++) {
				
				// 検索履歴一覧設定
				adapter.add(searchDtoList.get(i).searchText);
			}
		}
		return searchDtoList;
	}
	
	@Override
	public void finish() {
		super.finish();
		Logger.d(TAG, "finish");
	}
	
	/**
	 * DBからコンテンツ情報リストを取得します。<br>
	 * @return コンテンツ情報リスト
	 */
	private List<ContentDto> getContentList() {
		return contentDao.getAllContents();
	}

	@Override
	public void onDownloadedContentDetail(
			final HttpDownloadSimpleNotification notification) {
		if (notification.getDownloadState() == HttpDownloadState.failed) {
			handler.post(new Runnable() {
				public void run() {
					closeProgressPopup();
					if(ExceptionHandler.isNoSpaceLeftOnDeviceIOException(notification.getError())) {
						handleErrorMessageToast(ErrorCode.STORAGE_ERROR);
					} else {
						handleErrorMessageToast(ErrorCode.L120);
					}
				}
			});
		} else {
			contentDetailActivityMove(((Long)notification.getCustomInformation()).longValue(), SearchActivity.class.getName());
		}
	}
	
	/**
	 * Written by the search worker thread and read in its finally block and in the posted UI
	 * runnables.
	 */
	private ArrayList<ContentDto> contentDtoList;
	private int searchErrorCode;
	private boolean searchErrorFlag;
	
	/**
	 * The typed text is saved to the cache even when it is empty, so an empty query clears the
	 * restored text. An empty query then returns without searching.
	 */
	public void onClickSearch(View view) {
		Logger.d(TAG, "onClickSearch");
		final EditText searchText = (EditText) findViewById(R.id.search_text);
		final String searchTextStr = searchText.getText().toString();
		getABVUIDataCache().searchText = searchTextStr;
		if (searchTextStr.length() <= 0) {
			return;
		}
		
		// 「処理中です。しばらくお待ちください」ポップアップを表示
		showProgressPopup();
		//検索処理
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Reset on each run so that an earlier failure does not carry over into this
					// one.
					searchErrorFlag = false;
					searchErrorCode = 0;
					final int logicId = getABVUIDataCache().getContentLocationType();
					final String[] contentTypes = AbstractContentListHelper.convertContentType(getABVUIDataCache().getContentTypes());
					
					SearchDivisionType divisionType;
						
					// 0=タイトル　1=フルテキスト　2=タグ
					switch (mSearchType) {
						case 1:
							if ("memo".equals(getABVUIDataCache().getMyDataSubmenu())
									&& SideMenuType.MENU_MYDATA == getABVUIDataCache().getSelectedHomeMenu()) {
								// フルテキスト検索 => メモ検索
								divisionType = SearchDivisionType.Memo; 
							}
							else {
								divisionType = SearchDivisionType.FullText; 
							}
							break;
						case 2:
							divisionType = SearchDivisionType.Tag; 
							break;
						case 0:
						default:
							divisionType = SearchDivisionType.Title; 
							break;
					}
					
					// Location type 1 passes false, 2 passes true, and any other value passes null
					// as the first argument. Every case sorts by content name using
					// getSortDirection(0).
					switch (logicId) {
						case 1:
							contentDtoList = contentLogic.getSearchResultContentList(false, 
									searchTextStr, divisionType, ContentSortingType.ContentName, 
									AbstractContentListHelper.getSortDirection(0), 
									ContentMyList.searchFlg, contentTypes);
							break;
						case 2:
							contentDtoList = contentLogic.getSearchResultContentList(true, 
									searchTextStr, divisionType, ContentSortingType.ContentName, 
									AbstractContentListHelper.getSortDirection(0), 
									ContentMyList.searchFlg, contentTypes);
							break;
						default:
							contentDtoList = contentLogic.getSearchResultContentList(null, 
									searchTextStr, divisionType, ContentSortingType.ContentName, 
									AbstractContentListHelper.getSortDirection(0), 
									ContentMyList.searchFlg, contentTypes);
							break;
					}
					
					// 検索履歴を登録
					SearchHistoryDto dto = new SearchHistoryDto();
					dto.searchText = searchTextStr; 
					dto.insertDate = new Date(System.currentTimeMillis());
					searchHistoryDao.insertUpdateSearchHistory(dto);
					
					// Views and activity changes must run on the UI thread, so the result screen
					// is started through the handler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							closeProgressPopup();
							//--------------------------
							// 検索結果表示
							//--------------------------
							Intent intent = new Intent();
							intent.setClassName(getApplicationContext().getPackageName(), 
									convertClassName(SearchResultActivity.class.getName()));
							intent.putExtra(KEY_SEARCH_TYPE, mSearchType);
							intent.putExtra(KEY_CONTENT_RESULT, contentDtoList);
							intent.putExtra("fromClassName", convertClassName(SearchActivity.class.getName()));
							startActivity(intent);
							finish();
						}
					});
				} catch(SearchLogicException e) {
					Logger.e(TAG, "onClickSearch SearchLogicException : "+e.getErrorCode());
					searchErrorFlag = true;
					searchErrorCode = e.getErrorCode();
				} catch(Exception e) {
					// デバッグ用のメッセージ
					Logger.e(TAG, "onClickSearch Exception : "+e);
					searchErrorFlag = true;
				} finally {
					// For example, code 3 shows search_error3, while code 0 or 7 shows ERROR.
					if(searchErrorFlag) {
						int errMes;
						switch (searchErrorCode) {
							case 1:
								errMes = R.string.search_error1;
								break;
							case 2:
								errMes = R.string.search_error2;
								break;
							case 3:
								errMes = R.string.search_error3;
								break;
							case 4:
								errMes = R.string.search_error4;
								break;
							default:
								errMes = R.string.ERROR;
								break;
						}
						final int errorResId = errMes;
						handler.post(new Runnable() {
							@Override
							public void run() {
								closeProgressPopup();
								
								ABookAlertDialog alertDialog = 
										AlertDialogUtil.createAlertDialog(
												SearchActivity.this,
												R.string.search,
												errorResId);
								alertDialog.setPositiveButton(R.string.ok, null);
								showAlertDialog(alertDialog);
							}
						});
					}
				}
			}
		});
		thread.start();
	}

}
