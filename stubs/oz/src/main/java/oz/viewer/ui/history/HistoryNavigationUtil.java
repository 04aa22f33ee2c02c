/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): helpers of the
 * input history (HistoryNavigationCompData compares sign, voice and image values by digest).
 */
package oz.viewer.ui.history;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HistoryNavigationUtil {

	/** MD5 of the value as lower-case hex; null for no value. */
	public static String getMD5(String value) {
		if (value == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
