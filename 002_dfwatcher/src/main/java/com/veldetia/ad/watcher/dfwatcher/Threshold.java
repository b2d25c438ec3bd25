package com.veldetia.ad.watcher.dfwatcher;

/**
 * Alarm levels used by DFWatcher; HIGH is checked first and is the only ERROR level.
 */
public enum Threshold {

    NONE,   /* NONE represents disk_free > low or -1 */
    LOW,
    MEDIUM,
    HIGH;

}
