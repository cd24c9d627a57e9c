package com.renreria.lisa.modules.database.derby;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.ApplicationUtility;
import com.renreria.lisa.core.LogManager;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.DatabaseService;
import com.renreria.lisa.modules.database.DatabaseSystem;
import com.renreria.lisa.modules.database.derby.standalone.DerbyLoggingModule;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.derby.drda.NetworkServerControl;

public class DerbyDatabaseModule extends Module implements DatabaseSystem {
	
	// Debugging for this module
	private static final boolean ENABLE_FILE_LOCK_DEBUGGING = false;
	
	private static final String JDBC_DRIVER_CLASS = "org.apache.derby.jdbc.ClientDriver";
	private static final String TEST_CONNECTION_URL_PARAMETERS = "create=true;";
	private static final String FACTORY_CONNECTION_URL_PARAMETERS = "create=false;";
	
	@Override
	public List<String> moduleDependencies() {
		return Arrays.asList(new String[]{"debugger", "database"});
	}
	
	// Passed in at the time of construction, or looked up in initialize().
	private DebuggerService bug;
	
	// Set by initialize()
	private DatabaseService databaseService;
	
	// The reference to the Derby network server object.
	private NetworkServerControl derbyServer = null;
	
	// This is were the console output of the Derby server gets sent.
	private StringWriter consoleStringWriter = new StringWriter();

	// The Derby network server port.
	private int serverPort = 1527;
	
	// Status message of the last database check.
	public String userMessage = "";
	
	// Credentials for the Derby network server control.
	private String authorizedUser;
	private String authorizedPassword;
	
	/*
	 * The constructor can be called with or without the debugging/logging module passed into it.   
	 * If not, initialize() looks it up or creates a local logging module.
	 */
	public DerbyDatabaseModule() 
	{
	}
		
	public DerbyDatabaseModule(DebuggerService bug) 
	{
		this.bug = bug;
	}
	
	// Sets up the Derby system properties and loads the JDBC driver.
	@Override
	public void initialize(Properties props) throws ApplicationException 
	{
		ApplicationUtility appUtility = Application.getUtilities();
		if (appUtility != null)
		{
			ModuleManager moduleManager = appUtility.getModuleManager();
			if (moduleManager != null)
			{
				// Look up the debugger if none was passed to the constructor.
				if (this.bug == null)
				{
					this.bug = (DebuggerService)moduleManager.getModule("debugger");
				}
				databaseService= (DatabaseService)moduleManager.getModule("database");
			}
		}
		
		// Fall back to a local logging module.
		if (this.bug == null)
		 {
			this.bug = new DerbyLoggingModule();
		}
	
		bug.logMessage(this, "Derby database system initializing...");
			
		bug.logMessage(this, "Setting up Derby system wide properties...");
		Properties sysProps = System.getProperties();
		
		// Derby home is the working directory.
		sysProps.put("derby.system.home", sysProps.get("user.dir"));
		
		// Authentication is controlled in code through the custom authenticator.
		sysProps.put("derby.connection.requireAuthentication", "true");
		sysProps.put("derby.authentication.provider", "com.renreria.lisa.modules.database.derby.CustomDerbyAuthenticator");
		bug.logMessage(this, "Auth Provider: " + System.getProperties().get("derby.authentication.provider"));
		
		// Lock timeouts
		sysProps.put("derby.locks.deadlockTimeout", "20");
		sysProps.put("derby.locks.waitTimeout", "30");

		// Log the Derby system properties.
		Set<String> keys = System.getProperties().stringPropertyNames(); 
		for (String k : keys)
		{
			String low = k.toLowerCase();
			if (low.startsWith("derby."))
			{
				bug.logMessage(this, "System prop: " + k + " = " + System.getProperties().getProperty(k));
			}
		}
		
		try {
			// Loads the JDBC Driver
			bug.logMessage(this, "Loading JDBC driver for Derby database...");
			Class.forName(DerbyDatabaseModule.JDBC_DRIVER_CLASS);
		} catch (ClassNotFoundException e) 
		{
			// The first message is the detailed one, the second is the short one shown to the user.
			throw new ApplicationException("Error 46: Unable to load Derby client driver.",
					"Error 46: Problem with database - missing driver file.", e);
		}
	}
	
	@Override
	public void destroy() throws ApplicationException 
	{
		// Nothing to release.
	}
		
	/**
	 * Returns the URL needed to connect to a Derby database.
	 * @param address the database host
	 * @param port the database port
	 * @param dbName the database name
	 * @param extra additional URL parameters, may be null
	 * @return String - the JDBC connection URL
	 */
	private String derbyConnectionURL(String address, String port, String dbName, String extra) 
	{
		// build url with potential extra parameters
		StringBuffer buf = new StringBuffer();
		buf.append("jdbc:derby://"); 
		buf.append(address); 
		buf.append(":"); 
		buf.append(port); 
		buf.append("/"); 
		buf.append(dbName);
		buf.append(";");
		if (extra != null) { buf.append(extra); }
		
		return buf.toString();
	}
	
	/**
	 * Returns the Derby network server control, creating it if needed.
	 */
	public NetworkServerControl getDerbyServer() throws Exception
	{
		if (this.derbyServer == null)
		{
			InetAddress address = InetAddress.getByName("0.0.0.0");
			derbyServer = new NetworkServerControl(address, this.serverPort, this.authorizedUser, this.authorizedPassword);
		}
		return this.derbyServer;
	}
	
	// Implementation of the DatabaseSystem Interface
	
	/**
	 * Starts the Derby network server.
	 */
	@Override
	public void startServer() throws ApplicationException 
	{
		bug.logMessage(this, "Starting Derby server...");

		try 
		{
			// Listen on all interfaces.
			InetAddress address = InetAddress.getByName("0.0.0.0");
			bug.logMessage(this, "Creating the Derby network server control object (addr = "
					+ address + ", port = " + this.serverPort + "...");
			if (this.derbyServer == null)
			{
				this.derbyServer = new NetworkServerControl(address, this.serverPort, this.authorizedUser, this.authorizedPassword);
			}

			// Setup the writer and start the server
			PrintWriter writer = new PrintWriter(this.consoleStringWriter);
			bug.logMessage(this, "Starting the Derby DB server Daemon thread...");
			derbyServer.start(writer);
			
			writer.flush();
			this.consoleStringWriter.flush();
			
			// Log the console output, preferably to the log manager.
			LogManager logger = Application.getUtilities().getLogManager();
			if (logger != null)
			{
				logger.info("Derby server console output follows:");
				logger.info(this.consoleStringWriter.toString());
			}
			else
			{
				bug.logMessage(this, "Derby server console output follows:");
				bug.logMessage(this, this.consoleStringWriter.toString());
			}
			
			// Wait for the server to start accepting connections
			final int MAX_ATTEMPTS = 3;
			final int RETRY_TIME_MS = 1000;
			int attempts = 1;
			boolean validPing = false;
			while (attempts <= MAX_ATTEMPTS) 
			{
				try 
				{
					bug.logMessage(this, "Pinging the Derby daemon thread (attempt " + attempts + ")...");
					derbyServer.ping();
					bug.logMessage(this, "Derby Ping returned.");
					// If ping succeeds, break out of loop
					validPing = true;
					break;
				} catch (Exception e) {
					if (logger != null)
					{
						logger.warning("Failed to ping derby server - waiting and will try again.", e);
					}
					else
					{
						bug.logMessage(this, "Failed to ping derby server - waiting and will try again.");
					}
					Thread.sleep(RETRY_TIME_MS);
				}
				attempts++;
			}
			
			// Try the simplest of calls to ensure the server is okay.
			bug.logMessage(this, "Derby runtime info: " + derbyServer.getRuntimeInfo());
			bug.logMessage(this, "Derby system info: " + derbyServer.getSysinfo());
			bug.logMessage(this, "Derby properties:");
			
			Properties props = derbyServer.getCurrentProperties();
	        Enumeration keys = props.keys();
	        while (keys.hasMoreElements()) 
	        {
	            String key = (String) keys.nextElement();
	            String value = props.getProperty(key);
	            bug.logMessage(this, "  " + key.toString() + " : " + value);
	        }
				        
			// If there was never a successful ping, the derby server not available to connect.
			if (!validPing)
			{
				throw new Exception("Error 244: Unable to ping database server.");
			}
		} 
		catch (Exception e) 
		{
			LogManager logger = Application.getUtilities().getLogManager();
			consoleStringWriter.flush();
			
			if (logger != null) 
			{
				logger.warning("Exception caught during startup of derby sever, error: " + e.getMessage(), e);
				// Put the Derby console output into the log file
				logger.info("Derby server console output follows:");			
				logger.info(consoleStringWriter.toString());
			}
			else
			{
				bug.logMessage(this, "Exception caught during startup of derby sever, error: " + e.getMessage());
				bug.logMessage(this, "Derby server console output follows:");
				bug.logMessage(this, consoleStringWriter.toString());
			}
						
			// Try to shutdown anything that may have been started.
			if (derbyServer != null) 
			{
				try 
				{
					stopServer();
				} catch (Exception e2) {
					// Ignore
				}
			}
			// The first message is the detailed one, the second is the short one shown to the user.
			throw new ApplicationException("Error 47: Unable to start Derby DB server, root exception: " + e.getMessage(),
					"Error 47: Unable to start the database server.", e); 
		}
	}
	
	/**
	 * Stops the Derby network server.
	 * If the server control was never created, one is created so the shutdown can still be sent.
	 */
	@Override
	public void stopServer() throws ApplicationException 
	{
		bug.logMessage(this, "Derby server shutdown called (stopServer())...");
		
		// If startServer was never called the derbyServer will not be instantiated yet.
		if (this.derbyServer == null)
		{
			try 
			{
				InetAddress address = InetAddress.getByName("0.0.0.0");
				derbyServer = new NetworkServerControl(address, this.serverPort, this.authorizedUser, this.authorizedPassword);
			} 
			catch (Exception e) 
			{
				// Print and continue; derbyServer stays null.
				e.printStackTrace();
			}			
		}
		if (derbyServer != null)
		{
			try 
			{
				bug.logMessage(this, "Stopping the Derby server daemon...");
				derbyServer.shutdown();
				bug.logMessage(this, "Derby server daemon stopped.");
			} 
			catch (Exception e) 
			{
				throw new ApplicationException("Error 48: Unable to stop derby server.",
						"Error 48: Problem stopping the database server.", e);
			}
			// If no exceptions where generated then set it to null so the next call to startServer creates a new one.
			derbyServer = null;
		}
	}
	
	/**
	 * Returns true, the Derby server is built in.
	 */
	@Override
	public boolean isServerBuiltIn() throws ApplicationException 
	{
		return true;
	}
	
	/**
	 * Returns the localized DB System label
	 */
	@Override
	public String getLocalizedLabel() throws ApplicationException 
	{
		return "Java DB (Derby) Database System";
	}
	
	/**
	 * Returns the server port.
	 */
	@Override
	public int getServerPort() throws ApplicationException 
	{
		return this.serverPort;
	}
	
	/**
	 * Sets the Derby server port.<br/>
	 * Must be called prior to starting the server.  Please stop the server if it is running prior to calling this.<br/>.
	 */
	@Override
	public void setServerPort(int port) throws ApplicationException 
	{
		if (this.derbyServer != null)
		{
			throw new ApplicationException("Error 49: Derby Server is already running, can not change the port.");
		}
		this.serverPort = port;
	}
	
	/**
	 * Returns the status message of the last database check.
	 */
	@Override
	public String getUserMessage()
	{
		return this.userMessage;
	}
	
	/**
	 * Tests whether the primary database can be connected to, creating it if it does not exist.
	 * @return true if the connection succeeded, false otherwise.
	 */
	@Override
	public boolean isPrimaryDatabaseInitializedAndReady() throws ApplicationException
	{
		bug.logMessage(this, "Testing database - checking for connectivity and existence...");
		
		// DB Data from the Modules.
		String dbAddress = databaseService.getPrimaryDatabaseAddress();
		String dbPort = databaseService.getPrimaryDatabasePort();
		String dbUser = databaseService.getPrimaryDatabaseUsername();
		String dbPass = databaseService.getPrimaryDatabasePassword();
		String dbName = databaseService.getPrimaryDatabaseName();


		bug.logMessage(this, "Addr: " + dbAddress);
		bug.logMessage(this, "Port: " + dbPort);
		bug.logMessage(this, "User: " + dbUser);
		bug.logMessage(this, "Pass: ********");
		bug.logMessage(this, "Primary DB Name: " + dbName);
		
		// Give the custom authenticator the credentials it accepts.
		bug.logMessage(this, "Setting the valid data for the derby authenticator.");
		CustomDerbyAuthenticator.setValidData(dbUser, dbPass, dbName);
		
		// The key to this working is the CREATE=TRUE URI parameter
		bug.logMessage(this, "Creatting connection  string to derby db...");
		String connectionURL = derbyConnectionURL(dbAddress, dbPort, dbName, DerbyDatabaseModule.TEST_CONNECTION_URL_PARAMETERS);
		
		Connection conn = null;
		
		// Connect to the database - this will create it if the db does not exist so we can continue on.
		try 
		{
			bug.logMessage(this, "Connecting to database (as " + dbUser + ") ...");
			conn = DriverManager.getConnection(connectionURL, dbUser, dbPass);
			SQLWarning warning = conn.getWarnings();
			if (warning == null)
			{
				bug.logMessage(this, "Database was just created!!! - " + dbName);
				this.userMessage = "Database found.";	
			}
			else
			{
				bug.logMessage(this, "Warning returned from connection: " + conn.getWarnings().getMessage());
				bug.logMessage(this, "Database already exists: " + dbName);
				this.userMessage = "Database found.";
			}
		}
		catch (SQLException e) 
		{
			bug.logMessage(this, "Unable to connect to database, exception message was: " + e.getMessage());
			// Return a flag telling them things didn't work.
			this.userMessage = e.getMessage();
			return false;
		}
		
		// Should be valid everything is working for the derby database connection at this point. 
		bug.logMessage(this, "Database connection test is okay.");
		
		// Close the connections
		try 
		{ 
			conn.close(); 
		} catch (SQLException e) {}
		
		return true;
	}

	/**
	 * Provides the authorized user necessary at runtime to start the server.
	 * @return String the specified authorized user
	 */
	@Override
	public String getAuthorizedUser() 
	{
		return this.authorizedUser;
	}
	
	/**
	 * Sets the authorized user necessary at runtime to start the server.
	 * Must be called prior to starting the server.  Please stop the server if it is running prior to calling this.
	 * @param authorizedUser String the authorized user.
	 */
	@Override
	public void setAuthorizedUser(String authorizedUser) 
	{
		this.authorizedUser = authorizedUser;
	}
	
	/**
	 * Provides the authorized password necessary at runtime to start the server.
	 * @return String the password authorized user
	 */
	@Override
	public String getAuthorizedPassword() 
	{
		return this.authorizedPassword;
	}

	/**
	 * Sets the authorized password necessary at runtime to start the server.
	 * Must be called prior to starting the server.  Please stop the server if it is running prior to calling this.
	 * @param authorizedPassword String the authorized password.
	 */
	@Override
	public void setAuthorizedPassword(String authorizedPassword) 
	{
		this.authorizedPassword = authorizedPassword;
	}
	
	
	/**
	 * Returns a connection to the Database.
	 * @return Connection - the database Connection object, which is an open stream.
	 */
	@Override
	public Connection connectionFactory() throws ApplicationException, SQLException
	{
		bug.logMessage(this, "Getting a database connection object...");
		// DB Data from the Modules.
		String userid = databaseService.getPrimaryDatabaseUsername();
		String passwd = databaseService.getPrimaryDatabasePassword();
		
		// A Connection URL for this kind of database.
		String connectionURL = getConnectionURL();
		
		Connection conn = null;
		return DriverManager.getConnection(connectionURL, userid, passwd);
	}
	
	/**
	 * Return the connection URL for this database.
	 */
	@Override
	public String getConnectionURL() throws ApplicationException
	{
		// Connections from this URL never create the database.
		return derbyConnectionURL(databaseService.getPrimaryDatabaseAddress(),
				                  databaseService.getPrimaryDatabasePort(),
				                  databaseService.getPrimaryDatabaseName(), 
				                  DerbyDatabaseModule.FACTORY_CONNECTION_URL_PARAMETERS);	
	}
}
