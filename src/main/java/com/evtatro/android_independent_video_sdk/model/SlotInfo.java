/*
 * Splits an underscore-separated slot string into its fields; "s1_2_5_0.5" gives code s1, level 2,
 * rank 5 and ratio 0.5.
 */
package com.evtatro.android_independent_video_sdk.model;

import android.text.TextUtils;

public class SlotInfo {
    public String code;

    public double offset;
    public double ratio;

    public int rank;
    public int level;

    public int width;
    public int height;

    public static SlotInfo parse(String text) {
        if (TextUtils.isEmpty(text)) return null;
        // Fields beyond the parts given stay 0; offset, width and height are never set here, and a
        // non-numeric or empty part throws NumberFormatException.
        String[] slots = text.split("_");
        SlotInfo model = new SlotInfo();
        if (slots.length > 0)
            model.code = slots[0];
        if (slots.length > 1)
            model.level = Integer.parseInt(slots[1]);
        if (slots.length > 2)
            model.rank = Integer.parseInt(slots[2]);
        if (slots.length > 3)
            model.ratio = Double.parseDouble(slots[3]);
        return model;
    }
}
