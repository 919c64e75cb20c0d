/*
 * Holds the ad breaks and cue points of one video, keeping the lists as given rather than copying
 * them.
 */
package com.my.target;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * In-stream schedule: the ad breaks and the cue points of one video.
 */
public class AdSchedule<T extends Ad2> {
    @NonNull
    private final List<AdBreak<T>> adBreaks;
    @NonNull
    private final List<AdCuePoint> adCuePoints;

    public AdSchedule(@NonNull List<AdBreak<T>> adBreaks, @NonNull List<AdCuePoint> adCuePoints) {
        this.adBreaks = adBreaks;
        this.adCuePoints = adCuePoints;
    }

    @NonNull
    public List<AdBreak<T>> getAdBreaks() {
        // Returns the stored list itself, so a caller's changes are visible to every holder of
        // this schedule.
        return adBreaks;
    }

    @NonNull
    public List<AdCuePoint> getAdCuePoints() {
        return adCuePoints;
    }
}
