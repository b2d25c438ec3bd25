package com.veldetia.cs.db.pool;

import org.apache.commons.dbcp2.datasources.SharedPoolDataSource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the DB-pool library's pool: commons-dbcp2 pools the connections, and each one is
 * checked with the factory's tester before it is handed out. Closing a connection hands it back.
 */
public class DBConnectionPool {

    private final SharedPoolDataSource dataSource;
    private final DBConnectionTester tester;

    DBConnectionPool(SharedPoolDataSource dataSource, DBConnectionTester tester) {
        this.dataSource = dataSource;
        this.tester = tester;
    }

    public Connection getConnection() throws DBConnectionPoolException {
        Connection connection;
        try {
            connection = dataSource.getConnection();
        } catch (SQLException e) {
            throw new DBConnectionPoolException(e.getMessage());
        }
        if (!tester.test(connection)) {
            try {
                connection.close();
            } catch (SQLException ignore) {
            }
            throw new DBConnectionPoolException("Connection test failed");
        }
        return connection;
    }
}
