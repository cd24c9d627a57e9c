package com.renreria.lisa.core;

import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;

public class Bootstrapper {
	/**
	 * Built with the no-argument constructor, so its thread is not a daemon.
	 */
	private static Timer timer = new Timer();  // Class Variable
	/**
	 * Default entry point for the Java Application.
	 * <p>
	 * 
	 * @param args the command line arguments.
	 */
	public static void main(String[] args) {
		// Startup goes on even if the port is taken; the check repeats one second later and only
		// then shows the message.
		if (AppInstanceLocator.isAnotherInstanceCurrentlyRunning()) {
			// Start a timed class to check and see if another instance is still running after a second.
			TimerTask task = new TimerTask() {
	            public void run() {
	            	if (AppInstanceLocator.isAnotherInstanceCurrentlyRunning()) {
	            		JOptionPane.showMessageDialog(null, "<html>The software is already running. Click OK to close.</html>"
	            				, "The software is already running."
	    						, JOptionPane.ERROR_MESSAGE);
	            		// shutdown hides the window and stops the modules but does not exit the
	            		// process.
	            		Application.getInstance().shutdown();
	            		System.exit(1);
	            	} else {
	        			return;
	        		}
	            }
	        };
			timer.schedule(task, 1000);
		}
		

		// set the exception manager on the Default Exception Handler
		ApplicationDefaultExceptionHandler defaultExceptionHandler = ApplicationDefaultExceptionHandler.getInstance();
		Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);

		// create the Application
		Application theApplication = Application.getInstance();
		// getExceptionManager creates the manager, so the handler has one before startup begins.
		defaultExceptionHandler.setExceptionManager(theApplication.getExceptionManager());

		try {
			// startup the application
			defaultExceptionHandler.setLogger(theApplication.initLogManager());
			theApplication.setCommandLineArgs(args);
			theApplication.startup();
			theApplication.go();
		} catch (ApplicationException ae) {
			if (theApplication.getLogManager() != null) {
				theApplication.getLogManager().severe("An ApplicationException has been thrown.", ae);
			} else {
				System.err.println("An ApplicationException has been thrown." + ae.getMessage());
			}
			theApplication.getExceptionManager().processApplicationException(ae);
			theApplication.shutdown();
			System.exit(1);
		}
	}
}
