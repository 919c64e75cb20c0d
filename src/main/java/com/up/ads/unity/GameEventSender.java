/*
 * Forwards ad events to the game through a PolyProxyCallback and holds them back while the app
 * lacks focus. send either queues the event triple under the mPendingEvents lock or delivers it at
 * once. onApplicationFocus(true) copies and clears the queue under that same lock, then delivers
 * the queued events in arrival order. Delivery happens outside the lock, and with no callback set,
 * events are dropped.
 */
package com.up.ads.unity;

import java.util.ArrayList;
import java.util.List;

/**
 * 把广告事件发给游戏；游戏失去焦点期间的事件先保存，重新获得焦点时按顺序发出。
 */
class GameEventSender {
    private PolyProxyCallback mPolyProxyCallback;
    /**
     * Starts true, so events sent before any focus report go out immediately.
     */
    private boolean mAppFocus = true;
    private final List<String[]> mPendingEvents = new ArrayList<>();

    void setPolyProxyCallback(PolyProxyCallback polyProxyCallback) {
        mPolyProxyCallback = polyProxyCallback;
    }

    void onApplicationFocus(boolean hasFocus) {
        List<String[]> events;
        synchronized (mPendingEvents) {
            mAppFocus = hasFocus;
            if (!hasFocus) {
                return;
            }
            events = new ArrayList<>(mPendingEvents);
            mPendingEvents.clear();
        }
        for (String[] event : events) {
            sendNow(event[0], event[1], event[2]);
        }
    }

    void send(String event, String state, String message) {
        synchronized (mPendingEvents) {
            if (!mAppFocus) {
                mPendingEvents.add(new String[]{event, state, message});
                return;
            }
        }
        sendNow(event, state, message);
    }

    private void sendNow(String event, String state, String message) {
        if (mPolyProxyCallback != null) {
            mPolyProxyCallback.sendToUnity(event, state, message);
        }
    }
}
