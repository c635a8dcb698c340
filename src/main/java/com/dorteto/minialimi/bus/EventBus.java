package com.dorteto.minialimi.bus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus of the process. NotificationService posts from its listener callbacks, which
 * may run off the main thread, so the bus accepts any thread.
 */
public class EventBus {
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return BUS;
    }

    private EventBus() {
    }
}
