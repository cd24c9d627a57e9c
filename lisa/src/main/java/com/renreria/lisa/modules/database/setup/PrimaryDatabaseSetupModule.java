package com.renreria.lisa.modules.database.setup;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.ApplicationUtility;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.DatabaseService;
import com.renreria.lisa.modules.database.DatabaseSystem;
import com.renreria.lisa.modules.database.derby.standalone.SubprocessStreamSink;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterRadio;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterString;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.license.StringEncrypter;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.p2pserver.Node;
import com.renreria.lisa.modules.p2pserver.NodeDialog;
import com.renreria.lisa.modules.p2pserver.NodeService;
import com.renreria.lisa.modules.p2pserver.P2PService;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/******************************************************************************
 * This module is a special module which has several important tasks.
 * 1. The primary database name has to be specified in the modules.txt file.
 * This name is extracted and stored in this module.  The danger with this
 * at this time is the module.txt file must remain in sync with the actual
 * database implementations in the system.
 * 2. Provide methods of finding the primary database on the network.
 ******************************************************************************/
public class PrimaryDatabaseSetupModule extends Module implements ApplicationGoListener, PreferenceListener, NodeService {
	/**
	 * The name of the P2P service which is registered to locate the name of the server if unknown.
	 */
	private static final String P2P_SERVICE_NAME_FIND_MASTER = "database.search.master";

	
	
	/**
	 * Login the hosted server is authorized with in processGo, and the fallback login stored when
	 * none is configured. Changing it breaks connections from nodes still holding the old default.
	 */
	public static final String PRIMARY_DATABASE_DEFAULT_USERNAME="afpuser";
	public static final String PRIMARY_DATABASE_DEFAULT_PASSWORD="<derby-password>";
	
	/**
	 * This is a flag in the properties if the current node should be the primary database server.  This flag
	 * reflects what is true on our current node - whether or not this is true there may be a different node
	 * on the network hosting the database server!
	 */
	
	private static final String PRIMARY_SERVER_FLAG_KEY = "database.primary.startserver";

	/**
	 * The name of the database module that we should use if this node is the primary.  In general, this should
	 * NOT be modified without some extreme thought!  Normally, it can only be modified in the modules.txt file,
	 * if the user has delete the props in their props file.
	 */
	private static final String PRIMARY_SERVER_INIT_SYSTEM_KEY = "database.primary.initsystem";

	/**
	 * Keys for the stored connection settings. Username and password are stored encrypted and
	 * flagged with the matching ".encrypted" key.
	 */
	private static final String PRIMARY_DATABASE_ADDRESS_KEY = "primary.database.address";
	private static final String PRIMARY_DATABASE_PORT_KEY = "primary.database.port";
	private static final String PRIMARY_DATABASE_USERNAME_KEY = "primary.database.username";
	private static final String PRIMARY_DATABASE_PASSWORD_KEY = "primary.database.password";
	/**
	 * Stored operation mode: one of "modeS" (standalone), "modeNH" (network host) or "modeNC"
	 * (network client).
	 */
	private static final String OPERATION_MODE = "database.operation.mode";
	/**
	 * Read only from the module config params, never from the local properties. Expected values
	 * are "standalone" or "network".
	 */
	private static final String APP_MODE_KEY = "app.mode";
	
	/**
	 * This key is needed to allow the encryption of the username for database.
	 * In order to encrypt, the app logic looks for this key. If found as true, then the username is already
	 * encrypted. Otherwise, it needs to encrypt the username.
	 */
	private static final String PRIMARY_DATABASE_USERNAME_ENCRYPTED_KEY = "primary.database.username.encrypted";
	
	/**
	 * This key is needed to allow the encryption of the password for database.
	 * In order to encrypt, the app logic looks for this key. If found as true, then the password is already
	 * encrypted. Otherwise, it needs to encrypt the password.
	 */
	private static final String PRIMARY_DATABASE_PASSWORD_ENCRYPTED_KEY = "primary.database.password.encrypted";
	
	/**
	 * The local path extracted from Lisa.
	 */
	private String appRootPath = Application.getInstance().getCurrentWorkingDirectoryAsString();
	
	private DebuggerService bug;
	private DatabaseService databaseService;
	private PropertiesService propService;
	private PreferenceService preferenceService;
	private GuiParameterService guiParameterService;
	private P2PService p2pService;
	private IconGeneratorService iconGeneratorService;
	private ModeService modeService;
	private I18NService i18n;
	private ResourceBundle myBundle = null;
	
	private String primaryDatabaseModuleName = null;
	
	private boolean startServer = false;
	
	/**
	 * Overwritten in initialize, from the properties or derived from the module config.
	 */
	public String operationMode = "modeS";
	
	public String appMode = null;
	
	StringEncrypter stringEncrypter = null;
	/**
	 * A flag which will be set to true if we determine that the system needs to exit and be restarted
	 */
	private boolean needToRestartFlag = false;
	
	/**
	 * A dialog for display the status of the database during init.
	 */
	private JDialog statDisplayDialog = null;
	/**
	 * The panel in the status dialog
	 */
	private DBStatusPanel dbStatusPanel = null;
	
	private GuiParameterString guiAddr;
    private GuiParameterString guiPort;
    private GuiParameterString guiUser;
    private GuiParameterString guiPass;
    private GuiParameterRadio guiRadio;
    /**
     * Snapshot taken when the preference dialog opens. commitPreferenceDialog compares against it
     * to decide whether to show the restart notice.
     */
    private String oldAddr;
    private String oldPort;
    private String oldUser;
    private String oldPass;
    boolean oldStartServer;
    private String oldMode;
    boolean registered=false;
    
    
    /**
     * Default Constructor for this class, Creating the object for the StringEncryptor
     * with the secret key for this module instance.
     */    
    public PrimaryDatabaseSetupModule(){
    	super();
    	// Stored usernames and passwords are encrypted and decrypted through this one instance.
    	// Anything saved encrypted is read back with this same key.
    	stringEncrypter = new StringEncrypter("ENCRYPTION_KEY_PLACEHOLDER");
    }
    
	@Override
	public List<String> moduleDependencies() {
		// Every module cast in initialize must be listed here. "i18n" is looked up lazily in
		// openPreferenceDialog and is not listed.
		return Arrays.asList("debugger", "database", "properties", "preferences", "parameters", "p2p", "icon", "mode");
	}

	@Override
	public void initialize(Properties params) throws ApplicationException {
		
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();

		bug = (DebuggerService)moduleManager.getModule("debugger");
		
		databaseService = (DatabaseService)moduleManager.getModule("database");
		
		propService = (PropertiesService)moduleManager.getModule("properties");
		
		preferenceService = (PreferenceService)moduleManager.getModule("preferences");
		
		guiParameterService = (GuiParameterService) moduleManager.getModule("parameters");
		
		p2pService = (P2PService)moduleManager.getModule("p2p");
		
		iconGeneratorService = (IconGeneratorService)moduleManager.getModule("icon");
		
		modeService = (ModeService)moduleManager.getModule("mode");
		
		bug.logMessage(this, "Primary Database setup module initializing...");
		
		try{
			// Diagnostics only. An UnknownHostException is swallowed so initialization goes on
			// without the host name.
			bug.logMessage( this, "Host Name: " + InetAddress.getLocalHost().getHostName());
			bug.logMessage( this, "Host Address: " + InetAddress.getLocalHost().getHostAddress());
		}
		catch(UnknownHostException ex){
			
		}
		
		
		
		
		
		
		// Lets other nodes ask this node whether it hosts the database; see handleService.
		p2pService.registerNodeService(P2P_SERVICE_NAME_FIND_MASTER, this);
		
		preferenceService.registerPreferenceListener(this);
		
		startServer = false;
		
		/**
		 * Lookup our local properties to see if we have specified that the current host is the primary database server.
		 */
		String serverFlag = propService.getProperty(this, PRIMARY_SERVER_FLAG_KEY);

		// A stored mode wins. Only when none is stored is it derived from the module config's
		// server flag and app.mode, then persisted.
		operationMode = propService.getProperty(this,OPERATION_MODE);

		if(operationMode == null){
			String configServerFlag = params.getProperty(PRIMARY_SERVER_FLAG_KEY);
			String configAppMode = params.getProperty(APP_MODE_KEY);
			if(configServerFlag != null && configAppMode != null){
				// Mapping: flag true with standalone gives modeS, true with network gives modeNH,
				// false with network gives modeNC. Any other combination only shows the error
				// dialog and leaves operationMode null.
				if (configServerFlag.toLowerCase().equals( "true")  && configAppMode.toLowerCase().equals( "standalone"))
				{
					propService.setProperty(this, OPERATION_MODE, "modeS");
					operationMode = "modeS";
					bug.logMessage(this, "Update in the props file, Operation Mode:" +operationMode);
				}
				else if (configServerFlag.toLowerCase().equals( "true")  && configAppMode.toLowerCase().equals( "network"))
				{
					propService.setProperty(this, OPERATION_MODE, "modeNH");
					operationMode = "modeNH";
					bug.logMessage(this, "Update in the props file, Operation Mode:" +operationMode);
				}
				else if (configServerFlag.toLowerCase().equals( "false")  && configAppMode.toLowerCase().equals( "network"))
				{
					propService.setProperty(this, OPERATION_MODE,"modeNC");
					operationMode="modeNC";
					bug.logMessage(this, "Update in the props file, Operation Mode:" +operationMode);
				}
				else{
					
					JOptionPane.showMessageDialog(
			                Application.getInstance(),
			                 "Conflict in Modules and Properties file. Call Tech. Support for further assistance",
			                 "Conflict in files",
			                 JOptionPane.ERROR_MESSAGE);
				
				}
			}
		}
		
		bug.logMessage(this, "Local properties: " + PRIMARY_SERVER_FLAG_KEY + "=" + serverFlag);
		
		// Server flag lookup order: local properties first, then the module config. The result is
		// written back so later starts find it in the properties.
		if(serverFlag == null){
			/**
			 * We did not find a value in the local properties file, look for a setting
			 * in the modules file - this should not normally happen!
			 */
			bug.logMessage(this, "Did not find server load setting in local properties, looking in module config file...");
			serverFlag = params.getProperty(PRIMARY_SERVER_FLAG_KEY);
			
			bug.logMessage(this, "in module config file: " + PRIMARY_SERVER_FLAG_KEY + "=" + serverFlag);
			
			if(serverFlag != null && serverFlag.toLowerCase().equals( "true") ){
				startServer = true;
			}
			
			/**
			 * Now add the entry to the properties file so it is there in the future when we look.
			 */
			propService.setProperty(this, PRIMARY_SERVER_FLAG_KEY, startServer == true ? "true" : "false");
			
		}
		else{
			if(serverFlag.toLowerCase().equals( "true") ){
				startServer = true;
			}
		}
		
		/**
		 * If we are in safe mode, then always assume we are the primary server node!
		 */
		if(modeService.isSafeMode()){
			
			// Forced only in memory. The flag persisted above is left as it was.
			startServer = true;
				
			
		}
		
		appMode = params.getProperty(APP_MODE_KEY);

		// The modules.txt values for this start, compared below against the stored mode.
		String configServerFlag = params.getProperty(PRIMARY_SERVER_FLAG_KEY);
		File f = new File(appRootPath+"modules.txt");
		File f2 = new File(appRootPath+"modules_S.txt");
		File f3 = new File(appRootPath+"modules_N_H.txt");
		File f4 = new File(appRootPath+"modules_N_C.txt");
		
		// If modules.txt disagrees with the stored mode, the matching profile file is copied over
		// modules.txt. Example: stored modeS but app.mode "network" copies modules_S.txt. When
		// they already agree, nothing is copied.
		if("true".equalsIgnoreCase(serverFlag) &&  "modeS".equals(operationMode)){
			/**
			 * When the operation mode is "Standalone" Copy the contents of the Standalone mode file into the
			 * module file properly.
			 */
			if(!"standalone".equalsIgnoreCase(appMode) || !"true".equalsIgnoreCase(configServerFlag)){
				try {
					
					CopyFile(f2,f);
					
					/**
					 * If this is not SafeMode, update the property "primary.database.address" with the value
					 * of Host name.
					 */
					if(!modeService.isSafeMode())
					{
							// Hosting nodes point the address at themselves. Safe mode leaves the
							// stored address untouched.
							propService.setProperty(this, PRIMARY_DATABASE_ADDRESS_KEY,InetAddress.getLocalHost().getHostName());	
					}
				}catch (IOException e)
				{
					
					bug.logMessage(this, e.getLocalizedMessage());
				}
			}
			operationMode = "modeS";
		}
		else if("true".equalsIgnoreCase(serverFlag) && "modeNH".equals(operationMode)){
			
			/**
			 * When the operation mode is "setup for Network mode :host", Copy the contents of the "NetworkHost" mode 
			 * file into the main module file properly.
			 */
			if(!"network".equalsIgnoreCase(appMode) || !"true".equalsIgnoreCase(configServerFlag)){
				try {
					CopyFile(f3,f);
					/**
					 * If this is not SafeMode, update the property "primary.database.address" with the value
					 * of Host name.
					 */
					if(!modeService.isSafeMode())
					{
							propService.setProperty(this, PRIMARY_DATABASE_ADDRESS_KEY,InetAddress.getLocalHost().getHostName());
					}
				}catch (IOException e)
				{
					bug.logMessage(this, e.getLocalizedMessage());
				}
			}	
			operationMode = "modeNH";
		}
		else if("false".equalsIgnoreCase(serverFlag) && "modeNC".equals(operationMode)){
			
			/**
			 * When the operation mode is "setup for Network mode :Client", Copy the contents of the "NetworkClient"
			 * mode file into main module file properly. 
			 */
			if(!"network".equalsIgnoreCase(appMode) || !"false".equalsIgnoreCase(configServerFlag)){
				try {
					CopyFile(f4,f);
					/**
					 * If this is not SafeMode, update the property "primary.database.address" with a blank value.
					 * This is needed so that the module will look for the database address through the module
					 * and not through the properties. 
					 */
					if(!modeService.isSafeMode())
					{
						// Clients blank the address, so setupPrimaryConnectionInfo finds it empty
						// and searches the network for the host.
						propService.setProperty(this, PRIMARY_DATABASE_ADDRESS_KEY,"");
					}
				}catch (IOException e)
				{
					bug.logMessage(this, e.getLocalizedMessage());
				}	
			}
			operationMode = "modeNC";
		}
		
		/**
		 * NOW we know if we are supposed to start up a server somewhere for the database system.
		 * We tell the database service to note this so that we know.
		 */
		databaseService.setPrimaryDatabaseServer(startServer);
		
		bug.logMessage(this, "Are we the primary database server: " + (startServer == true? "Yes" : "No"));
		
		
		/**
		 * Check to see if we already have stored in the properties
		 * which database system is the primary database system.  This allows the admin to specific a
		 * different primary database and locks our installation to that database from now on.  Note
		 * that this may be very dangerous if the admin isn't really sure about what this means!
		 */
		primaryDatabaseModuleName = propService.getProperty(this, PRIMARY_SERVER_INIT_SYSTEM_KEY);

		bug.logMessage(this, "Local properties for primary database to use: " + PRIMARY_SERVER_INIT_SYSTEM_KEY + "=" + primaryDatabaseModuleName);
		
		// Database module name lookup order: local properties, then module config (then
		// persisted). Neither present is fatal (Error 54).
		if(primaryDatabaseModuleName == null){
			/**
			 * We did not find the name of the database server to use - look for this in the
			 * modules config, but save this in the local properties for future use.
			 */
			primaryDatabaseModuleName = params.getProperty(PRIMARY_SERVER_INIT_SYSTEM_KEY);

			bug.logMessage(this, "primary DB not found in local props, module conf returned: " + primaryDatabaseModuleName);
			
			if(primaryDatabaseModuleName == null){
				/**
				 * Even the person who created the module config file didn't know which database to use!
				 */
				throw new ApplicationException("Error 54: The initial primary database module was not specified in the module config file."
						+ "  Looking for a key of: " + PRIMARY_SERVER_INIT_SYSTEM_KEY);
				
			}
			
			propService.setProperty(this, PRIMARY_SERVER_INIT_SYSTEM_KEY, primaryDatabaseModuleName);
			
		}
		
		
		bug.logMessage(this, "The primary database system module name: " + primaryDatabaseModuleName);
		
		
		
		// Safe mode always takes the name from the module config and does not persist it, so a
		// stored override is ignored only for this run.
		if(modeService.isSafeMode()){
			bug.logMessage(this, "Safe mode, using primary database server registered in the modules.txt file.");
			/**
			 * Get the primary database name from the module config file
			 */
			
			primaryDatabaseModuleName = params.getProperty(PRIMARY_SERVER_INIT_SYSTEM_KEY);
			
			if(primaryDatabaseModuleName == null){
				throw new ApplicationException("Error 55: Unable to find primary database name for safemode."
						+ "  Looking for a key of: " + PRIMARY_SERVER_INIT_SYSTEM_KEY);
			}

		}
		
		
		
		
		// Registered last, so processGo only runs once the server flag and module name are
		// settled.
		moduleManager.registerApplicationGoListener(this);
		

	}

	@Override
	public void destroy() throws ApplicationException {
		// Nothing to do

	}
	@Override
	public void processGoVisual() throws ApplicationException {
		// Nothing to do

	}

	
	@Override
	public void processGo() throws ApplicationException {

		bug.logMessage(this, "Primary Database Setup - Go Event received.  Continuing database setup...");
		
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		
		bug.logMessage(this, "Primary database module is: " + primaryDatabaseModuleName);
		
		// The name comes from initialize; in safe mode it always comes from the module config.
		DatabaseSystem db = (DatabaseSystem) moduleManager.getModule(primaryDatabaseModuleName);

		
		ApplicationUtility utilities = Application.getUtilities();
		
		
		// Progress starts at 5 of 12 and advances once per step and once per connection attempt.
		int progressCounter=5;
		int progressCounterMax = 12;

		// May show a modal dialog whose OK button sets needToRestartFlag, so the restart check
		// must come after it.
		setupPrimaryConnectionInfo(db, false );
		
		checkForRestart();
		

		utilities.updateProgressBar(progressCounter++, progressCounterMax);
		
		/**
		 * Now launch the actual primary database from here, if we are supposed to host the database system!
		 */
		if(startServer){
			
			bug.logMessage(this, "DB server needs to be started on this node!");
			
			// Hosting requires a built-in server; otherwise startup fails with Error 56.
			if(!db.isServerBuiltIn()){
				throw new ApplicationException("Error 56: Unable to start database server, selected database system does not contain a server.");
			}
			
			
			/**
			 * The database server is authorized with the default username/password.
			 */
			db.setAuthorizedUser(PRIMARY_DATABASE_DEFAULT_USERNAME);
			db.setAuthorizedPassword(PRIMARY_DATABASE_DEFAULT_PASSWORD);
			
			bug.logMessage(this, "Server user/pass set to: " + db.getAuthorizedUser() + "/****");
			
			try {
				/**
				 * Start the database server in its own JVM, using the classpath of whichever
				 * launcher is present.
				 */
				File f = new File("EVAsoft.exe");
				File f2 = new File("ViewAllVet.exe");
				ProcessBuilder processBuilder;
				// The launcher present in the working directory picks the classpath. With neither
				// .exe present, the server runs on this JVM's java with this JVM's classpath.
				if (f.exists() )
				{
					
					bug.logMessage(this, "Starting EVAsoft.exe DerbyBootStrapper.");
					
					processBuilder = new ProcessBuilder("./jre/bin/java", "-Xms512m", "-Xmx512m", "-cp", ".\\evasoft.exe", "com.renreria.lisa.modules.database.derby.standalone.DerbyBootStrapper");
				}
				else if (f2.exists())
				{
					
					bug.logMessage(this, "Starting ViewAllVet.exe DerbyBootStrapper.");
					
					processBuilder = new ProcessBuilder("./jre/bin/java", "-Xms512m", "-Xmx512m", "-cp", ".\\viewallvet.exe", "com.renreria.lisa.modules.database.derby.standalone.DerbyBootStrapper");
				}
				else
				{
					
					bug.logMessage(this, "Starting lisa.jar DerbyBootStrapper.");
					
					processBuilder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-Xms512m", "-Xmx512m", "-cp", System.getProperty("java.class.path"), "com.renreria.lisa.modules.database.derby.standalone.DerbyBootStrapper");
				}
				
				// Merges stderr into stdout, so the one sink thread drains all child output and
				// the child cannot stall on a full pipe.
				processBuilder.redirectErrorStream(true);
				
				Process process = processBuilder.start();
				bug.logMessage(this, "processBuilder.start() Called.");
				
				try
				{
				  // exitValue throws IllegalThreadStateException while the child still runs.
				  // Reaching the catch means the server process is alive.
				  int value = process.exitValue();
				  bug.logMessage(this, "Database process exited with value: " + value);
				}
				catch (IllegalThreadStateException e)
				{
					bug.logMessage(this, e.getMessage());
					// This is what we want in this case.
				}
				
				Thread t = new Thread(new SubprocessStreamSink("DerbyBootStrapper", process.getInputStream()));
				t.start();
				/*
				 * Allow a small delay to allow the process to start before forwarding.
				 */
				Thread.sleep(2000);
				

			} catch (IOException e) {
				bug.logMessage(this, e.getLocalizedMessage());
			} catch (InterruptedException e) {
				bug.logMessage(this, e.getLocalizedMessage());
			} catch (NullPointerException e) {
				bug.logMessage(this, e.getLocalizedMessage());
			} catch (IndexOutOfBoundsException e) {
				bug.logMessage(this, e.getLocalizedMessage());
			} catch (SecurityException e) {
				bug.logMessage(this, e.getLocalizedMessage());
			}
			
			
		}
	

		utilities.updateProgressBar(progressCounter++, progressCounterMax);
		
		bug.logMessage(this, "Entering loop to test connection to DB...");

		int count = 0;
		
		do{

			bug.logMessage(this, "Calling .isPrimaryDatabaseInitializedAndReady...");
			
			// Polls until ready. The method returns only on success; otherwise it requests
			// shutdown.
			boolean okayAndReady = db.isPrimaryDatabaseInitializedAndReady();
			
			count++;

			bug.logMessage(this, "Returning from isPrimaryDatabaseInitializedAndReady, okayAndReady = " + okayAndReady);
			
			utilities.updateProgressBar(progressCounter++, progressCounterMax);

			if(okayAndReady){
				bug.logMessage(this, "DB connect is good - force the sendNodeList");
				String address = databaseService.getPrimaryDatabaseAddress();
				
				
				String DBAddress = null;
				Node tcpipPrimaryServerNode = p2pService.getTcpipPrimaryServerNode();
				if(null != tcpipPrimaryServerNode)
				{
					DBAddress = tcpipPrimaryServerNode.getHostName();
				}
				
				// If the configured host differs (case-insensitively) from the host P2P believes
				// is primary, P2P is redirected to the configured one.
				if(null != address && null != DBAddress && !address.equalsIgnoreCase(DBAddress) )
				{
					p2pService.setTcpipPrimageHostName(address);
				}
				
		    	p2pService.createNodeListManually( databaseService.getPrimaryDatabaseAddress() );
				utilities.updateProgressBar(progressCounter++, progressCounterMax);
				bug.logMessage(this, "Done with database setup.  Setting primary database for all to use...");
				// Published last, so other modules only get the database system after a connection
				// has been confirmed.
				databaseService.setPrimaryDatabaseSystem(db);

				return;
			}
			else{
				bug.logMessage(this, "Unable to connect to DB.");
				
				boolean giveUp = false;
				// The first two failures retry silently. From the third on, every failure asks the
				// user.
				if(count >= 3)
				{
					int confirmResult = 
					JOptionPane.showConfirmDialog(
							null, 
							"<html>Error connecting to database, try again?<br/><br/>Error was: " 
							+ db.getUserMessage() 
							+ "<br/><br/>"
							+ "Unable to connect to the database - the connection settings may be incorrect or <br/>"
							+ "there may be a network problem.  If the database is on a different computer, <br/>"
							+ "check that the database computer is turned on and connected to the network.<br/>"
							+ "Also, check that this computer is connected to the network."
							+ "<br/><br/>"
							+ "Click YES to try connecting again.<br/>"
							+ "click NO to check the connection information and then try again.<br/>"
							+ "Click CANCEL to exit the program."							
							+ "</html>",
					"Error connecting to database, try again?"
					, JOptionPane.YES_NO_CANCEL_OPTION);
	
					bug.logMessage(this, "Returned from showConfirmDialog.");
					// YES retries as is. NO reopens the connection dialog, which may require a
					// restart. Cancel or closing the box requests shutdown.
					if(confirmResult == JOptionPane.YES_OPTION){
						// try again
						giveUp = false;
					}
					else if(confirmResult == JOptionPane.NO_OPTION){
						// bring up the connection information dialog.
						setupPrimaryConnectionInfo(db, true);
						
						checkForRestart();
						
						giveUp = false;
					}
					else{
						// cancel or
						giveUp = true;
					}
				}
				else // We still have more tries left
				{
					giveUp = false;
				}

				if(giveUp){
					Application.getInstance().requestApplicationShutdownNoUserDialog();
				}
			}
			
		}while(true);
		
	}

	private void checkForRestart()
	{
		if(needToRestartFlag){
			// Settings changed during startup (such as the host-on-this-computer box) are not
			// applied live, so the program exits instead.
			JOptionPane.showMessageDialog(null, "The changes to the database configuration require a program restart.  Press okay to exit.");
			Application.getInstance().requestApplicationShutdownNoUserDialog();
		}

	}
	
	/**
	 * This routine is responsible for setting up the information necessary for connecting to the primary database
	 * system module on this node.  That information consists of the primary database IP address, port number and
	 * login information.
	 * 
	 * @param module the primary database system, used for its default server port
	 * @param forceOptionDialog true to always show the connection dialog
	 */
	private void setupPrimaryConnectionInfo(DatabaseSystem module, boolean forceOptionDialog) throws ApplicationException{
		
		bug.logMessage(this, "Setting up primary database connection information...");
		
		bug.logMessage(this, "Checking local properties file for stored connectiono information...");
		
		bug.logMessage(this, "Stored addr: " + propService.getProperty(this, PRIMARY_DATABASE_ADDRESS_KEY));
		bug.logMessage(this, "Stored port: " + propService.getProperty(this, PRIMARY_DATABASE_PORT_KEY));
		bug.logMessage(this, "Stored user: " + propService.getProperty(this, PRIMARY_DATABASE_USERNAME_KEY));
		bug.logMessage(this, "Stored pass: " + (propService.getProperty(this, PRIMARY_DATABASE_PASSWORD_KEY) != null ? "****" : null));

		// Stored values load first. Safe mode clears them below, and defaults fill whatever is
		// still null.
		databaseService.setPrimaryDatabaseAddress( propService.getProperty(this, PRIMARY_DATABASE_ADDRESS_KEY));
		databaseService.setPrimaryDatabasePort( propService.getProperty(this, PRIMARY_DATABASE_PORT_KEY));
		
		/**
		 * In the following segment, we need to check if the username exists or not.
		 * And if found, checking for key to see if it is already encrypted or not.
		 * If the key is not there, then the username was not yet encrypted,
		 * so it is encrypted and saved, and a tag is added to mark it as encrypted.
		 */
		
		
		String name = propService.getProperty(this, PRIMARY_DATABASE_USERNAME_KEY);
		String encrypted;
		
		// An empty or missing username leaves the service's current value as is. It is filled with
		// the default further down if still null.
		if(name !=null && name.length() > 0)
		{			
			// A missing marker counts as "false", so a plain-text value is encrypted in place and
			// marked. The in-memory value stays plain text either way.
			encrypted = propService.getProperty(this, PRIMARY_DATABASE_USERNAME_ENCRYPTED_KEY, "false");
			if(encrypted != null && encrypted.equals("true"))
			{
				name = stringEncrypter.decrypt(name);
			}
			else
			{
				propService.setProperty(this, PRIMARY_DATABASE_USERNAME_KEY, stringEncrypter.encrypt(name));
				propService.setProperty(this, PRIMARY_DATABASE_USERNAME_ENCRYPTED_KEY, "true");
			}
			databaseService.setPrimaryDatabaseUsername(name);
		}
		
		
		/**
		 * In the following segment, we need to check if the password exists or not.
		 * And if found, checking for key to see if it is already encrypted or not.
		 * If the key is not there, then this is signifying that the password was not yet encrypted.
		 * And if found as true, then the password doesn't need to be encrypted again.
		 */
		
		
		String password = propService.getProperty(this, PRIMARY_DATABASE_PASSWORD_KEY);
		
		// Same migration as the username: a plain-text value is encrypted in place and marked the
		// first time it is read.
		if(password !=null && password.length() > 0)
		{
			encrypted = propService.getProperty(this, PRIMARY_DATABASE_PASSWORD_ENCRYPTED_KEY, "false");
			if(encrypted != null && encrypted.equals("true"))
			{
				password = stringEncrypter.decrypt(password);
			}
			else
			{
				propService.setProperty(this, PRIMARY_DATABASE_PASSWORD_KEY, stringEncrypter.encrypt(password));
				propService.setProperty(this, PRIMARY_DATABASE_PASSWORD_ENCRYPTED_KEY, "true");
			}
			databaseService.setPrimaryDatabasePassword(password);
		}
		
		

		/**
		 * We store the value which shows if we have determined this database should be hosted on this system or not.
		 * If the user then changes the setting to be different than what we have determined the stored setting so that
		 * we can determine if this changed and we need to indicate a restart is necessary.
		 */

		boolean previousServerFlag = startServer;
		
		/**
		 * If we are in SafeMode, always clear the stored connection values so the defaults are used.
		 */
		if(modeService.isSafeMode()){
			databaseService.setPrimaryDatabaseAddress(null);
			databaseService.setPrimaryDatabasePort(null);
			databaseService.setPrimaryDatabaseUsername(null);
			databaseService.setPrimaryDatabasePassword(null);
		}
		
		// Only a hosting node defaults to its own host name. If the name cannot be resolved the
		// address stays null, which forces the dialog.
		if(databaseService.getPrimaryDatabaseAddress() == null && startServer){
			bug.logMessage(this, "No DB address specified and we are hosting...");
			String hostName = null;
			try {
				hostName = InetAddress.getLocalHost().getHostName();
				
				bug.logMessage(this, "Setting primary address of database to: " + hostName);
				
			} catch (UnknownHostException e) {
				
			}
			databaseService.setPrimaryDatabaseAddress( hostName );
		}
		
		
		if(databaseService.getPrimaryDatabasePort() == null){
			// Example: getServerPort() returning 1527 stores the string "1527".
			String defaultPort = "" + module.getServerPort();
			databaseService.setPrimaryDatabasePort(defaultPort);
			bug.logMessage(this, "DB connection port is null, using this one: " +  defaultPort);
		}
		
		if(databaseService.getPrimaryDatabaseUsername() == null){
			databaseService.setPrimaryDatabaseUsername(PRIMARY_DATABASE_DEFAULT_USERNAME);
		}

		if(databaseService.getPrimaryDatabasePassword() == null){
			databaseService.setPrimaryDatabasePassword(PRIMARY_DATABASE_DEFAULT_PASSWORD);
		}

		// An empty address (as written for network clients) also triggers the search, but only in
		// P2P network mode.
		if((databaseService.getPrimaryDatabaseAddress() == null || databaseService.getPrimaryDatabaseAddress().length() == 0)
				&& p2pService.getMode() == P2PService.Mode.NETWORK ){
			
			bug.logMessage(this, "No DB address, and in network mode, try to search for it...");
			
			
			searchForMasterNode();
		}
		
		/**
		 * Check to see if we need to show the dialog.  We show the dialog if the caller forces it
		 * or if we need anything set!
		 */
		checkHostSetting();
		// After the defaults above, port, username and password are never null here, so the dialog
		// appears only when forced or when no address is known.
		if(forceOptionDialog || databaseService.getPrimaryDatabaseAddress() == null 
				|| databaseService.getPrimaryDatabasePort() == null
				|| databaseService.getPrimaryDatabaseUsername() == null
				|| databaseService.getPrimaryDatabasePassword() == null ){
			
			bug.logMessage(this, "Preparing to display a dialog to edit connection data... (forceDialog=" + forceOptionDialog + ")");

			String helpText = "This dialog allows you to enter the data needed to connect to the database system.\n\n"
					+ "The first line, Host Name, is where you list the name of the computer that is hosting the database.  "
					+ "If you only have one computer with this application on it then enter the name of this computer.  "
					+ "If you have multiple computers running this application, enter the name of the computer that is hosting "
					+ "the database.  Only one computer should host the database.\n\n"
					+ "Tip: The name of a computer can be determined by opening the About box under the Help menu.\n\n"
					+ "Only one computer should be hosting the database.\n\n"
					+ "The second line, Server Port, is the number of the port used to connect to the database.  In almost "
					+ "all cases, this can be left as the default value!\n\n"
					+ "The third and fourth lines, database login username/password, specify the login information for connecting "
					+ "to the database.  This username/password combination is specific to the database and is NOT you login user name/password.  "
					+ "Unless you have changed this special database username/password combination, the default values should not be changed.\n\n"
					+ "The fifth line indicates if the database server should be run on this computer.  Changes to this value only take effect when the program is restarted.\n\n"
					+ "If you are having problems connecting to the database and you are running this application on multiple computers, "
					+ "please see the hints below...\n\n"
					+ "-\tCheck that this computer is connected to the network.\n"
					+ "-\tCheck that the computer hosting the database is turned on and that the application is also running on that computer.\n"
					+ "-\tCheck that the computer hosing the database is connected to the network.\n"
					;
			
			final JDialog dialog = new JDialog();
			dialog.setSize(600,600);
			dialog.setAlwaysOnTop(true);
			// Modal: setVisible below blocks until OK disposes the dialog or the window is closed.
			// Closing the window saves nothing.
			dialog.setModal(true);
			dialog.setTitle("Database Connection Parameters");
			
			final DatabaseConnectionInfoPanel dcip = new DatabaseConnectionInfoPanel();
			dialog.setContentPane(dcip);
			
			dcip.addressLabel.setText("Database Server Host Name:");
			dcip.portLabel.setText("Database Server Port:");
			dcip.userLabel.setText("Database Login Username:");
			dcip.passwordLabel.setText("Database Login Password:");
			dcip.serverLabel.setText("Database Server:");
			dcip.serverCheckBox.setText("Host Database on this Computer.");
			
			dcip.helpTextArea.setText(helpText);
			
			dcip.okayButton.setText("OK");
			dcip.cancelButton.setText("Cancel - Exit Program");
			
			// Hidden and disabled, so OK is the only way to save.
			dcip.cancelButton.setEnabled(false);
			dcip.cancelButton.setVisible(false);
			
			dcip.cancelButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					needToRestartFlag=true;
					dialog.setVisible(false);
					dialog.dispose();
					checkForRestart();
				}
			});
			
			dcip.okayButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {

					databaseService.setPrimaryDatabaseAddress(dcip.addressTextField.getText());
					databaseService.setPrimaryDatabasePort(dcip.portTextField.getText());
					databaseService.setPrimaryDatabaseUsername(dcip.userTextField.getText());
					databaseService.setPrimaryDatabasePassword(dcip.passwordTextField.getText());
					
					try{
						propService.setProperty(PrimaryDatabaseSetupModule.this, PRIMARY_DATABASE_ADDRESS_KEY, databaseService.getPrimaryDatabaseAddress());
						propService.setProperty(PrimaryDatabaseSetupModule.this, PRIMARY_DATABASE_PORT_KEY, databaseService.getPrimaryDatabasePort());
						propService.setProperty(PrimaryDatabaseSetupModule.this, PRIMARY_SERVER_FLAG_KEY, dcip.serverCheckBox.isSelected() == true ? "true" : "false");
						// Saved encrypted and marked, matching the format
						// setupPrimaryConnectionInfo reads back.
						propService.setProperty(PrimaryDatabaseSetupModule.this, PRIMARY_DATABASE_USERNAME_KEY, stringEncrypter.encrypt(databaseService.getPrimaryDatabaseUsername()));
						propService.setProperty(PrimaryDatabaseSetupModule.this, PRIMARY_DATABASE_USERNAME_ENCRYPTED_KEY, "true");
						propService.setProperty(PrimaryDatabaseSetupModule.this, PRIMARY_DATABASE_PASSWORD_KEY, stringEncrypter.encrypt(databaseService.getPrimaryDatabasePassword()));
						propService.setProperty(PrimaryDatabaseSetupModule.this, PRIMARY_DATABASE_PASSWORD_ENCRYPTED_KEY, "true");
						
					}catch(Exception ex){
						Application.getUtilities().getLogManager().warning("Unable to update DB properties.", ex);
					}
					
					// Changing whether this computer hosts the database only takes effect after a
					// restart.
					if(dcip.serverCheckBox.isSelected() != previousServerFlag){
						needToRestartFlag=true;
					}
					
					dialog.setVisible(false);
					dialog.dispose();
				}
			});
			
			dcip.addressTextField.setText(databaseService.getPrimaryDatabaseAddress());
			dcip.portTextField.setText(databaseService.getPrimaryDatabasePort());
			dcip.userTextField.setText(databaseService.getPrimaryDatabaseUsername());
			dcip.passwordTextField.setText(databaseService.getPrimaryDatabasePassword());
			
			if(startServer){
				dcip.serverCheckBox.setSelected(true);
			}
			else{
				dcip.serverCheckBox.setSelected(false);
			}
			
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			dialog.setLocation((screenSize.width - dialog.getWidth()) / 2, (screenSize.height - dialog.getHeight()) / 2);
			dialog.setVisible(true);
			
			bug.logMessage(this, "after showing dialog.");
			
		}
		else{

			bug.logMessage(this, "Writing the primary database information into the props file");
			// In safe mode the address is not written, but port and login are stored as they
			// stand, which may be the defaults filled in above.
			if(!modeService.isSafeMode()){
					propService.setProperty(this, PRIMARY_DATABASE_ADDRESS_KEY, databaseService.getPrimaryDatabaseAddress());
			}
			propService.setProperty(this, PRIMARY_DATABASE_PORT_KEY, databaseService.getPrimaryDatabasePort());
			propService.setProperty(this, PRIMARY_DATABASE_USERNAME_KEY, stringEncrypter.encrypt(databaseService.getPrimaryDatabaseUsername()));
			propService.setProperty(this, PRIMARY_DATABASE_USERNAME_ENCRYPTED_KEY, "true");
			propService.setProperty(this, PRIMARY_DATABASE_PASSWORD_KEY, stringEncrypter.encrypt(databaseService.getPrimaryDatabasePassword()));
			propService.setProperty(this, PRIMARY_DATABASE_PASSWORD_ENCRYPTED_KEY, "true");
		}
	}	

	private void searchForMasterNode() throws ApplicationException{
		
		/**
		 * Give us a chance to learn more from the p2p service...
		 */
		try {
			// Gives the P2P service time to discover nodes before asking it for the primary
			// server. An interrupt just cuts the wait short.
			Thread.sleep(2000);
		} catch (Exception e) {
			
		}
		
		
		String DBAddress = null;
		Node tcpipPrimaryServerNode = p2pService.getTcpipPrimaryServerNode();
		if(null != tcpipPrimaryServerNode)
		{
			DBAddress = tcpipPrimaryServerNode.getHostName();
		}
		
		
		// A primary server already known to P2P wins. Its port is not used, so the port set
		// earlier stays.
		if(null != DBAddress){
			databaseService.setPrimaryDatabaseAddress(DBAddress);
			return;
		}
		
		/*
		 * Otherwise ask every other active node whether it hosts the database.
		 */

		int cnt = 0;
		// Holds at most 20 host replies; index cnt is the next free slot.
		String[] hostAddresses = new String[20];
		String[] hostPorts = new String[20];
		
		Node ourNode = p2pService.getOurNode();
		
		for(Node node : p2pService.getActiveNodes()){
			
			// This node is skipped; it has already been found to have no address.
			if(ourNode.equals(node)){
				continue;
			}
			
			try {
				NodeDialog dia = p2pService.startNodeDialog(node, P2P_SERVICE_NAME_FIND_MASTER);

				if(dia != null)
				{
					ObjectInputStream reply = dia.getObjectReceiveStream();
					/*
					 * The reply carries only a boolean and two strings, so no class
					 * descriptors are accepted from the peer.
					 */
					reply.setObjectInputFilter(info -> info.serialClass() == null
							? ObjectInputFilter.Status.UNDECIDED
							: ObjectInputFilter.Status.REJECTED);
					// The read order (boolean, address, port) must match the write order in
					// handleService.
					boolean isMaster = reply.readBoolean();
					String localAddress = (String) reply.readObject();
					String localPort = (String) reply.readObject();
					
					// Non-host replies carry empty strings and are ignored. A node that fails with
					// an I/O or class error is skipped silently.
					if(isMaster)
					{
							hostAddresses[cnt] = localAddress;
							hostPorts[cnt] = localPort;
							cnt++;
					}
					
				}
			} catch (IOException e) {
				
			} catch (ClassNotFoundException e) {
				
			}
		}
		
		// One host is taken without asking. With several, the user picks by address; cancelling
		// leaves the address unset, so the connection dialog follows.
		if(cnt == 1){
			databaseService.setPrimaryDatabaseAddress(hostAddresses[cnt-1]);
			databaseService.setPrimaryDatabasePort(hostPorts[cnt-1]);
		}
		else if(cnt > 1){
			
			String possibleValues[] = new String[cnt];
			
			for (int k = 0; k < cnt; k++)
			{
				possibleValues[k] = hostAddresses[k];
			}

			Object selectedValue = JOptionPane.showInputDialog(null, "More than one Host was found." +
					" Please select one.", 
					"Select the Host computer", 
					JOptionPane.ERROR_MESSAGE, 
					null, 
					possibleValues, 
					possibleValues[0]);
			
			if(selectedValue != null)
			{
			 for (int k = 0; k < cnt; k++) 
				{
					// The port comes from the matching entry. If two entries share an address
					// (ignoring case), the last one wins.
					if(((String)selectedValue).equalsIgnoreCase(hostAddresses[k]))
						{
							databaseService.setPrimaryDatabaseAddress(hostAddresses[k]);
							databaseService.setPrimaryDatabasePort(hostPorts[k]);
						}
				}
			}
			
		}
	}


	@Override
	public void handleService(String name, ObjectInputStream ois,
			OutputStream os) throws IOException, ApplicationException {
		
		// Only the service registered in initialize is handled here.
		if(!name.equals(P2P_SERVICE_NAME_FIND_MASTER)){
			throw new ApplicationException("Error 57: Asked to handle a service that we don't know about!");
		}
		
		boolean isMaster = databaseService.isPrimaryDatabaseServer();
		
		String localAddress;
		String localPort;
		
		// Respond to the visitor with information if they want it!
		if(isMaster){
			localAddress = databaseService.getPrimaryDatabaseAddress();
			localPort = databaseService.getPrimaryDatabasePort();
		}
		else{
			// Non-hosting nodes still reply, with empty strings, so the reader always gets the
			// same three fields.
			localAddress ="";
			localPort="";
		}
		
		// A new stream writes its own header, which the peer's ObjectInputStream expects before
		// the data.
		ObjectOutputStream output = new ObjectOutputStream(os);
		output.writeBoolean(isMaster);
		output.writeObject(localAddress);
		output.writeObject(localPort);
		// Flushed so the peer receives the reply before the stream is handed back.
		output.flush();
	
	}
	
	/**
	 * This method is used to display or hide a dialog with a status string in it.  Simply
	 * set the status to null to hide the dialog or a string to display the dialog!
	 * @param status
	 */
	private void statusDialog(String status) throws ApplicationException{
		
		// Null tears the dialog down, and the next non-null status builds a fresh one. This
		// assumes a dialog currently exists.
		if(status == null){
			statDisplayDialog.setVisible(false);
			statDisplayDialog.dispose();
			statDisplayDialog = null;
			dbStatusPanel = null;
		}
		else{
			
			if(statDisplayDialog == null){
				statDisplayDialog = new JDialog();
				statDisplayDialog.setTitle("Title");
				statDisplayDialog.setSize(600,100);
				statDisplayDialog.setAlwaysOnTop(true);
		        statDisplayDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		        statDisplayDialog.addWindowListener(
		            new WindowListener() {

							public void windowActivated(WindowEvent event) {
								// Nothing to do
								
							}
							public void windowClosed(WindowEvent event) {
								// Nothing to do
								
							}
							public void windowClosing(WindowEvent event) {
								if(statDisplayDialog!= null){
									statDisplayDialog.setVisible(false);
								}
								
							}
							public void windowDeactivated(WindowEvent event) {
								// Nothing to do
								
							}
							public void windowDeiconified(WindowEvent event) {
								// Nothing to do
								
							}
							public void windowIconified(WindowEvent event) {
								// Nothing to do
								
							}
							
							public void windowOpened(WindowEvent event) {
								// Nothing to do
								
							}
		            
		            
		            }
		            
		        );

				dbStatusPanel = new DBStatusPanel();
				dbStatusPanel.cancelButton.setText("Exit Program");
				statDisplayDialog.setContentPane( dbStatusPanel);
				// setUndecorated must come before the dialog is first shown; Swing rejects it once
				// displayable.
				statDisplayDialog.setUndecorated(true);
				
				dbStatusPanel.cancelButton.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						// Allow the dialog to be hidden
						statDisplayDialog.setVisible(false);
					}
				});
				
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				statDisplayDialog.setLocation((screenSize.width - statDisplayDialog.getWidth()) / 2, (screenSize.height - statDisplayDialog.getHeight()) / 2);
				// Created hidden; this method only updates the label and never shows the dialog.
				statDisplayDialog.setVisible(false);
				statDisplayDialog.setCursor(Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ));
					
			}

			dbStatusPanel.statusLabel.setText(status);
			
			dbStatusPanel.repaint();

		}

		
		
	}

	public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {
		
		// The resource bundle is registered once, on first open, not in initialize.
		if(registered==false)
		{
    		i18n = (I18NService) Application.getUtilities().getModuleManager().getModule("i18n");
    		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.database.setup.PrimaryDatabaseSetupModuleText");
    		myBundle = i18n.getBundle("com.renreria.lisa.modules.database.setup.PrimaryDatabaseSetupModuleText");
    		registered=true;
		}
		
		String addr = databaseService.getPrimaryDatabaseAddress();
		String port = databaseService.getPrimaryDatabasePort();
		String user = databaseService.getPrimaryDatabaseUsername();
		String pass = databaseService.getPrimaryDatabasePassword();
		
		// Snapshot used by commitPreferenceDialog to detect changes.
		oldAddr = addr;
		oldPort = port;
		oldUser = user;
		oldPass = pass;
		oldStartServer = startServer;
		oldMode = operationMode;
		
		PreferenceSet preferenceSet = preferenceService.createPreferenceSet();
        
        preferenceSet.setName("Database");
        preferenceSet.setIconLabel(myBundle.getString("DB.Lable") );
        preferenceSet.setTitle(myBundle.getString("DB.Title"));
        preferenceSet.setSubSet(false);
        preferenceSet.setPath("");
        preferenceSet.setWeight(6);
        preferenceSet.setToolTipText(myBundle.getString("DB.Tooltip") );
        preferenceSet.setIcon(iconGeneratorService.getIcon("network_128.png"));

        guiAddr = (GuiParameterString)guiParameterService.GUIParameterFactory("GuiParameterString", myBundle.getString("DB.name"), myBundle.getString("DB.name.tooltip")
				, 1, true );
         
   	 guiAddr.setInitialValue(  addr  );
   	 preferenceSet.add(guiAddr);

       guiPort = (GuiParameterString)guiParameterService.GUIParameterFactory("GuiParameterString", myBundle.getString("DB.port"), myBundle.getString("DB.port.tooltip")
				, 2, true );
         
   	 guiPort.setInitialValue(  port  );
   	 preferenceSet.add(guiPort);

       guiUser = (GuiParameterString)guiParameterService.GUIParameterFactory("GuiParameterString", myBundle.getString("DB.user"), myBundle.getString("DB.user.tooltip")
				, 3, true );
         
       guiUser.setInitialValue( user );
   	 preferenceSet.add(guiUser);

       guiPass = (GuiParameterString)guiParameterService.GUIParameterFactory("GuiParameterString", myBundle.getString("DB.password"), myBundle.getString("DB.password.tooltip")
				, 4, true );
         
   	 guiPass.setInitialValue(  pass  );
   	 preferenceSet.add(guiPass);

   	 	guiRadio = (GuiParameterRadio)guiParameterService.GUIParameterFactory("GuiParameterRadio", myBundle.getString("DB.mode"), myBundle.getString("DB.mode.tooltip")
		, 5, true );

   	 	guiRadio.add("modeS", myBundle.getString("DB.mode.standalone"));
   	 	guiRadio.add("modeNH", myBundle.getString("DB.mode.network.host"));
   	 	guiRadio.add("modeNC", myBundle.getString("DB.mode.network.client"));
          
      // Any other mode value leaves the radio without an initial value.
      if("modeS".equals(operationMode))
      {
      		guiRadio.setInitialValue(operationMode);
      }
      else if ("modeNH".equals(operationMode))
	  {
      		guiRadio.setInitialValue(operationMode);
      }
      else if ("modeNC".equals(operationMode))
	  {
      		guiRadio.setInitialValue(operationMode);
      }
      
      
      
   	  preferenceSet.add(guiRadio);
   	
   	List<PreferenceSet> list = new ArrayList<PreferenceSet>();
   	list.add(preferenceSet);
   	
   	return list;
	}

	public void commitPreferenceDialog() throws ApplicationException {
		
		 	String addr1 = guiAddr.getValue();
       String port1 = guiPort.getValue();
       String user1 = guiUser.getValue();
       String pass1 = guiPass.getValue();
       String mode1 = guiRadio.getValue();
       
       
       try{
       		// In safe mode connection edits are not saved. They are still compared below and can
       		// show the restart notice.
       		if(!modeService.isSafeMode()){
				propService.setProperty(this, PRIMARY_DATABASE_ADDRESS_KEY, addr1);
				propService.setProperty(this, PRIMARY_DATABASE_PORT_KEY, port1);
				propService.setProperty(this, PRIMARY_DATABASE_USERNAME_KEY, stringEncrypter.encrypt(user1));
				propService.setProperty(this, PRIMARY_DATABASE_USERNAME_ENCRYPTED_KEY, "true");
				propService.setProperty(this, PRIMARY_DATABASE_PASSWORD_KEY, stringEncrypter.encrypt(pass1));
				propService.setProperty(this, PRIMARY_DATABASE_PASSWORD_ENCRYPTED_KEY, "true");
       		}
       }catch(Exception e){
    	   Application.getUtilities().getLogManager().warning("Unable to update DB properties.", e);
   		
       }
       
       try{
       		File f = new File(appRootPath+"modules.txt");
       		File f2 = new File(appRootPath+"modules_S.txt");
       		File f3 = new File(appRootPath+"modules_N_H.txt");
       		File f4 = new File(appRootPath+"modules_N_C.txt");
       		
       		// A mode change copies the matching profile over modules.txt and rewrites the server
       		// flag and mode: modeS and modeNH set the flag to "true", modeNC to "false".
       		if(mode1.equals("modeS") && "modeS".equals(oldMode))
       		{
       			/**
				 * Nothing to be done here!
				 */
       		}
       		else if(mode1.equals("modeS") && !"modeS".equals(oldMode))
       		{
       			/**
				 * The operation mode is being changed to "Standalone" Copy the contents of the Standalone mode file into the
				 * module file properly.
				 */
				CopyFile(f2,f);
				propService.setProperty(this, PRIMARY_SERVER_FLAG_KEY, "true");
				propService.setProperty(this, OPERATION_MODE, mode1);
				if(!modeService.isSafeMode())
				{
						propService.setProperty(this, PRIMARY_DATABASE_ADDRESS_KEY,InetAddress.getLocalHost().getHostName());
				}
       		}
       		else if(mode1.equals("modeNH") && "modeNH".equals(oldMode))
       		{
       			/**
				 * Nothing to be done here!
				 */
       		}
       		else if(mode1.equals("modeNH") && !"modeNH".equals(oldMode))
       		{
       			/**
				 * The operation mode is being changed to "Network Host" Copy the contents of the "NetworkHost" mode
				 * file into the module file properly.
				 */
       			CopyFile(f3,f);
				propService.setProperty(this, PRIMARY_SERVER_FLAG_KEY, "true");
				propService.setProperty(this, OPERATION_MODE, mode1);
				if(!modeService.isSafeMode())
				{
					
						propService.setProperty(this, PRIMARY_DATABASE_ADDRESS_KEY,InetAddress.getLocalHost().getHostName());
				}
       		}
       		else if(mode1.equals("modeNC") && "modeNC".equals(oldMode))
       		{
       			/**
				 * Nothing to be done here!
				 */
       		}
       		else if(mode1.equals("modeNC") && !"modeNC".equals(oldMode))
       		{
       			/**
				 * The operation mode is being changed to "Network Client" Copy the contents of the "NetworkClient" mode
				 * file into the module file properly.
				 */
       			CopyFile(f4,f);
				propService.setProperty(this, PRIMARY_SERVER_FLAG_KEY, "false");
				propService.setProperty(this, OPERATION_MODE, mode1);
				if(!modeService.isSafeMode())
				{
					// Clients blank the address so the next start searches the network for the
					// host.
					propService.setProperty(this, PRIMARY_DATABASE_ADDRESS_KEY,"");
				}
       		}	
       
       } catch(IOException e){
    	   bug.logMessage(this,"IO Exception copying modules file."+e);
       } catch (SecurityException e) {
    	   bug.logMessage(this,"Security Exception copying modules file.");
	   } catch (NullPointerException e) {
		   bug.logMessage(this, "Null Pointer Exception copying modules file.");
	   } catch (IllegalArgumentException e) {
		   bug.logMessage(this, "Illegal Aregument Exception copying modules file.");
	   	}
       
   	 
        // Nothing is applied live; any change only triggers the notice that it takes effect at the
        // next start.
        if (!(addr1.equals(oldAddr)) || !(port1.equals(oldPort)) || !(oldUser.equals(user1)) ||
        	 !(oldPass.equals(pass1)) || !java.util.Objects.equals(oldMode, mode1)){
			
        	
        	SwingUtilities.invokeLater(new Runnable(){
    			public void run(){
    				
    				// myBundle is set by openPreferenceDialog. Without it the English text below
    				// is used.
    				if(myBundle!=null)
    				{
    				JOptionPane.showMessageDialog(Application.getJFrame(),
    						myBundle.getString("DB.Changes.message"),
    						myBundle.getString("DB.Messagebox.Title"),
    						JOptionPane.INFORMATION_MESSAGE);
    				}
    				else
    				{
        				JOptionPane.showMessageDialog(Application.getJFrame(),
        						"Changes to the database connection settings will take effect the next time the program is started.");
        				
    				}
    			}
    		});
        }
	
	}

	public void closePreferenceDialog() throws ApplicationException {
		
		// Drops the dialog's parameters; commitPreferenceDialog must run before this.
		guiAddr = null;
	    guiPort = null;
	    guiUser = null;
	    guiPass = null;
	    guiRadio = null;
	}
	
	/**
	 *This  method is used to copy the contents of the source file 
	 * into the destination file, creating the destination file if needed.
	 * <p>
	 * @param sourceFile a reference of the source file.
	 * @param destinationFile a reference of the destination file.
	 * @throws IOException 
	 */
	private void CopyFile(File sourceFile, File destinationFile) throws IOException 
	{
	  // Created first, so a missing source can still leave an empty destination behind.
	  if(!destinationFile.exists())
	  {
		  /*The following code is used to create the destination file.*/
		  destinationFile.createNewFile();
	  }
	  
	  FileChannel source=new FileInputStream(sourceFile).getChannel();
	  // Opening for output truncates the destination, so no tail of older, longer content remains.
	  FileChannel destination=null;
	  
	  try{
	    destination=new FileOutputStream(destinationFile).getChannel();
	    source.transferTo(0,source.size(),destination);
	  }
	  catch(IOException e)
	  {
		  // A transfer error is logged and rethrown, so callers do not carry on as though the
		  // copy succeeded.
		  bug.logMessage(this,"IO Exception encountered writing to backup file.");
		  throw e;
	  }
	  finally {

		if ( source != null ) {
	       source.close();
		}
		
		if ( destination != null ) {
	       destination.close();
		}
		
	    
	  }
	
	}
	
	
	private void checkHostSetting()
	{
		
		
		String address = databaseService.getPrimaryDatabaseAddress();
		
		String DBAddress = null;
		Node tcpipPrimaryServerNode = p2pService.getTcpipPrimaryServerNode();
		if(null != tcpipPrimaryServerNode)
		{
			DBAddress = tcpipPrimaryServerNode.getHostName();
		}
					
		// Asks only when both hosts are known and differ (ignoring case). The choice is persisted
		// and given to P2P; cancelling requests shutdown.
		if(null != address && null != DBAddress && !address.equalsIgnoreCase(DBAddress) )
		{
		
			String[] possibleValues2 = {address, DBAddress};
			
			Object selectedValue = JOptionPane.showInputDialog(null,
			           "Please select the correct Host name",
			           "Input",
			           JOptionPane.PLAIN_MESSAGE,
			           null,
			           possibleValues2,
			           possibleValues2[0]);
			
			 if(null != selectedValue && !selectedValue.equals("")  )
			 {
				 databaseService.setPrimaryDatabaseAddress((String)selectedValue);

				 try
				 {
					 propService.setProperty(this, PRIMARY_DATABASE_ADDRESS_KEY, databaseService.getPrimaryDatabaseAddress());
				 }
				 catch(ApplicationException e)
				 {
					 bug.logMessage(this,"Could not save properties.");
				 }
				 p2pService.setTcpipPrimageHostName((String) selectedValue);
			 }
			 else
			 {
				Application.getInstance().requestApplicationShutdownNoUserDialog();
			 }
		}
	}

}
