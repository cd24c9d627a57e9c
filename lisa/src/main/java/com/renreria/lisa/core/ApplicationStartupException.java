/*
 * A marker subclass of ApplicationException for startup failures. Its constructors pass the
 * message, user message and cause on to the superclass.
 */
package com.renreria.lisa.core;

public class ApplicationStartupException extends ApplicationException {

	public ApplicationStartupException() {
	}

	public ApplicationStartupException(String msg) {
		super(msg);
	}

	public ApplicationStartupException(String msg, String userMsg) {
		super(msg, userMsg);
	}

	public ApplicationStartupException(String msg, String userMsg, Throwable orig) {
		super(msg, userMsg, orig);
	}

}
