/*
 * Shows the search help screen, whose search button returns to the activity named by the
 * "fromClassName" intent extra and then closes this screen. In reader mode the help header text is
 * hidden.
 */
package jp.ralnovio.abook.abv.ui.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVUIActivity;

public class SearchHelpActivity extends ABVUIActivity{

	public static final String TAG = "SearchHelpActivity";
	private String fromClassName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// The class name of the screen that opened this help; the search button uses it to go back
		// there.
		fromClassName = getIntent().getStringExtra("fromClassName");
		setContentView(R.layout.ac_search_help);
		ImageButton b = (ImageButton) findViewById(R.id.btn_search);
		
		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClassName(getApplicationContext().getPackageName(), fromClassName);
				// CLEAR_TOP closes any activities above an existing instance of the target, so
				// returning does not stack a second copy of the search origin.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		});
		
		if (ABVEnvironment.getInstance().isReader)
			findViewById(R.id.search_help_text_header).setVisibility(View.GONE);
	}
}
