/*
 * Shows the detail screen for one content item and lets the user download, pause, resume, cancel,
 * open, stream, delete or buy it. onCreate reads the item's fields from the launching Intent and
 * the stored content record, binds the views and builds the list header. It then calls
 * onConfigurationChanged, which runs contentDetailDown; every later rotation takes the same path
 * and rebuilds the lists, listeners, thumbnail and buttons. The flags mDownloadedFlg,
 * mDownloadingFlg, mPausedFlg and mUpdatedFlg hold the download state: button handlers, dialogs
 * and onDownloadingContentZip change them and then call setDownloadStatus to redraw. Related
 * contents live in mLinkListItem and are shown through mLinkAdapter in a second tab, and download
 * notifications update their status and refresh the grid on the UI thread.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.json.DownloadedContentInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ContentLinkJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVProductCode;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.ContentFileUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentIdConvDao;
import jp.ralnovio.abook.abv.bl.download.ContentZipDownloadNotification;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.ContractDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.bl.logic.ProjectLogic;
import jp.ralnovio.abook.abv.cl.util.AndroidStringUtil;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVUIActivity;
import jp.ralnovio.abook.abv.ui.common.appinfo.options.Options;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.dto.ContentPageSerializableDto;
import jp.ralnovio.abook.abv.ui.common.helper.BillingHelper;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.view.ABVPopupListWindow;
import jp.ralnovio.abook.abv.ui.home.adapter.ContentCheckListTypeItem;
import jp.ralnovio.abook.abv.ui.home.adapter.ContentDetailLinkAdapter;
import jp.ralnovio.abook.abv.ui.home.adapter.ContentDetailListAdapter;
import jp.ralnovio.abook.abv.ui.home.dto.ContentLinkAdapterDto;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.StringUtil;

import org.json.adf.JSONArray;

/**
 * Fields and helpers used here but not declared here (contentDao, contentLogic, contentDownloader,
 * the download, delete and dialog helpers) come from ABVUIActivity or its ancestors.
 */
public class ContentDetailViewActivity extends ABVUIActivity {

	private static final String TAG = "ContentDetailActivity";
	
	/**
	 * Reloaded from ContentDao in onResume as well as in onCreate, so the streaming and payment
	 * checks in setDownloadStatus see the current stored record.
	 */
	private ContentDto mContentDto;
	/**
	 * Taken from the "contentId" extra, 0 when absent. The stored record for it is dereferenced
	 * without a null check, so the id must match an existing content.
	 */
	private long mContentId = 0;
	
	private TabHost mTabHost;
	
	private String mThumbnailNormalPath;
	
	private String mContentName;
	private String mContentDetail;
	private String mContentType;
	private String mDeliveryStartDate;
	private String mDeliveryEndDate;
	private String mLastDeliveryDate;
	/**
	 * These download state flags start from Intent extras and are then changed only inside this
	 * class. setDownloadStatus reads them to choose which buttons appear.
	 */
	private boolean mDownloadedFlg;
	private boolean mDownloadingFlg;
	private boolean mUpdatedFlg;
	/**
	 * makeContentSizeStr treats this value as kilobytes.
	 */
	private int mContentSize;
	
	private Button mBtnInappPurchase;
	private Button mBtnSubscribe;
	private Button mBtnStreaming;
	private Button mBtnDownloadStatus;
	private Button mBtnOpenStatus;
	private Button mBtnDelete;
	private Button mBtnExit;
	private ImageButton mBtnSubmenu;
	private TextView mTxtMenutitle;
	private ImageView mImgDetail;
	private ImageView mImgFavorite;
	private TextView mTxtDeliveryDateStart;
	private TextView mTxtDeliveryDateEnd;
	
	private TextView mTxtPublisherInfo;
	private TextView mTxtPublisherId;
	
	private TextView mTxtLastDeliveryDateValue;
	private TextView mTxtContentSizeValue;
	private TextView mTxtContractContentId;
	private TextView mTxtAllPageNum;
	private TextView mTxtContentDetail;
	private TextView mTxtGroupInfo;
	private TextView mTxtCategoryInfo;
	
	private ImageView mImgAlert;
	private ImageView mImgMail;
	private ImageView mImgPrint;
	private ImageView mImgShare;
	/**
	 * Page entries from the "Pages" extra, shown by mListAdapter below the header view.
	 */
	private ArrayList<ContentPageSerializableDto> mPages;
	/**
	 * Joined with ", " in setDetailList. That loop has no null check, so the Intent must supply
	 * both the group and category lists.
	 */
	private ArrayList<String> mGroupInfo;
	private ArrayList<String> mCategoryInfo;
	
	private ContentDetailListAdapter mListAdapter;
	private ListView mListView;
	
	
	private boolean mPdfSendMailFlg;
	private boolean mPrintFlg;
	private boolean mReaderShareFlg;
	/**
	 * When true, setDownloadStatus shows no action buttons at all, and back or exit asks to pause
	 * downloads while any are active.
	 */
	private boolean contentLinkFlag;
	private boolean mPausedFlg;
	/**
	 * Any value other than 0 shows the alert icon in the header.
	 */
	private int mContentAlertLevel;
	private int mAllPageNum;
	/**
	 * contentLinks array read from the downloaded content info. It stays null when loading fails,
	 * and then no link tab is built.
	 */
	private JSONArray mContentLinks;
	private GridView mGridView;
	private LinearLayout mRelSelectAll;
	private LinearLayout mRelRelatedDown;
	/**
	 * A value of -1 means the submenu entries were never counted, which only happens in onCreate
	 * when hide_delete_content is 1. checkSubMenu hides the button only when the count is exactly
	 * 0.
	 */
	private int mSubMenuItemCount = -1;
	/**
	 * Both stay null until setDetailList finds at least one link to show, which is why the
	 * notification handlers check them for null.
	 */
	private List<ContentLinkAdapterDto> mLinkListItem;
	private ContentDetailLinkAdapter mLinkAdapter;
	private int mContractContentId;
	/**
	 * Compared with DashboardActivity's class name to decide which screen finish and a successful
	 * download ask to reload.
	 */
	private String mFromClassName;
	/**
	 * Assigned only in reader mode. makeContentLinkDto, OnDownloadTransfer and
	 * startReaderContentDownload read its siteId or pass it on.
	 */
	private ContractDto mContractDto;
	private ContractLogic contractLogic = AbstractLogic.getLogic(ContractLogic.class);
	
	private ImageView mIconSelectAll;
	private TextView mTxtSelectAll;

	/**
	 * Reads the extras, binds the views, builds the list header with its icon rows, sets up the
	 * favorite icon, clears the record's new mark and initialises billing in payment mode. The
	 * content-dependent parts are drawn last, by onConfigurationChanged.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		Logger.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ac_content_detail_view);

		// ホーム画面からパラメータ取得
		Intent mIntent = getIntent();
		// The stored record is read right after the id, so mContentDto reflects stored values
		// while the other fields reflect what the caller passed.
		mContentId = mIntent.getLongExtra("contentId", 0);
		mContentDto = AbstractDao.getDao(ContentDao.class).getContent(mContentId);
		mThumbnailNormalPath = mIntent.getStringExtra("ThumbnailNormalPath");
		mContentName = mIntent.getStringExtra("ContentName");
		mContentDetail = mIntent.getStringExtra("ContentDetail");
		mDeliveryStartDate = mIntent.getStringExtra("DeliveryStartDate");
		mDeliveryEndDate = mIntent.getStringExtra("DeliveryEndDate");
		mDownloadedFlg = mIntent.getBooleanExtra("DownloadedFlg", false);
		mDownloadingFlg = mIntent.getBooleanExtra("DownloadingFlg", false);
		mUpdatedFlg = mIntent.getBooleanExtra("UpdatedFlg", false);
		// The Serializable extra is cast without a check, which is what the unchecked suppression
		// on this method covers.
		mPages = (ArrayList<ContentPageSerializableDto>)mIntent.getSerializableExtra("Pages");
		mAllPageNum = mIntent.getIntExtra("AllPageNum", 0);
		mContentSize = mIntent.getIntExtra("ContentSize", 0);
		mGroupInfo = mIntent.getStringArrayListExtra("GroupInfo");
		mCategoryInfo = mIntent.getStringArrayListExtra("CategoryInfo");
		mPausedFlg = getIntent().getBooleanExtra("PausedFlg", false);
		mPdfSendMailFlg = getIntent().getBooleanExtra("PdfSendMailFlg", false);
		mPrintFlg = getIntent().getBooleanExtra("PrintFlg", false);
		mReaderShareFlg = getIntent().getBooleanExtra("ReaderShareFlg", false);
		contentLinkFlag = getIntent().getBooleanExtra("ContentLinkFlag", false);
		mLastDeliveryDate = getIntent().getStringExtra("LastDeliveryDate");
		mContentType = getIntent().getStringExtra("ContentType");
		mContractContentId = getIntent().getIntExtra("ContractContentId", 0);
		mContentAlertLevel = getIntent().getIntExtra("ContentAlertLevel", 0);
		mFromClassName = getIntent().getStringExtra("FromClassName");

		mBtnExit = (Button) findViewById(R.id.btn_exit);
		mBtnSubmenu = (ImageButton) this.findViewById(R.id.btn_submenu);
		mTxtMenutitle = (TextView) this.findViewById(R.id.txt_detail_menu_title);
		mImgDetail = (ImageView) this.findViewById(R.id.img_detail_main);
		mImgFavorite = (ImageView) this.findViewById(R.id.img_favorite);
		
		mBtnDownloadStatus = (Button) this.findViewById(R.id.btn_download_status);
		
		mBtnOpenStatus = (Button) this.findViewById(R.id.btn_content_open_status);
		mBtnStreaming = (Button) this.findViewById(R.id.btn_content_streaming);
		mBtnInappPurchase = (Button) findViewById(R.id.btn_inapp_purchase);
		mBtnSubscribe = (Button) findViewById(R.id.btn_subscribe);
		mBtnDelete = (Button) this.findViewById(R.id.btn_content_delete);
		
		mTxtDeliveryDateStart = (TextView) findViewById(R.id.txt_delivery_date_start);
		mTxtDeliveryDateEnd = (TextView) findViewById(R.id.txt_delivery_date_end);
		
		// When the hide_delete_content resource is 1, the submenu entries that createSubMenuItems
		// would offer are counted. With none, the button is made INVISIBLE, which keeps its layout
		// space.
		if (getRInteger(R.integer.hide_delete_content) == 1) {
			mSubMenuItemCount = createSubMenuItems(contentDao.getContent(mContentId), false).size();
			if (mSubMenuItemCount == 0) {
				mBtnSubmenu.setVisibility(View.INVISIBLE);
			}
		} 
		
		// Reader mode shows the publisher block. With a contract, the company name is shortened by
		// StringUtil.abbreviate to 14 and the id is written as "[siteId-contractId]", e.g. site 3
		// and contract 12 give "[3-12]". Without a contract, both texts are blank.
		if (ABVEnvironment.getInstance().isReader) {
			findViewById(R.id.linear_publisher_info).setVisibility(View.VISIBLE);
			mTxtPublisherInfo = (TextView) findViewById(R.id.txt_publisher_info);			
			mTxtPublisherId = (TextView) findViewById(R.id.txt_publisher_id);
			mContractDto = contractLogic.getContractByContentId(mContentId);
			if (mContractDto != null) {
				mTxtPublisherInfo.setText(StringUtil.abbreviate(mContractDto.companyName, 14));
				mTxtPublisherId.setText("[" + mContractDto.siteId + "-" + mContractDto.contractId + "]");
			}
			else {
				mTxtPublisherInfo.setText("");
				mTxtPublisherId.setText("");				
			}			
		} else {
			findViewById(R.id.linear_publisher_info).setVisibility(View.GONE);
		}
		
		mTxtLastDeliveryDateValue = (TextView) findViewById(R.id.txt_update_date_value);
		mTxtContentSizeValue = (TextView) findViewById(R.id.txt_content_size_value);
		mTxtContractContentId = (TextView) findViewById(R.id.txt_content_num);
		mTxtAllPageNum = (TextView) findViewById(R.id.txt_all_page_num);

		mRelSelectAll = (LinearLayout)findViewById(R.id.rel_select_all);
		mIconSelectAll = (ImageView)findViewById(R.id.icon_select_all);
		mTxtSelectAll = (TextView)findViewById(R.id.txt_select_all);
		mRelRelatedDown = (LinearLayout)findViewById(R.id.rel_related_down);
		// The select-all bar and the batch download bar stay hidden until the link tab is chosen
		// and the adapter has checkable items.
		mRelSelectAll.setVisibility(View.GONE);
		mRelRelatedDown.setVisibility(View.GONE);
	
		mGridView = (GridView)findViewById(R.id.grid_link_view);
		
		
		// The \s pattern matches tabs and line breaks as well as spaces, so each whitespace
		// character becomes one plain space before the "～" range mark is appended.
		if (mDeliveryStartDate != null) {
			mDeliveryStartDate = mDeliveryStartDate.replaceAll("\\s", " ");

			mDeliveryStartDate = mDeliveryStartDate + "～";
		}
		
		// The last delivery date is normalised only inside this branch. A DeliveryEndDate extra
		// therefore requires a non-null LastDeliveryDate, or replaceAll would fail on null.
		if (mDeliveryEndDate != null) {
			mDeliveryEndDate = mDeliveryEndDate.replaceAll("\\s", " ");
			mTxtDeliveryDateEnd.setText(mDeliveryEndDate);
			
			mLastDeliveryDate = mLastDeliveryDate.replaceAll("\\s", " ");
		}
		mTxtDeliveryDateStart.setText(mDeliveryStartDate);

		mTxtLastDeliveryDateValue.setText(mLastDeliveryDate);
		
		// Must run before contentDetailDown, because setDetailList hides tab 1 through mTabHost
		// when there are no links.
		setTabHost();
		
	    mListView = (ListView) this.findViewById(R.id.list_detail);

	    // The header is inflated without a parent and becomes the first row of mListView, so the
	    // icon, group and category rows scroll together with the page list.
	    LayoutInflater inflater = (LayoutInflater) getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    LinearLayout header1 = (LinearLayout) inflater.inflate(R.layout.content_detail_info, null);
	    mImgAlert = (ImageView) header1.findViewById(R.id.img_alert);
	    mImgMail = (ImageView) header1.findViewById(R.id.img_mail);
	    mImgPrint = (ImageView) header1.findViewById(R.id.img_print);
	    mImgShare = (ImageView) header1.findViewById(R.id.img_share);
	    if (mContentAlertLevel != 0) {
	    	mImgAlert.setVisibility(View.VISIBLE);
	    }
		if (mPdfSendMailFlg) {
			mImgMail.setVisibility(View.VISIBLE);
		}
		if (mPrintFlg) {
			mImgPrint.setVisibility(View.VISIBLE);
		}
		
		// bShare records whether the share icon was shown, and the row-hiding test below reuses
		// it. In reader mode the icon appears when either the converted id's short URL or the
		// record's share URL exists. Otherwise it needs a content share type of 2 and the
		// ReaderShareFlg extra.
		boolean bShare = false;
		if (ABVEnvironment.getInstance().isReader) {
			if (AbstractDao.getDao(ContentIdConvDao.class).getDto(mContentId).shortUrl == null && mContentDto.shareUrl == null) {
				bShare = false;
			} else {
				mImgShare.setVisibility(View.VISIBLE);
				bShare = true;
			}
		} else {
			if (AbstractLogic.getLogic(ContractLogic.class).getContentShareType() == 2 && mReaderShareFlg) {
				mImgShare.setVisibility(View.VISIBLE);
				bShare = true;
			}
		}
		
	    // Group and category rows follow the home menu options, and 0 turns each one off.
	    if (Options.getInstance(this).getHomeMenuGroup() == 0) {
			header1.findViewById(R.id.linear_group).setVisibility(View.GONE);
	    }	    
	    if (Options.getInstance(this).getHomeMenuCategory() == 0) {
			header1.findViewById(R.id.linear_category).setVisibility(View.GONE);	    	
	    }
	    
	    // The icon row is hidden when there is no alert, no mail flag and no share. If both the
	    // group and category menus are also off, linear1 is hidden as well and the header becomes
	    // empty.
	    if ((mContentAlertLevel == 0) && (!mPdfSendMailFlg) && (!bShare)) {
			header1.findViewById(R.id.linear_detail_icons).setVisibility(View.GONE);
			if ((Options.getInstance(this).getHomeMenuGroup() == 0) && (Options.getInstance(this).getHomeMenuCategory() == 0)) {
				header1.findViewById(R.id.linear1).setVisibility(View.GONE);
			}
		}
	    
	    // Added before setDetailList sets the adapter, an order that older Android ListView
	    // versions require for header views.
	    mListView.addHeaderView(header1);
	    Logger.d(TAG, "content_link_status : " + contentLinkFlag);
		
		// お気に入り設定
		if (Options.getInstance(this).getFilerFavorite() == 1 && !ABVDataCache.getInstance().serviceOption.isPayment() && ABVEnvironment.getInstance().productCode != ABVProductCode.KOMAS) {
			// The favorite toggle appears only when the favorite filter option is 1, the service
			// is not a payment service and the product code is not KOMAS. Its first icon reflects
			// the stored favorite state.
			mImgFavorite.setVisibility(View.VISIBLE);
			if (contentLogic.isExsitContentFavorite(mContentId)) {
				mImgFavorite.setBackgroundResource(R.drawable.icon_favorite_add_on);
			} else {
				mImgFavorite.setBackgroundResource(R.drawable.icon_favorite_add_off);
			}
		} else {
	    	mImgFavorite.setVisibility(View.GONE);
	    }
		// new表示無効化
		if (mContentDto.newFlg) {
			// Once the detail screen is opened, the new mark is cleared in memory and saved
			// through contentDao.
			mContentDto.newFlg = false;
			contentDao.updateContent(mContentDto, false);
		}
		
		// onResume initialises billing again if BillingHelper reports requireInit.
		if (ABVDataCache.getInstance().serviceOption.isPayment()) {
			BillingHelper.getInstance().init(this);
		}
		
		// The passed configuration only reaches super. Sizes are read from getResources(), and the
		// call exists to run contentDetailDown for the first draw.
		onConfigurationChanged(Resources.getSystem().getConfiguration()); 
	}
	
	/**
	 * A count of -1 (never counted) or any positive count leaves the button visible. Only
	 * hide_delete_content equal to 1 together with a count of 0 hides it.
	 */
	private void checkSubMenu() {
		if ( getRInteger(R.integer.hide_delete_content) == 1 &&
				 mSubMenuItemCount == 0) {
			mBtnSubmenu.setVisibility(View.INVISIBLE);			
		} else {
			mBtnSubmenu.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * setup() is required before addTab when a TabHost is found by id rather than owned by a
	 * TabActivity. The tags "info" and "link" map to indexes 0 and 1, and createTabView and the
	 * change listener rely on those exact strings.
	 */
	private void setTabHost() {
		mTabHost = (TabHost) findViewById(R.id.tab_content_detail);
		mTabHost.setup();

		mTabHost.setCurrentTab(0);
		
		View tabIndicator1 = createTabView(ContentDetailViewActivity.this, getResources().getString(R.string.detail_info), "info", true);
		View tabIndicator2 = createTabView(ContentDetailViewActivity.this, getResources().getString(R.string.related_content), "link", false);

		TabHost.TabSpec spec1 = mTabHost.newTabSpec("info").setIndicator(tabIndicator1).setContent(R.id.tab_content_info);
		TabHost.TabSpec spec2 = mTabHost.newTabSpec("link").setIndicator(tabIndicator2).setContent(R.id.tab_link_content);

		mTabHost.addTab(spec1);
		mTabHost.addTab(spec2);
		
		// Read after addTab because the indicator views only join the tab widget when their tab is
		// added. The selected tab's label turns white and the other black.
		final Button tInfoBtn = (Button) mTabHost.getTabWidget().getChildAt(0).findViewById(R.id.tabs_image);
		final Button tLinkBtn = (Button) mTabHost.getTabWidget().getChildAt(1).findViewById(R.id.tabs_image);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
		    @Override
		    public void onTabChanged(String tabId){
		          if (tabId.equals("info")) {
		                mRelRelatedDown.setVisibility(View.GONE);
		                mRelSelectAll.setVisibility(View.GONE);
		                tInfoBtn.setTextColor(Color.WHITE);
		                tLinkBtn.setTextColor(Color.BLACK);
		          } else if(tabId.equals("link")) {
		        	  // リンクされていない場合は下に空間は出来ない
		        	  if (mLinkAdapter.getCheckableCount() != 0) {
		        		  // The link tab can only be chosen when setDetailList built mLinkAdapter,
		        		  // because it hides tab 1 otherwise. This makes the getCheckableCount
		        		  // call safe from a null adapter.
		        		  mRelRelatedDown.setVisibility(View.VISIBLE);
		        		  mRelSelectAll.setVisibility(View.VISIBLE);
		        	  }
		              tInfoBtn.setTextColor(Color.BLACK);
		              tLinkBtn.setTextColor(Color.WHITE);
		          }
		    }
		});	
	}

	/**
	 * Inflates a custom indicator whose Button carries the tab label. Unselected tabs start with
	 * black text, and the selected one keeps the layout's color.
	 */
	private View createTabView(Context context, String tabName, final String tag, boolean selected) {
		View view = LayoutInflater.from(context).inflate(R.layout.custom_tab, null, false);
		final Button tabImage = (Button) view.findViewById(R.id.tabs_image);
		tabImage.setBackgroundResource(R.drawable.icon_contentdetail_tab);
		tabImage.setText(tabName);
		if (!selected) {
			tabImage.setTextColor(Color.BLACK);
		}
		
		// The Button takes the touch itself, so it switches tabs explicitly: "info" selects tab 0
		// and any other tag selects tab 1.
		tabImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tag.equals("info")) {
					mTabHost.setCurrentTab(0);
				} else {
					mTabHost.setCurrentTab(1);
				}
			}
		});

		return view;
	}

	/**
	 * Attaches the exit, submenu and favorite listeners. contentDetailDown calls this again on
	 * each configuration change, which replaces the previous listeners instead of adding to them.
	 */
	private void setOnButtonEvent() {
		mBtnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same test runs for the back key in onKeyUp. While related downloads are
				// running (waiting ones excluded), the user is asked to pause them all before
				// leaving.
				if (contentLinkFlag && contentDownloader.getActiveCountWithoutWaiting() > 0) {
					showDownloadPauseDialog();
				} else {
					finish();
				}
			}
		});
		mBtnSubmenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The submenu only opens for a downloaded content. Clicks in any other state are
				// ignored.
				if (mDownloadedFlg) {
					showSubMenuDialog(v);
				}
			}
		});
		
		// お気に入り追加/削除
		mImgFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Reads the stored favorite state on every click and writes the opposite. Any
					// failure is logged and shown as a generic error toast, leaving the icon
					// unchanged.
					if (contentLogic.isExsitContentFavorite(mContentId)) {
						contentLogic.setFavoriteContent(mContentId, false);
						mImgFavorite.setBackgroundResource(R.drawable.icon_favorite_add_off);
						Logger.d(TAG, "icon_favorite_add_off click");
					} else {
						contentLogic.setFavoriteContent(mContentId, true);
						mImgFavorite.setBackgroundResource(R.drawable.icon_favorite_add_on);
						Logger.d(TAG, "icon_favorite_add_on click");
					}
					
				} catch (Exception e) {
					Logger.e(TAG, "mImgFavorite onClick", e);
					handleErrorMessageToast(ErrorCode.ERROR);
				}
			}
		});
		
	}

	/**
	 * Draws the thumbnail, the large-thumbnail overlay in payment mode, the type icon in the
	 * title, the contract number, the size, the grid column count and the page count.
	 */
	private void setDetal() {
		int size = 0;
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// The thumbnail is bounded by a square of 40% of the width in portrait or 50% of the
			// height in landscape. For example, a 1080-pixel-wide portrait screen gives (int)(1080
			// * 0.4) = 432.
			size = (int)(getResources().getDisplayMetrics().widthPixels * 0.4);
		} else {
			size = (int)(getResources().getDisplayMetrics().heightPixels * 0.5);
		}
		
		// When the big thumbnail path yields no bitmap, the normal path from the Intent is tried.
		// If both fail, the view gets null and shows no image.
		Bitmap bitmap = BitmapUtil.getResizedBitmap(mContentDto.thumbnailBigPath, size, size, Bitmap.Config.RGB_565);
		if (bitmap == null) {
			bitmap = BitmapUtil.getResizedBitmap(mThumbnailNormalPath, size, size, Bitmap.Config.RGB_565);
		}
		
		mImgDetail.setImageBitmap(bitmap);
		mImgDetail.setAdjustViewBounds(true);
		mImgDetail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mImgDetail.setPadding(0, 0, 1, 1);
		// Only in payment mode does tapping the thumbnail open a full overlay, which hides the
		// exit button until the close control is tapped.
		if (ABVDataCache.getInstance().serviceOption.isPayment()) {
			mImgDetail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mBtnExit.setVisibility(View.INVISIBLE);
					
					findViewById(R.id.big_thumbnail_layout).setVisibility(View.VISIBLE);
				}
			});
			findViewById(R.id.big_thumbnail_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mBtnExit.setVisibility(View.VISIBLE);
					
					findViewById(R.id.big_thumbnail_layout).setVisibility(View.GONE);
				}
			});
			// The large image is tried in order: the file named by thumbnailLargeName in json.txt
			// inside the content detail directory, then the record's big path, then its normal
			// path. Any exception, such as an unreadable json.txt, is only logged and leaves the
			// overlay image unchanged.
			try {
				DownloadedContentInfoJSON downloadedContentInfoJSON = ContentFileUtil.getDownloadedContentInfoJSON(ABVEnvironment.getInstance().getContentDirectoryPath(mContentId, false) + File.separator + "json.txt"); 
				Bitmap big_thumbnail = BitmapUtil.getBitmap(ABVEnvironment.getInstance().getContentDetailDirectoryPath(mContentId, false) + File.separator + downloadedContentInfoJSON.thumbnailLargeName, Bitmap.Config.RGB_565);
				if (big_thumbnail == null) {
					big_thumbnail = BitmapUtil.getBitmap(mContentDto.thumbnailBigPath, Bitmap.Config.RGB_565);
				}
				if (big_thumbnail == null) {
					big_thumbnail = BitmapUtil.getBitmap(mContentDto.thumbnailNormalPath, Bitmap.Config.RGB_565);
				}
				if (big_thumbnail != null) {
					ImageView thumbnail = (ImageView) findViewById(R.id.big_thumbnail);
					thumbnail.setImageBitmap(big_thumbnail);
				}
			} catch (Exception e) {
				Logger.e(TAG, e.toString());
			}
		}
		
		// Payment mode shows no type icon. Otherwise mContentType, which must be non-null here, is
		// mapped to an icon, and any unlisted type gets icon_no_file.
		if (ABVDataCache.getInstance().serviceOption.isPayment()) {
			mTxtMenutitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			// ContentsIconImage
			int tmpResId;
			if (mContentType.equals("pdf")) {
				tmpResId = R.drawable.icon_pdf_file;
			} else if (mContentType.equals("image")) {
				tmpResId = R.drawable.icon_image_file;
			} else if (mContentType.equals("movie")) {
				tmpResId =R.drawable.icon_movie_file;
			} else if (mContentType.equals("panoMovie")) {
				tmpResId = R.drawable.icon_pano_movie_file;
			} else if (mContentType.equals("panoImage")) {
				tmpResId = R.drawable.icon_pano_image_file;
			} else if (mContentType.equals("objectvr")) {
				tmpResId = R.drawable.icon_objectvr_file;
			} else if (mContentType.equals("music")) {
				tmpResId = R.drawable.icon_music_file;
			} else if (mContentType.equals("html")) {
				tmpResId = R.drawable.icon_html_file;
			} else if (mContentType.equals("other")) {
				tmpResId = R.drawable.icon_other_file;
			} else if (mContentType.equals("url")) {
				tmpResId = R.drawable.icon_weblink_file;
			} else if (mContentType.equals("enquete")) {
				tmpResId = R.drawable.icon_enquete_file;
			} else if (mContentType.equals("exam")) {
				tmpResId = R.drawable.icon_exam_file;
			} else {
				tmpResId = R.drawable.icon_no_file;
			}
			mTxtMenutitle.setCompoundDrawablesWithIntrinsicBounds(
					tmpResId, 0, 0, 0);
		}
		
		// Reader mode hides the contract content number and its label. Otherwise the number is
		// shown as plain text, e.g. 0 when the extra was missing.
		if (ABVEnvironment.getInstance().isReader) {
			findViewById(R.id.txt_content_num_info).setVisibility(View.GONE);
			mTxtContractContentId.setVisibility(View.GONE);
		} else {
			findViewById(R.id.txt_content_num_info).setVisibility(View.VISIBLE);
			mTxtContractContentId.setText("" + mContractContentId);
		}
		mTxtContentSizeValue.setText(makeContentSizeStr(mContentSize));
		// One grid column on normal-size screens and two on other screens, which
		// onConfigurationChanged also treats differently.
		if (isNormalSize()) {
			mGridView.setNumColumns(1);
		} else {
			mGridView.setNumColumns(2);
		}
		
		mTxtAllPageNum.setText(mAllPageNum + "");
		
	}

	/**
	 * Builds the size label from a kilobyte count.
	 */
	private String makeContentSizeStr(int size) {
		StringBuffer contentSizeBuffer;
		contentSizeBuffer = new StringBuffer();
		// A size of 0 is shown as "1KB". From 1024 upward, integer division gives whole megabytes,
		// so 2560 becomes "2MB" and 1500 becomes "1MB". Below that, 512 becomes "512KB".
		// numberDispFormatComma supplies the grouping.
		if (size == 0) {
			contentSizeBuffer.append("1KB");
		} else if (size >= 1024) {
			contentSizeBuffer.append(StringUtil.numberDispFormatComma(size / 1024));
			contentSizeBuffer.append("MB");
		} else {
			contentSizeBuffer.append(StringUtil.numberDispFormatComma(size));
			contentSizeBuffer.append("KB");
		}
		return contentSizeBuffer.toString();
	}

	/**
	 * Hides every action button and makes the submenu INVISIBLE, then shows the buttons for the
	 * first state that matches. Because each handler changes the flags and calls this method
	 * again, every call rebuilds the whole row and replaces the old listeners.
	 */
	private void setDownloadStatus() {
		mBtnInappPurchase.setVisibility(View.GONE);
		mBtnSubscribe.setVisibility(View.GONE);
		mBtnDelete.setVisibility(View.GONE);
		mBtnStreaming.setVisibility(View.GONE);
		mBtnDownloadStatus.setVisibility(View.GONE);
		mBtnOpenStatus.setVisibility(View.GONE);
		mBtnSubmenu.setVisibility(View.INVISIBLE);
		// Content opened as a link shows no action buttons, so the return here leaves everything
		// hidden, including streaming.
		if (contentLinkFlag) {
			return;
		}
		
		// Downloading
		if (mDownloadingFlg && !mPausedFlg) {
			// Highest priority: an active, unpaused download offers pause. The pause handler marks
			// the content paused, which moves the next redraw to the resume and cancel branch.
			mBtnDownloadStatus.setVisibility(View.VISIBLE);
			mBtnDownloadStatus.setText(getResources().getString(R.string.downloading));
			mBtnDownloadStatus.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_download_pause), null, null, null);
			mBtnDownloadStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.d(TAG, "#####################pause");
					contentDownloadPause(mContentId);
					mPausedFlg = true;
					mDownloadingFlg = false;
					
					setDownloadStatus();//状態を変化させる
				}
			});
		} else if (!mDownloadedFlg && !mPausedFlg && !isStreamingOnly(mContentDto)) {
		// Downloadbutton
			mBtnDownloadStatus.setVisibility(View.VISIBLE);
			// Reached when the content is not downloaded, not paused and not streaming-only. The
			// flags are set to downloading right after the request is made, without waiting for a
			// notification. A missing network only shows a toast and leaves the state unchanged.
			mBtnDownloadStatus.setText(getResources().getString(R.string.download));
			mBtnDownloadStatus.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_download), null, null, null);
			mBtnDownloadStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.d(TAG, "#####################start");
			   	    if(ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()){
						contentValidCheckAndDownload(mContentId);
						
						mDownloadingFlg = true;
						
						setDownloadStatus();//状態を変化させる
					} else {
						handleErrorMessageToast(ErrorCode.NETWORK);
					}
				}
			});
		// Update and Open
		} else if (mDownloadedFlg && mUpdatedFlg && !mPausedFlg && !isStreamingOnly(mContentDto)) {
			// A downloaded content with an update that is not paused and not streaming-only offers
			// both Update and Open. A downloaded, updated, streaming-only content matches no
			// branch up to the paused check.
			mBtnDownloadStatus.setVisibility(View.VISIBLE);
			mBtnDownloadStatus.setText(getResources().getString(R.string.update));
			mBtnDownloadStatus.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_download_update), null, null, null);
			mBtnDownloadStatus.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					Logger.d(TAG, "#####################update");
			   	    if(ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()){
						contentValidCheckAndDownload(mContentId);
						
						mDownloadingFlg = true;
						
						setDownloadStatus();//状態を変化させる
			   	    } else {
						handleErrorMessageToast(ErrorCode.NETWORK);
			   	    }
				}
			});
			mBtnOpenStatus.setVisibility(View.VISIBLE);
			mBtnOpenStatus.setText(getResources().getString(R.string.open));
			mBtnOpenStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.d(TAG, "#####################open");
					startContentViewActivity(mContentId);
				}			
			});
			
			checkSubMenu();
			
		// Open only
		} else if (mDownloadedFlg && !mUpdatedFlg) {
			// Downloaded with no update: Open, plus Delete in payment mode, which uses the record
			// loaded in onCreate or onResume.
			mBtnOpenStatus.setVisibility(View.VISIBLE);
			mBtnOpenStatus.setText(getResources().getString(R.string.open));
			mBtnOpenStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startContentViewActivity(mContentId);
				}
			});
			
			checkSubMenu();
			// Delete button
			if (ABVDataCache.getInstance().serviceOption.isPayment()) {
				mBtnDelete.setVisibility(View.VISIBLE);
				mBtnDelete.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						showContentDeleteDialog(mContentDto);
					}
				});
			}
		} else if (mPausedFlg) {
			//ダウンロード再開
			mBtnDownloadStatus.setVisibility(View.VISIBLE);
			// Paused state offers resume, which needs a network, and cancel. Cancel reads a fresh
			// record before cancelling and then clears both the paused and downloading flags, so
			// the next draw offers Download again.
			mBtnDownloadStatus.setText(R.string.restart);
			mBtnDownloadStatus.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_download_resume), null, null, null);
			mBtnDownloadStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()){
						resumeContentDownload(mContentId);
					} else {
						handleErrorMessageToast(ErrorCode.NETWORK);
					}
				}
			});
			
			// キャンセル
			mBtnOpenStatus.setVisibility(View.VISIBLE);
			mBtnOpenStatus.setText(getResources().getString(R.string.cancel));
			mBtnOpenStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContentDto content = contentDao.getContent(mContentId);
					contentDownloadCancel(content);
					
					mPausedFlg = false;
					mDownloadingFlg = false;
					
					setDownloadStatus();
				}
			});
		}
		
		// Streaming button
		if (isStreamingEnable(mContentDto)) {
			// Streaming is decided apart from the branches above, so it can appear beside Open,
			// Download or Update.
			mBtnStreaming.setVisibility(View.VISIBLE);
			mBtnStreaming.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startStreamingActivity(mContentId);
				}
			});
		}

		// ボタン幅計算
		if (isNormalSize()) {
			// On normal-size screens, labels are shortened by the number of VISIBLE buttons. With
			// two visible, the download button reads "Update" in the update state and "DL"
			// otherwise. With three, all three texts are cleared.
			int visibleBtnCount = getVisibleCount(mBtnOpenStatus, mBtnDownloadStatus, mBtnStreaming);
			if (visibleBtnCount == 2){
				if (mDownloadedFlg && mUpdatedFlg && !mPausedFlg && !isStreamingOnly(mContentDto)) {
					mBtnDownloadStatus.setText("Update");
				} else {
					mBtnDownloadStatus.setText("DL");
				}
			} else if (visibleBtnCount > 2) {
				mBtnOpenStatus.setText("");
				mBtnDownloadStatus.setText("");
				mBtnStreaming.setText("");
			}
		}
		
		// 購入対応版(一覧、詳細）
		if (ABVDataCache.getInstance().serviceOption.isPayment()) {
			// Payment mode hides the submenu. For a paid content that is neither downloaded nor
			// downloading and not covered by all subscriptions, the purchase button, labelled with
			// the price, replaces Open and Download when productId is null or empty or
			// purchaseState is not 0.
			mBtnSubmenu.setVisibility(View.GONE);
			if (!mContentDto.downloadedFlg 
				&& !mContentDto.downloadingFlg 
				&& mContentDto.payFlg) {
				if (!AbstractLogic.getLogic(ContentLogic.class).isAllSubscribed(mContentDto)) {
					boolean bProductIdFlg = false;
					if (StringUtil.isNullOrEmpty(mContentDto.productId)) {
						bProductIdFlg = true;
					} else {
						if (mContentDto.purchaseState != 0) {
							bProductIdFlg = true;
						} 
					}
					
					if (bProductIdFlg) {
						mBtnOpenStatus.setVisibility(View.GONE);
						mBtnDownloadStatus.setVisibility(View.GONE);
						mBtnInappPurchase.setVisibility(View.VISIBLE);
						mBtnInappPurchase.setText(mContentDto.price);
						mBtnInappPurchase.setFocusable(false);
						mBtnInappPurchase.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try {
									BillingHelper.getInstance().buy(v, mContentDto.productId);
			
								} catch (Exception e) {
									Logger.e(TAG, "inapp launchPurchaseFlow failed.", e);
									Toast.makeText(ContentDetailViewActivity.this,
											R.string.billing_error_purchase_failed,
											Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			}
		}
	}
	
	/**
	 * Counts only VISIBLE buttons, since INVISIBLE and GONE both fail the check. For example, Open
	 * visible, Download gone and Streaming visible gives 2.
	 */
	private int getVisibleCount(Button... btns) {
		int cnt = 0;
		for (Button btn : btns) {
			if(btn.getVisibility() == View.VISIBLE) {
				cnt++;	
			}
		}
		return cnt;
	}
	
	/**
	 * Sets the title, loads the content links, fills the page list, joins the group and category
	 * names, switches the explanation layout for payment mode and builds the related-content tab
	 * with its listeners.
	 */
	private void setDetailList() {		
		mTxtMenutitle.setText(mContentName);
		mTxtMenutitle.requestFocus();
		// On failure mContentLinks keeps its previous value, which is null on the first draw, and
		// a short error toast is shown.
		try {
			mContentLinks = loadContentLinksJSON(mContentId);
		} catch (Exception e) {
			Logger.e(TAG, "loadContentLinksJSON", e);
			ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_SHORT);
		}
		
		mListAdapter = new ContentDetailListAdapter(this, R.layout.item_content_detail_render, mPages);

		mListView.setAdapter(mListAdapter);
		mListView.setDivider(null);
		
		mTxtContentDetail = (TextView) findViewById(R.id.txt_content_detail);
		mTxtGroupInfo = (TextView) findViewById(R.id.txt_group_info);
		mTxtCategoryInfo = (TextView) findViewById(R.id.txt_category_info);
		
		String group = null;
		String category = null;
		// For example, ["A", "B", "C"] becomes "A, B, C". An empty list leaves the value null, and
		// the TextView then shows an empty text.
		for (int i = 0; i < mGroupInfo.size(); i++) {
			if (i == 0) {
				group = mGroupInfo.get(i);
			} else {
				group += ", " + mGroupInfo.get(i);
			}
		}

		for (int i = 0; i < mCategoryInfo.size(); i++) {
			
			if (i == 0) {
				category = mCategoryInfo.get(i);
			} else {
				category = category + ", " + mCategoryInfo.get(i);
			}
		}

		// Payment mode shows the description in a scrolling area and hides the number layout and
		// the right-side info. Otherwise the description goes in mTxtContentDetail.
		if (ABVDataCache.getInstance().serviceOption.isPayment()) {
			TextView txtContentExplain = (TextView) findViewById(R.id.txt_content_explain);
			txtContentExplain.setText(mContentDetail);
			findViewById(R.id.sc_content_explain).setVisibility(View.VISIBLE);
			findViewById(R.id.contentNumberLayout).setVisibility(View.INVISIBLE);
			findViewById(R.id.rightSideInfoLayout).setVisibility(View.GONE);
			mTxtContentDetail.setVisibility(View.GONE);
			
		} else {
			mTxtContentDetail.setMinLines(1);
			mTxtContentDetail.setText(mContentDetail);
			findViewById(R.id.sc_content_explain).setVisibility(View.GONE);
			findViewById(R.id.contentNumberLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.rightSideInfoLayout).setVisibility(View.VISIBLE);
			mTxtContentDetail.setVisibility(View.VISIBLE);
		}

		mTxtGroupInfo.setText(group);
		mTxtCategoryInfo.setText(category);

		// Links are shown only outside payment mode. mLinkListItem and mLinkAdapter are rebuilt
		// from scratch on every call, so statuses come from stored records each time.
		if (mContentLinks != null && !ABVDataCache.getInstance().serviceOption.isPayment()) {
			boolean bCmsContent = false;
			ProjectLogic projectLogic = AbstractLogic.getLogic(ProjectLogic.class);
			// bCmsContent tells whether this content is common content. It is decided once and
			// then applied to every link below.
			if (projectLogic.isCommonContent(mContentId)) {
				bCmsContent = true;
			}

			mLinkListItem = new ArrayList<ContentLinkAdapterDto>();
			for (int i = 0; i < mContentLinks.length(); i++) {
				ContentLinkJSON contentLinkJSON = new ContentLinkJSON(mContentLinks.getJSONObject(i));
				
				ContentLinkAdapterDto linkItemDto = new ContentLinkAdapterDto();
				makeContentLinkDto(linkItemDto, contentLinkJSON.getContentId(), contentLinkJSON.getContentName());

				// 共通コンテンツからは共通コンテンツのリンクのみ表示
				if (bCmsContent) {
					// From a common content, only links to other common contents are listed. Other
					// links are skipped before any date check.
					if (!projectLogic.isCommonContent(linkItemDto.contentId)) {
						continue;
					}
				}

				// 配信開始前のコンテンツは表示しない
			    if (linkItemDto.deliveryStartDate == null) {
			    	mLinkListItem.add(linkItemDto);
			    } else {
	                // A link with no start date is kept. Otherwise it is kept only when the
	                // current date is strictly after its start date, so a start equal to now is
	                // still skipped.
	                if (DateTimeUtil.getCurrentDate().after(linkItemDto.deliveryStartDate)) {
	                    mLinkListItem.add(linkItemDto);
	                }
			    }
			}
			
			// When no link survives the filters, tab 1 is hidden and mLinkAdapter keeps its
			// previous value, which is null on the first draw.
			if (mLinkListItem.size() == 0) {
				mTabHost.getTabWidget().getChildAt(1).setVisibility(View.GONE);
			} else {
			
				mLinkAdapter = new ContentDetailLinkAdapter(ContentDetailViewActivity.this,
						                                    mLinkListItem, new ContentDetailLinkAdapter.ContentLinkAdapterListener() {
					
					// Called by the adapter when a link item is tapped. Only the reader path can
					// return false, passing on readerContentDownload's result. Afterwards the bars
					// are hidden if nothing is checkable any more.
					@Override
					public boolean OnDownloadTransfer(long contentId, ContentLinkAdapterDto dto) {
						boolean ret = true;
						// For POSSIBLE there are three cases. In reader mode the item is fetched
						// through the contract and marked downloading. A selectable item goes to
						// contentOpenOrDownload without a status change here. Any other item is
						// checked, downloaded and marked downloading and not checkable.
						switch (dto.contentStatus) {
						case POSSIBLE:
							if (ABVEnvironment.getInstance().isReader) {
								ret = readerContentDownload(mContractDto, contentId);
								dto.contentStatus = ContentLinkAdapterDto.ContentStatus.DOWNLOADING;
								dto.checkable = false;
							} else if (dto.selectable) {
								ContentDao dao = AbstractDao.getDao(ContentDao.class);
								ContentDto contentDto = dao.getContent(contentId);
								contentOpenOrDownload(contentDto);
							} else {
								contentValidCheckAndDownload(contentId, false);
								dto.contentStatus = ContentLinkAdapterDto.ContentStatus.DOWNLOADING;
								dto.checkable = false;
							}
							break;
						// WAITING, which getContentStatus gives for a download with no progress
						// yet, is resumed. Every other status is ignored.
						case WAITING:
							resumeContentDownload(contentId);
							break;
						default:
							break;
						}
						setRelRelatedDownVisibility();
						return ret;
					}

					@Override
					public void onViewTransfer(long contentId) {
						startContentViewActivity(contentId);
					}
					
					// The icon and label show the action the next tap would perform: after
					// everything is checked they offer to deselect all, and otherwise to select
					// all. Nothing changes while no item is checkable.
					@Override
					public void onAllCheckChanged(boolean isAllCheck) {
						if (mLinkAdapter.getCheckableCount() != 0) {
							if (isAllCheck) {
								mIconSelectAll.setBackgroundResource(R.drawable.icon_content_detail_check_deselected);
								mTxtSelectAll.setText(R.string.allDelete);
							} else { 
								mIconSelectAll.setBackgroundResource(R.drawable.icon_content_detail_check_selected);
								mTxtSelectAll.setText(R.string.allSelect);
							}
						}
					}
				});
				
				// The icon and label are set from the allCheck state before allCheck() runs, to
				// the opposite of that state, and the grid is then redrawn.
				mRelSelectAll.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mLinkAdapter.allCheck) {
							mIconSelectAll.setBackgroundResource(R.drawable.icon_content_detail_check_selected);
							mTxtSelectAll.setText(R.string.allSelect);
						} else {
							mIconSelectAll.setBackgroundResource(R.drawable.icon_content_detail_check_deselected);
							mTxtSelectAll.setText(R.string.allDelete);
						}
						mLinkAdapter.allCheck();
						mLinkAdapter.notifyDataSetChanged();
					}
					
				});

				mRelRelatedDown.setOnClickListener(new View.OnClickListener() {
								
					@Override
					public void onClick(View v) {
						// With nothing checked, only a toast is shown. Otherwise paused items in
						// the selection are resumed first, each matched to its list entry by
						// contentId and marked downloading. Then the download list goes to the
						// reader or normal start method.
						if (mLinkAdapter.getCheckedCount() == 0) {
							ABVToastUtil.showMakeText(ContentDetailViewActivity.this, R.string.link_non_selected, Toast.LENGTH_SHORT);
						} else {
							List<ContentLinkAdapterDto> result = mLinkAdapter.getPausedList();
							if (result.size() > 0) {
								for (ContentLinkAdapterDto paused : result) {
									for(ContentLinkAdapterDto dto : mLinkListItem) {
						    			if(dto.contentId == paused.contentId){
						    				dto.contentStatus = ContentLinkAdapterDto.ContentStatus.DOWNLOADING;
							    			mLinkAdapter.notifyDataSetChanged();
						    				resumeContentDownload(paused.contentId);
						    			}
						    		}
								}
							}
							long[] downloadList = mLinkAdapter.getDownloadList();
							if (ABVEnvironment.getInstance().isReader) {
								startReaderContentDownload(downloadList);
							} else {
								startContentDownload(downloadList);
							}
						}
					}
				});
				
				mGridView.setAdapter(mLinkAdapter);
				setRelRelatedDownVisibility();
			}
		} else {
			mTabHost.getTabWidget().getChildAt(1).setVisibility(View.GONE);
		}		
	}

	/**
	 * Rebuilds the whole screen from the fields. The order matters: setDetailList builds
	 * mLinkAdapter before the buttons are drawn, and setDownloadStatus runs before the submenu
	 * rule below so that rule can override its visibility.
	 */
	private void contentDetailDown() {

		setDetailList();
		setOnButtonEvent();
		setDetal();
		setDownloadStatus();

		// Readerでは PDF と none 以外のサブメニューを表示しない
		if (!mContentType.equals("pdf") && !mContentType.equals("none") && ABVEnvironment.getInstance().isReader) {
				// In reader mode, only pdf and none contents keep a submenu. Otherwise the submenu
				// follows checkSubMenu when downloaded and is gone when not.
				mBtnSubmenu.setVisibility(View.GONE);
		} else if (mDownloadedFlg) {
			checkSubMenu();
		} else {
			mBtnSubmenu.setVisibility(View.GONE);
		}				
	}

    /**
     * Download notifications may arrive off the UI thread. Flag and DTO changes happen on the
     * calling thread, and every view update goes through runOnUiThread.
     */
    @Override
	public void onDownloadingContentZip(final ContentZipDownloadNotification n) {
    	super.onDownloadingContentZip(n);

    	switch (n.getDownloadStatus()) {
    	case Downloading:
    		// Downloading only changes link items, never this content. The first matching item not
    		// yet marked downloading is marked, and the grid is refreshed.
    		if (n.getContentId() != mContentId) {
	    		long id = n.getContentId();
	    		if (mLinkListItem != null) {
		    		for(ContentLinkAdapterDto dto : mLinkListItem) {
		    			if(dto.contentId == id && dto.contentStatus != ContentLinkAdapterDto.ContentStatus.DOWNLOADING){
		    				dto.contentStatus = ContentLinkAdapterDto.ContentStatus.DOWNLOADING;
		    				break;
		    			}
		    		}
		    		runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(mLinkAdapter != null) mLinkAdapter.notifyDataSetChanged();
						}
					});
	    		}
    		} 
    		break;
        case Succeeded:
        	// When this content finishes, all four flags move to a plain downloaded state, so the
        	// redraw shows Open.
        	if (n.getContentId() == mContentId) {
        		mDownloadedFlg = true;
				mDownloadingFlg = false;
				mPausedFlg = false;
				mUpdatedFlg = false;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						setDownloadStatus();
					}
				});
        	} else {
	    		// A finished link is refilled from its stored record (in reader mode after
	    		// converting the id to the CMS id), then forced to DONE and made not checkable.
	    		// The refill can change dto.contentId.
	    		long id = n.getContentId();
	    		if (mLinkListItem != null) {
		    		for(ContentLinkAdapterDto dto : mLinkListItem) {
		    			if(dto.contentId == id){
		    				// Readerの場合はCMS側のコンテンツIDに変換する
		    				makeContentLinkDto(dto, ABVEnvironment.getInstance().isReader
		    						? ContentLogic.getCmsContentId(id)
		    						: id, dto.contentName);
		    				dto.contentStatus = ContentLinkAdapterDto.ContentStatus.DONE;
		    				dto.checkable = false;
		    			}
		    		}
	    		}
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						setRelRelatedDownVisibility();
						
						if(mLinkAdapter != null) mLinkAdapter.notifyDataSetChanged();
					}
				});
        	}
        	// Runs for any successful download, this content or a link, so that the screen which
        	// opened this one reloads.
        	if (DashboardActivity.class.getName().equals(mFromClassName)) {
        		ActivityHandlingHelper.getInstance().setRequireDashBoardReload(true);
        	} else {
        		ActivityHandlingHelper.getInstance().setRequireHomeReload(true);
        	}
        	break;
        case Canceled:
        	// A cancelled link becomes POSSIBLE and checkable again. A cancel of this content
        	// clears the paused and downloading flags and redraws, which offers Download unless
        	// the content was already downloaded.
        	if (n.getContentId() != mContentId) {
	    		long id = n.getContentId();
	    		if (mLinkListItem != null) {
		    		for(ContentLinkAdapterDto dto : mLinkListItem) {
		    			if(dto.contentId == id){
		    				dto.contentStatus = ContentLinkAdapterDto.ContentStatus.POSSIBLE;
		    				dto.checkable = true;
		    			}
		    		}
	    		}
	    		runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						setRelRelatedDownVisibility();
						if(mLinkAdapter != null) mLinkAdapter.notifyDataSetChanged();
					}
				});
        	} else {
    	        mPausedFlg = false;
    	        mDownloadingFlg = false;
    	        runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						setDownloadStatus();
					}
				});
        	}
        	break;
        default:
            break;
        }
    }    

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.v(TAG, "onDestroy()");
	}

	/**
	 * Only the record is reloaded. The flags keep their in-memory values, and setDownloadStatus
	 * uses the new record for its streaming and payment checks.
	 */
	@Override
	public void onResume() {
		Logger.v(TAG, "onResume()");
		super.onResume();
		mContentDto = AbstractDao.getDao(ContentDao.class).getContent(mContentId);
		setDownloadStatus();	
		// Readerでは PDF と none 以外のサブメニューを表示しない
		if (!mContentType.equals("pdf") && !mContentType.equals("none") && ABVEnvironment.getInstance().isReader) {
			// Repeats the reader submenu rule from contentDetailDown, because setDownloadStatus
			// has just reset the submenu's visibility.
			mBtnSubmenu.setVisibility(View.GONE);
		}
		
		if (ABVDataCache.getInstance().serviceOption.isPayment() && BillingHelper.getInstance().requireInit()) {
			BillingHelper.getInstance().init(this);
		}
	}

	/**
	 * Outside payment mode, neither the billing helper nor super receives the result. In payment
	 * mode super runs only when the helper did not handle it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		Logger.d("onActivityResult");
		if (ABVDataCache.getInstance().serviceOption.isPayment()) {
			if (BillingHelper.getInstance().handleActivityResult(requestCode, resultCode, data)) {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			} else {		
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
    @Override
    public void finish() {
    	// Every exit through finish (the exit button, the back key and the pause dialog) asks
    	// either the dashboard or the home screen to reload, based on mFromClassName.
    	if (DashboardActivity.class.getName().equals(mFromClassName)) {
    		ActivityHandlingHelper.getInstance().setRequireDashBoardReload(true);
    	} else {
    		ActivityHandlingHelper.getInstance().setRequireHomeReload(true);
    	}
    	super.finish(); 	
    }

	/**
	 * Also called from onCreate, this is the single path that draws the content-dependent parts of
	 * the screen.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// On non-normal screens the window becomes a square whose side is 90% of the shorter
		// dimension. For example, 1920×1200 gives w = 1728 and h = 1080, and since w > h the
		// window is 1080×1080.
		if (!isNormalSize()) {
			int w = (int)(getResources().getDisplayMetrics().widthPixels * 0.9);
			int h = (int)(getResources().getDisplayMetrics().heightPixels * 0.9);
			
			WindowManager.LayoutParams params;
			params = getWindow().getAttributes();
			if (w > h) {
				params.width = h;
				params.height = h;
			} else {
				params.width = w;
				params.height = w;
			}
			getWindow().setAttributes(params);
		}

		contentDetailDown();
	}

	
	/**
	 * Reads the downloaded content info for the given id and returns its contentLinks, which may
	 * be null. Read and parse failures are thrown to setDetailList.
	 */
	private JSONArray loadContentLinksJSON(long contentId) throws IOException, AcmsException{
		DownloadedContentInfoJSON dJSON = ContentFileUtil.getDownloadedContentInfoJSON(contentId);
		return dJSON.contentLinks;
	}
	
	/**
	 * Maps a stored record to the status the link adapter shows.
	 */
	private ContentLinkAdapterDto.ContentStatus getContentStatus(ContentDto contentDto)
	{
		// When no record exists, reader mode reports POSSIBLE and other modes IMPOSSIBLE.
		if (contentDto == null) {
			if (ABVEnvironment.getInstance().isReader) {
				return ContentLinkAdapterDto.ContentStatus.POSSIBLE;
			} else {
				return ContentLinkAdapterDto.ContentStatus.IMPOSSIBLE;
			}
		}

		if (contentDto.downloadedFlg) {
			return ContentLinkAdapterDto.ContentStatus.DONE;
		} else if (isStreamingOnly(contentDto)) {
			return ContentLinkAdapterDto.ContentStatus.STREAMING;
		} else if (isStreamingEnable(contentDto)) {
			// For streaming-capable content, the "tapActionOnDeliverySelect" preference (default
			// "2") chooses: 1 gives STREAMING, 2 gives POSSIBLE, and any other value falls through
			// to the download checks below.
			int actionOnDelivery = PreferenceUtil.getInt(this, "tapActionOnDeliverySelect", "2");
			switch (actionOnDelivery) {
			case 1: {			
				return ContentLinkAdapterDto.ContentStatus.STREAMING;
			}case 2: {
				return ContentLinkAdapterDto.ContentStatus.POSSIBLE;
			}
			default:
				break;
			}
		}
		// A downloading record with downloadProgress above 0 is DOWNLOADING. With 0 it is WAITING,
		// e.g. queued but not yet started.
		if (!contentDto.downloadingFlg) {
			return ContentLinkAdapterDto.ContentStatus.POSSIBLE;
		} else {
			if (contentDto.downloadProgress > 0) {
				return ContentLinkAdapterDto.ContentStatus.DOWNLOADING;
			} else {
				return ContentLinkAdapterDto.ContentStatus.WAITING;
			}
		}
	}

	/**
	 * Fills a link DTO from its stored record. In reader mode the record is looked up through the
	 * contract's site id, so mContractDto must be set there.
	 */
	private void makeContentLinkDto(ContentLinkAdapterDto dto, long contentId, String contentName) {
		dto.contentName = contentName;
		dto.contentId = contentId;
		ContentDto contentDto = null;

		if (ABVEnvironment.getInstance().isReader) {
			contentDto = contentLogic.getContentBySiteId(mContractDto.siteId, dto.contentId);
			dto.checkable = true;
		} else {
			contentDto = contentDao.getContent(dto.contentId);
		}
		dto.contentStatus = getContentStatus(contentDto);
		if (contentDto != null) {
			dto.contentName = contentDto.contentName;
			dto.thumbnailPath = contentDto.thumbnailNormalPath;
			dto.contentId = contentDto.contentId;

			dto.deliveryStartDate = contentDto.deliveryStartDate;
			// A link is checkable only when it is not downloaded, not streaming-only and not
			// downloading. selectable is only ever set to true here, never reset, so a refilled
			// DTO keeps an earlier true.
			dto.checkable = !contentDto.downloadedFlg && !isStreamingOnly(contentDto) && !contentDto.downloadingFlg;
			if (isStreamingEnable(contentDto)) {
				if (PreferenceUtil.getInt(this, "tapActionOnDeliverySelect", "2") == 2) {
					dto.selectable = true;
				}
			}
		} else if (ABVEnvironment.getInstance().isReader) {
			// In reader mode without a stored record, the id becomes the reader-side id built from
			// the site id. The download paths and notifications compare against that converted id.
			dto.contentId = ContentLogic.getReaderContentId (mContractDto.siteId, contentId);
		}
	}
	
	/**
	 * Downloads the checked normal links after the Wi-Fi prompt is confirmed. Cancelling the
	 * prompt does nothing.
	 */
	private void startContentDownload(final long[] downloadIds) {
		try {
			showWifiDisconnectAlert(R.string.C_E_SYSTEM_0005, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						boolean isOK = true;
						for (int index = 0; index < downloadIds.length; index++) {

							// Only ids with a valid check result of 0 are marked downloading and
							// queued, once for each list entry with that id. Any other result sets
							// isOK to false, and a single M003 dialog is shown after the loop.
							if (contentValidCheck(downloadIds[index]) == 0) {
								if (mLinkListItem != null) {
									for(ContentLinkAdapterDto dto : mLinkListItem) {
						    			if(dto.contentId == downloadIds[index]){
						    				dto.contentStatus = ContentLinkAdapterDto.ContentStatus.DOWNLOADING;
 						    				dto.checkable = false;
						    				contentDownloader.download(downloadIds[index]);
						    				mLinkAdapter.notifyDataSetChanged();
						    			}
						    		}
					    		}
							} else {
								isOK = false;
							}
						}
						
						if (!isOK) {
			                ErrorMessage.showErrorMessageDialog(ContentDetailViewActivity.this, R.string.app_name, ErrorCode.M003);
						}
					} catch (NetworkDisconnectedException nde) {
						handleErrorMessageToast(ErrorCode.NETWORK);
					} catch (Exception e) {
						Logger.e(TAG, "startContentDownload failed.", e);
						handleErrorMessageToast(ErrorCode.ERROR);
					}
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Nothing
				}
			});
		} catch (NetworkDisconnectedException nde) {
			handleErrorMessageToast(ErrorCode.NETWORK);
		}
	}
	
	private void startReaderContentDownload(final long[] downloadIds) {
		try {
			showWifiDisconnectAlert(R.string.C_E_SYSTEM_0005, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The ids that readerContentDownload returns are the ones marked downloading
					// and made not checkable.
					for (long contentId : readerContentDownload(mContractDto, downloadIds)) {
						if (mLinkListItem != null) {
							for(ContentLinkAdapterDto dto : mLinkListItem) {
				    			if(dto.contentId == contentId){
				    				dto.contentStatus = ContentLinkAdapterDto.ContentStatus.DOWNLOADING;
				    				dto.checkable = false;
				    				mLinkAdapter.notifyDataSetChanged();
				    			}
				    		}
			    		}
					}
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Nothing
				}
			});
		} catch (NetworkDisconnectedException nde) {
			ABVToastUtil.showMakeText(ContentDetailViewActivity.this, R.string.NETWORK, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key follows the same rule as the exit button, and super.onKeyUp still runs
			// afterwards.
			if (contentLinkFlag && contentDownloader.getActiveCountWithoutWaiting() > 0) {
				showDownloadPauseDialog();
			} else {
				finish();
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Resumes any content's download. The flags and buttons of this screen change only when the id
	 * is this content's own. Network and ACMS errors become toasts.
	 */
	private void resumeContentDownload(long contentId) {
		try {
			contentDownloader.resume(contentId);
			if (mContentId == contentId) {
				mDownloadingFlg = true;
				mPausedFlg = false;
				setDownloadStatus();
			}
		} catch (NetworkDisconnectedException nde) {
			handleErrorMessageToast(ErrorCode.NETWORK);
		} catch(AcmsException e) {
			Logger.e(TAG, "AcmsException", e);
			handleErrorMessageToast(e);
		}
	}
	
	/**
	 * Builds the popup from the same items that createSubMenuItems gives for the count in
	 * onCreate, using the freshly stored record. Item ids 6, 7, 8 and 12 call delete, copy, paste
	 * and share respectively.
	 */
	public void showSubMenuDialog(View v) {
		final ContentDto contentDto = contentDao.getContent(mContentId);
		final List<ContentCheckListTypeItem> members = createSubMenuItems(contentDto, false);
		ArrayList<String> names = new ArrayList<String>();
		for (ContentCheckListTypeItem item : members) {
			names.add(item.name);
		}

		final ABVPopupListWindow wnd = new ABVPopupListWindow(this);
		wnd.setWidth(getRDimensionSize(R.dimen.popup_size_large));
		wnd.setRepresentNames(names);
		wnd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				switch (members.get(position).id) {
				case 6: {
					showContentDeleteDialog(contentDto);
					break;
				}
				case 7: {
					// Copy only stores this content's id in the UI data cache. A later paste on
					// another detail screen reads that id as its source.
					getABVUIDataCache().srcContentId = contentDto.contentId;
					ABVToastUtil.showMakeText(ContentDetailViewActivity.this,
							AndroidStringUtil.format(ContentDetailViewActivity.this, R.string.complete_state,
									new int[]{R.string.copy}), Toast.LENGTH_SHORT);
					break;
				}
				case 8: {
					// 貼り付け
					copyUserInfoCheckOrientation(getABVUIDataCache().srcContentId,
							contentDto.contentId);
					break;
				}
				case 12: {
					doWithContentShare(contentDto);
					break;
				}
				default:
					break;
				}
				// The popup closes after every choice, including ids that have no action.
				wnd.dismiss();
			}
		});
		wnd.showAsDropDown(v);
	}
	
	public void showContentDeleteDialog(final ContentDto contentDto) {
        ABookAlertDialog alert = AlertDialogUtil.deleteContentAlertDialog(ContentDetailViewActivity.this);
        alert.setNegativeButton(R.string.cancel, null);
        alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
            	 // Only after a successful delete are all three flags cleared, so the redraw
            	 // offers Download. A failed delete leaves the screen unchanged.
            	 if (contentDelete(contentDto)) {
            		 mPausedFlg = false;
            		 mDownloadingFlg = false;
            	     mDownloadedFlg = false;
            	     setDownloadStatus();
             	}
             }
        });
       showAlertDialog(alert);
	}
	
	private void showDownloadPauseDialog() {
        ABookAlertDialog a = AlertDialogUtil.createAlertDialog(this, getString(R.string.confirm), getString(R.string.confirm_download_pause));
        a.setNegativeButton(R.string.cancel,  null);
        a.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
            	// Confirming pauses every download before finish. Cancel leaves the screen and its
            	// downloads as they were.
            	contentDownloader.pauseAll();
            	finish();
             }
        });
        showAlertDialog(a);
	}
	
	private void setRelRelatedDownVisibility() {
		// This method only hides the two bars. Showing them happens in the tab change listener
		// when the link tab is chosen.
		if (mLinkAdapter == null || mLinkAdapter.getCheckableCount() == 0) {
			mRelSelectAll.setVisibility(View.GONE);
			mRelRelatedDown.setVisibility(View.GONE);
		}
	}
	
	/** 
	 * 同じ SiteId の ContentDto:一覧画面を表示。
	 */
	public void onClickPublisherAll(View v) {
		// Lists the contents for the site and contract ids held by the UI data cache for the home
		// screen, not those of mContractDto.
		Logger.d("ContentDetailActivity", "onClickPublisherAll: %s", v.getId());
		showPublisherContentList(getABVUIDataCache().getHomeSiteId(), getABVUIDataCache().getHomeContractId());
	}
}
