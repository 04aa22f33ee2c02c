/*
 * Stores and reads folders in t_folder, whose folder_path column encodes the folder tree as
 * slash-separated folder ids, so a folder and everything under it can be found with one prefix
 * match. Writers build that path inside SQL from the parent's stored path: insertFolder appends
 * the new id, updateFolder recomputes one row, and updateFolderMove rewrites a whole subtree.
 * Readers join r_content_folder to attach content counts. getFolderList then runs one extra count
 * query per returned folder to fill displayCount. convert maps whichever of the known columns a
 * query selects into a FolderDto.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.dto.FolderDto;
import jp.ralnovio.adf.util.DateTimeUtil;

public class FolderDao extends AbstractDao {

  private static final String TAG = "FolderDao";

  FolderDao() {
  }

  @Override
  protected FolderDto convert(Cursor c) {
    FolderDto dto = new FolderDto();

    int idx = c.getColumnIndex("folder_id");
    if (idx != -1) {
      dto.folderId = c.getInt(idx);
    }

    idx = c.getColumnIndex("folder_name");
    if (idx != -1) {
      dto.folderName = c.getString(idx);
    }

    idx = c.getColumnIndex("parent_folder_id");
    if (idx != -1) {
      dto.parentFolderId = c.getInt(idx);
    }

    idx = c.getColumnIndex("insert_date");
    if (idx != -1) {
      String dateText = c.getString(idx);
      dto.insertDate = DateTimeUtil.toDate(dateText, "UTC", "yyyy-MM-dd HH:mm:ss");
    }

    idx = c.getColumnIndex("update_date");
    if (idx != -1) {
      String dateText = c.getString(idx);
      dto.updateDate = DateTimeUtil.toDate(dateText, "UTC", "yyyy-MM-dd HH:mm:ss");
    }

    idx = c.getColumnIndex("content_count");
    if (idx != -1) {
      dto.contentCount = c.getInt(idx);
    }

    idx = c.getColumnIndex("disp_order");
    if (idx != -1) {
      dto.dispOrder = c.getShort(idx);
    }

    idx = c.getColumnIndex("edit_flg");
    if (idx != -1) {
      dto.editFlg = toBool(c.getInt(idx));
    }

    idx = c.getColumnIndex("display_count");
    if (idx != -1) {
      dto.displayCount = c.getString(idx);
    }

    idx = c.getColumnIndex("folder_path");
    if (idx != -1) {
      dto.folderPath = c.getString(idx);
    }

    return dto;
  }

  public List<FolderDto> getFolder(int folderId) {
    StringBuffer sqlBuffer = new StringBuffer();
    sqlBuffer.append(" SELECT tf.folder_id AS folder_id ");
    sqlBuffer.append("      , tf.folder_name AS folder_name ");
    sqlBuffer.append("      , tf.disp_order AS disp_order ");
    sqlBuffer.append("      , tf.parent_folder_id AS parent_folder_id ");
    sqlBuffer.append("      , tf.insert_date AS insert_date ");
    sqlBuffer.append("      , tf.update_date AS update_date ");
    // The LEFT OUTER JOIN keeps a folder that has no content. COUNT of the null content_id then
    // gives 0 instead of dropping the row.
    sqlBuffer.append("      , COUNT(rcf.content_id) AS content_count ");
    // displayCount here is the bare count wrapped in parentheses, so 3 links give "( 3 )".
    // getFolderList uses a different format.
    sqlBuffer.append("      , '( ' || COUNT(rcf.content_id) || ' )' AS display_count ");
    sqlBuffer.append("   FROM t_folder AS tf ");
    sqlBuffer.append("  LEFT OUTER  JOIN r_content_folder AS rcf ");
    sqlBuffer.append("     ON tf.folder_id = rcf.folder_id ");
    sqlBuffer.append("  WHERE tf.folder_id = ? ");
    sqlBuffer.append("  GROUP BY tf.folder_id ");
    sqlBuffer.append("  ORDER BY tf.disp_order, tf.folder_name ");

    List<FolderDto> dtoList = rawQueryGetDtoList(sqlBuffer.toString(), new String[]{folderId + ""}, FolderDto.class);

    return dtoList;
  }
  
  /**
   * Lists the children of the given ids, or every folder when folderIds is null or empty. It sets
   * displayCount to "own/subtree": a folder with 2 direct items whose subtree holds 7 links shows
   * "2/7". This costs one extra query per returned folder.
   */
  public List<FolderDto> getFolderList(int[] folderIds) {
    List<FolderDto> dtos = rawQueryGetDtoList(generateGetFolderQuery(folderIds),
        null, FolderDto.class);
    
    int sumChildrenCount;
    for (FolderDto dto : dtos) {
      // The subtree count includes the folder's own links, because its own path also matches.
      sumChildrenCount = getSumChildrenContentCount(dto.folderPath);
      dto.displayCount = dto.contentCount + "/" + sumChildrenCount;
    }
    
    return dtos;
  }
  
  private String generateGetFolderQuery(int[] targetFolderIds) {
    StringBuffer sqlBuffer = new StringBuffer();
    sqlBuffer.append(" SELECT TF.folder_id ");
    sqlBuffer.append("      , TF.parent_folder_id ");
    sqlBuffer.append("      , TF.disp_order ");
    sqlBuffer.append("      , TF.folder_name ");
    sqlBuffer.append("      , TF.folder_path ");
    // The subquery has no row for a folder without content, so the CASE turns the joined NULL into
    // 0.
    sqlBuffer.append("      , CASE WHEN cc.content_count is NULL THEN 0 ");
    sqlBuffer.append("        ELSE cc.content_count ");
    sqlBuffer.append("        END  AS content_count ");
    sqlBuffer.append(" FROM t_folder TF ");
    sqlBuffer.append("     LEFT OUTER JOIN ( ");
    sqlBuffer.append("         SELECT folder_id ");
    sqlBuffer.append("              , count(folder_id) as content_count ");
    sqlBuffer.append("         FROM r_content_folder ");
    sqlBuffer.append("         GROUP BY folder_id ");
    sqlBuffer.append("         ) cc ");
    sqlBuffer.append("     ON cc.folder_id = tf.folder_id ");
    
    // With no ids the WHERE is omitted and every folder is returned. Otherwise only folders whose
    // parent is one of the ids are returned.
    if (targetFolderIds != null && targetFolderIds.length > 0) {
      sqlBuffer.append("                  WHERE parent_folder_id IN ");
      sqlBuffer.append(generateInClause(targetFolderIds));
    }
    
    return sqlBuffer.toString();
  }
  
  /**
   * フォルダパス配下のフォルダに含まれる資料数を返す.
   * @param folderPath
   */
  private int getSumChildrenContentCount(String folderPath) {
    StringBuffer sqlBuffer = new StringBuffer();
    sqlBuffer.append(" SELECT count(tf.folder_id) ");
    sqlBuffer.append(" FROM t_folder tf ");
    sqlBuffer.append("     INNER JOIN r_content_folder rcf ");
    sqlBuffer.append("     ON tf.folder_id = rcf.folder_id ");
    // The two patterns match the path itself and anything below it, but not a sibling that shares
    // a prefix. For "1/3" they match "1/3" and "1/3/5" but not "1/30". Rows come from the inner
    // join, so the result is the number of content-folder links in that subtree.
    sqlBuffer.append(" WHERE (folder_path = ? OR folder_path LIKE ? ");
    sqlBuffer.append(" || '/%') ");

    int result =
        rawQueryGetInt(sqlBuffer.toString(), new String[]{folderPath, folderPath});

    return result;
  }

  public int getFolderMax() {
    // Reads SQLite's AUTOINCREMENT counter for t_folder and adds one, giving the id the counter
    // would assign next. For example, seq 12 gives 13.
    String sql = "select MAX(seq) + 1 AS seq from sqlite_sequence where name=?";
    return rawQueryGetInt(sql, new String[]{"t_folder"});
  }

  public void insertFolder(int folderId, int parentFolderId, String folderName, int sortIdx) {
    StringBuffer sqlBuffer = new StringBuffer();
    sqlBuffer
        .append(" INSERT  INTO t_folder (folder_id, parent_folder_id, folder_name, disp_order, folder_path , insert_date, update_date ) ");
    sqlBuffer.append(" VALUES ( ? ");
    sqlBuffer.append("      , ? ");
    sqlBuffer.append("      , ? ");
    sqlBuffer.append("      , ? ");
    // The scalar subquery builds the path from the parent's stored path plus the new id, so parent
    // path "1/3" and folderId 5 give "1/3/5". If no row has parentFolderId, the subquery yields
    // NULL and so does the path.
    sqlBuffer
        .append("      , ( SELECT folder_path || '/' || ? AS folder_path FROM t_folder WHERE folder_id = ? ) ");// 親フォルダのパスにフォルダIDを結合したものをパスに登録する
    sqlBuffer.append("      , DATETIME('NOW') ");
    sqlBuffer.append("      , DATETIME('NOW') )");
    Logger.v(TAG, "sql=%s", sqlBuffer);

    // Bindings follow the six placeholders in order. folderId and parentFolderId appear twice
    // because the path subquery needs them again.
    insert(sqlBuffer.toString(), new Object[]{folderId, parentFolderId, folderName, sortIdx,
        folderId, parentFolderId});
  }

  public void updateFolder(int folderId, int parentFolderId, String folderName) {
    StringBuffer sqlBuffer = new StringBuffer();
    sqlBuffer.append(" UPDATE t_folder ");
    sqlBuffer.append("    SET folder_name = ? ");
    sqlBuffer.append("      , parent_folder_id = ? ");
    // disp_order becomes one more than the new parent's disp_order, so this call also changes the
    // folder's order.
    sqlBuffer
        .append("      , disp_order = ( SELECT disp_order + 1 AS disp_order FROM t_folder WHERE folder_id = ? ) ");
    // Only this row's path is recomputed from the new parent. Paths of folders beneath it still
    // hold the old prefix, and updateFolderMove rewrites those.
    sqlBuffer
        .append("      , folder_path = ( SELECT folder_path || '/' || ? AS folder_path FROM t_folder WHERE folder_id = ? )");
    sqlBuffer.append("  WHERE folder_id = ? ");

    Logger.v(TAG, "sql=%s", sqlBuffer);
    // The binding order is name, parent, parent (disp_order subquery), folderId (path suffix),
    // parent (path subquery), folderId (WHERE).
    update(sqlBuffer.toString(), new Object[]{folderName, parentFolderId, parentFolderId, folderId,
        parentFolderId, folderId});
  }

  /**
   * フォルダーを移動した際に使用。
   * @param folderId
   * @param beforeFolderPath
   */
  public void updateFolderMove(int folderId, String beforeFolderPath) {
    StringBuffer sqlBuffer = new StringBuffer();
    sqlBuffer.append(" UPDATE t_folder ");
    sqlBuffer
        .append("    SET  disp_order = ( SELECT disp_order + 1 AS disp_order FROM t_folder WHERE folder_id = ? ) ");
    // replace() swaps the old path for folderId's currently stored path, so folderId's row must
    // already hold its new path, for example after updateFolder. Moving "1/3" to "2/3" then turns
    // descendant "1/3/5" into "2/3/5".
    sqlBuffer
        .append("      , folder_path = replace(folder_path, ? , ( SELECT folder_path  AS folder_path FROM t_folder WHERE folder_id = ? ))");
    // Uses the same self-or-descendant match as getSumChildrenContentCount, keyed on the old path.
    sqlBuffer.append("  WHERE (folder_path = ? OR folder_path like ? || '/%') ");

    update(sqlBuffer.toString(), new Object[]{folderId, beforeFolderPath, folderId,
        beforeFolderPath, beforeFolderPath});
  }

  public void deleteFolder(int folderId) {
    // Removes only this folder's row. Links in r_content_folder and the rows of its child folders
    // are not touched here.
    delete("t_folder", "folder_id=?", new String[]{folderId + ""});
  }

  public String getFolderPath(int folderId) {
    String sql = "select folder_path from t_folder where folder_id=?";
    return rawQueryGetString(sql, new String[]{folderId + ""});
  }

  /**
   * フォルダIDからフォルダ情報を取得
   * 
   * @param folderId フォルダID
   * @return フォルダ情報
   */
  public FolderDto getFolderInfo(int folderId) {
    String sql = "select * from t_folder where folder_id = " + folderId;
    FolderDto dto = rawQueryGetDto(sql, null, FolderDto.class);

    return dto;
  }

  /**
   * 同じ階層にあるフォルダリストを取得する<br>
   * 
   * @param folderId
   * @param parentId
   */
  public List<FolderDto> getFolderSpareList(int folderId, int parentId) {
    // UNION returns the folder itself plus every folder whose parent is parentId, merging
    // identical rows. When parentId is the folder's own parent, the folder appears once among its
    // siblings.
    String sql = "select * from t_folder tf where (tf.folder_id =  ?) UNION select * from t_folder tf where (tf.parent_folder_id =  ?)";
    List<FolderDto> dtoList =
        rawQueryGetDtoList(sql, new String[]{folderId + "", parentId + ""}, FolderDto.class);

    return dtoList;
  }

  /**
   * 指定した親フォルダを持つフォルダがあるかを判定する
   * 
   * @param parentId
   */
  public boolean isExistParent(int parentId) {
    String sql = "select * from t_folder where parent_folder_id = " + parentId;
    int count = rawQueryGetInt(sql, null);
    return (count > 0);
  }
}
