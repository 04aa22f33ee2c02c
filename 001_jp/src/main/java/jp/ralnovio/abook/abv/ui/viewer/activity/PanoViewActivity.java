/*
 * Opens panorama content for this activity's path and content id and shows a waiting message. If
 * the device's Android version is too old, or no activity can handle the launch, it shows an alert
 * instead, and tapping OK closes the activity.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.abook.abv.ui.home.helper.PanoViewHelper;

public class PanoViewActivity extends NoPdfViewActivity  {
	private static final String TAG = PanoViewActivity.class.getSimpleName();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// Versions below JELLY_BEAN_MR1 stop here, before any launch is tried, and the message
		// text is never set.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			showAlertMessage(R.string.msg_require_ver422);
			return;
		}
		
		// ActivityNotFoundException means no installed app can handle the launch. The alert is
		// shown and the rest of onCreate is skipped.
		try {
			PanoViewHelper.getInstance().startPanoContent(this, this.path, this.contentId);
		}
		catch (ActivityNotFoundException e) {
			showAlertMessage(R.string.msg_require_chrome);
			return;
		}
		
		Logger.d(TAG, "[startPanoContent]");
		
		TextView textViewMsg = (TextView)findViewById(R.id.txt_message);
		textViewMsg.setText(getString(R.string.msg_pano_viewer));
    }
	
	/**
	 * Shows a confirm dialog with the given message resource. Its OK button calls finishActivity,
	 * so every failure path ends by closing this screen.
	 */
	private void showAlertMessage(int resId) {
		ABookAlertDialog dialog = AlertDialogUtil.createAlertDialog(PanoViewActivity.this, 
				getString(R.string.confirm), 
				getString(resId));
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishActivity();
			}
		});
		showAlertDialog(dialog);
	}
}
