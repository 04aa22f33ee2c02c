/*
 * Runs a single process-wide queue that throttles content package downloads, and also fetches
 * content info and content detail archives. A content enters targetContentMap through
 * getOperableContent, which also marks it Waiting in the DB. kickTask then runs execKickTask on
 * the common executor, which resumes auto-paused entries, loads more waiting rows and starts
 * downloaders until the count of Downloading or Initializing entries reaches maximumDownloadable.
 * Each HttpFileDownloader reports to DownloadObserver, which feeds changeDownloadStatus. A
 * terminal state sends the log, drops the entry and kicks the next task unless a global pause is
 * on. One DownloadingPercentageWorker per downloader polls progress and forwards it to listeners,
 * pausing or cancelling downloads that stall or overshoot.
 */
package jp.ralnovio.abook.abv.bl.download;

import java.io.File;
import java.net.MalformedURLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.ContentDownloadLogParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.GetContentParameters;
import jp.ralnovio.abook.abv.bl.acms.type.AcmsApis;
import jp.ralnovio.abook.abv.bl.acms.type.ContentZipType;
import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.MultiLock;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.ABVExceptionCode;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.nw.NetworkAdapter;
import jp.ralnovio.abook.abv.bl.common.util.SecurityUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.logic.ScheduleLogic;
import jp.ralnovio.adf.net.http.HttpDownloadNotification;
import jp.ralnovio.adf.net.http.HttpDownloadSimpleNotification;
import jp.ralnovio.adf.net.http.HttpDownloadState;
import jp.ralnovio.adf.net.http.HttpFileDownloader;
import jp.ralnovio.adf.util.ArrayUtil;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.adf.util.StringUtil;

public class ContentDownloader {
    private static final String TAG = "ContentDownloader";
    
    /**
     * volatile is needed for the double-checked locking in getInstance, so a thread that skips the
     * lock still sees a fully built downloader.
     */
    private static volatile ContentDownloader instance;
    
    /**
     * getContentParameter reads this through getInstance() for paid content unlocked by
     * all-subscription, and it ends up as the account query parameter of the download URL.
     */
    public String account;
    
    private ContentLogic contentLogic = AbstractLogic.getLogic(ContentLogic.class);
    private ContentDao contentDao = AbstractDao.getDao(ContentDao.class);
    private ContentFileExtractor contentFileExtractor = ContentFileExtractor.getInstance();
    private ABVDataCache cache = ABVDataCache.getInstance();
    
    private NetworkAdapter networkAdapter = ABVEnvironment.getInstance().networkAdapter;
    /**
     * When true, startDownload delegates to ReaderContentDownloader without a start log,
     * sendDownloadLog omits the sid, and failed downloads can delete the content.
     */
    private boolean isReader = ABVEnvironment.getInstance().isReader; 
    private DownloadObserver downloadObserver = new DownloadObserver();
    /**
     * Backed by a ConcurrentHashMap, so listeners can be added or removed while worker threads
     * iterate the set without a ConcurrentModificationException.
     */
    private Set<ContentDownloadListener> contentDownloadListenerSet = Collections.newSetFromMap(new ConcurrentHashMap<ContentDownloadListener, Boolean>());
    /**
     * Insertion order is kept, so execKickTask starts waiting contents in the order they were
     * registered. Writes and snapshots synchronize on the map itself, while get, containsKey and
     * isEmpty read it without that lock.
     */
    private Map<Long,ContentDto> targetContentMap = new LinkedHashMap<Long,ContentDto>();
    /**
     * Serializes getOperableContent per content id, so two threads can't register or switch the
     * same content at once.
     */
    private MultiLock multiLock = new MultiLock("contentId");
	/**
	 * Limit on entries in Downloading or Initializing; Waiting entries don't count. It is also the
	 * row limit when loading waiting contents from the DB. initialize raises it from 1 on
	 * multi-core devices.
	 */
	private int maximumDownloadable = 1;
	/**
	 * Set by pauseAll and cleared at the start of execKickTask. While it is true, terminal status
	 * changes don't kick the next task.
	 */
	private boolean autoPaused = false;
	private boolean isAutoDownload = false;
	/**
	 * Filled by addAutoDownload and consumed and cleared by autoDownload on an executor thread.
	 */
	private List<Long> autoDownloadList = new ArrayList<Long>();
	/**
	 * Poll period of DownloadingPercentageWorker, which also sets its stall threshold: 60000 / 100
	 * = 600 unchanged polls, about one minute.
	 */
	private int downloadingPercentageNotifyInterval = 100; // msec
	/**
	 * Set under kickTaskLock and reset in the worker's finally block; volatile so the reset made
	 * on the executor thread is seen by later callers.
	 */
	private volatile boolean isKickTask;
	/**
	 * Non-null while a delayed retry is pending; read and written only under this instance's
	 * monitor.
	 */
	private Timer kickTaskTimer;
	private Object kickTaskLock = new Object();
	
	/**
	 * Cleared when a content info download or extraction fails; only setDownloadSucceededFlag sets
	 * it back.
	 */
	private boolean downloadSucceededFlag = true;
    private List<Long> adminIdList; // 署名版がダウンロードに成功した場合disableDLフラグを立てる
	
    /**
     * initialize runs before the instance is published, so no caller sees the default concurrency
     * limit of 1 on a multi-core device.
     */
    public static ContentDownloader getInstance() {
        if(instance == null) {
            synchronized (ContentDownloader.class) {
                if(instance == null) {
                    ContentDownloader downloader = new ContentDownloader();
                    downloader.initialize();
                    instance = downloader;
                }
            }
        }
        return instance;
    }
    
    private ContentDownloader() {
    }
    
    /**
     * Uses half the cores times three: 4 cores give (4/2)*3 = 6, 5 cores also give 6 through
     * integer division, and 1 core keeps 1. Calling it again overwrites any value from
     * setMaximumDownloadable.
     */
    public void initialize() {
    	int cores = Runtime.getRuntime().availableProcessors();
    	Logger.i(TAG, "availableProcessors: " + cores);

    	if(1 < cores) {
    		this.maximumDownloadable = (cores / 2) * 3;
    	}
    }
    
    public void addContentDownloadListener(ContentDownloadListener listener) {
    	contentDownloadListenerSet.add(listener);
    }

    public void removeContentDownloadListener(ContentDownloadListener listener) {
    	contentDownloadListenerSet.remove(listener);
    }

    /**
     * Takes effect at the next isFullActive check; running downloads beyond a lowered limit are
     * not stopped.
     */
    public void setMaximumDownloadable(int maximumDownloadable) {
		this.maximumDownloadable = maximumDownloadable;
	}
    
    public void setDownloadingPercentageNotifyInterval(
			int downloadingPercentageNotifyInterval) {
		this.downloadingPercentageNotifyInterval = downloadingPercentageNotifyInterval;
	}
    
    public void setAutoDownload(boolean isAutoDownload) {
    	this.isAutoDownload = isAutoDownload;
    }
    
    public boolean isAutoDownload() {
		return isAutoDownload;
	}
    
    /**
     * The list is not synchronized; autoDownload iterates it later on an executor thread.
     */
    public void addAutoDownload(long contentId){
    	this.autoDownloadList.add(contentId);
    }
	/**
	 * kickTaskのAsyncメソッド
	 */
	public void kickTask() {
		// 処理中なら何もしない
		synchronized (kickTaskLock) {
			// The check and set share one lock, so only one execKickTask runs at a time. A kick
			// arriving meanwhile is dropped, not queued, and its work waits for a later kick such
			// as a terminal status change or the retry timer.
			if (isKickTask) {
				Logger.w(TAG, "Another thread executing kickTask. Skip this operation.");
				return;
			}
			isKickTask = true;
		}
		// Only AcmsException and NetworkDisconnectedException are caught; the finally block still
		// resets the flag when another exception escapes, so later kicks are not blocked for good.
		CommonExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					execKickTask();
				} catch (AcmsException e) {
					Logger.e(TAG, "execKickTask encountered an exception.", e);
				} catch (NetworkDisconnectedException e) {
					Logger.e(TAG, "execKickTask encountered an exception.", e);
				} finally {
					isKickTask = false;
				}
			}
		});
	}

	/**
	 * 1) 同時ダウンロード件数をチェックし、上限に達している場合は
	 *    kickTaskを再スケジュールする
	 * 2) 新しいダウンロードを実行する
	 */
	private void execKickTask() throws AcmsException, NetworkDisconnectedException {
		// Clearing the global pause here lets later terminal status changes kick again.
		this.autoPaused = false;
		if (Logger.isDebugEnabled()) {
			Logger.d(TAG, "downloaderMap %s", getDownloadMapForDebug());
		}

		// 1) 同時ダウンロード件数をチェック
		if(isFullActive()) {
			// With no free slot, one retry in 10 seconds is scheduled instead of looping.
			Logger.w(TAG, "Active download count is full. A task has been canceled. try later.");
			resuchedule();
			return;
		}

		// コンテンツ更新は止める. ダウンロード開始を優先する.
		ContentRefresher.getInstance().stopRefresh();

		// 2) autoPausedのコンテンツを再開
		List<Long> resumeList = getAutoPausedList();
		// Each resume either restarts a paused downloader or puts the entry back to Waiting. Its
		// own kickTask call is skipped because this run still holds isKickTask, so the waiting
		// loop below starts the entry. A NetworkDisconnectedException from resume ends the whole
		// run.
		for (Long contentId : resumeList) {
			if(isFullActive()) {
				break;
			}
			resume(contentId);
		}
		
		// 3) DB登録されたウェイティングを読み込む
		loadWaitingContentFromDB();

		// 4) Waiting状態のコンテンツのダウンロードを開始する
		for (ContentDto content : targetContentMapValues()) {
			if (!content.isDownloadWaiting()) {
				continue;
			}
			// startDownload turns an entry into Downloading, so the limit is checked again before
			// each start: with a limit of 6 and 4 active, at most two waiting entries start.
			if (isFullActive()) {
				break;
			}
			startDownload(content);
		}

	}

	/**
	 * kickTaskの再スケジューリング
	 */
	private synchronized void resuchedule() {
		// 再スケジュールは10秒に1回に限定.
		if(kickTaskTimer != null) {
			// A pending timer absorbs further requests, so many full-queue kicks within 10 seconds
			// produce a single retry.
			return;
		}
		kickTaskTimer = new Timer();
		kickTaskTimer.schedule(new TimerTask() {
			@Override 
			public void run() {
				// Uses the same monitor as resuchedule, so clearing the field can't interleave
				// with another schedule check. Cancelling stops this Timer's thread before
				// kickTask runs.
				synchronized (ContentDownloader.this) {
					kickTaskTimer.cancel();
					kickTaskTimer = null;
				}
				kickTask();
				
			}
		}, 10 * 1000);
	}
	
    /**
     * ターゲットコンテンツマップの値からリストを作成して返す
     * @return コンテンツリスト
     */
    private List<ContentDto> targetContentMapValues() {
        // The copy is made under the lock, so callers iterate a snapshot and may register or
        // remove entries meanwhile without a ConcurrentModificationException.
        List<ContentDto> contentList = new ArrayList<ContentDto>();
        synchronized(targetContentMap) {
            for(ContentDto content : targetContentMap.values()) {
                contentList.add(content);
            }
            return contentList;
        }
    }

	void clearAllDownloadMap() {
    	Logger.i(TAG, "clearAllDownloadMap");
        pauseAll();
        synchronized(targetContentMap) {
            // pauseAll only queues its work, so the map may already be empty when that work takes
            // its snapshot.
            targetContentMap.clear();
        }
	}
    
    /**
     * Returns null both for unknown ids and for registered entries still waiting for startDownload
     * to attach a downloader.
     */
    public HttpFileDownloader getDownloader(long contentId) {
        ContentDto content = targetContentMap.get(contentId);
        if(content != null) {
            return content.downloader;
        }
        return null;
    }
        
    /**
     * targetContentMapからautoPausedのコンテンツを返す
     * @return
     */
    private List<Long> getAutoPausedList() {
    	List<Long> contentIdList = new ArrayList<Long>();
        for(ContentDto content : targetContentMapValues()) {
        	// pause sets this flag only when called with autoPaused true, for example from
        	// pauseAll or the stall detector.
        	if (content.autoPaused) {
        		contentIdList.add(Long.valueOf(content.contentId));						
        	}                    
        }
        Logger.d(TAG, "autoPaused download list : %s", contentIdList);
        return contentIdList;
    }
    
    /**
     * targetContentMapから要素をremoveする
     * @param contentId
     */
    private void removeDownload(Long contentId) {
    	Logger.d(TAG, "removeDownloader contentId=%s", contentId);
        synchronized(targetContentMap) {
            targetContentMap.remove(contentId);
        }
    	// The emptiness check runs outside the lock and only drives a log line.
    	if (isAutoDownload && targetContentMap.isEmpty()) {
    		Logger.i(TAG, "AutoDownloadEnd");
    	}
    }
    
    /**
     * 同時実行処理数が最大値に達しているか否か
     * @return true: 最大値に達している, false: 最大値に達していない
     */
    private boolean isFullActive() {
    	// Example: with a limit of 1, one Downloading entry and three Waiting entries count as 1,
    	// which is full; getActiveCount would report 4.
    	return (getActiveCountWithoutWaiting() >= maximumDownloadable);
    }
	
    /**
     * 同時実行処理数を取得する
     * @return 同時実行処理数
     */
	public int getActiveCount() {

		// Counts queued Waiting entries as well, unlike the count used for throttling.
		int activeCount = 0;
        for(ContentDto content : targetContentMapValues()) {
            if(ArrayUtil.equalsAny(content.getDownloadStatus(), DownloadStatusType.Waiting, DownloadStatusType.Downloading, DownloadStatusType.Initializing)) {
                activeCount++;
            }                    
		}
		return activeCount;
	}
	
    /**
     * 発行済みの同時実行処理数を取得する
     * @return 同時実行処理数
     */
	public int getActiveCountWithoutWaiting() {

		int activeCount = 0;
        for(ContentDto content : targetContentMapValues()) {
            if(ArrayUtil.equalsAny(content.getDownloadStatus(), DownloadStatusType.Downloading, DownloadStatusType.Initializing)) {
                activeCount++;
            }                    
		}
		return activeCount;
	}

    /**
     * DBからダウンロード待ちのコンテンツを読み込む
     */
    private void loadWaitingContentFromDB() {
        // At most maximumDownloadable rows are read per run. Ids already in the map are skipped;
        // getOperableContent registers the others as Waiting, returns null for contents already
        // downloaded and not updated, and throws if the row has vanished.
        List<ContentDto> contentList = contentDao.getDownloadWaiting(maximumDownloadable);
        for(ContentDto content : contentList) {
            if(!this.targetContentMap.containsKey(content.contentId)) {
                getOperableContent(content.contentId, null);
            }
        }        
    }
    
    /**
     * ダウンロード操作可能なコンテンツを取得する
     * 強制的に現在の状態を指定パラメータに準拠させる事も可能である. ただし、Paused指定時には非ダウンロード処理中の場合には操作不可とする.
     * @param contentId
     * @param forceTargetStatus パラメータの値に強制的に合致させる（nullの場合は現在のステータスで決める）
     * @return 操作可能なコンテンツ. null の場合、他のスレッドがすでに処理。
     */
    private ContentDto getOperableContent(long contentId, DownloadStatusType forceTargetStatus) {
    	MultiLock.Lock lock = null;
    	try {
    		// The lock is per content id and is released in the finally block even when a
    		// RuntimeException is thrown.
    		lock = multiLock.acquireLock(contentId);
    		synchronized (lock) {
    			// A registered entry is decided as follows. A null target accepts Waiting or
    			// Paused entries as they are. Paused accepts only Downloading entries. Downloading
    			// accepts only Paused entries and resets them to Waiting in memory and in the DB.
    			// Any other combination returns null.
    			ContentDto content = targetContentMap.get(contentId);
    			if (content == null) {
    				// Pausing is refused before any DB lookup when the content isn't registered.
    				if (forceTargetStatus == DownloadStatusType.Paused) {
    					Logger.e(TAG, "the content is not downloading. contentId=" + contentId);
    					return null;
    				}
    								
    				// DB最新状態を取得
                    content = contentDao.getContent(contentId);
                    if(content == null) {
                        // The unchecked wrapper propagates through reserveDownload and
                        // loadWaitingContentFromDB, since neither catches it.
                        throw new RuntimeException(new ABVException(ABVExceptionCode.C_E_CONTENT_1002, "contentId:" + contentId));
                    } else if(content.downloadedFlg && !content.updatedFlg) {
                        Logger.e(TAG, "the content is downloaded or not updated. contentId=" + contentId);
                        return null;
                    }

                    // DB登録＆targetContentMap登録(Downloaderは未設定)
    				content.status = DownloadStatusType.Waiting.type();
    				content.downloadingFlg = true;
    				contentDao.updateDownload(content);
    				synchronized(targetContentMap) {
    				    targetContentMap.put(contentId, content);
    				}
    				
    				return content;								
    			} else {
    				// すでに登録済みの場合
    				if ((forceTargetStatus == null) && (content.isDownloadWaiting() || content.isDownloadPaused())) {
    					// 待機中または一時停止中なので操作可能
    					return content;
    				} else if ((forceTargetStatus == DownloadStatusType.Paused) && (content.isDownloading())) {
    					// ダウンロード中なので一時停止可能
    					return content;
    				} else if ((forceTargetStatus == DownloadStatusType.Downloading) && (content.isDownloadPaused())) {						
    					// DB更新＆Waiting
    					content.downloadingFlg = true;
    					content.status = DownloadStatusType.Waiting.type();
    					contentDao.updateDownload(content);
    					return content;
    				} else {
    					// 操作不可
    					return null;
    				}				
    			}
    		}				    
    	} finally {
    		// lock stays null if acquireLock throws, so there is nothing to release then.
    		if (lock != null) {
    			multiLock.releaseLock(lock);
    		}
    	}
    }

    /**
     * Async
     */
    public void download(final long contentId) throws NetworkDisconnectedException, ABVException {
        // Connectivity is checked only on this path; reserveDownload and autoDownload don't check
        // it.
        if(!networkAdapter.isNetworkConnected()) {
            throw new NetworkDisconnectedException();
        }
        
        // コンテンツ更新は止める. ダウンロード開始を優先する.
        ContentRefresher.getInstance().stopRefresh();

        // Passing true kicks the queue at once, unlike autoDownload, which batches its
        // reservations into one kick.
        reserveDownload(contentId, true);
    }

    /**
     * Async
     */
    public void reserveDownload(final long contentId, boolean isKickTask) {
    	// 操作可能なコンテンツでない場合は何もしない
    	ContentDto content = getOperableContent(contentId, null);
    	
    	// Null also covers contents already downloaded or already downloading, though the log
    	// names another thread.
    	if (content != null) {
    		if (isKickTask) {
    			kickTask();
    		}
    	} else {
    		Logger.w(TAG, "reserveDownload called but already another thread is processing the contentId(%s).", contentId);
    	}    	
    }

	/**
     * 一時停止中のダウンロードを再開する
     * @param contentId
     */
	public void resume(final long contentId) throws NetworkDisconnectedException, AcmsException {

		if (!networkAdapter.isNetworkConnected()) {
			throw new NetworkDisconnectedException();
		}
		// The Downloading target accepts only Paused entries and has already set them to Waiting
		// in memory and in the DB.
		ContentDto content = getOperableContent(contentId, DownloadStatusType.Downloading);

		// 操作可能なコンテンツでない場合は何もしない
		if (content == null) {
			Logger.w(TAG, "resume called but already another thread is processing the contentId(%s).", contentId);
			return;
		}
		synchronized (content) {
			// 操作可能なコンテンツでない場合は何もしない
			if (content.isDownloading()) {
				Logger.w(TAG, "resume called but already another thread is processing the contentId(%s).", contentId);
				return;
			}

			// Downloaderを保持していない、または同時実行数が上限の場合は待機させる
			if ((content.downloader == null) || (isFullActive())) {
				content.status = DownloadStatusType.Waiting.type();
				kickTask();
			} else {
				content.status = DownloadStatusType.Downloading.type();							
				// The old percentage worker exits once the downloader leaves the downloading
				// state, so a new one is started with the resumed downloader.
				content.downloader.resume();
				new DownloadingPercentageWorker(content.downloader).start();																		
			}
		}
    }

    /**
     * 自動ダウンロード
     * Async
     */
    public void autoDownload() {
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
            	// With the signage option the method returns before clearing, so queued ids remain
            	// for a later call.
            	if(cache.serviceOption.isSignage()) {
            		return;
            	}
            	Logger.d("autoDownload:" + autoDownloadList.size());
            	int autoDownloadTargetCount = 0;
            	
                for(long contentId : autoDownloadList) {
                	ContentDto content = contentDao.getContent(contentId);
                	// With auto download off, only link-type contents are reserved.
                	if(isAutoDownload || content.isLinkType()) {
                    	// ダウンロード可能確認
                    	if(content.isDownloadable(true)) {
    	                	// false defers kicking, so a single kickTask after the loop starts all
    	                	// reserved entries.
    	                	reserveDownload(contentId, false);
    	                	autoDownloadTargetCount++;
                    	}
                	}
                }
            	if (0 < autoDownloadTargetCount) {
            		kickTask();
    	    		Logger.i(TAG,"AutoDownloadStart. " + "DownloadTargetCount" + ":" + autoDownloadTargetCount);
            	}
		        // Cleared even for ids that were skipped as not downloadable.
		        autoDownloadList.clear();
            }
        });
    }
    
    /**
     * ダウンロードを一時停止する
     * @param contentId
     * @param autoPaused 指定した場合、再開時に使用される.
     */
    public void pause(final long contentId, final boolean autoPaused) {
    	// Only entries currently Downloading pass, so Waiting and Paused entries are left as they
    	// are.
    	ContentDto content = getOperableContent(contentId, DownloadStatusType.Paused);

    	// 操作可能なコンテンツでない場合は何もしない(すでに処理中やダウンロード未処理)
    	if (content == null) {
    		Logger.w(TAG, "pause called but already another thread is processing the contentId(%s) or not downloading.", contentId);
    		return;
    	}
    	synchronized (content) {
    		// autoPaused is stored so the next execKickTask resumes this entry. The status is not
    		// changed here; the Paused state is recorded when DownloadObserver receives the paused
    		// notification.
    		if(content.downloader != null && content.downloader.isDownloading()) {
    			content.autoPaused = autoPaused;
    			content.downloader.pause();
    		}
    	}
    }
    
    /**
     * 全てのダウンロードを一時停止する
     */
    public void pauseAll() {
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
            	// The global flag is set before pausing, so downloads that end meanwhile don't
            	// start new ones.
            	ContentDownloader.this.autoPaused = true;
            	for(ContentDto content : targetContentMapValues()){
            		pause(content.contentId, true);
            	}
            }
     	});    	
    }
    
    /**
     * ダウンロードをキャンセルする
     * @param contentId
     */
    public void cancel(long contentId) {
        HttpFileDownloader downloader = getDownloader(contentId);
        if(downloader != null) {
            downloader.cancel(); // -- NotificationでtargetContentMapに対して、removeDownload()がかかる
        } else {
	    	// Without a downloader the entry can't report back, so it is removed from the map
	    	// directly.
	    	removeDownload(contentId);
	    	// DBだけにキャンセル状態が残っている場合、検索からでないようにする
	    	if(contentDao.getContent(contentId) != null && !contentDao.getContent(contentId).isDownloadSucceeded()) {
	    		// Succeeded rows are left untouched, so a finished content is never marked
	    		// Canceled.
	    		contentDao.updateContent(contentId, DownloadStatusType.Canceled);
	    	}
        }
    }

    /**
     * Only unfinished DB contents missing from the map are cancelled; those in the map are paused
     * by pauseAll, which runs asynchronously.
     */
    public void cancelExeptDownloading() {
        pauseAll();
        for(ContentDto content : contentDao.getUnfinishedDownloadAll()) {
        	if(!this.targetContentMap.containsKey(content.contentId)) {
        		this.cancel(content.contentId);
        	}
        }
    }

    /**
     * ダウンロードマップの内容をデバッグ用に表示する
     * @return
     */
    public String getDownloadMapForDebug() {
        // One bracketed line per entry; downloader fields appear only once startDownload has
        // attached one.
        StringBuffer sb = new StringBuffer("--");
        for(ContentDto content : targetContentMapValues()) {
            sb.append("[");
            sb.append("contentId=" + content.contentId);
            sb.append(", contractContentId=" + content.contractContentId);
            sb.append(", contentName=" + content.contentName);
            sb.append(", status=" + content.status);
            sb.append(", downloadProgress=" + content.downloadProgress);
            if(content.downloader != null) {
                sb.append(", fileSize=" + content.downloader.getFileSize());
                sb.append(", dlRate=" + content.downloader.getDownloadRate());
                sb.append(", state=" + content.downloader.getState());
            }
            sb.append("]\n");
        }
        return sb.toString();
    }
    
    /**
     * ダウンロード開始処理
     * 新しいDownloaderを作ってコンテンツに設定する
     * @param content
     */
    private void startDownload(ContentDto content) throws AcmsException, NetworkDisconnectedException {
    	// 状態初期化
    	content.status = DownloadStatusType.Downloading.type();
    	// Status is set in memory first, so the caller's next isFullActive check already counts
    	// this entry.
    	content.resourcePath = ABVEnvironment.getInstance().getContentResourcesDirectoryPath(content.contentId, false);
		content.downloadStartDate = DateTimeUtil.getCurrentDate();
		contentDao.updateContent(content, false);

    	HttpFileDownloader downloader = null;
    	
    	// ダウンロード開始
        if(isReader) {
    		downloader = ReaderContentDownloader.getInstance().executeDownload(content);
        } else {
            try {
                // A failed start log doesn't stop the download.
                sendDownloadStartLog(content);
            } catch(Exception e) {
                // 通信エラー/ACMSエラーなど、ダウンロード開始ログを送信できなかった場合も無視する
            	Logger.e(TAG, "sendDownloadLogStart failed.", e);
            }
            
            // ダウンロードパラメータ取得
            GetContentParameters parameters = getContentParameter(content);
            String downloadUrl = getDownloadUrl(parameters);
            
            Logger.d(TAG, "[url : %s], [param : %s]", downloadUrl, parameters.toHttpParameterString());
            downloader = executeDownload(content, downloadUrl);
        }
    	// The downloader is attached only after it has started, so early notifications reach the
    	// entry through the content id alone.
    	content.downloader = downloader;
    }
    
    /**
     * The content id is the downloader's custom information, which is how DownloadObserver and the
     * percentage worker find the entry again.
     */
    HttpFileDownloader executeDownload(ContentDto content, String downloadUrl) {
		String downloadPath = ABVEnvironment.getInstance().getContentDownloadPath(content.contentId);
		// Resumes from downloadedBytes unless the partial file is gone.
		long startByte = modifyStartByte(content.downloadedBytes, downloadPath);
		HttpFileDownloader downloader = new HttpFileDownloader(downloadUrl, downloadPath, startByte, downloadObserver, Long.valueOf(content.contentId));
		downloader.downloadAsync();
		new DownloadingPercentageWorker(downloader).start();
		return downloader;
    }
	
    
    /**
     * Example: downloadedBytes 5000 with no file at path gives 0, a restart from the beginning. An
     * existing file keeps 5000 even if its length differs; the mismatch is only logged.
     */
    private long modifyStartByte(long _startByte, String path){
		long startByte = _startByte;
    	//0以外の場合
		if (0 < startByte && !new File(path).exists()) {
			//ファイルが存在しない場合0
			Logger.d(TAG, "paused file not found.%s", path);
			startByte = 0 ;
			//ファイルが存在する場合なにもしない
		} else if (0 < startByte) {
			Logger.d(TAG, "paused file size : %s, startByte : %s", new File(path).length(), startByte);
		}
    	
    	return startByte;
    }
    
    /**
     * ダウンロード開始ログを送信する
     * @param content
     * @throws NetworkDisconnectedException 
     * @throws AcmsException 
     */
    private void sendDownloadStartLog(ContentDto content) throws NetworkDisconnectedException, AcmsException {
    	// The start log takes the current time and the Downloading status; sendDownloadLog later
    	// uses downloadStartDate as the start time.
    	ContentDownloadLogParameters clParam = new ContentDownloadLogParameters(cache.getMemberInfo().sid, content.contentId,
    			DateTimeUtil.getCurrentTimestamp(), content.resourceVersion, ABVEnvironment.DeviceTypeId, DownloadStatusType.Downloading);
        AcmsClient.getInstance(cache.getUrlPath(), ABVEnvironment.getInstance().networkAdapter).contentDownloadLog(clParam);
    }
    
    /**
     * ダウンロードのURLを取得する.
     * @param parameters
     * @return
     */
    private String getDownloadUrl(GetContentParameters parameters) {
		String downloadUrl = AcmsApis.getDownloadUrl(ABVEnvironment.getInstance().downloadServerAddress, cache.getUrlPath(), parameters.getContentId(), parameters.getSid(), parameters.getContentType());
		
		// Purchase parameters take priority over account, so at most one of the two is added.
		if (!StringUtil.isNullOrEmpty(parameters.getProductId())) {
			downloadUrl += "?productId=" + parameters.getProductId() + "&purchaseToken=" + parameters.getPurchaseToken();
		} else if (!StringUtil.isNullOrEmpty(parameters.getAccount())) {
			downloadUrl += "?account=" + parameters.getAccount();
		}
		// Only paid contents get loginId in getContentParameter. substring(0, 16) needs a loginId
		// of at least 16 characters, or it throws StringIndexOutOfBoundsException. The current
		// millis are both the encryption input and what makes each key differ.
		if (!StringUtil.isNullOrEmpty(parameters.loginId)) {
            String rand = String.valueOf(System.currentTimeMillis());
	        String key = SecurityUtil.getEncryptString(parameters.loginId.substring(0, 16), rand, true);
		    // The separator depends on whether a query string was already added above.
		    downloadUrl += downloadUrl.contains("?") ? "&" : "?";
		    downloadUrl += "key=" + key;
		}
		return downloadUrl;
    }

    /**
     * コンテンツダウンロード用のパラメータを取得する
     * @param content
     * @return
     */
    private GetContentParameters getContentParameter(ContentDto content) {

		GetContentParameters parameters = null;
		// Free contents use the three-argument form; paid ones use the account form under
		// all-subscription and the product and purchase token form otherwise.
		if (content.payFlg) {
			
			boolean allSubscribed = AbstractLogic.getLogic(ContentLogic.class).isAllSubscribed(content); 
			if (allSubscribed) {
				// ALL購読によって一括ダウンロード可能な場合
				parameters = new GetContentParameters(content.contentId, cache.getMemberInfo().sid, ContentZipType.ContentDownload, getInstance().account);
			} else {
				// 通常時
				parameters = new GetContentParameters(content.contentId, cache.getMemberInfo().sid, ContentZipType.ContentDownload, content.productId, StringUtil.isNullOrEmpty(content.purchaseToken)?"dummy":content.purchaseToken); 
			}
		} else {
			parameters = new GetContentParameters(content.contentId, cache.getMemberInfo().sid, ContentZipType.ContentDownload); 
		}
		
		// 有料コンテンツの場合はログインユーザーIDを付加する.
		if (content.payFlg) {
			parameters.loginId = cache.getMemberInfo().loginId;
		}
		return parameters;
    }
    
    /**
     * ダウンロード完了ログ送信
     * @param content
     * @param downloadStatus
     */
    private void sendDownloadLog(ContentDto content, DownloadStatusType downloadStatus) {
        ContentDownloadLogParameters clParam;
        // Reader mode sends no sid. downloadStartDate must have been set by startDownload, or
        // getTime throws.
        clParam = new ContentDownloadLogParameters(isReader ? null : cache.getMemberInfo().sid, content.contentId,
        		new Timestamp(content.downloadStartDate.getTime()), content.resourceVersion, ABVEnvironment.DeviceTypeId, downloadStatus);
        clParam.setDownloadEndtime(DateTimeUtil.getCurrentTimestamp());
        clParam.setDownloadSize(content.downloadedBytes);
        try {
	    	// logSendedFlg is persisted only when the client returns true. Exceptions are logged
	    	// and swallowed, so a failed log never blocks the status change that called it.
	    	if(AcmsClient.getInstance(cache.getUrlPath(), ABVEnvironment.getInstance().networkAdapter).contentDownloadLog(clParam)) {
	    		content.logSendedFlg = true;
			    contentDao.updateLogSendFlg(content);
	    	}
        } catch (Exception e) {
        	Logger.e(TAG, "send contentDownloadLog failed.", e);
		}
	}

    /**
     * ダウンロードステータスを変更する
     * 
     * @param contentId
     * @param notification 追加情報の取得用に紐づけ(nullが指定された場合、リスナーへの通知を行わない)
     */
    private void changeDownloadStatus(long contentId, HttpDownloadNotification notification, DownloadStatusType status) {
    	// Unknown ids are ignored, for example after an earlier terminal state or
    	// clearAllDownloadMap removed the entry.
    	ContentDto content = targetContentMap.get(contentId);
    	if(content == null) {
            Logger.e(TAG, "download job not found. contentId : " + contentId);
            return;
    	}
    	
    	Logger.i(TAG, "[changeDownloadStatus]:content download status: %s. (%s)", status.display(), content.contentId);
    	switch(status) {
        	case Downloading:
        		// ダウンロード中フラグを有効化
        		content.downloadingFlg = true;
        		break;
        	case Succeeded:
        		content.downloadedFlg = true;
        		content.updatedFlg = false;
        		//break処理はなし(ダウンロード終了日時のセットと、ダウンロード中解除に同等処理を行う)
        	case Canceled:
        	case Failed:
        		// ダウンロード終了日時をセットし、かつダウンロード中フラグを無効とする
        		content.downloadEndDate = DateTimeUtil.getCurrentDate();
        		content.downloadingFlg = false;
        		break;
        	default:
        		// 上記4つ以外のステータスは特別な処理を行わない
        		break;
    	}

		content.status = status.type();
		if(notification != null) {
		    // The rate is truncated to an int, so 57.9 is stored as progress 57.
		    content.downloadedBytes = notification.getDownloadedSize();
		    content.downloadProgress = (int)notification.getDownloadRate();
		}
		// The DB is written before the entry is removed from the map and before listeners hear of
		// the change.
		contentDao.updateDownload(content);

		if(ArrayUtil.equalsAny(status, DownloadStatusType.Succeeded, DownloadStatusType.Canceled, DownloadStatusType.Failed)) {
			// ログの送信/ダウンロード終了処理/コンテンツの次のダウンロードを開始する
		    sendDownloadLog(content, status);
		    removeDownload(content.contentId);
        	// No new task starts while pauseAll's global flag is set.
        	if(!autoPaused) {
        		kickTask();
        	}
		}

        if(notification != null) {
		    onDownloadingContentZip(notification, status);
		}
	}
    
    /**
     * Zipダウンロード通知
     * @param notification
     * @param status
     */
    private void onDownloadingContentZip(HttpDownloadNotification notification, DownloadStatusType status) {
    	// Each listener receives the same wrapper; the concurrent set tolerates listeners being
    	// added or removed meanwhile.
    	ContentZipDownloadNotification downloadNotification = new ContentZipDownloadNotification(notification, status);
    	for (ContentDownloadListener listener : contentDownloadListenerSet) {
    		listener.onDownloadingContentZip(downloadNotification);
    	}
    }
    
    /**
     * DLが失敗した場合に削除する必要のあるデータチェック(Readerのみ)
     * 
     * @param contentId
     */
    private void contentDeteteCausedByDownloadFailed(long contentId) {
    	// Acts only in reader mode, and only on contents never fully downloaded, so a failed
    	// update of a downloaded content keeps it.
    	if(ABVEnvironment.getInstance().isReader) {
    		ContentDto content = contentDao.getContent(contentId);
    		if(content != null && !content.downloadedFlg) {
    			contentLogic.deleteContent(content, true);
    		}
		}
    }
        
    /**
     * ContentInforのダウンロード
     * @param contentId
     * @throws MalformedURLException
     */
    public void downloadUnAuthorizedContentInfo(long contentId) throws MalformedURLException {
    	// Unlike downloadContentInfo, this blocks until the fetch thread ends. On interrupt it
    	// logs and returns without waiting further.
    	GetContentParameters contentInforParameters = getContentInforParameters(contentId);
		String downloadPath = getContentInfoZipFilePath(contentInforParameters);
        
		// ContentRefresherのrefresh対象に登録する
    	ContentRefresher.getInstance().addRefreshingContentId(contentId);
    	
		//contentInfoを取得してくる
    	Thread downloadThread = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).getContentInfoAsync(contentInforParameters, downloadPath, contentInforDownloadObserver, contentId);
    	try {
    		downloadThread.join();
    	} catch (InterruptedException e) {
    		Logger.e(TAG, e);
    	}
    }

    
    private GetContentParameters getContentInforParameters(long contentId) {
    	// 購読コンテンツ情報
		return new GetContentParameters(contentId, cache.getMemberInfo().sid, ContentZipType.ContentInfo);
    }
    
    private String getContentInfoZipFilePath(GetContentParameters parameter) {
		// The file name is the content type's enum name and the id, for example
		// ContentInfo_123.zip inside the downloads directory.
		return String.format("%s/%s_%s.zip", ABVEnvironment.getInstance().getContentDownloadsDirectoryPath(), parameter.getContentType().name(), parameter.getContentId());
    }
    
	/**
	 * コンテンツ情報ダウンロード(Async)
	 * 
	 * @param contentId
	 */
	public void downloadContentInfo(final long contentId) throws Exception {
		// Builds the same parameters and zip path as the blocking variant but returns at once; the
		// result arrives through contentInforDownloadObserver.
		GetContentParameters contentInforParameters = new GetContentParameters(contentId, cache.getMemberInfo().sid,
				ContentZipType.ContentInfo);

		String zipFilePath = String.format("%s/%s_%s.zip", ABVEnvironment.getInstance().getContentDownloadsDirectoryPath(),
				contentInforParameters.getContentType().name(), contentInforParameters.getContentId());

		// ContentRefresherのrefresh対象に登録する
		ContentRefresher.getInstance().addRefreshingContentId(contentId);
		// contentInfoを取得してくる
		AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).getContentInfoAsync(contentInforParameters, zipFilePath, contentInforDownloadObserver,
				contentId);
	}
	
    /**
     * Shared by both content info fetches; it extracts the archive, saves the info and removes the
     * id from ContentRefresher's refreshing set.
     */
    private Observer contentInforDownloadObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            HttpDownloadNotification notification = (HttpDownloadNotification)arg;
            Object cusInfo = notification.getCustomInformation();
            long contentId;
            if (null != cusInfo) {
            	// The custom information is the content id that was passed to getContentInfoAsync.
            	contentId = (Long)cusInfo;
                switch (notification.getDownloadState()) {
                    case finished:
                    	try {
                            String outputFileName = notification.getOutputFileName();
                            String outputPath = ABVEnvironment.getInstance().getContentDirectoryPath(contentId, false) + File.separator;
                            Logger.w(TAG, "[update]: contentPath=" + outputPath);
                            // Prior output in the content directory and the extractor's cached
                            // data for this id are dropped before extracting.
                            FileUtil.deleteFileOnly(outputPath);
                            contentFileExtractor.removeContentCash(contentId);
                            // コンテンツファイルの展開とコンテンツ情報の保存
                            contentFileExtractor.extractZipFile(contentId,outputFileName, outputPath);
                            contentLogic.saveContentInfo(outputPath);
                            /* 署名板フラグを立てる */
                            if ((adminIdList != null) && (0 < adminIdList.size())) {
                                // 権限対象の署名板もdisable_dlフラグを立てる
                                for(long adminId: adminIdList) {
                                    ContentDto adminContent = contentDao.getContent(adminId);
                                    if (adminContent != null) {
                                    	adminContent.signageDisableDl = true;
                                        contentDao.updateContent(adminContent, false);
                                    }
                                }
                            }
                            updateRefreshContentListState(HttpDownloadState.finished, contentId, null);
    				    } catch(Exception e) {
    				        // Any failure in extraction, saving or flagging marks the batch
    				        // unsuccessful and reports C_E_CONTENT_1003 for this id.
    				        downloadSucceededFlag = false;
    				        Logger.e("Can't extract zip file. detail : " + notification.toString(), e);
    			            updateRefreshContentListState(HttpDownloadState.failed, contentId, new ABVException(ABVExceptionCode.C_E_CONTENT_1003));
    				    } finally {
                            // The downloaded zip is deleted whether or not extraction succeeded.
                            FileUtil.delete(notification.getDownloadFileName());
    				    }
    				    break;
                    // A paused info download is treated the same as a failure.
                    case paused:
                    case canceled:
                    case failed:
                        downloadSucceededFlag = false;
                        Logger.w("contentInforDownload is failed :" + notification.getDownloadState());
                        FileUtil.delete(notification.getDownloadFileName());
                        updateRefreshContentListState(HttpDownloadState.failed, contentId, notification.getError());
	                    // Errors from the connectivity check are only logged at debug level.
	                    try {
	                        if(!networkAdapter.isNetworkConnected()) {
	                            // オフラインの場合はリフレッシュを停止
	                            ContentRefresher.getInstance().stopRefresh();
	                        }
	                    } catch(Exception e) {
	                        Logger.d(TAG, "can not stop refresh worker.");
	                    }
                        break;
                    default:
                        break;
                }
            }else {
                // ファイルを削除
                FileUtil.delete(notification.getDownloadFileName());
                String errorMessage = "Invalid content id. detail : " + notification.toString();
                // Without a content id the failure is reported with a null id.
                updateRefreshContentListState(HttpDownloadState.failed, null, new Exception(errorMessage));
            }
            // リフレッシュ処理が動いていない場合は、スケジュールを取得してダウンロード処理をするトリガーにする
            if( ContentRefresher.getInstance().isRefreshing() == false) {
            	ScheduleLogic scheduleLogic = AbstractLogic.getLogic(ScheduleLogic.class);
            	scheduleLogic.fetchSignageScheduleAndDownloadContent();
            }
        }

        private void updateRefreshContentListState(HttpDownloadState state, Long id, Exception exception) {
            // ContentRefresherのrefresh対象から外す
        	ContentRefresher.getInstance().removeRefreshingContentId(id);
            // contentListを更新(あれば)
        	ContentRefresher.getInstance().updateRefreshContentListState(id, exception);
        }
    };

    public void downloadContentDetail(final long contentId) throws NetworkDisconnectedException {
    	// Connectivity is checked on the caller's thread; the fetch and extraction run on the
    	// executor.
    	if(!networkAdapter.isNetworkConnected()) {
    		throw new NetworkDisconnectedException();
    	}
    	CommonExecutor.execute(new Runnable() {
			@Override
			public void run() {
	            // The notification ends as finished or failed, and listeners are told in the
	            // finally block in both cases.
	            HttpDownloadSimpleNotification downloadNotification = new HttpDownloadSimpleNotification(HttpDownloadState.downloading, contentId);
	            String downloadPath = null;
	            String zipFilePath = null;
	            try {
					GetContentParameters parameter = new GetContentParameters(contentId, cache.getMemberInfo().sid, ContentZipType.ContentDetail);
					zipFilePath = String.format("%s/%s_%s.zip", ABVEnvironment.getInstance().getContentDownloadsDirectoryPath(), parameter.getContentType(), parameter.getContentId());
					downloadPath = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).getContentDetail(parameter, zipFilePath);

					// コンテンツ詳細をローカルに保存する
					String contentPath = ABVEnvironment.getInstance().getContentDetailDirectoryPath(contentId, false);
					// The old detail directory is removed first so no stale files survive the new
					// extraction.
					FileUtil.delete(contentPath);
					contentFileExtractor.extractZipFile(contentId, downloadPath, contentPath);
					contentLogic.saveContentDetail(contentId, contentPath);

					downloadNotification.setDownloadState(HttpDownloadState.finished);
				} catch (Exception e) {
					Logger.e(TAG, "DownloadContentDetailWorker run failed", e);
					// Both the target zip and any returned partial path are removed; failures
					// deleting the latter are ignored.
					if (!StringUtil.isNullOrWhiteSpace(zipFilePath)) {
						FileUtil.delete(zipFilePath);
					}
					if (!StringUtil.isNullOrWhiteSpace(downloadPath)) {
						try {
							// ダウンロード途中でエラーになった場合でパスが戻される場合があるので
							// 削除失敗してもダウンロードパスを削除してみる
							FileUtil.delete(downloadPath);
						} catch (Exception e_inner) {

						}
					}
					downloadNotification.setDownloadState(HttpDownloadState.failed);
	            } finally {
	                for(ContentDownloadListener listener : contentDownloadListenerSet) {
	                    listener.onDownloadedContentDetail(downloadNotification);
	                }
	            }
			}
    	});
    }

    public void setDownloadSucceededFlag(boolean flag) {
   		this.downloadSucceededFlag = flag;
    }
    public boolean isDownloadSucceeded()
    {
        return downloadSucceededFlag;
    }

    public void setAdminIdList(List<Long> adminIdList) {
        this.adminIdList = adminIdList;
    }

	/**
	 * Polls a single downloader every downloadingPercentageNotifyInterval ms until it leaves the
	 * downloading state.
	 */
	private class DownloadingPercentageWorker extends Thread {
		private HttpFileDownloader downloader;
		private long prevDownloadedSize;
		private int noChangeCount;
		private int maxNoChange;

		public DownloadingPercentageWorker(HttpFileDownloader downloader) {
			this.downloader = downloader;
			// Example: at 100 ms per poll, 600 polls (about one minute) without growth count as a
			// freeze.
			this.maxNoChange = 60 * 1000 / downloadingPercentageNotifyInterval;
		}

		public void run() {
			// There is nothing to watch if no downloader was created.
			if (downloader == null) {
				return;
			}
			while (true) {
				HttpDownloadNotification notification = downloader.getNotification();
				long downloadedSize = notification.getDownloadedSize();
                // prevDownloadedSize starts at 0, so early polls with no bytes yet count toward
                // the stall limit.
                if(downloadedSize == prevDownloadedSize) {
                    // Unchanged size with a rate above 100 cancels the download. A rate of exactly
                    // 100 neither counts nor cancels.
                    if(notification.getDownloadRate() > 100) {
                        Logger.e(TAG, "content download seems invalid. cancel download the content. file=%s rate=%s",
                                notification.getDownloadFileName(), notification.getDownloadRate());
                        cancel((Long)notification.getCustomInformation());
                    } else if(notification.getDownloadRate() < 100) {
                        // コンテンツダウンロードが100%以外でフリーズしていたら一度停止して再度一から再開
                        noChangeCount++;
                        // Example: after the 601st unchanged poll the content is paused with
                        // autoPaused true. The 10-second retry's execKickTask resumes it, and
                        // resume starts a fresh worker, so this one ends.
                        if(noChangeCount > maxNoChange) {
                            Logger.e(TAG, "content download seems to freeze. pause downloading the content. file=%s rate=%s",
                                    notification.getDownloadFileName(), notification.getDownloadRate());
                            pause((Long)notification.getCustomInformation(), true);
                            resuchedule();
                            return;
                        }
                    }
                } else {
                    prevDownloadedSize = downloadedSize;
                    noChangeCount = 0;
                    // Only changed sizes reach listeners, so they get at most one progress call
                    // per interval; these calls skip the DB.
                    onDownloadingContentZip(notification, DownloadStatusType.Downloading);
                }

                try {
					Thread.sleep(downloadingPercentageNotifyInterval);
				} catch (InterruptedException e) {
					// 何もしない
				}
				
				// The state is read after sleeping, so each downloader gets at least one poll. Any
				// state other than downloading (paused, finished, failed, canceled) ends the
				// worker.
				if (downloader.getState() != HttpDownloadState.downloading) {
					break;
				}
			}
		}
	}
	
	/**
	 * Translates HttpFileDownloader states into DownloadStatusType changes and handles deleting
	 * the downloaded file and extracting the content.
	 */
	private class DownloadObserver implements Observer {
		
	    @Override
        public void update(Observable o, Object arg) {
            HttpDownloadNotification notification = (HttpDownloadNotification)arg;
            
            Object cusInfo = notification.getCustomInformation();
    		if(cusInfo == null) {
    		    Logger.e(TAG, "Invalid content id. detail : " + notification.toString());
    		    return;
    		}
    		// The id was set as custom information in executeDownload.
    		long contentId = (Long)cusInfo;

    		switch(notification.getDownloadState()) {
    		case downloading:
                changeDownloadStatus(contentId, notification, DownloadStatusType.Downloading);
    			break;
    		case paused:
    			changeDownloadStatus(contentId, notification, DownloadStatusType.Paused);
    			break;
    		case canceled:
    		case failed:
                // Canceled and failed share cleanup: the partial file is deleted and, in reader
                // mode, a content never fully downloaded is removed.
                changeDownloadStatus(contentId, notification, notification.getDownloadState() == HttpDownloadState.failed ? DownloadStatusType.Failed : DownloadStatusType.Canceled);
                FileUtil.delete(notification.getDownloadFileName());
                contentDeteteCausedByDownloadFailed(contentId);
    			break;
    		case finished:
    			// 展開処理はダウンロードと同じ優先度にして、完了したものから展開する.
                changeDownloadStatus(contentId, notification, DownloadStatusType.Initializing);
                try {
                	ContentDto content = targetContentMap.get(contentId);
                	if(content != null) {  //契約削除伴いnullの場合がある
                    	contentFileExtractor.initializeContent(contentId, notification.getDownloadFileName(), notification.getOutputFileName(), content);
                	}
                    changeDownloadStatus(contentId, notification, DownloadStatusType.Succeeded);
                    contentFileExtractor.configureContent(contentId);
				} catch (Exception e) {
                    Logger.e(TAG, "Can't extract zip file. detail : " + notification.toString(), e);
                    // The error and failed state are set on the notification, so listeners reached
                    // through changeDownloadStatus see a failure rather than finished.
                    notification.setError(e);
                    notification.setDownloadState(HttpDownloadState.failed);
		            changeDownloadStatus(contentId, notification, DownloadStatusType.Failed);
                    contentDeteteCausedByDownloadFailed(contentId);
                } finally {
                    // The downloaded zip is deleted on success and failure alike.
                    FileUtil.delete(notification.getDownloadFileName());
                }
    			break;
			default:
				break;
    		}
        }
	}
}
