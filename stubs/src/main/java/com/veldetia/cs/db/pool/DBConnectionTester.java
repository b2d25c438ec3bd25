package com.veldetia.cs.db.pool;

import java.sql.Connection;

/**
 * Stand-in for the DB-pool library's check of a connection before the pool hands it out.
 */
public interface DBConnectionTester {

    boolean test(Connection connection);
}
