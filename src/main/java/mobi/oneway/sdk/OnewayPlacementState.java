/*
 * Whether a placement has an ad ready to show.
 */
package mobi.oneway.sdk;

public enum OnewayPlacementState {
    READY,
    NOT_AVAILABLE
}
