package com.veldetia.technology.watcher;

import java.util.List;

/**
 * Stand-in for the watcher framework's manager type: the framework creates a manager, calls init()
 * and then runs every watcher of getWatchers().
 */
public interface WatcherManager {

    String getName();

    List<WatcherBase> getWatchers();

    boolean init() throws WatcherException;
}
