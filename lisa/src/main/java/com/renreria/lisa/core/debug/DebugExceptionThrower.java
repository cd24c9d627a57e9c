/*
 * Throws exceptions with fixed messages on demand through two static helpers, one raising a
 * RuntimeException and the other an ApplicationException.
 */
package com.renreria.lisa.core.debug;

import com.renreria.lisa.core.ApplicationException;

public class DebugExceptionThrower {

	/**
	 * Both methods always throw and never return normally.
	 */
	public static void ThrowRuntimeException() {
		throw new RuntimeException("ExceptionThrower - RuntimeException");
	}
	
	public static void ThrowApplicationException() throws ApplicationException {
		throw new ApplicationException("ExceptionThrower - ApplicationException");
	}
}
