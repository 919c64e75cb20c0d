/*
 * Error kinds reported to an AdMonitor; WebBridge looks them up by name.
 */
package mobi.oneway.sdk;

public enum OnewaySdkError {
    NOT_CONFIGURED,
    INITIALIZE_FAILED
}
