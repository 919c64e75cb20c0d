package com.my.target;

/**
 * A cue point of a schedule: point in seconds, pointP in percent of the duration (negative when
 * the point is absolute).
 */
public class AdCuePoint {
    private final float pointP;
    private float point;

    public AdCuePoint(float point, float pointP) {
        this.point = point;
        this.pointP = pointP;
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
