/*
 * Shows the schedule list as a square window sized from the screen's shorter side, after the
 * parent has built its content.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScheduleListActivityDialog extends ScheduleListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams params = getWindow().getAttributes();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// For example, on a 1080×1920 screen the shorter side is 1080, so width and height are
		// both (int) 864.0 = 864 px.
		params.width = (int) ((Math.min(metrics.widthPixels, metrics.heightPixels)) * 0.8);
		params.height = (int) ((Math.min(metrics.widthPixels, metrics.heightPixels)) * 0.8);

		getWindow().setAttributes(params);	
	}

}
