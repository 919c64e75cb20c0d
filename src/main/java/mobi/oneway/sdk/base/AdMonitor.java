/*
 * Receives SDK errors with a message; WebBridge delivers callback errors through it.
 */
package mobi.oneway.sdk.base;

import mobi.oneway.sdk.OnewaySdkError;

public interface AdMonitor {
    void onSdkError(OnewaySdkError error, String message);
}
