package jp.ralnovio.abook.abv.ui.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;

/**
 * アプリ共通のダイアログの基底クラスです。外側をタッチしても閉じません。
 */
public class ABVDialog extends Dialog {

    public ABVDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    public ABVDialog(Context context, int theme) {
        super(context, theme);
        setCanceledOnTouchOutside(false);
    }

    /**
     * ダイアログのコンテキストのリソースを返します。
     */
    public Resources getResources() {
        return getContext().getResources();
    }
}
