/*
 * Keeps local projects, task directions, task reports and inspection reports in step with the
 * server, and manages each task's attachment directories on disk. Project sync pulls the server
 * project list and the worker groups, merges them into local rows, and removes local projects,
 * with their tasks and directories, that the server no longer lists. The edit methods write
 * per-item rows, a JSON snapshot and send flags through the DAOs. They then prune the per-user
 * temp directory to the names in the input's "attached" object and copy it into the project
 * directory. The send methods zip attachments for rows the DAOs report as sendable, post them
 * through AcmsClient, and then reset flags or delete rows; the create*Json methods write viewer
 * JSON files from the stored rows.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.json.check.WorkerGroupJSON;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.AcmsParameters;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.GetTaskFileParameters;
import jp.ralnovio.abook.abv.bl.acms.type.ProjectAuthLevel;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.bl.common.Constant;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.ABVExceptionCode;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.SecurityUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.InspectTaskReportDao;
import jp.ralnovio.abook.abv.bl.data.dao.ProjectContentDao;
import jp.ralnovio.abook.abv.bl.data.dao.ProjectDao;
import jp.ralnovio.abook.abv.bl.data.dao.PushMessageDao;
import jp.ralnovio.abook.abv.bl.data.dao.TaskDao;
import jp.ralnovio.abook.abv.bl.data.dao.TaskDirectionsDao;
import jp.ralnovio.abook.abv.bl.data.dao.TaskDirectionsItemsDao;
import jp.ralnovio.abook.abv.bl.data.dao.TaskReportDao;
import jp.ralnovio.abook.abv.bl.data.dao.TaskReportItemsDao;
import jp.ralnovio.abook.abv.bl.data.dao.TaskReportSendDao;
import jp.ralnovio.abook.abv.bl.data.dao.WorkerGroupDao;
import jp.ralnovio.abook.abv.bl.dto.CategoryContentDto;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.InspectTaskReportDto;
import jp.ralnovio.abook.abv.bl.dto.ProjectContentDto;
import jp.ralnovio.abook.abv.bl.dto.ProjectDto;
import jp.ralnovio.abook.abv.bl.dto.PushMessageDto;
import jp.ralnovio.abook.abv.bl.dto.TaskDirectionsDto;
import jp.ralnovio.abook.abv.bl.dto.TaskDirectionsItemsDto;
import jp.ralnovio.abook.abv.bl.dto.TaskDto;
import jp.ralnovio.abook.abv.bl.dto.TaskReportDto;
import jp.ralnovio.abook.abv.bl.dto.TaskReportItemsDto;
import jp.ralnovio.abook.abv.bl.dto.TaskReportSendDto;
import jp.ralnovio.abook.abv.bl.dto.WorkerGroupDto;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.adf.util.StringUtil;

import net.lingala.zip4j.exception.ZipException;

import org.json.adf.JSONArray;
import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 * The fields cache and networkAdapter, used for every server call below, are inherited from
 * AbstractLogic.
 */
public class ProjectLogic extends AbstractLogic {

	/**
	 * Log tag passed to every Logger call in this class.
	 */
	private static final String TAG = "ProjectLogic";

	/**
	 * Each DAO below is fetched once in the constructor through AbstractDao.getDao and reused by
	 * every method.
	 */
	private ProjectDao mProjectDao;
	private ProjectContentDao mProjectContentDao;
	private ContentDao mContentDao;
	private WorkerGroupDao mWorkerGroupDao;
	private TaskDao mTaskDao;
	private TaskDirectionsDao mTaskDirectionsDao;
	private TaskDirectionsItemsDao mTaskDirectionsItemsDao;
	private TaskReportDao mTaskReportDao;
	private TaskReportSendDao mTaskReportSendDao;
	private TaskReportItemsDao mTaskReportItemsDao;
	private InspectTaskReportDao mInspectTaskReportDao;

	private PushMessageDao mPushMessageDao;
	
	/**
	 * The constructor only looks up DAOs; it does no database or network work.
	 */
	public ProjectLogic() {
		mProjectDao = AbstractDao.getDao(ProjectDao.class);
		mProjectContentDao = AbstractDao.getDao(ProjectContentDao.class);
		mContentDao = AbstractDao.getDao(ContentDao.class);
		mWorkerGroupDao = AbstractDao.getDao(WorkerGroupDao.class);
		mTaskDao = AbstractDao.getDao(TaskDao.class);
		mTaskDirectionsDao = AbstractDao.getDao(TaskDirectionsDao.class);
		mTaskDirectionsItemsDao = AbstractDao.getDao(TaskDirectionsItemsDao.class);
		mTaskReportDao = AbstractDao.getDao(TaskReportDao.class);
		mTaskReportSendDao = AbstractDao.getDao(TaskReportSendDao.class);
		mTaskReportItemsDao = AbstractDao.getDao(TaskReportItemsDao.class);
		mInspectTaskReportDao = AbstractDao.getDao(InspectTaskReportDao.class);
		mPushMessageDao = AbstractDao.getDao(PushMessageDao.class);
	}
	
	/**
	 * Initialize Project.
	 * @throws AcmsException
	 * @throws NetworkDisconnectedException
	 */
	public void initializeProjects() throws AcmsException, NetworkDisconnectedException {
		// For retrieve local project
		// Check local and server  
		retrieveServerProject();
		// Insert WorkerGroup
		setWorkerGroupList();
	}

	/**
	 * Retrieve server project
	 * @throws AcmsException
	 * @throws NetworkDisconnectedException
	 */
	private void retrieveServerProject() throws AcmsException, NetworkDisconnectedException {
		// Captured before any insert or delete, so the later pass that finds projects gone from
		// the server compares against local state as it was before this sync.
		List<ProjectDto> localProjectList = mProjectDao.getAllProject();											// Retrieve local project list

		// Get Server project
		final AcmsParameters acmsParameters = new AcmsParameters(cache.getMemberInfo().sid);
		// A network or server failure here propagates before any local row has been changed.
		List<ProjectDto> serverProjectList = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).getProjectList(acmsParameters).projectList;

		// Check server project
		for (ProjectDto serverProjectDto : serverProjectList) {
			// Stays true unless some local row has the same projectId as this server project.
			boolean isNewProject = true;

			// Check local data
			for (ProjectDto localProjectDto : localProjectList) {
				// Local and server data is same -> Update server data to local
				if (serverProjectDto.projectId.equals(localProjectDto.projectId)) {
					// If the last-edit stamp is unchanged, the local needSyncFlg is carried over
					// so a pending sync mark survives; a different stamp always forces a sync.
					if (serverProjectDto.equalsLastEdit(localProjectDto)) {
						serverProjectDto.needSyncFlg = localProjectDto.needSyncFlg;
					} else {
						serverProjectDto.needSyncFlg = true;
					}
					// Update project content
					List<Long> contentIdList = mProjectContentDao.getContentIds(serverProjectDto.projectId);
					// contentIdList starts as the local content ids; each server content found in
					// it is removed, so afterwards it holds only ids the server no longer links.
					for (ProjectContentDto projectContentDto : serverProjectDto.projectContentDtoList) {
						// A null list means there are no local links to compare, so every server
						// link is inserted.
						if (contentIdList == null) {
							// Insert content
							mProjectContentDao.insertProjectContent(projectContentDto);
						} else {
							// remove(int) takes the position returned by indexOf, so exactly that
							// matched entry is dropped rather than a value lookup.
							int isExist = contentIdList.indexOf(projectContentDto.contentId);
							if (isExist >= 0) {
								// exist
								// remove
								contentIdList.remove(isExist);
							} else {
								// not exist
								// insert content
								mProjectContentDao.insertProjectContent(projectContentDto);
							}
						}
					}
					
					// Remove unused content
					if (contentIdList != null) {
						// Ids still left were not in the server's list for this project, so their
						// links are deleted.
						for (Long deleteContentId : contentIdList) {
							// Delete content
							mProjectContentDao.deleteProjectContent(localProjectDto.projectId, deleteContentId);
						}
					}

					// 再同期時、メインコンテンツが存在する場合はコンテンツ作成中フラグをfalseにする
					if (mProjectContentDao.isExistMainProjectContent(serverProjectDto.projectId)) {
						// Once a main content link exists after re-sync, the content-creating flag
						// set by setContentCreatingFlg is cleared.
						serverProjectDto.contentCreatingFlg = false;
					}

					// Update project
					mProjectDao.update(serverProjectDto);

					// Marks the project as handled so the new-project branch below is skipped.
					isNewProject = false;
					break;
				}
			}

			// ローカルに無いプロジェクトは新規プロジェクトとして登録する
			// 関連コンテンツがコンテンツ情報に存在しない場合は登録しない
			if (isNewProject) {
				// Set when any link flagged projectContentFlg points to a content that ContentDao
				// does not have yet.
				boolean isContinue = false;

				for (ProjectContentDto projectContentDto : serverProjectDto.projectContentDtoList) {
					// 更新対象のコンテンツを判定
					if (projectContentDto.projectContentFlg) {
						if (mContentDao.getContent(projectContentDto.contentId) == null) {
							// コンテンツ情報が取得できていない
							isContinue = true;
						}
					}
				}
			
				// A skipped project is neither inserted nor deleted, because the server still
				// lists it; it is evaluated again the next time this runs. The continue also skips
				// its push-message insert.
				if (isContinue) {
					continue;
				}

				// New projects always start marked for sync and not creating content.
				serverProjectDto.needSyncFlg = true;
				serverProjectDto.contentCreatingFlg = false;


				// New project
				// Just Insert to local
				mProjectDao.insert(serverProjectDto);

				// Insert ProjectContent
				for (ProjectContentDto projectContentDto : serverProjectDto.projectContentDtoList) {
					// All of a new project's content links are inserted without comparison, since
					// none exist locally.
					mProjectContentDao.insertProjectContent(projectContentDto);
				}
			}
			
			// プッシュメッセージ
			for (PushMessageDto pushMessageDto : serverProjectDto.pushMessageList) {
				// Push messages are inserted for both updated and newly inserted projects.
				mPushMessageDao.insert(pushMessageDto);
			}
		}

		// Check local project
		List<ProjectDto> deleteProjectList = new ArrayList<ProjectDto>();
		// Second pass: any local project whose id appears nowhere in the server list is collected
		// for removal.
		for (ProjectDto localProjectDto : localProjectList) {
			// Check exists in server
			boolean isDeleteProject = true;
			for (ProjectDto serverProjectDto : serverProjectList) {
				if (localProjectDto.projectId.equals(serverProjectDto.projectId)) {
					isDeleteProject = false;
					break;
				}
			}

			// If project not in server -> Delete local project
			if (isDeleteProject) {
				// Collected first and removed after the scan, so localProjectList is never changed
				// while it is being iterated.
				deleteProjectList.add(localProjectDto);
			}
		}
		// Removal order is task rows, push messages, the project row, then the project directory
		// on disk.
		for (ProjectDto projectDto : deleteProjectList) {
			// Delete tasks
			List<TaskDto> taskDtoList = mTaskDao.selectAllTaskByProjectId(projectDto.projectId);
			for (TaskDto taskDeleteDto : taskDtoList) {
				mTaskDao.delete(taskDeleteDto);
			}

			// Delete push message
			mPushMessageDao.delete(projectDto.projectId);

			mProjectDao.delete(projectDto);

			// Delete project directory
			File deleteProjectDir = new File(ABVEnvironment.getInstance().getProjectDirFile(projectDto.projectId));
			// The directory is removed last, after the database rows are gone.
			FileUtil.delete(deleteProjectDir);
		}
	}

	/**
	 * worker group retrieve and insert
	 * @throws NetworkDisconnectedException 
	 * @throws AcmsException
	 */
	private void setWorkerGroupList() throws NetworkDisconnectedException, AcmsException {
		// The server list is fetched before deleteAll, so a network or server failure leaves the
		// previous worker groups in place.
		final AcmsParameters acmsParameters = new AcmsParameters(cache.getMemberInfo().sid);
		final WorkerGroupJSON workerGroupJSON = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).getWorkerGroupList(acmsParameters);

		// Delete all worker group
		mWorkerGroupDao.deleteAll();

		// Insert all worker group
		for (WorkerGroupDto workerGroupDto : workerGroupJSON.workerGroupList) {
			mWorkerGroupDao.insert(workerGroupDto);
		}
	}

	/**
	 * taskDirection DB insert
	 * @param taskKey
	 * @param projectId
	 * @param userId
	 * @param inputData
	 * @param positionInfo
	 * @param localAttachedFileName
	 * @param attachedFileFlg
	 * @param sendFlg
	 * @throws IOException 
	 */
	public void insertTaskDirections(String taskKey, long projectId, long userId, JSONObject inputData, String positionInfo, String localAttachedFileName, boolean attachedFileFlg, boolean sendFlg) throws IOException {
		// A new task row is built from scratch; taskStatus keeps its default unless the input has
		// a top-level "taskStatus".
		TaskDto taskDto = new TaskDto();

		TaskDirectionsDto taskDirectionsDto = new TaskDirectionsDto();
		
		// Set to taskDirectionsJson
		JSONObject taskDirectionsJsonObject = inputData.getJSONObject("task");

		// Data
		taskDto.taskKey = taskKey;
		taskDto.projectId = projectId;
		taskDto.taskHotSpotInfo = positionInfo;

		// Each key under "task" becomes one directions item row for this taskKey.
		for (Iterator<String> itr = taskDirectionsJsonObject.keys(); itr.hasNext();)
		{
			TaskDirectionsItemsDto taskDirectionsItemsDto = new TaskDirectionsItemsDto();
			final String key = itr.next();
			
			// A key starting with "q_1_" supplies the task code; if several keys match, the one
			// iterated last wins.
			if (key.startsWith("q_1_")) {
				taskDto.taskCode = taskDirectionsJsonObject.getString(key);
			}
						
			taskDirectionsItemsDto.taskKey = taskKey;
			taskDirectionsItemsDto.itemKey = key;
			// Values for which getString throws JSONException are left out of the item rows but
			// stay in the stored jsonData.
			try {
				taskDirectionsItemsDto.inputValue = taskDirectionsJsonObject.getString(key);
			} catch (JSONException e) {
				continue;
			}
			mTaskDirectionsItemsDao.insertTaskDirectionsItems(taskDirectionsItemsDto);
		}

		taskDirectionsDto.taskKey = taskKey;
		// The whole input, including "task" and "attached", is kept as the JSON snapshot later
		// read by createTaskDirectionsJson.
		taskDirectionsDto.jsonData = inputData.toString();
		taskDirectionsDto.dataSendFlg = sendFlg;
		taskDirectionsDto.attachedFileSendFlg = attachedFileFlg;
		// When null is passed, localAttachedFileName keeps the DTO's default value.
		if (localAttachedFileName != null) {
			taskDirectionsDto.localAttachedFileName = localAttachedFileName;
		}

		if (inputData.has("taskStatus")) {
			taskDto.taskStatus = inputData.getInt("taskStatus");
		}

		// Insert to db
		mTaskDirectionsDao.insert(taskDirectionsDto);
		// The directions row is inserted before the task row that shares its taskKey.
		mTaskDao.insert(taskDto);
		
		// 一時格納ディレクトリからファイルをコピーする
		String tmpDirDir = ABVEnvironment.getInstance().getTempTaskDirPath(userId, taskKey);

       	// The values of "attached" are the file names to keep; for example, with a.jpg and b.jpg
       	// in the temp directory and only a.jpg listed, b.jpg is deleted before the copy.
       	List<String> attachedList = JSONObject.getValues(
       			inputData.getJSONObject("attached"));
		deleteDifferentialFile(tmpDirDir, attachedList);

		// The true flag selects the directions directory for this task rather than the report
		// directory.
		String sourceDirPath = ABVEnvironment.getInstance().getProjectDirectionOrReportDirPath(projectId, taskKey, true);
		// The temp directory is removed only when the copy reports success, so the files stay in
		// place for another attempt if it fails.
		if (FileUtil.copy(tmpDirDir, sourceDirPath, true)) {
			FileUtil.delete(tmpDirDir);
		}
		
	}

	/**
	 * taskDirection 指示更新
	 * @param taskKey
	 * @param projectId
	 * @param userId
	 * @param inputData
	 * @param positionInfo
	 * @param localAttachedFileName
	 * @param attachedFileFlg
	 * @param sendFlg
	 * @throws IOException
	 */
	public void updateTaskDirections(String taskKey, long projectId, long userId, JSONObject inputData, String positionInfo, String localAttachedFileName, boolean attachedFileFlg, boolean sendFlg) throws IOException {
		// Get data
		TaskDto taskDto = mTaskDao.getTaskByTaskKey(taskKey);

		// Without a task row nothing is updated; the method only logs a warning.
		if (taskDto == null) {
			Logger.w(TAG, "taskDto is null");
			return;
		}

		// Read by the same taskKey and used without a null check, so a task row is expected to
		// have a matching directions row.
		TaskDirectionsDto taskDirectionsDto = mTaskDirectionsDao.getTaskDirections(taskKey);

		taskDto.projectId = projectId;
		taskDto.taskHotSpotInfo = positionInfo;

		// Set to taskDirectionsItemsDto
		JSONObject taskDirectionsJsonObject = inputData.getJSONObject("task");
		taskDirectionsJsonObject.keys();

		// Only item rows that already exist are touched; keys in the input with no row are not
		// added.
		List<TaskDirectionsItemsDto> dbList = mTaskDirectionsItemsDao.getTaskDirectionsItemByTaskKey(taskKey);
		// update directions item tbl
		for (TaskDirectionsItemsDto taskDirectionsItemsDto : dbList) {
			try {
				// An item whose key is absent from the input throws JSONException and keeps its
				// stored value.
				String newInputValue = taskDirectionsJsonObject.getString(taskDirectionsItemsDto.itemKey);

				// Whether item is changed
				if (!newInputValue.equals(taskDirectionsItemsDto.inputValue)) {
					taskDirectionsItemsDto.inputValue = newInputValue;

					// set task code if question id is "q_1_"
					if(taskDirectionsItemsDto.itemKey.startsWith("q_1_")) {
						taskDto.taskCode = taskDirectionsItemsDto.inputValue;
					}

					mTaskDirectionsItemsDao.updateTaskDirectionsItems(taskDirectionsItemsDto);
				}

			} catch (JSONException e) {
				// 指示時
				continue;
			}
		}

		// The snapshot and the data-send flag always follow the latest input.
		taskDirectionsDto.jsonData = inputData.toString();
		taskDirectionsDto.dataSendFlg = sendFlg;

		// The attachment-send flag is sticky: if a previous edit set it and nothing has sent it
		// yet, passing false here does not clear it.
		if (!taskDirectionsDto.attachedFileSendFlg) {
			taskDirectionsDto.attachedFileSendFlg = attachedFileFlg;
		}

		// A null name leaves the stored local attachment name as it was.
		if (localAttachedFileName != null) {
			taskDirectionsDto.localAttachedFileName = localAttachedFileName;
		}

		if (inputData.has("taskStatus")) {
			taskDto.taskStatus = inputData.getInt("taskStatus");
		}

		// Update db
		mTaskDirectionsDao.update(taskDirectionsDto);
		// The directions row is written before the task row.
		mTaskDao.update(taskDto);
		
		String tmpDirDir = ABVEnvironment.getInstance().getTempTaskDirPath(userId, taskKey);
		String destinationDirPath = ABVEnvironment.getInstance().getProjectDirectionOrReportDirPath(projectId, taskKey, true);

       	// Files move only while the attachment-send flag is set; the destination is pruned as well
       	// as the temp directory, so attachments removed in the input also disappear from the saved
       	// copy.
       	if (taskDirectionsDto.attachedFileSendFlg) {
			List<String> attachedList = JSONObject.getValues(
	       			inputData.getJSONObject("attached"));
			
			// 添付リストに無いファイルを一時ディレクトリと本体ディレクトリから削除する
			deleteDifferentialFile(tmpDirDir, attachedList);
			deleteDifferentialFile(destinationDirPath, attachedList);
			if (FileUtil.copy(tmpDirDir, destinationDirPath, true)) {
				FileUtil.delete(tmpDirDir);
			}
       	}
	}

	/**
	 * taskDirection 指示削除
	 * @param projectId
	 * @param userId
	 * @param taskKey
	 */
	public void deleteTaskDirections(long projectId, long userId, String taskKey) {
		// Get data
		TaskDto taskDto = mTaskDao.getTaskByTaskKey(taskKey);

		// With no task row the method returns silently.
		if (taskDto == null) {
			return;
		}

		TaskDirectionsDto taskDirectionsDto = mTaskDirectionsDao.getTaskDirections(taskKey);
		
		// Soft delete: dataSendFlg queues the row for sendTaskDirectionsData, which sends delFlg
		// as "1" and then removes the task through deleteTaskData.
		taskDirectionsDto.dataSendFlg = true;
		// Cleared so no attachment zip is built for a task being deleted.
		taskDirectionsDto.attachedFileSendFlg = false;
		taskDto.delFlg = true;

		// Update db
		mTaskDirectionsDao.update(taskDirectionsDto);
		mTaskDao.update(taskDto);

		// Local files are removed at once, before the delete has been sent.
		deleteTaskFileData(projectId, userId, taskKey);
	}

	/**
	 * taskReport DB insert
	 * @param taskKey
	 * @param projectId
	 * @param userId
	 * @param inputData
	 * @param positionInfo
	 * @param attachedFileFlg
	 * @param sendFlg
	 * @throws IOException
	 */
	public void insertTaskReport(String taskKey, long projectId, long userId, JSONObject inputData, String positionInfo, boolean attachedFileFlg, boolean sendFlg) throws IOException {
		// Get data
		TaskDto taskDto = mTaskDao.getTaskByTaskKey(taskKey);
		// A report can only be attached to an existing task; otherwise nothing is stored.
		if (taskDto == null) {
			return;
		}

		TaskReportDto taskReportDto = new TaskReportDto();

		// Set to taskReportJson
		JSONObject taskReportJsonObject = inputData.getJSONObject("task");
		// Each key under "task" becomes one report item row for this taskKey.
		for (Iterator<String> itr = taskReportJsonObject.keys(); itr.hasNext();) {
			TaskReportItemsDto taskReportItemsDto = new TaskReportItemsDto();
			final String key = itr.next();
			
			// A key starting with "q_2_" sets the task status through getInt, so its value must be
			// convertible to an int.
			if (key.startsWith("q_2_")) {
				taskDto.taskStatus = taskReportJsonObject.getInt(key);
			}
			
			taskReportItemsDto.taskKey = taskKey;
			taskReportItemsDto.itemKey = key;
			// Values for which getString throws JSONException are left out of the item rows but
			// remain in jsonData.
			try {
				taskReportItemsDto.inputValue = taskReportJsonObject.getString(key);
			} catch (JSONException e) {
				continue;	
			}
			mTaskReportItemsDao.insertTaskReportItems(taskReportItemsDto);
		}

		taskReportDto.taskKey = taskKey;
		taskReportDto.jsonData = inputData.toString();
		taskReportDto.dataSendFlg = sendFlg;
		taskReportDto.attachedFileSendFlg = attachedFileFlg;

		// Insert to db
		if(mTaskReportDao.selectByTaskKey(taskReportDto.taskKey).size() > 0) {
			mTaskReportDao.update(taskReportDto);
		} else {
			mTaskReportDao.insert(taskReportDto);	
		}
		
		// Persists the task status taken from the "q_2_" item.
		mTaskDao.update(taskDto);
		
		
		String tmpDirDir = ABVEnvironment.getInstance().getTempTaskDirPath(userId, taskKey);
		// The false flag selects this task's report directory rather than its directions
		// directory.
		String destDir = ABVEnvironment.getInstance().getProjectDirectionOrReportDirPath(projectId, taskKey, false);

       	// Unlike insertTaskDirections, the destination is pruned as well, because a report
       	// directory may already hold files from an earlier save.
       	List<String> attachedList = JSONObject.getValues(
       			inputData.getJSONObject("attached"));
       	
		// 添付リストに無いファイルを一時ディレクトリと本体ディレクトリから削除する
		deleteDifferentialFile(tmpDirDir, attachedList);
		deleteDifferentialFile(destDir, attachedList);
       	
		// テンポラリ側のファイル一覧を本体側にコピー
		if (FileUtil.copy(tmpDirDir, destDir, true)) {
			FileUtil.delete(tmpDirDir);
		}

	}
	
	/**
	 * insert Inspect Task Report
	 * @param projectId
	 * @param tempUserId
	 * @param inspectTaskReportDto
	 * @param attachedFileFlag
	 * @param sendFlg
	 * @throws JSONException 
	 * @throws IOException 
	 */
	public void insertInspectTaskReport(long projectId, long tempUserId, InspectTaskReportDto inspectTaskReportDto, boolean attachedFileFlag, boolean sendFlg) throws IOException {
		// init value
		inspectTaskReportDto.attachedFileSendFlag = attachedFileFlag;
		// Both send flags are taken as given; nothing carries over from earlier rows.
		inspectTaskReportDto.dataSendFlag = sendFlg;

		// Insert InspectTaskReportDto to db
		mInspectTaskReportDao.insert(inspectTaskReportDto);
		
		
		// jsonData may be empty, in which case no item rows are written and no pruning happens,
		// but the directory copy below still runs.
		if(!StringUtil.isNullOrEmpty(inspectTaskReportDto.jsonData)){
			JSONObject jsonObject = new JSONObject(inspectTaskReportDto.jsonData);
			
			// taskReportItemsDto Insert
			JSONObject inspectTaskReportJsonObject = jsonObject.getJSONObject("task");
			for (Iterator<String> itr = inspectTaskReportJsonObject.keys(); itr.hasNext();) {
				TaskReportItemsDto taskReportItemsDto = new TaskReportItemsDto();
				// Item rows are keyed by taskKey only, not by taskReportId or start date.
				final String key = itr.next();
				taskReportItemsDto.taskKey = inspectTaskReportDto.taskKey;
				taskReportItemsDto.itemKey = key;
				try {
					taskReportItemsDto.inputValue = inspectTaskReportJsonObject.getString(key);
				} catch (JSONException e) {
					continue;
				}
				mTaskReportItemsDao.insertTaskReportItems(taskReportItemsDto);
			} 
		}
		
		// The start date in the compact format built here is part of the report's directory path.
		String reportStartDateStr = DateTimeUtil.toString_yyyyMMddHHmmss_none(inspectTaskReportDto.reportStartDate);
		// ファイルコピー分岐
		String sourceDir = ABVEnvironment.getInstance().getTempTaskDirPath(tempUserId, inspectTaskReportDto.taskKey);
		String destDir = ABVEnvironment.getInstance().getProjectInspectReportDirFilePath(projectId, inspectTaskReportDto.taskKey, inspectTaskReportDto.taskReportId, reportStartDateStr);
		
		if(!StringUtil.isNullOrEmpty(inspectTaskReportDto.jsonData)) {
			JSONObject jsonObject = new JSONObject(inspectTaskReportDto.jsonData);
			List<String> attachedList = JSONObject.getValues(jsonObject.getJSONObject("attached"));

			// 添付リストに無いファイルを一時ディレクトリから削除する
			deleteDifferentialFile(sourceDir, attachedList);
		}
		
		// The copy is attempted whether or not jsonData was present; the temp directory is removed
		// only when it succeeds.
		if (FileUtil.copy(sourceDir, destDir, true)) {
			FileUtil.delete(sourceDir);
		}
	}

	/**
	 * taskReport コンテンツ更新
	 * @param taskKey
	 * @param projectId
	 * @param userId
	 * @param inputData
	 * @param positionInfo
	 * @param attachedFileFlg
	 * @param sendFlg
	 * @throws IOException
	 */
	public void updateTaskReport(String taskKey, long projectId, long userId, JSONObject inputData, String positionInfo, boolean attachedFileFlg, boolean sendFlg) throws IOException {
		// The report row is read before anything else to choose between update and insert.
		TaskReportDto taskReportDto = mTaskReportDao.getTaskReport(taskKey);

		// With no report row yet, the call is handed to insertTaskReport with the same arguments.
		if (taskReportDto == null) {
			Logger.w(TAG, "taskReportDto is null");
			insertTaskReport(taskKey, projectId, userId, inputData, positionInfo, attachedFileFlg, sendFlg);
			return;
		}

		// Get report item dto list
		JSONObject taskReportJsonObject = inputData.getJSONObject("task");
		// Only existing item rows are updated; new keys in the input are not added here.
		List<TaskReportItemsDto> dbList = mTaskReportItemsDao.getTaskReportItemByTaskKey(taskKey);
		TaskDto taskDto = mTaskDao.getTaskByTaskKey(taskKey);
		
		for (TaskReportItemsDto taskReportItemsDto : dbList) {
			try {
				final String newInputValue = taskReportJsonObject.getString(taskReportItemsDto.itemKey);

				// Whether item is changed
				if (!newInputValue.equals(taskReportItemsDto.inputValue)) {
					taskReportItemsDto.inputValue = newInputValue;
					mTaskReportItemsDao.updateTaskReportItems(taskReportItemsDto);
				}
				
				// The task status is re-read from the "q_2_" item on every update, changed or not;
				// Integer.parseInt's NumberFormatException is not caught by the JSONException
				// handler.
				if(taskReportItemsDto.itemKey.startsWith("q_2_")) {
					taskDto.taskStatus = Integer.parseInt(taskReportItemsDto.inputValue);	
				}

			} catch (JSONException e) {
				// TaskReport not answer
				continue;
			}
		}

		taskReportDto.jsonData = inputData.toString();
		taskReportDto.dataSendFlg = sendFlg;

		// Sticky flag: a pending attachment send is never cleared by a later call that passes
		// false.
		if (!taskReportDto.attachedFileSendFlg) {
			taskReportDto.attachedFileSendFlg = attachedFileFlg;
		}

		// Update db
		mTaskReportDao.update(taskReportDto);
		mTaskDao.update(taskDto);

		
		String tmpDirDir = ABVEnvironment.getInstance().getTempTaskDirPath(userId, taskKey);
		String destinationDirPath = ABVEnvironment.getInstance().getProjectDirectionOrReportDirPath(projectId, taskKey, false);

       	// When the flag is set, both temp and destination are pruned to the "attached" list, then
       	// the temp files are copied and, on success, the temp directory is removed.
       	if (taskReportDto.attachedFileSendFlg) {
			List<String> attachedList = JSONObject.getValues(
	       			inputData.getJSONObject("attached"));
			
			// 添付リストに無い[一時ディレクトリ]側のファイルを削除する
			deleteDifferentialFile(tmpDirDir, attachedList);
			// 添付リストに無い[本体ディレクトリ]側のファイルを削除する
			deleteDifferentialFile(destinationDirPath, attachedList);
			// 一時格納フォルダのファイルを本体にコピー、完了後[一時格納フォルダ]のファイルは削除する
			if (FileUtil.copy(tmpDirDir, destinationDirPath, true)) {
				FileUtil.delete(tmpDirDir);
			}
       	}
	}
	
	/**
	 * update Inspect Task Report
	 * @param projectId
	 * @param tempUserId
	 * @param inspectTaskReportDto
	 * @param attachedFileFlag
	 * @param sendFlg
	 * @param isInsertMode
	 * @param removeUnnecessaryData
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public void updateInspectTaskReport(long projectId, long tempUserId, InspectTaskReportDto inspectTaskReportDto, boolean attachedFileFlag, boolean sendFlg, boolean isInsertMode, boolean removeUnnecessaryData) throws IOException {
		// init value
		inspectTaskReportDto.attachedFileSendFlag = attachedFileFlag;
		// Unlike updateTaskReport, both flags are overwritten by the arguments, so
		// attachedFileSendFlag here is exactly attachedFileFlag.
		inspectTaskReportDto.dataSendFlag = sendFlg;
		
		// update InspectTaskReportDto to db
		mInspectTaskReportDao.update(inspectTaskReportDto, removeUnnecessaryData);
		
		if(!StringUtil.isNullOrEmpty(inspectTaskReportDto.jsonData)) {
			JSONObject jsonObject = new JSONObject(inspectTaskReportDto.jsonData);
			JSONObject inspectTaskReportJsonObject = jsonObject.getJSONObject("task");
			
			// Insert mode adds an item row for every answered key; update mode only rewrites
			// existing rows whose value changed.
			if(isInsertMode) { // 新規作成->insert処理
				// taskReportItemsDto Insert
				for (Iterator<String> itr = inspectTaskReportJsonObject.keys(); itr.hasNext();) {
					TaskReportItemsDto taskReportItemsDto = new TaskReportItemsDto();
					final String key = itr.next();
					taskReportItemsDto.taskKey = inspectTaskReportDto.taskKey;
					taskReportItemsDto.itemKey = key;
					try {
						taskReportItemsDto.inputValue = inspectTaskReportJsonObject.getString(key);
					} catch (JSONException e) {
						continue;
					}
					mTaskReportItemsDao.insertTaskReportItems(taskReportItemsDto);
				} 
			} else {
				// Get report item dto list
				List<TaskReportItemsDto> dbList = mTaskReportItemsDao.getTaskReportItemByTaskKey(inspectTaskReportDto.taskKey);
				for (TaskReportItemsDto taskReportItemsDto : dbList) {
					try {
						final String newInputValue = inspectTaskReportJsonObject.getString(taskReportItemsDto.itemKey);

						// Whether item is changed
						if (!newInputValue.equals(taskReportItemsDto.inputValue)) {
							taskReportItemsDto.inputValue = newInputValue;
							mTaskReportItemsDao.updateTaskReportItems(taskReportItemsDto);
						}
					} catch (JSONException e) {
						// TaskReport not answer
						continue;
					}
				}
			}
		}
		
		// The compact start date picks this report's directory, as in insertInspectTaskReport.
		String reportStartDateStr = DateTimeUtil.toString_yyyyMMddHHmmss_none(inspectTaskReportDto.reportStartDate);
		// ファイルコピー分岐
		String tmpSourceDir = ABVEnvironment.getInstance().getTempTaskDirPath(tempUserId, inspectTaskReportDto.taskKey);
		String destinationDirPath = ABVEnvironment.getInstance().getProjectInspectReportDirFilePath(projectId, inspectTaskReportDto.taskKey, inspectTaskReportDto.taskReportId, reportStartDateStr);
		
		// In insert mode the copy always runs, after pruning temp files when jsonData is present.
		if(isInsertMode) { // 新規作成
			if(!StringUtil.isNullOrEmpty(inspectTaskReportDto.jsonData)) {
				JSONObject jsonObject = new JSONObject(inspectTaskReportDto.jsonData);
				List<String> attachedList = JSONObject.getValues(jsonObject.getJSONObject("attached"));
				
				// 添付リストに無い[一時ディレクトリ]側のファイルを削除する
				deleteDifferentialFile(tmpSourceDir, attachedList);
			}
			if (FileUtil.copy(tmpSourceDir, destinationDirPath, true)) {
				FileUtil.delete(tmpSourceDir);
			}
		} else {
			// In update mode files move only when attachedFileFlag was passed true; with empty
			// jsonData the copy still runs but nothing is pruned.
			if(inspectTaskReportDto.attachedFileSendFlag) { // 添付ファイルを更新する場合のみファイルコピーを行う -> 更新時に指摘事項が無い場合はjsonData=Empty を考慮
				if(!StringUtil.isNullOrEmpty(inspectTaskReportDto.jsonData)) {
					JSONObject jsonObject = new JSONObject(inspectTaskReportDto.jsonData);
					List<String> attachedList = JSONObject.getValues(jsonObject.getJSONObject("attached"));
					
					// 添付リストに無いファイルを[一時ディレクトリ]と[本体ディレクトリ]から削除する
					deleteDifferentialFile(tmpSourceDir, attachedList);
					deleteDifferentialFile(destinationDirPath, attachedList);
				}
				if (FileUtil.copy(tmpSourceDir, destinationDirPath, true)) {
					FileUtil.delete(tmpSourceDir);
				}
			}
		}
	}
	
	/**
	 * taskReportSend DB insert
	 * @param taskKey
	 * @param taskReportId
	 * @param reportStartDate
	 * @param inputData
	 * @param deleteFlg
	 * @return
	 * @throws IOException
	 */
	public int insertTaskReportSend(String taskKey, int taskReportId, String reportStartDate, JSONObject inputData, boolean deleteFlg) throws IOException {
		// Stays 0 unless the DAO insert returns an id.
		int newId = 0;
		TaskReportSendDto taskReportSendDto = new TaskReportSendDto();

		taskReportSendDto.taskKey = taskKey;

		// Report id and start date are stored only as a pair, and only when the id is positive and
		// the date non-empty; plain task reports leave both at their defaults.
		if (taskReportId > 0 && !StringUtil.isNullOrEmpty(reportStartDate)) {
			taskReportSendDto.taskReportId = taskReportId;
			taskReportSendDto.reportStartDate = reportStartDate;
		}

		// A null input is stored as an empty string rather than null.
		if (inputData == null) {
			taskReportSendDto.jsonData = "";
		} else {
			taskReportSendDto.jsonData = inputData.toString();
		}

		// Each send row is stamped with the current time as its save date.
		taskReportSendDto.saveDate = DateTimeUtil.getCurrentSqlDate();
		taskReportSendDto.deleteFlg = deleteFlg;
		
		// Insert to db
		newId = mTaskReportSendDao.insert(taskReportSendDto);

		return newId;
	}
	
	/**
	 * taskReportSend update
	 * @param taskKey
	 * @param taskReportId
	 * @param reportStartDate
	 * @param inputData
	 * @param deleteFlg
	 * @return
	 * @throws IOException
	 */
	public int updateTaskReportSend(String taskKey, int taskReportId, String reportStartDate, JSONObject inputData, boolean deleteFlg) throws IOException {
		// Builds the same DTO as insertTaskReportSend for the same arguments.
		int newId = 0;
		TaskReportSendDto taskReportSendDto = new TaskReportSendDto();

		taskReportSendDto.taskKey = taskKey;

		if (taskReportId > 0 && !StringUtil.isNullOrEmpty(reportStartDate)) {
			taskReportSendDto.taskReportId = taskReportId;
			taskReportSendDto.reportStartDate = reportStartDate;
		}

		if (inputData == null) {
			taskReportSendDto.jsonData = "";
		} else {
			taskReportSendDto.jsonData = inputData.toString();
		}

		taskReportSendDto.saveDate = DateTimeUtil.getCurrentSqlDate();
		taskReportSendDto.deleteFlg = deleteFlg;
		
		// Update to db
		newId = mTaskReportSendDao.update(taskReportSendDto);
		
		// idが無い場合挿入
		if(newId == 0) {
			newId = insertTaskReportSend(taskKey, taskReportId, reportStartDate, inputData, deleteFlg);	
		}

		return newId;
	}
	
	/**
	 * TaskReportSendDto Id 取得
	 * @param taskKey
	 * @return
	 */
	public int getLastTaskReportSendId(String taskKey) {
		// Pass-through to the DAO for the newest send id of this task.
		return mTaskReportSendDao.getLastTaskReportSendId(taskKey);
	}
	

	/**
	 * taskReport 報告削除(クリア)
	 * @param projectId
	 * @param userId
	 * @param taskKey
	 */
	public void deleteTaskReport(long projectId, long userId, String taskKey) {
		// Get data
		TaskReportDto taskReportDto = mTaskReportDao.getTaskReport(taskKey);
		
		// The report row is kept but cleared; dataSendFlg queues the empty report to be sent, with
		// no attachments.
		if (taskReportDto != null) {				
			taskReportDto.dataSendFlg = true;
			taskReportDto.attachedFileSendFlg = false;
			taskReportDto.jsonData = "";
			
			// Update db
			mTaskReportDao.update(taskReportDto);		
		}
		TaskDto taskDto = mTaskDao.getTaskByTaskKey(taskKey);
		if (taskDto != null) {
			// The task's status is reset to 0 whether or not a report row existed.
			taskDto.taskStatus = 0;
			mTaskDao.update(taskDto);
		}
		
		// Temp files and the saved report directory are removed regardless of what the database
		// held.
		String tmpDirDir = ABVEnvironment.getInstance().getTempTaskDirPath(userId, taskKey);
		FileUtil.delete(tmpDirDir);

		String fileDir = ABVEnvironment.getInstance().getProjectDirectionOrReportDirPath(projectId, taskKey, false);
		FileUtil.delete(fileDir);
	}
	
	/**
	 * delete inspect task report and related data
	 * @param projectId
	 * @param userId
	 * @param inspectTaskReportDto
	 */
	public void deleteInspectTaskReport(long projectId, long userId, InspectTaskReportDto inspectTaskReportDto) {
		// Hard delete of the inspection report row itself, unlike the five-argument overload that
		// only clears it.
		mInspectTaskReportDao.delete(inspectTaskReportDto);
		
		// 送信ファイルDBを削除する
		String reportStartDateStr = DateTimeUtil.toString(inspectTaskReportDto.reportStartDate, "yyyy-MM-dd HH:mm:ss");
		// Send rows are matched using the start date in "yyyy-MM-dd HH:mm:ss" form, the same form
		// sendInspectTaskReportSendData queries with.
		mTaskReportSendDao.deleteByTaskKeyIdDate(inspectTaskReportDto.taskKey, inspectTaskReportDto.taskReportId, reportStartDateStr);
		
		// Directories use the compact form of the same date, so both strings are derived from the
		// one reportStartDate.
		String reportStartDateKey = DateTimeUtil.toString_yyyyMMddHHmmss_none(inspectTaskReportDto.reportStartDate);

		
		// 一時ディレクトリ削除
		String tmpDirDir = ABVEnvironment.getInstance().getTempTaskDirPath(userId, inspectTaskReportDto.taskKey);
		FileUtil.delete(tmpDirDir);
		// 指摘事項・添付ファイル削除
		String fileDir = ABVEnvironment.getInstance().getProjectInspectReportDirFilePath(projectId, inspectTaskReportDto.taskKey, inspectTaskReportDto.taskReportId, reportStartDateKey);
		// Removes the saved report files and attachments for this report.
		FileUtil.delete(fileDir);
		
		// 送信用一時ディレクトリ削除
		String sendTmpDirDir = ABVEnvironment.getInstance().getProjectInspectReportSendDirFilePath(projectId, inspectTaskReportDto.taskKey, inspectTaskReportDto.taskReportId, reportStartDateKey);
		// Removes the staging directory that createAttachedFileForSend zips from.
		FileUtil.delete(sendTmpDirDir);
	}
	
	/**
	 * deleteInspectTaskReport
	 * @param projectId
	 * @param userId
	 * @param taskKey
	 * @param taskReportId
	 * @param reportStartDate
	 */
	public void deleteInspectTaskReport(long projectId, long userId, String taskKey, int taskReportId, String reportStartDate) {
		// Soft clear: the row is kept, its JSON emptied and dataSendFlag set so the empty report
		// is sent.
		InspectTaskReportDto updateDto = mInspectTaskReportDao.getInspectTaskReportUtc(taskKey, taskReportId, reportStartDate);
		
		if (updateDto != null) {			
			updateDto.dataSendFlag = true;
			updateDto.attachedFileSendFlag = false;
			updateDto.jsonData = "";
			
			// Update db
			mInspectTaskReportDao.update(updateDto, false);		
		}
		// The task's status is reset to 0 whether or not the report row was found.
		TaskDto taskDto = mTaskDao.getTaskByTaskKey(taskKey);
		if (taskDto != null) {
			taskDto.taskStatus = 0;
			mTaskDao.update(taskDto);
		}
		
		// The per-user temp directory is removed unconditionally.
		String tmpDirDir = ABVEnvironment.getInstance().getTempTaskDirPath(userId, taskKey);
		FileUtil.delete(tmpDirDir);

		// 指摘事項・添付ファイル削除
		String fileDir = ABVEnvironment.getInstance().getProjectInspectReportDirFilePath(projectId, taskKey, taskReportId, reportStartDate);
		// The same reportStartDate string is passed to both the DAO lookup and the directory path,
		// so callers must supply it in the form the directory was created with.
		FileUtil.delete(fileDir);
	}
	
	/**
	 * get taskReport By taskKey
	 * @param taskKey
	 * @return
	 */
	public TaskReportDto getTaskReport(String taskKey) {
		// Plain pass-through; returns whatever the DAO yields for this key.
		return mTaskReportDao.getTaskReport(taskKey);
	}
	
	/**
	 * 巡検対象 getInspectTaskReport
	 * @param taskKey
	 * @param taskReportId
	 * @param reportStartDate
	 * @return
	 */
	public InspectTaskReportDto getInspectTaskReportUtc(String taskKey, int taskReportId, String reportStartDate) {
		// Plain pass-through looking up one inspection report by task key, id and start date.
		return mInspectTaskReportDao.getInspectTaskReportUtc(taskKey, taskReportId, reportStartDate);
	}
	
	/**
	 * 巡検対象 getInspectTaskReport InspectReportListData
	 * @param taskKey
	 * @return
	 */
	public List<InspectTaskReportDto> getInspectTaskReportByTaskKey(String taskKey) {
		// Returns every inspection report row stored for the task key.
		return mInspectTaskReportDao.geInspectTaskReportByTaskKey(taskKey);
	}
	
	/**
	 * 初期化
	 * @param projectId
	 * @param userId
	 * @param taskKey
	 */
	public void initialTaskReport(long projectId, long userId, String taskKey) {
		// Get data
		TaskReportDto taskReportDto = mTaskReportDao.getTaskReport(taskKey);
		
		// Only the JSON snapshot is emptied; send flags and files are left as they are.
		if (taskReportDto != null) {
			taskReportDto.jsonData = "";
			
			// Update db
			mTaskReportDao.update(taskReportDto);		
		}
	}

	/**
	 * initialInspectTaskReport
	 * @param projectId
	 * @param userId
	 * @param taskKey
	 * @param taskReportId
	 * @param reportStartDate
	 */
	public void initialInspectTaskReport(long projectId, long userId, String taskKey, int taskReportId, String reportStartDate) {
		// Get data
		InspectTaskReportDto taskReportDto = mInspectTaskReportDao.getInspectTaskReportUtc(taskKey, taskReportId, reportStartDate);
		
		// Same as initialTaskReport for an inspection report: only jsonData is cleared, with
		// removeUnnecessaryData false.
		if (taskReportDto != null) {
			taskReportDto.jsonData = "";
			
			// Update db
			mInspectTaskReportDao.update(taskReportDto, false);		
		}
	}
	
	/**
	 * updateTaskHotspot
	 * @param taskKey
	 * @param taskMap
	 */
	public void updateTaskHotspot(String taskKey, Map<String, String> taskMap) {
		// Both rows are read by taskKey and used without null checks.
		TaskDto taskDto = mTaskDao.getTaskByTaskKey(taskKey);
		TaskDirectionsDto taskDirectionsDto = mTaskDirectionsDao.getTaskDirections(taskKey);

		// Marks the directions for resending so the new hotspot goes to the server with the next
		// directions send.
		taskDirectionsDto.dataSendFlg = true;
		// The whole hotspot string is replaced by the map's "hotspot" entry, which is null when
		// that key is absent.
		taskDto.taskHotSpotInfo = taskMap.get("hotspot");

		mTaskDirectionsDao.update(taskDirectionsDto);
		mTaskDao.update(taskDto);
	}

	/**
	 * updateTaskHotspot
	 * @param taskKey
	 * @param x
	 * @param y
	 */
	public void updateTaskHotspot(String taskKey, float x, float y) {
		TaskDto taskDto = mTaskDao.getTaskByTaskKey(taskKey);
		TaskDirectionsDto taskDirectionsDto = mTaskDirectionsDao.getTaskDirections(taskKey);

		// Queues the directions for resending, as in the map overload.
		taskDirectionsDto.dataSendFlg = true;

		// The stored hotspot JSON is parsed, only x and y are overwritten, and any other keys are
		// kept.
		JSONObject hotspot = new JSONObject(taskDto.taskHotSpotInfo);
		hotspot.put("x", x);
		hotspot.put("y", y);

		taskDto.taskHotSpotInfo = hotspot.toString();

		mTaskDirectionsDao.update(taskDirectionsDto);
		mTaskDao.update(taskDto);
	}

	/**
	 * create json for content create
	 * @param projectId
	 * @param inspectTaskReportId
	 * @param dirPath
	 * @param isEmptyAttachedFile
	 * @throws IOException 
	 */
	public void createJsonForProjectContent(Long projectId, int inspectTaskReportId, String dirPath, boolean isEmptyAttachedFile) throws IOException {
		// Delegates with isInspect false, so the plain task report JSON is written.
		createJsonForProjectContent(projectId, inspectTaskReportId, dirPath, isEmptyAttachedFile, false);
	}
	
	/**
	 * create json for content create
	 * @param projectId
	 * @param insepctTaskReportId
	 * @param dirPath
	 * @param isEmptyAttachedFile
	 * @param isInspect
	 * @throws IOException 
	 */
	public void createJsonForProjectContent(Long projectId, int insepctTaskReportId, String dirPath, boolean isEmptyAttachedFile, boolean isInspect) throws IOException {
		// Files are written in a fixed order; any failure stops the rest, leaving earlier files in
		// place.
		try {
			// taskDirection json
			createTaskDirectionsJson(projectId, dirPath);
			// taskDirection suggest json
			createTaskDirectionsSuggestJson(projectId, dirPath);
			
			// When isEmptyAttachedFile is true no report or report-suggest file is written; the
			// directions and hotspot files always are.
			if (!isEmptyAttachedFile) {
				// Both report variants write to taskReport.json, so this flag picks which schema
				// that file gets.
				if(isInspect) {
					// inspectTaskReport json
					createInspectTaskReportJson(projectId, dirPath);
				} else {
					// taskReport json
					createTaskReportJson(projectId, dirPath);
				}					
				// taskReport suggest json
				createTaskReportSuggestJson(projectId, dirPath);
			}
			// hotspot json
			createHopSpotJson(projectId, dirPath);
			
		} catch (IOException e) {
			// Logged, then rethrown unchanged for the caller to handle.
			Logger.e(TAG, "createJsonForProjectContent error : ", e);
			throw e;
		}
	}
	
	/**
	 * createJsonForInspectTaskReport
	 * @param reportCycle
	 * @param enableReportUpdate
	 * @param inspectTaskReportId
	 * @param dirPath
	 * @throws IOException
	 */
	public void createJsonForInspectTaskReport(int reportCycle, int enableReportUpdate, int inspectTaskReportId, String dirPath) throws IOException {
		// Writes {"reportCycle", "enableReportUpdate", "taskReportId"} as given, replacing
		// projectInspect.json in dirPath.
		final JSONObject inspectJSONObject = new JSONObject();
		inspectJSONObject.put("reportCycle", reportCycle);
		inspectJSONObject.put("enableReportUpdate", enableReportUpdate);
		
		inspectJSONObject.put("taskReportId", inspectTaskReportId);
		
		Logger.d(TAG, "projectInspect.json : " + inspectJSONObject.toString());
		// The full JSON is logged at debug level before writing.
		FileUtil.createFile(dirPath + "/" + "projectInspect.json", inspectJSONObject.toString());
	}
	
	/**
	 * create json for opening check pano content
	 * @param projectId
	 * @param attachedMovieId 
	 * @param dirPath
	 * @throws IOException 
	 */
	public void createJsonForOpenABookCheckPano(Long projectId, Long attachedMovieId, String dirPath) throws IOException  {
		// Writes content.json and then workerGroup.json into dirPath; the second is not written if
		// the first fails.
		try {
			// content json
			createContentJson(projectId, attachedMovieId, dirPath);
			// workerGroup json
			createWorkerGroupJson(dirPath);
		} catch (IOException e) {
			// Logged and rethrown so the caller sees the original IOException.
			Logger.e(TAG, "createJsonForOpenABookCheckPano error : ", e);
			throw e;
		}
	}

	/**
	 * content.json作成
	 * @param projectId
	 * @param attachedMovieId
	 * @param contentPath
	 * @throws IOException 
	 */
	private void createContentJson(Long projectId, Long attachedMovieId, String contentPath) throws IOException {
		final JSONObject contentJsonObject = new JSONObject();
		// The worker code comes from the cached member info.
		contentJsonObject.put("workerCode", ABVDataCache.getInstance().getMemberInfo().workerCode);

		// A fixed relative path ending in the project id; for project 12 it becomes
		// "../../../../files/ABook/projects/12".
		String attachedPathString = "../../../../files/ABook/projects/" + projectId;
		contentJsonObject.put("attachedPath", attachedPathString);
		// The movie path is resolved by ABVEnvironment from the attached movie id.
		String mPathString = ABVEnvironment.getInstance().getAttachedMoviesFilePath(attachedMovieId);
		contentJsonObject.put("attachedMoviePath", mPathString);

		FileUtil.createFile(contentPath + "/content.json", contentJsonObject.toString());
	}

	/**
	 * workerGroup.json作成
	 * @param workerGroupPath
	 * @throws IOException 
	 */
	private void createWorkerGroupJson(String workerGroupPath) throws IOException {
		// Output shape is {"taskGroup": [{"groupId", "groupName"}, ...]}, taken from every stored
		// worker group in DAO order.
		List<JSONObject> workerGroupList = new ArrayList<JSONObject>();
		final JSONObject workerGroupJsonObject = new JSONObject();
		
		// These rows are the ones setWorkerGroupList last stored from the server.
		List<WorkerGroupDto> workerGroupDtoList = mWorkerGroupDao.getAllWorkerGroup();
		for (WorkerGroupDto workerGroupDto : workerGroupDtoList) {
			// Get json data
			final JSONObject dataJsonObject = new JSONObject();

			// データ
			// group
			dataJsonObject.put("groupId", workerGroupDto.groupId);
			dataJsonObject.put("groupName", workerGroupDto.groupName);

			workerGroupList.add(dataJsonObject);
		}

		workerGroupJsonObject.put("taskGroup", workerGroupList);
		
		FileUtil.createFile(workerGroupPath + "/workerGroup.json", workerGroupJsonObject.toString());
	}
	
	/**
	 * hopSpot.json作成　
	 * @param projectId
	 * @param hotSpotPath
	 * @throws IOException 
	 */
	public void createHopSpotJson(Long projectId, String hotSpotPath) throws IOException {
		// Output shape is {"hotspot": [...]}: one entry per task that has hotspot info, with that
		// task's code added.
		List<JSONObject> taskHotSpotList = new ArrayList<JSONObject>();
		final JSONObject hotSpotJsonObject = new JSONObject();
		
		List<TaskDto> projectTaskList = mTaskDao.selectTaskByProjectId(projectId);

		for (TaskDto task : projectTaskList) {
			// Tasks with null or empty hotspot info are left out instead of being parsed.
			if (!StringUtil.isNullOrEmpty(task.taskHotSpotInfo)) {
				JSONObject taskHotSpotJsonObject = new JSONObject(task.taskHotSpotInfo);
				// taskCode
				taskHotSpotJsonObject.put("taskCode", task.taskCode);
				// ArrayListに追加
				taskHotSpotList.add(taskHotSpotJsonObject);
			}
		}

		// taskHotspot.json作成
		hotSpotJsonObject.put("hotspot", taskHotSpotList);
		
		Logger.d(TAG, "createHopSpotJson : " + hotSpotJsonObject.toString());
		// Written as taskHotspot.json in the given directory.
		FileUtil.createFile(hotSpotPath + "/taskHotspot.json", hotSpotJsonObject.toString());
	}

	/**
	 * createTaskDirectionsJson
	 * @param projectId
	 * @param taskDirectionsPath
	 * @throws IOException 
	 */
	private void createTaskDirectionsJson(Long projectId, String taskDirectionsPath) throws IOException {
		// Each directions row's stored JSON snapshot becomes one element of "taskDirections", in
		// DAO order.
		List<JSONObject> taskDirectionsList = new ArrayList<JSONObject>();
		final JSONObject taskDirectionsJsonObject = new JSONObject();
		
		List<TaskDirectionsDto> taskDirectionsDtoList = mTaskDirectionsDao.getTaskDirectionsByProjectId(projectId);
		
		for (TaskDirectionsDto taskDto : taskDirectionsDtoList) {
			taskDirectionsList.add(new JSONObject(taskDto.jsonData));
		}
		
		taskDirectionsJsonObject.put("taskDirections", taskDirectionsList);
		
		Logger.d(TAG, "createTaskDirectionsJson : " + taskDirectionsJsonObject.toString());
		// Replaces taskDirections.json in the given directory.
		FileUtil.createFile(taskDirectionsPath + "/taskDirections.json", taskDirectionsJsonObject.toString());
	}

	/**
	 * create taskDirection suggest json file
	 * @param taskDirectionsSuggestPath
	 * @throws IOException 
	 */
	private void createTaskDirectionsSuggestJson(Long projectId, String taskDirectionsSuggestPath) throws IOException {
		// Builds itemKey -> distinct input values in first-seen order; rows (k1,"A"), (k1,"B"),
		// (k1,"A"), (k2,"C") give {"k1":["A","B"],"k2":["C"]}.
		final JSONObject taskDirectionsSuggestJsonObject = new JSONObject();
		final JSONObject mainObject = new JSONObject();
		
		List<TaskDirectionsItemsDto> itemDtoList = mTaskDirectionsItemsDao.getTaskDirectionsItemByProjectId(projectId);
		
		for (TaskDirectionsItemsDto taskDto : itemDtoList) {
			// A fresh array, used only when this itemKey has not been seen yet.
			JSONArray taskDirectionsSuggestJsonArray = new JSONArray();
			if (taskDirectionsSuggestJsonObject.has(taskDto.itemKey)) {
				JSONArray inputJsonArray = taskDirectionsSuggestJsonObject.getJSONArray(taskDto.itemKey);
				
				boolean addInputJsonArray = true;
				// Linear scan for an equal value already in the array, to keep the suggestions
				// free of duplicates.
				for (int i = 0; i < inputJsonArray.length(); i++) {
					if (inputJsonArray.get(i).equals(taskDto.inputValue)) {
						addInputJsonArray = false;
						break;
					}
				}
				
				if (addInputJsonArray) {
					inputJsonArray.put(taskDto.inputValue);
					taskDirectionsSuggestJsonObject.put(taskDto.itemKey, inputJsonArray);
				}
				
			} else {
				taskDirectionsSuggestJsonArray.put(taskDto.inputValue);
				taskDirectionsSuggestJsonObject.put(taskDto.itemKey, taskDirectionsSuggestJsonArray);
			}
		}
		// Wrapped as {"taskDirectionsSuggest": {...}} before writing.
		mainObject.put("taskDirectionsSuggest", taskDirectionsSuggestJsonObject);
		
		
		FileUtil.createFile(taskDirectionsSuggestPath + "/taskDirectionsSuggest.json", mainObject.toString());
		
	}

	/**
	 * taskReport.json作成
	 * @param projectId
	 * @param taskReportPath
	 * @throws IOException 
	 */
	public void createTaskReportJson(Long projectId, String taskReportPath) throws IOException {
		// Output shape is {"taskReport": [...]}, one parsed snapshot per report row.
		List<JSONObject> taskReportList = new ArrayList<JSONObject>();
		final JSONObject taskReportJsonObject = new JSONObject();
		
		List<TaskReportDto> taskReportDtoList = mTaskReportDao.getTaskReportByProjectId(projectId);

		for (TaskReportDto taskDto : taskReportDtoList) {
			// Reports whose JSON was cleared, for example by deleteTaskReport, initialTaskReport
			// or a send with reportUpdateType 1, are skipped.
			if (taskDto.jsonData != null && taskDto.jsonData.length() > 0) {
				taskReportList.add(new JSONObject(taskDto.jsonData));
			}
		}
		
		taskReportJsonObject.put("taskReport", taskReportList);
		Logger.d(TAG, "createTaskReportJson : " + taskReportJsonObject.toString());
		FileUtil.createFile(taskReportPath + "/taskReport.json", taskReportJsonObject.toString());
	}
	
	/**
	 * inspectTaskReport.json作成
	 * @param projectId
	 * @param taskReportPath
	 * @throws IOException 
	 */
	public void createInspectTaskReportJson(Long projectId, String taskReportPath) throws IOException {
		// taskReport
		List<JSONObject> taskReportList = new ArrayList<JSONObject>();
		// Output is {"taskReport": [...]}, one entry per inspection report with its info id, start
		// and end dates, taskReportInfo and a reported flag.
		final JSONObject taskReportJsonObject = new JSONObject();
		
		List<InspectTaskReportDto> inspectTaskReportDtoList = mInspectTaskReportDao.getInspectTaskReportByProjectId(projectId);
		for (InspectTaskReportDto taskDto : inspectTaskReportDtoList) {
			
			JSONObject taskReportInfo = new JSONObject();
			taskReportInfo.put("taskReportInfoId", taskDto.taskReportInfoId);
			// Dates are written as "yyyy-MM-dd HH:mm:ss" in the device's local time zone.
			taskReportInfo.put("reportStartDate", DateTimeUtil.toStringInTimeZone(taskDto.reportStartDate, "yyyy-MM-dd HH:mm:ss", DateTimeUtil.getLocalTimeZone()));
			taskReportInfo.put("reportEndDate", DateTimeUtil.toStringInTimeZone(taskDto.reportEndDate, "yyyy-MM-dd HH:mm:ss", DateTimeUtil.getLocalTimeZone()));

			// The taskReportInfo list holds zero or one parsed snapshot: empty when the report's
			// JSON was cleared.
			List<JSONObject> taskReportInfoList = new ArrayList<JSONObject>();
			
			if(!StringUtil.isNullOrEmpty(taskDto.jsonData)) {
				taskReportInfoList.add(new JSONObject(taskDto.jsonData));
			}
			taskReportInfo.put("taskReportInfo", taskReportInfoList);
			
			// The boolean reported flag is written as 1 or 0.
			taskReportInfo.put("reported", taskDto.reportedFlag ? 1 : 0);
			
			taskReportList.add(taskReportInfo);
		}
		
		taskReportJsonObject.put("taskReport", taskReportList);

		Logger.d(TAG, "createTaskReportJson : " + taskReportJsonObject.toString());
		// Uses the same file name as createTaskReportJson, so only one of the two should run for a
		// directory.
		FileUtil.createFile(taskReportPath + "/taskReport.json", taskReportJsonObject.toString());
	}
	
	/**
	 * create task report suggest json file
	 * @param taskReportSuggestPath
	 * @throws IOException 
	 */
	private void createTaskReportSuggestJson(Long projectId, String taskReportSuggestPath) throws IOException {
		// Same first-seen, de-duplicated itemKey -> values map as createTaskDirectionsSuggestJson,
		// built from report item rows.
		final JSONObject taskReportSuggestJsonObject = new JSONObject();
		final JSONObject mainObject = new JSONObject();
		
		List<TaskReportItemsDto> itemDtoList = mTaskReportItemsDao.getTaskReportItemByProjectId(projectId);
		
		for (TaskReportItemsDto taskDto : itemDtoList) {
			JSONArray taskReportSuggestJsonArray = new JSONArray();
			if (taskReportSuggestJsonObject.has(taskDto.itemKey)) {
				JSONArray inputJsonArray = taskReportSuggestJsonObject.getJSONArray(taskDto.itemKey);
				
				boolean addInputJsonArray = true;
				for (int i = 0; i < inputJsonArray.length(); i++) {
					// Skips values already present for this itemKey.
					if (inputJsonArray.get(i).equals(taskDto.inputValue)) {
						addInputJsonArray = false;
						break;
					}
				}
				
				if (addInputJsonArray) {
					inputJsonArray.put(taskDto.inputValue);
					taskReportSuggestJsonObject.put(taskDto.itemKey, inputJsonArray);
				}	
			} else {
				taskReportSuggestJsonArray.put(taskDto.inputValue);
				taskReportSuggestJsonObject.put(taskDto.itemKey, taskReportSuggestJsonArray);
			}
		}
		// Wrapped as {"taskReportSuggest": {...}} before writing.
		mainObject.put("taskReportSuggest", taskReportSuggestJsonObject);
		
		FileUtil.createFile(taskReportSuggestPath + "/taskReportSuggest.json", mainObject.toString());	
	}

	/**
	 * project entry
	 * @param projectId
	 * @return projectDto
	 */
	public ProjectDto getProject(Long projectId) {
		// Returns the project as read by the DAO's join with its content.
		return mProjectDao.getProjectJoinContent(projectId);
	}
	
	/**
	 * Get project task list
	 * @param projectId
	 * @return
	 */
	public List<TaskDto> getProjectTask(Long projectId) {
		// Returns the project's tasks as listed by the DAO.
		return mTaskDao.selectTaskByProjectId(projectId);
	}

	/**
	 * Get refresh project
	 * @param taskCode
	 * @param categoryId
	 * @param taskStatus
	 * @param sortOrder
	 * @return
	 */
	public List<ProjectDto> getRefreshProject(String taskCode, String categoryId, String taskStatus, int sortOrder) {
		// The list is read first; the needSyncFlg updates below go to the database only, so the
		// returned DTOs still carry the flag values read here.
		List<ProjectDto> projectDtoList = mProjectDao.getProjects(taskCode, categoryId, taskStatus, sortOrder);
		
		for (ProjectDto projectDto : projectDtoList) {
			// With no cached member info, no sync flags are changed.
			if(ABVDataCache.getInstance().getMemberInfo() != null) {
				// Instructors are checked for unsent directions; other users for unsent reports of
				// the project's report type.
				if (ABVDataCache.getInstance().getMemberInfo().projectAuthLevel == ProjectAuthLevel.PROJECT_INSTRUCTOR) {
					boolean result = mTaskDirectionsDao.isExistSendTaskData(projectDto.projectId);
					
					if (result) {
						mProjectDao.updateNeedSyncFlg(projectDto.projectId, true);
					}
				} else {
					boolean result = false;
					// Inspect-report projects query the inspection report table; all others query
					// the plain report table.
					if (projectDto.projectReportType == Constant.ProjectReportType.INSPECT_REPORT) {
						result = mInspectTaskReportDao.isExistSendInspectTaskData(projectDto.projectId);
					} else {
						result = mTaskReportDao.isExistSendTaskData(projectDto.projectId);
					}

					// Only sets the flag to true; it never clears it here.
					if (result) {
						mProjectDao.updateNeedSyncFlg(projectDto.projectId, true);
					}
				}
			}
		}
		
		return projectDtoList;
	}

	/**
	 * Get project related content
	 * @param projectId
	 * @return
	 */
	public List<CategoryContentDto> getProjectRelatedContent(Long projectId) {
		List<ContentDto> contentDtoList;
		// A null or 0 id selects the common content instead of one project's content.
		if (projectId  == null || projectId == 0L) {
			contentDtoList = mContentDao.getCommonContent();
		} else {
			contentDtoList = mContentDao.getProjectRelatedContent(projectId);
		}
		
		List<CategoryContentDto> categoryContentDtoList = new ArrayList<CategoryContentDto>();		
		List<ContentDto> categoryContent = new ArrayList<ContentDto>();
		// Groups consecutive contents sharing categoryNames; only adjacent equal names merge, so
		// categories A, A, B give two groups and A, B, A give three.
		CategoryContentDto categoryContentDto = new CategoryContentDto();
		// 表示する内容がある場合
		for (ContentDto content : contentDtoList) {
			// The first content never matches the fresh DTO's category name, so it always opens a
			// group.
			if (content.categoryNames.equals(categoryContentDto.categoryName)) {
				categoryContent.add(content);
			} else {
				// The empty placeholder group from before the first content is not added.
				if (categoryContent.size() != 0) {
					categoryContentDto.contentDtoArray = categoryContent;
					categoryContentDtoList.add(categoryContentDto);
				}
				
				categoryContentDto = new CategoryContentDto();
				categoryContent = new ArrayList<ContentDto>();

				categoryContentDto.categoryName = content.categoryNames;
				categoryContent.add(content);
			}
				
			// On the last element the open group is flushed, since no later category change would
			// do it; an empty list yields an empty result.
			if (contentDtoList.get(contentDtoList.size() - 1).equals(content)) {
				categoryContentDto.contentDtoArray = categoryContent;
				categoryContentDtoList.add(categoryContentDto);
			}
		}

		return categoryContentDtoList;
	}
	
	/**
	 * 指定のプロジェクトに関連するコンテンツが存在するか
	 * @param projectId
	 * @return
	 */
	public boolean isExistProjectRelatedContent(Long projectId) {
		// True only when the DAO returns a non-null, non-empty list for the project.
		List<ContentDto> contentList = mContentDao.getProjectRelatedContent(projectId);
		if (contentList != null && contentList.size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 共有コンテンツが存在するか
	 * @return
	 */
	public boolean isExistCommonContent() {
		// True only when the DAO returns a non-null, non-empty common content list.
		List<ContentDto> contentList = mContentDao.getCommonContent();
		if (contentList != null && contentList.size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 指定コンテンツが指定プロジェクトに関連しているか
	 * @param projectId
	 * @param contentId
	 * @return
	 */
	public boolean isProjectRelatedContent(long projectId, long contentId) {
		// Pass-through to the content DAO's relation check.
		return mContentDao.isProjectRelatedContent(projectId, contentId);
	}
	
	/**
	 * 指定コンテンツが共有コンテンツか
	 * @param contentId
	 * @return
	 */
	public boolean isCommonContent(long contentId) {
		// Pass-through to the content DAO's common content check.
		return mContentDao.isCommonContent(contentId);
	}

	/**
	 * 指示・指摘事項送信
	 * @param projectId
	 * @param taskKey
	 * @param callback
	 * @throws Exception
	 */
	public void sendTaskDirectionsData(long projectId, String taskKey, Callback callback) throws Exception {
		List<TaskDirectionsDto> taskDirectionsDtoList;
		int max;

		// A null taskKey sends every sendable row in the project with a progress budget of 40; a
		// single task gets 100.
		if (taskKey == null) {
			taskDirectionsDtoList = mTaskDirectionsDao.getSendableTaskData(projectId);	
			max = 40;
		} else {
			taskDirectionsDtoList = mTaskDirectionsDao.getSendableTaskData(projectId, taskKey);
			max = 100;
		}
		
		if (taskDirectionsDtoList != null && taskDirectionsDtoList.size() > 0) {
			// Integer division gives the per-row step passed to the callback; 40 over 3 rows is 13
			// each, 39 in total.
			int progress = max / taskDirectionsDtoList.size();
			
			for (TaskDirectionsDto taskDirectionsDto : taskDirectionsDtoList) {
				File attachedFile = null;

				try {
					// A zip is built only when attachments are pending; it is null when the
					// directions directory is missing or empty.
					if (taskDirectionsDto.attachedFileSendFlg) {
						attachedFile = createAttachedFile(projectId, taskDirectionsDto.taskKey, true);

						String md5hashFileName = null;

						// The name sent is the MD5 hash of the zip's random UUID base name, or
						// null when there is no zip.
						if (attachedFile != null) {
							String zipFileName = FileUtil.getFilenameWithoutExt(attachedFile.getName());
							if (zipFileName != null) {
								md5hashFileName = SecurityUtil.getMd5Hash(zipFileName);
							}
						}

						taskDirectionsDto.localAttachedFileName = md5hashFileName;
					}

					// The task type argument "0" marks directions; delFlg travels as "1" or "0".
					final AcmsClient acmsClient = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);

					// task type 0: directions
					acmsClient.sendTaskData(cache.getMemberInfo().sid, String.valueOf(projectId), taskDirectionsDto.taskKey, (taskDirectionsDto.delFlg ? "1" : "0"), String.valueOf(0), taskDirectionsDto.taskHotSpotInfo, taskDirectionsDto.jsonData, attachedFile, taskDirectionsDto.attachedFileSendFlg, null);
				} catch (Exception e) {
					// The first failure stops the loop; rows already sent keep their reset state.
					throw e;
				} finally {
					// The temporary zip is deleted whether the send succeeded or failed.
					if (attachedFile != null) {
						attachedFile.delete();
					}
				}
				
				// 送信済みにする(テーブルから削除する).
				if (taskDirectionsDto.delFlg) {
					mTaskDao.deleteTaskData(taskDirectionsDto.taskKey, true);
				} else {
					taskDirectionsDto.dataSendFlg = false;
					taskDirectionsDto.attachedFileSendFlg = false;
					mTaskDirectionsDao.update(taskDirectionsDto);	
				}

				// Called after each row with the fixed step, not a running total.
				callback.callback(Integer.valueOf(progress));
			}
		}
	}

	/**
	 * report送信
	 * @param projectId
	 * @param taskKey
	 * @param callback
	 * @throws Exception
	 */
	public void sendTaskReportSendData(long projectId, String taskKey, Callback callback) throws Exception {
		List<TaskReportDto> taskReportDtoList;
		int max;

		// As with directions: all sendable reports with budget 40, or one task with budget 100.
		if (taskKey == null) {
			taskReportDtoList = mTaskReportDao.getSendableTaskData(projectId);
			max = 40;
		} else {
			taskReportDtoList = mTaskReportDao.getSendableTaskData(projectId, taskKey);
			max = 100;
		}

		// Nothing to send: returns before reading the project or counting send rows.
		if (taskReportDtoList == null || taskReportDtoList.size() <= 0) {
			return;
		}

		ProjectDto projectDto = mProjectDao.getProject(projectId);
		// The progress step is based on the number of send rows, not report rows; 100 over 4 send
		// rows gives 25 per send.
		int size = mTaskReportSendDao.getSendableTaskReportSendDataCount(projectId, taskKey);
		int progress = max / size;

		for (TaskReportDto taskReportDto : taskReportDtoList) {
			// Each report is sent as its queued send rows, and the newest send id decides whether
			// attachments are forced.
			List<TaskReportSendDto> taskReportSendDtoList = mTaskReportSendDao.getSendableTaskReportSendData(taskReportDto.taskKey);
			int lastTaskReportSendId = mTaskReportSendDao.getLastTaskReportSendId(taskReportDto.taskKey);
			
			for (TaskReportSendDto taskReportSendDto : taskReportSendDtoList) {
				File attachedFile = null;
				try {
					// Every send row older than the newest, or every row when reportUpdateType is
					// 2, forces attachments; once set on the report DTO the flag stays on for the
					// rest of its rows.
					if (taskReportSendDto.taskReportSendId < lastTaskReportSendId || projectDto.reportUpdateType == 2) {
						taskReportDto.attachedFileSendFlg = true;
					}

					if (taskReportDto.attachedFileSendFlg) {
						// Zips the staging directory for this send id, not the report directory.
						attachedFile = createAttachedFileForSend(projectId, taskReportDto.taskKey, taskReportSendDto.taskReportSendId, false, 0, "");

						String md5hashFileName = null;

						if (attachedFile != null) {
							String zipFileName = FileUtil.getFilenameWithoutExt(attachedFile.getName());
							if (zipFileName != null) {
								md5hashFileName = SecurityUtil.getMd5Hash(zipFileName);
							}
						}

						taskReportDto.localAttachedFileName = md5hashFileName;
					}

					final AcmsClient acmsClient = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
					// task type 1: report
					acmsClient.sendTaskData(cache.getMemberInfo().sid, String.valueOf(projectId), taskReportDto.taskKey, (taskReportDto.delFlg ? "1" : "0"), String.valueOf(1), taskReportDto.taskHotSpotInfo, taskReportSendDto.jsonData, attachedFile, taskReportDto.attachedFileSendFlg, taskReportSendDto.saveDate);
					// Progress is reported before local cleanup of this send row.
					callback.callback(Integer.valueOf(progress));
					
					// Delete send table
					mTaskReportSendDao.deleteBySendId(taskReportSendDto.taskReportSendId);

					// Delete attached file
					FileUtil.delete(ABVEnvironment.getInstance().getProjectTaskReportSendDirFilePath(projectId, taskReportSendDto.taskKey, taskReportSendDto.taskReportSendId));
				} catch (Exception e) {
					throw e;
				} finally {
					if (attachedFile != null) {
						attachedFile.delete();
					}
				}
			}

			// 送信済みにする(テーブルから削除する).
			if (taskReportDto.delFlg) {
				mTaskDao.deleteTaskData(taskReportDto.taskKey, false);
			} else {
				
				// reportUpdateType=1の場合はjsonDataをクリアする
				if (projectDto.reportUpdateType == 1) {
					taskReportDto.jsonData = "";
				}
				taskReportDto.dataSendFlg = false;
				taskReportDto.attachedFileSendFlg = false;
				mTaskReportDao.update(taskReportDto);
			}
		}
	}
	
	/**
	 * send InspectTaskReport Send Data
	 * @param projectId
	 * @param taskKey
	 * @param callback
	 * @return number of rejected send data
	 * @throws Exception
	 */
	public int sendInspectTaskReportSendData(long projectId, String taskKey, Callback callback) throws Exception {
		List<InspectTaskReportDto> inspectTaskReportDtoList;
		int max;
		// Counts send rows the server refused with P_E_ACMS_P005; this count is the return value.
		int rejectedNum = 0;

		// Same row selection and progress budgets as the plain report send.
		if (taskKey == null) {
			inspectTaskReportDtoList = mInspectTaskReportDao.getSendableInspectTaskReportData(projectId);
			max = 40;
		} else {
			inspectTaskReportDtoList = mInspectTaskReportDao.getSendableInspectTaskReportData(projectId, taskKey);
			max = 100;
		}

		if (inspectTaskReportDtoList == null || inspectTaskReportDtoList.size() <= 0) {
			return rejectedNum;
		}

		ProjectDto projectDto = mProjectDao.getProject(projectId);
		// 送信対象件数
		int size = mTaskReportSendDao.getSendableTaskReportSendDataCount(projectId, taskKey);
		int progress = max / size;

		for (InspectTaskReportDto reportDto : inspectTaskReportDtoList) {
			// The DAO queries take the start date in "yyyy-MM-dd HH:mm:ss" form; directories use
			// the compact form built below.
			String reportStartDateStr = DateTimeUtil.toString(reportDto.reportStartDate, "yyyy-MM-dd HH:mm:ss");
			List<TaskReportSendDto> taskReportSendDtoList = mTaskReportSendDao.getSendableTaskReportSendData(reportDto.taskKey, reportDto.taskReportId, reportStartDateStr);
			int lastTaskReportSendId = mTaskReportSendDao.getLastTaskReportSendId(reportDto.taskKey, reportDto.taskReportId, reportStartDateStr);
			
			for (TaskReportSendDto taskReportSendDto : taskReportSendDtoList) {
				File attachedFile = null;
				try {
					// Same forcing rule as plain reports: older send rows, or reportUpdateType 2,
					// always carry attachments.
					if (taskReportSendDto.taskReportSendId < lastTaskReportSendId || projectDto.reportUpdateType == 2) {
						reportDto.attachedFileSendFlag = true;
					}
					String reportStartStr = DateTimeUtil.toString_yyyyMMddHHmmss_none(reportDto.reportStartDate);

					if (reportDto.attachedFileSendFlag) {
						attachedFile = createAttachedFileForSend(projectId, reportDto.taskKey, taskReportSendDto.taskReportSendId, true, reportDto.taskReportId, reportStartStr);

						String md5hashFileName = null;

						if (attachedFile != null) {
							String zipFileName = FileUtil.getFilenameWithoutExt(attachedFile.getName());
							if (zipFileName != null) {
								md5hashFileName = SecurityUtil.getMd5Hash(zipFileName);
							}
						}

						reportDto.localAttachedFileName = md5hashFileName;
					}
					
					// send inspectTaskReportData
					final AcmsClient acmsClient = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
					// The report is sent by id, info id and start date, with the send row's JSON
					// and save date.
					acmsClient.sendInspectTaskReportData(cache.getMemberInfo().sid, projectId, reportDto.taskReportId, reportDto.taskReportInfoId, reportDto.reportStartDate, taskReportSendDto.jsonData, attachedFile, reportDto.attachedFileSendFlag, taskReportSendDto.saveDate);
					callback.callback(Integer.valueOf(progress));
					
					// Delete send table
					mTaskReportSendDao.deleteBySendId(taskReportSendDto.taskReportSendId);

					// Delete attached file
					FileUtil.delete(ABVEnvironment.getInstance().getProjectInspectReportSendDirFilePath(projectId, taskReportSendDto.taskKey, reportDto.taskReportId, reportStartStr, taskReportSendDto.taskReportSendId));
				} catch (ABVException e) {
					// 拒否された送信データは削除して件数を数える
					if(e.getCode() == ABVExceptionCode.P_E_ACMS_P005) {
						mTaskReportSendDao.deleteBySendId(taskReportSendDto.taskReportSendId);
						
						String reportStartStr = DateTimeUtil.toString_yyyyMMddHHmmss_none(reportDto.reportStartDate);
						FileUtil.delete(ABVEnvironment.getInstance().getProjectInspectReportSendDirFilePath(projectId, taskReportSendDto.taskKey, reportDto.taskReportId, reportStartStr, taskReportSendDto.taskReportSendId));
						rejectedNum++;
					} else {
						// Any other ABVException stops the send; the temporary zip is still
						// deleted in finally.
						throw e;
					}
				} finally {
					if (attachedFile != null) {
						attachedFile.delete();
					}
				}
			}

			// reportUpdateType=1の場合はjsonDataをクリアする
			if (projectDto.reportUpdateType == 1) {
				reportDto.jsonData = "";
			}
			reportDto.dataSendFlag = false;
			reportDto.attachedFileSendFlag = false; // 送信済みの為、attachedFileSendFlag = false
			// Saved with removeUnnecessaryData false, so only the cleared flags and possibly
			// emptied JSON change.
			mInspectTaskReportDao.update(reportDto, false);
		}
		// 0 when nothing was sendable or nothing was refused.
		return rejectedNum;
	}

	/**
	 * 添付ファイル削除
	 * @param projectId
	 * @param userId
	 * @param taskKey
	 */
	public void deleteTaskFileData(long projectId, long userId, String taskKey) {
		// Removes the task's saved files directory and then the user's temp directory for the
		// task.
		String fileDir = ABVEnvironment.getInstance().getProjectTaskDirFilePath(projectId, taskKey);
		FileUtil.delete(fileDir);
		
		String tmpDirDir = ABVEnvironment.getInstance().getTempTaskDirPath(userId, taskKey);
		FileUtil.delete(tmpDirDir);
	}
	
	/**
	 * finished sync project
	 * @param projectId
	 * @param lastEditDate
	 */
	public void finishedSyncProject(Long projectId, Date lastEditDate) {
		// Records the server's last-edit date and clears needSyncFlg; the project row must exist,
		// since it is used without a null check.
		ProjectDto projectDto = mProjectDao.getProjectJoinContent(projectId);
		projectDto.lastEditDate = lastEditDate;
		projectDto.needSyncFlg = false;
		mProjectDao.update(projectDto);
	}

	/**
	 * updateSyncProject
	 * @param projectId
	 * @param needSyncFlg
	 */
	public void updateSyncProject(Long projectId, boolean needSyncFlg) {
		// Sets the flag directly, in either direction.
		mProjectDao.updateNeedSyncFlg(projectId, needSyncFlg);
	}

	/**
	 * タスクファイルを取得する
	 * @param projectId
	 * @param taskKey
	 * @param lastEditDate
	 * @param fileName
	 * @param isPano
	 * @return
	 * @throws ABVException 
	 * @throws InterruptedException 
	 */
	public String getTaskFile(long projectId, String taskKey, long lastEditDate, String fileName, Integer isPano) throws ABVException, InterruptedException {
		// The session id and last-edit date go in the request; isPano is passed through as given.
		final GetTaskFileParameters getTaskFileParameters = new GetTaskFileParameters(cache.getMemberInfo().sid, lastEditDate, isPano);
		
		// The download lands at <task directory>/<fileName>.zip, and that path is returned.
		String zipPath = ABVEnvironment.getInstance().getProjectTaskDirFilePath(projectId, taskKey) + "/" + fileName + ".zip";

		AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).getTaskFile(getTaskFileParameters, projectId, zipPath);

		return zipPath;
	}

	/**
	 * 巡検対象報告ファイル取得
	 * @param projectId
	 * @param taskKey
	 * @param lastEditDate
	 * @param taskReportId
	 * @param taskReportInfoId
	 * @param reportStartDate
	 * @param fileName
	 * @return
	 * @throws ABVException
	 * @throws InterruptedException
	 */
	public String getInspectTaskReportFile(long projectId, String taskKey, long lastEditDate, int taskReportId, int taskReportInfoId, String reportStartDate, String fileName) throws ABVException, InterruptedException {
		// Uses the four-argument parameters with a fixed 1 and the report info id.
		final GetTaskFileParameters getTaskFileParameters = new GetTaskFileParameters(cache.getMemberInfo().sid, lastEditDate, Integer.valueOf(1), taskReportInfoId);

		// The reportStartDate string is used directly in the directory path, as with the other
		// inspection report methods.
		String zipPath = ABVEnvironment.getInstance().getProjectInspectReportDirFilePath(projectId, taskKey, taskReportId, reportStartDate) + "/" + fileName + ".zip";

		AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).getTaskFile(getTaskFileParameters, projectId, zipPath);

		return zipPath;
	}

	/**
	 * シーンをアップロードする
	 * @param sceneFile
	 * @return sceneId
	 * @throws IOException 
	 * @throws AcmsException 
	 * @throws NetworkDisconnectedException 
	 */
	public Integer sendScene(File sceneFile) throws IOException, AcmsException, NetworkDisconnectedException {
		// Uploads the scene file and returns the server's resourceId from the response.
		return AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).sceneEntry(cache.getMemberInfo().sid, sceneFile).resourceId;
	}

	/**
	 * パノコンテツをアップロードする
	 * @param projectId
	 * @param taskKey
	 * @param pano
	 * @throws IOException 
	 */
	public void sendPanoContent(long projectId, String taskKey, File pano) throws IOException, ABVException {
		// Uploads the file as content for the given project and task.
		AcmsClient.getInstance(cache.getUrlPath(), networkAdapter).taskContentEntry(cache.getMemberInfo().sid, projectId, taskKey, pano);
	}

	/**
	 * プロジェクトを削除する
	 */
	public void deleteAllProject() {
		// Every project directory is deleted first, then all project rows in one call.
		List<ProjectDto> projectList = mProjectDao.getAllProject();
		for (ProjectDto projectDto : projectList) {
			File deleteProjectDir = new File(ABVEnvironment.getInstance().getProjectDirFile(projectDto.projectId));
			FileUtil.delete(deleteProjectDir);
		}
		mProjectDao.deleteAll();
	}

	/**
	 * コンテンツ作成中フラグをON
	 * @param projectId
	 */
	public void setContentCreatingFlg(long projectId){
		// Marks content creation as in progress; retrieveServerProject clears it once a main
		// content link exists.
		mProjectDao.updateContentCreatingFlg(projectId, true);
	}

	/**
	 * Get Last InspectTaskReportData
	 * @param projectId
	 * @return
	 */
	public InspectTaskReportDto getLastInspectTaskReportData(long projectId) {
		// Pass-through for the newest inspection report of the project, as chosen by the DAO.
		return mInspectTaskReportDao.getLastInspectTaskReportData(projectId);
	}
	
	/**
	 * create attached file
	 * @param projectId
	 * @param taskKey
	 * @param isTaskDirections
	 * @return
	 * @throws ZipException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	private File createAttachedFile(Long projectId, String taskKey, boolean isTaskDirections) throws ZipException, NoSuchAlgorithmException, IOException {
		// Returns null when the directory does not exist or is empty, so callers send without an
		// attachment.
		String dirPath = ABVEnvironment.getInstance().getProjectDirectionOrReportDirPath(projectId, taskKey, isTaskDirections);
		File dir = new File(dirPath);

		// Check attachedFile dir path
		final boolean attachedFileDirExist = dir.exists();
		if (!attachedFileDirExist) {
			return null;
		}

		final String[] fileList = dir.list();
		if (fileList == null || fileList.length == 0) {
			return null;
		}

		final List<String> attachedFileList = new ArrayList<String>();
		// Build attached file
		for (String fileName : fileList) {
			if (FileUtil.getExtension(fileName).equals("zip")) {
				final File deleteZipFile = new File(dir.getPath() + "/" + fileName);
				
				FileUtil.delete(deleteZipFile.getPath());
			} else {
				final String filePath = dir.getPath() + "/" + fileName;
				attachedFileList.add(filePath);
			}
		}

		// A random UUID name keeps each attempt's zip separate; it is created after the listing,
		// so it never includes itself.
		final String randomUUID = UUID.randomUUID().toString();
		File zipFile = new File(dirPath + "/" + randomUUID + ".zip");
		boolean result = false;
		// If a file with that name exists it must be deleted first; a failed delete returns null
		// with no zip.
		if (zipFile.exists()) {
			result = zipFile.delete();

			if (!result) {
				Logger.e(TAG, "delete zip file failed");
				return null;
			}

			FileUtil.saveZip(zipFile.getPath(), null, attachedFileList.toArray(new String[attachedFileList.size()]));
		} else {
			FileUtil.saveZip(zipFile.getPath(), null, attachedFileList.toArray(new String[attachedFileList.size()]));
		}

		return zipFile;
	}

	/**
	 * 一時格納フォルダのファイルをzip圧縮する
	 * @param projectId
	 * @param taskKey
	 * @param taskReportSendId
	 * @param isInspect
	 * @param taskReportId
	 * @param reportDateStr
	 * @return File
	 * @throws ZipException 
	 * @throws NoSuchAlgorithmException 
	 * @throws IOException 
	 */
	private File createAttachedFileForSend(Long projectId, String taskKey, int taskReportSendId, boolean isInspect, int taskReportId, String reportDateStr) throws ZipException, NoSuchAlgorithmException, IOException {
		// The inspection flag picks the inspection staging directory keyed by report id and date;
		// otherwise the plain per-send directory is used.
		String dirPath;
		if(isInspect) {
			dirPath = ABVEnvironment.getInstance().getProjectInspectReportSendDirFilePath(projectId, taskKey, taskReportId, reportDateStr, taskReportSendId);
		} else {
			dirPath = ABVEnvironment.getInstance().getProjectTaskReportSendDirFilePath(projectId, taskKey, taskReportSendId);
		}

		File dir = new File(dirPath);

		// Check attachedFile dir path
		final boolean attachedFileDirExist = dir.exists();
		// A missing or empty staging directory means nothing to attach, and null is returned.
		if (!attachedFileDirExist) {
			return null;
		}

		final String[] fileList = dir.list();
		if (fileList == null || fileList.length == 0) {
			return null;
		}

		final List<String> attachedFileList = new ArrayList<String>();
		// Build attached file
		for (String fileName : fileList) {
			final String filePath = dir.getPath() + "/" + fileName;
			
			attachedFileList.add(filePath);
		}

		// Same random-name zip step as createAttachedFile, written inside the staging directory.
		final String randomUUID = UUID.randomUUID().toString();
		File zipFile = new File(dirPath + "/" + randomUUID + ".zip");
		boolean result = false;

		if (zipFile.exists()) {
			result = zipFile.delete();

			if (!result) {
				Logger.e(TAG, "delete zip file failed");
				return null;
			}

			FileUtil.saveZip(zipFile.getPath(), null, attachedFileList.toArray(new String[attachedFileList.size()]));
		} else {
			FileUtil.saveZip(zipFile.getPath(), null, attachedFileList.toArray(new String[attachedFileList.size()]));
		}

		return zipFile;
	}
	
	/**
	 * 添付ファイルクリーン処理※指摘事項／報告作成時
	 * @param dirPath
	 * @param inputAttachedList
	 */
	private void deleteDifferentialFile(String dirPath, List<String> inputAttachedList){
		// Deletes every entry in dirPath whose bare name is not in inputAttachedList; a missing or
		// unreadable directory is left alone.
		File dir = new File(dirPath);

		final boolean attachedFileDirExist = dir.exists();
		if (!attachedFileDirExist) {
			return;
		}

		final String[] fileList = dir.list();
		if (fileList == null) {
			return;
		}

		for (String fileName : fileList) {
			// The match is on the plain file name, so the "attached" values must be bare names
			// without directory parts.
			if (!inputAttachedList.contains(fileName)) {
				FileUtil.delete(dirPath + "/" + fileName);
			}
		}
	}
}
