/*
 * Hashes text to a lowercase hexadecimal MD5 string.
 */
package mobi.oneway.sdk.device;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {
    /**
     * MD5 摘要，小写十六进制
     */
    public static String hash(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking to 0–255 and padding to two digits makes the result always 32 characters;
            // for example, a byte of 10 gives "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
