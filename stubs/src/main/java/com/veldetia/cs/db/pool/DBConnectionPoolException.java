package com.veldetia.cs.db.pool;

/**
 * Stand-in for the DB-pool library's error.
 */
public class DBConnectionPoolException extends Exception {

    public DBConnectionPoolException(String message) {
        super(message);
    }
}
