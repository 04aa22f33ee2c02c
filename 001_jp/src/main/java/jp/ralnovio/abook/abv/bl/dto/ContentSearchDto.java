/*
 * Plain holder for content search criteria: keyword text, paging, sort, grouping, type and
 * download filters. The string constants supply the AND/OR words, the half-width and full-width
 * spaces, and the backslash, underscore and percent characters used when handling keywords. The
 * class has no behaviour of its own.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.ArrayList;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.type.ContentGroupingType;
import jp.ralnovio.abook.abv.bl.acms.type.ContentSortingType;
import jp.ralnovio.abook.abv.bl.acms.type.SearchDivisionType;
import jp.ralnovio.abook.abv.bl.data.SortDirection;

public class ContentSearchDto {
	public static final String AND = "AND";
	public static final String OR = "OR";
	public static final String _OR_ = " OR ";
	public static final String WHITE_SPACE = " ";
	/**
	 * U+3000 is the full-width (ideographic) space, kept apart from the ordinary half-width space
	 * above.
	 */
	public static final String FULLWIDTH_SPACE_ = "\u3000";
	public static final String STRING_BACK_SLASH = "\\";
	public static final String STRING__ = "_";
	/**
	 * In SQL LIKE patterns, "_" and "%" are wildcards, and the backslash above is a common escape
	 * character for them.
	 */
	public static final String STRING_PARCENT = "%";

	public String searchKeyword;
	/**
	 * Starts as an empty list rather than null, so readers can iterate it without a null check;
	 * serchType likewise starts as "".
	 */
	public List<String>  searchKeywordList = new ArrayList<String>();
	public int startContent;
	public int listCount;
	public String serchType = "";
	public boolean isOnlineSearched;
	public SearchDivisionType searchDivisionType;
	public boolean escape = false;
	public ContentSortingType contentSortingType;
	public SortDirection sortDirection;
	public ContentGroupingType contentGroupingType;
	public Object contentGroupingId;
	public Object contentSubGroupingId;
	public String[] contentTypes;
	/**
	 * Boxed Boolean, so it has three states: null, true and false.
	 */
	public Boolean downloaded;
	public boolean removeNoPrice;
}
