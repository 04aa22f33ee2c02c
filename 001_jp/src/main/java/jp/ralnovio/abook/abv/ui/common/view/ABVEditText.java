/*
 * Text field that takes the Back key release before the input method sees it, hiding the soft
 * keyboard and dropping focus in one step.
 */
package jp.ralnovio.abook.abv.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 戻るキーでソフトキーボードを閉じたときにフォーカスも外す入力欄です。
 */
public class ABVEditText extends EditText {

    public ABVEditText(Context context) {
        super(context);
    }

    public ABVEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ABVEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the ACTION_UP of Back is taken, and only while focused; the down event and the
        // unfocused case go to the superclass. Returning true consumes the key, so Back goes no
        // further.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            clearFocus();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
