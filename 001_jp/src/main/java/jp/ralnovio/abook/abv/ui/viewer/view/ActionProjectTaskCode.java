/*
 * A rounded label that shows a task's code at its place on a drawing. It is blue or orange from
 * the task's finished flag, using the colours in ProjectTaskLayout and the blink animation shared
 * by ActionProjectTaskIcon.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

import jp.ralnovio.abook.abv.bl.dto.ProjectTaskDto;

/**
 * 図面上のタスクの位置にタスクコードを示す札。完了したタスクは青、それ以外はオレンジ。
 */
public class ActionProjectTaskCode extends TextView {

	/**
	 * Not set here; callers fill it to link the label to its task.
	 */
	public String taskKey;
	public ProjectTaskDto mProjectTaskDto;

	public ActionProjectTaskCode(Context context, ProjectTaskDto dto) {
		super(context);
		mProjectTaskDto = dto;
		setText(dto.taskCode);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		// 6 dp in pixels, also used as the corner radius; e.g. density 2 gives 12 px of side
		// padding and a 12 px radius.
		int padding = (int) (6 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, 0, padding, 0);
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(padding);
		background.setColor(dto.isFinished ? ProjectTaskLayout.COLOR_BLUE : ProjectTaskLayout.COLOR_ORANGE);
		setBackgroundDrawable(background);
	}

	public void startBlinkAnimation() {
		// Each call starts a new endless animation, which runs until stopAnimation clears it.
		startAnimation(ActionProjectTaskIcon.createBlinkAnimation());
	}

	public void stopAnimation() {
		clearAnimation();
	}
}
