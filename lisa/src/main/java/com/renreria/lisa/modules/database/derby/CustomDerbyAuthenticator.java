package com.renreria.lisa.modules.database.derby;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.sql.SQLException;
import java.util.Properties;

import org.apache.derby.authentication.UserAuthenticator;

// This class is used by the Derby server module.
// It is plugged in as the Derby authentication provider through a system property.
// The valid credentials are kept statically here, because Derby creates its own instance of this class.
public class CustomDerbyAuthenticator implements UserAuthenticator
{
	DebuggerService bug;
	
	// Look up the debugger service - if it is not available this stays null.
	public CustomDerbyAuthenticator()
	{
		try {
			bug = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
		}
		catch(Exception e) 
		{
			// No operation
		}
	}
	
	// These are the values that are allowed to be logged into the derby connection.
	// Since they are stored in memory we don't have to look them up in the database.
	private static String validUser;
	private static String validPass;
	private static String validDatabase;
	
	// Sets the credentials that are accepted by authenticateUser().
	public static void setValidData(String user, String password, String database)
	{
		CustomDerbyAuthenticator.validUser = user;
		CustomDerbyAuthenticator.validPass = password;
		CustomDerbyAuthenticator.validDatabase = database;
	}
	
	// Called by Derby to check the credentials of a connection request.
	// It returns true if they are okay.
	@Override
	public boolean authenticateUser(java.lang.String user, 
	        java.lang.String password,
	        java.lang.String databaseName,
	        java.util.Properties userAttributes) throws java.sql.SQLException {
		// Log the request to the debugger service if it is available.
		if (bug != null)
		{
			bug.logMessage(this, "Derby authentication request.  User: " + user + ", for: " + databaseName);
		}
		// Just these two are verified.
		if (user != null && password != null) {
			if (user.equals(validUser) && password.equals(validPass))
			{
	            return true;
	        }
			else 
			{
	            return false;
	        }
	    } 
	    else 
	    {
	        return false;  
        }
	}
}
