/*
 * Holds one page's text and thumbnail path as a Serializable value, so it can pass through Java
 * serialization.
 */
package jp.ralnovio.abook.abv.ui.common.dto;

import java.io.Serializable;

public class ContentPageSerializableDto implements Serializable {
	
	// ------------------------------------------------------------
	// [変数]
	// ------------------------------------------------------------
	private String pageText;
	/**
	 * Both fields stay null until their setters run, and the getters return them as stored,
	 * without checks.
	 */
	private String pageThumbnailPath;


	// ------------------------------------------------------------
	// [getter/setter] public
	// ------------------------------------------------------------
	public String getPageText() {
		return pageText;
	}
	public void setPageText(final String pageText) {
		this.pageText = pageText;
	}
	public String getPageThumbnailPath() {
		return pageThumbnailPath;
	}
	public void setPageThumbnailPath(final String pageThumbnailPath) {
		this.pageThumbnailPath = pageThumbnailPath;
	}
}
