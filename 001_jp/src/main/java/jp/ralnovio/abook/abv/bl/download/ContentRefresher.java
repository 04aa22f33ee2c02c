/*
 * Keeps the local content list in step with the server on a background thread, as one shared
 * instance. refreshContentList checks that no download is active, the network is up, the session
 * is valid and no refresh is running. It then pauses downloads and starts RefreshContentWorker.
 * The worker resends pending logs, applies service options and the auto-download setting, and
 * reloads groups and categories. It then compares server content versions with local ones, queues
 * info and auto downloads, deletes local contents that are no longer permitted, reports through
 * the listener and restarts the downloader. The initializingRefreshing flag and
 * refreshingContentMap together decide isRefreshing.
 */
package jp.ralnovio.abook.abv.bl.download;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.json.ContentVersionsJSON;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.ContentDownloadLogParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.FetchDateParameters;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.ABVExceptionCode;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.nw.NetworkAdapter;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.AcmsDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.EnqueteDto;
import jp.ralnovio.abook.abv.bl.dto.ServiceOptionDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.CategoryLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentReadingLogLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.bl.logic.DashboardLogic;
import jp.ralnovio.abook.abv.bl.logic.EnqueteLogic;
import jp.ralnovio.abook.abv.bl.logic.GroupLogic;
import jp.ralnovio.abook.abv.bl.logic.ProjectLogic;
import jp.ralnovio.abook.abv.bl.logic.ScheduleLogic;
import jp.ralnovio.abook.abv.bl.logic.SubscriptionHistoryLogic;
import jp.ralnovio.adf.util.CollectionUtil;
import jp.ralnovio.adf.util.DateTimeUtil;

public class ContentRefresher {
	private static final String TAG = "ContentRefresher";
	/**
	 * volatile so the double-checked locking in getInstance never hands out a reference to a
	 * partly built object.
	 */
	private static volatile ContentRefresher instance;
	/**
	 * Limit for isBusyRefreshingContent, which turns true only once more than this many ids are
	 * registered, that is from 3 ids.
	 */
	private static final int maxRefreshWorker = 2;
	    
	/**
	 * Milliseconds slept between busy checks in retrieveServerContent.
	 */
	private static final int refreshSleepInterval = 500;


    private ContractLogic contractLogic = AbstractLogic.getLogic(ContractLogic.class);;
    private GroupLogic groupLogic = AbstractLogic.getLogic(GroupLogic.class);;
    private CategoryLogic categoryLogic = AbstractLogic.getLogic(CategoryLogic.class);;
    private DashboardLogic dashBoardLogic = AbstractLogic.getLogic(DashboardLogic.class);;
    private EnqueteLogic enqueteLogic = AbstractLogic.getLogic(EnqueteLogic.class);;
    private ContentLogic contentLogic = AbstractLogic.getLogic(ContentLogic.class);;
    private ProjectLogic projectLogic = AbstractLogic.getLogic(ProjectLogic.class);;

    private ContentDao contentDao = AbstractDao.getDao(ContentDao.class);
	private ABVDataCache cache = ABVDataCache.getInstance();

	private ContentDownloader contentDownloader = ContentDownloader.getInstance();
	/**
	 * Read once here, and read again at the start of every refreshContentList call; the worker
	 * treats null as connected.
	 */
	private NetworkAdapter networkAdapter = ABVEnvironment.getInstance().networkAdapter;

	private ContentDownloadListener contentDownloadListener  ;

    private RefreshContentWorker refreshWorker = null;
    private Date lastRefresh;
	/**
	 * Ids of contents whose refresh is under way. Only the keys and the size are read, and the
	 * stored value is always false; putting an id twice leaves the size unchanged.
	 */
	private Map<Long, Boolean> refreshingContentMap = new ConcurrentHashMap<Long, Boolean>();
	/**
	 * Makes isRefreshing true from the start of a refresh until the worker finishes the deletion
	 * step, even before any content id is registered.
	 */
	private volatile boolean initializingRefreshing = false;

	private ContentRefresher() {}

	public static ContentRefresher getInstance() {
		if (instance == null) {
			synchronized (ContentRefresher.class) {
				if (instance == null) {
					instance = new ContentRefresher();
				}
			}
		}
		return instance;
	}

	public void setContentDownloadListener(ContentDownloadListener listener) {
		this.contentDownloadListener  = listener;
	}

	/**
	 * Checks run in a fixed order, each throwing on failure: active downloads are kicked and
	 * C_I_CONTENT_0002 is thrown, then no network, then an invalid sid, then an already running
	 * refresh. A null listener keeps the one set earlier.
	 */
	public void refreshContentList(ContentDownloadListener listener) throws Exception {


		if (contentDownloader.getActiveCount() > 0) {
			contentDownloader.kickTask();
			throw new ABVException(ABVExceptionCode.C_I_CONTENT_0002);
		}

		networkAdapter = ABVEnvironment.getInstance().networkAdapter;

		if(networkAdapter != null) {
			if(!networkAdapter.isNetworkConnected()) {
				throw new NetworkDisconnectedException();
			}
		}

		if (!AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).checkSid(cache.getMemberInfo().sid)) {
			throw new ABVException(ABVExceptionCode.S_E_ACMS_1403);
		}

			// すでにリフレッシュ中の場合はエラーにする。
			if(isRefreshing()) {
				throw new ABVException(ABVExceptionCode.C_I_CONTENT_0001);
			}

			if(listener != null) {
				this.contentDownloadListener = listener;
			}


			this.initializingRefreshing = true;
			// Downloads stay paused for the whole refresh; the worker's final kickTask resumes
			// them.
			contentDownloader.pauseAll();

			refreshWorker = new RefreshContentWorker();
			refreshWorker.setPriority(Thread.MIN_PRIORITY);
			refreshWorker.start();
	}


	public void addRefreshingContentId(long contentId) {
			refreshingContentMap.put(contentId, false);
	}

	public void removeRefreshingContentId(long contentId) {
			refreshingContentMap.remove(contentId);
	}

	/**
	 * With 3 ids registered, size 3 > 2 gives true, and retrieveServerContent waits until the
	 * count drops to 2.
	 */
	public boolean isBusyRefreshingContent() {
		if(refreshingContentMap.size() > maxRefreshWorker) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isRefreshing() {
		if(initializingRefreshing || refreshingContentMap.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears both sources of isRefreshing, so a later refreshContentList call is accepted again.
	 */
	public void setFail() {
			this.initializingRefreshing = false;
			this.refreshingContentMap.clear();
	}

	/**
	 * An error first resets the refresh state. Projects are initialized only when both the service
	 * option and the environment have ABookCheck enabled, no refresh is still running and there is
	 * no error. A failure there is reported instead of success. Without a listener nothing is
	 * reported.
	 */
	public void updateRefreshContentListState(long contentId, Exception e) {
		Logger.d(TAG, "[updateRefreshContentListState]: contentId=%s", contentId);
		if(e != null) {
			setFail();
		}

		if(contentDownloadListener != null) {
			if(ABVDataCache.getInstance().serviceOption.isABookCheck())
				if (ABVEnvironment.getInstance().isABookCheck() && !isRefreshing() && e == null) {
					try {
						AbstractLogic.getLogic(ProjectLogic.class).initializeProjects();
					} catch (Exception e1) {
						Logger.e(TAG, e1);
						e= e1;
					}
				}

			contentDownloadListener.onRefreshedContent(e == null, contentId, e);
		}
	}

	public Date getLastRefresh() {
		return lastRefresh;
	}

    /**
     * Never refreshed counts as due. Example: lastRefresh 10:00 and min 30 gives true only after
     * 10:30; exactly 10:30 is not after and gives false.
     */
    public boolean isRefreshDateAfter(int min){
    	Logger.v(TAG, "isRefreshDateAfter=%s %s", min, lastRefresh);
    	if(lastRefresh == null){
    		return true;
    	}else{
    		Date current = new Date();
    		Date after = DateTimeUtil.add(lastRefresh, DateTimeUtil.DateUnit.Minute, min);
			if (current.after(after)) {
				return true;
			} else {
				return false;
			}
    	}
    }

	 /**
	  * Only sets the worker's flag; the worker notices it just before the content update, in the
	  * per-content loops and in the wait loop.
	  */
	 public void stopRefresh() {
		 if(isRefreshing()) {
			if (refreshWorker != null) {
				 refreshWorker.stopWorker();
			}
		 }
	 }

	private class RefreshContentWorker extends Thread {
		private volatile boolean interrupt = false;

		public void stopWorker() {
			interrupt = true;
		}

		@Override
		public void run() {
			Logger.i(TAG, "refresh main thread start.-----------------------------------------------");

			// Cleared on start so a stop request made before this thread ran is dropped.
			interrupt = false;

			boolean retrived = false;

			try {

				// Snapshot taken before any server call. retrieveServerContent removes every entry
				// the server still lists, so deleteLocalContent receives only contents the server
				// no longer returned.
				List<ContentDto> localContents = contentDao.getAllContents();

				boolean isNetworkConnected = networkAdapter == null || networkAdapter.isNetworkConnected();

				if(isNetworkConnected) {
					// Pending enquete replies and logs go out before options are reloaded, and
					// only when online.
					resendLog();
				}


				if(isNetworkConnected) {
					doWithServiceOption();

					configureAutoDownload();

					groupLogic.initializeGroups();
					categoryLogic.initializeCategories();

					// Stopping here resets the state and reports success with id -1. This return
					// also skips setting lastRefresh, but still kicks the downloader.
					if(interrupt) {
						Logger.d(TAG, "stop refresh worker before content update." );
						setFail();
						updateRefreshContentListState(-1, null);
						contentDownloader.kickTask();
						return;
					}

					// Stays false when offline or when the server returns no JSON, which turns off
					// the deletion rules that need a successful sync.
					retrived = retrieveServerContent(localContents);
				}

				deleteLocalContent(localContents, retrived);

				initializingRefreshing = false;

				// If content ids are still registered, the schedule fetch and the success report
				// are skipped here.
				if(!isRefreshing() ) {
					AbstractLogic.getLogic(ScheduleLogic.class).fetchSignageScheduleAndDownloadContent();

					updateRefreshContentListState(-1, null);
				}
			} catch (Exception e) {
				Logger.e("refreshContent failed.", e);
				// Reports failure with id -1; updateRefreshContentListState also resets the
				// refresh state.
				updateRefreshContentListState(-1, e);
			}

			// Set after failures too, so isRefreshDateAfter counts from the last attempt.
			lastRefresh = new Date();

			contentDownloader.kickTask();
			Logger.i(TAG, "refresh main thread end.-----------------------------------------------");
		}

		/**
		 * A remaining content is deleted in three cases. The first needs the device online,
		 * NoAuthDelete on and a successful sync, and then deletes it unconditionally. Otherwise
		 * UndelivarableDelete deletes it once now reaches deliveryEndDate. Otherwise it is deleted
		 * when online, not downloaded and after a successful sync. Every deleted content also has
		 * its download cancelled. Returns whether anything was deleted.
		 */
		private boolean deleteLocalContent(List<ContentDto> localContents, boolean isServerSyncSuccess) {

			if(CollectionUtil.isEmpty(localContents)) {
				return false;
			}

			if (localContents != null) {
				boolean isNetworkConnected = networkAdapter == null || networkAdapter.isNetworkConnected();
				boolean isDelete = false;
				// The current time comes from the environment and depends on whether the network
				// is connected.
				Date now = ABVEnvironment.getInstance().getCurrentTime(isNetworkConnected);

				for (ContentDto localContent : localContents) {

					if(interrupt) {
						Logger.d(TAG, "stop refresh worker before doing with local content [%s]", localContent.contentName);
						break;
					}

					// このコンテンツを削除したかどうか
					boolean deleted = false;

					if (isNetworkConnected && cache.serviceOption.isNoAuthDelete() && isServerSyncSuccess) {
						Logger.d(TAG, "[deleteLocalContent]:Delete For NoAuth Content");
						contentLogic.deleteContent(localContent, true);
						deleted= true;

					} else {

						if (cache.serviceOption.isUndelivarableDelete()) {
							if (localContent.deliveryEndDate != null) {
								if (now.getTime() >= localContent.deliveryEndDate.getTime()) {
									Logger.d(TAG, "[deleteLocalContent]:Id=" + localContent.contentId + ":deliveryEndDate:" + localContent.deliveryEndDate);
									contentLogic.deleteContent(localContent, true);
									deleted= true;

								}
							}
						}

						if (isNetworkConnected) {
							if (!localContent.downloadedFlg) {
								//サーバーから同期できており、権限喪失となる場合
								if(isServerSyncSuccess){
									Logger.d(TAG, "[deleteContent]:権限喪失:contentId="+localContent.contentId);
									contentLogic.deleteContent(localContent, true);
									deleted= true;
								}
							}
						}
					}

					if(deleted) {
						isDelete = true;
						ContentDownloader.getInstance().cancel(localContent.contentId);
					}
				}

				return isDelete;
			}
			return false;
		}


		private boolean retrieveServerContent(List<ContentDto> localContents) throws Exception {

			// The stored last fetch date makes the server return only versions changed since that
			// fetch. The new fetch date is kept in tempContentVersionLastFetchDate, or set to
			// empty when the server returns nothing.
			String lastFetchDateStr  = AbstractDao.getDao(AcmsDao.class).selectContentVersionLastFetchDate();
			FetchDateParameters parameter = new FetchDateParameters(cache.getMemberInfo().sid, lastFetchDateStr);
			ContentVersionsJSON    json = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).contentVersion(parameter);

			if(json == null) {
				ABVEnvironment.getInstance().tempContentVersionLastFetchDate = "";
				return false;
			}

			String fetchDateStr = json.fetchDate;
			ABVEnvironment.getInstance().tempContentVersionLastFetchDate = fetchDateStr;

			List<ContentDto> newContentList =    json.contentVersions;

			// Old flags are cleared first, so only ids in this response end up with
			// signageDisableDl set. Admin ids not yet stored locally are passed to the downloader
			// instead.
			contentDao.clearSignageDisableDl();
			List<Long> adminContentIds = new ArrayList<>();
			if(json.contentListForAdmins != null && json.contentListForAdmins.size() > 0) {
				for(long adminId : json.contentListForAdmins) {
					ContentDto adminContent= contentDao.getContent(adminId);
					if(adminContent != null) {
						adminContent.signageDisableDl = true;
 					contentDao.updateContent(adminContent, false);
					} else {
						adminContentIds.add(adminId);
					}
				}
			}

			contentDownloader.setAdminIdList(adminContentIds);

			for (ContentDto newContent : newContentList) {
				// Polls every 500 ms while more than 2 contents are refreshing. The break here
				// only ends the wait, and the check below then ends the content loop.
				while(isBusyRefreshingContent() ) {
					if(interrupt) {
						Logger.d(TAG, "stop refresh worker while waiting to do with content [%s]", newContent.contentName);
						break;
					}

					Logger.d(TAG, "refreshWorker is busy." );
					Thread.sleep(refreshSleepInterval);
				}
				if(interrupt) {
					Logger.d(TAG, "stop refresh worker before doing with content [%s]", newContent.contentName);
					break;
				}

				// A server content matches a local one through ContentDto.equals. A changed
				// version fetches content info; an unchanged but not downloaded content is only
				// queued. Auto download happens when it is on globally or the content is a link
				// type, and the content is downloadable.
				if(localContents != null) {
					int index = localContents.indexOf(newContent);
					if (index >= 0) {

						ContentDto localContent  = localContents.get(index);
						if (!newContent.equalsVersion(localContent)) {
							contentDownloader.downloadContentInfo(newContent.contentId);
							if ((contentDownloader.isAutoDownload() || newContent.isLinkType()) && localContent.isDownloadable(true)) {
								contentDownloader.addAutoDownload(newContent.contentId);
							}
						} else if (!localContent.downloadedFlg) {
								//すでにコンテンツがあり、未ダウンロードの場合
								if (contentDownloader.isAutoDownload() || newContent.isLinkType()) {
									if (localContent.isDownloadable(true)) {
										contentDownloader.addAutoDownload(newContent.contentId);
									}
								}
						}
						// Matched contents leave the snapshot so deleteLocalContent cannot delete
						// them.
						localContents.remove(localContent);
					} else {
						//ローカルコンテンツが存在しない場合
						contentDownloader.downloadContentInfo(newContent.contentId);

						if( contentDownloader.isAutoDownload() ||  newContent.isLinkType()) {
							if (newContent.isDownloadable(true)) {
								contentDownloader.addAutoDownload(newContent.contentId);
							}
						}
					}
				}
			}
			// Returns true even when the loop stopped early on interrupt.
			return true;

		}


		/**
		 * Turns auto download off when it is on but the option is disabled. When it is off, it
		 * turns it on only if service option 73 exists with the value "2".
		 */
		private void configureAutoDownload() {
			//自動ダウンロードがONで、自動ダウンロードオプションが無効の場合
			if (contentDownloader.isAutoDownload() && !cache.serviceOption.isAutoDownloadOptionEnable()) {
				//自動ダウンロードをオフ
				contentDownloader.setAutoDownload(false);
			} else {


				//自動ダウンロードがOFFの場合
				if (!contentDownloader.isAutoDownload()) {
					//オプション取得
					ServiceOptionDto mServiceOptionDto = ABVDataCache.getInstance().getServiceOption(73);
					if (mServiceOptionDto != null) {
						//オプション値が"2"の場合、自動ダウンロードをオン
						if (mServiceOptionDto.val.equals("2")) {
							contentDownloader.setAutoDownload(true);
						}

					}
				}
			}
		}

		/**
		 * Contract options are loaded first because every check below reads cache.serviceOption.
		 * Signage mode limits downloads to one at a time, sets cacheSize to 0 and fetches the
		 * standby and background pictures for the current aspect type.
		 */
		private void doWithServiceOption() throws NetworkDisconnectedException, AcmsException {
			contractLogic.initializeContractServiceOption();

			if (cache. serviceOption.isUsableDashboard()) {
				dashBoardLogic.setDashboard();
			}

			if(cache. serviceOption.isSignage()) {
				contentDownloader.setMaximumDownloadable(1);
				
				ABVEnvironment.getInstance().cacheSize = 0;


				AbstractLogic.getLogic(ScheduleLogic.class).downloadStandByPic();
				AbstractLogic.getLogic(ScheduleLogic.class).downloadBackgroundPic(ABVEnvironment.getInstance().aspectType);
			}

			if(ABVDataCache.getInstance().serviceOption.isPayment()) {
				 if (ABVDataCache.getInstance().serviceOption.isAutoSubscriptionAll()) {
						AbstractLogic.getLogic(SubscriptionHistoryLogic.class).refreshSubscription(contentDownloader.account);
				 }
			 }
		}
	}

	private void resendLog() {
		resendEnquete();
		batchSendDownloadLog();
		// The end signage log is modified before the batch send, so the send includes the modified
		// entries.
		AbstractLogic.getLogic(ContentReadingLogLogic.class).modifyEndSignageLog();
		AbstractLogic.getLogic(ContentReadingLogLogic.class).batchSendReadingLog();
	}

	private void resendEnquete() {

		List<EnqueteDto> enqueteList = enqueteLogic.getReplyEnquete();
		if (enqueteList != null && enqueteList.size() > 0) {
			// A reply that fails or throws keeps replyFlg false in storage, so it is sent again on
			// a later refresh.
			for (EnqueteDto enqueteDto : enqueteList) {
					long cId = enqueteDto.contentId;
					long aId = enqueteDto.abObjectId;
					Date rDate = enqueteDto.replyDateStr;
					String para = enqueteDto.param;
					
					boolean result;
					try {
						result = enqueteLogic.enqueteReply(cId, aId, rDate, para);
					} catch (Exception e) {
						Logger.e(TAG, "enqueteReply failed.", e);
						result = false;
					}
					if (result) {
						enqueteDto.replyFlg = true;
						boolean updateResult = enqueteLogic.updateEnquete(enqueteDto);
						Logger.d(TAG, "アップデート結果 : %s", updateResult);
					}
			}
		}
	}

	/**
	 * Sends each stored download record. Reader mode sends a null sid. Only records the server
	 * accepts are flagged as sent. An exception stops the rest of the batch, because the try block
	 * surrounds the whole loop.
	 */
	public void batchSendDownloadLog(){
		if(ABVEnvironment.getInstance().disableLogSend){
			return;
		}

		try{
			List<ContentDto> logList = contentDao.getSendLog();
			AcmsClient client = AcmsClient.getInstance(cache.getUrlPath(), ABVEnvironment.getInstance().networkAdapter);

			if(logList != null && logList.size() > 0){
				for(ContentDto data : logList){
					ContentDownloadLogParameters parameter = new ContentDownloadLogParameters(
							ABVEnvironment.getInstance().isReader ? null : cache.getMemberInfo().sid, data.contentId,
							DateTimeUtil.dateToTimestamp(data.downloadStartDate),
							data.resourceVersion,
							ABVEnvironment.DeviceTypeId,
							data.getDownloadStatus());
					parameter.setDownloadSize(data.downloadedBytes);
					parameter.setDownloadEndtime(DateTimeUtil.dateToTimestamp(data.downloadEndDate));
					boolean success = client.contentDownloadLog(parameter);
					if (success) {
						data.logSendedFlg = true;
						contentDao.updateLogSendFlg(data);
					}
				}
			}
		}
		catch(Exception e){
			Logger.e("batchSendDownloadLog failed." , e);
		}
	}
}
