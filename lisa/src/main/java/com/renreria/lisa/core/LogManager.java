/*
 * Writes the application's log to a file. Each constructor binds the logger for the fixed name,
 * then attaches a FileHandler opened on the working directory plus the log file name. The severe,
 * warning and info methods all feed that logger. Every field is static, so all instances share one
 * file name, directory and logger.
 */
package com.renreria.lisa.core;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogManager {

	private static String componentErrorMessage = "Unable to initialize a necessary component for the application.  If the problem perisits you may need to try re-installing the application.";
	private static String logfilename = "lisa.log";
	/**
	 * Directory prefix for the log file. setup fills it only while it is null, so a value set once
	 * stays for later instances.
	 */
	private static String cwd;
	private static String name = "com.renreria.lisa";
	/**
	 * Each new instance reassigns this to the same named logger and adds one more file handler to
	 * it.
	 */
	private static Logger logger = null;
	
	public LogManager() throws LogManagerException {
		logger = Logger.getLogger(name);
		setup();
	}
	
	public LogManager(String logfilename) throws LogManagerException {
		logger = Logger.getLogger(name);
		this.logfilename = logfilename;
		setup();
	}
	
	public LogManager(String logfilename, String cwd) throws LogManagerException {
		logger = Logger.getLogger(name);
		this.logfilename = logfilename;
		this.cwd = cwd;
		setup();
	}
	
	public LogManager(String logfilename, Formatter formatter) throws LogManagerException {
		logger = Logger.getLogger(name);
		this.logfilename = logfilename;
		// Unlike setup, this always overwrites the directory with the one from Application and
		// logs no startup message.
		cwd = Application.getInstance().getCurrentWorkingDirectoryAsString();

		try {
			// The directory and file name are joined with no separator, so the directory string
			// must end with one for the file to land inside it.
			FileHandler fh = new FileHandler(cwd+this.logfilename);
			fh.setFormatter(formatter);
			logger.addHandler(fh);
		} catch (SecurityException e) {
			throw new LogManagerException("A SecurityException has been thrown in Application.initLogManager", componentErrorMessage, e);
		} catch (IOException e) {
			throw new LogManagerException("An IOException has been thrown in Application.initLogManager", componentErrorMessage, e);
		}

		logger.setLevel(Level.ALL);
	}

	
	/**
	 * Needs logger to be assigned first. A SecurityException or IOException from opening the file
	 * is wrapped in a LogManagerException that carries the user-facing message.
	 */
	private void setup() throws LogManagerException {
		if (cwd == null) {
			cwd = Application.getInstance().getCurrentWorkingDirectoryAsString();
		}

		try {
			FileHandler fh = new FileHandler(cwd+logfilename);
			fh.setFormatter(new OurLogFormatter());
			logger.addHandler(fh);
		} catch (SecurityException e) {
			throw new LogManagerException("A SecurityException has been thrown in Application.initLogManager", componentErrorMessage, e);
		} catch (IOException e) {
			throw new LogManagerException("An IOException has been thrown in Application.initLogManager", componentErrorMessage, e);
		}

		logger.setLevel(Level.ALL);
		
		
		logger.info("LogManager is alive.");
	}
	
	
	
	
	public void severe(String message, Throwable exception) {
		logger.log(Level.SEVERE, message, exception);
		// The formatter below prints only the record message, never its attached throwable, so
		// each frame is written as its own record. exception must be non-null or this line throws
		// a NullPointerException.
		for (StackTraceElement ste : exception.getStackTrace()) {
			logger.log(Level.SEVERE, ste.toString());
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		exception.printStackTrace(pw);
		pw.flush();
		sw.flush();
		// Also records the full trace, causes included, as a single INFO message.
		logger.info("Stack trace follows: " + sw.toString());
	}
	
	public void warning(String message, Throwable exception) {
		// The formatter drops the attached throwable, so the trace only reaches the file through
		// the INFO line below.
		logger.log(Level.WARNING, message, exception);
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		exception.printStackTrace(pw);
		pw.flush();
		sw.flush();
		logger.info("Stack trace follows: " + sw.toString());
	}
	
	public void info(String message) {
		logger.info(message);
	}
	
	
	
	/**
	 * Renders each record as one line ending in CRLF, for example INFO:LogManager is
	 * alive.:<seq>:Mil <millis>:ThreadId: <id>. It uses the raw message, so log parameters are not
	 * substituted.
	 */
	private class OurLogFormatter extends Formatter {

		@Override
		public String format(LogRecord record) {
			StringBuffer sb = new StringBuffer();
			sb.append(record.getLevel().toString());
			sb.append(":");
			sb.append(record.getMessage());
			sb.append(":");
			sb.append(record.getSequenceNumber());
			sb.append(":Mil ");
			sb.append(record.getMillis());
			sb.append(":ThreadId: ");
			sb.append(record.getThreadID());
			sb.append("\r\n");
			
			return sb.toString();
		}
		
	}
}
