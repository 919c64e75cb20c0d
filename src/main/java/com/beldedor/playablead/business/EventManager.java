package com.beldedor.playablead.business;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.beldedor.playablead.business.log.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Delivers the SDK's events to the app as broadcasts, while the manager is registered (from its
 * creation to its stop). The intent's action is the event's "eventAction", and it carries the
 * event's values plus "userId".
 */
public class EventManager {

    private static EventManager instance;

    private final Set<String> tags = new HashSet<>();

    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    public synchronized void register(String tag) {
        tags.add(tag);
    }

    public synchronized void unregister(String tag) {
        tags.remove(tag);
    }

    public void sendEvent(Context context, String userId, Bundle param) {
        synchronized (this) {
            if (tags.isEmpty()) {
                Logger.print("Playable event after stop for " + userId);
                return;
            }
        }
        if (context != null && param != null) {
            Intent intent = new Intent(param.getString("eventAction"));
            intent.setPackage(context.getPackageName());
            intent.putExtras(param);
            intent.putExtra("userId", userId);
            context.sendBroadcast(intent);
        }
    }
}
