/*
 * Manages the locally stored content catalogue: it lists and searches content rows through the
 * DAOs, saves downloaded content metadata and page data into the database, and deletes content
 * files and rows. Every list query goes through the private getContentList(ContentSearchDto),
 * which fills in default grouping and sorting and then drops hidden and unpriced entries. A search
 * string is first parsed by createSearchConditions into a keyword list and search type, and
 * getContentPage later uses that list to build highlighted page snippets. Saving content is split
 * in two steps: saveContentInfo writes the content row, groups, tags and category from json.txt,
 * and saveContentDetail writes the page rows from the extracted text and thumbnail files. Server
 * calls (deliverable check, share URL, server date, HEAD requests) use the cached member session
 * id and URL path inherited from AbstractLogic.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.json.DownloadedContentInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.ReaderShareUrlJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ContentJSON;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.AcmsContentCheckParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.ReaderShareParameters;
import jp.ralnovio.abook.abv.bl.acms.type.ContentGroupingType;
import jp.ralnovio.abook.abv.bl.acms.type.ContentSortingType;
import jp.ralnovio.abook.abv.bl.acms.type.SearchDivisionType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.exception.SearchLogicException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.ContentFileUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.SortDirection;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentCategoryDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentFolderDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentGroupDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentIdConvDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentMarkingDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentPageDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentResourceDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentTagDao;
import jp.ralnovio.abook.abv.bl.data.dao.LockDao;
import jp.ralnovio.abook.abv.bl.data.dao.SubscriptionHistoryDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.ContentIdConvDto;
import jp.ralnovio.abook.abv.bl.dto.ContentPageDto;
import jp.ralnovio.abook.abv.bl.dto.ContentSearchDto;
import jp.ralnovio.abook.abv.bl.dto.ContentTagDto;
import jp.ralnovio.abook.abv.bl.dto.InteractiveInfoDto;
import jp.ralnovio.abook.abv.bl.dto.PlaylistDetailDto;
import jp.ralnovio.abook.abv.bl.dto.ScheduleDto;
import jp.ralnovio.abook.abv.bl.dto.SubscriptionHistoryDto;
import jp.ralnovio.abook.abv.bl.dto.comparator.ContentPageDtoComparator;
import jp.ralnovio.abook.abv.bl.repo.RepoClient;
import jp.ralnovio.adf.net.http.HttpHeaderProperties;
import jp.ralnovio.adf.net.http.HttpRequestSender;
import jp.ralnovio.adf.net.http.HttpResponse;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.adf.util.StringUtil;

public class ContentLogic extends AbstractLogic{
	
	private static final String TAG = "ContentLogic";
	
	/**
	 * Byte budget for a page search snippet in getContentPage, where a character whose
	 * default-charset encoding is one byte costs 1 and any other character costs 2.
	 */
	public static final int MAX_RESULT_TEXT_LENGHT = 40;
	
	/**
	 * Each DAO is fetched once when the instance is built and shared by every method of this
	 * instance.
	 */
	private ContentDao contentDao = AbstractDao.getDao(ContentDao.class);
	private ContentFolderDao contentFolderDao = AbstractDao.getDao(ContentFolderDao.class);
	private ContentCategoryDao contentCategoryDao = AbstractDao.getDao(ContentCategoryDao.class);
	private ContentTagDao contentTagDao = AbstractDao.getDao(ContentTagDao.class);
	private ContentPageDao contentPageDao = AbstractDao.getDao(ContentPageDao.class);
	private LockDao lockDao = AbstractDao.getDao(LockDao.class);
    private ContentResourceDao contentResourceDao = AbstractDao.getDao(ContentResourceDao.class);

	/**
	 * Package-private, so only code in this package can construct the logic.
	 */
	ContentLogic() {}
	
	/**
	 * Single query path behind every public list method: fills defaults into the search DTO,
	 * queries the DAO, then filters in place. A keyword without a division searches by title. When
	 * no sorting type is given, the sort becomes delivery start date descending and any direction
	 * the caller passed is overwritten; only when a sorting type is given does a missing direction
	 * fall back to ascending.
	 */
	private ArrayList<ContentDto> getContentList(ContentSearchDto dto) {
		if(!StringUtil.isNullOrWhiteSpace(dto.searchKeyword) && dto.searchDivisionType == null){
			dto.searchDivisionType = SearchDivisionType.Title;
		}
		
		if(dto.contentGroupingType == null) {
			dto.contentGroupingType = ContentGroupingType.All;
		}
		
		if(dto.contentSortingType == null) {
			dto.contentSortingType = ContentSortingType.DeliveryStartDate;
			dto.sortDirection = SortDirection.DESC;
		}
		
		if(dto.sortDirection == null) {
			dto.sortDirection = SortDirection.ASC;
		}
		
		// The cast assumes the DAO returns an ArrayList; the filters below then remove entries
		// from this same list.
		ArrayList<ContentDto> contents = (ArrayList<ContentDto>) contentDao.getContents(dto);
		
		// Hidden-row removal always runs, while unpriced-row removal is switched per request
		// through removeNoPrice.
		removeHide(contents);
		if (dto.removeNoPrice) {
			removeNoPrice(contents);
		}
		return contents;
	}
	/**
	 * 
	 * @param list remove and modify this
	 * ローカルに存在せずにStoreのみで存在していたリストを削除
	 */
	public void removeHide(List<ContentDto> list) {
		// Runs only when service option 77 is enabled; otherwise the list is returned untouched.
		// The loop goes from the last index down so that a removal never shifts an entry that has
		// not been visited yet.
		if (list != null && ABVDataCache.getInstance().serviceOption.isServiceOptionEnable(77)) {
			for (int i = list.size() - 1; i >= 0; i--) {
				ContentDto dto = list.get(i);

				// A row is dropped only when it is flagged hidden and is neither downloading nor
				// downloaded, so hidden content already on the device stays in the list.
				if(!dto.downloadingFlg && !dto.downloadedFlg && dto.hideFlg){
					list.remove(i);
				}
			}
		}
	}
	
	/**
	 * Applies only when the cached service option reports payment; then every entry marked as paid
	 * but having a null or empty price is removed from the given list.
	 */
	public void removeNoPrice(List<ContentDto> list) {
		if (list != null && ABVDataCache.getInstance().serviceOption.isPayment()) {
			for (int i = list.size() - 1; i >= 0; i--) {
				ContentDto dto = list.get(i);
				if (dto.payFlg && StringUtil.isNullOrEmpty(dto.price)) {
					list.remove(dto);
				}
			}
		}
	}
	
	/**
	 * Turns a raw search string into a ContentSearchDto with a keyword list and a search type of
	 * "", "OR" or "AND". The blank check ignores full-width spaces, so a string of only full-width
	 * spaces fails with code 4, while searchKeyword keeps the original untrimmed text. Examples:
	 * "\"a b\"" gives ["a b"] with type ""; "a OR b" gives ["a","b"] with "OR"; "a  b" gives
	 * ["a","b"] with "AND"; "a" gives ["a"] with "".
	 */
	public ContentSearchDto createSearchConditions(String keyword) throws SearchLogicException {
		String cleanKeyword = keyword.replaceAll("　", "");
		if(StringUtil.isNullOrWhiteSpace(cleanKeyword)){
			throw new SearchLogicException(4);
		}
		
		ContentSearchDto dto = new ContentSearchDto();
		dto.searchKeyword = keyword;
		// 前後の空白文字を削除
		keyword = keyword.trim();
		// 条件式を作成
		List<String> kwdList = new ArrayList<String>();
		// デフォルト検索条件を設定
		dto.serchType = "";
		// 「"」で始まる場合
		if(keyword.startsWith("\"")){
			// 「"」のみが入力された場合
			if(keyword.length() == 1){
				throw new SearchLogicException(4);
			}
			// 末尾が「"」でない場合
			if(!keyword.endsWith("\"")){
				throw new SearchLogicException(3);
			}
			// 「"」を削除
			keyword = keyword.substring(1, keyword.length()-1);
			// キーワードが含まれていない場合
			if(keyword.length() <= 0){
				// Reached for input "\"\"", which passes the length and end checks but leaves
				// nothing between the quotes; it fails with the same code 4 as a blank keyword.
				throw new SearchLogicException(4);
			}
			
			dto.searchKeywordList.add(keyword);
			return dto;
		}
		
		// 「OR」で分割
		String[] keywords = keyword.split(" OR ");
		if( keywords.length > 1){
			for(String kwd : keywords){
				// スペースが含まれているかチェック
				if(kwd.trim().indexOf(" ") != -1){
					// 入力形式の誤り
					throw new SearchLogicException(1);
				}
			}
			
			// 「OR検索」の検索キーは3つまで
			if(keywords.length > ABVEnvironment.MaxSearchKeywords){
				// 検索キーワードオーバーエラー
				throw new SearchLogicException(2);
			}
			dto.serchType = "OR";
			// Arrays.asList returns a fixed-size list, so later code cannot add to or remove from
			// this keyword list.
			dto.searchKeywordList = Arrays.asList(keywords);
			
			return dto;
			
		}else{ // OR検索条件以外の場合
			// 半角スペースで分離
			String[] split = keyword.split(" ");
			for(String ser : split){
				// 文字が入力されている場合
				if(ser.length()!=0){
					kwdList.add(ser);
				}
			}
			// 「CONTAIN検索」の検索キーは3つまで
			if(kwdList.size() > ABVEnvironment.MaxSearchKeywords){
				// 検索キーワードオーバーエラー
				throw new SearchLogicException(2);
			}
			dto.serchType = "AND";
			// A single remaining keyword is stored with type "" rather than "AND".
			if(kwdList.size() == 1){
				dto.serchType = "";
			}
			dto.searchKeywordList = kwdList;
			return dto;
		}

	}

    /**
     * Search entry point from the keyword box. For the Tag division the keyword is not parsed or
     * validated, so no SearchLogicException can come from it and the keyword list stays as a fresh
     * DTO holds it; for every other division a parse error from createSearchConditions reaches the
     * caller. Results always cover all groupings and have unpriced rows removed.
     */
    public ArrayList<ContentDto> getSearchResultContentList(Boolean downloaded, String searchKeyword,
			SearchDivisionType searchDivisionType, ContentSortingType contentSortingType, SortDirection sortDirection,
			boolean isOnlineSearched, String[] fileTypes) throws SearchLogicException {
		ContentSearchDto dto;
		if (searchDivisionType == SearchDivisionType.Tag) {
			dto = new ContentSearchDto();
		} else {
			dto = createSearchConditions(searchKeyword);
		}
		dto.downloaded = downloaded;
		dto.searchKeyword = searchKeyword;
		dto.searchDivisionType = searchDivisionType;
		dto.contentSortingType = contentSortingType;
		
		dto.sortDirection = sortDirection;
		dto.startContent = 0;			
		dto.listCount = 0;
		
		dto.isOnlineSearched = isOnlineSearched;
		dto.contentTypes = fileTypes;
		dto.contentGroupingType = ContentGroupingType.All;
		dto.contentGroupingId = null;
		dto.removeNoPrice = true;
		
		return getContentList(dto);
    }

	/**
	 * Lists content across all groupings with unpriced rows removed; the keyword is stored as
	 * given and not parsed into a keyword list.
	 */
	public ArrayList<ContentDto> getContentList(Boolean downloaded, String searchKeyword,
			SearchDivisionType searchDivisionType, ContentSortingType contentSortingType, SortDirection sortDirection, 
			boolean isOnlineSearched, String[] fileTypes) {
		ContentSearchDto dto = new ContentSearchDto();
		dto.downloaded = downloaded;
		dto.searchKeyword = searchKeyword;
		dto.searchDivisionType = searchDivisionType;
		dto.contentSortingType = contentSortingType;
        
		dto.sortDirection = sortDirection;
		dto.startContent = 0;			
		dto.listCount = 0;
		
		dto.isOnlineSearched = isOnlineSearched;
		dto.contentTypes = fileTypes;
		dto.contentGroupingType = ContentGroupingType.All;
		dto.contentGroupingId = null;
		dto.removeNoPrice = true;
		
		return getContentList(dto);
	}
	
	/**
	 * Same query as getContentList with the same arguments, except that unpriced rows are kept;
	 * hidden rows are still removed.
	 */
	public ArrayList<ContentDto> getContentListWithoutRemoveNoPrice(Boolean downloaded, String searchKeyword,
			SearchDivisionType searchDivisionType, ContentSortingType contentSortingType, SortDirection sortDirection, 
			boolean isOnlineSearched, String[] fileTypes) {
		ContentSearchDto dto = new ContentSearchDto();
		dto.downloaded = downloaded;
		dto.searchKeyword = searchKeyword;
		dto.searchDivisionType = searchDivisionType;
		dto.contentSortingType = contentSortingType;
        
		dto.sortDirection = sortDirection;
		dto.startContent = 0;			
		dto.listCount = 0;
		
		dto.isOnlineSearched = isOnlineSearched;
		dto.contentTypes = fileTypes;
		dto.contentGroupingType = ContentGroupingType.All;
		dto.contentGroupingId = null;
		dto.removeNoPrice = false;
		
		return getContentList(dto);
	}

    /**
     * Restricts the list to one group by passing the Group grouping type with the group id;
     * unpriced rows are removed.
     */
    public List<ContentDto> getContentListByGroup(Boolean downloaded, int groupId, String searchKeyword,
			SearchDivisionType searchDivisionType, ContentSortingType contentSortingType, SortDirection sortDirection,
			boolean isOnlineSearched, String[] fileTypes) throws Exception {
		ContentSearchDto dto = new ContentSearchDto();
		dto.downloaded = downloaded;
		dto.searchKeyword = searchKeyword;
		dto.searchDivisionType = searchDivisionType;
		dto.contentSortingType = contentSortingType;
        
		dto.sortDirection = sortDirection;
		dto.startContent = 0;			
		dto.listCount = 0;
		
		dto.isOnlineSearched = isOnlineSearched;
		dto.contentTypes = fileTypes;
		dto.contentGroupingType = ContentGroupingType.Group;
		dto.contentGroupingId = groupId;
		dto.removeNoPrice = true;
		
		return getContentList(dto);
	}

	/**
	 * Restricts the list to one category through the Category grouping type and the category id.
	 */
	public List<ContentDto> getContentListByCategory(Boolean downloaded, int categoryId, String searchKeyword,
			SearchDivisionType searchDivisionType, ContentSortingType contentSortingType, SortDirection sortDirection, 
			boolean isOnlineSearched, String[] fileTypes) throws Exception{
		ContentSearchDto dto = new ContentSearchDto();
		dto.downloaded = downloaded;
		dto.searchKeyword = searchKeyword;
		dto.searchDivisionType = searchDivisionType;
		dto.contentSortingType = contentSortingType;
        
		dto.sortDirection = sortDirection;
		dto.startContent = 0;			
		dto.listCount = 0;
		
		dto.isOnlineSearched = isOnlineSearched;
		dto.contentTypes = fileTypes;
		dto.contentGroupingType = ContentGroupingType.Category;
		dto.contentGroupingId = categoryId;
		dto.removeNoPrice = true;
		
		return getContentList(dto);
	}

	/**
	 * Restricts the list to one folder; the downloaded argument is a primitive here, so it is
	 * never null, unlike the Boolean taken by the other list methods.
	 */
	public List<ContentDto> getContentListByFolder(boolean downloaded, String searchKeyword,
			SearchDivisionType searchDivisionType, int folderId, ContentSortingType contentSortingType, SortDirection sortDirection, 
			boolean isOnlineSearched, String[] fileTypes) throws Exception{
		ContentSearchDto dto = new ContentSearchDto();
		dto.downloaded = downloaded;
		dto.searchKeyword = searchKeyword;
		dto.searchDivisionType = searchDivisionType;
		dto.contentSortingType = contentSortingType;
        
		dto.sortDirection = sortDirection;
		dto.startContent = 0;			
		dto.listCount = 0;
		
		dto.isOnlineSearched = isOnlineSearched;
		dto.contentTypes = fileTypes;
		dto.contentGroupingType = ContentGroupingType.Folder;
		dto.contentGroupingId = folderId;
		dto.removeNoPrice = true;
		
		return getContentList(dto);
	}
	
	/**
	 * Publisher grouping is the only one that also sets a sub-grouping id, passed next to the
	 * publisher id.
	 */
	public List<ContentDto> getContentListByPublisher(Boolean downloaded, int publisherId, int subGroupingId, String searchKeyword,
			SearchDivisionType searchDivisionType, ContentSortingType contentSortingType, SortDirection sortDirection, 
			boolean isOnlineSearched, String[] fileTypes) throws Exception{
        ContentSearchDto dto = new ContentSearchDto();
		dto.downloaded = downloaded;
		dto.searchKeyword = searchKeyword;
		dto.searchDivisionType = searchDivisionType;
		dto.contentSortingType = contentSortingType;
        
		dto.sortDirection = sortDirection;	
		dto.startContent = 0;			
		dto.listCount = 0;
		
		dto.isOnlineSearched = isOnlineSearched;
		dto.contentTypes = fileTypes;
		dto.contentGroupingType = ContentGroupingType.Publisher;
		dto.contentGroupingId = publisherId;
        dto.contentSubGroupingId = subGroupingId;
        dto.removeNoPrice = true;
		
		return getContentList(dto);
	}
	
	/**
	 * Returns the content with its pages ready for viewing, or null in three cases: no row for the
	 * id, a row without a page path, or a row with no stored pages. As a side effect, a successful
	 * load clears the content's new flag in the database.
	 */
	public ContentDto getContentDetail(long contentId) throws Exception{
		ContentDto dto = contentDao.getContent(contentId);

		if(dto != null){
			
			if(dto.pagePath == null){
				dto = null;
			}else {
				List<ContentPageDto> pages = contentPageDao.getContentPages(contentId);
				if(pages != null && pages.size() > 0) {
					// Each page receives the content's page path with a trailing separator added,
					// so page files can be resolved from it.
					String path = FileUtil.addPathSeparator(dto.pagePath);
					int pageNum = pages.size();
					for(int i = 0; i < pageNum; i++) {
						pages.get(i).setPagePath(path);
					}				
					dto.pages = pages;
					contentDao.updateContentNewFlg(contentId, false);
				}else {
					dto = null;
				}
			}
		}

		return dto;
	}
	
	public boolean isExsitContentFavorite(long contentId) {
		return contentDao.getFavorite(contentId);
	}

	/**
	 * contentPage DBから取得したリストからさらに検索条件のキーワードを含むもののみを抽出する
	 * @param contentId
	 * @param dto
	 * @return
	 */
	
	public ArrayList<ContentPageDto> getContentPage(long contentId ,ContentSearchDto dto) {
		// The DAO narrows the pages by the search DTO; several rows can share one page number, and
		// the n-th row of a page is paired with the n-th occurrence of the keyword in that page's
		// text. Example: with two rows for page 3 and the keyword "abc" appearing twice, the first
		// row gets a snippet around the first "abc" and the second row one around the second.
		List<ContentPageDto> list = contentPageDao.getContentPages(contentId, dto);
		ArrayList<ContentPageDto> result = new ArrayList<ContentPageDto>();
		
		String matchedQuery = null;
		int findCount = 0;
		int startIndex = 0;
		int resultLen = 0;
		int bytelen = 0;
		
		if(list != null && list.size() > 0) {
			int pageNum = -1;
			int pageCount = 0;
			for (ContentPageDto pageDto : list ) {
				// Rows are assumed grouped by page number; pageCount restarts at zero whenever the
				// page number changes, and the starting value of -1 keeps the first row from
				// matching any earlier page.
				if(pageDto.pageNum != pageNum) {
					pageNum = pageDto.pageNum;
					pageCount = 0;
				}
				pageCount++;
				matchedQuery = null;
				//各pageText内にキーワードが含まれているか検索
				for(String keyWords : dto.searchKeywordList) {
					if(pageDto.pageText.toLowerCase(Locale.US).indexOf(keyWords.toLowerCase(Locale.US)) != -1) {
						matchedQuery = keyWords;
						break;
					}
				}
				
				if(matchedQuery != null) {
					findCount = 0;
					startIndex = 0;
					// Skips forward pageCount times, restarting each search just after the
					// previous match, so overlapping occurrences are not counted; if the text has
					// fewer occurrences than pageCount, findCount ends at -1 and no snippet is
					// built.
					for(int i = 0; i < pageCount ; i++) {
						//pageText内にあるキーワードの位置を探す
						findCount = pageDto.pageText.toLowerCase(Locale.US).indexOf(matchedQuery.toLowerCase(Locale.US), startIndex);
						if(findCount == -1) {
							break;
						}
						startIndex = findCount + matchedQuery.length();
					}
					
					if(findCount != -1) {
						
						//検索条件のキーワードの前から10文字目からを表示させる為
						startIndex = findCount - 10;
						
						if (startIndex < 0) {
							startIndex = 0;
						}
						
						resultLen = 0;
						bytelen = MAX_RESULT_TEXT_LENGHT;
						StringBuffer sb = new StringBuffer();
						
						//表示させるキーワードを含む前後の文字列をスペースも含めて40Byte分となるようする為
						while(startIndex < pageDto.pageText.length() && bytelen > 0) {
							// Cost of one character: 1 when its default-charset encoding is a
							// single byte, otherwise 2. With ASCII text the snippet is 40
							// characters; with text made only of multi-byte characters it is 20.
							resultLen = pageDto.pageText.substring(startIndex, (startIndex + 1)).getBytes().length == 1 ? 1 : 2;
							bytelen -= resultLen;
							sb.append(pageDto.pageText.substring(startIndex, (startIndex + 1)));
							startIndex++;
						}
						// Newlines become spaces so the snippet shows as one line.
						pageDto.searchResult = sb.toString().replace("\n", " ");
					}
					
					Logger.d(TAG, ""+pageDto.searchResult);	
					
					if(pageDto.searchResult != null) {
						//検索条件のキーワードの色を変える
						findCount = pageDto.searchResult.toLowerCase(Locale.US).indexOf(matchedQuery.toLowerCase(Locale.US), 0);
						if(findCount != -1) {
							String str =  pageDto.searchResult.substring(findCount, (findCount + matchedQuery.length()));
							// The exact matched text is quoted both as the regex and as the
							// replacement, so characters such as ".", "$" or "\" in a keyword are
							// taken literally; only the first occurrence gets the red font tag.
							pageDto.searchResult = pageDto.searchResult.replaceFirst(Pattern.quote(str), Matcher.quoteReplacement("<font color=#ff0000>" + str + "</font>"));
						}
						
						// Only rows that ended up with a snippet are returned, each with the path
						// of its small PDF page thumbnail.
						pageDto.pageThumbnailPath = ContentFileUtil.getPdfThumbnailPath(pageDto.contentId, pageDto.pageNum, "s");			
						result.add(pageDto);
					}
					
				}
								
			}

		}

		return result;
	}
	
	/**
	 * 指定パスのjson.txtからコンテンツ情報を保存する
	 * @param path
	 * @throws Exception
	 */
	public void saveContentInfo(String path) throws Exception {
		// Creates or updates the content row from json.txt in the given directory, with no id
		// remapping, no downloaded-flag change and no save-as handling.
		saveContentInfo(path, null, null, false);
	}
	
	/**
	 * Reads path + "json.txt", so path must already end with a separator. When oldContentId is
	 * given, the existing row is looked up under that id, a newly created row is forced to that
	 * id, and the row's group and category links are left unchanged. The json file is read before
	 * the try block, so its IOException reaches the caller directly, while any failure inside the
	 * transaction is rolled back and rethrown as a RuntimeException.
	 */
	public void saveContentInfo(String path, Long oldContentId, Boolean downloaded, boolean isSaveAs) throws IOException, AcmsException {
		
		DownloadedContentInfoJSON json = ContentFileUtil.getDownloadedContentInfoJSON(path + "json.txt");
		
		ContentDto dto = null;
		Logger.d(TAG, "[saveContentInfo]:DownloadedContentInfoJSON=" + json.toString());
		String thumb_at2xPath;
		boolean isUpdate = false;
		// Locks on the shared DAO so that two saves through this instance cannot interleave their
		// lookup, transaction and commit.
		synchronized (contentDao) {
			try {
				dto = contentDao.getContent(oldContentId != null ? oldContentId : json.contentId);
				
				if(dto != null){
					isUpdate = true;
					dto.allPageNum = json.allPageNum;
					dto.orientation = json.orientation;
					dto.categoryId = json.categoryId;
					dto.contentDetail = json.contentDetail;
					dto.contentName = json.contentName;
					dto.contentNameKana = json.contentNameKana;
					dto.deliveryEndDate = json.deliveryEndDate;
					dto.deliveryStartDate = json.deliveryStartDate;
					
					if(oldContentId == null){
						dto.setGroupIds(json.groupIds);
					}
					
					dto.metaVersion = json.metaVersion;
					// A changed resource version marks the content as updated before the new
					// version overwrites the old one; the comparison has to come before that
					// assignment.
					if(dto.resourceVersion != json.resourceVersion){
						dto.updatedFlg = true;
					}
					
					dto.resourceVersion = json.resourceVersion;	
					dto.tags = json.tags;
					
					dto.lastDeliveryDate = json.lastDeliveryDate;
					dto.contentType = json.contentType;
					dto.contractContentId = json.contractContentId;
					dto.contentSize = json.contentSize;
					dto.alertMessageLevel = json.alertMessageLevel;
					dto.alertMessage = json.alertMessage;
					dto.pdfSendMailFlg = json.pdfSendMailFlg;
					dto.printFlg = json.printFlg;
					dto.hideFlg = json.hideFlg;
					dto.shareUrl = json.shareUrl;
					dto.readerShareFlg = json.readerContentFlg;
					dto.payFlg = json.payFlg;
                    dto.productId = json.productId;
                    dto.deliveryType = json.deliveryType;
                    dto.signage = json.signage;
                    dto.disableSwipe = json.disableSwipe;
                    dto.browserType = json.browserType;
                    dto.commonContentFlg = json.commonContentFlg;

					// A null downloaded argument keeps the stored downloaded flag.
					if(downloaded != null){
						dto.downloadedFlg = downloaded;
					}
					dto.newFlg = true;
				}else{
					dto = json.convertToDto();
					if(oldContentId != null){
						dto.contentId = oldContentId;
					}
				}
				
				dto.thumbnailNormalPath = path + json.thumbnailName;
				// Prefers the high-resolution thumbnail: for a name containing "_THM", the
				// "_THM@2x" file is used when it exists, else the normal thumbnail stays.
				thumb_at2xPath = dto.thumbnailNormalPath.replace("_THM", "_THM@2x");
				if(FileUtil.exists(thumb_at2xPath)) {
					dto.thumbnailNormalPath = thumb_at2xPath;
				}
				dto.thumbnailBigPath = path + json.thumbnailBigName;
				dto.contentProtectedFlg = ABVEnvironment.getInstance().isContentProtected;
				dto.newFlg = true;
				// A save-as copy never starts with the updated flag, even when the resource
				// version changed above.
				if(isSaveAs){
					dto.updatedFlg = false;
				}
				contentDao.beginTransaction();
				if(isUpdate){
					// On update the existing page rows are deleted inside the transaction;
					// saveContentDetail writes the pages again afterwards.
					contentPageDao.deleteContentPage(dto.contentId);
					Logger.d(TAG, "[saveContentInfo]:update content : %s", dto.contentId);
					contentDao.updateContent(dto ,true);				
				}else {
					Logger.d(TAG, "[saveContentInfo]:insert content : %s", dto.contentId);
					contentDao.insertContent(dto);
				}

				
				if(oldContentId == null){
					// Group links are replaced as a whole: all existing links are deleted, then
					// one link is inserted per group id.
					AbstractDao.getDao(ContentGroupDao.class).deleteContentGroup(dto.contentId);
					for (Integer groupId : dto.groupIds) {
						AbstractDao.getDao(ContentGroupDao.class).insertContentGroup(groupId, dto.contentId);
					}
				}
				
				// Blank or whitespace-only tag names are skipped; each other tag is inserted as a
				// row for this content.
				for (String tag : dto.tags) {
					if (!StringUtil.isNullOrWhiteSpace(tag)) {
						ContentTagDto tagDto = new ContentTagDto();
						tagDto.contentId = dto.contentId;
						tagDto.tagName = tag;
						contentTagDao.insertContentTag(tagDto);
					}
				}
				if(oldContentId == null){
					contentCategoryDao.deleteContentCategory(dto.contentId);
					contentCategoryDao.insertContentCategory(dto.categoryId, dto.contentId);												
				}
				contentDao.commit();
				Logger.d(TAG, "[saveContentInfo]:downloaded content info, id : %s", dto.contentId);
			}catch (Exception e){
				contentDao.rollback();
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * Builds page rows for a content from the files in its page directory and stores them. Big
	 * thumbnails are moved one level up into the parent directory, overwriting files of the same
	 * name. Each page text file and each page thumbnail adds or completes a row keyed by the page
	 * number parsed from its file name, so a page may have text, a thumbnail or both.
	 */
	public void saveContentDetail(long contentId, String path) throws IOException {
		
		
		File pagePath = new File(path);
		File[] bigImgarray = ContentFileUtil.getBigThumbnails(pagePath);
		File[] pageTxtArray = ContentFileUtil.getPageTexts(pagePath);
		File[] pageThumbnailArray = ContentFileUtil.getPageThumbnails(pagePath);
		String targetDirectory = FileUtil.getParentPath(path);
		if(bigImgarray != null){
			for (File file : bigImgarray) {
				FileUtil.move(file, new File(targetDirectory, file.getName()), true);
			}
		}
		
		int txtLen;
		int imgLen;
		
		txtLen = pageTxtArray != null ? pageTxtArray.length : 0;
		imgLen = pageThumbnailArray != null ? pageThumbnailArray.length : 0;
		
		List<ContentPageDto> dtos = new ArrayList<ContentPageDto>();
		
		for(int i = 0; i < txtLen; i++) {
			ContentPageDto dto = new ContentPageDto();
			dto.contentId = contentId;
			dto.pageNum = ContentFileUtil.getPageNumFromFileName(FileUtil.getFilenameWithoutExt(pageTxtArray[i].getName()));
			dto.pageText = ContentFileUtil.getStringFromPageTextFile(pageTxtArray[i]);
			dtos.add(dto);
		}
		
		// A thumbnail whose page number already has a row from the text files is attached to that
		// row; otherwise a row with only the thumbnail is added.
		for(int i = 0; i < imgLen; i++) {
			
			boolean isExist = false;
			int pageNum = 0;
			
			pageNum = ContentFileUtil.getPageNumFromFileName(FileUtil.getFilenameWithoutExt(pageThumbnailArray[i].getName()));
			
			for(ContentPageDto dto : dtos) {
				
				if(dto.pageNum == pageNum) {
					dto.pageThumbnailName = pageThumbnailArray[i].getName();
					isExist = true;
					break;
				}
				
			}
			
			if(isExist == false) {
				
				ContentPageDto dto = new ContentPageDto();
				dto.contentId = contentId;
				dto.pageNum = pageNum;
				dto.pageThumbnailName = pageThumbnailArray[i].getName();
				dtos.add(dto);
				
			}
		}

		try {
			contentPageDao.beginTransaction();
				
			// Rows are sorted with ContentPageDtoComparator before being written, and the content
			// row is updated with the row count as its page count and with this directory as its
			// page path.
			Collections.sort(dtos, new ContentPageDtoComparator());
			contentDao.updateContent(contentId, dtos.size(), path);
			
			List<ContentPageDto> contentPageDtos = contentPageDao.getContentPages(contentId);
			
			if(contentPageDtos != null) {
				
				Iterator<ContentPageDto> it = dtos.iterator();
				Iterator<ContentPageDto> ite = contentPageDtos.iterator();
				
				// A new row that equals a stored row replaces it (delete then insert) and is
				// removed from both lists, so the loop below inserts only the rows that were not
				// matched.
				while(it.hasNext()) {
					ContentPageDto dto = it.next();
					while(ite.hasNext()) {
						ContentPageDto contentDto = ite.next();
						if(dto.equals(contentDto)) {
							contentPageDao.deleteContentPage(contentId, dto.pageNum);
							contentPageDao.insertContentPages(dto);
							it.remove();
							ite.remove();
							break;
						}
						
					}
				}
				
			}
						
			if(dtos.size() > 0) {
				for(ContentPageDto dto : dtos) {
					
					contentPageDao.insertContentPages(dto);
					
				}
			}
			contentPageDao.commit();
			// Text files are deleted only after the commit succeeded, so a failed save leaves them
			// in place; a failure to delete one is ignored.
			if (pageTxtArray != null) {
				for (File file : pageTxtArray) {
					try {
						file.delete();
					} catch (Exception e) {}		
				}
			}
			
			Logger.d(TAG, "downloaded content detail, id : %s", contentId);
		}catch (Exception e){
			contentPageDao.rollback();
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * Removes a content's data from the device. Page, big-thumbnail and normal-thumbnail files are
	 * deleted only when deleteFile is true; the generated thumbnail files, the children of the
	 * marking directory, the resource path and the cache directory are deleted in every case. The
	 * database row is deleted last, with deleteFile passed on to the DAO.
	 */
	public void deleteContent(ContentDto dto, boolean deleteFile){
		
		Logger.i(TAG, "[deleteContent]: dto=" + dto.contentId);
		if(deleteFile){
			FileUtil.delete(dto.pagePath);
			FileUtil.delete(dto.thumbnailBigPath);
			FileUtil.delete(dto.thumbnailNormalPath);
		}
		ContentFileUtil.deleteContentThumbnailFile(dto.contentId);
		// Marking data lives under <rootDirectory>/ABook/contents/<contentId>/marking; only its
		// children are removed here.
		String markingDir = String.format("%s/ABook/contents/%d/marking", ABVEnvironment.getInstance().rootDirectory, dto.contentId);
		Logger.d(TAG, "[deleteContent]:child path="+markingDir);
		FileUtil.deleteChilds(new File(markingDir));

        Logger.d(TAG, "[deleteContent]:resource path="+dto.resourcePath);
        FileUtil.delete(dto.resourcePath);

		FileUtil.delete(ABVEnvironment.getInstance().getContentCacheDirectory(dto.contentId));
		contentDao.deleteContent(dto.contentId, deleteFile);		
	}
	
	public boolean setFavoriteContent(long contentId, boolean favorite) {
		return contentDao.updateContentFavoriteFlg(contentId, favorite);
	}
	
	/**
	 * Asks the server about one content, sending the cached member session id with the id and
	 * type, and returns the integer the client reports.
	 */
	public int getContentCheckDeliverable(long deliverableContentId, int deliverableContentType) throws AcmsException, NetworkDisconnectedException {
		
		AcmsContentCheckParameters parameters = new AcmsContentCheckParameters(
				cache.getMemberInfo().sid, deliverableContentId,
				deliverableContentType);
		return AcmsClient.getInstance(cache.getUrlPath(), networkAdapter)
				.contentCheckDeliverable(parameters);
	}
	
	/**
	 * Requests a share URL for the given period, share type and password; the language sent is the
	 * device's default locale language, such as "ja" or "en".
	 */
	public ReaderShareUrlJSON getReaderShareUrl(long contentId, Date startDate, Date endDate, int shareType, String password) throws AcmsException, NetworkDisconnectedException {
		
		String lang = Locale.getDefault().getLanguage();
		ReaderShareParameters parameters = new ReaderShareParameters(
				cache.getMemberInfo().sid, contentId, startDate, endDate, shareType, password, lang);
		return AcmsClient.getInstance(cache.getUrlPath(), networkAdapter)
				.getReaderShareUrl(parameters);
	}

    /**
     * For every stored content, clears the files under its marking directory and then its marking
     * rows, while the content rows themselves remain.
     */
    public void deleteContentMarkingData() {
        ContentMarkingDao dao = AbstractDao.getDao(ContentMarkingDao.class);
        List<ContentDto> dtos = contentDao.getAllContents();
        if (dtos != null) {
            for (ContentDto dto : dtos) {
                String markingDir = String.format("%s/ABook/contents/%d/marking", ABVEnvironment.getInstance().rootDirectory, dto.contentId);
                FileUtil.deleteChilds(new File(markingDir));
                dao.deleteMarking(dto.contentId);
            }
        }
    }

    /**
     * Picks the set to delete by flag: every stored content, or the set returned by
     * notGetAllContent. Each one is deleted with its files and then has its log rows removed.
     */
    public void deleteAllContent(boolean isDeleteDownloadedContent) {
		List<ContentDto> dtos;
		if (isDeleteDownloadedContent) {
			dtos = contentDao.getAllContents();
		} else {
			dtos = contentDao.notGetAllContent();
		}
		if (dtos != null) {
			for (ContentDto dto : dtos) {	
				deleteContent(dto, true);
				contentDao.deleteContentLog(dto.contentId);
			}
		}
	}
	
	public List<ContentDto> getDownloadedContentList() {
		List<ContentDto> result = contentDao.getDownloadedContents();
		return result;
	}

	/**
	 * Returns the folder id stored in the lock record held by LockDao.
	 */
	public int getLockInfoID() {		
		return lockDao.getLock().folderId;
	}

	/**
	 * 指定したフォルダとコンテンツのデータ連携を確認。
	 * 連携されていればtrue
	 * @param folderId
	 * @param rContentId
	 * @return boolean
	 */
	public boolean getRContentID(int folderId, long rContentId) {
		return contentFolderDao.getContentFolderCheck(folderId, rContentId);
	}
	
	public String getHtmleFilePath(long contentId, String htmlDirectoryName, boolean isExcuteSmallHtml) {
		
		String path;
		String smallHtmlPath;
		String result;
		String contentPath; 
		File file;
		boolean exist = false;

		contentPath = ABVEnvironment.getInstance().getContentCacheDirectory(contentId).toString();
		
		if (!isExcuteSmallHtml) {			
			smallHtmlPath = contentPath + "/"+ htmlDirectoryName +"/index_s.html";
			if (new File(smallHtmlPath).isFile()) {
				return "file://" + smallHtmlPath;
			}			
		}
		
		path = contentPath + "/"+ htmlDirectoryName +"/index.html";
		file  = new File(path);
		if (file.isFile()) {
			result = path;
			exist = true;
		} else {
			path = contentPath + "/"+ htmlDirectoryName +"/index.htm";
			file  = new File(path);
			if (file.isFile()) {
				result = path;
				exist = true;
			} else {
				result = "";
			}			
		}
		if (exist) {
			return "file://" + result;
		} else {
			return result;
		}
	}
	
	/**
	 * Returns the full path of the first file in the HTML directory whose name StringUtil.contains
	 * accepts against the listed thumbnail names, or an empty string if there is none or the
	 * directory cannot be listed. File.listFiles gives no fixed order, so with several candidates
	 * the one chosen can vary.
	 */
	public String getHtmlImagePath(long contentId, String htmlDirectoryName) {
		String result = ""; 
		File file;
		String contentDirectory = ABVEnvironment.getInstance().getContentCacheDirectoryPath(contentId);
		String htmlDirectory = contentDirectory + "/"+ htmlDirectoryName;
		
		Logger.d(TAG, "getHtmlImagePath : %s" ,htmlDirectory);
		
		file = new File(htmlDirectory);
		File[] listFiles = file.listFiles(); 
		if (listFiles != null) {
			for (int i = 0; i < listFiles.length; i++) {
				if (StringUtil.contains(listFiles[i].getName(),  new String[]{"thumbnail.png", "thumbnail.jpg", "T.png", "T.jpg", "t.png", "t.jpg"})) {
					result = htmlDirectory + "/" +  listFiles[i].getName();
					break;
				}
			}

		}
		return result;
	}
	
	/**
	 * Reads <contentDirectroy>/<contentId>.json and parses it; an empty or null file content gives
	 * null instead of a parse.
	 */
	public ContentJSON getContentInfoJson(String contentDirectroy, long contentId) throws IOException {
		String filePath = contentDirectroy + "/" + contentId + ".json";
		String jsonData = FileUtil.readTextFile(filePath);
		if (StringUtil.isNullOrEmpty(jsonData)) {
			return null;
		} else {
			ContentJSON json = new ContentJSON(jsonData);
			return json;
		}
	}
	
	public List<ContentDto> getContentsNotInFolder(int folderId) {
		List<ContentDto> dtos = contentDao.getContentsNotInFolder(folderId);
		return dtos;
	}
	
	/**
	 * Maps a site id and a CMS content id to the local content id through the id conversion table;
	 * returns null when no mapping exists.
	 */
	public ContentDto getContentBySiteId(int siteId, long cmsContentId) {
        ContentIdConvDto idConvDto = AbstractDao.getDao(ContentIdConvDao.class).getDtoByCmsContentId(siteId, cmsContentId);
        if (idConvDto == null) {
            return null;
        }
        return contentDao.getContent(idConvDto.contentId);
	}
	
	/**
	 * 配信可能期限が切れたコンテンツを削除
	 */
	public List<ContentDto> deleteUndeliverable(String bffURL) {
		Logger.d(TAG, "deleteUndeliverable start.");
		String serverDateStr = null;
		try {
			serverDateStr = RepoClient.getInstance().getServerDate(bffURL);
		} catch (AcmsException e) {
			Logger.e(TAG, "getServerDate failed." + e);
		} catch (NetworkDisconnectedException e) {
			Logger.e(TAG, "getServerDate failed." + e);
		}
		if (serverDateStr == null) {
			// サーバー日時が取得できない場合は端末の現在日時(UTC)を使う
			Date tmpDate = new Date();
			serverDateStr = DateTimeUtil.toStringInTimeZone(tmpDate, "yyyy-MM-dd HH:mm:ss", "UTC");
		}
		List<ContentDto> dtos = contentDao.getUndeliverableDeleteContent(serverDateStr);
		for (ContentDto dto : dtos) {
			// Each expired content is deleted with its files, as in deleteContent with deleteFile
			// true.
			deleteContent(dto, true);
		}	
		return dtos;
	}
	
	/**
	 * Extracts the CMS part of a reader content id, the remainder after dividing by 10^10.
	 * Example: 30000000042 gives 42.
	 */
	public static long getCmsContentId(long id){
		return id % 10000000000L;
	}

	/**
	 * Builds a reader content id from a site id and a CMS content id, the inverse of
	 * getCmsContentId. Example: site 3 and CMS id 42 give 30000000042. The multiplication is done
	 * in long because the constant is long, so a large int site id does not overflow; the round
	 * trip only holds when cmsContentId is below 10^10.
	 */
	public static long getReaderContentId(int siteId, long cmsContentId){
		return (siteId * 10000000000L) + cmsContentId;
	}
	
	/**
	 * コンテンツの配信期間に対する購読履歴をすべて比べて、
	 * 購読期間内である場合にtrueを返します。
	 * @param dto
	 * @return
	 */
	public boolean isAllSubscribed(ContentDto dto) {
		return isAllSubscribed(AbstractDao.getDao(SubscriptionHistoryDao.class).getAllValidList(), dto);
	}
	
	/**
	 * 購読期間内に配信開始日が含まれるか、購読開始時点に最も近いコンテンツである場合にtrueを返す
	 * @param list
	 * @param dto
	 * @return
	 */
	public boolean isAllSubscribed(List<SubscriptionHistoryDto> list, ContentDto dto) {
		if(list == null){
			return false;
		}
		
		for (SubscriptionHistoryDto sub : list) {
			Logger.v(TAG, "isAllSubscribed productId=%s, delFlg=%s, startTimeMillis=%s expiryTimeMillis=%s deliveryStartDate=%s", 
								sub.productId, sub.delFlg, sub.startTimeMillis, sub.expiryTimeMillis, dto.deliveryStartDate.getTime());
			if (sub.startTimeMillis == null || sub.expiryTimeMillis == null) {
                // 購読期間がない履歴は対象外
				continue;
			}
			if(sub.startTimeMillis < dto.deliveryStartDate.getTime() && dto.deliveryStartDate.getTime() < sub.expiryTimeMillis){
				// 配信開始日を含む購読期間があれば、DLできるので即return
				return true;
			}
			// 購読開始時点に最も近いコンテンツか確認
			ContentDto content = contentDao.findNearest(sub.startTimeMillis);
			if(content != null && content.contentId == dto.contentId){
				Logger.d("You can dowlnload nearest content. contentId="+content.contentId);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the contents from getUpdateOrNotDownloadContent, with those used by any schedule
	 * moved to the front. Scheduled ids are gathered in schedule order without duplicates: each
	 * playlist content, then the destination contents of its interactive entries. When a playlist
	 * content id is already known, its interactive entries are skipped as well.
	 */
	public List<ContentDto> getSignageAutoDownloadTarget() {
        List<ContentDto> contentList = contentDao.getUpdateOrNotDownloadContent();
        List<ScheduleDto> scheduleList = AbstractLogic.getLogic(ScheduleLogic.class).getAllSchedule();
        List<Long> ids = new ArrayList<>();
        for (ScheduleDto dto : scheduleList) {
            for (PlaylistDetailDto playListDetail : dto.playList.plsylistDetailList) {
                if (ids.contains(playListDetail.contentId)) {
                    continue;
                }
                ids.add(playListDetail.contentId);
                for (InteractiveInfoDto intrActiveDto : playListDetail.interactiveInfoList) {
                    if (ids.contains(intrActiveDto.dstContentId)) {
                        continue;
                    }
                    ids.add(intrActiveDto.dstContentId);
                }
            }
        }

        // Walking the ids backwards and moving each match to index 0 leaves the front in the same
        // order as the ids. Example: ids [5, 8] and contents [A(8), B(1), C(5)]: id 8 gives [A, B,
        // C], then id 5 gives [C, A, B]. The long and Long ids are compared numerically by
        // unboxing.
        ListIterator<Long> it = ids.listIterator(ids.size());
        while (it.hasPrevious()) {
            Long scheduledContentId = it.previous();
            for (ContentDto dto : contentList) {
                if (dto.contentId == scheduledContentId) {
                    // Changing the list inside the for-each is only done just before the break, so
                    // the loop never continues over the changed list.
                    contentList.remove(dto);
                    contentList.add(0, dto);
                    break;
                }
            }
        }
        return contentList;
    }
	
	/**
	 * Runs a HEAD request on a separate single-thread executor and waits at most timeOutMillis for
	 * it. A timeout returns a response whose code is HTTP_CLIENT_TIMEOUT (408). An interrupt, or
	 * any exception inside the request such as an IOException, ends in null instead of being
	 * thrown, because the exception arrives wrapped in ExecutionException.
	 */
	public HttpResponse getHttpResponseCode(final String url, final HttpHeaderProperties headerProps, final int timeOutMillis) throws IOException {
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		try {
			Future<HttpResponse> future = executorService.submit(new Callable<HttpResponse>() {
				@Override
				public HttpResponse call() throws IOException {
					try {
						HttpResponse response = HttpRequestSender.head(url, headerProps, timeOutMillis);
						return response;
					} catch(IOException ex) {
						throw ex;
					}
				}
			});
			
			HttpResponse response = new HttpResponse();
			try {
				return future.get(timeOutMillis, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				response.httpResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				return response;
			} catch (InterruptedException e) {
				// nullを返す
			} catch (ExecutionException e) {
				// nullを返す
			}
			
		} finally {
			// shutdown stops the executor from taking new tasks but does not interrupt a request
			// still running after a timeout; that request runs until its own timeout.
			executorService.shutdown();
		}
		return null;
	}
}
