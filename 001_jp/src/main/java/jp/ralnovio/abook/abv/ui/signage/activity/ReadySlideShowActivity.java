/*
 * Standby screen shown while no schedule plays. It displays a stand-by picture matching the
 * current orientation and aspect, or a placeholder layout when none can be loaded. The schedule
 * check task calls back into this activity, and a startable schedule hands off to
 * SlideShowActivity. Content refreshes and orientation changes reload the background.
 */
package jp.ralnovio.abook.abv.ui.signage.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.dto.ScheduleDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ScheduleLogic;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.timertask.ScheduleCheckTask;

public class ReadySlideShowActivity extends ABVSignageActivity implements ScheduleCheckTask.ScheduleCheckListener {
    private static final String TAG = "ReadySlideShowActivity";

    private LinearLayout noBackground;
    private ImageView background;
    private ScheduleLogic scheduleLogic;
    private ImageView iButton;
    
    public ReadySlideShowActivity() {
        this.scheduleLogic = AbstractLogic.getLogic(ScheduleLogic.class);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");
        
        // ScheduleCheckTask用のセットアップ
        getABVApplication().setScheduleCheckListener(this);

        setContentView(R.layout.ac_ready_slide_show);

        noBackground = (LinearLayout)findViewById(R.id.no_background);
        background = (ImageView)findViewById(R.id.background);
        setBackground();

        // A plain click opens the info action; a long press opens the password check dialog
        // instead.
        iButton = (ImageView)findViewById(R.id.info);
        iButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickInfoButton(v);
            }
        });
        iButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPasswordCheckDialog();
                // Returning true consumes the long press, so the click listener does not
                // run when the finger lifts.
                return true;
            }
        });
    }

    @Override
    public void startPlayListWithSchedule(ScheduleDto scheduleDto) {
        if (scheduleLogic.canStartSchedule(scheduleDto)) {
            Logger.d(TAG, "startPlayListWithSchedule");
            Intent intent = new Intent();
            intent.setClassName(getApplicationContext().getPackageName(), SlideShowActivity.class.getName());
            intent.putExtra("scheduleId", scheduleDto.scheduleId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onSingleTap() {
        // 何もしない
    }

    @Override
    public void stopPlayList() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setBackground();
    }
    
    
    @Override
    public void onRefreshedContent(boolean isActive, long scheduleId, final Exception error) {
        super.onRefreshedContent(isActive, scheduleId, error);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // コンテンツ更新中以外は、背景をセットする。
                if( !contentRefresher.isRefreshing() ) {
                    setBackground();
                }
            }
        });
    }

    
    /**
     * Portrait maps aspect "16_9" to "9_16" and any other aspect to "3_4"; landscape uses the
     * configured aspect as is. If the file is missing or cannot be decoded, the placeholder layout
     * is shown instead.
     */
    private void setBackground() {
        String aspect = "";
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            aspect = ABVEnvironment.getInstance().aspectType.equals("16_9") ? "9_16" : "3_4";
        } else {
            aspect = ABVEnvironment.getInstance().aspectType;
        }
        
        File bgImgFile = new File(ABVEnvironment.getInstance().getStandByPicFilePath(aspect));

        Bitmap bgImgBitmap = null;
        if (bgImgFile.exists()) {
            bgImgBitmap = BitmapUtil.getBitmap(bgImgFile.getAbsolutePath(), Bitmap.Config.ARGB_8888);
        }

        if (bgImgBitmap != null) {
        	
            noBackground.setVisibility(View.GONE);
            background.setVisibility(View.VISIBLE);
            background.setImageBitmap(bgImgBitmap);
         
        } else {
            noBackground.setVisibility(View.VISIBLE);
            background.setVisibility(View.GONE);
        }
    }
}
