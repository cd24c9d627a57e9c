/*
 * An ApplicationException subtype whose constructors pass an optional technical message, user
 * message and cause straight to the parent.
 */
package com.renreria.lisa.core;

public class UncaughtApplicationException extends ApplicationException {

	//default constructor
	public UncaughtApplicationException() {
		super();
	}
	
	public UncaughtApplicationException(String message) {
		super(message);
	}
	
	public UncaughtApplicationException(String message, String userMessage) {
		super(message, userMessage);
	}
	
	public UncaughtApplicationException(String message, String userMessage, Throwable cause) {
		super(message, userMessage, cause);
	}
	
	
}
