/*
 * Shows a survey or exam web form ("enquete" or "exam" content) in a WebView and records each
 * submitted reply through EnqueteLogic. onCreate reads the intent extras, picks either a
 * configured layout WebView or, in streaming mode, an HTML5WebView with a JavaScript bridge, and
 * installs a WebViewClient that intercepts "abook-api" URLs (form submission) and, when streaming,
 * "abook..." scheme URLs. State such as pageStart, isPageFinished and latitude/longitude is shared
 * between page callbacks, the location listener, the reload button and teardown. In streaming
 * mode, closing asks the page to run sendLog first, with a 10 s forced finish as fallback.
 * Teardown waits up to 10 s for isPageFinished before destroying the WebView.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.download.ContentZipDownloadNotification;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.EnqueteDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.bl.logic.EnqueteLogic;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;
import jp.ralnovio.abook.abv.cl.util.LocationManagerUtil;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.view.ABVPopupListWindow;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.adf.util.DateTimeUtil;

import org.itri.html5webview.HTML5WebView;

/**
 * Members such as objectId, readingLogFlg, contentDao, contentLogic, meetingManager, handler,
 * subMenuBtn, exitMeetingBtn, contentId and isLinkedContent are not declared in this class and are
 * inherited from ABVContentViewActivity.
 */
public class EnqueteWebViewActivity extends ABVContentViewActivity {
	private static final String TAG = "EnqueteWebViewActivity";

	private Button closeButton;

	private WebView webView;
	private ImageButton btnFontSmall;
	private ImageButton btnFontBig;

	private Button btnLinkOriginalBack;
	private Button historyListBtn;
	private ImageButton reloadButton;
	private ImageButton downloadButton;
	private ImageButton mBtnRemoteStart;
	private ImageButton pauseBtn;
	private ImageButton promoteBtn;
	private ProgressBar m_progress;

	/**
	 * Stays false until the first onPageFinished. That first call injects the page setup script,
	 * and later calls only record exam replies.
	 */
	private boolean pageStart;

	/**
	 * Read from the intent with -1 when absent. Each one only has an effect for "exam" content,
	 * where 1 or 0 selects special handling.
	 */
	private int replyLimit, showResult, sendResult;

	private long abEnqueteId;
	private long abObjectId;
	private long mContentId;
	private String mContentType;

	private boolean isStreaming;
	public static final int HALF_WIDTH = 340;

	/**
	 * -1 means there is no object log, so onResume and onStop skip ContentLogUtil.
	 */
	private int objectLogId;

	private JsInf jsInf = new JsInf();
	/**
	 * Both stay null until the location listener fires. The reload button adds them to the URL
	 * only when both are set.
	 */
	private Double latitude;
	private Double longitude;
	/**
	 * Volatile because it is written from the JavaScript bridge thread and polled from
	 * CommonExecutor threads. Only JsInf.existSetLocation sets it, so it can only become true in
	 * streaming mode.
	 */
	private volatile boolean isPageFinished;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_enquete_webview);

		Intent intent = this.getIntent();
		this.isStreaming = intent.getBooleanExtra("isStreaming", false);
		// Reading logs are switched off for an object opened inside content (objectId not -1),
		// when log sending is disabled globally, or when streaming.
		if ((this.objectId != -1L) || ABVEnvironment.getInstance().disableLogSend || isStreaming) {
			this.readingLogFlg = false;
		}

		this.objectLogId = intent.getIntExtra("objectLogId", -1);
		boolean isDownloadable = intent.getBooleanExtra("isDownloadable", false);
		boolean isUpdate = intent.getBooleanExtra("isUpdate", false);
		final String LINK_URL = intent.getStringExtra("LINKURL");

		this.m_progress = ((ProgressBar) this.findViewById(R.id.refresh_prog));
		this.mContentType = intent.getStringExtra("contentType");
		this.mContentId = intent.getLongExtra("contentId", -1L);
		this.abEnqueteId = intent.getLongExtra("abEnqueteId", -1L);
		// Fixed at 0 and copied into every EnqueteDto built below.
		this.abObjectId = 0L;

		this.replyLimit = intent.getIntExtra("replyLimit", -1);
		this.showResult = intent.getIntExtra("showResult", -1);
		this.sendResult = intent.getIntExtra("sendResult", -1);

		// Streaming hides webView2 and hosts a new HTML5WebView's browser layout, filling
		// streamingLayout. Otherwise the layout's webView3 is used and its settings are set here.
		if (isStreaming) {
			this.findViewById(R.id.webView2).setVisibility(View.GONE);
			FrameLayout streamingLayout = (FrameLayout) this.findViewById(R.id.streamingLayout);
			streamingLayout.setVisibility(View.VISIBLE);
			this.webView = new HTML5WebView(this);
			HTML5WebView html5webview = (HTML5WebView) this.webView;
			View browserLayout = html5webview.getBrowserLayout();
			streamingLayout.addView(browserLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			// Clearing the new flag happens only for streamed content.
			removeNewFlag();
		} else {
			this.webView = (WebView) this.findViewById(R.id.webView3);
			this.webView.setVerticalScrollbarOverlay(true);
			WebSettings settings = this.webView.getSettings();
			
			settings.setSupportMultipleWindows(true);
			
			settings.setLoadsImagesAutomatically(true);
			settings.setBuiltInZoomControls(true);
			settings.setSupportZoom(true);
			settings.setJavaScriptEnabled(true);
			settings.setLoadWithOverviewMode(true);
			settings.setUseWideViewPort(true);
			settings.setPluginState(WebSettings.PluginState.ON);
			settings.setDomStorageEnabled(true);
			settings.setAppCacheEnabled(false);
			// With no cache, each load and reload fetches the form fresh.
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		}

		final RelativeLayout topBar = (RelativeLayout) this.findViewById(R.id.frameTopbar);
		this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		this.closeButton = (Button) this.findViewById(R.id.closeBtn);
		this.closeButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When streaming, the page gets a chance to send its log before the screen closes.
				// callExistsSendLog also finishes the activity after 10 s.
				if (isStreaming) {
					callExistsSendLog();
				} else {
					finishActivity();
				}
			}
		});
		this.btnLinkOriginalBack = (Button) this.findViewById(R.id.btn_link_original_back);
		this.btnLinkOriginalBack.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToBack();
			}
		});
		int pageNumber = intent.getIntExtra("pageNumber", -1);
		// A missing pageNumber (-1) marks content opened from home rather than from a page inside
		// other content.
		boolean homeContent = pageNumber == -1;

		this.subMenuBtn = (ImageButton) this.findViewById(R.id.btn_sub_menu);
		this.historyListBtn = (Button) this.findViewById(R.id.btn_history_list);
		// Both buttons are hidden here even though listeners are attached, because configureRemote
		// later decides their visibility.
		if (homeContent) {
			this.closeButton.setBackgroundResource(R.drawable.btn_home);
			this.historyListBtn.setVisibility(View.GONE);
			this.subMenuBtn.setVisibility(View.GONE);

			this.historyListBtn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					showHistoryList(v);
				}
			});

			this.subMenuBtn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(final View v) {
					mShowedPopupWindow = new ABVPopupListWindow(EnqueteWebViewActivity.this);
					if (isNormalSize()) {
						mShowedPopupWindow.setWidth(getRDimensionSize(R.dimen.popup_size_normal));
					} else {
						mShowedPopupWindow.setWidth(getRDimensionSize(R.dimen.popup_size_large));
					}

					ArrayList<String> representNames = new ArrayList<String>();
					// isExist is captured when the popup opens, so choosing the single item (index
					// 0) sets the favourite to the opposite of that snapshot.
					final boolean isExist = contentLogic.isExsitContentFavorite(getContentId());
					if (isExist) {
						representNames.add(getRString(R.string.remove_favorite_content));
					} else {
						representNames.add(getRString(R.string.add_favorite_content));
					}
					mShowedPopupWindow.setRepresentNames(representNames);

					mShowedPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
							if (index == 0) {
								contentLogic.setFavoriteContent(getContentId(), !isExist);
							}
							mShowedPopupWindow.dismiss();
						}
					});

					mShowedPopupWindow.showAsDropDown(v);
				}
			});
		} else {
			this.historyListBtn.setVisibility(View.GONE);
			this.subMenuBtn.setVisibility(View.GONE);
		}

		if (ABVDataCache.getInstance().serviceOption.isABookCheck() && ABVEnvironment.getInstance().isABookCheck()) {
			this.subMenuBtn.setVisibility(View.GONE);
		}

		final ImageButton btnWebClose = (ImageButton) this.findViewById(R.id.btnWebClose);
		btnWebClose.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the top bar and swaps the toggle button's icon to match the new state.
				if (topBar.getVisibility() == View.VISIBLE) {
					topBar.setVisibility(View.GONE);
					btnWebClose.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_webview_open));
				} else {
					topBar.setVisibility(View.VISIBLE);
					btnWebClose.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_webview_close));
				}
			}
		});

		if (!isStreaming) {
			this.webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					// The bar is shown on every progress event and hidden once progress reaches
					// 100.
					setVisbilityProgress(true);
					if (progress >= 100) {
						setVisbilityProgress(false);
					}
				}

			});
		}
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Logger.d(TAG, "abQuestionNo : " + 0);
				// The first finish of the first page sets up the form. Each later finish of an
				// exam with replyLimit 1 stores a local reply with an empty param and replyFlg
				// true.
				if (pageStart) {
					if (mContentType.equals("exam") && replyLimit == 1) {
						EnqueteLogic enqueteLogic = AbstractLogic.getLogic(EnqueteLogic.class);
						EnqueteDto enqueteDto = new EnqueteDto();
						enqueteDto.abObjectId = abObjectId;
						enqueteDto.abEnqueteId = abEnqueteId;
						enqueteDto.contentId = mContentId;
						enqueteDto.param = "";
						enqueteDto.replyDateStr = DateTimeUtil.getCurrentTimestamp();
						enqueteDto.replyFlg = true;
						enqueteLogic.insertEnquete(enqueteDto);
					}
				} else {
					// Runs once: tells the page how results are sent, and on API level 15 also
					// calls setAndroid403.
					webView.loadUrl("javascript:setResultSendType(true)");
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						webView.loadUrl("javascript:setAndroid403(true)");
					}
					if (!"0".equals("0")) {
						webView.loadUrl("javascript:initDisplay('0')");
					}
					pageStart = true;
				}
				// Input widths are reapplied after every page finish and every zoom change,
				// because both can reset them.
				callFixWidth();
				if (mContentType.equals("exam")) {
					if (sendResult == 0) {
						callChangeButton();
					}
				}
				if (isStreaming)
					callExistsSetLocation();
			}

			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
				super.onScaleChanged(view, oldScale, newScale);
				callFixWidth();
			}

			protected void callFixWidth() {
				// Joins three jQuery statements into one javascript: URL. They set text inputs and
				// textareas without the notResize class to 237 px wide, and textareas also get a
				// 16px font.
				int htmlInputWidth = 237;
				Logger.d(TAG, "htmlInputWidth : " + htmlInputWidth);
				StringBuffer sb = new StringBuffer().append("javascript:jQuery(\":input:text\").not(\".notResize\").css(\"width\",\"" + htmlInputWidth + "px\").css(\"vertical-align\",\"middle\");").append("javascript:jQuery(\"textarea\").not(\".notResize\").css(\"width\",\"" + htmlInputWidth + "px\").css(\"font-size\",\"16px\");").append("javascript:jQuery(\":text\").not(\".notResize\").css(\"width\",\"" + htmlInputWidth + "px\");");

				webView.loadUrl(sb.toString());
			}

			protected void callChangeButton() {
				Logger.d(TAG, "changeButton : ");
				webView.loadUrl("javascript:changeButton()");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// In streaming, every URL starting with "abook" is consumed here (returns true).
				// Page-move and open events are written to contentDao on CommonExecutor, off the
				// UI thread, using the contentId and page query parameters.
				if (isStreaming && url.startsWith("abook")) {
					final Uri uri = Uri.parse(url);
					if (url.startsWith("abooksendlog://")) {
						finishActivity();
					} else if (url.startsWith("abookopenfinish://")) {
						// nothing to do
					} else if (url.startsWith("abookpagemove://")) {
						CommonExecutor.execute(new Runnable() {
							@Override
							public void run() {
								contentDao.updateLastViewedPage(Long.parseLong(uri.getQueryParameter("contentId")), Integer.parseInt(uri.getQueryParameter("page")));
							}
						});
					} else if (url.startsWith("abookopen://")) {
						CommonExecutor.execute(new Runnable() {
							@Override
							public void run() {
								contentDao.updateContentReadingDate(new Date(), Long.parseLong(uri.getQueryParameter("contentId")));
							}
						});
					}
					return true;
				}

				// autoSave chooses which script runs after a stored reply: showEnd() or
				// showMsgs(). An exam with showResult 0 gets showMsgs().
				boolean autoSave = true;
				if (mContentType.equals("exam") && showResult == 0) {
					autoSave = false;
				}

				// An exam with sendResult 0 is never sent over the network. It is stored locally
				// with replyFlg true.
				boolean isSend = true;
				if (mContentType.equals("exam") && sendResult == 0) {
					isSend = false;
				}

				// The query string of an abook-api URL carries the form answers. The pending entry
				// for this enquete in ContentViewActivity.enqueteMap is dropped first.
				if (url.startsWith("abook-api")) {
					if (ContentViewActivity.enqueteMap.containsKey(abEnqueteId)) {
						ContentViewActivity.enqueteMap.remove(abEnqueteId);
					}
					String param = Uri.parse(url).getQuery();
					Timestamp replyTimestamp = DateTimeUtil.getCurrentTimestamp();
					boolean enqueteSubmit = true;
					EnqueteLogic enqueteLogic = AbstractLogic.getLogic(EnqueteLogic.class);
					EnqueteDto enqueteDto = new EnqueteDto();
					enqueteDto.abObjectId = abObjectId;
					enqueteDto.abEnqueteId = abEnqueteId;
					enqueteDto.contentId = mContentId;
					enqueteDto.param = param;
					enqueteDto.replyDateStr = replyTimestamp;
					if (isSend) {
						// If the reply succeeds, replyFlg is the server result. If the network is
						// disconnected on an exam without offline transmission, a toast is shown
						// and nothing is stored or shown. If the network is disconnected in any
						// other case, the reply is stored with replyFlg false. Any other exception
						// shows the error toast, but the reply is still stored and the page still
						// advances. Example: exam, sendResult 1, showResult 0, online → isSend
						// true, autoSave false, the reply is sent and stored, then showMsgs()
						// runs.
						try {
							boolean replySucceed = enqueteLogic.enqueteReply(enqueteDto.contentId, enqueteDto.abObjectId, replyTimestamp, enqueteDto.param);
							enqueteDto.replyFlg = replySucceed;
						} catch (NetworkDisconnectedException e) {
							enqueteDto.replyFlg = false;
							enqueteSubmit = false;
							Logger.e(TAG, "enqueteReply error", e);
							if (mContentType.equals("exam") && !ABVDataCache.getInstance().serviceOption.isTransmitExamAtOffline()) {
								ABVToastUtil.showMakeText(getApplicationContext(), R.string.exam_message, Toast.LENGTH_LONG);
								autoSave = false;
							} else {
								enqueteSubmit = true;
							}
						} catch (Exception e) {
							enqueteDto.replyFlg = false;
							Logger.e(TAG, "enqueteReply error", e);
							ABVToastUtil.showMakeText(getApplicationContext(), R.string.ERROR, Toast.LENGTH_LONG);
						}
					} else {
						enqueteDto.replyFlg = true;
						enqueteSubmit = true;
					}
					if (enqueteSubmit) {
						enqueteLogic.insertEnquete(enqueteDto);
						if (autoSave) {
							webView.loadUrl("javascript:showEnd()");
						} else {
							webView.loadUrl("javascript:showMsgs()");
						}
					}
				}
				// Returning true for every URL means the WebView never navigates by itself. Links
				// other than abook-api ones are dropped.
				return true;
			}
		});

		if (isStreaming) {
			// The bridge named "android" exists only in streaming mode. callExistsSetLocation and
			// callExistsSendLog rely on it to get answers back.
			this.webView.addJavascriptInterface(this.jsInf, "android");
		}
		Logger.d(TAG, "loadUrl: " + LINK_URL);
		this.webView.loadUrl(LINK_URL);

		this.btnFontSmall = ((ImageButton) this.findViewById(R.id.font_small));
		this.btnFontSmall.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFontSmall();
			}
		});
		// Returning false lets the click listener still receive the tap.
		this.btnFontSmall.setOnTouchListener(new Button.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		this.btnFontBig = ((ImageButton) this.findViewById(R.id.font_big));
		this.btnFontBig.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFontBig();
			}
		});
		this.btnFontBig.setOnTouchListener(new Button.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		this.reloadButton = ((ImageButton) this.findViewById(R.id.btn_reload));
		this.reloadButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d(TAG, "ReloadUrl");
				// Parameters are added with "&", so LINK_URL is expected to already contain a
				// query. With latitude 35.0 and longitude 139.0, it becomes LINK_URL +
				// "&reload=true&latitude=35.0&longitude=139.0".
				if (latitude == null || longitude == null) {
					webView.loadUrl(LINK_URL + "&reload=true");
				} else {
					webView.loadUrl(LINK_URL + "&reload=true" + "&latitude=" + String.valueOf(latitude) + "&longitude=" + String.valueOf(longitude));
				}
			}
		});
		if (isStreaming)
			reloadButton.setVisibility(View.VISIBLE);

		this.downloadButton = ((ImageButton) this.findViewById(R.id.btn_download));
		this.downloadButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d(TAG, "Click download");
				try {
					// The button is disabled before download starts so repeated taps do not queue
					// it again. It is re-enabled only when download throws.
					downloadButton.setEnabled(false);
					ContentDownloader.getInstance().download(mContentId);
					ABVToastUtil.showMakeText(getApplicationContext(), R.string.download_start, Toast.LENGTH_SHORT);
				} catch (Exception e) {
					Logger.e(TAG, "Download failed.", e);
					downloadButton.setEnabled(true);
					handleErrorMessageToast(e);
				}
			}
		});
		if (isDownloadable) {
			this.downloadButton.setVisibility(View.VISIBLE);

			// An update icon replaces the download icon when the content already exists and has a
			// newer version.
			if (isUpdate) {
				this.downloadButton.setBackgroundResource(R.drawable.btn_update);
			} else {
				this.downloadButton.setBackgroundResource(R.drawable.btn_download);
			}
		}

		// リモートオンボタン設定
		this.mBtnRemoteStart = ((ImageButton) this.findViewById(R.id.btn_remote_start));
		this.mBtnRemoteStart.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Remote start and pause only flip meetingManager's paused flag. configureRemote
				// then redraws the buttons from that state.
				meetingManager.setPaused(false);
				configureRemote();
			}
		});

		this.exitMeetingBtn = (ImageButton) this.findViewById(R.id.btn_exitMeeting);
		this.exitMeetingBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger.v(TAG, "exit onClick");
				showMeetingExitDialog();
			}
		});

		this.promoteBtn = (ImageButton) this.findViewById(R.id.btn_promote);
		this.promoteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger.v(TAG, "promote onClick");
				sendPromoteRequest();
			}
		});

		this.pauseBtn = (ImageButton) this.findViewById(R.id.btn_remote_pause);
		this.pauseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger.v(TAG, "remoteOnOff onClick");
				meetingManager.setPaused(true);
				configureRemote();
			}
		});

		// Remote buttons are set up unless this is ABook check mode with linked content, which the
		// block at the end of onCreate handles.
		if (!ABVEnvironment.getInstance().isABookCheck() || !isLinkedContent) {
			configureRemote();
		}

		// Location is requested only when streaming, the location permission preference is on, the
		// contract allows reading-log GPS, and the usable_location_service resource is 1.
		if (isStreaming
				&& PreferenceUtil.get(EnqueteWebViewActivity.this, "permissionAccessLocation", false)
				&& AbstractLogic.getLogic(ContractLogic.class).getUsableReadinglogGps()
				&& EnqueteWebViewActivity.this.getResources().getInteger(R.integer.usable_location_service) == 1) {
			LocationManagerUtil locationManagerUtil = new LocationManagerUtil(this, new LocationManagerUtil.LocationManagerUtilListener() {

				@Override
				public void onGetLocationFailed() {
					Logger.w(TAG, "onGetLocationFailed");
				}

				@Override
				public void onGetLocation(Location location) {
					// Stored in fields so the reload button can also add them to the URL.
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					Logger.v(TAG, "location latitude(%s), longitude(%s)", latitude, longitude);

					CommonExecutor.execute(new Runnable() {
						@Override
						public void run() {
							// isPageFinished is set only when the page reports setLocation as
							// defined, so setLocation is never called before it exists. This polls
							// every 100 ms until then, or until the screen closes or is destroyed.
							while (!isPageFinished && !isFinishing() && !isDestroyed())
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
								}
							// Reached after the wait ends for any reason. The null check skips the
							// call when the web view has already been released.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (webView != null) {
										webView.loadUrl("javascript:setLocation(" + String.valueOf(latitude) + "," + String.valueOf(longitude) + ")");
									}
								}
							});
						}
					});
				}
			});

			locationManagerUtil.startLocationService();
		}

		// Linked enquete or exam content in ABook check mode shows only the back-to-original
		// button and the close button, which gets the first-back icon. The content is looked up by
		// the inherited contentId, not mContentId.
		if (ABVEnvironment.getInstance().isABookCheck() && isLinkedContent) {
			ContentDao dao = AbstractDao.getDao(ContentDao.class);
			ContentDto dto = dao.getContent(contentId);

			if ("enquete".equals(dto.contentType) || "exam".equals(dto.contentType)) {
				this.closeButton.setBackgroundResource(R.drawable.btn_first_back);
				this.btnLinkOriginalBack.setVisibility(View.VISIBLE);
				this.subMenuBtn.setVisibility(View.GONE);
				this.historyListBtn.setVisibility(View.GONE);
				this.reloadButton.setVisibility(View.GONE);
				this.downloadButton.setVisibility(View.GONE);
				this.mBtnRemoteStart.setVisibility(View.GONE);
				this.exitMeetingBtn.setVisibility(View.GONE);
				this.promoteBtn.setVisibility(View.GONE);
				this.pauseBtn.setVisibility(View.GONE);
			}
		}
	}

	private void removeNewFlag() {
		// The content's new flag is cleared once and saved. Content that is already not new is
		// left untouched.
		ContentDto contentDto = AbstractDao.getDao(ContentDao.class).getContent(this.mContentId);
		if (contentDto.newFlg) {
			contentDto.newFlg = false;
			this.contentDao.updateContent(contentDto, false);
		}
	}

	public void setVisbilityProgress(boolean isVisible) {
		if (isVisible)
			this.m_progress.setVisibility(View.VISIBLE);
		else
			this.m_progress.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		Logger.d(TAG, "onDestroy");
		// Called from both onDestroy and onDetachedFromWindow. Whichever posted release runs
		// second finds webView null and does nothing.
		finishWebView();
		super.onDestroy();
	}

	/**
	 * Polls isPageFinished up to 100 times at 100 ms, so at most 10 s. Without streaming the flag
	 * is never set, so it always waits the full 10 s. It then detaches, destroys and nulls the web
	 * view on the handler's thread.
	 */
	public void finishWebView() {
		CommonExecutor.execute(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 100; i++) {
					if (isPageFinished)
						break;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (webView != null) {
							ViewGroup parent = (ViewGroup) webView.getParent();
							if (parent != null) {
								parent.removeView(webView);
							}

							webView.removeAllViews();

							webView.destroy();
							webView = null;
						}
					}
				});
			}
		});
	}

	@Override
	public void onDetachedFromWindow() {
		Logger.d(TAG, "onDetachedFromWindow");
		super.onDetachedFromWindow();
		finishWebView();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Streaming consumes the back key and goes through the send-log handshake. Otherwise the
		// screen finishes and false is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isStreaming) {
				callExistsSendLog();
			} else {
				finishActivity();
				return false;
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void finishActivity() {
		// For top-level content (objectId -1), all content view activities are closed too, except
		// in ABook check mode with linked content.
		setResult(RESULT_OK, new Intent());
		finish();
		if (this.objectId == -1L) {
			if (!ABVEnvironment.getInstance().isABookCheck() || !isLinkedContent) {
				ActivityHandlingHelper.getInstance().finishAllContentViewActivity(false);
			}
		}
	}

	@Override
	public void onResume() {
		Logger.i(TAG, "onResume");
		super.onResume();

		// Object logging resumes only when an objectLogId was passed and the screen is not
		// streaming. onStop applies the same rule to end the log.
		if (this.objectLogId == -1)
			return;
		if (this.isStreaming)
			return;

		ContentLogUtil.getInstance().resumeObjectLog(this.getContentId(), this.objectLogId);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops any page still loading when the screen is no longer visible.
		this.webView.stopLoading();

		if (this.objectLogId == -1)
			return;
		if (this.isStreaming)
			return;
		ContentLogUtil.getInstance().endObjectLog(this.getContentId(), this.objectLogId);
	}

	@Override
	public void configureRemote() {
		// Top-level content in a subscribed meeting hides close and history. When paused, it
		// offers remote start and, outside ABook check, the sub menu. When not paused, it offers
		// pause, exit and promote. Any other case restores normal navigation and shows exit only
		// if the meeting is sendable.
		if (objectId == -1L && meetingManager.isSubscribed()) {
			this.closeButton.setVisibility(View.INVISIBLE);
			this.historyListBtn.setVisibility(View.INVISIBLE);
			if (meetingManager.isPaused()) {
				if (!ABVDataCache.getInstance().serviceOption.isABookCheck() || !ABVEnvironment.getInstance().isABookCheck()) {
					this.subMenuBtn.setVisibility(View.VISIBLE);
				}
				this.mBtnRemoteStart.setVisibility(View.VISIBLE);
				this.pauseBtn.setVisibility(View.GONE);
				this.exitMeetingBtn.setVisibility(View.GONE);
				this.promoteBtn.setVisibility(View.GONE);
			} else {
				this.subMenuBtn.setVisibility(View.GONE);
				this.mBtnRemoteStart.setVisibility(View.GONE);
				this.pauseBtn.setVisibility(View.VISIBLE);
				this.exitMeetingBtn.setVisibility(View.VISIBLE);
				this.promoteBtn.setVisibility(View.VISIBLE);
			}
		} else {
			this.closeButton.setVisibility(View.VISIBLE);
			if (objectId == -1L) {
				this.historyListBtn.setVisibility(View.VISIBLE);
				if (!ABVDataCache.getInstance().serviceOption.isABookCheck() || !ABVEnvironment.getInstance().isABookCheck()) {
					this.subMenuBtn.setVisibility(View.VISIBLE);
				}
			} else {
				this.historyListBtn.setVisibility(View.GONE);
				this.subMenuBtn.setVisibility(View.GONE);
			}
			this.mBtnRemoteStart.setVisibility(View.GONE);

			if (meetingManager.isSendable()) {
				this.exitMeetingBtn.setVisibility(View.VISIBLE);
			}
			this.pauseBtn.setVisibility(View.GONE);
			this.promoteBtn.setVisibility(View.GONE);
		}

		if (meetingManager.isConnected() && meetingManager.isOwner()) {
			// For a connected owner, each touch toggles the participant count overlay. Returning
			// false still lets the WebView handle the touch.
			this.webView.setOnTouchListener(new View.OnTouchListener() {
				boolean showCount = false;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Logger.d(TAG, "onTouch showCount=" + showCount);
					showCount = !showCount;
					setMeetingParticipantCount(showCount, findViewById(android.R.id.content));
					v.performClick();
					return false;
				}
			});
		}
		// ABook check mode always hides history, overriding the branches above.
		if (ABVEnvironment.getInstance().isABookCheck()) {
			this.historyListBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDownloadingContentZip(ContentZipDownloadNotification notification) {
		// The download notification is handled on the UI thread: a success toast is shown and the
		// download button is hidden.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ABVToastUtil.showMakeText(getApplicationContext(), R.string.download_success, Toast.LENGTH_SHORT);
				EnqueteWebViewActivity.this.downloadButton.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Asks the page whether setLocation is defined. The answer comes back through the bridge as
	 * android.existSetLocation("true" or "false").
	 */
	private void callExistsSetLocation() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					webView.loadUrl("javascript:android.existSetLocation(typeof setLocation == 'function')");
				}
			}
		});
	}

	/**
	 * Asks the page whether sendLog exists and gets the answer through existSendLog. If the screen
	 * has not closed within 10 s and webView is still set, it is finished forcibly.
	 */
	private void callExistsSendLog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:android.existSendLog(typeof sendLog == 'function')");
			}
		});

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					Logger.w(TAG, "Finish forcibly");
					finishActivity();
				}
			}
		}, 10000);
	}

	/**
	 * Methods called from page JavaScript. They run off the UI thread, so UI work is posted with
	 * runOnUiThread or handler.
	 */
	private class JsInf {
		@JavascriptInterface
		public void existSetLocation(String str) {
			Logger.d(TAG, "existSetLocation=%s", str);
			// Any answer but "true" retries the check after 1 s until the page defines
			// setLocation or the web view is released.
			if (str != null && str.equals("true"))
				isPageFinished = true;
			else
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						callExistsSetLocation();
					}
				}, 1000);
		}

		@JavascriptInterface
		public void existSendLog(String str) {
			Logger.d(TAG, "existSendLog=%s", str);
			// If sendLog exists, it is run in the page. Otherwise the screen finishes at once.
			if (str != null && str.equals("true"))
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							webView.loadUrl("javascript:sendLog()");
						} catch (Exception e) {
							Logger.e(TAG, "javascript:sendLog error. " + e.toString());
						}
					}
				});
			else
				finishActivity();
		}
	}

	public void setFontSmall() {
		// Switches the page to its default font size and marks the small-font button as selected.
		this.webView.loadUrl("javascript:defaultFontSize()");
		this.btnFontSmall.setBackgroundResource(R.drawable.btn_small_font_on_blue);
		this.btnFontBig.setBackgroundResource(R.drawable.btn_big_font_off_blue);
	}

	public void setFontBig() {
		// Switches the page to its large font size and marks the big-font button as selected.
		this.webView.loadUrl("javascript:largeFontSize()");
		this.btnFontSmall.setBackgroundResource(R.drawable.btn_small_font_off_blue);
		this.btnFontBig.setBackgroundResource(R.drawable.btn_big_font_on_blue);
	}
}
