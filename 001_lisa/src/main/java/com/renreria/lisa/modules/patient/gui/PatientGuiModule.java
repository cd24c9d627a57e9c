package com.renreria.lisa.modules.patient.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.metadata.MetaDataTransferService;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.OwnerListDTO;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientDAOListener;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.worklist.WorklistListener;
import com.renreria.lisa.modules.dicom.worklist.WorklistService;
import com.renreria.lisa.modules.facility.gui.ProviderChangeListener;
import com.renreria.lisa.modules.facility.gui.ProviderGuiService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.iconhelpers.IconHelperService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSlider;
import com.renreria.lisa.modules.gui.parameter.GuiParameterString;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.doubleclick.DoubleClickService;
import com.renreria.lisa.modules.image.filmstrip.Filmstrip;
import com.renreria.lisa.modules.image.filmstrip.FilmstripService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.license.LicenseModule;
import com.renreria.lisa.modules.license.StringEncrypter;
import com.renreria.lisa.modules.list.ListService;
import com.renreria.lisa.modules.list.uservet.UserVetListener;
import com.renreria.lisa.modules.list.uservet.UserVetService;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.practicemanagement.PracticeManagementService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.modules.provider.ProviderService;
import com.renreria.lisa.modules.pssc.PSSCService;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.modules.user.UserService;
import com.renreria.lisa.modules.wordprocessor.WordProcessorService;
import com.renreria.lisa.utils.TextUtilities;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;

public class PatientGuiModule extends Module implements View, PatientListener, ProviderChangeListener, UserVetListener, PreferenceListener, PropertiesListener,
													UserChangeListener, ApplicationGoListener, WorklistListener, PatientDAOListener	{

	/**
	 * NONE and the null start value of currentInfoMode are separate states; the field stays null
	 * until a mode is set.
	 */
	private enum InfoMode { SEARCH_RESULTS, PATIENT_INFO, NONE };
	private static final Dimension SEARCH_TOOLBAR_BUTTON_SIZE = new Dimension(56, 56);
	private static final String SEARCH_SOURCE_SYMBOLIC_NAME = "SearchStudy";
	/**
	 * Tab positions in the view panel; lastTab starts on the search tab.
	 */
	private static final int PATIENT_TAB_INDEX = 0;
	private static final int SEARCH_TAB_INDEX = 1;
	private static final int FILM_STRIP_HEIGHT = 130;
	private static final int WIDTH_FOR_SIDE_PANEL = 300;
	private static final String RECENT_PATIENT_SEARCH = "recent";
	private static final String ALL_PATIENT_SEARCH = "all";
	private static final String MONTH_PATIENT_SEARCH = "month";
	private static final String OUR_VIEW_NAME = "patient";
	private String patientName;
	private String ownerName;
	StringEncrypter stringEncrypter;
	private boolean editFlag = false;
	private int lastTab = SEARCH_TAB_INDEX;
	private String dateFormat = "MM/dd/yyyy";
	private int largeDatabase;

	// Here we access the various modules we 'depend' on.
	// We simply declare them private here. Their values are set
	// in the initialize call by asking the moduleManager for their current instantiations.
	private DebuggerService bug;
	private PatientService patientService;
	private MediaSource patientServiceStudyMediaSource;
	private GuiService guiService;
	private FilmstripService filmstripService;
	private FormatService formatService;
	private PatientDAO patientDAO;
	private FacilityDAO facilityDAO;
	private StudyDAO studyDAO;
	private SeriesDAO seriesDAO;
	private OrmService ormService;
	private MediaPushPullService pushPullService;
	private ListService listService;
	private IconHelperService iconHelperService;
	private IconGeneratorService iconService;
	private InvokerService invokerService;
	private PSSCService psscService;
	private ModeService modeService;
	private MetaDataTransferService metaDataTransferService;
	private LicenseModule licenseModule;
	private PropertiesService  propertiesService;
	private ProviderGuiService providerGuiService;
	private UserVetService userVetService;
	private I18NService i18n;
	private ResourceBundle myBundle = null;
	private String prevId = null;
	private PreferenceService preferenceService = null;
	private GuiParameterService parameterService = null;
	private ProviderService providerService = null;
	private WorklistService dicomWorklist;
	private UserService userService;
	private DoubleClickService doubleClickService;
	private WordProcessorService wordProcessorService;
	private PracticeManagementService pmService;

	/**
	 * Cleared by firstTimeEventCheck so its deferred refresh happens once.
	 */
	private boolean firstTimeFlag = true;
	private boolean defaultSidePanelVisibility = true;
	private PatientGuiPanel ourViewPanel = null;
	private Filmstrip ourFilmStrip = null;
	private Long currentStudyForSearchResults = null;
	private LargeDatabaseDialog ldd = null;
	/**
	 * Starts empty rather than null; aboutToShow swaps in a new list instead of changing this one.
	 */
	private List<PatientListDTO> searchResults = new ArrayList<PatientListDTO>();
	private List<Long> seriesResults = new ArrayList<Long>();
	private PatientListDTO lastClickedPatientFromSearch = null;
	/**
	 * While set, tab change events are meant to be ignored, so tab switches made by code do not
	 * trigger handlers.
	 */
	private boolean disableTabChangeEvents = false;
	private InfoMode currentInfoMode = null;
	int lastColNum = 0;
	boolean reverse = false;
	private JScrollPane searchResultsScrollPanel;
	private JPanel searchResultsToolBar;
	private MyNode searchResultsRootNode;
	private DefaultTreeTableModel searchResultsTreeModelOrig;
	private JXTreeTable searchResultsTreeTable;
	private PatientListDTO searchResultsPatientDTO;
	private int searchResultsTotal = 0;
	/**
	 * While set, search result display updates are held back.
	 */
	private boolean pauseSearchDisplay = false;
	boolean addMenuItems = true;
	int colNumber = -1;
	private JPopupMenu popup = null;

	private PatientInfoPanel ourPatientInfoPanel = null;
	private OwnerEntity currentOwnerForEditDialog = null;
	private PatientEntity currentPatientForEditDialog = null;
	private boolean newOwnerButtonPressed = false;
	private OwnerListDTO newOwnerDTO;
	private PatientEditPanel updatePanel = null;
	private PatientEntity updatePatient = null;
	private GuiParameterSlider fontSizeSlider;
	private GuiParameterDropDown breedDropDown;
	private GuiParameterDropDown speciesDropDown;
	private GuiParameterBoolean autoincrementCheckbox;
	private GuiParameterString autoIncrementString;
	private GuiParameterDropDown defaultSearchDropDown;
	/**
	 * Default search is the "recent" search until a preference picks "all" or "month".
	 */
	private String defaultSearchString = RECENT_PATIENT_SEARCH;
	private boolean autoIncrementing = false;
	private int autoIncNumber;
	private boolean autoInc = false;
	private String defaultSpeciesSelected;
	private String defaultBreedSelected;
	private String speciesKey = null;
	private boolean prefChanged = false;
	private int fontSize;
	private boolean updateSpeciesComboBoxFlag = false;
	private PatientDentalInfoPanel ourPatientDentalInfoPanel = null;


	public PatientGuiModule() {
		stringEncrypter = new StringEncrypter("ENCRYPTION_KEY_PLACEHOLDER");
	}


	@Override
	public List<String> moduleDependencies() {
		// Each name here is a module key looked up in initialize; a key dropped from this list is
		// no longer declared as a dependency.
		return Arrays.asList("debugger",		// debugger module
						 "patient",     	// patient module
						 "gui",				// dependency on the gui
						 "filmstrip",		// filmstrip module
						 "i18n",			// i18n module
						 "format",			// format module
						 "patientdao",		// patientDAO module
						 "facilitydao",		// facilityDAO module
						 "studydao",		// studyDAO module
						 "seriesdao",		// seriesDAO module
						 "orm",				// orm module
						 "imagepushpull",	// image push/pull module
						 "list", 			// dependency on the list service module
						 "iconhelper",		// dependency on the iconhelper
						 "icon",
						 "invoker",			// this gets the default invoker
						 "pssc",
						 "mode",
						 "metadatatransfer",
						 "license2",
						 "properties",
						 "providergui",
						 "userspeciesbreed",
						 "preferences",
						 "parameters",
						 "provider",
						 "dicomWorklist",
						 "user",
						 "doubleclick",
						 "wordprocessor");
	}



	@Override
	public void initialize(Properties properties) throws ApplicationException {
		// Here we enlarge our "visibility" on the other module we "depend" on.
		// We simply declare their values as private. We then get a pointer to the
		// instances that have been instantiated by asking the moduleManager.
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		// Each key must match a name listed in moduleDependencies so the module manager has
		// created that module before this lookup.
		bug = (DebuggerService) moduleManager.getModule("debugger");
		patientService = (PatientService) moduleManager.getModule("patient");
		// The same "patient" module is cast to both PatientService and MediaSource, so that module
		// must implement both interfaces or initialize fails with a ClassCastException.
		patientServiceStudyMediaSource = (MediaSource) moduleManager.getModule("patient");
		guiService =  (GuiService) moduleManager.getModule("gui");
		filmstripService = (FilmstripService) moduleManager.getModule("filmstrip");
		formatService = (FormatService) moduleManager.getModule("format");
		patientDAO = (PatientDAO) moduleManager.getModule("patientdao");
		facilityDAO = (FacilityDAO) moduleManager.getModule("facilitydao");
		studyDAO = (StudyDAO) moduleManager.getModule("studydao");
		seriesDAO = (SeriesDAO) moduleManager.getModule("seriesdao");
		ormService = (OrmService) moduleManager.getModule("orm");
		pushPullService = (MediaPushPullService) moduleManager.getModule("imagepushpull");
		listService = (ListService) moduleManager.getModule("list");
		iconHelperService =  (IconHelperService) moduleManager.getModule("iconhelper");
		iconService = (IconGeneratorService) moduleManager.getModule("icon");
		invokerService = (InvokerService) moduleManager.getModule("invoker");
		psscService = (PSSCService)	moduleManager.getModule("pssc");
		modeService = (ModeService) moduleManager.getModule("mode");
		metaDataTransferService = (MetaDataTransferService) moduleManager.getModule("metadatatransfer");
		licenseModule = (LicenseModule) moduleManager.getModule("license2");
		propertiesService = (PropertiesService) moduleManager.getModule("properties");
		providerGuiService = (ProviderGuiService) moduleManager.getModule("providergui");
		userVetService = (UserVetService) moduleManager.getModule("userspeciesbreed");
		i18n = (I18NService) moduleManager.getModule("i18n");
		preferenceService = (PreferenceService) moduleManager.getModule("preferences");
		parameterService = (GuiParameterService) moduleManager.getModule("parameters");
		providerService = (ProviderService) moduleManager.getModule("provider");
		dicomWorklist = (WorklistService) moduleManager.getModule("dicomWorklist");
		userService = (UserService) moduleManager.getModule("user");
		doubleClickService = (DoubleClickService) moduleManager.getModule("doubleclick");
		wordProcessorService = (WordProcessorService) moduleManager.getModule("wordprocessor");
		pmService = (PracticeManagementService) moduleManager.getModule("practicemanagement");

		// The default bundle is registered before it is fetched, under the same base name in both
		// calls.
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.patient.gui.patientGuiModuleText");
		myBundle = i18n.getBundle("com.renreria.lisa.modules.patient.gui.patientGuiModuleText");
		bug.logMessage(this, "Patient Module initializing...");

		bug.logMessage(this, "Vet format: " + formatService.isVetFormat());

		// Service lookups above must finish before these registrations, since each one
		// dereferences a service field set there.
		guiService.getMainViewManager().addView(this);
		patientService.addPatientListener(this);
		patientDAO.registerPatientDAOListener(this);
		providerGuiService.addProviderChangeListener(this);
		userVetService.addUserVetListener(this);
		userService.addUserChangeListener(this);
		propertiesService.addPropertiesListener(this);
		preferenceService.registerPreferenceListener(this);
		moduleManager.registerApplicationGoListener(this);
		dicomWorklist.registerDeviceDriverListener(this);
	}

	@Override
	public void destroy() throws ApplicationException {
	}

	// On the first call only, refreshes the search results later on the Swing event thread.
	private void firstTimeEventCheck() throws ApplicationException {
		// The flag is cleared before the refresh is queued, so repeated calls schedule at most one
		// refresh for the life of this module.
		if(firstTimeFlag){
			firstTimeFlag = false;
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					// Checked when the runnable runs on the event thread, not when it was queued,
					// so the refresh is skipped if the view panel has not been built by then.
					if (ourViewPanel != null) {
						try {
							try {
								refreshSearchResults();
							} catch (OrmException e) {
								// ORM failures go to the ORM service's handler; any
								// ApplicationException, including one thrown by that handler,
								// shuts the application down.
								ormService.handleOrmException(e);
							}
						} catch (ApplicationException e) {
							Application.getInstance().requestApplicationShutdown(e);
						}
					}
				}
			});
		}
	}

	@Override
	public void aboutToShow() throws ApplicationException {
		invokerService.getDefaultInvoker().clearInvoker();

		// Showing the view with a current patient replaces any earlier search with a one-row list
		// for that patient and drops the series results.
		if (patientService.getCurrentPatient() != null) {
			PatientEntity currentPatient = patientService.getCurrentPatient();
			List<PatientListDTO> list = new ArrayList<PatientListDTO>();
			// The row label is built from last, first and middle name in that argument order and
			// is paired with the patient's id.
			String s = TextUtilities.concatinateNamesLFM(currentPatient.getPatientLastName(),currentPatient.getPatientFirstName(), currentPatient.getPatientMiddleName());
			list.add(new PatientListDTO(s, currentPatient.getId()));
			searchResults = list;
			seriesResults.clear();
			try {
				// lastTab is moved to the search tab only if switching the display mode did not
				// throw.
				setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
				lastTab = SEARCH_TAB_INDEX;
			} catch (OrmException e) {
				ormService.handleOrmException(e);
			}
		}
	}

	@Override
	public JPanel getJPanel() throws ApplicationException {
		// The panel is built once on first request and reused afterwards.
		if (ourViewPanel != null) {
			return ourViewPanel;
		}
		else {
			generateOurViewPanel();
		}

		// Only reached on the first build; later calls return before touching the wait state.
		guiService.setGuiWait(false);
		return ourViewPanel;
	}

	/**
	 * Implements the {@link View} interface. <br><br>
	 * {@inheritDoc}
	 */
	@Override
	public boolean okayToHide() throws ApplicationException {
		// This view never blocks being hidden.
		return true;
	}

	@Override
	public void justHidden() throws ApplicationException {
	}

	@Override
	public void requestUpdate() throws ApplicationException {
		// Requires getJPanel to have run first; ourViewPanel and ourFilmStrip are used without
		// null checks.
		ourViewPanel.revalidate();
		ourViewPanel.repaint();
		ourFilmStrip.updateFilmStrip();
	}

	@Override
	public String getViewName() throws ApplicationException {
		return OUR_VIEW_NAME;
	}

	@Override
	public String getViewLabel() throws ApplicationException {
		// The bundle is loaded in initialize, so this must not be called before initialize has
		// run.
		String string = myBundle.getString("Patient.Gui.Tab.Name");
			PatientEntity currentPatient = patientService.getCurrentPatient();
			// With a current patient the label gets a second line holding that patient's name;
			// without one it is the bundle text alone.
			if (currentPatient != null) {
				return string + "\n" + TextUtilities.concatinateNamesLFM(currentPatient.getPatientFirstName(), currentPatient.getPatientMiddleName(), currentPatient.getPatientLastName());
			}
			else {
				return string;
			}

	}

	@Override
	public Icon getViewIcon() throws ApplicationException {
		// No icon is supplied for this view.
		return null;
	}

	@Override
	public int getViewWeight() {
		return 10;
	}

}
