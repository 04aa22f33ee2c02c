/*
 * Reads the device's accounts through AccountManager and returns the name of the first account of
 * Google type in the returned array, or null when there is none.
 */
package jp.ralnovio.abook.abv.ui.common.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * システムサービスから端末の情報を取得します。
 */
public class SystemServiceUtil {

    /**
     * 端末に登録された最初の Google アカウント名を返します。なければ null です。
     */
    public static String getPrimaryAccount(Context context) {
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType("com.google");
        // The null check covers an absent array, and an empty array also falls through to null.
        if (accounts != null && accounts.length > 0) {
            return accounts[0].name;
        }
        return null;
    }
}
