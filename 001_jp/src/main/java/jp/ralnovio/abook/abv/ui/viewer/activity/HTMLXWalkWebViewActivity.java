/*
 * Hosts an XWalkView that loads the URL from the launching intent, either as a streaming page with
 * an extra HTML5WebView layout and a JavaScript bridge, or as a regular page with zoom, no-cache
 * and touch settings. onCreate wires the toolbar buttons, a resource client that catches
 * custom-scheme URLs and turns them into database updates, custom logs, page-move handling or
 * beacon dialogs, and a UI client that sends file chooser requests to camera intents whose results
 * return through onActivityResult. In streaming mode, closing goes through callExistsSendLog,
 * which asks the page through the JsInf bridge whether a sendLog function exists and finishes
 * anyway after ten seconds. onStop ends the object or page reading logs, and finishWebView tears
 * the view down after waiting up to about ten seconds for isPageFinished.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.download.ContentZipDownloadNotification;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentCustomLogLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentReadingLogLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.view.ABVPopupListWindow;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.home.helper.PanoViewHelper;
import jp.ralnovio.adf.util.DateTimeUtil;

import org.itri.html5webview.HTML5WebView;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;
import org.xwalk.core.XWalkWebResourceRequest;
import org.xwalk.core.XWalkWebResourceResponse;

public class HTMLXWalkWebViewActivity extends ParentWebViewActivity {

	private final static String TAG = "HTMLXWalkWebViewActivity";

	/**
	 * Bridge object exposed to page JavaScript under the name "android"; onCreate registers it
	 * only when streaming or when mXWalkOpenType is 1 or 2.
	 */
	private JsInf jsInf;

	/**
	 * Read from the "isStreaming" extra; it picks the layout, turns off the reading log, routes
	 * close and back through the sendLog check, and hides the web back/forward buttons.
	 */
	private boolean isStreaming;

	/**
	 * Created only in streaming mode, so onKeyDown checks isStreaming before touching it.
	 */
	private HTML5WebView html5WebView;

	private FrameLayout xWalkLayout;

	private ImageButton reloadButton, downloadButton;

	/**
	 * Assigned on both onCreate paths and set to null by finishWebView on the UI thread; callbacks
	 * that can run after teardown check it for null.
	 */
	private XWalkView webView;

	/**
	 * -1 means no object log. Otherwise, outside streaming, onResume resumes the object log and
	 * onStop ends it; when it is -1, onStop ends the page and content read logs instead.
	 */
	private int objectLogId;

	/**
	 * Filled in by the doParameter callback; a non-null value is what makes onStop close the page
	 * read log.
	 */
	private Date lastPageStartDate;

	/**
	 * Pending file chooser callback; onActivityResult or the 500 ms fallback answers it once and
	 * then clears it.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Set when a back key-down closed the HTML5 custom view, so the matching key-up is swallowed
	 * instead of closing the activity.
	 */
	private boolean customViewHiddenOnKeyDown = false;

	/**
	 * Starts at 0 and is replaced only when the doParameter callback map has a "lastPageNo" key;
	 * onStop passes it to endContentPageReadLog.
	 */
	private Integer lastPageNo = 0;

	/**
	 * Reads the intent extras, builds the view tree for the streaming or regular mode, installs
	 * the UI and resource clients, loads the URL, and then sets button visibility for home,
	 * meeting and linked-content states.
	 */
	public void onCreate(Bundle savedInstanceState) {
		Logger.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		this.jsInf = new JsInf();
		setContentView(R.layout.ac_html_xwalk);

		commonOnCreate();
		Intent intent = getIntent();
		isStreaming = intent.getBooleanExtra("isStreaming", false);

		boolean disableLogSend = ABVEnvironment.getInstance().disableLogSend;

		// The reading log stays on only for a plain content view: an object id, a global log-send
		// switch or streaming each turn it off.
		if (objectId != -1 || disableLogSend || isStreaming) {
			readingLogFlg = false;
		}

		objectLogId = intent.getIntExtra("objectLogId", -1);
		boolean isDownloadable = intent.getBooleanExtra("isDownloadable", false);
		boolean isUpdate = intent.getBooleanExtra("isUpdate", false);
		isInteractiveMode = intent.getBooleanExtra("InteractiveMode", false);
		final String url = intent.getStringExtra("LINKURL");
		// Defaults to -1. It limits which linked contents may be opened and is saved as
		// syncTargetProjectId when back is pressed.
		mProjectId = intent.getLongExtra("projectId", -1);	//コンテンツが所属しているプロジェクトのID

		if (isStreaming) {
			// The HTML5WebView layout is added first and the XWalkView second, so the XWalkView is
			// drawn on top in the FrameLayout. Both fill the parent.
			FrameLayout streamingLayout = (FrameLayout) findViewById(R.id.streamingLayout);
			streamingLayout.setVisibility(View.VISIBLE);

			html5WebView = new HTML5WebView(this);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			streamingLayout.addView(html5WebView.getBrowserLayout(), params);
			// ページはXWalkViewで読み込む（以降の処理はすべて webView を使う）
			webView = new XWalkView(this);
			streamingLayout.addView(webView, params);

			// Streaming pages count as opened here, so the content's new flag is cleared at once.
			removeNewFlag();

		} else {
			webView = new XWalkView(this);

			xWalkLayout = (FrameLayout) findViewById(R.id.xWalkLayout);
			xWalkLayout.setVisibility(View.VISIBLE);

			// In regular mode the view is added with WRAP_CONTENT to xWalkLayout, which is the
			// layout the interactive back button is later added to.
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			xWalkLayout.addView(webView, params);

			webView.setVerticalFadingEdgeEnabled(false);
			//ブラウザキャッシュ削除
			webView.clearCache(true);

			XWalkSettings webSettings = webView.getSettings();

			webSettings.setSupportMultipleWindows(true);

			webSettings.setLoadsImagesAutomatically(true);
			// The empty branch is intentional in effect: zoom stays off only when interactive mode
			// and the disable_interactive_scailing resource are both true; in every other case
			// built-in zoom is enabled.
			if (isInteractiveMode && getResources().getBoolean(R.bool.disable_interactive_scailing)) {
			} else {
				webSettings.setBuiltInZoomControls(true);
				webSettings.setSupportZoom(true);
			}

			/*
			 * Configure the webView to allow JavaScript to run
			 */
			webSettings.setJavaScriptEnabled(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setDomStorageEnabled(true);

			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

			// Remote debugging of the page is switched on only when debug logging is enabled.
			if (Logger.isDebugEnabled()) {
				/*
				 * Enable the remote debugging over inspect://
				 */
				XWalkPreferences.setValue("remote-debugging", true);
			}

			if (isInteractiveMode && objectId == -1) {
				// In interactive mode without an object id, a touch adds the interactive back
				// button at the bottom-left with 10 px margins. Returning false lets the XWalkView
				// still handle the touch.
				webView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						params.setMargins(10, 0, 0, 10);
						params.gravity = Gravity.BOTTOM | Gravity.LEFT;
						xWalkLayout.addView(showInteractiveBackButton(), params);
						return false;
					}
				});
			}
			// Consuming the long click stops the view's default long-press behaviour.
			webView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
                /* 長押しイベントを消費する */
					return true;
				}
			});
		}

		// Hardware layer type is set for both modes, after the view is created.
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		final RelativeLayout topBar = (RelativeLayout) findViewById(R.id.frameTopbar);

		// In streaming mode, closing first gives the page a chance to send its log (see
		// callExistsSendLog); otherwise the activity and related content activities finish at
		// once.
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isStreaming) {
					callExistsSendLog();
				} else {
					finishActivity();
				}
			}
		});
		closeButton.setVisibility(View.VISIBLE);

		// Home mode means no "pageNumber" extra and mXWalkOpenType of -1. Only then are the
		// history list and sub-menu wired; otherwise both are hidden.
		boolean isHome = intent.getIntExtra("pageNumber", -1) == -1 && mXWalkOpenType == -1;

		if (isHome) {
			closeButton.setBackgroundResource(R.drawable.btn_home);
			historyListBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showHistoryList(v);
				}
			});
			subMenuBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mShowedPopupWindow = new ABVPopupListWindow(HTMLXWalkWebViewActivity.this);
					if(HTMLXWalkWebViewActivity.this.isNormalSize()) {
						mShowedPopupWindow.setWidth(getRDimensionSize(R.dimen.popup_size_normal));
					} else {
						mShowedPopupWindow.setWidth(getRDimensionSize(R.dimen.popup_size_large));
					}
					ArrayList<String> views = new ArrayList<String>();
					// The favourite state is read once when the popup opens. Selecting the single
					// entry writes the opposite of that captured value.
					boolean isExist = ParentWebViewActivity.contentLogic.isExsitContentFavorite(HTMLXWalkWebViewActivity.this.getContentId());
					if (isExist) {
						views.add(HTMLXWalkWebViewActivity.this.getRString(R.string.remove_favorite_content));
					} else {
						views.add(HTMLXWalkWebViewActivity.this.getRString(R.string.add_favorite_content));
					}

					mShowedPopupWindow.setRepresentNames(views);
					mShowedPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
							if (position == 0) {
								ParentWebViewActivity.contentLogic.setFavoriteContent(HTMLXWalkWebViewActivity.this.getContentId(), !isExist);
							}
							mShowedPopupWindow.dismiss();
						}
					});

					mShowedPopupWindow.showAsDropDown(v);
				}
			});
		} else {
			historyListBtn.setVisibility(View.GONE);
			subMenuBtn.setVisibility(View.GONE);
		}



		btnLinkOriginalBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToBack();
			}
		});

		// The sub-menu is hidden when both the service option and the environment report the check
		// mode.
		if (ABVDataCache.getInstance().serviceOption.isABookCheck() && ABVEnvironment.getInstance().isABookCheck()) {
			subMenuBtn.setVisibility(View.GONE);
		}
		
		
		final Button btnWebBack = (Button) findViewById(R.id.btnWebBack);
		final Button btnWebForward = (Button) findViewById(R.id.btnWebForward);
		// Streaming pages get no web back/forward buttons; onLoadFinished still updates their
		// state, but they stay hidden.
		if (isStreaming) {
			btnWebBack.setVisibility(View.GONE);
			btnWebForward.setVisibility(View.GONE);
		}
		
		/*** Hide or Show navigator bar ***/
		btnWebClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (topBar.getVisibility() == View.VISIBLE) {
					topBar.setVisibility(View.GONE);
					btnWebClose.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_webview_open));
				}
				else {
					topBar.setVisibility(View.VISIBLE);
					btnWebClose.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_webview_close));
				}
			}
		});

		// In interactive mode without an object id, the top bar and its toggle are both hidden,
		// leaving only the touch-added back button.
		if (isInteractiveMode && objectId == -1) {
			btnWebClose.setVisibility(View.GONE);
			topBar.setVisibility(View.GONE);
		}

		if (!isStreaming) {
			// The file chooser client is installed only outside streaming mode.
			webView.setUIClient(new XWalkUIClient(webView) {
				@Override
				public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
					super.openFileChooser(view, uploadMsg, acceptType, capture);

					Logger.d(TAG, "*********************commonOpenFileChooser");

					boolean isCameraIntent = false;

					if (acceptType.toLowerCase().indexOf("image") != -1) {
						isCameraIntent = startCameraIntent(103, "Camera", "image", true);
					} else if (acceptType.toLowerCase().indexOf("video") != -1) {
						isCameraIntent = startCameraIntent(104, "Video", "video", true);
					}

					// Kept so that onActivityResult can answer the page once the camera returns.
					mUploadMessage = uploadMsg;
					if (isCameraIntent) {
						// 結果は onActivityResult で返す
					} else {
						// When no camera intent started, the callback is answered with null after
						// 500 ms and cleared, so the page's pending chooser request is closed.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mUploadMessage != null) {
									mUploadMessage.onReceiveValue(null);
								}

								mUploadMessage = null;
							}
						}, 500);
						super.openFileChooser(view, uploadMsg, acceptType, capture);
					}


					Logger.i(TAG, "oepnFile acceptType : %s, capture : %s", acceptType, capture);
				}
			});
		}

		webView.setResourceClient(new XWalkResourceClient(webView) {
			@Override
			public void onReceivedResponseHeaders(final XWalkView view, XWalkWebResourceRequest request,
					XWalkWebResourceResponse response) {
				String url = request.getUrl().toString();
				// Each response's URL and HTTP status are handed to the shared handler in the
				// parent class.
				commonOnReceivedResponseHeaders(url, response.getStatusCode());
			}
			
			@Override
			public void onProgressChanged(XWalkView view, int progressInPercent) {
				// Progress is reported only for regular pages.
				if (!isStreaming) {
					commonProgressChanged(progressInPercent);
				}
			}

			@Override
			public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
				Logger.e(TAG, "onReceivedError errorCode=%s, description=%s, failingUrl=%s", errorCode, description, failingUrl);
			}
			
			@Override
			public void onLoadFinished(final XWalkView view, String url) {
				super.onLoadFinished(view, url);

				// History state is refreshed after every load. The click listeners check
				// canGoBack/canGoForward again when clicked, because the history may have changed
				// since this load.
				if (view.getNavigationHistory() != null) {
					btnWebBack.setEnabled(view.getNavigationHistory().canGoBack());
					btnWebBack.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (view.getNavigationHistory().canGoBack()) {
								view.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
							}
						}
					});
					btnWebForward.setEnabled(view.getNavigationHistory().canGoForward());
					btnWebForward.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (view.getNavigationHistory().canGoForward()) {
								view.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.FORWARD, 1);
							}
						}
					});
				}

				// Streaming pages count as finished only once JsInf.existSetLocation reports the
				// page's setLocation function; regular pages count as finished here. finishWebView
				// waits on this flag.
				if (isStreaming) {
					callExistsSetLocation();
				} else {
					isPageFinished = true;
				}
			}

			@Override
            public boolean shouldOverrideUrlLoading(final XWalkView view, String url) {
				Logger.d(TAG, "shouldOverrideUrlLoading: %s", url);

				if (url.startsWith("abook")) {
					final Uri uri = Uri.parse(url);

					// Streaming schemes: sendlog finishes the activity, openfinish is ignored,
					// pagemove stores the last viewed page and open stores the reading date. The
					// database writes run on the background executor, with contentId and page
					// taken from the query string.
					if(isStreaming) {
						if (url.startsWith("abooksendlog://")) {
							finishActivity();
						} else if (url.startsWith("abookopenfinish://")) {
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
									// 既読日時更新
									contentDao.updateContentReadingDate(new Date(), Long.parseLong(uri.getQueryParameter("contentId")));
								}
							});
						}
					} else {
						String post = "/" + url;
						if (post.startsWith("/abooksendcustomlog")) {
							CommonExecutor.execute(new Runnable() {
								@Override
								public void run() {
									// Custom logs are written only while a reading log exists (-1
									// means none). The timestamp is the current time formatted to
									// whole seconds, together with up to five query parameters.
									if (readingLogId != -1) {
										ContentCustomLogLogic customLogLogic = AbstractLogic.getLogic(ContentCustomLogLogic.class);
										Date readingDate = DateTimeUtil.formatDate(DateTimeUtil.getCurrentDate(), "yyyy-MM-dd HH:mm:ss");

										String param1 = uri.getQueryParameter("param1");
										String param2 = uri.getQueryParameter("param2");
										String param3 = uri.getQueryParameter("param3");
										String param4 = uri.getQueryParameter("param4");
										String param5 = uri.getQueryParameter("param5");

										customLogLogic.insertContentCustomLog(contentId, readingLogId, readingDate, param1, param2, param3, param4, param5);
									}
								}
							});

						} else if (post.startsWith("/abookmovepage") || post.startsWith("/abookcontentlink") || post.startsWith("/abookdetaillog")) {

							// Every query parameter is copied into a map, plus "uri". For example,
							// "?page=3&x=1" gives {page=3, x=1, uri=/abookmovepage...}.
							Map<String, String> getParmMap = new HashMap<String, String>();

							Set<String> names = uri.getQueryParameterNames();
							for(String name : names) {
								getParmMap.put(name, uri.getQueryParameter(name));
							}
							getParmMap.put("uri", post);

							// In the check environment, a link from common content may only go to
							// common content. Otherwise, a link from project-related content may
							// only go to content related to the same project. A blocked link shows
							// a toast, and returning true stops the navigation.
							if (post.startsWith("/abookcontentlink") && ABVEnvironment.getInstance().isABookCheck()) {
								Long linkContentId = Long.valueOf(getParmMap.get("contentId"));
								if (ActivityHandlingHelper.getInstance().isExistCommonContent(contentId)) {
									if (!ActivityHandlingHelper.getInstance().isExistCommonContent(linkContentId)) {
										ABVToastUtil.showMakeText(getApplicationContext(), R.string.msg_not_common_content, Toast.LENGTH_SHORT);
										return true;
									}
								} else if (ActivityHandlingHelper.getInstance().isExistRelatedContent(contentId, mProjectId)) {
									if (!ActivityHandlingHelper.getInstance().isExistRelatedContent(linkContentId, mProjectId)) {
										ABVToastUtil.showMakeText(getApplicationContext(), R.string.msg_not_related_content, Toast.LENGTH_SHORT);
										return true;
									}
								}
							}
							// The current page number, reading log id and page start date go in.
							// The callback writes back only the keys present in its map, so absent
							// keys keep their old values. A non-null result that does not start
							// with "OK" is shown as an error dialog.
							String result = PanoViewHelper.getInstance().doParameter(getParmMap, getApplicationContext(), contentId, lastPageNo, readingLogId, 
									lastPageStartDate, isInteractiveMode ? 1 : 0,
									new Callback() {
										@Override
										public Object callback(Object resultMap) {
											Map<String, Object> map = (Map<String, Object>) resultMap;
											if (map.containsKey("lastPageNo")) {
												lastPageNo = (Integer) map.get("lastPageNo");
											}
											if (map.containsKey("lastPageStartDate")) {
												lastPageStartDate = (Date) map.get("lastPageStartDate");
											}
											if (map.containsKey("readingLogId")) {
												readingLogId = (Integer) map.get("readingLogId");
											}
											return null;
										}
									});
							if (result != null && !result.startsWith("OK")) {
								showSimpleAlertDialog(getRString(R.string.error), result);
							}
						} else if (post.startsWith("/abookopengetitsshare")) {
							// Only the optional "shareUrl" parameter is used. A second request
							// while the beacon dialog is showing is only logged.
							Map<String, String> getParmMap = new HashMap<String, String>();

							Set<String> names = uri.getQueryParameterNames();
							for(String name : names) {
								getParmMap.put(name, uri.getQueryParameter(name));
							}

							String shareUrl = null;
							if (getParmMap.containsKey("shareUrl")) {
								shareUrl = getParmMap.get("shareUrl");
							}

							if(beaconDialog != null && beaconDialog.isShowing()) {
								Logger.d(TAG, "Already Open Beacon Dialog");
							} else {
								beaconDialog = showBeaconForXWalkView(contentId, shareUrl, -1L, isInteractiveMode, webView);
								if (beaconDialog == null) {
									Logger.d(TAG, "beaconDialog is null");
									return true;
								}
					    		// Cancelling tells the page to close its share view through
					    		// javaScriptSignageCmd before the dialog is dismissed.
					    		beaconDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog,int id) {
						        		javaScriptSignageCmd("closegetitsshare", webView);
					                    dialog.dismiss();
					                }
					    		});
					    		Logger.v(TAG, "Beacon Dialog is open");
							}
						} else if (post.contains("abookcheck-api")) {
							commonShouldOverrideUrlLoading(uri, null);
						}
					}
					// Every "abook" URL is consumed here, including ones no branch matched, so the
					// view never tries to load these schemes.
					return true;
				} else if ( (url.length() > "mailto".length())
							&& ("mailto".equals(url.substring(0, "mailto".length()))) ) {
					Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					startActivity(i);
					return true;
				}

				return false;
			}
		});

		// The bridge is needed in streaming mode for the existSetLocation/existSendLog round trips
		// that callExistsSetLocation and callExistsSendLog start.
		if (isStreaming || mXWalkOpenType == 1 || mXWalkOpenType == 2) {
			webView.addJavascriptInterface(jsInf, "android");
		}

		Logger.d(TAG, "loadUrl: " + url);
		webView.loadUrl(url);

		reloadButton = (ImageButton) findViewById(R.id.btn_reload);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.d(TAG, "ReloadUrl");

				// The reload flag, and the coordinates when both are known, are appended with "&",
				// extending the original URL's query. For example, "…?id=5" becomes
				// "…?id=5&reload=true".
				if (latitude != null && longitude != null) {
					webView.loadUrl(url + "&reload=true&latitude=" + String.valueOf(latitude) + "&longitude=" + String.valueOf(longitude));
				} else {
					webView.loadUrl(url + "&reload=true");
				}
			}
		});

		if (isStreaming) {
			reloadButton.setVisibility(View.VISIBLE);
		}

		downloadButton = (ImageButton) findViewById(R.id.btn_download);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger.d(TAG, "Click download");
				try {
					// The button is disabled before the download starts so it cannot be tapped
					// twice. It is enabled again only on failure; onDownloadingContentZip hides it
					// later.
					downloadButton.setEnabled(false);
					ContentDownloader.getInstance().download(contentId);
					ABVToastUtil.showMakeText(getApplicationContext(), R.string.download_start, Toast.LENGTH_SHORT);
				} catch (Exception e) {
					Logger.e(TAG, "Download failed.", e);
					downloadButton.setEnabled(true);
					handleErrorMessageToast(e);
				}
			}
		});

		if (isDownloadable) {
			downloadButton.setVisibility(View.VISIBLE);

			// The same button shows the update icon or the download icon depending on the
			// "isUpdate" extra.
			if (isUpdate) {
				downloadButton.setBackgroundResource(R.drawable.btn_update);
			} else {
				downloadButton.setBackgroundResource(R.drawable.btn_download);
			}
		}

		mBtnRemoteStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start and pause only change the meeting's paused state; configureRemote then
				// rebuilds the button visibility from that state.
				meetingManager.setPaused(false);
				configureRemote();
			}
		});

		exitMeetingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.v(TAG, "exit onClick");
				showMeetingExitDialog();
			}
		});

		promoteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.v(TAG, "promote onClick");
				sendPromoteRequest();
			}
		});

		pauseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.v(TAG, "remoteOnOff onClick");
				meetingManager.setPaused(true);
				configureRemote();
			}
		});
		// Meeting controls are not configured for linked content in the check environment.
		if (!(ABVEnvironment.getInstance().isABookCheck() && isLinkedContent)) {
			configureRemote();
		}

		// Location is sent only in streaming mode, when the stored access permission flag is true,
		// the contract allows GPS for reading logs and usable_location_service is 1.
		if(isStreaming
			&&  PreferenceUtil.get(this, "permissionAccessLocation", false)
			&&  AbstractLogic.getLogic(ContractLogic.class).getUsableReadinglogGps()
			&&  this.getResources().getInteger(R.integer.usable_location_service) == 1) {
			setLocation(false, true);
		}

		if (ABVEnvironment.getInstance().isABookCheck()) {
			historyListBtn.setVisibility(View.GONE);
		}

		if (ABVEnvironment.getInstance().isABookCheck() && isLinkedContent) {
			ContentDao contentDao = AbstractDao.getDao(ContentDao.class);
			ContentDto content = contentDao.getContent(contentId);
			// For media and other non-web types, almost every control is hidden and only the close
			// button (shown as "first back") and the link-back button remain. For url/html
			// content, the web back/forward buttons are also kept.
			if ("movie".equals(content.contentType)
				|| "music".equals(content.contentType)
				|| "panoImage".equals(content.contentType)
				|| "panoMovie".equals(content.contentType)
				|| "objectvr".equals(content.contentType)
				|| "other".equals(content.contentType)) {
				closeButton.setBackgroundResource(R.drawable.btn_first_back);
				btnLinkOriginalBack.setVisibility(View.VISIBLE);
				btnWebBack.setVisibility(View.GONE);
				btnWebForward.setVisibility(View.GONE);
				reloadButton.setVisibility(View.GONE);
				downloadButton.setVisibility(View.GONE);
				mBtnRemoteStart.setVisibility(View.GONE);
				exitMeetingBtn.setVisibility(View.GONE);
				promoteBtn.setVisibility(View.GONE);
				pauseBtn.setVisibility(View.GONE);
				historyListBtn.setVisibility(View.GONE);
				subMenuBtn.setVisibility(View.GONE);
			} else if ("url".equals(content.contentType) || "html".equals(content.contentType)) {
				closeButton.setBackgroundResource(R.drawable.btn_first_back);
				btnLinkOriginalBack.setVisibility(View.VISIBLE);
				reloadButton.setVisibility(View.GONE);
				downloadButton.setVisibility(View.GONE);
				mBtnRemoteStart.setVisibility(View.GONE);
				exitMeetingBtn.setVisibility(View.GONE);
				promoteBtn.setVisibility(View.GONE);
				pauseBtn.setVisibility(View.GONE);
				historyListBtn.setVisibility(View.GONE);
				subMenuBtn.setVisibility(View.GONE);
			}
		}

	}
	
	/**
	 * Web表示の場合は、remove処理を行う。
	 */
 	private void removeNewFlag() {
 		// The content row is read again from the DAO and written back only when its new flag was
 		// set, which avoids a write when the flag is already clear.
 		ContentDto content = AbstractDao.getDao(ContentDao.class).getContent(contentId);
 		
 		if (content.newFlg) {
 			content.newFlg = false;
 			
 			contentDao.updateContent(content, false);
 		}
	}

	protected void onDestroy() {
		Logger.d(TAG, "onDestroy");

		// Teardown runs asynchronously, so super.onDestroy returns before the view is actually
		// destroyed.
		finishWebView();

		super.onDestroy();
	}

	/**
	 * A background task polls isPageFinished every 100 ms, at most 100 times (about 10 s), then
	 * posts the removal to the UI thread. Because the field is set to null there, the second of
	 * the two calls (from onDetachedFromWindow and onDestroy) finds nothing left to destroy.
	 */
	public void finishWebView() {
		CommonExecutor.execute(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 100; i++) {
					if (isPageFinished) break;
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
							webView.onDestroy();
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
		// Back is swallowed when its key-down already closed the custom view. In the check
		// environment, the project id is saved first. Streaming then starts the sendLog flow and
		// consumes the key; otherwise the activity closes and false is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (customViewHiddenOnKeyDown) {
				customViewHiddenOnKeyDown = false;
				return true;
			}
			if (ABVEnvironment.getInstance().isABookCheck() && mProjectId  != null && mProjectId > -1) {
				putUserPref("syncTargetProjectId", mProjectId.longValue());
			}
			if (isStreaming) {
				callExistsSendLog();
				return true;
			} else {
				if (ABVEnvironment.getInstance().isABookCheck() && isLinkedContent) {
					goToBack();
				} else {
					finishActivity();
				}
				return false;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// isStreaming is checked before html5WebView, which exists only in streaming mode.
		if (keyCode == KeyEvent.KEYCODE_BACK && isStreaming &&
				html5WebView.inCustomView()) {
			html5WebView.hideCustomView();
			customViewHiddenOnKeyDown = true;
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void finishActivity() {
		// After finishing itself, the activity also closes other content view activities; for
		// linked content in the check environment only the chain of link views is closed.
		setResult(Activity.RESULT_OK, new Intent());
		finish();
	    if (ABVEnvironment.getInstance().isABookCheck() && isLinkedContent) {
	    	ActivityHandlingHelper.getInstance().finishAllLinkContentViewActivity();
	    } else {
	        ActivityHandlingHelper.getInstance().finishAllContentViewActivity(false);
	    }
	}

	@Override
	public void onResume() {
		Logger.i(TAG, "onResume");
		super.onResume();

		if (kioskLocker != null) {
			kioskLocker.unlock();
		}

		//オブジェクトログの中断を復帰
		if (objectLogId != -1 && !isStreaming) {
			ContentLogUtil.getInstance().resumeObjectLog(getContentId(), objectLogId);
		}
	}

	protected void onStop() {
		super.onStop();

		// The soft keyboard is hidden using the XWalkView's window token before loading stops.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			IBinder binder = webView.getWindowToken();
			inputMethodManager.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
		}

		webView.stopLoading();

		//オブジェクトログの中断をセット
		if (objectLogId != -1 && !isStreaming) {
			ContentLogUtil.getInstance().endObjectLog(getContentId(), objectLogId);
		}

		// Without an object log, a page read log exists only after doParameter has set a start
		// date. In that case both the page log and the content read log are closed.
		if (objectLogId == -1 && lastPageStartDate != null) {

			//コンテンツYページログ
			ContentLogUtil.getInstance().endContentPageReadLog(contentId, lastPageNo, readingLogId);

			AbstractLogic.getLogic(ContentReadingLogLogic.class).endContentReadLog(contentId, isInteractiveMode ? 1 : 0);
		}

	}
	
	/**
	 * Chooses the visibility of the meeting-related buttons from the meeting state. A subscribed
	 * viewer of a non-object page sees either a start button (paused) or pause/exit/promote
	 * (live). Everyone else sees the close button, history and sub-menu (only without an object
	 * id), and an exit button when sending is possible. commonConfigureRemote runs afterwards in
	 * both cases.
	 */
	public void configureRemote(){
		// HTMLEditorからのオブジェクト表示は出さない
		if (objectId == -1 && meetingManager.isSubscribed()) {
			closeButton.setVisibility(View.INVISIBLE);
			historyListBtn.setVisibility(View.INVISIBLE);
			if(meetingManager.isPaused()){
				if (!ABVDataCache.getInstance().serviceOption.isABookCheck() || !ABVEnvironment.getInstance().isABookCheck()) {
					subMenuBtn.setVisibility(View.VISIBLE);
				}
				mBtnRemoteStart.setVisibility(View.VISIBLE);
				pauseBtn.setVisibility(View.GONE);
				exitMeetingBtn.setVisibility(View.GONE);
				promoteBtn.setVisibility(View.GONE);
			}
			else{
				subMenuBtn.setVisibility(View.GONE);
				mBtnRemoteStart.setVisibility(View.GONE);
				pauseBtn.setVisibility(View.VISIBLE);
				exitMeetingBtn.setVisibility(View.VISIBLE);
				
				promoteBtn.setVisibility(View.VISIBLE);
			}
		}
		else{
			closeButton.setVisibility(View.VISIBLE);
			if (objectId == -1) {
				historyListBtn.setVisibility(View.VISIBLE);
				if (!ABVDataCache.getInstance().serviceOption.isABookCheck() || !ABVEnvironment.getInstance().isABookCheck()) {
					subMenuBtn.setVisibility(View.VISIBLE);
				}
			} else {
				historyListBtn.setVisibility(View.GONE);
				subMenuBtn.setVisibility(View.GONE);
			}
			mBtnRemoteStart.setVisibility(View.GONE);
			if(meetingManager.isSendable()){
				exitMeetingBtn.setVisibility(View.VISIBLE);
			}
			pauseBtn.setVisibility(View.GONE);
			promoteBtn.setVisibility(View.GONE);
		}
		
		if (meetingManager.isConnected() && meetingManager.isOwner()) {
			// For a connected meeting owner, this replaces any touch listener set in onCreate.
			// showCount flips on every touch event delivered, and each flip shows or hides the
			// participant count.
			webView.setOnTouchListener(new View.OnTouchListener() {
				boolean showCount = false;
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					Logger.d(TAG, "onTouch showCount="+showCount);
					showCount = !showCount;
					setMeetingParticipantCount(showCount,findViewById(android.R.id.content));
					view.performClick();
					return false;
				}
			});
		}
		
		commonConfigureRemote();
	}
	
	@Override
	public void onDownloadingContentZip(final ContentZipDownloadNotification notification) {
		// Runs on the UI thread; the download button is hidden for every status, while only
		// success is logged.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (notification.getDownloadStatus() == DownloadStatusType.Succeeded) {
					Logger.d(TAG, "onDownloadingContentZip Succeeded") ;
				}
				downloadButton.setVisibility(View.GONE);
			}
		});		
	}
	
	/**
	 * Methods called from page JavaScript as android.existSetLocation, android.existSendLog and
	 * android.getAttachedDataUrl.
	 */
	private class JsInf {

		@JavascriptInterface
		public void existSetLocation(String value) {
			Logger.d(TAG, "existSetLocation=%s", value);
			// Any value other than "true" (including null) schedules another check one second
			// later, so polling continues until the page defines setLocation.
			if (value != null && value.equals("true")) {
				isPageFinished = true;
			} else {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						callExistsSetLocation();
					}
				}, 1000);
			}
		}

		@JavascriptInterface
		public void existSendLog(String value) {
			Logger.d(TAG, "existSendLog=%s", value);
			// When the page has sendLog it is called through a javascript: URL; without it the
			// activity finishes at once. The ten-second fallback in callExistsSendLog still
			// applies.
			if (value != null && value.equals("true")) {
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
			} else {
				finishActivity();
			}
		}

		@JavascriptInterface
		public void getAttachedDataUrl(String url) {
			commonAttachedDataUrl(url);
		}

	}

	/**
	 * setLocation関数の存在確認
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
	 * sendLog関数の存在確認（一定時間後に強制終了）
	 */
	private void callExistsSendLog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					webView.loadUrl("javascript:android.existSendLog(typeof sendLog == 'function')");
				}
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
	 * Loads a URL only while the view exists, so it is harmless after finishWebView has run.
	 */
	protected void webViewLoadUrl(String url) {
		if(webView != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The returned URI is used only on RESULT_OK with intent data; otherwise it is null.
		Uri result = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();

		if (requestCode == 103) { // カメラ
			if (mUploadMessage == null) return;

			try {
				// The camera may return no data, so the prepared imageUri is used instead. A
				// processing failure answers the page with null and shows error E107.
				if (result == null) result = imageUri;
				Uri resultUri = attachmentImageProcessing(result);
				mUploadMessage.onReceiveValue(resultUri);
			} catch (Exception e) {
				Logger.e(TAG, e);
				mUploadMessage.onReceiveValue(null);
				ErrorMessage.showErrorMessageToast(getApplicationContext(), ErrorCode.E107);
			}
		}else if(requestCode == 104){ // ビデオ
			if (mUploadMessage == null) return;
			// Video results are passed straight through and may be null, which tells the page the
			// selection was cancelled.
			mUploadMessage.onReceiveValue(result);
		}else if(requestCode == 105){
			// Request 105 opens the scene entry dialog and does not use the upload callback.
			if (data != null && resultCode == Activity.RESULT_OK && result != null) {
				confirmEntrySceneDialog(result);
			}
		}

		// Cleared after every result so a later chooser request starts with no stale callback.
		mUploadMessage = null;
	}
}
