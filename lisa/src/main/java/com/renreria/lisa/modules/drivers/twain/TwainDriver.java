/*
 * Drives TWAIN image sources for the application's driver framework. At initialize it discovers
 * sources in the background. For the handle chosen by selectDevice it queries capabilities into
 * deviceData, builds parameter panels from them and captures images on a DriverThread. Capability
 * reads and writes list the sources, pick the one whose toString equals the handle label, work on
 * it and close TwainManager again. Captured images become BufferedImages, get treatments from an
 * optional twain.txt profile plus metadata, and collect in media for getMediaItem. Progress and
 * failures reach DeviceDriverListeners through snapshot-and-dispatch fire methods.
 */
package com.renreria.lisa.modules.drivers.twain;

import SK.gnome.morena.MorenaImage;
import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.drivers.DeviceData;
import com.renreria.lisa.modules.drivers.DeviceDriver;
import com.renreria.lisa.modules.drivers.DeviceDriverListener;
import com.renreria.lisa.modules.drivers.DeviceHardwareHandle;
import com.renreria.lisa.modules.drivers.DeviceMode;
import com.renreria.lisa.modules.drivers.DriverService;
import com.renreria.lisa.modules.drivers.DriverThread;
import com.renreria.lisa.modules.drivers.ImageRecoveryService;
import com.renreria.lisa.modules.drivers.xray.XRayExposureService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSlider;
import com.renreria.lisa.modules.gui.parameter.GuiParameterString;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.OperatorStack;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.image.treatments.basic.ContrastTreatment;
import com.renreria.lisa.modules.image.treatments.basic.DespeckleTreatment;
import com.renreria.lisa.modules.image.treatments.basic.EdgeEnhancementTreatment;
import com.renreria.lisa.modules.image.treatments.basic.FlipTreatment;
import com.renreria.lisa.modules.image.treatments.basic.GammaTreatment;
import com.renreria.lisa.modules.image.treatments.basic.SharpenTreatment;
import com.renreria.lisa.modules.image.treatments.basic.SoftenTreatment;
import com.renreria.lisa.modules.image.treatments.basic.UnSharpenTreatment;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.modules.invoker.Invoker;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.melloware.jintellitype.HotkeyListener;
import com.melloware.jintellitype.JIntellitype;
import com.sun.media.jai.codec.FileSeekableStream;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.JAI;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Module, device driver, preference provider and global hotkey listener in one object. State
 * shared across threads is held in its fields: currentHandle, deviceData, dataReady, media and
 * acquireMediaThread. They are touched by callers, DriverThreads and the Swing event thread. The
 * synchronized methods all lock the driver itself, so a long capture, a capability query or a
 * device write makes every other synchronized call wait until it ends.
 */
public class TwainDriver extends Module implements DeviceDriver, PreferenceListener,HotkeyListener {

    //Unsupported values
    static final double UNSUPPORTED_DOUBLE = -1.2121212121212122E16;
    static final int UNSUPPORTED_INT = -1;
    static final String UNSUPPORTED_STRING = "unsupported";
    /**
     * Fixed 400 by 400 size that getAuxilaryPanel applies as the aux panel's size, preferred size
     * and minimum size, so layout managers that honour minimum size keep it at least that large.
     */
    static final Dimension AUX_WINDOW_SIZE = new Dimension(400,400);
    /**
     * Identifier under which initialize registers Alt+C with JIntellitype. onHotKey receives it
     * back and answers by running acquireMedia on the current handle. The two identifiers must
     * differ, since the switch in onHotKey tells the keys apart only by them.
     */
    private static final int ALT_C = 0x37;
    /**
     * Identifier registered for Alt+L. onHotKey answers it by checking the source's readiness with
     * getReadyStatus and then calling startAcquire.
     */
    private static final int ALT_L = 0x42;
    /**
     * Debugger service looked up first in initialize. Methods throughout this class, including the
     * background threads, log through it, so it must be set before anything else runs.
     */
    private DebuggerService bug;
    /**
     * This and the service references below start null and are set by initialize from the module
     * manager. A driver method called before initialize would dereference null.
     */
    private DriverService driverService = null;
    /**
     * Supplies the operator stacks and the treatment instances that processImage attaches to each
     * captured image.
     */
    private TreatmentService treatmentService = null;
    private InvokerService invokerService = null;
    /**
     * Factory for the GuiParameter widgets of the preference dialog and of both capability panels.
     * Widgets are requested by a type name string and cast to the matching class.
     */
    private GuiParameterService parameterService = null;
    private PropertiesService propertiesService = null;
    /**
     * Creates the preference set and supplies the invoker that runs the undoable useDeviceGui
     * toggle, separate from myInvoker.
     */
    private PreferenceService preferenceService = null;
    /**
     * Supplies the exposure panel that getJPanel wraps with the main panel, and sets the exposure
     * metadata keys on each processed image.
     */
    private XRayExposureService exposureService = null;
    /**
     * Default invoker from the invoker service. Every capability control built below routes its
     * committed change through it as an undoable Command.
     */
    private Invoker myInvoker = null;
    /**
     * Bundle for this driver's labels, tooltips, command names and the not-installed placeholder
     * label. getString throws MissingResourceException for a key the bundle lacks.
     */
    private ResourceBundle myBundle = null;
    /**
     * Receives the decoded image of the file-based transfer path through saveImageNow, before any
     * band conversion.
     */
    private ImageRecoveryService imageRecoveryService = null;
    /**
     * When true, startAcquire shows the source's own interface and the panel builders skip the
     * in-app controls. It is loaded from the useDeviceGui property, default true, and flipped by
     * the preference command.
     */
    private boolean useDeviceGui;
    /**
     * Images of the current capture session. captureMedia clears it, processImage appends one
     * ImageWrapper per image, and getMediaItem hands out this same list, or null while it is
     * empty.
     */
    private List<MediaItem> media = new ArrayList<MediaItem>();
    /**
     * Filled once, asynchronously, by the discovery thread started in initialize. Each handle's
     * index is its position in the TwainManager listing, or 0 for the not-installed placeholder.
     */
    private List<DeviceHardwareHandle> handles = new ArrayList<DeviceHardwareHandle>();
    /**
     * Device modes that getMode and setMode address by handle index. Discovery appends one entry
     * after the listing, and one more before it on the two placeholder paths.
     */
    private List<DeviceMode> modes = new ArrayList<DeviceMode>();
    /**
     * Handle chosen by the last selectDevice call. The per-handle methods compare their argument
     * with it by reference and throw Error 78 on a mismatch. Background TWAIN work reads this
     * field when it runs, not when it is scheduled.
     */
    private TwainHandle currentHandle = null;
    /**
     * Capabilities of the current source, replaced by a new object at the start of each
     * getTwainDeviceData that finds its source. The panel builders, the about text and
     * startAcquire dereference it, so it must be set before those run.
     */
    private TwainDeviceData deviceData = null;
    /**
     * Set true when the source lists a transfer mechanism equal to 1, and forced false for one
     * hard-coded source label. The shown code never resets it when a different source is selected.
     */
    private boolean fileTransferSupported = false;
    private boolean ImageFileFormatTiffSupported = false;
    /**
     * Handshake flag. selectDevice clears it before starting the capability query, and the finally
     * blocks of getTwainDeviceData and getReadyStatus set it again. Waiters in getJPanel and
     * getDeviceAboutInfo are therefore released whether the query worked or failed.
     */
    private boolean dataReady = false;
    /**
     * Main panel from the last getJPanel. The build task fills whatever panel this field holds
     * when it runs on the Swing thread, and deselectDevice drops the reference.
     */
    private JPanel ourMainPanel;
    /**
     * Aux panel from the last getAuxilaryPanel. It is filled on the Swing thread and dropped by
     * deselectDevice.
     */
    private JPanel ourAuxPanel;
    /**
     * Capture thread of the latest captureMedia, with the command chain start, fireWillCapture,
     * wait. startAcquire and acquireMedia end it with terminate or finishCommandLoop. captureMedia
     * and captureAbort stop it before anything new starts.
     */
    DriverThread acquireMediaThread = null;
    JFrame twainFrame = null;
    /**
     * isReady ANDs this with the live source state query. While it is false, the query is skipped
     * and isReady returns false.
     */
    private boolean ready = true;

    /**
     * initialize fetches every name here except driversgui and casts each result straight to its
     * service interface, so a name resolving to a module of another type fails there with
     * ClassCastException.
     */
    @Override
    public List<String> moduleDependencies() {
        String[] deps = {"debugger", "drivers", "treatment", "invoker", "parameters",
            "properties", "preferences", "driversgui", "i18n", "exposure", "imageRecovery"};
        // Arrays.asList gives a fixed-size list, so a caller that tries to add or remove names
        // gets UnsupportedOperationException.
        return Arrays.asList(deps);
    }

    @Override
    public void initialize(Properties props) throws ApplicationException {
        // Each lookup goes through the global module manager by name. bug must be set before the
        // discovery thread below starts, because that thread logs through it.
        ModuleManager moduleManager = Application.getUtilities().getModuleManager();
        bug = (DebuggerService) moduleManager.getModule("debugger");
        driverService = (DriverService) moduleManager.getModule("drivers");
        treatmentService = (TreatmentService) moduleManager.getModule("treatment");
        invokerService = (InvokerService) moduleManager.getModule("invoker");
        parameterService = (GuiParameterService) moduleManager.getModule("parameters");
        propertiesService = (PropertiesService) moduleManager.getModule("properties");
        preferenceService = (PreferenceService) moduleManager.getModule("preferences");
        exposureService = (XRayExposureService) moduleManager.getModule("exposure");
        imageRecoveryService = (ImageRecoveryService) moduleManager.getModule("imageRecovery");

        // The default bundle is registered before it is fetched under the same base name, so the
        // getString calls throughout the class resolve against it.
        I18NService myI18N = (I18NService) moduleManager.getModule("i18n");
        myI18N.registerDefaultRB(this, "com.renreria.lisa.modules.drivers.twain.TwainDriver");
        myBundle = myI18N.getBundle("com.renreria.lisa.modules.drivers.twain.TwainDriver");
        // Capability controls later push their Commands onto this invoker. The useDeviceGui toggle
        // uses the preference service's invoker instead.
        myInvoker = invokerService.getDefaultInvoker();
        // Loads useDeviceGui before discovery starts, so the flag is already set when any panel or
        // capture reads it.
        getProperties();
        //Get the list of handles available.
        new DriverThread(new Runnable() {

            // Discovery runs on a DriverThread, so initialize returns before any handle exists.
            // getHardwareHandles may see an empty or partly filled list until this run reaches
            // registerDriver.
            public void run() {

                try {
                    // When TWAIN is unavailable, or listing throws a TwainException, no real
                    // sources are added. Instead there is one placeholder handle with installed
                    // false, index 0 and the bundle's not-installed label, plus an extra mode
                    // entry.
                    if (TwainManager.isAvailable()) {
                        TwainSource[] sources = TwainManager.listSources();
                        // The loop index becomes the handle index that getMode and setMode use to
                        // address modes. Inside this anonymous Runnable, this refers to the
                        // Runnable, so its log entries name the Runnable rather than the driver.
                        for (int i = 0; i < sources.length; i++) {
                            String sourceName = sources[i].toString();
                            bug.logMessage(this, sourceName);
                            // print adds no line break, so with several sources all names run
                            // together on one line of standard output.
                            System.out.print(sourceName);
                            handles.add(new TwainHandle(true, sourceName, i));
                        }
                    } else {
                        String sourceName = myBundle.getString("device.lable.twain.not.installed");
                        handles.add(new TwainHandle(false, sourceName, 0));
                        modes.add(new DeviceMode(false, 0, false, false, 0));
                    }
                } catch (TwainException ex) {
                    String sourceName = myBundle.getString("device.lable.twain.not.installed");
                    handles.add(new TwainHandle(false, sourceName, 0));
                    modes.add(new DeviceMode(false, 0, false, false, 0));
                } finally {
                    // The manager is closed on every exit of the listing block. A failing close is
                    // only logged, so the mode entry and the registration below still happen.
                    try {
                        TwainManager.close();
                    } catch (TwainException e) {
                        bug.logMessage(this, "There was a problem closing the TwainManager." + e.getLocalizedMessage());
                    }
                }

                //Add in the twain device mode.
                modes.add(new DeviceMode(false, 0, false, false, 0));

                //Register the driver with the driver service.
                try {
                    // Registration comes last, after handles and modes are filled, so the driver
                    // service first meets this driver with its handle list built. A failure is
                    // logged and discovery simply ends.
                    registerDriver();
                } catch (ApplicationException ae) {
                    bug.logMessage(this, "Error Registering the Twain driver.");
                }

            }
        }).start();
        // Global hotkeys are registered only where JIntellitype reports support; elsewhere no key
        // press reaches onHotKey through it. This runs on the initializing thread, possibly before
        // discovery has finished.
        if (JIntellitype.isJIntellitypeSupported()) {
            JIntellitype.getInstance().addHotKeyListener(this);
            JIntellitype.getInstance().registerHotKey(ALT_C, JIntellitype.MOD_ALT, 'C');
            JIntellitype.getInstance().registerHotKey(ALT_L, JIntellitype.MOD_ALT, 'L');
        }

    }

    /**
     * Synchronized on the driver, so registration waits for any other synchronized TWAIN work
     * holding the monitor.
     */
    private synchronized void registerDriver() throws ApplicationException {
        driverService.registerDriver(this);
    }

    /**
     * Drops the frame reference and releases the JIntellitype hooks where supported. TwainManager,
     * a running capture thread and registered listeners are not touched.
     */
    public void destroy() throws ApplicationException {
        if (twainFrame != null) {
            twainFrame = null ;
        }
        // JIntellitype is cleaned up where it is supported (getInstance throws where it is not).
        if (JIntellitype.isJIntellitypeSupported()) JIntellitype.getInstance().cleanUp();


    }

    /**
     * Builds one preference set holding a single boolean option for useDeviceGui and returns it as
     * a one-element list. The set sits under the DeviceDriverGuiModule path with weight 5 and is a
     * top-level set, not a subset.
     */
    public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {
        PreferenceSet ps = preferenceService.createPreferenceSet();
        ps.setName("TwainDriver");
        ps.setIconLabel(myBundle.getString("preference.set.icon.label"));
        ps.setTitle(myBundle.getString("preference.set.title"));
        ps.setSubSet(false);
        ps.setPath("DeviceDriverGuiModule");
        ps.setWeight(5);
        ps.setToolTipText(myBundle.getString("preference.set.tooltip"));
        // The option starts from the current field value, so reopening the dialog shows the last
        // applied choice.
        final GuiParameterBoolean deviceGuiOption =
                (GuiParameterBoolean) parameterService.GUIParameterFactory(
                "GuiParameterBoolean",
                myBundle.getString("preference.parameter.useDeviceGui.label"),
                myBundle.getString("preference.parameter.useDeviceGui.tooltip"),
                0, false);
        deviceGuiOption.setInitialValue(useDeviceGui);

        // Each change notification is wrapped in an undoable Command on the preference service's
        // invoker. The adjusting flag is not checked, so every notification becomes its own
        // Command.
        deviceGuiOption.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            public void dataChanged(GuiParameterData data, boolean adjusting) throws ApplicationException {
                preferenceService.getInvoker().invoke(new Command() {

                    // Holds the flag value from before the last execute or swap. undo and redo
                    // exchange it with the live field.
                    boolean old;

                    @Override
                    public void execute() throws ApplicationException {
                        // The previous flag is captured before the widget's value is applied, so
                        // undo can restore it.
                        old = useDeviceGui;
                        useDeviceGui = ((GuiParameterBoolean) data).getValue();
                    }

                    @Override
                    public boolean canUndo() {
                        return true;
                    }

                    @Override
                    public void undo() throws ApplicationException {
                        // Swaps old with the live flag and pushes the result back into the widget.
                        // A swap is its own inverse, so redo just repeats it. For example, if
                        // execute turns true into false, undo gives true and redo gives false
                        // again.
                        boolean temp = old;
                        old = useDeviceGui;
                        useDeviceGui = temp;
                        ((GuiParameterBoolean) data).setValue(useDeviceGui, false, false);
                    }

                    @Override
                    public boolean canRedo() {
                        return true;
                    }

                    @Override
                    public void redo() throws ApplicationException {
                        undo();
                    }

                    @Override
                    public String getName() {
                        return myBundle.getString("preference.parameter.useDeviceGui.command");
                    }
                });
            }
        });
        ps.add(deviceGuiOption);
        // A single-entry fixed-size list; callers cannot add further sets to it.
        return Arrays.asList(ps);
    }

    /**
     * Commit and close do nothing. The option already takes effect when its Command executes and
     * assigns useDeviceGui.
     */
    public void commitPreferenceDialog() throws ApplicationException {
    }

    public void closePreferenceDialog() throws ApplicationException {
    }

    /**
     * Reads useDeviceGui from the properties service with the default "true". Boolean.parseBoolean
     * yields true only for a case-insensitive "true", so "yes", "1" or an empty value all turn the
     * device interface off.
     */
    private void getProperties() {

        String temp;

        //Get the device GUI preference.
        temp = propertiesService.getProperty(this, ("useDeviceGui"), Boolean.toString(true));
        useDeviceGui = Boolean.parseBoolean(temp);
    }

    /**
     * Narrows a generic handle to this driver's TwainHandle. Any other handle type fails with
     * Error 77, and so does null, because instanceof is false for null.
     */
    private TwainHandle getTwainHandle(DeviceHardwareHandle handle) throws ApplicationException {
        if (handle instanceof TwainHandle) {
            return (TwainHandle) handle;
        } else {
            throw new ApplicationException("Error 77: TwainDriver unable to process the given handle");
        }
    }

    /**
     * Lists the sources and returns the first whose toString equals the handle label exactly. It
     * returns null when the listing is null or nothing matches. It leaves TwainManager open, and
     * each caller closes it in a finally block. Synchronized so that listings on this driver never
     * interleave.
     */
    private synchronized TwainSource openTwainSource(TwainHandle twainHandle) throws TwainException {
        TwainSource[] sources = TwainManager.listSources();
        if (sources == null) {
            return null;
        }
        TwainSource source = null;
        // Matching is by label, so when two sources share a name the earlier one in the listing
        // always wins, whatever index the handle holds.
        for (int i = 0; i < sources.length; i++) {
            if (twainHandle.getLocalizedLabel().equals(sources[i].toString())) {
                source = sources[i];
                break;
            }
        }
        return source;

    }

    /**
     * Queries the source behind the handle, stores the result in deviceData and returns it. A
     * fresh object replaces the field before any query, so a failure partway leaves a partly
     * filled object there. When no source matches, it returns null and the field keeps its earlier
     * value. Being synchronized, it holds the driver monitor for the whole query, so isDataReady
     * pollers wait until it ends.
     */
    private synchronized TwainDeviceData getTwainDeviceData(TwainHandle twainHandle) {
        try {
            TwainSource source = openTwainSource(twainHandle);
            if (source == null) {
                return null;
            }

            deviceData = new TwainDeviceData();

            //read data from the device
            TwainSource twainSourceFT = source;
            //Turn off TWAIN source dialogs
            twainSourceFT.setVisible(false);
            // Both mask settings are turned off before querying. Each query below sits in its own
            // try, so one failing capability only affects its own fields.
            twainSourceFT.maskUnsupportedCapabilityException(false);
            twainSourceFT.maskBadValueException(false);


            try {
                // Scans the transfer mechanisms for an entry equal to 1 and sets
                // fileTransferSupported when one is found. The flag is logged once per matching
                // entry.
                int[] caps = twainSourceFT.getSupportedTransferMech();
                for (int i = 0; i < caps.length; i++) {
                    if (caps[i] == 1) {
                        fileTransferSupported = true;
                        bug.logMessage(this, "FileTransferSupported = "+fileTransferSupported);
                    }
                }
                // The mechanism list is queried again and stored as returned. If any call in this
                // block throws, the catch stores null for the mechanisms and the file format query
                // is skipped.
                deviceData.setSupportedTransferMech(twainSourceFT.getSupportedTransferMech());

               bug.logMessage(this, "FileTransfer Mech " +twainSourceFT.getSupportedTransferMech()); 
                deviceData.setSupportedImageFileFormat(twainSourceFT.getSupportedImageFileFormat());
            } catch (TwainException ex) {
                deviceData.setSupportedTransferMech(null);
            }
            try {
                        // Repeats both queries. Success overwrites the values stored above, while
                        // a failure here is only logged and leaves whatever the first block
                        // stored.
                        deviceData.setSupportedTransferMech(twainSourceFT.getSupportedTransferMech());
                                    bug.logMessage(this, "FileTransferB " +twainSourceFT.getSupportedTransferMech());

            deviceData.setSupportedImageFileFormat(twainSourceFT.getSupportedImageFileFormat());
                   bug.logMessage(this, "ImageFileFormatB " +twainSourceFT.getSupportedImageFileFormat());
            } catch (TwainException ex) {
                bug.logMessage(this, "Transfer mechanism or image file format query not supported.");
            }
            // For one hard-coded label, matched ignoring case, a modal message box appears and
            // fileTransferSupported is forced back to false. The dialog blocks this thread, and
            // the driver monitor with it, until dismissed.
            if (twainHandle.getLocalizedLabel().equalsIgnoreCase("GxTwain")){
                JOptionPane.showMessageDialog(null, "GxTwain selected");
               fileTransferSupported = false;
               bug.logMessage(this, "GxTwain selection detected over ride set FileTransferSupported = " + fileTransferSupported);
   
            }
  

            //Determine what information is available
            try {
                // For another hard-coded label, matched exactly, bit depth is not read from the
                // source. It is fixed at 16, and transferCount at -1. Every other source reports
                // its own depth.
                if (twainHandle.getLocalizedLabel().equals("Yoshida")){
                    bug.logMessage(this, "Yoshida selection detected  ");
                    deviceData.setBitDepthSupported(true);
                    deviceData.setBitDepth(16);
                    deviceData.setTransferCount(-1);
                    }
                          else{
                deviceData.setBitDepthSupported(true);
                deviceData.setBitDepth(twainSourceFT.getBitDepth());
            }
                // Probes write support by writing the current depth back. The flag is set true
                // first and cleared only if the write throws. For the fixed-label source this
                // writes 16 to the device.
                try {
                    deviceData.setBitDepthWriteSupported(true);
                    twainSourceFT.setBitDepth(deviceData.getBitDepth());
                } catch (TwainException e) {
                    deviceData.setBitDepthWriteSupported(false);
                }
            } catch (TwainException e) {
                // A failed depth read marks bit depth unsupported and skips the write probe,
                // leaving bitDepthWriteSupported at its default false.
                deviceData.setBitDepthSupported(false);
            }
            // A source whose UI controllability cannot be read counts as not controllable.
            // startAcquire then shows the source's own interface and the panel builders add in-app
            // controls.
            try {
                deviceData.setUIControllable(twainSourceFT.getUIControllable());
            } catch (TwainException e) {
                deviceData.setUIControllable(false);
            }

        } catch (TwainException e) {
            // A TwainException outside the inner tries, such as from the listing, is only logged.
            // The method still returns the field, which may then be null or hold an earlier
            // device's data.
            bug.logMessage(this, "There was a problem selecting the TWAIN source." + e.getLocalizedMessage());
        } finally {
           // dataReady is set here so that a waiting panel or about request is released even after
           // an error. The close below runs on every exit, including the early null return.
           setDataReady(true);
            try {
                TwainManager.close();
            } catch (TwainException e) {
                bug.logMessage(this, "There was a problem closing the TwainManager." + e.getLocalizedMessage());
            }
        }
        return deviceData;
    }

    /**
     * Synchronized like setDataReady, so both share the driver monitor with the TWAIN work. A poll
     * made during a long query or capture waits until that work finishes.
     */
    private synchronized boolean isDataReady() {
        return dataReady;
    }

    private synchronized void setDataReady(boolean ready) {
        this.dataReady = ready;
    }

    /**
     * Reports whether the source behind the handle is in state 6. It returns false on any TWAIN
     * error or when no source matches. Its finally also sets dataReady, so a readiness check
     * releases panel and about waiters as a side effect.
     */
    private synchronized boolean getReadyStatus(TwainHandle twainHandle) {
        boolean result = false;

        try {
            TwainSource source = openTwainSource(twainHandle);
            if (source == null) {
                return false;
            }
            // The source's interface is hidden before the state is read, as in the other queries.
            source.setVisible(false);
            // State 6: the source is ready to transfer
            result = (source.getState() == 6);
        } catch (TwainException e) {
            bug.logMessage(this, "There was a problem selecting the Twain source." + e.getLocalizedMessage());
        } finally {
          setDataReady(true);
            try {
                TwainManager.close();
            } catch (TwainException e) {
                bug.logMessage(this, "There was a problem closing the TwainManager." + e.getLocalizedMessage());
            }
        }

        return result;
    }

    /**
     * Returns the live handle list, not a copy. Before discovery finishes it may be empty or
     * short, and a caller that modifies it changes the driver's own list.
     */
    public List<DeviceHardwareHandle> getHardwareHandles() {
        return handles;
    }

    /**
     * Builds the main panel for the current handle and returns it wrapped with the exposure panel.
     * The capability controls are added later on the Swing thread, and only when in-app controls
     * are in use, so callers get a panel that fills in after return.
     */
    public JPanel getJPanel(DeviceHardwareHandle handle) throws ApplicationException {
 
        bug.logMessage(this, "Entering getJPanel...");
        TwainHandle twainHandle = getTwainHandle(handle);

        //Check to make sure the correct handle was sent in
        if (currentHandle != twainHandle) {
            // Handles are compared by reference, so a separate TwainHandle object with an equal
            // label is still rejected. The message names both labels so the caller can see which
            // device is selected.
            throw new ApplicationException("Error 78: Expected Twain device \"" + currentHandle.getLocalizedLabel()
                    + "\" but got \"" + twainHandle.getLocalizedLabel() + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different twain device.");
        }

        // A new panel is created on each call and the earlier one is simply dropped. The build
        // task below fills whichever panel the field holds when it runs.
        ourMainPanel = new JPanel();
        BoxLayout boxLayout = new BoxLayout(ourMainPanel, BoxLayout.Y_AXIS);
        ourMainPanel.setLayout(boxLayout);

        // Controls are built only when the user opted out of the device interface or the source is
        // not UI-controllable. deviceData is dereferenced here before any wait, so an earlier
        // capability query must already have stored one.
        if (!useDeviceGui || !deviceData.isUIControllable()) {
            bug.logMessage("twaindriver", "Starting thread to build main panel...");
            new DriverThread(new Runnable() {

                public void run() {
                    // Runs on a driver thread and polls isDataReady every 100 ms, up to
                    // 0xffffff times. 16,777,215 × 100 ms is about 1,677,722 s, roughly 19.4 days,
                    // before it builds the controls anyway on the Swing event thread.
                    for (int i = 0; i < 0xffffff && !isDataReady(); i++) {
                        try {
                            Thread.sleep(100l);
                        } catch (Exception e) {
                            bug.logMessage(this, "Exception Thrown during Thread.sleep.");
                        }
                    }
                    // Once data is ready, or the poll bound runs out, the controls are built on
                    // the Swing event thread, because they add components to a panel that may
                    // already be shown.
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            try {
                                getMainPanelControls(ourMainPanel);
                            } catch (ApplicationException e) {
                                e.printStackTrace();
                            }
                            bug.logMessage("twaindriver", "Finished thread to build main panel...");
                        }
                    });
                }
            }).start();

        }
        bug.logMessage(this, "Leaving getJPanel...");
                 // Returns the exposure service's wrapper around the main panel and the exposure
                 // panel, not ourMainPanel itself.
                 JPanel xrayPanel = exposureService.getExposurePanel();
        return exposureService.panelWrapperHelper(ourMainPanel,xrayPanel);
    }

    /**
     * Builds the aux capability panel for the current handle. Unlike getJPanel it does not wait
     * for dataReady. The build is queued on the Swing thread at once and uses whatever deviceData
     * holds when that task runs.
     */
    public JPanel getAuxilaryPanel(DeviceHardwareHandle handle) throws ApplicationException {
        

        bug.logMessage(this, "Entering getAuxilaryPanel...");
        TwainHandle twainHandle = getTwainHandle(handle);

        //Check to make sure the correct handle was sent in
        if (currentHandle != twainHandle) {
            throw new ApplicationException("Error 78: Expected Twain device \"" + currentHandle.getLocalizedLabel()
                    + "\" but got \"" + twainHandle.getLocalizedLabel() + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different twain device.");
        }
        ourAuxPanel = new JPanel();
        BoxLayout boxLayout = new BoxLayout(ourAuxPanel, BoxLayout.Y_AXIS);
        ourAuxPanel.setLayout(boxLayout);
        // The fixed size is applied three ways, so the panel asks its container for 400 by 400
        // regardless of how many controls it gets.
        ourAuxPanel.setSize(AUX_WINDOW_SIZE);
        ourAuxPanel.setPreferredSize(AUX_WINDOW_SIZE);
        ourAuxPanel.setMinimumSize(AUX_WINDOW_SIZE);
        // Same rule as the main panel: controls are built only when the device interface is off or
        // the source is not UI-controllable.
        if (!useDeviceGui || !deviceData.isUIControllable()) {
            bug.logMessage("twaindriver", "Starting thread to build aux panel...");
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {

                    try {
                        getAuxPanelControls(ourAuxPanel);
                    } catch (ApplicationException e) {
                        e.printStackTrace();
                    }
                    bug.logMessage("twaindriver", "Finished thread to build aux panel...");
                }
            });

        }
        bug.logMessage(this, "Leaving getAuxilaryPanel...");

        return ourAuxPanel;
    }

    /**
     * A fixed English string rather than a bundle entry; the per-source labels live on the
     * handles.
     */
    public String getLocalizedLabel() {
        return "TwainDriver Localized Label";
    }

    /**
     * Returns a text summary of the current source's capabilities. Without a text area it blocks
     * the caller until dataReady and returns the full text. With a text area it returns
     * "Collecting information..." at once and fills the area later from a background thread.
     */
    public String getDeviceAboutInfo(DeviceHardwareHandle handle, final JTextArea commentsArea) throws ApplicationException {

        bug.logMessage(this, "Entering getDeviceAboutInfo...");
        TwainHandle twainHandle = getTwainHandle(handle);

        //Check to make sure the correct handle was sent in
        if (currentHandle != twainHandle) {
            throw new ApplicationException("Error 78: Expected Twain device \"" + currentHandle.getLocalizedLabel()
                    + "\" but got \"" + twainHandle.getLocalizedLabel() + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different twain device.");
        }

        String string = "Collecting information...";
        if (commentsArea == null) {
            // Blocking path: polls every 100 ms for up to 0x00ffffff tries, then builds the text
            // even if data never became ready. Called on the Swing thread, this sleeps that thread
            // and freezes the interface while it waits.
            for (int i = 0; i < 0x00ffffff && !isDataReady(); i++) {
                try {
                        Thread.sleep(100l);
                    } catch (Exception e) {
                        bug.logMessage(this, "Exception Thrown during Thread.sleep.");
                        }
                    }
            string = getAboutInfoString();
        } else {

            bug.logMessage("twaindriver", "Starting thread to wait for device information...");
            // Non-blocking path: a DriverThread gets two commands, wait and getinfo, queued in
            // that order and followed by a thread stop before the thread starts.
            final DriverThread thread = new DriverThread();
            // wait is registered with the arguments 0xffffff and 100, the same bound and 100 ms
            // step as the blocking loop. Its body only checks dataReady and calls
            // finishCommandLoop once it is set.
            thread.registerCommand("wait", 0xffffff, 100, new Runnable() {

                public void run() {
                    bug.logMessage(this, "Running: wait");
                    if (isDataReady()) {
                        thread.finishCommandLoop();
                    }
                }
            });
            thread.registerCommand("getinfo", new Runnable() {

                public void run() {
                    bug.logMessage(this, "Running: getinfo");
                    try {
                        // The text is replaced wholesale and the caret moved to 0, so the area
                        // shows the start of the report rather than its end.
                        commentsArea.removeAll();
                        commentsArea.setText(getAboutInfoString());
                        commentsArea.setCaretPosition(0);
                    } catch (ApplicationException ae) {
                        bug.logMessage(this, "Exception Thrown during Thread.sleep.");
                    }
                    bug.logMessage("twaindriver", "Finished thread to wait for device information...");
                }
            });
            thread.executeCommand("wait");
            thread.executeCommand("getinfo");
            thread.executeThreadStop();
            thread.start();
        }
        bug.logMessage(this, "Leaving getDeviceAboutInfo...");
        return string;
    }

    /**
     * Single-argument form that always takes the blocking path, because it passes a null text
     * area.
     */
    public String getDeviceAboutInfo(DeviceHardwareHandle handle) throws ApplicationException {
        return getDeviceAboutInfo(handle, null);
    }

    /**
     * Returns the mode stored at the handle's index. The index is the handle's listing position,
     * so it must lie within the size of modes or List.get throws IndexOutOfBoundsException.
     */
    public DeviceMode getMode(DeviceHardwareHandle handle) throws ApplicationException {
        TwainHandle twainHandle = getTwainHandle(handle);

        //Check to make sure the correct handle was sent in
        if (currentHandle != twainHandle) {
            throw new ApplicationException("Error 78: Expected Twain device \"" + currentHandle.getLocalizedLabel()
                    + "\" but got \"" + twainHandle.getLocalizedLabel() + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different twain device.");
        }

        if (handle instanceof TwainHandle) {
            int i = twainHandle.getIndex();
            DeviceMode mode = modes.get(i);
            return mode;
        } else {
            throw new ApplicationException("Error 79: Invalid handle passed into getMode.");
        }
    }

    /**
     * Stores the mode at the handle's index, then reports the device ready about 2 s later from a
     * separate thread. setMode itself returns immediately.
     */
    public void setMode(DeviceHardwareHandle handle, DeviceMode mode) throws ApplicationException {
        TwainHandle twainHandle = getTwainHandle(handle);

        //Check to make sure the correct handle was sent in
        if (currentHandle != twainHandle) {
            throw new ApplicationException("Error 78: Expected Twain device \"" + currentHandle.getLocalizedLabel()
                    + "\" but got \"" + twainHandle.getLocalizedLabel() + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different twain device.");
        }

        int i = twainHandle.getIndex();
        // List.set replaces an existing entry and throws for an index outside the list, so modes
        // must already hold a slot for this handle.
        modes.set(i, mode);

        //Tell the driver service it is ready.
        Thread cardThread = new DriverThread(new Runnable() {

            // The 2000 ms pause runs off the calling thread. Listeners receive deviceReady with
            // the handle object passed to setMode, not a later value of currentHandle.
            public void run() {
                try {
                    Thread.sleep(2000l);
                    fireDeviceDriverListenerDeviceReady(TwainDriver.this, handle);
                } catch (ApplicationException ae) {
                    bug.logMessage(this, "Exception Thrown during Thread.sleep.");
                } catch (Exception e) {
                    bug.logMessage(this, "Exception Thrown during Thread.sleep.");
                }
            }
        });
        cardThread.start();
    }

    /**
     * Starts a capture for the current handle on a new DriverThread after stopping any previous
     * one. It returns as soon as the thread starts; images arrive in media, and completion or
     * failure is reported through the listeners.
     */
    public void captureMedia(DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "captureMedia called for: " + handle.getLocalizedLabel());
        TwainHandle twainHandle = getTwainHandle(handle);

        //Check to make sure the correct handle was sent in
        if (currentHandle != twainHandle) {
            throw new ApplicationException("Error 78: Expected Twain device \"" + currentHandle.getLocalizedLabel()
                    + "\" but got \"" + twainHandle.getLocalizedLabel() + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different twain device.");
        }
        // Clearing media first makes getMediaItem return null until the new session has processed
        // its first image.
        media.clear();


        //check to see if we have a previous active acquire media thread and stop it.
        if (acquireMediaThread != null) {
            bug.logMessage(this, "Stopping the existing acquireMediaThread");
            // A thread from an earlier call is asked once to terminate, even if it already
            // finished, and isStopped is then polled.
            acquireMediaThread.terminate();

            // A busy loop of up to 0xffffff isStopped checks with no sleep. The wait is bounded by
            // iteration count rather than time and keeps the calling thread busy.
            for (int i = 0; i < 0xffffff; i++) {
                if (acquireMediaThread.isStopped()) {
                    bug.logMessage(this, "acquireMediaThread has stopped");
                    break;
                }
            } 
            //acquire media thread never stopped - notify listeners.
            if (!acquireMediaThread.isStopped()) {
                // If the old thread would not stop, no new capture is started. When its current
                // command is wait, listeners get deviceReady again after 2 s. Otherwise a
                // deviceError is queued on the Swing thread.
                bug.logMessage(this, "Stopping the existing acquireMediaThread failed");
                // Local reference to the driver for the anonymous classes below, where this would
                // mean the Runnable.
                TwainDriver driver = this;
                if (acquireMediaThread.getCurrentCommandName().equals("wait")) {
                    DriverThread thread = new DriverThread(new Runnable() {

                        public void run() {
                            try {
                                Thread.sleep(2000l);
                                fireDeviceDriverListenerDeviceReady(driver, currentHandle);
                            } catch (ApplicationException ex) {
                                ex.printStackTrace();
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                } else {
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            try {
                                fireDeviceDriverListenerDeviceError(driver, currentHandle, "Unable to restart image capture.");
                            } catch (ApplicationException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
                bug.logMessage(this, "Leaving captureMedia");
                return;
            }
        }

        //Acquire media thread was stopped successfully - launch a new one.
        bug.logMessage(this, "Defining the acquireMediaThread");
        // The new thread is stored in the field before it starts, so startAcquire and
        // acquireMedia, which terminate or finish the thread in this field, act on it.
        acquireMediaThread = new DriverThread();
        //Add the commands to the stack.
        acquireMediaThread.registerCommand("start", new Runnable() {

            public void run() {
                // start uses currentHandle as read when the command runs. A selectDevice between
                // captureMedia and this run therefore captures from the newly selected device.
                startAcquire(currentHandle);
            }
        });
        // Announces the coming capture between attaching the source and transferring from it.
        acquireMediaThread.registerCommand("fireWillCapture", new Runnable() {

            public void run() {
                fireWillCapture();
            }
        });
        // The wait command runs acquireMedia and is registered with the arguments 0x00ffffff and
        // 10. acquireMedia itself ends the loop with finishCommandLoop or terminate once the
        // session completes or fails.
        acquireMediaThread.registerCommand("wait",0x00ffffff,10, new Runnable() {

            public void run() {
                try {
                    acquireMedia(currentHandle);
                } catch (ApplicationException e){
                    bug.logMessage(this, "TWAIN ERROR");
                }
            }
        });



        bug.logMessage(this, "Setting the command chain for acquireMediaThread");

        // Order matters: start attaches the source to the handle, fireWillCapture announces the
        // capture, wait transfers images from that source, and then the thread stops.
        acquireMediaThread.executeCommand("start");
        acquireMediaThread.executeCommand("fireWillCapture");
        acquireMediaThread.executeCommand("wait");
        acquireMediaThread.executeThreadStop();

        acquireMediaThread.start();



    }

    /**
     * Stops the running capture thread and reports captureAborted afterwards, adding a deviceError
     * first if the thread would not stop. With no capture thread it does nothing and fires
     * nothing. The handle is neither type-checked nor compared with currentHandle.
     */
    public void captureAbort(DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "captureAbort called for: " + handle.getLocalizedLabel());

        if (acquireMediaThread != null) {
            bug.logMessage(this, "Stopping the existing acquireMediaThread");

            acquireMediaThread.terminate();

            // Same bounded busy wait as in captureMedia: up to 0xffffff isStopped checks with no
            // sleep between them.
            for (int i = 0; i < 0xffffff; i++) {
                if (acquireMediaThread.isStopped()) {
                    bug.logMessage(this, "acquireMediaThread has stopped");
                    break;
                }
            }

            // Even when the thread refuses to stop, the method continues to captureAborted, so
            // listeners then see both events.
            if (!acquireMediaThread.isStopped()) {
                bug.logMessage(this, "acquireMediaThread could not be stopped.");
                fireDeviceDriverListenerDeviceError(this, handle, "An open capture session could not be stopped.");
            } 
            fireDeviceDriverListenerDeviceCaptureAborted(this,handle);
            return;
        }
    }

    /**
     * Only logs; a running capture continues.
     */
    public void captureStop(DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "captureStop called for: " + handle.getLocalizedLabel());
    }

    /**
     * Returns the live media list of the current session, or null while it is empty, never an
     * empty list. The list is shared, so a later captureMedia clears what an earlier caller still
     * holds.
     */
    public List<MediaItem> getMediaItem(DeviceHardwareHandle handle) throws ApplicationException {
       
        TwainHandle twainHandle = getTwainHandle(handle);

        //Check to make sure the correct handle was sent in
        if (currentHandle != twainHandle) {
            throw new ApplicationException("Error 78: Expected Twain device \"" + currentHandle.getLocalizedLabel()
                    + "\" but got \"" + twainHandle.getLocalizedLabel() + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different twain device.");
        }

        if (media.size() > 0) {
            return media;
        } else {
            return null;
        }
    }

    /**
     * Makes the handle current and starts a background query of its capabilities; the call returns
     * before anything is read. The argument is not compared with the previous handle, because this
     * is the method that changes currentHandle. A non-Twain handle fails in getTwainHandle and
     * leaves currentHandle as it was.
     */
    public void selectDevice(DeviceHardwareHandle handle) throws ApplicationException {
   
        bug.logMessage(this, "Entering selectDevice...");
        //The device is represented by a handle.  We need to get all the
        //information about this device if necessary.
        currentHandle = getTwainHandle(handle);
        
        // Captured for the anonymous Runnable, where this would refer to the Runnable rather than
        // the driver.
        final TwainDriver defaultDriver = this ; 
        // Cleared before the thread starts, so panels and about requests issued after this wait
        // for the new device's data.
        setDataReady(false);
         bug.logMessage("twaindriver", "Starting thread to acquire device information...");
        // The thread reads currentHandle when it runs, not the handle argument. Listeners hear
        // newDeviceSelected with the argument only after the query has ended, successful or not.
        DriverThread thread = new DriverThread(new Runnable() {

             public void run() {  
                         getTwainDeviceData(currentHandle);
                         setDataReady(true);
                            bug.logMessage("twaindriver", "Finished thread to acquire device information...");
        
                       try {
                                fireDeviceDriverNewDeviceSelected(defaultDriver, handle);
                             } catch (ApplicationException e) {
                                 bug.logMessage(this, "Exception Thrown during Thread.sleep.");
                             }            
             }
         });
        thread.start();
        bug.logMessage(this, "Leaving selectDevice...");

    }

    /**
     * Drops both panel references and informs listeners. currentHandle and deviceData stay as they
     * are, and the handle is not validated.
     */
    public void deselectDevice(DeviceHardwareHandle handle) throws ApplicationException {
        ourAuxPanel = null;
        ourMainPanel= null;
        fireDeviceDriverDeviceDeselected(this, handle);
    }

    /**
     * Fires deviceNotReady, the same event as sleepDevice. Readiness is reported later through
     * deviceReady from setMode or startAcquire.
     */
    public void wakeupDevice(DeviceHardwareHandle handle) throws ApplicationException {
        TwainHandle twainHandle = getTwainHandle(handle);

        //Check to make sure the correct handle was sent in
        if (currentHandle != twainHandle) {
            throw new ApplicationException("Error 78: Expected Twain device \"" + currentHandle.getLocalizedLabel()
                    + "\" but got \"" + twainHandle.getLocalizedLabel() + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different twain device.");
        }
        
         fireDeviceDriverListenerDeviceNotReady(this, handle);
    }

    /**
     * Fires deviceNotReady for the current handle; no TWAIN call is made.
     */
    public void sleepDevice(DeviceHardwareHandle handle) throws ApplicationException {
        TwainHandle twainHandle = getTwainHandle(handle);

        //Check to make sure the correct handle was sent in
        if (currentHandle != twainHandle) {
            throw new ApplicationException("Error 78: Expected Twain device \"" + currentHandle.getLocalizedLabel()
                    + "\" but got \"" + twainHandle.getLocalizedLabel() + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different twain device.");
        }

        fireDeviceDriverListenerDeviceNotReady(this, handle);
    }

    /**
     * True only when the ready field is set and the source reports state 6. The && skips the TWAIN
     * query when ready is false. Otherwise the query opens and closes the manager and sets
     * dataReady as a side effect.
     */
    public boolean isReady(DeviceHardwareHandle handle) throws ApplicationException {
        TwainHandle twainHandle = getTwainHandle(handle);

        //Check to make sure the correct handle was sent in
        if (currentHandle != twainHandle) {
            throw new ApplicationException("Error 78: Expected Twain device \"" + currentHandle.getLocalizedLabel()
                    + "\" but got \"" + twainHandle.getLocalizedLabel() + "\" instead.\n"
                    + "Besure to use selectDevice to change to a different twain device.");
        }
        return ready && getReadyStatus(getTwainHandle(handle));
    }

    /**
     * Returns a new empty TwainDeviceData on each call, not the queried deviceData. Every boolean
     * flag in it is false and transferCount is -1.
     */
    public DeviceData getDeviceConfig(DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "getDeviceConfig called for: " + handle.getLocalizedLabel());
        return new TwainDeviceData();
    }

    /**
     * Only logs; the passed configuration is not applied to the source or to deviceData.
     */
    public void setDeviceConfig(DeviceHardwareHandle handle, DeviceData deviceConfig) throws ApplicationException {
        bug.logMessage(this, "setDeviceConfig called for: " + handle.getLocalizedLabel());
    }

    /**
     * Like getDeviceConfig, this returns a new empty data object per call; the pre-process,
     * process and post-process setters below only log.
     */
    public DeviceData getPreProcessConfig(DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "getPreProcessConfig called for: " + handle.getLocalizedLabel());
        return new TwainDeviceData();
    }

    public void setPreProcessConfig(DeviceHardwareHandle handle, DeviceData preProcessConfig) throws ApplicationException {
        bug.logMessage(this, "setPreProcessConfig called for: " + handle.getLocalizedLabel());
    }

    public DeviceData getProcessConfig(DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "getProcessConfig called for: " + handle.getLocalizedLabel());
        return new TwainDeviceData();
    }

    public void setProcessConfig(DeviceHardwareHandle handle, DeviceData processConfig) throws ApplicationException {
        bug.logMessage(this, "setProcessConfig called for: " + handle.getLocalizedLabel());
    }

    public DeviceData getPostProcessConfig(DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "getPostProcessConfig called for: " + handle.getLocalizedLabel());
        return new TwainDeviceData();
    }

    public void setPostProcessConfig(DeviceHardwareHandle handle, DeviceData deviceConfig) throws ApplicationException {
        bug.logMessage(this, "setPostProcessConfig called for: " + handle.getLocalizedLabel());
    }

    /**
     * Created lazily on first registration; transient keeps it out of Java serialization. The fire
     * methods treat a null list as no listeners at all.
     */
    transient private ArrayList<DeviceDriverListener> deviceDriverListenerList;

    /**
     * Synchronized on the driver, so two first registrations cannot both create a list. The inner
     * lock on the list pairs with the fire methods, which clone under that lock. Duplicates are
     * kept, so a listener registered twice is notified twice.
     */
    public synchronized void registerDeviceDriverListener(DeviceDriverListener l) {
        if (deviceDriverListenerList == null) {
            deviceDriverListenerList = new ArrayList<DeviceDriverListener>();
        }
        synchronized (deviceDriverListenerList) {
            deviceDriverListenerList.add(l);
        }
    }

    /**
     * Removes one occurrence, so a listener added twice must be removed twice. Removing before any
     * registration is a no-op.
     */
    public synchronized void removeDeviceDriverListener(DeviceDriverListener l) {
        if (deviceDriverListenerList != null) {
            synchronized (deviceDriverListenerList) {
                deviceDriverListenerList.remove(l);
            }
        }
    }

    /**
     * Each fire method follows one pattern: return when no list exists, clone the list under its
     * lock, then call listeners on the clone outside the lock. Listeners may add or remove
     * themselves during dispatch without disturbing the loop. An ApplicationException from one
     * listener stops delivery to the rest and propagates to the caller.
     */
    private void fireDeviceDriverListenerDeviceError(DeviceDriver driver, DeviceHardwareHandle handle, String message) throws ApplicationException {
        bug.logMessage(this, "Firing DeviceError");
        if (deviceDriverListenerList == null) {
            return;
        }
        ArrayList<DeviceDriverListener> list = null;
        synchronized (deviceDriverListenerList) {
            // Shallow clone, unchecked at compile time, taken under the same lock that
            // registration uses.
            list = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
        }
        for (int i = 0; i < list.size(); i++) {
            (list.get(i)).deviceError(driver, handle, message);
        }
    }

    /**
     * Announces that capture is about to begin; called from the capture thread through
     * fireWillCapture.
     */
    private void fireDeviceDriverListenerDeviceCaptureWillStart(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "Firing DeviceCaptureWillStart");
        if (deviceDriverListenerList == null) {
            return;
        }
        ArrayList<DeviceDriverListener> list = null;
        synchronized (deviceDriverListenerList) {
            list = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
        }

        for (int i = 0; i < list.size(); i++) {
            (list.get(i)).deviceCaptureWillStart(driver, handle);
        }

    }

    /**
     * Raised once per image, before that image is converted and processed, on both transfer paths.
     */
    private void fireDeviceDriverListenerDeviceCaptureStarted(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "Firing DeviceCaptureStarted");
        if (deviceDriverListenerList == null) {
            return;
        }
        ArrayList<DeviceDriverListener> list = null;
        synchronized (deviceDriverListenerList) {
            list = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
        }

        for (int i = 0; i < list.size(); i++) {
            (list.get(i)).deviceCaptureStarted(driver, handle);
        }

    }

    /**
     * Raised once, after the last image, when the transfer loop ends normally and the manager has
     * been closed.
     */
    private void fireDeviceDriverListenerDeviceCaptureComplete(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "Firing DeviceCaptureComplete");
        if (deviceDriverListenerList == null) {
            return;
        }
        ArrayList<DeviceDriverListener> list = null;
        synchronized (deviceDriverListenerList) {
            list = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
        }

        for (int i = 0; i < list.size(); i++) {
            (list.get(i)).deviceCaptureComplete(driver, handle);
        }

    }

    /**
     * Raised by captureAbort after the capture thread was asked to stop.
     */
    private void fireDeviceDriverListenerDeviceCaptureAborted(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "Firing DeviceCaptureAborted");
        if (deviceDriverListenerList == null) {
            return;
        }
        ArrayList<DeviceDriverListener> list = null;
        synchronized (deviceDriverListenerList) {
            list = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
        }

        for (int i = 0; i < list.size(); i++) {
            (list.get(i)).deviceCaptureAborted(driver, handle);
        }

    }

    /**
     * Same pattern as the other fire methods, with extra logging of the list and its size, read
     * outside the lock, before dispatch.
     */
    private void fireDeviceDriverListenerDeviceReady(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "Firing DeviceReady");

        bug.logMessage(this, "deviceDriverListenerList = "+deviceDriverListenerList);
        bug.logMessage(this, "Number of registered listeners = "
                + (deviceDriverListenerList == null ? 0 : deviceDriverListenerList.size()));
        
        bug.logMessage(this, "before sync block... (should see inside sync block message next).");
        if (deviceDriverListenerList == null) {
            return;
        }
        ArrayList<DeviceDriverListener> list = null;
        synchronized (deviceDriverListenerList) {
            bug.logMessage(this, "inside sync block...");
            list = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
        }

        for (int i = 0; i < list.size(); i++) {
            bug.logMessage(this, "Firing for listener: "+i);
            (list.get(i)).deviceReady(driver, handle);
        }
        
    }

    /**
     * Sent by wakeupDevice and sleepDevice alike.
     */
    private void fireDeviceDriverListenerDeviceNotReady(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "Firing DeviceNotReady");
        if (deviceDriverListenerList == null) {
            return;
        }
        ArrayList<DeviceDriverListener> list = null;
        synchronized (deviceDriverListenerList) {
            list = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
        }

        for (int i = 0; i < list.size(); i++) {
            (list.get(i)).deviceNotReady(driver, handle);
        }
    }

    /**
     * Sent from the selectDevice thread once the capability query has ended.
     */
    private void fireDeviceDriverNewDeviceSelected(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "Firing NewDeviceSelected");
        if (deviceDriverListenerList == null) {
            return;
        }
        ArrayList<DeviceDriverListener> list = null;
        synchronized (deviceDriverListenerList) {
            list = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
        }

        for (int i = 0; i < list.size(); i++) {
            (list.get(i)).newDeviceSelected(driver, handle);
        }
    }

    /**
     * Sent by deselectDevice after the panel references are cleared.
     */
    private void fireDeviceDriverDeviceDeselected(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "Firing DeviceDeselected");
        if (deviceDriverListenerList == null) {
            return;
        }
        ArrayList<DeviceDriverListener> list = null;
        synchronized (deviceDriverListenerList) {
            list = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
        }

        for (int i = 0; i < list.size(); i++) {
            (list.get(i)).deviceDeselected(driver, handle);
        }
    }

    /**
     * Builds a newline-separated report: the handle label, UI controllability, then one line per
     * capability showing its value, or " capability not supported" when its Supported flag is
     * false. With no deviceData it fires deviceError and returns that same error text. The last
     * line has no trailing newline.
     */
    private String getAboutInfoString() throws ApplicationException {
        StringBuffer error = new StringBuffer();
        if (deviceData == null) {
            fireDeviceDriverListenerDeviceError(this, currentHandle, "There was an error collecting information from the twain device: " + currentHandle.getLocalizedLabel());
            return "There was an error collecting information from the twain device: " + currentHandle.getLocalizedLabel();
        }
        // An unsupported entry gets two spaces after its colon, as in "Author:  capability not
        // supported", because the label ends with a space and the fallback starts with one.
        error.append(currentHandle.getLocalizedLabel());
        error.append("\n");
        error.append("UIControllable: ");
        // Printed without a Supported check; a failed controllability query leaves it false.
        error.append(deviceData.isUIControllable());
        error.append("\n");
        error.append("SerialNumber: ");
        if (deviceData.isSerialNumberSupported()) {
            error.append(deviceData.getSerialNumber());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("Author: ");
        if (deviceData.isAuthorSupported()) {
            error.append(deviceData.getAuthor());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("Caption: ");
        if (deviceData.isCaptionSupported()) {
            error.append(deviceData.getCaption());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("TimeDate: ");
        if (deviceData.isTimeDateSupported()) {
            error.append(deviceData.getTimeDate());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("BitDepth: ");
        // BitDepth is the only capability line here whose Supported flag getTwainDeviceData sets.
        // It shows 16 for the fixed-label source and the queried depth otherwise. The other lines
        // read flags that getTwainDeviceData leaves at false.
        if (deviceData.isBitDepthSupported()) {
            error.append(deviceData.getBitDepth());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("BitDepthReduction: ");
        if (deviceData.isBitDepthReductionSupported()) {
            error.append(deviceData.getBitDepthReduction());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("AutoBright: ");
        if (deviceData.isAutoBrightSupported()) {
            error.append(deviceData.isAutoBright());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("Brightness: ");
        // StringBuffer.append prints doubles in Java's default form, so a stored brightness of
        // zero appears as 0.0.
        if (deviceData.isBrightnessSupported()) {
            error.append(deviceData.getBrightness());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("Contrast: ");
        if (deviceData.isContrastSupported()) {
            error.append(deviceData.getContrast());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("Highlight: ");
        if (deviceData.isHighlightSupported()) {
            error.append(deviceData.getHighlight());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("Orientation: ");
        if (deviceData.isOrientationSupported()) {
            error.append(deviceData.getOrientation());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("Rotation: ");
        if (deviceData.isRotationSupported()) {
            error.append(deviceData.getRotation());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("Shadow: ");
        if (deviceData.isShadowSupported()) {
            error.append(deviceData.getShadow());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("XScaling: ");
        if (deviceData.isXScalingSupported()) {
            error.append(deviceData.getXScaling());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("YScaling: ");
        if (deviceData.isYScalingSupported()) {
            error.append(deviceData.getYScaling());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("Compression: ");
        if (deviceData.isCompressionSupported()) {
            error.append(deviceData.getCompression());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("ConditionCode: ");
        if (deviceData.isConditionCodeSupported()) {
            error.append(deviceData.getConditionCode());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("ExposureTime: ");
        if (deviceData.isExposureTimeSupported()) {
            error.append(deviceData.getExposureTime());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("Filter: ");
        if (deviceData.isFilterSupported()) {
            error.append(deviceData.getFilter());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("FlashUsed: ");
        if (deviceData.isFlashUsedSupported()) {
            error.append(deviceData.getFlashUsed());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("Gamma: ");
        if (deviceData.isGammaSupported()) {
            error.append(deviceData.getGamma());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("Halftones: ");
        if (deviceData.isHalftonesSupported()) {
            error.append(deviceData.getHalftones());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("ImageFilter: ");
        if (deviceData.isImageFilterSupported()) {
            error.append(deviceData.getImageFilter());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("JPEGPixelType: ");
        if (deviceData.isJPEGPixelTypeSupported()) {
            error.append(deviceData.getJPEGPixelType());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("JPEGQuality: ");
        if (deviceData.isJPEGQualitySupported()) {
            error.append(deviceData.getJPEGQuality());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("NoiseFilter: ");
        if (deviceData.isNoiseFilterSupported()) {
            error.append(deviceData.getNoiseFilter());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("PhysicalHeight: ");
        if (deviceData.isPhysicalHeightSupported()) {
            error.append(deviceData.getPhysicalHeight());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("PhysicalWidth: ");
        if (deviceData.isPhysicalWidthSupported()) {
            error.append(deviceData.getPhysicalWidth());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("PixelFlavor: ");
        if (deviceData.isPixelFlavorSupported()) {
            error.append(deviceData.getPixelFlavor());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("PixelType: ");
        if (deviceData.isPixelTypeSupported()) {
            error.append(deviceData.getPixelType());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("PowerSupply: ");
        if (deviceData.isPowerSupplySupported()) {
            error.append(deviceData.getPowerSupply());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("Resolution: ");
        if (deviceData.isResolutionSupported()) {
            error.append(deviceData.getResolution());
        } else {
            error.append(" capability not supported");
        }
        error.append("\n");
        error.append("ResultCode: ");
        if (deviceData.isResultCodeSupported()) {
            error.append(deviceData.getResultCode());
        } else {
            error.append(" capability not supported");
        }
        // The buffer's contents become the report; the caller receives a plain String.
        return error.toString();
    }

    /**
     * Attaches the handle's source to it and sets its visibility, leaving TwainManager open for
     * acquireMedia. Listeners get deviceReady before the source is even looked up. On a missing
     * source or an exception, the capture thread is terminated and the manager closed. Only the
     * missing-source case fires deviceError.
     */
    private synchronized void startAcquire(TwainHandle twainHandle) {
        bug.logMessage(this, "Starting startAcquire");

        try {
            // Clearing first means a failure below leaves the handle with no source rather than
            // one from an earlier session.
            twainHandle.setSource(null);
            fireDeviceDriverListenerDeviceReady(this, twainHandle);

            // Lists afresh instead of calling openTwainSource, so the manager stays open on
            // success; acquireMedia closes it when the session ends.
            TwainSource[] sources = TwainManager.listSources();
            if (sources == null) {
                acquireMediaThread.terminate();
                TwainManager.close();
                fireDeviceDriverListenerDeviceError(this, twainHandle, "Twain source error.");
                return;
            }

            TwainSource twainSource = null;
            // Same label match as openTwainSource: the first source whose toString equals the
            // label.
            for (int i = 0; i < sources.length; i++) {
                if (twainHandle.getLocalizedLabel().equals(sources[i].toString())) {
                    twainSource = sources[i];
                    break;
                }
            }
            if (twainSource == null) {
                acquireMediaThread.terminate();
                TwainManager.close();
                fireDeviceDriverListenerDeviceError(this, twainHandle, "Twain source error.");
                return;
            }
            // Visibility and indicators are always opposite: visible is useDeviceGui ||
            // !controllable, and indicators is its negation. With useDeviceGui false and a
            // controllable source, the source stays hidden and shows indicators; any other
            // combination shows its interface.
            twainSource.setVisible(useDeviceGui || (!deviceData.isUIControllable()));
            twainSource.setIndicators(!useDeviceGui && (deviceData.isUIControllable()));
            // acquireMedia reads the source back from the handle, so this must happen before the
            // wait command runs.
            twainHandle.setSource(twainSource);
        } catch (final TwainException e) {
            // A TWAIN failure here terminates the capture thread and closes the manager without
            // any listener event, so listeners see only the earlier deviceReady.
            try {
                acquireMediaThread.terminate();
                TwainManager.close();
                bug.logMessage(this, "There was a problem selecting the Twain source." + e.getLocalizedMessage());
            } catch (final TwainException ex) {
                bug.logMessage(this, "There was a problem selecting the Twain source." + e.getLocalizedMessage());
            }
        } catch (ApplicationException e) {
            // An ApplicationException, for example from listener dispatch, tears the session down
            // the same way, also without an event.
            try {
                acquireMediaThread.terminate();
                TwainManager.close();
                bug.logMessage(this, "Exception Thrown during TWAIN terminate.");
            } catch (TwainException ex) {
                bug.logMessage(this, "There was a problem selecting the Twain source." + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Synchronized step that the capture thread runs between start and wait. A listener failure
     * goes to java.util.logging at SEVERE instead of ending the thread.
     */
    private synchronized void fireWillCapture() {
        bug.logMessage(this, "willCapture");
        try {
            fireDeviceDriverListenerDeviceCaptureWillStart(this, currentHandle);
        } catch (ApplicationException ex) {
            Logger.getLogger(TwainDriver.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Transfers each image of the session from the source startAcquire attached. Each is converted
     * to a BufferedImage and handed to processImage, looping while the source reports more images.
     * A normal end finishes the command loop, closes the manager and fires captureComplete. Errors
     * terminate the thread, close the manager and fire deviceError. Synchronized, it holds the
     * driver monitor through transfers and any message boxes.
     */
    private synchronized void acquireMedia(TwainHandle twainHandle) throws ApplicationException {
        bug.logMessage(this, "Starting acquireMedia");
        try {
            // One hard-coded source label transfers through the file LastTWAINscan.tif, decoded
            // with JAI. Every other source goes through one MorenaImage per image.
            if (twainHandle.getLocalizedLabel().equals("Yoshida")) {
                // Yoshida images are transferred through a TIFF file
                do {
                    bug.logMessage(this, "Get first Yoshida Image.");
                    // The file name is relative, so it is resolved against the process's working
                    // directory, and each image of a session reuses the same name.
                    twainHandle.getSource().acquireImage(true, "LastTWAINscan.tif", 0);

                    //Code to create buffered image
                    bug.logMessage(this, "Fire Capture Started.");
                    fireDeviceDriverListenerDeviceCaptureStarted(this, twainHandle);
                    bug.logMessage(this, "Build seekable stream");
                    FileSeekableStream fileSeekableStream = null;
                    try {
                        fileSeekableStream = new FileSeekableStream("LastTWAINscan.tif");
                    } catch (IOException ex) {
                        bug.logMessage(this, "Error building seekable stream");
                        acquireMediaThread.terminate();
                        TwainManager.close();
                        fireDeviceDriverListenerDeviceError(this, twainHandle, "Capture Aborted.");
                    }
                    BufferedImage sourceImage = null;
                    try {
                        bug.logMessage(this, "Create source image");
                        // JAI's stream operator decodes the file. The raw decode goes to the image
                        // recovery service before any band conversion, then the stream is closed.
                        // Any failure here closes the stream if open, ends the session with
                        // deviceError and returns.
                        sourceImage = JAI.create("stream", fileSeekableStream).createInstance().getAsBufferedImage();
                        imageRecoveryService.saveImageNow(sourceImage);
                        fileSeekableStream.close();
                    } catch (Exception ex) {
                        bug.logMessage(this, "Error creating source image");
                        try {
                            if (fileSeekableStream != null) fileSeekableStream.close();
                        } catch (IOException ioe) {
                            bug.logMessage(this, ioe.toString());
                        }
                        acquireMediaThread.terminate();
                        TwainManager.close();
                        fireDeviceDriverListenerDeviceError(this, twainHandle, "Capture Aborted.");
                        return;
                    }

                    // The target type depends on the raster band count. One or two bands give a
                    // gray image, 8-bit for byte data and 16-bit for any other data type. Three or
                    // four bands give a 3-byte BGR image. For example, a 16-bit two-band scan
                    // becomes TYPE_USHORT_GRAY.
                    int rasterBands = sourceImage.getData().getNumBands();
                    int colorBands = sourceImage.getColorModel().getColorSpace().getNumComponents();
                    bug.logMessage(this, "Raster bands=" + rasterBands + ", ColorSpace components = " + colorBands);

                    BufferedImage image = null;
                    int dataType = sourceImage.getData().getDataBuffer().getDataType();
                    int width = sourceImage.getWidth();
                    int height = sourceImage.getHeight();
                    if (rasterBands == 1 || rasterBands == 2) {
                        if (dataType == DataBuffer.TYPE_BYTE) {
                            image = new BufferedImage(width, height,
                                    BufferedImage.TYPE_BYTE_GRAY);
                        } else {
                            image = new BufferedImage(width, height,
                                    BufferedImage.TYPE_USHORT_GRAY);
                        }
                    } else if (rasterBands == 3 || rasterBands == 4) {
                        image = new BufferedImage(width, height,
                                BufferedImage.TYPE_3BYTE_BGR);
                    } else {
                        bug.logMessage(this, "Unrecognized number of bands.");
                        acquireMediaThread.terminate();
                        TwainManager.close();
                        fireDeviceDriverListenerDeviceError(this, twainHandle, "Capture Aborted.");
                    }

                    // Samples are copied band by band up to the smaller band count, so extra
                    // source bands are dropped. A four-band source copies bands 0 to 2, and a
                    // two-band gray source copies band 0.
                    WritableRaster raster = image.getRaster();
                    Raster source = sourceImage.getData();
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            for (int k = 0; k < raster.getNumBands() && k < source.getNumBands(); k++) {
                                raster.setSample(x, y, k, source.getSample(x, y, k));
                            }
                        }
                    }
                    //code to process image
                    bug.logMessage(this, "process the image, then look for more.");
                    // processImage appends the result to media; the loop then asks the source
                    // whether another image follows.
                    processImage(image, twainHandle);      
                    bug.logMessage(this, "More Yoshida Images? "
                    +twainHandle.getSource().hasMoreImages());
                
                } while (twainHandle.getSource().hasMoreImages());
                
                // Normal end: the command loop is finished rather than terminated, the manager
                // closed, and then captureComplete fired.
                acquireMediaThread.finishCommandLoop();
                TwainManager.close();
                fireDeviceDriverListenerDeviceCaptureComplete(this, twainHandle);
        
            
            } else  {
                  do {
                // Each MorenaImage pulls one image from the source, and its status picks the
                // branch. Status 3 converts and processes the image, 4 aborts the session and 1
                // fails it, both returning. 16, 8 and 2 show a modal message and move on without
                // an image. Any other value fails the session.
                MorenaImage morenaImage = new MorenaImage(twainHandle.getSource());
                int status = morenaImage.getStatus();
                if (status == 3) {
                    fireDeviceDriverListenerDeviceCaptureStarted(this, twainHandle);
                    //Code to create buffered image
                    Image image = Toolkit.getDefaultToolkit().createImage(morenaImage);
                    // Toolkit turns the Morena producer into an AWT Image, which is then painted
                    // onto a 3-byte BGR image of the same size, so processImage always receives a
                    // BufferedImage.
                    BufferedImage bufferedImage = new BufferedImage(
                            image.getWidth(null), image.getHeight(null),
                            BufferedImage.TYPE_3BYTE_BGR);
                    bufferedImage.getGraphics().drawImage(image, 0, 0, null);
                    processImage(bufferedImage, twainHandle);
                } else if (status == 4) {
                    acquireMediaThread.terminate();
                    TwainManager.close();
                    fireDeviceDriverListenerDeviceError(this, twainHandle, "Capture Aborted.");
                    bug.logMessage(this, "Twain error message received: IMAGE ABORTED");
                    return;
                } else if (status == 1) {
                    acquireMediaThread.terminate();
                    TwainManager.close();
                    fireDeviceDriverListenerDeviceError(this, twainHandle, "Capture failed.");
                    bug.logMessage(this, "Twain error message received: IMAGE ERROR");
                    return;
                } else if (status == 4) {
                    JOptionPane.showMessageDialog(null, "Status returned was Complete Scan Lines");
                } else if (status == 1) {
                    JOptionPane.showMessageDialog(null, "Status returned was random pixel order");
                } else if (status == 16) {
                    JOptionPane.showMessageDialog(null, "Status returned was single frame");
                } else if (status == 2) {
                    JOptionPane.showMessageDialog(null, "Status returned was single frame done");
                } else if (status == 8) {
                    JOptionPane.showMessageDialog(null, "Status returned was single pass");
                } else if (status == 2) {
                    JOptionPane.showMessageDialog(null, "Status returned was top down left right");
                } else {
                    acquireMediaThread.terminate();
                    TwainManager.close();
                    fireDeviceDriverListenerDeviceError(this, twainHandle, "Capture failed.");
                    bug.logMessage(this, "Twain error message received: NO STATUS RETURNED");
                    return;
                }
                
                bug.logMessage(this, "More Twain Images? "
                    +twainHandle.getSource().hasMoreImages());                
                } while (twainHandle.getSource().hasMoreImages());
                
                acquireMediaThread.finishCommandLoop();
                TwainManager.close();
                fireDeviceDriverListenerDeviceCaptureComplete(this, twainHandle);
            }
        }  catch (TwainException e) {
            // The three failure paths all try to terminate the thread, close the manager and fire
            // deviceError with "Capture failed."; if closing the manager throws, the inner catch
            // logs and no deviceError is sent.
            try {
                acquireMediaThread.terminate();
                TwainManager.close();
                fireDeviceDriverListenerDeviceError(this, twainHandle, "Capture failed.");
                bug.logMessage(this, "There was a problem selecting the Twain source." + e.getLocalizedMessage());
            } catch (TwainException ex) {
                bug.logMessage(this, "There was a problem selecting the Twain source." + e.getLocalizedMessage());
            }
        } catch (ApplicationException e) {
            try {
                acquireMediaThread.terminate();
                TwainManager.close();
                fireDeviceDriverListenerDeviceError(this, twainHandle, "Capture failed.");
                bug.logMessage(this, "Exception Thrown during TWAIN terminate.");
            } catch (TwainException ex) {
                bug.logMessage(this, "There was a problem selecting the Twain source." + e.getLocalizedMessage());
            }
        } catch (NullPointerException e) {
            // This path also guards against a capture thread that was never created, as when the
            // Alt+C hotkey calls acquireMedia before any captureMedia.
            try {
                bug.logMessage(this, "Exception Thrown during TWAIN terminate.");
                if (acquireMediaThread != null) acquireMediaThread.terminate();
                TwainManager.close();
                fireDeviceDriverListenerDeviceError(this, twainHandle, "Capture failed.");
            } catch (TwainException ex) {
                bug.logMessage(this, "There was a problem selecting the Twain source." + e.getLocalizedMessage());
            }
        } 

    }

    /**
     * Wraps one image with operator stacks from the treatment service and adds treatments listed
     * in an optional twain.txt profile to its pre-treatment stack. It then renders the image,
     * fills the metadata and appends the result to media. The profile is read again for every
     * image. Profile errors are logged and do not stop the image.
     */
    private void processImage(BufferedImage bufferedImage, TwainHandle twainHandle) throws ApplicationException, TwainException {
        bug.logMessage(this, "TWAIN Processing Image entered.");
        //Build image wrapper
        ImageWrapper imageWrapper = new ImageWrapper();
        imageWrapper.setSourceImage(bufferedImage);

        String line = null;
        // Each stack comes from its own service call; the profile below adds only to the
        // pre-treatment stack.
        imageWrapper.setDeviceTreatmentStack(treatmentService.getTreatmentStack());
        imageWrapper.setPreTreatmentStack(treatmentService.getTreatmentStack());
        imageWrapper.setTreatmentStack(treatmentService.getTreatmentStack());
        imageWrapper.setAnnotationStack(treatmentService.getAnnotationStack());
        imageWrapper.setMetaDataStack(treatmentService.getMetaDataStack());
        // The profile path is relative, so it is looked up in the working directory. Without the
        // file, the stacks stay as the service built them.
        File Profile = new File("twain.txt");
        //Check to see if a twain profile (twain.txt) exists, if so add treatments listed inside the profile.
                    OperatorStack os1 = null;
            os1 = imageWrapper.getPreTreatmentStack();
                    String[] split = null;
        try {
            BufferedReader br1 = null;
            if (Profile.exists()) {
                br1 = new BufferedReader(new FileReader(Profile));
                try {
                // Profile format: one treatment per line, name first, comma-separated arguments
                // after it. The line variable is replaced by its first field before any test, so
                // "gamma,2.2" looks up "gamma" and passes 2.2.
                while ((line = br1.readLine()) != null) {
                        bug.logMessage(this, "TWAIN Adding TWAIN treatments.");
                    split = line.split(",");
                    if (line.contains(",")){
                        split = line.split(",");
                        line = split[0];
                    }
                    // Only a // inside the name field skips a line. In "gamma,1.5 // note" the
                    // name is plain gamma, and the argument "1.5 // note" fails parseDouble and is
                    // logged as invalid arguments.
                    if (!(line.contains("//"))){

                        try {
      
                            // Names match ignoring case but not surrounding spaces, so " Gamma,2"
                            // matches nothing. A name that matches no branch adds nothing and logs
                            // nothing. Treatments are appended in file order.
                            if (line.equalsIgnoreCase("window.level.gamma")) {
                                os1.addOperator(treatmentService.getTreatment(line));
                            } else if (line.equalsIgnoreCase("contrast")) {
                                ContrastTreatment CO= (ContrastTreatment) treatmentService.getTreatment(line);
                                // Contrast and gamma each take one numeric argument. A missing
                                // argument throws ArrayIndexOutOfBoundsException, which the
                                // per-line catch logs.
                                CO.initData(Double.parseDouble(split[1]));
                                os1.addOperator(CO);
                            } else if (line.equalsIgnoreCase("gamma")) {
                                GammaTreatment GO = (GammaTreatment) treatmentService.getTreatment(line);
                                GO.initData(Double.parseDouble(split[1]));
                                os1.addOperator(GO);

                            } else if (line.equalsIgnoreCase("linear.stretch")) {
                                os1.addOperator(treatmentService.getTreatment(line));
                            } else if (line.equalsIgnoreCase("equalization")) {
                                os1.addOperator(treatmentService.getTreatment(line));
                            } else if (line.equalsIgnoreCase("despeckle")) {
                                DespeckleTreatment DO = (DespeckleTreatment) treatmentService.getTreatment(line);
                                // Despeckle takes a text argument and an integer; for example
                                // "despeckle,x,3" calls initData("x", 3).
                                DO.initData(split[1], Integer.parseInt(split[2]));
                                os1.addOperator(DO);

                            } else if (line.equalsIgnoreCase("soften")) {
                                SoftenTreatment SO = (SoftenTreatment) treatmentService.getTreatment(line);
                                // Soften takes text, a decimal and an integer: "soften,x,0.5,2"
                                // gives initData("x", 0.5, 2).
                                SO.initData(split[1], Double.parseDouble(split[2]), Integer.parseInt(split[3]));
                                os1.addOperator(SO);

                            } else if (line.equalsIgnoreCase("sharpen")) {
                                SharpenTreatment SO = (SharpenTreatment) treatmentService.getTreatment(line);
                                SO.initData(Double.parseDouble(split[1]));
                                os1.addOperator(SO);

                            } else if (line.equalsIgnoreCase("auto.crop")) {
                                os1.addOperator(treatmentService.getTreatment(line));

                            } else if (line.equalsIgnoreCase("edge.enhancement")) {
                                EdgeEnhancementTreatment EO = (EdgeEnhancementTreatment) treatmentService.getTreatment(line);
                                // Edge enhancement passes both arguments as text without parsing,
                                // so only a missing argument can fail here.
                                EO.initData(split[1], split[2]);
                                os1.addOperator(EO);

                            } else if (line.equalsIgnoreCase("brightness.contrast.gamma")) {
                                os1.addOperator(treatmentService.getTreatment(line));
                            } else if (line.equalsIgnoreCase("local.linear.stretch")) {
                                os1.addOperator(treatmentService.getTreatment(line));
                            } else if (line.equalsIgnoreCase("unsharpen")) {
                                UnSharpenTreatment UO = (UnSharpenTreatment) treatmentService.getTreatment(line);
                                // Unsharpen takes a decimal and then an integer. "unsharpen,1.5,3"
                                // passes 1.5 and 3, while "unsharpen,1.5,3.0" fails
                                // Integer.parseInt and is logged.
                                UO.initData(Double.parseDouble(split[1]), Integer.parseInt(split[2]));
                                os1.addOperator(UO);

                            } else if (line.equalsIgnoreCase("invert")) {
                                os1.addOperator(treatmentService.getTreatment(line));

                            } else if (line.equalsIgnoreCase("flip")) {
                                FlipTreatment flipTreatment = (FlipTreatment) treatmentService.getTreatment(line);
                                // Flip passes its single argument through as text.
                                flipTreatment.initData(split[1]);
                                os1.addOperator(flipTreatment);

                            }
                        } catch (ApplicationException APe) {
                            // An ApplicationException from the treatment lookup or setup, or a
                            // missing or bad argument, is caught per line. It is logged with the
                            // line's name and the next line is read.
                            bug.logMessage(this, "Invalid Treatment name:" + line);
                        } catch (NumberFormatException nfe) {
                            bug.logMessage(this, "Invalid Treatment arguments:" + line);
                        } catch (ArrayIndexOutOfBoundsException aie) {
                            bug.logMessage(this, "Invalid Treatment arguments:" + line);
                        }
                    }

                }
                } finally {
                    // The reader is closed in finally, also when a line throws something the
                    // per-line catches do not handle.
                    br1.close();
                }
            }
        } catch (FileNotFoundException ex) {
            // A profile removed between the exists check and opening ends up here and is only
            // logged.
            bug.logMessage(this, ex.toString());
        } catch (IOException ex) {
            bug.logMessage(this, ex.toString());
        }

        //Final Render
        imageWrapper.getFinalImage();

        // Metadata starts from the exposure service's keys. image.type and hardware.type are then
        // set the same way for every image.
        exposureService.setMetaDataKeys(imageWrapper);
        // set the dicom image type meta data tag.
        imageWrapper.setMetaDataValue("image.type", "ORIGINAL, SECONDARY");
            // set the dicom hardware type meta data tag.
        imageWrapper.setMetaDataValue("hardware.type", "TWAIN");
       
        // The hard-coded source label gets fixed modality, manufacturer, model and serial values
        // plus a blank comment and description. Every other source gets blank modality and
        // hardware fields.
        if (twainHandle.getLocalizedLabel().equals("Yoshida")){
            //Fix up the metadata for the Yoshida system
            imageWrapper.setMetaDataValue("image.modality", "DX");
            imageWrapper.setMetaDataValue("hardware.manufacturer", "ImageWorks"); 
            imageWrapper.setMetaDataValue("hardware.manufacturer.model.name", "Panora18S"); 
            imageWrapper.setMetaDataValue("hardware.device.sn", "000"); 
            imageWrapper.setMetaDataValue("image.comment.label", ""); 
            imageWrapper.setMetaDataValue("study.description", ""); 
            
            
        }
        else{
            imageWrapper.setMetaDataValue("image.modality", "");
            imageWrapper.setMetaDataValue("hardware.manufacturer", ""); 
            imageWrapper.setMetaDataValue("hardware.manufacturer.model.name", ""); 
            imageWrapper.setMetaDataValue("hardware.device.sn", ""); 
        }
        // The image joins media only after rendering and metadata succeed, so an exception above
        // leaves media unchanged.
        media.add(imageWrapper);
        bug.logMessage(this, "TWAIN Processing Image Done.");
    }

    /**
     * Fills the main panel with a short capability set: author, caption, brightness, contrast and
     * gamma, in that order. Each setup adds its control only when deviceData reports the
     * capability. Runs on the Swing thread.
     */
    private void getMainPanelControls(JPanel ourPanel) throws ApplicationException {
        //One GuiParameter Group set for the main capabilities of the currently selected device
        GuiParameterSet ourSupportedCapabilities = (GuiParameterSet) parameterService.GUIParameterFactory(
                "GuiParameterSet",
                myBundle.getString("main.control.set.label") + currentHandle.getLocalizedLabel(),
                myBundle.getString("main.control.set.tooltip"),
                0, true);
        setupAuthorGUI(ourSupportedCapabilities);
        setupCaptionGUI(ourSupportedCapabilities);
        setupBrightnessGUI(ourSupportedCapabilities);
        setupContrastGUI(ourSupportedCapabilities);
        setupGammaGUI(ourSupportedCapabilities);



        //set some type of string to indicate there are no capabilities for the twain device.
        if (ourSupportedCapabilities.size() == 0) {
            // When no setup added a control, a single "none" label keeps the set from showing up
            // blank.
            GuiParameterLabel parameter = (GuiParameterLabel) parameterService.GUIParameterFactory(
                    "GuiParameterLabel",
                    myBundle.getString("control.none.label"),
                    myBundle.getString("control.none.tooltip"),
                    0, false);
            parameter.setText(myBundle.getString("control.none.label"));
            ourSupportedCapabilities.add(parameter);
        }
        // revalidate and repaint are needed because the set is added after the panel may already
        // be on screen.
        ourPanel.add(ourSupportedCapabilities.getJPanel());
        ourPanel.revalidate();
        ourPanel.repaint();
        
    }
        

    /**
     * Same as the main panel but with thirteen capability setups, brightness first and JPEG
     * quality last. The same none label covers an empty set.
     */
    private void getAuxPanelControls(JPanel ourPanel) throws ApplicationException {
        //One GuiParameter Group set for all capabilities for the currently selected device
        GuiParameterSet ourSupportedCapabilities = (GuiParameterSet) parameterService.GUIParameterFactory(
                "GuiParameterSet",
                myBundle.getString("main.control.set.label") + currentHandle.getLocalizedLabel(),
                myBundle.getString("main.control.set.tooltip"),
                0, true);

        setupBrightnessGUI(ourSupportedCapabilities);
        setupContrastGUI(ourSupportedCapabilities);
        setupGammaGUI(ourSupportedCapabilities);
        setupAuthorGUI(ourSupportedCapabilities);
        setupAutoBrightGUI(ourSupportedCapabilities);
        setupBitDepthGUI(ourSupportedCapabilities);
        setupCaptionGUI(ourSupportedCapabilities);
        setupExposureTimeGUI(ourSupportedCapabilities);
        setupFilterGUI(ourSupportedCapabilities);
        setupHighlightGUI(ourSupportedCapabilities);
        setupImageFilterGUI(ourSupportedCapabilities);
        setupJPEGPixelTypeGUI(ourSupportedCapabilities);
        setupJPEGQualityGUI(ourSupportedCapabilities);

        //set some type of string to indicate there are no capabilities for the twain device.
        if (ourSupportedCapabilities.size() == 0) {
            GuiParameterLabel parameter = (GuiParameterLabel) parameterService.GUIParameterFactory(
                    "GuiParameterLabel",
                    myBundle.getString("control.none.label"),
                    myBundle.getString("control.none.tooltip"),
                    0, false);
            parameter.setText(myBundle.getString("control.none.label"));
            ourSupportedCapabilities.add(parameter);
        }

        ourPanel.add(ourSupportedCapabilities.getJPanel());
        ourPanel.revalidate();
        ourPanel.repaint();
                
    }

    /**
     * Adds a brightness slider only when data exists, brightness is supported and a supported
     * range is known. The slider spans the first to the last entry of that range, so the range
     * must be sorted ascending. For example, {-1000, 0, 1000} gives -1000 to 1000 in 40 steps with
     * 5 ticks and 5 labels.
     */
    private void setupBrightnessGUI(GuiParameterSet ourSupportedCapabilities) throws ApplicationException {
        if ((deviceData == null) || (!deviceData.isBrightnessSupported()) || (deviceData.getSupportedBrightness() == null)) {
            return;
        }
        GuiParameterSlider parameter = (GuiParameterSlider) parameterService.GUIParameterFactory(
                "GuiParameterSlider",
                myBundle.getString("control.brightness.label"),
                myBundle.getString("control.brightness.tooltip"),
                0, false);
        parameter.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
        parameter.setMinValue(deviceData.getSupportedBrightness()[0]);
        parameter.setMaxValue(deviceData.getSupportedBrightness()[deviceData.getSupportedBrightness().length - 1]);
        parameter.setIncrementCount(40);
        parameter.setTickCount(5);
        parameter.setLabelCount(5);
        parameter.setInitialValue(deviceData.getBrightness());
        parameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            // startValue holds the value committed before the current drag. The first event of a
            // new drag copies value into startValue, and the release creates one Command whose old
            // value is startValue. Example: commit 0 to 50, then drag to 80; that Command records
            // 50, so undo returns to 50, not to an intermediate position.
            boolean startDataChange = false;
            double startValue = deviceData.getBrightness(), value = deviceData.getBrightness();

            public void dataChanged(GuiParameterData data, boolean adjusting) throws ApplicationException {
                if (startDataChange) {
                    startValue = value;
                }
                // Only the release, with adjusting false, creates a Command; drag events only
                // update the tracking fields.
                if (!adjusting) {
                    startDataChange = true;
                    value = parameter.getValue().doubleValue();
                    myInvoker.invoke(new Command() {

                        double old;

                        public void execute() throws ApplicationException {
                            // The device write runs on a new DriverThread, so the Command returns
                            // without waiting for TWAIN. The thread reads deviceData when it runs,
                            // so it writes whatever value is stored by then.
                            old = startValue;
                            deviceData.setBrightness(parameter.getValue().doubleValue());
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setBrightness(deviceData.getBrightness());
                                }
                            });
                            thread.start();
                        }

                        public boolean canUndo() {
                            return true;
                        }

                        // Undo swaps old with the stored brightness, moves the slider and writes
                        // the device again. Redo repeats the swap, which restores the value undo
                        // replaced.
                        public void undo() throws ApplicationException {
                            double temp = old;
                            old = deviceData.getBrightness();
                            parameter.setValue(temp, false, false);
                            deviceData.setBrightness(temp);
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setBrightness(deviceData.getBrightness());
                                }
                            });
                            thread.start();
                        }

                        public boolean canRedo() {
                            return true;
                        }

                        public void redo() throws ApplicationException {
                            undo();
                        }

                        public String getName() {
                            return myBundle.getString("command.brightness.name");
                        }
                    });
                } else if (startDataChange) {
                    startDataChange = false;
                    value = parameter.getValue().doubleValue();
                }
            }
        });
        ourSupportedCapabilities.add(parameter);
    }

    /**
     * Writes brightness straight to the source: finds it by label, hides its interface, sets the
     * value and closes the manager in finally. A missing source is a silent no-op. A failed write
     * is only logged, and deviceData keeps the new value either way.
     */
    private synchronized void setBrightness(double value) {
        try {
            TwainSource twainSource = openTwainSource(currentHandle);
            if (twainSource == null) {
                return;
            }
            twainSource.setVisible(false);
            twainSource.setBrightness(value);
        } catch (TwainException ex) {
            bug.logMessage(this, "There was a problem selecting the Twain source." + ex.getLocalizedMessage());
        } finally {
            try {
                TwainManager.close();
            } catch (TwainException ex) {
                bug.logMessage(this, "There was a problem cloing the TwainManager." + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Contrast slider, built like the brightness slider from the first and last supported contrast
     * values, with the same step, tick and label counts.
     */
    private void setupContrastGUI(GuiParameterSet ourSupportedCapabilities) throws ApplicationException {
        if ((deviceData == null) || (!deviceData.isContrastSupported()) || (deviceData.getSupportedContrast() == null)) {
            return;
        }
        GuiParameterSlider parameter = (GuiParameterSlider) parameterService.GUIParameterFactory(
                "GuiParameterSlider",
                myBundle.getString("control.contrast.label"),
                myBundle.getString("control.contrast.tooltip"),
                0, false);
        parameter.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
        parameter.setMinValue(deviceData.getSupportedContrast()[0]);
        parameter.setMaxValue(deviceData.getSupportedContrast()[deviceData.getSupportedContrast().length - 1]);
        parameter.setIncrementCount(40);
        parameter.setTickCount(5);
        parameter.setLabelCount(5);
        parameter.setInitialValue(deviceData.getContrast());
        parameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            // Same gesture tracking as brightness: one Command per completed drag, holding the
            // value committed before the drag began.
            boolean startDataChange = false;
            double startValue = deviceData.getContrast(), value = deviceData.getContrast();

            public void dataChanged(GuiParameterData data, boolean adjusting) throws ApplicationException {
                if (startDataChange) {
                    startValue = value;
                }
                if (!adjusting) {
                    startDataChange = true;
                    value = parameter.getValue().doubleValue();
                    myInvoker.invoke(new Command() {

                        double old;

                        // Stores the slider value in deviceData, then writes it to the device from
                        // a new thread.
                        public void execute() throws ApplicationException {
                            old = startValue;
                            deviceData.setContrast(parameter.getValue().doubleValue());
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setContrast(deviceData.getContrast());
                                }
                            });
                            thread.start();
                        }

                        public boolean canUndo() {
                            return true;
                        }

                        // Undo swaps old with the stored contrast, updates the slider and
                        // deviceData, and rewrites the device; redo repeats the swap.
                        public void undo() throws ApplicationException {
                            double temp = old;
                            old = deviceData.getContrast();
                            parameter.setValue(temp, false, false);
                            deviceData.setContrast(temp);
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setContrast(deviceData.getContrast());
                                }
                            });
                            thread.start();
                        }

                        public boolean canRedo() {
                            return true;
                        }

                        public void redo() throws ApplicationException {
                            undo();
                        }

                        public String getName() {
                            return myBundle.getString("command.brightness.name");
                        }
                    });
                } else if (startDataChange) {
                    startDataChange = false;
                    value = parameter.getValue().doubleValue();
                }
            }
        });
        ourSupportedCapabilities.add(parameter);
    }

    /**
     * Same find, hide, write and close sequence as setBrightness, for contrast. Synchronized, so
     * it queues behind a running capture.
     */
    private synchronized void setContrast(double value) {
        try {
            TwainSource twainSource = openTwainSource(currentHandle);
            if (twainSource == null) {
                return;
            }
            twainSource.setVisible(false);
            twainSource.setContrast(value);
        } catch (TwainException ex) {
            bug.logMessage(this, "There was a problem selecting the Twain source." + ex.getLocalizedMessage());
        } finally {
            try {
                TwainManager.close();
            } catch (TwainException ex) {
                bug.logMessage(this, "There was a problem closing the TwainManager." + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Gamma slider with a fixed logarithmic range of 0.1 to 10 in 100 steps, not taken from the
     * device. It needs only gammaSupported, so no supported array is consulted.
     */
    private void setupGammaGUI(GuiParameterSet ourSupportedCapabilities) throws ApplicationException {
        if ((deviceData == null) || (!deviceData.isGammaSupported())) {
            return;
        }
        GuiParameterSlider parameter = (GuiParameterSlider) parameterService.GUIParameterFactory(
                "GuiParameterSlider",
                myBundle.getString("control.gamma.label"),
                myBundle.getString("control.gamma.tooltip"),
                0, false);
        parameter.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
        parameter.setScaleType(GuiParameterSlider.SCALE_LOGARITHMIC);
        parameter.setMinValue(0.1);
        parameter.setMaxValue(10);
        parameter.setIncrementCount(100);
        parameter.setTickCount(5);
        parameter.setLabelCount(5);
        parameter.setInitialValue(deviceData.getGamma());
        parameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            // Tracks drag start and committed value exactly as the brightness slider does.
            boolean startDataChange = false;
            double startValue = deviceData.getGamma(), value = deviceData.getGamma();

            public void dataChanged(GuiParameterData data, boolean adjusting) throws ApplicationException {
                if (startDataChange) {
                    startValue = value;
                }
                if (!adjusting) {
                    startDataChange = true;
                    value = parameter.getValue().doubleValue();
                    myInvoker.invoke(new Command() {

                        double old;

                        // The old value comes from startValue, the value committed before this
                        // drag, not from deviceData.
                        public void execute() throws ApplicationException {
                            old = startValue;
                            deviceData.setGamma(parameter.getValue().doubleValue());
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setGamma(deviceData.getGamma());
                                }
                            });
                            thread.start();
                        }

                        public boolean canUndo() {
                            return true;
                        }

                        public void undo() throws ApplicationException {
                            double temp = old;
                            old = deviceData.getGamma();
                            parameter.setValue(temp, false, false);
                            deviceData.setGamma(temp);
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setGamma(deviceData.getGamma());
                                }
                            });
                            thread.start();
                        }

                        public boolean canRedo() {
                            return true;
                        }

                        public void redo() throws ApplicationException {
                            undo();
                        }

                        public String getName() {
                            return myBundle.getString("command.brightness.name");
                        }
                    });
                } else if (startDataChange) {
                    startDataChange = false;
                    value = parameter.getValue().doubleValue();
                }
            }
        });
        ourSupportedCapabilities.add(parameter);
    }

    /**
     * Writes gamma to the source found by label, then closes the manager. Errors are only logged.
     */
    private synchronized void setGamma(double value) {
        try {
            TwainSource twainSource = openTwainSource(currentHandle);
            if (twainSource == null) {
                return;
            }
            twainSource.setVisible(false);
            twainSource.setGamma(value);
        } catch (TwainException ex) {
            bug.logMessage(this, "There was a problem selecting the Twain source." + ex.getLocalizedMessage());
        } finally {
            try {
                TwainManager.close();
            } catch (TwainException ex) {
                bug.logMessage(this, "There was a problem closing the TwainManager." + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Text field for the author. Each committed edit, with adjusting false, becomes one Command.
     * execute reads the old value from deviceData, while undo reads the current value from the
     * field before swapping.
     */
    private void setupAuthorGUI(GuiParameterSet ourSupportedCapabilities) throws ApplicationException {
        if ((deviceData == null) || (!deviceData.isAuthorSupported())) {
            return;
        }
        final GuiParameterString parameter = (GuiParameterString) parameterService.GUIParameterFactory(
                "GuiParameterString",
                myBundle.getString("control.author.label"),
                myBundle.getString("control.author.tooltip"),
                0, false);
        parameter.setInitialValue(deviceData.getAuthor());
        parameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            public void dataChanged(GuiParameterData data, boolean adjusting) throws ApplicationException {
                if (!adjusting) {
                    myInvoker.invoke(new Command() {

                        String old;

                        // The new text goes into deviceData before the background write, so the
                        // about text and later Commands see it immediately.
                        public void execute() throws ApplicationException {
                            old = deviceData.getAuthor();
                            deviceData.setAuthor(parameter.getValue());
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setAuthor(deviceData.getAuthor());
                                }
                            });
                            thread.start();
                        }

                        public boolean canUndo() {
                            return true;
                        }

                        // Undo swaps old with the field's current text, pushes the old text into
                        // the field and deviceData, and writes it to the device. Redo repeats the
                        // swap.
                        public void undo() throws ApplicationException {
                            String temp = old;
                            old = parameter.getValue();
                            parameter.setValue(temp, false, false);
                            deviceData.setAuthor(temp);
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setAuthor(deviceData.getAuthor());
                                }
                            });
                            thread.start();
                        }

                        public boolean canRedo() {
                            return true;
                        }

                        public void redo() throws ApplicationException {
                            undo();
                        }

                        public String getName() {
                            return myBundle.getString("command.author.name");
                        }
                    });
                }
            }
        });
        ourSupportedCapabilities.add(parameter);
    }

    /**
     * Writes the author text to the source. A missing source or a failed write leaves deviceData
     * holding the edited text.
     */
    private synchronized void setAuthor(String author) {
        try {
            TwainSource twainSource = openTwainSource(currentHandle);
            if (twainSource == null) {
                return;
            }
            twainSource.setVisible(false);
            twainSource.setAuthor(author);
        } catch (TwainException ex) {
            bug.logMessage(this, "There was a problem selecting the Twain source." + ex.getLocalizedMessage());
        } finally {
            try {
                TwainManager.close();
            } catch (TwainException ex) {
                bug.logMessage(this, "There was a problem closing the TwainManager." + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Checkbox for automatic brightness, shown only when the capability is supported. Each
     * committed change becomes one undoable Command.
     */
    private void setupAutoBrightGUI(GuiParameterSet ourSupportedCapabilities) throws ApplicationException {
        if ((deviceData == null) || (!deviceData.isAutoBrightSupported())) {
            return;
        }
        final GuiParameterBoolean parameter = (GuiParameterBoolean) parameterService.GUIParameterFactory(
                "GuiParameterBoolean",
                myBundle.getString("control.autoBright.label"),
                myBundle.getString("control.autoBright.tooltip"),
                0, false);
        // The box starts from the stored flag, false unless the capability query set it.
        parameter.setInitialValue(deviceData.isAutoBright());
        parameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            public void dataChanged(GuiParameterData data, boolean adjusting) throws ApplicationException {
                if (!adjusting) {
                    myInvoker.invoke(new Command() {

                        boolean old;

                        // Old value from deviceData; the new one is written to the device on its
                        // own thread.
                        public void execute() throws ApplicationException {
                            old = deviceData.isAutoBright();
                            deviceData.setAutoBright(parameter.getValue());
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setAutoBright(deviceData.isAutoBright());
                                }
                            });
                            thread.start();

                        }

                        public boolean canUndo() {
                            return true;
                        }

                        // Undo swaps old with the checkbox state and writes the swapped value;
                        // redo swaps back.
                        public void undo() throws ApplicationException {
                            boolean temp = old;
                            old = parameter.getValue();
                            parameter.setValue(temp, false, false);
                            deviceData.setAutoBright(temp);
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setAutoBright(deviceData.isAutoBright());
                                }
                            });
                            thread.start();
                        }

                        public boolean canRedo() {
                            return true;
                        }

                        public void redo() throws ApplicationException {
                            undo();
                        }

                        public String getName() {
                            return myBundle.getString("command.autoBright.name");
                        }
                    });
                }
            }
        });
        ourSupportedCapabilities.add(parameter);
    }

    /**
     * Sends the auto-bright flag to the source found by label, then closes the manager.
     */
    private synchronized void setAutoBright(boolean autoBright) {
        try {
            TwainSource twainSource = openTwainSource(currentHandle);
            if (twainSource == null) {
                return;
            }
            twainSource.setVisible(false);
            twainSource.setAutoBright(autoBright);
        } catch (TwainException ex) {
            bug.logMessage(this, "There was a problem selecting the Twain source." + ex.getLocalizedMessage());
        } finally {
            try {
                TwainManager.close();
            } catch (TwainException ex) {
                bug.logMessage(this, "There was a problem closing the TwainManager." + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Drop-down of the supported bit depths, each shown and keyed by its decimal string. It is
     * skipped when the supported list is null. Keys are parsed back with Integer.parseInt, so
     * choosing "16" stores and writes 16.
     */
    private void setupBitDepthGUI(GuiParameterSet ourSupportedCapabilities) throws ApplicationException {
        if ((deviceData == null) || (!deviceData.isBitDepthSupported()) || (deviceData.getSupportedBitDepth() == null)) {
            return;
        }
        GuiParameterDropDown parameter = (GuiParameterDropDown) parameterService.GUIParameterFactory(
                "GuiParameterDropDown",
                myBundle.getString("control.bitDepth.label"),
                myBundle.getString("control.bitDepth.tooltip"),
                0, false);
        // The initial selection is the current depth as a string, e.g. "16" for the fixed-label
        // source.
        parameter.setInitialValue(Integer.toString(deviceData.getBitDepth()));
        parameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            public void dataChanged(GuiParameterData data, boolean adjusting) throws ApplicationException {
                if (!adjusting) {
                    myInvoker.invoke(new Command() {

                        String old;

                        // Old value kept as a string so undo can hand it straight back to the
                        // drop-down.
                        public void execute() throws ApplicationException {
                            old = Integer.toString(deviceData.getBitDepth());
                            deviceData.setBitDepth(Integer.parseInt(parameter.getValue()));
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setBitDepth(deviceData.getBitDepth());
                                }
                            });
                            thread.start();
                        }

                        public boolean canUndo() {
                            return true;
                        }

                        // Undo swaps old with the drop-down's current key, reselects it, parses it
                        // into deviceData and rewrites the device.
                        public void undo() throws ApplicationException {
                            String temp = old;
                            old = parameter.getValue();
                            parameter.setValue(temp, false, false);
                            deviceData.setBitDepth(Integer.parseInt(temp));
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setBitDepth(deviceData.getBitDepth());
                                }
                            });
                            thread.start();
                        }

                        public boolean canRedo() {
                            return true;
                        }

                        public void redo() throws ApplicationException {
                            undo();
                        }

                        public String getName() {
                            return myBundle.getString("command.bitDepth.name");
                        }
                    });
                }
            }
        });
        // Options are added after the listener, one per supported depth, in the order the array
        // holds them.
        for (int value : deviceData.getSupportedBitDepth()) {
            parameter.add(Integer.toString(value), Integer.toString(value));
        }
        ourSupportedCapabilities.add(parameter);
    }

    /**
     * Writes the bit depth to the source found by label; errors are only logged.
     */
    private synchronized void setBitDepth(int bitDepth) {
        try {
            TwainSource twainSource = openTwainSource(currentHandle);
            if (twainSource == null) {
                return;
            }
            twainSource.setVisible(false);
            twainSource.setBitDepth(bitDepth);
        } catch (TwainException ex) {
            bug.logMessage(this, "There was a problem selecting the Twain source." + ex.getLocalizedMessage());
        } finally {
            try {
                TwainManager.close();
            } catch (TwainException ex) {
                bug.logMessage(this, "There was a problem closing the TwainManager." + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Text field for the caption, built and undone the same way as the author field.
     */
    private void setupCaptionGUI(GuiParameterSet ourSupportedCapabilities) throws ApplicationException {
        if ((deviceData == null) || (!deviceData.isCaptionSupported())) {
            return;
        }
        final GuiParameterString parameter = (GuiParameterString) parameterService.GUIParameterFactory(
                "GuiParameterString",
                myBundle.getString("control.caption.label"),
                myBundle.getString("control.caption.tooltip"),
                0, false);
        parameter.setInitialValue(deviceData.getCaption());
        parameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            public void dataChanged(GuiParameterData data, boolean adjusting) throws ApplicationException {
                if (!adjusting) {
                    myInvoker.invoke(new Command() {

                        String old;

                        // Old caption from deviceData; the new text is stored before the
                        // background write.
                        public void execute() throws ApplicationException {
                            old = deviceData.getCaption();
                            deviceData.setCaption(parameter.getValue());
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setCaption(deviceData.getCaption());
                                }
                            });
                            thread.start();
                        }

                        public boolean canUndo() {
                            return true;
                        }

                        // Undo swaps old with the field's text and writes the swapped caption;
                        // redo repeats the swap.
                        public void undo() throws ApplicationException {
                            String temp = old;
                            old = parameter.getValue();
                            parameter.setValue(temp, false, false);
                            deviceData.setCaption(temp);
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setCaption(deviceData.getCaption());
                                }
                            });
                            thread.start();
                        }

                        public boolean canRedo() {
                            return true;
                        }

                        public void redo() throws ApplicationException {
                            undo();
                        }

                        public String getName() {
                            return myBundle.getString("command.caption.name");
                        }
                    });
                }
            }
        });
        ourSupportedCapabilities.add(parameter);
    }

    /**
     * Writes the caption to the source found by label, closing the manager in finally.
     */
    private synchronized void setCaption(String caption) {
        try {
            TwainSource twainSource = openTwainSource(currentHandle);
            if (twainSource == null) {
                return;
            }
            twainSource.setVisible(false);
            twainSource.setCaption(caption);
        } catch (TwainException ex) {
            bug.logMessage(this, "There was a problem selecting the Twain source." + ex.getLocalizedMessage());
        } finally {
            try {
                TwainManager.close();
            } catch (TwainException ex) {
                bug.logMessage(this, "There was a problem closing the TwainManager." + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Exposure-time slider, shown only with a supported range; its bounds are the first and last
     * supported entries.
     */
    private void setupExposureTimeGUI(GuiParameterSet ourSupportedCapabilities) throws ApplicationException {
        if ((deviceData == null) || (!deviceData.isExposureTimeSupported()) || (deviceData.getSupportedExposureTime() == null)) {
            return;
        }
        GuiParameterSlider parameter = (GuiParameterSlider) parameterService.GUIParameterFactory(
                "GuiParameterSlider",
                myBundle.getString("control.exposureTime.label"),
                myBundle.getString("control.exposureTime.tooltip"),
                0, false);
        parameter.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
        // As with brightness, an empty range array would fail here with an index exception, while
        // a null one is filtered out above.
        parameter.setMinValue(deviceData.getSupportedExposureTime()[0]);
        parameter.setMaxValue(deviceData.getSupportedExposureTime()[deviceData.getSupportedExposureTime().length - 1]);
        parameter.setIncrementCount(40);
        parameter.setTickCount(5);
        parameter.setLabelCount(5);
        parameter.setInitialValue(deviceData.getExposureTime());
        parameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            boolean startDataChange = false;
            // Gesture tracking fields, initialised from the stored exposure time.
            double startValue = deviceData.getExposureTime(), value = deviceData.getExposureTime();

            public void dataChanged(GuiParameterData data, boolean adjusting) throws ApplicationException {
                if (startDataChange) {
                    startValue = value;
                }
                if (!adjusting) {
                    startDataChange = true;
                    value = parameter.getValue().doubleValue();
                    myInvoker.invoke(new Command() {

                        double old;

                        // One Command per completed drag; old is the value committed before the
                        // drag.
                        public void execute() throws ApplicationException {
                            old = startValue;
                            deviceData.setExposureTime(parameter.getValue().doubleValue());
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setExposureTime(deviceData.getExposureTime());
                                }
                            });
                            thread.start();
                        }

                        public boolean canUndo() {
                            return true;
                        }

                        public void undo() throws ApplicationException {
                            double temp = old;
                            old = deviceData.getExposureTime();
                            parameter.setValue(temp, false, false);
                            deviceData.setExposureTime(temp);
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setExposureTime(deviceData.getExposureTime());
                                }
                            });
                            thread.start();
                        }

                        public boolean canRedo() {
                            return true;
                        }

                        public void redo() throws ApplicationException {
                            undo();
                        }

                        public String getName() {
                            return myBundle.getString("command.exposureTime.name");
                        }
                    });
                } else if (startDataChange) {
                    startDataChange = false;
                    value = parameter.getValue().doubleValue();
                }
            }
        });
        ourSupportedCapabilities.add(parameter);
    }

    /**
     * Writes the exposure time to the source found by label.
     */
    private synchronized void setExposureTime(double value) {
        try {
            TwainSource twainSource = openTwainSource(currentHandle);
            if (twainSource == null) {
                return;
            }
            twainSource.setVisible(false);
            twainSource.setExposureTime(value);
        } catch (TwainException ex) {
            bug.logMessage(this, "There was a problem selecting the Twain source." + ex.getLocalizedMessage());
        } finally {
            try {
                TwainManager.close();
            } catch (TwainException ex) {
                bug.logMessage(this, "There was a problem closing the TwainManager." + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Drop-down of nine fixed filter choices, each keyed by an integer string and labelled from
     * the bundle. The key is parsed and passed unchanged to the source. It needs only
     * filterSupported, not a supported list.
     */
    private void setupFilterGUI(GuiParameterSet ourSupportedCapabilities) throws ApplicationException {
        if ((deviceData == null) || (!deviceData.isFilterSupported())) {
            return;
        }
        GuiParameterDropDown parameter = (GuiParameterDropDown) parameterService.GUIParameterFactory(
                "GuiParameterDropDown",
                myBundle.getString("control.filter.label"),
                myBundle.getString("control.filter.tooltip"),
                0, false);
        parameter.setInitialValue(Integer.toString(deviceData.getFilter()));
        parameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            public void dataChanged(GuiParameterData data, boolean adjusting) throws ApplicationException {
                if (!adjusting) {
                    myInvoker.invoke(new Command() {

                        String old;

                        public void execute() throws ApplicationException {
                            // Old value kept as the string form of the stored filter code.
                            old = Integer.toString(deviceData.getFilter());
                            deviceData.setFilter(Integer.parseInt(parameter.getValue()));
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setFilter(deviceData.getFilter());
                                }
                            });
                            thread.start();
                        }

                        public boolean canUndo() {
                            return true;
                        }

                        // Undo swaps old with the drop-down's key, parses it into deviceData and
                        // rewrites the device.
                        public void undo() throws ApplicationException {
                            String temp = old;
                            old = parameter.getValue();
                            parameter.setValue(temp, false, false);
                            deviceData.setFilter(Integer.parseInt(temp));
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setFilter(deviceData.getFilter());
                                }
                            });
                            thread.start();
                        }

                        public boolean canRedo() {
                            return true;
                        }

                        public void redo() throws ApplicationException {
                            undo();
                        }

                        public String getName() {
                            return myBundle.getString("command.filter.name");
                        }
                    });
                }
            }
        });
        // Position in this list does not matter: the key string is what gets parsed and reaches
        // setFilter.
        parameter.add(Integer.toString(3), myBundle.getString("control.filter.value.none"));
        parameter.add(Integer.toString(2), myBundle.getString("control.filter.value.blue"));
        parameter.add(Integer.toString(5), myBundle.getString("control.filter.value.cyan"));
        parameter.add(Integer.toString(1), myBundle.getString("control.filter.value.green"));
        parameter.add(Integer.toString(6), myBundle.getString("control.filter.value.magenta"));
        parameter.add(Integer.toString(0), myBundle.getString("control.filter.value.red"));
        parameter.add(Integer.toString(7), myBundle.getString("control.filter.value.yellow"));
        parameter.add(Integer.toString(4), myBundle.getString("control.filter.value.white"));
        parameter.add(Integer.toString(8), myBundle.getString("control.filter.value.black"));
        ourSupportedCapabilities.add(parameter);
    }

    /**
     * Writes the filter code to the source found by label.
     */
    private synchronized void setFilter(int filter) {
        try {
            TwainSource twainSource = openTwainSource(currentHandle);
            if (twainSource == null) {
                return;
            }
            twainSource.setVisible(false);
            twainSource.setFilter(filter);
        } catch (TwainException ex) {
            bug.logMessage(this, "There was a problem selecting the Twain source." + ex.getLocalizedMessage());
        } finally {
            try {
                TwainManager.close();
            } catch (TwainException ex) {
                bug.logMessage(this, "There was a problem closing the TwainManager." + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Highlight slider bounded by the first and last supported highlight values, shown only when
     * both flag and range exist.
     */
    private void setupHighlightGUI(GuiParameterSet ourSupportedCapabilities) throws ApplicationException {
        if ((deviceData == null) || (!deviceData.isHighlightSupported()) || (deviceData.getSupportedHighlight() == null)) {
            return;
        }
        GuiParameterSlider parameter = (GuiParameterSlider) parameterService.GUIParameterFactory(
                "GuiParameterSlider",
                myBundle.getString("control.highlight.label"),
                myBundle.getString("control.highlight.tooltip"),
                0, false);
        parameter.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
        // Minimum and maximum come from the array's ends, so a descending array would give a
        // reversed range.
        parameter.setMinValue(deviceData.getSupportedHighlight()[0]);
        parameter.setMaxValue(deviceData.getSupportedHighlight()[deviceData.getSupportedHighlight().length - 1]);
        parameter.setIncrementCount(40);
        parameter.setTickCount(5);
        parameter.setLabelCount(5);
        parameter.setInitialValue(deviceData.getHighlight());
        parameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            boolean startDataChange = false;
            // Same drag tracking as the other sliders.
            double startValue = deviceData.getHighlight(), value = deviceData.getHighlight();

            public void dataChanged(GuiParameterData data, boolean adjusting) throws ApplicationException {
                if (startDataChange) {
                    startValue = value;
                }
                if (!adjusting) {
                    startDataChange = true;
                    value = parameter.getValue().doubleValue();
                    myInvoker.invoke(new Command() {

                        double old;

                        // old is startValue, the highlight committed before this drag.
                        public void execute() throws ApplicationException {
                            old = startValue;
                            deviceData.setHighlight(parameter.getValue().doubleValue());
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setHighlight(deviceData.getHighlight());
                                }
                            });
                            thread.start();
                        }

                        public boolean canUndo() {
                            return true;
                        }

                        public void undo() throws ApplicationException {
                            double temp = old;
                            old = deviceData.getHighlight();
                            parameter.setValue(temp, false, false);
                            deviceData.setHighlight(temp);
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setHighlight(deviceData.getHighlight());
                                }
                            });
                            thread.start();
                        }

                        public boolean canRedo() {
                            return true;
                        }

                        public void redo() throws ApplicationException {
                            undo();
                        }

                        public String getName() {
                            return myBundle.getString("command.highlight.name");
                        }
                    });
                } else if (startDataChange) {
                    startDataChange = false;
                    value = parameter.getValue().doubleValue();
                }
            }
        });
        ourSupportedCapabilities.add(parameter);
    }

    /**
     * Writes the highlight to the source found by label, closing the manager in finally.
     */
    private synchronized void setHighlight(double value) {
        try {
            TwainSource twainSource = openTwainSource(currentHandle);
            if (twainSource == null) {
                return;
            }
            twainSource.setVisible(false);
            twainSource.setHighlight(value);
        } catch (TwainException ex) {
            bug.logMessage(this, "There was a problem selecting the Twain source." + ex.getLocalizedMessage());
        } finally {
            try {
                TwainManager.close();
            } catch (TwainException ex) {
                bug.logMessage(this, "There was a problem closing the TwainManager." + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Drop-down of five fixed image-filter choices keyed by integer strings from 0 to 4, shown
     * when the capability is supported.
     */
    private void setupImageFilterGUI(GuiParameterSet ourSupportedCapabilities) throws ApplicationException {
        if ((deviceData == null) || (!deviceData.isImageFilterSupported())) {
            return;
        }
        GuiParameterDropDown parameter = (GuiParameterDropDown) parameterService.GUIParameterFactory(
                "GuiParameterDropDown",
                myBundle.getString("control.imageFilter.label"),
                myBundle.getString("control.imageFilter.tooltip"),
                0, false);
        parameter.setInitialValue(Integer.toString(deviceData.getImageFilter()));
        parameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            public void dataChanged(GuiParameterData data, boolean adjusting) throws ApplicationException {
                if (!adjusting) {
                    myInvoker.invoke(new Command() {

                        String old;

                        // Stores the parsed key in deviceData and writes it to the device from a
                        // new thread.
                        public void execute() throws ApplicationException {
                            old = Integer.toString(deviceData.getImageFilter());
                            deviceData.setImageFilter(Integer.parseInt(parameter.getValue()));
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setImageFilter(deviceData.getImageFilter());
                                }
                            });
                            thread.start();
                        }

                        public boolean canUndo() {
                            return true;
                        }

                        public void undo() throws ApplicationException {
                            String temp = old;
                            old = parameter.getValue();
                            parameter.setValue(temp, false, false);
                            deviceData.setImageFilter(Integer.parseInt(temp));
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setImageFilter(deviceData.getImageFilter());
                                }
                            });
                            thread.start();
                        }

                        public boolean canRedo() {
                            return true;
                        }

                        public void redo() throws ApplicationException {
                            undo();
                        }

                        public String getName() {
                            return myBundle.getString("command.imageFilter.name");
                        }
                    });
                }
            }
        });
        // Keys are what reach setImageFilter; the labels come from the bundle.
        parameter.add(Integer.toString(0), myBundle.getString("control.imageFilter.value.none"));
        parameter.add(Integer.toString(1), myBundle.getString("control.imageFilter.value.auto"));
        parameter.add(Integer.toString(3), myBundle.getString("control.imageFilter.value.bandpass"));
        parameter.add(Integer.toString(4), myBundle.getString("control.imageFilter.value.highpass"));
        parameter.add(Integer.toString(2), myBundle.getString("control.imageFilter.value.lowpass"));
        ourSupportedCapabilities.add(parameter);
    }

    /**
     * Writes the image-filter code to the source found by label.
     */
    private synchronized void setImageFilter(int imageFilter) {
        try {
            TwainSource twainSource = openTwainSource(currentHandle);
            if (twainSource == null) {
                return;
            }
            twainSource.setVisible(false);
            twainSource.setImageFilter(imageFilter);
        } catch (TwainException ex) {
            bug.logMessage(this, "There was a problem selecting the Twain source." + ex.getLocalizedMessage());
        } finally {
            try {
                TwainManager.close();
            } catch (TwainException ex) {
                bug.logMessage(this, "There was a problem closing the TwainManager." + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Drop-down of nine fixed JPEG pixel-type choices keyed by integer strings from 0 to 8.
     */
    private void setupJPEGPixelTypeGUI(GuiParameterSet ourSupportedCapabilities) throws ApplicationException {
        if ((deviceData == null) || (!deviceData.isJPEGPixelTypeSupported())) {
            return;
        }
        GuiParameterDropDown parameter = (GuiParameterDropDown) parameterService.GUIParameterFactory(
                "GuiParameterDropDown",
                myBundle.getString("control.jPEGPixelType.label"),
                myBundle.getString("control.jPEGPixelType.tooltip"),
                0, false);
        parameter.setInitialValue(Integer.toString(deviceData.getJPEGPixelType()));
        parameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            public void dataChanged(GuiParameterData data, boolean adjusting) throws ApplicationException {
                if (!adjusting) {
                    myInvoker.invoke(new Command() {

                        String old;

                        // Old value as a string, new value parsed from the selected key.
                        public void execute() throws ApplicationException {
                            old = Integer.toString(deviceData.getJPEGPixelType());
                            deviceData.setJPEGPixelType(Integer.parseInt(parameter.getValue()));
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setJPEGPixelType(deviceData.getJPEGPixelType());
                                }
                            });
                            thread.start();
                        }

                        public boolean canUndo() {
                            return true;
                        }

                        public void undo() throws ApplicationException {
                            String temp = old;
                            old = parameter.getValue();
                            parameter.setValue(temp, false, false);
                            deviceData.setJPEGPixelType(Integer.parseInt(temp));
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setJPEGPixelType(deviceData.getJPEGPixelType());
                                }
                            });
                            thread.start();
                        }

                        public boolean canRedo() {
                            return true;
                        }

                        public void redo() throws ApplicationException {
                            undo();
                        }

                        public String getName() {
                            return myBundle.getString("command.jPEGPixelType.name");
                        }
                    });
                }
            }
        });
        // Keys are passed unchanged to setJPEGPixelType; the list order is only the display order.
        parameter.add(Integer.toString(0), myBundle.getString("control.jPEGPixelType.value.bw"));
        parameter.add(Integer.toString(8), myBundle.getString("control.jPEGPixelType.value.ciexyz"));
        parameter.add(Integer.toString(4), myBundle.getString("control.jPEGPixelType.value.cmy"));
        parameter.add(Integer.toString(5), myBundle.getString("control.jPEGPixelType.value.cmyk"));
        parameter.add(Integer.toString(1), myBundle.getString("control.jPEGPixelType.value.gray"));
        parameter.add(Integer.toString(3), myBundle.getString("control.jPEGPixelType.value.palette"));
        parameter.add(Integer.toString(2), myBundle.getString("control.jPEGPixelType.value.rgb"));
        parameter.add(Integer.toString(6), myBundle.getString("control.jPEGPixelType.value.yuv"));
        parameter.add(Integer.toString(7), myBundle.getString("control.jPEGPixelType.value.yuvk"));
        ourSupportedCapabilities.add(parameter);
    }

    /**
     * Writes the JPEG pixel type to the source found by label.
     */
    private synchronized void setJPEGPixelType(int jPEGPixelType) {
        try {
            TwainSource twainSource = openTwainSource(currentHandle);
            if (twainSource == null) {
                return;
            }
            twainSource.setVisible(false);
            twainSource.setJPEGPixelType(jPEGPixelType);
        } catch (TwainException ex) {
            bug.logMessage(this, "There was a problem selecting the Twain source." + ex.getLocalizedMessage());
        } finally {
            try {
                TwainManager.close();
            } catch (TwainException ex) {
                bug.logMessage(this, "There was a problem closing the TwainManager." + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Drop-down of four fixed JPEG-quality choices keyed -1 to -4, shown when the capability is
     * supported.
     */
    private void setupJPEGQualityGUI(GuiParameterSet ourSupportedCapabilities) throws ApplicationException {
        if ((deviceData == null) || (!deviceData.isJPEGQualitySupported())) {
            return;
        }
        GuiParameterDropDown parameter = (GuiParameterDropDown) parameterService.GUIParameterFactory(
                "GuiParameterDropDown",
                myBundle.getString("control.jPEGQuality.label"),
                myBundle.getString("control.jPEGQuality.tooltip"),
                0, false);
        parameter.setInitialValue(Integer.toString(deviceData.getJPEGQuality()));
        parameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            public void dataChanged(GuiParameterData data, boolean adjusting) throws ApplicationException {
                if (!adjusting) {
                    myInvoker.invoke(new Command() {

                        String old;

                        public void execute() throws ApplicationException {
                            // Parses the selected negative key into deviceData and writes it from
                            // a new thread.
                            old = Integer.toString(deviceData.getJPEGQuality());
                            deviceData.setJPEGQuality(Integer.parseInt(parameter.getValue()));
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setJPEGQuality(deviceData.getJPEGQuality());
                                }
                            });
                            thread.start();
                        }

                        public boolean canUndo() {
                            return true;
                        }

                        public void undo() throws ApplicationException {
                            String temp = old;
                            old = parameter.getValue();
                            parameter.setValue(temp, false, false);
                            deviceData.setJPEGQuality(Integer.parseInt(temp));
                            DriverThread thread = new DriverThread(new Runnable() {

                                public void run() {
                                    setJPEGQuality(deviceData.getJPEGQuality());
                                }
                            });
                            thread.start();
                        }

                        public boolean canRedo() {
                            return true;
                        }

                        public void redo() throws ApplicationException {
                            undo();
                        }

                        public String getName() {
                            return myBundle.getString("command.jPEGQuality.name");
                        }
                    });
                }
            }
        });
        // Keys are negative integers, passed unchanged to setJPEGQuality.
        parameter.add(Integer.toString(-1), myBundle.getString("control.jPEGQuality.value.high"));
        parameter.add(Integer.toString(-3), myBundle.getString("control.jPEGQuality.value.low"));
        parameter.add(Integer.toString(-2), myBundle.getString("control.jPEGQuality.value.medium"));
        parameter.add(Integer.toString(-4), myBundle.getString("control.jPEGQuality.value.unknown"));
        ourSupportedCapabilities.add(parameter);
    }

    /**
     * Writes the JPEG quality code to the source found by label, closing the manager in finally.
     */
    private synchronized void setJPEGQuality(int jPEGQuality) {
        try {
            TwainSource twainSource = openTwainSource(currentHandle);
            if (twainSource == null) {
                return;
            }
            twainSource.setVisible(false);
            twainSource.setJPEGQuality(jPEGQuality);
        } catch (TwainException ex) {
            bug.logMessage(this, "There was a problem selecting the Twain source." + ex.getLocalizedMessage());
        } finally {
            try {
                TwainManager.close();
            } catch (TwainException ex) {
                bug.logMessage(this, "There was a problem closing the TwainManager." + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Plain holder of one source's capabilities. Each capability has a value and a Supported flag,
     * some also a WriteSupported flag, and supported arrays give ranges or choices. Fields start
     * at Java defaults, so every flag is false until set. getTwainDeviceData fills only UI
     * controllability, bit depth and its flags, transfer mechanisms, image file formats and, for
     * one source, transferCount.
     */
    public class TwainDeviceData implements DeviceData {

        /**
         * Read by startAcquire and by the panel builders to choose between the source's own
         * interface and the in-app controls.
         */
        private boolean UIControllable;
        ///////////////////// Acquires //////////////////////////////////
        private int[] supportedBitDepth;
        private int[] supportedBitDepthReduction;
        private int[] supportedBitOrder;
        private int[] supportedBitOrderCodes;
        /**
         * Slider bounds for brightness: element 0 is the minimum and the last element the maximum.
         * An empty array would fail there with an index exception.
         */
        private double[] supportedBrightness;
        private int[] supportedCompression;
        /**
         * Contrast slider bounds, read from both ends like supportedBrightness.
         */
        private double[] supportedContrast;
        /**
         * Exposure-time slider bounds, read from both ends.
         */
        private double[] supportedExposureTime;
        private int[] supportedFlashUsed;
        /**
         * Highlight slider bounds, read from both ends.
         */
        private double[] supportedHighlight;
        private int[] supportedImageFileFormat;
        private int[] supportedImageFilter;
        private int[] supportedJobControl;
        private int[] supportedJPEGPixelType;
        private int[] supportedJPEGQuality;
        private boolean[] supportedLampState;
        private int[] supportedLanguage;
        private int[] supportedNoiseFilter;
        private int[] supportedOrientation;
        private int[] supportedPixelFlavor;
        private int[] supportedPixelFlavorCodes;
        private int[] supportedPixelType;
        private int[] supportedPlanarChunky;
        private int[] supportedPowerSupply;
        private double[] supportedRotation;
        private double[] supportedShadow;
        /**
         * A single int, unlike the other supported fields, which are arrays.
         */
        private int supportedSizes;
        private double[] supportedThreshold;
        /**
         * The source's transfer mechanism list as returned, or null when the first query block
         * failed.
         */
        private int[] supportedTransferMech;
        private int[] supportedUnits;
        private double[] supportedXNativeResolution;
        private double[] supportedXResolution;
        private double[] supportedXScaling;
        private double[] supportedYNativeResolution;
        private double[] supportedYResolution;
        private double[] supportedYScaling;
        private int[] supportedZoomFactor;

        //////////////// SERIAL NUMBER /////////////////////////////////////////////
        private String serialNumber;
        private boolean serialNumberSupported;
        private boolean serialNumberWriteSupported;

        ////////////////////////////// AUTHOR //////////////////////////////
        private String author;
        private boolean authorSupported;
        private boolean authorWriteSupported;

        ////////////////////////////// Caption /////////////////////////////////
        private String caption;
        private boolean captionSupported;
        private boolean captionWriteSupported;

        ////////////////////////////////// TimeDate ////////////////////////////////
        private String timeDate;
        private boolean timeDateSupported;
        private boolean timeDateWriteSupported;

        //////////////////////////// Bit Depth //////////////////////////
        private int bitDepth;
        private boolean bitDepthSupported;
        private boolean bitDepthWriteSupported;

        ////////////////////////// bitDepthreduction //////////////////////////////
        private int bitDepthReduction;
        private boolean bitDepthReductionSupported;
        private boolean bitDepthReductionWriteSupported;

        ////////////////////// bit order //////////////////////////////////////////
        private int bitOrder;
        private boolean bitOrderSupported;
        private boolean bitOrderWriteSupported;
        ///////////////////////// auto bright ///////////////////////////////////////
        private boolean autoBright;
        private boolean autoBrightSupported;
        private boolean autoBrightWriteSupported;

        ///////////////////// brightness /////////////////////////////////////////
        private double brightness;
        private boolean brightnessSupported;
        private boolean brightnessWriteSupported;

        ///////////////////////// contrast ////////////////////////////////////
        private double contrast;
        private boolean contrastSupported;
        private boolean contrastWriteSupported;

        ///////////////////// highlight ///////////////////////////////////////
        private double highlight;
        private boolean highlightSupported;

        ////////////////////// orientation /////////////////////////////////////
        private int orientation;
        private boolean orientationSupported;

        /////////////////// rotation ///////////////////////////////
        private double rotation;
        private boolean rotationSupported;

        ///////////////////// shadow //////////////////////////////////////
        private double shadow;
        private boolean shadowSupported;

        ///////////////////////// xScaling ///////////////////////////////////
        private double xScaling;
        private boolean xScalingSupported;

        /////////////////////////// yScaling /////////////////////////////////////
        private double yScaling;
        private boolean yScalingSupported;

        /////////////////// compression ////////////////////////////////
        private int compression;
        private boolean compressionSupported;

        /////////////////////// condition code /////////////////////////////
        private int conditionCode;
        private boolean conditionCodeSupported;

        ////////////////////////// exposure time ////////////////////////////////
        private double exposureTime;
        private boolean exposureTimeSupported;

        ///////////////// filter ///////////////////////////////////////
        private int filter;
        private boolean filterSupported;

        ////////////////////// image filter /////////////////////////////////
        private int imageFilter;
        private boolean imageFilterSupported;

        ////////////////////// jpeg pixel type //////////////////////////////
        private int jPEGPixelType;
        private boolean jPEGPixelTypeSupported;
        ///////////////////// jpeg quality /////////////////////////////////////
        private int jPEGQuality;
        private boolean jPEGQualitySupported;

        /////////////////////// flash used /////////////////////////
        private int flashUsed;
        private boolean flashUsedSupported;

        ////////////////////// gamma //////////////////////////////////////
        private double gamma;
        private boolean gammaSupported;

        /////////////////////// halftones ///////////////////////////
        private String halftones;
        private boolean halftonesSupported;

        ///////////////////// noise filter ////////////////////////////////
        private int noiseFilter;
        private boolean noiseFilterSupported;

        ////////////////////////// physical height ////////////////////////////
        private double physicalHeight;
        private boolean physicalHeightSupported;

        /////////////////////// physical width ////////////////////////////////
        private double physicalWidth;
        private boolean physicalWidthSupported;

        ///////////////////////// pixel flavor ///////////////////////////
        private int pixelFlavor;
        private boolean pixelFlavorSupported;

        //////////////////// pixel type /////////////////////////////////
        private int pixelType;
        private boolean pixelTypeSupported;

        ///////////////////////////// power supply /////////////////////////////
        private int powerSupply;
        private boolean powerSupplySupported;

        //////////////////////////////// resolution ////////////////////////////
        private double resolution;
        private boolean resolutionSupported;

        //////////////////////////// result code /////////////////////////////
        private int resultCode;
        private boolean resultCodeSupported;
        /**
         * Defaults to -1, and the one assignment in the driver also stores -1, for the fixed-label
         * source.
         */
        private int transferCount = -1;

        /**
         * fromBytes ignores its input and toBytes returns null, so there is no byte round trip for
         * this data.
         */
        public void fromBytes(byte[] bytes) throws ApplicationException {
        }

        public byte[] toBytes() throws ApplicationException {
            return null;
        }

        public boolean isUIControllable() {
            return UIControllable;
        }

        public void setUIControllable(boolean UIControllable) {
            this.UIControllable = UIControllable;
        }

        /**
         * getTwainDeviceData does not set this list. While it is null, setupBitDepthGUI adds no
         * drop-down.
         */
        public int[] getSupportedBitDepth() {
            return supportedBitDepth;
        }

        public void setSupportedBitDepth(int[] supportedBitDepth) {
            this.supportedBitDepth = supportedBitDepth;
        }

        public int[] getSupportedBitDepthReduction() {
            return supportedBitDepthReduction;
        }

        public void setSupportedBitDepthReduction(int[] supportedBitDepthReduction) {
            this.supportedBitDepthReduction = supportedBitDepthReduction;
        }

        public int[] getSupportedBitOrder() {
            return supportedBitOrder;
        }

        public void setSupportedBitOrder(int[] supportedBitOrder) {
            this.supportedBitOrder = supportedBitOrder;
        }

        public int[] getSupportedBitOrderCodes() {
            return supportedBitOrderCodes;
        }

        public void setSupportedBitOrderCodes(int[] supportedBitOrderCodes) {
            this.supportedBitOrderCodes = supportedBitOrderCodes;
        }

        /**
         * The stored array itself, not a copy; setupBrightnessGUI reads its first and last
         * elements.
         */
        public double[] getSupportedBrightness() {
            return supportedBrightness;
        }

        public void setSupportedBrightness(double[] supportedBrightness) {
            this.supportedBrightness = supportedBrightness;
        }

        public int[] getSupportedCompression() {
            return supportedCompression;
        }

        public void setSupportedCompression(int[] supportedCompression) {
            this.supportedCompression = supportedCompression;
        }

        public double[] getSupportedContrast() {
            return supportedContrast;
        }

        public void setSupportedContrast(double[] supportedContrast) {
            this.supportedContrast = supportedContrast;
        }

        public double[] getSupportedExposureTime() {
            return supportedExposureTime;
        }

        public void setSupportedExposureTime(double[] supportedExposureTime) {
            this.supportedExposureTime = supportedExposureTime;
        }

        public int[] getSupportedFlashUsed() {
            return supportedFlashUsed;
        }

        public void setSupportedFlashUsed(int[] supportedFlashUsed) {
            this.supportedFlashUsed = supportedFlashUsed;
        }

        public double[] getSupportedHighlight() {
            return supportedHighlight;
        }

        public void setSupportedHighlight(double[] supportedHighlight) {
            this.supportedHighlight = supportedHighlight;
        }

        public int[] getSupportedImageFileFormat() {
            return supportedImageFileFormat;
        }

        public void setSupportedImageFileFormat(int[] supportedImageFileFormat) {
            this.supportedImageFileFormat = supportedImageFileFormat;
        }

        public int[] getSupportedImageFilter() {
            return supportedImageFilter;
        }

        public void setSupportedImageFilter(int[] supportedImageFilter) {
            this.supportedImageFilter = supportedImageFilter;
        }

        public int[] getSupportedJobControl() {
            return supportedJobControl;
        }

        public void setSupportedJobControl(int[] supportedJobControl) {
            this.supportedJobControl = supportedJobControl;
        }

        public int[] getSupportedJPEGPixelType() {
            return supportedJPEGPixelType;
        }

        public void setSupportedJPEGPixelType(int[] supportedJPEGPixelType) {
            this.supportedJPEGPixelType = supportedJPEGPixelType;
        }

        public int[] getSupportedJPEGQuality() {
            return supportedJPEGQuality;
        }

        public void setSupportedJPEGQuality(int[] supportedJPEGQuality) {
            this.supportedJPEGQuality = supportedJPEGQuality;
        }

        public boolean[] getSupportedLampState() {
            return supportedLampState;
        }

        public void setSupportedLampState(boolean[] supportedLampState) {
            this.supportedLampState = supportedLampState;
        }

        public int[] getSupportedLanguage() {
            return supportedLanguage;
        }

        public void setSupportedLanguage(int[] supportedLanguage) {
            this.supportedLanguage = supportedLanguage;
        }

        public int[] getSupportedNoiseFilter() {
            return supportedNoiseFilter;
        }

        public void setSupportedNoiseFilter(int[] supportedNoiseFilter) {
            this.supportedNoiseFilter = supportedNoiseFilter;
        }

        public int[] getSupportedOrientation() {
            return supportedOrientation;
        }

        public void setSupportedOrientation(int[] supportedOrientation) {
            this.supportedOrientation = supportedOrientation;
        }

        public int[] getSupportedPixelFlavor() {
            return supportedPixelFlavor;
        }

        public void setSupportedPixelFlavor(int[] supportedPixelFlavor) {
            this.supportedPixelFlavor = supportedPixelFlavor;
        }

        public int[] getSupportedPixelFlavorCodes() {
            return supportedPixelFlavorCodes;
        }

        public void setSupportedPixelFlavorCodes(int[] supportedPixelFlavorCodes) {
            this.supportedPixelFlavorCodes = supportedPixelFlavorCodes;
        }

        public int[] getSupportedPixelType() {
            return supportedPixelType;
        }

        public void setSupportedPixelType(int[] supportedPixelType) {
            this.supportedPixelType = supportedPixelType;
        }

        public int[] getSupportedPlanarChunky() {
            return supportedPlanarChunky;
        }

        public void setSupportedPlanarChunky(int[] supportedPlanarChunky) {
            this.supportedPlanarChunky = supportedPlanarChunky;
        }

        public int[] getSupportedPowerSupply() {
            return supportedPowerSupply;
        }

        public void setSupportedPowerSupply(int[] supportedPowerSupply) {
            this.supportedPowerSupply = supportedPowerSupply;
        }

        public double[] getSupportedRotation() {
            return supportedRotation;
        }

        public void setSupportedRotation(double[] supportedRotation) {
            this.supportedRotation = supportedRotation;
        }

        public double[] getSupportedShadow() {
            return supportedShadow;
        }

        public void setSupportedShadow(double[] supportedShadow) {
            this.supportedShadow = supportedShadow;
        }

        public int getSupportedSizes() {
            return supportedSizes;
        }

        public void setSupportedSizes(int supportedSizes) {
            this.supportedSizes = supportedSizes;
        }

        public double[] getSupportedThreshold() {
            return supportedThreshold;
        }

        public void setSupportedThreshold(double[] supportedThreshold) {
            this.supportedThreshold = supportedThreshold;
        }

        /**
         * getTwainDeviceData stores the source's list here, then may overwrite it in its second
         * query block.
         */
        public int[] getSupportedTransferMech() {
            return supportedTransferMech;
        }

        public void setSupportedTransferMech(int[] supportedTransferMech) {
            this.supportedTransferMech = supportedTransferMech;
        }

        public int[] getSupportedUnits() {
            return supportedUnits;
        }

        public void setSupportedUnits(int[] supportedUnits) {
            this.supportedUnits = supportedUnits;
        }

        public double[] getSupportedXNativeResolution() {
            return supportedXNativeResolution;
        }

        public void setSupportedXNativeResolution(double[] supportedXNativeResolution) {
            this.supportedXNativeResolution = supportedXNativeResolution;
        }

        public double[] getSupportedXResolution() {
            return supportedXResolution;
        }

        public void setSupportedXResolution(double[] supportedXResolution) {
            this.supportedXResolution = supportedXResolution;
        }

        public double[] getSupportedXScaling() {
            return supportedXScaling;
        }

        public void setSupportedXScaling(double[] supportedXScaling) {
            this.supportedXScaling = supportedXScaling;
        }

        public double[] getSupportedYNativeResolution() {
            return supportedYNativeResolution;
        }

        public void setSupportedYNativeResolution(double[] supportedYNativeResolution) {
            this.supportedYNativeResolution = supportedYNativeResolution;
        }

        public double[] getSupportedYResolution() {
            return supportedYResolution;
        }

        public void setSupportedYResolution(double[] supportedYResolution) {
            this.supportedYResolution = supportedYResolution;
        }

        public double[] getSupportedYScaling() {
            return supportedYScaling;
        }

        public void setSupportedYScaling(double[] supportedYScaling) {
            this.supportedYScaling = supportedYScaling;
        }

        public int[] getSupportedZoomFactor() {
            return supportedZoomFactor;
        }

        public void setSupportedZoomFactor(int[] supportedZoomFactor) {
            this.supportedZoomFactor = supportedZoomFactor;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public boolean isSerialNumberSupported() {
            return serialNumberSupported;
        }

        public void setSerialNumberSupported(boolean serialNumberSupported) {
            this.serialNumberSupported = serialNumberSupported;
        }

        public boolean isSerialNumberWriteSupported() {
            return serialNumberWriteSupported;
        }

        public void setSerialNumberWriteSupported(boolean serialNumberWriteSupported) {
            this.serialNumberWriteSupported = serialNumberWriteSupported;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public boolean isAuthorSupported() {
            return authorSupported;
        }

        public void setAuthorSupported(boolean authorSupported) {
            this.authorSupported = authorSupported;
        }

        public boolean isAuthorWriteSupported() {
            return authorWriteSupported;
        }

        public void setAuthorWriteSupported(boolean authorWriteSupported) {
            this.authorWriteSupported = authorWriteSupported;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public boolean isCaptionSupported() {
            return captionSupported;
        }

        public void setCaptionSupported(boolean captionSupported) {
            this.captionSupported = captionSupported;
        }

        public boolean isCaptionWriteSupported() {
            return captionWriteSupported;
        }

        public void setCaptionWriteSupported(boolean captionWriteSupported) {
            this.captionWriteSupported = captionWriteSupported;
        }

        public String getTimeDate() {
            return timeDate;
        }

        public void setTimeDate(String timeDate) {
            this.timeDate = timeDate;
        }

        public boolean isTimeDateSupported() {
            return timeDateSupported;
        }

        public void setTimeDateSupported(boolean timeDateSupported) {
            this.timeDateSupported = timeDateSupported;
        }

        public boolean isTimeDateWriteSupported() {
            return timeDateWriteSupported;
        }

        public void setTimeDateWriteSupported(boolean timeDateWriteSupported) {
            this.timeDateWriteSupported = timeDateWriteSupported;
        }

        /**
         * Also read by getTwainDeviceData to write the depth back to the source when probing write
         * support.
         */
        public int getBitDepth() {
            return bitDepth;
        }

        public void setBitDepth(int bitDepth) {
            this.bitDepth = bitDepth;
        }

        public boolean isBitDepthSupported() {
            return bitDepthSupported;
        }

        public void setBitDepthSupported(boolean bitDepthSupported) {
            this.bitDepthSupported = bitDepthSupported;
        }

        public boolean isBitDepthWriteSupported() {
            return bitDepthWriteSupported;
        }

        public void setBitDepthWriteSupported(boolean bitDepthWriteSupported) {
            this.bitDepthWriteSupported = bitDepthWriteSupported;
        }

        public int getBitDepthReduction() {
            return bitDepthReduction;
        }

        public void setBitDepthReduction(int bitDepthReduction) {
            this.bitDepthReduction = bitDepthReduction;
        }

        public boolean isBitDepthReductionSupported() {
            return bitDepthReductionSupported;
        }

        public void setBitDepthReductionSupported(boolean bitDepthReductionSupported) {
            this.bitDepthReductionSupported = bitDepthReductionSupported;
        }

        public boolean isBitDepthReductionWriteSupported() {
            return bitDepthReductionWriteSupported;
        }

        public void setBitDepthReductionWriteSupported(boolean bitDepthReductionWriteSupported) {
            this.bitDepthReductionWriteSupported = bitDepthReductionWriteSupported;
        }

        public int getBitOrder() {
            return bitOrder;
        }

        public void setBitOrder(int bitOrder) {
            this.bitOrder = bitOrder;
        }

        public boolean isBitOrderSupported() {
            return bitOrderSupported;
        }

        public void setBitOrderSupported(boolean bitOrderSupported) {
            this.bitOrderSupported = bitOrderSupported;
        }

        public boolean isBitOrderWriteSupported() {
            return bitOrderWriteSupported;
        }

        public void setBitOrderWriteSupported(boolean bitOrderWriteSupported) {
            this.bitOrderWriteSupported = bitOrderWriteSupported;
        }

        public boolean isAutoBright() {
            return autoBright;
        }

        public void setAutoBright(boolean autoBright) {
            this.autoBright = autoBright;
        }

        public boolean isAutoBrightSupported() {
            return autoBrightSupported;
        }

        public void setAutoBrightSupported(boolean autoBrightSupported) {
            this.autoBrightSupported = autoBrightSupported;
        }

        public boolean isAutoBrightWriteSupported() {
            return autoBrightWriteSupported;
        }

        public void setAutoBrightWriteSupported(boolean autoBrightWriteSupported) {
            this.autoBrightWriteSupported = autoBrightWriteSupported;
        }

        /**
         * Read at slider creation as the initial value and again by the write thread, which sends
         * whatever is stored when it runs.
         */
        public double getBrightness() {
            return brightness;
        }

        public void setBrightness(double brightness) {
            this.brightness = brightness;
        }

        public boolean isBrightnessSupported() {
            return brightnessSupported;
        }

        public void setBrightnessSupported(boolean brightnessSupported) {
            this.brightnessSupported = brightnessSupported;
        }

        public boolean isBrightnessWriteSupported() {
            return brightnessWriteSupported;
        }

        public void setBrightnessWriteSupported(boolean brightnessWriteSupported) {
            this.brightnessWriteSupported = brightnessWriteSupported;
        }

        public double getContrast() {
            return contrast;
        }

        public void setContrast(double contrast) {
            this.contrast = contrast;
        }

        public boolean isContrastSupported() {
            return contrastSupported;
        }

        public void setContrastSupported(boolean contrastSupported) {
            this.contrastSupported = contrastSupported;
        }

        public boolean isContrastWriteSupported() {
            return contrastWriteSupported;
        }

        public void setContrastWriteSupported(boolean contrastWriteSupported) {
            this.contrastWriteSupported = contrastWriteSupported;
        }

        public double getHighlight() {
            return highlight;
        }

        public void setHighlight(double highlight) {
            this.highlight = highlight;
        }

        public boolean isHighlightSupported() {
            return highlightSupported;
        }

        public void setHighlightSupported(boolean highlightSupported) {
            this.highlightSupported = highlightSupported;
        }

        public int getOrientation() {
            return orientation;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

        public boolean isOrientationSupported() {
            return orientationSupported;
        }

        public void setOrientationSupported(boolean orientationSupported) {
            this.orientationSupported = orientationSupported;
        }

        public double getRotation() {
            return rotation;
        }

        public void setRotation(double rotation) {
            this.rotation = rotation;
        }

        public boolean isRotationSupported() {
            return rotationSupported;
        }

        public void setRotationSupported(boolean rotationSupported) {
            this.rotationSupported = rotationSupported;
        }

        public double getShadow() {
            return shadow;
        }

        public void setShadow(double shadow) {
            this.shadow = shadow;
        }

        public boolean isShadowSupported() {
            return shadowSupported;
        }

        public void setShadowSupported(boolean shadowSupported) {
            this.shadowSupported = shadowSupported;
        }

        public double getXScaling() {
            return xScaling;
        }

        public void setXScaling(double xScaling) {
            this.xScaling = xScaling;
        }

        public boolean isXScalingSupported() {
            return xScalingSupported;
        }

        public void setXScalingSupported(boolean xScalingSupported) {
            this.xScalingSupported = xScalingSupported;
        }

        public double getYScaling() {
            return yScaling;
        }

        public void setYScaling(double yScaling) {
            this.yScaling = yScaling;
        }

        public boolean isYScalingSupported() {
            return yScalingSupported;
        }

        public void setYScalingSupported(boolean yScalingSupported) {
            this.yScalingSupported = yScalingSupported;
        }

        public int getCompression() {
            return compression;
        }

        public void setCompression(int compression) {
            this.compression = compression;
        }

        public boolean isCompressionSupported() {
            return compressionSupported;
        }

        public void setCompressionSupported(boolean compressionSupported) {
            this.compressionSupported = compressionSupported;
        }

        public int getConditionCode() {
            return conditionCode;
        }

        public void setConditionCode(int conditionCode) {
            this.conditionCode = conditionCode;
        }

        public boolean isConditionCodeSupported() {
            return conditionCodeSupported;
        }

        public void setConditionCodeSupported(boolean conditionCodeSupported) {
            this.conditionCodeSupported = conditionCodeSupported;
        }

        public double getExposureTime() {
            return exposureTime;
        }

        public void setExposureTime(double exposureTime) {
            this.exposureTime = exposureTime;
        }

        public boolean isExposureTimeSupported() {
            return exposureTimeSupported;
        }

        public void setExposureTimeSupported(boolean exposureTimeSupported) {
            this.exposureTimeSupported = exposureTimeSupported;
        }

        public int getFilter() {
            return filter;
        }

        public void setFilter(int filter) {
            this.filter = filter;
        }

        public boolean isFilterSupported() {
            return filterSupported;
        }

        public void setFilterSupported(boolean filterSupported) {
            this.filterSupported = filterSupported;
        }

        public int getImageFilter() {
            return imageFilter;
        }

        public void setImageFilter(int imageFilter) {
            this.imageFilter = imageFilter;
        }

        public boolean isImageFilterSupported() {
            return imageFilterSupported;
        }

        public void setImageFilterSupported(boolean imageFilterSupported) {
            this.imageFilterSupported = imageFilterSupported;
        }

        public int getJPEGPixelType() {
            return jPEGPixelType;
        }

        public void setJPEGPixelType(int jPEGPixelType) {
            this.jPEGPixelType = jPEGPixelType;
        }

        public boolean isJPEGPixelTypeSupported() {
            return jPEGPixelTypeSupported;
        }

        public void setJPEGPixelTypeSupported(boolean jPEGPixelTypeSupported) {
            this.jPEGPixelTypeSupported = jPEGPixelTypeSupported;
        }

        public int getJPEGQuality() {
            return jPEGQuality;
        }

        public void setJPEGQuality(int jPEGQuality) {
            this.jPEGQuality = jPEGQuality;
        }

        public boolean isJPEGQualitySupported() {
            return jPEGQualitySupported;
        }

        public void setJPEGQualitySupported(boolean jPEGQualitySupported) {
            this.jPEGQualitySupported = jPEGQualitySupported;
        }

        public int getFlashUsed() {
            return flashUsed;
        }

        public void setFlashUsed(int flashUsed) {
            this.flashUsed = flashUsed;
        }

        public boolean isFlashUsedSupported() {
            return flashUsedSupported;
        }

        public void setFlashUsedSupported(boolean flashUsedSupported) {
            this.flashUsedSupported = flashUsedSupported;
        }

        public double getGamma() {
            return gamma;
        }

        public void setGamma(double gamma) {
            this.gamma = gamma;
        }

        public boolean isGammaSupported() {
            return gammaSupported;
        }

        public void setGammaSupported(boolean gammaSupported) {
            this.gammaSupported = gammaSupported;
        }

        public String getHalftones() {
            return halftones;
        }

        public void setHalftones(String halftones) {
            this.halftones = halftones;
        }

        public boolean isHalftonesSupported() {
            return halftonesSupported;
        }

        public void setHalftonesSupported(boolean halftonesSupported) {
            this.halftonesSupported = halftonesSupported;
        }

        public int getNoiseFilter() {
            return noiseFilter;
        }

        public void setNoiseFilter(int noiseFilter) {
            this.noiseFilter = noiseFilter;
        }

        public boolean isNoiseFilterSupported() {
            return noiseFilterSupported;
        }

        public void setNoiseFilterSupported(boolean noiseFilterSupported) {
            this.noiseFilterSupported = noiseFilterSupported;
        }

        public double getPhysicalHeight() {
            return physicalHeight;
        }

        public void setPhysicalHeight(double physicalHeight) {
            this.physicalHeight = physicalHeight;
        }

        public boolean isPhysicalHeightSupported() {
            return physicalHeightSupported;
        }

        public void setPhysicalHeightSupported(boolean physicalHeightSupported) {
            this.physicalHeightSupported = physicalHeightSupported;
        }

        public double getPhysicalWidth() {
            return physicalWidth;
        }

        public void setPhysicalWidth(double physicalWidth) {
            this.physicalWidth = physicalWidth;
        }

        public boolean isPhysicalWidthSupported() {
            return physicalWidthSupported;
        }

        public void setPhysicalWidthSupported(boolean physicalWidthSupported) {
            this.physicalWidthSupported = physicalWidthSupported;
        }

        public int getPixelFlavor() {
            return pixelFlavor;
        }

        public void setPixelFlavor(int pixelFlavor) {
            this.pixelFlavor = pixelFlavor;
        }

        public boolean isPixelFlavorSupported() {
            return pixelFlavorSupported;
        }

        public void setPixelFlavorSupported(boolean pixelFlavorSupported) {
            this.pixelFlavorSupported = pixelFlavorSupported;
        }

        public int getPixelType() {
            return pixelType;
        }

        public void setPixelType(int pixelType) {
            this.pixelType = pixelType;
        }

        public boolean isPixelTypeSupported() {
            return pixelTypeSupported;
        }

        public void setPixelTypeSupported(boolean pixelTypeSupported) {
            this.pixelTypeSupported = pixelTypeSupported;
        }

        public int getPowerSupply() {
            return powerSupply;
        }

        public void setPowerSupply(int powerSupply) {
            this.powerSupply = powerSupply;
        }

        public boolean isPowerSupplySupported() {
            return powerSupplySupported;
        }

        public void setPowerSupplySupported(boolean powerSupplySupported) {
            this.powerSupplySupported = powerSupplySupported;
        }

        public double getResolution() {
            return resolution;
        }

        public void setResolution(double resolution) {
            this.resolution = resolution;
        }

        public boolean isResolutionSupported() {
            return resolutionSupported;
        }

        public void setResolutionSupported(boolean resolutionSupported) {
            this.resolutionSupported = resolutionSupported;
        }

        public int getResultCode() {
            return resultCode;
        }

        public void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }

        public boolean isResultCodeSupported() {
            return resultCodeSupported;
        }

        public void setResultCodeSupported(boolean resultCodeSupported) {
            this.resultCodeSupported = resultCodeSupported;
        }

        /**
         * -1 unless set otherwise.
         */
        public int getTransferCount() {
            return transferCount;
        }

        public void setTransferCount(int transferCount) {
            this.transferCount = transferCount;
        }
    }

    /**
     * Handle for one TWAIN source. The driver identifies it by its label and compares it by
     * reference. It records whether TWAIN was available at discovery, its listing position, and
     * the source that startAcquire attached for the current session.
     */
    public class TwainHandle extends DeviceHardwareHandle {

        /**
         * False only for the placeholder made when TWAIN is unavailable or listing throws.
         */
        private boolean installed;
        private String localizedLabel;
        /**
         * Position in the source listing at discovery; used to index modes.
         */
        private int index;
        /**
         * Separate from the driver's deviceData field. getTwainDeviceData writes the driver's
         * field, not this one.
         */
        private TwainDeviceData deviceData = new TwainDeviceData();
        //Keep a local copy of the source.
        private TwainSource source = null;

        public TwainHandle(boolean installed, String localizedLabel, int index) {
            this.installed = installed;
            this.localizedLabel = localizedLabel;
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public boolean isInstalled() {
            return installed;
        }

        public String getLocalizedLabel() {
            return localizedLabel;
        }

        /**
         * Returns the label as well, so name and localized label are always equal.
         */
        public String getName() {
            return localizedLabel;
        }

        public TwainDeviceData getDeviceData() {
            return deviceData;
        }

        public void setDeviceData(TwainDeviceData deviceData) {
            this.deviceData = deviceData;
        }

        /**
         * Always false for TWAIN handles.
         */
        public boolean usesExternalTrigger() {
            return false;
        }

        public TwainSource getSource() {
            return source;
        }

        /**
         * Set by startAcquire, which first clears it to null. acquireMedia reads it back for every
         * transfer.
         */
        public void setSource(TwainSource source) {
            this.source = source;
        }
    }

    /**
     * Holder for measured properties of one captured image: bits per pixel, image length and
     * width, pixel type, and X and Y resolution.
     */
    public class TwainCaptureData implements DeviceData {

        private int actualBitsPerPixel;
        private int actualImageLength;
        private int actualImageWidth;
        private int actualPixelType;
        private double actualXResolution;
        private double actualYResolution;

        public void fromBytes(byte[] bytes) throws ApplicationException {
        }

        /**
         * Like TwainDeviceData, byte conversion returns null and fromBytes ignores its input.
         */
        public byte[] toBytes() throws ApplicationException {
            return null;
        }

        public int getActualBitsPerPixel() {
            return actualBitsPerPixel;
        }

        public void setActualBitsPerPixel(int actualBitsPerPixel) {
            this.actualBitsPerPixel = actualBitsPerPixel;
        }

        public int getActualImageLength() {
            return actualImageLength;
        }

        public void setActualImageLength(int actualImageLength) {
            this.actualImageLength = actualImageLength;
        }

        public int getActualImageWidth() {
            return actualImageWidth;
        }

        public void setActualImageWidth(int actualImageWidth) {
            this.actualImageWidth = actualImageWidth;
        }

        public int getActualPixelType() {
            return actualPixelType;
        }

        public void setActualPixelType(int actualPixelType) {
            this.actualPixelType = actualPixelType;
        }

        public double getActualXResolution() {
            return actualXResolution;
        }

        public void setActualXResolution(double actualXResolution) {
            this.actualXResolution = actualXResolution;
        }

        public double getActualYResolution() {
            return actualYResolution;
        }

        public void setActualYResolution(double actualYResolution) {
            this.actualYResolution = actualYResolution;
        }
    }

    /**
     * Handles the two global hotkeys registered in initialize. Alt+C runs acquireMedia for the
     * current handle directly on the caller's thread, outside any capture thread. Alt+L starts an
     * acquisition only when getReadyStatus finds the source in state 6. Other identifiers are
     * ignored.
     */
    public void onHotKey(int aIdentifier) {

                switch (aIdentifier) {
                    case ALT_C:
                                       
                        try {
                            // acquireMedia reads the source that startAcquire attached to the
                            // current handle, so this transfers from whatever source an earlier
                            // start left there.
                            acquireMedia(currentHandle);
                        } catch (ApplicationException e){
                            bug.logMessage(this, "TWAIN ERROR");
                        }
                        bug.logMessage(this, "ALT-C was typed");

                        break;

                    case ALT_L:
                        // getReadyStatus closes TwainManager in its finally. startAcquire then
                        // lists the sources again and leaves the manager open for a later
                        // transfer.
                        if (getReadyStatus(currentHandle)){
                            startAcquire(currentHandle);
                          bug.logMessage(this, "ALT-L was typed");
                        }
                        break;

                }

        }
}
