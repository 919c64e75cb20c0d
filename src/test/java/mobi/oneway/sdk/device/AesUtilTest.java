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
        assertNotEquals("placement 文本", secret);
        assertEquals("placement 文本", AesUtil.decrypt(secret, KEY, IV));
    }

    @Test
    public void base64StreamDecodesLinesAndRejectsBadInput() throws IOException {
        assertEquals("Hello, oneway!", decode("SGVsbG8s\r\nIG9uZXdh\neSE=\n"));
        assertEquals("AB", decode("QUI=\r\n"));
        assertEquals("A", decode("QQ=="));
        assertEquals("ABC", decode("QUJD\n"));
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
