/*
 * Shows the settings screen as a PreferenceActivity with a custom layout and fixes portrait
 * orientation on normal-size screens. The app icon and the back key both call backToHome, which
 * picks the home activity by product code and ABook Check mode, starts it single-top and finishes
 * this screen. In ABook Check mode, onCreate copies the bundled manual PDF from assets to the
 * guide path. onResume and onPause broadcast the signage on and off intents.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;

import java.io.IOException;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.ABVProductCode;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.download.ContentFileExtractor;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.custom.MainViewActivity;
import jp.ralnovio.adf.util.FileUtil;

/**
 * 設定UI
 *
 */
public class ABookSettingActivity extends PreferenceActivity {
	private static final String TAG = "ABookSettingActivity";

	@SuppressWarnings("deprecation")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//通常サイズの画面では縦向きに固定する
        if (isNormalSize()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		
		setContentView(R.layout.ac_setting_main);

		super.findViewById(R.id.app_icon).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backToHome();
			}
		});

		if(ABVEnvironment.getInstance().isABookCheck()){
			try{
				//copy manual file
				ContentFileExtractor.getInstance().removeContentCash(0);
				// The same id 0 is passed to the cache removal and the guide path lookup, and
				// removal runs before the copy.
				String path = ContentFileExtractor.getInstance().getGuidePDFFilePath(0);
				FileUtil.copyGuidePDFFile(this.getAssets().open("ABookCheckManual.pdf"), path);
			}catch(IOException ex){
				Logger.e(TAG, "copyGuidePDFFile Exception = " + ex);
			}
		}
	}

	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Logger.d(TAG,"onKeyUp.Back");
			backToHome();
		}
		// After backToHome has called finish, the back key still falls through to the default
		// handling.
		return super.onKeyUp(keyCode,event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		//notify
		sendBroadcast(new Intent("jp.ralnovio.abook.saas.signage.on"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		super.onPause();

		//notify
		sendBroadcast(new Intent("jp.ralnovio.abook.saas.signage.off"));
	}
	
	private void backToHome() {
		Intent newIntent;
		// 製品により、戻る画面を決定する。
		if(ABVEnvironment.getInstance().productCode == ABVProductCode.KOMAS ){
			
			newIntent =  new Intent(getApplicationContext(), MainViewActivity.class);
			
		}else{
			
			if(ABVEnvironment.getInstance().isABookCheck()){
				newIntent =  new Intent(getApplicationContext(), ProjectListActivity.class);
			}else{
				newIntent =  new Intent(getApplicationContext(), HomeUIActivity.class);
			}
		}
		
		// SINGLE_TOP reuses the target activity when it is already on top of the stack instead of
		// creating another instance.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(newIntent);
		finish();
	}
    private boolean isNormalSize() {
        // Masking screenLayout isolates the size class, so large and xlarge screens keep free
        // rotation.
        int screenSize = getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;

        return screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }
}
