/*
 * Shows an image-editing panel inside a dialog: a black top bar of text actions sits above a frame
 * whose onDraw scales the bitmap to fit, runs it through the image picker's native filter, and
 * overlays the crop rectangle with handles and a translucent frame. Crop bounds come from the base
 * view as insets in bitmap pixels and are mapped into the on-screen rectangle on every draw pass.
 * The drawing helpers share one Paint and several scratch rects held as fields, so each helper
 * resets the Paint before configuring it. The resizeCheck methods clamp a crop rect to the image
 * frame while keeping an aspect ratio, and enforce a minimum size per dragged handle. The original
 * and OK actions hand the unfiltered bitmap back to the base view and dismiss the dialog.
 */
package oz.viewer.ui.edit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import oz.resource.OZAndroidResource;

public class AEditableImageView extends AEditableLinearLayout{
    /**
     * Middle area that draws the image and the crop overlay; created in addViewLayout.
     */
    FrameLayout m_imageEditor_middle_Layout;
    
    PointF m_touchPoint;
    RectF mOriTrackerRect;
    RectF mTrackerRect;
    RectF mDrawTempRect;
    Rect mDrawTempRectI;
    /**
     * Eight handle positions, indexed by the TOP_LEFT to BOTTOM_RIGHT constants and filled by
     * calcResizeRectPoint.
     */
    PointF[] m_point;
    Dialog m_dialog;
    Bitmap m_editableBitmap;
    float mX, mY;
    private final float TOUCH_TOLERANCE = 4;
    /**
     * Handle indices: they index m_point and are the changeMode values resizeCheckMinimum switches
     * on; their order matches the order drawAdjustRect draws its circles in.
     */
    private final int TOP_LEFT = 0;
    private final int TOP_CENTER = 1;
    private final int TOP_RIGHT = 2;
    private final int CENTER_LEFT = 3;
    private final int CENTER_RIGHT = 4;
    private final int BOTTOM_LEFT = 5;
    private final int BOTTOM_CENTER = 6;
    private final int BOTTOM_RIGHT = 7;
    int m_changeMode = -1;
       
    boolean isMoveMode;
    /**
     * Screen rectangle the bitmap is drawn into; allocated on the first draw, recomputed on every
     * pass, and the crop mapping is expressed relative to it.
     */
    RectF m_dst_rect;
    /**
     * Single Paint reused for the bitmap, the shade, the handles and the crop frame.
     */
    Paint mDrawPaint;
    AEditableCanvasView m_editableCanvasView;
    
    /**
     * All scratch objects are allocated before addViewLayout, since the middle frame's onDraw
     * reads them. onDraw dereferences editBitmap and divides by its width and height, so it must
     * be non-null with non-zero size.
     */
    public AEditableImageView(Context context, AEditableCanvasView AEditableCanvasView, Dialog dialog, Bitmap editBitmap, AEditableBaseView view) {
        super(context, view);

        this.m_editableCanvasView = AEditableCanvasView;
        this.m_dialog = dialog;
        this.m_editableBitmap = editBitmap;
        m_touchPoint = new PointF();
        mOriTrackerRect = new RectF();
        mTrackerRect = new RectF();
        mDrawTempRect = new RectF();
        mDrawTempRectI = new Rect();
        m_point = new PointF[8];
        for(int i = 0; i < m_point.length; i++)
        {
            m_point[i] = new PointF();
        }
        mDrawPaint = new Paint();
        this.setBackgroundColor(Color.WHITE);
        this.setOrientation(LinearLayout.VERTICAL);
        addViewLayout();
    }
    
    /**
     * Adds the top bar first and the middle frame second, so the vertical layout stacks them in
     * that order; the frame's MATCH_PARENT height takes the remaining space.
     */
    private void addViewLayout()
    {
        LinearLayout topLayout = new LinearLayout(this.getContext());
        topLayout.setBackgroundColor(Color.BLACK);
        // This padding also serves as the image's horizontal margin in the orientation-1 layout,
        // which reads topLayout.getPaddingLeft().
        AEditableUtil.setViewPadding(topLayout, AEditableConst$Size.EDITABLE_GAP_10);
        topLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setTopLayout(topLayout);
        addView(topLayout);
        //////////////////////////////////////////////////////////////////////////////////
        /// middle - 영상 영역  
        //////////////////////////////////////////////////////////////////////////////////
            
        m_imageEditor_middle_Layout = new FrameLayout(this.getContext()) {
            @Override
            protected void onDraw(Canvas canvas)
            {
                super.onDraw(canvas);
                // Orientation 1 fits the bitmap to the width inside the bar's side padding and
                // falls back to fit-to-height; any other orientation fits to height first, falls
                // back to fit-to-width, and centers on both axes.
                if(m_editableCanvasView.getOrientation() == 1)
                {
                    if(m_dst_rect == null)
                    {
                        m_dst_rect = new RectF();
                    }
                    
                    m_dst_rect.left = topLayout.getPaddingLeft();
                    m_dst_rect.right = this.getMeasuredWidth() - topLayout.getPaddingLeft();
                    m_dst_rect.top = 0;
                    // Example: measured width 1000, padding 20, bitmap 1000x500: the frame is 960
                    // wide and 480 tall.
                    float dst_rect_height = m_dst_rect.width() * m_editableBitmap.getHeight() / m_editableBitmap.getWidth();
                    m_dst_rect.bottom = 0 + dst_rect_height;
                    
                    // Too tall for the view, so fit to height instead. The width here is computed
                    // in int arithmetic, so its fraction is dropped, and the frame stays at the
                    // left padding rather than being centered horizontally.
                    if(m_dst_rect.height() > this.getMeasuredHeight())
                    {
                        m_dst_rect.top =  0;
                        m_dst_rect.bottom = 0 + this.getMeasuredHeight();
                        dst_rect_height = this.getMeasuredHeight();
                        m_dst_rect.left = topLayout.getPaddingLeft();
                        m_dst_rect.right = topLayout.getPaddingLeft() + this.getMeasuredHeight() * m_editableBitmap.getWidth() / m_editableBitmap.getHeight();
                    }
                    // Only the vertical offset centers the frame; horizontally it is just shifted
                    // by this view's own left padding.
                    m_dst_rect.offset(this.getPaddingLeft(), (this.getHeight() - dst_rect_height) / 2);
                    
                    // isFilter 처리를 위한 imageFilter Bitmap 저장 영역 세팅
                    m_editableCanvasView.getBaseView().getICImagePickerWnd().nativeImageFilterBitmapSetRect((int)m_dst_rect.width(), (int)m_dst_rect.height());
                    
                    // original bitmap src image에 Filter 적용  
                    Bitmap setSrcBitmap = m_editableBitmap;
                    // The native rect is set to the frame's integer size before the filter runs.
                    // applyImageFilter returns the source itself when filtering yields nothing.
                    setSrcBitmap = applyImageFilter(m_editableBitmap);
                    
                    // mDrawPaint is not reset here, so the bitmap draws with the state the
                    // previous pass's crop overlay left on it; only the first pass uses a fresh
                    // Paint.
                    canvas.drawBitmap(setSrcBitmap, null, m_dst_rect, mDrawPaint);
                    // image 선택시 바운더리값 셋팅
                    RectF rect = m_editableCanvasView.getBaseView().getCropRect();
                    // The crop rect holds insets in bitmap pixels: left and top are measured from
                    // the bitmap's left and top edges, right and bottom from its right and bottom
                    // edges. A null result is treated as zero insets, which is the whole image.
                    if(rect == null)
                    {
                        rect = new RectF();
                    }
                    
                    // Each inset is scaled by frame size over bitmap size, and the screen
                    // coordinates are written back into the same RectF. Example: frame 960 wide,
                    // bitmap 1000 wide, left inset 100 gives left = frame.left + 96.
                    rect.left = m_dst_rect.left + m_dst_rect.width() * rect.left / m_editableBitmap.getWidth();
                    rect.right = m_dst_rect.right - m_dst_rect.width() * rect.right / m_editableBitmap.getWidth();
                    rect.top = m_dst_rect.top + m_dst_rect.height() * rect.top / m_editableBitmap.getHeight();
                    rect.bottom = m_dst_rect.bottom - m_dst_rect.height() * rect.bottom / m_editableBitmap.getHeight();
                    // Reached when the mapped left lies left of the frame. The rect's width is
                    // made equal to its height and centered in the frame. Top and bottom are then
                    // derived from the horizontal edges and from how far the original mapped left
                    // and right sat from the frame edges.
                    if(m_dst_rect.left>rect.left)
                    {
                        // left, right가 최대 값과 바꼈으니
                        // 원래 top, bottom에 바뀐것이고, top,bottom을  left, right로 바꿔준다. rect.height() > rect.width()인 경우 
                        
                        float new_left = rect.left;
                        float new_right = rect.right;
                        
                        // Gap that centers a span as wide as the rect's current height; e.g. frame
                        // 960 wide and rect height 600 give 180 on each side.
                        float hori_gap = (m_dst_rect.width() -rect.height() ) /2;
                        rect.left=m_dst_rect.left+hori_gap;
                        rect.right=m_dst_rect.right-hori_gap;
                        
                        if(rect.width() > rect.height())
                        {
                            hori_gap = (rect.width() - rect.height()) / 2;
                            rect.left += hori_gap;
                            rect.right -= hori_gap;
                            
                            rect.left -= (new_left - m_dst_rect.left - hori_gap);
                            rect.right += (m_dst_rect.right - new_right - hori_gap);
                            
                            rect.top = new_left - hori_gap;
                            rect.bottom = new_right + hori_gap;
                        }
                        else
                        {
                            hori_gap = (rect.height() - rect.width()) / 2;
                            
                            rect.top = rect.left - hori_gap;
                            rect.bottom = rect.right + hori_gap;
                            
                            rect.left = new_left;
                            rect.right = new_right;
                               
                            rect.top -= (new_left - m_dst_rect.left - hori_gap);
                            rect.bottom += (m_dst_rect.right - new_right - hori_gap);
                        }
                    }
                    else if(m_dst_rect.top>rect.top)
                    {
                        // Mirror case for a mapped top above the frame: the height becomes the
                        // current width, centered vertically, and is shrunk again if it still
                        // exceeds the width.
                        float vertical_gap = (m_dst_rect.height() -rect.width() ) /2;
                        rect.top=m_dst_rect.top+vertical_gap;
                        rect.bottom=m_dst_rect.bottom-vertical_gap;
                        
                        if(rect.height() > rect.width())
                        {
                            vertical_gap = (rect.height() - rect.width()) / 2;
                            rect.top += vertical_gap;
                            rect.bottom -= vertical_gap;
                        }
                    }
                    // Shade thickness is 24 here and 18 in the other orientation; the crop frame
                    // is drawn after the handles, so it lands on top of them.
                    drawAdjustRect(canvas, rect, 24);
                    case_of_cropping(canvas, m_dst_rect, rect);
                }
                else
                {
                    if(m_dst_rect == null)
                    {
                        m_dst_rect = new RectF();
                    }
                    Bitmap setSrcBitmap = m_editableBitmap;
                    // This branch filters before sizing because the frame is sized from the
                    // filtered bitmap's dimensions. The crop mapping below still divides by the
                    // original bitmap's size.
                    setSrcBitmap = applyImageFilter(m_editableBitmap);
                    m_dst_rect.left = 0;
                    // Fit to height first, in int arithmetic. Example: view 1000x600, bitmap
                    // 400x300: width 800 and height 600 fit, and the offset below adds the left
                    // padding plus 100 to center it.
                    m_dst_rect.right = this.getMeasuredHeight() * setSrcBitmap.getWidth() / setSrcBitmap.getHeight();
                    m_dst_rect.top = 0;
                    float dst_rect_height = m_dst_rect.right * setSrcBitmap.getHeight() / setSrcBitmap.getWidth();
                    m_dst_rect.bottom = 0 + dst_rect_height;
                    // Too wide, so fit to width, with the height again in int arithmetic. Example:
                    // view 1000x600, bitmap 800x300: fit-to-height gives 1600, so the width
                    // becomes 1000 and the height 375.
                    if(m_dst_rect.right > this.getMeasuredWidth())
                    {
                        m_dst_rect.left = 0;
                        m_dst_rect.right = 0 + this.getMeasuredWidth();
                        dst_rect_height = this.getMeasuredWidth() * setSrcBitmap.getHeight() / setSrcBitmap.getWidth();
                        m_dst_rect.top = 0;
                        m_dst_rect.bottom = dst_rect_height;
                    }
                    m_dst_rect.offset(this.getPaddingLeft() + (this.getWidth() - m_dst_rect.width())/ 2, (this.getHeight() - dst_rect_height) / 2);
                    
                    // isFilter 처리를 위한 imageFilter Bitmap 저장 영역 세팅
                    m_editableCanvasView.getBaseView().getICImagePickerWnd().nativeImageFilterBitmapSetRect((int)m_dst_rect.width(), (int)m_dst_rect.height());
                    
                    canvas.drawBitmap(setSrcBitmap, null, m_dst_rect, mDrawPaint);
                    
                    // Same bitmap-pixel inset mapping as the other branch, but without the
                    // edge-repair steps.
                    RectF rect = m_editableCanvasView.getBaseView().getCropRect();
                    if(rect == null)
                    {
                        rect = new RectF();
                    }
                    
                    rect.left = m_dst_rect.left + m_dst_rect.width() * rect.left / m_editableBitmap.getWidth();
                    rect.right = m_dst_rect.right - m_dst_rect.width() * rect.right / m_editableBitmap.getWidth();
                    rect.top = m_dst_rect.top + m_dst_rect.height() * rect.top / m_editableBitmap.getHeight();
                    rect.bottom = m_dst_rect.bottom - m_dst_rect.height() * rect.bottom / m_editableBitmap.getHeight();
                    drawAdjustRect(canvas, rect, 18);
                    case_of_cropping(canvas, m_dst_rect, rect);
                }
            }

            // Draws the crop rect's shade and its eight resize handles. The shade uses the rect
            // grown outward by half the thickness, with int division (24 gives 12 px, 18 gives 9
            // px). The handles are white circles of radius 8 at the same points
            // calcResizeRectPoint computes.
            void drawAdjustRect(Canvas canvas, RectF rect, int outShadowThickness)
            {
                mDrawPaint.reset();
                mDrawPaint.setAntiAlias(true);
                mDrawPaint.setStyle(Paint.Style.STROKE);
                mDrawPaint.setStrokeWidth(outShadowThickness);
                mDrawPaint.setColor(Color.BLACK);
                mDrawPaint.setAlpha(64);       
                
                RectF lineRect = new RectF(rect);
                lineRect.inset(-outShadowThickness/2, -outShadowThickness/2);        
                
                new TrackerShadeDrawable(true, lineRect).draw(canvas);
                
                // The reset clears the stroke style and the 64 alpha, so the handles come out as
                // opaque white fills.
                mDrawPaint.reset();
                final int REVISED_RECT_THICKNESS = 8;
                mDrawPaint.setAntiAlias(true);
                mDrawPaint.setStyle(Paint.Style.FILL);
                
                mDrawPaint.setColor(Color.WHITE);
                
                // resize handles at the corners and edge centers
                canvas.drawCircle(rect.left, rect.top , REVISED_RECT_THICKNESS , mDrawPaint);
                canvas.drawCircle((rect.right+rect.left)/2, rect.top , REVISED_RECT_THICKNESS , mDrawPaint);
                canvas.drawCircle(rect.right, rect.top , REVISED_RECT_THICKNESS, mDrawPaint);
                
                canvas.drawCircle(rect.left, (rect.top+rect.bottom)/2 , REVISED_RECT_THICKNESS, mDrawPaint);
                canvas.drawCircle(rect.right, (rect.top+rect.bottom)/2 , REVISED_RECT_THICKNESS, mDrawPaint);
                
                canvas.drawCircle(rect.left, rect.bottom , REVISED_RECT_THICKNESS, mDrawPaint);
                canvas.drawCircle((rect.right+rect.left)/2, rect.bottom, REVISED_RECT_THICKNESS, mDrawPaint);
                canvas.drawCircle(rect.right, rect.bottom , REVISED_RECT_THICKNESS, mDrawPaint);
            }

            // Draws a frame on the crop edge. In a layer, limitRect is filled white, then its
            // interior one pixel in is cleared. The layer is composited at alpha 160, leaving a
            // translucent one-pixel border.
            final void case_of_cropping(Canvas canvas, RectF mTempDstrect, RectF limitRect)
            {   
                if(mDrawTempRect == null)
                {
                    mDrawTempRect = new RectF(limitRect);
                }
                else
                {
                    mDrawTempRect.set(limitRect);
                }
                
                mDrawTempRect.inset(1, 1);
                mDrawPaint.reset();
                
                // In overwrite placement the layer spans the whole canvas, so besides the frame it
                // also darkens the four bands of the image frame outside limitRect. Otherwise the
                // layer is bounded to limitRect and only the frame shows.
                if(m_editableCanvasView.getBaseView().getICImagePickerWnd().IsEditablePlacementOverwrite())
                {
                 // crop된 부분외에 영역 gray로 처리
                    mDrawPaint.setColor(Color.WHITE);
                    mDrawPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
                    mDrawPaint.setAlpha(255);
                    // Everything drawn until restoreToCount is composited at alpha 160, including
                    // the gray bands, so they come out translucent even though their own alpha is
                    // forced to 255.
                    int sc = canvas.saveLayerAlpha(null, 160, Canvas.ALL_SAVE_FLAG);
                    canvas.drawRect(limitRect, mDrawPaint);
                    mDrawPaint.setColor(Color.TRANSPARENT);
                    // The transparent SRC rect clears only the layer's pixels, so the image
                    // underneath stays visible inside the frame.
                    mDrawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    canvas.drawRect(mDrawTempRect, mDrawPaint);
                    // Clearing the xfermode matters because mDrawPaint is reused, including for
                    // the next pass's bitmap draw.
                    mDrawPaint.setXfermode(null);
                
                    mDrawPaint.setColor(Color.parseColor("#99353739"));
                    // setAlpha(255) replaces the alpha of the parsed color and keeps only its RGB.
                    mDrawPaint.setAlpha(255);                   
                    
                    RectF m_dstRect = new RectF(mTempDstrect);
                    
                    // The bands are: above limitRect at full width, left and right of it down to
                    // the frame bottom, and below it between its sides, so no area is painted
                    // twice.
                    canvas.drawRect(m_dstRect.left, m_dstRect.top, m_dstRect.right, limitRect.top, mDrawPaint);
                    canvas.drawRect(m_dstRect.left, limitRect.top, limitRect.left, m_dstRect.bottom, mDrawPaint);
                    canvas.drawRect(limitRect.right, limitRect.top, m_dstRect.right, m_dstRect.bottom, mDrawPaint);
                    canvas.drawRect(limitRect.left, limitRect.bottom, limitRect.right, m_dstRect.bottom, mDrawPaint);
                    
                    
                    canvas.restoreToCount(sc);
                }
                else
                {
                 // crop된 부분외에 영역 gray로 처리
                    mDrawPaint.setColor(Color.WHITE);
                    mDrawPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
                    mDrawPaint.setAlpha(255);
                    int sc = canvas.saveLayerAlpha(limitRect.left, limitRect.top, limitRect.right, limitRect.bottom, 160, Canvas.ALL_SAVE_FLAG);
                    canvas.drawRect(limitRect, mDrawPaint);
                    mDrawPaint.setColor(Color.TRANSPARENT);
                    mDrawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    canvas.drawRect(mDrawTempRect, mDrawPaint);
                    mDrawPaint.setXfermode(null);
                    
                    canvas.restoreToCount(sc);
                }
            }
                    
        };
        m_imageEditor_middle_Layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // ViewGroups skip onDraw unless this flag is cleared; without it, neither the image nor
        // the overlay would draw.
        m_imageEditor_middle_Layout.setWillNotDraw(false);
        addView(m_imageEditor_middle_Layout);
        m_imageEditor_middle_Layout.invalidate();
    }
    
    /**
     * Round-trips the bitmap through JPEG or PNG bytes at quality 100, with the format taken from
     * the picker's JPEG setting, into nativeApplyImageFilter. The filter is sized to the base
     * view's getDstRect() truncated to ints, not to m_dst_rect. A non-null native result is
     * returned after nativeImageFilterBitmapClear. The input itself is returned when it is null,
     * when compression yields no bytes, or when the native call returns null. It runs on every
     * draw pass.
     */
    final Bitmap applyImageFilter(Bitmap filteredBitmap)
    {
        if(filteredBitmap != null)
        {
            Bitmap resultBitmap = null; 
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            
            boolean IsJPEGFormat = m_editableCanvasView.getBaseView().getICImagePickerWnd().IsEditableFormatJPEG();
            Bitmap.CompressFormat format = IsJPEGFormat ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
            
            filteredBitmap.compress(format, 100, out);
            byte srcData[] = out.toByteArray();
            
            if (srcData.length > 0) 
            {
                resultBitmap = m_editableCanvasView.getBaseView().getICImagePickerWnd().nativeApplyImageFilter(
                        srcData,
                        (int) m_editableCanvasView.getBaseView().getDstRect().width(),
                        (int) m_editableCanvasView.getBaseView().getDstRect().height());
            }   
            else
            {
                resultBitmap = filteredBitmap;
            }
            
            if (resultBitmap == null) 
            {
                resultBitmap = filteredBitmap;
            }
            else
            {
                m_editableCanvasView.getBaseView().getICImagePickerWnd().nativeImageFilterBitmapClear();
            }
            return resultBitmap;
        }
        return filteredBitmap;
    }
    
    /**
     * Stores the eight handle points of rect into m_point at the indices named by the position
     * constants; corners use the rect's edges, and edge handles use its centerX or centerY.
     */
    final void calcResizeRectPoint(RectF rect)
    {
        m_point[TOP_LEFT].set(rect.left, rect.top);
        m_point[TOP_CENTER].set(rect.centerX(), rect.top);
        m_point[TOP_RIGHT].set(rect.right, rect.top);
        
        m_point[CENTER_LEFT].set(rect.left, rect.centerY());
        m_point[CENTER_RIGHT].set(rect.right, rect.centerY());
        
        m_point[BOTTOM_LEFT].set(rect.left, rect.bottom);
        m_point[BOTTOM_CENTER].set(rect.centerX(), rect.bottom);
        m_point[BOTTOM_RIGHT].set(rect.right, rect.bottom);
        
    }    
    /**
     * Keeps a rect dragged by its top-right handle inside dst_frame while holding the aspect
     * ratio; left and bottom stay fixed. With b true the ratio reads height/width, with b false
     * width/height; it must be non-zero because some paths divide by it. Top is clamped first and
     * right is rebuilt from the height. Then any overshoot past the right edge is removed by
     * clamping right and pushing top down by the matching height.
     */
    final void resizeCheckContactTopRight(RectF dst_frame, RectF adjRect, float frameSizeRatio_for_dstFrame, boolean b)
    {
        if(dst_frame.top >= adjRect.top)
        {
            adjRect.top = dst_frame.top;
            if(b)
            {
                adjRect.right =  adjRect.left + adjRect.height() / frameSizeRatio_for_dstFrame;
            }
            else
            {
                adjRect.right =  adjRect.left + adjRect.height() * frameSizeRatio_for_dstFrame;
            }
        }
        
        if(dst_frame.right <= adjRect.right)
        {
            if(b)
            {
                // Example: ratio 2, b true, right 10 px past the frame: top moves down 20, so
                // height stays twice the width.
                adjRect.top += (adjRect.right - dst_frame.right) * frameSizeRatio_for_dstFrame; 
            }
            else
            {
                adjRect.top += (adjRect.right - dst_frame.right) / frameSizeRatio_for_dstFrame; 
            }
            adjRect.right = dst_frame.right;
        }
    }
    /**
     * Top-left variant: right and bottom stay fixed, top is clamped first, and an overshoot past
     * the left edge pushes top down by the matching height.
     */
    final void resizeCheckContactTopLeft(RectF dst_frame, RectF adjRect, float frameSizeRatio_for_dstFrame, boolean b)
    {
        if(dst_frame.top >= adjRect.top)
        {
            adjRect.top = dst_frame.top;
            if(b)
            {
                adjRect.left =  adjRect.right - adjRect.height() / frameSizeRatio_for_dstFrame;
            }
            else
            {
                adjRect.left =  adjRect.right - adjRect.height() * frameSizeRatio_for_dstFrame;
            }
        }
        
        if(dst_frame.left >= adjRect.left)
        {
            if(b)
            {
                adjRect.top += (dst_frame.left - adjRect.left) * frameSizeRatio_for_dstFrame; 
            }
            else
            {
                adjRect.top += (dst_frame.left - adjRect.left) / frameSizeRatio_for_dstFrame; 
            }
            adjRect.left = dst_frame.left;
        }
    }
    /**
     * Bottom-right variant: top and left stay fixed, bottom is clamped first, and an overshoot
     * past the right edge pulls bottom up by the matching height.
     */
    final void resizeCheckContactBottomRight(RectF dst_frame, RectF adjRect, float frameSizeRatio_for_dstFrame, boolean b)
    {
        if(dst_frame.bottom <= adjRect.bottom)
        {
            adjRect.bottom = dst_frame.bottom;
            if(b)
            {
                adjRect.right =  adjRect.left +  adjRect.height() / frameSizeRatio_for_dstFrame;
            }
            else
            {
                adjRect.right =  adjRect.left +  adjRect.height() * frameSizeRatio_for_dstFrame;
            }
        }
        
        if(dst_frame.right <= adjRect.right)
        {
            if(b)
            {
                adjRect.bottom -= (adjRect.right - dst_frame.right) * frameSizeRatio_for_dstFrame; 
            }
            else
            {
                adjRect.bottom -= (adjRect.right - dst_frame.right) / frameSizeRatio_for_dstFrame; 
            }
            adjRect.right = dst_frame.right;
        }
    }
    /**
     * Bottom-left variant: top and right stay fixed, bottom is clamped first, and an overshoot
     * past the left edge pulls bottom up by the matching height.
     */
    final void resizeCheckContactBottomLeft(RectF dst_frame, RectF adjRect, float frameSizeRatio_for_dstFrame, boolean b)
    {
        if(dst_frame.bottom <= adjRect.bottom)
        {
            adjRect.bottom = dst_frame.bottom;
            if(b)
            {
                adjRect.left =  adjRect.right -  adjRect.height() / frameSizeRatio_for_dstFrame;
            }
            else
            {
                adjRect.left =  adjRect.right -  adjRect.height() * frameSizeRatio_for_dstFrame;
            }
        }
        
        if(dst_frame.left >= adjRect.left)
        {
            if(b)
            {
                adjRect.bottom -= (dst_frame.left - adjRect.left) * frameSizeRatio_for_dstFrame; 
            }
            else
            {
                adjRect.bottom -= (dst_frame.left - adjRect.left) / frameSizeRatio_for_dstFrame; 
            }
            adjRect.left = dst_frame.left;
        }
    }
    /**
     * Enforces EDITABLE_GAP_100 as the smallest crop size, and either side falling short triggers
     * it. Edge handles reset only their own axis. Corner handles reset both axes in the crop
     * ratio, anchored at the opposite corner. A changeMode of -1 matches no case and changes nothing.
     */
    final void resizeCheckMinimum(RectF adjRect, int changeMode, float frameSizeRatio_for_dstFrame , boolean b)
    {
        if(adjRect.width() < AEditableConst$Size.EDITABLE_GAP_100 || adjRect.height() < AEditableConst$Size.EDITABLE_GAP_100)
        {
            switch(changeMode)
            {       
                case TOP_LEFT:
                    // With b true a corner reset gives width G/ratio and height G, where G is
                    // EDITABLE_GAP_100; with b false it gives width G and height G/ratio. Example:
                    // ratio 2 with b true gives width G/2 and height G, so height/width stays 2.
                    adjRect.left = adjRect.right  - (b ? AEditableConst$Size.EDITABLE_GAP_100/frameSizeRatio_for_dstFrame 
                                                  :AEditableConst$Size.EDITABLE_GAP_100);
                    adjRect.top  = adjRect.bottom - (b ? AEditableConst$Size.EDITABLE_GAP_100
                                                  :AEditableConst$Size.EDITABLE_GAP_100/frameSizeRatio_for_dstFrame);
                    break;
                case TOP_CENTER:
                    adjRect.top  = adjRect.bottom - AEditableConst$Size.EDITABLE_GAP_100;
                    break;
                case TOP_RIGHT:
                    adjRect.right = adjRect.left  + (b ? AEditableConst$Size.EDITABLE_GAP_100/frameSizeRatio_for_dstFrame 
                                                  :AEditableConst$Size.EDITABLE_GAP_100);
                    adjRect.top   = adjRect.bottom- (b ? AEditableConst$Size.EDITABLE_GAP_100
                                                  :AEditableConst$Size.EDITABLE_GAP_100/frameSizeRatio_for_dstFrame);
                    break;
                case CENTER_LEFT:
                    adjRect.left  = adjRect.right - AEditableConst$Size.EDITABLE_GAP_100;
                    break;
                case CENTER_RIGHT:
                    adjRect.right = adjRect.left + AEditableConst$Size.EDITABLE_GAP_100;
                    break;
                case BOTTOM_LEFT:
                    adjRect.left   = adjRect.right  - (b ? AEditableConst$Size.EDITABLE_GAP_100/frameSizeRatio_for_dstFrame 
                                                   :AEditableConst$Size.EDITABLE_GAP_100);
                    adjRect.bottom = adjRect.top   + (b ? AEditableConst$Size.EDITABLE_GAP_100
                                                   :AEditableConst$Size.EDITABLE_GAP_100/frameSizeRatio_for_dstFrame);
                    break;
                case BOTTOM_CENTER:
                    adjRect.bottom = adjRect.top + AEditableConst$Size.EDITABLE_GAP_100;
                    break;
                case BOTTOM_RIGHT:
                    adjRect.right  = adjRect.left  + (b ? AEditableConst$Size.EDITABLE_GAP_100/frameSizeRatio_for_dstFrame 
                                                   :AEditableConst$Size.EDITABLE_GAP_100);
                    adjRect.bottom = adjRect.top  + (b ? AEditableConst$Size.EDITABLE_GAP_100
                                                   : AEditableConst$Size.EDITABLE_GAP_100/frameSizeRatio_for_dstFrame);
                    break;
            }
        }
    }

    /**
     * Fills the bar left to right with the original label, the crop label, a weight-1 blank view,
     * and the OK label; the blank view takes the spare width and so pushes OK to the right edge.
     * All labels are white 20sp text.
     */
    private void setTopLayout(LinearLayout topLayout)
    {
        TextView original = new TextView(this.getContext());
        original.setText(OZAndroidResource.getResource("image.edit.use.original"));
        original.setTextColor(Color.WHITE);
        original.setTextSize(20);
        
        FrameLayout.LayoutParams origianlLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        original.setLayoutParams(origianlLP);
        original.setPadding(0, 0, AEditableConst$Size.EDITABLE_GAP_10 ,0);
        original.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Both the original and OK actions hand back m_editableBitmap, the unfiltered
                // bitmap given to the constructor, and close the dialog.
                m_editableCanvasView.getBaseView().changeBitmap(m_editableBitmap);
                m_dialog.dismiss();
            }
                
        });
        topLayout.addView(original);
            
        TextView crop = new TextView(this.getContext());
        crop.setText(OZAndroidResource.getResource("image.edit.crop.image"));
        crop.setTextColor(Color.WHITE);
        crop.setTextSize(20);
        
        FrameLayout.LayoutParams cropLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        crop.setLayoutParams(cropLP);
        AEditableUtil.setViewPadding(crop, AEditableConst$Size.EDITABLE_GAP_10, 0);
        crop.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Starts the base view's cropping mode and leaves the dialog open.
                m_editableCanvasView.getBaseView().editImageCroppingStart();
            }
                
        });
        topLayout.addView(crop);
        
        //textview를 추가공간 통칭
        TextView txtBlank = new TextView(this.getContext());
        LinearLayout.LayoutParams txtBlankLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
        
        topLayout.addView(txtBlank,txtBlankLp);
        
        TextView ok = new TextView(this.getContext());
        ok.setText(OZAndroidResource.getResource(60015));
        ok.setTextColor(Color.WHITE);
        ok.setTextSize(20);
        
        FrameLayout.LayoutParams okLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        ok.setLayoutParams(okLP);
        ok.setPadding(AEditableConst$Size.EDITABLE_GAP_10, 0, 0, 0);
        ok.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                m_editableCanvasView.getBaseView().changeBitmap(m_editableBitmap);
                m_dialog.dismiss();
            }
                
        });
        topLayout.addView(ok);
    }

    /**
     * Prefers the canvas view's base view, so lookups here reach the same base view as the canvas
     * view's. Falls back to the superclass's getBaseView() when there is no canvas view.
     */
    @Override
    public AEditableBaseView getBaseView()
    {
        if(m_editableCanvasView != null)
        {
            return m_editableCanvasView.getBaseView();
        }
        return super.getBaseView();
    }
}
