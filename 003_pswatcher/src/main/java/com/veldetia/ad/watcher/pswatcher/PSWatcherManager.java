/*
 * Builds the pid-file watchers from configuration and hands them to the watcher framework. init
 * sets up the alarm listener and loads the pswatch settings. It then checks that the configured
 * host and port accept a connection, and parses the config file into one PSWatcher per usable
 * line. The listener and polling interval must be set before parsing, because every watcher is
 * created with them. getWatchers exposes the resulting list.
 */
package com.veldetia.ad.watcher.pswatcher;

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

public class PSWatcherManager implements WatcherManager {

    private static final String RC_SECTION_PSWATCH = "pswatch";
    private static final String WATCHER_NAME = "PSWatcher";
    private final String HOST_NAME = "hostname";
    private final String PORT = "port";
    private final String CONFIG_FILE = "configFile";
    private final String POLLING_INTERVAL = "pollingInterval";
    private int port;
    private String hostname;
    private long pollingInterval = 0L;
    private String configFile;
    private AdNotificationListener listener;
    /**
     * Holds the raw settings read from the pswatch section; init replaces the whole map.
     */
    private Map<String, Object> container = new HashMap<String, Object>();
    private static final Logger log = Logger.getLogger(PSWatcherManager.class.getName());

    public String getName() {
        return WATCHER_NAME;
    }
    /**
     * Filled by readConfigFile and returned as-is by getWatchers, so callers see the live list;
     * repeated init calls append to it.
     */
    private List<WatcherBase> items = new LinkedList<WatcherBase>();

    public List<WatcherBase> getWatchers() {
        return items;
    }

    public boolean init() throws WatcherException {

        // initialize alarm service
        listener = WatcherUtility.initializeAlarm("WAT_PSWATCH");

        // read config values
        container = WatcherUtility.readRC(RC_SECTION_PSWATCH);

        hostname = container.get(HOST_NAME).toString();
        // The port must already be an Integer in the map, while the polling interval is parsed
        // from its string form, so a string or a numeric value both work there.
        port = (Integer) container.get(PORT);
        configFile = container.get(CONFIG_FILE).toString();
        pollingInterval = new Long(container.get(POLLING_INTERVAL).toString());

        /* Verifies host and port by connection to it */
        if (false == WatcherUtility.verifyHost(hostname, port)) {
            throw new WatcherException("Failed to start " + WATCHER_NAME);
        }

        // Read config file
        if (false == readConfigFile()) {
            return false;
        }

        return true;

    }

    /**
     * Returns false on a read error, but watchers built from lines before the error stay in items;
     * a missing or unreadable file throws instead.
     */
    private boolean readConfigFile() throws WatcherException {
        BufferedReader reader = null;
        File f = new File(configFile);
        if (f.exists() && f.canRead()) {
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
                String line = reader.readLine();

                while (line != null) {
                    // Only lines whose very first character is # are skipped; an indented # line
                    // still goes through the split.
                    if (!line.startsWith("#")) {
                        String[] lineItems = StringUtil.split(line, " \t");
                        // Expected format, separated by spaces or tabs: system name, program name,
                        // pid file path, stale threshold in seconds, e.g. "billing billd
                        // /var/run/billd.pid 120"; any other item count is logged and skipped.
                        if (lineItems != null && 4 == lineItems.length) {
                            String systemName = lineItems[0];
                            String programName = lineItems[1];
                            String pidFile = lineItems[2];
                            long staleThreshold = Long.parseLong(lineItems[3]);

                            log.log(Level.INFO, "System: {0} program name: {1} pid file location: {2} pid interval: {3}",
                                    new Object[]{systemName, programName, pidFile, staleThreshold});

                            PSWatcher psWatcher = new PSWatcher(systemName, programName, pidFile, staleThreshold, pollingInterval);
                            psWatcher.addNotificationListener(listener); // add listener
                            items.add(psWatcher);
                        } else {
                            log.log(Level.WARNING, "Ignoring line: \"{0}\"", line);
                        }
                    }
                    line = reader.readLine();
                }
            } catch (IOException ioe) {
                log.log(Level.SEVERE, "Failed to read configfile: {0}", ioe.getMessage());
                return false;
            } finally {
                // The finally block closes the reader on both the normal and the IOException path;
                // a close failure is only logged, so the returned result stands.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ex) {
                        log.log(Level.SEVERE, "Failed to close io resource.", ex.getMessage());
                    }
                }
            }

        } else {
            log.log(Level.SEVERE, "Unable to read content of config file: {0}", configFile);
            throw new WatcherException("Unable to read content of config file: " + configFile);
        }
        return true;
    }
}
