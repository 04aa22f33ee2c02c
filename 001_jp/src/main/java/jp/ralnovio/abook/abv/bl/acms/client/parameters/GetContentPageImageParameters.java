/*
 * Asks for one content's page images at a given resolution; the constructor takes the content ID
 * first and the session ID second, the reverse of its superclass.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

/**
 * コンテンツのページ画像取得で使用するパラメータ
 */
public class GetContentPageImageParameters extends AcmsContentParameters {

	/**
	 * 取得する画像サイズの種類
	 */
	private String resolution;

	public GetContentPageImageParameters(long contentId, String sid, String resolution) {
		super(sid, contentId);		

		this.resolution = resolution;
	}

	public String getResolution() {
		return this.resolution;
	}
}
