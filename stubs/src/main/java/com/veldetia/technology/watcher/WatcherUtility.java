package com.veldetia.technology.watcher;

import com.veldetia.ad.watcher.AdNotificationListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the watcher framework's utilities: the alarm listener, the RC file and the host
 * check.
 */
public final class WatcherUtility {

    /** System property naming the RC file: a properties file with keys section.key. */
    public static final String WATCHER_RC = "WATCHER_RC";
    private static final int CONNECT_TIMEOUT_MILLIS = 3000;
    private static final Logger log = Logger.getLogger(WatcherUtility.class.getName());

    private WatcherUtility() {
    }

    public static AdNotificationListener initializeAlarm(String applicationId) {
        return new AdNotificationListener(applicationId);
    }

    /**
     * The keys of one section of the RC file, without the section prefix. Values of digits only
     * come back as Integer, all others as String.
     */
    public static Map<String, Object> readRC(String section) throws WatcherException {
        String fileName = System.getProperty(WATCHER_RC);
        if (fileName == null) {
            throw new WatcherException(WATCHER_RC + " has not been defined");
        }
        Properties rc = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            rc.load(in);
        } catch (IOException e) {
            throw new WatcherException(e);
        }
        Map<String, Object> values = new HashMap<String, Object>();
        String prefix = section + ".";
        for (String key : rc.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                String value = rc.getProperty(key).trim();
                values.put(key.substring(prefix.length()), value.matches("\\d+") ? Integer.valueOf(value) : value);
            }
        }
        return values;
    }

    /** True when a TCP connection to hostname:port opens within a few seconds. */
    public static boolean verifyHost(String hostname, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(hostname, port), CONNECT_TIMEOUT_MILLIS);
            return true;
        } catch (IOException e) {
            log.log(Level.SEVERE, "Unable to connect to {0}:{1}: {2}", new Object[]{hostname, String.valueOf(port), e.getMessage()});
            return false;
        }
    }
}
