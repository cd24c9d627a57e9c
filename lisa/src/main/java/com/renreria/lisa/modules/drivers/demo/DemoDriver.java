package com.renreria.lisa.modules.drivers.demo;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.acquire.AcquireMediaService;
import com.renreria.lisa.modules.debugger.Debug;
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
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterNumber;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.OperatorStack;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.image.treatments.basic.ContrastTreatment;
import com.renreria.lisa.modules.image.treatments.basic.DespeckleTreatment;
import com.renreria.lisa.modules.image.treatments.basic.EdgeEnhancementTreatment;
import com.renreria.lisa.modules.image.treatments.basic.GammaTreatment;
import com.renreria.lisa.modules.image.treatments.basic.SharpenTreatment;
import com.renreria.lisa.modules.image.treatments.basic.SoftenTreatment;
import com.renreria.lisa.modules.image.treatments.basic.UnSharpenTreatment;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 *
 * The Demo/Template driver. Demonstrates the main methodology of how to create
 * and implement a LISA driver.
 */
public class DemoDriver extends Module implements DeviceDriver{

    private DebuggerService bug;
    private ImageService imageService;
    private DriverService driverService;
    private GuiParameterService guiParameterService;
    private TreatmentService treatmentService;
    private XRayExposureService exposureService;
    private FormatService formatService;
    private AcquireMediaService acquireService;
    private I18NService i18n;
    private ResourceBundle myBundle = null;
    private ImageRecoveryService imageRecoveryService;
    private List<DeviceHardwareHandle> handles = new ArrayList<DeviceHardwareHandle>();
    private List<DeviceMode> modes = new ArrayList<DeviceMode>();
    private DemoDriverPanel panel = null;
    private int releaseTrigger = 0;
    private boolean largeImageFlag = false;
    DriverThread acquireMediaThread = null;
    List<MediaItem> media = new ArrayList<MediaItem>();
    private double simulatedDelayTime = 5d;
    /**
     * device driver listeners containter.
     */
    private transient ArrayList<DeviceDriverListener> deviceDriverListenerList;
    private boolean abortAttemptFailed = false;

    @Override
    public List<String> moduleDependencies() {
        // These names must match the module names looked up in initialize.
        return Arrays.asList(new String[]{"image", "debugger", "drivers", "treatment", "parameters", "exposure", "i18n", "acquire", "imageRecovery", "format"});
    }

    @Override
    public void initialize(Properties config) throws ApplicationException {
        // get module references
        ModuleManager mm = Application.getUtilities().getModuleManager();
        bug = (DebuggerService) mm.getModule("debugger");
        imageService = (ImageService) mm.getModule("image");
        driverService = (DriverService) mm.getModule("drivers");
        guiParameterService = (GuiParameterService) mm.getModule("parameters");
        treatmentService = (TreatmentService) mm.getModule("treatment");
        exposureService = (XRayExposureService) mm.getModule("exposure");
        i18n = (I18NService) mm.getModule("i18n");
        formatService = (FormatService) mm.getModule("format");
        acquireService = (AcquireMediaService) mm.getModule("acquire");
        imageRecoveryService= (ImageRecoveryService) mm.getModule("imageRecovery");
        // The default bundle is registered before getBundle is asked for the same name.
        i18n.registerDefaultRB(this, "com.renreria.lisa.modules.drivers.demo.DemoDriverText");
        myBundle = i18n.getBundle("com.renreria.lisa.modules.drivers.demo.DemoDriverText");
        // This is the only handle, and its index 0 pairs with the single mode added below. getMode
        // and setMode rely on that pairing.
        MinDummyHandle h = new MinDummyHandle(true, myBundle.getString("Demonstration.Driver"), 0);
        handles.add(h);
        DeviceMode m = new DeviceMode(false, 0, false, false, 0L);
        modes.add(m);
        // register self to the driver module
        driverService.registerDriver(this);
    }

    /**
     * Called before application shutdown.
     *
     * @throws ApplicationException
     */
    public void destroy()
            throws ApplicationException {
        // nothing
    }

    // DeviceDriver methods
    /**
     * Return the list of hardware handles That represent the hardware that this
     * DeviceDriver drives.
     *
     * @return the list of hardware handles.
     */
    public List<DeviceHardwareHandle> getHardwareHandles() {
        return handles;
    }

    /**
     * Returns a GUI that is to be displayed by the LISA user interface. The
     * typical use of this panel is for the driver to display a configuration
     * GUI and/or and acquisition panel.
     *
     * @param handle The hardware handle to return the auxilary panel for. May
     * be null for global panel.
     * @return The configuration GUI JPanel or null if this driver does not
     * implement this feature.
     *
     * @throws ApplicationException
     */
    public JPanel getJPanel(final DeviceHardwareHandle handle)
            throws ApplicationException {


        // Each call builds a new panel and replaces the field. captureMedia and the "get" command
        // read the check boxes of the most recent panel, so getJPanel must run before the first
        // capture.
        panel = new DemoDriverPanel();
        panel.autoExposeCheckBox.setText(myBundle.getString("Demo.Driver.checkbox"));
        panel.titleLabel.setText(myBundle.getString("Demonstration.Driver"));

        panel.simulateExposureButton.setText(myBundle.getString("Demo.Driver.Simulate.X-Ray.Exposure"));
        panel.largeImageTestButton.setText(myBundle.getString("Demo.Driver.Large.Image.Test"));

        panel.CatTeethImages.setText(myBundle.getString("Demo.Drivers.Cat.Teeth.Images.Vet"));
        panel.SmallAnimalImages.setText(myBundle.getString("Demo.Drivers.Smal.Animal.Images.Vet"));
        panel.EquineImages.setText(myBundle.getString("Demo.Drivers.Equine.Images.Vet"));
        panel.AdultImages.setText(myBundle.getString("demo.driver.adult.images.Human"));
        panel.PanImages.setText(myBundle.getString("demo.driver.pan.images.Human"));
        panel.DogTeethImages.setText(myBundle.getString("Demo.Drivers.Dog.Teeth.Images.Vet"));
        // Both buttons stay hidden, but their listeners are still attached below. Making them
        // visible is enough to enable the manual release.
        panel.simulateExposureButton.setVisible(false);
        panel.largeImageTestButton.setVisible(false);
        // When the format is neither veterinary nor dental, visibility keeps the panel's defaults
        // and no image box is selected here.
        if (formatService.isVetFormat()) {
            panel.CatTeethImages.setVisible(true);
            panel.DogTeethImages.setVisible(true);
            panel.PanImages.setVisible(false);
            panel.AdultImages.setVisible(false);
            panel.EquineImages.setVisible(true);
            panel.SmallAnimalImages.setVisible(true);
            panel.CatTeethImages.setSelected(true);
        } else if (formatService.isDentalFormat()) {
            panel.CatTeethImages.setVisible(false);
            panel.DogTeethImages.setVisible(false);
            panel.PanImages.setVisible(true);
            panel.AdultImages.setVisible(true);
            panel.EquineImages.setVisible(false);
            panel.SmallAnimalImages.setVisible(false);
            panel.AdultImages.setSelected(true);
        }

        // The listeners write fields read by the capture thread. The only handshake between the
        // threads is the non-zero check in manual exposure.
        panel.simulateExposureButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                releaseTrigger = 1;
                largeImageFlag = false;
            }
        });

        panel.largeImageTestButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                releaseTrigger = 1;
                largeImageFlag = true;
            }
        });

        JPanel servicePanel = exposureService.getExposurePanel();
        return exposureService.panelWrapperHelper(panel, servicePanel);
    }

    public JPanel getAuxilaryPanel(DeviceHardwareHandle handle) throws ApplicationException {
        GuiParameterSet parent2 = (GuiParameterSet) guiParameterService.GUIParameterFactory("GuiParameterSet", myBundle.getString("demo.driver.config.parameters.label"), myBundle.getString("demo.driver.config.parameters.tooltip"), 1, true);
        GuiParameterNumber timeDelay = (GuiParameterNumber) guiParameterService.GUIParameterFactory("GuiParameterNumber", myBundle.getString("demo.driver.Time.Delay.label"), myBundle.getString("Demo.Driver.Time.Delay"), 1, true);
        // The field starts the parameter, so a rebuilt panel shows the last chosen delay rather
        // than the default.
        timeDelay.setInitialValue(simulatedDelayTime);
        parent2.add(timeDelay);
        timeDelay.addGUIParameterChangeListener(new GuiParameterChangeListener() {

            public void dataChanged(GuiParameterData data, boolean adjusting) throws ApplicationException {
                // Updates made while the control is still adjusting are ignored. Only the settled
                // value is stored.
                if (!adjusting) {
                    simulatedDelayTime = ((GuiParameterNumber) data).getValue().doubleValue();
                    Debug.write("Changed value to: " + simulatedDelayTime);
                }
            }
        });
        return parent2.getJPanel();
    }

    /**
     * Return the localized lable for this driver
     *
     * @return the localized lable NOTE a MUST implement method.
     *
     */
    public String getLocalizedLabel() {
        return myBundle.getString("demo.driver.local.lable");
    }

    /**
     * Figure out and return the About Info string for the given handle. This
     * string is shown in the about box of the LISA acquisition panel.
     *
     * @param handle The hardware handle to return the info string for.
     * @param theTextArea The text area to setText() to the result or use as the
     * tool tip of, if the DeviceDriver doesn't setText to it. If this is null
     * then the Device driver should NOT set the tool tip or text of it. If this
     * is not null then the Device driver should SetTextTo the result or use as
     * the tool tip of it. If not, then this = null, and the result is returned
     * by the method.
     *
     * @return the The string to display to identify this device/driver or the
     * text area (at runtime.
     * @throws ApplicationException Thrown on errors.
     *
     */
    public String getDeviceAboutInfo(DeviceHardwareHandle handle, JTextArea theTextArea)
            throws ApplicationException {

        StringBuffer sb = new StringBuffer();
        sb.append(myBundle.getString("Demo.Driver.About.Info"));
        sb.append("\n");
        // The handle is dereferenced, so it must not be null here.
        sb.append((handle.getLocalizedLabel()));
        sb.append("\n");
        sb.append(myBundle.getString("Demo.Driver.Version"));
        sb.append("\n");
        sb.append(myBundle.getString("Demo.Driver.Description"));
        String retString = sb.toString();
        // With a null text area, the text is only returned.
        if (theTextArea != null) {
            theTextArea.setText(retString);
            // Moving the caret to the start keeps the text area showing the first line instead of
            // the end.
            theTextArea.setCaretPosition(0);
        }
        return retString;
    }

    /**
     * Figure out and return the About Info string for the given handle. This
     * string is shown in the about box of the LISA acquisition panel.
     *
     * @param handle The hardware handle to retun the info string for.
     *
     * @return the The string to display to identify this device/driver or the
     * text area (at runtime.
     * @throws ApplicationException Thrown on errors.
     *
     */
    public String getDeviceAboutInfo(DeviceHardwareHandle handle)
            throws ApplicationException {

        return getDeviceAboutInfo(handle, null);
    }

    /**
     * This message returns the hardware settable capability for the specified
     * hardware handle. Invalid hardware handles provoke an ApplicationException
     * Major (67).
     *
     * @param handle The DeviceHardwareHandle to return the mode for.
     * @return the current modes for the device.
     * @throws ApplicationException See above.
     */
    public DeviceMode getMode(DeviceHardwareHandle handle)
            throws ApplicationException {
        // Only MinDummyHandle is accepted. Its index selects the mode directly, so only index 0
        // exists, and any other index throws IndexOutOfBoundsException from the list.
        DeviceMode mode = null;
        if (handle instanceof MinDummyHandle) {
            int index = ((MinDummyHandle) handle).getIndex();
            mode = modes.get(index);
        } else {
            throw new ApplicationException("Error 67: Invalid handle passed into getMode.");

        }
        return mode;
    }

    /**
     * This message sets the mode for the given DeviceHardwareHandle. Invalid
     * hardware handles provoke an ApplicationException Major (67). The
     * driver fires deviceReady() on the listeners attached to this driver
     * after a short delay.
     *
     *
     * @param handle The DeviceHardwareHandle to set the mode for.
     * @throws ApplicationException see above
     *
     */
    public void setMode(final DeviceHardwareHandle handle, DeviceMode mode)
            throws ApplicationException {

        if (handle instanceof MinDummyHandle) {
            int index = ((MinDummyHandle) handle).getIndex();
            // The mode is replaced in place at the handle's index. The handle must therefore carry
            // an index that already exists in modes.
            modes.set(index, mode);


        } else {
            throw new ApplicationException("Error 67: Invalid handle passed into getMode.");

        }
        (new DriverThread(new Runnable() {

            public void run() {
                try {
                    // deviceReady is always fired two seconds after setMode, on a separate thread,
                    // whatever mode was set.
                    Thread.sleep(2000);
                    fireDeviceDriverListenerDeviceReady(DemoDriver.this, handle);


                } catch (ApplicationException ee) {
                    // An ApplicationException from a listener shuts the application down with that
                    // cause. Any other exception, including an interrupted sleep, shuts it down
                    // without one.
                    Application.getInstance().requestApplicationShutdown(ee);
                } catch (Exception ee) {
                    Application.getInstance().requestApplicationShutdown();
                }
            }
        })).start();
    }

    /**
     * Start media acqisition from the instance of the device represented by the
     * given hardware handle.
     *
     * @param handle The hardware handle that represents the device instance to
     * get media from.
     *
     * @throws ApplicationException
     */
    public void captureMedia(final DeviceHardwareHandle handle)
            throws ApplicationException {
        bug.logMessage(this, "shutdownDevice called for: " + handle.getLocalizedLabel());
        // A capture still in progress is terminated first, because acquireMediaThread and media
        // are replaced below and the old thread would lose its reference.
        if (acquireMediaThread != null) {
            bug.logMessage(this, "Stopping the existing acquireMediaThread");
            acquireMediaThread.terminate();
            // This is a bounded busy wait with no sleep, so how long it lasts depends on CPU
            // speed. When the count runs out, capture continues even if the old thread still
            // reports running.
            for (int x = 0; x < 16777215; x++) {
                if (acquireMediaThread.isStopped()) {
                    bug.logMessage(this, "acquireMediaThread has stopped");
                    break;
                }
            }
        }
        // A failed abort from an earlier capture must not carry over. Without this reset, every
        // command of the new chain would terminate at once and report aborted.
        abortAttemptFailed = false;
        // The list is replaced rather than cleared, so a caller still holding the list from the
        // previous capture keeps its items.
        media = new ArrayList();
        final DemoDriver driver = this;
        bug.logMessage(this, "Defining the acquireMediaThread");
        // A fresh thread is built for each capture. All commands must be registered before the
        // executeCommand chain below refers to them by name.
        acquireMediaThread = new DriverThread();

        /*1-Definition of the Driver initial actions */
        acquireMediaThread.registerCommand("start", new Runnable() {

            public void run() {
                try {
                    // Resetting the trigger here makes a button press made before this capture
                    // started not end manual exposure straight away.
                    releaseTrigger = 0;
                    if (abortAttemptFailed) {
                        acquireMediaThread.terminate();
                        fireDeviceDriverListenerDeviceCaptureAborted(driver, handle);

                    } else {
                        Thread.sleep(500L);
                        fireDeviceDriverListenerDeviceReady(driver, handle);
                    }

                } catch (ApplicationException ee) {
                    Application.getInstance().requestApplicationShutdown(ee);
                } catch (Exception ee) {
                    Application.getInstance().requestApplicationShutdown();
                }
            }
        });

        /*2-Definition of the Driver is Ready Action*/
        acquireMediaThread.registerCommand("fireWillCapture", new Runnable() {

            public void run() {
                try {
                    fireDeviceDriverListenerDeviceCaptureWillStart(driver, handle);
                } catch (ApplicationException ex) {
                    Logger.getLogger(DemoDriver.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        /*3-Definition of the Auto expose Action*/
        acquireMediaThread.registerCommand("autoexpose", (int) Math.round(simulatedDelayTime * 10), 100, new Runnable() {

            public void run() {
                // Auto exposure only watches for a failed abort. Otherwise it just uses up its
                // repeat count, which is what produces the delay.
                if (abortAttemptFailed) {
                    try {
                        acquireMediaThread.terminate();
                        fireDeviceDriverListenerDeviceCaptureAborted(driver, handle);
                    } catch (ApplicationException ex) {
                        Logger.getLogger(DemoDriver.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });

        /*4-Definition of the Manual Expose Action*/
        acquireMediaThread.registerCommand("manualexpose", 16777215, 100, new Runnable() {

            public void run() {
                // On every pass the abort flag is checked before the trigger, so a failed abort
                // wins over a pending release.
                if (abortAttemptFailed) {
                    try {
                        acquireMediaThread.terminate();
                        fireDeviceDriverListenerDeviceCaptureAborted(driver, handle);
                    } catch (ApplicationException ex) {
                        Logger.getLogger(DemoDriver.class.getName()).log(Level.SEVERE, null, ex);
                    }

                } else if (releaseTrigger != 0) {
                    // This leaves the repeat loop early so the chain moves on to "get". If it is
                    // never reached, "get" runs only after the full repeat count.
                    acquireMediaThread.finishCommandLoop();
                }
            }
        });

        /*5-Definition of the Capture Media Action*/
        acquireMediaThread.registerCommand("get", new Runnable() {

            public void run() {
                try {
                    // The abort flag is checked at the start of each command because captureAbort
                    // sets it only when it could not stop the thread. The thread then stops itself
                    // at the next check.
                    if (abortAttemptFailed) {
                        acquireMediaThread.terminate();
                        fireDeviceDriverListenerDeviceCaptureAborted(driver, handle);
                    } else {
                        // Listeners get deviceCaptureStarted before the image lookup, so they see
                        // it even when the lookup fails.
                        fireDeviceDriverListenerDeviceCaptureStarted(driver, handle);
                        String placeholderName = acquireService.getPlaceholderName();
                        // The order of these checks sets the priority if several boxes were
                        // selected. Adult images use index 6 with no name prefix. With no box
                        // selected, the index stays 0 and the name stays unprefixed.
                        int Index = 0;
                        if (panel.CatTeethImages.isSelected()) {
                            Index = 1;
                            placeholderName = "C-" + placeholderName;
                        } else if (panel.SmallAnimalImages.isSelected()) {
                            Index = 2;
                            placeholderName = "B-" + placeholderName;
                        } else if (panel.EquineImages.isSelected()) {
                            Index = 3;
                            placeholderName = "E-" + placeholderName;
                        } else if (panel.PanImages.isSelected()) {
                            Index = 4;
                            placeholderName = "P-" + placeholderName;
                        } else if (panel.DogTeethImages.isSelected()) {
                            Index = 5;
                            placeholderName = "D-" + placeholderName;
                        } else if (panel.AdultImages.isSelected()) {
                            Index = 6;
                        }

                        // The lookup by prefixed placeholder name comes first. For example, "C-"
                        // plus the service's placeholder name is tried for cat teeth, and the
                        // index lookup is used only when the name lookup finds nothing.
                        MediaItem mediaItem = imageService.findImageWrapper(placeholderName);

                        // If both lookups return null, the next line throws. The outer catch then
                        // requests application shutdown.
                        if (mediaItem == null) {
                            mediaItem = imageService.findImageWrapper(Index);
                        }

                        mediaItem.setSeriesId(null);
                        if (mediaItem instanceof ImageWrapper) {
                            ImageWrapper wrapper = (ImageWrapper) mediaItem;
                            // The wrapper's final image is saved before any of the stacks below
                            // are replaced. The recovery copy therefore reflects the item as
                            // found, not the treatments attached here.
                            imageRecoveryService.saveImageNow(wrapper.getFinalImage().getAsBufferedImage());
                            // Default Treatments are set for the Current capture
                            // -- we've got to attach any current/default treatment we may have set
                            wrapper.setDeviceTreatmentStack(treatmentService.getTreatmentStack());
                            wrapper.setPreTreatmentStack(treatmentService.getTreatmentStack());
                            wrapper.setTreatmentStack(treatmentService.getTreatmentStack());
                            wrapper.setAnnotationStack(treatmentService.getAnnotationStack());
                            wrapper.setMetaDataStack(treatmentService.getMetaDataStack());

                            // Optional pre-treatments listed in a local text file, one per line
                            String urls = "eva.txt";
                            // The relative file name is resolved against the process working
                            // directory. When the file is absent, no extra pre-treatments are
                            // added and capture proceeds.
                            File file = new File(urls);
                            OperatorStack preTreatmentStack = wrapper.getPreTreatmentStack();
                            if (file.exists()) {
                                BufferedReader readfile = null;
                                try {
                                    readfile = new BufferedReader(new FileReader(file));
                                    String line = "";
                                    String[] parts = null;
                                    // The file format is one treatment per line: a name, then
                                    // comma-separated arguments. For example, "gamma,1.2" gives
                                    // the name "gamma" and the value 1.2. "soften,x,0.5,3" passes
                                    // the string "x", the double 0.5 and the int 3.
                                    while ((line = readfile.readLine()) != null) {

                                        // Only the text before the first comma is used as the
                                        // name. It is not trimmed, so "gamma ,1.2" matches no
                                        // branch and is ignored.
                                        parts = line.split(",");
                                        if (line.contains(",")) {
                                            line = parts[0];
                                        }

                                        // Any line containing "//" anywhere is skipped entirely.
                                        // This lets the file carry comment lines.
                                        if (!line.contains("//")) {
                                            try {
                                                // Names match case-insensitively. A name that
                                                // matches no branch is ignored without logging. Each
                                                // name that takes arguments expects exactly the
                                                // fields read in its branch.
                                                if (line.equalsIgnoreCase("window.level.gamma")) {
                                                    preTreatmentStack.addOperator(treatmentService.getTreatment(line));
                                                } else if (line.equalsIgnoreCase("contrast")) {
                                                    ContrastTreatment co = (ContrastTreatment) treatmentService.getTreatment(line);
                                                    // Argument fields are parsed with Double and
                                                    // Integer, so they must hold plain numbers without
                                                    // surrounding spaces.
                                                    co.initData(new Double(parts[1]).doubleValue());
                                                    preTreatmentStack.addOperator(co);
                                                } else if (line.equalsIgnoreCase("gamma")) {
                                                    GammaTreatment gGa = (GammaTreatment) treatmentService.getTreatment(line);
                                                    gGa.initData(new Double(parts[1]).doubleValue());
                                                    preTreatmentStack.addOperator(gGa);
                                                } else if (line.equalsIgnoreCase("linear.stretch")) {
                                                    preTreatmentStack.addOperator(treatmentService.getTreatment(line));
                                                } else if (line.equalsIgnoreCase("equalization")) {
                                                    preTreatmentStack.addOperator(treatmentService.getTreatment(line));
                                                } else if (line.equalsIgnoreCase("despeckle")) {
                                                    DespeckleTreatment des = (DespeckleTreatment) treatmentService.getTreatment(line);
                                                    des.initData(parts[1], new Integer(parts[2]).intValue());
                                                    preTreatmentStack.addOperator(des);
                                                } else if (line.equalsIgnoreCase("soften")) {
                                                    SoftenTreatment soft = (SoftenTreatment) treatmentService.getTreatment(line);
                                                    soft.initData(parts[1], new Double(parts[2]).doubleValue(), new Integer(parts[3]).intValue());
                                                    preTreatmentStack.addOperator(soft);
                                                } else if (line.equalsIgnoreCase("sharpen")) {
                                                    SharpenTreatment shar = (SharpenTreatment) treatmentService.getTreatment(line);
                                                    shar.initData(new Double(parts[1]).doubleValue());
                                                    preTreatmentStack.addOperator(shar);
                                                } else if (line.equalsIgnoreCase("auto.crop")) {
                                                    preTreatmentStack.addOperator(treatmentService.getTreatment(line));
                                                } else if (line.equalsIgnoreCase("edge.enhancement")) {
                                                    EdgeEnhancementTreatment edge = (EdgeEnhancementTreatment) treatmentService.getTreatment(line);
                                                    edge.initData(parts[1], parts[2]);
                                                    preTreatmentStack.addOperator(edge);
                                                } else if (line.equalsIgnoreCase("brightness.contrast.gamma")) {
                                                    preTreatmentStack.addOperator(treatmentService.getTreatment(line));
                                                } else if (line.equalsIgnoreCase("local.linear.stretch")) {
                                                    preTreatmentStack.addOperator(treatmentService.getTreatment(line));
                                                } else if (line.equalsIgnoreCase("unsharpen")) {
                                                    UnSharpenTreatment unsharpen = (UnSharpenTreatment) treatmentService.getTreatment(line);
                                                    unsharpen.initData(new Double(parts[1]).doubleValue(), new Integer(parts[2]).intValue());
                                                    preTreatmentStack.addOperator(unsharpen);
                                                } else if (line.equalsIgnoreCase("invert")) {
                                                    preTreatmentStack.addOperator(treatmentService.getTreatment(line));
                                                }
                                            } catch (ApplicationException ae) {
                                                // A rejected name or missing or unreadable
                                                // arguments are logged per line. The remaining
                                                // lines are still read.
                                                bug.logMessage(this, "Invalid Treatment name:" + line);
                                            } catch (RuntimeException re) {
                                                bug.logMessage(this, "Invalid Treatment arguments:" + line);
                                            }
                                        }
                                    }
                                } catch (FileNotFoundException fe) {
                                    bug.logMessage(this, fe.toString());
                                } catch (IOException e) {
                                    bug.logMessage(this, e.toString());
                                } finally {
                                    if (readfile != null) {
                                        try {
                                            readfile.close();
                                        } catch (IOException ce) {
                                            bug.logMessage(this, ce.toString());
                                        }
                                    }
                                }
                            }

                            wrapper.getFinalImage();
                        }
                        // Adding Header Meta Data values to keys
                        exposureService.setMetaDataKeys(mediaItem);
                        // Annotative MetaData setting
                        mediaItem.setMetaDataValue("hardware.manufacturer", "SampleVendor");
                        mediaItem.setMetaDataValue("hardware.device.sn", "DemoDriver");
                        mediaItem.setMetaDataValue("image.modality", "DR");
                        mediaItem.setMetaDataValue("image.type", "ORIGINAL, PRIMARY");
                        mediaItem.setMetaDataValue("hardware.type", "DEMO");
                        mediaItem.setMetaDataValue("hardware.manufacturer.model.name", "DEMO");

                        // The item is added to media before deviceCaptureComplete fires. Listeners
                        // that call getMediaItem in response therefore find it.
                        media.add(mediaItem);
                        Thread.sleep(300);
                        // The abort flag is checked again after the pause. An abort that fails
                        // during those 300 ms still reports aborted, even though the item is
                        // already in media.
                        if (abortAttemptFailed) {
                            acquireMediaThread.terminate();
                            fireDeviceDriverListenerDeviceCaptureAborted(driver, handle);
                        } else {
                            fireDeviceDriverListenerDeviceCaptureComplete(driver, handle);
                        }
                    }
                } catch (ApplicationException ee) {
                    Application.getInstance().requestApplicationShutdown(ee);
                } catch (Exception ee) {
                    Application.getInstance().requestApplicationShutdown();
                }
            }
        });

        /*Defining the command chain*/
        bug.logMessage(this, "Setting the command chain for acquireMediaThread");

        // executeCommand only queues commands by name. Their order here is the capture sequence:
        // start, will-capture, one exposure variant, get, then stop.
        acquireMediaThread.executeCommand("start");
        acquireMediaThread.executeCommand("fireWillCapture");
        // The check box is read once, when the chain is built. Toggling it during a capture has no
        // effect on that capture.
        if (panel.autoExposeCheckBox.isSelected()) {
            acquireMediaThread.executeCommand("autoexpose");
        } else {
            acquireMediaThread.executeCommand("manualexpose");
        }
        acquireMediaThread.executeCommand("get");
        acquireMediaThread.executeThreadStop();
        // Nothing registered above runs until this call. captureMedia returns at once, and all
        // results arrive through listener events.
        acquireMediaThread.start();
    }

    /**
     * Stop capture NOTE the driver should fire a deviceCaptureAborted() or a
     * deviceCaptureComplete() in response depending on how far the capture has
     * progressed.
     *
     * @param handle The hardware handle that represents the device instance to
     * get media from.
     *
     * @throws ApplicationException
     */
    public void captureStop(final DeviceHardwareHandle handle)
            throws ApplicationException {
        // Completion is always reported after one second, on its own thread. The capture thread
        // and media are left untouched, whatever stage the capture reached.
        bug.logMessage(this, "captureStop called for: " + handle.getLocalizedLabel());
        (new DriverThread(new Runnable() {

            public void run() {
                try {
                    Thread.sleep(1000);
                    fireDeviceDriverListenerDeviceCaptureComplete(DemoDriver.this, handle);
                } catch (ApplicationException ee) {
                    Application.getInstance().requestApplicationShutdown(ee);
                } catch (Exception ee) {
                    Application.getInstance().requestApplicationShutdown();
                }
            }
        })).start();
    }

    /**
     * This returns null instead of an empty list when nothing was captured. It hands out the live
     * list for the current capture and ignores the handle.
     */
    public List<MediaItem> getMediaItem(DeviceHardwareHandle dhh) throws ApplicationException {

        if (media.size() > 0) {
            return media;
        }
        return null;
    }

    /**
     * Tell the hardware it was it's time in the sun and present is adieu...
     * This method is called when a new device instance is chosen via the
     * Configuration Panel. Some hardware might just need to update a variable
     * indicating what hardware instance is selected, others might manipulate
     * hardware and some drivers might treat this as a command to export a
     * graphic user interface for this device
     *
     * @param handle The hardware handle that represents the device instance to
     * select.
     *
     * @throws ApplicationException
     */
    public void selectDevice(DeviceHardwareHandle handle)
            throws ApplicationException {

        // This fires on the caller's thread at once, unlike the wake and sleep calls, which fire
        // later from their own threads.
        fireDeviceDriverNewDeviceSelected(this, handle);
    }

    /**
     * Shutdown a device instance. This method is used by the configuration GUI
     * to tell the hardware (device) instance to "shutdown" saving it's current
     * state. (LISA won't keep references to the DeviceHardwareHandle past the
     * shutdown call).
     *
     * @param handle The hardware handle that represents the device instance to
     * shutdown.
     *
     * @throws ApplicationException Thrown if a device (hardware) error occurs.
     */
    public void deselectDevice(DeviceHardwareHandle handle)
            throws ApplicationException {

        fireDeviceDriverDeviceDeselected(this, handle);
    }

    /**
     * Wake up a device instance.
     *
     * @param handle The hardware handle that represents the device instance to
     * wake up.
     *
     * @throws ApplicationException Thrown if a device (hardware) error occurs.
     */
    public void wakeupDevice(final DeviceHardwareHandle handle)
            throws ApplicationException {

        (new DriverThread(new Runnable() {

            public void run() {
                try {
                    Thread.sleep(2000);
                    fireDeviceDriverListenerDeviceNotReady(DemoDriver.this, handle);
                } catch (ApplicationException ee) {
                    Application.getInstance().requestApplicationShutdown(ee);
                } catch (Exception ee) {
                    Application.getInstance().requestApplicationShutdown();
                }
            }
        })).start();
    }

    /**
     * Sleep a device instance. This is used by the configuration GUI to tell
     * the hardware (device) instance that it should cleanup any resources that
     * it doesn't need to hold when it's asleep.
     *
     * @param handle The hardware handle that represents the device instance to
     * sleep.
     *
     * @throws ApplicationException Thrown if a device (hardware) error occurs.
     */
    public void sleepDevice(final DeviceHardwareHandle handle)
            throws ApplicationException {
        (new DriverThread(new Runnable() {

            public void run() {
                try {
                    // The event is fired two seconds later from a separate thread. sleepDevice
                    // returns before listeners are told.
                    Thread.sleep(2000);
                    fireDeviceDriverListenerDeviceNotReady(DemoDriver.this, handle);
                } catch (ApplicationException ee) {
                    Application.getInstance().requestApplicationShutdown(ee);
                } catch (Exception ee) {
                    Application.getInstance().requestApplicationShutdown();
                }
            }
        })).start();
    }

    /**
     * Asks the instance whether or not it is ready
     *
     * @param handle the handle of the device in question
     * @return yes/no question
     *
     * @throws ApplicationException
     */
    public boolean isReady(DeviceHardwareHandle handle)
            throws ApplicationException {
        // This reports ready for any handle, including one this driver did not create.
        return true;
    }

    /**
     * Return a data structure containing the device configuration data. This
     * data structure contains device configuration settings that are stored
     * (persisted) by LISA.
     *
     * @param handle The hardware handle that represents the device instance to
     * get the config from.
     * @return The Config to store
     *
     * @throws ApplicationException Thrown if a device (hardware) error occurs.
     */
    public DeviceData getDeviceConfig(DeviceHardwareHandle handle)
            throws ApplicationException {
        bug.logMessage(this, "getDeviceConfig called for: " + handle.getLocalizedLabel());
        // Every call returns a new object of the same kind. The pre-process, process and
        // post-process getters do the same.
        return new myDeviceData();

    }

    /**
     * Set the device configuration data. This data is set when LISA starts up.
     * The device configuration data consists of configuration settings that are
     * stored (persisted) by LISA
     *
     * @param handle The hardware handle that represents the device instance to
     * set the config.
     * @param theConfiguration The Config to set
     *
     * @throws ApplicationException Thrown if a device (hardware) error occurs.
     */
    public void setDeviceConfig(DeviceHardwareHandle handle, DeviceData theConfiguration)
            throws ApplicationException {
        bug.logMessage(this, "setDeviceConfig called for: " + handle.getLocalizedLabel());
    }

    /**
     * Get preprocessor configuration.
     *
     * @param theHandle The handle of the. desired device instance to fetch
     * preprocessor configuration info for.
     *
     * @return the preprocessor configuration for the given device. the
     * concrete object is created by the device driver. It is persisted by LISA
     * in the application session file.
     *
     * @throws ApplicationException Thrown if the hardware handle is invalid or
     * on other errors.
     */
    public DeviceData getPreProcessConfig(DeviceHardwareHandle theHandle)
            throws ApplicationException {
        bug.logMessage(this, "getPreProcessConfig called for: " + theHandle.getLocalizedLabel());
        return new myDeviceData();
    }

    /**
     * Set preprocessor configuration.
     *
     * @param theHandle The handle of the device instance to set preprocessor
     * configuration info for.
     * @param theConfiguration The preprocessor configuration to set. This data
     * is created by the device driver. It is persisted by LISA in the
     * application session file.
     *
     * @throws ApplicationException Thrown if the hardware handle is invalid or
     * on other errors.
     */
    public void setPreProcessConfig(DeviceHardwareHandle theHandle, DeviceData theConfiguration)
            throws ApplicationException {
        bug.logMessage(this, "setPreProcessConfig called for: " + theHandle.getLocalizedLabel());
    }

    /**
     * Get processor configuration.
     *
     * @param theHandle The handle of the. desired device instance to fetch
     * processor configuration info for.
     *
     * @return the processor configuration for the given device. the concrete
     * object is created by the device driver. It is persisted by LISA in the
     * application session file.
     *
     * @throws ApplicationException Thrown if the hardware handle is invalid or
     * on other errors.
     */
    public DeviceData getProcessConfig(DeviceHardwareHandle theHandle)
            throws ApplicationException {
        bug.logMessage(this, "getProcessConfig called for: " + theHandle.getLocalizedLabel());
        return new myDeviceData();

    }

    /**
     * Set processor configuration.
     *
     * @param theHandle The handle of the device instance to set processor
     * configuration info for.
     * @param theConfiguration The processor configuration to set. This data is
     * created by the device driver. It is persisted by LISA in the application
     * session file.
     *
     * @throws ApplicationException Thrown if the hardware handle is invalid or
     * on other errors.
     */
    public void setProcessConfig(DeviceHardwareHandle theHandle, DeviceData theConfiguration)
            throws ApplicationException {
        bug.logMessage(this, "setProcessConfig called for: " + theHandle.getLocalizedLabel());
    }

    /**
     * Get postprocessor configuration.
     *
     * @param theHandle The handle of the. desired device instance to fetch
     * postprocessor configuration info for.
     *
     * @return the postprocessor configuration for the given device. the
     * concrete object is created by the device driver. It is persisted by LISA
     * in the application session file.
     *
     * @throws ApplicationException Thrown if the hardware handle is invalid or
     * on other errors.
     */
    public DeviceData getPostProcessConfig(DeviceHardwareHandle theHandle)
            throws ApplicationException {
        bug.logMessage(this, "getPostProcessConfig called for: " + theHandle.getLocalizedLabel());
        return new myDeviceData();
    }

    /**
     * Set postprocessor configuration.
     *
     * @param theHandle The handle of the device instance to set postprocessor
     * configuration info for.
     * @param theConfiguration The postprocessor configuration to set. This data
     * is created by the device driver. It is persisted by LISA in the
     * application session file.
     *
     * @throws ApplicationException Thrown if the hardware handle is invalid or
     * on other errors.
     */
    public void setPostProcessConfig(DeviceHardwareHandle theHandle, DeviceData theConfiguration)
            throws ApplicationException {
        bug.logMessage(this, "setPostProcessConfig called for: " + theHandle.getLocalizedLabel());
    }

    /**
     * Register a device listener interested in all asynchronous events
     * generateds by this device driver.
     *
     * @param dl The device (driver) listener
     */
    public synchronized void registerDeviceDriverListener(DeviceDriverListener dl) {

        // The listener list is created lazily. Until the first registration, every fire method
        // returns without doing anything.
        if (deviceDriverListenerList == null) {
            deviceDriverListenerList = new ArrayList<DeviceDriverListener>();
        }

        // Duplicates are not checked, so a listener registered twice receives each event twice.
        synchronized (deviceDriverListenerList) {
            deviceDriverListenerList.add(dl);
        }
    }

    /**
     * Remove a device listener interested in all asynchronous events generateds
     * by this device driver.
     *
     * @param dl The device (driver) listener
     */
    public synchronized void removeDeviceDriverListener(DeviceDriverListener dl) {

        if (deviceDriverListenerList != null) {
            // ArrayList.remove drops only the first matching entry. Removing a listener that was
            // never registered does nothing.
            synchronized (deviceDriverListenerList) {
                deviceDriverListenerList.remove(dl);
            }
        }
    }

    /**
     * Fire a deviceError event to all device drivers.
     *
     * @param sender The device driver firing the event.
     * @param hwh The relevant hardware handle.
     * @param message An English error message NOT to be localized.
     *
     * @throws ApplicationException Propagated from the listeners.
     */
    private void fireDeviceDriverListenerDeviceError(DeviceDriver sender, DeviceHardwareHandle hwh, String message)
            throws ApplicationException {
        bug.logMessage(this, "Firing DeviceError");

        if (deviceDriverListenerList == null) {
            return;
        }

        // Make a copy of the list in case the list is modified
        // during the event firing.
        ArrayList listenerList;
        // Dispatch runs on the copy, so a listener registering or removing during the callback
        // does not change the current delivery.
        synchronized (deviceDriverListenerList) {
            listenerList = (ArrayList) deviceDriverListenerList.clone();
        }

        // Delivery is in registration order. An exception from one listener stops delivery to the
        // listeners after it and propagates to the caller.
        for (int i = 0; i < listenerList.size(); i++) {
            DeviceDriverListener anAsyncThread = (DeviceDriverListener) listenerList.get(i);
            anAsyncThread.deviceError(sender, hwh, message);
        }
    }

    /**
     * Fire a deviceCaptureWillStart() event to all device drivers. This message
     * should be used to allow the driver to display preset menues and/or
     * change that are session based. If the driver does work that uses
     * localized text make sure to use the localized string prepared by
     * getLocalizedLabel().
     *
     * @param sender The device driver firing the event.
     * @param hwh The relevant hardware handle.
     *
     * @throws ApplicationException Propagated from the listeners.
     */
    private void fireDeviceDriverListenerDeviceCaptureWillStart(DeviceDriver sender, DeviceHardwareHandle hwh)
            throws ApplicationException {
        bug.logMessage(this, "Firing DeviceCaptureWillStart");

        if (deviceDriverListenerList == null) {
            return;
        }

        // Make a copy of the list in case the list is modified
        // during the event firing.
        ArrayList listenerList;
        synchronized (deviceDriverListenerList) {
            listenerList = (ArrayList) deviceDriverListenerList.clone();
        }

        for (int i = 0; i < listenerList.size(); i++) {
            DeviceDriverListener anAsyncThread = (DeviceDriverListener) listenerList.get(i);
            anAsyncThread.deviceCaptureWillStart(sender, hwh);
        }
    }

    /**
     * Fire a deviceCaptureStarted() event to all device drivers.
     *
     * @param sender The device driver firing the event.
     * @param hwh The relevant hardware handle.
     *
     * @throws ApplicationException Propagated from the listeners.
     */
    private void fireDeviceDriverListenerDeviceCaptureStarted(DeviceDriver sender, DeviceHardwareHandle hwh)
            throws ApplicationException {
        bug.logMessage(this, "Firing DeviceCaptureStarted");

        if (deviceDriverListenerList == null) {
            return;
        }

        // Make a copy of the list in case the list is modified
        // during the event firing.
        ArrayList listenerList;
        synchronized (deviceDriverListenerList) {
            listenerList = (ArrayList) deviceDriverListenerList.clone();
        }

        for (int i = 0; i < listenerList.size(); i++) {
            DeviceDriverListener anAsyncThread = (DeviceDriverListener) listenerList.get(i);
            anAsyncThread.deviceCaptureStarted(sender, hwh);
        }
    }

    /**
     * Fire a deviceCaptureFrame() event to all device drivers.
     *
     * @param sender The device driver firing the event.
     * @param hwh The relevant hardware handle.
     * @param frame The framew number.
     *
     * @throws ApplicationException Propagated from the listeners.
     */
    private void fireDeviceDriverListenerDeviceCaptureFrame(DeviceDriver sender, DeviceHardwareHandle hwh, int frame)
            throws ApplicationException {
        bug.logMessage(this, "Firing DeviceCaptureFrame");

        if (deviceDriverListenerList == null) {
            return;
        }

        // Make a copy of the list in case the list is modified
        // during the event firing.
        ArrayList listenerList;
        synchronized (deviceDriverListenerList) {
            listenerList = (ArrayList) deviceDriverListenerList.clone();
        }

        for (int i = 0; i < listenerList.size(); i++) {
            DeviceDriverListener anAsyncThread = (DeviceDriverListener) listenerList.get(i);
            anAsyncThread.deviceCaptureFrame(sender, hwh, frame);
        }
    }

    /**
     * Fire a deviceCaptureComplete() event to all device drivers.
     *
     * @param sender The device driver firing the event.
     * @param hwh The relevant hardware handle.
     *
     * @throws ApplicationException Propagated from the listeners.
     */
    private void fireDeviceDriverListenerDeviceCaptureComplete(DeviceDriver sender, DeviceHardwareHandle hwh)
            throws ApplicationException {
        bug.logMessage(this, "Firing DeviceCaptureComplete");

        if (deviceDriverListenerList == null) {
            return;
        }

        // Make a copy of the list in case the list is modified
        // during the event firing.
        ArrayList listenerList;
        synchronized (deviceDriverListenerList) {
            listenerList = (ArrayList) deviceDriverListenerList.clone();
        }

        for (int i = 0; i < listenerList.size(); i++) {
            DeviceDriverListener anAsyncThread = (DeviceDriverListener) listenerList.get(i);
            anAsyncThread.deviceCaptureComplete(sender, hwh);
        }
    }

    /**
     * Fire a deviceCaptureAborted() event to all device drivers.
     *
     * @param sender The device driver firing the event.
     * @param hwh The relevant hardware handle.
     *
     * @throws ApplicationException Propagated from the listeners.
     */
    private void fireDeviceDriverListenerDeviceCaptureAborted(DeviceDriver sender, DeviceHardwareHandle hwh)
            throws ApplicationException {
        bug.logMessage(this, "Firing DeviceCaptureAborted");

        if (deviceDriverListenerList == null) {
            return;
        }

        // Make a copy of the list in case the list is modified
        // during the event firing.
        ArrayList listenerList;
        synchronized (deviceDriverListenerList) {
            listenerList = (ArrayList) deviceDriverListenerList.clone();
        }

        for (int i = 0; i < listenerList.size(); i++) {
            DeviceDriverListener anAsyncThread = (DeviceDriverListener) listenerList.get(i);
            anAsyncThread.deviceCaptureAborted(sender, hwh);
        }
    }

    /**
     * Fires a deviceReady() event to all DeviceDriverListeners for the given
     * handle.
     *
     * @param sender The device driver firing the event.
     * @param hwh The relevant hardware handle.
     *
     * @throws ApplicationException Propagated from the listeners.
     */
    private void fireDeviceDriverListenerDeviceReady(DeviceDriver sender, DeviceHardwareHandle hwh)
            throws ApplicationException {
        bug.logMessage(this, "Firing DeviceReady");
        bug.logMessage(this, "deviceDriverListenerList = " + deviceDriverListenerList);
        // A null list is logged as zero listeners, matching the early return below.
        bug.logMessage(this, "Number of registered listeners = " + (deviceDriverListenerList == null ? 0 : deviceDriverListenerList.size()));
        bug.logMessage(this, "before sync block... (should see inside sync block message next).");

        if (deviceDriverListenerList == null) {
            return;
        }

        // Make a copy of the list in case the list is modified
        // during the event firing.
        ArrayList listenerList;
        synchronized (deviceDriverListenerList) {
            bug.logMessage(this, "inside sync block...");
            listenerList = (ArrayList) deviceDriverListenerList.clone();
        }

        for (int i = 0; i < listenerList.size(); i++) {
            bug.logMessage(this, "Firing for listener: " + i);
            DeviceDriverListener anAsyncThread = (DeviceDriverListener) listenerList.get(i);
            anAsyncThread.deviceReady(sender, hwh);
        }
    }

    /**
     * Fire a deviceNotReady() event to all device drivers for the given handle.
     *
     * @param sender The device driver firing the event.
     * @param hwh The relevant hardware handle.
     *
     * @throws ApplicationException Propagated from the listeners.
     */
    private void fireDeviceDriverListenerDeviceNotReady(DeviceDriver sender, DeviceHardwareHandle hwh)
            throws ApplicationException {
        bug.logMessage(this, "Firing DeviceNotReady");

        if (deviceDriverListenerList == null) {
            return;
        }

        // Make a copy of the list in case the list is modified
        // during the event firing.
        ArrayList listenerList;
        synchronized (deviceDriverListenerList) {
            listenerList = (ArrayList) deviceDriverListenerList.clone();
        }

        for (int i = 0; i < listenerList.size(); i++) {
            DeviceDriverListener anAsyncThread = (DeviceDriverListener) listenerList.get(i);
            anAsyncThread.deviceNotReady(sender, hwh);
        }
    }

    /**
     * Fire a newDeviceSelected() event to all device drivers.
     *
     * @param sender The device driver firing the event.
     * @param hwh The relevant hardware handle.
     *
     * @throws ApplicationException Propagated from the listeners.
     */
    private void fireDeviceDriverNewDeviceSelected(DeviceDriver sender, DeviceHardwareHandle hwh)
            throws ApplicationException {
        bug.logMessage(this, "Firing NewDeviceSelected");

        if (deviceDriverListenerList == null) {
            return;
        }

        // Make a copy of the list in case the list is modified
        // during the event firing.
        ArrayList listenerList;
        synchronized (deviceDriverListenerList) {
            listenerList = (ArrayList) deviceDriverListenerList.clone();
        }

        for (int i = 0; i < listenerList.size(); i++) {
            DeviceDriverListener anAsyncThread = (DeviceDriverListener) listenerList.get(i);
            anAsyncThread.newDeviceSelected(sender, hwh);
        }
    }

    /**
     * Fire a deviceDeselected() event to all device drivers.
     *
     * @param sender The device driver firing the event.
     * @param hwh The relevant hardware handle.
     *
     * @throws ApplicationException Propagated from the listeners.
     */
    private void fireDeviceDriverDeviceDeselected(DeviceDriver sender, DeviceHardwareHandle hwh)
            throws ApplicationException {
        bug.logMessage(this, "Firing DeviceDeselected");

        if (deviceDriverListenerList == null) {
            return;
        }

        // Make a copy of the list in case the list is modified
        // during the event firing.
        ArrayList listenerList;
        synchronized (deviceDriverListenerList) {
            listenerList = (ArrayList) deviceDriverListenerList.clone();
        }

        for (int i = 0; i < listenerList.size(); i++) {
            DeviceDriverListener anAsyncThread = (DeviceDriverListener) listenerList.get(i);
            anAsyncThread.deviceDeselected(sender, hwh);
        }
    }

    /** A class to implement the DeviceData Interface*/
    public class myDeviceData implements DeviceData {

        /**
         * Incoming configuration bytes are discarded, so stored configuration never changes this
         * driver.
         */
        public void fromBytes(byte[] bytes) throws ApplicationException {
        }

        public byte[] toBytes() throws ApplicationException {
            // The same fixed bytes are returned on every call, whatever the driver state.
            byte[] retBytes = {2, 3, 4};
            return retBytes;
        }
    }

    /*
     *Dumy Handle
     */
    public class MinDummyHandle extends DeviceHardwareHandle {

        private boolean installed;
        private String localizedLabel;
        private int index;

        public MinDummyHandle(boolean installed, String label, int index) {
            super();
            this.installed = installed;
            this.localizedLabel = label;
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

        public String getName() {
            // The name is built from the index, so index 0 gives "SN0".
            return "SN" + index;
        }

        /* Whether the device uses an external trigger. */
        public boolean usesExternalTrigger() {
            // The handle always reports an external trigger.
            return true;
        }
    }

    public void captureAbort(DeviceHardwareHandle dhh) throws ApplicationException {
        bug.logMessage(this, "captureAbort called for: " + dhh.getLocalizedLabel());
        if (acquireMediaThread != null) {
            bug.logMessage(this, "Stopping the existing acquireMediaThread");
            acquireMediaThread.terminate();
            // This uses the same bounded busy wait as captureMedia. Its outcome decides whether
            // the flag below is set.
            for (int x = 0; x < 16777215; x++) {
                if (acquireMediaThread.isStopped()) {
                    bug.logMessage(this, "acquireMediaThread has stopped");
                    break;
                }
            }
            // The flag is set only when the thread is still running after the wait. The running
            // commands then see it, terminate themselves and fire deviceCaptureAborted from the
            // capture thread.
            abortAttemptFailed = false;
            if (!acquireMediaThread.isStopped()) {
                abortAttemptFailed = true;
                bug.logMessage(this, "acquireMediaThread could not be stopped.");
            }
            // deviceCaptureAborted is fired here whether or not stopping succeeded. When no
            // capture was ever started, nothing is fired at all.
            fireDeviceDriverListenerDeviceCaptureAborted(this, dhh);
        }

    }
}
