/*
 * Adds no state to ApplicationException and only forwards its arguments. It is still a checked
 * exception, because ApplicationException extends Exception.
 */
package com.renreria.lisa.core;

public class ApplicationRuntimeException extends ApplicationException {

	public ApplicationRuntimeException() {
	}

	public ApplicationRuntimeException(String msg) {
		super(msg);
	}

	public ApplicationRuntimeException(String msg, String userMsg) {
		super(msg, userMsg);
	}

	public ApplicationRuntimeException(String msg, String userMsg, Throwable orig) {
		super(msg, userMsg, orig);
	}
}
