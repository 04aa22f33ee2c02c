/*
 * Links content to groups by writing and deleting rows in r_content_group, keyed by the group
 * relation id.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

/**
 * コンテンツとグループの関連（r_content_group）のDAO
 */
public class ContentGroupDao extends AbstractDao {

	ContentGroupDao() {
	}

	/**
	 * コンテンツを、指定したグループIDを持つ全てのグループ行（group_relation_id）に関連付ける。
	 */
	public void insertContentGroup(int groupId, long contentId) {
		// When no m_group row has the id, nothing is inserted; pairs that conflict with a
		// constraint are skipped instead of failing.
		insert("insert or ignore into r_content_group (content_id, group_relation_id) "
				+ "select ?, group_relation_id from m_group where group_id = ?", new Object[]{contentId, groupId});
	}

	public void deleteContentGroup(long contentId) {
		delete("r_content_group", "content_id=?", new String[]{contentId + ""});
	}
}
