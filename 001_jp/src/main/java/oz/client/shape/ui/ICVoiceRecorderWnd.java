/*
 * Draws a voice-recorder input component that shows one caption before any recording exists and
 * another after, and opens a dialog hosting an OZVoiceDialog when activated. Voice data arrives
 * Base64-encoded, plain or as a data URI, through setComponentData, or as raw bytes through
 * setVoiceData. The MIME type read from a data URI is reused by Base64Encode. The key handlers
 * forward to voice_dialog, so they depend on onClick having created it, and m_isClicked blocks a
 * second dialog until the dismiss listener clears it.
 */
package oz.client.shape.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import oz.main.OZStorage;
import oz.util.OZTypeface;

public class ICVoiceRecorderWnd extends OZInputComponent {

    /**
     * Caption drawn while m_data is null; m_text2 is drawn once data exists.
     */
    String m_text1;
    String m_text2;
    /**
     * Default MIME type, replaced whenever Base64Decode reads a data URI.
     */
    String m_mimeType = "audio/mp4a-latm";
    public byte[] m_data = null;
    private String[] m_text1_tokens;
    private String[] m_text2_tokens;
    /**
     * Set while the dialog is open so focus or clicks cannot open another one; the dismiss
     * listener resets it.
     */
    boolean m_isClicked;
    Dialog m_dialog;
    OZVoiceDialog voice_dialog;
    FrameLayout m_dialog_content;

    public ICVoiceRecorderWnd(Context context) {
        super(context, 58);
        realDraw_paint = createPaintGraphicType();
    }

    protected void setComponentText(String str1, String str2) {
        m_text1 = str1;
        m_text2 = str2;

        boolean isReverse = isReverseTextToken(getComponentGravity());
        m_text1_tokens = getTextToken(m_text1, isReverse);
        m_text2_tokens = getTextToken(m_text2, isReverse);
    }

    /**
     * Both captions are split into tokens again only when the reverse-token flag flips; the eForm
     * flag is always updated.
     */
    protected void setComponentGravity(int gravity, boolean isEform) {
        boolean flag = isReverseTextToken(getComponentGravity());
        setComponentTextGravity(gravity);
        boolean flag1 = isReverseTextToken(getComponentGravity());
        if (flag != flag1) {
            m_text1_tokens = getTextToken(m_text1, flag1);
            m_text2_tokens = getTextToken(m_text2, flag1);
        }
        setIsEform(isEform);
    }

    /**
     * A null or empty string leaves m_data null, so the first caption is drawn.
     */
    protected void setComponentData(String data) {
        m_data = Base64Decode(data);
    }

    /**
     * Escape stops an ongoing recording; otherwise it acts like the cancel button.
     */
    @Override
    protected boolean OnESCKeyPress(KeyEvent event) {
        if(voice_dialog.isRecording()) {
            voice_dialog.performRecordStopBtnClick();
        } else {
            voice_dialog.performCancelBtnClick();
        }

        return true;
    }

    /**
     * Delete is ignored while recording, but the key is still consumed.
     */
    @Override
    protected boolean OnDelKeyPress(KeyEvent event) {
        if(!voice_dialog.isRecording()) {
            voice_dialog.performDontInputBtnClick();
        }

        return true;
    }

    /**
     * A started recording is saved before focus moves to the previous or next component.
     */
    @Override
    protected boolean OnTabKeyPress(KeyEvent event) {
        boolean isShift = event.isShiftPressed();

        if(voice_dialog.isStart) {
            voice_dialog.saveVoice();
        }

        showPrevNextComp(isShift ? getPrevCompId() : getNextCompId(), isShift);
        closeInputComponentDialog();

        return true;
    }

    /**
     * Enter plays existing data, starts recording when idle, and otherwise saves the ongoing
     * recording.
     */
    @Override
    protected boolean OnEnterKeyPress(KeyEvent event) {
        if(voice_dialog.existRecordData()) {
            voice_dialog.performPlayBtnClick();
        } else if(!voice_dialog.isRecording()){
            voice_dialog.performRecordBtnClick();
        } else {
            voice_dialog.saveVoice();
        }

        return true;
    }

    /**
     * With the keyboard open, it is hidden and onClick waits 200 ms while scroll events are
     * ignored.
     */
    @Override
    protected void Open() {
        super.Open();
        if(isOpenKeyboard()) {
            removeKeyboardByDummy();
            beginIgnoreScrollEvent();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    onClick();
                }
            }, 200);
        } else {
            onClick();
        }
    }

    public native void nativeOnVoiceRecorderData(String base64voicedata);

    /**
     * Redraws the page so the caption switches to match whether data is present.
     */
    public void setVoiceData(byte[] voicedata) {
        m_data = voicedata;

        if(getPageView() != null) {
            getPageView().invalidate();
        }
    }

    /**
     * Once focused, the dialog opens 300 ms later; m_isClicked stops a repeat while the dialog is
     * already open.
     */
    @Override
    protected void setComponentFocus(boolean b) {
        super.setComponentFocus(b);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFocused()) {
                    onClick();
                }
            }
        }, 300);
    }

    public void onClick() {
        // Only eForm components that are enabled and have no dialog of their own open react.
        boolean isClickable = (isEform() && !m_isClicked && getComponentEnabled());

        if (isClickable) {
            if (ableOpenInputComponentDialog()) {
                getPageView().closeVideoPlayingComponent();
                openInputComponentDialog(this);
                nativeOnClick(!isStatus(STATUS_CLICK));
                nativeOnFocus(true);
                // Native focus may mark the component disabled or invisible; focus is then undone
                // and no dialog is built.
                if (isStatus(new int[]{STATUS_DISABLE, STATUS_INVISIBLE})) {
                    nativeOnFocus(false);
                    closeInputComponentDialog();
                    return;
                }
                m_isClicked = true;
                voice_dialog = new OZVoiceDialog(getContext(), null, this);
                voice_dialog.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                voice_dialog.setMinimumHeight(OZStorage.DpToPx(getContext(), 350, false));

                OZInputComponentDialogBuilder builder = new OZInputComponentDialogBuilder(this, getContext());
                builder.setTitle(getTooltip_2());
                builder.setUseCustomView(true);
                builder.setMinWidth(OZStorage.DpToPx(getContext(), 550, true, true, true));
                builder.addView(voice_dialog, 12000);

                if(isEnablePrevNext()) {
                    nativeFindPrevNextComponent();
                    if (isShowPrevNextBtn()) {
                        builder.addPrevNextButton(getPrevButton(), getNextButton(),
                                11210, 11230,
                                new View.OnClickListener() {
                                    public void onClick(View view) {
                                        // Prev
                                        if(voice_dialog.stopRecord() == -1) {
                                            closePrevNextComponent(getPrevCompId(), true, ICVoiceRecorderWnd.this, m_dialog);
                                        } else {
                                            m_dialog.dismiss();
                                            m_dialog = null;
                                            closeInputComponentDialog();
                                        }
                                    }
                                },
                                new View.OnClickListener() {
                                    public void onClick(View view) {
                                        // Next
                                        if(voice_dialog.stopRecord() == -1) {
                                            closePrevNextComponent(getNextCompId(), false, ICVoiceRecorderWnd.this, m_dialog);
                                        } else {
                                            m_dialog.dismiss();
                                            m_dialog = null;
                                            closeInputComponentDialog();
                                        }
                                    }
                                });
                    }
                } else if(hasTooltip()) {
                    builder.setUseCustomTitle(240);
                } else {
                    builder.setUseCustomTitle(0);
                }

                // If the shorter screen side is at most 550 dp, the minimum width becomes that
                // side in px minus 20 dp; 1080x1920 px at density 3 gives 360 dp, so the width is
                // 1080 - 60 = 1020 px.
                Point p = OZStorage.getScreenSize(getContext());
                float screen_length = Math.min(OZStorage.PxToDp(getContext(), p.x, true), OZStorage.PxToDp(getContext(), p.y, false));
                if(screen_length <= 550) {
                    builder.setMinWidth(Math.min(p.x, p.y) - OZStorage.DpToPx(getContext(), 20, true));
                }

                m_dialog = builder.create();

                // The voice view keeps the dialog so it can act on it directly.
                voice_dialog.m_dialog = m_dialog;

                m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        m_isClicked = false;
                        m_dialog = null;
                    }
                });
                voice_dialog.setFocusable(true);
                voice_dialog.setFocusableInTouchMode(true);
                m_dialog.show();
                voice_dialog.requestFocus();
                onDialogChangeOrientation(m_dialog);
            } else if (isInputRender()) {
                if (getOpenDialogComponent() != this) {
                    onCloseInputComponent(false);
                }

            }
        }

        // Resets status unless the dialog is still showing.
        if(m_dialog == null) {
            setStatus(STATUS_NONE);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if (m_dialog != null && m_dialog.isShowing()) {
            onDialogChangeOrientation(m_dialog);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void closeInputComponentDialog() {
        if (m_dialog != null) {
            m_dialog.dismiss();
            m_dialog = null;
        }

        super.closeInputComponentDialog();
    }

    /**
     * Plain input is decoded directly. For "data:audio/mp4;base64,AAAA", the marker sits at index
     * 14, so the MIME type is substring(5, 14) = "audio/mp4" and decoding starts at index 22. A
     * data URI without the marker returns null and keeps the MIME type.
     */
    public byte[] Base64Decode(String base64) {
        byte[] bytes = null;
        if (base64 != null && !"".equals(base64)) {
            if (!base64.startsWith("data:")) {
                bytes = Base64.decode(base64, Base64.NO_WRAP);
            } else {
                int semicln = base64.indexOf(";base64,");
                if (semicln > 0) {
                    m_mimeType = base64.substring("data:".length(), semicln);
                    bytes = Base64.decode(
                                    base64.substring(semicln + ";base64,".length()),
                                    Base64.NO_WRAP);
                }
            }
        }

        return bytes;
    }

    /**
     * Null yields an empty string rather than a data URI; otherwise the current m_mimeType goes
     * into the prefix.
     */
    public String Base64Encode(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return "data:" + m_mimeType + ";base64,"
                + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Override
    protected void realDraw(Canvas canvas, float left, float top, float right,
                            float  bottom, float scale, int  sizelevel, Typeface typeface) {

        OZTypeface ototype = new OZTypeface(canvas, typeface);

        // Drawing is clipped to the bounds, and the canvas state saved here is restored at the
        // end.
        setComponentBounds(left, top, right, bottom, scale);

        canvas.save();

        canvas.clipRect(left, top, right, bottom);

        realDraw_paint.setAntiAlias(false);

        // The background is filled unless this is a transparent eForm component.
        if(!isEform() || (isEform() && !isComponentTransparent())) {
            realDraw_paint.setColor(getComponentBackGroundColor());
            canvas.drawRect(left, top, right, bottom, realDraw_paint);
        }


        // The font size is the absolute value of sizelevel times scale; level 10 at scale 1.5
        // draws 15 px text.
        float fontsize = Math.abs(sizelevel * scale);
        realDraw_paint.setAntiAlias(true);
        realDraw_paint.setColor(getComponentTextColor());
        ototype.setTypefaceToPaint(realDraw_paint);
        realDraw_paint.setTextSize(fontsize);
        realDraw_paint.setFakeBoldText(isTextBold());

        String[] text = m_text1_tokens;
        if (m_data != null) {
            text = m_text2_tokens;
        }

        drawTextSelf(canvas, realDraw_paint, text, left, top, right, bottom, fontsize, getComponentGravity());

        canvas.restore();
    }

    public int getRecordTimeLimit() {
        return nativeGetRecordTimeLimit();
    }

    private native int nativeGetRecordTimeLimit();
}
