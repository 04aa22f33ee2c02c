/*
 * Part of the stand-in for the app store's billing service (see IabHelper): plain Base64
 * (standard alphabet, padded, no line breaks), backed by android.util.Base64.
 */
package jp.ralnovio.abook.abv.cl.billing;

public class Base64 {

    private Base64() {
    }

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
