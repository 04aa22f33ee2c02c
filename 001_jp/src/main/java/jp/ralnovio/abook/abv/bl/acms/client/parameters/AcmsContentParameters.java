/*
 * Adds a content ID to the inherited session ID; subclasses pass both values up through this
 * constructor.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

/**
 * コンテンツの処理でACMSに渡すパラメータ。
 */
public class AcmsContentParameters extends AcmsParameters {

	/**
	 * コンテンツID
	 */
	private long _contentId;

	public AcmsContentParameters(String sid, long contentId) {
		super(sid);
		
		_contentId = contentId;
	}

	public long getContentId() {
		return _contentId;
	}
}
