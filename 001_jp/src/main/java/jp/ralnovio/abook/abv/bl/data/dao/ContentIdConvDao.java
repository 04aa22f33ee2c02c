/*
 * Stores, for each local content ID, its site, contract and CMS content IDs along with the
 * download URL, target app version, export date, update ID and short URL in t_content_id_conv.
 * Rows are read one at a time, either by local ID or by the site and CMS ID pair, or as a list of
 * IDs for a contract. Writes go through insertOrUpdateupdate, which calls exists and then either
 * insert or update, so content_id is the key that decides between the two.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.ContentIdConvDto;
import jp.ralnovio.adf.util.DateTimeUtil;

public class ContentIdConvDao extends AbstractDao {
    ContentIdConvDao() {

    }

    /**
     * Every column is optional in the result set. A name that is not found gives -1 and leaves the
     * field at its default, so queries that select only some columns still map. Dates are parsed
     * as UTC in yyyy-MM-dd HH:mm:ss form.
     */
    @Override
    public ContentIdConvDto convert(Cursor cursor) {
    	ContentIdConvDto dto = new ContentIdConvDto();

    	// contentId
    	int idx = cursor.getColumnIndex("content_id");
        if(idx != -1) dto.contentId = cursor.getLong(idx);

        // siteId
        idx = cursor.getColumnIndex("site_id");
        if(idx != -1) dto.siteId = cursor.getInt(idx);

        // contractId
        idx = cursor.getColumnIndex("contract_id");
        if(idx != -1) dto.contractId = cursor.getInt(idx);

        // cmsContentId
        idx = cursor.getColumnIndex("cms_content_id");
        if(idx != -1) dto.cmsContentId = cursor.getLong(idx);

        // contractContentId
        idx = cursor.getColumnIndex("contract_content_id");
        if(idx != -1) dto.contractContentId = cursor.getInt(idx);

        // downloadUrl
        idx = cursor.getColumnIndex("download_url");
        if(idx != -1) dto.downloadUrl = cursor.getString(idx);

        //targetAppVer
        idx = cursor.getColumnIndex("target_app_version");
        if(idx != -1) dto.targetAppVersion = cursor.getString(idx);

        // exportDate
        idx = cursor.getColumnIndex("export_date");
        if(idx != -1) dto.exportDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

        // cmsContentUpdateId
        idx = cursor.getColumnIndex("cms_content_update_id");
        if(idx != -1) dto.cmsContentUpdateId = cursor.getString(idx);

        // insertDate
        idx = cursor.getColumnIndex("insert_date");
        if(idx != -1) dto.insertDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

        // updateDate
        idx = cursor.getColumnIndex("update_date");
        if(idx != -1) dto.updateDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

        // shortUrl
        idx = cursor.getColumnIndex("short_url");
        if(idx != -1) dto.shortUrl = cursor.getString(idx);

    	return dto;
    }

    /**
     * コンテンツID変換情報取得
     */
    public ContentIdConvDto getDto(long contentId) {
    	String sql = "select * from t_content_id_conv where content_id=?";
    	ContentIdConvDto dto = this.rawQueryGetDto(sql, new String[]{contentId+""}, ContentIdConvDto.class);
    	return dto;
    }

    /**
     * コンテンツID変換情報取得
     */
    public ContentIdConvDto getDtoByCmsContentId(int siteId, long cmsContentId) {
    	String sql = "select * from t_content_id_conv where site_id=? and cms_content_id=?";
    	ContentIdConvDto dto = this.rawQueryGetDto(sql, new String[]{siteId+"", cmsContentId+""}, ContentIdConvDto.class);
    	return dto;
    }

    /**
     * コンテンツID変換情報存在チェック
     */
    public boolean exists(long contentId){
        String sql = "select content_id from t_content_id_conv where content_id=?";
        // Only content_id is selected, so a non-null string means a row with this content ID was
        // found.
        String res = this.rawQueryGetString(sql, new String[]{contentId+""});

        return (res != null);
    }

    /**
     * 契約IDに紐づくタイトル（コンテンツ）取得
     * 
     * @param siteId サイトID
     * @param contractId 契約ID
     * @return コンテンツIDリスト
     */
    public List<Long> getContentIdListByContract(Integer siteId, Integer contractId) {
    	String sql = "select * from t_content_id_conv where site_id=? and contract_id=?";
    	return this.rawQueryGetLongList(sql, new String[]{siteId+"", contractId+""});
    }

    /**
     * コンテンツID変換情報登録
     * 
     * @param dto
     */
    public void insert(ContentIdConvDto dto) {
    	// Ten placeholders take the DTO values in the listed column order, from content_id through
    	// short_url. Both timestamps are filled by the database with current_timestamp, not taken
    	// from the DTO.
    	String sql = "insert into t_content_id_conv ("
    			+ "content_id"
    			+ ", site_id"
    			+ ", contract_id"
    			+ ", cms_content_id"
    			+ ", contract_content_id"
    			+ ", download_url"
    			+ ", target_app_version"
    			+ ", export_date"
    			+ ", cms_content_update_id"
    			+ ", short_url"
    			+ ", insert_date"
    			+ ", update_date"
    			+ ") values ("
    			+ "?,?,?,?,?,?,?,?,?,?,current_timestamp,current_timestamp)";
    	this.insert(sql, dto.getInsertValues());
    }

    /**
     * コンテンツID変換情報更新
     * 
     * @param dto
     */
    public void update(ContentIdConvDto dto) {
    	// getUpdateValues must supply ten values: the nine SET fields in order, then content_id
    	// last for the WHERE clause. update_date is refreshed by the database and insert_date is
    	// left unchanged.
    	String sql = "update t_content_id_conv set"
    			+ " site_id=?"
        		+ ", contract_id=?"
        		+ ", cms_content_id=?"
        		+ ", contract_content_id=?"
        		+ ", download_url=?"
        		+ ", target_app_version=?"
        		+ ", export_date=?"
        		+ ", cms_content_update_id=?"
        		+ ", short_url=? "
    			+ ", update_date=current_timestamp"
    			+ " where content_id=?";
    	this.update(sql, dto.getUpdateValues());
    }

    /**
     * コンテンツID変換情報登録&更新
     */
    public void insertOrUpdateupdate(ContentIdConvDto dto) {
    	// exists and the write that follows run as two separate statements. A content ID already
    	// present is updated in place; otherwise a new row is inserted.
    	if (exists(dto.contentId)) {
    		this.update(dto);
    	} else {
    		this.insert(dto);
    	}
    }

}
