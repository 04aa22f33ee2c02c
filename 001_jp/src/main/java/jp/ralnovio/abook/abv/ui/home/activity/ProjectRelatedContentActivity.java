/*
 * Shows the contents related to one project in a sectioned list, grouped by category, and lets the
 * user download, pause, resume, cancel, delete and open them. onResume reloads the list from
 * ProjectLogic and builds a new adapter whose listener sends row actions back into this activity.
 * Download notifications find the matching ContentDto in that list, change it in place and ask the
 * adapter to redraw its row. The all-save button starts hidden and is shown by updateViewSaveAll
 * only while some content is missing or has an update. A projectId of 0 switches the screen to a
 * general content title without the project header.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.exception.ExceptionHandler;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.download.ContentZipDownloadNotification;
import jp.ralnovio.abook.abv.bl.dto.CategoryContentDto;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ProjectLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVUIActivity;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.home.adapter.ProjectRelatedContentSectionAdapter;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;

public class ProjectRelatedContentActivity extends ABVUIActivity
{
	private static final String TAG = "ProjectRelatedContentActivity";

	/**
	 * Read from the intent in onCreate; it is 0 when no id was passed, and both the title and the
	 * help dialog treat 0 as the no-project case.
	 */
	private Long projectId;
	private String projectName;

	/**
	 * Replaced on every onResume and passed to the adapter; its DTOs are changed in place by
	 * notifications and dialogs before the adapter is asked to redraw.
	 */
	private List<CategoryContentDto> mProjectContentList;
	private ProjectRelatedContentSectionAdapter mProjectRelatedContentSectionAdapter;
	
	private ProjectLogic mProjectLogic = AbstractLogic.getLogic(ProjectLogic.class);

	private ImageButton mProjectHomeButton;	
	private ImageButton mProjectHelpButton;
	
	private TextView mTxtProjectName;
	private TextView mTxtProjectRelatedContent;
	
	private ImageView mRefreshButton;
	private Button mAllSaveButton;

	private ListView mContentListView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ac_project_related_content);
		
		mProjectHomeButton = (ImageButton) findViewById(R.id.btn_project_home);
		mProjectHelpButton = (ImageButton) findViewById(R.id.btn_project_help);
		
		mTxtProjectName = (TextView) findViewById(R.id.txt_project_name);
		
		mAllSaveButton = (Button) findViewById(R.id.btn_all_save);

		mContentListView = (ListView) findViewById(R.id.lv_content_list);

		Intent intent = getIntent();		
		projectId = intent.getLongExtra("projectId", 0);
		projectName = intent.getStringExtra("projectName");
		Logger.i(TAG, "projectId=" + projectId + ", projectName=" + projectName);

		mTxtProjectRelatedContent = (TextView) findViewById(R.id.txt_project_related_content);

		// getLongExtra returns 0 when the extra is absent, so a missing projectId lands here: the
		// project name row and border are hidden and the common content title is shown.
		if (projectId == 0)
		{
			((LinearLayout) findViewById(R.id.ll_project_name)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.linear_full_border)).setVisibility(View.GONE);
			mTxtProjectRelatedContent.setText("" + getString(R.string.title_common_content));			
		}
		else
		{
			mTxtProjectRelatedContent.setText("" + getString(R.string.project_related_content));
		}

		mTxtProjectName.setText(projectName);
		// Stays hidden until updateViewSaveAll runs after the adapter exists; the click handler
		// reads the adapter, which is null before the first onResume.
		mAllSaveButton.setVisibility(View.GONE);

		setOnButtonEvent();		
	}	

	/**
	 * Scans every category for DTOs whose contentId matches the notification and updates them; if
	 * one was found, its row is redrawn and the all-save button is checked again. The inner break
	 * ends only that category's scan, so an id listed under several categories updates every copy,
	 * and the last copy is the one redrawn.
	 */
	@Override
	public void onDownloadingContentZip(final ContentZipDownloadNotification notification)
	{
		super.onDownloadingContentZip(notification);

		ContentDto droppedContentDto = null;
		
		for (CategoryContentDto categoryContentDto : mProjectContentList)
		{
			for (ContentDto dto : categoryContentDto.contentDtoArray)
			{
				if (dto.contentId == notification.getContentId())
				{
					setDtoDownloadStatus(dto, notification);
					droppedContentDto = dto;
					break;
				}
			}
		}

		if (droppedContentDto != null)
		{
			updateViewStatus(droppedContentDto);
			updateViewSaveAll();
		}
	}

	/**
	 * First marks the DTO as downloading and unchecked, then adjusts it by status. Initializing
	 * sets progress to 100. Downloading and Paused store the rate truncated to int, so 42.7
	 * becomes 42. Failed shows a storage or generic toast and clears downloadingFlg. Canceled
	 * clears downloadingFlg. Succeeded reloads the stored content and copies its fields over,
	 * including its own flags. The status type is written last in every case.
	 */
	private void setDtoDownloadStatus(ContentDto dto, ContentZipDownloadNotification notification)
	{
		dto.downloadingFlg = true;
		dto.isChecked = false;

		switch (notification.getDownloadStatus())
		{
			case Initializing:
				dto.downloadProgress = 100;
				break;
			case Downloading:
				dto.downloadProgress = (int) (notification.getDownloadRate());
				break;
			case Paused:
				dto.downloadProgress = (int) (notification.getDownloadRate());
				break;
			case Failed:
				if (ExceptionHandler.isNoSpaceLeftOnDeviceIOException(notification.getError()))
				{
					ErrorMessage.showErrorMessageToast(getApplicationContext(), ErrorCode.STORAGE_ERROR);
				}
				else
				{
					ABVToastUtil.showMakeText(getApplicationContext(), getResources().getString(R.string.download_error), Toast.LENGTH_LONG);
				}
				if (notification.getError() != null)
				{
					Logger.e(TAG, notification.getError().toString());
				}
				dto.downloadingFlg = false;
				break;
			case Succeeded:
				try
				{
					// If the lookup throws, the E107 toast is shown and the DTO keeps the flags
					// set above; the status is still written below.
					ContentDto newDto = contentDao.getContent(notification.getContentId());

					dto.contentId = newDto.contentId;
					dto.contentName = newDto.contentName;
					dto.contentNameKana = newDto.contentNameKana;
					dto.contentDetail = newDto.contentDetail;
					dto.allPageNum = newDto.allPageNum;
					dto.orientation = newDto.orientation;
					dto.updatedFlg = newDto.updatedFlg;
					dto.downloadedFlg = newDto.downloadedFlg;
					dto.downloadingFlg = newDto.downloadingFlg;
					dto.metaVersion = newDto.metaVersion;
					dto.resourceVersion = newDto.resourceVersion;
					dto.deliveryStartDate = newDto.deliveryStartDate;
					dto.deliveryEndDate = newDto.deliveryEndDate;
					dto.favoriteFlg = newDto.favoriteFlg;
					dto.contentProtectedFlg = newDto.contentProtectedFlg;
					dto.thumbnailNormalPath = newDto.thumbnailNormalPath;
					dto.thumbnailBigPath = newDto.thumbnailBigPath;
					dto.pagePath = newDto.pagePath;
					dto.resourcePath = newDto.resourcePath;
					dto.contentGroups = newDto.contentGroups;
					dto.newFlg = newDto.newFlg;
					dto.readingDate = newDto.readingDate;
					dto.contentSize = newDto.contentSize;
				}
				catch (Exception e)
				{
					Logger.e(TAG, "setDtoDownloadStatus failed.", e);
					ErrorMessage.showErrorMessageToast(getApplicationContext(), ErrorCode.E107);
				}
				break;
			case Canceled:
				dto.downloadingFlg = false;
				break;
			default:
				break;
		}
		dto.status = notification.getDownloadStatus().type();

		// For LogCat print only.
		Logger.d(TAG, "contentId: %s, dlStatus: %s, dlRate:%s, dlSize=%s, fileSize:%s", notification.getContentId(), notification
				.getDownloadStatus(), notification.getDownloadRate(), notification.getDownloadedSize(), notification.getFileSize());
	}
	
	/**
	 * Called from onResume, so each return to the screen queries ProjectLogic again for projectId
	 * and replaces both the list and the adapter. The listener has to be attached again each time
	 * because it belongs to the new adapter.
	 */
	public void showProjectRelatedContentList()
	{
		mProjectContentList = mProjectLogic.getProjectRelatedContent(projectId);
		Logger.i(TAG, "count of content=" + mProjectContentList.size());
		
		mProjectRelatedContentSectionAdapter = new ProjectRelatedContentSectionAdapter(this, mProjectContentList, isNormalSize());
		mContentListView.setAdapter(mProjectRelatedContentSectionAdapter);

		mProjectRelatedContentSectionAdapter.setAdapterListener(new ProjectRelatedContentSectionAdapter.ProjectRelatedContentSectionListener()
		{
			@Override
			public boolean onContentDownload(long contentId)
			{				
				return contentValidCheckAndDownload(contentId, true);
			}

			@Override
			public void onContentDownloadPause(ContentDto contentId)
			{
				contentDownloadPause(contentId.contentId);
				updateViewStatus(contentId);
			}

			@Override
			public void onContentDownloadResume(ContentDto contentId)
			{
				contentDownloadResume(contentId);
				updateViewStatus(contentId);
			}

			@Override
			public void onContentDelete(ContentDto contentDto)
			{
				showContentDeleteDialog(contentDto);
			}

			@Override
			public void onContentDownloadCancel(ContentDto contentDto)
			{
				showCancelDownloadDialog(contentDto);
			}

			@Override
			public void onOpenContentView(long contentId)
			{
				try
				{
					// Reloads the content from the DAO instead of using the row's DTO. It opens
					// the content only when it is downloaded and no download is running, and it
					// carries projectId in the intent.
					ContentDto content = contentDao.getContent(contentId);

					if (!content.downloadingFlg && content.downloadedFlg)
					{
						Intent intent = new Intent();
						intent.putExtra("projectId", projectId);
						ActivityHandlingHelper.getInstance().checkContentActivity(contentId, 0, intent);
					}
				}
				catch (Exception e)
				{
					Logger.e(TAG, "onOpenContentView failed.", e);
					ErrorMessage.showErrorMessageToast(getApplicationContext(), ErrorCode.E107);
				}
			}
		});
		
		updateViewSaveAll();
	}

	private void setOnButtonEvent()
	{
		mProjectHomeButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		mAllSaveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Uses two chained tasks. The first walks every category off the main thread and
				// collects the contents that pass the check. Only after it finishes does
				// onPostExecute start the second, so downloadList is complete before any download
				// begins and is never filled and read at the same time.
				final List<CategoryContentDto> listItem = mProjectRelatedContentSectionAdapter.getListItem();
				final List<ContentDto> downloadList = new ArrayList<ContentDto>();
				AsyncTask<Void, ContentDto, Void> task1 = new AsyncTask<Void, ContentDto, Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						for (CategoryContentDto categoryContentDto : listItem)
						{
							for (ContentDto contentDto : categoryContentDto.contentDtoArray)
							{
								// Skips only contents that are downloaded and not updated. For
								// example, downloadedFlg=true with updatedFlg=true is still
								// queued, as is any content with downloadedFlg=false.
								if (!(contentDto.downloadedFlg && !contentDto.updatedFlg))
								{
									// 2: download check
									if (contentValidCheckAndShowMessage(contentDto.contentId, 2) == 0)
									{
										downloadList.add(contentDto);
									}
								}
							}
						}						
						return null;
					}

					@Override
					protected void onPostExecute(Void result)
					{
						AsyncTask<Void, ContentDto, Void> task2 = new AsyncTask<Void, ContentDto, Void>()
						{
							@Override
							protected Void doInBackground(Void... params)
							{
								// Downloads are requested one after another, in list order, on
								// this background thread.
								for (ContentDto content : downloadList)
								{
									Logger.i(TAG,"downloading content=" + content.contentName);
									contentValidCheckAndDownload(content.contentId, true);
								}

								return null;
							}
						};

						task2.execute();
					}
				};

				task1.execute();
			}
		});
	}

	/**
	 * The row's flags are reset and its view refreshed only when contentDelete reports success;
	 * Cancel closes the dialog and changes nothing.
	 */
	public void showContentDeleteDialog(final ContentDto contentDto)
	{
		ABookAlertDialog dialog = AlertDialogUtil.deleteContentAlertDialog(this);
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				boolean successful = contentDelete(contentDto);
				
				if (successful)
				{
					contentDto.downloadedFlg = false;
					contentDto.downloadingFlg = false;
					updateViewStatus(contentDto);
					updateViewSaveAll();
				}
			}
		});
		showAlertDialog(dialog);
	}

	public void showCancelDownloadDialog(final ContentDto contentDto)
	{
		ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(ProjectRelatedContentActivity.this, 
				R.string.cancel, R.string.msg_cancel_download);
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				contentDownloadCancel(contentDto);
				updateViewStatus(contentDto);
			}
		});
		showAlertDialog(dialog);
	}

	/**
	 * Posted through the inherited handler, so the adapter redraw runs as a separate Runnable
	 * rather than inside the notification or dialog callback that asked for it.
	 */
	private void updateViewStatus(final ContentDto updatedContentDto)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mProjectRelatedContentSectionAdapter.updateDownloadView(updatedContentDto);
			}
		});
	}

	/**
	 * Shows the all-save button as soon as one content is not downloaded or has an update, and
	 * hides it otherwise, including when every category is empty. The labelled break ends the scan
	 * of all categories at the first such content.
	 */
	private void updateViewSaveAll()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				int invisible = View.GONE;
				
				List<CategoryContentDto> categoryList = mProjectRelatedContentSectionAdapter.getListItem();
				outerLoop:
				for (CategoryContentDto categoryDto : categoryList)
				{
					for (ContentDto contentDto : categoryDto.contentDtoArray)
					{
						if (!(contentDto.downloadedFlg && !contentDto.updatedFlg))
						{
							invisible = View.VISIBLE;
							break outerLoop;
						}
					}
				}

				mAllSaveButton.setVisibility(invisible);
			}
		});
	}

	@Override
	public void onResume()
	{
		Logger.i(TAG, "onResume:start");
		super.onResume();
		// Rebuilding here means downloads or deletions made on other screens appear when the user
		// returns.
		showProjectRelatedContentList();
	}
	
	/**
	 * Chooses one help dialog when no project is set (projectId 0) and another for a project's
	 * content list.
	 */
	public void onClickShowHelpView(View view)
	{
		if (projectId == 0)
		{
			showHelpViewDialog(15);
		}
		else
		{
			showHelpViewDialog(2);
		}
	}
}
