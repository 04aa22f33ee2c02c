/*
 * Detects a tap made with a set number of fingers and repeated a set number of times within a time
 * window, and reports it through the abstract onMultiTap, while single taps and long presses go to
 * an internal GestureDetector. onTouchEvent counts multi-finger releases using the shared fields
 * preDownTime, tapCount and separateTouches, and forwards every event it does not consume to the
 * GestureDetector. The multi-tap path fires only while the "monitorTouchMode" preference is 0, and
 * the long-press path fires onMultiTap only when getTouchMode returns 1.
 */
package jp.ralnovio.abook.abv.ui.common.detector;

import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;

/**
 * 
 * タップの検知処理クラス
 * 
 */
public abstract class MultiTapDetector {
	
	private Context mContext;
	//タップの対象となる点の数
	private final int POINTS;
	//タップの回数
	private final int TAPS;
	//タイムアウト
	private final int TIMEOUT;
	
	private GestureDetector mGestureDetector;

	private long preDownTime = 0;

	private boolean separateTouches = false;
	
	private byte tapCount = 0;
	
	/**
	 * TIMEOUT grows with the tap count: if getDoubleTapTimeout returns 300 and taps is 2, the
	 * window is (300+100)*2 = 800 ms, doubled to 1600 ms from Android Q on.
	 */
	public MultiTapDetector(Context context, int points, int taps) {
		this.POINTS = points;
		this.TAPS = taps;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			TIMEOUT = (ViewConfiguration.getDoubleTapTimeout() + 100) * taps * 2;
		} else {
			TIMEOUT = (ViewConfiguration.getDoubleTapTimeout() + 100) * taps;
		}
		mContext = context;
		mGestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
            	MultiTapDetector.this.onSingleTapUp();
                return true;
            }
            @Override
            public void onShowPress(MotionEvent e) {
            }
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }
            @Override
            public void onLongPress(MotionEvent e) {
                if (getTouchMode() == 1) {
                	//長タップは通常のタップとして処理
                	onMultiTap();
                }
            }
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }
        });
	}
	
	/**
	 * Opens a new counting window at the given down time; elsewhere a preDownTime of 0 means the
	 * next ACTION_DOWN must call this.
	 */
	private void reset(long defaultDownTime) {
		preDownTime = defaultDownTime;
		separateTouches = false;
		tapCount = 0;
	}
	
	public abstract void onSingleTapUp();
	
	public abstract void onMultiTap();
	
    public boolean onTouchEvent(MotionEvent event) {
    	switch (event.getActionMasked()) {
    	case MotionEvent.ACTION_DOWN:
    		// For ACTION_DOWN the down time equals the event time, so the window starts at the
    		// first finger of the first tap, and later downs inside TIMEOUT keep the count going.
    		if (preDownTime == 0 || event.getEventTime() - preDownTime > TIMEOUT) {
    			//指定時間が経過した場合リセット。
				reset(event.getDownTime());
    		}
    		break;
    	case MotionEvent.ACTION_POINTER_UP:
   			// getPointerCount still includes the finger being lifted, so with POINTS 2 a
   			// two-finger tap counts once here; any other finger count clears preDownTime so the
   			// next touch restarts counting.
   			if (event.getPointerCount() == POINTS) {
   				tapCount++;
   				if (tapCount > 4) {
   					//タップ回数が4回を超えた場合は処理しない
   					return false;
   				}
   			} else {
   				preDownTime = 0;
   			}
   			break;
    	case MotionEvent.ACTION_UP:
    		// Trace with POINTS 2 and TAPS 2: the first tap's POINTER_UP makes tapCount 1 and its
    		// ACTION_UP only sets separateTouches; the second tap, still inside TIMEOUT, makes
    		// tapCount 2 and its ACTION_UP fires onMultiTap.
    		if (!separateTouches) {
            	//初回のACTION_UPは判定せずにフラグのみ立てる
                separateTouches = true;
    		} else if (tapCount == TAPS && event.getEventTime() - preDownTime < TIMEOUT &&
                    PreferenceUtil.getUserPref(mContext, "monitorTouchMode", 0) == 0) {
               //タップ回数・経過時間・モードからマルチタップを判定
            	onMultiTap();
            	// Clearing preDownTime makes the next ACTION_DOWN reset the count, and returning
            	// true keeps this final up from reaching the GestureDetector as a single tap.
            	preDownTime = 0;
            	return true;
            }
            break;
    	}
    	return mGestureDetector.onTouchEvent(event);
    }
    
	/**
	 * Unlike the check in onTouchEvent, which falls back to 0, this falls back to the integer
	 * resource default_touch_mode when the preference is unset.
	 */
	public int getTouchMode() {
		int defaultTouchMode = mContext.getResources().getInteger(R.integer.default_touch_mode);
        return PreferenceUtil.getUserPref(mContext, "monitorTouchMode", defaultTouchMode);
    }
}
