package jp.ralnovio.abook.abv.ui.home.activity;

/**
 * Adds nothing; a separate class name for the same help screen, shown as a dialog on screens that
 * are not normal size.
 */
public class HelpActivityDialog extends HelpActivity
{
}
