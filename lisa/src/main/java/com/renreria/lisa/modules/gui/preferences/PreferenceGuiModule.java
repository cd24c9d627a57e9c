package com.renreria.lisa.modules.gui.preferences;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.ApplicationUtility;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

/**
 * This module will add the preference menu and put up the 
 * PreferenceDialog when the menu is selected.  
 *
 */
public class PreferenceGuiModule extends Module {

	private ApplicationUtility utils = null;
	
   	private GuiService gui = null;
   	
   	private DebuggerService bug = null;
   	
	private PropertiesService properties = null;
	
	private PreferenceService preferences = null;
	
	private PreferenceGuiService prefGui = null; 
	
	private ResourceBundle myBundle = null;

	JMenuItem undoMenuItem = null;

	JMenuItem redoMenuItem = null;

	
	/**
	 * This gets called by the ModuleManager 
	 * to get a list of module names this module is dependent on.<br>
	 * 
	 * @return A List<String> of required modules.
	 */
	@Override
	public List<String> moduleDependencies() {
		// Must list every name passed to getModule in initialize, because the ModuleManager uses
		// this list to know what the module depends on.
		return Arrays.asList("preferences", "properties", "guiconfig", "debugger", "i18n", "gui");
	}

	
	/**
	 * This gets called by the ModuleManager with 
	 * a Properties object to initialize the module.
	 * 
	 * @param moduleProperties A Properties object with configuration information for this module.
	 * 
	 * @throws ApplicationException
	 */
	@Override
	public void initialize(final Properties moduleProperties) throws ApplicationException {
		// Get the utility manager so that we can have services
		this.utils = Application.getUtilities();
		
		// Get our other required dependencies
		this.gui = (GuiService)utils.getModuleManager().getModule("gui");
	 	this.bug = (DebuggerService)utils.getModuleManager().getModule("debugger");
	 	this.properties = (PropertiesService)utils.getModuleManager().getModule("properties");
	 	I18NService myI18N = (I18NService) utils.getModuleManager().getModule("i18n");
	 	this.preferences= (PreferenceService)utils.getModuleManager().getModule("preferences");
	 	// The "preferences" module must implement both PreferenceService and PreferenceGuiService,
	 	// or this cast throws ClassCastException.
	 	this.prefGui = (PreferenceGuiService)preferences;
	    
	    // Tell the user that we are initializing this module.
	 	bug.logMessage(this, "PreferenceGuiModule is initializing...");
	 	
	 	// Include our i18n text if there's any not previously included
	 	try {
			// A failure here is ignored, and getBundle below is still used to look up the bundle.
			myI18N.registerDefaultRB(this, "com.renreria.lisa.modules.gui.preferences.PreferencesText");
		} catch (ApplicationException e) {
			// Do nothing
		}
		myBundle = myI18N.getBundle("com.renreria.lisa.modules.gui.preferences.PreferencesText");
		
		// Register the default GUI texts to use
		prefGui.setBackButtonText(myBundle.getString("button.back.text"));
		prefGui.setBackButtonToolTip(myBundle.getString("button.back.tooltip"));
		prefGui.setBackCommandName(myBundle.getString("command.back.name"));
		prefGui.setCancelButtonText(myBundle.getString("button.cancel.text"));
		prefGui.setCancelButtonToolTip(myBundle.getString("button.cancel.tooltip"));
		prefGui.setDialogTitle(myBundle.getString("dialog.title"));
		prefGui.setMoreButtonText(myBundle.getString("button.more.text"));
		prefGui.setMoreButtonToolTip(myBundle.getString("button.more.tooltip"));
		prefGui.setMoreCommandName(myBundle.getString("command.more.name"));
		prefGui.setOkButtonText(myBundle.getString("button.ok.text"));
		prefGui.setOkButtonToolTip(myBundle.getString("button.ok.tooltip"));
		prefGui.setRedoMenuText(myBundle.getString("menu.redo.text"));
		prefGui.setRedoMenuToolTip(myBundle.getString("menu.redo.tooltip"));
		prefGui.setUndoMenuText(myBundle.getString("menu.undo.text"));
		prefGui.setUndoMenuToolTip(myBundle.getString("menu.undo.tooltip"));
		prefGui.setSelectCommandName(myBundle.getString("command.select.name"));
	 	
	 	// Add the options menu
	 	MenuItemWrapper optionsWrapper = null;
	 	
       	optionsWrapper = new MenuItemWrapper();
     	optionsWrapper.setName("options");
     	optionsWrapper.setMenuPath("tools");
     	optionsWrapper.setText(myBundle.getString("menu.options.text"));
     	optionsWrapper.setWeight(19);
     	optionsWrapper.setToolTipText(myBundle.getString("menu.options.tooltip"));
     	optionsWrapper.setMnemonic(KeyEvent.VK_O);
     	// actionPerformed cannot throw checked exceptions, so a failure while opening the dialog
     	// becomes a shutdown request.
     	optionsWrapper.addActionListener(new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				try {
					prefGui.openDialog();
				} catch (ApplicationException e1) {
					utils.requestApplicationShutdown(new ApplicationException( "PreferenceGuiModule. There was an error opening the Preference Dialog.", e1 ));
				}
			}
		});
     	// Register the menu wrapper with the menu manager
     	gui.getMenuManager().registerMenuHelper(optionsWrapper);
				
		// Add default general settings
		prefGui.registerDefaultPreferenceListener(new PreferenceListener() {
			public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {
				bug.logMessage("PreferenceModule", "PreferenceListener.open()");
				final PreferenceSet generalSet = preferences.createPreferenceSet();
				generalSet.setName("general");
				generalSet.setIconLabel(myBundle.getString("preference.general.icon.label"));
				generalSet.setTitle(myBundle.getString("preference.general.title"));
				generalSet.setBorderVisible(false);
				// An empty path puts the set at the root.
				generalSet.setPath("");
				// Larger weights go toward the end, so -100 places this set ahead of sets with a
				// higher weight.
				generalSet.setWeight(-100);
				generalSet.setToolTipText(myBundle.getString("preference.general.tooltip"));
				// Looked up relative to the package of PreferenceModule. If the file is missing,
				// this throws and no general set is returned.
				URL imageURL = PreferenceModule.class.getResource("system.png"); 
				ImageIcon icon = null;
				if (imageURL == null) {
					// Throw error. Missing image.
					throw new ApplicationException("Error 113: Image icon not found: system.png - Error in registering preferences for PreferenceModule");
				}
				else {
					icon = new ImageIcon(imageURL);
				}
				generalSet.setIcon(icon);
				return Arrays.asList(generalSet);
			}

			// The general set holds no parameters, so commit and close only log.
			public void commitPreferenceDialog() {
				bug.logMessage("PreferenceModule", "PreferenceListener.commit()");
			}

			public void closePreferenceDialog() {
				bug.logMessage("PreferenceModule", "PreferenceListener.close()");
			}

		});

	}
	
	/**
	 * Called by the ModuleManager when the module is to be destroyed.
	 * This module has nothing to release.
	 */
	@Override
	public void destroy() throws ApplicationException {
	}

}
