/*
 * Application is a lazily created singleton JFrame that runs the program's lifecycle.
 * initLogManager() must run before startup(), because startup() logs without a null check; go()
 * follows. startup() shows a splash frame and starts the ModuleManager, go() runs the modules and
 * disposes of the splash, and shutdown() stops the modules and hides the window. The class is also
 * its own shutdown listener: closing the window or requesting shutdown asks the user to confirm,
 * then calls shutdown() and exits. The exception, module and log managers are static, so every
 * instance shares them.
 */
package com.renreria.lisa.core;

import com.renreria.lisa.core.modulemanager.ModuleManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;

/**
 * Singleton for the core application.
 */
public class Application extends JFrame implements ApplicationUtility,
		ApplicationShutdownListener {

	/**
	 * Set only by getInstance() or getUtilities(). A direct call to the public constructor does
	 * not set it, so getJFrame() returns null until one of those two has run.
	 */
	private static Application theInstance = null;

	/**
	 * This sets the mode for the splash screen.
	 */
	private static int SOFTWARE_MODE = 0; // AVS||VAV||Imageworks
	
	/**
	 * Checks for Exceptions from instances
	 */
	private static ExceptionManager exceptionManager = null;
	
	/**
	 * Initializes the Module Management
	 */
	private static ModuleManager moduleManager;
	
	/**
	 * The logging system, created by initLogManager().
	 */
	private static LogManager logManager = null;
	
	/**
	 * The splash frame. It is non-null only from the first startup() until go(), and
	 * updateProgressBar() checks for that window.
	 */
	private ApplicationLogoFrame logoFrame = null;
	private boolean pauseAfterStartup = false;
	private boolean pauseAfterShutdown = false;
	/**
	 * Makes the body of startup() run once. It also lets shutdown() skip module shutdown when the
	 * application never started.
	 */
	private boolean isStarted = false;
	/**
	 * Set by shutdown(). Once it is set, startup() and go() leave the ModuleManager alone.
	 */
	private boolean isClosing = false;
	private ShutdownManager shutdownManager = null;
	/**
	 * Stores the caller's array itself, so later changes to that array are visible here.
	 */
	private String[] refToCommandLineArgs = null;

	/**
	 * Get the shared Instance of the Application.
	 */
	public static Application getInstance() {
		if (theInstance == null) {
			theInstance = new Application();
		}
		return theInstance;
	}

	/**
	 * Creates the instance in the same lazy way as getInstance(), but exposes it only through the
	 * ApplicationUtility interface.
	 */
	public static ApplicationUtility getUtilities() {
		if (theInstance == null) {
			theInstance = new Application();
		}
		return theInstance;
	}

	/**
	 * Never creates the instance and can return null. The JOptionPane calls that use it as a
	 * parent accept null.
	 */
	public static JFrame getJFrame() {
		return theInstance;
	}

	/**
	 * Create a new instance of the application.
	 */
	public Application() {
		super();

		// The getter creates the ShutdownManager here, so requestApplicationShutdown() can use the
		// field directly without a null check.
		getShutdownManager().registerApplicationShutdownListener(this);
		// Because of DO_NOTHING_ON_CLOSE, the window's close button only starts the confirmed
		// shutdown path and never disposes of the frame directly.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				appWindowClosing(e);
			}
		});
		setTitle("ViewAll Imaging");
		// Don't close until the shutdown shuts us down.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}

	public void startup() throws ApplicationException {
		logManager.info("Application is starting up.");
		// A repeated call skips this block and only resets the tooltip delays and the cursor.
		if (!isStarted) {
			isStarted = true;
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			logoFrame = new ApplicationLogoFrame();

			// SOFTWARE_MODE starts at 0, so case 0 runs unless it is changed. Each frame is a
			// little taller than its label: 526 against 512, 356 against 345, 590 against 576.
			switch (SOFTWARE_MODE) {
			case 0:
				ImageIcon avssplash = new ImageIcon(
						getClass()
								.getResource(
										"EVAsoft splash screen.gif"));
				logoFrame.logoLabel.setIcon(avssplash);
				logoFrame.logoLabel.setSize(768, 512);
				logoFrame.setSize(768, 526);
				break;

			case 1:
				ImageIcon vavsplash = new ImageIcon(
						getClass().getResource("VAV Logo.png"));
				logoFrame.logoLabel.setIcon(vavsplash);
				logoFrame.logoLabel.setSize(601,  345);
				logoFrame.setSize(601, 356);
				break;

			case 2:
				ImageIcon iwsplash = new ImageIcon(getClass().getResource(
						"ImageWorksLargeLogo.png"));
				logoFrame.logoLabel.setIcon(iwsplash);
				logoFrame.logoLabel.setSize(720, 576);
				logoFrame.setSize(720, 590);
				break;

			default:
				ImageIcon defaultsplash = new ImageIcon(getClass()
						.getResource("ImageWorksLargeLogo.png"));
				logoFrame.logoLabel.setIcon(defaultsplash);
				logoFrame.logoLabel.setSize(720, 576);
				logoFrame.setSize(720, 590);
				break;
			}
			// The splash is shown before the ModuleManager starts, so it is on screen while the
			// modules load.
			logoFrame.setVisible(true);
			logoFrame.validate();
			logoFrame.repaint();

			// Skips module startup if shutdown() has already set isClosing.
			if (!isClosing) {
				moduleManager = new ModuleManager();
				moduleManager.startup();
			}
			System.gc();
			// Waits 1000 ms when setStatusPauseAfterStartup(true) was called.
			if (pauseAfterStartup) {
				try {
					Thread.sleep(1000);
				} catch (Exception ignoreException) {
				}
			}
		}
		// Tooltips appear after 10 ms and stay for 10000 ms. These values are applied on every
		// call to startup().
		ToolTipManager.sharedInstance().setInitialDelay(10);
		ToolTipManager.sharedInstance().setDismissDelay(10000);
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	/**
	 * The modules run only after a startup that has not been followed by shutdown. The splash is
	 * disposed of in every case.
	 */
	public void go() throws ApplicationException {
		if (isStarted && !isClosing) {
			moduleManager.go();
		}
		if (logoFrame != null) {
			logoFrame.setVisible(false);
			logoFrame.dispose();
			logoFrame = null;
		}
	}

	/**
	 * Hides the window but never exits, so callers follow it with System.exit().
	 */
	public void shutdown() {
		if (logManager != null) {
			logManager.info("Application is shutting down.");
		}
		if (isStarted) {
			isClosing = true;
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			if (moduleManager != null) {
				try {
					// A failure during module shutdown is reported through the exception manager,
					// and the window is still hidden.
					moduleManager.shutdown();
				} catch (ApplicationException ae1) {
					exceptionManager.processApplicationException(ae1);
				}
			}
			// Waits 3000 ms when setStatusPauseAfterShutdown(true) was called.
			if (pauseAfterShutdown) {
				try {
					Thread.sleep(3000);
				} catch (Exception ignoreException) {
				}
			}
		}
		this.setVisible(false);
	}

	public ExceptionManager getExceptionManager() {
		if (exceptionManager == null) {
			exceptionManager = new ExceptionManager();
		}
		return exceptionManager;
	}

	public ModuleManager getModuleManager() {
		return (moduleManager);
	}

	/**
	 * @return <code>logManager</code>
	 * @throws LogManagerException
	 */
	public LogManager initLogManager() throws LogManagerException {
		// One LogManager is created and kept in a static field, so later calls return the same
		// object.
		if (logManager == null) {
			logManager = new LogManager();
		}
		return logManager;
	}

	public LogManager getLogManager() {
		return (logManager);
	}

	// unused stubs
	@Override
	public void openStatusWindow(String statusTitle) {}

	@Override
	public void closeStatusWindow() {}

	@Override
	public void setStatusMessage(String message) {}

	// implements ApplicationUtility interface.
	@Override
	public void setStatusPauseAfterStartup(boolean pause) {
		pauseAfterStartup = pause;
	}

	@Override
	public void setStatusPauseAfterShutdown(boolean pause) {
		pauseAfterShutdown = pause;
	}

	@Override
	public File getCurrentWorkingDirectoryAsFile() {
		return new File(System.getProperty("user.dir"));
	}

	@Override
	public String getCurrentWorkingDirectoryAsString() {
		// Adds a trailing separator when there is none. For example, "/opt/app" becomes
		// "/opt/app/" when file.separator is "/". A path that already ends in a slash, a backslash
		// or the separator is returned as it is.
		String currentDir = System.getProperty("user.dir");
		String fileSeparator = System.getProperty("file.separator", "\\");
		if (!currentDir.endsWith("\\") && !currentDir.endsWith("/")
				&& !currentDir.endsWith(fileSeparator))
			currentDir += fileSeparator;
		return currentDir;
	}

	public boolean isIsStarted() {
		return isStarted;
	}

	@Override
	public ShutdownManager getShutdownManager() {
		if (shutdownManager == null) {
			shutdownManager = new ShutdownManager();
		}
		return shutdownManager;
	}

	@Override
	public int processShutdownRequest() {
		// Returns 0 only for Yes. No, or closing the dialog (CLOSED_OPTION), gives -1.
		int shutdownApproved = 0;
		if (JOptionPane.showConfirmDialog(theInstance,
				"Are you sure you want to quit?", "Shutdown",
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			shutdownApproved = -1;
		}
		return shutdownApproved;
	}

	@Override
	public void requestApplicationShutdown() {
		// Shuts down and exits only when the ShutdownManager returns 0. Otherwise the application
		// keeps running.
		if (shutdownManager.processShutdownRequest() == 0) {
			shutdown();
			System.exit(0);
		}
	}

	/**
	 * The same as requestApplicationShutdown(), but with no confirmation dialog.
	 */
	public void requestApplicationShutdownNoUserDialog() {
		shutdown();
		System.exit(0);
	}

	@Override
	public void requestApplicationShutdown(ApplicationException appException) {
		// Logs the exception, then logs its stack trace as text as well.
		if (logManager != null) {
			logManager.severe("Application shutdown requested.", appException);
			StringWriter sr = new StringWriter();
			PrintWriter pw = new PrintWriter(sr, true);
			appException.printStackTrace(pw);
			pw.flush();
			sr.flush();
			logManager.info("Stack trace follows: " + sr.toString());
		}
		// The user first sees the exception dialog and is then asked to confirm. If they answer
		// No, the application keeps running after the error.
		getExceptionManager().processApplicationException(appException);
		requestApplicationShutdown();
	}

	private void appWindowClosing(WindowEvent e) {
		requestApplicationShutdown();
	}

	public void setCommandLineArgs(String[] aArgs) {
		refToCommandLineArgs = aArgs;
	}
	public String[] getCommandLineArgs()
	{
		return refToCommandLineArgs;
	}

	public void updateProgressBar(int val, int myMax) {
		// Before startup(), or once go() has disposed of the splash, the call is only logged.
		if (logoFrame == null) {
			logManager.info("The Application logo panel has not been defined.");
		} else if (logoFrame.isVisible()) {
			// The maximum is set before the value so the new value is not clamped to the old
			// maximum. For example, with a maximum of 100, the call (150, 200) first raises the
			// maximum to 200 and then keeps 150.
			logoFrame.logoProgressBar.setMaximum(myMax);
			logoFrame.logoProgressBar.setValue(val);
			logoFrame.repaint();
		}
	}
	
	public void changeProgressBarColor() {
		// Replaces the splash bar's initial color: mode 0 gets an HSB color (0.788, 0.7, 0.25),
		// and every other mode gets Color.BLUE.
		switch (SOFTWARE_MODE) {
		case 0:
			logoFrame.logoProgressBar.setForeground(Color.getHSBColor(0.788f, 0.7f, 0.25f));
			break;

		case 1:
			logoFrame.logoProgressBar.setForeground(Color.BLUE);
			break;

		case 2:
			logoFrame.logoProgressBar.setForeground(Color.BLUE);
			break;

		default:
			logoFrame.logoProgressBar.setForeground(Color.BLUE);
			break;
		}	
	}
}
