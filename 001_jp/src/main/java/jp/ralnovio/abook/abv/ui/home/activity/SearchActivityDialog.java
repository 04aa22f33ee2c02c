/*
 * Reuses the search screen unchanged under a separate activity class.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

public class SearchActivityDialog extends SearchActivity {

}
