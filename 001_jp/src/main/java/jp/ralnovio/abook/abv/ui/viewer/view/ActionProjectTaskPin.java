/*
 * An image pin that marks a task's place on a drawing. It picks the finished or unfinished
 * drawable from the task and blinks with the animation shared from ActionProjectTaskIcon.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.widget.ImageView;

import jp.ralnovio.abook.abv.bl.dto.ProjectTaskDto;
import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * 図面上のタスクの位置を示すピン（下端の先がタスクの位置）。完了したタスクと未完了のタスクで画像が違います。
 */
public class ActionProjectTaskPin extends ImageView {

	public String taskKey;
	public ProjectTaskDto mProjectTaskDto;

	public ActionProjectTaskPin(Context context, ProjectTaskDto dto) {
		super(context);
		mProjectTaskDto = dto;
		// FIT_CENTER keeps the pin image's aspect ratio inside the view bounds.
		setScaleType(ScaleType.FIT_CENTER);
		setImageResource(dto.isFinished ? R.drawable.ic_pin_finish : R.drawable.ic_pin_unfinish);
	}

	public void startBlinkAnimation() {
		startAnimation(ActionProjectTaskIcon.createBlinkAnimation());
	}

	public void stopAnimation() {
		clearAnimation();
	}
}
