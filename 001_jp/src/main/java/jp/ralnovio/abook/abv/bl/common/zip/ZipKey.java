/*
 * Derives a zip password by joining a prefix to a license password, taking the MD5 hash of that
 * text and upper-casing it. main runs this once for a fixed sample value with the class prefix,
 * printing the key or the exception text.
 */
package jp.ralnovio.abook.abv.bl.common.zip;

import java.security.NoSuchAlgorithmException;

import jp.ralnovio.adf.security.cryptography.MD5;
import jp.ralnovio.adf.util.StringUtil;

public class ZipKey {
    public static final String ZipPasswordPrefix = "ABook+";

    public static void main(String[] args) throws NoSuchAlgorithmException{
        ZipKeyPrint();
    }

    private static void ZipKeyPrint(){
        try{
            String[] ary ={"as"};
            for(int i =0;i<ary.length;i++){
                System.out.println(ary[i]+" = "+ getOutZipPassword(ary[i], ZipPasswordPrefix));
            }
        }catch(Exception e){
            System.out.println(e.toString());
        }
    }

    /**
     * prefixとパスワードを連結したMD5ハッシュ(大文字)を返します。prefixが空の場合はnullを返します。
     */
    public static String getOutZipPassword(String licenseZipPassword, String prefix) throws NoSuchAlgorithmException {
        // A null, empty or whitespace-only prefix gives null instead of a hash, so callers must
        // handle a null key.
        if (!StringUtil.isNullOrWhiteSpace(prefix)) {
            String val = prefix + StringUtil.toString(licenseZipPassword);
            // Upper-casing means any key compared against this one must also be upper case.
            String key = MD5.getMd5Hash(val).toUpperCase();
            return key;
        }
        return null;
    }

}
