/*
 * Orders ContentDto objects by one field chosen at construction: name, kana name, delivery start
 * date or download end date. It reverses that order when the direction is DESC. compare picks the
 * pair of values by sorting type, and each branch funnels into compareTo, which handles nulls and
 * applies the direction.
 */
package jp.ralnovio.abook.abv.bl.dto.comparator;

import java.util.Comparator;
import java.util.Date;

import jp.ralnovio.abook.abv.bl.acms.type.ContentSortingType;
import jp.ralnovio.abook.abv.bl.data.SortDirection;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;

public class ContentDtoComparator implements Comparator<ContentDto> {
	public static final String TAG = "ContentDtoComparator";
	private ContentSortingType contentSortingType;
	private SortDirection sortDirection;
	
	public ContentDtoComparator(ContentSortingType contentSortingType, SortDirection sortDirection) {
		this.contentSortingType = contentSortingType;
		this.sortDirection = sortDirection;
	}

	@Override
	public int compare(ContentDto dto1, ContentDto dto2) {
		int result = 0;
		// A sorting type with no matching case leaves result at 0, so every pair compares equal.
		switch (this.contentSortingType) {
		case ContentName:
			result = compareContentName(dto1.contentName, dto2.contentName);
			break;
		case ContentNameKana:
			result = compareContentNameKana(dto1.contentNameKana, dto2.contentNameKana);
			break;
		case DeliveryStartDate:
			result = compareDeliveryStartDate(dto1.deliveryStartDate, dto2.deliveryStartDate);
			break;
		case DownloadDate:
			// DownloadDate reuses the date helper but reads downloadEndDate from each item.
			result = compareDeliveryStartDate(dto1.downloadEndDate, dto2.downloadEndDate);
			break;			
		}
		return result;
	}
	
	private int compareContentName(String contentName1, String contentName2) {
		return compareTo(contentName1, contentName2);
	}
	
	private int compareContentNameKana(String contentNameKana1, String contentNameKana2) {
		return compareTo(contentNameKana1, contentNameKana2);
	}
	
	private int compareDeliveryStartDate(Date deliveryStartDate1, Date deliveryStartDate2) {
		return compareTo(deliveryStartDate1, deliveryStartDate2);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private int compareTo(Object obj1, Object obj2) {
		int result = 0;
		// The null checks return before the direction is applied, so null values sort first in
		// both ascending and descending order.
		if (obj1 == null && obj2 == null) {
			return 0;
		} else if (obj1 == null) {
			return -1;
		} else if (obj2 == null) {
			return 1;
		}
		
		// Values of any other type, or a String compared with a Date, leave result at 0.
		if (obj1 instanceof String && obj2 instanceof String) {
			result = ((String)obj1).compareTo((String)obj2);
		} else if (obj1 instanceof Date&& obj2 instanceof Date) {
			result = ((Date)obj1).compareTo((Date)obj2);
		}
		// With DESC the sign flips: a String.compareTo result of 3 becomes -3.
		return sortDirection == SortDirection.DESC ? -1 * result : result;
	}

}
