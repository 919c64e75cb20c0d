/*
 * Maps integer type codes from placement configuration to placement kinds; fromInt returns unknown
 * for any unlisted code, such as 3.
 */
package mobi.oneway.sdk.model;

public enum PlacementType {
    rewardedVideo(1),
    interstitial(2),
    unknown(-1);

    private final int code;

    PlacementType(int code) {
        this.code = code;
    }

    public static PlacementType fromInt(int code) {
        for (PlacementType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return unknown;
    }
}
