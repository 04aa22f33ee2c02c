/*
 * Keeps a lock record in t_lock holding a folder id, a position, the previous folder list as a
 * blob, and an insert time. getLock reads the table with no filter and maps one row, insertLock
 * adds a row, and deleteLock clears the table with no condition.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.LockDto;
import jp.ralnovio.adf.util.DateTimeUtil;

public class LockDao extends AbstractDao {

  LockDao() {
  }

  @Override
  protected LockDto convert(Cursor c) {
    LockDto dto = new LockDto();

    int idx = c.getColumnIndex("folder_id");
    if (idx != -1) {
      dto.folderId = c.getInt(idx);
    }

    idx = c.getColumnIndex("folder_position");
    if (idx != -1) {
      dto.folderPosition = c.getInt(idx);
    }

    idx = c.getColumnIndex("prev_folder_list");
    if (idx != -1) {
      dto.prevFolderList = c.getBlob(idx);
    }

    idx = c.getColumnIndex("insert_date");
    if (idx != -1) {
      String dateText = c.getString(idx);
      // insert_date is parsed as UTC text in "yyyy-MM-dd HH:mm:ss".
      dto.insertDate = DateTimeUtil.toDate(dateText, "UTC", "yyyy-MM-dd HH:mm:ss");
    }
    return dto;
  }

  public LockDto getLock() {
    LockDto dto = rawQueryGetDto("select * from t_lock", null, LockDto.class);
    return dto;
  }

  public void insertLock(LockDto dto) {
    String sql = "insert into t_lock (folder_id, folder_position, prev_folder_list, insert_date) values (?,?,?,?)";
    insert(sql, dto.getInsertValues());
  }

  public void deleteLock() {
    delete("t_lock", null, null);
  }
}
