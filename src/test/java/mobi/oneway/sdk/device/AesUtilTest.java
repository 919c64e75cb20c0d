/*
 * Checks AesUtil round trips, for non-ASCII text and for four threads at once. It also checks that
 * Base64InputStream decodes input broken over lines and rejects malformed input. decode reads a
 * string through the stream with StreamUtils.copy, so any decoding error surfaces as IOException.
 */
package mobi.oneway.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AesUtilTest {
    private static final String KEY = "k1e2y3-4s5e6c7r8e9t0abcdefgh";
    private static final String IV = "i0v9-8i7n6i5t4v3e2c1torABCDE";

    private static String decode(String text) throws IOException {
        Base64InputStream in = new Base64InputStream(new ByteArrayInputStream(text.getBytes("UTF-8")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtils.copy(in, out);
        in.close();
        return out.toString("UTF-8");
    }

    @Test
    public void aesRoundTrip() throws Exception {
        String secret = AesUtil.encrypt("placement 文本", KEY, IV);
        // The ciphertext must differ from the text, and decrypting with the same key and IV must
        // give it back exactly, multi-byte characters included.
        assertNotEquals("placement 文本", secret);
        assertEquals("placement 文本", AesUtil.decrypt(secret, KEY, IV));
    }

    @Test
    public void aesFromSeveralThreadsAtOnce() throws Exception {
        // Copy-on-write list because four threads add to it; every mismatch or exception ends up
        // here.
        List<String> wrong = new CopyOnWriteArrayList<>();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // A long prefix for each thread makes the inputs span many blocks and differ between
            // threads.
            String prefix = ("placement " + t + " ").repeat(40);
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 300; i++) {
                    try {
                        String text = prefix + i;
                        if (!text.equals(AesUtil.decrypt(AesUtil.encrypt(text, KEY, IV), KEY, IV))) wrong.add(text);
                    } catch (Exception e) {
                        wrong.add(e.toString());
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) thread.join();
        assertEquals(0, wrong.size());
    }

    @Test
    public void base64StreamDecodesLinesAndRejectsBadInput() throws IOException {
        // CR-LF and LF breaks inside and after groups are skipped, and padding of two or one
        // equals signs leaves one or two bytes in the last group.
        assertEquals("Hello, oneway!", decode("SGVsbG8s\r\nIG9uZXdh\neSE=\n"));
        assertEquals("AB", decode("QUI=\r\n"));
        assertEquals("A", decode("QQ=="));
        assertEquals("ABC", decode("QUJD\n"));
        // Each bad input must fail with the same message: an illegal character, an incomplete
        // group, data after padding, and padding inside a group.
        for (String bad : new String[]{"QU!D", "QUJ", "QQ==QQ==", "Q=Q="}) {
            try {
                decode(bad);
                fail(bad);
            } catch (IOException e) {
                assertEquals("Bad base64 stream", e.getMessage());
            }
        }
    }
}
