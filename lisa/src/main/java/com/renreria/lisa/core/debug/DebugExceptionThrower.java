package com.renreria.lisa.core.debug;

import com.renreria.lisa.core.ApplicationException;

public class DebugExceptionThrower {

	/**
	 * Both methods always throw and never return normally.
	 */
	public static void ThrowRuntimeException() {
		RuntimeException rtx = new RuntimeException("ExceptionThrower - RuntimeException");
		throw rtx;
	}
	
	public static void ThrowApplicationException() throws ApplicationException {
		ApplicationException ax = new ApplicationException("ExceptionThrower - ApplicationException");
		throw ax;
	}
}
