/*
 * Tests PSWatcherManager on a pid file whose age comes from its modification time. A file older
 * than the configured 60 raises one PSWATCH_ERROR alarm, and touching the file clears it.
 */
package com.veldetia.ad.watcher.pswatcher;

import com.veldetia.technology.watcher.WatcherException;
import com.veldetia.technology.watcher.WatcherRun;

import org.junit.Rule;
import org.junit.Test;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PSWatcherManagerTest {

    @Rule
    public WatcherRun run = new WatcherRun();

    @Test
    public void stalePidFileRaisesAlarmAndTouchClearsIt() throws Exception {
        File pidFile = new File(run.write("app.pid", "42"));
        // Sets the file two minutes old, past the limit of 60 on the config line below.
        pidFile.setLastModified(System.currentTimeMillis() - 120000);
        run.settings("pswatch", "SYS1 app " + pidFile + " 60\nfaulty line\n");
        PSWatcherManager manager = new PSWatcherManager();

        assertTrue(manager.init());
        // One watcher for the valid line; the faulty line is dropped.
        assertEquals(1, manager.getWatchers().size());
        run.runAll(manager);
        // The second cycle sends nothing while the alarm stands, so there is one event in all.
        run.runAll(manager);
        List<String> events = run.events();
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("WAT_PSWATCH ALARM PSWATCH_ERROR ERROR "));

        // A fresh modification time brings the age under the limit, so the next cycle sends the
        // clear.
        pidFile.setLastModified(System.currentTimeMillis());
        run.runAll(manager);
        events = run.events();
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("WAT_PSWATCH CLEAR PSWATCH_ERROR "));
    }

    @Test(expected = WatcherException.class)
    public void missingConfigFileStopsStart() throws Exception {
        run.settings("pswatch", null);
        // settings with null names a config file that does not exist, so init() throws.
        new PSWatcherManager().init();
    }
}
