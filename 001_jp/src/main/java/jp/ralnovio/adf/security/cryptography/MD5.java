/*
 * Hashes the UTF-8 bytes of a string with MD5 and writes each of the 16 bytes as two lowercase hex
 * digits, high half first.
 */
package jp.ralnovio.adf.security.cryptography;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5ハッシュを計算します。
 */
public class MD5 {

    /**
     * UTF-8で符号化した文字列のMD5を小文字16進（32文字）で返します。
     */
    public static String getMd5Hash(String value) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] hash = digest.digest(value.getBytes(Charset.forName("UTF-8")));
        StringBuilder sb = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Masking after the shift drops the sign bits of a negative byte, so 0xAB gives 'a'
            // then 'b'.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
