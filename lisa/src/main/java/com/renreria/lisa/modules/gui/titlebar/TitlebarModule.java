package com.renreria.lisa.modules.gui.titlebar;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmListener;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.drivers.DeviceDriver;
import com.renreria.lisa.modules.drivers.DeviceDriverListener;
import com.renreria.lisa.modules.drivers.DeviceHardwareHandle;
import com.renreria.lisa.modules.drivers.DriverService;
import com.renreria.lisa.modules.facility.FacilityChangeListener;
import com.renreria.lisa.modules.facility.FacilityService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.modules.user.UserService;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/*
	Module performs the following:
		- registers for all driver messsages and updates the taskbar title when a device is set
		- listens for user changes and changes the title to include the user's full name when logged in
		- includes the default facility's name in the title once the ORM is online
		- updates the title on patient and study events
	
*/

public class TitlebarModule extends Module
	implements
		DeviceDriverListener,
		UserChangeListener,
		PatientListener,
		OrmListener,
		ApplicationGoListener,
		FacilityChangeListener
{
	
	/******************************* Dependant Services ***************************/
	private DriverService driverService;
	private UserService userService;
	private FacilityService facilityService;
	private PatientService patientService;
	private OrmService ormService;
	private FormatService formatService;
	
	/******************************* Private Variables ***************************/
	private String programTitle;
	/**
	 * Empty means "not set". updateTitle tests length, so these must never be null.
	 */
	private String driverText = "";
	private String userText = "";
	private String noDeviceSelected;
	/**
	 * The default facility is only queried once the ORM has reported it is online.
	 */
	private boolean ormIsOnline = false;

	/**
	 * These names must match the keys passed to getModule in initialize, including "i18n".
	 */
	public List<String> moduleDependencies() {
		String[] s = {"drivers", "user", "facility", "patient", "orm", "i18n", "format"};

		return Arrays.asList(s);
	}

	public void initialize(Properties p) throws ApplicationException {
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		
		//Get required services
		userService = (UserService)moduleManager.getModule("user");
		driverService = (DriverService)moduleManager.getModule("drivers");
		facilityService = (FacilityService)moduleManager.getModule("facility");
		patientService = (PatientService)moduleManager.getModule("patient");
		ormService = (OrmService)moduleManager.getModule("orm");
		formatService = (FormatService)moduleManager.getModule("format");

		//Get the default resource bundle
		I18NService module = (I18NService)Application.getUtilities().getModuleManager().getModule("i18n");
		module.registerDefaultRB(this, "com.renreria.lisa.modules.gui.titlebar.TitleBarText");
		ResourceBundle rb = module.getBundle("com.renreria.lisa.modules.gui.titlebar.TitleBarText");
			
		//Register with various services to hear messages
		driverService.registerDeviceDriverListener(this);
		userService.addUserChangeListener(this);
		ormService.addOrmListener(this);
		moduleManager.registerApplicationGoListener(this);
		facilityService.addFacilityChangeListener(this);
		
		//Get ready to update the titlebar
		if(driverService.getCurrentDeviceDriver() != null) {
			DeviceHardwareHandle dhh = driverService.getCurrentHardware();
			
			if(dhh != null)
				driverText = dhh.getLocalizedLabel();
		}
		
		// Only the vet and dental formats assign a program title here. Dental uses the Human key.
		if(formatService.isVetFormat())
			programTitle = rb.getString("Program.Title.Vet");
		else
			if(formatService.isDentalFormat())
				programTitle = rb.getString("Program.Title.Human");

		//Set the label used when no device is selected and update the title
		noDeviceSelected = rb.getString("View.Station");
		// noDeviceSelected must be assigned before this call, because updateTitle falls back to it
		// when driverText is empty.
		updateTitle();
	}

	public void destroy() throws ApplicationException {
	}
	
	/**************************** PRIVATE METHODS ********************************/
	private void updateTitle() {
		String facilityString = "";

		//If the orm is online try to get the default facility
		if(ormIsOnline) {
			// If the lookup fails, facilityString stays empty and the facility segment is left out
			// of the title.
			try {
				facilityString = facilityService.getDefaultFacility().getFacilityName();
			} catch (ApplicationException e) {	
			} catch (OrmException e1) {
			}
		}
		
		// The device segment is always present. Optional parts get their own " - " only when
		// non-empty. For example, title "P", facility "F", no device and user "U" give "P - F -
		// <noDeviceSelected> - U".
		Application.getJFrame().setTitle(
			programTitle
			+ ((facilityString.length()>0)?" - ":"") + facilityString
			+ " - " + ((driverText.length()>0)?driverText:noDeviceSelected)
			+ ((userText.length()>0)?" - ":"") + userText
		);
	}
	
	/**************************** PUBLIC DEVICE DRIVER LISTENER METHODS ********************************/
	//Only interested in selection methods
	public void deviceCaptureWillStart(DeviceDriver d, DeviceHardwareHandle dhh) {}
	public void deviceCaptureStarted(DeviceDriver d, DeviceHardwareHandle dhh) {}
	public void deviceCaptureComplete(DeviceDriver d, DeviceHardwareHandle dhh) {}
	public void deviceCaptureAborted(DeviceDriver d, DeviceHardwareHandle dhh) throws ApplicationException {}
	
	//Only interested in selection methods
	public void newDeviceSelected(DeviceDriver d, DeviceHardwareHandle dhh) {
		// A null handle is ignored and the previous device label stays in the title.
		if(dhh != null) {
			//Store the current setting
			driverText = dhh.getLocalizedLabel();
			
			//Defer the title update until pending events on the event dispatch thread have been handled
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() { updateTitle(); }
				}
			);
		}
	}
	
	/**
	 * Unlike selection, the title is refreshed straight away here rather than deferred.
	 */
	public void deviceDeselected(DeviceDriver d, DeviceHardwareHandle dhh) {
		//Device changed, reset the text and set the titlebar
		driverText = "";
		updateTitle();
	}
	
	//Only interested in selection methods
	public void deviceError(DeviceDriver dd, DeviceHardwareHandle dhh, String s) throws ApplicationException {}
	public void deviceReady(DeviceDriver dd, DeviceHardwareHandle dhh) throws ApplicationException {}
	public void deviceNotReady(DeviceDriver dd, DeviceHardwareHandle dhh) throws ApplicationException {}
	public void deviceCaptureFrame(DeviceDriver d, DeviceHardwareHandle dhh, int i) throws ApplicationException {}
	
	/**************************** PUBLIC USER CHANGE LISTENER METHODS ********************************/
	public void userLoginEvent(String userName) throws ApplicationException {
		//User login event, get the full name of the user and create the display string
		userText = userService.getCurrentUser().getFullName();
		// The name shown comes from the user service, not from the userName argument.
		updateTitle();
	}
	
	/**
	 * This module never vetoes a logout.
	 */
	public boolean okayToLogout(String userName) throws ApplicationException {
		return true;
	}
	
	public void userLogoutEvent(String userName) throws ApplicationException {
		//User logged out event, reset the user's text and change the titlebar
		userText = "";
		updateTitle();
	}
	
	/**************************** PUBLIC PATIENT LISTENER METHODS ********************************/
	//All method calls pertaining to the patient change the title. Ignore the params and just update the title
	public void patientChangeEvent(OwnerEntity oe, PatientEntity pe, StudyEntity se) throws ApplicationException {updateTitle();}
	public void studyUpdatedEvent(StudyEntity se) throws ApplicationException {updateTitle();}
	
	/**************************** PUBLIC ORM LISTENER METHODS ********************************/
	public void studyMediaLoadedEvent(StudyEntity study) throws ApplicationException {}
	public void studyCreatedEvent(StudyEntity study) throws ApplicationException {}
	/**
	 * The title is not refreshed here. The facility appears on the next updateTitle call, such as
	 * processGoVisual or a facility or patient event.
	 */
	public void OrmOnlineEvent() throws ApplicationException {
		//Once the ORM is online this module can grab the default facility and use it in the titlebar
		ormIsOnline = true;
	}

	/**************************** PUBLIC APPLICATION GO LISTENER METHODS ********************************/
	public void processGo() throws ApplicationException {}
	
	/**
	 * This runs once the GUI is up, so the title picks up any facility that became available
	 * during startup.
	 */
	public void processGoVisual() throws ApplicationException {
		updateTitle();
	}

	/**************************** PUBLIC FACILITY LISTENER METHODS ********************************/
	public void defaultFacilityChanged() throws ApplicationException {
		updateTitle();
	}

	@Override
	public void launchSpeciesBreedForm(JDialog orgDefaultDialog)
			throws ApplicationException {
	}
	
}
