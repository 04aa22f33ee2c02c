/*
 * Subclass of ProjectMeetingListActivity that adds no members and inherits all behaviour.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

public class ProjectMeetingListActivityDialog extends ProjectMeetingListActivity {

}
