/*
 * The standard Base64 alphabet and its padding character.
 */
package mobi.oneway.sdk.device;

public class Base64Constants {
    public static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    public static final char PAD = '=';
}
