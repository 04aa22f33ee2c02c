/*
 * Runs a three-level drill-down in one ListView: schedules, then the playlist details of the
 * chosen schedule, then the interactive items of the chosen detail. No separate level index is
 * kept; the class of the adapter currently on the list is the navigation state. push goes one
 * level deeper and pop goes one level up. Each level's data stays in its own field so that going
 * back can rebuild the previous adapter without reloading it. Before showing the detail and
 * interactive levels, download status from the unfinished-download list is copied onto the
 * matching items.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.InteractiveInfoDto;
import jp.ralnovio.abook.abv.bl.dto.PlaylistDetailDto;
import jp.ralnovio.abook.abv.bl.dto.ScheduleDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ScheduleLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVUIActivity;
import jp.ralnovio.abook.abv.ui.home.adapter.InteractiveInfoListAdapter;
import jp.ralnovio.abook.abv.ui.home.adapter.PlaylistDetailListAdapter;
import jp.ralnovio.abook.abv.ui.home.adapter.ScheduleListAdapter;

public class ScheduleListActivity extends ABVUIActivity {

	private static final String TAG = "ScheduleListActivity";
	
	private ScheduleLogic mScheduleLogic;

	/**
	 * Top level, loaded once in onCreate and reused whenever pop returns to this level.
	 */
	private List<ScheduleDto> mScheduleList;
	
	/**
	 * Details of the schedule most recently pushed; pop from the interactive level shows this list
	 * again rather than fetching it.
	 */
	private List<PlaylistDetailDto> mPlaylistDetailList;
	
	private List<InteractiveInfoDto> mInteractiveInfoList;

	private ListView mListView;
	
	private TextView mTitle;
	
	private Button mCloseButton;
	
	private ImageView mBackButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_schedule_list);
		
		mScheduleLogic = AbstractLogic.getLogic(ScheduleLogic.class);
		
		mListView = (ListView) findViewById(R.id.listView1);
		mTitle = (TextView) findViewById(R.id.title);
		//close
		mCloseButton = (Button) findViewById(R.id.close);
		//back
		mBackButton = (ImageView) findViewById(R.id.back);
		
		mCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Asks the home screen to reload before this screen closes.
				activityHandlingHelper.setRequireHomeReload(true);
				finish();
			}
		});
		
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				pop();
			}
		});
		
		setScheduleList();
		
		mListView.setAdapter(new ScheduleListAdapter(this, mScheduleList));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				push(position);
			}
			
		});
		
	}
	
	/**
	 * Goes up one level by checking the adapter class; at the schedule level neither branch
	 * matches, so nothing happens.
	 */
	private void pop(){
		if (mListView.getAdapter() instanceof InteractiveInfoListAdapter) {
			mCloseButton.setVisibility(View.GONE);
			mBackButton.setVisibility(View.VISIBLE);
			showPlaylistDetail();
		} else if (mListView.getAdapter() instanceof PlaylistDetailListAdapter) {
			// Only the top level shows the close button instead of back.
			mCloseButton.setVisibility(View.VISIBLE);
			mBackButton.setVisibility(View.GONE);
			showScheduleList();
		}

	}
	
	/**
	 * Goes down one level. On a detail item, it moves on only when that item has a non-empty
	 * interactive list; otherwise the list stays as it is.
	 */
	private void push(int position){
		if (mListView.getAdapter() instanceof ScheduleListAdapter) {
			ScheduleDto scheduleDto = mScheduleList.get(position);
			setPlaylistDetailList(scheduleDto.playlistId, scheduleDto.subPlaylistId);
			showPlaylistDetail();
		} else if (mListView.getAdapter() instanceof PlaylistDetailListAdapter) {
			PlaylistDetailDto playlistDetailDto = mPlaylistDetailList.get(position);
			// Guards against both a null list and an empty list.
			if (playlistDetailDto.interactiveInfoList != null && playlistDetailDto.interactiveInfoList.size() > 0) {
				setInteractiveInfo(playlistDetailDto.interactiveInfoList);
				// The title gets null when the detail has no content.
				showInteractiveInfo(playlistDetailDto.content != null ? playlistDetailDto.content.contentName : null);
			}
		}
		// These two lines run whatever branch was taken, so any tap (even one that did not change
		// the list) leaves back shown and close hidden.
		mCloseButton.setVisibility(View.GONE);
		mBackButton.setVisibility(View.VISIBLE);
	}
	
	private void setScheduleList(){
		mScheduleList = mScheduleLogic.getAllSchedule();
	}
	
	private void showScheduleList(){
		mCloseButton.setText(getString(R.string.close));
		mTitle.setText(getString(R.string.schedule_list));
		mListView.setAdapter(new ScheduleListAdapter(this, mScheduleList));
		mListView.invalidate();
	}
	
	/**
	 * subPlaylistId is boxed and is passed on unchanged, null included.
	 */
	private void setPlaylistDetailList(int playlistId, Integer subPlaylistId){
		mPlaylistDetailList = mScheduleLogic.getPlayListDetailList(playlistId, subPlaylistId);
	}
	
	/**
	 * Builds the detail level. mPlaylistDetailList must already be set by setPlaylistDetailList.
	 */
	private void showPlaylistDetail(){
		mCloseButton.setText(getString(R.string.schedule_list));
		mTitle.setText(getString(R.string.content_list));
		// Get unfinished content download list
		List<ContentDto> unfinishedList = contentDao.getUnfinishedDownloadAll();
		// Set content status
		for (ContentDto contentDto : unfinishedList) {
			for (PlaylistDetailDto item : mPlaylistDetailList) {
				if (item.content != null && item.content.contentId == contentDto.contentId) {
					item.content.status = contentDto.status;
					break;
				}
			}
		}
		mListView.setAdapter(new PlaylistDetailListAdapter(this, mPlaylistDetailList));
		mListView.invalidate();
	}
	
	private void setInteractiveInfo(List<InteractiveInfoDto> interactive){
		mInteractiveInfoList = interactive;
	}
	
	/**
	 * Builds the interactive level with the same status overlay as showPlaylistDetail.
	 * mInteractiveInfoList must be set first.
	 */
	private void showInteractiveInfo(String contentName) {
		mCloseButton.setText(getString(R.string.content_list));
		mTitle.setText(contentName);
		// Get unfinished content download list
		List<ContentDto> unfinishedList = contentDao.getUnfinishedDownloadAll();
		// Set content status
		for (ContentDto contentDto : unfinishedList) {
			for (InteractiveInfoDto item : mInteractiveInfoList) {
				if (item.content != null && item.content.contentId == contentDto.contentId) {
					item.content.status = contentDto.status;
					break;
				}
			}
		}
		mListView.setAdapter(new InteractiveInfoListAdapter(this, mInteractiveInfoList));
		mListView.invalidate();
	}
}
