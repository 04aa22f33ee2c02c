package jp.ralnovio.abook.abv.ui.home.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContractDao;
import jp.ralnovio.abook.abv.bl.download.ContentZipDownloadNotification;
import jp.ralnovio.abook.abv.bl.dto.ContractDto;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVUIActivity;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.adf.util.StringUtil;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 *  コンテンツ配信元コンテンツ一覧アクティビティ。
 *  画面構成： コンテンツ配信元コンテンツ一覧画面
 *
 */
public class PublisherContentListActivity extends ABVUIActivity
{
	private static final String TAG = "PublisherContentListActivity";
	
	private WebView mWebView;
	private String contentListUrl;
	
	private View mErrorPage;
	private View mLoadingSpinner;
	
	/**
	 * String of content ids from the intent, sent to the page once after the first successful
	 * load.
	 */
	private String excludeContentIds;
	
	private int siteId;
	private int contractId;
	/**
	 * Looked up by siteId and contractId, each 0 when absent, and used for every download started
	 * from the page.
	 */
	ContractDto contractDto;
	
	/**
	 * Set by onReceivedError and read in onPageFinished to choose between the error page and the
	 * WebView.
	 */
	private boolean mIsFailure;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Logger.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		Logger.d(TAG, "PublisherContentListActivity.onCreate");
		
		final Intent intent = getIntent();
		contentListUrl = intent.getStringExtra("contentListUrl");
		String companyName = intent.getStringExtra("companyName");
		Logger.d(TAG, "url: %s", contentListUrl);
		
		excludeContentIds = intent.getStringExtra("excludeContentIds");
		
		this.siteId = intent.getIntExtra("siteId", 0);
		this.contractId = intent.getIntExtra("contractId", 0);
		
		contractDto = AbstractDao.getDao(ContractDao.class).getDto(siteId, contractId);
		
		// Runs before setContentView; on failure the activity finishes while mWebView is still
		// null, which the finish override allows for.
		if (!checkUrl())
		{
			ABVToastUtil.showMakeText(this, R.string.publisher_content_list_error, Toast.LENGTH_SHORT);
			finish();
			return ;
		} 
		
		setContentView(R.layout.contract_content_list);
		mIsFailure = false;

		TextView title = (TextView) findViewById(R.id.contract_content_list_title);
		
		// Names longer than 12 characters are cut to their first 12 and followed by "...", so a
		// 15-character name loses its last three characters.
		if (companyName.length() > 12)
			companyName = companyName.substring(0,12) + "...";
		
		title.setText(String.format(getString(R.string.publisher_content_list), companyName));
		mLoadingSpinner = findViewById(R.id.loading_spinner);
		mErrorPage = findViewById(R.id.webview_error_page);
		
		configureWebView();
		mWebView.loadUrl(contentListUrl);
		
		Button button = (Button)findViewById(R.id.close);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
	
	/**
	 * Sends a HEAD request on a one-thread executor and waits at most 5 seconds; only status 200
	 * returns true. Protocol or I/O errors make the task return 0, and a timeout or other
	 * exception from get leaves returnedValue at 0, so every failure reads as false. Shutting the
	 * executor down stops new tasks but does not stop a request that is still running.
	 */
	private boolean checkUrl()
	{
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try
		{
			Callable<Integer> task = new Callable<Integer>()
			{
				@Override
				public Integer call()
				{
					DefaultHttpClient client = new DefaultHttpClient();
					try
					{
						HttpHead httpHead = new HttpHead(contentListUrl);
						HttpResponse response = client.execute(httpHead);
						StatusLine status = response.getStatusLine();
						Logger.i(TAG, "httpStatus: %s for %s", status, contentListUrl);
						return status.getStatusCode();
					}
					catch (ClientProtocolException e)
					{
						Logger.e(TAG, "Failed to head the url " + contentListUrl, e);
					}
					catch (IOException e)
					{
						Logger.e(TAG, "Failed to head the url " + contentListUrl, e);
					}
					finally
					{
						// Releases the client's connections on every path, including after a
						// successful return.
						client.getConnectionManager().shutdown();
					}
					return 0;
				}
			};
			Future<Integer> submit = executor.submit(task);
			int returnedValue = 0;
			try
			{
				returnedValue = submit.get(5, TimeUnit.SECONDS);
			}
			catch (Exception e)
			{
				Logger.e(TAG, "Failed to call. url=" + contentListUrl, e);
			}
			
			return returnedValue == 200;
		}
		finally
		{
			executor.shutdown();
		}
	}
	
	/**
	 * JavaScript is enabled because the activity drives the page through javascript: URLs; caching
	 * is off, so each load fetches the list again.
	 */
	protected void configureWebView()
	{
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		WebSettings settings = mWebView.getSettings();
		
		settings.setSupportMultipleWindows(false);
		settings.setLoadsImagesAutomatically(true);
		settings.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient()
		{
			// Stays false until the first load that finishes without an error, so the exclusion
			// setup below runs at most once per WebView.
			private boolean pageStart;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Logger.d(TAG, "onPageStarted: %s", url);
				super.onPageStarted(view, url, favicon);
				// While a page loads, the spinner is shown and both the page and the error view
				// are hidden; onPageFinished decides which one comes back.
				mLoadingSpinner.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.INVISIBLE);
				mErrorPage.setVisibility(View.GONE);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				Logger.d(TAG, "onPageFinished excludeContentIds : %s", excludeContentIds);
				
				mLoadingSpinner.setVisibility(View.GONE);
				
				if (mIsFailure)
				{
					mErrorPage.setVisibility(View.VISIBLE);
					mWebView.setVisibility(View.INVISIBLE);
				}
				else
				{
					mErrorPage.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);
					
					// only on the first finished load
					if (!pageStart)
					{
						if (!StringUtil.isNullOrEmpty(excludeContentIds))
						{
							// The ids are escaped before going inside the single-quoted script
							// literal, so only letters, digits and commas appear there unescaped.
							mWebView.loadUrl("javascript:setExcludeContentIds('" + escapeJavaScriptString(excludeContentIds) + "')");
							mWebView.loadUrl("javascript:changeButtonBatch()");
						}
						pageStart = true;
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				Logger.e(TAG, "onReceivedError: " + failingUrl);
				mIsFailure = true;
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Logger.v(TAG, "shouldOverrideUrlLoading: %s", url);
				if (url.startsWith("content-dl://"))
				{
					final Uri uri = Uri.parse(url);
					final String contentId = uri.getQueryParameter("contentId");
					Logger.d(TAG, "shouldOverrideUrlLoading:contentId %s", contentId);				
					
					CommonExecutor.execute(new Runnable()
					{
						@Override
						public void run()
						{
							readerContentDownload(contractDto, Long.valueOf(contentId));
							ActivityHandlingHelper.getInstance().refreshContentList();
						}
					});
				}
				return true;
			}
			
		});
	}
	
	private static String escapeJavaScriptString(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == ',')
			{
				sb.append(c);
			}
			else
			{
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	@Override
	public void finish()
	{
		// Finishes the activity first and then refreshes the content list. After that the WebView
		// is removed from its parent, emptied and destroyed, and setting it to null lets later
		// notifications see that it is gone.
		super.finish();
		ActivityHandlingHelper.getInstance().refreshContentList();
		
		Logger.d(TAG, "finish");
		if (mWebView != null)
		{
			ViewGroup p = (ViewGroup) mWebView.getParent();

			if (p != null)
			{
				p.removeView(mWebView);
			}
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}		
	}
	
	@Override
	public void onDownloadingContentZip(final ContentZipDownloadNotification notification)
	{
		// Only successful downloads are reported to the page; every other status is ignored.
		if (notification.getDownloadStatus() == DownloadStatusType.Succeeded)
		{
			if (mWebView != null)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Checked again inside the Runnable because finish can set mWebView to
						// null between posting and running.
						if (mWebView != null)
						{
							mWebView.loadUrl("javascript:downloaded('"+ notification.contentId%10000000000L + "')");
						}
					}
				});
			}
		}
	}
}
