package com.veldetia.cs.db.pool;

import org.apache.commons.dbcp2.cpdsadapter.DriverAdapterCPDS;

import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;

/**
 * Stand-in for the DB-pool library's Oracle factory. No Oracle server can be had here: the data
 * source takes any JDBC url, and an H2 database holding dba_free_space and dba_tablespaces stands
 * in for Oracle.
 */
public class OracleCPDSFactory implements DBConnectionPoolDataSourceFactory {

    private final DBConnectionTester connectionTester = new SimpleDBConnectionTester("select 1 from dual");

    @Override
    public ConnectionPoolDataSource create(Properties dbProperties) throws DBConnectionPoolException {
        DriverAdapterCPDS cpds = new DriverAdapterCPDS();
        cpds.setUrl(dbProperties.getProperty("url"));
        cpds.setUser(dbProperties.getProperty("username"));
        cpds.setPassword(dbProperties.getProperty("password"));
        return cpds;
    }

    @Override
    public DBConnectionTester getConnectionTester() {
        return connectionTester;
    }
}
