/*
 * Serves one content's files over HTTP and shuts itself down after a minute without requests.
 * Every request path must begin with the content id, which modifyUri strips before the base server
 * resolves the rest. getResponse answers pings itself and hands page-move, detail-log and
 * content-link requests to the callback as a parameter map. A watchdog thread launched by start
 * polls the time since the last access. callStop, reached from that thread or from outside, puts
 * the server into close-waiting so that each request then gets CLOSE, passes the content id to the
 * callback, and stops the server 30 seconds later.
 */
package jp.ralnovio.abook.abv.bl.net;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.adf.net.http.SimpleWebServer;

public class PanoServer extends SimpleWebServer
{
	private static final String TAG = "PanoServer";

	public static final String URI = "uri";
	public static final String CONTENTLINK = "/abookcontentlink";
    public static final String MOVEPAGE = "/abookmovepage";
    public static final String DETAILLOG = "/abookdetaillog";
    public static final String NEXTCONTENT = "/abooknextcontent";
    public static final String SEND_CUSTOM_LOG = "/abooksendcustomlog";
    public static final String PARAM_LAST_PAGE_START_DATE = "lastPageStartDate";
    public static final String PARAM_LAST_PAGE_NUMBER = "lastPageNo";
    public static final String PARAM_READING_LOG_ID = "readingLogId";
    public static final String PARAM_SHARE_URL = "shareUrl";
    public static final String GETITS_OPEN_SHARE = "/abookopengetitsshare";

	public static final String PING = "/ping";

	public static final String OK = "OK";
	public static final String CLOSE = "CLOSE";
    public static final String CMD_GETITS_OPEN_SHARE = "opengetitsshare";
    public static final String CMD_GETITS_CLOSE_SHARE = "closegetitsshare";
	public static final String ABOOK = "abook";
    public static final String MAIL_TO_URL = "mailto";
	/**
	 * In milliseconds, so 60 seconds without any access makes the watchdog call callStop.
	 */
	public static final int MAX_NO_ACCESS_TIME = 60 * 1000;

	private Long contentId;
	private Callback callback;
	private Thread panoCheckThread;
	/**
	 * Set once by callStop and never cleared; while it is true, every request is answered with
	 * CLOSE.
	 */
	private boolean isCloseWaiting = false;

	public PanoServer(String hostname, int port, Long contentId, String wwwRoot, boolean logEnabled, boolean isPan, List<String> cgiPatterns, Callback callback)
	{
		super(hostname, port, wwwRoot, logEnabled, isPan, cgiPatterns);

		this.contentId = contentId;
		this.callback = callback;

		// The watchdog is only built here and start launches it, so start must follow construction
		// and must not run after callStop, which nulls this field.
		panoCheckThread = new Thread()
		{
			@Override
			public void run()
			{
				while (true)
				{
					try
					{
						sleep(1000);

						// Milliseconds since getLastAccess; for example 61000 exceeds 60000, so
						// the loop ends through callStop.
						long lastAccess = System.currentTimeMillis() - getLastAccess();
						if (lastAccess > MAX_NO_ACCESS_TIME)
						{
							callStop();
							return;
						}
					}
					catch (InterruptedException interruptedException)
					{
						// callStop interrupts this thread, so an interrupt during the one-second
						// sleep ends the loop quietly.
						return;
					}
				}
			}
		};
	}

	@Override
	public void start(int timeout, boolean daemon) throws IOException
	{
		super.start(timeout, daemon);

		panoCheckThread.start();
	}

	/*
	 * uri on the web server will have the contend id.
	 * If server is for multiple content, the uri will have different content id
	 */
	@Override
	protected String modifyUri(String uri) throws Exception
	{
		// With contentId 42, "/42/img/a.png" becomes "/img/a.png", while "/420/x" and "/42" are
		// rejected because the prefix check includes the trailing slash.
		String shortUri = "/" + contentId;
		if (!uri.startsWith(shortUri+"/"))
		{
			Logger.e(TAG, "invalid uri. server=" + getHostname());
			throw new Exception("You are not allowed to access.");
		}

		return super.modifyUri(uri.substring(shortUri.length()));
	}

	@Override
	protected NanoHTTPD.Response getResponse(String uri, Map<String, String> parms, Map<String, String> headers, NanoHTTPD.IHTTPSession session)
	{
		if(isCloseWaiting()){
			return newFixedLengthResponse(CLOSE);
		}

		if (uri.startsWith(PING))
		{
			return newFixedLengthResponse(OK);
		}
		else if (uri.startsWith(MOVEPAGE) || uri.startsWith(DETAILLOG) || uri.startsWith(CONTENTLINK))
		{
			// The callback gets the request path under the "uri" key along with the query
			// parameters, so it can tell the three request kinds apart; a non-null result becomes
			// the body, otherwise the body is OK.
			parms.put(PanoServer.URI, uri);
			Object ret = callback.callback(parms);
			return ret != null ? newFixedLengthResponse(ret.toString()) : newFixedLengthResponse(OK);
		}

		return super.getResponse(uri, parms, headers, session);
	}

	public void callStop()
	{
		if (!isCloseWaiting()){
			isCloseWaiting = true;
			// Here the callback receives the Long content id rather than a parameter map.
			callback.callback(contentId);
			final Timer stopTimer = new Timer();
			// For the 30 seconds before stop runs, requests still reach getResponse and receive
			// CLOSE; cancelling the timer in finally ends its background thread even if stop
			// throws.
			stopTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						stop();
					} finally {
						stopTimer.cancel();
					}
				}
			}, 30 * 1000);
		}

		// Runs on every call, but after the first call the field is null and nothing happens.
		if (panoCheckThread != null)
		{
			panoCheckThread.interrupt();
			panoCheckThread = null;
		}
	}

	public boolean isCloseWaiting(){
		return isCloseWaiting;
	}
}
