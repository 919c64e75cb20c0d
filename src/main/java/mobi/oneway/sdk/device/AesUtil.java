/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding, producing and accepting Base64 text.
 * encrypt and decrypt first mix the given key and IV strings into a 16-character key and IV with
 * deriveKeyAndIv. They then pass these to doEncrypt or doDecrypt, which take an initialized Cipher
 * from a shared cache. Those two methods are static synchronized, so a cached Cipher is used by
 * one thread at a time.
 */
package mobi.oneway.sdk.device;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    /**
     * Keyed by "key:iv:mode", so one derived pair holds separate encrypt and decrypt entries;
     * entries are added here and never removed.
     */
    private static final Map<String, Cipher> cipherCache = new ConcurrentHashMap<String, Cipher>();

    // Takes every second character of source, starting at index 0 or 1
    private static String extractChars(String source, int count, boolean fromEven) {
        char[] chars = source.toCharArray();
        char[] result = new char[count];
        int offset = fromEven ? 0 : 1;
        for (int i = 0; i < result.length; i++) {
            // Reads index 2*i+offset, so a count of 8 needs 15 characters from the even start and
            // 16 from the odd start; shorter input throws ArrayIndexOutOfBoundsException.
            result[i] = chars[i * 2 + offset];
        }
        return String.valueOf(result);
    }

    public static String encrypt(String originalData, String aesKey, String aesIv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String[] strings = deriveKeyAndIv(aesKey, aesIv);
        return doEncrypt(originalData, strings[0], strings[1]);
    }

    private static Cipher getCipher(String key, String iv, int encryptMode) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        String cacheKey = key + ":" + iv + ":" + encryptMode;
        Cipher cipher = cipherCache.get(cacheKey);
        if (null == cipher) {
            SecretKeySpec skcipher = buildKeySpec(key);
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // CBC needs a 16-byte IV, which the UTF-8 bytes of the derived string give when its 16
            // characters are single-byte.
            cipher.init(encryptMode, skcipher, new IvParameterSpec(iv.getBytes("UTF-8")));
            cipherCache.put(cacheKey, cipher);
        }
        return cipher;
    }

    private static SecretKeySpec buildKeySpec(String aesKey) throws UnsupportedEncodingException {
        // At most 16 bytes are copied: a 20-byte key keeps its first 16, and a 10-byte key leaves
        // the last 6 bytes zero.
        byte[] rawAesKey = aesKey.getBytes("UTF-8");
        byte[] finalAesKey = new byte[16];
        for (int i = 0; i < rawAesKey.length; i++) {
            if (i >= finalAesKey.length) {
                break;
            }
            finalAesKey[i] = rawAesKey[i];
        }
        return new SecretKeySpec(finalAesKey, "AES");
    }

    private static boolean isOdd(int value) {
        return (value & 0x1) == 1;
    }

    private static String[] deriveKeyAndIv(String aesKey, String aesIv) {
        char keyChar = aesKey.charAt(2);
        char ivChar = aesIv.charAt(5);
        // The parity of one character of each input picks which half of the other input is
        // sampled. For example, if aesKey.charAt(2) is 'a' (97, odd), part1 takes aesIv indices 1,
        // 3, ..., 15. The key is part1+part2 and the IV is part2+part1.
        String part1 = extractChars(aesIv, 8, isOdd(keyChar));
        String part2 = extractChars(aesKey, 8, isOdd(ivChar));
        return new String[]{part1 + part2, part2 + part1};
    }

    public static String decrypt(String ciphertext, String aesKey, String aesIv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String[] strings = deriveKeyAndIv(aesKey, aesIv);
        return doDecrypt(ciphertext, strings[0], strings[1]);
    }

    private static synchronized String doEncrypt(String originalData, String key, String iv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return new String(Base64Codec.encode(getCipher(key, iv, Cipher.ENCRYPT_MODE).doFinal(originalData.getBytes("utf-8"))), "utf-8");
    }

    private static synchronized String doDecrypt(String ciphertext, String key, String iv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The decrypted bytes are turned into a String with the platform default charset.
        return new String(getCipher(key, iv, Cipher.DECRYPT_MODE).doFinal(Base64Codec.decode(ciphertext.getBytes("utf-8"))));
    }
}
