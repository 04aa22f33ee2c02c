/*
 * Package-private holder for one boolean outcome, kept in the field result.
 */
package jp.ralnovio.abook.abv.ui.home.adapter;

/**獲得したデータを格納
 */
class Result {
	boolean result;
}
