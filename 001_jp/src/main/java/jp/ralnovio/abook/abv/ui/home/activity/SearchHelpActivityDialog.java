/*
 * Empty subclass that behaves exactly like SearchHelpActivity under its own class name.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

public class SearchHelpActivityDialog extends SearchHelpActivity
{
}
