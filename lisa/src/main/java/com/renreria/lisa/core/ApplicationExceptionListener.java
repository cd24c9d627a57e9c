/*
 * Implemented to receive each exception the ExceptionManager reports, both the ordinary kind and
 * the uncaught kind.
 */
package com.renreria.lisa.core;

public interface ApplicationExceptionListener {
	public void processException(ApplicationException applicationException);

	public void processUncaughtException(UncaughtApplicationException uae);
}
