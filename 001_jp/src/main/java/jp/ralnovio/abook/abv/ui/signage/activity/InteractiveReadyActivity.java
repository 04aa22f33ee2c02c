/*
 * Shows the signage "interactive ready" screen. Sync commands arrive through onReceive, which
 * records the playlist id, index and page, looks up the content and its interactive links, then
 * runs loadContent on the UI thread. loadContent shows the content's name, detail and thumbnail.
 * When the current page links to valid interactive content, it also shows a looping finger, ripple
 * and text tap animation. While no content is loaded, a standby slideshow layout covers the
 * screen. Taps reach onSingleTap through the inherited multiTapDetector. onSingleTap either asks
 * for the ready state or opens the linked content through InteractiveHelper.
 */
package jp.ralnovio.abook.abv.ui.signage.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.InteractiveInfoDao;
import jp.ralnovio.abook.abv.bl.data.dao.PlaylistDetailDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.dto.InteractiveInfoDto;
import jp.ralnovio.abook.abv.bl.dto.PlaylistDetailDto;
import jp.ralnovio.abook.abv.bl.remote.SyncCommand;
import jp.ralnovio.abook.abv.cl.helper.SignageSyncHelper;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.signage.helper.InteractiveHelper;
import jp.ralnovio.abook.abv.ui.signage.service.SlideshowService;
import jp.ralnovio.abook.abv.ui.signage.view.SlideShowView;
import jp.ralnovio.adf.util.FileUtil;

public class InteractiveReadyActivity extends ABVSignageActivity implements SignageSyncHelper.SyncListener {

    private TextView touchMsg;
    private TextView contentName;
    private TextView contentDetail;
    private RelativeLayout imgWrapLayout;
    private RelativeLayout rootLayout;
    private ImageView imgContentThumb0;
    private ImageView imgContentThumb;
    private ImageView imgTouchText;
    private ImageView imgRipple;
    private ImageView imgFinger;
    private RelativeLayout amimLayout;
    /**
     * Page number from the last sync command; loadContent and onSingleTap pass it to
     * InteractiveHelper to find the link for that page.
     */
    private int currentPage;

    /**
     * Together with currentIndex, identifies the playlist entry named by the last sync command;
     * both are set in onReceive before any lookup.
     */
    private int currentPlaylistId;
    private int currentIndex;
    /**
     * Stays null until onReceive finds a content row; onResume uses null to decide between showing
     * the standby slideshow and calling loadContent.
     */
    private ContentDto currentContent;
    private InteractiveHelper interactiveHelper;

    private static final String TAG = "InteractiveReadyActivity";
    private RelativeLayout readySlideshowLayout;
    /**
     * Lower bound, in unscaled pixels, for the width used to place the finger image in
     * loadContent, so narrow or missing thumbnails still get a usable offset.
     */
    private static final int IMG_TOUCH_TEXT_SIZE = 227;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_interactive_ready);

        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        touchMsg = (TextView) findViewById(R.id.touchMsg);
        contentName = (TextView) findViewById(R.id.contentName);
        contentDetail = (TextView) findViewById(R.id.contentDetail);

        // The standby slideshow layout is added on top of the root layout but kept hidden;
        // onResume and onReceive switch it on or off depending on whether content is loaded.
        readySlideshowLayout = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.ac_ready_slide_show, null);
        readySlideshowLayout.setVisibility(View.GONE);
        rootLayout.addView(readySlideshowLayout);

        // Touches on the scroll view are fed to the inherited multiTapDetector, which is how
        // onSingleTap gets triggered on this screen.
        findViewById(R.id.scrollView).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return multiTapDetector.onTouchEvent(motionEvent);
            }
        });

        // set listener for sever/clientSync
        SignageSyncHelper.getInstance().setSyncListener(this);

        // interactive helper
        interactiveHelper = new InteractiveHelper(this, true);

        // start slideshow service to show image on external monitor
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            startService(new Intent(this, SlideshowService.class));
        } else {
            // Below API 17 the service is not started, so the external monitor stays empty; the
            // user is told with a long toast.
            Logger.w(TAG, "Build.VERSION.SDK_INT is %s below %s. Unable to start SlideshowService.", Build.VERSION.SDK_INT, Build.VERSION_CODES.JELLY_BEAN_MR1);
            Toast.makeText(this, R.string.cannot_show_ext_monitor, Toast.LENGTH_LONG).show();
        }

        // The views built here must exist before loadContent runs, because loadContent only sets
        // their images, sizes and visibility.
        createAnimationView();
    }

    /**
     * Builds two alternative thumbnail holders at the top centre. imgContentThumb0 sits directly
     * in imgWrapLayout and is used for plain content. imgContentThumb sits inside amimLayout,
     * stacked with the touch text, ripple and finger overlays. loadContent shows exactly one of
     * imgContentThumb0 and amimLayout.
     */
    private void createAnimationView() {
        imgWrapLayout = (RelativeLayout) findViewById(R.id.imgWrapLayout);

        // Re-applies the detail text width on every layout pass in landscape. For example, a
        // 1920x1080 display gives 1920 * 2 / 3 = 1280.
        amimLayout = new RelativeLayout(this) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                // scrollView use description width
                if (mDisplaySize.width > mDisplaySize.height) {
                    contentDetail.setWidth(mDisplaySize.width * 2 / 3);
                }
            }
        };

        imgContentThumb0 = new ImageView(this);
        RelativeLayout.LayoutParams layoutParamThum = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamThum.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParamThum.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        imgWrapLayout.addView(imgContentThumb0, layoutParamThum);
        imgContentThumb0.setVisibility(View.GONE);

        // content image
        imgContentThumb = new ImageView(this);
        RelativeLayout.LayoutParams layoutParamThum2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamThum2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParamThum2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        amimLayout.addView(imgContentThumb, layoutParamThum2);

        // text
        imgTouchText = new ImageView(this);
        imgTouchText.setImageResource(R.drawable.img_touchtext);
        RelativeLayout.LayoutParams layoutParamTouchText = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamTouchText.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParamTouchText.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParamTouchText.setMargins(0, 5, 0, 0);
        amimLayout.addView(imgTouchText, layoutParamTouchText);
        imgTouchText.setVisibility(View.INVISIBLE);

        // ripple
        imgRipple = new ImageView(this);
        imgRipple.setImageResource(R.drawable.img_ripple);
        RelativeLayout.LayoutParams layoutParamRipple = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamRipple.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParamRipple.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        amimLayout.addView(imgRipple, layoutParamRipple);
        imgRipple.setVisibility(View.INVISIBLE);

        // finger
        imgFinger = new ImageView(this);
        imgFinger.setImageResource(R.drawable.img_finger);
        RelativeLayout.LayoutParams layoutParamFinger = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The finger gets no alignment rules; its position comes only from the margins loadContent
        // sets on each load.
        amimLayout.addView(imgFinger, layoutParamFinger);
        imgFinger.setVisibility(View.INVISIBLE);

        imgWrapLayout.addView(amimLayout);
        amimLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        Logger.i(TAG, "onResume");

        super.onResume();

        // Content from an earlier sync command is shown again. Otherwise the standby slideshow
        // covers the screen until a command arrives.
        if (currentContent != null) {
            // slideshow画像非表示
            readySlideshowLayout.setVisibility(View.GONE);

            loadContent();
        } else {
            // slideshow画像表示
            readySlideshowLayout.setVisibility(View.VISIBLE);

            // clientkモードの時、server に情報を要求
            if (signageSyncHelper.isRunning() && !signageSyncHelper.isParent()) {
                // A client asks the server to resend the current state, which will come back
                // through onReceive.
                signageSyncHelper.requestMsg();
            }
        }

        // When sync is off or this device is the parent, a background task polls every 100 ms
        // until the application's SlideShowView exists. The loop ends only when the view appears
        // or the thread is interrupted.
        if (!signageSyncHelper.isRunning() || signageSyncHelper.isParent()) {
            {
                CommonExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        SlideShowView slideShowView = null;
                        while (true) {
                            slideShowView = getABVApplication().getSlideShowView();
                            if (slideShowView == null) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }

                        // The ready request is sent only while the displayed name still equals the
                        // interactive_default_content string.
                        if (slideShowView != null &&
                            contentName.getText().equals(getRString(R.string.interactive_default_content))) {
                            slideShowView.doInteractiveReady(false);
                        }
                    }
                });
            }

        }
    }

    /**
     * Precondition: currentContent is not null, since the fallback path dereferences it.
     * Interactive parameters are looked up for the current page, and the target content is then
     * checked with getContentIfValidSignage. If either step yields nothing, the screen shows
     * currentContent itself with the "playing" message and params set to null, so the plain
     * thumbnail is used instead of the animation.
     */
    private void loadContent() {
        float scaleFactor = getResources().getDisplayMetrics().density;

        InteractiveHelper.InteractiveParams interactiveParams = interactiveHelper.getInteractiveContent(currentContent, currentPage);

        // interactive content
        ContentDto contentDto = null;
        if (interactiveParams != null) {
            contentDto = interactiveHelper.getContentIfValidSignage(interactiveParams.contentId, interactiveParams.pageNum);
        }
        if (contentDto == null) {
            Logger.w(TAG, "contentDto is null currentContentId=%s page=%s", currentContent.contentId, currentPage);
            touchMsg.setText(getString(R.string.msg_playing_content));
            contentDto = currentContent;
            interactiveParams = null;
        } else {
            touchMsg.setText(Html.fromHtml(getString(R.string.msg_touch_screen)));
        }

        contentName.setText(contentDto.contentName);
        contentDetail.setText(contentDto.contentDetail);

        {
            String thumbnailPath = contentDto.thumbnailBigPath;
            if (!FileUtil.exists(thumbnailPath)) {
                thumbnailPath = contentDto.thumbnailNormalPath.replace("_THM.", "_THM@2x.");
            }
            if (!FileUtil.exists(thumbnailPath)) {
                thumbnailPath = contentDto.thumbnailNormalPath;
            }

            Bitmap imgThumbBitmap = BitmapUtil.getBitmap(thumbnailPath, Bitmap.Config.ARGB_8888);

            // Interactive content uses the thumbnail inside the animated layout; otherwise the
            // standalone thumbnail is used.
            ImageView targetImgView = (interactiveParams != null ? imgContentThumb : imgContentThumb0);
            targetImgView.setImageBitmap(imgThumbBitmap);

            // Bitmap pixels are scaled by screen density, so a 300x200 bitmap at density 2.0 is
            // laid out at 600x400. A null bitmap falls back to wrap_content.
            RelativeLayout.LayoutParams layoutParamBitmap = imgThumbBitmap != null ?
                    new RelativeLayout.LayoutParams(((int) (scaleFactor * imgThumbBitmap.getWidth())), ((int) (scaleFactor * imgThumbBitmap.getHeight()))) :
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParamBitmap.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParamBitmap.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            targetImgView.setLayoutParams(layoutParamBitmap);

            if (interactiveParams != null) {
                // touch
                int multiplyValue = Math.max(imgThumbBitmap == null ? 0 : imgThumbBitmap.getWidth(), IMG_TOUCH_TEXT_SIZE);
                RelativeLayout.LayoutParams layoutParamFinger = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParamFinger.setMargins((int) (scaleFactor * (multiplyValue / 2 - 18)), (int) (scaleFactor * (50)), 0, 0);
                imgFinger.setLayoutParams(layoutParamFinger);

                amimLayout.setVisibility(View.VISIBLE);
                imgContentThumb0.setVisibility(View.GONE);

                startTapAnimation();
            } else {
                amimLayout.setVisibility(View.GONE);
                imgContentThumb0.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs an endless three-step loop. The finger slides up over 3 s. When it ends, the ripple
     * grows from 0.8 to 1.0 over 0.8 s while the text fades in from 0.3 to 1 over 3 s. When the
     * text ends, the finger starts again, so one cycle lasts about 6 s.
     */
    private void startTapAnimation() {

        // 1. Finger
        final AnimationSet setFinger = new AnimationSet(true);
        // Uses the ripple's laid-out size: the finger starts half a ripple height lower, and the
        // ripple scales about its centre. INVISIBLE views still take part in layout, so the size
        // is available once the ripple has been laid out.
        TranslateAnimation transAnimation = new TranslateAnimation(0, 0, imgRipple.getHeight() / 2, 0);
        setFinger.addAnimation(transAnimation);
        setFinger.setDuration(3000);

        // 2. Ripple
        final AnimationSet setRipple = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, imgRipple.getWidth() / 2, imgRipple.getHeight() / 2);
        setRipple.addAnimation(scaleAnimation);
        setRipple.setDuration(800);

        // 3. Text
        final AnimationSet setText = new AnimationSet(true);
        AlphaAnimation text = new AlphaAnimation(0.3f, 1f);
        setText.addAnimation(text);
        setText.setDuration(3000);

        setFinger.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imgFinger.setVisibility(View.VISIBLE);
                imgTouchText.setVisibility(View.INVISIBLE);
                imgRipple.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgRipple.startAnimation(setRipple);
                imgTouchText.startAnimation(setText);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        setRipple.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imgRipple.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgRipple.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        setText.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imgTouchText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgTouchText.setVisibility(View.INVISIBLE);
                // Restarting the finger here, rather than when the ripple ends, ties the loop to
                // the longer text fade.
                imgFinger.startAnimation(setFinger);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        imgFinger.startAnimation(setFinger);
    }

    @Override
    protected void onStop() {
        Logger.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Recomputes the display size before applying the same landscape two-thirds width rule used in
     * onLayout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.i(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        setDisplaySize();
        // scrollView use description width
        if (mDisplaySize.width > mDisplaySize.height) {
            contentDetail.setWidth(mDisplaySize.width * 2 / 3);
        }
    }

    /**
     * The fields are stored before the lookups, so a missing playlist detail still updates page,
     * index and playlist id but leaves currentContent unchanged.
     */
    @Override
    public void onReceive(SyncCommand syncCommand) {
        Logger.i(TAG, "onReceive. %s", syncCommand.getJsonStr());
        showToastOnDebug("onReceive. %s", syncCommand.getJsonStr());

        currentPlaylistId = syncCommand.playlistId;
        currentIndex = syncCommand.index;
        currentPage = syncCommand.page;

        final PlaylistDetailDto detailDto = AbstractDao.getDao(PlaylistDetailDao.class).getPlaylistDetail(currentPlaylistId, currentIndex);
        if (detailDto == null) {
            Logger.e(TAG, "detailDto is null. playlistId=%s, index=%s", currentPlaylistId, currentIndex);
            return;
        }

        currentContent = contentDao.getContent(detailDto.contentId);

        List<InteractiveInfoDto> list = AbstractDao.getDao(InteractiveInfoDao.class).findByPlaylistIdAndListOrder(currentPlaylistId, currentIndex);

        // The helper keeps this list, and later getInteractiveContent calls resolve the link for
        // the page from it.
        interactiveHelper.setInteractiveList(list);

        // View changes are posted to the UI thread. A null content shows the standby slideshow;
        // otherwise the content is loaded and the slideshow is hidden.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                
                if (currentContent == null) {
                    Logger.e(TAG, "currentContent is null. contentId=%s", detailDto.contentId);
                    // slideshow画像表示
                    readySlideshowLayout.setVisibility(View.VISIBLE);
                } else {
                    loadContent();

                    // slideshow画像非表示
                    readySlideshowLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * While the default name is shown, a tap asks the local SlideShowView for the ready state, or
     * asks the server when no view exists. Otherwise it opens the interactive content linked to
     * the current content and page.
     */
    @Override
    protected void onSingleTap() {
        SlideShowView slideShowView = getABVApplication().getSlideShowView();
        showToastOnDebug("onSingleTap. %s", "" + SlideShowView.class.getSimpleName());

        if (contentName.getText().equals(getRString(R.string.interactive_default_content))) {
            if (slideShowView != null) {
                slideShowView.doInteractiveReady(false);
            } else {
                signageSyncHelper.requestMsg();
            }
        } else {
            interactiveHelper.showInteractiveContent(currentContent, currentPage);
        }

    }

}
