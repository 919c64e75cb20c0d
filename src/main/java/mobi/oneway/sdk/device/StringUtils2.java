/*
 * Small string helpers: concatenation, case-insensitive substring search, null-aware equality
 * against a list, and reading a stream as UTF-8 text.
 */
package mobi.oneway.sdk.device;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils2 {
    public static String concat(Object... objs) {
        StringBuilder sb = new StringBuilder();
        if (objs != null) {
            for (Object obj : objs) {
                // append turns a null element into "null", so concat("a", null) gives "anull"; a
                // null array gives "".
                sb.append(obj);
            }
        }
        return sb.toString();
    }

    /**
     * 忽略大小写，检查是否包含任一子串
     */
    public static boolean containsAny(String text, String... subs) {
        if (text == null || subs == null) {
            return false;
        }
        // Both sides are lower-cased with the default locale before comparing; null entries in
        // subs are skipped.
        String lower = text.toLowerCase();
        for (String sub : subs) {
            if (sub != null && lower.contains(sub.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public static boolean equalsAny(String text, String... candidates) {
        if (candidates == null) {
            return false;
        }
        for (String candidate : candidates) {
            // TextUtils.equals counts two nulls as equal, so a null text matches a null candidate.
            if (TextUtils.equals(text, candidate)) {
                return true;
            }
        }
        return false;
    }

    public static String readText(InputStream in) throws IOException {
        // A null stream gives null rather than empty text; otherwise the stream is read to its end
        // but not closed.
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream aos = new ByteArrayOutputStream();
        StreamUtils.copy(in, aos);
        return aos.toString("UTF-8");
    }
}
