/*
 * Encrypts strings with AES in ECB mode and Base64-encodes the result, hashes with MD5, and checks
 * login fields. generateKey, encryptECB and base64 form the shared path behind getEncryptString
 * and encryptPassword, so the same key and value always give the same output text.
 */
package jp.ralnovio.abook.abv.bl.common.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.ralnovio.adf.security.cryptography.MD5;
import jp.ralnovio.adf.util.StringUtil;

/**
 * 暗号化・ハッシュのユーティリティです。
 * 暗号は AES/ECB/PKCS5Padding です。鍵は文字列の UTF-8 バイト列で、長さが 16・24・32 バイト以外の場合は
 * 先頭 16 バイト（足りなければ 0 で埋める）を使います。
 */
public class SecurityUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String Transformation = "AES/ECB/PKCS5Padding";

    /**
     * 文字列から AES の鍵を作成します。
     */
    public static Key generateKey(String key) {
        // Lengths are counted in UTF-8 bytes, where a Japanese character usually takes 3. Example:
        // a 20-byte key keeps its first 16 bytes, and a 5-byte key is followed by 11 zero bytes.
        byte[] bytes = key.getBytes(UTF8);
        if (bytes.length != 16 && bytes.length != 24 && bytes.length != 32) {
            bytes = Arrays.copyOf(bytes, 16);
        }
        return new SecretKeySpec(bytes, "AES");
    }

    /**
     * 文字列（UTF-8）を ECB モードで暗号化します。
     */
    public static byte[] encryptECB(String value, Key key) {
        try {
            Cipher cipher = Cipher.getInstance(Transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(value.getBytes(UTF8));
        } catch (GeneralSecurityException e) {
            // Turns checked crypto failures, such as a key of the wrong type, into an unchecked
            // IllegalStateException, so callers are not forced to handle them.
            throw new IllegalStateException(e);
        }
    }

    /**
     * value を key で暗号化し、Base64（改行なし）にした文字列を返します。
     * @param urlEncode true の場合はさらにURLエンコードします（クエリ文字列に直接付ける場合）
     */
    public static String getEncryptString(String key, String value, boolean urlEncode) {
        String encoded = base64(encryptECB(value, generateKey(key)));
        // URL encoding runs after Base64 because the standard Base64 alphabet includes +, / and =,
        // which have special meaning in query strings.
        return urlEncode ? StringUtil.urlEncode(encoded, "UTF-8") : encoded;
    }

    /**
     * 保存・比較用にパスワードを暗号化します（Base64の文字列）。
     */
    public static String encryptPassword(String password, String key) {
        // A null password returns null before the key is touched, so a null key fails only when a
        // password is given.
        if (password == null) {
            return null;
        }
        return base64(encryptECB(password, generateKey(key)));
    }

    /**
     * MD5ハッシュ（小文字16進）を返します。null は null です。
     */
    public static String getMd5Hash(String value) {
        if (value == null) {
            return null;
        }
        try {
            return MD5.getMd5Hash(value);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * ログイン情報が揃っているかを検証します。
     * @throws IllegalArgumentException いずれかが null または空白の場合
     */
    public static void validateLoginInformation(String loginId, String password, String udid) throws IllegalArgumentException {
        if (StringUtil.isNullOrWhiteSpace(loginId)) {
            throw new IllegalArgumentException("argument loginId not allowed null or white space.");
        }
        if (StringUtil.isNullOrWhiteSpace(password)) {
            throw new IllegalArgumentException("argument password not allowed null or white space.");
        }
        if (StringUtil.isNullOrWhiteSpace(udid)) {
            throw new IllegalArgumentException("argument udid not allowed null or white space.");
        }
    }

    /**
     * Uses the standard alphabet with padding and no line breaks.
     */
    private static String base64(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
