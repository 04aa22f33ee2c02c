/*
 * Tracks how long each page of a content is viewed within one reading session, storing one row per
 * content id, page number and reading log id through ContentPageReadingLogDao.
 * startContentPageReadLog inserts or resumes a row and sets resumeDate. pauseContentPageReadLog
 * and endContentPageReadLog add the whole seconds elapsed since resumeDate to duration.
 * getContentPageReadLogJson ends every row of a session and turns them into a header-and-lines
 * JSON table. Time is only counted between a start and a later pause or end on the same row.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.sql.Timestamp;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.type.ContentReadingStatus;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentPageReadingLogDao;
import jp.ralnovio.abook.abv.bl.dto.ContentPageReadingLogDto;
import jp.ralnovio.adf.util.DateTimeUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

public class ContentPageReadingLogLogic extends AbstractLogic {

	private static final String TAG = "ContentPageReadingLogLogic";
	private ContentPageReadingLogDao contentPageReadingLogDao = AbstractDao.getDao(ContentPageReadingLogDao.class);

	ContentPageReadingLogLogic(){
	}
	/**
	 * コンテンツページ閲覧ログの開始
	 */
	public void startContentPageReadLog(long contentId, int readingLogId, int pageNum) {
		// When log sending is disabled no row is created or resumed, so later pause and end calls
		// only touch rows that already exist.
		if (ABVEnvironment.getInstance().disableLogSend) {
			return;
		}

		ContentPageReadingLogDto dto = contentPageReadingLogDao.getContentPageReadingLog(contentId, pageNum, readingLogId);

		if(dto != null){
			// A row already in reading state is left alone, so a repeated start does not reset
			// resumeDate and drop the running time.
			if(dto.status != ContentReadingStatus.reading.type()){
				dto.readingLogId = readingLogId;
				dto.status = ContentReadingStatus.reading.type();
				dto.resumeDate = DateTimeUtil.getCurrentDate();
				contentPageReadingLogDao.updateContentPageReadingLog(dto);
			}
		}else{
			dto = new ContentPageReadingLogDto();
			dto.pageReadingLogId = contentPageReadingLogDao.getNewContentPageReadingLogId();
			dto.readingLogId = readingLogId;
			dto.contentId = contentId;
			dto.pageNum = pageNum;
			dto.startDate = DateTimeUtil.getCurrentDate();
			dto.resumeDate = DateTimeUtil.getCurrentDate();
			dto.duration = 0;
			dto.status = ContentReadingStatus.reading.type();
			contentPageReadingLogDao.insertContentPageReadingLog(dto);
		}
	}

	/**
	 * コンテンツページ閲覧ログの一時停止
	 */
	public void pauseContentPageReadLog(long contentId, int pageNum, long readingLogId) {
		ContentPageReadingLogDto dto = contentPageReadingLogDao.getContentPageReadingLog(contentId, pageNum, readingLogId);
		if(dto == null){
			Logger.e(TAG, "ContentPageReadingLogDto not found. contentId=" + contentId + ", pageNum=" + pageNum);
			return;
		}
		dto.status = ContentReadingStatus.suspend.type();
		dto.endDate = DateTimeUtil.getCurrentDate();
		// The difference is in milliseconds and is truncated to whole seconds, e.g. 2,500 ms adds
		// 2 to duration.
		long diffSecond = DateTimeUtil.getCurrentDate().getTime() - dto.resumeDate.getTime();
		dto.duration += diffSecond/1000;
		contentPageReadingLogDao.updateContentPageReadingLog(dto);
	}

	/**
	 * コンテンツページ閲覧ログの終了
	 */
	public void endContentPageReadLog(long contentId, int pageNum, long readingLogId) {
		ContentPageReadingLogDto dto = contentPageReadingLogDao.getContentPageReadingLog(contentId, pageNum, readingLogId);
		if(dto != null){
			// Only a row that is still reading gains time, because a suspended row's time up to
			// its pause was already added.
			if(dto.status == ContentReadingStatus.reading.type()){
				long diffSecond = DateTimeUtil.getCurrentDate().getTime() - dto.resumeDate.getTime();
				dto.duration += diffSecond/1000;
			}
			dto.status = ContentReadingStatus.readed.type();
			dto.endDate = DateTimeUtil.getCurrentDate();
			contentPageReadingLogDao.updateContentPageReadingLog(dto);
		}
	}



	/**
	 * Returns null when the session has no page rows, otherwise a JSON object with a header array
	 * and a lines array.
	 */
	public JSONObject getContentPageReadLogJson(long contentId, int readingLogId) {
		JSONObject contentLog = null;

		List<ContentPageReadingLogDto> readLogList = contentPageReadingLogDao.getContentPageReadLogs(contentId, readingLogId);

		// Every row is ended first so that open pages get their final duration and endDate before
		// export.
		for(ContentPageReadingLogDto dto : readLogList){
			endContentPageReadLog(contentId, dto.pageNum, readingLogId);
		}
		// The list is read again so the export uses the values just written by the end calls.
		readLogList = contentPageReadingLogDao.getContentPageReadLogs(contentId, readingLogId);

		if (readLogList.size() > 0) {
			contentLog = new JSONObject();
			JSONArray headerArray = new JSONArray();
			headerArray.put("contentId");
			headerArray.put("pageNo");
			headerArray.put("readingStartDate");
			headerArray.put("readingEndDate");
			headerArray.put("readingTime");
			contentLog.put("header", headerArray);

			boolean isReader = ABVEnvironment.getInstance().isReader;

			JSONArray linesArray = new JSONArray();
			for (ContentPageReadingLogDto dto : readLogList) {

				// Pages viewed for less than minPageLogSecond are left out, so the lines array can
				// be empty even when rows exist; with a threshold of 3, a 2-second page is
				// dropped.
				if (dto.duration >= ABVEnvironment.getInstance().minPageLogSecond) {
					JSONArray lineArray = new JSONArray();

					// In reader mode the local content id is mapped through
					// ContentLogic.getCmsContentId before it is sent.
					long id = isReader? ContentLogic.getCmsContentId(dto.contentId): dto.contentId;
					lineArray.put(id);
					// The stored page number is reported plus one, so a stored 0 appears as 1.
					lineArray.put(dto.pageNum + 1);
					// Dates are formatted in GMT with the zone appended, giving the form
					// "yyyy-MM-dd HH:mm:ss,GMT".
					lineArray.put(DateTimeUtil.toStringInTimeZone(new Timestamp(dto.startDate.getTime()), "yyyy-MM-dd HH:mm:ss", "GMT") + ",GMT");
					lineArray.put(DateTimeUtil.toStringInTimeZone(new Timestamp(dto.endDate.getTime()), "yyyy-MM-dd HH:mm:ss", "GMT") + ",GMT");
					lineArray.put(dto.duration);

					linesArray.put(lineArray);
				}

			}
			contentLog.put("lines", linesArray);
		}
		return contentLog;
	}
}
