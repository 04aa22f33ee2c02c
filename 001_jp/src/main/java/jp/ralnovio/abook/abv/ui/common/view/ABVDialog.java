package jp.ralnovio.abook.abv.ui.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;

/**
 * アプリ共通のダイアログの基底クラスです。外側をタッチしても閉じません。
 */
public class ABVDialog extends Dialog {
    /** 標準サイズの画面(スマートフォン)なら全画面で表示する */
    private boolean mNormalSizeFlag;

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

    /**
     * 標準サイズの画面かどうかを設定します。標準サイズなら、ダイアログを画面いっぱいに表示します。
     */
    public void setNormalSizeFlag(boolean normalSizeFlag) {
        mNormalSizeFlag = normalSizeFlag;
    }

    @Override
    public void show() {
        super.show();
        if (mNormalSizeFlag) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
