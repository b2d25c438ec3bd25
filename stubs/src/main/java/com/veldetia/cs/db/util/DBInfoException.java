package com.veldetia.cs.db.util;

/**
 * Stand-in for the DB library's error for a DB info file that can't be read or lacks a system.
 */
public class DBInfoException extends Exception {

    public DBInfoException(String message) {
        super(message);
    }
}
