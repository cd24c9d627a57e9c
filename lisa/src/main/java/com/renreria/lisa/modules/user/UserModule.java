package com.renreria.lisa.modules.user;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.ApplicationShutdownListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.hippa.HippaDAO;
import com.renreria.lisa.modules.data.hippa.HippaEntity;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.user.UserDAO;
import com.renreria.lisa.modules.data.user.UserEntity;
import com.renreria.lisa.modules.data.user.UserListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmListener;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.patient.PatientService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This module represents the get to a user's account functionality within the application.
 * It maintains a list of all the users that have access to the system.
 * If a user tries to login the username is checked as well as their password.
 * This module also maintains the current logged in user.
 *
 */
public class UserModule extends Module implements UserService, ApplicationShutdownListener, OrmListener {
    private static final String AFP_TECHSUPPORT_USERNAME = "AFP";
    private static final String AFP_TECHSUPPORT_PASSWORD = "<TECH_SUPPORT_PASSWORD>";

	private DebuggerService bug;
	private OrmService ormService;
	private UserDAO userDAO;
	private I18NService i18n;
	private ResourceBundle myBundle = null;
	private PatientService patientService;
	private HippaDAO hippaDAO;

	private String adminUserName = null;

	/**
	 * List of the objects listening for UserChangeEvents.
	 */
	private transient ArrayList<UserChangeListener> userChangeListenerList;

	/**
	 * The current logged in user.
	 */
	private UserEntity currentLoggedInUser = null;
	private boolean passwordDisabled = false;

	/* (non-Javadoc)
	 * @see com.renreria.lisa.core.modulemanager.Module#moduleDependencies()
	 */
	@Override
	public List<String> moduleDependencies() {
		return Arrays.asList("orm", "debugger", "userdao", "i18n", "hippadao", "patient");
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.core.modulemanager.Module#initialize(java.util.Properties)
	 */
	@Override
	public void initialize(Properties properties) throws ApplicationException {
		ModuleManager mm = Application.getUtilities().getModuleManager();
		bug = (DebuggerService) mm.getModule("debugger");
		ormService = (OrmService) mm.getModule("orm");
		userDAO = (UserDAO) mm.getModule("userdao");
		i18n = (I18NService) mm.getModule("i18n");
		patientService = (PatientService) mm.getModule("patient");
		hippaDAO = (HippaDAO) mm.getModule("hippadao");

		/*
		 * Register the internationalization resource bundle.
		 */
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.user.userModuleText");
		myBundle = i18n.getBundle("com.renreria.lisa.modules.user.userModuleText");

		bug.logMessage(this, "User module initializing...");

		/*
		 * Get the Admin User Name from a resource file during module initialization.
		 */
		adminUserName = myBundle.getString("User.Admin.Account.Name");

		/*
		 * Register for the shutdown events.
		 */
		Application.getUtilities().getShutdownManager().registerApplicationShutdownListener(this);

		/*
		 * Add outself as a listener for the orm events.
		 */
		ormService.addOrmListener(this);
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.core.modulemanager.Module#destroy()
	 */
	@Override
	public void destroy() throws ApplicationException {
		/*
		 * Do nothing.
		 */
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.user.UserService#getAdminUserName()
	 */
	@Override
	public String getAdminUserName() {
		return adminUserName;
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.user.UserService#addUserChangeListener(com.renreria.lisa.modules.user.UserChangeListener)
	 */
	@Override
	public synchronized void addUserChangeListener(UserChangeListener ucl) {
		if (userChangeListenerList == null) {
			userChangeListenerList = new ArrayList<UserChangeListener>();
		}
		userChangeListenerList.add(ucl);
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.user.UserService#removeUserChangeListener(com.renreria.lisa.modules.user.UserChangeListener)
	 */
	@Override
	public synchronized void removeUserChangeListener(UserChangeListener ucl) {
		if (userChangeListenerList != null) {
			userChangeListenerList.remove(ucl);
		}
	}

	/**
	 * Fires a user change listner event as defined by the UserChangeListener interface.
	 * @param userName
	 * @throws ApplicationException
	 */
	private void fireUserChangeListenerUserLoginEvent(String userName) throws ApplicationException {
		ArrayList<UserChangeListener> l;
		synchronized (this) {
			if (userChangeListenerList == null) {
				return;
			}
			l = (ArrayList<UserChangeListener>)userChangeListenerList.clone();
		}
		for (int i = 0; i < l.size(); ++i) {
			l.get(i).userLoginEvent(userName);
		}
	}

	/**
	 * Fires a user change listner event as defined by the UserChangeListener interface.
	 * @param userName
	 * @throws ApplicationException
	 */
	private boolean fireUserChangeListenerOkayToLogout(String userName) throws ApplicationException {
		ArrayList<UserChangeListener> l;
		synchronized (this) {
			if (userChangeListenerList == null) {
				return true;
			}
			l = (ArrayList<UserChangeListener>)userChangeListenerList.clone();
		}
		for (int i = 0; i < l.size(); ++i) {
			if (l.get(i).okayToLogout(userName) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Fires a user change listner event as defined by the UserChangeListener interface.
	 * @param userName
	 * @throws ApplicationException
	 */
	private void fireUserChangeListenerUserLogoutEvent(String userName) throws ApplicationException {
		ArrayList<UserChangeListener> l;
		synchronized (this) {
			if (userChangeListenerList == null) {
				return;
			}
			l = (ArrayList<UserChangeListener>)userChangeListenerList.clone();
		}
		for (int i = 0; i < l.size(); ++i) {
			l.get(i).userLogoutEvent(userName);
		}
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.user.UserService#isUserLoggedIn()
	 */
	@Override
	public boolean isUserLoggedIn() {
		if (currentLoggedInUser != null) {
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.user.UserService#getCurrentUsername()
	 */
	@Override
	public String getCurrentUsername() throws ApplicationException {
		if (currentLoggedInUser != null) {
			return currentLoggedInUser.getUsername();
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.user.UserService#getCurrentUser()
	 */
	@Override
	public UserEntity getCurrentUser() throws ApplicationException {
		if (currentLoggedInUser != null) {
			return currentLoggedInUser;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.user.UserService#isAdminLoggedIn()
	 */
	@Override
	public boolean isAdminLoggedIn() {
		if (currentLoggedInUser != null) {
			return currentLoggedInUser.isAdminFlag();
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.user.UserService#getUserList()
	 */
	@Override
	public List<String> getUserList() throws ApplicationException, OrmException {
		List<String> results = new ArrayList<String>();
		for (UserListDTO dto : userDAO.retrieveAllUsers(false)) {
			results.add(dto.getName());
		}
		return results;
	}

	/**
	 * Retrieves the user information for the user account being requested.  If not user
	 * exists with the requested username a value of null is returned.
	 * @param userName
	 * @return - UserEntity
	 * @throws ApplicationException
	 * @throws OrmException
	 */
	@Override
	public UserEntity getUser(String userName) throws ApplicationException, OrmException {
		return userDAO.retrieveUserByUsername(userName);
	}

	/**
	 * Only available to logged in users.  If no user is logged in an exception will be thrown.
	 * @throws ApplicationException
	 */
	@Override
	public boolean logoutCurrentUser() throws ApplicationException {
		/*
		 * Make sure a user is currently logged in.  If not there is a problem.
		 */
		if (currentLoggedInUser == null) {
    		throw new ApplicationException("Error 234: Unable to logout the current user as no user is currently logged in!");
    	}
		/*
		 * Check to see if it is okay to log this user out.
		 */
		if (fireUserChangeListenerOkayToLogout(currentLoggedInUser.getUsername())) {
			fireUserChangeListenerUserLogoutEvent(currentLoggedInUser.getUsername());
			currentLoggedInUser = null;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Login the passed in user, if the current user is already logged in this user will be
	 * logged out first.
	 * @param username - The username of the user to login as.
	 * @param password - The password of the user attempting log in.  Can be null if passwordDisable
	 * is set to true.
	 * @throws ApplicationException
	 * @throws OrmException
	 */
	@Override
	public boolean loginNewUser(String username, String password) throws ApplicationException, OrmException {
		if (currentLoggedInUser != null) {
			if (!logoutCurrentUser()) return false;
		}
		/*
		 * Get the user by username.
		 */
		UserEntity ue = userDAO.retrieveUserByUsername(username);
		/*
		 * Check to see if we have the correct user password or if passwords are disabled.
		 */
		if (ue != null && (passwordDisabled || (password != null && ue.getPassword().equals(password)))) {
			currentLoggedInUser = ue;
			/*
			 * Signal the listeners that a new user has been logged in.
			 */
			fireUserChangeListenerUserLoginEvent(username);
	    } else {
            return false;
        }
		return true;
	}

	@Override 
	public boolean checkUserPass(String username, String password) throws ApplicationException, OrmException{

		/*
		 * Get the user by username.
		 */
		UserEntity ue = userDAO.retrieveUserByUsername(username);
		/*
		 * Check to see if we have the correct user password or if passwords are disabled.
		 */
		if (ue != null && (passwordDisabled || (password != null && ue.getPassword().equals(password)))) {
			return true;
	    } else {
            return false;
        }
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.user.UserService#setPasswordDisabled(boolean)
	 */
	@Override
	public void setPasswordDisabled(boolean passwordDisabled) {
		this.passwordDisabled = passwordDisabled;
	}
	
	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.user.UserService#isPasswordDisabled()
	 */
	@Override
	public boolean isPasswordDisabled() {
		return passwordDisabled;
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.core.ApplicationShutdownListener#processShutdownRequest()
	 */
	@Override
	public int processShutdownRequest() throws ApplicationException {
		/*
		 * Check to see if okay to shutdown.  If no user is logged in then one is not required
		 * to logout, if a user is logged in they need to logout.
		 * Returns 1 to abort the shutdown, 0 if it is okay to shut down.
		 */
		if (currentLoggedInUser != null) {
			if (!logoutCurrentUser()) return 1;
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.database.orm.OrmListener#OrmOnlineEvent()
	 */
	@Override
	public void OrmOnlineEvent() throws ApplicationException {
		checkAndCorrectInitialDatabase();
	}

	/**
	 * Checks the database to make sure the default users have been correctly setup in the
	 * system.  If they have not been setup, this function will setup the default users.
	 * @throws ApplicationException
	 */
	private void checkAndCorrectInitialDatabase() throws ApplicationException {
		try {
			bug.logMessage(this, "Checking database to that the default users are setup...");
			// Check for the Admin User.
			if (userDAO.retrieveUserByUsername(getAdminUserName()) == null) {
				bug.logMessage(this, "Creating default admin: " + getAdminUserName());
				UserEntity ue = userDAO.createUser();
				ue.setUsername(getAdminUserName());
				ue.setFullName(myBundle.getString("User.Admin.Account.Full.Name"));
				ue.setHidden(false);
				ue.setEmail("");
				ue.setContactInfo("");
				ue.setPassword("");
				ue.setAdminFlag(true);
				userDAO.updateUser(ue);
			}
			// Check for the hidden tech support user.
			
			if (userDAO.retrieveUserByUsername(AFP_TECHSUPPORT_USERNAME) == null) {
				bug.logMessage(this, "Creating default hidden user: " + AFP_TECHSUPPORT_USERNAME);
				UserEntity ue = userDAO.createUser();
				ue.setUsername(AFP_TECHSUPPORT_USERNAME);
				ue.setPassword(AFP_TECHSUPPORT_PASSWORD);
				ue.setFullName(myBundle.getString("User.Account.AFP.Full.Name"));
				ue.setHidden(true);
				ue.setEmail("");
				ue.setContactInfo("");
				ue.setAdminFlag(true);
				userDAO.updateUser(ue);
			}
		} catch (OrmException e) {
			ormService.handleOrmException(e);
			throw new ApplicationException("Error 235: Unable to initialize.", myBundle.getString("User.Account.Error"), e);
		}
	}
	
	private static final int LOG_IN = 1;
	private static final int LOG_OUT = 2;
	private static final int EDIT_PATIENT = 3;
	private static final int EDIT_DICOM_TAGS = 4;
	private static final int DICOM_SEND = 5;
	private static final int ACQUIRE_IMAGE = 6;
	private static final String LOG_FOLDER = "Log Files/";

	/**
	 * This class records the information about the changes made to the program and records that information into both
	 * a log file and into the HIPPA database.
	 *   
	 * @param changeType - the general type of change
	 * @param description - the specific description of the change
	 */
	@Override
	public void recordChange(String description, String changeType){
		
		// if no current user we shouldn't be recording anything
		if(currentLoggedInUser != null){
	
			File logFolder = new File(LOG_FOLDER);
		
			if(!logFolder.exists()){
				logFolder.mkdir();
			}
	
			String currentPatient = "";
			DateFormat logFileDateFormat = DateFormat.getDateInstance(DateFormat.FULL);
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
			String fileName;
			File myFile;
			
			fileName = LOG_FOLDER+"/User Log "+logFileDateFormat.format(new Date())+".txt";
			myFile = new File(fileName);
			// create a new log file
			if(!myFile.exists()){
				try {
					myFile.createNewFile();
				} catch (IOException e) {
					bug.logMessage(this, e.getMessage());
				}
			}
			
			BufferedWriter out = null;
			
			// add a line to the logfile
			try  
			{
				out = new BufferedWriter(new FileWriter(myFile,true));
				// get the patient name
				PatientEntity patient = patientService.getCurrentPatient();
				if(patient != null){
					currentPatient = patient.getPatientFirstName()+" "+ patient.getPatientLastName();
				}
				// create the logfile Name.  Format when completed will be:
				//Date: USER: PatientName: StatusMessage: 
				out.write(df.format(new Date())+": "+"User - "+currentLoggedInUser.getUsername()+": "+"Patient - "
								+currentPatient+": "+"Status - "+description);
				out.newLine();
			}  
			catch (IOException e)  
			{  
				e.printStackTrace();  
			}  
			catch (ApplicationException e) {
				bug.logMessage(this, e.getMessage());
			}
			finally                       
			{ 
				try                           
				{
					if (out != null) {
						out.close();
					}
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			
			// write the line to the HIPPA database
			try {
				HippaEntity he = hippaDAO.createHippa();
				he.setUserName(currentLoggedInUser.getUsername());
				he.setPatientName(currentPatient);
				he.setType(changeType);
				he.setDescription(description);
				hippaDAO.updateHippa(he);
			} catch (ApplicationException e) {
				bug.logMessage(this, e.getMessage());
			}
			catch (OrmException e) {
				bug.logMessage(this, e.getMessage());
			}
			
		}	
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.user.UserService#isAFPLoggedIn()
	 */
	@Override
	public boolean isAFPLoggedIn() {
		if(currentLoggedInUser != null && currentLoggedInUser.getUsername().equals(AFP_TECHSUPPORT_USERNAME)){
			return true;
		}
		return false;
	}
}
