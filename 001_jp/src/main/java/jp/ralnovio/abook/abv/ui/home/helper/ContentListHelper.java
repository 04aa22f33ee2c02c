/*
 * Builds and maintains the home screen's content collection in one of three layouts (thumbnail
 * grid, panel grid or list), chosen by the view mode in the UI data cache. Each layout builder
 * loads and filters content through filterContentList, which fills the shared listContent, then
 * wires a new adapter whose callbacks forward taps to the HomeUIActivity. The adapter built last
 * is kept in mAdapter, so refreshList, download notifications, edit mode and check operations act
 * on whatever layout getContentList produced most recently. Checking items recomputes four flags
 * and reports them to the checked-content listener. Download notifications update matching entries
 * in place and sometimes trigger a full reload.
 */
package jp.ralnovio.abook.abv.ui.home.helper;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.type.DeliveryType;
import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.ExceptionHandler;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.download.ContentZipDownloadNotification;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.logic.UnAuthorizedContentLogic;
import jp.ralnovio.abook.abv.cl.helper.PreferenceHelper;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.adapter.AbstractContentListAdapter;
import jp.ralnovio.abook.abv.ui.home.adapter.ContentListAdapter;
import jp.ralnovio.abook.abv.ui.home.adapter.ContentPanelAdapter;
import jp.ralnovio.abook.abv.ui.home.adapter.ContentThumbnailAdapter;
import jp.ralnovio.abook.abv.ui.home.library.HeaderGridView;
import jp.ralnovio.abook.abv.ui.home.library.PullToShowMenuGridView;
import jp.ralnovio.abook.abv.ui.home.library.PullToShowMenuListView;
import jp.ralnovio.adf.util.StringUtil;

/**
 * Subclasses decide only which contents are loaded; filtering, view building, download display and
 * check handling are shared here.
 */
public abstract class ContentListHelper extends AbstractContentListHelper {
	
	private static final String TAG = "ContentListHelper";
	
	/**
	 * Used for the unfinished-download lookups and for rereading a single content when a viewer is
	 * opened or a download succeeds.
	 */
	private ContentDao contentDao = AbstractDao.getDao(ContentDao.class);
	/**
	 * Supplies the unfiltered content for the current screen; if it throws, filterContentList
	 * logs, shows error E107 and leaves listContent as it was.
	 */
	protected abstract List<ContentDto> findContentList() throws Exception;
	/**
	 * The list currently shown: either the list returned by findContentList itself when no filter
	 * is on, or a filtered list holding the same objects. filterContentList returns this same list
	 * object to the adapters.
	 */
	private List<ContentDto> listContent = new ArrayList<ContentDto>();
	
	/**
	 * Created once in the constructor and reused every time the list layout is rebuilt.
	 */
	private PullToShowMenuListView mPullableListView;
	/**
	 * Created once and reused for the thumbnail layout and for the panel layout when the payment
	 * option is off.
	 */
	private PullToShowMenuGridView mPullableGridView;
	/**
	 * Replaced by every view builder; null until getContentList has run, and refreshList and
	 * setEditMode skip their adapter work while it is null.
	 */
	private AbstractContentListAdapter mAdapter;
	/**
	 * The grid from the last panel build: a fresh HeaderGridView in payment mode, otherwise the
	 * pullable grid.
	 */
	private GridView mPanelGridView;
	
	public ContentListHelper(HomeUIActivity activity) {
		super(activity);
		
		mPullableListView = new PullToShowMenuListView(activity);
		mPullableGridView = new PullToShowMenuGridView(activity);
	}
	
	/**
	 * Loads content, passes it through UnAuthorizedContentLogic when the see_mode resource is
	 * true, applies the favorite and updated-only filters, then copies in the state of unfinished
	 * downloads. When both filters are on, an item must pass both: a favorite that is downloaded
	 * but not updated is dropped, while a favorite that is downloaded and updated is kept.
	 */
	private List<ContentDto> filterContentList() {
		
		try {
			boolean isFavoriteOnly = ABVApplication.getABVUIDataCache(mAppActivity).getFavoriteFlag();
			boolean onlyBadge = ABVApplication.getABVUIDataCache(mAppActivity).getUpdateTargetFlag();
			List<ContentDto> listContent_tmp = findContentList();
			
			// Check for See Mode
			if (mAppActivity.getResources().getBoolean(R.bool.see_mode)) {
				UnAuthorizedContentLogic logic = new UnAuthorizedContentLogic();
				listContent_tmp = logic.hashContentList(listContent_tmp);
			}
			
			// Check if a filter option is enabled
			if (isFavoriteOnly || onlyBadge) {
				listContent.clear();
				for (ContentDto content : listContent_tmp) {
					// 有効なフィルタ条件をすべて満たすものだけ追加
					boolean isAdded = true;
					if (isFavoriteOnly && !content.favoriteFlg) {
						isAdded = false;
					}
					if (onlyBadge && !(content.downloadedFlg && content.updatedFlg)) {
						isAdded = false;
					}
					if (isAdded) {
						listContent.add(content);
					}
				}
			} else {
				// With no filter on, the fetched list itself becomes listContent rather than a
				// copy.
				listContent = listContent_tmp;
			}
			
			// Associate DL Info with Active Content List
			List<ContentDto> downloadingContentList = contentDao.getUnfinishedDownloadAll();
			for (ContentDto downloadingContent: downloadingContentList) {
				for (ContentDto content : listContent_tmp) {
					if (content.contentId == downloadingContent.contentId) {
						// Copy Download Info to Installed Content
						content.status = downloadingContent.status;
						content.downloadProgress = downloadingContent.downloadProgress;
						break;
					}
				}
			}
		} catch (Exception ex) {
			Logger.e(TAG, "findContentListByFavorite", ex);
			ErrorMessage.showErrorMessageToast(mAppActivity.getApplicationContext(), ErrorCode.E107);
		}
		
		// Panel mode (2) shows category and group names, so each item gets them joined with ", ",
		// e.g. categories A and B become "A, B". This also runs after a load failure, over
		// whatever listContent holds.
		if (ABVApplication.getABVUIDataCache(mAppActivity).getViewMode() == 2) {
			for (ContentDto contentDto : listContent) {
				
				ArrayList<String> strList = categoryLogic.getExistContentsCategoryInfo(contentDto.contentId);
				contentDto.categoryNames = StringUtil.join(", ", strList.toArray(new String[strList.size()]));
				ArrayList<String> strList2 = groupLogic.getExistContentsGroupInfo(contentDto.contentId);
				contentDto.groupNames = StringUtil.join(", ", strList2.toArray(new String[strList2.size()]));
			}
		}
		
		return listContent;
	}
	
	/**
	 * Builds the layout for the cached view mode: 1 thumbnail, 2 panel, 3 list, anything else
	 * thumbnail. Each builder reloads listContent and replaces mAdapter, so this must run before
	 * the other methods use the adapter; the header count is then taken from the freshly loaded
	 * list.
	 */
	@Override
	public ViewGroup getContentList() {
		
		int homeMenuType = ABVApplication.getABVUIDataCache(mAppActivity).getSelectedHomeMenu();
		int viewMode = ABVApplication.getABVUIDataCache(mAppActivity).getViewMode();
		int contentLocationType = ABVApplication.getABVUIDataCache(mAppActivity).getContentLocationType();
		
		Logger.i(TAG, "getContentList: homeMenuType=" + homeMenuType
				+ " checkedViewModeId=" + viewMode
				+ " contentLocationType=" + contentLocationType);
		
		ViewGroup viewGroup = null;
		if (viewMode == 1) {
			viewGroup = getThumbnailModeView();
		} else if (viewMode == 2) {
			viewGroup = getPanelModeView();
		} else if (viewMode == 3) {
			viewGroup = getListModeView();
		} else {
			viewGroup = getThumbnailModeView();
		}
		
		setContentCount();
		
		return viewGroup;
	}
	
	/**
	 * Reloads and refilters content into the existing adapter without rebuilding views; does
	 * nothing before a layout has been built.
	 */
	@Override
	public void refreshList() {
		if (mAdapter != null) {
			mAdapter.setItem(filterContentList());
			setContentCount();
		}
	}
	
	/**
	 * Only screens where isNormalSize is false show the content count in the header.
	 */
	private void setContentCount() {
		if (!mAppActivity.isNormalSize()) {
			mHeaderLayout.setContentCount(listContent.size());
		}
	}
	
	/**
	 * Derives four flags from the checked items: whether any checked item is downloaded, whether
	 * any is not, whether every checked item can be downloaded, and whether master mode applies.
	 * With nothing checked the result is false, false, true, true. Download is refused when the
	 * service option or the item uses streaming delivery or the item is not downloadable; master
	 * mode is lost when the service is signage on an external monitor and at least one item is
	 * checked.
	 */
	private void performContentChecked() {
		boolean isExistDownloaded = false;
		boolean isExistNotDownloaded = false;
		boolean isDownloadAvailable = true;
		boolean isMasterMode = true;
		int deliveryType = ABVDataCache.getInstance().serviceOption.getDeliveryType();
		
		for (ContentDto content : listContent) {
			if (content.isChecked) {
				if (content.downloadedFlg) {
					isExistDownloaded = true;
				} else {
					isExistNotDownloaded = true;
				}
				if (!content.downloadable) {
					isDownloadAvailable = false;
				}
				if (deliveryType == DeliveryType.STREAMING || content.deliveryType == DeliveryType.STREAMING) {
					isDownloadAvailable = false;
				}
				if (ABVDataCache.getInstance().serviceOption.isSignage() && PreferenceHelper.getInstance().isExtMonitor()) {
					isMasterMode = false;
				}
				
				// 結果が確定したら以降のチェックは不要
				if (isExistDownloaded && isExistNotDownloaded && !isDownloadAvailable && !isMasterMode) {
					break;
				}
			}
		}
		if (contentCheckedListener != null) {
			contentCheckedListener.onContentChecked(isExistDownloaded, isExistNotDownloaded, isDownloadAvailable, isMasterMode);
		}
	}
	
	/**
	 * Builds the list layout on the reused pullable list view, sets a fresh ContentListAdapter
	 * over the reloaded list, and hooks taps, long presses and adapter callbacks to the activity.
	 */
	private ViewGroup getListModeView() {
		
		Logger.d(TAG, "getListModeView");
		mPullableListView.setHeaderLayout(mHeaderLayout);
		
		mPullableListView.onRefreshComplete();
		
		ListView listView = mPullableListView.getPullableView();
		
		final ContentListAdapter adapter = new ContentListAdapter(mAppActivity, filterContentList());
		listView.setAdapter(adapter);
		
		// リストビュー項目タップ時に呼ばれるコールバック
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads mAdapter rather than the local adapter; it is set to this adapter before
				// the method returns, so taps see the current items.
				ContentDto dto = mAdapter.getItem(position);
				
				// In edit mode a tap toggles the check of an item that is not downloading and
				// recomputes the flags. Otherwise a tap on a downloading item resumes it if
				// paused, does nothing while initializing and pauses it in any other state, and a
				// tap on any other item opens or downloads it.
				if (mAdapter.isEditMode) {
					if (!dto.downloadingFlg) {
						dto.isChecked = !dto.isChecked;
						mAdapter.notifyDataSetChanged();
						performContentChecked();
					}
				} else {
					try {
						if (dto.downloadingFlg) {
							if (dto.isDownloadPaused()) {
								mAppActivity.contentDownloadResume(dto);
							} else if (dto.isDownloadInitializing()) {
								//処理なし
							} else {
								mAppActivity.contentDownloadPause(dto.contentId);
							}
						} else {
							mAppActivity.contentOpenOrDownload(dto);
						}
					} catch (Exception e) {
						Logger.e(TAG, "onItemClick failed.", e);
						ErrorMessage.showErrorMessageToast(mAppActivity.getApplicationContext(), ErrorCode.E107);
					}
				}
			}
		});
		
		//リストビュー項目長押しタッチ時に呼ばれるコールバック
		listView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ContentDto dto = mAdapter.getItem(position);
				mAppActivity.showSubMenuDialog(dto);
				// Returning true consumes the long press, so no click is delivered for it.
				return true;
			}
		});
		
		// コンテンツリストからユーザ操作があった時のコールバック.
		adapter.setAdapterListener(new AbstractContentListAdapter.AbstractContentListAdapterListener() {
			/**
			 * サブメニューを表示します。
			 * @param dto 対象のコンテンツ情報
			 */
			@Override
			public void onOpenContentSubmenu(ContentDto dto) {
				mAppActivity.showSubMenuDialog(dto);
			}
			
			/**
			 *  コンテンツダウンロード一時停止を行います。
			 * @param contentId 対象のコンテンツID
			 */
			@Override
			public void onContentDownloadPause(long contentId) {
				mAppActivity.contentDownloadPause(contentId);
			}
			
			/**
			 *  コンテンツダウンロードを行います。
			 * @param contentId ダウンロード対象のコンテンツID
			 */
			@Override
			public boolean onContentDownload(long contentId) {
				return mAppActivity.contentValidCheckAndDownload(contentId, true);
			}
			
			/**
			 *  コンテンツダウンロードを再開します。
			 * @param dto ダウンロード対象のコンテンツ
			 */
			@Override
			public void onContentDownloadResume(ContentDto dto) {
				mAppActivity.contentDownloadResume(dto);
			}
			/**
			 * コンテンツビューアーを開きます。
			 * @param contentId 対象のコンテンツID
			 */
			@Override
			public void onOpenContentView(long contentId) {
				try {
					// The content is reread from the database and opened only when it is
					// downloaded and not downloading, so the list's possibly older flags do not
					// decide this.
					ContentDto dto = contentDao.getContent(contentId);
					if (!dto.downloadingFlg) {
						if (dto.downloadedFlg) {
							mAppActivity.startContentViewActivity(contentId);
						}
					}
				} catch (Exception e) {
					Logger.e(TAG, "onOpenContentView", e);
					ErrorMessage.showErrorMessageToast(mAppActivity.getApplicationContext(), ErrorCode.E107);
				}
			}
			
			@Override
			public void onContentChecked() {
				performContentChecked();
			}
		});
		
		listView.setScrollingCacheEnabled(false);
		// The cast requires the list view's parent to be a LinearLayout; the margins are 20 raw
		// pixels, not scaled by density.
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) listView.getLayoutParams();
		param.leftMargin = 20;
		param.rightMargin = 20;
		param.bottomMargin = 20;
		listView.setLayoutParams(param);
		mAdapter = adapter;
		
		return mPullableListView;
	}
	
	/**
	 * When the payment option is on, each call makes a new HeaderGridView, optionally with a web
	 * banner header, and returns that grid directly; otherwise the reused pullable grid is
	 * configured and its wrapper returned.
	 */
	private ViewGroup getPanelModeView() {
		GridView gridView;
		Logger.d(TAG, "getPanelModeView");
		
		if (ABVDataCache.getInstance().serviceOption.isPayment()) {
			gridView = new HeaderGridView(mAppActivity);
			
			if (mAppActivity.getResources().getInteger(R.integer.show_banner) == 1) {
				WebView webView = new WebView(mAppActivity);
				webView.setVisibility(View.VISIBLE);
				webView.setVerticalScrollbarOverlay(true);
				WebSettings webSetting = webView.getSettings();
				webSetting.setSupportMultipleWindows(true);
				webSetting.setLoadsImagesAutomatically(true);
				webSetting.setJavaScriptEnabled(true);
				// Banner height converts dp to pixels with rounding: at density 2.0 the
				// normal-size banner is (int)(90 × 2.0 + 0.5) = 180 px and the other one 400 px.
				int bannerHeight;
				float density = mAppActivity.getResources().getDisplayMetrics().density;
				if(mAppActivity.isNormalSize()) {
					bannerHeight =(int)(90 * density + 0.5f);
					webView.loadUrl("file:///android_asset/banner_normal/index.html");
				} else {
					bannerHeight =(int)(200 * density + 0.5f);
					webView.loadUrl("file:///android_asset/banner/index.html");
				}

				webView.setWebViewClient(new WebViewClient() {
					// Every link tapped in the banner goes to an external ACTION_VIEW activity
					// when the network is up, or to a network error toast otherwise; returning
					// true keeps the WebView itself from navigating in both cases.
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if(ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()){
							Intent intent = new Intent();  
							Uri uri = Uri.parse(url);  
							intent.setAction(Intent.ACTION_VIEW);  
							intent.setData(uri);  
							mAppActivity.startActivity(intent);
						}else{
							ErrorMessage.showNetworkErrorMessageToast(mAppActivity);
						}
						return true;
					}
				});
				webView.setBackgroundColor(mAppActivity.getResources().getColor(R.color.background));
				((HeaderGridView)gridView).addHeaderView(webView);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,bannerHeight);
				// Same dp rounding as the height: 10 dp gives 20 px at density 2.0.
				params.bottomMargin = (int)(10 * density + 0.5f);
				webView.setLayoutParams(params);
			}
			
		} else {
			mPullableGridView.setHeaderLayout(mHeaderLayout);
			mPullableGridView.onRefreshComplete();
			gridView = mPullableGridView.getPullableView();
		}
		
		// Remembered so that setSelection and getFirstVisiblePosition reach this grid, which in
		// payment mode is not the pullable one.
		mPanelGridView = gridView;
		gridView.setSelector(mAppActivity.getResources().getDrawable(R.drawable.grid_selecter));
		
		int panelGridSize = mAppActivity.getResources().getInteger(R.integer.content_grid_panel_size);
		gridView.setNumColumns(panelGridSize);
		
		final ContentPanelAdapter adapter = new ContentPanelAdapter(mAppActivity, filterContentList());
		
		gridView.setAdapter(adapter);
		
		// Panel callbacks add favorite toggling and opening the detail screen on top of the
		// download, submenu and viewer actions the other layouts offer.
		adapter.setContenPanelAdapterListener(new ContentPanelAdapter.ContenPanelAdapterListener() {
			/**
			 *  コンテンツステータスメニューを開きます。
			 * @param dto
			 */
			@Override
			public void onOpenContentSubmenu(ContentDto dto) {
				mAppActivity.showSubMenuDialog(dto);
			}
			
			/**
			 * お気に入りの変更を行います。
			 * @param contentId お気に入りにする/外すコンテンツID
			 */
			@Override
			public void onContentFavorite(long contentId) {
				mAppActivity.contentFavoriteFlgChange(contentId);
			}
			
			/**
			 *  コンテンツダウンロードを行います。
			 * @param contentId ダウンロード対象のコンテンツID
			 */
			@Override
			public boolean onContentDownload(long contentId) {
				return mAppActivity.contentValidCheckAndDownload(contentId, true);
			}
			
			/**
			 * コンテンツダウンロード一時停止を行います。
			 * @param contentId 対象のコンテンツID
			 */
			@Override
			public void onContentDownloadPause(long contentId) {
				mAppActivity.contentDownloadPause(contentId);
			}
			
			/**
			 * コンテンツダウンロードを再開します。
			 * @param dto ダウンロード対象のコンテンツ
			 */
			@Override
			public void onContentDownloadResume(ContentDto dto) {
				mAppActivity.contentDownloadResume(dto);
			}
			
			/**
			 * コンテンツビューアーを開きます。
			 * @param contentId 対象のコンテンツID
			 */
			@Override
			public void onOpenContentView(long contentId) {
				try {
					ContentDto dto = contentDao.getContent(contentId);
					if (!dto.downloadingFlg) {
						if (dto.downloadedFlg) {
							mAppActivity.startContentViewActivity(contentId);
						}
					}
				} catch (Exception e) {
					Logger.e(TAG, "onOpenContentView failed.", e);
					ErrorMessage.showErrorMessageToast(mAppActivity.getApplicationContext(), ErrorCode.E107);
				}
			}
			
			/**
			 * コンテンツがチェックされた場合に呼び出されます。
			 */
			@Override
			public void onContentChecked() {
				performContentChecked();
			}
			
			@Override
			public void onOpenContentDetail(long contentId) {
				
				mAppActivity.contentDetailActivityMove(contentId, HomeUIActivity.class.getName());
			}
		});
		
		gridView.setScrollingCacheEnabled(false);
		
		mAdapter = adapter;
		if(ABVDataCache.getInstance().serviceOption.isPayment())
		{
			return gridView;
		}
		else
		{
			// Writes a bottom margin of 10 raw pixels into the grid's existing params object; the
			// cast requires a LinearLayout parent.
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) gridView.getLayoutParams();
			layoutParams.bottomMargin = 10;
			return mPullableGridView;
		}
	}
	
	/**
	 * Builds the thumbnail grid on the reused pullable grid, with the column count from resources
	 * and a ContentThumbnailAdapter. Unlike panels it has no favorite or detail callbacks, and no
	 * grid-level click listeners are set; taps come through the adapter callbacks.
	 */
	private ViewGroup getThumbnailModeView() {
		Logger.d(TAG, "getThumbnailModeView");
		mPullableGridView.setHeaderLayout(mHeaderLayout);
		mPullableGridView.onRefreshComplete();
		GridView gridView = mPullableGridView.getPullableView();
		
		int thumbnailGridSize = mAppActivity.getResources().getInteger(R.integer.content_grid_size);
		gridView.setNumColumns(thumbnailGridSize);
		
		final ContentThumbnailAdapter adapter = new ContentThumbnailAdapter(mAppActivity, filterContentList());
		
		gridView.setAdapter(adapter);
		
		adapter.setAdapterListener(new AbstractContentListAdapter.AbstractContentListAdapterListener() {
			/**
			 * コンテンツビューアーを開きます。
			 * @param contentId 対象のコンテンツID
			 */
			@Override
			public void onOpenContentView(long contentId) {
				try {
					ContentDto dto = contentDao.getContent(contentId);
					if (!dto.downloadingFlg) {
						if (dto.downloadedFlg) {
							mAppActivity.startContentViewActivity(contentId);
						}
					}
				} catch (Exception e) {
					Logger.e(TAG, "onOpenContentView failed.", e);
					ErrorMessage.showErrorMessageToast(mAppActivity.getApplicationContext(), ErrorCode.E107);
				}
			}
			
			/**
			 * サブメニューを表示します。
			 * @param dto 対象のコンテンツ情報
			 */
			@Override
			public void onOpenContentSubmenu(ContentDto dto) {
				mAppActivity.showSubMenuDialog(dto);
			}
			
			/**
			 *  コンテンツダウンロードを行います。
			 * @param contentId ダウンロード対象のコンテンツID
			 */
			@Override
			public boolean onContentDownload(long contentId) {
				return mAppActivity.contentValidCheckAndDownload(contentId, true);
			}
			
			/**
			 * コンテンツダウンロード一時停止を行います。
			 * @param contentId 対象のコンテンツID
			 */
			@Override
			public void onContentDownloadPause(long contentId) {
				mAppActivity.contentDownloadPause(contentId);
			}
			
			/**
			 * コンテンツダウンロードを再開します。
			 * @param dto ダウンロード対象のコンテンツ
			 */
			@Override
			public void onContentDownloadResume(ContentDto dto) {
				mAppActivity.contentDownloadResume(dto);
			}
			
			@Override
			public void onContentChecked() {
				performContentChecked();
			}
		});
		gridView.setDrawSelectorOnTop(false);
		gridView.setScrollingCacheEnabled(false);
		mAdapter = adapter;
		return mPullableGridView;
	}
	
	/**
	 * ダウンロードの状態を通知するメソッド
	 *
	 * @param dlNoify
	 *            ダウンロードの状態
	 */
	public void notifyContentDownload(ContentZipDownloadNotification dlNoify) {
		Logger.d(TAG, "notifyContentDownload:contentId=" + dlNoify.getContentId());
		
		ContentDto rtnDto = null;
		
		// Only the first listed item with the notified id is updated; an id not in the current
		// list changes nothing on screen but can still trigger the reload below.
		for (ContentDto content : listContent) {
			if (content.contentId == dlNoify.getContentId()) {
				
				setDtoDownloadStatus(content, dlNoify);
				rtnDto = content;
				break;
			}
		}

		if (rtnDto != null) {
			mAdapter.updateDownloadView(rtnDto);
		}
		
		// A success reloads the list only when the location type is not 1 and no unfinished
		// download remains, so the list is not rebuilt while other downloads are still running. A
		// failure always reloads.
		int contentLocationType = ABVApplication.getABVUIDataCache(mAppActivity).getContentLocationType();
		if (dlNoify.getDownloadStatus() == DownloadStatusType.Succeeded && contentLocationType != 1) {
			List<ContentDto> downloadingContents = contentDao.getUnfinishedDownloadAll();
			if (downloadingContents.isEmpty()) {
				refreshList();
			}
		} else if (dlNoify.getDownloadStatus().equals(DownloadStatusType.Failed)) {
			refreshList();
		}
	}
	
	/**
	 * コンテンツのダウンロード表示を更新するメソッド
	 *
	 * @param dto
	 *            対象のコンテンツ
	 */
	@Override
	public void updateDownloadView(ContentDto dto) {
		// ダウンロード更新
		mAdapter.updateDownloadView(dto) ;
	}
	
	/**
	 * コンテンツのDtoにダウンロード情報を設定します。
	 *
	 * @param dto
	 *            表示用のDto
	 * @param dlNoify
	 *            ダウンロードの状態
	 */
	private void setDtoDownloadStatus(ContentDto dto, ContentZipDownloadNotification dlNoify) {
		// Each notification first marks the item as downloading and unchecks it. Only Succeeded
		// (through the database copy), Failed and Canceled clear downloadingFlg again;
		// Downloading, Paused, Initializing and unlisted states leave it set.
		dto.downloadingFlg = true;
		dto.isChecked = false;
		switch (dlNoify.getDownloadStatus()) {
			case Downloading:
				// Progress is the rate truncated to an int, e.g. 57.9 becomes 57.
				dto.downloadProgress = (int) dlNoify.getDownloadRate();
				break;
			case Paused:
				dto.downloadProgress = (int) dlNoify.getDownloadRate();
				break;
			case Initializing:
				dto.downloadProgress = 100; // zipダウンロード完了状態
				break;
			case Succeeded:
				// The stored record is copied field by field into the object already held in
				// listContent and the adapter, rather than replacing it. If the reread fails the
				// item stays marked as downloading.
				try {
					// DBから再度読み込んで反映させる
					ContentDto loadDto = contentDao.getContent(dlNoify.getContentId());
					dto.contentId = loadDto.contentId;
					dto.contentName = loadDto.contentName;
					dto.contentNameKana = loadDto.contentNameKana;
					dto.contentDetail = loadDto.contentDetail;
					dto.allPageNum = loadDto.allPageNum;
					dto.orientation = loadDto.orientation;
					dto.updatedFlg = loadDto.updatedFlg;
					dto.downloadedFlg = loadDto.downloadedFlg;
					dto.downloadingFlg = loadDto.downloadingFlg;
					dto.metaVersion = loadDto.metaVersion;
					dto.resourceVersion = loadDto.resourceVersion;
					dto.deliveryStartDate = loadDto.deliveryStartDate;
					dto.deliveryEndDate = loadDto.deliveryEndDate;
					dto.favoriteFlg = loadDto.favoriteFlg;
					dto.contentProtectedFlg = loadDto.contentProtectedFlg;
					dto.thumbnailNormalPath = loadDto.thumbnailNormalPath;
					dto.thumbnailBigPath = loadDto.thumbnailBigPath;
					dto.pagePath = loadDto.pagePath;
					dto.resourcePath = loadDto.resourcePath;
					dto.contentGroups = loadDto.contentGroups;
					dto.newFlg = loadDto.newFlg;
					dto.readingDate = loadDto.readingDate;
					dto.contentSize = loadDto.contentSize;
				} catch (Exception ex) {
					Logger.e(TAG, "setDtoDownloadStatus failed.", ex);
					ErrorMessage.showErrorMessageToast(mAppActivity.getApplicationContext(), ErrorCode.E107);
				}
				break;
			case Failed:
				// Storage-full failures get the storage error toast; every other failure gets the
				// generic download error message.
				if (ExceptionHandler.isNoSpaceLeftOnDeviceIOException(dlNoify.getError())) {
					ErrorMessage.showErrorMessageToast(mAppActivity.getApplicationContext(), ErrorCode.STORAGE_ERROR);
				} else {
					ABVToastUtil.showMakeText(mAppActivity.getApplicationContext(),
							mAppActivity.getResources().getString(R.string.download_error), Toast.LENGTH_LONG);
				}

				if(dlNoify.getError() != null)
				{
					Logger.e(TAG, dlNoify.getError().toString());
				}
				dto.downloadingFlg = false;
				break;
			case Canceled:
				dto.downloadingFlg = false;
				break;
			default:
				break;
		}
		// The status code is stored for every status, including the ones the switch leaves
		// untouched.
		dto.status = dlNoify.getDownloadStatus().type();
		Logger.d(TAG, "contentId: %s, dlStatus: %s, dlRate:%s, dlSize=%s, fileSize:%s", dlNoify.getContentId(),
				dlNoify.getDownloadStatus(), dlNoify.getDownloadRate(),
				dlNoify.getDownloadedSize(), dlNoify.getFileSize());
	}
	
	/**
	 * 編集モードの変更を行うメソッド
	 *
	 * @param isEditMode
	 *            編集モード：true、通常の画面：false
	 */
	public void setEditMode(boolean isEditMode) {
		// The flags are recomputed even without an adapter, so the listener still receives the
		// current checked state.
		if (mAdapter != null) {
			mAdapter.isEditMode = isEditMode;
			mAdapter.notifyDataSetChanged();
		}
		performContentChecked();
	}
	
	/**
	 * Checks or unchecks every item that is not downloading, then redraws and recomputes the
	 * flags; an adapter must already exist.
	 */
	public void allCheck(boolean isCheck) {
		for (ContentDto content : listContent) {
			if (!content.downloadingFlg) {
				content.isChecked = isCheck;
			}
		}
		mAdapter.notifyDataSetChanged();
		performContentChecked();
	}
	
	/**
	 * Returns a new list holding the checked items themselves, in listContent order.
	 */
	public List<ContentDto> getCheckedList() {
		List<ContentDto> list = new ArrayList<ContentDto>();
		for (ContentDto content : listContent) {
			if (content.isChecked) {
				list.add(content);
			}
		}
		return list;
	}
	
	/**
	 * Checks items whose ids appear in the given list, skipping downloading ones. It never
	 * unchecks, so earlier checks stay and duplicate ids are harmless. An adapter must already
	 * exist.
	 */
	public void setCheckedList(List<ContentDto> list) {
		for (ContentDto copyContent : list) {
			for (ContentDto originContent : listContent) {
				if (originContent.contentId == copyContent.contentId && !originContent.downloadingFlg) {
					originContent.isChecked = true;
				}
			}
		}
		mAdapter.notifyDataSetChanged();
		performContentChecked();
	}
	
	public void setSelection(int position) {
		int viewMode = ABVApplication.getABVUIDataCache(mAppActivity).getViewMode();
		// Thumbnail mode uses the pullable grid and panel mode the grid it built last. Other modes are ignored here.
		if (viewMode == 1) {
			mPullableGridView.getPullableView().setSelection(position);
		} else if (viewMode == 2) {
			(mPanelGridView != null ? mPanelGridView : mPullableGridView.getPullableView()).setSelection(position);
		} else if (viewMode == 3) {
			mPullableListView.getPullableView().setSelection(position);
		}
	}
	
	/**
	 * Uses the same view per mode as setSelection; an unknown view mode returns 0.
	 */
	public int getFirstVisiblePosition() {
		int firstPosition = 0;
		int viewMode = ABVApplication.getABVUIDataCache(mAppActivity).getViewMode();
		if (viewMode == 1) {
			firstPosition = mPullableGridView.getPullableView().getFirstVisiblePosition();
		} else if (viewMode == 2) {
			firstPosition = (mPanelGridView != null ? mPanelGridView : mPullableGridView.getPullableView()).getFirstVisiblePosition();
		} else if (viewMode == 3) {
			firstPosition = mPullableListView.getPullableView().getFirstVisiblePosition();
		}
		return firstPosition;
	}
}
