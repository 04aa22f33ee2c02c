/*
 * Draws an orange disc with a white ring to mark a task that has no task code yet. It also builds
 * the endless blink animation that the task code label and the pin reuse.
 */
package jp.ralnovio.abook.abv.ui.viewer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * 図面上の、タスクコードの付いていない（作成中の）タスクの位置を示す丸い印。
 */
public class ActionProjectTaskIcon extends View {

	/** 点滅の周期（ミリ秒） */
	static final int BLINK_DURATION = 500;

	/**
	 * Filled by callers to link the mark to its task.
	 */
	public String taskKey;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ActionProjectTaskIcon(Context context) {
		super(context);
	}

	public void startBlinkAnimation() {
		startAnimation(createBlinkAnimation());
	}

	public void stopAnimation() {
		clearAnimation();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Half the shorter side, so the disc fits inside a view that is not square.
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(ProjectTaskLayout.COLOR_ORANGE);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		// Example: a 40 px view gives a radius of 20 and a 4 px white ring drawn at radius 12.
		mPaint.setStrokeWidth(radius / 5f);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * 0.6f, mPaint);
	}

	/**
	 * 点滅（不透明と薄い表示の繰り返し）
	 */
	static Animation createBlinkAnimation() {
		// Fades from opaque to 20% over 500 ms, then reverses, forever, so one full blink takes 1
		// s.
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.2f);
		animation.setDuration(BLINK_DURATION);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		return animation;
	}
}
