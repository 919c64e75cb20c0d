/*
 * Decodes Base64 text from a wrapped stream into bytes, one byte per read call. read serves bytes
 * from the current decoded group and calls decodeChunk whenever the group is used up, until eof is
 * set. decodeChunk collects four alphabet or pad characters, skipping CR and LF, and turns them
 * into one to three bytes.
 */
package mobi.oneway.sdk.device;

import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends InputStream {
    private InputStream input;
    /**
     * Bytes of the last decoded group: null before the first read and after a clean end, and empty
     * when the input ended exactly on a group boundary.
     */
    private int[] decoded;
    private int pos = 0;
    private boolean eof = false;

    public Base64InputStream(InputStream input) {
        this.input = input;
    }

    private void decodeChunk() throws IOException {
        char[] chars = new char[4];
        int inputCount = 0;
        int padding = 0;
        int count;
        while (true) {
            count = input.read();
            if (count == -1) {
                // Input that ends partway through a four-character group is an error; input that
                // ends on a boundary yields an empty group.
                if (inputCount != 0)
                    throw new IOException("Bad base64 stream");
                decoded = new int[0];
                eof = true;
                return;
            }
            char ch = (char) count;
            if (Base64Constants.ALPHABET.indexOf(ch) != -1
                    || ch == Base64Constants.PAD) {
                chars[inputCount] = ch;
                inputCount++;
                if (inputCount == 4)
                    break;
            } else if (ch == '\r' || ch == '\n') {
                // ignore this whitespace
            } else {
                throw new IOException("Bad base64 stream");
            }
        }

        // padding may only be followed by more padding
        for (int i = 0; i < 4; i++) {
            if (chars[i] != Base64Constants.PAD) {
                if (padding != 0)
                    throw new IOException("Bad base64 stream");
            } else {
                if (padding == 0)
                    padding = 1;
            }
        }

        // A padded group must be the last one, since only CR or LF may follow it before end of
        // stream. "xy==" gives 1 byte and "xyz=" gives 2.
        if (chars[3] == Base64Constants.PAD) {
            int next = input.read();
            while (next == '\r' || next == '\n')
                next = input.read();
            if (next != -1)
                throw new IOException("Bad base64 stream");
            eof = true;

            if (chars[2] == Base64Constants.PAD)
                count = 1;
            else
                count = 2;
        } else {
            count = 3;
        }

        int accum = 0;
        for (int i = 0; i < 4; i++) {
            if (chars[i] != Base64Constants.PAD) {
                // Each character adds its 6-bit alphabet index into a 24-bit value, first
                // character highest. Indices 1,0,0,0 give 1<<18 = 262144, which the loop below
                // splits into bytes 4, 0, 0.
                accum |= Base64Constants.ALPHABET.indexOf(chars[i]) << (18 - (6 * i));
            }
        }

        decoded = new int[count];
        for (int i = 0; i < count; i++) {
            decoded[i] = ((accum >>> (16 - 8 * i)) & 0xFF);
        }
    }

    @Override
    public int read() throws IOException {
        if (decoded == null || pos == decoded.length) {
            if(eof){
                return -1;
            }else{
                decodeChunk();
                // An empty group means the stream ended cleanly; decoded is cleared, and the eof
                // flag set by decodeChunk stops further reads.
                if(decoded.length != 0){
                    pos = 0;
                    return decoded[pos++];
                }else{
                    decoded = null;
                    return -1;
                }
            }
        }

        return decoded[pos++];
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
