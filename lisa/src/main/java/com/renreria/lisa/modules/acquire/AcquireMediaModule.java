/*
 * Runs the acquisition view. initialize looks up its collaborating services by module name, and
 * the Swing panel is built once, on first request, with a layout schematic, filmstrip, main image
 * and device controls. A capture starts from the grab buttons or the TWAIN restart timer, goes
 * through startCaptureForCurrentPlaceholder to the driver, and comes back through
 * deviceCaptureComplete into processCapturedImages. That path files each item under a layout and
 * placeholder, applies suggested treatments and overlays, stores it in a study and series, and
 * starts an automatic DICOM send. The flags captureModeActive, autoModeActive and
 * processingImageData, the current layout and placeholder, the shared currentAcquiredMedia list
 * and the static counters of a user-defined capture order tie these paths together. Driver
 * callbacks hand their UI work to the Swing event thread with invokeLater, and initialize must run
 * before the panel is requested.
 */
package com.renreria.lisa.modules.acquire;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.metadata.MetaDataTransferService;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dfs.DistributedFileSystemService;
import com.renreria.lisa.modules.drivers.DeviceDriverListener;
import com.renreria.lisa.modules.drivers.DriverService;
import com.renreria.lisa.modules.drivers.xray.XRayExposureService;
import com.renreria.lisa.modules.facility.FacilityService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.iconhelpers.IconHelperService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown;
import com.renreria.lisa.modules.gui.parameter.GuiParameterRadio;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterString;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preview.PreviewService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageDisplayPanel;
import com.renreria.lisa.modules.image.comment.ImageCommentService;
import com.renreria.lisa.modules.image.doubleclick.DoubleClickService;
import com.renreria.lisa.modules.image.filmstrip.Filmstrip;
import com.renreria.lisa.modules.image.filmstrip.FilmstripService;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.metadata.MetaDataTemplateService;
import com.renreria.lisa.modules.image.metatreatment.MetaTreatmentService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullGuiService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.image.pushpull.dicomsend.DicomSendService;
import com.renreria.lisa.modules.image.pushpull.gui.PushPullGuiModule;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.layout.Layout;
import com.renreria.lisa.modules.layout.LayoutService;
import com.renreria.lisa.modules.layout.Placeholder;
import com.renreria.lisa.modules.layout.SchematicDisplayComponent;
import com.renreria.lisa.modules.layout.SchematicEventListener;
import com.renreria.lisa.modules.license.LicenseModule;
import com.renreria.lisa.modules.license.StringEncrypter;
import com.renreria.lisa.modules.list.KeyValueListItem;
import com.renreria.lisa.modules.list.ListService;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.p2pserver.P2PService;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.modules.sound.SoundPlayerService;
import com.renreria.lisa.modules.user.UserService;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import com.renreria.lisa.modules.drivers.DeviceDriver;
import com.renreria.lisa.modules.drivers.DeviceHardwareHandle;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.image.TreatmentStack;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import com.renreria.lisa.modules.gui.preview.PreviewWindow;
import com.renreria.lisa.modules.layout.LayoutPlaceholderDO;
import com.renreria.lisa.modules.layout.gui.LayoutInfo;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import com.renreria.lisa.core.ApplicationDefaultExceptionHandler;
import com.renreria.lisa.modules.data.series.SingleImageSeriesEntity;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.metadata.MetaDataAnnotation;
import com.renreria.lisa.modules.image.metadata.MetaDataStack;
import com.renreria.lisa.modules.image.metadata.MetaDataTemplate;
import com.renreria.lisa.modules.image.metatreatment.MetaTreatment;
import com.renreria.lisa.modules.image.pushpull.dicomsend.DicomSend;
import com.renreria.lisa.modules.image.pushpull.dicomsend.DicomSendImpl;
import com.renreria.lisa.utils.TextUtilities;
import java.util.Iterator;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.invoker.Command;
import java.text.DateFormat;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;
import com.renreria.lisa.modules.file.FileVolume;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * One instance acts as media source, device driver listener, schematic listener, filmstrip click
 * listener, preference contributor and patient listener at once. The driver, preference, patient
 * and properties registrations happen in initialize, while the schematic and filmstrip hooks are
 * attached when the panel is built.
 */
public class AcquireMediaModule
extends Module
implements View, DeviceDriverListener, SchematicEventListener, MediaSource, ThumbnailClickedListener, PreferenceListener, PatientListener, PropertiesListener, AcquireMediaService
{ 

	   /**
	    * Holds the capture order the user builds by clicking schematic locations. Slot 0 is never
	    * used, slots 1 to placeholderCounter hold entries in click order, and a live slot i of a
	    * always stores i. Because locationClicked refuses a new entry once the counter would reach
	    * the length of p, at most 19 placeholders can be ordered.
	    */
	   public class LocationSchematics {
		    /**
		     * Only indices below the length of p are ever written, since the counter that indexes
		     * both arrays is capped by the placeholder array.
		     */
		    int[] a = new int[50];
		    Placeholder[] p = new Placeholder[20];
	    	
	    }
	
	// some constants
	private static final long DEFAULT_PIXEL_LIMIT = 45000000;
	private static final boolean WARN_ABOUT_NO_CURRENT_PATIENT = false;
	/**
	 * The small thumbnail is rendered before a media item is encoded and again when a rotated or
	 * mirrored item is saved. The large one is rendered after the series update, so both icons
	 * exist once a capture has been stored.
	 */
	private static final Dimension THUMBNAIL_SIZE = new Dimension(96, 96);
	private static final Dimension LARGE_THUMBNAIL_SIZE = new Dimension(256,256);
	/**
	 * Two hours in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000. verifyStudy offers to append to a
	 * study whose update timestamp is younger than this, and outside PM mode it starts a new study
	 * for anything older.
	 */
	private static final long STUDY_DELTA_TIME = 2 * 60 * 60 * 1000;  //hours * minutes * seconds * milliseconds
	/**
	 * Five seconds, or 5,000 ms. In PM mode verifyStudy reuses a study updated within this window
	 * without asking the user.
	 */
	private static final long STUDY_IS_NEW_TIME  = 5 * 1000;
	/**
	 * Fallback sizes in bytes for checkSpaceRequirement: 26,214,400 for a single capture and
	 * 786,432,000 for a sequence.
	 */
	private static final double DEF_SINGLE_FILE_SIZE = 25 * 1024 * 1024;
	private static final double DEF_SEQ_FILE_SIZE = 750 * 1024 * 1024;
	
    /**
     * Keys stored through propertiesService under this module. Several callers write the literal
     * text instead: signal light visibility, last used layout, preview window key, default capture
     * mode and TWAIN restart. A renamed constant therefore has to be renamed at those call sites
     * too, or stored values stop being read back.
     */
    private static final String PREVIEW_WINDOW_KEY = "preview.windowkey";
    private static final String ENABLE_SOUNDS_KEY ="enable.sounds";
	private static final String TWAIN_SETTING ="restart.twain.devices";
    private static final String SIGNAL_LIGHT_VISIBILITY = "signallight.visibility";
    private static final String LAST_USED_LAYOUT_GEN_KEY = "layoutgen.lastused";
    private static final String DEFAULT_CAPTURE_MODE = "default.capture.mode";
    private static final String TOOTH_NUMBERING = "tooth.numbering.system";
    private static final String SINGLE_FILE_SIZE = "single.file.size";
    private static final String SEQ_FILE_SIZE = "seq.file.size";
    /**
     * Initial width in pixels of the signal light window; setupSignalLight derives the window
     * height from it.
     */
    private static final int INITIAL_SIGNAL_LIGHT_WIDTH = 200;   
    
    private static final Color  HEADER_COLOR = Color.LIGHT_GRAY;
    private static final Color IMAGE_BACKGROUND_COLOR = Color.BLACK;
    /**
     * Preferred and minimum height of the filmstrip panel; the preferred width given with it is
     * also 130.
     */
    private static final int FILM_STRIP_HEIGHT = 130;  // height of filmstrip
    /**
     * The side panel gets 400 x 400 as preferred and minimum size, and the schematic inside it a
     * fixed 380 x 280.
     */
    private static final int  WIDTH_FOR_SIDE_PANEL = 400;
    private static final int HEIGHT_FOR_SCHEMATIC = 280;
    
    /**
     * The capacity property for a DFS volume is named base + volume index + suffix, so the first
     * volume's key is dfs.vol0.cap. Without that property checkSpaceRequirement counts 95% of a
     * volume's free space, and a stored value of 0 leaves the volume out.
     */
    private static final String VOLUME_INFO_BASE_KEY ="dfs.vol";
    private static final String VOLUME_CAPACITY_KEY =".cap";
	private static final double DEFAULT_MAX_CAPACITY_VALUE = .95;
    
	private static final String SINGLE_MODE="single";
	private static final String SEQUENCE_MODE="sequence";
    //Tooth Numbering
    private static final String US_NUMBERING="US";
    private static final String FDI_NUMBERING = "FDI";
    
    //Automatic Overlay Strings
	private boolean automaticOverlays;
	/**
	 * getProperties fills both fields from cluster properties before each captured image gets its
	 * overlays. Overlays are on unless the property reads exactly false, and the template name
	 * falls back to General Info when it is empty or missing.
	 */
	private String overlayTemplate;
	private static final String OVERLAY_TEMPLATE ="automatic.overlay.template";
	private static final String AUTO_OVERLAYS = "use.auto.overlays";
	
	//Pedio Age
	private static final String PEDIO_AGE = "pedio.age";
	/**
	 * Space-separated numbers that updateTemplateList adds up into an age limit in years for
	 * choosing the pediatric layout. getProperties loads it with a default of 12, and the
	 * preference dialog edits it. It must be loaded before a dental patient with a birth date
	 * triggers that choice.
	 */
	private String pedioAge;
    
    
    //Sound String Types
    private String soundTypes;
    
    //ROTATE AND MIRROR COMMANDS
    
	private static final String ROTATE_CW_90 = "rotate.cw.90";
	private static final String ROTATE_CCW_90 = "rotate.ccw.90";
    private static final String MIRROR = "mirror";
    
	//service references
	private DebuggerService bug;
	private DriverService driverService;
	private GuiService guiService;
	private IconGeneratorService iconService;
	private LayoutService layoutService;
	private MediaPushPullService pushPullService;
	private MediaPushPullGuiService pushPullGuiService;
	private FilmstripService filmstripService;
	private PropertiesService propertiesService;
	private DoubleClickService doubleClickService;
	private PreviewService previewService;
	private PreferenceService preferenceService;
	private GuiParameterService guiParameterService;
	private MetaTreatmentService metaTreatmentService ;
	private MetaDataTemplateService metaDataTemplateService;
	private SoundPlayerService soundPlayerService;
	private PatientService patientService;
	private OrmService ormService;
	private StudyDAO studyDAO;
	private SeriesDAO seriesDAO;
	private ListService listService;
	private FacilityService facilityService;
	private IconHelperService iconHelperService;
	/**
	 * Looked up under the same module name as iconService, so both fields refer to the same
	 * module.
	 */
	private IconGeneratorService iconGeneratorService;
	private MetaDataTransferService metaDataTransferService;
	private InvokerService invokerService;
	private ModeService modeService;
	private I18NService i18n;
	/**
	 * Holds the user-visible strings of this view. It is resolved in initialize, right after the
	 * default bundle is registered under the same base name.
	 */
	private ResourceBundle myBundle = null;
	private LicenseModule licenseModule;
    private ImageCommentService imageCommentService;
    private DistributedFileSystemService dfsService;
    private DicomSendService dicomSendService;
    private XRayExposureService xrayExposureService;
    private FormatService formatService;
    private P2PService p2pService;
    private FacilityDAO facilityDAO;
    private UserService userService;
    private TreatmentService treatmentService; 
    
    
    /**
     * Created in the constructor and used only by isThirtyTrialMode, both to encrypt the stored
     * start date and to decrypt it again.
     */
    StringEncrypter stringEncrypter; 

	// Various GUI objects
    private AcquireGuiPanel ourViewPanel = null;
    /**
     * Mirrors whether the side panel is showing. The hide/show button flips it, and building the
     * view reads it to pick the arrow text and the initial visibility.
     */
    private boolean defaultSidePanelVisibility = true;
    
    /**
     * Recreated each time the view is built. locationClicked and the auto-capture path index into
     * it, so both need the view to exist first.
     */
    LocationSchematics locationSchematics = null;
	private SchematicDisplayComponent schematicDisplayComponent = null;
	/**
	 * Species the template list was last synchronised to. updateTemplateList compares it with the
	 * patient's species to decide whether to keep a layout that has no species of its own.
	 */
	private String oldSpeciesKey = "NON-DCM-Other";
	/**
	 * Name of the placeholder last made current. updateTemplateList passes it back so a rebuilt
	 * list reselects the same placeholder, and a patient change clears it.
	 */
	private String lastUsedPlaceholder = null;
	/**
	 * Last non-null message given to updateStatusText; it keeps being appended to the status text
	 * until a later message replaces it.
	 */
	private String currentStatusMessage = null;

	// Signal Light (semaphore)
	private JFrame signalLight = null;
	private SignalLightComponent signalLightComponent = null;
    /**
     * Whether the signal light window should show. It is read from the stored property in
     * initialize and written back by the toggle button.
     */
    private boolean signalLightVisible = true;
    /**
     * Current traffic-light state. The status setters assign it before calling
     * updateToolbarButtons and updateStatusText, which both read it.
     */
    private SignalLightComponent.State currentStatusState = SignalLightComponent.State.NOTREADY;

	// Variables for symbolic placeholder naming
	public static int placeholderCounter = 0;
	/**
	 * Set whenever a click adds an entry beyond the first. Clicking that same placeholder again
	 * right away removes the entry instead of adding a duplicate.
	 */
	private static Placeholder locationClickedPrev = null;

    // Lists, for passed in media
	private List<MediaSourceWrapper> currentAcquiredMedia = null;
	/**
	 * Scratch list that holds only the newest wrapper before each automatic DICOM send. It is
	 * cleared and refilled for every image, and the send thread gets a copy.
	 */
	private List<MediaSourceWrapper> myMedia= new ArrayList<MediaSourceWrapper>();

	//Preview Window Info
	private ImageDisplayPanel imageDisplayPanel = null;
    /**
     * Key of the preview window that mirrors the main image, or null for none. An empty stored
     * value is read back as null, and commitPreferenceDialog writes an empty value for null.
     */
    private String previewWindowKey = null;
    private String LastPreviewKey=null;
    
	// Filmstrip instances
	public Filmstrip ourFilmStrip = null;
	
	// Various objects that we need to keep track of
	private String currentLayoutGeneratorName = null;
	private Layout currentLayout = null;
	/**
	 * Placeholder the next capture is filed under. It is set only through setCurrentPlaceholder,
	 * which also updates the region label, the schematic highlight and the projection values.
	 */
	private Placeholder currentPlaceholder = null;

	/**
	 * autoModeActive means the next placeholder is armed after each capture. captureModeActive
	 * means a capture session is running; processCapturedImages discards a result that arrives
	 * after it was cleared. processingImageData blocks hiding the view in okayToHide.
	 */
	private boolean autoModeActive = false;
	private boolean captureModeActive = false;
	private boolean processingImageData = false;
	private boolean setMainPanel=false;
	/**
	 * Counts completed captures; the Stop button resets it to 0.
	 */
	private int imagesCaptured = 0;

	// Work variables for diagnostic autocapture
	private Placeholder clippingPlaceholder = null;
    private Layout clippingLayout = null;
    private String clippingToothNumbers = null;
    private String sizeCheck=null;
    /**
     * True once auto mode has moved to the first entry of the user-defined order, so later
     * captures in the same run do not jump back to it. refreshDynamicOrderSetter clears it.
     */
    private boolean entryCheck=false;

    // Semiautonumbering and location working value
    private static int placeholderRealtimeCounter = 0;
	/**
	 * Order count stored as text by setCurrentPlaceholder. When it equals the current count plus
	 * one, the last entry has just been removed, and the highlight is drawn without order marks.
	 */
	private static String prevAcquireOrder = "";
	/**
	 * Preference widgets are recreated each time the preference dialog opens and are read back in
	 * commitPreferenceDialog. speciesDropDowns must keep the order in which the dialog added them.
	 */
	private  GuiParameterDropDown previewWindowGuiDropDown;
	private List<GuiParameterDropDown> speciesDropDowns = new ArrayList<GuiParameterDropDown>();
	private List<KeyValueListItem> speciesList;
	private GuiParameterBoolean useSounds = null;
	private GuiParameterDropDown soundType = null;
	private GuiParameterBoolean twainRestartGui;
	boolean twainRestart = false;
	/** The pending "Restart TWAIN devices" timer, cancelled by Stop. */
	private Timer twainRestartTimer = null;
	
	/**
	 * Sound enabled flag. It is seeded from the sound player in initialize and changed through an
	 * undoable preference command.
	 */
	boolean soundsSetting;
	private GuiParameterRadio defaultCaptureRadio;
	private GuiParameterRadio toothNumberingRadio;
	/**
	 * captureMode is set by initiateCaptureMode from the stored property. commitPreferenceDialog
	 * writes it back only when the tooth-numbering or pediatric-age widgets have set prefChanged,
	 * and then clears the flag.
	 */
	private boolean prefChanged = false;
	private String captureMode = null;
	private GuiParameterString pedioDefaultAge;
	/**
	 * US or FDI. getToothNumber returns the first column only for exactly US and the second column
	 * for anything else. getProperties and the preference dialog read it from a cluster property,
	 * and getProperties falls back to US.
	 */
	private String toothNumbering = null;
    /**
     * Maintained by patientChangeEvent. A null patient id blocks capture. A null study id makes
     * processNewImages create a study before it stores the first image.
     */
    private Long currentPatientId = null;
    private Long currentStudyId = null;
    
    
	/**
	 * Counts calls to checkForMediaToFreeUp; it is used only in their log lines.
	 */
	private static int counter = 0;
	

	/**
	 * Created on the first add. Every access is guarded by this object's monitor, and the fire
	 * methods iterate over a copy.
	 */
	private transient ArrayList <AcquireMediaListener> acquireMediaListenerList;

    /**
     * Creates the string encrypter that isThirtyTrialMode uses; encrypting and decrypting both go
     * through this one instance.
     */
    public AcquireMediaModule() {
    	stringEncrypter = new StringEncrypter("CHANGE_ME_PASSPHRASE");
	}


	/**
	 * Names of the modules that initialize looks up; each name passed to getModule there appears
	 * in this list.
	 */
	public List<String> moduleDependencies() {
		return Arrays.asList(new String[] {
                                "debugger",
								"drivers",
								"gui",
								"icon",
								"layout",
								"imagepushpull",
								"imagepushpullgui",
								"filmstrip",
								"properties",
								"doubleclick",
								"preview",
								"preferences",
								"parameters",
								"metatreatment",
								"soundplayer",
								"user",
								"patient",
								"orm",
								"studydao",
								"seriesdao",
								"facilitydao",
								"list",
								"facility",
								"iconhelper",
								"icon",
								"metadatatransfer",
								"invoker",
								"mode",
								"i18n",
								"license2",
								"imagecomment",
								"metadatatemplate",
								"dfs",
								"dicomsend",
								"exposure",
                                "format",
                                "treatment",
                                "p2p"
								});
	}

	/**
	 * The order matters. All service fields and the text bundle are set first, and the properties
	 * listener is registered even in viewer-only mode. Viewer-only mode then returns before the
	 * media list, view, driver listener, media source, preference and patient registrations, so
	 * none of those paths run there.
	 */
	public void initialize(Properties props) throws ApplicationException
	{
		final ModuleManager mm = Application.getUtilities().getModuleManager();

		// Initialize service references
		bug = (DebuggerService) mm.getModule("debugger");
		driverService = (DriverService) mm.getModule("drivers");
		guiService = (GuiService) mm.getModule("gui");
		iconService = (IconGeneratorService) mm.getModule("icon");
		layoutService = (LayoutService) mm.getModule("layout");
		pushPullService = (MediaPushPullService) mm.getModule("imagepushpull");
		filmstripService = (FilmstripService) mm.getModule("filmstrip");
        propertiesService = (PropertiesService)mm.getModule("properties");
        pushPullGuiService = (PushPullGuiModule) mm.getModule("imagepushpullgui");
        doubleClickService = (DoubleClickService) mm.getModule("doubleclick");
        previewService = (PreviewService) mm.getModule("preview");
        preferenceService = (PreferenceService) mm.getModule("preferences");
        guiParameterService = (GuiParameterService) mm.getModule("parameters");
        metaTreatmentService = (MetaTreatmentService) mm.getModule("metatreatment");
        soundPlayerService = (SoundPlayerService) mm.getModule("soundplayer");
        patientService = (PatientService) mm.getModule("patient");
        ormService = (OrmService) mm.getModule("orm");
        studyDAO = (StudyDAO)mm.getModule("studydao");
        seriesDAO = (SeriesDAO)mm.getModule("seriesdao");
        facilityDAO = (FacilityDAO)mm.getModule("facilitydao");
        listService = (ListService)mm.getModule("list");
        facilityService = (FacilityService)mm.getModule("facility");
        iconHelperService = (IconHelperService) mm.getModule("iconhelper");
        iconGeneratorService = (IconGeneratorService) mm.getModule("icon");
        metaDataTransferService = (MetaDataTransferService) mm.getModule("metadatatransfer");
        invokerService = (InvokerService)mm.getModule("invoker");
        modeService = (ModeService)mm.getModule("mode");
        i18n = (I18NService)mm.getModule("i18n");
        licenseModule = (LicenseModule) mm.getModule("license2");
        imageCommentService = (ImageCommentService)mm.getModule("imagecomment");
        metaDataTemplateService =(MetaDataTemplateService)mm.getModule("metadatatemplate");
        dfsService = (DistributedFileSystemService)mm.getModule("dfs");
        dicomSendService = (DicomSendService)mm.getModule("dicomsend");
        xrayExposureService = (XRayExposureService)mm.getModule("exposure");
        formatService = (FormatService) mm.getModule("format");
        p2pService =(P2PService)mm.getModule("p2p");
        userService = (UserService)mm.getModule("user");
        treatmentService = (TreatmentService)mm.getModule("treatment");
        
        // The default bundle is registered first, so that getBundle below resolves the same base
        // name.
        i18n.registerDefaultRB(this, "com.renreria.lisa.modules.acquire.AcquireMediaModuleText");
        myBundle = i18n.getBundle("com.renreria.lisa.modules.acquire.AcquireMediaModuleText");
        
        


        propertiesService.addPropertiesListener(this);

        if(modeService.isViewerOnlyMode())
        	return;
        
        // This list object is later shared with the filmstrip, and through the MediaSource methods
        // with the push-pull service, as this module's media.
        currentAcquiredMedia = patientService.getStudyMedia();

        // Register this module as a View
		guiService.getMainViewManager().addView(this);
		
		//  Register to receive notifications when drivers are added/removed
		driverService.registerDeviceDriverListener(this);
		
		// Publishes this module as the media source named Acquire; the MediaSource methods below
		// answer from currentAcquiredMedia.
		pushPullService.registerMediaSource("Acquire", this);

	
		// Try to detect a default hardware setup at startup

		driverService.getCurrentDeviceDriver();
		driverService.getCurrentHardware();
		
		// Only the text true turns the signal light on. Any other stored value turns it off, and
		// with no stored value it keeps the default of visible.
		String signalLightSetting = propertiesService.getProperty(this, SIGNAL_LIGHT_VISIBILITY);
        if(signalLightSetting != null){

                if(signalLightSetting.equals("true")){
                        signalLightVisible = true;
                }else{
                        signalLightVisible = false;
                }
        }
        
        // Same rule for restarting TWAIN devices: only true enables it, any other value disables
        // it, and with no stored value it stays off.
        String twainSetting = propertiesService.getProperty(this,  TWAIN_SETTING);
        if(twainSetting != null){
        	 if(twainSetting.equals("true")){
                 twainRestart = true;
         
        	 }
           else{
        	   twainRestart = false;
        	   }
        }
        soundsSetting = soundPlayerService.isSoundEnabled();
        soundTypes=soundPlayerService.getSoundType();
        
        previewWindowKey = propertiesService.getProperty(this, PREVIEW_WINDOW_KEY);
        
        // commitPreferenceDialog stores an empty string when no preview window is chosen, so an
        // empty value is read back as none.
        if (previewWindowKey != null && previewWindowKey.length() == 0) {
        	previewWindowKey = null;
        }
        bug.logMessage(this, "preview key = " + previewWindowKey);
        
        //Register with Preference Specialist to get notified of UI changes
        preferenceService.registerPreferenceListener(this);
        patientService.addPatientListener(this);
        
        // Restore the last used layout generator, if one was stored
        String lastUsedLayoutGeneratorName = propertiesService.getProperty(this, LAST_USED_LAYOUT_GEN_KEY);
        // A stored name only seeds the selection. updateTemplateList replaces it when the layouts
        // allowed for the current format, species or numbering do not include it.
        if (lastUsedLayoutGeneratorName != null) { 
        	currentLayoutGeneratorName = lastUsedLayoutGeneratorName;
        }
	}
	
	public void destroy() throws ApplicationException
	{
	}

	/**
	 * Clears the default invoker each time the view is about to show. The cursor is reset to the
	 * default arrow unless a GUI wait is in progress.
	 */
	public void aboutToShow() throws ApplicationException
	{
        // Clear invoker
        invokerService.getDefaultInvoker().clearInvoker();
        
        if (!guiService.isGuiWait())
        {
        	Application.getJFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
	}
	
	/**
	 * Builds the panel only once. The study check is queued with invokeLater on every call, so the
	 * panel is returned and laid out before verifyStudy can open its append-or-new dialog.
	 */
	public JPanel getJPanel() throws ApplicationException
	{ 
		if (ourViewPanel == null)
		{
			generateOurViewPanel();
		}
		
		//verify current study is same as patient study
		SwingUtilities.invokeLater(new Runnable(){
            public void run()
            {
            	try
            	{	
					// Database and I/O failures from verifyStudy go to the ORM service's handler.
					// An ApplicationException, whether from verifyStudy or from that handler,
					// requests application shutdown.
					try {
						verifyStudy();	
					} 
					catch (OrmException e) 
	            	{
	            		ormService.handleOrmException(e);
	            	}
	            	catch (IOException e1)
            		{
            			ormService.handleOrmException(e1);		
            		}
            	}
            	catch (ApplicationException e2)
            	{
            		Application.getInstance().requestApplicationShutdown(e2);
            	}
            }
		});		
		guiService.setGuiWait(false);
		return ourViewPanel;
	}

	/**
	 * Assumes the panel already exists. Every update also reapplies the signal light visibility
	 * and creates the window on first use, including in PM mode.
	 */
	public void requestUpdate() throws ApplicationException
	{
		ourViewPanel.revalidate();
		ourViewPanel.repaint();
		setupSignalLight();

        // debug code
        bug.logMessage(this, "Installed Meta Treatments:");
          for (String val : metaTreatmentService.getRegisteredMetaTreatmentNames()) {
            bug.logMessage(this, "Metatreatment: " + val);
          }
	}

	/**
	 * Hiding is refused while captured data is being processed. Otherwise the capture is stopped,
	 * which aborts the device when a session is active, and the user-defined order is reset, so
	 * coming back to the view starts without a leftover order.
	 */
	public boolean okayToHide() throws ApplicationException
	{	
        if (!processingImageData)
        {
                stopAutoMode();
                refreshDynamicOrderSetter();
                return true;
        }
        else
        {
    		JOptionPane.showMessageDialog(
    				Application.getInstance(),
    				myBundle.getString("acquire.message.system.active.capture"),
    				myBundle.getString("acquire.title.system.active.capture"),
    				JOptionPane.INFORMATION_MESSAGE);
        	
    		return false;
    	}
	}

	/**
	 * Only the window is hidden and signalLightVisible is left as is, so requestUpdate shows the
	 * window again the next time the view is displayed.
	 */
	public void justHidden() throws ApplicationException
	{
		if(signalLight != null){
                signalLight.setVisible(false);
                
        }
	}

	public String getViewName() throws ApplicationException
	{
		return "acquisition";
	}

	public String getViewLabel() throws ApplicationException
	{
		return myBundle.getString("Acquire.view.label");
	}

	public Icon getViewIcon() throws ApplicationException
	{
		return null;
	}

	public int getViewWeight()
	{
		return 20;
	}
	

	private void generateOurViewPanel() throws ApplicationException
	{
		// A fresh order store is created with every build, while the static counters keep their
		// values until refreshDynamicOrderSetter runs.
		locationSchematics=new LocationSchematics();
		// instanciate our view panel
		ourViewPanel=new AcquireGuiPanel();
		
		// disable the status messages button
		ourViewPanel.statusPanel.remove( ourViewPanel.statusButton );
		
		Dimension prefDimension = new Dimension(WIDTH_FOR_SIDE_PANEL,400);
		ourViewPanel.sidePanel.setPreferredSize( prefDimension );
		ourViewPanel.sidePanel.setMinimumSize( prefDimension );
		
		// Add the schematic 
		schematicDisplayComponent = new SchematicDisplayComponent( );
		this.schematicDisplayComponent.setLayoutService(this.layoutService);
		
		ourViewPanel.anatomicalSchematicPanel.removeAll();
		Dimension schematicDimension = new Dimension(380,HEIGHT_FOR_SCHEMATIC);
		
		schematicDisplayComponent.setPreferredSize( schematicDimension );
		schematicDisplayComponent.setMaximumSize( schematicDimension );
		schematicDisplayComponent.setMinimumSize( schematicDimension );
		String noSchematicText = this.myBundle.getString("acquire.template.no.schematic.text");
		schematicDisplayComponent.setNoSchematicLabel( noSchematicText );
		ourViewPanel.anatomicalSchematicPanel.setBackground( Color.WHITE );
		ourViewPanel.anatomicalSchematicPanel.add(this.schematicDisplayComponent, BorderLayout.CENTER);
		schematicDisplayComponent.addSchematicEventListener( this );
		
		// assign i18 tooltip strings to various gui elements
		ourViewPanel.beginContinuousGrabButton.setToolTipText(myBundle.getString("tooltip.continuous.mode.button"));
		ourViewPanel.retakeButton.setToolTipText(myBundle.getString("tooltip.retake.button"));
		ourViewPanel.skipButton.setToolTipText(myBundle.getString("tooltip.next.button"));
		ourViewPanel.stopButton.setToolTipText(myBundle.getString("tooltip.stop.button"));
		ourViewPanel.statusTextArea.setToolTipText(myBundle.getString("tooltip.status.box.area"));
		ourViewPanel.patientHeaderLabel.setToolTipText(myBundle.getString("tooltip.patient.area"));
		ourViewPanel.deviceHeaderLabel.setToolTipText(myBundle.getString("tooltip.device.area"));
		ourViewPanel.wakeupButton.setToolTipText(myBundle.getString("tooltip.reload.button"));
		ourViewPanel.sleepButton.setToolTipText(myBundle.getString("tooltip.hw.sleep.button"));
		ourViewPanel.signalToggleButton.setToolTipText(myBundle.getString("tooltip.toggle.signal.button"));
		
		// different tooltips based on dental var vet
		if ( formatService.isVetFormat() )
		{
			ourViewPanel.emergencyPatientButton.setToolTipText(myBundle.getString("tooltip.stat.patient.button"));
			ourViewPanel.beginSingleGrabButton.setToolTipText(myBundle.getString("tooltip.single.mode.button.vet"));
		} else
		{
			ourViewPanel.beginSingleGrabButton.setToolTipText(myBundle.getString("tooltip.single.mode.button"));
			// Non-vet builds hide the STAT patient button but still give it its dental tooltip.
			ourViewPanel.emergencyPatientButton.setVisible(false);
			ourViewPanel.emergencyPatientButton.setToolTipText(myBundle.getString("tooltip.stat.patient.button.dental"));
		}
		
		// set icons
		if ( formatService.isVetFormat() )
		{
			iconHelperService.updateButton(ourViewPanel.beginSingleGrabButton, "raster_48.png");
			ourViewPanel.beginSingleGrabButton.setText(null);
			iconHelperService.updateButton(ourViewPanel.beginContinuousGrabButton, "image_field_48.png");
			ourViewPanel.beginContinuousGrabButton.setText(null);
			iconHelperService.updateButton(ourViewPanel.skipButton, "forward_48.png");
			ourViewPanel.skipButton.setText(null);
			iconHelperService.updateButton(ourViewPanel.retakeButton, "rewind_48.png");
			ourViewPanel.retakeButton.setText(null);
			iconHelperService.updateButton(ourViewPanel.emergencyPatientButton, "emergency_add_48.png");
			ourViewPanel.emergencyPatientButton.setText(null);
		}
		else if ( formatService.isDentalFormat() )
		{
			iconHelperService.updateButton(ourViewPanel.beginSingleGrabButton, "odontology_48.png");
			ourViewPanel.beginSingleGrabButton.setText(null);
			iconHelperService.updateButton(ourViewPanel.beginContinuousGrabButton, "image_sequence_48.png");
			ourViewPanel.beginContinuousGrabButton.setText(null);
			iconHelperService.updateButton(ourViewPanel.skipButton, "odontology_next_48.png");
			ourViewPanel.skipButton.setText(null);
			iconHelperService.updateButton(ourViewPanel.retakeButton, "odontology_back_48.png");
			ourViewPanel.retakeButton.setText(null);
			iconHelperService.updateButton(ourViewPanel.emergencyPatientButton, "anonymous_add.png");
			ourViewPanel.emergencyPatientButton.setText(null);
		}
		// The stop, signal and wake-up icons are set for every format. The grab, skip and retake
		// buttons only lose their text in vet and dental builds.
		iconHelperService.updateButton(ourViewPanel.stopButton, "stop_48.png");
		ourViewPanel.stopButton.setText(null);
		iconHelperService.updateButton(ourViewPanel.signalToggleButton, "caution_48.png");
		ourViewPanel.signalToggleButton.setText(null);
		iconHelperService.updateButton(ourViewPanel.wakeupButton, "TRANSITION_EFFECTS_48.png");
		ourViewPanel.wakeupButton.setText(null);
		
		// image flipping buttons 
		final Treatment treatmentCCW = treatmentService.getTreatment("rotate.ccw.90");
		// Each treatment is looked up once here, and the same object is added to an image's stack
		// on every click of its button.
		ourViewPanel.rotateLeft.setToolTipText(treatmentCCW.getLocalizedTooltip());
		iconHelperService.updateButton(ourViewPanel.rotateLeft, treatmentCCW.getIconName());
		ourViewPanel.rotateLeft.setText(null);
	
		// Rotation and mirroring are ignored while a capture session is active or before the image
		// panel exists. A click flushes the media, creates a treatment stack when the image has
		// none, flushes the stack, adds the one treatment, and saveAndReload stores the item and
		// swaps in a reloaded wrapper.
		ourViewPanel.rotateLeft.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				if (imageDisplayPanel!=null && !captureModeActive){
					try{
					MediaSourceWrapper msw = imageDisplayPanel.getMediaSourceWrapper();
					
					// if there are unsaved operators on stack, throw them away
					msw.getMedia().flushMedia();
					
					// get stack
					ImageWrapper iw = (ImageWrapper)msw.getMedia();
					TreatmentStack treatmentStack = iw.getTreatmentStack();
					if ( treatmentStack == null )
					{
						treatmentStack = new TreatmentStack();
						iw.setTreatmentStack(treatmentStack);
					}
					// add operator to stack, then display and save it
					treatmentStack.flush();
					treatmentStack.addOperator(treatmentCCW);
					saveAndReload(msw);
						
					}catch (ApplicationException ae){
						Application.getInstance().requestApplicationShutdown(ae);
					}
				}
			}
		});
		
		final Treatment treatmentCW = treatmentService.getTreatment("rotate.cw.90");
		ourViewPanel.rotateRight.setToolTipText(treatmentCW.getLocalizedTooltip());
		iconHelperService.updateButton(ourViewPanel.rotateRight, treatmentCW.getIconName());
		ourViewPanel.rotateRight.setText(null);
		
		// Same sequence as the counter-clockwise button, with the clockwise treatment.
		ourViewPanel.rotateRight.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				if (imageDisplayPanel!=null && !captureModeActive){
					
					try{
					MediaSourceWrapper msw = imageDisplayPanel.getMediaSourceWrapper();
					
					// if there are unsaved operators on stack, throw them away
					msw.getMedia().flushMedia();
					
					// get stack
					ImageWrapper iw = (ImageWrapper)msw.getMedia();
					TreatmentStack treatmentStack = iw.getTreatmentStack();
					if ( treatmentStack == null )
					{
						treatmentStack = new TreatmentStack();
						iw.setTreatmentStack(treatmentStack);
					}
					// add operator to stack, then display and save it
					treatmentStack.flush();
					treatmentStack.addOperator(treatmentCW);
					saveAndReload(msw);
						
					}catch (ApplicationException ae){
						Application.getInstance().requestApplicationShutdown(ae);
					}
				}
			}
		
		});
		
		final Treatment treatmentFlip = treatmentService.getTreatment("mirror");
		ourViewPanel.mirrorButton.setToolTipText(treatmentFlip.getLocalizedTooltip());
		iconHelperService.updateButton(ourViewPanel.mirrorButton, treatmentFlip.getIconName());
		ourViewPanel.mirrorButton.setText(null);
		
		// Same sequence again, with the mirror treatment.
		ourViewPanel.mirrorButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				if (imageDisplayPanel!=null && !captureModeActive){
					
					try{
					MediaSourceWrapper msw = imageDisplayPanel.getMediaSourceWrapper();
					
					// if there are unsaved operators on stack, throw them away
					msw.getMedia().flushMedia();
					
					// get stack
					ImageWrapper iw = (ImageWrapper)msw.getMedia();
					TreatmentStack treatmentStack = iw.getTreatmentStack();
					if ( treatmentStack == null )
					{
						treatmentStack = new TreatmentStack();
						iw.setTreatmentStack(treatmentStack);
					}
					// add operator to stack, then display and save it
					treatmentStack.flush();
					treatmentStack.addOperator(treatmentFlip);
					saveAndReload(msw);
						
					}catch (ApplicationException ae){
						Application.getInstance().requestApplicationShutdown(ae);
					}
				}
			}
		});		
		
		// toggle button for signal light
		ourViewPanel.signalToggleButton.setSelected(this.signalLightVisible);
		// The button's selection becomes the visibility flag, the window is shown or hidden, and
		// the flag is stored under the key initialize reads. The signal window's close button
		// clicks this button, so both stay in step.
		ourViewPanel.signalToggleButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton j = (JToggleButton)e.getSource();
				signalLightVisible = j.isSelected();
				setupSignalLight();
				try
				{
					propertiesService.setProperty(AcquireMediaModule.this, "signallight.visibility", signalLightVisible ? "true":"false");
				} catch ( ApplicationException ae)
				{
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}
		});
		
		// side panel labels (buttons)
		ourViewPanel.topLabel.setText(myBundle.getString("acquire.right.panel.top.label"));
		ourViewPanel.anatomicalHeaderLabel.setText( myBundle.getString("acquire.right.panel.anatomical.label"));
		ourViewPanel.patientHeaderLabel.setText( myBundle.getString("acquire.right.panel.patient.label"));
		ourViewPanel.deviceHeaderLabel.setText( myBundle.getString("acquire.right.panel.device.label"));
		
		// set header label and toggle buttons colours and icons
		ourViewPanel.anatomicalHeaderPanel.setBackground(HEADER_COLOR);
		ourViewPanel.patientHeaderPanel.setBackground(HEADER_COLOR);
		ourViewPanel.deviceHeaderPanel.setBackground(HEADER_COLOR);
		
		ourViewPanel.expandPatientToggleButton.setIcon( iconService.getIcon("collapsed"));
		ourViewPanel.expandPatientToggleButton.setSelectedIcon( iconService.getIcon("expanded"));
		ourViewPanel.expandPatientToggleButton.setSelected(true);
		ourViewPanel.expandDeviceToggleButton.setIcon( iconService.getIcon("collapsed"));
		ourViewPanel.expandDeviceToggleButton.setSelectedIcon( iconService.getIcon("expanded"));
		ourViewPanel.expandDeviceToggleButton.setSelected(true);
		
		// Collapsing a section hides its scroll pane, and revalidating the side panel lets the
		// remaining sections take the freed space.
		ourViewPanel.expandPatientToggleButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton j = (JToggleButton)e.getSource();
				ourViewPanel.patientScrollPane.setVisible(j.isSelected());
				ourViewPanel.sidePanel.revalidate();
			}
		});
		
		ourViewPanel.expandDeviceToggleButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton j = (JToggleButton)e.getSource();
				ourViewPanel.deviceScrollPane.setVisible(j.isSelected());
				ourViewPanel.sidePanel.revalidate();
			}
		});
		
		// decide what to do with side panel
		if ( defaultSidePanelVisibility )
		{
			// Chevrons pointing right mean the side panel is open and the button will close it;
			// chevrons pointing left mean the panel is hidden.
			ourViewPanel.stackHideShowButton.setText("<html>&gt<br/>&gt<br/>&gt</html>");
		} else
		{
			ourViewPanel.stackHideShowButton.setText("<html>&lt<br/>&lt<br/>&lt</html>");
			ourViewPanel.sidePanel.setVisible(false);
		}
		
		// button for hiding side panel
		ourViewPanel.stackHideShowButton.addActionListener( new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					// Flips the side panel and records the new state in
					// defaultSidePanelVisibility.
					if(ourViewPanel.sidePanel.isVisible())
					{
						ourViewPanel.sidePanel.setVisible(false);
						ourViewPanel.stackHideShowButton.setText("<html>&lt<br/>&lt<br/>&lt</html>");
						ourViewPanel.revalidate();
						ourViewPanel.repaint();
						defaultSidePanelVisibility = false;
					}
					else
					{
						ourViewPanel.sidePanel.setVisible(true);
						ourViewPanel.stackHideShowButton.setText("<html>&gt<br/>&gt<br/>&gt</html>");
						ourViewPanel.revalidate();
						ourViewPanel.repaint();
						defaultSidePanelVisibility = true;
					}
				}
			});
		
		// listener for STAT button
		ourViewPanel.emergencyPatientButton.addActionListener(new ActionListener(){
		
			public void actionPerformed(ActionEvent e)
			{
				try{
					try
					{
						String licenseStatus = licenseModule.isSoftwareValid();	
				
						// The STAT patient action accepts only the Pass and ThirtyPass license
						// states, while the grab buttons also accept Sales_Max. Any other state
						// shows the license module's decoded message instead.
						if ( licenseStatus.equals("Pass") || licenseStatus.equals("ThirtyPass")  )
						{
							patientStat();
						} else
						{
							JOptionPane.showMessageDialog(ourViewPanel, licenseModule.decodeStatusMessage(licenseStatus));
						}
						
					} catch ( OrmException ae )
					{
						ormService.handleOrmException(ae);
					}
				}catch (ApplicationException ae){
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}
		});
		
		
		// initialize schematic signal light
		SwingUtilities.invokeLater( new Runnable(){
		
			public void run()
			{
				// Deferred with invokeLater and skipped in PM mode; requestUpdate still calls
				// setupSignalLight without this check.
				if ( !modeService.isPmMode() )
				{
					setupSignalLight();
				}
			}
		});
	
		// Set up the Template combo Box
		updateTemplateList();
		
		
		//set up the film strip
		this.ourFilmStrip = filmstripService.generateFilmstrip(false);
		// By this point updateTemplateList has set a layout on the schematic created above. The
		// filmstrip shows currentAcquiredMedia with this module as source and click listener, and
		// its popup gains edit-region, delete and comment items that act on the last clicked
		// wrapper.
		this.ourViewPanel.mainPanel.add(this.ourFilmStrip.getJPanel(), BorderLayout.SOUTH);
		Dimension preferredFilmstripSize = new Dimension(130,FILM_STRIP_HEIGHT);
		this.ourFilmStrip.getJPanel().setPreferredSize(preferredFilmstripSize);
		this.ourFilmStrip.getJPanel().setMinimumSize(preferredFilmstripSize);
		this.ourFilmStrip.setSource(this);
		this.ourFilmStrip.setMediaList(this.currentAcquiredMedia);
		this.ourFilmStrip.addThumbnailClickedListener(this);
		ArrayList additionalMenuItems = new ArrayList();
		JMenuItem jMenuItemEditMedia = new JMenuItem();
		jMenuItemEditMedia.setText(myBundle.getString("acquire.filmstrip.menu.item.text."));
		jMenuItemEditMedia.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				MediaSourceWrapper msw = ourFilmStrip.getLastClickedMSW();
				try {
					editLayoutRegionView(msw);
				} catch (ApplicationException ae) {
					Application.getInstance().requestApplicationShutdown(ae);
					
				}
			}
		});
		additionalMenuItems.add(jMenuItemEditMedia);
		JMenuItem jMenuItemDeleteMedia = new JMenuItem();
		jMenuItemDeleteMedia.setText(myBundle.getString("acquire.filmstrip.menu.item.text1"));
		jMenuItemDeleteMedia.setIcon(iconService.getIcon("trash_16.png"));
		jMenuItemDeleteMedia.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				MediaSourceWrapper msw = ourFilmStrip.getLastClickedMSW();
				try {
					try {
						commandDeleteMedia(msw);
					} catch (OrmException oe) {
						ormService.handleOrmException(oe);
					}
				}
				catch (ApplicationException ae) {
					Application.getInstance().requestApplicationShutdown(ae);				
				}
			}	
		});
		additionalMenuItems.add(jMenuItemDeleteMedia);
		
		// show comment option
		JMenuItem commentMenuItem = new JMenuItem();
		commentMenuItem.setText( myBundle.getString("acquire.filmstrip.menu.item.comment"));
		commentMenuItem.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				MediaSourceWrapper msw = ourFilmStrip.getLastClickedMSW();
				try {
					try {
						imageCommentService.displaySeriesCommentEditor(msw.getMedia());
					} catch (OrmException oe) {
						ormService.handleOrmException(oe);
					}
				}
				catch (ApplicationException ae) {
					Application.getInstance().requestApplicationShutdown(ae);				
				}
			}	
		});
		
		// add option to filmstrip
		additionalMenuItems.add(commentMenuItem);
		ourFilmStrip.setAdditionalMenuItems(additionalMenuItems);
		
		// error check the attempt to do a position the start capture process
		ourViewPanel.beginSingleGrabButton.addActionListener( new ActionListener(){
		
			public void actionPerformed(ActionEvent e)
			{
				try{
					try		
					{
						String licenseStatus = licenseModule.isSoftwareValid();	
				
						if ( licenseStatus.equals("Pass") || licenseStatus.equals("ThirtyPass") || licenseStatus.equals("Sales_Max") )
						{
							try
							{
								// captureModeActive is set before the capture starts, because
								// processCapturedImages discards results that arrive while it is
								// false.
								captureModeActive = true;
								startCaptureForCurrentPlaceholder();
								fireAcquireMediaListenerAcquireStartEvent();
								
							} catch ( ApplicationException ae )
							{
								Application.getInstance().requestApplicationShutdown(ae);
							}
						} else
						{
							JOptionPane.showMessageDialog(ourViewPanel, licenseModule.decodeStatusMessage(licenseStatus));
						}
						
					} catch ( OrmException ae )
					{
						ormService.handleOrmException(ae);
					}
				}catch (ApplicationException ae){
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}
		});
		
		ourViewPanel.beginContinuousGrabButton.addActionListener( new ActionListener(){
		
			public void actionPerformed(ActionEvent e)
			{
				try{
					try		
					{
						String licenseStatus = licenseModule.isSoftwareValid();	
				
						if ( licenseStatus.equals("Pass") || licenseStatus.equals("ThirtyPass") || licenseStatus.equals("Sales_Max") )
						{
							try
							{
								DeviceDriver driver = driverService.getCurrentDeviceDriver();
								DeviceHardwareHandle currentHardware = driverService.getCurrentHardware();
								
								// Continuous mode needs hardware that triggers itself. With no
								// driver or no hardware it still proceeds, and
								// startCaptureForCurrentPlaceholder ends in the no-driver message
								// unless an earlier check stops it first. A selected device
								// without an external trigger gets a refusal message instead.
								if ( driver == null || currentHardware == null || currentHardware.usesExternalTrigger() )
								{
									autoModeActive = true;
									captureModeActive=true;
									startCaptureForCurrentPlaceholder();
									fireAcquireMediaListenerAcquireStartEvent();
								} else
								{
									JOptionPane.showMessageDialog(ourViewPanel, myBundle.getString("acquire.no.continuous.mode.message"));
								}
							} catch ( ApplicationException ae )
							{
								Application.getInstance().requestApplicationShutdown(ae);
							}
						} else
						{
							JOptionPane.showMessageDialog(ourViewPanel, licenseModule.decodeStatusMessage(licenseStatus));
						}
						
					} catch ( OrmException ae )
					{
						ormService.handleOrmException(ae);
					}
				}catch (ApplicationException ae){
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}
		});
		
		
		// Stop clears the processing flag and the capture count and cancels any pending TWAIN
		// restart, so an armed timer cannot start a new capture after the user stopped. The device
		// is aborted only when a session is active.
		ourViewPanel.stopButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
			
				try{

					processingImageData=false;
					imagesCaptured=0;
					if (twainRestartTimer != null)
						twainRestartTimer.cancel();
					
					if ( captureModeActive )
					{	
						stopAutoMode();
					} 
					
				}catch (ApplicationException ae){
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}		
		});
		// Skip and retake only move the current placeholder forward or back; neither starts a
		// capture.
		ourViewPanel.skipButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				try{
					gotoNextOrPrevious(true);
				}catch (ApplicationException ae){
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}		
		});
		ourViewPanel.retakeButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				try{
					gotoNextOrPrevious(false);
				}catch (ApplicationException ae){
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}		
		});
		
		// Puts the selected device to sleep after showing the wait state. The button itself is
		// hidden right after this listener is attached.
		ourViewPanel.sleepButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				try{
					DeviceDriver driver = driverService.getCurrentDeviceDriver();
					DeviceHardwareHandle currentHardware = driverService.getCurrentHardware();
					if ( driver != null && currentHardware != null )
					{
						setWaitStatus();
						updateStatusText(myBundle.getString("acquire.sleep.device.message"));
						driver.sleepDevice(currentHardware);
					} else
					{
						displayNoDriverSelectedMessage();
					}
				}catch (ApplicationException ae){
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}		
		});
		
		ourViewPanel.sleepButton.setVisible(false);
		
		ourViewPanel.wakeupButton.setVisible(true);
		// Reload resets the user-defined order and reselects the layout's first placeholder. The
		// layout object is not fetched again, because the name is unchanged and reloadRegardless
		// is false.
		ourViewPanel.wakeupButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				// reload the capture order and the current layout
				refreshDynamicOrderSetter();
				try {
					setLayoutPlaceholder(currentLayoutGeneratorName, null, false);
				} catch (ApplicationException ae) {
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}		
		});
		
		// setup the image panel
		setupImagePanel();
		setNotReadyStatus();
	
		changeFilmstripMediaList();
		// Runs after setupImagePanel, because it clears the main image through setMainImage, which
		// does nothing while the image panel is missing.
		updateDriverPanel();
	
	}

	/**
	 * Entry for the template combo box and the choice dialogs. Swing displays toString, the
	 * localized label, while generatorName is the key passed to the layout service. The
	 * placeholder dialog reuses this type with the placeholder name as key.
	 */
	class TemplateItem {
		public String localizedLabel;
		public String generatorName;
		
		public TemplateItem(String generatorName, String localizedLabel) {
			this.generatorName = generatorName;
			this.localizedLabel = localizedLabel;
		}
		
		public String toString() {
			return localizedLabel;
		}
	}
	
	/**
	 * Reset the real-time acquire order state and reselect the current
	 * placeholder in the schematic display.
	 */
	public void refreshDynamicOrderSetter() {
		
		// Resetting these static values makes the next click start a fresh order. The slots in
		// locationSchematics are not cleared; they are overwritten as the counter grows again.
		// currentPlaceholder must already be set.
		placeholderRealtimeCounter = 0;
		placeholderCounter = 0;
		entryCheck = false;
		locationClickedPrev = null;
		prevAcquireOrder = "";
		
        try {
        	schematicDisplayComponent
			.setSelectedPlaceholderName(currentPlaceholder.getName());
		} catch (ApplicationException e) {
			bug.logMessage(this,e.getMessage());
		}
	}

	/**
	 * Update the UI Template pulldown menu list with the available (chooseable)
	 * image templates
	 * 
	 */
	private void updateTemplateList() throws ApplicationException {
		// Remove our action listeners...
		for (ActionListener curListener : ourViewPanel.templateComboBox
				.getActionListeners()) {
			// Listeners are removed first because JComboBox fires its action listeners when items
			// are added or selected. The handler would otherwise reset the order and switch
			// layouts while the list is still being rebuilt.
			ourViewPanel.templateComboBox.removeActionListener(curListener);
		}
		ourViewPanel.templateComboBox.removeAllItems();

		// Default set of templates to use - assume we're not limiting by species
		Set<String> benchmarkLayoutGeneratorNames = null;

		// Get the species name from the current patient entity (if any)
		PatientEntity patEnt = patientService.getCurrentPatient();
		// The vet list is filtered by this species key and the dental list by the numbering
		// system. The resulting set is used both for the name check and for the loop that fills
		// the combo box.
		String patSpeciesKey = null;
		if (patEnt != null) {
			patSpeciesKey = patEnt.getPatientSpeciesId();
		}

		// How we limit what is in the list depends on the format...
		if (formatService.isVetFormat()) {
			// For vet, we limit the list to what matches the current
			// patient species
			benchmarkLayoutGeneratorNames = layoutService
					.getLayoutGeneratorNamesBySpecies(patSpeciesKey);
		} else if (formatService.isDentalFormat()) {
			// For dental, we limit the list to what matches the current
			// dental numbering system
			benchmarkLayoutGeneratorNames = layoutService
					.getLayoutGeneratorNameByNumbering(toothNumbering);
		}

		// Get the layoutSpeciesId (in case currentLayoutGeneratorName is set)...
		String layoutSpeciesKey = null;
		if (currentLayoutGeneratorName != null) {
			try {
				Layout curLayout = layoutService
						.getLayout(currentLayoutGeneratorName);
				if (curLayout != null) {
					layoutSpeciesKey = curLayout.getSpecies();
				}
			}catch (ApplicationException e) {
				bug.logMessage(this,e.getLocalizedMessage());
			}
		}
		
		// Calculate the specie key in a format neutral way...
		if (formatService.isVetFormat()) {
			// Ok, handle this for vet
			if ((patSpeciesKey != null) && (layoutSpeciesKey != null)
					&& (patSpeciesKey.equals(layoutSpeciesKey))) {
				// No need to do anything as we're already in sync
				oldSpeciesKey = patSpeciesKey;
			} else if ((patSpeciesKey != null) && (oldSpeciesKey != null)
					&& (oldSpeciesKey.equals(patSpeciesKey))
					&& (layoutSpeciesKey == null)) {
				// Species unchanged and the layout has no species, keep it
			} else {
				// No layout is set or we need to fire the re-sync logic...
				// This is where the magic happens...
				currentLayoutGeneratorName = layoutService
						.getDefaultLayoutGeneratorNameBySpecies(patSpeciesKey);
				// Traced with species K: patient K with layout K keeps the layout, and so does
				// patient K with last-synced K and a layout that has no species. Any other case,
				// such as changing to a patient of species M, lands here, takes M's default layout
				// and records M.
				oldSpeciesKey = patSpeciesKey;
			}
		} else if (formatService.isDentalFormat()) {
			// Ok, handle this for dental
			if (currentLayoutGeneratorName == null) {
				// No layout is set, this is where the magic
				// happens...
				if (patEnt != null) {
					
					// Dental picks a layout only when none is set and a patient is current. The
					// pediatric layout wins when the day difference between today and the birth
					// date is above 1 and below the summed limit in years. With pedioAge 12 the
					// limit is 12 * 365 = 4,380 days, so 3,000 days gives the pediatric layout and
					// 5,000 days gives the numbering system's default.
					if ( patEnt.getPatientDOB() != null) {
						long dobLong = patEnt.getPatientDOB();
						Date dobDate = new Date(dobLong);
						Date toDate = new Date();
						
						long daysDifference = LicenseModule.getDaysDiff(toDate, dobDate);
						// Every space-separated part is added, so 10 2 also gives a 12-year limit.
						// A part that is not a number throws NumberFormatException.
						String[] arAge = pedioAge.split(" ");
						long maxAge = 0;
						for (String age : arAge) {
							maxAge += Long.parseLong(age);
						}
						
						if ((daysDifference>1) && (daysDifference < maxAge*365)) 
							currentLayoutGeneratorName = "Pedio Full Mouth Examination";
						else
							currentLayoutGeneratorName = layoutService.getDefaultLayoutGeneratorNameByNumbering(toothNumbering);
					}
					else
						currentLayoutGeneratorName = layoutService
							.getDefaultLayoutGeneratorNameByNumbering(toothNumbering);
				}
			}
		}

		// Ensure that the template set matches the limits given above.  If not,
		// override it - most likely caused by a bad patient species choice...
		if ((currentLayoutGeneratorName != null)
				&& (!benchmarkLayoutGeneratorNames
						.contains(currentLayoutGeneratorName))) {
			// A name outside the allowed set is dropped so the loop below falls back to the first
			// allowed layout. This also catches a name restored from properties for another
			// species or numbering system.
			currentLayoutGeneratorName = null;
		}

		// This should ALWAYS point to the correct selected layout everytime the
		// combo box get refreshed...
		for (String layoutGeneratorName : benchmarkLayoutGeneratorNames) {
			Layout curLayout = layoutService.getLayout(layoutGeneratorName);
			String localizedLayoutName = curLayout.getLocalizedLabel();

			// Debug for now...
			bug.logMessage(this, "Template name: " + layoutGeneratorName
					+ ", local label: " + localizedLayoutName);

			TemplateItem ti = new TemplateItem(layoutGeneratorName, localizedLayoutName);			
			// Add curLayout to the template name list...
			ourViewPanel.templateComboBox.addItem(ti);

			// The first name the set yields becomes the default, so that set's iteration order
			// decides which layout is chosen when none is set.
			if (currentLayoutGeneratorName == null) {
				// Use first found named layout as default
				currentLayoutGeneratorName = layoutGeneratorName;

				// Set the combo box to reflect this
				ourViewPanel.templateComboBox.setSelectedItem(ti);
			} else if (currentLayoutGeneratorName
					.equals(layoutGeneratorName)) {
				// Select if current match
				ourViewPanel.templateComboBox.setSelectedItem(ti);
			}
		}
			
		// Reset the layout to be the # to be used
		setLayoutPlaceholder(currentLayoutGeneratorName, lastUsedPlaceholder, true);

		// Add action listener...
		ourViewPanel.templateComboBox.addActionListener(new ActionListener() {
			// Attached only after setLayoutPlaceholder has run with reloadRegardless true, which
			// fetches the layout again and restores the remembered placeholder, so the selections
			// made during the rebuild do not reach this handler.
			public void actionPerformed(ActionEvent actionEvent) {
				// User changed the selection in the combo box...
				TemplateItem ti=(TemplateItem)ourViewPanel.templateComboBox.getSelectedItem();
			     // The layout is named by the selected item's key, not by its displayed label.
			     String templateName =ti.generatorName;

				refreshDynamicOrderSetter();
				bug.logMessage(this, "combo box selection: "
						+ templateName);				
				// Update the selected layout accordingly (but don't force
				// changing the selected placeholder!)
				try {
					setLayoutPlaceholder(templateName, null, false);
				} catch (ApplicationException appEx) {
					Application.getInstance()
							.requestApplicationShutdown(appEx);
				}
			}
		});
	}

	/**
	 * Update the driver panel within the UI.
	 * 
	 */
	private void updateDriverPanel() throws ApplicationException {
		// Now we can get our driver panel (if any):
		if (ourViewPanel == null || ourViewPanel.deviceScrollPane == null) {
			return;
		}
		
		// The device area shows the driver's own panel, or a centred message when the driver
		// offers no panel or no driver is selected. In every case the main image is then cleared
		// and the state drops to not ready.
		DeviceDriver curDriver = driverService.getCurrentDeviceDriver();
		DeviceHardwareHandle curHandle = driverService.getCurrentHardware();
		if (curDriver != null) {
			JPanel driverPanel = curDriver.getJPanel(curHandle);
			if (driverPanel == null) {
				// No controls available, tell user:
				String myNoControlsMsg = myBundle
						.getString("acquire.device.driver.no.controls.text");
				JLabel label = new JLabel(myNoControlsMsg);
				label.setHorizontalAlignment(SwingConstants.CENTER);
				ourViewPanel.deviceScrollPane.setViewportView(label);
			} else {
				// Update the scroll pane with the driver's contents
				bug.logMessage(this, "Updating the driver display panel...");
				ourViewPanel.deviceScrollPane.setViewportView(driverPanel);
				bug.logMessage(this, "Returned fr0m updating the driver display panel.");
			}
		} else {
			// No driver available, tell user:
			String myNoDriverMsg = myBundle
					.getString("acwuire.no.device.selected.text");
			JLabel label = new JLabel(myNoDriverMsg);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			ourViewPanel.deviceScrollPane.setViewportView(label);
		}

		// Change our state to be not ready
		setMainImage(null);
		setNotReadyStatus();

		// Make sure UI refreshes correctly
		ourViewPanel.sidePanel.revalidate();
		ourViewPanel.sidePanel.repaint();

	}

	/**
	 * Update our button... based on our state.
	 * 
	 */
	private void updateToolbarButtons() throws ApplicationException {
		// Default "do nothing" when there is no view panel:
		if (ourViewPanel == null) {
			return;
		}

		// Now we need to determine whether or not we're ready or
		// waiting on a device...
		if (currentStatusState == SignalLightComponent.State.NOTREADY) {
			// ALL buttons should be available
			ourViewPanel.emergencyPatientButton.setEnabled(true);
			ourViewPanel.skipButton.setEnabled(true);
			ourViewPanel.retakeButton.setEnabled(true);
			ourViewPanel.wakeupButton.setEnabled(true);
			ourViewPanel.sleepButton.setEnabled(true);

			// Grab Buttons should only show when camera stopped, Stop should be
			// reversed...
			if (captureModeActive) {
				// In NOTREADY, navigation, reload and sleep are enabled. The grab buttons are off
				// only while a session is running, and Stop stays enabled either way.
				ourViewPanel.beginContinuousGrabButton.setEnabled(false);
				ourViewPanel.beginSingleGrabButton.setEnabled(false);
				ourViewPanel.stopButton.setEnabled(true);
			} else {
				ourViewPanel.beginContinuousGrabButton.setEnabled(true);
				ourViewPanel.beginSingleGrabButton.setEnabled(true);
				ourViewPanel.stopButton.setEnabled(true);
			}
		} else if (currentStatusState == SignalLightComponent.State.WAIT) {
			// Cannot do anything
			ourViewPanel.emergencyPatientButton.setEnabled(false);
			// WAIT disables every listed button except Stop, which keeps whatever state it had.
			ourViewPanel.beginSingleGrabButton.setEnabled(false);
			ourViewPanel.beginContinuousGrabButton.setEnabled(false);
			ourViewPanel.skipButton.setEnabled(false);
			ourViewPanel.retakeButton.setEnabled(false);
			ourViewPanel.wakeupButton.setEnabled(false);
			ourViewPanel.sleepButton.setEnabled(false);
		} else if (currentStatusState == SignalLightComponent.State.READY) {
			// Most buttons except the grab buttons
			ourViewPanel.emergencyPatientButton.setEnabled(true);
			// READY keeps both grab buttons off because the device is already armed for capture,
			// while navigation and Stop stay enabled.
			ourViewPanel.beginSingleGrabButton.setEnabled(false);
			ourViewPanel.beginContinuousGrabButton.setEnabled(false);
			ourViewPanel.skipButton.setEnabled(true);
			ourViewPanel.retakeButton.setEnabled(true);
			ourViewPanel.wakeupButton.setEnabled(true);
			ourViewPanel.sleepButton.setEnabled(true);

			if (captureModeActive) {
				ourViewPanel.stopButton.setEnabled(true);
			} else {
				ourViewPanel.stopButton.setEnabled(true);
			}
		}
	}

	/**
	 * Rebuild our status text. We use the state of the application to calculate
	 * out status text so users have nice clean messages to read.
	 * 
	 * @param newStatus
	 *            you can choose to override our status by providing
	 *            "something more" than what we provide...
	 */
    private void updateStatusText(String newStatus) throws ApplicationException {
		// Default "do nothing" when there is no view panel:
		if (ourViewPanel == null) {
			return;
		}

		// Our new status text will consist of the current
		// placeholder, status and action message...
		StringBuffer buffy = new StringBuffer();

		// Example: with placeholder Upper Left, state READY, auto mode on and stored message M,
		// the text is the capture prefix and Upper Left, then the READY text, then the auto-mode
		// text, then M. The placeholder part is left out when the new message contains the
		// lowercase text error.
		if (currentPlaceholder != null) {
			// Append our "Acquiring Image of ..." prefix:
			// Only append if there's no error message
			if (newStatus == null
					|| (!newStatus.contains("error"))) 
			{
				String placeHolder = currentPlaceholder.getLocalizedLabel();
				buffy.append(myBundle.getString("acquire.status.message3"));
				buffy.append(" ");
				buffy.append(placeHolder);
				buffy.append(".  ");				
			}
				
		}

        // Now append our traffic light state...
		if (currentStatusState != SignalLightComponent.State.NOTREADY) {
			if (currentStatusState == SignalLightComponent.State.WAIT) {
                buffy.append(myBundle.getString("acquire.status.message4"));
                buffy.append("  ");
            }
            else if (currentStatusState == SignalLightComponent.State.READY) {
                buffy.append(myBundle.getString("acquire.status.message5"));
                buffy.append("  ");
            }

        }

		// Is AUTO mode on right now?
		if (autoModeActive) {
			buffy.append(myBundle.getString("acquire.status.message6"));
			buffy.append("  ");
		}

		// Now add the current status message...
		if (newStatus != null) {
			// A non-null argument replaces the stored message, so an empty string clears it while
			// null keeps the previous one.
			currentStatusMessage = newStatus;
		}
		if (currentStatusMessage != null) {
			buffy.append(currentStatusMessage);
		}

		// Update our status label
		ourViewPanel.statusTextArea.setText(buffy.toString());
	}

	/**
	 * 
	 * Configure the signal light. It is a simple, compact stand alone window
	 * that contains a traffic light that indicates the current status of the
	 * device (and acquire system). This makes it easy for technicians to see
	 * what the acquire panel status is without having to navigate to the Acquire
	 * view.
	 * 
	 */
	private void setupSignalLight() {

		// Created and positioned only on the first call; later calls just show or hide it.
		if (signalLight == null) {

			// Lazy load this thing, so it doesn't cost anything if not used...
            signalLightComponent = new SignalLightComponent();
			signalLight = new JFrame(myBundle
					.getString("acquire.signal.window.title"));
			signalLight.setAlwaysOnTop(true);
			
			signalLight.getContentPane().setLayout(new BorderLayout());
			signalLight.getContentPane().add(signalLightComponent, BorderLayout.CENTER);

			int width = INITIAL_SIGNAL_LIGHT_WIDTH;
			// The height is twice the width: 200 * 6 / 3 = 400.
			int height = width * 6 / 3;
			signalLight.setSize(width, height);

			// Cannot close this window from the UI, use status panel toggle
			// button for that...
			signalLight.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

			signalLight.addWindowListener(new WindowListener() {
				public void windowActivated(WindowEvent arg0) {
				}

				public void windowClosed(WindowEvent arg0) {
				}

				// Closing from the window decorations is routed through the toggle button, so the
				// visibility flag and the stored property follow the window.
				public void windowClosing(WindowEvent arg0) {
					// Ok, we can close the window, do this by simulating
					// clicking of the signal toggle button!
					ourViewPanel.signalToggleButton.doClick();
				}

				public void windowDeactivated(WindowEvent arg0) {
				}

				public void windowDeiconified(WindowEvent arg0) {
				}

				public void windowIconified(WindowEvent arg0) {
				}

				public void windowOpened(WindowEvent arg0) {
				}

			});

			// getLocationOnScreen requires the main frame to be showing, otherwise Swing throws
			// IllegalComponentStateException. The window goes to the frame's lower right corner: a
			// 1280 x 800 frame at (100, 50) with the 200 x 400 window gives (100 + 1280 - 200, 50
			// + 800 - 400) = (1180, 450).
			int w = signalLight.getWidth();
			int h = signalLight.getHeight();

			// Calculate where we should locate the status window by
			// looking up the location of the main JFrame window and
			// location ourselves in the lower right hand corner:
			
			// Get the screen co-ord of the main application window
			Point appLoc = Application.getJFrame().getLocationOnScreen();
			
			// Get the size of the main application window
			int mainWidth = Application.getJFrame().getWidth();
			int mainHeight = Application.getJFrame().getHeight();
			
			// Now get our top left corner location
			int winx = appLoc.x + mainWidth - w;
			int winy = appLoc.y + mainHeight - h;
			signalLight.setLocation(winx, winy);
		}

		// Set its properties based on the signalVisible...
		signalLight.setVisible(this.signalLightVisible);
	}

	/**
	 * Set the ui to represent the not ready status
	 * 
	 */
	private void setNotReadyStatus() throws ApplicationException {
		// The three status setters share one pattern. They update the light if it exists, colour
		// the status panel red, green or orange, store the state, then refresh the buttons and the
		// text, which read the stored state.
		if (signalLightComponent != null ) signalLightComponent.setState(SignalLightComponent.State.NOTREADY);
		if (ourViewPanel != null) {
			ourViewPanel.statusPanel.setBackground(Color.RED);
			ourViewPanel.statusButton.setBackground(Color.RED);
			ourViewPanel.statusPanel.repaint();
		}
		currentStatusState = SignalLightComponent.State.NOTREADY;
		updateToolbarButtons();
		updateStatusText(null);
	}

	/**
	 * Turn on the ready light...
	 * 
	 */
	private void setReadyStatus() throws ApplicationException {
		if (signalLightComponent != null ) signalLightComponent.setState(SignalLightComponent.State.READY);
		if (ourViewPanel != null) {
			ourViewPanel.statusPanel.setBackground(Color.GREEN);			
			ourViewPanel.statusButton.setBackground(Color.GREEN);
			ourViewPanel.statusPanel.repaint();
		}
		currentStatusState = SignalLightComponent.State.READY;
		updateToolbarButtons();
		updateStatusText(null);
		// Every call plays the ready beep. deviceCaptureWillStart skips the call when the state is
		// already READY, while deviceReady calls it for each ready event during a session.
		soundPlayerService.playCommonSound(SoundPlayerService.READY_BEEP);
	}

	/**
	 * Set the wait button on...
	 * 
	 */
	private void setWaitStatus() throws ApplicationException {
		if (signalLightComponent != null ) signalLightComponent.setState(SignalLightComponent.State.WAIT);
		if (ourViewPanel != null) {
			ourViewPanel.statusPanel.setBackground(Color.ORANGE);
			ourViewPanel.statusButton.setBackground(Color.ORANGE);
			ourViewPanel.statusPanel.repaint();
		}
		currentStatusState = SignalLightComponent.State.WAIT;
		updateToolbarButtons();
		updateStatusText(null);
	}

	// -------=========< DEVICE DRIVER LISTENER >=========-------

	/**
	 * This event fires before device capture starts.
	 */
	public void deviceCaptureWillStart(final DeviceDriver driver,
			final DeviceHardwareHandle handle) {
		bug.logMessage(this, "deviceCaptureWillStart event");
		// Important to do all this in the UI thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// Driver callbacks do their UI work in a Runnable queued with invokeLater, so
					// Swing state is only touched on the event thread. This one arms READY only
					// when it is not already set, which avoids a second beep.
					if(currentStatusState != SignalLightComponent.State.READY){
						setReadyStatus();
						bug.logMessage(this,"AcquireMediaModule - processingImageData =" + processingImageData);
					}
				} catch (ApplicationException e) {
					bug.logMessage(this,e.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * This event fires when the device is in the middle of capturing the image
	 */
	public void deviceCaptureStarted(final DeviceDriver driver,
			final DeviceHardwareHandle handle) {
		bug.logMessage(this, "deviceCaptureStarted event");
		// Important to do all this in the UI thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// Switches to WAIT and plays the loading sound while the device is capturing.
					setWaitStatus();
					soundPlayerService.playCommonSound(SoundPlayerService.LOADING_IMAGE);
					bug.logMessage(this,"AcquireMediaModule - processingImageData =" + processingImageData);					
				} catch (ApplicationException appEx) {
					bug.logMessage(this,appEx.getLocalizedMessage());
				}
			}
		});

		// Important: Do NOT TOUCH UI STUFF HERE, RENDERING NEEDS TO HAPPEN IN
		// THE EVENT QUEUE!
	}

	/**
	 * This event fires when each frame of a multi-frame (video) acquisition
	 * event is completed.
	 */
	public void deviceCaptureFrame(DeviceDriver driver,
			DeviceHardwareHandle handle, int frameNum) {
		// Nothing to do
	}

	/**
	 * Once we've received this, we're ready for data from the device
	 * 
	 */
	public void deviceCaptureComplete(final DeviceDriver driver,
			final DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "deviceCaptureComplete event");
		// Handle this request on the Swing Event handler thread...
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Image retrieval and storage run on the event thread, inside this queued
				// Runnable.
				try {
					// Get our image(s)...
					processCapturedImages(driver, handle);
					
					// Restart capture mode if it is the TWAIN driver.
					// Has to be done as late as possible.
					if (twainRestart && driverService.getCurrentDeviceDriver().getLocalizedLabel().contains("TwainDriver")) {	
						// When TWAIN restart is enabled and the current driver's label contains
						// TwainDriver, a new capture is scheduled 2,000 ms after processing
						// finishes.
						TimerTask restart = new TimerTask() {
							// The task runs on java.util.Timer's own background thread, not on the
							// Swing event thread, and calls initiateCaptureMode there; a failure
							// is only logged.
							public void run() {
								try {
									AcquireMediaModule.this.initiateCaptureMode();
								} catch (ApplicationException e) {
									bug.logMessage(this, "Timer Event error - trying to restart TWAIN device.");									
								}
							}
						};
						// Any earlier timer is cancelled first, so at most one restart is pending
						// at a time.
						if (twainRestartTimer != null)
							twainRestartTimer.cancel();
						twainRestartTimer = new Timer();
				        twainRestartTimer.schedule(restart, 2000);			   
					}			    			    
					
				} catch (ApplicationException appEx) {
					Application.getInstance().requestApplicationShutdown(appEx);
				}

			}
		});

		// Important: Do NOT TOUCH UI STUFF HERE, RENDERING NEEDS TO HAPPEN IN
		// THE EVENT QUEUE!
	}

	/**
	 * This event is fired whenever a capture attempt is aborted.
	 * 
	 */
	public void deviceCaptureAborted(final DeviceDriver driver,
			final DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "deviceCaptureAborted event");
		// Handle this request on the Swing Event handler thread...
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// An abort clears all three session flags and the GUI wait, and tells acquire
					// listeners that the session ended.
					captureModeActive = false;
					processingImageData = false;
					autoModeActive = false;
					setNotReadyStatus();
					guiService.setGuiWait(false);
					
					fireAcquireMediaListenerAcquireEndEvent();
					
					
				} catch (ApplicationException appEx) {
					Application.getInstance().requestApplicationShutdown(appEx);
				}

			}
		});
	}

	/**
	 * This method is called when the currently active/selected device for the
	 * active driver changes.
	 * 
	 */
	public void newDeviceSelected(DeviceDriver driver,
			DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "newDeviceSelected (deviceSelected) event received.");

		// Handling this event is simple, re-acquire our driver panel:
		bug.logMessage(this, "Calling updateDriverPanel from newDeviceSelected event..."); 
		// Runs on the caller's thread rather than through invokeLater. It rebuilds the device
		// panel, clears the main image and drops to not ready.
		updateDriverPanel();
		bug.logMessage(this, "Returned from call to updateDriverPanel from newDeviceSelected event.");
	}

	/**
	 * This method is called on all listeners when the currently active/selected
	 * device for the active driver is deselected.
	 */
	public void deviceDeselected(DeviceDriver driver, DeviceHardwareHandle handle)
			throws ApplicationException {
		bug.logMessage(this, "deviceDeselected event received.");
		// No code needed for this event, we can ignore it.
	}

	/**
	 * Whenever a device (or driver) error occurs, this method is fired so we
	 * can react to it.
	 * 
	 */
	public void deviceError(final DeviceDriver driver,
			final DeviceHardwareHandle handle, final String errorDisplayMessage)
			throws ApplicationException {
		bug.logMessage(this, "deviceError event");
		// Handle this request on the Swing Event handler thread...
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// Play an error noise accordingly
					soundPlayerService.playCommonSound(SoundPlayerService.ERROR_ALERT);
					// Reset our buttons and the view...
					captureModeActive = false;
					processingImageData = false;
					
					fireAcquireMediaListenerAcquireEndEvent();
					
					autoModeActive = false;
					setNotReadyStatus();
					// Errors end the session like an abort. The error text is set after
					// setNotReadyStatus, so it stays as the stored status message.
					updateStatusText(myBundle.getString("acquire.device.error.text"));
					guiService.setGuiWait(false);
					
				} catch (ApplicationException appEx) {
					Application.getInstance().requestApplicationShutdown(appEx);
				}

			}
		});
	}

    /**
     * Called when the device becomes ready. If capture mode is active, the ready status is restored on the event
     * dispatch thread.
     */
    public void deviceReady(DeviceDriver device, DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "deviceReady event");
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                try
                {
                    bug.logMessage(this, "captureModeActive flag = " + captureModeActive);

                    // Only a running session returns to READY. The empty string clears an older
                    // message, such as a device error.
                    if (captureModeActive == true)
                    {
                        setReadyStatus();
                        updateStatusText("");
                    }
                }
                catch (ApplicationException e)
                {
                    Application.getInstance().requestApplicationShutdown(e);
                }
            }
        });
    }

    /**
     * Called when the device is no longer ready; sets the not ready status on the event dispatch thread.
     */
    public void deviceNotReady(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "deviceNotReady event");
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Not ready is applied whether or not a session is running, and the stored
                    // message is cleared.
                    setNotReadyStatus();
                    updateStatusText("");
                }
                catch (ApplicationException e)
                {
                    Application.getInstance().requestApplicationShutdown(e);
                }
            }
        });
    }

    /**
     * Display the stat patient warning and create the stat patient unless the user declines.
     *
     * @throws ApplicationException
     * @throws OrmException
     */
    private void patientStat() throws ApplicationException, OrmException
    {
        // display warning dialog first
        int choice = 0;

        // adjust message based on format
        if (formatService.isVetFormat())
        {
            // show vet stat patient creation warning
            choice = JOptionPane.showConfirmDialog(ourViewPanel.imageDisplayPanelOuter, "<html>"
                + myBundle.getString("acquire.confirm.stat.patient.text1") + "<br />"
                + myBundle.getString("acquire.confirm.stat.patient.text2") + "<br />"
                + myBundle.getString("acquire.confirm.stat.patient.text3") + "<br />"
                + myBundle.getString("acquire.confirm.stat.patient.text4") + "</html>", myBundle
                .getString("acquire.confirm.stat.patient.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        }
        else
        {
            // show dental stat patient creation warning
            choice = JOptionPane.showConfirmDialog(ourViewPanel.imageDisplayPanelOuter, "<html>"
                + myBundle.getString("acquire.confirm.stat.patient.text1.dental") + "<br />"
                + myBundle.getString("acquire.confirm.stat.patient.text2") + "<br />"
                + myBundle.getString("acquire.confirm.stat.patient.text3") + "<br />"
                + myBundle.getString("acquire.confirm.stat.patient.text4") + "</html>", myBundle
                .getString("acquire.confirm.stat.patient.title.dental"), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        }

        // Only Yes creates the stat patient; No or closing the dialog (CLOSED_OPTION) cancels.
        if (choice != JOptionPane.YES_OPTION)
        {
            return;
        }

        // create the stat patient
        patientService.createStatPatient();
    }

    /**
     * This gets fired by the Layout Schematic when a placeholder is clicked on. Records the placeholder in the
     * acquisition order, or removes it again when the same placeholder is clicked twice in a row.
     *
     * @param source
     * @param modelSuppressed
     * @param placeholderName
     * @throws ApplicationException
     */
    public void locationClicked(Layout source, boolean modelSuppressed, String placeholderName)
        throws ApplicationException
    {

        // if for some reason we are running in the background, leave!
        if (modelSuppressed)
        {
            return;
        }
        Placeholder placeholder = currentLayout.getPlaceholder(placeholderName);
        // Traced: clicking A stores A in slot 1. Clicking B stores B in slot 2 and remembers B.
        // Clicking B again raises the count to 3, then steps it back twice while clearing slot 2,
        // leaving one entry. Clicking C then fills slot 2.
        placeholderCounter++;

        // A new entry that would not fit in the fixed arrays is not recorded.
        if (placeholderCounter >= locationSchematics.p.length
            && (locationClickedPrev == null || !locationClickedPrev.equals(placeholder)))
        {
            // With 19 entries, a further new click raises the count to 20, so the increment is
            // undone and the click only changes the current placeholder.
            placeholderCounter--;
            setCurrentPlaceholder(placeholder, true);
            updateStatusText(null);
            return;
        }

        if (placeholderCounter == 1)
        {
            locationSchematics.a[placeholderCounter] = placeholderCounter;
            locationSchematics.p[placeholderCounter] = placeholder;
        }
        else
        {
            if (locationClickedPrev == null)
            {
                locationSchematics.a[placeholderCounter] = placeholderCounter;
                locationSchematics.p[placeholderCounter] = placeholder;
                locationClickedPrev = placeholder;
            }
            else
            {
                if ((!locationClickedPrev.equals(placeholder)))
                {
                    locationSchematics.a[placeholderCounter] = placeholderCounter;
                    locationSchematics.p[placeholderCounter] = placeholder;
                    locationClickedPrev = placeholder;
                }
                else
                {
                    placeholderCounter--;
                    locationSchematics.a[placeholderCounter] = 0;
                    locationSchematics.p[placeholderCounter] = null;
                    placeholderCounter--;
                }

            }
        }
        setCurrentPlaceholder(placeholder, true);
        // Logs the order from slot 1, which relies on every slot up to the count holding a
        // placeholder.
        for (int i = 1; i <= placeholderCounter; i++)
        {

            bug.logMessage(this, "Acquire Order-" + locationSchematics.a[i] + "PlaceHolder Position-"
                + locationSchematics.p[i].getLocalizedLabel());
        }
        updateStatusText(null);
    }

    /**
     * Fired when the pointer moves onto a location of the schematic. Selects that placeholder and makes it the current
     * placeholder.
     */
    public void locationMoved(Layout source, boolean modelSuppressed, String placeholderName)
        throws ApplicationException
    {
        // if for some reason we are running in the background, leave!
        if (modelSuppressed)
        {
            return;
        }
        // The schematic selection is set by name first, and setCurrentPlaceholder then applies the
        // order-aware highlight. No entry is added to the user-defined order.
        schematicDisplayComponent.setSelectedPlaceholderName(placeholderName);

        Placeholder placeholder = currentLayout.getPlaceholder(placeholderName);
        setCurrentPlaceholder(placeholder, true);
        bug.logMessage(this, placeholder.getSchematicLocationX() + ", " + placeholder.getSchematicLocationY());
    }

    /**
     * Set up the main image display panel which is used to display the main viewing image.
     *
     * @throws ApplicationException
     */
    private void setupImagePanel() throws ApplicationException
    {
        // create the imageDisplayPanel
        imageDisplayPanel = new ImageDisplayPanel();
        ourViewPanel.imageDisplayPanelOuter.add(imageDisplayPanel, BorderLayout.CENTER);
        imageDisplayPanel.setBackground(IMAGE_BACKGROUND_COLOR);
        imageDisplayPanel.setDrawOutsideBorder(false);

        // set patient information on the image panel
        updatePatientGui();

        // add popup menu
        imageDisplayPanel.addMouseListener(new MouseListener()
        {
            public void mouseClicked(MouseEvent e)
            {
            }

            public void mouseEntered(MouseEvent e)
            {
            }

            public void mouseExited(MouseEvent e)
            {
            }

            public void mousePressed(MouseEvent e)
            {
                // Under X11 the popup trigger comes with the press.
                if (e.isPopupTrigger()) mouseReleased(e);
            }

            // A right-click offers the push-pull dialog for just the shown image. A double-click
            // hands the shown image, together with the filmstrip's whole list, to the double-click
            // service. Both do nothing when no image is shown.
            public void mouseReleased(MouseEvent e)
            {
                if (e.isPopupTrigger())
                {
                    if (imageDisplayPanel.getMediaSourceWrapper() != null)
                    {
                        List pushList = new ArrayList();
                        pushList.add(imageDisplayPanel.getMediaSourceWrapper());
                        try
                        {
                            pushPullGuiService.showPushPullDialog(AcquireMediaModule.this, null, null, pushList, true);
                        }
                        catch (ApplicationException e1)
                        {
                            Application.getInstance().requestApplicationShutdown(e1);
                        }
                    }
                }
                else
                {
                    if (e.getClickCount() == 2)
                    {
                        MediaSourceWrapper msw = imageDisplayPanel.getMediaSourceWrapper();
                        if (msw != null)
                        {
                            try
                            {
                                doubleClickService.handleMediaDoubleClicked(AcquireMediaModule.this, msw, ourFilmStrip
                                    .getMediaList());
                            }
                            catch (ApplicationException e1)
                            {
                                Application.getInstance().requestApplicationShutdown(e1);
                            }
                        }
                    }
                }
            }

        });
    }

    /**
     * This method sets the given msw as the primary, large image selected.
     *
     * @param wrapper
     * @throws ApplicationException
     */
    private void setMainImage(MediaSourceWrapper wrapper) throws ApplicationException
    {
        // if the components have not yet been setup, don't do anything
        if (imageDisplayPanel == null)
        {
            return;
        }

        // these drivers use a smaller display scale
        DeviceDriver dd = driverService.getCurrentDeviceDriver();
        if (dd != null)
        {
            // Only these two drivers change the panel's scale and scroll height; other drivers
            // leave whatever values the panel already has.
            if (dd.getName().equals("evadriver") || dd.getName().equals("demodriver"))
            {
                imageDisplayPanel.setScaleValue(.35f);
                imageDisplayPanel.setScrollHeight(1);
            }
        }

        // setup the imageDisplayPanel
        imageDisplayPanel.setMediaSourceWrapper(wrapper);
        // Passing null clears the panel and, when a preview window is chosen, the preview too. The
        // GUI wait is released at the end, so callers may set it before calling.
        imageDisplayPanel.repaint();

        bug.logMessage(this, "setMainImage: previewWindowKey = " + previewWindowKey);

        // process the preview window if it is currently open
        if (previewWindowKey != null)
        {
            PreviewWindow pw = previewService.get(previewWindowKey);
            bug.logMessage(this, "setMainImage: pw = " + pw);
            if (pw != null)
            {
                if (wrapper == null)
                {
                    pw.setMediaItem(null);
                }
                else
                {
                    pw.setMediaItem(wrapper.getMedia());
                }
            }
        }

        guiService.setGuiWait(false);
    }

    /* ----------------------------------------------------------- */
    /* Interface: MediaSource */
    /* ----------------------------------------------------------- */
    /**
     * Returns the localized label of this media source.
     */
    public String getLocalizedSourceLabel(MediaSource source)
    {
        return myBundle.getString("acquire.source.name");
    }

    /**
     * Returns 0 rather than failing when the list was never set, as in viewer-only mode.
     */
    public int getSourceImageCount(MediaSource source)
    {
        if (currentAcquiredMedia != null)
        {
            return currentAcquiredMedia.size();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Return the list of currently acquired MediaSourceWrapper object(s), or an empty list if nothing has been set up
     * yet.
     */
    public List<MediaSourceWrapper> getSourceImageList(MediaSource source) throws ApplicationException
    {
        // The field itself is returned, not a copy, so a caller that changes the list changes what
        // this module stores and shows.
        if (currentAcquiredMedia == null)
        {
            return new ArrayList<MediaSourceWrapper>();
        }

        return currentAcquiredMedia;
    }

    /**
     * This method gets called when a given image item 'msw' is transferred from the source to the destination. The
     * AcquireMediaModule does not do anything with this notification.
     */
    public void transferringImageFromSource(MediaSource source, MediaSourceWrapper msw) throws ApplicationException
    {
    }

    /**
     * Only asks the filmstrip to redraw. The filmstrip already holds the list reference given when
     * the view was built, so no list is passed here.
     */
    private void changeFilmstripMediaList() throws ApplicationException
    {
        bug.logMessage(this, "changeFilmstripMediaList called...");

        // update the filmstrip (if available at this time).
        if (ourFilmStrip != null)
        {
            bug.logMessage(this, "Setting the filmstrip to use the current media list.");
            ourFilmStrip.updateFilmStrip();
        }
    }

    /* ----------------------------------------------------------- */
    /* Interface: ThumbnailClickedListener */
    /* ----------------------------------------------------------- */
    public void filmstripThumbnailClicked(MediaSourceWrapper msw) throws ApplicationException
    {
        guiService.setGuiWait(true);
        bug.logMessage(this, "AcquireMediaModule- filmstripThumbnailClicked");

        // Wrappers without LayoutInfo are ignored. Otherwise the main image is cleared before the
        // new one is set, and the wrapper's layout and placeholder are selected without forcing a
        // layout reload.
        LayoutInfo li = null;
        if (msw.getCustomObject() instanceof LayoutInfo)
        {
            li = (LayoutInfo) msw.getCustomObject();
        }
        if (li == null)
        {
            return;
        }

        // setup main image and layout panels
        setMainImage(null);
        setMainImage(msw);
        bug.logMessage(this, "AcquireMediaModule- filmstripThumbnailClicked calls - setLayoutPlaceholder");
        setLayoutPlaceholder(li.getLayoutGenerateName(), li.getPlaceholderName(), false);
        guiService.setGuiWait(false);
    }

    /**
     * This method displays dialog boxes which let the user change the layout and placeholder that are currently
     * assigned to the msw object passed in.
     *
     * @param msw
     * @throws ApplicationException
     */
    private void editLayoutRegionView(MediaSourceWrapper msw) throws ApplicationException
    {
        if (msw == null)
        {
            throw new ApplicationException("Error 14: msw parameter is null.");
        }

        LayoutInfo li = null;
        if (msw.getCustomObject() instanceof LayoutInfo)
        {
            li = (LayoutInfo) msw.getCustomObject();
        }
        if (li == null)
        {
            return;
        }

        // Two choice dialogs pick a layout and then one of its placeholders, each preselecting the
        // item's current value. Cancelling either dialog leaves the item unchanged.
        String currentLayoutGeneratorName = li.getLayoutGenerateName();
        String currentPlaceholderGeneratorName = li.getPlaceholderName();

        // get list of layouts and order them into an array
        Set<String> layoutNames = layoutService.getLayoutGeneratorNames();
        int count = 0;
        TemplateItem defLayout = null;
        // Sized to the number of layout names and filled in the set's iteration order. When the
        // item's layout is not among them, the first entry is preselected.
        TemplateItem templateItems[] = new TemplateItem[layoutNames.size()];
        for (String n : layoutNames)
        {
            Layout l = layoutService.getLayout(n);
            TemplateItem l1 = new TemplateItem(n, l.getLocalizedLabel());
            templateItems[count] = l1;
            if (n.equals(currentLayoutGeneratorName))
            {
                defLayout = l1;
            }
            count++;
        }

        // make sure we always have a layout default
        if (defLayout == null)
        {
            defLayout = templateItems[0];
        }

        // put up list dialog to let user choose new layout
        TemplateItem selectedLayout = (TemplateItem) JOptionPane.showInputDialog(ourViewPanel, myBundle
            .getString("acquire.change.layout.text"), myBundle.getString("acquire.change.layout.title"),
            JOptionPane.PLAIN_MESSAGE, null, templateItems, defLayout);

        if (selectedLayout == null)
        {
            return;
        }

        // now that we have selected the layout, lets get the placeholders
        Layout l = layoutService.getLayout(selectedLayout.generatorName);
        Set<String> s = l.getPlaceholderNames();
        TemplateItem placeholderItems[] = new TemplateItem[s.size()];
        count = 0;
        TemplateItem defaultSelectedPlaceholder = null;
        for (String n : s)
        {
            Placeholder l1 = l.getPlaceholder(n);
            TemplateItem l2 = new TemplateItem(n, l1.getLocalizedLabel());
            placeholderItems[count] = l2;
            if (n.equals(currentPlaceholderGeneratorName))
            {
                defaultSelectedPlaceholder = l2;
            }
            count++;
        }

        // make sure we always have a default
        if (defaultSelectedPlaceholder == null)
        {
            defaultSelectedPlaceholder = placeholderItems[0];
        }

        // put up question dialog to choose the correct region for the image
        TemplateItem selectedPlaceholder = (TemplateItem) JOptionPane.showInputDialog(ourViewPanel, myBundle
            .getString("acquire.change.region.text"), myBundle.getString("acquire.change.region.title"),
            JOptionPane.PLAIN_MESSAGE, null, placeholderItems, defaultSelectedPlaceholder);

        if (selectedPlaceholder == null)
        {
            return;
        }

        // user has picked both the layout and placeholder - setup the media_source_wrapper
        LayoutInfo li1 = new LayoutInfo();
        li1.setLayoutGenerateName(selectedLayout.generatorName);
        li1.setPlaceholderName(selectedPlaceholder.generatorName);
        msw.setCustomObject(li1);

        // update the layout placeholder info in the media item
        LayoutPlaceholderDO layoutPlaceholder = new LayoutPlaceholderDO(selectedLayout.generatorName, selectedPlaceholder.generatorName);
        // Pairs for other layouts are dropped too, so after the edit the item carries only the
        // chosen pair before it is stored.
        msw.getMedia().getLayoutPlaceholderList().clear();
        msw.getMedia().getLayoutPlaceholderList().add(layoutPlaceholder);
        msw.getMedia().setDirtyFlag(true);
        try
        {
            seriesDAO.updateMediaItem(msw.getMedia(), true, false);
        }
        catch (OrmException e)
        {
            ormService.handleOrmException(e);
        }
        catch (IOException e)
        {
            ormService.handleOrmException(e);
        }

        bug
            .logMessage(this,
                "AcquireMediaModule - Calling setLayoutPlaceholder from editLayoutRegionView() ");

        // put the new image into the new placeholder.
        setLayoutPlaceholder(selectedLayout.generatorName, selectedPlaceholder.generatorName, false);
    }

    /**
     * Processes the media returned by the driver after a capture and decides whether another capture is started.
     *
     * @param driver
     * @param handle
     * @throws ApplicationException
     */
    private void processCapturedImages(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException
    {
        // Progress is reported as steps out of 11. processNewImages moves the bar through steps 2
        // to 10.
        int progress_max = 11;

        guiService.setGuiWaitProgress(1, progress_max);
        guiService.setGuiWaitText(myBundle.getString("acquire.status.message7"));

        // set processing flag while we are doing stuff with the data.
        processingImageData = true;

        // set a not ready status to stop the device while we are processing the returned information
        setNotReadyStatus();

        setMainPanel = false;
        // check for user aborts of the acquire process
        if (captureModeActive == false)
        {
            // Stop may be pressed while the device is still finishing. In that case the result is
            // never fetched from the driver.
            bug.logMessage(this, "Aborting processing, capture mode is not active!");
            guiService.setGuiWait(false);
            processingImageData = false;
            return;
        }

        bug.logMessage(this, "Processing data - capture mode is still active.");

        // Both preconditions fail with ApplicationException, which deviceCaptureComplete turns
        // into a shutdown request.
        if (currentPlaceholder == null)
        {
            throw new ApplicationException(
                "Error 15: Capture initiated and there is no current placeholder selected for the returned media.");
        }

        if (currentAcquiredMedia == null)
        {
            throw new ApplicationException(
                "Error 16: internal acquire database has not been setup.  No place to store image.");
        }

        List captured_media = driver.getMediaItem(handle);

        if (captured_media == null)
        {
            throw new ApplicationException("Error 18: Driver returned a null list of media item(s).");
        }
        bug.logMessage(this, "capturedMedia Size" + captured_media.size());

        processNewImages(captured_media, progress_max);

        // Now that we have added the images, detect the capture mode to determine if we need to get the
        // next placeholder or if we can finish up!
        if (autoModeActive)
        {

            // a user defined acquisition order takes precedence over the layout's acquire order
            if (placeholderCounter != 0)
            {
                // Auto mode with a user-defined order of three: the start moves to slot 1, then
                // each finished image advances to slot 2 and slot 3. After slot 3 the counters
                // reset, the session stops and the layout's first placeholder is reselected.
                if (placeholderRealtimeCounter < placeholderCounter)
                {
                    placeholderRealtimeCounter++;
                    Placeholder p = locationSchematics.p[placeholderRealtimeCounter];
                    setCurrentPlaceholder(p, true);
                    startCaptureForCurrentPlaceholder();
                    return;
                }
                else
                {
                    refreshDynamicOrderSetter();
                    stopAutoMode();
                    setLayoutPlaceholder(currentLayoutGeneratorName, null, false);
                }

            }
            else
            {

                // get the acquire order for the next placeholder
                int acquireOrder = currentPlaceholder.getAcquireOrder();
                // Without a user order the layout decides. After a placeholder with acquire order
                // 2, the one with order 3 is captured next. If no such placeholder exists, the
                // session stops and the first one is reselected; a placeholder with order 0 just
                // stops the session.
                if (acquireOrder == 0)
                {
                    // the current placeholder has no acquire order, so there is nothing more to capture
                    stopAutoMode();
                }
                else
                {
                    // find the next placeholder in the acquire order
                    Placeholder np = null;

                    np = findPlaceholderByAcquireOrderValue(acquireOrder + 1);

                    if (np != null)
                    {
                        setCurrentPlaceholder(np, true);

                        bug.logMessage(this, "starting another capture (point 1).");
                        startCaptureForCurrentPlaceholder();
                    }
                    else
                    {
                        // no more placeholders listed in the layout are left to be filled.
                        stopAutoMode();
                        setLayoutPlaceholder(currentLayoutGeneratorName, null, false);
                    }

                }
            }

        }
        else if (captureModeActive == true)
        {
            // not in auto mode, so just check to make sure the driver can handle another capture command.
            if (driver != null && handle != null)
            {
                // Outside auto mode the session continues only for hardware with an external
                // trigger, which is armed again for the same placeholder. Anything else ends the
                // session.
                if (handle.usesExternalTrigger())
                {
                    // this device uses an external trigger mechanism and therefore does not need auto-mode enabled.
                    bug.logMessage(this, "Driver supports external triggering, so we can start another capture...");
                    bug.logMessage(this, "starting another capture (point 2).");
                    startCaptureForCurrentPlaceholder();
                    return;
                }
            }

            // default - exit loop.
            bug.logMessage(this, "Driver does not support external triggering, stopping continuous capture mode.");
            captureModeActive = false;
            autoModeActive = false;
            setNotReadyStatus();
            fireAcquireMediaListenerAcquireEndEvent();
        }
    }
	/*
	 * Maps a tooth code to its tooth number in US or FDI numbering.
	 */

	private int getToothNumber(String codeString) throws ApplicationException {

		// Maps a tooth code to a number. The codes run from T-54210 to T-54520 in steps of 10.
		// They give 1 to 32 when the numbering is exactly US and the second value of each pair
		// otherwise, so T-54210 gives 1 or 18. Matching ignores case, an unknown code gives 0, and
		// toothNumbering must be set.
		if (codeString.equalsIgnoreCase("T-54210")){
			if(toothNumbering.equals("US"))
				return 1;
			else
				return 18;
		}

		if (codeString.equalsIgnoreCase("T-54220")){
			if(toothNumbering.equals("US"))
				return 2;
			else
				return 17;
		}	
		if (codeString.equalsIgnoreCase("T-54230")){
			if(toothNumbering.equals("US"))
				return 3;
			else
				return 16;
		}

		if (codeString.equalsIgnoreCase("T-54240")){
			if(toothNumbering.equals("US"))
				return 4;
			else
				return 15;
		}

		if (codeString.equalsIgnoreCase("T-54250")){
			if(toothNumbering.equals("US"))
				return 5;
			else
				return 14;
		}

		if (codeString.equalsIgnoreCase("T-54260")){
			if(toothNumbering.equals("US"))
				return 6;
			else
				return 13;
		}
		if (codeString.equalsIgnoreCase("T-54270")){
			if(toothNumbering.equals("US"))
				return 7;
			else
				return 12;
		}

		if (codeString.equalsIgnoreCase("T-54280")){
			if(toothNumbering.equals("US"))
				return 8;
			else
				return 11;
		}
		if (codeString.equalsIgnoreCase("T-54290")){
			if(toothNumbering.equals("US"))
				return 9;
			else
				return 21;
		}

		if (codeString.equalsIgnoreCase("T-54300")){
			if(toothNumbering.equals("US"))
				return 10;
			else
				return 22;
		}
		if (codeString.equalsIgnoreCase("T-54310")){
			if(toothNumbering.equals("US"))
				return 11;
			else
				return 23;
			}
		if (codeString.equalsIgnoreCase("T-54320")){
			if(toothNumbering.equals("US"))
				return 12;
			else
				return 24;
			}
		if (codeString.equalsIgnoreCase("T-54330")){
			if(toothNumbering.equals("US"))
				return 13;
			else
				return 25;
		}

		if (codeString.equalsIgnoreCase("T-54340")){
			if(toothNumbering.equals("US"))
				return 14;
			else
				return 26;
			}

		if (codeString.equalsIgnoreCase("T-54350")){
			if(toothNumbering.equals("US"))
				return 15;
			else
				return 27;
		}

		if (codeString.equalsIgnoreCase("T-54360")){
			if(toothNumbering.equals("US"))
				return 16;
			else
				return 28;
			}
		if (codeString.equalsIgnoreCase("T-54370")){
			if(toothNumbering.equals("US"))
				return 17;
			else
				return 38;
			}
		if (codeString.equalsIgnoreCase("T-54380")){
			if(toothNumbering.equals("US"))
				return 18;
			else
				return 37;
			}
		if (codeString.equalsIgnoreCase("T-54390")){
			if(toothNumbering.equals("US"))
				return 19;
			else
				return 36;
			}
		
		if (codeString.equalsIgnoreCase("T-54400")){
			if(toothNumbering.equals("US"))
				return 20; 
			else
				return 35; 
			}
		if (codeString.equalsIgnoreCase("T-54410")){
			if(toothNumbering.equals("US"))
				return 21;
			else
				return 34;
			}

		if (codeString.equalsIgnoreCase("T-54420")){
			if(toothNumbering.equals("US"))
				return 22; 
			else
				return 33; 
			}

		if (codeString.equalsIgnoreCase("T-54430")){
			if(toothNumbering.equals("US"))
				return 23; 
			else
				return 32; 
			}
		if (codeString.equalsIgnoreCase("T-54440")) {
			if(toothNumbering.equals("US"))
				return 24; 
			else
				return 31; 

		}

		if (codeString.equalsIgnoreCase("T-54450")) {
			if(toothNumbering.equals("US"))
				return 25; 
			else
				return 41; 	
		}

		if (codeString.equalsIgnoreCase("T-54460")) {
			if(toothNumbering.equals("US"))
				return 26; 
			else
				return 42; 
		}

		if (codeString.equalsIgnoreCase("T-54470")) {
			if(toothNumbering.equals("US"))
				return 27; 
			else
				return 43; 
		}

		if (codeString.equalsIgnoreCase("T-54480")) {
			if(toothNumbering.equals("US"))
				return 28; 
			else
				return 44; 
		}
		if (codeString.equalsIgnoreCase("T-54490")) {
			if(toothNumbering.equals("US"))
				return 29; 
			else
				return 45; 
		}

		if (codeString.equalsIgnoreCase("T-54500")) {
			if(toothNumbering.equals("US"))
				return 30; 
			else
				return 46; 
		}
		if (codeString.equalsIgnoreCase("T-54510")) {
			if(toothNumbering.equals("US"))
				return 31; 
			else
				return 47; 
		}
		if (codeString.equalsIgnoreCase("T-54520")) {
			if(toothNumbering.equals("US"))
				return 32; 
			else
				return 48; 
		}

		return 0; // code not valid

	}
	
	/*
	 * using mid value of all teeth; also collects all tooth numbers into clippingToothNumbers
	 */	
	
	private int getMidToothNumber(int[] toothNumbers) {

		// Sorts the array in place and takes the element at length / 2, the upper middle for an
		// even count. For tooth numbers 31, 2 and 3 the sorted array is 2, 3, 31, the result is 3,
		// and 2,3,31 is appended to clippingToothNumbers, which the caller resets first. Zeros
		// from unknown codes take part in the sort.
		Arrays.sort(toothNumbers);

		int mid=toothNumbers[toothNumbers.length/2];
		
		for (int toothNumber : toothNumbers) { 			 
			if (clippingToothNumbers == null)
				clippingToothNumbers = "" + toothNumber;
			else
				clippingToothNumbers = clippingToothNumbers + "," +  toothNumber;			
		} 
		
		return mid;
	}
	
	/*
	 * get the placeholder by mid tooth number
	 */
	
	private void findPlaceholdyByToothnumber(String toothNumber) throws ApplicationException {

		// Always sets clippingLayout to the full-mouth layout of the numbering system, but sets
		// clippingPlaceholder only on a match. Four exact tooth sets go straight to the Extra1 to
		// Extra4 placeholders. Other Extra placeholders are skipped, and otherwise the first
		// placeholder whose comma list contains the number wins. An exception for one placeholder
		// is logged and the search goes on.
		if(toothNumbering.equals("US"))
			clippingLayout = layoutService.getLayout("Full Mouth Examination");
		else
			clippingLayout = layoutService.getLayout("FDI Full Mouth Examination");

		bug.logMessage(this, "Clipping Tooth Numbers:" + clippingToothNumbers);


		for (String placeHolderName : clippingLayout.getPlaceholderNames()){				
			try {

				// Some tooth sets map only to one of the extra placeholders.
				if (clippingToothNumbers != null && clippingToothNumbers.equals("1,2,31,32")){
					// Compared with the sorted, comma-joined set that getMidToothNumber builds, so
					// a set must match exactly in ascending order; for example, 2,3,4,29,30,31
					// selects Extra2.
					if (placeHolderName.contains("Extra1")){
						clippingPlaceholder = clippingLayout.getPlaceholder(placeHolderName);
						return;
					}
					continue;
				}
				else if (clippingToothNumbers != null && clippingToothNumbers.equals("2,3,4,29,30,31")){
					if (placeHolderName.contains("Extra2")){
						clippingPlaceholder = clippingLayout.getPlaceholder(placeHolderName);
						return;
					}
					continue;
				}

				else if (clippingToothNumbers != null && clippingToothNumbers.equals("13,14,15,18,19,20")){
					if (placeHolderName.contains("Extra3")){
						clippingPlaceholder = clippingLayout.getPlaceholder(placeHolderName);
						return;
					}
					continue;
				}
				else if (clippingToothNumbers != null && clippingToothNumbers.equals("15,16,17,18")){
					if (placeHolderName.contains("Extra4")){
						clippingPlaceholder = clippingLayout.getPlaceholder(placeHolderName);
						return;
					}
					continue;
				}
				else if (placeHolderName.contains("Extra"))
					continue;

				Placeholder tempPlaceholder = clippingLayout.getPlaceholder(placeHolderName);
				String placeholderToothNumbers = tempPlaceholder.gettoothNumbers();
				if (placeholderToothNumbers != null && !placeholderToothNumbers.isEmpty() && placeholderToothNumbers != ""){
					String[] parts = placeholderToothNumbers.split(",");
					for( int j = 0; j < parts.length; j++) {
						if ( parts[j].equals(toothNumber) ){							
							bug.logMessage(this, "Add PlaceHolder: " + placeHolderName + " for number: " + toothNumber);
							clippingPlaceholder = tempPlaceholder;
							return;
						}
					}
				}

			}
			catch (Exception evt) {
				bug.logMessage(this, "Exception: " + evt.getMessage());
			}
		}

	}
	
	// Image processing and GUI update
	
	private void processNewImages (List<MediaItem> finalImages, int minNumberOfSteps) throws ApplicationException {
		// Each returned item is labelled, tied to a layout and placeholder, given suggested
		// treatments and overlays, added to a study, stored with a retry loop and handed to an
		// automatic DICOM send. Afterwards the last item is shown and other modules are told the
		// study changed. minNumberOfSteps serves only as the progress maximum.
		boolean ioCaptured = false;

		for (MediaItem im : finalImages) {
			bug.logMessage(this, "At the top of the processing loop.");

			MediaSourceWrapper msw = new MediaSourceWrapper();			// Make a new msw object for the list.

			// Intra-oral items, with modality IO in any case, are placed by their tooth codes
			// instead of by the current placeholder.
			if (im.getMetaDataValue("image.modality").equalsIgnoreCase("IO")) {

				// IO image

				// Reset variables used for change of layout, placeholder
				clippingPlaceholder = null;
				clippingLayout = null;
				clippingToothNumbers = null;

				ioCaptured = true;

				// Find the placeholder matching the teeth included in the image, using the middle tooth number.
				String codeValue = im.getMetaDataValue("code.value");
				bug.logMessage(this, "Modality is IO; Code values are: " + codeValue );
				if(codeValue != null) {

					// Each comma-separated code becomes a tooth number, or 0 when it is unknown. A
					// middle number of 0 skips the placeholder search.
					String[] parts = codeValue.split(",");
					int[] toothNumbers = new int[parts.length];
					for (int j = 0; j < parts.length; j++) {									
						int toothNumber = getToothNumber(parts[j]);
						toothNumbers[j] = toothNumber;
					}

					int midVal = getMidToothNumber(toothNumbers);
					bug.logMessage(this, "mid value is:" + midVal);
					if(midVal != 0)
						findPlaceholdyByToothnumber("" + midVal);

					// On a match the wrapper is labelled and filed under the clipping placeholder.
					// Without one it gets an empty label and no LayoutInfo, so filmstrip clicks
					// ignore it until updateCustomData gives it the item's stored pair or a
					// default.
					if (clippingPlaceholder != null && clippingLayout != null){
						LayoutInfo layoutInfo = new LayoutInfo();
						layoutInfo.setLayoutGenerateName(clippingLayout.getTypeName());
						layoutInfo.setPlaceholderName(clippingPlaceholder.getName());

						msw.setMedia(im); 									// Reference to the media 
						msw.setLocalizedLabel(clippingPlaceholder.getLocalizedLabel() + " - " + new Date().toString());				// Add label here
						msw.setCustomObject(layoutInfo);

						addLayoutPlaceholderToMedia(im, currentAcquiredMedia, clippingLayout.getTypeName(), clippingPlaceholder.getName());
					} else {
						// No matching placeholder found

						msw.setMedia(im); 									// Reference to the media 
						msw.setLocalizedLabel("");
					}

				}
			} else {

				// Every other modality uses the current layout and placeholder, which must be set.
				LayoutInfo layoutInfo = new LayoutInfo();
				layoutInfo.setLayoutGenerateName(currentLayoutGeneratorName);
				layoutInfo.setPlaceholderName(currentPlaceholder.getName());

				msw.setMedia(im); 									// Reference to the media 
				msw.setLocalizedLabel(currentPlaceholder.getLocalizedLabel() + " - " + new Date().toString());				// Add label here
				msw.setCustomObject(layoutInfo);

				bug.logMessage(this, "Adding current layout/placeholder to media item...");
				// The pairing is also stored on the media item, where updateCustomData can recover
				// it later.
				addLayoutPlaceholderToMedia(im, currentAcquiredMedia, currentLayoutGeneratorName, currentPlaceholder.getName());

			}

			bug.logMessage(this, "AcquireMediaModule - processCapturedImages- Captured Image Number:" + currentAcquiredMedia.size());


			// update progress for each imported image
			guiService.setGuiWaitProgress (2, minNumberOfSteps);

			// See if we have a (pre-)treatment pipe to apply. We get this from the current placeholder.
			bug.logMessage(this, "Applying any suggested media treatments...");
			ImageWrapper imageWrapper = (ImageWrapper)im;
			// In dental builds the tooth numbers come from the clipping set when one was built,
			// and otherwise from the current placeholder. The item is marked dirty so they are
			// saved.
			if(formatService.isDentalFormat()) {
				
			  //adding the tooth number to the image wrapper, 
			  // incase of clipping process we need to check the set for tooth numbers set
				if (clippingToothNumbers != null)
					imageWrapper.setToothNumbers(clippingToothNumbers);
				else 
					imageWrapper.setToothNumbers(currentPlaceholder.gettoothNumbers());
				imageWrapper.setDirtyFlag(true);
			}


			// When a clipping placeholder was found, the empty name is looked up as is. Otherwise
			// the current placeholder's suggested meta treatment is used.
			String metaTreatmentSet = "";
			if(clippingPlaceholder == null ) 
				metaTreatmentSet = currentPlaceholder.getSuggestedMetaTreatmentName();

			// If a meta treatment stack is suggested, go apply it.
			if (metaTreatmentSet != null) {
				MetaTreatment mt = metaTreatmentService.getMetaTreatment(metaTreatmentSet);
				if (mt != null) {
					mt.getTreatmentStack();
					if (im instanceof ImageWrapper) {
						// Copy over treatment operators into the current media item's pre-treatment stack.
						for (int j = 0; j < mt.getTreatmentStack().size(); j++) {
							// Operators are copied one at a time, in stack order, from the meta
							// treatment's stack into the image's pre-treatment stack.
							imageWrapper.getPreTreatmentStack().addOperator(mt.getTreatmentStack().getOperator(j));
						}
					}
				}
			}
			bug.logMessage(this, "Done applying PreTreatments.");

			// Apply a suggested demographic summary stack to the overlay stack, if parms are set.
			bug.logMessage(this, "Applying any suggested demographic  PreTreatments...");
			// Cluster properties are read again for every image, so changed overlay settings apply
			// to the next capture without a restart.
			getProperties();
			if (automaticOverlays) {
				MetaDataTemplate mt = metaDataTemplateService.getMetaDataTemplate(overlayTemplate);
				if (mt != null) {
					MetaDataStack ms = mt.getMetaDataStack();
					for (int j = 0; j < ms.size(); j++) {

						// Each annotation is pointed at this image before it joins the image's
						// metadata stack.
						Operator toAdd = ms.getOperator(j);
						((MetaDataAnnotation)toAdd).setMediaItem(imageWrapper);

						imageWrapper.getMetaDataStack().addOperator(toAdd);
					}
				}
			}

			// See if we need a new study for the media items.

			bug.logMessage(this, "Testing for a current study to append to...");
			guiService.setGuiWaitProgress (3, minNumberOfSteps);

			// A study is created only when none is current, and later images reuse its id. A
			// database failure offers a retry, and answering No abandons this and any later items.
			// A missing patient escapes as an ApplicationException.
			if (currentStudyId == null) {
				bug.logMessage(this, "Creating a new study....");

				boolean isSaved = false;
				while (isSaved == false) {
					OrmException heldException = null;

					try {
						if (currentPatientId == null)
							throw new ApplicationException ("Error 19: There is no current patient, unable to create a new study.");
						currentStudyId = patientService.createStudy();
						isSaved = true;
					} catch (OrmException ormEx) {
						heldException = ormEx;
					}

					if (heldException != null) {
						Application.getUtilities().getLogManager().warning ("ORME/IO error in acquire module during media capture.", heldException);
						int result = JOptionPane.showConfirmDialog(ourViewPanel, 
								myBundle.getString("acquire.save.retry.text"),
								myBundle.getString("acquire.save.retry.title"), 
								JOptionPane.YES_NO_OPTION);
						if (result == JOptionPane.NO_OPTION)
							return;
					}
				}
			}

			currentAcquiredMedia.add(msw);
			bug.logMessage(this, "Starting retry loop for persisting media item into DB and DFS...");
			guiService.setGuiWaitProgress (4, minNumberOfSteps);

			// Each image gets its own single-image series in the current study. The driver must
			// leave the series id empty. Then metadata is transferred, the small thumbnail
			// rendered, the item encoded into the series and the series updated.
			boolean isSaved = false;
			while (isSaved == false) {
				Exception heldException = null;

				try {
					// Create a new single image series entity to hold the media item.
					bug.logMessage(this, "Creating a new single image series entity to hold the media item...");
					SingleImageSeriesEntity sise = seriesDAO.createSingleImageSeries (currentStudyId);
					bug.logMessage(this, "Done, sise id = " + sise.getId());

					// The media (image) gets transferred into the single image series mf.

					if (im.getSeriesId() != null)
						throw new ApplicationException ("Error 20: The device driver set the media item series id, it should be null!");

					metaDataTransferService.updateMetaData (im, sise.getId());

					bug.logMessage(this, "Getting the thumbnail icon...");
					im.getThumbnail().getThumbnailIcon(THUMBNAIL_SIZE);

					// Persist the media item into the sise and then update it.

					bug.logMessage(this, "Encoding media item into series - this will fire up the dfs...");
					seriesDAO.encodeMediaItem(sise, im);


					bug.logMessage(this, "Updating the sise back into the DB");
					seriesDAO.updateSeries (sise);

					im.getThumbnail().getThumbnailIcon(LARGE_THUMBNAIL_SIZE);

					isSaved = true;
				} catch (OrmException ormEx) {
					heldException = ormEx;
				} catch (IOException ioEx) {
					heldException = ioEx;
				}

				if (heldException != null) {
					Application.getUtilities().getLogManager().warning ("ORME/IO error in acquire module during media capture.", heldException);
					// A full disk is recognised by this exact message text. The user is told and
					// the rest of the processing is skipped, with no retry offered.
					if (heldException.getLocalizedMessage().contains("Unable to create file, disc capacity exceeded.")) {
						JOptionPane.showMessageDialog(null,
								myBundle.getString("acquire.disc.space.error"),
								myBundle.getString("acquire.disc.space.title"), 
								JOptionPane.ERROR_MESSAGE);
						return;
					}
					int result = JOptionPane.showConfirmDialog(ourViewPanel, 
							myBundle.getString("acquire.save.retry.text"),
							myBundle.getString("acquire.save.retry.title"), 
							JOptionPane.YES_NO_OPTION);
					if (result == JOptionPane.NO_OPTION)
						return;

					// Before a retry, any series id the failed attempt set is cleared, so the
					// check above does not reject the next attempt.
					im.setSeriesId(null); // Reset the seriesId in case it was set during the attempted save.
				}
			}
			bug.logMessage(this, "End of retry loop.");


			// start a Dicom Autosend thread
			myMedia.clear();
			// myMedia is reused for every image, so the thread gets its own copy; otherwise the
			// next iteration's clear could empty the list while the send is running.
			myMedia.add(msw);
			final List<MediaSourceWrapper> sendList = new ArrayList<MediaSourceWrapper>(myMedia);

			im.getThumbnail();
			// The send runs on its own thread, so processing continues without waiting for it. Its
			// result only decides what is logged and shown.
			Thread theThread = new Thread(new Runnable(){
				@Override
				public void run() {
					String returnVal = autoDicomSendServer(sendList);
					if(returnVal.equals("AUTOPASS")){
						if(modeService.isPmMode() == false)
							guiService.setGuiWaitText (myBundle.getString("acquire.status.message.dicom.send"));
						bug.logMessage(this, "Auto-Send Completed Successfully");
					} else if(returnVal.equals("EMPTLIST")){
						bug.logMessage(this, "Empty List");
					} else if(returnVal.equals("NOMEDIA")){
						bug.logMessage(this, "No media");
					}
					guiService.setGuiWait (false);
				}
			});
			// Thread.setDefaultUncaughtExceptionHandler is JVM-wide, so this sets the handler for
			// every thread that has none of its own, not only for the send thread.
			Thread.setDefaultUncaughtExceptionHandler(ApplicationDefaultExceptionHandler.getInstance());
			theThread.start();

			bug.logMessage("THREAD", "Acquired New Images Thread Number: " + theThread.getId());
			bug.logMessage("THREAD", "Total Memory: " + Runtime.getRuntime().totalMemory());
			bug.logMessage("THREAD", "Free Memory: " + Runtime.getRuntime().freeMemory());			
		}
		bug.logMessage(this, "End of loop over all returned media.");

		guiService.setGuiWaitProgress (6, minNumberOfSteps);
		guiService.setGuiWaitProgress (7, minNumberOfSteps);
		guiService.setGuiWaitProgress (8, minNumberOfSteps);

		// update gui accordingly
		bug.logMessage(this, "Displaying the last image in the set.");
		try {

			// The newest wrapper is shown. An empty list is caught and only logged.
			setMainImage(currentAcquiredMedia.get(currentAcquiredMedia.size()-1));		// Display the last image we added
		} catch (IndexOutOfBoundsException ex){
			bug.logMessage(this, "AcquireMediaModule - processCapturedImages- setMainImage - currentAcquiredMedia.size() failed");
		}

		setMainPanel = true; 
		guiService.setGuiWaitProgress (9, minNumberOfSteps);

		// update gui accordingly
		guiService.setGuiWaitProgress (10, minNumberOfSteps);

		bug.logMessage(this, "Firing study update so other modules can do stuff...");

		// Other modules are notified once, after the loop over all returned items.
		patientService.fireStudyUpdate();				// In case any other modules are registered and waiting for this sort of thing.

		imageDisplayPanel.repaint();

		guiService.setGuiWait (false);

		// Processing is marked finished before older images are flushed from memory; the first and
		// the last image stay loaded.
		processingImageData = false;
		checkForMediaToFreeUp();

		bug.logMessage(this, "Processing state change!");

		userService.recordChange("Image Captured.", "ACQUIRE_IMAGE");

		imagesCaptured++;

		// If an IO image was captured, restore the main window on top so the user can
		// see it was saved.
		if (ioCaptured == true) {
			// Restore the main window to the front and minimize the capture device window.
			
			Application.getJFrame().setState(JFrame.NORMAL);
			// After an intra-oral capture the main window is restored and raised.
			Application.getJFrame().toFront();
			Application.getJFrame().repaint();

			try {
				// An external command then minimises another window by its title. A failure to
				// start the command is ignored.
				Runtime.getRuntime().exec("window /min \"YOSHIDA\"");
			} catch (IOException e) {
			}

		}

	}
	
		/**
		 * Sends the given wrappers to every auto-send destination in turn and reports NOMEDIA,
		 * EMPTLIST, AUTOFAIL or AUTOPASS. Destinations without a remote AE title are skipped. The
		 * first failed send shows an error and returns, leaving later destinations unsent. The GUI
		 * wait is cleared in every outcome through the finally block.
		 */
		private String autoDicomSendServer(List<MediaSourceWrapper> myMedia) {
	   		
	   		if (myMedia == null) // If no media then dont send to DICOM Server
	   		{
				bug.logMessage(this, "myMedia is null, no images to send ");
				return "NOMEDIA";
	   		}
	   		
				 try{
					 
					 List<String> autoSendList = new ArrayList<String>();

					 autoSendList = dicomSendService.retrieveAutoSendList();
					
					 /*
					  * If no auto-send list is setup then do nothing
					  */
					 
					if (autoSendList.size() ==0){
						bug.logMessage(this, "No Auto-send server setup");
						return "EMPTLIST";
						
					}
					bug.logMessage(this, "Auto-Send DICOM Server List Size=" + autoSendList.size());

	          // Destinations are tried in the order the auto-send list returns them, each with a
	          // fresh sender.
	          for(int k=0;k<autoSendList.size();k++){
	        	  DicomSend.DicomDestinationInfo myDdest = dicomSendService.retrieveServerInfo(autoSendList.get(k));
	        	  int ret = 0;
	        	  
	        	  DicomSendImpl dp = new DicomSendImpl();
	        	  
	  				guiService.setGuiWaitText(myBundle.getString("acquire.status.message.performing.dicom.send") + myDdest.remoteAET); 

	        	  if( myDdest.remoteAET != null) {

						dp.setCalledAET(myDdest.remoteAET);
						dp.setRemoteHost(myDdest.address);
						dp.setCalling(myDdest.localAET);
						bug.logMessage(this, "info.port"+ myDdest.port);
						bug.logMessage(this, "integer conversion of parseInt"+ Integer.parseInt(myDdest.port));
						dp.setRemotePort(Integer.parseInt(myDdest.port));
						dp.setStorageCommitment(false);
						dp.setPackPDV(true);
						dp.setTcpNoDelay(true);
						
						// sendImages gets the whole list, which processNewImages fills with just
						// the newest image.
						boolean success = dp.sendImages(myMedia);
						
						guiService.setGuiWait(false); 
					

						if (success == false) // If auto-send was unsuccessful inform the user
						{
							JOptionPane.showMessageDialog(Application.getInstance(), myBundle.getString("acquire.DICOM.auto.send.failure")
									+myDdest.remoteAET + "\n" + myBundle.getString("acuire.DICOM.auto.send.failure.message1")+
											"\n" + myBundle.getString("acuire.DICOM.auto.send.failure.message2"), myBundle.getString("acquire.dicom.auto.send"), JOptionPane.ERROR_MESSAGE);
							
	 						return "AUTOFAIL";
						}
						else //Inform user when dicom send is successful
						{
							guiService.setGuiWaitText(myBundle.getString("acquire.DICOM.auto.send.server") + myDdest.remoteAET +
									myBundle.getString("acquire.dicom.auto.send.successful"));
							bug.logMessage(this, "Auto-Send to DICOM Server-" + myDdest.remoteAET+ "successful");
							
							dp = null;
							
							guiService.setGuiWait(false);
						}

	        	  }
				
	          }
	          return "AUTOPASS";
				}
	    		catch (ApplicationException ae) {
					bug.logMessage(this, "AutoDicomSendServer error");
					Application.getInstance().requestApplicationShutdown(ae);
					return "AUTOPASS";
				} finally {
					guiService.setGuiWait(false);
				}
		}

	/***************************************************************************
	 * this is invoked in response to "start capture" events (ex: when the user
	 * presses the "capture button" on the schematic screen, or when
	 * "autoModeActive" is true and an image has just been captured, thus the
	 * system is ready to capture another).
	 **************************************************************************/
	private void startCaptureForCurrentPlaceholder() throws ApplicationException
	{
		/***********************************************************************
		 * if we don't have GUI objects, we should not have been called. If
		 * errors are encountered here, bail way out of the application.
		 **********************************************************************/
		if (ourViewPanel == null)
			throw new ApplicationException("Error 21: Media capture initiated but no GUI is available to display in.");
		
		/***********************************************************************
		 * There is no current patient, show message and bail out.
		 **********************************************************************/
		if (currentPatientId == null)
		{
			if(!modeService.isPmMode())
			{
				JOptionPane.showMessageDialog(ourViewPanel, myBundle.getString("acquire.no.patient.text"));
			}
			
			// Capture needs a patient id from patientChangeEvent. Without one the session flags
			// are cleared and acquire listeners get an end event; the message is suppressed in PM
			// mode.
			captureModeActive = false;
			autoModeActive = false;
			fireAcquireMediaListenerAcquireEndEvent();

			guiService.setGuiWait(false);
			return;
		}
		
		
		/*
		 * The check on space can only be done if enabled by the user.
		 * Default session size is set first and check for available space to make sure capture can start
		 */
		
		sizeCheck = TextUtilities.convertNullToEmptyString(propertiesService.getProperty(this, "check.space"));
		
		// The space check runs only when the check.space property reads yes in any case; a missing
		// value reads as empty and skips it. An I/O error during the check is only logged, and
		// capture proceeds.
		if(sizeCheck.equalsIgnoreCase("yes"))
		{
			guiService.setGuiWaitText(myBundle.getString("acquire.status.message.checking.space"));
			try
			{
				if(!checkSpaceRequirement())
				{
					captureModeActive = false;
					autoModeActive = false;
					fireAcquireMediaListenerAcquireEndEvent();
					JOptionPane.showMessageDialog(ourViewPanel, myBundle.getString("acquire.message.low.harddrive.space"),
		            		myBundle.getString("aquire.title.low.harddrive.space"), JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
			catch(IOException e)
			{
				bug.logMessage(this, "IO Exception encountered");
			}
		}
		// End of check for space
		
		if(!checkForJVMMemory()){
			
			JOptionPane.showMessageDialog(ourViewPanel, myBundle.getString("acquire.message.low.ram.space"),
            		myBundle.getString("acquire.title.low.ram.space"), JOptionPane.WARNING_MESSAGE);
			
			// The memory check runs on every start and may flush older images and run the garbage
			// collector several times before it gives up and ends the session here.
			captureModeActive = false;
			autoModeActive = false;
			fireAcquireMediaListenerAcquireEndEvent();
			return;
		}
		// The first capture of an auto run with a user-defined order moves to slot 1, and
		// entryCheck keeps later captures in the same run from jumping back to it.
		if (this.autoModeActive && placeholderCounter!=0 && !entryCheck )
		{
			entryCheck = true;
			placeholderRealtimeCounter = placeholderRealtimeCounter +1;
			setCurrentPlaceholder(locationSchematics.p[1],true);
		}
		
		// Set before the driver checks. displayNoDriverSelectedMessage clears it again when no
		// device is available.
		processingImageData = true;

		/***********************************************************************
		 * These may have changed since the instantiation of this instance of
		 * the media capture engine, so we must double-check it each time.
		 **********************************************************************/
		DeviceDriver driver = driverService.getCurrentDeviceDriver();
		DeviceHardwareHandle hardware = driverService.getCurrentHardware();
		
		// The GUI wait is released before the device is started, since the captured result arrives
		// later through deviceCaptureComplete.
		guiService.setGuiWait(false);
		if (driver != null && hardware != null)
		{
			/*
			 * Capture only starts when the database connection is available.
			 */
			if(ormService.ormOkay())
			{
				setWaitStatus();
				
				bug.logMessage(this, "calling driver.captureMedia to start capture process...");
				driver.captureMedia(hardware);
			}
			else
			{
				JOptionPane.showMessageDialog(ourViewPanel, myBundle.getString("acquire.database.connection.error.text"), 
						myBundle.getString("acquire.database.connection.error.title"), JOptionPane.ERROR_MESSAGE);
			}

		}
		else
			displayNoDriverSelectedMessage();
	}

	/**
	 * Ends the session and notifies listeners before showing the modal message.
	 */
	private void displayNoDriverSelectedMessage() throws ApplicationException
	{
		autoModeActive = false;
		captureModeActive = false;
		processingImageData = false;

		fireAcquireMediaListenerAcquireEndEvent();

		JOptionPane.showMessageDialog(ourViewPanel, myBundle
				.getString("acquire.no.device.driver.selected.text1")
				+ "\n" + myBundle.getString("acquire.no.device.driver.selected.text2"));
	}

	/**
	 * Always clears the flags, fires the end event and shows the stopped message. The device is
	 * told to abort only while a capture session is active, which requires a current driver.
	 */
	private void stopAutoMode() throws ApplicationException
	{

		processingImageData = false;

		if (autoModeActive)
		{
			autoModeActive = false;
		}
		if (captureModeActive)
		{
			DeviceDriver driver = driverService.getCurrentDeviceDriver();
			DeviceHardwareHandle hardware = driverService.getCurrentHardware();

			driver.captureAbort(hardware);

		}

	
		captureModeActive = false;

		fireAcquireMediaListenerAcquireEndEvent();
		setNotReadyStatus();
		updateStatusText(myBundle.getString("acquire.status.message8"));
		guiService.setGuiWait(false);
	}

	/**
	 * Loads the layout when forced or when the name changes, stores it as last used, syncs the
	 * combo box and then picks a placeholder. The given id is used if the layout has it, else
	 * acquire order 1, else the first name. Only a null id with an empty layout is an error.
	 */
	public void setLayoutPlaceholder(String layoutGeneratorName, String id, boolean reloadRegardless)
			throws ApplicationException
	{
		/***********************************************************************
		 * grab that newly-selected layout
		 **********************************************************************/
		if (reloadRegardless || (!layoutGeneratorName.equals(currentLayoutGeneratorName)))
		{
			/**
			 * Ensure that we have the latest configuration
			 */
			currentLayout = layoutService.getLayout(layoutGeneratorName);
			currentLayoutGeneratorName = layoutGeneratorName;
			schematicDisplayComponent.setLayoutObject(currentLayout);
			ourViewPanel.sidePanel.revalidate();
			
			propertiesService.setProperty(this, "layoutgen.lastused", currentLayoutGeneratorName);
		}
		// Selecting an index makes JComboBox fire its action listeners. Once updateTemplateList
		// has attached its handler, that handler runs inside this call: it resets the user order
		// and selects acquire order 1 before the placeholder below is applied.
		if(ourViewPanel != null)
		{
			for(int i=0; i<ourViewPanel.templateComboBox.getItemCount(); i++)
			{
				if(((TemplateItem)ourViewPanel.templateComboBox.getItemAt(i)).generatorName.equals(currentLayoutGeneratorName))
				{
					ourViewPanel.templateComboBox.setSelectedIndex(i);
					break;
				}
			}
		}
		
		/***********************************************************************
		 * Select the placeholder that comes first according to the layout's
		 * acquire order. If we cannot find any match or were not specifically
		 * told which placeholder to use, just go with the first available one
		 * (acquire order = 1) or the very first one in the list if no acquire
		 * order information is available.
		 **********************************************************************/
		if (id == null)
		{
			// A null id means start of sequence: acquire order 1, or the first name the layout
			// yields when no placeholder has order 1.
			Placeholder p = findPlaceholderByAcquireOrderValue(1);
			if (p == null){
				// nothing to see here, we cannot do anything at all -- bail
				if (!currentLayout.getPlaceholderNames().iterator().hasNext())
					throw new ApplicationException("Error 22: Invalid layout selectect, there are no placeholders in the layout.");

				String firstName = currentLayout.getPlaceholderNames().iterator().next();
				setCurrentPlaceholder(currentLayout.getPlaceholder(firstName), true);
			}
			else
				setCurrentPlaceholder(p, true);
		}
		else if (!currentLayout.getPlaceholderNames().contains(id))
		{
			Placeholder p = findPlaceholderByAcquireOrderValue(1);
			if (p == null){	
				if (currentLayout.getPlaceholderNames().iterator().hasNext())
				{
					String firstName = currentLayout.getPlaceholderNames().iterator().next();
					setCurrentPlaceholder(currentLayout.getPlaceholder(firstName), true);
				}
			}
			else
			{
				setCurrentPlaceholder(p, true);
				// In this branch the remembered name, which setCurrentPlaceholder has just set, is
				// cleared again.
				lastUsedPlaceholder=null;
			}
		}
		else
		{
			setCurrentPlaceholder(currentLayout.getPlaceholder(id), true);
		}
		
		
		bug.logMessage(this, "AcquireMediaModule- setLayoutPlaceholder() Exit");
	}

	/**
	 * Every change of the current placeholder goes through here. It records the name for
	 * updateTemplateList, updates the region label and, when asked, the schematic highlight, then
	 * sets the exposure projection values.
	 */
	private void setCurrentPlaceholder(Placeholder placeholder, boolean moveSchematicSpotlight) throws ApplicationException
	{
		
		currentPlaceholder = placeholder;
		lastUsedPlaceholder = placeholder.getName();

		if (ourViewPanel != null){
			
			String labelText = placeholder.getLocalizedLabel();
			ourViewPanel.regionViewLabel.setText(labelText);
			
		
		}
		
		
		if (moveSchematicSpotlight)
		{
				// Without a user order the highlight shows the placeholder's acquire order. Before
				// a run starts the whole user order is drawn, except right after its last entry
				// was removed, when a plain highlight appears. During a run the highlight moves
				// only onto placeholders that are in the order.
				if(placeholderCounter == 0 ){
					schematicDisplayComponent.setSelectedPlaceholderName(placeholder.getName(),
							Integer.toString(placeholder.getAcquireOrder()));
				}else{
					if (placeholderRealtimeCounter==0 && entryCheck==false) {
							
						if (!prevAcquireOrder.equals (Integer.toString(placeholderCounter + 1 ))){
							schematicDisplayComponent.setSelectedPlaceholderName(placeholder
									.getName(), locationSchematics.p);
							prevAcquireOrder = Integer.toString(placeholderCounter);
						}else
							schematicDisplayComponent.setSelectedPlaceholderName(placeholder
									.getName(), "");
					}else {
							
							for (int i=1; i <=placeholderCounter ;i++){
								if (placeholder.equals(locationSchematics.p[i])){
									
									schematicDisplayComponent.setSelectedPlaceholderName(placeholder
										.getName(), locationSchematics.p);
									
								}
							}
					   }
				
				}
		}
		
			// "Extra" and "default" placeholders get generic projection values
			if ( placeholder.getName().equalsIgnoreCase("Extra") || placeholder.getName().equals("default") ) {
				
				// Names are compared as a whole, so a placeholder named Extra1 takes the other
				// branch.
				xrayExposureService.addProjectionValues(true);
			}else{
			
				xrayExposureService.addProjectionValues(false);	
	
			}
	
	}

	/**
	 * Next with a user order steps through the slots and wraps from the last slot to slot 1, so
	 * three entries go from slot 3 to slot 1, and an unstarted run goes to slot 1. Without one it
	 * takes acquire order plus one, and past the end it reselects the layout's first placeholder.
	 * A current placeholder with order 0 only shows a message.
	 */
	private void gotoNextOrPrevious(boolean next) throws ApplicationException
	{
		if(currentPlaceholder == null)
			throw new ApplicationException("Error 23: No placeholder is active, can not move to next or previous.");

		int order = currentPlaceholder.getAcquireOrder();


		
		if (next)
		{
			if(order == 0)
			{
				JOptionPane.showMessageDialog(ourViewPanel, myBundle.getString("acquire.no.sequence.text"));
			}
			else
			{
				Placeholder nextup = null;
				
				if(placeholderCounter!=0)
				{
					
					if (placeholderRealtimeCounter==placeholderCounter)
					{
						placeholderRealtimeCounter=1;
						nextup = locationSchematics.p[placeholderRealtimeCounter];
					} else
					{
					
						placeholderRealtimeCounter = placeholderRealtimeCounter+1;
						nextup = locationSchematics.p[placeholderRealtimeCounter];
					}
				}
				else
				{
				
					order++;
					/* find placeholder with acquire order value+1 */ 
				
					nextup =  findPlaceholderByAcquireOrderValue(order);
					
				}
					
				if (nextup != null)
					setCurrentPlaceholder(nextup, true);
				else
				{
					// past the end of the sequence, start over with the layout's first placeholder
					setLayoutPlaceholder(currentLayoutGeneratorName, null, false); 
					
				}
			}
		}
		
		else // Requested previous
		{
			
			// Previous from order 1 wraps to the highest order in the unbroken run that starts at
			// 1. With orders 1, 2, 3 and 5 it stops at the missing 4 and selects order 3. This
			// branch is taken even when a user order exists, because the layout order is checked
			// first.
			if(order == 0)
			{
				JOptionPane.showMessageDialog(ourViewPanel, myBundle.getString("acquire.no.sequence.previous.text"));
			}
			
			else if(order == 1)
			{
				Placeholder previous = null;
				/*
				 * Wrap around to the placeholder with the highest acquire order
				 * in the unbroken sequence starting at 1.
				 */ 
				int lastPlaceholder = currentLayout.getPlaceholderNames().size();
				for (int i = 1; i <= lastPlaceholder; i++){
					
					Placeholder tempPlaceholder =   findPlaceholderByAcquireOrderValue(i);
				
					if (tempPlaceholder != null)
						previous = tempPlaceholder ;
					else
						break;
				}
				
				if (previous != null)
					setCurrentPlaceholder(previous, true);
					
			}
			else
			{
				// Otherwise a user order steps back and wraps from slot 1 to the last slot.
				// Without one, the placeholder with order minus one is chosen, and the selection
				// stays put when none exists.
				Placeholder previous =null; 
				if(placeholderCounter != 0){
				
					if (placeholderRealtimeCounter==1){
					
						placeholderRealtimeCounter = placeholderCounter;
						previous=locationSchematics.p[placeholderRealtimeCounter];
					
					}else {
						
						placeholderRealtimeCounter=placeholderRealtimeCounter-1;
						previous = locationSchematics.p[placeholderRealtimeCounter];
						
					}
					
				}else {
					order--;
					previous =  findPlaceholderByAcquireOrderValue(order);
				
				}
				
				if (previous != null)
					setCurrentPlaceholder(previous, true);

			}
		}
		updateStatusText(null);
	}
	/**
	 * Linear search over the layout's placeholder names. The first match in the set's iteration
	 * order wins, and a missing layout or a missing order gives null.
	 */
	private Placeholder findPlaceholderByAcquireOrderValue(int order)
			throws ApplicationException
	{
		if (currentLayout == null)
			return null;
		Iterator<String> iter = currentLayout.getPlaceholderNames().iterator();
		while(iter.hasNext())
		{
			String s = iter.next();
			Placeholder p = currentLayout.getPlaceholder(s);
			if(p.getAcquireOrder() == order)
				return p;
		}
		return null;
	}
	

	@Override
	public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {
		// Builds a fresh preference set each time the dialog opens, keeping the widgets in fields
		// so commitPreferenceDialog can read them. A stored preview key that no longer exists is
		// dropped first, so the dropdown then starts at the first available window.
		if (previewWindowKey!=null && !previewWindowKey.equals("None") && !previewService.getPreviewKeys().contains(previewWindowKey)){
			bug.logMessage(this,"already selected preview window is no longer in the list.  Setting key to null.");
			previewWindowKey=null;
		}
		PreferenceSet set = preferenceService.createPreferenceSet();
		set.setName("Acquire");
		set.setIconLabel(myBundle.getString("acquire.icon.label"));
		set.setTitle(myBundle.getString("acuire.options.title"));
		set.setSubSet(false);
		set.setPath("");
		set.setWeight(4);
		set.setToolTipText(myBundle.getString("acuire.options.text"));
		set.setIcon(iconGeneratorService.getIcon("fix_64.png"));
		
		if (previewService.getCount()>0){
			previewWindowGuiDropDown = (GuiParameterDropDown) guiParameterService.GUIParameterFactory("GuiParameterDropDown", 
					myBundle.getString("preview.window.for.aquire.image"), "", 20,true);
			// The first key offered becomes the initial choice when no window was chosen before.
			String firstKey=null;
			for (String key:previewService.getPreviewKeys()){
				if (firstKey==null) firstKey = key;
				previewWindowGuiDropDown.add(key, key);
			}
			// None is offered as an ordinary entry, so choosing it stores the text None as the
			// key.
			previewWindowGuiDropDown.add("None", "None");

			if (previewWindowKey==null)
				previewWindowGuiDropDown.setInitialValue(firstKey);
			else
				previewWindowGuiDropDown.setInitialValue(previewWindowKey);
			
			set.add(previewWindowGuiDropDown);

		} else {
			GuiParameterLabel label = (GuiParameterLabel) guiParameterService.GUIParameterFactory("GuiParameterLabel", 
				myBundle.getString("preview.window.for.aquire.image"), "", 20,true);
			label.setText(myBundle.getString("no.preview.window.found"));
			previewWindowGuiDropDown =null;
			set.add(label);
		}

		
		// The sound type takes effect as soon as it changes, without going through the undo
		// invoker.
		soundType = (GuiParameterDropDown)(guiParameterService.GUIParameterFactory("GuiParameterDropDown", 
				myBundle.getString("acquire.sounds.dropdown.label"), "", 7,true));
		soundType.add("type1", "Beeps");
		soundType.add("type2", "Male Voice");
        soundType.setInitialValue(soundTypes);
        soundType.setEnabled(soundsSetting);
		set.add(soundType);
		soundType.addGUIParameterChangeListener(new GuiParameterChangeListener() {
				
			@Override
			public void dataChanged(GuiParameterData data, boolean silent) throws ApplicationException {
				soundTypes = soundType.getValue();
				soundPlayerService.setSoundType(soundTypes);
			}
		});
		

		useSounds = (GuiParameterBoolean)(guiParameterService.GUIParameterFactory("GuiParameterBoolean", 
				myBundle.getString("acquire.sounds.setting"),"Check this box to enable all sounds", 6, true));
		
		useSounds.setInitialValue(soundsSetting);

		set.add(useSounds);

		// Real user changes become undoable commands, and silent notifications are ignored. undo
		// swaps the stored old value with the current one, so calling it a second time restores
		// the change, and that is why redo simply calls undo.
		useSounds.addGUIParameterChangeListener(
        	new GuiParameterChangeListener(){
				@Override
				public void dataChanged(GuiParameterData data, boolean silent) throws ApplicationException {
					if (!silent){
						preferenceService.getInvoker().invoke(new Command() {
							boolean oldValue;

							@Override
							public boolean canRedo() {
								return true;
							}

							@Override
							public boolean canUndo() {
								return true;
							}

							@Override
							public void execute() throws ApplicationException {
								oldValue=soundsSetting;
								soundsSetting = useSounds.getValue();
								soundType.setEnabled(soundsSetting);
								soundPlayerService.setSoundEnabled(soundsSetting);
							}

							@Override
							public String getName() {
								return myBundle.getString("acquire.sounds.setting");
							}

							@Override
							public void redo() throws ApplicationException {
								undo();
							}

							@Override
							public void undo() throws ApplicationException {
								boolean oldValue1=oldValue;
								oldValue=soundsSetting;
								soundsSetting=oldValue1;
								useSounds.setValue(soundsSetting, false, false);
								soundType.setEnabled(soundsSetting);
								soundPlayerService.setSoundEnabled(soundsSetting);
							}
					});					
				}			        		
			}
        });
		
		//this get the "Restart gui" setting for the TWAIN interface.
		twainRestartGui = (GuiParameterBoolean)guiParameterService.GUIParameterFactory("GuiParameterBoolean", 
				myBundle.getString("acquire.twain.restart.title"), myBundle.getString("acquire.twain.restart.tooltip"), 7 ,true);
		// Same undoable pattern for the TWAIN restart flag. The flag only reaches the stored
		// property when the dialog is committed.
		twainRestartGui.setInitialValue(twainRestart);
		set.add(twainRestartGui);

		twainRestartGui.addGUIParameterChangeListener(
	    		new GuiParameterChangeListener(){
				@Override
				public void dataChanged(GuiParameterData data, boolean silent) throws ApplicationException {
					if (!silent){
						preferenceService.getInvoker().invoke(new Command() {
							boolean oldValue;

							@Override
							public boolean canRedo() {
								return true;
							}

							@Override
							public boolean canUndo() {
								return true;
							}

							@Override
							public void execute() throws ApplicationException {
								oldValue=twainRestart;
								twainRestart=twainRestartGui.getValue();
							}

							@Override
							public String getName() {
								return myBundle.getString("acquire.twain.restart.title");
							}

							@Override
							public void redo() throws ApplicationException {
								undo();
							}

							@Override
							public void undo() throws ApplicationException {
								boolean oldValue1=oldValue;
								oldValue=twainRestart;
								twainRestart=oldValue1;
								twainRestartGui.setValue(twainRestart, false, false);
							}
					});					
				}			        		
			}
	    });

		// Adds one layout dropdown per species, in list order, each listing that species' layouts
		// and preset to its default. In vet builds one more dropdown for patients without species
		// follows, and commitPreferenceDialog relies on that order when it saves.
		speciesList = listService.generateList("species", null);
		speciesDropDowns.clear();
		for (KeyValueListItem item:speciesList){
			GuiParameterDropDown down = (GuiParameterDropDown) guiParameterService.GUIParameterFactory("GuiParameterDropDown", 
					myBundle.getString("species.list1.Vet")+item.getValue()+":",myBundle.getString("species.list2.Vet")+item.getValue(), 4,true);
			String defaultLayoutGeneratorNameBySpecies = layoutService.getDefaultLayoutGeneratorNameBySpecies(item.getKey());
			bug.logMessage(this,"key,default = "+item.getKey()+", "+defaultLayoutGeneratorNameBySpecies);
			for (String layoutName:layoutService.getLayoutGeneratorNamesBySpecies(item.getKey())){
				down.add(layoutName, layoutService.getLayout(layoutName).getLocalizedLabel());
			}
			down.setInitialValue(defaultLayoutGeneratorNameBySpecies);
			speciesDropDowns.add(down);
			set.add(down); 
		}
		if (formatService.isVetFormat()){
			GuiParameterDropDown down = (GuiParameterDropDown) guiParameterService.GUIParameterFactory("GuiParameterDropDown", 
					myBundle.getString("default.layout.stat.patient1.Vet"),myBundle.getString("default.layout.stat.patient2.Vet"), 4,true);
			String defaultLayoutGeneratorNameBySpecies = layoutService.getDefaultLayoutGeneratorNameBySpecies(null);
			for (String layoutName:layoutService.getLayoutGeneratorNamesBySpecies(null)){
				down.add(layoutName, layoutService.getLayout(layoutName).getLocalizedLabel());
			}
			down.setInitialValue(defaultLayoutGeneratorNameBySpecies);
			speciesDropDowns.add(down);
			set.add(down); 
		}
		else if (formatService.isDentalFormat()){

			final GuiParameterDropDown gpdd = (GuiParameterDropDown) guiParameterService.GUIParameterFactory("GuiParameterDropDown", 
					myBundle.getString("default.layout.Human"),myBundle.getString("default.layout.tooltip.Human"), 4,true);
			
			// Changing the numbering refills the default-layout dropdown with that system's
			// layouts, selects the system's default and marks the preferences as changed.
			toothNumberingRadio = (GuiParameterRadio) guiParameterService.GUIParameterFactory("GuiParameterRadio", 
					myBundle.getString("acquire.options.tooth.number.mode"),myBundle.getString("acquire.options.tooth.number.tooltip"), 3,true);
			toothNumberingRadio.add("US", myBundle.getString("acquire.options.tooth.number.us"));
			toothNumberingRadio.add("FDI", myBundle.getString("acquire.options.tooth.number.fdi"));

			try {
				// The numbering is read again from the cluster store each time the dialog opens. A
				// read failure is only logged, and the radio falls back to US when no value is
				// known.
				toothNumbering = propertiesService.getClusterProperty("tooth.numbering.system");
			} catch (OrmException e) {
				bug.logMessage(this, "Could not read cluster property ToothNumbering.");
			}
			if (toothNumbering!=null)
				toothNumberingRadio.setInitialValue(toothNumbering);
			else 
				toothNumberingRadio.setInitialValue("US");
			
			toothNumberingRadio.addGUIParameterChangeListener(new GuiParameterChangeListener() {
				@Override
				public void dataChanged(GuiParameterData data, boolean silent) throws ApplicationException {
					toothNumbering = toothNumberingRadio.getValue();
					prefChanged=true;
					
					gpdd.removeAll();
					
					for (String layoutName:layoutService.getLayoutGeneratorNameByNumbering(toothNumbering)){
						gpdd.add(layoutName, layoutService.getLayout(layoutName).getLocalizedLabel());
					}
					gpdd.UpdateList();
					
					String defaultLayoutGeneratorNameByNumbering = layoutService.getDefaultLayoutGeneratorNameByNumbering(toothNumbering);
					gpdd.setValue(defaultLayoutGeneratorNameByNumbering, false, false);
				}
			});
			set.add(toothNumberingRadio);
			
			String defaultLayoutGeneratorNameByNumbering = layoutService.getDefaultLayoutGeneratorNameByNumbering(toothNumbering);
			for (String layoutName:layoutService.getLayoutGeneratorNameByNumbering(toothNumbering)){
				gpdd.add(layoutName, layoutService.getLayout(layoutName).getLocalizedLabel());
			}
			gpdd.setInitialValue(defaultLayoutGeneratorNameByNumbering);
			speciesDropDowns.add(gpdd);			
			set.add(gpdd);
			

			pedioDefaultAge = (GuiParameterString) guiParameterService.GUIParameterFactory("GuiParameterString", 
					myBundle.getString("acquire.options.pedio.Human"),myBundle.getString("acquire.options.pedio.tooltip.Human"), 5,true);
			// The pediatric age field starts from the loaded value, and edits go straight into
			// pedioAge.
			pedioDefaultAge.setValue(pedioAge, false, false);
			pedioDefaultAge.addGUIParameterChangeListener(new GuiParameterChangeListener() {
				@Override
				public void dataChanged(GuiParameterData data, boolean silent) throws ApplicationException {
					pedioAge = pedioDefaultAge.getValue();
					prefChanged=true;
				}
			});
			set.add(pedioDefaultAge);		
		}
			
		List<PreferenceSet> list = new ArrayList<PreferenceSet>();
			
		list.add(set);		
		return list;
	}

	@Override
	public void commitPreferenceDialog() throws ApplicationException {
		// Writes back what the dialog holds: the preview key, stored as empty for none, the
		// default layouts per species in vet builds, and the pediatric age, numbering and default
		// layout in dental builds.
		if (previewWindowGuiDropDown!=null)
			previewWindowKey = previewWindowGuiDropDown.getValue();
		else
			previewWindowKey=null;
		
		if (previewWindowKey == null)
			propertiesService.setProperty(this,"preview.windowkey", "");
		else
			propertiesService.setProperty(this,"preview.windowkey", previewWindowKey);
		
		// Dropdown i belongs to species i, and the last dropdown to patients without species,
		// matching the order in which the dialog added them.
		if (formatService.isVetFormat()){		
			int i=0;
			for (KeyValueListItem item:speciesList){
				String value = speciesDropDowns.get(i++).getValue();
				layoutService.setDefaultLayoutGeneratorNameBySpecies(item.getKey(), value);
			}
			String value = speciesDropDowns.get(speciesDropDowns.size()-1).getValue();
			layoutService.setDefaultLayoutGeneratorNameBySpecies(null, value);
		}
		else if (formatService.isDentalFormat()){
			// The age is written only when it differs from 12, the value getProperties falls back
			// to when nothing is stored.
			if (!pedioDefaultAge.getValue().equals("12")){
				try {
					propertiesService.setClusterProperty("pedioAge",pedioDefaultAge.getValue());
				} catch (OrmException e) {
				}
			}
			try {
				propertiesService.setClusterProperty("tooth.numbering.system", toothNumbering);
			} catch (OrmException e) {
				bug.logMessage(this, "Could not write cluster property ToothNumbering.");
			}
			layoutService.setDefaultLayoutGeneratorNameByNumbering(toothNumbering, speciesDropDowns.get(0).getValue());
		}
		// The capture mode is written back only when a dental widget marked a change and
		// initiateCaptureMode has read a mode.
		if (prefChanged && captureMode!=null)
		{
			propertiesService.setProperty(this, "default.capture.mode", captureMode);
			prefChanged=false;
		}		
		// initialize treats any stored value other than true as off.
		propertiesService.setProperty(this,"restart.twain.devices",(twainRestart)?"true":"false ");
	}

	@Override
	public void closePreferenceDialog() throws ApplicationException {		
	}


	@Override
	public void patientChangeEvent(OwnerEntity owner, PatientEntity patient, StudyEntity study) throws ApplicationException {
		// A patient counts as changed when one side is null and the other is not, or when both
		// exist with different ids. The study is then closed and, once the view exists, the image,
		// patient text and template list are rebuilt. For a study passed in below, its id is taken
		// only when one is already current, so a null id stays null.
		if (currentPatientId==null && patient!=null || 
				patient==null && currentPatientId!=null ||
				currentPatientId!=null && patient!=null && !currentPatientId.equals(patient.getId())					
				){
			bug.logMessage(this, "Patient changed and we must close the current study!");
			currentStudyId = null;
			lastUsedPlaceholder=null;
			if (patient!=null)
				currentPatientId = patient.getId();
			else
				currentPatientId = null;
			
			if (ourViewPanel!=null){
				setMainImage(null);				
				updatePatientGui();
				updateTemplateList();
			}
		}
			
		if (study==null){
			if (currentStudyId!=null){
				currentStudyId=null;
			}
			setMainImage(null);
		}
		else{
			if (currentStudyId==null){
				currentStudyId = null;
			}
			else
				currentStudyId = study.getId();
			setMainImage(null);
		}
		
		// The filmstrip is refreshed, and any wrapper lacking layout info gets some, so its
		// thumbnail reacts to clicks.
		changeFilmstripMediaList();
		updateCustomData();
		
		
	}

	@Override
	public void studyCreatedEvent(StudyEntity study) throws ApplicationException {		
	}

	@Override
	public void studyUpdatedEvent(StudyEntity study) throws ApplicationException {
		changeFilmstripMediaList();
		updateCustomData();
	}

	@Override
	public void studyMediaLoadedEvent(StudyEntity study) throws ApplicationException {
		// A newly loaded study clears the main image before the filmstrip is refreshed.
		setMainImage(null);
		changeFilmstripMediaList();
		updateCustomData();
	}
	
	/*
	 * Set the current patient, owner and study id to the service.
	 * Get the last study, and check if the user wishes to reuse it or
	 * create a new one.  Update current state in PatientService.
	 */
	public void verifyStudy() throws ApplicationException, OrmException, IOException {
		// Decides whether the next capture appends to the patient's current or last study. Outside
		// PM mode, a study updated 90 minutes ago (5,400,000 ms, under 7,200,000) prompts the
		// user, while one updated three hours ago leads to a new study. PM mode reuses a study
		// updated within 5 seconds without asking.
		PatientEntity patient = patientService.getCurrentPatient();
		StudyEntity study = patientService.getCurrentStudy();
		boolean reuseExistingStudy = false;
		StudyEntity lastStudy;
		
		if (patient == null) {
			// no patient: leave the current study id as it is
		} else if (study == null) { // no current study: look at the patient's last study
			
			lastStudy = studyDAO.retrieveLastStudy(patient.getId());
			if (lastStudy == null) {
				currentStudyId = null;
			} else {
				if (modeService.isPmMode()) {
					if (new Date().getTime() - lastStudy.getUpdateTimestamp() < STUDY_IS_NEW_TIME) {
						reuseExistingStudy = true;
						currentStudyId = lastStudy.getId();
					} else if (new Date().getTime() - lastStudy.getUpdateTimestamp() < STUDY_DELTA_TIME) {
	        			// prompt for append / new study
	        			Object[] options = {myBundle.getString("acquire.append.button.text"),
	        								myBundle.getString("acquire.new.button.text")};
	        			// options[1], the new-study button, is the default. Only the first button
	        			// returns OK_OPTION, which equals YES_OPTION (0); closing the dialog
	        			// returns CLOSED_OPTION and also leads to a new study.
	        			int n = JOptionPane.showOptionDialog(Application.getJFrame(),
	        			"<html>" + myBundle.getString("acquire.append.last.study.text1") + "<br/>" + 
		        	   		myBundle.getString("acquire.append.last.study.text2") + "</html>", 
        					myBundle.getString("acquire.append.last.study.title"),
        					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
        					null, options, options[1]);
	        			if (n == JOptionPane.OK_OPTION) {
	        				reuseExistingStudy = true;
	        				currentStudyId = lastStudy.getId();
	        			} else {
	        				currentStudyId = null;
	        			}
	        		}
				} else {
					if (new Date().getTime() - lastStudy.getUpdateTimestamp() < STUDY_DELTA_TIME) {
	        			// prompt for append / new study
	        			Object[] options = {myBundle.getString("acquire.append.button.text"),
	        								myBundle.getString("acquire.new.button.text")};
	        			int n = JOptionPane.showOptionDialog(Application.getJFrame(),
	        			"<html>" + myBundle.getString("acquire.append.last.study.text1") + "<br/>" + 
		        	   		myBundle.getString("acquire.append.last.study.text2") + "</html>", 
        					myBundle.getString("acquire.append.last.study.title"),
        					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
        					null, options, options[1]);
	        			if (n == JOptionPane.OK_OPTION) {
	        				reuseExistingStudy = true;
	        				currentStudyId = lastStudy.getId();
	        			} else {
	        				currentStudyId = null;
	        			}
	        		} else {
						currentStudyId = null;
	        		}
				}
			}
		} else { // a current study is set: offer to append if it was updated within two hours
			if (modeService.isPmMode()) {
				if (new Date().getTime() - study.getUpdateTimestamp() < STUDY_IS_NEW_TIME) {
					reuseExistingStudy = true;
					currentStudyId = study.getId();
				} else if (new Date().getTime() - study.getUpdateTimestamp() < STUDY_DELTA_TIME) {
	        			// prompt for append / new study
	        		Object[] options = {myBundle.getString("acquire.append.button.text"),
	        							myBundle.getString("acquire.new.button.text")};
	        		int n = JOptionPane.showOptionDialog(Application.getJFrame(),
	        			"<html>" + myBundle.getString("acquire.append.last.study.confirm.text1") + "</html>", 
        				myBundle.getString("acquire.append.last.study.title"),
        				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
        				null, options, options[1]);
	        		if (n == JOptionPane.OK_OPTION) {
	        			reuseExistingStudy = true;
	        			currentStudyId = study.getId();
	        		} else {
	        			currentStudyId = null;
	        		}
	        	}
	        } else {
    			if (new Date().getTime() - study.getUpdateTimestamp() < STUDY_DELTA_TIME) {
	        		// prompt for append / new study
	        		Object[] options = {myBundle.getString("acquire.append.button.text"),
	        							myBundle.getString("acquire.new.button.text")};
	        		int n = JOptionPane.showOptionDialog(Application.getJFrame(),
	        			"<html>" + myBundle.getString("acquire.append.last.study.confirm.text1") + "</html>", 
        				myBundle.getString("acquire.append.last.study.title"),
        				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
        				null, options, options[1]);
	        		if (n == JOptionPane.OK_OPTION) {
	        			reuseExistingStudy = true;
	        			currentStudyId = study.getId();
	        		} else {
	        			currentStudyId = null;
	        		}
	        	} else {
	    			currentStudyId = null;
	    		}
    		}
		}
		
		// Reuse passes only the study id. Otherwise the current owner and patient ids are passed
		// with the study id, which is null when a new study is wanted.
		if (reuseExistingStudy) {
			bug.logMessage(this, "Reloading an old study: id = " + currentStudyId);
            guiService.setGuiWait(true);
        	patientService.setCurrentOwnerPatientStudy(null, null, currentStudyId);
            guiService.setGuiWait(false);
		} else {
			Long ownerId = null;
			OwnerEntity owner = patientService.getCurrentOwner();
			if (owner != null) ownerId = owner.getId();
			Long patientId = null;
			PatientEntity newPatient = patientService.getCurrentPatient();
			if (newPatient != null) patientId = newPatient.getId();
			patientService.setCurrentOwnerPatientStudy(ownerId, patientId, currentStudyId);
		}
	}

	/*
	 * Given the current study id, load the media for this study
	 */
    private void reloadStudy() throws ApplicationException, OrmException, IOException {
		currentAcquiredMedia.clear();
		List<MediaSourceWrapper> dbList = patientService.getStudyMedia();
		
		// convert the retrieved DB list into an acquire list
        int count = 1;
        for (MediaSourceWrapper mediaSourceWrapper : dbList) {
        	MediaItem media = mediaSourceWrapper.getMedia();
        	
        	String localLabel = "Image " + count;
            MediaSourceWrapper msw = new MediaSourceWrapper();
            msw.setMedia(media);
            msw.setLocalizedLabel(localLabel);
            LayoutInfo layoutInfo = new LayoutInfo();
            
            // check that we have a layout/placeholder in the item
            if (media.getLayoutPlaceholderList().size() > 0) {
            	LayoutPlaceholderDO lpdo = media.getLayoutPlaceholderList().get(0);
                layoutInfo.setLayoutGenerateName(lpdo.getLayoutName());
                layoutInfo.setPlaceholderName(lpdo.getPlaceholderName());
            } else {
                layoutInfo.setLayoutGenerateName("default");
                layoutInfo.setPlaceholderName("default");
            }

            msw.setCustomObject(layoutInfo);
            
        	this.currentAcquiredMedia.add(msw);
            count++;
		}
        setNotReadyStatus();
        changeFilmstripMediaList();
	}
    
    
	/*
	 * Take the currentAcquiredMedia list and make sure that all the custom objects are set to something.
	 */
	private void updateCustomData() throws ApplicationException {
		// Wrappers that already carry a custom object are left alone. The others get the first
		// stored layout/placeholder pair of their item, or default/default when the item has none.
		MediaItem media = null;
		
		for (MediaSourceWrapper mediaSourceWrapper : currentAcquiredMedia) {
			if (mediaSourceWrapper.getCustomObject() == null) {
				media = mediaSourceWrapper.getMedia();
	        	LayoutInfo layoutInfo = new LayoutInfo();
	        	if (media.getLayoutPlaceholderList().size() > 0) {
	        		LayoutPlaceholderDO lpdo = media.getLayoutPlaceholderList().get(0);
	        		layoutInfo.setLayoutGenerateName(lpdo.getLayoutName());
	        		layoutInfo.setPlaceholderName(lpdo.getPlaceholderName());
	        	} else {
	        		layoutInfo.setLayoutGenerateName("default");
	        		layoutInfo.setPlaceholderName("default");
	        	}
				mediaSourceWrapper.setCustomObject(layoutInfo);
			}
		}
	}
	
	/*
	 * Pulls the current patient entity and uses it to build a patient 
	 * information text display in the module view GUI.
	 */
	private void updatePatientGui() throws ApplicationException {
		
		// To handle case when GUI still being created; not ready yet.
		if (ourViewPanel == null) return;
		
		// get current patient and owner, use it update gui fields with patient info
		PatientEntity pe = patientService.getCurrentPatient();
		
		String br = "\n";
		String br2 = "\n\n";
		
		// Rebuilds the patient text from scratch each time. The document is emptied, then the
		// name, the deleted and STAT tags, the owners (vet only), the id, species and breed (vet
		// only), the birth date and the colour (vet only) are appended.
		JTextPane patientInfoTextPane = ourViewPanel.patientInfoTextPane;
		StyledDocument doc = patientInfoTextPane.getStyledDocument();
    	
    	// Make sure all styles are added
    	TextUtilities.addStylesToDocument(doc);
    	
    	// Empty the whole document
        try {
        	doc.remove(0, doc.getLength());
        } catch (BadLocationException ble) {
        	// nothing to remove
        }
		
		if (pe == null) {
			TextUtilities.appendString(patientInfoTextPane, doc,
					br + myBundle.getString("acquire.no.patient.text2") + br2 + myBundle.getString("acquire.no.patient.text3"),
					myBundle.getString("acquire.no.patient.title"));
		} else {
        	TextUtilities.appendString(patientInfoTextPane, doc, br, "regular");
        	
        	String patientFullName = TextUtilities.concatinateNamesFML(pe.getPatientFirstName(), pe.getPatientMiddleName(), pe.getPatientLastName());
        	patientInfoTextPane.setLogicalStyle(doc.getStyle("title"));
			TextUtilities.appendString(patientInfoTextPane, doc,
					patientFullName + br2, "title");
			
			// STAT and DELETED tags
			if (pe.isDeleted()) {
				TextUtilities.appendString(patientInfoTextPane, doc, 
        				myBundle.getString("acquire.deleted.patient.text") + br2, myBundle.getString("acquire.deleted.patient.title"));
			}
			if (pe.isStatPatient()) {
				TextUtilities.appendString(patientInfoTextPane, doc, 
        				myBundle.getString("acquire.stat.patient.text") + br2, myBundle.getString("acquire.stat.patient.title"));
			}
			
        	// Owner - only in VET format
    		if (formatService.isVetFormat()) {
    			TextUtilities.appendString(patientInfoTextPane, doc, 
    				myBundle.getString("acquire.patient.info.owner.Vet"), "bold");
    			boolean first = true;
    			if (pe.getOwners().size() > 0) {
    				
    				// Owners are joined with a slash, so two owners appear as first/second.
    				for (OwnerEntity oe : pe.getOwners()) {
        				if (first) first = false; else TextUtilities.appendString(patientInfoTextPane, doc, "/", "regular");
						String ownerFullName = TextUtilities.concatinateNamesLFM(
								oe.getOwnerFirstName(), oe.getOwnerMiddleName(),oe.getOwnerLastName());
	        			TextUtilities.appendString(patientInfoTextPane, doc, 
	        					ownerFullName, "regular");
	        		}
    				TextUtilities.appendString(patientInfoTextPane, doc, 
							br, "regular");
    			} else {
    				TextUtilities.appendString(patientInfoTextPane, doc, 
    					myBundle.getString("acquire.patient.info.no.owner.Vet") + br, "regular");
    			}
        	}
    		
    		// patient id
			TextUtilities.appendString(patientInfoTextPane, doc, 
					myBundle.getString("acquire.patient.info.id"), "bold");
			TextUtilities.appendString(patientInfoTextPane, doc, 
					pe.getPatientId() + br, "regular");
			
        	// Species and Breed - only in VET format
			String appendNone = myBundle.getString("acquire.patient.info.none");
			if (formatService.isVetFormat()) {
				String species = listService.findKey("species", pe.getPatientSpeciesId());
    			TextUtilities.appendString(patientInfoTextPane, doc, 
        				myBundle.getString("acquire.patient.info.species.Vet"), "bold");
    			TextUtilities.appendString(patientInfoTextPane, doc, 
        				TextUtilities.convertEmptyNullString(species, appendNone) + br, "regular");
    			
    			String breed = listService.findKey("breed", pe.getPatientBreedId());
    			TextUtilities.appendString(patientInfoTextPane, doc, 
    					myBundle.getString("acquire.patient.info.breed.Vet"), "bold");
    			TextUtilities.appendString(patientInfoTextPane, doc, 
    					TextUtilities.convertEmptyNullString(breed, myBundle.getString("acquire.patient.info.other")) + br, "regular");
        	}
			
			// DOB
			TextUtilities.appendString(patientInfoTextPane, doc, 
					myBundle.getString("acquire.patient.info.dob"), "bold");
			if (pe.getPatientDOB() != null) {
				// The birth date is stored as milliseconds and shown in the default locale's
				// medium date style; a missing date shows ---.
				String myDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(
						new Date(pe.getPatientDOB().longValue()));
				TextUtilities.appendString(patientInfoTextPane, doc, 
						myDate + br, "regular");
			} else {
				TextUtilities.appendString(patientInfoTextPane, doc,
						"---" + br, "regular");
			}
			
			// Color
			if (formatService.isVetFormat()) {
				TextUtilities.appendString(patientInfoTextPane, doc, 
						myBundle.getString("acquire.patient.info.color.Vet"), "bold");
				TextUtilities.appendString(patientInfoTextPane, doc, 
    					TextUtilities.convertNullToEmptyString(
    							pe.getPatientColor()) + br, "regular");
			}

			// scroll back to top
        	patientInfoTextPane.setCaretPosition(0);
		}
		
		
	}
	
	
	/**
	 * Add the layout generator and placeholder name to media. We also automatically
	 * add this to all the applicable layout generator names.
	 * 
	 * The purpose of this function is to make sure that the media has the proper
	 * placeholder assignment from when it was acquired. 
	 * 
	 * @param media
	 * @param list
	 * @param lgName
	 * @param phName
	 */
	private void addLayoutPlaceholderToMedia(
			MediaItem media, List<MediaSourceWrapper> list, String lgName, String phName) 
	throws ApplicationException{
		
		bug.logMessage(this,"Processing media item - adding layout/placeholder info");
		LayoutPlaceholderDO lpdo = new LayoutPlaceholderDO(lgName, phName);
		
		// get access to list, delete any occurrences of same generator name
		List<LayoutPlaceholderDO> lpList = media.getLayoutPlaceholderList();
		LayoutPlaceholderDO aLpdo = null;
		// Walking backwards keeps the remaining indices valid while entries for the same layout
		// are removed, so the item holds no old pair for lgName when the new one is added.
		for (int i = lpList.size() - 1; i >= 0; i--) {
			aLpdo = lpList.get(i);
			if (aLpdo.getLayoutName().equals(lgName)) {
				bug.logMessage(this, "removing existing lpdo from media item.");
				lpList.remove(aLpdo);
				media.setDirtyFlag(true);
			}
		}
		
		// Add the new layout to the media item
		lpList.add(lpdo);
		media.setDirtyFlag(true);
		bug.logMessage(this,"Added " + lpdo.getLayoutName() + "/" + lpdo.getPlaceholderName());
		
		// now that we've done it, go ahead and add it to all the other
		// applicable generator names
		Set<String> genNamesFound = layoutService.getLayoutGeneratorNameByNumbering(toothNumbering);
		// Every layout for the current numbering system that has a placeholder of the same name,
		// ignoring case, also gets a pair for it.
		for (String string : genNamesFound) {
			Set<String> phList = layoutService.getLayout(string).getPlaceholderNames();
			// Make sure placeholder is in the generator
			for (String string2 : phList) {
				if (phName.equalsIgnoreCase(string2)) {
					// We found a matching generator and placeholder!					
					lpList.add(new LayoutPlaceholderDO(string, string2));
				}
			}
		}
	}
	
	/**
	 * Command to delete media.  This delete is soft, marking the media as deleted but still in the database.
	 * @param msw
	 */
	private void commandDeleteMedia(MediaSourceWrapper msw) throws ApplicationException, OrmException {
		
		// make sure the deleted media is highlighted visually
		ourFilmStrip.setSelectionState(msw, true);
		// The clicked wrapper is marked selected first, so every selected wrapper is soft-deleted,
		// a whole multi-selection included. Walking backwards keeps indices valid during removal,
		// and a study update fires for each deleted item.
		MediaSourceWrapper aMsw = null;
        for (int i = currentAcquiredMedia.size() - 1; i >= 0; i--) {
            aMsw = currentAcquiredMedia.get(i);
            if (ourFilmStrip.isMediaSourceWrapperSelected(aMsw)) {
            	seriesDAO.setDeletedFlagForMediaItem(aMsw.getMedia(), true);
            	currentAcquiredMedia.remove(aMsw);
            	patientService.fireStudyUpdate();
            }
        }
        ourFilmStrip.updateFilmStrip();
        // reset the main image area
        setMainImage(null);
	}
	
	
	
		
	/**
	 * Works in whole megabytes. With the default requirement of 200 MB and 150 MB free, it runs
	 * the collector; if memory is still short it flushes older images and collects again. It then
	 * repeats that up to ten more times and returns false once the tenth retry has run.
	 */
	private boolean checkForJVMMemory() throws ApplicationException {
		
		bug.logMessage(this,"Enter checkForJVMMemory");
		Runtime runTime = null;
		boolean memoryStatus=false;
		long freeMemory=0;
		long max=0;
		runTime=Runtime.getRuntime();
		memoryStatus=true;
		
		if(runTime == null)
		{
			bug.logMessage(this, "AcquireMediaModule - checkForJVMMemory- Invalid runTime variable");
		}//if
		runTime=Runtime.getRuntime();
		
		long total = runTime.totalMemory()/(1024*1024);
		long available = runTime.freeMemory()/(1024*1024);
		max = runTime.maxMemory()/(1024*1024);
		String minimumAmountSetByUserInPropertiesFile=propertiesService.getProperty(this, "minimum.heap.space");
		long requiredMemory;
		
		// A missing limit is stored as 200 so it can be edited later. A value that is not a number
		// throws NumberFormatException.
		if (minimumAmountSetByUserInPropertiesFile == null) {
			propertiesService.setProperty(this, "minimum.heap.space","200");
			requiredMemory=200;
			bug.logMessage(this,"AcquireMediaModule - checkForJVMMemory- requiredMemory Set to ="+requiredMemory);
		} else {
			requiredMemory=Long.parseLong(minimumAmountSetByUserInPropertiesFile);
			bug.logMessage(this,"AcquireMediaModule - checkForJVMMemory- requiredMemory="+requiredMemory);
		}
		
		bug.logMessage(this,"AcquireMediaModule - checkForJVMMemory- TotalMemory-"+total+"MB");
		bug.logMessage(this,"AcquireMediaModule - checkForJVMMemory - AvailableMemory"+available+"MB");
		bug.logMessage(this,"AcquireMediaModule - checkForJVMMemory - MaximumMemory"+max+"MB");
		int retry=0;// bounds the free-up loop below
		if(available < requiredMemory) {
			runTime.gc();//Invoke Java Garbage collector
			long avaialable_DuetoJavaGC = runTime.freeMemory()/(1024*1024);
			bug.logMessage(this,"AcquireMediaModule - checkForJVMMemory - AvailableMemory After GC Call"+avaialable_DuetoJavaGC+"MB");
			if(avaialable_DuetoJavaGC < requiredMemory){
				checkForMediaToFreeUp();
				runTime.gc();//Invoke Java Garbage collector
				available=runTime.freeMemory()/(1024*1024);
				bug.logMessage(this,"AcquireMediaModule - checkForJVMMemory - AvailableMemory After checkForMediaToFreeUp+GC Call"+available+"MB");
				while (available < requiredMemory && retry<10) {
					checkForMediaToFreeUp();
					runTime.gc();
					available=runTime.freeMemory()/(1024*1024);
					retry++;
					bug.logMessage(this,"AcquireMediaModule - checkForJVMMemory - AvailableMemory After checkForMediaToFreeUp+GC+freeup("+retry+")"+" Call"+available+"MB");
					
					if (retry==10) {
						memoryStatus=false;
						return memoryStatus;			
					}//if
				}//while
			}//if
		}//if
		
		bug.logMessage(this,"Exit checkForJVMMemory");
		return memoryStatus;	
	}//checkForJVMMemory()
	
	/**
	 * Flushes every image except the first and the last: with five wrappers, indices 1, 2 and 3
	 * are flushed, and with two or fewer nothing is. The collector runs after each flush, and
	 * already flushed items are skipped.
	 */
	private void checkForMediaToFreeUp() throws ApplicationException
	{
		long threshold = 45000000;
		
		counter++;
		bug.logMessage(this,"checkForMediaToFreeUp() - Counter Value:"+counter);
		
		bug.logMessage(this,"checkForMediaToFreeUp called...");
		Runtime runTime = null;
		runTime = Runtime.getRuntime();
		MediaSourceWrapper msw = null;
		for(int i=1;i<=currentAcquiredMedia.size()-2;i++)
		{
			bug.logMessage(this,"AcquireMediaModule- checkForMediaToFreeUp- currentAcquiredMedia Size"+currentAcquiredMedia.size());			
			bug.logMessage(this,"AcquireMediaModule- checkForMediaToFreeUp - More than one image, Going to flush image");
			try
			{
				msw = currentAcquiredMedia.get(i);
			}
			catch(IndexOutOfBoundsException exp)
			{									
				bug.logMessage(this,"AcquireMediaModule- checkForMediaToFreeUp - IndexOutOfBoundsException");
			}
			if(msw != null)
			{
				boolean isFlushed = msw.getMedia().isMediaFlushed();
				if(!isFlushed)
				{
					bug.logMessage(this,"AcquireMediaModule- checkForMediaToFreeUp - Flushed Image-"+i);
					msw.getMedia().flushMedia();
					bug.logMessage(this,"AcquireMediaModule- checkForMediaToFreeUp- calling GC after Image:"+i);
					runTime.gc();
				}
				else
			{
					bug.logMessage(this,"AcquireMediaModule- checkForMediaToFreeUp - Image Already Flushed -"+i);
			}
			}
		}
		guiService.setGuiWait(false);
	}//checkForMediaToFreeUp()
	
	private long getTotalPixelCount() throws ApplicationException {
		bug.logMessage(this,"getTotalPixelCount called...");
		long pcount = 0;
		
		MediaItem mediaItem;
		
		for (int i = 0; i < currentAcquiredMedia.size(); i++) {
			MediaSourceWrapper msw = currentAcquiredMedia.get(i);
			mediaItem = msw.getMedia();
			boolean isFlushed = mediaItem.isMediaFlushed();
			if (!isFlushed) {
				long c = (long)(mediaItem.getMediaWidth() * mediaItem.getMediaHeight());
				if (!isFlushed) pcount += c;
				bug.logMessage(this, " Image " + i + ": flush:" +
					mediaItem.isMediaFlushed() + ", pcount:" + c);
			}
		}
		bug.logMessage(this,"Total non flushed pixel count: " + pcount);
		return pcount;
	}//getTotalPixelCount
	
	private String decodeStatusMessage(String st) {
		String invalidID = null;
		
		if (st.equals("Sales_Max")) {
			invalidID = myBundle.getString("acquire.sales.mode.message");
		} else if (st.equals("ThirtyExpired")) {
			invalidID = myBundle.getString("acquire.demo.mode.expired.message");
		} else if (st.equals("NotRegistered")) {
			invalidID = " " + myBundle.getString("acquire.not.registered.message") + 
					myBundle.getString("acquire.please.register.message"); 
		} 		
		return invalidID;
	}

	
	
	/**
	 * Tracks a trial start date in four files, winDriver2.ini to winDriver8.ini, under modules/.
	 * If the first file exists, the parts are joined, decrypted and parsed as MM/dd/yyyy, and the
	 * result is false when the day difference exceeds 30. Otherwise the encrypted current date is
	 * split into four parts and written, the trial message shown and the directory made read-only.
	 * A missing part or failed write returns false.
	 */
	public boolean isThirtyTrialMode() {
		
		String allString = null;
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
		Date currentDate = null;
		long diffDays = 0;
		String daysLeft = null;
		String salesPass = null;
		String fileName = "\\secondarydb\\";
		String sectionString = "winDriver";
		String fileExt = ".ini";
		String scanConfig = "modules/";
		File configurationsFileDir = new File(scanConfig);
		if (!configurationsFileDir.exists()) {
			boolean result = configurationsFileDir.mkdir();
			if (!result) {
				return false;
			}
		}
		String sectionOneValue = null;
		
		File curFile = new File(scanConfig + sectionString +  2 + fileExt);
		if (curFile.exists()) {
			curFile.getPath();
			curFile.getName();
			String strFileInfo = curFile.getParent();
			File[] root = File.listRoots();
			System.out.println("FileInformation:" + strFileInfo);
			strFileInfo = curFile.getAbsolutePath();
		
			Date storedExpDate = null;
			// the encrypted start date is split over four files
			for(int i=1; i<= 4;i++){
				// Parts are read in the order 2, 4, 6, 8 and joined in that order, which is the
				// order the writing branch below creates them.
				String sectionString1 = licenseModule.readFileJoinString(scanConfig + sectionString + (i*2) + fileExt);
				if(sectionString1!=null){
					if(allString==null){
						allString = sectionString1;
					} else{
						allString+=sectionString1;	
					}
				} else 
					return false;
			}
			try{
				if(allString!=null){
					String logString =stringEncrypter.decrypt(allString);
					storedExpDate = df.parse(logString);		
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			long days = LicenseModule.getDaysDiff(new Date(), storedExpDate);
			if(days> 30){
				return false;
			}
			return true;
			}
		else
			if(configurationsFileDir.setWritable(true))	
			{
				String dt=null;
				int c=0;
				String tplusstring = null;
				String tplusc=null;
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
				Date curDate = new Date();
				dt = sdf.format(curDate);
				allString = stringEncrypter.encrypt(dt); 
				int start=0;
				int end=0;
				int length =allString.length();
				int partSize = length/4;
				end=partSize;
				for(int i=1;i<= 4;i++){
					if(licenseModule.createFile(scanConfig + sectionString + (i*2) + fileExt,
							allString.substring(start,end))){
						start=end;
						end+=partSize;
					}
					else 
						return false;
				}
				JOptionPane.showMessageDialog(Application.getInstance(), 
						myBundle.getString("acquire.trail.mode.message") + 
							myBundle.getString("acquire.please.register.message"));
				configurationsFileDir.setReadOnly();
			}
			else
				return false;

			return true;
	}

	@Override
	public void launchSpeciesBreedForm(JDialog dlg) throws ApplicationException {

	}

	/**
	 * Return the total size of all files below a directory.
	 *
	 * @param dir
	 *            - directory
	 * @return - Total size of all files
	 */
	static long getFileSize(File dir) {
		// Sums file lengths recursively. File.listFiles returns null for a path that is not a
		// readable directory, and such a path counts as 0.
		long size = 0;
		File[] files = dir.listFiles();
		if (files == null) {
			return size;
		}

		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				size += getFileSize(files[i]);
			} else {
				size += files[i].length();
			}
		}
		return size;
	}

	/**
	 * Passes when the free space summed over the DFS volumes exceeds the size of everything under
	 * the file chooser's default directory, and the capacity-weighted free space exceeds the
	 * expected file size. Example: volumes on C and D with 10 GB free each and no capacity
	 * property give 19 GB weighted, well above the 25 MiB a single capture needs.
	 */
	private boolean checkSpaceRequirement() throws ApplicationException,
			IOException {
		boolean spaceAvailable = false;

		JFileChooser chooser = new JFileChooser();
		File selectedFile = null;
		long requiredSpace = getFileSize(chooser.getCurrentDirectory());
		double effectiveSpace = 0;
		File dirFile = null;

		char curDrive = 'A';

		long effectiveFree = 0;
		double capValue = DEFAULT_MAX_CAPACITY_VALUE;
		double capacityLeft = 0;
		for (int i = 0; i < dfsService.getFileVolumes().size(); i++) {

			if (i <= dfsService.getFileVolumes().size()) {
				FileVolume volume = dfsService.getFileVolumes().get(i);
				String directory = volume.getRootDirectory().getPath();
				char dirLetter = volume.getRootDirectory().getPath()
						.charAt(0);
				dirFile = new File(directory);
				String capDefName = VOLUME_INFO_BASE_KEY + i + VOLUME_CAPACITY_KEY;
				String capDefValue = propertiesService.getProperty(this,
						capDefName);
				bug.logMessage(this, "CapValue" + capDefName);
				if (capDefValue != null) {
					capValue = Double.valueOf(capDefValue);
				} else {
					capValue = DEFAULT_MAX_CAPACITY_VALUE;
				}

				// if this partition is different from the last one get value
				// else skip it
				if (dirLetter != curDrive) {
					// A volume whose path starts with the same letter as the one just counted is
					// skipped, so neighbouring volumes on one drive count once. A capacity of 0
					// leaves the drive out of both sums.
					if (capValue != 0) {
						long volumeFree = dirFile.getFreeSpace();
						effectiveFree += volumeFree;

						capacityLeft += volumeFree * capValue;

					} // else dont use this drive
					curDrive = dirLetter;
				}
			}

		}

		double fileSize = 0;
		if (autoModeActive) {
			String seqPropertyValue = propertiesService.getProperty(this,
					SEQ_FILE_SIZE);
			if (seqPropertyValue == null) {
				// DEF_SEQ_FILE_SIZE is 750 MiB, and DEF_SINGLE_FILE_SIZE below is 25 MiB. Each default is
				// written back as a property so later runs read it.
				fileSize = DEF_SEQ_FILE_SIZE;
				propertiesService.setProperty(this, SEQ_FILE_SIZE,
						Double.toString(DEF_SEQ_FILE_SIZE));
			} else {
				fileSize = Double.parseDouble(seqPropertyValue);
			}
		}

		else {
			String singlePropertyValue = propertiesService.getProperty(this,
					SINGLE_FILE_SIZE);
			if (singlePropertyValue == null) {
				fileSize = DEF_SINGLE_FILE_SIZE;
				propertiesService.setProperty(this, SINGLE_FILE_SIZE,
						Double.toString(DEF_SINGLE_FILE_SIZE));
			} else {
				fileSize = Double.parseDouble(singlePropertyValue);
			}
		}
		if (effectiveFree > requiredSpace) {
			if (capacityLeft > fileSize) {
				spaceAvailable = true;
			} else {
				spaceAvailable = false;
			}
		} else {
			spaceAvailable = false;
		}

		return spaceAvailable;
	}

	/**
	 * Initiate CaptureMode
	 *
	 * @throws ApplicationException
	 *             if something goes wrong
	 */
	public void initiateCaptureMode() throws ApplicationException {
		// Also called by the TWAIN restart timer off the Swing thread. After the license check, a
		// stored mode other than sequence starts a single capture, while sequence or no stored
		// mode starts auto mode.
		bug.logMessage(this, "initiateCaptureMode");
		try {
			String checkValue = licenseModule.isSoftwareValid();
			if(checkValue.equals("Pass") || checkValue.equals("ThirtyPass") || checkValue.equals("Sales_Max")){
   				captureMode = propertiesService.getProperty(this, "default.capture.mode");
				if (captureMode != null && !captureMode.equals("sequence")) {
					captureModeActive = true;
					startCaptureForCurrentPlaceholder();
				} else {
					captureModeActive = true;
					autoModeActive = true;
					startCaptureForCurrentPlaceholder();
				}
				fireAcquireMediaListenerAcquireStartEvent();
			}
			else {		
				
				JOptionPane.showMessageDialog(ourViewPanel,licenseModule.decodeStatusMessage(checkValue) );
				
			}
		} catch (OrmException o) {
			this.ormService.handleOrmException(o);
		}
	}

	/**
	 * Reads four cluster properties with their defaults. On a database failure only a warning is
	 * logged, and the fields keep their previous values.
	 */
	private void getProperties() throws ApplicationException {
		try {
			String autoOverlays = propertiesService
					.getClusterProperty("use.auto.overlays");
			if (autoOverlays != null) {
				if (autoOverlays.equals("false")) {
					this.automaticOverlays = false;
				} else {
					this.automaticOverlays = true;
				}
			} else {
				this.automaticOverlays = true;
			}
			this.overlayTemplate = propertiesService
					.getClusterProperty("automatic.overlay.template");
			if (this.overlayTemplate != null
					&& this.overlayTemplate.length() == 0) {
				this.overlayTemplate = "General Info";
			} else if (this.overlayTemplate == null) {
				this.overlayTemplate = "General Info";
			}

			this.pedioAge = propertiesService.getClusterProperty("pedioAge");
			if (this.pedioAge == null) {
				this.pedioAge = "12";
			}

			this.toothNumbering = propertiesService
					.getClusterProperty("tooth.numbering.system");
			if (this.toothNumbering == null) {
				this.toothNumbering = "US";
			}
		} catch (OrmException o) {
			Application
					.getUtilities()
					.getLogManager()
					.warning(
							"Unable to load cluster properties: "
									+ o.getMessage(), o);
		}
	}

	@Override
	public void clusterPropertiesAvailable() throws ApplicationException {
		// Loads the cluster-backed settings as soon as the properties service reports them
		// available.
		this.getProperties();

	}

	/**
	 * Add an acquire media listener.
	 *
	 * @param listener
	 *            the acquire media listener to add
	 */
	@Override
	public synchronized void addAcquireMediaListener(
			AcquireMediaListener listener) {
		if (this.acquireMediaListenerList == null) {
			this.acquireMediaListenerList = new ArrayList<AcquireMediaListener>();
		}
		// Duplicates are allowed, so a listener added twice is notified twice.
		this.acquireMediaListenerList.add(listener);
	}

	/**
	 * Remove an acquire media listener.
	 *
	 * @param listener
	 *            the acquire media listener to remove
	 */
	@Override
	public synchronized void removeAcquireMediaListener(
			AcquireMediaListener listener) {
		if (this.acquireMediaListenerList != null) {
			this.acquireMediaListenerList.remove(listener);
		}
	}

	/**
	 * Fire an acquire media listener "start" event.
	 */
	private void fireAcquireMediaListenerAcquireStartEvent()
			throws ApplicationException {
		// The list is copied under the lock and the listeners are called outside it. A listener
		// may therefore add or remove listeners during its callback without a
		// ConcurrentModificationException, and no callback runs while this object's monitor is
		// held.
		ArrayList<AcquireMediaListener> listeners = null;
		synchronized (this) {
			if (this.acquireMediaListenerList == null) {
				return;
			}
			listeners = (ArrayList<AcquireMediaListener>) this.acquireMediaListenerList
					.clone();
		}
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).acquireStartEvent();
		}
	}

	/**
	 * Fire an acquire media listener "finished" event.
	 */
	private void fireAcquireMediaListenerAcquireEndEvent()
			throws ApplicationException {
		// Same copy-then-call pattern as the start event.
		ArrayList<AcquireMediaListener> listeners = null;
		synchronized (this) {
			if (this.acquireMediaListenerList == null) {
				return;
			}
			listeners = (ArrayList<AcquireMediaListener>) this.acquireMediaListenerList
					.clone();
		}
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).acquireEndEvent();
		}
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public String getPlaceholderName() {
		// An empty string stands for no current placeholder.
		if (this.currentPlaceholder != null) {
			return this.currentPlaceholder.getName();
		}
		return "";
	}

	/** Saves the media item and shows the reloaded series as the main image. */

	private void saveAndReload(MediaSourceWrapper msw)
			throws ApplicationException {
		// Stores the changed item, reads the series back as a new media item and puts a wrapper
		// for it at the original wrapper's index, keeping its label and layout info. The
		// filmstrip, the main image and other modules then see the reloaded item. The original
		// wrapper must still be in the list.
		try {
			this.guiService.setGuiWait(true);
			ImageWrapper iw = (ImageWrapper) msw.getMedia();
			iw.getThumbnail().getThumbnailIcon(THUMBNAIL_SIZE);
			this.seriesDAO.updateMediaItem(msw.getMedia(),
					true, true);
			MediaItem mi = this.seriesDAO.retrieveSeriesAsMediaItem(
					msw.getMedia().getSeriesId(), false);
			// Prepare the replacement wrapper. It points to the updated media
			// item and keeps the label of the original wrapper.
			MediaSourceWrapper reloaded = new MediaSourceWrapper();
			reloaded.setMedia(mi);
			reloaded.setLocalizedLabel(msw.getLocalizedLabel());
			reloaded.setCustomObject(msw.getCustomObject());
			this.currentAcquiredMedia.set(this.currentAcquiredMedia.indexOf(msw), reloaded);
			this.changeFilmstripMediaList();
			this.setMainImage(null);
			this.setMainImage(reloaded);
			this.patientService.fireStudyUpdate();
			this.guiService.setGuiWait(false);
		} catch (IOException i) {
			this.ormService.handleOrmException(i);
		} catch (OrmException o) {
			this.ormService.handleOrmException(o);
		}
	}
	

}
