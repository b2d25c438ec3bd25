package com.veldetia.technology.watcher;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: settings written in a temporary folder, a loopback listener for verifyHost, and the
 * events that the alarm listener prints.
 */
public class WatcherRun extends ExternalResource {

    private final TemporaryFolder folder = new TemporaryFolder();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;
    private ServerSocket alarmServer;

    @Override
    protected void before() throws Throwable {
        folder.create();
        alarmServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        stdout = System.out;
        System.setOut(new PrintStream(printed, true));
    }

    @Override
    protected void after() {
        System.setOut(stdout);
        try {
            alarmServer.close();
        } catch (IOException ignore) {
        }
        folder.delete();
    }

    /** Writes a file in the temporary folder and returns its path. */
    public String write(String name, String text) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    /** Writes an RC file whose section names this config, or a missing file for null. */
    public void settings(String section, String config) throws IOException {
        String configFile = config == null ? new File(folder.getRoot(), "missing.conf").getPath() : write("watch.conf", config);
        System.setProperty(WatcherUtility.WATCHER_RC, write("watcher.rc",
                section + ".hostname=" + alarmServer.getInetAddress().getHostAddress() + "\n"
                + section + ".port=" + alarmServer.getLocalPort() + "\n"
                + section + ".configFile=" + configFile + "\n"
                + section + ".pollingInterval=5\n"));
    }

    /** One polling cycle of every watcher, as the host runs them. */
    public void runAll(WatcherManager manager) {
        for (WatcherBase watcher : manager.getWatchers()) {
            watcher.run();
        }
    }

    /** The events printed since the last call, one line each. */
    public List<String> events() {
        List<String> lines = new ArrayList<String>();
        for (String line : printed.toString().split("\n")) {
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        printed.reset();
        return lines;
    }
}
