/*
 * Reads and writes t_project rows as ProjectDto, joining r_project_content wherever a project's
 * linked content id is needed. convert fills every field whose column appears in the result. That
 * lets one mapper serve plain t_project selects, joins that add rpc.content_id, and the search
 * query, whose computed report_period and report_count columns exist only there. The single-flag
 * updates read the whole project, change one field and write all columns back through update.
 * delete removes a project's content links along with the project, and deleteAll also empties the
 * task, report, push message and worker group tables.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.Date;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.dto.ProjectDto;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.StringUtil;

/**
 * プロジェクトデータを操作するDao<br />
 * 1レコードの詳細情報を取得して返す
 */
public class ProjectDao extends AbstractDao {

    private static final String TAG = "ProjectDao";

    /** {@inheritDoc} */
    @Override
    protected ProjectDto convert(Cursor cursor) {
        // データセット
        ProjectDto dto = new ProjectDto();
        int colIndex;
        // A column missing from the cursor (index -1) leaves its field at the default; this is how
        // the narrower queries here share one mapper.
        colIndex = cursor.getColumnIndex("project_id");
        if (colIndex != -1) {
            dto.projectId = cursor.getLong(colIndex);
        }
        colIndex = cursor.getColumnIndex("project_name");
        if (colIndex != -1) {
            dto.projectName = cursor.getString(colIndex);
        }
        colIndex = cursor.getColumnIndex("project_descriptions");
        if (colIndex != -1) {
            dto.projectDescriptions = cursor.getString(colIndex);
        }
        colIndex = cursor.getColumnIndex("project_start_date");
        if (colIndex != -1) {
            // Start and end dates are date-only "yyyy-MM-dd" text read as UTC, while
            // last_edit_date below also carries a time of day.
            dto.projectStartDate = DateTimeUtil.toDate(cursor.getString(colIndex), "UTC", "yyyy-MM-dd");
        }
        colIndex = cursor.getColumnIndex("project_end_date");
        if (colIndex != -1) {
            dto.projectEndDate = DateTimeUtil.toDate(cursor.getString(colIndex), "UTC", "yyyy-MM-dd");
        }
        colIndex = cursor.getColumnIndex("project_type");
        if (colIndex != -1) {
            dto.projectType = cursor.getInt(colIndex);
        }
        colIndex = cursor.getColumnIndex("last_edit_date");
        if (colIndex != -1) {
            dto.lastEditDate = DateTimeUtil.toDate(cursor.getString(colIndex), "UTC","yyyy-MM-dd HH:mm:ss");
        }
        colIndex = cursor.getColumnIndex("edit_lock_flg");
        if (colIndex != -1) {
            dto.editLockFlg = toBool(cursor.getInt(colIndex));
        }
        colIndex = cursor.getColumnIndex("need_sync_flg");
        if (colIndex != -1) {
            dto.needSyncFlg = toBool(cursor.getInt(colIndex));
        }
        colIndex = cursor.getColumnIndex("content_id");
        if (colIndex != -1) {
            // A stored 0 becomes null, so callers see no content for both a zero id and an absent
            // one; the column is read twice.
            dto.contentId = cursor.getLong(colIndex) == 0 ? null : cursor.getLong(colIndex);
        }
        colIndex = cursor.getColumnIndex("content_creating_flg");
        if (colIndex != -1) {
            dto.contentCreatingFlg = toBool(cursor.getInt(colIndex));
        }
        colIndex = cursor.getColumnIndex("report_update_type");
        if (colIndex != -1) {
            dto.reportUpdateType = cursor.getInt(colIndex);
        }
        colIndex = cursor.getColumnIndex("project_report_type");
        if (colIndex != -1) {
            dto.projectReportType = cursor.getInt(colIndex);
        }
        colIndex = cursor.getColumnIndex("report_cycle");
        if (colIndex != -1) {
            dto.reportCycle = cursor.getInt(colIndex);
        }
        colIndex = cursor.getColumnIndex("enable_report_update");
        if (colIndex != -1) {
            dto.enableReportUpdate = cursor.getInt(colIndex);
        }
        colIndex = cursor.getColumnIndex("report_period");
        if (colIndex != -1) {
            // Neither report_period nor report_count is written by insert or update here;
            // generateGetProjectQuery computes both columns.
            dto.reportPeriod = cursor.getString(colIndex);
        }
        colIndex = cursor.getColumnIndex("report_count");
        if (colIndex != -1) {
            dto.reportCount = cursor.getInt(colIndex);
        }

        return dto;
    }

    /**
     * 全てのプロジェクトデータを参照する
     * 
     * @return List 複数のProjectDto のリスト
     */
    public List<ProjectDto> getAllProject() {
        // The left join keeps projects that have no link, and a project with several links of any
        // flag appears once per link.
        String sql = "select tp.*, rpc.content_id from t_project AS tp left outer join r_project_content AS rpc on tp.project_id = rpc.project_id";
        return rawQueryGetDtoList(sql, null, ProjectDto.class);
    }

    /**
     * 最新のプロジェクトデータを参照する
     * @return List 複数のProjectDto のリスト
     */
    public List<ProjectDto> getLatestProjects() {
        // The current time is formatted as GMT text and compared as a string with
        // project_start_date. Only projects that have already started are returned, newest start
        // first. A date-only start value that is a prefix of the current timestamp sorts before
        // it, so a project counts as started on its start day.
        Date now = DateTimeUtil.getCurrentDate();
        String nowDate = DateTimeUtil.toStringInTimeZone(now, "yyyy-MM-dd HH:mm:ss","GMT");
        return rawQueryGetDtoList("select * from t_project where project_start_date <= ? order by project_start_date DESC ", new String[]
                {nowDate}, ProjectDto.class);
    }

    /**
     * プロジェクトIDに従うプロジェクトデータを参照する
     *
     * @param projectId プロジェクトID
     * @return ProjectDto データ。参照できない場合はnull。
     */
    public ProjectDto getProject(long projectId) {
        // sql文を設定
        // プロジェクトの情報を取得するSQL文
        StringBuffer sql = new StringBuffer();
        sql.append("    SELECT * ");
        sql.append("    FROM t_project ");
        sql.append("    WHERE project_id = ?");
        String[] param = new String[]{projectId + ""};

        // This is a plain t_project select with no content_id in the result, so convert leaves
        // contentId unset.
        return rawQueryGetDto(sql.toString(), param, ProjectDto.class);
    }

    /**
     * プロジェクトとメインコンテントを結合して参照する
     *
     * @param projectId プロジェクトID
     * @return ProjectDto データ。参照できない場合はnull。
     */
    public ProjectDto getProjectJoinContent(long projectId) {
        StringBuffer sql = new StringBuffer();
        sql.append("    SELECT * ");
        sql.append("    FROM t_project AS tp ");
        sql.append("    LEFT OUTER JOIN r_project_content AS rpc ");
        sql.append("    ON tp.project_id = rpc.project_id ");
        sql.append("    AND rpc.project_content_flg = 1 ");
        // The flag 1 condition sits in the join rather than the where clause, so a project without
        // a main-content link is still returned, just without a content_id.
        sql.append("    WHERE tp.project_id = ?");
        String[] param = new String[]{projectId + ""};

        return rawQueryGetDto(sql.toString(), param, ProjectDto.class);
    }

    /**
     * プロジェクトIDに従うレコードの参照
     * 
     * @param projectId プロジェクトID
     * @return ProjectDto
     */
    public ProjectDto getProjectForContentId(long projectId) {
        StringBuffer sql = new StringBuffer();
        sql.append("    SELECT * ");
        sql.append("    FROM t_project AS tp ");
        sql.append("    LEFT OUTER JOIN r_project_content AS rpc ");
        sql.append("    ON tp.project_id = rpc.project_id ");
        sql.append("    AND rpc.project_content_flg = 1 ");
        sql.append("    WHERE tp.project_id = ?");
        String[] param = new String[]{projectId + ""};

        // This runs the same query as getProjectJoinContent, selecting by project id.
        return rawQueryGetDto(sql.toString(), param, ProjectDto.class);
    }

    /**
     * プロジェクト情報の同期フラグを更新する
     *
     * @param projectId プロジェクトID
     * @param needSyncFlg サーバ同期フラグ
     * @return 更新処理に成功したかどうか
     */
    public boolean updateNeedSyncFlg(long projectId, boolean needSyncFlg) {
        // update writes every column, so the whole joined record is read first and only
        // needSyncFlg is changed before it is written back.
        ProjectDto project = getProjectJoinContent(projectId);
        if (project != null) {
            project.needSyncFlg = needSyncFlg;
            return update(project);
        }
        // false means no project had this id; otherwise the result is update's row-count check.
        return false;
    }

    /**
     * プロジェクトを挿入する
     *
     * @param dto 1レコードのProjectDto
     */
    public void insert(ProjectDto dto) {
        // Bind values come from getInsertValues and must follow this fourteen-column order;
        // report_period and report_count are not among the columns written.
        insert("insert into t_project (project_id, project_name, project_descriptions, project_start_date, " +
                "project_end_date, project_type, last_edit_date, content_creating_flg, edit_lock_flg, need_sync_flg, report_update_type, project_report_type, report_cycle, enable_report_update) " +
                "values (?,?,?,?,?,?,?,?,?,?,?,?, ?, ?)", dto.getInsertValues());
    }

    /**
     * プロジェクトを更新する
     *
     * @param dto 1レコードのProjectDto
     * @return 処理に成功したかどうか
     */
    public boolean update(final ProjectDto dto) {
        // getUpdateValues must hold the thirteen set values in this order, followed by project_id
        // for the where clause.
        long result = update("update t_project set project_name=?, project_descriptions=?, project_start_date=?, project_end_date=?, " +
                        "project_type=?, last_edit_date=?, content_creating_flg=?, edit_lock_flg=?, need_sync_flg=?, " +
                        "report_update_type=?, project_report_type=?, report_cycle=?, enable_report_update=? where project_id=?",
                dto.getUpdateValues());

        return result > 0;
    }

    /**
     * プロジェクトを削除する
     *
     * @param dto ProjectDto
     */
    public void delete(ProjectDto dto) {
        // プロジェクトとコンテントの関連を削除
        delete("r_project_content", "project_id=?", dto.getKeyValues());
        // DBの削除
        delete("t_project", "project_id=?", dto.getKeyValues());
    }

    /**
     * 全ての使用されているプロジェクトを削除する
     */
    public void deleteAll() {
        // Links in r_project_content are removed before t_project, in the same order delete uses
        // for a single project.
        delete("t_push_message", null, null);
        delete("r_project_content", null, null);
        delete("t_project", null, null);
        delete("t_task", null, null);
        delete("t_task_directions", null, null);
        delete("t_task_directions_items", null, null);
        delete("t_task_report", null, null);
        delete("t_task_report_send", null, null);
        delete("t_task_report_items", null, null);
        delete("t_inspect_task_report", null, null);
        delete("m_worker_group", null, null);
    }

    /**
     * 複数のプロジェクトデータを参照する
     * @param startDate プロジェクト投入開始
     * @param endDate プロジェクト投入終了
     * @param projectName プロジェクト名
     * @param reportType 報告書の種類
     * @return プロジェクトリスト
     */
    public List<ProjectDto> getProjects(String projectName, String endDate, String startDate, int reportType) {
        // The arguments are passed in the order name, end, start, type, which differs from the
        // javadoc order; the query carries its values inline, so no bind arguments are given.
        String sql = generateGetProjectQuery(projectName, endDate, startDate, reportType);
        List<ProjectDto> list = rawQueryGetDtoList(sql, null, ProjectDto.class);
        return list;
    }

    /**
     * Generate Query
     *
     * @param startDate プロジェクト投入開始
     * @param endDate プロジェクト投入終了
     * @param projectName プロジェクト名
     * @param reportType 報告書の種類
     * @return sql
     */
    private String generateGetProjectQuery(String projectName, String endDate, String startDate, int reportType) {
        // The current time as UTC text is the cutoff that decides which report windows are still
        // open in the report_period subquery.
        String currentDate = DateTimeUtil.toStringInTimeZone(new Date(), "yyyy-MM-dd HH:mm:ss", "UTC");

        StringBuffer sql = new StringBuffer();
        sql.append("    SELECT tp.project_id, ");
        sql.append("        tp.project_name, ");
        sql.append("        tp.project_type, ");
        sql.append("        tp.project_descriptions, ");
        sql.append("        tp.project_start_date, ");
        sql.append("        tp.project_end_date, ");
        sql.append("        tp.last_edit_date, ");
        sql.append("        tp.edit_lock_flg, ");
        sql.append("        tp.need_sync_flg, ");
        sql.append("        tp.content_creating_flg, ");
        sql.append("        tp.report_update_type, ");
        sql.append("        tp.project_report_type, ");
        sql.append("        tp.report_cycle, ");
        sql.append("        tp.enable_report_update, ");
        // For project_report_type 1, report_period is the earliest-starting report window of the
        // project's non-deleted tasks that has not yet ended, shown in local time as "start ~
        // end". Other types get an empty string, and a type 1 project with no open window yields
        // SQL NULL.
        sql.append("        CASE ");
        sql.append("            WHEN project_report_type = 1 THEN ( ");
        sql.append("                SELECT strftime('%Y/%m/%d %H:%M', datetime(ti.report_start_date, 'localtime')) || ' ~ ' || strftime('%Y/%m/%d %H:%M', datetime(ti.report_end_date, 'localtime')) ");
        sql.append("                FROM t_task tt ");
        sql.append("                    INNER JOIN t_inspect_task_report ti ");
        sql.append("                    ON tt.task_key = ti.task_key ");
        sql.append("                    AND tt.del_flg = 0 ");
        sql.append("                    AND datetime(ti.report_end_date) >= datetime('" + currentDate + "') ");
        sql.append("                WHERE tt.project_id = tp.project_id ");
        sql.append("                ORDER BY ti.report_start_date ASC LIMIT 1 ) ");
        sql.append("            ELSE '' ");
        sql.append("        END AS report_period, ");
        sql.append("        CASE ");
        sql.append("            WHEN project_report_type = 1 THEN ( ");
        // report_count counts the inspect reports of a single task of the project, the one the
        // inner LIMIT 1 picks, across all periods; other types get 0.
        sql.append("                SELECT count(*) ");
        sql.append("                FROM t_inspect_task_report ");
        sql.append("                WHERE task_key = (SELECT task_key FROM t_task WHERE project_id = tp.project_id LIMIT 1) ) ");
        sql.append("            ELSE 0 ");
        sql.append("        END AS report_count, ");
        sql.append("        rpc.content_id ");
        sql.append("        FROM t_project AS tp ");
        sql.append("        LEFT OUTER JOIN r_project_content AS rpc ");
        sql.append("        ON tp.project_id = rpc.project_id ");
        // Only the flag 1 link is joined, so content_id is the main content or NULL.
        sql.append("        AND rpc.project_content_flg = 1 ");

        // This condition gives each optional filter below a where clause to which it appends its
        // own AND.
        sql.append("        WHERE tp.project_id IS NOT NULL ");

        // GLOB with * on both sides matches the name anywhere and, unlike LIKE, is case-sensitive;
        // any *, ? or [ in the input also acts as a wildcard.
        if (!StringUtil.isNullOrEmpty(projectName)) {
            // シングルクォートをエスケープしてSQL文字列リテラルに埋め込む
            sql.append("    AND tp.project_name GLOB '*" + projectName.replace("'", "''") + "*'");
        }

        if (!StringUtil.isNullOrEmpty(endDate)) {
            // The input is parsed and formatted again into yyyy-MM-dd before the string
            // comparison; a project passes when it ends on or after that day.
            Date date = DateTimeUtil.toDate(endDate, "UTC", "yyyy-MM-dd");
            endDate = DateTimeUtil.toString(date, "yyyy-MM-dd");
            sql.append("    AND tp.project_end_date >= '" + endDate + "'");
        }
        if (!StringUtil.isNullOrEmpty(startDate)) {
            // A project passes when it starts on or before this day. With both filters set, say
            // the end filter at day 10 and the start filter at day 20, a project running from day
            // 15 to day 30 overlaps and is kept.
            Date date = DateTimeUtil.toDate(startDate, "UTC", "yyyy-MM-dd");
            startDate = DateTimeUtil.toString(date, "yyyy-MM-dd");
            sql.append("    AND tp.project_start_date <= '" + startDate + "'");
        }

        // A negative reportType such as -1 turns the type filter off; zero and above must match
        // exactly.
        if (reportType > -1) {
            sql.append("    AND tp.project_report_type = " + reportType);
        }

        // Projects with a higher project_report_type come first, and the newest start, then the
        // highest id, break ties.
        sql.append("        ORDER BY tp.project_report_type DESC, tp.project_start_date DESC, tp.project_id DESC");
        Logger.v(TAG, "sql=%s", sql);

        return sql.toString();
    }

    /**
     * クリエイティングフラグを更新する
     *
     * @param projectId
     */
    public boolean updateContentCreatingFlg(long projectId, boolean value) {
        // The plain read leaves contentId unset, which does no harm because update does not write
        // content_id.
        ProjectDto project = getProject(projectId);
        if (project != null) {
            project.contentCreatingFlg = value;
            return update(project);
        }
        // false means the project was not found; otherwise the result is update's row-count check.
        return false;
    }
}
