/*
 * Maps rows of r_content_folder, which pairs a content ID with a folder ID, to ContentFolderDto
 * objects and back. Reads go through convert via the inherited rawQuery helpers. Writes pass DTO
 * values to the inherited insert and delete helpers.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.ContentFolderDto;
import jp.ralnovio.adf.util.DateTimeUtil;

public class ContentFolderDao extends AbstractDao {
    ContentFolderDao() {
        
    }
    
    /**
     * Each column is looked up by name. An index of -1 means the result set lacks that column, so
     * the field keeps its default and partial select lists still map. Dates are parsed from UTC
     * text in yyyy-MM-dd HH:mm:ss form.
     */
    @Override    
    public ContentFolderDto convert(Cursor cursor) {
    	ContentFolderDto dto = new ContentFolderDto();
    	
    	// contentId
    	int idx = cursor.getColumnIndex("content_id");
        if(idx != -1) dto.contentId = cursor.getLong(idx);
    	
    	// folderId
    	idx = cursor.getColumnIndex("folder_id");
        if(idx != -1) dto.folderId = cursor.getInt(idx);

        // insertDate
        idx = cursor.getColumnIndex("insert_date");
        if(idx != -1) dto.insertDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

        // updateDate
        idx = cursor.getColumnIndex("update_date");
        if(idx != -1) dto.updateDate = DateTimeUtil.toDate(cursor.getString(idx), "UTC", "yyyy-MM-dd HH:mm:ss");

    	return dto;
    }
    
    /**
     * コンテンツ取得
     * 
     * @param contentId コンテンツID
     * @return コンテンツ
     */
    public ContentFolderDto getContentFolder(long contentId){
    	String sql = "select * from r_content_folder where content_id=?";
        ContentFolderDto dto = rawQueryGetDto(sql, new String[]{contentId+""}, ContentFolderDto.class);
        return dto;
    }

    /**
     * フォルダ内コンテンツ存在チェック
     *
     * @param folderId フォルダID
     * @param contentId コンテンツID
     * @return 存在する場合true
     */
    public boolean getContentFolderCheck(int folderId, long contentId){
        String sql = "select COUNT(content_id) AS content_count from r_content_folder where folder_id=? AND content_id=?";
        // COUNT always returns one row, so a missing folder and content pairing gives 0 and the
        // method returns false. A count of 1 or more returns true.
        int count = rawQueryGetInt(sql, new String[]{folderId+"", contentId+""});
        return 0 < count;
    }

    /**
     * コンテンツ追加
     *
     * @param dto フォルダコンテンツ
     */
    public void insertContentFolder(ContentFolderDto dto){
        String sql = "insert into r_content_folder (folder_id, content_id, insert_date, update_date) values (?,?,?,?)";
        // Values from getInsertValues are bound by position, so they must come in the order
        // folder_id, content_id, insert_date, update_date.
        insert(sql, dto.getInsertValues());
    }

    /**
     * フォルダコンテンツ削除
     *
     * @param contentId コンテンツID
     */
    public void deleteContentFolder(long contentId){
        this.delete("r_content_folder", "content_id=?", new String[]{contentId+""});
    }
}
