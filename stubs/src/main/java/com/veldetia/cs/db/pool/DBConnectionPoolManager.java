package com.veldetia.cs.db.pool;

import org.apache.commons.dbcp2.datasources.SharedPoolDataSource;

import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the DB-pool library's registry of named pools.
 */
public final class DBConnectionPoolManager {

    /** The property naming the DBConnectionPoolDataSourceFactory class of a pool. */
    public static final String CPDS_FACTORY = "com.veldetia.cs.db.pool.cpds_factory";
    private static final Map<String, DBConnectionPool> pools = new ConcurrentHashMap<String, DBConnectionPool>();

    private DBConnectionPoolManager() {
    }

    public static DBConnectionPool createConnectionPool(String name, Properties properties, long waitMillis, int maxConnections)
            throws DBConnectionPoolException {
        DBConnectionPoolDataSourceFactory factory;
        try {
            factory = (DBConnectionPoolDataSourceFactory) Class.forName(properties.getProperty(CPDS_FACTORY))
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DBConnectionPoolException("Unable to create the factory " + properties.getProperty(CPDS_FACTORY) + ": " + e);
        }
        SharedPoolDataSource dataSource = new SharedPoolDataSource();
        dataSource.setConnectionPoolDataSource(factory.create(properties));
        dataSource.setMaxTotal(maxConnections);
        dataSource.setDefaultMaxWait(Duration.ofMillis(waitMillis));
        DBConnectionPool pool = new DBConnectionPool(dataSource, factory.getConnectionTester());
        pools.put(name, pool);
        return pool;
    }

    public static DBConnectionPool getConnectionPool(String name) {
        return pools.get(name);
    }
}
