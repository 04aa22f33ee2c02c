/*
 * Stores interactive links in t_interactive_info. Each link is keyed by interactive_id and ties a
 * page range of a playlist entry (playlist_id, list_order) to a page range of a destination
 * content. Callers take an id from getNewId, fill a DTO and pass it to insert, while update and
 * delete locate the row by that id. The DTO supplies its own bind arrays, so their order must
 * match the column lists here.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.InteractiveInfoDto;

public class InteractiveInfoDao extends AbstractDao {

  InteractiveInfoDao() {
  }

  @Override
  protected InteractiveInfoDto convert(Cursor c) {
    InteractiveInfoDto dto = new InteractiveInfoDto();

    int idx = c.getColumnIndex("interactive_id");
    if (idx != -1) {
      dto.interactiveId = c.getInt(idx);
    }

    idx = c.getColumnIndex("playlist_id");
    if (idx != -1) {
      dto.playlistId = c.getInt(idx);
    }

    idx = c.getColumnIndex("list_order");
    if (idx != -1) {
      dto.listOrder = c.getInt(idx);
    }

    idx = c.getColumnIndex("dst_content_id");
    if (idx != -1) {
      dto.dstContentId = c.getLong(idx);
    }

    idx = c.getColumnIndex("page_from");
    if (idx != -1) {
      dto.pageFrom = c.getInt(idx);
    }

    idx = c.getColumnIndex("page_to");
    if (idx != -1) {
      dto.pageTo = c.getInt(idx);
    }
    idx = c.getColumnIndex("dst_page_from");
    if (idx != -1) {
      dto.dstPageFrom = c.getInt(idx);
    }

    idx = c.getColumnIndex("dst_page_to");
    if (idx != -1) {
      dto.dstPageTo = c.getInt(idx);
    }

    return dto;
  }

  public int getNewId() {
    StringBuffer sql = new StringBuffer();
    sql.append(" SELECT ");
    // COALESCE gives 1 for an empty table and otherwise the highest id plus one, so ids 1 and 4
    // give 5. Nothing is reserved, so two calls made before an insert return the same id.
    sql.append(" COALESCE(MAX(interactive_id)+1,1)");
    sql.append(" FROM t_interactive_info");

    return rawQueryGetInt(sql.toString(), null);
  }

  /**
   * インタラクティブ情報を取得
   * 
   * @param id インタラクティブID
   * @return インタラクティブ情報
   */
  public InteractiveInfoDto getInteractiveInfo(int id) {
    String sql = "select * from t_interactive_info where interactive_id=?";
    InteractiveInfoDto dto = rawQueryGetDto(sql, new String[]{id + ""}, InteractiveInfoDto.class);
    return dto;
  }

  /**
   * リストIDとリストの順番からインタラクティブ一覧を取得
   * 
   * @param playlistId リストID
   * @param listOrder リストの順番
   * @return 該当するインタラクティブ一覧
   */
  public List<InteractiveInfoDto> findByPlaylistIdAndListOrder(int playlistId, int listOrder) {
    String sql = "select * from t_interactive_info where playlist_id=? and list_order=?";
    List<InteractiveInfoDto> dtoList = rawQueryGetDtoList(sql, new String[]{playlistId + "", listOrder + ""}, InteractiveInfoDto.class);
    return dtoList;
  }

  /**
   * インタラクティブを追加
   * 
   * @param dto インタラクティブの情報
   */
  public void insert(InteractiveInfoDto dto) {
    String sql =
        "insert into t_interactive_info (interactive_id, playlist_id, list_order, dst_content_id, page_from, page_to, dst_page_from, dst_page_to) values (?,?,?,?,?,?,?,?)";

    insert(sql, dto.getInsertValues());
  }

  /**
   * インタラクティブを更新
   * 
   * @param dto インタラクティブの情報
   * 
   */
  public boolean update(InteractiveInfoDto dto) {
    long row = 0;
    String sql =
        "update t_interactive_info set playlist_id=?, list_order=?, dst_content_id=?, page_from=?, page_to=?, dst_page_from=?, dst_page_to=? where interactive_id=?";

    // getUpdateValues must list the seven SET values and then interactive_id, the WHERE key.
    row = update(sql, dto.getUpdateValues());
    
    return (row > 0);
  }

  /**
   * インタラクティブを削除
   * 
   * @param dto インタラクティブの情報
   */
  public boolean delete(InteractiveInfoDto dto) {
    // getKeyValues supplies the value for the single interactive_id placeholder. Returns true only
    // when a row was removed.
    long row = delete("t_interactive_info", "interactive_id=?", dto.getKeyValues());
    
    return (row > 0);
  }

  /**
   * インタラクティブを全て削除
   */
  public void deleteAll() {
    // No condition or arguments are passed, so the delete is not limited to any key.
    delete("t_interactive_info", null, null);
  }
}
