/*
 * Records custom log entries for a pair of content id and reading log id, and renders them as a
 * JSON table. Inserts are skipped when the cached service option turns custom logging off.
 * deleteContentCustomLog removes the rows for a pair, and getContentCustomLogJson reads the rows
 * for a pair into a header array plus one line array per entry.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentCustomLogDao;
import jp.ralnovio.abook.abv.bl.dto.ContentCustomLogDto;
import jp.ralnovio.adf.util.DateTimeUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

public class ContentCustomLogLogic extends AbstractLogic {
    private ContentCustomLogDao contentCustomLogDao;

    public ContentCustomLogLogic() {
        super();
        contentCustomLogDao = AbstractDao.getDao(ContentCustomLogDao.class);
    }

    public void insertContentCustomLog(long contentId, int readingLogId, Date actionDate, String param1, String param2,
            String param3, String param4, String param5) {
        // When the option is off the call does nothing, so later reads for this pair find no new
        // rows.
        if (ABVDataCache.getInstance().serviceOption.doUseCustomLog()) {
        	ContentCustomLogDto contentCustomLogDto = new ContentCustomLogDto();
        	contentCustomLogDto.contentId = contentId;
        	contentCustomLogDto.readingLogId = readingLogId;
        	contentCustomLogDto.actionDate = actionDate;
        	contentCustomLogDto.param1 = param1;
        	contentCustomLogDto.param2 = param2;
        	contentCustomLogDto.param3 = param3;
        	contentCustomLogDto.param4 = param4;
        	contentCustomLogDto.param5 = param5;
            contentCustomLogDao.insertContentCustomLog(contentCustomLogDto);
        }
    }

    public void deleteContentCustomLog(long contentId, int readingLogId) {
    	contentCustomLogDao.deleteContentCustomLog(contentId, readingLogId);
    }

    public JSONObject getContentCustomLogJson(long contentId, int readingLogId) {
    	JSONObject logbodyJson = null;
	    List<ContentCustomLogDto> contentCustomLogDtos = contentCustomLogDao.getContentCustomLogs(contentId, readingLogId);
	    
	    // Returns null, not an empty object, when no rows exist.
	    if (contentCustomLogDtos != null && !contentCustomLogDtos.isEmpty()) {
	    	logbodyJson = new JSONObject();
    		
    		// Column order here must match the order in which values are put into each line below.
    		JSONArray headerJson = new JSONArray();
    		headerJson.put("actionDate");
    		headerJson.put("param1");
    		headerJson.put("param2");
    		headerJson.put("param3");
    		headerJson.put("param4");
    		headerJson.put("param5");
    		logbodyJson.put("header", headerJson);
    		
    		JSONArray linesJson =  new JSONArray();
    		for (ContentCustomLogDto contentCustomLogDto : contentCustomLogDtos) {
    			JSONArray lineJson = new JSONArray();
    			// The date is converted to GMT and written as text of the form yyyy-MM-dd HH:mm:ss
    			// followed by ",GMT", so the time zone is carried inside the first cell.
    			lineJson.put(
    					DateTimeUtil.toStringInTimeZone(new Timestamp(contentCustomLogDto.actionDate.getTime()), "yyyy-MM-dd HH:mm:ss", "GMT")
    					+ "," + "GMT");
    			// The five params follow the date, in the same order as the header.
    			lineJson.put(contentCustomLogDto.param1);
    			lineJson.put(contentCustomLogDto.param2);
    			lineJson.put(contentCustomLogDto.param3);
    			lineJson.put(contentCustomLogDto.param4);
    			lineJson.put(contentCustomLogDto.param5);
    			linesJson.put(lineJson);
    		}
    		logbodyJson.put("lines", linesJson);
	    }
        return logbodyJson;
    }
}
