/*
 * ApplicationException is a checked exception that carries, besides its message, a separate user
 * message, which ExceptionManager shows in its dialog. The user message is empty by default.
 */
package com.renreria.lisa.core;

public class ApplicationException extends Exception {

	private String userMessage = "";

	public ApplicationException() {
	}

	public ApplicationException(String msg) {
		super(msg);
	}

	public ApplicationException(String msg, String userMsg) {
		super(msg);
		userMessage = userMsg;
	}

	/**
	 * Takes its user message from the wrapped ApplicationException.
	 */
	public ApplicationException(String msg, ApplicationException orig) {
		super(msg, orig);
		userMessage = orig.getUserMessage();
	}

	public ApplicationException(String msg, String userMsg, Throwable orig) {
		super(msg, orig);
		userMessage = userMsg;
	}

	public String getUserMessage() {
		return (userMessage);
	}
}
