package com.renreria.lisa.modules.acquire;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.drivers.DeviceDriver;
import com.renreria.lisa.modules.drivers.DeviceDriverListener;
import com.renreria.lisa.modules.drivers.DeviceHardwareHandle;
import com.renreria.lisa.modules.drivers.DriverService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preview.PreviewService;
import com.renreria.lisa.modules.gui.preview.PreviewWindow;
import com.renreria.lisa.modules.image.ImageDisplayPanel;
import com.renreria.lisa.modules.image.doubleclick.DoubleClickService;
import com.renreria.lisa.modules.image.filmstrip.Filmstrip;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullGuiService;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.layout.Layout;
import com.renreria.lisa.modules.layout.LayoutPlaceholderDO;
import com.renreria.lisa.modules.layout.LayoutService;
import com.renreria.lisa.modules.layout.Placeholder;
import com.renreria.lisa.modules.layout.SchematicDisplayComponent;
import com.renreria.lisa.modules.layout.SchematicEventListener;
import com.renreria.lisa.modules.layout.gui.LayoutInfo;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Module used to acquire digital images via a collection device media source. Captured images are assigned to the
 * placeholders of the current layout, either one at a time or in acquire order.
 */
public class AcquireMediaModule
    extends Module
    implements
        View,
        DeviceDriverListener,
        SchematicEventListener,
        MediaSource,
        ThumbnailClickedListener,
        PreferenceListener,
        PatientListener,
        PropertiesListener,
        AcquireMediaService
{
    /** Color used to draw the image panel's background. */
    private final static Color IMAGE_BACKGROUND_COLOR = Color.BLACK;

    /** Global debugger service. */
    private DebuggerService bug = null;

    /** Global driver service. */
    private DriverService driverService = null;

    /** Global gui service. */
    private GuiService guiService = null;

    /** Global layout service. */
    private LayoutService layoutService = null;

    /** Global push/pull gui service */
    private MediaPushPullGuiService pushPullGuiService = null;

    /** Global double click service used to connect different source tabs. */
    private DoubleClickService doubleClickService = null;

    /** Global preview service. */
    private PreviewService previewService = null;

    /** Global patient service. */
    private PatientService patientService = null;

    /** Global orm service. */
    private OrmService ormService = null;

    /** The series DAO used to save media items. */
    private SeriesDAO seriesDAO = null;

    /** Reference to the localized message bundle to pickup localized text as necessary. */
    private ResourceBundle myBundle = null;

    /** Reference to the format service. */
    private FormatService formatService = null;

    /** The main view panel of this module. */
    private AcquireGuiPanel ourViewPanel = null;

    /** Holds the placeholders in the order of acquisition chosen by the user. */
    LocationSchematics locationSchematics = null;

    /**
     * Instance of the auto schematic display drawing panel. The actually painted graphics has been completely offloaded
     * to this class.
     */
    private SchematicDisplayComponent schematicDisplayComponent = null;

    /** Number of locations/placeholders the user clicked to define the acquisition order. */
    public static int placeholderCounter = 0;

    /** The previously clicked location/placeholder, used to detect a repeated click on the same placeholder. */
    private static Placeholder locationClickedPrev = null;

    /** Current store of acquired images. */
    private List<MediaSourceWrapper> currentAcquiredMedia = null;

    /** Image panel used to display the full sized image. */
    private ImageDisplayPanel imageDisplayPanel = null;

    /** Key of the current preview window, or null if the window is closed. */
    private String previewWindowKey = null;

    /** Reference to the filmstrip object. */
    public Filmstrip ourFilmStrip = null;

    /**
     * The current layout generator name to be used for auto placeholder placement. This field is used in conjunction
     * with the current placeholder pointer field to keep track of the current image.
     */
    private String currentLayoutGeneratorName = null;

    /** Reference to the current layout that is being used by the acquire process. */
    private Layout currentLayout = null;

    /** The placeholder that is currently active and receives the next captured image. */
    private Placeholder currentPlaceholder = null;

    /** Flag to determine if we are currently capturing a series of layout-placed images. */
    private boolean autoModeActive = false;

    /** Flag to determine if we are we are currently in any sort of capture mode. */
    private boolean captureModeActive = false;

    /** Flag to determine if we are currently processing captured image data. */
    private boolean processingImageData = false;

    private boolean setMainPanel = false;

    /**
     * Static position in locationSchematics during a user-ordered auto run, shared by all
     * instances. It is advanced from 1 up to placeholderCounter.
     */
    private static int placeholderRealtimeCounter = 0;

    class TemplateItem
    {
        public String localizedLabel = null;
        public String generatorName = null;

        /**
         * The generator name comes first and the label second.
         */
        public TemplateItem(String n, String l)
        {
            generatorName = n;
            localizedLabel = l;
        }

        /**
         * JOptionPane shows list items through toString, so the user sees the localized label
         * while generatorName identifies the choice.
         */
        public String toString()
        {
            return localizedLabel;
        }
    }

    /**
     * Called when the device becomes ready. If capture mode is active, the ready status is restored on the event
     * dispatch thread.
     */
    public void deviceReady(DeviceDriver device, DeviceHardwareHandle handle) throws ApplicationException
    {
        bug.logMessage(this, "deviceReady event");
        // The status change is queued so that the Swing components are updated on the event
        // dispatch thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Inside the Runnable, this is the anonymous Runnable, so the message is
                    // logged against it rather than against the module.
                    bug.logMessage(this, "captureModeActive flag = " + captureModeActive);

                    // The flag is read when the runnable runs on the event dispatch thread, not
                    // when the device reported ready.
                    if (captureModeActive == true)
                    {
                        setReadyStatus();
                        updateStatusText("");
                    }
                }
                catch (ApplicationException e)
                {
                    // An exception cannot propagate out of run(), so it is handled by requesting
                    // application shutdown.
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
                    // Unlike deviceReady, this is applied whether or not capture mode is active.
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

        // Only an explicit No cancels. Closing the dialog returns CLOSED_OPTION, which is not
        // NO_OPTION, so the stat patient is still created.
        if (choice == JOptionPane.NO_OPTION)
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
        Placeholder json = currentLayout.getPlaceholder(placeholderName);
        // This counter and locationClickedPrev are static, so the acquisition order is shared by
        // every instance of the module.
        placeholderCounter++;

        // Slots are filled from index 1, so index 0 of both arrays is never used. The first click
        // does not set locationClickedPrev.
        if (placeholderCounter == 1)
        {
            locationSchematics.a[placeholderCounter] = placeholderCounter;
            locationSchematics.p[placeholderCounter] = json;
        }
        else
        {
            if (locationClickedPrev == null)
            {
                locationSchematics.a[placeholderCounter] = placeholderCounter;
                locationSchematics.p[placeholderCounter] = json;
                locationClickedPrev = json;
            }
            else
            {
                if ((!locationClickedPrev.equals(json)))
                {
                    locationSchematics.a[placeholderCounter] = placeholderCounter;
                    locationSchematics.p[placeholderCounter] = json;
                    locationClickedPrev = json;
                }
                else
                {
                    // Clicking the same placeholder twice in a row removes the previous entry as
                    // well as this click. With three entries the counter goes to 4, back to 3,
                    // slot 3 is cleared, and it ends at 2. locationClickedPrev still refers to the
                    // removed placeholder afterwards.
                    placeholderCounter--;
                    locationSchematics.a[placeholderCounter] = 0;
                    locationSchematics.p[placeholderCounter] = null;
                    placeholderCounter--;
                }

            }
        }
        setCurrentPlaceholder(json, true);
        // Logs entries 1 through placeholderCounter, so each of those slots must hold a
        // placeholder or getLocalizedLabel fails.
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
        schematicDisplayComponent.setSelectedPlaceholderName(placeholderName);

        Placeholder json = currentLayout.getPlaceholder(placeholderName);
        // Moving the pointer over a location makes it the capture target, not only the highlighted
        // placeholder.
        setCurrentPlaceholder(json, true);
        bug.logMessage(this, json.getSchematicLocationX() + ", " + json.getSchematicLocationY());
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
            }

            public void mouseReleased(MouseEvent e)
            {
                // mousePressed does nothing, so the popup opens only where the platform reports
                // the popup trigger on release.
                if (e.isPopupTrigger())
                {
                    if (imageDisplayPanel.getMediaSourceWrapper() != null)
                    {
                        // The push/pull dialog receives a one-item list holding only the image
                        // shown in the panel.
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
                    // A double click hands the shown item and the whole filmstrip media list to
                    // the double click service.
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
            // This early return also skips the setGuiWait(false) call at the end of the method.
            return;
        }

        // these drivers use a smaller display scale
        DeviceDriver dd = driverService.getCurrentDeviceDriver();
        if (dd != null)
        {
            // The scale and scroll height are set only for these two driver names. This method
            // never resets them when another driver is active.
            if (dd.getName().equals("evadriver") || dd.getName().equals("demodriver"))
            {
                imageDisplayPanel.setScaleValue(.35f);
                imageDisplayPanel.setScrollHeight(1);
            }
        }

        // setup the imageDisplayPanel
        imageDisplayPanel.setMediaSourceWrapper(wrapper);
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
                    // A null wrapper clears the preview window as well as the main panel.
                    pw.setMediaItem(null);
                }
                else
                {
                    pw.setMediaItem(wrapper.getMedia());
                }
            }
        }

        // Ends the GUI wait state, including the one set by filmstripThumbnailClicked.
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
        // When no store exists, a new empty list is returned on each call, and anything added to
        // it is not kept.
        if (currentAcquiredMedia == null)
        {
            return new ArrayList<MediaSourceWrapper>();
        }

        // The live store is returned, so callers see later additions to it.
        return currentAcquiredMedia;
    }

    /**
     * This method gets called when a given image item 'msw' is transferred from the source to the destination. The
     * AcquireMediaModule does not do anything with this notification.
     */
    public void transferringImageFromSource(MediaSource source, MediaSourceWrapper msw) throws ApplicationException
    {
    }

    private void changeFilmstripMediaList() throws ApplicationException
    {
        bug.logMessage(this, "changeFilmstripMediaList called...");

        // update the filmstrip (if available at this time).
        if (ourFilmStrip != null)
        {
            bug.logMessage(this, "Setting the filmstrip to use the current media list.");
            // Nothing is updated while the filmstrip has not been created.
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

        LayoutInfo li = null;
        if (msw.getCustomObject() instanceof LayoutInfo)
        {
            li = (LayoutInfo) msw.getCustomObject();
        }
        // Thumbnails whose custom object is not a LayoutInfo are ignored.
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

        // These locals shadow the field of the same name, which is not changed here.
        String currentLayoutGeneratorName = li.getLayoutGenerateName();
        String currentPlaceholderGeneratorName = li.getPlaceholderName();

        // get list of layouts and order them into an array
        Set<String> layoutNames = layoutService.getLayoutGeneratorNames();
        int count = 0;
        TemplateItem defLayout = null;
        // Items appear in the iteration order of the set returned by the layout service.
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
            // Falls back to the first layout, which requires at least one layout to exist. An
            // empty set makes this index fail.
            defLayout = templateItems[0];
        }

        // put up list dialog to let user choose new layout
        TemplateItem selectedLayout = (TemplateItem) JOptionPane.showInputDialog(ourViewPanel, myBundle
            .getString("acquire.change.layout.text"), myBundle.getString("acquire.change.layout.title"),
            JOptionPane.PLAIN_MESSAGE, null, templateItems, defLayout);

        // Cancelling either dialog leaves the media item unchanged.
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
            // Falls back to the first placeholder, which requires the chosen layout to have at
            // least one.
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
        LayoutPlaceholderDO jlpol = new LayoutPlaceholderDO(selectedLayout.generatorName, selectedPlaceholder.generatorName);
        // Any previous layout assignments on the media item are replaced by this single one. The
        // dirty flag marks the item as changed.
        msw.getMedia().getLayoutPlaceholderList().clear();
        msw.getMedia().getLayoutPlaceholderList().add(jlpol);
        msw.getMedia().setDirtyFlag(true);
        try
        {
            seriesDAO.updateMediaItem(msw.getMedia(), true, false);
        }
        catch (OrmException e)
        {
            // Save failures are handed to the ORM service and not rethrown here, so the image is
            // still moved to the new placeholder below.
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
        int progress_max = 11;

        // Progress starts at step 1 of 11. The same maximum is passed to processNewImages.
        guiService.setGuiWaitProgress(1, progress_max);
        guiService.setGuiWaitText(myBundle.getString("acquire.status.message7"));

        // set processing flag while we are doing stuff with the data.
        processingImageData = true;

        // set a not ready status to stop the device while we are processing the returned information
        setNotReadyStatus();

        // Reset on every processing pass, including passes that abort below.
        setMainPanel = false;
        // check for user aborts of the acquire process
        if (captureModeActive == false)
        {
            // setNotReadyStatus has already run, so an aborted capture still leaves the device in
            // the not ready state.
            bug.logMessage(this, "Aborting processing, capture mode is not active!");
            guiService.setGuiWait(false);
            processingImageData = false;
            return;
        }

        bug.logMessage(this, "Processing data - capture mode is still active.");

        // A capture needs both a target placeholder and a store for the media. Neither is created
        // here.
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
                // placeholderRealtimeCounter is raised before the array is read. With three
                // clicked placeholders, successive captures move to p[1], p[2] and p[3], and the
                // run stops once the counter reaches 3.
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
                    // A null placeholder name is passed once every placeholder in the order has
                    // been captured.
                    setLayoutPlaceholder(currentLayoutGeneratorName, null, false);
                }

            }
            else
            {

                // get the acquire order for the next placeholder
                int acquireOrder = currentPlaceholder.getAcquireOrder();
                // A value of 0 marks a placeholder outside the acquire order. Auto mode then stops
                // without the setLayoutPlaceholder call made when the order runs out.
                if (acquireOrder == 0)
                {
                    // the current placeholder has no acquire order, so there is nothing more to capture
                    stopAutoMode();
                }
                else
                {
                    // find the next placeholder in the acquire order
                    Placeholder np = null;

                    // Acquire order values must be consecutive. With orders 1, 2 and 4, the search
                    // for 3 after the second placeholder finds nothing, the run ends, and order 4
                    // is never captured.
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
                // Only devices with an external trigger keep capturing. A null driver or handle
                // also ends the loop below.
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
            // Both flags are cleared before the not ready status is set and the end event is
            // fired.
            captureModeActive = false;
            autoModeActive = false;
            setNotReadyStatus();
            fireAcquireMediaListenerAcquireEndEvent();
        }
    }
}
