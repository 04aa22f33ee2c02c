/*
 * Row object linking a content ID to a folder ID, keyed by folderId, with insert and update
 * timestamps.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

public class ContentFolderDto extends AbstractDto {

	public int folderId; // 主キー
	public long contentId; // コンテンツＩＤ
	public Date insertDate; // 登録日時
	public Date updateDate; // 更新日時

	@Override
	public String[] getKeyValues() {
		return new String[] { folderId + "" };
	}

	@Override
	public Object[] getInsertValues() {
		// Values are positional, in the order folderId, contentId, insertDate, updateDate.
		return new Object[] { folderId, contentId, insertDate, updateDate };
	}
}
