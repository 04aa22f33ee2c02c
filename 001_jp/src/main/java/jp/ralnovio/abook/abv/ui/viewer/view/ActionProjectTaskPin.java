package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import jp.ralnovio.abook.abv.bl.dto.ProjectTaskDto;

/**
 * 図面上のタスクの位置を示すピン（先端がタスクの位置）。完了したタスクは青、それ以外はオレンジ。
 */
public class ActionProjectTaskPin extends View {

	public String taskKey;
	public ProjectTaskDto mProjectTaskDto;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ActionProjectTaskPin(Context context, ProjectTaskDto dto) {
		super(context);
		mProjectTaskDto = dto;
	}

	public void startBlinkAnimation() {
		startAnimation(ActionProjectTaskIcon.createBlinkAnimation());
	}

	public void stopAnimation() {
		clearAnimation();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth();
		float height = getHeight();
		float radius = width / 2f;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mProjectTaskDto.isFinished ? ProjectTaskLayout.COLOR_BLUE : ProjectTaskLayout.COLOR_ORANGE);
		// 頭の丸と、下端の先まで細くなる胴
		canvas.drawCircle(radius, radius, radius, mPaint);
		Path body = new Path();
		body.moveTo(0, radius);
		body.lineTo(width, radius);
		body.lineTo(radius, height);
		body.close();
		canvas.drawPath(body, mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(radius, radius, radius / 2.5f, mPaint);
	}
}
