package com.renreria.lisa.modules.layout.editor;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.Debug;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dfs.DFSWriter;
import com.renreria.lisa.modules.dfs.DistributedFileSystemService;
import com.renreria.lisa.modules.file.FileService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.ViewManager;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.metadata.MetaDataTemplateService;
import com.renreria.lisa.modules.image.metatreatment.MetaTreatmentService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullGuiService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.invoker.DoWorkCommand;
import com.renreria.lisa.modules.invoker.Invoker;
import com.renreria.lisa.modules.invoker.InvokerListener;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.invoker.NoUorRCommand;
import com.renreria.lisa.modules.invoker.UCommand;
import com.renreria.lisa.modules.layout.Layout;
import com.renreria.lisa.modules.layout.LayoutGenerator;
import com.renreria.lisa.modules.layout.LayoutService;
import com.renreria.lisa.modules.layout.Placeholder;
import com.renreria.lisa.modules.layout.Region;
import com.renreria.lisa.modules.layout.SchematicDisplayComponent;
import com.renreria.lisa.modules.layout.SchematicEventListener;
import com.renreria.lisa.modules.list.KeyValueListItem;
import com.renreria.lisa.modules.list.ListService;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.modules.properties.PropertyEntity;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Each interface ties into a registration made in this class: View for the windowed view opened
 * from the menu, LayoutGenerator through layoutService.addLayoutGenerator, InvokerListener through
 * invokerService.addInvoker, SchematicEventListener through addSchematicEventListener on the
 * schematic display, MediaSink through pushPullService.registerMediaSink, ApplicationGoListener
 * through registerApplicationGoListener and PropertiesListener through addPropertiesListener.
 */
public class LayoutEditorModule extends Module implements View, LayoutGenerator, InvokerListener, SchematicEventListener, MediaSink, ApplicationGoListener, PropertiesListener {

    private DebuggerService bug;
    private GuiService gui;
    private LayoutService layoutService;
    private InvokerService invokerService;
    /**
     * Created in getJPanel and set to null in justHidden, so each method that invokes a command on
     * it only works while the editor window is showing.
     */
    private Invoker ourInvoker;
    private MetaTreatmentService metaTreatmentService;
    private MetaDataTemplateService metaDataTemplateService;
    /**
     * Loaded in initialize before the viewer-only check, so getViewLabel and the other bundle
     * lookups have their strings even when the menu and listeners are never registered.
     */
    private ResourceBundle myBundle = null;
    private I18NService i18n;
    private FileService fileService;
    private ListService listService;
    private ModeService modeService;
    private FormatService formatService;
    /**
     * Assigned the first time the menu item opens the editor and used as the parent frame of every
     * dialog; justHidden leaves it set, so a later reopen reuses the same manager.
     */
    private ViewManager vm;
    /**
     * Maps layout name to the Layout this module generates for the layout service. Filled by
     * getSavedLayoutsByGroup, replaced entry by entry on save and delete, read by
     * generateLayout(String) and generateSchematic; its keys also decide whether
     * isLayoutGeneratorBuiltIn treats a registered name as belonging to this editor.
     */
    private Map<String, Layout> savedLayouts = new HashMap<String, Layout>();
    private MediaPushPullService pushPullService;
    private MediaPushPullGuiService pushPullGuiService;

    private PropertiesService propertiesService;
    private DistributedFileSystemService dfsService;
    private OrmService ormService;

    //used for placeholder operations
    private PlaceholderPanel selectedPlaceholderPanel = null;
    /**
     * Between a press and the release that clears them, either draggingPanel is set alone,
     * or at most one of left/right plus one of top/bottom is set.
     */
    private boolean draggingPanel = false;
    private boolean draggingLeft = false;
    private boolean draggingRight = false;
    private boolean draggingTop = false;
    private boolean draggingBottom = false;
    /**
     * Offset from the grabbed reference point to the press point, subtracted during dragging so
     * that point follows the mouse. For a panel at x=100 and width 120, a press at x=215 gives
     * 115, which is within 8 of the width, so the right edge is grabbed and the offset becomes
     * 115-120=-5; dragging to x=300 then yields snapToGrid(305)=300 for the new right edge.
     */
    private float deltaX;
    private float deltaY;

    //our main window
    private LayoutEditorPanel ourPanel = null;

    //the main area for placeholder editing, with no layout manager
    private JPanel editAreaPanel = null;

    //undo data
    private int undoX;
    private int undoY;
    private int undoW;
    private int undoH;

    //the current collection of regions
    private Map<String, Region> regions = new HashMap<String, Region>();

    //the current layout name
    private String currentLayoutName = null;

    //at times we need to know when changes have been made to avoid losing work
    private boolean currentLayoutChanged = false;

    /**
     * When true, createNewPlaceholder and createNewRegion prompt for a separate name; when false
     * the label is also used as the name. Only the toggle button's listener assigns it.
     */
    private boolean expertMode = false;   //true - allows advanced layout definition
    //   false - simple layout definition

    //display of the schematic
    private SchematicDisplayComponent schematicDisplayComponent = null;

    //this allows an image to go thru the push-pull interface to the media sink
    private MediaSourceWrapper mswTempStorage = null;

    /**
     * Module property read in initialize; only the exact, case-sensitive value "true" turns on the
     * code listing printed by processGoVisual.
     */
    private static final String CODE_GENERATOR_KEY = "layouteditor.codegenerator";
    private boolean enableCodeGenerator = false;

    /**
     * The extension names DFS and permanent schematic files, while the format string is what
     * ImageIO.write uses to encode the image, so both must describe the same encoding.
     */
    private static final String BACKGROUND_FILE_EXTENSION = "png";
    private static final String BACKGROUND_FILE_FORMAT = "png";
    /**
     * Name under which getJPanel registers this sink and justHidden unregisters it.
     */
    private static final String MEDIA_SINK_NAME = "LayoutEditor";

    /**
     * New placeholder markers and new region markers both start at the schematic origin until they
     * are dragged on the schematic display.
     */
    private static final double NEW_PLACEHOLDER_X = 0;
    private static final double NEW_PLACEHOLDER_Y = 0;
    private static final double NEW_REGION_X = 0;
    private static final double NEW_REGION_Y = 0;
    //size of grid for snapping placeholders to (used for cursor key moving and mouse moving)
    private static final int GRID_SNAP = 10;

    /**
     * With a 120-pixel-wide panel, presses at offsets 0 to 8 grab the left edge and 112 to 120
     * grab the right edge; the same bands apply vertically.
     */
    private static final int EDGE_DRAG_THRESHOLD = 8; //this amount for the mouse to off the edge of the
    //placeholder to show resizing
    private static final int DEFAULT_PLACEHOLDER_SIZE = 120; //new placeholders are this size

    /**
     * The invoker is registered under this name in getJPanel and removed by it in justHidden, so
     * each showing of the editor starts with a fresh invoker.
     */
    private static final String INVOKER_NAME = "layouteditor";

    /**
     * Dark grey fill behind the schematic image.
     */
    private static final Color IMAGE_BACKGROUND_COLOR = new Color(80, 80, 80);

    @Override
    public List<String> moduleDependencies() {
        // Names the modules this one declares it needs; initialize fetches a subset of them by
        // these same names and casts each to its service type.
        return Arrays.asList(new String[]{"icon", "iconhelper", "gui", "guiconfig", "layout", "properties", "metatreatment", "imagepushpull", "imagepushpullgui", "files", "list", "mode", "i18n", "format","dfs","orm","debugger","invoker"});
    }

    public void initialize(Properties properties) throws ApplicationException {
        // Services are fetched first, the bundle next, and only then does viewer-only mode return
        // early, so in that mode none of the menu, go listener, properties listener or code
        // generator setup below happens, and the saved layouts are never loaded through
        // clusterPropertiesAvailable.
        ModuleManager mm = Application.getUtilities().getModuleManager();

        //get required services
        bug = (DebuggerService) mm.getModule("debugger");
        layoutService = (LayoutService) mm.getModule("layout");
        invokerService = (InvokerService) mm.getModule("invoker");
        metaTreatmentService = (MetaTreatmentService) mm.getModule("metatreatment");
        pushPullService = (MediaPushPullService) mm.getModule("imagepushpull");
        pushPullGuiService = (MediaPushPullGuiService) mm.getModule("imagepushpullgui");
        fileService = (FileService) mm.getModule("files");

        listService = (ListService) mm.getModule("list");

        modeService = (ModeService) mm.getModule("mode");

        propertiesService = (PropertiesService) mm.getModule("properties");
        i18n = (I18NService) mm.getModule("i18n");
        formatService = (FormatService) mm.getModule("format");
        dfsService = (DistributedFileSystemService) mm.getModule("dfs");
        ormService = (OrmService) mm.getModule("orm");
        //set up the resource bundle
        i18n.registerDefaultRB(this, "com.renreria.lisa.modules.layout.editor.editorText");
        myBundle = i18n.getBundle("com.renreria.lisa.modules.layout.editor.editorText");

        //if we're in viewer mode, we don't register as a viewer
        if (modeService.isViewerOnlyMode()) {
            return;
        }

        this.gui = (GuiService) Application.getUtilities().getModuleManager().getModule("gui");

        //add as an edit menu - no accelerator keys
        MenuItemWrapper mh = new MenuItemWrapper();
        mh.setMenuPath("edit");
        mh.setText(myBundle.getString("Layout.Editor.menu.text"));
        mh.setName("editlayouts");
        mh.setWeight(5);
        mh.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    //if we're already running, we need to just raise our frame
                    if (ourPanel != null) {
                        gui.getWindowViewManager().getWindowedViewJFrame(vm).toFront();
                        return;
                    }

                    //open the editor in its own window with default bounds
                    vm = gui.getWindowViewManager().getWindowedView(LayoutEditorModule.this);
                    gui.getWindowViewManager().getWindowedViewJFrame(vm).setBounds(0, 0, 1280, 1024);

                    vm.showView("");

                } catch (ApplicationException ee) {
                    // A failure to open the window is treated as fatal for the application, the
                    // same handling every button action below uses.
                    Application.getInstance().requestApplicationShutdown(ee);
                }
            }
        });
        gui.getMenuManager().registerMenuHelper(mh);

        // Registration that leads to processGoVisual being called.
        mm.registerApplicationGoListener(this);

        //listen for our properties becoming available
        propertiesService.addPropertiesListener(this);

        //check to see if code generator should be available
        if (properties.getProperty(CODE_GENERATOR_KEY) != null) {
            if (properties.getProperty(CODE_GENERATOR_KEY).equals("true")) {
                enableCodeGenerator = true;
            }
        }
    }

    public void destroy() throws ApplicationException {
        //do nothing
    }

    //load the saved layouts once the cluster properties are available
    public void clusterPropertiesAvailable() throws ApplicationException {

        // Wall-clock milliseconds before and after getSavedLayoutsByGroup are subtracted to log
        // how long the load took.
        Date dateTimer = new java.util.Date();
        getSavedLayoutsByGroup();
        Long timerResult = (new java.util.Date()).getTime() - dateTimer.getTime();
        
        bug.logMessage(this, "getSavedLayouts New method took: " + timerResult);

    }
    
    //---------------------------------------------------------------------------------------------
    // get data from ClusterProperties table
    //---------------------------------------------------------------------------------------------
    private void getSavedLayouts() throws ApplicationException {

        // Key scheme shared with putSavedLayouts: "layout.editor.count" holds N, and each slot i
        // from 0 to N-1 uses the prefix "layout"+i for name, label, species, schematic,
        // regioncount and placeholdercount, with regions under "layout"+i+".region"+j and
        // placeholders under "layout"+i+".placeholder"+j. Each value here is a separate
        // getClusterProperty call.
        savedLayouts.clear();
        Layout l;

        //extract data from persistent storage if available
        PropertiesService ps = (PropertiesService) Application.getUtilities().getModuleManager().getModule("properties");

        //gather all of its data
        try {
            String t = ps.getClusterProperty("layout.editor.count");

            // A missing or empty count means nothing was ever saved, so savedLayouts stays empty
            // after the clear above.
            if (t == null || t.length() == 0) {
                bug.logMessage(this, "Did not find any saved layout data.");
                return;
            }

            int layoutCount = Integer.parseInt(t);
            bug.logMessage(this, "Number of saved layouts: " + layoutCount);
            for (int i = 0; i < layoutCount; ++i) {
                String layoutBase = "layout" + i;

                String layoutName = ps.getClusterProperty(layoutBase + ".name");
                String layoutLabel = ps.getClusterProperty(layoutBase + ".label");
                l = new Layout(layoutName);
                l.setLocalizedLabel(layoutLabel);
                
                //get the species
                String speciesCode = ps.getClusterProperty(layoutBase + ".species");
                // putSavedLayouts writes the literal text "null" when a layout has no species, so
                // that text is mapped back to a real null here.
                if ( speciesCode != null && !speciesCode.equals("null")) {
                    l.setSpecies(speciesCode);
                } else {
                    l.setSpecies(null);
                }
                
                //get the schematic ID
                String sids = ps.getClusterProperty(layoutBase + ".schematic");
                // A missing schematic ID leaves the Layout's default; a present but non-numeric
                // one throws and is wrapped below.
                if ( sids != null ) {
                    l.setSchematicID(Long.parseLong(sids));
                }

                // regioncount and placeholdercount are required: a missing key reaches
                // Integer.parseInt as null and throws NumberFormatException, which the catch below
                // turns into Error 194.
                int regionCount = Integer.parseInt(ps.getClusterProperty(layoutBase + ".regioncount"));

                for (int j = 0; j < regionCount; ++j) {
                    String regionBase = layoutBase + ".region" + j;
                    Region r = new Region();

                    String regionName = ps.getClusterProperty(regionBase + ".name");
                    String regionLabel = ps.getClusterProperty(regionBase + ".label");
                    Double regionX = Double.parseDouble(ps.getClusterProperty(regionBase + ".x"));
                    Double regionY = Double.parseDouble(ps.getClusterProperty(regionBase + ".y"));
                    r.setName(regionName);
                    r.setLocalizedLabel(regionLabel);
                    r.setSchematicLocationX(regionX);
                    r.setSchematicLocationY(regionY);

                    l.addRegion(r);
                }

                //read in the placeholders for the layout
                int placeholderCount = Integer.parseInt(ps.getClusterProperty(layoutBase + ".placeholdercount"));

                for (int j = 0; j < placeholderCount; ++j) {
                    String plceholderBase = layoutBase + ".placeholder" + j;
                    Placeholder p = new Placeholder();

                    // Region, meta and demographicData may come back null because putSavedLayouts
                    // writes them only when set; the numeric fields are always written and so are
                    // always parsed.
                    String placeholderName = ps.getClusterProperty(plceholderBase + ".name");
                    String placeholderLabel = ps.getClusterProperty(plceholderBase + ".label");
                    int x = Integer.parseInt(ps.getClusterProperty(plceholderBase + ".x"));
                    int y = Integer.parseInt(ps.getClusterProperty(plceholderBase + ".y"));
                    int w = Integer.parseInt(ps.getClusterProperty(plceholderBase + ".w"));
                    int h = Integer.parseInt(ps.getClusterProperty(plceholderBase + ".h"));
                    String regionName = ps.getClusterProperty(plceholderBase + ".region");
                    int acquireOrder = Integer.parseInt(ps.getClusterProperty(plceholderBase + ".order"));
                    String toothnumbers = ps.getClusterProperty(plceholderBase + ".toothnumbers");
                    String meta = ps.getClusterProperty(plceholderBase + ".meta");
                    String dem = ps.getClusterProperty(plceholderBase + ".demographicData");
                    double markx = Double.parseDouble(ps.getClusterProperty(plceholderBase + ".markerx"));
                    double marky = Double.parseDouble(ps.getClusterProperty(plceholderBase + ".markery"));

                    p.setDesiredX(x);
                    p.setDesiredY(y);
                    p.setDesiredWidth(w);
                    p.setDesiredHeight(h);
                    p.setName(placeholderName);
                    p.setLocalizedLabel(placeholderLabel);
                    p.setRegionName(regionName);
                    p.setAcquireOrder(acquireOrder);
                    p.setSuggestedMetaTreatmentName(meta);
                    p.setSuggestedDemographicOverlayName(dem);
                    p.setSchematicLocationX(markx);
                    p.setSchematicLocationY(marky);
                    p.settoothNumbers(toothnumbers);

                    l.addPlaceholder(p);
                }



                savedLayouts.put(layoutName, l);

                // A name already registered, for instance by a built-in generator, keeps its
                // existing generator, while savedLayouts still records this editor's copy.
                if (!layoutService.isLayoutRegistered(layoutName)) {
                    layoutService.addLayoutGenerator(layoutName, this);
                }
            }

        } catch (Exception e) {
            throw new
                    ApplicationException("Error 194: Unable to parse layout data from properties manager.  The properties file may have been corrupted. " + e.getMessage(), "", e);
        }

    }



    //---------------------------------------------------------------------------------------------
    // get Cluster Property group
    //---------------------------------------------------------------------------------------------
    private void getSavedLayoutsByGroup() throws ApplicationException {

        // Reads the same key scheme as getSavedLayouts, but for each slot chooses between two
        // sources: cluster property groups, fetched once per layout, region and placeholder, or
        // the serialized "layout"+i+".vav" file in the working directory. loadLayoutFromDB makes
        // the choice, and after a property load the Layout is written back to that file so a later
        // load can use it.
        savedLayouts.clear();
        Layout l = null;
        Region r;
        Placeholder p;


        //extract data from persistent storage if available
        PropertiesService ps = (PropertiesService) Application.getUtilities().getModuleManager().getModule("properties");

        //gather all of its data

        try {
            String t = ps.getClusterProperty("layout.editor.count");
            if (t == null || t.length() == 0) {
                bug.logMessage(this, "Did not find any saved layout data.");
                return;
            }

            int layoutCount = Integer.parseInt(t);
            bug.logMessage(this, "Number of saved layouts: " + layoutCount);
            for (int i = 0; i < layoutCount; ++i) {
                String layoutBase = "layout" + i;

                // Both are reset for each slot so the values put into savedLayouts below come from
                // the branch taken for this slot only.
                l = null;
                String layoutName = "";
                
                //load from the properties when they are newer than the local file, otherwise from the file
                if ( loadLayoutFromDB(layoutBase)) {

                    // One call returns the entities for this layout prefix; findPropertyKey then
                    // scans that list for each key instead of issuing a query per key.
                    List <PropertyEntity> layoutList = ps.getClusterPropertyGroup( layoutBase );            

                    // findPropertyKey matches keys case-insensitively and returns null when the
                    // key is absent from the group.
                    layoutName = findPropertyKey(layoutBase + ".name", layoutList);
                    String layoutLabel = findPropertyKey(layoutBase + ".label", layoutList);

                    l = new Layout(layoutName);
                    l.setLocalizedLabel(layoutLabel);

                    //get the species
                    String speciesCode = findPropertyKey(layoutBase + ".species", layoutList);
                    if ( speciesCode != null && !speciesCode.equals("null")) {
                        l.setSpecies(speciesCode);
                    } else {
                        l.setSpecies(null);
                    }

                    //get the schematic ID
                    String sids = findPropertyKey(layoutBase + ".schematic", layoutList);
                    if ( sids != null ) {
                        l.setSchematicID(Long.parseLong(sids));
                    }

                    // As in getSavedLayouts, a missing count yields null here and Integer.parseInt
                    // throws, ending the whole load with Error 194.
                    int regionCount = Integer.parseInt( findPropertyKey(layoutBase + ".regioncount", layoutList) );

                    for (int j = 0; j < regionCount; ++j) {
                        String regionBase = layoutBase + ".region" + j;
                        // Each region and each placeholder has its own group, fetched under its
                        // own prefix.
                        List <PropertyEntity> regionGroup = ps.getClusterPropertyGroup(regionBase);

                        r = new Region();

                        String regionName = findPropertyKey(regionBase + ".name", regionGroup);
                        String regionLabel = findPropertyKey(regionBase + ".label", regionGroup);
                        Double regionX = Double.parseDouble(findPropertyKey(regionBase + ".x", regionGroup));
                        Double regionY = Double.parseDouble(findPropertyKey(regionBase + ".y", regionGroup));

                        r.setName(regionName);
                        r.setLocalizedLabel(regionLabel);
                        r.setSchematicLocationX(regionX);
                        r.setSchematicLocationY(regionY);

                        l.addRegion(r);
                    }

                    //read in the placeholders for the layout
                    int placeholderCount =  Integer.parseInt( findPropertyKey(layoutBase + ".placeholdercount", layoutList) );			

                    for (int k = 0; k < placeholderCount; ++k) {
                        String plceholderBase = layoutBase + ".placeholder" + k;

                        List <PropertyEntity> phlGroup = ps.getClusterPropertyGroup(plceholderBase);        	
                        p = new Placeholder();

                        String placeholderName = findPropertyKey(plceholderBase + ".name", phlGroup);
                        String placeholderLabel = findPropertyKey(plceholderBase + ".label", phlGroup);
                        int x = Integer.parseInt(findPropertyKey(plceholderBase + ".x", phlGroup));
                        int y = Integer.parseInt(findPropertyKey(plceholderBase + ".y", phlGroup));
                        int w = Integer.parseInt(findPropertyKey(plceholderBase + ".w", phlGroup));
                        int h = Integer.parseInt(findPropertyKey(plceholderBase + ".h", phlGroup));
                        String regionName = findPropertyKey(plceholderBase + ".region", phlGroup);
                        int acquireOrder = Integer.parseInt(findPropertyKey(plceholderBase + ".order", phlGroup));
                        String toothnumbers = findPropertyKey(plceholderBase + ".toothnumbers", phlGroup);
                        String meta = findPropertyKey(plceholderBase + ".meta", phlGroup);
                        String dem = findPropertyKey(plceholderBase + ".demographicData", phlGroup);
                        double markx = Double.parseDouble(findPropertyKey(plceholderBase + ".markerx", phlGroup));
                        double marky = Double.parseDouble(findPropertyKey(plceholderBase + ".markery", phlGroup));

                        p.setDesiredX(x);
                        p.setDesiredY(y);
                        p.setDesiredWidth(w);
                        p.setDesiredHeight(h);
                        p.setName(placeholderName);
                        p.setLocalizedLabel(placeholderLabel);
                        p.setRegionName(regionName);
                        p.setAcquireOrder(acquireOrder);
                        p.setSuggestedMetaTreatmentName(meta);
                        p.setSuggestedDemographicOverlayName(dem);
                        p.setSchematicLocationX(markx);
                        p.setSchematicLocationY(marky);
                        p.settoothNumbers(toothnumbers);

                        l.addPlaceholder(p);
                    }

                    //Serialize generated layout object to file system
                    FileOutputStream fos = new FileOutputStream(layoutBase + ".vav");
                    ObjectOutputStream s = new ObjectOutputStream(fos);

                    s.writeObject(l);
                    s.close();

                } else {

                    // File branch: the whole Layout is deserialized, and its type name becomes the
                    // key used below.
                    ObjectInputStream s = null;
                    BufferedInputStream bis = null;
                    try {

                        bis = new BufferedInputStream(new FileInputStream(layoutBase + ".vav"));
                        s = new ObjectInputStream(bis);
                        l = (Layout) s.readObject();

                        layoutName = l.getTypeName();

                    } catch(ClassNotFoundException e) {
                        // A class that cannot be found is only logged; I/O failures on the file
                        // propagate to the outer catch and become Error 194.
                        bug.logMessage(this,e.getLocalizedMessage());
                    	
                    } finally {
                        // Closing the buffered stream also closes the FileInputStream it wraps;
                        // the ObjectInputStream reads through it.
                        if (bis != null) {
                            bis.close();
                        }
                    }
                }

                // Both branches end here, so layouts from either source are stored and registered
                // the same way.
                savedLayouts.put(layoutName, l);
                if (!layoutService.isLayoutRegistered(layoutName)) {
                    layoutService.addLayoutGenerator(layoutName, this);
                }
            }

        } catch (Exception e) {
            // Same Error 194 wording as getSavedLayouts, so callers see one error for either
            // loader.
            throw new ApplicationException("Error 194: Unable to parse layout data from properties manager.  The properties file may have been corrupted. " + e.getMessage(), "", e);

        } finally {
            // Runs on success, on the early return for no saved data and on failure, logging the
            // completion time as epoch milliseconds.
            Date date = new Date();
            bug.logMessage(this, "Done loading layouts" + date.getTime());
        }

    }

    //-------------------------------------------------------------------------------------------------
    //--find Property key
    //-------------------------------------------------------------------------------------------------
    private String findPropertyKey( String propertyKeyLookUp, List<PropertyEntity> prepertyList ) {

        // Linear scan returning the value of the first entity whose key equals the lookup ignoring
        // case; an empty list or no match gives null, and a null list throws NullPointerException
        // from the loop.
        String propertyValue = null;

        for ( PropertyEntity pe : prepertyList ) {
            if ( pe.getPropertyKey().equalsIgnoreCase(propertyKeyLookUp) ) {
                return pe.getPropertyValue();
            } 
        } 

        return propertyValue;
    }

    /**
     * Callers pass the slot prefix such as "layout0". Returns true, meaning read from properties,
     * when no "<prefix>.vav" file exists or when the stored "<prefix>.updateTimestamp" is strictly
     * newer than the file's last-modified time; a missing or empty timestamp keeps the file. For
     * example, a stored 2000 against a file time of 1500 returns true, while equal values return
     * false. A non-numeric timestamp throws NumberFormatException to the caller.
     */
    private boolean loadLayoutFromDB(String layoutName) throws ApplicationException, OrmException {
        
        String timeStamp;
        Long dbTimeStamp;
        
        
        File file = new File(layoutName+".vav");
        if(file.exists()){
            
            //file exists need to get the timestamp
            timeStamp = propertiesService.getClusterProperty(layoutName + ".updateTimestamp");
            if(timeStamp == null || timeStamp.isEmpty()){
                //no timestamp do not load layout from DB
                return false;
            }
            else {
                dbTimeStamp = Long.parseLong(timeStamp);
                Long fileTimeStamp = file.lastModified();
                if(dbTimeStamp > fileTimeStamp){
                    //the DB has new info so load the info from the DB
                    return true;
                }
                else {
                    //the file has the latest info so load from the file
                    return false;
                }
            }
        }
        //file does not exist, dump the DB layouts into a file system file
        else {
            return true;
        }
    }


    /**
     * Rewrites all saved layouts, numbering slots 0 to size-1 in the HashMap's iteration order, so
     * a layout's slot index can differ between saves. After a delete the count drops by one; keys
     * in slots at or above the new count stay stored, but readers stop at the count.
     */
    private void putSavedLayouts() throws ApplicationException {
        try {


            //store entire contents as string arrays in persistent storage
            propertiesService.setClusterProperty("layout.editor.count", "" + savedLayouts.size());
            int layoutNum = 0;

            for (String layoutName : savedLayouts.keySet()) {

                String layoutBase = "layout" + layoutNum;
                //store the main part of the layout
                Layout l = savedLayouts.get(layoutName);
                propertiesService.setClusterProperty(layoutBase + ".name", layoutName);
                propertiesService.setClusterProperty(layoutBase + ".label", l.getLocalizedLabel());

                //store the species
                String spec = l.getSpecies();
                // No species is stored as the text "null", the value both loaders turn back into
                // null.
                propertiesService.setClusterProperty(layoutBase + ".species", spec != null ? spec : "null");

                //store each of our regions
                int regionNum = 0;
                // regionNum counts the regions actually written and is stored afterwards as
                // regioncount, so the count always matches the region keys just written.
                for (String regionName : l.getRegionNames()) {
                    String regionBase = layoutBase + ".region" + regionNum;
                    Region r = l.getRegion(regionName);

                    propertiesService.setClusterProperty(regionBase + ".name", regionName);
                    propertiesService.setClusterProperty(regionBase + ".label", r.getLocalizedLabel());
                    propertiesService.setClusterProperty(regionBase + ".x", "" + r.getSchematicLocationX());
                    propertiesService.setClusterProperty(regionBase + ".y", "" + r.getSchematicLocationY());

                    ++regionNum;
                }
                propertiesService.setClusterProperty(layoutBase + ".regioncount", "" + regionNum);

                //store each of our placeholders
                int placeholderNum = 0;
                for (String placeholderName : l.getPlaceholderNames()) {
                    String placeholderBase = layoutBase + ".placeholder" + placeholderNum;
                    Placeholder p = l.getPlaceholder(placeholderName);

                    propertiesService.setClusterProperty(placeholderBase + ".name", placeholderName);
                    propertiesService.setClusterProperty(placeholderBase + ".label", p.getLocalizedLabel());
                    propertiesService.setClusterProperty(placeholderBase + ".x", "" + p.getDesiredX());
                    propertiesService.setClusterProperty(placeholderBase + ".y", "" + p.getDesiredY());
                    propertiesService.setClusterProperty(placeholderBase + ".w", "" + p.getDesiredWidth());
                    propertiesService.setClusterProperty(placeholderBase + ".h", "" + p.getDesiredHeight());

                    // Region, meta and demographicData are written only when non-null, which is
                    // why the loaders can get null for them.
                    if (p.getRegionName() != null) {
                        propertiesService.setClusterProperty(placeholderBase + ".region", p.getRegionName());
                    }

                    propertiesService.setClusterProperty(placeholderBase + ".order", "" + p.getAcquireOrder());
                    // Tooth numbers are always written, as their string form.
                    propertiesService.setClusterProperty(placeholderBase + ".toothnumbers", "" + p.gettoothNumbers());

                    if (p.getSuggestedMetaTreatmentName() != null) {
                        propertiesService.setClusterProperty(placeholderBase + ".meta", p.getSuggestedMetaTreatmentName());
                    }
                    if (p.getSuggestedDemographicOverlayName() != null) {
                        propertiesService.setClusterProperty(placeholderBase + ".demographicData", p.getSuggestedDemographicOverlayName());
                    }

                    propertiesService.setClusterProperty(placeholderBase + ".markerx", "" + p.getSchematicLocationX());
                    propertiesService.setClusterProperty(placeholderBase + ".markery", "" + p.getSchematicLocationY());

                    ++placeholderNum;
                }

                propertiesService.setClusterProperty(layoutBase + ".placeholdercount", "" + placeholderNum);
                //and our schematic ID
                propertiesService.setClusterProperty(layoutBase + ".schematic", l.getSchematicID().toString());
                //add the time stamp
                Long timeStamp = new Date().getTime();
                if(timeStamp != null){
                    propertiesService.setClusterProperty(layoutBase + ".updateTimestamp", timeStamp.toString());
                }

                ++layoutNum;
            }
        } catch (OrmException ex) {
            Application.getUtilities().getLogManager().warning("Unable to load cluster properties: "+ex.getMessage(), ex);
            throw new ApplicationException("Unable to store layout data in the properties manager. " + ex.getMessage(), "", ex);
        }

    }

    /**
     * No preparation is needed before showing, because getJPanel builds the whole view.
     */
    public void aboutToShow() throws ApplicationException {
    }

    //---------------------------------------------------------------------------------------------
    // getJPanel
    //---------------------------------------------------------------------------------------------
    public JPanel getJPanel() throws ApplicationException {

        // The invoker must exist before any command runs, including the ones triggered at the end
        // of this method, and justHidden removes it under the same name.
        invokerService.addInvoker(INVOKER_NAME, this, 20);
        ourInvoker = invokerService.getInvoker(INVOKER_NAME);


        // Everything below is rebuilt on each showing because justHidden drops all of these
        // references.
        ourPanel = new LayoutEditorPanel();

        //add our schematic display
        schematicDisplayComponent = new SchematicDisplayComponent();
        // Edit mode is passed to the display, which then reports clicks and drags through
        // locationClicked and locationMoved.
        schematicDisplayComponent.setEditMode(true);
        schematicDisplayComponent.setNoSchematicLabel(myBundle.getString("Layout.no.schematic.message"));
        schematicDisplayComponent.setLayoutService(layoutService);
        //make background dark grey
        schematicDisplayComponent.setBackground(IMAGE_BACKGROUND_COLOR);
        ourPanel.schematicOuterPanel.removeAll();
        ourPanel.schematicOuterPanel.add(schematicDisplayComponent, BorderLayout.CENTER);

        //add us as a listener
        schematicDisplayComponent.addSchematicEventListener(this);

        //and our edit area
        editAreaPanel = new JPanel() {

            @Override
            //placeholders may overlap, so children are not painted optimized
            public boolean isOptimizedDrawingEnabled() {
                return false;
            }
        };
        ourPanel.editScrollPane.setViewportView(editAreaPanel);
        // Focusable so the key listener below can receive arrow, Delete and Insert keys.
        editAreaPanel.setLayout(null);
        editAreaPanel.setFocusable(true);

        //make it big enough to scroll
        editAreaPanel.setPreferredSize(new Dimension(1280, 1024));

        //set the mouse motion listeners
        editAreaPanel.addMouseMotionListener(new MouseMotionListener() {

            // Acts only after a press on a placeholder has set a drag flag. The snapped value is
            // the new position of the grabbed reference: the panel's top-left when moving, or the
            // grabbed edge when resizing.
            public void mouseDragged(MouseEvent e) {


                if (draggingPanel || draggingLeft || draggingRight || draggingTop || draggingBottom) {


                    int x = snapToGrid((int) (e.getX() - deltaX));
                    int y = snapToGrid((int) (e.getY() - deltaY));

                    // Left/right and top/bottom are tested independently, so a corner grab resizes
                    // both axes from one drag event.
                    if (draggingPanel) {
                        selectedPlaceholderPanel.setXY(x, y);
                    }
                    if (draggingLeft) {
                        selectedPlaceholderPanel.setLeft(x);

                    } else if (draggingRight) {
                        selectedPlaceholderPanel.setRight(x);
                    }
                    if (draggingTop) {
                        selectedPlaceholderPanel.setTop(y);

                    } else if (draggingBottom) {
                        selectedPlaceholderPanel.setBottom(y);

                    }
                }
            }

            // Cursor feedback only considers the selected panel; hovering over another placeholder
            // shows the default cursor until it is pressed and selected.
            public void mouseMoved(MouseEvent e) {
                //if cursor is not an edge, make it a move cursor
                if (selectedPlaceholderPanel == null) {
                    return;
                }
                int ex = e.getX();
                int ey = e.getY();
                int px = selectedPlaceholderPanel.getX();
                int py = selectedPlaceholderPanel.getY();
                int pw = selectedPlaceholderPanel.getWidth();
                int ph = selectedPlaceholderPanel.getHeight();

                boolean left = false;
                boolean right = false;
                // For a panel at x=100 and width 120, x from 100 to 108 is the left band and 212
                // to 220 the right band; the left test runs first, so on panels 16 pixels wide or
                // less the overlap counts as left.
                if (ex >= px && ex <= px + EDGE_DRAG_THRESHOLD) {
                    left = true;
                } else if (ex <= px + pw && ex >= px + pw - EDGE_DRAG_THRESHOLD) {
                    right = true;
                }

                boolean top = false;
                boolean bottom = false;
                if (ey >= py && ey <= py + EDGE_DRAG_THRESHOLD) {
                    top = true;
                } else if (ey <= py + ph && ey >= py + ph - EDGE_DRAG_THRESHOLD) {
                    bottom = true;
                }

                //if it's not even in the area, just have a standard cursor
                boolean underCursor = false;
                // Inclusive bounds, matching the inclusive edge bands above.
                if (ex >= px && ex <= px + pw && ey >= py && ey <= py + ph) {
                    underCursor = true;
                }
                // Corners are tested before single edges and edges before the move cursor, so a
                // point in both a horizontal and a vertical band shows a diagonal cursor.
                if (!underCursor) {
                    editAreaPanel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                } else if (left && top) {
                    editAreaPanel.setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
                } else if (right && top) {
                    editAreaPanel.setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
                } else if (right && bottom) {
                    editAreaPanel.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
                } else if (left && bottom) {
                    editAreaPanel.setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
                } else if (top) {
                    editAreaPanel.setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
                } else if (bottom) {
                    editAreaPanel.setCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
                } else if (left) {
                    editAreaPanel.setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
                } else if (right) {
                    editAreaPanel.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
                } else {
                    editAreaPanel.setCursor(new Cursor(Cursor.MOVE_CURSOR));
                }


            }
        });

        //mouse listener to see if we're in a selected area or not
        editAreaPanel.addMouseListener(new MouseListener() {

            public void mouseClicked(MouseEvent e) {
                //don't do anything on click
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {
                //see which one is selectable
                try {

                    // getComponentAt checks children from index 0, which bringToFrontAndSelect
                    // keeps as the selected panel, so overlapping placeholders resolve to the one
                    // drawn on top; an empty spot returns the edit panel itself and falls to the
                    // deselect branch.
                    Component c = editAreaPanel.getComponentAt(e.getPoint());

                    if (c instanceof PlaceholderPanel) {

                        PlaceholderPanel pp = (PlaceholderPanel) c;
                        // Selection happens first because the code below reads
                        // selectedPlaceholderPanel rather than pp.
                        bringToFrontAndSelect(pp);

                        //check to see if the click was more of an edit double click...
                        if (e.getClickCount() == 2) {
                            bringToFrontAndSelect(pp);
                            try {
                                editSelectedPlaceholder();
                            } catch (ApplicationException ee) {
                                Application.getInstance().requestApplicationShutdown(ee);
                            }
                            return;
                        }

                        //set the correct cursor
                        if (editAreaPanel.getCursor().getType() == Cursor.DEFAULT_CURSOR) {
                            editAreaPanel.setCursor(new Cursor(Cursor.MOVE_CURSOR));
                        }

                        //check the current position against mouse
                        deltaX = (e.getX() - selectedPlaceholderPanel.getX());
                        deltaY = (e.getY() - selectedPlaceholderPanel.getY());

                        //check to see if we're in 'resize mode' - mostly cursor mode
                        if (deltaX <= EDGE_DRAG_THRESHOLD) {
                            draggingLeft = true;
                        } else if (deltaX >= selectedPlaceholderPanel.getWidth() - EDGE_DRAG_THRESHOLD) {
                            draggingRight = true;
                            deltaX -= selectedPlaceholderPanel.getWidth();
                        }

                        if (deltaY <= EDGE_DRAG_THRESHOLD) {
                            draggingTop = true;
                        } else if (deltaY >= selectedPlaceholderPanel.getHeight() - EDGE_DRAG_THRESHOLD) {
                            draggingBottom = true;
                            deltaY -= selectedPlaceholderPanel.getHeight();
                        }

                        // The whole panel moves only when no edge was grabbed. All drag flags stay
                        // set until the release clears them.
                        if (!draggingBottom && !draggingTop && !draggingRight && !draggingLeft) {
                            draggingPanel = true;
                        }

                        //store original values for undo
                        undoX = pp.getX();
                        undoY = pp.getY();
                        undoW = pp.getWidth();
                        undoH = pp.getHeight();

                    } else {
                        // A press on empty space clears the selection and the region selection and
                        // refreshes the button state.
                        bringToFrontAndSelect(null);
                    }
                }
                catch (ApplicationException ex) {
                    Application.getInstance().requestApplicationShutdown(ex);
                }
            }

            public void mouseReleased(MouseEvent e) {
                //add a move undo operation to the invoker
                if (draggingPanel || draggingLeft || draggingRight || draggingTop || draggingBottom) {
                    //a click without any move or resize records nothing
                    if (selectedPlaceholderPanel.getX() == undoX && selectedPlaceholderPanel.getY() == undoY
                            && selectedPlaceholderPanel.getWidth() == undoW && selectedPlaceholderPanel.getHeight() == undoH) {
                        draggingPanel = false;
                        draggingLeft = false;
                        draggingRight = false;
                        draggingTop = false;
                        draggingBottom = false;
                        return;
                    }

                    //add this to the invoker list
                    ourInvoker.invoke(new UCommand() {

                        PlaceholderPanel p;
                        int x;
                        int y;
                        int w;
                        int h;
                        boolean previousFlag;

                        public void execute() throws ApplicationException {
                            //save off the pre-move location
                            p = selectedPlaceholderPanel;
                            x = undoX;
                            y = undoY;
                            w = undoW;
                            h = undoH;


                            // After a real move or resize the drag flags are cleared here, so a drag stays active until
                            // the release command executes.
                            draggingPanel = false;
                            draggingLeft = false;
                            draggingRight = false;
                            draggingTop = false;
                            draggingBottom = false;

                            // Keeping the prior flag lets undo return to exactly the earlier save
                            // state: a freshly loaded layout moved and then undone goes back to
                            // unchanged, so closing it asks nothing.
                            previousFlag = currentLayoutChanged;
                            currentLayoutChanged = true;

                            bringToFrontAndSelect(selectedPlaceholderPanel);
                        }

                        public String getName() {
                            return myBundle.getString("Layout.editor.Move.Adjust.Placeholder");
                        }

                        // Restores position and size together, which covers both plain moves and
                        // edge resizes.
                        public void undo() throws ApplicationException {
                            //undo the move
                            currentLayoutChanged = previousFlag;
                            p.setXY(x, y);
                            p.setWidthHeight(w, h);

                            bringToFrontAndSelect(p);

                        }
                    });
                }
            }
        });

        //add a key listener to go up/down/left/right with keyboard
        editAreaPanel.addKeyListener(new KeyListener() {

            public void keyPressed(KeyEvent e) {
                System.out.println("key event!!!");

                if (selectedPlaceholderPanel == null) {
                    return;
                }

                // Arrow keys move the panel by one grid step without snapping and are applied
                // directly rather than through ourInvoker, so they set the changed flag but add no
                // undo entry. Delete and Insert go through the same methods as the buttons.
                if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    selectedPlaceholderPanel.setY(selectedPlaceholderPanel.getY() + GRID_SNAP);
                    currentLayoutChanged = true;
                } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                    selectedPlaceholderPanel.setY(selectedPlaceholderPanel.getY() - GRID_SNAP);
                    currentLayoutChanged = true;
                } else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                    selectedPlaceholderPanel.setX(selectedPlaceholderPanel.getX() - GRID_SNAP);
                    currentLayoutChanged = true;
                } else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                    selectedPlaceholderPanel.setX(selectedPlaceholderPanel.getX() + GRID_SNAP);
                    currentLayoutChanged = true;
                } else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    deleteSelectedPlaceholder();
                } else if (e.getKeyCode() == KeyEvent.VK_INSERT) {
                    try {
                        createNewPlaceholder();
                    } catch (ApplicationException ee) {
                        Application.getInstance().requestApplicationShutdown(ee);
                    }
                }
            }

            public void keyTyped(KeyEvent e) {
            }

            public void keyReleased(KeyEvent e) {
            }
        });

        //border setup
        ourPanel.buttonPanelTop.setBorder(BorderFactory.createTitledBorder(""));
        ourPanel.buttonPanelLayout.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Layout.Editor.Commands")));
        ourPanel.buttonPanelPlaceholder.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Layout.Editor.Placeholder.Region.Commands")));

        //fill in the species list
        ourPanel.speciesPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("Layout.Editor.Layout.Species")));
        ourPanel.speciesComboBox.removeAllItems();

        //add the default for all species
        KeyValueListItem item = new KeyValueListItem(null, null, null, myBundle.getString("Layout.Editor.General.For.all.Species"));
        ourPanel.speciesComboBox.addItem(item);
        ourPanel.speciesComboBox.setSelectedItem(item);

        
        // The remaining entries come from the list service's species list, after the all-species
        // item.
        for (KeyValueListItem kvi : listService.generateList("species", null)) {
            ourPanel.speciesComboBox.addItem(kvi);
        }
        // Any selection change marks the layout as changed and calls bringToFrontAndSelect(null)
        // so the save buttons reflect it; loadLayoutByName clears the flag only after it sets the
        // species, so a change event fired while loading does not leave it set.
        ourPanel.speciesComboBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                currentLayoutChanged = true;

                try {
                    bringToFrontAndSelect(null);
                } catch (ApplicationException ae) {
                    Application.getInstance().requestApplicationShutdown(ae);
                }
            }
        });
        //the species selection is hidden for the dental format
        if (formatService.isDentalFormat()) {
            ourPanel.speciesComboBox.setVisible(false);
            ourPanel.speciesPanel.setVisible(false);
        }


        //set up name & tool tip for the new placeholder button
        ourPanel.newPlaceholderButton.setText(myBundle.getString("Layout.Editor.Add.PlaceHolder"));
        ourPanel.newPlaceholderButton.setToolTipText(myBundle.getString("Layout.Editor.Add.new.placeholder"));
        ourPanel.newPlaceholderButton.setEnabled(false);
        ourPanel.newPlaceholderButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    createNewPlaceholder();
                } catch (ApplicationException ee) {
                    Application.getInstance().requestApplicationShutdown(ee);
                }
            }
        });
        //set up name & tool tip for the delete placeholder button
        ourPanel.deletePlaceholderButton.setEnabled(false);
        ourPanel.deletePlaceholderButton.setText(myBundle.getString("Layout.Editor.Delete.Placeholder"));
        ourPanel.deletePlaceholderButton.setToolTipText(myBundle.getString("Layout.Editor.Delete.placeholder"));
        ourPanel.deletePlaceholderButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                deleteSelectedPlaceholder();
            }
        });
        //set up the name & tooltip for undo
        ourPanel.undoButton.setText(myBundle.getString("Layout.Editor.Undo"));
        // invokerEvent enables this button when the invoker reports something to undo.
        ourPanel.undoButton.setEnabled(false);
        ourPanel.undoButton.setToolTipText(myBundle.getString("Layout.Editor.undo.tooltip"));
        ourPanel.undoButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                ourInvoker.undo();
            }
        });
        //set up name & tooltip for the edit placeholder menu item
        ourPanel.editPlaceholderButton.setText(myBundle.getString("Layout.Editor.Edit.Placeholder.Information"));
        ourPanel.editPlaceholderButton.setEnabled(false);
        ourPanel.editPlaceholderButton.setToolTipText(myBundle.getString("Layout.Editor.edit.label.tooltip"));
        ourPanel.editPlaceholderButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    editSelectedPlaceholder();
                } catch (ApplicationException ee) {
                    Application.getInstance().requestApplicationShutdown(ee);
                }
            }
        });
        //set up name & tooltip for the create layout menu item
        ourPanel.newLayoutButton.setText(myBundle.getString("Layout.Editor.New.Layout"));
        ourPanel.newLayoutButton.setToolTipText(myBundle.getString("Layout.Editor.discard.changes.tooltip"));
        ourPanel.newLayoutButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    createNewLayout();
                } catch (ApplicationException ee) {
                    Application.getInstance().requestApplicationShutdown(ee);
                }
            }
        });
        //set up name & tooltip for the save as menu item
        ourPanel.saveAsButton.setText(myBundle.getString("Layout.Editor.SaveAs"));
        ourPanel.saveAsButton.setEnabled(false);
        ourPanel.saveAsButton.setToolTipText(myBundle.getString("Layout.Editor.save.tooltip"));
        ourPanel.saveAsButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    saveLayoutAs();
                } catch (ApplicationException ee) {
                    Application.getInstance().requestApplicationShutdown(ee);
                }
            }
        });
        //set up the name & tooltip for the save layout menu item
        ourPanel.saveButton.setText(myBundle.getString("Layout.Editor.Save"));
        ourPanel.saveButton.setEnabled(false);
        ourPanel.saveButton.setToolTipText(myBundle.getString("Layout.Editor.save.changes.tooltip"));
        ourPanel.saveButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    saveLayout();
                } catch (ApplicationException ee) {
                    Application.getInstance().requestApplicationShutdown(ee);
                }
            }
        });
        //set up the name & tooltip for the delete layout menu item
        ourPanel.deleteLayoutButton.setText(myBundle.getString("Layout.Editor.Delete"));
        ourPanel.deleteLayoutButton.setEnabled(false);
        ourPanel.deleteLayoutButton.setToolTipText(myBundle.getString("Layout.Editor.delete.tooltip"));
        ourPanel.deleteLayoutButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    deleteLayout();
                } catch (ApplicationException ee) {
                    Application.getInstance().requestApplicationShutdown(ee);
                }
            }
        });
        //set up the name & tooltip for the load menu item
        ourPanel.loadLayoutButton.setText(myBundle.getString("Layout.Editor.Load"));
        ourPanel.loadLayoutButton.setToolTipText(myBundle.getString("Layout.Editor.load.layout.tooltip"));
        ourPanel.loadLayoutButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    loadLayout();
                } catch (ApplicationException ee) {
                    Application.getInstance().requestApplicationShutdown(ee);
                }
            }
        });
        //set up the name & tooltip for the enlarge placeholder button
        ourPanel.enlargePlaceholderButton.setText(myBundle.getString("Layout.Editor.Enlarge.Placeholder"));
        ourPanel.enlargePlaceholderButton.setToolTipText(myBundle.getString("Layout.Editor.enlarge.placeholder.button.tooltip"));
        ourPanel.enlargePlaceholderButton.setEnabled(false);
        ourPanel.enlargePlaceholderButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                enlargePlaceholder();
            }
        });
        //set up the name & tooltip for the add region button
        ourPanel.addRegionButton.setText(myBundle.getString("Layout.Editor.Add.Region"));
        ourPanel.addRegionButton.setToolTipText(myBundle.getString("Layout.Editor.add.region.button.tooltip"));
        ourPanel.addRegionButton.setEnabled(false);
        ourPanel.addRegionButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    createNewRegion();
                } catch (ApplicationException ee) {
                    Application.getInstance().requestApplicationShutdown(ee);
                }
            }
        });
        //set up the name & tooltip for the delete region button
        ourPanel.deleteRegionButton.setText(myBundle.getString("Layout.Editor.Delete.Region"));
        ourPanel.deleteRegionButton.setToolTipText(myBundle.getString("Layout.Editor.delete.region.button.tooltip"));
        ourPanel.deleteRegionButton.setEnabled(false);
        ourPanel.deleteRegionButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    deleteSelectedRegion();
                } catch (ApplicationException ee) {
                    Application.getInstance().requestApplicationShutdown(ee);
                }
            }
        });
        //set up the name & tooltip for the edit region button
        ourPanel.editRegionButton.setText(myBundle.getString("Layout.Editor.Edit.Region"));
        ourPanel.editRegionButton.setToolTipText(myBundle.getString("Layout.Editor.edit.region.button.tooltip"));
        ourPanel.editRegionButton.setEnabled(false);
        ourPanel.editRegionButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    editSelectedRegion();
                } catch (ApplicationException ee) {
                    Application.getInstance().requestApplicationShutdown(ee);
                }
            }
        });
        //set up the name & tooltip for the set schematic image button
        ourPanel.setScchematicButton.setText(myBundle.getString("Layout.Editor.Select.Schematic"));
        ourPanel.setScchematicButton.setToolTipText(myBundle.getString("Layout.Editor.set.schematic.button.tooltip"));
        ourPanel.setScchematicButton.setEnabled(false);
        ourPanel.setScchematicButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    loadNewSchematicImage();
                } catch (ApplicationException ee) {
                    Application.getInstance().requestApplicationShutdown(ee);
                }
            }
        });

        //set up the tooltip and make the expert mode button work
        ourPanel.expertModeToggleButton.addActionListener(new ActionListener() {

            // Copies the button's selected state into expertMode and swaps the tooltip to describe
            // the new state.
            public void actionPerformed(ActionEvent e) {
                expertMode = ourPanel.expertModeToggleButton.isSelected();
                if (expertMode) {
                    ourPanel.expertModeToggleButton.setToolTipText("<html>Expert mode is on.  Click to turn it off.<br />Expert mode allows for more advanced template design.</html>");
                } else {
                    ourPanel.expertModeToggleButton.setToolTipText("<html>Expert mode is off.  Click to turn it on.<br />Expert mode allows for more advanced template design.</html>");
                }
            }
        });
        //click the button so its state and tooltip match the expert mode flag
        if (expertMode) {
            // doClick toggles the selection and fires the listener above each time. With
            // expertMode false the button goes to selected, setting true, then back to unselected,
            // setting false again, leaving the off tooltip and false flag.
            ourPanel.expertModeToggleButton.doClick();
        } else {
            ourPanel.expertModeToggleButton.doClick();
            ourPanel.expertModeToggleButton.doClick();
        }
        // Once hidden, the button can only change through the programmatic clicks above, so the
        // flag keeps the value they leave.
        ourPanel.expertModeToggleButton.setVisible(false);

        //if we have a current layout, load it in and select it


        setCurrentLayoutName(currentLayoutName);
        if (currentLayoutName != null) {
            loadLayoutByName(currentLayoutName);

        }


        // Applies the initial enabled state of the selection, region and save buttons.
        bringToFrontAndSelect(null);
        // Registered last, once the schematic display exists, since postTransferToSinkProcessing
        // applies incoming images to it.
        pushPullService.registerMediaSink(MEDIA_SINK_NAME, this);
        return ourPanel;
    }

    public void requestUpdate() throws ApplicationException {
        // Does nothing while the editor is closed.
        if (ourPanel != null) {
            ourPanel.revalidate();
            ourPanel.repaint();
        }
    }

    /**
     * Hiding is allowed when nothing changed or the user agrees to discard the changes.
     */
    public boolean okayToHide() throws ApplicationException {
        //see if we have any changes we want to save
        return okayToDiscardChanges();
    }

    public void justHidden() throws ApplicationException {
        //remove from push pull to save memory
        pushPullService.unregisterMediaSink(MEDIA_SINK_NAME);
        //clear out our memory
        currentLayoutName = null;
        currentLayoutChanged = false;
        regions.clear();
        schematicDisplayComponent = null;
        selectedPlaceholderPanel = null;

        // The invoker and its undo history go away with the window, so undo does not carry over
        // between showings.
        invokerService.removeInvoker(INVOKER_NAME);
        ourInvoker = null;
        selectedPlaceholderPanel = null;
        draggingPanel = false;
        editAreaPanel = null;
        ourPanel = null;


    }

    public String getViewName() throws ApplicationException {
        // Same text as the invoker name.
        return "layouteditor";
    }

    public String getViewLabel() throws ApplicationException {
        return myBundle.getString("Layout.Editor.menu.text");
    }

    public Icon getViewIcon() throws ApplicationException {
        //return null for now
        return null;
    }

    public void processGo() throws ApplicationException {
    }

    public int getViewWeight() {
        return 0;
    }

    private void createNewLayout() throws ApplicationException {
        // Asks first, so a cancelled confirmation leaves the current layout untouched.
        if (!okayToDiscardChanges()) {
            return;
        }

        //clear everything out
        ourInvoker.invoke(new NoUorRCommand() {

            public void execute() throws ApplicationException {
                //deselect
                bringToFrontAndSelect(null);

                setCurrentLayoutName(null);

                //make an image override of our default file
                try {
                    // Resolved relative to this class's package on the classpath; a missing
                    // resource or a read failure throws Error 195 out of execute.
                    URL url = getClass().getResource("default-schematic.png");
                    if (url == null) {
                        throw new ApplicationException("Error 195: Unable to find the default schematic image.");
                    }
                    BufferedImage bi = ImageIO.read(url);
                    schematicDisplayComponent.setImageOverride(bi);
                } catch (IOException ex) {
                    throw new ApplicationException("Error 195: Error loading in default schematic.", myBundle.getString("Layout.Editor.error.loading.schematic"),
                            ex);
                }

                //remove all placeholders
                editAreaPanel.removeAll();
                //get rid of regions
                regions.clear();

                //make changes false
                currentLayoutChanged = false;

                //enable the editing buttons
                ourPanel.addRegionButton.setEnabled(true);
                ourPanel.newPlaceholderButton.setEnabled(true);
                ourPanel.setScchematicButton.setEnabled(true);

                //this should clear out image and warn
                Layout l = generateLayout();
                schematicDisplayComponent.setLayoutObject(l);

                //set species to none
                ourPanel.speciesComboBox.setSelectedIndex(0);


                bringToFrontAndSelect(null);
            }

            public String getName() {
                return myBundle.getString("Layout.Editor.Create.New.Layout");
            }
        });
    }

    private void setCurrentLayoutName(String name) {
        // Requires ourPanel, because the title label is updated in the same call; a null name
        // shows the not-saved text, otherwise the bundle's label, a colon and the name.
        currentLayoutName = name;

        String nameLabel = myBundle.getString("Layout.Editor.Layout.Name");
        String newLabel = null;
        if (name == null) {
            newLabel = myBundle.getString("Layout.Editor.not.saved");
        } else {
            newLabel = nameLabel + ": " + name;
        }

        ourPanel.titleLabel.setText(newLabel);
    }

    private void saveLayoutAs() throws ApplicationException {
        // Cancel or an empty entry returns without saving.
        String name = JOptionPane.showInputDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.Save.as.name"));
        if (name == null || name.length() == 0) {
            return;
        }

        //check layout service for an existing layout with this name
        if (layoutService.isLayoutRegistered(name)) {
            JOptionPane.showMessageDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.name.already.exists"));
            return;
        }
        // The name is set before saveLayout, which then finds it non-null and not built in, since
        // it is not registered yet.
        setCurrentLayoutName(name);

        saveLayout();
    }

    private void saveLayout() throws ApplicationException {
        //save off the layout currently in use
        if (currentLayoutName == null) {
            saveLayoutAs();
            return;
        }
        // Layouts supplied by another generator cannot be overwritten here; the user is told so
        // and asked for a new name instead.
        if (isLayoutGeneratorBuiltIn(currentLayoutName)) {
            JOptionPane.showMessageDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.Cannot.save.changes.to.original.layouts"));
            saveLayoutAs();
            return;
        }

        //invoke the save
        ourInvoker.invoke(new NoUorRCommand() {

            public void execute() throws ApplicationException {
                //deselect one
                bringToFrontAndSelect(null);

                //generate
                Layout l = generateLayout();
                //add the time stamp
                l.setUpdateTimestamp(new Date().getTime());

                l.setTypeName(currentLayoutName);
                // The localized label is simply the layout name.
                l.setLocalizedLabel(currentLayoutName);

                //add the species
                // nulls will be at index 0 and id is null.
                l.setSpecies(((KeyValueListItem) ourPanel.speciesComboBox.getSelectedItem()).getKey());
                // A new ID is drawn on every save, before putSavedLayouts, so the stored schematic
                // key and the DFS file written below use the same value.
                l.setSchematicID(ormService.getUID());

                savedLayouts.remove(currentLayoutName);
                savedLayouts.put(currentLayoutName, l);
                if (!layoutService.isLayoutRegistered(currentLayoutName)) {
                    layoutService.addLayoutGenerator(currentLayoutName, LayoutEditorModule.this);
                }
                //save contents to properties
                putSavedLayouts();

                //write the schematic image to a file stored in the DFS under the schematic ID
                BufferedImage img = schematicDisplayComponent.getImageOverride();
                // With no image override no DFS file is written.
                if (img != null) {


                    try {

                        DFSWriter dfsWriter = dfsService.createFile(l.getSchematicID(), BACKGROUND_FILE_EXTENSION);
                        // A null writer becomes an IOException that the catch below only logs, so
                        // the save still completes without an image.
                        if (dfsWriter == null) {
                            throw new IOException("Error 42: Unable to create file, disc capacity exceeded.");
                        }

                        //get the image from the schematicDisplayComponent to the dfsWriter
                        //and write image to the dfs
                        File schematicFile = dfsWriter.getFile();
                        // An ApplicationException here is outside the IOException catch and ends
                        // execute, so flag reset and .vav serialization are skipped.
                        if (schematicFile == null) {
                            throw new ApplicationException("Error 42: save file from writer is null.");
                        }
                        bug.logMessage(this, "Writing image to dfs ...");


                        //try twice if dfs write error
                        boolean success = false;
                        Exception eee = null;
                        // Up to two write attempts; the first success breaks out, and after two
                        // failures the last exception becomes the cause of the IOException thrown
                        // next, which is logged below while the writer is left unclosed.
                        for (int i = 1; i <= 2; ++i) {
                            try {
                                ImageIO.write(img, BACKGROUND_FILE_FORMAT, schematicFile);
                                success = true;
                                break;
                            } catch (Exception ee) {
                                eee = ee;
                                bug.logMessage(this, "ImageIO write failed : " + ee.getMessage());
                                Application.getUtilities().getLogManager().warning("ImageIO failed. ", ee);
                                continue;
                            }
                        }
                        if (!success) {
                            throw new IOException("Error 42: Unable to write image to DFS.", eee);
                        }

                        //and close the dfsWriter to flush to the dfs
                        dfsWriter.close();
                    } catch (IOException ex) {
                        bug.logMessage(this, ex.getLocalizedMessage());
                    }
                }
                //serialize the layout to the file system
                try {
                    // Named after the layout name, in the working directory; file errors are
                    // caught and the save continues.
                    FileOutputStream fos = new FileOutputStream(l.getTypeName()+".vav");
                    ObjectOutputStream s = new ObjectOutputStream(fos);

                    s.writeObject(l);
                    s.close();
                } catch (FileNotFoundException ex) {
                 
                } catch (IOException ex) {
                   
                }

                // Cleared before the refresh so the Save button turns off.
                currentLayoutChanged = false;

                bringToFrontAndSelect(null);
            }

            public String getName() {
                return myBundle.getString("Layout.Editor.Save.SaveAs");
            }
        });
    }

    private Layout generateLayout() throws ApplicationException {
        // Builds a new Layout from the editor state on each call: regions are copied from the map
        // and every PlaceholderPanel child becomes a new Placeholder, so later edits to the panels
        // or the map do not reach a Layout already handed out.
        Layout l = new Layout(currentLayoutName);
        //copy each region into the layout
        for (Region r : regions.values()) {

            l.addRegion(new Region(
                    r.getName(),
                    r.getLocalizedLabel(),
                    r.getSchematicLocationX(),
                    r.getSchematicLocationY()));
        }

        //for each placeholder, make an object
        Component[] comps = editAreaPanel.getComponents();
        // Children are visited in z-order, index 0 being the front panel.
        for (Component c : comps) {
            if (c instanceof PlaceholderPanel) {
                PlaceholderPanel pp = (PlaceholderPanel) c;
                Placeholder p = new Placeholder();

                p.setName(pp.getName());
                p.setDesiredX(pp.getX());
                p.setDesiredY(pp.getY());
                p.setDesiredWidth(pp.getWidth());
                p.setDesiredHeight(pp.getHeight());
                p.setAcquireOrder(pp.getAcquireOrder());
                p.settoothNumbers(pp.getToothNumbers());
                p.setLocalizedLabel(pp.getLabel());
                p.setRegionName(pp.getRegionName());
                p.setSchematicLocationX(pp.getSchematicLocationX());
                p.setSchematicLocationY(pp.getSchematicLocationY());
                p.setSuggestedMetaTreatmentName(pp.getMetaTreatmentName());

                l.addPlaceholder(p);
            }
        }
        return l;
    }

    private void deleteLayout() throws ApplicationException {
        // A never-saved layout has nothing to delete, so the button does nothing.
        if (currentLayoutName == null) {
            return;
        }

        // Only layouts in savedLayouts can be deleted; one registered by another generator is
        // refused with a message.
        if (isLayoutGeneratorBuiltIn(currentLayoutName)) {
            JOptionPane.showMessageDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.original.layouts.not.deletable"));
            return;
        }

        //ask for confirmation
        int v = JOptionPane.showConfirmDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.delete.verification"),
                myBundle.getString("Layout.Editor.delete.title"), JOptionPane.YES_NO_OPTION);
        if (v != JOptionPane.YES_OPTION) {
            return;
        }

        //invoke the delete
        ourInvoker.invoke(new NoUorRCommand() {

            // Removes the layout from savedLayouts and the layout service, clears the display and
            // the placeholders, then rewrites the cluster properties with one fewer slot.
            public void execute() throws ApplicationException {
                //remove from saved hashmap
                savedLayouts.remove(currentLayoutName);
                //remove from layout service
                layoutService.removeLayoutGenerator(currentLayoutName);
                //clear schematic display
                schematicDisplayComponent.setImageOverride(null);
                schematicDisplayComponent.setLayoutObject(null);
                //clear name
                setCurrentLayoutName(null);
                //blank placeholders
                editAreaPanel.removeAll();
                //deselect everything
                bringToFrontAndSelect(null);

                //save contents to properties
                putSavedLayouts();


            }

            public String getName() {
                return myBundle.getString("Layout.Editor.Delete");
            }
        });
    }

    private void loadLayout() throws ApplicationException {
        // Confirmation comes first; after that an empty name list returns without a message.
        if (!okayToDiscardChanges()) {
            return;
        }

        // Offers every name the layout service knows, built in and saved alike, with the first as
        // the default.
        List<String> namesList = new ArrayList<String>(layoutService.getLayoutGeneratorNames());
        String[] names = namesList.toArray(new String[0]);
        if (names.length == 0) {

            return;
        }

        //pop up to go get the name
        final String name = (String) JOptionPane.showInputDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.Select.a.Layout"),
                myBundle.getString("Layout.Editor.Load.Layout.title"), JOptionPane.PLAIN_MESSAGE, null, names, names[0]);
        if (name == null || name.length() == 0) {
            return;
        }

        ourInvoker.invoke(new NoUorRCommand() {

            public void execute() throws ApplicationException {
                // The name is final so the command can read it when it executes.
                loadLayoutByName(name);

            }

            public String getName() {
                return myBundle.getString("Layout.Editor.Load");
            }
        });
    }

    private void loadLayoutByName(String name) throws ApplicationException {
        // Both come from the layout service, so built-in and saved layouts load the same way; a
        // null image clears any override on the display.
        Layout layout = layoutService.getLayout(name);
        BufferedImage img = layoutService.getLayoutSchematic(name);
        if (img != null) {
            schematicDisplayComponent.setImageOverride(img);
        } else {
            schematicDisplayComponent.setImageOverride(null);
        }
        schematicDisplayComponent.setLayoutObject(layout);
        setCurrentLayoutName(name);


        // Old panels are removed and the selection cleared before rebuilding, so
        // selectedPlaceholderPanel never points at a removed panel.
        editAreaPanel.removeAll();


        //deselect everything
        bringToFrontAndSelect(null);

        //add the placeholders to the layout for editing

        for (String placeholderName : layout.getPlaceholderNames()) {
            Placeholder p = layout.getPlaceholder(placeholderName);

            // Each placeholder becomes a panel named after the placeholder, carrying its bounds,
            // order, tooth numbers, label, region, marker position and treatment.
            PlaceholderPanel php = new PlaceholderPanel(placeholderName);
            php.setXY(p.getDesiredX(), p.getDesiredY());
            php.setWidthHeight(p.getDesiredWidth(), p.getDesiredHeight());
            php.setAcquireOrder(p.getAcquireOrder());
            php.setToothNumbers(p.gettoothNumbers());
            php.setLabel(p.getLocalizedLabel());
            php.setRegionName(p.getRegionName());
            php.setSchematicLocationX(p.getSchematicLocationX());
            php.setSchematicLocationY(p.getSchematicLocationY());
            php.setMetaTreatmentName(p.getSuggestedMetaTreatmentName());

            editAreaPanel.add(php);
        }
        //update our region list
        regions.clear();

        for (String regionName : layout.getRegionNames()) {
            Region r = layout.getRegion(regionName);
            regions.put(regionName, new Region(
                    r.getName(),
                    r.getLocalizedLabel(),
                    r.getSchematicLocationX(),
                    r.getSchematicLocationY()));
        }

        //reenable some of the buttons
        ourPanel.addRegionButton.setEnabled(true);
        ourPanel.newPlaceholderButton.setEnabled(true);
        ourPanel.setScchematicButton.setEnabled(true);



        //deselect everything
        bringToFrontAndSelect(null);

        //select species
        if (layout.getSpecies() != null) {
            // Scans for the item whose key equals the layout's species; the all-species item has a
            // null key and is skipped, and with no match the previous selection stays.
            for (int i = 0; i < ourPanel.speciesComboBox.getItemCount(); ++i) {
            	String speciesCode = ((KeyValueListItem) ourPanel.speciesComboBox.getItemAt(i)).getKey();
                if (speciesCode != null && speciesCode.equals(layout.getSpecies())) {
                    ourPanel.speciesComboBox.setSelectedIndex(i);
                    break;
                }
            }
        } else {
            
            ourPanel.speciesComboBox.setSelectedIndex(0);
        }

        // Cleared last, after the species selection that may have set it through the combo box
        // listener.
        currentLayoutChanged = false;


    }

    private boolean isLayoutGeneratorBuiltIn(String layoutName) {
        // Built in means registered with the layout service but not held in savedLayouts. A layout
        // from another generator gives true; one saved here or a name nobody registered gives
        // false.
        boolean inService = layoutService.isLayoutRegistered(layoutName);
        boolean inOur = savedLayouts.containsKey(layoutName);

        if (inService && !inOur) {
            return true;
        }

        return false;
    }

    private boolean okayToDiscardChanges() throws ApplicationException {
        //see if anything has changed
        if (currentLayoutChanged) {
            //ask
            int n = JOptionPane.showConfirmDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.Lost.changes.message"),
                    myBundle.getString("Layout.Editor.lost.changes.title"), JOptionPane.YES_NO_OPTION);
            if (n == JOptionPane.YES_OPTION) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Central refresh after any selection change: updates selection highlights, puts the chosen
     * panel in front, and recomputes the enabled state of the placeholder, region, save and delete
     * buttons. Passing null deselects the placeholder and the schematic region.
     */
    private void bringToFrontAndSelect(PlaceholderPanel pp) throws ApplicationException {
        //deselect
        if (selectedPlaceholderPanel != null) {
            selectedPlaceholderPanel.setSelected(false);
        }

        selectedPlaceholderPanel = pp;

        //update the schematic
        if (pp != null) {
            schematicDisplayComponent.setSelectedPlaceholderName(pp.getName());
            selectedPlaceholderPanel.setSelected(true);
            // Swaps pp with whichever placeholder sits at index 0. With children [A, B, C] and C
            // selected, A moves to C's index and C to 0, giving [C, B, A]; reaching C later in the
            // snapshot repeats the swap onto itself and leaves the same order.
            int fz = editAreaPanel.getComponentZOrder(pp);

            //pull it to the front
            //0 = first, last = back
            Component ss[] = editAreaPanel.getComponents();
            for (Component c : ss) {
                if (c instanceof PlaceholderPanel) {

                    int cz = editAreaPanel.getComponentZOrder(c);
                    if (cz == 0) {
                        editAreaPanel.setComponentZOrder(c, fz);
                        editAreaPanel.setComponentZOrder(pp, 0);
                    }
                }
            }

            //enable edit and delete buttons
            ourPanel.deletePlaceholderButton.setEnabled(true);
            ourPanel.editPlaceholderButton.setEnabled(true);
            ourPanel.enlargePlaceholderButton.setEnabled(true);
        } else {
            //disable edit delete and enlarge
            ourPanel.deletePlaceholderButton.setEnabled(false);
            ourPanel.editPlaceholderButton.setEnabled(false);
            ourPanel.enlargePlaceholderButton.setEnabled(false);

            //deselect the region
            schematicDisplayComponent.setSelectedRegionName(null);


        }

        //update the button state
        if (schematicDisplayComponent.getSelectedRegionName() != null) {
            ourPanel.deleteRegionButton.setEnabled(true);
            ourPanel.editRegionButton.setEnabled(true);
        } else {
            ourPanel.deleteRegionButton.setEnabled(false);
            ourPanel.editRegionButton.setEnabled(false);
        }

        //enable saving based on whether anything is on the edit panel
        int numComp = 0;
        Component[] comps = editAreaPanel.getComponents();
        for (Component c : comps) {
            if (c instanceof PlaceholderPanel) {
                ++numComp;
            }
        }

        if (numComp == 0)
        {
            ourPanel.saveButton.setEnabled(false);
            ourPanel.saveAsButton.setEnabled(false);
        } else {
            ourPanel.saveAsButton.setEnabled(true);

            if (currentLayoutName == null) {
                ourPanel.saveButton.setEnabled(false);
            } else if (currentLayoutChanged) {
                ourPanel.saveButton.setEnabled(!isLayoutGeneratorBuiltIn(currentLayoutName));
            } else {
                ourPanel.saveButton.setEnabled(false);
            }
        }

        // Only a named layout that belongs to this editor can be deleted.
        if (currentLayoutName == null) {
            ourPanel.deleteLayoutButton.setEnabled(false);
        } else {
            ourPanel.deleteLayoutButton.setEnabled(!isLayoutGeneratorBuiltIn(currentLayoutName));
        }
        editAreaPanel.revalidate();
        ourPanel.repaint();

    }

    /**
     * z / GRID_SNAP is integer division and truncates toward zero before Math.round sees it, so 37
     * and 39 both give 30 and -7 gives 0.
     */
    private int snapToGrid(int z) {
        int rep = Math.round(z / GRID_SNAP);
        return rep * GRID_SNAP;
    }

    /**
     * Truncates the float to an int before snapping.
     */
    private int snapToGrid(float z) {
        return snapToGrid((int) z);
    }

    /**
     * Runs the dialogs in order: unique label, then a separate unique name only in expert mode, a
     * region if any exist, a treatment and an acquire order. Cancelling any dialog returns without
     * changing anything, and only afterwards is the undoable command invoked.
     */
    private void createNewPlaceholder() throws ApplicationException {
        //get the label
        final String name;
        final String label;

        //get label and give confirmation
        label = JOptionPane.showInputDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.unique.label"));


        if (label == null || label.length() == 0) {
            return;
        }

        //check to ensure uniqueness
        if (!isLabelUnique(label)) {
            return;
        }

        //set the name
        if (expertMode) {
            name = JOptionPane.showInputDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.unique.name"));

            if (name == null || name.length() == 0) {
                return;
            }


            //check to see if a placeholder with same name is present already
            if (!isNameUnique(name)) {
                return;
            }
        } else {
            name = label;
        }

        //select a region
        final String regionName;

        // Offers the regions in the map's iteration order, defaulting to the one selected on the
        // schematic, or the first when none is selected or the selection is not in the map.
        if (regions.size() > 0) {
            RegionSelector[] selectors = new RegionSelector[regions.size()];
            int i = 0;
            RegionSelector defaultRegion = null;
            for (String n : regions.keySet()) {
                selectors[i] = new RegionSelector(n, regions.get(n).getLocalizedLabel());

                if (n.equals(schematicDisplayComponent.getSelectedRegionName())) {
                    defaultRegion = selectors[i];
                }
                ++i;
            }
            if (defaultRegion == null) {
                defaultRegion = selectors[0];
            }

            RegionSelector selection = (RegionSelector) JOptionPane.showInputDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.select.a.region"),
                    myBundle.getString("Layout.Editor.Select.Region.title"),
                    JOptionPane.PLAIN_MESSAGE, null, selectors, defaultRegion);

            if (selection == null) {
                return;
            }

            regionName = selection.regionName;
        } else {
            regionName = null;
        }

        //ask for a MetaTreatment
        final String metaTreatmentName;
        String[] metaNames = metaTreatmentService.getRegisteredMetaTreatmentNames();
        int size = metaNames.length;
        RegionSelector[] selectors = new RegionSelector[size + 1];
        // The first entry's key is a sentinel meaning no treatment and is mapped to null below;
        // RegionSelector serves as a plain key and label pair here.
        selectors[0] = new RegionSelector("NONE***NONE", myBundle.getString("Layout.Editor.NONE"));
        for (int i = 1; i <= size; ++i) {
            selectors[i] = new RegionSelector(metaNames[i - 1], metaTreatmentService.getMetaTreatment(metaNames[i - 1]).getLocalizedLabel());
        }
        RegionSelector selection = (RegionSelector) JOptionPane.showInputDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.Select.Grouped.Enhancement"),
                myBundle.getString("Layout.Editor.Select.GE"),
                JOptionPane.PLAIN_MESSAGE, null, selectors, selectors[0]);

        if (selection == null) {
            return;
        }
        if (selection.regionName.equals("NONE***NONE")) {
            metaTreatmentName = null;
        } else {
            metaTreatmentName = selection.regionName;
        }

        //get an acquire order
        final int acquireOrder;
        // A non-numeric entry returns silently without creating anything, and a negative one is
        // clamped, so "-3" becomes 0.
        String value = JOptionPane.showInputDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.acquire.sequnce"), "0");
        if (value == null) {
            return;
        }
        int n;
        try {
            n = Integer.parseInt(value);
        } catch (Exception e) {

            return;
        }
        if (n < 0) {
            n = 0;
        }
        acquireOrder = n;

        //the new placeholder is placed near the top left of the visible area
        ourInvoker.invoke(new UCommand() {

            boolean oldLayoutChangedValue; //undo
            PlaceholderPanel oldSelection; //undo
            PlaceholderPanel newPanel; //undo

            public void execute() throws ApplicationException {
                // The visible rectangle makes placement follow the scroll position: scrolled to
                // (300, 200), the new panel lands at (310, 210) with size 120 by 120.
                Rectangle r = editAreaPanel.getVisibleRect();

                PlaceholderPanel pp = new PlaceholderPanel(label);
                pp.setWidthHeight(DEFAULT_PLACEHOLDER_SIZE, DEFAULT_PLACEHOLDER_SIZE);
                pp.setXY((int) r.getX() + 10, (int) r.getY() + 10);
                editAreaPanel.add(pp);
                newPanel = pp; //for undo

                pp.setLabel(label);
                pp.setRegionName(regionName);
                pp.setAcquireOrder(acquireOrder);
                pp.setSchematicLocationX(NEW_PLACEHOLDER_X);
                pp.setSchematicLocationY(NEW_PLACEHOLDER_Y);
                pp.setMetaTreatmentName(metaTreatmentName);

                // The prior flag is kept for undo, and a new Layout is generated so the schematic
                // gets a marker at the origin for the new placeholder.
                oldLayoutChangedValue = currentLayoutChanged; //for undo
                currentLayoutChanged = true;

                Layout l = generateLayout();
                schematicDisplayComponent.setLayoutObject(l);

                oldSelection = selectedPlaceholderPanel; //for undo
                bringToFrontAndSelect(pp);
            }

            public String getName() {
                return myBundle.getString("Layout.Editor.Create.New.Placeholder");
            }

            public void undo() throws ApplicationException {
                // Removes the exact panel this command created, even if others were added since,
                // then restores the earlier selection and flag.
                editAreaPanel.remove(newPanel);

                Layout l = generateLayout();
                schematicDisplayComponent.setLayoutObject(l);

                bringToFrontAndSelect(oldSelection);
                currentLayoutChanged = oldLayoutChangedValue;
            }
        });

    }

    /**
     * Compares against every placeholder's label ignoring case and shows the duplicate message
     * itself, so callers only need to return on false.
     */
    private boolean isLabelUnique(String label) throws ApplicationException {
        Component[] comps = editAreaPanel.getComponents();
        boolean foundit = false;

        for (Component c : comps) {
            if (c instanceof PlaceholderPanel) {
                PlaceholderPanel pp = (PlaceholderPanel) c;
                if (label.equalsIgnoreCase(pp.getLabel())) {
                    foundit = true;
                }
            }
        }
        if (foundit) {
            JOptionPane.showMessageDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.placeholder.label.already.exists"));
        }

        //true - unique
        return !foundit;
    }

    /**
     * Same case-insensitive test as isLabelUnique, applied to component names.
     */
    private boolean isNameUnique(String name) throws ApplicationException {
        Component[] comps = editAreaPanel.getComponents();
        boolean foundit = false;

        for (Component c : comps) {
            if (c instanceof PlaceholderPanel) {
                PlaceholderPanel pp = (PlaceholderPanel) c;
                if (name.equalsIgnoreCase(pp.getName())) {
                    foundit = true;
                }
            }
        }
        if (foundit) {
            JOptionPane.showMessageDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.placeholder.name.already.exists"));
        }

        //true - unique
        return !foundit;
    }

    private void deleteSelectedPlaceholder() {

        if (selectedPlaceholderPanel != null) {
            // The command keeps the removed panel object itself, so undo restores it with all its
            // settings.
            ourInvoker.invoke(new UCommand() {

                //original panel
                PlaceholderPanel p; //for undo
                boolean previousFlag; //for undo

                public void execute() throws ApplicationException {
                    p = selectedPlaceholderPanel;

                    editAreaPanel.remove(selectedPlaceholderPanel);

                    //we have changes we may lose


                    previousFlag = currentLayoutChanged;
                    currentLayoutChanged = true;

                    Layout l = generateLayout();
                    schematicDisplayComponent.setLayoutObject(l);
                    // The region selection is cleared along with the placeholder selection.
                    schematicDisplayComponent.setSelectedRegionName(null);

                    bringToFrontAndSelect(null);
                }

                public String getName() {
                    return myBundle.getString("Layout.Editor.Delete.Placeholder");
                }

                public void undo() throws ApplicationException {
                    // add appends the panel at the back of the z-order, and bringToFrontAndSelect
                    // then brings it to the front.
                    editAreaPanel.add(p);
                    currentLayoutChanged = previousFlag;

                    Layout l = generateLayout();
                    schematicDisplayComponent.setLayoutObject(l);
                    schematicDisplayComponent.setSelectedRegionName(null);

                    bringToFrontAndSelect(p);
                }
            });
        }

    }

    private void editSelectedPlaceholder() throws ApplicationException {
        //for undo
        if (selectedPlaceholderPanel != null) {
            // Current values are captured before any dialog so the command can restore them on
            // undo; they also prefill the dialogs.
            final String oldLabel = selectedPlaceholderPanel.getLabel();
            final int oldAcquireOrder = selectedPlaceholderPanel.getAcquireOrder();
            final String oldMetaTreatmentName = selectedPlaceholderPanel.getMetaTreatmentName();
            final String oldRegionName = selectedPlaceholderPanel.getRegionName();
            final String oldDemographicOverlayName = selectedPlaceholderPanel.getDemographicOverlayName();
            final String oldtoothNumbers = selectedPlaceholderPanel.getToothNumbers();


            final String label;
            label = JOptionPane.showInputDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.Edit.Placeholder.label"),
                    oldLabel);

            if (label == null || label.length() == 0) {
                return;
            }
            //region selection - need a set of Pairs
            //(could also make this a combo drop down menu)
            final String regionName;

            // Defaults the region choice to the placeholder's current region, or the first entry
            // when that region is not in the map.
            if (regions.size() > 0) {
                RegionSelector[] selectors = new RegionSelector[regions.size()];
                int i = 0;
                RegionSelector defaultRegion = null;
                for (String n : regions.keySet()) {
                    selectors[i] = new RegionSelector(n, regions.get(n).getLocalizedLabel());

                    if (n.equals(oldRegionName)) {
                        defaultRegion = selectors[i];
                    }
                    ++i;
                }
                if (defaultRegion == null) {
                    defaultRegion = selectors[0];
                }

                RegionSelector selection = (RegionSelector) JOptionPane.showInputDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.select.a.region"), myBundle.getString("Layout.Editor.Select.Region.title"), JOptionPane.PLAIN_MESSAGE, null, selectors, defaultRegion);

                if (selection == null) {
                    return;
                }

                regionName = selection.regionName;
            } else {
                regionName = null;
            }

            //ask for a MetaTreatment
            final String metaTreatmentName;
            String[] metaNames = metaTreatmentService.getRegisteredMetaTreatmentNames();
            int size = metaNames.length;
            RegionSelector[] selectors = new RegionSelector[size + 1];
            selectors[0] = new RegionSelector("NONE***NONE", myBundle.getString("Layout.Editor.NONE"));
            // Preselects the current treatment; with none or an unknown one the fallback below
            // picks the no-treatment entry.
            RegionSelector defaultSelection = null;
            for (int i = 1; i <= size; ++i) {
                selectors[i] = new RegionSelector(metaNames[i - 1], metaTreatmentService.getMetaTreatment(metaNames[i - 1]).getLocalizedLabel());
                if (selectors[i].regionName.equals(oldMetaTreatmentName)) {
                    defaultSelection = selectors[i];
                }
            }
            //fall back to the first entry
            if (defaultSelection == null) {
                defaultSelection = selectors[0];
            }

            RegionSelector selection = (RegionSelector) JOptionPane.showInputDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.Select.Grouped.Enhancement"), myBundle.getString("Layout.Editor.Select.GE"),
                    JOptionPane.PLAIN_MESSAGE, null, selectors, defaultSelection);

            if (selection == null) {
                return;
            }
            if (selection.regionName.equals("NONE***NONE")) {
                metaTreatmentName = null;
            } else {
                metaTreatmentName = selection.regionName;
            }

            //get an acquire order
            final int acquireOrder;
            // Same parsing as creation: the current order is the default, a non-numeric entry
            // cancels the edit, and negatives become 0.
            String value = JOptionPane.showInputDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.acquire.sequnce"), oldAcquireOrder + "");

            if (value == null) {
                return;
            }
            int n;
            try {
                n = Integer.parseInt(value);
            } catch (Exception e) {

                return;
            }
            if (n < 0) {
                n = 0;
            }
            acquireOrder = n;

            //get toothNumbers
            final String toothNumbers;
            value = "";
            value = JOptionPane.showInputDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.tooth.numbers"), oldtoothNumbers + "");

            if (value == null) {
                return;
            }

            // An empty entry is stored as an empty string; cancel returns without editing.
            if (value.isEmpty()) {
                toothNumbers = "";
            } else {
                toothNumbers = value;
            }

            // invoke edit
            ourInvoker.invoke(new DoWorkCommand() {

                private PlaceholderPanel p;
                private boolean oldFlag;

                public String getName() {
                    return myBundle.getString("Layout.Editor.Edit.Placeholder.Information");
                }

                public void setup() {
                    oldFlag = currentLayoutChanged;
                    p = selectedPlaceholderPanel;
                }

                public void doWork(boolean undo) throws ApplicationException {
                    if (undo) {
                        currentLayoutChanged = oldFlag;

                        p.setAcquireOrder(oldAcquireOrder);
                        p.setLabel(oldLabel);
                        p.setMetaTreatmentName(oldMetaTreatmentName);
                        p.setRegionName(oldRegionName);
                        p.setToothNumbers(oldtoothNumbers);

                        Layout l = generateLayout();
                        schematicDisplayComponent.setLayoutObject(l);

                        bringToFrontAndSelect(p);
                    } else {
                        currentLayoutChanged = true;



                        p.setAcquireOrder(acquireOrder);
                        p.setLabel(label);
                        p.setMetaTreatmentName(metaTreatmentName);
                        p.setRegionName(regionName);
                        p.setToothNumbers(toothNumbers);



                        Layout l = generateLayout();
                        schematicDisplayComponent.setLayoutObject(l);

                        bringToFrontAndSelect(p);
                    }
                }
            });

        }
    }

    //grow the selected placeholder by one default placeholder size plus a grid step
    private void enlargePlaceholder() {
        if (selectedPlaceholderPanel != null) {
            // Width and height are saved for undo, which restores the size and leaves the position
            // alone. A 120 by 120 panel grows by 130 in each direction, to 250 by 250.
            ourInvoker.invoke(new UCommand() {

                private PlaceholderPanel p;
                int w;
                int h;
                boolean previousFlag;

                public void execute() throws ApplicationException {
                    p = selectedPlaceholderPanel;
                    w = p.getWidth();
                    h = p.getHeight();
                    selectedPlaceholderPanel.setWidthHeight(
                            selectedPlaceholderPanel.getWidth() + DEFAULT_PLACEHOLDER_SIZE + GRID_SNAP,
                            selectedPlaceholderPanel.getHeight() + DEFAULT_PLACEHOLDER_SIZE + GRID_SNAP);

                    previousFlag = currentLayoutChanged;
                    currentLayoutChanged = true;

                    bringToFrontAndSelect(selectedPlaceholderPanel);
                }

                public String getName() {
                    return myBundle.getString("Layout.Editor.Enlarge.Placeholder");
                }

                public void undo() throws ApplicationException {
                    p.setWidthHeight(w, h);
                    currentLayoutChanged = previousFlag;
                    bringToFrontAndSelect(p);

                }
            });

        }
    }

    private void createNewRegion() throws ApplicationException {
        //get the label
        final String label;
        final String name;
        // Label first, then in expert mode a separate name; otherwise the label is also the
        // region's name and map key.
        label = JOptionPane.showInputDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.unique.Region.label"));
        if (label == null || label.length() == 0) {
            return;
        }

        if (expertMode) {
            name = JOptionPane.showInputDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.placeholder.name.already.exists"));
            if (name == null || name.length() == 0) {
                return;
            }
        } else {
            name = label;
        }

        // Uses the map's exact, case-sensitive key test, so "Upper" and "upper" may coexist as
        // regions, unlike placeholder labels.
        if (!isRegionNameUnique(name)) {
            return;
        }
        ourInvoker.invoke(new DoWorkCommand() {

            private String n;
            private String ll;
            boolean previousFlag;

            public String getName() {
                return myBundle.getString("Layout.Editor.Create.New.Region");
            }

            // Copies the final locals into command fields together with the prior flag for undo.
            public void setup() {
                n = name;
                ll = label;
                previousFlag = currentLayoutChanged;
            }

            // Forward adds a region at the schematic origin and selects it on the display; undo
            // removes it by name, restores the flag and clears both selections.
            public void doWork(boolean undo) throws ApplicationException {
                //put in region and set as current region
                if (!undo) {

                    currentLayoutChanged = true;
                    Region r = new Region();
                    r.setName(n);
                    r.setLocalizedLabel(ll);
                    r.setSchematicLocationX(NEW_REGION_X);
                    r.setSchematicLocationY(NEW_REGION_Y);

                    regions.put(n, r);

                    Layout l = generateLayout();
                    schematicDisplayComponent.setLayoutObject(l);

                    schematicDisplayComponent.setSelectedRegionName(n);
                } else {
                    currentLayoutChanged = previousFlag;
                    regions.remove(n);

                    Layout l = generateLayout();
                    schematicDisplayComponent.setLayoutObject(l);

                    schematicDisplayComponent.setSelectedRegionName(null);
                    bringToFrontAndSelect(null);
                }

            }
        });
    }

    /**
     * Shows the duplicate message itself and returns false when the name is already a key in the
     * map.
     */
    private boolean isRegionNameUnique(String name) throws ApplicationException {
        boolean foundit = regions.containsKey(name);

        if (foundit) {
            JOptionPane.showMessageDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.Unique.region.name"));
        }

        return !foundit;

    }

    private void editSelectedRegion() throws ApplicationException {
        // Acts on the region selected on the schematic; with none selected nothing happens.
        final String name = schematicDisplayComponent.getSelectedRegionName();
        if (name != null) {
            // The dialog default comes from the display's layout object, which generateLayout
            // rebuilds from the map after each region change.
            String oldlabel = schematicDisplayComponent.getLayoutObject().getRegion(name).getLocalizedLabel();

            final String newLabel;
            newLabel = JOptionPane.showInputDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.edit.region.label"), oldlabel);

            if (newLabel == null || newLabel.length() == 0) {
                return;
            }

            ourInvoker.invoke(new DoWorkCommand() {

                private boolean oldFlag;
                private String oldLabel;

                public String getName() {
                    return myBundle.getString("Layout.Editor.edit.region.name");
                }

                // The label to restore is read from the map, the object that doWork changes.
                public void setup() {
                    //undo
                    oldFlag = currentLayoutChanged;
                    oldLabel = regions.get(name).getLocalizedLabel();
                }

                public void doWork(boolean undo) throws ApplicationException {
                    if (undo) {
                        currentLayoutChanged = oldFlag;
                        regions.get(name).setLocalizedLabel(oldLabel);
                    } else {
                        currentLayoutChanged = true;
                        regions.get(name).setLocalizedLabel(newLabel);
                    }

                    // Both directions regenerate the layout so the display shows the new label,
                    // and keep the region selected.
                    Layout l = generateLayout();
                    schematicDisplayComponent.setLayoutObject(l);

                    schematicDisplayComponent.setSelectedRegionName(name);
                }
            });
        }
    }

    private void deleteSelectedRegion() throws ApplicationException {
        final String name = schematicDisplayComponent.getSelectedRegionName();
        if (name != null) {
            //check to see if any placeholders have the region as a parent
            //we cannot delete a region which has placeholders associated with it
            final Region r = regions.get(name);


            boolean canDelete = true;
            // The check uses the display's layout object, whose placeholders mirror the panels as
            // of the last generateLayout; a single matching placeholder blocks the delete.
            for (String placeholderName : schematicDisplayComponent.getLayoutObject().getPlaceholderNames()) {
                Placeholder p = schematicDisplayComponent.getLayoutObject().getPlaceholder(placeholderName);
                if (p.getRegionName() != null && p.getRegionName().equals(name)) {
                    canDelete = false;
                    break;

                }
            }

            if (!canDelete) {
                JOptionPane.showMessageDialog(gui.getWindowViewManager().getWindowedViewJFrame(vm), myBundle.getString("Layout.Editor.delete.region.with.placeholders.message"));
                return;
            }


            //delete region, forget the selection
            ourInvoker.invoke(new DoWorkCommand() {

                private boolean oldFlag;

                public String getName() {
                    return myBundle.getString("Layout.Editor.Delete.Region");
                }

                public void setup() {
                    //remember the changed flag for undo
                    oldFlag = currentLayoutChanged;

                }

                //undo puts the removed region back
                public void doWork(boolean undo) throws ApplicationException {
                    if (undo) {
                        currentLayoutChanged = oldFlag;
                        regions.put(name, r);
                        Layout l = generateLayout();
                        schematicDisplayComponent.setLayoutObject(l);
                        schematicDisplayComponent.setSelectedRegionName(name);
                    } else {
                        currentLayoutChanged = true;
                        regions.remove(name);
                        Layout l = generateLayout();
                        schematicDisplayComponent.setLayoutObject(l);
                        schematicDisplayComponent.setSelectedRegionName(null);
                        bringToFrontAndSelect(null);
                    }
                }
            });
        }
    }

    public void invokerEvent(List<String> u, List<String> r) {
        //enable undo only when there is something to undo
        if (u.size() == 0) {
            ourPanel.undoButton.setEnabled(false);
        } else {
            ourPanel.undoButton.setEnabled(true);
        }
    }

    /**
     * Expects name to be one of savedLayouts' keys. With a schematic ID the image comes from the
     * DFS, where an IOException is logged and leaves no file; without one it comes from the file
     * service's permanent file for that name with the png extension. A missing file or a failed
     * read returns null.
     */
    public BufferedImage generateSchematic(String name) throws ApplicationException {
        File f = null;
        Long tempId = savedLayouts.get(name).getSchematicID();
        if(tempId != null){
            try {
                f = dfsService.retrieveFile(tempId, false);
            } catch (IOException ex) {
                Logger.getLogger(LayoutEditorModule.class.getName()).log(Level.SEVERE, null, ex);
                //continue
            }
        }
        else {
            f = fileService.getPermanentFile(this, name, BACKGROUND_FILE_EXTENSION);
        }
        if (f != null && f.exists()) {
            BufferedImage bi = null;
            try {
                bi = ImageIO.read(f);
            } catch (IOException ex) {
                //nothing
            }
            return bi;
        }
        return null;
    }

    /**
     * Returns the stored instance itself, not a copy; an unknown name throws Error 193.
     */
    public Layout generateLayout(String name) throws ApplicationException {
        if (!savedLayouts.containsKey(name)) {
            throw new ApplicationException("Error 193: The requested layout does not exist.  Requsted layout name: " + name);

        }
        return savedLayouts.get(name);
    }

    //dump the current place holders
    public void dumpDebugInfo() throws ApplicationException {
        // The placeholder count logged is every child of the edit area, while the loop lists only
        // PlaceholderPanel children.
        bug.logMessage(this, "Debug dump for Layout Editor:");
        bug.logMessage(this, "Num Regions: " + regions.size());
        for (String name : regions.keySet()) {
            Region r = regions.get(name);
            bug.logMessage(this, " Region name: " + name + ", localized label: " + r.getLocalizedLabel() + ", X = " + r.getSchematicLocationX() + ", Y = " + r.getSchematicLocationY());
        }
        bug.logMessage(this, "Place Holders: " + editAreaPanel.getComponentCount());
        for (Component c : editAreaPanel.getComponents()) {
            if (c instanceof PlaceholderPanel) {
                PlaceholderPanel pp = (PlaceholderPanel) c;
                bug.logMessage(this, " Panel name: " + pp.getName() + ", label: " + pp.getLabel() + ", Region: " + pp.getRegionName() + ", Order: " + pp.getAcquireOrder());
            }
        }
    }

    public void locationClicked(final Layout layout, final boolean isRegion, final String selectedItemName) throws ApplicationException {
        // A placeholder click selects the panel whose name matches exactly, ignoring clicks that
        // match none; a region click only updates the region buttons, since the display itself
        // holds the region selection.
        if (!isRegion) //a real simple select of the placeholder
        {

            Component[] comps = editAreaPanel.getComponents();
            for (Component c : comps) {
                if (c instanceof PlaceholderPanel) {
                    PlaceholderPanel pp = (PlaceholderPanel) c;
                    if (pp.getName().equals(selectedItemName)) {
                        bringToFrontAndSelect(pp);
                        return;
                    }
                }
            }
        } else {
            //a region was clicked, update the region buttons
            if (selectedItemName == null) {
                ourPanel.deleteRegionButton.setEnabled(false);
                ourPanel.editRegionButton.setEnabled(false);
            } else {
                ourPanel.deleteRegionButton.setEnabled(true);
                ourPanel.editRegionButton.setEnabled(true);
            }
        }

    }

    /**
     * The layout argument carries the position after the drag, while the regions map or the panel
     * fields still hold the old one, so each command's setup captures both before doWork changes
     * anything.
     */
    public void locationMoved(final Layout layout, final boolean isRegion, final String placeholderRegionName) throws ApplicationException {
        bug.logMessage(this, "locationMoved event called.");
        //a move operation may have occured on the schematic display panel
        if (isRegion) {
            bug.logMessage(this, "Invoking command to move region with undo.");

            if (placeholderRegionName == null) {

                ourPanel.deleteRegionButton.setEnabled(false);
                ourPanel.editRegionButton.setEnabled(false);
            } else {
                ourPanel.deleteRegionButton.setEnabled(true);
                ourPanel.editRegionButton.setEnabled(true);
            }

            // Forward writes the new position into the map only, because the display already shows
            // it; undo restores the map and the display's layout object, which generateLayout
            // copied from the map, and repaints.
            ourInvoker.invoke(new DoWorkCommand() {

                private boolean oldFlag;
                private String rn;
                private double newX;
                private double newY;
                private double oldX;
                private double oldY;

                public String getName() {
                    return myBundle.getString("Layout.Editor.Move.Region.Marker");
                }

                public void setup() {
                    //undo - need to preserve old flag
                    rn = placeholderRegionName;
                    oldFlag = currentLayoutChanged;

                    try {

                        //get old x and y
                        Region r = layout.getRegion(rn);

                        // The map entry, unlike the layout argument's region, has not moved yet,
                        // so its coordinates are the ones to restore.
                        Region mr = regions.get(rn);

                        newX = r.getSchematicLocationX();
                        newY = r.getSchematicLocationY();
                        oldX = mr.getSchematicLocationX();
                        oldY = mr.getSchematicLocationY();
                        Debug.write("setup invoker: newx,y,oldx,y: " + newX + " " + newY + " " + oldX + " " + oldY);

                    } catch (ApplicationException ae) {
                        Application.getInstance().requestApplicationShutdown(ae);
                    }
                }

                public void doWork(boolean undo) throws ApplicationException {
                    if (!undo) {
                        Region mr = regions.get(rn);
                        mr.setSchematicLocationX(newX);
                        mr.setSchematicLocationY(newY);
                        currentLayoutChanged = true;
                    } else {
                        Debug.write("Undoing Region move for " + rn);
                        currentLayoutChanged = oldFlag;
                        Region r = regions.get(rn);
                        r.setSchematicLocationX(oldX);
                        r.setSchematicLocationY(oldY);
                        Region r2 = schematicDisplayComponent.getLayoutObject().getRegion(rn);
                        r2.setSchematicLocationX(oldX);
                        r2.setSchematicLocationY(oldY);
                        schematicDisplayComponent.repaint();

                    }
                }
            });
        } else {
            bug.logMessage(this, "Invoking command to move placeholder marker...");
            // Same pattern for a placeholder marker: new position from the layout argument, old
            // position from the matching panel, and both directions update the panel and then the
            // display's placeholder.
            ourInvoker.invoke(new DoWorkCommand() {

                private boolean oldFlag;
                private String pn;
                private double newX;
                private double newY;
                private double oldX;
                private double oldY;

                public String getName() {
                    return myBundle.getString("Layout.Editor.Move.Placeholder.Marker");
                }

                public void setup() {
                    pn = placeholderRegionName;
                    oldFlag = currentLayoutChanged;

                    //get new x and y
                    try {
                        Placeholder ph = layout.getPlaceholder(pn);
                        newX = ph.getSchematicLocationX();
                        newY = ph.getSchematicLocationY();


                    } catch (ApplicationException e) {
                        Application.getInstance().requestApplicationShutdown(e);
                    }

                    //get old x and y
                    for (Component c : editAreaPanel.getComponents()) {
                        if (c instanceof PlaceholderPanel) {
                            PlaceholderPanel pp = (PlaceholderPanel) c;
                            if (pp.getName().equals(pn)) {
                                oldX = pp.getSchematicLocationX();
                                oldY = pp.getSchematicLocationY();

                                break;
                            }
                        }
                    }
                    Debug.write("Done setting up... newx,y, oldx,y = " + newX + " " + newY + " " + oldX + " " + oldY);

                }

                public void doWork(boolean undo) throws ApplicationException {
                    Debug.write("scanning for component to update...");
                    for (Component c : editAreaPanel.getComponents()) {
                        if (c instanceof PlaceholderPanel) {
                            PlaceholderPanel pp = (PlaceholderPanel) c;
                            if (pp.getName().equals(pn)) {
                                Debug.write("found it...");
                                if (!undo) {
                                    Debug.write("Moving to new position: " + newX + " " + newY);
                                    pp.setSchematicLocationX(newX);
                                    pp.setSchematicLocationY(newY);

                                } else { //in undo

                                    Debug.write("Undoing last move, moving bcak to : " + oldX + " " + oldY);
                                    pp.setSchematicLocationX(oldX);
                                    pp.setSchematicLocationY(oldY);

                                }


                                //forward to the schematicdisplay panel
                                Placeholder plc = schematicDisplayComponent.getLayoutObject().getPlaceholder(pn);
                                plc.setSchematicLocationX(pp.getSchematicLocationX());
                                plc.setSchematicLocationY(pp.getSchematicLocationY());
                                schematicDisplayComponent.setSelectedPlaceholderName(pn);
                                //also we should pop to the front
                                bringToFrontAndSelect(pp);

                                break;
                            }
                        }
                    }

                }
            });
        }
    }

    private void loadNewSchematicImage() throws ApplicationException {

        //bring up the push-pull dialog to get the new image
        pushPullGuiService.showPushPullDialog(null, this, null, null, false);
    }

    public String getLocalizedSinkLabel(MediaSink ms) {
        return myBundle.getString("Layout.Editor.Schematic.Background");
    }

    public boolean sinkSupportsMultipleImages(MediaSink ms) {
        // Declares a single-image sink; transferringImagesToSink reads only the first image.
        return false;
    }

    public void transferringImagesToSink(MediaSink ms, Object cont, List<MediaSourceWrapper> images) throws ApplicationException {
        //only 1
        mswTempStorage = images.get(0);
    }

    public void postTransferToSinkProcessing(MediaSink ms, Object cont) throws ApplicationException {
        // An image arriving after the editor closed is dropped silently; with no stored image
        // Error 197 is thrown instead.
        if(schematicDisplayComponent == null) return;
        if (mswTempStorage == null) {
            throw new ApplicationException("Error 197: Post transfer handler received a null image for schematic background.");

        }
        // Only the first frame of the media is used; a null frame leaves the background unchanged.
        final BufferedImage img = mswTempStorage.getMedia().getMediaFrame(0);

        if (img == null) {
            return;
        }

        bug.logMessage(this, "Received a new image for the background - setting it with an invoker...  img size " + img.getWidth() + "," + img.getHeight());

        // setup saves the current background and flag; doWork swaps in the new image or, on undo,
        // the saved one, then refreshes button state and gives the editor panel focus.
        ourInvoker.invoke(new DoWorkCommand() {

            private boolean oldFlag;
            private BufferedImage oldBackground;

            public String getName() {
                return myBundle.getString("Layout.Editor.Load.Schematic");
            }

            public void setup() {
                //undo
                oldFlag = currentLayoutChanged;

                //get existing image
                oldBackground = schematicDisplayComponent.getImageOverride();
            }

            public void doWork(boolean undo) throws ApplicationException {
                if (undo) {
                    currentLayoutChanged = oldFlag;
                    schematicDisplayComponent.setImageOverride(oldBackground);
                } else {
                    currentLayoutChanged = true;
                    schematicDisplayComponent.setImageOverride(img);
                }

                bringToFrontAndSelect(null);

                //give the editor panel focus
                ourPanel.grabFocus();
            }
        });

    }

    /**
     * A class to help with selectors
     */
    private class RegionSelector {

        /**
         * Key and label pair used for both region and treatment dialogs; toString returns the
         * label, so the dialog lists labels while callers read the key from regionName.
         */
        public String regionName;
        public String regionLabel;

        public String toString() {
            return regionLabel;
        }

        public RegionSelector(String regionName, String label) {
            this.regionName = regionName;
            this.regionLabel = label;
        }
    }

    public List getSelectorList() throws ApplicationException {
        // Returns null.
        return null;
    }

    @Override
    public void processGoVisual() throws ApplicationException {

        //only show the code generator if enabled.
        if (!enableCodeGenerator) {
            return;
        }

        // Closes the generated if/else chain of generateLayout with a fallback return.
        final String endHandler = "   return null; // Layout not found!";

        bug.logMessage(this, "The following code can be used to quickly create a built-in layout generator module.");
        bug.logMessage(this, "The following code should be inserted into the initialize() method of the layout generator module:");
        bug.logMessage(this, "   // Get a reference to the layout service.");
        bug.logMessage(this, "   LayoutService layoutService = (LayoutService)Application.getUtilities().getModuleManager().getModule(\"layout\");");
        bug.logMessage(this, "   // Register each of our built-in layout generators.");
        // The names are copied once so all three generated sections list the layouts in the same
        // order. Every layout the service knows is included, built in and saved alike.
        List<String> glist = new ArrayList<String>(layoutService.getLayoutGeneratorNames());
        for (String name : glist) {
            Layout l = layoutService.getLayout(name);
            bug.logMessage(this, "   layoutService.addLayoutGenerator(\"" + name + "\", this);");
        }
        bug.logMessage(this, "End of code for initialize() method of the layout generator module.");

        bug.logMessage(this, "The following code should be placed into the generateLayout(String name) method:");
        // The first branch is emitted as "if" and later ones as "else if"; names A then B give "if
        // ( name.equals("A") ) {" followed by "else if ( name.equals("B") ) {".
        boolean first = true;
        for (String name : glist) {
            Layout l = layoutService.getLayout(name);
            bug.logMessage(this, "   " + (first ? "" : "else ") + "if ( name.equals(\"" + name + "\") ) { ");
            bug.logMessage(this, "      Layout layout = new Layout(name); //note: name is the parameter to the generator method!");
            bug.logMessage(this, "      layout.setLocalizedLabel(\"" + l.getLocalizedLabel() + "\"); // @todo - i18n this - must do this manually!");
            if (l.getSpecies() != null) {
                bug.logMessage(this, "      layout.setSpecies(\"" + l.getSpecies() + "\");");
            } else {
                bug.logMessage(this, "      layout.setSpecies(null);");
            }
            
            //add spot for placeholders
            bug.logMessage(this, "      Placeholder placeholder;");
            bug.logMessage(this, "      Region region;");
            

            for (String rname : l.getRegionNames()) {
                Region ll = l.getRegion(rname);
                bug.logMessage(this, "      // --- Region: " + ll.getName() + " ---");
                bug.logMessage(this, "      region = new Region();");
                bug.logMessage(this, "      region.setName(\"" + ll.getName() + "\");");
                bug.logMessage(this, "      region.setLocalizedLabel(\"" + ll.getLocalizedLabel() + "\"); " + "// @todo - i18n this!  This part is not automatic - sorry!");
                bug.logMessage(this, "      region.setSchematicLocationX(" + ll.getSchematicLocationX() + ");");
                bug.logMessage(this, "      region.setSchematicLocationY(" + ll.getSchematicLocationY() + ");");

                bug.logMessage(this, "      layout.addRegion(region);");
            }

            List<String> pnames = new ArrayList<String>(l.getPlaceholderNames());
            for (String n : pnames) {
                Placeholder ph = l.getPlaceholder(n);
                bug.logMessage(this, "      // --- Placeholder: " + ph.getName() + " ---");
                bug.logMessage(this, "      placeholder = new Placeholder();");

                bug.logMessage(this, "      placeholder.setAcquireOrder(" + ph.getAcquireOrder() + ");");
                bug.logMessage(this, "      placeholder.setToothNumbers(" + ph.gettoothNumbers() + ");");
                bug.logMessage(this, "      placeholder.setDesiredHeight(" + ph.getDesiredHeight() + ");");
                bug.logMessage(this, "      placeholder.setDesiredWidth(" + ph.getDesiredWidth() + ");");
                bug.logMessage(this, "      placeholder.setDesiredX(" + ph.getDesiredX() + ");");
                bug.logMessage(this, "      placeholder.setDesiredY(" + ph.getDesiredY() + ");");
                bug.logMessage(this, "      placeholder.setLocalizedLabel(\"" + ph.getLocalizedLabel() + "\"); " + "// @todo - i18n this!  This part is not automatic - sorry!");
                bug.logMessage(this, "      placeholder.setName(\"" + ph.getName() + "\");");
                // Rectangle values are rounded to ints so the generated constructor call takes
                // whole numbers.
                bug.logMessage(this, "      placeholder.setRectangle(new Rectangle(" + (int) Math.round(ph.getRectangle().getX()) + "," + (int) Math.round(ph.getRectangle().getY()) + "," + (int) Math.round(ph.getRectangle().getWidth()) + "," + (int) Math.round(ph.getRectangle().getHeight()) + "));");
                bug.logMessage(this, "      placeholder.setRegionName(\"" + ph.getRegionName() + "\");");
                bug.logMessage(this, "      placeholder.setSchematicLocationX(" + ph.getSchematicLocationX() + ");");
                bug.logMessage(this, "      placeholder.setSchematicLocationY(" + ph.getSchematicLocationY() + ");");
                // A null treatment or overlay name emits the call behind "//", so the generated
                // code leaves it out.
                bug.logMessage(this, "      " + (ph.getSuggestedMetaTreatmentName() == null ? "//" : "") + "placeholder.setSuggestedMetaTreatmentName(\"" + ph.getSuggestedMetaTreatmentName() + "\");");
                bug.logMessage(this, "      " + (ph.getSuggestedDemographicOverlayName() == null ? "//" : "") + "placeholder.setSuggestedDemographicOverlayName(\"" + ph.getSuggestedDemographicOverlayName() + "\");");

                bug.logMessage(this, "      layout.addPlaceholder(placeholder);");
            }
            bug.logMessage(this, "      return layout;");
            bug.logMessage(this, "   } ");

            first = false;
        }
        bug.logMessage(this, endHandler);
        bug.logMessage(this, "End of code for the generateLayout() method.");

        bug.logMessage(this, "The following code should be placed into the generateSchematic(String name) method:");
        bug.logMessage(this, "Note: any schematic images should be converted to png format and stored using the filenames below...");
        first = true;
        for (String name : glist) {
            bug.logMessage(this, "   " + (first ? "" : "else ") + "if ( name.equals(\"" + name + "\") ) { ");
            // A layout with a schematic gets code that loads "schematic-" plus its name plus
            // ".png" from the classpath, so the layout "Full" reads "schematic-Full.png"; a layout
            // without one gets a plain return of null.
            if (layoutService.getLayoutSchematic(name) != null) {
                String schematicFile = "schematic-" + name + ".png";
                bug.logMessage(this, "      URL imgURL = this.getClass().getResource(\"" + schematicFile + "\");");
                bug.logMessage(this, "      BufferedImage bi = null;");
                bug.logMessage(this, "      try {");
                bug.logMessage(this, "         bi = ImageIO.read(imgURL);");
                bug.logMessage(this, "      } catch (IOException ex) {");
                bug.logMessage(this, "          ex.printStackTrace();");
                bug.logMessage(this, "      }");
                bug.logMessage(this, "      return bi;");

            } else {
                bug.logMessage(this, "      return null; // No schematic for this layout.");
            }
            bug.logMessage(this, "   } ");
            first = false;
        }
        bug.logMessage(this, "   return null; // Not found!");
        bug.logMessage(this, "End of code for the generateSchematic() method.");
    }
}
