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

public class AcquireMediaModule
extends Module
implements View, DeviceDriverListener, SchematicEventListener, MediaSource, ThumbnailClickedListener, PreferenceListener, PatientListener, PropertiesListener, AcquireMediaService
{ 

	   /**
	    * The arrays have fixed lengths of 50 and 20 and are never resized here, so indexes must
	    * stay below those bounds.
	    */
	   public class LocationSchematics {
		    int[] a = new int[50];
		    Placeholder[] p = new Placeholder[20];
	    	
	    }
	
	// some constants
	private static final long DEFAULT_PIXEL_LIMIT = 45000000;
	private static final boolean WARN_ABOUT_NO_CURRENT_PATIENT = false;
	private static final Dimension THUMBNAIL_SIZE = new Dimension(96, 96);
	private static final Dimension LARGE_THUMBNAIL_SIZE = new Dimension(256,256);
	/**
	 * 2 * 60 * 60 * 1000 = 7,200,000 ms. The product is computed in int and then widened to long.
	 * It fits here, but a larger hour count could overflow before the widening.
	 */
	private static final long STUDY_DELTA_TIME = 2 * 60 * 60 * 1000;  //hours * minutes * seconds * milliseconds
	/**
	 * 5 * 1000 = 5,000 ms.
	 */
	private static final long STUDY_IS_NEW_TIME  = 5 * 1000;
	/**
	 * 25 * 1024 * 1024 = 26,214,400. The product is computed in int before widening to double.
	 */
	private static final double DEF_SINGLE_FILE_SIZE = 25 * 1024 * 1024;
	/**
	 * 750 * 1024 * 1024 = 786,432,000, still below Integer.MAX_VALUE (2,147,483,647). A factor of
	 * 2048 or more would overflow in int before the conversion to double.
	 */
	private static final double DEF_SEQ_FILE_SIZE = 750 * 1024 * 1024;
	
    private static final String PREVIEW_WINDOW_KEY = "preview.windowkey";
    private static final String ENABLE_SOUNDS_KEY ="enable.sounds";
	private static final String TWAIN_SETTING ="restart.twain.devices";
    private static final String SIGNAL_LIGHT_VISIBILITY = "signallight.visibility";
    private static final String LAST_USED_LAYOUT_GEN_KEY = "layoutgen.lastused";
    private static final String DEFAULT_CAPTURE_MODE = "default.capture.mode";
    private static final String TOOTH_NUMBERING = "tooth.numbering.system";
    private static final String SINGLE_FILE_SIZE = "single.file.size";
    private static final String SEQ_FILE_SIZE = "seq.file.size";
    private static final int INITIAL_SIGNAL_LIGHT_WIDTH = 200;   
    
    private static final Color  HEADER_COLOR = Color.LIGHT_GRAY;
    private static final Color IMAGE_BACKGROUND_COLOR = Color.BLACK;
    private static final int FILM_STRIP_HEIGHT = 130;  // height of filmstrip
    private static final int  WIDTH_FOR_SIDE_PANEL = 400;
    private static final int HEIGHT_FOR_SCHEMATIC = 280;
    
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
	private String overlayTemplate;
	private static final String OVERLAY_TEMPLATE ="automatic.overlay.template";
	private static final String AUTO_OVERLAYS = "use.auto.overlays";
	
	//Pedio Age
	private static final String PEDIO_AGE = "pedio.age";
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
	private IconGeneratorService iconGeneratorService;
	private MetaDataTransferService metaDataTransferService;
	private InvokerService invokerService;
	private ModeService modeService;
	private I18NService i18n;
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
    
    
    StringEncrypter stringEncrypter; 

	// Various GUI objects
    private AcquireGuiPanel ourViewPanel = null;
    private boolean defaultSidePanelVisibility = true;
    
    LocationSchematics locationSchematics = null;
	private SchematicDisplayComponent schematicDisplayComponent = null;
	private String oldSpeciesKey = "NON-DCM-Other";
	private String lastUsedPlaceholder = null;
	private String currentStatusMessage = null;

	// Signal Light (semaphore)
	private JFrame signalLight = null;
	private SignalLightComponent signalLightComponent = null;
    private boolean signalLightVisible = true;
    private SignalLightComponent.State currentStatusState = SignalLightComponent.State.NOTREADY;

	// Variables for symbolic placeholder naming
	public static int placeholderCounter = 0;
	private static Placeholder locationClickedPrev = null;

    // Lists, for passed in media
	private List<MediaSourceWrapper> currentAcquiredMedia = null;
	private List<MediaSourceWrapper> myMedia= new ArrayList<MediaSourceWrapper>();

	//Preview Window Info
	private ImageDisplayPanel imageDisplayPanel = null;
    private String previewWindowKey = null;
    private String LastPreviewKey=null;
    
	// Filmstrip instances
	public Filmstrip ourFilmStrip = null;
	
	// Various objects that we need to keep track of
	private String currentLayoutGeneratorName = null;
	private Layout currentLayout = null;
	private Placeholder currentPlaceholder = null;

	private boolean autoModeActive = false;
	private boolean captureModeActive = false;
	private boolean processingImageData = false;
	private boolean setMainPanel=false;
	private int imagesCaptured = 0;

	// Work variables for diagnostic autocapture
	private Placeholder clippingPlaceholder = null;
    private Layout clippingLayout = null;
    private String clippingToothNumbers = null;
    private String sizeCheck=null;
    private boolean entryCheck=false;

    // Semiautonumbering and location working value
    private static int placeholderRealtimeCounter = 0;
	private static String prevAcquireOrder = "";
	private  GuiParameterDropDown previewWindowGuiDropDown;
	private List<GuiParameterDropDown> speciesDropDowns = new ArrayList<GuiParameterDropDown>();
	private List<KeyValueListItem> speciesList;
	private GuiParameterBoolean useSounds = null;
	private GuiParameterDropDown soundType = null;
	private GuiParameterBoolean twainRestartGui;
	boolean twainRestart = false;
	
	boolean soundsSetting;
	private GuiParameterRadio defaultCaptureRadio;
	private GuiParameterRadio toothNumberingRadio;
	private boolean prefChanged = false;
	private String captureMode = null;
	private GuiParameterString pedioDefaultAge;
	private String toothNumbering = null;
    private Long currentPatientId = null;
    private Long currentStudyId = null;
    
    
	private static int counter = 0;
	

	/**
	 * Marked transient, so the list is excluded from Java serialization and is null after
	 * deserialization.
	 */
	private transient ArrayList <AcquireMediaListener> acquireMediaListenerList;

    public AcquireMediaModule() {
    	stringEncrypter = new StringEncrypter("CHANGE_ME_PASSPHRASE");
	}


	/**
	 * Each name here matches a key passed to getModule in initialize, so the module manager can
	 * make those services available first. A service added to initialize should be listed here
	 * too.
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
                                "treatment"
								});
	}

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
        // The cast is to the concrete PushPullGuiModule class, not the interface, so whatever is
        // registered under "imagepushpullgui" must be that class or initialization throws
        // ClassCastException.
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
        
        // The default bundle must be registered before getBundle below. myBundle is later used by
        // getViewLabel and okayToHide, which would fail if it were still null.
        i18n.registerDefaultRB(this, "com.renreria.lisa.modules.acquire.AcquireMediaModuleText");
        myBundle = i18n.getBundle("com.renreria.lisa.modules.acquire.AcquireMediaModuleText");
        
        


        // Registered before the viewer-only return, so property changes reach this module in both
        // modes.
        propertiesService.addPropertiesListener(this);

        // In viewer-only mode initialization stops here. The module is then never added as a view,
        // driver listener, media source, preference listener or patient listener, and
        // currentAcquiredMedia, the signal light, TWAIN, sound and preview settings all keep their
        // field defaults. Anything placed after this line only runs in acquisition mode.
        if(modeService.isViewerOnlyMode())
        	return;
        
        currentAcquiredMedia = patientService.getStudyMedia();

        // Register this module as a View
		guiService.getMainViewManager().addView(this);
		
		//  Register to receive notifications when drivers are added/removed
		driverService.registerDeviceDriverListener(this);
		
		// The name "Acquire" is the key the push/pull service uses for this source.
		pushPullService.registerMediaSource("Acquire", this);

	
		// Try to detect a default hardware setup at startup

		driverService.getCurrentDeviceDriver();
		driverService.getCurrentHardware();
		
		String signalLightSetting = propertiesService.getProperty(this, SIGNAL_LIGHT_VISIBILITY);
        if(signalLightSetting != null){

                // Only the exact string "true" enables the light; "TRUE" or any other value hides
                // it. A missing property keeps the field default of visible.
                if(signalLightSetting.equals("true")){
                        signalLightVisible = true;
                }else{
                        signalLightVisible = false;
                }
        }
        
        String screenSetting = propertiesService.getProperty(this,  TWAIN_SETTING);
        if(screenSetting != null){
        	 // A missing property leaves twainRestart false. Any value other than the exact string
        	 // "true" also sets it false.
        	 if(screenSetting.equals("true")){
                 twainRestart = true;
         
        	 }
           else{
        	   twainRestart = false;
        	   }
        }
        // Sound settings come from the sound player service, not from this module's own
        // properties, so the two cannot disagree at startup.
        soundsSetting = soundPlayerService.isSoundEnabled();
        soundTypes=soundPlayerService.getSoundType();
        
        previewWindowKey = propertiesService.getProperty(this, PREVIEW_WINDOW_KEY);
        
        // An empty stored key is normalized to null, so later code only needs a null check to mean
        // "no preview window selected".
        if (previewWindowKey != null && previewWindowKey.length() == 0) {
        	previewWindowKey = null;
        }
        bug.logMessage(this, "preview key = " + previewWindowKey);
        
        //Register with Preference Specialist to get notified of UI changes
        preferenceService.registerPreferenceListener(this);
        patientService.addPatientListener(this);
        
        // Restore the last used layout generator, if one was stored
        String devName = propertiesService.getProperty(this, LAST_USED_LAYOUT_GEN_KEY);
        // Without a stored value currentLayoutGeneratorName stays null, so callers must handle the
        // case where no generator has been used yet.
        if (devName != null) { 
        	currentLayoutGeneratorName = devName;
        }
	}
	
	public void destroy() throws ApplicationException
	{
	}

	public void aboutToShow() throws ApplicationException
	{
        // Clear invoker
        invokerService.getDefaultInvoker().clearInvoker();
        
        // The cursor is only reset when no GUI wait is in progress, so an active busy cursor is
        // not cleared by switching views.
        if (!guiService.isGuiWait())
        {
        	Application.getJFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
	}
	
	/**
	 * The panel is built lazily on the first call and reused after that.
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
	 * ourViewPanel is only created in getJPanel, so this must not be called before the view has
	 * been shown at least once.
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
	 * Hiding is refused while image data is being processed. Otherwise auto mode is stopped and
	 * the order setter refreshed before the view is allowed to go.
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

	public void justHidden() throws ApplicationException
	{
		// The signal light frame may never have been created, for example in viewer-only mode or
		// before requestUpdate has run.
		if(signalLight != null){
                signalLight.setVisible(false);
                
        }
	}

	public String getViewName() throws ApplicationException
	{
		// This name identifies the view, separate from the translated label returned below.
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
		// The view manager uses this weight to rank this view against other registered views.
		return 20;
	}
	

}
