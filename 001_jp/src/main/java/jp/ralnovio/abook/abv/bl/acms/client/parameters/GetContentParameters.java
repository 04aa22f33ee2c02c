/*
 * Parameters for downloading one content, with three constructors for different cases: a plain
 * download, one with a product ID and purchase token, and one tied to an account. Fields that a
 * constructor does not take stay null, so their getters return null.
 */
package jp.ralnovio.abook.abv.bl.acms.client.parameters;

import jp.ralnovio.abook.abv.bl.acms.type.ContentZipType;

/**
 * コンテンツのダウンロード処理に使用するパラメータ
 */
public class GetContentParameters extends AcmsContentParameters {

	/**
	 * ログインID
	 */
	public String loginId;

	/**
	 * ダウンロードするコンテンツの種類
	 */
	private ContentZipType downloadContentType;

	/**
	 * 商品ID
	 */
	private String productId;

	/**
	 * 決済トークン
	 */
	private String purchaseToken;

	/**
	 *アカウント
	 */
	private String account;

	/**
	 * Leaves productId, purchaseToken and account null; the public loginId field is not set by any
	 * constructor and stays null until a caller assigns it.
	 */
	public GetContentParameters(long contentId, String sid, ContentZipType downloadContentType) {
		super(sid, contentId);
										   
		this.downloadContentType = downloadContentType;
	}

	public GetContentParameters(long contentId, String sid, ContentZipType downloadContentType, String productId, String purchaseToken) {
		super(sid, contentId);
										   
		this.downloadContentType = downloadContentType;
		this.productId = productId;
		this.purchaseToken = purchaseToken;
	}

	public GetContentParameters(long contentId, String sid, ContentZipType downloadContentType, String account) {
		super(sid, contentId);
										   
		this.downloadContentType = downloadContentType;
		this.account = account;
	}

	public ContentZipType getContentType() {
		return this.downloadContentType;
	}

	public String getProductId(){
		return productId;
	}

	public String getPurchaseToken(){
		return purchaseToken;
	}
	
	public String getAccount(){
		return this.account;
	}
}
