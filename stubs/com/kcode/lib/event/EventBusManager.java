// Stand-in for com.kcode.lib.event.EventBusManager (kcode utility library): the default greenrobot EventBus.
package com.kcode.lib.event;

import org.greenrobot.eventbus.EventBus;

public class EventBusManager {

    public static void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public static void sendEvent(EventBase<?> event) {
        EventBus.getDefault().post(event);
    }
}
