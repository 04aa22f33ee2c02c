/*
 * Contract for stepping to the next or previous page.
 */
package jp.ralnovio.abook.abv.ui.see.Interface;

public interface MovePageInterface {
	void nextPage();
	void backPage();
}
