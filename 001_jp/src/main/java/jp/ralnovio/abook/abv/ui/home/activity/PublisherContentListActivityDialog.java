package jp.ralnovio.abook.abv.ui.home.activity;

/**
 * Adds nothing; a separate class name for the same publisher screen, shown as a dialog on screens
 * that are neither normal nor large.
 */
public class PublisherContentListActivityDialog extends PublisherContentListActivity
{
}
