/*
 * Tests that DB2CPDSFactory builds a DB2 JCC pooled data source from the url and username
 * properties, and refuses a url or username it can't use.
 */
package com.veldetia.ad.watcher.dbwatcher.cpds;

import com.ibm.db2.jcc.DB2ConnectionPoolDataSource;
import com.veldetia.cs.db.pool.DBConnectionPoolException;

import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class DB2CPDSFactoryTest {

    /**
     * Builds the properties a pool hands to create(); only the username and url vary between the
     * cases.
     */
    private static Properties props(String username, String url) {
        Properties props = new Properties();
        props.setProperty("username", username);
        props.setProperty("password", "secret");
        props.setProperty("url", url);
        return props;
    }

    @Test
    public void urlGivesServerPortAndDatabase() throws Exception {
        DB2ConnectionPoolDataSource cpds = (DB2ConnectionPoolDataSource) new DB2CPDSFactory()
                .create(props("db2inst1", "jdbc:db2://dbhost:50001/SAMPLE"));
        assertEquals("dbhost", cpds.getServerName());
        assertEquals(50001, cpds.getPortNumber());
        assertEquals("SAMPLE", cpds.getDatabaseName());
        // 4 is the JCC driver's type 4 (network) connectivity.
        assertEquals(4, cpds.getDriverType());
    }

    @Test
    public void otherUrlFormAndEmptyUsernameAreRefused() {
        // Two refused cases: a url without //host:port, and an empty username.
        for (Properties refused : new Properties[]{props("db2inst1", "jdbc:db2:SAMPLE"), props("", "jdbc:db2://dbhost:50001/SAMPLE")}) {
            try {
                new DB2CPDSFactory().create(refused);
                // fail() throws an AssertionError, which the catch below does not take, so
                // accepting either case fails the test.
                fail("accepted " + refused);
            } catch (DBConnectionPoolException expected) {
            }
        }
    }
}
