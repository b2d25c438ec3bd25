/*
 * Builds one disk-space watcher per directory listed in a plain text file, using settings read
 * from the "dfwatch" section. init must run before getWatchers returns anything: it registers the
 * alarm listener, reads host, port, file path and polling interval, checks the host, then has
 * readConfigFile turn each valid line into a DFWatcher. Every watcher shares that one listener and
 * polling interval.
 */
package com.veldetia.ad.watcher.dfwatcher;

import com.veldetia.ad.watcher.AdNotificationListener;
import com.veldetia.cs.util.string.StringUtil;
import com.veldetia.technology.watcher.WatcherBase;
import com.veldetia.technology.watcher.WatcherException;
import com.veldetia.technology.watcher.WatcherManager;
import com.veldetia.technology.watcher.WatcherUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DFWatcherManager implements WatcherManager {

    private static final String RC_SECTION_DFWATCH = "dfwatch";
    private static final String WATCHER_NAME = "DFWatcher";
    private final String HOST_NAME = "hostname";
    private final String PORT = "port";
    private final String CONFIG_FILE = "configFile";
    private final String POLLING_INTERVAL = "pollingInterval";

    private List<WatcherBase> items = new LinkedList<WatcherBase>();

    private String configFile;
    private String hostname;
    private long pollingInterval;
    private int port;

    private AdNotificationListener listener;

    private Map<String, Object> container = new HashMap<String, Object>();
    private static final Logger log = Logger.getLogger(DFWatcherManager.class.getName());

    @Override
    public String getName() {
        return WATCHER_NAME;
    }

    @Override
    public List<WatcherBase> getWatchers() {
        return items;
    }

    @Override
    public boolean init() throws WatcherException {
        listener = WatcherUtility.initializeAlarm("WAT_DFWATCH");

        container = WatcherUtility.readRC(RC_SECTION_DFWATCH);

        // A missing key fails here with a NullPointerException, and the port value must already be
        // an Integer or the cast throws.
        hostname = container.get(HOST_NAME).toString();
        port = (Integer) container.get(PORT);

        configFile = container.get(CONFIG_FILE).toString();
        pollingInterval = new Long(container.get(POLLING_INTERVAL).toString());
        /*
         * Verification of given host
         */
        if (false == WatcherUtility.verifyHost(hostname, port)) {
            // A failed host check throws, while a read error in the config file only makes init
            // return false.
            throw new WatcherException("Failed to start " + WATCHER_NAME);
        }
        if (false == readConfigFile()) {
            return false;
        }
        return true;
    }

    private boolean readConfigFile() throws WatcherException {
        File f = new File(configFile);
        if (false == f.exists()
                || false == f.canRead()) {
            log.log(Level.SEVERE, "Unable to read content of config file: {0}", configFile);
            throw new WatcherException("Unable to read content of config file: " + configFile);
        }

        BufferedReader reader = null;
        try {

            reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));

            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Only a '#' in the first column marks a comment, so an indented comment is split
                // as data.
                if (line.startsWith("#")) {
                    continue; // ignoring commented lines
                }

                String[] lineItems = StringUtil.split(line, " \t");

                // A line needs exactly four space- or tab-separated fields, for example "/data 500
                // 200 100" gives path /data, low 500, medium 200, high 100.
                if (lineItems == null
                        || 4 != lineItems.length) {
                    log.log(Level.WARNING, "Ignoring line: \"{0}\"", line);
                    continue;
                }

                String path = lineItems[0];
                // A non-numeric limit throws NumberFormatException, which the IOException handler
                // below does not catch, so it leaves init.
                long lowLimit = Long.parseLong(lineItems[1]);
                long mediumLimit = Long.parseLong(lineItems[2]);
                long highLimit = Long.parseLong(lineItems[3]);

                log.log(Level.CONFIG, "Path: {0}   Limits: [{1}|{2}|{3}]",
                        new Object[]{path, lowLimit, mediumLimit, highLimit});

                // The file lists low, medium, high, but the constructor takes high, medium, low.
                // DFWatcher raises its most severe alarm below highLimit, so high should be the
                // smallest number, and -1 turns a level off.
                DFWatcher dfw = new DFWatcher(path, highLimit, mediumLimit, lowLimit, pollingInterval);
                dfw.addNotificationListener(listener);
                items.add(dfw);
            }
        } catch (IOException ioe) {
            log.log(Level.SEVERE, "Failed to read configfile: {0}", ioe.getMessage());
            // Watchers built from earlier lines stay in items even when this returns false.
            return false;
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    log.log(Level.SEVERE, "Failed to close io resource.", ex.getMessage());
                }
            }
        }
        return true;
    }
}
