/*
 * Hosts a SlideShowView for the schedule id passed in the intent, forwarding resume, stop, finish
 * and tap events to it.
 */
package jp.ralnovio.abook.abv.ui.signage.activity;

import android.os.Bundle;
import android.widget.RelativeLayout;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.ui.signage.view.SlideShowView;

public class SlideShowActivity extends ABVSignageActivity {

  public SlideShowView slideShowView;
  private static final String TAG = "SlideShowActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Logger.i(TAG, "onCreate");

    super.onCreate(savedInstanceState);

    // Orientation is locked only on devices where rotation is allowed.
    if (isRotatable())
      setFixedOrientation(true);

    // -1 is used when the intent carries no schedule id.
    int scheduleId = getIntent().getIntExtra("scheduleId", -1);

    slideShowView = new SlideShowView(getABVApplication(), scheduleId, mDisplaySize, false);
    slideShowView.initForActivity(this, kioskLocker);
    addContentView(slideShowView.getRootLayout(), new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
  }

  @Override
  protected void onResume() {
    super.onResume();
    slideShowView.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
    slideShowView.onStop();
  }

  @Override
  public void finish() {
    Logger.i(TAG, "finish");

    // The view is finished before the activity so it can stop playback while the activity still
    // exists.
    slideShowView.finish();

    super.finish();
  }

  @Override
  protected void onSingleTap() {
    Logger.i(TAG, "onSingleTap");
    slideShowView.onSingleTap();
  }

}
