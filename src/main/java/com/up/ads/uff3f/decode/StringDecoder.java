/*
 * Turns an array of ints into a string, one byte per int, using the platform default charset for
 * the byte-to-char step.
 */
package com.up.ads.uff3f.decode;

class StringDecoder {

    static String decode(int[] values, int speParams) {

        String word = "";
        if (values == null || values.length == 0) {
            return word;
        }
        byte[] chars =new byte[values.length];

        for (int i = 0; i < values.length; i++) {

            // Only the last four decimal digits count; for 3195 the thousands digit is 3 and 195 /
            // 3 gives 65.
            int flag1 = values[i] % 10000;
            int flag2 = flag1 / 1000;
            int flag3 = flag1 % 1000;
            // The thousands digit selects the decoding: 0 means an offset, otherwise a divisor.
            if(flag2 == 0){
                chars[i] = (byte)(flag3-speParams);
            } else {
                chars[i] = (byte)(flag3 / flag2);
            }
        }
        word = new String(chars);
        return word;
    }
}
