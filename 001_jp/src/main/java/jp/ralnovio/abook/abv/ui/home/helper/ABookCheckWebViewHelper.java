/*
 * Carries out route and report actions requested from the check web view, then caches attached
 * movies and uploads the result. doABookCheckParam picks a branch by function name, changes the
 * stored route or report through ProjectLogic, rebuilds the project JSON under rootDirPath, copies
 * .mov and .mp4 attachments into cache or send directories, and hands off to sendTaskData.
 * sendTaskData uploads on a background executor and passes a flag to the finish callback. The
 * helper is a lazily created singleton, so mFinishCallback is shared state that each dispatch
 * overwrites. Other public methods update PDF hotspots, save base64 images, read EXIF rotation,
 * rotate bitmaps to JPEG files and read a path from a cursor.
 */
package jp.ralnovio.abook.abv.ui.home.helper;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.GetProjectDataParameters;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.Constant;
import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.dto.InspectTaskReportDto;
import jp.ralnovio.abook.abv.bl.dto.ProjectDto;
import jp.ralnovio.abook.abv.bl.dto.ProjectTaskDto;
import jp.ralnovio.abook.abv.bl.dto.TaskDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ProjectLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.adf.util.StringUtil;

import org.json.adf.JSONObject;

public class ABookCheckWebViewHelper extends ABookHelper {

    private static final String TAG = ABookCheckWebViewHelper.class.getSimpleName();

    /**
     * The one shared instance, created on the first getInstance call; every caller of getInstance
     * shares its mFinishCallback.
     */
    private static ABookCheckWebViewHelper panoCheckViewHelper;

    /**
     * Logic object fetched once per instance; the database, JSON and upload steps in the dispatch
     * and send methods all go through it.
     */
    private ProjectLogic mProjectLogic = AbstractLogic.getLogic(ProjectLogic.class);

    /**
     * Receives false when nothing is sent (offline, cancel, or a report delete that needs no
     * send); otherwise it receives the sendFlag computed in sendTaskData.
     */
    private Callback mFinishCallback;

    /**
     * synchronized, so two threads making the first call cannot each create an instance.
     */
    public static synchronized ABookCheckWebViewHelper getInstance() {
        if (panoCheckViewHelper == null) {
            panoCheckViewHelper = new ABookCheckWebViewHelper();
        }
        return panoCheckViewHelper;
    }

    /**
     * Each call replaces mFinishCallback on the shared singleton; a send already running keeps the
     * callback it started with. A null funcName throws NullPointerException. The moveHotspot
     * branch and any unrecognised name never invoke the callback.
     */
    public void doABookCheckParam(ABVContentViewActivity context, String funcName, String taskKey, int reportUpdateType, Map<String, String> params, long projectId, String rootDirPath, long taskId, boolean isMultiReport,  final Callback finishCallback) throws IOException {
        // This has to be set before the switch, because the cancel and deleteTaskReport branches
        // call the field directly and sendTaskData reads it.
        mFinishCallback = finishCallback;

        // 機能の種類によって処理分け
        switch (funcName) {
            // 報告経路新規
            case "insertTaskDirections": {
                // New route: isNew true selects insertTaskDirections, and the directions JSON is
                // rebuilt inside before the movies are cached and the upload starts.
                insertOrUpdateTaskDirections(taskKey, projectId, taskId, params, rootDirPath, true, true);
                // 経路添付動画のキャッシュ
                copyTaskAttachedMovie(projectId, taskId, taskKey);
                // 経路アップロード
                sendTaskDirectionsData(context, projectId, taskKey);
                break;
            }
            // 報告経路修正
            case "updateTaskDirections": {
                // Same steps as the insert branch, except that isNew false selects
                // updateTaskDirections.
                insertOrUpdateTaskDirections(taskKey, projectId, taskId, params, rootDirPath, true, false);
                // 経路添付動画のキャッシュ
                copyTaskAttachedMovie(projectId, taskId, taskKey);
                // 経路アップロード
                sendTaskDirectionsData(context, projectId, taskKey);
                break;
            }
            // 報告経路削除
            case "deleteTaskDirections": {
                // The delete needs no params; only the JSON rebuild, the movie re-cache and the
                // upload follow.
                mProjectLogic.deleteTaskDirections(projectId, taskId, taskKey);
                // JSON作成
                mProjectLogic.createJsonForProjectContent(projectId, reportUpdateType, rootDirPath, true);
                // 経路添付動画のキャッシュ
                copyTaskAttachedMovie(projectId, taskId, taskKey);
                // 経路アップロード
                sendTaskDirectionsData(context, projectId, taskKey);
                break;
            }
            // ホットスポット移動
            case "moveHotspot": {
                // ホットスポット座標更新
                mProjectLogic.updateTaskHotspot(taskKey, params);
                // ホットスポット座標JSON作成
                mProjectLogic.createHopSpotJson(projectId, rootDirPath);

                break;
            }
            // 報告書新規
            case "insertTaskReport": {
                // All database, JSON, send-table and file-copy work in insertOrUpdateTaskReport
                // finishes before the upload begins.
                insertOrUpdateTaskReport(taskKey, reportUpdateType, projectId, taskId, params, rootDirPath, true, true, isMultiReport);
                // 経路アップロード
                sendTaskReportData(context, projectId, taskKey, reportUpdateType);
                break;
            }
            // 報告書修正
            case "updateTaskReport": {
                // Same as the insert branch with isNew false; reportUpdateType decides inside
                // whether a send record is updated or inserted.
                insertOrUpdateTaskReport(taskKey, reportUpdateType, projectId, taskId, params, rootDirPath, true, false, isMultiReport);
                // 経路アップロード
                sendTaskReportData(context, projectId, taskKey, reportUpdateType);
                break;
            }
            // 報告書削除
            case "deleteTaskReport": {

                // The id stays 0 and the start date stays empty when multi-report is off, and both
                // are passed unchanged to the send-table calls below.
                int taskReportId = 0;
                String reportStartDate = "";

                boolean sendFlag = false;

                // Multi-report deletes address one report by task key, report id and start date;
                // single-report deletes address the whole task.
                if (isMultiReport) {

                    // 複数報告書ONの場合

                    // 報告IDを取得
                    taskReportId = Integer.valueOf(params.get("taskReportId"));
                    // 報告開始日取得
                    reportStartDate = params.get("reportStartDate");
                    // 'T'を' 'に変換
                    reportStartDate = reportStartDate.replace("T", " ");
                    // 報告書削除
                    mProjectLogic.deleteInspectTaskReport(projectId, taskId, taskKey, taskReportId, reportStartDate);
                    // 現場JSON作成
                    mProjectLogic.createJsonForProjectContent(projectId, reportUpdateType, rootDirPath, false, true);
                    // 報告書添付動画のキャッシュ
                    copyInspectReportAttachedMovie(projectId, taskId, taskKey, taskReportId, reportStartDate);

                    // The report is looked up again after the delete, and sending is considered
                    // only if this lookup returns a row.
                    InspectTaskReportDto taskReport = mProjectLogic.getInspectTaskReportUtc(taskKey, taskReportId, reportStartDate);

                    if (taskReport != null) {
                        // With reportUpdateType 1 this branch never sends; 0, 2 and any other
                        // value send.
                        sendFlag = (reportUpdateType == 1) ? false : true;
                    }
                } else {
                    // 複数報告書OFF

                    // 報告書削除
                    mProjectLogic.deleteTaskReport(projectId, taskId, taskKey);
                    // 現場JSON作成
                    mProjectLogic.createJsonForProjectContent(projectId, reportUpdateType, rootDirPath, false, false);
                    // 報告書添付動画のキャッシュ
                    copyTaskAttachedMovie(projectId, taskId, taskKey);

                    // Same rule as the multi-report case, based on whether a single task report is
                    // still stored for the key.
                    if (mProjectLogic.getTaskReport(taskKey) != null) {
                        sendFlag = (reportUpdateType == 1) ? false : true;
                    }
                }

                if (sendFlag) {

                    // Type 0 reads the latest send id before updateTaskReportSend and then deletes
                    // that send's old files in the background; type 2 inserts a new send record;
                    // any other type changes no send table but still uploads.
                    int oldTaskReportSendId = 0;
                    // 報告書送信テーブル処理
                    if (reportUpdateType == 0) {
                        // 更新報告書送信IDを取得

                        oldTaskReportSendId = mProjectLogic.getLastTaskReportSendId(taskKey);
                        // 報告書送信情報を更新
                        mProjectLogic.updateTaskReportSend(taskKey, taskReportId, reportStartDate, null, true);
                        // 報告書本体および送信用ファイルの削除
                        deleteReportTaskSendFiles(projectId, taskKey, oldTaskReportSendId);

                    } else if (reportUpdateType == 2) {
                        // 報告書送信情報作成
                        mProjectLogic.insertTaskReportSend(taskKey, taskReportId, reportStartDate, null, true);

                    }
                    // データアップロード
                    sendTaskReportData(context, projectId, taskKey, reportUpdateType);

                } else {
                    // Nothing is sent, so the callback fires at once with false and no progress
                    // view is shown.
                    mFinishCallback.callback(false);
                }
                break;
            }
            // Both cancels only delete the temporary task directory; no stored data changes and
            // nothing is uploaded.
            case "cancelTaskDirections":
            case "cancelTaskReport":{
                // キャッシュ済みのテンポラリファイルを削除
                String path = ABVEnvironment.getInstance().getTempTaskDirPath(taskId, taskKey);
                FileUtil.delete(path);

                // 現場画面へJSコールバック(sendFlag=false)
                mFinishCallback.callback(false);
                break;
            }
        }

    }

    /**
     * 報告経路データアップロード
     * @param context
     * @param projectId
     * @param taskKey
     */
    private void sendTaskDirectionsData(ABVContentViewActivity context, long projectId, String taskKey) {
        Logger.d(TAG, "[sendTaskDirectionsData] projectId=%s, taskKey=%s", projectId, taskKey);
        // -1 fills reportUpdateType, which sendTaskData reads only on the report path, where
        // isDirection is false.
        sendTaskData(context, projectId, taskKey, -1, true);
    }

    /**
     * 報告書データアップロード
     * @param context
     * @param projectId
     * @param taskKey
     * @param reportUpdateType
     */
    private void sendTaskReportData(ABVContentViewActivity context, long projectId, String taskKey, int reportUpdateType) {
        Logger.d(TAG, "[sendTaskReportData] projectId=%s, taskKey=%s", projectId, taskKey);
        sendTaskData(context, projectId, taskKey, reportUpdateType, false);
    }

    /**
     * 報告経路・報告書データをサーバに送信する
     * @param context
     * @param projectId
     * @param taskKey
     * @param reportUpdateType
     * @param isDirection
     */
    private void sendTaskData(final ABVContentViewActivity context, final long projectId, final String taskKey, final int reportUpdateType, final boolean isDirection) {
        // Read before the network check; the background finally block calls this snapshot.
        final Callback finishCallback = mFinishCallback;
        // Offline: returns false before any dialog is shown or work is queued.
        if(!ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()){
            // 現場画面へJSコールバック
            // sendFlag=false
            mFinishCallback.callback(false);
            return;
        }

        // Each reported value is added to the dialog's current progress on the UI thread, so it
        // counts as an increment; for example 30 then 20 moves the bar from 0 to 50.
        final Callback progressListener = new Callback() {
            @Override
            public Object callback(Object object) {
                final int progress = (int)object;

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        context.progressDialogHorizontal.setProgress(context.progressDialogHorizontal.getProgress() + progress);
                    }
                });
                return null;
            }
        };
        // 同期確認ダイアログ表示
        context.showProgressView(context.getString(R.string.synchronizing));
        // The progress view opens on the calling thread before the work is queued, and
        // closeProgressPopup in the finally block removes it after success and after either kind
        // of exception.
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // ABVException以外の例外の場合のみtrue
                boolean sendFlag = false;
                // sendFlag stays false on success and on ABVException, and becomes true only when
                // another exception is caught; the finish callback receives that value.
                try {
                    // After a route upload, updateSyncProject runs in every case; after a report
                    // upload it is skipped for type 1.
                    if (isDirection) {
                        mProjectLogic.sendTaskDirectionsData(projectId, taskKey, progressListener);
                        // 更新日を当日に設定
                        mProjectLogic.updateSyncProject(projectId, true);
                    } else {
                        // 報告書の送信
                        if (mProjectLogic.getProject(projectId).projectReportType == Constant.ProjectReportType.INSPECT_REPORT) {
                            // 複数報告書の場合

                            int result = mProjectLogic.sendInspectTaskReportSendData(projectId, taskKey, progressListener);
                            // A positive result from the multi-report send shows the P005 toast,
                            // but the run still finishes normally with sendFlag false.
                            if (result > 0) {
                                context.handleErrorMessageToast(R.string.P005);
                            }
                        } else {
                            // 複数報告書ではない場合

                            mProjectLogic.sendTaskReportSendData(projectId, taskKey, progressListener);
                        }

                        if (reportUpdateType != 1) {
                            // 更新日を当日に設定
                            mProjectLogic.updateSyncProject(projectId, true);
                        }
                    }
                }
                catch (ABVException e) {
                    // ABVException: the error is logged and an alert matching the route or report
                    // path is shown; sendFlag stays false.
                    Logger.e(TAG, "sendTaskData", e);
                    if(isDirection){
                        context.showSimpleAlertDialog(R.string.app_name, R.string.msg_send_error_task_directions_data);
                    }else {
                        context.showSimpleAlertDialog(R.string.app_name, R.string.msg_send_error_task_report_data);
                    }
                }
                catch (Exception e) {
                    // Any other exception shows the same alert, but sendFlag becomes true.
                    Logger.e(TAG, e);
                    if(isDirection){
                        context.showSimpleAlertDialog(R.string.app_name, R.string.msg_send_error_task_directions_data);
                    }else {
                        context.showSimpleAlertDialog(R.string.app_name, R.string.msg_send_error_task_report_data);
                    }
                    sendFlag = true;
                }
                finally {
                    // 現場画面へJSコールバック
                    finishCallback.callback(sendFlag);

                    // 同期確認ダイアログ表示終了
                    context.closeProgressPopup();
                }
            }
        });

    }

    /**
     * 同期対象のプロジェクトの自分の場合に同期
     * @param projectId
     */
    public Date receptionTaskData(long projectId) throws NetworkDisconnectedException, ABVException{
        // The request is built from the cached member's sid and the project id, and the method
        // returns the server's lastEditDate. Nothing here is caught, so exceptions from
        // getProjectData reach the caller.
        GetProjectDataParameters getProjectDataParameters = new GetProjectDataParameters(
                ABVDataCache.getInstance().getMemberInfo().sid, projectId);
        AcmsClient client = AcmsClient.getInstance(ABVDataCache.getInstance().getUrlPath(), ABVEnvironment.getInstance().networkAdapter);
        return client.getProjectData(getProjectDataParameters).lastEditDate;
    }

    /**
     * ホットスポット座標更新処理(ＰＤＦ)
     * @param projectId
     * @param task
     */
    public void doABookCheckParamPdf(long projectId, ProjectTaskDto task, String rootPath) {
        // Uses the pdfX and pdfY overload of updateTaskHotspot. An IOException from the update or
        // the JSON rebuild is printed and swallowed, so the caller sees no failure.
        try {

            // ホットスポット座標更新
            mProjectLogic.updateTaskHotspot(task.taskKey, task.pdfX, task.pdfY);

            // ホットスポット座標JSON作成
            mProjectLogic.createHopSpotJson(projectId, rootPath);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * base64エンコードされたファイルデータをファイルとして保存
     * @param src
     * @param destPath
     */
    public void decodeToImage(String src, String destPath) throws IOException {
        // ファイル初期化
        FileUtil.delete(destPath);
        // 出力先ディレクトリの作成
        FileUtil.createParentDirectory(destPath);
        // ヘッダ部分を削除
        src = src.replace(src.split(",")[0],"");
        // いったんbyte列に戻す
        byte[] imageByte= Base64.decode(src,0);

        // The text before the first comma (a data-URL header) is removed, and Base64.decode with
        // flag 0 turns the rest into bytes. When src has no comma the whole string is removed and
        // an empty file is written. Any existing file at destPath is deleted first.
        FileOutputStream fos = new FileOutputStream(destPath);
        try {
            fos.write(imageByte);
        } finally {
            fos.close();
        }

    }

    /**
     * 画像を指定角度で回転
     * @param deg
     * @param srcPath
     * @param destPath
     * @return 変更後画像ファイルのFile
     */
    public File rotateBitmapToImageFile(int deg, String srcPath, String destPath) throws IOException {
        // Returns null without writing anything when the source cannot be decoded.
        File retFile = null;

        // destPath is a directory; the file name inside it comes from the current time.
        FileUtil.createNewDirectory(destPath);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This decode reads only the size into opts.outWidth and opts.outHeight, which later set
        // the source area passed to createBitmap.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, opts);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();

        // Full decode. A null result, such as for a missing or unreadable file, ends the method
        // with null.
        Bitmap originalBtimap = BitmapFactory.decodeFile(srcPath, onlyBoundsOptions);

        if (originalBtimap == null) {
            return  retFile;
        } else {
            Logger.d(TAG, "originalBtimap.getWidth() = " + originalBtimap.getWidth() + "originalBtimap.getHeight() = " + originalBtimap.getHeight());
        }

        Matrix mat = new Matrix();
        // Rotation is about the centre, and createBitmap sizes the result to the rotated bounds;
        // for example, deg 90 on a 400x300 image gives 300x400.
        mat.setRotate(deg, originalBtimap.getWidth()/2f , originalBtimap.getHeight()/2f);

        Bitmap rotatingBtm = Bitmap.createBitmap(originalBtimap
                ,0, 0, opts.outWidth, opts.outHeight, mat, true);

        try {
            // 出力ファイルのDate部分生成
            Date date = new Date();
            // The name has one-second resolution: two calls within the same second target the same
            // file, and the later write replaces the earlier one.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

            // 以下保存処理
            File file = new File(destPath + "/" + sdf.format(date) + ".jpg");
            FileOutputStream fos = new FileOutputStream(file);
            try {
                rotatingBtm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } finally {
                fos.close();
            }
            retFile = file;
        } catch (Exception e) {
            Logger.e(TAG, e);
            // The exception is logged and rethrown, and both bitmaps are recycled in the finally
            // block either way.
            throw e;
        } finally {
            rotatingBtm.recycle();
            originalBtimap.recycle();
        }
        return retFile;
    }

    /**
     * 個人経路の挿入・更新
     * @param taskKey
     * @param projectId
     * @param taskId
     * @param params
     * @param rootDirPath
     * @param sendFlag
     * @param isNew
     * @throws IOException
     */
    private void insertOrUpdateTaskDirections(String taskKey, long projectId, long taskId, Map<String, String> params, String rootDirPath, boolean sendFlag, boolean isNew) throws IOException {
        // A missing attachedChangeFlag key throws NullPointerException; only the exact value "1"
        // counts as changed.
        boolean altAttached = params.get("attachedChangeFlag").equals("1") ? true : false;
        String taskDirectionsJson = params.get("taskDirections");
        // taskDirections must be valid JSON text; the hotspot string is passed through unparsed.
        JSONObject taskDirections = new JSONObject(taskDirectionsJson);
        String hotspot = params.get("hotspot");
        if (isNew) {
            // 経路新規作成(確認画面スルー)
            mProjectLogic.insertTaskDirections(taskKey, projectId, taskId, taskDirections, hotspot,
                    null, altAttached, true);
        } else {
            // 経路更新(確認画面スルー)
            mProjectLogic.updateTaskDirections(taskKey, projectId, taskId, taskDirections, hotspot,
                    null, altAttached,  true);
        }

        // 現場経路JSONを作成
        mProjectLogic.createJsonForProjectContent(projectId, 0, rootDirPath, true);
    }

    /**
     * 報告書の挿入・更新
     * @param taskKey
     * @param reportUpdateType
     * @param projectId
     * @param taskId
     * @param params
     * @param rootDirPath
     * @param sendFlag
     * @param isNew
     * @param isMultiReport
     * @throws IOException
     */
    private void insertOrUpdateTaskReport(String taskKey, int reportUpdateType, long projectId, long taskId, Map<String, String> params, String rootDirPath, boolean sendFlag, boolean isNew, boolean isMultiReport) throws IOException {
        // The same rule as for directions applies: the flag key must be present, and only "1"
        // means the attachments changed.
        boolean altAttached = params.get("attachedChangeFlag").equals("1") ? true : false;
        String taskReportJson = params.get("taskReport");
        // The parsed object feeds the single-report insert or update and the send-table calls; the
        // multi-report path stores the raw JSON string in the DTO instead.
        JSONObject taskReport = new JSONObject(taskReportJson);
        String hotspot = params.get("hotspot");

        // For single reports these stay empty and 0, and they reach the send-table and copy steps
        // unchanged.
        String reportStartDateUtc = "";
        int taskReportId = 0;

        if (isMultiReport) {

            // 複数報告書ONの場合

            // 報告IDを取得
            taskReportId = Integer.valueOf(params.get("taskReportId"));
            // 報告開始日取得
            reportStartDateUtc = params.get("reportStartDate");
            // 'T'を' 'に変換
            reportStartDateUtc = reportStartDateUtc.replace("T", " ");

            // The multi-report row must already exist even when isNew is true, because a null
            // lookup result throws NullPointerException on the next line.
            InspectTaskReportDto taskReportDto = mProjectLogic.getInspectTaskReportUtc(taskKey, taskReportId, reportStartDateUtc);
            taskReportDto.jsonData = taskReportJson;

            // 複数報告書の更新処理
            mProjectLogic.updateInspectTaskReport(projectId, taskId, taskReportDto, altAttached, true, isNew, true);

        } else {
            // 複数報告書のOFFの場合

            if (isNew) {
                // 報告書新規作成(確認画面スルー)
                mProjectLogic.insertTaskReport(taskKey, projectId, taskId, taskReport, null, altAttached, true);
            } else {
                // 報告書更新(確認画面スルー)
                mProjectLogic.updateTaskReport(taskKey, projectId, taskId, taskReport, null, altAttached, true);
            }
        }

        // The JSON rebuild and the movie caching follow the same multi-report or single-report
        // split as the storage step above.
        if (isMultiReport) {
            // 現場報告JSONを作成
            mProjectLogic.createJsonForProjectContent(projectId, reportUpdateType, rootDirPath, false, true);
            // 報告書添付動画のキャッシュ
            copyInspectReportAttachedMovie(projectId, taskId, taskKey, taskReportId, reportStartDateUtc);
        } else {
            // 現場報告JSONを作成
            mProjectLogic.createJsonForProjectContent(projectId, reportUpdateType, rootDirPath, false, false);
            // 報告書添付動画のキャッシュ
            copyTaskAttachedMovie(projectId, taskId, taskKey);
        }

        // Type 0 updates the latest send record and any other type inserts one; the returned id
        // names the send directory that copyReportTaskSendFiles fills.
        int taskReportSendId = 0;

        // 報告書送信テーブル処理
        if (reportUpdateType == 0) {
            // 報告書送信情報を更新
            taskReportSendId =  mProjectLogic.updateTaskReportSend(taskKey, taskReportId, reportStartDateUtc, taskReport, false);

        } else {
            // 報告書送信情報作成
            taskReportSendId = mProjectLogic.insertTaskReportSend(taskKey, taskReportId, reportStartDateUtc, taskReport, false);

        }

        // Type 1 resets the stored report only after its send record has captured the content,
        // then regenerates the report JSON.
        if (reportUpdateType == 1) {
            if (isMultiReport) {
                // 複数報告書ONの場合
                // 報告書初期化
                mProjectLogic.initialInspectTaskReport(projectId, taskId, taskKey, taskReportId, reportStartDateUtc);

                // 報告書JSON作成
                mProjectLogic.createInspectTaskReportJson(projectId, rootDirPath);
            } else {
                // 報告書初期化
                mProjectLogic.initialTaskReport(projectId, taskId, taskKey);

                // 報告書JSON作成
                mProjectLogic.createTaskReportJson(projectId, rootDirPath);
            }
        }

        // 報告書本体の添付ファイルを送信用ファイルとしてコピーする
        copyReportTaskSendFiles(projectId, taskKey, taskReportSendId, isMultiReport, taskReportId, reportStartDateUtc);

        // For type 1 the temporary task directory and the false-variant report directory are
        // deleted. For single reports that directory is the copy source, so it is deleted only
        // after copyReportTaskSendFiles has run.
        if (reportUpdateType == 1) {
            // キャッシュ済みのテンポラリファイルを削除
            String path = ABVEnvironment.getInstance().getTempTaskDirPath(taskId, taskKey);
            FileUtil.delete(path);

            //担当者向け報告書を削除
            String personInChargePath = ABVEnvironment.getInstance().getProjectDirectionOrReportDirPath(projectId, taskKey, false);
            FileUtil.delete(personInChargePath);
        }
    }

    /**
     * 報告書添付動画を担当・担当者向け現場フォルダから
     * キャッシュ用に配置
     * @param projectId
     * @param taskId
     * @param projectDto
     */
    public void allCopyTaskAttachedMovieFileToCache(long projectId, long taskId, ProjectDto projectDto) {
        // An IOException from any copy stops the rest of the walk and is only logged.
        try {
            // プロジェクトディレクトリ取得
            ABVEnvironment.getInstance().getProjectDirFile(projectId);

            // タスクリスト走査
            for(TaskDto task : mProjectLogic.getProjectTask(projectId)){

                // The report type is taken from the projectDto passed in. Inspect-report projects
                // copy per stored report row; other projects copy per task.
                if (projectDto.projectReportType == Constant.ProjectReportType.INSPECT_REPORT) {

                    // reportStartDate is passed as an Object; copyInspectReportAttachedMovie
                    // formats String and Date values and returns without copying for any other
                    // type.
                    for (InspectTaskReportDto report : mProjectLogic.getInspectTaskReportByTaskKey(task.taskKey)) {
                        // 報告書添付動画のキャッシュ
                        copyInspectReportAttachedMovie(projectId, taskId, report.taskKey, report.taskReportId, report.reportStartDate);
                    }
                } else {
                    // 報告書添付動画のキャッシュ
                    copyTaskAttachedMovie(projectId, taskId, task.taskKey);
                }
            }
        }catch (IOException e) {
            Logger.e(TAG, "fileCopyToCacheAttachedDir error. ", e);
        }
    }

    /**
     * 複数報告書ONの場合
     * 報告書添付動画を担当・担当者向け現場フォルダから
     * 報告書リスト用ディレクトリに添付されている動画を配置
     *
     * @param projectId
     * @param taskId
     * @param mTaskKey
     * @param id
     * @param reportStartDate
     */
    public void copyInspectReportAttachedMovie(long projectId, long taskId, String mTaskKey, int id, Object reportStartDate) throws IOException {

        // 識別名用のyyyMMddHHmmss形式の文字列
        String reportStartDateYyyyMMddHHmmss = "";

        // Both branches produce a compact yyyyMMddHHmmss key that the path helpers use. Any other
        // type, including null, returns at once.
        if (reportStartDate instanceof String) {

            // 'UTC'のyyyy-MM-dd HH:mm:ss形式の文字列よりDateを取得
            Date reportStartUtc = DateTimeUtil.toDate((String) reportStartDate, "yyyy-MM-dd HH:mm:ss");
            // DateをyyyyMMddHHmmss形式の文字列に変換
            reportStartDateYyyyMMddHHmmss = DateTimeUtil.toString_yyyyMMddHHmmss_none(reportStartUtc);
        }
        else if (reportStartDate instanceof Date) {

            // DateをyyyyMMddHHmmss形式の文字列に変換
            reportStartDateYyyyMMddHHmmss = DateTimeUtil.toString_yyyyMMddHHmmss_none((Date) reportStartDate);
        }
        else {

            return;
        }

        String inspectReportDir = ABVEnvironment.getInstance().getProjectInspectReportDirFilePath(projectId, mTaskKey, id, reportStartDateYyyyMMddHHmmss);
        File inspectReportDirFile = new File(inspectReportDir);

        // A missing source directory leaves the cache untouched. Otherwise the cache directory is
        // deleted and recreated before copying, so movies removed from the report also disappear
        // from the cache.
        if (!inspectReportDirFile.exists()) {

            return;
        }

        // 報告書添付動画を配置するディレクトリ
        String attachedDir = ABVEnvironment.getInstance().getAttachedInspectReportDirPath(taskId, mTaskKey, id, reportStartDateYyyyMMddHHmmss);
        // 削除
        FileUtil.delete(attachedDir);
        // 作成
        FileUtil.createNewDirectory(attachedDir);

        // 報告書本体より添付動画を取得
        String[] files = inspectReportDirFile.list();

        // 対象の拡張子
        String[] moviePatterns = {
                "mov", // Quicktime
                "mp4" // MP4
        };

        // 報告書リスト用ディレクトリに添付されている動画を配置
        for (String fileName : files) {
            // The extension check ignores case: CLIP.MP4 lowers to clip.mp4 and matches, and the
            // original name is used for the copy.
            String ext = fileName.toLowerCase();
            boolean isMovieFile = StringUtil.endsWithAny(ext, moviePatterns);
            if (isMovieFile) {
                String src = inspectReportDir + "/" + fileName;
                String dest = attachedDir + "/" + fileName;
                FileUtil.copy(src, dest, true);
            }
        }
    }

    /**
     * 担当・担当者向け現場フォルダーから報告書添付動画をキャッシュ用に配置
     * @param projectId
     * @param taskId
     * @param taskKey
     */
    public void copyTaskAttachedMovie(long projectId, long taskId, String taskKey) throws IOException {

        // 報告書添付動画を配置するディレクトリ
        String reportDir = ABVEnvironment.getInstance().getProjectDirectionOrReportDirPath(projectId, taskKey, true);
        // The first pass uses the true variant of both path helpers; the target is cleared and
        // recreated only when the source directory exists.
        File reportDirFile = new File(reportDir);

        if (reportDirFile.exists()) {
            // 報告書本体の添付ファイルを送信用ファイルとしてコピーする

            // 送信用添付ファイルディレクトリ
            String attachedSendDir = ABVEnvironment.getInstance().getAttachedDirectionOrReportDirPath(taskId, taskKey, true);
            // 削除
            FileUtil.delete(attachedSendDir);
            // 作成
            FileUtil.createNewDirectory(attachedSendDir);

            // 指定タスク内の報告書フォルダを走査
            String[] files = reportDirFile.list();

            // 対象の拡張子
            String[] moviePatterns = {
                    "mov", // Quicktime
                    "mp4" // MP4
            };

            // 報告書本体より添付ファイルを報告書添付動画を送信用ファイルとしてコピーする
            for (String fileName : files) {
                String ext = fileName.toLowerCase();
                boolean isMovieFile = StringUtil.endsWithAny(ext, moviePatterns);

                if (isMovieFile) {
                    String src = reportDir + "/" + fileName;
                    String dest = attachedSendDir + "/" + fileName;
                    // コピー
                    FileUtil.copy(src, dest, true);
                }

            } // for

        } // if

        // projectAuthLevel 1 adds a second pass over the false-variant directories with the same
        // clear-then-copy rule; for other levels only the first pass runs.
        if (ABVDataCache.getInstance().getMemberInfo().projectAuthLevel.intValue() == 1) {
            // 担当者向け
            reportDir = ABVEnvironment.getInstance().getProjectDirectionOrReportDirPath(projectId, taskKey, false);
            reportDirFile = new File(reportDir);

            if (reportDirFile.exists()) {
                // 報告書本体の添付ファイルを送信用ファイルとしてコピーする

                // 送信用添付ファイルディレクトリ
                String attachedSendDir = ABVEnvironment.getInstance().getAttachedDirectionOrReportDirPath(taskId, taskKey, false);
                // 削除
                FileUtil.delete(attachedSendDir);
                // 作成
                FileUtil.createNewDirectory(attachedSendDir);

                // 指定タスク内の報告書フォルダを走査
                String[] files = reportDirFile.list();

                // 対象の拡張子
                String[] moviePatterns = {
                        "mov", // Quicktime
                        "mp4" // MP4
                };

                // 報告書本体より添付ファイルを報告書添付動画を送信用ファイルとしてコピーする
                for (String fileName : files) {
                    String ext = fileName.toLowerCase();
                    boolean isMovieFile = StringUtil.endsWithAny(ext, moviePatterns);

                    if (isMovieFile) {
                        String src = reportDir + "/" + fileName;
                        String dest = attachedSendDir + "/" + fileName;
                        // コピー
                        FileUtil.copy(src, dest, true);
                    }

                } // for
            }
        }

    }

    /**
     * 報告書添付書類の情報を報告書送信用のフォルダにコピー
     * @param projectId
     * @param taskKey
     * @param taskReportSendId
     * @param isMultiReport
     * @param id
     * @param reportStartDate
     * @throws IOException
     */
    public void copyReportTaskSendFiles(long projectId, String taskKey, int taskReportSendId, boolean isMultiReport, int id, String reportStartDate) throws IOException {

        String reportDir = "";
        String reportSendDir = "";
        String fileName = "";

        // Multi-report paths are keyed by report id, compact start date and send id; single-report
        // paths are keyed by task key and send id.
        if (isMultiReport) {

            // 識別名用のyyyMMddHHmmss形式の文字列
            String reportStartDateYyyyMMddHHmmss = "";

            // 'UTC'のyyyy-MM-dd HH:mm:ss形式の文字列よりDateを取得
            Date reportStartUtc = DateTimeUtil.toDate(reportStartDate, "yyyy-MM-dd HH:mm:ss");
            // DateをyyyyMMddHHmmss形式の文字列に変換
            reportStartDateYyyyMMddHHmmss = DateTimeUtil.toString_yyyyMMddHHmmss_none(reportStartUtc);

            reportDir = ABVEnvironment.getInstance().getProjectInspectReportDirFilePath(projectId, taskKey, id, reportStartDateYyyyMMddHHmmss);

            reportSendDir = ABVEnvironment.getInstance().getProjectInspectReportSendDirFilePath(projectId, taskKey, id, reportStartDateYyyyMMddHHmmss, taskReportSendId);

        } else {
            reportDir = ABVEnvironment.getInstance().getProjectDirectionOrReportDirPath(projectId, taskKey, false);

            reportSendDir = ABVEnvironment.getInstance().getProjectTaskReportSendDirFilePath(projectId, taskKey, taskReportSendId);

        }
        File reportDirFile = new File(reportDir);

        // A missing source returns before the send directory is cleared, so any earlier copy there
        // stays in place.
        if (!reportDirFile.exists()) {
            // 指定タスク内の報告書フォルダが存在しない場合

            // 処理を終了する
            return;
        }

        // 報告書本体の添付ファイルを送信用ファイルとしてコピーする
        // 送信用添付ファイルディレクトリ
        // 削除
        FileUtil.delete(reportSendDir);
        // 作成
        FileUtil.createNewDirectory(reportSendDir);

        // 指定タスク内の報告書フォルダを走査
        String[] files = reportDirFile.list();

        // 報告書本体より添付ファイルを報告書送信用ファイルとしてコピーする
        for (String file : files) {
            // Unlike the movie copies, each entry is copied whatever its extension.
            fileName = file;
            String srcFile = reportDir + "/" + fileName;
            String destFile = reportSendDir + "/" + fileName;

            // コピー
            FileUtil.copy(srcFile, destFile, true);

        } // for

    }

    /**
     * 報告書送信用の添付ファイルを削除
     * @param projectId
     * @param taskKey
     * @param taskReportSendId
     * @throws IOException
     */
    public void deleteReportTaskSendFiles(long projectId, String taskKey, int taskReportSendId) throws IOException {

        // The delete runs on an AsyncTask, so this method returns before the directory is gone and
        // errors are only logged; doABookCheckParam goes straight on to the upload.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    FileUtil.delete(ABVEnvironment.getInstance().getProjectTaskReportSendDirFilePath(projectId, taskKey, taskReportSendId));

                } catch (Exception e) {
                    Logger.e(String.format("%s.deleteReportTaskSendFiles(%d, %s)", TAG, projectId, taskKey), e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Cursorよりcontent://
     * スキームからファイルパスを取得します。
     * ※Cursorはこのメソッド内で閉じられます。
     * @param cr
     * @return
     */
    public String contentSchemeUriToFilePath(Cursor cr) {
        String pathStr = null;
        // Reads column 0 of the first row. A null cursor or an empty result gives null, and a
        // non-null cursor is closed in both cases.
        if (cr != null) {
            if (cr.moveToFirst()) {
                pathStr = cr.getString(0);
            }
            cr.close();
        }
        return pathStr;
    }

    /**
     * 回転状態を取得
     * @return
     */
    public int rotateBitmapOrientation(String orgPath) throws IOException {
        // Exif情報から回転情報を取得する
        ExifInterface exif = null;
        try {
            // A failure to open the file is printed and rethrown to the caller.
            exif = new ExifInterface(orgPath);
        } catch (IOException e) {
            e.printStackTrace();
            throw  e;
        }
        String orientationString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        // A missing tag counts as normal, and a non-numeric value throws NumberFormatException.
        // Only the three rotate values map to angles; for example ROTATE_90 gives 90, while flips
        // and transposes give 0.
        int orientation = orientationString != null ? Integer.parseInt(orientationString) :
                ExifInterface.ORIENTATION_NORMAL;

        int rotationAngle = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

        return  rotationAngle;
    }
}
