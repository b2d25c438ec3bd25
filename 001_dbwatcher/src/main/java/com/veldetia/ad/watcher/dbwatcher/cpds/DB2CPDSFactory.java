/*
 * Builds a DB2 ConnectionPoolDataSource from Properties and supplies a connection tester for it.
 * create checks username, password and url, splits the url into host, port and database name with
 * a regex, and copies them onto a new DB2ConnectionPoolDataSource. The parsed parts are stored in
 * instance fields, so each create call overwrites the previous call's values.
 */
package com.veldetia.ad.watcher.dbwatcher.cpds;

import com.veldetia.cs.db.pool.DBConnectionPoolDataSourceFactory;
import com.veldetia.cs.db.pool.DBConnectionPoolException;
import com.veldetia.cs.db.pool.DBConnectionTester;
import com.veldetia.cs.db.pool.SimpleDBConnectionTester;
import com.ibm.db2.jcc.DB2ConnectionPoolDataSource;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.ConnectionPoolDataSource;

/**
 * This DBConnectionPoolDataSourceFactory creates IBM DB2
 * {@link DB2ConnectionPoolDataSource} from a properties. Minimum properties
 * are: "username", "password", "url"
 * */
public class DB2CPDSFactory implements DBConnectionPoolDataSourceFactory {

	private static final Logger log = Logger.getLogger(DB2CPDSFactory.class.getName());

	/**
	 * One tester, built once per factory, is returned on every getConnectionTester call; its query
	 * reads the current SQL ID from DB2's one-row dummy table.
	 */
	private DBConnectionTester connectionTester = new SimpleDBConnectionTester(
			"SELECT CURRENT SQLID FROM SYSIBM.SYSDUMMY1");

	private String hostName;
	private String dbName;
	private String portNumber;

	@Override
	public ConnectionPoolDataSource create(Properties dbProperties) throws DBConnectionPoolException {
		log.log(Level.INFO, "Creating db2 Connection pool data source");

		if (dbProperties == null)
			throw new DBConnectionPoolException("db connection properties parameter was not defined");

		String username = dbProperties.getProperty("username");
		// An empty value fails the same way as a missing key.
		if (username == null || "".equals(username))
			throw new DBConnectionPoolException("Property [username] is not specified");

		String password = dbProperties.getProperty("password");
		if (password == null || "".equals(password))
			throw new DBConnectionPoolException("Property [password] is not specified");

		String dbUrl = dbProperties.getProperty("url");
		if (dbUrl == null || "".equals(dbUrl))
			throw new DBConnectionPoolException("Property [url] is not specified");
		
		// Extract host, dbName and port number from DB2 url in form as jdbc:db2://<host>:<port>/<dbName>
		String patternStr = "jdbc:db2://(.*):(\\d+)/(.*)";
		Pattern p = Pattern.compile(patternStr);
		Matcher m = p.matcher(dbUrl);
		if(m.find()) {
			hostName = m.group(1);
			portNumber = m.group(2);
			dbName = m.group(3);
		} else {
			throw new DBConnectionPoolException("Failed to get connection host, dbName and port number properties "
					+ "from " + dbUrl + ". DB2 Url format should be: jdbc:db2://<host>:<port>/<dbName>");
		}
					
		log.log(Level.FINEST, "DB2 Username: {0}", username);
		log.log(Level.FINEST, "DB2 password: {0}", "*****");
		log.log(Level.FINEST, "DB2 dbUrl: {0}", dbUrl);
		log.log(Level.FINEST, "DB2 db Host: {0}", hostName);
		log.log(Level.FINEST, "DB2 db port number: {0}", portNumber);
		log.log(Level.FINEST, "DB2 dbname: {0}", dbName);

		ConnectionPoolDataSource cpds = null;
		try {
			DB2ConnectionPoolDataSource db2cpds = new DB2ConnectionPoolDataSource();
			db2cpds.setUser(username);
			db2cpds.setPassword(password);
			db2cpds.setServerName(hostName);
			db2cpds.setDatabaseName(dbName);
			// The port group holds only digits, but a value above Integer.MAX_VALUE still throws
			// NumberFormatException, which the generic catch wraps.
			db2cpds.setPortNumber(Integer.parseInt(portNumber));
			// Driver type 4 connects directly over the network to the host and port set above.
			db2cpds.setDriverType(4);
			cpds = db2cpds;			
		} catch (NoClassDefFoundError e) {
			throw new DBConnectionPoolException("NoClassDefFoundError caught: " + e);
		} catch (Exception e) {
			throw new DBConnectionPoolException("Failed to initialise DB2 pool: " + e);
		}

		return cpds;
	}

	@Override
	public DBConnectionTester getConnectionTester() {
		return connectionTester;
	}

}
