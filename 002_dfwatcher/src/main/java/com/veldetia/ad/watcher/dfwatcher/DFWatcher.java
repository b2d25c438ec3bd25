package com.veldetia.ad.watcher.dfwatcher;

import com.veldetia.cc.event.client.vo.AlarmEvent;
import com.veldetia.cc.event.client.vo.AlarmSeverity;
import com.veldetia.cc.event.client.vo.ClearEvent;
import com.veldetia.technology.watcher.WatcherBase;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a watcher for a single config item
 *
 */
public class DFWatcher extends WatcherBase {

    private static final double CLEAR_LIMIT_PERCENTAGE = 10.0; // percentage used to calculate the clear limits
    /**
     * -2 means "not measured"; run() resets it before each reading so a value from an earlier poll
     * is never reused.
     */
    private long diskspace = -2;

    // alarm ids
    private static final String HIGH_THRESHOLD_ALARMID = "HIGH_DF";
    private static final String MEDIUM_THRESHOLD_ALARMID = "MEDIUM_DF";
    private static final String LOW_THRESHOLD_ALARMID = "LOW_DF";
    // alarm apps
    private static final String MODULE = "Watcher";
    private static final String COMPONENT = "DFWatch";
    // client info for getClientId()
    private static final String CLIENT_INFO = "dfwatch";

    /**
     * Each flag is true from the poll that raises its alarm until the poll that clears it;
     * sendAlarm skips a set flag, so repeated polls below one threshold send only one alarm.
     */
    private boolean highTriggered = false;
    private boolean mediumTriggered = false;
    private boolean lowTriggered = false;

    private static final int KB = 1024;

    private String directory;   // Absolute path of directory
    private String clientId;    // ClientId getClientId() method

    /*
     * Threshold limits for the DFWatcher in MB
     */
    private long highLimit;
    private long mediumLimit;
    private long lowLimit;

    /*
     * An alarm is cleared if available disk space reaches its clear limit,
     * calculated from the threshold limit and CLEAR_LIMIT_PERCENTAGE.
     */
    private long highClearLimit = 0;
    /**
     * Clearing is checked against these values, not the thresholds, so a raised alarm can stay
     * raised after free space climbs back over its threshold.
     */
    private long mediumClearLimit = 0;
    private long lowClearLimit = 0;

    private long period;    // Timer period


    private static final Logger log = Logger.getLogger(DFWatcher.class.getName());

    /**
     * Constructor sets up local variables and sets clear limits
     *
     * @param directory    Path of follwed directory
     * @param highLimit    Upper limit in Mb
     * @param mediumLimit  Medium limit in Mb
     * @param lowLimit     Lower limit in Mb
     * @param period       Polling interval
     */
    public DFWatcher(String directory, long highLimit, long mediumLimit, long lowLimit, long period) {
        this.directory = directory;
        this.highLimit = highLimit;
        this.mediumLimit = mediumLimit;
        this.lowLimit = lowLimit;
        this.period = period;

        highClearLimit = calculateClearLimit(CLEAR_LIMIT_PERCENTAGE, this.highLimit);
        mediumClearLimit = calculateClearLimit(CLEAR_LIMIT_PERCENTAGE, this.mediumLimit);
        lowClearLimit = calculateClearLimit(CLEAR_LIMIT_PERCENTAGE, this.lowLimit);
        log.log(Level.CONFIG, "Path: {0}   Clear limits: [{1}|{2}|{3}]",
                new Object[]{directory, lowClearLimit, mediumClearLimit, highClearLimit});

        // Computed once here and reused by every AlarmEvent and ClearEvent of this watcher.
        this.clientId = getClientId(CLIENT_INFO);
    }

    @Override
    public String getID() {
        // The directory path is both the watcher id and the alarm additional id, so alarms from
        // different directories are kept apart.
        return directory;
    }

    @Override
    public long getPeriod() {
        return period;
    }

    /**
     * Runs on polling intervals, checks the available disk space against the limits
     * and raises or clears alarms accordingly
     */
    @Override
    public void run() {
        File dir = new File(directory);
        // A missing path or a plain file stops this poll before any alarm is raised or cleared.
        if (false == dir.exists()
                || false == dir.isDirectory()) {
            log.severe("The given directory can not be read");
            cancel();
            return;
        }

        // Reset before each reading so the check below sees only this poll's result.
        diskspace = -2;
        try {
            // file.getUsableSpace returns with a number in bytes
            diskspace = dir.getUsableSpace();
            // Integer division to whole megabytes drops the remainder, e.g. 1,610,612,736 bytes /
            // 1,048,576 = 1536 MB.
            diskspace = diskspace / (KB * KB);
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Caught an exception: {0}", t.getMessage());
            t.printStackTrace(System.out);
            cancel();
            return;
        }

        if (diskspace == -2) {
            log.severe("Unable to check disk space");
            cancel();
            return;
        }

        log.log(Level.FINER, "Available disk space for {0}: {1}", new Object[]{directory, diskspace});
        // A limit of -1 turns that threshold off. HIGH is tested first, so only the most severe
        // threshold that free space is below gets raised on this poll.
        if (highLimit != -1
                && diskspace < highLimit) {

            // No clear step here: HIGH has no more severe alarm above it to clear.
            sendAlarm(Threshold.HIGH, diskspace);
        } else if (mediumLimit != -1
                && diskspace < mediumLimit) {

            sendAlarm(Threshold.MEDIUM, diskspace);
            // A LOW alarm raised earlier stays raised here; less severe alarms are cleared only
            // once no threshold is passed.
            clearAllInvalidAlarms(Threshold.MEDIUM);
        } else if (lowLimit != -1
                && diskspace < lowLimit) {

            sendAlarm(Threshold.LOW, diskspace);
            clearAllInvalidAlarms(Threshold.LOW);
        } else {
            // Only here can LOW be cleared, and each alarm still needs free space at or above its
            // own clear limit.
            clearAllInvalidAlarms(Threshold.NONE);
        }
    }

    /**
     * Sends a raw alarm provideng one of free disk space thresholds is passed
     * and not yet triggered
     *
     * @param currentTriggered   Threshold that triggered alarm
     * @param diskspace          Available disk space in Mb
     */
    private void sendAlarm(Threshold currentTriggered, long diskspace) {
        /* Sending alarm only if the given alarm was not yet generated.*/
        if ((currentTriggered == Threshold.LOW && lowTriggered != false)
                || (currentTriggered == Threshold.MEDIUM && mediumTriggered != false)
                || (currentTriggered == Threshold.HIGH && highTriggered != false)) {
            // Already raised and not cleared yet, so nothing is sent again.
            return;
        }

        /*
         * Raising alarm:
         *     if the related threshold was not yet triggered
         *     sets an internal variable true
         *     set related alarm id
         */
        AlarmEvent ae = new AlarmEvent();
        ae.setClientId(clientId);
        ae.setAlarmMessage("Directory " + directory + " has " + diskspace + " MB free space");
        ae.setModuleName(MODULE);
        ae.setComponentName(COMPONENT);
        ae.setAdditionalId(directory);
        // HIGH is sent as ERROR, MEDIUM and LOW as WARNING.
        switch (currentTriggered) {
            case LOW:
                lowTriggered = true;
                ae.setAlarmId(LOW_THRESHOLD_ALARMID);
                ae.setAlarmSeverity(AlarmSeverity.WARNING);
                break;
            case MEDIUM:
                mediumTriggered = true;
                ae.setAlarmId(MEDIUM_THRESHOLD_ALARMID);
                ae.setAlarmSeverity(AlarmSeverity.WARNING);
                break;
            case HIGH:
                highTriggered = true;
                ae.setAlarmId(HIGH_THRESHOLD_ALARMID);
                ae.setAlarmSeverity(AlarmSeverity.ERROR);
                break;
            default:
                break;
        }

        log.log(Level.FINER, "Sending {0}", currentTriggered);
        sendEvent(ae);
    }

    /**
     * Cleans up invalid alarms by comparing disk free to clear limits
     *
     * If disk free now is at least the clear limit of a triggered alarm,
     * that alarm is cleared.
     *
     * @param currentTriggered
     *   Checks for alarms upper than this threshold.
     *   Upper limits are than higher limits.
     */
    private void clearAllInvalidAlarms(Threshold currentTriggered) {
        // clears all alarms depending on the currently triggered alarm
        switch (currentTriggered) {
            case LOW:
                // Only alarms more severe than the current one are checked, so a lower one stays
                // raised while space is still below its threshold.
                if (highTriggered && highClearLimit <= diskspace) {
                    highTriggered = false;
                    clearAlarm(HIGH_THRESHOLD_ALARMID);
                }
                if (mediumTriggered && mediumClearLimit <= diskspace) {
                    mediumTriggered = false;
                    clearAlarm(MEDIUM_THRESHOLD_ALARMID);
                }
                break;
            case MEDIUM:
                if (highTriggered && highClearLimit <= diskspace) {
                    highTriggered = false;
                    clearAlarm(HIGH_THRESHOLD_ALARMID);
                }
                break;
            case NONE:
                if (highTriggered && highClearLimit <= diskspace) {
                    highTriggered = false;
                    clearAlarm(HIGH_THRESHOLD_ALARMID);
                }
                if (mediumTriggered && mediumClearLimit <= diskspace) {
                    mediumTriggered = false;
                    clearAlarm(MEDIUM_THRESHOLD_ALARMID);
                }
                if (lowTriggered && lowClearLimit <= diskspace) {
                    lowTriggered = false;
                    clearAlarm(LOW_THRESHOLD_ALARMID);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends an alarm clear for an alarm id
     *
     * @param alarmId  Cleared alarm id
     */
    private void clearAlarm(String alarmId) {
        // Same module, component, client id and additional id as the AlarmEvent in sendAlarm, so
        // with the alarm id it names the alarm that was raised.
        ClearEvent ce = new ClearEvent();
        ce.setComponentName(COMPONENT);
        ce.setModuleName(MODULE);
        ce.setClientId(clientId);
        ce.setAlarmId(alarmId);
        ce.setAdditionalId(directory);

        log.log(Level.FINER, "Clearing {0}", alarmId);
        sendEvent(ce);
    }
}
