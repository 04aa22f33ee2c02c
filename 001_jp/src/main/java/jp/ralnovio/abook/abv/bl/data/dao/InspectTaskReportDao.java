/*
 * Persists inspection report records in t_inspect_task_report, where one record is identified by
 * the triple task_key, task_report_id and report_start_date. Dates are stored as UTC text. Lookups
 * wrap both sides in SQLite datetime() so that equal times written differently still compare
 * equal, and they add the 'utc' modifier when the caller passes local time. Project-level queries
 * join t_task on task_key to filter by project_id, and most of them also skip tasks with del_flg
 * set. Flags such as data_send_flag are stored as integers and turned into booleans by convert.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.InspectTaskReportDto;
import jp.ralnovio.adf.util.DateTimeUtil;

public class InspectTaskReportDao extends AbstractDao {

  private final static String TAG = "InspectTaskReportDao";

  @Override
  public InspectTaskReportDto convert(Cursor c) {
    InspectTaskReportDto dto = new InspectTaskReportDto();

    int idx = c.getColumnIndex("task_key");
    if (idx != -1) {
      dto.taskKey = c.getString(idx);
    }

    idx = c.getColumnIndex("task_report_id");
    if (idx != -1) {
      dto.taskReportId = c.getInt(idx);
    }

    idx = c.getColumnIndex("task_report_info_id");
    if (idx != -1) {
      dto.taskReportInfoId = c.getInt(idx);
    }

    idx = c.getColumnIndex("report_start_date");
    if (idx != -1) {
      String dateText = c.getString(idx);
      dto.reportStartDate = DateTimeUtil.toDate(dateText, "UTC", "yyyy-MM-dd HH:mm:ss");
    }

    idx = c.getColumnIndex("report_end_date");
    if (idx != -1) {
      String dateText = c.getString(idx);
      dto.reportEndDate = DateTimeUtil.toDate(dateText, "UTC", "yyyy-MM-dd HH:mm:ss");
    }

    idx = c.getColumnIndex("attached_file_name");
    if (idx != -1) {
      dto.attachedFileName = c.getString(idx);
    }

    idx = c.getColumnIndex("local_attached_file_name");
    if (idx != -1) {
      dto.localAttachedFileName = c.getString(idx);
    }

    idx = c.getColumnIndex("json_data");
    if (idx != -1) {
      dto.jsonData = c.getString(idx);
    }

    idx = c.getColumnIndex("data_send_flag");
    if (idx != -1) {
      dto.dataSendFlag = toBool(c.getInt(idx));
    }

    idx = c.getColumnIndex("attached_file_send_flag");
    if (idx != -1) {
      dto.attachedFileSendFlag = toBool(c.getInt(idx));
    }

    idx = c.getColumnIndex("reported_flag");
    if (idx != -1) {
      dto.reportedFlag = toBool(c.getInt(idx));
    }
    
    return dto;
  }

  public void insert(InspectTaskReportDto dto) {
    String sql =
        "insert into t_inspect_task_report (task_key, task_report_id, task_report_info_id, report_start_date, report_end_date, attached_file_name, local_attached_file_name, json_data, data_send_flag, attached_file_send_flag, reported_flag) values (?,?,?,?,?,?,?,?,?,?,?)";

    // The binding order comes from getInsertValues and must match the eleven columns listed.
    insert(sql, dto.getInsertValues());
  }

  /**
   * 現在登録されている報告書データと引数の一致するデータを更新
   * @param dto 報告書データ
   * @param isCompleteTask 報告済みフラグも更新するかのフラグ
   */
  public boolean update(InspectTaskReportDto dto, boolean isCompleteTask) {
    boolean result = false;
    long row = 0;
    // reportedFlag is set on the passed DTO before getUpdateValues is called so that the bound
    // value is true. The caller's DTO keeps this change.
    if (isCompleteTask) {
      dto.reportedFlag = true;
      
      // 報告済みフラグを更新
      String sql =
          "update t_inspect_task_report set report_end_date=?, attached_file_name=?, " +
          "local_attached_file_name=?, json_data=?, data_send_flag=?, attached_file_send_flag=?, " +
          "reported_flag=? where task_key=? and task_report_id=? and datetime(report_start_date)=datetime(?)";
      // getUpdateValues must yield the seven SET values followed by the three key values, in
      // placeholder order.
      row = update(sql, dto.getUpdateValues());
    } else {
      // 報告済みフラグは更新しない
      String sql =
          "update t_inspect_task_report set report_end_date=?, attached_file_name=?, " +
          "local_attached_file_name=?, json_data=?, data_send_flag=?, attached_file_send_flag=? " +
          "where task_key=? and task_report_id=? and datetime(report_start_date)=datetime(?)";
      // This array is built by hand because this statement has one placeholder fewer, leaving
      // reported_flag as it is stored.
      Object[] obj = {dto.reportEndDate, dto.attachedFileName, dto.localAttachedFileName, 
          dto.jsonData, dto.dataSendFlag, dto.attachedFileSendFlag, dto.taskKey,
          dto.taskReportId, dto.reportStartDate};
      
      row = update(sql, obj);
    }
    
    // Returns true only when at least one row matched the key triple. No match leaves result false
    // without an error.
    if (row > 0) {
      result = true;
    }
    
    return result;
  }

  public void delete(InspectTaskReportDto dto) {
    // reportStartDate is formatted without a zone and passed through datetime(?, 'utc'). SQLite
    // reads it as local time and converts it to UTC before comparing it with the stored value.
    delete("t_inspect_task_report",
        "task_key=? and task_report_id=? and datetime(report_start_date)=datetime(?, 'utc')",
        new String[]{dto.taskKey, dto.taskReportId + "",
            DateTimeUtil.toString(dto.reportStartDate, "yyyy-MM-dd HH:mm:ss")});
  }
  
  /**
   * 最後に作成された報告書データを取得
   * @param projectId 案件ID
   * @return 報告書データ
   */
  public InspectTaskReportDto getLastInspectTaskReportData(long projectId) {
  
    // Picks the project's report with the latest report_start_date across all of its tasks.
    // Deleted tasks are not excluded here.
    StringBuilder sql = new StringBuilder();
    sql.append(" select tr.* ");
    sql.append(" from t_inspect_task_report tr ");
    sql.append(" inner join ");
    sql.append("     t_task tt ");
    sql.append("         ON tr.task_key == tt.task_key");
    sql.append("     WHERE tt.project_id = ? ORDER BY tr.report_start_date DESC LIMIT 1");
    
    List<InspectTaskReportDto> list = rawQueryGetDtoList(sql.toString(),
        new String[]{projectId + ""}, InspectTaskReportDto.class);
    
    // When the project has no report, a new DTO with taskReportId 0 is returned instead of null,
    // so callers can read the id without a null check.
    if (list != null && list.size() > 0) {
      return list.get(0);
    } else {
      // どれも報告データがない場合の処理
      InspectTaskReportDto dto = new InspectTaskReportDto();
      dto.taskReportId = 0;

      return dto;
    }
  }
  
  public InspectTaskReportDto getInspectTaskReport(String taskKey, int taskReportId, String reportStartDate) {
    // reportStartDate is compared as given, so it must already be UTC. getInspectTaskReportUtc is
    // the variant for local-time input.
    String sql = "select * from t_inspect_task_report where task_key=? and task_report_id=? and datetime(report_start_date)=datetime(?)";
    InspectTaskReportDto dto = rawQueryGetDto(sql, new String[]{taskKey, taskReportId + "", reportStartDate}, InspectTaskReportDto.class);

    return dto;
  }
  
  /**
   * タスクキー、報告ID、報告開始日から、UTCに変換し、同じ日時をさがしてくる
   * 
   * @param taskKey
   * @param taskReportId
   * @param reportStartDate
   */
  public InspectTaskReportDto getInspectTaskReportUtc(String taskKey, int taskReportId, String reportStartDate) {
    // The 'utc' modifier converts the caller's local-time text to UTC before matching it against
    // the stored UTC value.
    String sql = "select * from t_inspect_task_report where task_key=? and task_report_id=? and datetime(report_start_date)=datetime(?, 'utc')";
    InspectTaskReportDto dto = rawQueryGetDto(sql, new String[]{taskKey, taskReportId + "", reportStartDate}, InspectTaskReportDto.class);

    return dto;
  }
  
  public List<InspectTaskReportDto> selectInspectTaskReportByTaskKey(String taskKey) {
    String sql = "select * from t_inspect_task_report where task_key=?";
    List<InspectTaskReportDto> dtoList = rawQueryGetDtoList(sql, new String[]{taskKey}, InspectTaskReportDto.class);

    return dtoList;
  }
  
  public List<InspectTaskReportDto> selectInspectTaskReport(String taskKey, int taskReportId, String reportStartDate) {
    String sql = "select * from t_inspect_task_report where task_key=? and task_report_id=? and datetime(report_start_date)=datetime(?)";
    // Uses the same key triple as getInspectTaskReport but returns every match as a list.
    List<InspectTaskReportDto> dtoList = rawQueryGetDtoList(sql, new String[]{taskKey, "" + taskReportId, reportStartDate}, InspectTaskReportDto.class);

    return dtoList;
  }
  
  /**
   * 指定した案件IDの帳票データをDBから取得
   * ※帳票データが生成されているタスクだけ対象
   * 
   * @param projectId
   */
  public List<InspectTaskReportDto> getInspectTaskReportByProjectId(Long projectId) {
    StringBuilder sql = new StringBuilder();
    sql.append(" select tr.* ");
    sql.append(" from t_inspect_task_report tr ");
    sql.append(" inner join ");
    sql.append("     t_task tt ");
    sql.append("         ON tt.task_key == tr.task_key ");
    // Reports of tasks with del_flg set are left out. Results are ordered by report id and then by
    // start time.
    sql.append("         WHERE tt.del_flg = 0");
    sql.append("         AND tt.project_id = ?");
    sql.append("         ORDER BY task_report_id ASC, report_start_date ASC");
    
    
    List<InspectTaskReportDto> dtoList = rawQueryGetDtoList(sql.toString(),
        new String[]{projectId + ""}, InspectTaskReportDto.class);
    
    return dtoList;
  }

  /**
   * 指定した案件IDの送信データを取得
   * 
   * @param projectId 案件ID
   * @return 送信データ
   */
  public List<InspectTaskReportDto> getSendableInspectTaskReportData(long projectId){
    StringBuilder sql = new StringBuilder();
    // select * over the join also returns t_task columns. convert picks the report fields by
    // column name.
    sql.append(" select * ");
    sql.append(" from t_inspect_task_report tr ");
    sql.append(" inner join ");
    sql.append("     t_task tt ");
    sql.append("         ON tr.task_key == tt.task_key");
    // Only reports with data_send_flag 1 are returned, and del_flg is not checked here.
    sql.append("     WHERE tr.data_send_flag = 1");
    sql.append("         AND tt.project_id = ?");
    
    List<InspectTaskReportDto> dtoList =
        rawQueryGetDtoList(sql.toString(), new String[]{projectId + ""},
            InspectTaskReportDto.class);

    return dtoList;
  }
  
  /**
   * 指定した案件IDが指定したタスクの送信データを取得
   * 
   * @param projectId 案件ID
   * @param taskKey タスクキー
   * @return 送信データ
   */
  public List<InspectTaskReportDto> getSendableInspectTaskReportData(long projectId,
      String taskKey) {
    StringBuilder sql = new StringBuilder();
    sql.append(" select * ");
    sql.append(" from t_inspect_task_report tr ");
    sql.append(" inner join ");
    sql.append("     t_task tt ");
    sql.append("         ON tr.task_key == tt.task_key");
    sql.append("     WHERE tr.data_send_flag = 1");
    sql.append("         AND tt.project_id = ?");
    // taskKey + "" turns a null key into the text "null", which then acts as an ordinary key
    // value.
    sql.append("         AND tt.task_key = ?");

    List<InspectTaskReportDto> dtoList =
        rawQueryGetDtoList(sql.toString(), new String[]{projectId + "", taskKey + ""},
            InspectTaskReportDto.class);

    return dtoList;
  }
  
  /**
   * 指定した案件IDのタスクに送信データが存在するかを確認
   * 
   * @param projectId
   * @return 送信データがある場合true
   */
  public boolean isExistSendInspectTaskData(Long projectId) {
    // The Long projectId is unboxed for the call, so a null id throws NullPointerException.
    List<InspectTaskReportDto> dtoList = getSendableInspectTaskReportData(projectId);
    return (dtoList.size() > 0);
  }
  
  /**
   * 案件IDに該当する実施期間中のデータリストを返す。
   * @param projectId
   */
  public List<InspectTaskReportDto> getCurrentInspectTaskReportData(long projectId) {
    // The current time is formatted without a zone, and SQLite later reads it as local time
    // through the 'utc' modifier.
    String dateTimeString = DateTimeUtil.toString(DateTimeUtil.getCurrentSqlDate(), "yyyy-MM-dd HH:mm:ss");
	  
    StringBuilder sql = new StringBuilder();
    sql.append(" select tr.* ");
    sql.append(" from t_inspect_task_report tr ");
    sql.append("     inner join t_task tt ON tt.task_key == tr.task_key ");
    sql.append("     WHERE tt.del_flg = 0 ");
    sql.append("         AND tt.project_id = ? ");
    // A report is current when start <= now < end. With now at 10:00, a report running 09:00–12:00
    // is returned, while one ending exactly at 10:00 is not.
    sql.append("         AND datetime(report_start_date) <= datetime(?, 'utc') ");
    sql.append("         AND datetime(report_end_date) > datetime(?, 'utc') ");

    List<InspectTaskReportDto> dtoList =
        rawQueryGetDtoList(sql.toString(), new String[]{projectId + "", dateTimeString, dateTimeString},
            InspectTaskReportDto.class);

    return dtoList;
  }
  
  /**
   * 行う前、行い中、未報告の報告書が存在する場合はtrue
   * @param projectId
   */
  public boolean existsToDoInspectTaskReportData(long projectId) {
    String dateTimeString = DateTimeUtil.toString(DateTimeUtil.getCurrentSqlDate(), "yyyy-MM-dd HH:mm:ss");

    StringBuilder sql = new StringBuilder();
    sql.append(" select count(*) ");
    sql.append(" from t_inspect_task_report tr ");
    sql.append("     inner join t_task tt ON tt.task_key == tr.task_key ");
    sql.append("     WHERE tt.del_flg = 0 ");
    sql.append("         AND tt.project_id = ? ");
    // Only the end date is checked, so reports that have not started count as well as running
    // ones. Unlike getCurrentInspectTaskReportData, an end equal to now still counts.
    sql.append("         AND datetime(report_end_date) >= datetime(?, 'utc') ");

    int rowCount =
        rawQueryGetInt(sql.toString(), new String[]{projectId + "", dateTimeString});

    return rowCount > 0;
  }

  /**
   * タスクキーから帳票履歴をソートされた状態で取得.
   */
  public List<InspectTaskReportDto> geInspectTaskReportByTaskKey(String taskKey) {
    StringBuffer sql = new StringBuffer();
    sql.append(" SELECT * ");
    sql.append(" FROM t_inspect_task_report ");
    sql.append("     WHERE task_key = ? ");
    // There is no t_task join, so reports of deleted tasks are included.
    sql.append("     ORDER BY task_report_id, report_start_date ");
  
    List<InspectTaskReportDto> dtoList =
        rawQueryGetDtoList(sql.toString(), new String[]{taskKey}, InspectTaskReportDto.class);
    
    return dtoList;
  }
  
  /**
   *  指定された帳票のローカルファイル名を取得する
   *  
   * @param taskKey
   * @param taskReportId
   * @param reportStartDate
   */
  public String getInspectTaskReportAttachedFileName(String taskKey, int taskReportId, String reportStartDate) {
    // Returns the local_attached_file_name column, not attached_file_name.
    String sql = "select local_attached_file_name from t_inspect_task_report where task_key=? and task_report_id=? and datetime(report_start_date)=datetime(?)";
    
    String attachedFileName = rawQueryGetString(sql, new String[]{taskKey, taskReportId + "", reportStartDate});
    return attachedFileName;
  }
}
