/*
 * Reads and writes per-page records of a content item in t_content_page: page number, page text
 * and thumbnail name. Keyword search over page text is built in two steps that share state through
 * the search DTO. createBindArguments escapes each keyword and sets dto.escape, and
 * generateGetPageQuery then reads that flag to add ESCAPE clauses, so the arguments must be built
 * before the query. The content ID is bound first, then one LIKE argument per keyword, matching
 * the placeholder order of the generated SQL.
 */
package jp.ralnovio.abook.abv.bl.data.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jp.ralnovio.abook.abv.bl.common.db.Cursor;
import jp.ralnovio.abook.abv.bl.dto.ContentPageDto;
import jp.ralnovio.abook.abv.bl.dto.ContentSearchDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;

public class ContentPageDao extends AbstractDao {
    private static final String TAG = "ContentPageDao";
    ContentPageDao() {

    }

    @Override
    protected ContentPageDto convert(Cursor cursor) {
    	ContentPageDto dto = new ContentPageDto();

        // contentId
        int idx = cursor.getColumnIndex("content_id");
        if(idx != -1) dto.contentId = cursor.getLong(idx);

        // pageNum
        idx = cursor.getColumnIndex("page_num");
        if(idx != -1) dto.pageNum = cursor.getInt(idx);

        // pageText
        idx = cursor.getColumnIndex("page_text");
        if(idx != -1) dto.pageText = cursor.getString(idx);

        // pageThumbnailName
        idx = cursor.getColumnIndex("page_thumbnail_name");
        if(idx != -1) dto.pageThumbnailName = cursor.getString(idx);

    	return dto;
    }

    /**
     * ページリスト取得
     *
     * @param contentId コンテンツID
     * @return ページリスト
     */
    public List<ContentPageDto> getContentPages(long contentId){
    	String sql = "select * from t_content_page where content_id=? order by page_num";
        return rawQueryGetDtoList(sql, new String[]{contentId+""}, ContentPageDto.class);
    }

    /**
     * Binding Arguments生成
     *
     * @param dto 検索条件
     * @return LIKE検索用の引数リスト
     */
    public List<String> createBindArguments(ContentSearchDto dto){
    	List<String> bindArguments = new ArrayList<>();

    	// Each % and _ gets a backslash in front so it matches literally, and the keyword is then
    	// wrapped in % for a substring match; for example 50%_off becomes %50\%\_off%. dto.escape
    	// is set to true here and never reset, so once any keyword needs escaping, every LIKE
    	// clause gets an ESCAPE clause.
    	for(String keyword : dto.searchKeywordList){
    		if(keyword.indexOf("%") != -1){
    			keyword = keyword.replaceAll(Pattern.quote("%"), ("\\\\%"));
    			dto.escape = true;
    		}

    		if(keyword.indexOf("_") != -1){
    			keyword = keyword.replaceAll(Pattern.quote("_"), ("\\\\_"));
    			dto.escape = true;
    		}
    		bindArguments.add("%"+keyword+"%");
    	}

    	return bindArguments;
    }

    /**
     * ページ一覧取得
     * 
     * @param contentId コンテンツID
     * @param dto 検索条件
     * @return ページ一覧
     */
    public List<ContentPageDto> getContentPages(long contentId,ContentSearchDto dto){
    	ContentLogic contentLogic = AbstractLogic.getLogic(ContentLogic.class);
    	List<String> bindArguments = createBindArguments(dto);
    	// The content ID goes to position 0 because the generated WHERE clause puts content_id = ?
    	// before the LIKE placeholders.
    	bindArguments.add(0, Long.toString(contentId));

    	final String selectList = 	generateGetPageQuery(contentId+"",dto);
        return rawQueryGetDtoList(selectList, bindArguments.toArray(new String[bindArguments.size()]), ContentPageDto.class);
    }

    private String generateGetPageQuery(String contentId,ContentSearchDto dto){
    	StringBuffer sb = new StringBuffer();
    	sb.append(" SELECT tcp.content_id AS content_id ")
    	.append(" , tcp.page_num AS page_num  ")
    	.append(" , tcp.page_text AS page_text ")
    	.append(" , tcp.page_thumbnail_name AS page_thumbnail_name ")
    	.append(" , tcp.hashed_thumbnail_header AS hashed_thumbnail_header ")
    	.append(" FROM t_content_page  AS tcp ");

    	// With keywords, one LIKE is added per keyword. A single keyword gives a plain AND. Two or
    	// more are grouped in parentheses and joined by OR when serchType is OR, otherwise by AND.
    	// For example, two keywords with OR give content_id = ? AND (page_text LIKE ? OR page_text
    	// LIKE ? ). An empty keyword list filters by content ID only.
    	if(null != contentId && 0 != dto.searchKeywordList.size()){
    		if(dto.searchKeywordList.size() == 1){
    			sb.append("WHERE tcp.content_id = ?  AND tcp.page_text LIKE ? ");
    			if(dto.escape){
    				sb.append(" ESCAPE '\\'");
    			}
    		}else{
    			sb.append("WHERE tcp.content_id = ?  AND (tcp.page_text LIKE ? ");
    			if(dto.escape){
    				sb.append(" ESCAPE '\\'");
    			}
    			int index = 1;
				while (index < dto.searchKeywordList.size()) {
					// Any serchType other than exactly OR, case included, joins the extra keywords
					// with AND.
					if (dto.serchType.equals("OR")) {
						sb.append(" OR tcp.page_text LIKE ? ");
					} else {
						sb.append(" AND tcp.page_text LIKE ? ");
					}
					if(dto.escape){
		    			sb.append(" ESCAPE '\\'");
		    		}
					index++;
        		}
    			sb.append(" ) ");
    		}
    	}else if(null !=contentId){
    		sb.append("WHERE tcp.content_id = ?  ");
    	}


    	// Pages are always ordered by page number, so they come back in reading order.
    	sb.append(" ORDER BY tcp.page_num  ");
    	return sb.toString();
    }

    /**
     * ページ情報取得
     * 
     * @param contentId
     * @param pageNum 
     * @return ページテキスト
     */
    public String getContentPageText(long contentId, int pageNum){
    	String sql = "select page_text from t_content_page where content_id=? AND page_num=?";
    	String text = this.rawQueryGetString(sql, new String[]{contentId+"", pageNum+""});
        return text;
    }

    /**
     * ページ情報登録
     * 
     * @param dto
     */
    public void insertContentPages(ContentPageDto dto){
    	String sql = "insert into t_content_page (content_id, page_num, page_text, page_thumbnail_name) values (?,?,?,?)";
        insert(sql, dto.getInsertValues());
    }

    /**
     * コンテンツ削除
     * 
     * @param contentId 
     */
    public void deleteContentPage(long contentId){
    	this.delete("t_content_page", "content_id=?", new String[]{contentId+""});
    }

    /**
     * コンテンツ削除
     * 
     * @param contentId 
     * @param pageNum
     */
    public void deleteContentPage(long contentId, int pageNum){
    	this.delete("t_content_page","content_id=? AND page_num=?",  new String[]{contentId+"", pageNum+""});
    }
}
