/*
 * Builds the query string for a content search. The session ID, search text and search division
 * always appear, while the group and category IDs are added only when they differ from None. Both
 * IDs start as None and can be set afterwards; toHttpParameterString assembles the result by hand.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.ralnovio.abook.abv.bl.acms.type.SearchDivisionType;
import jp.ralnovio.abook.abv.bl.common.exception.ABVRuntimeException;
import jp.ralnovio.adf.util.StringUtil;

/**
 * 登録されたコンテンツの検索で使うパラメータ
 */
public class ContentSearchParameters extends AcmsParameters {

	/**
	 * グループID・カテゴリIDが未指定であることを表す値
	 */
	public static int None = -1;

	/**
	 * 検索ワード
	 */
	private String searchText;
	/**
	 * 検索対象(コンテンツ：1、投稿：2、全て：その他の値)
	 */
	private SearchDivisionType searchDivision;
	/**
	 * グループID
	 */
	private int groupId;
	/**
	 * カテゴリID
	 */
	private int categoryId;

	public ContentSearchParameters(String sid, String searchText, SearchDivisionType searchDivision)
	{
		super(sid);
										   
		this.searchText = searchText;
		this.searchDivision = searchDivision;
		groupId = None;
		categoryId = None;
	}

	public String getSearchText(){
		return this.searchText;
	}
	
	public int getSearchDivision(){
		return this.searchDivision.type();
	}
	
	public int getGroupId(){
		return this.groupId;
	}

	public void setGroupId(int groupId){
		this.groupId = groupId;
	}
	
	public int getCategoryId(){
		return this.categoryId;
	}

	public void setCategoryId(int categoryId){
		this.categoryId = categoryId;
	}

	@Override
	public String toHttpParameterString(String charset) {
		try{
			StringBuffer sb = new StringBuffer();
			sb.append(URLEncoder.encode("sid", charset));
			sb.append("=");
			// A null or empty value still writes its key, so a null session ID gives "sid=" rather
			// than dropping the pair.
			if(!StringUtil.isNullOrEmpty(getSid())){
				sb.append(URLEncoder.encode(getSid(), charset));
			}
			sb.append("&");
			sb.append(URLEncoder.encode("searchText", charset));
			sb.append("=");
			if(!StringUtil.isNullOrEmpty(this.searchText)){
				sb.append(URLEncoder.encode(getSearchText(), charset));
			}
			sb.append("&");
			sb.append(URLEncoder.encode("searchDivision", charset));
			sb.append("=");
			if(this.searchDivision != null){
				sb.append(getSearchDivision());
			}

			// Unlike the first three keys, the ID pairs are left out entirely when unset; with
			// groupId 5 and categoryId None the tail is "&groupId=5".
			if(this.groupId != ContentSearchParameters.None){
				sb.append("&");
				sb.append(URLEncoder.encode("groupId", charset));
				sb.append("=");
				sb.append(getGroupId());
			}

			if(this.categoryId != ContentSearchParameters.None){
				sb.append("&");
				sb.append(URLEncoder.encode("categoryId", charset));
				sb.append("=");
				sb.append(getCategoryId());
			}


			return sb.toString();
		}
		catch (UnsupportedEncodingException exc) {
			throw new ABVRuntimeException(exc);
		}
	}
}
