/*
 * Manages whole-content reading sessions as one row per content id and mode, whose readingLogId
 * also keys that session's page, object and custom logs. startContentReadLog creates or resumes
 * the row and returns the id, while pause and end add elapsed whole seconds to duration. Rows that
 * reach readed status are uploaded by batchSendReadingLog together with the page, object and
 * custom JSON. A successful upload deletes the row and its child logs, and a failed one marks the
 * row sendError. prepareContentReadLog clears leftover child logs of the current row and purges
 * sendError rows older than the retention period.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.ContentReadingLogParameters;
import jp.ralnovio.abook.abv.bl.acms.type.ContentReadingStatus;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentObjectLogDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentPageReadingLogDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentReadingLogDao;
import jp.ralnovio.abook.abv.bl.dto.ContentReadingLogDto;
import jp.ralnovio.adf.util.ArrayUtil;
import jp.ralnovio.adf.util.DateTimeUtil;

public class ContentReadingLogLogic extends AbstractLogic {

	private static final String TAG = "ContentReadingLogLogic";

	private ContentReadingLogDao contentReadingLogDao = AbstractDao.getDao(ContentReadingLogDao.class);
	private ContentPageReadingLogDao contentPageReadingLogDao = AbstractDao.getDao(ContentPageReadingLogDao.class);
	private ContentPageReadingLogLogic contentPageReadingLogLogic = getLogic(ContentPageReadingLogLogic.class);
	private ContentObjectLogDao contentObjectLogDao = AbstractDao.getDao(ContentObjectLogDao.class);
	private ContentObjectLogLogic contentObjectLogLogic = getLogic(ContentObjectLogLogic.class);
	private ContentCustomLogLogic contentCustomLogLogic = getLogic(ContentCustomLogLogic.class);

	ContentReadingLogLogic(){
	}

	/**
	 * コンテンツ閲覧ログ送信の初期化（未送信ログのページ・オブジェクトログと、30日を過ぎた送信エラーログを削除）
	 */
	public void prepareContentReadLog(long contentId, int mode) {

		ContentReadingLogDto unsentDto = contentReadingLogDao.getContentReadingLog(contentId, mode);
		if (unsentDto != null) {

			// The session row itself is kept; only its page and object logs are removed before a
			// new reading starts.
			contentPageReadingLogDao.deleteContentPageReadingLog(unsentDto.contentId, unsentDto.readingLogId);
			contentObjectLogDao.deleteContentObjectLog(unsentDto.contentId, unsentDto.readingLogId);
		}

		List<ContentReadingLogDto> errorDtos = contentReadingLogDao.getContentReadLogs(ContentReadingStatus.sendError);
		for(ContentReadingLogDto errorDto : errorDtos){
			// An error row is purged once the current time passes its startDate plus
			// SendErrorLogRetentionPeriod days; with 30, a row started on the 1st goes after the
			// 31st.
			if(DateTimeUtil.getCurrentDate().after(DateTimeUtil.add(errorDto.startDate, DateTimeUtil.DateUnit.Day, ABVEnvironment.SendErrorLogRetentionPeriod))){
				contentPageReadingLogDao.deleteContentPageReadingLog(errorDto.contentId, errorDto.readingLogId);
				contentObjectLogDao.deleteContentObjectLog(errorDto.contentId, errorDto.readingLogId);
				contentReadingLogDao.deleteContentReadingLog(errorDto);
			}
		}
	}

	/**
	 * コンテンツ閲覧ログの開始
	 */
	public synchronized int startContentReadLog(long contentId, int mode) {
		ContentReadingLogDto dto = contentReadingLogDao.getContentReadingLog(contentId, mode);


		if(dto != null){
			// A row already reading keeps its resumeDate so running time is not lost by a repeated
			// start.
			if(dto.status != ContentReadingStatus.reading.type()){
				dto.status = ContentReadingStatus.reading.type();
				dto.resumeDate = DateTimeUtil.getCurrentDate();
				contentReadingLogDao.updateContentReadingLog(dto);
			}
		}else{
			dto = new ContentReadingLogDto();
			dto.readingLogId = contentReadingLogDao.getNewContentReadingLogId();
			dto.contentId = contentId;
			dto.startDate = DateTimeUtil.getCurrentDate();
			dto.resumeDate = DateTimeUtil.getCurrentDate();
			dto.duration = 0;
			dto.mode = mode;
			dto.status = ContentReadingStatus.reading.type();

			contentReadingLogDao.insertContentReadingLog(dto);

		}

		// Callers pass this id as the readingLogId of page, object and custom logs for the same
		// session.
		return dto.readingLogId;
	}

	/**
	 * コンテンツ閲覧ログの一時停止
	 */
	public void pauseContentReadLog(long contentId, int mode) {
		ContentReadingLogDto dto = contentReadingLogDao.getContentReadingLog(contentId, mode);
		if(dto == null){
			Logger.e(TAG, "ContentReadingLogDto not found. contentId=" + contentId);
			return;
		}
		dto.status = ContentReadingStatus.suspend.type();
		dto.endDate = DateTimeUtil.getCurrentDate();
		// Milliseconds since resumeDate are truncated to whole seconds, e.g. 61,900 ms adds 61.
		long diffSecond = DateTimeUtil.getCurrentDate().getTime() - dto.resumeDate.getTime();
		dto.duration += diffSecond/1000;
		
		// For signage, a session paused on a different calendar day than it started is closed as
		// readed, e.g. started at 23:50 and paused at 00:10 the next day; both dates use the
		// default time zone.
		if(ABVDataCache.getInstance().serviceOption.isSignage()){
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			String startDay = new SimpleDateFormat("yyyy-MM-dd").format(dto.startDate);
			Logger.d(TAG, "pauseContentReadLog startDate=%s, today=%s, dto=%s", startDay, today, ArrayUtil.join(dto.getInsertValues(), "|"));
			if(!today.equals(startDay)){
				dto.status = ContentReadingStatus.readed.type();
			}
		}
		
		contentReadingLogDao.updateContentReadingLog(dto);
		// A row closed here is uploaded at once rather than waiting for another end call.
		if(dto.status == ContentReadingStatus.readed.type()){
			batchSendReadingLog();
		}
	}

	/**
	 * コンテンツ閲覧ログの終了
	 */
	public void endContentReadLog(long contentId, int mode) {
		ContentReadingLogDto dto = contentReadingLogDao.getContentReadingLog(contentId, mode);
		if(dto != null){
			dto.status = ContentReadingStatus.readed.type();
			dto.endDate = DateTimeUtil.getCurrentDate();
			long diffSecond = DateTimeUtil.getCurrentDate().getTime() - dto.resumeDate.getTime();
			dto.duration += diffSecond/1000;
			contentReadingLogDao.updateContentReadingLog(dto);
			batchSendReadingLog();
		}
	}

	/**
	 * 閲覧ログの一括送信
	 */
	public synchronized void batchSendReadingLog() {
		if(cache.getMemberInfo() == null){
			return;
		}
		List<ContentReadingLogDto> readLogs =  contentReadingLogDao.getContentReadLogs();
		try{
			for(ContentReadingLogDto dto : readLogs){

				// Only readed rows are sent while the network is up; reading, suspended and
				// sendError rows are skipped.
				if ((networkAdapter.isNetworkConnected() && ContentReadingStatus.readed.type() == dto.status)) {

					AcmsClient client = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
					ContentReadingLogParameters readingLogRequestParameters = null;
					{
						Timestamp startDate = new Timestamp(dto.startDate.getTime());
						Timestamp endDate   = new Timestamp(dto.endDate.getTime());
						// In reader mode no sid is sent.
						String sid = ABVEnvironment.getInstance().isReader ? null:cache.getMemberInfo().sid;
						int logTypeModeForAcms = 3;
						// Building the page JSON also ends any page rows still open for this
						// session.
						readingLogRequestParameters = new ContentReadingLogParameters(sid, dto.contentId, startDate, endDate, dto.duration, logTypeModeForAcms, dto.latitude, dto.longitude, dto.mode, contentPageReadingLogLogic.getContentPageReadLogJson(dto.contentId, dto.readingLogId),
								contentObjectLogLogic.getContentObjectLogJson(dto.contentId, dto.readingLogId), contentCustomLogLogic.getContentCustomLogJson(dto.contentId, dto.readingLogId));
					}
					boolean ret = false;
					try {
						ret = client.contentReadingLog(readingLogRequestParameters);
					} catch (AcmsException e) {
						Logger.e(TAG, "Error failed sent content read log.");
					}
					// A false result and an AcmsException both lead to sendError, and such rows
					// are no longer readed, so later batches skip them until prepareContentReadLog
					// purges them.
					if (ret) {
						contentPageReadingLogDao.deleteContentPageReadingLog(dto.contentId, dto.readingLogId);
						contentObjectLogDao.deleteContentObjectLog(dto.contentId, dto.readingLogId);
						contentCustomLogLogic.deleteContentCustomLog(dto.contentId, dto.readingLogId);
						// The session row is deleted after its child logs, and only a successful
						// delete is logged.
						if(contentReadingLogDao.deleteContentReadingLog(dto)){
							Logger.i(TAG, "sent ContentReadingLog:%s", dto.contentId);
						}
					}else{ //エラー
						dto.status = ContentReadingStatus.sendError.type();
						contentReadingLogDao.updateContentReadingLog(dto);
					}
				}
			}
		}catch(NetworkDisconnectedException e){
		}
	}

	/**
	 * コンテンツ閲覧ログの位置情報更新
	 */
	public void updateLocationContentReadLog(long contentId, double latitude, double longitude, int mode) {
		ContentReadingLogDto dto = contentReadingLogDao.getContentReadingLog(contentId, mode);
		if(dto != null){
			// Coordinates are rounded half up to 6 decimal places, e.g. 139.12345678 becomes
			// 139.123457.
			dto.latitude = new BigDecimal(latitude).setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
			dto.longitude = new BigDecimal(longitude).setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
			contentReadingLogDao.updateContentReadingLog(dto);
		}
	}

	/**
	 * Marks each unfinished signage row readed without changing duration or endDate and without
	 * sending; a later batchSendReadingLog uploads them.
	 */
	public void modifyEndSignageLog(){
		List<ContentReadingLogDto> dtos = contentReadingLogDao.getUnendSignageLog();
		for(ContentReadingLogDto dto : dtos){
			dto.status = ContentReadingStatus.readed.type();
			contentReadingLogDao.updateContentReadingLog(dto);
		}
	}
}
