/*
 * Maintains the group tree in m_group and the links between content and groups in r_content_group.
 * Each row is keyed by group_relation_id, while group_id and parent_group_id place it in the tree.
 * Lookups by group_id take the row with the lowest group_relation_id, because insertGroup does not
 * stop a group_id from appearing on more than one row. insertGroup builds group_path from the path
 * already stored for the parent, so a parent must be inserted before its children. deleteGroup
 * moves content that would lose its last group into the default group, then removes the group's
 * links and its row.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.GroupDto;

/**
 * グループ（m_group）のDAO。group_path はルートからのグループIDを"/"で繋いだもの（例 "1/5/9"）。
 */
public class GroupDao extends AbstractDao {

	GroupDao() {
	}

	/**
	 * Fills a GroupDto from whichever m_group columns the query returned. The joined query selects
	 * mg.*, so the same mapping applies to it.
	 */
	@Override
	protected GroupDto convert(Cursor cursor) {
		GroupDto dto = new GroupDto();

		int idx = cursor.getColumnIndex("group_relation_id");
		if (idx != -1) dto.groupRelationId = cursor.getInt(idx);

		idx = cursor.getColumnIndex("group_id");
		if (idx != -1) dto.groupId = cursor.getInt(idx);

		idx = cursor.getColumnIndex("parent_group_id");
		if (idx != -1) dto.parentGroupId = cursor.getInt(idx);

		idx = cursor.getColumnIndex("group_level");
		if (idx != -1) dto.groupLevel = cursor.getInt(idx);

		idx = cursor.getColumnIndex("group_name");
		if (idx != -1) dto.groupName = cursor.getString(idx);

		idx = cursor.getColumnIndex("group_path");
		if (idx != -1) dto.groupPath = cursor.getString(idx);

		idx = cursor.getColumnIndex("user_group_flg");
		if (idx != -1) dto.userGroupFlg = toBool(cursor.getInt(idx));

		return dto;
	}

	public List<GroupDto> getAllGroups() {
		// Sorting by group_level first lists the top level first and puts every level before the
		// deeper ones.
		return rawQueryGetDtoList("select * from m_group order by group_level, group_id", null, GroupDto.class);
	}

	/**
	 * @return 指定したグループIDのグループ、無い場合null
	 */
	public GroupDto getGroup(int groupId) {
		return rawQueryGetDto("select * from m_group where group_id = ? order by group_relation_id", new String[]{groupId + ""}, GroupDto.class);
	}

	/**
	 * 最上位（階層0）のグループを取得する。
	 */
	public GroupDto getTopGroupInfo() {
		return rawQueryGetDto("select * from m_group where group_level = 0 order by group_id", null, GroupDto.class);
	}

	/**
	 * 指定したグループの子グループを名前順で取得する。0を指定すると最上位のグループ。
	 */
	public List<GroupDto> getGroupChildList(int parentGroupId) {
		return rawQueryGetDtoList("select * from m_group where parent_group_id = ? order by group_name, group_id", new String[]{parentGroupId + ""}, GroupDto.class);
	}

	/**
	 * 指定したグループと、同じ親を持つグループ（同じ階層のグループ）を取得する。
	 */
	public List<GroupDto> getGroupSpareList(int groupId, int parentGroupId) {
		// UNION drops duplicate rows, so the group appears once even if it also matches the parent
		// condition. No order by is given.
		return rawQueryGetDtoList("select * from m_group where group_id = ? UNION select * from m_group where parent_group_id = ?",
				new String[]{groupId + "", parentGroupId + ""}, GroupDto.class);
	}

	/**
	 * 指定したグループを親に持つグループがあるかを判定する。
	 */
	public boolean isExistParent(int parentGroupId) {
		return rawQueryGetInt("select count(*) from m_group where parent_group_id = ?", new String[]{parentGroupId + ""}) > 0;
	}

	/**
	 * コンテンツが所属するグループを取得する。
	 */
	public List<GroupDto> getExistContentGroup(long contentId) {
		return rawQueryGetDtoList("select mg.* from m_group mg inner join r_content_group rcg on mg.group_relation_id = rcg.group_relation_id "
				+ "where rcg.content_id = ? order by mg.group_level, mg.group_name", new String[]{contentId + ""}, GroupDto.class);
	}

	/**
	 * ユーザが所属するグループを取得する。
	 */
	public List<GroupDto> getUserGroups() {
		return rawQueryGetDtoList("select * from m_group where user_group_flg = 1", null, GroupDto.class);
	}

	/**
	 * ユーザが所属するグループのうち最も下の階層のグループIDを取得する。
	 * @return グループID、所属グループが無い場合-1
	 */
	public int getGroupId() {
		// The deepest level comes first. For example, with user groups at levels 1 and 3 the
		// level-3 group is returned, and a tie goes to the smaller group_id.
		List<Long> ids = rawQueryGetLongList("select group_id from m_group where user_group_flg = 1 order by group_level desc, group_id", null);
		return ids.isEmpty() ? -1 : ids.get(0).intValue();
	}

	/**
	 * グループを登録する。パスは親グループのパスの後ろに自身のIDを付けたもの。
	 */
	public void insertGroup(int groupId, int parentGroupId, String groupName, int groupLevel, boolean userGroupFlg) {
		GroupDto dto = new GroupDto();
		// The next relation id is one above the current maximum. On an empty table MAX is null, so
		// COALESCE gives 1.
		dto.groupRelationId = rawQueryGetInt("select COALESCE(MAX(group_relation_id) + 1, 1) from m_group", null);
		dto.groupId = groupId;
		dto.parentGroupId = parentGroupId;
		dto.groupName = groupName;
		dto.groupLevel = groupLevel;
		dto.userGroupFlg = userGroupFlg;
		dto.groupPath = createGroupPath(groupId, parentGroupId);

		insert("insert into m_group (group_relation_id, group_id, parent_group_id, group_level, group_name, group_path, user_group_flg) values (?,?,?,?,?,?,?)",
				dto.getInsertValues());
	}

	/**
	 * グループID、親グループIDが一致するグループの名前、階層、所属フラグを更新する。
	 */
	public void updateGroup(int groupId, int parentGroupId, String groupName, int groupLevel, boolean userGroupFlg) {
		// Path and relation id are left untouched. A row matches only when both the id and the
		// parent id match, so a group whose parent has changed updates no row.
		update("update m_group set group_name = ?, group_level = ?, user_group_flg = ? where group_id = ? and parent_group_id = ?",
				new Object[]{groupName, groupLevel, userGroupFlg, groupId, parentGroupId});
	}

	/**
	 * グループを削除する。このグループだけに所属していたコンテンツはデフォルトグループに移す。
	 * @param dto 削除するグループ
	 * @param defaultGroupId デフォルトグループのID
	 */
	public void deleteGroup(GroupDto dto, int defaultGroupId) {
		String[] relationId = new String[]{dto.groupRelationId + ""};
		// When the deleted group is the default group, no content is moved and its content simply
		// loses this link.
		if (dto.groupId != defaultGroupId) {
			// Copies each link of the deleted relation to every m_group row with the default
			// group_id, but only for content that has no other relation. insert or ignore skips
			// links that already exist. For example, content linked only to relation 8 gains a
			// default-group link, while content also in relation 2 keeps just relation 2.
			execSql("insert or ignore into r_content_group (content_id, group_relation_id) "
					+ "select rcg.content_id, mg.group_relation_id from r_content_group rcg, m_group mg "
					+ "where rcg.group_relation_id = ? and mg.group_id = ? "
					+ "and rcg.content_id not in (select content_id from r_content_group where group_relation_id <> ?)",
					new Object[]{dto.groupRelationId, defaultGroupId, dto.groupRelationId});
		}
		// The links are deleted only after the move above has read them, and before the group row
		// itself is deleted.
		delete("r_content_group", "group_relation_id = ?", relationId);
		delete("m_group", "group_relation_id = ?", relationId);
	}

	private String createGroupPath(int groupId, int parentGroupId) {
		String parentPath = null;
		if (parentGroupId != 0) {
			// The parent path comes from the parent's lowest relation id. When the parent id is 0
			// or the query yields null, the path is just the group's own id. For example, parent
			// path "1/5" and group 9 give "1/5/9".
			parentPath = rawQueryGetString("select group_path from m_group where group_id = ? order by group_relation_id", new String[]{parentGroupId + ""});
		}
		return parentPath == null ? String.valueOf(groupId) : parentPath + "/" + groupId;
	}
}
