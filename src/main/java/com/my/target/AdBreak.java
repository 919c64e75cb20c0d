package com.my.target;

import android.support.annotation.NonNull;

/**
 * An ad break of a schedule. The point is in seconds, pointP in percent of the duration; a break
 * of type "statistics" only counts and takes no position of its own.
 */
public class AdBreak<T extends Ad2> {
    @NonNull
    private final String type;
    private final float pointP;
    private float point;

    public AdBreak(@NonNull String type, float point, float pointP) {
        this.type = type;
        this.point = point;
        this.pointP = pointP;
    }

    @NonNull
    public String getType() {
        return type;
    }

    public float getPoint() {
        return point;
    }

    public void setPoint(float point) {
        this.point = point;
    }

    public float getPointP() {
        return pointP;
    }
}
