/*
 * Tests DBWatcherManager against an in-memory H2 database that holds the two tables its query
 * reads, dba_free_space and dba_tablespaces. Each test sets free space per tablespace with
 * setFreeMB. start() then writes the RC and DB info files and runs init(). Each runAll() is one
 * polling cycle, and its printed events are read back. Free space is changed between cycles, and
 * later cycles report the new values, so the watcher reads the tables again on each run.
 */
package com.veldetia.ad.watcher.dbwatcher;

import com.veldetia.technology.watcher.WatcherException;
import com.veldetia.technology.watcher.WatcherRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Runs the Oracle query on the H2 stand-in database. */
public class DBWatcherManagerTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its connections close, so
     * the watcher's own connections to this URL see the tables created here.
     */
    private static final String URL = "jdbc:h2:mem:dbwatch;DB_CLOSE_DELAY=-1";

    @Rule
    public WatcherRun run = new WatcherRun();

    private Connection db;

    @Before
    public void createDatabase() throws Exception {
        db = DriverManager.getConnection(URL, "sa", "sa");
        db.createStatement().execute("create table dba_free_space(tablespace_name varchar(30), bytes bigint)");
        // Only these three tablespaces exist, so a configured name outside them, such as NOSUCH,
        // is reported as missing.
        db.createStatement().execute("create table dba_tablespaces as select * from values ('USERS'), ('TOOLS'), ('SYSTEM') t(tablespace_name)");
    }

    @After
    public void dropDatabase() throws Exception {
        // The database outlives db.close(), so the tables must be dropped here, or the next test's
        // create statements would fail on tables that already exist.
        db.createStatement().execute("drop table dba_free_space, dba_tablespaces");
        db.close();
    }

    /**
     * Keeps one free-space row per tablespace: deleting first makes a repeated call replace the
     * value instead of adding a second row.
     */
    private void setFreeMB(String tableSpace, long megabytes) throws Exception {
        try (PreparedStatement delete = db.prepareStatement("delete from dba_free_space where tablespace_name=?");
             PreparedStatement insert = db.prepareStatement("insert into dba_free_space values (?, ?)")) {
            delete.setString(1, tableSpace);
            delete.executeUpdate();
            insert.setString(1, tableSpace);
            // Stored in bytes, e.g. 400 MB gives 419430400, which the watcher reports back as 400
            // MB free.
            insert.setLong(2, megabytes * 1048576);
            insert.executeUpdate();
        }
    }

    /**
     * Both system properties must be set before init() runs. The DB info keys ORA1.url,
     * ORA1.username and ORA1.password name the system ORA1 that the config lines use, with the
     * same H2 URL and credentials as the setup connection.
     */
    private DBWatcherManager start(String config) throws Exception {
        run.settings("dbwatch", config);
        System.setProperty("DB_INFO_FILE", run.write("dbinfo.properties",
                "ORA1.url=" + URL + "\nORA1.username=sa\nORA1.password=sa\n"));
        DBWatcherManager manager = new DBWatcherManager();
        assertTrue(manager.init());
        return manager;
    }

    @Test
    public void mediumAlarmClearsPastItsClearLimit() throws Exception {
        setFreeMB("USERS", 400);
        // The faulty line yields no watcher and does not stop init().
        DBWatcherManager manager = start("ORA1 USERS -1 500 -1\nfaulty line\n");
        assertEquals(1, manager.getWatchers().size());

        // events() clears the captured output, so each check sees only the events of the cycles
        // since the last call.
        run.runAll(manager);
        List<String> events = run.events();
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("WAT_DBWATCH ALARM MEDIUM_DB WARNING "));
        assertTrue(events.get(0), events.get(0).endsWith("additionalId=USERS message=Database ORA1: Tablespace USERS: 400 MB free."));

        // The alarm is already raised and 540 MB is still under the clear point, so this cycle
        // prints nothing.
        setFreeMB("USERS", 540);
        run.runAll(manager);
        assertEquals(0, run.events().size());

        // The clear is sent at 550 MB, so the clear point lies above 540 and at most at 550.
        setFreeMB("USERS", 550);
        run.runAll(manager);
        events = run.events();
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("WAT_DBWATCH CLEAR MEDIUM_DB "));
    }

    @Test
    public void everyTablespaceOfOneSystemReportsItsAlarm() throws Exception {
        setFreeMB("USERS", 400);
        setFreeMB("TOOLS", 50);
        DBWatcherManager manager = start("ORA1 USERS 1000 500 100\nORA1 TOOLS 1000 500 100\nORA1 NOSUCH 1000 500 100\nORA1 SYSTEM 1000 500 100\n");

        run.runAll(manager);
        List<String> events = run.events();
        // One event per config line, in config order. 400 MB is under 500 but not under 100, so it
        // gives MEDIUM only, even though it is also under 1000. 50 MB is under 100, so it gives
        // HIGH. NOSUCH gives a query-failure alarm and does not stop the lines after it.
        assertEquals(4, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("WAT_DBWATCH ALARM MEDIUM_DB WARNING ") && events.get(0).contains("additionalId=USERS "));
        assertTrue(events.get(1), events.get(1).startsWith("WAT_DBWATCH ALARM HIGH_DB ERROR ") && events.get(1).contains("additionalId=TOOLS "));
        assertTrue(events.get(2), events.get(2).startsWith("WAT_DBWATCH ALARM GEN_STATUS_Q_FAILURE ERROR ")
                && events.get(2).endsWith("Tablespace NOSUCH does not exist"));
        // SYSTEM is full: it has no free-space rows
        assertTrue(events.get(3), events.get(3).startsWith("WAT_DBWATCH ALARM HIGH_DB ERROR ") && events.get(3).endsWith("Tablespace SYSTEM: 0 MB free."));
    }

    /**
     * start(null) points the RC file at a config file that does not exist, so init() throws before
     * the assertion is reached.
     */
    @Test(expected = WatcherException.class)
    public void missingConfigFileStopsStart() throws Exception {
        start(null);
    }
}
