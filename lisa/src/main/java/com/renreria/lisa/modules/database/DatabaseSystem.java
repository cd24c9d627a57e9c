package com.renreria.lisa.modules.database;

import com.renreria.lisa.core.ApplicationException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This interface is the basis of all supported connectivity methods between
 * the Java VM and the back-end database.  Implementations can be non-JDBC
 * connection methods and includes the APIs to start built in servers when
 * necessary.
 */
public interface DatabaseSystem {

	/** Creates and starts an atomic "start" server action.  Executing this
	 *  starts the database server. */
	public void startServer () throws ApplicationException;

	/** Creates and starts an atomic "shutdown" server action.  Executing this
	 *  stops all running database servers. */
	public void stopServer () throws ApplicationException;

	/** Returns true if the chosen database server is a built-in database that
	 * lisa is managing. */
	public boolean isServerBuiltIn () throws ApplicationException;

	/** Returns the localized label for this database system */
	public String getLocalizedLabel () throws ApplicationException;

	/** Returns the port that is used to connect to the db server.  Used by the
	 *  connection factory. */
	public int getServerPort () throws ApplicationException;

	/** Sets the port that is used to connect to the db server.  Used by the
	 *  connection factory. */
	public void setServerPort (int port) throws ApplicationException;

	/** Is the primary database initialized and ready for connections? */
	public boolean isPrimaryDatabaseInitializedAndReady() throws ApplicationException;

	/** Gets the user message that describes the state */
	public String getUserMessage();

	/** Gets the authorized user to connect to the database. */
	public String getAuthorizedUser();

	/** Sets the authorized user to connect to the database.  Used by the
	 *  connection factory. */
	public void setAuthorizedUser( String user );

	/** Gets the authorized password to connect to the database. */
	public String getAuthorizedPassword ();

	/** Sets the authorized password to connect to the database.  Used by the
	 *  connection factory. */
	public void setAuthorizedPassword( String password );

	/** Used by the server as a connection factory. Get a connection */
	public Connection connectionFactory() throws ApplicationException, SQLException;

	/** Used to connect to the server.  This is a standard JDBC URL.  Used by the
	 *  connection factory. */
	public String getConnectionURL() throws ApplicationException;
}
