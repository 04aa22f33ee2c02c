/*
 * Writes content tags into t_content_tag, one row per pair of content id and tag name.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import jp.ralnovio.abook.abv.bl.dto.ContentTagDto;

/**
 * コンテンツタグ（t_content_tag）のDAO
 */
public class ContentTagDao extends AbstractDao {

	ContentTagDao() {
	}

	/**
	 * タグを登録する。同じコンテンツに同じタグが既にある場合は何もしない。
	 */
	public void insertContentTag(ContentTagDto dto) {
		// Values from getInsertValues must follow the column order content_id, tag_name.
		insert("insert or ignore into t_content_tag (content_id, tag_name) values (?,?)", dto.getInsertValues());
	}
}
