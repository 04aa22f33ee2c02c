/*
 * Maps the site master table m_site to SiteDto. insertOrUpdate first checks through exists whether
 * the site id is present, then issues either the full update or the insert. getLastUpdate reads
 * the newest update_date so callers can tell when the master last changed. Dates are stored as UTC
 * text in yyyy-MM-dd HH:mm:ss.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.Date;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.SiteDto;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * DAO for m_site
 *
 */
public class SiteDao extends AbstractDao {

	SiteDao() {}

	// ===========================================================
	// Database utilities 
	// ===========================================================

	@Override
	public SiteDto convert(Cursor cursor) {
		SiteDto dto = new SiteDto();
		
		int index;
		
		index = cursor.getColumnIndex("site_id");
		if (index != -1)
			dto.siteId = cursor.getInt(index);
		
		index = cursor.getColumnIndex("site_url");
		if (index != -1)
			dto.siteUrl = cursor.getString(index);
		
		index = cursor.getColumnIndex("site_name");
		if (index != -1)
			dto.siteName = cursor.getString(index);
		
		index = cursor.getColumnIndex("download_url");
		if (index != -1)
			dto.downloadUrl = cursor.getString(index);
		
		index = cursor.getColumnIndex("log_send_url");
		if (index != -1)
			dto.logSendUrl = cursor.getString(index);
		
		index = cursor.getColumnIndex("enquete_send_url");
		if (index != -1)
			dto.enqueteSendUrl = cursor.getString(index);
		
		index = cursor.getColumnIndex("del_flg");
		if (index != -1)
			dto.delFlg = cursor.getInt(index);
		
		index = cursor.getColumnIndex("insert_date");
		if (index != -1)
			dto.insertDate = DateTimeUtil.toDate(cursor.getString(index), "UTC", "yyyy-MM-dd HH:mm:ss");
		
		index = cursor.getColumnIndex("update_date");
		if (index != -1)
			dto.updateDate = DateTimeUtil.toDate(cursor.getString(index), "UTC", "yyyy-MM-dd HH:mm:ss");
		
		return dto;
	}

	public SiteDto getDto(int siteId) {
		
		String sql = "select * from m_site"
				+ " where site_id=?";
		return rawQueryGetDto(sql, new String[]{"" + siteId}, SiteDto.class);
	}

	/**
	 * A site counts as present when the lookup returns a non-null id string.
	 */
	public boolean exists(int siteId) {
		String sql = "select site_id from m_site"
				+ " where site_id=?";
		String siteIdString = rawQueryGetString(sql, new String[]{"" + siteId});
		return siteIdString != null;
	}
	
	/**
	 * サイトマスタの最終アップデートを取得
	 * @return
	 */
	public Date getLastUpdate(){
		// Sorting the text column in descending order and taking one row gives the latest time,
		// since the fixed-width year-first format sorts in time order. The method returns null
		// when no value comes back.
		String sql = "select " 
			+ "update_date from m_site"
			+ " order by update_date desc"
			+ " limit 1";
		
		String lastUpdateTime = rawQueryGetString(sql, null);
		
		if(lastUpdateTime == null)
			return null;
		return DateTimeUtil.toDate(lastUpdateTime, "UTC", "yyyy-MM-dd HH:mm:ss");	// UTC日付
	}
	
	/**
	 * 挿入
	 *
	 */
	public void insert(SiteDto dto) {
		String sql = "insert into m_site ("
				+ "site_id, "
				+ "site_url, "
				+ "site_name, "
				+ "download_url, "
				+ "log_send_url, "
				+ "enquete_send_url, "
				+ "del_flg, "
				+ "insert_date, "
				+ "update_date) values (?,?,?,?,?,?,?,?,?)";
		insert(sql, dto.getInsertValues());
	}
	
	/**
	 * 更新
	 *
	 */
	public void update(SiteDto dto) {
		// Every column except site_id is overwritten, including insert_date, and getUpdateValues
		// must end with site_id for the WHERE placeholder.
		String sql = "update m_site set "
			+ "site_url=?, "
			+ "site_name=?, "
			+ "download_url=?, "
			+ "log_send_url=?, "
			+ "enquete_send_url=?, "
			+ "del_flg=?, "
			+ "insert_date=?, "
			+ "update_date=? "
			+ "where site_id=?";
		update(sql, dto.getUpdateValues());
	}
	
	/**
	 * 存在によって挿入と更新
	 * @param dto
	 */
	public void insertOrUpdate(SiteDto dto){
		// The existence check and the write are two separate statements, with no transaction
		// around them here.
		if (exists(dto.siteId))
			update(dto);
		else 
			insert(dto);
	}
}
