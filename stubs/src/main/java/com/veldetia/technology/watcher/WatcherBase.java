package com.veldetia.technology.watcher;

import com.veldetia.ad.watcher.AdNotificationListener;
import com.veldetia.cc.event.client.vo.ClearEvent;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the watcher framework's base of every watcher: a TimerTask that the host runs every
 * getPeriod() seconds, and that hands its alarm and clear events to the listeners added to it.
 */
public abstract class WatcherBase extends TimerTask {

    private final List<AdNotificationListener> listeners = new CopyOnWriteArrayList<AdNotificationListener>();

    public abstract String getID();

    /** The polling interval in seconds. */
    public abstract long getPeriod();

    /** The client id of this watcher's events: clientInfo@host, e.g. dfwatch@server1. */
    public String getClientId(String clientInfo) {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        return clientInfo + "@" + host;
    }

    /** The limit raised by the percentage: 500 and 10 give 550. */
    public long calculateClearLimit(double percentage, long limit) {
        return (long) (limit + limit * percentage / 100);
    }

    public void addNotificationListener(AdNotificationListener listener) {
        listeners.add(listener);
    }

    /** Hands an AlarmEvent or ClearEvent to every listener added. */
    public void sendEvent(ClearEvent event) {
        for (AdNotificationListener listener : listeners) {
            listener.handleEvent(event);
        }
    }
}
