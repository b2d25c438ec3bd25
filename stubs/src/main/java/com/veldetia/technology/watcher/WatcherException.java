package com.veldetia.technology.watcher;

/**
 * Stand-in for the watcher framework's start-up error.
 */
public class WatcherException extends Exception {

    public WatcherException(String message) {
        super(message);
    }

    public WatcherException(Exception cause) {
        super(cause);
    }
}
