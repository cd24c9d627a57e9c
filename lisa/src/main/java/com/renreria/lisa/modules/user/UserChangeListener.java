package com.renreria.lisa.modules.user;

import com.renreria.lisa.core.ApplicationException;

import java.util.EventListener;

/**
 * Listen for events that occur in the User Module.
 *
 */
public interface UserChangeListener extends EventListener {

	/**
	 * Called after a user has been successfully logged in.
	 * @param userName
	 * @throws ApplicationException
	 */
	public void userLoginEvent(String userName) throws ApplicationException;

	/**
	 * Called to detect if the listener is okay with the current user being logged out.  If true is
	 * returned then it is okay to log the user out.  If false is returned then it is not okay to log
	 * the user out right now and the logout action needs to be canceled.
	 * @param userName - The name of the user that is about to logged out.
	 * @return - boolean
	 * @throws ApplicationException
	 */
	public boolean okayToLogout(String userName) throws ApplicationException;

	/**
	 * Called after a user as been successfully logged out.
	 * @param userName
	 * @throws ApplicationException
	 */
	public void userLogoutEvent(String userName) throws ApplicationException;
}
