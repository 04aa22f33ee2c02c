/*
 * Part of the billing stand-in (see IabHelper); the app uses it only to name a signage link's
 * folder: the bytes in standard Base64, padded, on one line (android.util.Base64).
 */
package jp.ralnovio.abook.abv.cl.billing;

public class Base64 {

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
