/*
 * Shows web content or streamed HTML content in a WebView and wires the toolbar, meeting remote
 * controls, content download and page file uploads around it. onCreate reads the Intent extras and
 * picks either an HTML5WebView (streaming) or the layout's WebView. It configures that view and
 * installs a WebViewClient that turns "abook…" URLs into log writes, page moves, content links and
 * share dialogs, then loads the LINKURL extra. In streaming mode the page is probed through the
 * "android" JavaScript bridge: callExistsSetLocation and callExistsSendLog ask whether setLocation
 * and sendLog exist, and JsInf answers by setting isPageFinished, calling sendLog, or finishing.
 * isPageFinished is the flag shared by the location-injection worker and finishWebView, which both
 * poll it before touching the page, while onStop closes object, page and content reading logs.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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
import jp.ralnovio.abook.abv.cl.util.LocationManagerUtil;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.view.ABVPopupListWindow;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.home.helper.PanoViewHelper;
import jp.ralnovio.adf.util.DateTimeUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.itri.html5webview.HTML5WebView;

/**
 * HTML コンテンツを表示
 */
public class HTMLWebViewActivity extends ParentWebViewActivity {

	private static final String TAG = "HTMLWebViewActivity";

	/** 前へ */
	boolean backCheckFlg = false;
	/** 次へ */
	boolean forwardCheckFlg = false;

	/**
	 * The one bridge object, built in the constructor so it exists before onCreate. It is
	 * registered under the name "android" only when streaming or when mXWalkOpenType is 1 or 2,
	 * and its methods are called from page script.
	 */
	private JsInf jsInf;
	/**
	 * Refers to whichever view is active: the HTML5WebView when streaming, otherwise
	 * R.id.webView2. finishWebView sets it to null, which is why later callbacks and
	 * webViewLoadUrl check it for null.
	 */
	private WebView webView;
	/** リロードボタン */
	private ImageButton reloadButton;
	/** ダウンロードボタン */
	private ImageButton downloadButton;

	/**
	 * Start time of the page being read, filled by the doParameter callback. Only while it is
	 * non-null does onStop close the page read log and the content read log.
	 */
	private Date lastPageStartDate;
	/**
	 * Current page number, written back from the "lastPageNo" entry of the doParameter callback.
	 * It is passed into the next doParameter call and to endContentPageReadLog in onStop.
	 */
	private Integer lastPageNo = 0;

	/**
	 * Set only when streaming, so any use of it must first check isStreaming, as onKeyDown does.
	 */
	private HTML5WebView html5WebView;
	/**
	 * Read from the "isStreaming" extra. It selects the HTML5WebView path, switches reading logs
	 * off, and routes close and back through the sendLog probe instead of finishing at once.
	 */
	private boolean isStreaming;
	/**
	 * -1 when the extra is absent. Otherwise onResume resumes and onStop ends an object log under
	 * this id (not when streaming), and the page read logs in onStop are skipped.
	 */
	private int objectLogId;
	/**
	 * Pending callback from onShowFileChooser. onActivityResult answers it once, with URIs or
	 * null, and then clears it so the page's file input is not left waiting.
	 */
	private ValueCallback<Uri[]> mUploadMessage;
	/**
	 * Set by onKeyDown when BACK only closed a full-screen custom view, so that the matching
	 * onKeyUp swallows the key instead of also leaving the activity.
	 */
	private boolean customViewHiddenOnKeyDown = false;

	/**
	 * Container to which the interactive back button is added at bottom-left on touch.
	 */
	private FrameLayout webViewFrameLayout;

	public HTMLWebViewActivity() {
		super();
		// Created here rather than in onCreate so the bridge exists before the WebView is
		// configured.
		this.jsInf = new JsInf();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		// The layout must be in place before any findViewById call below.
		setContentView(R.layout.ac_html_webview);

		commonOnCreate();

        Intent intent = getIntent();
        this.isStreaming = intent.getBooleanExtra("isStreaming", false);
        // Reading logs are switched off for any objectId other than -1L, when log sending is
        // disabled, or when streaming. For example objectId 7 with logging enabled still gives
        // readingLogFlg false.
        if (objectId != -1L || ABVEnvironment.getInstance().disableLogSend || isStreaming) {
            readingLogFlg = false;
        }
        objectLogId = intent.getIntExtra("objectLogId", -1);
        boolean isDownloadable = intent.getBooleanExtra("isDownloadable", false);
        boolean isUpdate = intent.getBooleanExtra("isUpdate", false);
        String url = intent.getStringExtra("LINKURL");
        // Defaults to -1L. onKeyUp only stores it as syncTargetProjectId when it is greater than
        // -1.
        mProjectId = intent.getLongExtra("projectId", -1L);
        webViewFrameLayout = (FrameLayout) findViewById(R.id.webViewFrameLayout);

        // Streaming hides the layout WebView and places an HTML5WebView's browser layout inside
        // streamingLayout, filling it in both directions.
        if (isStreaming) {
        	findViewById(R.id.webView2).setVisibility(View.GONE);
        	FrameLayout streamingLayout = (FrameLayout) findViewById(R.id.streamingLayout);
        	streamingLayout.setVisibility(View.VISIBLE);

			html5WebView = new HTML5WebView(this);
			// The field aliases the HTML5WebView, so the shared setup below (layer type,
			// WebViewClient, loadUrl, teardown) applies to either kind of view.
			webView = html5WebView;
			streamingLayout.addView(html5WebView.getBrowserLayout(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			// Clears the content's NEW mark when streaming starts, because streaming never goes
			// through a download.
			removeNewFlag();	// NEWフラグを外す

		} else {
			webView = (WebView) this.findViewById(R.id.webView2);
	        webView.setVisibility(View.VISIBLE);

	        webView.setVerticalScrollbarOverlay(true);

	        if (Logger.isDebugEnabled()) {
	            // WebContentsDebuggingを有効にする
				WebView.setWebContentsDebuggingEnabled(true);

	        }

	        WebSettings webSettings = webView.getSettings();
			webSettings.setSupportMultipleWindows(true);
	        webSettings.setLoadsImagesAutomatically(true);
	     // インタラクティブモード時、ズーム拡大縮小ボタンを表示しない
	        if (!isInteractiveMode || !getResources().getBoolean(R.bool.disable_interactive_scailing)) {
		        webSettings.setBuiltInZoomControls(true);
		        webSettings.setSupportZoom(true);
	        }

	        webSettings.setJavaScriptEnabled(true);
	        webSettings.setLoadWithOverviewMode(true);
	        webSettings.setUseWideViewPort(true);
	        webSettings.setPluginState(WebSettings.PluginState.ON);
	        webSettings.setDomStorageEnabled(true); // LocalStorageを保存するためのフラグ DOM Storageをオンにします。これにより、データの永続的なストレージに関する HTML5 アプリケーションでローカルストレージやデータベースストレージ API を使用できます。

	        // Together with LOAD_NO_CACHE, each load fetches from the source instead of any stored
	        // copy.
	        webSettings.setAppCacheEnabled(false);
	        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	        webSettings.setAllowFileAccessFromFileURLs(true);	// file://からajax
	        // Returning true consumes every long press, so the WebView's own long-press handling
	        // never starts.
	        webView.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View v) {
	                return true;
	            }
	        });
	        // Only in interactive mode without an objectId. Each touch adds the view from
	        // showInteractiveBackButton at bottom-left with 10 px margins, and returning false
	        // still lets the WebView handle the touch.
	        if (isInteractiveMode && objectId == -1L) {
		        webView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
			            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			                    FrameLayout.LayoutParams.WRAP_CONTENT,
			                    FrameLayout.LayoutParams.WRAP_CONTENT);

			            params.setMargins(10, 0, 0, 10);
			            params.gravity = Gravity.BOTTOM | Gravity.LEFT;

			            webViewFrameLayout.addView(showInteractiveBackButton(), params);
						return false;
					}
				});
	        }
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        final RelativeLayout frameTopbar = (RelativeLayout) findViewById(R.id.frameTopbar);

        // When streaming, close first asks the page whether sendLog exists so the page can send
        // its log. Otherwise the activity finishes at once.
        closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isStreaming) {
					callExistsSendLog();
				} else {
					finishActivity();
				}

			}
		});

        // A pageNumber extra other than -1 means the viewer was opened at a page, and then history
        // and the submenu are hidden. Otherwise close gets the home icon and both buttons are
        // wired.
        boolean isUsePageNumber = (intent.getIntExtra("pageNumber", -1) != -1);
        if (!isUsePageNumber) {
            this.closeButton.setBackgroundResource(R.drawable.btn_home);
            this.historyListBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHistoryList(v);
                }
            });
            this.subMenuBtn.setOnClickListener(new View.OnClickListener() {
                // Captured when the menu opens, so the single item (position 0) flips the favorite
                // to the opposite of the state shown.
                private boolean isExist;

				@Override
                public void onClick(View v) {
                    mShowedPopupWindow = new ABVPopupListWindow(HTMLWebViewActivity.this);
                    if(isNormalSize()){
                        mShowedPopupWindow.setWidth(getRDimensionSize(R.dimen.popup_size_normal));
                    } else {
                        mShowedPopupWindow.setWidth(getRDimensionSize(R.dimen.popup_size_large));
                    }
                    ArrayList<String> popupItems = new ArrayList<String>();

					isExist = contentLogic.isExsitContentFavorite(getContentId());
					if (isExist) {
						popupItems.add(getRString(R.string.remove_favorite_content));
					} else {
						popupItems.add(getRString(R.string.add_favorite_content));
					}
                    mShowedPopupWindow.setRepresentNames(popupItems);
                    mShowedPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (position == 0) {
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

        this.btnLinkOriginalBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToBack();
            }
        });
        
        // サービスオプションA-Book Checkの場合、サブメニューを表示しない
        if(ABVDataCache.getInstance().serviceOption.isABookCheck() && ABVEnvironment.getInstance().isABookCheck()){
        	// Hidden only when both the service option and the environment report isABookCheck.
        	this.subMenuBtn.setVisibility(View.GONE);	
        }

		if (isStreaming) {
			btnWebBack.setVisibility(View.GONE);
			btnWebForward.setVisibility(View.GONE);
		}
		// Toggles the top bar and swaps the button icon between its open and close images.
		btnWebClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (frameTopbar.getVisibility() == View.VISIBLE){
					frameTopbar.setVisibility(View.GONE);
					btnWebClose.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_webview_open));
				} else {
					frameTopbar.setVisibility(View.VISIBLE);
					btnWebClose.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_webview_close));
				}
			}
		});



        // In interactive mode without an objectId, the top bar and its toggle are both removed.
        if (isInteractiveMode && objectId == -1L) {
            btnWebClose.setVisibility(View.GONE);
            frameTopbar.setVisibility(View.GONE);
        }
		if (!isStreaming) {
			// Only the non-streaming WebView gets this client, with progress reporting and a
			// camera-based file chooser.
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					commonProgressChanged(newProgress);
				}

				@Override
				public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
					boolean ret;
					if (fileChooserParams.getAcceptTypes()[0].toLowerCase().indexOf("image") != -1) {
						ret = startCameraIntent(103, "Camera", "image", true);
					} else if (fileChooserParams.getAcceptTypes()[0].toLowerCase().indexOf("video") != -1) {
						ret = startCameraIntent(104, "Video", "video", true);
					} else {
						ret = false;
					}

					if (ret) {
						// A chooser that is still pending gets null before it is replaced, so an
						// earlier page request is not left without an answer.
						if(mUploadMessage != null) {
							mUploadMessage.onReceiveValue(null);
						}

						mUploadMessage = filePathCallback;
					}

					Logger.i(TAG, "oepnFile acceptType : %s", fileChooserParams.getAcceptTypes()[0]);
					return ret;
				}
			});

		}

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, final String uri) {
                // Only when mXWalkOpenType is 3 and the URI has no '%'. A background thread
                // re-requests the URI to read its status, and codes of 400 or more are passed on
                // the UI thread to commonOnReceivedResponseHeaders. Returning null lets the
                // WebView load the resource itself, and the connection manager is shut down after
                // each request.
                if (mXWalkOpenType == 3 && !uri.contains("%")) {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HttpClient httpClient = new DefaultHttpClient();
                            try {
                                HttpGet request = new HttpGet(uri);

                                HttpResponse httpResponse = httpClient.execute(request);
                                final int statusCode = httpResponse.getStatusLine().getStatusCode();
                                Logger.d("shouldInterceptRequest url :" + uri + "   status code : " + statusCode);

                                if(statusCode >= 400){
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            commonOnReceivedResponseHeaders(uri,statusCode);
                                        }
                                    });

                                }

                            } catch (IOException e) {
                                Logger.e(TAG, e);
                            } finally {
                                httpClient.getConnectionManager().shutdown();
                            }
                        }
                    });

                    t.start();


                }
                return null;
            }

            @Override
            public void onLoadResource (WebView view,String url){
                // Back and forward availability is recorded on each resource load; onPageFinished
                // reads both flags to enable or disable the buttons.
                backCheckFlg = view.canGoBack();
                forwardCheckFlg = view.canGoForward();

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.e(TAG, "onReceivedError errorCode=%s, description=%s, failingUrl=%s", errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(webView, url);
                // A new click listener is bound on each finished page. When there is no history
                // the button is only disabled.
                if(backCheckFlg == true) {
                    btnWebBack.setEnabled(true);
                    btnWebBack.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            view.goBack();

                        }
                    });
                } else {
                    btnWebBack.setEnabled(false);
                }
                if(forwardCheckFlg == true){
                    btnWebForward.setEnabled(true);
                    btnWebForward.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            view.goForward();
                        }
                    });
                } else {
                    btnWebForward.setEnabled(false);
                }

                // When streaming, isPageFinished is not set here but once JsInf.existSetLocation
                // confirms that setLocation exists. The location worker and finishWebView wait on
                // that flag.
                if (isStreaming) {
                	callExistsSetLocation();
                } else {
                	isPageFinished = true;
                }

            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.v(TAG, "shouldOverrideUrlLoading: %s", url);
                // Every URL starting with "abook" is an app command and is consumed: all branches,
                // including the early exits, return true, so the WebView never navigates to it.
                if (url.startsWith("abook")) {
                    final Uri uri = Uri.parse(url);
                    if (isStreaming) {
						// Streaming commands: sendlog finishes, openfinish does nothing, pagemove
						// stores the page from the contentId and page parameters, and open stamps
						// the reading date. Both writes run on CommonExecutor, off the UI thread.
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
									contentDao.updateContentReadingDate(new Date(), Long.parseLong(uri.getQueryParameter("contentId")));
								}
							});
						}
                    } else {

                    String path = "/" + url;
                    if (path.startsWith("/abooksendcustomlog")) {
                        CommonExecutor.execute(new Runnable() {

                            @Override
                            public void run() {
                                // ログ設定からログを取る場合のみ実行
                                if (readingLogId != -1) {
                                    // 個別ログを保存
                                    ContentCustomLogLogic contentCustomLogLogic = AbstractLogic.getLogic(ContentCustomLogLogic.class);
                                    Date logDate = DateTimeUtil.formatDate(DateTimeUtil.getCurrentDate(), "yyyy-MM-dd HH:mm:ss");
                                    String param1 = uri.getQueryParameter("param1");
                                    String param2 = uri.getQueryParameter("param2");
                                    String param3 = uri.getQueryParameter("param3");
                                    String param4 = uri.getQueryParameter("param4");
                                    String param5 = uri.getQueryParameter("param5");

                                    contentCustomLogLogic.insertContentCustomLog(contentId, readingLogId, logDate, param1, param2, param3, param4, param5);
                                }
                            }
                        });


                    } else if (path.startsWith("/abookmovepage") || path.startsWith("/abookcontentlink") || path.startsWith("/abookdetaillog")) {
                        // Every query parameter goes into the map, and "uri" is set to the
                        // prefixed path. doParameter receives the current page state, and its
                        // callback writes back lastPageNo, lastPageStartDate and readingLogId.
                        Map<String, String> paramMap = new HashMap<String, String>();
                        for (String key : uri.getQueryParameterNames()) {
                            paramMap.put(key, uri.getQueryParameter(key));
                        }
                        paramMap.put("uri", path);
                        if(path.startsWith("/abookcontentlink")) {
							// ABCの場合、関連コンテンツチェック
							if (ABVEnvironment.getInstance().isABookCheck()) {
								Long linkContentId = Long.valueOf(paramMap.get("contentId"));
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
						}

                        String errorMessage = PanoViewHelper.getInstance().doParameter(paramMap, getApplicationContext(), contentId, lastPageNo, readingLogId, lastPageStartDate, isInteractiveMode ? 1 : 0, new Callback() {

                            @Override
                            public Object callback(Object obj) {
                                Map<String, Object> map = (Map<String, Object>) obj;
                                if (map.containsKey("lastPageNo")) {
                                    lastPageNo = ((Integer) map.get("lastPageNo")).intValue();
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

						// A null result or one starting with "OK" counts as success; any other
						// text is shown in an error dialog.
						if (errorMessage != null && !errorMessage.startsWith("OK")) {
                            showSimpleAlertDialog(getRString(R.string.error), errorMessage);
                        }


                    } else if (path.startsWith("/abookopengetitsshare")) {

                        // The share command takes an optional shareUrl and opens at most one
                        // beacon dialog at a time. Cancel tells the page "closegetitsshare" before
                        // dismissing.
                        Map<String, String> paramMap = new HashMap<String, String>();

                        for (String key : uri.getQueryParameterNames()) {
                            paramMap.put(key, uri.getQueryParameter(key));
                        }


                        String shareUrl = null;
                        if (paramMap.containsKey("shareUrl")) {
                            shareUrl = paramMap.get("shareUrl");
                        }

                        if (beaconDialog != null && beaconDialog.isShowing()) {
                            Logger.d(TAG, "Already Open Beacon Dialog");
                            return true;
                        }
                        else {
                            beaconDialog = showBeaconForWebView(contentId, shareUrl, -1L, isInteractiveMode, webView);
                            if (beaconDialog == null) {
                                Logger.d(TAG, "beaconDialog is null");
                                return true;
                            }
                            beaconDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    javaScriptSignageCmd("closegetitsshare", webView);
                                    dialog.dismiss();
                                }
                            });
                            Logger.v(TAG, "Beacon Dialog is open");
                        }

                    } else {
                        // Other abook URLs are handed on only when they contain "abookcheck-api";
                        // all remaining abook URLs are consumed without action.
                        if (path.contains("abookcheck-api")) {
                            commonShouldOverrideUrlLoading(uri,null);
                        }
                    }
					}
                    return true;

                } else if (url.length() > 6 && "mailto".equals(url.substring( 0, 6 ))) {
                    // request Mailer to send message
                    Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    // The mailto URL opens in an external mail app, and returning true stops the
                    // WebView from loading it.
                    startActivity(it);
                    return true;
                }

                // Any other URL returns false, so the WebView loads it itself.
                return false;
            }


        });

		// JavaScript用インターフェース
		if (isStreaming || mXWalkOpenType == 1 || mXWalkOpenType == 2) {
	        // Registered before loadUrl so that the first page loaded already sees the "android"
	        // object.
	        webView.addJavascriptInterface(this.jsInf, "android");
		}

        Logger.d(TAG, "loadUrl: " + url);
		webView.loadUrl(url);

        reloadButton = (ImageButton) findViewById(R.id.btn_reload);
        // Reload appends "&reload=true", plus the coordinates once a location fix has arrived. For
        // example "…?id=1" with latitude 1.5 and longitude 2.5 becomes
        // "…?id=1&reload=true&latitude=1.5&longitude=2.5".
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "ReloadUrl");
                if (latitude != null && longitude != null) {
                    webView.loadUrl(url + "&reload=true&" + "latitude=" + String.valueOf(latitude) + "&longitude=" + String.valueOf(longitude));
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
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "Click download");
                try {
                    // Disabled first so repeated taps cannot start a second download, and
                    // re-enabled below only if the download call throws.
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
        // The button appears only when downloadable, with the update icon when isUpdate is set.
        if (isDownloadable) {
            this.downloadButton.setVisibility(View.VISIBLE);
            if (isUpdate) {
                this.downloadButton.setBackgroundResource(R.drawable.btn_update);
            } else {
                this.downloadButton.setBackgroundResource(R.drawable.btn_download);
            }
        }

        mBtnRemoteStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resuming the remote session and then re-running configureRemote swaps the paused
                // button set for the active one; pauseBtn below does the reverse.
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

        if (!(ABVEnvironment.getInstance().isABookCheck() && isLinkedContent)) {
        	 // Skipped for linked content in isABookCheck mode, whose buttons are set at the end
        	 // of onCreate instead.
        	 configureRemote();
        }

      //GPS情報を記録するのは、ストリーミングのとき
		if (isStreaming && PreferenceUtil.get(this, "permissionAccessLocation", false)) {
			if (AbstractLogic.getLogic(ContractLogic.class).getUsableReadinglogGps() &&
					getResources().getInteger(R.integer.usable_location_service) == 1) {
				new LocationManagerUtil(this, new LocationManagerUtil.LocationManagerUtilListener() {

					@Override
					public void onGetLocationFailed() {
						Logger.w(TAG, "onGetLocationFailed");
					}

					@Override
					public void onGetLocation(Location location) {
						// Kept in fields so the reload button can append them as well.
						latitude = location.getLatitude();
						longitude = location.getLongitude();
						Logger.v(TAG, "location latitude(%s), longitude(%s)", latitude, longitude);

						CommonExecutor.execute(new Runnable() {

							@Override
							public void run() {
								// Polls every 100 ms until the page is ready and gives up once the
								// activity is finishing or destroyed. This stops setLocation from
								// being called before the page defines it.
								while (!isPageFinished) {
									if (HTMLWebViewActivity.this.isFinishing() || HTMLWebViewActivity.this.isDestroyed()) {
										return;
									}
									try {
										Thread.sleep(100);
									} catch (InterruptedException ignored) {}
								}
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
				}).startLocationService();
			}
		}
		// A-Book Checkの場合、履歴ボタンを表示しない
		if (ABVEnvironment.getInstance().isABookCheck()) {
			// In isABookCheck mode the history button is hidden for all content, overriding
			// configureRemote.
			historyListBtn.setVisibility(View.GONE);
		}

		// コンテンツ表示におけるボタンの非表示
		if (ABVEnvironment.getInstance().isABookCheck() && isLinkedContent) {
			// For linked content in isABookCheck mode, the content type picks the buttons. Media
			// types and "other" also lose web back and forward, "url" and "html" keep them, and
			// both get the first-back icon and the link-back button.
			ContentDto content = AbstractDao.getDao(ContentDao.class).getContent(contentId);
			if ("movie".equals(content.contentType) || "music".equals(content.contentType) || "panoImage".equals(content.contentType)
	   				 || "panoMovie".equals(content.contentType) || "objectvr".equals(content.contentType) || "other".equals(content.contentType)) {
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
		    }else if ("url".equals(content.contentType) || "html".equals(content.contentType)) {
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
	 * ストリーミング再生時のコンテンツのNEW表示削除
	 */
	private void removeNewFlag() {
		// Writes the content back only when newFlg was set, so already-seen content causes no
		// update.
		ContentDto content = AbstractDao.getDao(ContentDao.class).getContent(contentId);

		if (content.newFlg) {
			content.newFlg = false;

			contentDao.updateContent(content, false);

		}
	}

	@Override
    protected void onDestroy() {
    	Logger.d(TAG, "onDestroy");
    	// Teardown is queued before super.onDestroy and runs later on the UI thread.
    	finishWebView();
        super.onDestroy();
    }

    /**
     * A background task waits up to 100 × 100 ms, about 10 s, for isPageFinished and then, on the
     * UI thread, detaches, destroys and nulls the WebView. It is started from both onDestroy and
     * onDetachedFromWindow, and the null check makes the second run do nothing.
     */
    public void finishWebView() {
    	CommonExecutor.execute(new Runnable() {

			@Override
			public void run() {
				// ページ読み込み完了を最大10秒待つ
			    for (int i = 0; i < 100; i ++) {
					if (isPageFinished) {
						break;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}

				// UIスレッド
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (webView != null) {
							ViewGroup viewGroup = (ViewGroup) webView.getParent();
							if (viewGroup != null) {
								viewGroup.removeView(webView);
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

    /**
     * バックキーリスナー
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // BACK order: swallow the key if onKeyDown just closed a custom view, save the project id
        // in isABookCheck mode, probe sendLog when streaming, and otherwise go back to the linking
        // content or finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (customViewHiddenOnKeyDown) {
				customViewHiddenOnKeyDown = false;
				return true;
			}

			if (ABVEnvironment.getInstance().isABookCheck() && mProjectId != null && mProjectId > -1L) {
				putUserPref("syncTargetProjectId", mProjectId.longValue());
			}

        	if (isStreaming) {
        		callExistsSendLog();
        		return true;
        	}

			if (ABVEnvironment.getInstance().isABookCheck() && isLinkedContent) {
				goToBack();
			} else {
				finishActivity();
			}
			return false;
        }

        return super.onKeyUp(keyCode, event) ;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// While the HTML5WebView shows a full-screen custom view, BACK only closes that view.
    		// The flag makes onKeyUp ignore the same press.
    		if (isStreaming && html5WebView.inCustomView()) {
    			html5WebView.hideCustomView();
    			customViewHiddenOnKeyDown = true;
    			return true;
    		}
    	}
    	return super.onKeyDown(keyCode, event);
    }

	@Override
    protected void finishActivity() {
        // The result is OK with an empty Intent. When no objectId is set, the helper also closes
        // the other content viewer activities, or only the linked ones for linked content in
        // isABookCheck mode.
        setResult(RESULT_OK, new Intent());
        this.finish();
        if (objectId == -1L) {
            if(ABVEnvironment.getInstance().isABookCheck() && isLinkedContent){
        	    ActivityHandlingHelper.getInstance().finishAllLinkContentViewActivity();
            } else {
            	ActivityHandlingHelper.getInstance().finishAllContentViewActivity(false);
            }
        }
    }

    @Override
	public void onResume() {
		Logger.i(TAG, "onResume");
		super.onResume();
		if (kioskLocker != null) {
			kioskLocker.unlock();
		}

    	// Resumes the object log paused in onStop, for non-streaming views opened with an
    	// objectLogId.
    	if (objectLogId != -1 && !isStreaming) {
    		ContentLogUtil.getInstance().resumeObjectLog(getContentId(), objectLogId);
    	}
	}

    @Override
    protected void onStop() {
    	super.onStop();

    	// Hides the keyboard and stops loading, then closes logs. Only one log branch can run,
    	// because one tests objectLogId != -1 and the other objectLogId == -1.
    	InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (webView != null) {
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(webView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

			webView.stopLoading();
		}

		if (objectLogId != -1 && !isStreaming) {
			ContentLogUtil.getInstance().endObjectLog(getContentId(), objectLogId);
		}
		if (objectLogId == -1 && lastPageStartDate != null) {
			ContentLogUtil.getInstance().endContentPageReadLog(contentId, lastPageNo, readingLogId);
			AbstractLogic.getLogic(ContentReadingLogLogic.class).endContentReadLog(contentId, isInteractiveMode ? 1 : 0);
		}
    }

    @Override
    public void configureRemote() {
        // As a subscribed meeting participant with no objectId, close and history are invisible.
        // Paused shows the start button and the submenu, while active shows pause, exit and
        // promote; otherwise the normal buttons return and exit is shown only when the meeting is
        // sendable.
        if (objectId == -1L
                && meetingManager.isSubscribed())
        {
            closeButton.setVisibility(View.INVISIBLE);
            
            historyListBtn.setVisibility(View.INVISIBLE);
            if (meetingManager.isPaused()) {
            	// サービスオプションA-Book Checkの場合、サブメニューを表示しない
            	if(!ABVDataCache.getInstance().serviceOption.isABookCheck() || !ABVEnvironment.getInstance().isABookCheck()){
            	    subMenuBtn.setVisibility(View.VISIBLE);	
            	}            	
                mBtnRemoteStart.setVisibility(View.VISIBLE);
                pauseBtn.setVisibility(View.GONE);
                exitMeetingBtn.setVisibility(View.GONE);
                promoteBtn.setVisibility(View.GONE);
            }
            else {
                subMenuBtn.setVisibility(View.GONE);
                mBtnRemoteStart.setVisibility(View.GONE);
                pauseBtn.setVisibility(View.VISIBLE);
                exitMeetingBtn.setVisibility(View.VISIBLE);
                promoteBtn.setVisibility(View.VISIBLE);
            }
        }
        else {
            closeButton.setVisibility(View.VISIBLE);

            if (objectId == -1L){
            	historyListBtn.setVisibility(View.VISIBLE);
          	    // サービスオプションA-Book Checkの場合、サブメニューを表示しない
          	    if(!ABVDataCache.getInstance().serviceOption.isABookCheck() || !ABVEnvironment.getInstance().isABookCheck()){
          	        subMenuBtn.setVisibility(View.VISIBLE);
          	    }	
            } else {
                historyListBtn.setVisibility(View.GONE);
                subMenuBtn.setVisibility(View.GONE);
            }
            mBtnRemoteStart.setVisibility(View.GONE);
            if (meetingManager.isSendable()) {
            	exitMeetingBtn.setVisibility(View.VISIBLE);
            }
            pauseBtn.setVisibility(View.GONE);
            promoteBtn.setVisibility(View.GONE);
        }

        // ミーティング参加者数の表示
        if (meetingManager.isConnected() && meetingManager.isOwner()) {
            // For a connected owner each touch event flips the participant count display. This
            // listener replaces any touch listener set in onCreate, and returning false leaves the
            // touch to the WebView.
            webView.setOnTouchListener(new View.OnTouchListener() {
                boolean showCount = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                	Logger.d(TAG, "onTouch showCount=" + this.showCount);
                    showCount = !showCount;
                    setMeetingParticipantCount(showCount, findViewById(android.R.id.content));
					//for TalkBack
					v.performClick();
                    return false;
                }
            });
        }
		commonConfigureRemote();
    }

    @Override
	public void onDownloadingContentZip(final ContentZipDownloadNotification obj) {
		// The body runs on the UI thread. Toasts appear only in isABookCheck mode, and the
		// download button is hidden for every notification received.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Logger.i(TAG, "onDownloadingContentZip ...........................................>");
				if (ABVDataCache.getInstance().serviceOption.isABookCheck() && ABVEnvironment.getInstance().isABookCheck()) {
					if (obj.getDownloadStatus() == DownloadStatusType.Downloading) {
						Logger.d(TAG, "onDownloadingContentZip .....................Downloading......................>");
						ABVToastUtil.showMakeText(getApplicationContext(), R.string.reader_downloading, Toast.LENGTH_SHORT);
					} else if (obj.getDownloadStatus() == DownloadStatusType.Initializing) {
						Logger.d(TAG, "onDownloadingContentZip ..........................Initializing.................>");
						ABVToastUtil.showMakeText(getApplicationContext(), R.string.initializing, Toast.LENGTH_SHORT);
					}
				}
				if (obj.getDownloadStatus() == DownloadStatusType.Succeeded) {
					Logger.d(TAG, "onDownloadingContentZip Succeeded");
				}
				downloadButton.setVisibility(View.GONE);
			}
		});

	}


	/**
	 * Asks the page whether setLocation is defined, and the answer reaches JsInf.existSetLocation
	 * as a string. Until it is "true", the probe repeats every second.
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
	 * Asks the page whether sendLog is defined. A 10 s fallback finishes the activity if the
	 * WebView has not been torn down by then.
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
		}, 10 * 1000);
	}

	/**
	 * Bridge methods are called by the WebView from script, off the UI thread, which is why any
	 * WebView access here goes through runOnUiThread or handler.
	 */
	private class JsInf {
		@JavascriptInterface
		public void existSetLocation(String exist) {
			Logger.d(TAG, "existSetLocation=%s", exist);
			// Only the exact string "true" marks the page ready; null or any other answer
			// schedules another probe after 1000 ms.
			if (exist != null && exist.equals("true")) {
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
		public void existSendLog(String exist) {
			Logger.d(TAG, "existSendLog=%s", exist);
			if (exist != null && exist.equals("true")) {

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
				// Without a sendLog function there is nothing to wait for, so the activity
				// finishes at once.
				finishActivity();
			}
		}
		@JavascriptInterface
		public void getAttachedDataUrl(final String dataUrl) {
			// Hands the data URL from the page to commonAttachedDataUrl.
			commonAttachedDataUrl(dataUrl);
		}
	}

    @Override
    protected void webViewLoadUrl(String url) {
    	// Does nothing once finishWebView has torn the view down.
    	if (webView != null) {
    		webView.loadUrl(url);
    	}
    }


	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Uri[] results = null;
		Uri result = null;
		// A result URI is taken only from an OK result with a data string; a cancel leaves both
		// null.
		if (data != null && resultCode == Activity.RESULT_OK) {
			String dataString = data.getDataString();
			if (dataString != null) {
				result = Uri.parse(dataString);
				results = new Uri[]{ result };
			}
		}

		if (requestCode == 103) {
			if (mUploadMessage == null) {
				return;
			}
			try {
				// Request 103 uses the returned URI, or imageUri when none was returned. A null
				// processed result answers null, and an exception answers null and shows the E107
				// toast.
				result = attachmentImageProcessing(result == null ? imageUri : result);
				if (result != null) {
					mUploadMessage.onReceiveValue(new Uri[]{result});
				} else {
					mUploadMessage.onReceiveValue(null);
				}
			} catch (Exception e) {
				Logger.e(TAG, e);
				mUploadMessage.onReceiveValue(null);
				ErrorMessage.showErrorMessageToast(getApplicationContext(), ErrorCode.E107);
			}
		} else if (requestCode == 104) {
			if (mUploadMessage == null) {
				return;
			}
			// Request 104 passes the URIs through as they are, so a cancelled video answers null.
			mUploadMessage.onReceiveValue(results);
		} else if (requestCode == 105 && data != null && results != null) {
			// Request 105 needs a returned URI and opens the entry-scene confirmation with the
			// first one.
			confirmEntrySceneDialog(results[0]);
		}
		// Cleared after every request code, except when 103 or 104 returned early because no
		// chooser was pending.
		mUploadMessage = null;
	}

}
