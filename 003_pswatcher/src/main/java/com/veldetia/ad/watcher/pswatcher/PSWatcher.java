/*
 * Watches one pid file per instance and raises or clears an alarm depending on how long ago the
 * file was last modified. Each scheduled run compares the file's age with the stale threshold and
 * moves a small state machine between FRESH, STALE and UNKNOWN. The ERROR alarm goes out when the
 * state turns STALE, and the clear goes out on returning to fresh after an alarm was sent. Both
 * events carry the same alarm id and additional id, so they can be paired.
 */
package com.veldetia.ad.watcher.pswatcher;

import com.veldetia.cc.event.client.vo.AlarmEvent;
import com.veldetia.cc.event.client.vo.AlarmSeverity;
import com.veldetia.cc.event.client.vo.ClearEvent;
import com.veldetia.technology.watcher.WatcherBase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PSWatcher extends WatcherBase {

    private String clientId;
    private String pidFileName;
    private String systemName;
    private String processName;
    private long staleThreshold;
    private long pollingInterval;
    /**
     * Set when an alarm goes out and reset by the clear, so a clear is only sent for an alarm that
     * was actually sent.
     */
    private boolean alarmSentPreviously = false;
    /**
     * Starting as FRESH means a file that is already stale on the first run still raises an alarm.
     */
    private PidState lastState = PidState.FRESH;

    private static final Logger log = Logger.getLogger(PSWatcher.class.getName());
    /* CONSTANTS */
    private static final String MODULE = "Watcher";
    private static final String COMPONENT = "PSWatch";
    private static final String CLIENT_INFO = "pswatch";
    private static final String ALARM_ID = "PSWATCH_ERROR";

    enum PidState {

        FRESH, STALE, UNKNOWN
    }
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    public PSWatcher(String systemName, String processName, String pidFileName, long staleThreshold, long pollingInterval) {
        this.systemName = systemName;
        this.processName = processName;
        this.pidFileName = pidFileName;
        // The threshold arrives in seconds and is stored in milliseconds to match
        // File.lastModified; for example, 60 becomes 60000.
        this.staleThreshold = staleThreshold * 1000;
        this.pollingInterval = pollingInterval;

        clientId = getClientId(CLIENT_INFO);
    }

    @Override
    public String getID() {
        return pidFileName;
    }

    @Override
    public long getPeriod() {
        return pollingInterval;
    }

    @Override
    public void run() {
        File f = new File(pidFileName);
        if (f.exists()) {
            long lastModTime, now;

            lastModTime = f.lastModified();
            now = System.currentTimeMillis();

            // Example: with a 60 s threshold, a file touched 90 s ago gives 90000 > 60000, so it
            // counts as stale; an age of exactly 60000 still counts as fresh.
            if ((now - lastModTime) > staleThreshold) {
                // Only the transition into STALE raises the alarm; later stale polls take the else
                // branch, so each stale period yields one alarm.
                if (lastState == PidState.FRESH || lastState == PidState.UNKNOWN) {
                    log.finest("The state is FRESH --> STALE");
                    lastState = PidState.STALE;

                    // Fire alarm
                    AlarmEvent ae = new AlarmEvent();
                    ae.setClientId(clientId);
                    ae.setAlarmMessage("Process " + processName + " of " + systemName + " hasn't updated its pid-file since " + sdf.format(new Date(lastModTime)));
                    ae.setAdditionalId(pidFileName);
                    ae.setModuleName(MODULE);
                    ae.setComponentName(COMPONENT);
                    ae.setAlarmId(ALARM_ID);
                    ae.setAlarmSeverity(AlarmSeverity.ERROR);
                    sendEvent(ae);
                    alarmSentPreviously = true;
                } else {
                    log.log(Level.FINEST, "No sending of alarm required. The state is {0} and alarm previously sent is {1}", new Object[]{lastState, alarmSentPreviously});
                }
            } else {
                // A clear needs both a non-fresh previous state and a sent alarm; after UNKNOWN
                // with no earlier alarm, nothing is sent.
                if ((lastState == PidState.STALE || lastState == PidState.UNKNOWN) && alarmSentPreviously) {
                    ClearEvent ce = new ClearEvent();

                    ce.setComponentName(COMPONENT);
                    ce.setModuleName(MODULE);
                    ce.setClientId(clientId);
                    ce.setAlarmId(ALARM_ID);
                    ce.setAdditionalId(pidFileName);

                    log.log(Level.FINER, "Clearing " + ALARM_ID + " [{0}]", pidFileName);
                    sendEvent(ce);
                    alarmSentPreviously = false;

                } else {
                    log.log(Level.FINEST, "No clearing of alarm required. The state is {0} and alarm previously sent is {1}", new Object[]{lastState, alarmSentPreviously});
                }

                log.finest("The state is FRESH");
                lastState = PidState.FRESH;
            }
        } else {
            log.log(Level.WARNING, "pid_file [{0}] for process {1} of {2} does not exist.", new Object[]{pidFileName, processName, systemName});
            // No event is sent here; UNKNOWN lets the next poll raise an alarm if the file is
            // stale, or clear an earlier one if it is fresh.
            lastState = PidState.UNKNOWN;
        }
    }
}
