/*
 * Reports a failure to set up file logging, passing a technical message, a user message and an
 * optional cause to ApplicationException.
 */
package com.renreria.lisa.core;

public class LogManagerException extends ApplicationException {

	public LogManagerException() {
		super();
	}

	public LogManagerException(String message) {
		super(message);
	}

	public LogManagerException(String message, String userMessage) {
		super(message, userMessage);
	}

	public LogManagerException(String message, String userMessage,
			Throwable cause) {
		super(message, userMessage, cause);
	}

	
	
}
