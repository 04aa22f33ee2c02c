/*
 * Manages r_project_content, which links projects to contents and uses project_content_flg to
 * split them: flag 1 rows are the ones read as a project's main content, and flag 0 rows are read
 * as related content. Queries return ProjectContentDto rows built by convert.
 * getProjectRelatedContent instead runs its join through the ContentDao fetched in the constructor
 * and gets ContentDto results. insertProjectContent compiles its own statement so that a link is
 * added only when the content exists in t_content.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.common.db.SQLiteStatement;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.ProjectContentDto;

public class ProjectContentDao extends AbstractDao {
    private static final String TAG = "ProjectContentDao";

    /** Dao */
    private ContentDao contentDao = null;

    /** 構築子 */
    ProjectContentDao() {
        super();
        // ContentDao is obtained once here so getProjectRelatedContent can run its t_content join
        // through it and receive ContentDto rows.
        this.contentDao = AbstractDao.getDao(ContentDao.class);
    }

    /**
     * 内容マッチング
     *
     * @param cursor カーサークラス
     * @return ProjectContentDto データ
     */
    @Override
    public ProjectContentDto convert(Cursor cursor) {
        // データセット
        ProjectContentDto dto = new ProjectContentDto();

        int colIndex;

        colIndex = cursor.getColumnIndex("project_id");
        if (colIndex != -1) {
            dto.projectId = cursor.getLong(colIndex);
        }
        colIndex = cursor.getColumnIndex("content_id");
        if (colIndex != -1) {
            dto.contentId = cursor.getLong(colIndex);
        }
        colIndex = cursor.getColumnIndex("project_content_flg");
        if (colIndex != -1) {
            // project_content_flg is stored as an integer; the insert SQL below writes the boolean
            // back as 1 or 0.
            dto.projectContentFlg = toBool(cursor.getInt(colIndex));
        }

        return dto;
    }

    /**
     * プロジェクトコンテントデータを参照する
     *
     * @param projectId プロジェクトID
     * @return List 複数のProjectContentDto のリスト
     */
    public List<ProjectContentDto> getProjectContent(Long projectId) {
        List<ProjectContentDto> list = rawQueryGetDtoList("select * from r_project_content where project_id=?",
                new String[]
                        {projectId + ""
                }, ProjectContentDto.class);
        return list;
    }

    /**
     * プロジェクトメインコンテントデータを参照する
     *
     * @param projectId プロジェクトID
     * @return ProjectContentDto データ。参照できない場合はnull。
     */
    public ProjectContentDto getProjectMainContent(Long projectId) {
        // The flag 1 filter restricts the match to the project's main-content link.
        ProjectContentDto dto = rawQueryGetDto("select * from r_project_content where project_content_flg = 1 AND project_id=?",
                new String[]
                        {projectId + ""
                }, ProjectContentDto.class);
        return dto;
    }

    /**
     * プロジェクト関連データを参照する
     *
     * @param projectId プロジェクトID
     * @return List ContentDto のリスト
     */
    public List<ContentDto> getProjectRelatedContent(Long projectId) {
        // Only flag 0 links are joined, and only t_content columns are selected (tc.*), so each
        // row maps directly to a ContentDto.
        List<ContentDto> dto = contentDao.rawQueryGetDtoList("select tc.* from t_content AS tc inner join r_project_content AS rpc ON tc.content_id = rpc.content_id where rpc.project_content_flg = 0 AND rpc.project_id=?",
                new String[]
                        {
                                projectId + ""
                        }, ContentDto.class);
        return dto;
    }

    /**
     * コンテント上のメインプロジェクト内容を参照する
     *
     * @param contentId コンテンツID
     * @return ProjectContentDto データ。参照できない場合はnull。
     */
    public ProjectContentDto getProjectContentForContentId(Long contentId) {
        ProjectContentDto dto = rawQueryGetDto("select * from r_project_content where project_content_flg = 1 AND content_id=?",
                new String[]
                        {contentId + ""
                }, ProjectContentDto.class);
        return dto;
    }

    /**
     * メインコンテントの有無を確認メインコンテントの有無を確認
     *
     * @param projectId プロジェクトID
     * @return boolean 存在の有無
     */
    public boolean isExistMainProjectContent(Long projectId) {
        // This reads the whole row through getProjectMainContent; a null result means no flag 1
        // link exists for the project.
        return getProjectMainContent(projectId) != null;
    }

    /**
     * プロジェクトコンテントからコンテントID参照する
     *
     * @param projectId プロジェクトID
     * @return List コンテントIDのリスト
     */
    public List<Long> getContentIds(Long projectId) {
        // Returns the ids of every link of the project, whatever its flag.
        return rawQueryGetLongList("select content_id from r_project_content where project_id=?",
                new String[]
                        {projectId + ""
                });
    }

    /**
     * プロジェクトコンテントを挿入する
     *
     * @param dto ProjectContentDto
     */
    public boolean insertProjectContent(ProjectContentDto dto) {
        StringBuffer sql = new StringBuffer();
        // INSERT OR IGNORE drops the row without an error when it breaks a constraint on
        // r_project_content.
        sql.append(" INSERT OR IGNORE INTO r_project_content ");
        // projectId, contentId and the flag are concatenated as literals into the select list,
        // while the join and the where clause use the bound parameters 1 and 2 below. The binding
        // order must therefore stay projectId, then contentId.
        sql.append(" SELECT " + dto.projectId);
        sql.append("      , " + dto.contentId);
        sql.append("      , " + (dto.projectContentFlg ? 1 : 0));
        sql.append("   FROM t_content AS tc ");
        sql.append("   LEFT OUTER JOIN r_project_content AS rpc ");
        sql.append("     ON rpc.project_id = ? ");
        sql.append("    AND rpc.project_content_flg = " + (dto.projectContentFlg ? 1 : 0));
        sql.append("    AND tc.content_id <> rpc.content_id ");
        // The where clause produces a source row only when contentId exists in t_content; a
        // missing content inserts nothing.
        sql.append("  WHERE tc.content_id = ? ");
        // The outer join matches the project's other links with the same flag, and grouping by
        // rpc.project_id folds them back into one row, so at most one link is inserted. For
        // example, project 7 with two other main contents still yields the single row (7,
        // contentId, 1).
        sql.append("  GROUP BY rpc.project_id ");

        Logger.v(TAG, "sql=%s", sql);

        SQLiteStatement stmt = null;
        try {
            stmt = getDatabase().compileStatement(sql.toString());
            stmt.bindLong(1, dto.projectId);
            stmt.bindLong(2, dto.contentId);
            // The returned value counts as success only when it is positive.
            long result = stmt.executeInsert();
            return result > 0;
        } finally {
            // The compiled statement is closed in finally, so it is released even when binding or
            // the insert throws.
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * 使用されているプロジェクトコンテンツをすべて削除する
     */
    public void deleteAll() {
        delete("r_project_content", null, null);
    }

    /**
     * プロジェクトコンテントを削除する
     *
     * @param projectId プロジェクトID
     * @param contentId コンテントID
     */
    public void deleteProjectContent(Long projectId, Long contentId) {
        // Only the link matching both ids is removed; the t_content row itself is not touched.
        delete("r_project_content", "project_id=? and content_id=?", new String[]
                {projectId + "", contentId + ""
                });
    }

}
