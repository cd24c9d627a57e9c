/*
 * A marker subclass of ApplicationException with no state of its own. Each constructor forwards
 * its message, user message and cause to the superclass constructor.
 */
package com.renreria.lisa.core;

public class ApplicationShutdownException extends ApplicationException {

	public ApplicationShutdownException() {
	}

	public ApplicationShutdownException(String msg) {
		super(msg);
	}

	public ApplicationShutdownException(String msg, String userMsg) {
		super(msg, userMsg);
	}

	public ApplicationShutdownException(String msg, String userMsg,
			Throwable orig) {
		super(msg, userMsg, orig);
	}
}
