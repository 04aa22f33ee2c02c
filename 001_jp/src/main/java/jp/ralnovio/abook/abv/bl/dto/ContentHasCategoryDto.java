/*
 * Holds a content ID together with a count, keyed by content ID, with nothing supplied for
 * insertion.
 */
package jp.ralnovio.abook.abv.bl.dto;

public class ContentHasCategoryDto extends AbstractDto {
	public long contentId;		// コンテンツＩＤ
	public int contentCount;


	@Override
	public String[] getKeyValues() {
		return new String[] { String.valueOf(contentId) };
	}

	@Override
	public Object[] getInsertValues() {
		// Empty array: this object contributes no insert values.
		return new Object[] {  };
	}

}
