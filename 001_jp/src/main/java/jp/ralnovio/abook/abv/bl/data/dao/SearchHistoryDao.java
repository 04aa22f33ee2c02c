/*
 * Keeps past search texts in t_search_history together with the time each was last used.
 * insertUpdateSearchHistory works as an upsert keyed on the text, and getSearchHistoryDtoList
 * returns the ten most recently used entries.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.dto.SearchHistoryDto;
import jp.ralnovio.adf.util.DateTimeUtil;

public class SearchHistoryDao extends AbstractDao {
	
	private static final String TAG = "SearchHistoryDao";
	SearchHistoryDao() {
		super();
	}
	
	@Override
	protected SearchHistoryDto convert(Cursor cursor) {
		SearchHistoryDto dto = new SearchHistoryDto();
		
		int index;
		index = cursor.getColumnIndex("search_text");
		if(index != -1)
			dto.searchText = cursor.getString(index);
		
		index = cursor.getColumnIndex("insert_date");
		if(index != -1)
			dto.insertDate = DateTimeUtil.toDate(cursor.getString(index), "UTC", "yyyy-MM-dd HH:mm:ss");
		
		return dto;
	}
	
	public List<SearchHistoryDto> getSearchHistoryDtoList()
	{
		// Only the ten newest entries by insert_date are returned; older entries stay in the
		// table.
		String limit = " limit 10";
		String sql = "select * from t_search_history order by insert_date DESC"+ limit;
		
		return rawQueryGetDtoList(sql, null, SearchHistoryDto.class);
	}
	
	public void insertUpdateSearchHistory(SearchHistoryDto searchDto)
	{
		String sql = "update t_search_history set " 
				+ "insert_date = ? "
				+ "where search_text = ? ";
		// First refreshes the timestamp of an existing text, so getUpdateValues must supply
		// insert_date and then search_text. A new row is inserted only when no row matched, so
		// this method does not store the same text twice.
		long result = update(sql, searchDto.getUpdateValues());
		if(result == 0)
		{
			sql = "insert into t_search_history (" 
					+ "search_text, "
					+ "insert_date"
					+ ") values (?, ?)";
			insert(sql, searchDto.getInsertValues());
			Logger.d(TAG, "insert t_search_history");
		}
		else
		{
			Logger.d(TAG, "update t_search_history");
		}
		
		
	}
	
	public void deleteSearchHistory(String searchText)
	{
		delete("t_search_history", "search_text=?",new String[] {searchText});
	}
	
	public void deleteAllSearchHistory()
	{
		delete("t_search_history", null, null);
	}
	
}
