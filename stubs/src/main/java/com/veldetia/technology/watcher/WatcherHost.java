package com.veldetia.technology.watcher;

import java.util.Timer;

/**
 * Stand-in for the host program of the watcher framework: creates the managers named as arguments,
 * initialises each, and runs every watcher at once and then every getPeriod() seconds until
 * stopped.
 */
public final class WatcherHost {

    private WatcherHost() {
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        Timer timer = new Timer("watchers");
        for (String className : args) {
            WatcherManager manager = (WatcherManager) Class.forName(className).getDeclaredConstructor().newInstance();
            boolean started;
            try {
                started = manager.init();
            } catch (WatcherException e) {
                System.err.println(className + " failed to start: " + e.getMessage());
                System.exit(1);
                return;
            }
            if (!started) {
                System.err.println(className + " failed to start");
                System.exit(1);
            }
            System.err.println(manager.getName() + " started with " + manager.getWatchers().size() + " watchers");
            for (WatcherBase watcher : manager.getWatchers()) {
                timer.schedule(watcher, 0, watcher.getPeriod() * 1000);
            }
        }
    }
}
