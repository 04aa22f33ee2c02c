/*
 * Row object for a custom log entry tied to a content ID and a reading log ID, carrying an action
 * date and five free-text parameters.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

public class ContentCustomLogDto extends AbstractDto {

	/** 主キー */
	public int content_custom_log_id;
	/** 閲覧履歴ＩＤ */
	public int readingLogId;
	/** 処理日時　*/
	public Date actionDate;
	/** コンテンツＩＤ */
	public long contentId;
	/** パラメータ1 */
	public String param1;
	/** パラメータ2 */
	public String param2;
	/** パラメータ3 */
	public String param3;
	/** パラメータ4 */
	public String param4;
	/** パラメータ5 */
	public String param5;

	@Override
	public Object[] getInsertValues() {
		return new Object[] { content_custom_log_id, readingLogId, actionDate, contentId, param1, param2, param3, param4, param5 };
	}

	@Override
	public Object[] getUpdateValues() {
		// The column values come first, in the same order as the insert array but without the ID;
		// content_custom_log_id comes last, where a positional update places the row key.
		return new Object[] { readingLogId, actionDate, contentId, param1, param2, param3, param4, param5, content_custom_log_id };
	}

	@Override
	public String[] getKeyValues() {
		return new String[] { content_custom_log_id + "" };
	}
}
