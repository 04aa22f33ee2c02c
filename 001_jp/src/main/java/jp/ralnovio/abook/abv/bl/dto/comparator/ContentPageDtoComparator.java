/*
 * Orders pages by ascending page number using comparisons, so it can't overflow the way
 * subtracting page numbers could.
 */
package jp.ralnovio.abook.abv.bl.dto.comparator;

import java.util.Comparator;

import jp.ralnovio.abook.abv.bl.dto.ContentPageDto;

/**
 * ページ番号の昇順に並べる。
 */
public class ContentPageDtoComparator implements Comparator<ContentPageDto> {

	@Override
	public int compare(ContentPageDto dto1, ContentPageDto dto2) {
		return (dto1.pageNum < dto2.pageNum) ? -1 : (dto1.pageNum == dto2.pageNum) ? 0 : 1;
	}
}
