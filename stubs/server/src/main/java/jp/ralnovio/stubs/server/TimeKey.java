/*
 * Server replacement (a stand-in) for 001's servers: checks the time keys the app sends to the
 * repository and to the reader site URLs. The app makes them as Base64 of AES/ECB/PKCS5 over the
 * current time in milliseconds, keyed by the UTF-8 bytes of a secret (16, 24 or 32 bytes, else its
 * first 16 bytes padded with zeros); site.json names the secrets ("repositoryKey", "readerKey",
 * "logKey") and how old a key may be ("keyMinutes", default 10).
 */
package jp.ralnovio.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class TimeKey {

    private TimeKey() {
    }

    /** True when key decrypts with the site's secret of that name to a time near now. */
    static boolean valid(Store store, String secretName, String key) {
        String secret = store.siteString(secretName, null);
        if (key == null || secret == null) {
            return false;
        }
        try {
            byte[] k = secret.getBytes(StandardCharsets.UTF_8);
            if (k.length != 16 && k.length != 24 && k.length != 32) {
                k = Arrays.copyOf(k, 16);
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"));
            // a "+" of the Base64 text may arrive as a space when the app did not URL-encode it
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(key.trim().replace(' ', '+')));
            long time = Long.parseLong(new String(plain, StandardCharsets.UTF_8).trim());
            return Math.abs(System.currentTimeMillis() - time) <= store.siteLong("keyMinutes", 10) * 60_000L;
        } catch (Exception e) {
            return false;
        }
    }
}
