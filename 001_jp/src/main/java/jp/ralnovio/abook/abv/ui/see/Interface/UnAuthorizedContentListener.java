/*
 * Callback that receives the name of content reported as unauthorized.
 */
package jp.ralnovio.abook.abv.ui.see.Interface;

public interface UnAuthorizedContentListener {
	public void unAuthorizedContentNotification(String contentName);
}
