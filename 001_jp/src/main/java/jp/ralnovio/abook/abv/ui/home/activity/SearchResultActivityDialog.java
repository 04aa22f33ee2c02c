/*
 * Empty subclass that behaves exactly like SearchResultActivity under its own class name.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

public class SearchResultActivityDialog extends SearchResultActivity
{
}
