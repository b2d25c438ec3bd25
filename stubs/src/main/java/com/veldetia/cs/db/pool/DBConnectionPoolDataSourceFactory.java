package com.veldetia.cs.db.pool;

import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;

/**
 * Stand-in for the DB-pool library's factory type, named by the property
 * com.veldetia.cs.db.pool.cpds_factory of a pool.
 */
public interface DBConnectionPoolDataSourceFactory {

    ConnectionPoolDataSource create(Properties dbProperties) throws DBConnectionPoolException;

    DBConnectionTester getConnectionTester();
}
