package com.renreria.lisa.modules.gui.lookfeel;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * This module is responsible for setting the look and feel for LiSA. By default
 * LiSA will remember the last selected look and feel and apply this to the
 * application. The first time that it runs, it will apply the system look and
 * feel for the host operating system at the time.
 */
public class LookFeel extends Module
{
	/**
	 * Key in the module properties that, when present, tells us not to change
	 * the look and feel.
	 */
	private static String LFDISABLEKEY = "lookfeel.disable";

	/**
	 * Key in the module properties naming a look and feel class to force, if
	 * it is present.
	 */
	private static String FORCELF_CLASS_KEY = "lookfeel.forceto";

	/**
	 * The key for the property used to store the last selected look and feel.
	 */
	private static String SAVEDLF_KEY = "savedlf";

	DebuggerService bug;

	/**
	 * Stays true unless the disable key is present in the module properties.
	 */
	private boolean changeLookAndFeel = true;

	public List<String> moduleDependencies()
	{
		// initialize fetches both of these modules by name.
		return Arrays.asList("properties", "debugger");
	}

	public void initialize(Properties props) throws ApplicationException
	{
		// Get the debugger mechanism
		bug = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");

		bug.logMessage(this, "Look and Feel Initializing module is initializing...");

		bug.logMessage(this, "Looking for an entry in the module properties that tells us to ignore L&F...");
		// Only the key's presence is checked, so any value, even an empty one, turns the look and
		// feel change off.
		if (props.getProperty(LFDISABLEKEY) != null)
		{
			changeLookAndFeel = false;
			bug.logMessage(this, "Found an entry that tells us to not change the look and feel.");
		}

		if (changeLookAndFeel)
		{
			bug.logMessage(this, "Changing the Look and Feel for the application...");
			// Check to see if we have been running before and look and feel
			// has been saved. If so then set that look and feel.
			PropertiesService propService = 
				(PropertiesService)Application.getUtilities().getModuleManager().getModule("properties");
			String savedLookAndFeel = propService.getProperty(this, SAVEDLF_KEY);
			if (savedLookAndFeel == null)
			{
				// A saved look and feel was not found. Use the system
				// look and feel as the default when running for the very
				// first time.
				bug.logMessage(this, "Did not find a stored look and feel, getting the system look and feel.");
				savedLookAndFeel = UIManager.getSystemLookAndFeelClassName();
			}

			// Check if the module config explicitly forces an L&F
			if (props.containsKey(FORCELF_CLASS_KEY))
			{
				// The forced class overrides both the saved value and the system default, and it
				// is then stored below as the saved value.
				bug.logMessage(this, "Found a forceto directive in the module config file.");
				savedLookAndFeel = props.getProperty(FORCELF_CLASS_KEY);
			}

			// We have the look and feel, apply it
			bug.logMessage(this, "Setting the look and feel to: " + savedLookAndFeel);
			try
			{
				setLookAndFeel(savedLookAndFeel);
			}
			catch (Exception ex)
			{
				// Any failure here, such as an unknown or unsupported class, ends initialization,
				// so the store step below does not run.
				throw new ApplicationException("Error 103: Error setting the look and feel.", "", ex);
			}

			// Store the look and feel for next time
			bug.logMessage(this, "Storing the look and feel for next time.");
			// Runs only after a successful set, so a class that failed to apply is never
			// remembered.
			propService.setProperty(this, SAVEDLF_KEY, savedLookAndFeel);
		}

		bug.logMessage(this, "Done with initialization.");
	}

	public void destroy() throws ApplicationException
	{
		// nothing to do here
	}

	/**
	 * Actually do the work to set the look and feel for the application.
	 * 
	 * @param lf
	 *            The look and feel that is to be set.
	 */
	private void setLookAndFeel(String lf) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException,
			UnsupportedLookAndFeelException, ApplicationException
	{
		// Set the look and feel
		UIManager.setLookAndFeel(lf);

		// Get the Main Frame so that we can set the L&F.
		bug.logMessage(this, "Updating the look and feel for the main frame...");
		final JFrame jf = Application.getJFrame();
		// This static default applies to frames created after the call. The main frame already
		// exists, so the steps below refresh it instead.
		JFrame.setDefaultLookAndFeelDecorated(true);
		jf.getRootPane();
		// Without this, components already in the frame keep the delegates of the previous look
		// and feel.
		SwingUtilities.updateComponentTreeUI(jf);
		jf.validate();
	}

	/**
	 * Give a priority of -20 so we run early.
	 */
	public int getPriority()
	{
		return -20;
	}

}
