/*
 * Installed as the default uncaught-exception handler, it turns a Throwable into an
 * ApplicationException with a numbered message. It writes a short error file, logs the full stack
 * trace, and passes the exception to the ExceptionManager or shows its own dialog before exiting
 * with status 1. IndexOutOfBoundsException and ImagingException are dropped without any action,
 * and the program continues. The logger and the exception manager are set through setters; when no
 * logger was set, one is fetched from Application.
 */
package com.renreria.lisa.core;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import javax.media.jai.util.ImagingException;
import javax.persistence.PersistenceException;
import javax.swing.JOptionPane;

public class ApplicationDefaultExceptionHandler implements
		Thread.UncaughtExceptionHandler {

	/**
	 * LocalStorage location for error logs, this code will create folder.
	 */
	private static final String ERROR_FOLDER = "Error Files";
	
	/**
	 * A lazily created single instance, returned by getInstance().
	 */
	private static ApplicationDefaultExceptionHandler theInstance = null;

	private LogManager logger = null;
	private ExceptionManager exceptionManager = null;

	public static ApplicationDefaultExceptionHandler getInstance() {
		if (theInstance == null) {
			theInstance = new ApplicationDefaultExceptionHandler();
		}
		return theInstance;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		String msg = "";
		ApplicationException ae = null;
		// The message names the first stack frame, or "unknown location" when the stack trace is
		// empty.
		if (e instanceof NullPointerException) {
			msg = "Error 1: NullPointerException" + " at "
					+ (e.getStackTrace().length > 0 ? e.getStackTrace()[0] : "unknown location");
			ae = new ApplicationException(msg, "Uncaught Exception", e);
		}
		else if (e instanceof PersistenceException) {
			msg = "Error 2: Network Exception - Server Host or Client must be down."; 
			ae = new ApplicationException(msg, "Uncaught Network Error", e);
		} 
		else if (e instanceof IndexOutOfBoundsException) {
			// Returns before recording, logging or exiting, so the failing thread just ends.
			return;
		}
		else if (e instanceof ImagingException) {
			return;
		}
		else {
			// An exception with a non-empty message gets "Error 10" plus that message; otherwise
			// it gets "Error 11".
			if (e.getMessage() != null && e.getMessage().length() > 0) {
				msg = "Error 10: " + e.getMessage() + " at "
						+ e.getStackTrace()[0];
				ae = new ApplicationException(msg, "Uncaught Exception", e);
			} else {
				msg = "Error 11:"
						+ "Uncaught Exceptoin" + " at "
						+ e.getStackTrace()[0];
				ae = new ApplicationException(msg, "Uncaught Exception", e);
			}
		}
		recordError(e);
		if (logger == null) {
			// getUtilities() creates the Application if none exists yet. The log manager can still
			// be null if initLogManager() has not run.
			logger = Application.getUtilities().getLogManager();
		}
		if (logger != null) {
			logger
					.severe("An uncaught Exception has occured.",
							e);
			StringWriter sr = new StringWriter();
			PrintWriter pw = new PrintWriter(sr, true);
			e.printStackTrace(pw);
			pw.flush();
			sr.flush();
			logger.info("Stack trace follows: " + sr.toString());
		} else {
			System.err
					.println("com.renreria.lisa.Application: LogManager is unavailable.\nCaught unhandled exception: "
							+ ae.getMessage());
		}
		e.printStackTrace();
		// With a manager set, the listeners are notified and a dialog is shown, then the
		// Application shuts down. Without one, only a Yes/No dialog is shown.
		if (exceptionManager != null) {
			exceptionManager.processUncaughtException(ae);
			Application.getInstance().shutdown();
		} else {
			if (JOptionPane.showConfirmDialog(Application.getJFrame(),
					"An exception has been encountered.\nShow more details?",
					"Uncaught Exception", JOptionPane.YES_NO_OPTION,
					JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION) {
				JOptionPane.showMessageDialog(Application.getJFrame(), ae
						.getMessage());
			}
		}
		// Every path that did not return early ends the process here.
		System.exit(1);
	}

	public void setLogger(LogManager logger) {
		this.logger = logger;
	}

	/**
	 * 
	 * @return <code>exceptionManager</code>
	 */
	public ExceptionManager getExceptionManager() {
		return exceptionManager;
	}

	/**
	 * 
	 * @param exceptionManager
	 */
	public void setExceptionManager(ExceptionManager exceptionManager) {
		this.exceptionManager = exceptionManager;
	}

	/**
	 * Logs the error to an external file in the error folder.
	 * 
	 * @param e The Exception or error
	 */
	private void recordError(Throwable e) {
		// The folder is relative to the working directory. mkdir() creates only the last level of
		// the path.
		File file = new File(ERROR_FOLDER);
		if (!file.exists())
			file.mkdir();
		try {
			String date = new Date().toString();
			// Replaces colons with spaces so the timestamp can be part of a file name, because
			// Windows forbids colons in file names.
			date = date.replace(':', ' ');
			BufferedWriter writer = new BufferedWriter(new FileWriter(
					ERROR_FOLDER + "/Error Log " + date + ".txt"));
			// The date is followed directly by the exception text with no separator; the message
			// goes on the next line.
			writer.write(date + e.toString());
			writer.newLine();
			if (e.getMessage() != null)
				writer.write(e.getMessage());
			writer.close();
		} catch (IOException x) {
			System.out.println(x.toString());
		}
	}
}
