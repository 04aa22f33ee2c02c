/*
 * Holds one folder node of a folder hierarchy: its name, its ID, its parent's ID and its depth
 * level, together with a content count, a display string for that count and UI state flags for
 * expanded, checked, checkbox shown and add-from-all-contents button shown. It also carries
 * creation and update dates. The accessors only store and return values, and nodes are linked only
 * through matching folder and parent IDs; no tree is built here. The fixed serialVersionUID keeps
 * serialized forms readable as long as the ID is unchanged.
 */
package jp.ralnovio.abook.abv.ui.common.dto;

import java.io.Serializable;
import java.util.Date;

public class HierarchicalDto implements Serializable{

	/**
	 * Serializable推奨
	 */
	private static final long serialVersionUID = 4758643358702898376L;

	/**
	 * The folder's display name; its length is not checked against folder_maxlength here.
	 */
	private String folder_name;

	/**
	 * フォルダレベル（フォルダの階層）
	 */
	private int folder_level;

	/**
	 * フォルダに紐付く各コンテンツのRelation_id
	 */
	private int relation_id;

	/**
	 * フォルダID
	 */
	private int folder_id;

	/**
	 * 親フォルダのフォルダID
	 */
	private int parent_folderid;

	/**
	 * コンテンツ数
	 */
	private int content_count;

	/**
	 * コンテンツ数文字列
	 */
	private String display_count;

	/**
	 * フォルダ名の最大文字数
	 */
	private int folder_maxlength;

	/**
	 * フォルダが展開されているか。
	 */
	private boolean open_flg = false;

	/**
	 * フォルダがチェックされているか。
	 */
	private boolean check_flg;

	/**
	 * チェックボックスが表示されているか。
	 */
	private boolean checkShow_flg;

	/**
	 * 「全てのコンテンツからの追加ボタン」が表示されているか。
	 */
	private boolean search_add_flg;

	/**
	 * 作成日付
	 */
	private Date insert_Date;

	/**
	 * 更新日付
	 */
	private Date update_Date;

	// ------------------------------------------------------------
	// [getter/setter]
	// ------------------------------------------------------------
	public void setFolderName(final String folder_name) {
		this.folder_name = folder_name;
	}
	public String getFolderName() {
		return folder_name;
	}

	/**
	 * The depth in the hierarchy; no relation to the parent's level is enforced.
	 */
	public void setFolderLevel(final int folder_level) {
		this.folder_level = folder_level;
	}
	public int getFolderLevel() {
		return folder_level;
	}

	public void setRelationId(final int relation_id) {
		this.relation_id = relation_id;
	}
	public int getRelationId() {
		return relation_id;
	}

	public void setFolderId(final int folder_id) {
		this.folder_id = folder_id;
	}
	public int getFolderId() {
		return folder_id;
	}

	/**
	 * Links this node to the node whose folder ID equals this value; no check is made that such a
	 * node exists.
	 */
	public void setParentFolderId(final int parent_folderid) {
		this.parent_folderid = parent_folderid;
	}
	public int getParentFolderId() {
		return parent_folderid;
	}

	public void setContentCount(final int content_count) {
		this.content_count = content_count;
	}
	public int getContentCount() {
		return content_count;
	}

	/**
	 * The display string is stored separately and is not derived from content_count, so callers
	 * must keep the two in step.
	 */
	public String getDisplayCount() {
		return display_count;
	}
	public void setDisplayCount(final String display_count) {
		this.display_count = display_count;
	}

	public void setFolderMaxLength(final int folder_maxlength) {
		this.folder_maxlength = folder_maxlength;
	}
	public int getFolderMaxLength() {
		return folder_maxlength;
	}

	/**
	 * Defaults to false, so a new node starts collapsed until this is set.
	 */
	public void setOpenFlg(final boolean open_flg) {
		this.open_flg = open_flg;
	}
	public boolean getOpenFlg() {
		return open_flg;
	}

	public void setCheckFlg(final boolean check_flg) {
		this.check_flg = check_flg;
	}
	public boolean getCheckFlg() {
		return check_flg;
	}

	public void setCheckShowFlg(final boolean checkShow_flg) {
		this.checkShow_flg = checkShow_flg;
	}
	public boolean getCheckShowFlg() {
		return checkShow_flg;
	}

	public void setSearchAddFlg(final boolean search_add_flg) {
		this.search_add_flg = search_add_flg;
	}
	public boolean getSearchAddFlg() {
		return search_add_flg;
	}

	/**
	 * The Date is stored as passed, not copied, so later changes the caller makes to that object
	 * show through here; the same holds for the update date.
	 */
	public void setInsertDate(final Date insert_Date) {
		this.insert_Date = insert_Date;
	}
	public Date getInsertDate() {
		return insert_Date;
	}

	public void setUpdateDate(final Date update_Date) {
		this.update_Date = update_Date;
	}
	public Date getUpdateDate() {
		return update_Date;
	}
}
