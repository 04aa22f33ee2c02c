/*
 * Sets up process-wide state when the app starts and holds objects that activities share. onCreate
 * runs init, which installs the crash handler and starts the beacon and auto-restart services
 * depending on environment, device and preferences. For signage it also starts a 10-second polling
 * loop on a Handler. The content-update and schedule-check timers are built and torn down by
 * start/stop pairs, and the check-and-restart methods compare a timestamp saved in the
 * "signage_info" preferences against three intervals. In signage non-admin mode, moveStack records
 * content/page history for Back navigation, and setIsBackPage makes the next setMoveStack call
 * record nothing.
 */
package jp.ralnovio.abook.abv.launcher.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.view.View;

import java.util.Date;
import java.util.Stack;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.cl.beacon.BeaconPeriodicService;
import jp.ralnovio.abook.abv.cl.helper.ABVUncaughtExceptionHandler;
import jp.ralnovio.abook.abv.cl.helper.PreferenceHelper;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.ui.common.activity.ABVAuthenticatedActivity;
import jp.ralnovio.abook.abv.ui.common.timertask.ABookTimer;
import jp.ralnovio.abook.abv.ui.common.timertask.ScheduleCheckTask;
import jp.ralnovio.abook.abv.ui.common.timertask.UpdateNewContentTask;
import jp.ralnovio.abook.abv.ui.common.util.Initializer;
import jp.ralnovio.abook.abv.ui.home.activity.HomeUIActivity;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.see.helper.SeeModeManager;
import jp.ralnovio.abook.abv.ui.signage.dto.MoveContentPage;
import jp.ralnovio.abook.abv.ui.signage.service.AutoRestartService;
import jp.ralnovio.abook.abv.ui.signage.view.SlideShowView;
import jp.ralnovio.adf.util.DateTimeUtil;
import jp.ralnovio.adf.util.FileUtil;

public class ABVApplication extends MultiDexApplication {
    private static final String TAG = ABVApplication.class.getSimpleName();
    private SlideShowView slideShowView;
    private ABVUIDataCache aBVUIDataCache;
    private ABVApplicationHelper abvApplicationHelper;
    /**
     * Only stored and returned here; other classes set and read it.
     */
    private boolean isMainActivityCalled = false;
    /**
     * Null means the timer is not running, so the start methods build at most one timer and the
     * stop methods make a later start possible again.
     */
    private ABookTimer updateNewContentTimer = null;
    private ABookTimer scheduleCheckTimer = null;
    /**
     * Stays null outside signage non-admin mode; setMoveStack also creates it lazily if
     * initMoveStack was never called.
     */
    private Stack<MoveContentPage> moveStack;
    /**
     * One-shot flag: set by setIsBackPage and cleared by the next setMoveStack call, which then
     * records nothing.
     */
    private boolean isBackPage;

    private boolean isAutoOpenAfterDownloadContent;
    private long seeRoomNumber;
    private int seeRoomMemberInfo;
    private boolean isSendPushMesseger;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files into the class loader before onCreate, so classes outside
        // the main dex are reachable during init.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.i(TAG, "--- onCreate() ---");

        //Application全体での初期化
        init();
    }

    /**
     * メインの初期化処理
     */
    private void init() {
        Initializer.getInstance().init(this);

        //Applicationデータのキャッシュクラスを初期化
        aBVUIDataCache = new ABVUIDataCache(this);

        isAutoOpenAfterDownloadContent = false;

        // Registered as the default handler, so it receives uncaught exceptions from every thread
        // that has no handler of its own.
        ABVUncaughtExceptionHandler handler = ABVUncaughtExceptionHandler.getInstancer();
        handler.init(this);
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // The beacon service needs Bluetooth LE, so it starts only for reader builds on API 18 or
        // later on devices that report the BLE feature.
        if (ABVEnvironment.getInstance().isReader &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            // From API 26 a background app must use startForegroundService, and the service must
            // then call startForeground within the system time limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, BeaconPeriodicService.class));
            } else {
                startService(new Intent(this, BeaconPeriodicService.class));
            }
        }

        if (PreferenceHelper.getInstance().isAutoRestart()) {
            // The version-up flag is cleared before the process kills itself, so the next launch
            // takes the else branch; the return skips the rest of init.
            if (PreferenceHelper.getInstance().isAppVersionUpProcessing()) {
                PreferenceUtil.put(getApplicationContext(), "appVersionProcessingFlag", false);
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            } else {
                // アプリ自動起動
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, AutoRestartService.class));
                } else {
                    startService(new Intent(this, AutoRestartService.class));
                }
            }

            // The helper exists only in auto-restart mode, so getABVApplicationHelper returns null
            // otherwise.
            abvApplicationHelper = new ABVApplicationHelper(this);
            // The pref defaults to true, so a missing adminMode value also means no watcher.
            if (!PreferenceUtil.getUserPref(this, "adminMode", true)) {
                abvApplicationHelper.startWatcher();
            }
        }

        if (ABVEnvironment.getInstance().isSignage()) {
            taskManageThread();
        }

        // SeeModeManager インスタンスを作成しておく
        SeeModeManager.getInstance().setContext(getApplicationContext());

        //ABookCheckでは自動でキャッシュを削除する。
        if (ABVEnvironment.getInstance().isABookCheck()) {
            FileUtil.delete(ABVEnvironment.getInstance().getCacheTempAttachedImageDirPath());
        }
    }

    /**
     * The Handler is bound to the calling thread's looper, which is the main thread when called
     * from init. The runnable reposts itself every 10 seconds with no removal. When the clock
     * reports an abnormal year, the network is up and both timers exist, it rebuilds both timers.
     * It never starts timers that are not already running.
     */
    public void taskManageThread() {
        final Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {

                Logger.d(TAG, "currentDate : " + DateTimeUtil.toString(DateTimeUtil.getCurrentDate(), "yyyy-MM-dd HH:mm:ss"));

                if (DateTimeUtil.isAbnormalYear()
                        && ABVEnvironment.getInstance().networkAdapter.isNetworkConnected()
                        && scheduleCheckTimer != null
                        && updateNewContentTimer != null) {

                    Logger.d(TAG, "RestartDate current Date : " + DateTimeUtil.toString(DateTimeUtil.getCurrentDate(), "yyyy-MM-dd HH:mm:ss"));

                    ABVApplication.this.stopScheduleCheckTimer();
                    ABVApplication.this.stopUpdateNewContentTimer();

                    ABVApplication.this.startScheduleCheckTimer();
                    ABVApplication.this.startUpdateNewContentTimer();
                }

                // 1000 * 10 = 10000 ms between checks.
                handler.postDelayed(this, 1000 * 10);
            }
        });
    }

    /**
     * 終了処理
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        Logger.v(TAG, "--- onTerminate() in ---");

        super.onTerminate();

        //タイマーを停止する。
        try {
            // The try block wraps the whole teardown, so any exception in it is logged here and
            // not thrown.
            stopScheduleCheckTimer();
            stopUpdateNewContentTimer();

            ActivityHandlingHelper.getInstance().destroy();

        } catch (Exception e) {
            Logger.e(TAG, "--- onTerminate() stopContentDownlodKickService ---", e);
        }
    }


    public ABVUIDataCache getABVUIDataCache() {
        return this.aBVUIDataCache;
    }

    /**
     * An Activity is resolved through getApplication; any other Context is cast directly, so
     * callers must pass an Activity or the application object itself.
     */
    public static ABVUIDataCache getABVUIDataCache(Context context) {
        Application application = null;
        if (context instanceof Activity) {
            application = ((Activity) context).getApplication();
        } else {
            application = (Application) context;
        }
        return ((ABVApplication) application).getABVUIDataCache();
    }

    /**
     * サイドインデックスメニューのクリック処理呼び出し
     */
    public void onClickSideMenu(View v) {
        ABVAuthenticatedActivity activity =
                ActivityHandlingHelper.getInstance().getCurrentActivity();
        if(activity instanceof HomeUIActivity) {
            ((HomeUIActivity) activity).onClickSideMenu(v);
        }
    }

    /**
     * Same forwarding rule as onClickSideMenu, for the other side menu.
     */
    public void onClickSideMenuKpc(View v) {
        ABVAuthenticatedActivity activity =
                ActivityHandlingHelper.getInstance().getCurrentActivity();
        if (activity instanceof HomeUIActivity) {
            ((HomeUIActivity)activity).onClickSideMenuKpc(v);
        }
    }

    /**
     * Same forwarding rule, for the search view.
     */
    public void onClickSearchView(View v) {
        ABVAuthenticatedActivity activity =
                ActivityHandlingHelper.getInstance().getCurrentActivity();
        if (activity instanceof HomeUIActivity) {
            ((HomeUIActivity)activity).onClickSearchView(v);
        }
    }

    /**
     * タイマー更新
     */
    public void startUpdateNewContentTimer() {
        if (updateNewContentTimer == null) {
            updateNewContentTimer = new ABookTimer();
            Logger.i(TAG, "startUpdateNewContentTimer");
            // The resource value is in seconds, so 60 gives 60000 ms. The first run has delay 0,
            // so the task runs right away and then once per interval.
            int interval = getResources().getInteger(R.integer.signage_content_refresh_interval) * 1000;
            updateNewContentTimer.schedule(new UpdateNewContentTask(interval), 0, interval);
        }
    }

    /**
     * The timer is cancelled and purged, then set to null, so the next start builds a new timer
     * instead of reusing the cancelled one.
     */
    public void stopUpdateNewContentTimer() {
        if (updateNewContentTimer != null) {
            updateNewContentTimer.cancel();
            updateNewContentTimer.purge();
            Logger.i(TAG, "[stopUpdateNewContentTimer]:Success");
            updateNewContentTimer = null;
        }
    }

    /**
     * Restarts the content-update timer when its task looks stalled. With no saved date it does
     * nothing. Otherwise it restarts only when more than three intervals have passed: with a 60 s
     * interval the limit is 180000 ms, so a last update 200 s ago triggers a restart and one 150 s
     * ago does not.
     */
    public void checkAndRestartUpdateNewContentTimer() {
        SharedPreferences sp = getSharedPreferences("signage_info", MODE_PRIVATE);
        String lastUpdateNewContentDateStr = sp.getString("lastUpdateNewContentDate", null);
        if (lastUpdateNewContentDateStr == null) {
            return;
        }

        Date lastUpdateNewContentDate = DateTimeUtil.toDate(lastUpdateNewContentDateStr, "yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        long subTime = now.getTime() - lastUpdateNewContentDate.getTime();
        int interval = getResources().getInteger(R.integer.signage_content_refresh_interval) * 1000;
        if (subTime <= interval * 3) {
            return;
        }

        Logger.w("[checkAndRestartUpdateNewContentTimer]:restart UpdateNewContentTimer");
        stopUpdateNewContentTimer();
        startUpdateNewContentTimer();
    }

    /**
     * Does nothing when the timer is not running or has no task; otherwise the listener is set on
     * the task of the current timer.
     */
    public void setUpdateNewContentCheckListener(UpdateNewContentTask.UpdateNewContentCheckListener listener) {
        if (updateNewContentTimer != null) {
            UpdateNewContentTask timerTask = (UpdateNewContentTask) updateNewContentTimer.getTimerTask();
            if (timerTask != null) {
                timerTask.setUpdateNewContentCheckListener(listener);
            }
        }
    }

    public void startScheduleCheckTimer() {
        if (scheduleCheckTimer == null) {
            scheduleCheckTimer = new ABookTimer();
            Logger.i(TAG, "startScheduleCheckTimer");
            // Unlike the content timer, the first check waits one full interval before it runs.
            int interval = getResources().getInteger(R.integer.signage_ready_slideshow_interval) * 1000;
            scheduleCheckTimer.schedule(new ScheduleCheckTask(), interval, interval);
        }
    }

    public void stopScheduleCheckTimer() {
        if (scheduleCheckTimer != null) {
            scheduleCheckTimer.cancel();
            scheduleCheckTimer.purge();
            Logger.i(TAG, "[stopScheduleCheckTimer]:Success");
            scheduleCheckTimer = null;
        }
    }

    /**
     * Uses the same three-interval staleness rule as checkAndRestartUpdateNewContentTimer, for the
     * schedule check.
     */
    public void checkAndRestartScheduleCheckTimer() {
        SharedPreferences sp = getSharedPreferences("signage_info", MODE_PRIVATE);
        String lastCheckScheduleDateStr = sp.getString("lastCheckScheduleDate", null);
        if (lastCheckScheduleDateStr == null) {
            return;
        }

        Date lastCheckScheduleDate = DateTimeUtil.toDate(lastCheckScheduleDateStr, "yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        long subTime = now.getTime() - lastCheckScheduleDate.getTime();
        int interval = getResources().getInteger(R.integer.signage_ready_slideshow_interval) * 1000;
        if (subTime <= interval * 3) {
            return;
        }

        Logger.w(TAG, "[checkAndRestartScheduleCheckTimer]:restart ScheduleCheckTimer");
        // 再起動
        sp.edit().remove("lastCheckScheduleDate").commit();
        stopScheduleCheckTimer();
        startScheduleCheckTimer();
    }

    public void setScheduleCheckListener(ScheduleCheckTask.ScheduleCheckListener listener) {
        if (scheduleCheckTimer != null) {
            ScheduleCheckTask timerTask = (ScheduleCheckTask) scheduleCheckTimer.getTimerTask();
            if (timerTask != null) {
                timerTask.setScheduleCheckListener(listener);
            }
        }
    }

    public ABVApplicationHelper getABVApplicationHelper()  {
        return abvApplicationHelper;
    }

    public SlideShowView getSlideShowView() {
        return slideShowView;
    }

    public void setSlideShowView(SlideShowView slideShowView) {
        this.slideShowView = slideShowView;
    }

    public boolean isMainActivityCalled() {
        return isMainActivityCalled;
    }

    public void setMainActivityCalled(boolean isMainActivityCalled) {
        this.isMainActivityCalled = isMainActivityCalled;
    }

    public boolean isAutoOpenAfterDownloadContent() {
        return isAutoOpenAfterDownloadContent;
    }

    public void setAutoOpenAfterDownloadContent(boolean autoOpenAfterDownloadContent) {
        isAutoOpenAfterDownloadContent = autoOpenAfterDownloadContent;
    }

    public long getSeeRoomNumber() {
        return seeRoomNumber;
    }

    public void setSeeRoomNumber(long seeRoomNumber) {
        this.seeRoomNumber = seeRoomNumber;
    }

    public int getSeeRoomMemberInfo() {
        return seeRoomMemberInfo;
    }

    public void setSeeRoomMemberInfo(int seeRoomMemberInfo) {
        this.seeRoomMemberInfo = seeRoomMemberInfo;
    }

    public boolean isSendPushMesseger() {
        return isSendPushMesseger;
    }

    public void setSendPushMesseger(boolean sendPushMesseger) {
        isSendPushMesseger = sendPushMesseger;
    }

    /**
     * 戻るのに使うスタックやりたいこと
     * 1. MoveStackをSignageのみで持つ
     * 1.1 つまりReaderモードは関係なしに
     *     AdminモードかSignageの場合にこのスタックはつくり、それに対し情報を入れていく
     * 2. 履歴を保持する
     *
     * MoveStackの仕様
     * 1. ContentPageが前のobjectと違うときにcontentID,PageNum をスタックに保持する。
     *    例 1 1 2 2 3 2 5 ←スタック
     *                ↑今いるところ
     * 2. Backを押されたときはそのスタックを一個Popして、
     *    1. しかもみてるContentPageと同じobjectである場合
     *          すぐまたBackを押されるのでpopだけする（上の例で言えば2と5をpopしたとき2だけpopしたい）
     *    2. 他のContentPageが出て来きた場合
     *          それを戻る際のContentObjectとする。(上の例で2のまま)
     *    ※遷移中は3はスタックされていないので注意
     */
    public void initMoveStack() {
        if (!ABVDataCache.getInstance().serviceOption.isSignage()) return;
        if (getABVUIDataCache().isAdminMode()) return;
        moveStack = new Stack<>();
        isBackPage = false;
    }

    /**
     * Records a visit to contentID/pageNum. The same guards as initMoveStack apply. A visit that
     * follows a Back press only clears the flag. Otherwise a new entry is pushed only when it
     * differs from the top entry, so repeated reports of one page leave a single entry.
     */
    public void setMoveStack(long contentID, int pageNum) {
        if (!ABVDataCache.getInstance().serviceOption.isSignage()) return;
        if (getABVUIDataCache().isAdminMode()) return;

        if (moveStack == null) {
            moveStack = new Stack<>();
        }

        if (isBackPage) {
            isBackPage = false;
            logMoveContentPage();
            return;
        }

        // Stack extends Vector with index 0 at the bottom, so remove(0) drops the oldest entry and
        // keeps the size capped at 100000.
        if (moveStack.size() >= 100000) {
            //オブジェクトが溜まり続けた場合、一番古いオブジェクトを削除する
            moveStack.remove(0);
        }

        MoveContentPage beforeMoveContentPage = null;
        if (moveStack.size() > 0) {
            beforeMoveContentPage = moveStack.peek();
        }

        if (beforeMoveContentPage == null ||
                (beforeMoveContentPage.contentId != contentID ||
                        beforeMoveContentPage.pageNum != pageNum)) {
            //backボタンより次のObjectで違うものが来る場合は
            if (!isBackPage) {
                //全く同じ履歴に対しては、保存しないようにする
                moveStack.push(new MoveContentPage(contentID, pageNum));
            }
        }
        logMoveContentPage();
    }

    /**
     * Backボタン時のコンテンツ＆ページ（あわよくばObject）を待ち受けるメソッド
     */
    public MoveContentPage getBackPage(long nowContentID, int nowPageNum) {
        if (!ABVDataCache.getInstance().serviceOption.isSignage()) return null;
        if (getABVUIDataCache().isAdminMode()) return null;

        MoveContentPage backContentPage = null;
        MoveContentPage peekContentPage;
        final MoveContentPage popContentPage = getMoveStack();

        if (popContentPage != null) {
            if (popContentPage.contentId == nowContentID && popContentPage.pageNum == nowPageNum) {
                //Backボタンで自分自身が戻って来るときは捨てる（同じContentID）
                peekContentPage = peekMoveStack();
                if (peekContentPage != null && peekContentPage.contentId == nowContentID) {
                    // 次のobjectも同じContentIdの場合自分自身のObjectはStackにつまないでおく
                    backContentPage = peekContentPage;
                } else {
                    // 次のobjectが違うContentの場合
                    setMoveStack(popContentPage.contentId, popContentPage.pageNum);
                    backContentPage = null;
                }
            } else if (popContentPage.contentId == nowContentID) {
                backContentPage = popContentPage;
            } else {
                // A different content is recorded again through setMoveStack and null is returned,
                // so the caller falls back to its own handling.
                setMoveStack(popContentPage.contentId, popContentPage.pageNum);
            }
        }

        logMoveContentPage();
        return backContentPage;
    }

    /**
     * Returns the most recent entry from another content. For example, with stack
     * [(3,1),(7,1),(7,2)] and current content 7, it pops (7,2) and (7,1) and returns (3,1).
     * canBackContent runs first, so the stack is not drained when no other content is recorded.
     */
    public MoveContentPage getBackContent(long nowContentID) {
        if (!ABVDataCache.getInstance().serviceOption.isSignage()) return null;
        if (getABVUIDataCache().isAdminMode()) return null;

        MoveContentPage backContentPage = null;

        if (canBackContent(nowContentID)) {
            MoveContentPage popContentPage = getMoveStack();
            while (popContentPage != null) {
                if (popContentPage.contentId != nowContentID) break;
                popContentPage = getMoveStack();
            }
            if (popContentPage != null) {
                backContentPage = popContentPage;
            }
        }

        logMoveContentPage();
        return backContentPage;
    }

    /**
     * Backボタンを押された場合、listenerより発動しcallされる
     */
    public void setIsBackPage() {
        isBackPage = true;
    }

    /**
     * Pops and returns the top entry, or null when the stack is missing or empty.
     */
    private MoveContentPage getMoveStack() {
        if (moveStack != null && !moveStack.empty()){
            return moveStack.pop();
        }
        return null;
    }

    private MoveContentPage peekMoveStack() {
        if (moveStack != null && !moveStack.empty()){
            return moveStack.peek();
        }
        return null;
    }

    /**
     * Returns true if any entry, at any depth, belongs to a content other than nowContentID; an
     * empty stack gives false.
     */
    private boolean canBackContent(long nowContentID) {
        boolean isContent = false;
        for (MoveContentPage contentPage : moveStack) {
            if (contentPage.contentId != nowContentID) {
                isContent = true;
                break;
            }
        }
        return isContent;
    }

    private void logMoveContentPage() {

    }
}
