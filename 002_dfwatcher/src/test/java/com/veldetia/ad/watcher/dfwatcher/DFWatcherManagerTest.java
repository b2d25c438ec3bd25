/*
 * Tests DFWatcherManager with the temporary folder as the watched directory: each valid config
 * line gets a watcher, the folder raises one LOW_DF alarm, a missing directory raises none, and a
 * missing config file stops init().
 */
package com.veldetia.ad.watcher.dfwatcher;

import com.veldetia.technology.watcher.WatcherException;
import com.veldetia.technology.watcher.WatcherRun;

import org.junit.Rule;
import org.junit.Test;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DFWatcherManagerTest {

    @Rule
    public WatcherRun run = new WatcherRun();

    @Test
    public void lowFreeSpaceRaisesOneAlarmAndMissingDirectoryNone() throws Exception {
        // The folder that holds a throwaway file is the temporary folder itself.
        String dir = new File(run.write("x", "")).getParent();
        run.settings("dfwatch", dir + " 1000000000 -1 -1\n" + dir + "/missing 1000000000 -1 -1\nfaulty line\n");
        DFWatcherManager manager = new DFWatcherManager();

        assertTrue(manager.init());
        // The missing directory still gets a watcher; only the faulty line is dropped.
        assertEquals(2, manager.getWatchers().size());
        run.runAll(manager);
        // Two cycles give one event: the alarm is not sent again while it stands.
        run.runAll(manager);

        List<String> events = run.events();
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("WAT_DFWATCH ALARM LOW_DF WARNING "));
        // The trailing space makes this match the folder itself and not dir/missing.
        assertTrue(events.get(0), events.get(0).contains("additionalId=" + dir + " "));
    }

    @Test(expected = WatcherException.class)
    public void missingConfigFileStopsStart() throws Exception {
        run.settings("dfwatch", null);
        new DFWatcherManager().init();
    }
}
