/*
 * Drives a signage slideshow: it turns a schedule's playlist into a sequence of contents and shows
 * each one in the matching view. PDF pages and images go to an image view, movies to a video view,
 * link content to a WebView and panorama content to an XWalkView. A periodic page timer calls
 * showNextSlide, which either advances within the current content or calls prepareContent for the
 * next playlist entry; movie completion, web-view load events and error handlers also call
 * prepareContent or set isReadyNextContent so the next tick moves on. Work is split between
 * background threads and the UI thread through runOnUiThread, with shared flags read by both. A
 * one-second progress checker restarts the application when a movie stalls or slides stop
 * changing, and initForActivity installs the web-view clients and touch forwarding that link and
 * panorama content rely on.
 */
package jp.ralnovio.abook.abv.ui.signage.view;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.ralnovio.abook.abv.bl.acms.client.json.WeatherInforJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ActionInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.ContentJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.LocationJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PageInfoJSON;
import jp.ralnovio.abook.abv.bl.acms.client.json.content.PageObjectJSON;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.Callback;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.common.util.ContentFileUtil;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.download.ContentFileExtractor;
import jp.ralnovio.abook.abv.bl.download.ContentRefresher;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.PlaylistDetailDto;
import jp.ralnovio.abook.abv.bl.dto.ScheduleDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentReadingLogLogic;
import jp.ralnovio.abook.abv.bl.logic.ScheduleLogic;
import jp.ralnovio.abook.abv.bl.remote.SyncCommand;
import jp.ralnovio.abook.abv.cl.environment.NetworkAdapter;
import jp.ralnovio.abook.abv.cl.helper.PreferenceHelper;
import jp.ralnovio.abook.abv.cl.helper.SignageSyncHelper;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.launcher.android.ABVApplication;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.timertask.ABookTimer;
import jp.ralnovio.abook.abv.ui.common.timertask.ScheduleCheckTask;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.KioskLocker;
import jp.ralnovio.abook.abv.ui.common.util.ViewUtil;
import jp.ralnovio.abook.abv.ui.common.vo.Size;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.home.helper.PanoViewHelper;
import jp.ralnovio.abook.abv.ui.signage.activity.ABVSignageActivity;
import jp.ralnovio.abook.abv.ui.signage.activity.InteractiveReadyActivity;
import jp.ralnovio.abook.abv.ui.signage.helper.InteractiveHelper;
import jp.ralnovio.abook.abv.ui.viewer.foxitPdf.PdfImageProvider;
import jp.ralnovio.abook.abv.ui.viewer.view.ABVMediaPlayer;
import jp.ralnovio.abook.abv.ui.viewer.view.SignageLinkContentView;
import jp.ralnovio.abook.abv.ui.viewer.view.SignageXWalkWebView;
import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;
import jp.ralnovio.adf.net.http.HttpResponse;
import jp.ralnovio.adf.util.ArrayUtil;
import jp.ralnovio.adf.util.FileUtil;
import jp.ralnovio.adf.util.RuntimeUtil;

import org.json.adf.JSONArray;
import org.json.adf.JSONException;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * Registered with the application as its schedule-check listener in the constructor, so
 * startPlayListWithSchedule and stopPlayList are driven by the application's schedule timer rather
 * than by this class.
 */
public class SlideShowView implements ScheduleCheckTask.ScheduleCheckListener {

    private static final String TAG = "SlideShowView";

    //BeaconDialogを自動で閉じるまでの時間[ミリ秒]
    private static final Long BEACON_WAITING_TIME = 10 * 60 * 1000L;

    private ABVSignageActivity activity;

    private ScheduleLogic scheduleLogic = AbstractLogic.getLogic(ScheduleLogic.class);
    private ContentDao contentDao = AbstractDao.getDao(ContentDao.class);
    private ContentLogic contentLogic = AbstractLogic.getLogic(ContentLogic.class);

    private ContentReadingLogLogic readingLogLogic;

    private KioskLocker kioskLocker;

    private ContentDto currentContentDto;

    //スケジュール情報
    private ScheduleDto currentSchedule;

    //現在の再生中のコンテンツ情報
    private RelativeLayout rootLayout;
    private ImageView pageImage;
    private VideoView contentVideoView;
    private SignageLinkContentView contentWebView;
    private SignageXWalkWebView contentXWalkWebView;
    private ImageView background;
    private VideoView embededVideoView;
    private TelopView telopView;
    private LinearLayout weatherLayout;
    private LinearLayout telopLayout;

    private int currentContentIndex;
    /**
     * Starts at -1 together with previousPageNumber so the first slide can never match the stall
     * check in showNextSlideProcess, which compares the current index and page against these
     * remembered values.
     */
    private int previousContentIndex = -1;
    private int previousPageNumber = -1;

    private String contentFilePath;
    private ContentJSON contentJSON;
    private PageInfoJSON pageInfoJSON;

    /**
     * Expanded playlist for the current schedule; replaced wholesale by refreshPlayList, and
     * indexed by currentContentIndex from the timer, the UI thread and animation callbacks.
     */
    private List<PlaylistDetailDto> allPlayDetailDtoList = null;

    /**
     * Seconds between page-timer ticks, taken from the current playlist entry's stay value in
     * prepareContent and multiplied by 1000 in startSchedule.
     */
    private long intervalSecond;

    /* --- スセジュール切り替え用変数 --- */
    private int currentPageNumber;

    /**
     * Transition used by doAnimation: 1 fade, 2 scale, 4 flip, 0 or anything else none. It is
     * refreshed from the playlist entry's slide value only after each animation ends, so the first
     * transition after construction uses 0.
     */
    private int animationType;

    /**
     * Guarded by pageShowTimerLock; startSchedule, stopSchedule and finishPocess all take the lock
     * before replacing or cancelling it because they run on different threads.
     */
    private ABookTimer pageShowTimer = null;
    private Object pageShowTimerLock = new Object();

    /* --- メディア再生用変数 --- */
    private ABVMediaPlayer contentBGMPlayer;
    /**
     * Millisecond position saved when content BGM is paused, so addActionInfo can seek back to it
     * before resuming; reset to 0 once playback resumes.
     */
    private int pausePointContentBGM;
    private ABVMediaPlayer pageBGMPlayer;
    /**
     * Set once an embedded video has finished its first run and restarted, or has failed; while
     * false a playing embedded video holds the slide on its page.
     */
    private boolean isLoopedMovie = false;
    /**
     * Set when a page-timer tick arrives while an embedded video is still on its first run;
     * completionEmbedVideo then restarts the page timer instead of looping the video.
     */
    private boolean isRequestToNextPage = false;
    /**
     * Tells the next page-timer tick to call prepareContent for the following playlist entry
     * instead of showing another page of the current one.
     */
    private boolean isReadyNextContent = false;
    /**
     * Set when single tap hands off to interactive content; onResume uses it to restart timers,
     * relock the kiosk and resume playback.
     */
    private boolean isFromInteractiveView = false;
    /**
     * Remembers that a per-content telop replaced the playlist telop, so showTelopOfContent
     * restarts the playlist telop when a later entry falls back to it.
     */
    private boolean isContentTelopDisplay;
    private boolean isPlayListChanged;
    /**
     * Set when no weather data could be read; showWeatherForeCastOfContent retries the fetch on
     * each content while it is true and keeps the layout hidden.
     */
    private boolean canNotGetWeatherInfor;

    /* --- PDF変数 --- */
    private float authoringScale;
    /**
     * Renderer for the current PDF content; prepareContent destroys the previous one before
     * creating a new one for a PDF entry.
     */
    private PdfImageProvider pdfImageProvider;
    /**
     * Letterbox margins around the scaled PDF page, recomputed per page; addVideo offsets embedded
     * videos by them.
     */
    private ZoomRelativeLayout.ViewMargin pageMargin;

    /* --- インタラクティブ --- */
    private InteractiveHelper interactiveHelper;
    /**
     * Gate for onSingleTap; turned on 500 ms after onResume and off when interactive content
     * opens, so one tap cannot trigger two interactive launches.
     */
    private boolean mEnableSingleTap = false;

    private ScheduledExecutorService mScheduledExecutor;
    /**
     * Last sampled playback position used by the progress checker to detect a frozen movie; -1
     * means nothing was playing.
     */
    private int mPreviousPosition;
    private int mProgressErrorCount;
    /**
     * Consecutive identical position samples allowed; with one sample per second, the sixth
     * identical sample in a row triggers a restart.
     */
    private final int MAX_PROGRESS_ERROR_COUNT = 5;

    private Button alertButton;
    /**
     * Progress-checker ticks since the last showNextSlide call; reset there and checked against
     * 120 in checkScheduleCheckCount.
     */
    private int mScheduleCheckCount = 0;

    /**
     * True when this instance renders to an external monitor without an activity; UI work then
     * goes through mHandler and the ready screen is never requested.
     */
    private boolean isExtMonitor;
    private ABVApplication mApp;
    /**
     * Bound to the looper of the thread that constructs this object; used as the UI queue when no
     * activity is attached and for delayed tasks.
     */
    private Handler mHandler;
    private Size mDisplaySize;

    /**
     * パノラマ用の値
     */
    private Integer mLastPageNo = 0;
    /**
     * Reading-log id and page state passed to PanoViewHelper for panorama page moves and detail
     * logs, and updated from its callback.
     */
    private Integer mReadingLogId;
    private Date mLastPageStartDate;
    /**
     * Set to true by refreshPlayList and cleared by any branch that displays something, so
     * prepareContent can tell a full wrap of the list with nothing shown from a normal loop.
     */
    private boolean allPlayFailed;

    private SignageSyncHelper signageSyncHelper;

    /**
     * Serialises the start methods for the beacon-dialog and panorama monitoring timers, which can
     * be called from web-view callbacks and touch handlers.
     */
    private final Object timerLock = new Object();
    private ABookAlertDialog beaconDialog;
    private Timer beaconDialogTimer;
    private Timer panoMonitoringTimer;

    /**
     * Selects the target view in handleUIThreadLoadUrl and checkAboutBlankUrl: the link WebView or
     * the XWalkView.
     */
    private static final int LINK_VIEW_TYPE = 0;
    private static final int XWALK_VIEW_TYPE = 1;

    /**
     * Inflates the slideshow layout, resolves the schedule and telop and weather display, then
     * builds the playlist on a background thread; the activity is not attached yet, so UI posts go
     * through mHandler until initForActivity runs.
     */
    public SlideShowView(ABVApplication app, int scheduleId, Size displaySize, boolean isExtMonitor) {

        Logger.d(TAG, "[SlideShowView]: Create: scheduleId=%s, isExtMonitor=%s", scheduleId, isExtMonitor);

		this.mApp = app;
        this.mApp.setScheduleCheckListener(this);

        this.mDisplaySize = displaySize;

        this.isExtMonitor = isExtMonitor;

        interactiveHelper = new InteractiveHelper(app, isExtMonitor);
        mEnableSingleTap = false;

        LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.ac_slide_show, null);
        mHandler = new Handler();

        contentVideoView = (VideoView) layout.findViewById(R.id.contentVideoView);
        contentWebView = (SignageLinkContentView) layout.findViewById(R.id.contentWebView);
        contentXWalkWebView = (SignageXWalkWebView) layout.findViewById(R.id.contentXWalkWebView);
        background = (ImageView) layout.findViewById(R.id.backgroundView);
        pageImage = (ImageView) layout.findViewById(R.id.viewPageImage);
        rootLayout = (RelativeLayout) layout.findViewById(R.id.slideShowBaseLayout);
        telopLayout = (LinearLayout) layout.findViewById(R.id.telopLayout);
        telopView = (TelopView) layout.findViewById(R.id.telopImage);
        weatherLayout = (LinearLayout) layout.findViewById(R.id.weatherLayout);
        alertButton = (Button) layout.findViewById(R.id.alertView);

        // An unknown schedule id falls back to whatever schedule is active now; the next line
        // dereferences the result, so one of the two lookups has to return a schedule.
        currentSchedule = scheduleLogic.getSchedule(scheduleId);
        if (currentSchedule == null) {
            currentSchedule = scheduleLogic.getNowSchedule();
        }
        if (currentSchedule.playList.displayTelop) {
            telopView.setVisibility(View.VISIBLE);
            telopLayout.setVisibility(View.VISIBLE);
            this.telopView.runPlaylistTelop(currentSchedule.playList.telopSpeed, currentSchedule.playList.playlistId);
        } else {
            telopView.setVisibility(View.GONE);
            telopLayout.setVisibility(View.GONE);
        }

        if (currentSchedule.playList.displayWeatherForecast) {
            weatherLayout.setVisibility(View.VISIBLE);
        } else {
            weatherLayout.setVisibility(View.GONE);
        }

        // Runs after the playlist-level visibility is set, because setInformationForWeatherLayout
        // hides the layout again when no weather data is available.
        initWeatherLayout();

        readingLogLogic = AbstractLogic.getLogic(ContentReadingLogLogic.class);

        signageSyncHelper = SignageSyncHelper.getInstance();

        // refreshPlayList reads the database, extracts content and loads bitmaps, so it is kept
        // off the constructing thread; it reaches prepareContent and starts the page timer.
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // スケジュールをプレイリストにセットする
                refreshPlayList(currentSchedule);
            }
        });
    }

    /**
     * Needs activity to be set, since it reads activity resources and forwards touches to the
     * activity; called from initForActivity.
     */
    private void initWebView() {

        // When the link-content cache feature is on, the web cache directory is emptied on each
        // init and load completion or errors are routed back into the slideshow.
        if (activity.getResources().getBoolean(R.bool.enable_linkcontent_cache)) {

            FileUtil.deleteChilds(ABVEnvironment.getInstance().getWebCacheDirectory());
            contentWebView.clearExpiredValue();

            ABVDataCache dataCache = ABVDataCache.getInstance();
            if (dataCache.serviceOption.isDisableAndroidCache()) {
                Logger.d(TAG, "isDisableAndroidCache = true");
                contentWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            }

            contentWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Completion of the about:blank load used to clear the view is ignored inside
                    // checkAboutBlankUrl, so only real pages mark the content ready.
                    checkAboutBlankUrl(url, LINK_VIEW_TYPE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Logger.w(TAG, "[onReceivedError]:" + failingUrl);
                    // A failed page load hides the web views and advances to the next content
                    // after 100 ms.
                    handleUIThreadSkipWebView(100L);
                }
            });
        }

        //activity::onTouchEvent()を使って、WebViewのタッチイベントも拾う
        contentWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets the WebView still handle the touch after the activity has
                // seen it.
                activity.onTouchEvent(motionEvent);
                return false;
            }
        });
    }


    /**
     * 天気情報用のレイアウトの向きを変える
     */
    private void setOrientationForWeatherLayout() {
        // Landscape stacks the forecast days in a full-height column; portrait lays them out in a
        // full-width row.
        Configuration configuration = getConfig();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            weatherLayout.setOrientation(LinearLayout.VERTICAL);
            weatherLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            weatherLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            weatherLayout.setOrientation(LinearLayout.HORIZONTAL);
            weatherLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            weatherLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    private Configuration getConfig() {
        return mApp.getResources().getConfiguration();
    }


    /**
     * 天気情報用のレイアウトにコンテンツの情報をセット
     */

    private void setInformationForWeatherLayout() {
        // An empty or missing forecast hides the layout and sets canNotGetWeatherInfor so later
        // contents retry the fetch.
        List<WeatherInforJSON.WeatherInforDto> weatherInforDtoList = scheduleLogic.getWeatherInforList();
        if (weatherInforDtoList == null || weatherInforDtoList.isEmpty()) {
            weatherLayout.setVisibility(View.GONE);
            canNotGetWeatherInfor = true;
            return;
        }
        canNotGetWeatherInfor = false;
        List<RelativeLayout> views = new ArrayList<>();
        views.add((RelativeLayout) weatherLayout.findViewById(R.id.dispOrder1));
        views.add((RelativeLayout) weatherLayout.findViewById(R.id.dispOrder2));
        views.add((RelativeLayout) weatherLayout.findViewById(R.id.dispOrder3));
        views.add((RelativeLayout) weatherLayout.findViewById(R.id.dispOrder4));
        views.add((RelativeLayout) weatherLayout.findViewById(R.id.dispOrder5));
        views.add((RelativeLayout) weatherLayout.findViewById(R.id.dispOrder6));
        views.add((RelativeLayout) weatherLayout.findViewById(R.id.dispOrder7));

        // Fills seven fixed slots from the first seven list entries, so the list is expected to
        // hold at least seven forecasts.
        for (int i = 0; i < views.size(); i++) {
            RelativeLayout view = views.get(i);
            Configuration configuration = getConfig();
            DisplayMetrics dm = mApp.getResources().getDisplayMetrics();
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Each slot takes a seventh of the screen's short side along the stacking
                // direction; for example a 1080-pixel-high landscape screen gives slots 154 pixels
                // tall by integer division.
                width = dm.heightPixels / 7;


            } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                height = dm.widthPixels / 7;
            }

            view.getLayoutParams().width = width;
            view.getLayoutParams().height = height;

            TextView textViewDate = (TextView) view.findViewById(R.id.dateId);
            ImageView dispirtWeatherIcon = (ImageView) view.findViewById(R.id.weatherIconId);
            TextView dispritTempMax = (TextView) view.findViewById(R.id.tempMaxId);
            TextView dispirtTempMin = (TextView) view.findViewById(R.id.tempMinId);

            WeatherInforJSON.WeatherInforDto weatherInforDto = weatherInforDtoList.get(i);

            textViewDate.setText(weatherInforDto.getDispDate());

            // A max of 25 and min of 18 show as "25°/" and " 18°"; missing values show as "-/" and
            // "-".
            String tempMax = "-/";
            String tempMin = "-";
            if (weatherInforDto.getTempMax() != null) {
                tempMax = weatherInforDto.getTempMax() + "°/";
            }
            dispritTempMax.setText(tempMax);
            if (weatherInforDto.getTempMin() != null) {
                tempMin = " " + weatherInforDto.getTempMin() + "°";
            }
            dispirtTempMin.setText(tempMin);
            // Icon data comes back from the schedule logic as raw bytes and is decoded here into a
            // bitmap for the slot.
            byte[] imageData = scheduleLogic.getDecodedImage(weatherInforDto.getWeatherLargeIcon());
            Bitmap weatherIcon = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            dispirtWeatherIcon.setImageBitmap(weatherIcon);
        }
    }

    private void initWeatherLayout() {
        setOrientationForWeatherLayout();
        setInformationForWeatherLayout();
    }

    /**
     * Attaches the activity, which switches runOnUiThread from mHandler to the activity and
     * enables the ready-screen request; it also forces isExtMonitor to false.
     */
    public void initForActivity(ABVSignageActivity activity, KioskLocker kioskLocker) {
        this.activity = activity;
        isExtMonitor = false;
        this.kioskLocker = kioskLocker;
        initWebView();
        initXWalkWebView();
    }

    public View getRootLayout() {
        return this.rootLayout;
    }

    @Override
    public void startPlayListWithSchedule(ScheduleDto scheduleDto) {
        Logger.v(TAG, "[startPlayListWithSchedule]:start");

        // While content is being refreshed the comparison is skipped entirely; the next schedule
        // check repeats it.
        if (ContentRefresher.getInstance().isRefreshing()) {
            return;
        }

        // Stored in a field so showTelopOfContent restarts the playlist telop for the new
        // playlist.
        isPlayListChanged = isChangedPlayList(scheduleDto);
        if (isPlayListChanged) {
            Logger.i(TAG, "[startPlayListWithSchedule]:restart:scheduleId=" + scheduleDto.scheduleId);

            //  プレイリストの切り替え時にコンテンツが存在するか確認する
            if (scheduleLogic.canStartSchedule(scheduleDto)) {
                currentSchedule = scheduleDto;
                refreshPlayList(currentSchedule);
            } else {
                Logger.w(TAG, "No startable content");
                readyToSignageMode();
            }
        }
    }

    /**
     * XWalkView 初期化
     */
    private void initXWalkWebView() {
        // Loading errors skip to the next content; finished loads mark the content ready, and
        // abook-scheme URLs are handled here as commands instead of navigation.
        contentXWalkWebView.setResourceClient(new XWalkResourceClient(contentXWalkWebView) {
            @Override
            public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {

                handleUIThreadSkipWebView(100L);
                Logger.e(TAG, "onReceivedError errorCode=%s, description=%s, failingUrl=%s", errorCode, description, failingUrl);
            }

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                checkAboutBlankUrl(url, XWALK_VIEW_TYPE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                Logger.d(TAG, "shouldOverrideUrlLoading: %s", url);
                // The URL gets a leading slash so Uri.parse treats the command as a path with a
                // query, letting the startsWith checks and getQueryParameterNames work on it.
                if (url.startsWith("abook")) {
                    String action = "/" + url;
                    Uri actionUri = Uri.parse(action);

                    if (action.startsWith("/abookmovepage") || action.startsWith("/abookdetaillog")) {
                        Map<String, String> param = new HashMap<>();
                        for (String parameterName : actionUri.getQueryParameterNames()) {
                            param.put(parameterName, actionUri.getQueryParameter(parameterName));
                        }
                        param.put("uri", action); //actionに合わせる

                        // Passes panorama page moves and detail logs to PanoViewHelper with the
                        // current reading-log state; the callback writes back whichever of
                        // lastPageNo, lastPageStartDate and readingLogId it returns.
                        String ret = PanoViewHelper.getInstance().doParameter(param, mApp, currentContentDto.contentId,
                                mLastPageNo, mReadingLogId, mLastPageStartDate, 2, new Callback() {
                            @Override
                            public Object callback(Object param) {
                                Map<String, Object> ret = (Map<String, Object>) param;
                                if (ret.containsKey("lastPageNo")) {
                                    mLastPageNo = (Integer) ret.get("lastPageNo");
                                }
                                if (ret.containsKey("lastPageStartDate")) {
                                    mLastPageStartDate = (Date) ret.get("lastPageStartDate");
                                }
                                if (ret.containsKey("readingLogId")) {
                                    mReadingLogId = (Integer) ret.get("readingLogId");
                                }
                                return null;
                            }
                        });
                        if (ret != null && !ret.startsWith("OK")) {
                            Logger.w(TAG, "PanoViewHelper doParameter is failed ret=%s", ret);
                        }
                    } else if (action.startsWith("/abooknextcontent")) {
                        // The panorama content itself asks to move on: loading stops, the play
                        // flag is cleared and the next playlist entry is prepared directly.
                        contentXWalkWebView.stopLoading();
                        contentXWalkWebView.setPlayFlg(false);
                        prepareContent(currentContentIndex + 1);
                    } else if (action.startsWith("/abookopengetitsshare")) {
                        Map<String, String> param = new HashMap<String, String>();
                        for (String parameterName : actionUri.getQueryParameterNames()) {
                            param.put(parameterName, actionUri.getQueryParameter(parameterName));
                        }
                        String sharUrl = null;
                        if (param.containsKey("shareUrl")) {
                            sharUrl = param.get("shareUrl");
                        }

                        // Only one share dialog is shown at a time; a second request while it is
                        // open is swallowed.
                        if (beaconDialog != null && beaconDialog.isShowing()) {
                            Logger.v("SlideShowView", "Already Open Beacon Dialog");
                            return true;
                        }

                        beaconDialog = activity.showBeaconForXWalkView(currentContentDto.contentId, sharUrl, -1L, false, contentXWalkWebView);
                        if (beaconDialog == null) {
                            Logger.v("SlideShowView", "beaconDialog is null");
                            return true;
                        }
                        beaconDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                beaconDialog.dismiss();
                                activity.javaScriptSignageCmd("closegetitsshare", contentXWalkWebView);
                                stopBeaconDialogTimer();
                            }
                        });
                        // Arms the timer that closes the dialog automatically after ten minutes
                        // (10 × 60 × 1000 = 600000 ms) if nobody cancels it.
                        startBeaconDialogTimer();
                    }
                }
                // Every URL is reported as handled, so the XWalkView never navigates away by
                // itself.
                return true;
            }
        });
        //activity::onTouchEvent()を使って、WebViewのタッチイベントも拾う
        contentXWalkWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                activity.onTouchEvent(motionEvent);
                // Each finger lift restarts the panorama monitoring timer, so a panorama that is
                // being interacted with is not cut off.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                    startPanoMonitoringTimer();
                }
                return false;
            }
        });
    }

    @Override
    public void stopPlayList() {
        readyToSignageMode();
    }

    /**
     * サイネージの待機画面に遷移を促す
     */
    private void readyToSignageMode() {
        // Only an activity-backed, non-external instance can switch to the ready screen; elsewhere
        // the request is dropped.
        if (!isExtMonitor && activity != null) {
            activity.readyToSignageMode();
        }
    }

    /**
     * シングルタップの処理を行う
     */
    public void onSingleTap() {
        // Panorama content handles touches itself and is never interrupted for interactive
        // content.
        if (currentContentDto.contentType.equals("panoImage") ||
                currentContentDto.contentType.equals("panoMovie")) {
            return;
        }
        if (!mEnableSingleTap) {
            return;
        }

        if (!isExtMonitor) {
            activity.showProgressPopup();
        }

        // If interactive content opened, playback is torn down, the application timers stop, the
        // kiosk is unlocked and onResume later restores all of this through isFromInteractiveView.
        boolean interactived = interactiveHelper.showInteractiveContent(currentContentDto, currentPageNumber);
        if(!isExtMonitor) {
            if (interactived) {
                finishPocess();
                isReadyNextContent = false;
                mEnableSingleTap = false;
                mApp.stopScheduleCheckTimer();
                mApp.stopUpdateNewContentTimer();
                isFromInteractiveView = true;
                if (kioskLocker != null) {
                    kioskLocker.unlock();
                }
                //  サイズ情報の永続化
                PreferenceHelper.getInstance().setDisplaySizeForSignage(mDisplaySize);
            }
            activity.closeProgressPopup();
        }
    }

    //プレイリストが切り替わっているかチェックする
    private boolean isChangedPlayList(ScheduleDto newSchedule) {
        // A missing schedule on either side counts as a change, so a first schedule always
        // triggers a rebuild.
        if (null == currentSchedule || null == newSchedule) {
            return true;
        }

        if (currentSchedule.scheduleId != newSchedule.scheduleId) {
            return true;
        }

        if (currentSchedule.playList.updateDate.compareTo(newSchedule.playList.updateDate) != 0) {
            return true;
        }

        // A sub-playlist that appears, disappears or has a different update date also counts as a
        // change.
        if (currentSchedule.subPlayList != null) {
            if (newSchedule.subPlayList == null) {
                return true;
            }

            if (currentSchedule.subPlayList.updateDate.compareTo(newSchedule.subPlayList.updateDate) != 0) {
                return true;
            }
        } else if (newSchedule.subPlayList != null) {
            return true;
        }

        return false;
    }

    /**
     * Resumes the reading log, restores state after interactive content, restarts the progress
     * checker and re-enables single tap after 500 ms.
     */
    public void onResume() {
        Logger.i(TAG, "[onResume]");

        //  閲覧ログの再開
        if (currentContentDto != null) {
            readingLogLogic.startContentReadLog(currentContentDto.contentId, 2);
        }

        if (isFromInteractiveView) {
            isFromInteractiveView = false;

            mApp.startScheduleCheckTimer();
            mApp.startUpdateNewContentTimer();
            if (kioskLocker != null && activity != null) {
                kioskLocker.lock(activity);
            }
            // A movie that was on screen simply continues; other content restarts the page timer
            // at the page that was showing.
            if (contentVideoView.getVisibility() == View.VISIBLE) {
                contentVideoView.start();
            } else {
                /**
                 * 再生を開始するとき一旦currentPageNoをインクリメントしてしまう。
                 * インタラクティブから戻った場合一回分戻す必要がある。
                 */
                previousPageNumber = currentPageNumber;
                // showNextSlideProcess increments the page after showing it, so stepping back one
                // redisplays the same page; previousPageNumber is set first so the stall check
                // does not see an unchanged index and page.
                currentPageNumber -= 1;
                startSchedule();
            }
        }

        interactiveHelper.setSingleTapping(false);
        startProgressChecker();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //  インタラクティブ連続再生の誤作動防止対策
                mEnableSingleTap = true;
            }
        }, 500);
    }

    /**
     * Pauses rather than releases media so onResume and addActionInfo can continue from the saved
     * BGM position.
     */
    public void onStop() {
        Logger.i(TAG, "[onStop]");
        stopProgressChecker();

        if (embededVideoView != null) {
            embededVideoView.pause();
        }

        pauseBGMPlayer();

        if (currentContentDto != null) {
            readingLogLogic.pauseContentReadLog(currentContentDto.contentId, 2);
        }
        interactiveHelper.setSingleTapping(false);
        Logger.i(TAG, "[onStop end]");
    }

    /**
     * 終了処理
     */
    public void finish() {
        // Stops the progress checker and page timer before tearing down players and views, so no
        // tick runs against released objects.
        Logger.d(TAG, "finish");
        stopProgressChecker();
        stopSchedule();
        finishPocess();
        finishXWalkView();
        stopBeaconDialogTimer();
        stopPanoMonitoringTimer();
        Logger.i(TAG, "[finish]");
    }

    /**
     * 終了時および、再生するコンテンツが変わったときに必要なクリーンナップ処理
     */
    private void finishPocess() {
        // The timer reference is captured under the lock and cancelled on a background thread; the
        // field is cleared only if it still holds that timer, so a timer created meanwhile by
        // startSchedule survives.
        final ABookTimer timerToCancel;
        synchronized (pageShowTimerLock) {
            timerToCancel = pageShowTimer;
        }
        CommonExecutor.execute(new Runnable() {

            @Override
            public void run() {
                synchronized (pageShowTimerLock) {
                    if (timerToCancel != null) {
                        timerToCancel.cancel();
                        if (pageShowTimer == timerToCancel) {
                            pageShowTimer=null;
                        }
                    }
                }
            }
        });

        // Releases media players and stops videos before the bitmaps are recycled on the UI
        // thread.
        removePlayer();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pageImage != null) {
                    releaseBitmap(pageImage);
                }
                if (background != null) {
                    releaseBitmap(background);
                }
            }
        });
    }

    /**
     * スケジュールからコンテンツプレイリストの生成
     *
     * @param schedule
     */
    private void refreshPlayList(ScheduleDto schedule) {

        // An unstartable schedule sends the screen to the ready state without touching the current
        // playlist.
        if (schedule == null || scheduleLogic.canStartSchedule(schedule) == false) {
            Logger.w(TAG, "Schedule is null or no startable content");
            readyToSignageMode();
            return;
        }
        allPlayDetailDtoList = scheduleLogic.getAllPlaylistDetail(schedule);

        finishPocess();
        this.setBackground();

        // Cleared again by whichever content first reaches the screen; if prepareContent wraps
        // past the end while it is still true, nothing in the list could play.
        allPlayFailed = true;

        prepareContent(0);
    }

    private void showTelopOfContent(PlaylistDetailDto detailDto) {
        // Status 0 follows the playlist setting, 1 hides the telop and 2 runs this entry's own
        // telop; other values leave visibility as it is.
        if (detailDto.displayTelopStatus == 0) {
            if (currentSchedule.playList.displayTelop) {
                telopLayout.setVisibility(View.VISIBLE);
                telopView.setVisibility(View.VISIBLE);

                // The playlist telop is restarted only after a per-content telop replaced it or
                // the playlist changed, so consecutive entries using the playlist telop do not
                // restart it.
                if (isContentTelopDisplay || isPlayListChanged) {
                    telopView.runPlaylistTelop(currentSchedule.playList.telopSpeed, currentSchedule.playList.playlistId);
                    isContentTelopDisplay = false;
                    isPlayListChanged = false;
                }
            } else {
                telopLayout.setVisibility(View.GONE);
                telopView.setVisibility(View.GONE);
            }
        } else if (detailDto.displayTelopStatus == 1) {
            telopLayout.setVisibility(View.GONE);
            telopView.setVisibility(View.GONE);
        } else if (detailDto.displayTelopStatus == 2) {
            telopLayout.setVisibility(View.VISIBLE);
            telopView.setVisibility(View.VISIBLE);
            isContentTelopDisplay = true;
            telopView.runPlaylistDetailTelop(detailDto.telopSpeed, detailDto.playlistId, detailDto.listOrder);
        }
    }

    private void showWeatherForeCastOfContent(PlaylistDetailDto detailDto) {
        // Status 0 follows the playlist setting, 1 hides and 2 shows, except that the layout stays
        // hidden while no weather data is available.
        if (canNotGetWeatherInfor) {
            setInformationForWeatherLayout();
        }
        if (detailDto.weatherForecastStatus == 0) {
            if (currentSchedule.playList.displayWeatherForecast && !canNotGetWeatherInfor) {
                weatherLayout.setVisibility(View.VISIBLE);
            } else {
                weatherLayout.setVisibility(View.GONE);
            }
        } else if (detailDto.weatherForecastStatus == 1) {
            weatherLayout.setVisibility(View.GONE);
        } else if (detailDto.weatherForecastStatus == 2 && !canNotGetWeatherInfor) {
            weatherLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Synchronized with showNextSlide so a timer tick and a completion or error callback cannot
     * prepare two contents at once; invalid or broken entries recurse to the next index until one
     * is playable or the list wraps with nothing shown.
     */
    private synchronized void prepareContent(final int currentContentIndex) {

        // An embedded video still on its first run blocks the switch; the request is remembered
        // and completionEmbedVideo restarts the timer when the video ends.
        if (isPlayingEmbededVideo()) {
            return;
        }

        Logger.d(TAG, "[prepareContent] called. index=" + currentContentIndex);
        this.currentContentIndex = currentContentIndex;

        removePlayer();

        isReadyNextContent = false;

        //  パノラマ監視タイマーを停止しておく
        stopPanoMonitoringTimer();

        //  プレイリストの切り替え時にコンテンツが存在するか確認する
        if (scheduleLogic.canStartSchedule(currentSchedule) == false) {
            Logger.w(TAG, "No startable content");
            readyToSignageMode();
            return;
        }

        // Wrapping example: with three entries, index 3 becomes 0; if none of the three ever
        // displayed since refreshPlayList, the slideshow goes to the ready screen instead of
        // looping forever.
        if (this.currentContentIndex >= allPlayDetailDtoList.size()) {
            this.currentContentIndex = 0;
            if (allPlayFailed) {
                Logger.w(TAG, "No contents can be played. Move to Ready screen.");
                readyToSignageMode();
                return;
            }
        }

        PlaylistDetailDto detailDto = allPlayDetailDtoList.get(this.currentContentIndex);
        ContentDto contentDto = contentDao.getContent(detailDto.contentId);
        // An entry that is not valid signage content loses its cache directory, if any, and is
        // skipped.
        if (scheduleLogic.isValidSignageContent(contentDto) == false) {

            if (contentDto != null) {
                Logger.w(TAG, "[prepareContent] not downloaded or ExistCacheFile, contentId=" + detailDto.contentId + ", isLinkType=" + contentDto.isLinkType());

                //  リンクファイルとパノラマコンテンツのキャッシュを削除し、次のコンテンツ実行へ
                String contentCacheDirPath = ABVEnvironment.getInstance().getContentCacheDirectoryPath(detailDto.contentId);
                if (FileUtil.exists(contentCacheDirPath)) {
                    FileUtil.delete(contentCacheDirPath);
                }

            }
            prepareContent(this.currentContentIndex + 1);
            return;
        }

        // インタラクティブ情報取得
        interactiveHelper.setInteractiveList(detailDto.interactiveInfoList);

        // コンテンツ閲覧ログの記録
        if (currentContentDto != null) {
            readingLogLogic.pauseContentReadLog(currentContentDto.contentId, 2);
        }

        // The previous content's reading log is paused before the new content's log starts, and
        // the returned id is kept for panorama logging.
        currentContentDto = contentDto;
        mReadingLogId = readingLogLogic.startContentReadLog(contentDto.contentId, 2);

        try {
            // Extracts the content package into its cache directory if needed and returns that
            // directory, which all later file paths are built from.
            contentFilePath = ContentFileExtractor.getInstance()
                    .getContentCacheDirWithExtract(contentDto.contentId);
            // コンテンツ解凍完了

            long contentId = (ABVEnvironment.getInstance().isReader) ?
                    ContentLogic.getCmsContentId(contentDto.contentId) : contentDto.contentId;
            // In reader builds the content id is mapped to the CMS id before looking up its JSON
            // description.
            contentJSON = contentLogic.getContentInfoJson(contentFilePath, contentId);
            if (contentJSON == null) {
                throw new IOException("PageInfoJSON is null.");
            }

            // PDF content also needs page geometry from pageInfo.json and a renderer for the PDF
            // file itself.
            if (contentJSON.isPdf()) {
                pageInfoJSON = new PageInfoJSON(FileUtil.readTextFile(contentFilePath + "/pageInfo.json"));

                String pdfPath = ContentFileExtractor.getInstance().getPdfPath(contentDto.contentId);
                if (pdfPath == null) {
                    throw new IOException("pdfPath is not found.");
                }

                if (pdfImageProvider != null) {
                    pdfImageProvider.destory();
                }
                pdfImageProvider = new PdfImageProvider(mApp, pdfPath);
            }
        } catch (IOException e) {
            Logger.e(TAG, "[prepareContent] content has an error:", e);

            //  コンテンツが存在しない場合は単にスキップではなく削除してしまう
            Logger.i(TAG, "[prepareContent] delete content.index[%s],  contractContentId=%s contentName=%s", this.currentContentIndex, contentDto.contractContentId, contentDto.contentName);
            // Content that fails to load is deleted, not just skipped, and the next entry is
            // tried.
            contentLogic.deleteContent(contentDto, true);

            prepareContent(this.currentContentIndex + 1);
            return;
        }

        Logger.d(TAG, "[prepareContent]:index[" + this.currentContentIndex + "], contractContentId:" + contentDto.contractContentId
                + ", contentName:" + contentDto.contentName);

        // Counted by readyToPlayCount; the stall check in showNextSlideProcess only skips ahead
        // when more than one entry has reached this point.
        detailDto.readyToPlay = true;

        currentPageNumber = 0;

        // Starting the schedule fires the first tick immediately, so the new content shows at once
        // and then advances every stay seconds.
        intervalSecond = detailDto.stay;
        startSchedule();
    }

    //コンテンツ単位の表示テロップと表示天気予報をタイマーから呼び出す
    private void showTelopAndWeatherInfo() {
        // Reads the entry on the calling thread and applies the telop and weather settings on the
        // UI thread.
        final PlaylistDetailDto detailDto = allPlayDetailDtoList.get(currentContentIndex);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTelopOfContent(detailDto);
                showWeatherForeCastOfContent(detailDto);
            }
        });
    }

    /**
     * Returns true only while an embedded video plays its first run, marking that the timer wanted
     * to advance; otherwise any embedded video is removed on the UI thread so the next page starts
     * clean.
     */
    private boolean isPlayingEmbededVideo() {
        if (embededVideoView == null) {
            return false;
        }

        // 再生状態のチェック
        if (isPlaying(embededVideoView) && !isLoopedMovie) {
            isRequestToNextPage = true;
            return true;
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeEmbeddedVideoView();
                }
            });
            return false;
        }
    }

    /**
     * Releases both BGM players and nulls their fields, removes the embedded video and stops and
     * hides the content video.
     */
    private void removePlayer() {

        removeMediaPlayer(contentBGMPlayer);
        contentBGMPlayer = null;
        removeMediaPlayer(pageBGMPlayer);
        pageBGMPlayer = null;

        removeEmbeddedVideoView();

        if (contentVideoView != null) {
            if (isPlaying(contentVideoView)) {
                contentVideoView.stopPlayback();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        contentVideoView.setVisibility(View.GONE);
                    } catch (IllegalStateException ex) {
                        //  無視
                    }
                }
            });
        }
    }

    /**
     * Replaces any running page timer with one whose first tick is immediate and whose period is
     * intervalSecond × 1000 ms; for example a stay of 10 gives a tick every 10000 ms.
     */
    private void startSchedule() {
        synchronized (pageShowTimerLock) {
            if (pageShowTimer != null) {
                pageShowTimer.cancel();
                pageShowTimer = null;
            }
            Logger.i(TAG, "[startSchedule]:TimerTask");
            pageShowTimer = new ABookTimer();
            pageShowTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Exceptions are caught inside the task so one failing tick does not end the
                    // timer.
                    try {
                        Logger.d(TAG, "[startSchedule][run]: showNextSlide");
                        showNextSlide();
                        if (Logger.isDebugEnabled()) {
                            Logger.d(TAG, ContentDownloader.getInstance().getDownloadMapForDebug());
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "[pageShowTimer]showNextSlide failed.", e);
                    }
                }
            }, 0, intervalSecond * 1000L);
        }
    }

    private void stopSchedule() {
        synchronized (pageShowTimerLock) {
            if (pageShowTimer != null) {
                Logger.i(TAG, "[stopSchedule]");
                pageShowTimer.cancel();
                pageShowTimer = null;
            }
        }
    }


    /**
     * Each tick resets the stall counter, then waits while a movie or panorama is playing, moves
     * to the next entry when the current one is finished, or shows the next page.
     */
    private synchronized void showNextSlide() {
        //   コンテンツの再生を行う。
        resetCheckScheduleCount();
        if (isPlaying(contentVideoView)) {
            return;
        } else if (contentXWalkWebView.isPlaying()) {
            return;
        } else if (isReadyNextContent) {
            this.prepareContent(currentContentIndex + 1);
        } else {
            showNextSlideProcess();
        }
    }

    /**
     * Shows one slide of the current content according to its type and sets isReadyNextContent
     * when that content has nothing more to show.
     */
    private synchronized void showNextSlideProcess() {
        Logger.d(TAG, "[showNextSlideProcess]: called");

        // In admin mode the page timer is stopped and nothing is shown; otherwise the
        // application's timers are restarted if they stopped.
        if (mApp.getABVUIDataCache().isAdminMode()) {
            stopSchedule();
            return;
        } else {
            mApp.checkAndRestartUpdateNewContentTimer();
            mApp.checkAndRestartScheduleCheckTimer();
        }

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewUtil.configureFullScreen(activity.findViewById(android.R.id.content));
                }
            });
        }

        if (isPlayingEmbededVideo()) {
            return;
        }

        if (isPlaying(pageBGMPlayer)) {
            removeMediaPlayer(pageBGMPlayer);
            pageBGMPlayer = null;
        }

        // If the index and page did not change since the last tick and more than one entry has
        // played, the current content is assumed stuck and the next one is prepared.
        if (readyToPlayCount() > 1 && (currentContentIndex == previousContentIndex &&
                currentPageNumber == previousPageNumber)) {

            Logger.w(TAG, "content or page does not change. play next content. (Maybe Movie Contents not called onComplete.)");
            if ("movie".equals(contentJSON.getContentType())) {
                resetVideoView();
            }
            prepareContent(currentContentIndex + 1);
            return;
        }

        Logger.i(TAG, "[showNextSlideProcess]: contractContentId=%s contentName=%s Page=%s", currentContentDto.contractContentId, currentContentDto.contentName, currentPageNumber);

        // Sends the current playlist, index and page to the sync peers and interactive-ready
        // screen before the slide changes.
        doInteractiveReady(true);

        // Remember
        previousContentIndex = currentContentIndex;
        previousPageNumber = currentPageNumber;

        // Both flags restart for the new slide so an embedded video on it gets a fresh first run.
        isLoopedMovie = false;
        isRequestToNextPage = false;

        final String contentType = contentJSON.getContentType();
        Logger.d(TAG, "[showNextSlideProcess]:contentType:" + contentType);

        if (Logger.isVerboseEnabled()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CharSequence text = "ContentName is " + currentContentDto.contentName + ", ID=" + currentContentDto.contentId;
                    Logger.d(TAG, "[showNextSlideProcess]:" + text.toString());
                    ABVToastUtil.showMakeText(activity, text, Toast.LENGTH_SHORT);
                }
            });
        }

        if (contentType.equals("movie")) {

            final String videoFile = contentFilePath + "/" + contentJSON.getFileName();

            // When rendering actually begins, the start-frame image is replaced by the end-frame
            // thumbnail, and telop and weather are updated on every info event.
            contentVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer preparedPlayer) {
                    preparedPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            Logger.v(TAG, "contentVideoView.onInfo, what = " + what);
                            showTelopAndWeatherInfo();

                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                setImageBitmap(pageImage, getCustomThumbnail(videoFile, mp.getDuration(), mp));
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                }
            });
            // A finished movie shows the image view again, hides both web views and prepares the
            // next entry on a background thread.
            contentVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Logger.i(TAG, "contentVideoView.onCompletion: contractContentId=%s contentName=%s", currentContentDto.contractContentId, currentContentDto.contentName);
                    allPlayFailed = false;
                    pageImage.setVisibility(View.VISIBLE);
                    pageImage.bringToFront();
                    invisibleLinkContent();
                    invisiblePanoContent();
                    CommonExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            prepareContent(currentContentIndex + 1);
                        }
                    });
                }
            });
            // Returning true stops the default error dialog; the next entry is prepared on a
            // background thread.
            contentVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.e(TAG, "contentVideoView.onError: %s what=%s extra=%s", contentJSON.getFileName(), what, extra);
                    CommonExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            //次のコンテンツの準備は別スレッドで行う
                            prepareContent(currentContentIndex + 1);
                        }
                    });
                    return true;
                }
            });
            // The start thumbnail is animated in first; the video starts only when the animation
            // ends in CommonEndAnimatorListener.
            final Bitmap thumbnail = getCustomThumbnail(videoFile, 0, null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        contentVideoView.setVideoPath(videoFile);
                        invisibleLinkContent();
                        invisiblePanoContent();
                        doAnimation(thumbnail);
                        contentVideoView.setVisibility(View.VISIBLE);

                        showAlertButton();
                    } catch (Exception e) {
                        Logger.e(TAG, "[showNextSlideProcess]:play movie error.", e);
                    }
                }
            });

        } else if (contentType.equals("pdf")) {

            showTelopAndWeatherInfo();
            // A page without geometry ends the content: the next tick moves to the following
            // entry.
            PageInfoJSON.PageInfoJSONData pageDataJSON = pageInfoJSON.getPageData(currentPageNumber);
            if (pageDataJSON == null) {
                Logger.w(TAG, "[showNextSlideProcess]:pageDataJSON is null. page number=%s", currentPageNumber);
                isReadyNextContent = true;
                return;
            }

            // Fits the page inside the display keeping its aspect ratio; for example an 800×600
            // page on a 1920×1080 display gives min(2.4, 1.8) = 1.8, so the page draws at
            // 1440×1080.
            authoringScale = Math.min((float) mDisplaySize.width / (float) pageDataJSON.pageWidth,
                    (float) mDisplaySize.height / (float) pageDataJSON.pageHeight);

            Logger.d(TAG, "displaySize=w:" + mDisplaySize.width + ", h:" + mDisplaySize.height + ", authoringScale=" + authoringScale);

            setPageMargin(new Size( (int)(pageDataJSON.pageWidth * authoringScale), (int)(pageDataJSON.pageHeight * authoringScale)));

            final int page = currentPageNumber;

            // Blocks up to ten seconds for the render; a null result skips drawing this page but
            // the page counter still advances.
            final Bitmap pageBitmap = getPdfImage(page);

            if (pageBitmap != null) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            addActionInfo(page);
                            allPlayFailed = false;
                            invisibleLinkContent();
                            invisiblePanoContent();
                            pageImage.setVisibility(View.VISIBLE);
                            doAnimation(pageBitmap);

                            showAlertButton();
                        } catch (Exception e) {
                            Logger.e(TAG, "[showNextSlideProcess]:play pdf error. page=" + page, e);
                        }
                    }
                });
            }

            // The page advances even when rendering failed; with allPageNum 3, showing page 2
            // makes currentPageNumber 3, which exceeds 2, so the next tick prepares the next
            // entry.
            currentPageNumber++;
            isReadyNextContent = currentPageNumber > currentContentDto.allPageNum -1;

        } else if (contentType.equals("image")) {
            // An image is a single slide: it is drawn on the UI thread and the content is marked
            // finished immediately.
            showTelopAndWeatherInfo();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        allPlayFailed = false;
                        Bitmap bitmap = BitmapUtil.getBitmap(contentFilePath + "/" + contentJSON.getFileName(), Bitmap.Config.ARGB_8888);
                        invisibleLinkContent();
                        invisiblePanoContent();
                        pageImage.setVisibility(View.VISIBLE);
                        doAnimation(bitmap);

                        showAlertButton();
                    } catch (Exception e) {
                        Logger.e(TAG, "[showNextSlideProcess]:play image error.", e);
                    }
                }
            });
            //  連続処理
            isReadyNextContent = true;

        } else if (contentType.equals("url")) {

            // With no network the link content is skipped after 100 ms.
            final NetworkAdapter na = NetworkAdapter.getInstance();
            if (na.isNetworkConnected() == false) {
                Logger.d(TAG, "na.isNetworkConnected() = false");
                handleUIThreadSkipWebView(100L);
                return;
            }

            // Stays false until checkAboutBlankUrl sees the real page finish, so the timer keeps
            // the link content on screen while it loads.
            isReadyNextContent = false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String linkContentUrl = contentJSON.getFileName();
                    allPlayFailed = false;
                    Logger.d(TAG, "linkContentUrl = " + linkContentUrl);


                    ABVDataCache dataCache = ABVDataCache.getInstance();
                    // With the Android cache disabled the live URL is loaded after a status check
                    // on a background thread; otherwise a locally cached copy is loaded.
                    if (dataCache.serviceOption.isDisableAndroidCache()) {
                        Logger.d(TAG, "isDisableAndroidCache = true");

                        CommonExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                        try {
                            HttpResponse res = contentLogic.getHttpResponseCode(linkContentUrl, null, 5000);

                            if (res == null) {
                                handleUIThreadSkipWebView(100L);
                                return;
                            }

                            Logger.d(TAG, "httpResponseCode : " + res.httpResponseCode);

                            // A null response, status 0 or any status of 400 or more skips the
                            // content; for example a 404 advances after 100 ms.
                            if (res.httpResponseCode >= 400 || res.httpResponseCode == 0) {
                                handleUIThreadSkipWebView(100L);
                                return;
                            }
                            handleUIThreadLoadUrl(linkContentUrl, LINK_VIEW_TYPE);
                        } catch (Exception e) {
                            Logger.d(TAG, "[showNextSlideProcess]: " + e.getMessage());
                        }
                        }
                        });
                    } else {
                        Logger.d(TAG, "isDisableAndroidCache = false");

                        final StringBuffer result = new StringBuffer();
                        // The callback receives the cache directory; when it is null, the expected
                        // cache path is checked and the content is skipped if no cached file
                        // exists.
                        contentWebView.loadLocalHTML(linkContentUrl, result, new Callback() {
                            @Override
                            public synchronized Object callback(Object param) {
                                result.append("done");

                                String cacheDirPath = (String) param;
                                if (null == cacheDirPath) {
                                    cacheDirPath = contentWebView.getLocalCachePath(linkContentUrl);
                                    String cachePath = cacheDirPath + "/" + FileUtil.getFileName(linkContentUrl);
                                    if (!FileUtil.exists(cachePath)) {
                                        Logger.i(TAG, "[showNextSlideProcess]:No Cache.Skip Link Content:" + linkContentUrl);
                                        handleUIThreadSkipWebView(100L);
                                        return null;
                                    }
                                }

                                handleUIThreadLoadUrl("file://" + cacheDirPath + "/" + FileUtil.getFileName(linkContentUrl), LINK_VIEW_TYPE);
                                return null;
                            }
                        });
                    }
                }
            });
        } else if (contentType.equals("panoImage") ||
                contentType.equals("panoMovie")) {

            // OSが5未満でパノラマ動画の場合は次のコンテンツ再生タイミングまで待つ
            if (contentType.equals("panoMovie") && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Panorama movies are not played below Android 5.0; the content is marked finished
                // so the next tick moves on.
                Logger.i(TAG, "[PANO_MOVIE_TYPE] OS less than 5");
                isReadyNextContent = true;
                return;
            }
            isReadyNextContent = false;

            // Limits how long the panorama stays before the slideshow moves on; touches restart
            // this timer.
            startPanoMonitoringTimer();
            allPlayFailed = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    telopView.setVisibility(View.GONE);
                    telopLayout.setVisibility(View.GONE);

                    // The panorama lives in a folder named after the content file without its
                    // extension, with index.html preferred over index.htm.
                    String contentPath = ContentFileExtractor.getInstance().getContentCacheDirWithExtract(currentContentDto.contentId) + "/" +
                            FileUtil.getFilenameWithoutExt(contentJSON.getFileName()) + "/";
                    String indexPath = contentPath + "index.html";
                    if (!FileUtil.exists(indexPath)) {
                        indexPath = contentPath + "index.htm";
                    }

                    // The query tells the panorama page it runs inside this app.
                    String panoramaContentPath = indexPath + "?app=android";

                    Logger.i(TAG, "【pano start】contentType=%s, urlPath=%s", contentType.equals("panoImage") ?
                            "panoImage" : "panoMovie", panoramaContentPath);
                    handleUIThreadLoadUrl("file://" + panoramaContentPath, XWALK_VIEW_TYPE);
                }
            });

        } else {
            // An unknown content type ends playback and asks for the ready screen.
            Logger.w(TAG, "Do not support content type:" + contentType);
            readyToSignageMode();
        }
    }

    /**
     * WebViewを非表示にして次のコンテンツへ進める
     */
    private void handleUIThreadSkipWebView(final long time) {
        // Hides both web views at once, then after the delay marks the content finished and calls
        // showNextSlide on a background thread, which prepares the next entry.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contentWebView.setVisibility(View.INVISIBLE);
                contentXWalkWebView.setVisibility(View.INVISIBLE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isReadyNextContent = true;
                        CommonExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                showNextSlide();
                            }
                        });
                    }
                }, time);
            }
        });
    }

    /**
     * Used when a movie appears stuck, so its playback is stopped before the next entry is
     * prepared.
     */
    private void resetVideoView() {
        Logger.i(TAG, "[resetVideoView]:currentContentName=" + currentContentDto.contentName);
        contentVideoView.stopPlayback();
    }

    /**
     * Hides the link WebView and, from Android 4.4, loads about:blank to unload the page; older
     * versions clear the view instead.
     */
    private void invisibleLinkContent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    contentWebView.setVisibility(View.INVISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        contentWebView.loadUrl("about:blank");
                        return;
                    }
                    contentWebView.clearView();
                } catch (IllegalStateException ex) {
                    //  無視
                }
            }
        });
    }

    /**
     * Hides the XWalkView and unloads the page from Android 4.4 on; the blank load is ignored by
     * checkAboutBlankUrl.
     */
    private void invisiblePanoContent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    contentXWalkWebView.setVisibility(View.INVISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        contentXWalkWebView.loadUrl("about:blank");
                        return;
                    }
                } catch (IllegalStateException ex) {
                    //  無視
                }
            }
        });
    }

    /**
     * リンクファイルorパノラマファイルをUIスレッドでロードする
     *
     * @param localURLPath ロード対象のファイルのPath
     */
    private void handleUIThreadLoadUrl(final String localURLPath, final int viewType) {
        // The cache is cleared before each load so reopened link or panorama content is not served
        // stale; panorama loads also set the play flag that showNextSlide waits on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "[showNextSlideProcess][handleUIThreadLoadUrl]:loadUrl=" + localURLPath);
                if (viewType == LINK_VIEW_TYPE) {
                    contentWebView.clearCache(true);
                    contentWebView.loadUrl(localURLPath);
                } else {
                    contentXWalkWebView.setPlayFlg(true);
                    contentXWalkWebView.clearCache(true);
                    contentXWalkWebView.loadUrl(localURLPath);
                }
            }
        });
    }

    /**
     * index.htmlとcontentPathディレクトリの実行権限をあたえる
     */
    private void chmodFile(String contentPath, String indexPath) {
        try {
            RuntimeUtil.exec("chmod", "755", contentPath);
            RuntimeUtil.exec("chmod", "755", indexPath);
        } catch (IOException e) {
            Logger.d(TAG, "chmod error. " + indexPath, e);
        }
    }

    /**
     * Counts playlist entries that prepareContent has prepared at least once since the list was
     * last built.
     */
    private int readyToPlayCount() {

        int count = 0;
        if (allPlayDetailDtoList != null) {
            for (PlaylistDetailDto detailDto : allPlayDetailDtoList) {
                if (detailDto.readyToPlay) {
                    count++;
                }
            }
        }
        Logger.i(TAG, "readyToPlayCount() = " + count);
        return count;
    }

    /**
     * インタラクティブを表示する 対となるActivityがない場合では同期を行わない
     */
    public void doInteractiveReady(boolean isDistribute) {
        // Works only on an external monitor or on the sync parent; a parent that is running also
        // broadcasts the command to the other displays.
        if(currentSchedule == null) {
            return;
        }

        if (!PreferenceHelper.getInstance().isExtMonitor() && !signageSyncHelper.isParent()) {
            return;
        }

        SyncCommand syncCommand = new SyncCommand(
                "PLAYINFO",
                currentSchedule.playlistId,
                currentContentIndex,
                currentPageNumber);

        if (signageSyncHelper.isParent() && signageSyncHelper.isRunning() && isDistribute) {
            signageSyncHelper.distribute(syncCommand.getJsonStr());
        }
        // A running sync child does not forward to the interactive-ready screen.
        if (!signageSyncHelper.isParent() && signageSyncHelper.isRunning()) {
            return;
        }
        // Delivers the command to the interactive-ready screen only if that activity is currently
        // open.
        SignageSyncHelper.SyncListener listener = ActivityHandlingHelper.getInstance().getActivity(InteractiveReadyActivity.class);
        if (listener != null) {
            listener.onReceive(syncCommand);
        }
    }

    /**
     * UIスレッドでActivityを動かす
     */
    private void runOnUiThread(Runnable runnable) {

        // Activity-backed instances post to the activity's UI thread; external-monitor instances
        // post to mHandler.
        if (!isExtMonitor && activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            mHandler.post(runnable);
        }
    }

    /**
     * Renders one PDF page on a background thread and waits at most 10 × 1000 ms; on timeout or
     * error the task is cancelled with interrupt and null is returned.
     */
    private Bitmap getPdfImage(final int page) {

        Bitmap bm = null;
        Future<Bitmap> future = null;

        try {
            future = CommonExecutor.submit(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    final Bitmap bmFinal = pdfImageProvider.getPdfImage(mDisplaySize, currentContentDto.contentId, page);
                    // If the render finished after the caller gave up, the interrupt flag is set
                    // and the bitmap is recycled after 3000 ms because no one will display it.
                    if (bmFinal != null && Thread.interrupted()) {
                        //3秒後にRecycleする
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                synchronized (bmFinal) {
                                    if (!bmFinal.isRecycled()) {
                                        bmFinal.recycle();
                                        Logger.w(TAG, "Bitmap recycled. contentId=" + currentContentDto.contentId + " page=" + page);
                                    }
                                }
                            }
                        }, 3000L);
                    }
                    return bmFinal;
                }
            });

            bm = future.get(10 * 1000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger.e(TAG, "getPdfImage failed. contentId=" + currentContentDto.contentId + " page=" + page, e);
            if (future != null) {
                future.cancel(true);
            }
        }

        return bm;
    }

    // 動画の開放
    private void removeEmbeddedVideoView() {
        // Runs on the UI thread because the video view is removed from the layout; the field
        // becomes null only there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (embededVideoView != null) {
                    embededVideoView.stopPlayback();

                    embededVideoView.setVisibility(View.GONE);
                    rootLayout.removeView(embededVideoView);
                    embededVideoView = null;
                }
            }
        });
    }

    // プレイヤーの開放
    private void removeMediaPlayer(ABVMediaPlayer player) {
        // Stops a playing player, then resets and releases it; the caller must drop its reference
        // afterwards.
        if (player != null) {
            if (isPlaying(player)) {
                player.stop();
            }
            player.reset();
            player.release();
        }
    }

    /**
     * アニメーションする
     *
     * @param bm 本来null来てほしくないが、アニメーションは続いてほしい。
     */
    private void doAnimation(Bitmap bm) {
        // Animates the image view from its current bitmap to bm and then runs
        // CommonEndAnimatorListener, which starts a movie or shows an embedded video.
        if (null == bm) {
            Logger.v(TAG, "[doAnimation]:PageImage is null."
                    + "contractContentId=" + currentContentDto.contractContentId
                    + ", pageNumber=" + currentPageNumber);

            // A 1×1 placeholder keeps the animation and its end handler running when no image
            // could be loaded.
            bm = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        }

        // 外部モニターではスケールとフリップを使わない
        if (PreferenceHelper.getInstance().isExtMonitor() && ArrayUtil.equalsAny(animationType, 2, 4)) {
            // On an external monitor scale and flip are replaced by an immediate swap.
            animationType = 0;
        }

        switch (animationType) {
            case 1:
                fadeOutAnimation(pageImage, bm);
                break;
            case 2:
                scaleAnimation(pageImage, bm);
                break;
            case 4:
                flipAnimation(pageImage, bm);
                break;
            case 0:
            default:
                // Without animation the end handler is invoked directly so the same follow-up
                // steps run.
                setImageBitmap(pageImage, bm);
                new CommonEndAnimatorListener().onAnimationEnd(null);
        }
    }

    /**
     * Splits the spare space evenly, with the odd pixel going to the right or bottom; a
     * 1441-pixel-wide page on a 1920 display gives left 239 and right 240.
     */
    private void setPageMargin(Size size) {
        pageMargin = new ZoomRelativeLayout.ViewMargin();
        pageMargin.left = (mDisplaySize.width - size.width) / 2;
        pageMargin.top = (mDisplaySize.height - size.height) / 2;
        pageMargin.right = mDisplaySize.width - size.width - pageMargin.left;
        pageMargin.bottom = mDisplaySize.height - size.height - pageMargin.top;

        Logger.v(TAG, "pageSize=" + size.toString() + " pageMargin=" + pageMargin.toString());
    }

    // 動画と音楽を追加
    private void addActionInfo(int pageNo) {
        // ページ毎のアクションを追加する
        if (contentBGMPlayer != null && !isPlaying(contentBGMPlayer)) {
            // Content BGM stopped by a page change resumes where pauseBGMPlayer left it.
            contentBGMPlayer.seekTo(pausePointContentBGM);
            contentBGMPlayer.start();

            pausePointContentBGM = 0;
        }

        // Each page may carry media objects; type 2 adds an embedded video and type 3 adds music,
        // other types are ignored.
        JSONArray jsonObjectArray = contentJSON.getPageObject(pageNo);
        if (jsonObjectArray == null) {
            // ページにマルチメディアが存在しない場合
            return;
        }
        for (int i = 0; i < jsonObjectArray.length(); i++) {
            try {
                PageObjectJSON pageObject = new PageObjectJSON(jsonObjectArray.getJSONObject(i));
                pageObject.setPageNumber(pageNo);
                switch (pageObject.getMediaType()) {
                    case 2:
                        Logger.v(TAG, "VIDEO_TYPE");
                        addVideo(rootLayout, pageObject);
                        break;
                    case 3:
                        Logger.v(TAG, "MUSIC_TYPE");
                        addMusic(pageObject);
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                // A malformed object is logged and the remaining objects on the page are still
                // processed.
                Logger.e(TAG, "[addActionInfo] error. pageNumber=" + pageNo + " i=" + i, e);
            }
        }
    }

    private void addMusic(PageObjectJSON pageObject) {
        ActionInfoJSON actionInfo = pageObject.getActionInfo();
        String musicPath = contentFilePath
                + "/" + pageObject.getActionInfo().getMusicFileName();

        // Play type 1 replaces the content-wide BGM; other music is page BGM, which pauses content
        // BGM and is only started when no embedded video is on the page.
        if (actionInfo.getPlayType() == 1) {
            removeMediaPlayer(contentBGMPlayer);
            contentBGMPlayer = new ABVMediaPlayer(true);
            try {
                Logger.v(TAG, "[addMusic]:MediaPlayer Content BGM");
                contentBGMPlayer.setDataSource(musicPath);
                contentBGMPlayer.prepare();
                contentBGMPlayer.start();
            } catch (IOException e) {
                Logger.e(TAG, "Can't play content BGM", e);
            }
        } else if (embededVideoView == null) {
            pauseBGMPlayer();
            removeMediaPlayer(pageBGMPlayer);

            pageBGMPlayer = new ABVMediaPlayer();
            try {
                Logger.v(TAG, "[addMusic]:MediaPlayer Content BGM");
                pageBGMPlayer.setDataSource(musicPath);
                pageBGMPlayer.prepare();
                pageBGMPlayer.start();
            } catch (IOException e) {
                Logger.e(TAG, "Can't play page BGM", e);
            }
        }
    }

    private void addVideo(RelativeLayout baseLayout, PageObjectJSON pageObject) {

        final LocationJSON location = pageObject.getLocation();

        Logger.v(TAG, "pageObject.getActionInfo().getEmbedType() : " + pageObject.getActionInfo().getEmbedType());
        // Only embed type 1 creates an inline video; background music is paused while it plays.
        if (pageObject.getActionInfo().getEmbedType() == 1) {

            pauseBGMPlayer();

            final String videofile = contentFilePath
                    + "/" + pageObject.getActionInfo().getVideoFileName();

            if (embededVideoView != null) {
                Logger.w(TAG, "stop embededVideoView on addVideo before creation.");
                embededVideoView.stopPlayback();
                embededVideoView.setVisibility(View.GONE);
            }
            embededVideoView = new VideoView(mApp);
            embededVideoView.setVideoPath(videofile);
            // A failed embedded video is hidden and marked looped, so the next tick is free to
            // advance.
            embededVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.e(TAG, "embededVideoView onError. videofile=%s what=%s, extra=%s", videofile, what, extra);
                    try {
                        embededVideoView.stopPlayback();
                    } catch (Exception e) {
                        Logger.e(TAG, "embededVideoView stop error.", e);
                    }
                    embededVideoView.setVisibility(View.GONE);
                    embededVideoView = null;

                    isLoopedMovie = true;
                    return true;
                }
            });

            //　動画の再生が終わったら、ループ再生またはタイマー再開
            embededVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    completionEmbedVideo();
                }
            });

            // Positions are scaled from authoring coordinates and shifted by the page margin; x
            // 100 with scale 1.8 and left margin 240 gives 240 + 180 = 420.
            int left = pageMargin.left + (int) (location.getX() * authoringScale);
            int top = pageMargin.top + (int) (location.getY() * authoringScale);
            int width = (int) (location.getWidth() * authoringScale);
            int height = (int) (location.getHeight() * authoringScale);

            // ビデオのレイアウトと位置を設定
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.leftMargin = left;
            params.topMargin = top;

            baseLayout.addView(embededVideoView, params);
            // Added invisible; CommonEndAnimatorListener shows it after the page transition ends.
            embededVideoView.setVisibility(View.INVISIBLE);
            embededVideoView.start();
        }
    }

    /**
     * If a tick was blocked during the first run the page timer restarts to advance; otherwise the
     * video loops and is marked looped so the next tick can move on.
     */
    private void completionEmbedVideo() {
        if (isRequestToNextPage) {
            Logger.d(TAG, "[completionEmbedVideo] timer restart");
            startSchedule();
        } else {
            Logger.d(TAG, "[completionEmbedVideo] video restart");
            if (embededVideoView != null) {
                isLoopedMovie = true;
                embededVideoView.start();
            }
        }
    }

    private void pauseBGMPlayer() {
        if (contentBGMPlayer != null) {
            if (isPlaying(contentBGMPlayer)) {
                contentBGMPlayer.pause();
                // The position is recorded only when the player was actually playing, so an
                // already paused player keeps its earlier resume point.
                pausePointContentBGM = contentBGMPlayer.getCurrentPosition();
            }
        }
        if (isPlaying(pageBGMPlayer)) {
            pageBGMPlayer.pause();
        }
    }

    /**
     * A player in an invalid state counts as not playing instead of throwing.
     */
    private boolean isPlaying(MediaPlayer player) {
        if (player == null) {
            return false;
        } else {
            try {
                return player.isPlaying();
            } catch (IllegalStateException ex) {
                Logger.e(TAG, "[isPlaying]:MediaPlayer:" + ex.getLocalizedMessage());
                return false;
            }
        }
    }

    /**
     * A video view in an invalid state counts as not playing instead of throwing.
     */
    private boolean isPlaying(VideoView view) {
        if (view == null) {
            return false;
        } else {
            try {
                return view.isPlaying();
            } catch (IllegalStateException ex) {
                Logger.e(TAG, "[isPlaying]:VideoView:" + ex.getLocalizedMessage());
                return false;
            }
        }
    }

    // 次の画像へ移る時のアニメーション
    // フェードイン・アウト
    private void fadeOutAnimation(final ImageView target, final Bitmap bm) {

        // Fades the old image out over 500 ms, swaps the bitmap, then fades in over 500 ms before
        // the common end handler runs.
        ObjectAnimator oaFadeOut = ObjectAnimator.ofFloat(target, ImageView.ALPHA, 1.0f, 0.0f);
        oaFadeOut.setDuration(500);
        oaFadeOut.start();

        oaFadeOut.addListener(new EndAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {

                setImageBitmap(target, bm);

                ObjectAnimator oaFadeIn = ObjectAnimator.ofFloat(target, ImageView.ALPHA, 0.0f, 1.0f);
                oaFadeIn.setDuration(500);
                oaFadeIn.start();

                oaFadeIn.addListener(new CommonEndAnimatorListener());
            }
        });
    }

    // スケール
    private void scaleAnimation(final ImageView target, final Bitmap bm) {

        // Shrinks the view to 20% in 200 ms, swaps the bitmap, then grows back to full size in 200
        // ms.
        ObjectAnimator oaScale = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat(ImageView.SCALE_X, 0.2f),
                PropertyValuesHolder.ofFloat(ImageView.SCALE_Y, 0.2f));
        oaScale.setTarget(target);
        oaScale.setDuration(200);
        oaScale.addListener(new EndAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {

                setImageBitmap(target, bm);

                ObjectAnimator oaScaleRevert = ObjectAnimator.ofPropertyValuesHolder(target,
                        PropertyValuesHolder.ofFloat(ImageView.SCALE_X, 1.0f),
                        PropertyValuesHolder.ofFloat(ImageView.SCALE_Y, 1.0f));
                oaScaleRevert.setTarget(target);
                oaScaleRevert.setDuration(200);
                oaScaleRevert.addListener(new CommonEndAnimatorListener());

                oaScaleRevert.start();
            }
        });
        oaScale.start();
    }

    // フリップ
    private void flipAnimation(final ImageView target, final Bitmap bm) {

        // Plays the left-out flip resource, swaps the bitmap at its end and plays the left-in flip
        // before the common end handler.
        Animator animFlipLeftOut = AnimatorInflater.loadAnimator(mApp, R.animator.card_flip_left_out);
        animFlipLeftOut.setTarget(target);
        animFlipLeftOut.addListener(new EndAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {

                setImageBitmap(target, bm);

                Animator animFlipLeftIn = AnimatorInflater.loadAnimator(mApp, R.animator.card_flip_left_in);
                animFlipLeftIn.setTarget(target);

                animFlipLeftIn.addListener(new CommonEndAnimatorListener());

                animFlipLeftIn.start();
            }
        });
        animFlipLeftOut.start();
    }

    /**
     * The previous bitmap is recycled before the new one is set, so a bitmap handed to this view
     * must not be reused elsewhere.
     */
    private void setImageBitmap(ImageView image, Bitmap bm) {
        releaseBitmap(image);
        image.setImageBitmap(bm);
    }

    /**
     * Recycles the current bitmap, detaches the drawable and leaves the view empty.
     */
    private void releaseBitmap(ImageView image) {
        Drawable oldDrawable = image.getDrawable();
        if (oldDrawable instanceof BitmapDrawable) {
            BitmapDrawable oldBmDrawable = (BitmapDrawable) oldDrawable;
            Bitmap oldBm = oldBmDrawable.getBitmap();
            if (oldBm != null && !oldBm.isRecycled()) {
                oldBm.recycle();
            }

            oldDrawable.setCallback(null);
        }
        image.setImageDrawable(null);
    }

    /**
     * Loads the configured background picture and rotates it to match the display orientation;
     * with no picture the background view is hidden.
     */
    private void setBackground() {
        Bitmap bitmap = null;
        File bgFile = new File(ABVEnvironment.getInstance().getBackgroundPicFilePath());
        if (bgFile.exists()) {
            bitmap = BitmapUtil.getBitmap(bgFile.getAbsolutePath(), Bitmap.Config.ARGB_8888);
        }
        if (bitmap != null) {
            // 画像と画面の縦横が異なる場合は90度回転する
            if ((bitmap.getHeight() - bitmap.getWidth()) * (mDisplaySize.height - mDisplaySize.width) < 0) {
                // The product is negative only when the image and display differ in orientation; a
                // 1080×1920 image on a 1920×1080 display gives 840 × -840, so it is rotated 90
                // degrees, while a square image gives 0 and stays as is.
                Matrix matrix = new Matrix();
                matrix.postRotate(90.0f, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }

        final Bitmap bmFinal = bitmap;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bmFinal != null) {
                    background.setVisibility(View.VISIBLE);
                    background.setImageDrawable(null);
                    background.setImageBitmap(bmFinal);
                } else {
                    background.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * A time of 0 selects the movie's start image and anything else its end image; a prepared
     * image file wins, otherwise a frame is extracted from the video only when the
     * use_movie_thumbnail resource allows it.
     */
    public Bitmap getCustomThumbnail(String videoFullPath, long timeMs24, MediaPlayer embeddedmp) {
        Bitmap bm = null;
        String imagePath;
        if (timeMs24 == 0) {
            imagePath = ContentFileUtil.getMovieImageStartPath(videoFullPath);
        } else {
            imagePath = ContentFileUtil.getMovieImageEndPath(videoFullPath);
        }
        if (FileUtil.exists(imagePath)) {
            bm = BitmapUtil.getBitmap(imagePath, Bitmap.Config.ARGB_8888);
            return bm;
        }
        if (!mApp.getResources().getBoolean(R.bool.use_movie_thumbnail)) {
            return null;
        }

        bm = BitmapUtil.getMovieThumbnail(videoFullPath, timeMs24, embeddedmp);
        return bm;
    }

    // ProgressCheckerの終了とスレッドのkill
    private void stopProgressChecker() {
        // shutdown lets a running check finish but schedules no more.
        if (mScheduledExecutor != null) {
            Logger.i(TAG, "[stopProgressChecker]");
            mScheduledExecutor.shutdown();
            mScheduledExecutor = null;
        }
    }

    /**
     * WebviewまたはMediaPlayerのランナウェイ検知を行う
     * 再生が進まない状態が続いた場合は再起動させる。
     */
    private void startProgressChecker() {
        // Samples playback once a second, after a one-second delay; a movie whose position stays
        // the same for six samples, or 120 samples without a slide change, restarts the
        // application.
        stopProgressChecker();
        Logger.i(TAG, "[startProgressChecker]");

        mScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        mScheduledExecutor.scheduleAtFixedRate(
                new Runnable() {
                    private boolean isStarted = false;

                    @Override
                    public void run() {
                        try {
                            boolean isRestart = false;

                            // -1 means no movie or embedded video is playing at this sample.
                            int currentPosition = -1;

                            //  current position取得
                            if (currentContentDto != null && currentContentDto.isMovie()
                                    && contentVideoView != null && isPlaying(contentVideoView)) {
                                currentPosition = contentVideoView.getCurrentPosition();
                            } else if (currentContentDto != null && currentContentDto.isPdf()
                                    && embededVideoView != null && isPlaying(embededVideoView)) {
                                currentPosition = embededVideoView.getCurrentPosition();
                            }

                            if (currentContentDto != null && currentContentDto.isMovie()) {
                                Logger.v(TAG, "[showNextSlideProcess]:mScheduledExecutor check. currentPosition=%s, mPreviousPosition=%s, mProgressErrorCount=%s",
                                        currentPosition, mPreviousPosition, mProgressErrorCount);
                                // For movie content, two consecutive non-playing samples count as
                                // not started and are not treated as frozen; other content never
                                // counts, so only movies can trigger the frozen-position restart.
                                isStarted = (currentPosition == -1) && (mPreviousPosition == -1);
                            } else {
                                //WebViewなどはcurrentPositionの変化を見れないので特殊処理
                                isStarted = true;
                            }

                            //前の再生時間と比較して異常かチェックする
                            if (!isStarted && currentPosition == mPreviousPosition) {
                                // Example: samples 4000, 4000, 4000… raise the count by one each
                                // second; the sixth repeat makes it 6, above 5, and the
                                // application restarts.
                                mProgressErrorCount++;
                                if (mProgressErrorCount > MAX_PROGRESS_ERROR_COUNT) {
                                    Logger.w(TAG, "[restartApplication]: movie check time over.");
                                    restartApplication();
                                    isRestart = true;
                                }
                            } else {
                                // Any change in position, or a non-movie sample, clears the error
                                // count.
                                mPreviousPosition = currentPosition;
                                mProgressErrorCount = 0;
                            }
                            // Skipped after a restart request so the restart is not triggered
                            // twice in one tick.
                            if (!isRestart) {
                                checkScheduleCheckCount();
                            }
                        } catch (Exception e) {
                            Logger.e(TAG, "startProgressChecker error.", e);
                        }
                    }

                }
                , 1000L, 1000L, TimeUnit.MILLISECONDS
        );
    }

    private void resetCheckScheduleCount() {
        Logger.v(TAG, "[resetCheckScheduleCount]: mScheduleCheckCount reset");
        mScheduleCheckCount = 0;
    }

    /**
     * showNextSlide resets this counter on every page-timer tick, so passing 120 one-second checks
     * means the slideshow has not changed slides for over two minutes.
     */
    private void checkScheduleCheckCount() {
        mScheduleCheckCount++;
        Logger.v(TAG, "[checkScheduleCheckCount]:mScheduleCheckCount= " + mScheduleCheckCount);
        //  スライド切り替えが行われないまま上限を超えたら再起動する
        if (mScheduleCheckCount > 120) {
            Logger.w(TAG, "[restartApplication]: schedule check time over.");
            restartApplication();
        }
    }

    /**
     * Stops the checker first so no further restart is requested, shows a toast, and restarts
     * after 3000 ms so the message is visible.
     */
    private void restartApplication() {
        //  進捗チェックを停止
        stopProgressChecker();

        //  再起動を知らせるトースト
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ABVToastUtil.showMakeText(mApp, mApp.getString(R.string.restart_on_movie_freeze), Toast.LENGTH_LONG);
            }
        });
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //アプリ再起動
                Logger.w(TAG, "[mScheduledExecutor]:restartApplication");
                mApp.getABVApplicationHelper().restartApplication();
            }
        }, 3000L);
    }

    /**
     * Base for transition listeners: only the end of an animation matters, so the other callbacks
     * do nothing.
     */
    private abstract class EndAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationCancel(Animator aAnimation) {
        }

        /**
         * ignored
         */
        @Override
        public void onAnimationRepeat(Animator aAnimation) {
        }

        /**
         * ignored
         */
        @Override
        public void onAnimationStart(Animator aAnimation) {
        }

        /**
         * 継承先で必ず実装する
         */
        @Override
        public abstract void onAnimationEnd(Animator aAnimation);
    }

    //-----------------------------------------------------------------------
    // アニメーション終了後の処理
    //-----------------------------------------------------------------------
    private class CommonEndAnimatorListener extends EndAnimatorListener {
        @Override
        public void onAnimationEnd(Animator aAnimation) {

            // Movie content starts its video once the thumbnail transition has finished; other
            // content shows any embedded video that addVideo added hidden.
            if (contentJSON.getContentType().equals("movie")) {
                rootLayout.setLayerType(View.LAYER_TYPE_NONE, null);
                contentVideoView.bringToFront();
                contentVideoView.requestFocus();
                contentVideoView.start();
            } else {
                if (embededVideoView != null) {
                    embededVideoView.setVisibility(View.VISIBLE);
                }
            }

            // The transition for the next slide is read from the current entry; if the playlist
            // shrank meanwhile the old value is kept.
            try {
                PlaylistDetailDto detailDto = allPlayDetailDtoList.get(currentContentIndex);
                animationType = detailDto.slide;
            } catch (IndexOutOfBoundsException e) {
            }
        }
    }

    /**
     * When the system date check reports a difference, the alert button flashes for one second
     * with each slide.
     */
    private void showAlertButton() {

        if (ABVDataCache.getInstance().checkSysDateDiff()) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    alertButton.setVisibility(View.VISIBLE);
                }
            });

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    alertButton.setVisibility(View.INVISIBLE);
                }
            }, 1000);
        }

    }


    /**
     * beaconDialogのタイムアウト時間で閉じるチェッククを行う
     */
    private void startBeaconDialogTimer() {
        // No timer is armed unless a dialog is open; any earlier timer is cancelled first so only
        // one pending auto-close exists.
        if (beaconDialog == null) {
            return;
        }
        synchronized (timerLock) {
            Logger.v(TAG, "[startBeaconDialogCheck]");
            if (beaconDialogTimer != null) {
                beaconDialogTimer.cancel();
                beaconDialogTimer = null;
            }
            beaconDialogTimer = new Timer(false);
            beaconDialogTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Logger.v(TAG, "BeaconDialog finish");
                    // On timeout the dialog is closed and the panorama page is told to close its
                    // share view, the same as the cancel button.
                    if (beaconDialog != null) {
                        beaconDialog.dismiss();
                        activity.javaScriptSignageCmd("closegetitsshare", contentXWalkWebView);
                    }
                }
            }, BEACON_WAITING_TIME);
        }
    }

    /**
     * BeaconDialogのtimer停止
     */
    private void stopBeaconDialogTimer() {
        if (beaconDialogTimer != null) {
            Logger.v(TAG, "[stopBeaconDialogCheck]");
            beaconDialogTimer.cancel();
            beaconDialogTimer = null;
        }
    }

    /**
     * Pano開始から一定時間経過したら次のコンテンツへ進める
     */
    private void startPanoMonitoringTimer() {
        // Does nothing once finishXWalkView has cleared the view; any previous timer is replaced
        // so touches extend the panorama's time.
        if (contentXWalkWebView == null) {
            return;
        }
        synchronized (timerLock) {
            Logger.v(TAG, "[startPanoramaMonitoringChecker]");
            if (panoMonitoringTimer != null) {
                panoMonitoringTimer.cancel();
                panoMonitoringTimer = null;
            }
            panoMonitoringTimer = new Timer(false);
            // The delay is 60000 ms times the configured interval; when it expires the play flag
            // is cleared and the content is marked finished, so the next tick moves on.
            panoMonitoringTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Logger.v(TAG, "One hour has passed since Pano started.");
                    contentXWalkWebView.setPlayFlg(false);
                    isReadyNextContent = true;
                }
            }, 60000L * mApp.getResources().getInteger(R.integer.signage_pano_monitor_interval));
        }
    }

    private void stopPanoMonitoringTimer() {
        if (panoMonitoringTimer != null) {
            Logger.v(TAG, "[stopPanoramaMonitoringChecker]");
            panoMonitoringTimer.cancel();
            panoMonitoringTimer = null;
        }
    }

    /**
     * The about:blank loads used to unload a view are ignored; a real page shows its view after
     * 300 ms, hides the image view and marks the content ready, and link content also refreshes
     * telop and weather.
     */
    private void checkAboutBlankUrl(final String url, final int webViewType) {
        if (!url.equals("about:blank")) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "[showNextSlideProcess]:[onPageFinished]:" + url);
                    pageImage.setVisibility(View.INVISIBLE);
                    isReadyNextContent = true;
                    if (webViewType == XWALK_VIEW_TYPE) {
                        contentXWalkWebView.setVisibility(View.VISIBLE);
                    } else {
                        contentWebView.setVisibility(View.VISIBLE);
                        showTelopAndWeatherInfo();
                    }
                }
            }, 300);
        }
    }

    /**
     * Destruction is posted through a background thread onto mHandler, and the field is set to
     * null there so later callbacks see the view as gone.
     */
    private void finishXWalkView() {
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (contentXWalkWebView != null) {
                            contentXWalkWebView.stopLoading();
                            ViewGroup parent = (ViewGroup) contentXWalkWebView.getParent();
                            if (parent != null) {
                                parent.removeView(contentXWalkWebView);
                            }
                            contentXWalkWebView.removeAllViews();
                            contentXWalkWebView.onDestroy();
                            contentXWalkWebView = null;
                        }
                    }
                });
            }
        });
    }
}
