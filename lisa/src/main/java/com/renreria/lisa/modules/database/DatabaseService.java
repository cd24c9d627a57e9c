package com.renreria.lisa.modules.database;

import com.renreria.lisa.core.ApplicationException;

/**
 * This is the external interface for the Database module.
 *  This implements a connection factory for the primary database.
 */
public interface DatabaseService {

	/** Set the primary database system.  This method can only be called as long
	 * as the database system is uninitialized */
	public void setPrimaryDatabaseSystem(DatabaseSystem primaryDatabaseSystem) throws com.renreria.lisa.core.ApplicationException;

	/** Gets primary database system class.  Returns null if the application is uninitialized. */
	public DatabaseSystem getPrimaryDatabaseSystem() throws com.renreria.lisa.core.ApplicationException;

	/** Returns true if this process is running the server for the primary database */
	public boolean isPrimaryDatabaseServer();

	/** Sets the flag that tells the connection factory if the primary database needs to be started locally */
	public void setPrimaryDatabaseServer(boolean isServer);

	/** Returns the primary database host or null if the database is unconfigured. */
	public String getPrimaryDatabaseAddress();

	/** Sets the address of the server for the primary database */
	public void setPrimaryDatabaseAddress(String address);

	/** Returns the primary database port or null if the database is unconfigured. */
	public String getPrimaryDatabasePort();

	/** Sets the port of the server for the primary database */
	public void setPrimaryDatabasePort(String port);

	/** Returns the primary database username for JDBC to log onto or null if the database is unconfigured. */
	public String getPrimaryDatabaseUsername();

	/** Sets the username of the server for the primary database */
	public void setPrimaryDatabaseUsername(String username);

	/** Returns the primary database password for JDBC to log onto or null if the database is unconfigured. */
	public String getPrimaryDatabasePassword();

	/** Sets the password of the server for the primary database */
	public void setPrimaryDatabasePassword(String password);

	/** Returns the name of the conferencing system's primary database name. */
	public String getPrimaryDatabaseName();

	/** Adds a DatabaseListener to listen for DatabaseEvents. */
	public void addDatabaseListener(DatabaseListener l);

	/** Removes a DatabaseListener from the DatabaseListener list. */
	public void removeDatabaseListener(DatabaseListener l);

	/** Returns a unique identifier.  This can be up to a 47-bit number.
	 *  It will always be presented in a <code>Long</code> object.
	 */
	public Long getUID() throws ApplicationException;
}
