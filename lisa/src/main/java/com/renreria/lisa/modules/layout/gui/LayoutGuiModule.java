/*
 * Shows the current study's images in the placeholders of layout templates, one template per tab,
 * beside a filmstrip and a patient side panel. Tabs are derived from the layout/placeholder
 * entries stored on each media item, counted per layout with the most used first; the selected tab
 * is drawn by scaling the template's placeholder rectangles into the display area. Drops,
 * rotation, mirroring and removal edit those entries or treatment stacks, save through the series
 * DAO and rebuild the display. reloadView nulls currentLayouts so the next tab build re-derives
 * it. Printing and PDF output reuse the displayed panel.
 */
package com.renreria.lisa.modules.layout.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityEntity;
import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.data.study.StudyListDTO;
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
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageDisplayPanel;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.image.TreatmentStack;
import com.renreria.lisa.modules.image.doubleclick.DoubleClickService;
import com.renreria.lisa.modules.image.filmstrip.Filmstrip;
import com.renreria.lisa.modules.image.filmstrip.FilmstripService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullGuiService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.layout.Layout;
import com.renreria.lisa.modules.layout.LayoutPlaceholderDO;
import com.renreria.lisa.modules.layout.LayoutService;
import com.renreria.lisa.modules.layout.Placeholder;
import com.renreria.lisa.modules.list.ListService;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.pdf.PDFService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.utils.TextUtilities;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

/**
 * Acts at once as a main view, as a media source registered under "Current Layout" and as a
 * listener for patient, properties and preference events, so its methods are entered from several
 * services; reloadView, reloadStudy, generateLayoutTabs, updateSidePanel and updateLayoutDisplay
 * therefore return early while ourViewPanel is still null.
 */
public class LayoutGuiModule extends Module implements View, MediaSource, PatientListener, PropertiesListener, PreferenceListener
{

    /**
     * Used for both sides of the filmstrip panel's preferred and minimum size; the panel sits in
     * the BorderLayout SOUTH slot, where the preferred height is used and the width stretches to
     * the container.
     */
    private static final int FILM_STRIP_HEIGHT = 130;
    /**
     * Applied to both the width and the height of the side panel's preferred and minimum size.
     */
    private static final int WIDTH_FOR_SIDE_PANEL = 300;
    /**
     * Internal view name reported by getViewName; the visible tab label comes from the resource
     * bundle instead.
     */
    private static final String OUR_VIEW_NAME = "layout";
    /**
     * Cluster property key whose value is passed to
     * layoutService.getLayoutGeneratorNameByNumbering, so it decides which templates the add
     * dialog offers and which layouts receive mirrored placeholder entries.
     */
    private static final String TOOTH_NUMBERING = "tooth.numbering.system";
    /**
     * Numbering used when the cluster property is absent or could not be read.
     */
    private static final String US_NUMBERING = "US";
    private static final String FDI_NUMBERING = "FDI";
    /**
     * Treatment names looked up once in generateOurViewPanel; the returned Treatment objects are
     * pushed onto each selected image's treatment stack by the rotate and mirror buttons.
     */
    private static final String ROTATE_CW_90 = "rotate.cw.90";
    private static final String ROTATE_CCW_90 = "rotate.ccw.90";
    private static final String MIRROR = "mirror";
    /**
     * Painted behind the layout panel, behind every placeholder panel and as the fill of blank
     * placeholder images, so an empty slot and its surroundings share one colour.
     */
    private static final Color layoutBackgroundColor = Color.BLACK;
    /**
     * Size passed to getThumbnailIcon in saveImageChanges so a thumbnail reflecting newly added
     * treatments is produced before the item is saved.
     */
    private static final Dimension THUMBNAIL_SIZE = new Dimension( 96, 96 );
    /**
     * Mirrors the side panel's visible state as last toggled by its hide/show button; at panel
     * creation it only picks the button's arrow text, because the side panel is hidden either way.
     */
    private boolean defaultSidePanelVisibility;
    /**
     * Holds the placeholder panels of the selected tab; replaced by each generateLayoutPanel call
     * and read by selection, popup, delete and print code, so a selection lives only until the
     * next rebuild unless reselectComponents restores it.
     */
    private SpecialJPanel ourCurrentLayoutPanel;
    /**
     * When set, a resize of the display area reloads the view or switches study instead of only
     * rebuilding the tabs; reloadStudy clears it.
     */
    private boolean studyNeedsToBeReloaded;
    /**
     * Mirrors the filmstrip's visible state as toggled by its hide/show button; at creation it
     * chooses the arrow text and whether the strip starts hidden.
     */
    private boolean defaultFilmStripVisibility;
    /**
     * Created lazily by getJPanel; the reload, tab, side panel and display methods do nothing
     * while it is null.
     */
    private LayoutGuiPanel ourViewPanel;
    private DebuggerService bug;
    private IconGeneratorService iconService;
    private PatientService patientService;
    /**
     * The same "patient" module seen through its MediaSource interface; handed to the filmstrip as
     * the source of its media.
     */
    private MediaSource patientServiceStudyMediaSource;
    private GuiService guiService;
    private StudyDAO studyDAO;
    private SeriesDAO seriesDAO;
    private FormatService formatService;
    private I18NService i18n;
    /**
     * Filled in initialize; every label, tooltip and message lookup in this class depends on that
     * having run.
     */
    private ResourceBundle myBundle = null;
    private FilmstripService filmstripService;
    /**
     * Created once by generateFilmstrip; its media list is the patient service's study media,
     * which is also the list that filmstrip drop indices are applied to.
     */
    private Filmstrip ourFilmStrip;
    private OrmService ormService;
    /**
     * One wrapper per tab, in tab order, so currentLayoutTab indexes both this list and the tab
     * pane; null means the next generateLayoutTabs call must re-derive it from study media, which
     * reloadView and reloadStudy rely on.
     */
    private List<LayoutWrapper> currentLayouts;
    /**
     * Wrapper of the panel where the mouse was pressed, then of a panel entered while the press
     * lasts; every mouse release resets it to null, so non-null means a press is in progress.
     */
    private MediaSourceWrapper dndTarget;
    /**
     * Scratch list reused for each media item in generateLayoutWrapperList to collect entries that
     * name layouts no longer registered.
     */
    private List<LayoutPlaceholderDO> removeLayoutList;
    /**
     * One wrapper per placeholder of the displayed layout, blank ones included, cleared and
     * refilled by generateLayoutPanel; getSourceImageList hands out this same list object.
     */
    private List<MediaSourceWrapper> currentLayoutMedia;
    private MediaPushPullService pushPullService;
    private ListService listSvc;
    private LayoutService layoutService;
    /**
     * Value of the tooth numbering cluster property, or the US default; stays null until
     * clusterPropertiesAvailable runs.
     */
    private String toothNumbering;
    private DoubleClickService doubleClickService;
    private InvokerService invokerService;
    private MediaPushPullGuiService pushPullGuiService;
    private IconHelperService iconHelperService;
    private PDFService pdfService;
    private TreatmentService treatmentService;
    private PropertiesService propertiesSvc;
    private PreferenceService preferenceService;
    /**
     * Set only by reloadStudy; other code asks the patient service for the current study instead.
     */
    private StudyEntity currentStudy;
    /**
     * Index of the selected tab; generateLayoutWrapperList resets it to 0, so handlers that must
     * keep the tab save and restore it around a reload.
     */
    private int currentLayoutTab;
    private File initialDirectory;
    private GuiParameterService parameterService;
    /**
     * Preference checkbox created each time the preference dialog opens; commitPreferenceDialog
     * reads its value rather than the field below.
     */
    private GuiParameterBoolean enableSlowTreatmentsCheckbox;
    /**
     * Passed inverted to every placeholder panel through setSlowTreamtentsDisabled when a layout
     * is built, so a change is seen only after the next rebuild.
     */
    private boolean enableSlowTreatments;
    private GuiParameterBoolean useThumbnailImagesCheckbox;
    /**
     * When true, placeholders smaller than 400 pixels in either direction show thumbnails instead
     * of full images.
     */
    private boolean useThumbnailImages;
    /**
     * Names of the placeholder panels selected when createSelectedList last ran;
     * reselectComponents uses them to restore the selection on a rebuilt layout panel, matching
     * panels by name.
     */
    List<String> selectedPlaceholderNames;
    
    /**
     * Starts with both panels shown, slow treatments off and thumbnails on; currentLayouts stays
     * null so the first generateLayoutTabs call derives it.
     */
    public LayoutGuiModule()
    {
        defaultSidePanelVisibility = true;
        defaultFilmStripVisibility = true;
        enableSlowTreatments = false;
        useThumbnailImages = true;
        currentLayouts = null;
        dndTarget = null;
        removeLayoutList = null;
        currentLayoutMedia = new ArrayList<MediaSourceWrapper>();
        ourCurrentLayoutPanel = null;
        studyNeedsToBeReloaded = false;
        currentLayoutTab = 0;
        initialDirectory = null;
        selectedPlaceholderNames = new ArrayList<String>();
    }

    // Preferences: 
    public List<PreferenceSet> openPreferenceDialog() throws ApplicationException
    {
        // Builds one preference page, named after the layout tab, holding two checkboxes whose
        // changes go through the preference service's invoker as undoable commands.
        PreferenceSet prefs = preferenceService.createPreferenceSet();
        prefs.setName( myBundle.getString( "Layout.Tab.Name.Dental" ) );
        prefs.setIconLabel( myBundle.getString( "Layout.Tab.Name.Dental" ) );
        prefs.setTitle( myBundle.getString( "Layout.Tab.Name.Dental" ) );
        prefs.setSubSet( false );
        prefs.setPath( "" );
        prefs.setWeight( 10 );
        prefs.setToolTipText( "" );
        prefs.setIcon( iconService.getIcon( "list_64.png" ) );

        // The factory is keyed by a type string and returns a general parameter, hence the cast;
        // the initial value comes from the field, which clusterPropertiesAvailable may already
        // have loaded from cluster properties.
        enableSlowTreatmentsCheckbox = (  GuiParameterBoolean )parameterService.GUIParameterFactory( "GuiParameterBoolean", 
                myBundle.getString("Layout.enable.slow.treatments.label"), myBundle.getString("Layout.enable.slow.treatments.tooltip"), 
                0, false );
        enableSlowTreatmentsCheckbox.setInitialValue( enableSlowTreatments );
        // Only non-temporary changes are turned into commands, so the preference dialog can undo
        // them.
        enableSlowTreatmentsCheckbox.addGUIParameterChangeListener( new GuiParameterChangeListener()
            {

                @Override
                public void dataChanged( GuiParameterData data, boolean isTemporary ) throws ApplicationException
                {
                    if( !isTemporary )
                    {
                        // execute stores the previous field value and copies the checkbox value;
                        // undo swaps stored and current values, so a second swap restores the
                        // change, which is why redo calls undo. Trace: field false, box ticked:
                        // execute leaves oldValue false and field true; undo makes field false and
                        // oldValue true; redo makes field true again.
                        preferenceService.getInvoker().invoke( new Command()
                            {
                                boolean oldValue;

                                @Override
                                public boolean canRedo()
                                {
                                    return true;
                                }

                                @Override
                                public boolean canUndo()
                                {
                                    return true;
                                }

                                @Override
                                public void execute() throws ApplicationException
                                {
                                    oldValue = enableSlowTreatments;
                                    enableSlowTreatments = enableSlowTreatmentsCheckbox.getValue();
                                }

                                @Override
                                public String getName()
                                {
                                    return myBundle.getString("Layout.enable.slow.treatments.label");
                                }

                                @Override
                                public void redo() throws ApplicationException
                                {
                                    undo();
                                }

                                @Override
                                public void undo() throws ApplicationException
                                {
                                    boolean tempVal = oldValue;
                                    oldValue = enableSlowTreatments;
                                    enableSlowTreatments = tempVal;

                                    // Pushes the restored value back into the checkbox so the
                                    // dialog shows what the field now holds.
                                    enableSlowTreatmentsCheckbox.setValue( enableSlowTreatments, false, false );
                                }
                            } );
                    }
                }
            } );
        prefs.add( enableSlowTreatmentsCheckbox );

        useThumbnailImagesCheckbox = (  GuiParameterBoolean )parameterService.GUIParameterFactory( "GuiParameterBoolean", 
                myBundle.getString( "Layout.use.thumbnails.label" ), myBundle.getString( "Layout.use.thumbnails.tooltip" ), 
                0, false );
        // Same command scheme as the slow-treatments checkbox, applied to the thumbnail setting.
        useThumbnailImagesCheckbox.setInitialValue( useThumbnailImages );
        useThumbnailImagesCheckbox.addGUIParameterChangeListener( new GuiParameterChangeListener()
            {

                @Override
                public void dataChanged( GuiParameterData data, boolean isTemporary ) throws ApplicationException
                {
                    if( !isTemporary )
                    {
                        preferenceService.getInvoker().invoke( new Command()
                            {
                                boolean oldValue;

                                @Override
                                public boolean canRedo()
                                {
                                    return true;
                                }

                                @Override
                                public boolean canUndo()
                                {
                                    return true;
                                }

                                @Override
                                public void execute() throws ApplicationException
                                {
                                    oldValue = useThumbnailImages;
                                    useThumbnailImages = useThumbnailImagesCheckbox.getValue();
                                }

                                @Override
                                public String getName()
                                {
                                    return myBundle.getString("Layout.use.thumbnails.label");
                                }

                                @Override
                                public void redo() throws ApplicationException
                                {
                                    undo();
                                }

                                @Override
                                public void undo() throws ApplicationException
                                {
                                    boolean tempVal = oldValue;
                                    oldValue = useThumbnailImages;
                                    useThumbnailImages = tempVal;

                                    useThumbnailImagesCheckbox.setValue( useThumbnailImages, false, false );
                                }
                            } );
                    }
                }
            } );
        prefs.add( useThumbnailImagesCheckbox );
        // The preference service receives a list with this single set.
        return Arrays.asList( prefs );
    }

    /**
     * Persists both checkbox values as the strings "true" or "false", the only two values
     * clusterPropertiesAvailable accepts when reading them back; the fields themselves were
     * already set by the commands.
     */
    public void commitPreferenceDialog() throws ApplicationException
    {
        try
        {
            propertiesSvc.setClusterProperty( "enable.slow.treatments", enableSlowTreatmentsCheckbox.getValue() ? "true" : "false" );
            propertiesSvc.setClusterProperty( "use.thumbnail.images", useThumbnailImagesCheckbox.getValue() ? "true" : "false" );
        }
        catch( OrmException ex )
        {
            // A failure to store is passed to the ORM service's handler rather than thrown to the
            // dialog.
            ormService.handleOrmException( ex );
        }
    }

    public void closePreferenceDialog() throws ApplicationException
    {
        /*
         * Don't do anything because we don't actually store the settings: until the
         * whole dialog is committed.
         */
    }

    

    // INITIALIZE
    @Override
    public List<String> moduleDependencies()
    {
        //The list of dependencies what needs to be initialized first.
        return Arrays.asList( "debugger", "patient", "gui", "filmstrip", "parameters", "format", "studydao", "seriesdao", "treatment", "preferences",
                    "orm", "imagepushpull", "list", "layout", "doubleclick", "properties", "invoker", "imagepushpullgui", "iconhelper" ,
                    "icon", "i18n", "pdf");
    }

    /**
     * Collects every service by module name; each cast relies on the module registered under that
     * name implementing the expected interface, and on moduleDependencies having made those
     * modules ready first.
     */
    @Override
    public void initialize( Properties props ) throws ApplicationException
    {
        //Initialize what are the those modules that need to be used by this module.
        ModuleManager mm = Application.getUtilities().getModuleManager();
        bug = (DebuggerService) mm.getModule( "debugger" );
        patientService = (PatientService) mm.getModule( "patient" );
        // The patient module is fetched twice, once as PatientService and once as MediaSource for
        // the filmstrip.
        patientServiceStudyMediaSource = (MediaSource) mm.getModule( "patient" );
        guiService = (GuiService) mm.getModule( "gui" );
        filmstripService = (FilmstripService) mm.getModule( "filmstrip" );
        formatService = (FormatService) mm.getModule( "format" );
        studyDAO = (StudyDAO) mm.getModule( "studydao" );
        seriesDAO = (SeriesDAO) mm.getModule( "seriesdao" );
        ormService = (OrmService) mm.getModule( "orm" );
        pushPullService = (MediaPushPullService) mm.getModule( "imagepushpull" );
        pushPullGuiService = (MediaPushPullGuiService) mm.getModule( "imagepushpullgui" );
        listSvc = (ListService) mm.getModule( "list" );
        layoutService = (LayoutService) mm.getModule( "layout" );
        doubleClickService = (DoubleClickService) mm.getModule( "doubleclick" );
        invokerService = (InvokerService) mm.getModule( "invoker" );
        iconHelperService = (IconHelperService) mm.getModule( "iconhelper" );
        iconService = (IconGeneratorService) mm.getModule( "icon" );
        i18n = (I18NService) mm.getModule( "i18n" );
        propertiesSvc = (PropertiesService) mm.getModule( "properties" );
        pdfService = (PDFService) mm.getModule( "pdf" );
        treatmentService = (TreatmentService) mm.getModule( "treatment" );
        preferenceService = (PreferenceService) mm.getModule( "preferences" );
        parameterService = (GuiParameterService) mm.getModule( "parameters");

        // Registration comes before getBundle so the bundle exists for every later getString call.
        i18n.registerDefaultRB( this, "com.renreria.lisa.modules.layout.gui.guiText" );
        myBundle = i18n.getBundle( "com.renreria.lisa.modules.layout.gui.guiText" );
        
        bug.logMessage( this, "Layout Gui Module initializing..." );
        // From here on other services may call back into this object, for example with study
        // events, before any GUI exists; the reload methods check ourViewPanel for that reason.
        guiService.getMainViewManager().addView( this );
        pushPullService.registerMediaSource( "Current Layout", this );
        patientService.addPatientListener( this );
        propertiesSvc.addPropertiesListener( this );
        preferenceService.registerPreferenceListener( this );

        //Disable the native JAI media library.
        System.setProperty( "com.sun.media.jai.disableMediaLib", "true" );
    }

    @Override
    public void destroy() throws ApplicationException
    {
    }

    
    
    //GUI CONTROL METHODS
    @Override
    public void aboutToShow() throws ApplicationException
    {
        //Called when the JPanel is about to get displayed.
        invokerService.getDefaultInvoker().clearInvoker();
    }

    /**
     * Builds the panel on the first request only; later calls return the same instance, so the
     * listeners wired in generateOurViewPanel are attached once.
     */
    @Override
    public JPanel getJPanel() throws ApplicationException
    {
        if( ourViewPanel != null )
        {
            return ourViewPanel;
        }
        generateOurViewPanel();
        return ourViewPanel;
    }

    /**
     * Expects getJPanel to have created the panel already.
     */
    @Override
    public void requestUpdate() throws ApplicationException
    {
        ourViewPanel.revalidate();
        ourViewPanel.repaint();
    }

    @Override
    public boolean okayToHide() throws ApplicationException
    {
        return true;
        //Called to check if it is okay to hide us. For large forms, can return false to preserve data and
        //application state
    }

    @Override
    public void justHidden() throws ApplicationException
    {
        //Called after a successful showing to notify us we are now hidden.
    }

    @Override
    public String getViewName() throws ApplicationException
    {
        return OUR_VIEW_NAME;
    }  //For Internal Use

    @Override
    public String getViewLabel() throws ApplicationException
    {
        return myBundle.getString( "Layout.Tab.Name.Dental" );
    }  //For GUI: Internationalize

    /**
     * No icon is supplied for the view tab.
     */
    @Override
    public Icon getViewIcon() throws ApplicationException
    {
        return null;
    }

    /**
     * Fixed weight reported to the view manager.
     */
    @Override
    public int getViewWeight()
    {
        return 30;
    }

    /**
     * Builds and wires the whole view: hides controls this view does not use, sets icons and
     * tooltips, attaches button handlers, fills the side panel, adds the filmstrip and finally
     * registers the resize listener that triggers the first layout build. Each handler passes
     * OrmException and IOException to the ORM service and turns any ApplicationException into an
     * application shutdown request.
     */
    private void generateOurViewPanel() throws ApplicationException
    {
        ourViewPanel = new LayoutGuiPanel();

        ourViewPanel.rollOverLabel.setText( myBundle.getString( "Layout.rolloverlabel" ) );
        
        //We don't need the status button,
        ourViewPanel.statusPanel.remove( ourViewPanel.statusButton );

        // The same constant is used for both sides.
        Dimension newSize = new Dimension( WIDTH_FOR_SIDE_PANEL, WIDTH_FOR_SIDE_PANEL );
        ourViewPanel.sidePanel.setPreferredSize( newSize );
        ourViewPanel.sidePanel.setMinimumSize( newSize );

        //Hide the side panel.
        ourViewPanel.sidePanel.setVisible( false );

        //Since there will not be any side panel we will hide the "hide" button.
        ourViewPanel.stackHideShowButton.setVisible( false );

        // With the Go button hidden, switching studies happens through the combo box's action
        // listener; commandStudyGoButtonPressed is reached only from the resize listener.
        ourViewPanel.studyGoButton.setVisible( false );

        //Set tool tips
        ourViewPanel.addLayoutButton.setToolTipText( myBundle.getString( "Layout.add.button.tooltip" ) );
        ourViewPanel.removeLayoutButton.setToolTipText( myBundle.getString( "Layout.remove.button.tooltip" ) );
        ourViewPanel.reloadLayoutButton.setToolTipText( myBundle.getString( "Layout.reload.button.tooltip" ) );
        ourViewPanel.printLayoutButton.setToolTipText( myBundle.getString( "Layout.print.button.Tooltip" ) );

        //Lets set the icons
        iconHelperService.updateButton( ourViewPanel.addLayoutButton, "add_48.png" );
        // Icon-only button; the text set on the button beforehand is cleared.
        ourViewPanel.addLayoutButton.setText( null ); //No text, so remove the debug string.
        iconHelperService.updateButton( ourViewPanel.removeLayoutButton, "remove_48.png" );
        ourViewPanel.removeLayoutButton.setText( null );
        iconHelperService.updateButton( ourViewPanel.reloadLayoutButton, "refresh_48.png" );
        ourViewPanel.reloadLayoutButton.setText( null );
        iconHelperService.updateButton( ourViewPanel.printLayoutButton, "printer_48.png" );
        ourViewPanel.printLayoutButton.setText( null );

        //setup the side panel hide/show button.
        if( defaultSidePanelVisibility )
        {
            // Three stacked arrow characters; the pair of texts swaps each time the side panel is
            // toggled.
            ourViewPanel.stackHideShowButton.setText( "<html>&gt<br/>&gt<br/>&gt</html>" );
        }
        else
        {
            ourViewPanel.stackHideShowButton.setText( "<html>&lt<br/>&lt<br/>&lt</html>" );
            ourViewPanel.sidePanel.setVisible( false );
        }

        ourViewPanel.stackHideShowButton.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent ae )
                {
                    // Flips visibility, swaps the arrow text and records the new state in
                    // defaultSidePanelVisibility.
                    if( ourViewPanel.sidePanel.isVisible() )
                    {
                        ourViewPanel.sidePanel.setVisible( false );
                        ourViewPanel.stackHideShowButton.setText( "<html>&lt<br/>&lt<br/>&lt</html>" );
                        ourViewPanel.revalidate();
                        ourViewPanel.repaint();
                        defaultSidePanelVisibility = false;
                    }
                    else
                    {
                        ourViewPanel.sidePanel.setVisible( true );
                        ourViewPanel.stackHideShowButton.setText( "<html>&gt<br/>&gt<br/>&gt</html>" );
                        ourViewPanel.revalidate();
                        ourViewPanel.repaint();
                        defaultSidePanelVisibility = true;
                    }
                }
            } );

        // The outer catch also receives any ApplicationException raised inside the inner catch
        // blocks, so a failing error handler ends in a shutdown request rather than escaping the
        // event thread.
        ourViewPanel.addLayoutButton.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent ae )
                {
                    try
                    {
                        try
                        {
                            commandAddLayout();
                        }
                        catch( OrmException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                        catch( IOException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                    }
                    catch( ApplicationException ex )
                    {
                        Application.getInstance().requestApplicationShutdown( ex );
                    }
                }
            } );

        ourViewPanel.removeLayoutButton.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent ae )
                {
                    try
                    {
                        try
                        {
                            commandRemoveLayout();
                        }
                        catch( OrmException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                        catch( IOException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                    }
                    catch( ApplicationException ex )
                    {
                        Application.getInstance().requestApplicationShutdown( ex );
                    }
                }
            } );

        // Reloading only declares OrmException, so there is no IOException branch here.
        ourViewPanel.reloadLayoutButton.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent ae )
                {
                    try
                    {
                        try
                        {
                            commandReloadLayout();
                        }
                        catch( OrmException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                    }
                    catch( ApplicationException ex )
                    {
                        Application.getInstance().requestApplicationShutdown( ex );
                    }
                }
            } );

        ourViewPanel.printLayoutButton.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent ae )
                {
                    try
                    {
                        try
                        {
                            commandPrintLayout();
                        }
                        catch( IOException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                        catch( AWTException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                        catch( OrmException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                    }
                    catch( ApplicationException ex )
                    {
                        Application.getInstance().requestApplicationShutdown( ex );
                    }
                }
            } );


       //Setup rotate buttons
        Treatment rotateCCW90 = treatmentService.getTreatment( ROTATE_CCW_90 );
        // The treatment object is looked up once and captured by the handler; its tooltip and icon
        // name configure the button.
        ourViewPanel.rotateLeft.setToolTipText( rotateCCW90.getLocalizedTooltip() );
        iconHelperService.updateButton( ourViewPanel.rotateLeft, rotateCCW90.getIconName() );
        ourViewPanel.rotateLeft.setText( null );
        ourViewPanel.rotateLeft.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent ae )
                {
                    try
                    {
                        // The wait state goes on first; the empty-selection return has to switch
                        // it off itself.
                        guiService.setGuiWait( true );
                        //Get the images to rotate:
                        List<MediaSourceWrapper> msvList = createSelectedList( false );
                        // Without expansion the list holds exactly the wrappers of the selected
                        // panels, and selectedPlaceholderNames now names them for
                        // reselectComponents.
                        if( msvList.isEmpty() )
                        {
                            guiService.setGuiWait( false );
                            return;
                        }

                        //Rotate all the images:
                        for( MediaSourceWrapper msw : msvList )
                        {
                            //Release the cached image before adding the treatment:
                            msw.getMedia().flushMedia();
                            // The cast expects each selected media item to be an ImageWrapper; the
                            // flush just before drops its cached rendering so the next paint
                            // applies the new stack.
                            ImageWrapper iw = ( ImageWrapper )msw.getMedia();
                            // A missing stack is created so addOperator always has a target.
                            if( iw.getTreatmentStack() == null )
                            {
                                iw.setTreatmentStack( new TreatmentStack() );
                            }
                            //Rotate Image:
                            iw.getTreatmentStack().addOperator( rotateCCW90 );
                            //Save Image:
                            saveImageChanges( msw );
                        }
                        //Finally update interface:
                        try
                        {
                            // reloadView rebuilds the tab list and resets currentLayoutTab to 0,
                            // so updateLayoutDisplay below still draws tab 0. After restoring the
                            // saved index, setSelectedIndex fires the tab listener whenever that
                            // index differs from 0, which redraws the saved tab;
                            // reselectComponents then reselects panels by their remembered names
                            // on that new panel.
                            int tab = currentLayoutTab;
                            reloadView();
                            updateLayoutDisplay();
                            guiService.setGuiWait( false );
                            currentLayoutTab = tab;
                            ourViewPanel.layoutTabPane.setSelectedIndex( currentLayoutTab );
                            reselectComponents();
                        }
                        catch( OrmException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                    }
                    catch( ApplicationException ex )
                    {
                        Application.getInstance().requestApplicationShutdown( ex );
                    }
                }
            } );
        //Setup rotate buttons
        Treatment rotateCW90 = treatmentService.getTreatment( ROTATE_CW_90 );
        // Same sequence as the counter-clockwise handler, pushing the clockwise treatment instead.
        ourViewPanel.rotateRight.setToolTipText( rotateCW90.getLocalizedTooltip() );
        iconHelperService.updateButton( ourViewPanel.rotateRight, rotateCW90.getIconName() );
        ourViewPanel.rotateRight.setText( null );
        ourViewPanel.rotateRight.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent ae )
                {
                    try
                    {
                        guiService.setGuiWait( true );
                        //Get the images to rotate:
                        List<MediaSourceWrapper> msvList = createSelectedList( false );
                        if( msvList.isEmpty() )
                        {
                            guiService.setGuiWait( false );
                            return;
                        }

                        //Rotate all the images:
                        for( MediaSourceWrapper msw : msvList )
                        {
                            //Release the cached image before adding the treatment:
                            msw.getMedia().flushMedia();
                            ImageWrapper iw = ( ImageWrapper )msw.getMedia();
                            if( iw.getTreatmentStack() == null )
                            {
                                iw.setTreatmentStack( new TreatmentStack() );
                            }
                            //Now rotate the image and save.
                            iw.getTreatmentStack().addOperator( rotateCW90 );
                            saveImageChanges( msw );
                        }
                        //Finally update interface:
                        try
                        {
                            int tab = currentLayoutTab;
                            reloadView();
                            updateLayoutDisplay();
                            guiService.setGuiWait( false );
                            currentLayoutTab = tab;
                            ourViewPanel.layoutTabPane.setSelectedIndex( currentLayoutTab );
                            reselectComponents();
                        }
                        catch( OrmException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                    }
                    catch( ApplicationException ex )
                    {
                        Application.getInstance().requestApplicationShutdown( ex );
                    }
                }
            } );

        //Setup mirror button
        Treatment mirror = treatmentService.getTreatment( MIRROR );
        // Mirroring uses the same sequence; in this handler the wait state is cleared only after
        // the tab has been restored.
        ourViewPanel.mirrorButton.setToolTipText( mirror.getLocalizedTooltip() );
        iconHelperService.updateButton( ourViewPanel.mirrorButton, mirror.getIconName() );
        ourViewPanel.mirrorButton.setText( null );
        ourViewPanel.mirrorButton.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent ae )
                {
                    try
                    {
                        guiService.setGuiWait( true );

                        //Get the images to mirror:
                        List<MediaSourceWrapper> msvList = createSelectedList( false );
                        if( msvList.isEmpty() )
                        {
                            guiService.setGuiWait( false );
                            return;
                        }
                        //Mirror all the images:
                        for( MediaSourceWrapper msw : msvList )
                        {
                            //Release the cached image before adding the treatment:
                            msw.getMedia().flushMedia();
                            ImageWrapper iw = ( ImageWrapper )msw.getMedia();
                            if( iw.getTreatmentStack() == null )
                            {
                                iw.setTreatmentStack( new TreatmentStack() );
                            }
                            iw.getTreatmentStack().addOperator( mirror );
                            saveImageChanges( msw );
                        }
                        //Finally update interface:
                        try
                        {
                            int tab = currentLayoutTab;
                            reloadView();
                            updateLayoutDisplay();
                            currentLayoutTab = tab;
                            ourViewPanel.layoutTabPane.setSelectedIndex( currentLayoutTab );
                            guiService.setGuiWait( false );
                            reselectComponents();
                        }
                        catch( OrmException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                    }
                    catch( ApplicationException ex )
                    {
                        Application.getInstance().requestApplicationShutdown( ex );
                    }
                }
            } );
        // The three image buttons are wired but start hidden; their handlers stay attached.
        ourViewPanel.mirrorButton.setVisible( false );

        ourViewPanel.rotateLeft.setVisible( false );
        ourViewPanel.rotateRight.setVisible( false );

        //Create/Populate the side panel
        try
        {
            // The side panel is filled once here; reloadView and reloadStudy refresh it later
            // through updateSidePanel.
            try
            {
                bug.logMessage("LAYOUT_TESTING", "GenerateSidePanels");
                generateSidePanels();
                updateSidePanel();
                bug.logMessage("LAYOUT_TESTING", "GenerateSidePanels - DONE");
            }
            catch( OrmException oe )
            {
                ormService.handleOrmException( oe );
            }
        }
        catch( ApplicationException ae )
        {
            Application.getInstance().requestApplicationShutdown( ae );
        }

        //Create the filmstrip
        bug.logMessage("LAYOUT_TESTING", "Generate Filmstrip");
        // The filmstrip goes along the south edge of mainPanel.
        generateFilmstrip();
        bug.logMessage("LAYOUT_TESTING", "Generate Filmstrip - DONE");

        // Initial status line for whatever patient and study are current when the view is built.
        updateStatusText( null );

        //Rebuild the layout once the display panel has been sized.
        ourViewPanel.layoutDisplayPanelInner.addComponentListener( new ComponentListener()
            {

                @Override
                public void componentHidden( ComponentEvent ce )
                {
                }

                @Override
                public void componentMoved( ComponentEvent ce )
                {
                }

                @Override
                public void componentResized( ComponentEvent ce )
                {
                    // The layout's scale depends on the size of the inner display panel, which is
                    // only known once it has been laid out, so tabs and placeholders are rebuilt
                    // on every resize, including the first one that gives the panel its size.
                    try
                    {
                        try
                        {
                            bug.logMessage( this, "Component Resized called." );
                            if( studyNeedsToBeReloaded )
                            {
                                // With the reload flag set and no current study, the study
                                // selected in the combo box is made current; otherwise the view is
                                // reloaded from the current study.
                                if( patientService.getCurrentStudy() == null )
                                {
                                    commandStudyGoButtonPressed();
                                }
                                else
                                {
                                    bug.logMessage( "layoutgui2", "reloadStudy called from componentResized." );
                                    reloadView();
                                }
                            }
                            else
                            {
                                bug.logMessage( "layoutgui2", "calling generateLayoutTabs from component resized..." );
                                // Without the flag the tab list is kept and only rebuilt into the
                                // tab pane at the new size.
                                generateLayoutTabs();
                            }
                        }
                        catch( OrmException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                        catch( IOException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                    }
                    catch( ApplicationException ex )
                    {
                        Application.getInstance().requestApplicationShutdown( ex );
                    }
                }

                @Override
                public void componentShown( ComponentEvent ce )
                {
                    bug.logMessage( this, "Component Shown called." );
                }
            } );
    }

    

    //COMMANDS
    private void commandAddLayout() throws ApplicationException, OrmException, IOException
    {
        // Offers only templates registered for the current tooth numbering; the order of dialog
        // entries follows the set's iteration order.
        Set<String> layoutNames = layoutService.getLayoutGeneratorNameByNumbering( toothNumbering );
        TemplateItem templates[] = new TemplateItem[layoutNames.size()];
        int i = 0;
        for( String name : layoutNames )
        {
            String localLabel = layoutService.getLayout( name ).getLocalizedLabel();
            bug.logMessage( this, "Template name: " + name + ", local label: " + localLabel );
            // TemplateItem keeps the generator name for matching while its toString supplies the
            // localized label the dialog shows.
            TemplateItem ti = new TemplateItem( name, localLabel );
            templates[i++] = ti;
        }

        TemplateItem selectedItem = ( TemplateItem )JOptionPane.showInputDialog( ourViewPanel.addLayoutButton,
                myBundle.getString( "Layout.add.message" ),
                myBundle.getString( "Layout.add.title" ),
                JOptionPane.QUESTION_MESSAGE, null, templates, templates[0] );
        // Cancelling or closing the dialog returns null and leaves everything unchanged.
        if( selectedItem == null )
        {
            //then the user canceled the dialog box.
            return;
        }
        //Now update the interface
        boolean inList = false;
        // Choosing a template that already has a tab just selects that tab.
        for( int i1 = 0; i1 < currentLayouts.size(); i1++ )
        {
            LayoutWrapper lw = currentLayouts.get( i1 );
            if( selectedItem.generatorName.equals( lw.layoutGeneratorName ) )
            {
                //Then we already have this tab.
                inList = true;
                currentLayoutTab = i1;
                //Now we are done the for loop.
                break;
            }
        }
        // A new tab starts with a count of 0 and no media; it exists only in currentLayouts, so
        // the next reloadView, which re-derives the list from media entries, drops it unless an
        // image has been placed in it.
        if( !inList )
        {
            LayoutWrapper lw = new LayoutWrapper();
            lw.layoutGeneratorName = selectedItem.generatorName;
            lw.mediaCount = 0;
            lw.noLayoutsFlag = false;
            currentLayouts.add( lw );
            //So force the new layout to be set as the current tab:
            currentLayoutTab = currentLayouts.size() - 1;
        }
        // currentLayouts is non-null here, so generateLayoutTabs reuses it rather than re-deriving
        // it.
        bug.logMessage( this, "calling generateLayoutTabs from command add layout..." );
        generateLayoutTabs();
    }

    private void commandRemoveLayout() throws ApplicationException, OrmException, IOException
    {
        // The tab shown for "no layout information" has no generator name and cannot be removed.
        LayoutWrapper lw = currentLayouts.get( currentLayoutTab );
        if( lw.noLayoutsFlag )
        {
            return; //then no layout to remove
        }

        // The last remaining tab is kept so currentLayouts never becomes empty, which
        // generateLayoutPanel requires.
        if( currentLayouts.size() > 0 )
        {
            if( currentLayouts.size() == 1 )
            {
                //Then its the last template
                String message = myBundle.getString( "Layout.message.last.template" );
                String title = myBundle.getString( "Layout.title.last.template" );
                JOptionPane.showMessageDialog( ourViewPanel, message, title, JOptionPane.INFORMATION_MESSAGE );
                return;
            }
        }

        //ASK IF THEY WANT TO DO THIS!
        String message = myBundle.getString( "Layout.remove.message" );
        String title = myBundle.getString( "Layout.remove.title" );
        final int result =
                JOptionPane.showConfirmDialog( ourViewPanel,
                message,
                title,
                JOptionPane.OK_CANCEL_OPTION );

        // Anything but OK, including closing the dialog, cancels the removal.
        if( result != JOptionPane.OK_OPTION )
        {
            return;
        }
        // Every placeholder entry of this layout is stripped from every study media item held in
        // memory, and each touched item is marked dirty before the whole study is saved.
        String lGenName = lw.layoutGeneratorName;
        List<MediaSourceWrapper> mediaList = patientService.getStudyMedia();
        for( MediaSourceWrapper msm : mediaList )
        {
            MediaItem mi = msm.getMedia();
            List<LayoutPlaceholderDO> lpdoList = mi.getLayoutPlaceholderList();
            // Walking backwards keeps the indices of unvisited entries valid while entries are
            // removed.
            for( int i = lpdoList.size() - 1; i >= 0; i-- )
            {
                if( lGenName.equals( lpdoList.get( i ).getLayoutName() ) )
                {
                    lpdoList.remove( i );
                    mi.setDirtyFlag( true );
                }
            }
        }
        // Saves every study media item that has a series id, not only the dirty ones.
        updateDatabase();
        // The wrapper is dropped directly and the first tab becomes current; the list is not
        // re-derived.
        currentLayouts.remove( currentLayoutTab );
        currentLayoutTab = 0;
        generateLayoutTabs();
    }

    /**
     * Rebuilds the whole view from the patient service's current study media.
     */
    private void commandReloadLayout() throws ApplicationException, OrmException
    {
        reloadView();
    }

    /**
     * Re-derives the tab list from the study media: each entry naming a registered layout adds one
     * to that layout's count, entries naming unregistered layouts are removed from their item and
     * saved, and the result is sorted by count, highest first. Example: item A with entries
     * (L1,p1) and (L2,p1) and item B with (L1,p2) give L1 a count of 2 and L2 a count of 1, so L1
     * becomes the first tab. The list always ends with at least one wrapper.
     */
    private void generateLayoutWrapperList() throws ApplicationException, OrmException, IOException
    {
        // The previous index may not exist in the new list, so selection restarts at the first
        // tab.
        currentLayoutTab = 0;

        if( currentLayouts != null )
        {
            currentLayouts.clear();
        }
        else
        {
            currentLayouts = new ArrayList<LayoutWrapper>();
        }

        //First build the list of templates that are being used by the current
        //study and the number of media items that are using that template.
        //This is so that we are sure to provide all the template info to the user first:

        if( patientService.getStudyMedia().isEmpty() )
        {
            // An empty study still gets a single "no information" tab, so tab code always has an
            // element at index 0.
            LayoutWrapper lw = new LayoutWrapper();
            lw.noLayoutsFlag = true;
            currentLayouts.add( lw );
        }
        else
        {
            for( MediaSourceWrapper msw : patientService.getStudyMedia() )
            {
                MediaItem mi = msw.getMedia();
                // The scratch list is emptied per item so each item removes only its own stale
                // entries.
                if( removeLayoutList == null )
                {
                    removeLayoutList = new ArrayList<LayoutPlaceholderDO>();
                }
                else
                {
                    removeLayoutList.clear();
                }
                for( LayoutPlaceholderDO lpdo : mi.getLayoutPlaceholderList() )
                {
                    String lName = lpdo.getLayoutName();
                    // An entry whose layout is no longer registered is only collected here,
                    // because removing it now would modify the list being iterated.
                    if( !layoutService.isLayoutRegistered( lName ) )
                    {
                        //Then the template is missing, but the media item thinks it should
                        //be visible.  So we need to fix this...
                        removeLayoutList.add( lpdo );
                    }
                    else
                    {
                        //Now we will check the template against the list we are making
                        boolean found = false;
                        LayoutWrapper lw0 = null;
                        // Linear search by generator name; counts are per entry, so an item
                        // holding two entries for one layout counts twice.
                        for( LayoutWrapper lw : currentLayouts )
                        {
                            if( lw.layoutGeneratorName.equals( lName ) )
                            {
                                found = true;
                                lw0 = lw;
                                break;
                            }
                        }
                        if( found )
                        {
                            lw0.mediaCount++;
                        }
                        else
                        {
                            lw0 = new LayoutWrapper();
                            lw0.layoutGeneratorName = lName;
                            lw0.mediaCount = 1;
                            lw0.noLayoutsFlag = false;
                            currentLayouts.add( lw0 );
                        }
                    }
                }
                // Removal happens after the loop over the item's entries has finished, which
                // avoids modifying that list during its own iteration.
                if( !removeLayoutList.isEmpty() )
                {
                    //Then some of the media items in the studyList are marked as having layouts
                    //that are no longer available, so we are will remove those layouts
                    //from the media item to marked them as dirty.
                    for( LayoutPlaceholderDO lpdo : removeLayoutList )
                    {
                        mi.getLayoutPlaceholderList().remove( lpdo );
                        mi.setDirtyFlag( true );
                        try
                        {
                            // The whole study is saved once per removed entry; an ORM failure is
                            // handled here so list building continues.
                            updateDatabase();
                        }
                        catch( OrmException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                    }
                }
            }
        }

        // Media exist but none of their entries named a registered layout, so the "no information"
        // tab is added to keep the list non-empty.
        if( ( patientService.getStudyMedia().isEmpty() == false ) && ( currentLayouts.isEmpty() ) )
        {
            bug.logMessage( this, "Study found that contains images but does not contain any layout information." );
            //We create a default no info to show.
            LayoutWrapper lw = new LayoutWrapper();
            lw.noLayoutsFlag = true;
            currentLayouts.add( lw );
        }

        // LayoutWrapper orders by ascending count, so the reversed comparator puts the highest
        // count first; Collections.sort is stable, so layouts with equal counts keep the order in
        // which they were first met.
        Collections.sort( currentLayouts, Collections.reverseOrder() );
        for( LayoutWrapper lw : currentLayouts )
        {
            bug.logMessage( this, "gen: " + lw.layoutGeneratorName + ", count: " + lw.mediaCount );
        }
    }

    /**
     * Rebuilds the tab pane from currentLayouts, deriving that list first when it is null, selects
     * currentLayoutTab, reattaches the tab listener and then draws the selected layout. It does
     * nothing further while the view or its inner display panel is not visible.
     */
    private void generateLayoutTabs() throws ApplicationException, OrmException, IOException
    {
        bug.logMessage( this, "generateLayoutTabs: Entering" );
        // The wait state is switched off later by the layout panel's paint callback.
        guiService.setGuiWait( true );
        //Setup the new layout display...
        if( ( ourViewPanel == null ) ||
                ( ourViewPanel.layoutDisplayPanelInner.isVisible() == false ) )
        {
            //In this case we are not visible, so just return
            return;
        }
        
        if( currentLayouts == null)
        {
            generateLayoutWrapperList();
        }

        //Now first remove the old tabs:
        for( ChangeListener changeListener : ourViewPanel.layoutTabPane.getChangeListeners() )
        {
            // Listeners are detached before the tabs are removed and added again, so tab changes
            // caused by the rebuild itself do not redraw layouts against a half-built tab pane.
            ourViewPanel.layoutTabPane.removeChangeListener( changeListener );
        }
        ourViewPanel.layoutTabPane.removeAll();

        //Now we gonna add the new tabs:
        for( LayoutWrapper lw : currentLayouts )
        {
            // The "no information" wrapper gets its own labelled tab without a layout lookup,
            // since it carries no generator name.
            if( lw.noLayoutsFlag )
            {
                //In this case the patient does not have a study or the study does not have
                //any images with layout information so we put up a no layouts available tab.
                ourViewPanel.layoutTabPane.addTab( myBundle.getString( "Layout.no.info.available" ), new JPanel() );
                continue;
            }

            String genName = lw.layoutGeneratorName;
            Layout layoutObject = layoutService.getLayout( genName );
            String label = layoutObject.getLocalizedLabel();
            // Tab contents are empty panels; the real layout panel is put into
            // layoutDisplayPanelInner by updateLayoutDisplay.
            ourViewPanel.layoutTabPane.addTab( label, new JPanel() );        //Just a dumb panel until we set the current one later.
        }
        // Selected before the listener is attached, so this selection does not itself redraw; the
        // explicit updateLayoutDisplay call below does.
        ourViewPanel.layoutTabPane.setSelectedIndex( currentLayoutTab );

        ourViewPanel.layoutTabPane.addChangeListener( new javax.swing.event.ChangeListener()
            {

                @Override
                public void stateChanged( ChangeEvent ce )
                {
                    // A user tab switch stores the new index and draws that layout.
                    int i = ourViewPanel.layoutTabPane.getSelectedIndex();
                    currentLayoutTab = i;
                    try
                    {
                        try
                        {
                            bug.logMessage( this, "Calling updateLayoutDisplay from tab state changed listener." );
                            updateLayoutDisplay();
                        }
                        catch( OrmException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                    }
                    catch( ApplicationException ex )
                    {
                        Application.getInstance().requestApplicationShutdown( ex );
                    }
                }
            } );
        //Now call updateLayoutDisplay to create the current JPanel.
        updateLayoutDisplay();
        bug.logMessage( this, "generateLayoutTabs: Leaving" );
    }

    /**
     * Creates the filmstrip, sizes it, adds it to mainPanel, shows the study media through the
     * patient module's media source and adds a recycle-bin entry to its menu.
     */
    private void generateFilmstrip() throws ApplicationException
    {
        ourFilmStrip = filmstripService.generateFilmstrip( true );
        ourViewPanel.mainPanel.add( ourFilmStrip.getJPanel(), BorderLayout.SOUTH );
        Dimension newSize = new Dimension( FILM_STRIP_HEIGHT, FILM_STRIP_HEIGHT );
        ourFilmStrip.getJPanel().setPreferredSize( newSize );
        ourFilmStrip.getJPanel().setMinimumSize( newSize );
        ourFilmStrip.setSource( patientServiceStudyMediaSource );
        // The filmstrip gets the patient service's study media list, the same list whose indices
        // the placeholder drop handler uses.
        ourFilmStrip.setMediaList( patientService.getStudyMedia() );
        List<JMenuItem> compList = new ArrayList<JMenuItem>();
        JMenuItem sendToRecycleBin = new JMenuItem();
        sendToRecycleBin.setText( myBundle.getString( "Layout.Send.to.Recycle.Bin" ) );
        sendToRecycleBin.setIcon( iconService.getIcon( "trash_16.png" ) );
        sendToRecycleBin.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent ae )
                {
                    // The menu item acts on the thumbnail last clicked, plus anything else
                    // selected in the strip, through commandDeleteFilmstripMedia.
                    MediaSourceWrapper msw = ourFilmStrip.getLastClickedMSW();
                    try
                    {
                        try
                        {
                            commandDeleteFilmstripMedia( msw );
                        }
                        catch( OrmException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                    }
                    catch( ApplicationException ex )
                    {
                        Application.getInstance().requestApplicationShutdown( ex );
                    }
                }
            } );
        compList.add( sendToRecycleBin );
        ourFilmStrip.setAdditionalMenuItems( compList );

        //setup the filmstrip hide/show button.
        if( defaultFilmStripVisibility )
        {
            // The arrow text is the only sign of the strip's state; the pair swaps on each toggle.
            ourViewPanel.filmstripHideShowButton.setText( "<html>vvv</html>" );
        }
        else
        {
            ourViewPanel.filmstripHideShowButton.setText( "<html>^^^</html>" );
            ourFilmStrip.getJPanel().setVisible( false );
        }

        ourViewPanel.filmstripHideShowButton.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent ae )
                {
                    try
                    {
                        // Flips the strip, swaps the arrow text and records the new state.
                        if( ourFilmStrip.getJPanel().isVisible() )
                        {
                            ourFilmStrip.getJPanel().setVisible( false );
                            ourViewPanel.filmstripHideShowButton.setText( "<html>^^^</html>" );
                            ourViewPanel.revalidate();
                            ourViewPanel.repaint();
                            defaultFilmStripVisibility = false;
                        }
                        else
                        {
                            ourFilmStrip.getJPanel().setVisible( true );
                            ourViewPanel.filmstripHideShowButton.setText( "<html>vvv</html>" );
                            ourViewPanel.revalidate();
                            ourViewPanel.repaint();
                            defaultFilmStripVisibility = true;
                        }
                    }
                    catch( ApplicationException ex )
                    {
                        Application.getInstance().requestApplicationShutdown( ex );
                    }
                }
            } );
    }

    /**
     * Filmstrip clicks need no handling in this view.
     */
    public void filmstripThumbnailClicked( MediaSourceWrapper msw ) throws ApplicationException
    {
        //Nothing to do here.
    }

    
    
    /**
     * A JPanel that notifies a listener after every paintComponent call; generateLayoutPanel uses
     * it to switch off the wait state once the layout has actually been painted.
     */
    private class SpecialJPanel extends JPanel
    {

        private ActionListener paintAllDone;

        public SpecialJPanel()
        {
            //So no specail features, just a normal JPanel
        }

        public void setPaintActionListener( ActionListener al )
        {
            paintAllDone = al;
        }

        @Override
        protected void paintComponent( Graphics g )
        {
            super.paintComponent( g );
            if( paintAllDone != null )
            {
                // Runs after the panel's own painting, on every repaint rather than only the
                // first; the event carries this panel as source with id 0 and no command.
                paintAllDone.actionPerformed( new ActionEvent( this, 0, null ) );
            }
        }
    }

    /**
     * One tab's record: the layout generator name, how many media entries reference it and whether
     * it is the "no information" tab, whose name stays null. Natural order is ascending count,
     * which generateLayoutWrapperList reverses.
     */
    private class LayoutWrapper implements Comparable
    {

        public String layoutGeneratorName;
        int mediaCount = 0;
        boolean noLayoutsFlag = false;

        /**
         * The raw Comparable forces the cast; comparing with anything other than a LayoutWrapper
         * throws ClassCastException.
         */
        @Override
        public int compareTo( Object o )
        {
            LayoutWrapper lw = ( LayoutWrapper )o;
            int testMediaCount = lw.mediaCount;

            // Example: counts 3 against 5 return -1, 5 against 3 return 1, equal counts return 0.
            if( mediaCount < testMediaCount )
            {
                return -1;
            }
            if( mediaCount > testMediaCount )
            {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Pairs a template's generator name with its localized label; JOptionPane shows choices
     * through toString, so the user sees the label while the chosen item still carries the name.
     */
    private class TemplateItem
    {

        public String localizedLabel;
        public String generatorName;

        public TemplateItem( String genName, String label )
        {
            generatorName = genName;
            localizedLabel = label;
        }

        @Override
        public String toString()
        {
            return localizedLabel;
        }
    }

    /**
     * The same label is returned whichever source is passed in.
     */
    @Override
    public String getLocalizedSourceLabel( MediaSource source )
    {
        return myBundle.getString( "Layout.local.label" );
    }

    @Override
    public int getSourceImageCount( MediaSource source )
    {
        return 0;
    }

    /**
     * Returns the field itself, so callers see it cleared and refilled whenever
     * generateLayoutPanel runs.
     */
    @Override
    public List<MediaSourceWrapper> getSourceImageList( MediaSource source ) throws ApplicationException
    {
        return currentLayoutMedia;
    }

    @Override
    public void transferringImageFromSource( MediaSource source, MediaSourceWrapper media ) throws ApplicationException
    {
    }

    @Override
    public void launchSpeciesBreedForm( JDialog parent ) throws ApplicationException
    {
    }

    /**
     * Fixed texts for the side panel; its changing content comes from updateSidePanel.
     */
    private void generateSidePanels() throws ApplicationException
    {
        ourViewPanel.topLabel.setText( myBundle.getString( "Layout.details" ) );

        ourViewPanel.patientInfoPanel.setBorder( BorderFactory.createTitledBorder(
                myBundle.getString( "Layout.Patient.Info" ) ) );

        ourViewPanel.studyInfoLabel.setText( myBundle.getString( "Layout.Select.Study" ) );
        ourViewPanel.studyGoButton.setText( myBundle.getString( "Layout.Go.Button.Text" ) );
    }

    /**
     * An id of 0 marks the "no studies" entry that updateSidePanel adds; any other entry becomes
     * the current study of the current patient, who must then exist.
     */
    private void commandStudyGoButtonPressed() throws ApplicationException, OrmException
    {
        StudyListDTO slDTO = ( StudyListDTO )ourViewPanel.studySelectionComboBox.getSelectedItem();
        if( slDTO != null )
        {
            if( slDTO.getId().equals( new Long( 0 ) ) == false )
            {
                PatientEntity pe = patientService.getCurrentPatient();
                patientService.setCurrentOwnerPatientStudy( null, pe.getId(), slDTO.getId() );
            }
        }
    }

    /**
     * Refreshes the study combo box and the patient information pane from the patient service.
     * Without a patient the combo holds only the "no studies" entry and the pane shows a message;
     * otherwise the pane lists name, warnings, ID and date of birth, plus owners, species, breed
     * and colour in the Vet format.
     */
    private void updateSidePanel() throws ApplicationException, OrmException
    {
        if( ourViewPanel == null )
        {
            return;
        }
        PatientEntity currentPatient = patientService.getCurrentPatient();
        // Local variable that shadows the field of the same name.
        StudyEntity currentStudy = patientService.getCurrentStudy();

        List<StudyListDTO> slDTOList;
        if( currentPatient != null )
        {
            slDTOList = studyDAO.retrieveStudiesForPatient( currentPatient.getId() );
        }
        else
        {
            slDTOList = new ArrayList<StudyListDTO>();
        }

        // Go stays disabled when the patient has no studies or no patient is current.
        if( slDTOList.size() == 0 )
        {
            ourViewPanel.studyGoButton.setEnabled( false );
        }
        else
        {
            ourViewPanel.studyGoButton.setEnabled( true );
        }

        // JComboBox fires action events when an item is added to an empty box or the selection
        // changes, so the listener is removed first; otherwise repopulating would switch the
        // current study from inside this refresh.
        for( ActionListener al : ourViewPanel.studySelectionComboBox.getActionListeners() )
        {
            ourViewPanel.studySelectionComboBox.removeActionListener( al );
        }
        ourViewPanel.studySelectionComboBox.removeAllItems();

        for( StudyListDTO slDTO : slDTOList )
        {
            ourViewPanel.studySelectionComboBox.addItem( slDTO );
            // The entry whose id matches the current study is selected.
            if( ( currentStudy != null ) && ( slDTO.getId().equals( currentStudy.getId() ) ) )
            {
                ourViewPanel.studySelectionComboBox.setSelectedItem( slDTO );
            }
        }
        // Sentinel entry with id 0 so the box is never empty; commandStudyGoButtonPressed ignores
        // it.
        if( slDTOList.size() == 0 )
        {
            StudyListDTO slDTO = new StudyListDTO();
            slDTO.setId( new Long( 0 ) );
            slDTO.setName( myBundle.getString( "Layout.No.Studies" ) );
            ourViewPanel.studySelectionComboBox.addItem( slDTO );
        }
        // Attached only after the items are in place, so filling the box does not reach it.
        ourViewPanel.studySelectionComboBox.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent ae )
                {
                    StudyListDTO slDTO = ( StudyListDTO )ourViewPanel.studySelectionComboBox.getSelectedItem();
                    try
                    {
                        try
                        {
                            if( slDTO != null )
                            {
                                // Switching studies goes through the patient service with no owner
                                // or patient given.
                                patientService.setCurrentOwnerPatientStudy( null, null, slDTO.getId() );
                            }
                        }
                        catch( OrmException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                    }
                    catch( ApplicationException ex )
                    {
                        Application.getInstance().requestApplicationShutdown( ex );
                    }
                }
            } );

        JTextPane pane = ourViewPanel.patientInfoTextPane;
        String newline = "\n";
        String doubleNewLine = "\n\n";
        StyledDocument doc = pane.getStyledDocument();

        // The "title", "bold", "regular" and "message" styles used below come from this call.
        TextUtilities.addStylesToDocument( doc );
        try
        {
            // Clears the whole document before refilling; a BadLocationException is ignored.
            doc.remove( 0, doc.getLength() );
        }
        catch( BadLocationException ex )
        {
        }

        // Without a patient only the message is shown.
        if( currentPatient == null )
        {
            TextUtilities.appendString( pane, doc, newline
                    + myBundle.getString( "Layout.No.Patient" )
                    + doubleNewLine
                    + myBundle.getString( "Layout.No.Patient.message" ), "message" );

            return;
        }

        TextUtilities.appendString( pane, doc, newline, "regular" );

        String patientName = TextUtilities.concatinateNamesFML( currentPatient.getPatientFirstName(),
                currentPatient.getPatientMiddleName(), currentPatient.getPatientLastName() );

        pane.setLogicalStyle( doc.getStyle( "title" ) ); // apply the style "title"

        TextUtilities.appendString( pane, doc, patientName + doubleNewLine, "title" );

        // The deleted and STAT flags each add a warning line under the name.
        if( currentPatient.isDeleted() )
        {
            TextUtilities.appendString( pane, doc, myBundle.getString( "Layout.Warning.deleted.patient" ) + doubleNewLine, "message" );
        }

        //Flag STAT patients.
        if( currentPatient.isStatPatient() )
        {
            TextUtilities.appendString( pane, doc, myBundle.getString( "Layout.STAT.Patient.message" ) + doubleNewLine, "message" );
        }

        // Owners appear only in the Vet format; several owners are joined with slashes on one
        // line.
        if( formatService.isVetFormat() == true )
        {
            TextUtilities.appendString( pane, doc, myBundle.getString( "Layout.Owner.field.Vet" ), "bold" );
            if( currentPatient.getOwners().size() > 0 )
            {
                boolean firstFlag = true;
                for( OwnerEntity oe : currentPatient.getOwners() )
                {
                    if( firstFlag )
                    {
                        firstFlag = false;
                    }
                    else
                    {
                        TextUtilities.appendString( pane, doc, "/", "regular" );
                    }
                    TextUtilities.appendString( pane, doc, TextUtilities.concatinateNamesLFM( oe.getOwnerFirstName(), oe.getOwnerMiddleName(), oe.getOwnerLastName() ), "regular" );
                }
                TextUtilities.appendString( pane, doc, newline, "regular" );
            }
            else
            {
                TextUtilities.appendString( pane, doc, myBundle.getString( "Layout.no.owners.message.Vet" ) + newline, "regular" );
            }

        }

        // The patient ID follows in every format.
        TextUtilities.appendString( pane, doc, myBundle.getString( "Layout.Patient.ID.field" ), "bold" );
        TextUtilities.appendString( pane, doc, currentPatient.getPatientId() + newline, "regular" );

        // Shown when no species is found.
        String none = this.myBundle.getString( "Layout.None" );

        if( formatService.isVetFormat() == true )
        {
            // Species and breed are stored as ids and looked up in the list service; a missing
            // species shows the "none" text, a missing breed the "other" text.
            String value = listSvc.findKey( "species", currentPatient.getPatientSpeciesId() );
            TextUtilities.appendString( pane, doc, myBundle.getString( "Layout.Species.field.Vet" ), "bold" );
            TextUtilities.appendString( pane, doc, TextUtilities.convertEmptyNullString( value, none ) + newline, "regular" );

            value = listSvc.findKey( "breed", currentPatient.getPatientBreedId() );
            TextUtilities.appendString( pane, doc, myBundle.getString( "Layout.Breed.field.Vet" ), "bold" );
            TextUtilities.appendString( pane, doc, TextUtilities.convertEmptyNullString( value, myBundle.getString( "Layout.Other.Vet" ) ) + newline, "regular" );
        }

        TextUtilities.appendString( pane, doc, myBundle.getString( "Layout.DOB.Field" ), "bold" );
        // The date of birth is turned into a Date from its long value and printed in the default
        // locale's medium date style; without one, "---" is shown.
        if( currentPatient.getPatientDOB() != null )
        {
            DateFormat df = DateFormat.getDateInstance( DateFormat.MEDIUM );
            Date date = new Date( currentPatient.getPatientDOB() );
            String value = df.format( date );
            TextUtilities.appendString( pane, doc, value + newline, "regular" );
        }
        else
        {
            TextUtilities.appendString( pane, doc, "---" + newline, "regular" );
        }

        if( formatService.isVetFormat() == true )
        {
            TextUtilities.appendString( pane, doc, myBundle.getString( "Layout.Color.field.Vet" ), "bold" );
            TextUtilities.appendString( pane, doc, TextUtilities.convertNullToEmptyString( currentPatient.getPatientColor() ) + newline, "regular" );
        }
        // Moving the caret to the start scrolls the pane to the top of the text.
        pane.setCaretPosition( 0 ); //Move to top of info
    }

    /**
     * Replaces the content of the inner display panel with a freshly built layout panel for
     * currentLayoutTab, enables the remove button except on the "no information" tab and paints at
     * once; nothing happens while the view or inner panel is not visible.
     */
    private void updateLayoutDisplay() throws ApplicationException, OrmException
    {
        //Check to see if we need to refresh at all:
        if( ( ourViewPanel == null ) ||
                ( ourViewPanel.layoutDisplayPanelInner.isVisible() == false ) )
        {
            //In this case we are not visible, so just return
            return;
        }

        //Remove the old layout panel:
        ourViewPanel.layoutDisplayPanelInner.removeAll();
        // Switched off by the layout panel's paint callback, not in this method.
        guiService.setGuiWait( true );

        //Now build the layout panel.
        generateLayoutPanel();

        // Expects currentLayoutTab to be a valid index into currentLayouts, which
        // generateLayoutPanel has already checked for emptiness.
        LayoutWrapper lw = currentLayouts.get( currentLayoutTab );

        if( lw.noLayoutsFlag )
        {
            ourViewPanel.removeLayoutButton.setEnabled( false );
        }
        else
        {
            ourViewPanel.removeLayoutButton.setEnabled( true );
        }

        ourCurrentLayoutPanel.setBackground( layoutBackgroundColor );

        bug.logMessage( this, "calling add panel" );
        ourViewPanel.layoutDisplayPanelInner.add( ourCurrentLayoutPanel );
        bug.logMessage( this, "calling revalidate" );
        ourViewPanel.layoutDisplayPanelInner.revalidate();
        bug.logMessage( this, "calling repaint" );
        // Reports completion after the per-placeholder progress from generateLayoutPanel.
        guiService.setGuiWaitProgress( 1, 1 );

        //Force an immediate paint of the new layout panel.
        Dimension size = ourCurrentLayoutPanel.getSize();
        // paintImmediately paints synchronously, so the layout panel's paint callback fires before
        // this method returns and queues the end of the wait state. The region starts at the inner
        // panel's origin and has the layout panel's size.
        ourViewPanel.layoutDisplayPanelInner.paintImmediately( new Rectangle(size));
        
    }

    /**
     * Builds the panel for the selected tab. The template's placeholder extents are scaled
     * uniformly to fit the inner display panel less a 10-pixel border and any border insets, and
     * centred on the other axis; each placeholder then gets an ImageDisplayPanel at its scaled
     * rectangle, showing the assigned image or a blank labelled image.
     */
    private void generateLayoutPanel() throws ApplicationException, OrmException
    {
        // Callers rely on at least one wrapper existing; an empty list is reported as an
        // application error instead of an index failure.
        if( currentLayouts.isEmpty() )
        {
            throw new ApplicationException( "Error 198: Unable to generate layouts, no layout wrappers available.  There should be as least 1." );
        }

        LayoutWrapper lw = currentLayouts.get( currentLayoutTab );

        // A new panel each time, so the previous panel's selection is gone unless
        // reselectComponents restores it.
        ourCurrentLayoutPanel = new SpecialJPanel();
        // The wait state is switched off through invokeLater, so it happens after the current
        // paint has finished.
        ourCurrentLayoutPanel.setPaintActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent ae )
                {
                    //Then the paintAll event is done, so we have to send the repaint done request.
                    SwingUtilities.invokeLater( new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                guiService.setGuiWait( false );
                            }
                        } );
                }
            } );

        // The "no information" tab shows this empty panel.
        if( lw.noLayoutsFlag )
        {
            return;
        }
        String layoutGenName = lw.layoutGeneratorName;

        Layout layout = layoutService.getLayout( layoutGenName );
        // Margin inside the display area, applied again to each placeholder's position below.
        int border = 10;

        final Rectangle parentBounds;
        // Insets of a border are subtracted so the layout stays clear of it.
        if( ourViewPanel.layoutDisplayPanelInner.getBorder() != null )
        {
            //Then parent has a border, need to remove it...
            Insets insets = ourViewPanel.layoutDisplayPanelInner.getBorder().getBorderInsets( ourViewPanel.layoutDisplayPanelInner );
            parentBounds = new Rectangle( border + insets.left,
                    border + insets.top,
                    ( ourViewPanel.layoutDisplayPanelInner.getSize().width ) - ( 2 * border ) - insets.left - insets.right,
                    ( ourViewPanel.layoutDisplayPanelInner.getSize().height ) - ( 2 * border ) - insets.top - insets.bottom );
        }
        else
        {
            // Example without a border: an 820 by 620 display area gives bounds at (10, 10) sized
            // 800 by 600.
            parentBounds = new Rectangle( border,
                    border,
                    ( ourViewPanel.layoutDisplayPanelInner.getSize().width ) - ( 2 * border ),
                    ( ourViewPanel.layoutDisplayPanelInner.getSize().height ) - ( 2 * border ) );
        }

        Rectangle dollExtents = layout.getPlaceholderExtents();
        Rectangle panelBounds = new Rectangle();

        // The two aspect ratios decide which axis limits the layout.
        double displayRatio = parentBounds.getWidth() / parentBounds.getHeight();
        double diagramRatio = dollExtents.getWidth() / dollExtents.getHeight();
        double panelX = 0, panelY = 0, panelWidth, panelHeight;
        double scaleX = 0, scaleY = 0;
        double originalWidth = dollExtents.getWidth();
        double originalHeight = dollExtents.getHeight();

        // Layout relatively wider than the area: full width, height from the ratio, centred
        // vertically. Example: extents 1000 by 500 (ratio 2.0) in 800 by 600 (ratio 1.33) give 800
        // by 400 at y = 10 + (600 - 400) / 2 = 110. Equal ratios also take this branch.
        if( diagramRatio >= displayRatio )
        {
            panelWidth = parentBounds.getWidth();
            panelHeight = panelWidth / diagramRatio;
            panelX = parentBounds.getX();
            panelY = parentBounds.getY() + ( parentBounds.getHeight() - panelHeight ) / 2;
        }
        else
        {
            // Layout relatively taller: full height, width from the ratio, centred horizontally.
            panelHeight = parentBounds.getHeight();
            panelWidth = panelHeight * diagramRatio;
            panelX = parentBounds.getX() + ( parentBounds.getWidth() - panelWidth ) / 2;
            panelY = parentBounds.getY();
        }

        panelBounds.setRect( panelX, panelY, panelWidth, panelHeight );

        // Because the aspect ratio is kept, both scales are equal apart from rounding; in the
        // example above 800 / 1000 gives 0.8.
        scaleX = panelWidth / dollExtents.getWidth();
        scaleY = panelHeight / dollExtents.getHeight();

        // Size is pinned through preferred, minimum and maximum so a layout manager honouring
        // those sizes keeps the computed size.
        ourCurrentLayoutPanel.setBounds( panelBounds );
        ourCurrentLayoutPanel.setSize( panelBounds.getSize() );
        ourCurrentLayoutPanel.setPreferredSize( panelBounds.getSize() );
        ourCurrentLayoutPanel.setMaximumSize( panelBounds.getSize() );
        ourCurrentLayoutPanel.setMinimumSize( panelBounds.getSize() );
        ourCurrentLayoutPanel.setAlignmentX( Component.CENTER_ALIGNMENT );
        ourCurrentLayoutPanel.setAlignmentY( Component.CENTER_ALIGNMENT );

        // Null layout, so each placeholder panel keeps the absolute bounds set below.
        ourCurrentLayoutPanel.setLayout( null );
        // Refilled with one wrapper per placeholder in the loop below.
        currentLayoutMedia.clear();
        Set<String> ptNames = layout.getPlaceholderNames();
        Iterator<String> it = ptNames.iterator();

        // Extents need not start at 0, so placeholder coordinates are shifted by the extents'
        // origin before scaling.
        double offSetX = dollExtents.getX(), offSetY = dollExtents.getY();

        Placeholder placeholder = new Placeholder();
        Rectangle placeholderBounds = new Rectangle();
        // Starts at -1 so the first placeholder gets index 0 in its LayoutInfo and in the progress
        // report.
        int placeholdersCount = -1;
        LayoutInfo labelInfo = null;
        while( it.hasNext() )
        {
            placeholdersCount++;
            String ptName = it.next();
            placeholder = layout.getPlaceholder( ptName );
            // The image assigned to this layout and placeholder, or null when none is.
            MediaSourceWrapper msw = findImageByLayoutPlaceholder( layoutGenName, ptName );
            MediaItem mi = null;
            if( msw != null )
            {
                mi = msw.getMedia();
            }
            // Example: desiredX 300 with extents starting at x 100 and scale 0.8 gives (300 - 100)
            // * 0.8 + 10 = 170. Rectangle.setRect with doubles rounds outward to whole pixels.
            placeholderBounds.setRect(
                    ( ( placeholder.getDesiredX() - offSetX ) * scaleX ) + border,
                    ( ( placeholder.getDesiredY() - offSetY ) * scaleY ) + border,
                    placeholder.getDesiredWidth() * scaleX,
                    placeholder.getDesiredHeight() * scaleY );

            // Each panel is named after its placeholder; createSelectedList and reselectComponents
            // remember and restore selection by these names.
            ImageDisplayPanel ptPanel = new ImageDisplayPanel();
            ptPanel.setBounds( placeholderBounds );
            ptPanel.setSize( placeholderBounds.getSize() );
            ptPanel.setBackground( layoutBackgroundColor );
            ptPanel.setOpaque( true );
            ptPanel.setName( ptName );
            ptPanel.setBorder( new CustomBorder( Color.WHITE, 1, false ) );
            Double swCompareWidth = placeholderBounds.getSize().getWidth();
            Double swCompareHeight = placeholderBounds.getSize().getHeight();

            // Empty placeholders get a new wrapper holding a blank image bearing the placeholder
            // label, and a LayoutInfo whose label flag is true; that flag makes clicks, selection,
            // popups and drops from the panel leave it alone.
            if( mi == null )
            {
                msw = new MediaSourceWrapper();
                msw.setMedia( getBlankImage( placeholderBounds.width, placeholderBounds.height, placeholder.getLocalizedLabel() ) );
                msw.setCustomObject( new LayoutInfo( placeholdersCount, true, layoutGenName, ptName ) );
            }
            else
            {
                msw.setCustomObject( new LayoutInfo( placeholdersCount, false, layoutGenName, ptName ) );
                // Thumbnails are used when enabled and the slot is under 400 pixels in width or
                // height: 380 by 500 uses a thumbnail, 420 by 420 the full image.
                if( ( useThumbnailImages ) && ( ( 400d > swCompareWidth ) || ( 400d > swCompareHeight ) ) )
                {
                    ptPanel.useThumbnailInsteadOfFullImage( true );
                }
            }
            // Set on real and blank wrappers alike, so popups and menus name the placeholder.
            msw.setLocalizedLabel( placeholder.getLocalizedLabel() );

            ptPanel.setHorizonalJustification( ImageDisplayPanel.CENTER );
            ptPanel.setVerticalJustification( ImageDisplayPanel.CENTER );
            ptPanel.setMediaSourceWrapper( msw );
            ptPanel.setToolTipText( placeholder.getLocalizedLabel() );
            // The preference is stored positively but the panel takes the disabled form.
            ptPanel.setSlowTreamtentsDisabled( !enableSlowTreatments );

            // Every placeholder, filled or blank, becomes an entry of this source's image list.
            currentLayoutMedia.add( msw );

            ptPanel.addMouseListener( new MouseListener()
                {

                    @Override
                    public void mouseClicked( MouseEvent me )
                    {
                    }

                    @Override
                    public void mouseEntered( MouseEvent me )
                    {
                        // Entering a panel makes it the drop target only while a press is in
                        // progress.
                        ImageDisplayPanel idp = ( ImageDisplayPanel )me.getSource();
                        MediaSourceWrapper msw = idp.getMediaSourceWrapper();
                        //Then we are dragging....
                        if( dndTarget != null )
                        {
                            dndTarget = msw;
                        }
                    }

                    @Override
                    public void mouseExited( MouseEvent me )
                    {
                        ImageDisplayPanel idp = ( ImageDisplayPanel )me.getSource();
                        MediaSourceWrapper msw = idp.getMediaSourceWrapper();
                        //Then we are dragging....
                        if( dndTarget != null )
                        {
                            // Leaving a panel while a press is in progress shows the move cursor.
                            Application.getJFrame().setCursor( Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR ) );
                        }
                    }

                    @Override
                    public void mousePressed( MouseEvent me )
                    {
                        // Every press provisionally makes the pressed panel's wrapper the target;
                        // a drop only happens if the target later changes to a different panel.
                        ImageDisplayPanel idp = ( ImageDisplayPanel )me.getSource();
                        MediaSourceWrapper msw = idp.getMediaSourceWrapper();
                        //Then we are dragging....
                        dndTarget = msw;
                        // Under X11 the popup trigger comes with the press.
                        if( me.isPopupTrigger() ) mouseReleased( me );
                    }

                    @Override
                    public void mouseReleased( MouseEvent me )
                    {
                        // Swing delivers the release to the component that received the press, so
                        // msw is the dragged panel's wrapper while dndTarget is the panel last
                        // entered.
                        ImageDisplayPanel idp = ( ImageDisplayPanel )me.getSource();
                        MediaSourceWrapper msw = idp.getMediaSourceWrapper();
                        LayoutInfo originatorInfo = null;
                        if( msw.getCustomObject() instanceof LayoutInfo )
                        {
                            originatorInfo = ( LayoutInfo )msw.getCustomObject();
                        }
                        // Popup first, then drop, then plain clicks; the branches exclude each
                        // other.
                        if( me.isPopupTrigger() )
                        {
                            try
                            {
                                //Then a popup menu should be displayed.
                                if( ( originatorInfo != null ) && ( !originatorInfo.isLayoutLabel() ) )
                                {
                                    // Only filled placeholders get a popup; createPopup returns
                                    // null when the database has no image in that placeholder.
                                    String pName = originatorInfo.getPlaceholderName();
                                    JPopupMenu popup = createPopup( msw, pName );
                                    if( popup != null )
                                    {
                                        // Opened ten pixels up and left of the pointer.
                                        popup.show( ( Component )me.getSource(), me.getX() - 10, me.getY() - 10 );
                                    }
                                }
                            }
                            catch( ApplicationException ex )
                            {
                                Application.getInstance().requestApplicationShutdown( ex );
                            }
                        }
                        else if( ( dndTarget != null ) && ( dndTarget != msw ) )
                        {
                            // A release after the target moved to a different panel is treated as
                            // a drop of msw onto dndTarget.
                            try
                            {
                                try
                                {
                                    //dropping the image on itself not allowed
                                    dndEvent( msw, dndTarget );
                                }
                                catch( OrmException ex )
                                {
                                    ormService.handleOrmException( ex );
                                }
                                catch( IOException ex )
                                {
                                    ormService.handleOrmException( ex );
                                }
                            }
                            catch( ApplicationException ex )
                            {
                                Application.getInstance().requestApplicationShutdown( ex );
                            }
                        }
                        else if( me.getButton() == MouseEvent.BUTTON1 )
                        {
                            // The first click of a double click also toggles the selection, so by
                            // the second event the panel has flipped once; a double click on an
                            // unselected panel therefore finds it selected.
                            if( me.getClickCount() == 1 )
                            {
                                //Then we want to toggle the selection state of the image:
                                ImageDisplayPanel ptPanel = ( ImageDisplayPanel )me.getSource();
                                msw = ptPanel.getMediaSourceWrapper();
                                LayoutInfo li = null;
                                if( msw.getCustomObject() instanceof LayoutInfo )
                                {
                                    li = ( LayoutInfo )msw.getCustomObject();
                                }
                                if( ( li == null ) || ( li.isLayoutLabel() ) )
                                {
                                    //so we are on the label.
                                }
                                else
                                {
                                    // Label panels are never toggled, so blank placeholders cannot
                                    // join a selection by clicking.
                                    ptPanel.setSelected( !ptPanel.isSelected() );
                                    ptPanel.repaint();
                                }
                            }
                            else if( me.getClickCount() == 2 )
                            {
                                // A double click passes the clicked wrapper plus the selection to
                                // the double-click service; a single selected placeholder is
                                // expanded to all the patient's images in it.
                                LayoutInfo li = null;
                                if( msw.getCustomObject() instanceof LayoutInfo )
                                {
                                    li = ( LayoutInfo )msw.getCustomObject();
                                }
                                if( ( li == null ) || ( li.isLayoutLabel() ) )
                                {
                                    //so we are on the label.
                                }
                                else
                                {
                                    try
                                    {
                                        //Now display selected list
                                        List<MediaSourceWrapper> selectedList = createSelectedList( true );
                                        doubleClickService.setSourceClicked( "Image" );
                                        doubleClickService.handleMediaDoubleClicked( LayoutGuiModule.this, msw, selectedList );
                                    }
                                    catch( ApplicationException ex )
                                    {
                                        Application.getInstance().requestApplicationShutdown( ex );
                                    }
                                }
                            }
                        }

                        // Every release ends any drag and restores the default cursor, including
                        // the popup path entered from mousePressed.
                        dndTarget = null;
                        Application.getJFrame().setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
                    }
                } );

            //add drag and drop ability
            ptPanel.setDragAndDropHandler( new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // Handles drops from the filmstrip: the panel reports the index of the
                        // dropped thumbnail, which is applied to the patient service's study
                        // media, the list given to the filmstrip.
                        int fIndex = ptPanel.getDragAndDropIndex();
                        bug.logMessage( "layoutgui2", "filmstrip index = " + fIndex );
                        // Every panel built here carries a LayoutInfo, so the cast holds for
                        // filled and blank placeholders alike.
                        final LayoutInfo li = ( LayoutInfo )ptPanel.getMediaSourceWrapper().getCustomObject();
                        String layoutName = li.getLayoutGenerateName();
                        String placeName = li.getPlaceholderName();
                        bug.logMessage( "layoutgui2", "layout/place of current media wrapper = " + layoutName + "/" + placeName );
                        MediaSourceWrapper mwdo = patientService.getStudyMedia().get( fIndex );
                        MediaItem mi = mwdo.getMedia();
                        try
                        {
                            // Assigns the dropped item to this placeholder and mirrors the entry
                            // into other layouts sharing the placeholder name.
                            addLayoutPlaceholderToMedia( mi, patientService.getStudyMedia(), layoutName, placeName );
                            try
                            {
                                bug.logMessage( this, "Calling updateLayoutDisplay from drag and drop handler." );
                                // The display is rebuilt from the in-memory entries before the
                                // study is saved.
                                updateLayoutDisplay();
                                updateDatabase();
                            }
                            catch( OrmException ex )
                            {
                                ormService.handleOrmException( ex );
                            }
                            catch( IOException ex )
                            {
                                ormService.handleOrmException( ex );
                            }
                        }
                        catch( ApplicationException ex )
                        {
                            Application.getInstance().requestApplicationShutdown( ex );
                        }
                    }
                } );
            ourCurrentLayoutPanel.add( ptPanel );
            // Progress is the placeholder index out of the placeholder count.
            guiService.setGuiWaitProgress( placeholdersCount, ptNames.size() );
        }

    }

    /**
     * Searches the study media for an item with an entry for this layout and placeholder. An entry
     * marked good is returned at once; otherwise the last matching item found is returned, or null
     * when none match. Example: A (not good), B (good) and C (not good) all matching returns B; A
     * and C alone return C.
     */
    private MediaSourceWrapper findImageByLayoutPlaceholder( String layoutName, String placeholderName ) throws ApplicationException
    {
        MediaSourceWrapper returnImage = null;
        for( MediaSourceWrapper msw : patientService.getStudyMedia() )
        {
            for( LayoutPlaceholderDO lpdo : msw.getMedia().getLayoutPlaceholderList() )
            {
                if( lpdo.getLayoutName().equals( layoutName ) && lpdo.getPlaceholderName().equals( placeholderName ) )
                {
                    if( lpdo.isGood() )
                    {
                        //Then we have the good image, returned it as found:
                        return msw;
                    }
                    //Otherwise, since this is not a good image, if we don't allready
                    //have an image, we will at least return this one.  If we do
                    //allready have an image, keep it and look for another good
                    //one.
                    returnImage = msw;
                }
            }
        }
        return returnImage;
    }

    /**
     * Loads every series of the current patient through the series DAO and returns each item that
     * has an entry with this placeholder name in any layout, in load order, at most once per item.
     * Load errors are logged and a possibly empty list is returned. A current patient must exist.
     */
    private List<MediaSourceWrapper> findImagesByLayoutPlaceholder( String placeholderName ) throws ApplicationException
    {        
        List<MediaSourceWrapper> returnList = new ArrayList<MediaSourceWrapper>();
        PatientEntity patient = patientService.getCurrentPatient();
        Long pid = patient.getId();

        try
        {
            // These wrappers come from the DAO rather than from the study media list the display
            // uses.
            List<MediaSourceWrapper> deepCopy = seriesDAO.retrieveAllSeriesFromPatient( pid, false, true );
            for( MediaSourceWrapper msw : deepCopy )
            {
                //Figure out if we have a image with the placeholder name in the layouts:
                List<LayoutPlaceholderDO> lpList = msw.getMedia().getLayoutPlaceholderList();
                
                boolean foundIt = false;
                for( LayoutPlaceholderDO lpdo : lpList )
                {
                    // One item often holds the same placeholder name in several layouts, since
                    // drops mirror it; foundIt keeps the item from being added more than once.
                    if( lpdo.getPlaceholderName().equals( placeholderName ) && !foundIt)
                    {
                        foundIt = true;
                        returnList.add(msw);                        
                    }                        
                }
            }

        }
        catch( OrmException ex )
        {
            // Only logged; the caller sees a shorter or empty list.
            this.bug.logMessage( this, ex.getMessage() );
        }
        catch( IOException ex )
        {
            this.bug.logMessage( this, ex.getMessage() );
        }        
        return returnList;
    }

    /**
     * Paints a black image of the given size with the label word-wrapped in 14-point bold white
     * text, for placeholders without an image. Words join a line while the line plus a 5-pixel
     * margin stays narrower than the image; a word too wide on its own is drawn alone.
     */
    private ImageWrapper getBlankImage( int width, int height, String label )
    {
        //Create image
        BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        Graphics2D renderTarget = ( Graphics2D )img.getGraphics();

        //Set background to layout background color and clear the Image to that color...
        renderTarget.setBackground( LayoutGuiModule.layoutBackgroundColor );
        // clearRect fills with the background colour set just before.
        renderTarget.clearRect( 0, 0, width, height );
        //Set font and collect font data
        renderTarget.setFont( new java.awt.Font( "SansSerif", java.awt.Font.BOLD, 14 ) );
        FontMetrics fontMetrics = renderTarget.getFontMetrics();
        // Baselines sit at whole multiples of the font height, so the first line is drawn one font
        // height down.
        int fontHeight = fontMetrics.getHeight();
        int horizontalMargin = 5;  // Left margin for displaying the label
        StringBuffer buffer = new StringBuffer();
        //StringTokenizer allows us to divide up the string into little strings...
        StringTokenizer lineTokenizer = new StringTokenizer( label );
        int totalWidth, lineCount = 1;

        renderTarget.setColor( Color.WHITE );
        while( lineTokenizer.hasMoreTokens() )
        {
            String token = lineTokenizer.nextToken();
            totalWidth = fontMetrics.stringWidth( buffer.toString() + token ) + horizontalMargin;
            if( totalWidth < width )
            {
                buffer.append( token );
                buffer.append( ' ' );
            }
            else
            {
                // An empty buffer means this single word already overflows: it is drawn at once,
                // cut off at the image edge, and never enters the buffer.
                if( buffer.length() == 0 )
                {//then this is a monster long work that ends up being longer than
                    //the provided width for the image panel
                    renderTarget.drawString( token, horizontalMargin, lineCount * fontHeight );
                    lineCount++;
                }
                else
                {
                    renderTarget.drawString( buffer.toString(), horizontalMargin, lineCount * fontHeight );
                    // The word that did not fit starts the next line.
                    buffer = new StringBuffer( token + " " );
                    lineCount++;
                }
            }
        }
        // Draws the last partial line.
        if( buffer.length() > 0 )
        {
            renderTarget.drawString( buffer.toString(), horizontalMargin, ( lineCount ) * fontHeight );
            lineCount++;
        }
        ImageWrapper iw = new ImageWrapper();
        iw.setSourceImage( img );
        return iw;
    }

    /**
     * Handles a drop of one layout panel onto another. Both wrappers must carry a LayoutInfo, else
     * an error is thrown. A filled originator has its media assigned to the target's layout and
     * placeholder; a blank originator changes nothing. The target's own media keeps its entry, so
     * findImageByLayoutPlaceholder then decides which image the slot shows. The display is rebuilt
     * and the study saved either way.
     */
    private void dndEvent( MediaSourceWrapper originator, MediaSourceWrapper target ) throws ApplicationException, OrmException, IOException
    {
        LayoutInfo originatorInfo, targetInfo;

        if( originator.getCustomObject() instanceof LayoutInfo )
        {
            originatorInfo = ( LayoutInfo )originator.getCustomObject();
        }
        else
        {
            throw new ApplicationException( "Error 199: Expected LayoutInfo as custom object for drag and drop originator in LayoutGUIModule." );
        }
        if( target.getCustomObject() instanceof LayoutInfo )
        {
            targetInfo = ( LayoutInfo )target.getCustomObject();
        }
        else
        {
            throw new ApplicationException( "Error 199: Expected LayoutInfo as custom object for drag and drop target in LayoutGUIModule." );
        }

        bug.logMessage( this, "originator = " + originatorInfo.getPlaceholderName() );
        bug.logMessage( this, "target = " + targetInfo.getPlaceholderName() );

        //Dropping a blank label placeholder does nothing.
        if( !originatorInfo.isLayoutLabel() )
        {
            //Then we want to clear out the old placeholders for this layout and
            //change them to the new layout.
            bug.logMessage( this, "updating originator media item" );
            addLayoutPlaceholderToMedia( originator.getMedia(), patientService.getStudyMedia(), targetInfo.getLayoutGenerateName(), targetInfo.getPlaceholderName() );
        }
        bug.logMessage( this, "Calling updateLayoutDisplay from dndEvent()." );
        //reload the layout
        updateLayoutDisplay();
        updateDatabase();
    }

    /**
     * Builds new wrappers from each wrapper's media and label only; the custom object and any
     * other wrapper state are not passed on.
     */
    private List<MediaSourceWrapper> copyMediaMap( List<MediaSourceWrapper> fromList )
    {
        List<MediaSourceWrapper> toList = new ArrayList<MediaSourceWrapper>();
        for( MediaSourceWrapper msw : fromList )
        {
            toList.add( new MediaSourceWrapper( msw.getMedia(), msw.getLocalizedLabel() ) );
        }
        return toList;
    }

    /**
     * Replaces the item's entry for the given layout with one for the given placeholder, then adds
     * an entry for every other layout under the current numbering having a placeholder of the same
     * name, ignoring case. Example: dropping on "UL" in layout A when layouts B and C also have
     * "ul" leaves entries (A, UL), (B, ul) and (C, ul), so the image shows in all three.
     */
    private void addLayoutPlaceholderToMedia( MediaItem mi,
            List<MediaSourceWrapper> studyList,
            String layoutName,
            String placeholderName ) throws ApplicationException
    {
        bug.logMessage( this, "Processing media item - adding layout/placeholder = " + layoutName + "/" + placeholderName );
        //Update the current media list.
        LayoutPlaceholderDO lpdo = new LayoutPlaceholderDO( layoutName, placeholderName );
        //First delete this layout's entry in the current image:
        List<LayoutPlaceholderDO> lpdoList = mi.getLayoutPlaceholderList();
        // Scans from the end and stops after the first removal, so only the last existing entry
        // for this layout is replaced.
        for( int i = lpdoList.size() - 1; i >= 0; i-- )
        {
            LayoutPlaceholderDO lpdo0 = lpdoList.get( i );
            if( lpdo0.getLayoutName().equals( layoutName ) )
            {
                bug.logMessage( this, "removing existing lpdo from media item." );
                lpdoList.remove( i );
                mi.setDirtyFlag( true );
                break;
            }
        }
        // Added whether or not an entry was removed; the dirty flag lets a later save write the
        // item.
        lpdoList.add( lpdo );
        mi.setDirtyFlag( true );
        bug.logMessage( this, "Added " + lpdo.getLayoutName() + "/" + lpdo.getPlaceholderName() );

        //Next for each placeholder with the same name in each layout we add the original
        //placeholder.
        Set<String> genNames = layoutService.getLayoutGeneratorNameByNumbering( toothNumbering );
        // Entries for other layouts are added without removing earlier entries the item holds for
        // those layouts.
        for( String gname : genNames )
        {
            Layout l = layoutService.getLayout( gname );
            Set<String> tests = l.getPlaceholderNames();
            for( String name : tests )
            {
                if( placeholderName.equalsIgnoreCase( name ) )
                {
                    LayoutPlaceholderDO lpdo0 = new LayoutPlaceholderDO( gname, name );
                    // Skips the layout just handled so it does not get a second entry.
                    if( !lpdo0.getLayoutName().equals( lpdo.getLayoutName() ) )
                    {
                        lpdoList.add( lpdo0 );
                    }
                }
            }
        }
    }

    /**
     * Saves every study media item that has a series id, dirty or not; items without a series id
     * are skipped.
     */
    private void updateDatabase() throws ApplicationException, OrmException, IOException
    {
        //update database
        for( MediaSourceWrapper msm : patientService.getStudyMedia() )
        {
            if( msm.getMedia().getSeriesId() != null )
            {
                seriesDAO.updateMediaItem( msm.getMedia(), false, false );
            }
        }
    }

    /**
     * Writes the patient label with the name and "(Current Study: date)." or the "no study" text,
     * or the label with "none" when no patient is current; additionalText, when given, goes on a
     * second line.
     */
    private void updateStatusText( String additionalText ) throws ApplicationException
    {
        PatientEntity pe = patientService.getCurrentPatient();
        OwnerEntity oe = patientService.getCurrentOwner();
        StudyEntity se = patientService.getCurrentStudy();

        String statusText = "";
        String cpf = myBundle.getString( "Layout.Current.Patient.field" );

        String currentPatientFieldText;
        if( pe != null )
        {
            currentPatientFieldText = cpf +
                    TextUtilities.concatinateNamesFML( pe.getPatientFirstName(),
                    pe.getPatientMiddleName(),
                    pe.getPatientLastName() );

            if( se != null )
            {
                //There is a selected study
                String seDate = DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.SHORT ).format( new Date( se.getCreatedTimestamp() ) );
                // The study part uses fixed English text around a full date and short time in the
                // default locale.
                String statusTextStudy = " (Current Study: ";
                statusText = currentPatientFieldText + statusTextStudy + seDate + ").";
            }
            else
            {
                statusText = currentPatientFieldText + myBundle.getString( "Layout.No.Study.selected" );
            }
        }
        else
        {
            currentPatientFieldText = cpf + myBundle.getString( "Layout.None" );
            statusText += currentPatientFieldText;
        }

        if( additionalText != null )
        {
            statusText = statusText + "\n" + additionalText;
        }

        ourViewPanel.statusTextArea.setText( statusText );
    }

    /**
     * Builds the popup for one placeholder image: the push/pull menu for the clicked image when
     * nothing is selected or for all selected images otherwise, then select all, deselect all when
     * something is selected, remove from layout and send to recycle bin. A null wrapper gives a
     * push/pull menu over every placeholder of the layout.
     */
    private JPopupMenu generatePopup( MediaSourceWrapper isw ) throws ApplicationException
    {
        List<MediaSourceWrapper> selectedList = new ArrayList<MediaSourceWrapper>();
        List<String> selectedLabels = null;
        // Counted before any item is added, so the deselect entry reflects the selection at the
        // moment the menu opens.
        int numberSelected = getNumImagesSelected();

        Object customObject = null;
        JPopupMenu popup = null;

        //Now we will search for any other panel that is selected.
        if( isw == null )
        {
            popup = pushPullGuiService.generatePopup( this, null, customObject, currentLayoutMedia );
        }
        else
        {
            selectedList = new java.util.ArrayList<MediaSourceWrapper>();
            selectedLabels = new java.util.ArrayList<String>();
            //First add the current panel if there is no images selected.
            if( numberSelected == 0 )
            {
                selectedList.add( isw );
                selectedLabels.add( isw.getLocalizedLabel() );
            }
            else
            {
                for( Component panel2 : ourCurrentLayoutPanel.getComponents() )
                {
                    if( panel2 instanceof ImageDisplayPanel )
                    {
                        ImageDisplayPanel panel1 = ( ImageDisplayPanel )panel2;
                        if( panel1.isSelected() )
                        {
                            MediaSourceWrapper msw = panel1.getMediaSourceWrapper();
                            selectedList.add( msw );
                            selectedLabels.add( msw.getLocalizedLabel() );
                        }
                    }
                }
            }
            popup = pushPullGuiService.generatePopup( this, null, customObject, selectedList );
        }

        //Add the Select All command here now that we have a popup menu.
        if( currentLayoutMedia.size() > 0 )
        {
            // Select all skips label panels, so only filled placeholders become selected.
            JMenuItem selectAll = new JMenuItem();
            selectAll.setText( myBundle.getString( "Layout.Select.All" ) );

            selectAll.addActionListener( new ActionListener()
                {

                    @Override
                    public void actionPerformed( ActionEvent ae )
                    {
                        for( Component panel : ourCurrentLayoutPanel.getComponents() )
                        {
                            if( panel instanceof ImageDisplayPanel )
                            {
                                MediaSourceWrapper msw = ( ( ImageDisplayPanel )panel ).getMediaSourceWrapper();
                                LayoutInfo li = null;
                                if( msw.getCustomObject() instanceof LayoutInfo )
                                {
                                    li = ( LayoutInfo )msw.getCustomObject();
                                }
                                if( ( li == null ) || ( li.isLayoutLabel() ) )
                                {
                                    //so we are on the label.
                                }
                                else
                                {
                                    ( ( ImageDisplayPanel )panel ).setSelected( true );
                                }
                            }
                        }
                        ourViewPanel.layoutDisplayPanelInner.repaint();
                    }
                } );
            popup.add( selectAll );
        }

        //Add the DeSelect All command here now that we have a popup menu.
        if( numberSelected > 0 )
        {
            JMenuItem deselectAll = new JMenuItem();
            deselectAll.setText( myBundle.getString( "Layout.Deselect.All" ) );

            deselectAll.addActionListener( new ActionListener()
                {

                    @Override
                    public void actionPerformed( ActionEvent ae )
                    {
                        for( Component panel : ourCurrentLayoutPanel.getComponents() )
                        {
                            if( panel instanceof ImageDisplayPanel )
                            {
                                MediaSourceWrapper msw = ( ( ImageDisplayPanel )panel ).getMediaSourceWrapper();
                                LayoutInfo li = null;
                                if( msw.getCustomObject() instanceof LayoutInfo )
                                {
                                    li = ( LayoutInfo )msw.getCustomObject();
                                }
                                if( ( li == null ) || ( li.isLayoutLabel() ) )
                                {
                                    //so we are on the label.
                                }
                                else
                                {
                                    ( ( ImageDisplayPanel )panel ).setSelected( false );
                                }
                            }
                        }
                        ourViewPanel.layoutDisplayPanelInner.repaint();
                    }
                } );
            popup.add( deselectAll );
        }

        //Now add the "remove from layout" option:
        JMenuItem removeFromLayout = new JMenuItem();
        removeFromLayout.setText( myBundle.getString( "Layout.Remove.from.Layout" ) );
        removeFromLayout.setIcon( iconService.getIcon( "remove_16.png" ) );
        removeFromLayout.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent ae )
                {
                    try
                    {
                        try
                        {
                            // Removal acts on the clicked image alone, whatever else is selected.
                            commandRemoveMediaFromLayout( isw );
                        }
                        catch( OrmException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                        catch( IOException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                    }
                    catch( ApplicationException ex )
                    {
                        Application.getInstance().requestApplicationShutdown( ex );
                    }
                }
            } );
        popup.add( removeFromLayout );

        //Now add the send to recycle bin option:
        JMenuItem sendToRecycleBin = new JMenuItem();
        sendToRecycleBin.setText( myBundle.getString( "Layout.Send.to.Recycle.Bin" ) );
        sendToRecycleBin.setIcon( iconService.getIcon( "trash_16.png" ) );
        // The recycle action covers the clicked image plus every selected one.
        sendToRecycleBin.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent ae )
                {
                    try
                    {
                        try
                        {
                            commandDeleteLayoutMedia( isw );
                        }
                        catch( OrmException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                    }
                    catch( ApplicationException ex )
                    {
                        Application.getInstance().requestApplicationShutdown( ex );
                    }
                }
            } );
        popup.add( sendToRecycleBin );
        return popup;
    }

    /**
     * Counts selected panels of the current layout; 0 before any layout panel exists.
     */
    private int getNumImagesSelected()
    {
        int count = 0;

        if( ourCurrentLayoutPanel == null )
        {
            return 0;
        }

        for( Component panel : ourCurrentLayoutPanel.getComponents() )
        {
            if( panel instanceof ImageDisplayPanel )
            {
                if( ( ( ImageDisplayPanel )panel ).isSelected() )
                {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Used when a placeholder holds several of the patient's images: the push/pull menu receives
     * that whole list with its labels as the custom object. Here select all and deselect all mark
     * every panel, blank ones included, and deselect is offered whenever the layout has
     * placeholders.
     */
    private JPopupMenu generatePopup( List<MediaSourceWrapper> selectedList, MediaSourceWrapper isw ) throws ApplicationException
    {
        List<String> selectedLabels = new ArrayList<String>();
        for( MediaSourceWrapper msw : selectedList )
        {
            selectedLabels.add( msw.getLocalizedLabel() );
        }
        JPopupMenu popup = pushPullGuiService.generatePopup( this, null, selectedLabels, selectedList );

        //Add the Select All command here now that we have a popup menu.
        if( currentLayoutMedia.size() > 0 )
        {
            JMenuItem selectAll = new JMenuItem();
            selectAll.setText( myBundle.getString( "Layout.Select.All" ) );

            selectAll.addActionListener( new ActionListener()
                {

                    @Override
                    public void actionPerformed( ActionEvent ae )
                    {
                        for( Component panel : ourCurrentLayoutPanel.getComponents() )
                        {
                            if( panel instanceof ImageDisplayPanel )
                            {
                                ( ( ImageDisplayPanel )panel ).setSelected( true );
                            }
                        }
                        ourViewPanel.layoutDisplayPanelInner.repaint();
                    }
                } );
            popup.add( selectAll );
        }

        //Add the DeSelect All command here now that we have a popup menu.
        if( currentLayoutMedia.size() > 0 )
        {
            JMenuItem deselectAll = new JMenuItem();
            deselectAll.setText( myBundle.getString( "Layout.Deselect.All" ) );

            deselectAll.addActionListener( new ActionListener()
                {

                    @Override
                    public void actionPerformed( ActionEvent ae )
                    {
                        for( Component panel : ourCurrentLayoutPanel.getComponents() )
                        {
                            if( panel instanceof ImageDisplayPanel )
                            {
                                ( ( ImageDisplayPanel )panel ).setSelected( false );
                            }
                        }
                        ourViewPanel.layoutDisplayPanelInner.repaint();
                    }
                } );
            popup.add( deselectAll );
        }
        //Now add the "remove from layout" option:
        JMenuItem removeFromLayout = new JMenuItem();
        removeFromLayout.setText( myBundle.getString( "Layout.Remove.from.Layout" ) );
        removeFromLayout.setIcon( this.iconService.getIcon( "remove_16.png" ) );
        removeFromLayout.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent ae )
                {
                    try
                    {
                        try
                        {
                            commandRemoveMediaFromLayout( isw );
                        }
                        catch( OrmException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                        catch( IOException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                    }
                    catch( ApplicationException ex )
                    {
                        Application.getInstance().requestApplicationShutdown( ex );
                    }
                }
            } );
        popup.add( removeFromLayout );

        //Now add the send to recycle bin option:
        JMenuItem sendToRecycleBin = new JMenuItem();
        sendToRecycleBin.setText( myBundle.getString( "Layout.Send.to.Recycle.Bin" ) );
        sendToRecycleBin.setIcon( iconService.getIcon( "trash_16.png" ) );
        sendToRecycleBin.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent ae )
                {
                    try
                    {
                        try
                        {
                            commandDeleteLayoutMedia( isw );
                        }
                        catch( OrmException ex )
                        {
                            ormService.handleOrmException( ex );
                        }
                    }
                    catch( ApplicationException ex )
                    {
                        Application.getInstance().requestApplicationShutdown( ex );
                    }
                }
            } );
        popup.add( sendToRecycleBin );
        return popup;
    }

    /**
     * A patient change by itself triggers no work here.
     */
    @Override
    public void patientChangeEvent( OwnerEntity owner, PatientEntity patientEntity, StudyEntity studyEntity ) throws ApplicationException
    {
    }

    /**
     * reloadView already queues a filmstrip refresh on the event thread, so the strip is refreshed
     * here and again after that.
     */
    @Override
    public void studyUpdatedEvent( StudyEntity studyEntity ) throws ApplicationException
    {
        reloadView();
        if( ourFilmStrip != null )
        {
            ourFilmStrip.updateFilmStrip();
        }
    }

    @Override
    public void studyMediaLoadedEvent( StudyEntity studyEntity ) throws ApplicationException
    {
        reloadView();
        if( ourFilmStrip != null )
        {
            ourFilmStrip.updateFilmStrip();
        }
    }

    @Override
    public void studyCreatedEvent( StudyEntity studyEntity ) throws ApplicationException
    {
        reloadView();
        if( ourFilmStrip != null )
        {
            ourFilmStrip.updateFilmStrip();
        }
    }

    /**
     * Same rebuild as reloadView, but it also records the study, clears studyNeedsToBeReloaded and
     * queues no filmstrip refresh.
     */
    private void reloadStudy( StudyEntity studyEntity, boolean newStudyCreated ) throws ApplicationException
    {
        bug.logMessage( this, "reloadStudy called." );
        studyNeedsToBeReloaded = false;
        currentStudy = studyEntity;
        currentLayoutMedia.clear();
        currentLayouts = null;

        if( ourViewPanel == null )
        {
            return; //we havn't created the GUI Yet
        }
        try
        {
            bug.logMessage( this, "calling generateLayoutTabs from reloadStudy..." );
            generateLayoutTabs();
            updateSidePanel();
        }
        catch( OrmException ex )
        {
            ormService.handleOrmException( ex );
        }
        catch( IOException ex )
        {
            ormService.handleOrmException( ex );
        }
        updateStatusText( null );
    }

    /**
     * Invalidates currentLayouts so generateLayoutTabs re-derives tabs from the current study
     * media, which also resets the selected tab to the first; then refreshes the side panel and
     * status line and queues a filmstrip refresh. The cached lists are cleared even before the GUI
     * exists, so the first build starts from current data.
     */
    private void reloadView() throws ApplicationException
    {
        bug.logMessage( this, "reloadStudy called." );
        currentLayoutMedia.clear();
        currentLayouts = null;

        if( ourViewPanel == null )
        {
            return; //we havn't created the GUI Yet
        }
        try
        {
            generateLayoutTabs();
            updateSidePanel();
        }
        catch( OrmException ex )
        {
            ormService.handleOrmException( ex );
        }
        catch( IOException ex )
        {
            ormService.handleOrmException( ex );
        }
        updateStatusText( null );

        // Refreshing through invokeLater lets the current event finish first; errors from the
        // refresh are ignored.
        SwingUtilities.invokeLater( new Runnable()
            {

                @Override
                public void run()
                {
                    try
                    {
                        ourFilmStrip.updateFilmStrip();
                    }
                    catch( ApplicationException ex )
                    {
                    }
                }
            } );
    }

    

    

    /**
     * Marks the clicked item deleted if the DAO reports it updatable, then does the same for each
     * selected panel's item, skipping panels without a wrapper or media, and finally reloads the
     * view.
     */
    private void commandDeleteLayoutMedia( MediaSourceWrapper msw ) throws ApplicationException, OrmException
    {
        //Flag the clicked media and every selected media as deleted:
        if( seriesDAO.isMediaItemUpdatable( msw.getMedia() ) == true )
        {
            seriesDAO.setDeletedFlagForMediaItem( msw.getMedia(), true );
        }
        for( Component panel1 : ourCurrentLayoutPanel.getComponents() )
        {
            if( panel1 instanceof ImageDisplayPanel )
            {
                ImageDisplayPanel panel = ( ImageDisplayPanel )panel1;
                if( panel.isSelected() )
                {
                    MediaSourceWrapper panelMsw = panel.getMediaSourceWrapper();
                    if( panelMsw == null )
                    {
                        continue;
                    }
                    MediaItem mi = panelMsw.getMedia();
                    if( mi == null )
                    {
                        continue;
                    }
                    if( seriesDAO.isMediaItemUpdatable( mi ) == true )
                    {
                        seriesDAO.setDeletedFlagForMediaItem( mi, true );
                    }
                }
            }
        }
        reloadView();
    }

    /**
     * Selects the clicked thumbnail so it is included, then marks every selected study item
     * deleted, walking the list from the end, and reloads the view.
     */
    private void commandDeleteFilmstripMedia( MediaSourceWrapper msw ) throws ApplicationException, OrmException
    {
        //Flag the clicked and all selected filmstrip images as deleted and reload the layout display.
        ourFilmStrip.setSelectionState( msw, true );
        List<MediaSourceWrapper> studyMedia = patientService.getStudyMedia();
        for( int i = studyMedia.size() - 1; i >= 0; i-- )
        {
            MediaSourceWrapper mw = studyMedia.get( i );
            if( ourFilmStrip.isMediaSourceWrapperSelected( mw ) )
            {
                //Then put the request for deletion in the database
                seriesDAO.setDeletedFlagForMediaItem( mw.getMedia(), true );
            }
        }
        reloadView();
    }

    /**
     * Removes every entry for the current tab's layout from the item and saves it; entries for
     * other layouts, such as those mirrored by a drop, stay. Only the display is rebuilt, so the
     * tab remains even if no image is left in it.
     */
    private void commandRemoveMediaFromLayout( MediaSourceWrapper msw ) throws ApplicationException, OrmException, IOException
    {
        //Now update media image to remove the items in that layout:
        MediaItem mi = msw.getMedia();
        List<LayoutPlaceholderDO> lpdoList = mi.getLayoutPlaceholderList();
        // The current tab's wrapper supplies the layout name.
        LayoutWrapper lw = currentLayouts.get( currentLayoutTab );
        String lGenName = lw.layoutGeneratorName;
        //First delete the layouts currently in the current image:
        for( int i = lpdoList.size() - 1; i >= 0; i-- )
        {
            LayoutPlaceholderDO lpdo = lpdoList.get( i );
            if( lpdo.getLayoutName().equals( lGenName ) )
            {
                lpdoList.remove( i );
            }
        }
        //Finally save out all the changes
        seriesDAO.updateMediaItem( mi, true, false );
        //reload
        updateLayoutDisplay();
    }

    /**
     * Collects the wrappers of all selected panels in panel order and records their names for
     * reselectComponents. With expansion and exactly one filled placeholder selected, the result
     * is instead every image of the patient in that placeholder, loaded through the DAO, with the
     * displayed wrapper swapped in for the matching series. Example: images from series 5, 7 and 9
     * with 7 on screen give [loaded 5, displayed 7, loaded 9].
     */
    private List<MediaSourceWrapper> createSelectedList( boolean expandPlaceholder ) throws ApplicationException
    {
        // Cleared on every call, so the remembered names always belong to the latest selection.
        selectedPlaceholderNames.clear();
        List<MediaSourceWrapper> selectedList = new ArrayList<MediaSourceWrapper>();
        MediaSourceWrapper lastSelected = null;
        for( Component panel1 : ourCurrentLayoutPanel.getComponents() )
        {
            if( panel1 instanceof ImageDisplayPanel )
            {
                ImageDisplayPanel panel = ( ImageDisplayPanel )panel1;
                if( panel.isSelected() )
                {
                    selectedPlaceholderNames.add( panel.getName() );
                    lastSelected = panel.getMediaSourceWrapper();
                    selectedList.add( lastSelected );
                }
            }
        }

        //A single selected placeholder is expanded to all of the patient's images in that placeholder.
        if( expandPlaceholder && selectedList.size() == 1 )
        {
            // The expansion queries the database, so the wait state is shown.
            guiService.setGuiWait( true );
            LayoutInfo li = null;
            if( lastSelected != null && lastSelected.getCustomObject() instanceof LayoutInfo )
            {
                li = ( LayoutInfo )lastSelected.getCustomObject();
            }
            // Blank placeholders are not expanded.
            if( li != null && !li.isLayoutLabel() )
            {
                List<MediaSourceWrapper> placeholderList = findImagesByLayoutPlaceholder( li.getPlaceholderName() );
                for( int i = 0; i < placeholderList.size(); i++ )
                {
                    MediaSourceWrapper msw = placeholderList.get( i );
                    Long seriesId = null;
                    if( lastSelected != null )
                    {
                        seriesId = lastSelected.getMedia().getSeriesId();
                    }
                    //Use the displayed wrapper instead of the copy loaded from the database:
                    if( msw.getMedia().getSeriesId().equals( seriesId ) )
                    {
                        // The on-screen wrapper, which carries the LayoutInfo, replaces only the
                        // first loaded item with the same series id.
                        placeholderList.set( i, lastSelected );
                        break;
                    }
                }
                guiService.setGuiWait( false );
                return placeholderList;
            }
        }
        return selectedList;
    }

    /**
     * Reselects panels of the current layout panel whose names were remembered; it only sets
     * selection and never clears it.
     */
    private void reselectComponents()
    {
        for( Component panel1 : ourCurrentLayoutPanel.getComponents() )
        {
            if( panel1 instanceof ImageDisplayPanel )
            {
                ImageDisplayPanel panel = ( ImageDisplayPanel )panel1;
                if( selectedPlaceholderNames.contains( panel.getName() ) )
                {
                    panel.setSelected( true );
                }
            }
        }
    }

    /**
     * Queries the patient's images in the placeholder: none gives no popup (null), one gives the
     * popup for the clicked image, several give the list popup over all of them.
     */
    private JPopupMenu createPopup( MediaSourceWrapper msw, String placeholderName ) throws ApplicationException
    {
        List<MediaSourceWrapper> placeholderList = findImagesByLayoutPlaceholder( placeholderName );
        JPopupMenu popup = null;
        if( placeholderList.isEmpty() )
        {
            return null;
        }
        if( placeholderList.size() == 1 )
        {
            popup = generatePopup( msw );
        }
        else if( placeholderList.size() > 1 )
        {
            popup = generatePopup( placeholderList, msw );
        }
        return popup;
    }

    
    
    /**
     * Loads tooth numbering and the two boolean settings from cluster properties. Numbering falls
     * back to the US value when absent; the booleans change only on the exact strings "true" or
     * "false", so "TRUE" or an empty value keeps the current setting.
     */
    @Override
    public void clusterPropertiesAvailable() throws ApplicationException
    {
        try
        {
            toothNumbering = propertiesSvc.getClusterProperty( TOOTH_NUMBERING );
        }
        catch( OrmException ex )
        {
            bug.logMessage( this, "Could not read cluster property for tooth numbering." );
        }
        // Also covers a failed read, since toothNumbering then keeps its previous value, which
        // starts as null.
        if( toothNumbering == null )
        {
            toothNumbering = US_NUMBERING;
        }

        try
        {
            String temp = propertiesSvc.getClusterProperty( "enable.slow.treatments" );
            if( temp != null )
            {
                if( temp.equals( "true" ) )
                {
                    enableSlowTreatments = true;
                }
                else if( temp.equals( "false" ) )
                {
                    enableSlowTreatments = false;
                }
            }
            temp = propertiesSvc.getClusterProperty( "use.thumbnail.images" );
            if( temp != null )
            {
                if( temp.equals( "true" ) )
                {
                    useThumbnailImages = true;
                }
                else if( temp.equals( "false" ) )
                {
                    useThumbnailImages = false;
                }
            }

        }
        catch( OrmException ex )
        {
            // A failure is logged; a setting read before the failure keeps its new value.
            Logger.getLogger( LayoutGuiModule.class.getName() ).log( Level.SEVERE, null, ex );
        }
    }

    /**
     * Requests a fresh thumbnail before saving so the stored item reflects the treatments just
     * added; save failures go to the ORM handler.
     */
    private void saveImageChanges( MediaSourceWrapper msw ) throws ApplicationException
    {
        try
        {
            //Regenerate the thumbnail before saving the image.
            ( ( ImageWrapper )msw.getMedia() ).getThumbnail().getThumbnailIcon( THUMBNAIL_SIZE );
            seriesDAO.updateMediaItem( msw.getMedia(), true, true );
        }
        catch( IOException ex )
        {
            ormService.handleOrmException( ex );
        }
        catch( OrmException ex )
        {
            ormService.handleOrmException( ex );
        }
    }
    
    
    /**
     * Prints the displayed layout on one landscape page: a header with patient, provider, facility
     * and print date, then each placeholder image scaled from its on-screen rectangle with its
     * series date above it. Nothing happens when there are no tabs or no placeholders, which
     * covers the "no information" tab.
     */
    private void commandPrintLayout() throws ApplicationException, IOException, AWTException, OrmException
    {
        if( currentLayouts.isEmpty() )
        {
            return;
        }

        if( currentLayoutMedia.isEmpty() )
        {
            return;
        }
        LayoutWrapper lw = currentLayouts.get( currentLayoutTab );

        //Now get the printer job we will be displaying the data to. 
        PrinterJob pjob = PrinterJob.getPrinterJob();

        //Get the page format from the job
        PageFormat pf = pjob.defaultPage();

        //Set the paper on the PageFormat
        Paper ppr = pf.getPaper();
        // The imageable area is first set to the whole paper; validatePage then trims it to what
        // the printer can reach.
        ppr.setImageableArea( 0, 0, ppr.getWidth(), ppr.getHeight() );
        pf.setPaper( ppr );

        //Get a validated PageFOrmat for printing
        PageFormat vpf = pjob.validatePage( pf );

        // Orientation is set on the validated format, the one passed to setPrintable.
        vpf.setOrientation( PageFormat.LANDSCAPE );

        //Set the printable object
pjob.setPrintable( new Printable()
    {

        @Override
        public int print( Graphics graph, PageFormat pf, int page ) throws PrinterException
        {
            // Only one page exists, index 0.
            if( page != 0 )
            {
                return Printable.NO_SUCH_PAGE;
            }
            Graphics2D g2d = ( Graphics2D )graph;
            // Drawing coordinates start at the imageable corner.
            g2d.translate( pf.getImageableX(), pf.getImageableY() );

            double width = pf.getImageableWidth();
            double height = pf.getImageableHeight();
            //Keep a margin of 5% of the smaller page dimension around the content.
            double borderMargin = Math.min( pf.getWidth(), pf.getHeight() ) * .05;
            // With a non-negative imageable origin both values equal the 5% margin. Example:
            // landscape letter at 792 by 612 points gives a margin of 30.6.
            double maxBorderX = Math.max( borderMargin, borderMargin - pf.getImageableX() );
            double maxBorderY = Math.max( borderMargin, borderMargin - pf.getImageableY() );
            // Example continued: an imageable area of 792 by 612 leaves a box 730.8 wide and 550.8
            // high.
            double boxWidth = width - ( maxBorderX * 2.0 );
            double printableHeight = height - ( maxBorderY * 2.0 );
            String errorMessage = null;
            double startingX, startingY;

            try
            {
                //Add patient, provider and date at the top:
                int fontsize = 10;
                // An unknown family name falls back to the default logical font.
                g2d.setFont( new Font( "Ariel", Font.PLAIN, fontsize ) ); 
                g2d.setColor( Color.BLACK );
                // Each header line advances by the font size; the first baseline sits one font
                // size below the top margin.
                startingY = maxBorderY + fontsize;
                startingX = maxBorderX;

                PatientEntity p = patientService.getCurrentPatient();
                // A current patient is required here.
                String pline = "Patient: " + p.getPatientFirstName() + " " + p.getPatientLastName();
                g2d.drawString( pline,(int) startingX,(int) startingY );
                startingY += fontsize;
                if( p.getProvider() != null )
                {
                    ProviderEntity pr = p.getProvider();
                    String proline = "Provider:";
                    if( pr.getProviderTitle() != null )
                    {
                        proline += " " + pr.getProviderTitle();
                    }
                    else
                    {
                        // Without a title "Dr." is printed.
                        proline += " Dr.";
                    }
                    proline += " " + pr.getProviderLastName();
                    g2d.drawString( proline,(int) startingX,(int) startingY );
                    startingY += fontsize;
                    // The facility is looked up through the module manager at print time, and only
                    // when the patient has a provider.
                    FacilityEntity fe = ( ( FacilityService )Application.getUtilities().getModuleManager().getModule( "facility" ) ).getDefaultFacility();
                    if( fe.getFacilityName() != null )
                    {
                        g2d.drawString( fe.getFacilityName(),(int) startingX,(int) startingY );
                        startingY += fontsize;
                    }
                    if( pr.getProviderAddress1() != null )
                    {
                        g2d.drawString( pr.getProviderAddress1(),(int) startingX,(int) startingY );
                        startingY += fontsize;
                    }
                    if( pr.getProviderAddress2() != null )
                    {
                        g2d.drawString( pr.getProviderAddress2(),(int) startingX,(int) startingY );
                        startingY += fontsize;
                    }
                    // City, state/province and postal code share a line. Example: "City", "ST" and
                    // "12345" print as "City ST, 12345".
                    if( ( pr.getProviderCity() != null ) || 
                        ( pr.getProviderStateProvince() != null ) || 
                        ( pr.getProviderZipPostalCode() != null ) )
                    {
                        String city = "";
                        if( pr.getProviderCity() != null )
                        {
                            city += pr.getProviderCity()+ " ";
                        }
                        if( pr.getProviderStateProvince() != null )
                        {
                            city += pr.getProviderStateProvince() + ", ";
                        }
                        if( pr.getProviderZipPostalCode() != null )
                        {
                            city += pr.getProviderZipPostalCode();
                        }
                        g2d.drawString( city,(int) startingX,(int) startingY );
                        startingY += fontsize;
                    }
                }
                DateFormat df = DateFormat.getDateInstance( DateFormat.MEDIUM );
                String value = df.format( new Date() );
                g2d.drawString( "Print Date: " + value,(int) startingX,(int) startingY );
                // A blank line separates the header from the images.
                startingY += fontsize*2;

                //Now draw the images.

                // how much do i need to scale to match the width, used to scale 
                // the image to match the panel
                double maxX = -10000000000.0;
                // Start values far outside any screen coordinate so the first panel sets all four
                // bounds.
                double minX = 10000000000.0;
                double maxY = -10000000000.0;
                double minY = 10000000000.0;
                //we will look for the maxX, minX, maxY, minY to ensure we get the whole area of all the panels
                for( Component panel1 : ourCurrentLayoutPanel.getComponents() )
                {
                    if( panel1 instanceof ImageDisplayPanel )
                    {
                        ImageDisplayPanel panel = ( ImageDisplayPanel )panel1;
                        // Builds the bounding box of all placeholder panels in layout panel
                        // coordinates.
                        double tempMaxX = panel.getX();
                        tempMaxX += panel.getWidth();
                        double tempMinX = panel.getX();
                        double tempMaxY = panel.getY();
                        tempMaxY += panel.getHeight();
                        double tempMinY = panel.getY();
                        if( tempMinX < minX )
                        {
                            minX = tempMinX;
                        }
                        if( tempMaxX > maxX )
                        {
                            maxX = tempMaxX;
                        }
                        if( tempMinY < minY )
                        {
                            minY = tempMinY;
                        }
                        if( tempMaxY > maxY )
                        {
                            maxY = tempMaxY;
                        }
                    }
                }

                //These following are the total pixels height of the layout:
                double totalWidth = maxX - minX;
                // Example: panels spanning x 10 to 810 and y 10 to 410 give 800 by 400.
                double totalHeight = maxY - minY;

                //Calculate the scale that fits the layout into the printable area below the header:
                double scale = 1.0;
                // The default scale fits the width; the int casts drop fractions, and a zero width
                // leaves the scale at 1.
                if( (int) totalWidth > 0 )
                {
                    scale = boxWidth / (int) totalWidth;
                }
                // Compares the page area left below the header with the layout's ratio: a
                // relatively wider page is height-limited, otherwise the layout fills the width
                // and is pushed down by half the unused height. Example: box 730.8 wide, 490.8
                // left (ratio 1.49), layout 800 by 400 (ratio 2): scale 0.9135, height 365.4, so
                // startingY grows by (490.8 - 365.4) / 2 = 62.7.
                if( ourCurrentLayoutPanel.getComponentCount() > 1 )
                {
                    double displayRatio = boxWidth;
                    displayRatio /= printableHeight - ( startingY - (Math.max(borderMargin, borderMargin - pf.getImageableY())));
                    double diagramRatio = totalWidth;
                    diagramRatio /= totalHeight;
                    double newHeight = 0, newWidth = 0;
                    if( ( totalWidth > 0 ) && ( totalHeight > 0 ) )
                    {
                        if( displayRatio > diagramRatio )
                        {
                            //Then our height is the constraining factor:
                            newHeight = printableHeight - ( startingY - (Math.max(borderMargin, borderMargin - pf.getImageableY())));
                            scale = newHeight / totalHeight;
                        }
                        else
                        {
                            //Then the width is the constraining factor
                            newWidth = boxWidth;
                            scale = newWidth / totalWidth;

                            //Then we now have to move the start y up
                            startingY += ( ( printableHeight - ( startingY - (Math.max(borderMargin, borderMargin - pf.getImageableY()))) ) - (scale * totalHeight) ) / 2;
                        }
                    }
                }
                else if( ourCurrentLayoutPanel.getComponentCount() == 1 )
                {
                    // A lone panel is fitted by its own ratio under the same rules.
                    Component panel1 = ourCurrentLayoutPanel.getComponent( 0 );
                    if( panel1 instanceof ImageDisplayPanel )
                    {
                        ImageDisplayPanel panel = ( ImageDisplayPanel )panel1;

                        double displayRatio = boxWidth;
                        displayRatio /= printableHeight - ( startingY - (Math.max(borderMargin, borderMargin - pf.getImageableY())));
                        double diagramRatio = panel.getWidth();
                        diagramRatio /= panel.getHeight();
                        double newHeight = 0, newWidth = 0;
                        if( ( panel.getWidth() > 0 ) && ( panel.getHeight() > 0 ) )
                        {
                            if( displayRatio > diagramRatio )
                            {
                                //Then our height is the constraining factor:
                                newHeight = printableHeight - ( startingY - (Math.max(borderMargin, borderMargin - pf.getImageableY())));
                                scale = newHeight / (double) panel.getHeight();
                            }
                            else
                            {
                                //Then the width is the constraining factor
                                newWidth = boxWidth;
                                scale = newWidth / (double) panel.getWidth();

                                //Then we now have to move the start y up
                                startingY += ( ( printableHeight - (startingY - (Math.max(borderMargin, borderMargin - pf.getImageableY()))) ) - (scale * panel.getHeight()) ) / 2;
                            }
                        }
                    }
                }

                //Now we need to adjuste for a few other scale factors
                double postScale = 1.0d;
                //The full mouth examination is printed a little larger
                if( lw.layoutGeneratorName.equals( "Full Mouth Examination" ) )
                {
                    // This layout, matched by name, is drawn 20% larger; sizes and vertical
                    // positions grow with postScaledScale while horizontal placement is corrected
                    // by xShift below.
                    postScale = 1.2;
                }

                double postScaledScale = scale * postScale;

                //Now we go through again and draw each individual image on the page:
                for( Component panel1 : ourCurrentLayoutPanel.getComponents() )
                {
                    if( panel1 instanceof ImageDisplayPanel )
                    {
                        ImageDisplayPanel panel = ( ImageDisplayPanel )panel1;

                        //First setup some basic constant:
                        MediaItem mi = panel.getMediaSourceWrapper().getMedia();
                        // Items without a series id are skipped, leaving their slot empty on the
                        // page.
                        Long seriesId = mi.getSeriesId();
                        if( seriesId == null )
                        {
                            continue;
                        }
                        // The series creation time, looked up per image, is printed as that
                        // image's date.
                        Long l = seriesDAO.retrieveSeries( seriesId ).getCreatedTimestamp();
                        Date d = new Date( l );
                        String sdate = df.format( d );
                        //Get the image w/ its frame
                        BufferedImage image = mi.getMediaFrame( mi.getCurrentFrame(), 1.f );

                        //Generate a rectangle to draw the image into, based on the scaled panel size while
                        //keeping the original height/width ratio.
                        double originalImageRatio = ( double )image.getWidth() / image.getHeight();
                        double panelWidth = panel.getWidth();
                        double panelHeight = panel.getHeight();
                        Rectangle imgRect;
                        // The image keeps its own ratio inside the scaled placeholder. Example: a
                        // 1000 by 500 image in a 200 by 150 panel at scale 0.9 is width-limited
                        // and becomes 180 by 90.
                        if( originalImageRatio > panelWidth / panelHeight )
                        {
                            //then fit the width
                            double w = panelWidth * scale;
                            imgRect = new Rectangle( ( int )w, ( int )( w / originalImageRatio ) );
                        }
                        else
                        {
                            //then fit the height
                            double h = panelHeight * scale;
                            imgRect = new Rectangle( ( int )( h * originalImageRatio ), ( int )h );
                        }

                        // Horizontal position uses the plain scale, vertical position the enlarged
                        // one.
                        double scaledOriginalX = panel.getX() * scale;
                        double scaledOriginalY = panel.getY() * postScaledScale;
                        // With postScale 1.2 a 100-wide image grows by 20. The shift moves it left
                        // in proportion to its position: at x 0 it stays, at boxWidth - 100 it
                        // moves 20 left so its right edge stays inside the box.
                        double extraWidth = imgRect.getWidth() * ( postScale - 1.0 );
                        double drawWidthValue = imgRect.getWidth() * postScale;
                        int drawHeight = ( int )( imgRect.getHeight() * postScale );
                        int drawWidth = ( int )drawWidthValue;

                        //Shift enlarged images to the left in proportion to their position.
                        double xShift = -( scaledOriginalX / ( boxWidth - imgRect.getWidth() ) ) * extraWidth;

                        // Positions are measured from the end of the header and from the left
                        // margin.
                        double imageY = scaledOriginalY + startingY;
                        double imageX = scaledOriginalX + maxBorderX + xShift;
                        g2d.drawImage( image,(int) imageX,(int) imageY, drawWidth, drawHeight, null );

                        //Render the date into its own image and scale it into a strip next to the image.
                        int dateFontSize = 10;

                        // The date is rendered at the image's resolution and shrunk with it.
                        // Example: an image 1000 pixels wide drawn 200 wide gives a strip 50
                        // pixels high with a 40-point font, shown 10 units high; integer division
                        // truncates.
                        int scaledDateFontSize = dateFontSize * image.getWidth() / drawWidth;

                        int scaledFontSize = 8 * image.getWidth() / drawWidth;

                        // Grayscale strip the full width of the source image.
                        BufferedImage dateImage = new BufferedImage( image.getWidth(), scaledDateFontSize, BufferedImage.TYPE_BYTE_GRAY );
                        Graphics textGraphics = dateImage.getGraphics();

                        //Set the text size and font face.
                        textGraphics.setFont( new Font( "Ariel", Font.PLAIN, scaledFontSize ) );
                        textGraphics.setColor( Color.white );
                        textGraphics.fillRect( 0, 0, image.getWidth(), scaledDateFontSize );
                        textGraphics.setColor( Color.BLACK );
                        //Now put in the text.
                        textGraphics.drawString( sdate, 0, scaledFontSize );
                        textGraphics.dispose();

                        // Placed directly above the image, 10 units high and as wide as the drawn
                        // image.
                        g2d.drawImage( dateImage,(int) imageX,(int) imageY - dateFontSize, drawWidth, dateFontSize, null );

                        // Releases the frame loaded for printing.
                        mi.flushMedia();
                    }
                }
            }
            catch( ApplicationException ex )
            {
                // Errors are logged and shown in a dialog after drawing; the page is still
                // reported as existing.
                Logger.getLogger( LayoutGuiModule.class.getName() ).log( Level.SEVERE, null, ex );
                errorMessage = ex.getMessage();
            }
            catch( OrmException ex )
            {
                Logger.getLogger( LayoutGuiModule.class.getName() ).log( Level.SEVERE, null, ex );
                errorMessage = ex.getMessage();
            }
            // The print system may call print more than once for the same page, so the drawing,
            // this call and any error dialog can repeat.
            guiService.setGuiWait( false );
            if( errorMessage != null )
            {
                JOptionPane.showMessageDialog( null, myBundle.getString( "Layout.Generating.Error" ) + errorMessage );
            }

            return PAGE_EXISTS;
        }
    }, vpf );


        // Now create a printjob    
        if( pjob.printDialog() )
        {
            try
            {
                // Printing starts only after the user confirms the print dialog.
                pjob.print();
            }
            catch( PrinterException ex )
            {
                // Printer failures are logged and shown with a fixed English message.
                Logger.getLogger( LayoutGuiModule.class.getName() ).log( Level.SEVERE, null, ex );
                String dialogMessage = "<html>There has been an a printer error.<br/>" +
                        "Please check your printer settings and try again.</html>";
                JOptionPane.showMessageDialog( null, dialogMessage );
            }
        }
    }

    /**
     * Writes the displayed layout to a landscape letter PDF: a footer with a scale note, patient,
     * provider and date paragraphs, then each placeholder image at an absolute position scaled
     * from the view width, with its series date below it.
     */
    private void generateReport( File fileToWriteTo ) throws ApplicationException, AWTException, OrmException
    {
        guiService.setGuiWaitText( myBundle.getString( "Layout.Generating" ) );
        //First generate the particular report

        Document document = new Document( PageSize.LETTER.rotate() );
        new Font( "Ariel", Font.PLAIN, 10 );
        String errorMessage = null;

        try
        {
            //This next method will create  file with the file reference given:
            PdfWriter writer = PdfWriter.getInstance( document, new FileOutputStream( fileToWriteTo ) );
            // Keeps images in the order they are added relative to the text content.
            writer.setStrictImageSequence( true );


            Phrase hp = new Phrase( myBundle.getString( "Layout.print.scale.message" ) );
            // The false argument leaves page numbers out of this footer text.
            HeaderFooter headerText = new HeaderFooter( hp, false );

            headerText.setAlignment( Element.ALIGN_CENTER );
            headerText.setBorder( com.lowagie.text.Rectangle.NO_BORDER );
            headerText.setBottom( 0 );
            document.setFooter( headerText );


            // Set before open so the first page already carries it.
            document.open();

            PatientEntity p = this.patientService.getCurrentPatient();
            String pline = "Patient: " + p.getPatientFirstName() + " " + p.getPatientLastName();


            String proline;
            // Requires the patient to have a provider; "Dr." stands in for a missing title.
            if( p.getProvider().getProviderTitle() == null )
            {
                proline = "Provider: " + "Dr. " + p.getProvider().getProviderLastName();
            }
            else
            {
                proline = "Provider: " + p.getProvider().getProviderTitle() + " " + p.getProvider().getProviderLastName();
            }

            DateFormat df = DateFormat.getDateInstance( DateFormat.MEDIUM );
            String value = df.format( new Date() );
            String datLine = "Print Date: " + value;

            Paragraph para1 = new Paragraph( pline );
            Paragraph para2 = new Paragraph( proline );
            Paragraph para3 = new Paragraph( datLine );

            // Now add all this to the document
            document.add( para1 );
            document.add( para2 );
            document.add( para3 );

            // PDF coordinates grow upward from the bottom, so image positions are computed down
            // from the page top.
            float startingY = document.getPageSize().getTop();
            // Height kept clear below the top for the three text lines.
            double displayHeight = 150;
            int margin = 25;

            Date d;

            String tlabel = "";

            // how much do i need to scale to match the width
            double scaleFactor = 1;

            //Scale the layout panel to the width of the page.
            int thePanelWidth = ourViewPanel.getSize().width;
            if( thePanelWidth > 0 )
            {
                // Scaled by the whole view panel's width less the 25-point margin. Example: a
                // rotated letter page 792 wide and a 1200-pixel view give (792 - 25) / 1200 =
                // 0.639.
                scaleFactor = ( document.getPageSize().getWidth() - margin ) / thePanelWidth;
            }

            for( Component panel1 : ourCurrentLayoutPanel.getComponents() )
            {
                if( panel1 instanceof ImageDisplayPanel )
                {
                    ImageDisplayPanel panel = ( ImageDisplayPanel )panel1;

                    //First setup some basic constant:
                    MediaItem mi = panel.getMediaSourceWrapper().getMedia();
                    Long seriesId = mi.getSeriesId();
                    if( seriesId == null )
                    {
                        continue;
                    }
                    Long l = seriesDAO.retrieveSeries( seriesId ).getCreatedTimestamp();
                    d = new Date( l );
                    String sdate = df.format( d );

                    final Rectangle imgRect;
                    // With several panels each image is fitted into its scaled rectangle; a single
                    // panel uses its unscaled size.
                    if( ourCurrentLayoutPanel.getComponentCount() > 1 )
                    {
                        imgRect = generateBufferedImageToFit( ( int )( panel.getWidth() * scaleFactor ), ( int )( panel.getHeight() * scaleFactor ), mi );
                    }
                    else
                    {
                        imgRect = generateBufferedImageToFit( panel.getWidth(), panel.getHeight(), mi );
                    }

                    float tempStartingX, tempStartingY;
                    tempStartingX = ( float )( panel.getX() * scaleFactor );
                    tempStartingY = ( float )( panel.getY() * scaleFactor );

                    // Flips to PDF coordinates. Example: top 612 and panel y 100 at scale 0.64
                    // give 64; with an image 120 high the bottom edge lands at 612 - (64 + 120 +
                    // 150) = 278.
                    tempStartingY = ( float )( startingY - ( tempStartingY + imgRect.getHeight() + displayHeight ) );

                    tempStartingX = tempStartingX + margin;
                    int sclHeight = ( int )( imgRect.getHeight() );
                    int sclWidth = ( int )( imgRect.getWidth() );

                    // A negative position is replaced by 65 points above the bottom.
                    if( tempStartingY < 0 )
                    {
                        tempStartingY = 65;
                    }

                    //Now draw the image:
                    BufferedImage img;

                    img = mi.getMediaFrame( mi.getCurrentFrame(), 1.f );
                    // The third argument asks for black-and-white conversion: the image keeps its
                    // colours, the date strip below is converted.
                    Image iImg = Image.getInstance( img, null, false );

                    iImg.setAbsolutePosition( tempStartingX, tempStartingY );
                    iImg.scaleAbsolute( sclWidth, sclHeight );
                    document.add( iImg );


                    //Render the date into its own image and scale it into a strip next to the image.
                    int dateFontSize = 10;
                    // Same strip scaling as in printing, relative to the size placed in the PDF.
                    int scaledDateFontSize = dateFontSize * img.getWidth() / sclWidth;

                    int fontSize = 8;
                    int scaledFontSize = fontSize * img.getWidth() / sclWidth;

                    BufferedImage dateImage;
                    Graphics textGraphics;

                    dateImage = new BufferedImage( img.getWidth(), scaledDateFontSize, BufferedImage.TYPE_BYTE_GRAY );
                    textGraphics = dateImage.getGraphics();

                    textGraphics.setFont( new Font( "Ariel", Font.PLAIN, scaledFontSize ) );
                    textGraphics.setColor( Color.white );
                    textGraphics.fillRect( 0, 0, img.getWidth(), scaledDateFontSize );
                    textGraphics.setColor( Color.BLACK );

                    //Now put in the text.
                    textGraphics.drawString( sdate, 0, scaledFontSize );

                    textGraphics.dispose();

                    //Now lets draw out the new fancy image.
                    iImg = Image.getInstance( dateImage, null, true );

                    float dateX = tempStartingX;
                    // In PDF coordinates this places the strip 10 points below the image, whereas
                    // the printed page puts it above.
                    float dateY = tempStartingY - dateFontSize;

                    iImg.setAbsolutePosition( dateX, dateY );
                    iImg.scaleAbsolute( sclWidth, dateFontSize );

                    document.add( iImg );
                }
            }
        }
        catch( DocumentException de )
        {
            // The message is kept for the dialog shown after the document is closed.
            errorMessage = de.getMessage();
            Application.getUtilities().getLogManager().warning( "Document Error creating pdf file.", de );
        }
        catch( java.io.IOException ioe )
        {
            errorMessage = ioe.getMessage();
            Application.getUtilities().getLogManager().warning( "IO Error creating pdf report.", ioe );
        }

        if( !fileToWriteTo.getName().contains( ".pdf" ) )
        {
            document.addTitle( document + ".pdf" );
        }

        // Closed even after an error, which finishes the file.
        document.close();
        // The wait state ends after the file is written.
        guiService.setGuiWait( false );

        if( errorMessage != null )
        {
            JOptionPane.showMessageDialog( null,
                    myBundle.getString(
                    "Layout.Generating.Error" ) + errorMessage );
        }
    }

    /**
     * Asks the media for its current frame fitted into w by h and returns only the resulting size
     * at the origin; the pixels are discarded, and the caller places the full-resolution frame
     * scaled to that size.
     */
    private Rectangle generateBufferedImageToFit( int w, int h, MediaItem mi ) throws ApplicationException
    {

        BufferedImage img = mi.getMediaFrame( mi.getCurrentFrame(), w, h );
        return new Rectangle( img.getWidth(), img.getHeight() );
    }
}
