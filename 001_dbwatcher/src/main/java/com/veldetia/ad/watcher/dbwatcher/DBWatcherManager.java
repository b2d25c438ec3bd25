/*
 * Builds the DBWatcher instances and their database connection pools at startup. init() reads the
 * host, port, config file path and polling interval from the dbwatch RC section and verifies the
 * host. It then parses the config file into one watcher per valid line, checks that every system
 * named there exists in the DB_INFO_FILE, and creates one connection pool per distinct system.
 * Each watcher later looks up its pool by system name. The order of these steps matters: listener
 * and pollingInterval must be set before parsing, and dbInfo is loaded only by verifyDbInfo, which
 * createDBPools depends on.
 */
package com.veldetia.ad.watcher.dbwatcher;

import com.veldetia.ad.watcher.AdNotificationListener;
import com.veldetia.cs.db.pool.DBConnectionPool;
import com.veldetia.cs.db.pool.DBConnectionPoolException;
import com.veldetia.cs.db.pool.DBConnectionPoolManager;
import com.veldetia.cs.db.util.DBConnectionInfo;
import com.veldetia.cs.db.util.DBInfoException;
import com.veldetia.cs.util.string.StringUtil;
import com.veldetia.technology.watcher.WatcherBase;
import com.veldetia.technology.watcher.WatcherException;
import com.veldetia.technology.watcher.WatcherManager;
import com.veldetia.technology.watcher.WatcherUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBWatcherManager implements WatcherManager {
    

    //////////////////////////////////////////////////
    //                  constant                    //
    //////////////////////////////////////////////////
    private static final String RC_SECTION_NAME = "dbwatch";
    /**
     * Name of the JVM system property that holds the path of the database connection info file.
     */
    private static final String DB_INFO_FILE = "DB_INFO_FILE";
    private static final String WATCHER_NAME = "DBWatcher";
    /**
     * Factory class names stored in the pool properties under cpds_factory, chosen by the system's
     * JDBC URL.
     */
    private static final String ORACLE_DBWATCH_CONNECTIONPOOL = "com.veldetia.cs.db.pool.OracleCPDSFactory";
    private static final String DB2_DBWATCH_CONNECTIONPOOL = "com.veldetia.ad.watcher.dbwatcher.cpds.DB2CPDSFactory";

    /**
     * Keys read from the dbwatch RC section in init.
     */
    private final String HOST_NAME = "hostname";
    private final String PORT = "port";
    private final String CONFIG_FILE = "configFile";
    private final String POLLING_INTERVAL = "pollingInterval";
    
    //////////////////////////////////////////////////
    //                  members                     //
    //////////////////////////////////////////////////
    private long pollingInterval = 5;
    /**
     * Set by verifyDbInfo and read by createDBPools, so it is null until verification has run.
     */
    private DBConnectionInfo dbInfo;
    private String hostname;
    private int port;
    private String configFileName;

    /**
     * The list of items that are initialized at starup
     */
    private List<WatcherBase> items = new LinkedList<WatcherBase>();        
    
    
    /**
     * Created in init before the config file is read, because every parsed watcher registers it.
     */
    private AdNotificationListener listener;
    
    
    private static final Logger  log = 
            Logger.getLogger(DBWatcherManager.class.getName());

    
     // read values in this Map
     private Map<String, Object> container = new HashMap<String, Object>();
     
 	/** Returns manager name.
 	 *  @return String the manager name
 	 */    
    public String getName(){
      return WATCHER_NAME;
    }
    


	/** get list of watcher objects
	 *  @return List of Watcher objects
	 */ 
	public List<WatcherBase> getWatchers(){
	  // Returns the internal list itself, so callers see and can change the manager's watchers.
	  return items;
	}    
    
    /**
     * Initialize WatcherManager - retrieve configuration from configfile and
     * create one Watcher instance per monitored object
     * Framework executes this method before starting the component
     * @return success or failure
     */
	public boolean init() throws WatcherException {
        // Must come before readMonitoredSystems, since parseLine passes pollingInterval to each
        // watcher and the loop attaches this listener.
        listener = WatcherUtility.initializeAlarm("WAT_DBWATCH");
        container = WatcherUtility.readRC(RC_SECTION_NAME);
		
    	// A missing key throws NullPointerException, and the port value must already be stored as
    	// an Integer or the cast fails.
    	hostname = container.get(HOST_NAME).toString();
    	port = (Integer)container.get(PORT);
    	configFileName = container.get(CONFIG_FILE).toString();
    	pollingInterval = new Long (container.get(POLLING_INTERVAL).toString());
        
    	if (false == WatcherUtility.verifyHost(hostname, port))
    		throw new WatcherException("Failed to start DBWatcher");
    	
        // read file, create instances, init their parameters
        List<String> dbNames = readMonitoredSystems();
        // An unreadable or absent file throws, while an I/O error while reading gives null. Both
        // null and an empty list make init return false.
        if( null == dbNames || dbNames.isEmpty() ) return false;

        // retrieve the information of the databases from db_info_files
        if (false == verifyDbInfo(dbNames)) return false;
        
        if (false == createDBPools(dbNames)) return false;
        
        return true;
    }    


    /**
     * Creates pools for all systems in order and stops at the first failure, leaving pools created
     * earlier in place. It returns true only when every pool was created.
     */
    private boolean createDBPools(List<String> names) throws WatcherException
    {
    	List<String> initialisedSystems = new LinkedList<String>();
        for(Iterator<String> nameIter = names.iterator(); nameIter.hasNext(); ) {
            String name = nameIter.next();
            Properties props;
            try {
            	props = dbInfo.getProperties(name);
            	
            	// This match is case-sensitive, and a missing url property throws a
            	// NullPointerException that the generic catch below turns into a WatcherException.
            	if (props.getProperty("url").matches("^jdbc:db2.*")) {
            		log.log(Level.INFO, " Using DB2 connection pool");
            		props.setProperty("com.veldetia.cs.db.pool.cpds_factory", DB2_DBWATCH_CONNECTIONPOOL);
            	}
            	else {
            		log.log(Level.INFO, " Using Oracle connection pool");
            		props.setProperty("com.veldetia.cs.db.pool.cpds_factory", ORACLE_DBWATCH_CONNECTIONPOOL);
            	}
            	
                // let's see if the creator constructor could fail
                DBConnectionPool tempPool = DBConnectionPoolManager.createConnectionPool( name, props, 60000, 2);
                // This WatcherException is thrown inside the try, so the generic handlers below
                // catch it, log it and wrap it again.
                if( tempPool == null ) {
                    throw new WatcherException("Failed to create connection pool with name: " + name);
                }
                log.log( Level.INFO, "Created connection pool for {0}", name ); 
                initialisedSystems.add(name);
            }
            catch(DBInfoException dbi){
                log.log( Level.SEVERE, "Failed to get connection properties for system named: {0}", name );
                throw new WatcherException(dbi);
            }
            catch(DBConnectionPoolException dbpe){
                log.log( Level.SEVERE, "Failed to create DB connection for system named: {0}{1}", new Object [] {name , dbpe.getMessage()} );
                throw new WatcherException(dbpe);
            }catch (Exception e) 
            {
            	log.log( Level.SEVERE, "Caught an exception: {0} can not continue.", e.getMessage());
                throw new WatcherException(e);
			}
            catch (Throwable t) 
            {
            	log.log( Level.SEVERE, "Caught a throwable: {0} can not continue.", t.getMessage());
                throw new WatcherException(new Exception(t));
			}
        }

        return true;
    	
    }
    
    /**
     * Read the system names listed in the config file - perform basic validation
     * @return the list of system names
     */
    private List<String> readMonitoredSystems() throws WatcherException
    {
        // Existence and readability are checked first, so a missing file throws, whereas a read
        // error later only returns null.
        File f = new File( configFileName );
        if( !f.exists() || !f.canRead() )
        {
            log.log( Level.SEVERE, "Unable to read content of config file: {0}", configFileName);
            throw new WatcherException("Unable to read content of config file: " + configFileName);
        }
        
        List<String> systemNames = new LinkedList<String>();
        BufferedReader br = null;
        try
        {
            // The reader uses the platform default charset.
            br = new BufferedReader
            (
                new InputStreamReader
                (
                    new FileInputStream( f )
                )
            );
            
            String line;
            // Lines are processed in file order, so items keeps the watchers in that order.
            for( line = br.readLine(); line != null; line = br.readLine() )
            {
                // ignore commented out lines
                if( line.startsWith("#") ){
                    continue;
                }
                
                // if the line is not an empty line - split it according to the format requirements
                // Blank lines also reach parseLine and are logged as faulty entries. Only lines
                // with # in the first column are skipped as comments.
                DBWatcher watcher = parseLine(line);
                // A faulty line is logged and skipped and does not stop startup. Non-numeric
                // limits, however, throw NumberFormatException from parseLine, which nothing here
                // catches.
                if( null == watcher )
                {
                    log.log( Level.SEVERE, "Skipping a faulty entry in configfile: \"{0}\"", line );
                }
                else
                {
                    items.add(watcher);
                    // Every watcher gets the listener. systemNames holds each name once, in
                    // order of first appearance.
                    watcher.addNotificationListener(listener);
                    if( !systemNames.contains(watcher.getSystemName()) )
                    {
                        systemNames.add(watcher.getSystemName() );
                    }
					
                }
            }//end for
        } catch( IOException ioe )
        {
            log.log( Level.SEVERE, "Failed to open configfile for reading: {0}", ioe.getMessage() );
            return null;
        } finally
        {
            if( br != null )
            {
                try
                {
                    br.close();
                } catch( IOException ex )
                {
                    log.log( Level.SEVERE, "Failed to close io resource." );
                }
            }
        }
        return systemNames;
    }//readMonitoredSystems
    
    private DBWatcher parseLine(String line) {
        // Empty lines return null here and are then logged as faulty by the caller.
        if( line == null || "".equals(line) ){
            return null;
        }
        
        // A line needs exactly five space- or tab-separated fields in the order system,
        // tablespace, low, medium, high, e.g. "PROD USERS 1000 500 100".
        String [] splitted = StringUtil.split(line, " \t");
        if( splitted == null || 5 != splitted.length ){
            log.log(Level.WARNING, "Line \"{0}\" can not be parsed properly. Please check the format", line );
            return null;
        }
        
        String systemName = splitted[0];
        String tableSpaceName = splitted[1];
        String lowLimit = splitted[2];
        String mediumLimit = splitted[3];
        String highLimit = splitted[4];
        
        log.log(Level.CONFIG, "System name: {0}   Table space name: {1}   Limits: [{2}|{3}|{4}]",
                new Object [] { systemName, tableSpaceName, lowLimit, mediumLimit, highLimit });
        
        // The DBWatcher constructor takes the limits in high, medium, low order, the reverse of
        // the file, so the three parsed values are passed in reverse. A limit of -1 turns that
        // level off.
        return new DBWatcher(systemName, tableSpaceName, pollingInterval, Long.parseLong(highLimit), Long.parseLong(mediumLimit), Long.parseLong(lowLimit));
    }

    private boolean verifyDbInfo(List<String> systemNames) 
    {
        // A missing or empty property makes init return false rather than throw.
        String dbInfoFileName = System.getProperty(DB_INFO_FILE);
        if( null == dbInfoFileName || "".equals(dbInfoFileName))
        {
            log.severe( "DB_INFO_FILE has not been defined - can not continue" );
            return false;
        }
        
        try{
            dbInfo = new DBConnectionInfo(dbInfoFileName);
            Set<String> dbSystemNames = dbInfo.getSystemNames();
            // Every system named in the config file must be defined in the info file. Extra
            // systems in the info file are ignored.
            if(dbSystemNames.containsAll(systemNames) )
            {
                return true;
            }
            else
            {
                log.severe("One or more system names defined in the configfile is not present in the DB_INFO_FILE");
                return false;
            }
        } catch( FileNotFoundException fnfe ){
            log.log( Level.SEVERE, "Failed to open file {0}: {1}", new Object[] {dbInfoFileName, fnfe.getMessage()});
            return false;
        } catch( DBInfoException dbi ){
            log.log( Level.SEVERE, "Failed to read the content of the DB_INFO_FILE: {0}", dbi.getMessage());
            return false;
        }
    }    


    
}//class DBWatcherManager
