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
import java.util.Set;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.Date;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import com.renreria.lisa.modules.data.facility.ProviderListDTO;
import com.renreria.lisa.modules.list.KeyValueListItem;
import com.toedter.calendar.JDateChooser;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import javax.swing.BorderFactory;
import java.awt.BorderLayout;
import java.text.Collator;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Iterator;
import javax.swing.JLabel;
import com.renreria.lisa.modules.data.patient.SearchTableDTO;
import com.renreria.lisa.modules.data.series.SeriesEntity;
import com.renreria.lisa.modules.data.study.StudyListDTO;
import com.renreria.lisa.modules.database.orm.OrmContext;
import com.renreria.lisa.modules.pssc.PSSCListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import com.renreria.lisa.modules.data.study.StudyEntity;
import javax.swing.JTextPane;
import javax.swing.text.StyledDocument;
import javax.swing.JCheckBox;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import javax.swing.JDialog;
import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.utils.JTextFieldLimit;
import java.awt.Font;
import com.renreria.lisa.modules.data.facility.FacilityEntity;
import com.renreria.lisa.modules.image.MediaItem;
import java.awt.Color;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.invoker.Command;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;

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
	// The list the results tree was last filled from (filling empties it); a search assigns a new one.
	private List<PatientListDTO> shownSearchResults;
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
						 "wordprocessor",
						 "practicemanagement");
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
		dicomWorklist.registerWorklistListener(this);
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

	/**
	 * Builds the panel from scratch. Tab and side panel state come from fields, so they survive a
	 * rebuild. myBundle, licenseModule, modeService and the services must be set before this runs.
	 */
	private void generateOurViewPanel() throws ApplicationException {
		
		// Create the view panel:
		ourViewPanel = new PatientGuiPanel();
		
		// Start without the status panel button.
		ourViewPanel.statusPanel.remove(ourViewPanel.statusButton);		

		// Using the same size as preferred and minimum keeps the side panel from being squeezed
		// below 300x300.
		Dimension dimension = new Dimension(WIDTH_FOR_SIDE_PANEL, 300);
		ourViewPanel.sidePanel.setPreferredSize(dimension);
		ourViewPanel.sidePanel.setMinimumSize(dimension);
		if (defaultSidePanelVisibility) {
			// The arrows show which way the next click moves the panel: > when it is open, < when
			// it is closed.
			ourViewPanel.stackHideShowButton.setText("<html>&gt<br/>&gt<br/>&gt</html>");
		}
		else {
			ourViewPanel.stackHideShowButton.setText("<html>&lt<br/>&lt<br/>&lt</html>");
			ourViewPanel.sidePanel.setVisible(false); // Start with side panel closed, only if not set to default visible.
		}
		
		ourViewPanel.stackHideShowButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (ourViewPanel.sidePanel.isVisible()) {
					ourViewPanel.sidePanel.setVisible(false);
					ourViewPanel.stackHideShowButton.setText("<html>&lt<br/>&lt<br/>&lt</html>");
					ourViewPanel.revalidate();
					ourViewPanel.repaint();
					// Storing the state in the field lets a rebuilt panel start the same way.
					defaultSidePanelVisibility = false;
				}
				else {
					ourViewPanel.sidePanel.setVisible(true);
					ourViewPanel.stackHideShowButton.setText("<html>&gt<br/>&gt<br/>&gt</html>");
					ourViewPanel.revalidate();
					ourViewPanel.repaint();
					defaultSidePanelVisibility = true;
				}
			}
		});
		
		ourViewPanel.emergencyPatientButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// OrmException goes to the ORM handler and the app keeps running. The outer catch
				// also covers ApplicationException thrown by that handler, and any
				// ApplicationException ends in a shutdown request.
				try {
					try {
						String validLocal = licenseModule.isSoftwareValid();
						// Only the statuses "Pass" and "ThirtyPass" allow creating a patient. Any
						// other status is decoded and shown to the user, and nothing is created.
						if(!(validLocal.equals("Pass") || validLocal.equals("ThirtyPass"))){
							JOptionPane.showMessageDialog(ourViewPanel, licenseModule.decodeStatusMessage(validLocal));
						}else{
							commandNewStatPatient();
						}
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				}catch(ApplicationException e){
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});

		ourViewPanel.newPatientButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent event) {
				try {
					try {
						String validLocal = licenseModule.isSoftwareValid();
						if(!(validLocal.equals("Pass") || validLocal.equals("ThirtyPass"))){
							JOptionPane.showMessageDialog(ourViewPanel, licenseModule.decodeStatusMessage(validLocal));
						}else{
							commandNewPatient();
						}
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				}catch(ApplicationException e){
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});
		// Viewer-only mode disables both creation buttons. Their listeners stay attached.
		if(modeService.isViewerOnlyMode()){
			ourViewPanel.emergencyPatientButton.setEnabled(false);
			ourViewPanel.newPatientButton.setEnabled(false);
		}

		ourViewPanel.clearPatientButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent event) {
				try {
					try {
						commandClearPatient();
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				}catch(ApplicationException e){
					Application.getInstance().requestApplicationShutdown(e);
				}				
			}
		});
		
		ourViewPanel.printPatientButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent event) {
				try {
					wordProcessorService.OpenWordProcessor();
				}catch(ApplicationException e){
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});
		
		// Add tool tips:
		ourViewPanel.newPatientButton.setToolTipText(myBundle.getString("Patient.Gui.new.patient.button.tooltip"));
		ourViewPanel.clearPatientButton.setToolTipText(myBundle.getString("Patient.Gui.clear.patient.button.tooltip"));
		ourViewPanel.printPatientButton.setToolTipText(myBundle.getString("Patient.Gui.print.patient.button.tooltip"));
		
		// Switch search and emergency icon if Human/Dental.
		if (formatService.isVetFormat()){
			// Let translation file override default tooltip.
			ourViewPanel.emergencyPatientButton.setToolTipText(myBundle.getString("Patient.Gui.stat.button.tooltip"));
			// The vet and dental branches replace the emergency button's text with an icon. In any
			// other format the button keeps its text and tooltip.
			iconHelperService.updateButton(ourViewPanel.breedSearchGoButton,"binoculares_32.png");
			ourViewPanel.breedSearchGoButton.setText(null);
			iconHelperService.updateButton(ourViewPanel.emergencyPatientButton,"emergency_add_48.png");
			ourViewPanel.emergencyPatientButton.setText(null);		
		}
		else if (formatService.isDentalFormat()){
			// Let translation file override default tooltip.
			ourViewPanel.emergencyPatientButton.setToolTipText(myBundle.getString("Patient.Gui.stat.button.tooltip.dental"));
			// Breed search does not apply to dental, so its button is hidden.
			ourViewPanel.breedSearchGoButton.setVisible(false);
			iconHelperService.updateButton(ourViewPanel.emergencyPatientButton,"anonymous_add.png");
			ourViewPanel.emergencyPatientButton.setText(null);
		}
		//always have this one.
		iconHelperService.updateButton(ourViewPanel.newPatientButton,"patient_add.png");
		ourViewPanel.newPatientButton.setText(null);		
		//always have this one.
		iconHelperService.updateButton(ourViewPanel.clearPatientButton,"patient_close.png");
		ourViewPanel.clearPatientButton.setText(null);		
		//always have this one.
		iconHelperService.updateButton(ourViewPanel.printPatientButton,"printer_48.png");
		ourViewPanel.printPatientButton.setText(null);				

		
		iconHelperService.updateButton(ourViewPanel.dateSearchGoButton,"binoculares_32.png");
		ourViewPanel.dateSearchGoButton.setText(null);				
		
		iconHelperService.updateButton(ourViewPanel.idSearchGoButton,"binoculares_32.png");
		ourViewPanel.idSearchGoButton.setText(null);							

		iconHelperService.updateButton(ourViewPanel.nameSearchGoButton,"binoculares_32.png");
		ourViewPanel.nameSearchGoButton.setText(null);							

		iconHelperService.updateButton(ourViewPanel.providerSearchGoButton,"binoculares_32.png");
		ourViewPanel.providerSearchGoButton.setText(null);							

		iconHelperService.updateButton(ourViewPanel.ownerSearchGoButton,"binoculares_32.png");
		ourViewPanel.ownerSearchGoButton.setText(null);			
		
		iconHelperService.updateButton(ourViewPanel.seriesCommentSearchGoButton,"binoculares_32.png");
		ourViewPanel.seriesCommentSearchGoButton.setText(null);					
		
		iconHelperService.updateButton(ourViewPanel.toothNumberSearchGoButton,"binoculares_32.png");
		ourViewPanel.toothNumberSearchGoButton.setText(null);			
		
		// Tabbed pane:
		if (formatService.isVetFormat()){
			// Name the first tab for owner and patient if Vet.
			ourViewPanel.infoTabPane.setTitleAt(PATIENT_TAB_INDEX, myBundle.getString("Patient.Gui.Owner.Patient.tab.name.Vet"));
		}
		else if (formatService.isDentalFormat()){ // then its human.
			ourViewPanel.infoTabPane.setTitleAt(PATIENT_TAB_INDEX, myBundle.getString("Patient.Gui.Family.Patient.tab.name.Human"));
		}
		ourViewPanel.infoTabPane.setTitleAt(SEARCH_TAB_INDEX, myBundle.getString("Patient.Gui.results.tab.name"));
		// This runs before the change listener below is attached, so it neither calls
		// setInfoDisplayMode nor changes lastTab.
		ourViewPanel.infoTabPane.setSelectedIndex(PATIENT_TAB_INDEX); // Default will now be Patient Info tab.

		ourViewPanel.patientTab.setSize(50, 50);

		// Restore the last selected tab.
		try {
			// lastTab is a field, so a rebuilt panel reopens the tab last chosen. Any value other
			// than 0 or 1 leaves the display mode untouched.
			if (lastTab == PATIENT_TAB_INDEX)
				setInfoDisplayMode(InfoMode.PATIENT_INFO);
			else if (lastTab == SEARCH_TAB_INDEX)
				setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
		} catch (OrmException e) {
			ormService.handleOrmException(e);
		}
		
		ourViewPanel.infoTabPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				try {
					if (disableTabChangeEvents) {
						return; // Tab change events are disabled while data is loading.
					}
					int tabNum = ourViewPanel.infoTabPane.getSelectedIndex();
					try {
						if (tabNum == PATIENT_TAB_INDEX) {
							setInfoDisplayMode(InfoMode.PATIENT_INFO);
							// lastTab is updated only after the mode switch succeeds. If it
							// throws, lastTab keeps the previous tab.
							lastTab = PATIENT_TAB_INDEX;
						} else if (tabNum == SEARCH_TAB_INDEX) {
							setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
							lastTab = SEARCH_TAB_INDEX;
						}
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				}catch(ApplicationException e){
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});
		
		try {
			generateSearchPanels();
		} catch (OrmException e) {
			ormService.handleOrmException(e);
		}
		
		// Hook up filmstrip:
		generateFilmstrip();
		
		// Escape cancels and space pauses the search result display:
		ourViewPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "updateSearchStop");	
		ourViewPanel.getActionMap().put("updateSearchStop", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (!searchResults.isEmpty()) {
					searchResults.clear();
					searchResultsPatientDTO = null;
					searchResultsTotal = 0;
					// While the display is paused a GUI wait is held. Clearing the results without
					// releasing it would leave the wait in place.
					if (pauseSearchDisplay) { // Then there is a hourglass waiting for this and we must let it go.
						guiService.setGuiWait(false);
					}
				}
				// The pause flag is reset even when there are no results, so the next search
				// starts unpaused.
				pauseSearchDisplay = false;
			}					
		});

		ourViewPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "updateSearchPause");	
		ourViewPanel.getActionMap().put("updateSearchPause", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Space does nothing unless a result list is loaded.
				if (!searchResults.isEmpty()) {
					pauseSearchDisplay = !pauseSearchDisplay; // Toggle pausing of the search result display.
					if (!pauseSearchDisplay){ // Resumed, so continue displaying.
						try {
							// Failures on resume are only logged; unlike the button handlers they
							// never request shutdown. Here this is the anonymous action, not the
							// module.
							resumeSearchResultsInfoDisplay();
						} catch (ApplicationException e1) {
							bug.logMessage(this, "ApplicationException: " + e1);
						} catch (OrmException e1) {
							bug.logMessage(this, "OrmException: " + e1);
						}
					}
				}
			}					
		});

		updateStatusText(null);
	}
	// Filmstrip:
	private void generateFilmstrip() throws ApplicationException {
		// Create filmstrip:
		ourFilmStrip = filmstripService.generateFilmstrip(false);
		// The filmstrip is added at "South" of the main panel and kept 130 px high.
		ourViewPanel.mainPanel.add(ourFilmStrip.getJPanel(), "South");
		Dimension d = new Dimension(130, FILM_STRIP_HEIGHT);
		ourFilmStrip.getJPanel().setPreferredSize(d);
		ourFilmStrip.getJPanel().setMinimumSize(d);
		ourFilmStrip.setSource(patientServiceStudyMediaSource);
		ourFilmStrip.setMediaList(patientService.getStudyMedia());
		
		ArrayList <JMenuItem> menuItems = new ArrayList<JMenuItem>();
		JMenuItem mi = new JMenuItem();
		mi.setText(myBundle.getString("Patient.Gui.Send.to.RecycleBin")); 
		mi.setIcon(iconService.getIcon("trash_16.png")); 
		mi.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// The menu item acts on whichever thumbnail the filmstrip last recorded as
				// clicked.
				MediaSourceWrapper msw = ourFilmStrip.getLastClickedMSW();
				try {
					try {
						commandDeleteMedia(msw);
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				}catch(ApplicationException e){
					Application.getInstance().requestApplicationShutdown(e);
				}					
			}
		});
			
		menuItems.add(mi);
		ourFilmStrip.setAdditionalMenuItems(menuItems);
	}
	
	/**
	 * Thumbnail clicks need no handling here.
	 */
	public void filmstripThumbnailClicked(MediaSourceWrapper clickedMSW) throws ApplicationException {
	}

	/**
	 * Brings up dialog and creates a statPatient.
	 */
	private void commandNewStatPatient() throws ApplicationException, OrmException {
		// The initial value is always overwritten. Only OK goes on; Cancel or closing the dialog
		// returns with nothing changed.
		int response = 1;
		if (formatService.isVetFormat()) {
			response = JOptionPane.showConfirmDialog(ourViewPanel.emergencyPatientButton, myBundle.getString("Patient.Gui.Stat.Patient.message"), myBundle.getString("Patient.Gui.Stat.patient.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
		}
		else {
			// Every non-vet format, dental or otherwise, uses the dental texts.
			response = JOptionPane.showConfirmDialog(ourViewPanel.emergencyPatientButton, myBundle.getString("Patient.Gui.Stat.Patient.message.dental"), myBundle.getString("Patient.Gui.Stat.patient.title.dental"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
		}
		if (response != JOptionPane.OK_OPTION) {
			return;
		}

		// Display the patient tab:
		setInfoDisplayMode(InfoMode.PATIENT_INFO);
		// The patient tab is shown before the stat patient is created.
		lastTab = PATIENT_TAB_INDEX;

		patientService.createStatPatient();
	}
	
	/**
	 * Brings up dialog and creates a patient.
	 */
	private void commandNewPatient() throws ApplicationException, OrmException {
		// Display the patient tab:
		setInfoDisplayMode(InfoMode.PATIENT_INFO);
		lastTab = PATIENT_TAB_INDEX;
		// Vet gets the owner and patient dialog. Every other format gets the dental dialog.
		if (formatService.isVetFormat()) {
			// null is sent in for owner and patient, so we're making a new patient.
			showOwnerPatientEditDialog(myBundle.getString("Patient.Gui.New.Patient.message.Vet"), myBundle.getString("Patient.Gui.New.Patient.title"), null, null, false, true, true, true);
		}
		else {
			// null is sent in for owner and patient, so we're making a new patient.
			showOwnerPatientEditDialogForDental(myBundle.getString("Patient.Gui.New.Patient.dental.message.Human"), myBundle.getString("Patient.Gui.New.Patient.title"), null, null);
		}
	}
	
	/**
     * Clears out the current patient and shows the search results.
     */
	private void commandClearPatient() throws ApplicationException, OrmException {
		// Clear the current owner, patient and study:
		patientService.setCurrentOwnerPatientStudy(null, null, null);
		// Make sure no study info is set:
		currentStudyForSearchResults = null;
		// We need to clear patient info.
    	setInfoDisplayMode(InfoMode.SEARCH_RESULTS); // Show Search results.
	}	
	
	/**
	 * Searches the day of the newest timestamp and the day before it, then shows the results tab.
	 */
	public void commandTodayYesterdayQuickSearch() throws ApplicationException, OrmException{

		currentStudyForSearchResults = null;
		// The current study and series are cleared before the results are replaced, so no earlier
		// selection stays active next to the new list.
		patientService.clearCurrentStudyAndSeries();

		Long maxTimestamp = patientDAO.getMaxTimestamp();
		// A null maximum means there is nothing to search. The tab is shown with the results
		// cleared instead of a stale list.
		if(maxTimestamp == null){
			searchResults.clear();
			setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
			lastTab = SEARCH_TAB_INDEX;
			return;
		}
		
		// Search the day of the latest timestamp and the day before.
		Date latestDate = new Date(maxTimestamp);
		long daysBack = 1; // One day back. Today and yesterday
		// The window is anchored on the newest stored timestamp, not the wall clock. One day is
		// 1000*60*60*24 = 86,400,000 ms, which fits in an int, and it is multiplied by the long
		// daysBack. If the latest record is at 14:00 on day D, the range runs from 00:00:00.000 on
		// D-1 to 23:59:59.000 on D.
		Date dayBefore = new Date(latestDate.getTime() - daysBack*(1000*60*60*24)); // One day earlier

		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(dayBefore);
		cal1.set(Calendar.HOUR_OF_DAY, 0);
		cal1.set(Calendar.MINUTE, 0);
		cal1.set(Calendar.SECOND, 0);
		cal1.set(Calendar.MILLISECOND, 0);
		
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(latestDate);
		cal2.set(Calendar.HOUR_OF_DAY, 23);
		cal2.set(Calendar.MINUTE, 59);
		cal2.set(Calendar.SECOND, 59);
		// The end bound is 23:59:59.000, so a record stamped in the last 999 ms of the day lies
		// after it.
		cal2.set(Calendar.MILLISECOND, 0);
		
		bug.logMessage(this, "start = " + cal1.getTime().toString());
		bug.logMessage(this, "end = " + cal2.getTime().toString());
		 
		searchResults = patientDAO.retrieveAllPatientsByDateRange(cal1.getTimeInMillis(), cal2.getTimeInMillis());

		// Series results from an earlier search are dropped so the series table does not mix with
		// the new patient results.
		if (!seriesResults.isEmpty()) {
			seriesResults.clear();
		}

		// Show search results:
		setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
		lastTab = SEARCH_TAB_INDEX;
	}
	
	private void commandAllPatientsQuickSearch() throws ApplicationException, OrmException {
		currentStudyForSearchResults = null;
		patientService.clearCurrentStudyAndSeries();
		Long startTime =  System.currentTimeMillis();
		searchResults = patientDAO.retrieveAllPatients();
		Long endTime =  System.currentTimeMillis();
		// Prints the retrieval time in milliseconds to standard output.
		System.out.println("retrieveAllPatients: " + (endTime-startTime));
		if (!seriesResults.isEmpty()) {
			seriesResults.clear();
		}
		setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
		lastTab = SEARCH_TAB_INDEX;
		guiService.setGuiWait(false);
	}

	private void commandDeletedPatientsQuickSearch() throws ApplicationException, OrmException {
		currentStudyForSearchResults = null;
		patientService.clearCurrentStudyAndSeries();
		searchResults = patientDAO.retrieveAllDeletedPatients();
		if (!seriesResults.isEmpty()) {
			seriesResults.clear();
		}

		// Show search results:
		setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
		lastTab = SEARCH_TAB_INDEX;
	}

	private void commandFlaggedPatientsQuickSearch() throws ApplicationException, OrmException {
		currentStudyForSearchResults = null;
		patientService.clearCurrentStudyAndSeries();
		searchResults = patientDAO.retrieveAllFlaggedPatients();
		if (!seriesResults.isEmpty()) {
			seriesResults.clear();
		}

		// Show search results:
		setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
		lastTab = SEARCH_TAB_INDEX;
	}

	private void commandLastMonthQuickSearch() throws ApplicationException, OrmException {
		currentStudyForSearchResults = null;
		patientService.clearCurrentStudyAndSeries();
		// Set up the current date.
		Date now = new Date();
		// Go 30 days back.
		Date start = new Date(now.getTime() - 30L*(1000*60*60*24));

		// Up to the end of today.
		Calendar cal2 = Calendar.getInstance();
		// The start is exactly 30 days before now and keeps the current time of day; it is not
		// moved to midnight. The 30L keeps the product in long: 30 × 86,400,000 = 2,592,000,000,
		// which is above the int maximum of 2,147,483,647.
		cal2.setTime(now);
		cal2.set(Calendar.HOUR_OF_DAY, 23);
		cal2.set(Calendar.MINUTE, 59);
		cal2.set(Calendar.SECOND, 59);
		cal2.set(Calendar.MILLISECOND, 0);

		bug.logMessage(this, "start = " + start.toString());
		bug.logMessage(this, "end = " + cal2.getTime().toString());

		searchResults = patientDAO.retrieveAllPatientsByDateRange(start.getTime(), cal2.getTimeInMillis()); 
		if (!seriesResults.isEmpty()) {
			seriesResults.clear();
		}
		// Show search results:
		setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
		lastTab = SEARCH_TAB_INDEX;
	}

    /* 
     * Search Methods Start
     */
    /**
     * Fill Patients for Stat Patients Quick Search
     *
     * @throws ApplicationException
     */
    private void commandStatPatientsQuickSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        // Runs before the input is checked, so the selection is gone even when the search returns
        // early.
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        searchResults = patientDAO.retrieveAllStatPatients();
        int count = 0;
        if (!seriesResults.isEmpty()) {
            seriesResults.clear();
        }
        for (PatientListDTO dto : searchResults) {
            count++;
        }
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = SEARCH_TAB_INDEX;
    }
    
    /**
     * Fill Patients for Worklist Patient Quick Search
     *
     * @throws ApplicationException
     */
    private void commandWorklistPatientQuickSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        searchResults = dicomWorklist.getDicomWorklist();
        // The worklist may return null. The wait cursor is then cleared and the display mode is
        // left unchanged, but searchResults stays null. Any later reader of searchResults must
        // therefore cope with null.
        if (searchResults == null) {
        	guiService.setGuiWait(false);
        	return;
        }
        if (!seriesResults.isEmpty()) {
            seriesResults.clear();
        }
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = SEARCH_TAB_INDEX;
    }

    /**
     * Fill Patients for Name Search
     *
     * @throws ApplicationException
     */
    private void commandPatientNameSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        String searchString = ourViewPanel.nameSearchTextField.getText().trim();
        // The current study and series were already cleared above, so an empty field still drops
        // the selection even though no search runs.
        if (searchString.length() == 0) {
            return;
        }
        // Splits on single spaces only. Runs of spaces produce empty tokens, which the loop below
        // drops. Tabs are not treated as separators.
        String[] sArray = searchString.split(" ");
        List<String> sList = new ArrayList<String>();
        // Remove all empty strings from array.
        for (String word : sArray) {
            if (word.length() > 0) {
                sList.add(word);
            }
        }
        // The two-word form is used only when the box is ticked and exactly two words remain. Any
        // other count, including one word, goes to the varargs lookup with the words in typed
        // order.
        if (ourViewPanel.exactNameCheckBox.isSelected() && sList.size() == 2) {
            String name = sList.get(0);
            String name2 = sList.get(1);
            // The string is never empty here, because empty tokens were filtered out above. A
            // trailing comma marks "Last, First" order. "Smith, John" and "John Smith" both end up
            // calling retrieveAllPatientsByName("John", "Smith").
            if (name.charAt(name.length() - 1) == ',') {
                name = name.substring(0, name.length() - 1);
                searchResults = patientDAO.retrieveAllPatientsByName(name2, name);
            } else {
                searchResults = patientDAO.retrieveAllPatientsByName(name, name2);
            }
        } else {
            searchResults = patientDAO.retrieveAllPatientsByName(sList.toArray(new String[0]));
        }

        if (!seriesResults.isEmpty()) {
            seriesResults.clear();
        }
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = SEARCH_TAB_INDEX;
    }

    /**
     * Fill Patients for Owner Name Search
     *
     * @throws ApplicationException
     */
    private void commandOwnerNameSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        String searchString = ourViewPanel.ownerSearchTextField.getText().trim();
        if (searchString.length() == 0) {
            return;
        }
        String[] sArray = searchString.split(" ");
        List<String> sList = new ArrayList<String>();
        // Remove all empty strings from array.
        for (String word : sArray) {
            if (word.length() > 0) {
                sList.add(word);
            }
        }
        if (sList.size() == 2) {
            String name = sList.get(0);
            String name2 = sList.get(1);
            // Checking if the first word ends with a comma
            if (name.charAt(name.length() - 1) == ',') {
                name = name.substring(0, name.length() - 1);
                searchResults = patientDAO.retrieveAllPatientsByOwnerName(name2, name);
            } else {
                searchResults = patientDAO.retrieveAllPatientsByOwnerName(name, name2);
            }
        } else {
            searchResults = patientDAO.retrieveAllPatientsByOwnerName(sList.toArray(new String[0]));
        }

        if (!seriesResults.isEmpty()) {
            seriesResults.clear();
        }
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = SEARCH_TAB_INDEX;
    }

    /**
     * Fill Patients for Patient Id Name Search
     *
     * @throws ApplicationException
     */
    private void commandPatientIdSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        // This text is not trimmed, unlike the other text searches. Leading or trailing spaces
        // reach the DAO as typed, and a field holding only spaces counts as non-empty.
        String searchString = ourViewPanel.idSearchTextField.getText();
        if (searchString.length() == 0) {
            return;
        }
        searchResults = patientDAO.retrieveAllPatientsById(searchString);
        if (!seriesResults.isEmpty()) {
            seriesResults.clear();
        }
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = SEARCH_TAB_INDEX;
    }

    /**
     * Fill Patients for Date range Search
     *
     * @throws ApplicationException
     */
    private void commandDateRangeSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        Date start = ourViewPanel.startJCalendar.getDate();
        Date end = ourViewPanel.endJCalendar.getDate();
        // Both dates are required. If either is empty, only the message is shown, and the
        // selection has already been cleared above.
        if (start == null || end == null) {
            JOptionPane.showMessageDialog(ourViewPanel.dateSearchGoButton, myBundle.getString("Patient.Gui.Search.date.range.message"));
            return;
        }
        //add 24 hours to end date to include end date results
        end = new Date(end.getTime() + 24 * 60 * 60 * 1000);
        bug.logMessage(this, "start = " + start.toString());
        bug.logMessage(this, "end = " + end.toString());
        // The end bound passed here is one full day (24 * 60 * 60 * 1000 = 86,400,000 ms) past the
        // picked end date. Picking 03/05/2024 for both fields therefore searches from 03/05 00:00
        // up to 03/06 00:00, which covers the whole chosen day. The product fits in an int, so it
        // does not overflow.
        searchResults = patientDAO.retrieveAllPatientsByDateRange(start.getTime(), end.getTime());
        if (!seriesResults.isEmpty()) {
            seriesResults.clear();
        }
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = SEARCH_TAB_INDEX;
    }

    /**
     * Fill Patients for Provider Name Search
     *
     * @throws ApplicationException
     */
    private void commandProviderNameSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        ProviderListDTO referringProvider = (ProviderListDTO) ourViewPanel.providerSearchComboBox.getSelectedItem();
        // The selected item is null when the combo is empty, for example when no providers were
        // loaded, and then no search runs.
        if (referringProvider == null) {
            return;
        }
        searchResults = patientDAO.retrieveAllPatientsByProvider(referringProvider.getId());
        if (!seriesResults.isEmpty()) {
            seriesResults.clear();
        }
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = SEARCH_TAB_INDEX;
    }

    /**
     * Fill Patients for Breed Search
     *
     * @throws ApplicationException
     */
    private void commandBreedSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        KeyValueListItem breed = (KeyValueListItem) ourViewPanel.breedSearchComboBox.getSelectedItem();
        // Null when the breed list is empty or nothing is selected. In dental format this panel is
        // hidden.
        if (breed == null) {
            return;
        }
        searchResults = patientDAO.retrieveAllPatientsByBreed(breed.getKey());
        if (!seriesResults.isEmpty()) {
            seriesResults.clear();
        }
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = SEARCH_TAB_INDEX;
    }

    /**
     * Fill Patients for Series Comment Search
     *
     * @throws ApplicationException
     */
    private void commandSeriesCommentSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        String searchString = ourViewPanel.seriesCommentSearchTextField.getText().trim();
        if (searchString.length() == 0) {
            return;
        }
        searchResults = patientDAO.retrieveAllPatientsBySeriesComment(searchString);
        // Only the comment and tooth-number searches fill seriesResults. Every other search
        // empties it, so a non-empty list always belongs to the latest of these two searches.
        seriesResults = seriesDAO.retrieveSeriesBySeriesComment(searchString);
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = SEARCH_TAB_INDEX;
    }
    
    /**
     * Fill Patients for Tooth Number Search
     *
     * @throws ApplicationException
     */
    private void commandToothNumberSearch() throws ApplicationException, OrmException {
        currentStudyForSearchResults = null;
        patientService.clearCurrentStudyAndSeries(); // remove any selected patient/study/series
        String searchString = ourViewPanel.toothNumberSearchTextField.getText().trim();
        // Empty input shows a message here, while the name, owner and comment searches simply
        // return with no feedback.
        if (searchString == null || searchString.isEmpty()) {
            JOptionPane.showMessageDialog(ourViewPanel.toothNumberSearchGoButton, myBundle.getString("Patient.Gui.Search.ToothNumber.message"));
            return;
        }
        
        searchResults = patientDAO.retrieveAllPatientsByToothNumber(searchString);
        // Replaces seriesResults with the series that match this tooth number, paired with the
        // patient list above.
        seriesResults = seriesDAO.getSeriesEntitiesforToothNumber(searchString);
        setInfoDisplayMode(PatientGuiModule.InfoMode.SEARCH_RESULTS);
        lastTab = SEARCH_TAB_INDEX;
    }

    /**
     * Generates and formats the various search panels according to the
     * formatService's format
     *
     * @throws ApplicationException
     */
    private void generateSearchPanels() throws ApplicationException, OrmException {
        // Each call adds another listener to every button and text field. A second call would run
        // each search twice per click and would rebuild the date choosers, dropping any dates
        // already picked.
        ourViewPanel.topLabel.setText(myBundle.getString("Patient.Gui.Search.options"));
        ourViewPanel.quickSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.quick")));
        ourViewPanel.nameSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.name")));
        ourViewPanel.idSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.ID")));
        ourViewPanel.dateSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.date")));

        ourViewPanel.seriesCommentSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.comment")));

        ourViewPanel.toothNumberSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.Toothnumber")));
        
        // Vet format shows provider, breed and owner searches with vet wording. Dental format
        // relabels provider as dentist and hides breed and owner. In any other format these three
        // panels keep the look they were built with.
        if (formatService.isVetFormat()) {
            ourViewPanel.providerSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.provider")));
            ourViewPanel.breedSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.breed.Vet")));
            ourViewPanel.breedSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.breed.tooltip.Vet"));
            ourViewPanel.ownerSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.owner.Vet")));
            ourViewPanel.ownerSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.owner.tooltip.Vet"));
            ourViewPanel.providerSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.provider.tooltip"));
        } else if (formatService.isDentalFormat()) {
            ourViewPanel.providerSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.dentist")));
            ourViewPanel.breedSearchPanel.setVisible(false);
            // The owner panel gets its family label and tooltip even though the next lines hide
            // it, so showing it again later needs no relabelling.
            ourViewPanel.ownerSearchPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Patient.Gui.Search.family.Human")));
            ourViewPanel.ownerSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.family.tooltip.Human"));
            ourViewPanel.ownerSearchPanel.setVisible(false);
            ourViewPanel.providerSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.dentist.tooltip"));
        }

        ourViewPanel.quickSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.quick.tooltip"));
        ourViewPanel.nameSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.name.tooltip"));
        ourViewPanel.idSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.ID.tooltip"));
        ourViewPanel.dateSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.date.tooltip"));
        ourViewPanel.seriesCommentSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.comments.tooltip"));
        ourViewPanel.toothNumberSearchPanel.setToolTipText(myBundle.getString("Patient.Gui.Search.Toothnumber.tooltip"));
        
        ourViewPanel.startDateLabel.setText(myBundle.getString("Patient.Gui.Search.Start.Date"));
        ourViewPanel.endDateLabel.setText(myBundle.getString("Patient.Gui.Search.End.Date"));

        generateQuickSearchGui();

        // Replace start and end date text field with date chooser
        GridBagLayout gbl_dateSearchPanel = (GridBagLayout) ourViewPanel.dateSearchPanel.getLayout();
        Component component;
        GridBagConstraints constraints;
        // Walks the components from last to first because each match is removed and re-added at
        // the same index c. The constraints are read before remove() because GridBagLayout drops a
        // component's constraints once it is removed, and the chooser must take the text field's
        // exact grid cell.
        for (int c = ourViewPanel.dateSearchPanel.getComponentCount() - 1; c >= 0; c--) {
            component = ourViewPanel.dateSearchPanel.getComponent(c);
            constraints = gbl_dateSearchPanel.getConstraints(component);

            if (component.equals(ourViewPanel.endDateTextField)) {
                ourViewPanel.endJCalendar = new JDateChooser();
                // Both choosers use the module's dateFormat, "MM/dd/yyyy", for example 03/05/2024.
                ourViewPanel.endJCalendar.setDateFormatString(dateFormat);
                ourViewPanel.dateSearchPanel.remove(c);
                ourViewPanel.dateSearchPanel.add(ourViewPanel.endJCalendar, constraints, c);
            } else if (component.equals(ourViewPanel.startDateTextField)) {
                ourViewPanel.startJCalendar = new JDateChooser();
                ourViewPanel.startJCalendar.setDateFormatString(dateFormat);
                ourViewPanel.dateSearchPanel.remove(c);
                ourViewPanel.dateSearchPanel.add(ourViewPanel.startJCalendar, constraints, c);
            }
        }

        // The combos are filled before the listeners are attached, so the provider and breed
        // searches start with items to pick.
        retrieveAllProvidersFillComboBox();
        retrieveAllBreedListFillComboBox();
        ourViewPanel.exactNameCheckBox.setText(myBundle.getString("Patient.Gui.exact.Name.Label"));
        ourViewPanel.exactNameCheckBox.setSelected(false);
        // Activate the buttons

        ourViewPanel.nameSearchGoButton.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        // An OrmException goes to ormService. Any ApplicationException, whether
                        // thrown by the search or by handleOrmException itself, reaches the outer
                        // catch and requests shutdown. The same two-level pattern is repeated for
                        // every listener below.
                        try {
                            try {
                                commandPatientNameSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });
        // Pressing Enter in the name field runs the same search as the button. The owner, ID,
        // series-comment and tooth-number fields do the same. The date, provider and breed
        // searches only have their buttons.
        ourViewPanel.nameSearchTextField.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandPatientNameSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });

        ourViewPanel.ownerSearchGoButton.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandOwnerNameSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });
        ourViewPanel.ownerSearchTextField.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandOwnerNameSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });

        ourViewPanel.idSearchGoButton.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandPatientIdSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });
        ourViewPanel.idSearchTextField.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandPatientIdSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });

        ourViewPanel.dateSearchGoButton.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandDateRangeSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });

        ourViewPanel.providerSearchGoButton.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandProviderNameSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });

        ourViewPanel.breedSearchGoButton.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandBreedSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });

        ourViewPanel.seriesCommentSearchGoButton.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandSeriesCommentSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });

        ourViewPanel.seriesCommentSearchTextField.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandSeriesCommentSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });
        
        ourViewPanel.toothNumberSearchTextField.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandToothNumberSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });
        
        ourViewPanel.toothNumberSearchGoButton.addActionListener(
                new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        try {
                            try {
                                commandToothNumberSearch();
                            } catch (OrmException ex) {
                                ormService.handleOrmException (ex);
                            }
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                    }
                });
        
    }

    /** Fill list of providers for search if any
     *
     */

    public void retrieveAllProvidersFillComboBox () {
       try {
           try {
               // This method is public and can run before the panel exists. In that case it does
               // nothing and leaves the combo unfilled.
               if (ourViewPanel != null) {
                    List<ProviderListDTO> providers = facilityDAO.retrieveAllProviders(false);
                    // Clearing first lets repeated calls refresh the list instead of appending
                    // duplicate providers.
                    ourViewPanel.providerSearchComboBox.removeAllItems();                                
                    for (ProviderListDTO provider : providers) {
                        ourViewPanel.providerSearchComboBox.addItem(provider);
                    }
               }
           } catch (OrmException ex) {
                ormService.handleOrmException (ex);
           }
       } catch (ApplicationException ex) {
            Application.getInstance().requestApplicationShutdown(ex);
       }
    }

  /**
   * Refills the breed search combo box from the "breed" list. Removing the old items first keeps
   * repeated calls from adding duplicates. An ApplicationException requests application shutdown.
   */
  public void retrieveAllBreedListFillComboBox()
  {
    try {
      List breeds = listService.generateList("breed", null);

      // Collections.sort uses the items' natural order, so every element must be Comparable; the
      // loop below treats each element as a KeyValueListItem.
      Collections.sort(breeds);

      ourViewPanel.breedSearchComboBox.removeAllItems();
      for (Iterator<KeyValueListItem> i = breeds.iterator(); i.hasNext();) {
        ourViewPanel.breedSearchComboBox.addItem(i.next());
      }

    } catch (ApplicationException cve) {
      Application.getInstance().requestApplicationShutdown(cve);
    }

  }

  /**
   * Sets labels, tooltips and click handlers for the quick-search buttons. Listeners are added on
   * every call, so calling this twice would run each search twice per click.
   */
  private void generateQuickSearchGui() throws ApplicationException
  {
    ourViewPanel.todayYesterdayQSButton.setText(myBundle.getString("Patient.Gui.Quick.Search.Button.Recent"));
    ourViewPanel.deletedPatientsQSButton.setText(myBundle.getString("Patient.Gui.Quick.Search.Button.deleted"));
    ourViewPanel.flaggedPatientsQSButton.setText(myBundle.getString("Patient.Gui.Quick.Search.Button.Flagged"));
    ourViewPanel.lastMonthQSButton.setText(myBundle.getString("Patient.Gui.Quick.Search.Button.month"));
    // When neither vet nor dental format is active, the STAT button keeps its previous label.
    if (formatService.isVetFormat()) {
      ourViewPanel.statPatientsQSButton.setText(myBundle.getString("Patient.Gui.Quick.Search.Button.STAT"));
    } else if (formatService.isDentalFormat()) {
      ourViewPanel.statPatientsQSButton.setText(myBundle.getString("Patient.Gui.Quick.Search.Button.Emergency"));
    }
    ourViewPanel.showAllPatientsQSButton.setText(myBundle.getString("Patient.Gui.Quick.Search.Button.ALL"));
    ourViewPanel.worklistQSButton.setText(myBundle.getString("Patient.Gui.Quick.Search.Button.Worklist"));

    ourViewPanel.todayYesterdayQSButton.setToolTipText(myBundle.getString("Patient.Gui.recent.Tooltip"));
    ourViewPanel.deletedPatientsQSButton.setToolTipText(myBundle.getString("Patient.Gui.Deleted.Tooltip"));
    ourViewPanel.flaggedPatientsQSButton.setToolTipText(myBundle.getString("Patient.Gui.Flagged.Tooltip"));
    ourViewPanel.lastMonthQSButton.setToolTipText(myBundle.getString("Patient.Gui.Month.Tooltip"));
    ourViewPanel.statPatientsQSButton.setToolTipText(myBundle.getString("Patient.Gui.STAT.Tooltip"));
    ourViewPanel.showAllPatientsQSButton.setToolTipText(myBundle.getString("Patient.Gui.All.Tooltip"));
    ourViewPanel.worklistQSButton.setToolTipText(myBundle.getString("Patient.Gui.worklist.tooltip"));

    ourViewPanel.todayYesterdayQSButton.addActionListener(new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {

        // ORM errors go to the ORM service's handler. An ApplicationException from the search or
        // from that handler requests application shutdown. The other buttons follow the same
        // pattern.
        try {
          try {
            commandTodayYesterdayQuickSearch();
          } catch (OrmException oe) {
            ormService.handleOrmException(oe);
          }
        } catch (ApplicationException cve) {
          Application.getInstance().requestApplicationShutdown(cve);
        }
      }
    });

    ourViewPanel.deletedPatientsQSButton.addActionListener(new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {
        try {
          try {
            commandDeletedPatientsQuickSearch();
          } catch (OrmException oe) {
            ormService.handleOrmException(oe);
          }
        } catch (ApplicationException cve) {
          Application.getInstance().requestApplicationShutdown(cve);
        }
      }
    });

    ourViewPanel.flaggedPatientsQSButton.addActionListener(new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {

        try {
          try {
            commandFlaggedPatientsQuickSearch();
          } catch (OrmException oe) {
            ormService.handleOrmException(oe);
          }
        } catch (ApplicationException cve) {
          Application.getInstance().requestApplicationShutdown(cve);

        }
      }
    });

    ourViewPanel.lastMonthQSButton.addActionListener(new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {

        try {
          try {
            commandLastMonthQuickSearch();
          } catch (OrmException oe) {
            ormService.handleOrmException(oe);
          }
        } catch (ApplicationException cve) {
          Application.getInstance().requestApplicationShutdown(cve);

        }
      }
    });

    ourViewPanel.statPatientsQSButton.addActionListener(new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {

        try {
          try {
            commandStatPatientsQuickSearch();
          } catch (OrmException oe) {
            ormService.handleOrmException(oe);
          }
        } catch (ApplicationException cve) {
          Application.getInstance().requestApplicationShutdown(cve);

        }
      }
    });

    ourViewPanel.showAllPatientsQSButton.addActionListener(new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {

        try {
          try {
            commandAllPatientsQuickSearch();
          } catch (OrmException oe) {
            ormService.handleOrmException(oe);
          }
        } catch (ApplicationException cve) {
          Application.getInstance().requestApplicationShutdown(cve);
        }

      }
    });
    ourViewPanel.worklistQSButton.addActionListener(new ActionListener()
    {

      @Override
      public void actionPerformed(ActionEvent e)
      {

        try {
          try {
            commandWorklistPatientQuickSearch();
          } catch (OrmException oe) {
            ormService.handleOrmException(oe);
          }
        } catch (ApplicationException cve) {
          Application.getInstance().requestApplicationShutdown(cve);
        }

      }
    });
  }

  /**
   * @see com.renreria.lisa.core.modulemanager.ApplicationGoListener#processGo()
   */
  @Override
  public void processGo() throws ApplicationException
  {}

  /**
   * @see com.renreria.lisa.core.modulemanager.ApplicationGoListener#processGoVisual()
   */
  @Override
  public void processGoVisual() throws ApplicationException
  {}

  /**
   * Shows the worklist search results.
   * 
   * @param results
   *          The patients found, or null if there are none to show.
   */
  @Override
  public void worklistResultsReady(List<PatientListDTO> results)
  {
    // The field is set before the null check, so a null result leaves searchResults null and only
    // ends the wait state.
    searchResults = results;
    if (searchResults == null) {
      guiService.setGuiWait(false);
      return;
    }

    // Series ids from an earlier search do not belong to these results.
    if (!(seriesResults.isEmpty()))
      seriesResults.clear();

    // Errors are logged and not rethrown, so the wait state is still cleared below.
    try {
      setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
    } catch (ApplicationException ae) {
      bug.logMessage(this, "Application Exception: " + ae);

    } catch (OrmException oe) {
      bug.logMessage(this, "ORM Exception: " + oe);

    }
    // Tab 1 is the search results tab selected above.
    lastTab = SEARCH_TAB_INDEX;
    guiService.setGuiWait(false);
  }

  /**
   * Switches the info area between search results on tab 1 and patient info on tab 0.
   * currentInfoMode changes only when the switch finishes, so an exception leaves the old mode in
   * place.
   */
  private void setInfoDisplayMode(InfoMode mode) throws ApplicationException, OrmException
  {
    bug.logMessage(this, "setInfoDisplayMode called - make sure this is not called twice each time!!!");
    
    // Leaving patient info, or showing it again, drops the info panel so it is built anew.
    if (currentInfoMode == InfoMode.PATIENT_INFO)
    {
    	ourPatientInfoPanel = null;
    }
    if (mode == InfoMode.SEARCH_RESULTS) {
      if (searchResultsTreeTable == null) {
        buildSearchResultsInfoDisplay();
      }
      else if (currentInfoMode == InfoMode.PATIENT_INFO) {
        ourViewPanel.infoDisplayPanelInner.removeAll();
        ourViewPanel.infoDisplayPanelInner.add(searchResultsScrollPanel, BorderLayout.CENTER);
        ourViewPanel.infoDisplayPanelInner.add(searchResultsToolBar, BorderLayout.NORTH);
        if (searchResults != shownSearchResults) updateSearchResultsInfoDisplay();
      } else {
        // searchResults treetable already exists, but just change it out with
        // the new values ....
        updateSearchResultsInfoDisplay();
      }

      // The large-database dialog is closed once results are on screen.
      if (ldd != null) {
        ldd.dispose();
        ldd = null;
      }

      // Select the matching tab without firing tab change events
      if (ourViewPanel.infoTabPane.getSelectedIndex() != SEARCH_TAB_INDEX) {
        disableTabChangeEvents = true;
        ourViewPanel.infoTabPane.setSelectedIndex(SEARCH_TAB_INDEX);
        disableTabChangeEvents = false;
      }

    } else if (mode == InfoMode.PATIENT_INFO) {
      displayPatientInfoDisplay();

      // Select the matching tab without firing tab change events
      if (ourViewPanel.infoTabPane.getSelectedIndex() != PATIENT_TAB_INDEX ) {
        disableTabChangeEvents = true;
        ourViewPanel.infoTabPane.setSelectedIndex(PATIENT_TAB_INDEX);
        disableTabChangeEvents = false;
      }

    } else if (mode == InfoMode.NONE) {
      // NONE empties the panel and shows a label, then throws, so currentInfoMode and the clear
      // button are left as they were.
      ourViewPanel.infoDisplayPanelInner.removeAll();
      JLabel noneLabel = new JLabel("What should we say when this is in NONE mode?");
      ourViewPanel.infoDisplayPanelInner.add(noneLabel);

      throw new ApplicationException("Error 218: NONE mode not supported at this time.");
    }

    currentInfoMode = mode;

    // The clear button is enabled only while a current patient exists.
    if (patientService.getCurrentPatient() == null) {
      ourViewPanel.clearPatientButton.setEnabled(false);
    } else {
      ourViewPanel.clearPatientButton.setEnabled(true);
    }

    // After removeAll and add, Swing needs revalidate to lay out the new children and repaint to
    // draw them.
    ourViewPanel.revalidate();
    ourViewPanel.repaint();
  }

  /**
   * Sorts the children of treeToBeSorted in place by one column and returns that same node. Every
   * row is compared with every later one, so 1,000 rows take 499,500 comparisons.
   */
  private MyNode sortTreeBasedOnColumnSelected(MyNode treeToBeSorted, int colNumToSortOn, String colTitle)
  {
    // A negative column returns the tree untouched, without changing reverse or lastColNum.
    if (colNumToSortOn < 0)
      return treeToBeSorted;
    MyNode root = new MyNode();

    // Sorting on the same column again toggles the sort order
    if (colNumToSortOn == lastColNum) {
      if (reverse) {
        reverse = false;
      } else {
        reverse = true;
      }
    } else {
      reverse = false;
    }

    int nodeCount = 0;
    // Collator orders text by the default locale's rules; its compare(Object, Object) casts both
    // values to String.
    Collator col = Collator.getInstance();

    // Put the parent/root node into a root parent variable
    root = treeToBeSorted;

    // With one child the method returns before lastColNum is recorded, although reverse has
    // already flipped.
    nodeCount = root.getChildCount();

    // If there is only one child node there is no sorting needed
    if (root.getChildCount() == 1)
      return root;

    boolean isDateColumn = false;

    // Parsing uses the default locale's MEDIUM date form, or SHORT date-time for the last-study
    // columns, so the displayed text must have been formatted the same way.
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

    // Date columns are recognised only by these header titles; any other title is collated as
    // text.
    if (colTitle.equals("DOB")) {
      isDateColumn = true;
      dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    }
    
    if ((colTitle.equals("Last Study")) || (colTitle.equals("Último estudio")) ) {
      isDateColumn = true;
      dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
    }

    if (reverse) {
      for (int i = 0; i < nodeCount; i++) {
        for (int k = (i + 1); k < nodeCount; k++) {
          boolean needToMove = false;
          Object lastCol = root.getChildAt(i).getValueAt(colNumToSortOn);
          Object nextCol = root.getChildAt(k).getValueAt(colNumToSortOn);
          
          if (!(isDateColumn)) {
            // Reverse mode moves row k up when it collates after row i, giving descending rows;
            // equal values never move.
            if (col.compare(root.getChildAt(i).getValueAt(colNumToSortOn), root.getChildAt(k).getValueAt(colNumToSortOn)) < 0) needToMove = true;
            
            if (needToMove) {
              // A moved row is rebuilt, not moved. Its columns are copied as strings and its
              // children are replaced by one "Loading study records..." placeholder, so any study
              // rows already loaded under it are dropped and a Date value becomes its toString
              // text.
              MyNode node = new MyNode();
              node.setUserObject(root.getChildAt(k).getUserObject());

              node.setAllowsChildren(true);
              node.setPatient(true);

              for (int kk = 0; kk < root.getChildAt(k).getColumnCount(); kk++) {
                node.addColumn(root.getChildAt(k).getValueAt(kk).toString());
              }

              // The copy goes in above row i; removing at k+1 afterwards keeps the child count at
              // nodeCount, so the loop bounds stay valid.
              root.insert(node, i);

              MyNode studyPlaceholder = new MyNode();
              studyPlaceholder.setAllowsChildren(false);
              studyPlaceholder.addColumn("Loading study records...");
              studyPlaceholder.setStudyPlaceholder(true);
              node.add(studyPlaceholder);

              // The original node has moved down by one after the insert
              root.remove((k + 1));

            }
          } else {
            // Parse the displayed text back into a date
            Date lastDate = null;
            Date nextDate = null;

            if (!(lastCol instanceof Date)) {
              try {
                lastDate = dateFormat.parse(lastCol.toString());
              } catch (ParseException pe) {
                bug.logMessage(this, pe.toString());
              }
            }

            if (!(nextCol instanceof Date)) {
              try {
                nextDate = dateFormat.parse(nextCol.toString());
              } catch (ParseException pe) {
                bug.logMessage(this, pe.toString());
              }
            }

            // A pair is swapped only when both values parse to dates; if either fails, the failure
            // is logged and the pair stays as it is.
            if ((lastDate != null) && (nextDate != null)) {

              if (lastDate.before(nextDate)) {
                needToMove = true;
              }

            }
            if (needToMove) {
              MyNode node = new MyNode();
              node.setUserObject(root.getChildAt(k).getUserObject());

              node.setAllowsChildren(true);
              node.setPatient(true);

              for (int kk = 0; kk < root.getChildAt(k).getColumnCount(); kk++) {
                node.addColumn(root.getChildAt(k).getValueAt(kk).toString());
              }

              root.insert(node, i);

              MyNode studyPlaceholder = new MyNode();
              studyPlaceholder.setAllowsChildren(false);
              studyPlaceholder.addColumn("Loading study records...");
              studyPlaceholder.setStudyPlaceholder(true);
              node.add(studyPlaceholder);

              // The original node has moved down by one after the insert
              root.remove((k + 1));

            }
          }
        }
        // Report sort progress
        guiService.setGuiWaitProgress(i, nodeCount);
      }
    }
    else {
      for (int i = 0; i < nodeCount; i++) {
        for (int k = (i + 1); k < nodeCount; k++) {
          boolean needToMove = false;
          Object lastCol = root.getChildAt(i).getValueAt(colNumToSortOn);
          Object nextCol = root.getChildAt(k).getValueAt(colNumToSortOn);

          if (!(isDateColumn)) {
            // Normal mode moves row k up when it collates before row i, giving ascending rows;
            // equal values never move.
            if (col.compare(lastCol, nextCol) > 0) needToMove = true;

            if (needToMove) {
              MyNode node = new MyNode();
              node.setUserObject(root.getChildAt(k).getUserObject());

              node.setAllowsChildren(true);
              node.setPatient(true);

              for (int kk = 0; kk < root.getChildAt(k).getColumnCount(); kk++) {
                node.addColumn(root.getChildAt(k).getValueAt(kk).toString());
              }

              root.insert(node, i);

              MyNode studyPlaceholder = new MyNode();
              studyPlaceholder.setAllowsChildren(false);
              studyPlaceholder.addColumn("Loading study records...");
              studyPlaceholder.setStudyPlaceholder(true);
              node.add(studyPlaceholder);

              // The original node has moved down by one after the insert
              root.remove((k + 1));

            }
          } else {
            // Parse the displayed text back into a date
            Date lastDate = null;
            Date nextDate = null;

            if (!(lastCol instanceof Date)) {
              try {
                lastDate = dateFormat.parse(lastCol.toString());
              } catch (ParseException pe) {
                bug.logMessage(this, pe.toString());
              }
            }

            if (!(nextCol instanceof Date)) {
              try {
                nextDate = dateFormat.parse(nextCol.toString());
              } catch (ParseException pe) {
                bug.logMessage(this, pe.toString());
              }
            }

            if ((lastDate != null) && (nextDate != null)) {

              if (lastDate.after(nextDate)) {
                needToMove = true;
              }

            }
            if (needToMove) {
              MyNode node = new MyNode();
              node.setUserObject(root.getChildAt(k).getUserObject());

              node.setAllowsChildren(true);
              node.setPatient(true);
              for (int kk = 0; kk < root.getChildAt(k).getColumnCount(); kk++) {
                node.addColumn(root.getChildAt(k).getValueAt(kk).toString());
              }

              root.insert(node, i);

              MyNode studyPlaceholder = new MyNode();
              studyPlaceholder.setAllowsChildren(false);
              studyPlaceholder.addColumn("Loading study records...");
              studyPlaceholder.setStudyPlaceholder(true);
              node.add(studyPlaceholder);

              // The original node has moved down by one after the insert
              root.remove((k + 1));

            }
          }
        }
        // Report sort progress
        guiService.setGuiWaitProgress(i, nodeCount);
      }
    }

    // Recorded only after the sort loops finish, so the next call can tell whether the same column
    // was chosen again.
    lastColNum = colNumToSortOn;
    return root;
  }

	/**
	 * Displays the results of a patient search in a JXTreeTable
	 * @throws OrmException
	 */
	@Deprecated
	private void displaySearchResultsInfoDisplay() throws ApplicationException, OrmException {

		bug.logMessage(this,"Start building results tab.");

		guiService.setGuiWaitText(myBundle.getString("Patient.Gui.Status.Building.Search.Results"));

		// Clearing first stops repeated calls from stacking a second scroll pane and toolbar into
		// the panel.
		ourViewPanel.infoDisplayPanelInner.removeAll();

		MyNode parent = null;
		MyNode child = null;

		String resultSearch = myBundle.getString("Patient.Gui.Search.Results");
		/* The species and breed lists are loaded once and matched in memory
		 * against the IDs of each patient.
		 */
		List<KeyValueListItem> speciesList = null;
		List<KeyValueListItem> breedList = null;

		MyNode root = new MyNode();
		// The root carries a DTO with ID 0 only to hold the heading text. Because the root is
		// shown, its first column is the title line, and it is replaced by the no-results text
		// when the list is empty.
		root.setUserObject(new PatientListDTO(resultSearch, new Long(0)));
		root.setAllowsChildren(true);
		root.addColumn(resultSearch);

		// Both lists are loaded once here and matched in memory for every patient, instead of
		// being queried per row.
		speciesList = listService.generateList("species", null);
		breedList = listService.generateList("breed", null);

		long startTime = System.currentTimeMillis();

		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

		// One ORM context serves every per-patient lookup in the loop. The finally block closes it
		// even if a lookup throws.
		OrmContext ormContext = ormService.getOrmContext( "PatientGuiModule.displaySearchResultsInfoDisplay");
		try {

			int numberOfResults = searchResults.size();
			
			bug.logMessage(this,"Total number of search results: " + numberOfResults);

			int itemNumber = 1;
			int f;

			for (Iterator<PatientListDTO> resultsIterator = searchResults.iterator();resultsIterator.hasNext();) {
				PatientListDTO result = resultsIterator.next();
				// Progress is 1-based, so the last patient reports n of n. For example, 3 results
				// report 1/3, 2/3 and 3/3.
				guiService.setGuiWaitProgress(itemNumber++, numberOfResults);
				parent = new MyNode();
				parent.setAllowsChildren(true);
				parent.setPatient(true);
				parent.setUserObject(result);

				long start1 = System.currentTimeMillis();
				SearchTableDTO searchTableDTO = patientDAO.retrieveSearchResultEntry(result.getId(), ormContext);
				long end1 = System.currentTimeMillis();
				System.out.println("retrieveSearchResultEntry: " + (end1 - start1));

				// Null IDs become empty strings so the equals tests below never see null. Any ID
				// with no match keeps the default "None" species or "Other" breed text.
				String speciesId = searchTableDTO.speciesId;
				if (speciesId == null) speciesId = "";
				String breedId = searchTableDTO.breedId;
				if (breedId == null) breedId = "";
				String speciesDescription = myBundle.getString("Patient.Gui.None");
				String breedDescription = myBundle.getString("Patient.Gui.Other");

				/*
				 * Converting IDs into Strings.
				 */
				KeyValueListItem speciesItem;
				// This is a linear scan, so each patient costs one pass over the species list.
				for (f = 0; f<speciesList.size(); ++f) {
					speciesItem = speciesList.get(f);
					if (speciesItem.getKey().equals(speciesId) == true) {
						speciesDescription = speciesItem.getValue();
						break;
					}
				}

				KeyValueListItem breedItem;
				for (f = 0; f<breedList.size(); ++f) {
					breedItem = breedList.get(f);
					if (breedItem.getKey().equals(breedId) == true) {
						breedDescription = breedItem.getValue();
						break;
					}
				}

				// Date of birth of patient
				Long dateOfBirth = searchTableDTO.DOB;
				DateFormat dateFormatDOB = null;
				String dobString = "---";

				// DOB holds epoch milliseconds. A missing value shows as "---".
				if (dateOfBirth != null) {
					dateFormatDOB = DateFormat.getDateInstance(DateFormat.MEDIUM);
					Date dateDOB = new Date(dateOfBirth.longValue());
					dobString = dateFormatDOB.format(dateDOB);
				}

				// Gender of patient
				String gender = TextUtilities.convertNullToEmptyString(searchTableDTO.gender);

				String lastStudy = "---";
				// lastStudyDate is read only when numStudies is positive. It must be non-null
				// whenever studies exist.
				if (searchTableDTO.numStudies > 0) {
					lastStudy = dateFormat.format(new Date(searchTableDTO.lastStudyDate.longValue()));
				}

				/*
				 * Add the columns of data to the patient node.
				 */
				if (formatService.isVetFormat()) {

					parent.addColumn(result.getName());
					parent.addColumn(searchTableDTO.patientId);
					parent.addColumn(searchTableDTO.owners);
					parent.addColumn(speciesDescription);
					parent.addColumn(breedDescription);
					parent.addColumn(dobString);
					parent.addColumn(gender);
					parent.addColumn(lastStudy);
					parent.addColumn("" + searchTableDTO.numStudies);
					parent.addColumn(searchTableDTO.providerFullName);
				}
				else if (formatService.isDentalFormat()) {

					parent.addColumn(result.getName());
					parent.addColumn(searchTableDTO.patientId);
					parent.addColumn(dobString);
					parent.addColumn(gender);
					parent.addColumn(lastStudy);
					parent.addColumn("" + searchTableDTO.numStudies);
					parent.addColumn(searchTableDTO.providerFullName);
				}

				/*
				 * Add the patient node to the root.
				 */
				root.add(parent);

				/*
				 * Placeholder child, replaced by the studies when the patient is expanded.
				 */
				child = new MyNode();
				child.setAllowsChildren(false);
				child.addColumn("Loading study records...");
				child.setStudyPlaceholder(true);
				parent.add(child);
			}
			if (numberOfResults == 0) {
				// With no results, the root heading itself becomes the "no results" message.
				root.setValueAt(myBundle.getObject("Patient.Gui.No.Search.Results"), 0);
			}
		}
		finally {
			ormContext.close(true);
		}


		long endTime = System.currentTimeMillis();
		long totalTimeTaken = endTime - startTime;
		bug.logMessage(this,"Updating search tree total time: " + totalTimeTaken);

		System.out.println("searchTreeBuildTime: " + totalTimeTaken);

		long startTime1 = System.currentTimeMillis();

		/**
		 * Setup the treeModel based on the searchresult, including the column headers.
		 */
		DefaultTreeTableModel treeModelOrig = new DefaultTreeTableModel();

		if (formatService.isVetFormat()) {
			// Header order must stay in step with the vet addColumn sequence above.
			String[] columns = {
					myBundle.getString("Patient.Gui.Column.Patient.Study"),
					myBundle.getString("Patient.Gui.Column.ID"),
					myBundle.getString("Patient.Gui.Column.Owners.Vet"),
					myBundle.getString("Patient.Gui.Column.Species.Vet"),
					myBundle.getString("Patient.Gui.Column.Breed.Vet"),
					myBundle.getString("Patient.Gui.Column.DOB"),
					myBundle.getString("Patient.Gui.Column.Gender"),
					myBundle.getString("Patient.Gui.Column.Last.Study.Date"),
					myBundle.getString("Patient.Gui.Column.Num.Of.Studies"),
					myBundle.getString("Patient.Gui.Column.Provider")
			};
			treeModelOrig.setColumnIdentifiers(Arrays.asList(columns));
		}
		else if (formatService.isDentalFormat()) {
			// Header order must stay in step with the dental addColumn sequence above.
			String[] columns = {
					myBundle.getString("Patient.Gui.Column.Patient.Study"),
					myBundle.getString("Patient.Gui.Column.ID"),
					myBundle.getString("Patient.Gui.Column.DOB"),
					myBundle.getString("Patient.Gui.Column.Gender"),
					myBundle.getString("Patient.Gui.Column.Last.Study.Date"),
					myBundle.getString("Patient.Gui.Column.Num.Of.Studies"),
					myBundle.getString("Patient.Gui.Column.Dentist")
			};
			treeModelOrig.setColumnIdentifiers(Arrays.asList(columns));
		}

		/*
		 * Set the root for the search results
		 */
		treeModelOrig.setRoot(root);

		endTime = System.currentTimeMillis();
		totalTimeTaken = endTime - startTime1;
		System.out.println("modelBuildTime: " + totalTimeTaken);

		/**
		 * Displaying the search results in a JXTreeTable setting the tree model and the formatting
		 * of the tree.  
		 */
		final JXTreeTable displayTreeTable = new JXTreeTable(treeModelOrig);
		displayTreeTable.setRootVisible(true);
		displayTreeTable.setShowsRootHandles(false);
		displayTreeTable.setShowGrid(true);
		displayTreeTable.setColumnMargin(1);
		displayTreeTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		displayTreeTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		displayTreeTable.setScrollsOnExpand(true);
		displayTreeTable.setToggleClickCount(2);
		displayTreeTable.setEditable(false);

		/*
		 * Setup sorting on the search results.
		 */
		displayTreeTable.setAutoCreateRowSorter(true);

		try {

			// On each completed sort, the tree is rebuilt from the original root by the column in
			// colNumber and swapped in as the new model root.
			displayTreeTable.getRowSorter().addRowSorterListener(new RowSorterListener() {

				public void sorterChanged(RowSorterEvent rowSorterEvent) {

					if (rowSorterEvent.getType().equals(RowSorterEvent.Type.SORTED)) {	

						guiService.setGuiWait(true);

						guiService.setGuiWaitText(myBundle.getString("Patient.Gui.Sorting.message"));

						bug.logMessage(this,"Sorting column: " + colNumber);
						String columnName = displayTreeTable.getColumnName(colNumber);

						MyNode sortedRoot = sortTreeBasedOnColumnSelected(root, colNumber, columnName);

						treeModelOrig.setRoot(sortedRoot);

						guiService.setGuiWait(false);
					}
				}				
			});

		}
		catch (java.lang.NullPointerException ex) {}

		displayTreeTable.getColumnModel().addColumnModelListener(new TableColumnModelListener(){

			public void columnAdded(TableColumnModelEvent arg0) {
			}

			public void columnMoved(TableColumnModelEvent event) {
				// Records the column's index before the move. The sorter listener reads this
				// value.
				colNumber = event.getFromIndex();
			}

			public void columnMarginChanged(ChangeEvent arg0) {
			}

			public void columnRemoved(TableColumnModelEvent arg0) {
			}

			public void columnSelectionChanged(ListSelectionEvent arg0) {
			}				
		});


		List<TableColumn> columnList = displayTreeTable.getColumns();
		columnList.get(0).setMinWidth(200);

		JScrollPane scrollPane = new JScrollPane(displayTreeTable);

		ourViewPanel.infoDisplayPanelInner.add(scrollPane,BorderLayout.CENTER);

		/**
		 * Loads the studies of a patient when its node is expanded for the first time.
		 */
		displayTreeTable.addTreeWillExpandListener(new TreeWillExpandListener() {

			public void treeWillCollapse(TreeExpansionEvent treeExpansionEvent) throws ExpandVetoException{
			}

			// This runs before the node opens, so the study rows inserted here are already in
			// place when the patient row expands.
			public void treeWillExpand(TreeExpansionEvent treeExpansionEvent) throws ExpandVetoException {

				try {
					MyNode node = ((MyNode)treeExpansionEvent.getPath().getLastPathComponent());

					/*
					 * Only fill in the studies for nodes that are patients.
					 */
					if (node.isPatient() ) {

						MyNode child = (MyNode)node.getChildAt(0);

						// The placeholder is present only until the first expansion, so studies
						// are fetched once per patient. Later expansions skip straight to
						// recording the patient.
						if (child.isStudyPlaceholder()) {

							// The placeholder is removed through the model so the table is told
							// the row is gone.
							treeModelOrig.removeNodeFromParent(child);

							PatientListDTO patientNode = (PatientListDTO)(node).getUserObject();

							List<StudyListDTO> studies = null;
							try {
								// If the lookup fails, the exception is handed to the ORM service
								// and studies stays null. The patient then gets the "no studies"
								// row instead.
								studies = studyDAO.retrieveStudiesForPatient(patientNode.getId());
							}
							catch (OrmException ex) {
								ormService.handleOrmException(ex);
							}


							if (studies != null && studies.size() > 0) {

								StudyListDTO studyListDto;

								for (Iterator<StudyListDTO> studyListIterator = studies.iterator(); studyListIterator.hasNext();) {

									studyListDto = studyListIterator.next();


									MyNode studyChild = new MyNode();
									studyChild.setStudy(true);
									studyChild.setAllowsChildren(false);					
									studyChild.addColumn(studyListDto.getName());
									studyChild.setUserObject(studyListDto);

									treeModelOrig.insertNodeInto(studyChild, node, node.getChildCount());


									/**
									 * Creating the series entries and connecting them to their parent study.
									 * Studies without any matching series are removed again.
									 */
									Long id;
									Long studyID = null;
									SeriesEntity series = null;
									// Every study walks the whole seriesResults list and makes two
									// lookups per series ID, so the cost is studies × series × 2
									// queries. For example, 5 studies and 40 series IDs give 400
									// lookups on a single expand. When seriesResults is empty,
									// this block is skipped and every study is kept.
									if(!(seriesResults.isEmpty()) ){
										for (Iterator<Long> ii = seriesResults.iterator(); ii.hasNext();) {

											id = ii.next();
											try {
												series = seriesDAO.retrieveSeries(id);
												studyID = studyDAO.retreiveStudyforSeries(id);

												if(studyListDto.getId().equals(studyID) ){

													// Allowing children doubles as the marker that at
													// least one series matched this study. The check
													// after the loop reads it to decide whether the
													// study stays.
													studyChild.setAllowsChildren(true);
													MyNode studySeries = new MyNode();
													studySeries.setSeries(true);
													studySeries.setAllowsChildren(false);
													studySeries.setStudy(false);
													studySeries.addColumn("Image: " + series.getId());
													studySeries.setSeriesID(id);
													studySeries.setUserObject(id);
													treeModelOrig.insertNodeInto(studySeries, studyChild, studyChild.getChildCount());						
												}
											}
											catch (ApplicationException e) {
												bug.logMessage(this,e.getMessage());
											}
											catch (OrmException e) {
												bug.logMessage(this,e.getMessage());
											}
										}

										// A study with no matching series is taken out of the tree
										// again. This only happens when seriesResults was
										// non-empty.
										if (studyChild.getAllowsChildren() == false) {
											studyChild.removeFromParent();
										}
									}
								}
							}
							else {
								/*
								 * In the case that there are no studies for a patient,
								 * we should indicate that to the user.
								 */
								MyNode noStudies = new MyNode();
								noStudies.setAllowsChildren(false);
								noStudies.addColumn(myBundle.getString("Patient.Gui.No.Studies.message"));
								treeModelOrig.insertNodeInto(noStudies, node, node.getChildCount());
							}

							displayTreeTable.repaint();
						}

						PatientGuiModule.this.lastClickedPatientFromSearch = (PatientListDTO)node.getUserObject();		
					}
				}
				catch (ApplicationException e) {
					// An ApplicationException during expansion ends the application rather than
					// leaving a half-filled node.
					Application.getInstance().requestApplicationShutdown(e);
				}

			}	
		}
		);

		/**
		 * MouseListener, hides an open popup and passes the click on to the tree node handler.
		 */
		displayTreeTable.addMouseListener( new MouseListener() {

			public void mouseClicked(MouseEvent e) {

				try {
					// An open popup is hidden and dropped before the click is handled, so a stale
					// menu does not stay on screen.
					if (popup != null) {
						popup.setVisible(false);
						popup = null;
					}
					handleTreeNodeClicked(e, displayTreeTable);
				}
				catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}

			public void mouseEntered(MouseEvent arg0) {}

			public void mouseExited(MouseEvent arg0) {}

			public void mousePressed(MouseEvent arg0) {}

			public void mouseReleased(MouseEvent arg0) {}
		}) ;

		/*
		 * Re-expand the patient that was last expanded in the search results.
		 */
		if (PatientGuiModule.this.lastClickedPatientFromSearch != null) {
			PatientListDTO actualPatientDTO;
			for (int i=0 ; i<displayTreeTable.getRowCount(); ++i) {

				MyNode row = (MyNode) displayTreeTable.getPathForRow(i).getLastPathComponent();

				if (row.isPatient()) {

					actualPatientDTO = (PatientListDTO)row.getUserObject();

					if (actualPatientDTO != null && actualPatientDTO.equals(PatientGuiModule.this.lastClickedPatientFromSearch)) {
						displayTreeTable.expandRow(i);
						break;
					}
				}
			}
		}		
		// Setup the search toolbar panel
		JPanel patientSearchMenuPanel = new JPanel();
		patientSearchMenuPanel.setLayout(new BoxLayout(
				patientSearchMenuPanel,BoxLayout.X_AXIS));

		/*
		 * Render buttons for every module that implements the PSSCListener
		 * interface. Place the buttons in a horizontal panel.
		 */
		Set<String> psscCommandListeners = psscService.getRegisteredPSSCListeners();

		for (Iterator<String> listenerIterator = psscCommandListeners.iterator(); listenerIterator.hasNext();) {

			String listenerKey = listenerIterator.next();
			PSSCListener listener = psscService.getPSSCListener(listenerKey);

			String listenerToolTip = listener.psscGetToolTip(listenerKey);
			Icon listenerButtonFace = listener.psscGetIcon(listenerKey);

			final JButton commandButton = new JButton();
			commandButton.setToolTipText(listenerToolTip);
			iconHelperService.updateButton(commandButton, listenerButtonFace);
			// The button name carries the listener key. The action handler reads it back and
			// passes it on as the command.
			commandButton.setName(listenerKey);
			
			// Setting preferred, minimum and maximum size to the same value keeps BoxLayout from
			// stretching or shrinking the 56×56 buttons.
			commandButton.setPreferredSize(SEARCH_TOOLBAR_BUTTON_SIZE);
			commandButton.setMinimumSize(SEARCH_TOOLBAR_BUTTON_SIZE);
			commandButton.setMaximumSize(SEARCH_TOOLBAR_BUTTON_SIZE);

			commandButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent actionEvent) {

					/*
					 * Take the command button that was hit
					 * as passed in as the command to pass to the
					 * handler function.
					 */
					JButton button = (JButton)actionEvent.getSource();

					try {
						try {
							handleSearchCommandButton(button.getName(), displayTreeTable);
						}
						catch (OrmException e) {
							ormService.handleOrmException(e);
						}
						catch (IOException e) {
							ormService.handleOrmException(e);
						}
					}
					catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e);
					}
				}
			});

			patientSearchMenuPanel.add(commandButton);
			// This puts a 5-pixel gap after each button.
			patientSearchMenuPanel.add(Box.createHorizontalStrut(5));
		}

		addMenuItems = false;

		ourViewPanel.infoDisplayPanelInner.add(patientSearchMenuPanel, BorderLayout.NORTH);

		// This clears the wait state, whose text was set at the start of the build.
		guiService.setGuiWait(false);
	}

	// Builds the table used to display search results
	private void buildSearchResultsInfoDisplay() throws ApplicationException, OrmException
	{
		this.bug.logMessage(this, "Start building results tab.");

		ourViewPanel.infoDisplayPanelInner.removeAll();
		// Root node showing "no results" until entries are added

		String theSearchResultsStrin = myBundle.getString("Patient.Gui.Search.Results");
		this.searchResultsRootNode = new MyNode();
		// The root carries a PatientListDTO with id 0 so the tree can be labelled. Its first
		// column shows the "no results" text until patients are inserted.
		this.searchResultsRootNode.setUserObject(new PatientListDTO(theSearchResultsStrin, new Long(0)));
		this.searchResultsRootNode.setAllowsChildren(true);
		this.searchResultsRootNode.addColumn(theSearchResultsStrin);
			this.searchResultsRootNode.setValueAt(myBundle.getObject("Patient.Gui.No.Search.Results"),0);
		this.searchResultsTreeModelOrig = new DefaultTreeTableModel(this.searchResultsRootNode);

		// Column names depend on the active format
		if (this.formatService.isVetFormat() == true) {
			// These identifiers define the column order that onRetrieveSearchResultEntryFinished
			// fills with addColumn. Change both places together.
			this.searchResultsTreeModelOrig.setColumnIdentifiers(Arrays.asList(new String[] {
				myBundle.getString("Patient.Gui.Column.Patient.Study"),
				myBundle.getString("Patient.Gui.Column.ID"),
				myBundle.getString("Patient.Gui.Column.Owners.Vet"),
				myBundle.getString("Patient.Gui.Column.Species.Vet"),
				myBundle.getString("Patient.Gui.Column.Breed.Vet"),
				myBundle.getString("Patient.Gui.Column.DOB"),
				myBundle.getString("Patient.Gui.Column.Gender"),
				myBundle.getString("Patient.Gui.Column.Last.Study.Date"),
				myBundle.getString("Patient.Gui.Column.Num.Of.Studies"),
				myBundle.getString("Patient.Gui.Column.Provider")}));
		} else if (this.formatService.isDentalFormat() == true) {
			this.searchResultsTreeModelOrig.setColumnIdentifiers(Arrays .asList(new String[] {
				myBundle.getString("Patient.Gui.Column.Patient.Study"),
				myBundle.getString("Patient.Gui.Column.ID"),
				myBundle.getString("Patient.Gui.Column.DOB"),
				myBundle.getString("Patient.Gui.Column.Gender"),
				myBundle.getString("Patient.Gui.Column.Last.Study.Date"),
				myBundle.getString("Patient.Gui.Column.Num.Of.Studies"),
				myBundle.getString("Patient.Gui.Column.Dentist")}));
		}

		this.searchResultsTreeTable = new JXTreeTable(this.searchResultsTreeModelOrig);
		this.searchResultsTreeTable.setRootVisible(true);
		this.searchResultsTreeTable.setShowsRootHandles(false);
		this.searchResultsTreeTable.setShowGrid(true);
		this.searchResultsTreeTable.setColumnMargin(1);
		this.searchResultsTreeTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		this.searchResultsTreeTable.setAutoResizeMode(JXTreeTable.AUTO_RESIZE_LAST_COLUMN);
		this.searchResultsTreeTable.setScrollsOnExpand(true);
		// A double click toggles expansion, so single clicks are left to handleTreeNodeClicked.
		this.searchResultsTreeTable.setToggleClickCount(2);
		this.searchResultsTreeTable.setEditable(false);
		this.searchResultsTreeTable.setAutoCreateRowSorter(true);
		try {
			// On each completed sort, the whole tree is rebuilt and the model root is replaced
			// with the sorted copy. The busy indicator is shown while this runs.
			this.searchResultsTreeTable.getRowSorter().addRowSorterListener(new RowSorterListener(){
					public void sorterChanged(RowSorterEvent e) {
						if (e.getType().equals(RowSorterEvent.Type.SORTED) && !searchResultsTreeTable.getRowSorter().getSortKeys().isEmpty()) {
							guiService.setGuiWait(true);
							guiService.setGuiWaitText(myBundle.getString("Patient.Gui.Sorting.message"));

							String sortColumnName = null;

							// The first sort key holds the model index of the column the user
							// clicked to sort.
							int sortColumn = searchResultsTreeTable.getRowSorter().getSortKeys().get(0).getColumn();
							bug.logMessage(this, "Sorting column: "+sortColumn);
							sortColumnName = searchResultsTreeModelOrig.getColumnName(sortColumn);
							MyNode sortedRootNode = sortTreeBasedOnColumnSelected(searchResultsRootNode, sortColumn, sortColumnName);
							searchResultsTreeModelOrig.setRoot(sortedRootNode);
							guiService.setGuiWait(false);
						}
					}
				}
			);
		} catch (NullPointerException e) {
			// The table may have no row sorter; sorting is then skipped
		}

		this.searchResultsTreeTable.getColumnModel().addColumnModelListener(new TableColumnModelListener(){
			public void columnAdded(TableColumnModelEvent e) {}
			public void columnRemoved(TableColumnModelEvent e) {}
			public void columnMoved(TableColumnModelEvent e) {
				// This is the only place colNumber changes.
				colNumber=e.getFromIndex();
			}
			public void columnMarginChanged(ChangeEvent e) {}
			public void columnSelectionChanged(ListSelectionEvent e) {}
		});
 
		TableColumn nameColumn = this.searchResultsTreeTable.getColumns().get(0);
		nameColumn.setMinWidth(200);

		this.searchResultsScrollPanel = new JScrollPane(searchResultsTreeTable);
		ourViewPanel.infoDisplayPanelInner.add(this.searchResultsScrollPanel, BorderLayout.CENTER);

		// Add in a listener to retrieve study information for all patient children of tree panel, when expanded
		searchResultsTreeTable.addTreeWillExpandListener(new TreeWillExpandListener() {
					public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
						MyNode node = (MyNode)event.getPath().getLastPathComponent();
						try {
							// Are we a parent (Patient) node
							if (node.isPatient()) {
								MyNode firstChildNode = (MyNode)node.getChildAt(0);
								// Only the first expansion finds the placeholder. Later expansions
								// reuse the study nodes already inserted and do not query again.
								if (firstChildNode.isStudyPlaceholder()) {
									searchResultsTreeModelOrig.removeNodeFromParent(firstChildNode);
									// Get the node that was just selected to be expanded
									PatientListDTO clickedPatient = (PatientListDTO)node.getUserObject();
									// Retrieve the studies for this patient
									List<StudyListDTO> arrayOfClickedPatientStudies = null;
									// If the query fails, the exception is passed to ormService
									// and the list stays null. The patient then shows the "no
									// studies" info node.
									try{
										arrayOfClickedPatientStudies = studyDAO. retrieveStudiesForPatient(clickedPatient.getId());
									} catch (OrmException ex) {
										ormService.handleOrmException(ex);
									}

									if (arrayOfClickedPatientStudies != null && arrayOfClickedPatientStudies.size()>0){
										// For each study present in the return, create a node and insert it to
										// children of this patient node
										Iterator<StudyListDTO> it = arrayOfClickedPatientStudies.iterator();
										while (it.hasNext()) {

											StudyListDTO studyListDTO = it.next();
											MyNode studyNode = new MyNode();
											studyNode.setStudy(true);
											studyNode.setAllowsChildren(false);
											studyNode.addColumn(studyListDTO.getName());
											studyNode.setUserObject(studyListDTO);
											searchResultsTreeModelOrig.insertNodeInto (studyNode, node, node.getChildCount());

											// Adds the matching series of this study as image nodes
									        if (!seriesResults.isEmpty()) {

									        	// Every study scans every series result, with two
									        	// DAO calls per series. For 4 studies and 5 series
									        	// that is 40 calls on expansion.
									        	for (Long sr : seriesResults) {
										        	SeriesEntity se = null;
														try {
															se = seriesDAO.retrieveSeries(sr);
															// The series is linked to this study only through
															// the study id returned here. A failure is logged
															// and that series is skipped.
															Long studyId = studyDAO.retreiveStudyforSeries(sr);
															if(studyListDTO.getId().equals(studyId)) {
																studyNode.setAllowsChildren(true);

																MyNode imageNode = new MyNode();
																imageNode.setSeries(true);
																imageNode.setAllowsChildren(false);
																imageNode.setStudy(false);
																imageNode.addColumn("Image: "+se.getId());
																imageNode.setSeriesID(sr);
																imageNode.setUserObject(sr);
																searchResultsTreeModelOrig.insertNodeInto(imageNode, studyNode, studyNode.getChildCount());
															}
														} catch (ApplicationException e) {
															bug.logMessage(this,e.getMessage());
														} catch (OrmException e) {
															bug.logMessage (this,e.getMessage());
														}
										        	}
										        	if (studyNode.getAllowsChildren() != true){
										        		studyNode.removeFromParent();
										        	}
									        	}
											}
										}else{
											MyNode infoNode = new MyNode();
											infoNode.setAllowsChildren(false);
											infoNode.addColumn(myBundle.getString("Patient.Gui.No.Studies.message"));
											searchResultsTreeModelOrig.insertNodeInto(infoNode, node, node.getChildCount());
										}
										searchResultsTreeTable.repaint();
								}
								// Any expansion of a patient row records it.
								// buildSearchResultsInfoDisplay uses this to re-expand the same
								// patient after a rebuild.
								lastClickedPatientFromSearch=(PatientListDTO)node.getUserObject();
							}
						} catch (ApplicationException e) {
							Application.getInstance().requestApplicationShutdown(e);
						}
					}

					public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {}
				}
		);

		searchResultsTreeTable.addMouseListener(new MouseListener(){
				public void mouseClicked (MouseEvent event) {
					try {
						if(null != popup){
							// Any open popup is closed and dropped before the click is handled, so
							// a stale menu never stays over the table.
							popup.setVisible(false);
							popup=null;
						}
						handleTreeNodeClicked(event, searchResultsTreeTable);
					} catch (ApplicationException e){
						Application.getInstance().requestApplicationShutdown(e);
					}
				}
				public void mouseEntered (MouseEvent event){}
				public void mouseExited (MouseEvent event){}
				public void mousePressed (MouseEvent event){}
				public void mouseReleased (MouseEvent event){}
			}
		);

		// Only rows visible at build time are checked. The first row whose DTO equals the
		// remembered patient is expanded.
		if (lastClickedPatientFromSearch != null){
	  			for (int i = 0; i < this.searchResultsTreeTable.getRowCount(); i++){
	  				TreePath path = this.searchResultsTreeTable.getPathForRow(i);
	  				MyNode nodeToCheck = (MyNode)path.getLastPathComponent();

	  				if (nodeToCheck.isPatient() ){
	  					PatientListDTO pDTO = (PatientListDTO)nodeToCheck.getUserObject();
	  					if (pDTO != null && pDTO.equals(lastClickedPatientFromSearch)){
	  							this.searchResultsTreeTable.expandRow(i);
	  					break;
	  					}
	  				}
				}
		}

		// Search toolBar on north of search results panel
	    JPanel searchToolBar = new JPanel();
		final BoxLayout searchLayout = new BoxLayout(searchToolBar, BoxLayout.X_AXIS);
		searchToolBar.setLayout(searchLayout);

		for (final String listenerName: psscService.getRegisteredPSSCListeners()) {

			final PSSCListener listener = psscService.getPSSCListener(listenerName);

			String tooltip = listener.psscGetToolTip(listenerName);
			Icon icon = listener.psscGetIcon(listenerName);

			final JButton button = new JButton();
			button.setToolTipText(tooltip);
			this.iconHelperService.updateButton(button, icon);
			// The button name carries the PSSC listener name. The action handler dispatches on it,
			// so it must stay unique per listener.
			button.setName(listenerName);
			// BoxLayout honours the maximum size. Setting all three sizes keeps every button at 56
			// by 56 instead of stretching along the toolbar.
			button.setPreferredSize(SEARCH_TOOLBAR_BUTTON_SIZE);
			button.setMinimumSize(SEARCH_TOOLBAR_BUTTON_SIZE);
			button.setMaximumSize(SEARCH_TOOLBAR_BUTTON_SIZE);
			button.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							JButton searchCommandButton = (JButton)ae.getSource();
							try {
								try {
									handleSearchCommandButton(searchCommandButton.getName(), searchResultsTreeTable);
								} catch (OrmException e) {
									ormService.handleOrmException(e);
								} catch (IOException e) {
									ormService.handleOrmException(e);
								}
							} catch (ApplicationException e) {
								Application.getInstance().requestApplicationShutdown(e);
							}
						}
					});
			searchToolBar.add(button);
			searchToolBar.add( Box.createHorizontalStrut(5) );
		}
		// This is cleared after the first toolbar build.
		this.addMenuItems = false;
		ourViewPanel.infoDisplayPanelInner.add(searchToolBar, BorderLayout.NORTH);
		this.searchResultsToolBar = searchToolBar;
		guiService.setGuiWait(false);
	}

	// Updates the existing search results with currently cached list
	private void updateSearchResultsInfoDisplay() throws ApplicationException, OrmException {

		bug.logMessage(this, "Starting updateSerchReultsInfoDisplay.");
		// Short delay before the tree is rebuilt
		try {
			// Waits 500 ms before the tree is rebuilt. An interruption is only logged, and the
			// rebuild goes ahead anyway.
			Thread.sleep(500);
		} catch (Exception e) {
			bug.logMessage(this, "Error in delay buildSerchReultsInfoDisplay Method.");
		}

		String theSearchResultsStrin = myBundle.getString("Patient.Gui.Search.Results");
		this.searchResultsRootNode = new MyNode();
		this.searchResultsRootNode.setUserObject(new PatientListDTO(theSearchResultsStrin, new Long(0)));
		this.searchResultsRootNode.setAllowsChildren(true);
		this.searchResultsRootNode.addColumn(theSearchResultsStrin);
		// A fresh root discards any rows from the previous search before the new total is taken.
		this.searchResultsTreeModelOrig.setRoot(this.searchResultsRootNode);
		this.shownSearchResults = this.searchResults;
		this.searchResultsTotal = this.searchResults.size();
			if (this.searchResults.isEmpty()) {
				this.searchResultsRootNode.setValueAt(myBundle.getObject("Patient.Gui.No.Search.Results"),0);
		} else {
			retrieveSearchResultEntry(this.ormService.getOrmContext("PatientGuiModule.displaySearchResultsInfoDisplay"));
		}
	}

	private void resumeSearchResultsInfoDisplay() throws ApplicationException, OrmException {
		if (this.searchResults.isEmpty()) {
			this.searchResultsRootNode.setValueAt(myBundle.getObject("Patient.Gui.No.Search.Results"),0);
		} else {
			retrieveSearchResultEntry(this.ormService.getOrmContext("PatientGuiModule.displaySearchResultsInfoDisplay"));
		}
	}

	// Iterates through the search results and requests search result entry
	private void retrieveSearchResultEntry(final OrmContext passedCtx) {
		// Each call handles at most one entry and runs on the Swing event thread. The next entry
		// is requested only from onRetrieveSearchResultEntryFinished, so the display is a chain of
		// single DAO round trips, and the UI can repaint between entries.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				try {
					try {
						if (PatientGuiModule.this.searchResults.isEmpty()){
							// All finished - end
							guiService.setGuiWait(false);
							PatientGuiModule.this.searchResultsPatientDTO= null;
							PatientGuiModule.this.searchResultsTotal = 0;
							if (passedCtx != null) {
								passedCtx.close(true);
							}
						} else if (PatientGuiModule.this.pauseSearchDisplay) {
							guiService.setGuiWaitText(myBundle.getString("Patient.Gui.Searching.Resume.message"));
							if (passedCtx != null) {
								passedCtx.close(true);
							}
						} else {
							// Sends next entry for display
							PatientGuiModule.this.searchResultsPatientDTO = searchResults.remove(0);
							patientDAO.retrieveSearchResultEntry(PatientGuiModule.this.searchResultsPatientDTO.getId(), passedCtx);
						}
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				} catch (ApplicationException e) {
					bug.logMessage(this, "Application Exception: "+e);
				}
			}
		});
	}

	//      Patient DAO Methods

	@Override
	public void onRetrieveSearchResultEntryFinished(final SearchTableDTO patientToDisplay, final OrmContext context) {

		try {
			System.out.println("onRetrieveSearchResultEntryFinished, n:" + this.searchResults.size());
			List<KeyValueListItem> arrayOfSpeciesKVListItems = this.listService.generateList("species", null);
			List<KeyValueListItem> arrayOfBreedsKVListItems = this.listService.generateList("breed", null);
			DateFormat df =  DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			// searchResultsTotal is taken before any entry is removed, so this is entries done
			// against the total. With 10 results and 3 still queued it reports 7 of 10.
			guiService.setGuiWaitProgress(this.searchResultsTotal - this.searchResults.size(), this.searchResultsTotal);
			guiService.setGuiWaitText(myBundle.getString("Patient.Gui.Searching.message"));

			final MyNode parent = new MyNode();
			parent.setAllowsChildren(true);
			parent.setPatient(true);
			// The user object is the DTO that retrieveSearchResultEntry removed for this request.
			// The SearchTableDTO only supplies the column values.
			parent.setUserObject(this.searchResultsPatientDTO);

			String speciesId = patientToDisplay.speciesId;
			if(speciesId == null) {
				speciesId = "";
			 }

			String breedId = patientToDisplay.breedId;
			if(breedId == null) {
				breedId = "";
			}

			// These bundle labels remain when no species or breed key matches, including when the
			// id was null.
			String speciesLabel = this.myBundle.getString("Patient.Gui.None");
			String breedLabel = this.myBundle.getString("Patient.Gui.Other");

			Iterator<KeyValueListItem> it = arrayOfSpeciesKVListItems.iterator();
			while (it.hasNext()) {
				KeyValueListItem item = it.next();
				if (item.getKey().equals(speciesId)) {
					speciesLabel = item.getValue();
					break;
				}
			}
			it = arrayOfBreedsKVListItems.iterator();
			while (it.hasNext()) {
				KeyValueListItem item = it.next();
				if (item.getKey().equals(breedId)) {
					breedLabel = item.getValue();
					break;
				}
			}
			Long theDOB = patientToDisplay.DOB;
			String formattedDOB = "---";
			// DOB is epoch milliseconds. When it is null, "---" is shown.
			if (theDOB != null) {
				DateFormat DOBformat = DateFormat.getDateInstance(DateFormat.MEDIUM);
				formattedDOB = DOBformat.format(new Date(theDOB));
			}
			String genderString = TextUtilities.convertNullToEmptyString(patientToDisplay.gender);
			String theDate = "---";
			// The last study date is formatted only when the patient has at least one study.
			// Otherwise "---" is shown.
			if (patientToDisplay.numStudies>0){
				theDate=df.format(new Date(patientToDisplay.lastStudyDate));
			}
			// The order and count of these columns must match the identifiers set in
			// buildSearchResultsInfoDisplay: 10 for vet and 7 for dental. When neither format is
			// active, no columns are added.
			if (this.formatService.isVetFormat() == true) {
				parent.addColumn(this.searchResultsPatientDTO.getName());
				parent.addColumn(patientToDisplay.patientId);
				parent.addColumn(patientToDisplay.owners);
				parent.addColumn(speciesLabel);
				parent.addColumn(breedLabel);
				parent.addColumn(formattedDOB);
				parent.addColumn(genderString);
				parent.addColumn(theDate);
				parent.addColumn(patientToDisplay.numStudies +"");
				parent.addColumn(patientToDisplay.providerFullName);
			} else if (this.formatService.isDentalFormat() == true) {
				parent.addColumn(this.searchResultsPatientDTO.getName());
				parent.addColumn(patientToDisplay.patientId);
				parent.addColumn(formattedDOB);
				parent.addColumn(genderString);
				parent.addColumn(theDate);
				parent.addColumn(patientToDisplay.numStudies +"");
				parent.addColumn(patientToDisplay.providerFullName);
			}

			this.searchResultsTreeModelOrig.insertNodeInto(parent, this.searchResultsRootNode, this.searchResultsRootNode.getChildCount());

			// Add a placeholder node so that our tree can have a handle on it for loading study info
			MyNode newNode = new MyNode();
			newNode.setAllowsChildren(false);
			newNode.addColumn("Loading study records...");
			newNode.setStudyPlaceholder(true);
			this.searchResultsTreeModelOrig.insertNodeInto(newNode, parent, parent.getChildCount());

			// Expand the root row
			if (!this.searchResultsTreeTable.isExpanded(0)) {
				this.searchResultsTreeTable.expandRow(0);
			}
			// Requests the next entry with the same context. If an ApplicationException is thrown
			// above, this line is never reached and no further entries are requested.
			retrieveSearchResultEntry(context);
			return;

		} catch (ApplicationException e) {
			bug.logMessage(this, "Application Exception: "+e);
		}
	}

        /* sends the selected patients, studies or series to the PSSC listener of the given type. */
        private void handleSearchCommandButton(String psscType,
                                               JXTreeTable resultsTable) throws ApplicationException, OrmException,
                IOException {
                // A null table makes this a no-op.
                if (resultsTable == null)
                        return;
                int rows[] = resultsTable.getSelectedRows();
                for (int r = 0; r < rows.length; r++) {
                        bug.logMessage(this, "*sel row = " + rows[r]);
                }
                int countPatients = 0;
                int countStudies = 0;
                MyNode node = null;
                for (int r = 0; r < rows.length; r++) {
                        TreePath path = resultsTable.getPathForRow(rows[r]);
                        node = (MyNode) path.getLastPathComponent();
                        if (node.patient)
                                countPatients++;
                        if (node.study)
                                countStudies++;
                }
                bug.logMessage(this, "patients = " + countPatients
                        + ", studies = " + countStudies + "\n");
                // Patients take precedence. If any patient is selected, only patient ids are sent
                // and any selected studies are ignored.
                if (countPatients >= 1) {
                        // patient selected
                        List<Long> idList = new ArrayList<>();
                        for (int r = 0; r < rows.length; r++) {
                                TreePath path = resultsTable
                                        .getPathForRow(rows[r]);
                                node = (MyNode) path.getLastPathComponent();
                                if (node.patient) {
                                        idList
                                                .add((((PatientListDTO) node
                                                        .getUserObject()))
                                                        .getId());
                                }
                        }
                        psscService.getPSSCListener(psscType)
                                .psscCommandEvent(idList);
                } else if (countStudies > 1) {
                        // multiple studies selected; only the first consecutive
                        // run of studies is taken
                        List<Long> studyList = new ArrayList<>();
                        boolean foundStudy = false;
                        int expectedRow = -1;
                        // The run starts at the first study and ends at the first non-study entry
                        // after it. Positions are counted in the selected-rows array, not in table
                        // rows. For example, a selection of study A, study B, series S, study C
                        // sends A and B and drops C.
                        for (int r = 0; r < rows.length; r++) {
                                TreePath path = resultsTable
                                        .getPathForRow(rows[r]);
                                node = (MyNode) path.getLastPathComponent();
                                if (node.study) {
                                        if (foundStudy == false) {
                                                foundStudy = true;
                                                expectedRow = r + 1;
                                                studyList
                                                        .add((((StudyListDTO) node
                                                                .getUserObject()))
                                                                .getId());
                                        } else {
                                                if (r == expectedRow) {
                                                        expectedRow = r + 1;
                                                        studyList
                                                                .add((((StudyListDTO) node
                                                                        .getUserObject()))
                                                                        .getId());
                                                } else {
                                                        break;
                                                }
                                        }
                                } else {
                                        if (foundStudy == true) {
                                                break;
                                        }
                                }
                        }
                        // get patient id for first study...
                        Long firstStudyId = studyList.get(0);
                        StudyEntity study = studyDAO
                                .retriveStudy(firstStudyId);
                        if (study != null) {
                                Long patientId = study.getPatient().getId();
                                psscService.getPSSCListener(psscType)
                                        .psscCommandEvent(patientId, studyList);
                        }
                } else if (countStudies == 1) {
                        // single study selected
                        if (currentStudyForSearchResults != null) {
                                StudyEntity study = studyDAO
                                        .retriveStudy(currentStudyForSearchResults);
                                if (study != null) {
                                        Long patientId = study.getPatient()
                                                .getId();
                                        // With no filmstrip selection the whole study is sent.
                                        // Otherwise one series id is sent per selected media, so
                                        // the same series id can appear more than once.
                                        if (ourFilmStrip.getSelectionCount() == 0) {
                                                List<Long> studyList = new ArrayList<>();
                                                studyList
                                                        .add(currentStudyForSearchResults);
                                                psscService
                                                        .getPSSCListener(
                                                                psscType)
                                                        .psscCommandEvent(
                                                                patientId,
                                                                studyList);
                                        } else {
                                                List<MediaSourceWrapper> selectionList = ourFilmStrip
                                                        .getSelectionList();
                                                List<Long> imageList = new ArrayList<>();
                                                for (MediaSourceWrapper wrapper : selectionList) {
                                                        imageList.add(wrapper
                                                                .getMedia()
                                                                .getSeriesId());
                                                }
                                                psscService
                                                        .getPSSCListener(
                                                                psscType)
                                                        .psscCommandEvent(
                                                                patientId,
                                                                currentStudyForSearchResults,
                                                                imageList);
                                        }
                                }
                        }
                } else {
                        // no item or invalid item selected
                        JOptionPane.showMessageDialog(ourViewPanel,
                                myBundle.getString("Patient.Gui.Try.Again"));

                }
        }

        /* handle clicking on the table with search results. */
        private void handleTreeNodeClicked(MouseEvent me,
                                           JXTreeTable resultsTable) throws ApplicationException {
                bug.logMessage(this, "mouse clicked, count=" + me.getClickCount());
                // getSelectedRow gives the first selected row, which is what this handler acts on.
                // -1 means nothing is selected.
                int row = resultsTable.getSelectedRow();
                if (row == -1) return; /* No search results(?) */
                bug.logMessage(this, "Selected row = " + row);
                TreePath path = resultsTable.getPathForRow(row);
                MyNode node = (MyNode) path.getLastPathComponent();
                bug.logMessage(this, "node clicked = " + node.getValueAt(0));
                bug.logMessage(this, "path depth = " + path.getPathCount());

                if (me.getClickCount() == 1) {
                        // single click
                        if (node.isStudy()) {
                                Long studyId = ((StudyListDTO) node.getUserObject()).getId();
                                try {
                                        patientService.setCurrentOwnerPatientStudy(null, null,
                                                studyId);
                                } catch (OrmException oe1) {
                                        // Every ORM failure path in this method clears the GUI
                                        // wait state before handing the exception to the ORM
                                        // service.
                                        guiService.setGuiWait(false);
                                        ormService.handleOrmException(oe1);
                                }
                        } else if (node.isSeries()) {
                                try {
                                        patientService.setCurrentSeries(node.getSeriesID(), null);
                                } catch (OrmException oe2) {
                                        guiService.setGuiWait(false);
                                        ormService.handleOrmException(oe2);
                                }
                        } else if (node.isPatient()) {
                                // single click on patient node
                                PatientListDTO patWrap = ((PatientListDTO) node.getUserObject());
                                // A patient node without a user object is ignored.
                                if (patWrap == null)
                                        return;
                                // Patients are compared by id. Reloading is skipped when the
                                // clicked patient is already current, so repeated clicks do not
                                // refetch.
                                if (patientService.getCurrentPatient() == null
                                        || !patientService.getCurrentPatient().getId().equals(patWrap.getId())) {
                                        // only set current patient if it is not already the current one
                                        resultsTable.expandRow(row); //expand tree node
                                        try {
                                                patientService.setCurrentOwnerPatientStudy(null, patWrap.getId(), null);
                                                // The clear button follows the outcome of the load,
                                                // since loading can still leave no current patient.
                                                if (patientService.getCurrentPatient() == null) {
                                                        ourViewPanel.clearPatientButton.setEnabled(false);
                                                } else {
                                                        ourViewPanel.clearPatientButton.setEnabled(true);
                                                }
                                                // Recorded only after a successful load. An ORM
                                                // failure leaves the previous value in place.
                                                lastClickedPatientFromSearch = patWrap;
                                        } catch (OrmException oe6) {
                                                guiService.setGuiWait(false);
                                                ormService.handleOrmException(oe6);
                                        }
                                }
                        } else {
                                // single click on any other node
                                currentStudyForSearchResults = null;
                                ourFilmStrip.getMediaList().clear();
                                ourFilmStrip.updateFilmStrip();
                        }
                } else if (me.getClickCount() == 2) {
                        // double click
                        if (node.isPatient()) {
                                // double click on patient node
                                PatientListDTO patWrap = ((PatientListDTO) node.getUserObject());
                                if (patWrap == null)
                                        return;

                                if (patientService.getCurrentPatient() == null
                                        || !patientService.getCurrentPatient().getId().equals(patWrap.getId())) {
                                        // only set current patient if it is not already the current one
                                        try {
                                                patientService.setCurrentOwnerPatientStudy(null, patWrap.getId(), null);
                                                if (patientService.getCurrentPatient() == null) {
                                                        ourViewPanel.clearPatientButton.setEnabled(false);
                                                } else {
                                                        ourViewPanel.clearPatientButton.setEnabled(true);
                                                }
                                                lastClickedPatientFromSearch = patWrap;
                                        } catch (OrmException oe4) {
                                                guiService.setGuiWait(false);
                                                ormService.handleOrmException(oe4);
                                        }
                                }
                        } else if (node.isStudy()) {
                                // double click on study
                                StudyListDTO studyWrap = (StudyListDTO) node
                                        .getUserObject();
                                // A study node without a user object is skipped. Only the
                                // right-click check below still applies.
                                if (studyWrap != null) {
                                        try {
                                                patientService.setCurrentOwnerPatientStudy(null, null,
                                                        studyWrap.getId());
                                                if (patientService.getCurrentPatient() == null) {
                                                        ourViewPanel.clearPatientButton
                                                                .setEnabled(false);
                                                } else {
                                                        ourViewPanel.clearPatientButton
                                                                .setEnabled(true);
                                                }
                                                // A double click on a study also switches the main
                                                // view to the "layout" view. A single click only
                                                // makes the study current.
                                                guiService.getMainViewManager().showView("layout");
                                        } catch (OrmException oe5) {
                                                guiService.setGuiWait(false);
                                                ormService.handleOrmException(oe5);
                                        }
                                }
                        } else if (node.isSeries()) {
                                // double click on single series - handled as a double click
                                // on its first media once the series is loaded
                                try {
                                        // The callback runs once the series has loaded and treats
                                        // the first filmstrip media as double-clicked. run()
                                        // cannot throw checked exceptions, so an
                                        // ApplicationException requests application shutdown
                                        // instead.
                                        patientService.setCurrentSeries(node.getSeriesID(), new Runnable() {
                                                public void run() {
                                                        try {
                                                                doubleClickService.handleMediaDoubleClicked(
                                                                        patientServiceStudyMediaSource,
                                                                        ourFilmStrip.getMediaList().get(0),
                                                                        ourFilmStrip.getMediaList());
                                                        } catch (ApplicationException ae) {
                                                                Application.getInstance().requestApplicationShutdown(ae);
                                                        }
                                                }
                                        });
                                } catch (OrmException oe) {
                                        guiService.setGuiWait(false);
                                        ormService.handleOrmException(oe);
                                }
                        }
                }
                // Checked after the click-count branches, so a right click on a study first runs
                // the single-click handling above and makes that study current before the popup
                // opens.
                if (me.getButton() == MouseEvent.BUTTON3 && node.isStudy()) {
                        final StudyListDTO clickedStudy = (StudyListDTO) node.getUserObject();
                        // Only one popup is kept. Any previous one is hidden and dropped before
                        // the new one is built.
                        if (popup != null) {
                                popup.setVisible(false);
                                popup = null;
                        }
                        popup = new JPopupMenu();
                        JMenuItem menuItem = new JMenuItem();
                        menuItem
                                .setText(myBundle.getString("Patient.edit.study"));
                        menuItem.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent ae) {
                                        // The popup is closed before the modal input dialog opens.
                                        popup.setVisible(false);
                                        popup = null;

                                        String name = JOptionPane
                                                .showInputDialog(myBundle
                                                        .getString("Patient.edit.study.message"), clickedStudy.getName());
                                        updateStudy(clickedStudy.getId(), name);
                                }
                        });
                        try {
                                // Menu items are added only after the study has been read. If the
                                // ORM lookup throws, the popup is still shown, but without these
                                // items.
                                StudyEntity study = studyDAO.retriveStudy(clickedStudy
                                        .getId());
                                popup.add(menuItem);
                                JMenuItem accNumber = new JMenuItem();
                                accNumber
                                        .setText(myBundle
                                                .getString("Patient.accession.number")
                                                + study.getAccessionNumber());
                                popup.add(accNumber);
                        } catch (OrmException e) {
                                //do nothing...
                        }
                        // With a null invoker the position is taken as screen coordinates. The
                        // 10-pixel offset up and left places the menu under the pointer.
                        popup.show(null, me.getXOnScreen() - 10, me
                                .getYOnScreen() - 10);
                }
        }

        private void updateStudy(Long studyId, String name) {
                try {
                        StudyEntity study = studyDAO.retriveStudy(studyId);
                        study.setName(name);
                        studyDAO.updateStudy(study);
                        // Refreshes the results table so the renamed study shows there.
                        refreshSearchResults();
                } catch (ApplicationException ae) {

                } catch (OrmException e) {

                }
        }

        private void verifyStudy(Long id) throws ApplicationException {
        }

        private void verifySeries(Long id) throws ApplicationException {

        }

        /**
         * This method will set the panel that is attached to the info display in
         * the view to the "proper" info panel based on the format in used.
         *
         * @throws ApplicationException
         * @throws OrmException
         */
        private void displayPatientInfoDisplay() throws ApplicationException,
                OrmException {
                // Cleared first so the area holds at most one panel. If the format is neither vet
                // nor dental, it stays empty.
                ourViewPanel.infoDisplayPanelInner.removeAll();
                // Vet format is checked before dental, so vet wins if both report true.
                if (formatService.isVetFormat()) {
                        generatePatientInfoPanel();
                        ourViewPanel.infoDisplayPanelInner.add(ourPatientInfoPanel);
                } else if (formatService.isDentalFormat()) {
                        generatePatientInfoPanelForDental();
                        ourViewPanel.infoDisplayPanelInner.add(ourPatientDentalInfoPanel);
                }
        }

  /**
   * Builds a new PatientInfoPanel from the service's current owner, patient and study. It is
   * rebuilt on every call rather than updated, so each call yields a panel with fresh listeners.
   * Buttons that need a patient or a study start disabled when that item is null.
   */
  private void generatePatientInfoPanel()
    throws ApplicationException, OrmException
  {
    OwnerEntity currentOwner = patientService.getCurrentOwner();
    PatientEntity currentPatient = patientService.getCurrentPatient();
    StudyEntity currentStudy = patientService.getCurrentStudy();

    bug.logMessage(this, "generate patient info: owner = " + currentOwner + ", patient = " + currentPatient);

    // The fresh panel replaces any earlier one held in ourPatientInfoPanel.
    ourPatientInfoPanel = new PatientInfoPanel();
    ourPatientInfoPanel.rightSideTopLabel.setText(myBundle.getString("Patient.Gui.Patient.Information.title.Vet"));
    ourPatientInfoPanel.leftSideTopLabel.setText(myBundle.getString("Patient.Gui.Owner.Information.title.Vet"));

    if (currentPatient == null)
    {
      ourPatientInfoPanel.editPatientButton.setEnabled(false);
      ourPatientInfoPanel.deletePatientButton.setEnabled(false);
      ourPatientInfoPanel.addOwnerButton.setEnabled(false);
      ourPatientInfoPanel.editOwnerButton.setEnabled(false);
      ourPatientInfoPanel.mergeStudyButton.setEnabled(false);
    }

    if (currentStudy == null)
    {
      ourPatientInfoPanel.transferStudyButton.setEnabled(false);
      ourPatientInfoPanel.deleteStudyButton.setEnabled(false);
    }

    // Owners are listed only for a current patient, and patients only for a current owner.
    // Otherwise the list stays null and the box falls back to "---".
    List ownerList = null;
    if (currentPatient != null)
    {
      ownerList = patientDAO.retrievePatientOwnerList(currentPatient.getId());
    }

    ourPatientInfoPanel.ownerSelectionComboBox.removeAllItems();
    if (ownerList != null)
    {
      for (Iterator it = ownerList.iterator(); it.hasNext();)
      {
        OwnerListDTO entity = (OwnerListDTO) it.next();
        ourPatientInfoPanel.ownerSelectionComboBox.addItem(entity);
        if (currentOwner != null)
        {
          // Matches by id, not by object identity, because the DTOs in the list are separate
          // objects from the current entity. Each DTO id must be non-null here.
          if (entity.getId().equals(currentOwner.getId()))
          {
            ourPatientInfoPanel.ownerSelectionComboBox.setSelectedItem(entity);
          }
        }
      }
    }

    // The placeholder replaces any owners added above when there is no current owner. This keeps
    // the box from showing an owner that is not current. The box then holds a String, not an
    // OwnerListDTO, and is disabled.
    if ((ownerList == null) || (ownerList.size() == 0) || (currentOwner == null))
    {
      ourPatientInfoPanel.ownerSelectionComboBox.removeAllItems();
      // "---" is shown as the only, disabled entry when there is nothing to choose.
      ourPatientInfoPanel.ownerSelectionComboBox.addItem("---");
      ourPatientInfoPanel.ownerSelectionComboBox.setEnabled(false);
    }

    // An owner can only be removed while the patient has more than one
    if ((ownerList != null) && (ownerList.size() > 1) && (currentOwner != null))
    {
      // Only the tooltip is set on this path; the button keeps the enabled state the panel gave
      // it.
      ourPatientInfoPanel.removeOwnerButton.setToolTipText(myBundle.getString("Patient.Gui.Remove.Owner.Enabled.Tooltip.Vet"));
    }
    else
    {
      ourPatientInfoPanel.removeOwnerButton.setEnabled(false);
      ourPatientInfoPanel.removeOwnerButton.setToolTipText(myBundle.getString("Patient.Gui.Remove.Owner.Tooltip.Vet"));
    }

    ourPatientInfoPanel.addOwnerButton.setToolTipText(myBundle.getString("Patient.Gui.Add.Owner.Tooltip.Vet"));
    ourPatientInfoPanel.ownerSelectionComboBox.setToolTipText(myBundle.getString("Patient.Gui.Select.Owner.Tooltip.Vet"));
    ourPatientInfoPanel.editOwnerButton.setToolTipText(myBundle.getString("Patient.Gui.Edit.Owner.Tooltip.Vet"));
    ourPatientInfoPanel.editPatientButton.setToolTipText(myBundle.getString("Patient.Gui.Edit.Patient.Tooltip"));
    ourPatientInfoPanel.deletePatientButton.setToolTipText(myBundle.getString("Patient.Gui.Delete.Patient.Tooltip"));
    ourPatientInfoPanel.patientSelectionComboBox.setToolTipText(myBundle.getString("Patient.Gui.Select.Patient.Tooltip"));
    ourPatientInfoPanel.transferStudyButton.setToolTipText(myBundle.getString("Patient.Gui.Transfer.Study.Tooltip"));
    ourPatientInfoPanel.deleteStudyButton.setToolTipText(myBundle.getString("Patient.Gui.Delete.Study.Tooltip"));
    ourPatientInfoPanel.mergeStudyButton.setToolTipText(myBundle.getString("Patient.merge.study.tooltip"));

    ourPatientInfoPanel.addOwnerButton.setText(myBundle.getString("Patient.Gui.Add.Owner.Button.Vet"));
    ourPatientInfoPanel.editOwnerButton.setText(myBundle.getString("Patient.Gui.Edit.Owner.Button.Vet"));
    ourPatientInfoPanel.removeOwnerButton.setText(myBundle.getString("Patient.Gui.Remove.Owner.Button.Vet"));
    ourPatientInfoPanel.deletePatientButton.setText(myBundle.getString("Patient.Gui.Delete.Patient.Button"));
    ourPatientInfoPanel.editPatientButton.setText(myBundle.getString("Patient.Gui.Edit.Patient.Button"));
    ourPatientInfoPanel.transferStudyButton.setText(myBundle.getString("Patient.Gui.Transfer.Study.Button"));
    ourPatientInfoPanel.deleteStudyButton.setText(myBundle.getString("Patient.Gui.Delete.Study.Button"));
    ourPatientInfoPanel.mergeStudyButton.setText(myBundle.getString("Patient.merge.study.text"));

    if (currentPatient != null)
    {
      if (currentPatient.isDeleted())
      {
        // A deleted patient reuses the delete button as an undelete button. The same
        // commandDeletePatientButton listener below handles both cases.
        ourPatientInfoPanel.deletePatientButton.setText(myBundle.getString("Patient.Gui.Undelete.Patient.Button"));
      }
    }

    List patientList = null;
    if (currentOwner != null)
    {
      patientList = patientDAO.retrieveOwnerPatientList(currentOwner.getId());
    }

    ourPatientInfoPanel.patientSelectionComboBox.removeAllItems();
    if (patientList != null)
    {
      for (Iterator it = patientList.iterator(); it.hasNext();)
      {
        PatientListDTO entity = (PatientListDTO) it.next();

        ourPatientInfoPanel.patientSelectionComboBox.addItem(entity);

        if (currentPatient != null)
        {
          if (entity.getId().equals(currentPatient.getId()))
          {
            ourPatientInfoPanel.patientSelectionComboBox.setSelectedItem(entity);
          }
        }
      }
    }

    // Same rule as for owners: with no current patient the box shows only the disabled "---"
    // entry, even if the owner has patients.
    if ((patientList == null) || (patientList.size() == 0) || (currentPatient == null))
    {
      ourPatientInfoPanel.patientSelectionComboBox.removeAllItems();
      ourPatientInfoPanel.patientSelectionComboBox.addItem("---");
      ourPatientInfoPanel.patientSelectionComboBox.setEnabled(false);
    }

    generateOwnerSideOfPatientDisplay(currentOwner);
    generatePatientSideOfPatientDisplay(currentPatient);

    // Listeners are attached only after both combo boxes are filled and their selection is set.
    // Filling them earlier would fire commandSelectNewOwner and commandSelectNewPatient while the
    // panel is still being built.
    ourPatientInfoPanel.addOwnerButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // OrmExceptions go to the ORM service. Any ApplicationException from inside, including one
        // raised while handling the OrmException, requests an application shutdown. Every button
        // listener below follows this same pattern.
        try
        {
          try
          {
            commandAddOwnerButton();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });

    ourPatientInfoPanel.editOwnerButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          try
          {
            commandEditOwnerButton();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });

    ourPatientInfoPanel.removeOwnerButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          try
          {
            commandRemoveOwnerButton();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });

    ourPatientInfoPanel.editPatientButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          try
          {
            // Set before the command runs, so it is already true inside commandEditPatientButton
            // and stays true even if the command throws.
            editFlag = true;
            commandEditPatientButton();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });


    ourPatientInfoPanel.deletePatientButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          try
          {
            commandDeletePatientButton();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });


    ourPatientInfoPanel.ownerSelectionComboBox.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          try
          {
            commandSelectNewOwner();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });


    ourPatientInfoPanel.patientSelectionComboBox.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          try
          {
            commandSelectNewPatient();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });


    ourPatientInfoPanel.transferStudyButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          try
          {
            commandTransferStudy();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });

    ourPatientInfoPanel.deleteStudyButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          try
          {
            commandDeleteStudy();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });

    ourPatientInfoPanel.mergeStudyButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          try
          {
            commandMergeStudy();
          } catch (OrmException e1)
          {
            ormService.handleOrmException(e1);
          }
        } catch (ApplicationException e2)
        {
          Application.getInstance().requestApplicationShutdown(e2);
        }
      }
    });
  }

  /**
   * Writes the owner summary into the left text pane, with each part styled by name. A null owner
   * gets only a notice message and nothing else.
   */
  private void generateOwnerSideOfPatientDisplay(OwnerEntity entity)
    throws ApplicationException
  {
    JTextPane display = ourPatientInfoPanel.leftSideFieldTextPane;
    String regularPrefix = "\n";
    String regularSuffix = "\n\n";
    StyledDocument doc = display.getStyledDocument();

    // Defines the named styles ("regular", "bold", "title", "message") in this document before any
    // appendString call uses them.
    TextUtilities.addStylesToDocument(doc);

    if (entity == null)
    {
      // Three leading line breaks push the notice down from the top of the pane.
      String message = regularPrefix + regularPrefix + regularPrefix +
                       myBundle.getString("Patient.Gui.No.Current.Owner.message.Vet");
      TextUtilities.appendString(display, doc, message, "message");
      return;
    }

    TextUtilities.appendString(display, doc, regularPrefix, "regular");

    String name = TextUtilities.concatinateNamesFML(entity.getOwnerFirstName(),
                                                    entity.getOwnerMiddleName(),
                                                    entity.getOwnerLastName());

    TextUtilities.appendString(display, doc, name + regularSuffix, "title");
    TextUtilities.appendString(display, doc, myBundle.getString("Patient.Gui.Num.of.Patients"), "bold");
    // Count only the owner's patients that are not marked deleted
    int numPatients = 0;
    // For example, an owner with three patients, one of them deleted, shows 2.
    for (Iterator i = entity.getPatients().iterator(); i.hasNext();)
    {
      PatientEntity patient = (PatientEntity) i.next();
      if (!patient.isDeleted())
      {
        numPatients++;
      }
    }
    TextUtilities.appendString(display, doc, "" + numPatients + regularSuffix, "regular");

    TextUtilities.appendString(display, doc, myBundle.getString("Patient.Gui.Address") + regularPrefix, "bold");
    String address = TextUtilities.concatinateAddress(entity.getOwnerAddress1(),
                                                       entity.getOwnerAddress2(),
                                                       entity.getOwnerCity(),
                                                       entity.getOwnerStateProvince(),
                                                       entity.getOwnerZipPostalCode());
    TextUtilities.appendString(display, doc, address + regularSuffix, "regular");


    String none = myBundle.getString("Patient.Gui.None");
    String dayPhone = entity.getOwnerDayPhone();
    String eveningPhone = entity.getOwnerEveningPhone();
    String mobilePhone = entity.getOwnerMobilePhone();


    TextUtilities.appendString(display, doc, myBundle.getString("Patient.Gui.Phone.Daytime"), "bold");
    // Only null falls back to the "None" text; an empty phone string is shown as an empty value.
    TextUtilities.appendString(display, doc, ((dayPhone != null) ? dayPhone : none) + regularPrefix, "regular");

    TextUtilities.appendString(display, doc, myBundle.getString("Patient.Gui.Phone.evening"), "bold");
    TextUtilities.appendString(display, doc, ((eveningPhone != null) ? eveningPhone : none) + regularPrefix, "regular");

    TextUtilities.appendString(display, doc, myBundle.getString("Patient.Gui.Phone.Mobile"), "bold");
    TextUtilities.appendString(display, doc, ((mobilePhone != null) ? mobilePhone : none) + regularSuffix, "regular");

    String ownerEmail = entity.getOwnerEmail();
    String ownerInsurance = entity.getOwnerInsurance();
    String ownerRespOrg = entity.getOwnerResponsibleOrganization();

    TextUtilities.appendString(display, doc, myBundle.getString("Patient.Gui.email"), "bold");
    TextUtilities.appendString(display, doc, ((ownerEmail != null) ? ownerEmail : none) + regularPrefix, "regular");

    TextUtilities.appendString(display, doc, myBundle.getString("Patient.Gui.Insurance"), "bold");
    TextUtilities.appendString(display, doc, ((ownerInsurance != null) ? ownerInsurance : none) + regularPrefix, "regular");

    // Outside the vet format the insurance line ends with a single line break, so "Comments"
    // follows without a blank line.
    if (formatService.isVetFormat())
    {
      TextUtilities.appendString(display, doc, myBundle.getString("Patient.Gui.Responsible.Org.Vet"), "bold");
      TextUtilities.appendString(display, doc, ((ownerRespOrg != null) ? ownerRespOrg : none) + regularSuffix, "regular");
    }


    TextUtilities.appendString(display, doc, myBundle.getString("Patient.Gui.Comments") + regularPrefix, "bold");
    String ownerComments = entity.getOwnerComments();
    TextUtilities.appendString(display, doc, ((ownerComments != null) ? ownerComments : none) + regularSuffix, "regular");

    // After all the appends the caret sits at the end; moving it to 0 shows the pane from the top.
    display.setCaretPosition(0);
  }

    /**
     * Builds the right-hand patient summary as styled text. Fields appear or are skipped depending
     * on the vet or dental format. Reads the patient's studies, so it can throw OrmException.
     */
    private void generatePatientSideOfPatientDisplay(PatientEntity patient) throws ApplicationException, OrmException {

        JTextPane patientPane = ourPatientInfoPanel.rightSideFieldTextPane;
        String newline = "\n";
        String newlineX2 = "\n\n";
        String none = myBundle.getString("Patient.Gui.None");
        StyledDocument doc = patientPane.getStyledDocument();

        //add styles to document
        TextUtilities.addStylesToDocument(doc);

        // Text is only appended here and nothing clears the document first, so any clearing has to
        // happen before this method is called. A null patient gets just the selection prompt.
        if (patient == null) {
            String promptString = newline + newline + newline
                    + myBundle.getString("Patient.Gui.Please.Select.a.Patient1")
                    + newline + myBundle.getString("Patient.Gui.Please.Select.a.Patient2");
            TextUtilities.appendString(patientPane, doc, promptString, "message");

        } else {

            TextUtilities.appendString(patientPane, doc, newline, "regular");
            String patFullName = TextUtilities.concatinateNamesFML(
                    patient.getPatientFirstName(),
                    patient.getPatientMiddleName(),
                    patient.getPatientLastName());

            // The logical style is set before the title is appended so the title paragraph carries
            // the "title" style and not just the inserted run.
            patientPane.setLogicalStyle(doc.getStyle("title"));
            TextUtilities.appendString(patientPane, doc, patFullName + newlineX2, "title");

            if (patient.isDeleted()) {
                TextUtilities.appendString(patientPane, doc,
                        myBundle.getString("Patient.Gui.Marked.As.Deleted")
                        + newlineX2, "message");
            }

            if (patient.isFlagged()) {
                TextUtilities.appendString(patientPane, doc,
                        myBundle.getString("Patient.Gui.Marked.as.Flagged")
                        + newlineX2, "message");
            }

            TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.ID"), "bold");
            TextUtilities.appendString(patientPane, doc, patient.getPatientId() + newlineX2, "regular");
            DateFormat df;

            List studies = studyDAO.retrieveStudiesForPatient(patient.getId());

            if (studies.size() > 0) {
                // Index 0 is shown as the last study and index 1 as the second to last, so the
                // labels are only right if retrieveStudiesForPatient returns the newest study
                // first.
                StudyEntity lastStudy = studyDAO.retriveStudy(((StudyListDTO) studies.get(0)).getId());

                // Full date with short time, in the default locale, taken from the study's update
                // timestamp in milliseconds, not its creation time.
                df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
                String lastStudyDate = df.format(new Date(lastStudy.getUpdateTimestamp()));

                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Number.of.Studies"), "bold");
                TextUtilities.appendString(patientPane, doc, studies.size() + newline, "regular");
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Last.Study"), "bold");
                TextUtilities.appendString(patientPane, doc, lastStudyDate + newline, "regular");

                if (studies.size() > 1) {
                    StudyEntity secondToLastStudy = studyDAO.retriveStudy(((StudyListDTO) studies.get(1)).getId());
                    String secondToLastStudyDate = df.format(new Date(secondToLastStudy.getUpdateTimestamp()));
                    TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.2nd.to.Last.Study"), "bold");
                    TextUtilities.appendString(patientPane, doc, secondToLastStudyDate + newline, "regular");
                }

                TextUtilities.appendString(patientPane, doc, newline, "regular");

            } else {
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.No.Studies") + newlineX2, "italic");
            }

            // The two format checks are independent. If neither holds, the provider name is
            // written with no label before it.
            if (formatService.isVetFormat()) {
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Provider"), "bold");
            }
            if (formatService.isDentalFormat()) {
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Dentist"), "bold");
            }

            // Requires the patient to have a provider; a null provider throws here.
            String providerName = TextUtilities.concatinateNamesLFM(
                    patient.getProvider().getProviderFirstName(),
                    patient.getProvider().getProviderMiddleName(),
                    patient.getProvider().getProviderLastName());
            TextUtilities.appendString(patientPane, doc, providerName + newlineX2, "regular");
            String key;
            //species only for vet
            if (formatService.isVetFormat()) {
                // findKey turns the stored id into a display key. A null or empty result is shown
                // as the "none" text for species and as "Other" for breed and registry.
                key = listService.findKey("species", patient.getPatientSpeciesId());
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Species.Vet"), "bold");
                TextUtilities.appendString(patientPane, doc, TextUtilities.convertEmptyNullString(key, none) + newline, "regular");


                //breed only for vet
                String key2 = listService.findKey("breed", patient.getPatientBreedId());

                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Breed.Vet"), "bold");
                key2 = TextUtilities.convertEmptyNullString(key2, myBundle.getString("Patient.Gui.Other"));
                TextUtilities.appendString(patientPane, doc, key2 + newline, "regular");

                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Breed.Reg.Number.Vet"), "bold");
                key2 = TextUtilities.convertNullToEmptyString(patient.getPatientBreedRegistrationNumber());
                TextUtilities.appendString(patientPane, doc, key2 + newline, "regular");


                //breedRegistry  only for vet
                String key3 = listService.findKey("breedregistry", patient.getPatientBreedRegistryValue());

                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Breed.Registry.Vet"), "bold");
                key3 = TextUtilities.convertEmptyNullString(key3, myBundle.getString("Patient.Gui.Other"));
                TextUtilities.appendString(patientPane, doc, key3 + newlineX2, "regular");
            }

            //gender for all formats
            TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Gender"), "bold");
            String value = TextUtilities.convertNullToEmptyString(patient.getPatientGender());
            TextUtilities.appendString(patientPane, doc, value + newline, "regular");

            //neutered only for vet
            if (formatService.isVetFormat()) {
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Neutered.Vet"), "bold");
                value = TextUtilities.convertNullToEmptyString(patient.getPatientGenderNeutered());
                TextUtilities.appendString(patientPane, doc, value + newlineX2, "regular");
            }

            //DOB
            String dateString = "---";
            if (patient.getPatientDOB() != null) {
                df = DateFormat.getDateInstance(DateFormat.MEDIUM);
                dateString = df.format(new Date(patient.getPatientDOB()));
            }
            TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.DOB"), "bold");
            TextUtilities.appendString(patientPane, doc, dateString + newlineX2, "regular");

            //and vet specific

            if (formatService.isVetFormat()) {
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Color.Vet"), "bold");
                value = TextUtilities.convertNullToEmptyString(patient.getPatientColor());
                TextUtilities.appendString(patientPane, doc, value + newline, "regular");
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Weight"), "bold");
                if (patient.getPatientWeight() != null) {
                    // The unit is a fixed suffix; the stored value is printed as is, with no
                    // conversion.
                    TextUtilities.appendString(patientPane, doc, patient.getPatientWeight().toString() + " (kg)" + newline, "regular");
                } else {
                    TextUtilities.appendString(patientPane, doc, "--- (kg)" + newline, "regular");
                }
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Height"), "bold");
                if (patient.getPatientHeight() != null) {
                    TextUtilities.appendString(patientPane, doc, patient.getPatientHeight().toString() + " (m)" + newlineX2, "regular");
                } else {
                    TextUtilities.appendString(patientPane, doc, "--- (m)" + newlineX2, "regular");
                }

                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.RFID.Tag.Vet"), "bold");
                value = TextUtilities.convertNullToEmptyString(patient.getPatientRFIDTag());
                TextUtilities.appendString(patientPane, doc, value + newlineX2, "regular");

                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Issuer.of.ID.Vet"), "bold");
                value = TextUtilities.convertNullToEmptyString(patient.getPatientIssuerOfPatientId());
                TextUtilities.appendString(patientPane, doc, value + newline, "regular");

                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Patient.ID.Type.Vet"), "bold");
                value = TextUtilities.convertNullToEmptyString(patient.getPatientTypeOfPatientId());
                TextUtilities.appendString(patientPane, doc, value + newlineX2, "regular");

            }

            //relationship
            if (formatService.isDentalFormat()) {
                TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Relationship"), "bold");
                value = TextUtilities.convertNullToEmptyString(patient.getPatientRelationship());
                TextUtilities.appendString(patientPane, doc, value + newlineX2, "regular");
            }

            //referring phys
            TextUtilities.appendString(patientPane, doc, myBundle.getString("Patient.Gui.Referring.Physician"), "bold");
            value = TextUtilities.convertNullToEmptyString(patient.getPatientReferringPhysicianName());
            TextUtilities.appendString(patientPane, doc, value + newlineX2, "regular");


            //patient comments for all formats
            TextUtilities.appendString(patientPane, doc,
                    myBundle.getString("Patient.Gui.Comments") + newline, "bold");
            TextUtilities.appendString(patientPane, doc,
                    TextUtilities.convertNullToEmptyString(patient.getPatientComments()) + newline, "regular");

            // Moves the caret back to the start so the pane shows the top of the summary after all
            // the appends.
            patientPane.setCaretPosition(0);
        }
    }

    private void commandAddOwnerButton() throws ApplicationException, OrmException {
        OwnerEntity currentOwner = patientService.getCurrentOwner();
        PatientEntity currentPatient = patientService.getCurrentPatient();
        if (currentPatient == null) {
            throw new ApplicationException("Error 219: No patient to add an owner to.");
        } else {

            // Both branches store the current owner, null included, as the owner handed to the
            // edit dialog.
            if (currentOwner == null) {
                currentOwnerForEditDialog = null;
            } else {
                currentOwnerForEditDialog = currentOwner;
            }

            // If the format is neither vet nor dental, no dialog opens and the stored owner is
            // still updated.
            if (formatService.isVetFormat()) {
                showOwnerPatientEditDialog(myBundle.getString("Patient.Gui.Add.Additional.Owner.message.Vet"),
                        myBundle.getString("Patient.Gui.Add.Additional.Owner.Button.text.Vet"),
                        currentOwnerForEditDialog, currentPatient, true, false, true, true);
            } else if (formatService.isDentalFormat()) {
                showOwnerPatientEditDialog(myBundle.getString("Patient.Gui.Add.Additional.Family.message.Human"),
                        myBundle.getString("Patient.Gui.Add.Additional.Family.Button.text.Human"),
                        currentOwnerForEditDialog, currentPatient, false, false, true, true);
            }

        }
    }

    private void commandEditOwnerButton() throws ApplicationException, OrmException {
        OwnerEntity currentOwner = patientService.getCurrentOwner();
        PatientEntity currentPatient = patientService.getCurrentPatient();
        // Only the patient is checked; a null current owner is passed on to the dialog.
        if (currentPatient == null) {
            throw new ApplicationException("Error 219: No owner to edit.");
        }
        if (formatService.isVetFormat()) {
            showOwnerPatientEditDialog(myBundle.getString("Patient.Gui.Edit.Current.Owner.message.Vet"),
                    myBundle.getString("Patient.Gui.Update.Owner.button.text.Vet"),
                    currentOwner, currentPatient, true, false, false, false);
        } else if (formatService.isDentalFormat()) {
            showOwnerPatientEditDialog(myBundle.getString("Patient.Gui.Edit.Current.Family.message.Human"),
                    myBundle.getString("Patient.Gui.Update.Family.button.text.Human"),
                    currentOwner, currentPatient, true, false, false, false);
        }
    }

    /**
     * This method will remove the association between a owner and patient, if
     * the owner then has no patients left, the user will be asked if they
     * would like to delete the owner record.
     *
     * @throws ApplicationException
     * @throws OrmException
     */
    private void commandRemoveOwnerButton() throws ApplicationException, OrmException {

        // Any answer other than OK, including closing the dialog, leaves the association
        // unchanged.
        if (JOptionPane.showConfirmDialog(ourPatientInfoPanel.leftSidePanel,
                myBundle.getString("Patient.Gui.Remove.association.message.Vet"),
                myBundle.getString("Patient.Gui.Remove.Association.title.Vet"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        PatientEntity currentPatient = patientService.getCurrentPatient();
        OwnerEntity currentOwner = patientService.getCurrentOwner();
        // Requires a current owner, because getId() is called on it. The confirmation above is
        // shown before this is checked.
        patientDAO.updatePatientRemoveOwner(currentPatient, currentOwner.getId());

        //keep selection
        List ownerlist = patientDAO.retrievePatientOwnerList(currentPatient.getId());
        // After removal, the first remaining owner becomes the selection. If none remain, the
        // owner id stays null while the same patient stays selected.
        Long id = null;
        if (ownerlist.size() > 0) {
            OwnerListDTO owner = (OwnerListDTO) ownerlist.get(0);
            id = owner.getId();
        }
        patientService.setCurrentOwnerPatientStudy(id, currentPatient.getId(), null);

        //check if this owner has any more patients
        if (currentOwner.getPatients().isEmpty()) {
            int ans = JOptionPane.showConfirmDialog(ourPatientInfoPanel.leftSidePanel,
                    myBundle.getString("Patient.Gui.Delete.message.Vet"),
                    myBundle.getString("Patient.Gui.Delete.title.Vet"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

            if (ans == JOptionPane.OK_OPTION) {
                patientDAO.deleteOwner(currentOwner.getId());
            }

        }
    }

    private void commandEditPatientButton() throws ApplicationException, OrmException {
        OwnerEntity currentOwner = patientService.getCurrentOwner();
        PatientEntity currentPatient = patientService.getCurrentPatient();
        if (currentPatient == null) {
            throw new ApplicationException("Error 219: No patient to edit!");
        }
        if (formatService.isVetFormat()) {
            showOwnerPatientEditDialog(myBundle.getString("Patient.Gui.Edit.Current.Patient.message")
                    + myBundle.getString("Patient.Gui.Edit.Message"),
                    myBundle.getString("Patient.Gui.Update.Patient.Button.text"),
                    currentOwner, currentPatient, false, true, false, false);
        } else if (formatService.isDentalFormat()) {
            showOwnerPatientEditDialogForDental(myBundle.getString("Patient.Gui.Edit.Current.Patient.message")
                    + myBundle.getString("Patient.Gui.Edit.Message"),
                    myBundle.getString("Patient.Gui.Update.Patient.Button.text"),
                    currentOwner, currentPatient);
        }

    }

    /**
     * Acts as a toggle. A patient already marked deleted is undeleted and kept selected; any other
     * patient is deleted and the selection is cleared. Requires a current patient, because
     * isDeleted() is called on it before any null check.
     */
    private void commandDeletePatientButton() throws ApplicationException, OrmException {

        // If the format is neither vet nor dental, no confirmation is shown and the delete or
        // undelete below runs at once.
        int ans = JOptionPane.NO_OPTION;
        PatientEntity currentPatient = patientService.getCurrentPatient();

        if (formatService.isVetFormat()) {
            if (currentPatient.isDeleted()) {
                ans = JOptionPane.showConfirmDialog(ourPatientInfoPanel.rightSidePanel,
                        myBundle.getString("Patient.Gui.OK.Undelete.Patient.message"),
                        myBundle.getString("Patient.Gui.OK.Undelete.Patient.title"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            } else {
                ans = JOptionPane.showConfirmDialog(ourPatientInfoPanel.rightSidePanel,
                        myBundle.getString("Patient.Gui.OK.Delete.Patient.message"),
                        myBundle.getString("Patient.Gui.OK.Delete.Patient.title"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            }

            if (ans != JOptionPane.OK_OPTION) {
                return;
            }
        } else if (formatService.isDentalFormat()) {
            if (currentPatient.isDeleted()) {
                ans = JOptionPane.showConfirmDialog(ourPatientDentalInfoPanel.rightSidePanel,
                        myBundle.getString("Patient.Gui.OK.Undelete.Patient.message"),
                        myBundle.getString("Patient.Gui.OK.Undelete.Patient.title"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            } else {
                ans = JOptionPane.showConfirmDialog(ourPatientDentalInfoPanel.rightSidePanel,
                        myBundle.getString("Patient.Gui.OK.Delete.Patient.message"),
                        myBundle.getString("Patient.Gui.OK.Delete.Patient.title"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            }

            if (ans != JOptionPane.OK_OPTION) {
                return;
            }
        }

        // isDeleted() is read again here because it decides between undelete and delete after the
        // confirmation.
        if (currentPatient.isDeleted()) {
            currentPatient.setDeleted(false);

            patientDAO.updatePatient(currentPatient);

            // An undeleted patient stays selected with no owner or study chosen.
            patientService.setCurrentOwnerPatientStudy(null, currentPatient.getId(), null);

            userService.recordChange("Patient was deleted: " + currentPatient.getPatientFirstName() + " " + currentPatient.getPatientLastName(), "EDIT_INFO");
        } else {

            if (currentPatient != null) {
                patientDAO.deletePatient(currentPatient.getId());
            }
            //clear the currently selected drop down items
            patientService.setCurrentOwnerPatientStudy(null, null, null);

        }

        // Runs after both undelete and delete so the search list shows the new deleted state.
        refreshSearchResults();

    }

    /**
     * user has selected another owner from the owner combo box
     */
    private void commandSelectNewOwner() throws ApplicationException, OrmException {
        OwnerListDTO owner;
        Long patientId;
        Long ownerId;

        // Requires a non-null selection and a current patient; either being null throws before the
        // selection changes.
        owner = (OwnerListDTO) ourPatientInfoPanel.ownerSelectionComboBox.getSelectedItem();
        ownerId = owner.getId();
        patientId = patientService.getCurrentPatient().getId();

        patientService.setCurrentOwnerPatientStudy(ownerId, patientId, null);
    }

    private void commandSelectNewPatient() throws ApplicationException, OrmException {
        PatientListDTO p;
        Long ownerId;
        Long patientId;

        //user has selected another patient from the patient combo box
        p = (PatientListDTO) ourPatientInfoPanel.patientSelectionComboBox.getSelectedItem();
        patientId = p.getId();
        // Requires a current owner; a patient picked with no owner selected throws here.
        ownerId = patientService.getCurrentOwner().getId();

        patientService.setCurrentOwnerPatientStudy(ownerId, patientId, null);

    }

    private void commandTransferStudy() throws ApplicationException, OrmException {

        StudyEntity currentStudy = patientService.getCurrentStudy();

        // With no study selected there is nothing to transfer and the command does nothing.
        if (currentStudy == null) {
            return;
        }

        //confirm request
        List list = patientDAO.retrieveAllPatients();
        // patientList[0] is passed as the default choice, so an empty patient list throws before
        // the dialog opens. The zero-length array only tells toArray which element type to
        // produce.
        PatientListDTO patientList[] = (PatientListDTO[]) list.toArray(new PatientListDTO[0]);

        PatientListDTO selPatient = (PatientListDTO) JOptionPane.showInputDialog(
                ourViewPanel,
                myBundle.getString("Patient.Gui.Transfer.to.patient.message"),
                myBundle.getString("Patient.Gui.Transfer.to.patient.title"),
                JOptionPane.WARNING_MESSAGE,
                null,
                patientList,
                patientList[0]);

        // Null means the user cancelled the dialog, so no change is made.
        if (selPatient == null) {
            return;
        }

        //change study
        studyDAO.updateStudyChangePatient(currentStudy.getId(), selPatient.getId());

        // Only the study id is given, so the owner and patient selection come from the study's new
        // patient, if the service resolves them.
        patientService.setCurrentOwnerPatientStudy(null, null, currentStudy.getId());

        //refresh search results list
        refreshSearchResults();

    }

    private void commandTransferPatient() throws ApplicationException, OrmException {


        PatientEntity patient = patientService.getCurrentPatient();

        if (patient == null) {
            return;
        }

        //confirm request
        List list = patientDAO.retrieveAllUndeletedOwners();
        // Only undeleted owners are offered. As with the study transfer, an empty list fails at
        // ownerList[0], and the dialog text keys are the patient-transfer ones.
        OwnerListDTO ownerList[] = (OwnerListDTO[]) list.toArray(new OwnerListDTO[0]);

        OwnerListDTO selOwner = (OwnerListDTO) JOptionPane.showInputDialog(
                ourViewPanel,
                myBundle.getString("Patient.Gui.Transfer.to.patient.message"),
                myBundle.getString("Patient.Gui.Transfer.to.patient.title"),
                JOptionPane.WARNING_MESSAGE,
                null,
                ownerList,
                ownerList[0]);

        // Null means the user cancelled the dialog, so the patient keeps its owners.
        if (selOwner == null) {
            return;
        }

        //change owner by creating a new owner-patient association and deleting the 
        //old record

        List owners = patient.getOwners();
        // Clearing the patient's own owner list and setting it back drops every existing owner
        // association before the chosen owner is added below. Adding first and clearing afterwards
        // would also drop the new owner.
        owners.clear();//delete all currently in collection
        patient.setOwners(owners);

        patientDAO.updatePatientAddOwner(patient, selOwner.getId());

        // The transferred patient stays selected, with no owner or study chosen.
        patientService.setCurrentOwnerPatientStudy(null, patient.getId(), null);

        //refresh search results list
        refreshSearchResults();
    }
	
	/**
	 * Deletes the current study and flags its series deleted. Confirmation is asked only in vet or
	 * dental format, and with no current study nothing happens.
	 */
	private void commandDeleteStudy() throws ApplicationException, OrmException{
		boolean delStudy = false;
		
		StudyEntity curStudy = patientService.getCurrentStudy();
		
		if(curStudy == null){
			
			return;
		}
		
		Long studyID = curStudy.getId();
		// Series ids are read before the study is deleted, and every one of them is flagged
		// deleted afterwards.
		List seriesIDS = seriesDAO.retrieveAllSeriesIdsFromStudy(studyID, false);
		
		if(formatService.isVetFormat())
		{
			int option = JOptionPane.showConfirmDialog(ourPatientInfoPanel.rightSidePanel,myBundle.getString("Patient.Gui.Delete.Study.Message"),
					myBundle.getString("Patient.Gui.Delete.Study.Title"), JOptionPane.OK_CANCEL_OPTION, 
					JOptionPane.PLAIN_MESSAGE);
			// OK_CANCEL_OPTION dialogs return OK_OPTION, which has the same value as YES_OPTION,
			// so pressing OK sets the flag, and Cancel or closing the dialog leaves it false.
			if(option == JOptionPane.YES_OPTION){
				delStudy = true;
			}
		}
		else if (formatService.isDentalFormat()){
			int option = JOptionPane.showConfirmDialog(ourPatientDentalInfoPanel.rightSidePanel, myBundle.getString("Patient.Gui.Delete.Study.Message"),
					myBundle.getString("Patient.Gui.Delete.Study.Title"), JOptionPane.OK_CANCEL_OPTION, 
					JOptionPane.PLAIN_MESSAGE);
			if(option == JOptionPane.YES_OPTION){
				delStudy = true;
			}
		}
		else
		{
			// other formats delete without asking
			delStudy = true;
		}

		if(delStudy){
			studyDAO.deleteStudy(curStudy.getId(), true);
			
			if(!seriesIDS.isEmpty()){
				for(Long l : (List<Long>)seriesIDS){
					seriesDAO.setDeletedFlagForSeries(l, true);
				}
			}
			
			// The deleted study must no longer be current, so the current study and series are
			// cleared before the view refreshes.
			patientService.clearCurrentStudyAndSeries();
			
			ourViewPanel.infoTabPane.setSelectedIndex(SEARCH_TAB_INDEX);
			refreshSearchResults();
		}
	}

	/**
	 * Lets the user tick studies of the current patient by name, then merges them into one chosen
	 * study.
	 */
	private void commandMergeStudy() throws ApplicationException, OrmException 
	{
		final PatientEntity curPatient = patientService.getCurrentPatient();
		
		final ArrayList studysToBeMerged = new ArrayList();
		
		List studies = null;
		studies = studyDAO.retrieveStudiesForPatient(curPatient.getId());
		if(studies == null || studies.isEmpty())
		{
			JOptionPane.showMessageDialog(ourViewPanel, "The patient does not have any studies!", "No Studies", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		final MergeStudyJFrame mergeFrame = new MergeStudyJFrame();
		mergeFrame.setTitle(myBundle.getString("Patient.merge.study.text"));
		mergeFrame.patNameLabel.setText("Select the studies to be merged together.");
		String name = null;
		for(Object o : studies)
		{
			name = ((StudyListDTO)o).getName();
			
			final JCheckBox box = new JCheckBox(name, false);
			mergeFrame.studyPanel.add(box);
		}
		
		mergeFrame.MergeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				String name = null;
				for(Component c : mergeFrame.studyPanel.getComponents())
				{
					if(c instanceof JCheckBox)
					{
						JCheckBox box = (JCheckBox)c;
						
						if(box.isSelected())
						{
							name = box.getText();
							studysToBeMerged.add(name);
						}	
					}
				}
				
				try {
					mergeFrame.setVisible(false);
					mergeStudies(studysToBeMerged);
				} catch (ApplicationException exception) {
					// An ApplicationException is only logged, while a database failure is also
					// reported to the user.
					bug.logMessage(this, exception.getLocalizedMessage());
				} 
				catch (OrmException exception)
				{
					bug.logMessage(this, exception.getLocalizedMessage());
					JOptionPane.showMessageDialog(null, "Study Merge could not be completed.", "Study Merge Error", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});
		
		mergeFrame.cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				mergeFrame.setVisible(false);
				mergeFrame.dispose();
			}
		});
		
		mergeFrame.validate();
		mergeFrame.setVisible(true);
	}
	
	private void mergeStudies(List<String> studyNames) throws ApplicationException, OrmException
	{
		final PatientEntity curPatient = patientService.getCurrentPatient();
		
		List studies = studyDAO.retrieveStudiesForPatient(curPatient.getId());
		List result = new ArrayList();
		
		for(String s : studyNames)
		{
			for(Object s2 : studies)
			{
				// Studies are matched by name only, so every study of the patient whose name
				// equals a ticked box is merged, duplicates included.
				if(((StudyListDTO)s2).getName().equals(s))
					result.add((StudyListDTO)s2);
			}
		}
		
		StudyListDTO[] choices = (StudyListDTO[])result.toArray(new StudyListDTO[0]);
		// Nothing is ticked or no name matched, so no chooser is shown and nothing changes.
		if (choices.length == 0)
		{
			return;
		}
		StudyListDTO mainStudy = (StudyListDTO)JOptionPane.showInputDialog(null, myBundle.getString("Patient.merge.title"),
				myBundle.getString("Patient.merge.title"), JOptionPane.WARNING_MESSAGE, null, choices, choices[0]);
		
		
		// showInputDialog returns null when the user cancels, leaving all studies untouched.
		if (mainStudy == null)
		{
			return;
		}
		
		// move every series of the other selected studies into the chosen one
		for(Object oStudy : result)
		{
			// mainStudy is one of the objects in result, so the chosen study is skipped and keeps
			// its id.
			if(!oStudy.equals(mainStudy))
			{
				List seriesIDS = seriesDAO.retrieveAllSeriesIdsFromStudy(((StudyListDTO) oStudy).getId(), true);
				for(Object oID : seriesIDS)
				{
					// Each series is detached from its old study before being attached to the main
					// one, and only the emptied study is deleted afterwards.
					studyDAO.updateStudyRemoveSeries(((StudyListDTO) oStudy).getId(), (Long)oID);
					studyDAO.updateStudyAddSeries(mainStudy.getId(), (Long)oID);
				}
				studyDAO.deleteStudy(((StudyListDTO)oStudy).getId(), true);
			}
		}
		
		refreshSearchResults();
	}


    /***********************************************************************************************************
     * This method should generate the Edit Dialog for an Owner and/or Patient entity.
     */
    private void showOwnerPatientEditDialog(final String title, final String okayText,
    		         final OwnerEntity owner, final PatientEntity patient,
    		         final boolean allowOwnerEdit, final boolean allowPatientEdit,
                     final boolean includeOwnerDropDown, final boolean includeNewOwnerButton) throws ApplicationException, OrmException
    {
    	// Every dialog starts by resetting the shared edit state, so an owner, patient or
    	// new-owner flag left over from an earlier dialog never carries into this one. The
    	// listeners below read and replace these fields while the dialog is open.
    	currentOwnerForEditDialog = owner;
    	currentPatientForEditDialog = patient;
    	newOwnerButtonPressed = false;

    	final PatientEditPanel ourEditPanel = new PatientEditPanel();

        ourEditPanel.leftSideTopLabel.setText(myBundle.getString("Patient.Gui.Owner.Information.Vet"));
        ourEditPanel.rightSideTopLabel.setText(myBundle.getString("Patient.Gui.Patient.Information.Vet"));
        ourEditPanel.preLabel.setText(myBundle.getString("Patient.Gui.Select.Existing.Owner.Vet"));
        ourEditPanel.postLabel.setText(myBundle.getString("Patient.Gui.Or"));
        ourEditPanel.newOwnerButton.setText(myBundle.getString("Patient.Gui.Create.New.Owner.Vet"));
        ourEditPanel.okButton.setText(okayText);
        ourEditPanel.cancelButton.setText(myBundle.getString("Patient.Gui.Cancel"));
        ourEditPanel.addSpeciesButton.setText(myBundle.getString("Patient.Gui.Add.Species.Vet"));
        ourEditPanel.addBreedButton.setText(myBundle.getString("Patient.Gui.Add.Breed.Vet"));
        ourEditPanel.weightConverter.setText(myBundle.getString("Patient.Weight.Converter.Button"));
        ourEditPanel.heightConverter.setText(myBundle.getString("Patient.Height.Converter.Button"));
        
        if(!includeOwnerDropDown){
        	ourEditPanel.ownerSelectionComboBox.setVisible(false);
        	ourEditPanel.preLabel.setVisible(false);
        	ourEditPanel.postLabel.setVisible(false);        	
        }else{
	    	final List list;
			
			list =  patientDAO.retrieveAllUndeletedOwners();
			// This will retrieve all undeleted owners in the database.
			ourEditPanel.ownerSelectionComboBox.removeAllItems();
			if(includeNewOwnerButton){
				// add owner choice for creating new owners/vets
				newOwnerDTO = new OwnerListDTO("---",  new Long(0));
				ourEditPanel.ownerSelectionComboBox.addItem(newOwnerDTO);
				ourEditPanel.ownerSelectionComboBox.setSelectedItem(newOwnerDTO);
			}
			
			for(OwnerListDTO dto : (List<OwnerListDTO>)list) {
				ourEditPanel.ownerSelectionComboBox.addItem(dto);
				// A matching owner replaces the "---" preselection. The new-owner branch below is
				// then taken only when no listed owner matches the given owner.
				if (owner != null && dto.getId().equals(owner.getId())) {
					ourEditPanel.ownerSelectionComboBox.setSelectedItem(dto);
				}
			}
        }
		
        // This listener is attached only after the combo box is filled. Adding the first item and
        // calling setSelectedItem both fire action events, so attaching it earlier would run the
        // owner lookup and rebuild the owner side once per item while the list is built.
        ourEditPanel.ownerSelectionComboBox.addActionListener(new ActionListener()
        {
        	public void actionPerformed(ActionEvent arg0)
        	{   	
        		// An OrmException is passed to the ORM service's handler. Any
        		// ApplicationException, including one thrown by that handler, requests application
        		// shutdown.
        		try{
        			try {
						commandSelectNewOwnerInEditDialog(ourEditPanel, true);
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
        		}catch(ApplicationException e){
        			Application.getInstance().requestApplicationShutdown(e);
        		}
        	}
        });
       
        if(!includeNewOwnerButton){
	        ourEditPanel.newOwnerButton.setVisible(false);
	        ourEditPanel.postLabel.setVisible(false);
	        // With the button hidden, the combo box is set to REMAINDER width so it fills the rest
	        // of its row in the GridBagLayout.
	        final GridBagLayout layout = (GridBagLayout) ourEditPanel.leftSideFieldPanel.getLayout();
	        final GridBagConstraints constraints = layout.getConstraints(ourEditPanel.ownerSelectionComboBox);
	        constraints.gridwidth = GridBagConstraints.REMAINDER;
	        layout.setConstraints(ourEditPanel.ownerSelectionComboBox, constraints);
	        // Lay the panel out again after changing the combo box constraints.
	        ourEditPanel.leftSideFieldPanel.revalidate();
        }

        ourEditPanel.newOwnerButton.addActionListener(new ActionListener()
        {
        	public void actionPerformed(ActionEvent arg0)
        	{
        		try{
        			try{
        				commandNewOwner(ourEditPanel, true);
        			}catch(OrmException e){
						ormService.handleOrmException(e);
        			}
        		}catch(ApplicationException e){
    				Application.getInstance().requestApplicationShutdown(e);        			
        		}
        	}
        });

        // This cast is only reached when both flags are set, so the combo box holds at least the
        // "---" entry and has a selected item. When "---" is selected, the owner side is built
        // empty and editable whatever allowOwnerEdit says.
        if (includeOwnerDropDown && includeNewOwnerButton && ((OwnerListDTO)ourEditPanel.ownerSelectionComboBox.getSelectedItem()).getId() == 0) {
        	newOwnerButtonPressed = true;
        	currentOwnerForEditDialog = null;
        	this.generateOwnerSideOfEditDialog(ourEditPanel, null, true);
        } else {
        	this.generateOwnerSideOfEditDialog(ourEditPanel, owner, allowOwnerEdit);
        }

        // The patient side is built after the owner side and does not depend on which owner branch
        // was taken.
        generatePatientSideOfEditDialog(ourEditPanel, patient, allowPatientEdit);

        final JDialog dialog = new JDialog();
		// The window's close button does nothing by itself. The windowClosing handler below sends
		// it through the same cancel command as the Cancel button.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setSize(1024, 768);
		dialog.setAlwaysOnTop(false);
		// The default modality type is application-modal, so the setVisible call at the end blocks
		// until the dialog is disposed. Every listener and prevId must therefore be set up before
		// that call.
		dialog.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		dialog.setTitle(title);

    	// setup the icon
    	URL imgURL = Application.class
		.getResource("ViewAll Icon.png");
		dialog.setIconImage(java.awt.Toolkit.getDefaultToolkit()
				.createImage(imgURL));
		dialog.setContentPane(ourEditPanel);
		final Dimension screenSize = java.awt.Toolkit
				.getDefaultToolkit().getScreenSize();
		// This centres the 1024x768 dialog on the screen. On a 1920x1080 screen it lands at (448,
		// 156). On a screen smaller than the dialog the offsets go negative.
		dialog.setLocation(
				(screenSize.width - dialog.getWidth()) / 2,
				(screenSize.height - dialog.getHeight()) / 2);

		/* Initiate the Patient Edit Command */
		ourEditPanel.okButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent arg0) {
				try{try {
					commandOkayButtonInEditDialog(ourEditPanel, dialog, owner, patient, allowOwnerEdit, allowPatientEdit, includeOwnerDropDown, includeNewOwnerButton);
					
				} catch(OrmException e){
					ormService.handleOrmException(e);
				}}catch(ApplicationException e){
    				Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});

		/* Cancel the Patient Edit Dialog */
		ourEditPanel.cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent arg0) {
				try{try {
					commandCancelButtonInEditDialog(ourEditPanel, dialog);
				} catch(OrmException e){
					ormService.handleOrmException(e);
				}}catch(ApplicationException e){
    				Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});
		
		/**************************************************************************************************************
		 * Add some action handlers to the various buttons to selectively start the Species/Breed edit functionality.
		 */
		ourEditPanel.addSpeciesButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent actionEvent) {
				try {
					// Focus is moved off the current field before the species editor is launched
					// with this dialog as its owner.
					dialog.transferFocus();
					patientService.firePatientListenerLaunchSpecies(dialog);
				} catch(ApplicationException e){
    				Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});

		ourEditPanel.addBreedButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent arg0) {
				try {
					dialog.transferFocus();
					patientService.firePatientListenerLaunchSpecies(dialog);
				} catch(ApplicationException e){
    				Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});
		
		ourEditPanel.heightConverter.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The field is overwritten with its value times 0.0254, so 100 becomes about 2.54.
				// Each press multiplies again. Empty or non-numeric text makes parseDouble throw
				// NumberFormatException, which this listener does not catch.
				Double d =  Double.parseDouble(ourEditPanel.patientHeightTextField.getText());
				ourEditPanel.patientHeightTextField.setText(""+d*0.0254);
			}
		});
		
		ourEditPanel.weightConverter.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				Double d =  Double.parseDouble(ourEditPanel.patientWeightTextField.getText());
				// The field is overwritten with its value divided by 2.2 (pounds to kilograms). Each
				// press divides again. Empty or non-numeric text makes parseDouble throw
				// NumberFormatException here as well.
				ourEditPanel.patientWeightTextField.setText(""+d/2.2);
				
			}
		});

		/*******************************************************************************************************
		 * Dialog control functionality for dialog 'focus' concerns: the dialog is sent to the back when it
		 * loses focus.
		 */
		dialog.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
			}

			// Losing focus sends the dialog behind other windows, so a window opened from it, such
			// as the species editor, can appear on top.
			public void focusLost(final FocusEvent e) {
				dialog.toBack();
			}
		});

		/*******************************************************************************************************
		 * Assorted Dialog control functionality for dialog 'window' concerns.
		 */
		dialog.addWindowListener(new WindowListener() {
			public void windowActivated(final WindowEvent e) {
			}

			public void windowClosed(final WindowEvent e) {
			}

			// Closing the window is treated exactly like pressing Cancel, including the same
			// OrmException and ApplicationException handling.
			public void windowClosing(final WindowEvent e) {
				try {
					try {
						commandCancelButtonInEditDialog(ourEditPanel, dialog);
					} catch (OrmException e1) {
						ormService.handleOrmException(e1);
					}
				} catch(ApplicationException e1){
    				Application.getInstance().requestApplicationShutdown(e1);						
				}
			}

			public void windowDeactivated(final WindowEvent e) {
			}

			public void windowDeiconified(final WindowEvent e) {
			}

			public void windowIconified(final WindowEvent e) {
			}

			public void windowOpened(final WindowEvent e) {
				// Initial focus goes to the patient first name when the patient side is editable,
				// and to the owner first name otherwise.
				if(allowPatientEdit) {
					ourEditPanel.patientFirstNameTextField.requestFocus();	
				} else {
					ourEditPanel.ownerFirstNameTextField.requestFocus();
				}
			}
		});
		
		/*************************************************************************************************************
		 * Attach a focus listener to each of the main patient/owner info fields that will trigger an automatic
		 * select-all of the content of the field. This is for ergonomic access of the text content.
		 */
		ourEditPanel.ownerFirstNameTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerFirstNameTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerMiddleNameTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerMiddleNameTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerLastNameTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerLastNameTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerDayPhoneTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerDayPhoneTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerEveningPhoneTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerEveningPhoneTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerMobilePhoneTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerMobilePhoneTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerAddress1TextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerAddress1TextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerAddress2TextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerAddress2TextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerCityTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerCityTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerStateTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerStateTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerAddress2TextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerAddress2TextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerCityTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerCityTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerZipTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerZipTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerEmailTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerEmailTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerInsuranceTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerInsuranceTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.ownerRespOrganizationTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.ownerRespOrganizationTextField.selectAll(); // select all text upon
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		ourEditPanel.patientIdTextField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				ourEditPanel.patientIdTextField.selectAll(); // select all text upon (new Patient ID)
			}

			public void focusLost(final FocusEvent e) {
			}

		});

		ourEditPanel.patientFirstNameTextField
				.addFocusListener(new FocusListener() {
					public void focusGained(final FocusEvent e) {
						ourEditPanel.patientFirstNameTextField.selectAll(); // select all text upon
					}

					public void focusLost(final FocusEvent e) {
					}
				});

		ourEditPanel.patientMiddleNameTextField
				.addFocusListener(new FocusListener() {
					public void focusGained(final FocusEvent e) {
						ourEditPanel.patientMiddleNameTextField.selectAll(); // select all text upon
					}

					public void focusLost(final FocusEvent e) {
					}
				});

		ourEditPanel.patientLastNameTextField
				.addFocusListener(new FocusListener() {
					public void focusGained(final FocusEvent e) {
						ourEditPanel.patientLastNameTextField.selectAll(); // select all text upon
					}

					public void focusLost(final FocusEvent e) {
					}
				});

		ourEditPanel.patientBreedRegistrationNumberTextField
				.addFocusListener(new FocusListener() {
					public void focusGained(final FocusEvent e) {
						ourEditPanel.patientBreedRegistrationNumberTextField.selectAll(); // select all text upon
					}

					public void focusLost(final FocusEvent e) {
					}
				});

		ourEditPanel.patientColorTextField
				.addFocusListener(new FocusListener() {
					public void focusGained(final FocusEvent e) {
						ourEditPanel.patientColorTextField.selectAll(); // select all text upon
					}

					public void focusLost(final FocusEvent e) {
					}
				});

		ourEditPanel.patientWeightTextField
				.addFocusListener(new FocusListener() {
					public void focusGained(final FocusEvent e) {
						ourEditPanel.patientWeightTextField.selectAll(); // select all text upon
					}

					public void focusLost(final FocusEvent e) {
					}
				});

		ourEditPanel.patientHeightTextField
				.addFocusListener(new FocusListener() {
					public void focusGained(final FocusEvent e) {
						ourEditPanel.patientHeightTextField.selectAll(); // select all text upon
					}

					public void focusLost(final FocusEvent e) {
					}
				});

		ourEditPanel.patientRFIDTagTextField
				.addFocusListener(new FocusListener() {
					public void focusGained(final FocusEvent e) {
						ourEditPanel.patientRFIDTagTextField.selectAll(); // select all text upon
					}

					public void focusLost(final FocusEvent e) {
					}
				});

		ourEditPanel.patientIssuerOfPatientIdTextField
				.addFocusListener(new FocusListener() {
					public void focusGained(final FocusEvent e) {
						ourEditPanel.patientIssuerOfPatientIdTextField.selectAll(); // select all text upon
					}

					public void focusLost(final FocusEvent e) {
					}
				});
		
		// This records the patient id shown when the dialog opens, before the user can edit it. A
		// blank id leaves prevId unchanged.
		if (ourEditPanel.patientIdTextField.getText().trim().length() != 0) {
			prevId = ourEditPanel.patientIdTextField.getText().trim();
		}

		dialog.setVisible(true);
    }
    
    /**
     * Selecting the "---" entry fires the combo box's action listener even if it is already
     * selected. That listener then rebuilds the owner side as a new owner. newOwnerDTO is set only
     * when the dialog was built with both the drop-down and the new-owner button, and the button
     * is hidden otherwise.
     */
    private void commandNewOwner(PatientEditPanel ourEditPanel, boolean allowOwnerEdit) throws ApplicationException, OrmException  {
	    currentOwnerForEditDialog = null;
	    newOwnerButtonPressed = true;
	    
    	ourEditPanel.ownerSelectionComboBox.setSelectedItem(newOwnerDTO);
    	ourEditPanel.ownerFirstNameTextField.requestFocus();
    }

    /**
     * This handles a selection in the owner combo box. Id 0 switches to new-owner mode with no
     * current owner. Any other id loads that owner, and the owner side is rebuilt in both cases.
     */
    private void commandSelectNewOwnerInEditDialog( PatientEditPanel ourEditPanel, boolean allowOwnerEdit) throws ApplicationException, OrmException {
		OwnerListDTO dto = (OwnerListDTO)ourEditPanel.ownerSelectionComboBox.getSelectedItem();
		if(dto.getId() == 0){
			newOwnerButtonPressed = true;
			currentOwnerForEditDialog = null;	
		}else{
			OwnerEntity owner = patientDAO.retrieveOwner(dto.getId());
			// The owner chosen from the list may no longer load. Throwing here leads the combo box
			// listener to request application shutdown.
			if(owner == null) {
				throw new ApplicationException("Error 219: Unable to find selected owner entity.");
			}
			currentOwnerForEditDialog = owner;
			newOwnerButtonPressed = false;
				
		}
		// This runs after the fields are updated, so the owner side is rebuilt from the owner now
		// held in currentOwnerForEditDialog, or empty when it is null.
		generateOwnerSideOfEditDialog(ourEditPanel, currentOwnerForEditDialog, allowOwnerEdit);

    }
  
	/**
	 * Command okay button in edit dialog.
	 * 
	 * @param patientEditPanel the patient edit panel
	 * @param dialog the dialog
	 * @param owner the owner
	 * @param patient the patient
	 * @param isOwnerTabVisible is owner tab visible
	 * @param isPatientTabVisible is patient tab visible
	 * @param isExistingOwnerSelected is existing owner selected
	 * @param isExistingPatientSelected is existing patient selected
	 * 
	 * @throws ApplicationException the application exception
	 * @throws OrmException the orm exception
	 */
	private void commandOkayButtonInEditDialog(PatientEditPanel patientEditPanel, JDialog dialog, OwnerEntity owner, PatientEntity patient,
							boolean isOwnerTabVisible, boolean isPatientTabVisible, boolean isExistingOwnerSelected, boolean isExistingPatientSelected) throws ApplicationException, OrmException
	{
		// Create/update owner
    bug.logMessage(this, "Okay button in edit dialog pressed...");
		// The owner branch also runs when the new-owner button was pressed, even if the owner tab
		// is hidden.
		if (isOwnerTabVisible || newOwnerButtonPressed)
		{
			bug.logMessage(this, "Updating/creating owner entity...");
			String ownerErr = validateOwnerPatientEditDialog(patientEditPanel, true);
			if (ownerErr != null)
			{
				// Each validation failure returns before the dialog is closed. Nothing further is
				// saved, and the user can correct the fields.
				JOptionPane.showMessageDialog(patientEditPanel,
					ownerErr, myBundle.getString("Patient.Gui.Owner.Info.Error.Message.Vet"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// The patient side is also checked here, before any owner is created or saved. An
			// invalid patient therefore stops the okay action without a half-written owner.
			String patientErr = validateOwnerPatientEditDialog(patientEditPanel, false);
			if (patientErr != null)
			{
				JOptionPane.showMessageDialog(patientEditPanel,
					patientErr, myBundle.getString("Patient.Gui.Patient.Info.error.message"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			if (currentOwnerForEditDialog == null)
			{
        bug.logMessage(this, "Creating new owner entity...");
				// A new owner is created only when the dialog had none. It is filled from the
				// panel and then persisted by updateOwner.
				currentOwnerForEditDialog = patientDAO.createOwner();
			}
			
			// Update the owner entity fields.
			ownerName = currentOwnerForEditDialog.getOwnerLastName();
			// ownerName takes the last name as it was before this edit, because the setters below
			// overwrite it. The Stat check after the save depends on reading it first.
			currentOwnerForEditDialog.setOwnerFirstName(patientEditPanel.ownerFirstNameTextField.getText());
			currentOwnerForEditDialog.setOwnerMiddleName(patientEditPanel.ownerMiddleNameTextField.getText());
			currentOwnerForEditDialog.setOwnerLastName(patientEditPanel.ownerLastNameTextField.getText());
			currentOwnerForEditDialog.setOwnerAddress1(patientEditPanel.ownerAddress1TextField.getText());
			currentOwnerForEditDialog.setOwnerAddress2(patientEditPanel.ownerAddress2TextField.getText());
			currentOwnerForEditDialog.setOwnerCity(patientEditPanel.ownerCityTextField.getText());
			currentOwnerForEditDialog.setOwnerStateProvince(patientEditPanel.ownerStateTextField.getText());
			currentOwnerForEditDialog.setOwnerZipPostalCode(patientEditPanel.ownerZipTextField.getText());
			currentOwnerForEditDialog.setOwnerDayPhone(patientEditPanel.ownerDayPhoneTextField.getText());
			
			currentOwnerForEditDialog.setOwnerEveningPhone(patientEditPanel.ownerEveningPhoneTextField.getText());
			currentOwnerForEditDialog.setOwnerMobilePhone(patientEditPanel.ownerMobilePhoneTextField.getText());
			currentOwnerForEditDialog.setOwnerEmail(patientEditPanel.ownerEmailTextField.getText());
			currentOwnerForEditDialog.setOwnerInsurance(patientEditPanel.ownerInsuranceTextField.getText());
			currentOwnerForEditDialog.setOwnerResponsibleOrganization(patientEditPanel.ownerRespOrganizationTextField.getText());
			currentOwnerForEditDialog.setOwnerComments(patientEditPanel.ownerCommentsTextArea.getText());
			   
      // Update the owner entity.
      bug.logMessage(this, "Updating owner entity...");
			patientDAO.updateOwner(currentOwnerForEditDialog);
			
			// Get the "Stat" owner name based on the format
			String statOwner = null;
			// statOwner stays null unless the format is vet or dental. equalsIgnoreCase(null) is
			// false, so the Stat data is then left alone.
			if (formatService.isVetFormat())
			{
				statOwner = "Stat Owner";
			}
			else if (formatService.isDentalFormat())
			{
				statOwner = "Stat Family";
			}
			// If the owner was the "Stat" owner before this update, modify the Stat image data
			if ((ownerName != null) && (ownerName.equalsIgnoreCase(statOwner)))
			{
				try {
					// Failures here never abort the save. ORM and IO errors go to the ORM handler,
					// and an ApplicationException asks the application to shut down.
					modifyStatImageData(patient.getId());
				}
				catch (OrmException e) {
					ormService.handleOrmException(e);
				}
				catch (ApplicationException e) {
					Application.getInstance().requestApplicationShutdown(e);
				} catch (IOException e) {
					ormService.handleOrmException(e);
				} 
			}
		}
		
		// Create/update patient
		if (isPatientTabVisible)
		{
			bug.logMessage(this, "Updating/creating patient entity...");
			// The patient is validated again here because the patient tab can be shown without the
			// owner tab, so the check above may not have run.
			String patientErr = validateOwnerPatientEditDialog(patientEditPanel, false);
			if (patientErr != null)
			{
				JOptionPane.showMessageDialog(patientEditPanel,
						patientErr, myBundle.getString("Patient.Gui.Patient.Info.error.message"), JOptionPane.ERROR_MESSAGE);
				return;
			}	
			
			// A provider must be selected in the combo box. The selected item is cast to
			// ProviderListDTO without a check.
			Long providerId = ((ProviderListDTO) patientEditPanel.patientProviderComboBox.getSelectedItem()).getId();	
			if (currentPatientForEditDialog == null)
			{
        bug.logMessage(this, "Creating a new patient entity ... Provider id: " + providerId);
        Long ownerId = null;
				if (currentOwnerForEditDialog != null)
				{
					ownerId = currentOwnerForEditDialog.getId();
				}	
				// A new patient is created with a null owner id when no owner exists.
				currentPatientForEditDialog = patientDAO.createPatient(ownerId, providerId);
			}
			else
			{
				// An existing patient gets its provider re-read from the selected id. If the
				// lookup fails, the exception propagates, but any owner changes saved above are
				// already stored.
				ProviderEntity provider = facilityDAO.retrieveProvider(providerId);
				if (provider == null)
				{
					throw new ApplicationException("Error 219: Unable to find provider.");
				}
        bug.logMessage(this, "Updating provider field to: id: " + providerId);
				currentPatientForEditDialog.setProvider(provider);
			}
			
      // Update the patient entity fields.
			currentPatientForEditDialog.setStatPatient(false);
			// patientName takes the last name before the setters below replace it. The "Stat
			// Patient" check after the save compares against this old name.
			patientName = currentPatientForEditDialog.getPatientLastName();
			currentPatientForEditDialog.setPatientFirstName(patientEditPanel.patientFirstNameTextField.getText());
			currentPatientForEditDialog.setPatientMiddleName(patientEditPanel.patientMiddleNameTextField.getText());
			currentPatientForEditDialog.setPatientLastName(patientEditPanel.patientLastNameTextField.getText());
			currentPatientForEditDialog.setPatientId(patientEditPanel.patientIdTextField.getText());
			currentPatientForEditDialog.setFlagged(patientEditPanel.patientFlaggedCheckBox.isSelected());
			
			if (formatService.isVetFormat())
			{
				currentPatientForEditDialog.setPatientSpeciesId(((KeyValueListItem) patientEditPanel.patientSpeciesComboBox.getSelectedItem()).getKey());
				currentPatientForEditDialog.setPatientBreedId(((KeyValueListItem) patientEditPanel.patientBreedComboBox.getSelectedItem()).getKey());
				currentPatientForEditDialog.setPatientBreedRegistrationNumber(patientEditPanel.patientBreedRegistrationNumberTextField.getText());
				currentPatientForEditDialog.setPatientBreedRegistryValue(((KeyValueListItem) patientEditPanel.patientBreedRegistryCodeComboBox.getSelectedItem()).getKey());		
			}
			
			// Any state other than female, including no selection, is stored as "M".
			if (patientEditPanel.patientGenderFemaleRadioButton.isSelected())
			{
				currentPatientForEditDialog.setPatientGender("F");
			}
			else
			{
				currentPatientForEditDialog.setPatientGender("M");
			}
			
			// The altered/unaltered flag is written only in vet format. Other formats leave the
			// stored value unchanged.
			if (formatService.isVetFormat())
			{
				if (patientEditPanel.patientGenderAlteredRadioButton.isSelected())
				{
					currentPatientForEditDialog.setPatientGenderNeutered("ALTERED");
				}
				else
				{
					currentPatientForEditDialog.setPatientGenderNeutered("UNALTERED");
				}
			}
			
			// Date of birth is stored as epoch milliseconds, so a date must be chosen.
			currentPatientForEditDialog.setPatientDOB(new Long(patientEditPanel.patientDOBDateChooser.getDate().getTime()));	
			
			try
			{
				// A blank field makes the Float constructor throw with the message "empty String".
				// Height is then cleared silently. Other bad input, such as "12,5", also clears it
				// but shows a notice. "12.5" is stored as 12.5f. Saving goes on in all cases.
				currentPatientForEditDialog.setPatientHeight(new Float(patientEditPanel.patientHeightTextField.getText()));
			}
			catch (NumberFormatException nfe)
			{
				currentPatientForEditDialog.setPatientHeight(null);
				if (!nfe.getMessage().equalsIgnoreCase("empty string"))
					JOptionPane.showMessageDialog(null,
						myBundle.getString("Patient.Gui.Height.Message"), myBundle.getString("Patient.Gui.Height"),
						JOptionPane.PLAIN_MESSAGE);
			}	
			
			try
			{
				// Same rule as height: blank clears the weight silently, and non-numeric text
				// clears it with a notice.
				currentPatientForEditDialog.setPatientWeight(new Float(patientEditPanel.patientWeightTextField.getText()));
			}
			catch (NumberFormatException nfe)
			{
				currentPatientForEditDialog.setPatientWeight(null);
				if (!nfe.getMessage().equalsIgnoreCase("empty string"))
					JOptionPane.showMessageDialog(null,
								myBundle.getString("Patient.Gui.Weight.Message"), myBundle.getString("Patient.Gui.Weight"),
								JOptionPane.PLAIN_MESSAGE);
			}	
			
			// Color, RFID tag and patient id issuer/type are vet-only. In other formats the entity
			// keeps its previous values.
			if (formatService.isVetFormat())
			{
				currentPatientForEditDialog.setPatientColor(patientEditPanel.patientColorTextField.getText());
				currentPatientForEditDialog.setPatientRFIDTag(patientEditPanel.patientRFIDTagTextField.getText());

				currentPatientForEditDialog.setPatientIssuerOfPatientId(patientEditPanel.patientIssuerOfPatientIdTextField.getText());
				currentPatientForEditDialog.setPatientTypeOfPatientId((String)patientEditPanel.patientTypeOfPatientComboBox.getSelectedItem());
			}
			
			currentPatientForEditDialog.setPatientComments(patientEditPanel.patientCommentsTextArea.getText());
			currentPatientForEditDialog.setPatientReferringPhysicianName(patientEditPanel.patientReferringPhysicianNameTextField.getText());
      // Update the patient entity.
      bug.logMessage(this, "Updating the patient entity...");
			patientDAO.updatePatient(currentPatientForEditDialog);
			
			// The change is recorded only after the patient update has been issued.
			userService.recordChange("Patient information updated: " + currentPatientForEditDialog.getPatientFirstName() + " " + currentPatientForEditDialog.getPatientLastName(), "EDIT_INFO");
			
			// If the patient was the "Stat" patient before this update, modify the Stat image data
			if ((patientName != null) && (patientName.equalsIgnoreCase("Stat Patient")))
			{
				// The Stat patient name is "Stat Patient" in every format, unlike the owner, whose
				// name depends on the format.
				try {
					modifyStatImageData(patient.getId());
				}
				catch (OrmException e) {
					ormService.handleOrmException(e);
				}
				catch (ApplicationException e) {
					Application.getInstance().requestApplicationShutdown(e);
				} catch (IOException e) {
					ormService.handleOrmException(e);
				} 
			}
		}
		
		// Add the owner to the patient if necessary
		// Only if neither the owner tab nor the patient tab is visible.
		if (!isOwnerTabVisible && !isPatientTabVisible)
		{
			// An existing owner is linked to an existing patient only when both tabs are hidden
			// and both were picked from existing entries.
			if (isExistingOwnerSelected && isExistingPatientSelected)
			{
				if (currentOwnerForEditDialog != null)
				{
					bug.logMessage(this, "Added an owner to the current patient...");
					patientDAO.updatePatientAddOwner(currentPatientForEditDialog, currentOwnerForEditDialog.getId());
				}
			}
		}

    // Add owner if it was not added.
    if (currentOwnerForEditDialog != null && !isOwnerLinkedToPatient(currentPatientForEditDialog, currentOwnerForEditDialog.getId()))
		{	
			patientDAO.updatePatientAddOwner(currentPatientForEditDialog, currentOwnerForEditDialog.getId());
		}
		
		// Set the current owner and patient
    bug.logMessage(this, "Setting current owner to: " + (currentOwnerForEditDialog != null ? 
                  currentOwnerForEditDialog.getOwnerLastName() : "null"));
    bug.logMessage(this, "Setting current patient to: " + (currentPatientForEditDialog != null ? 
                  currentPatientForEditDialog.getPatientLastName() : "null"));
		// The study is passed as null. Owner or patient ids are null when the dialog produced
		// none.
		patientService.setCurrentOwnerPatientStudy(currentOwnerForEditDialog != null ? 
                currentOwnerForEditDialog.getId() : null, currentPatientForEditDialog != null
                ? currentPatientForEditDialog.getId() : null , null);
		// The dialog is hidden and disposed only after every save step above has completed.
		dialog.setVisible(false);
		dialog.dispose();
	}  
	
	/**
	 * Command cancel button in edit dialog.
	 * 
	 * @param patientEditPanel the patient edit panel
	 * @param dialog the dialog
	 * 
	 * @throws ApplicationException the application exception
	 * @throws OrmException the orm exception
	 */
	private void commandCancelButtonInEditDialog(PatientEditPanel patientEditPanel, JDialog dialog) throws ApplicationException, OrmException
	{
		// Cancel gives back the number taken by auto-increment. The flag is reset so a second
		// cancel cannot decrement twice.
		if (autoInc)
		{
			autoIncNumber--;
			autoInc = false;
		}
		dialog.setVisible(false);
		dialog.dispose();
	}
	
	/**
	 * Generate owner side of edit dialog.
	 * 
	 * @param patientEditPanel the patient edit panel
	 * @param owner the owner
	 * @param editable whether the owner fields are editable
	 * 
	 * @throws ApplicationException the application exception
	 */
	private void generateOwnerSideOfEditDialog(PatientEditPanel patientEditPanel, OwnerEntity owner, boolean editable) throws ApplicationException
	{
		// Set up the owner portion of the tabbed pane.
			patientEditPanel.ownerFirstNameTextField.setDocument(new JTextFieldLimit(64));	
			// Only the owner first name is shown bold with a "* " prefix.
			Font labelFont = patientEditPanel.ownerFirstNameLabel.getFont();
			patientEditPanel.ownerFirstNameLabel.setFont(new Font(labelFont.getFontName(), Font.BOLD, labelFont.getSize()));
			patientEditPanel.ownerFirstNameLabel.setText("* " + myBundle.getString("Patient.Gui.First.Name"));
			if (owner != null)
			{
				// Null entity values are shown as empty text. The new document is installed first,
				// because setDocument replaces the model and would discard text set earlier.
				patientEditPanel.ownerFirstNameTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerFirstName()));
			}
			else
			{
				patientEditPanel.ownerFirstNameTextField.setText("");
			}
			// When editable is false the owner fields are read-only but still filled.
			patientEditPanel.ownerFirstNameTextField.setEditable(editable);
			
			patientEditPanel.ownerMiddleNameTextField.setDocument(new JTextFieldLimit(64));	
			patientEditPanel.ownerMiddleNameLabel.setText(myBundle.getString("Patient.Gui.Middle.Name"));
			if (owner != null)
			{		
				patientEditPanel.ownerMiddleNameTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerMiddleName()));
			}
			else
			{
				patientEditPanel.ownerMiddleNameTextField.setText("");
			}
			patientEditPanel.ownerMiddleNameTextField.setEditable(editable);
			
			// Each field gets its own length limit: 64 for names, 16 for phones, 255 for insurance
			// and 1024 for address, city, state, zip, email and comments.
			patientEditPanel.ownerLastNameTextField.setDocument(new JTextFieldLimit(64));	
			patientEditPanel.ownerLastNameLabel.setText(myBundle.getString("Patient.Gui.Last.Name"));
			if (owner != null)
			{
				patientEditPanel.ownerLastNameTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerLastName()));
			}
			else
			{
				patientEditPanel.ownerLastNameTextField.setText("");
			}
			patientEditPanel.ownerLastNameTextField.setEditable(editable);
			
			patientEditPanel.ownerAddress1TextField.setDocument(new JTextFieldLimit(1024));	
			patientEditPanel.ownerAddress1Label.setText(myBundle.getString("Patient.Gui.Address1"));
			if (owner != null)
			{
				patientEditPanel.ownerAddress1TextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerAddress1()));
			}
			else
			{
				patientEditPanel.ownerAddress1TextField.setText("");
			}
			patientEditPanel.ownerAddress1TextField.setEditable(editable);
			
			patientEditPanel.ownerAddress2TextField.setDocument(new JTextFieldLimit(1024));	
			patientEditPanel.ownerAddress2Label.setText(myBundle.getString("Patient.Gui.Address2"));
			if (owner != null)
			{
				patientEditPanel.ownerAddress2TextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerAddress2()));
			}
			else
			{
				patientEditPanel.ownerAddress2TextField.setText("");
			}
			patientEditPanel.ownerAddress2TextField.setEditable(editable);
			
			patientEditPanel.ownerCityTextField.setDocument(new JTextFieldLimit(1024));	
			patientEditPanel.ownerCityLabel.setText(myBundle.getString("Patient.Gui.City"));
			if (owner != null)
			{
				patientEditPanel.ownerCityTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerCity()));
			}
			else
			{
				patientEditPanel.ownerCityTextField.setText("");
			}
			patientEditPanel.ownerCityTextField.setEditable(editable);
			
			patientEditPanel.ownerStateTextField.setDocument(new JTextFieldLimit(1024));	
			patientEditPanel.ownerStateLabel.setText(myBundle.getString("Patient.Gui.State"));
			if (owner != null)
			{
				patientEditPanel.ownerStateTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerStateProvince()));
			}
			else
			{
				patientEditPanel.ownerStateTextField.setText("");
			}
			patientEditPanel.ownerStateTextField.setEditable(editable);
			
			patientEditPanel.ownerZipTextField.setDocument(new JTextFieldLimit(1024));	
			patientEditPanel.ownerZipLabel.setText(myBundle.getString("Patient.Gui.Zip"));
			if (owner != null)
			{
				patientEditPanel.ownerZipTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerZipPostalCode()));
			}
			else
			{
				patientEditPanel.ownerZipTextField.setText("");
			}
			patientEditPanel.ownerZipTextField.setEditable(editable);
			
			patientEditPanel.ownerDayPhoneTextField.setDocument(new JTextFieldLimit(16));	
			patientEditPanel.ownerDayPhoneLabel.setText(myBundle.getString("Patient.Gui.Day.Phone"));
			if (owner != null)
			{
				patientEditPanel.ownerDayPhoneTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerDayPhone()));
			}
			else
			{
				patientEditPanel.ownerDayPhoneTextField.setText("");
			}
			patientEditPanel.ownerDayPhoneTextField.setEditable(editable);
			
			patientEditPanel.ownerEveningPhoneTextField.setDocument(new JTextFieldLimit(16));	
			patientEditPanel.ownerEveningPhoneLabel.setText(myBundle.getString("Patient.Gui.Evening.Phone"));
			if (owner != null)
			{
				patientEditPanel.ownerEveningPhoneTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerEveningPhone()));
			}
			else
			{
				patientEditPanel.ownerEveningPhoneTextField.setText("");
			}
			patientEditPanel.ownerEveningPhoneTextField.setEditable(editable);
			
			patientEditPanel.ownerMobilePhoneTextField.setDocument(new JTextFieldLimit(16));	
			patientEditPanel.ownerMobilePhoneLabel.setText(myBundle.getString("Patient.Gui.Mobile.Phone"));
			if (owner != null)
			{
				patientEditPanel.ownerMobilePhoneTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerMobilePhone()));
			}
			else
			{
				patientEditPanel.ownerMobilePhoneTextField.setText("");
			}
			patientEditPanel.ownerMobilePhoneTextField.setEditable(editable);
			
			patientEditPanel.ownerEmailTextField.setDocument(new JTextFieldLimit(1024));	
			patientEditPanel.ownerEmailLabel.setText(myBundle.getString("Patient.Gui.email"));
			if (owner != null)
			{		
				patientEditPanel.ownerEmailTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerEmail()));
			}
			else
			{
				patientEditPanel.ownerEmailTextField.setText("");
			}
			patientEditPanel.ownerEmailTextField.setEditable(editable);
			
			patientEditPanel.ownerInsuranceTextField.setDocument(new JTextFieldLimit(255));	
			patientEditPanel.ownerInsuranceLabel.setText(myBundle.getString("Patient.Gui.Insurance"));
			if (owner != null)
			{		
				patientEditPanel.ownerInsuranceTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerInsurance()));
			}
			else
			{
				patientEditPanel.ownerInsuranceTextField.setText("");
			}
			patientEditPanel.ownerInsuranceTextField.setEditable(editable);
			
			if (formatService.isVetFormat())
			{
				patientEditPanel.ownerRespOrganizationTextField.setDocument(new JTextFieldLimit(64));	
				patientEditPanel.ownerRespOrganizationLabel.setText(myBundle.getString("Patient.Gui.Responsible.Org.Vet"));
				if (owner != null)
				{		
					patientEditPanel.ownerRespOrganizationTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerResponsibleOrganization()));
				}
				else
				{
					patientEditPanel.ownerRespOrganizationTextField.setText("");
				}
				patientEditPanel.ownerRespOrganizationTextField.setEditable(editable);
			}
			else
			{
				// Outside vet format the responsible organization field is hidden and not filled
				// here. The okay action still copies whatever text it holds into the owner.
				patientEditPanel.ownerRespOrganizationTextField.setVisible(false);	
				patientEditPanel.ownerRespOrganizationLabel.setVisible(false);	
			}
			
			// The comments area uses the same JTextFieldLimit document type as the single-line
			// fields.
			patientEditPanel.ownerCommentsTextArea.setDocument(new JTextFieldLimit(1024));	
			patientEditPanel.ownerCommentsLabel.setText(myBundle.getString("Patient.Gui.Comments"));
			if (owner != null)
			{		
				patientEditPanel.ownerCommentsTextArea.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerComments()));
			}
			else
			{
				patientEditPanel.ownerCommentsTextArea.setText("");
			}
			patientEditPanel.ownerCommentsTextArea.setEditable(editable);
	}

	/**
	 * Fills the patient half of the edit dialog. A null patient means a new record and gets
	 * defaults. enabled sets whether every field can be edited. The panel and patient are kept in
	 * fields for later use.
	 */
	private void generatePatientSideOfEditDialog(PatientEditPanel panel, PatientEntity patient, boolean enabled) throws ApplicationException, OrmException {
		
		//store for later...
		this.updatePanel = panel;
		this.updatePatient = patient;

		//fill it in...
		panel.patientProviderLabel.setText(myBundle.getString("Patient.Gui.Provider"));
		panel.patientProviderComboBox.removeAllItems();
		for (ProviderListDTO thisProvider : facilityDAO.retrieveAllProviders(false)) {
			panel.patientProviderComboBox.addItem(thisProvider);
			if (patient != null) {
				// An existing patient must have a provider here, because getProvider() is
				// dereferenced without a null check.
				if (thisProvider.getId().equals(patient.getProvider().getId())) {
					panel.patientProviderComboBox.setSelectedItem(thisProvider);
				}
			}
		}
		// A new patient gets the default provider. If no provider id matches, the combo keeps
		// whatever selection it had after filling.
		if (patient == null) {//default the selected provider to the default provider...
			Long defaultProviderId = providerService.getDefaultProviderId();
			for (ProviderListDTO thisProvider : facilityDAO.retrieveAllProviders(false)) {
				if (thisProvider.getId().equals(defaultProviderId)) {
					panel.patientProviderComboBox.setSelectedItem(thisProvider);
				}
			}
		}
		panel.patientProviderComboBox.setEnabled(enabled);
		
		// The limited document is installed before setText. Setting the text first would lose it
		// when the new, empty document replaces the old one. Each such field holds at most 64
		// characters.
		panel.patientFirstNameTextField.setDocument(new JTextFieldLimit(64));
		Font thisFont = panel.patientFirstNameLabel.getFont();
		panel.patientFirstNameLabel.setFont(new Font(thisFont.getFontName(), Font.BOLD, thisFont.getSize()));
		panel.patientFirstNameLabel.setText("* " + myBundle.getString("Patient.Gui.First.Name"));
		if (patient != null) {
			panel.patientFirstNameTextField.setText(TextUtilities.convertNullToEmptyString(patient.getPatientFirstName()));	
		}
		else {
			panel.patientFirstNameTextField.setText("");
		}
		panel.patientFirstNameTextField.setEnabled(enabled);

		panel.patientMiddleNameTextField.setDocument(new JTextFieldLimit(64));
		panel.patientMiddleNameLabel.setText(myBundle.getString("Patient.Gui.Middle.Name"));
		if (patient != null) {
			panel.patientMiddleNameTextField.setText(TextUtilities.convertNullToEmptyString(patient.getPatientMiddleName()));	
		}
		else {
			panel.patientMiddleNameTextField.setText("");
		}
		panel.patientMiddleNameTextField.setEnabled(enabled);
		
		panel.patientLastNameTextField.setDocument(new JTextFieldLimit(64));
		panel.patientLastNameLabel.setText(myBundle.getString("Patient.Gui.Last.Name"));
		if (patient != null) {
			panel.patientLastNameTextField.setText(TextUtilities.convertNullToEmptyString(patient.getPatientLastName()));	
		}
		else {
			panel.patientLastNameTextField.setText("");
		}
		panel.patientLastNameTextField.setEnabled(enabled);
		
		panel.patientFlaggedLabel.setText(myBundle.getString("Patient.Gui.Flag"));
		if (patient != null) {
			panel.patientFlaggedCheckBox.setSelected(patient.isFlagged());	
		}
		else {
			panel.patientFlaggedCheckBox.setSelected(false);
		}
		
		panel.patientFlaggedCheckBox.setEnabled(enabled);
		panel.patientFlaggedLabel.setToolTipText(myBundle.getString("Patient.Gui.Flag.Tooltip"));
		
		// Reuses the first name label's font so both required fields get the same bold style and
		// "* " marker.
		panel.patientIdLabel.setFont(new Font(thisFont.getFontName(), Font.BOLD, thisFont.getSize()));
		panel.patientIdLabel.setText("* " + myBundle.getString("Patient.Gui.ID"));
		panel.patientIdTextField.setDocument(new JTextFieldLimit(64));
		if (patient != null) {
			panel.patientIdTextField.setText(TextUtilities.convertNullToEmptyString(patient.getPatientId()));	
		}
		else if (autoIncrementing) {
			autoIncNumber++;
			autoInc = true;
			panel.patientIdTextField.setText(Integer.toString(autoIncNumber));
		}
		else {
			// Without auto-incrementing, a new patient gets a generated UID as its ID.
			panel.patientIdTextField.setText(ormService.getUID().toString());
		}
		panel.patientIdTextField.setEnabled(enabled);
		
		
		
		panel.patientSpeciesLabel.setText(myBundle.getString("Patient.Gui.Species.Vet"));
		panel.patientSpeciesComboBox.removeAllItems();
		List speciesList = listService.generateList("species", null);
		Collections.sort(speciesList);
		// The "None" placeholder is always first and carries an empty key.
		panel.patientSpeciesComboBox.addItem(new KeyValueListItem("species", null, "", myBundle.getString("Patient.Gui.None")));
		for (Object speciesObj : speciesList) {
			KeyValueListItem item = (KeyValueListItem) speciesObj;
			panel.patientSpeciesComboBox.addItem(item);
			if (patient != null && patient.getPatientSpeciesId() != null) {
				if (patient.getPatientSpeciesId().equals(item.getKey())) {
					panel.patientSpeciesComboBox.setSelectedItem(item);
				}
			}
		}
		// The default species matches keys ignoring case and only among the real list items. If
		// several match, the last one wins.
		if (patient == null && defaultSpeciesSelected != null) {
			for (Object speciesObj : speciesList) {
				KeyValueListItem item = (KeyValueListItem) speciesObj;
				if (item.getKey().equalsIgnoreCase(defaultSpeciesSelected)) {
					panel.patientSpeciesComboBox.setSelectedItem(item);
				}
			}
		}
		panel.patientSpeciesComboBox.setEnabled(enabled);
		// This listener is added after the species selection above, so setting the initial species
		// does not fire it. The breed list for that first selection is built explicitly below. It
		// captures panel and patient, so a later species change still reselects this patient's
		// breed.
		panel.patientSpeciesComboBox.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				try {
					// While updateSpeciesComboBoxFlag is true, species changes leave the breed
					// list as it is.
					if (updateSpeciesComboBoxFlag) {
						return;
					}
					bug.logMessage(this, "fired...");
					String selectedSpecies = ((KeyValueListItem)panel.patientSpeciesComboBox.getSelectedItem()).getKey();
					bug.logMessage(this, "species key = " + selectedSpecies);
					// The leading placeholder item has an empty key. It is turned into null so the
					// breed list is generated with no species filter.
					if (selectedSpecies != null && selectedSpecies.length() == 0) {
						selectedSpecies = null;
					}
					bug.logMessage(this, "generating list with sub-list param = " + selectedSpecies);
					List breedList = listService.generateList("breed", selectedSpecies);
					Collections.sort(breedList);
					bug.logMessage(this, "got the list back! Removing all items...");
					panel.patientBreedComboBox.removeAllItems();
					bug.logMessage(this, "Back from removing all items.  Adding NONE list value...");
					// The breed placeholder is labelled "Other" and keeps an empty key. The
					// initial build below adds the same item, so the two must stay alike.
					panel.patientBreedComboBox.addItem(new KeyValueListItem("breed", null, "", myBundle.getString("Patient.Gui.Other")));
					bug.logMessage(this, "Adding rest of items to list...");
					for (Object breedObj : breedList) {
						KeyValueListItem item = (KeyValueListItem) breedObj;
						panel.patientBreedComboBox.addItem(item);
						if (patient != null && patient.getPatientBreedId() != null) {
							if (patient.getPatientBreedId().equals(item.getKey())) {
								panel.patientBreedComboBox.setSelectedItem(item);
							}
						}
					}
					bug.logMessage(this, "all done!");
				}
				catch (ApplicationException ae) {
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}
		});
		
		
		panel.patientBreedLabel.setText(myBundle.getString("Patient.Gui.Breed.Vet"));
		panel.patientBreedComboBox.removeAllItems();
		// Every species item, including the placeholder, is a KeyValueListItem, so this cast
		// holds. The empty key becomes null exactly as in the listener.
		String selectedSpecies = ((KeyValueListItem)panel.patientSpeciesComboBox.getSelectedItem()).getKey();
		if (selectedSpecies != null && selectedSpecies.length() == 0) {
			selectedSpecies = null;
		}
		List breedList = listService.generateList("breed", selectedSpecies);
		Collections.sort(breedList);
		panel.patientBreedComboBox.addItem(new KeyValueListItem("breed", null, "", myBundle.getString("Patient.Gui.Other")));
		for (Object breedObj : breedList) {
			KeyValueListItem item = (KeyValueListItem) breedObj;
			panel.patientBreedComboBox.addItem(item);
			if (patient != null && patient.getPatientBreedId() != null) {
				if (patient.getPatientBreedId().equals(item.getKey())) {
					panel.patientBreedComboBox.setSelectedItem(item);
				}
			}
		}
		// As with species, the default breed applies only to new patients and is compared ignoring
		// case.
		if (patient == null && defaultBreedSelected != null) {
			for (Object breedObj : breedList) {
				KeyValueListItem item = (KeyValueListItem) breedObj;
				if (item.getKey().equalsIgnoreCase(defaultBreedSelected)) {
					panel.patientBreedComboBox.setSelectedItem(item);
				}
			}
		}
		panel.patientBreedComboBox.setEnabled(enabled);
		
		panel.patientBreedRegistrationNumberLabel.setText(myBundle.getString("Patient.Gui.Breed.Reg.Number.Vet"));
		panel.patientBreedRegistrationNumberTextField.setDocument(new JTextFieldLimit(64));
		if (patient != null) {
			panel.patientBreedRegistrationNumberTextField.setText(TextUtilities.convertNullToEmptyString(patient.getPatientBreedRegistrationNumber()));	
		}
		else {
			panel.patientBreedRegistrationNumberTextField.setText("");
		}
		panel.patientBreedRegistrationNumberTextField.setEnabled(enabled);
		
		panel.patientBreedRegistryCodeLabel.setText(myBundle.getString("Patient.Gui.Breed.Registry.Vet"));
		panel.patientBreedRegistryCodeComboBox.removeAllItems();
		List registryList = listService.generateList("breedregistry", null);
		Collections.sort(registryList);
		panel.patientBreedRegistryCodeComboBox.addItem(new KeyValueListItem("breedregistry", null, "", myBundle.getString("Patient.Gui.Other")));
		for (Object registryObj : registryList) {
			KeyValueListItem item = (KeyValueListItem) registryObj;
			panel.patientBreedRegistryCodeComboBox.addItem(item);
			// No default registry is applied for a new patient, so the placeholder item stays
			// selected.
			if (patient != null && patient.getPatientBreedRegistryValue() != null) {
				if (patient.getPatientBreedRegistryValue().equals(item.getKey())) {
					panel.patientBreedRegistryCodeComboBox.setSelectedItem(item);
				}
			}
		}
		panel.patientBreedRegistryCodeComboBox.setEnabled(enabled);
		
		panel.patientGenderLabel.setText(myBundle.getString("Patient.Gui.Gender"));
		panel.patientGenderMaleRadioButton.setText(myBundle.getString("Patient.Gui.Male"));
		panel.patientGenderFemaleRadioButton.setText(myBundle.getString("Patient.Gui.Female"));
		if (patient != null) {
			// Only the exact value "F" selects female. Null or any other value shows male.
			if (patient.getPatientGender() != null && patient.getPatientGender().equals("F")) {
				panel.patientGenderFemaleRadioButton.setSelected(true);
			}
			else {
				panel.patientGenderMaleRadioButton.setSelected(true);
			}
		}
		else {
			panel.patientGenderMaleRadioButton.setSelected(true);
		}
		panel.patientGenderMaleRadioButton.setEnabled(enabled);
		panel.patientGenderFemaleRadioButton.setEnabled(enabled);
		
		panel.patientGenderNeuteredLabel.setText(myBundle.getString("Patient.Gui.Neutered.Vet"));
		panel.patientGenderAlteredRadioButton.setText(myBundle.getString("Patient.Gui.Altered.Vet"));
		panel.patientGenderUnalteredRadioButton.setText(myBundle.getString("Patient.Gui.Unaltered.Vet"));
		if (patient != null) {
			// Only the exact value "ALTERED" selects altered. Anything else, including null, shows
			// unaltered.
			if (patient.getPatientGenderNeutered() != null && patient.getPatientGenderNeutered().equals("ALTERED")) {
				panel.patientGenderAlteredRadioButton.setSelected(true);
			}
			else {
				panel.patientGenderUnalteredRadioButton.setSelected(true);
			}
		}
		else {
			panel.patientGenderUnalteredRadioButton.setSelected(true);
		}
		panel.patientGenderUnalteredRadioButton.setEnabled(enabled);
		panel.patientGenderAlteredRadioButton.setEnabled(enabled);
		
		
		//replace the DOB text field with a date chooser that uses the current date format...
		GridBagLayout thisLayout = (GridBagLayout) panel.rightSideFieldPanel.getLayout();
		// Walk the children from last to first so that removing and re-adding at index i leaves
		// the indexes still to be visited unchanged. The constraints are read before the removal
		// because removing a component also drops its entry from the GridBagLayout.
		for (int i = panel.rightSideFieldPanel.getComponentCount() - 1;  i >= 0; i--) {
			Component current = panel.rightSideFieldPanel.getComponent(i);
			GridBagConstraints constraints = thisLayout.getConstraints(current);
			if (current.equals(panel.patientDOBTextField)) {
				panel.patientDOBDateChooser = new JDateChooser();
				panel.patientDOBDateChooser.setDateFormatString(dateFormat);	
				panel.rightSideFieldPanel.remove(i);
				// The date chooser goes back in at the same index with the text field's
				// constraints, so it keeps that field's grid cell and its place in the panel's
				// child order.
				panel.rightSideFieldPanel.add(panel.patientDOBDateChooser, constraints, i);
			}
		}
		panel.patientDOBLabel.setText(myBundle.getString("Patient.Gui.DOB"));
		//now that that's done, set the date...
		if (patient != null && patient.getPatientDOB() != null) {
			// The stored DOB is epoch milliseconds. A missing DOB, or a new patient, shows today's
			// date.
			panel.patientDOBDateChooser.setDate(new Date(patient.getPatientDOB().longValue()));	
		}
		else {
			panel.patientDOBDateChooser.setDate(new Date());
		}
		panel.patientDOBDateChooser.setEnabled(enabled);
		
		panel.patientColorLabel.setText(myBundle.getString("Patient.Gui.Color.Vet"));
		panel.patientColorTextField.setDocument(new JTextFieldLimit(64));
		if (patient != null) {
			panel.patientColorTextField.setText(TextUtilities.convertNullToEmptyString(patient.getPatientColor()));
		}
		else {
			panel.patientColorTextField.setText("");
		}
		panel.patientColorTextField.setEnabled(enabled);
		
		panel.patientHeightLabel.setText(myBundle.getString("Patient.Gui.Height"));
		panel.patientHeightTextField.setDocument(new JTextFieldLimit(64));
		if (patient != null && patient.getPatientHeight() != null) {
			panel.patientHeightTextField.setText(patient.getPatientHeight().toString());
		}
		else {
			panel.patientHeightTextField.setText("");
		}
		panel.patientHeightTextField.setEnabled(enabled);
		
		panel.patientWeightLabel.setText(myBundle.getString("Patient.Gui.Weight"));
		panel.patientWeightTextField.setDocument(new JTextFieldLimit(64));
		if (patient != null && patient.getPatientWeight() != null) {
			panel.patientWeightTextField.setText(patient.getPatientWeight().toString());
		}
		else {
			panel.patientWeightTextField.setText("");
		}
		panel.patientWeightTextField.setEnabled(enabled);
		
		//the relationship field is hidden here
		panel.patientRelationshipLabel.setVisible(false);
		panel.patientRelationshipTextField.setVisible(false);
		
		panel.patientRFIDTagLabel.setText(myBundle.getString("Patient.Gui.RFID.Tag.Vet"));
		panel.patientRFIDTagTextField.setDocument(new JTextFieldLimit(64));
		if (patient != null) {
			panel.patientRFIDTagTextField.setText(TextUtilities.convertNullToEmptyString(patient.getPatientRFIDTag()));	
		}
		else {
			panel.patientRFIDTagTextField.setText("");
		}
		panel.patientRFIDTagTextField.setEnabled(enabled);
		
		panel.patientIssuerOfPatientIdLabel.setText(myBundle.getString("Patient.Gui.Issuer.of.ID.Vet"));
		panel.patientIssuerOfPatientIdTextField.setDocument(new JTextFieldLimit(64));
		if (patient != null) {
			panel.patientIssuerOfPatientIdTextField.setText(TextUtilities.convertNullToEmptyString(patient.getPatientIssuerOfPatientId()));
		}
		else {
			panel.patientIssuerOfPatientIdTextField.setText("");
		}
		panel.patientIssuerOfPatientIdTextField.setEnabled(enabled);
		
		panel.patientTypeOfPatientIdLabel.setText(myBundle.getString("Patient.Gui.Patient.ID.Type.Vet"));
		panel.patientTypeOfPatientComboBox.removeAllItems();
		List typeList = new ArrayList();
		typeList.add("TEXT");
		typeList.add("RFID");
		typeList.add("BARCODE");
		// For a new patient nothing is selected explicitly, so the combo keeps its first item,
		// "TEXT".
		for (Object typeObj : typeList) {
			String type = (String) typeObj;
			panel.patientTypeOfPatientComboBox.addItem(type);
			if (patient != null && patient.getPatientTypeOfPatientId() != null) {
				if (patient.getPatientTypeOfPatientId().equals(type)) {
					panel.patientTypeOfPatientComboBox.setSelectedItem(type);
				}	
			}
		}
		panel.patientTypeOfPatientComboBox.setEnabled(enabled);
		
		panel.patientReferringPhysicianNameLabel.setText(myBundle.getString("Patient.Gui.Referring.Vet"));
		if (patient != null) {
			panel.patientReferringPhysicianNameTextField.setText(TextUtilities.convertNullToEmptyString(patient.getPatientReferringPhysicianName()));
		}
		else {
			panel.patientReferringPhysicianNameTextField.setText("");
		}
		panel.patientReferringPhysicianNameTextField.setEnabled(enabled);
		
		panel.patientCommentsLabel.setText(myBundle.getString("Patient.Gui.Comments"));
		if (patient != null) {
			panel.patientCommentsTextArea.setText(TextUtilities.convertNullToEmptyString(patient.getPatientComments()));
		}
		else {
			panel.patientCommentsTextArea.setText("");
		}
		panel.patientCommentsTextArea.setEnabled(enabled);
		
		panel.addBreedButton.setEnabled(enabled);
		panel.addSpeciesButton.setEnabled(enabled);

		
	}
    
    /**
     * Checks the edit panel, marks each failing label red with a trailing " *", and returns a
     * bundle message, or null when every check passes. With check_required set, owner name,
     * patient name, phones, email and id are checked; otherwise only the id (and whether it is
     * already taken) and the patient first name.
     */
    private String validateOwnerPatientEditDialog(PatientEditPanel editPatientPanel, boolean check_required){
    	
        Boolean errors = false;
        Color rc = new Color(0xff,0x00,0x00);
       

        // Labels are reset first so that a field corrected since the last call loses its red
        // marker; only fields failing this time are marked again.
        intialLabelSetting(editPatientPanel);
        
        if ( check_required )
    	{
        	
            if ( editPatientPanel.ownerFirstNameTextField.getText().trim().length() == 0 )
            {
            	editPatientPanel.ownerFirstNameLabel.setForeground(rc);
                Font f = editPatientPanel.ownerFirstNameLabel.getFont();
            	// Font.BOLD is 1 and Font.ITALIC is 2, so the sum 3 is the bold italic style.
            	editPatientPanel.ownerFirstNameLabel.setFont( new Font( f.getFontName(), Font.BOLD + Font.ITALIC, f.getSize() ) );
            	editPatientPanel.ownerFirstNameLabel.setText( myBundle.getString("Patient.Gui.First.Name" )+ " *" );
            	errors=true;
            }

            if ( editPatientPanel.patientFirstNameTextField.getText().trim().length() == 0 )
            {
               	editPatientPanel.patientFirstNameLabel.setForeground(rc);
                Font f = editPatientPanel.patientFirstNameLabel.getFont();
               	editPatientPanel.patientFirstNameLabel.setFont( new Font( f.getFontName(), Font.BOLD + Font.ITALIC, f.getSize() ) );
               	editPatientPanel.patientFirstNameLabel.setText( myBundle.getString("Patient.Gui.First.Name" )+ " *" );
                errors=true;
            }

        	// phoneNumberCheck returns null for every input, so none of the three phone branches
        	// marks a label or sets errors.
        	if ( this.phoneNumberCheck(editPatientPanel.ownerDayPhoneTextField.getText().trim(),true) != null )
        	{
               	editPatientPanel.ownerDayPhoneLabel.setForeground(rc);
                Font f = editPatientPanel.ownerDayPhoneLabel.getFont();
               	editPatientPanel.ownerDayPhoneLabel.setFont( new Font( f.getFontName(), Font.ITALIC, f.getSize() ) );
               	editPatientPanel.ownerDayPhoneLabel.setText( myBundle.getString("Patient.Gui.Day.Phone" ) + " *" );
                errors=true;
            }

        	if ( this.phoneNumberCheck(editPatientPanel.ownerEveningPhoneTextField.getText().trim(),false) != null )
        	{
               	editPatientPanel.ownerEveningPhoneLabel.setForeground(rc);
                Font f = editPatientPanel.ownerEveningPhoneLabel.getFont();
               	editPatientPanel.ownerEveningPhoneLabel.setFont( new Font( f.getFontName(), Font.ITALIC, f.getSize() ) );
               	editPatientPanel.ownerEveningPhoneLabel.setText( myBundle.getString("Patient.Gui.Evening.Phone" )+ " *" );
                errors=true;
            }

        	if ( this.phoneNumberCheck(editPatientPanel.ownerMobilePhoneTextField.getText().trim(),false) != null )
        	{
               	editPatientPanel.ownerMobilePhoneLabel.setForeground(rc);
                Font f = editPatientPanel.ownerMobilePhoneLabel.getFont();
               	editPatientPanel.ownerMobilePhoneLabel.setFont( new Font( f.getFontName(), Font.ITALIC, f.getSize() ) );
               	editPatientPanel.ownerMobilePhoneLabel.setText( myBundle.getString("Patient.Gui.Mobile.Phone" )+ " *" );
                errors=true;
            }

        	// Email is optional here: empty text passes, and non-empty text without '@' is
        	// flagged, so "a.b" fails and "a@b" passes.
        	if ( editPatientPanel.ownerEmailTextField.getText().trim().length()  != 0 && editPatientPanel.ownerEmailTextField.getText().indexOf("@") == -1 )
        	{
               	editPatientPanel.ownerEmailLabel.setForeground(rc);
                Font f = editPatientPanel.ownerEmailLabel.getFont();
               	editPatientPanel.ownerEmailLabel.setFont( new Font( f.getFontName(), Font.ITALIC, f.getSize() ) );
               	editPatientPanel.ownerEmailLabel.setText( myBundle.getString("Patient.Gui.email" )	+ " *" );
                errors=true;
            }

            if ( editPatientPanel.patientIdTextField.getText().trim().length() == 0 )
        	{
               	editPatientPanel.patientIdLabel.setForeground(rc);
                Font f = editPatientPanel.patientIdLabel.getFont();
               	editPatientPanel.patientIdLabel.setFont( new Font( f.getFontName(), Font.ITALIC, f.getSize() ) );
               	editPatientPanel.patientIdLabel.setText( "Patient Id" + ": *" );
                errors=true;
            }

            if ( errors )
                return myBundle.getString("Patient.Gui.Required.Fields.Empty");
            else
            	return null;
        }
        else
        {

        	if ( editPatientPanel.patientIdTextField.getText().trim().length() == 0 )
        	{
               	editPatientPanel.patientIdLabel.setForeground(rc);
                Font f = editPatientPanel.patientIdLabel.getFont();
               	editPatientPanel.patientIdLabel.setFont( new Font( f.getFontName(), Font.ITALIC, f.getSize() ) );
               	editPatientPanel.patientIdLabel.setText( "Patient Id" + ": *" );
                errors=true;
            }
            else{

            	// when editing and the id changed, the new id must not be in use yet
            	if(!prevId.equals(editPatientPanel.patientIdTextField.getText().trim()) && editFlag)
            	{
            		// Database errors are passed to ormService; an ApplicationException here
            		// requests application shutdown instead of producing a validation message.
            		try{
            			try{

            				// Runs only when editing with a changed id, so a patient keeping its
            				// own id never collides with itself; any existing patient with the new
            				// id marks the field.
            				if ( patientDAO.retrieveAllPatientsWithId( editPatientPanel.patientIdTextField.getText().trim() ).size() > 0 )
            				{
            					editPatientPanel.patientIdLabel.setForeground(rc);
            					Font f = editPatientPanel.patientIdLabel.getFont();
            					editPatientPanel.patientIdLabel.setFont( new Font( f.getFontName(), Font.ITALIC, f.getSize() ) );
            					editPatientPanel.patientIdLabel.setText( "Patient Id"+ ": *" );
            					errors=true;
            				}
            			}
            			catch(OrmException e){
            				ormService.handleOrmException(e);
            			}
            		}
            		catch ( ApplicationException e )
            		{
            			Application.getInstance().requestApplicationShutdown( e );
            		}
            	}            	
            }


            // A date chooser cleared by the user returns null; the chooser itself is marked.
            if ( editPatientPanel.patientDOBDateChooser.getDate() == null )
            {
                editPatientPanel.patientDOBDateChooser.setForeground(rc);
                Font f = editPatientPanel.patientDOBDateChooser.getFont();
                editPatientPanel.patientDOBDateChooser.setFont( new Font( f.getFontName(), Font.ITALIC, f.getSize() ) );
                errors=true;
            }

            if ( editPatientPanel.patientFirstNameTextField.getText().trim().length() == 0 )
            {
                Font f = editPatientPanel.patientFirstNameLabel.getFont();
            	editPatientPanel.patientFirstNameLabel.setFont( new Font( f.getFontName(), Font.BOLD + Font.ITALIC, f.getSize() ) );
            	editPatientPanel.patientFirstNameLabel.setText( myBundle.getString("Patient.Gui.First.Name" ) + " *" );
            	editPatientPanel.patientFirstNameLabel.setForeground(rc);
                errors=true;
            }
        
            if ( errors )
            {
            	return myBundle.getString("Patient.Gui.Complete.marked.fields" );
            }
            else
            	return null;
        }

    }

    /**
     * Restores every label to black. Required fields get bold text with a leading "* ", optional
     * ones plain text; an invalid field shows a trailing " *" instead. Font.PLAIN is 0, so BOLD +
     * PLAIN is just bold.
     */
    private void intialLabelSetting(PatientEditPanel editPatientPanel) {
        Color rc = new Color(0x00,0x00,0x00);
        editPatientPanel.ownerFirstNameLabel.setForeground(rc);
        Font f3 = editPatientPanel.ownerFirstNameLabel.getFont();
        editPatientPanel.ownerFirstNameLabel.setFont( new Font( f3.getFontName(), Font.BOLD + Font.PLAIN, f3.getSize() ) );
        editPatientPanel.ownerFirstNameLabel.setText("* " + myBundle.getString("Patient.Gui.First.Name" ));
        
        editPatientPanel.ownerDayPhoneLabel.setForeground(rc);
        Font f4 = editPatientPanel.ownerDayPhoneLabel.getFont();
        editPatientPanel.ownerDayPhoneLabel.setFont( new Font( f4.getFontName(), Font.PLAIN, f4.getSize() ) );
        editPatientPanel.ownerDayPhoneLabel.setText(myBundle.getString("Patient.Gui.Day.Phone" ) );
        
        editPatientPanel.ownerEveningPhoneLabel.setForeground(rc);
        Font f5 = editPatientPanel.ownerEveningPhoneLabel.getFont();
        editPatientPanel.ownerEveningPhoneLabel.setFont( new Font( f5.getFontName(), Font.PLAIN, f5.getSize() ) );
        editPatientPanel.ownerEveningPhoneLabel.setText( myBundle.getString("Patient.Gui.Evening.Phone" ) );
        
        editPatientPanel.ownerMobilePhoneLabel.setForeground(rc);
        Font f6 = editPatientPanel.ownerMobilePhoneLabel.getFont();
        editPatientPanel.ownerMobilePhoneLabel.setFont( new Font( f6.getFontName(), Font.PLAIN, f6.getSize() ) );
        editPatientPanel.ownerMobilePhoneLabel.setText( myBundle.getString("Patient.Gui.Mobile.Phone" ) );
        
        editPatientPanel.ownerEmailLabel.setForeground(rc);
        Font f7 = editPatientPanel.ownerEmailLabel.getFont();
        editPatientPanel.ownerEmailLabel.setFont( new Font( f7.getFontName(), Font.PLAIN, f7.getSize() ) );
        editPatientPanel.ownerEmailLabel.setText( myBundle.getString("Patient.Gui.email") );
        
        editPatientPanel.patientFirstNameLabel.setForeground(rc);
        Font f8 = editPatientPanel.patientFirstNameLabel.getFont();
        editPatientPanel.patientFirstNameLabel.setFont( new Font( f8.getFontName(), Font.BOLD + Font.PLAIN, f8.getSize() ) );
        editPatientPanel.patientFirstNameLabel.setText( "* " + myBundle.getString("Patient.Gui.First.Name" ) );
        
        editPatientPanel.patientLastNameLabel.setForeground(rc);
        Font f9 = editPatientPanel.patientLastNameLabel.getFont();
        editPatientPanel.patientLastNameLabel.setFont( new Font( f9.getFontName(), Font.PLAIN, f9.getSize() ) );
        editPatientPanel.patientLastNameLabel.setText(   myBundle.getString("Patient.Gui.Last.Name" ) );
        

        editPatientPanel.patientIdLabel.setForeground(rc);
        Font f2 = editPatientPanel.patientIdLabel.getFont();
        editPatientPanel.patientIdLabel.setFont( new Font( f2.getFontName(), Font.BOLD, f2.getSize() ) );
        editPatientPanel.patientIdLabel.setText("* " + myBundle.getString("Patient.Gui.ID" ));
        
    	
    }

    private String phoneNumberCheck(String phoneNumber, Boolean required) {
    	
    	// phone number validation is disabled, every number is accepted
    	return null;
    }

    // True when the owner with the given id is already linked to the patient.
    private boolean isOwnerLinkedToPatient(PatientEntity patient, Long ownerId) throws ApplicationException, OrmException {
    	for (Object o : patientDAO.retrievePatientOwnerList(patient.getId())) {
    		if (((OwnerListDTO) o).getId().equals(ownerId)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * With owner true, the first failing check decides the message. Unlike the other overload, an
     * empty email fails here because it has no '@'. With owner false, null is always returned.
     */
    private String validateOwnerPatientEditDialog(PatientEditPanel editPatientPanel, boolean owner, boolean edit) {
        
        if ( owner )
        {
            if ( editPatientPanel.ownerFirstNameTextField.getText().trim().equals("") )
                return (myBundle.getString("Patient.Gui.Owner.Name.Required.Vet") );
        
            if ( editPatientPanel.ownerEmailTextField.getText().indexOf("@") == -1 )
                return (myBundle.getString("Patient.Gui.Owner.Email.Invalid") );
            else
            	return null;
        }
        else
        	return null;
    }

    /**
     * Setup debug stuff here, primarily setup demo db if it is empty
     */
    private void setupDebugStuff()
        throws ApplicationException
    {
    	//setup demo database
    	try
    	{
        	//check if database  is empty
    		if ( patientDAO.retrieveAllOwners().size() > 0 )
    			return; //not empty so just return now do not create demo database
    	}
        catch ( OrmException e )
        {
            // If handleOrmException returns, execution carries on to the demo prompt as though the
            // database were empty.
            ormService.handleOrmException( e );
        }
    	
    	// Only Yes creates the demo database; No or closing the dialog skips it.
    	if ( JOptionPane.showConfirmDialog( ourViewPanel, 
    			myBundle.getString("Patient.Gui.Demo.Database.message" ) ,
    			myBundle.getString("Patient.Gui.Demo.Database.Title" ),
    			JOptionPane.YES_NO_OPTION )  != JOptionPane.YES_OPTION )
    		return;//choose not to create demo database
    	
    	//choose to create the demo database
    	bug.logMessage( this, 
    			myBundle.getString("Patient.Gui.Demo.Database.Status" ) );
    	// The wait state is switched on before the thread starts and is cleared only by the
    	// thread's finally block, so it stays on until generation ends or fails.
    	guiService.setGuiWait( true );
    	//create demo database: 3 facilities, 5 providers, 10 owners
    	//and 50 patients with fewer than 40 studies each
    	final int FACILITY_COUNT = 3;
    	final int PROVIDER_COUNT = 5;
    	final int OWNER_COUNT = 10;
    	final int PATIENT_COUNT = 50;
    	final int MAX_PATIENT_STUDY_COUNT = 40;
    	final String[] names = new String[]{
				"Fluffy", "Cuddles", "Lucky", "Brutus", "Agustus", "Spot", "Mittens", "Speedy", "Bugs", "Daffy",
				"Yoda","Skywalker","Vader","Luke","John","Doe","Jack","Jane","Sally","Bob", 
				"Frank", "Muggins", "Bilbo", "Bagins", "Frodo", "Sam", "Merry", "Alice", "Dianne"
		};
    	//the demo database is filled in a background thread
    	Thread demoThread = new Thread( new Runnable()
    		{
				@Override
				public void run()
				{
			    	try
			    	{
			    		try
			    		{
				            //facilities
				            Long facilities[] = new Long[FACILITY_COUNT];
				            for ( int i = 0; i < FACILITY_COUNT; i++ )
				            {
				            	FacilityEntity fe = facilityDAO.createFacility();
				            	fe.setFacilityName( "Facility at Building " + (i+1) );
				            	//map facility to model
				            	facilityDAO.updateFacility( fe );
				            	// The id is read after updateFacility; these arrays supply the
				            	// random facility, provider and owner picks below.
				            	facilities[i] = fe.getId();
				            }
				            
				            //providers
				            Long providers[] = new Long[PROVIDER_COUNT];
				            for ( int i = 0; i < PROVIDER_COUNT; i++ )
						    {
				            	ProviderEntity pe = facilityDAO.createProvider();
				            	// Math.random() is below 1, so the index runs from 0 to
				            	// names.length - 1; with 29 names, 0.999 * 29 = 28.97 truncates to
				            	// 28.
				            	pe.setProviderFirstName( names[(int)(Math.random()*names.length)] );
				            	pe.setProviderMiddleName( names[(int)(Math.random()*names.length)] );
				            	pe.setProviderLastName( names[(int)(Math.random()*names.length)] );
				            	//map provider to model
				            	facilityDAO.updateProvider( pe );
				            	providers[i] = pe.getId();
				            }
				            
				    		guiService.setGuiWait( true );
		
				            //owners
				            Long owners[] = new Long[OWNER_COUNT];
				            for ( int i = 0; i < OWNER_COUNT; i++ )
				            {
				            	OwnerEntity o = patientDAO.createOwner();
				            	o.setOwnerFirstName( names[(int)(Math.random()*names.length)] );
				            	o.setOwnerMiddleName( names[(int)(Math.random()*names.length)] );
				            	o.setOwnerLastName( names[(int)(Math.random()*names.length)] );
				            	//map owner to model
				            	patientDAO.updateOwner( o );
				            	owners[i] = o.getId();
				            }
		
				            //patients
				            Long patients[] = new Long[PATIENT_COUNT];
				            for ( int i = 0; i < PATIENT_COUNT; i++ )
				            {
				            	guiService.setGuiWait( true );
		
				            	// Owners and providers are picked at random, so some may end up
				            	// with no patients.
				            	Long owner = owners[(int)(Math.random()*owners.length)];
				            	Long provider = providers[(int)(Math.random()*providers.length)];
				            	PatientEntity p = patientDAO.createPatient( owner, provider );
				            	p.setPatientFirstName( names[(int)(Math.random()*names.length)] );
				            	p.setPatientMiddleName( names[(int)(Math.random()*names.length)] );
				            	p.setPatientLastName( names[(int)(Math.random()*names.length)] );
				            	patientDAO.updatePatient( p );
				            	patients[i] = p.getId();
		
				            	//studies
				            	for ( int j = 0; j < (int)(Math.random()*MAX_PATIENT_STUDY_COUNT); j++ )
				            	{
				            		Long facility = facilities[(int)(Math.random()*facilities.length)];
				            		StudyEntity se = studyDAO.createStudy( p.getId(), facility );
				            		//random date within 356 days after 01/01/2007
				            		Calendar start = Calendar.getInstance();
				            		// Calendar months are zero-based, so 0 is January. Only the
				            		// date fields are set, so the time of day stays the current
				            		// one.
				            		start.set( 2007, 0, 1 );
				            		// The offset is at most 356 * 86,400,000 = 30,758,400,000 ms;
				            		// for example, a random value of 0.5 gives about 178 days
				            		// after the start.
				            		long dt = start.getTimeInMillis() + (long)(Math.random() * 356.0 * 24.0 * 3600.0 * 1000.0);
				            		se.setUpdateTimestamp( new Long( dt ) );
				            		studyDAO.updateStudy( se );
				            		
				            	}
				            }
			    		}
				    	catch ( OrmException e )
				        {
				            ormService.handleOrmException( e );
				        }
			    	}
	    			catch ( ApplicationException e )
	    	        {
	            	    Application.getInstance().requestApplicationShutdown( e );
	    	        }
	    			finally
	    	    	{
	    	    		guiService.setGuiWait( false );
	    	    	}
				}
    		}
    	);
    	
    	// start returns at once, so this method returns before any demo rows exist.
    	demoThread.start();
    	
    }

    /**
     * Builds the status text from the current patient's first, middle and last names and, if a
     * study is selected, its created time in full date, short time form for the default locale. A
     * non-null message goes on a new line.
     */
    private void updateStatusText( String message )
    	throws ApplicationException
    {
	    PatientEntity p = patientService.getCurrentPatient();
	    StudyEntity s = patientService.getCurrentStudy();			        
	    
	    //setup status text area
	    String patientStr = myBundle.getString("Patient.Gui.Current.Patient" );
	    if ( p != null )
	    {
		    patientStr += TextUtilities.concatinateNamesFML( 
			    	p.getPatientFirstName(),
			    	p.getPatientMiddleName(),
			    	p.getPatientLastName() );
		    	
		    if ( s != null )
		    {
			    DateFormat df = DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.SHORT );
			    String dateStr = df.format( new Date( s.getCreatedTimestamp().longValue() ) );
				patientStr += myBundle.getString("Patient.Gui.Current.Study" ) +
	    		dateStr + ").";
		    	
		    }
		    else
		    {
			    patientStr += myBundle.getString("Patient.Gui.No.Study.Selected" );
		    }
	    }
	    else
	    	patientStr += myBundle.getString("Patient.Gui.None" );
	     
	    if ( message != null )
	    	patientStr += "\n" + message; 
	    
    	ourViewPanel.statusTextArea.setText( patientStr );
    }
    
	/**
	 * The view label change is signalled even before the panel exists; all panel work below is
	 * skipped until it does.
	 */
	@Override
	public void patientChangeEvent( OwnerEntity owner,
									PatientEntity patient,
									StudyEntity study )
		throws ApplicationException
	{

		//signal the view label change
		guiService.getMainViewManager().signalViewLabelChange( OUR_VIEW_NAME );
		
		if ( ourViewPanel == null )
			return;
	    
		// A null study clears the current study and series; otherwise the study id is kept for the
		// search results view.
		if ( study == null )
		{
		    //no study given, clear the current study
		    patientService.clearCurrentStudyAndSeries();
		    
		}
		else
		{
			currentStudyForSearchResults = study.getId();

		}
		
		try{
			if ( currentInfoMode == InfoMode.PATIENT_INFO)
			{	
				// Patient info is redrawn only while that mode is shown.
				setInfoDisplayMode(currentInfoMode);
			}
			
			// Fills the id field, runs the id search as if the user had typed it, then empties the
			// field again. patient is dereferenced here, so it must be non-null on this path.
			if ( pmService.selectNewPatient() )
			{
				
				//set the search text field
				ourViewPanel.idSearchTextField.setText(patient.getPatientId().toString());
				//do a mock id search command
				this.commandPatientIdSearch();
				//set the search text field to empty
				ourViewPanel.idSearchTextField.setText("");
			}
		}
		catch(OrmException e){
			ormService.handleOrmException(e);
		}
	        
        // Runs outside the try, so the status text is refreshed even after an OrmException has
        // been handled.
        updateStatusText( null );
	}

	@Override
	public void studyUpdatedEvent( StudyEntity study ) 
		throws ApplicationException
	{
	    ourFilmStrip.updateFilmStrip();
	}

	@Override
	public void studyMediaLoadedEvent( StudyEntity study )
		throws ApplicationException
	{
        ourFilmStrip.updateFilmStrip();
	}
	
	@Override
	public void studyCreatedEvent( StudyEntity study )
		throws ApplicationException
	{
		//not needed by patient gui module
	}

	/**
	 * The given wrapper is marked selected first, so it is deleted together with anything already
	 * selected on the filmstrip.
	 */
	private void commandDeleteMedia( MediaSourceWrapper mediaSourceWrapper ) 
		throws ApplicationException, OrmException
	{
		//mark this media as selected on the filmstrip
		ourFilmStrip.setSelectionState( mediaSourceWrapper, true );
		
		//iterate the medias in the study media list and
		//delete the ones selected on the filmstrip
		for ( int i = patientService.getStudyMedia().size()-1; i >= 0; i-- )
		{
			// Walking the list backwards lets remove() drop entries without shifting the indices
			// still to be visited.
			MediaSourceWrapper msw = patientService.getStudyMedia().get( i );
			if ( ourFilmStrip.isMediaSourceWrapperSelected( msw ) == true )
			{
				//get the media
				MediaItem mi = msw.getMedia();
				//mark it for deletion in the database
				seriesDAO.setDeletedFlagForMediaItem( mi, true );
				//delete the media source wrapper from the study media list
				patientService.getStudyMedia().remove( msw );
			}
		}
		
		//update the filmstrip
        ourFilmStrip.updateFilmStrip();

	}
	
	/**
	 * For every study of the patient, the metadata of each of its media items is rewritten and the
	 * item saved straight away; an exception stops the loop partway.
	 */
	private void modifyStatImageData( Long patientId ) 
	throws ApplicationException, OrmException, IOException
	{
		for ( StudyListDTO study : studyDAO.retrieveStudiesForPatient( patientId ) )
		{
			Long studyId = study.getId();
			for ( MediaItem mediaItem : seriesDAO.retrieveMediaItemsFromStudy( studyId, true, true ) )
			{
				metaDataTransferService.updateMetaData( mediaItem, null );
				seriesDAO.updateMediaItem( mediaItem, true, false );
			}
		}
	}
    
    @Override
	public void providerDataChanged()
	{
        retrieveAllProvidersFillComboBox();
	}

    @Override
    public void vetListDataChanged()
    {
        retrieveAllBreedListFillComboBox();
        updateSpeciesComboBox();
    }
    
    public int getFontSize()
    {
        return fontSize;
    }

    public boolean getAutoIncrement()
    {
    	return autoIncrementing;
    }

	@Override
	public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {

		PreferenceSet preferenceSet = preferenceService.createPreferenceSet();

		// Configure
		preferenceSet.setName(myBundle.getString("Patient.Gui.setting.Set.Name"));
		preferenceSet.setIconLabel(myBundle.getString("Patient.Gui.setting.Set.Name"));
		preferenceSet.setTitle(myBundle.getString("Patient.Gui.setting.Set.Name"));
		preferenceSet.setSubSet(false);
		preferenceSet.setPath("");
		preferenceSet.setWeight(10);
		preferenceSet.setToolTipText(myBundle.getString("Patient.Gui.setting.tooltip"));
		preferenceSet.setIcon(iconService.getIcon("admin_64.png"));

		// Configure
		fontSizeSlider = (GuiParameterSlider) parameterService.GUIParameterFactory("GuiParameterSlider",
				myBundle.getString("Patient.Settings.Font.Size.Title"), "Set the Font Size", 0, false);
		fontSizeSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
		fontSizeSlider.setMinValue(1);
		fontSizeSlider.setMaxValue(10);
		fontSizeSlider.setIncrementCount(9);
		fontSizeSlider.setTickCount(10);
		fontSizeSlider.setLabelCount(10);
		fontSizeSlider.setInitialValue(fontSize);
		fontSizeSlider.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			// This listener keeps its own copy of the slider value, starting from fontSize when
			// the dialog opens; commitPreferenceDialog reads the slider itself, not this copy.
			int value = fontSize;

			public void dataChanged(final GuiParameterData data, final boolean adjusting) throws ApplicationException {
				if (!adjusting) { // Only interested in when slider stops moving
					preferenceService.getInvoker().invoke(new Command() {
						int old;

						public void execute() throws ApplicationException {
							old = value;
							value = (((GuiParameterSlider) data).getValue()).intValue();
							prefChanged = true;
						}

						public boolean canUndo() {
							return true;
						}

						// Swaps old and value instead of just restoring old, so that the same swap
						// can also serve as redo.
						public void undo() throws ApplicationException {
							int old1 = old;
							old = value;
							value = old1;
							((GuiParameterSlider) data).setValue(value, false, false);
						}

						public boolean canRedo() {
							return true;
						}

						public void redo() throws ApplicationException {
							// Redo reuses undo because the swap is its own inverse: with old=2 and
							// value=5, undo leaves value=2 and old=5, and the next redo restores
							// value=5 and old=2.
							undo();
						}

						public String getName() {
							return myBundle.getString("Patient.Gui.settting.set.fontSize");
						}
					});
				}
			}

		});

		autoincrementCheckbox = (GuiParameterBoolean) parameterService.GUIParameterFactory("GuiParameterBoolean",
				myBundle.getString("Patient.Settings.Auto.Increment.Title"), myBundle
						.getString("Patient.Settings.Auto.Increment.Tooltip"), 0, false);
		autoincrementCheckbox.setInitialValue(autoIncrementing);
		autoincrementCheckbox.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			boolean value;

			public void dataChanged(final GuiParameterData data, final boolean adjusting) throws ApplicationException {
				if (!adjusting) {
					preferenceService.getInvoker().invoke(new Command() {
						boolean old;

						public void execute() throws ApplicationException {
							old = value;
							value = ((GuiParameterBoolean) data).getValue();
							// autoIncrementString is created after this listener is attached; the
							// field is read only when the command runs, by which time it is set.
							autoIncrementString.setEnabled(value);
							prefChanged = true;
						}

						public boolean canUndo() {
							return true;
						}

						public void undo() throws ApplicationException {
							boolean old1 = old;
							old = value;
							value = old1;
							((GuiParameterBoolean) data).setValue(value, false, false);
							autoIncrementString.setEnabled(value);
						}

						public boolean canRedo() {
							return true;
						}

						public void redo() throws ApplicationException {
							undo();
						}

						public String getName() {
							return myBundle.getString("Patient.Settings.Auto.Increment.Tooltip");
						}
					});
				}
			}

		});
		preferenceSet.add(autoincrementCheckbox);

		autoIncrementString = (GuiParameterString) parameterService.GUIParameterFactory("GuiParameterString",
				myBundle.getString("Patient.Settings.Auto.Increment.Number.Title"), myBundle
						.getString("Patient.Settings.Auto.Increment.Number.Tooltip"), 0, false);
		autoIncrementString.setInitialValue("" + autoIncNumber);
		autoIncrementString.setEnabled(autoIncrementing);
		preferenceSet.add(autoIncrementString);

		defaultSearchDropDown = (GuiParameterDropDown) parameterService.GUIParameterFactory("GuiParameterDropDown",
				myBundle.getString("Patient.default.search"), myBundle.getString("Patient.default.search"), 0, false);

		defaultSearchDropDown.add(RECENT_PATIENT_SEARCH, myBundle.getString("Patient.Gui.Quick.Search.Button.Recent"));
		defaultSearchDropDown.add(ALL_PATIENT_SEARCH, myBundle.getString("Patient.Gui.Quick.Search.Button.ALL"));
		defaultSearchDropDown.add(MONTH_PATIENT_SEARCH, myBundle.getString("Patient.Gui.Quick.Search.Button.month"));

		defaultSearchDropDown.setInitialValue(defaultSearchString);
		defaultSearchDropDown.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			public void dataChanged(final GuiParameterData data, final boolean adjusting) throws ApplicationException {
				// Not routed through the invoker, so this change has no undo entry and does not
				// set prefChanged. It is written only when setProperties runs.
				defaultSearchString = defaultSearchDropDown.getValue();
			}

		});
		preferenceSet.add(defaultSearchDropDown);

		// Default species and breed settings exist only in vet format.
		if (formatService.isVetFormat()) {

			speciesDropDown = (GuiParameterDropDown) parameterService.GUIParameterFactory("GuiParameterDropDown",
					myBundle.getString("Patient.Gui.default.Species.Title.Vet"), myBundle
							.getString("Patient.Gui.default.Species.Tooltip.Vet"), 1, false);
			List<KeyValueListItem> speciesList = listService.generateList("species", null);
			Collections.sort(speciesList);

			// The blank-key entry stands for no default species and comes before the sorted list.
			speciesDropDown.add("", "---");
			for (KeyValueListItem speciesItem : speciesList) {
				speciesDropDown.add(speciesItem.getKey(), speciesItem.getValue());
			}

			if (defaultSpeciesSelected != null) {
				speciesDropDown.setInitialValue(defaultSpeciesSelected);
			}

			speciesDropDown.addGUIParameterChangeListener(new GuiParameterChangeListener() {

				public void dataChanged(final GuiParameterData data, final boolean adjusting)
						throws ApplicationException {
					if (!adjusting) {
						preferenceService.getInvoker().invoke(new Command() {
							String old, oldKey;

							public void execute() throws ApplicationException {
								old = defaultSpeciesSelected;
								defaultSpeciesSelected = ((GuiParameterDropDown) data).getValue();
								prefChanged = true;

								List<KeyValueListItem> species = listService.generateList("species", null);
								Collections.sort(species);
								// A blank-key item is appended so that the "---" entry, whose key
								// is "", also finds a match. If the selection matches no item,
								// speciesKey keeps its previous value.
								species.add(new KeyValueListItem("species", "", "", ""));

								for (KeyValueListItem speciesItem : species) {
									if (speciesItem.getKey().equalsIgnoreCase(defaultSpeciesSelected)) {
										speciesKey = speciesItem.getKey();
									}
								}

								// breedDropDown is assigned further down, but this runs only when
								// the species changes, after the field is set.
								breedDropDown.removeAll();

								List<KeyValueListItem> breedList = listService.generateList("breed", speciesKey);
								Collections.sort(breedList);

								breedDropDown.add("---", "---");
								for (KeyValueListItem breedItem : breedList) {
									breedDropDown.add(breedItem.getKey(), breedItem.getValue());
								}

								breedDropDown.setInitialValue("---");

								breedDropDown.UpdateList();

							}

							// Species changes rebuild the breed list and cannot be undone.
							public boolean canUndo() {
								return false;
							}

							public void undo() throws ApplicationException {

							}

							public boolean canRedo() {
								return false;
							}

							public void redo() throws ApplicationException {
							}

							public String getName() {
								return myBundle.getString("Patient.Gui.default.Species.Title.Vet");
							}
						});
					}
				}

			});

			preferenceSet.add(speciesDropDown);

			breedDropDown = (GuiParameterDropDown) parameterService.GUIParameterFactory("GuiParameterDropDown",
					myBundle.getString("Patient.Gui.default.Breed.Title.Vet"), myBundle
							.getString("Patient.Gui.default.Breed.Tooltip.Vet"), 2, false);
			// speciesKey is set only by the species listener, so on the first opening it is still
			// null here.
			List<KeyValueListItem> breedList = listService.generateList("breed", speciesKey);
			Collections.sort(breedList);
			breedDropDown.add("", "---");
			for (KeyValueListItem breedItem : breedList) {
				breedDropDown.add(breedItem.getKey(), breedItem.getValue());
			}

			if (defaultBreedSelected != null) {
				breedDropDown.setInitialValue(defaultBreedSelected);
			}

			breedDropDown.addGUIParameterChangeListener(new GuiParameterChangeListener() {

				public void dataChanged(final GuiParameterData data, final boolean adjusting)
						throws ApplicationException {
					if (!adjusting) {
						preferenceService.getInvoker().invoke(new Command() {
							String old;

							public void execute() throws ApplicationException {
								old = defaultSpeciesSelected;
								defaultBreedSelected = ((GuiParameterDropDown) data).getValue();
								prefChanged = true;
							}

							public boolean canUndo() {
								return false;
							}

							public void undo() throws ApplicationException {

							}

							public boolean canRedo() {
								return false;
							}

							public void redo() throws ApplicationException {
							}

							public String getName() {
								return myBundle.getString("Patient.Gui.default.Breed.Title.Vet");
							}
						});
					}
				}

			});
			preferenceSet.add(breedDropDown);
		}

		return Arrays.asList(preferenceSet);
	}

	@Override
	public void commitPreferenceDialog() throws ApplicationException {

		// The number is parsed before setProperties runs, so a changed value is written in this
		// commit.
		int previousAutoIncNumber = autoIncNumber;
		try {
			autoIncNumber = Integer.parseInt(autoIncrementString.getValue());
		}
		catch (NumberFormatException e) {
			// A non-numeric entry falls back to 101, while getProperties uses 100 when the
			// property is absent.
			autoIncNumber = 101;
		}

		// Font size and auto-increment are read from the widgets only when some command set
		// prefChanged. Species and breed were already stored by their commands.
		if (prefChanged) {
			prefChanged = false;
			fontSize = fontSizeSlider.getValue().intValue();
			autoIncrementing = autoincrementCheckbox.getValue();
			setProperties();
			// Deferred to the event thread so the message appears after the commit has returned.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(Application.getJFrame(), myBundle
							.getString("Patient.Gui.setting.alert.message"));
				}
			});
		}
		else if (autoIncNumber != previousAutoIncNumber) {
			setProperties();
		}

		// Dropped after commit or close; a new slider is built each time the dialog opens.
		fontSizeSlider = null;
	}

	@Override
	public void closePreferenceDialog() throws ApplicationException {
		fontSizeSlider = null;
	}

	/**
	 * Reloads every setting whenever the cluster properties become available.
	 */
	public void clusterPropertiesAvailable() throws ApplicationException {
		getProperties();

	}

	private void setProperties() throws ApplicationException {
		propertiesService.setProperty(this, "patient.fontSize", Integer.toString(fontSize));
		propertiesService.setProperty(this, "patient.auto.increment", autoIncrementing ? "true" : "false");
		propertiesService.setProperty(this, "patient.auto.increment.number", Integer.toString(autoIncNumber));

		// Species and breed are written only when set, so a null here leaves any stored value
		// untouched.
		if (defaultSpeciesSelected != null) {
			propertiesService.setProperty(this, "new.patient.default.species", defaultSpeciesSelected);
		}

		if (defaultBreedSelected != null) {
			propertiesService.setProperty(this, "new.patient.default.breed", defaultBreedSelected);
		}

		propertiesService.setProperty(this, "patient.large.database.size", Integer.toString(largeDatabase));
		propertiesService.setProperty(this, "default.search", defaultSearchString);
	}

	/**
	 * Absent properties get defaults: font size 2, auto-increment number 100, large database size
	 * 2000. A stored value that is not a number throws NumberFormatException out of this method.
	 */
	private void getProperties() throws ApplicationException {
		String value = propertiesService.getProperty(this, "patient.fontSize");
		if (value != null) {
			fontSize = Integer.parseInt(value);
		}
		else {
			fontSize = 2;
		}

		String autoIncrementValue = propertiesService.getProperty(this, "patient.auto.increment");
		String autoIncNumberValue = propertiesService.getProperty(this, "patient.auto.increment.number");

		// An absent value, or one other than true or false, leaves autoIncrementing unchanged.
		if (autoIncrementValue != null) {
			if (autoIncrementValue.equalsIgnoreCase("true")) {
				autoIncrementing = true;
			}
			else if (autoIncrementValue.equalsIgnoreCase("false")) {
				autoIncrementing = false;
			}
		}

		if (autoIncNumberValue != null) {
			autoIncNumber = Integer.parseInt(autoIncNumberValue);
		}
		else {
			autoIncNumber = 100;
		}

		defaultSpeciesSelected = propertiesService.getProperty(this, "new.patient.default.species");
		defaultBreedSelected = propertiesService.getProperty(this, "new.patient.default.breed");

		String largeDatabaseValue = propertiesService.getProperty(this, "patient.large.database.size");
		if (largeDatabaseValue != null) {
			largeDatabase = Integer.parseInt(largeDatabaseValue);
		}
		else {
			largeDatabase = 2000;
		}
		
		defaultSearchString = propertiesService.getProperty(this, "default.search", RECENT_PATIENT_SEARCH);
	}

	public void launchSpeciesBreedForm(JDialog parentDialog) throws ApplicationException {
	}

	private void updateSpeciesComboBox() {
		if (updatePanel == null) {
			return;
		}
		// The flag is true only while both combo boxes are being rebuilt.
		updateSpeciesComboBoxFlag = true;
		updatePanel.patientSpeciesComboBox.removeAllItems();
		List<KeyValueListItem> speciesList = null;
		try {
			speciesList = listService.generateList("species", null);
			bug.logMessage(this, "SpeciesList size:" + speciesList.size());
		}
		catch (ApplicationException e) {
			Application.getInstance().requestApplicationShutdown(e);
		}

		Collections.sort(speciesList);
		// The "none" entry is added first, ahead of the sorted species.
		updatePanel.patientSpeciesComboBox.addItem(new KeyValueListItem("species", null, "", myBundle
				.getString("Patient.Gui.None")));

		for (KeyValueListItem species : speciesList) {
			updatePanel.patientSpeciesComboBox.addItem(species);
		}

		updatePanel.patientBreedComboBox.removeAllItems();

		// set breed list according to the selected species
		String speciesString = ((KeyValueListItem) updatePanel.patientSpeciesComboBox.getSelectedItem()).getKey();
		// An empty key means no species, so the breed list is requested with null.
		if (speciesString != null && speciesString.length() == 0) {
			speciesString = null;
		}

		List<KeyValueListItem> breedList;
		try {
			breedList = listService.generateList("breed", speciesString);
			Collections.sort(breedList);

			updatePanel.patientBreedComboBox.addItem(new KeyValueListItem("breed", null, "", myBundle
					.getString("Patient.Gui.Other")));
			for (KeyValueListItem breed : breedList) {
				updatePanel.patientBreedComboBox.addItem(breed);
			}

		}
		catch (ApplicationException e) {
			Application.getInstance().requestApplicationShutdown(e);
		}

		updateSpeciesComboBoxFlag = false;

	}


    /**
     * This builds and shows the modal dental owner/patient edit dialog and returns only after it
     * closes. The OK button, the Cancel button and the window close control are all routed to the
     * command methods. Either entity may be null as far as the owner side is concerned, because
     * every owner field then starts empty.
     */
    private void showOwnerPatientEditDialogForDental (String editDialogTitle,
            String okButtonText, final OwnerEntity ownerEntity,
            final PatientEntity patientEntity)
        throws ApplicationException, OrmException
{

        // These entities are stored in fields before the dialog is built so that the button
        // handlers and other members can reach the records being edited. They are overwritten each
        // time a dialog opens.
        currentOwnerForEditDialog = ownerEntity;

        currentPatientForEditDialog = patientEntity;

        // This is reset on every open, so a press in an earlier dialog does not carry over.
        newOwnerButtonPressed = false;

        final PatientDentalEditPanel ourEditPanel = new PatientDentalEditPanel();

        ourEditPanel.leftSideTopLabel.setText(myBundle
                .getString("Patient.Gui.Family.Information.Human"));

        // The label text is set but the label is hidden, so it does not show in this dialog.
        ourEditPanel.leftSideTopLabel.setVisible(false);

        ourEditPanel.rightSideTopLabel.setText(myBundle
                .getString("Patient.Gui.Patient.Information.Vet"));

        // Hidden like the left-side label, even though its text is set.
        ourEditPanel.rightSideTopLabel.setVisible(false);

        ourEditPanel.okButton.setText(okButtonText);

        ourEditPanel.cancelButton.setText(myBundle
                .getString("Patient.Gui.Cancel"));

        // The listed characters are appended to the localized tooltip verbatim, not taken from the
        // bundle.
        ourEditPanel.patientIdTextField.setToolTipText(myBundle
                .getString("Patient.Gui.patient.ID.tooltip")
                + "~`!@#$%^&*()_+-=<>?[]/{}|;':\"");

        // Both sides of the dialog are generated as editable.
        generateOwnerSideOfEditDialog(ourEditPanel, ownerEntity, true);

        generatePatientSideOfEditDialog(ourEditPanel,
                patientEntity, true);

        final JDialog dialog = new JDialog();

        // Closing the window does nothing by itself. windowClosing runs the same cancel command as
        // the Cancel button, so the window stays open until that command closes it.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // This fixed size is also the basis for the centering calculation below.
        dialog.setSize(1024, 558);

        dialog.setAlwaysOnTop(false);

        // DEFAULT_MODALITY_TYPE is application-modal, so setVisible(true) at the end blocks this
        // method until the dialog is hidden or disposed. Anything that must be ready before the
        // user acts, such as prevId, has to be set before that call.
        dialog.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);

        dialog.setTitle(editDialogTitle);

        // The icon is looked up relative to the Application class, so the image must live in that
        // class's package on the classpath.
        dialog.setIconImage(Toolkit.getDefaultToolkit().createImage(
                Application.class.getResource("EVASoft32.png")));

        dialog.setContentPane(ourEditPanel);

        // This centers the dialog on the primary screen. On a 1920x1080 screen, x = (1920 - 1024)
        // / 2 = 448 and y = (1080 - 558) / 2 = 261. On a screen smaller than 1024x558 the result
        // is negative, and the top-left corner sits off screen.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        int x = (screenSize.width - dialog.getWidth()) / 2;

        int y = (screenSize.height - dialog.getHeight()) / 2;

        dialog.setLocation(x, y);

        //Add button listeners to dialog

        ourEditPanel.okButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {

                // The inner catch passes ORM failures to ormService. The outer catch handles any
                // ApplicationException, whether it comes from the command or from
                // handleOrmException, by asking the application to shut down.
                try
                {

                    try
                    {

                        commandOkayButtonInEditDialog(ourEditPanel, dialog,
                                ownerEntity, patientEntity);

                    }
                    catch (OrmException ex)
                    {

                        // An ORM failure during OK is handled here, and no further step in this
                        // handler closes the dialog.
                        ormService.handleOrmException(ex);

                    }

                }
                catch (ApplicationException ex)
                {

                    // Reached for any ApplicationException escaping the OK command, including one
                    // raised while handling an OrmException.
                    Application.getInstance().requestApplicationShutdown(ex);

                }

            }

        });

        ourEditPanel.cancelButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {

                try
                {

                    try
                    {

                        commandCancelButtonInEditDialog(ourEditPanel, dialog);

                    }
                    catch (OrmException ex)
                    {

                        // An ORM failure during cancel is handled the same way as for OK.
                        ormService.handleOrmException(ex);

                    }

                }
                catch (ApplicationException ex)
                {

                    // Same error policy as the OK button.
                    Application.getInstance().requestApplicationShutdown(ex);

                }

            }

        });

        
        dialog.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

            }

            // Whenever the dialog loses focus, it is pushed behind other windows. It is not
            // always-on-top, so another window can cover it.
            public void focusLost(FocusEvent arg0)
            {

                dialog.toBack();

            }
        });

        
        dialog.addWindowListener(new WindowListener()
        {

            public void windowActivated(WindowEvent arg0)
            {

            }

            public void windowClosed(WindowEvent arg0)
            {

            }

            public void windowClosing(WindowEvent arg0)
            {

                try
                {

                    try
                    {

                        // The window close control behaves exactly like the Cancel button.
                        commandCancelButtonInEditDialog(ourEditPanel, dialog);

                    }
                    catch (OrmException ex)
                    {

                        ormService.handleOrmException(ex);

                    }

                }
                catch (ApplicationException ex)
                {

                    // Same error policy as the buttons.
                    Application.getInstance().requestApplicationShutdown(ex);

                }

            }

            public void windowDeactivated(WindowEvent arg0)
            {

            }

            public void windowDeiconified(WindowEvent arg0)
            {

            }

            public void windowIconified(WindowEvent arg0)
            {

            }

            // When the dialog first opens, focus goes to the patient first name. Its focus
            // listener then selects any existing text there.
            public void windowOpened(WindowEvent arg0)
            {

                ourEditPanel.patientFirstNameTextField.requestFocus();

            }
        });
        

        //Start Selectall listeners
        ourEditPanel.ownerDayPhoneTextField.addFocusListener(new FocusListener()
        {

            // Focusing this field selects all its text, so typing replaces the value instead of
            // appending to it. The listeners that follow do the same for the other owner and
            // patient fields.
            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerDayPhoneTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }
        });

        ourEditPanel.ownerEveningPhoneTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerEveningPhoneTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }
        });

        ourEditPanel.ownerMobilePhoneTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerMobilePhoneTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }
        });

        ourEditPanel.ownerAddress1TextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerAddress1TextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.ownerAddress2TextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerAddress2TextField.selectAll();
            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.ownerCityTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerCityTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.ownerStateTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerStateTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.ownerAddress2TextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerAddress2TextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.ownerCityTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerCityTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.ownerZipTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerZipTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.ownerEmailTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.ownerEmailTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.ownerInsuranceTextField
                .addFocusListener(new FocusListener()
                {

                    public void focusGained(FocusEvent arg0)
                    {

                        ourEditPanel.ownerInsuranceTextField.selectAll();

                    }

                    public void focusLost(FocusEvent arg0)
                    {

                    }

                });

        ourEditPanel.patientIdTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.patientIdTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.patientFirstNameTextField
                .addFocusListener(new FocusListener()
                {

                    public void focusGained(FocusEvent arg0)
                    {

                        ourEditPanel.patientFirstNameTextField.selectAll();

                    }

                    public void focusLost(FocusEvent arg0)
                    {

                    }

                });

        ourEditPanel.patientMiddleNameTextField
                .addFocusListener(new FocusListener()
                {

                    public void focusGained(FocusEvent arg0)
                    {

                        ourEditPanel.patientMiddleNameTextField.selectAll();

                    }

                    public void focusLost(FocusEvent arg0)
                    {

                    }

                });

        ourEditPanel.patientLastNameTextField
                .addFocusListener(new FocusListener()
                {

                    public void focusGained(FocusEvent arg0)
                    {

                        ourEditPanel.patientLastNameTextField.selectAll();

                    }

                    public void focusLost(FocusEvent arg0)
                    {

                    }

                });

        ourEditPanel.patientColorTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.patientColorTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.patientWeightTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.patientWeightTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        ourEditPanel.patientHeightTextField.addFocusListener(new FocusListener()
        {

            public void focusGained(FocusEvent arg0)
            {

                ourEditPanel.patientHeightTextField.selectAll();

            }

            public void focusLost(FocusEvent arg0)
            {

            }

        });

        //End Selectall listeners

        if (ourEditPanel.patientIdTextField.getText().trim().length() != 0)
        {

            // This records the patient ID as loaded, trimmed, so it can be compared with the
            // edited value later. It must run after generatePatientSideOfEditDialog has filled the
            // field and before the blocking setVisible call. A blank ID is not recorded, and
            // prevId then keeps whatever value it already held.
            prevId = ourEditPanel.patientIdTextField.getText().trim();

        }
        //Present dialog to user

        dialog.setVisible(true);

    }
   

    /**
     * This fills the owner half of the edit panel. For each field it installs a length-limited
     * document, sets the label from the bundle, loads the owner's value, and applies the editable
     * flag. A null owner leaves every field empty.
     */
    private void generateOwnerSideOfEditDialog(PatientDentalEditPanel panel,
            OwnerEntity ownerEntity, boolean editable)
        throws ApplicationException
{

        // setDocument replaces the field's document and drops any text it held. It therefore has
        // to come before setText, or the loaded value would be lost. Address, city, state, zip,
        // country and email use 1024, phones use 16 and insurance uses 255.
        panel.ownerAddress1TextField
                .setDocument(new JTextFieldLimit(1024));

        panel.ownerAddress1Label.setText(myBundle
                .getString("Patient.Gui.Address1"));

        if (ownerEntity != null)
        {

            panel.ownerAddress1TextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity.getOwnerAddress1()));

        }
        else
        {

            // With no owner entity, the field is explicitly set to empty text.
            panel.ownerAddress1TextField.setText("");

        }

        // The same editable flag applies to every owner field.
        panel.ownerAddress1TextField.setEditable(editable);

        panel.ownerAddress2TextField
                .setDocument(new JTextFieldLimit(1024));

        panel.ownerAddress2Label.setText(myBundle
                .getString("Patient.Gui.Address2"));

        if (ownerEntity != null)
        {

            panel.ownerAddress2TextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity.getOwnerAddress2()));

        }
        else
        {

            panel.ownerAddress2TextField.setText("");

        }

        panel.ownerAddress2TextField.setEditable(editable);

        panel.ownerCityTextField
                .setDocument(new JTextFieldLimit(1024));

        panel.ownerCityLabel.setText(myBundle.getString("Patient.Gui.City"));

        if (ownerEntity != null)
        {

            panel.ownerCityTextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity.getOwnerCity()));

        }
        else
        {

            panel.ownerCityTextField.setText("");

        }

        panel.ownerCityTextField.setEditable(editable);

        panel.ownerStateTextField
                .setDocument(new JTextFieldLimit(1024));

        panel.ownerStateLabel.setText(myBundle.getString("Patient.Gui.State"));

        if (ownerEntity != null)
        {

            panel.ownerStateTextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity
                            .getOwnerStateProvince()));

        }
        else
        {

            panel.ownerStateTextField.setText("");

        }

        panel.ownerStateTextField.setEditable(editable);

        panel.ownerZipTextField
                .setDocument(new JTextFieldLimit(
                        1024));

        panel.ownerZipLabel.setText(myBundle.getString("Patient.Gui.Zip"));

        if (ownerEntity != null)
        {

            panel.ownerZipTextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity
                            .getOwnerZipPostalCode()));

        }
        else
        {

            panel.ownerZipTextField.setText("");

        }

        panel.ownerZipTextField.setEditable(editable);

        panel.ownerCountryTextField
                .setDocument(new JTextFieldLimit(1024));

        panel.ownerCountryLabel.setText(myBundle
                .getString("Patient.Gui.Country"));

        if (ownerEntity != null)
        {

            panel.ownerCountryTextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity.getOwnerCountry()));

        }
        else
        {

            panel.ownerCountryTextField.setText("");

        }

        panel.ownerCountryTextField.setEditable(editable);

        // Phone fields get a much shorter limit than the address fields.
        panel.ownerDayPhoneTextField
                .setDocument(new JTextFieldLimit(16));

        panel.ownerDayPhoneLabel.setText(myBundle
                .getString("Patient.Gui.Day.Phone"));

        if (ownerEntity != null)
        {

            panel.ownerDayPhoneTextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity.getOwnerDayPhone()));

        }
        else
        {

            panel.ownerDayPhoneTextField.setText("");

        }

        panel.ownerDayPhoneTextField.setEditable(editable);

        panel.ownerEveningPhoneTextField
                .setDocument(new JTextFieldLimit(16));

        panel.ownerEveningPhoneLabel.setText(myBundle
                .getString("Patient.Gui.Evening.Phone"));

        if (ownerEntity != null)
        {

            panel.ownerEveningPhoneTextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity
                            .getOwnerEveningPhone()));

        }
        else
        {

            panel.ownerEveningPhoneTextField.setText("");

        }

        panel.ownerEveningPhoneTextField.setEditable(editable);

        panel.ownerMobilePhoneTextField
                .setDocument(new JTextFieldLimit(16));

        panel.ownerMobilePhoneLabel.setText(myBundle
                .getString("Patient.Gui.Mobile.Phone"));

        if (ownerEntity != null)
        {

            panel.ownerMobilePhoneTextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity.getOwnerMobilePhone()));

        }
        else
        {

            panel.ownerMobilePhoneTextField.setText("");

        }

        panel.ownerMobilePhoneTextField.setEditable(editable);

        panel.ownerEmailTextField
                .setDocument(new JTextFieldLimit(1024));

        panel.ownerEmailLabel.setText(myBundle.getString("Patient.Gui.email"));

        if (ownerEntity != null)
        {

            panel.ownerEmailTextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity.getOwnerEmail()));

        }
        else
        {

            panel.ownerEmailTextField.setText("");

        }

        panel.ownerEmailTextField.setEditable(editable);

        // Insurance is limited to 255 characters, unlike the 1024 used for the address fields.
        panel.ownerInsuranceTextField
                .setDocument(new JTextFieldLimit(255));

        panel.ownerInsuranceLabel.setText(myBundle
                .getString("Patient.Gui.Insurance"));

        if (ownerEntity != null)
        {

            panel.ownerInsuranceTextField.setText(TextUtilities
                    .convertNullToEmptyString(ownerEntity.getOwnerInsurance()));

        }
        else
        {

            panel.ownerInsuranceTextField.setText("");

        }

        panel.ownerInsuranceTextField.setEditable(editable);

    }

	// Owner Patient edit modal dialog
	private void generatePatientSideOfEditDialog(PatientDentalEditPanel panel, PatientEntity patientEntity, boolean editable) throws ApplicationException, OrmException
	{

		// Make sure vertical scrollbars don't show if not needed
		panel.rightSideScrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		panel.leftSideScrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		// Setup provider combo box
		panel.patientProviderLabel.setText(myBundle.getString("Patient.Gui.Dentist"));
		panel.patientProviderComboBox.removeAllItems();
		for (ProviderListDTO providerListDTO : facilityDAO.retrieveAllProviders(false))
		{
			panel.patientProviderComboBox.addItem(providerListDTO);
			// For an existing patient the matching provider is preselected, so getProvider() must
			// not return null here.
			if ((patientEntity != null) && (providerListDTO.getId().equals(patientEntity.getProvider().getId())))
			{
				panel.patientProviderComboBox.setSelectedItem(providerListDTO);
			}

		}

		// This runs after the fill loop, so for a new patient the default provider's entry ends up
		// selected.
		if (patientEntity == null)
		{
			Long currentVetId = providerService.getDefaultProviderId();
			List<ProviderListDTO> providers = facilityDAO.retrieveAllProviders(false);
			Iterator<ProviderListDTO> iterator = providers.iterator();
			while (iterator.hasNext())
			{
				ProviderListDTO providerListDTO = iterator.next();
				if (providerListDTO.getId().equals(currentVetId))
				{
					panel.patientProviderComboBox.setSelectedItem(providerListDTO);
				}
			}
		}

		// enable or disable combo box

		if (!editable)
		{
			panel.patientProviderComboBox.setEnabled(false);
		}
		else
		{
			panel.patientProviderComboBox.setEnabled(true);
		}

		// Setup the patient first name
		panel.patientFirstNameTextField.setDocument(new com.renreria.lisa.utils.JTextFieldLimit(64));
		Font fnt = panel.patientFirstNameLabel.getFont();
		panel.patientFirstNameLabel.setFont(new Font(fnt.getFontName(), Font.BOLD, fnt.getSize()));
		// The leading asterisk marks a required field. A failed check moves it to the end of the
		// text and turns the label red.
		panel.patientFirstNameLabel.setText("* " + myBundle.getString("Patient.Gui.First.Name"));
		if (patientEntity != null)
		{
			panel.patientFirstNameTextField.setText(TextUtilities.convertNullToEmptyString(patientEntity.getPatientFirstName()));
		}
		else
		{
			panel.patientFirstNameTextField.setText("");
		}
		// enable or disable text field

		if (!editable)
		{
			panel.patientFirstNameTextField.setEnabled(false);
		}
		else
		{
			panel.patientFirstNameTextField.setEnabled(true);
		}

		// Setup the patient middle name
		panel.patientMiddleNameTextField.setDocument(new com.renreria.lisa.utils.JTextFieldLimit(64));
		panel.patientMiddleNameLabel.setText(myBundle.getString("Patient.Gui.Middle.Name"));
		if (patientEntity != null)
		{
			panel.patientMiddleNameTextField.setText(TextUtilities.convertNullToEmptyString(patientEntity.getPatientMiddleName()));
		}
		else
		{
			panel.patientMiddleNameTextField.setText("");
		}
		// enable or disable text field

		if (!editable)
		{
			panel.patientMiddleNameTextField.setEnabled(false);
		}
		else
		{
			panel.patientMiddleNameTextField.setEnabled(true);
		}

		// Setup the patient last name.
		panel.patientLastNameTextField.setDocument(new com.renreria.lisa.utils.JTextFieldLimit(64));
		panel.patientLastNameLabel.setText(myBundle.getString("Patient.Gui.Last.Name"));
		if (patientEntity != null)
		{
			panel.patientLastNameTextField.setText(TextUtilities.convertNullToEmptyString(patientEntity.getPatientLastName()));
		}
		else
		{
			panel.patientLastNameTextField.setText("");
		}
		// enable or disable text field

		if (!editable)

		{
			panel.patientLastNameTextField.setEnabled(false);
		}
		else
		{
			panel.patientLastNameTextField.setEnabled(true);
		}

		panel.patientFlaggedLabel.setText(myBundle.getString("Patient.Gui.Flag"));
		if (patientEntity != null)
		{
			panel.patientFlaggedCheckBox.setSelected(patientEntity.isFlagged());
		}
		else
		{
			panel.patientFlaggedCheckBox.setSelected(false);
		}
		// enable or disable check box

		if (!editable)

		{
			panel.patientFlaggedCheckBox.setEnabled(false);
		}
		else
		{
			panel.patientFlaggedCheckBox.setEnabled(true);
		}
		panel.patientFlaggedLabel.setToolTipText(myBundle.getString("Patient.Gui.Flag.Tooltip"));

		// Setup PatientId Field
		panel.patientIdLabel.setFont(new Font(fnt.getFontName(), Font.BOLD, fnt.getSize()));
		panel.patientIdLabel.setText("* " + myBundle.getString("Patient.Gui.ID"));
		panel.patientIdLabelMessage.setText(myBundle.getString("Patient.Gui.patient.ID.message"));
		panel.patientIdTextField.setDocument(new com.renreria.lisa.utils.JTextFieldLimit(64));
		if (patientEntity != null)
		{
			panel.patientIdTextField.setText(TextUtilities.convertNullToEmptyString(patientEntity.getPatientId()));
		}
		else
		{
			if (autoIncrementing)
			{
				// Reserves the next number for a new patient: a counter of 41 proposes "42".
				// autoInc records the reservation so that Cancel can hand the number back.
				autoIncNumber++;
				autoInc = true;
				panel.patientIdTextField.setText(Integer.toString(this.autoIncNumber));
			}
			else
			{
				// Without auto-incrementing, a new patient gets an ORM-generated UID as its
				// proposed ID.
				panel.patientIdTextField.setText(ormService.getUID().toString());
			}
		}
		// enable or disable text field

		if (!editable)

		{
			panel.patientIdTextField.setEnabled(false);
		}
		else
		{
			panel.patientIdTextField.setEnabled(true);
		}

		// Setup Patient gender
		panel.patientGenderLabel.setText(myBundle.getString("Patient.Gui.Gender"));
		panel.patientGenderMaleRadioButton.setText(myBundle.getString("Patient.Gui.Male"));
		panel.patientGenderFemaleRadioButton.setText(myBundle.getString("Patient.Gui.Female"));
		if (patientEntity != null)
		{
			// Patient Gender conversion
			if ((patientEntity.getPatientGender() != null) && (patientEntity.getPatientGender().equals("F") || patientEntity.getPatientGender().equals("FEMALE")))
			{
				panel.patientGenderFemaleRadioButton.setSelected(true);
			}
			else
			{
				panel.patientGenderMaleRadioButton.setSelected(true);
			}
		}
		else
		{
			panel.patientGenderMaleRadioButton.setSelected(true);
		}
		if (!editable)
		{
			panel.patientGenderMaleRadioButton.setEnabled(false);
			panel.patientGenderFemaleRadioButton.setEnabled(false);
		}
		else
		{
			panel.patientGenderMaleRadioButton.setEnabled(true);
			panel.patientGenderFemaleRadioButton.setEnabled(true);
		}

		// Replace Patient DOB field with a JDateChooser object instead of a JTextField
		GridBagLayout gbag = (GridBagLayout) panel.rightSideFieldPanel.getLayout();
		GridBagConstraints gbc;
		// The loop walks backwards and puts the date chooser back at the same index i with the
		// constraints read before removal. This keeps the field in the text field's grid cell and
		// leaves the indices of components not yet visited unchanged.
		for (int i = panel.rightSideFieldPanel.getComponentCount() - 1; i >= 0; i--)
		{
			Component comp = panel.rightSideFieldPanel.getComponent(i);
			gbc = gbag.getConstraints(comp);
			if (comp.equals(panel.patientDOBTextField))
			{
				panel.patientDOBDateChooser = new JDateChooser();
				panel.patientDOBDateChooser.setDateFormatString(dateFormat);
				panel.rightSideFieldPanel.remove(i);
				panel.rightSideFieldPanel.add(panel.patientDOBDateChooser, gbc, i);
			}
		}
		panel.patientDOBLabel.setText(myBundle.getString("Patient.Gui.DOB"));
		if ((patientEntity != null) && (patientEntity.getPatientDOB() != null))
		{
			// The date of birth is held as epoch milliseconds. A new patient, or one without a
			// stored date, starts at the current date and time, and saving writes that value back.
			panel.patientDOBDateChooser.setDate(new Date(patientEntity.getPatientDOB().longValue()));
		}
		else
		{
			panel.patientDOBDateChooser.setDate(new Date());
		}
		if (!editable)
		{
			panel.patientDOBDateChooser.setEnabled(false);
		}
		else
		{
			panel.patientDOBDateChooser.setEnabled(true);
		}

		// Patient SSN field
		panel.patientSSNLabel.setText(myBundle.getString("Patient.Gui.SSN.Label.Human"));
		if (patientEntity != null)
		{
			panel.patientSSNTextField.setText(TextUtilities.convertNullToEmptyString(patientEntity.getPatientSSN()));
		}

		if (!editable)
		{
			panel.patientSSNTextField.setEnabled(false);
		}
		else
		{
			panel.patientSSNTextField.setEnabled(true);
		}

		// Hide unused patient fields

		panel.patientColorLabel.setVisible(false);
		// Height and weight stay hidden, so their fields are normally empty and saving stores null
		// for both.
		panel.patientColorTextField.setVisible(false);
		panel.patientHeightLabel.setVisible(false);
		panel.patientHeightTextField.setVisible(false);
		panel.patientWeightLabel.setVisible(false);
		panel.patientWeightTextField.setVisible(false);
		if (!editable)
		{
			panel.patientRelationshipTextField.setEnabled(false);
		}
		else
		{
			panel.patientRelationshipTextField.setEnabled(true);
		}
		panel.patientRelationshipLabel.setVisible(false);
		panel.patientRelationshipTextField.setVisible(false);

		panel.patientReferringPhysicianNameLabel.setText(myBundle.getString("Patient.Gui.Referring.Physician"));

		if (patientEntity != null)
		{
			panel.patientReferringPhysicianNameTextField.setText(TextUtilities.convertNullToEmptyString(patientEntity.getPatientReferringPhysicianName()));

		}
		else
		{
			panel.patientReferringPhysicianNameTextField.setText("");
		}
		if (!editable)
		{
			panel.patientReferringPhysicianNameTextField.setEnabled(false);
		}
		else
		{
			panel.patientReferringPhysicianNameTextField.setEnabled(true);
		}

		// Patient comments
		panel.patientCommentsLabel.setText(myBundle.getString("Patient.Gui.Comments"));
		if (patientEntity != null)
		{
			panel.patientCommentsTextArea.setText(TextUtilities.convertNullToEmptyString(patientEntity.getPatientComments()));
		}
		else
		{
			panel.patientCommentsTextArea.setText("");
		}
		if (!editable)
		{
			panel.patientCommentsTextArea.setEnabled(false);
		}
		else
		{
			panel.patientCommentsTextArea.setEnabled(true);
		}

	}

	/**
	 * Validates the dialog, creates or updates the owner and then the patient, and makes them
	 * current. It returns early, leaving the dialog open, on any validation error.
	 */
	private void commandOkayButtonInEditDialog(PatientDentalEditPanel panel, JDialog editDialog, OwnerEntity ownerEntity, PatientEntity patientEntity) throws ApplicationException, OrmException
	{

		bug.logMessage(this, "Okay button in edit dialog pressed...");
		// Check input values and alert the user if necessary.
		// Owner fields

		bug.logMessage(this, "Updating/creating owner entity...");
		// The owner-side check (true) and the patient check (false) both run before anything is
		// written. A rejected dialog stays open and persists nothing.
		String ownerVetError = validateOwnerPatientEditDialog(panel, true);
		if (ownerVetError != null)
		{
			JOptionPane.showMessageDialog(panel, ownerVetError, myBundle.getString("Patient.Gui.Owner.Info.Error.Message.Vet"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// VALIDATE PATIENT
		String patientError = validateOwnerPatientEditDialog(panel, false);
		if (patientError != null)
		{
			JOptionPane.showMessageDialog(panel, patientError, myBundle.getString("Patient.Gui.Patient.Info.error.message"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// With no owner loaded, a new owner is created before the fields are copied onto it.
		if (currentOwnerForEditDialog == null)
		{
			bug.logMessage(this, "Creating new owner entity...");
			currentOwnerForEditDialog = patientDAO.createOwner();
		}

		// Captures the owner's last name as stored, before the form fields are copied onto the
		// entity.
		ownerName = currentOwnerForEditDialog.getOwnerLastName();
		currentOwnerForEditDialog.setOwnerAddress1(panel.ownerAddress1TextField.getText());
		currentOwnerForEditDialog.setOwnerAddress2(panel.ownerAddress2TextField.getText());
		currentOwnerForEditDialog.setOwnerCity(panel.ownerCityTextField.getText());
		currentOwnerForEditDialog.setOwnerStateProvince(panel.ownerStateTextField.getText());
		currentOwnerForEditDialog.setOwnerZipPostalCode(panel.ownerZipTextField.getText());
		currentOwnerForEditDialog.setOwnerCountry(panel.ownerCountryTextField.getText());
		currentOwnerForEditDialog.setOwnerDayPhone(panel.ownerDayPhoneTextField.getText());
		currentOwnerForEditDialog.setOwnerEveningPhone(panel.ownerEveningPhoneTextField.getText());
		currentOwnerForEditDialog.setOwnerMobilePhone(panel.ownerMobilePhoneTextField.getText());
		currentOwnerForEditDialog.setOwnerEmail(panel.ownerEmailTextField.getText());
		currentOwnerForEditDialog.setOwnerInsurance(panel.ownerInsuranceTextField.getText());
		bug.logMessage(this, "Updating owner entity...");

		patientDAO.updateOwner(currentOwnerForEditDialog);

		// Setup patient entity
		// First check the contents of the arguments

		bug.logMessage(this, "Updating/creating patient entity...");
		// Runs the patient check a second time, after the owner has already been saved. A failure
		// here returns with the owner update kept and the dialog still open.
		String patientSaveError = validateOwnerPatientEditDialog(panel, false);
		if (patientSaveError != null)
		{
			JOptionPane.showMessageDialog(panel, patientSaveError, myBundle.getString("Patient.Gui.Patient.Info.error.message"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Get the selected provider
		Long selectedPatientProviderId = ((ProviderListDTO) (panel.patientProviderComboBox.getSelectedItem())).getId();

		if (currentPatientForEditDialog == null)
		{

			// Ok now we know that there is an owner specified ... and
			// obviously a patient name has been given ...

			bug.logMessage(this, "Creating a new patient entity ... Provider id: " + selectedPatientProviderId);
			// The new patient is created already linked to the owner and the selected provider.
			Long currentOwnerId = null;

			if (currentOwnerForEditDialog != null)
			{
				currentOwnerId = currentOwnerForEditDialog.getId();

			}
			// New patient entity with an owner attached.
			currentPatientForEditDialog = patientDAO.createPatient(currentOwnerId, selectedPatientProviderId);

		}
		else
		{

			// Update the provider field of the patient entity.
			ProviderEntity selectedProvider = facilityDAO.retrieveProvider(selectedPatientProviderId);
			if (selectedProvider == null)
			{
				// A provider removed since the list was loaded aborts the save after the owner has
				// been written.
				throw new ApplicationException("Error 219: Unable to find provider.");
			}

			bug.logMessage(this, "Updating provider field to: id: " + selectedPatientProviderId);
			currentPatientForEditDialog.setProvider(selectedProvider);

			// The following is in case the list of owners has changed.
			List patientOwners = patientEntity.getOwners();

			if (patientOwners.isEmpty() || !patientOwners.contains(currentOwnerForEditDialog))
			{
				patientDAO.updatePatientAddOwner(patientEntity, currentOwnerForEditDialog.getId());
			}
		}

		// Patient fields ...
		currentPatientForEditDialog.setStatPatient(false);

		// The last name is read before the dialog text overwrites it. A patient that was named
		// "Stat Patient" before this edit still triggers the stat image update below after being
		// renamed.
		patientName = currentPatientForEditDialog.getPatientLastName();
		currentPatientForEditDialog.setPatientFirstName(panel.patientFirstNameTextField.getText());
		currentPatientForEditDialog.setPatientMiddleName(panel.patientMiddleNameTextField.getText());
		currentPatientForEditDialog.setPatientLastName(panel.patientLastNameTextField.getText());
		currentPatientForEditDialog.setPatientId(panel.patientIdTextField.getText());
		currentPatientForEditDialog.setFlagged(panel.patientFlaggedCheckBox.isSelected());
		if (panel.patientGenderFemaleRadioButton.isSelected())
		{
			currentPatientForEditDialog.setPatientGender("F");
		}
		else
		{
			currentPatientForEditDialog.setPatientGender("M");
		}
		currentPatientForEditDialog.setPatientSSN(panel.patientSSNTextField.getText());
		currentPatientForEditDialog.setPatientDOB(new Long(panel.patientDOBDateChooser.getDate().getTime()));
		try
		{
			// Blank text makes the Float constructor throw with the message "empty string", which
			// is taken as "no value" and stored as null without a notice. Any other unparsable
			// text is also stored as null, but the user is told.
			currentPatientForEditDialog.setPatientHeight(new Float(panel.patientHeightTextField.getText()));
		}
		catch (NumberFormatException nfe)
		{
			currentPatientForEditDialog.setPatientHeight(null);
			if (!nfe.getMessage().equalsIgnoreCase("empty string"))
			{
				JOptionPane.showMessageDialog(null, myBundle.getString("Patient.Gui.Height.Message"), myBundle.getString("Patient.Gui.Height"), JOptionPane.PLAIN_MESSAGE);
			}

		}
		try
		{
			currentPatientForEditDialog.setPatientWeight(new Float(panel.patientWeightTextField.getText()));
		}
		catch (NumberFormatException nfe)
		{
			currentPatientForEditDialog.setPatientWeight(null);
			if (!nfe.getMessage().equalsIgnoreCase("empty string"))
			{
				JOptionPane.showMessageDialog(null, myBundle.getString("Patient.Gui.Weight.Message"), myBundle.getString("Patient.Gui.Weight"), JOptionPane.PLAIN_MESSAGE);
			}

		}
		currentPatientForEditDialog.setPatientComments(panel.patientCommentsTextArea.getText());

		currentPatientForEditDialog.setPatientReferringPhysicianName(panel.patientReferringPhysicianNameTextField.getText());

		bug.logMessage(this, "Updating the patient entity...");

		patientDAO.updatePatient(currentPatientForEditDialog);

		// Records the edit with the patient's new first and last name under the EDIT_INFO
		// category.
		userService.recordChange("Patient information updated: " + currentPatientForEditDialog.getPatientFirstName() + " " + currentPatientForEditDialog.getPatientLastName(), "EDIT_INFO");

		// Only a patient whose stored last name was "Stat Patient" gets its image data moved over.
		// ORM and IO failures are passed to the ORM handler, and application errors request
		// shutdown.
		if ((patientName != null) && patientName.equalsIgnoreCase("Stat Patient"))
		{
			try
			{
				this.modifyStatImageData(patientEntity.getId());
			}
			catch (OrmException e)
			{
				ormService.handleOrmException(e);
			}
			catch (ApplicationException e)
			{
				Application.getInstance().requestApplicationShutdown(e);
			}
			catch (IOException e)
			{
				ormService.handleOrmException(e);
			}
		}

		// The dialog is closed only after both entities have been saved; every earlier return
		// leaves it open for correction.
		editDialog.setVisible(false);
		editDialog.dispose();

		bug.logMessage(this, "Setting current owner to: " + ((currentOwnerForEditDialog != null) ? currentOwnerForEditDialog.getOwnerLastName() : "null"));
		bug.logMessage(this, "Setting current patient to: " + ((currentOwnerForEditDialog != null) ? currentPatientForEditDialog.getPatientLastName() : "null"));
		// Makes the saved owner and patient current, with no study selected.
		patientService.setCurrentOwnerPatientStudy(
				(currentOwnerForEditDialog != null) ? currentOwnerForEditDialog.getId() : null,
				(currentPatientForEditDialog != null) ? currentPatientForEditDialog.getId() : null,
				null);

	}

	/**
	 * Closes the dialog without saving anything.
	 */
	private void commandCancelButtonInEditDialog(PatientDentalEditPanel panel, JDialog editDialog) throws ApplicationException, OrmException
	{

		// Hands back a number reserved when the dialog opened, so a cancelled new-patient dialog
		// proposes the same ID next time: 42 drops back to 41.
		if (autoInc)
		{
			this.autoIncNumber--;
			autoInc = false;
		}
		editDialog.setVisible(false);
		editDialog.dispose();

	}

	// Method checks integrity of fields in Owner/pet edit dialog
	private String validateOwnerPatientEditDialog(PatientDentalEditPanel panel, boolean validate)
	{
		Color red = new Color(255, 0, 0);
		Boolean editError = false;

		// Labels are reset first, so marks from an earlier failed attempt are cleared before
		// fields are checked again.
		intialLabelSetting(panel);

		if (validate)
		{
			if (panel.patientFirstNameTextField.getText().trim().length() == 0)
			{
				panel.patientFirstNameLabel.setForeground(red);
				Font fnt = panel.patientFirstNameLabel.getFont();
				panel.patientFirstNameLabel.setFont(new Font(fnt.getFontName(), Font.BOLD + Font.ITALIC, fnt.getSize()));
				panel.patientFirstNameLabel.setText(myBundle.getString("Patient.Gui.First.Name") + " *");

				editError = true;
			}

			// A non-null result from phoneNumberCheck means the number is rejected; the day phone
			// is checked with true, the other phones with false.
			if (phoneNumberCheck(panel.ownerDayPhoneTextField.getText().trim(), true) != null)
			{
				panel.ownerDayPhoneLabel.setForeground(red);
				Font fnt = panel.ownerDayPhoneLabel.getFont();
				panel.ownerDayPhoneLabel.setFont(new Font(fnt.getFontName(), Font.ITALIC, fnt.getSize()));
				panel.ownerDayPhoneLabel.setText(myBundle.getString("Patient.Gui.Day.Phone") + " *");

				editError = true;
			}
			if (phoneNumberCheck(panel.ownerEveningPhoneTextField.getText().trim(), false) != null)
			{
				panel.ownerEveningPhoneLabel.setForeground(red);
				Font fnt = panel.ownerEveningPhoneLabel.getFont();
				panel.ownerEveningPhoneLabel.setFont(new Font(fnt.getFontName(), Font.ITALIC, fnt.getSize()));
				panel.ownerEveningPhoneLabel.setText(myBundle.getString("Patient.Gui.Evening.Phone") + " *");

				editError = true;
			}

			if (phoneNumberCheck(panel.ownerMobilePhoneTextField.getText().trim(), false) != null)
			{
				panel.ownerMobilePhoneLabel.setForeground(red);
				Font fnt = panel.ownerMobilePhoneLabel.getFont();
				panel.ownerMobilePhoneLabel.setFont(new Font(fnt.getFontName(), Font.ITALIC, fnt.getSize()));
				panel.ownerMobilePhoneLabel.setText(myBundle.getString("Patient.Gui.Mobile.Phone") + " *");

				editError = true;
			}
			// An empty email is accepted. A non-empty one only needs to contain "@".
			if ((panel.ownerEmailTextField.getText().trim().length() != 0) && (panel.ownerEmailTextField.getText().indexOf("@") == -1))
			{
				panel.ownerEmailLabel.setForeground(red);
				Font fnt = panel.ownerEmailLabel.getFont();
				panel.ownerEmailLabel.setFont(new Font(fnt.getFontName(), Font.ITALIC, fnt.getSize()));
				panel.ownerEmailLabel.setText(myBundle.getString("Patient.Gui.email") + " *");

				editError = true;
			}

			if (panel.patientIdTextField.getText().trim().length() == 0)
			{
				panel.patientIdLabel.setForeground(red);
				Font fnt = panel.patientIdLabel.getFont();
				panel.patientIdLabel.setFont(new Font(fnt.getFontName(), Font.ITALIC, fnt.getSize()));
				panel.patientIdLabel.setText("Patient Id: *");
				editError = true;
			}

			// A date chooser cleared by the user returns null. It has no label of its own to mark,
			// so the chooser itself is styled.
			if (panel.patientDOBDateChooser.getDate() == null)
			{
				panel.patientDOBDateChooser.setForeground(red);
				Font fnt = panel.patientDOBDateChooser.getFont();
				panel.patientDOBDateChooser.setFont(new Font(fnt.getFontName(), Font.ITALIC, fnt.getSize()));
				editError = true;
			}

			if (editError)
			{
				return myBundle.getString("Patient.Gui.Required.Fields.Empty");
			}
			else
			{
				return null;
			}

		}
		else
		{
			if (panel.patientIdTextField.getText().trim().length() == 0)
			{
				panel.patientIdLabel.setForeground(red);
				Font fnt = panel.patientIdLabel.getFont();
				panel.patientIdLabel.setFont(new Font(fnt.getFontName(), Font.ITALIC, fnt.getSize()));
				panel.patientIdLabel.setText("Patient Id: *");
				editError = true;
			}

			else if ((!prevId.equals(panel.patientIdTextField.getText().trim())) && editFlag)
			{
				// The uniqueness lookup runs only while editFlag is set and the ID differs from
				// prevId, so an unchanged ID is not reported as a clash with its own patient.
				// prevId must be non-null on this path.
				try
				{
					try
					{
						// The patient id must not be in use by another patient
						if (patientDAO.retrieveAllPatientsWithId(panel.patientIdTextField.getText().trim()).size() > 0)
						{

							panel.patientIdLabel.setForeground(red);
							Font fnt = panel.patientIdLabel.getFont();
							panel.patientIdLabel.setFont(new Font(fnt.getFontName(), Font.ITALIC, fnt.getSize()));
							panel.patientIdLabel.setText("Patient Id: *");
							editError = true;
						}
					}
					catch (OrmException e)
					{
						ormService.handleOrmException(e);
					}
				}
				catch (ApplicationException e)
				{
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
			if (panel.patientFirstNameTextField.getText().trim().length() == 0)
			{
				Font fnt = panel.patientFirstNameLabel.getFont();
				panel.patientFirstNameLabel.setFont(new Font(fnt.getFontName(), Font.BOLD + Font.ITALIC, fnt.getSize()));
				panel.patientFirstNameLabel.setText(myBundle.getString("Patient.Gui.First.Name") + " *");
				panel.patientFirstNameLabel.setForeground(red);
				editError = true;
			}

			if (editError)
			{
				return myBundle.getString("Patient.Gui.Complete.marked.fields");
			}

		}

		// A null result means the fields passed. Each branch returns a different bundle message
		// for failures.
		return null;
	}

	/**
	 * Resets each owner and patient label to black while keeping its font face and size, so any
	 * earlier colour or weight change is undone. Only first name and patient ID are bold and
	 * prefixed with "* ".
	 */
	private void intialLabelSetting(PatientDentalEditPanel panel) {

		Color STANDARD_TEXT_COLOR = new Color(0, 0, 0);
		Font LABEL_FONT;

		LABEL_FONT = panel.ownerDayPhoneLabel.getFont();
		panel.ownerDayPhoneLabel.setForeground(STANDARD_TEXT_COLOR);
		panel.ownerDayPhoneLabel.setFont(
			new Font(LABEL_FONT.getFontName(), Font.PLAIN, LABEL_FONT.getSize()));
                panel.ownerDayPhoneLabel.setText(myBundle.getString("Patient.Gui.Day.Phone"));

		LABEL_FONT = panel.ownerEveningPhoneLabel.getFont();
		panel.ownerEveningPhoneLabel.setForeground(STANDARD_TEXT_COLOR);
		panel.ownerEveningPhoneLabel.setFont(
			new Font(LABEL_FONT.getFontName(), Font.PLAIN, LABEL_FONT.getSize()));
                panel.ownerEveningPhoneLabel.setText(myBundle.getString("Patient.Gui.Evening.Phone"));

		LABEL_FONT = panel.ownerMobilePhoneLabel.getFont();
		panel.ownerMobilePhoneLabel.setForeground(STANDARD_TEXT_COLOR);
		panel.ownerMobilePhoneLabel.setFont(
			new Font(LABEL_FONT.getFontName(), Font.PLAIN, LABEL_FONT.getSize()));
                panel.ownerMobilePhoneLabel.setText(myBundle.getString("Patient.Gui.Mobile.Phone"));
		
		LABEL_FONT = panel.ownerEmailLabel.getFont();
		panel.ownerEmailLabel.setForeground(STANDARD_TEXT_COLOR);
		panel.ownerEmailLabel.setFont(
			new Font(LABEL_FONT.getFontName(), Font.PLAIN, LABEL_FONT.getSize()));
                panel.ownerEmailLabel.setText(myBundle.getString("Patient.Gui.email"));

		LABEL_FONT = panel.patientFirstNameLabel.getFont();
		panel.patientFirstNameLabel.setForeground(STANDARD_TEXT_COLOR);
		panel.patientFirstNameLabel.setFont(
			new Font(LABEL_FONT.getFontName(), Font.BOLD, LABEL_FONT.getSize()));
                panel.patientFirstNameLabel.setText("* " + myBundle.getString("Patient.Gui.First.Name"));

		LABEL_FONT = panel.patientLastNameLabel.getFont();
		panel.patientLastNameLabel.setForeground(STANDARD_TEXT_COLOR);
		panel.patientLastNameLabel.setFont(
			new Font(LABEL_FONT.getFontName(), Font.PLAIN, LABEL_FONT.getSize()));
                panel.patientLastNameLabel.setText(myBundle.getString("Patient.Gui.Last.Name"));

		LABEL_FONT = panel.patientIdLabel.getFont();
		panel.patientIdLabel.setForeground(STANDARD_TEXT_COLOR);
		panel.patientIdLabel.setFont(
			new Font(LABEL_FONT.getFontName(), Font.BOLD, LABEL_FONT.getSize()));                
                panel.patientIdLabel.setText("* " + myBundle.getString("Patient.Gui.ID"));
                panel.patientIdLabelMessage.setText(myBundle.getString("Patient.Gui.patient.ID.message"));

		LABEL_FONT = panel.patientSSNLabel.getFont();
		panel.patientSSNLabel.setForeground(STANDARD_TEXT_COLOR);
		panel.patientSSNLabel.setFont(
			new Font(LABEL_FONT.getFontName(), Font.PLAIN, LABEL_FONT.getSize()));
		panel.patientSSNLabel.setText(myBundle.getString("Patient.Gui.SSN.Label.Human"));
		
	}	

	/**
	 * Generates the dental patient info panel and wires up its buttons.
	 * @throws ApplicationException 
	 */
	private void generatePatientInfoPanelForDental() throws ApplicationException, OrmException {

		OwnerEntity currentOwner = null;
		PatientEntity currentPatient = null;
		StudyEntity currentStudy = null;

		currentOwner = patientService.getCurrentOwner();
		currentPatient = patientService.getCurrentPatient();
		currentStudy = patientService.getCurrentStudy();

		bug.logMessage(this, "generate patient info: owner = " + currentOwner
				+ ", patient = " + currentPatient);

		// A fresh panel is built on every call, so the listeners below are attached once per panel
		// and never stack up on the same buttons.
		ourPatientDentalInfoPanel = new PatientDentalInfoPanel();
        
		// These actions all need a current patient, so they are disabled when there is none.
		if (currentPatient == null) { // disable edit and delete for null patients
			ourPatientDentalInfoPanel.editPatientButton.setEnabled(false);
			ourPatientDentalInfoPanel.deletePatientButton.setEnabled(false);
			ourPatientDentalInfoPanel.mergeStudyButton.setEnabled(false);
		}
		// Transfer and delete act on the current study and are disabled when there is none.
		if (currentStudy == null) { // disable study transfer for "null" studies
			ourPatientDentalInfoPanel.transferStudyButton.setEnabled(false);
			ourPatientDentalInfoPanel.deleteStudyButton.setEnabled(false);
		}

		ourPatientDentalInfoPanel.editPatientButton.setToolTipText(myBundle.getString("Patient.Gui.Edit.Patient.Tooltip"));
		ourPatientDentalInfoPanel.deletePatientButton.setToolTipText(myBundle.getString("Patient.Gui.Delete.Patient.Tooltip"));
		ourPatientDentalInfoPanel.transferStudyButton.setToolTipText(myBundle.getString("Patient.Gui.Transfer.Study.Tooltip"));
		ourPatientDentalInfoPanel.deleteStudyButton.setToolTipText(myBundle.getString("Patient.Gui.Delete.Study.Tooltip"));
		ourPatientDentalInfoPanel.mergeStudyButton.setToolTipText(myBundle.getString("Patient.merge.study.tooltip"));
                
		ourPatientDentalInfoPanel.deletePatientButton.setText(myBundle.getString("Patient.Gui.Delete.Patient.Button"));
		ourPatientDentalInfoPanel.editPatientButton.setText(myBundle.getString("Patient.Gui.Edit.Patient.Button"));
		ourPatientDentalInfoPanel.transferStudyButton.setText(myBundle.getString("Patient.Gui.Transfer.Study.Button"));
		ourPatientDentalInfoPanel.deleteStudyButton.setText(myBundle.getString("Patient.Gui.Delete.Study.Button"));
		ourPatientDentalInfoPanel.mergeStudyButton.setText(myBundle.getString("Patient.merge.study.text"));

		if (currentPatient != null) {
			// The delete button toggles, so a patient already marked deleted is offered undelete
			// instead. The check sits inside the null test because isDeleted() needs a patient.
			if (currentPatient.isDeleted()) { // if already deleted, change delete
				// button to undelete
				ourPatientDentalInfoPanel.deletePatientButton.setText(myBundle.getString("Patient.Gui.Undelete.Patient.Button"));
			}
		}

		// This call reads ourPatientDentalInfoPanel, so the new panel must be assigned first.
		generatePatientOwnerSideOfPatientDisplay(currentPatient, currentOwner);

		ourPatientDentalInfoPanel.editPatientButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					// The nested try sends OrmException to the ORM service's handler. Any
					// ApplicationException, whether from the command itself or raised while that
					// handler runs, is caught by the outer block and requests an application
					// shutdown. The other four buttons follow the same pattern.
					try {
					try {
						// This must be set before the command runs, so that the command treats
						// this as an edit of the current record rather than the creation of a new
						// one.
						editFlag = true;
						commandEditPatientButton();
					} catch (OrmException oe) {
						ormService.handleOrmException(oe);
					}
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e);
					}
				}
			});

		ourPatientDentalInfoPanel.deletePatientButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					try {
					try {
						commandDeletePatientButton();
					} catch (OrmException oe) {
						ormService.handleOrmException(oe);
					}
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e);
					}
				}
			});

		ourPatientDentalInfoPanel.transferStudyButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					try {
					try {
						commandTransferStudy();
					} catch (OrmException oe) {
						ormService.handleOrmException(oe);
					}
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e);
					}
				}
			});

		ourPatientDentalInfoPanel.deleteStudyButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						try {
						try {
							commandDeleteStudy();
						} catch (OrmException oe) {
							ormService.handleOrmException(oe);
						}
						} catch (ApplicationException e) {
							Application.getInstance().requestApplicationShutdown(e);
						}
					}
				});

		ourPatientDentalInfoPanel.mergeStudyButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						try {
						try {
							commandMergeStudy();
						} catch (OrmException oe) {
							ormService.handleOrmException(oe);
						}
						} catch (ApplicationException e) {
							Application.getInstance().requestApplicationShutdown(e);
						}
					}
				});
		
	}

	/**
	 * Fills the right side text pane with patient and owner details.
	 * @param patient
	 * @param owner
	 * @throws ApplicationException 
	 */
	private void generatePatientOwnerSideOfPatientDisplay(PatientEntity patient,
												  OwnerEntity owner) throws ApplicationException, OrmException {
       
		JTextPane rightSideFieldTextPane = ourPatientDentalInfoPanel.rightSideFieldTextPane;
		String newline = "\n";
		String doubleNewline = "\n\n";
                String noneText = myBundle.getString("Patient.Gui.None");

		StyledDocument doc = rightSideFieldTextPane.getStyledDocument();
		// The styles must be registered before any append, since the appends look them up by name:
		// "message", "regular", "title", "bold" and "italic".
		TextUtilities.addStylesToDocument(doc);

		// With no patient, only the prompt is shown and the owner argument is ignored. This return
		// also skips the final caret reset.
		if (patient == null) {
			TextUtilities.appendString(rightSideFieldTextPane, doc, newline
										   + newline + newline + myBundle.getString("Patient.Gui.Please.Select.a.Patient1") + newline
										   + myBundle.getString("Patient.Gui.Please.Select.a.Patient2"),
									   "message");
			return;
		} else {
			TextUtilities.appendString(rightSideFieldTextPane, doc, newline, "regular");
		}

		String patientName = TextUtilities.concatinateNamesFML(
			patient.getPatientFirstName(), patient.getPatientMiddleName(), patient.getPatientLastName());
		
		// Makes the title style the paragraph style for the patient name line.
		rightSideFieldTextPane.setLogicalStyle(doc.getStyle("title"));
		TextUtilities.appendString(rightSideFieldTextPane, doc, patientName + doubleNewline,
								   "title");

		if (patient.isDeleted()) {
			TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Marked.As.Deleted")
                                                                + doubleNewline,
									   "message");
		}
		if (patient.isFlagged()) {
			TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Marked.as.Flagged")
                                                                + doubleNewline,
									   "message");
		}

		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.ID"), "bold");
		// Two line breaks separate the ID from the study summary that follows.
		TextUtilities.appendString(rightSideFieldTextPane, doc, patient.getPatientId() + doubleNewline, "regular");

		// Add information about studies...
		List<StudyListDTO> allStudies = studyDAO.retrieveStudiesForPatient(patient.getId());

		// Each displayed study is loaded again by id so its update timestamp can be read. At most
		// two extra lookups are made, and the dates shown are update times.
		if (allStudies.size() > 0) { // the first two entries are shown as last and 2nd to last study
			StudyEntity lastStudy = studyDAO.retriveStudy(allStudies.get(0).getId());
			// Uses the default locale, with a full date and a short time.
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
			String lastStudyDate = df.format(new Date(lastStudy.getUpdateTimestamp()));

			TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Number.of.Studies"), "bold");
			TextUtilities.appendString(rightSideFieldTextPane, doc, allStudies.size() + newline, "regular");
			TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Last.Study"), "bold");
			TextUtilities.appendString(rightSideFieldTextPane, doc, lastStudyDate + newline, "regular");
			if (allStudies.size() > 1) { // there is a second to last study
				StudyEntity secondToLastStudy =
					studyDAO.retriveStudy(allStudies.get(1).getId());
				String secondToLastStudyDate =
					df.format(new Date(secondToLastStudy.getUpdateTimestamp()));
				TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.2nd.to.Last.Study"), "bold");
				TextUtilities.appendString(rightSideFieldTextPane, doc, secondToLastStudyDate + newline, "regular");
			}
			TextUtilities.appendString(rightSideFieldTextPane, doc, newline, "regular");
		} else {
			TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.No.Studies") +
									   doubleNewline, "italic");
		}

		// The format checks are independent. If both are true, both labels are printed. If neither
		// is true, the provider name appears with no label.
		if (formatService.isVetFormat()) {
			TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Provider"), "bold");
		}
		
    	if (formatService.isDentalFormat()) {
			TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Dentist"), "bold");
		}
    	// The patient must have a provider, because getProvider() is dereferenced here without a
    	// null check.
    	String providerName = TextUtilities.concatinateNamesLFM(
					patient.getProvider().getProviderFirstName(),
					patient.getProvider().getProviderMiddleName(),
					patient.getProvider().getProviderLastName());
        TextUtilities.appendString(rightSideFieldTextPane, doc, providerName + doubleNewline, "regular");

		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Gender"), "bold");
		TextUtilities.appendString(rightSideFieldTextPane, doc,
								   TextUtilities.convertNullToEmptyString(
                            patient.getPatientGender()) + newline, "regular");

		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.SSN.Label.Human"), "bold");
		TextUtilities.appendString(rightSideFieldTextPane, doc,
								   TextUtilities.convertNullToEmptyString(
                            patient.getPatientSSN()) + newline, "regular");

		// The placeholder "---" is shown when no date of birth is stored. The stored value is
		// passed to Date as epoch milliseconds.
		String DOBString = "---";
		if (patient.getPatientDOB() != null) {
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			DOBString = df.format(new Date(patient.getPatientDOB()));
		}
		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.DOB"), "bold");
		TextUtilities.appendString(rightSideFieldTextPane, doc, DOBString + doubleNewline, "regular");

		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Referring.Physician"), "bold");
		TextUtilities.appendString(rightSideFieldTextPane, doc,
								   TextUtilities.convertNullToEmptyString(
                           patient.getPatientReferringPhysicianName()) + doubleNewline, "regular");
		
		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Comments") + newline, "bold");

		TextUtilities.appendString(rightSideFieldTextPane, doc,
								   TextUtilities.convertNullToEmptyString(
                            patient.getPatientComments()) + newline, "regular");

		// Without an owner, the address and contact block is replaced by a message. This return
		// also skips the final scroll back to the top, so the caret stays where the last append
		// left it.
		if (owner == null) {
			TextUtilities.appendString(rightSideFieldTextPane, doc, newline + newline + newline +
									   myBundle.getString("Patient.Gui.No.Current.Owner.message.Vet"),
									   "message");
			return;
		} else {
			TextUtilities.appendString(rightSideFieldTextPane, doc, newline, "regular");
		}

		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Address") + newline, "bold");
		TextUtilities.appendString(rightSideFieldTextPane, doc,
								   TextUtilities.concatinateAddress(
										   owner.getOwnerAddress1(),
										   owner.getOwnerAddress2(),
										   owner.getOwnerCity(),
										   owner.getOwnerStateProvince(),
										   owner.getOwnerZipPostalCode(),
										   owner.getOwnerCountry()) + doubleNewline, "regular");

		String ownerDayPhone = owner.getOwnerDayPhone();
		String ownerEveningPhone = owner.getOwnerEveningPhone();
		String ownerMobilePhone = owner.getOwnerMobilePhone();

		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Phone.Daytime"), "bold");
		// Only null is replaced by the localized "none" text. An empty string is shown as blank.
		String dayPhoneText = ownerDayPhone != null ? ownerDayPhone : noneText;
		TextUtilities.appendString(rightSideFieldTextPane, doc, dayPhoneText + newline, "regular");

		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Phone.evening"), "bold");
		String eveningPhoneText = ownerEveningPhone != null ? ownerEveningPhone :
			noneText;
		TextUtilities.appendString(rightSideFieldTextPane, doc, eveningPhoneText + newline,
								   "regular");

		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Phone.Mobile"), "bold");
		String mobilePhoneText = ownerMobilePhone != null ? ownerMobilePhone :	noneText;
		TextUtilities.appendString(rightSideFieldTextPane, doc,
								   mobilePhoneText + doubleNewline, "regular");

		String ownerEmail = owner.getOwnerEmail();
		String insuranceText = owner.getOwnerInsurance();

		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.email"),
								   "bold");
		String emailText = (ownerEmail != null ? ownerEmail : noneText) + newline;
		TextUtilities.appendString(rightSideFieldTextPane, doc, emailText , "regular");

		TextUtilities.appendString(rightSideFieldTextPane, doc,
								   myBundle.getString("Patient.Gui.Insurance"), "bold");
		// insuranceText is reused to hold the display line, including its newline.
		insuranceText = (insuranceText != null ? insuranceText : noneText) + newline;
		TextUtilities.appendString(rightSideFieldTextPane, doc, insuranceText, "regular");

		// scroll back to the top of the text
		rightSideFieldTextPane.setCaretPosition(0);
	}

	/**
	 * Each login runs the first-time check.
	 */
	public void userLoginEvent(String username) throws ApplicationException {
		firstTimeEventCheck();
	}

	/**
	 * Saves the properties on every logout request and never vetoes the logout.
	 */
	public boolean okayToLogout(String username) throws ApplicationException {
		setProperties();
		return true;
	}

	public void userLogoutEvent(String username) throws ApplicationException {
	}

	private void refreshSearchResults() throws ApplicationException, OrmException {
		// Recognised values are "all", "month" and "recent". Null or any other value takes the
		// same path as "recent", which is the today-and-yesterday search.
		if (defaultSearchString != null && defaultSearchString.equals(ALL_PATIENT_SEARCH)) {
			commandAllPatientsQuickSearch();
		} else if (MONTH_PATIENT_SEARCH.equals(defaultSearchString)) {
			commandLastMonthQuickSearch();
		} else if (RECENT_PATIENT_SEARCH.equals(defaultSearchString)) {
			commandTodayYesterdayQuickSearch();
		} else {
			// default to today & yesterday
			commandTodayYesterdayQuickSearch();
		}
	}
	
	/**
	 * Tree-table row whose columns are plain strings added in order through addColumn. The kind
	 * flags are separate booleans, and nothing here stops more than one of them from being set.
	 */
	class MyNode extends DefaultMutableTreeTableNode {

		private List<String> values = new ArrayList<String>();

		private boolean studyPlaceholder;
 
		private boolean patient;
 
		private boolean study;
    	
		private boolean series;
    	
		/**
		 * Null until setSeriesID is called.
		 */
		private Long seriesID;
		
		/**
		 * Equals the number of addColumn calls made on this node.
		 */
		public int getColumnCount() {
			return values.size();
		}

		/**
		 * An index at or beyond getColumnCount() throws IndexOutOfBoundsException.
		 */
		public Object getValueAt(int column) {
			return values.get(column);
		}

		/**
		 * No cell is ever editable, so the table does not route user edits to setValueAt.
		 */
		public boolean isEditable(int columnIndex) {
			return false;
		}

		/**
		 * Only replaces an existing column, never appends one. A value that is not a String fails
		 * with ClassCastException.
		 */
		public void setValueAt(Object object, int column) {
			String newValue = (String) object;
			values.set(column, newValue);
		}

		public void addColumn(String value) {
			values.add(value);
		}

		public boolean isStudyPlaceholder() {
			return studyPlaceholder;
		}

		public void setStudyPlaceholder(boolean studyPlaceholder) {
			this.studyPlaceholder = studyPlaceholder;
		}

		public boolean isPatient() {
			return patient;
		}

		public void setPatient(boolean patient) {
			this.patient = patient;
		}

		public boolean isStudy() {
			return study;
		}
		
		public void setStudy(boolean study) {
			this.study = study;
		}

		public boolean isSeries() {
			return series;
		}

		public void setSeries(boolean series) {
			this.series = series;
		}

		public void setSeriesID(Long seriesID) {
			this.seriesID = seriesID;
		}

		public Long getSeriesID() {
			return seriesID;
		}

	}

}
