/*
 * Builds image-switching widgets on a page layout. addImageChangeTap adds a ViewFlipper with one
 * empty LinearLayout slot per file and fills only the first. It must run before the other flipper
 * methods, which use the fields it sets. goIndex and goNext decode an image into a slot on demand
 * through setFlipperImage, and removeFlipperImage keeps at most two slots filled, emptying the
 * oldest when a third is filled. addImageChangeView stands apart and adds one resized image view
 * straight to a page.
 */
package jp.ralnovio.abook.abv.ui.viewer.view.action;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.cl.util.BitmapUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.util.DisplayUtil;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionImageView;

public class ImageChangeAction {

    public ViewFlipper mViewFlipper;
    /**
     * Holds the 1-based numbers of filled flipper slots, oldest first, with 0 marking a free
     * entry; the 1-based numbering is what lets 0 mean free.
     */
    private int[] mHistoryImageIndex = new int[2];
    private LinearLayout[] mFlipperLayout;
    private int mW;
    private int mH;

    private String[] mFilelist;
    private long[] mResourceIds;
    private int mPage;
    private int mIndex;
    private int mPosition;

    /**
     * True shows images whole with FIT_CENTER; false stretches them to the slot with FIT_XY.
     */
    boolean mImageAspectTypeFlag = false;

    public ImageChangeAction(){
    }

    /**
     * fileNames must hold at least one path, since the first is decoded straight away; slot 0 is
     * then recorded as 1 in the history.
     */
    public void addImageChangeTap(Context context, int x, int y, int w, int h , float scale , String[] fileNames,  long[] resourceIds ,
            RelativeLayout pageLayout, int index, int page , boolean imageAspectTypeFlag) {

        mIndex  = index;
        mPage  = page;

        mW = w;
        mH = h;

        mFilelist = fileNames;

        mResourceIds = resourceIds;

        mPosition = 0;
        mViewFlipper = new ViewFlipper(context);

        // flipperの画像サイズを決めるために作成
        mFlipperLayout = new LinearLayout[mFilelist.length];
        mImageAspectTypeFlag = imageAspectTypeFlag;

        LinearLayout.LayoutParams lp ;
        for (int i = 0; i < fileNames.length; i++) {
            mFlipperLayout[i] = new LinearLayout(context);
            // Slots use the unscaled w by h, while the flipper itself is sized by scale further
            // down.
            lp = new LinearLayout.LayoutParams(w, h);
            mViewFlipper.addView(mFlipperLayout[i], lp);
        }

        ImageView view = new ImageView(context);
        view.setPadding(0, 0, 0, 0);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        if(mImageAspectTypeFlag){
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }else {
            view.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        view.setImageBitmap(BitmapFactory.decodeFile(mFilelist[0]));        //初回表示は画像わからないので一枚目表示させる

        lp = new LinearLayout.LayoutParams(w, h);

        mFlipperLayout[0].removeAllViews();
        mFlipperLayout[0].addView(view, lp);
        mHistoryImageIndex[0] = 1;

        // Size and margins are multiplied by scale and truncated; w 200, x 10 and scale 1.5 give
        // width 300 and left margin 15.
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams((int)(w * scale), (int)(h * scale));
        lp2.setMargins((int)(x * scale), (int)(y * scale), 0, 0);
        pageLayout.addView(mViewFlipper, lp2);

    }

    /**
     * Switches to the slot without decoding into it, so a slot emptied by removeFlipperImage shows
     * as blank.
     */
    public void showImageTap( Context context, int position){
        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.inslide_left));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.outslide_right));
        mViewFlipper.setDisplayedChild(position);


    }

    /**
     * Places the view at x,y with size w by h on pageLayout; the bitmap it ends up showing is the
     * one BitmapUtil resizes for the display size.
     */
    public ActionImageView addImageChangeView(Context context, int x, int y, int w, int h, float scale, String filePath, RelativeLayout pageLayout , boolean imageAspectTypeFlag){

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.setMargins(x, y, 0, 0);

        Logger.d("mPageActionList  ", "   arrayChangeImageTap"+"  w "+w+"h"+h);
        ActionImageView view = new ActionImageView(context);
        view.setPadding(0, 0, 0, 0);

        if(imageAspectTypeFlag){
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }else {
            view.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        view.setBackgroundDrawable(null);
        view.setImageBitmap(BitmapFactory.decodeFile(filePath));

        Point screenSize = DisplayUtil.getDisplaySize(context);
        view.setImageBitmap(BitmapUtil.getResizedBitmap(filePath, screenSize.x, screenSize.y));

        pageLayout.addView(view, lp);

        return view;
    }
    public void setPage(int page){
        this.mPage = page;
    }
    public int getPage(){
        return mPage;
    }
    public void setIndex(int index){
        this.mIndex = index;
    }
    public int getIndex(){
        return mIndex;
    }

    /**
     * Any views already in the slot are replaced. The slot is then recorded in the history as
     * position + 1, which may empty the oldest slot.
     */
    public void setFlipperImage(Context context, int position){

        ImageView view = new ImageView(context);
        view.setPadding(0, 0, 0, 0);
        view.setScaleType(ImageView.ScaleType.FIT_XY);

        Logger.d("setFlipperImage  ", "   setFlipperImage    w" +mW + "          h" +mH);
        if(mImageAspectTypeFlag){
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }else {
            view.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        view.setImageBitmap(BitmapFactory.decodeFile(mFilelist[position]));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mW, mH);
        mFlipperLayout[position].removeAllViews();
        mFlipperLayout[position].addView(view, lp);


        mPosition = position;
        removeFlipperImage(position + 1);
    }

    /**
     * index is 1-based, and there are three cases. If index is already listed it moves to the end,
     * so [1,2] with 1 gives [2,1]. If an entry is free it takes that entry, so [1,0] with 2 gives
     * [1,2]. If the list is full, the oldest slot's views are removed and the list shifts, so
     * [1,2] with 3 empties slot 0 and gives [2,3].
     */
    private void removeFlipperImage(int index){
        boolean handfull = true;
        int setIndex = -1;

        for(int i = 0; i < mHistoryImageIndex.length; i++){
            if(mHistoryImageIndex[i] == index){
                // 既に履歴にある場合は末尾へ移動する
                handfull = false;
                setIndex = i;
                break;
            }
            if(mHistoryImageIndex[i] == 0) {
                setIndex = -1;
                mHistoryImageIndex[i] = index;
                handfull = false;
                break;
            }
        }
        if( setIndex > -1){
            for(int i = setIndex; i < mHistoryImageIndex.length; i++){
                if(i + 1 < mHistoryImageIndex.length){
                    if(mHistoryImageIndex[i + 1] == 0){
                        mHistoryImageIndex[i] = index;
                        break;
                    }else{
                        mHistoryImageIndex[i] = mHistoryImageIndex[i + 1];
                    }
                }else{
                    mHistoryImageIndex[i] = index;
                }
            }
        }else{
            if(handfull == true){
                // 履歴が一杯の場合は最も古い画像を外す
                mFlipperLayout[mHistoryImageIndex[0]-1].removeAllViews();
                for(int i = 0; i < mHistoryImageIndex.length; i++){
                    if(i + 1 < mHistoryImageIndex.length){
                        mHistoryImageIndex[i] = mHistoryImageIndex[i + 1];
                    }else{
                        mHistoryImageIndex[i] = index;
                    }
                }
            }
        }
    }

    /**
     * Sets the slide animations, fills the slot, then shows it; index is 0-based.
     */
    public void goIndex(Context context, int index){
        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.inslide_left));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.outslide_right));
        setFlipperImage(context, index);

        mViewFlipper.setDisplayedChild(index);
    }

    /**
     * Advances one slot and wraps to 0 after the last, so with 3 files and mPosition 2 it shows
     * slot 0. It returns the resource id at the same position, so mResourceIds must be at least as
     * long as the file list.
     */
    public long goNext(Context context){
        int position = 0;
        if(mPosition < mFilelist.length - 1){
            position = mPosition + 1;
        }

        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.inslide_left));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.outslide_right));
        setFlipperImage(context, position);

        mViewFlipper.setDisplayedChild(position);
        return mResourceIds[position];
    }

    public int getPosition(){
        return mPosition;
    }
}
