/*
 * Reads and writes category rows in m_category and moves content links when a category is deleted.
 * The code allows one category id to appear in several rows, each with its own
 * category_relation_id, and the links in r_content_category point at those relation ids.
 * insertCategory stores a path holding only the category's own id, so regenerateCategoryPath has
 * to run afterwards to rebuild full paths from the parent links. convert then derives the level
 * from the stored path.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.CategoryDto;

/**
 * カテゴリ（m_category）のDAO。category_path はルートからのカテゴリIDを"/"で繋いだもの（例 "1/5/9"）。
 */
public class CategoryDao extends AbstractDao {

	CategoryDao() {
	}

	/**
	 * Each column is read only when the cursor has it, so a query that selects fewer columns
	 * leaves the other fields at their defaults.
	 */
	@Override
	protected CategoryDto convert(Cursor cursor) {
		CategoryDto dto = new CategoryDto();

		int idx = cursor.getColumnIndex("category_relation_id");
		if (idx != -1) dto.categoryRelationId = cursor.getInt(idx);

		idx = cursor.getColumnIndex("category_id");
		if (idx != -1) dto.categoryId = cursor.getInt(idx);

		idx = cursor.getColumnIndex("parent_category_id");
		if (idx != -1) dto.parentCategoryId = cursor.getInt(idx);

		idx = cursor.getColumnIndex("category_name");
		if (idx != -1) dto.categoryName = cursor.getString(idx);

		idx = cursor.getColumnIndex("disp_order");
		if (idx != -1) dto.dispOrder = cursor.getShort(idx);

		idx = cursor.getColumnIndex("category_path");
		if (idx != -1) {
			// A null path leaves categoryLevel at its default value.
			dto.categoryPath = cursor.getString(idx);
			// 階層はパスの"/"の数（"1/5/9" は2）
			if (dto.categoryPath != null) {
				dto.categoryLevel = dto.categoryPath.length() - dto.categoryPath.replace("/", "").length();
			}
		}

		return dto;
	}

	public List<CategoryDto> getAllCategories() {
		// Ordering by relation id matters to regenerateCategoryPath, which keeps the first row it
		// sees for each category id.
		return rawQueryGetDtoList("select * from m_category order by category_relation_id", null, CategoryDto.class);
	}

	/**
	 * @return 指定したカテゴリIDのカテゴリ、無い場合null
	 */
	public CategoryDto getCategory(int categoryId) {
		// When a category id has several rows, ordering by relation id puts the lowest one first.
		return rawQueryGetDto("select * from m_category where category_id = ? order by category_relation_id", new String[]{categoryId + ""}, CategoryDto.class);
	}

	/**
	 * 最上位のカテゴリを取得する。
	 */
	public CategoryDto getTopCategoryInfo() {
		// A parent id of 0 marks a top-level category; when there are several, the order by
		// disp_order and then category_id decides which comes first.
		return rawQueryGetDto("select * from m_category where parent_category_id = 0 order by disp_order, category_id", null, CategoryDto.class);
	}

	/**
	 * 指定したカテゴリの子カテゴリを表示順で取得する。0を指定すると最上位のカテゴリ。
	 */
	public List<CategoryDto> getCategoryChildList(int parentCategoryId) {
		return rawQueryGetDtoList("select * from m_category where parent_category_id = ? order by disp_order, category_name",
				new String[]{parentCategoryId + ""}, CategoryDto.class);
	}

	/**
	 * 指定したカテゴリと、同じ親を持つカテゴリ（同じ階層のカテゴリ）を取得する。
	 */
	public List<CategoryDto> getCategorySpareList(int categoryId, int parentCategoryId) {
		// UNION drops duplicate rows, so the given category appears once even though it also
		// matches the parent condition; no ORDER BY is applied.
		return rawQueryGetDtoList("select * from m_category where category_id = ? UNION select * from m_category where parent_category_id = ?",
				new String[]{categoryId + "", parentCategoryId + ""}, CategoryDto.class);
	}

	/**
	 * 指定したカテゴリを親に持つカテゴリがあるかを判定する。
	 */
	public boolean isExistParent(int parentCategoryId) {
		return rawQueryGetInt("select count(*) from m_category where parent_category_id = ?", new String[]{parentCategoryId + ""}) > 0;
	}

	/**
	 * コンテンツが所属するカテゴリを取得する。
	 */
	public List<CategoryDto> getExistContentCategory(long contentId) {
		return rawQueryGetDtoList("select mc.* from m_category mc inner join r_content_category rcc on mc.category_relation_id = rcc.category_relation_id "
				+ "where rcc.content_id = ? order by mc.disp_order, mc.category_name", new String[]{contentId + ""}, CategoryDto.class);
	}

	/**
	 * カテゴリを登録する。パスは regenerateCategoryPath で作り直すまで自身のIDにしておく。
	 */
	public void insertCategory(int categoryId, int parentCategoryId, short dispOrder, String categoryName) {
		CategoryDto dto = new CategoryDto(categoryId, categoryName, dispOrder, parentCategoryId);
		// The new relation id is the current maximum plus one, or 1 for an empty table; for
		// example, with a maximum of 7 the new row gets 8.
		dto.categoryRelationId = rawQueryGetInt("select COALESCE(MAX(category_relation_id) + 1, 1) from m_category", null);
		dto.categoryPath = String.valueOf(categoryId);
		insert("insert into m_category (category_relation_id, category_id, parent_category_id, category_name, disp_order, category_path) values (?,?,?,?,?,?)",
				dto.getInsertValues());
	}

	/**
	 * カテゴリID、旧親カテゴリIDが一致するカテゴリの親、表示順、名前を更新する。
	 */
	public void updateCategory(int categoryId, int parentCategoryId, short dispOrder, String categoryName, int oldParentCategoryId) {
		// The old parent id is part of the match, so only the row under that parent changes; if
		// the parent was already changed, no row matches and nothing is reported.
		update("update m_category set parent_category_id = ?, disp_order = ?, category_name = ? where category_id = ? and parent_category_id = ?",
				new Object[]{parentCategoryId, dispOrder, categoryName, categoryId, oldParentCategoryId});
	}

	/**
	 * 全カテゴリのパスを親子関係から作り直す。
	 */
	public void regenerateCategoryPath() {
		List<CategoryDto> all = getAllCategories();
		// Only the first row per category id is kept, which is the lowest relation id because
		// getAllCategories sorts that way.
		Map<Integer, CategoryDto> byId = new HashMap<Integer, CategoryDto>();
		for (CategoryDto dto : all) {
			if (!byId.containsKey(dto.categoryId)) {
				byId.put(dto.categoryId, dto);
			}
		}
		for (CategoryDto dto : all) {
			// The path starts with the category's own id, and each parent id is prepended. For
			// example, 9 with parent 5 and 5 with parent 1 (whose parent 0 has no row) gives
			// "1/5/9".
			StringBuilder path = new StringBuilder(String.valueOf(dto.categoryId));
			CategoryDto parent = byId.get(dto.parentCategoryId);
			// 親を辿る（循環している場合はカテゴリ数で打ち切る）
			for (int depth = 0; parent != null && depth < all.size(); depth++) {
				path.insert(0, parent.categoryId + "/");
				parent = byId.get(parent.parentCategoryId);
			}
			// Only rows whose stored path differs are written, so a second run with no tree
			// changes updates nothing.
			if (!path.toString().equals(dto.categoryPath)) {
				update("update m_category set category_path = ? where category_relation_id = ?", new Object[]{path.toString(), dto.categoryRelationId});
			}
		}
	}

	/**
	 * カテゴリを削除する。このカテゴリだけに所属していたコンテンツはデフォルトカテゴリに移す。
	 * @param dto 削除するカテゴリ
	 * @param defaultCategoryId デフォルトカテゴリのID
	 */
	public void deleteCategory(CategoryDto dto, int defaultCategoryId) {
		String[] relationId = new String[]{dto.categoryRelationId + ""};
		// When the default category itself is being deleted, no content is moved and its links are
		// simply removed.
		if (dto.categoryId != defaultCategoryId) {
			// For every content linked to this relation and to no other relation, a link is added
			// to each row of the default category. Link pairs that already exist are skipped by
			// "or ignore".
			execSql("insert or ignore into r_content_category (content_id, category_relation_id) "
					+ "select rcc.content_id, mc.category_relation_id from r_content_category rcc, m_category mc "
					+ "where rcc.category_relation_id = ? and mc.category_id = ? "
					+ "and rcc.content_id not in (select content_id from r_content_category where category_relation_id <> ?)",
					new Object[]{dto.categoryRelationId, defaultCategoryId, dto.categoryRelationId});
		}
		// Links are deleted only after the copy above, which needs them to find the contents to
		// move; then the category row itself is removed.
		delete("r_content_category", "category_relation_id = ?", relationId);
		delete("m_category", "category_relation_id = ?", relationId);
	}
}
