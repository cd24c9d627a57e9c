package com.renreria.lisa.modules.practicemanagement;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.modules.data.facility.ProviderListDTO;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.modules.provider.ProviderService;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.modules.user.UserService;

import com.renreria.lisa.utils.TextUtilities;
import java.awt.Frame;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Receives patient information from a practice management system, finds or
 * creates the matching patient and opens it.
 */
public class PracticeManagementModule extends Module implements PreferenceListener, PropertiesListener,
	PracticeManagementService, UserChangeListener
{
    /**
     * Reference to the module and services
     */
    private DebuggerService bug;
    private IconGeneratorService iconService;
    private I18NService i18nService;
    private GuiService guiService;
    private PatientDAO patientDAO;
    private FacilityDAO facilityDAO;
    private PatientService patientService;
    private PropertiesService propertiesService;
    private PreferenceService preferenceService;
    private GuiParameterService guiParameterService;
    private UserService userService;
    private ProviderService providerService;
    /**
     * Property keys.
     */
    private static final String PM_ENABLE_KEY = "pm.enabled";
    private static final String PM_TAB_KEY = "pm.start.tab";
    /**
     * US date format used to parse the date of birth.
     */
    public DateFormat usf = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * A reference to see if a new patient is selected.
     */
    private boolean addNewPatient = false;
    private ResourceBundle myBundle;
    /**
     * Parameters shown in the preference dialog.
     */
    GuiParameterBoolean pmSettings = null;
    GuiParameterDropDown startTab = null;
    /**
     * The patient identifier, for new patient.
     */
    public Long patientToSetID;
    /**
     * Boolean variable used to set the Practice Management mode (on/off)
     */
    boolean pmEnabled;
    /**
     * String used to convey the name of the starting tab.
     */
    String startingTab;
    /**
     * String used to store information regarding a new patient.
     */
    String patientInformation;
    /**
     * Boolean variable to determine if the user has logged in yet.
     */
    boolean startGo = false;

    /**
     * @return List<String> of modules.
     */
    public List<String> moduleDependencies()
    {
	// Every name looked up through getModule in initialize has to be listed here.
	return Arrays.asList("debugger", "i18n", "gui", "preferences", "icon", "properties", "facilitydao",
		"mode", "parameters", "patientdao", "patient", "orm", "user", "provider");
    }

    /**
     * Executed during startup and before logging.
     * 
     * @param properties
     *            Properties
     * @throws ApplicationException
     */
    public void initialize(Properties properties) throws ApplicationException
    {
	/*
	 * look up the required services
	 */
	ModuleManager moduleManager = Application.getUtilities().getModuleManager();
	bug = (DebuggerService) moduleManager.getModule("debugger");
	iconService = (IconGeneratorService) moduleManager.getModule("icon");
	i18nService = (I18NService) moduleManager.getModule("i18n");
	guiService = (GuiService) moduleManager.getModule("gui");
	patientService = (PatientService) moduleManager.getModule("patient");
	propertiesService = (PropertiesService) moduleManager.getModule("properties");
	preferenceService = (PreferenceService) moduleManager.getModule("preferences");
	guiParameterService = (GuiParameterService) moduleManager.getModule("parameters");
	patientDAO = (PatientDAO) moduleManager.getModule("patientdao");
	facilityDAO = (FacilityDAO) moduleManager.getModule("facilitydao");
	userService = (UserService) moduleManager.getModule("user");
	providerService = (ProviderService) moduleManager.getModule("provider");
	/* register the resources */
	i18nService.registerDefaultRB(this, "com.renreria.lisa.modules.practicemanagement.pmText");
	// The bundle is registered before it is fetched; the preference dialog reads all its labels
	// from it.
	myBundle = i18nService.getBundle("com.renreria.lisa.modules.practicemanagement.pmText");
	/* register with the services */
	propertiesService.addPropertiesListener(this);
	preferenceService.registerPreferenceListener(this);
	userService.addUserChangeListener(this);
	/* load the current property values */
	clusterPropertiesAvailable();
    }

    /**
     * Executed during shutdown.
     * 
     * @throws ApplicationException
     */
    public void destroy() throws ApplicationException
    {
	// Do nothing
    }

    /**
     * Returns the practice management preference set.
     * 
     * @return List<PreferenceSet> of preference sets.
     * @throws ApplicationException
     */
    public List<PreferenceSet> openPreferenceDialog() throws ApplicationException
    {
	/*
	 * The new preference set
	 */
	PreferenceSet set = preferenceService.createPreferenceSet();
	set.setName("Practice Management");
	set.setIconLabel(myBundle.getString("pm.icon.label"));
	set.setTitle(myBundle.getString("pm.options.title"));
	set.setSubSet(false);
	set.setPath("");
	set.setWeight(4);
	set.setToolTipText(myBundle.getString("pm.options.text"));
	set.setIcon(iconService.getIcon("engineering_128.png"));
	// Now for the preference settings
	pmSettings = (GuiParameterBoolean) guiParameterService.GUIParameterFactory("GuiParameterBoolean",
		myBundle.getString("pm.setting"), "", 1, false);
	// The checkbox starts from the loaded setting, so clusterPropertiesAvailable must have run
	// before the dialog opens.
	pmSettings.setInitialValue(pmEnabled);
	set.add(pmSettings);
	pmSettings.addGUIParameterChangeListener(new GuiParameterChangeListener()
	{
	    public void dataChanged(GuiParameterData data, boolean value) throws ApplicationException
	    {
		if (!value)
		{
		    preferenceService.getInvoker().invoke(new Command()
		    {
			boolean oldValue;

			public boolean canRedo()
			{
			    return true;
			}

			public boolean canUndo()
			{
			    return true;
			}

			public void execute() throws ApplicationException
			{
			    // The previous value is kept so undo can put back both the field and the checkbox.
			    oldValue = pmEnabled;
			    pmEnabled = pmSettings.getValue();
			}

			public String getName()
			{
			    return myBundle.getString("pm.options.text");
			}

			public void redo() throws ApplicationException
			{
			    undo();
			}

			public void undo() throws ApplicationException
			{
			    boolean oldValue = this.oldValue;
			    this.oldValue = pmEnabled;
			    pmEnabled = oldValue;
			    pmSettings.setValue(oldValue, false, false);
			}
		    });
		}
	    }
	});
	startTab = (GuiParameterDropDown) guiParameterService.GUIParameterFactory("GuiParameterDropDown",
		myBundle.getString("pm.tabs.dropdown.label"), "", 2, false);
	// These keys are what is stored under pm.start.tab and passed to showView; the second string
	// is only the label shown.
	startTab.add("patient", myBundle.getString("pm.tab.1"));
	startTab.add("acquisition", myBundle.getString("pm.tab.2"));
	startTab.setInitialValue(startingTab);
	// Enabled from the PM mode saved when the dialog opens.
	startTab.setEnabled(pmEnabled);
	startTab.addGUIParameterChangeListener(new GuiParameterChangeListener()
	{
	    public void dataChanged(GuiParameterData data, boolean value) throws ApplicationException
	    {
		startingTab = startTab.getValue();
	    }
	});
	set.add(startTab);
	List sets = new ArrayList();
	sets.add(set);
	return sets;
    }

    /**
     * Commits the preference set.
     * 
     * @throws ApplicationException
     */
    public void commitPreferenceDialog() throws ApplicationException
    {
	// startingTab is never null after clusterPropertiesAvailable, which defaults it to patient.
	propertiesService.setProperty(this, PM_TAB_KEY, startingTab);
	// Both values come from the fields, which the preference parameters update while the dialog is
	// open, so nothing is written until commit.
	propertiesService.setProperty(this, PM_ENABLE_KEY, (pmEnabled) ? "true" : "false");
    }

    /**
     * Closes the preference set.
     * 
     * @throws ApplicationException
     */
    public void closePreferenceDialog() throws ApplicationException
    {
	// Do nothing
    }

    /**
     * Executed after the properties are loaded.
     */
    public void clusterPropertiesAvailable() throws ApplicationException
    {
	String property = propertiesService.getProperty(this, PM_ENABLE_KEY);
	if (property != null)
	{
	    if (property.equalsIgnoreCase("true"))
	    {
		pmEnabled = true;
	    } else if (property.equalsIgnoreCase("false"))
	    {
		pmEnabled = false;
	    }
	} else
	{
	    // A missing property turns PM mode on; a value other than true or false leaves pmEnabled
	    // as it was.
	    pmEnabled = true;
	}
	startingTab = propertiesService.getProperty(this, PM_TAB_KEY);
	if (startingTab == null)
	    startingTab = "patient";
	// A stored value of acquire is read as acquisition, the key used by the start tab dropdown and
	// showView.
	if (startingTab.equalsIgnoreCase("acquire"))
	    startingTab = "acquisition";
    }

    /**
     * Returns a boolean that determines whether this is PM mode or not.
     * 
     * @return boolean
     */
    public boolean isPMMode()
    {
	return pmEnabled;
    }

    /**
     * Returns a string that determines which tab to start the selected module
     * on.
     * 
     * @return String
     */
    public String getPMStartTab()
    {
	return startingTab;
    }

    /**
     * The main handler. Parses the comma separated patient information, finds
     * or creates the patient and opens it. Before login the information is
     * stored and handled on userLoginEvent.
     * 
     * @param information
     * @throws ApplicationException
     * @throws OrmException
     */
    public void handleNewPMPatient(String information) throws ApplicationException, OrmException
    {
	// Before login the string is only stored, and each new call replaces it, so only the latest
	// patient received before login is opened by userLoginEvent.
	if (!startGo)
	{
	    patientInformation = information;
	    return;
	}
	// Fields are positional: ID, first name, last name, date of birth, sex, address, city, county,
	// postal code. String.split drops trailing empty fields, so "123,Ann,Lee" gives three parts
	// and every later field falls back to "". At least two fields are required; with no comma,
	// reading the first name throws ArrayIndexOutOfBoundsException. A null string throws
	// NullPointerException here.
	String parts[] = information.split(",");
	int current = 0;
	String patientID = parts[current];
	current++;
	if (patientID == null)
	{
	    patientID = "";
	}
	String firstName = parts[current];
	current++;
	if (firstName == null)
	{
	    firstName = "";
	}
	String lastName = null;
	if (current < parts.length)
	{
	    if (current == 2)
	    {
		lastName = parts[current];
		current++;
	    }
	}
	if (lastName == null)
	{
	    lastName = "";
	}
	String dateOfBirth = null;
	if (current < parts.length)
	{
	    if (current == 3)
	    {
		dateOfBirth = parts[current];
		current++;
	    }
	}
	if (dateOfBirth == null)
	{
	    dateOfBirth = "";
	}
	String sexInfo = null;
	if (current < parts.length)
	{
	    if (current == 4)
	    {
		sexInfo = parts[current];
		current++;
	    }
	}
	if (sexInfo == null)
	{
	    sexInfo = "";
	}
	String address1 = null;
	if (current < parts.length)
	{
	    if (current == 5)
	    {
		address1 = parts[current];
		current++;
	    }
	}
	if (address1 == null)
	{
	    address1 = "";
	}
	String residenceCity = null;
	if (current < parts.length)
	{
	    if (current == 6)
	    {
		residenceCity = parts[current];
		current++;
	    }
	}
	if (residenceCity == null)
	{
	    residenceCity = "";
	}
	String residenceCounty = null;
	if (current < parts.length)
	{
	    if (current == 7)
	    {
		residenceCounty = parts[current];
		current++;
	    }
	}
	if (residenceCounty == null)
	{
	    residenceCounty = "";
	}
	String residencePostalCode = null;
	if (current < parts.length)
	{
	    if (current == 8)
	    {
		residencePostalCode = parts[current];
		current++;
	    }
	}
	if (residencePostalCode == null)
	{
	    residencePostalCode = "";
	}
	/*
	 * a couple of variables
	 */
	boolean startStudy = false;
	String fullName = TextUtilities.concatinateNamesLFM(firstName, "", lastName);
	PatientEntity patient_study = null;
	PatientEntity patient = null;
	List<PatientEntity> patientStudies = null;
	boolean validIDMatchesAnyStudy = false;
	boolean validIDMatchesOnePatient = false;
	ProviderEntity provider = null;
	if (!(patientID == null))
	{
	    /*
	     * search by the patient identifier
	     */
	    List patientList = patientDAO.retrieveAllPatientsWithId(patientID);
	    // No record has this ID, so an owner and patient are created with the received name and
	    // ID.
	    if (patientList.isEmpty())
	    {
		/*
		 * no starting patient, create a new patient
		 */
		List providers = facilityDAO.retrieveAllProviders(false);
		// The owner is saved before the patient is created, because createPatient takes the
		// owner's ID.
		OwnerEntity owner = patientDAO.createOwner();
		patientDAO.updateOwner(owner);
		// Provider choice: with no providers a new one is created, otherwise the default provider
		// if one is set, otherwise the first provider listed.
		if (providers.isEmpty())
		{
		    provider = facilityDAO.createProvider();
		} else
		{
		    if (providerService.getDefaultProviderId() != null)
		    {
			provider = providerService.getDefaultProvider();
		    } else
		    {
			provider = facilityDAO.retrieveProvider(((ProviderListDTO) providers.get(0)).getId());
		    }
		}
		patient = patientDAO.createPatient(owner.getId(), provider.getId());
		patient.setPatientId(patientID);
		patient.setPatientLastName(lastName);
		patient.setPatientFirstName(firstName);
		patient.setPatientMiddleName("");
		if (dateOfBirth != null)
		{
		    try
		    {
			// An empty date of birth makes parse throw ParseException, which is only logged, so
			// the patient gets no date. The format is lenient, so "13/01/2020" is read as January
			// 1, 2021.
			Date date = usf.parse(dateOfBirth);
			patient.setPatientDOB(date.getTime());
		    } catch (ParseException e)
		    {
			bug.logMessage(this, "Error parsing the birthdate." + e);
		    }
		}
		patientDAO.updatePatient(patient);
		validIDMatchesOnePatient = true;
		startStudy = true;
	    } else
	    {
		// Exactly one record with this ID is taken as the patient without comparing names.
		if (patientList.size() == 1)
		{
		    /*
		     * one starting point
		     */
		    patient = patientDAO.retrievePatient(((PatientListDTO) patientList.get(0)).getId());
		    startStudy = true;
		    validIDMatchesOnePatient = true;
		} else
		{
		    /* multiple patients with this identifier, look for a matching name */
		    for (Iterator i = patientList.iterator(); i.hasNext();)
		    {
			PatientListDTO listDTO = (PatientListDTO) i.next();
			String name = listDTO.getName();
			Long patientID2 = listDTO.getId();
			if (name.equalsIgnoreCase(fullName))
			{
			    if ((patientID.equals(patientDAO.retrievePatient(patientID2).getPatientId())))
			    {
				patient = patientDAO.retrievePatient(listDTO.getId());
				validIDMatchesOnePatient = true;
				startStudy = true;
			    }
			}
		    }
		    if (!(validIDMatchesOnePatient))
		    {
			/*
			 * no starting patient, create a new patient
			 */
			List providers = facilityDAO.retrieveAllProviders(false);
			OwnerEntity owner = patientDAO.createOwner();
			patientDAO.updateOwner(owner);
			if (providers.isEmpty())
			{
			    provider = facilityDAO.createProvider();
			} else
			{
			    if (providerService.getDefaultProviderId() != null)
			    {
				provider = providerService.getDefaultProvider();
			    } else
			    {
				provider = facilityDAO.retrieveProvider(((ProviderListDTO) providers.get(0)).getId());
			    }
			}
			patient = patientDAO.createPatient(owner.getId(), provider.getId());
			patient.setPatientId(patientID);
			patient.setPatientLastName(lastName);
			patient.setPatientFirstName(firstName);
			patient.setPatientMiddleName("");
			if (dateOfBirth != null)
			{
			    try
			    {
				Date date = usf.parse(dateOfBirth);
				patient.setPatientDOB(date.getTime());
			    } catch (ParseException e)
			    {
				bug.logMessage(this, "Error parsing the birthdate." + e);
			    }
			}
			patientDAO.updatePatient(patient);
			validIDMatchesOnePatient = true;
			startStudy = true;
		    }
		}
	    }
	}
	// Existing patients are updated too: name and date of birth are overwritten with the received
	// values, including empty ones.
	if (startStudy)
	{
	    /*
	     * Update the patient with the received data.
	     */
	    if (lastName != null)
	    {
		patient.setPatientLastName(lastName);
	    }
	    if (firstName != null)
	    {
		patient.setPatientFirstName(firstName);
	    }
	    if (dateOfBirth != null)
	    {
		try
		{
		    Date date = usf.parse(dateOfBirth);
		    patient.setPatientDOB(date.getTime());
		} catch (ParseException e)
		{
		    bug.logMessage(this, "Error parsing the birthdate." + e);
		}
	    }
	    if (!(sexInfo == null))
	    {
		// Only M, F, male and female (any case) set the gender; any other value leaves the stored
		// gender unchanged.
		if (sexInfo.equalsIgnoreCase("M") || sexInfo.equalsIgnoreCase("male"))
		{
		    patient.setPatientGender("M");
		} else if (sexInfo.equalsIgnoreCase("F") || sexInfo.equalsIgnoreCase("female"))
		{
		    patient.setPatientGender("F");
		}
	    }
	    patientDAO.updatePatient(patient);
	    // Only the first owner receives the address, and empty address fields overwrite what was
	    // stored.
	    List<OwnerEntity> owners = patient.getOwners();
	    if (!owners.isEmpty())
	    {
		OwnerEntity owner = owners.get(0);
		owner.setOwnerAddress1(address1);
		owner.setOwnerCity(residenceCity);
		owner.setOwnerStateProvince(residenceCounty);
		owner.setOwnerZipPostalCode(residencePostalCode);
		patientDAO.updateOwner(owner);
	    }
	    patientToSetID = patient.getId();
	    if (pmEnabled)
	    {
		if (patientToSetID != null)
		{
		    try
		    {
			// The flag is true only while setCurrentOwnerPatientStudy runs, so selectNewPatient
			// reports true to code reached from that call.
			addNewPatient = true;
			patientService.setCurrentOwnerPatientStudy(null, patientToSetID, null);
		    } catch (OrmException e)
		    {
			bug.logMessage(this, "DB error: " + e);
		    }
		}
		/*
		 * Select the correct tab
		 */
		if (startingTab != null)
		{
		    /* A view has been selected */
		    guiService.getMainViewManager().showView(startingTab);
		}
	    }
	    // Cleared even when PM mode is off, so the flag never stays set after this method.
	    addNewPatient = false;
	    /* bring the main window to the front */
	    Application.getJFrame().setState(Frame.ICONIFIED);
	    Application.getJFrame().setVisible(true);
	    Application.getJFrame().setState(Frame.NORMAL);
	}
    }

    /**
     * Fires on user login. Used to open the module properly.
     * 
     * @param username
     *            String
     * @throws ApplicationException
     */
    public void userLoginEvent(String username) throws ApplicationException
    {
	/* set the boolean expression, next function is available */
	startGo = true;
	/* Check to see if the patient information is not null, open the patient */
	if (patientInformation != null)
	{
	    try
	    {
		handleNewPMPatient(patientInformation);
		// Cleared only after the patient was handled; if an OrmException is thrown the information
		// is kept and handled again at the next login.
		patientInformation = null;
	    } catch (OrmException e)
	    {
		bug.logMessage(this, e.getLocalizedMessage());
	    }
	}
	// patientToSetID is never cleared, so with PM mode on the last received patient and the start
	// tab are selected again at every login.
	if (pmEnabled)
	{
	    if (patientToSetID != null)
	    {
		try
		{
		    patientService.setCurrentOwnerPatientStudy(null, patientToSetID, null);
		} catch (OrmException e)
		{
		    bug.logMessage(this, "DB error: " + e);
		}
	    }
	    /*
	     * Select the correct tab
	     */
	    if (startingTab != null)
	    {
		/* A view has been selected */
		guiService.getMainViewManager().showView(startingTab);
	    }
	}
    }

    /**
     * Executed when the user is logged in and a logout request has been made.
     * 
     * @return boolean
     * @throws ApplicationException
     */
    public boolean okayToLogout(String username) throws ApplicationException
    {
	return true;
    }

    /**
     * Fires on user logout.
     * 
     * @param username
     *            String
     * @throws ApplicationException
     */
    public void userLogoutEvent(String username) throws ApplicationException
    {
	// Do nothing
    }

    /**
     * Returns true while a received patient is being selected.
     * 
     * @return boolean
     */
    public boolean selectNewPatient()
    {
	return addNewPatient;
    }
}
