/*
 * Links content to categories by writing and deleting rows in r_content_category, keyed by the
 * category relation id.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

/**
 * コンテンツとカテゴリの関連（r_content_category）のDAO
 */
public class ContentCategoryDao extends AbstractDao {

	ContentCategoryDao() {
	}

	/**
	 * コンテンツを、指定したカテゴリIDを持つ全てのカテゴリ行（category_relation_id）に関連付ける。
	 */
	public void insertContentCategory(int categoryId, long contentId) {
		// When no m_category row has the id, nothing is inserted; pairs that conflict with a
		// constraint are skipped instead of failing.
		insert("insert or ignore into r_content_category (content_id, category_relation_id) "
				+ "select ?, category_relation_id from m_category where category_id = ?", new Object[]{contentId, categoryId});
	}

	public void deleteContentCategory(long contentId) {
		delete("r_content_category", "content_id=?", new String[]{contentId + ""});
	}
}
