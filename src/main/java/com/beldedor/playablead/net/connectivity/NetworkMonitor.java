/*
 * Keeps one process-wide connectivity broadcast receiver and passes each broadcast to the
 * registered NetworkListeners, along with the current availability and a Wi-Fi flag. Listeners may
 * be added before or after register. Once registration has succeeded, further register calls do
 * nothing, while a registerReceiver failure leaves registered false so that a later call tries
 * again.
 */
package com.beldedor.playablead.net.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.up.channel.Util;

import java.util.ArrayList;
import java.util.List;

public class NetworkMonitor {

    private static NetworkMonitor instance;

    /**
     * Created on the first addListener call; every access synchronizes on the list itself.
     */
    private List<NetworkListener> listeners;
    private BroadcastReceiver receiver;

    private boolean registered;

    public static NetworkMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    public void addListener(NetworkListener listener) {
        if (this.listeners == null) {
            this.listeners = new ArrayList();
        }

        synchronized (listeners) {
            // Adding the same listener twice keeps a single entry, so it is notified once per
            // broadcast.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(NetworkListener listener) {
        synchronized (listeners) {
            // Removing a listener that isn't in the list does nothing.
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    public void register(final Context context) {
        if (!registered) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        boolean networkAvailable = Util.isNetworkAvailable(context);
                        boolean networkWifi = Util.getNetworkSubType(context) == ConnectivityManager.TYPE_WIFI;
                        if (listeners != null) {
                            // Listeners are copied under the lock and notified outside it, so a
                            // listener can add or remove itself during its callback; an exception
                            // from one listener is printed and the rest are still notified.
                            ArrayList<NetworkListener> copy = new ArrayList();
                            synchronized (listeners) {
                                copy.addAll(listeners);
                            }
                            for (NetworkListener listener : copy) {
                                try {
                                    listener.onNetworkChanged(networkAvailable, networkWifi);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            try {
                context.registerReceiver(receiver, intentFilter);
                // Set only after registerReceiver returns without throwing.
                registered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
