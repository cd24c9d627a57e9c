package com.renreria.lisa.modules.user;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.data.user.UserEntity;
import com.renreria.lisa.modules.database.orm.OrmException;

import java.util.List;

/**
 * APIs for accessing the user module.
 *
 */
public interface UserService {

	/**
	 * Returns true or false based on if there is a user logged into the application.
	 * @return - boolean
	 */
	boolean isUserLoggedIn();

	/**
	 * Returns null if no user is logged in.  Otherwise it returns the user currently
	 * logged into the application.
	 * @return - UserEntity
	 * @throws ApplicationException
	 */
	UserEntity getCurrentUser() throws ApplicationException;
	
	/**
	 * Returns null if no user is logged in.  Otherwise it returns the username of the user currently
	 * logged into the application.
	 * @return - String
	 * @throws ApplicationException
	 */
	String getCurrentUsername() throws ApplicationException;

	/**
	 * Returns true if the current logged in user has Admin rights.
	 * @return - boolean
	 */
	boolean isAdminLoggedIn();
	
	/**
	 * Checks to see if the tech support user is logged in
	 * @return
	 */
	boolean isAFPLoggedIn();
	
	/**
	 * Only available to logged in users.  If no user is logged in an exception will be thrown.
	 * @throws ApplicationException
	 */
	boolean logoutCurrentUser() throws ApplicationException;
	
	/**
	 * Login the passed in user, if the current user is already logged in this user will be
	 * logged out first.
	 * @param username - The username of the user to login as.
	 * @param password - The password of the user attempting log in.  Can be null if passwordDisable
	 * is set to true.
	 * @throws ApplicationException
	 * @throws OrmException
	 */
	boolean loginNewUser(String username, String password) throws ApplicationException, OrmException;
	
	/**
	 * Defini the ititial admin account username that is always created when the orm database is created for
	 * the first time.  If this account is deleted, it will be re-added by the system.
	 * @return - String
	 */
	String getAdminUserName();

	/**
	 * Checks whether the password matches the one of the given user, or passwords are disabled.
	 * @param username - The username of the user to check.
	 * @param password - The password to check.  Can be null if passwordDisable
	 * is set to true.
	 * @throws ApplicationException
	 * @throws OrmException
	 */
	boolean checkUserPass(String username, String password) throws ApplicationException, OrmException;
	
	/**
	 * 
	 * @param passwordDisabled
	 */
	void setPasswordDisabled(boolean passwordDisabled);
	
	/**
	 * 
	 * @return - boolean
	 */
	boolean isPasswordDisabled();
	
	/**
	 * 
	 * @return - List<String>
	 */
	List<String> getUserList() throws ApplicationException, OrmException;

	/**
	 * Retrieves the user information for the user account being requested.  If not user
	 * exists with the requested username a value of null is returned.
	 * @param username
	 * @return - UserEntity
	 * @throws ApplicationException
	 * @throws OrmException
	 */
	UserEntity getUser(String username) throws ApplicationException, OrmException;
	
	/**
	 * Registers a listener with the module that will be notified each time one of the user events occurs.
	 * @param ucl - the UserChangeListner object that will be notified.
	 */
	void addUserChangeListener(UserChangeListener ucl);

	/**
	 * Removes a listener from the module.
	 * @param ucl - the object to removed from the listener list.
	 */
	void removeUserChangeListener(UserChangeListener ucl);

	/**
	 * This class records the information about the changes made to the program and records that information into both
	 * a log file and into the HIPPA database.
	 * @param description - the specific description of the change
	 * @param type - the general type of change
	 */
	void recordChange(String description, String type);
}
