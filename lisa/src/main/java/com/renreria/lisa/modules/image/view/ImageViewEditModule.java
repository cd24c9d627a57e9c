/*
 * Runs the image view/edit tab: one, two or four image panes, a side panel listing the current
 * image's enhancement, annotation and demographic stacks, and a filmstrip of study media.
 * initialize fetches services and sets a blank placeholder, getJPanel builds the GUI once, and
 * setNewImage makes an image current and calls updateImage, which shows the selected operator's
 * edit node, the brightness/contrast edit node or the final image in the selected pane. Stack
 * edits and selections run as invoker commands so they can be undone, and operators report changes
 * through operatorDataChanged. setCurrentPanel swaps per-pane images, displays and zoom levels
 * into shared fields.
 */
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

import com.renreria.lisa.modules.image.Annotation;
import com.renreria.lisa.modules.image.OperatorStack;
import com.renreria.lisa.modules.image.metadata.MetaDataAnnotation;
import com.renreria.lisa.modules.image.treatments.basic.BrightnessContrastTreatment;
import com.renreria.lisa.modules.image.treatments.basic.GammaTreatment;
import com.renreria.lisa.modules.invoker.DoWorkCommand;
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import javax.swing.Icon;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.image.metadata.MetaDataStack;
import com.renreria.lisa.modules.image.metadata.MetaDataTemplate;
import java.awt.Rectangle;
import javax.media.jai.RenderedOp;
import javax.swing.SwingWorker;
import com.renreria.lisa.modules.image.treatments.basic.PhysicalCalibrationTreatment;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import com.renreria.lisa.modules.image.AnnotationStack;
import com.renreria.lisa.modules.image.TreatmentStack;
import java.awt.event.MouseWheelEvent;
import javax.swing.JLabel;
import com.renreria.lisa.modules.image.OperatorStackBase;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import com.renreria.lisa.modules.data.series.SingleImageSeriesEntity;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import java.awt.image.ColorModel;
import java.io.FileWriter;
import java.io.IOException;
import javax.swing.WindowConstants;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.invoker.Command;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JToggleButton;
import javax.swing.filechooser.FileNameExtensionFilter;
import com.renreria.lisa.modules.data.study.StudyListDTO;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.Thumbnail;
import com.renreria.lisa.modules.image.metatreatment.MetaTreatment;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.invoker.Invoker;
import java.util.Objects;
/**
 * Implements every listener interface itself, so one object receives mouse events from all pane
 * viewports, change callbacks from the current image's operators, invoker events, preference
 * dialog calls, patient and study events, and push/pull transfers in both directions.
 */
public class ImageViewEditModule extends Module implements View, //
        MouseListener, MouseMotionListener, MouseWheelListener, OperatorListener, //
        PreferenceListener, MediaSink, MediaSource, InvokerListener, ThumbnailClickedListener, PatientListener, PropertiesListener {

    /**
     * Per-module property names: the last grouped enhancement and demographic template the user
     * picked, used to preselect them in the next selection dialog, and the pane count read in
     * initialize.
     */
    private static final String LAST_META_DATA_KEY = "lastused.metadata";
    private static final String LAST_META_TREATMENT_KEY = "lastused.metatreatment";
    private static final String SCROLL_PANE_KEY = "number.of.panes";

    /**
     * Which operator stack the side panel shows and where new operators go. The stack tabs at
     * indices 0, 1 and 2 set PRE_NORMAL_STACK, ANNOTATION_STACK and META_DATA_STACK respectively.
     */
    public enum OperatorSystem {
        ANNOTATION_STACK, PRE_NORMAL_STACK, META_DATA_STACK
    }

    /* Describes one selectable zoom level. */
    private class ZoomInfo {
        /**
         * zoomLabel is what the combo box shows through toString, and buildOurPanel matches on it
         * to restore an earlier selection.
         */
        public String zoomLabel;
        /**
         * zoomValue is the scale from original image pixels to screen pixels, so 0.5 draws a
         * 2000-pixel-wide image 1000 pixels wide. The fit, custom and 1:1 entries have it
         * rewritten each time they are applied; actualZoomValue keeps only the constructor value.
         */
        public Float zoomValue = 1.0f;
        public Float actualZoomValue = 1.0f;
        /**
         * At most one flag is set per entry: actualSizeFlag derives zoomValue from the physical
         * calibration, zoomToFitFlag from the viewport size, and customFlag marks the entry that
         * zoomToRegion fills in; entries with no flag keep their fixed value.
         */
        public boolean actualSizeFlag = false;
        public boolean zoomToFitFlag = false;
        public boolean customFlag = false;

        public ZoomInfo(String zoomLabel, Float zoomValue, boolean actualSizeFlag, boolean zoomToFitFlag,
                boolean customFlag) {
            this.zoomLabel = zoomLabel;
            this.zoomValue = zoomValue;
            this.actualZoomValue = zoomValue;
            this.actualSizeFlag = actualSizeFlag;
            this.zoomToFitFlag = zoomToFitFlag;
            this.customFlag = customFlag;
        }

        /**
         * JComboBox renders each entry with toString, so the list shows the label.
         */
        @Override
        public String toString() {
            return zoomLabel;
        }
    }

    /**
     * Both names are registered with the push/pull service in initialize; the print and
     * full-screen handlers look the source up again by the literal "ViewEdit".
     */
    private static final String MEDIA_SOURCE_NAME = "ViewEdit";
    private static final String MEDIA_SINK_NAME = "ViewEdit";
    private static final String OUR_VIEW_NAME = "imageviewedit";

    /**
     * Pixels by which the analysis tool window is moved left when a tool was already shown, so
     * windows cascade instead of stacking exactly.
     */
    private static final int WINDOW_CASCADE_AMOUNT = 60;
    private static final int ANALYSIS_BUTTON_SIZE = 64;

    /**
     * The magnifier is a 200-pixel square placed on the display, showing the image under it at
     * twice the current scale.
     */
    private static final int MAGNIFIER_SIZE = 200;
    private static final float MAGNIFIER_MAGNIFICATION = 2.0f;
    private static final boolean START_WITH_TEST_MARKERS_AND_REGION = false;

    private static final int SIDE_PANEL_WIDTH = 300; // Amount of pixels to reserve for
                                                     // the side panel.
    private static final int STATUS_PANEL_HEIGHT = 70;
    /**
     * Empty border, in pixels, around each pane's viewport.
     */
    private static final int SCROLLER_BORDER = 10;
    private static final Color imageBackgroundColor = Color.BLACK;

    private static final int VERTICAL_TREATMENT_SPACING = 4;

    /**
     * zoomToRegion pins its computed factor to this range, and zoomToActualSize refuses a
     * calibrated 1:1 factor outside it and falls back to fit.
     */
    private static final float MAX_ZOOM = 6.0f;
    private static final float MIN_ZOOM = 0.1f;
    /**
     * Fraction by which zoomInOut shrinks or grows the viewed region: shrinking an 800-pixel-wide
     * region to 640 gives a factor 1.25 times the old one, growing it to 960 gives about 0.83
     * times.
     */
    private static final float ZOOM_INCREMENT = 0.2f;

    private static final int EDGE_THRESHOLD = 4;
    /**
     * Edge drags in mouseDragged keep at least this many original pixels between opposite edges of
     * the edit region.
     */
    private static final int MINIMUM_REGION_SIZE = 5;

    private static final Color SELECTED_TREATEMENT_HEADER_COLOR = Color.RED;
    private static final Color UNSELECTED_TREATEMENT_HEADER_COLOR = Color.LIGHT_GRAY;
    private static final Color SELECTED_TREATEMENT_STATUS_COLOR = Color.RED;
    /**
     * Not static because it is copied from the status panel's own background in buildOurPanel, so
     * a deselected operator returns the panel to its default colour.
     */
    private Color UNSELECTED_TREATEMENT_STATUS_COLOR;

    /**
     * Marker radius in screen pixels; OurMouseHelper scales the distance by the zoom before
     * comparing, so the grab area stays the same size on screen at every zoom.
     */
    private static final int MARKER_RADIUS = 10;
    /**
     * Size requested when a thumbnail is regenerated before saving.
     */
    private static final Dimension THUMBNAIL_SIZE = new Dimension(96, 96);

    private MetaDataTemplateService metaDataTemplateService;

    private static final Dimension DIALOG_SIZE = new Dimension(500, 300);
    /**
     * Number of image panes, shared by every instance and mutable: initialize sets it from the
     * stored property, 4 when absent, and commitPreferenceDialog changes it and then requests a
     * shutdown, since the panes and per-pane lists are built only once for the old count.
     */
    private static int SCROLL_PANES_NEEDED = 4;

    /**
     * Remembered by the filmstrip show/hide button and read when the panel is built.
     */
    private boolean defaultFilmStripVisibility = true;

    private static final int FILM_STRIP_HEIGHT = 130;

    public Filmstrip ourFilmStrip = null;

    /**
     * Holds the media list that backs the filmstrip; it is registered as the
     * "currentDiagnosisMedia" source only while the tab is shown.
     */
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

    /**
     * When true, setNewImage and setImageInView fill an image's empty demographic stack from the
     * template named by overlayTemplate.
     */
    private boolean automaticOverlays = false;
    private String overlayTemplate = "General Info";

    // Keys used to store global properties.
    private static final String OVERLAY_TEMPLATE = "automatic.overlay.template";
    private static final String AUTO_OVERLAYS = "use.auto.overlays";

    private ToolButtonsPanel tbp = null;
    /**
     * Non-null exactly while the tool buttons dialog is open; generateToolPanel returns early in
     * that case, and the handlers that dispose it set it back to null.
     */
    private JDialog dialog; // Generic Dialog used for various purposes.
    /**
     * The pane that zoom, pan, magnifier, save and mouse hit tests act on; when there are several
     * panes it carries a 4-pixel green border.
     */
    private JScrollPane selectedScrollPane;
    private ImageViewEditPanel ourPanel = null;
    private JPopupMenu addTreatmentsPopupMenu = null; // Popup menu containing the
                                                      // add base treatment choice.
    private JPopupMenu addAnnotationsPopupMenu = null;
    private JPopupMenu addMetaDataPopupMenu = null;
    /**
     * Stack index at which the next operator chosen from a popup menu is inserted. The add button
     * sets it to the end of the active stack, and the above/below menu items set it to the
     * operator's own index or the one after it before their popup is shown.
     */
    private int whereToInsertTreatment = 0;
    private boolean defaultStackVisibility;
    /**
     * Toggled by the tool dialog's hide button, which passes the current value to setEnabled
     * before flipping it: the first click disables both annotation stacks, the second enables them
     * again.
     */
    private boolean annotationsHidden = false;
    private ImageWrapper currentImage = null;
    /**
     * One image per pane, indexed like panelWrappedImageList; setNewImage writes the slot at
     * currentImageIndex.
     */
    private List<ImageWrapper> currentImageList = new ArrayList<>();
    int currentImageIndex = 0;
    /**
     * True while the blank placeholder is shown; most button handlers return at once in that
     * state.
     */
    public boolean currentlyViewingInitialImage = true;
    /**
     * Pre-scale size of whatever is displayed, whether the final image or an operator's edit node;
     * mouse code uses it to clamp regions and markers. The Last pair lets updateImageForeground
     * detect a size change.
     */
    private int originalImageWidth;
    private int originalImageHeight;
    private int originalImageWidthLast = 0;
    private int originalImageHeightLast = 0;
    /**
     * Right-click menu on the image, built once in buildOurPanel.
     */
    private JPopupMenu imagePopupMenu = null;

    // Temporary working values used for doing zooming.
    private int noScaleZoomIndex; // This is level where no scaling is performed, i.e. the
                                  // image is displayed at its original size.
    int customZoomIndex;
    /**
     * These indices must follow the order in which buildOurPanel adds the zoom entries: 0 fit, 1
     * custom, 2 1:1, 3 25%, 4 50%, 6 100%. Reordering the entries means updating them.
     */
    int zoomFitIndex;
    int fiftyPercentIndex;
    int twentyFiveIndex;

    /**
     * Display of the selected pane; setCurrentPanel replaces it with the entry of
     * panelWrappedImageList at the new index, and every display action goes to this one.
     */
    private MyDisplayJAI panelWrappedImage;
    List<MyDisplayJAI> panelWrappedImageList = new ArrayList<>();
    int panelWrappedImageIndex = 0;

    /**
     * Zoom entry in effect for the selected pane. currentZoomList saves one entry per pane; the
     * entries are combo box items, so updateZoomLevel compares them by identity, and several panes
     * can share one entry and its mutable value.
     */
    private ZoomInfo currentZoomLevel = null;
    List<ZoomInfo> currentZoomList = new ArrayList<>();
    /**
     * Set by setNewImage while no panel exists; the first scroll pane resize or show event then
     * runs delayedInitialization.
     */
    private boolean delayedInitializationFlag = false;

    /**
     * Armed by the zoom mode button; mousePressed starts the band, and mouseReleased zooms to it
     * and disarms the mode.
     */
    private boolean rubberBandZoomMode = false;
    private OperatorPanel selectedOperatorPanelLast = null;

    /**
     * With useMultiThreading false, updateImage always renders on the calling thread. Otherwise
     * imageUpdateInProgress stays true from the SwingWorker start until a display reports a
     * finished paint, and updateImageQueue holds at most one pending update, a newer request
     * replacing an older one.
     */
    private boolean useMultiThreading = false;
    private boolean imageUpdateInProgress = false;
    private Runnable updateImageQueue = null;

    /**
     * Hand-off from updateImageBackground, which picks the image, to updateImageForeground, which
     * displays it.
     */
    private RenderedImage planarImage = null; // The planar image used internally to
                                              // create this view.

    private double mmPerPixelScreen = .3; // Distance between pixels in screen space in mm.

    /**
     * A non-null field means that tool is showing; the two are not shown together since opening
     * one clears the other.
     */
    private Magnifier ourMag = null;
    private Spotlight ourSpotLight = null;

    /**
     * First part of the status text; passing null to updateStatusPanelMessage keeps it.
     */
    private String mainStatusMessage = "";

    /**
     * The selected display's own marker list, so clearing or filling it changes what that display
     * draws.
     */
    List<ViewMarker> viewMarkers = null;

    /**
     * Edit region bounds in original image pixels, copied from the operator's edit rectangle and
     * changed by mouse drags. enableRegionEdit is true while the edited operator uses a rectangle;
     * enableRegionAndMarkerManipulation is false while it is read-only, locked or disabled, and
     * OurMouseHelper then reports no marker or region hits.
     */
    private int regionTop;
    private int regionBottom;
    private int regionLeft;
    private int regionRight;
    private boolean enableRegionEdit = false;
    private boolean enableRegionAndMarkerManipulation = true;
    /**
     * Operator that receives rectangle and point edits from drags; set by buildMarkersAndRegion.
     */
    private Operator currentMarkersAndRegionOperator = null;

    /**
     * Meaning depends on the mode set in mousePressed: for a marker or region drag it is the
     * offset, in scaled pixels, between the press and the grabbed handle; for panning the pressed
     * point in scaled pixels; in brightness/contrast mode the press position on screen relative to
     * the panel centre.
     */
    private Point clickPoint = null;
    private boolean panMode = false;
    private boolean bcMode = false;
    private ViewMarker markerMoveMode = null;
    /**
     * Set together on a region press; two edge flags at once, such as top and left, mean a corner
     * drag. mouseReleased clears all five.
     */
    private boolean regionMoveModeCenter = false;
    private boolean regionMoveModeTop = false;
    private boolean regionMoveModeBottom = false;
    private boolean regionMoveModeLeft = false;
    private boolean regionMoveModeRight = false;

    private OperatorSystem currentOperatorSystem = OperatorSystem.PRE_NORMAL_STACK;
    private Box operatorStackPanel = null;
    /**
     * Last isRealTimeUpdate value seen by operatorDataChanged; the gamma handlers pass it on to
     * setGamma.
     */
    private transient boolean realTimeMode = false;
    /**
     * Panel of the operator being edited. While it is set, updateImageBackground shows that
     * operator's edit node instead of the final image.
     */
    private OperatorPanel selectedOperatorPanel = null;
    /**
     * Floating editor window for the selected operator's auxiliary panel.
     */
    private JDialog operWindow = null;
    private transient JButton doneButton = null;

    /**
     * Filled by generateToolPanel; selectAnalysisTool binary-searches it, and Arrays.binarySearch
     * only finds names reliably in an array sorted ascending. The tool index is -1 while no tool
     * is selected.
     */
    private String[] analysisToolNames;
    private Treatment currentlySelectedAnalysisTool = null;
    private int currentlySelectedAnalysisToolIndex = -1;
    private JDialog analysisWindow = null;
    private String[] quickTreatmentNames;

    /**
     * Preference controls and staged values; the Temp fields hold edits until
     * commitPreferenceDialog applies them.
     */
    private GuiParameterNumber mmPerPixelScreenGUI = null;
    private double mmPerPixelScreenTemp;
    private GuiParameterBoolean autoOverlay = null;
    private GuiParameterDropDown metaDataDropDown = null;
    private GuiParameterRadio scrollPanesRadio = null;
    private int scrollPanesNeededTemp;
    private GuiParameterBoolean showStack = null;

    private File lastSaveDir = null;
    /**
     * Text of the last transfer source; the value "doubleclick" makes filmstrip reloads take the
     * double-click selection instead of transferredImages.
     */
    private String imageSource = "";
    /**
     * transferredImages keeps the items last received as a sink; transferingImages is reused for
     * each outgoing print or full-screen transfer.
     */
    private List<MediaSourceWrapper> transferredImages = new ArrayList<>();
    private List<MediaSourceWrapper> transferingImages = new ArrayList<>();
    private String lastMetaTreatmentUsed = null;
    private String lastMetaDataTemplateUsed = null;
    /**
     * Ids last seen in patientChangeEvent, compared with new events to detect a real change.
     */
    private Long currentPatientId = null;
    private Long currentStudyId = null;

    /**
     * Refreshes the filmstrip from currentDiagnosisMedia's media list, which it was handed in
     * buildOurPanel; callers edit that list in place first. Before the panel is built the
     * filmstrip is null and nothing happens.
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
        // setNewImage returns at once if the clicked media is already current.
        setNewImage((ImageWrapper) imageWrapper.getMedia());

        // true resets the zoom to fit-to-window for the new image.
        updateZoomLevel(true);

        guiService.setGuiWait(false);

        return;
    }

    /**
     * Deletes every filmstrip item that is selected, plus the one just clicked. Items are only
     * flagged deleted in the database, then removed from the list. For [A, B, C] with B and C
     * selected, k=2 removes C, k=1 removes B, and A stays.
     */
    private void commandDeleteMedia(MediaSourceWrapper imageWrapper) throws ApplicationException, OrmException {

        int k;
        MediaSourceWrapper studyItem;

        // Mark the just clicked image as selected.
        ourFilmStrip.setSelectionState(imageWrapper, true);

        // Scan through the list and delete all the selected images. Note we scan
        // backward down the list to simplify
        // the iteration without screwing up the array index.
        for (k = currentDiagnosisMedia.getStudyMedia().size() - 1; k >= 0; --k) {

            studyItem = currentDiagnosisMedia.getStudyMedia().get(k);

            /* If this image is currently selected... */
            if (ourFilmStrip.isMediaSourceWrapperSelected(studyItem)) {
                /* Mark the associated series as being deleted. */
                seriesDAO.setDeletedFlagForMediaItem(studyItem.getMedia(), true);
                /* And then remove it from the list. */
                currentDiagnosisMedia.getStudyMedia().remove(studyItem);
            }

        }

        // Update the new media list.
        ourFilmStrip.updateFilmStrip();

        // Change the main image to blank.
        ImageWrapper iw;

        // A 10x10 blank image with no series and the blank flag; setNewImage treats it as the
        // initial image, and clearing the dirty flag keeps it from prompting for a save.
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
        // Module names whose services initialize takes from the module manager.
        return Arrays.asList("image", "gui", "treatment", "debugger", "invoker", "i18n", "basictreatments", "preferences",
                "properties", "imagepushpull", "icon", "imagepushpullgui", "imageviewicons", "doubleclick", "metatreatment",
                "format", "seriesdao", "orm", "patient", "studydao", "facility", "metadata", "iconhelper", "imagecomment",
                "toothnumber", "metadatatemplate", "filmstrip", "metadatagui");
    }

    @Override
    public void initialize(Properties modSettings) throws ApplicationException {
        // Order matters: the services must be fetched first, and myBundle must exist before later
        // steps read labels from it.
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

        i18nService.registerDefaultRB(this, "com.renreria.lisa.modules.image.view.ImageViewEditModuleText");
        myBundle = i18nService.getBundle("com.renreria.lisa.modules.image.view.ImageViewEditModuleText");

        // Register our view.
        guiService.getMainViewManager().addView(this);

        // We want to get called back when global cluster properties change.
        propService.addPropertiesListener(this);

        lastMetaDataTemplateUsed = propService.getProperty(this, LAST_META_DATA_KEY);
        lastMetaTreatmentUsed = propService.getProperty(this, LAST_META_TREATMENT_KEY);

        // An absent property means four panes; a stored non-numeric value makes Integer.parseInt
        // throw.
        String scrollPanesRestore = propService.getProperty(this, SCROLL_PANE_KEY);

        if (scrollPanesRestore == null) {
            SCROLL_PANES_NEEDED = 4;
        } else {
            SCROLL_PANES_NEEDED = Integer.parseInt(scrollPanesRestore);
        }

        ImageWrapper iw;

        // The panel does not exist yet, so setNewImage only stores the placeholder and sets
        // delayedInitializationFlag.
        iw = createInitialMediaItem(10, 10, imageBackgroundColor);
        iw.setSeriesId(null);
        iw.setBlankImage(true);

        setNewImage(iw);

        this.currentImage.setDirtyFlag(false);

        currentlyViewingInitialImage = true;

        String mmPerPixelScreenStr = propService.getProperty(this, "mmPerPixelScreen");

        // On the first run the default 0.3 mm is written so later runs read it back.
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
        // Only created and labelled here; aboutToShow registers it as a source and justHidden
        // unregisters it.
        currentDiagnosisMedia.setLocalizedSourceLabel(myBundle.getString("filmstrip.source.name"));

        return;
    }

    /**
     * Called once the cluster properties are available; reads our configuration.
     */
    @Override
    public void clusterPropertiesAvailable() throws ApplicationException {
        // The properties are read only once the cluster properties are available.
        getProperties();
    }

    /* Reads our configuration from the properties service. */
    void getProperties() throws ApplicationException {
        // Any stored auto-overlay value other than "false" turns overlays on, and a missing one
        // leaves the current setting. A missing or empty template name becomes "General Info". A
        // database error leaves both as they were.
        String showStackValue;

        try {
            String AutoOverlaysValue = propService.getClusterProperty(AUTO_OVERLAYS);

            if (AutoOverlaysValue != null) {

                if (AutoOverlaysValue.equals("false")) {
                    automaticOverlays = false;
                } else {
                    automaticOverlays = true;
                }
            }

            overlayTemplate = propService.getClusterProperty(OVERLAY_TEMPLATE);

            if ((overlayTemplate != null) && (overlayTemplate.length() == 0)) {
                overlayTemplate = "General Info";
            } else if (overlayTemplate == null) {
                overlayTemplate = "General Info";
            }

        } catch (OrmException e) {
        }

        // A stored "showStack" value wins; without one, dental format starts with the stack hidden
        // and other formats with it shown.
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
        // The listener is added on every show and removed in justHidden, and the invoker is
        // cleared each time the tab is shown.
        invokerService.getDefaultInvoker().clearInvoker();

        // Register the Media Source with the Image Push/Pull service.
        imagePushPullService.registerMediaSource("currentDiagnosisMedia", currentDiagnosisMedia);

        // Restores the green border on the first pane, which justHidden removed from the selected
        // one; with a single pane no border is drawn.
        if (ourPanel != null) {
            selectedScrollPane = (JScrollPane) ourPanel.imagePanel.getComponent(0);
        }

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

        // The GUI is built only on the first call; later calls return the same panel.
        if (ourPanel != null) {
            return (ourPanel);
        }

        // Order matters: buildOurPanel creates the scroll panes, zoom combo and stack container
        // that buildPanelWrappedImage and buildOperatorStackGui use, and sets currentZoomLevel,
        // which the display update asserts.
        buildOurPanel();

        // Here so the main image is visible the first time.
        buildPanelWrappedImage();

        buildOperatorStackGui();

        // Remove our button selection focus.
        clearOperatorSelection();

        // Deferred to the event queue so the panel is laid out before checkImageState may blank a
        // stale image and updateAllScrollPanes fits each pane to its viewport.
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
     * Creates one display per pane, each with its own marker list and paint listener, then puts
     * them into the scroll panes in component order.
     */
    private void buildPanelWrappedImage() throws ApplicationException {
        MyDisplayJAI tempPanelWrappedImage;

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
                    // Runs when a display finishes painting: it ends the in-progress state, then
                    // either queues the pending update or clears the wait cursor. Inside the
                    // anonymous class this is the listener itself, so each display locks its own
                    // listener.
                    synchronized (this) {
                        imageUpdateInProgress = false;

                        if (updateImageQueue != null) {
                            bug.logMessage(this, "Calling invokeLater on our updateImageQueue Runnable...");
                            SwingUtilities.invokeLater(updateImageQueue);

                            // Clear reference to the Runnable.
                            updateImageQueue = null;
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
        // one created, and viewMarkers is that display's marker list.
        panelWrappedImage = panelWrappedImageList.get(panelWrappedImageIndex);
        viewMarkers = panelWrappedImage.getMarkers();

        // Update the image on the screen.
        bug.logMessage(this, "buildPanelWrappedImage calling updateImage...");
        updateImage(false, true, true);

        int scrollPanesCreated = 0;
        // The image panel holds only the scroll panes built in buildOurPanel, one per display, so
        // counting them pairs pane i with display i.
        for (Component c : ourPanel.imagePanel.getComponents()) {
            if (c instanceof JScrollPane) {
                ((JScrollPane) c).setViewportView(panelWrappedImageList.get(scrollPanesCreated++));
            }
        }
    }

	/**
	 * Builds the panel and wires up its controls, menus and filmstrip.
	 */
	private void buildOurPanel() throws ApplicationException {

		this.ourPanel = new ImageViewEditPanel();

		// Fixed 300-pixel side panel and a 70-pixel header.
		Dimension sidePanelDimension = new Dimension(300, 300);
		ourPanel.sidePanel.setPreferredSize(sidePanelDimension);
		ourPanel.sidePanel.setMinimumSize(sidePanelDimension);
		ourPanel.sidePanel.setMaximumSize(sidePanelDimension);

		Dimension headerPanelDimension = new Dimension(70, 70);
		ourPanel.imageHeaderPanel.setPreferredSize(headerPanelDimension);
		ourPanel.imageHeaderPanel.setMinimumSize(headerPanelDimension);

		// Captured before anything recolours the status panel.
		UNSELECTED_TREATEMENT_STATUS_COLOR = ourPanel.statusPanel.getBackground();

		// Hide the status panel for now.
		ourPanel.statusPanel.setVisible(false);

		// With more than two panes the grid has two rows; GridLayout then derives the columns from
		// the count, giving 2x2 for four panes, 1x2 for two and 1x1 for one.
		this.ourPanel.imagePanel.removeAll();

		// create dynamic grid layout manager with rows.
		GridLayout imageLayoutManager = new GridLayout();
		if (ImageViewEditModule.SCROLL_PANES_NEEDED > 2)
			imageLayoutManager.setRows(2);
		else
			imageLayoutManager.setRows(1);

		this.ourPanel.imagePanel.setLayout(imageLayoutManager);

		for (int i = 0; i < ImageViewEditModule.SCROLL_PANES_NEEDED; i++) {

			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setBackground(imageBackgroundColor);
			scrollPane.setViewportBorder(BorderFactory.createEmptyBorder(SCROLLER_BORDER, SCROLLER_BORDER, SCROLLER_BORDER, SCROLLER_BORDER));
			scrollPane.setSize(500, 500);
			// The listeners go on each viewport, so mousePressed can tell from the event source
			// which pane was clicked.
			scrollPane.getViewport().addMouseListener(this);
			scrollPane.getViewport().addMouseMotionListener(this);
			scrollPane.setWheelScrollingEnabled(true);
			scrollPane.getViewport().addMouseWheelListener(this);
			scrollPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
			// Scroll bars that are always shown keep the viewport size the same whether or not the
			// image overflows, so fit calculations do not change when bars appear.
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.addComponentListener(new ComponentListener() {

				@Override
				public void componentHidden(ComponentEvent e) {
					return;
				}

				@Override
				public void componentMoved(ComponentEvent e) {
					return;
				}

				@Override
				public void componentResized(ComponentEvent e) {

					// The delayed flag is shared by all panes and cleared before the call, so only
					// the first pane to be resized or shown runs delayedInitialization, and only
					// once.
					if (ImageViewEditModule.this.delayedInitializationFlag) {

						bug.logMessage(this, "Performing delayed reinitialization.");
						ImageViewEditModule.this.delayedInitializationFlag = false;

						try {

							try {
								ImageViewEditModule.this.delayedInitialization();
							} catch (OrmException ex) {
								ormService.handleOrmException(ex);
							}
						} catch (ApplicationException ex) {
							Application.getInstance().requestApplicationShutdown(ex);
						}
					} else {

						try {

							// Later resizes only matter in fit mode: the fit factor is recomputed
							// from selectedScrollPane's viewport, whichever pane fired, and
							// applied.
							assert (null != ImageViewEditModule.this.currentZoomLevel);

							if (ImageViewEditModule.this.currentZoomLevel.zoomToFitFlag) {
								ImageViewEditModule.this.currentZoomLevel.zoomValue = ImageViewEditModule.this
										.calculateFitZoomLevel();
								ImageViewEditModule.this.setZoomLevel(ImageViewEditModule.this.currentZoomLevel, true);
							}
						} catch (ApplicationException ex) {
							Application.getInstance().requestApplicationShutdown(ex);
						}
					}
				}

				@Override
				public void componentShown(ComponentEvent e) {

					if (ImageViewEditModule.this.delayedInitializationFlag) {

						bug.logMessage(this, "Performing delayed reinitialization.");
						ImageViewEditModule.this.delayedInitializationFlag = false;

						try {

							try {
								ImageViewEditModule.this.delayedInitialization();
							} catch (OrmException ex) {
								ormService.handleOrmException(ex);
							}

						} catch (ApplicationException ex) {
							Application.getInstance().requestApplicationShutdown(ex);
						}
					}
				}

			});

			scrollPane.setVisible(true);
			scrollPane.validate();
			scrollPane.repaint();

			this.ourPanel.imagePanel.add(scrollPane, i);

		}

		// The first pane starts as the selected one.
		this.selectedScrollPane = (JScrollPane) this.ourPanel.imagePanel.getComponent(0);

		if (ImageViewEditModule.SCROLL_PANES_NEEDED > 1) {
			this.selectedScrollPane.setBorder(BorderFactory.createLineBorder(Color.GREEN, 4));
		}

		// The button text shows the state: three ">" while the stack is shown, three "<" while it
		// is hidden.
		if (defaultStackVisibility) {
			ourPanel.stackHideShowButton.setText("<html>&gt<br/>&gt<br/>&gt</html>");
		} else {
			ourPanel.stackHideShowButton.setText("<html>&lt<br/>&lt<br/>&lt</html>");
			ourPanel.sidePanel.setVisible(false);
		}
		ourPanel.stackHideShowButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (ourPanel.sidePanel.isVisible()) {
					ourPanel.sidePanel.setVisible(false);
					ourPanel.stackHideShowButton.setText("<html>&lt<br/>&lt<br/>&lt</html>");
					ourPanel.revalidate();
					ourPanel.repaint();
				} else {
					ourPanel.sidePanel.setVisible(true);
					ourPanel.stackHideShowButton.setText("<html>&gt<br/>&gt<br/>&gt</html>");
					ourPanel.revalidate();
					ourPanel.repaint();
				}
			}

		});

		/** Create a container for the stack entries. */
		this.operatorStackPanel = new Box(BoxLayout.Y_AXIS);

		// Vertical box inside the side scroll pane; buildOperatorStackGui refills it and
		// findOperatorPanel searches its children.
		this.ourPanel.treatmentStackScrollPane.setViewportView(this.operatorStackPanel);

		String customZoomLabel = this.myBundle.getString("zoomcombobox.customlabel");
		String toFitZoomLabel = this.myBundle.getString("zoomcombobox.fitlabel");

		/** Setup the zoom control defaults. */
		this.ourPanel.zoomLabel.setText(this.myBundle.getString("image.zoom.label"));
		// The insertion order here fixes the indices assigned just below.
		this.ourPanel.zoomComboBox.removeAllItems();
		this.ourPanel.zoomComboBox.addItem(new ZoomInfo(toFitZoomLabel, 1.0f, false, true, false));
		this.ourPanel.zoomComboBox.addItem(new ZoomInfo(customZoomLabel, 1.0f, false, false, true));

		this.ourPanel.zoomComboBox.addItem(new ZoomInfo("1:1", 1.0f, true, false, false));
		this.ourPanel.zoomComboBox.addItem(new ZoomInfo("25%", 0.25f, false, false, false));
		this.ourPanel.zoomComboBox.addItem(new ZoomInfo("50%", 0.50f, false, false, false));
		this.ourPanel.zoomComboBox.addItem(new ZoomInfo("75%", 0.75f, false, false, false));
		this.ourPanel.zoomComboBox.addItem(new ZoomInfo("100%", 1.00f, false, false, false));
		this.ourPanel.zoomComboBox.addItem(new ZoomInfo("200%", 2.00f, false, false, false));
		this.ourPanel.zoomComboBox.addItem(new ZoomInfo("300%", 3.00f, false, false, false));
		this.ourPanel.zoomComboBox.addItem(new ZoomInfo("400%", 4.00f, false, false, false));

		this.noScaleZoomIndex = 6;
		this.customZoomIndex = 1;
		this.zoomFitIndex = 0;
		this.fiftyPercentIndex = 4;
		this.twentyFiveIndex = 3;
		this.ourPanel.zoomComboBox.setSelectedIndex(this.zoomFitIndex);

		// When an earlier zoom entry exists, the combo entry with the same label is selected and,
		// for the computed fit, custom and 1:1 entries, given its value. currentZoomLevel is then
		// replaced by the combo's own item so later identity checks against combo items work.
		if (null != currentZoomLevel) {
			for (int i = 0; i < this.ourPanel.zoomComboBox.getItemCount(); i++) {
				ZoomInfo item = (ZoomInfo) this.ourPanel.zoomComboBox.getItemAt(i);
				if (item.zoomLabel.equals(this.currentZoomLevel.zoomLabel)) {
					this.ourPanel.zoomComboBox.setSelectedIndex(i);
					if (item.customFlag || item.actualSizeFlag || item.zoomToFitFlag) {
						item.zoomValue = this.currentZoomLevel.zoomValue;
					}
				}
			}
		}
		this.currentZoomLevel = (ZoomInfo) this.ourPanel.zoomComboBox.getSelectedItem();

		// Added after the initial selection, so that selection does not fire it; later
		// programmatic selections, as in updateZoomLevel and zoomToRegion, do fire it. Nothing
		// happens while the placeholder is shown.
		this.ourPanel.zoomComboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					ZoomInfo item = (ZoomInfo) ourPanel.zoomComboBox.getSelectedItem();
					try {
						if (item.actualSizeFlag) {
							zoomToActualSize(item);
						} else if (item.zoomToFitFlag) {
							item.zoomValue = calculateFitZoomLevel();
							setZoomLevel(item, true);
						} else {
							setZoomLevel(item, true);
						}
					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}
				}
			}

		});

		// Only arms the mode; the zoom itself happens on mouse release.
		this.ourPanel.zoomModeButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					rubberBandZoomMode = true;
					updateStatusPanelMessage(myBundle.getString("zoom.statusmessage.zoommodehelp"));
				}
			}

		});

		// zoomInOut shrinks the viewed region when its second argument is true, which magnifies,
		// so the zoom-in button passes true and the zoom-out button false.
		this.ourPanel.zoomInButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					zoomInOut(ZOOM_INCREMENT, true);
				}
			}

		});

		this.ourPanel.zoomOutButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					zoomInOut(ZOOM_INCREMENT, false);
				}
			}

		});

		this.ourPanel.bcToggleButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The flag flips even on the placeholder image, where nothing else happens.
				bcMode = !bcMode;

				if (!currentlyViewingInitialImage) {
					try {

						// Entering the mode closes other edits and tools first, because the
						// brightness/contrast edit node replaces what is shown. The treatment is
						// created on first use and attached to the image, then the stack GUI is
						// rebuilt so it appears below the stack.
						if (bcMode == true) {
							clearOperatorSelection(false);
							clearAnalysisTool(false);
							if (isSpotlightActive()) {
								clearSpotlight();
							}
							if (isMagnifierActive()) {
								clearMagnifier();
							}

							Treatment theTreatment = currentImage.getBrightnessContrastTreatment();

							if (theTreatment == null) {
								theTreatment = treatmentService.getTreatment("brightness.contrast");

								currentImage.setBrightnessContrastTreatment(theTreatment, false);
								theTreatment.getRenderedNode();

								buildOperatorStackGui();

							}

							// The edit node must exist before it is scaled to the current zoom,
							// and edit mode is set before the redisplay picks that node up.
							theTreatment.getEditNode();
							theTreatment.setEditNodeScale(currentZoomLevel.zoomValue);
							theTreatment.setEditMode(true);

							updateImage(false, false, true);

							theTreatment.setEnabled(true, false);

							// Update any operator GUI's.
							updateOperatorGUI(theTreatment);

							// Close any open treatment dialog.
							if (dialog != null) {
								dialog.dispose();
								dialog = null;
							}
						} else {
							// Leaving the mode returns the edit node to natural scale and
							// redisplays the final image.
							Treatment theTreatment = currentImage.getBrightnessContrastTreatment();

							// Return the edit node to the normal scale.
							if (theTreatment != null && theTreatment instanceof BrightnessContrastTreatment) {
								BrightnessContrastTreatment bcTreatment = (BrightnessContrastTreatment) theTreatment;
								bcTreatment.setEditNodeScale(1.0f);
								bcTreatment.setEditMode(false);
							}

							updateImage(false, false, true);
						}
					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}
				}
			}

		});

		this.ourPanel.magnifierToggleButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					if (ourPanel.magnifierToggleButton.isSelected()) {
						// Opening the magnifier closes the spotlight and leaves
						// brightness/contrast mode by clicking its toggle.
						if (isMagnifierActive() == false) {

							if (isSpotlightActive()) {
								clearSpotlight();
							}

							if (ImageViewEditModule.this.bcMode == true) {
								ImageViewEditModule.this.ourPanel.bcToggleButton.doClick();
							}

							// Centres the magnifier on the visible part of the image. With view
							// position (100, 50), a 600x400 display and an 800x600 viewport,
							// xDelta = min(500, 800) and yDelta = min(350, 600), giving a centre
							// of (350, 225).
							Point topLeft = ImageViewEditModule.this.selectedScrollPane.getViewport()
									.getViewPosition();
							int xDelta = ImageViewEditModule.this.panelWrappedImage.getSource().getWidth()
									- topLeft.x;
							int yDelta = ImageViewEditModule.this.panelWrappedImage.getSource().getHeight()
									- topLeft.y;

							Dimension viewportSize = ImageViewEditModule.this.selectedScrollPane.getViewport()
									.getSize();

							if (viewportSize.width < xDelta)
								xDelta = viewportSize.width;

							if (viewportSize.height < yDelta)
								yDelta = viewportSize.height;

							buildMagnifier(topLeft.x + xDelta / 2, topLeft.y + yDelta / 2);
						}
					} else {
						if (isMagnifierActive() == true) {
							clearMagnifier();
						}
					}
				}
			}

		});

		this.ourPanel.spotLightToggleButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					// Same placement as the magnifier; opening the spotlight closes the magnifier
					// and leaves brightness/contrast mode.
					if (ourPanel.spotLightToggleButton.isSelected()) {
						if (isSpotlightActive() == false) {

							if (isMagnifierActive()) {
								clearMagnifier();
							}

							if (ImageViewEditModule.this.bcMode == true) {
								ImageViewEditModule.this.ourPanel.bcToggleButton.doClick();
							}

							Point topLeft = ImageViewEditModule.this.selectedScrollPane.getViewport()
									.getViewPosition();
							int xDelta = ImageViewEditModule.this.panelWrappedImage.getSource().getWidth()
									- topLeft.x;
							int yDelta = ImageViewEditModule.this.panelWrappedImage.getSource().getHeight()
									- topLeft.y;

							Dimension viewportSize = ImageViewEditModule.this.selectedScrollPane.getViewport()
									.getSize();

							if (viewportSize.width < xDelta)
								xDelta = viewportSize.width;

							if (viewportSize.height < yDelta)
								yDelta = viewportSize.height;

							buildSpotlight(topLeft.x + xDelta / 2, topLeft.y + yDelta / 2);
						}
					} else {
						if (isSpotlightActive() == true) {
							clearSpotlight();
						}
					}
				}
			}

		});

		this.ourPanel.quickViewButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					performCancelOverride();
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}

		});

		// This is the single thumbnail popup on the image pane.
		if (this.imagePopupMenu == null) {

			this.imagePopupMenu = new JPopupMenu(this.myBundle.getString("image.popup.menu.title"));

			// Final copies, because inside the listeners this would be the listener rather than
			// the module.
			final MediaSource sourceRef = this;
			final MediaSink sinkRef = this;

			// Push Sub menu
			JMenuItem pushImageMenu = imagePushPullGuiService.generatePushMenuItem(false);

			// Push and pull open the same dialog with the current image preselected; only the last
			// argument, true for push and false for pull, differs.
			pushImageMenu.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					try {

						List<MediaSourceWrapper> selectedImages = new ArrayList<MediaSourceWrapper>();
						selectedImages.add(new MediaSourceWrapper(currentImage, "Image from Edit Tab"));
						imagePushPullGuiService.showPushPullDialog(sourceRef, sinkRef, null, selectedImages, true);
					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}
				}

			});

			this.imagePopupMenu.add(pushImageMenu);

			JMenuItem pullImageMenu = imagePushPullGuiService.generatePullMenuItem(false);

			pullImageMenu.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					try {

						List<MediaSourceWrapper> selectedImages = new ArrayList<MediaSourceWrapper>();
						selectedImages.add(new MediaSourceWrapper(currentImage, "Image from Edit Tab"));
						imagePushPullGuiService.showPushPullDialog(sourceRef, sinkRef, null, selectedImages, false);
					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}
				}

			});

			this.imagePopupMenu.add(pullImageMenu);

			JMenuItem saveMenuItem = new JMenuItem();
			saveMenuItem.setText(this.myBundle.getString("image.right.click.menu.save.text"));

			saveMenuItem.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (!currentlyViewingInitialImage) {
						saveViewportToFile();
					}
				}

			});

			this.imagePopupMenu.add(saveMenuItem);

			JMenuItem fullScreenMenuItem = new JMenuItem();
			fullScreenMenuItem.setText(this.myBundle.getString("image.right.click.menu.fullscreen.text"));

			fullScreenMenuItem.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Sends the current image to the "preview" sink with the "fullscreen"
					// argument; a failure is only logged.
					if (!currentlyViewingInitialImage) {
						try {
							MediaSink previewSink = imagePushPullService.getSink("preview");
							MediaSource source = imagePushPullService.getSource("ViewEdit");

							MediaSourceWrapper mediaSourceWrapper = new MediaSourceWrapper();
							mediaSourceWrapper.setMedia(currentImage);

							transferingImages.clear();
							transferingImages.add(mediaSourceWrapper);

							imagePushPullService.transferMedia(source, previewSink, "fullscreen", transferingImages);
						} catch (ApplicationException ex) {
							bug.logMessage(this, ex.getLocalizedMessage());
						}
					}
				}
			});

			this.imagePopupMenu.add(fullScreenMenuItem);
		}

		// One item per registered treatment, with the treatment name as the component name.
		if (this.addTreatmentsPopupMenu == null) {
			String[] treatmentNames = this.treatmentService.getRegisteredTreatmentNames();

			this.addTreatmentsPopupMenu = new JPopupMenu(this.myBundle.getString("image.popup.menu.enhancements"));

			for (String tname : treatmentNames) {

				String localName = treatmentService.getTreatment(tname).getLocalizedLabel();

				JMenuItem menuItem = new JMenuItem();
				menuItem.setText(localName);
				menuItem.setName(tname);
				this.addTreatmentsPopupMenu.add(menuItem);

				menuItem.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// The treatment is fetched by name again at click time, inserted through
						// the invoker at whereToInsertTreatment, rendered, and selected with a
						// second invoker command.
						if (!currentlyViewingInitialImage) {
							try {
								clearOperatorSelection(false);
								Treatment aTreatment = treatmentService.getTreatment(tname);
								insertOperator(aTreatment, currentImage.getTreatmentStack(), whereToInsertTreatment);
								aTreatment.getRenderedNode();
								selectOperatorWithInvoker(aTreatment);
							} catch (ApplicationException ex) {
								Application.getInstance().requestApplicationShutdown(ex);
							}
						}
					}

				});

			}
		}

		if (this.addAnnotationsPopupMenu == null) {
			String[] annotationNames = this.treatmentService.getRegisteredAnnotationNames();

			this.addAnnotationsPopupMenu = new JPopupMenu(this.myBundle.getString("image.popup.annotations.title"));

			for (String aname : annotationNames) {

				String localName = treatmentService.getAnnotation(aname).getLocalizedLabel();

				bug.logMessage("jordan", "Adding annotation to menu: " + aname + ", localname = " + localName);

				JMenuItem menuItem = new JMenuItem();
				menuItem.setText(localName);
				menuItem.setName(aname);
				this.addAnnotationsPopupMenu.add(menuItem);

				menuItem.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						if (!currentlyViewingInitialImage) {
							try {
								clearOperatorSelection(false);
								Annotation anAnnotation = treatmentService.getAnnotation(aname);
								insertOperator(anAnnotation, currentImage.getAnnotationStack(), whereToInsertTreatment);
								anAnnotation.getRenderedNode();
								selectOperatorWithInvoker(anAnnotation);
							} catch (ApplicationException ex) {
								Application.getInstance().requestApplicationShutdown(ex);
							}
						}
					}

				});

			}
		}

		if (this.addMetaDataPopupMenu == null) {
			String[] metaDataAnnotationNames = this.treatmentService.getRegisteredMetaDataAnnotationNames();

			this.addMetaDataPopupMenu = new JPopupMenu(this.myBundle.getString("image.popup.demographic.title"));

			for (String aname : metaDataAnnotationNames) {

				String localName = treatmentService.getMetaDataAnnotation(aname).getLocalizedLabel();

				bug.logMessage("jordan", "Adding MetaDataAnnotation to menu: " + aname + ", localname = " + localName);

				JMenuItem menuItem = new JMenuItem();
				menuItem.setText(localName);
				menuItem.setName(aname);
				this.addMetaDataPopupMenu.add(menuItem);

				menuItem.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						if (!currentlyViewingInitialImage) {
							try {
								clearOperatorSelection(false);
								// A demographic annotation is bound to the current image before
								// insertion.
								MetaDataAnnotation anAnnotation = treatmentService.getMetaDataAnnotation(aname);
								anAnnotation.setMediaItem(currentImage);
								insertOperator(anAnnotation, currentImage.getMetaDataStack(), whereToInsertTreatment);
								anAnnotation.getRenderedNode();
								selectOperatorWithInvoker(anAnnotation);
							} catch (ApplicationException ex) {
								Application.getInstance().requestApplicationShutdown(ex);
							}
						}
					}

				});

			}
		}

		this.ourPanel.addTreatmentButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// The insert position is the end of the stack the side panel shows, and the popup
				// for that stack opens just inside the button.
				if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
					ImageViewEditModule.this.whereToInsertTreatment = ImageViewEditModule.this.currentImage
							.getTreatmentStack().size();
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
					ImageViewEditModule.this.whereToInsertTreatment = ImageViewEditModule.this.currentImage
							.getAnnotationStack().size();
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
					ImageViewEditModule.this.whereToInsertTreatment = ImageViewEditModule.this.currentImage
							.getMetaDataStack().size();
				}

				if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
					ImageViewEditModule.this.addTreatmentsPopupMenu.show(
							ImageViewEditModule.this.ourPanel.addTreatmentButton, 10, 10);
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
					ImageViewEditModule.this.addAnnotationsPopupMenu.show(
							ImageViewEditModule.this.ourPanel.addTreatmentButton, 10, 10);
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
					ImageViewEditModule.this.addMetaDataPopupMenu.show(
							ImageViewEditModule.this.ourPanel.addTreatmentButton, 10, 10);

				} else {
					assert (false);
				}

				if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
					ImageViewEditModule.this.whereToInsertTreatment = ImageViewEditModule.this.currentImage
							.getTreatmentStack().size();
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
					ImageViewEditModule.this.whereToInsertTreatment = ImageViewEditModule.this.currentImage
							.getAnnotationStack().size();
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
					ImageViewEditModule.this.whereToInsertTreatment = ImageViewEditModule.this.currentImage
							.getMetaDataStack().size();
				}

				if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
					ImageViewEditModule.this.addTreatmentsPopupMenu.show(
							ImageViewEditModule.this.ourPanel.addTreatmentButton, 10, 10);
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
					ImageViewEditModule.this.addAnnotationsPopupMenu.show(
							ImageViewEditModule.this.ourPanel.addTreatmentButton, 10, 10);
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
					ImageViewEditModule.this.addMetaDataPopupMenu.show(
							ImageViewEditModule.this.ourPanel.addTreatmentButton, 10, 10);
				} else {
					assert (false);
				}
			}
		});

		// Hidden controls; moving an operator stays available through its options menu.
		this.ourPanel.moveDownButton.setVisible(false);
		this.ourPanel.moveUpButton.setVisible(false);

		this.ourPanel.collapseAllButton.setVisible(false);
		this.ourPanel.collapseAllButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					collapseAll(true);
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}

		});

		this.ourPanel.expandAllbutton.setVisible(false);
		this.ourPanel.expandAllbutton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					collapseAll(false);
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}

		});

		this.ourPanel.enableAllButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					enableAll(true);
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}

		});

		this.ourPanel.disableAllButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					enableAll(false);
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}

		});

		this.ourPanel.resetAllButton.setVisible(false);

		this.ourPanel.clearAllButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// The stack to clear is the one the side panel shows; an empty stack or a No
				// answer ends here.
				OperatorStack stackToClear = null;

				if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
					stackToClear = ImageViewEditModule.this.currentImage.getTreatmentStack();
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
					stackToClear = ImageViewEditModule.this.currentImage.getAnnotationStack();
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
					stackToClear = ImageViewEditModule.this.currentImage.getMetaDataStack();
				}

				else {
					assert (false);
				}

				if (stackToClear.size() == 0) {
					return;
				}

				int choice = JOptionPane.showConfirmDialog(ImageViewEditModule.this.ourPanel.treatmentStackToolbarPanel,
						ImageViewEditModule.this.myBundle.getString("clearalldialog.message"),
						ImageViewEditModule.this.myBundle.getString("clearalldialog.title"), JOptionPane.YES_NO_OPTION);

				if (choice != JOptionPane.YES_OPTION) {
					return;
				}

				// The selection is cleared first because its operator is about to leave the stack.
				if (ImageViewEditModule.this.selectedOperatorPanel != null) {
					try {
						clearOperatorSelection();
					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}
				}

				// stackToClear is reassigned above, so a final copy is needed inside the command.
				final OperatorStack finalStack = stackToClear;

				/**
				 * Anonymous Inner class implementing DoWorkCommand.
				 */
				ImageViewEditModule.this.invokerService.getDefaultInvoker().invoke(new DoWorkCommand() {

					private OperatorStack stack;
					private List<Operator> ops = new ArrayList<Operator>();

					@Override
					public String getName() {
						return ImageViewEditModule.this.myBundle.getString("image.menu.test.clear.stack");
					}

					/**
					 * Remember the stack and its operators here so they don't change in do and undo.
					 */
					@Override
					public void setup() {
						// setup snapshots the operators so redo and undo act on the same set.
						stack = finalStack;

						for (Operator op : stack) {
							ops.add(op);
						}
					}

					/**
					 * Clears the stack, or on undo puts the remembered operators back.
					 */
					@Override
					public void doWork(boolean undo) throws ApplicationException {

						// Undo appends the snapshot in its original order and redo removes it from
						// the end backward: for [A, B, C], removal goes C, B, A and undo restores
						// A, B, C.
						if (undo) {
							for (Operator op : ops) {
								stack.addOperator(op);
							}
						} else {
							for (int i = (ops.size() - 1); i >= 0; i--) {
								Operator op = ops.get(i);
								stack.removeOperator(op);
							}
						}

						bug.logMessage(this, "clear all button calling updateImage...");
						updateImage(false, false, true);

						buildOperatorStackGui();
					}

				});

			}

		});

		this.ourPanel.undoButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				invokerService.getDefaultInvoker().undo();
			}

		});

		this.ourPanel.redoButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				invokerService.getDefaultInvoker().redo();
			}

		});

		// Ctrl+Z and Ctrl+Y work anywhere in the focused window; the action names tie the InputMap
		// entries to the ActionMap entries. selectOperatorPanel repeats these bindings on editor
		// panels, which live in their own dialogs.
		this.ourPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "undoPressed");

		this.ourPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), "redoPressed");

		this.ourPanel.getActionMap().put("undoPressed", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				invokerService.getDefaultInvoker().undo();
			}
		});

		this.ourPanel.getActionMap().put("redoPressed", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				invokerService.getDefaultInvoker().redo();
			}
		});

		this.ourPanel.infoButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					try {
						displayInfo();
					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}

				}

			}

		});
		this.ourPanel.infoButton.setVisible(false);

		this.ourPanel.metaButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					try {
						applyMetaTreatment();
					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}

				}

			}

		});

		this.ourPanel.metaDataButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					try {
						applyMetaDataTemplate();
					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}
				}
			}

		});
		// Hidden here; the tool dialog offers the same two actions.
		this.ourPanel.metaButton.setVisible(false);
		this.ourPanel.metaDataButton.setVisible(false);

		this.ourPanel.hideAnnotationsToggleButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {

					// Selecting the toggle disables both the annotation and demographic stacks;
					// buildOperatorStackGui releases it when either of those tabs is shown.
					boolean toggle = ourPanel.hideAnnotationsToggleButton.isSelected();

					bug.logMessage(this, "hide annotation toggle changed to: " + toggle);
					try {
						currentImage.getMetaDataStack().setEnabled(!toggle, true);
						currentImage.getAnnotationStack().setEnabled(!toggle, true);
						ourPanel.statusTextArea.setText(myBundle.getString("image.annotation.hide.text"));

					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}
				}
			}

		});

		this.ourPanel.originalImageToggleButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {

					// Selected means show the original, so every operator is disabled. If
					// brightness/contrast mode is on when the toggle is released, that mode is
					// left first. The brightness/contrast and gamma buttons are disabled while the
					// original is shown.
					final boolean enabledFlag = ourPanel.originalImageToggleButton.isSelected();

					if (bcMode && !enabledFlag) {
						ourPanel.bcToggleButton.doClick();
					}

					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							try {
								enableAll(!enabledFlag);
								if (enabledFlag) {
									ourPanel.statusTextArea.setText(myBundle.getString("viewing.original.image"));
								} else {
									ourPanel.statusTextArea.setText(myBundle.getString("viewing.modified.image"));
								}
								ourPanel.bcToggleButton.setEnabled(!enabledFlag);
								ourPanel.gammaAddButton.setEnabled(!enabledFlag);
								ourPanel.gammaMinusButton.setEnabled(!enabledFlag);
							} catch (ApplicationException ex) {
								Application.getInstance().requestApplicationShutdown(ex);
							}

						}

					});

				}
			}

		});

		this.ourPanel.saveButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				if (!currentlyViewingInitialImage) {
					try {
						// true prompts even when the image has no unsaved changes.
						testAndPromptForSave(true);
					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}
				}

			}

		});

		this.ourPanel.printButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					try {

						// Leaves brightness/contrast mode first, then sends the current image to
						// the "print" sink; failures are only logged.
						if (bcMode) {
							ourPanel.bcToggleButton.doClick();
						}

						transferingImages.clear();

						MediaSink printSink = imagePushPullService.getSink("print");
						MediaSource source = imagePushPullService.getSource("ViewEdit");

						MediaSourceWrapper mediaSourceWrapper = new MediaSourceWrapper();
						mediaSourceWrapper.setMedia(currentImage);
						transferingImages.add(mediaSourceWrapper);

						imagePushPullService.transferMedia(source, printSink, null, transferingImages);
					} catch (ApplicationException ex) {
						bug.logMessage(this, ex.getLocalizedMessage());
					}
				}
			}

		});

		this.ourPanel.clearImageButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {

					ImageWrapper wrapper;
					try {
						// Replaces the current image with the blank placeholder after offering to
						// save it.
						wrapper = createInitialMediaItem(10, 10, imageBackgroundColor);
						wrapper.setSeriesId(null);
						wrapper.setBlankImage(true);
						setNewImage(wrapper);
						currentlyViewingInitialImage = true;
						currentImage.setDirtyFlag(false);

						ourPanel.statusTextArea.setText("Please Select an Image");

					} catch (ApplicationException ae) {
						ae.printStackTrace();
					}

				}
			}

		});

		this.ourPanel.bcgButton.setVisible(false);

		this.ourPanel.toolsButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					generateToolPanel();
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}

		});

		// BUILD AND SHOW THE FILMSTRIP FOR UNPAIRED VIEWING
		// Now added as a single component. Must size the component here before it's packed.
		this.ourFilmStrip = this.filmstripService.generateFilmstrip(false);
		// Built once and placed below the image area; its size must be set before the panel is
		// packed.
		this.ourPanel.add(this.ourFilmStrip.getJPanel(), BorderLayout.SOUTH);

		Dimension filmStripPreferedSize = new Dimension(130, 130);
		this.ourFilmStrip.getJPanel().setPreferredSize(filmStripPreferedSize);
		this.ourFilmStrip.getJPanel().setMinimumSize(filmStripPreferedSize);

		// The filmstrip gets currentDiagnosisMedia's list; later code edits that list in place and
		// calls updateFilmStrip.
		ourFilmStrip.setSource(currentDiagnosisMedia);
		ourFilmStrip.setMediaList(currentDiagnosisMedia.getStudyMedia());

		ourFilmStrip.addThumbnailClickedListener(this); // KEEP!

		ArrayList<JMenuItem> contextSpecificMenuItems = new ArrayList<JMenuItem>();

		JMenuItem deleteMenuItem = new JMenuItem();
		deleteMenuItem.setText(this.myBundle.getString("view.filmstrip.menu.item.text1"));
		deleteMenuItem.setIcon(this.iconService.getIcon("trash_16.png"));
		deleteMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {

				// Both menu items act on the thumbnail last clicked in the filmstrip.
				MediaSourceWrapper msw = ourFilmStrip.getLastClickedMSW();
				try {
					try {
						commandDeleteMedia(msw);
					} catch (OrmException ex) {
						ormService.handleOrmException(ex);
					}
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}

		});
		contextSpecificMenuItems.add(deleteMenuItem);

		JMenuItem jmiComment = new JMenuItem();
		jmiComment.setText(this.myBundle.getString("view.filmstrip.menu.item.comment"));
		jmiComment.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {

				MediaSourceWrapper msw = ourFilmStrip.getLastClickedMSW();
				try {
					try {
						imageCommentService.displaySeriesCommentEditor(msw.getMedia());
					} catch (OrmException ex) {
						ormService.handleOrmException(ex);
					}
				} catch (ApplicationException e) {
					Application.getInstance().requestApplicationShutdown(e);
				}

			}
		});
		contextSpecificMenuItems.add(jmiComment);

		ourFilmStrip.setAdditionalMenuItems(contextSpecificMenuItems);

		this.ourPanel.gammaAddButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					try {
						clearOperatorSelection(false);
						// Gamma always lives in the enhancement stack, so that tab is selected
						// first, which also rebuilds the side panel.
						if (currentOperatorSystem != OperatorSystem.PRE_NORMAL_STACK) {
							ourPanel.stackSelectorTabbedPane.setSelectedIndex(0);
						}
						// Without a gamma in the chain one is appended at the end and raised by
						// 0.1 directly. With one, an invoker command raises it by 0.1, only while
						// the result stays below 6, so 1.0 becomes 1.1; undo restores the level
						// captured in setup.
						GammaTreatment aTreatment = getGamma();
						if (aTreatment == null) {
							whereToInsertTreatment = currentImage.getTreatmentStack().size();
							String gammaTreatmentName = "gamma";
							currentImage.getTreatmentStack();
							GammaTreatment treatment = (GammaTreatment) treatmentService
									.getTreatment(gammaTreatmentName);
							insertOperator(treatment, currentImage.getTreatmentStack(), whereToInsertTreatment);
							treatment.getRenderedNode();
							treatment.setGamma(treatment.getGamma() + 0.1, true, realTimeMode);
							currentImage.setDirtyFlag(true);
							guiService.setGuiWait(false);
						} else {
							if (aTreatment.getGamma() + 0.1 < 6) {
								invokerService.getDefaultInvoker().invoke(new DoWorkCommand() {

									private GammaTreatment gamma;
									double initLevel;

									@Override
									public void setup() {
										gamma = aTreatment;
										initLevel = aTreatment.getGamma();
									}

									@Override
									public void doWork(boolean undo) throws ApplicationException {
										if (undo) {
											gamma.setGamma(initLevel, true, realTimeMode);
											currentImage.setDirtyFlag(true);
										} else {
											gamma.setGamma(initLevel + 0.1, true, realTimeMode);
											currentImage.setDirtyFlag(true);
										}
									}

									@Override
									public String getName() {
										return "Gamma Increase";
									}

								});
							}
						}
					} catch (ApplicationException ex) {
						bug.logMessage(this, "Application Exception adding Gamma treatment.");
					}
				}
			}

		});
		this.ourPanel.gammaMinusButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					try {
						clearOperatorSelection(false);
						if (currentOperatorSystem != OperatorSystem.PRE_NORMAL_STACK) {
							ourPanel.stackSelectorTabbedPane.setSelectedIndex(0);
						}
						// Mirror of the increase: a new gamma is lowered by 0.1, and an existing
						// one only while the result stays above 0.3, so 0.45 goes to 0.35 but 0.38
						// stays.
						GammaTreatment aTreatment = getGamma();
						if (aTreatment == null) {
							whereToInsertTreatment = currentImage.getTreatmentStack().size();
							String gammaTreatmentName = "gamma";
							currentImage.getTreatmentStack();
							GammaTreatment treatment = (GammaTreatment) treatmentService
									.getTreatment(gammaTreatmentName);
							insertOperator(treatment, currentImage.getTreatmentStack(), whereToInsertTreatment);
							treatment.getRenderedNode();
							treatment.setGamma(treatment.getGamma() - 0.1, true, realTimeMode);
							currentImage.setDirtyFlag(true);
							guiService.setGuiWait(false);
						} else {
							if (aTreatment.getGamma() - 0.1 > 0.3) {
								invokerService.getDefaultInvoker().invoke(new DoWorkCommand() {

									private GammaTreatment gamma;
									double initLevel;

									@Override
									public void setup() {
										gamma = aTreatment;
										initLevel = aTreatment.getGamma();
									}

									@Override
									public void doWork(boolean undo) throws ApplicationException {
										if (undo) {
											gamma.setGamma(initLevel, true, realTimeMode);
											currentImage.setDirtyFlag(true);
										} else {
											gamma.setGamma(initLevel - 0.1, true, realTimeMode);
											currentImage.setDirtyFlag(true);
										}
									}

									@Override
									public String getName() {
										return "Gamma Decrease";
									}
								});
							}
						}
					} catch (ApplicationException ex) {
						bug.logMessage(this, "Application Exception adding Gamma treatment.");
					}
				}
			}

		});

		// Hide these items from the ui for now.
		this.ourPanel.quickViewButton.setVisible(false);
		this.ourPanel.editCommentButton.setVisible(false);
		this.ourPanel.hideAnnotationsToggleButton.setVisible(false);
		this.ourPanel.infoButton.setVisible(false);

		// setup tooltips ----------------------

		this.ourPanel.quickViewButton.setToolTipText(this.myBundle.getString("tooltip.canceloverridebutton"));
		this.ourPanel.zoomComboBox.setToolTipText(this.myBundle.getString("tooltip.zoomdropdown"));
		this.ourPanel.addTreatmentButton.setToolTipText(this.myBundle.getString("tooltip.addtreatmentbutton"));
		this.ourPanel.zoomModeButton.setToolTipText(this.myBundle.getString("tooltip.zoommodebutton"));
		this.ourPanel.saveButton.setToolTipText(this.myBundle.getString("tooltip.savebutton"));
		this.ourPanel.printButton.setToolTipText(this.myBundle.getString("tooltip.printbutton"));
		this.ourPanel.moveUpButton.setToolTipText(this.myBundle.getString("tooltip.moveupbutton"));
		this.ourPanel.moveDownButton.setToolTipText(this.myBundle.getString("tooltip.movedownbutton"));

		this.ourPanel.resetAllButton.setToolTipText(this.myBundle.getString("tooltip.resetallbutton"));
		this.ourPanel.expandAllbutton.setToolTipText(this.myBundle.getString("tooltip.expandallbutton"));
		this.ourPanel.collapseAllButton.setToolTipText(this.myBundle.getString("tooltip.collapseallbutton"));

		this.ourPanel.zoomInButton.setToolTipText(this.myBundle.getString("tooltip.zoominbutton"));
		this.ourPanel.zoomOutButton.setToolTipText(this.myBundle.getString("tooltip.zoomoutbutton"));
		this.ourPanel.hideAnnotationsToggleButton.setToolTipText(this.myBundle.getString("tooltip.hideannotationsbutton"));

		this.ourPanel.enableAllButton.setToolTipText(this.myBundle.getString("tooltip.enableallbutton"));
		this.ourPanel.disableAllButton.setToolTipText(this.myBundle.getString("tooltip.disableallbutton"));
		this.ourPanel.stackHideShowButton.setToolTipText(this.myBundle.getString("tooltip.stackhideshowbutton"));

		this.ourPanel.magnifierToggleButton.setToolTipText(this.myBundle.getString("tooltip.toggle.magnifier.button"));

		this.ourPanel.infoButton.setToolTipText(this.myBundle.getString("tooltip.image.info.button"));
		this.ourPanel.metaButton.setToolTipText(this.myBundle.getString("toolip.apply.grouped.enhancement"));

		this.ourPanel.clearAllButton.setToolTipText(this.myBundle.getString("tooltip.clear.stack.button"));
		this.ourPanel.metaDataButton.setToolTipText(this.myBundle.getString("tooltip.demographic.data.button"));

		this.ourPanel.editCommentButton.setToolTipText(this.myBundle.getString("tooltip.comment.button"));
		this.ourPanel.clearImageButton.setToolTipText(this.myBundle.getString("tooltip.clear.image.button"));

		// The spotlight tooltip depends on the format.
		if (formatService.isVetFormat()) {
			this.ourPanel.spotLightToggleButton
					.setToolTipText(this.myBundle.getString("tooltip.spotlight.button"));
		} else {
			this.ourPanel.spotLightToggleButton.setToolTipText(this.myBundle
					.getString("tooltip.careis.spotlight.button"));

		}
		this.ourPanel.toolsButton.setToolTipText(this.myBundle.getString("tool.button.tooltip"));

		this.ourPanel.originalImageToggleButton.setToolTipText(this.myBundle.getString("original.button.tooltip"));
		this.ourPanel.gammaAddButton.setToolTipText(this.myBundle.getString("image.gamma.tooltip.increase"));
		this.ourPanel.gammaMinusButton.setToolTipText(this.myBundle.getString("image.gamma.tooltip.decrease"));

		// setup icons--------------------------------------------------------

		this.iconHelperService.updateButton(this.ourPanel.gammaAddButton, "bright_up_48.png");
		// Each button keeps its icon and loses its text, so only the icon shows.
		this.ourPanel.gammaAddButton.setText(null);
		this.iconHelperService.updateButton(this.ourPanel.gammaMinusButton, "bright_down_48.png");
		this.ourPanel.gammaMinusButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.printButton, "printer_48.png");
		this.ourPanel.printButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.saveButton, "save_48.png");
		this.ourPanel.saveButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.zoomModeButton, "zoom_box_48.png");
		this.ourPanel.zoomModeButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.zoomInButton, "zoom_plus_48.png");
		this.ourPanel.zoomInButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.zoomOutButton, "zoom_minus_48.png");
		this.ourPanel.zoomOutButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.magnifierToggleButton, "zoom_48.png");
		this.ourPanel.magnifierToggleButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.hideAnnotationsToggleButton, "stamp_48.png");
		this.ourPanel.hideAnnotationsToggleButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.quickViewButton, "four_arrows_48.png");
		this.ourPanel.quickViewButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.metaButton, "wizard_tool_48.png");
		this.ourPanel.metaButton.setText(null);
		this.iconHelperService.updateButton(this.ourPanel.metaDataButton, "wizard_dcm_48.png");
		this.ourPanel.metaDataButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.addTreatmentButton, "tool_add_32.png");
		this.ourPanel.addTreatmentButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.clearAllButton, "tool_close_32.png");
		this.ourPanel.clearAllButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.undoButton, "undo_32.png");
		this.ourPanel.undoButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.redoButton, "redo_32.png");
		this.ourPanel.redoButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.enableAllButton, "select_all_32.png");
		this.ourPanel.enableAllButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.disableAllButton, "select_none_32.png");
		this.ourPanel.disableAllButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.editCommentButton, "notepad_48.png");
		this.ourPanel.editCommentButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.clearImageButton, "eraser_48.png");
		this.ourPanel.clearImageButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.spotLightToggleButton, "flashlight_48.png");
		this.ourPanel.spotLightToggleButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.toolsButton, "tool_48.png");
		this.ourPanel.toolsButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.originalImageToggleButton, "loop_48.png");
		this.ourPanel.originalImageToggleButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.bcToggleButton, "brightness_contrast_48.png");
		this.ourPanel.bcToggleButton.setText(null);

		// hide unused buttons for now.

		this.ourPanel.measureButton.setVisible(false);
		this.ourPanel.invertButton.setVisible(false);

		// Set the initial undo/redo button state.
		updateUndoRedoButtons();

		// The three tabs hold zero-size placeholders; the tabbed pane only selects which stack
		// operatorStackPanel shows. Tab order must stay enhancements, annotations, demographic,
		// matching the indices in the change listener and in setSelectedIndex calls.
		this.ourPanel.stackSelectorTabbedPane.removeAll();

		Dimension tabForDimension = new Dimension(0, 0);

		JPanel fp1 = new JPanel();
		fp1.setPreferredSize(tabForDimension);
		fp1.setMinimumSize(tabForDimension);
		this.ourPanel.stackSelectorTabbedPane.addTab(this.myBundle.getString("image.enhancements.tab.title"), null, fp1,
				this.myBundle.getString("tooltip.enhancement.tab"));

		JPanel fp2 = new JPanel();
		fp2.setPreferredSize(tabForDimension);
		fp2.setMinimumSize(tabForDimension);
		this.ourPanel.stackSelectorTabbedPane.addTab(this.myBundle.getString("image.annotations.tab.title"), null, fp2,
				this.myBundle.getString("tooltip.annotation.tab"));

		JPanel fp3 = new JPanel();
		fp3.setPreferredSize(tabForDimension);
		fp3.setMinimumSize(tabForDimension);
		this.ourPanel.stackSelectorTabbedPane.addTab(this.myBundle.getString("image.demographic.tab.title"), null, fp3,
				this.myBundle.getString("tooltip.demographic.tab"));

		this.ourPanel.stackSelectorTabbedPane.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent ce) {
				// Switching tabs clears any selection, since its operator belongs to the stack
				// about to be hidden, then rebuilds the side panel for the new stack.
				int selectedTabIndex = ourPanel.stackSelectorTabbedPane.getSelectedIndex();

				bug.logMessage(this, "tab index = " + selectedTabIndex);

				// After changing tabs we send deselect to the node that will be hidden.

				if (selectedTabIndex == 0) {
					try {
						clearOperatorSelection();
						currentOperatorSystem = OperatorSystem.PRE_NORMAL_STACK;
						buildOperatorStackGui();
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e);
					}

				} else if (selectedTabIndex == 1) {
					try {
						clearOperatorSelection();
						currentOperatorSystem = OperatorSystem.ANNOTATION_STACK;
						buildOperatorStackGui();
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e);
					}

				} else if (selectedTabIndex == 2) {
					try {
						clearOperatorSelection();
						currentOperatorSystem = OperatorSystem.META_DATA_STACK;
						buildOperatorStackGui();
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e);
					}

				}
			}
		});

		this.ourPanel.imageFooterPanel.setVisible(false);
		this.ourPanel.testButton.setVisible(false);

		// FILMSTRIP SHOW/HIDE CONTROL ADDED FOR VIEW/EDIT TAB
		if (defaultFilmStripVisibility) {
			// The choice is kept in defaultFilmStripVisibility but not stored as a property.
			ourPanel.filmstripHideShowButton.setText("vvv");
		} else {
			ourPanel.filmstripHideShowButton.setText("^^^");
			ourFilmStrip.getJPanel().setVisible(false);
		}
		ourPanel.filmstripHideShowButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					if (ourFilmStrip.getJPanel().isVisible()) {
						ourFilmStrip.getJPanel().setVisible(false);
						ourPanel.filmstripHideShowButton.setText("^^^");
						ourPanel.revalidate();
						ourPanel.repaint();
						defaultFilmStripVisibility = false;
					} else {
						ourFilmStrip.getJPanel().setVisible(true);
						ourPanel.filmstripHideShowButton.setText("vvv");
						ourPanel.revalidate();
						ourPanel.repaint();
						defaultFilmStripVisibility = true;
					}
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}
		});

		// The status panel is hidden at this point, so this call returns without changing
		// anything.
		updateStatusPanelMessage(null);

	}

	/**
	 * Finds the nearest GammaTreatment upstream of the treatment stack's final operator by
	 * following getSourceOperator, or returns null. The first step is taken before any test, so
	 * the final operator itself is not checked, and a null final operator makes the first call
	 * throw.
	 */
	private GammaTreatment getGamma() throws ApplicationException {
		GammaTreatment gamma = null;
		boolean foundGamma = false;
		Operator operator = currentImage.getTreatmentStack().getFinalOperator();
		// first we want to find a gamma in the chain
		while (!foundGamma) {
			operator = operator.getSourceOperator();
			if (operator != null) {
				if (operator instanceof GammaTreatment) {
					gamma = (GammaTreatment) operator;
					foundGamma = true;
				}
			} else {
				foundGamma = true;
			}
		}
		return gamma;

	}

	/** Builds and shows the tool buttons dialog, unless it is already open. */

	private void generateToolPanel() throws ApplicationException {
		// Only one tool dialog at a time.
		if (dialog != null)
			return;

		tbp = new ToolButtonsPanel();
			// Non-modal, with no owner frame and always on top; closing disposes it, which fires
			// windowClosed and clears the field.
			dialog = new JDialog((Frame)null, false);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setAlwaysOnTop(true);
			dialog.getContentPane().setLayout(new BorderLayout());

		dialog.getContentPane().add(tbp,BorderLayout.CENTER);
		dialog.setSize(DIALOG_SIZE);

		if (formatService.isDentalFormat()) {
			dialog.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("EVASoft32.png")));
		} else if (formatService.isVetFormat()) {
			dialog.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("ViewAll Icon.png")));
		}

		dialog.addWindowListener(new WindowListener(){
			@Override
			public void windowActivated(WindowEvent event) {
			}

			@Override
			public void windowClosed(WindowEvent event) {
				// Only a dispose fires this. Handlers that dispose the dialog also clear the field
				// themselves.
				dialog = null;
			}

			@Override
			public void windowClosing(WindowEvent event) {
			}

			@Override
			public void windowDeactivated(WindowEvent event) {
			}

			@Override
			public void windowDeiconified(WindowEvent event) {
			}

			@Override
			public void windowIconified(WindowEvent event) {
			}

			@Override
			public void windowOpened(WindowEvent event) {
			}

		});

		// Center the dialog on the mouse, kept within a margin of the screen edges
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog on the mouse, clamped 50 pixels inside the screen. On a 1920x1080
		// screen with a 500x300 dialog and the mouse at (1800, 100), x becomes 1920 - 500 - 50 =
		// 1370 and y is raised from -50 to 50. getMousePosition returns null when the mouse is
		// outside the frame, and the dialog is then centred on the screen.
		Point mouse = Application.getJFrame().getMousePosition(true);
		if (mouse != null) {
			SwingUtilities.convertPointToScreen(mouse, Application.getJFrame());
			int margin = 50;
			int d_width = dialog.getWidth();
			int d_height = dialog.getHeight();
			int d_x = mouse.x - d_width / 2;
			if (d_x + d_width > screenSize.width - margin)
				d_x = screenSize.width - d_width - margin;
			if (d_x < margin)
				d_x = margin;
			int d_y = mouse.y - d_height / 2;
			if (d_y + d_height > screenSize.height - margin)
				d_y = screenSize.height - d_height - margin;
			if (d_y < margin)
				d_y = margin;

			dialog.setLocation(d_x, d_y);
		}
		else
		{
			int d_width = dialog.getWidth();
			int d_height = dialog.getHeight();
			dialog.setLocation((screenSize.width - d_width) / 2 , (screenSize.height - d_height) / 2);
		}

		dialog.setTitle(myBundle.getString("tool.buttons.dialog.title"));
		tbp.removeAll();

		JButton svt, button;
		Treatment tmpTreatment;
		Annotation tmpAnnotation;
		MetaDataAnnotation tmpMetaData;

		String labelLocalized, tooltipLocalized, iconName;

		// List the treatments
		String[] registeredTreatmentNames = treatmentService.getRegisteredTreatmentNames();
		// Treatments come first, skipping "gamma", which has its own buttons.
		for (String s : registeredTreatmentNames)
		{
			if (s.equalsIgnoreCase("gamma"))
				continue;

			tmpTreatment = treatmentService.getTreatment(s);
			labelLocalized = tmpTreatment.getLocalizedLabel();
			tooltipLocalized = tmpTreatment.getLocalizedTooltip();

			iconName = tmpTreatment.getIconName();
			svt = new JButton();
			svt.setText(labelLocalized);
			svt.setToolTipText(labelLocalized+" - "+tooltipLocalized);
			svt.setName(s);
			svt.setFocusable(false);
			svt.setEnabled(true);
			svt.addActionListener (new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// the initial image is not editable
					if (currentlyViewingInitialImage)
						return;

					JButton svt;
					svt = (JButton)e.getSource();
					Treatment loadedNode;
					try {
						// Closes any selection without redisplay, shows the enhancement tab,
						// appends the treatment, selects it through the invoker and closes the
						// dialog.
						clearOperatorSelection(false);

						if (currentOperatorSystem!=OperatorSystem.PRE_NORMAL_STACK) {

							ourPanel.stackSelectorTabbedPane.setSelectedIndex(0);
						}
						whereToInsertTreatment = currentImage.getTreatmentStack().size();
						String name = svt.getName();
						loadedNode = treatmentService.getTreatment(name);
						insertOperator(loadedNode,currentImage.getTreatmentStack(),whereToInsertTreatment);
						loadedNode.getRenderedNode();
						selectOperatorWithInvoker(loadedNode);
						dialog.dispose();
						dialog = null;
					} catch (ApplicationException e1) {
						Application.getInstance().requestApplicationShutdown(e1);
					}
				}
			});
			svt.setPreferredSize(new Dimension(64,64));
			svt.setMinimumSize(new Dimension(64,64));
			svt.setMaximumSize(new Dimension(64,64));
			svt.setMargin(new Insets(1,1,1,1));

			if (iconName != null)
			{
				Icon icon = iconService.getIcon(iconName);
				if (icon != null)
				{
					iconHelperService.updateButton(svt,icon);
					svt.setText(null);
				}
			}

			tbp.add (svt);
		}

		// List the quick treatments
		for (String s : treatmentService.getRegisteredQuickTreatmentNames())
		{
			//Check if element has already been put in by the normal enhancements. If so, skip
			if (contains(registeredTreatmentNames,s))
				continue;

			// Reached only for quick treatments not already listed as regular treatments, compared
			// without case.
			tmpTreatment = treatmentService.getTreatment(s);
			labelLocalized = tmpTreatment.getLocalizedLabel();
			tooltipLocalized = tmpTreatment.getLocalizedTooltip();

			iconName = tmpTreatment.getIconName();
			svt = new JButton();
			svt.setText(labelLocalized);
			svt.setToolTipText(labelLocalized+" - "+tooltipLocalized);
			svt.setName(s);
			svt.setFocusable(false);
			svt.setEnabled(true);
			svt.addActionListener (new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// the initial image is not editable
					if (currentlyViewingInitialImage)
						return;

					JButton svt;
					svt = (JButton)e.getSource();
					Treatment loadedNode;
					try {
						clearOperatorSelection(false);

						if (currentOperatorSystem!=OperatorSystem.PRE_NORMAL_STACK) {

							ourPanel.stackSelectorTabbedPane.setSelectedIndex(0);
						}


						whereToInsertTreatment = currentImage.getTreatmentStack().size();
						String name = svt.getName();
						loadedNode = treatmentService.getTreatment(name);
						insertOperator(loadedNode,currentImage.getTreatmentStack(),whereToInsertTreatment);
						loadedNode.getRenderedNode();
						selectOperatorWithInvoker(loadedNode);
						dialog.dispose();
						dialog = null;
					} catch (ApplicationException e1) {
						Application.getInstance().requestApplicationShutdown(e1);
					}
				}
			});
			svt.setPreferredSize(new Dimension(64,64));
			svt.setMinimumSize(new Dimension(64,64));
			svt.setMaximumSize(new Dimension(64,64));
			svt.setMargin(new Insets(1,1,1,1));

			if (iconName != null)
			{
				Icon icon = iconService.getIcon(iconName);
				if (icon != null)
				{
					iconHelperService.updateButton(svt,icon);
					svt.setText(null);
				}
			}

			tbp.add (svt);
		}

		// List the analysis tools
		analysisToolNames = treatmentService.getRegisteredAnalysisToolNames();

		// Analysis tools are not put in a stack; selectAnalysisTool attaches them to the image
		// separately. analysisToolNames, which it searches, is filled just above.
		for (String analysisToolName : analysisToolNames)
		{
			tmpTreatment = treatmentService.getAnalysisTool(analysisToolName);
			labelLocalized = tmpTreatment.getLocalizedLabel();
			tooltipLocalized = tmpTreatment.getLocalizedTooltip();

			iconName = tmpTreatment.getIconName();
			svt = new JButton();
			svt.setText(labelLocalized);
			svt.setToolTipText(labelLocalized + " - " + tooltipLocalized);
			svt.setName(analysisToolName);
			svt.setFocusable(false);
			svt.setEnabled(true);
			svt.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// the initial image is not editable
					if (currentlyViewingInitialImage)
						return;
					JButton svt;
					svt = (JButton) e.getSource();

					try {
						String name = svt.getName();
						selectAnalysisTool(name);
						dialog.dispose();
						dialog = null;
					} catch (ApplicationException e1) {
						Application.getInstance().requestApplicationShutdown(e1);
					}
				}
			});
			svt.setPreferredSize(new Dimension(64, 64));
			svt.setMinimumSize(new Dimension(64, 64));
			svt.setMaximumSize(new Dimension(64, 64));
			svt.setMargin(new Insets(1, 1, 1, 1));

			if (iconName != null) {
				Icon icon = iconService.getIcon(iconName);
				if (icon != null) {
					iconHelperService.updateButton(svt, icon);
					svt.setText(null);
				}
			}

			tbp.add(svt);
		}

		// List the annotations
		for (String s : treatmentService.getRegisteredAnnotationNames())
		{
			tmpAnnotation = treatmentService.getAnnotation(s);
			labelLocalized = tmpAnnotation.getLocalizedLabel();
			tooltipLocalized = tmpAnnotation.getLocalizedTooltip();


			iconName = tmpAnnotation.getIconName();

			button = new JButton();
			button.setText(labelLocalized);
			button.setToolTipText(labelLocalized+" - "+tooltipLocalized);
			button.setName(s);
			button.setFocusable(false);
			button.setEnabled(true);
			button.addActionListener (new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// the initial image is not editable
					if (currentlyViewingInitialImage)
						return;

					JButton button;
					button = (JButton)e.getSource();
					Annotation loadedNode;
					try {
						clearOperatorSelection(false);

						if (currentOperatorSystem!=OperatorSystem.ANNOTATION_STACK) {

							ourPanel.stackSelectorTabbedPane.setSelectedIndex(1);
						}

						whereToInsertTreatment = currentImage.getAnnotationStack().size();
						String name = button.getName();
						// If the lookup or insertion throws NullPointerException, the handler
						// returns and the dialog stays open.
						try{
							loadedNode = treatmentService.getAnnotation(name);
							insertOperator(loadedNode,currentImage.getAnnotationStack(),whereToInsertTreatment);
							loadedNode.getRenderedNode();
							selectOperatorWithInvoker(loadedNode);
						}
						catch (NullPointerException exc)
						{
							return;
						}

						dialog.dispose();
						dialog = null;
					} catch (ApplicationException e1) {
						Application.getInstance().requestApplicationShutdown(e1);
					}
				}
			});
			button.setPreferredSize(new Dimension(64,64));
			button.setMinimumSize(new Dimension(64,64));
			button.setMaximumSize(new Dimension(64,64));
			button.setMargin(new Insets(1,1,1,1));

			if (iconName != null)
			{
				Icon icon = iconService.getIcon(iconName);
				if (icon != null)
				{
					iconHelperService.updateButton(button,icon);
					button.setText(null);
				}
			}

			tbp.add (button);
		}

		// List the meta data annotations
		for (String s : treatmentService.getRegisteredMetaDataAnnotationNames())
		{
			tmpMetaData = treatmentService.getMetaDataAnnotation(s);
			labelLocalized = tmpMetaData.getLocalizedLabel();
			tooltipLocalized = tmpMetaData.getLocalizedTooltip();

			iconName = tmpMetaData.getIconName();
			button = new JButton();
			button.setText(labelLocalized);
			button.setToolTipText(labelLocalized+" - "+tooltipLocalized);
			button.setName(s);
			button.setFocusable(false);
			button.setEnabled(true);
			button.addActionListener (new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					if (currentlyViewingInitialImage)
						return;

					JButton button;
					button = (JButton)e.getSource();
					MetaDataAnnotation loadedNode;

					try {
						clearOperatorSelection(false);

						if (currentOperatorSystem!=OperatorSystem.META_DATA_STACK) {
							ourPanel.stackSelectorTabbedPane.setSelectedIndex(2);
						}

						whereToInsertTreatment = currentImage.getMetaDataStack().size();
						String name = button.getName();
						loadedNode = treatmentService.getMetaDataAnnotation(name);
						// Demographic annotations are bound to the current image before insertion.
						loadedNode.setMediaItem(currentImage);
						insertOperator(loadedNode,currentImage.getMetaDataStack(),whereToInsertTreatment);
						loadedNode.getRenderedNode();
						selectOperatorWithInvoker(loadedNode);

						dialog.dispose();
						dialog = null;

					} catch (ApplicationException e1) {
						Application.getInstance().requestApplicationShutdown(e1);
					}


				}
			});
			button.setPreferredSize(new Dimension(64,64));
			button.setMinimumSize(new Dimension(64,64));
			button.setMaximumSize(new Dimension(64,64));
			button.setMargin(new Insets(1,1,1,1));

			if (iconName != null)
			{
				Icon icon = iconService.getIcon(iconName);
				if (icon != null)
				{
					iconHelperService.updateButton(button,icon);
					button.setText(null);
				}
			}

			tbp.add (button);
		}

		// Comments
		button = new JButton();
		// The remaining buttons are fixed actions: comment editor, tooth numbers, hide
		// annotations, grouped enhancements and demographic templates.
		button.setName("comments");
		button.setToolTipText(myBundle.getString("tooltip.comment.button"));

		iconName = "notepad_48.png";
		if (iconName != null)
		{
			Icon icon = iconService.getIcon(iconName);
			if (icon != null)
			{
				iconHelperService.updateButton(button,icon);
				button.setText(null);
			}
		}

		button.addActionListener (new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (currentlyViewingInitialImage)
					return;

				try {
					try {
						imageCommentService.displaySeriesCommentEditor(currentImage);
					} catch (OrmException e1) {
						ormService.handleOrmException(e1);
					}
				} catch (ApplicationException e1) {
					Application.getInstance().requestApplicationShutdown(e1);
				}

			}
		});
		button.setPreferredSize(new Dimension(64,64));
		button.setMinimumSize(new Dimension(64,64));
		button.setMaximumSize(new Dimension(64,64));
		button.setMargin(new Insets(1,1,1,1));

		tbp.add(button);

		// ToothNumbers
		button = new JButton();
		button.setName("toothNumbers");
		button.setToolTipText(myBundle.getString("tooltip.toothnumber.button"));

		iconName = "odontology_48.png";
		if (iconName != null)
		{
			Icon icon = iconService.getIcon(iconName);
			if (icon != null)
			{
				iconHelperService.updateButton(button,icon);
				button.setText(null);
			}
		}

		button.addActionListener (new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (currentlyViewingInitialImage)
					return;

				try {
					try {
						toothNumberService.displaySeriesToothEditor(currentImage);
						dialog.dispose();
						dialog = null;
					} catch (OrmException e1) {
						ormService.handleOrmException(e1);
					}
				} catch (ApplicationException e1) {
					Application.getInstance().requestApplicationShutdown(e1);
				}

			}
		});
		button.setPreferredSize(new Dimension(64,64));
		button.setMinimumSize(new Dimension(64,64));
		button.setMaximumSize(new Dimension(64,64));
		button.setMargin(new Insets(1,1,1,1));

		tbp.add(button);



		// Hide annotations
		button = new JButton();
		button.setName("hideAnnotations");
		button.setToolTipText(myBundle.getString("tooltip.hideannotationsbutton"));

		iconName = "stamp_48.png";
		if (iconName != null)
		{
			Icon icon = iconService.getIcon(iconName);
			if (icon != null)
			{
				iconHelperService.updateButton(button,icon);
				button.setText(null);
			}
		}

		button.addActionListener (new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (currentlyViewingInitialImage)
					return;

				try {
						// The current value is passed before it is flipped, so the first click
						// disables both stacks and the next enables them again.
						currentImage.getMetaDataStack().setEnabled(annotationsHidden, true);
						currentImage.getAnnotationStack().setEnabled(annotationsHidden,true);
						annotationsHidden=!annotationsHidden;

				} catch (ApplicationException e1) {
					Application.getInstance().requestApplicationShutdown(e1);
				}
			}
		});
		button.setPreferredSize(new Dimension(64,64));
		button.setMinimumSize(new Dimension(64,64));
		button.setMaximumSize(new Dimension(64,64));
		button.setMargin(new Insets(1,1,1,1));

		tbp.add(button);

		// Apply grouped enhancements
		button = new JButton();
		button.setName("groupedEnhancements");
		button.setToolTipText(myBundle.getString("toolip.apply.grouped.enhancement"));

		iconName = "wizard_tool_48.png";
		if (iconName != null)
		{
			Icon icon = iconService.getIcon(iconName);
			if (icon != null)
			{
				iconHelperService.updateButton(button,icon);
				button.setText(null);
			}
		}

		button.addActionListener (new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (currentlyViewingInitialImage)
					return;

				try {
					applyMetaTreatment();
				} catch (ApplicationException e1) {
					Application.getInstance().requestApplicationShutdown(e1);
				}
			}
		});
		button.setPreferredSize(new Dimension(64,64));
		button.setMinimumSize(new Dimension(64,64));
		button.setMaximumSize(new Dimension(64,64));
		button.setMargin(new Insets(1,1,1,1));

		tbp.add(button);

		// Apply meta data template
		button = new JButton();
		button.setName("customOverlays");
		button.setToolTipText(myBundle.getString("tooltip.demographic.data.button"));

		iconName = "wizard_dcm_48.png";
		if (iconName != null)
		{
			Icon icon = iconService.getIcon(iconName);
			if (icon != null)
			{
				iconHelperService.updateButton(button,icon);
				button.setText(null);
			}
		}

		button.addActionListener (new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (currentlyViewingInitialImage)
					return;

				try {
					applyMetaDataTemplate();
				} catch (ApplicationException e1) {
					Application.getInstance().requestApplicationShutdown(e1);
				}
			}
		});
		button.setPreferredSize(new Dimension(64,64));
		button.setMinimumSize(new Dimension(64,64));
		button.setMaximumSize(new Dimension(64,64));
		button.setMargin(new Insets(1,1,1,1));

		tbp.add(button);

		dialog.setVisible(true);
	}

	/**
	 * Case-insensitive linear membership test; an empty list gives false.
	 */
	private boolean contains(String[] list, String s) {
		for (String t : list) {
			if (t.equalsIgnoreCase(s))
				return true;
		}
		return false;
	}

	/**
	 * Uses ourPanel directly, so getJPanel must have run first.
	 */
	@Override
	public void requestUpdate() throws ApplicationException {
		ourPanel.revalidate();
		ourPanel.repaint();
	}

	/**
	 * View interface requires this to tell other classes if we are okay to be
	 * exited. Refuses while an image update is running; otherwise offers to
	 * save the image and clears an active spotlight or magnifier.
	 */
	public boolean okayToHide() throws ApplicationException {
		// Hiding is refused while a background update runs, which can only happen with
		// multithreading on. Otherwise the user may save first, and the spotlight and magnifier
		// are closed.
		if (imageUpdateInProgress) {
			return false;
		}

		testAndPromptForSave(false);
		if (isSpotlightActive()) {
			clearSpotlight();
		}
		if (isMagnifierActive()) {
			clearMagnifier();
		}

		return true;
	}

	/*
	 * Part of the view interface. This is fired when our tab has been hidden;
	 * it releases listeners, open dialogs and the registered media source.
	 */
	public void justHidden() throws ApplicationException {
		// Stops undo/redo notifications, collapses the selected operator without events, closes
		// the editor and tool windows, detaches the tool from the image, and withdraws the
		// filmstrip source that aboutToShow registered.
		invokerService.getDefaultInvoker().removeInvokerListener(this);

		if (selectedOperatorPanel != null) {
			selectedOperatorPanel.getOperator().setExpanded(false, false, false);
		}

		if (operWindow != null) {
			operWindow.setVisible(false);
			operWindow.dispose();
			operWindow = null;
		}

		if (analysisWindow != null) {
			analysisWindow.dispose();
			analysisWindow = null;
			currentImage.setToolTreatment(null, false);
			currentlySelectedAnalysisToolIndex = -1;
			currentlySelectedAnalysisTool = null;
		}

		selectedScrollPane.setBorder(null);
		imagePushPullService.unregisterMediaSource("currentDiagnosisMedia");
	}

	/**
	 * Part of the view interface.
	 */
	public String getViewName() throws ApplicationException {
		return "imageviewedit";
	}

	public String getViewLabel() throws ApplicationException {
		return myBundle.getString("viewtab.label");
	}

	public Icon getViewIcon() throws ApplicationException {
		return null;
	}

	public int getViewWeight() {
		return 40;
	}

	/**
	 * Makes the given image the current one and displays it.
	 *
	 * @param newImage
	 *            the new image to display.
	 * @throws ApplicationException
	 */
	private void setNewImage(ImageWrapper newImage) throws ApplicationException {
		// Uses equals, so choosing the image that is already current does nothing at all, not even
		// a redisplay.
		if (currentImage != null && currentImage.equals(newImage)) {
			return;
		}

		// Active tools and selections belong to the old image and are closed before the switch,
		// and the user may then save the old image.
		if (ourPanel != null) {
			if (isAnalysisToolSelected()) {
				clearAnalysisTool();
			}

			if (isOperatorSelected()) {
				clearOperatorSelection();
			}

			if (isSpotlightActive()) {
				clearSpotlight();
			}
		}

		// give them a chance to save an image (if it wasn't saved)
		testAndPromptForSave(false);

		currentImage = newImage;
		// The first image into an empty list, when it has no series, fills every pane: with four
		// panes a placeholder becomes [p, p, p, p]. Otherwise only the slot of the selected pane
		// changes.
		if (currentImageList.isEmpty() && newImage.getSeriesId() == null) {
			for (int p = 0; p < SCROLL_PANES_NEEDED; p++) {
				currentImageList.add(p, newImage);
			}
		} else {
			if (currentImageList.size() > currentImageIndex) {
				if (!currentImageList.get(currentImageIndex).equals(newImage)) {
					currentImageList.set(currentImageIndex, newImage);
				}
			}
		}

		// Filled once with the current entry, which is null while no panel exists.
		if (currentZoomList.isEmpty()) {
			for (int p = 0; p < SCROLL_PANES_NEEDED; p++) {
				currentZoomList.add(p, currentZoomLevel);
			}
		}

		if (currentImage.isBlankImage()) {
			currentlyViewingInitialImage = true;
		} else {
			currentlyViewingInitialImage = false;
		}

		// Missing stacks are created so later code can rely on all three being present.
		if (currentImage.getTreatmentStack() == null) {
			currentImage.setTreatmentStack(treatmentService.getTreatmentStack());
		}
		if (currentImage.getAnnotationStack() == null) {
			currentImage.setAnnotationStack(treatmentService.getAnnotationStack());
		}
		if (currentImage.getMetaDataStack() == null) {
			currentImage.setMetaDataStack(treatmentService.getMetaDataStack());
		}

		// Only an empty demographic stack gets the template's operators, each bound to this image,
		// so reopening an image does not add them twice.
		if (automaticOverlays && currentImage.getMetaDataStack().size() == 0) {
			MetaDataTemplate mdt = metaDataTemplateService.getMetaDataTemplate(overlayTemplate);
			if (mdt != null) {
				MetaDataStack mds = mdt.getMetaDataStack();
				for (int i = 0; i < mds.size(); i++) {
					Operator anotherOperator = mds.getOperator(i);
					((MetaDataAnnotation) anotherOperator).setMediaItem(currentImage);
					currentImage.getMetaDataStack().addOperator(anotherOperator);
				}
			}
		}
		// The image counts as unmodified after this setup; getFinalImage builds the render chain,
		// whose pre-scale size is then recorded.
		currentImage.setDirtyFlag(false);
		currentImage.getFinalImage();

		originalImageWidth = currentImage.getPreScaleWidth();
		originalImageHeight = currentImage.getPreScaleHeight();

		// Registers for operator change callbacks, which arrive in operatorDataChanged.
		currentImage.registerOperatorListener(this);

		// Without a panel the display waits for delayedInitialization, triggered by the first pane
		// resize or show.
		if (ourPanel != null) {
			bug.logMessage(this, "setNewImage calling updateImage...");
			updateImage(false, true, true);
			buildOperatorStackGui();
		} else {
			delayedInitializationFlag = true;
		}
	}

	/**
	 * Deferred setup for when the GUI has been created and is visible.
	 *
	 */
	private void delayedInitialization() throws ApplicationException, OrmException {

		// For a real image it defers cancelling tools and clearing the invoker to the event queue,
		// and switches the patient service to the image's study.
		if (currentlyViewingInitialImage) {
			return;
		}

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				try {
					performCancelOverride();
					invokerService.getDefaultInvoker().clearInvoker();
				} catch (ApplicationException ae) {
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}
		});
		adjustCurrentPatientStudy();
		invokerService.getDefaultInvoker().clearInvoker();
	}

	private void adjustCurrentPatientStudy() throws ApplicationException, OrmException {
		// For a saved image, looks up its study and patient. If both already are the active ones
		// nothing changes; every other case, including a different patient or no active patient,
		// makes the image's study current by id. An unsaved real image only gets an information
		// message. retrieveStudyForSeries must return a study for any stored series id.
		Long currentSeriesId = currentImage.getSeriesId();
		PatientEntity newPatient = null;
		StudyEntity newStudy = null;

		if (currentSeriesId != null) {
			newStudy = seriesDAO.retrieveStudyForSeries(currentSeriesId);
			newPatient = newStudy.getPatient();
			bug.logMessage(this, "patient/study id of new image =  " + newPatient.getId() + "/" + newStudy.getId());

			PatientEntity activePatient = patientService.getCurrentPatient();
			StudyEntity activeStudy = patientService.getCurrentStudy();

			if (activePatient != null && activeStudy != null && newPatient.getId().equals(activePatient.getId())
					&& newStudy.getId().equals(activeStudy.getId())) {
				bug.logMessage(this, "activePatient NOTNULL, activeStudy NOTNULL");
				// If we currently have this patient/study in the filmstrip,
				// then leave alone for now

			} else if (activePatient != null && activeStudy != null && newPatient.getId().equals(activePatient.getId())
					&& !newStudy.getId().equals(activeStudy.getId())) {
				// This is the same patient, but it is a new study

				bug.logMessage(this,
						" ImageViewEditModule- adjustCurrentPatientStudy()- Loading images into the filmstrip.");
				patientService.setCurrentOwnerPatientStudy(null, null, newStudy.getId());

			} else if (activePatient != null && activeStudy == null && newPatient.getId().equals(activePatient.getId())) {
				// This is the same patient, but no study is active yet

				bug.logMessage(this,
						" ImageViewEditModule- adjustCurrentPatientStudy()- Loading images into the filmstrip.");
				patientService.setCurrentOwnerPatientStudy(null, null, newStudy.getId());

			} else if (activePatient != null && !newPatient.getId().equals(activePatient.getId())) {
				// This is a different patient and probably a different study

				bug.logMessage(this,
						" ImageViewEditModule- adjustCurrentPatientStudy()- Loading images into the filmstrip.");
				patientService.setCurrentOwnerPatientStudy(null, null, newStudy.getId());
			} else {
				bug.logMessage(this,
						" ImageViewEditModule- adjustCurrentPatientStudy()- Loading images into the filmstrip.");
				patientService.setCurrentOwnerPatientStudy(null, null, newStudy.getId());
			}
		} else {
			if (!currentlyViewingInitialImage) {
				String message1 = myBundle.getString("image.no.patient.message1");
				String message2 = myBundle.getString("image.no.patient.message2");

				JOptionPane.showMessageDialog(ourPanel, "<html>" + message1 + "<br/>" + message2 + "</html>",
						myBundle.getString("imahe.no.patient.message3"), JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	private void loadNewMedia(StudyEntity newStudy) throws ApplicationException {
		currentDiagnosisMedia.getStudyMedia().clear();
		changeFilmstripMediaList();
		if (imageSource.equalsIgnoreCase("doubleclick")) {
			currentDiagnosisMedia.getStudyMedia().addAll(doubleClickService.getSelectedList());
		} else {
			currentDiagnosisMedia.getStudyMedia().addAll(transferredImages);
		}
		if (currentDiagnosisMedia.getStudyMedia().isEmpty() || currentDiagnosisMedia.getStudyMedia().size() <= 1) {
			currentDiagnosisMedia.getStudyMedia().clear();
			currentDiagnosisMedia.getStudyMedia().addAll(patientService.getStudyMedia());
		}
		changeFilmstripMediaList();

		currentStudyId = newStudy.getId();
	}

	/**
	 * @param zoomInfo
	 *            the zoom level to apply
	 * @param guiUpdateNeeded
	 *            whether markers and the displayed image are rebuilt
	 */
	private void setZoomLevel(ZoomInfo zoomInfo, boolean guiUpdateNeeded) throws ApplicationException {
		// A null entry is ignored and a negative value rejected; zero is accepted but leaves the
		// image's output scale unchanged.
		if (zoomInfo == null) {
			return;
		}
		if (zoomInfo.zoomValue < 0) {
			throw new ApplicationException(
					"Error 169: Invalid zoom level requested in image view module.  Level: " + zoomInfo.zoomValue);
		}

		if (ourPanel == null) {
			bug.logMessage(this,
					"Error 170: calculate zoom fit value called while the GUI is not currently displayed.");
			return;
		}

		// The magnifier is closed before the scale changes.
		eventZoomAboutToChange();

		currentZoomLevel = zoomInfo;
		panelWrappedImage.setZoomLevel(zoomInfo.zoomValue);
		// Stores the entry for the selected pane; currentZoomList must already have a slot at
		// currentImageIndex.
		currentZoomList.set(currentImageIndex, currentZoomLevel);

		bug.logMessage(this, "Adjusting scale factor to: " + zoomInfo.zoomValue);

		// Edit nodes are scaled with the zoom so the selected operator's or brightness/contrast
		// overlay matches the displayed image.
		if (isOperatorSelected()) {
			selectedOperatorPanel.getOperator().setEditNodeScale(zoomInfo.zoomValue);
		}

		if (bcMode) {
			Treatment bcOperator = currentImage.getBrightnessContrastTreatment();
			if (bcOperator != null) {
				bcOperator.setEditNodeScale(zoomInfo.zoomValue);
			}
		}
		if (zoomInfo.zoomValue > 0) {
			currentImage.setOutputScale(zoomInfo.zoomValue);
		}
		// Markers and region are rebuilt at the new scale before the redisplay.
		if (guiUpdateNeeded) {
			buildMarkersAndRegion();
			bug.logMessage(this, "setZoomLevel calling updateImage...");
			updateImage(false, false, true);
		}

		updateStatusPanelMessage(null);
	}

	/**
	 * called right before the zoom level is about to change to allow for any
	 * last minute cleanup that needs to be done before the zoom level change.
	 */
	private void eventZoomAboutToChange() {
		if (isMagnifierActive()) {
			clearMagnifier();
		}
	}

	/**
	 * Calculates the zoom factor needed to exactly fill the window of the given
	 * display image.
	 */
	private float calculateFitZoomLevelForImageInView(final ImageWrapper theImage, final MyDisplayJAI displayArea)
			throws ApplicationException {
		// Fit factor for a given image and display, used when filling panes directly. With a
		// 400x300 visible area (aspect 0.75) and an 800x1000 image at output scale 1 (aspect
		// 1.25), height limits, giving 300 / 1000 = 0.3. A missing image or display gives 1.
		if (theImage == null || displayArea == null) {
			return 1f;
		}

		float zoomLevel;

		Rectangle rect = displayArea.getVisibleRect();
		float aspectRatioDest = (float) rect.height / (float) rect.width;

		float aspectRatioSrc = (float) theImage.getMediaHeight() / theImage.getMediaWidth();

		if (aspectRatioSrc > aspectRatioDest) {
			// calculate scale as: ideal size/actual size
			zoomLevel = rect.height / (theImage.getMediaHeight() / theImage.getOutputScale());
		} else {
			zoomLevel = rect.width / (theImage.getMediaWidth() / theImage.getOutputScale());
		}

		return zoomLevel;
	}

	/**
	 * Causes the given image to be put into the given display area. The image
	 * automatically resizes itself to a comfortable size to fill the area with
	 * the image completely visible.
	 *
	 * @param theImage
	 * @param displayArea
	 * @throws ApplicationException
	 */
	private void setImageInView(final ImageWrapper theImage, final MyDisplayJAI displayArea)
			throws ApplicationException {
		// Fills a pane without going through currentImage: ensures the stacks and overlays,
		// re-enables slow treatments while keeping the dirty flag, and leaves currentImage and
		// panelWrappedImage untouched.
		if (theImage.getTreatmentStack() == null) {
			theImage.setTreatmentStack(treatmentService.getTreatmentStack());
		}
		if (theImage.getAnnotationStack() == null) {
			theImage.setAnnotationStack(treatmentService.getAnnotationStack());
		}
		if (theImage.getMetaDataStack() == null) {
			theImage.setMetaDataStack(treatmentService.getMetaDataStack());
		}

		if (automaticOverlays && theImage.getMetaDataStack().size() == 0) {
			MetaDataTemplate mdt = metaDataTemplateService.getMetaDataTemplate(overlayTemplate);
			if (mdt != null) {
				MetaDataStack mds = mdt.getMetaDataStack();
				for (int i = 0; i < mds.size(); i++) {
					Operator anotherOperator = mds.getOperator(i);
					((MetaDataAnnotation) anotherOperator).setMediaItem(theImage);
					theImage.getMetaDataStack().addOperator(anotherOperator);
				}
			}
		}

		// re-enable the slow treatments while keeping the image's previous
		// dirty state
		boolean prevDirty = theImage.isDirty();

		theImage.enableSlowTreatments(true);
		theImage.setDirtyFlag(prevDirty);

		// this run enables the GUI to first construct the display window before
		// having
		// the calculateFitZoomLevel() method called on it.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				try {
					// Runs after layout, so the display's visible rectangle is real. A
					// non-positive factor leaves the display's zoom as it was; the final image is
					// set either way.
					float autoZoomLevel = calculateFitZoomLevelForImageInView(theImage, displayArea);
					if (autoZoomLevel > 0) {
						displayArea.setZoomLevel(autoZoomLevel);
						theImage.setOutputScale(autoZoomLevel);
					}
					displayArea.set(theImage.getFinalImage(), 0, 0);
				} catch (ApplicationException e) {
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});
	}

	/**
	 * The key part of our view is the updateImage call which displays an image
	 * on the screen.
	 *
	 * The image can be created in a background thread when multithreading is
	 * enabled and a synchronous run is not requested.
	 *
	 */
	private void updateImage(final boolean isRealtimeUpdate, final boolean hasChanged, boolean runSynch) {
		bug.logMessage(this, "updateImage called...");

		// Only non-realtime updates show the wait cursor; a display's paint listener clears it
		// when painting finishes.
		if (isRealtimeUpdate == false) {
			guiService.setGuiWait(true);
		}

		// Asynchronous only with multithreading on and runSynch false. While an update runs, the
		// new request replaces any queued one, so only the latest pending update is kept.
		if (useMultiThreading && !runSynch) {
			if (imageUpdateInProgress) {
				bug.logMessage(this,
						"Can't update screen, an update is still running in background.  Queuing up an update.");
				updateImageQueue = new Runnable() {

					@Override
					public void run() {
						bug.logMessage(this,
								"Our delayed Runnable is running - calling updateImageExecute()...");
						updateImageExecute(isRealtimeUpdate, hasChanged);
					}
				};
			} else {
				updateImageExecute(isRealtimeUpdate, hasChanged);
			}
		} else {
			// Synchronous path: picking and displaying happen on the calling thread, in that
			// order.
			try {
				updateImageBackground(isRealtimeUpdate, hasChanged);
				updateImageForeground(isRealtimeUpdate, hasChanged);
			} catch (ApplicationException e) {
				Application.getInstance().requestApplicationShutdown(e);
			}
		}
	}

	private synchronized void updateImageExecute(final boolean isRealtimeUpdate, final boolean hasChanged) {
		// doInBackground picks the image off the event thread and done displays it on the event
		// thread. imageUpdateInProgress is set before the worker starts and cleared by a display's
		// paint listener, not by done.
		SwingWorker worker = new SwingWorker<Object, Object>() {
			@Override
			public Object doInBackground() throws Exception {
				try {
					updateImageBackground(isRealtimeUpdate, hasChanged);
				} catch (ApplicationException e) {
					Application.getInstance().requestApplicationShutdown(e);
				}
				return null;
			}

			@Override
			public void done() {
				try {
					updateImageForeground(isRealtimeUpdate, hasChanged);
				} catch (ApplicationException e) {
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		};
		imageUpdateInProgress = true;
		worker.execute();
	}

	private void updateImageBackground(final boolean isRealtimeUpdate, final boolean hasChanged)
			throws ApplicationException {
		// remember the current operator selection
		Operator currentlySelectedOperator = null;
		if (selectedOperatorPanel != selectedOperatorPanelLast) {
			selectedOperatorPanelLast = selectedOperatorPanel;
		}

		// re-enable the slow treatments while keeping the image's previous
		// dirty state
		boolean prevDirty = currentImage.isDirty();

		currentImage.enableSlowTreatments(true);
		currentImage.setDirtyFlag(prevDirty);

		// Precedence: the selected operator's edit node, then the brightness/contrast edit node in
		// bc mode, then the final image. bc mode is only entered after the brightness/contrast
		// treatment exists, so that branch finds one.
		if (selectedOperatorPanel != null) {
			currentlySelectedOperator = selectedOperatorPanel.getOperator();
			planarImage = currentlySelectedOperator.getEditNode();
			originalImageWidth = currentlySelectedOperator.getEditNodePreScaleWidth();
			originalImageHeight = currentlySelectedOperator.getEditNodePreScaleHeight();
			bug.logMessage(this, "from getEditNode, originalImageWidth,Height = " + originalImageWidth + ","
					+ originalImageHeight);

		} else if (bcMode) {
			currentlySelectedOperator = currentImage.getBrightnessContrastTreatment();
			planarImage = currentlySelectedOperator.getEditNode();
			originalImageWidth = currentlySelectedOperator.getEditNodePreScaleWidth();
			originalImageHeight = currentlySelectedOperator.getEditNodePreScaleHeight();
			bug.logMessage(this, "from currentImage, originalImageWidth,Height = " + originalImageWidth + ","
					+ originalImageHeight);
		} else {
			planarImage = currentImage.getFinalImage();
			originalImageWidth = currentImage.getPreScaleWidth();
			originalImageHeight = currentImage.getPreScaleHeight();
			bug.logMessage(this, "from currentImage, originalImageWidth,Height = " + originalImageWidth + ","
					+ originalImageHeight);
		}
	}

	private void updateImageForeground(final boolean isRealtimeUpdate, final boolean hasChanged)
			throws ApplicationException {
		// Nothing can be shown without a picked image.
		if (planarImage == null) {
			throw new ApplicationException(
					"Error 171: planarImage is null in updateImageForground().  Can not update the display.");
		}

		// Only the selected pane's display is updated.
		panelWrappedImage.set(planarImage, 0, 0);

		// tell window that real dims of image have changed if they have
		if (isRealtimeUpdate == false) {
			// Realtime updates skip the size checks. A size change, such as switching from a
			// 1000x800 to a 2000x1500 image, closes the magnifier and spotlight and refits; a new
			// image of the same size does not.
			if (originalImageWidth != originalImageWidthLast || originalImageHeight != originalImageHeightLast) {
				originalImageWidthLast = originalImageWidth;
				originalImageHeightLast = originalImageHeight;
				bug.logMessage(this, "Firing eventImageSizeHasChanged() event.");
				eventImageSizeHasChanged();
			}

			eventNonRealtimeUpdateImage();
		}
	}

	private void eventNonRealtimeUpdateImage() throws ApplicationException {
		assert currentZoomLevel != null;
		// Keeps 1:1 mode in step with calibration: when the recomputed factor differs,
		// zoomToActualSize applies it again, or warns and falls back to fit when the image is not
		// calibrated (factor -1) or the factor is out of range.
		if (currentZoomLevel.actualSizeFlag == true) {
			float oneToOneFactor = calculateOneToOneZoomLevel();
			if (currentZoomLevel.zoomValue != oneToOneFactor) {
				zoomToActualSize(currentZoomLevel);
			}
		}
	}
   
   

   
   /**
    * An image has changed.  We need to determine if the zoom level
    * needs adjustment or anything else (like markers) need cleared.
    */
   private void eventImageSizeHasChanged() throws ApplicationException 
   {
      if (isMagnifierActive()) 
      {
         clearMagnifier();
      }
      if (isSpotlightActive()) 
      {
         clearSpotlight();
      }
            
      // if the zoom is currently set to fit, we need to recalculate zoom level on a new image.
      assert (currentZoomLevel != null);
      // The refit is deferred so the window can settle its size and scroll bars first; the flag is
      // tested again inside because the zoom mode may have changed by then.
      if (currentZoomLevel.zoomToFitFlag) 
      {
         // recalculate zoom level.  Use a new thread because this call may
         // be due to a resize.  We will want to give the window the chance
         // to resize and deal with the scrollbars before calculating the
         // zoom level that we need.
         SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
               try 
               {
                  assert (currentZoomLevel != null);
                  if ( currentZoomLevel.zoomToFitFlag )
                  {
                     currentZoomLevel.zoomValue = calculateFitZoomLevel();
                     setZoomLevel(currentZoomLevel, true);
                  }
               } 
               catch (ApplicationException e) 
               {
                  Application.getInstance().requestApplicationShutdown(e);                  
               }                 
            }
         });
      }
      
   }
   
   /**
    * Determines the amount of the image that the user can see in the viewport
    * on the JScrollpane on the JScrollpanel.
    * 
    * This routine accepts x, y location (in viewport coordinates) 
    * and clips it so that it is inside the visible portion of the image.
    * This routine is to handle the case were the original image is smaller
    * than the viewport.  It does not return values that extend past the
    * outside edge of the image.
    * 
    * @param x Coordinate on viewport
    * @param y Coordinate on viewport
    * @return Point Coordinate clipped to the image bounds
    */
   private Point clip2Viewport(int x, int y)
   {
      // Example: view position (100, 50), a 600x400 display and an 800x600 viewport give stopX 500
      // and stopY 350, so results lie in x 100..600 and y 50..400; (50, 700) becomes (100, 400).
      Point viewPos = selectedScrollPane.getViewport().getViewPosition();

      // Return point must be inside the original image
      
      // if x or y is smaller than the start, use the start values
      if ( x < viewPos.x )
         x = viewPos.x;
      if ( y < viewPos.y )
         y = viewPos.y;
      
      // determine how much of the image is inside this view then adjust
      // to draw only the part that is there.
      int stopX = panelWrappedImage.getSource().getWidth()  - viewPos.x;
      int stopY = panelWrappedImage.getSource().getHeight() - viewPos.y;
      int vpWidth  = selectedScrollPane.getViewport().getWidth();
      int vpHeight = selectedScrollPane.getViewport().getHeight();
      if ( stopX > vpWidth )  stopX = vpWidth;
      if ( stopY > vpHeight ) stopY = vpHeight;
      
      if ( x > (viewPos.x + stopX) )
         x = viewPos.x + stopX;
      if ( y > (viewPos.y + stopY) )
         y = viewPos.y + stopY;
      
      return new Point(x, y);
   }
   
   /**
    * Automatically calculate the zoom level to fit the original image to the viewport.
    * <p>
    * The aspect ratios of the image and the viewport decide whether the
    * viewport height or the viewport width is the limiting factor.
    * 
    * @return float the zoom level to display the image to fill the viewport.
    * @throws ApplicationException
    */
   private float calculateFitZoomLevel() throws ApplicationException
   {  
      if ( ourPanel == null )
      {
         bug.logMessage(this, "Error 170: calculate zoom fit value called while the GUI is not currently displayed.");
         return 1.0f;         
      }
      if ( currentImage == null )
      {
         bug.logMessage(this, "Error 172: There is no currently selected image.  Can not compute zoom fit value.");
         return 1.0f;         
      }

      // Uses the pre-scale size of what is displayed and the selected viewport. For an 800x600
      // viewport (aspect 0.75), a 2000x1000 image (0.5) is width-limited, 800 / 2000 = 0.4; a
      // 1000x2000 image (2.0) is height-limited, 600 / 2000 = 0.3. With no panel or image the
      // result is 1.
      Rectangle theViewportRect = selectedScrollPane.getViewport().getVisibleRect();
      
      float screenAspectRatio = (float)(theViewportRect.height)/(float)(theViewportRect.width);
      float imageAspectRatio = (float)originalImageHeight/(float)originalImageWidth;
      float zoomFitValue;
      
      if (imageAspectRatio > screenAspectRatio)
      {  
         // Viewport height will be the limiting factor.
         zoomFitValue = (float)(theViewportRect.height)/(float)originalImageHeight;
      }
      else
      {
         // Image width will be the limiting factor. 
         zoomFitValue = (float)theViewportRect.width/(float)originalImageWidth;
      }

      return zoomFitValue;
   }
   
   /**
    * Automatically calculate the zoom level to allow the scanned image to be
    * displayed at its real size on screen.
    * Use the following idea.
    *    1 image pixel = n original pixels
    *    1 screen pixel = mmPerPixelScreen millimeters on the screen
    *    n * mmPerPixelImage = mmPerPixelScreen
    *    n = mmPerPixelScreen/mmPerPixelImage
    *    
    * @return float the actual size zoom level, or -1 if the image is not calibrated.
    * @throws ApplicationException
    */
   private float calculateOneToOneZoomLevel() throws ApplicationException
   {
      if ( ourPanel == null )
      {
         throw new ApplicationException("Error 170: calculate zoom to actual size value called while the GUI is not currently displayed.");      
      }
      if ( currentImage == null )
      {
         throw new ApplicationException("Error 172: There is no currently selected image.  Can not compute zoom value.");       
      }

      // Find the calibration treatment (if there is one.)
      // Search back up the stack until we hit the original image
      Treatment finalTreatment = currentImage.getTreatmentStack().getFinalTreatment();
      // Searches upstream from the final treatment; the first calibration found ends the search,
      // and a disabled one counts as none. The final treatment itself is not checked.
      PhysicalCalibrationTreatment calibrationTreatment = null;
      boolean searching = true;
      Operator pipelineOperator = finalTreatment;
      while (searching)
      {
         pipelineOperator = pipelineOperator.getSourceOperator(); 
         if(pipelineOperator == null )
            searching = false;
         else if ( pipelineOperator instanceof PhysicalCalibrationTreatment )
         {
            // We found calibration
            calibrationTreatment = (PhysicalCalibrationTreatment) pipelineOperator;
            searching = false;
            if ( ! calibrationTreatment.isEnabled() )
               calibrationTreatment = null;
         }
      }
      
      // Check if this image is not calibrated
      if ( calibrationTreatment == null )
      {
         return -1.0f;  // Invalid Zoom level
      }
      
      // Calculate the distance between points in mm
      // This gives a pixel to mm value for the image.
      // If the image has been resized, the distance between points 
      // on the screen should reflect this also.
      Point point1 = calibrationTreatment.getOriginalPoint1(); 
      Point point2 = calibrationTreatment.getOriginalPoint2(); 
      
      // The calibration points are in original coordinates; mapping them through the final
      // treatment accounts for later resizing. If they map 100 pixels apart and the calibrated
      // distance is 25 mm, mmPerPixelImage is 0.25, and with 0.3 mm per screen pixel the factor is
      // 0.25 / 0.3, about 0.83.
      Point point1a = finalTreatment.convertFromOriginal(point1); 
      Point point2a = finalTreatment.convertFromOriginal(point2);
      
      double distInImagePixels = Math.sqrt((point1a.x-point2a.x)*(point1a.x-point2a.x) +
                                 (point1a.y-point2a.y)*(point1a.y-point2a.y));
     
      double mmPerPixelImage = calibrationTreatment.getDistance()/distInImagePixels; 
      
      bug.logMessage(this, "mmPerPixelImage = " + mmPerPixelImage);
      bug.logMessage(this, "mmPerPixelScreen = " + mmPerPixelScreen);
      
      
      float actualZoom = (float)(mmPerPixelImage/mmPerPixelScreen);
      
      return actualZoom;
   }   

    
   /**
    * Change the zoom level of the image by the indicated fraction.
    * 
    * @param fraction        between 0.0 and 1.0 that indicates % to zoom in or out
    * @param zoomOutFlag    true if it should zoom out false to zoom in.
    * 
    */
   private void zoomInOut(float fraction, boolean zoomOutFlag)
   {  
      // get the corners and size of currently viewed image.
      Rectangle viewableRegion = selectedScrollPane.getViewport().getViewRect();
      
      // Works in original pixels around the centre of the view. At zoom 2 with view rectangle
      // (200, 100, 800, 600), the region is (100, 50, 400, 300) centred on (300, 200); true
      // shrinks it to 320x240 at (140, 80), and zoomToRegion turns that into a factor of 800 / 320
      // = 2.5.
      float regionX      = viewableRegion.x / currentZoomLevel.zoomValue;
      float regionY      = viewableRegion.y / currentZoomLevel.zoomValue;
      float regionWidth  = viewableRegion.width / currentZoomLevel.zoomValue;
      float regionHeight = viewableRegion.height / currentZoomLevel.zoomValue;
      
      float centerX = regionX + regionWidth/2.0f;
      float centerY = regionY + regionHeight/2.0f;
      
      float negativeOne = 1.0f;
      if ( zoomOutFlag )
         negativeOne = -1.0f;
      
      float newWidth  = (regionWidth  + negativeOne * (fraction*regionWidth));
      float newHeight = (regionHeight + negativeOne * (fraction*regionHeight));
 
      zoomToRegion( new Rectangle( 
            Math.round(centerX-newWidth/2.0f),
            Math.round(centerY-newHeight/2.0f), 
            Math.round(newWidth), 
            Math.round(newHeight) 
             ));
   }
   
   /**
    * Zoom the image to its actual physical size, using the calibration treatment
    * of the current image.  If the image is not calibrated, or the required zoom
    * is out of range, the user is warned and the zoom is set to fit.
    */
   private void zoomToActualSize(ZoomInfo saveCustomZoomLevel) throws ApplicationException
   {
      // A non-positive factor means no enabled calibration: the fit value is stored, the user
      // warned, and the fit entry selected, which also fires the combo listener.
      float oneToOneZoomLevel = calculateOneToOneZoomLevel();

      // if image is not calibrated, warn user then set to fit
      if ( !(oneToOneZoomLevel > 0) )
      {
         saveCustomZoomLevel.zoomValue = calculateFitZoomLevel();
         // Warn user the image is not calibrated 
         JOptionPane.showMessageDialog(ourPanel.zoomComboBox, 
               myBundle.getString("image.zoom.not.calibrated.warning.message"),
                      myBundle.getString("image.zoom.actual.size.warning.title"),
               JOptionPane.WARNING_MESSAGE );
         ourPanel.zoomComboBox.setSelectedIndex(zoomFitIndex);         
         saveCustomZoomLevel = (ZoomInfo)ourPanel.zoomComboBox.getItemAt(zoomFitIndex);
      }
      else
      {
         // if the required actual zoom is less than 10% or more than 600% warn the user 
         if ( oneToOneZoomLevel < MIN_ZOOM || oneToOneZoomLevel > MAX_ZOOM)
         {
            // Warn user image too small or too large 
            JOptionPane.showMessageDialog(ourPanel.zoomComboBox, 
                  myBundle.getString("image.zoom.actual.size.warning.message"),
                         myBundle.getString("image.zoom.actual.size.warning.title"),
                  JOptionPane.WARNING_MESSAGE );            
             // A calibrated factor outside MIN_ZOOM..MAX_ZOOM also falls back to the fit entry
             // after a warning.
             ourPanel.zoomComboBox.setSelectedIndex(zoomFitIndex);         
             saveCustomZoomLevel = (ZoomInfo)ourPanel.zoomComboBox.getItemAt(zoomFitIndex);
         }
         else // if no error, set zoom level to one to one
            saveCustomZoomLevel.zoomValue = oneToOneZoomLevel;
      }
      
      // Note saveCustomZoomLevel.zoomValue  must be set correctly above:      
      setZoomLevel(saveCustomZoomLevel, true);   
   }

   /*
    * Zoom using a rubber band.  Center the indicated region in the view once zoom is complete.
    */
   private void zoomToRegion(Rectangle region)
   {
      bug.logMessage(this, "Input region to zoom: " + region.toString());

      // Given the region to zoom to and the view components determine how much zoom is needed.
      
      // get the size of the current viewport
      Rectangle theViewportRect = selectedScrollPane.getViewport().getVisibleRect();
      
      // Same aspect test as the fit calculation, applied to the region. For an 800x600 viewport
      // and region (100, 100, 200, 100), the region aspect 0.5 is below 0.75, so width limits: 800
      // / 200 = 4.0, and the view moves to (400, 400) so the region's corner sits at the
      // viewport's corner.
      float screenAspectRatio = (float)(theViewportRect.height)/(float)(theViewportRect.width);
      float regionAspectRatio = (float)region.height/(float)region.width;
      float zoomFactor;
      
      if ( regionAspectRatio > screenAspectRatio )
      {
         // region height is the limiting factor.
         zoomFactor = (float)theViewportRect.height/(float)region.height; 
      }
      else
      {
         // region width is the limiting factor.
         zoomFactor = (float)theViewportRect.width/(float)region.width; 
      }
      
      // If the zoom level is too close, limit
      // If the zoom is too far out, limit
      int zoomedRegionHeight;
      int zoomedRegionWidth;
      int zoomUlxPosition;
      int zoomUlyPosition;
      
      // A factor beyond either limit is pinned to that limit, and the region is rebuilt around its
      // original centre for the pinned factor.
      if ( zoomFactor > MAX_ZOOM )
      {
         bug.logMessage(this, "zoom to large, clipping...");
         
         // using the 6.0 zoom, determine the selected region
         zoomedRegionHeight = Math.round( region.width * zoomFactor / MAX_ZOOM);
         zoomedRegionWidth = Math.round( region.height * zoomFactor / MAX_ZOOM);
         // Center the adjusted value on the same point the first was zoomed in on.
         zoomUlxPosition = (int)Math.round(region.x+region.width/2.0-zoomedRegionHeight/2.0);
         zoomUlyPosition = (int)Math.round(region.y+region.height/2.0-zoomedRegionWidth/2.0);
         
         region = new Rectangle(zoomUlxPosition, zoomUlyPosition, zoomedRegionWidth, zoomedRegionHeight);
         bug.logMessage(this, "adjusted region: " + region.toString());
         zoomFactor = MAX_ZOOM;  // limit the zoom to 600%
      }
      if ( zoomFactor < MIN_ZOOM )
      {
         bug.logMessage(this, "zoom to small, clipping...");
         // using the 0.1 zoom, determine the selected region
         zoomedRegionHeight = Math.round( region.width * zoomFactor / MIN_ZOOM);
         zoomedRegionWidth = Math.round( region.height * zoomFactor / MIN_ZOOM);
         // Center the adjusted value on the same point the first was zoomed in on.
         zoomUlxPosition = (int)Math.round(region.x+region.width/2.0-zoomedRegionHeight/2.0);
         zoomUlyPosition = (int)Math.round(region.y+region.height/2.0-zoomedRegionWidth/2.0);
         region = new Rectangle(zoomUlxPosition, zoomUlyPosition, zoomedRegionWidth, zoomedRegionHeight);
         zoomFactor = MIN_ZOOM;  // limit the zoom to 10%
      }
      
      zoomUlxPosition = Math.round(region.x * zoomFactor);
      zoomUlyPosition = Math.round(region.y * zoomFactor);

      bug.logMessage(this, "ul position = " + zoomUlxPosition + ", " + zoomUlyPosition);
      
      // The factor is stored in the custom entry, which is selected so the combo shows it; that
      // selection also fires the combo listener.
      ZoomInfo zoomInfo = (ZoomInfo)ourPanel.zoomComboBox.getItemAt( customZoomIndex );
      zoomInfo.zoomValue = zoomFactor;
      ourPanel.zoomComboBox.setSelectedIndex( customZoomIndex );

      try
      {
         // The zoom is applied first so the display has its new size before the view position,
         // computed at the new scale, is set.
         setZoomLevel(zoomInfo, true);
         // Move viewport
         selectedScrollPane.getViewport().setViewPosition(new Point(zoomUlxPosition, zoomUlyPosition));
      }
      catch (ApplicationException e)
      {
         Application.getInstance().requestApplicationShutdown(e);          
      }
      
   }
   
   /**
    * Given a point inside the viewport, calculate the
    * corresponding point on the currently displayed image (scalled)
    * not the original image.
    * 
    * @param point
    * @return Point
    */
   private Point view2scalled(Point point)
   {
      Point vpos = selectedScrollPane.getViewport().getViewPosition();
      int x = point.x + vpos.x;
      int y = point.y + vpos.y;
      return new Point(x, y);
   }

   /**
    * Given a point inside the viewport, calculate the
    * corresponding point on the original image.
    * 
    * @param point
    * @return Point
    */
   private Point view2original(Point point)
   {
      Point p = view2scalled(point);
      int x = Math.round(p.x/currentZoomLevel.zoomValue.floatValue());
      int y = Math.round(p.y/currentZoomLevel.zoomValue.floatValue());
      return new Point(x,y);
   }
   
   // ************* Magnifier
   /**
    * If the magnifier is active, return true else false.
    * @return
    */
   private boolean isMagnifierActive()
   {
      if (ourMag == null)
      {
         return false;
      }
      else
      {
         return true;
      }
   }
   
   /**
    * Create the magnifier shape so that the magnifier's center is 
    * located at the point x, y in the viewport.
    */
   private void buildMagnifier(int x, int y)
   {  
      try
      {
         // Only one magnifier at a time; it is added as a child of the selected display, so it
         // scrolls with the image.
         if (ourMag == null)
         {  // new magnifying glass
            ourMag = new Magnifier();
            ourMag.setSize(MAGNIFIER_SIZE, MAGNIFIER_SIZE);
            ourMag.setMagnification(MAGNIFIER_MAGNIFICATION);
            ourMag.setSource(panelWrappedImage);
            
            // Add a button to allow the user to clear the magnifier
            final JButton button = new JButton();
            button.setIcon(iconService.getIcon("close"));
            button.setMargin(new Insets(1, 1, 1, 1));
            Dimension d = new Dimension(20, 20);
            button.setPreferredSize(d);
            button.setMinimumSize(d);
            button.setMaximumSize(d);
            button.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e)
               {
                  if (isMagnifierActive())
                     clearMagnifier();
               }
            });
            // A null layout lets the close button sit at an explicit spot: x = 200 - 20 - 2 = 178,
            // 2 pixels in from the top-right corner.
            ourMag.setLayout(null);
            button.setSize(button.getPreferredSize());
            button.setLocation(ourMag.getWidth() - button.getWidth() - 2, 2);
            ourMag.add(button);
            
            panelWrappedImage.add(ourMag);
            ourMag.moveit(x, y);
            panelWrappedImage.revalidate();
            panelWrappedImage.repaint();
            // setSelected keeps the toggle in step without firing its action listener.
            ourPanel.magnifierToggleButton.setSelected(true);
     
            updateStatusPanelMessage(myBundle.getString("image.status.message.magnification"));
         }
      }
      catch (ApplicationException e)
      {
         Application.getInstance().requestApplicationShutdown(e);          
      }
   }
   
   /**
    * If the magnifier is active, close it.
    */
   private void clearMagnifier()
   {
      // Removes and unhooks the magnifier and syncs the toggle; with none open nothing happens.
      if (ourMag != null)
      {
         panelWrappedImage.remove(ourMag);
         ourMag.unhook();
         ourMag = null;
         panelWrappedImage.repaint();
         ourPanel.magnifierToggleButton.setSelected(false);
         updateStatusPanelMessage("");
      }
   }

   
   
   // ************* Spotlight
   /**
    * If the spotlight is active, return true else false.
    * @return
    */
   private boolean isSpotlightActive()
   {
      if (ourSpotLight == null)
      {
         return false;
      }
      else
      {
         return true;
      }
   }
   
   /**
    * Create the spotlight shape so that the spotlight's center is 
    * located at the point x, y in the viewport.
    */
   private void buildSpotlight(int x, int y)
   {
      try
      {
         // Same construction as the magnifier, without a magnification setting.
         if (ourSpotLight == null)
         {  // new spotlight
            ourSpotLight = new Spotlight();
            ourSpotLight.setSize(200, 200);
            ourSpotLight.setSource(panelWrappedImage);
     
            // Add a button to allow the user to clear the spotlight
            final JButton button = new JButton();
            button.setIcon(iconService.getIcon("close"));
            button.setMargin(new Insets(1, 1, 1, 1));
            Dimension d = new Dimension(20, 20);
            button.setPreferredSize(d);
            button.setMinimumSize(d);
            button.setMaximumSize(d);
            button.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e)
               {
                  if (isSpotlightActive())
                     clearSpotlight();
               }
            });
            ourSpotLight.setLayout(null);
            button.setSize(button.getPreferredSize());
            button.setLocation(ourSpotLight.getWidth() - button.getWidth() - 2, 2);
            ourSpotLight.add(button);
            
            panelWrappedImage.add(ourSpotLight);
            ourSpotLight.moveit(x, y);
            panelWrappedImage.revalidate();
            panelWrappedImage.repaint();
            ourPanel.spotLightToggleButton.setSelected(true);

            updateStatusPanelMessage(myBundle.getString("image.status.message.magnification"));
         }
      }
      catch (ApplicationException e)
      {
         Application.getInstance().requestApplicationShutdown(e);          
      }      
   }
   
   /**
    * If the spotlight is active, close it.
    */
   private void clearSpotlight()
   {
      // Counterpart of clearMagnifier for the spotlight.
      if (ourSpotLight != null)
      {
         panelWrappedImage.remove(ourSpotLight);
         ourSpotLight.unhook();
         ourSpotLight = null;
         panelWrappedImage.repaint();
         ourPanel.spotLightToggleButton.setSelected(false);
         updateStatusPanelMessage("");
      }
   }
   
   
   
   /**
    * Manage the status line at the bottom of the window.
    * There are three different items that can be changed.
    * <p>
    * 1) <b>mainStatusMessage</b> The first portion of the message will be a string that
    *    indicates the status of the image view: i.e. ready, etc.
    * <p>
    * 2) <b>selectedOperatorPanel</b> The second portion of the message indicates if there is
    *    an operator selected for _editing_.
    * <p>
    * 3) <b>currentZoomLevel</b> The last portion of the message indicates the current zoom 
    *    level
    * 
    * @param statusMessage  This will be displayed as the first portion of the string.
    *                       If null, the previous main status message is kept.
    */
   private void updateStatusPanelMessage(String statusMessage)
   {
      // We will not add a status message when the indicator is closed.
      if (! ourPanel.statusPanel.isVisible() )
         return;

      // Manage Item 1 of the overall status message
      if (statusMessage != null)
      {
         // A non-null message replaces the kept one, with two spaces appended when it is not
         // empty; an empty string clears it.
         mainStatusMessage = statusMessage;
         if ( mainStatusMessage.length() > 0 )
            mainStatusMessage += "  ";
      }

      String operatorStatusMessage="";
      
      if (selectedOperatorPanel != null)
      {
         selectedOperatorPanel.getOperator().getLocalizedLabel();
         // Any selected operator adds the same edit-mode text.
         String statusMessageAddition = myBundle.getString("editmode.statusmessage");
         operatorStatusMessage = statusMessageAddition+"  ";
      }
      
      String zoomStatusMessage="";
      // Add zoom information to the mainStatusMessage if
      // the zoom level is not 1:1
      if (currentZoomLevel.zoomValue.floatValue() != 1.0) // zoom level is not 100%
      {
         String staticText;
         
         // prepare message to display zoom level
         if (currentZoomLevel.zoomValue.floatValue() < 1.0)   // zoom level is out
         {
            staticText = myBundle.getString("zoom.statusmessage.whenzoomedout");
         }
         else // zoom level is in
         {
            staticText = myBundle.getString("zoom.statusmessage.whenzoomedin");
         }
      
         // Percentages keep one decimal: a zoom of 0.3333 gives round(333.3) / 10 = 33.3%. A zoom
         // of exactly 1.0 adds no zoom text.
         float zoomPercentage = Math.round( currentZoomLevel.zoomValue.floatValue() * 1000.0f) / 10.0f; 
         zoomStatusMessage = staticText + "  " +
                      myBundle.getString("image.status.message.zoom") + 
                      zoomPercentage +
                      "%";
         zoomStatusMessage += "  ";
      }
      
      // set the message.
      ourPanel.statusTextArea.setText(mainStatusMessage + operatorStatusMessage + zoomStatusMessage);
      
      // Set the tool tip with each part on its own line
      ourPanel.statusTextArea.setToolTipText("<html>"+ mainStatusMessage + "<br/>" + operatorStatusMessage + "<br/>" + zoomStatusMessage + "</html>" );

      // Until an image is selected, prompt the user to select one (the tool tip is kept)
      if (currentlyViewingInitialImage)
         ourPanel.statusTextArea.setText("Please Select an Image");
      
   }
   
   // ************* Markers and Regions
   // Markers and region information
   private void performCancelOverride() throws ApplicationException
   {  
      // Ends rubber band zoom, operator editing, analysis tool use and magnification, then clears
      // the status message.
      if (rubberBandZoomMode)
         rubberBandZoomMode = false;

      if (selectedOperatorPanel != null)
         clearOperatorSelection();
      
      clearAnalysisTool();
      
      if (isMagnifierActive())
         clearMagnifier();
      
      updateStatusPanelMessage("");
   }
   
   /**
    * Remove all currently displayed markers and clears the
    * display of any region information.
    */
   private void clearMarkersAndRegion()
   {
      // The region bounds fields keep their values; only the edit flag and the display's region
      // are reset.
      bug.logMessage(this, "clearMarkersAndRegion() called.");
      
      // clean-up data structures
      viewMarkers.clear();
      
      // Clear all of the markers from the panel
      panelWrappedImage.setConnectMarkers(false);

      // Reset the region edit stuff
      enableRegionEdit = false;
      panelWrappedImage.clearRegion();
      
      currentMarkersAndRegionOperator = null;
      bug.logMessage(this, "clearMarkersAndRegion:  Markers after clear: " + viewMarkers.size() );
      
   }
   
   /**
    * Build the markers on the panelWrappedImage so that they represent the markers
    * and selected region of the selected operator, or else of the selected analysis tool.
    */
   private void buildMarkersAndRegion() throws ApplicationException
   {
      bug.logMessage(this, "buildMarkersAndRegion() called.");
      
      clearMarkersAndRegion();

      Operator selectedIconOperator = null;

      // prepare for marker display
      int pointCount = 0;
      
      // An operator selected in the stack takes precedence over an analysis tool.
      if (selectedOperatorPanel != null)
      {
         bug.logMessage(this, "buildMarkersAndRegion:  Detected a selected operator: " 
               + selectedOperatorPanel.getOperator().getLocalizedLabel() );
         selectedIconOperator = selectedOperatorPanel.getOperator();
      }
      else if (isAnalysisToolSelected())
      {
         bug.logMessage(this, "buildMarkersAndRegion:  Detected a selected tool: " 
               + currentlySelectedAnalysisTool.getLocalizedLabel() );
         selectedIconOperator = currentlySelectedAnalysisTool;
      }
  
      if ( selectedIconOperator != null )
      {         
         // prepare for region edit
         if ( selectedIconOperator.usesEditRectangle() )
         {
            Rectangle backBySource = selectedIconOperator.getEditRectangle();
            String label = selectedIconOperator.getEditRectangleLocalizedLabel();
            panelWrappedImage.setRegionLabel( label );
            // Rectangle edges are rounded to whole pixels: (10.4, 20.6, 100, 50) gives left 10,
            // top 21, right 110, bottom 71.
            regionLeft = (int)Math.round( backBySource.getX() );
            regionTop = (int)Math.round( backBySource.getY() );
            regionRight = (int)Math.round( regionLeft + backBySource.getWidth() );
            regionBottom = (int)Math.round( regionTop + backBySource.getHeight() );
            enableRegionEdit = true;
            panelWrappedImage.setRegion( backBySource );
            panelWrappedImage.setRegionToRectangularType(); 
         }
         
         // Add constraints markers
         pointCount = selectedIconOperator.getEditPointCount();
         // Null edit points get no marker; each marker keeps the operator's point index, which
         // drags use to report back.
         for (int i=0; i < pointCount; i++)
         {
            String label     = selectedIconOperator.getEditPointLocalizedLabel(i);
            Point backBySource = selectedIconOperator.getEditPoint(i);
            
            if (backBySource != null)
            { 
               ViewMarker marker = new ViewMarker(label, backBySource.x, backBySource.y, MARKER_RADIUS);
               marker.setIndex(i);
               panelWrappedImage.addMarker(marker); 
               bug.logMessage(this, "buildMarkersAndRegion: Added marker #" + i + " for " + selectedIconOperator.getLocalizedLabel());
            }
         }

         // Connect the markers if the object requests it
         boolean connectMarkers = selectedIconOperator.connectEditPointsWithLine();
         panelWrappedImage.setConnectMarkers(connectMarkers);
         
         // Call the method in this class that manages the user's
         // interactions with the markers and region.
         bug.logMessage(this, "buildMarkersAndRegion:  Calling updateMarkersAndRegion().");
         // Applies the grey-out state and status text for this operator.
         updateMarkersAndRegion(selectedIconOperator);
      }
      // Null when nothing is edited, so drags then have no target.
      currentMarkersAndRegionOperator = selectedIconOperator;
   }


	private void updateMarkersAndRegion(Operator rh) throws ApplicationException
	{
		// Callbacks from operators not being edited are ignored; the edited one is the selected
		// panel's operator, or the analysis tool when no panel is selected.
		bug.logMessage(this, "updateMarkersAndRegion() called for " + rh.getLocalizedLabel());
		
		// Only update if the operator that called this is selected
		// or a currentlySelectedAnalysisTool.
		if (((selectedOperatorPanel != null && selectedOperatorPanel.getOperator() == rh) ||
			 (isAnalysisToolSelected() && currentlySelectedAnalysisTool == rh && selectedOperatorPanel == null))) 
		{
			// Read-only, locked or disabled operators are drawn grey and cannot be dragged; the
			// status text names disabled first, then read-only, then locked.
			if (rh.isReadOnly() || rh.isLocked() || !rh.isEnabled())
			{
				enableRegionAndMarkerManipulation = false;
				panelWrappedImage.setGreyOutDrawing(true);
				if (!rh.isEnabled())
				{
					updateStatusPanelMessage(myBundle.getString("image.status.message.disabled.enhancement"));
				}
				else if (rh.isReadOnly())
				{
					updateStatusPanelMessage(myBundle.getString("image.status.message.readonly.enhancement"));
				}
				else
				{
					updateStatusPanelMessage(myBundle.getString("image.status.message.locked.enhancement"));
				}
			}
			else 
			{
				enableRegionAndMarkerManipulation = true;
				panelWrappedImage.setGreyOutDrawing(false);
				updateStatusPanelMessage("");
			}
			
			if (rh.usesEditRectangle())
			{
				// A region that has not been built yet forces a full rebuild, which calls back
				// here with enableRegionEdit set.
				if (!enableRegionEdit)
				{
					buildMarkersAndRegion();
					return;
				}
				
				Rectangle r = rh.getEditRectangle();			

				regionLeft = (int)Math.round(r.getX());
				regionTop = (int)Math.round(r.getY());
				regionRight = (int)Math.round(regionLeft +r.getWidth());
				regionBottom = (int)Math.round(regionTop + r.getHeight());
				panelWrappedImage.setRegion(r);
			}

			if (rh.getEditPointCount() > 0)
			{
				// A changed point count forces a rebuild; otherwise each marker is moved and
				// relabelled in place.
				if (viewMarkers.size() == 0 || (rh.getEditPointCount()  != viewMarkers.size()))
				{
					buildMarkersAndRegion();
					return;
				}
				else
				{
					for (int i = 0; i < rh.getEditPointCount() ; i++)
					{
						bug.logMessage(this, "Updating Marker: " + i + ", for " + rh.getLocalizedLabel());
						Point p = rh.getEditPoint(i);
						if (p != null)
						{
							String l = rh.getEditPointLocalizedLabel(i);
							ViewMarker rm = viewMarkers.get(i);
							rm.setX((float)p.getX());
							rm.setY((float)p.getY());
							rm.setLabel(l);
						}
					}
				}
			}
			panelWrappedImage.revalidate();
			panelWrappedImage.repaint();
		}
		else
		{
			bug.logMessage(this, "updateMarkersAndRegion() ending (operator is not selected).");
		}
	}

	private boolean shouldPan()
	{
		// Panning never happens in brightness/contrast mode, where drags adjust the image instead.
		return panMode && !bcMode;
	}
	
	public void	mouseEntered(MouseEvent mevent)
	{
		
	}
	
	public void	mouseExited(MouseEvent mevent)
	{
		
	}
	
	public void	mouseMoved(MouseEvent mevent)
	{
		try
		{
			// Cursor priority: crosshair for magnifier or spotlight over the image, magnifier
			// cursor for rubber band zoom, crosshair over a marker, hand when panning is possible,
			// default otherwise.
			OurMouseHelper omh =  new OurMouseHelper(mevent.getX(), mevent.getY(), mevent.getXOnScreen(), mevent.getYOnScreen());
			
			if (isMagnifierActive() && omh.overImage)
			{
				selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			}
			else if (isSpotlightActive() && omh.overImage)
			{
				selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			}
			else if (rubberBandZoomMode)
			{
				selectedScrollPane.getViewport().setCursor(iconService.getCursor("magnifier"));
			}
			else if (omh.overMarker != null)
			{
				selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			}
			else if (omh.panningPossible)
			{
				selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			else
			{
				selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}

			
			// Use special cursors only if there is no marker and no rubberbanding is being done.
			if (omh.overMarker == null && !rubberBandZoomMode && enableRegionEdit)
			{
				// The order of the cursors is important
				// The test for left should happen before that for
				// right, etc..
				if (omh.overRegionCenter)
				{
					// Region cursors then override the first choice. The centre is tested first
					// because its rectangle is inset; corners come before single edges because a
					// corner sets two flags, so top and left give the north-west cursor.
					selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
				}
				else if (omh.overRegionTop && omh.overRegionLeft)
				{
					selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));			
				}
				else if (omh.overRegionTop && omh.overRegionRight)
				{
					selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));			
				}
				else if (omh.overRegionBottom && omh.overRegionLeft)
				{
					selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));			
				}
				else if (omh.overRegionBottom && omh.overRegionRight)
				{
					selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));			
				}
				else if (omh.overRegionTop)
				{
					selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
				}
				else if (omh.overRegionBottom)
				{
					selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
				}
				else if (omh.overRegionLeft)
				{
					selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
				}
				else if (omh.overRegionRight)
				{
					selectedScrollPane.getViewport().setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
				}

		}
		}
		catch(ApplicationException ae)
		{
			Application.getInstance().requestApplicationShutdown(ae);
		}
	}
	
	public void	mouseClicked(MouseEvent mevent)
	{
		
	}
	
	public void	mousePressed(MouseEvent mevent)
	{
		try
		{
			// Under X11 the popup trigger comes with the press: the same menu as on the release.
			if (mevent.isPopupTrigger() && currentlyViewingInitialImage == false)
			{
				OurMouseHelper helper = new OurMouseHelper(mevent.getX(), mevent.getY(), mevent.getXOnScreen(), mevent.getYOnScreen());
				imagePopupMenu.show(panelWrappedImage, helper.x2 - 10, helper.y2 - 10);
			}
			// Everything below is for the primary button only.
			if (mevent.getButton() != MouseEvent.BUTTON1)
			{
				return;
			}
			
			// The first matching mode wins: magnifier, spotlight, rubber band, marker, region,
			// brightness/contrast, pan.
			OurMouseHelper omh =  new OurMouseHelper(mevent.getX(), mevent.getY(),mevent.getXOnScreen(), mevent.getYOnScreen());
			
			if (isMagnifierActive())
			{
				if (omh.overImage)
				{
					ourMag.moveit(clip2Viewport(omh.x2,  omh.y2));
				}
				return;
			}
			else if (isSpotlightActive())
			{
				if (omh.overImage)
				{
					ourSpotLight.moveit(clip2Viewport(omh.x2,  omh.y2));
				}
				return;
			}
			else if (rubberBandZoomMode)
			{
				panelWrappedImage.setRubberBandPoint1(omh.x2, omh.y2);
				panelWrappedImage.setRubberbanding(true);
				return;
			}
			else if (omh.overMarker != null)
			{
				markerMoveMode = omh.overMarker;
				// The offset keeps the marker from jumping to the cursor: at zoom 2 a marker at
				// (100, 50) is drawn at (200, 100), so a press at (205, 98) stores (5, -2).
				clickPoint = new Point(omh.x2 - (int)(currentZoomLevel.zoomValue * markerMoveMode.getX()), omh.y2 - (int)(currentZoomLevel.zoomValue * markerMoveMode.getY()));
				return;
			}
			else if (enableRegionEdit && ((omh.overRegionCenter) || (omh.overRegionLeft) || (omh.overRegionRight) || (omh.overRegionTop)  || (omh.overRegionBottom)))
			{
				regionMoveModeCenter = omh.overRegionCenter;
				regionMoveModeLeft = omh.overRegionLeft;
				regionMoveModeRight = omh.overRegionRight;
				regionMoveModeTop = omh.overRegionTop;
				regionMoveModeBottom = omh.overRegionBottom;
				// Each grabbed edge stores its own offset; a centre grab uses the left and top
				// edges.
				int offsetX = 0;
				if (regionMoveModeLeft || regionMoveModeCenter)
				{
					offsetX = omh.x2 - (int)(currentZoomLevel.zoomValue * regionLeft); 
				}
				else if (regionMoveModeRight)
				{
					offsetX = omh.x2 - (int)(currentZoomLevel.zoomValue * regionRight);
				}
				int offsetY = 0;
				if (regionMoveModeTop || regionMoveModeCenter)
				{
					offsetY = omh.y2 - (int)(currentZoomLevel.zoomValue * regionTop);
				}
				else if (regionMoveModeBottom)
				{
					offsetY = omh.y2 - (int)(currentZoomLevel.zoomValue * regionBottom);
				}				
				clickPoint = new Point(offsetX, offsetY);
				return;
			}
			else if (bcMode)
			{
				Treatment bct = currentImage.getBrightnessContrastTreatment();
				
				if (bct != null && bct instanceof BrightnessContrastTreatment)
				{
					BrightnessContrastTreatment bc = (BrightnessContrastTreatment)bct;
					
					int width = ourPanel.getWidth();
					int height = ourPanel.getHeight();
					 
					// Brightness/contrast drags are measured in screen coordinates relative to the
					// panel centre.
					int cX = mevent.getXOnScreen() - (width / 2);
					int cY = mevent.getYOnScreen() - (height / 2);
					
					clickPoint = new Point(cX, cY);

					// Called with the current values and true when the drag starts.
					bc.updateBrightnessContrast(bc.getBrightness(), bc.getContrast(), true);					
				}
			}
			else if (omh.panningPossible)
			{
				clickPoint = new Point(omh.x2, omh.y2);
				panMode = true;
			}

			// Reached after a brightness/contrast or pan press, or a plain click. The early
			// returns above mean that while a magnifier, spotlight, rubber band, marker or region
			// grab is handled, the clicked pane does not become selected.
			if (mevent.getSource() instanceof JViewport)
			{
				updateScrollPane((JViewport)mevent.getSource());
			}				
		}
		catch(ApplicationException ae)
		{
			Application.getInstance().requestApplicationShutdown(ae);
		}
	}
	
	private void setCurrentPanel(int index) 
			throws ApplicationException
	{
		// The old pane's image may be saved first, which also ends any selection or tool.
		testAndPromptForSave(false); 
	
		// Saves the zoom of the pane being left.
		if (currentZoomList.isEmpty() || index >= currentZoomList.size())
		{
			currentZoomList.add(currentImageIndex, currentZoomLevel);
		}
		else
		{
			currentZoomList.set(currentImageIndex, currentZoomLevel);
		}

		// Restore from our lists
			this.panelWrappedImageIndex = index;
			// All per-pane indices move together; the new pane's display and marker list become
			// the shared ones before markers are rebuilt.
			this.currentImageIndex = index;
		
			// Markers are rebuilt into the new panel's own list; each panel keeps its own.
			panelWrappedImage = panelWrappedImageList.get(index);
			viewMarkers = panelWrappedImage.getMarkers();
		
			// Build markers and regions
			buildMarkersAndRegion();


		// Then that pane's image becomes current and its saved zoom is restored.
		if (!currentImageList.isEmpty() && currentImageList.get(index) != null)
		{
			 setNewImage(currentImageList.get(index));
		}	
		 updateZoomLevel(false);
	}
	
	public void	mouseDragged(MouseEvent mevent)
	{
		try
		{

			// Each drag mode converts the mouse to original image pixels (omh.x1, omh.y1) and
			// subtracts the press offset scaled back by the zoom.
			OurMouseHelper omh =  new OurMouseHelper(mevent.getX(), mevent.getY(), mevent.getXOnScreen(), mevent.getYOnScreen());
			
			if (isMagnifierActive() && omh.overImage)
			{
				ourMag.moveit(clip2Viewport(omh.x2,  omh.y2));
			}
			else if (isSpotlightActive() && omh.overImage)
			{
				ourSpotLight.moveit(clip2Viewport(omh.x2,  omh.y2));
			}
			else if (rubberBandZoomMode && panelWrappedImage.isRubberbanding())
			{
				panelWrappedImage.setRubberBandPoint2(omh.x2, omh.y2);
			}
			else if (regionMoveModeCenter || regionMoveModeTop || regionMoveModeBottom || regionMoveModeLeft || regionMoveModeRight)
			{
				if (regionMoveModeCenter)
				{
					// A centre drag keeps width and height and slides the region back inside the
					// image: a 100-wide region dragged to left -20 becomes 0..100.
					int w = regionRight - regionLeft;
					int h = regionBottom - regionTop;					
					regionLeft = omh.x1 - Math.round((float)clickPoint.x / currentZoomLevel.zoomValue);
					regionTop = omh.y1 - Math.round((float)clickPoint.y / currentZoomLevel.zoomValue);
					regionRight = regionLeft + w;
					regionBottom = regionTop + h;					
					if (regionLeft < 0)
					{
						regionLeft = 0;
						regionRight = w;
					}
					else if (regionRight > originalImageWidth)
					{
						regionRight = originalImageWidth;
						regionLeft = regionRight - w;
					}
					if (regionTop < 0)
					{
						regionTop = 0;
						regionBottom = h;
					}
					else if (regionBottom > originalImageHeight)
					{
						regionBottom = originalImageHeight;
						regionTop = regionBottom - h;
					}
				}
				else
				{
				
					if (regionMoveModeLeft)
					{
						// Edge drags clamp to the image and keep at least MINIMUM_REGION_SIZE:
						// with the right edge at 110, a left edge dragged to 108 stops at 105.
						regionLeft = omh.x1 - Math.round((float)clickPoint.x / currentZoomLevel.zoomValue);
						if (regionLeft > regionRight - MINIMUM_REGION_SIZE)
						{
							regionLeft = regionRight - MINIMUM_REGION_SIZE;
						}
						if (regionLeft < 0)
						{
							regionLeft = 0;
						}
					}
					else if (regionMoveModeRight)
					{
						regionRight = omh.x1- Math.round((float)clickPoint.x / currentZoomLevel.zoomValue);
						if (regionRight < regionLeft + MINIMUM_REGION_SIZE)
						{
							regionRight = regionLeft + MINIMUM_REGION_SIZE;
						}
						if (regionRight >= originalImageWidth)
						{
							regionRight = originalImageWidth - 1;
						}
					}
					
					if (regionMoveModeTop)
					{
						regionTop = omh.y1 - Math.round ((float)clickPoint.y / currentZoomLevel.zoomValue);
						if (regionTop > regionBottom - MINIMUM_REGION_SIZE)
						{
							regionTop = regionBottom - MINIMUM_REGION_SIZE;
						}
						if (regionTop < 0)
						{
							regionTop = 0;
						}
					}
					else if (regionMoveModeBottom)
					{
						regionBottom = omh.y1 - Math.round ((float)clickPoint.y / currentZoomLevel.zoomValue);
						if (regionBottom < regionTop + MINIMUM_REGION_SIZE)
						{
							regionBottom = regionTop + MINIMUM_REGION_SIZE;
						}
						if (regionBottom >= originalImageHeight)
						{
							regionBottom = originalImageHeight - 1;
						}
					}
				
				}
				// Each drag step sends the rectangle with true; mouseReleased sends the final one
				// with false.
				Rectangle er = new Rectangle(regionLeft, regionTop, (regionRight-regionLeft),(regionBottom - regionTop));
				panelWrappedImage.setRegion(er);
				
				assert currentMarkersAndRegionOperator != null;
				{
					currentMarkersAndRegionOperator.setEditRectangle(er, true);
				}
				panelWrappedImage.repaint();
				
			}
			else if (markerMoveMode != null)
			{
				// Example at zoom 2 with offset (5, -2): the mouse at scaled (305, 198) is
				// original (153, 99), so the marker goes to (153 - 3, 99 + 1) = (150, 100) before
				// clamping to the image.
				int mx = omh.x1 - Math.round((float)clickPoint.x / currentZoomLevel.zoomValue);
				int my = omh.y1 - Math.round(((float)clickPoint.y / currentZoomLevel.zoomValue));
				if (mx < 0)
				{
					mx = 0;
				}
				else if (mx >= originalImageWidth)
				{
					mx = originalImageWidth - 1;
				}
				if (my < 0)
				{
					my= 0;
				}
				else if (my >= originalImageHeight)
				{
					my = originalImageHeight - 1;
				}
				markerMoveMode.setX(mx);
				markerMoveMode.setY(my);
				int index = markerMoveMode.getIndex();
				
				assert currentMarkersAndRegionOperator != null;
				{		
					currentMarkersAndRegionOperator.setEditPoint(index, new Point(mx, my), true);					
				} 
				panelWrappedImage.repaint();
				
			}
			else if (shouldPan())
			{
				
				// The pressed scaled point stays under the cursor: the new view position is that
				// point minus the cursor's viewport position, clamped to 0..(display size -
				// visible size). When clamped, clickPoint shifts so dragging back reacts at once:
				// clickPoint.x 300 with the cursor at 350 gives -50, so the view stays at 0 and
				// clickPoint.x becomes 350.
				int x = clickPoint.x - mevent.getX();
				int y = clickPoint.y - mevent.getY();
				
				Rectangle r = selectedScrollPane.getViewport().getVisibleRect();
				
				int dx = panelWrappedImage.getWidth() - r.width;
				int dy = panelWrappedImage.getHeight() - r.height;
				
				if (x < 0)
				{
					clickPoint = new Point(clickPoint.x - x, clickPoint.y);
					x = 0;
				}
				else if (x > dx)
				{
					clickPoint = new Point(clickPoint.x + (dx - x), clickPoint.y);
					x = dx;
				}
				if (y < 0)
				{
					clickPoint = new Point(clickPoint.x, clickPoint.y - y);
					y = 0;
				}
				else if (y > dy)
				{
					clickPoint = new Point(clickPoint.x, clickPoint.y + (dy - y));					
					y = dy;
				}

				
				selectedScrollPane.getViewport().setViewPosition(new Point(x, y));
			} 
			else if (bcMode)
			{
				Treatment bct = currentImage.getBrightnessContrastTreatment();
				
				if (bct != null && bct instanceof BrightnessContrastTreatment)
				{
					BrightnessContrastTreatment bc = (BrightnessContrastTreatment)bct;
					double width = ourPanel.getWidth();
					double height = ourPanel.getHeight();
					
					// Vertical drag sets brightness and horizontal drag sets contrast; half the
					// panel's smaller side spans each full range. With a 1000x800 panel that is
					// 400 pixels, so for a range of -100..100 a drag 100 pixels up adds 50 to the
					// starting brightness. Results are clamped to the ranges.
					double deltaX = (mevent.getXOnScreen() - (width / 2) - clickPoint.getX());
					double deltaY = (mevent.getYOnScreen() - (height / 2) - clickPoint.getY());
					
					
					double sideLength = Math.min(width,height) / 2;
					double quadrantLength = sideLength / 2;
					
					
					double xMinRC = clickPoint.getX() - quadrantLength;
					double xMaxRC = clickPoint.getX() + quadrantLength;
					
					double yMinRC = clickPoint.getY() - quadrantLength;
					double yMaxRC = clickPoint.getY() + quadrantLength;
					
					
					double brightnessMin = bc.getBrightnessMin();
					double brightnessMax = bc.getBrightnessMax();
					double brightnessDelta = ((brightnessMax - brightnessMin) / sideLength) * deltaY;
					double brightness = Math.min(brightnessMax, Math.max(brightnessMin, bc.getStartBrightness() - brightnessDelta)); 

					double contrastMin = bc.getContrastMin();
					double contrastMax =  bc.getContrastMax();			
					double contrastDelta = ((contrastMax - contrastMin) / sideLength) * deltaX;
					double contrast = Math.min(contrastMax, Math.max(contrastMin, bc.getStartContrast() + contrastDelta));

					System.out.println("b: " + brightness + ", c: " + contrast);
					bc.updateBrightnessContrast(brightness, contrast, true);
				}
			}
			else if (panelWrappedImage.isRubberbanding())
			{
				
			}
		}
		catch(ApplicationException ae)
		{
			Application.getInstance().requestApplicationShutdown(ae);
		}
	}

    @Override
    public void mouseReleased(MouseEvent e) {

        // Each branch ends a drag started in mousePressed and commits its result with false.
        bug.logMessage("drag", "currentMarkersAndRegionOperator = " + currentMarkersAndRegionOperator);

        try {

            if (regionMoveModeCenter || regionMoveModeTop || regionMoveModeBottom || regionMoveModeLeft || regionMoveModeRight) {
                regionMoveModeCenter = false;
                regionMoveModeTop = false;
                regionMoveModeBottom = false;
                regionMoveModeLeft = false;
                regionMoveModeRight  = false;
                // Final rectangle after a region drag.
                Rectangle newRect = new Rectangle(regionLeft, regionTop, regionRight - regionLeft, regionBottom - regionTop);
                assert(currentMarkersAndRegionOperator != null);
                currentMarkersAndRegionOperator.setEditRectangle(newRect, false);
            }
            else if (markerMoveMode != null) {
                // Marker positions are floats and are rounded when committed.
                int index = markerMoveMode.getIndex();
                int xP = Math.round(markerMoveMode.getX());
                int yP = Math.round(markerMoveMode.getY());
                assert(currentMarkersAndRegionOperator != null);
                currentMarkersAndRegionOperator.setEditPoint(index, new Point(xP, yP), false);
                panelWrappedImage.repaint();
                markerMoveMode = null;
            }
            else if (panMode) {
                panMode = false;
            }
            else if (rubberBandZoomMode == true && panelWrappedImage.isRubberbanding()) {
                panelWrappedImage.setRubberbanding(false);

                // Turn off the rubber band zoom mode.
                rubberBandZoomMode  = false;

                // Get the well formed shape of the rubberband.
                Rectangle rect = panelWrappedImage.convertRubberBandToWellFormedRectangle();

                // The band is in scaled pixels and zoomToRegion expects original ones: at zoom 2,
                // (200, 100, 400, 300) becomes (100, 50, 200, 150).
                zoomToRegion(new Rectangle( Math.round(rect.x / currentZoomLevel.zoomValue.floatValue() ),
                                            Math.round(rect.y / currentZoomLevel.zoomValue.floatValue() ),
                                            Math.round(rect.width / currentZoomLevel.zoomValue.floatValue() ),
                                            Math.round(rect.height / currentZoomLevel.zoomValue.floatValue()) ) );

                updateStatusPanelMessage("");


            }
            else if (bcMode) {
                Treatment t = currentImage.getBrightnessContrastTreatment();
                if (t != null && t instanceof BrightnessContrastTreatment) {
                    BrightnessContrastTreatment bct = (BrightnessContrastTreatment)t;

                    double w = ourPanel.getWidth();
                    double h = ourPanel.getHeight();

                    // Same mapping as in mouseDragged, sent once more as the final value with
                    // false.
                    double deltaX = e.getXOnScreen() - (w / 2.0d) - clickPoint.getX();
                    double deltaY = e.getYOnScreen() - (h / 2.0d) - clickPoint.getY();

                    double rangeLength = Math.min(w, h) / 2.0d;
                    double rangeHalfLength = rangeLength / 2.0d;

                    double minX = clickPoint.getX() - rangeHalfLength;
                    double maxX = clickPoint.getX() + rangeHalfLength;
                    double minY = clickPoint.getY() - rangeHalfLength;
                    double maxY = clickPoint.getY() + rangeHalfLength;

                    // Vertical drag changes brightness, horizontal drag changes contrast, both clamped to their ranges.
                    double brightnessMin = bct.getBrightnessMin();
                    double brightnessMax = bct.getBrightnessMax();
                    double newB = Math.min( brightnessMax,
                                            Math.max( brightnessMin,
                                                      bct.getStartBrightness() - (brightnessMax - brightnessMin) / rangeLength * deltaY ) );

                    double contrastMin = bct.getContrastMin();
                    double contrastMax = bct.getContrastMax();
                    double newC = Math.min( contrastMax,
                                            Math.max( contrastMin,
                                                      bct.getStartContrast() + (contrastMax - contrastMin) / rangeLength * deltaX ) );

                    System.out.println("b: " + newB + ", c: " + newC);
                    bct.updateBrightnessContrast(newB, newC, false);
                }

            }
            else if (panelWrappedImage.isRubberbanding()){

            }

            //If this is a right mouse click, popup the menu
            if ( e.isPopupTrigger() && currentlyViewingInitialImage == false) {
                // Popup trigger on release, for platforms that do not report it on the press.
                OurMouseHelper helper = new OurMouseHelper(e.getX(), e.getY(), e.getXOnScreen(), e.getYOnScreen());

                imagePopupMenu.show(panelWrappedImage, helper.x2 - 10, helper.y2 - 10);
            }

        }
        catch (ApplicationException ee) {
            Application.getInstance().requestApplicationShutdown(ee);
        }

    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // Scroll the image vertically, clamped to the scrollable range.
        int wheelRotation = e.getWheelRotation();
        bug.logMessage(this, "Wheel rotation: " + wheelRotation);

        // Each wheel notch scrolls 40 pixels, clamped to the scrollable height: with a 2000-pixel
        // display and 600 visible, position 1380 plus one notch gives 1400.
        Point oldVP = selectedScrollPane.getViewport().getViewPosition();
        int newY = oldVP.y + (wheelRotation * 40);
        Rectangle vr = selectedScrollPane.getViewport().getVisibleRect();
        int maxHeight = panelWrappedImage.getHeight() - vr.height;

        if (newY < 0)
        	newY = 0;
        else if (newY > maxHeight)
        	newY = maxHeight;
        	
        Point newVP = new Point(oldVP.x, newY);
        selectedScrollPane.getViewport().setViewPosition(newVP);
    }

//  Build the operator GUI.
    private void buildOperatorStackGui() throws ApplicationException {

        // The operator being edited is remembered so its new panel can be selected again after the
        // rebuild.
        Operator currentOp = selectedOperatorPanel != null ? selectedOperatorPanel.getOperator() : null;

        operatorStackPanel.removeAll();
        
        if (currentImage == null) {
            bug.logMessage(this, "No current image.  Returning.");
            return;
        }

        else if (currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {

            // Pre-treatment operators come first, marked as pre-stack so their menus omit insert
            // and delete, and a black bar separates them from the normal stack.
            TreatmentStack preStack = currentImage.getPreTreatmentStack();
            if (preStack != null && preStack.size() > 0) {
                int count = 0;
                for(Operator o : preStack) {
                    if (o.isGuiVisible()) {
                        count++;
                        OperatorPanel opGui = buildOperatorPanel(o, preStack, true);
                        operatorStackPanel.add(opGui);
                        operatorStackPanel.add(Box.createVerticalStrut(VERTICAL_TREATMENT_SPACING));
                        updateOperatorGUI(o);
                    }
                }

                if (count > 0) {
                    // To signify the end, insert a line below the last item in the pre-treatment stack.
                    JPanel pointsLabelAboveLine = new JPanel();
                    pointsLabelAboveLine.setBackground(Color.BLACK);
                    pointsLabelAboveLine.setPreferredSize(new Dimension(10, 10));
                    operatorStackPanel.add(pointsLabelAboveLine);
                    pointsLabelAboveLine.setToolTipText(myBundle.getString("tooltip.enhancement.stack.pre.treatmetn"));
                    operatorStackPanel.add(Box.createVerticalStrut(VERTICAL_TREATMENT_SPACING));
                }

            }

            if (currentImage.getTreatmentStack() == null) {
                throw new ApplicationException("Error 173: Trying to display an image with no treatment stack.  One should have been automatically inserted!");
            }

            TreatmentStack stack = currentImage.getTreatmentStack();
            bug.logMessage(this, "Building gui for treatment stack.  Num treatments: " + stack.size());

            int count = 0;
            for(Operator o : stack) {
                if (o.isGuiVisible()) {
                    count++;
                    OperatorPanel opGui = buildOperatorPanel(o, stack, false);
                    operatorStackPanel.add(opGui);
                    operatorStackPanel.add(Box.createVerticalStrut(VERTICAL_TREATMENT_SPACING));
                    updateOperatorGUI(o);
                }
            }

            // An empty stack shows a two-line hint instead.
            if (count == 0) {
                JLabel emptyLabel1 = new JLabel(myBundle.getString("treatmentstack.emptymessage.part1"));
                JLabel emptyLabel2 = new JLabel(myBundle.getString("treatmentstack.emptymessage.part2"));
                emptyLabel1.setHorizontalAlignment(JLabel.CENTER);
                emptyLabel2.setHorizontalAlignment(JLabel.CENTER);

                operatorStackPanel.add(Box.createVerticalStrut(10));
                operatorStackPanel.add(emptyLabel1);
                operatorStackPanel.add(emptyLabel2);

            }

            // Show the b/c treatment.
            Treatment bcTr = currentImage.getBrightnessContrastTreatment();
            // The brightness/contrast treatment is not in the stack; it is listed after another
            // bar, with the treatment stack as its stack.
            if (bcTr != null && bcTr.isGuiVisible()) {
                JPanel pointsLabelAboveLine = new JPanel();
                pointsLabelAboveLine.setBackground(Color.BLACK);
                pointsLabelAboveLine.setPreferredSize(new Dimension(10, 10));
                operatorStackPanel.add(pointsLabelAboveLine);
                operatorStackPanel.add(Box.createVerticalStrut(VERTICAL_TREATMENT_SPACING));

                count++;
                OperatorPanel opGui = buildOperatorPanel(bcTr, stack, false);
                operatorStackPanel.add(opGui);
                operatorStackPanel.add(Box.createVerticalStrut(VERTICAL_TREATMENT_SPACING));
                updateOperatorGUI(bcTr);
            }
        }
        else if (currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {

            // If annotations are marked hidden, change this state until we have something to display.
            if (ourPanel.hideAnnotationsToggleButton.isSelected()) {
                ourPanel.hideAnnotationsToggleButton.setSelected(false);
                currentImage.getAnnotationStack().setEnabled(true, false);
            }

            if (currentImage.getAnnotationStack() == null) {
                throw new ApplicationException("Error 173: There is no annotation stack for this image.");
            }

            AnnotationStack stack = currentImage.getAnnotationStack();
            bug.logMessage(this, "Building gui for annotaion stack.  Num treatments: " + stack.size());

            int count = 0;
            for(Operator o : stack) {
                if (o.isGuiVisible()) {
                    count++;
                    OperatorPanel opGui = buildOperatorPanel(o, stack, false);
                    operatorStackPanel.add(opGui);
                    operatorStackPanel.add(Box.createVerticalStrut(VERTICAL_TREATMENT_SPACING));
                    updateOperatorGUI(o);
                }
            }

            if (count == 0) {
                JLabel emptyLabel1 = new JLabel(myBundle.getString("annotationstack.emptymessage.part1"));
                JLabel emptyLabel2 = new JLabel(myBundle.getString("annotationstack.emptymessage.part2"));
                emptyLabel1.setHorizontalAlignment(JLabel.CENTER);
                emptyLabel2.setHorizontalAlignment(JLabel.CENTER);

                operatorStackPanel.add(Box.createVerticalStrut(10));
                operatorStackPanel.add(emptyLabel1);
                operatorStackPanel.add(emptyLabel2);

            }
        }
        else if (currentOperatorSystem == OperatorSystem.META_DATA_STACK) {

            // If annotations are marked hidden, change this state until we have something to display.
            if (ourPanel.hideAnnotationsToggleButton.isSelected()) {
                ourPanel.hideAnnotationsToggleButton.setSelected(false);
                currentImage.getMetaDataStack().setEnabled(true, false);
            }

            // Pre-stack demographic operators are listed first, as for enhancements.
            MetaDataStack preStack = currentImage.getPreMetaDataStack();
            if (preStack != null && preStack.size() > 0) {
                int count = 0;
                for(Operator o : preStack) {
                    if (o.isGuiVisible()) {
                        count++;
                        OperatorPanel opGui = buildOperatorPanel(o, preStack, true);
                        operatorStackPanel.add(opGui);
                        operatorStackPanel.add(Box.createVerticalStrut(VERTICAL_TREATMENT_SPACING));
                        updateOperatorGUI(o);
                    }
                }

                if (count > 0) {
                    // To signify the end, insert a line below the last item in the pre-meta-data stack.
                    JPanel pointsLabelAboveLine = new JPanel();
                    pointsLabelAboveLine.setBackground(Color.BLACK);
                    pointsLabelAboveLine.setPreferredSize(new Dimension(10, 10));
                    operatorStackPanel.add(pointsLabelAboveLine);
                    pointsLabelAboveLine.setToolTipText(myBundle.getString("tooltip.enhancement.stack.pre.treatmetn"));
                    operatorStackPanel.add(Box.createVerticalStrut(VERTICAL_TREATMENT_SPACING));
                }

            }

            if (currentImage.getMetaDataStack() == null) {
                throw new ApplicationException("Error 173: There is no meta data stack for this image.");
            }

            MetaDataStack stack = currentImage.getMetaDataStack();
            bug.logMessage(this, "Building gui for MetaData stack.  Num treatments: " + stack.size());

            int count = 0;
            for(Operator o : stack) {
                if (o.isGuiVisible()) {
                    count++;
                    OperatorPanel opGui = buildOperatorPanel(o, stack, false);
                    operatorStackPanel.add(opGui);
                    operatorStackPanel.add(Box.createVerticalStrut(VERTICAL_TREATMENT_SPACING));
                    updateOperatorGUI(o);
                }
            }

            if (count == 0) {
                JLabel emptyLabel1 = new JLabel(myBundle.getString("metadatastack.emptymessage.part1"));
                JLabel emptyLabel2 = new JLabel(myBundle.getString("metadatastack.emptymessage.part2"));
                emptyLabel1.setHorizontalAlignment(JLabel.CENTER);
                emptyLabel2.setHorizontalAlignment(JLabel.CENTER);

                operatorStackPanel.add(Box.createVerticalStrut(10));
                operatorStackPanel.add(emptyLabel1);
                operatorStackPanel.add(emptyLabel2);

            }
        }
        else {
            assert(false);
        }

        // Insert blank panel on the bottom
        JPanel dummyPanel = new JPanel();
        // A 1000-pixel-tall filler panel ends the list.
        dummyPanel.setPreferredSize(new Dimension(10, 1000));
        operatorStackPanel.add(dummyPanel);

        if (ourPanel.isVisible()) {
            // Refresh the scroll pane so the rebuilt operator panels are shown.
            ourPanel.treatmentStackScrollPane.revalidate();
            ourPanel.treatmentStackScrollPane.repaint();
        }

        // If an image for which there is a selected operator is reloaded...  We shall attempt to
        // select it again as well.
        if (currentOp != null) {
            // selectOperator finds the new panel for the same operator; because the old panel
            // object differs, the previous selection is cleared before the new panel is selected.
            selectOperator(currentOp);
        }

    }

	/**
	 * Builds one stack entry: header with label, expand toggle, enabled box and options menu, plus
	 * the operator's parameter panel, which updateOperatorGUI adds or removes to expand or
	 * collapse.
	 */
	private OperatorPanel buildOperatorPanel(final Operator oper, OperatorStack stack, boolean preStack) throws ApplicationException {
		final OperatorPanel op = new OperatorPanel();
		op.setOperator(oper);
		op.setStack(stack);
		op.setPreStack(preStack); // pre stack if true, normal stack if false

		JPanel jPanel = oper.getGuiParameterSet().getJPanel();
		if (oper.isExpanded()) {
			op.add(jPanel, BorderLayout.CENTER);
		}
		op.setParameterSetJPanel(jPanel);

		op.expandToggleButton.setIcon(iconService.getIcon("collapsed"));
		op.expandToggleButton.setSelectedIcon(iconService.getIcon("expanded"));
		op.expandToggleButton.setToolTipText(myBundle.getString("tooltip.expandtreatmenttogglebutton"));

		// The expand toggle selects or deselects the operator through the invoker rather than only
		// expanding it.
		op.expandToggleButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				selectOperatorWithInvoker(oper);
			}
		});

		String localizedLabel = oper.getLocalizedLabel();
		String localizedSubLabel = oper.getLocalizedSubLabel();
		if (localizedSubLabel.length() > 0) {
			op.localizedTreatmentLabelLabel.setText(localizedLabel + " - " + localizedSubLabel);
		} else {
			op.localizedTreatmentLabelLabel.setText(localizedLabel);
		}

		if (! preStack) {
			op.localizedTreatmentLabelLabel.setToolTipText(myBundle.getString("tooltip.treatmentlabel"));
		} else {
			op.localizedTreatmentLabelLabel.setToolTipText(myBundle.getString("tooltip.enhancement.stack.pre.treatmetn"));
		}

		op.enabledCheckBox.setToolTipText(myBundle.getString("tooltip.enabledcheckbox"));

		// Changes the operator directly, without an invoker command.
		op.enabledCheckBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				boolean selected = ((JCheckBox) event.getSource()).isSelected();
				try {
					oper.setEnabled(selected, true);
				} catch (ApplicationException e) {
					Application.getInstance().requestApplicationShutdown(e); return;
				}
			}
		});

		// Menu items depend on the operator: lock, move and reset need it writable; insert above
		// or below needs the normal stack; delete needs both.
		final JPopupMenu popMenu = new JPopupMenu(myBundle.getString("image.popup.options.menu.title"));
		final JCheckBoxMenuItem lockMenuItem = new JCheckBoxMenuItem();

		// add lock menu if it makes sense
		if (! oper.isReadOnly()) {
			lockMenuItem.setText(myBundle.getString("menu.lockchanges.label"));
			op.setLockMenuItem(lockMenuItem);
			lockMenuItem.setToolTipText(myBundle.getString("menu.lockchanges.tooltip"));
			lockMenuItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					try {
						oper.setLocked(! oper.isLocked(), true);
						lockMenuItem.setSelected(oper.isLocked());
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e); return;
					}
				}
			});
			popMenu.add(lockMenuItem);
		}

		// add add operator above menu if it makes sense
		if (! preStack) {
			JMenuItem item1 = new JMenuItem();
			item1.setText(myBundle.getString("menu.addtreatmentabove.label"));
			item1.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					// determine where to insert in current stack based on the operator's position in it
					if (currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
						// For an operator at index 2, "above" inserts at 2 and pushes it to 3,
						// while "below" inserts at 3.
						whereToInsertTreatment = currentImage.getTreatmentStack().getIndexOf(oper);
					} else if (currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
						whereToInsertTreatment = currentImage.getAnnotationStack().getIndexOf(oper);
					} else if (currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
						whereToInsertTreatment = currentImage.getMetaDataStack().getIndexOf(oper);
					}
					if (currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
						Point mousePosition = Application.getJFrame().getMousePosition(true); // maybe switch to invokeLater
						addTreatmentsPopupMenu.show(Application.getJFrame(), mousePosition.x - 10, mousePosition.y - 10);
					} else if (currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
						Point mousePosition = Application.getJFrame().getMousePosition(true); // maybe switch to invokeLater
						addAnnotationsPopupMenu.show(Application.getJFrame(), mousePosition.x - 10, mousePosition.y - 10);
					} else if (currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
						Point mousePosition = Application.getJFrame().getMousePosition(true); // maybe switch to invokeLater
						addMetaDataPopupMenu.show(Application.getJFrame(), mousePosition.x - 10, mousePosition.y - 10);
					} else {
						assert false;
					}
				}
			});
			popMenu.add(item1);
		}

		// add add operator below menu if it makes sense
		if (! preStack) {
			JMenuItem item1 = new JMenuItem();
			item1.setText(myBundle.getString("menu.addtreatmentbelow.label"));
			item1.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					// determine where to insert in current stack based on the operator's position in it
					if (currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
						whereToInsertTreatment = currentImage.getTreatmentStack().getIndexOf(oper);
					} else if (currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
						whereToInsertTreatment = currentImage.getAnnotationStack().getIndexOf(oper);
					} else if (currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
						whereToInsertTreatment = currentImage.getMetaDataStack().getIndexOf(oper);
					}
					whereToInsertTreatment++; // for below
					if (currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
						Point mousePosition = Application.getJFrame().getMousePosition(true); // maybe switch to invokeLater
						addTreatmentsPopupMenu.show(Application.getJFrame(), mousePosition.x - 10, mousePosition.y - 10);
					} else if (currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
						Point mousePosition = Application.getJFrame().getMousePosition(true); // maybe switch to invokeLater
						addAnnotationsPopupMenu.show(Application.getJFrame(), mousePosition.x - 10, mousePosition.y - 10);
					} else if (currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
						Point mousePosition = Application.getJFrame().getMousePosition(true); // maybe switch to invokeLater
						addMetaDataPopupMenu.show(Application.getJFrame(), mousePosition.x - 10, mousePosition.y - 10);
					} else {
						assert false;
					}
				}
			});
			popMenu.add(item1);
		}

		// add move up menu if it makes sense
		if (! oper.isReadOnly()) {
			JMenuItem item1 = new JMenuItem();
			item1.setText(myBundle.getString("menu.moveup.label"));
			item1.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					try {
						OperatorStackBase base = null;
						if (currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
							base = currentImage.getTreatmentStack();
						} else if (currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
							base = currentImage.getAnnotationStack();
						} else if (currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
							base = currentImage.getMetaDataStack();
						}
						// Up passes false as the move-down flag.
						moveOperator(oper, base, false /* move down */);
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e); return;
					}
				}
			});
			popMenu.add(item1);
		}

		// add move down menu if it makes sense
		if (! oper.isReadOnly()) {
			JMenuItem item1 = new JMenuItem();
			item1.setText(myBundle.getString("menu.movedown.label"));
			item1.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					try {
						OperatorStackBase base = null;
						if (currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
							base = currentImage.getTreatmentStack();
						} else if (currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
							base = currentImage.getAnnotationStack();
						} else if (currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
							base = currentImage.getMetaDataStack();
						}
						moveOperator(oper, base, true /* move down */);
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e); return;
					}
				}
			});
			popMenu.add(item1);
		}

		// add reset operator menu if it makes sense
		if (! oper.isReadOnly()) {
			JMenuItem item1 = new JMenuItem();
			item1.setText(myBundle.getString("menu.resettreatment.label"));
			item1.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					try {
						oper.resetToDefault(true);
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e); return;
					}
				}
			});
			popMenu.add(item1);
		}

		// add delete operator menu if it makes sense
		if (! preStack && ! oper.isReadOnly()) {
			JMenuItem item1 = new JMenuItem();
			item1.setText(myBundle.getString("menu.deletetreatment.label"));
			item1.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					// clear the selection if this operator's panel is selected
					if (selectedOperatorPanel != null && selectedOperatorPanel.getOperator() == oper) {
						try {
							clearOperatorSelection();
						} catch (ApplicationException e) {
							Application.getInstance().requestApplicationShutdown(e);
						}
					}
					invokerService.getDefaultInvoker().invoke(new DoWorkCommand(){
						private int pos = 0;
						private Operator o;
						private OperatorStack os;
						public String getName() {
							return myBundle.getString("invoker.deletetreatment.label");
						}
						// setup records stack and index, so undo puts the operator back where it
						// was.
						public void setup() {
							os = op.getStack();
							pos = os.getIndexOf(oper);
							o = oper;
						}
						public void doWork(boolean undo) throws ApplicationException {
							if (! undo) {
								os.removeOperator(o);
							} else {
								bug.logMessage(this, "inserting treatment at pos: "+pos);
								os.insertOperator(pos, o, false);
							}
							bug.logMessage(this, "deleteTreatment calling updateImage...");
							updateImage(false, true /* also reset input stack */, true);
							buildOperatorStackGui();
						}
					});
				}
			});
			popMenu.add(item1);
		}

		// if options were added
		if (popMenu.getComponentCount() > 0) {
			// The options button only gets a listener when the menu has items; otherwise it is
			// removed from the header.
			op.optionsButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					lockMenuItem.setSelected(oper.isLocked());
					popMenu.show(op.optionsButton, -60, 10);
				}
			});
		}

		if (popMenu.getComponentCount() > 0) {
			op.optionsButton.setIcon(iconService.getIcon("options"));
			op.optionsButton.setToolTipText(myBundle.getString("tooltip.optionsbutton"));
		} else {
			// nothing for options menu, remove it
			op.headerPanel.remove(op.optionsButton);
		}

		op.localizedTreatmentLabelLabel.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent event) {}
			public void mouseEntered(MouseEvent event) {}
			public void mouseExited(MouseEvent event) {}
			public void mousePressed(MouseEvent event) { if (event.isPopupTrigger()) mouseReleased(event); }
			// The popup is checked on the press (X11) and on the release. A plain release selects
			// the operator, the same as the expand button does.
			public void mouseReleased(MouseEvent event) {
				if (event.isPopupTrigger()) {
					if (popMenu.getComponentCount() > 0) {
						lockMenuItem.setSelected(oper.isLocked());
						popMenu.show(op.localizedTreatmentLabelLabel, event.getX() - 10, event.getY() - 10);
					}
				} else {
					selectOperatorWithInvoker(oper);
				}
			}
		});

		return op;
	}

	private void selectOperatorWithInvoker(final Operator oper) {
		// Toggling command: choosing the selected operator deselects it. If A is selected,
		// choosing B selects B and undo reselects A; choosing A again deselects it and undo
		// reselects A. Each run ends with a synchronous redisplay.
		invokerService.getDefaultInvoker().invoke(new DoWorkCommand(){
			Operator previousSelection, newSelection;

			public String getName() {
				return myBundle.getString("invoker.selecttreatment.label");
			}

			public void setup() {
				previousSelection = (selectedOperatorPanel == null) ? null : selectedOperatorPanel.getOperator();
				newSelection = oper;
			}

			public void doWork(boolean undo) throws ApplicationException {
				if (! undo) {
					if (previousSelection == newSelection) {
						clearOperatorSelection(false /* don't do invoker */);
					} else {
						selectOperator(newSelection);
					}
				} else {
					// undo: restore the selection that was active before
					if (previousSelection == newSelection) {
						selectOperator(newSelection);
					} else if (previousSelection != null) {
						selectOperator(previousSelection);
					} else {
						clearOperatorSelection(false /* don't do invoker */);
					}
				}
				bug.logMessage(this, "SelectOperatorWithInvoker calling updateImage...");
				updateImage(false, false /* don't reset input stack */, true);
			}
		});
	}

	private void updateOperatorGUI(Operator oper) throws ApplicationException {
		// Operators not shown in the side panel are skipped.
		OperatorPanel operatorPanel = findOperatorPanel(oper);
		if (operatorPanel == null) {
			return;
		}
		String localizedLabel = oper.getLocalizedLabel();
		String localizedSubLabel = oper.getLocalizedSubLabel();
		if (localizedSubLabel.length() > 0) {
			operatorPanel.localizedTreatmentLabelLabel.setText(localizedLabel + " - " + localizedSubLabel);
		} else {
			operatorPanel.localizedTreatmentLabelLabel.setText(localizedLabel);
		}

		boolean selected = false;
		if (operatorPanel == selectedOperatorPanel) {
			selected = true;
		}
		if (selected) {
			operatorPanel.headerPanel.setBackground(SELECTED_TREATEMENT_HEADER_COLOR);
			operatorPanel.expandToggleButton.setBackground(SELECTED_TREATEMENT_HEADER_COLOR);
			operatorPanel.optionsButton.setBackground(SELECTED_TREATEMENT_HEADER_COLOR);
		} else {
			operatorPanel.headerPanel.setBackground(UNSELECTED_TREATEMENT_HEADER_COLOR);
			operatorPanel.expandToggleButton.setBackground(UNSELECTED_TREATEMENT_HEADER_COLOR);
			operatorPanel.optionsButton.setBackground(UNSELECTED_TREATEMENT_HEADER_COLOR);
		}
		operatorPanel.expandToggleButton.setSelected(oper.isExpanded());

		if (oper.isExpanded()) {
			// An expanded panel holds the header and the parameter panel, so a count other than 2
			// means the parameters must be added; a collapsed one has them removed.
			if (operatorPanel.getComponentCount() != 2) { // expanded panel holds the header and the parameter panel
				operatorPanel.add(operatorPanel.getParameterSetJPanel(), BorderLayout.CENTER);
				operatorPanel.getParameterSetJPanel().revalidate(); // operator gui parameter set probably changed, need validate.
			}
		} else {
			if (operatorPanel.getComponentCount() >= 2) {
				operatorPanel.remove(operatorPanel.getParameterSetJPanel());
			}
		}
		operatorPanel.enabledCheckBox.setSelected(oper.isEnabled());
		// The lock item is only synced for normal-stack panels.
		if (! operatorPanel.isPreStack()) {
			operatorPanel.getLockMenuItem().setSelected(oper.isLocked());
		}
		operatorPanel.revalidate();
		operatorPanel.repaint();
	}

	private void moveOperator(final Operator oper, final OperatorStack stack, final boolean moveDown) throws ApplicationException {
		assert (currentImage != null);

		// Moving the first operator up or the last one down shows a message and records no
		// command.
		int size = stack.size();
		final int position = stack.getIndexOf(oper);
		if (position == -1) {
			throw new ApplicationException("Error 174: Could not find indicated operator in the stack to move it up or down.");
		}

		if ((moveDown && (position >= size-1)) || ((! moveDown) && (position == 0))) {
			// display error
			JOptionPane.showMessageDialog(ourPanel.treatmentStackToolbarPanel, myBundle.getString("dialog.unabletomovetreatment.message"));
			return;
		}
		invokerService.getDefaultInvoker().invoke(new DoWorkCommand(){
			int pos;
			boolean dirFlag;
			Operator o;
			OperatorStack os;

			public String getName() {
				return myBundle.getString("invoker.movetreatment.label");
			}

			public void setup() {
				pos = position;
				dirFlag = moveDown;
				o = oper;
				os = stack;
			}

			// Example on [A, B, C] moving B down: B is removed and reinserted at 2, giving [A, C,
			// B]; undo removes it and reinserts it at 1. The selection is cleared first because
			// the panels are rebuilt.
			public void doWork(boolean undo) throws ApplicationException {
				clearOperatorSelection();
				os.removeOperator(o);
				if (moveDown) {
					if (! undo) {
						os.insertOperator(pos+1, o, false);
					} else {
						os.insertOperator(pos, o, false);
					}
				} else {
					if (! undo) {
						os.insertOperator(pos-1, o, false);
					} else {
						os.insertOperator(pos, o, false);
					}
				}
				bug.logMessage(this, "MoveOperator calling updateImage...");
				updateImage(false, false /* don't reset input stack */, true);
				buildOperatorStackGui();
			}
		});
	}

	private void insertOperator(final Operator oper, final OperatorStack stack, final int position) {
		// do inserts at the captured index and undo removes the same operator; both rebuild the
		// side panel and mark the image modified. Callers then render the node and select it with
		// a second command.
		invokerService.getDefaultInvoker().invoke(new DoWorkCommand(){
			private Operator o;
			private int pos;
			private OperatorStack os;

			public String getName() {
				return myBundle.getString("invoker.inserttreatment.label");
			}

			public void setup() {
				o = oper;
				pos = position;
				os = stack;
			}

			public void doWork(boolean undo) throws ApplicationException {
				if (! undo) {
					os.insertOperator(pos, o, false);
				} else {
					os.removeOperator(o);
				}
				buildOperatorStackGui();
				currentImage.setDirtyFlag(true);
			}
		});
	}

    /**
     * Pack and scroll the operator stack to the given operator panel location.
     * 
     * @param shouldScrollToPane Should we scroll to the specified pane?
     * @param specificPane The operator panel that we want to scroll to.
     */
    private void packAndScrollStack(boolean shouldScrollToPane, OperatorPanel specificPane) {
        Component fillerComponent = operatorStackPanel.getComponent(operatorStackPanel.getComponentCount() - 1);
        assert (fillerComponent instanceof JPanel);

        // Need to reset the stack panel height or the following
        // will not work properly.
        fillerComponent.setPreferredSize(new Dimension(fillerComponent.getWidth(), 2000));
        operatorStackPanel.revalidate();
        operatorStackPanel.repaint();
        ourPanel.treatmentStackScrollPane.revalidate();

        // Now compute the necessary height of the filler component so we properly fill the viewport
        int vh = ourPanel.treatmentStackScrollPane.getViewport().getHeight();
        int sh = operatorStackPanel.getHeight();
        int ph = fillerComponent.getHeight();

        bug.logMessage(this, "vh = " + vh + ", sh = " + sh + ", ph = " + ph);

        // Fill as much as we can
        int newHeight = 1;
        if (vh > (sh - ph)) {
            // The viewport is bigger than the what is available
            // to the stack (viewport - the other components).
            // So fill the available space
            newHeight = (vh - (sh - ph));
        }
        bug.logMessage(this, "new height of packing panel = " + newHeight);

        Dimension preferredSize = new Dimension(fillerComponent.getWidth(), newHeight);
        ((JPanel) fillerComponent).setPreferredSize(preferredSize);
        operatorStackPanel.revalidate();
        ourPanel.treatmentStackScrollPane.revalidate();

        if (shouldScrollToPane) {
            if (specificPane == null) {
                // Scroll to the bottom of the stack
                ((JPanel) fillerComponent).scrollRectToVisible(fillerComponent.getBounds());
            } else {
                // Scroll to the given operator
                specificPane.scrollRectToVisible(specificPane.getBounds());
            }
        }// end if scrollToPane
    }// end method

    public void operatorDataChanged(Operator thisOperator, boolean isRealTimeUpdate) throws ApplicationException {

        // Remembers whether the change is realtime; the gamma handlers reuse it.
        if (this.realTimeMode != isRealTimeUpdate) {
            this.realTimeMode = isRealTimeUpdate;
        }

        // Changes that arrive before the side panel exists are ignored.
        if (operatorStackPanel == null) {
            return;
        }

        // Only final changes refresh the panel and markers; every change redisplays,
        // asynchronously when multithreading is on.
        if (!isRealTimeUpdate) {
            updateOperatorGUI(thisOperator);
        }

        assert (ourPanel != null);

        if (!isRealTimeUpdate) {
            updateMarkersAndRegion(thisOperator);
        }

        bug.logMessage(this, "operatorDataChanged calling updateImage...");
        updateImage(isRealTimeUpdate, false, false);

        // Also update our magnifier, if we have one
        if (isMagnifierActive()) {
            ourMag.reloadImage();
        }

        // Disabling the brightness/contrast treatment in the stack also leaves bc mode, through a
        // click on its toggle.
        if (BrightnessContrastTreatment.class.isInstance(thisOperator) && bcMode) {
            // If the user turned off the brightness/contrast operator in the stack,
            // also toggle the button.
            if (!thisOperator.isEnabled()) {
                ourPanel.bcToggleButton.doClick();
            }
        }
    }// end method

    public void operatorEditDataChanged(Operator thisOperator, boolean isStructuralUpdate) throws ApplicationException {

        // Edit-only changes move markers and region without redisplaying.
        bug.logMessage(this, "operatorEditDataChanged() called for: " + thisOperator.getLocalizedLabel());

        // Also update the marker layout
        updateMarkersAndRegion(thisOperator);
    }// end method

    /** Did the user select an operator? */
    private boolean isOperatorSelected() {
        if (selectedOperatorPanel != null) {
            return true;
        } else {
            return false;
        }
    }

    /** Did the user select a specific operator? */
    @SuppressWarnings("unused")
    private boolean isOperatorSelected(Treatment treatment) {
        if ((selectedOperatorPanel != null) && (selectedOperatorPanel.getOperator() == treatment)) {
            return true;
        } else {
            return false;
        }
    }// end method

    /** Unselect the operator, possibly triggering an image refresh. */
    @SuppressWarnings("unused")
    private void clearOperatorSelection(boolean updateImage) throws ApplicationException {
        bug.logMessage(this, "clearOperatorSelection() called.");
        // Nothing happens without a selection.
        if (selectedOperatorPanel != null) {
            if (operWindow != null) {
                operWindow.dispose();
                operWindow = null;
            }

            OperatorPanel operPanel = selectedOperatorPanel;
            Operator oper = operPanel.getOperator();

            // Return to "natural" scale for editing
            oper.setEditNodeScale(1.0f);

            // Null out the selection
            selectedOperatorPanel = null;

            // The selection is nulled before this, so the rebuild inside
            // eventSelectionHasBeenCleared shows the analysis tool's markers, if any, instead of
            // the old operator's.
            clearMarkersAndRegion();
            eventSelectionHasBeenCleared(operPanel, oper);

            // With a redisplay, updateImageBackground now picks the final image.
            if (updateImage) {
                bug.logMessage(this, "ClearOperatorSelection calling updateImage...");
                updateImage(false, false, true);
            }

            // Collapses without firing events, then repaints the panel.
            oper.setExpanded(false, false, false);
            updateOperatorGUI(oper);
        }// end if the panel is not null
    }

    /** Unselect the operator, possibly triggering an image refresh. */
    private void clearOperatorSelection() throws ApplicationException {
        clearOperatorSelection(true);
    }

    /** Select the given operator, possibly clearing the current selection. */
    private void selectOperatorPanel(OperatorPanel newOperPanel) throws ApplicationException {

        bug.logMessage(this, "selectOperatorPanel() called.");

        // Reselecting the same panel does nothing.
        if (selectedOperatorPanel == newOperPanel) {
            return;
        }

        // The prior selection and tool are closed without a redisplay; callers redisplay
        // afterwards.
        clearOperatorSelection(false);
        clearAnalysisTool(false);

        // Set the current operator selection
        selectedOperatorPanel = newOperPanel;

        // Build the edit node
        selectedOperatorPanel.getOperator().getEditNode();

        // Adjust the scale to match the current zoom
        selectedOperatorPanel.getOperator().setEditNodeScale(currentZoomLevel.zoomValue);
        // The edit node is built before it is scaled to the current zoom; oper is final so the
        // Done button and window listener can use it.
        final Operator oper = selectedOperatorPanel.getOperator();

        eventSelectionHasBeenSet(selectedOperatorPanel, oper);

        // Expand the selected operator
        if (selectedOperatorPanel != null) {
            oper.setExpanded(true, false, false);
            updateOperatorGUI(oper);
        }// end if we are still selected

        // Operators with an auxiliary panel get a floating editor with the same undo/redo keys,
        // since the dialog is outside the main window's input map, and a Done button that
        // deselects through the invoker.
        JPanel auxPanel = oper.getAuxiliaryPanel();
        if (auxPanel != null) {
            // Add undo/redo
            auxPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "undoPressed");
            auxPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), "redoPressed");

            AbstractAction undoAction = new AbstractAction() {
                public void actionPerformed(ActionEvent ae) {
                    invokerService.getDefaultInvoker().undo();
                }
            };// end class

            AbstractAction redoAction = new AbstractAction() {
                public void actionPerformed(ActionEvent ae) {
                    invokerService.getDefaultInvoker().redo();
                }
            };// end class

            auxPanel.getActionMap().put("undoPressed", undoAction);
            auxPanel.getActionMap().put("redoPressed", redoAction);

            // Add a "Done" button
            doneButton = new JButton();
            doneButton.setText(myBundle.getString("done.button.text"));
            doneButton.setAlignmentX(Component.CENTER_ALIGNMENT);
            doneButton.setMaximumSize(new Dimension(500, 50));
            doneButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    selectOperatorWithInvoker(oper);
                }
            });

            auxPanel.add(doneButton);

            // The editor window is only created when none is open; closing it deselects through
            // the invoker instead of closing directly.
            if (operWindow == null) {
                operWindow = new JDialog(Application.getJFrame());
                String title = oper.getLocalizedLabel();
                operWindow.setTitle(title);

                operWindow.setContentPane(auxPanel);
                operWindow.setAlwaysOnTop(true);

                operWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                operWindow.addWindowListener(new WindowListener() {
                    // Empty methods
                    public void windowActivated(WindowEvent we) {
                    }

                    public void windowClosed(WindowEvent we) {
                    }

                    public void windowDeactivated(WindowEvent we) {
                    }

                    public void windowDeiconified(WindowEvent we) {
                    }

                    public void windowIconified(WindowEvent we) {
                    }

                    public void windowOpened(WindowEvent we) {
                    }

                    public void windowClosing(WindowEvent we) {
                        selectOperatorWithInvoker(oper);
                    }// end method
                });

                operWindow.pack();

                // Align with the top-right corner of the image panel
                Point p = ourPanel.imagePanel.getLocationOnScreen();
                // Top-right of the image panel: for a panel at screen (300, 100) and 1200 wide, a
                // 250-wide editor goes to (1250, 100).
                double x = p.getX() + ourPanel.imagePanel.getWidth() - operWindow.getWidth();
                double y = p.getY();
                operWindow.setLocation((int) x, (int) y);

                operWindow.setVisible(true);
            }
        }// end if we have an editor

    }// end method

    /**
     * Select the given operator, and display its editor if it has one.
     * 
     * @param oper
     *            The operator to select.
     */
    private void selectOperator(Operator oper) throws ApplicationException {
        OperatorPanel operPanel = findOperatorPanel(oper);

        selectOperatorPanel(operPanel);

        return;
    }

    /** Find the operator panel corresponding to the given operator. */
    private OperatorPanel findOperatorPanel(Operator oper) {
        // Identity match on the operator; null when it is not in the shown stack.
        Component[] components = operatorStackPanel.getComponents();
        OperatorPanel operPanel = null;
        for (Component component : components) {
            if (component instanceof OperatorPanel) {
                if (((OperatorPanel) component).getOperator() == oper) {
                    operPanel = (OperatorPanel) component;
                    break;
                }
            }
        }
        return operPanel;
    }

    /** Collapse/expand all operators. */
    private void collapseAll(boolean isCollapse) throws ApplicationException {

        // Our treatment components are contained in a tabbed pane,
        // so collapse/expand the components in each tab
        for (int i = 0; i < 3; i++) {
            // Each tab change fires the tab listener, which rebuilds operatorStackPanel for that
            // stack, so the children read next belong to that tab. The last tab stays selected
            // afterwards.
            ourPanel.stackSelectorTabbedPane.setSelectedIndex(i);

            // Get the treatment panel of the visible stack
            Component[] components = operatorStackPanel.getComponents();
            for (Component component : components) {
                if (component instanceof OperatorPanel) {
                    Operator oper = ((OperatorPanel) component).getOperator();
                    oper.setExpanded(!isCollapse, false, false);
                    updateOperatorGUI(oper);
                }
            }
        }
    }// end method

    /** Enable/disable all operators in all stacks. */
    private void enableAll(boolean isEnable) throws ApplicationException {

        // Our treatment components are contained in a tabbed pane,
        // so enable/disable the components in each tab
        int selectedTabIndex = ourPanel.stackSelectorTabbedPane.getSelectedIndex();

        // Visits every tab the same way, skipping pre-stack operators, then returns to the tab
        // that was shown. The tab listener clears any selection on each switch.
        for (int i = 0; i < ourPanel.stackSelectorTabbedPane.getTabCount(); i++) {
            ourPanel.stackSelectorTabbedPane.setSelectedIndex(i);

            // Get the treatment panel of the visible stack
            Component[] components = operatorStackPanel.getComponents();
            for (Component component : components) {
                if (component instanceof OperatorPanel) {

                    // Don't update pre-stack operators
                    if (!((OperatorPanel) component).isPreStack()) {
                        Operator oper = ((OperatorPanel) component).getOperator();
                        oper.setEnabled(isEnable, true);
                        updateOperatorGUI(oper);
                    }
                }
            }
        }

        // Return to prior selection
        ourPanel.stackSelectorTabbedPane.setSelectedIndex(selectedTabIndex);

        // Also toggle the brightness/contrast treatment, if we have one
        Treatment bcTreat = currentImage.getBrightnessContrastTreatment();
        // The brightness/contrast treatment, which is in no stack, follows the same setting.
        if (bcTreat != null) {
            bcTreat.setEnabled(isEnable, true);
        }

    }// end method

    /** Update the GUI after the operator selection has been cleared. */
    private void eventSelectionHasBeenCleared(OperatorPanel operPanel, Operator oper) throws ApplicationException {

        // A tool whose edit mode was paused while an operator was edited gets it back.
        if (isAnalysisToolSelected()) {
            currentlySelectedAnalysisTool.setEditMode(true);
        }

        ourPanel.moveUpButton.setEnabled(false);
        ourPanel.moveDownButton.setEnabled(false);
        buildMarkersAndRegion();

        oper.setEditMode(false);
        updateStatusPanelMessage("");
        ourPanel.statusPanel.setBackground(UNSELECTED_TREATEMENT_STATUS_COLOR);

        ourPanel.quickViewButton.setBackground(UNSELECTED_TREATEMENT_STATUS_COLOR);

        if (isMagnifierActive()) {
            clearMagnifier();
        }
    }// end method

    /** Update the GUI after an operator has been selected. */
    private void eventSelectionHasBeenSet(OperatorPanel operPanel, Operator oper) throws ApplicationException {

        // Nothing to do while the initial image is shown
        if (currentlyViewingInitialImage == false) {

            // The tool's edit mode pauses while an operator is edited; move buttons are enabled
            // only for normal-stack operators.
            if (isAnalysisToolSelected()) {
                currentlySelectedAnalysisTool.setEditMode(false);
            }

            if (!operPanel.isPreStack()) {
                ourPanel.moveUpButton.setEnabled(true);
                ourPanel.moveDownButton.setEnabled(true);
            }

            oper.setEditMode(true);
            // Clear user feedback from any tool
            updateStatusPanelMessage("");
            buildMarkersAndRegion();

            ourPanel.statusPanel.setBackground(SELECTED_TREATEMENT_STATUS_COLOR);

            ourPanel.quickViewButton.setBackground(SELECTED_TREATEMENT_STATUS_COLOR);

            if (isMagnifierActive()) {
                clearMagnifier();
            }
        }
    }// end method

    /** Popup a dialog box with information about the image. */
    private void displayInfo() throws ApplicationException {
        StringBuffer sb = new StringBuffer();

        if (currentImage == null) {
            sb.append(myBundle.getString("image.no.image.selected.warning.message"));
        } else {

            // Get the final, rendered image
            RenderedOp finalImg = currentImage.getFinalImage();

            // Reports size, colour components, bits per pixel, alpha and tile size of the final
            // image.
            sb.append("Info for " + "Final Image" + " (from last treatment):\n" + "\n");

            int imgWidth = finalImg.getWidth();
            int imgHeight = finalImg.getHeight();

            sb.append("Width: " + imgWidth + "\n" + "Height: " + imgHeight + "\n");

            ColorModel cm = finalImg.getColorModel();

            int numColorComps = cm.getNumColorComponents();
            int numComps = cm.getNumComponents();
            int[] compSize = cm.getComponentSize();

            sb.append(myBundle.getString("display.image.info.color") + numColorComps
                    + myBundle.getString("display.image.info.color2") + numComps + "\n");
            sb.append(myBundle.getString("display.image.info.color3"));

            for (int compSizeElem : compSize) {
                sb.append("" + compSizeElem + " ");
            }// end for loop

            sb.append("\n");

            int pixelSize = cm.getPixelSize();
            sb.append(myBundle.getString("display.image.info.color4") + pixelSize + "\n");

            sb.append(myBundle.getString("display.image.info.alpha1"));

            if (cm.hasAlpha()) {
                sb.append(myBundle.getString("display.image.info.alpha.yes"));
            } else {
                sb.append(myBundle.getString("display.image.info.alpha.no"));
            }

            sb.append(myBundle.getString("display.image.info.alpha2"));

            if (cm.isAlphaPremultiplied()) {
                sb.append(myBundle.getString("display.image.info.alpha.yes"));
            } else {
                sb.append(myBundle.getString("display.image.info.alpha.no"));
            }

            sb.append(myBundle.getString("display.image.info.title") + finalImg.getTileWidth()
                    + myBundle.getString("display.image.info.hieght") + finalImg.getTileHeight() + "\n");

            // If the image is saved, also write its xml to a file for detailed inspection
            Long seriesId = currentImage.getSeriesId();
            // For a saved image the series XML is also written to "imagewrapper.xml", a relative
            // path resolved against the working directory; write errors are ignored.
            if (seriesId != null) {
                try {
                    SingleImageSeriesEntity wse = (SingleImageSeriesEntity) seriesDAO.retrieveSeries(seriesId);
                    String xmlRepresentation = wse.getImageWrapperXml();
                    FileWriter fStream;
                    try {
                        fStream = new FileWriter(new File("imagewrapper.xml"));
                        fStream.write(xmlRepresentation);
                        fStream.flush();
                        fStream.close();
                    } catch (IOException e) {
                        // Nothing to do
                    }

                    sb.append(myBundle.getString("display.image.info.xml.file.message"));
                } catch (OrmException e) {
                    ormService.handleOrmException(e);
                }

            }// end if we are saved

        }// end if we have an image

        // Now finally open a dialog displaying the message
        JOptionPane.showMessageDialog(Application.getJFrame(), sb.toString(),
                myBundle.getString("display.image.info.message.title"), JOptionPane.PLAIN_MESSAGE);

    }

    /**
     * Select the given analysis tool, and display its editor, given its toolName. Clear any current editor.
     * 
     * @param toolName
     *            The name of the analysis tool to select
     */
    private void selectAnalysisTool(String toolName) throws ApplicationException {

        // analysisToolNames is filled by generateToolPanel before its tool buttons can call here.
        // A name not found is an error.
        int index = Arrays.binarySearch(analysisToolNames, toolName);
        bug.logMessage(this, "index = " + index);
        if (index < 0) {
            throw new ApplicationException("Error 175: Could not find the specified analysis tool in our list: "
                    + toolName);
        }

        boolean alreadyHaveTool = false;

        if (isAnalysisToolSelected()) {
            bug.logMessage(this, "Clearing currently selected tool.");
            clearAnalysisTool(false);
            alreadyHaveTool = true;
        }

        // Clear the selection
        clearOperatorSelection(false);

        // The tool is attached to the image as its tool treatment, outside the stacks, then put in
        // edit mode and rendered.
        currentlySelectedAnalysisTool = treatmentService.getAnalysisTool(toolName);

        // Now set so that it will be applied to the image
        currentImage.setToolTreatment(currentlySelectedAnalysisTool, false);

        // Now activate the edit mode
        currentlySelectedAnalysisTool.setEditMode(true);

        // Build the node
        currentlySelectedAnalysisTool.getRenderedNode();

        bug.logMessage(this, "SelectAnalysisTool calling updateImage...");
        updateImage(false, false, true);

        // Add the GUI for the tool
        GuiParameterSet paramSet = currentlySelectedAnalysisTool.getGuiParameterSet();

        // Add any associated panel
        JPanel auxPanel = currentlySelectedAnalysisTool.getAuxiliaryPanel();

        // Set up the dialog and populate it with our components
        AnalysisToolPanel toolPanel = new AnalysisToolPanel();
        toolPanel.guiParamPanel.add(paramSet.getJPanel(), BorderLayout.CENTER);

        if (auxPanel != null) {
            toolPanel.auxDisplayPanel.add(auxPanel, BorderLayout.CENTER);
        }

        // Display the window using the current panel
        analysisWindow = new JDialog(Application.getJFrame());
        analysisWindow.setTitle(currentlySelectedAnalysisTool.getLocalizedLabel());

        // Closing or iconifying the window deselects the tool.
        analysisWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        analysisWindow.setContentPane(toolPanel);
        analysisWindow.setAlwaysOnTop(true);
        analysisWindow.addWindowListener(new WindowListener() {
            // Empty methods
            public void windowActivated(WindowEvent we) {
            }

            public void windowClosed(WindowEvent we) {
            }

            public void windowDeactivated(WindowEvent we) {
            }

            public void windowDeiconified(WindowEvent we) {
            }

            public void windowOpened(WindowEvent we) {
            }

            public void windowClosing(WindowEvent we) {
                try {
                    clearAnalysisTool();
                } catch (ApplicationException e) {
                    Application.getInstance().requestApplicationShutdown(e);
                }
            }// end method

            public void windowIconified(WindowEvent we) {
                // Iconifying also deselects the tool.
                try {
                    clearAnalysisTool();
                } catch (ApplicationException e) {
                    Application.getInstance().requestApplicationShutdown(e);
                }
            }// end method
        });// end class

        // Setup the add button
        toolPanel.addToStackButton.setText(myBundle.getString("image.stack.add.enhancement"));
        toolPanel.addToStackButton.setToolTipText(myBundle.getString("tooltip.add.enhancement.to.stack.massage"));
        toolPanel.addToStackButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    Treatment theTreatment = currentlySelectedAnalysisTool;
                    clearAnalysisTool();
                    assert (currentImage.getTreatmentStack() != null);

                    // Add to the very end
                    int insertIndex = currentImage.getTreatmentStack().size();
                    insertOperator(theTreatment, currentImage.getTreatmentStack(), insertIndex);
                    theTreatment.getRenderedNode();
                    selectOperatorWithInvoker(theTreatment);
                } catch (ApplicationException e1) {
                    Application.getInstance().requestApplicationShutdown(e1);
                }
            }// end method
        });// end class

        // The add button and its label are hidden
        toolPanel.addToStackButton.setVisible(false);
        toolPanel.toolLabel.setVisible(false);
        toolPanel.spacer.setVisible(false);

        analysisWindow.pack();

        // Position at bottom-right
        double h = Application.getJFrame().getLocationOnScreen().getY() + Application.getJFrame().getHeight()
                - analysisWindow.getHeight();
        // Bottom-right of the main frame: a 1600x900 frame at (0, 0) and a 300x200 window give
        // (1300, 700), moved 60 pixels left when a tool was already active.
        double w = Application.getJFrame().getLocationOnScreen().getX() + Application.getJFrame().getWidth()
                - analysisWindow.getWidth();

        // If the operator panel is shown, then offset the window horizontally
        if (isOperatorSelected()) {
            w -= WINDOW_CASCADE_AMOUNT;
        }

        // If an analysis tool was already shown, then offset the window even more horizontally
        if (alreadyHaveTool) {
            w -= WINDOW_CASCADE_AMOUNT;
        }

        analysisWindow.setLocation((int) w, (int) h);
        analysisWindow.setVisible(true);

        // Recorded after the window is shown; markers are then built for the tool.
        currentlySelectedAnalysisToolIndex = index;

        eventAnalysisToolChange();
    }// end method

    /** Unselect the analysis tool, possibly triggering an image refresh. */
    private void clearAnalysisTool(boolean updateImage) throws ApplicationException {
        // Only acts when a tool is selected: closes its window, ends edit mode, detaches it,
        // optionally redisplays, and clears markers.
        if (isAnalysisToolSelected()) {
            analysisWindow.dispose();
            analysisWindow = null;

            currentlySelectedAnalysisTool.setEditMode(false);
            // Detach
            currentImage.setToolTreatment(null, false);

            if (updateImage) {
                bug.logMessage(this, "ClearAnalysisTool calling updateImage...");
                updateImage(false, false, true);
            }

            // No selection
            currentlySelectedAnalysisToolIndex = -1;
            currentlySelectedAnalysisTool = null;
            clearMarkersAndRegion();

            eventAnalysisToolChange();
        }
    }

    /** Unselect the analysis tool, triggering an image refresh. */
    private void clearAnalysisTool() throws ApplicationException {
        clearAnalysisTool(true);
    }
	
	private void buildAnalysisToolbar() throws ApplicationException {
		ourPanel.analysisToolsPanel.removeAll();
		analysisToolNames = treatmentService.getRegisteredAnalysisToolNames();
		for (final String toolName : analysisToolNames) {
			Treatment analysisTool = treatmentService.getAnalysisTool(toolName);
			final String toolLabel = analysisTool.getLocalizedLabel();
			String localizedTooltip = analysisTool.getLocalizedTooltip();
			final JToggleButton toolButton = new JToggleButton();
			toolButton.setText(toolLabel);
			toolButton.setToolTipText(toolLabel + " - " + localizedTooltip);
			toolButton.setFocusable(false);
			toolButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					try {
						if (toolButton.isSelected()) {
							bug.logMessage(this, toolLabel + " turned on.");
							if (!currentlyViewingInitialImage) {
								selectAnalysisTool(toolName);
							}
						} else {
							bug.logMessage(this, toolLabel + " turned off.");
							clearAnalysisTool();
						}
					} catch (ApplicationException ae2) {
						Application.getInstance().requestApplicationShutdown(ae2);
					}
				}
			});
			toolButton.setPreferredSize(new Dimension(ANALYSIS_BUTTON_SIZE,ANALYSIS_BUTTON_SIZE));
			toolButton.setMinimumSize(new Dimension(ANALYSIS_BUTTON_SIZE,ANALYSIS_BUTTON_SIZE));
			toolButton.setMaximumSize(new Dimension(ANALYSIS_BUTTON_SIZE,ANALYSIS_BUTTON_SIZE));
			toolButton.setMargin(new Insets(1,1,1,1));
			String iconName = analysisTool.getIconName();
			Icon icon = iconService.getIcon(iconName);
			if (icon != null) {
				iconHelperService.updateButton(toolButton, icon);
				toolButton.setText(null);
			}
			ourPanel.analysisToolsPanel.add(toolButton);
		}
	}
	
	private boolean isAnalysisToolSelected() {
		return (currentlySelectedAnalysisTool != null);
	}
	
	private void eventAnalysisToolChange() throws ApplicationException {
		// Markers follow the new tool state and the magnifier closes; nothing happens on the
		// placeholder.
		if (!currentlyViewingInitialImage) {
			buildMarkersAndRegion();
			if (isMagnifierActive()) clearMagnifier();
		}
	}
	
	private void buildQuickTreatmentToolbar() throws ApplicationException {
		ourPanel.quickTreatmentPanel.removeAll();
		quickTreatmentNames = treatmentService.getRegisteredQuickTreatmentNames();
		for (final String operatorName : quickTreatmentNames) {
			Treatment quickTreatment = treatmentService.getQuickTreatment(operatorName);
			String localizedLabel = quickTreatment.getLocalizedLabel();
			String localizedTooltip = quickTreatment.getLocalizedTooltip();
			JButton button = new JButton();
			button.setText(localizedLabel);
			button.setToolTipText(localizedLabel + " - " + localizedTooltip);
			button.setFocusable(false);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if (!currentlyViewingInitialImage) {
						try {
							clearOperatorSelection(false);
							if (currentOperatorSystem != OperatorSystem.PRE_NORMAL_STACK) {
								ourPanel.stackSelectorTabbedPane.setSelectedIndex(0);
							}
							whereToInsertTreatment = currentImage.getTreatmentStack().size();
							Treatment treatment = treatmentService.getTreatment(operatorName);
							insertOperator(treatment, currentImage.getTreatmentStack(), whereToInsertTreatment);
							treatment.getRenderedNode();
							selectOperatorWithInvoker(treatment);
						} catch (ApplicationException ae2) {
							Application.getInstance().requestApplicationShutdown(ae2);
						}
					}
				}
			});
			button.setPreferredSize(new Dimension(64,64));
			button.setMinimumSize(new Dimension(64,64));
			button.setMaximumSize(new Dimension(64,64));
			button.setMargin(new Insets(1,1,1,1));
			String iconName = quickTreatment.getIconName();
			Icon icon = iconService.getIcon(iconName);
			if (icon != null) {
				iconHelperService.updateButton(button, icon);
				button.setText(null);
			}
			ourPanel.quickTreatmentPanel.add(button);
		}
	}
    
	@Override
	public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {
		// Builds one preference page. Every edit runs as a command on the preference invoker;
		// values wait in temporary fields, or in the live fields for the two check boxes, until
		// commitPreferenceDialog stores them.
		GuiParameterService module = (GuiParameterService)Application.getUtilities().getModuleManager().getModule("parameters");

		PreferenceSet set = prefService.createPreferenceSet();
		set.setIcon(iconService.getIcon("preference"));
		set.setIconLabel(myBundle.getString("image.preference.icon.label"));
		set.setWeight(1);
		set.setName("view");
		set.setToolTipText(myBundle.getString("tooltip.image.preference"));
		set.setTitle(myBundle.getString("image.preference.title"));

		mmPerPixelScreenGUI = (GuiParameterNumber)module.GUIParameterFactory("GuiParameterNumber", myBundle.getString("image.preference.pixel.title"), myBundle.getString("tooltip.image.preference.pixel"), 10, true);
		mmPerPixelScreenGUI.setInitialValue(mmPerPixelScreen);
		mmPerPixelScreenTemp = mmPerPixelScreen;
		mmPerPixelScreenGUI.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			public void dataChanged(final GuiParameterData data, boolean transient_) throws ApplicationException {
				prefService.getInvoker().invoke(new Command() {
					double old;
					public String getName() { return myBundle.getString("preference.mmPerPixelScreen.parameter.command"); }
					public boolean canUndo() { return true; }
					public boolean canRedo() { return true; }
					public void execute() throws ApplicationException {
						// execute and undo swap the staged and previous values, so redo is the
						// same swap: going from 0.3 to 0.25, undo restores 0.3 and redo gives 0.25
						// again.
						old = mmPerPixelScreenTemp;
						mmPerPixelScreenTemp = ((GuiParameterNumber)data).getValue().doubleValue();
					}
					public void undo() throws ApplicationException {
						double tmp = old;
						old = mmPerPixelScreenTemp;
						mmPerPixelScreenTemp = tmp;
						((GuiParameterNumber)data).setValue(mmPerPixelScreenTemp, false, false);
					}
					public void redo() throws ApplicationException { undo(); }
				});
			}
		});
		set.add(mmPerPixelScreenGUI);

		autoOverlay = (GuiParameterBoolean)module.GUIParameterFactory("GuiParameterBoolean", 
                                                                              myBundle.getString("Automatically.Overlay.Demographic.Data"),
                                                                              myBundle.getString("Automatically.Overlay.Demographic.Data.tooltip"),2,true);
        autoOverlay.setInitialValue(automaticOverlays);
        set.add(autoOverlay);
        autoOverlay.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            public void dataChanged(final GuiParameterData data, boolean transient_) throws ApplicationException {
                // Only final changes are recorded.
                if (!transient_) {
                    prefService.getInvoker().invoke(new Command() {
                            boolean oldValue;
                            public String getName() { return "ToDo - add text here"; }
                            public boolean canUndo() { return true; }
                            public boolean canRedo() { return true; }
                            public void execute() throws ApplicationException {
                                oldValue = automaticOverlays;
                                automaticOverlays = autoOverlay.getValue();
                            }
                            public void undo() throws ApplicationException {
                                boolean tmp = oldValue;
                                oldValue = automaticOverlays;
                                automaticOverlays = tmp;
                                autoOverlay.setValue(automaticOverlays,false,false);
                            }
                            public void redo() throws ApplicationException { undo(); }
                        });
                }
            }
        });

        metaDataDropDown = (GuiParameterDropDown)module.GUIParameterFactory("GuiParameterDropDown", 
                                                                            myBundle.getString("automatic.overlays"), 
                                                                            "",3,
                                                                            true);
        String metaDataTemplateNames[] = metaDataTemplateService.getRegisteredMetaDataTemplateNames();
        // Without templates a label replaces the drop-down and metaDataDropDown becomes null,
        // which commit stores as an empty template name.
        if (metaDataTemplateNames.length == 0) {
        	GuiParameterLabel nullLabel = (GuiParameterLabel)module.GUIParameterFactory("GuiParameterLabel", 
        																				myBundle.getString("no.demographic.sets.defined"), 
        																				"", 1, true);
        	nullLabel.setText("");
        	metaDataDropDown = null;
        	set.add(nullLabel);
        } else {
	        String firstTemplateName = null;
	        for (String templateName : metaDataTemplateNames) {
	        	MetaDataTemplate template = metaDataTemplateService.getMetaDataTemplate(templateName);
	        	if (firstTemplateName == null) {
	        		firstTemplateName = templateName;
	        	}
	        	metaDataDropDown.add(templateName, template.getLocalizedLabel());
	        }
	        // A null template preselects "General Info".
	        if (overlayTemplate == null) {
	        	metaDataDropDown.setInitialValue("General Info");
	        } else {
	        	metaDataDropDown.setInitialValue(overlayTemplate);
	        }
	        set.add(metaDataDropDown);
        }
		
        scrollPanesNeededTemp = SCROLL_PANES_NEEDED;
		scrollPanesRadio = (GuiParameterRadio)module.GUIParameterFactory("GuiParameterRadio", myBundle.getString("number.scroll.panes"), myBundle.getString("number.scroll.panes.tooltip"), 1, true);
		scrollPanesRadio.add("grid1", "1 XRAY                                         ");
		scrollPanesRadio.add("grid2", "2 XRAYS                                        ");
		scrollPanesRadio.add("grid4", "4 XRAYS                                        ");
		// Unexpected stored counts preselect two panes.
		switch (SCROLL_PANES_NEEDED) {
			case 1:
				scrollPanesRadio.setInitialValue("grid1");
				break;
			case 2:
				scrollPanesRadio.setInitialValue("grid2");
				break;
			case 4:
				scrollPanesRadio.setInitialValue("grid4");
				break;
			default:
				scrollPanesRadio.setInitialValue("grid2");
				break;
		}
		scrollPanesRadio.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			public void dataChanged(GuiParameterData data, boolean transient_) throws ApplicationException {
				// Values are "grid1", "grid2" and "grid4"; substring(4) leaves the count, so
				// "grid4" gives 4.
				int newScrollPanesNeeded = Integer.parseInt(scrollPanesRadio.getValue().substring(4));
				if (scrollPanesNeededTemp != newScrollPanesNeeded) {
					scrollPanesNeededTemp = newScrollPanesNeeded;
					if (scrollPanesNeededTemp != SCROLL_PANES_NEEDED) { // value is different...
						int option = JOptionPane.showConfirmDialog(prefService.getJFrame(), myBundle.getString("preference.gridCount.changed.message"), myBundle.getString("preference.gridCount.changed.title"), JOptionPane.OK_CANCEL_OPTION);
						// Declining the confirmation puts the staged count and the radio back to
						// the current count.
						if (option != JOptionPane.OK_OPTION) { // if user didn't accept the change...
							scrollPanesNeededTemp = SCROLL_PANES_NEEDED;
							switch (SCROLL_PANES_NEEDED) {
								case 1:
									scrollPanesRadio.setValue("grid1", false, true);
									break;
								case 2:
									scrollPanesRadio.setValue("grid2", false, true);
									break;
								case 4:
									scrollPanesRadio.setValue("grid4", false, true);
									break;
								default:
									scrollPanesRadio.setValue("grid2", false, true);
									break;
							}
						}
					}
				}
			}
		});
		set.add(scrollPanesRadio);

		showStack = (GuiParameterBoolean)module.GUIParameterFactory("GuiParameterBoolean", 
																myBundle.getString("tooltip.stackhideshowbutton"), 
																"",5,true);
        showStack.setInitialValue(defaultStackVisibility);
        set.add(showStack);
        showStack.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            public void dataChanged(final GuiParameterData data, boolean transient_) throws ApplicationException {
                if (!transient_) {
                    prefService.getInvoker().invoke(new Command() {
                            boolean oldValue;
                            public String getName() { return "ToDo - add text here"; }
                            public boolean canUndo() { return true; }
                            public boolean canRedo() { return true; }
                            public void execute() throws ApplicationException {
                                oldValue = defaultStackVisibility;
                                defaultStackVisibility = showStack.getValue();
                            }
                            public void undo() throws ApplicationException {
                                boolean tmp = oldValue;
                                oldValue = defaultStackVisibility;
                                defaultStackVisibility = tmp;
                                showStack.setValue(defaultStackVisibility,false,false);
                            }
                            public void redo() throws ApplicationException { undo(); }
                        });
                }
            }
        });		

		
		return Arrays.asList(new PreferenceSet[] { set });
	}

	@Override
	public void commitPreferenceDialog() throws ApplicationException {
        bug.logMessage(this,"commitPreferenceDialog() called");
        // A changed pane count is applied and stored, then the application shuts down without
        // asking, since the panes exist only for the old count.
        boolean restartNeeded = false;
		if (scrollPanesNeededTemp != SCROLL_PANES_NEEDED) {
			restartNeeded = true;
			SCROLL_PANES_NEEDED = scrollPanesNeededTemp;
		}
		if (mmPerPixelScreen != mmPerPixelScreenTemp) {
			mmPerPixelScreen = mmPerPixelScreenTemp;
		}
        
        // A missing drop-down stores an empty template name, which getProperties reads back as
        // "General Info".
        if (metaDataDropDown != null) {
        	this.overlayTemplate = metaDataDropDown.getValue();
        } else {
        	this.overlayTemplate = null;
        }
        bug.logMessage(this,"mmPerPixelScreen changed = " + mmPerPixelScreen);
        propService.setProperty(this, "mmPerPixelScreen", "" + mmPerPixelScreen);
		try {
			propService.setClusterProperty(AUTO_OVERLAYS, automaticOverlays ? "true" : "false");
			propService.setProperty(this, SCROLL_PANE_KEY, "" + SCROLL_PANES_NEEDED);
			if (overlayTemplate == null) {
				propService.setClusterProperty(OVERLAY_TEMPLATE, "");
			} else {
				propService.setClusterProperty(OVERLAY_TEMPLATE, overlayTemplate);
			}
		} catch (OrmException ee) {
			ormService.handleOrmException(ee);
		}
        propService.setProperty(this, "showStack", defaultStackVisibility ? "true" : "false");

		if (restartNeeded) {
			Application.getInstance().requestApplicationShutdownNoUserDialog();
		}
	}

	@Override
	public void closePreferenceDialog() throws ApplicationException {
        // Only drops the mm-per-pixel control.
        mmPerPixelScreenGUI = null;
	}

	

	/* Beginning of MediaSink implementation */

	
	private void saveViewportToFile() {
		if (currentImage == null) {
			return;
		}
		// Saves exactly what is visible, cut to the image: a 1000-pixel-wide image at zoom 0.5 is
		// 500 wide on screen, so with view x 0 and an 800-pixel viewport the saved width is 500.
		JViewport viewport = selectedScrollPane.getViewport();
		int width = viewport.getWidth();
		int height = viewport.getHeight();
		Point viewPosition = selectedScrollPane.getViewport().getViewPosition();
        int imageWidthOnScreen = Math.round((originalImageWidth * currentZoomLevel.zoomValue.floatValue()) - viewPosition.x);
        int imageHeightOnScreen = Math.round((originalImageHeight * currentZoomLevel.zoomValue.floatValue()) - viewPosition.y);

        if (imageWidthOnScreen < width) width = imageWidthOnScreen;
        if (imageHeightOnScreen < height) height = imageHeightOnScreen;
		
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();
		g2.fillRect(0,0,width,height);
		// Painting the viewport into the buffer captures the displayed pixels, including overlays,
		// not the full-resolution image.
		viewport.paint(g2); // this is where the image gets inserted...
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(false);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(new FileNameExtensionFilter("JPEG Image File","jpg"));
		if (lastSaveDir != null) chooser.setCurrentDirectory(lastSaveDir);
		int option = chooser.showSaveDialog(selectedScrollPane);
		if (option == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			// The check ignores case, so "scan.JPG" is kept as is.
			if (!selectedFile.getPath().toLowerCase().endsWith(".jpg")) {
				selectedFile = new File(selectedFile.getPath() + ".jpg"); // file had no extension...so add it...
			}
			lastSaveDir = chooser.getCurrentDirectory();
			try {
				ImageIO.write(image, "jpg", selectedFile);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(selectedScrollPane, myBundle.getString("unable.to.save.image.text") + e.getMessage(),
						myBundle.getString("unable.to.save.image.title"), JOptionPane.ERROR_MESSAGE);
			}
			
		}
	}

	@Override
	public String getLocalizedSinkLabel(MediaSink sink) {
		return myBundle.getString("View.Edit.sink.label");
	}
	
	@Override
	public boolean sinkSupportsMultipleImages(MediaSink sink) {
		// Accepts one image per transfer.
		return false;
	}

    // Selection dialog entry: the registered name, shown by its localized label
    private class DropDownItem {
        public String name;
        public String label;

        public DropDownItem(String name, String label) {
            this.name = name;
            this.label = label;
        }

        /**
         * The selection dialogs show the label through toString, while name is used for lookups.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    public void transferringImagesToSink(MediaSink sink, Object source, List<MediaSourceWrapper> mediaItems) throws ApplicationException {
        // Globalize the source wrappers into this modules method variables...
        if (ourPanel == null) {
            // The panel is built on demand, since transfers can arrive before the tab was ever
            // shown.
            this.getJPanel();
        }

        transferredImages.clear();
        transferredImages.addAll(mediaItems);

        if (source != null) {
            imageSource = source.toString();
        }

        // Every pane is reset to the placeholder; the items themselves are placed by
        // postTransferToSinkProcessing.
        ImageWrapper blankMedia = this.createInitialMediaItem(10, 10, imageBackgroundColor);
        blankMedia.setSeriesId(null);
        blankMedia.setBlankImage(true);
        this.setNewImage(blankMedia);
        this.currentImage.setDirtyFlag(false);
        this.currentlyViewingInitialImage = true;
        this.currentDiagnosisMedia.getStudyMedia().clear();
        // A source text containing "layout" and "Film" shows the patient's study media; other
        // layout sources show the transferred items with the history colour; any other source
        // shows the study media.
        String source_clicked = doubleClickService.getSourceClicked();
        if (source_clicked != null && source_clicked.contains("layout")) {
            if (source_clicked.contains("Film")) {
                ourFilmStrip.setHistoryBKColor(false);
                this.currentDiagnosisMedia.getStudyMedia().addAll(patientService.getStudyMedia());
            } else {
                ourFilmStrip.setHistoryBKColor(true);
                this.currentDiagnosisMedia.getStudyMedia().addAll(transferredImages);
            }
        } else {
            ourFilmStrip.setHistoryBKColor(false);
            this.currentDiagnosisMedia.getStudyMedia().addAll(patientService.getStudyMedia());
        }
        if (ourFilmStrip != null) {
            ourFilmStrip.updateFilmStrip();
        }
        // The loop visits each pane to blank it, then the previously selected pane is restored.
        int index = this.currentImageIndex;
        for (int x = 0; x < this.currentImageList.size(); x++) {
            this.currentImageList.set(x, blankMedia);
            this.currentImageIndex = x;
            this.panelWrappedImageIndex = this.currentImageIndex;
            this.panelWrappedImage = this.panelWrappedImageList.get(this.panelWrappedImageIndex);
            this.setNewImage(blankMedia);
            this.updateZoomLevel(true);
        }

        this.setCurrentPanel(index);
        this.updateZoomLevel(true);
    }

    @Override
    public void postTransferToSinkProcessing(MediaSink sink, Object source) throws ApplicationException {
        int t = 0;

        int listsize = this.currentImageList.size();

        // With several panes, items go to panes 0, 1 and onward in order until the panes run out:
        // four panes and six items fill all four and ignore two, while two items leave panes 2 and
        // 3 blank. Selection, redisplay and fit follow on the event queue.
        if (SCROLL_PANES_NEEDED > 1) {
            int xt = 0;
            for (MediaSourceWrapper mediaSourceWrapper : transferredImages) {

                guiService.setGuiWaitProgress(t, transferredImages.size());
                MediaItem mediaItem = mediaSourceWrapper.getMedia();
                currentImageList.set(xt, (ImageWrapper) mediaItem);
                this.setImageInView((ImageWrapper) mediaItem, this.panelWrappedImageList.get(xt));
                xt++;
                t++;
                if (t > listsize - 1) {
                    break;
                }

            }
            guiService.setGuiWaitProgress(t, transferredImages.size());
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    try {
                        setCurrentPanel(0);
                        updateImage(false, false, true);
                        updateZoomLevel(true);
                        guiService.setGuiWait(false);
                    } catch (ApplicationException ex) {
                        Application.getInstance().requestApplicationShutdown(ex);
                    }

                }
            });
        } else {
            // A single pane shows the first item only; an empty list makes get(0) throw.
            MediaSourceWrapper mediaSourceWrapper = transferredImages.get(0);
            MediaItem mediaItem = mediaSourceWrapper.getMedia();
            this.setNewImage((ImageWrapper) mediaItem);
        }
    }

    @Override
    public List<Object> getSelectorList() throws ApplicationException {
        return null;
    }

    @Override
    public String getLocalizedSourceLabel(MediaSource source) {
        return myBundle.getString("view.edit.source.label");
    }

    @Override
    public int getSourceImageCount(MediaSource source) {
        // The placeholder counts as no image.
        if (this.currentImage == null || this.currentlyViewingInitialImage) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public List<MediaSourceWrapper> getSourceImageList(MediaSource source) {
        List<MediaSourceWrapper> images = new ArrayList<MediaSourceWrapper>();

        if (this.currentImage != null && !this.currentlyViewingInitialImage) {
            String localizedLabel = myBundle.getString("current.image.viewer.text");
            images.add(new MediaSourceWrapper(this.currentImage, localizedLabel));
        }
        return images;
    }

    @Override
    public void transferringImageFromSource(MediaSource source, MediaSourceWrapper wrapper) throws ApplicationException {
        // Do nothing...
    }

    private void applyMetaTreatment() throws ApplicationException {
        String[] keys = this.metaTreatmentService.getRegisteredMetaTreatmentNames();
        // With no grouped enhancements the user is told and nothing else happens.
        if (keys.length == 0) {
            JOptionPane.showMessageDialog(this.ourPanel, this.myBundle.getString("no.grouped.enhancements.defined.text"));
            return;
        }

        // Keys contain the three rotations that we don't want to allow for meta treatment
        DropDownItem[] selectItems = new DropDownItem[keys.length - 3];
        // The array has three fewer slots than keys, matching the three rotation names left out
        // below.
        int i = 0;
        DropDownItem previousSelectedItem = null;
        for (String key : keys) {
            if (!key.equalsIgnoreCase("Rotate Left") && !key.equalsIgnoreCase("Rotate Right") && !key.equalsIgnoreCase("Rotate 180")) {
                MetaTreatment metaTreatment = this.metaTreatmentService.getMetaTreatment(key);
                selectItems[i] = new DropDownItem(key, metaTreatment.getLocalizedLabel());
                if (lastMetaTreatmentUsed != null) {
                    if (lastMetaTreatmentUsed.equals(key)) {
                        previousSelectedItem = selectItems[i];
                    }
                }
                i++;
            }
        }
        // The last used group is preselected, otherwise the first.
        if (previousSelectedItem == null) {
            previousSelectedItem = selectItems[0];
        }
        // Cancelling returns null.
        DropDownItem selectedItem
                = (DropDownItem) JOptionPane.showInputDialog(
                        this.ourPanel.metaButton, this.myBundle.getString("Select.grouped.enhancement.to.append.text"),
                        this.myBundle.getString("Select.grouped.enhancement.to.append.title"),
                        JOptionPane.PLAIN_MESSAGE, null, selectItems,
                        previousSelectedItem);

        if (selectedItem == null) {
            return;
        }

        this.bug.logMessage(this, "Looking up meta: " + selectedItem.name);

        TreatmentStack ots = this.metaTreatmentService.getMetaTreatment(selectedItem.name).getTreatmentStack();
        // Each operator is appended through its own insert command, so undo removes them one at a
        // time.
        for (i = 0; i < ots.size(); i++) {
            Operator oper = ots.getOperator(i);
            this.bug.logMessage(this, "Operator " + i + ": " + oper.getLocalizedLabel());

            int pos = this.currentImage.getTreatmentStack().size();
            this.bug.logMessage(this, "Inserting at position: " + pos);
            this.insertOperator(oper, this.currentImage.getTreatmentStack(), pos);
            oper.getRenderedNode();
        }
        this.bug.logMessage(this, "ApplyMetaTreatment calling updateImage...");
        this.updateImage(false, false, true);
        // The choice is stored as a property for the next dialog.
        lastMetaTreatmentUsed = selectedItem.name;
        propService.setProperty(this, LAST_META_TREATMENT_KEY, lastMetaTreatmentUsed);
    }

    private void applyMetaDataTemplate() throws ApplicationException {
        String[] keys = this.metaDataTemplateService.getRegisteredMetaDataTemplateNames();
        if (keys.length == 0) {
            JOptionPane.showMessageDialog(this.ourPanel, this.myBundle.getString("no.demographic.sets.defined"));
            return;
        }

        // Same dialog for demographic templates; all templates are offered.
        DropDownItem[] selectItems = new DropDownItem[keys.length];
        int i = 0;
        DropDownItem previousSelectedItem = null;
        for (String key : keys) {
            MetaDataTemplate metaDataTemplate = this.metaDataTemplateService.getMetaDataTemplate(key);
            selectItems[i] = new DropDownItem(key, metaDataTemplate.getLocalizedLabel());
            if (lastMetaDataTemplateUsed != null) {
                if (lastMetaDataTemplateUsed.equals(key)) {
                    previousSelectedItem = selectItems[i];
                }
            }
            i++;
        }
        if (previousSelectedItem == null) {
            previousSelectedItem = selectItems[0];
        }
        DropDownItem selectedItem
                = (DropDownItem) JOptionPane.showInputDialog(
                        this.ourPanel.metaDataButton, this.myBundle.getString("Select.demographic.data.to.append.text"),
                        this.myBundle.getString("Select.demographic.data.to.append.title"),
                        JOptionPane.PLAIN_MESSAGE, null, selectItems,
                        previousSelectedItem);

        if (selectedItem == null) {
            return;
        }

        MetaDataStack mdts = this.metaDataTemplateService.getMetaDataTemplate(selectedItem.name).getMetaDataStack();
        // Each annotation is bound to the current image and appended through its own command.
        for (i = 0; i < mdts.size(); i++) {
            MetaDataAnnotation opToCopy = (MetaDataAnnotation) mdts.getOperator(i);

            opToCopy.setMediaItem(this.currentImage);
            int pos = this.currentImage.getMetaDataStack().size();
            this.insertOperator(opToCopy, this.currentImage.getMetaDataStack(), pos);
            opToCopy.getRenderedNode();
        }
        this.bug.logMessage(this, "ApplyMetaDataTreatment calling updateImage...");
        this.updateImage(false, false, true);
        lastMetaDataTemplateUsed = selectedItem.name;
        propService.setProperty(this, LAST_META_DATA_KEY, lastMetaDataTemplateUsed);
    }
    
    private void testAndPromptForSave(boolean forcePrompt) throws ApplicationException {
        // Without a panel or image nothing happens.
        if (this.ourPanel == null) {
            return;
        }

        if (this.currentImage == null) {
            return;
        }

        // Tools, selection and bc mode are always ended, even when there is nothing to save.
        if (this.isAnalysisToolSelected()) {
            this.clearAnalysisTool();
        }

        if (this.isOperatorSelected()) {
            this.clearOperatorSelection();
        }

        if (this.bcMode) {
            this.ourPanel.bcToggleButton.doClick();
        }

        bug.logMessage(this, "currentImage.isDirty = " + this.currentImage.isDirty());
        // Unmodified images are only saved on an explicit request.
        if (!forcePrompt && !this.currentImage.isDirty()) {
            return;
        }

        // A stored image is updated in place; otherwise the user picks a study for a new series.
        if (this.seriesDAO.isMediaItemUpdatable(this.currentImage)) {
            String title = null;
            String message = null;
            if (!forcePrompt) {
                message = myBundle.getString("image.unsaved.changes.text");
                if (JOptionPane.showConfirmDialog(ourPanel, "<html>" + message + "<br/>" + myBundle.getString("image.save.options.text") +"</html>", 
                               myBundle.getString("image.save.question.text"),
                               JOptionPane.YES_NO_OPTION,
                               JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                    // Declining discards the edits by restoring the stored version. currentImage
                    // is nulled first so setNewImage does not see the same object and return
                    // early, and its own save check returns at once.
                    try {
                        ImageWrapper iw = this.currentImage;
                        this.currentImage = null;
                        // Restore to previous state...
                        this.seriesDAO.restoreMediaItem(iw, false);
                        this.setNewImage(iw);
                        Thumbnail tn = this.currentImage.getThumbnail();
                        tn.forceDirtyFlag(true);
                        tn.getThumbnailIcon(THUMBNAIL_SIZE);
                    } catch (OrmException ex) {
                        Logger.getLogger(ImageViewEditModule.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(ImageViewEditModule.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    return;
                }
            }

            // Update...
            try {
                // The thumbnail is regenerated before the item is stored, and study listeners are
                // told afterwards.
                Thumbnail tn = this.currentImage.getThumbnail();
                tn.forceDirtyFlag(true);
                tn.getThumbnailIcon(THUMBNAIL_SIZE);
                this.seriesDAO.updateMediaItem(this.currentImage, forcePrompt, true);
                this.updateStatusPanelMessage(myBundle.getString("image.saved.text"));
                patientService.fireStudyUpdate();
            } catch (OrmException ex) {
                this.ormService.handleOrmException(ex);
            } catch (IOException ex) {
                this.ormService.handleOrmException(ex);
            }

        } else {
            // A never-saved image needs a current patient; without one the user is only warned.
            StudyEntity currentStudy = this.patientService.getCurrentStudy();
            PatientEntity currentPatient = this.patientService.getCurrentPatient();
            if (currentPatient != null) {
                String title = null;
                String message = null;
                if (forcePrompt) {
                    message = myBundle.getString("image.save.changes.text");
                } else {
                    message = myBundle.getString("image.unsaved.changes.text");
                }

                final SelectStudyPanel ssp = new SelectStudyPanel();
                ssp.messageLabel.setText("<html>" + message + "<br/><br/>" + myBundle.getString("image.study.options.text1")
                        + "<br/>" + myBundle.getString("image.study.options.text2") + "<br/>"
                        + myBundle.getString("image.study.options.text3") + "</html>");
                List<StudyListDTO> studyList = null;
                try {
                    studyList = this.studyDAO.retrieveStudiesForPatient(currentPatient.getId());
                } catch (OrmException ex) {
                    this.ormService.handleOrmException(ex);
                    return;
                }
                // The active study is preselected; without one the first study is, and with no
                // studies the study list is hidden and "append" disabled.
                ssp.studyComboBox.removeAllItems();
                for (StudyListDTO study : studyList) {
                    ssp.studyComboBox.addItem(study);
                    if (currentStudy != null) {
                        if (study.getId().equals(currentStudy.getId())) {
                            ssp.studyComboBox.setSelectedItem(study);
                        }
                    }
                }
                if (currentStudy == null) {
                    if (studyList.size() > 0) {
                        ssp.studyComboBox.setSelectedItem(studyList.get(0));
                    } else {
                        ssp.studyComboBox.setEnabled(false);
                        ssp.studyComboBox.setVisible(false);
                    }
                }

                final JButton newRadio = new JButton(myBundle.getString("image.study.options.new.button.label"));
                final JButton appendRadio = new JButton(myBundle.getString("image.study.options.append.button.label"));
                if (studyList.size() == 0) {
                    appendRadio.setEnabled(false);
                }
                final JButton cancelRadio = new JButton(myBundle.getString("image.study.options.cancel.button.label"));
                Object[] options = {newRadio, appendRadio, cancelRadio};
                final JOptionPane pane = new JOptionPane(ssp,
                        JOptionPane.PLAIN_MESSAGE,
                        JOptionPane.DEFAULT_OPTION,
                        null,
                        options,
                        options[0]);
                // Each button sets the option pane's value, which closes the dialog with that
                // button as the result.
                newRadio.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        pane.setValue(newRadio);
                    }
                });
                appendRadio.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        pane.setValue(appendRadio);
                    }
                });
                cancelRadio.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        pane.setValue(cancelRadio);
                    }
                });
                // This local dialog hides the tool dialog field of the same name.
                JDialog dialog = pane.createDialog(this.ourPanel, myBundle.getString("image.study.options.title"));
                dialog.setVisible(true);
                Object selectedValue = pane.getValue();
                if (selectedValue == cancelRadio) {
                    return;
                }
                // "New" creates a study at the default facility and a series in it, stores the
                // image, and shows it alone in the filmstrip as "Image 1".
                if (selectedValue == newRadio) {
                    try {
                        // Create the study...
                        Long facilityId = this.facilityService.getDefaultFacility().getId();
                        StudyEntity studyEntity = this.studyDAO.createStudy(currentPatient.getId(), facilityId);
                        // Create the series...
                        SingleImageSeriesEntity sise = this.seriesDAO.createSingleImageSeries(studyEntity.getId());
                        this.currentImage.getThumbnail().getThumbnailIcon(THUMBNAIL_SIZE);
                        this.seriesDAO.encodeMediaItem(sise, this.currentImage);
                        this.seriesDAO.updateSeries(sise);
                        this.currentImage.setDirtyFlag(false);
                        this.updateStatusPanelMessage(myBundle.getString("image.study.options.status.message"));
                        this.currentDiagnosisMedia.getStudyMedia().clear();
                        String itl = "Image 1";
                        MediaSourceWrapper msw = new MediaSourceWrapper();
                        msw.setMedia(this.currentImage);
                        msw.setLocalizedLabel(itl);
                        this.currentDiagnosisMedia.getStudyMedia().add(msw);
                        this.changeFilmstripMediaList();
                    } catch (OrmException ex) {
                        ormService.handleOrmException(ex);
                    } catch (IOException ex) {
                        ormService.handleOrmException(ex);
                    }
                } else if (selectedValue == appendRadio) {
                    // "Append" adds a new series to the chosen study, then reloads the filmstrip
                    // from the double-click list or the transferred items, falling back to the
                    // study's media labelled "Image 1", "Image 2" and so on when those give one
                    // item or none.
                    StudyListDTO selectedItem = (StudyListDTO) ssp.studyComboBox.getSelectedItem();
                    if (selectedItem == null) {
                        throw new ApplicationException("Error 176: selection dialog returned nothing selected.");
                    }

                    try {
                        SingleImageSeriesEntity sise = this.seriesDAO.createSingleImageSeries(selectedItem.getId());
                        this.currentImage.getThumbnail().getThumbnailIcon(THUMBNAIL_SIZE);
                        this.seriesDAO.encodeMediaItem(sise, this.currentImage);
                        this.seriesDAO.updateSeries(sise);
                        this.currentImage.setDirtyFlag(false);
                        List<MediaItem> studiesMedia = null;
                        try {
                            Long seriesEntityId = this.currentImage.getSeriesId();
                            StudyEntity studyEntity = null;
                            if (seriesEntityId != null) {
                                studyEntity = this.seriesDAO.retrieveStudyForSeries(seriesEntityId);
                            }
                            studiesMedia = this.seriesDAO.retrieveMediaItemsFromStudy(studyEntity.getId(), false, false);
                        } catch (IOException ex) {
                            ormService.handleOrmException(ex);
                            return;
                        } catch (OrmException ex) {
                            ormService.handleOrmException(ex);
                            return;
                        } catch (ApplicationException ex) {
                            Application.getInstance().requestApplicationShutdown(ex);
                        }
                        String itl;
                        MediaSourceWrapper msw;
                        this.currentDiagnosisMedia.getStudyMedia().clear();
                        if (this.imageSource.equalsIgnoreCase("doubleclick")) {
                            this.currentDiagnosisMedia.getStudyMedia().addAll(this.doubleClickService.getSelectedList());
                        } else {
                            this.currentDiagnosisMedia.getStudyMedia().addAll(transferredImages);
                        }
                        if (this.currentDiagnosisMedia.getStudyMedia().isEmpty() || this.currentDiagnosisMedia.getStudyMedia().size() <= 1) {
                            this.currentDiagnosisMedia.getStudyMedia().clear();
                            int index = 1;
                            for (MediaItem mi : studiesMedia) {
                                itl = "Image " + index;
                                msw = new MediaSourceWrapper();
                                msw.setMedia(mi);
                                msw.setLocalizedLabel(itl);
                                this.currentDiagnosisMedia.getStudyMedia().add(msw);
                                index++;
                            }
                        }
                        this.changeFilmstripMediaList();
                        this.updateStatusPanelMessage(myBundle.getString("image.study.options.appendt.status.message"));
                    } catch (OrmException ex) {
                        ormService.handleOrmException(ex);
                    } catch (IOException ex) {
                        ormService.handleOrmException(ex);
                    }
                } else {
                    // Shouldn't get here...
                    throw new ApplicationException("Error 177: Invalid selection.");
                }

            } else {
                String title = null;
                String message = null;
                if (forcePrompt) {
                    message = myBundle.getString("image.no.patient.no.save.warning.message");
                } else {
                    message = myBundle.getString("image.no.patient.no.save.warning.message1");
                }
                String message2 = myBundle.getString("image.no.patient.no.save.warning.message2");
                title = myBundle.getString("image.no.patient.no.save.warning.title");
                JOptionPane.showMessageDialog(ourPanel, "<html>" + message + "<br/>" + message2 + "</html>", title, JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    private ImageWrapper createInitialMediaItem(int originalWidth, int originalHeight, Color bkColor) throws ApplicationException {

        // Solid-colour RGB image wrapped as an unmodified media item; callers add the null series
        // and blank flag that mark the placeholder.
        BufferedImage bi = new BufferedImage(originalWidth, originalHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = (Graphics2D) bi.getGraphics();
        g2d.setColor(bkColor);
        g2d.fillRect(0, 0, originalWidth, originalHeight);
        ImageWrapper fiw = new ImageWrapper();
        fiw.setSourceImage(bi);
        fiw.setDirtyFlag(false);
        return fiw;
    }

    private void updateUndoRedoButtons() throws ApplicationException {
        if (ourPanel != null) {
            Invoker invoker = invokerService.getDefaultInvoker();
            // The tooltips name the next command through its getName.
            if (invoker.canUndo()) {
                ourPanel.undoButton.setEnabled(true);
                ourPanel.undoButton.setToolTipText(myBundle.getString("tooltip.undo.enhancement") + invoker.getNameOfNextUndoCommand());
            }
            else {
                ourPanel.undoButton.setEnabled(false);
                ourPanel.undoButton.setToolTipText(myBundle.getString("tooltip.no.undo"));
            }
            if (invoker.canRedo()) {
                ourPanel.redoButton.setEnabled(true);
                ourPanel.redoButton.setToolTipText(myBundle.getString("tooltip.redo.enhancement") + invoker.getNameOfNextRedoCommand());
            }
            else {
                ourPanel.redoButton.setEnabled(false);
                ourPanel.redoButton.setToolTipText(myBundle.getString("tooltip.no.redo"));
            }
        }
    }

    @Override
    public void invokerEvent(List<String> undoList, List<String> redoList) {
        // The lists are ignored and the button state is read from the invoker; the listener is
        // added in aboutToShow and removed in justHidden.
        try {
            updateUndoRedoButtons();
        } catch (ApplicationException e) {
            Application.getInstance().requestApplicationShutdown(e);
        }
    }

    private void verifyStudy(boolean reloadImages) throws ApplicationException, OrmException, IOException {

        PatientEntity patient = patientService.getCurrentPatient();
        StudyEntity study = patientService.getCurrentStudy();

        boolean reloadStudy = false;
        
        if (patient == null){
            changeFilmstripMediaList();
            return;
        }
        if (study == null){
            changeFilmstripMediaList();
        } else {
            if (doubleClickService.isDoubleClicked()){
            } else {
                reloadStudy = true;
                currentStudyId = study.getId();
            }
        }
        
        if (reloadStudy == true){
            bug.logMessage(this,"Reloading an old study: id = " + currentStudyId);
            guiService.setGuiWait(true);
            if (reloadImages == true){
                if(imageSource.equalsIgnoreCase("doubleclick")){
                    currentDiagnosisMedia.getStudyMedia().addAll(doubleClickService.getSelectedList());
                } else {
                    currentDiagnosisMedia.getStudyMedia().addAll(transferredImages);
                }
                if(currentDiagnosisMedia.getStudyMedia().isEmpty() || currentDiagnosisMedia.getStudyMedia().size() <= 1){
                    currentDiagnosisMedia.getStudyMedia().clear();
                    currentDiagnosisMedia.getStudyMedia().addAll(patientService.getStudyMedia());
                }
            }
            changeFilmstripMediaList();
            patientService.setCurrentOwnerPatientStudy(null,null,currentStudyId);
            guiService.setGuiWait(false);
        }
        
    }

    // Shows a blank image when the current image's series no longer belongs to the current study
    private void checkImageState() {
        // One-shot flags from a double click or a push are consumed and nothing else happens.
        // Otherwise an image from a series whose study is not the current study is replaced by the
        // placeholder; images without a series are left alone.
        if (doubleClickService.isDoubleClicked()){
            doubleClickService.setDoubleClicked(false);
        } else {
            if (imagePushPullService.isPushedMedia()){
                imagePushPullService.setPushMediaFlag(false);
            } else {
                Long sId = currentImage.getSeriesId();
                if (sId != null){ //only images loaded from a series are moved and when there is no series id we don't need to worry
                    try {
                        if(seriesDAO.retrieveStudyForSeries(sId).equals(patientService.getCurrentStudy())){
                            //the series id for the currently selected image exists in the current study so do nothing
                        } else {
                            //the series id for the currently selected image cannot be found in the current study so show a black image
                                ImageWrapper image = createInitialMediaItem(10, 10, imageBackgroundColor);
                                image.setSeriesId(null);
                                image.setBlankImage(true);
    
                                setNewImage(image);
                                currentImage.setDirtyFlag(false);
    
                                currentlyViewingInitialImage = true;
                        }
                    } catch (ApplicationException e) {
                        e.printStackTrace();
                    } catch (OrmException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * This is called by patient service any time a new pt/study/owner is loaded and it makes sure we display just this filmstrip for that patient
     */
    @Override
    public void patientChangeEvent(OwnerEntity owner, PatientEntity patient, StudyEntity study) throws ApplicationException {
        // A study change, from none to one, from one to none, or to another id, blanks every pane,
        // empties the filmstrip and selects pane 0. Ids 5 and 7 reset; 5 and 5 do not.
        if( (currentStudyId == null && study != null) || 
                (currentStudyId != null && study == null) || 
                (currentStudyId != null && study != null && !currentStudyId.equals(study.getId()))){

            ImageWrapper image = createInitialMediaItem(10, 10, imageBackgroundColor);
            image.setSeriesId(null);
            image.setBlankImage(true);
            setNewImage(image);
            currentImage.setDirtyFlag(false);
            currentlyViewingInitialImage = true;
            currentDiagnosisMedia.getStudyMedia().clear();
            if (ourFilmStrip != null) {
                ourFilmStrip.updateFilmStrip();
            }
            // Without a panel only the current image and the filmstrip are reset.
            if (ourPanel != null) {
                for (int i = 0; i < currentImageList.size(); i++) {
                    currentImageList.set(i, image);
                    currentImageIndex = i;
                    panelWrappedImageIndex = currentImageIndex;
                    panelWrappedImage = panelWrappedImageList.get(currentImageIndex);
                    setNewImage(image);
                    updateZoomLevel(true);
                }
                setCurrentPanel(0);
            } 
            
            if (study != null){
                currentStudyId = study.getId();
            } else {
                currentStudyId = null;
            }
        }
        // A patient change drops the transferred items only when a patient was set before; the new
        // id comes from the patient, else from the study's patient.
        if( (currentPatientId == null && patient != null) ||
            (currentPatientId != null && patient == null) ||
            (currentPatientId != null && patient != null && !currentPatientId.equals(patient.getId()))){
            if (currentPatientId != null){
                transferredImages.clear();
            }

            if (patient!=null){
                currentPatientId = patient.getId();
            } else if (study != null && study.getPatient() != null) {
                currentPatientId = study.getPatient().getId();
            } else {
                currentPatientId = null;
            }
        }
    }

    /**
     * This is called when the current study is updated...it makes sure we update the filmstrip
     */
    @Override
    public void studyUpdatedEvent(StudyEntity study) throws ApplicationException {
        // Refills the filmstrip with the same source rule as transferringImagesToSink.
        currentDiagnosisMedia.getStudyMedia().clear();
        String originator = doubleClickService.getSourceClicked();
        
        if (originator != null && originator.contains("layout")){
            if (originator.contains("Film")){
                currentDiagnosisMedia.getStudyMedia().addAll(patientService.getStudyMedia());    
            } else {
                currentDiagnosisMedia.getStudyMedia().addAll(transferredImages);
            }
        } else {
            currentDiagnosisMedia.getStudyMedia().addAll(patientService.getStudyMedia());
        }
        if (ourFilmStrip != null) {
            ourFilmStrip.updateFilmStrip();
        }
    }

    /**
     * This is called when the patient service adds media to the current study...it makes sure we update the filmstrip
     */
    @Override
    public void studyMediaLoadedEvent(StudyEntity study) throws ApplicationException {
        // Always refills from the patient's study media.
        currentDiagnosisMedia.getStudyMedia().clear();
        currentDiagnosisMedia.getStudyMedia().addAll(patientService.getStudyMedia());
        if (ourFilmStrip != null) {
            ourFilmStrip.updateFilmStrip();
        }
    }

    /**
     * This is called by patient service whenever a study is created; nothing to do here.
     */
    @Override
    public void studyCreatedEvent(StudyEntity study) throws ApplicationException {
    }

    @Override
    public void launchSpeciesBreedForm(JDialog simpleOwnerAgeForm) throws ApplicationException {
    }

    /**
     * Selects the JScrollPane showing the given viewport and adds a border
     * around it, removing the border from the other panes.
     * 
     * @param view
     * @throws ApplicationException
     */
    private void updateScrollPane(JViewport view) throws ApplicationException {

        // Only scroll panes are in the image panel, so i is also the pane index given to
        // setCurrentPanel. Clicking the pane already selected changes nothing.
        for (int i = 0; i < ourPanel.imagePanel.getComponentCount(); i++) {
            if (ourPanel.imagePanel.getComponent(i) instanceof JScrollPane) {
                JScrollPane p = (JScrollPane) ourPanel.imagePanel.getComponent(i);

                if (p.getViewport().equals(view)) {
                    if (!p.equals(selectedScrollPane)) {
                        selectedScrollPane = p;
                        setCurrentPanel(i);
                        if (SCROLL_PANES_NEEDED > 1) {
                            p.setBorder(BorderFactory.createLineBorder(Color.GREEN, 4));
                        }
                    }
                }
                else {
                    // remove the border
                    p.setBorder(null);
                }
            }
        }
    }

    /**
     * updates all the image viewers
     */
    private void updateAllScrollPanes() throws ApplicationException {
        // Visits every pane to redisplay and fit it, then returns to pane 0: with four panes the
        // order is 0, 1, 2, 3, 0, with one pane just 0.
        int i = 0;
        for (i = 0; i < ourPanel.imagePanel.getComponentCount(); i++) {
            setCurrentPanel(i);
            updateImage(false, false, true);
            updateZoomLevel(true);
        }

        if (i > 1){
            setCurrentPanel(0);
            updateImage(false, false, true);
            updateZoomLevel(true);
        }
    }

    /**
     * Sets the zoom level for the image based on current settings from
     * gui/preferences.
     * 
     * @throws ApplicationException
     */
    private void updateZoomLevel(boolean reloadNeeded) throws ApplicationException {
        // A reload selects the fit entry in every case and redisplays; the selection also fires
        // the combo listener. Without a reload, the zoom saved for the current pane is restored
        // when it is not the same entry.
        if (reloadNeeded) {
            if (SCROLL_PANES_NEEDED > 1) { // Layout screen
                ourPanel.zoomComboBox.setSelectedIndex(zoomFitIndex);
                currentZoomLevel = (ZoomInfo) ourPanel.zoomComboBox.getSelectedItem();
            }
            else if (currentImage != null && currentImage.getPreScaleWidth() > 1201) {
                ourPanel.zoomComboBox.setSelectedIndex(zoomFitIndex);
                currentZoomLevel = (ZoomInfo) ourPanel.zoomComboBox.getSelectedItem();
            }
            else {
                ourPanel.zoomComboBox.setSelectedIndex(zoomFitIndex);
                currentZoomLevel = (ZoomInfo) ourPanel.zoomComboBox.getSelectedItem();
            }

            // call update to image here
            if (ourPanel != null) {
                updateImage(false, false, true);
            }
        }
        else if (currentZoomList != null && currentZoomLevel != null && currentZoomLevel != currentZoomList.get(currentImageIndex)) {
            // the list is populated and the current zoom level differs from the stored one
            setZoomLevel(currentZoomList.get(currentImageIndex), true);
            ourPanel.zoomComboBox.setSelectedItem(currentZoomLevel);
        }
    }

    /**
     * Reloads all of the lists used for the layout screen, one entry per
     * scroll pane.
     * 
     * @throws ApplicationException
     */
    private void updateLists() throws ApplicationException {

        panelWrappedImageList.clear();
        currentImageList.clear();
        currentZoomList.clear();

        ImageWrapper image = createInitialMediaItem(10, 10, imageBackgroundColor);
        image.setSeriesId(null);
        image.setBlankImage(true);
        setNewImage(image);
        
        for (int i = 0; i < SCROLL_PANES_NEEDED; i++) {
            MyDisplayJAI panelWrappedImageTemp = new MyDisplayJAI();
            // Each pane gets a fresh marker list; setCurrentPanel makes viewMarkers the selected
            // pane's list.
            viewMarkers = new ArrayList<ViewMarker>();
            panelWrappedImageTemp.setMarkers(viewMarkers);
            panelWrappedImageTemp.setBackground(imageBackgroundColor);
            panelWrappedImageTemp.setPaintActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    synchronized (this) {
                        imageUpdateInProgress = false;
                        if (updateImageQueue != null) {
                            // We have another update queued up, call
                            // invokeLater on our Runnable
                            bug.logMessage(this, "Calling invokeLater on our updateImageQueue Runnable...");
                            SwingUtilities.invokeLater(updateImageQueue);
                            updateImageQueue = null;
                        }
                        else {
                            // No queued update, so stop the Wait Cursor
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    guiService.setGuiWait(false);
                                }
                            });
                        }
                    }
                }
            });
            panelWrappedImageList.add(panelWrappedImageTemp);
            currentImageList.add(currentImage);
            currentZoomList.add(currentZoomLevel);
        }
    }

    private ImageWrapper findImageWithSeriesID(Long seriesId) {
        ImageWrapper retImage = null;

        // The last match wins. Objects.equals lets a null seriesId match media that has no series.
        // Returns null when nothing matches.
        for (int i = 0; i < currentDiagnosisMedia.getStudyMedia().size(); i++) {
            MediaSourceWrapper seriesWrapper = currentDiagnosisMedia.getStudyMedia().get(i);
            if(Objects.equals(seriesWrapper.getMedia().getSeriesId(), seriesId)){
                retImage = (com.renreria.lisa.modules.image.ImageWrapper) seriesWrapper.getMedia();
            }
        }
        return retImage;
    }

    /**
     * Helper class for MouseListener events.
     */
    private class OurMouseHelper {

        /**
         * Turns one mouse position into coordinates and hit tests for the selected pane. x3, y3
         * are viewport-relative; x2, y2 add the view position to give scaled display pixels; x1,
         * y1 divide by the zoom to give original image pixels.
         */
        public int x1 = 0;

        public int y1 = 0;

        public int x2 = 0;

        public int y2 = 0;

        public int x3 = 0;

        public int y3 = 0;

        public Point upperleft = null;

        public boolean overImage = false;

        public boolean panningPossible = false;

        public ViewMarker overMarker = null;

        public boolean overRegionCenter = false;

        public boolean overRegionTop = false;

        public boolean overRegionBottom = false;

        public boolean overRegionLeft = false;

        public boolean overRegionRight = false;

        /**
         * Example: view position (200, 100), mouse (50, 30) and zoom 2 give x2 250, y2 130, and x1
         * 125, y1 65.
         */
        public OurMouseHelper(int mx, int my, int ax, int ay) throws ApplicationException {

            // Get the image's upper left coordinates...
            upperleft = ImageViewEditModule.this.selectedScrollPane.getViewport().getViewPosition();

            x3 = mx;
            y3 = my;

            x2 = x3 + upperleft.x; // Exact location of where the image was clicked on the scroll pane component
            y2 = y3 + upperleft.y; // same as above

            // Exact location of where the image was clicked on the image (i.e. pixel 250, 534)
            x1 = Math.round(((float) x2 / currentZoomLevel.zoomValue.floatValue()));
            y1 = Math.round(((float) y2 / currentZoomLevel.zoomValue.floatValue())); // same as above

            // Verify the user is still over the image
            int rightBound = selectedScrollPane.getX() + selectedScrollPane.getWidth();
            // overImage tests the on-screen point against the selected pane's x, y, width and
            // height, with the bottom extended by 150 pixels.
            int bottomBound = selectedScrollPane.getY() + selectedScrollPane.getHeight() + 150;

            if (ax > selectedScrollPane.getX() && ax < rightBound && ay > selectedScrollPane.getY() && ay < bottomBound) {
                overImage = true;
            }

            // An active magnifier or spotlight suppresses every other hit test.
            if (!isMagnifierActive() && !isSpotlightActive()) {

                // if the user zoomed into the image so much that scroll bars
                // appeared, allow panning...
                if (overImage && currentZoomLevel.zoomValue > calculateFitZoomLevel()) {
                    panningPossible = true;
                }

                // A marker hits when its distance in original pixels times the zoom is within its
                // radius: at zoom 2, a marker at (100, 100) and the mouse at (104, 103) give 25 ×
                // 4 = 100, equal to 10², so it hits. The last hit in the list wins.
                if (enableRegionAndMarkerManipulation) {
                    for (ViewMarker marker : viewMarkers) {
                        // check our ViewMarkers for a match
                        if ((((marker.getX() - x1) * (marker.getX() - x1)) + ((marker.getY() - y1) * (marker.getY() - y1))) * currentZoomLevel.zoomValue * currentZoomLevel.zoomValue <= (marker
                                .getMarkerRadius() * marker.getMarkerRadius())) {
                            overMarker = marker;
                        }
                    }
                }

                if (enableRegionEdit && enableRegionAndMarkerManipulation) {
                    // Create some rectangles for checking against
                    Rectangle regionCenterRect = new Rectangle(Math.round((regionLeft + 1) * currentZoomLevel.zoomValue + 4), Math
                            .round(((regionTop + 1) * currentZoomLevel.zoomValue + 4)), Math
                            .round(((regionRight - regionLeft - 2) * currentZoomLevel.zoomValue - 8)), Math
                            .round(((regionBottom - regionTop - 2) * currentZoomLevel.zoomValue - 8)));
                    // Edge bands are 8 pixels plus one zoomed pixel thick around each edge, and
                    // the centre is inset by 4 pixels plus one zoomed pixel. At zoom 1 with region
                    // left 10, top 20, right 110, bottom 70, the top band spans y 16..24 and the
                    // centre covers x 15..104, y 25..64.
                    Rectangle regionTopRect = new Rectangle(Math.round((regionLeft * currentZoomLevel.zoomValue - 4)), Math
                            .round(((regionTop * currentZoomLevel.zoomValue - 4))), Math
                            .round(((regionRight - regionLeft) * currentZoomLevel.zoomValue + 8)), Math
                            .round((currentZoomLevel.zoomValue + 8)));
                    Rectangle regionBottomRect = new Rectangle(Math.round((regionLeft * currentZoomLevel.zoomValue - 4)), Math
                            .round(((regionBottom - 1) * currentZoomLevel.zoomValue - 4)), Math
                            .round(((regionRight - regionLeft) * currentZoomLevel.zoomValue + 8)), Math
                            .round((currentZoomLevel.zoomValue + 8)));
                    Rectangle regionLeftRect = new Rectangle(Math.round((regionLeft * currentZoomLevel.zoomValue - 4)), Math
                            .round(((regionTop * currentZoomLevel.zoomValue - 4))), Math
                            .round((currentZoomLevel.zoomValue + 8)), Math
                            .round(((regionBottom - regionTop) * currentZoomLevel.zoomValue + 8)));
                    Rectangle regionRightRect = new Rectangle(Math.round(((regionRight - 1) * currentZoomLevel.zoomValue - 4)), Math
                            .round(((regionTop * currentZoomLevel.zoomValue - 4))), Math
                            .round((currentZoomLevel.zoomValue + 8)), Math
                            .round(((regionBottom - regionTop) * currentZoomLevel.zoomValue + 8)));

                    // The flags are independent; a point near a corner sets two of them.
                    overRegionCenter = regionCenterRect.contains(x2, y2);
                    overRegionTop = regionTopRect.contains(x2, y2);
                    overRegionBottom = regionBottomRect.contains(x2, y2);
                    overRegionLeft = regionLeftRect.contains(x2, y2);
                    overRegionRight = regionRightRect.contains(x2, y2);
                }
            }
        }
    }
}
