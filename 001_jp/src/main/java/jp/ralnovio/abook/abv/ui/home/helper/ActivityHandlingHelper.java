/*
 * Singleton helper that opens content in the right viewer screen, tracks which authenticated
 * screens are alive, and reacts to meeting and download events. Public entry points post their
 * work to a handler created in init, so init must run first, on a thread with a looper. The main
 * open path goes from startContentActivity(Long, Integer) through startContentActivity(Context,
 * Intent, NaviConsts, Integer, long). That method chooses streaming or local playback and resolves
 * a file path from the content type, and the private startActivity then picks the viewer class.
 * Screens push and remove themselves on currentActivityStack, and most lookups, finishes and
 * dialogs rely on that stack. As a MeetingManager observer, update receives JSON commands and
 * string connection events, which drive page jumps, ownership changes, stored meeting info and
 * reconnects.
 */
package jp.ralnovio.abook.abv.ui.home.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import jp.ralnovio.abook.abv.bl.acms.client.json.DownloadedContentInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ContentJSON;
import jp.ralnovio.abook.abv.bl.acms.type.DeliveryType;
import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.ContentFileUtil;
import jp.ralnovio.abook.abv.bl.common.util.JsonUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.download.ContentDownloadListener;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.download.ContentFileExtractor;
import jp.ralnovio.abook.abv.bl.download.ContentRefresher;
import jp.ralnovio.abook.abv.bl.download.ContentZipDownloadNotification;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.MeetingDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.CategoryLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentReadingLogLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.bl.logic.EnqueteLogic;
import jp.ralnovio.abook.abv.bl.logic.GroupLogic;
import jp.ralnovio.abook.abv.bl.logic.ProjectLogic;
import jp.ralnovio.abook.abv.bl.observer.RemoteObserver;
import jp.ralnovio.abook.abv.bl.websocket.MeetingManager;
import jp.ralnovio.abook.abv.cl.helper.SeePreferenceHelper;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVActivity;
import jp.ralnovio.abook.abv.ui.common.activity.ABVAuthenticatedActivity;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.activity.ShowPushMessageDailogActivity;
import jp.ralnovio.abook.abv.ui.common.appinfo.AppNaviType;
import jp.ralnovio.abook.abv.ui.common.constant.ErrorCode;
import jp.ralnovio.abook.abv.ui.common.constant.NaviConsts;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.dto.ContentPageSerializableDto;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.common.vo.ContentMyList;
import jp.ralnovio.abook.abv.ui.home.activity.ContentDetailViewActivity;
import jp.ralnovio.abook.abv.ui.home.activity.DashboardActivity;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.activity.MeetingListActivity;
import jp.ralnovio.abook.abv.ui.home.activity.ProjectListActivity;
import jp.ralnovio.abook.abv.ui.home.activity.ProjectMeetingListActivity;
import jp.ralnovio.abook.abv.ui.home.activity.ProjectRelatedContentActivity;
import jp.ralnovio.abook.abv.ui.see.helper.SeeModeManager;
import jp.ralnovio.abook.abv.ui.signage.activity.InteractiveReadyActivity;
import jp.ralnovio.abook.abv.ui.signage.activity.ReadySlideShowActivity;
import jp.ralnovio.abook.abv.ui.signage.activity.SlideShowActivity;
import jp.ralnovio.abook.abv.ui.signage.service.SlideshowService;
import jp.ralnovio.abook.abv.ui.viewer.activity.AudioPlayActivity;
import jp.ralnovio.abook.abv.ui.viewer.activity.CheckOZDViewActivity;
import jp.ralnovio.abook.abv.ui.viewer.activity.ContentViewActivity;
import jp.ralnovio.abook.abv.ui.viewer.activity.EnqueteWebViewActivity;
import jp.ralnovio.abook.abv.ui.viewer.activity.HTMLWebViewActivity;
import jp.ralnovio.abook.abv.ui.viewer.activity.HTMLXWalkWebViewActivity;
import jp.ralnovio.abook.abv.ui.viewer.activity.ImageViewActivity;
import jp.ralnovio.abook.abv.ui.viewer.activity.PanoViewActivity;
import jp.ralnovio.abook.abv.ui.viewer.activity.ParentWebViewActivity;
import jp.ralnovio.abook.abv.ui.viewer.activity.PreviewActivity;
import jp.ralnovio.abook.abv.ui.viewer.activity.VideoViewActivity;
import jp.ralnovio.adf.net.http.HttpDownloadSimpleNotification;
import jp.ralnovio.adf.util.CollectionUtil;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.adf.util.RuntimeUtil;
import jp.ralnovio.adf.util.StringUtil;

import org.json.adf.JSONException;
import org.json.adf.JSONObject;

/**
 * Observes meeting notifications through update, and listens to content downloads, where only
 * onDownloadingContentZip does any work. A single eager instance is shared by the whole app
 * through getInstance.
 */
public class ActivityHandlingHelper extends ABookHelper implements RemoteObserver,
		ContentDownloadListener
{
    private static final String TAG = "ActivityHandlingHelper";
	/**
	 * Created in init with the no-argument constructor, so it is bound to the looper of the thread
	 * that called init. Every Runnable posted here, including every toast, runs on that thread.
	 */
	private Handler handler;
	/**
	 * The content screen currently shown. It is volatile because background threads read it
	 * without a lock, for example the wait loop in handleUpdateJson, while setContentViewActivity
	 * writes it under the monitor.
	 */
	private volatile ABVContentViewActivity contentViewActivity;

	/**
	 * The popup or object screen shown over the content. A closePopup command finishes it and
	 * nulls it directly.
	 */
	private volatile ABVContentViewActivity objectViewActivity;
	/**
	 * Registered by its setter. Every string meeting message is forwarded to it, and it is
	 * finished when this device is granted presenter rights.
	 */
	private MeetingListActivity meetingListActivity;
	private ProjectMeetingListActivity projectMeetingListActivity;

	/**
	 * Set once by init and used for strings, resources, preferences and toasts for the rest of the
	 * process.
	 */
	private Context mContext;

	/**
	 * Resolved when the field is initialised, because the singleton is built eagerly, so
	 * AbstractLogic must be able to serve ContentLogic by then.
	 */
	private ContentLogic contentLogic = AbstractLogic
			.getLogic(ContentLogic.class);
	private ContentDownloader contentDownloader;
	private ContentDao contentDao;

	/**
	 * Created during class initialisation; the private constructor resolves the downloader and DAO
	 * at that point.
	 */
	private static ActivityHandlingHelper remoteHandlingHelper =
		new ActivityHandlingHelper();

    /**
     * Screens register themselves with setCurrentActivity and leave with removeCurrentActivity, so
     * the top entry is the screen treated as current. Some readers are synchronized; contains,
     * getActivity, refreshContentList, hasShowPushMessageActivity and the pano helpers are not.
     */
    private Stack<ABVAuthenticatedActivity> currentActivityStack = new Stack<>();

    /** 共同編集権限リクエストダイアログ */
    private ABookAlertDialog promotionRequestAlertDialog;

    /** 再表示要求フラグ */
    private boolean requireHomeReload;
    /**
     * A pending reload flag for the dashboard, paired with requireHomeReload above. It is consumed
     * when that screen becomes the top entry again after a removal, and it is cleared when that
     * screen is pushed.
     */
    private boolean requireDashBoardReload;

    /** ミーティング再接続確認ダイアログ */
    private static Dialog meetingAlertDialog;

    /**
     * Set in init and used for ownership, connection state, joining and sending WebSocket
     * commands. The static meetingAlertDialog above also acts as a guard:
     * reconnectMeetingAfterShutdown does nothing while it is non-null.
     */
    private MeetingManager meetingManager;

	/**
	 * Intent extra key under which startActivity passes the resolved local path or link to the
	 * viewer.
	 */
	protected static final String FILEPATH = "FILEPATH";

	/**
	 * At most one download confirmation is kept. showDownloadConfirm dismisses an earlier one
	 * before building a new dialog, and its buttons reset this to null.
	 */
	private ABookAlertDialog downloadConfirmDialog;
    /** インタラクティブモード終了タイマー */
    private Timer interactiveTimer;
    /** タイマー終了予定時刻 */
    private long scheduledTime;
    /**
     * Guards interactiveTimer and the decision in resetTimer. scheduledTime holds the epoch
     * millisecond at which the current timer fires, and 0 means that no schedule should block a
     * shorter one.
     */
    private final Object timerLock = new Object();

    /** 切断検知した時刻 */
	private long lastDisconnect = 0;

	/**
	 * Stopped before any viewer starts and before a meeting rejoin. showEnterMeetingAlertDialog
	 * waits on isRefreshing before joining.
	 */
	protected ContentRefresher contentRefresher = ContentRefresher.getInstance();


	/**
	 * Private so that getInstance is the only way to get the helper; the downloader and DAO are
	 * resolved once here.
	 */
	private ActivityHandlingHelper()
	{
		contentDownloader = ContentDownloader.getInstance();
		contentDao = AbstractDao.getDao(ContentDao.class);

	}

	public static ActivityHandlingHelper getInstance()
	{
		return remoteHandlingHelper;
	}

	/**
	 * Only the first call takes effect. Later calls keep the original context and handler and do
	 * not add the observer a second time.
	 */
	public void init(Context context)
	{
		if(mContext == null)
		{
			mContext = context;
			handler = new Handler();
            meetingManager = MeetingManager.getInstance();

            // Observerを登録する
			meetingManager.addObserver(this);
		}
	}

	/**
	 * 破棄処理.
	 */
	public void destroy()
	{
		// Observerを破棄する
		MeetingManager.getInstance().deleteObserver(this);
	}

    /**
     * コンテンツを開く
     * @param contentId
     * @param page
     */
    public void startContentActivity(final Long contentId, Integer page)
    {
        // These defaults apply unless the check mode is active and the top screen is a content
        // view; in that case they are copied from that screen.
        Long projectId = null;
        int pageNo = 0;
        boolean io = false;
        ABVAuthenticatedActivity act = getCurrentActivity();
        if (ABVEnvironment.getInstance().isABookCheck()) {
            if (act instanceof ABVContentViewActivity) {
                ABVContentViewActivity abvAct = (ABVContentViewActivity) act;
                projectId = abvAct.mProjectId;
                pageNo = abvAct.pageNo;
                io = abvAct.isLinkedContent;
            }
        }
        // A linked-content screen in check mode is reopened as linked content with its own project
        // and current page, and the page argument is not used. Every other case opens a new Intent
        // in normal mode.
        if (ABVEnvironment.getInstance().isABookCheck() && io) {
            startContentActivityForLinkedConent(projectId, contentId, pageNo, false, true);
        } else {
            startContentActivity(contentId, page, false, new Intent());
        }
    }

    /**
     * Same as the normal open, but with an Intent supplied by the caller, so extras already on it
     * (such as isStreaming) steer the decision later on.
     */
    public void checkContentActivity(Long contentId, Integer page, Intent check_intent)
    {
        startContentActivity(contentId,page,false,check_intent);
    }

    /**
     * コンテンツ（インタラクティブモード）を開く
     * @param contentId
     * @param page インタラクティブモード移行時のページ番号
     */
    public void startContentActivity(final Long contentId, final Integer page
            , final boolean isInteractiveMode, final Intent intent)
	{
		// Posted to the handler so that callers on observer or worker threads can use it. Any
		// failure, including FileNotFoundException from path resolution, is logged and shown as
		// the E113 toast.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {

					// NEW_TASK is needed because mContext may not be an Activity. CLEAR_TOP
					// removes screens above an existing instance of the target viewer. The same
					// flags are passed again below and replace whatever the intent holds.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if (page != null) {
						intent.putExtra("page", page);
					}
                    if (isInteractiveMode) {
                        intent.putExtra("InteractiveMode", true);
                    }

                    // navi is null here, so no transition animation is applied, and
                    // transitionNavi, which needs an Activity context, is never reached from this
                    // path.
                    startContentActivity(mContext, intent, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, contentId);
				} catch (Exception e) {
					Logger.e(TAG, "startContentActivity contentId=" + contentId, e);
				    showToast(mContext.getString(R.string.E113));
				}
			}
		});
	}

    /**
     * コンテンツを開く.
     * @param projectId
     * @param contentId
     * @param page
     * @param isInteractiveMode
     * @param isLinkedContent コンテンツリンクの開始かどうか
     */
    public void startContentActivityForLinkedConent(final Long projectId,
            final Long contentId,
            final Integer page, final boolean isInteractiveMode, final boolean isLinkedContent)
    {
        // Runs on the handler like the non-linked variant. The only flag is NEW_TASK, with no
        // CLEAR_TOP, and flags are passed as null so that startActivity keeps this flag set.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    Intent intent = new Intent();
                    if (page != null) {
                        intent.putExtra("page", page);
                    }

                    // The isLinkedContent extra lets the opened content view mark itself as
                    // linked. startContentActivity(Long, Integer) reads that mark back to keep
                    // opening links in the same mode.
                    if (isLinkedContent) {
                        intent.putExtra("isLinkedContent", true);
                    }

                    if (projectId != null) {
                        intent.putExtra("projectId", projectId);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startContentActivity(mContext, intent, null, null , contentId);
                } catch (Exception e) {
                    Logger.e(TAG, "startContentActivity contentId=" + contentId, e);
                    showToast(mContext.getString(R.string.E113));
                }
            }
        });
    }

    /**
     * Decides between streaming and opening the local copy. An explicit isStreaming extra always
     * wins, and a DOWNLOAD service option always means local. Otherwise the content streams only
     * when it has not been downloaded. Example: service option neither DOWNLOAD nor STREAMING,
     * content deliveryType STREAMING, downloadedFlg false gives true.
     */
    private boolean isStreaming(long contentId, Intent intent)
    {
        if (intent.hasExtra("isStreaming")) {
            return true;
        }

        int deliveryType = ABVDataCache.getInstance().serviceOption.getDeliveryType();
        // Looked up before the service check, so the content row is read even when the DOWNLOAD
        // option returns false straight after.
        ContentDto dto = contentDao.getContent(contentId);
        if (deliveryType == DeliveryType.DOWNLOAD)
        {
            return false;
        }
        if ((deliveryType == DeliveryType.STREAMING)
                || (dto.deliveryType != DeliveryType.DOWNLOAD))
        {
            return !dto.downloadedFlg;
        }
        return false;
    }

    /**
     * ストリーミング再生で開始.
     */
    public void startStreamingActivity(final ABVAuthenticatedActivity activity
            , final Intent intentParam, final long contentId) {

        // Nothing is shown when checkOwner rejects the activity.
        if (!checkOwner(activity)) {
            return;
        }

        try {
            // Asks first when Wi-Fi is not in use. The positive listener does all the work and the
            // negative one does nothing. If the call throws NetworkDisconnectedException, the
            // catch below shows the network toast.
            activity.showWifiDisconnectAlert(R.string.C_E_SYSTEM_0005
                        , R.string.streaming, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ContentDto dto = contentDao.getContent(contentId);
                        Intent intent = intentParam != null? intentParam : new Intent();

                        // Built from the server address, the content id, the page extra (0 when
                        // absent) and the member session id. Example: content 42 with page extra 3
                        // gives stview.html?cid=42&page=3 followed by the sid.
                        String url = String.format(ABVEnvironment.getInstance().acmsAddress
                                + "webvw/stview.html?cid=%s&page=%s&sid=%s"
                                , contentId
                                , intent.getIntExtra("page", 0)
                                , ABVDataCache.getInstance().getMemberInfo().sid);

                        Logger.d(TAG, "Streaming URL=%s", url);

                        // Android 5.0未満の全天球動画はChromeで開く
                        boolean isUseChrome = false;

                        // Panorama movies on API levels below 21 are handed to startChrome, and
                        // the in-app web view is skipped.
                        if (StringUtil.equals(dto.contentType, "panoMovie")
                                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            isUseChrome = true;
                        }
                        if (isUseChrome) {
                            startChrome(activity, url);
                            return;
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        intent.putExtra("contentId", contentId);
                        intent.putExtra("isStreaming", true);
                        // The viewer offers download when the content is missing locally or has an
                        // update, unless it is streaming-only. Example: downloaded and updated
                        // with deliveryType DOWNLOAD gives isDownloadable true and isUpdate true.
                        intent.putExtra("isDownloadable"
                                , (!dto.downloadedFlg || dto.updatedFlg)
                                && dto.deliveryType != DeliveryType.STREAMING);
                        intent.putExtra("isUpdate", dto.downloadedFlg && dto.updatedFlg);
                        intent.putExtra("contentType", dto.contentType);
                        intent.putExtra("contentName", dto.contentName);

                        // requestCode -1 makes startHTMLWebActivity use plain startActivity; the
                        // other -1 values mean no page, object, log or reading-log id.
                        startHTMLWebActivity(activity, intent, url, contentId, -1
                                , -1, -1, -1, false, -1);
                    }
                }, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });

        } catch (NetworkDisconnectedException e) {
            Logger.e(TAG, "NetworkDisconnectedException" + e);
            activity.handleErrorMessageToast(ErrorCode.NETWORK);
        }
    }

    /**
     * Convenience overload: the top screen is both the context and the FromClassName value, with
     * no content-link flag and no callback.
     */
    public void contentDetailActivityMove(long contentId, int prePage) {
        final ABVAuthenticatedActivity activity = getCurrentActivity();
        contentDetailActivityMove(activity, contentId, activity.getClass().getSimpleName(),
                prePage, false, null);
    }

    public void contentDetailActivityMove(final Context context,
                                          final long contentId,
                                          final String className,
										  final int pre_page,
                                          final boolean contentLinkFlag,
                                          final Callback callback)
    {
        // Runs on a CommonExecutor thread so that the database read and the possible network
        // detail fetch stay off the UI thread. callContentDetailActivity therefore also starts the
        // detail screen from that thread.
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stored rows with no type, or with type pdf, are replaced by a fresh detail
                    // from contentLogic. A NetworkDisconnectedException from that fetch reaches
                    // the callback as ErrorCode.NETWORK.
                    ContentDto dto = contentDao.getContent(contentId);
                    // contentTypeが未設定かPDFの場合は詳細を取得する
                    if (dto.contentType == null || "pdf".equals(dto.contentType.toLowerCase(Locale.US)))
                    {
                        dto = contentLogic.getContentDetail(contentId);
                    }
                    // When no detail can be had, a content-detail download is requested and the
                    // callback is not called at all. The caller then hears nothing until the
                    // download listener fires elsewhere.
                    if (dto != null)
                    {
                        callContentDetailActivity(context, dto, className
                                ,pre_page,contentLinkFlag);
                        if (callback != null)
                        {
                            callback.callback(null);
                        }
                    } else {
                        contentDownloader.downloadContentDetail(contentId);
                    }
                } catch (NetworkDisconnectedException e) {
                    if (callback != null) {
                        callback.callback(ErrorCode.NETWORK);
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Exception " + " " + e);
                    if (callback != null) {
                        callback.callback(ErrorCode.E107);
                    }
                }
            }
        });

    }

	/**
	 * Copies every field the detail screen shows into intent extras, formatting dates with a
	 * localised pattern, and then starts ContentDetailViewActivity.
	 */
	private void callContentDetailActivity(Context context, ContentDto dto
			, String fromClassName, int pre_page, boolean contentLinkFlag) {

		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(),
				ContentDetailViewActivity.class.getName());
        // From a content link, the detail screen is kept out of the back stack. The pano branch
        // below calls setFlags, which replaces this flag instead of adding to it.
        if(contentLinkFlag) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }

        boolean isPanoView = false;
        if (context instanceof PanoViewActivity) {
            isPanoView = true;
        }
        if (isPanoView) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

		// The localised year, month and day markers are placed inside single quotes so that their
		// characters are taken as literal text and not as date pattern letters.
		String dateFmt = "yyyy'" + context.getResources().getString(R.string.date_format_year) + "'MM'"
				+ context.getResources().getString(R.string.date_format_month) + "'dd'"
				+ context.getResources().getString(R.string.date_format_day) + "'HH:mm:ss";

		intent.putExtra("contentId", dto.contentId);
		intent.putExtra("ThumbnailNormalPath", dto.thumbnailNormalPath);
        intent.putExtra("ContentName", dto.contentName);
        intent.putExtra("ContentDetail", dto.contentDetail);
        intent.putExtra("DeliveryStartDate", DateTimeUtil.toString(dto.deliveryStartDate, dateFmt));
        intent.putExtra("DeliveryEndDate", DateTimeUtil.toString(dto.deliveryEndDate, dateFmt));
        intent.putExtra("ContentSize", dto.contentSize);
        intent.putExtra("LastDeliveryDate", DateTimeUtil.toString(dto.lastDeliveryDate, dateFmt));
        intent.putExtra("ContentType", dto.contentType);
        intent.putExtra("ContractContentId", dto.contractContentId);
        intent.putExtra("ContentAlertLevel", dto.alertMessageLevel);
        intent.putExtra("AllPageNum", dto.allPageNum);
        intent.putExtra("DownloadedFlg", dto.downloadedFlg);
        intent.putExtra("DownloadingFlg", dto.downloadingFlg);
        intent.putExtra("UpdatedFlg", dto.updatedFlg);
        intent.putExtra("FromClassName", fromClassName);
        // Mail sending is offered only outside reader mode, when the contract allows PDF mail,
        // when the content allows it and when the content is a pdf. All four must hold.
        intent.putExtra("PdfSendMailFlg", !ABVEnvironment.getInstance().isReader
                && AbstractLogic.getLogic(ContractLogic.class).getPdfSendMail()
                && dto.pdfSendMailFlg && dto.contentType.equals("pdf"));
		intent.putExtra("PrintFlg", dto.printFlg);
		intent.putExtra("ReaderShareFlg", dto.readerShareFlg);
        intent.putExtra("HideFlg", dto.hideFlg);
        // Only the Paused download status sets PausedFlg; every other status sends false.
        if (dto.getDownloadStatus() == DownloadStatusType.Paused) {
            intent.putExtra("PausedFlg", true);
        } else {
            intent.putExtra("PausedFlg", false);
        }
        // -1 means the caller has no previous page, so the extra is left out and the detail screen
        // keeps its own default.
        if (pre_page != -1) {
			intent.putExtra("pre_page", pre_page);
		}
        intent.putExtra("ContentLinkFlag", contentLinkFlag);

        // 検索経由の場合
        if (ContentMyList.searchDivisionType != null)
        {
            // 検索区分
            intent.putExtra("seartSelect", ContentMyList.searchDivisionType.type());
            // キーワード
            intent.putExtra("seartComment", ContentMyList.searchKeyword);
        }
        /* サムネイル画像 */
        ArrayList<ContentPageSerializableDto> pagesList = new ArrayList<ContentPageSerializableDto>();
        // Only the first six pages are copied into serializable DTOs holding page text and
        // thumbnail path, because the full page objects are not put into the Intent. A null page
        // list sends an empty list.
        if(dto.pages != null) {
            for (int i = 0; i < dto.pages.size(); i++) {
                if (i < 6 ) {
                    ContentPageSerializableDto serializableDto = new ContentPageSerializableDto();
                    serializableDto.setPageText(dto.pages.get(i).pageText);
                    serializableDto.setPageThumbnailPath(dto.pages.get(i).getPageThumbnailPath());
                    pagesList.add(serializableDto);
                }
            }
        }
        intent.putExtra("Pages", pagesList);

        long contentId = dto.contentId;
        // Looks up the group and category names linked to the content so the detail screen can
        // list them.
        ArrayList<String> groupInfoList = AbstractLogic.getLogic(GroupLogic.class).getExistContentsGroupInfo(contentId);
        ArrayList<String> categoryInfoList = AbstractLogic.getLogic(CategoryLogic.class).getExistContentsCategoryInfo(contentId);
        intent.putStringArrayListExtra("GroupInfo", groupInfoList);
        intent.putStringArrayListExtra("CategoryInfo", categoryInfoList);

        // パノラマビューから開いた場合は元の画面を閉じる
        if (isPanoView) {
            ((Activity) context).finish();
        }

        // When opened from a PanoViewActivity, that screen has already been finished above before
        // this start, and NEW_TASK with CLEAR_TOP was set on the intent.
        context.startActivity(intent);

	}

    /**
     * コンテンツを閲覧.
     * @param context
     * @param intent
     * @param navi
     * @param flags
     * @param contentId
     * @throws Exception
     */
    public void startContentActivity(Context context, Intent intent, NaviConsts navi
            , Integer flags, long contentId) throws Exception
    {
        // Main resolver. It returns early for streaming, throws FileNotFoundException when the
        // extracted folder, the info JSON or the target file is missing, and returns silently when
        // a call or a missing microphone permission blocks the type. Otherwise it builds the path
        // and hands over to startActivity.
        Logger.i(TAG, "startContentActivity contentId=" + contentId + " intent=" + intent);

        // ストリーミング再生
        if (isStreaming(contentId, intent)) {
            // Streaming is handed to the current top screen, which must be an authenticated
            // activity to show the Wi-Fi prompt.
            startStreamingActivity(getCurrentActivity(), intent, contentId);
            return;
        }

        // Extracts the content into its cache folder if needed and returns that folder, which is
        // the base of every path built below.
        String dirPath = ContentFileExtractor.getInstance().getContentCacheDirWithExtract(contentId);

        if (dirPath == null) {
            Logger.e(TAG, "startContentActivity: JSON Data is Null.mContentDir=" + dirPath);
            throw new FileNotFoundException(dirPath);
        }

        String filepath = dirPath;

        // In reader mode the info JSON is looked up with the CMS id obtained from
        // ContentLogic.getCmsContentId, not the local id.
        ContentJSON contentInfoJson = contentLogic.getContentInfoJson(dirPath, ABVEnvironment.getInstance().isReader ? ContentLogic.getCmsContentId(contentId): contentId);
        if (contentInfoJson == null) {
            Logger.e(TAG, "startContentActivity: JSON Data is Null.mContentDir=" + dirPath);
            throw new FileNotFoundException(dirPath);
        }

        // Protected content gets its folder mode set to 751 before any viewer reads it.
        if (ABVEnvironment.getInstance().isContentProtected) {
            RuntimeUtil.exec("chmod", "751", dirPath);
        }

        String contentType = contentInfoJson.getContentType();

        // During a call only pdf, image and none may open; anything else shows a toast and stops.
        // The check uses the raw type, before the isPdf normalisation below.
        if (!contentType.equals("pdf")
                && !contentType.equals("image")
                && !contentType.equals("none")) {
            // PDF画像以外のコンテンツを開こうとしたとき、通話中の場合は警告
            if(SeePreferenceHelper.getInstance().isCalling()){
                // PDF画像以外は受け付けない
                showToast(mContext.getString(R.string.not_open_content_type));
                return;
            }
        }

        // A JSON that reports itself as PDF is handled as pdf from here on, whatever its declared
        // type.
        if (contentInfoJson.isPdf()) {
            contentType = "pdf";
        }
        // Path rules by type: url uses the link stored as the file name; pdf and none keep the
        // folder; html-like types use index.html inside a folder named after the file without its
        // extension. Example: folder /c/12 and file pkg.zip give /c/12/pkg/index.html.
        if (contentType.equals("url")) {
            // リンクコンテンツだった場合

            filepath = contentInfoJson.getFileName();
        } else if (contentInfoJson.isPdf()
                || contentType.equals("none")) {
            // PDFはディレクトリのまま渡す
        } else if (StringUtil.equalsAny(contentType, "html", "panoMovie",
                "panoImage", "objectvr", "enquete", "exam")) {

            // The trailing slash lets both index file names be appended directly to the base path.
            String basePath = dirPath + "/" + FileUtil.getFilenameWithoutExt(contentInfoJson.getFileName()) + "/";
            filepath = basePath + "index.html";

            // Falls back to index.htm; when neither file exists, the check further down throws
            // FileNotFoundException.
            if (!FileUtil.exists(filepath)) {
                filepath = basePath + "index.htm";
            }
        } else if (contentType.equals("other")) {
            // Generic files are served from a 0 subfolder. On the first open the file is moved
            // there and the folder and file get mode 755. Example: /c/12/doc.xlsx becomes
            // /c/12/0/doc.xlsx, and later opens find it there and skip the move.
            filepath = dirPath + "/0/" + contentInfoJson.getFileName();

            if (!FileUtil.exists(filepath)) {
                FileUtil.createParentDirectory(filepath);
                RuntimeUtil.exec("chmod", "755", dirPath + "/0/");
                FileUtil.move(dirPath + "/" + contentInfoJson.getFileName(), filepath, true);
                RuntimeUtil.exec("chmod", "755", filepath);
            }
        } else {
            // 解凍したディレクトリ直下のファイル

            filepath = dirPath + "/" + contentInfoJson.getFileName();
        }

        // The existence check is skipped for pdf (a folder), url (a link) and none, because those
        // paths are not files.
        if (!contentInfoJson.isPdf() && !FileUtil.exists(filepath) && !contentType.equals("url")
                && !contentType.equals("none")) {
            Logger.e(TAG, "startContentActivity: File not found. filepath="
                    + filepath);
            throw new FileNotFoundException();
        }


        // パノラマ・オブジェクトVRの場合の処理
        if (StringUtil.equalsAny(contentType, "panoMovie", "panoImage",
                "objectvr")) {
            // The query string passes launch options to the panorama page.
            filepath += "?app=android";

            // 全天球画像の起動シーン指定
            if (contentType.equals("panoImage")) {
                // Scene numbers start one above the page. Example: page extra 2 gives
                // startscene=scene3; with no page extra the default 1 gives scene2.
                int scene = intent.getIntExtra("page", 1) + 1;
                filepath += "&startscene=scene" + scene;
            }

            // 起動時編集モードのオンオフ
            if (!intent.getBooleanExtra("InteractiveMode", false)) {
                // Outside interactive mode the page opens in management mode. Example: a panoImage
                // on page 2 ends with ?app=android&startscene=scene3&isManagementMode=true.
                filepath += "&isManagementMode=true";
            }
        }

        // Audio content needs the microphone permission on the top screen; when the check returns
        // false, nothing opens.
        if (contentType.equals("music"))//音声
        {
            //マイクパーミッションをチェック
            if (!getCurrentActivity().checkMicPermission()) {
                // checkMicPermission has returned false; the request ends without an error.
                return;
            }

        }

        // 表示中のコンテンツと同じかどうかで分岐する
        if (contentViewActivity != null && contentViewActivity.getContentId() == contentId) {
            // 同じだった場合は通話中のみ開き直す
            if (SeePreferenceHelper.getInstance().isCalling()) {
                // コンテンツ表示画面を一度閉じる
                contentViewActivity.finish();
                //閉じた後にコンテンツ表示画面を開く
                startActivity(context, intent, navi, flags, contentId, contentType, filepath);
            }
        }else{
            // Reached when no content screen is shown or it shows other content. When the same
            // content is already shown, it is finished and reopened only during a call; otherwise
            // the request is dropped.
            startActivity(context, intent, navi, flags, contentId, contentType, filepath);
        }

    }

/**
     * 閲覧ログ
     * @param context
     * @param contentId
     */
    private void recordContentReadLog(final Context context, final long contentId) {
        // Records a reading log for content handed to another app through ACTION_VIEW. Start and
        // end are logged in a single posted step, and the reading date is updated in between. The
        // location-permission preference is passed to the log start.
        if (!ABVEnvironment.getInstance().disableLogSend) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final ContentReadingLogLogic contentReadingLogLogic = AbstractLogic
                            .getLogic(ContentReadingLogLogic.class);
                    ContentLogUtil.getInstance().startContentReadLog(context, contentId,0,
                            PreferenceUtil.getUserPref(context, "permissionAccessLocation", false));
                    contentDao.updateContentReadingDate(
                            DateTimeUtil.getCurrentTimestamp(), contentId);

                    contentReadingLogLogic.endContentReadLog(contentId,0);
                }
            });
            return;
        }
    }

    /**
	 * コンテンツを閲覧.
	 *
	 * @param context
	 * @param intent
	 * @param navi
	 * @param flags
	 * @param contentId
	 * @param contentType
	 * @param filepath
	 * @throws Exception
	 */
	private void startActivity(Context context, Intent intent, NaviConsts navi,
							   Integer flags, long contentId, String contentType, String filepath)
			throws Exception
	{
        // Any running content refresh and the panorama server are stopped before a new viewer
        // starts.
        contentRefresher.stopRefresh();
		PanoViewHelper.getInstance().callStopPanoServer();

		// Callers inside this helper always pass an Intent; the null guard covers direct calls.
		if (intent == null) {
			intent = new Intent();
		}
		// Every viewer receives the content id, the resolved path under FILEPATH and the type.
		intent.putExtra("contentId", contentId);
		intent.putExtra(FILEPATH, filepath);
		intent.putExtra("contentType", contentType);
        //コンテンツ名をIntentに加える
        ContentDto dto = contentDao.getContent(contentId);
        // The content row must exist here, because its name is copied into the intent.
        intent.putExtra("contentName", dto.contentName);

		// setFlags replaces the whole flag set on the intent with the caller's flags.
		if (flags != null) {
			intent.setFlags(flags);
		}

		// pdf and none open in ContentViewActivity. A transition is applied only when navi is
		// given, and then the context must be an Activity.
		if (contentType.equals("pdf")
				|| contentType.equals("none")) {
			intent.setClass(context, ContentViewActivity.class);
			if (navi != null) {
				transitionNavi((Activity) context, navi);
			}
		} else if (contentType.equals("image")) {
			intent.setClass(context, ImageViewActivity.class);
		} else if (contentType.equals("movie")) {
			intent.setClass(context, VideoViewActivity.class);
		} else if (contentType.equals("panoMovie"))
		{
			// Below API level 21, panorama movies start PanoViewActivity right here, which is why
			// the final start below skips panoMovie. Later levels use the web view path with the
			// file URL.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				intent.setClass(context, PanoViewActivity.class);
				intent.putExtra("path", filepath);
				intent.putExtra("contentId", contentId);
				context.startActivity(intent);
			} else {
				// Android 5.0以上はWebViewで開く
				String url = "file://" + filepath;
				boolean interactiveMode = intent.getBooleanExtra("InteractiveMode", false);
				startHTMLXWalkWebActivity(context, intent, url, contentId, -1, -1, -1, -1, interactiveMode, -1);
			}


		} else if (contentType.equals("music")) {
			// Audio, like image and movie, is only given its class here and is started by the
			// shared start at the end.
			intent.setClass(context, AudioPlayActivity.class);
		} else if (contentType.equals("html")) {
			String url = "file://" + filepath;
			boolean interactiveMode = intent.getBooleanExtra("InteractiveMode", false);
			// Local HTML opens as a file URL; startHTMLWebActivity starts it at once, so html is
			// excluded from the final start.
			startHTMLWebActivity(context, intent, url, contentId, -1, -1, -1, -1, interactiveMode, -1);
		} else if (StringUtil.equalsAny(contentType
				, "panoImage", "objectvr")) {
            String url = "file://" + filepath;
            boolean interactiveMode = intent.getBooleanExtra("InteractiveMode", false);
            startHTMLXWalkWebActivity(context, intent, url, contentId, -1, -1, -1, -1, interactiveMode, -1);
        } else if (contentType.equals("enquete") || contentType.equals("exam")) {

            // Surveys and exams need checkOwner to pass. startEnqueteWebActivity then shows
            // nothing when the reply limit is reached.
            if (!checkOwner(context)) {
                return;
            }

            String url = "file://" + filepath;
            startEnqueteWebActivity(context, intent, url, contentId, -1, -1, -1, -1, false);

        } else if (contentType.equals("url")) {
			// Web links need the owner check. browserType 0 keeps them in the app, and any other
			// value hands them to an external ACTION_VIEW with a reading log.
			if (filepath.startsWith("http:") || filepath.startsWith("https:")) {
                if (!checkOwner(context)) {
                    return;
                }

                // リンクコンテンツ
                DownloadedContentInfoJSON contentjson = ContentFileUtil.getDownloadedContentInfoJSON(contentId);
                // リンクコンテンツのブラウザにWebViewが選択されているとき
                if (contentjson.browserType == 0) {

                    // Links containing smart360 in any letter case use the XWalk path, whose class
                    // is chosen by API level; other in-app links use HTMLWebViewActivity.
                    if (filepath.toLowerCase().contains("smart360")) {
                        // リンクコンテンツをWebViewで開く
                        boolean interactiveMode = intent.getBooleanExtra("InteractiveMode", false);
                        startHTMLXWalkWebActivity(context, intent, filepath, contentId, -1, -1, -1, -1, interactiveMode, -1);
                    } else {
                        // リンクコンテンツをWebViewで開く
                        boolean interactiveMode = intent.getBooleanExtra("InteractiveMode", false);
                        startHTMLWebActivity(context, intent, filepath, contentId, -1, -1, -1, -1, interactiveMode, -1);
                    }
                } else {
                    // 外部ブラウザで開く
                    Uri uri = Uri.parse(filepath);
                    // The content intent is reused for the external open, so its extras and flags
                    // travel with the VIEW action.
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    recordContentReadLog(context, contentId);
                    context.startActivity(intent);
                }
            } else if (filepath.startsWith(context.getString(R.string.scheme_url) + "://")) {
                // Links using the app's own scheme are not opened; the E130 toast is shown
                // instead.
                showToast(context.getString(R.string.E130));
            } else {
				// Any other scheme is handed to the system as a VIEW intent and logged as read.
				Uri uri = Uri.parse(filepath);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
                recordContentReadLog(context, contentId);
				context.startActivity(intent);
			}
		} else if (contentType.equals("other")) {
            if (!checkOwner(context)) {
                return;
            }

            intent.setAction(Intent.ACTION_VIEW);
            // The MIME type comes from the file extension; when it is unknown, the wildcard type
            // lets the system offer any app.
            String extension = MimeTypeMap.getFileExtensionFromUrl(filepath);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType == null) {
                mimeType = "*/*";
            }

            // From API level 24 a file URI may not be passed to another app, so a FileProvider
            // content URI is built with the package name plus .provider as authority, and read
            // access is granted. Below that a plain file URI is used, and setFlags reduces the
            // flags to NEW_TASK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File file = new File(filepath);
                if (!FileUtil.exists(filepath)) {
                    Logger.e(TAG, "CONTENT_TYPE[OTHER_TYPE]: File not found. filepath="
                            + filepath);
                    throw new FileNotFoundException();
                }
                intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file), mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Uri uri = Uri.parse("file://" + filepath);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(uri, mimeType);
            }

            // Logged as read because the file leaves the app; the shared start below launches the
            // chooser.
            recordContentReadLog(context, contentId);
        }

        // 個別に起動済みのタイプ以外はここで起動する
        if (!StringUtil.equalsAny(contentType, "html", "url", "enquete", "exam", "panoMovie", "panoImage", "objectvr")) {
            // Only types not started above get here: pdf, none, image, movie, music and other.
            // panoMovie is excluded because both of its branches have already started a screen.
            context.startActivity(intent);
        }
	}


    /**
     * フェードイン・フェードアウトなどのアニメーションエフェクトを指定する.
     *
     * @param activity
     * @param navi
     */
    public static void transitionNavi(Activity activity, NaviConsts navi)
    {
        // Stores navi as the current navigation type and applies the matching enter and exit
        // animation pair. Any value not listed falls back to the alpha-up pair.
        // overridePendingTransition affects the next screen change of that activity.
        AppNaviType.setAfter(navi);

        if (AppNaviType.getAfter().equals(NaviConsts.Down))
        {
            activity.overridePendingTransition(R.anim.viewin_down,
                    R.anim.viewout_down);
        }
        else if (AppNaviType.getAfter().equals(NaviConsts.Up))
        {
            activity.overridePendingTransition(R.anim.viewin_up,
                    R.anim.viewout_up);
        }
        else if (AppNaviType.getAfter().equals(NaviConsts.Right))
        {
            activity.overridePendingTransition(
                    R.anim.viewin_right_to_left, R.anim.viewout_right_to_left);
        }
        else if (AppNaviType.getAfter().equals(NaviConsts.Left))
        {
            activity.overridePendingTransition(
                    R.anim.viewin_left_to_right, R.anim.viewout_left_to_right);
        }
        else if (AppNaviType.getAfter().equals(NaviConsts.Alpha))
        {
            activity.overridePendingTransition(
                    R.anim.alpha_in, R.anim.alpha_out);
        }
        else
        {
            activity.overridePendingTransition(
                    R.anim.alpha_up_in, R.anim.alpha_up_out);
        }
    }

	/**
	 * HTML等のCMSリンクコンテンツをURLで開く.
	 *
	 * @param context
	 * @param url
	 * @param requestCode
	 */
    public void startHTMLWebActivity(Context context, Intent intent, String url, long contentId
            , int requestCode, int pageNumber, long objectId, int logId
            , boolean interactiveMode, int readingLogId) {

        // Remote http and https URLs need a connection; without one a long network toast is shown
        // and nothing opens. file URLs always pass.
        if (url != null && url.startsWith("http") &&
                !ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
            ABVToastUtil.showMakeText(context, R.string.NETWORK, Toast.LENGTH_LONG);
            return;
        }
        if (intent == null) {
            intent = new Intent();
        }
        // Always HTMLWebViewActivity. Every id argument is copied into an extra, with -1 meaning
        // not set.
        intent.setClass(context, HTMLWebViewActivity.class);
        intent.putExtra("LINKURL", url);
        intent.putExtra("contentId", contentId);
        intent.putExtra("pageNumber", pageNumber);
        intent.putExtra("objectId", objectId);
        intent.putExtra("objectLogId", logId);
        intent.putExtra("InteractiveMode", interactiveMode);
        intent.putExtra("readingLogId", readingLogId);

        // -1 starts normally; any other code uses startActivityForResult, which needs an Activity
        // as context.
        if (requestCode == -1) {
            context.startActivity(intent);
        } else {
			((Activity) context).startActivityForResult(intent, requestCode);
        }
	}

    /**
     * HTML等のCMSリンクコンテンツをURLで開く.
     *
     * @param context
     * @param url
     * @param requestCode
     */
    public void startHTMLXWalkWebActivity(Context context, Intent intent, String url, long contentId
            , int requestCode, int pageNumber, long objectId, int logId, boolean interactiveMode, int readingLogId) {

        // Same network rule as startHTMLWebActivity.
        if (url != null && url.startsWith("http") &&
                !ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
            ABVToastUtil.showMakeText(context, R.string.NETWORK, Toast.LENGTH_LONG);
            return;
        }
        if (intent == null) {
            intent = new Intent();
        }

        //Androidのバージョンが6.0以下の場合はCrossWalk版を、それ以外の場合はHTMLViewを開く
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            intent.setClass(context, HTMLXWalkWebViewActivity.class);
        } else {
            intent.setClass(context, HTMLWebViewActivity.class);
        }
        intent.putExtra("LINKURL", url);
        intent.putExtra("contentId", contentId);
        intent.putExtra("pageNumber", pageNumber);
        intent.putExtra("objectId", objectId);
        intent.putExtra("objectLogId", logId);
        intent.putExtra("InteractiveMode", interactiveMode);
        intent.putExtra("readingLogId",readingLogId);

        if (requestCode == -1) {
            context.startActivity(intent);
        } else {
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }

	/**
	 * アンケートコンテンツをURLで開く.
	 *
	 * @param context
	 * @param url
	 * @param requestCode
	 * @throws IOException
	 * @throws AcmsException
	 */
	public void startEnqueteWebActivity(Context context, Intent intent
			, String url, long contentId, int requestCode, int pageNumber, long objectId
            , int logId, boolean interactiveMode) throws AcmsException, IOException {

		// Same network rule as the web screens: a remote URL with no connection ends with a toast.
		if (url != null && url.startsWith("http")
				&& !ABVEnvironment.getInstance().networkAdapter
				.isNetworkConnected()) {
			ABVToastUtil.showMakeText(context, R.string.NETWORK,
					Toast.LENGTH_LONG);
			return;
		}
		// The downloaded info JSON supplies the survey type, reply limit, result options and
		// survey id.
		DownloadedContentInfoJSON json = ContentFileUtil
				.getDownloadedContentInfoJSON(contentId);

		// When the reply limit is already used up, isAnsweredEnquete shows the toast and nothing
		// opens.
		if (!isAnsweredEnquete(json)) {

			if (intent == null) {
				intent = new Intent();
			}
			intent.setClass(context, EnqueteWebViewActivity.class);
			intent.putExtra("LINKURL", url);
			intent.putExtra("contentId", contentId);
			intent.putExtra("contentType", json.contentType);
			intent.putExtra("replyLimit", json.replyLimit);
			intent.putExtra("showResult", json.showResult);
			intent.putExtra("sendResult", json.sendResult);
			intent.putExtra("pageNumber", pageNumber);
			intent.putExtra("abEnqueteId", json.enqueteId);
			intent.putExtra("abObjectId", objectId);
            intent.putExtra("objectLogId", logId);
            intent.putExtra("InteractiveMode", interactiveMode);

			if (requestCode == -1) {
				context.startActivity(intent);
			} else {
				((Activity) context).startActivityForResult(intent,
						requestCode);
			}
		}
	}

    /**
     * アンケート回答済みかを返す.
     *
     * @param json
     * @return
     */
    public boolean isAnsweredEnquete(DownloadedContentInfoJSON json)
    {
        EnqueteLogic enqueteLogic = AbstractLogic
                .getLogic(EnqueteLogic.class);
        // Only a reply limit of 1 is checked against EnqueteLogic. The toast text depends on the
        // type; for a type that is neither enquete nor exam, the message stays null.
        if (json.replyLimit == 1
                && enqueteLogic.getLimitEnquete(json.contentId, 0L))
        {
            String message = null;
            if (json.contentType.equals("enquete"))
            {
                message = mContext.getResources().getString(
                        R.string.enquete_over);
            }
            else if (json.contentType.equals("exam"))
            {
                message = mContext.getResources().getString(
                        R.string.exam_over);
            }

            showToast(message);

            return true;
        }
        return false;
    }

    /**
     * プロジェクト関連コンテンツの存在確認
     * @param contentId
     * @param projectId
     */
    public boolean isExistRelatedContent(long contentId, Long projectId) {
        Logger.i(TAG, "[isExistRelatedContent]contentId=" + contentId + ", projectId=" + projectId);
        // A missing project id means the content cannot belong to a project, so no lookup is made.
        if (projectId == null) {
            return false;
        }
        ProjectLogic projetLogic = AbstractLogic.getLogic(ProjectLogic.class);
        return projetLogic.isProjectRelatedContent(contentId, projectId);
    }

    /**
     * 共通コンテンツの存在確認
     * @param contentId
     */
    public boolean isExistCommonContent(long contentId) {
        Logger.i(TAG, "[isExistCommonContent]contentId=" + contentId);
        // The common-content check is done by ProjectLogic alone; no project id is needed.
        ProjectLogic projetLogic = AbstractLogic.getLogic(ProjectLogic.class);
        return projetLogic.isCommonContent(contentId);
    }

    public void unloadMeetingListActivity() {
        // Finishes the screen but leaves the field set; only setMeetingListActivity changes it.
        if (meetingListActivity != null) {
            meetingListActivity.finish();
        }
    }

	public void setMeetingListActivity(
			MeetingListActivity meetingListActivity)
	{
		this.meetingListActivity = meetingListActivity;
	}

    public void unloadProjectMeetingListActivity() {
        // Same as unloadMeetingListActivity for the project variant; the field is left set.
        if (projectMeetingListActivity != null) {
            projectMeetingListActivity.finish();
        }
    }

    public void setProjectMeetingListActivity(
            ProjectMeetingListActivity projectMeetingListActivity)
    {
        this.projectMeetingListActivity = projectMeetingListActivity;
    }

	/**
	 * Unsynchronized read; the field is volatile.
	 */
	public ABVContentViewActivity getContentViewActivity()
	{
		return contentViewActivity;
	}

	/**
	 * Synchronized with the other stack and view-tracking members, so it does not change in the
	 * middle of one of their sequences.
	 */
	public synchronized void setContentViewActivity(
			ABVContentViewActivity contentViewActivity)
	{
		this.contentViewActivity = contentViewActivity;
	}

	public ABVContentViewActivity getObjectViewActivity()
	{
		return objectViewActivity;
	}

	public synchronized void setObjectViewActivity(
			ABVContentViewActivity objectViewActivity)
	{
		this.objectViewActivity = objectViewActivity;
	}

    /**
     * 現在のアクティビティを取得
     *
     * @return スタック最上位のアクティビティ（空の場合はnull）
     */
    public synchronized ABVAuthenticatedActivity getCurrentActivity()
    {

        // An empty stack returns null, and many callers use the result without a null check.
        if (currentActivityStack.isEmpty())
        {
            return null;
        }
        return currentActivityStack.peek();

    }

    /**
     * プロジェクト一覧の取得
     */
    public synchronized ProjectListActivity getPreviousProjectListActivity()
    {
        // Searches from the top of the stack down, so the project list nearest to the current
        // screen is returned.
        if (currentActivityStack.isEmpty()) {
            return null;
        }
        int index = currentActivityStack.size();
        if (index > 0) {
            for (int i = index-1; i >= 0; i--) {
                ABVAuthenticatedActivity activity = currentActivityStack.elementAt(i);
                if (activity instanceof ProjectListActivity) {
                    return (ProjectListActivity) activity;
                }
            }
        }

        return null;
    }

    /**
     * @param activity
     */
    public synchronized void setCurrentActivity(final ABVAuthenticatedActivity activity)
    {

        // No duplicate check is made, so a screen registered twice appears twice.
        currentActivityStack.push(activity);
        Logger.i(TAG, "Activity Stack: " + currentActivityStack);

        // A home or dashboard screen that has just been pushed shows fresh data, so its pending
        // reload flag is cleared.
        if (activity instanceof HomeUIActivity) {
            requireHomeReload = false;
        } else if (activity instanceof DashboardActivity) {
            requireDashBoardReload = false;
        }
    }

    /**
     * @param activity1
     */
    public synchronized void removeCurrentActivity(final ABVAuthenticatedActivity activity1)
	{
		try
		{
			// Stack.remove(Object) drops the first matching entry. Afterwards the new top screen
			// gets its pending reload, if any, posted to the handler, and the flag is cleared.
			if (currentActivityStack.contains(activity1))
			{
				currentActivityStack.remove(activity1);

				if (!currentActivityStack.isEmpty()) {
					final ABVAuthenticatedActivity activity = currentActivityStack.peek();

					if (activity instanceof HomeUIActivity && requireHomeReload) {
						handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((HomeUIActivity) activity).refreshContentList();
                            }
                        });
						requireHomeReload = false;
					}
					if (activity instanceof DashboardActivity && requireDashBoardReload) {
						handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((DashboardActivity) activity).setBoardList();
                            }
                        });
						requireDashBoardReload = false;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while removing or posting is logged and swallowed so that the calling
			// screen's teardown continues.
			Logger.e(TAG, "removeCurrentActivity failed.", e);
		}

	}

    /**
     * 指定したクラスがどれか1つでもスタックに含まれていれば true を返す.
     * @param clazz 1つ以上のクラスのリスト
     * @return
     */
    public boolean contains(final Class<?>... clazz) {
        // Compares exact class names, so a subclass of a listed class does not count, unlike the
        // instanceof checks in the has* methods.
        for (ABVAuthenticatedActivity activity : currentActivityStack) {
            for (Class<?> classType: clazz) {
                if(activity.getClass().getName().equals(classType.getName())){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * アクティビティスタック上を検索して対象の型のアクティビティを返す
     * @param clazz
     * @param <T>
     * @return　見つかった検索対象のアクティビティ（見つからなければnull）
     */
    public <T extends ABVAuthenticatedActivity> T getActivity(final Class<T> clazz) {
        // The first exact match from the bottom of the stack is returned; the cast is unchecked
        // but holds because the class names are equal.
        for (ABVAuthenticatedActivity activity : currentActivityStack) {
            if (activity.getClass().getName().equals(clazz.getName())) {
                return (T)activity;
            }
        }
        return null;
    }

    /**
     * コンテンツ一覧画面をリフレッシュする
     */
    public void refreshContentList() {
        // Only the lowest home screen on the stack is refreshed, on the handler thread.
        if (!currentActivityStack.isEmpty()) {
            for (ABVAuthenticatedActivity activity:currentActivityStack) {
                if (activity instanceof HomeUIActivity){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((HomeUIActivity) activity).refreshContentList();
                        }
                    });
                    break;
                }
            }
        }
    }

	public synchronized void removeContentViewActivity(
			ABVContentViewActivity contentViewActivity)
	{
		// Runs first, while the closing content screen may still be on the stack; sendToBookShelf
		// decides by the current top entry.
		sendToBookShelf();
		// Cleared only when the caller passes the tracked instance, so a late call from an older
		// screen does not clear a newer one.
		if (this.contentViewActivity != null
				&& this.contentViewActivity.equals(contentViewActivity))
		{
			setContentViewActivity(null);
		}
	}

	public synchronized void removeObjectViewActivity(
			ABVContentViewActivity objectViewActivity)
	{
		// Same rule as removeContentViewActivity: only the tracked instance clears the field.
		if (this.objectViewActivity != null
				&& this.objectViewActivity.equals(objectViewActivity))
		{
			setObjectViewActivity(null);
		}
	}

	/**
	 * Finishes content screens without removing them from the stack; they leave through
	 * removeCurrentActivity. The timeout path, called from the interactive timer thread, walks
	 * from the top and waits for each web view to be destroyed.
	 */
	public synchronized void finishAllContentViewActivity(final boolean isTimeout)
	{
		if (isTimeout)
		{
			// Walks from the top so that the entry below each web screen can show a progress popup
			// during the wait.
			final int index = currentActivityStack.size() - 1;
			for (int i = index; i >= 0; i--) {
				final ABVAuthenticatedActivity activity = currentActivityStack.get(i);

				if (activity instanceof HTMLWebViewActivity) {
					activity.finish();
					// The entry directly below the web screen; at the bottom of the stack there is
					// none, and no popup is shown.
					final ABVAuthenticatedActivity beforeActivity = i <= 0 ? null :
							currentActivityStack.get(i-1);

					handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (beforeActivity != null) {
                                beforeActivity.showProgressPopup();
                            }
                        }
                    });

					// Polls every 300 ms until the web screen is destroyed; an interrupt ends the
					// wait early. The monitor stays held meanwhile, so other synchronized members
					// of this helper wait too.
					while (!activity.isDestroyed()) 
					{
						try
						{
							Thread.sleep(300);
						}
						catch (InterruptedException e)
						{
							break;
						}
					}

					handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (beforeActivity != null) {
                                beforeActivity.closeProgressPopup();
                            }
                        }
                    });

				} else if (activity instanceof ABVContentViewActivity) {
					activity.finish();
				}
			}
		} else {

			// Without a timeout all content screens are only asked to finish, with no waiting.
			for (ABVAuthenticatedActivity activity : currentActivityStack)
			{
				if (activity instanceof ABVContentViewActivity)
				{
					activity.finish();
				}
			}
		}
		//コンテンツリンクの戻り先一覧情報をクリア
		if (contentViewActivity != null) {
			// The content screen's list of return targets for content links is cleared, so no link
			// chain survives.
			contentViewActivity.resetReturnContentIdList();
		}
	}

    /**
     * リンクコンテンツの一覧をすべて破棄.
     */
	public synchronized void finishAllLinkContentViewActivity()
	{
		// Unlike finishAllContentViewActivity, matching entries are removed from the stack here as
		// well as finished.
		int count = currentActivityStack.size();
		// Visits positions counted down from the top and re-reads size() on each pass. With five
		// entries and no removals it inspects indices 4, 3 and 2. After a removal the same position
		// is looked at again, so every content view above the bottom two entries is finished.
		for (int i = 1; i < count-1; i++) {
			ABVAuthenticatedActivity activity = currentActivityStack.get(currentActivityStack.size()-i);
			if (activity instanceof ABVContentViewActivity) {
				currentActivityStack.remove(activity);
				activity.finish();
				i--;
				count--;
			}
		}
		//コンテンツリンクの戻り先一覧情報をクリア
		if (contentViewActivity != null) {
			contentViewActivity.resetReturnContentIdList();
		}
	}

    /**
     * 対象となるコンテンツ表示画面以外をすべて破棄.
     * @param viewActivity
     */
    public synchronized void finishAllContentViewActivityExcept(final ABVContentViewActivity viewActivity)
    {
        // Uses equals, so the given screen survives and every other content screen is finished;
        // the stack is left unchanged.
        for (ABVAuthenticatedActivity activity : currentActivityStack)
        {
            if (activity instanceof ABVContentViewActivity && !activity.equals(viewActivity))
            {
                activity.finish();
            }
        }
    }

	/**
	 * Uses instanceof, so subclasses of HomeUIActivity count as well.
	 */
	private synchronized boolean hasHomeUIActivity(){
        if (!currentActivityStack.isEmpty()) {
            for (ABVAuthenticatedActivity activity:currentActivityStack) {
                if (activity instanceof HomeUIActivity) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Either the project list or the project related-content screen counts; handleUpdateDownload
     * uses this in project mode.
     */
    private synchronized boolean hasProjectListActivity(){
        if (!currentActivityStack.isEmpty()) {
            for (ABVAuthenticatedActivity activity:currentActivityStack) {
                if (activity instanceof ProjectListActivity
                        || activity instanceof ProjectRelatedContentActivity) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses instanceof, so any subclass of ParentWebViewActivity counts.
     */
    private synchronized boolean hasParentWebViewActivity(){
        if (!currentActivityStack.isEmpty()) {
            for (ABVAuthenticatedActivity activity:currentActivityStack) {
                if (activity instanceof ParentWebViewActivity) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasShowPushMessageActivity() {
        // CollectionUtil.isNotEmpty checks the stack before the unsynchronized scan.
        if (CollectionUtil.isNotEmpty(currentActivityStack)) {
            for (ABVAuthenticatedActivity activity : currentActivityStack) {
                if (activity instanceof ShowPushMessageDailogActivity) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks only at the entry directly under the top. Example: stack Home, HTMLWebViewActivity for
     * content 7, then another screen, asked about 7, gives true.
     */
    public boolean hasPreviousPanoContentId(long contentId) {
        if (!currentActivityStack.isEmpty() && currentActivityStack.size() > 1) {
            ABVAuthenticatedActivity activity = currentActivityStack.get(currentActivityStack.size() - 2);
            if (activity instanceof HTMLWebViewActivity || activity instanceof HTMLXWalkWebViewActivity) {
                if (activity instanceof HTMLWebViewActivity) {
                    if (((HTMLWebViewActivity) activity).getContentId() == contentId) {
                        return true;
                    }
                } else {
                    if (((HTMLXWalkWebViewActivity) activity).getContentId() == contentId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes the first HTMLWebViewActivity showing the content. The break right after the removal
     * also ends the iteration over the changed stack.
     */
    public void deleteExistPanoContentId(long contentId) {
        if (!currentActivityStack.isEmpty()) {
            for (ABVAuthenticatedActivity activity: currentActivityStack) {
                if (activity instanceof  HTMLWebViewActivity) {
                    HTMLWebViewActivity htmlWebViewActivity = (HTMLWebViewActivity) activity;
                    if (htmlWebViewActivity.getContentId() == contentId) {
                        activity.finish();
                        htmlWebViewActivity.finishWebView();
                        currentActivityStack.remove(activity);
                        break;
                    }
                }
            }
        }
    }

	/**
	 * ホーム画面の直上にプッシュメッセージ画面があるか確認
	 *
	 */
	public boolean isHomeScreenReceived()
	{
        // Target code 0 selects home screens in isTargetScreenReceived.
        int TARGET_HOME = 0;
        return isTargetScreenReceived(TARGET_HOME);
	}

    /**
     * コンテンツ表示画面の直上にプッシュメッセージ画面があるか確認
     */
    public boolean isContentViewScreenReceived()
    {
        // Target code 1 selects content screens.
        int TARGET_CONTENT = 1;
        return isTargetScreenReceived(TARGET_CONTENT);
    }

    /**
     * Scans from the bottom. After the first target screen, it looks at the next entry that is not
     * itself a target, and reports true only when that entry is a push message screen. Example:
     * Home then Push gives true; Home, then a list, then Push gives false.
     */
    private boolean isTargetScreenReceived(int aimPage)
    {
        boolean hasAimPage = false;
        boolean isPush = false;
        // Consecutive target screens keep hasAimPage true, so the entry checked is the first one
        // above that run.
        for (ABVAuthenticatedActivity activity: currentActivityStack) {
            if (aimPage == 0) {
                if (activity instanceof HomeUIActivity) {
                    hasAimPage = true;
                } else if (hasAimPage) {
                    if (activity instanceof ShowPushMessageDailogActivity) {
                        isPush = true;
                    }
                    break;
                }
            } else if (aimPage == 1){
                if (activity instanceof ABVContentViewActivity) {
                    hasAimPage = true;
                } else if (hasAimPage) {
                    if (activity instanceof ShowPushMessageDailogActivity) {
                        isPush = true;
                    }
                    break;
                }
            }
        }
        return isPush;
    }

    /**
     * ホーム画面のリロード.
     * @param isReload
     */
	public void setRequireHomeReload(boolean isReload)
	{
		// Read when the home screen becomes the top entry again in removeCurrentActivity.
		requireHomeReload = isReload;
	}
    /**
     * Read when the dashboard becomes the top entry again in removeCurrentActivity.
     */
    public void setRequireDashBoardReload(boolean isReload)
    {
        requireDashBoardReload = isReload;
    }

    /**
     * インタラクティブモード終了タイマーの再設定
     *
     * @param duration
     * @param startOnly タイマーが未設定の場合は設定しない
     */
    public void resetTimer(final int duration, boolean startOnly) {
        // Sets the timer that finishes all content screens after duration seconds. startOnly only
        // extends an existing timer, and 0 stops it. A later end time already scheduled is kept.
        // Example: 120 s left and duration 60 returns at once; 30 s left and duration 60
        // reschedules for 60 s from now.
        synchronized (timerLock) {
            Logger.v(TAG, "resetTimer delay %s sec, ifExists=%s", duration, startOnly);

            // With startOnly and no running timer there is nothing to refresh.
            if (startOnly && interactiveTimer == null) {
                return;
            }

            // Only a shorter request is ignored. A stop request (0) and the state after
            // resetScheduledTime (scheduledTime 0) always get through.
            if (scheduledTime != 0 && duration != 0
                    && scheduledTime - System.currentTimeMillis() > duration * 1000) {
                return;
            }

            // Timer.cancel is called under the lock before a new timer is made, so at most one
            // timer is pending.
            if (interactiveTimer != null) {
                try {
                    interactiveTimer.cancel();
                } catch (IllegalStateException e) {
                    Logger.w(TAG, "interactiveTimer.cancel error." + e.toString());
                }
            }

            // A stop cancels the timer but leaves scheduledTime as it was; resetScheduledTime
            // clears it separately.
            if (duration == 0) {
                interactiveTimer = null;
                Logger.v(TAG, "Interactive timer stop.");

                return;
            }

            // Non-daemon Timer; its task thread runs finishAllContentViewActivity(true) with the
            // timeout path.
            interactiveTimer = new Timer(false);

            // Example: duration 30 gives an end time of the current millisecond plus 30000.
            scheduledTime = System.currentTimeMillis() + duration * 1000;

            Logger.d(TAG, "Interactive timer start. will finish in %s sec.", duration);
            interactiveTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Logger.i(TAG, "Finish activity by Interactive timer after %s sec.", duration);
                    getInstance().finishAllContentViewActivity(true);
                }
            }, duration * 1000);
        }
    }

    /**
     * Lets the next resetTimer shorten the schedule. This is written outside timerLock.
     */
    public void resetScheduledTime() {
        scheduledTime = 0;
    }

	/**
	 * 外部モニター出力の設定を切り替える.
	 *
	 * @param activity
	 * @param extMonitor
	 */
    public void switchExternalMonitor(Activity activity, Boolean extMonitor) {
        // The preference is stored first. Turning output on finishes the slideshow screens;
        // turning it off finishes the interactive ready screen and stops SlideshowService. Both
        // ways clear the application's schedule listener and timer.
        PreferenceUtil.put(activity, "extMonitor", extMonitor.booleanValue());

        if (extMonitor) {
            SlideShowActivity ssActivity = getActivity(SlideShowActivity.class);
            if (ssActivity != null) {
                ssActivity.finish();
            }

            ReadySlideShowActivity rssActivity = getActivity(ReadySlideShowActivity.class);
            if (rssActivity != null) {
                rssActivity.finish();
            }
        } else {

            InteractiveReadyActivity irActivity
                    = getActivity(InteractiveReadyActivity.class);
            if (irActivity != null) {
                irActivity.finish();
            }

            activity.stopService(new Intent(activity, SlideshowService.class));
        }

        ((ABVApplication)activity.getApplication()).setScheduleCheckListener(null);
        ((ABVApplication)activity.getApplication()).stopScheduleCheckTimer();
    }

    private SeeModeManager getSeeModeManager() {
        return SeeModeManager.getInstance();
    }

    /**
     * 通話開始・終了コマンドかを判定し、該当する場合は画面を切り替える
     * @param json json
     * @return 通話開始・終了コマンドの場合true
     */
    private boolean isCallOfAction(JSONObject json) {
        // openCall expands the shrunk screen and closeCall hides the phone screen; for either one
        // true is returned so the caller stops handling the message.
        boolean isAction = false;

        String action = json.getString("cmd");
        if (action.equals("openCall")) {
            isAction = true;
            // 縮小している画面を展開する
            getSeeModeManager().expanseScreen();
        } else if (action.equals("closeCall")) {
            isAction = true;
            // 通話画面を非表示に戻す
            getSeeModeManager().hidePhoneScreen();
        }
        return isAction;
    }

    /**
     * see端末仕様の場合はtrueで、それ以外（ハンディ、タブレット）の場合はfalseを返す.
     * @return see端末仕様の場合→true、それ以外→false
     */
    private boolean isSeeMode() {
        // Read from the environment on each call, so a change there is seen at once.
        return ABVEnvironment.getInstance().isSeeMode;
    }

    /**
     * ミーティングからの通知を処理する.
     */
    @Override
    public void update(Observable arg0, Object data) {

        // contentViewActivityとObjectViewActivityの状態を出力
        Logger.v(TAG, "[update] %s contentViewActivity=%s objectViewActivity=%s"
                , data, contentViewActivity, objectViewActivity);

        // Runs on whatever thread MeetingManager notifies from. JSON payloads are commands,
        // strings are connection events, and any other type is ignored.
        if (data instanceof JSONObject) {

            handleUpdateJson((JSONObject) data);
        } else if (data instanceof String) {
            handleUpdateString((String) data);
        }

    }

    /**
     * Order matters: meetinginfo and call commands return first. An owner handles only
     * presenterRequest and movePage, and a subscriber handles approvalStatus. On other devices
     * commands are dropped while the app is hidden. The rest must pass checkContent before the
     * content is opened or acted on.
     */
    private void handleUpdateJson(final JSONObject json) {
        try {
            final String cmd = json.getString("cmd");
            // pageNumber -1 is used below as no page, and the page jump is skipped for it.
            long contentId = JsonUtil.getLong(json, "contentId");
            final int pageNumber = JsonUtil.getInt(json, "pageNumber");

            if (cmd.equals("meetinginfo"))
            {
                // Tells the user whether the room was entered as publisher or subscriber, from the
                // current owner state.
                String message = mContext.getString(meetingManager.isOwner() ?
                        R.string.msg_enter_as_publisher : R.string.msg_enter_as_subscriber);
                showToast(message);
                return;
            } else if (isCallOfAction(json)) {
                return;
            }

            // An owner sends the page moves, so other commands coming back are ignored; only
            // rights requests and movePage act here.
            if (meetingManager.isOwner())
            {
                if (cmd.equals("presenterRequest"))
                {
                    // 共同編集権限リクエスト
                    handlePresenterRequest(json);

                } else if (cmd.equals("movePage")) {

                    // ページめくり
                    if (checkContent(contentId, pageNumber)) {
                        // movePage for an owner goes through the normal open, which drops the
                        // request when the same content is already shown outside a call.
                        startContentActivity(contentId, pageNumber);
                        SeeModeManager seeModeManager = getSeeModeManager();
                        seeModeManager.hidePhoneScreen();
                    }

                }
                return;
            }
            else if (!meetingManager.isOwner() && cmd.equals("approvalStatus"))
            {
                // Only a subscriber acts on approval results, and it becomes owner when approved.
                handleApprovalStatus(json);
                return;
            } else if (!ABVActivity.isVisible() && !isSeeMode()) {
                // see端末以外は画面が非表示のときは実行しない
                Logger.w(TAG, "Activity is not visible.");
                // Hidden app on a device other than the see terminal; the command is dropped.
                return;
            }

            // 以降は非publisherの処理
            if (cmd.equals("toBookShelf")) {
                // toBookShelf is received but does nothing here.
                return;
            } else if (!checkContent(contentId, pageNumber)) {
                // checkContent may have started a download or shown a dialog, and the command is
                // abandoned.
                return;
            }

            // Any command other than open aimed at the content already shown skips reopening and
            // goes straight to the wait and dispatch below.
            if (!cmd.equals("open")
                    && contentViewActivity != null
                    && contentViewActivity.getContentId() == contentId)
            {
                // 指定のコンテンツがすでに開かれている場合は画面遷移しない
            }
            else
            {
                // 指定のコンテンツが開かれてない場合は遷移する
                if (contentViewActivity != null
                        && contentViewActivity.getContentId() != contentId)
                {
                    // コンテンツ表示画面を閉じる
                    finishContentObjectActivity();
                }

                // Reads pageNumber again directly from the JSON, not from the local value read
                // above.
                startContentActivity(contentId, json.getInt("pageNumber"));

                SeeModeManager seeModeManager = getSeeModeManager();
                seeModeManager.hidePhoneScreen();

                // 開き直しかページめくりの場合は以降の処理をしない
                if (cmd.equals("open")
                        || cmd.equals("movePage"))
                {
                    // open and movePage are done once the content opens; other commands go on to
                    // be applied to the new screen.
                    return;
                }
            }

            // コンテンツ表示画面が開かれるまで0.5秒ずつ最大3秒待つ
            int i = 0;
            // Sleeps on the observer thread until a content screen registers. The sixth 500 ms
            // sleep makes i 6 and returns, so the command is dropped after about 3 seconds.
            while (contentViewActivity == null)
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                }

                ++i;

                if (i > 5)
                {
                    return;
                }
            }

            //通知処理を実行させる
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Jumps only for ContentViewActivity, only with a real page, and only when the
                    // page differs from the one shown.
                    if (contentViewActivity instanceof ContentViewActivity
                            && pageNumber != -1
                            && contentViewActivity.getCurrentPageNumber() != pageNumber)
                    {
                        ((ContentViewActivity) contentViewActivity).jumpToPage(pageNumber);
                    }

                    // closePopup closes the object screen when its id matches the command's
                    // objectId (0 when absent) or when the screen's id is -1.
                    if (cmd.equals("closePopup")
                            && objectViewActivity != null
                            && (objectViewActivity
                            .getObjectId() == JsonUtil.getLong(json,
                            "objectId", 0L)
                            || objectViewActivity
                            .getObjectId() == -1))
                    {
                        objectViewActivity.finish();
                        objectViewActivity = null;

                    } else if (cmd.equals("imagePreViewAction"))
                    {
                        // Image index moves apply only to PreviewActivity and must lie between 0
                        // and getMaxImg minus 1.
                        if (objectViewActivity instanceof PreviewActivity)
                        {
                            int imageIndex = JsonUtil
                                    .getInt(json,
                                            "imageIndex");
                            if (imageIndex >= 0 && imageIndex < ((PreviewActivity) objectViewActivity)
                                    .getMaxImg())
                            {
                                ((PreviewActivity) objectViewActivity)
                                        .goIndex(imageIndex);
                            } else {
                                Logger.w(TAG, "invalid imageIndex " + imageIndex);
                            }
                        }
                    } else if (contentViewActivity != null) {
                        // Every other command is forwarded to the content screen to apply itself.
                        contentViewActivity.performRemoteEvent(json);
                    }

                }
            });
        } catch (JSONException ex) {
            // Malformed JSON is only logged; any other failure also shows the generic error toast.
            Logger.e(TAG, "[update]" + json, ex);

            return;
        } catch (Exception ex) {
            Logger.e(TAG, "[update]" + json, ex);

            showToast(mContext.getString(R.string.ERROR));

            return;
        }
    }

    /**
     * Handles onClose: and onOpen: events and forwards every message to the meeting list screens.
     * isReflect stays true for a normal close and for a failed entry, which then update the
     * content view.
     */
    private void handleUpdateString(String message) {
        boolean isReflect = true;

        // During a call with a meeting key, a close either ends the call when isEndPhoneCall
        // allows it or, with no network, shows the error, waits 1 s and ends the call.
        if (message.startsWith("onClose:")) {
            if (meetingManager.getSkey() != null) {
                if (SeePreferenceHelper.getInstance().isCalling()) {
                    if (ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
                        // 通話終了する
                        if (SeeModeManager.getInstance().isEndPhoneCall() ){
                            SeeModeManager.getInstance().closePhoneCall();
                        }

                    } else {
                        // ネットワーク切断時はエラーを表示して通話を終了する
                        getCurrentActivity().handleErrorMessageToast(ErrorCode.NETWORK);

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Logger.e(TAG, e);
                        }
                        SeeModeManager.getInstance().closePhoneCall();
                    }
                }
            }

            // 1000 is the WebSocket normal-closure code. saveMeetingInfo with only false set
            // clears the entered flag and leaves the key, id and password stored.
            if (message.startsWith("onClose:1000"))
            {
                // 正常切断の場合は入室状態をクリアする
                saveMeetingInfo(null, null, null, false);
            } else if (contentViewActivity == null
                    && message.endsWith(";5"))
            {
                // 入室失敗
                if (SeePreferenceHelper.getInstance().isCalling()) {
                    // 通話中の場合はエラーを表示して通話を終了する
                    getCurrentActivity().handleErrorMessageToast(R.string.E125);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Logger.e(TAG, e);
                    }
                    SeeModeManager.getInstance().closePhoneCall();

                } else {
                    showEnterFailedAlert();
                }
            }else {
                // Any other close is an unexpected disconnect. Its time is kept for
                // reconnectMeeting, which asks the user before rejoining when more than 180 s have
                // passed.
                lastDisconnect = System.currentTimeMillis();

                // A reconnect is tried only when a call or a content screen is active and the app
                // is visible; the try is made 3 s later.
                if (SeePreferenceHelper.getInstance().isCalling() || contentViewActivity != null) {
                    if (ABVActivity.isVisible()) {
                        final long skipEnterCheckTime = 3000;

                        // 3秒後にネットワークが接続されていれば再接続を行う
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // With the network back, a subscriber first refreshes its key and
                                // stores any new one. A known key then reconnects directly;
                                // otherwise reconnectMeetingAfterShutdown tries the stored entry.
                                if (ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()) {
                                    if (!meetingManager.isOwner()) {
                                        try {
                                            String result = meetingManager.refreshSkeyIfInvalid();
                                            if (result != null) { // skeyが更新された場合は保存する
                                                saveMeetingInfo(result, null, null, null);
                                            }
                                        } catch (final Exception ex) {
                                            Logger.e(TAG, "refreshSkeyIfInvalid failed. ", ex);
                                        }
                                    }

                                    if (meetingManager.getSkey() != null) {
                                        reconnectMeeting();
                                    } else {
                                        Logger.w(TAG, "skey is null.");
                                        try {
                                            reconnectMeetingAfterShutdown(R.string.msg_disconnected_reconnect);
                                        } catch (Exception e) {
                                            Logger.w(TAG, "reconnectMeetingAfterShutdown failed.", e);
                                            showToast(mContext.getString(R.string.msg_disconnected));
                                        }
                                    }
                                }
                            }
                        }, skipEnterCheckTime);
                    }
                }
                // An unexpected disconnect does not close content or change the exit button; the
                // delayed reconnect handles it.
                isReflect = false;
            }

            if (isReflect) {
                reflectContentView(message);
            }
        }
        else if (message.startsWith("onOpen:"))
        {
            // Stores the current key, meeting id and entered flag. A null password becomes an
            // empty string, which removes any stored password in saveMeetingInfo.
            String meetingPassword = meetingManager.getJoinedMeetingPassword();
            saveMeetingInfo(meetingManager.getSkey(), meetingManager.getJoinedMeetingId(),
                    meetingPassword == null ? "" : meetingPassword, true);
        }

        // Both list screens receive every string message, including ones handled above.
        if (meetingListActivity != null) {
            meetingListActivity.update(message);
        }
        if (projectMeetingListActivity != null) {
            projectMeetingListActivity.update(message);
        }


    }

    /**
     * Posted so that it can be called from the observer thread; it is built on the current top
     * screen.
     */
    private void showEnterFailedAlert() {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(getCurrentActivity(),
                        mContext.getString(R.string.error), mContext.getString(R.string.E125));
                alertDialog.setPositiveButton(R.string.ok
                        , null);
                alertDialog.show();
            }
        });
    }

    /**
     * @param message
     */
    protected void reflectContentView(String message) {
        // An owner keeps its content and only switches the exit button; a subscriber loses the
        // content and object screens.
        if (meetingManager.isOwner())
        {
            if (contentViewActivity != null)
            {
                contentViewActivity.switchMeetingExitButton();
            }
        }
        else
        {
            // 表示中のコンテンツを閉じる
            finishContentObjectActivity();
        }
    }

    private void handleUpdateDownload(ContentZipDownloadNotification notification){
        // Only Succeeded notifications are acted on; others are ignored and leave this listener
        // registered.
        if (notification.getDownloadStatus() == DownloadStatusType.Succeeded) {
            // In project mode the toast needs a project list screen; otherwise it needs a home
            // screen. Without one the notification is dropped.
            if (ABVDataCache.getInstance().serviceOption.isABookCheck()
                    && ABVEnvironment.getInstance().isABookCheck()) {
                // プロジェクト一覧画面が存在しない場合はトーストを表示しない
                if (!hasProjectListActivity()) {
                    Logger.w(TAG, "No ProjectListActivity. Ignore download notification.");
                    return;
                }
            } else {
                if (!hasHomeUIActivity()) {
                    Logger.w(TAG, "No HomeUIActivity. Ignore download notification.");
                    return;
                }
            }


            showToast(mContext.getString(R.string.download_success));
            // After 1 s the meeting, if connected, is resumed, and this helper stops listening.
            // Each later download registers it again.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (meetingManager.isConnected()) {
                        meetingManager.setPaused(false);
                    }
                    contentDownloader.removeContentDownloadListener(ActivityHandlingHelper.this);
                }
            }, 1000);
        }
    }

    /**
     * ダウンロード可能な状態かを返す
     * @param dto
     * @return
     */
    public boolean isDownloadEnable(ContentDto dto)
    {
        // Downloadable when not streaming-only and not yet downloaded.
        return !isStreamingOnly(dto) && !dto.downloadedFlg;
    }

    /**
     * アップデート可能な状態かを返す
     * @param dto
     * @return
     */
    public boolean isUpdateEnable(ContentDto dto)
    {
        // Updatable when not streaming-only and the update flag is set.
        return !isStreamingOnly(dto) && dto.updatedFlg;
    }

    private boolean isStreamingOnly(ContentDto dto)
    {
        return ContentViewHelper.getInstance().isStreamingOnly(dto);
    }

    /**
     * ストリーミング再生可能かを判定する.
     * @param dto
     * @return
     */
    public boolean isStreamingEnable(ContentDto dto)
    {
        // Unlike isStreaming, an updated copy also allows streaming. Example: mixed service
        // option, content deliveryType STREAMING, downloaded and updated gives true here while
        // isStreaming gives false.
        boolean isEnable = false;
        int deliveryType = ABVDataCache.getInstance().serviceOption.getDeliveryType();
        if (deliveryType == DeliveryType.DOWNLOAD) {
            return false;
        }
        if ((deliveryType == DeliveryType.STREAMING) || (dto.deliveryType != DeliveryType.DOWNLOAD)) {
            isEnable = dto.updatedFlg || !dto.downloadedFlg ;
        }
        return isEnable;
    }

    /**
     * ストリーミング再生を優先するか否かを返す.
     * @param dto
     * @return
     */
    public boolean  isStreamingPriority(ContentDto dto)
    {
        if (isStreamingOnly(dto)) {
            return true;
        }

        if (!isStreamingEnable(dto)){
            return false;
        }

        // The preference is stored as text with default 2; only the value 1 prefers streaming.
        Integer getValue = PreferenceUtil.getInt(mContext, "tapActionOnDeliverySelect", "2");
        return getValue == 1;
    }


    /**
     * The unauthorized flag is set in the database only after the request call returns; a
     * malformed URL is logged and the flag is left unchanged.
     */
    public void downloadUnAuthorizedContentInfo(long contentId)
    {
        try {
            contentDownloader.downloadUnAuthorizedContentInfo(contentId);
            // DBの権限なしフラグも更新
            contentDao.updateUnAuthorizedFlg(contentId, true);
        } catch (MalformedURLException e) {
            Logger.e(TAG, "getContent failed. contentId=" + contentId, e);
        }
    }

    /**
     * コンテンツを開けるか確認する.
     *
     * @param contentId
     *            コンテンツID
     * @param pageNumber
     *            ページ番号
     * @return
     *         開ける場合はtrue、それ以外はfalse
     */
    public boolean checkContent(long contentId, int pageNumber)
    {
        try
        {
            // A missing row shows a toast asking for a refresh and cannot be opened.
            ContentDto content = contentDao.getContent(contentId);
            if (content == null)
            {
                Logger.e(TAG, "Content not found. contentId=" + contentId);
                showToast(mContext.getString(R.string.no_content_need_refresh));
                return false;
            }

            // Downloaded content always opens, even during a meeting.
            if (content.downloadedFlg)
            {
                // ダウンロード済みならここでtrueを返しておく
                return true;
            }

            // A subscribed meeting member may not open content that would stream, link or hand off
            // to another app.
            if (meetingManager.isSubscribed()
                    && (isStreamingPriority(content) || content.isLinkType() || content.isOtherType()))
            {
                showToast(mContext.getString(R.string.msg_content_not_allowed_at_meeting));
                return false;
            }

            // Content that prefers streaming opens without a download.
            if (isStreamingPriority(content)) {
                return true;
            }

            // Everything else needs a download first, so the caller is told it cannot open now.
            handleDownload(content);

            return false;
        }
        catch (Exception e)
        {
            Logger.e(TAG, "getContent failed. contentId=" + contentId, e);
            return false;
        }
    }

    private void handleDownload(final ContentDto contentDto) {
        // While downloading, the user is told to wait; a paused download is resumed and this
        // helper listens for its end. Otherwise a confirmation dialog is posted with the paused
        // flag.
        if (contentDto.downloadingFlg) {
            showToast(mContext.getString(R.string.link_download_waiting));
            if (contentDto.isDownloadPaused()) {
                try {
                    // 一時停止中の場合は再開する
                    contentDownloader.resume(contentDto.contentId);
                    contentDownloader.addContentDownloadListener(ActivityHandlingHelper.this);
                } catch (Exception e2) {
                    Logger.e(TAG, "downloadContent failed. contentId=" + contentDto.contentId, e2);
                    showToast(mContext.getString(R.string.DOWNLOAD_ERROR));
                }
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 一時停止かのフラグをダイアログに引き渡す
                    showDownloadConfirm(contentDto.contentId, contentDto.contentName, 0, false,
                                                            contentDto.isDownloadPaused());
                }
            });
        }
    }

    private void handleApprovalStatus(JSONObject json)
	{
		// A missing approved field ends the handling with no message.
		final Boolean approved = JsonUtil.getBoolean(json,
				"approved");
		if (approved == null)
		{
			return;
		}

		Logger.v(TAG, "CMD_APPROVALSTATUS %s", approved);

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
                int msgResId;
                // Approval makes this device owner and resumes the meeting. A ContentViewActivity
                // hides its bar, allows marking and leaves cursor mode, and the content screen is
                // reconfigured for remote control.
                if (approved) {
					msgResId = R.string.msg_promotion_approved;
					meetingManager.setOwner(true);
                    meetingManager.setPaused(false);

                    if (contentViewActivity != null) {
                        if (contentViewActivity instanceof ContentViewActivity) {
                            ((ContentViewActivity) contentViewActivity).setBarVisible(false);
                            ((ContentViewActivity) contentViewActivity).setMarkingReadOnly(false);
                            ((ContentViewActivity) contentViewActivity).finishCursolMode();
                        }
                        // 共同編集者権限が付与されたのでmeeting終了ボタンを出す
                        contentViewActivity.configureRemote();
                    }

                    // ミーティング一覧を表示している場合は閉じる
                    if (meetingListActivity != null) {
                        meetingListActivity.finish();
                    }
                    if (projectMeetingListActivity != null) {
                        projectMeetingListActivity.finish();
                    }
                }
				else
				{
					// A refusal only shows the denied toast; ownership is unchanged.
					msgResId = R.string.msg_promotion_denied;
				}

				showToast(mContext.getString(msgResId));
			}
		});
	}

    private void handlePresenterRequest(JSONObject json) {
        // 共同編集権限リクエスト
        final String loginId = json.getString("loginId");
        // The requester's key travels as id and is echoed back in the approvalStatus reply.
        final String requesterSkey = json.getString("id");

        handler.post(new Runnable() {
            @Override
            public void run() {
                showPromotionRequest(loginId, requesterSkey);
            }
        });
    }

	public void downloadContent(long contentId)
	{

		try
		{
            // contentValidCheck must return 0. The download starts first, and then this helper
            // registers for its notifications.
            if(getCurrentActivity().contentValidCheck(contentId) == 0 ) {
                contentDownloader.download(contentId);
                ContentDownloader.getInstance().addContentDownloadListener(this);
            }else{
                showToast(mContext.getString(R.string.M002));
            }

		}
		catch (Exception e)
		{
			Logger.e(TAG, "downloadContent failed. contentId=" + contentId, e);
			showToast(mContext.getString(R.string.DOWNLOAD_ERROR));
		}
	}

	/**
	 * ダウンロード確認ダイアログを表示する.
	 */
    public void showDownloadConfirm(final long contentId, String contentName
            , final int linkPage, final boolean updateFlg, final boolean pausedFlg)
	{
		// Any confirmation still on screen is closed so that only one is shown.
		if (downloadConfirmDialog != null && downloadConfirmDialog.isShowing())
		{
			downloadConfirmDialog.dismiss();
		}

		downloadConfirmDialog = AlertDialogUtil.createAlertDialog(
				getCurrentActivity(), R.string.confirm);
		downloadConfirmDialog.setCancelable(false);

        // A content name equal to this message is treated as a request for unauthorized content
        // and not as a real name; updateFlg takes precedence.
        final String message = getCurrentActivity().getString(R.string.request_download_un_authorized_content);
        final boolean isNoAuthorizedContentDownloadRequest
                = !updateFlg && contentName.equals(message);

        // Message choice: update confirmation with the name, the unauthorized-content message
        // alone, or the plain missing-content text with the name.
        if (updateFlg)
        {
            downloadConfirmDialog.setMessage(String.format(
                    mContext.getString(R.string.msg_update_confirm),
                    contentName));
        }
        else if (isNoAuthorizedContentDownloadRequest){
            // 権限なしコンテンツに対するダウンロード確認メッセージ
            downloadConfirmDialog.setMessage(message);
        }else
        {
            downloadConfirmDialog.setMessage(String.format(
                    mContext.getString(R.string.no_content2), contentName));
        }

        downloadConfirmDialog.setPositiveButton(R.string.yes, new OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Dismissed before the Wi-Fi prompt so that the two dialogs do not overlap; the
                // field is reset after the prompt has been shown.
                downloadConfirmDialog.dismiss();


                try
                {
                    getCurrentActivity().showWifiDisconnectAlert(R.string.C_E_SYSTEM_0005
                        , new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The unauthorized-content request is sent first, and then the
                                // download is resumed or started in the same handler.
                                if (isNoAuthorizedContentDownloadRequest) {
                                    // 権限なしコンテンツの問い合わせ処理
                                    downloadUnAuthorizedContentInfo(contentId);
                                }

                                // 一時停止中の場合は再開し、それ以外はダウンロードする
                                if(pausedFlg){
                                    try {
                                        contentDownloader.resume(contentId);
                                        contentDownloader.addContentDownloadListener(ActivityHandlingHelper.this);

                                    } catch (Exception e2) {
                                        Logger.e(TAG, "downloadContent failed. contentId=" + contentId, e2);
                                        ABVToastUtil.showMakeText(getCurrentActivity(), R.string.DOWNLOAD_ERROR, Toast.LENGTH_SHORT);
                                    }
                                }else {
                                    downloadContent(contentId);
                                }

                            }
                        }, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel
                            }
                        });
                }
                catch (NetworkDisconnectedException e)
                {
                    Logger.e(TAG, "NetworkDisconnectedException" + e);
                    getCurrentActivity().handleErrorMessageToast(ErrorCode.NETWORK);
                }

                downloadConfirmDialog = null;
            }

        });
		// Declining an update reopens the current content without updating it. The shown content
		// is recorded as a return target and finished unless it is panorama content, and then the
		// content opens at linkPage.
		downloadConfirmDialog.setNegativeButton(R.string.no,
				new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
                        downloadConfirmDialog.dismiss();
                        downloadConfirmDialog = null;

                        // 更新確認の場合は更新せずにコンテンツを開き直す
                        if (updateFlg) {

                            // The getter is read several times; the field may change between
                            // reads.
                            if(getContentViewActivity() != null){
                                getContentViewActivity().setReturnContentIdList(getContentViewActivity().getContentId(),getContentViewActivity().getCurrentPageNumber());
                                if(!getContentViewActivity().checkPanoContent(getContentViewActivity().getContentId())){
                                    getContentViewActivity().finish();
                                }
                            }
                            startContentActivity(contentId, linkPage);

                        }
					}
				});
		downloadConfirmDialog.show();
	}

	/**
	 * 表示中のコンテンツ画面とオブジェクト画面を閉じる.
	 */
	public void finishContentObjectActivity()
	{
		// The object screen is closed before the content screen. Removing the content screen also
		// runs sendToBookShelf.
		if (objectViewActivity != null)
		{
			objectViewActivity.finish();
			removeObjectViewActivity(objectViewActivity);
		}

		if (contentViewActivity != null)
		{
			contentViewActivity.finish();

			removeContentViewActivity(contentViewActivity);
		}
	}

	/**
	 * Posted to the handler so that any thread may call it; the application context is used, not a
	 * screen.
	 */
	private void showToast(final String msg)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				ABVToastUtil.showMakeText(mContext, msg, Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * 共同編集権限リクエスト.
	 *
	 * @param loginId
	 * @param skey
	 */
	private void showPromotionRequest(final String loginId,
			final String skey)
	{
	    // A request that arrives while the earlier dialog is still showing on a live screen is
	    // logged and ignored.
	    if (promotionRequestAlertDialog != null &&
                promotionRequestAlertDialog.getOwnerActivity() != null &&
                !promotionRequestAlertDialog.getOwnerActivity().isFinishing() &&
                promotionRequestAlertDialog.isShowing()) {
            Logger.w(TAG, "promotionRequestAlertDialog is showing. ignore request. requesterId=" + loginId);
            return;
        }
		promotionRequestAlertDialog = AlertDialogUtil.createAlertDialog(
				getCurrentActivity(), R.string.confirm);
		promotionRequestAlertDialog.setMessage(String.format(
				mContext.getString(R.string.msg_approve_promotion), loginId));
		promotionRequestAlertDialog.setPositiveButton(R.string.yes,
				new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						try
						{
						    // マーキング中の場合はマーキング終了を送信する
                            if (contentViewActivity instanceof ContentViewActivity
                                    && ((ContentViewActivity) contentViewActivity).isMarkingStatus()) {
                                // Marking end is sent before the approval so that the marking
                                // session is closed while this device still holds presenter
                                // rights.
                                JSONObject eventJSON = new JSONObject();
                                eventJSON.put("action", "END");
                                meetingManager.sendWs(
                                        "marking",
                                        contentViewActivity.getContentId(),
                                        contentViewActivity.getCurrentPageNumber(), null,
                                        eventJSON);
                            }
                            // The approval goes back addressed by the requester's key, and this
                            // device gives up ownership right after.
                            JSONObject eventJSON = new JSONObject();
                            eventJSON.put("id", skey);
                            eventJSON.put("approved", true);

							meetingManager.sendWs(
									"approvalStatus", null,
									null, null, eventJSON);

							meetingManager.setOwner(false);

							if (contentViewActivity != null)
							{
                                if (contentViewActivity instanceof ContentViewActivity) {
                                    ((ContentViewActivity) contentViewActivity).setBarVisible(false);
                                    ((ContentViewActivity) contentViewActivity).setMarkingReadOnly(true);
                                }
								// 共同編集者権限が解除されたのでmeeting終了ボタンを消す
								contentViewActivity.configureRemote();
							}
							else
							{
								// With no content open, the meeting list is shown once presenter
								// rights are given away.
								startMeetingActivity();
							}
						}
						catch (Exception e)
						{
							Logger.e(TAG, "showPromotionRequest ok failed", e);
							showToast("Promotion request failed.");
						}

						dialog.dismiss();
					}
				});
		promotionRequestAlertDialog.setNegativeButton(R.string.no,
				new OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, int id)
					{
						// A refusal only sends approved false; ownership and the screens stay as
						// they are.
						final JSONObject eventJSON = new JSONObject();
						eventJSON.put("id", skey);
						eventJSON.put("approved", false);

						meetingManager.sendWs("approvalStatus",
								null, null, null, eventJSON);

						dialog.dismiss();
					}
				});
		promotionRequestAlertDialog.show();
	}

    private void sendToBookShelf() {

        // Only a device that may send does so, and only when the top screen is not a content
        // screen.
        if (meetingManager.isSendable()) {
            ABVAuthenticatedActivity activity = currentActivityStack.peek();

            if (!(activity instanceof ABVContentViewActivity)) {
                meetingManager.sendWs("toBookShelf", null, null, null, null);
            }
        }

    }

	/**
	 * ミーティング一覧を再表示.
	 */
	public void refreshMeetingListActivity()
	{
		// Both the plain and the project meeting lists reload when registered.
		if (meetingListActivity != null)
		{
			meetingListActivity.reloadMeetingList();
		}
        if(projectMeetingListActivity != null){
            projectMeetingListActivity.reloadMeetingList();
        }

	}

    /**
     * ミーティング入室情報を保存.
     *
     * @param skey
     *            スキー
     * @param meetingId
     *            ミーティングID
     */
    public void saveMeetingInfo(String skey, Integer meetingId, String meetingPassword, Boolean flg) {
        // The password is masked as *** in the log. Null arguments leave their keys untouched, an
        // empty password removes the stored one, and a flag value also stamps the entry time.
        Logger.v(TAG, "saveMeetingInfo skey=%s meetingId=%s meetingPassword=%s meetingEnteredFlg=%s",
                skey, meetingId, meetingPassword == null ? null : "***", flg);

        SharedPreferences.Editor editor = PreferenceUtil.getUserEditor(mContext);
        if (skey != null) {
            editor.putString("skey", skey);
        }
        if (meetingId != null) {
            editor.putInt("meetingId", meetingId);
        }
        if (meetingPassword != null) {
            if (meetingPassword.isEmpty()) {
                editor.remove("meetingPassword");
            } else {
                editor.putString("meetingPassword", meetingPassword);
            }
        }
        if (flg != null) {
            editor.putBoolean("meetingEnteredFlg", flg);
            editor.putLong("meetingEnteredTime", System.currentTimeMillis());
        }

        // commit writes synchronously, so the values are stored before the caller goes on.
        editor.commit();
    }

    /**
     * meetingに再参加.
     */
    public void reconnectMeetingAfterShutdown(int msgId) throws Exception {
        // Does nothing in see mode, while connected, or while a reconnect dialog is already open.
        if (isSeeMode()) {
            return;
        }

        Logger.d(TAG, "reconnectMeeting isConnected=" + meetingManager.isConnected());

        if (meetingManager.isConnected()) {
            return;
        } else if (meetingAlertDialog != null) {
            return;
        }

        // 保存済みのミーティング入室情報を取得
        String skey = PreferenceUtil.getUserPref(mContext, "skey", null);
        // -1 marks a missing meeting id, just as null marks a missing key.
        Integer meetingId = PreferenceUtil.getUserPref(mContext, "meetingId", -1);
        boolean meetingEnteredFlg = PreferenceUtil.getUserPref(mContext,
                "meetingEnteredFlg", false);
        long reJoinDuration
                = System.currentTimeMillis() - PreferenceUtil.getUserPref(mContext, "meetingEnteredTime", 0L);
        // meeting_reenter_alert is in minutes. Example: a value of 30 gives 1,800,000 ms, and an
        // older entry is not offered for rejoin.
        boolean isExpiredReJoinTime = reJoinDuration > mContext.getResources().getInteger(R.integer.meeting_reenter_alert) * 60 * 1000;

        Logger.d(TAG, "reconnectMeeting skey=" + skey + " meetingId=" + meetingId +
                " enteredFlg=" + meetingEnteredFlg + " isExpired=" + isExpiredReJoinTime);
        // Missing key or id, a cleared entered flag, or an expired entry ends the attempt quietly.
        if (skey == null || meetingId == -1 || !meetingEnteredFlg || isExpiredReJoinTime) {
            return;
        }

        // Set before the list lookup so that getJoinedMeetingDto can find the stored meeting.
        meetingManager.setJoinedMeetingId(meetingId);

        List<MeetingDto> meetingList = meetingManager.getMeetingList(skey);
        MeetingDto meetingDto = meetingManager.getJoinedMeetingDto(meetingList);
        if (meetingDto != null) {
            // Ownership comes from whether the stored key equals the meeting's presenter key.
            boolean isOwner = skey.equals(meetingDto.presenterskey);
            String meetingPassword = PreferenceUtil.getUserPref(mContext, "meetingPassword", null);

            // The dialog is shown with isHome true, so declining it does not close content.
            showEnterMeetingAlertDialog(msgId, skey, meetingId, meetingPassword, isOwner, true);
        }
    }

    /**
     * meetingに再参加.
     */
    public void reconnectMeeting() {

        // On see terminals a rejoin happens only during a call.
        if (isSeeMode() && !SeePreferenceHelper.getInstance().isCalling()) {
            // see端末では通話中のみ再接続する
            return;
        }

        Logger.v(TAG, "reconnectMeeting lastDisconnect: %s", new Date(lastDisconnect));

        // Needs a recorded disconnect, no current connection and a known meeting id. Example: a
        // disconnect 200 s ago gives 200,000 ms, more than 180,000, so the user is asked first.
        if (lastDisconnect != 0 && !meetingManager.isConnected() && meetingManager.getJoinedMeetingId() != -1) {
            // 切断から3分以上経過している場合は確認ダイアログを表示する
            if (System.currentTimeMillis() - lastDisconnect > 180 * 1000) {
                showEnterMeetingAlertDialog(R.string.msg_disconnected_reconnect
                        , meetingManager.getSkey()
                        , meetingManager.getJoinedMeetingId()
                        , meetingManager.getJoinedMeetingPassword()
                        , meetingManager.isOwner(), contentViewActivity == null);
            } else {
                // A short outage rejoins at once; with no content open a subscriber then sees the
                // meeting list.
                reJoinMeeting(meetingManager.getSkey()
                        , meetingManager.getJoinedMeetingId()
                        , meetingManager.getJoinedMeetingPassword()
                        , meetingManager.isOwner(), contentViewActivity == null);

            }

            // Cleared so that the same disconnect is not handled twice.
            lastDisconnect = 0;
        }
        else if (meetingManager.isConnected() && meetingManager.isSubscribed()){
            // Already connected as subscriber: the last received command is applied again.
            meetingManager.applyLastMessage();
        }
    }

    /**
     * @param skey
     */
    public void showEnterMeetingAlertDialog(int msgId, final String skey
                                            , final Integer meetingId
                                            , final String meetingPassword
                                            , final boolean isOwner
                                            , final boolean isHome) {

        // Nothing is shown without a top screen or during a call, and the caller is not told.
        ABVAuthenticatedActivity clientActivity = getCurrentActivity();

        // clientActivityがnull or 通話中
        if((clientActivity == null)
                || SeePreferenceHelper.getInstance().isCalling()){
            Logger.w(TAG, "getCurrentActivity is null");
            return;
        }

        // Not cancelable, so the user must choose; both buttons reset meetingAlertDialog, which
        // unblocks reconnectMeetingAfterShutdown.
        ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(clientActivity, R.string.confirm);
        dialog.setMessage(msgId);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.yes, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Refresh is stopped first, and the join waits up to ten 1 s sleeps for a running
                // refresh to end. The wait runs on a background thread and the join is posted back
                // to the handler.
                contentRefresher.stopRefresh();

                meetingAlertDialog.dismiss();
                meetingAlertDialog = null;

                CommonExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // At most ten waits of 1 s each, then the join goes ahead even if a
                        // refresh is still running.
                        int count = 0;
                        while (contentRefresher.isRefreshing() && count < 10) {
                            try {
                                Thread.sleep(1000);
                                ++count;

                            } catch (InterruptedException e) {
                            }
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                reJoinMeeting(skey, meetingId, meetingPassword, isOwner, isHome);
                            }
                        });
                    }
                });
            }
        });
        dialog.setNegativeButton(R.string.no, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining clears the entered flag. An owner also deletes the meeting, and when
                // content was open, it is closed.
                meetingAlertDialog.dismiss();
                meetingAlertDialog = null;

                // ミーティング入室情報を破棄
                disableMeetingEnteredFlg();

                if (isOwner) {
                    // ミーティングを削除する
                    try {
                        meetingManager.deleteMeeting(meetingId, skey);
                    } catch (Exception e1) {
                        Logger.e(TAG, "deleteMeeting failed.", e1);
                    }
                }

                if (!isHome) {
                    // コンテンツ表示を終了する
                    finishContentObjectActivity();
                }
            }
        });

        // Assigned before show so that the button listeners find it.
        meetingAlertDialog = dialog;
        meetingAlertDialog.show();
    }

	/**
	 * ミーティング一覧画面に遷移させる.
	 */
	public void startMeetingActivity()
	{
        // Project mode needs both the service option and the environment flag.
        boolean isProject = ABVDataCache.getInstance().serviceOption.isABookCheck()
                && ABVEnvironment.getInstance().isABookCheck();
		String actName;
		if (isProject) {
		    actName = ProjectMeetingListActivity.class.getName();
        } else {
            actName = MeetingListActivity.class.getName();
        }

		boolean isNormalScreen = false;
		// Only normal-size screens get the full-screen list. Other sizes open the class whose name
		// ends in Dialog, which must exist in the package.
		if ((mContext.getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) ==
				Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			isNormalScreen = true;
		}

		// 標準サイズ以外の画面ではダイアログ版を開く
		if (!isNormalScreen) {
			actName = actName + "Dialog";
		}

		Intent intent = new Intent();
		intent.setClassName(mContext.getPackageName(),
				actName);

		Activity activity = getCurrentActivity();
		if (activity != null) {
			activity.startActivity(intent);
		}
		// The slide-up animation is used only for the full-screen list; nothing is started without
		// a top screen.
		if (isNormalScreen && activity != null)
		{
			activity.overridePendingTransition(R.anim.view_up, 0);
		}
	}

    /**
     * ミーティング入室フラグを解除.
     */
    private void disableMeetingEnteredFlg() {
        // Only the entered flag is cleared; the key, id and password stay stored.
        PreferenceUtil.putUserPref(mContext, "meetingEnteredFlg", false);
    }

    /**
     * meetingに再接続(切断後).
     *
     * @param skey スキー
     * @param meetingId ミーティングID
     * @param isOwner ミーティング権限
     */
    public void reJoinMeeting(String skey, Integer meetingId, String meetingPassword
            , boolean isOwner, boolean isUpcoming){
        try {
            // Joins with the stored role.
            meetingManager.join(meetingId, skey, meetingPassword, isOwner);

            // A subscriber rejoining with no content open sees the meeting list, unless the
            // see_mode resource is set.
            if(!isOwner && isUpcoming && !mContext.getResources().getBoolean(R.bool.see_mode)) {
                // ミーティング一覧画面を開く
                startMeetingActivity();
            }

        } catch (Exception e) {
            Logger.e(TAG, "meeting reconnect error.", e);

            showToast(mContext.getString(R.string.E125));

			// A failed join during a call also ends the call, after the E125 toast.
			if(SeePreferenceHelper.getInstance().isCalling()){
				// ミーティング失敗とき通話終了させる
				SeeModeManager.getInstance().closePhoneCall();
			}

            return;
        }
    }

	public void startOZViewerActivity(final Context context,
			final long projectId, final long contentId, final String taskKey,
			final boolean readOnlyFlg, final boolean directionFlg)
	{
		// Opens the report viewer with the project, content, task key and read-only and direction
		// flags.
		Intent intent = new Intent();
		intent.setClass(context, CheckOZDViewActivity.class);
		intent.putExtra("projectId", projectId);
		intent.putExtra("contentId", contentId);
		intent.putExtra("taskKey", taskKey);
		intent.putExtra("readOnlyFlg", readOnlyFlg);
		intent.putExtra("directionFlg", directionFlg);

		context.startActivity(intent);
	}

	public void startOZViewerActivity(final Context context,
			final long projectId, final long contentId, final String taskKey,
			final boolean readOnlyFlg, final boolean directionFlg,
			final String fileName)
	{
		// Same as the overload above, with the file name added.
		Intent intent = new Intent();
		intent.setClass(context, CheckOZDViewActivity.class);
		intent.putExtra("projectId", projectId);
		intent.putExtra("contentId", contentId);
		intent.putExtra("taskKey", taskKey);
		intent.putExtra("readOnlyFlg", readOnlyFlg);
		intent.putExtra("directionFlg", directionFlg);
		intent.putExtra("fileName", fileName);

		context.startActivity(intent);
	}
    public void startOZViewerActivity(final Context context,
                                      final long projectId, final long contentId, final String taskKey,
                                      final boolean readOnlyFlg, final int taskReportId,
                                      final String reportDate, final String fileName)
    {
        // The report date must follow yyyy-MM-dd HH:mm:ss, with an optional T in place of the
        // space; it is re-encoded as yyyyMMddHHmm, and the direction flag is always false.
        Date date = DateTimeUtil.toDate(reportDate.replace("T", " "), "yyyy-MM-dd HH:mm:ss");
        String strDate = DateTimeUtil.toString(date, "yyyyMMddHHmm");

        Intent intent = new Intent();
        intent.setClass(context, CheckOZDViewActivity.class);
        intent.putExtra("projectId", projectId);
        intent.putExtra("contentId", contentId);
        intent.putExtra("taskKey", taskKey);
        intent.putExtra("readOnlyFlg", readOnlyFlg);
        intent.putExtra("directionFlg", false);
        intent.putExtra("taskReportId", taskReportId);
        intent.putExtra("reportStartDate", strDate);
        intent.putExtra("fileName", fileName);

        context.startActivity(intent);
    }

    /**
     * ミーティングに接続中か.
     * @return
     */
    public boolean isMeetingConnected() {
        // Forwards to MeetingManager, which is set in init.
        return meetingManager.isConnected();
    }

    @Override
    public void onDownloadingContentZip(
            ContentZipDownloadNotification notification) {
        // The only download event this helper handles; the other listener methods do nothing.
        handleUpdateDownload(notification);
    }

    @Override
    public void onRefreshedContent(boolean isSucess, long id, Exception e) {}
    @Override
    public void onDownloadedContentDetail(HttpDownloadSimpleNotification notification) {}
    @Override
    public void onAuthenticationFailed() {}
}
