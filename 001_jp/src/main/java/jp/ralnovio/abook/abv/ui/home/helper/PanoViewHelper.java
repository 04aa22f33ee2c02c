/*
 * Starts a local PanoServer for one content item, opens its URL in a browser, and turns requests
 * from that server into reading logs. startPanoContent gets the device IP and tries up to 20 ports
 * in a row, starting from a configured base, before building the URL. Each server carries a
 * callback that keeps the current page, that page's start time and the reading log id. It passes
 * each request map to doParameter and stores the values doParameter hands back through a second
 * callback. Started servers sit in one shared list, which the stop and alive-check methods walk.
 */
package jp.ralnovio.abook.abv.ui.home.helper;

import android.content.Context;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentObjectLogLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentReadingLogLogic;
import jp.ralnovio.abook.abv.bl.net.PanoServer;
import jp.ralnovio.abook.abv.cl.environment.NetworkAdapter;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.viewer.activity.PanoViewActivity;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;

public class PanoViewHelper extends ABookHelper {
	
	private static final String TAG = PanoViewHelper.class.getSimpleName();

	/**
	 * Created lazily by getInstance, which is synchronized so that concurrent first calls still
	 * create only one instance.
	 */
	private static PanoViewHelper panoViewHelper;
	
	public static synchronized PanoViewHelper getInstance() {
		if (panoViewHelper == null) {
			panoViewHelper = new PanoViewHelper();
		}
		return panoViewHelper;
	}
	
	/**
	 * Servers started through this helper; servers that are no longer alive are pruned each time a
	 * new one is added.
	 */
	private List<PanoServer> panoServerList = new ArrayList<>();
	
	/**
	 * Panoコンテンツの起動
	 */
	public void startPanoContent(final Context context, String contentName, long contentId) {
		// 自端末のIPアドレス取得
		String ip = NetworkAdapter.getInstance().getLocalIpAddress();
		// Without a local address no URL can be built, so an error toast is shown and no server is
		// started.
		if (ip == null) {
			Logger.e(TAG, "unable to get local ip. Wi-Fi Network Not Available.");
			ABVToastUtil.showMakeText(context, R.string.C_E_SYSTEM_0004, Toast.LENGTH_LONG);
			return;
		}
		
		int port = context.getResources().getInteger(R.integer.pano_web_server_port);
		boolean isStartedServer = false;

		// Ports are tried upward from the configured base; with a base of 8080 and two failed
		// starts, the server runs on 8082, and port keeps that value for the URL.
		for (int i = 0; i < 20; i++) {
			if (startPanoServer(context, ip, port, contentId, contentName)) {
				isStartedServer = true;
				break;
			}
			port++;
		}
		
		// All 20 ports failed, so no URL is opened.
		if (!isStartedServer) {
			ABVToastUtil.showMakeText(context, R.string.C_E_SYSTEM_0001, Toast.LENGTH_LONG);
			return;			
		}

		// URL
		StringBuilder urlBuff = new StringBuilder("http://")
									.append(ip).append(":").append(port).append("/").append(contentId).append("/?app=android");
		
		// The URL puts the content id in the path and adds app=android as a query, on the same IP
		// and port the server was started with.
		startChrome(context, urlBuff.toString());
	}
	
	/**
	 * Panoローカルサーバ起動
	 */
	private boolean startPanoServer(final Context context, final String host, final int port, final Long contentId, final String contentName) {
		List<String> mimeTypes = Arrays.asList("Android", "Chrome");
		// データフォルダ名
		String dataFolder = FileUtil.getParentPath(contentName) + "/";
		//Pano作成のパラメータを指定
		PanoServer panoServer = new PanoServer(host, port, contentId, dataFolder, !Logger.isDebugEnabled(), false, mimeTypes, new Callback() {
			//（表示ページ）
			int lastPageNo = 0;
			//（表示ページ）開始時間
			Date lastPageStartDate = null;
			//（ログ） readingLogId
			Integer readingLogId = null;

			// The three fields above belong to this server only and persist across requests; a Map
			// is a request from the viewer, and a Long signals the end of viewing.
			@Override
			public Object callback(Object value) {
				// Pano→Android
				if (value instanceof Map) {
					Map map = (Map) value;

					// doParameter cannot assign these captured fields, so it returns the new
					// values in a map through this inner callback, and only the keys it put are
					// copied back.
					return doParameter((Map<String, String>)map, context, contentId, lastPageNo, readingLogId, lastPageStartDate, 0, new Callback() {
						@Override
						public Object callback(Object value) {
							Map map = (Map) value;
							if (map.containsKey("lastPageNo")) {
								lastPageNo = (int)map.get("lastPageNo");
							}
							if (map.containsKey("lastPageStartDate")) {
								lastPageStartDate = (Date)map.get("lastPageStartDate");
							}
							if (map.containsKey("readingLogId")) {
								readingLogId = (Integer)map.get("readingLogId");
							}

							return null;
						}
					});
				}
				// 終了(Pano→AndroidアプリにContentId(Long)を渡してくる)
				else if (value instanceof Long) {
					Long id = (Long)value;
					// The page log is ended only if an earlier request opened a reading log; the
					// content read log is ended either way.
					if (readingLogId != null) {
						ContentLogUtil.getInstance().endContentPageReadLog(id, lastPageNo, readingLogId);
					}
					AbstractLogic.getLogic(ContentReadingLogLogic.class).endContentReadLog(id, 0);
					return null;
				}
				
				return null;
			}
			
			
		});

		try {
			// On success the server is tracked; on IOException it is stopped and dropped, so the
			// caller moves on to the next port.
			panoServer.start(5000, false);
			addPanoServerList(panoServer);
			return true;
		} catch (IOException ioe) {
			Logger.e(TAG, "The server could not start.", ioe);
			stopPanoServer(panoServer);
			return false;
		}
	}

	/**
	 * Dispatches one viewer request on the prefix of its uri parameter: page move, content link,
	 * detail log or anything else. The contentId parameter must be numeric, or Long.valueOf throws
	 * NumberFormatException. The updated page, start date and log id reach the caller only through
	 * callback. The return value is a message only on some content-link paths and null otherwise.
	 */
	public String doParameter(Map<String, String> params,
							  final Context context, long contentId, Integer lastPageNo, Integer readingLogId, Date lastPageStartDate,
							  int logMode, Callback callback) {
		String uri = params.get("uri");
		Long linkContentId = Long.valueOf(params.get("contentId"));
		Integer nextPageNo = 0;
		// The viewer's pageNo starts at 1 and is converted to start at 0; for example, "3" becomes
		// 2.
		if (params.containsKey("pageNo")) {
			nextPageNo = Integer.valueOf(params.get("pageNo")) - 1; // 1始まりのページ番号を0始まりに変換
		}

		if (uri != null) {
			final String ABOOK_MOVEPAGE = "/abookmovepage";
			final String ABOOK_CONTENTLINK = "/abookcontentlink";
			final String ABOOK_DETAILLOG = "/abookdetaillog";

			// ページ移動
			if (uri.startsWith(ABOOK_MOVEPAGE)) {
				// The first page move opens both the content read log and the page log; later
				// moves end or pause the page log, or start a new one, depending on readingEndDate
				// and logMode.
				if (readingLogId == null) {
					readingLogId =  ContentLogUtil.getInstance().startContentReadLog(context, contentId, logMode,
							PreferenceUtil.getUserPref(context, "permissionAccessLocation", false));
					ContentLogUtil.getInstance().startContentPageReadLog(contentId, readingLogId, nextPageNo);
				}
				else {
					if (params.get("readingEndDate") != null) {
						// 終了
						if (logMode == 2) {
							ContentLogUtil.getInstance().pauseContentPageReadLog(contentId, nextPageNo, readingLogId);
						} else {
							ContentLogUtil.getInstance().endContentPageReadLog(contentId, nextPageNo, readingLogId);
						}

					} else {
						// 開始
						if (logMode != 2) {
							// 前ページの閲覧ログを終了
							ContentLogUtil.getInstance().endContentPageReadLog(contentId, lastPageNo, readingLogId);
						}
						ContentLogUtil.getInstance().startContentPageReadLog(contentId, readingLogId, nextPageNo);
					}
				}
				// 開始時間が新しければ更新、古ければページ番号を戻す
				String[] readingStartDate = params.get("readingStartDate").split(",");
				Date date = DateTimeUtil.toDate(readingStartDate[0], readingStartDate[1], "yyyy-MM-dd HH:mm:ss");
				// Guards against requests arriving out of order; for example, with a last start of
				// 10:00:05 and an incoming 10:00:03, the reported page stays at lastPageNo.
				if (lastPageStartDate == null || lastPageStartDate.before(date)) {
					lastPageStartDate = date;
				} else {
					nextPageNo = lastPageNo;
				}
			} else if (uri.startsWith(ABOOK_CONTENTLINK)) {
				// In PanoViewActivity, linkDownloadChecked decides the outcome. A result of 0
				// returns a refresh message, 2 opens the linked content at nextPageNo, and any
				// other result moves to the detail screen. Every such result except 8 returns a
				// message starting with "OK.".
				if (PanoViewActivity.class.getSimpleName().equals(context.getClass().getSimpleName())) {
					int result = ContentViewHelper.getInstance().linkDownloadChecked(linkContentId);
					Logger.d(TAG, "linkDownloadChecked result=%s", result);
					if (result == 0) {
						return context.getString(R.string.msg_require_content_refresh);
					} else {
						ContentLogUtil.getInstance().endContentPageReadLog(contentId, lastPageNo, readingLogId);
						if (result == 2) {
							ActivityHandlingHelper.getInstance().startContentActivity(linkContentId, nextPageNo);
						} else {
							ABVContentViewActivity acv = ActivityHandlingHelper.getInstance().getContentViewActivity();
							int linkPage = 0;
							if (acv != null) {
								linkPage = acv.getCurrentPageNumber();
							}
							long idParam;
							// In reader mode the detail screen is opened for the current content,
							// not for the linked one.
							if (ABVEnvironment.getInstance().isReader) {
								idParam = contentId;
							} else {
								idParam = linkContentId;
							}
							ActivityHandlingHelper.getInstance().contentDetailActivityMove(idParam, linkPage);
							final ContentDto content = AbstractDao.getDao(ContentDao.class).getContent(linkContentId);
							if (result != 8) {
								// If the linked content is not found, an empty name is put into
								// the message.
								return "OK." + String.format(context.getString(R.string.msg_require_content_download), content == null ? "" : content.contentName);
							}
						}
					}
				} else {
					// Outside PanoViewActivity, the current activity is cast to
					// ABVContentViewActivity, and the page log is ended only when its
					// linkDownloadChecked returns false.
					ABVContentViewActivity acv = (ABVContentViewActivity) ActivityHandlingHelper.getInstance().getCurrentActivity();
					if (acv != null) {
						if (!acv.linkDownloadChecked(linkContentId, nextPageNo)) {
							ContentLogUtil.getInstance().endContentPageReadLog(contentId, lastPageNo, readingLogId);
						}
					} else {
						Logger.e(TAG, "viewActivity is null");
					}
				}
				// Links, detail logs and unknown requests do not change the page, so lastPageNo is
				// reported back.
				nextPageNo = lastPageNo;
			} // ログ
			else if (uri.startsWith(ABOOK_DETAILLOG)) {
				if (readingLogId == null) {
					readingLogId = ContentLogUtil.getInstance().startContentReadLog(context, contentId, logMode,
							PreferenceUtil.getUserPref(context, "permissionAccessLocation", false));
				}

				// The whole parameter map is stored with the object log, and a reading log is
				// opened first if none exists yet.
				AbstractLogic.getLogic(ContentObjectLogLogic.class).insertContentObjectLog(contentId, readingLogId, nextPageNo, params);
				nextPageNo = lastPageNo;
			} else {
				nextPageNo = lastPageNo;
			}
		} else {
			nextPageNo = lastPageNo;
		}

		// Only non-null values are put, so the receiving callback keeps its previous value for any
		// missing key.
		Map<String, Object> ret = new HashMap<>();
		if (lastPageStartDate != null) {
			ret.put("lastPageStartDate", lastPageStartDate);
		}
		if (nextPageNo != null) {
			ret.put("lastPageNo", nextPageNo);
		}
		if (readingLogId != null) {
			ret.put("readingLogId", readingLogId);
		}
		callback.callback(ret);
		return null;
	}
	
	/**
	 * Walks backward so that removing by index does not skip the entry after each removed one.
	 */
	private void addPanoServerList(PanoServer panoServer) {
		for (int i = panoServerList.size()-1; i >= 0; i--) {
			PanoServer ps = panoServerList.get(i);
			if (!ps.isAlive()) {
				panoServerList.remove(i);
			}
		}
		panoServerList.add(panoServer);
	}
	
	private void stopPanoServer(PanoServer panoServer) {
		if (panoServer != null) {
			Logger.i(TAG, "stop pano server.");
			panoServer.stop();
			panoServerList.remove(panoServer);
		}
	}
	
	/**
	 * Calls callStop on every tracked server and leaves each one in the list.
	 */
	public void callStopPanoServer() {
		for (PanoServer panoServer : panoServerList) {
			panoServer.callStop();
		}
	}

	/**
	 * Stops and removes each server from the back of the list to the front, leaving it empty.
	 */
	public void stopAllPanoServer() {
		Logger.i(TAG, "stop all pano server.");
		for (int i = panoServerList.size()-1; i >= 0; i--) {
			PanoServer ps = panoServerList.get(i);
			ps.stop();
			panoServerList.remove(i);
		}
	}
	
	/**
	 * Returns true if any tracked server is not close-waiting; returns false for an empty list.
	 */
	public boolean hasAliveServer() {
		if (panoServerList.isEmpty()) {
			return false;
		}else{
			for (PanoServer panoServer : panoServerList) {
				if (!panoServer.isCloseWaiting()) {
					return true;
				}
			}
		}
		return false;
	}
}
