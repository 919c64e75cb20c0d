package com.beldedor.playablead.business;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.beldedor.playablead.business.log.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Delivers the SDK's events to the app as broadcasts. An event for a user id goes out only while
 * that id is registered. The intent's action is the event's "eventAction", and it carries the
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
            if (!tags.contains(userId)) {
                Logger.print("Playable event for unregistered " + userId);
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
