package com.renreria.lisa.modules.database;

import com.renreria.lisa.core.ApplicationException;

/**
 * This listener is used to tell the application when the database that is
 * required by the connection factory is online and ready for access.
 */
public interface DatabaseListener extends java.util.EventListener {
	/**
	 * This event is fired when the primary database has come online and is
	 * ready for use.
	 */
	public void databaseOnlineEvent() throws ApplicationException;
}
