/*
 * Checks how midroll positions are computed from an ad schedule of breaks and cue points for a
 * 120-second duration. It checks both the sorted positions that are returned and the point written
 * back into each break and cue.
 */
package com.my.target;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MidrollPositionsTest {
    /**
     * Gathers break points and then cue points, in list order, to show the value assigned to each
     * item.
     */
    private static float[] points(List<AdBreak<Ad2>> breaks, List<AdCuePoint> cues) {
        float[] out = new float[breaks.size() + cues.size()];
        int i = 0;
        for (AdBreak<Ad2> b : breaks) out[i++] = b.getPoint();
        for (AdCuePoint c : cues) out[i++] = c.getPoint();
        return out;
    }

    @Test
    public void pointsFromTheAdsAreScaledAndMerged() {
        // 25% of 120, an absolute 50, an out-of-range point falling back to half the duration
        List<AdBreak<Ad2>> breaks = Arrays.asList(new AdBreak<>("midroll", 0, 25),
                new AdBreak<>("midroll", 50, 0), new AdBreak<>("midroll", 500, 0));
        // For the cues: 25 percent of 120 is 30, 100 is kept as an absolute point, and -5 is out
        // of range, so it falls back to 60.
        List<AdCuePoint> cues = Arrays.asList(new AdCuePoint(0, 25), new AdCuePoint(100, -1), new AdCuePoint(-5, -1));
        float[] result = MidrollPositions.computeMidrollPositions(new AdSchedule<>(breaks, cues), null, 120);
        // Each distinct position appears once, in sorted order. The 30 and 60 from the cues repeat
        // values from the breaks, and 100 is new.
        assertArrayEquals(new float[] {30, 50, 60, 100}, result, 0f);
        assertArrayEquals(new float[] {30, 50, 60, 30, 100, 60}, points(breaks, cues), 0f);
    }

    @Test
    public void givenPositionsAreSortedAndOutOfRangeOnesGetMinusOne() {
        List<AdBreak<Ad2>> breaks = Arrays.asList(new AdBreak<>("midroll", 0, 0),
                new AdBreak<>("statistics", 0, 0), new AdBreak<>("midroll", 0, 0));
        List<AdCuePoint> cues = Arrays.asList(new AdCuePoint(0, 0), new AdCuePoint(0, 0), new AdCuePoint(0, 0));
        // The given array is sorted in place, as the last assertion shows. 200 is past the 120
        // duration, so it is left out of the result.
        float[] positions = {200, 40, 10, 90};
        float[] result = MidrollPositions.computeMidrollPositions(new AdSchedule<>(breaks, cues), positions, 120);
        assertArrayEquals(new float[] {10, 40, 90}, result, 0f);
        // the statistics break shares the next position; 200 is past the duration, the last cue has none
        assertArrayEquals(new float[] {10, 40, 40, 90, -1, -1}, points(breaks, cues), 0f);
        assertArrayEquals(new float[] {10, 40, 90, 200}, positions, 0f);
    }
}
