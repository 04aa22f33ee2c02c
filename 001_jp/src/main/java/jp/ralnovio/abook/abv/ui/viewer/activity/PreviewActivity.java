/*
 * Shows the images passed in the launching intent as a swipeable full-screen viewer with a row of
 * thumbnail buttons, all wrapped in a zoomable layout. onCreate builds one empty page layout per
 * image in the flipper and one thumbnail for each, then moves to the starting position. Swipes,
 * thumbnail taps and goIndex all lead into setFlipperImage, which decodes the target image on
 * demand, updates mPosition and records the page in a two-entry history. When a page outside that
 * history is shown, removeFlipperImage empties the least recently shown page and drops its bitmap,
 * so only the two latest pages stay filled. Each user navigation is also sent to the meeting
 * connection when it can send, and the object log is resumed in onResume and ended in onStop.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;
import android.widget.ViewFlipper;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.websocket.MeetingManager;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.cl.util.ContentLogUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.activity.ABVContentViewActivity;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.DisplayUtil;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionZoomLayout;

import org.json.adf.JSONObject;

/**
 * スクロール用変数と、プレビュー用リストを管理するクラスです。
 * スクロール系タイプビューです。
 **/
public class PreviewActivity extends ABVContentViewActivity{
	private static final String TAG = "PreviewActivity";

	private ViewFlipper mViewFlipper;						//フリッパー
	private LinearLayout mLayoutThumbnail;					//LinearLayout(サムネイル表示用)
	private ActionZoomLayout mZoomLayout;					//ActionZoomLayout
	
	/**
	 * One container per image, added to the flipper in order so that child index equals image
	 * index. Only pages in the history hold an ImageView.
	 */
	private LinearLayout[] mFlipperLayout;					//LinearLayout(フリッパー用)
	private String[] mFilePath;								//画像のパス
	/**
	 * Cache of full-size decoded images by index. An entry stays null until it is decoded, and is
	 * set back to null when its page leaves the history.
	 */
	private Bitmap[] FripperBitmap;							//フリッパーに貼り付けるBitmap
	
	/**
	 * Index of the shown page, counted from 0. After onCreate reads the start value, only
	 * setFlipperImage changes it.
	 */
	private int mPosition;									//表示位置
	private int mMaxImg;									//最大画面数
	/**
	 * The two most recently shown pages, oldest first, stored as index plus one because 0 marks an
	 * empty slot.
	 */
	private int[] mHistoryImageIndex = new int[2];			//画像履歴
	
	/**
	 * Recorded at ACTION_DOWN and compared with the x position at ACTION_UP to find the swipe
	 * direction and distance.
	 */
	private float mStartX;									//Touch イベント処理用
	
	/**
	 * Thumbnail buttons are sized in raw pixels, while their bitmaps are decoded at 50dp.
	 */
	private static final int THUMBNAIL_WIDTH = 100;			// サムネイルの幅
	private static final int THUMBNAIL_HEIGHT = 100;		// サムネイルの高さ
	
	/**
	 * Id read from the intent, with -1 when absent, and used to resume and end the object log.
	 */
	private int objectLogId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		// This must run before setContentView adds content, because a window feature cannot be
		// requested once content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The zoom layout wraps the whole inflated screen, so that pinch touches forwarded from
		// the flipper scale everything.
		mZoomLayout = new ActionZoomLayout(this);
		mZoomLayout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams zoomLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		mZoomLayout.addView(this.getLayoutInflater().inflate(R.layout.ac_preview, null), zoomLp);
		setContentView(mZoomLayout);

		Intent extras = getIntent();
		
		// Reading logs are turned off when an object id is set or when log sending is disabled.
		if(this.objectId != -1 || ABVEnvironment.getInstance().disableLogSend){
			this.readingLogFlg = false;
		}
		this.objectLogId = extras.getIntExtra("objectLogId", -1);
		this.mPosition = extras.getIntExtra("Position",0);
		// The image count sets every array size. Paths come from the extras FILEPATH1 to
		// FILEPATHn, which are numbered from 1.
		this.mMaxImg = extras.getIntExtra("imageSize",0);
		
		mViewFlipper = (ViewFlipper)findViewById(R.id.viewFlipperPreview);
		mLayoutThumbnail = (LinearLayout)findViewById(R.id.layoutThumbnail);
		
		this.mFlipperLayout = new LinearLayout[mMaxImg];

		this.mFilePath = new String[mMaxImg];
		ImageButton[] imgBtn = new ImageButton[mMaxImg];
		for (int i=0;i<mMaxImg;i++) {
			imgBtn[i] = new ImageButton(this);
			imgBtn[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imgBtn[i].setAdjustViewBounds(true);
			
			this.mFilePath[i] = extras.getStringExtra("FILEPATH"+(i+1));
			// A missing path aborts the screen: a toast is shown, the activity finishes, and the
			// rest of setup is skipped.
			if(this.mFilePath[i] == null){
				ABVToastUtil.showMakeText(getApplication(), "Error: No Image File", Toast.LENGTH_SHORT);
				finishActivity();
				return;
			}
			// *****[サムネイルの処理]*****
			{
				final float scale = getResources().getDisplayMetrics().density;
				final int dp = 50;
				// Converts 50dp to pixels with rounding. At density 2.0 this gives (int)(100.5) =
				// 100.
				final int px = (int)(dp * scale + 0.5f);

				Bitmap bm = BitmapUtil.getResizedBitmap(this.mFilePath[i], px, px, Bitmap.Config.RGB_565, false);
				imgBtn[i].setImageBitmap(bm);
			}
			// *****[サムネイルの処理]*****

			mFlipperLayout[i] = new LinearLayout(this);
			mFlipperLayout[i].setGravity(Gravity.CENTER);

			LinearLayout.LayoutParams flipperLp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT); 
			
			// Pages are added in image order, which setDisplayedChild in goIndex relies on.
			mViewFlipper.addView(mFlipperLayout[i], flipperLp);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
			mLayoutThumbnail.addView(imgBtn[i], lp);
			// サムネイルタップイベント
			setBtnClick(imgBtn[i],i);
		}
		// *****[フリッパーの処理]*****
		{
			//ImageViewの作成
			ImageView imgView = new ImageView(this);
			imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			imgView.setAdjustViewBounds(true);

			FripperBitmap = new Bitmap[mMaxImg];
			// Only the first image is decoded up front and placed in page 0, whatever the start
			// position is.
			FripperBitmap[0] =  resizeBitmap(mFilePath[0]);
			imgView.setImageBitmap(FripperBitmap[0]);

			LinearLayout.LayoutParams flipperLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
			mFlipperLayout[0].addView(imgView, flipperLp);

			// Records image 0 (stored as 1) in the history, so that a later eviction can free its
			// bitmap.
			mHistoryImageIndex[0] = 1;
		}
		// *****[フリッパーの処理]*****

		// *****[フリッパーのタッチイベント処理]*****
		mViewFlipper.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {

				// A single-finger touch while not zoomed is treated as a swipe and consumed.
				// Multi-finger touches, and any touch while zoomed, go to the zoom layout and
				// return false.
				if (mZoomLayout.isZooming() == false) {

					if(event.getPointerCount()==1)
					{
						// 親ビューにタッチイベントを横取りさせない
						PreviewActivity.this.mViewFlipper.getParent().
						requestDisallowInterceptTouchEvent(true);

						switch(event.getAction()) {

	                    case MotionEvent.ACTION_DOWN:
	                    	// down
	                    	mStartX = event.getX();
	                        break;

	                    case MotionEvent.ACTION_UP:
	                    	// up
	                        if (mStartX > event.getX()) {
	                        	// 左方向
	                        	if(mPosition < (mMaxImg-1)) {
	                        		
	                        		// A swipe counts only when it moves more than 50 pixels. Down
	                        		// at x=300 and up at x=220 moves 80 and goes to the next
	                        		// image; up at x=270 does nothing.
	                        		if(mStartX - event.getX()>50) {
	                        			// The remote event carries the target index and is sent
	                        			// before the page actually changes.
	                        			setRemoteEventPreview(mPosition+1);
	                        			goNext();
	                        		}
	                        	}
	                        } else if (mStartX < event.getX()) {
	                        	// 右方向
	                        	if(mPosition > 0) {
	                        		
	                        		if(event.getX() - mStartX>50) {
	                        			setRemoteEventPreview(mPosition-1);
	                            		goPrevious();
	                        		}
	                        		
	                        	}
	                        }
	                        break;
	                        
					      }
					      return true;
					}
					else
					{
						mZoomLayout.onTouchEvent(event);
						return false;
					}
				} else {
					mZoomLayout.onTouchEvent(event);
					return false;
				}
			}
		});
		
		// *****[フリッパーのタッチイベント処理]*****
		    
		//初めに表示する画像を移動
		goIndex(this.mPosition);
		
		ImageButton backButton = (ImageButton)findViewById(R.id.imgBtnBack);
		backButton.setPadding(0, 0, 0, 0);
		backButton.setAdjustViewBounds(true);
		backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		backButton.setBackgroundDrawable(null);
		backButton.setContentDescription(getResources().getString(R.string.cont_desc));
		backButton.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_dialog));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});

		ActivityHandlingHelper.getInstance().setObjectViewActivity(this);
	}

	/**
	 * 
	 * <pre>
	 * 概要：サムネイルボタンイベント
	 * 詳細：
	 * 	タップされたサムネイルのインデックスを取得し、
	 * 		goIndex(int)を呼び出し画像を表示する。
	 * </pre>
	 *
	 **/
	private void setBtnClick(ImageButton imgBtn, final int cnt){
		imgBtn.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				// A tap on the current thumbnail, or any tap while zoomed, is ignored.
				if(mPosition != cnt && !mZoomLayout.isZooming()) {
					setRemoteEventPreview(cnt);
					goIndex(cnt);
				}
			}
		});
	}


	public int getMaxImg(){
		return mMaxImg;
	}
	/**
	 * 
	 * <pre>
	 * 概要：指定した位置のページに移動する
	 * 詳細：
	 * 	渡されたインデックスを元にアニメーションの種類を決め、
	 * 		指定された画面に移動する。
	 * @param nextPosition	next-page
	 * </pre>
	 **/
	public void goIndex(int nextPosition) {
		// The direction is chosen before setFlipperImage runs, because that call overwrites
		// mPosition with the target.
		if(mPosition > nextPosition) {
			mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.inslide_left));
			mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.outslide_right));
		} else {
			mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.inslide_right));
			mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.outslide_left));
		}
		setFlipperImage(nextPosition);
		// Jumps straight to the child whose index matches the image index.
		mViewFlipper.setDisplayedChild(nextPosition);
	}

	/**
	 * 
	 * <pre>
	 * 概要：次のページに移動する
	 * 詳細：次のページに移動し、現ページを履歴にプッシュする
	 * </pre>
	 **/
	private void goNext() {
		// showNext moves exactly one child forward, so the shown child must already match
		// mPosition. The touch handler checks the upper bound before calling this.
		mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.inslide_right));

		mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.outslide_left));

		setFlipperImage(mPosition+1);
		mViewFlipper.showNext();
	}

	/**
	 * 
	 * <pre>
	 * 概要：前のページに移動する
	 * 詳細：前のページに移動し、現ページを履歴にプッシュする
	 * </pre>
	 **/
	private void goPrevious() {
		mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.inslide_left));
		
		mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.outslide_right));
		
		// The lower bound of 0 is checked by the touch handler before this call.
		setFlipperImage(mPosition-1);
		mViewFlipper.showPrevious();
	}

	/**
	 * 
	 * <pre>
	 * 概要：フリッパーにイメージをセット
	 * 詳細：
	 * 	指定イメージを作成し、フリッパーにセットする。
	 * 		セット後、履歴から外れたイメージを破棄する。
	 * @param cnt	指定photo-image
	 * </pre>
	 **/
	private void setFlipperImage(int cnt) 
	{		
		// A new ImageView is built on every call and replaces whatever the page layout held.
		ImageView imgView = new ImageView(this);


		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		imgView.setAdjustViewBounds(true);
		
		// Each image is decoded when missing and reused from the array until it leaves the history.
		if(FripperBitmap[cnt] == null){
			FripperBitmap[cnt] = resizeBitmap(mFilePath[cnt]);
		}
		imgView.setImageBitmap(FripperBitmap[cnt]);

		LinearLayout.LayoutParams flipperLp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		mFlipperLayout[cnt].removeAllViews();

		mFlipperLayout[cnt].addView(imgView, flipperLp);

		this.mPosition = cnt;
		
		// The history stores index plus one, so showing image 2 records 3.
		removeFlipperImage(cnt+1);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		// Back is handled on key up. It finishes with a result instead of passing the key on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity();
			return false;
		}
		return super.onKeyUp(keyCode, msg);
	}

	@Override
	protected void finishActivity(){

		// The caller receives RESULT_OK with an empty intent.
		Intent intent = new Intent();

		setResult(RESULT_OK, intent);

		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

			/**
			 * 
			 * <pre>
			 * 概要：保持用画像の履歴を管理する
			 * 詳細：
			 * 	画像のインデックスを履歴にプッシュし、必要なら履歴から削除する。
			 * @param cnt	次に新規追加する画像のインデックス
			 * </pre>
			 *
			 **/
			private void removeFlipperImage(int cnt) {
				// removeKey marks the slot already holding cnt. isFull stays true only if the loop
				// finds neither cnt nor an empty slot.
				int removeKey = -1;
				boolean isFull = true;
				for(int j = 0;j < mHistoryImageIndex.length;j++){
					if(mHistoryImageIndex[j] == cnt){
						removeKey = j;
						break;
					}
					if(mHistoryImageIndex[j] == 0){
						mHistoryImageIndex[j] = cnt;
						isFull = false;
						break;
					}
				}
				// 既に履歴にある場合は末尾へ移動、履歴が満杯なら最古の画像を破棄して追加
				if(removeKey > -1){
					for(int li = removeKey;li < mHistoryImageIndex.length;li++){
						if(li + 1 < mHistoryImageIndex.length){
							if(mHistoryImageIndex[li + 1] == 0){
								mHistoryImageIndex[li] = cnt;
								break;
							}
							mHistoryImageIndex[li] = mHistoryImageIndex[li+1];
						}else{
							mHistoryImageIndex[li] = cnt;
						}
					}
				}else if(isFull){
					mFlipperLayout[mHistoryImageIndex[0]-1].removeAllViews();
					FripperBitmap[mHistoryImageIndex[0]-1] = null;
					for(int li = 0;li < mHistoryImageIndex.length;li++){
						if(li + 1 < mHistoryImageIndex.length){
							mHistoryImageIndex[li] = mHistoryImageIndex[li+1];
						}else{
							mHistoryImageIndex[li] = cnt;
						}
					}
				}
			}

			private void setRemoteEventPreview(int imageIndex){

				meetingManager = MeetingManager.getInstance();
				// Nothing is sent unless the meeting manager reports that it can send.
				if(meetingManager.isSendable()){
				
					JSONObject msg = new JSONObject();
					msg.put("imageIndex",imageIndex);
					// Sends the action name with this content id, page number and object id, plus
					// the image index as JSON.
					meetingManager.sendWs("imagePreViewAction",this.getContentId(),this.objectPageNumber,this.getObjectId(),msg);
				}
			}
			
			@Override
			public void onResume() {
				Logger.i(TAG, "onResume");
				super.onResume();
				// Pairs with endObjectLog in onStop, so each return to this screen resumes the
				// same object log.
				ContentLogUtil.getInstance().resumeObjectLog(getContentId(),this.objectLogId);
				
			}
			
			@Override
			protected void onStop() {
				super.onStop();
				ContentLogUtil.getInstance().endObjectLog(getContentId(),this.objectLogId);
			}

			private Bitmap resizeBitmap(String filePath){
				Point displaySize = DisplayUtil.getDisplaySize(PreviewActivity.this);
				int width = displaySize.x;
				int height = displaySize.y;
				
				// Reads the image's width and height, so the fit can be worked out before the full
				// decode.
				BitmapFactory.Options options = BitmapUtil.getBitmapDimensions(filePath);
				int imageW = options.outWidth;
				int imageH = options.outHeight;
				// Fits the image inside the display while keeping its aspect ratio. On a 1080x1920
				// display, a 4000x3000 image gets f_height 810, giving 1080x810. A 3000x4000 image
				// gets f_width 1440, which is wider than 1080, so the height becomes
				// 1080*4000/3000 = 1440, giving 1080x1440.
				if(imageW > imageH){
					int f_height = (int)((width * imageH) / (float)imageW);
					if(f_height > height){
						width = (int)((height * imageW) / (float)imageH);
					}else{
						height = f_height;
					}
				}else{
					int f_width = (int)((height * imageW) / (float)imageH);
					if(f_width > width){
						height = (int)((width * imageH) / (float)imageW);
					}else{
						width = f_width;
					}
				}
				
				// Decodes at the computed size in RGB_565, which uses two bytes per pixel.
				Bitmap resizeBitmap = BitmapUtil.getResizedBitmap(
						filePath, width, height, Bitmap.Config.RGB_565,true);
				return resizeBitmap;
			}
	
}
