package com.renreria.lisa.modules.image.view;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.facility.FacilityService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.iconhelpers.IconHelperService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown;
import com.renreria.lisa.modules.gui.parameter.GuiParameterNumber;
import com.renreria.lisa.modules.gui.parameter.GuiParameterRadio;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.OperatorListener;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.image.comment.ImageCommentService;
import com.renreria.lisa.modules.image.doubleclick.DoubleClickService;
import com.renreria.lisa.modules.image.filmstrip.Filmstrip;
import com.renreria.lisa.modules.image.filmstrip.FilmstripService;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.metadata.MetaDataTemplateService;
import com.renreria.lisa.modules.image.metatreatment.MetaTreatmentService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullGuiService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.invoker.InvokerListener;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.layout.gui.StudyPushPull;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.modules.toothnumbers.ToothNumberService;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.RenderedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Main image view and edit module. It registers as a view, as a media source and sink under
 * "ViewEdit", and listens for mouse, operator, preference, invoker, filmstrip, patient and
 * property events.
 */
public class ImageViewEditModule extends Module implements View, //
        MouseListener, MouseMotionListener, MouseWheelListener, OperatorListener, //
        PreferenceListener, MediaSink, MediaSource, InvokerListener, ThumbnailClickedListener, PatientListener, PropertiesListener {

    private static final String LAST_META_DATA_KEY = "lastused.metadata";
    private static final String LAST_META_TREATMENT_KEY = "lastused.metatreatment";
    private static final String SCROLL_PANE_KEY = "number.of.panes";

    public enum OperatorSystem {
        ANNOTATION_STACK, PRE_NORMAL_STACK, META_DATA_STACK
    }

    /* Describes one selectable zoom level. */
    private class ZoomInfo {
        public String zoomLabel;
        public Float zoomValue = 1.0f;
        public Float actualZoomValue = 1.0f;
        public boolean actualSizeFlag = false;
        public boolean zoomToFitFlag = false;
        public boolean customFlag = false;

        /**
         * actualZoomValue starts out equal to the requested zoomValue.
         */
        public ZoomInfo(String zoomLabel, Float zoomValue, boolean actualSizeFlag, boolean zoomToFitFlag,
                boolean customFlag) {
            this.zoomLabel = zoomLabel;
            this.zoomValue = zoomValue;
            this.actualZoomValue = zoomValue;
            this.actualSizeFlag = actualSizeFlag;
            this.zoomToFitFlag = zoomToFitFlag;
            this.customFlag = customFlag;
        }

        @Override
        public String toString() {
            return zoomLabel;
        }
    }

    /**
     * The source, sink and double click handler all use the same "ViewEdit" name.
     */
    private static final String MEDIA_SOURCE_NAME = "ViewEdit";
    private static final String MEDIA_SINK_NAME = "ViewEdit";
    private static final String OUR_VIEW_NAME = "imageviewedit";

    private static final int WINDOW_CASCADE_AMOUNT = 60;
    private static final int ANALYSIS_BUTTON_SIZE = 64;

    private static final int MAGNIFIER_SIZE = 200;
    private static final float MAGNIFIER_MAGNIFICATION = 2.0f;
    private static final boolean START_WITH_TEST_MARKERS_AND_REGION = false;

    private static final int SIDE_PANEL_WIDTH = 300; // Amount of pixels to reserve for
                                                     // the side panel.
    private static final int STATUS_PANEL_HEIGHT = 70;
    private static final int SCROLLER_BORDER = 10;
    private static final Color imageBackgroundColor = Color.BLACK;

    private static final int VERTICAL_TREATMENT_SPACING = 4;

    /**
     * Zoom is limited to 0.1 through 6.0, stepped by 0.2.
     */
    private static final float MAX_ZOOM = 6.0f;
    private static final float MIN_ZOOM = 0.1f;
    private static final float ZOOM_INCREMENT = 0.2f;

    private static final int EDGE_THRESHOLD = 4;
    private static final int MINIMUM_REGION_SIZE = 5;

    private static final Color SELECTED_TREATEMENT_HEADER_COLOR = Color.RED;
    private static final Color UNSELECTED_TREATEMENT_HEADER_COLOR = Color.LIGHT_GRAY;
    private static final Color SELECTED_TREATEMENT_STATUS_COLOR = Color.RED;
    private Color UNSELECTED_TREATEMENT_STATUS_COLOR;

    private static final int MARKER_RADIUS = 10;
    private static final Dimension THUMBNAIL_SIZE = new Dimension(96, 96);

    private MetaDataTemplateService metaDataTemplateService;

    private static final Dimension DIALOG_SIZE = new Dimension(500, 300);
    /**
     * Not final. initialize overwrites it from the stored "number.of.panes" property.
     */
    private static int SCROLL_PANES_NEEDED = 4;

    private boolean defaultFilmStripVisibility = true;

    private static final int FILM_STRIP_HEIGHT = 130;

    public Filmstrip ourFilmStrip = null;

    private StudyPushPull currentDiagnosisMedia = null;

    private ImageService imageService;
    private TreatmentService treatmentService;
    private DebuggerService bug;
    private IconGeneratorService iconService;
    private InvokerService invokerService;
    private PropertiesService propService;
    private I18NService i18nService;
    private PreferenceService prefService;
    private GuiService guiService;
    private MediaPushPullService imagePushPullService;
    private MediaPushPullGuiService imagePushPullGuiService;
    private DoubleClickService doubleClickService;
    private MetaTreatmentService metaTreatmentService;
    private SeriesDAO seriesDAO;
    private OrmService ormService;
    private PatientService patientService;
    private StudyDAO studyDAO;
    private FacilityService facilityService;
    private IconHelperService iconHelperService;
    private ImageCommentService imageCommentService;
    private FilmstripService filmstripService;
    private ToothNumberService toothNumberService;
    private FormatService formatService;

    private ResourceBundle myBundle;

    private boolean automaticOverlays = false;
    private String overlayTemplate = "General Info";

    // Keys used to store global properties.
    private static final String OVERLAY_TEMPLATE = "automatic.overlay.template";
    private static final String AUTO_OVERLAYS = "use.auto.overlays";

    private ToolButtonsPanel tbp = null;
    private JDialog dialog; // Generic Dialog used for various purposes.
    private JScrollPane selectedScrollPane;
    private ImageViewEditPanel ourPanel = null;
    private JPopupMenu addTreatmentsPopupMenu = null; // Popup menu containing the
                                                      // add base treatment choice.
    private JPopupMenu addAnnotationsPopupMenu = null;
    private JPopupMenu addMetaDataPopupMenu = null;
    private int whereToInsertTreatment = 0;
    private boolean defaultStackVisibility;
    private boolean annotationsHidden = false;
    private ImageWrapper currentImage = null;
    private List<ImageWrapper> currentImageList = new ArrayList();
    int currentImageIndex = 0;
    public boolean currentlyViewingInitialImage = true;
    private int originalImageWidth;
    private int originalImageHeight;
    private int originalImageWidthLast = 0;
    private int originalImageHeightLast = 0;
    private JPopupMenu imagePopupMenu = null;

    // Temporary working values used for doing zooming.
    private int noScaleZoomIndex; // This is level where no scaling is performed, i.e. the
                                  // image is displayed at its original size.
    int customZoomIndex;
    int zoomFitIndex;
    int fiftyPercentIndex;
    int twentyFiveIndex;

    private MyDisplayJAI panelWrappedImage;
    List<MyDisplayJAI> panelWrappedImageList = new ArrayList();
    int panelWrappedImageIndex = 0;

    private ZoomInfo currentZoomLevel = null;
    List<ZoomInfo> currentZoomList = new ArrayList();
    private boolean delayedInitializationFlag = false;

    private boolean rubberBandZoomMode = false;
    private OperatorPanel selectedOperatorPanelLast = null;

    private boolean useMultiThreading = false;
    private boolean imageUpdateInProgress = false;
    private Runnable updateImageQueue = null;

    private RenderedImage planarImage = null; // The planar image used internally to
                                              // create this view.

    private double mmPerPixelScreen = .3; // Distance between pixels in screen space in mm.

    private Magnifier ourMag = null;
    private Spotlight ourSpotLight = null;

    private String mainStatusMessage = "";

    List<ViewMarker> viewMarkers = null;

    private int regionTop;
    private int regionBottom;
    private int regionLeft;
    private int regionRight;
    private boolean enableRegionEdit = false;
    private boolean enableRegionAndMarkerManipulation = true;
    private Operator currentMarkersAndRegionOperator = null;

    private Point clickPoint = null;
    private boolean panMode = false;
    private boolean bcMode = false;
    private ViewMarker markerMoveMode = null;
    private boolean regionMoveModeCenter = false;
    private boolean regionMoveModeTop = false;
    private boolean regionMoveModeBottom = false;
    private boolean regionMoveModeLeft = false;
    private boolean regionMoveModeRight = false;

    private OperatorSystem currentOperatorSystem = OperatorSystem.PRE_NORMAL_STACK;
    private Box operatorStackPanel = null;
    private transient boolean realTimeMode = false;
    private OperatorPanel selectedOperatorPanel = null;
    private JDialog operWindow = null;
    private transient JButton addButton = null;

    private String[] analysisToolNames;
    private Treatment currentlySelectedAnalysisTool = null;
    private int currentlySelectedAnalysisToolIndex = -1;
    private JDialog analysisWindow = null;
    private String[] quickTreatmentNames;

    private GuiParameterNumber mmPerPixelScreenGUI = null;
    private double mmPerPixelScreenTemp;
    private GuiParameterBoolean autoOverlay = null;
    private GuiParameterDropDown metaDataDropDown = null;
    private GuiParameterRadio scrollPanesRadio = null;
    private int scrollPanesNeededTemp;
    private GuiParameterBoolean showStack = null;

    private File lastSaveDir = null;
    private String imageSource = "";
    private List<MediaSourceWrapper> transferredImages = new ArrayList<>();
    private List<MediaSourceWrapper> transferingImages = new ArrayList<>();
    private String lastMetaTreatmentUsed = null;
    private String lastMetaDataTemplateUsed = null;
    private Long currentPatientId = null;
    private Long currentStudyId = null;

    /**
     * Does nothing if the filmstrip has not been created yet.
     */
    private void changeFilmstripMediaList() throws ApplicationException {
        bug.logMessage(this, "changeFilmstripMediaList called...");

        // Set the filmstrip to use the current media list.
        if (ourFilmStrip != null) {
            bug.logMessage(this, "Setting the filmstrip to use the current media list.");

            ourFilmStrip.updateFilmStrip();

        }

    }

    /**
     * Called when a user clicks on a thumbnail in the filmstrip; shows the clicked media.
     */
    @Override
    public void filmstripThumbnailClicked(MediaSourceWrapper imageWrapper) throws ApplicationException {
        // The media is cast to ImageWrapper, so clicking non-image media throws
        // ClassCastException. The zoom is recomputed for the new image before the wait cursor is
        // cleared.
        setNewImage((ImageWrapper) imageWrapper.getMedia());

        updateZoomLevel(true);

        guiService.setGuiWait(false);

        return;
    }

    /**
     * Deletes every media item selected in the filmstrip. Each one's series is flagged as deleted
     * before it leaves the study list. Afterwards a blank placeholder is shown.
     */
    private void commandDeleteMedia(MediaSourceWrapper imageWrapper) throws ApplicationException, OrmException {

        int k;
        MediaSourceWrapper tempImage;

        // Mark the just clicked image as selected.
        ourFilmStrip.setSelectionState(imageWrapper, true);

        // Scan through the list and delete all the selected images. Note we scan
        // backward down the list to simplify
        // the iteration without screwing up the array index.
        for (k = currentDiagnosisMedia.getStudyMedia().size() - 1; k >= 0; --k) {

            // Removing the element at index k only shifts later elements, so the lower indices
            // still to be visited stay valid. Every selected item is deleted, not only the clicked
            // one.
            tempImage = (MediaSourceWrapper) currentDiagnosisMedia.getStudyMedia().get(k);

            /* If this image is currently selected... */
            if (ourFilmStrip.isMediaSourceWrapperSelected(tempImage)) {
                /* Mark the associated series as being deleted. */
                seriesDAO.setDeletedFlagForMediaItem(tempImage.getMedia(), true);
                /* And then remove it from the list. */
                currentDiagnosisMedia.getStudyMedia().remove(tempImage);
            }

        }

        // Update the new media list.
        ourFilmStrip.updateFilmStrip();

        // Change the main image to blank.
        ImageWrapper iw;

        // A 10 by 10 blank image with no series replaces the deleted media. Its dirty flag is
        // cleared so the placeholder starts out unmodified.
        iw = createInitialMediaItem(10, 10, imageBackgroundColor);
        iw.setSeriesId(null);
        iw.setBlankImage(true);

        setNewImage(iw);

        this.currentImage.setDirtyFlag(false);
        currentlyViewingInitialImage = true;
    }

    /**
     * Builds up a list of modules that we depend on.
     */
    @Override
    public List<String> moduleDependencies() {
        // Every module name passed to getModule in initialize must appear in this list.
        return Arrays.asList("image", "gui", "treatment", "debugger", "invoker", "i18n", "basictreatments", "preferences",
                "properties", "imagepushpull", "icon", "imagepushpullgui", "imageviewicons", "doubleclick", "metatreatment",
                "format", "seriesdao", "orm", "patient", "studydao", "facility", "metadata", "iconhelper", "imagecomment",
                "toothnumber", "metadatatemplate", "filmstrip");
    }

    @Override
    public void initialize(Properties modSettings) throws ApplicationException {
        // Every name fetched here is also listed in moduleDependencies. Each cast assumes the
        // registered module implements that service type.
        ModuleManager mm = Application.getUtilities().getModuleManager();

        this.imageService = (ImageService) mm.getModule("image");
        this.treatmentService = (TreatmentService) mm.getModule("treatment");
        this.bug = (DebuggerService) mm.getModule("debugger");
        this.iconService = (IconGeneratorService) mm.getModule("icon");
        this.invokerService = (InvokerService) mm.getModule("invoker");
        this.i18nService = (I18NService) mm.getModule("i18n");
        this.prefService = (PreferenceService) mm.getModule("preferences");
        this.propService = (PropertiesService) mm.getModule("properties");
        this.guiService = (GuiService) mm.getModule("gui");
        this.imagePushPullService = (MediaPushPullService) mm.getModule("imagepushpull");
        this.imagePushPullGuiService = (MediaPushPullGuiService) mm.getModule("imagepushpullgui");
        this.doubleClickService = (DoubleClickService) mm.getModule("doubleclick");
        this.metaTreatmentService = (MetaTreatmentService) mm.getModule("metatreatment");
        this.seriesDAO = (SeriesDAO) mm.getModule("seriesdao");
        this.ormService = (OrmService) mm.getModule("orm");
        this.patientService = (PatientService) mm.getModule("patient");
        this.studyDAO = (StudyDAO) mm.getModule("studydao");
        this.facilityService = (FacilityService) mm.getModule("facility");
        this.metaDataTemplateService = (MetaDataTemplateService) mm.getModule("metadatatemplate");
        this.iconHelperService = (IconHelperService) mm.getModule("iconhelper");
        this.imageCommentService = (ImageCommentService) mm.getModule("imagecomment");
        this.filmstripService = (FilmstripService) mm.getModule("filmstrip");
        this.toothNumberService = (ToothNumberService) mm.getModule("toothnumber");
        this.formatService = (FormatService) mm.getModule("format");

        // The default bundle is registered before it is fetched. It must contain
        // "filmstrip.source.name", which is read when the StudyPushPull is created.
        i18nService.registerDefaultRB(this, "com.renreria.lisa.modules.image.view.ImageViewEditModuleText");
        myBundle = i18nService.getBundle("com.renreria.lisa.modules.image.view.ImageViewEditModuleText");

        // Register our view.
        guiService.getMainViewManager().addView(this);

        // We want to get called back when global cluster properties change.
        propService.addPropertiesListener(this);

        lastMetaDataTemplateUsed = propService.getProperty(this, LAST_META_DATA_KEY);
        lastMetaTreatmentUsed = propService.getProperty(this, LAST_META_TREATMENT_KEY);

        String scrollPanesRestore = propService.getProperty(this, SCROLL_PANE_KEY);

        if (scrollPanesRestore == null) {
            // SCROLL_PANES_NEEDED is static, so this value is shared by every instance. A missing
            // property gives 4 panes. A stored value that is not an integer makes parseInt throw.
            SCROLL_PANES_NEEDED = 4;
        } else {
            SCROLL_PANES_NEEDED = Integer.parseInt(scrollPanesRestore);
        }

        ImageWrapper iw;

        // Start with a 10 by 10 blank placeholder that has no series, marked unmodified, until
        // real media is chosen.
        iw = createInitialMediaItem(10, 10, imageBackgroundColor);
        iw.setSeriesId(null);
        iw.setBlankImage(true);

        setNewImage(iw);

        this.currentImage.setDirtyFlag(false);

        currentlyViewingInitialImage = true;

        String mmPerPixelScreenStr = propService.getProperty(this, "mmPerPixelScreen");

        // On the first run the default of .3 mm per screen pixel is written back, so it is
        // persisted. Later runs parse the stored value, and parseDouble throws if it is malformed.
        if (mmPerPixelScreenStr == null) {
            propService.setProperty(this, "mmPerPixelScreen", "" + mmPerPixelScreen);
            bug.logMessage(this, "Initialized mmPerPixelScreen to: " + mmPerPixelScreen);
        } else {
            mmPerPixelScreen = Double.parseDouble(mmPerPixelScreenStr);
            bug.logMessage(this, "Restoring mmPerPixelScreen to : " + mmPerPixelScreen);
        }

        // Update as a preference listener.
        prefService.registerPreferenceListener(this);

        // Register us as a PatientListener so we get called when a new Patient is
        // selected.
        patientService.addPatientListener(this);

        // Register the media source with the Image Push/Pull service.
        imagePushPullService.registerMediaSource(MEDIA_SOURCE_NAME, this);

        // Register the media sink with the Image Push/Pull service.
        imagePushPullService.registerMediaSink(MEDIA_SINK_NAME, this);

        // Register the double click handler for this view.
        doubleClickService.registerMediaDoubleClickHandler("ViewEdit", OUR_VIEW_NAME);

        // Create a StudyPushPull which is registered as a media source
        // when this view is about to be shown.
        currentDiagnosisMedia = new StudyPushPull();
        currentDiagnosisMedia.setLocalizedSourceLabel(myBundle.getString("filmstrip.source.name"));

        return;
    }

    /**
     * Called once the cluster properties are available; reads our configuration.
     */
    @Override
    public void clusterPropertiesAvailable() throws ApplicationException {
        getProperties();
    }

    /* Reads our configuration from the properties service. */
    void getProperties() throws ApplicationException {
        String showStackValue;

        try {
            // Any value other than exactly "false" turns automatic overlays on. A missing property
            // leaves the current setting unchanged.
            String AutoOverlaysValue = propService.getClusterProperty(AUTO_OVERLAYS);

            if (AutoOverlaysValue != null) {

                // If the ORM call throws, the exception is swallowed. Whatever was assigned before
                // the throw is kept, and the stack visibility below is still read.
                if (AutoOverlaysValue.equals("false")) {
                    automaticOverlays = false;
                } else {
                    automaticOverlays = true;
                }
            }

            overlayTemplate = propService.getClusterProperty(OVERLAY_TEMPLATE);

            // A missing or empty template name falls back to "General Info".
            if ((overlayTemplate != null) && (overlayTemplate.length() == 0)) {
                overlayTemplate = "General Info";
            } else if (overlayTemplate == null) {
                overlayTemplate = "General Info";
            }

        } catch (OrmException e) {
        }

        // Only the exact string "true" shows the stack. With no stored value, the stack is hidden
        // for dental format and shown otherwise.
        showStackValue = propService.getProperty(this, "showStack");
        if (showStackValue != null) {
            if (showStackValue.equals("true")) {
                defaultStackVisibility = true;
            } else {
                defaultStackVisibility = false;
            }
        } else {
            if (formatService.isDentalFormat()) {
                defaultStackVisibility = false;
            } else {
                defaultStackVisibility = true;
            }
        }
    }

    @Override
    public void destroy() throws ApplicationException {

    }

    /**
     * This method is called on the front-most view prior to its being shown. It
     * lets us perform updates and ensure registration with all required services.
     * 
     * @throws ApplicationException
     */
    @Override
    public void aboutToShow() throws ApplicationException {

        // Register ourselves as an Invoker Listener.
        invokerService.getDefaultInvoker().addInvokerListener(this);
        // The invoker is cleared on every show, so nothing queued by another view carries over.
        invokerService.getDefaultInvoker().clearInvoker();

        // Register the Media Source with the Image Push/Pull service.
        imagePushPullService.registerMediaSource("currentDiagnosisMedia", currentDiagnosisMedia);

        if (ourPanel != null) {
            // The first component of imagePanel must be a JScrollPane, or this cast fails. Every
            // show starts with the first pane selected.
            selectedScrollPane = (JScrollPane) ourPanel.imagePanel.getComponent(0);
        }

        // The green selection border is drawn only when there are several panes to choose between.
        if ((selectedScrollPane != null) && (SCROLL_PANES_NEEDED > 1)) {
            selectedScrollPane.setBorder(BorderFactory.createLineBorder(Color.GREEN, 4));
        }

        return;
    }

    /**
     * Returns the JPanel associated with this View. This is where we put the primary
     * panel and put it together.
     * 
     * @return the JPanel
     * @throws ApplicationException
     **/
    @Override
    public JPanel getJPanel() throws ApplicationException {
        /* Once we know we're in the main GUI stack, we default to processing mode. */
        currentOperatorSystem = OperatorSystem.PRE_NORMAL_STACK;

        // The panel is built once and then reused. Later calls only reset the operator system
        // above.
        if (ourPanel != null) {
            return (ourPanel);
        }

        // Order matters. buildPanelWrappedImage reads ourPanel.imagePanel, and the operator stack
        // is built after the displays exist.
        buildOurPanel();

        // Here so the main image is visible the first time.
        buildPanelWrappedImage();

        buildOperatorStackGui();

        // Remove our button selection focus.
        clearOperatorSelection();

        // Deferred to the Swing event thread. Any ApplicationException there shuts the application
        // down.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // These two must be called in the Swing thread.
                try {
                    checkImageState();
                    updateAllScrollPanes();
                } catch (ApplicationException e) {
                    Application.getInstance().requestApplicationShutdown(e);
                }
            }
        });

        return (ourPanel);
    }

    /**
     * Creates one image display per scroll pane, paints the current image, and puts the displays
     * into the panel. This needs ourPanel, so it must run after buildOurPanel().
     */
    private void buildPanelWrappedImage() throws ApplicationException {
        MyDisplayJAI tempPanelWrappedImage;

        // Each pass creates one display with its own empty marker list and paint callback, and
        // appends it to panelWrappedImageList. The list is never cleared here.
        for (int i = 0; i < SCROLL_PANES_NEEDED; ++i) {
            tempPanelWrappedImage = new MyDisplayJAI();

            panelWrappedImage = tempPanelWrappedImage;
            viewMarkers = new ArrayList<ViewMarker>();
            panelWrappedImage.setMarkers(viewMarkers);

            // Set the background color of the image's scroll pane.
            panelWrappedImage.setBackground(imageBackgroundColor);

            /*
             * Arrange to have the image processing code be told in a separate context
             * when the image paint has been updated. This is to make sure there isn't
             * contention between the serialized painter and the filters.
             */
            panelWrappedImage.setPaintActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Inside this anonymous listener, "this" is the listener object, not the
                    // module, so each pane's listener locks on itself.
                    synchronized (this) {
                        // A paint has finished, so the next image update may start. If an update
                        // was queued meanwhile, run it now, and drop the reference so it runs only
                        // once.
                        imageUpdateInProgress = false;

                        if (updateImageQueue != null) {
                            bug.logMessage(this, "Calling invokeLater on our updateImageQueue Runnable...");
                            SwingUtilities.invokeLater(updateImageQueue);

                            // Clear reference to the Runnable.
                            updateImageQueue = null;
                            // Returning here skips clearing the wait cursor. The queued update's
                            // own paint callback clears it later.
                            return;
                        }
                    }

                    // Make sure the gui waiting cursor is cleared.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            guiService.setGuiWait(false);
                        }
                    });
                }
            });

            panelWrappedImageList.add(tempPanelWrappedImage);
        }

        // After the loop, the active display is the one at panelWrappedImageIndex, not the last
        // one created. viewMarkers, however, still points at the last display's marker list.
        panelWrappedImage = panelWrappedImageList.get(panelWrappedImageIndex);

        // Update the image on the screen.
        bug.logMessage(this, "buildPanelWrappedImage calling updateImage...");
        // The image is rendered before the displays are attached to the scroll panes, so the first
        // view already shows it.
        updateImage(false, true, true);

        // Displays are handed to the JScrollPanes in component order. The panel must hold no more
        // scroll panes than SCROLL_PANES_NEEDED, or get() goes past the end of the list.
        int scrollPanesCreated = 0;
        for (Component c : ourPanel.imagePanel.getComponents()) {
            if (c instanceof JScrollPane) {
                ((JScrollPane) c).setViewportView(panelWrappedImageList.get(scrollPanesCreated++));
            }
        }
    }
}
