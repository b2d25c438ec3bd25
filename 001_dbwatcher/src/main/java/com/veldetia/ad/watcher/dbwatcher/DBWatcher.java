/*
 * Polls one database tablespace for its free space in MB and raises or clears threshold alarms
 * through sendEvent. Each run() calls getFreeSpace, which borrows a connection from the pool
 * registered under systemName, picks a DB2 or Oracle query from the JDBC URL, and returns the free
 * MB or a negative not-found marker. run() compares that value with the high, medium and low
 * limits, most severe first, and raises at most one alarm per run through sendAlarm. It clears
 * more severe alarms that no longer apply through clearAllInvalidAlarms. The three triggered flags
 * persist between runs, so each alarm is sent once until cleared, and the clear limits set in the
 * constructor decide when a clear may happen.
 */
package com.veldetia.ad.watcher.dbwatcher;

import com.veldetia.cc.event.client.vo.AlarmEvent;
import com.veldetia.cc.event.client.vo.AlarmSeverity;
import com.veldetia.cc.event.client.vo.ClearEvent;
import com.veldetia.cs.db.pool.DBConnectionPool;
import com.veldetia.cs.db.pool.DBConnectionPoolException;
import com.veldetia.cs.db.pool.DBConnectionPoolManager;
import com.veldetia.technology.watcher.WatcherBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBWatcher extends WatcherBase{

    /**
     * Passed with each limit to the inherited calculateClearLimit to derive the matching clear
     * limit.
     */
    private static final double CLEAR_LIMIT_PERCENTAGE = 10;
    /**
     * Last measured free space in MB. -1 or -2 means no value, which run() reports as a missing
     * tablespace.
     */
    private long freeSpace = -1;
    private long watcherPeriod = 0;
    private String systemName;
    private String tableSpaceName;
    
    /**
     * Resolved once in the constructor from CLIENT_INFO and set on every threshold alarm and clear
     * event.
     */
    private String clientId;
    
    /**
     * Limits in MB: a level fires when free space is strictly below it, and -1 turns the level
     * off. A limit of 0 can never fire either, because run only compares non-negative free space.
     */
    private long highLimit = 0;
    private long mediumLimit = 0;
    private long lowLimit = 0;
    
    /**
     * A raised level is cleared only once freeSpace is at or above its clear limit, which
     * clearAllInvalidAlarms checks.
     */
    private long highClearLimit = 0;
    private long mediumClearLimit = 0;
    private long lowClearLimit = 0;
    
    private static final Logger log = Logger.getLogger(DBWatcher.class.getName());
    
        /**
         * Remember across runs which alarms are currently raised, so sendAlarm sends each alarm
         * only once and clearAlarm is only called for alarms that were raised.
         */
        private boolean highTriggered = false;
        private boolean mediumTriggered = false;
        private boolean lowTriggered = false;

    
    private static final String SQL_EXECUTION_ERROR_ALARMID = "GEN_STATUS_Q_FAILURE";
    private static final String HIGH_THRESHOLD_ALARMID = "HIGH_DB";
    private static final String MEDIUM_THRESHOLD_ALARMID = "MEDIUM_DB";
    private static final String LOW_THRESHOLD_ALARMID = "LOW_DB";

    private static final String MODULE = "Watcher";
    private static final String COMPONENT = "DBWatch";
    private static final String CLIENT_INFO = "dbwatch";

    /**
     * Bytes are summed and divided by 1048576 to give MB, e.g. 524288000 bytes gives 500. With no
     * matching rows the sum is null, and nvl turns it into -1, the not-found marker, unless
     * ORACLE_TABLESPACE_EXISTS_QUERY finds the tablespace, which is then full.
     */
    public static final String ORACLE_TABLESPACE_QUERY = "select nvl(sum(bytes)/1048576,-1) from dba_free_space where tablespace_name=?";
    /**
     * Runs only when the free-space query returns -1, to tell a full tablespace from a missing
     * one.
     */
    public static final String ORACLE_TABLESPACE_EXISTS_QUERY = "select count(*) from dba_tablespaces where tablespace_name=?";
    /**
     * Free percentage times usable KB divided by 100 gives free KB, and dividing by 1024 gives MB.
     * For example, 80 percent used of 2048000 KB gives 20 * 2048000 / 100 = 409600 KB, which is
     * 400 MB.
     */
    public static final String DB2_TABLESPACE_QUERY = "select ((100 - tbsp_utilization_percent) * tbsp_usable_size_kb / 100) / 1024 from sysibmadm.mon_tbsp_utilization where tbsp_name=?";
    /**
     * Compared against the lowercased connection URL, so the scheme's case does not matter.
     */
    public static final String DB2_JDBC_URL_PREFIX = "jdbc:db2:";

    
    
    public DBWatcher(String systemName, String tableSpaceName, long period, long high, long medium, long low){
        
        this.systemName = systemName;

        this.tableSpaceName = tableSpaceName;
        this.watcherPeriod = period;
        this.highLimit = high;
        this.mediumLimit = medium;
        this.lowLimit = low;
        
        // Clear limits are fixed at construction, so later changes to the limits would not update
        // them.
        this.highClearLimit    = this.calculateClearLimit(CLEAR_LIMIT_PERCENTAGE, this.highLimit);
        this.mediumClearLimit  = this.calculateClearLimit(CLEAR_LIMIT_PERCENTAGE, this.mediumLimit);
        this.lowClearLimit     = this.calculateClearLimit(CLEAR_LIMIT_PERCENTAGE, this.lowLimit);
        
        log.log(Level.CONFIG, "System name: {0}   Table space name: {1}   Clear limits: [{2}|{3}|{4}]",
                new Object [] { systemName, tableSpaceName, lowClearLimit, mediumClearLimit, highClearLimit });

        this.clientId = getClientId(CLIENT_INFO);

    }
    

    
    public String getSystemName(){
        return this.systemName;
    }
    
    public long getPeriod(){
        return this.watcherPeriod;
    }

    /**
     * Joins system and tablespace, e.g. PROD and USERS give PROD_USERS, so that two tablespaces on
     * one system get distinct IDs.
     */
    public String getID(){
        return systemName + "_" + tableSpaceName;
    }
        
    
    
    public void run(){
        // Reset before each query so clearAllInvalidAlarms never works with a value left over from
        // an earlier run.
        this.freeSpace = -1; //init value
        
        try{
            freeSpace = getFreeSpace(); 
        } catch(DBWatcherError dbwe){
            log.log(Level.SEVERE, "Failed to get free blocks for database [{0}] tablespace [{1}]: {2}",
                    new Object []{systemName, tableSpaceName, dbwe.getMessage()});
            return;
        }

        if (this.freeSpace >= 0){
        	        	
            // The else-if chain picks only the most severe level reached. With high 100, medium
            // 500, low 1000 and 300 MB free, 100 > 300 fails and 500 > 300 succeeds, so only
            // MEDIUM is sent. The HIGH branch clears nothing.
            if (this.highLimit != -1 && this.highLimit > freeSpace){
                StringBuilder msg = new StringBuilder();
                msg.append("Database ").append(systemName).append(": Tablespace ").append(tableSpaceName).append(": ").append(freeSpace).append(" MB free.");
                sendAlarm(Threshold.HIGH, msg.toString(), tableSpaceName);
            } else	
                if (this.mediumLimit != -1 && this.mediumLimit > freeSpace) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("Database ").append(systemName).append(": Tablespace ").append(tableSpaceName).append(": ").append(freeSpace).append(" MB free.");
                    sendAlarm(Threshold.MEDIUM, msg.toString(), tableSpaceName);
                    // Only HIGH can be cleared here, and only if free space has reached
                    // highClearLimit. If highClearLimit were 110 and 105 MB were free, HIGH would
                    // stay raised even though 105 is above the high limit.
                    clearAllInvalidAlarms(Threshold.MEDIUM);
                } else
                    if (this.lowLimit != -1 && this.lowLimit > freeSpace) {
                        StringBuilder msg = new StringBuilder();
                        msg.append("Database ").append(systemName).append(": Tablespace ").append(tableSpaceName).append(": ").append(freeSpace).append(" MB free.");
                        sendAlarm(Threshold.LOW, msg.toString(), tableSpaceName);
                        clearAllInvalidAlarms(Threshold.LOW);
                    } else{ 
                        // No level is reached, so each raised level is cleared independently once
                        // free space reaches its own clear limit.
                        clearAllInvalidAlarms(Threshold.NONE);
                    }
        } else {
            // A negative value (-1 or -2) is reported as a missing tablespace. It is sent on every
            // such run, because it does not go through the triggered flags.
            AlarmEvent ae = new AlarmEvent();
            ae.setClientId(CLIENT_INFO);
            ae.setAlarmMessage("Database " + systemName + ": Tablespace " + tableSpaceName + " does not exist");
            ae.setModuleName(MODULE);
            ae.setComponentName(COMPONENT);
            ae.setAlarmId(SQL_EXECUTION_ERROR_ALARMID);
            ae.setAlarmSeverity(AlarmSeverity.ERROR);
			     sendEvent(ae);	                                	           
        }	        
    }//run()
    
    
    /**
     * Returns free MB for the tablespace, 0 when an Oracle tablespace has no free-space rows, -1
     * when it does not exist, or -2 when the query yields no row at all. Throws when no pool is
     * registered for systemName, when no connection can be obtained, or when the query fails.
     */
    private long getFreeSpace() throws DBWatcherError {
        PreparedStatement pstm = null;
        ResultSet rs = null;
        Connection c   = null;
        long retval    = -2;
        
        
        // The pool must have been created under this exact systemName beforehand, which the
        // manager does at startup.
        DBConnectionPool pool = DBConnectionPoolManager.getConnectionPool(systemName);
    
		if (pool == null) {
			log.log(Level.SEVERE, "Unable to locate connection pool for system: {0}", systemName);
			throw new DBWatcherError("Unable to locate connection pool for system: " + systemName);
		}

		try {
			c = pool.getConnection();
		} catch (DBConnectionPoolException dbcpe) {
			log.log(Level.SEVERE, "Failed to get a connection from pool: {0}", dbcpe.getMessage());
			throw new DBWatcherError(
					"Failed to get a connection from pool: "
							+ dbcpe.getMessage());
		}
        
        // check if database type supported

        try {
            // Any URL that does not start with the DB2 prefix is queried with the Oracle
            // dictionary views.
            if(c.getMetaData().getURL().toLowerCase().startsWith(DB2_JDBC_URL_PREFIX)) {
            	//DB2
            	pstm = c.prepareStatement(DB2_TABLESPACE_QUERY);
            } else {
            	//default is Oracle
            	pstm = c.prepareStatement(ORACLE_TABLESPACE_QUERY);
            }

            pstm.setString(1, this.tableSpaceName);
            rs = pstm.executeQuery();
            if (rs.next()){
                // The cast truncates fractional MB, e.g. 499.9 becomes 499. Per JDBC, an SQL NULL
                // reads as 0.
                retval = (long)rs.getDouble(1);
            }
            // Only the Oracle query gives -1. A full tablespace has no free-space rows, so it
            // gets 0 MB free if it exists.
            if (retval == -1) {
                rs.close();
                pstm.close();
                // The same connection is reused for the existence check. rs and pstm are
                // reassigned so the finally block closes the second pair.
                pstm = c.prepareStatement(ORACLE_TABLESPACE_EXISTS_QUERY);
                pstm.setString(1, this.tableSpaceName);
                rs = pstm.executeQuery();
                if (rs.next() && rs.getLong(1) > 0) retval = 0;
            }
        } catch (SQLException sqle) {
            AlarmEvent ae = new AlarmEvent();
            ae.setClientId(CLIENT_INFO);
            ae.setAlarmMessage("Cannot query statistics for tablespace " + tableSpaceName + ". Reason: " + sqle.getMessage());
            ae.setModuleName(MODULE);
            ae.setComponentName(COMPONENT);
            ae.setAlarmId(SQL_EXECUTION_ERROR_ALARMID);
            ae.setAlarmSeverity(AlarmSeverity.ERROR);
			     sendEvent(ae);
            // The error alarm is sent before throwing, so run only logs and returns without
            // sending anything further.
            throw new DBWatcherError("Failed to execute query for system: " + systemName + " and table space: " + tableSpaceName + ": " + sqle.getMessage());
        } finally {
            try{
                // statement or result set may be missing if the query failed early
                if (rs != null) rs.close();
                if (pstm != null) pstm.close();
                // The connection is closed on both the success and the failure path.
                c.close();
            } catch(SQLException ignore) {}
        }
        
        log.log(Level.FINE, "Free space in system [{0}] tablespace [{1}] is {2}",
                new Object [] { systemName, tableSpaceName, retval });
		
		return retval;
	}
    
    
    class DBWatcherError extends Exception{
        public DBWatcherError(String message){
            super(message);
        }
    }
    
    /**
     * Send out the alarm if it has not been triggered.
     * @param currentTriggered The signalled threshold
     */

    private void sendAlarm(Threshold currentTriggered, String message, String tableSpaceName){

        // A level that is already raised is not sent again. Its flag is reset only by
        // clearAllInvalidAlarms.
        if ((currentTriggered == Threshold.LOW    && lowTriggered)    ||
            (currentTriggered == Threshold.MEDIUM && mediumTriggered) ||
            (currentTriggered == Threshold.HIGH   && highTriggered)){

            return;
        }

        AlarmEvent ae = new AlarmEvent();
        ae.setClientId(clientId);
        ae.setAlarmMessage(message);
        ae.setModuleName( MODULE );
        ae.setComponentName( COMPONENT );
        ae.setAdditionalId(tableSpaceName);
        
        // Marking the flag before sendEvent means the alarm counts as raised even if delivery does
        // not take effect.
        switch (currentTriggered){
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
        }
		
        log.log(Level.FINER, "Sending {0}", currentTriggered);
        
        sendEvent(ae);
    }
    
    /**
     * Checks preconditions for sending out clear event
     * @param currentTriggered the last triggered event limit
     */
    private void clearAllInvalidAlarms(Threshold currentTriggered){
        // Only levels more severe than the one currently reached are considered. The level itself
        // stays raised while free space remains below its limit.
        switch (currentTriggered){
            case LOW:
                if (highTriggered && highClearLimit <= freeSpace){
                    highTriggered = false;
                    clearAlarm(HIGH_THRESHOLD_ALARMID);
                }
                if (mediumTriggered && mediumClearLimit <= freeSpace){
                    mediumTriggered = false;
                    clearAlarm(MEDIUM_THRESHOLD_ALARMID);
                }
                break;
            case MEDIUM:
                if (highTriggered && highClearLimit <= freeSpace){
                    highTriggered = false;
                    clearAlarm(HIGH_THRESHOLD_ALARMID);
                }
                break;
            case NONE:
                if (highTriggered && highClearLimit <= freeSpace){
                    highTriggered = false;
                    clearAlarm(HIGH_THRESHOLD_ALARMID);
                }
                if (mediumTriggered && mediumClearLimit <= freeSpace){
                    mediumTriggered = false;
                    clearAlarm(MEDIUM_THRESHOLD_ALARMID);
                }
                if (lowTriggered && lowClearLimit <= freeSpace){
                    lowTriggered = false;
                    clearAlarm(LOW_THRESHOLD_ALARMID);
                }
                break;
            // do not clear alarm outside of threshold reference point
        }    
    }
    
    /**
     * Sends out clear event to reset the given alarm
     * @param alarmID the id of the alarm to clear
     */
    private void clearAlarm(String alarmID){
        // The alarm ID and the tablespace as additional ID match those set in sendAlarm, so the
        // clear targets the alarm this watcher raised.
        ClearEvent ce = new ClearEvent();
        ce.setComponentName(COMPONENT);
        ce.setModuleName( MODULE );
        ce.setClientId(clientId);
        ce.setAlarmId(alarmID);
        ce.setAdditionalId(tableSpaceName);        
        
        log.log(Level.FINER, "Clearing {0}", alarmID);
        
        sendEvent(ce);        
    }


}
