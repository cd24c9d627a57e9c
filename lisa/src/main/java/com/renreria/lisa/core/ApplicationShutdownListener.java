/*
 * Implemented by classes that can approve or refuse a shutdown. Application's implementation
 * returns 0 to approve and -1 to refuse.
 */
package com.renreria.lisa.core;

public interface ApplicationShutdownListener {
	public int processShutdownRequest() throws ApplicationException;
	
}
