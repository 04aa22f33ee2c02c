/*
 * Pairs a group name and a language code with the inherited session ID; the constructor stores
 * them as given, with no check for null or empty values.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

/**
 * グループを追加の処理でACMSに渡すパラメータ
 */
public class AddMemberGroupParameters extends AcmsParameters {

	/**
	 * グループ名
	 */
	private String _groupName;
	/**
	 * 言語コード
	 */
	private String _language;
	
	public AddMemberGroupParameters(String sid,String groupName,String language){
		super(sid);
		
		_groupName = groupName;
		_language = language;
	}

	public String getGroupName(){
		return _groupName;
	}
	
	public String getLanguage(){
		return _language;
	}
}
