/*
 * DAO type for t_content_resource, with no members beyond its package-private constructor.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

/**
 * コンテンツリソース（t_content_resource）のDAO。行の削除は ContentDao.deleteContent が行う。
 */
public class ContentResourceDao extends AbstractDao {

	ContentResourceDao() {
	}
}
