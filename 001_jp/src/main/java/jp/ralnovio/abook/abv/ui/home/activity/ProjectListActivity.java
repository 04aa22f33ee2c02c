/*
 * Shows the member's projects in a pull-to-refresh list and handles every action reached from it:
 * search filtering, opening a project's task page in a web activity, syncing a project with the
 * server, uploading a panorama image, and sending or reading push messages. Rows come from
 * ProjectLogic.getRefreshProject using the committed search fields. A sync starts from a row's
 * update button, from onResume, or after a project's content download succeeds. It sends local
 * task data first, then pulls server tasks in receptionTaskData, which downloads changed
 * attachments through refreshTaskFile or refreshInspectTaskFile and waits on a CountDownLatch for
 * them. Worker threads and the UI thread share isSyncGetTaskFileError and mProjectLastEditDate,
 * and both are reset in a runnable posted at the end of syncProject. Most actions stop early while
 * contentRefresher is refreshing or the network is down.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.json.check.ProjectDataJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.check.ProjectInspectDataJSON;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.GetProjectDataParameters;
import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.Constant;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.ABVExceptionCode;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.InspectTaskReportDao;
import jp.ralnovio.abook.abv.bl.data.dao.ProjectContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.TaskDao;
import jp.ralnovio.abook.abv.bl.data.dao.TaskDirectionsDao;
import jp.ralnovio.abook.abv.bl.data.dao.TaskReportDao;
import jp.ralnovio.abook.abv.bl.download.ContentFileExtractor;
import jp.ralnovio.abook.abv.bl.download.ContentZipDownloadNotification;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.FixPushMessageDto;
import jp.ralnovio.abook.abv.bl.dto.InspectTaskReportDto;
import jp.ralnovio.abook.abv.bl.dto.ProjectContentDto;
import jp.ralnovio.abook.abv.bl.dto.ProjectDto;
import jp.ralnovio.abook.abv.bl.dto.PushMessageDto;
import jp.ralnovio.abook.abv.bl.dto.TaskDto;
import jp.ralnovio.abook.abv.bl.dto.TaskReportDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ProjectLogic;
import jp.ralnovio.abook.abv.bl.logic.PushMessageLogic;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVUIActivity;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorMessage;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.helper.ProgressDialogHelper;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.util.KeyboardUtils;
import jp.ralnovio.abook.abv.ui.home.adapter.FixPushMessageAdapter;
import jp.ralnovio.abook.abv.ui.home.adapter.ProjectListAdapter;
import jp.ralnovio.abook.abv.ui.home.adapter.ProjectSelectAdapter;
import jp.ralnovio.abook.abv.ui.home.adapter.PushMessageListAdapter;
import jp.ralnovio.abook.abv.ui.home.helper.ABookCheckWebViewHelper;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.viewer.activity.HTMLXWalkWebViewActivity;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.adf.util.StringUtil;

import net.lingala.zip4j.exception.ZipException;

import org.json.adf.JSONObject;

/**
 * Activity driven by its lifecycle hooks (onCreate, onResume, onActivityResult) and by the
 * ABVUIActivity callbacks onRefreshedContent and onDownloadingContentZip. The contentRefresher,
 * contentDao, handler and progressDialogHorizontal members used throughout are inherited from the
 * base class rather than declared here.
 */
public class ProjectListActivity extends ABVUIActivity {
    /**
     * Request code passed to startCameraIntent from the panorama entry dialog. onActivityResult
     * compares against it to know that the returned URI is a panorama image to preview.
     */
    private static final int ABOOK_CHECK_PROJECT_PANO_CONTENT_IMAGE = 201;
    private static final String TAG = "ProjectListActivity";

    private PullToRefreshListView mListView;
    private ProjectListAdapter mProjectListAdapter;
    private ImageButton mSearchButton;
    private LinearLayout mSearchResultLayout;
    private TextView mTitleView;
    /**
     * The current rows, as last returned by getRefreshProject. The list adapter, the project
     * select dialog for push messages and the row-count toast after a search all read this same
     * list.
     */
    private List<ProjectDto> mProjectList;
    private Dialog mSearchDialog;
    private LinearLayout mReportTypeLayoutLabel;
    private LinearLayout mReportTypeLayoutButton;
    private Button mReportTypeAllButton;
    private Button mReportTypeDefaultButton;
    private Button mReportTypeInspectButton;
    /**
     * Report-type filter passed to getRefreshProject: -1 means all, 0 default, 1 inspect, as set
     * by setSearchProjectReportTypeBtn. It starts at -1, but showSearchDialog forces it to 0 for
     * users who do not get the type buttons.
     */
    private int mSearchProjectReportType = -1;

    private EditText mSearchTextView;

    private ImageView mPanoCotnentImageView;
    private TextView mPanoContentNameTextView;
    private ImageButton mCommunicationButton;
    private ImageButton mCommonContentButton;
    private TextView mStartDate;
    private TextView mEndDate;

    private String mSearchWord;
    private String mStartDateStr;
    private String mEndDateStr;

    private Dialog mCommunicationMenuDialog;
    private Dialog mMeetingListDialog;
    private Dialog mProjectSelectDialog;
    private Dialog mPushMessageListDialog;
    private Dialog mPushMessageSendDialog;

    private ListView mProjectSelectListView;
    private PushMessageListAdapter mPushMessageListAdapter;
    private ListView mPushMessageListView;
    private ProjectSelectAdapter mProjectSelectAdapter;
    private Dialog mPanoEntryDialog;

    /**
     * Daos and logics are fetched once per activity instance from the shared factories. They are
     * then used from both the UI thread and worker threads.
     */
    private ProjectContentDao mProjectContentDao = AbstractDao.getDao(ProjectContentDao.class);
    private TaskDirectionsDao mTaskDirectionsDao = AbstractDao.getDao(TaskDirectionsDao.class);
    private TaskReportDao mTaskReportDao = AbstractDao.getDao(TaskReportDao.class);
    private InspectTaskReportDao mInspectTaskReportDao = AbstractDao.getDao(InspectTaskReportDao.class);
    private ProjectLogic mProjectLogic = AbstractLogic.getLogic(ProjectLogic.class);
    private TaskDao mTaskDao = AbstractDao.getDao(TaskDao.class);
    private PushMessageLogic mPushMessageLogic = AbstractLogic.getLogic(PushMessageLogic.class);

    /**
     * Set by any background attachment download in refreshTaskFile or refreshInspectTaskFile that
     * throws. receptionTaskData checks it after each latch wait and returns null to stop the sync.
     * The end-of-sync runnable in syncProject clears it.
     */
    private boolean isSyncGetTaskFileError;

    /**
     * Set in onActivityResult, which Android calls before onResume. This lets that onResume skip
     * its normal refresh and data reload after returning from the camera; the flag is cleared at
     * the end of onResume.
     */
    private boolean activityResultFlg;

    private ListView mFixPushMessageListView;
    /**
     * Index of the last chosen fixed message, where 0 is the free-input row inserted by
     * showFixPushMessageView. It is handed to FixPushMessageAdapter when the list is rebuilt.
     */
    private int mSelectedFixPuchMessagePosition;

    /**
     * Read once when the activity is constructed. Level 1 sends task reports, downloads report
     * files and may see the report-type search buttons. Level 2 sends task directions and opens
     * the web view with xwalkOpenType 1.
     */
    private int mProjectAuthLevel = ABVDataCache.getInstance().getMemberInfo().projectAuthLevel;

    /**
     * Image picked for the panorama entry dialog. It is replaced by a file URI when the photo had
     * to be rotated, and cleared when the dialog closes or an upload finishes.
     */
    private Uri mSelectPanoContentUri;
    /**
     * 0 when the in_gourp radio button is checked, 1 for any other choice. It carries over between
     * send dialogs because only onCreate resets it.
     */
    private int mSendType;

    /**
     * Rotated copy of the picked photo, written into the temp attached image directory that
     * showPanoEntryDialog deletes on open and on close.
     */
    private File mLocalFile;

    /**
     * Server lastEditDate returned by receptionTaskData on the worker thread and read by the
     * runnable posted in syncProject's finally. Null there means the pull did not complete, so
     * finishedSyncProject is skipped.
     */
    private Date mProjectLastEditDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_project_list);
        mListView = (PullToRefreshListView) findViewById(R.id.projectListView);
        mListView.setEmptyView(findViewById(android.R.layout.simple_list_item_1));
        // Pull-to-refresh handler. Offline, it shows an alert and ends the pull without
        // refreshing. Online, it labels the header with the stored last update time and asks for a
        // data refresh.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The offline check returns before any refresh; the pull indicator is closed from
                // the same posted runnable that shows the alert.
                if (!ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ABookAlertDialog messageDialog = AlertDialogUtil.createAlertDialog(ProjectListActivity.this, R.string.app_name);
                            messageDialog.setMessage(getString(R.string.msg_network_offline));
                            messageDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    messageDialog.dismiss();
                                }
                            });
                            messageDialog.show();
                            mListView.onRefreshComplete();
                        }
                    });
                    return;
                }

                // A stored value of 0 means no update time has been saved yet, so the last-updated
                // label is left as it was.
                long lastUpdateTime = PreferenceUtil.getUserPref(getApplicationContext(), "lastUpdateTime", 0L);

                if (lastUpdateTime > 0) {
                    String label = null;
                    // The stored millis are formatted as yyyy/MM/dd HH:mm:ss and put into the
                    // recent_update_date format string. A null or empty format leaves label null,
                    // and the header label is not touched.
                    String date = DateTimeUtil.toString(new Date(lastUpdateTime), "yyyy/MM/dd HH:mm:ss");
                    String fmt = getRString(R.string.recent_update_date);
                    if (fmt != null && fmt.length() > 0) {
                        label = String.format(fmt, date);
                    }

                    if (label != null) {
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    }
                }

                // The worker thread only posts back to the handler, so dataRefresh and
                // onRefreshComplete both run on the UI thread. A refresh already running is not
                // started again, but the pull indicator is still closed.
                CommonExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!contentRefresher.isRefreshing()) {
                                    dataRefresh(true);
                                }
                                mListView.onRefreshComplete();
                            }
                        });
                    }
                });
            }
        });
        // Header texts for the refreshing, pulling and release states of the pull gesture.
        mListView.getLoadingLayoutProxy().setRefreshingLabel(getRString(R.string.updating));
        mListView.getLoadingLayoutProxy().setPullLabel(getRString(R.string.pull_to_refresh_label));
        mListView.getLoadingLayoutProxy().setReleaseLabel(getRString(R.string.release_to_refresh_label));
        mSearchButton = (ImageButton) findViewById(R.id.btn_search);
        mSearchResultLayout = (LinearLayout) findViewById(R.id.search_result);
        mTitleView = (TextView) findViewById(R.id.title);
        mCommunicationButton = (ImageButton) findViewById(R.id.btn_communication_menu);
        mCommonContentButton = (ImageButton) findViewById(R.id.btn_common_content);

        // First list load, done before the search and menu listeners are attached. mSearchWord and
        // both dates are still null here and the report type is -1.
        refreshProject();

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });
        mSearchResultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });

        // Defaults for the push-message send choices; they are not reset again when send dialogs
        // reopen.
        mSelectedFixPuchMessagePosition = 0;
        mSendType = 0;

        mCommunicationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommunicationMenuDialog();
            }
        });

        mCommonContentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommonContent();
            }
        });

        configurationToolbarIcon();

        // When started with a non-empty projectId extra, the message extra is shown in a dialog
        // that can open that project's task page. Ids of 0 or below show nothing.
        if (!StringUtil.isNullOrEmpty(getIntent().getStringExtra("projectId"))) {
            final long tempProjectId = Long.parseLong(getIntent().getStringExtra("projectId"));
            String message = getIntent().getStringExtra("message");
            if (tempProjectId > 0) {
                final ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(this, getRString(R.string.app_name), message);

                //作業報告
                alertDialog.setPositiveButton(R.string.work_report, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checks run in a fixed order and stop at the first that fails: content
                        // refresh running, meeting connected, project not in the local store,
                        // project still needing sync. Only a project passing all four opens
                        // through startTaskDirectionOrReportView; the dialog closes in every case.
                        boolean refreshingContentFlg = contentRefresher.isRefreshing();
                        boolean meetingFlg = ActivityHandlingHelper.getInstance().isMeetingConnected();
                        if (refreshingContentFlg) {
                            ErrorMessage.showErrorMessageToast(ProjectListActivity.this, R.string.msg_inspect_report_disable_refreshing);
                        //disable report type during meeting
                        } else if (meetingFlg) {
                            ErrorMessage.showErrorMessageToast(ProjectListActivity.this, R.string.msg_inspect_report_disable_meeting_room);
                        } else {
                            ProjectDto projectDto = mProjectLogic.getProject(tempProjectId);
                            if (projectDto == null) {
                                ErrorMessage.showErrorMessageToast(ProjectListActivity.this, R.string.msg_inspect_report_disable_no_project);
                            } else {
                                // Project not synchronized yet
                                if (projectDto.needSyncFlg) {
                                    ErrorMessage.showErrorMessageToast(ProjectListActivity.this, R.string.msg_inspect_report_disable_not_updated);
                                } else {
                                    startTaskDirectionOrReportView(projectDto);
                                }
                            }
                        }
                        dialog.dismiss();
                    }
                });
                //閉じる
                alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * show common content view
     */
    private void showCommonContent() {
        // Opens ProjectRelatedContentActivity without a projectId extra, unlike
        // onOpenRelatedContentList, which passes the project's id and name.
        Intent intent = new Intent();
        intent.setClass(this, ProjectRelatedContentActivity.class);
        startActivity(intent);
    }

    /**
     * configuration of toolbar icon
     */
    private void configurationToolbarIcon() {
        // update icon of communication menu button
        boolean isExistUnreadPushMessage = false;
        // The badge icon is chosen as soon as one message has readingFlg false. An empty message
        // list gives the plain icon.
        List<PushMessageDto> list = mPushMessageLogic.getAllPushMessageList();
        for(PushMessageDto dto : list) {
            if(!dto.readingFlg) {
                isExistUnreadPushMessage = true;
                break;
            }
        }
        if (isExistUnreadPushMessage) {
            mCommunicationButton.setImageDrawable(getRDrawable(R.drawable.ic_communication_menu_with_badge));
        }
        else {
            mCommunicationButton.setImageDrawable(getRDrawable(R.drawable.ic_communication_menu));
        }

        // update icon of common content button
        if (mProjectLogic.isExistCommonContent()) {
            mCommonContentButton.setImageDrawable(getRDrawable(R.drawable.ic_common_content_on));
            mCommonContentButton.setEnabled(true);
        }
        else {
            mCommonContentButton.setImageDrawable(getRDrawable(R.drawable.ic_common_content_off));
            mCommonContentButton.setEnabled(false);
        }
    }

    /**
     * Refresh the project list and set the listener
     */
    public void refreshProject() {
        Logger.d(TAG, "--refreshProject start");
        // The query uses all four search fields, so the list matches what the search dialog last
        // committed. Clearing the dialog or closing it without pressing search leaves these fields
        // unchanged.
        mProjectList = mProjectLogic.getRefreshProject(mSearchWord, mStartDateStr, mEndDateStr, mSearchProjectReportType);
        checkShowSearchResult();

        // The adapter and its listener are created only on the first call. Later calls hand the
        // new list to setItem, so the ListView keeps the same adapter.
        if (mProjectListAdapter == null) {
            mProjectListAdapter = new ProjectListAdapter(this, mProjectList, isNormalSize());
            mListView.setAdapter(mProjectListAdapter);
            mProjectListAdapter.setAdapterListener(new ProjectListAdapter.ProjectAdapterListener() {
                @Override
                public void onOpenDirectionsOrReportView(ProjectDto projectDto) {
                    contentRefresher.stopRefresh(); // Stop auto refresh while the task list is open
                    startTaskDirectionOrReportView(projectDto);
                }

                @Override
                public void onPanoEdit(ProjectDto projectDto) {
                    startPanoEdit(projectDto);
                }

                /**
                 * Update button touching
                 * @param projectDto : Clicked project dto
                 */
                @Override
                public void onSyncProject(final ProjectDto projectDto) {
                    // Taps while offline or during a content refresh are dropped before the
                    // progress view appears, so no popup is left open.
                    if (!ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
                        ABVToastUtil.showMakeText(ProjectListActivity.this, R.string.request_network_connection, Toast.LENGTH_SHORT);
                        return;
                    }
                    if (contentRefresher.isRefreshing()) return;

                    showProgressView(getString(R.string.synchronizing));
                    CommonExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Logger.i(TAG, "[syncProject] projectId=%s, contentId=%s", projectDto.projectId, projectDto.contentId);
                            // Content that is missing, not downloaded or flagged as updated is
                            // downloaded first, and the sync then continues in
                            // onDownloadingContentZip when that download succeeds. Otherwise
                            // syncProject runs directly on this worker thread with period
                            // validation on.
                            ContentDto contentDto = contentDao.getContent(projectDto.contentId);
                            if (contentDto == null || !contentDto.downloadedFlg || contentDto.updatedFlg) {
                                contentDownload(projectDto.contentId, false);
                            }
                            else {
                                syncProject(projectDto.projectId, projectDto.projectReportType, true);
                            }
                        }
                    });
                }

                @Override
                public void onOpenRelatedContentList(ProjectDto projectDto) {
                    // Rows without a projectId are ignored.
                    if (projectDto.projectId != null) {
                        Intent intent = new Intent();
                        intent.putExtra("projectId", projectDto.projectId);
                        intent.putExtra("projectName", projectDto.projectName);
                        intent.setClass(ProjectListActivity.this, ProjectRelatedContentActivity.class);
                        startActivity(intent);
                    }
                }

                @Override
                public void onShowEntryPanoContentDialog(ProjectDto projectDto) {
                    contentRefresher.stopRefresh(); // Stop auto refresh while the panorama entry dialog is open
                    showPanoEntryDialog(projectDto);
                }

            });
        } else {
            mProjectListAdapter.setItem(mProjectList);
        }

        // Toolbar icons are re-evaluated after every list reload, so unread messages or newly
        // available common content show without reopening the screen.
        configurationToolbarIcon();
    }

    @Override
    public void onRefreshedContent(final boolean isSuccess, final long contentId, final Exception excepton) {
        super.onRefreshedContent(isSuccess, contentId, excepton);
        // Called per refreshed content, but the list, the update animation and the saved update
        // time change only once the refresher reports it has stopped. A batch of several contents
        // therefore reloads the list once, at its end.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!contentRefresher.isRefreshing()) {
                    refreshProject();
                    stopUpdateAnimation();
                    getABVUIDataCache().saveLastUpdateTime();
                }
            }
        });
    }

    @Override
    public void onResume() {
        Logger.i(TAG, "onResume:start");
        super.onResume();
        // A stored id other than -1 asks this screen to sync that project on return. The key is
        // set back to -1 below, so each request is handled only once.
        long syncProjectId = getUserPref("syncTargetProjectId", -1L);
        if (syncProjectId != -1) { //Project Edit
            refreshProject();
            // The project is read on the UI thread before the worker starts. A missing project, or
            // one without needSyncFlg, just closes the progress popup. Otherwise syncProject runs
            // without period validation, and a data refresh follows in both cases.
            final ProjectDto projectDto = mProjectLogic.getProject(syncProjectId);
            final long projectId = syncProjectId;
            showProgressView(getString(R.string.synchronizing));
            CommonExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "onResume Sync projectId : " + projectId);
                    if(projectDto == null || !projectDto.needSyncFlg) {
                        //nothing to sync
                        closeProgressPopup();
                    } else {
                        syncProject(projectId, projectDto.projectReportType);
                    }
                    dataRefresh(true);
                }
            });
        }

        // The ordinary resume path. It is skipped right after onActivityResult, and when a sync
        // was requested above, because that branch already reloads the list and refreshes data.
        if (!activityResultFlg && syncProjectId == -1) {
            refreshProject();
            dataRefresh(true);
        }

        // Both markers are cleared after use so the next resume takes the ordinary path.
        putUserPref("syncTargetProjectId", -1L);
        activityResultFlg = false;

        configurationToolbarIcon();
    }
    

    /**
     * Show search dialog
     */
    private void showSearchDialog() {
        contentRefresher.stopRefresh(); //stop auto refresh during setting

        // The dialog is built once and reused, so text entered earlier is still shown. The view
        // lookups and listeners below are redone on every call.
        if (mSearchDialog == null) {
            mSearchDialog = new Dialog(this);
            mSearchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mSearchDialog.setCanceledOnTouchOutside(false);
            mSearchDialog.setContentView(R.layout.project_search_dialog);
        }

        mStartDate = (TextView) mSearchDialog.findViewById(R.id.start_date);
        mEndDate = (TextView) mSearchDialog.findViewById(R.id.end_date);
        mSearchTextView = (EditText) mSearchDialog.findViewById(R.id.project_name);
        // Enter key-down events are consumed here and only logged.
        mSearchTextView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    Logger.d("------------------------------------------------set key");
                    return true;
                }
                return false;
            }
        });

        mStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(mStartDate);
            }
        });
        mEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(mEndDate);
            }
        });

        mSearchDialog.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearData();
            }
        });

        // worker only, with the inspect task report service option
        if (mProjectAuthLevel == 1 && ABVDataCache.getInstance().serviceOption.isInspectTaskReport()) {
            // Type buttons are shown only to level 1 users with the inspect task report option.
            // The current filter is re-applied so the highlighted button matches
            // mSearchProjectReportType.
            mReportTypeLayoutLabel = (LinearLayout) mSearchDialog.findViewById(R.id.report_type_layout_label);
            mReportTypeLayoutButton = (LinearLayout) mSearchDialog.findViewById(R.id.report_type_layout_btn);
            mReportTypeLayoutLabel.setVisibility(View.VISIBLE);
            mReportTypeLayoutButton.setVisibility(View.VISIBLE);

            mReportTypeAllButton = (Button) mSearchDialog.findViewById(R.id.btn_project_type_all);
            mReportTypeDefaultButton = (Button) mSearchDialog.findViewById(R.id.btn_project_type_default);
            mReportTypeInspectButton = (Button) mSearchDialog.findViewById(R.id.btn_project_type_inspect);

            mReportTypeAllButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setSearchProjectReportTypeBtn(-1);
                }
            });

            mReportTypeDefaultButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setSearchProjectReportTypeBtn(0);
                }
            });

            mReportTypeInspectButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setSearchProjectReportTypeBtn(1);
                }
            });
            //default value = -1;
            setSearchProjectReportTypeBtn(mSearchProjectReportType);
        }
        else
        {
            // Users without the type buttons get type 0 from the first time this dialog opens.
            // Before that, the list was loaded with -1.
            mSearchProjectReportType = 0;
        }

        mSearchDialog.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Search fields are committed only when this button is pressed; refreshProject
                // then reads them. The toast puts the new row count into project_search_count, for
                // example 7 for seven matching projects.
                mSearchWord = StringUtil.toString(mSearchTextView.getText());
                mStartDateStr = StringUtil.toString(mStartDate.getText());
                mEndDateStr = StringUtil.toString(mEndDate.getText());

                refreshProject();
                mSearchDialog.dismiss();

                ABVToastUtil.showMakeText(ProjectListActivity.this, String.format(getString(R.string.project_search_count), "" + mProjectList.size()), Toast.LENGTH_SHORT);
            }
        });

        // Closing keeps the typed values in the reused dialog but does not commit them to the
        // search fields.
        mSearchDialog.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchDialog.dismiss();
            }
        });

        if(mSearchDialog != null) {
            mSearchDialog.show();
        }
    }

    /**
     * Select control button project report type
     * @param flag : -1 all, 0 default, 1 inspect task
     */
    private void setSearchProjectReportTypeBtn(final int flag)
    {
        // Stores the flag, then highlights exactly one of the three buttons. A value outside -1..1
        // is stored as given but shown like -1. It must run only after showSearchDialog has looked
        // up the buttons; clearData guards this with a null check.
        mSearchProjectReportType = flag;

        switch (mSearchProjectReportType)
        {
            case -1:
            {
                mReportTypeAllButton.setBackgroundColor(getResources().getColor(R.color.project_search_button_color));
                mReportTypeDefaultButton.setBackgroundColor(getResources().getColor(R.color.project_disable_color));
                mReportTypeInspectButton.setBackgroundColor(getResources().getColor(R.color.project_disable_color));
                break;
            }

            case 0:
            {
                mReportTypeAllButton.setBackgroundColor(getResources().getColor(R.color.project_disable_color));
                mReportTypeDefaultButton.setBackgroundColor(getResources().getColor(R.color.project_search_button_color));
                mReportTypeInspectButton.setBackgroundColor(getResources().getColor(R.color.project_disable_color));
                break;
            }

            case 1:
            {
                mReportTypeAllButton.setBackgroundColor(getResources().getColor(R.color.project_disable_color));
                mReportTypeDefaultButton.setBackgroundColor(getResources().getColor(R.color.project_disable_color));
                mReportTypeInspectButton.setBackgroundColor(getResources().getColor(R.color.project_search_button_color));
                break;
            }

            //default value
            default:
            {
                mReportTypeAllButton.setBackgroundColor(getResources().getColor(R.color.project_search_button_color));
                mReportTypeDefaultButton.setBackgroundColor(getResources().getColor(R.color.project_disable_color));
                mReportTypeInspectButton.setBackgroundColor(getResources().getColor(R.color.project_disable_color));
                break;
            }
        }
    }

    /**
     * Show date picker
     * @param targetView :  yyyy/MM/dd
     */
    private void showDatePicker(final TextView targetView) {
        // The picker opens on the date already in the field, parsed as yyyy/MM/dd, or on today
        // when the field is empty.
        String dateString = targetView.getText().toString();
        final Calendar cal = Calendar.getInstance();
        if (!dateString.isEmpty()) {
            Date date = DateTimeUtil.toDate(dateString, "yyyy/MM/dd");
            cal.setTime(date);
        }
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog datePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are zero-based, hence month + 1: month index 0 with day 9 is
                // written as the four-digit year followed by /01/09.
                String result = String.format("%4d/%02d/%02d", year, month + 1, day);

                // A pick that fails validation keeps the field's old text; dateValidation has
                // already shown the toast.
                if (dateValidation(targetView, result)) {
                    targetView.setText(result);
                }
            }
        }, year, month, day);

        // The positive and negative buttons use the dialog itself as listener, which keeps
        // DatePickerDialog's own handling: positive delivers the date to onDateSet and negative
        // closes without a change.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.complete), datePickerDialog);
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), datePickerDialog);
        // The neutral button empties the field, which removes that bound from the next committed
        // search.
        datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.clear), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                targetView.setText("");
            }
        });
        datePickerDialog.setCanceledOnTouchOutside(false);
        datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        datePickerDialog.show();
    }

    /**
     * Clear in search dialog
     */
    private void clearData() {
        // Clears only the dialog's views; the committed search fields stay until search is
        // pressed. The type reset is skipped when the type buttons were never looked up.
        mStartDate.setText("");
        mEndDate.setText("");
        mSearchTextView.setText("");

        if (mReportTypeAllButton != null) {
            setSearchProjectReportTypeBtn(-1);
        }
    }

    /**
     * 入力された日付の妥当性チェック
     * @param targetView :
     * @param date : yyyy/MM/dd
     * @return
     */
    private boolean dateValidation(TextView targetView, String date) {
        // Builds a start/end pair from the picked value and the other field's text, both read as
        // UTC yyyy/MM/dd. When the other field is empty, no pair is formed and any date is
        // accepted.
        Date startDate = null;
        Date endDate = null;

        if (targetView.equals(mStartDate)) {
            if (!StringUtil.isNullOrEmpty(mEndDate.getText().toString())) {
                startDate = DateTimeUtil.toDate(date, "UTC", "yyyy/MM/dd");
                endDate = DateTimeUtil.toDate(mEndDate.getText().toString(), "UTC", "yyyy/MM/dd");
            }
        } else {
            if (!StringUtil.isNullOrEmpty(mStartDate.getText().toString())) {
                startDate = DateTimeUtil.toDate(mStartDate.getText().toString(), "UTC", "yyyy/MM/dd");
                endDate = DateTimeUtil.toDate(date, "UTC", "yyyy/MM/dd");
            }
        }

        // Equal dates pass; only a start strictly after the end is refused. For example, start on
        // the 10th against end on the 9th of the same month shows msg_date_validation and returns
        // false.
        if (startDate != null && endDate != null) {
            if (startDate.after(endDate)) {
                ABVToastUtil.showMakeText(this, getString(R.string.msg_date_validation), Toast.LENGTH_SHORT);
                return false;
            }
        }
        return true;
    }

    /**
     * Check search condition, controll searching project notice view
     */
    private void checkShowSearchResult() {

        // The report type is not part of this check, so filtering by type alone keeps the normal
        // title and hides the search banner.
        if (StringUtil.isNullOrEmpty(mSearchWord) && StringUtil.isNullOrEmpty(mStartDateStr) && StringUtil.isNullOrEmpty(mEndDateStr))
        {
            mSearchResultLayout.setVisibility(View.GONE);
            mTitleView.setVisibility(View.VISIBLE);
        } else {
            mSearchResultLayout.setVisibility(View.VISIBLE);
            mTitleView.setVisibility(View.GONE);
        }
    }

    /**
     * To the project report view
     * @param project :
     */
    public void startTaskDirectionOrReportView(final ProjectDto project) {
        // Content that is not downloaded opens nothing; the method logs and returns without a
        // message to the user.
        ContentDto contentDto = contentDao.getContent(project.contentId);
        try {
            if (contentDto == null || !contentDto.downloadedFlg) {
                Logger.w(TAG, "content is not download");
                return;
            }

            String entryPointPath = null;
            // Task list content
            if (project.projectType == 0) {
                entryPointPath = ABVEnvironment.getInstance().getTaskListDirName(ContentFileExtractor.getInstance().getContentCacheDirWithExtract(project.contentId));
            }
            // Task with PDF content
            else if(project.projectType == 3) {
                entryPointPath = ABVEnvironment.getInstance().getTaskPdfDirName(ContentFileExtractor.getInstance().getContentCacheDirWithExtract(project.contentId));
            }
            // Pano content
            else {
                entryPointPath = ABVEnvironment.getInstance().getPanoImageDirName(ContentFileExtractor.getInstance().getContentCacheDirWithExtract(project.contentId));
            }

            // Only for worker and reportUpdateType
            if (project.reportUpdateType == 1 && mProjectAuthLevel == 1) {
                // For level 1 users with reportUpdateType 1, stored task reports are cleared
                // before opening. Each row's report directory under this project is deleted, then
                // all rows and the content's temp directory.
                List<TaskReportDto> taskReportList = mTaskReportDao.selectAll();
                if (taskReportList != null && taskReportList.size() > 0) {
                    long currentProjectId = project.projectId;
                    for (TaskReportDto taskReportDto : taskReportList) {
                        FileUtil.delete(ABVEnvironment.getInstance().getProjectDirectionOrReportDirPath(currentProjectId, taskReportDto.taskKey, false));
                    }
                    mTaskReportDao.deleteAll();
                    FileUtil.delete(ABVEnvironment.getInstance().getTempDirPath(project.contentId));
                }
            }

            // ABook Check pano content json create
            mProjectLogic.createJsonForOpenABookCheckPano(project.projectId, project.contentId, entryPointPath);

            // ProjectContent/index.json create
            mProjectLogic.createJsonForProjectContent(project.projectId, 0, entryPointPath, mProjectAuthLevel == 2, project.projectReportType == Constant.ProjectReportType.INSPECT_REPORT);
            // InspectTaskReport json create
            if (project.projectReportType == Constant.ProjectReportType.INSPECT_REPORT) {
                // Get last task report for select
                InspectTaskReportDto selectInspectTaskReportDto = mProjectLogic.getLastInspectTaskReportData(project.projectId);
                // For inspect projects, the last inspect report's taskReportId is written into the
                // JSON along with the report cycle and update setting. Any exception in these
                // preparation steps lands in the catch below and shows E107.
                mProjectLogic.createJsonForInspectTaskReport(project.reportCycle, project.enableReportUpdate, selectInspectTaskReportDto.taskReportId, entryPointPath);
            }

            // The query string carries the platform, auth level, project type, device size and
            // report type. For example, level 1, type 0, a normal-size device and a default
            // project give
            // index.html?app=android&view_mode=1&project_type=0&full_screen_flg=1&project_report_type=0.
            StringBuffer path = new StringBuffer();
            path.append(entryPointPath);
            path.append("/index.html?");
            path.append("app=android");
            path.append("&view_mode=" + mProjectAuthLevel);
            path.append("&project_type=" + project.projectType);
            path.append("&full_screen_flg=" + (isNormalSize() ? "1" : "0"));
            path.append("&project_report_type=" + (project.projectReportType == Constant.ProjectReportType.INSPECT_REPORT ? "1" : "0"));

            Intent intent = new Intent();
            intent.putExtra("contentId", project.contentId);
            intent.putExtra("projectId", project.projectId);
            // xwalkOpenType is 1 for level 2 and 2 for any other level; startPanoEdit uses 3.
            intent.putExtra("xwalkOpenType", mProjectAuthLevel == 2 ? 1 : 2);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Type 3 goes to checkContentActivity with the file URL in LINKURL. Other types start
            // HTMLXWalkWebViewActivity with the URL passed directly.
            if (project.projectType == 3) {
                intent.putExtra("LINKURL", "file://" + path);
                ActivityHandlingHelper.getInstance().checkContentActivity(project.contentId, 0, intent);
            } else{
                intent.setClass(this, HTMLXWalkWebViewActivity.class);
                ActivityHandlingHelper.getInstance().startHTMLXWalkWebActivity(this, intent, "file://" + path, project.contentId, -1, -1, -1L, -1, false, -1);
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
            handleErrorMessageToast(ErrorCode.E107);
        }
    }

    /**
     * Listener called when content downloaded
     *
     * @param notification :
     */
    @Override
    public void onDownloadingContentZip(final ContentZipDownloadNotification notification) {
        super.onDownloadingContentZip(notification);

        // Notifications for content that belongs to no project are ignored, so this reacts only to
        // downloads of project content.
        ProjectContentDto projectContentDto = mProjectContentDao.getProjectContentForContentId(notification.getContentId());
        if (projectContentDto == null) {
            // 本来の目的と違うべつのプログレスの通知であった場合
            return;
        }

        // Success resumes the sync that onSyncProject put off, with period validation on. Failed,
        // canceled and paused close the popup; any other status does nothing here.
        if (notification.downloadStatus == DownloadStatusType.Succeeded) {
            ProjectDto projectDto = mProjectLogic.getProject(projectContentDto.projectId);
            syncProject(projectContentDto.projectId, projectDto.projectReportType, true);
        } else if (notification.downloadStatus == DownloadStatusType.Failed || notification.downloadStatus == DownloadStatusType.Canceled || notification.downloadStatus == DownloadStatusType.Paused) {
            Logger.i(TAG, "syncProject update is failed downloadStatus : " + notification.downloadStatus);
            closeProgressPopup();
        }
    }

    /**
     * Sync: To project database, from agent server
     * @param targetProjectId : Target synchronize project Id
     * @param projectReportType
     */
    public void syncProject(final long targetProjectId, final int projectReportType) {
        // Used by onResume, which syncs an edited project without the inspect period checks.
        syncProject(targetProjectId, projectReportType, false);
    }

    /**
     * Sync: To project database, from agent server
     * @param targetProjectId : Target synchronize project Id
     */
    public void syncProject(final long targetProjectId, final int projectReportType, boolean isPeriodValidate) {
        // onSyncProject and onResume call this from CommonExecutor. It must not run on the UI
        // thread, because receptionTaskData waits on latches that are counted down on the UI
        // thread.
        Logger.i(TAG, "---sync start");
        if (!ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
            ABVToastUtil.showMakeText(this, R.string.request_network_connection, Toast.LENGTH_SHORT);
            closeProgressPopup();
            return;
        }

        // A running content refresh cancels the sync; the popup opened by the caller is closed so
        // the screen is not left blocked.
        if (contentRefresher.isRefreshing()) {
            closeProgressPopup();
            return;
        }

        try {
            // Progress plan: 20 here, 60 after local data is sent, then per-task steps and a final
            // 40 through the callback, and 100 once the pull completes. The callback adds its
            // argument to the current bar value on the UI thread.
            progressDialogHorizontal.setProgress(20);
            final Callback callback = new Callback() {
                @Override
                public Object callback(Object object) {
                    final int progress = (Integer) object;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        progressDialogHorizontal.setProgress(progressDialogHorizontal.getProgress() + progress);
                        }
                    });
                    return null;
                }
            };

            //sync TaskDirections data AND TaskReport data AND attachedFile AND project JSON
            if (mProjectAuthLevel == 2) {
                // Level 2 sends task directions; other levels send inspect reports or ordinary
                // reports according to the project's report type. A positive error count from
                // sendInspectTaskReportSendData shows P005 but does not stop the pull that
                // follows.
                mProjectLogic.sendTaskDirectionsData(targetProjectId, null, callback);
            }
            else {
                if (projectReportType == Constant.ProjectReportType.INSPECT_REPORT)
                {
                    int errResult = mProjectLogic.sendInspectTaskReportSendData(targetProjectId, null, callback);
                    if (errResult > 0)
                    {
                        handleErrorMessageToast(R.string.P005);
                    }
                }
                else {
                    mProjectLogic.sendTaskReportSendData(targetProjectId, null, callback);
                }
            }

            progressDialogHorizontal.setProgress(60);
            //sync all received data
            mProjectLastEditDate = receptionTaskData(targetProjectId, callback, isPeriodValidate);

            if (projectReportType == Constant.ProjectReportType.INSPECT_REPORT) {
                // After a completed inspect sync, today's date in yyyyMMdd is saved under a
                // per-project key, for example syncedProjectId_42 for project 42.
                putUserPref(String.format("syncedProjectId_%d", targetProjectId), DateTimeUtil.toString(DateTimeUtil.getCurrentSqlDate(), "yyyyMMdd"));
            }

        } catch (ABVException e) {
            // P006 and P007 are thrown by receptionTaskData's period and to-do checks. Both call
            // updateSyncProject with false, save today's date like a completed sync, and show the
            // exception's own message. P003, P004 and 0500 show fixed messages; any other code
            // logs and shows E107.
            switch (e.getCode()) {
                case P_E_ACMS_P003:
                    showSimpleAlertDialog(R.string.app_name, R.string.P003);
                    break;
                case P_E_ACMS_P004:
                    showSimpleAlertDialog(R.string.app_name, R.string.P004);
                    break;
                case S_E_ACMS_0500:
                    handleErrorMessageToast(ABVExceptionCode.S_E_ACMS_0500);
                    break;
                case P_E_ACMS_P006:
                case P_E_ACMS_P007:
                    mProjectLogic.updateSyncProject(targetProjectId, false);

                    putUserPref(String.format("syncedProjectId_%d", targetProjectId), DateTimeUtil.toString(DateTimeUtil.getCurrentSqlDate(), "yyyyMMdd"));

                    showSimpleAlertDialog(getString(R.string.app_name), e.getMessage());
                    break;
                default:
                    Logger.e(TAG, "syncProject", e);
                    handleErrorMessageToast(ErrorCode.E107);
                    break;
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
            // Other errors are reported through the handler because this method runs off the UI
            // thread.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    ABVToastUtil.showMakeText(ProjectListActivity.this, getResources().getString(ErrorCode.E107.resId), Toast.LENGTH_SHORT);
                    closeProgressPopup();
                }
            });
        } finally {
            // Posted after any error runnable, so it runs last on the UI thread. It clears the
            // file-error flag, calls finishedSyncProject only when a lastEditDate came back,
            // reloads the list and closes the popup.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    isSyncGetTaskFileError = false;
                    if (mProjectLastEditDate != null) {
                        mProjectLogic.finishedSyncProject(targetProjectId, mProjectLastEditDate);
                        progressDialogHorizontal.setProgress(100);
                    }
                    mProjectLastEditDate = null;
                    refreshProject();
                    closeProgressPopup();
                }
            });
            Logger.i(TAG, "---sync end");
        }
    }

    public void onClickProjectSubMenu(View view) {
        showSettingPopup();
    }

    public void onClickShowHelpView(View view) {

        // Level 2 gets help view 0; every other level gets 1.
        if (mProjectAuthLevel == 2) {
            showHelpViewDialog(0);
        } else {
            showHelpViewDialog(1);
        }
    }

    /**
     * Handling edit pano
     *
     * @param projectDto
     */
    private void startPanoEdit(ProjectDto projectDto) {
        //pano build mode
        if (projectDto.contentId != null && projectDto.contentId != 0) {
            // Only projects with a non-zero contentId open. The progress popup covers just the
            // launch and is closed in finally.
            showProgressPopup();
            try {
                // URL is the ACMS address, the URL path, and /shop/login/authByCheck/ followed by
                // the member's sid and the content id. For content 15, the path ends in
                // /authByCheck/<sid>/15.
                String urlPath = String.format(ABVEnvironment.getInstance().acmsAddress + ABVDataCache.getInstance().getUrlPath() + "/shop/login/authByCheck/%s/%s",
                        ABVDataCache.getInstance().getMemberInfo().sid, projectDto.contentId);

                Intent intent = new Intent();
                intent.putExtra("contentId", projectDto.contentId);
                intent.putExtra("projectId", projectDto.projectId);
                intent.putExtra("xwalkOpenType", 3);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(this, HTMLXWalkWebViewActivity.class);

                ActivityHandlingHelper.getInstance().startHTMLXWalkWebActivity(this, intent, urlPath, projectDto.contentId, -1, -1, -1L, -1, false, -1);

            } catch (Exception e) {
                Logger.e(TAG, e);
                ErrorMessage.showErrorMessageToast(getApplicationContext(), ErrorCode.E107);
            } finally {
                closeProgressPopup();
            }
        }
    }

    /**
     * Pulls the project's tasks from the server and updates the local store to match. Returns the
     * server's lastEditDate, or null as soon as an attachment download fails. Inspect projects can
     * also throw P006 or P007 from the period checks.
     */
    public Date receptionTaskData(long projectId, Callback callback, boolean isPeriodValidate) throws NetworkDisconnectedException, ABVException, IOException, InterruptedException, NoSuchAlgorithmException, ZipException {
        Date lastEditDate;

        GetProjectDataParameters params = new GetProjectDataParameters(ABVDataCache.getInstance().getMemberInfo().sid, projectId);

        ProjectDto projectDto = mProjectLogic.getProject(projectId);
        ProjectContentDto mainProjectContentDto = mProjectContentDao.getProjectMainContent(projectId);
        // Local tasks read before any write. In the default branch, matched entries are removed as
        // server tasks are handled, so whatever remains is deleted at the end.
        List<TaskDto> existsTaskList = mTaskDao.selectAllTaskByProjectId(projectId);

        if (projectDto.projectReportType == Constant.ProjectReportType.INSPECT_REPORT) {

            // With validation on, a project whose start date is after today fails with P006, and
            // the message names the start date in yyyy/MM/dd.
            if (isPeriodValidate && DateTimeUtil.isDateBefore(DateTimeUtil.getCurrentSqlDate(), projectDto.projectStartDate)) {
                String msg = String.format(getString(R.string.msg_inspect_report_available_from), DateTimeUtil.toString(projectDto.projectStartDate, "yyyy/MM/dd"));
                throw new ABVException(ABVExceptionCode.P_E_ACMS_P006, msg);
            }

            // Sync TaskReport data AND attachedFile AND project JSON
            ProjectInspectDataJSON projectInspectDataJSON = AcmsClient.getInstance(ABVDataCache.getInstance().getUrlPath(), ABVEnvironment.getInstance().networkAdapter).getProjectInspectData(params);
            // progress Info
            int progressStep = projectInspectDataJSON.taskDtoList.size() != 0 ?  (40 / projectInspectDataJSON.taskDtoList.size()) : 0;
            // Create or Update or DataAll remove
            for (TaskDto taskDto : projectInspectDataJSON.taskDtoList) {
                // Tasks are matched by taskKey and updated or inserted. The per-task progress step
                // is 40 divided by the task count with integer division: 3 tasks add 13 each, 50
                // tasks add 0, and no tasks gives 0.
                if (isExistsTaskInList(existsTaskList, taskDto)) {
                    mTaskDao.update(taskDto);
                } else {
                    mTaskDao.insert(taskDto);
                }
                // Local reports of this task that the server no longer lists are deleted through
                // ProjectLogic and dropped from the local list. The loop below therefore compares
                // server reports only against the reports that remain.
                List<InspectTaskReportDto> alreadyExistsReportList = mInspectTaskReportDao.selectInspectTaskReportByTaskKey(taskDto.taskKey);
                List<InspectTaskReportDto> deleteTargetInspectTaskReportList = new ArrayList<>();
                for (InspectTaskReportDto alreadyExistsReport : alreadyExistsReportList) {
                    if (!isExistsInspectTaskReportInList(taskDto.InspectTaskReportList, alreadyExistsReport)) { // Delete reports that no longer exist on the server
                        mProjectLogic.deleteInspectTaskReport(projectDto.projectId, mainProjectContentDto.contentId, alreadyExistsReport);
                        deleteTargetInspectTaskReportList.add(alreadyExistsReport);
                    }
                }
                alreadyExistsReportList.removeAll(deleteTargetInspectTaskReportList);
                for (InspectTaskReportDto newInspectTaskReport : taskDto.InspectTaskReportList) {
                    // Create or Update
                    String attachedFileName = newInspectTaskReport.attachedFileName;
                    // Each server report gets its task's taskKey before matching, because
                    // isExistsInspectTaskReportInList compares taskKey, taskReportId and
                    // reportStartDate.
                    newInspectTaskReport.taskKey = taskDto.taskKey;
                    if (isExistsInspectTaskReportInList(alreadyExistsReportList, newInspectTaskReport)) { // Update
                        // Both update and create refresh the attachment first, and a failed
                        // download ends the whole pull with null before the row is written.
                        // Reports without jsonData are not written to the store.
                        refreshInspectTaskFile(projectId, mainProjectContentDto.contentId, taskDto.taskId, taskDto.taskKey, newInspectTaskReport.taskReportId, newInspectTaskReport.taskReportInfoId, newInspectTaskReport.reportStartDate, attachedFileName);
                        if (isSyncGetTaskFileError) {
                            return null;
                        }
                        if (newInspectTaskReport.jsonData != null) {
                            mProjectLogic.updateInspectTaskReport(taskDto.projectId, mainProjectContentDto.contentId, newInspectTaskReport, false, false, false, false);
                        }
                    } else { // Create
                        refreshInspectTaskFile(projectId, mainProjectContentDto.contentId, taskDto.taskId, taskDto.taskKey, newInspectTaskReport.taskReportId, newInspectTaskReport.taskReportInfoId, newInspectTaskReport.reportStartDate, attachedFileName);
                        if (isSyncGetTaskFileError) {
                            return null;
                        }
                        if (newInspectTaskReport.jsonData != null) {
                            mProjectLogic.insertInspectTaskReport(mainProjectContentDto.projectId, mainProjectContentDto.contentId, newInspectTaskReport, false, false);
                        }
                    }
                }
                callback.callback(progressStep);
            }
            // When validating the period, there must be report data to do
            if (isPeriodValidate) {
                // Checked after every task is stored: a validated sync with no to-do inspect
                // report fails with P007, and the data just received stays in the store.
                if (!mInspectTaskReportDao.existsToDoInspectTaskReportData(projectDto.projectId)) {
                    throw new ABVException(ABVExceptionCode.P_E_ACMS_P007, getString(R.string.msg_no_report_data));
                }
            }
            lastEditDate = projectInspectDataJSON.lastEditDate;
        }
        else {
            //sync TaskReport data AND attachedFile AND project JSON
            ProjectDataJSON projectDataJSON = AcmsClient.getInstance(ABVDataCache.getInstance().getUrlPath(), ABVEnvironment.getInstance().networkAdapter).getProjectData(params);

            //progress Info
            int progressStep = projectDataJSON.taskDtoList.size() != 0 ? 40 / projectDataJSON.taskDtoList.size() : 0;

            // Create or Update
            for (TaskDto taskDtoData : projectDataJSON.taskDtoList) {
                // Attachment names are read before any write so refreshTaskFile can compare them
                // with the names currently stored for the task.
                String directionsAttachedFileName = taskDtoData.taskDirectionsDto.attachedFileName;
                String reportAttachedFileName = taskDtoData.taskReportDto.attachedFileName;

                org.json.adf.JSONObject directionsJSON = new org.json.adf.JSONObject(taskDtoData.taskDirectionsDto.jsonData);
                //add task status to direction file
                directionsJSON.put("taskStatus", taskDtoData.taskStatus);

                // Matching here uses List.indexOf, that is TaskDto.equals, unlike the taskKey loop
                // of the inspect branch. A matched task is removed from existsTaskList so it
                // survives the cleanup below.
                if (existsTaskList.indexOf(taskDtoData) >= 0) {
                    refreshTaskFile(projectId, mainProjectContentDto.contentId, taskDtoData.taskId, taskDtoData.taskKey, directionsAttachedFileName, reportAttachedFileName);

                    if (isSyncGetTaskFileError) {
                        return null;
                    }

                    mProjectLogic.updateTaskDirections(taskDtoData.taskKey, taskDtoData.projectId, mainProjectContentDto.contentId, directionsJSON, taskDtoData.taskHotSpotInfo, directionsAttachedFileName, false, false);

                    existsTaskList.remove(taskDtoData);

                    // The report is written only when the server sent report JSON; directions are
                    // written for every task.
                    if (taskDtoData.taskReportDto.jsonData != null) {
                        mProjectLogic.updateTaskReport(taskDtoData.taskKey, taskDtoData.projectId, mainProjectContentDto.contentId, new JSONObject(taskDtoData.taskReportDto.jsonData), reportAttachedFileName, false, false);
                    }
                } else {
                    refreshTaskFile(projectId, mainProjectContentDto.contentId, taskDtoData.taskId, taskDtoData.taskKey, directionsAttachedFileName, reportAttachedFileName);
                    if (isSyncGetTaskFileError) {
                        return null;
                    }
                    mProjectLogic.insertTaskDirections(taskDtoData.taskKey, mainProjectContentDto.projectId, mainProjectContentDto.contentId, directionsJSON, taskDtoData.taskHotSpotInfo, directionsAttachedFileName, false, false);

                    if (taskDtoData.taskReportDto.jsonData != null) {
                        mProjectLogic.insertTaskReport(taskDtoData.taskKey, mainProjectContentDto.projectId, mainProjectContentDto.contentId, new JSONObject(taskDtoData.taskReportDto.jsonData), reportAttachedFileName, false, false);
                    }
                }
                callback.callback(progressStep);
            }

            // remain data removed
            for (TaskDto taskDtoData : existsTaskList) {
                // Tasks left in existsTaskList exist locally but not on the server, so their files
                // and task rows are removed.
                mProjectLogic.deleteTaskFileData(projectId, mainProjectContentDto.contentId, taskDtoData.taskKey);
                mTaskDao.delete(taskDtoData);
            }
            lastEditDate = projectDataJSON.lastEditDate;
        }

        // The final 40 is reported only for a completed pull; the early null returns skip it.
        callback.callback(40);
        return lastEditDate;
    }

    /**
     * Downloads and extracts a task's changed attachments and returns only after every download it
     * started has finished. It must not be called on the UI thread: each download counts the latch
     * down in onPostExecute, which runs on the UI thread, so waiting there would never end.
     */
    public void refreshTaskFile(final long projectId, final long contentId, final long taskId, final String taskKey, String directionsAttachedFileName, String reportAttachedFileName) throws ABVException, InterruptedException, ZipException, NoSuchAlgorithmException, IOException {
        // refresh temp task file dir
        FileUtil.delete(ABVEnvironment.getInstance().getTempTaskDirPath(contentId, taskKey));

        String currentDirectionsAttachedFileName = mTaskDirectionsDao.getTaskDirectionsAttachedFileName(taskKey);
        String currentReportAttachedFileName = mTaskReportDao.getTaskReportAttachedFileName(taskKey);

        // A file is fetched only when the server names one and that name differs from the stored
        // one. Stored a.zip against server a.zip skips the download, server b.zip fetches it, and
        // a null server name never downloads.
        final boolean isUpdateTaskDirectionsFile = directionsAttachedFileName != null && !directionsAttachedFileName.equals(currentDirectionsAttachedFileName);
        boolean isUpdateTaskReportFile = reportAttachedFileName != null && !reportAttachedFileName.equals(currentReportAttachedFileName);

        // The latch count equals the number of downloads started: 0, 1 or 2. With 0, await returns
        // at once. The report file is fetched only for level 1.
        int reportCount = (isUpdateTaskDirectionsFile) ? 1 : 0;
        reportCount += (mProjectAuthLevel == 1 && isUpdateTaskReportFile) ? 1 : 0;

        final CountDownLatch latch = new CountDownLatch(reportCount);

        if (isUpdateTaskDirectionsFile) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        Logger.i(TAG, "[Get Task Directions Files] projectId=%s, taskKey=%s, taskId=%s, attachedFileName=%s", projectId, taskKey, taskId, directionsAttachedFileName);
                        // The old directory is deleted before extracting so files missing from the
                        // new archive do not remain. getTaskFile's last argument is 0 for
                        // directions and 1 for reports, and the boolean path argument picks the
                        // directions (true) or report (false) directory.
                        FileUtil.delete(ABVEnvironment.getInstance().getProjectDirectionOrReportDirPath(projectId, taskKey, true));
                        String taskDirectionFile = mProjectLogic.getTaskFile(projectId, taskKey, taskId, directionsAttachedFileName, 0);
                        ContentFileExtractor.getInstance().extractZipFile(contentId, taskDirectionFile, ABVEnvironment.getInstance().getProjectDirectionOrReportDirPath(projectId, taskKey, true), null, true);
                    } catch (Exception e) {
                        Logger.e(TAG, e);
                        ABVToastUtil.showMakeText(getApplicationContext(), R.string.msg_error_task_receiving_failed, Toast.LENGTH_LONG);
                        isSyncGetTaskFileError = true;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    latch.countDown();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (mProjectAuthLevel == 1 && isUpdateTaskReportFile) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        Logger.i(TAG, "[Get Task Report Files] projectId=%s, taskKey=%s, taskId=%s, attachedFileName=%s", projectId, taskKey, taskId, reportAttachedFileName);
                        FileUtil.delete(ABVEnvironment.getInstance().getProjectDirectionOrReportDirPath(projectId, taskKey, false));
                        String taskReportFile = mProjectLogic.getTaskFile(projectId, taskKey, taskId, reportAttachedFileName, 1);
                        ContentFileExtractor.getInstance().extractZipFile(contentId, taskReportFile, ABVEnvironment.getInstance().getProjectDirectionOrReportDirPath(projectId, taskKey, false), null, true);
                    } catch (Exception e) {
                        Logger.e(TAG, e);
                        ABVToastUtil.showMakeText(getApplicationContext(), R.string.msg_error_task_report_receiving_failed, Toast.LENGTH_LONG);
                        isSyncGetTaskFileError = true;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    latch.countDown();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        latch.await();
    }

    /**
     * Same latch scheme as refreshTaskFile for one inspect report attachment, which only level 1
     * downloads; the same UI-thread rule applies.
     */
    public void refreshInspectTaskFile(final long projectId, final long contentId, final long taskId, final String taskKey, final int taskReportId, final int taskReportInfoId, Date inReportStartDate, String reportAttachedFileName) throws ABVException, InterruptedException, ZipException, NoSuchAlgorithmException, IOException {
        final String inReportStartDateString = DateTimeUtil.toString(inReportStartDate, "yyyy-MM-dd HH:mm:ss"); // used in the sql search
        final String inReportStartDateDateStringInternet = DateTimeUtil.toString_yyyyMMddHHmmss_none(inReportStartDate); // used in the file path
        // refresh temp task file dir
        FileUtil.delete(ABVEnvironment.getInstance().getTempTaskDirPath(contentId, taskKey));

        String currentReportAttachedFileName = mInspectTaskReportDao.getInspectTaskReportAttachedFileName(taskKey, taskReportId, inReportStartDateString);
        // Unlike refreshTaskFile, an empty name also counts as no file here. The stored name is
        // found by taskKey, taskReportId and the SQL-formatted start date.
        boolean isUpdateTaskReportFile = !StringUtil.isNullOrEmpty(reportAttachedFileName) && !reportAttachedFileName.equals(currentReportAttachedFileName);

        int reportCount = (mProjectAuthLevel == 1 && isUpdateTaskReportFile) ? 1 : 0;

        final CountDownLatch latch = new CountDownLatch(reportCount);

        if (mProjectAuthLevel == 1 && isUpdateTaskReportFile) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        Logger.i(TAG, "[Get Task Report Files] projectId=%s, taskKey=%s, taskId=%s, attachedFileName=%s", projectId, taskKey, taskId, reportAttachedFileName);
                        // Each report occurrence has its own directory keyed by taskReportId and
                        // start date, so refreshing one date leaves the task's other dates
                        // untouched.
                        FileUtil.delete(ABVEnvironment.getInstance().getProjectInspectReportDirFilePath(projectId, taskKey, taskReportId, inReportStartDateDateStringInternet));
                        String inspectTaskReportFile = mProjectLogic.getInspectTaskReportFile(projectId, taskKey, taskId, taskReportId, taskReportInfoId, inReportStartDateDateStringInternet, reportAttachedFileName);
                        ContentFileExtractor.getInstance().extractZipFile(contentId, inspectTaskReportFile, ABVEnvironment.getInstance().getProjectInspectReportDirFilePath(projectId, taskKey, taskReportId, inReportStartDateDateStringInternet), null, true);
                    } catch (Exception e) {
                        Logger.e(TAG, e);
                        ABVToastUtil.showMakeText(getApplicationContext(), R.string.msg_error_task_report_receiving_failed, Toast.LENGTH_LONG);
                        isSyncGetTaskFileError = true;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    latch.countDown();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        latch.await();
    }

    /**
     * panorama contentの追加を行う画面
     * @param projectDto
     */
    public void showPanoEntryDialog(final ProjectDto projectDto) {
        Logger.d(TAG, "*****************showPanoEntryDialog");
        // The dialog is built once. Each opening resets the name, clears the preview and deletes
        // the temp attached image directory, which also removes a rotated copy from an earlier
        // pick.
        if (mPanoEntryDialog == null) {
            mPanoEntryDialog = new Dialog(this);
            mPanoEntryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mPanoEntryDialog.setCanceledOnTouchOutside(false);
            mPanoEntryDialog.setContentView(R.layout.project_pano_entry_dialog);
        }

        mPanoCotnentImageView = (ImageView) mPanoEntryDialog.findViewById(R.id.pano_image_view);
        mPanoContentNameTextView = (TextView) mPanoEntryDialog.findViewById(R.id.project_name);
        mPanoContentNameTextView.setText(projectDto.projectName);
        mPanoCotnentImageView.setImageBitmap(null);
        FileUtil.delete(ABVEnvironment.getInstance().getCacheTempAttachedImageDirPath());

        mPanoEntryDialog.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPanoCotnentImageView.setImageBitmap(null);
                mSelectPanoContentUri = null;
                mPanoEntryDialog.dismiss();
                FileUtil.delete(ABVEnvironment.getInstance().getCacheTempAttachedImageDirPath());
            }
        });

        mPanoEntryDialog.findViewById(R.id.select_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pick returns through onActivityResult with request code 201, which fills
                // mSelectPanoContentUri and the preview.
                startCameraIntent(ABOOK_CHECK_PROJECT_PANO_CONTENT_IMAGE, "Camera", "image", false);
            }
        });

        // Set up event recievement of entry button
        mPanoEntryDialog.findViewById(R.id.btn_entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upload needs both a network and a picked image; if either is missing, a toast
                // appears and the dialog stays open.
                if (!ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
                    ABVToastUtil.showMakeText(ProjectListActivity.this, R.string.msg_network_offline, Toast.LENGTH_SHORT);
                    return;
                } else if (mSelectPanoContentUri == null) {
                    ABVToastUtil.showMakeText(ProjectListActivity.this, R.string.msg_pano_image_no_selected, Toast.LENGTH_SHORT);
                    return;
                }

                showProgressView(getResources().getString(R.string.msg_common_processing));
                CommonExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // isError is cleared only when sendPanoContent returns normally. Any other
                        // outcome closes the popup and leaves the dialog open for another try.
                        boolean isError = true;
                        String[] projection = {MediaStore.MediaColumns.DATA};
                        Cursor cursor = getContentResolver().query(mSelectPanoContentUri, projection, null, null, null);

                        String imageFilePath = null;
                        // A URI with the file scheme is read as a direct path. Other URIs
                        // go through the MediaStore DATA column. If neither gives a path, isError
                        // stays true and the popup simply closes.
                        if ("file".equals(mSelectPanoContentUri.getScheme())) {
                            imageFilePath = mSelectPanoContentUri.getPath();
                        } else if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                imageFilePath = cursor.getString(0);
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (imageFilePath != null) {
                            final File imageFile = new File(imageFilePath);

                            try {
                                mProjectLogic.sendPanoContent(projectDto.projectId, projectDto.projectName, imageFile);
                                isError = false;
                            } catch (ABVException e) {
                                // switch on the ordinal of the exception code
                                switch (e.getCode().ordinal()) {
                                    // Ordinals 26, 38 and 39 map to the 0500 toast, P001 and P002
                                    // respectively; every other code is logged and shown as E107.
                                    case 26:
                                        handleErrorMessageToast(ABVExceptionCode.S_E_ACMS_0500);
                                        break;
                                    case 38:
                                        showSimpleAlertDialog(R.string.app_name, R.string.P001);
                                        break;
                                    case 39:
                                        showSimpleAlertDialog(R.string.app_name, R.string.P002);
                                        break;
                                    default:
                                        Logger.e(TAG, "PanoContent send error", e);
                                        handleErrorMessageToast(ErrorCode.E107);
                                        break;
                                }
                            } catch (Exception e) {
                                Logger.e(TAG, e);
                                ErrorMessage.showErrorMessageToast(ProjectListActivity.this, ErrorCode.E107);
                            }
                        }

                        if (isError) {
                            closeProgressPopup();
                        } else {
                            // On success, the bar is set to 20 and the project gets its
                            // content-creating flag before the list reloads, so the reloaded rows
                            // include the flag.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialogHorizontal.setProgress(20);

                                    mProjectLogic.setContentCreatingFlg(projectDto.projectId);
                                    refreshProject();
                                }
                            });

                            // Ticker that first runs after 1000 ms, reposts itself every second
                            // and adds 8 each time. It reads the value before adding, so from 20
                            // it sees 20, 28, … and closes on the eleventh tick, which reads 100,
                            // about 11 s after the send. It then resets the dialog and requests a
                            // data refresh.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int updatedProgress = progressDialogHorizontal.getProgress();
                                    progressDialogHorizontal.setProgress(updatedProgress + 8);

                                    if(updatedProgress >= 100) {
                                        closeProgressPopup();
                                        mPanoEntryDialog.dismiss();
                                        mPanoCotnentImageView.setImageBitmap(null);
                                        mSelectPanoContentUri = null;
                                        dataRefresh(true);
                                    }else {
                                        handler.postDelayed(this, 1000);
                                    }
                                }
                            }, 1000);
                        }
                    }
                });
            }
        });

        if(mPanoEntryDialog != null) {
            mPanoEntryDialog.show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set before anything else so the following onResume skips its refresh. A cancelled result
        // or missing data gives a null uri, which keeps the previous selection.
        activityResultFlg = true;
        Uri uri = (data == null || resultCode != RESULT_OK) ? null : data.getData();

        // Pano Camera Request
        if (requestCode == ABOOK_CHECK_PROJECT_PANO_CONTENT_IMAGE) {
            if (uri != null) {
                mSelectPanoContentUri = uri;
                try {
                    String[] projectionPhoto = {MediaStore.MediaColumns.DATA};
                    final Cursor cursor = getContentResolver().query(mSelectPanoContentUri, projectionPhoto, null, null, null);

                    // Get image path
                    String photoPath = ABookCheckWebViewHelper.getInstance().contentSchemeUriToFilePath(cursor);
                    // Rotate photo
                    int degree = ABookCheckWebViewHelper.getInstance().rotateBitmapOrientation(photoPath);
                    // A photo with a non-zero orientation is saved again, rotated, into the temp
                    // attached image directory. The selection then switches to that file URI,
                    // which the entry handler reads through its file-scheme branch.
                    if (degree != 0) {
                        mLocalFile = ABookCheckWebViewHelper.getInstance().rotateBitmapToImageFile(degree, photoPath, ABVEnvironment.getInstance().getCacheTempAttachedImageDirPath());
                        mSelectPanoContentUri = Uri.fromFile(mLocalFile);
                    }

                    if (mSelectPanoContentUri != null) {
                        // The preview is decoded from whichever URI is now selected, and
                        // try-with-resources closes the stream. Missing files and I/O errors are
                        // only logged; the URI stays set while the preview stays empty.
                        try (InputStream inputStream = getContentResolver().openInputStream(mSelectPanoContentUri)) {
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            mPanoCotnentImageView.setImageBitmap(bitmap);
                        }
                    }
                } catch (FileNotFoundException e) {
                    Logger.e(TAG, "panoImageContent is not found", e);
                } catch (IOException e) {
                    Logger.e(TAG, "IOException = ", e);
                }
            }
        }
    }

    /**
     * show communication menu dialog
     */
    private void showCommunicationMenuDialog() {
        // A new dialog is built on every call. The unread check is repeated here so the message
        // list button shows the badge when any message has readingFlg false.
        mCommunicationMenuDialog = new Dialog(this);
        mCommunicationMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mCommunicationMenuDialog.setCanceledOnTouchOutside(false);
        mCommunicationMenuDialog.setContentView(R.layout.communication_menu_dialog);

        // update icon of push message list
        boolean isExistUnreadPushMessage = false;
        List<PushMessageDto> list = mPushMessageLogic.getAllPushMessageList();
        for(PushMessageDto dto : list) {
            if(!dto.readingFlg) {
                isExistUnreadPushMessage = true;
                break;
            }
        }
        ImageView messageListBtn = (ImageView) mCommunicationMenuDialog.findViewById(R.id.btn_push_message_list);
        if (isExistUnreadPushMessage) {
            messageListBtn.setBackgroundResource(R.drawable.ic_communication_push_message_list_with_badge);
        }
        else {
            messageListBtn.setBackgroundResource(R.drawable.ic_communication_push_message_list);
        }

        // button of meeting
        LinearLayout meetingItem = (LinearLayout) mCommunicationMenuDialog.findViewById(R.id.ll_item_meeting);
        meetingItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHandlingHelper.getInstance().startMeetingActivity();

                mCommunicationMenuDialog.dismiss();
            }
        });

        // button of push message
        LinearLayout pushMessageItem = (LinearLayout) mCommunicationMenuDialog.findViewById(R.id.ll_item_push_message);
        pushMessageItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending a message starts with choosing a project; that dialog then opens the
                // send dialog.
                showProjectSelectDialog();

                mCommunicationMenuDialog.dismiss();
            }
        });

        // button of push message list
        LinearLayout pushMessageListItem = (LinearLayout) mCommunicationMenuDialog.findViewById(R.id.ll_item_push_message_list);
        pushMessageListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPushMessageListDialog();

                mCommunicationMenuDialog.dismiss();
            }
        });

        // button of close
        mCommunicationMenuDialog.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCommunicationMenuDialog.dismiss();
            }
        });

        mCommunicationMenuDialog.show();
    }

    /**
     * show the select dialog for send message to project
     */
    private void showProjectSelectDialog() {
        mProjectSelectDialog = new Dialog(this);
        mProjectSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProjectSelectDialog.setCanceledOnTouchOutside(false);
        mProjectSelectDialog.setContentView(R.layout.project_select_dialog);

        // List view of project select
        mProjectSelectListView = (ListView) mProjectSelectDialog.findViewById(R.id.lv_project_select);
        // Lists mProjectList as currently loaded, so an active search limits which projects a
        // message can be sent to.
        mProjectSelectAdapter = new ProjectSelectAdapter(this, mProjectList);
        mProjectSelectListView.setAdapter(mProjectSelectAdapter);
        mProjectSelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProjectDto selectedProject = mProjectSelectAdapter.getItem(position);
                showPushMessageSendDialog(selectedProject);
                mProjectSelectDialog.dismiss();
            }
        });

        // button of close
        mProjectSelectDialog.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProjectSelectDialog.dismiss();
            }
        });

        mProjectSelectDialog.show();
    }

    /**
     * show the message list dialog
     */
    private void showPushMessageListDialog() {
        mPushMessageListDialog = new Dialog(this);
        mPushMessageListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPushMessageListDialog.setCanceledOnTouchOutside(false);
        mPushMessageListDialog.setContentView(R.layout.push_message_list_dialog);

        // List View of push message list
        mPushMessageListView = (ListView) mPushMessageListDialog.findViewById(R.id.lv_push_message);
        // Messages are loaded when the dialog opens; the back button reloads them so read marks
        // set in the detail view appear in the list.
        List<PushMessageDto> messageList = mPushMessageLogic.getAllPushMessageList();
        mPushMessageListAdapter = new PushMessageListAdapter(this, messageList);
        mPushMessageListView.setAdapter(mPushMessageListAdapter);
        mPushMessageListAdapter.setAdapterListener(new PushMessageListAdapter.PushMessageListAdapterListener() {
            @Override
            public void onDetailView(PushMessageDto dto) {
                showPushMessageDetailView(dto);
            }
        });
        mPushMessageListView.invalidate();
        mPushMessageListView.setClickable(false);

        // button of back
        mPushMessageListDialog.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<PushMessageDto> messageList = mPushMessageLogic.getAllPushMessageList();
                mPushMessageListAdapter.setItem(messageList);
                showPushMessgeListView(true);
            }
        });

        // button of close
        mPushMessageListDialog.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPushMessageListDialog.dismiss();
            }
        });

        showPushMessgeListView(true);

        mPushMessageListDialog.show();
    }

    /**
     * show the detail page of message
     * @param dto : The PushMessageDto selected from message list
     */
    private void showPushMessageDetailView(PushMessageDto dto) {
        // The message is marked read both on this object and in the store through
        // updateReadingFlg, so the list and the toolbar badge agree on the next reload.
        dto.readingFlg = true;
        TextView message = (TextView) mPushMessageListDialog.findViewById(R.id.tv_message);
        TextView sendDate = (TextView) mPushMessageListDialog.findViewById(R.id.tv_send_date);
        TextView projectName = (TextView) mPushMessageListDialog.findViewById(R.id.tv_project_name);
        TextView sendUser = (TextView) mPushMessageListDialog.findViewById(R.id.tv_send_user);
        message.setText(dto.pushMessage);
        sendDate.setText(DateTimeUtil.toString(dto.pushSendDate, "yyyy/MM/dd HH:mm"));
        projectName.setText(dto.projectName);
        sendUser.setText(dto.pushSendLoginId);

        mPushMessageLogic.updateReadingFlg(dto.pushMessageId);

        showPushMessgeListView(false);
    }

    /**
     * show different layout of message list dialog
     * @param isListView : true - show list view; false - show detail view
     */
    private void showPushMessgeListView(boolean isListView) {
        // Switches one dialog between list and detail modes. Close is visible in both; back and
        // the detail block appear only in detail mode.
        TextView title = (TextView) mPushMessageListDialog.findViewById(R.id.tv_toolbar_title);
        if(isListView) {
            mPushMessageListView.setVisibility(View.VISIBLE);
            mPushMessageListDialog.findViewById(R.id.close_btn).setVisibility(View.VISIBLE);
            mPushMessageListDialog.findViewById(R.id.back_btn).setVisibility(View.GONE);
            mPushMessageListDialog.findViewById(R.id.ll_detail).setVisibility(View.GONE);
            title.setText(getString(R.string.push_message_list));
        }
        else {
            mPushMessageListView.setVisibility(View.GONE);
            mPushMessageListDialog.findViewById(R.id.close_btn).setVisibility(View.VISIBLE);
            mPushMessageListDialog.findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
            mPushMessageListDialog.findViewById(R.id.ll_detail).setVisibility(View.VISIBLE);
            title.setText(getString(R.string.title_message_detail));
        }
    }

    /**
     * Show the send push message dialog by project
     * @param projectDto : The projectDto selected from select project list
     */
    private void showPushMessageSendDialog(final ProjectDto projectDto) {
        // Built again for each chosen project. Back returns to project selection, send posts the
        // current text for this projectId, and the fixed-message row opens the fixed message list.
        mPushMessageSendDialog = new Dialog(this);
        mPushMessageSendDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPushMessageSendDialog.setCanceledOnTouchOutside(false);
        mPushMessageSendDialog.setContentView(R.layout.push_message_send_dialog);

        // list view of fix push message
        mFixPushMessageListView = (ListView) mPushMessageSendDialog.findViewById(R.id.listView);

        // back button of send push message dialog
        mPushMessageSendDialog.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go back to the select project dialog
                showProjectSelectDialog();
                mPushMessageSendDialog.dismiss();
            }
        });

        // close button
        mPushMessageSendDialog.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPushMessageSendDialog.dismiss();
            }
        });

        // send push message button
        mPushMessageSendDialog.findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPushMessageRequest(projectDto.projectId);
            }
        });

        // send target message radio group
        RadioGroup radioGroup = (RadioGroup) mPushMessageSendDialog.findViewById(R.id.send_target_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the in_gourp button gives 0; every other checked id, including -1 when the
                // group is cleared, gives 1.
                if(checkedId == R.id.in_gourp) {
                    mSendType = 0;
                }
                else {
                    mSendType = 1;
                }
            }
        });

        // move to fix message button
        mPushMessageSendDialog.findViewById(R.id.fix_push_message_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFixPushMessageView();
            }
        });

        TextView messageTitle = (TextView) mPushMessageSendDialog.findViewById(R.id.message_title);
        // The title starts as free input; picking a fixed message replaces it with that message's
        // name.
        messageTitle.setText(getString(R.string.free_input) + " > ");
        TextView projectName = (TextView) mPushMessageSendDialog.findViewById(R.id.project_name);
        projectName.setText(projectDto.projectName);

        mPushMessageSendDialog.show();
    }

    /**
     * show different layout of push message send dialog
     * @param isSendView : true - show edit box layout; false - show fix message list
     */
    private void showSendPushMessgeView(boolean isSendView) {
        // Edit mode hides back and the list and opens the keyboard on the message box. List mode
        // shows back and hides close, so the list is left by picking an item or by back, which
        // returns to project selection.
        if(isSendView) {
            mFixPushMessageListView.setVisibility(View.GONE);
            mPushMessageSendDialog.findViewById(R.id.back_btn).setVisibility(View.GONE);
            mPushMessageSendDialog.findViewById(R.id.push_send_layout).setVisibility(View.VISIBLE);
            mPushMessageSendDialog.findViewById(R.id.close_btn).setVisibility(View.VISIBLE);
            KeyboardUtils.show(this, (EditText) mPushMessageSendDialog.findViewById(R.id.message));
        }
        else {
            mFixPushMessageListView.setVisibility(View.VISIBLE);
            mPushMessageSendDialog.findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
            mPushMessageSendDialog.findViewById(R.id.push_send_layout).setVisibility(View.GONE);
            mPushMessageSendDialog.findViewById(R.id.close_btn).setVisibility(View.GONE);
        }
    }

    /**
     * Do the http request for send push message
     * @param projectId : The target push message projectId
     */
    private void sendPushMessageRequest(long projectId) {
        if (!ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
            ABVToastUtil.showMakeText(this, R.string.request_network_connection, Toast.LENGTH_SHORT);
            return;
        }

        EditText editText = (EditText) mPushMessageSendDialog.findViewById(R.id.message);
        String message = editText.getText().toString();
        // Only plain spaces are removed for the empty check, so a message of spaces is refused
        // while other whitespace counts as text.
        if(message.replace(" ", "").length() == 0) {
            ABVToastUtil.showMakeText(this, R.string.push_message_input_null, Toast.LENGTH_SHORT);
            return;
        }

        // 207バイト以上入力されていた場合
        int byteLength = message.getBytes(StandardCharsets.UTF_8).length;
        // The limit is counted in UTF-8 bytes, not characters: 206 bytes pass and 207 are refused.
        // For example, 69 three-byte characters make 207 bytes and are refused, while 206 ASCII
        // letters pass.
        if (byteLength >= 207) {
            ABVToastUtil.showMakeText(this, R.string.push_message_input_over, Toast.LENGTH_SHORT);
            return;
        }

        // The request runs within this call under a progress popup that finally closes. The send
        // dialog closes only when the logic reports success, so after a failure the text stays for
        // another try.
        ProgressDialogHelper.showProgressPopup(this, true,  getString(R.string.file_initialization));

        try {
            // do push message send request
            boolean isSendSuccess = mPushMessageLogic.sendPushMessageRequest(mSendType, message, projectId);

            // close send view and toast
            if(isSendSuccess) {
                mPushMessageSendDialog.dismiss();
                ABVToastUtil.showMakeText(this, R.string.push_message_send_success, Toast.LENGTH_SHORT);
            }
            else {
                ABVToastUtil.showMakeText(this, R.string.push_message_send_fail, Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
            ABVToastUtil.showMakeText(this, R.string.push_message_send_fail, Toast.LENGTH_SHORT);
        } finally {
            ProgressDialogHelper.closeProgressPopup();
        }
    }

    /**
     * show the fix push message list view
     */
    private void showFixPushMessageView() {
        // Offline, the list is not requested and the send view stays as it is.
        if (!ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
            ABVToastUtil.showMakeText(this, R.string.request_network_connection, Toast.LENGTH_SHORT);
            return;
        }

        // close the keyboard to avoid status error
        EditText editText = (EditText) mPushMessageSendDialog.findViewById(R.id.message);
        KeyboardUtils.hide(this, editText);

        ProgressDialogHelper.showProgressPopup(this, true,  getString(R.string.file_initialization));
        try {
            // Get fix push message list
            List<FixPushMessageDto> dtoList = mPushMessageLogic.getFixPushMessage();

            // Insert free input item
            FixPushMessageDto dto = new FixPushMessageDto();
            // A free-input entry with only a name is placed at index 0, so every server message
            // sits one position later in the list than in dtoList as returned.
            dto.name = getString(R.string.free_input);
            dtoList.add(0, dto);
            // Re-new the full menu list view
            mFixPushMessageListView.setAdapter(new FixPushMessageAdapter(this, dtoList, mSelectedFixPuchMessagePosition));
            mFixPushMessageListView.invalidate();
            mFixPushMessageListView.setClickable(true);
            mFixPushMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing an item remembers its position for the next opening, sets the title
                    // and box from the item, and moves the cursor to the end before switching back
                    // to edit mode.
                    mSelectedFixPuchMessagePosition = position;
                    FixPushMessageDto dto = (FixPushMessageDto) parent.getItemAtPosition(position);
                    TextView messageTitle = (TextView) mPushMessageSendDialog.findViewById(R.id.message_title);
                    messageTitle.setText(dto.name + " > ");
                    // set the message input box
                    EditText editText = (EditText) mPushMessageSendDialog.findViewById(R.id.message);
                    editText.setText(dto.value);
                    editText.setSelection(editText.getText().length());

                    // change layout to edit box
                    showSendPushMessgeView(true);
                }
            });

            // change the layout to the fix message list
            showSendPushMessgeView(false);
        } catch (Exception e) {
            Logger.e(TAG, e);
            ABVToastUtil.showMakeText(this, R.string.respons_fix_push_message_fail, Toast.LENGTH_SHORT);
        } finally {
            ProgressDialogHelper.closeProgressPopup();
        }
    }

    /**
     * Matches by taskKey alone; an empty list gives false.
     */
    private boolean isExistsTaskInList(List<TaskDto> dtoList, TaskDto dto) {
        for (TaskDto taskDto :dtoList) {
            if (taskDto.taskKey.equals(dto.taskKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A report is identified by taskKey, taskReportId and reportStartDate together, so the same
     * report on another start date counts as a different row.
     */
    private boolean isExistsInspectTaskReportInList(List<InspectTaskReportDto> dtoList, InspectTaskReportDto dto) {
        for (InspectTaskReportDto listDto :dtoList) {
            if (listDto.taskKey.equals(dto.taskKey) && listDto.taskReportId == dto.taskReportId && listDto.reportStartDate.equals(dto.reportStartDate)) {
                return true;
            }
        }
        return false;
    }
}
