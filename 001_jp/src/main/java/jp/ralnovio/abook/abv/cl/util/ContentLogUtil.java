/*
 * Records reading logs for a content item at three levels: one content-level log per opening,
 * which may also get a GPS position; page-level logs that are opened, paused and closed as the
 * reader turns pages; and object-level logs for taps, zooms and timed interactions. Each page and
 * object call first checks the contract flag for object logging, and most also skip recording
 * while a shared meeting is subscribed and not paused. A shared instance holds the logic and DAO
 * objects fetched at construction, plus the location helper from the last GPS start, which
 * endContentPageReadLog stops. Callers pass back the IDs returned by the start and insert methods,
 * and -1 means no object log.
 */
package jp.ralnovio.abook.abv.cl.util;

import android.content.Context;
import android.location.Location;

import jp.ralnovio.abook.abv.bl.acms.client.json.content.PageObjectJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentObjectLogDao;
import jp.ralnovio.abook.abv.bl.dto.ContentObjectLogDto;
import jp.ralnovio.abook.abv.bl.dto.ContractDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentObjectLogLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentPageReadingLogLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentReadingLogLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.bl.websocket.MeetingManager;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.helper.ABookPermissionHelper;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.StringUtil;

import org.json.adf.JSONException;

/**
 * 閲覧ログを取得、保存するツール
 */
public class ContentLogUtil {
	/**
	 * getInstance creates this lazily. The constructor is public, so callers can still build
	 * separate instances, and those do not share locationManagerUtil.
	 */
	private static ContentLogUtil contentLogUtil;

	private ContentReadingLogLogic contentReadingLogLogic;
	private ContentPageReadingLogLogic contentPageReadingLogLogic;
	private ContentObjectLogLogic contentObjectLogLogic;
	private ContractLogic contractLogic;
	private ContentObjectLogDao contentObjectLogDao;
	/**
	 * Set only when startContentReadLog finds GPS logging allowed, enabled by resource and
	 * permitted. A later GPS start replaces it.
	 */
	private LocationManagerUtil locationManagerUtil;
	private MeetingManager meetingManager;

	/**
	 * The method is synchronized, so two threads calling it for the first time cannot each create
	 * an instance.
	 */
	public static synchronized ContentLogUtil getInstance(){
		if(contentLogUtil == null){
			contentLogUtil = new ContentLogUtil();
		}
		return contentLogUtil;
	}
	
	/**
	 * All collaborators are fetched once here and reused for every log call.
	 */
	public ContentLogUtil(){
		contentReadingLogLogic = AbstractLogic.getLogic(ContentReadingLogLogic.class);
		contentPageReadingLogLogic = AbstractLogic.getLogic(ContentPageReadingLogLogic.class);
		contentObjectLogLogic = AbstractLogic.getLogic(ContentObjectLogLogic.class);
		contractLogic = AbstractLogic.getLogic(ContractLogic.class);
		contentObjectLogDao = AbstractDao.getDao(ContentObjectLogDao.class);
        meetingManager = MeetingManager.getInstance();
	}
	
	/**
	 * concont閲覧ログの記録を開始
	 * 
	 * @param contentId コンテンツID
	 * @param gps gps閲覧ログも記録するかどうか
	 */
	public int startContentReadLog(final Context context, final long contentId, final int mode, boolean gps) {
		// 閲覧ログを記録開始
		final int readingLogId = contentReadingLogLogic.startContentReadLog(contentId, mode);
		
		// gps閲覧ログを記録する設定、
		if(gps && checkUsableReadinglogGps(contentId)){
			// 位置情報サービスを使う設定かどうか
            int usable_location_service = context.getResources().getInteger(R.integer.usable_location_service);
			// Only the resource value 1 turns the location service on. Any other value skips GPS,
			// but the content log has already been started and its ID is still returned.
			if (usable_location_service == 1) {
                // 位置情報パーミションをチェック
                ABookPermissionHelper mHelper = new ABookPermissionHelper(context, 1, null);
                // Without location permission the content log is kept without coordinates and no
                // location request is made.
                if (!mHelper.checkMultiPermissions(false)) {
                    // 位置情報パーミションがない
                    return readingLogId;
                }

				// When a fix arrives, the listener writes latitude and longitude onto the content
				// reading log found by contentId and mode. A failed fix is ignored, so the log
				// simply stays without a position.
				locationManagerUtil = new LocationManagerUtil(context, new LocationManagerUtil.LocationManagerUtilListener() {
					@Override
					public void onGetLocation(Location location) {
						// gps閲覧ログを記録
						contentReadingLogLogic.updateLocationContentReadLog(contentId, location.getLatitude(), location.getLongitude(), mode);
					}
					
					@Override
					public void onGetLocationFailed() {
					}
				});
				
				// Location updates run until endContentPageReadLog calls stopLocationService.
				locationManagerUtil.startLocationService();
			}
		}
		
		// Callers pass this ID back as currentReadingLogId for the page and page-move calls.
		return readingLogId;
	}
	
	/**
	 * gps閲覧ログを記録するかどうかの判断、
	 * 端末のGPSを使うのが契約で許可された場合だけtrueを返します。
	 * <br>直読モード：契約情報にGPSを許可できるかどうかのチェック
	 * 
	 * @param contentId コンテンツID
	 * @return true:gps閲覧ログを記録、false:記録しない
	 */
	private boolean checkUsableReadinglogGps(long contentId){
		// Starts as false, so in reader mode a content with no contract never gets GPS logging.
		boolean usableReadinglogGps = false;
		if(ABVEnvironment.getInstance().isReader){
			ContractDto contract = contractLogic.getContractByContentId(contentId);
			if(contract != null){
				// Only the exact value "Y" enables GPS logging.
				usableReadinglogGps = StringUtil.equals(contract.usableReadinglogGps, "Y");
			}
		}else{
			// Outside reader mode the flag comes from the contract logic without a content ID.
			usableReadinglogGps = contractLogic.getUsableReadinglogGps();
		}
		return usableReadinglogGps;
	}
	
	/**
	 * 閲覧ログを記録するかどうかの判断、
	 * 契約情報でオブジェクト閲覧ログを許可された場合だけtrueを返します。
	 * <br>直読モード：契約情報にオブジェクト閲覧ログを許可できるかどうかのチェック
	 * 
	 * @param contentId コンテンツID
	 * @return true:オブジェクト閲覧ログを記録、false:記録しない
	 */
	private boolean checkUsableReadinglogObject(long contentId){
		// Same decision as the GPS check but for the object flag. It runs at the start of every
		// page and object call, so each call does its own contract lookup.
		boolean usableReadinglogObject = false;
		if(ABVEnvironment.getInstance().isReader){
			ContractDto contract = contractLogic.getContractByContentId(contentId);
			if(contract != null){
				usableReadinglogObject = StringUtil.equals(contract.usableReadinglogObject, "Y");
			}
		}else{
			usableReadinglogObject = contractLogic.getUsableReadinglogObject();
		}
		return usableReadinglogObject;
	}
	
	/**
	 * concontページ閲覧ログの記録を開始
	 *
	 * @param contentId コンテンツID
	 * @param currentReadingLogId コンテンツ閲覧ログのID
	 * @param pageNo ページ番号
	 */
	public void startContentPageReadLog(final long contentId, final int currentReadingLogId, final int pageNo) {
        // While a shared meeting is subscribed and not paused, operation logs are not kept. Once
        // the meeting is paused, logging resumes.
        if (meetingManager.isSubscribed() && !meetingManager.isPaused()) {
            // 共有会議中は操作系のログを取得しない。
            return;
        }

		// 閲覧ログを記録設定かどうかチェック
		if(checkUsableReadinglogObject(contentId)){
			// Any exception is caught and only logged as a warning, so a logging failure never
			// stops a page from opening.
			try{
				// ページ閲覧ログを記録開始
				contentPageReadingLogLogic.startContentPageReadLog(contentId, currentReadingLogId, pageNo);
			}catch(Exception e){
				// エラーが出ても構わないが、絶対にアプリ処理を止めたくない
				Logger.w("ContentLogUtil", "startContentPageReadLog error. contentId=%s, readingLogId=%s, pageNum%s, error=%s",
						contentId, currentReadingLogId, pageNo, e.toString());
			}
		}
	}
	
	/**
	 * concontページ閲覧ログの記録を一時停止
	 * 
	 * @param contentId コンテンツID
	 * @param paused_id コンテンツページ閲覧ログのID
	 * @param resume_id コンテンツページ閲覧ログの再開ID
	 */
	public void pauseContentPageReadLog(final long contentId, final int paused_id, final long resume_id) {
        // Unlike the start method there is no try block here, so exceptions from the logic reach
        // the caller.
        if (meetingManager.isSubscribed() && !meetingManager.isPaused()) {
            // 共有会議中は操作系のログを取得しない。
            return;
        }

		// 閲覧ログを記録設定かどうかチェック
		if(checkUsableReadinglogObject(contentId)){
			// ページ閲覧ログを記録一時停止
			contentPageReadingLogLogic.pauseContentPageReadLog(contentId, paused_id, resume_id);
		}
	}
	
	/**
	 * concontページ閲覧ログの記録を終了
	 * 
	 * @param contentId コンテンツID
	 * @param currentPageReadingLogId コンテンツページ閲覧ログのID
	 * @param cureentReadingLogId コンテンツ閲覧ログのID
	 */
	public void endContentPageReadLog(final long contentId, final int currentPageReadingLogId, final long cureentReadingLogId) {
		// gps閲覧記録を記録終了
		if(locationManagerUtil != null){
			// This has no meeting guard and runs on every page end. Because contentPageMove comes
			// through here, the first page turn also stops the location updates started by
			// startContentReadLog.
			locationManagerUtil.stopLocationService();
		}
		
		// 閲覧ログを記録設定かどうかチェック
		if(checkUsableReadinglogObject(contentId)){
			// ページ閲覧ログを記録終了
			contentPageReadingLogLogic.endContentPageReadLog(contentId, currentPageReadingLogId, cureentReadingLogId);
		}
	}
	
	/**
	 * concont閲覧場面の頁めくり
	 */
	public void contentPageMove(final long contentId, int currentReadingLogId, final int currentPageReadingLogId, int nextPageNo) {
		// 現在の頁閲覧ログを終了
		endContentPageReadLog(contentId, currentPageReadingLogId, currentReadingLogId);
		
		// 次の頁閲覧ログを開始
		startContentPageReadLog(contentId, currentReadingLogId, nextPageNo);
	}
	
	/** 
	 * オブジェクト閲覧ログを記録、
	 * <br>このオブジェクトに含まれるすべてのリソースを閲覧にするとログを記録
	 * 、resourceIdを分けてオブジェクトログを登録した場合は他のメソッドを使ってください。
	 * 
	 * @param contentId コンテンツID
	 * @param currentPageReadingLogId コンテンツ、ページ閲覧ログID
	 * @param pageObjectJSON 画像オブジェクト
	 * @return オブジェクト閲覧id、閲覧ログを記録しない、または失敗の場合は-1
	 */
	public int insertContentObjectLog(final long contentId, final int currentPageReadingLogId,
									  PageObjectJSON pageObjectJSON) {
        // Returns -1 here, the same value used when logging is off, so callers cannot tell the two
        // cases apart.
        if (meetingManager.isSubscribed() && !meetingManager.isPaused()) {
            // 共有会議中は操作系のログを取得しない。
            return -1;
        }

		// 閲覧ログを記録設定かどうかチェック
		if(!checkUsableReadinglogObject(contentId)){
			// The four-argument overload repeats both the meeting and the contract checks. This
			// early return only saves reading the resource ID.
			return -1;
		}
		
		// Uses the resource ID of the object's own media info, so the single entry covers the
		// whole object rather than one resource of a group.
		return insertContentObjectLog(contentId, currentPageReadingLogId, pageObjectJSON, pageObjectJSON.getMediaInfo().getResourceId());
	}
	
	/**
	 * オブジェクト閲覧ログを記録、
	 * <br>「pageSetToMediaGroup」のように、resourceIdを分ける場合に使ってください。
	 * 
	 * @param contentId コンテンツID
	 * @param currentPageReadingLogId コンテンツ、ページ閲覧ログID
	 * @param pageObjectJSON 画像オブジェクト
	 * @return オブジェクト閲覧id、閲覧ログを記録しない、または失敗の場合は-1
	 */
	public int insertContentObjectLog(final long contentId, final int currentPageReadingLogId,
									  PageObjectJSON pageObjectJSON, long resourceId) {
        if (meetingManager.isSubscribed() && !meetingManager.isPaused()) {
            // 共有会議中は操作系のログを取得しない。
            return -1;
        }

		// Stays -1 when logging is disabled or when the insert throws a JSONException.
		int objectLogId = -1;
		// 閲覧ログを記録設定かどうかチェック、
		if(checkUsableReadinglogObject(contentId)){
			try {
				objectLogId = contentObjectLogLogic.insertContentObjectLog(contentId, currentPageReadingLogId, pageObjectJSON, resourceId);
			} catch (JSONException e) {
				// Only JSONException is caught and logged as an error; other exceptions reach the
				// caller.
				Logger.e(getClass().getName(), "insertContentObjectLog error.", e);
			}
		}
		
		return objectLogId;
	}

	/**
	 * ズーム操作の閲覧ログを記録
	 * 
	 * @param contentId コンテンツID
	 * @param currentPageReadingLogId コンテンツ、ページ閲覧ログID
	 * @param pageNo ページ番号
	 * @param left X座標
	 * @param top Y座標
	 * @param location イベント種別
	 */
	public void insertZoomLog(final long contentId, final int currentPageReadingLogId, final int pageNo,
										double left, double top, String location) {
        if (meetingManager.isSubscribed() && !meetingManager.isPaused()) {
            // 共有会議中は操作系のログを取得しない。
            return;
        }

		// 閲覧ログを記録設定かどうかチェック
		if(checkUsableReadinglogObject(contentId)){

			// The zoom entry is written straight through the DAO instead of the object log logic.
			ContentObjectLogDto dto = new ContentObjectLogDto();
			// A fresh ID is taken from the DAO before the insert, so each zoom becomes its own
			// row.
			dto.objectLogId = this.contentObjectLogDao.getNewContentObjectLogId();
			dto.readingLogId = currentPageReadingLogId;
			dto.actionDate = DateTimeUtil.getCurrentDate();
			dto.contentId = contentId;
			dto.pageNum = pageNo;
			// An objectId of 0 and a resourceId and mediaType of -1 mark this entry as tied to no
			// page object.
			dto.objectId = 0;
			dto.resourceId = -1;
			dto.mediaType = -1;
			// ズーム操作
			dto.actionType = 101;
			dto.locationX = left;
			dto.locationY = top;
			// Width and height are 0 because a zoom is recorded as a single point at left and top.
			dto.locationHeight = 0;
			dto.locationWidth = 0;
			// The location argument is stored as the event type, not as a coordinate.
			dto.eventType = location;
			
			this.contentObjectLogDao.insertContentObjectLog(dto);
		}
	}

	/**
	 * オブジェクト閲覧ログの閲覧時間を更新
	 * 
	 * @param objectLogId オブジェクト閲覧id
	 * @param actionTime 閲覧時間、ミリ秒単位
	 */
	public void updateActionTime(final long contentId, final int objectLogId, final int actionTime) {
        if (meetingManager.isSubscribed() && !meetingManager.isPaused()) {
            // 共有会議中は操作系のログを取得しない。
            return;
        }

		// 閲覧ログを記録設定かどうかチェック、
		if(checkUsableReadinglogObject(contentId) && objectLogId != -1){
			// actionTime arrives in milliseconds and is stored in whole seconds by integer
			// division. For example, 2500 becomes 2 and 999 becomes 0.
			contentObjectLogLogic.updateActionTime(objectLogId, actionTime / 1000);
		}
	}

	/**
	 * 継続的な画面操作の開始記録
	 * 
	 * @param objectLogId オブジェクト閲覧id
	 */
	public void resumeObjectLog(final long contentId, final int objectLogId) {
        if (meetingManager.isSubscribed() && !meetingManager.isPaused()) {
            // 共有会議中は操作系のログを取得しない。
            return;
        }

		// 閲覧ログを記録設定かどうかチェック、
		if(checkUsableReadinglogObject(contentId) && objectLogId != -1){
			// Stamps the start of a continuous operation, which endObjectLog later measures from.
			// If no row exists for the ID, nothing happens.
			ContentObjectLogDto dto = contentObjectLogDao.getContentObjectLog(objectLogId);
			if(dto != null){
				dto.resumeDate = DateTimeUtil.getCurrentDate();
				contentObjectLogDao.updateContentObjectLog(dto);
			}
		}
	}

	/**
	 * 継続的な画面操作の終了を記録
	 * 
	 * @param objectLogId オブジェクト閲覧id
	 */
	public void endObjectLog(final long contentId, final int objectLogId) {
        if (meetingManager.isSubscribed() && !meetingManager.isPaused()) {
            // 共有会議中は操作系のログを取得しない。
            return;
        }

		// 閲覧ログを記録設定かどうかチェック、
		if(checkUsableReadinglogObject(contentId) && objectLogId != -1){
			ContentObjectLogDto dto = contentObjectLogDao.getContentObjectLog(objectLogId);
			if(dto != null){
				// Elapsed milliseconds since resumeDate. This needs resumeObjectLog to have set
				// resumeDate on this row first.
				long time = DateTimeUtil.getCurrentDate().getTime() - dto.resumeDate.getTime();
				// The cast applies to time before the division, so this is ((int) time) / 1000.
				// For example, 7400 ms elapsed with a stored actionTime of 3 gives 7 + 3 = 10
				// seconds, so repeated resume/end pairs add up.
				int actionTime = (int) time / 1000 + dto.actionTime;
				
				// The value is already in seconds here, so unlike updateActionTime there is no
				// further division by 1000.
				contentObjectLogLogic.updateActionTime(objectLogId, actionTime);
			}
		}
	}
}
