package com.veldetia.ad.watcher.dbwatcher;

/**
 * Threshold types. 
 *
 */
public enum Threshold {
    /// not evaluated
    NONE,
    /// low threshold
    LOW,
    /// medium threshold
    MEDIUM,
    /// high threshold
    HIGH
}
