/*
 * Adds help, support and tool entries to the application menus and carries out each entry's action
 * when it is clicked. initialize looks up its sibling services through the module manager and
 * loads its text bundle. It reads three URLs from the configuration, each with a built-in
 * fallback, and registers four menu items. Three items go under "help": online help and support
 * open a URL through the browser service, and the user's manual first runs findFile to check for
 * an installed PDF reader. The fourth item goes under "tools" and launches an executable from the
 * working directory.
 */
package com.renreria.lisa.modules.help;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.browser.BrowserService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.i18n.I18NService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class HelpModule extends Module {

	/**
	 * Base URLs used only when the configuration lacks the matching key.
	 */
	private static final String DEFAULT_ONLINE_HELP_URL_BASE = "http://www.vendor.example";
	private static final String DEFAULT_ONLINE_UPDATES_URL_BASE = "http://www.vendor.example";
	
	/**
	 * Relative names, so both manuals are resolved against the process working directory when
	 * opened.
	 */
	private static final String VET_USERS_MANUAL = "viewall_usersmanual.pdf";
	private static final String DENTAL_USERS_MANUAL = "EVAsoft Users Manual.pdf";
	
	private static final String FAST_SUPPORT_URL = "http://www.gotoassist.com/ph/SUPPORT_ACCOUNT";
	
	private static final String URL_BASE_KEY = "help.online.baseurl";
	private static final String URL_UPDATES_KEY = "help.online.updates.url";
	private static final String FAST_SUPPORT_KEY = "help.online.support.url";

	private File manual;
	/**
	 * Roots that findFile searches for the reader; the second is searched only when the first
	 * yields nothing.
	 */
	private File acrobatReader = new File("C:/Program Files/Adobe");
	private File acrobatReader64 = new File("C:/Program Files (x86)/Adobe");
	private DebuggerService bug;
	private BrowserService browserService;
	private FormatService formatService;
	private GuiService guiService;
	
	private ResourceBundle myBundle = null;

	/**
	 * findFile only ever sets this to true, so after one successful search the flag stays true for
	 * later clicks.
	 */
	public boolean readerInstalled = false;
	private String onlineHelpUrl = null;
	private String onlineUpdatesUrl = null;
	private String fastSupportUrl = null;

	@Override
	public List<String> moduleDependencies() {
		// Each name here is resolved through the module manager; initialize fetches and casts five
		// of them.
		return Arrays.asList("debugger", "browser", "format", "gui", "guiconfig", "i18n");
	}

	@Override
	public void initialize(Properties configuration) throws ApplicationException {
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		
		// Each lookup is cast to its service interface, so a module registered under one of these
		// names with another type fails here with a ClassCastException.
		bug = (DebuggerService)moduleManager.getModule("debugger");
		browserService = (BrowserService)moduleManager.getModule("browser");
		formatService = (FormatService)moduleManager.getModule("format");
		guiService = (GuiService)moduleManager.getModule("gui");
		I18NService i18nSvc = (I18NService)moduleManager.getModule("i18n");
		
		// The default bundle is registered first and then fetched under the same base name; every
		// label and message below is read from myBundle.
		i18nSvc.registerDefaultRB(this, "com.renreria.lisa.modules.help.HelpModuleText");
		myBundle = i18nSvc.getBundle("com.renreria.lisa.modules.help.HelpModuleText");
		
		bug.logMessage(this, "Temp help module initializing...");

		// Only a missing key (null) triggers the fallback, so a key present with an empty value is
		// kept as it is.
		if (configuration.getProperty(URL_BASE_KEY) != null)
			onlineHelpUrl = configuration.getProperty(URL_BASE_KEY);
		else
			onlineHelpUrl = DEFAULT_ONLINE_HELP_URL_BASE;

		if (configuration.getProperty(URL_UPDATES_KEY) != null)
			onlineUpdatesUrl = configuration
					.getProperty(URL_UPDATES_KEY);
		else
			onlineUpdatesUrl = DEFAULT_ONLINE_UPDATES_URL_BASE;

		if (configuration.getProperty(FAST_SUPPORT_KEY) != null)
			fastSupportUrl = configuration.getProperty(FAST_SUPPORT_KEY);
		else
			fastSupportUrl = FAST_SUPPORT_URL;
		
		MenuItemWrapper onlineHelpItem = new MenuItemWrapper();
		
		onlineHelpItem.setMenuPath("help");
		onlineHelpItem.setText(myBundle.getString("Help.Online.Menu.label"));
		onlineHelpItem.setName("onlinehelp");
		onlineHelpItem.setWeight(1);
		onlineHelpItem.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// A false result means no browser was launched; the dialog then shows the URL
					// so the user can open it by hand. An ApplicationException asks for a shutdown
					// of the whole application rather than showing a dialog.
					if(browserService.showUrl(onlineHelpUrl) == false ) {
						String part1 = myBundle.getString("Help.Cannot.Launch.Browser.message");
						String part2 = myBundle.getString("Help.Manually.Open.Webpage.message");
						JOptionPane.showMessageDialog(null, "<html>" + part1 + "<br/>" + part2 + onlineHelpUrl + "</html>");
					}
				} catch (ApplicationException e1) {
					Application.getInstance().requestApplicationShutdown(e1);
				}
			}
		});

		guiService.getMenuManager().registerMenuHelper(onlineHelpItem);

		MenuItemWrapper usermanualItem = new MenuItemWrapper();
		usermanualItem.setMenuPath("help");
		usermanualItem.setText(myBundle.getString("Help.Users.Manual.Menu.label"));
		usermanualItem.setName("manual");
		usermanualItem.setWeight(2);
		usermanualItem.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				// Searches the first folder, then the second only if no reader was found.
				findFile(acrobatReader);
				if (readerInstalled == false)
					findFile(acrobatReader64);
				
				if (readerInstalled == false) {
					// Vet format gets the vet installer hint; every other format gets the human
					// one.
					if (formatService.isVetFormat())
						JOptionPane.showMessageDialog(null,"<html>" + myBundle.getString("Help.adobe.acrobat.not.found") +"<br/>"+
								myBundle.getString("Help.adobe.installer.Vet") + "</html>");
					else
						JOptionPane.showMessageDialog(null,"<html>" + myBundle.getString("Help.adobe.acrobat.not.found") +"<br/>"+
								myBundle.getString("Help.adobe.installer.Human") + "</html>");
				} else {
					// The manual is chosen by format and made absolute against the working
					// directory; e.g. vet format with working directory C:\app gives
					// C:\app\viewall_usersmanual.pdf.
					if(formatService.isVetFormat())
						manual = new File(VET_USERS_MANUAL);
					else if(formatService.isDentalFormat())
						manual = new File(DENTAL_USERS_MANUAL);
					
					String docPath = manual.getAbsolutePath();
					try {
						// rundll32 with url.dll's FileProtocolHandler asks Windows to open the
						// path with its associated program; exec returns without waiting for it.
						Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + docPath);
					} catch (IOException e1) {
						// A failed launch is logged and reported to the user in a dialog.
						bug.logMessage(this,e1.getLocalizedMessage());
						JOptionPane.showMessageDialog(null, "<html>" + docPath + "<br/>" + e1.getLocalizedMessage() + "</html>");
					}
				}
			}
		});

		guiService.getMenuManager().registerMenuHelper(usermanualItem);
		
		MenuItemWrapper configTool = new MenuItemWrapper();
		configTool.setMenuPath("tools");
		configTool.setText(myBundle.getString("help.configuration.menu.label"));
		configTool.setName("configuration");
		configTool.setWeight(3);
		configTool.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				
				try{
					// Resolved against the working directory; if the file is absent, the user gets
					// a message instead of a launch attempt.
					File aConfigTool = new File("Configuration_Tool.exe");
					if(aConfigTool.exists())
					{
						Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + aConfigTool.getPath());
					}
					else 
					{
						String part1 = myBundle.getString("Help.Cannot.Launch.Configuration.message");
						JOptionPane.showMessageDialog(null, "<html>" + part1 + "</html>");
					}
				}catch (IOException f){
					// A failed launch is logged only through java.util.logging at SEVERE, not
					// through the debugger service, and no dialog is shown.
					Logger.getLogger(HelpModule.class.getName()).log(Level.SEVERE, null, f);
				}
								
			}
		} );
		guiService.getMenuManager().registerMenuHelper(configTool);
		
		
		MenuItemWrapper fastSupportItem = new MenuItemWrapper();
		fastSupportItem.setMenuPath("help");
		fastSupportItem.setText(myBundle.getString("Help.Support.Menu.label"));
		fastSupportItem.setName("support");
		fastSupportItem.setWeight(3);
		fastSupportItem.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				try{
					// Same handling as online help, but with the support URL.
					if(browserService.showUrl(fastSupportUrl) == false) {
						String part1 = myBundle.getString("Help.Cannot.Launch.Browser.message");
						String part2 = myBundle.getString("Help.Manually.Open.Webpage.message");
						JOptionPane.showMessageDialog(null, "<html>" + part1 + "<br/>" + part2 + fastSupportUrl + "</html>");
					}
				}
				catch (ApplicationException e1) {
					Application.getInstance().requestApplicationShutdown(e1);
				}
			}
		});
		guiService.getMenuManager().registerMenuHelper(fastSupportItem);
	}

	@Override
	public void destroy() throws ApplicationException {
	}
	
	// Recursively searches the Adobe folders for the reader executable
	private void findFile(File dir) {
		String possibleReader = "AcroRd32.exe";
		// The filter keeps entries named like the reader in any letter case, or whose names
		// contain "Reader" or "Acrobat", so recursion descends only into matching folders.
		File[] possibleFolder = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return (name.equalsIgnoreCase("AcroRd32.exe") ||
						name.contains("Reader") || name.contains("Acrobat"));
			}
		});
		// listFiles returns null when dir does not exist or cannot be listed, so a missing folder
		// is treated like an empty one and leaves an earlier hit in place.
		if (possibleFolder == null || possibleFolder.length == 0)
			return;
		else {
			// The loop does not stop at a hit. Example: Adobe, then "Acrobat Reader DC", then
			// "Reader", then AcroRd32.exe sets the flag.
			for (int i = 0; i < possibleFolder.length; i++) {
				if (possibleFolder[i].isDirectory()) {
					findFile(possibleFolder[i]);
				} else {
					// This match is case-sensitive, so a file that passed the case-insensitive
					// filter as "acrord32.exe" does not set the flag.
					if (possibleFolder[i].getName().equals(possibleReader))
						readerInstalled = true;
				}
			}
		}

	}
}
