/*
 * On each user login, when the mode service reports viewer-only mode, opens a DICOMDIR and then
 * runs the patient GUI's today/yesterday quick search. The DICOMDIR comes from a fixed drive path
 * or, if that fails, from a file the user picks. initialize must run first: it fetches the mode,
 * i18n, file, user and patient GUI modules, loads the ViewerModeText bundle used for the chooser
 * title, and registers this module as a user change listener, which is how userLoginEvent is
 * reached.
 */
package com.renreria.lisa.modules.viewermode;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.pushpull.file.MediaFileModule;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.patient.gui.PatientGuiModule;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.modules.user.UserService;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;

public class ViewerModeModule extends Module implements UserChangeListener {
	private ModeService modeService;
	private I18NService i18n;
	private ResourceBundle myBundle = null;
	private MediaFileModule mediaFileService;
	private UserService userService;
	private PatientGuiModule patientGui;

	public ViewerModeModule() {
	}

	/**
	 * initialize fetches five of these modules by name, so each cast there depends on the matching
	 * entry being registered.
	 */
	public List<String> moduleDependencies() {
		String[] sa = { "debugger", "gui", "orm", "format", "mode", "i18n",
				"file", "userdao", "user", "patientgui" };
		return Arrays.asList(sa);
	}

	public void initialize(Properties applicationProperties)
			throws ApplicationException {

		// get required modules
		ModuleManager manager = Application.getUtilities().getModuleManager();
		modeService = (ModeService) manager.getModule("mode");
		i18n = (I18NService) manager.getModule("i18n");
		mediaFileService = (MediaFileModule) manager.getModule("file");
		userService = (UserService) manager.getModule("user");
		patientGui = (PatientGuiModule) manager.getModule("patientgui");

		i18n.registerDefaultRB(this,
				"com.renreria.lisa.modules.viewermode.ViewerModeText");

		// The bundle is kept in a field because ViewerDicomLoad reads the chooser title from it at
		// login time.
		myBundle = i18n.getBundle("com.renreria.lisa.modules.viewermode.ViewerModeText");

		//load viewer mode if needed
		userService.addUserChangeListener(this);
	}

	public void destroy() throws ApplicationException {
	}
	
	/**
	 * Does nothing unless viewer-only mode is on. Both branches set lastSaveDir and then open the
	 * DICOMDIR; the quick search runs only if openDicomDir returns without throwing.
	 */
	private void ViewerDicomLoad() throws ApplicationException, OrmException {
			
			if (modeService.isViewerOnlyMode()) {
			
				//load default location
				File defaultFile = new File("D:/DICOMDIR");
				// The fixed path is used only if it both exists and is readable; otherwise the
				// user is asked to choose a file.
				if (defaultFile.exists() && defaultFile.canRead()) {
					// lastSaveDir is set to the drive root of the fixed DICOMDIR, matching the
					// other branch, which stores the chooser's directory.
					mediaFileService.lastSaveDir = new File("D:/");
					mediaFileService.openDicomDir(defaultFile);
					patientGui.commandTodayYesterdayQuickSearch();
					return;
				
				} else {
					//find the dicomdir
					JFileChooser fileChooser = new JFileChooser();
					fileChooser.setMultiSelectionEnabled(false);
					fileChooser.setAcceptAllFileFilterUsed(true);
					fileChooser.setDialogTitle(myBundle.getString("viewer.file.open.title"));
					// The dialog is modal and parented to the application frame, so this call
					// blocks until the user closes it.
					int result = fileChooser.showOpenDialog(Application.getJFrame());
					if (result!=JFileChooser.CANCEL_OPTION) {
						File file = fileChooser.getSelectedFile();
						// A chosen file that does not exist or cannot be read is ignored, leaving
						// nothing loaded.
						if (file.exists() && file.canRead()) {
							mediaFileService.lastSaveDir = fileChooser.getCurrentDirectory();
							mediaFileService.openDicomDir(file);
							patientGui.commandTodayYesterdayQuickSearch();
						}
					}
					
				}
				
				
			}
		
	}

	/**
	 * OrmException from the load is swallowed so the login goes on without data;
	 * ApplicationException still propagates to the caller.
	 */
	public void userLoginEvent(String userName) throws ApplicationException {
		try {
			this.ViewerDicomLoad();
		} catch (OrmException e) {
			//just dont Load
		}
	}

	/**
	 * Logout is never blocked by this module.
	 */
	public boolean okayToLogout(String userName) throws ApplicationException {
		return true;
	}

	public void userLogoutEvent(String userName) throws ApplicationException {

	}
}
