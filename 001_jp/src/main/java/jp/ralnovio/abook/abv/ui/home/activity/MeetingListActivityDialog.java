/*
 * Subclass of MeetingListActivity that adds no members and inherits all behaviour.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

public class MeetingListActivityDialog extends MeetingListActivity {

}
