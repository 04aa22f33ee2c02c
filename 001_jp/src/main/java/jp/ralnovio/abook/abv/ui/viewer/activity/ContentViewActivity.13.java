/*
 * Shows a content page and overlays a cursor bitmap that follows local touches in cursor mode or
 * mirrors a cursor position received from a meeting. Local touch points are converted into page
 * coordinates and sent through meetingManager; remote page coordinates are converted back into
 * view pixels. Both directions read the current page's layout from mShowPageLayout by
 * mCurrentPageNumber, using its authoring scale and margin.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.viewer.view.ZoomRelativeLayout;
import org.json.adf.JSONObject;

/**
 * We provide the user with the viewer page.
 */
public class ContentViewActivity extends ABVContentViewActivity {

	private ToggleButton slide; //slideMode toggle button

	/**
	 * Gates drawRemoteCursor: remote positions are ignored while this is false.
	 */
	private boolean onCreateFinish = false; //View of initialization completion flag

	/**
	 * Page mapping storing the layout to the page number.
	 * Only layout that is loaded here - key is the number of pages, the page layout of the value
	 */
	private SparseArray<ZoomRelativeLayout> mShowPageLayout
	= new SparseArray<ZoomRelativeLayout>();
	
	/**
	 * Wraps the page views and paints the cursor on top of them, holding the last cursor position
	 * in mX and mY.
	 */
	private class MmainLayout extends RelativeLayout{
		
		private Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.ic_cursor);
		/**
		 * Integer half of the bitmap size, so a 41-pixel width gives 20, which is used to center
		 * the bitmap on a point.
		 */
		private float bitmapW=bitmap.getWidth()/2;
		private float bitmapH=bitmap.getHeight()/2;
		
		// メインのレイヤータッチされているか
		private boolean isTouching;
		
		// Xの位置
		private float mX;
		
		// Yの位置
		private float mY;
		
		// リモートカーソル判定
		private boolean isRemoteDraw;
		
		public MmainLayout(Context context) {
			super(context);
		}
		
	    @Override
	    protected void dispatchDraw(Canvas canvas) {
			// Children are drawn first so the cursor stays above the page.
			super.dispatchDraw(canvas);
			
			// カーソルモードの事しか変更されない
			if((isTouching && isCursorModeEnable() && !slide.isChecked())
					||isRemoteDraw
					){
				// Draws the bitmap 20 density units above the point so a finger does not hide it.
				canvas.drawBitmap(bitmap,mX-bitmapW,mY-bitmapH-convertDensitySize(20),null);
			}
	    }
	    
	    public void drawCursor(int actionType,float mX,float mY){
	    	
	    	switch (actionType) {
			
			case MotionEvent.ACTION_MOVE:
				
				isTouching=true;
				this.mX=mX;
				this.mY=mY;
				
				invalidate();
				break;
				
			case MotionEvent.ACTION_UP:
				
				invalidate();
				break;
				
			case MotionEvent.ACTION_DOWN:
				
				isTouching=true;
				this.mX=mX;
				this.mY=mY;
				
				invalidate();
				break;

			default:
				break;
			}
	    	
	    	// The local cursor is redrawn before this check, but a position is sent only in cursor
	    	// mode, with slide off and a sendable meeting.
	    	if (!isCursorModeEnable() || slide.isChecked() || !meetingManager.isSendable()) return;
			
			ZoomRelativeLayout zoomRelativeLayout= mShowPageLayout.get(mCurrentPageNumber);
			
			if (zoomRelativeLayout == null){
				Logger.e("ContentViewActivity", "zoomRelativeLayout is null");
				return;
			}
			
			Logger.v("ContentViewActivity", "AuthoringScale : " + zoomRelativeLayout.getAuthoringScale());
			
			JSONObject cursorInfo = new JSONObject();
			
			// With no margin, an empty cursorInfo is still sent. Example: mX=300, bitmapW=20,
			// left=40, scale=2 gives x=(300-20-40)/2=120.
			if (getMargin() != null) {
				cursorInfo.put("x", (mX - bitmapW - getMargin().left) / 
						zoomRelativeLayout.getAuthoringScale());
				cursorInfo.put("y", (mY - bitmapH - getMargin().top) / 
						zoomRelativeLayout.getAuthoringScale());
			}
			
			meetingManager.sendWs("cursor", getContentId(), mCurrentPageNumber, null, cursorInfo);
			
	    }
	    
	    public void drawRemoteCursor(float x,float y){
			
	    	Logger.v("ContentViewActivity", "drawRemoteCursor x=%s y=%s", x, y);
	    	
	    	// Unless both flags are set, nothing changes or repaints.
	    	if(onCreateFinish && isRemoteDraw){
	    	
	    	ZoomRelativeLayout zoomRelativeLayout= mShowPageLayout.get(mCurrentPageNumber);
			
			if (zoomRelativeLayout == null){
				
				Logger.e("ContentViewActivity", "zoomRelativeLayout is null");
				return;
			}
			
			Logger.v("ContentViewActivity", "AuthoringScale : " + zoomRelativeLayout.getAuthoringScale());
			
			if (getMargin() != null) {
				// This reverses the sending formula: with scale 2, bitmapW 20 and left 40, x=120
				// gives back 300.
				mX = x * zoomRelativeLayout.getAuthoringScale() +bitmapW + 
						getMargin().left;
				
				mY = y * zoomRelativeLayout.getAuthoringScale() + bitmapH + 
						getMargin().top;
			}
	    	
	    	invalidate();
	    	}
		}
	    
	    public void setRemoteDraw(boolean isRemote){
	    	
	    	isRemoteDraw=isRemote;
	    }
	    
	    /**
		 * 現在表示しているページのマージンを取得する
		 */
		private ZoomRelativeLayout.ViewMargin getMargin() {
			
			ZoomRelativeLayout zoomView = mShowPageLayout.get(mCurrentPageNumber);
			
			if (zoomView != null) {
				
				return zoomView.getContentPageMargin();
			}
			
			return null;
		}
	}

	/**
	 * Scroll states: idle, dragging and flinging.
	 */
	enum ScrollStatus{
		NONE,
		SCROLL,
		FLING
	}

}
