/*
 * Callback for connectivity changes, reporting whether any network is up and whether it is Wi-Fi.
 */
package com.beldedor.playablead.net.connectivity;

public interface NetworkListener {

    void onNetworkChanged(boolean networkAvailable, boolean networkWifi);
}
