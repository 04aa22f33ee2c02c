/*
 * Identifies one object inside one content by two IDs, sent with the session ID. Unlike the other
 * ID-based classes it does not extend AcmsContentParameters, and both IDs can be changed through
 * setters after construction.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

/**
 * OZDファイルの日付取得で使用するパラメータ
 */
public class GetOzdFileDateParameters extends AcmsParameters {
	
	/**
	 * コンテンツID
	 */
	private long contentId;
	
	/**
	 * オブジェクトID
	 */
	private long objectId;
	

	public GetOzdFileDateParameters(String sid,long contentId, long objectId){
		super(sid);
		
		this.contentId = contentId;
		this.objectId = objectId;
		
	}

	public long getContentId() {
		return this.contentId;
	}

	public void setContentId(long contentId) {
		this.contentId = contentId;
	}

	public long getObjectId() {
		return this.objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

}
