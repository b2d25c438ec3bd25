package com.veldetia.cs.db.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the DB library's DB info file: a properties file with the keys SYSTEM.url,
 * SYSTEM.username and SYSTEM.password for each database system.
 */
public class DBConnectionInfo {

    private final Properties entries = new Properties();

    public DBConnectionInfo(String fileName) throws FileNotFoundException, DBInfoException {
        try (InputStream in = new FileInputStream(fileName)) {
            entries.load(in);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException | IllegalArgumentException e) {
            throw new DBInfoException("Unable to read " + fileName + ": " + e.getMessage());
        }
    }

    public Set<String> getSystemNames() {
        Set<String> names = new TreeSet<String>();
        for (String key : entries.stringPropertyNames()) {
            if (key.lastIndexOf('.') > 0) {
                names.add(key.substring(0, key.lastIndexOf('.')));
            }
        }
        return names;
    }

    /** The url, username and password of one system. */
    public Properties getProperties(String system) throws DBInfoException {
        if (!getSystemNames().contains(system)) {
            throw new DBInfoException("No system " + system + " in the DB info file");
        }
        Properties props = new Properties();
        for (String key : new String[]{"url", "username", "password"}) {
            String value = entries.getProperty(system + "." + key);
            if (value != null) {
                props.setProperty(key, value);
            }
        }
        return props;
    }
}
