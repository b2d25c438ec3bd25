package com.veldetia.cs.db.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the DB-pool library's tester that checks a connection by running one query.
 */
public class SimpleDBConnectionTester implements DBConnectionTester {

    private static final Logger log = Logger.getLogger(SimpleDBConnectionTester.class.getName());
    private final String sql;

    public SimpleDBConnectionTester(String sql) {
        this.sql = sql;
    }

    @Override
    public boolean test(Connection connection) {
        try (Statement statement = connection.createStatement()) {
            statement.executeQuery(sql).close();
            return true;
        } catch (SQLException e) {
            log.log(Level.WARNING, "Connection test \"{0}\" failed: {1}", new Object[]{sql, e.getMessage()});
            return false;
        }
    }
}
