/*
 * Connects USB X-ray sensors to the application through a native library loaded with JNA, acting
 * as a module, a device driver and a preference listener. initialize lists the connected sensors
 * as handles and registers the driver with the driver service. selectDevice opens the chosen
 * sensor just long enough to read its info and load a calibration file. captureMedia starts a
 * DriverThread that opens, configures and arms the sensor, waits for an image, turns it into a
 * 16-bit grey image with a treatment chain, and hands it out through getMediaItem. currentHandle
 * is shared by the GUI thread and background threads, and the native open, arm, wait and close
 * steps are synchronized on the driver. The volatile keepWaiting and areWaiting flags let
 * captureAbort stop a wait in progress, and every state change reaches the rest of the system as a
 * DeviceDriverListener event.
 */
package com.renreria.lisa.modules.drivers.e2v;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dfs.DFSWriter;
import com.renreria.lisa.modules.dfs.DistributedFileSystemService;
import com.renreria.lisa.modules.drivers.DeviceData;
import com.renreria.lisa.modules.drivers.DeviceDriver;
import com.renreria.lisa.modules.drivers.DeviceDriverListener;
import com.renreria.lisa.modules.drivers.DeviceHardwareHandle;
import com.renreria.lisa.modules.drivers.DeviceMode;
import com.renreria.lisa.modules.drivers.DriverService;
import com.renreria.lisa.modules.drivers.DriverThread;
import com.renreria.lisa.modules.drivers.ImageRecoveryService;
import com.renreria.lisa.modules.drivers.xray.XRayExposureService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.parameter.GuiParameterButton;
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
import com.renreria.lisa.modules.image.treatments.basic.PhysicalCalibrationTreatment;
import com.renreria.lisa.modules.image.treatments.basic.SharpenTreatment;
import com.renreria.lisa.modules.image.treatments.basic.SoftenTreatment;
import com.renreria.lisa.modules.image.treatments.basic.UnSharpenTreatment;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * E2VDriver is the main implementation of the driver class for the E2V X-Ray
 * detectors. An instance is registered with the DriverService on initialization
 * which is responsible for making it available to the rest of the system. This
 * driver uses the E2V library methods directly.
 */
public class E2VDriver extends Module implements DeviceDriver, PreferenceListener {

    /**
     * This class is the wrapper of the e2v dll file
     */
    private static IO_XRayUSB_MD_VC80 e2vDLL;
    
    /**
     * All constants originally found in the e2v documents and respective header files
     */
    private static final int MAX_DEVICE_NAME_LENGTH = 260;
    /**
     * The device search ORs these two flags, 0x0F00 | 0x00FF = 0x0FFF, and passes the result as
     * its flags argument. Each name the search returns occupies one slot of MAX_DEVICE_NAME_LENGTH
     * (260) bytes in the buffer.
     */
    private static final int XRAY_FLAGS_ALL_DEVICES = 0x00000F00;
    private static final int XRAY_FLAGS_ALL_SENSORS = 0x000000FF;
    private static final int XRAY_USB_NORMAL = 0;
    private static final int XRAY_USB_LIGHT_IMAGE_ONLY = 1;
    private static final int XRAY_USB_DARK_IMAGE_ONLY = 2;
    private static final int XRAY_USB_TEST_IMAGE = 3;
    /**
     * The code treats a native return of 0 as failure and then reads XRay_GetLastError, which
     * yields one of these codes. processError turns a code into a log line and does nothing else.
     * A timed-out wait is the one code waitForMedia treats as routine.
     */
    private static final int XRAY_ERR_NONE = 0;
    private static final int XRAY_ERR_INVALID_HANDLE = -1;
    private static final int XRAY_ERR_INVALID_PARAM = -2;
    private static final int XRAY_WARNING_MORE_DEVICE_FOUND = -3;
    private static final int XRAY_ERR_DEVICE_REMOVED = -4;
    private static final int XRAY_ERR_DEVICE_USED_BY_ANOTHER_PROCESS = -5;
    private static final int XRAY_ERR_DEVICE_USED_BY_SAME_PROCESS = -6;
    private static final int XRAY_ERR_ACCESS_DENIED = -7;
    private static final int XRAY_ERR_FILE_ACCESS = -8;
    private static final int XRAY_ERR_USB_TRANSFER_FAILED = -9;
    private static final int XRAY_ERR_USB_EEPROM_NOT_ENABLED = -10;
    private static final int XRAY_ERR_USB_DEVICE_NOT_CONNECTED = -11;
    private static final int XRAY_ERR_INVALID_FIRMWARE_FILE = -12;
    private static final int XRAY_ERR_TIMED_OUT = -13;
    private static final int XRAY_ERR_INVALID_MODE = -14;
    /**
     * Only the 600 and 900 values select a branch in saveSettings and acquireMedia. A sensor that
     * reports any other type, including the 750 value, gets no parameter write, and its physical
     * calibration treatment is added without initData being called.
     */
    private static final int SENSOR_TYPE_DEMONIAC900 = 0;
    private static final int SENSOR_TYPE_DEMONIAC750 = 1;
    private static final int SENSOR_TYPE_DEMONIAC600 = 2;
    private static final int XRAY_USB_STDBY = 0;
    private static final int XRAY_USB_WAITING = 1;          //armed, waiting for detected x-rays.
    private static final int XRAY_USB_IMG_ACQ = 2;          //integrating x-rays
    private static final int XRAY_USB_CHAIN_OFFST = 3;      //chaining offset acquisition.
    /**
     * Passed to every XRay_WaitForImage call in waitForMedia. After each timed-out slice the loop
     * checks keepWaiting again, so this value sets how often an abort request is noticed.
     */
    private static int WAIT_FOR_IMAGE_TIMEOUT = 500;        //time to wait for E2V in ms
    /**
     * Cleared by captureAbort to end waitForMedia's loop and set back to true once the abort has
     * finished. It is volatile because it is written on the caller's thread and read on the
     * capture thread.
     */
    private volatile boolean keepWaiting = true;
    /**
     * Set true on entry to waitForMedia and false in its finally block. captureAbort spins until
     * it drops, and autoTestButtonPressed refuses to open the device while it is set.
     */
    private volatile boolean areWaiting = false;

    /**
     * Path locations for the native libraries
     */
    private static final String WINDOWS_SYSTEM32 = "C:/WINDOWS/SYSTEM32/";
    private static final String WINDOWS_SYSWOW64 = "C:/WINDOWS/SYSWOW64/";
    
    /**
     * Device name of the installed placeholder handle, used when the library loads but the search
     * lists no sensor. It keeps the driver selectable in the device list.
     */
    private static final String NO_DEVICE = "nodevice";
    
    /**
     * Property names stored by this driver. These are used in normal processes
     * and should not be altered.
     */
    private static final String INTEGRATION_TIME_PROPERTY = "integration.time";
    /**
     * These are the keys that getProperties reads and commitPreferenceDialog writes. All values
     * are stored as text, and booleans are stored as the exact strings true and false.
     */
    private static final String BINNING_PROPERTY = "binning";
    private static final String GAIN_PROPERTY = "gain";
    private static final String REARM_PROPERTY = "rearm";
    private static final String INTEGER_MODE_PROPERTY = "integer.mode";
    private static final String CHAIN_PROPERTY = "chian";
    private static final String TRIGGER_MODE_PROPERTY = "trigger.mode";
    private static final String TRIGGER_LEVEL_PROPERTY = "trigger.level";
    private static final String MANUAL_CHAIN_PROPERTY = "manual.chain";
    private static final String CALIBRATION_FILE_ID_PROPERTY = "calibration.file.id";
    private static final String CALIBRATION_FILE_PATH_PROPERTY = "calibration.file.path";
    //Desired window size for the camera GUI
    static final Dimension AUX_WINDOW_SIZE = new Dimension(400, 400);
    //Flag telling whether the native library could be loaded
    private static boolean nativeLibraryPresent = true;
    /**
     * The service fields below are null until initialize looks them up by module name. Methods
     * that use them therefore depend on initialize having run first.
     */
    private DebuggerService bug;
    private DriverService driverService;
    private TreatmentService treatmentService = null;
    private GuiParameterService parameterService = null;

    /**
     * Constructor identifying the correct e2v dll file and tries to load the
     * desired library. If the dll cannot be found, then a flag is set so the
     * driver does not try to interface with the e2v dll.
     */
    public E2VDriver() {
        
        try {
            // JNA searches the directories in jna.library.path, here the two system directories
            // joined by ';', the Windows path separator. The property is set before loadLibrary so
            // that the search can use it.
            System.setProperty("jna.library.path", WINDOWS_SYSTEM32 + ";" + WINDOWS_SYSWOW64); //$NON-NLS-1$
            //load the e2v dll as a library
            e2vDLL = Native.loadLibrary("IO_XRayUSB_MD_VC80", IO_XRayUSB_MD_VC80.class);
            
            // e2vDLL and nativeLibraryPresent are static, so each new instance loads the library
            // again and resets the shared flag for all instances.
            if(e2vDLL != null) {
                nativeLibraryPresent = true;
            } else {
                nativeLibraryPresent = false;
            }
            
        } catch (UnsatisfiedLinkError ule) {
            // A missing library only clears the flag. initialize, captureMedia, captureAbort,
            // initE2VDevice and shutDownE2VDevice test it before calling into e2vDLL, and the
            // driver still registers with a not-installed placeholder handle.
            nativeLibraryPresent = false;
        }
    } 
    private PropertiesService propertiesService = null;
    private ResourceBundle myBundle = null;
    private XRayExposureService exposureService;
    private GuiService guiService;
    private ImageRecoveryService imageRecoveryService;
    private PreferenceService preferenceService = null;
    private IconGeneratorService iconGeneratorService;
    private boolean useDeviceGui;
    /**
     * Holds the images of the latest capture. captureMedia clears it, acquireMedia adds one
     * ImageWrapper when a capture succeeds, and getMediaItem returns this same list object.
     */
    private List<MediaItem> media = new ArrayList<>();
    /**
     * Built once in initialize and returned unchanged by getHardwareHandles, so the device list
     * shows the sensors seen at start-up. initE2VDevice works from the fresh search kept in
     * foundHandles instead.
     */
    private List<DeviceHardwareHandle> handles = new ArrayList<>();
    /**
     * Rebuilt by findE2vDevices on each initE2VDevice; its entry for the selected device, or else
     * its first entry, replaces currentHandle.
     */
    private List<DeviceHardwareHandle> foundHandles = new ArrayList<>();
    private List<DeviceMode> modes = new ArrayList<>();
    //Camera controls
    GuiParameterSlider integrationTimeSlider;
    /**
     * These preference controls, and the ones declared further down, exist only after
     * openPreferenceDialog builds them. commitPreferenceDialog reads them with no null check, so
     * it must run after the dialog has been opened.
     */
    GuiParameterBoolean binningBoolean;
    GuiParameterDropDown gainDropDown;
    //Properties
    private int integrationTimeValue;
    private boolean binningValue;
    private String gainValue;
    private boolean autoRearmValue;
    private String integerModeValue;
    private boolean chainingOffsetValue;
    private int manualChainOffsetValue;
    private String triggerModeValue;
    private String triggerLevelValue;
    private String ffcPathValue;
    /**
     * -1 marks that no calibration file has been imported. commitPreferenceDialog stores the id
     * only when it is zero or more, so this marker is never written to the properties.
     */
    private Long ffcIdValue = -1L;
    private GuiParameterButton loadDistributeButton;
    private GuiParameterLabel idLabel;
    /**
     * The handle that every native call uses. selectDevice sets it, initE2VDevice swaps it for a
     * fresh handle from foundHandles, and the capture thread, the GUI callbacks and destroy all
     * read it. The methods that open, arm, wait on and close the device through it are
     * synchronized on the driver.
     */
    private E2vHandle currentHandle = null;
    /**
     * selectDevice sets this false before its background init and true once the init returns.
     * getDeviceAboutInfo polls it through the synchronized accessors below.
     */
    private boolean dataReady = false;
    private JPanel ourMainPanel;
    private JPanel ourAuxPanel;
    /**
     * The capture thread started by the latest captureMedia. captureMedia stops any previous one
     * before creating a new thread, and startAcquire, waitForMedia, acquireMedia and captureAbort
     * terminate it on error or abort.
     */
    DriverThread acquireMediaThread = null;
    /**
     * count numbers the runs of the wait command. On each run where it has reached 100, it is
     * reset and heartbeat is flipped and passed to guiService.setGuiWait, so the wait indicator
     * toggles during a long wait.
     */
    int count = 0;
    boolean heartbeat = true;
    boolean abortAcquire = false;
    private boolean ready = true;
    /**
     * Created lazily by registerDeviceDriverListener. While it is null, every fire method returns
     * without calling anyone. It is marked transient, so Java serialization skips it.
     */
    private transient ArrayList<DeviceDriverListener> deviceDriverListenerList;
    //not modified
    private GuiParameterDropDown sensorType;
    //modified
    private GuiParameterDropDown integerMode;
    private GuiParameterSlider integrationTime;
    private GuiParameterBoolean autoRearm;
    private GuiParameterBoolean binningMode;
    private GuiParameterBoolean chainingOffset;
    private GuiParameterSlider manualChainOffset;
    private GuiParameterDropDown gain;
    private GuiParameterDropDown triggerMode;
    private GuiParameterDropDown triggerLevel;
    private GuiParameterButton setSensorInfo;
    private GuiParameterButton autoTest;
    private GuiParameterLabel settingLabel;
    
    @Override
    public List<String> moduleDependencies() {
        // These names match the getModule lookups in initialize, eleven in all. The dfs module is
        // not listed: loadDistributeCalibrationFile and findCalibrationFile fetch it by name only
        // when they run.
        return Arrays.asList("debugger", "drivers", "treatment", "exposure", "imageRecovery", "parameters", "properties", "i18n", "gui", "preferences", "icon");
    }

    /**
     * Look up the required services, read the properties and list the
     * connected sensors as handles. A placeholder handle is added when no
     * sensor is found or the native library is missing, so the driver can
     * still be seen in the dropdown menu.
     *
     * @param properties
     * @throws ApplicationException
     */
    @Override
    public void initialize(Properties properties) throws ApplicationException {
        
        // Services are looked up first because getProperties, the resource bundle and the
        // placeholder labels below all depend on them.
        ModuleManager moduleManager = Application.getUtilities().getModuleManager();
        bug = (DebuggerService) moduleManager.getModule("debugger");
        driverService = (DriverService) moduleManager.getModule("drivers");
        treatmentService = (TreatmentService) moduleManager.getModule("treatment");
        parameterService = (GuiParameterService) moduleManager.getModule("parameters");
        propertiesService = (PropertiesService) moduleManager.getModule("properties");
        exposureService = (XRayExposureService) moduleManager.getModule("exposure");
        guiService = (GuiService) moduleManager.getModule("gui");
        imageRecoveryService = (ImageRecoveryService) moduleManager.getModule("imageRecovery");
        preferenceService = (PreferenceService) moduleManager.getModule("preferences");
        iconGeneratorService = (IconGeneratorService) moduleManager.getModule("icon");
        I18NService i18n = (I18NService) moduleManager.getModule("i18n");

        // Identify the resource bundle for this driver
        i18n.registerDefaultRB(this, "com.renreria.lisa.modules.drivers.e2v.E2VDriverText");
        // myBundle must be set before the handle list is built, because the not-installed
        // placeholder label is read from it.
        myBundle = i18n.getBundle("com.renreria.lisa.modules.drivers.e2v.E2VDriverText");

        // Reads the stored settings before any handle exists. These values seed the preference
        // controls and the parameter block that saveSettings sends.
        getProperties();
        bug.logMessage(this, "Native Library Present: " + nativeLibraryPresent);
        //check the correct choice for the device type
        if (nativeLibraryPresent) {
            
            try {
                //Call the findE2VDevices code
                int deviceFlags = XRAY_FLAGS_ALL_DEVICES | XRAY_FLAGS_ALL_SENSORS;
                //Store the count here and its result
                IntByReference count = new IntByReference(1);
                // The count goes in as the capacity, 10 names, and the library writes back how
                // many devices it found. The buffer is 10 × 260 = 2600 bytes: one slot per name,
                // each read up to its first zero byte.
                count.setValue(10);
                byte[] deviceBufferList = new byte[count.getValue() * MAX_DEVICE_NAME_LENGTH];
                //Get the list of connected e2v sensors
                int result = e2vDLL.XRay_SearchDevices(deviceBufferList, count, deviceFlags);
                //ensure a valid device list
                if (result == 0) {
                    // A zero result is logged with its error code but does not end initialize. The
                    // test below then sends it to the placeholder branch.
                    bug.logMessage(this, "Error getting device list");
                    processError(e2vDLL.XRay_GetLastError());
                }
                bug.logMessage(this, "Result = " + result);
                bug.logMessage(this, "Count = " + count.getValue());
                
                //Construct a new name for each found device
                if ((result != XRAY_ERR_NONE) && (count.getValue() != XRAY_ERR_NONE)) {
                    
                    // Device n's name runs from byte n × 260 to its first zero byte or the end of
                    // its slot; for n = 2 that is bytes 520 to 779. Each byte is cast straight to
                    // a char, so a byte above 0x7F becomes a char in U+FF80..U+FFFF.
                    for (int deviceNumber = 0; deviceNumber < count.getValue(); deviceNumber++) {
                        String deviceName = "";
                        StringBuilder buffer = new StringBuilder(MAX_DEVICE_NAME_LENGTH);
                        
                        for (int i = 0; i < MAX_DEVICE_NAME_LENGTH; i++) {
                            byte b = deviceBufferList[(deviceNumber * MAX_DEVICE_NAME_LENGTH) + i];
                            
                            if (b == 0) {
                                break;
                            }
                            
                            buffer.append((char) b);
                        }
                        
                        deviceName = buffer.toString();
                        bug.logMessage(this, "DeviceList: " + deviceName);
                        
                        // The first sensor gets the base label, and each later sensor gets the
                        // base label followed by its index; index 2, for example, adds " 2". The
                        // index is also stored in the handle.
                        if (deviceNumber == 0) {
                            handles.add(new E2vHandle(true, "EVA SELECT", deviceNumber, deviceName));
                        } else {
                            handles.add(new E2vHandle(true, "EVA SELECT " + deviceNumber, deviceNumber, deviceName));
                        }
                    }
                } else { //if no sensors are connected, add an empty handler
                    // Reached when the search failed or reported no devices. An installed
                    // placeholder named NO_DEVICE keeps the driver selectable.
                    bug.logMessage(this, "Add placeholder for eva select.");
                    handles.add(new E2vHandle(true, "EVA SELECT", 0, NO_DEVICE));
                }
                
            } catch (Exception e) {
                // Any exception from the search produces the same not-installed placeholder that
                // is used when the library is missing, with the device name nodrivers.
                handles.add(new E2vHandle(false, "EVA SELECT " + myBundle.getString("evaselect.not.installed"), 0, "nodrivers"));
            }
        } else {
            handles.add(new E2vHandle(false, "EVA SELECT " + myBundle.getString("evaselect.not.installed"), 0, "nodrivers"));
        }
        
        // currentHandle starts as the first listed handle, which is the placeholder when nothing
        // was found. selectDevice replaces it later.
        currentHandle = (E2vHandle) handles.get(0);
        
        try {
            // A registration failure is treated as fatal: the application is asked to shut down
            // rather than run without this driver.
            registerDriver();
        } catch (ApplicationException ae) {
            Application.getUtilities().requestApplicationShutdown(ae);
        }
        
        preferenceService.registerPreferenceListener(this);
    }

    /**
     * Used when initializing the device, fills the list of found handles with
     * the natively connected devices.
     *
     * @return true if connected devices/sensors were found. Return false if
     * none were found or the devices could not be read.
     */
    private boolean findE2vDevices() {
        // Returns true only when foundHandles holds real devices. A zero search result returns
        // false with an empty list, and a count of zero returns false with one NO_DEVICE
        // placeholder. initE2VDevice calls findSelectedHandle only after a true result, which
        // keeps that method's get(0) fallback in bounds.
        if (!nativeLibraryPresent) {
            //add a placeholder handle if the native library is missing
            foundHandles.add(new E2vHandle(false, "EVA SELECT " + myBundle.getString("evaselect.not.installed"), 0, "nodrivers"));
            return false;
        }
        //Reset the device list upon call
        foundHandles.clear();

        //Call the findE2VDevices code
        int deviceFlags = XRAY_FLAGS_ALL_DEVICES | XRAY_FLAGS_ALL_SENSORS;
        //Store the count here and its result
        IntByReference count = new IntByReference(1);
        // Makes the same 10-slot, 2600-byte request as initialize, with the same combined flags.
        count.setValue(10);
        byte[] deviceBufferList = new byte[count.getValue() * MAX_DEVICE_NAME_LENGTH];
        int result = e2vDLL.XRay_SearchDevices(deviceBufferList, count, deviceFlags);
        
        if (result == XRAY_ERR_NONE) {
            bug.logMessage(this, "Error getting device list");
            int xrayError = e2vDLL.XRay_GetLastError();
            processError(xrayError);
            return false;
        }
        
        bug.logMessage(this, "Result = " + result);
        bug.logMessage(this, "Count = " + count.getValue());
        
        //Construct a new name for each found device
        if ((result != XRAY_ERR_NONE) && (count.getValue() != XRAY_ERR_NONE)) {
            
            // Names are cut from their 260-byte slots exactly as in initialize. Handles from both
            // lists therefore agree on deviceName, which is the field findSelectedHandle matches
            // on.
            for (int deviceNumber = 0; deviceNumber < count.getValue(); deviceNumber++) {
                String deviceName = "";
                StringBuilder buffer = new StringBuilder(MAX_DEVICE_NAME_LENGTH);
                
                for (int i = 0; i < MAX_DEVICE_NAME_LENGTH; i++) {
                    byte b = deviceBufferList[(deviceNumber * MAX_DEVICE_NAME_LENGTH) + i];
                    
                    if (b == 0) {
                        break;
                    }
                    
                    buffer.append((char) b);
                }
                
                deviceName = buffer.toString();
                bug.logMessage(this, "DeviceList: " + deviceName);
                
                if (deviceNumber == 0) {
                    foundHandles.add(new E2vHandle(true, "EVA SELECT", deviceNumber, deviceName));
                } else {
                    foundHandles.add(new E2vHandle(true, "EVA SELECT " + deviceNumber, deviceNumber, deviceName));
                }
            }
        } else {
            // A count of zero still leaves one entry in foundHandles, but the false result tells
            // initE2VDevice not to open it.
            bug.logMessage(this, "Add placeholder for eva select.");
            foundHandles.add(new E2vHandle(true, "EVA SELECT", 0, NO_DEVICE));
            return false;
        }
        
        return true;
    }

    /**
     * Wrapper for registering the E2V driver
     *
     * @throws ApplicationException
     */
    private synchronized void registerDriver() throws ApplicationException {
        driverService.registerDriver(this);
    }

    /**
     * If the device is present and initialized properly, it then calls the
     * E2VCloseDevice with the appropriate file handle
     *
     * @throws ApplicationException
     */
    @Override
    public void destroy() throws ApplicationException {
        // Only the useDeviceGui flag is saved here; the other settings are saved by
        // commitPreferenceDialog.
        setProperties();
        
        if (nativeLibraryPresent) {
            //If we have used the library, call the E2VCloseDevice method before closing the program
            if (currentHandle.systemHandle != null) {
                bug.logMessage(this, "calling E2V_CloseDevice using handle = " + currentHandle.systemHandle);
                
                // Closes whatever currentHandle still holds open. A handle already closed by
                // shutDownE2VDevice or closeUnfinishedDevice has a null systemHandle and is
                // skipped.
                int result = e2vDLL.XRay_CloseDevice(currentHandle.systemHandle);
            }
        }
        
    }

    /**
     * Commit the settings to the properties service
     *
     * @throws ApplicationException
     */
    private void setProperties() throws ApplicationException {
        propertiesService.setProperty(this, "useDeviceGui", Boolean.toString(useDeviceGui));
    }

    /**
     * Get the settings from the properties service.
     */
    private void getProperties() {
        // Defaults apply when a key is missing: integration time 700, gain 3, integer mode 2,
        // chain offset 0, trigger level 180, trigger mode XVIS_DETECTION and calibration id -1.
        // The integration time and chain offset must be stored as integer text and the id as long
        // text, or parsing throws NumberFormatException out of initialize.
        useDeviceGui = Boolean.parseBoolean(propertiesService.getProperty(this, "useDeviceGui", Boolean.toString(false)));
        integrationTimeValue = Integer.parseInt(propertiesService.getProperty(this, INTEGRATION_TIME_PROPERTY, "700"));
        
        // Only the exact text true turns a flag on; TRUE or yes read as false. This matches the
        // true and false strings that commitPreferenceDialog writes.
        if (propertiesService.getProperty(this, BINNING_PROPERTY, "false").equals("true")) {
            binningValue = true;
        } else {
            binningValue = false;
        }
        
        gainValue = propertiesService.getProperty(this, GAIN_PROPERTY, "3");
        
        if (propertiesService.getProperty(this, REARM_PROPERTY, "false").equals("true")) {
            autoRearmValue = true;
        } else {
            autoRearmValue = false;
        }
        
        integerModeValue = propertiesService.getProperty(this, INTEGER_MODE_PROPERTY, "2");
        
        if (propertiesService.getProperty(this, CHAIN_PROPERTY, "false").equals("true")) {
            chainingOffsetValue = true;
        } else {
            chainingOffsetValue = false;
        }
        
        manualChainOffsetValue = Integer.parseInt(propertiesService.getProperty(this, MANUAL_CHAIN_PROPERTY, "0"));
        triggerLevelValue = propertiesService.getProperty(this, TRIGGER_LEVEL_PROPERTY, "180");
        triggerModeValue = propertiesService.getProperty(this, TRIGGER_MODE_PROPERTY, "XVIS_DETECTION");
        ffcIdValue = Long.parseLong(propertiesService.getProperty(this, CALIBRATION_FILE_ID_PROPERTY, "-1"));
        // No default is given for the path, so it may be null. getDirectory and
        // commitPreferenceDialog check for null before using it.
        ffcPathValue = propertiesService.getProperty(this, CALIBRATION_FILE_PATH_PROPERTY);
    }

    /**
     * Open a preference dialog for the EVA controls and persist the properties.
     *
     * @return PreferenceSets as a list.
     * @throws ApplicationException
     */
    @Override
    public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {
        // All the controls below follow one pattern. The change listener submits a Command to the
        // preference invoker; execute remembers the field's old value and copies the control's
        // value in; undo swaps the two and pushes the value back to the control; redo calls undo,
        // because swapping twice gets back to where it started.
        List<PreferenceSet> sets = new ArrayList<>();
        PreferenceSet preferenceSet;
        //Set the main control set's label in the preference dialog
        preferenceSet = preferenceService.createPreferenceSet();
        preferenceSet.setName("EvaDriver");
        preferenceSet.setIconLabel(myBundle.getString("control.set.label"));
        preferenceSet.setTitle(myBundle.getString("main.control.set.label"));
        preferenceSet.setSubSet(false);
        preferenceSet.setPath("");
        preferenceSet.setWeight(20);
        preferenceSet.setToolTipText(myBundle.getString("main.control.set.tooltip"));
        preferenceSet.setIcon(iconGeneratorService.getIcon("EVA_Logo_Black.png"));
        sets.add(preferenceSet);

        //Add new preference sets to the gui service
        integrationTimeSlider = (GuiParameterSlider) parameterService.GUIParameterFactory("GuiParameterSlider",
                myBundle.getString("controls.integration.time"),
                myBundle.getString("controls.integration.time.tooltip"), 3, false);
        // The slider allows 0 to 3000 in steps of 1 and starts at the stored integration time.
        // Whether it is enabled is controlled by the integer mode command further down.
        integrationTimeSlider.setMaxValue(3000);
        integrationTimeSlider.setMinValue(0);
        integrationTimeSlider.setInitialValue(integrationTimeValue);
        integrationTimeSlider.setIncrement(1);
        integrationTimeSlider.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            @Override
            public void dataChanged(GuiParameterData data, boolean all) throws ApplicationException {
                preferenceService.getInvoker().invoke(new Command() {
                    int old;
                    
                    @Override
                    public void execute() throws ApplicationException {
                        
                        // Worked example: with the field at 700 and the slider moved to 900,
                        // execute leaves old = 700 and the field at 900. Undo makes the field 700
                        // and old 900, and redo swaps them back to 900.
                        old = integrationTimeValue;
                        integrationTimeValue = ((GuiParameterSlider) data).getValue().intValue();
                    }
                    
                    @Override
                    public boolean canUndo() {
                        return true;
                    }
                    
                    @Override
                    public void undo() throws ApplicationException {
                        // Swapping through x leaves old holding the value being undone, so the
                        // redo that follows can restore it.
                        int x = old;
                        old = integrationTimeValue;
                        integrationTimeValue = x;
                        ((GuiParameterSlider) data).setValue(integrationTimeValue, false, false);
                    }
                    
                    @Override
                    public boolean canRedo() {
                        return true;
                    }
                    
                    @Override
                    public void redo() throws ApplicationException {
                        // After an undo, old holds the newer value, so running the same swap again
                        // is a correct redo.
                        undo();
                    }
                    
                    @Override
                    public String getName() {
                        return myBundle.getString("controls.integration.time");
                    }
                });
            }
        });
        preferenceSet.add(integrationTimeSlider);

        //Binning Mode Settings
        binningBoolean = (GuiParameterBoolean) parameterService.GUIParameterFactory("GuiParameterBoolean",
                myBundle.getString("controls.binngin.mode"), myBundle.getString("controls.binngin.mode.tooltip"), 5, false);
        // Uses the same command pattern. saveSettings sends binningValue to the device as
        // nBiningMode 1 or 0.
        binningBoolean.setInitialValue(binningValue);
        binningBoolean.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            @Override
            public void dataChanged(GuiParameterData data, boolean all) throws ApplicationException {
                preferenceService.getInvoker().invoke(new Command() {
                    boolean old;
                    
                    @Override
                    public void execute() throws ApplicationException {
                        old = binningValue;
                        binningValue = ((GuiParameterBoolean) data).getValue();
                    }
                    
                    @Override
                    public boolean canUndo() {
                        return true;
                    }
                    
                    @Override
                    public void undo() throws ApplicationException {
                        boolean x = old;
                        old = binningValue;
                        binningValue = x;
                        ((GuiParameterBoolean) data).setValue(binningValue, false, false);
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
                        return myBundle.getString("controls.binngin.mode");
                    }
                });
            }
        });
        preferenceSet.add(binningBoolean);

        //Gain Drop-Down Settings
        gainDropDown = (GuiParameterDropDown) parameterService.GUIParameterFactory("GuiParameterDropDown",
                myBundle.getString("controls.gain"), myBundle.getString("controls.gain.tooltip"), 8, false);
        // The first string, 0 to 5, is what gets stored and sent as nGain; the second is only the
        // label shown. A stored 3, for example, appears as 2.0.
        gainDropDown.add("0", "1.0");
        gainDropDown.add("1", "1.2");
        gainDropDown.add("2", "1.5");
        gainDropDown.add("3", "2.0");
        gainDropDown.add("4", "4.0");
        gainDropDown.add("5", "6.0");
        gainDropDown.setInitialValue(gainValue);
        gainDropDown.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            @Override
            public void dataChanged(GuiParameterData data, boolean all) throws ApplicationException {
                preferenceService.getInvoker().invoke(new Command() {
                    String old;
                    
                    @Override
                    public void execute() throws ApplicationException {
                        old = gainValue;
                        gainValue = ((GuiParameterDropDown) data).getValue();
                    }
                    
                    @Override
                    public boolean canUndo() {
                        return true;
                    }
                    
                    @Override
                    public void undo() throws ApplicationException {
                        String x = old;
                        old = gainValue;
                        gainValue = x;
                        ((GuiParameterDropDown) data).setValue(gainValue, false, false);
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
                        return myBundle.getString("controls.gain");
                    }
                });
            }
        });//$NON-NLS-1$
        preferenceSet.add(gainDropDown);

        //Integer Mode Settings
        integerMode = (GuiParameterDropDown) parameterService.GUIParameterFactory("GuiParameterDropDown",
                myBundle.getString("controls.integer.mode"), myBundle.getString("controls.integer.mode.tooltip"), 2, false);
        // The keys 0, 1 and 2 are stored as text and sent as nIntegerMode after Integer.parseInt
        // in saveSettings.
        integerMode.add("0", "TWI Adjustment");
        integerMode.add("1", "X Detection");
        integerMode.add("2", "Max between TWI and X Detection");
        integerMode.setInitialValue(integerModeValue);
        integerMode.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            @Override
            public void dataChanged(GuiParameterData data, boolean all) throws ApplicationException {
                preferenceService.getInvoker().invoke(new Command() {
                    String old;
                    
                    @Override
                    public void execute() throws ApplicationException {
                        old = integerModeValue;
                        integerModeValue = ((GuiParameterDropDown) data).getValue();
                        
                        // The integration time slider is enabled only for modes 1 and 2, and mode
                        // 0 greys it out. undo repeats this test so the slider's state follows the
                        // restored mode.
                        if (integerModeValue.equals("1") || integerModeValue.equals("2")) {
                            integrationTimeSlider.setEnabled(true);
                        } else {
                            integrationTimeSlider.setEnabled(false);
                        }
                    }
                    
                    @Override
                    public boolean canUndo() {
                        return true;
                    }
                    
                    @Override
                    public void undo() throws ApplicationException {
                        String x = old;
                        old = integerModeValue;
                        integerModeValue = x;
                        ((GuiParameterDropDown) data).setValue(integerModeValue, false, false);
                        
                        if (integerModeValue.equals("1") || integerModeValue.equals("2")) {
                            integrationTimeSlider.setEnabled(true);
                        } else {
                            integrationTimeSlider.setEnabled(false);
                        }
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
                        return myBundle.getString("controls.integer.mode");
                    }
                });
            }
        });
        preferenceSet.add(integerMode);

        //Auto Re-Arm Settings
        autoRearm = (GuiParameterBoolean) parameterService.GUIParameterFactory("GuiParameterBoolean",
                myBundle.getString("controls.rearm"), myBundle.getString("controls.rearm.tooltip"), 4, false);
        // Sent to the device as nAutoRearm 1 or 0 by saveSettings.
        autoRearm.setInitialValue(autoRearmValue);
        autoRearm.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            @Override
            public void dataChanged(GuiParameterData data, boolean all) throws ApplicationException {
                preferenceService.getInvoker().invoke(new Command() {
                    boolean old;
                    
                    @Override
                    public void execute() throws ApplicationException {
                        old = autoRearmValue;
                        autoRearmValue = ((GuiParameterBoolean) data).getValue();
                    }
                    
                    @Override
                    public boolean canUndo() {
                        return true;
                    }
                    
                    @Override
                    public void undo() throws ApplicationException {
                        boolean x = old;
                        old = autoRearmValue;
                        autoRearmValue = x;
                        ((GuiParameterBoolean) data).setValue(autoRearmValue, false, false);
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
                        return myBundle.getString("controls.rearm");
                    }
                });
            }
        });
        preferenceSet.add(autoRearm);

        //Chaining Offset Manual Settings
        chainingOffset = (GuiParameterBoolean) parameterService.GUIParameterFactory("GuiParameterBoolean",
                myBundle.getString("controls.chainig.offset"), myBundle.getString("controls.chainig.offset.tooltip"), 6, false);
        chainingOffset.setInitialValue(chainingOffsetValue);
        chainingOffset.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            @Override
            public void dataChanged(GuiParameterData data, boolean all) throws ApplicationException {
                preferenceService.getInvoker().invoke(new Command() {
                    boolean old;
                    
                    @Override
                    public void execute() throws ApplicationException {
                        old = chainingOffsetValue;
                        chainingOffsetValue = ((GuiParameterBoolean) data).getValue();
                        // The manual offset slider is enabled only while chaining offset is on.
                        // manualChainOffset is assigned further down in this method, before the
                        // dialog can run this command.
                        manualChainOffset.setEnabled(((GuiParameterBoolean) data).getValue());
                    }
                    
                    @Override
                    public boolean canUndo() {
                        return true;
                    }
                    
                    @Override
                    public void undo() throws ApplicationException {
                        boolean x = old;
                        old = chainingOffsetValue;
                        chainingOffsetValue = x;
                        ((GuiParameterBoolean) data).setValue(chainingOffsetValue, false, false);
                        manualChainOffset.setEnabled(((GuiParameterBoolean) data).getValue());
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
                        return myBundle.getString("controls.chainig.offset");
                    }
                });
            }
        });
        preferenceSet.add(chainingOffset);

        //Chaining Offset Slider Settings
        manualChainOffset = (GuiParameterSlider) parameterService.GUIParameterFactory("GuiParameterSlider",
                myBundle.getString("controls.manual.chain.offset"), myBundle.getString("controls.manual.chain.offset.tooltip"), 7, false);
        //Set range to -250 to 249
        manualChainOffset.setMaxValue(249);
        manualChainOffset.setMinValue(-250);
        manualChainOffset.setInitialValue(manualChainOffsetValue);
        manualChainOffset.setIncrement(1);
        // The slider's starting enabled state follows the chaining checkbox, which matches what
        // the chaining command sets on each change.
        manualChainOffset.setEnabled(chainingOffset.getValue());
        manualChainOffset.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            @Override
            public void dataChanged(GuiParameterData data, boolean all) throws ApplicationException {
                preferenceService.getInvoker().invoke(new Command() {
                    int old;
                    
                    @Override
                    public void execute() throws ApplicationException {
                        
                        old = manualChainOffsetValue;
                        // saveSettings sends this offset only while chaining offset is on. The
                        // slider limits it to -250..249.
                        manualChainOffsetValue = ((GuiParameterSlider) data).getValue().intValue();
                    }
                    
                    @Override
                    public boolean canUndo() {
                        return true;
                    }
                    
                    @Override
                    public void undo() throws ApplicationException {
                        int x = old;
                        old = manualChainOffsetValue;
                        manualChainOffsetValue = x;
                        ((GuiParameterSlider) data).setValue(manualChainOffsetValue, false, false);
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
                        return myBundle.getString("controls.manual.chain.offset");
                    }
                });
            }
        });
        preferenceSet.add(manualChainOffset);

        //Trigger Mode Drop-Down Settings
        triggerMode = (GuiParameterDropDown) parameterService.GUIParameterFactory("GuiParameterDropDown",
                myBundle.getString("controls.trigger.mode"), myBundle.getString("controls.trigger.mode.tooltip"), 9, false);
        // The key strings are stored unchanged. saveSettings maps XVIS_DETECTION to nTriggerMode 0
        // and any other value to 1.
        triggerMode.add("XVIS_DETECTION", "XVIS Detection");
        triggerMode.add("TWI_REQUEST", "TWI Request Detection");
        triggerMode.setInitialValue(triggerModeValue);
        triggerMode.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            @Override
            public void dataChanged(GuiParameterData data, boolean all) throws ApplicationException {
                preferenceService.getInvoker().invoke(new Command() {
                    String old;
                    
                    @Override
                    public void execute() throws ApplicationException {
                        old = triggerModeValue;
                        triggerModeValue = ((GuiParameterDropDown) data).getValue();
                        
                        // The trigger level is used only in XVIS_DETECTION mode, so its control is
                        // enabled only there, on execute and on undo.
                        if (((GuiParameterDropDown) data).getValue().equals("XVIS_DETECTION")) {
                            triggerLevel.setEnabled(true);
                        } else {
                            triggerLevel.setEnabled(false);
                        }
                    }
                    
                    @Override
                    public boolean canUndo() {
                        return true;
                    }
                    
                    @Override
                    public void undo() throws ApplicationException {
                        String x = old;
                        old = triggerModeValue;
                        triggerModeValue = x;
                        ((GuiParameterDropDown) data).setValue(triggerModeValue, false, false);
                        
                        if (((GuiParameterDropDown) data).getValue().equals("XVIS_DETECTION")) {
                            triggerLevel.setEnabled(true);
                        } else {
                            triggerLevel.setEnabled(false);
                        }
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
                        return myBundle.getString("controls.trigger.mode");
                    }
                });
            }
        });
        preferenceSet.add(triggerMode);

        //Trigger Level Settings
        triggerLevel = (GuiParameterDropDown) parameterService.GUIParameterFactory("GuiParameterDropDown",
                myBundle.getString("controls.trigger.level"), myBundle.getString("controls.trigger.level.tooltip"), 10, false);
        // Each key is the number sent as nTriggeringLevel after parsing, so the key 180 is sent as
        // 180; the label only adds the unit.
        triggerLevel.add("0", "0 mV");
        triggerLevel.add("20", "20 mV");
        triggerLevel.add("40", "40 mV");
        triggerLevel.add("60", "60 mV");
        triggerLevel.add("80", "80 mV");
        triggerLevel.add("100", "100 mV");
        triggerLevel.add("120", "120 mV");
        triggerLevel.add("140", "140 mV");
        triggerLevel.add("160", "160 mV");
        triggerLevel.add("180", "180 mV");
        triggerLevel.add("200", "200 mV");
        triggerLevel.add("250", "250 mV");
        triggerLevel.add("300", "300 mV");
        triggerLevel.add("400", "400 mV");
        triggerLevel.add("550", "550 mV");
        triggerLevel.add("800", "800 mV");
        triggerLevel.setInitialValue(triggerLevelValue);
        
        // triggerLevel is created after triggerMode, so its first enabled state is set here from
        // the mode's current value instead of by the mode's command.
        if (triggerMode.getValue().equals("XVIS_DETECTION")) {
            triggerLevel.setEnabled(true);
        } else {
            triggerLevel.setEnabled(false);
        }
        
        triggerLevel.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            @Override
            public void dataChanged(GuiParameterData data, boolean all) throws ApplicationException {
                preferenceService.getInvoker().invoke(new Command() {
                    String old;
                    
                    @Override
                    public void execute() throws ApplicationException {
                        old = triggerLevelValue;
                        triggerLevelValue = ((GuiParameterDropDown) data).getValue();
                    }
                    
                    @Override
                    public boolean canUndo() {
                        return true;
                    }
                    
                    @Override
                    public void undo() throws ApplicationException {
                        String x = old;
                        old = triggerLevelValue;
                        triggerLevelValue = x;
                        ((GuiParameterDropDown) data).setValue(triggerLevelValue, false, false);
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
                        return myBundle.getString("controls.trigger.level");
                    }
                });
            }
        });
        preferenceSet.add(triggerLevel);

        //Flat Field Correction File Location and Import
        final GuiParameterString path = (GuiParameterString) parameterService.GUIParameterFactory("GuiParameterString",
                myBundle.getString("FFC.Path"), myBundle.getString("FFC.Path.tooltip"), 11, false);
        // The path field has no change listener. ffcPathValue changes only through the browse
        // button below, which writes the chosen path back into this field.
        path.setInitialValue(ffcPathValue);
        preferenceSet.add(path);

        //Calibration file ID label on the preference dialog
        idLabel = (GuiParameterLabel) parameterService.GUIParameterFactory("GuiParameterLabel", "DFS ID:", "DFS ID", 12, true);
        // Shows -1 until a file is imported; loadDistributeCalibrationFile updates it with the new
        // id.
        idLabel.setText("DFS ID: " + Long.toString(ffcIdValue));
        preferenceSet.add(idLabel);

        GuiParameterButton importButton = (GuiParameterButton) parameterService.GUIParameterFactory("GuiParameterButton", "Label", "Tooltip", 13, false);
        importButton.setButtonText(myBundle.getString("FFC.Browse.Button"));
        importButton.setButtonHeight(30);
        importButton.setButtonWidth(200);
        importButton.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            @Override
            public void dataChanged(GuiParameterData data, boolean all) throws ApplicationException {
                // getDirectory changes ffcPathValue only when the chooser is approved. The import
                // then runs whenever the path is non-empty, so a cancelled chooser leaves the
                // earlier path, and that path goes through the import again.
                getDirectory();
                
                if (ffcPathValue != null && ffcPathValue.length() > 0) {
                    path.setValue(ffcPathValue, true, true);
                    loadDistributeCalibrationFile();//import the FFC file to the dfs
                }
            }
        });
        preferenceSet.add(importButton);

        return sets;
    }

    /**
     * If the correct file type was selected, then this sets where the user
     * wants the FFC file to be located
     */
    private void getDirectory() {
        //Configure the file chooser to alter the preference dialogs pathValue
        JFileChooser fc = new JFileChooser();
        // A save dialog is used, so a name can be typed as well as picked, and only files can be
        // selected. Approval is the only result that changes ffcPathValue.
        fc.setMultiSelectionEnabled(false);
        fc.setAcceptAllFileFilterUsed(true);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        
        if (ffcPathValue != null) {
            File f = new File(ffcPathValue);
            
            if (f.exists()) {
                // When given a file rather than a directory, JFileChooser opens on that file's
                // parent directory.
                fc.setCurrentDirectory(f);
            }
        }
        
        //open the file chooser and get what the user selected
        int option = fc.showSaveDialog(preferenceService.getJFrame());
        
        if (option != JFileChooser.APPROVE_OPTION) {
            return;
        }
        
        //Set the new directory location info
        ffcPathValue = fc.getSelectedFile().getPath();
    }

    /**
     * After the FFC file has been selected, the user must open this file to
     * begin the distribution to the DFS. This grabs the DFS module and copies
     * the chosen FFC file into the distributed file system.
     */
    private void loadDistributeCalibrationFile() {
        // Returns without any message when the chosen path does not exist.
        File src = new File(ffcPathValue);
        
        if (!src.exists()) {
            return;
        }
        
        try {
            ModuleManager moduleManager = Application.getUtilities().getModuleManager();
            DistributedFileSystemService dfs = (DistributedFileSystemService) moduleManager.getModule("dfs");//$NON-NLS-1$
            // The id comes from the name up to the first dot, read as hex. "1f40.ffc" gives 8000
            // and "a.b.ffc" gives 0xa = 10. A name starting with a dot, such as ".ffc", leaves an
            // empty stem and shows the error dialog, as does a stem that is not hex.
            String fileName = src.getName();
            //get the file name with out extension
            String uid = fileName.split("\\.")[0];
            //If the filename is bad, display an error
            
            if (uid == null || uid.length() == 0) {
                JOptionPane.showMessageDialog(preferenceService.getJFrame(),
                        "<html>" + myBundle.getString("FFC.Import.Error.Message") + "</html>",
                        myBundle.getString("FFC.Import.Title"),
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            
            //A valid name, so convert it to a long
            ffcIdValue = Long.parseLong(uid, 16);
            
            // An id that already exists in the DFS is never overwritten. The user is told, and
            // nothing is copied.
            if (dfs.fileExists(ffcIdValue)) {
                JOptionPane.showMessageDialog(preferenceService.getJFrame(),
                        "<html>" + myBundle.getString("FFC.Import.Exists.Message") + "</html>",
                        myBundle.getString("FFC.Import.Title"),
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            
            //Set the file headings and send the file to the distributed file system
            DFSWriter writer = dfs.createFile(ffcIdValue, "ffc");
            // The label shows the new id as soon as the DFS file is created, before the null
            // checks and the copy below.
            idLabel.setText("DFS ID: " + Long.toString(ffcIdValue));
            
            if (writer == null) {
                throw new IOException("Error 42: Unable to create file, disc capacity exceeded.");
            }
            
            File f = writer.getFile();
            
            if (f == null) {
                throw new ApplicationException("Error 42: save file from writer is null.");
            }
            
            //write the data to the DFS
            bug.logMessage(this, "Writing file to dfs ..." + f.getPath());
            
            System.out.println(src.getPath() + " => " + f.getPath());
            
            // Copies in 1024-byte chunks until read returns -1 at end of file. The
            // try-with-resources closes both streams, so the input is closed even when a write
            // fails.
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(src));
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f))) {
            //transfer the byte data
            byte[] buff = new byte[1024];
            int bread;
            
            while ((bread = bis.read(buff)) >= 0) {
                // Write it out
                bos.write(buff, 0, bread);
            }
            
            bos.flush();
            bis.close();
            }
            
            // The DFS writer is closed only after the try block has closed both streams.
            writer.close();
            
            if (true) {
                JOptionPane.showMessageDialog(preferenceService.getJFrame(),
                        "<html>" + myBundle.getString("FFC.Import.Complete.Message") + "</html>",
                        myBundle.getString("FFC.Import.Title"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (IOException e) {
            // An IOException, including the one thrown when createFile returns null, is only
            // logged and shows no dialog. A NumberFormatException from a file name stem that is
            // not hex shows the import error dialog.
            bug.logMessage(this, e.getLocalizedMessage());
        } catch (NumberFormatException nfe) {
            JOptionPane.showMessageDialog(preferenceService.getJFrame(),
                    "<html>" + myBundle.getString("FFC.Import.Error.Message") + "</html>",
                    myBundle.getString("FFC.Import.Title"),
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (ApplicationException ex) {
            Logger.getLogger(E2VDriver.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }

    /**
     * Commit the new properties to the properties module
     *
     * @throws ApplicationException
     */
    @Override
    public void commitPreferenceDialog() throws ApplicationException {
        //this is the main panel called the E2V Driver from the perferences dialog
        integrationTimeValue = integrationTimeSlider.getValue().intValue();
        // Reads every control directly, so the fields end up matching the controls even if a
        // command was undone or never ran. Booleans are written as true or false and numbers as
        // decimal text.
        propertiesService.setProperty(this, INTEGRATION_TIME_PROPERTY, "" + integrationTimeValue);
        binningValue = binningBoolean.getValue();
        propertiesService.setProperty(this, BINNING_PROPERTY, binningValue ? "true" : "false");
        gainValue = gainDropDown.getValue();
        propertiesService.setProperty(this, GAIN_PROPERTY, gainValue);
        autoRearmValue = autoRearm.getValue();
        propertiesService.setProperty(this, REARM_PROPERTY, "" + autoRearmValue);
        integerModeValue = integerMode.getValue();
        propertiesService.setProperty(this, INTEGER_MODE_PROPERTY, integerModeValue);
        chainingOffsetValue = chainingOffset.getValue();
        propertiesService.setProperty(this, CHAIN_PROPERTY, "" + chainingOffsetValue);
        manualChainOffsetValue = manualChainOffset.getValue().intValue();
        propertiesService.setProperty(this, MANUAL_CHAIN_PROPERTY, "" + manualChainOffsetValue);
        triggerModeValue = triggerMode.getValue();
        propertiesService.setProperty(this, TRIGGER_MODE_PROPERTY, triggerModeValue);
        triggerLevelValue = triggerLevel.getValue();
        propertiesService.setProperty(this, TRIGGER_LEVEL_PROPERTY, triggerLevelValue);
        
        if (ffcPathValue != null && ffcPathValue.length() > 0) {
            propertiesService.setProperty(this, CALIBRATION_FILE_PATH_PROPERTY, ffcPathValue);
        }
        
        // A negative id is the not-imported marker, so the stored id is left as it was.
        if (ffcIdValue >= 0) {
            propertiesService.setProperty(this, CALIBRATION_FILE_ID_PROPERTY, Long.toString(ffcIdValue));
        }
    }

    @Override
    public void closePreferenceDialog() throws ApplicationException {
    }

    /**
     * Ensure the passed handle is from the E2V driver
     *
     * @param device
     * @return
     * @throws ApplicationException
     */
    private E2vHandle getE2VHandle(DeviceHardwareHandle device) throws ApplicationException {
        // Methods that need the handle's fields go through this check. A handle from another
        // driver makes it throw ApplicationException.
        if (device instanceof E2vHandle) {
            return (E2vHandle) device;
        } else {
            throw new ApplicationException("Error 68: E2V Driver unable to process the given handle");
        }
    }

    /**
     * These accessors synchronize on the driver. A poll therefore waits while initE2VDevice,
     * startAcquire or another synchronized native step holds the monitor.
     */
    private synchronized boolean isDataReady() {
        return dataReady;
    }

    private synchronized void setDataReady(boolean dr) {
        dataReady = dr;
    }

    private synchronized boolean getReadyStatus(E2vHandle h) {
        boolean status = false;
        //get ready status...
        setDataReady(true);
        return status;
    }

    /**
     * Used to get the connected sensor list
     *
     * @return
     */
    @Override
    public List<DeviceHardwareHandle> getHardwareHandles() {
        // Returns the live handles list built in initialize, not a copy.
        return handles;
    }

    @Override
    public JPanel getJPanel(DeviceHardwareHandle h) throws ApplicationException {
        // Builds a new main panel on every call and keeps it in ourMainPanel. exposureService
        // wraps it together with its own exposure panel, and that wrapper is what is returned.
        bug.logMessage(this, "Entering getJPanel...");

        //draw the main gui panel of the EVA
        ourMainPanel = new JPanel();
        BoxLayout layout = new BoxLayout(ourMainPanel, BoxLayout.Y_AXIS);
        ourMainPanel.setLayout(layout);
        bug.logMessage(this, "Getting main panel controls");
        getMainPanelControls(ourMainPanel);
        JPanel exposurePanel = exposureService.getExposurePanel();
        JPanel returnPanel = exposureService.panelWrapperHelper(ourMainPanel, exposurePanel);
        bug.logMessage(this, "Leaving getJPanel...");
        return returnPanel;
    }

    @Override
    public JPanel getAuxilaryPanel(DeviceHardwareHandle h) throws ApplicationException {
        bug.logMessage(this, "Entering getAuxilaryPanel...");
        
        // The panel is fixed at 400 × 400 by setting its size, preferred size and minimum size to
        // AUX_WINDOW_SIZE.
        ourAuxPanel = new JPanel();
        BoxLayout layout = new BoxLayout(ourAuxPanel, BoxLayout.Y_AXIS);
        ourAuxPanel.setLayout(layout);

        //set the size of the aux panel
        ourAuxPanel.setSize(AUX_WINDOW_SIZE);
        ourAuxPanel.setPreferredSize(AUX_WINDOW_SIZE);
        ourAuxPanel.setMinimumSize(AUX_WINDOW_SIZE);
        
        // The controls are added later on the Swing event thread, so the caller may receive the
        // panel still empty. getAuxPanelControls revalidates and repaints it once it is filled.
        // When useDeviceGui is set, the panel stays empty.
        if (!useDeviceGui) {
            //add the swing thread to draw the sensor's current settings window
            bug.logMessage("E2Vdriver", "Starting thread to build aux panel...");
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    
                    try {
                        getAuxPanelControls(ourAuxPanel);
                    } catch (ApplicationException ex) {
                        ex.printStackTrace();
                    }
                    
                    bug.logMessage("E2Vdriver", "Finished thread to build aux panel...");
                }
            });
        }
        
        bug.logMessage(this, "Leaving getAuxilaryPanel...");
        return ourAuxPanel;
    }

    @Override
    public String getLocalizedLabel() {
        return "E2VDriver Localized Label";
    }

    /**
     * This method takes the native sensor's information and converts it into a
     * string to display in the connected device window
     *
     * @return the about info string
     * @throws ApplicationException
     */
    @Override
    public String getDeviceAboutInfo(DeviceHardwareHandle h, final JTextArea o) throws ApplicationException {
        bug.logMessage(this, "Entering getDeviceAboutInfo...");
        
        String aboutInfo = "Collecting information...";
        
        // With no text area, the call blocks: it polls dataReady every 100 ms for up to 0xFFFFFF =
        // 16,777,215 tries, about 19 days, then builds the text. With a text area, it returns the
        // placeholder text at once and a DriverThread fills the area later.
        if (o == null) {
            
            for (int i = 0; i < 0xFFFFFF; i++) {
                if (isDataReady()) {
                    break;
                }
                
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    // An interrupted sleep asks the whole application to shut down, and the loop
                    // goes on polling.
                    Application.getInstance().requestApplicationShutdown();
                }
            }
            
            aboutInfo = getAboutInfoString();
            
        } else {
            bug.logMessage("E2Vdriver", "Starting thread to wait for device information...");
            
            final DriverThread thread = new DriverThread();
            
            // The wait command calls finishCommandLoop once dataReady is true, and getinfo then
            // replaces the text area's content. The two commands are queued in that order,
            // followed by a thread stop.
            thread.registerCommand("wait", 0xFFFFFF, 100, new Runnable() {
                @Override
                public void run() {
                    bug.logMessage(this, "Running: wait");
                    
                    if (isDataReady()) {
                        thread.finishCommandLoop();
                    }
                }
            });
            
            thread.registerCommand("getinfo", new Runnable() {
                @Override
                public void run() {
                    bug.logMessage(this, "Running: getinfo");
                    
                    try {
                        // removeAll clears any child components. setText replaces the whole text,
                        // and moving the caret to 0 brings the start of the info into view.
                        o.removeAll();
                        o.setText(getAboutInfoString());
                        o.setCaretPosition(0);
                    } catch (ApplicationException ae) {
                        Application.getUtilities().requestApplicationShutdown(ae);
                    }
                    
                    bug.logMessage("E2Vdriver", "Finished thread to wait for device information...");
                }
            });
            
            thread.executeCommand("wait");
            thread.executeCommand("getinfo");
            thread.executeThreadStop();
            
            thread.start();
        }
        
        bug.logMessage(this, "Leaving getDeviceAboutInfo...");
        return aboutInfo;
    }

    /**
     * get the aboutInfo string for the E2V sensor
     *
     * @param h
     * @return
     * @throws ApplicationException
     */
    @Override
    public String getDeviceAboutInfo(DeviceHardwareHandle h) throws ApplicationException {
        return getDeviceAboutInfo(h, null);
    }

    /**
     * Get the mode associated with the HardwareHandle.
     *
     * @param h
     * @return the DeviceMode
     * @throws ApplicationException
     */
    @Override
    public DeviceMode getMode(DeviceHardwareHandle h) throws ApplicationException {
        E2vHandle e2vhandle = getE2VHandle(h);
        
        if (!(h instanceof E2vHandle)) {
            throw new ApplicationException("Error 70: Invalid handle passed into getMode.");
        }
        
        int modeIndex = e2vhandle.getIndex();
        return modes.get(modeIndex);
    }

    /**
     * Set the mode associated with the DeviceHardwareHandle. Use this mode to
     * set the DeviceMode on the hardware.
     *
     * @param h
     * @param m
     * @throws ApplicationException
     */
    @Override
    public void setMode(DeviceHardwareHandle h, DeviceMode m) throws ApplicationException {
        E2vHandle e2vhandle = getE2VHandle(h);
        int modeIndex = e2vhandle.getIndex();
        modes.set(modeIndex, m);
        
        new DriverThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            fireDeviceDriverListenerDeviceReady(E2VDriver.this, h);
                        } catch (ApplicationException ae) {
                            Application.getInstance().requestApplicationShutdown(ae);
                        } catch (Exception e) {
                            Application.getInstance().requestApplicationShutdown();
                        }
                    }
                }).start();
    }

    /**
     * Acquire media does not actually "do anything". It is more the starting
     * framework for the driver thread
     *
     * @throws ApplicationException
     */
    @Override
    public void captureMedia(DeviceHardwareHandle h) throws ApplicationException {
        // Queues start, fireWillCapture, wait and get on a new DriverThread. start opens,
        // configures and arms the sensor; wait polls for the image; get reads and processes it
        // into media.
        bug.logMessage(this, "captureMedia called for: " + h.getLocalizedLabel());

        //Clear downloaded images from previous acquisitions
        media.clear();

        //Report an error if there is no native library
        if (!nativeLibraryPresent) {
            // Without the library, listeners get deviceError and the user sees a dialog; no thread
            // is created.
            fireDeviceDriverListenerDeviceError(this, h, "The driver is missing or not installed properly.");
            JOptionPane.showMessageDialog(Application.getJFrame(), myBundle.getString("missing.drivers"));
            return;
        }
        //stop any current acquisition threads so that the we can proceed the new one
        if (acquireMediaThread != null) {
            bug.logMessage(this, "Stopping the existing acquireMediaThread");
            acquireMediaThread.terminate();
            
            // terminate is followed by a busy poll, with no sleep, of up to 16,777,215 checks. The
            // new thread is created whether or not the old one has stopped by then.
            for (int i = 0; i < 0xFFFFFF; i++) {
                if (acquireMediaThread.isStopped()) {
                    bug.logMessage(this, "acquireMediaThread has stopped");
                    break;
                }
            }
        }

        //begin the media capture thread
        bug.logMessage(this, "Defining the acquireMediaThread");
        acquireMediaThread = new DriverThread();

        //Open the device
        acquireMediaThread.registerCommand("start", new Runnable() {
            @Override
            public void run() {
                startAcquire();
            }
        });

        //Fire the capture start event
        acquireMediaThread.registerCommand("fireWillCapture", new Runnable() {
            @Override
            public void run() {
                fireWillCapture();
            }
        });

        //Begin the wait for image thread
        acquireMediaThread.registerCommand("wait", 0xFFFFFF, 10, new Runnable() {
            @Override
            public void run() {
                // count is a field and is not reset per capture, so the first toggle comes on the
                // 101st run of the wait command and then on every 101st run after that.
                if (count == 100) {
                    count = 0;
                    guiService.setGuiWait(heartbeat);
                    heartbeat = !heartbeat;
                }

                // waitForMedia itself loops over timed-out waits until an image arrives, an error
                // occurs or keepWaiting is cleared, so a single run of this command can cover many
                // timeout slices.
                waitForMedia();
                count++;
            }
        });

        //Call the acquire finished event
        acquireMediaThread.registerCommand("get", new Runnable() {
            @Override
            public void run() {
                acquireMedia();
            }
        });

        bug.logMessage(this, "Setting the command chain for acquireMediaThread");
        // The commands are queued in this fixed order. acquireMedia depends on the arm done in
        // startAcquire and on the image detected in waitForMedia.
        acquireMediaThread.executeCommand("start");
        acquireMediaThread.executeCommand("fireWillCapture");
        acquireMediaThread.executeCommand("wait");
        acquireMediaThread.executeCommand("get");
        acquireMediaThread.executeThreadStop();

        acquireMediaThread.start();
    }

    @Override
    public void captureAbort(DeviceHardwareHandle h) throws ApplicationException {
        bug.logMessage(this, "captureAbort called for: " + h.getLocalizedLabel());

        //report an error if the native library is not present, save a null pointer error
        if (!nativeLibraryPresent) {
            fireDeviceDriverListenerDeviceError(this, h, "The driver is missing or not installed properly.");
            return;
        }
        //Nothing to abort if the device is not initialized
        if (!currentHandle.isInitOk()) {
            return;
        }
        //Allow the driver to try and stop the armedd connected device
        keepWaiting = false;
        //force the other threads to continue checking the keepWaiting flag
        while (areWaiting) {
            // Spins until waitForMedia's finally block clears areWaiting, which happens once its
            // current XRay_WaitForImage call has returned and it has seen keepWaiting false.
            Thread.yield();
        }
        
        bug.logMessage(this, "AreWaiting: " + areWaiting);

        //Stop the WaitForImage thread if it is still running
        if (acquireMediaThread != null) {
            //try to disarm the device
            bug.logMessage(this, "Disarm the device. Current Handle:" + currentHandle.systemHandle);
            // The device is disarmed, then closed. A zero from either call is logged through
            // processError, and the abort carries on.
            int result = e2vDLL.XRay_DisarmDevice(currentHandle.systemHandle);
            
            if (result == 0) {
                bug.logMessage(this, "Error Disarming the device.");
                result = e2vDLL.XRay_GetLastError();
                processError(result);
            }

            //now close the device
            bug.logMessage(this, "Close the device");
            int close = e2vDLL.XRay_CloseDevice(currentHandle.systemHandle);
            
            if (close == 0) {
                bug.logMessage(this, "Error closing the device.");
                int lastError = e2vDLL.XRay_GetLastError();
                
                processError(lastError);
            }

            //re-enable the handle status so it can be opened
            currentHandle.setInitOk(false);
            bug.logMessage(this, "Stopping the existing acquireMediaThread");
            //try to stop the thread that is running in process
            acquireMediaThread.terminate();
            
            // Polls up to 16,777,215 times, without sleeping, for the thread to report that it is
            // stopping or stopped.
            for (int i = 0; i < 0xFFFFFF; i++) {
                //If it stopped, all done
                if (acquireMediaThread.isStopped() || acquireMediaThread.isStopping()) {
                    bug.logMessage(this, "acquireMediaThread has stopped");
                    //set keepWaiting True to ensure that the driver will self-correct
                    keepWaiting = true;
                    break;
                }
            }
            
            // If the thread still reports neither state, listeners get deviceError before the
            // abort event.
            if (!((acquireMediaThread.isStopping()) || (acquireMediaThread.isStopped()))) {
                bug.logMessage(this, "acquireMediaThread could not be stopped.");
                fireDeviceDriverListenerDeviceError(this, h, "An open capture session could not be stopped.");
            }
            
            fireDeviceDriverListenerDeviceCaptureAborted(this, h);
        }
        
        // keepWaiting is restored at the end of the method, so the waitForMedia loop of the next
        // captureMedia can run.
        keepWaiting = true;
    }

    @Override
    public void captureStop(DeviceHardwareHandle h) throws ApplicationException {
        bug.logMessage(this, "captureStop called for: " + h.getLocalizedLabel());
    }

    @Override
    public List<MediaItem> getMediaItem(DeviceHardwareHandle h) throws ApplicationException {
        // Returns the driver's own list, not a copy, or null when the last capture produced
        // nothing. The next captureMedia clears this same list.
        if (media.size() > 0) {
            return media;
        }
        return null;
    }

    @Override
    public void selectDevice(DeviceHardwareHandle h) throws ApplicationException {
        bug.logMessage(this, "Entering selectDevice...");
        
        // currentHandle is set to the chosen handle here, and initE2VDevice replaces it with the
        // matching device of a fresh search.
        currentHandle = getE2VHandle(h);
        final E2VDriver driver = this;

        //setting the status of the connected E2V to false because it has not
        //been used yet
        setDataReady(false);

        //Thread for bringing up the E2V device
        bug.logMessage("E2Vdriver", "Starting thread to acquire device information...");
        new DriverThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The device is opened only long enough to read its info and load the
                    // calibration file, then closed again; startAcquire reopens it for each
                    // capture. dataReady is set whatever initE2VDevice returned, so callers
                    // polling it also wake after a failed init.
                    initE2VDevice();
                    setDataReady(true);
                    
                    shutDownE2VDevice(currentHandle);
                    bug.logMessage("E2Vdriver", "Finished thread to acquire device information...");
                    // The event carries currentHandle as replaced by initE2VDevice, which can be a
                    // different object from the handle passed to selectDevice.
                    fireDeviceDriverNewDeviceSelected(driver, currentHandle);
                } catch (ApplicationException ae) {
                    shutDownE2VDevice(currentHandle);
                    Application.getUtilities().requestApplicationShutdown(ae);
                }
            }
        }).start();
        
        bug.logMessage(this, "Leaving selectDevice...");
    }

    @Override
    public void deselectDevice(DeviceHardwareHandle h) throws ApplicationException {
        // Drops the panel references, then closes the device and fires deviceDeselected on a
        // background thread, so the call itself returns at once.
        final E2vHandle e2vhandle = getE2VHandle(h);
        ourAuxPanel = null;
        ourMainPanel = null;

        //Close the selected sensor in its own thread
        new DriverThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            shutDownE2VDevice(e2vhandle);
                            fireDeviceDriverDeviceDeselected(E2VDriver.this, e2vhandle);
                        } catch (ApplicationException ae) {
                            Application.getUtilities().requestApplicationShutdown(ae);
                        }
                    }
                }).start();
    }

    @Override
    public void wakeupDevice(DeviceHardwareHandle device) throws ApplicationException {
        E2vHandle ourHandle = getE2VHandle(device);
        //Closes and reopens the selected device
        deselectDevice(currentHandle);
        selectDevice(ourHandle);
        fireDeviceDriverListenerDeviceReady(this, device);
    }

    @Override
    public void sleepDevice(DeviceHardwareHandle device) throws ApplicationException {
        fireDeviceDriverListenerDeviceNotReady(this, device);
    }

    @Override
    public boolean isReady(DeviceHardwareHandle h) throws ApplicationException {
        return ready && getReadyStatus(getE2VHandle(h));
    }

    @Override
    public DeviceData getDeviceConfig(DeviceHardwareHandle h) throws ApplicationException {
        bug.logMessage(this, "getDeviceConfig called for: " + h.getLocalizedLabel());
        // The config getters return a new E2vDeviceData with freshly allocated info structures,
        // not the data read from the sensor. The matching setters only log.
        return new E2vDeviceData();
    }

    @Override
    public void setDeviceConfig(DeviceHardwareHandle h, DeviceData c) throws ApplicationException {
        bug.logMessage(this, "setDeviceConfig called for: " + h.getLocalizedLabel());
    }

    @Override
    public DeviceData getPreProcessConfig(DeviceHardwareHandle h) throws ApplicationException {
        bug.logMessage(this, "getPreProcessConfig called for: " + h.getLocalizedLabel());
        return new E2vDeviceData();
    }

    @Override
    public void setPreProcessConfig(DeviceHardwareHandle h, DeviceData c) throws ApplicationException {
        bug.logMessage(this, "setPreProcessConfig called for: " + h.getLocalizedLabel());
    }

    @Override
    public DeviceData getProcessConfig(DeviceHardwareHandle h) throws ApplicationException {
        bug.logMessage(this, "getProcessConfig called for: " + h.getLocalizedLabel());
        return new E2vDeviceData();
    }

    @Override
    public void setProcessConfig(DeviceHardwareHandle h, DeviceData c) throws ApplicationException {
        bug.logMessage(this, "setProcessConfig called for: " + h.getLocalizedLabel());
    }

    @Override
    public DeviceData getPostProcessConfig(DeviceHardwareHandle h) throws ApplicationException {
        bug.logMessage(this, "getPostProcessConfig called for: " + h.getLocalizedLabel());
        return new E2vDeviceData();
    }

    @Override
    public void setPostProcessConfig(DeviceHardwareHandle h, DeviceData c) throws ApplicationException {
        bug.logMessage(this, "setPostProcessConfig called for: " + h.getLocalizedLabel());
    }

    /**
     * Use this to add a DriverListener to the device.
     *
     * @param l
     */
    @Override
    public synchronized void registerDeviceDriverListener(DeviceDriverListener l) {
        // Synchronized on the driver; the list is created on first use, and nothing prevents the
        // same listener from being added twice.
        if (deviceDriverListenerList == null) {
            deviceDriverListenerList = new ArrayList<>();
        }

        deviceDriverListenerList.add(l);
    }

    /**
     * Use this to remove a DriverListener from the device.
     *
     * @param l
     */
    @Override
    public synchronized void removeDeviceDriverListener(DeviceDriverListener l) {
        if (deviceDriverListenerList != null) {
            deviceDriverListenerList.remove(l);
        }
    }

    private void fireDeviceDriverListenerDeviceError(DeviceDriver device, DeviceHardwareHandle handle, String message) throws ApplicationException {
        bug.logMessage(this, "Firing DeviceError");
        
        ArrayList list;

        // Every fire method works the same way. It returns when no listener was ever registered;
        // otherwise it takes a snapshot of the list and calls each listener in registration order.
        // An ApplicationException thrown by one listener stops the remaining listeners from being
        // called.
        if (deviceDriverListenerList == null) {
            return;
        }

        // make a copy of the listener list in case
        // anyone adds/removes listeners
        synchronized (deviceDriverListenerList) {
            // The clone is taken under the list's own lock, and the loop runs on that copy. A
            // listener can therefore register or remove listeners during its callback without
            // disturbing the loop.
            list = (ArrayList) deviceDriverListenerList.clone();
        }

        // Walk through the listener list and
        // call the perform operation in each listener
        for (int i = 0; i < list.size(); i++) {
            ((DeviceDriverListener) list.get(i)).deviceError(device, handle, message);
        }
    }

    private void fireDeviceDriverListenerDeviceCaptureWillStart(DeviceDriver device, DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "Firing DeviceCaptureWillStart");
        
        ArrayList list;

        if (deviceDriverListenerList == null) {
            return;
        }

        // make a copy of the listener list in case
        // anyone adds/removes listeners
        synchronized (deviceDriverListenerList) {
            list = (ArrayList) deviceDriverListenerList.clone();
        }

        // Walk through the listener list and
        // call the perform operation in each listener
        for (int i = 0; i < list.size(); i++) {
            ((DeviceDriverListener) list.get(i)).deviceCaptureWillStart(device, handle);
        }
    }

    private void fireDeviceDriverListenerDeviceCaptureStarted(DeviceDriver device, DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "Firing DeviceCaptureStarted");
        
        ArrayList list;

        if (deviceDriverListenerList == null) {
            return;
        }

        // make a copy of the listener list in case
        // anyone adds/removes listeners
        synchronized (deviceDriverListenerList) {
            list = (ArrayList) deviceDriverListenerList.clone();
        }

        // Walk through the listener list and
        // call the perform operation in each listener
        for (int i = 0; i < list.size(); i++) {
            ((DeviceDriverListener) list.get(i)).deviceCaptureStarted(device, handle);
        }
    }

    private void fireDeviceDriverListenerDeviceCaptureFrame(DeviceDriver device, DeviceHardwareHandle handle, int frameNumber) throws ApplicationException {
        bug.logMessage(this, "Firing DeviceCaptureFrame");
        
        ArrayList list;

        if (deviceDriverListenerList == null) {
            return;
        }

        // make a copy of the listener list in case
        // anyone adds/removes listeners
        synchronized (deviceDriverListenerList) {
            list = (ArrayList) deviceDriverListenerList.clone();
        }

        // Walk through the listener list and
        // call the perform operation in each listener
        for (int i = 0; i < list.size(); i++) {
            ((DeviceDriverListener) list.get(i)).deviceCaptureFrame(device, handle, frameNumber);
        }
    }

    private void fireDeviceDriverListenerDeviceCaptureComplete(DeviceDriver device, DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "Firing DeviceCaptureComplete");
        
        ArrayList list;

        if (deviceDriverListenerList == null) {
            return;
        }

        // make a copy of the listener list in case
        // anyone adds/removes listeners
        synchronized (deviceDriverListenerList) {
            list = (ArrayList) deviceDriverListenerList.clone();
        }

        // Walk through the listener list and
        // call the perform operation in each listener
        for (int i = 0; i < list.size(); i++) {
            ((DeviceDriverListener) list.get(i)).deviceCaptureComplete(device, handle);
        }
    }

    private void fireDeviceDriverListenerDeviceCaptureAborted(DeviceDriver device, DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "Firing DeviceCaptureAborted");
        
        ArrayList list;

        if (deviceDriverListenerList == null) {
            return;
        }

        // make a copy of the listener list in case
        // anyone adds/removes listeners
        synchronized (deviceDriverListenerList) {
            list = (ArrayList) deviceDriverListenerList.clone();
        }

        // Walk through the listener list and
        // call the perform operation in each listener
        for (int i = 0; i < list.size(); i++) {
            ((DeviceDriverListener) list.get(i)).deviceCaptureAborted(device, handle);
        }
    }

    private void fireDeviceDriverListenerDeviceReady(DeviceDriver device, DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "Firing DeviceReady");
        
        bug.logMessage(this, "deviceDriverListenerList = " + deviceDriverListenerList);
        ArrayList list;

        if (deviceDriverListenerList == null) {
            return;
        }
        
        // Same as the other fire methods, with extra log lines around the copy and for each
        // listener called.
        bug.logMessage(this, "Number of registered listeners = " + deviceDriverListenerList.size());

        // make a copy of the listener list in case
        // anyone adds/removes listeners
        
        bug.logMessage(this, "before sync block... (should see inside sync block message next).");
        
        synchronized (deviceDriverListenerList) {
            
            bug.logMessage(this, "inside sync block...");
            list = (ArrayList) deviceDriverListenerList.clone();
        }

        // Walk through the listener list and
        // call the perform operation in each listener
        for (int i = 0; i < list.size(); i++) {
            
            bug.logMessage(this, "Firing for listener: " + i);
            ((DeviceDriverListener) list.get(i)).deviceReady(device, handle);
        }
    }

    private void fireDeviceDriverListenerDeviceNotReady(DeviceDriver device, DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "Firing DeviceNotReady");
        
        ArrayList list;

        if (deviceDriverListenerList == null) {
            return;
        }

        // make a copy of the listener list in case
        // anyone adds/removes listeners
        synchronized (deviceDriverListenerList) {
            list = (ArrayList) deviceDriverListenerList.clone();
        }

        // Walk through the listener list and
        // call the perform operation in each listener
        for (int i = 0; i < list.size(); i++) {
            ((DeviceDriverListener) list.get(i)).deviceNotReady(device, handle);
        }
    }

    private void fireDeviceDriverNewDeviceSelected(DeviceDriver device, DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "Firing NewDeviceSelected");
        
        ArrayList list;

        if (deviceDriverListenerList == null) {
            return;
        }

        // make a copy of the listener list in case
        // anyone adds/removes listeners
        synchronized (deviceDriverListenerList) {
            list = (ArrayList) deviceDriverListenerList.clone();
        }

        // Walk through the listener list and
        // call the perform operation in each listener
        for (int i = 0; i < list.size(); i++) {
            ((DeviceDriverListener) list.get(i)).newDeviceSelected(device, handle);
        }

    }

    private void fireDeviceDriverDeviceDeselected(DeviceDriver device, DeviceHardwareHandle handle) throws ApplicationException {
        bug.logMessage(this, "Firing DeviceDeselected");
        
        ArrayList list;

        if (deviceDriverListenerList == null) {
            return;
        }

        // make a copy of the listener list in case
        // anyone adds/removes listeners
        synchronized (deviceDriverListenerList) {
            list = (ArrayList) deviceDriverListenerList.clone();
        }

        // Walk through the listener list and
        // call the perform operation in each listener
        for (int i = 0; i < list.size(); i++) {
            ((DeviceDriverListener) list.get(i)).deviceDeselected(device, handle);
        }
    }

    private E2vHandle findSelectedHandle(E2vHandle selected) {
        // Matches on deviceName, the text passed to XRay_OpenDevice. The found handle is a new
        // object with no systemHandle or deviceData of its own yet.
        for (DeviceHardwareHandle found : foundHandles) {
            if (((E2vHandle) found).deviceName.equals(selected.deviceName)) {
                return (E2vHandle) found;
            }
        }
        return (E2vHandle) foundHandles.get(0);
    }

    private void closeUnfinishedDevice() {
        // Used when init fails after a successful open. initOk is still false at that point, so
        // shutDownE2VDevice would return without closing, and the close is done here instead.
        e2vDLL.XRay_CloseDevice(currentHandle.systemHandle);
        currentHandle.systemHandle = null;
    }

    /**
     * Initialize the E2V Sensor
     *
     * @return true if the initialization failed or no sensor is connected
     */
    private synchronized boolean initE2VDevice() {
        //nothing to initialize if there is no native library installed
        if (!nativeLibraryPresent) {

            // Returns true on failure and false on success, the reverse of findE2vDevices. A
            // missing library counts as failure, so startAcquire reports an error instead of
            // arming.
            return true;
        }

        // Steps in order: search, pick the handle, open it, read the sensor info, read the device
        // info, then find and load the calibration file. Every failure after the open closes the
        // device again before returning true.
        bug.logMessage(this, "Call find E2V sensors");
        
        if (findE2vDevices()) {
            bug.logMessage(this, "New E2V sensor connected");
            // currentHandle becomes a new handle object for the found device with the selected
            // handle's name, or the first device found if none matches. The objects in handles
            // are not the ones opened here.
            currentHandle = findSelectedHandle(currentHandle);
            bug.logMessage(this, "calling E2V OpenDevice with Handle: " + currentHandle.systemHandle);
            PointerByReference devicePointer = new PointerByReference();
            int openResult = e2vDLL.XRay_OpenDevice(currentHandle.deviceName, devicePointer);
            // systemHandle is taken from the pointer before the result is checked. After a failed
            // open it stays set while initOk stays false.
            currentHandle.systemHandle = devicePointer.getValue();
            
            if (openResult == 0) {
                bug.logMessage(this, "Error Opening E2V device");
                processError(e2vDLL.XRay_GetLastError());
                return true;
            }
            //Create the device info object and call GetSensorInfo and fill this out
            currentHandle.deviceData = new E2vDeviceData();
            bug.logMessage(this, "Calling GetSensorInfo");
            
            // Sensor info is read through the open device pointer, and device info by device name.
            // acquireMedia takes width, height and serial number from the sensor structure and the
            // sensor type from the device structure.
            if (e2vDLL.XRay_GetSensorInfo(currentHandle.systemHandle, currentHandle.deviceData.sensorInfo) == 0) {
                bug.logMessage(this, "Error getting sensor info");
                processError(e2vDLL.XRay_GetLastError());
                closeUnfinishedDevice();
                return true;
            }

            bug.logMessage(this, "Calling GetDeviceInfo");
            if (e2vDLL.XRay_GetDeviceInfo(currentHandle.deviceName, currentHandle.deviceData.deviceInfo) == 0) {
                bug.logMessage(this, "Error getting device info");
                processError(e2vDLL.XRay_GetLastError());
                closeUnfinishedDevice();
                return true;
            }

            // The serial number bytes become lowercase hex text, two digits per byte, and that
            // text names the calibration file to look for.
            String sensorName = toText(currentHandle.deviceData.sensorInfo.serialNumber);
            bug.logMessage(this, "Sensor Serial Number: " + sensorName);
            File correctFile = findCalibrationFile(sensorName);

            // A missing calibration file is not an error; the device is used without a correction
            // image. A file that is found but fails to load does count as failure.
            if (correctFile != null) {
                String path = correctFile.getAbsolutePath();
                bug.logMessage(this, "Calling XRay_LoadCorrectionImageFile: " + path);
                
                int result = e2vDLL.XRay_LoadCorrectionImageFile(currentHandle.systemHandle, path);
                if (result == 0) { //must always pass
                    bug.logMessage(this, "Error laoding calibration file");
                    processError(e2vDLL.XRay_GetLastError());
                    closeUnfinishedDevice();
                    return true;
                }
            } else {
                bug.logMessage(this, "Calibration file NOT found");
            }
            
            // initOk is set only here, after every step has passed. shutDownE2VDevice,
            // captureAbort and acquireMedia's finally block test it to decide whether there is a
            // device to close.
            currentHandle.setInitOk(true);
            return false;

        } else {
            bug.logMessage(this, "No E2V sensor connected");
            //else return true so the initialization does not continue
            return true;
        }
    }

    /**
     * Read the parameters from the device into the controls.
     *
     * @return true if reading the parameters failed
     * @throws ApplicationException
     */
    private boolean getE2vParameters() throws ApplicationException {
        XRay_PARAM_DEMONIAC demoniac = new XRay_PARAM_DEMONIAC();
        
        if (currentHandle.deviceData.deviceInfo.sensorType == SENSOR_TYPE_DEMONIAC600) {
            bug.logMessage(this, "Calling getParameters (600)");
            int parameterResult = e2vDLL.XRay_GetParameters(currentHandle.systemHandle, demoniac, SENSOR_TYPE_DEMONIAC600);
            if (parameterResult == 0) { //pass as long as it's not 0
                bug.logMessage(this, "Error gettings parameters(600)");
                int error = e2vDLL.XRay_GetLastError();
                processError(error);
                return true;
            }
        } else if (currentHandle.deviceData.deviceInfo.sensorType == SENSOR_TYPE_DEMONIAC900) {
            bug.logMessage(this, "Calling getParameters(900)");
            int parameterResult = e2vDLL.XRay_GetParameters(currentHandle.systemHandle, demoniac, SENSOR_TYPE_DEMONIAC900);
            if (parameterResult == 0) { //pass as long as it's not 0
                bug.logMessage(this, "Calling getParameters failed(900)");
                int error = e2vDLL.XRay_GetLastError();
                processError(error);
                return true;
            }
        }

        integerMode.setValue(demoniac.nIntegerMode + "", false, false);
        integrationTime.setValue(demoniac.nIntegrationTime, false, false);
        
        if (demoniac.nAutoRearm == 0) {
            autoRearm.setValue(false, false, false);
        } else {
            autoRearm.setValue(true, false, false);
        }
        
        if (demoniac.nBiningMode == 0) {
            binningMode.setValue(false, false, false);
        } else {
            binningMode.setValue(true, false, false);
        }
        
        if (demoniac.nChainOffsetSelection == 0) {
            chainingOffset.setValue(false, false, false);
        } else {
            chainingOffset.setValue(true, false, false);
        }
        
        manualChainOffset.setValue(demoniac.nManualChainOffset, false, false);
        gain.setValue(demoniac.nGain + "", false, false);
        
        if (demoniac.nTriggerMode == 0) {
            triggerMode.setValue("XVIS_DETECTION", false, false);
        } else {
            triggerMode.setValue("TWI_REQUEST", false, false);
        }
        
        triggerLevel.setValue(demoniac.nTriggeringLevel + "", false, false);
        return false;
    }

    public String toText(byte[] bytes) {
        
        // Every byte becomes two lowercase hex digits, high nibble first, and zero bytes are
        // included: bytes 0x0A, 0xFF give 0aff. A null array gives null.
        if (bytes == null) {
            return null;
        }
        
        final StringBuffer sb = new StringBuffer();
        
        for (int i = 0; i < bytes.length; ++i) {
            // The mask is applied before the shift so sign extension cannot leak in: for 0xFF,
            // stored as byte -1, (-1 & 0xF0) >> 4 is 15.
            byte nibble1 = (byte) ((bytes[i] & 0xF0) >> 4);
            byte nibble2 = (byte) (bytes[i] & 0x0F);
            sb.append(nibble2char(nibble1));
            sb.append(nibble2char(nibble2));
        }
        
        return sb.toString();
    }

    private static char nibble2char(byte b) {
        // Masks to the low four bits again, then maps 0–9 to '0'–'9' and 10–15 to 'a'–'f'; 11
        // gives 'a' + 1 = 'b'.
        b &= 0x0F;
        
        if (b < 10) {
            return (char) ('0' + b);
        } else {
            return (char) ('a' + b - 10);
        }
    }

    /**
     * Look for the sensor calibration file in the local directory and if it is
     * not found there look within the dfs. Return null if it cannot be found.
     *
     * @param serialNumber
     * @return
     */
    private File findCalibrationFile(String serialNumber) {

        //first check the base directory
        File f = new File(serialNumber + ".ffc");
        // Searches in this order: the serial's .ffc file in the working directory, then two fixed
        // directories, then the DFS. A file found anywhere else is copied to the working-directory
        // file, so later lookups stop at this first step.
        if (f.exists()) {
            return f;
        }

        //then check the eva select directory
        File evaCal = new File("C:/EVA/EVASELECT/" + serialNumber + ".ffc");
        File evaselect = new File("C:/EVASELECT/" + serialNumber + ".ffc");
        // When both fixed directories hold the file, the first one wins. A failed copy returns
        // null without trying the other directory or the DFS.
        if (evaCal.exists()) {
            try {
                copyFile(evaCal, f);
                return f;
            } catch (IOException ioe) {
                bug.logMessage(this, ioe.getLocalizedMessage());
                return null;
            }
        } else if (evaselect.exists()) {
            try {
                copyFile(evaselect, f);
                return f;
            } catch (IOException ioe) {
                bug.logMessage(this, ioe.getLocalizedMessage());
                return null;
            }
        }
        /**
         * Look in the DFS
         */
        try {
            ModuleManager moduleManager = Application.getUtilities().getModuleManager();
            DistributedFileSystemService dfs = (DistributedFileSystemService) moduleManager.getModule("dfs");
            // The hex serial text is read back as a long id: serial bytes 00 01 f4 give the text
            // 0001f4 and the id 500.
            Long calFileId = Long.parseLong(serialNumber, 16);
            if (!dfs.fileExists(calFileId)) {
                return null;
            }

            //get the file from the DFS
            File dfsItem = dfs.retrieveFile(calFileId, false);
            if (dfsItem == null) {
                return null;
            }

            //copy the dfs file into the currect location
            copyFile(dfsItem, f);
            return f;
        } catch (ApplicationException | IOException ex) {
            Logger.getLogger(E2VDriver.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }

    }

    private void copyFile(File sourceFile, File destFile) throws IOException {
        // Creates the destination when it is missing. FileOutputStream then truncates it, and
        // transferTo copies the source from offset 0 for its full size. Both channels are closed
        // in finally, and an IOException is logged and rethrown.
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = new FileInputStream(sourceFile).getChannel();
        FileChannel destination = new FileOutputStream(destFile).getChannel();

        try {
            source.transferTo(0, source.size(), destination);
        } catch (IOException e) {
            bug.logMessage(this, "IO Exception encountered writing to backup file.");
            throw e;
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Close and cleanup the E2V Sensor
     */
    private synchronized void shutDownE2VDevice(E2vHandle handle) {
        //simply return if the native library is not present
        if (!nativeLibraryPresent) {
            // Works on currentHandle. It does nothing without the library or when initOk is false,
            // so a second close of the same device returns early.
            return;
        }
        //simply return if the current handle is not set up
        if (!currentHandle.isInitOk()) {
            return;
        }

        bug.logMessage(this, "calling E2V XRay_CloseDevice using handle = " + currentHandle.systemHandle);
        int result = e2vDLL.XRay_CloseDevice(currentHandle.systemHandle);
        bug.logMessage(this, "Closing Result: " + result);
        // On a zero result the method logs and returns, leaving systemHandle and initOk unchanged;
        // only a successful close clears them.
        if (result == 0) { //this one must always pass
            bug.logMessage(this, "Error closing device");
            int errorCode = e2vDLL.XRay_GetLastError();
            processError(errorCode);
            return;
        }
        currentHandle.systemHandle = null;
        currentHandle.setInitOk(false);
    }

    /**
     * Collect the connected sensor information and return it as an aboutInfo
     * string
     *
     * @return
     */
    private String getAboutInfoString() throws ApplicationException {
        StringBuilder b = new StringBuilder();

        // Missing deviceData only fires a device error. The handle's label is still returned as
        // the about text, and it is the only content of that text.
        if (currentHandle.deviceData == null) {
            fireDeviceDriverListenerDeviceError(this, currentHandle, "There was an error collecting information from the E2V device: "
                    + currentHandle.getLocalizedLabel());
        }

        b.append(currentHandle.getLocalizedLabel());

        return b.toString();
    }

    /**
     * Runs in the drivers thread to prepare the sensor and the software to
     * recieve data. The device must initialize properly to operate as expected.
     *
     * 1)Call findSensors to enumerate the currently connected devices into
     * handles 2)Open the selected sensor and save the device and sensor info in
     * the selected handle 3)Load the correction file found in the handle
     * 4)Arm the selected handle and fire the device ready event to begin data
     * acquisition
     */
    private synchronized void startAcquire() {
        // Synchronized on the driver, like initE2VDevice and shutDownE2VDevice, so an init started
        // by selectDevice finishes before this one begins.
        bug.logMessage(this, "Starting startAcquire");

        int count = 0;
        int result = XRAY_ERR_NONE;
        
        try {

            //Store the result of xray function calls here
            result = XRAY_ERR_NONE;

            // initE2VDevice returns true on failure, so this branch is the failure path: the
            // capture thread is terminated and listeners get deviceError.
            if (initE2VDevice() || (result != XRAY_ERR_NONE)) {
                //If there was a problem initializing, don't start acquiring
                bug.logMessage(this, "An error occured or there is no sensor.");
                if (acquireMediaThread != null) {
                    bug.logMessage(this, "try to stop the acquire thread.");

                    acquireMediaThread.terminate();
                }

                bug.logMessage(this, "Fire device error message.");
                fireDeviceDriverListenerDeviceError(this, currentHandle, "The hardware failed to initialize.");
                return;
            }

            //set the settings based on saved properity values
            try {
                bug.logMessage(this, "Calling SaveSettings...");
                // Sends the stored settings to the sensor before arming. A failure here is logged,
                // and arming still goes ahead.
                saveSettings(false);
            } catch (ApplicationException ae) {
                bug.logMessage(this, ae.getLocalizedMessage());
            }

            bug.logMessage(this, "calling E2V ArmDevice using handle = " + currentHandle.systemHandle);
            // Arms in XRAY_USB_NORMAL mode. Once the listeners get deviceReady, waitForMedia waits
            // for the exposure.
            result = e2vDLL.XRay_ArmDevice(currentHandle.systemHandle, XRAY_USB_NORMAL);
            if (result == 0) {
                bug.logMessage(this, "Error arming sensor");
                processError(e2vDLL.XRay_GetLastError());
                // On an arm failure the thread is stopped and the device closed; initOk is true at
                // this point, so shutDownE2VDevice does close it.
                acquireMediaThread.terminate();
                shutDownE2VDevice(currentHandle);
                fireDeviceDriverListenerDeviceError(this, currentHandle, "The hardware failed to initialize.");
                return;
            }
            //Successfully init'd the sensor, so now we can send the selected device ready event
            //to fire set the thread to wait for the data
            fireDeviceDriverListenerDeviceReady(this, currentHandle);

        } catch (UnsatisfiedLinkError ue) {
            //If there is a library error, don't startAcquire
            Application.getUtilities().requestApplicationShutdown(new ApplicationException("A severe error occured with the E2V hardware.", "The driver is missing or improperly installed.", ue));
        } catch (ApplicationException ae) {
            Application.getUtilities().requestApplicationShutdown(ae);
        } catch (NullPointerException ne) {
            bug.logMessage(this, "Null Pointer Exception");
        } finally {
            bug.logMessage(this, "Ending startAcquire");
        }
    }

    /**
     * Fires off a media start acquire.
     */
    private synchronized void fireWillCapture() {
        bug.logMessage(this, "willCapture");
        try {
            fireDeviceDriverListenerDeviceCaptureWillStart(this, currentHandle);
        } catch (ApplicationException ex) {
            Logger.getLogger(E2VDriver.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Sets the drivers thread to wait until an image is capture ready event
     * happens from the armed device. This thread has stopped when an image is
     * successfully acquired, as well as when the user tries to abort the image
     * acquisition and when an error ocurrs with the behavior of the device.
     */
    private synchronized void waitForMedia() {
        // Synchronized, but captureAbort is not, so captureAbort can clear keepWaiting while this
        // loop holds the monitor.
        bug.logMessage(this, "Starting waitForMedia");
        
        //set the areWaiting flag to True so that the stopping threads can track
        areWaiting = true;

        //Result of the wait for image call
        int waitResult = XRAY_ERR_NONE;
        
        try {
            do {
                //if keepWaiting is still true, then we can check for the capture of the media
                if (keepWaiting) {
                    bug.logMessage(this, "Wait for Image inside while loop");
                    
                    //Check for image aquired event of if an error occured
                    waitResult = e2vDLL.XRay_WaitForImage(currentHandle.systemHandle, WAIT_FOR_IMAGE_TIMEOUT);
                    
                    // A non-zero result means an image is ready: finishCommandLoop ends the
                    // repeating wait command so that get can run. A zero result with
                    // XRAY_ERR_TIMED_OUT loops for another slice, and a zero result with any other
                    // code tears the device down.
                    if (waitResult != XRAY_ERR_NONE) {
                        //Break out of the waitForImage loop when an image is finished acquiring and set areWaiting to False
                        bug.logMessage(this, "Image Received, break out of the loop");
                        acquireMediaThread.finishCommandLoop();
                        areWaiting = false;
                        break;
                    } else {
                        int error = e2vDLL.XRay_GetLastError();
                        bug.logMessage(this, "Error Code: " + error);
                        if (error != XRAY_ERR_TIMED_OUT) {
                            bug.logMessage(this, "Device Error, Break out of waiting loop.");
                            processError(error);
                            //Diarm the device and close it
                            e2vDLL.XRay_DisarmDevice(currentHandle.systemHandle);
                            // The device is disarmed and closed here, and initOk is cleared, so
                            // the shutDownE2VDevice call below returns at once.
                            e2vDLL.XRay_CloseDevice(currentHandle.systemHandle);
                            currentHandle.systemHandle = null;
                            currentHandle.setInitOk(false);
                            //terminate the acquire thread
                            acquireMediaThread.terminate();
                            //Close the connection with the sensor (must be a complete disconnect)
                            shutDownE2VDevice(currentHandle);
                            fireDeviceDriverListenerDeviceError(this, currentHandle, "Image capture aborted. Error code: " + error);
                            areWaiting = false;
                            break;
                        }

                    }
                } else {
                    //keepWaiting is false, so stop the thread and exit
                    acquireMediaThread.terminate();
                }
                
            } while (keepWaiting);

        } catch (UnsatisfiedLinkError ue) {
            //If there is a library error, don't startAcquire
            Application.getUtilities().requestApplicationShutdown(new ApplicationException("A severe error occured with the E2V hardware.", "The driver is missing or improperly installed.", ue));
        } catch (ApplicationException ae) {
            Application.getUtilities().requestApplicationShutdown(ae);

        } finally {
            bug.logMessage(this, "Closing waitForMedia");
            // areWaiting is cleared on every exit, including exceptions, and that is what releases
            // the spin in captureAbort.
            areWaiting = false;
        }
    }

    /**
     * This method runs in the drivers thread after the media is finished
     * acquiring from the sensor in the waitForMedia(). Run this method when the
     * image is finished being acquired to properly format the image data into
     * the BufferedImage object. Also the treatments are added and run at this
     * step.
     **/
    private synchronized void acquireMedia() {
        
        // Reads the image size, then the image, builds the pixels, flips them, attaches the
        // treatment stacks and metadata, and appends the result to media. Any way out of the
        // method goes through the finally block, which closes the device.
        bug.logMessage(this, "Starting acquireMedia");

        try {
            fireDeviceDriverListenerDeviceCaptureStarted(this, currentHandle);

            //Get the size of the image and the result of this call
            IntByReference imageSize = new IntByReference();
            imageSize.setValue(0);

            bug.logMessage(this, "Calling GetImageFileSize: ");
            // A two-step read: the size query says how many bytes to allocate, then
            // XRay_GetImageFile fills a buffer of exactly that size.
            int result = e2vDLL.XRay_GetImageFileSize(currentHandle.systemHandle, imageSize);
            
            if (result == 0) { //if the size didn't work
                bug.logMessage(this, "Error getting file size");
                processError(e2vDLL.XRay_GetLastError());
                return;
            } else {
                bug.logMessage(this, "Result from calling GetImageFileSize: " + result);
            }
            //format of temp data, later will need to be integers
            byte[] imageByteArray = new byte[imageSize.getValue()];

            //Get the image file and check for a failure
            bug.logMessage(this, "calling E2V GetImageFile with handle = " + currentHandle.systemHandle);
            result = e2vDLL.XRay_GetImageFile(currentHandle.systemHandle, imageByteArray, imageSize.getValue(), null, 0);
            bug.logMessage(this, "GetImageFile result = " + result);

            if (result == 0) {
                processError(e2vDLL.XRay_GetLastError());
                acquireMediaThread.terminate();
                shutDownE2VDevice(currentHandle);
                fireDeviceDriverListenerDeviceError(this, currentHandle, "GetImageFile failed. Image capture aborted.");
                return;
            }
            //Create a BufferedImage with all of the pixels inside
            BufferedImage im = new BufferedImage(currentHandle.deviceData.sensorInfo.width.shortValue(), currentHandle.deviceData.sensorInfo.height.shortValue(), BufferedImage.TYPE_USHORT_GRAY);
            WritableRaster wr = im.getRaster();
            //The sample format will have to change to an int if we ever use bit images
            int sample;
            int imageCounter = 0;
            
            for (int y = 0; y < currentHandle.deviceData.sensorInfo.height.shortValue(); y++) {
                for (int x = 0; x < currentHandle.deviceData.sensorInfo.width.shortValue(); x++) {
                    // Pixels are little-endian byte pairs in row order: bytes 0x34, 0x12 give
                    // 0x1234 = 4660, and the next pixel starts two bytes further on.
                    sample = ((imageByteArray[imageCounter] & 0xff) | (imageByteArray[imageCounter + 1] & 0xff) << 8);
                    wr.setSample(x, y, 0, sample);
                    imageCounter += 2;
                }
            }

            guiService.setGuiWait(false);

            // verticalFlip reverses the rows. The flipped image is the one saved for recovery and
            // wrapped.
            BufferedImage flippedBI = verticalFlip(im);

            ImageWrapper wrapper = new ImageWrapper();
            wrapper.setSourceImage(flippedBI);
            imageRecoveryService.saveImageNow(flippedBI);
            // The device, pre-treatment and main stacks all come from getTreatmentStack. The
            // operators below go onto the pre-treatment stack only, starting with physical
            // calibration.
            wrapper.setDeviceTreatmentStack(treatmentService.getTreatmentStack());
            wrapper.setPreTreatmentStack(treatmentService.getTreatmentStack());
            wrapper.setTreatmentStack(treatmentService.getTreatmentStack());
            wrapper.setAnnotationStack(treatmentService.getAnnotationStack());
            wrapper.setMetaDataStack(treatmentService.getMetaDataStack());

            File f = new File("evaselect.txt");
            OperatorStack tFilter = wrapper.getPreTreatmentStack();

            bug.logMessage(this, "Add image calibration");
            int width = im.getWidth();
            PhysicalCalibrationTreatment px = (PhysicalCalibrationTreatment) treatmentService.getTreatment("physicalcalibration");
            // Calibration data, a per-type value plus the image width, is set only for the 600 and
            // 900 sensor types. Other types get the treatment as it was fetched.
            if (currentHandle.deviceData.deviceInfo.sensorType == SENSOR_TYPE_DEMONIAC600) {
                px.initData(19.95, width);
            } else if (currentHandle.deviceData.deviceInfo.sensorType == SENSOR_TYPE_DEMONIAC900) {
                px.initData(25.99, width);
            }
            tFilter.addOperator(px);

            //Don't use the evaselect file if it doesn't exits
            if (!f.exists()) {
                // Without evaselect.txt in the working directory, the chain is physical
                // calibration, invert, then window.level.gamma.
                bug.logMessage(this, "evaselect.txt does not exist, add invert, rotate and WLG");
                tFilter.addOperator(
                        treatmentService.getTreatment(
                                "invert"));
                tFilter.addOperator(
                        treatmentService.getTreatment(
                                "window.level.gamma"));
            } else {
                //BufferedReader requires a filereader as argument
                try (BufferedReader input = new BufferedReader(new FileReader(f))) {
                    String line = "";
                    String[] values = null;
                    // Each line has the form name[,arg...]. Lines whose name part contains // are
                    // skipped, names match without regard to case, and unknown names are ignored.
                    // Operators are added in file order: gamma,1.8 adds a gamma treatment with
                    // 1.8, and unsharpen,2.0,3 calls initData(2.0, 3).
                    while ((line = input.readLine()) != null) {
                        //Getting the name/value pair from the line (if there is any)
                        values = line.split(",");
                        if (line.contains(",")) {
                            // The split runs first, so values keeps every field while line is cut
                            // down to the name that is matched and passed to getTreatment.
                            line = values[0];
                        }
                        if (!line.contains("//")) {
                            try {
                                if (line.equalsIgnoreCase("invert")) {
                                    tFilter.addOperator(
                                            treatmentService.getTreatment(
                                                    line));
                                } else if (line.equalsIgnoreCase("window.level.gamma")) {
                                    tFilter.addOperator(
                                            treatmentService.getTreatment(
                                                    line));
                                } else if (line.equalsIgnoreCase("contrast")) {
                                    ContrastTreatment c = (ContrastTreatment) treatmentService.getTreatment(
                                            line);
                                    // Arguments are parsed where they are used. An absent or
                                    // malformed argument is logged and the line skipped.
                                    c.initData(Double.parseDouble(values[1]));
                                    tFilter.addOperator(c);
                                } else if (line.equalsIgnoreCase("gamma")) {
                                    GammaTreatment g = (GammaTreatment) treatmentService.getTreatment(
                                            line);
                                    g.initData(Double.parseDouble(values[1]));
                                    tFilter.addOperator(g);
                                } else if (line.equalsIgnoreCase("linear.stretch")) {
                                    tFilter.addOperator(
                                            treatmentService.getTreatment(
                                                    line));
                                } else if (line.equalsIgnoreCase("equalization")) {
                                    tFilter.addOperator(
                                            treatmentService.getTreatment(
                                                    line));
                                } else if (line.equalsIgnoreCase("despeckle")) {
                                    DespeckleTreatment d = (DespeckleTreatment) treatmentService.getTreatment(
                                            line);
                                    d.initData(values[1], Integer.parseInt(values[2]));
                                    tFilter.addOperator(d);
                                } else if (line.equalsIgnoreCase("soften")) {
                                    SoftenTreatment s = (SoftenTreatment) treatmentService.getTreatment(
                                            line);
                                    s.initData(values[1], Double.parseDouble(values[2]), Integer.parseInt(values[3]));
                                    tFilter.addOperator(s);
                                } else if (line.equalsIgnoreCase("sharpen")) {
                                    SharpenTreatment s = (SharpenTreatment) treatmentService.getTreatment(
                                            line);
                                    s.initData(Double.parseDouble(values[1]));
                                    tFilter.addOperator(s);
                                } else if (line.equalsIgnoreCase("auto.crop")) {
                                    tFilter.addOperator(
                                            treatmentService.getTreatment(
                                                    line));
                                } else if (line.equalsIgnoreCase("edge.enhancement")) {
                                    EdgeEnhancementTreatment e = (EdgeEnhancementTreatment) treatmentService.getTreatment(
                                            line);
                                    e.initData(values[1], values[2]);
                                    tFilter.addOperator(e);
                                } else if (line.equalsIgnoreCase("brightness.contrast.gamma")) {
                                    tFilter.addOperator(
                                            treatmentService.getTreatment(
                                                    line));
                                } else if (line.equalsIgnoreCase("local.linear.stretch")) {
                                    tFilter.addOperator(
                                            treatmentService.getTreatment(
                                                    line));
                                } else if (line.equalsIgnoreCase("unsharpen")) {
                                    UnSharpenTreatment s = (UnSharpenTreatment) treatmentService.getTreatment(
                                            line);
                                    s.initData(Double.parseDouble(values[1]), Integer.parseInt(values[2]));
                                    tFilter.addOperator(s);
                                } else if (line.equalsIgnoreCase("flip")) {
                                    FlipTreatment flipT = (FlipTreatment) treatmentService.getTreatment(
                                            line);
                                    flipT.initData(values[1]);
                                    tFilter.addOperator(flipT);
                                }

                            } catch (ApplicationException ex) {
                                // An ApplicationException from getTreatment is logged as an
                                // invalid name, and the line is skipped.
                                bug.logMessage(this, "Invalid Treatment name:" + line);
                            } catch (RuntimeException ex) {
                                bug.logMessage(this, "Invalid Treatment arguments:" + line);
                            }
                        }

                    }
                } catch (FileNotFoundException fnfe) {
                    bug.logMessage(this, fnfe.toString());
                } catch (IOException one) {
                    bug.logMessage(this, one.toString());
                }

            }

            wrapper.getFinalImage();

            //the image info(settings) as the metadata to the new image
            exposureService.setMetaDataKeys(wrapper);
            // The metadata keys come from exposureService; fixed hardware, model, modality and
            // type values and the hex serial number are then set on top.
            String serialNumber = toText(currentHandle.deviceData.sensorInfo.serialNumber);
            wrapper.setMetaDataValue("hardware.manufacturer", "Acme Radiology");
            wrapper.setMetaDataValue("hardware.manufacturer.model.name", "EVA SELECT");
            wrapper.setMetaDataValue("hardware.device.sn", serialNumber);
            wrapper.setMetaDataValue("image.modality", "DX");
            wrapper.setMetaDataValue("image.type", "ORIGINALPRIMARY");
            wrapper.setMetaDataValue("hardware.type", "EVA SELECT");

            //When all threads have run, then the data is ready for retrieving
            media.add(wrapper);

            //called to fire an new image aquired event
            bug.logMessage(this, "Fire Capture Complete");
            fireDeviceDriverListenerDeviceCaptureComplete(this, currentHandle);
        } catch (UnsatisfiedLinkError ue) {
            //If there is a library error, don't startAcquire
            Application.getUtilities().requestApplicationShutdown(new ApplicationException("A severe error occured with the E2V hardware.", "The driver is missing or improperly installed.", ue));
        } catch (ApplicationException ae) {
            Application.getUtilities().requestApplicationShutdown(ae);
        } catch (Exception ae) {
            // Any other exception, for example an index error while filling the raster, becomes a
            // deviceError event instead of a shutdown request.
            bug.logMessage(this, "An Exception was encountered: " + ae.toString());
            try {
                fireDeviceDriverListenerDeviceError(this, currentHandle, "Image processing failed. Image capture aborted.");
            } catch (ApplicationException ex) {
                Logger.getLogger(E2VDriver.class.getName()).log(Level.SEVERE, null, ex);
            }
        } finally {
            // Clears the GUI wait and closes the device if it is still open. Each capture
            // therefore leaves the sensor closed, and the next startAcquire reopens it.
            guiService.setGuiWait(false);
            bug.logMessage(this, "Closing acquireMedia");
            if (currentHandle.isInitOk()) {
                //close the device if it is still open (ie. fully setup)
                shutDownE2VDevice(currentHandle);
            }
        }

    }

    /**
     * Flips the image vertically.
     *
     * @param img
     * @return the flipped image
     */
    private BufferedImage verticalFlip(BufferedImage img) {
        // Scale (1, -1) composed with translate (0, -h) maps y to h - y: with h = 100, the top
        // edge y = 0 lands at 100 and the bottom edge at 0. Nearest-neighbour keeps pixel values
        // unchanged, and filter with a null destination creates the output image.
        AffineTransform at = AffineTransform.getScaleInstance(1, -1);
        at.translate(0, -img.getHeight(null));
        AffineTransformOp op = new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        return op.filter(img, null);
    }

    /**
     * This is the function to fill the main orientation panel, called once by
     * getJPanel()
     *
     * @param panel
     * @throws ApplicationException
     */
    private void getMainPanelControls(JPanel panel) throws ApplicationException {

        //Build the group of controls
        GuiParameterSet aSet = (GuiParameterSet) parameterService.GUIParameterFactory("GuiParameterSet", myBundle.getString("main.control.set.label"), myBundle.getString("main.control.set.tooltip"), 0, true);//$NON-NLS-1$

        //Status Label
        settingLabel = (GuiParameterLabel) parameterService.GUIParameterFactory("GuiParameterLabel", "", "", 11, false);
        // A new set, status label and auto-test button are created on every getJPanel call; the
        // label text comes from the bundle.
        settingLabel.setVisible(true);
        settingLabel.setText(myBundle.getString("controls.setting.label"));
        aSet.add(settingLabel);


        //Auto Test Button
        autoTest = (GuiParameterButton) parameterService.GUIParameterFactory("GuiParameterButton", myBundle.getString("controls.auto.test.button"), myBundle.getString("controls.auto.test.button.tooltip"), 12, false);
        autoTest.setButtonText(myBundle.getString("controls.auto.test.button"));
        autoTest.setButtonHeight(25);
        autoTest.setButtonWidth(100);
        autoTest.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            @Override
            public void dataChanged(GuiParameterData data, boolean all) throws ApplicationException {
                autoTestButtonPressed();
            }
        });
        aSet.add(autoTest);

        panel.add(aSet.getJPanel());
    }

    /**
     * Send the stored driver settings as parameters to the device hardware.
     *
     * @param showMessages flag whether to show messages
     * @throws com.renreria.lisa.core.ApplicationException
     */
    private void saveSettings(boolean showMessages) throws ApplicationException {
        //Create the new and update it's values
        XRay_PARAM_DEMONIAC demoniac = new XRay_PARAM_DEMONIAC();

        // Worked example: rearm on, binning off, chaining on with offset -20, gain 3,
        // XVIS_DETECTION at 180 give nAutoRearm 1, nBiningMode 0, nChainOffsetSelection 1,
        // nManualChainOffset -20, nGain 3, nTriggerMode 0 and nTriggeringLevel 180.
        if (autoRearmValue) {
            demoniac.nAutoRearm = 1;
        } else {
            demoniac.nAutoRearm = 0;
        }

        if (binningValue) {
            demoniac.nBiningMode = 1;
        } else {
            demoniac.nBiningMode = 0;
        }

        if (chainingOffsetValue) {
            // The offset is written only while chaining is on; otherwise nManualChainOffset stays
            // as the new structure holds it.
            demoniac.nChainOffsetSelection = 1;
            demoniac.nManualChainOffset = manualChainOffsetValue;
        } else {
            demoniac.nChainOffsetSelection = 0;
        }

        demoniac.nGain = Integer.parseInt(gainValue);
        demoniac.nIntegerMode = Integer.parseInt(integerModeValue);
        demoniac.nIntegrationTime = integrationTimeValue;
        // The trigger level is parsed and sent only in XVIS_DETECTION mode; in the other mode
        // nTriggeringLevel is not set.
        if (triggerModeValue.equals("XVIS_DETECTION")) {
            demoniac.nTriggerMode = 0;
            demoniac.nTriggeringLevel = Integer.parseInt(triggerLevelValue);
        } else {
            demoniac.nTriggerMode = 1;
        }

        // Only the 600 and 900 sensor types get the block; for other types the method returns with
        // no write and no message. A failure shows the error dialog even when showMessages is
        // false, and success shows a dialog only when asked.
        if (currentHandle.deviceData.deviceInfo.sensorType == SENSOR_TYPE_DEMONIAC600) {
            bug.logMessage(this, "Calling setParameters (600)");
            int parameterResult = e2vDLL.XRay_SetParameters(currentHandle.systemHandle, demoniac, SENSOR_TYPE_DEMONIAC600);

            if (parameterResult == 0) {
                bug.logMessage(this, "Error settings parameters(600)");
                int error = e2vDLL.XRay_GetLastError();
                processError(error);
                JOptionPane.showMessageDialog(null, myBundle.getString("controls.save.button.error"));
            } else {
                if (showMessages) {
                    JOptionPane.showMessageDialog(null, myBundle.getString("controls.save.button.complete"));
                }

            }
        } else if (currentHandle.deviceData.deviceInfo.sensorType == SENSOR_TYPE_DEMONIAC900) {
            bug.logMessage(this, "Calling setParameters(900)");
            int parameterResult = e2vDLL.XRay_SetParameters(currentHandle.systemHandle, demoniac, SENSOR_TYPE_DEMONIAC900);

            if (parameterResult == 0) {
                bug.logMessage(this, "Calling setParameters failed(900)");
                int error = e2vDLL.XRay_GetLastError();
                processError(error);
                JOptionPane.showMessageDialog(null, myBundle.getString("controls.save.button.error"));
            } else {
                if (showMessages) {
                    JOptionPane.showMessageDialog(null, myBundle.getString("controls.save.button.complete"));
                }

            }
        }

    }

    /**
     * Opens the device, saves the settings to it and closes it again.
     */
    private void setSensorInfoButtonPressed() {
        if (areWaiting) {
            JOptionPane.showMessageDialog(null, myBundle.getString("controls.save.button.arm"));
            return;
        }
        PointerByReference devicePointer = new PointerByReference();
        int openResult = e2vDLL.XRay_OpenDevice(currentHandle.deviceName, devicePointer);
        if (openResult == 1) {
            bug.logMessage(this, "Got the new handle");
            //set the new handle
            currentHandle.systemHandle = devicePointer.getValue();
            try {
                //call the set parameters method with the show message option and set to true
                saveSettings(true);
            } catch (ApplicationException ex) {
                bug.logMessage(this, ex.getLocalizedMessage());
            }

            //must close the device
            int closeResult = e2vDLL.XRay_CloseDevice(currentHandle.systemHandle);
        } else {
            bug.logMessage(this, "Error opening device to save the settings");
            int error = e2vDLL.XRay_GetLastError();
            processError(error);
            JOptionPane.showMessageDialog(null, myBundle.getString("controls.save.button.error"));
        }
    }

    /**
     * Fires when the auto test button on the main panel is pressed.
     */
    private void autoTestButtonPressed() {
        // Refused while waitForMedia is waiting, because the capture thread has the sensor armed
        // and open at that time.
        if (areWaiting) {
            JOptionPane.showMessageDialog(null, myBundle.getString("controls.auto.test.button.arm"));
            return;
        }

        //first get a new handle for calling auto test
        PointerByReference devicePointer = new PointerByReference();
        // Opens its own session by device name, runs XRay_AutoTest with 1, then closes the device.
        // Here an open result of 1 is the success test.
        int openResult = e2vDLL.XRay_OpenDevice(currentHandle.deviceName, devicePointer);

        if (openResult == 1) {
            //set the new handle
            currentHandle.systemHandle = devicePointer.getValue();
            IntByReference resultMessage = new IntByReference();
            int autoResult = e2vDLL.XRay_AutoTest(currentHandle.systemHandle, 1, resultMessage);
            // An autoResult of 1 with a zero resultMessage shows the error text, and a non-zero
            // message shows completion. Any other autoResult logs the last error and shows the
            // error text.
            if (autoResult == 1) {
                if (resultMessage.getValue() == 0) {
                    JOptionPane.showMessageDialog(null, myBundle.getString("controls.auto.test.button.error"));
                } else {
                    JOptionPane.showMessageDialog(null, myBundle.getString("controls.auto.test.button.complete"));
                }
            } else {
                int error = e2vDLL.XRay_GetLastError();
                processError(error);
                JOptionPane.showMessageDialog(null, myBundle.getString("controls.auto.test.button.error"));
            }
            //must close the device
            int closeResult = e2vDLL.XRay_CloseDevice(currentHandle.systemHandle);
        } else {
            int error = e2vDLL.XRay_GetLastError();
            processError(error);
            JOptionPane.showMessageDialog(null, myBundle.getString("controls.auto.test.button.error"));
        }
    }

    /**
     * This is called by getAuxilaryPanel to fill the supplied panel with the
     * GUI parts.
     *
     * @param panel
     * @throws ApplicationException
     */
    private void getAuxPanelControls(JPanel panel) throws ApplicationException {
        // The set is titled with the current handle's label. When it holds no parameters, a "none"
        // label fills it.
        GuiParameterSet set = (GuiParameterSet) parameterService.GUIParameterFactory("GuiParameterSet", myBundle.getString("main.control.set.label")
                + currentHandle.getLocalizedLabel(), myBundle.getString("main.control.set.tooltip"), 0, true);//$NON-NLS-1$
        GuiParameterLabel label;

        if (set.size() == 0) {
            label = (GuiParameterLabel) parameterService.GUIParameterFactory("GuiParameterLabel", myBundle.getString("control.none.label"), myBundle.getString("control.none.tooltip"), 0, false);
            label.setText(myBundle.getString("control.none.label"));
            set.add(label);
        }

        panel.add(set.getJPanel());
        // Revalidate and repaint are needed because this runs on the Swing thread after the panel
        // may already be on screen.
        panel.revalidate();
        panel.repaint();
    }

    /**
     * Process any errors received from the e2v camera
     *
     * @param error code
     */
    private void processError(int error) {
        // Only logs. Codes outside the listed ones fall through the switch without logging, and
        // each caller decides how to recover.
        switch (error) {
            case XRAY_ERR_NONE:
                bug.logMessage(this, "E2V ERROR - NONE");
                break;
            case XRAY_ERR_INVALID_HANDLE:
                bug.logMessage(this, "E2V ERROR - INVALID HANDLE");
                break;
            case XRAY_ERR_INVALID_PARAM:
                bug.logMessage(this, "E2V ERROR - INVALIDE PARAMETER");
                break;
            case XRAY_WARNING_MORE_DEVICE_FOUND:
                bug.logMessage(this, "E2V ERROR - WARNING, MORE DEVICES FOUND");
                break;
            case XRAY_ERR_DEVICE_REMOVED:
                bug.logMessage(this, "E2V ERROR - DEVICE REMOVED");
                break;
            case XRAY_ERR_DEVICE_USED_BY_ANOTHER_PROCESS:
                bug.logMessage(this, "E2V ERROR - DEVICE USED BY ANOTHER PROCESS");
                break;
            case XRAY_ERR_DEVICE_USED_BY_SAME_PROCESS:
                bug.logMessage(this, "E2V ERROR - DEVICE USED BY SAME PROCESS");
                break;
            case XRAY_ERR_ACCESS_DENIED:
                bug.logMessage(this, "E2V ERROR - ACCESS DENIED");
                break;
            case XRAY_ERR_FILE_ACCESS:
                bug.logMessage(this, "E2V ERROR - FILE ACCESS");
                break;
            case XRAY_ERR_USB_TRANSFER_FAILED:
                bug.logMessage(this, "E2V ERROR - USB TRANSFER FAILED");
                break;
            case XRAY_ERR_USB_EEPROM_NOT_ENABLED:
                bug.logMessage(this, "E2V ERROR - EEPROM NOT ENABLED");
                break;
            case XRAY_ERR_USB_DEVICE_NOT_CONNECTED:
                bug.logMessage(this, "E2V ERROR - DEVICE NOT CONNECTED");
                break;
            case XRAY_ERR_INVALID_FIRMWARE_FILE:
                bug.logMessage(this, "E2V ERROR - INVALID FIRMWARE FILE");
                break;
            case XRAY_ERR_TIMED_OUT:
                bug.logMessage(this, "E2V ERROR - TIMED OUT");
                break;
            case XRAY_ERR_INVALID_MODE:
                bug.logMessage(this, "E2V ERROR - INVLAID MODE");
                break;
        }
    }

    /**
     * A handle to contain the data for all of the connected devices
     */
    public class E2vHandle extends DeviceHardwareHandle {

        /**
         * A non-static inner class, so each handle keeps a reference to its driver. installed is
         * false only for the not-installed placeholder, index is the position in the search
         * result, and deviceName is the text passed to XRay_OpenDevice.
         */
        private boolean installed;
        private String localizedLabel;
        private int index;
        private String deviceName;
        protected E2vDeviceData deviceData;
        /**
         * systemHandle is the native pointer from XRay_OpenDevice and becomes null after a
         * successful close. initOk stays true only from a complete initE2VDevice until the next
         * close.
         */
        protected Pointer systemHandle;
        protected boolean initOk = false;

        public E2vHandle(boolean installed, String localizedLabel, int index, String name) {
            this.installed = installed;
            this.localizedLabel = localizedLabel;
            this.index = index;
            this.deviceName = name;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public boolean isInstalled() {
            return installed;
        }

        @Override
        public String getLocalizedLabel() {
            return localizedLabel;
        }

        @Override
        public String getName() {
            return deviceName;
        }

        public E2vDeviceData getDeviceData() {
            return deviceData;
        }

        public Pointer getSystemHandle() {
            return systemHandle;
        }

        public boolean isInitOk() {
            return initOk;
        }

        public void setInitOk(boolean initOk) {
            this.initOk = initOk;
        }

        @Override
        public boolean usesExternalTrigger() {
            // Every handle reports an external trigger, which fits the arm-then-wait capture flow
            // of startAcquire and waitForMedia.
            return true;
        }
    }

    /**
     * used by the E2V driver to save device info
     */
    public class E2vDeviceData implements DeviceData {

        /**
         * JNA structures that XRay_GetDeviceInfo and XRay_GetSensorInfo fill in place. The
         * constructor allocates them so the native calls have memory to write into.
         */
        public XRay_DEVICE_INFO deviceInfo;
        public XRay_SENSOR_INFO sensorInfo;

        E2vDeviceData() {
            deviceInfo = new XRay_DEVICE_INFO();
            sensorInfo = new XRay_SENSOR_INFO();
        }

        @Override
        public void fromBytes(byte[] bytes) throws ApplicationException {
        }

        @Override
        public byte[] toBytes() throws ApplicationException {
            return null;
        }
    }
}
