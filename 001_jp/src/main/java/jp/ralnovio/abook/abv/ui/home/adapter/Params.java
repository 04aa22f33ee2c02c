package jp.ralnovio.abook.abv.ui.home.adapter;

/**ダウンロードボタンのタスクへ渡すデータを格納
 */
class Params {
	/**
	 * Package-private holder for the content id a download task works on.
	 */
	long contentId;
}
