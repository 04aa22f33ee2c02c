/*
 * Extends the session and content ID parameters with a resource version number; every value is set
 * once in the constructor and only read afterwards.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

/**
 * コンテンツチェック処理でACMSに渡すパラメータ
 */
public class AcmsContentCheckParameters extends AcmsContentParameters {
	
	/**
	 * コンテンツバージョン
	 */
	private int _resourceVersion;

	public AcmsContentCheckParameters(String sid, long contentId, int resourceVersion) {
		super(sid, contentId);
		
		_resourceVersion = resourceVersion;
	}

	public int getResourceVersion() {
		return _resourceVersion;
	}
}
