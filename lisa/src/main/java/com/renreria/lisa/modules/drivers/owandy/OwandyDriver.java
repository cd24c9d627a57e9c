/*
 * Drives a panoramic X-ray device through a native IMAX library called with JInvoke. As a LISA
 * module it fetches its services, registers itself with the driver service and reports progress to
 * DeviceDriverListener objects. selectDevice must run first: it sets currentHandle, which many
 * handle-taking methods compare against, and starts a thread that reads exposure data into the
 * shared deviceData field and then raises the dataReady flag that the panel and about-info code
 * wait on. captureMedia starts a DriverThread that runs acquireMedia, which turns the library's
 * bitmap into a wrapped, calibrated grayscale image stored in the media list that getMediaItem
 * returns.
 */
package com.renreria.lisa.modules.drivers.owandy;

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
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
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
import com.renreria.lisa.modules.image.treatments.basic.PhysicalCalibrationTreatment;
import com.renreria.lisa.modules.image.treatments.basic.SharpenTreatment;
import com.renreria.lisa.modules.image.treatments.basic.SoftenTreatment;
import com.renreria.lisa.modules.image.treatments.basic.UnSharpenTreatment;
import com.renreria.lisa.modules.invoker.Invoker;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.jinvoke.CallingConvention;
import com.jinvoke.JInvoke;
import com.jinvoke.NativeImport;
import com.jinvoke.Util;
import com.jinvoke.win32.Kernel32;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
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

import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The <code>OwandyDriver</code> is the <code>Module</code> implementation of the <code>DeviceDriver</code> and which
 * implements all of the interfaces required to communicate with Owandy panoramic devices.
 * 
 */
public class OwandyDriver extends Module implements DeviceDriver {

	/**
	 * Fixed size of the auxiliary panel; getAuxilaryPanel applies it as the current, preferred and
	 * minimum size, so layouts cannot shrink the panel below 400 by 400.
	 */
	static final Dimension AUX_WINDOW_SIZE = new Dimension(400, 400);

	/*
	 * Test ID's
	 */
	static final int TEST_ID_PAN = 0;
	/**
	 * Exam identifiers run from 0 to 16 with no gaps, so MAX_TEST_ID equals the last identifier,
	 * not a count.
	 */
	static final int TEST_ID_EMI_LEFT = 1;
	static final int TEST_ID_EMI_RIGHT = 2;
	static final int TEST_ID_SINUS_FR = 3;
	static final int TEST_ID_SINUS_SX = 4;
	static final int TEST_ID_ORTORAD = 5;
	static final int TEST_ID_DENTITION = 6;
	static final int TEST_ID_TMJ_O_C = 7;
	static final int TEST_ID_TMJ_BIAX = 8;
	static final int TEST_ID_TMJ_AP = 9;
	static final int TEST_ID_CEPH = 10;
	static final int TEST_ID_IMPLANT = 11;
	static final int TEST_ID_SINUS_DX = 12;
	static final int TEST_ID_HAND = 13;
	static final int TEST_ID_LOWDOSE = 14;
	static final int TEST_ID_IMPLANT2 = 15;
	static final int TEST_ID_IMPLANT4 = 16;
	static final int MAX_TEST_ID = 16;

	// The full name of the private patient directory passed to the IMAX library (no trailing backslash).
	private static final String lpszPrivatePatientPath = "c:\\imaging\\xray\\12345";
	/**
	 * Wraps the same path string that is handed to the native library; it is only used for an
	 * isDirectory check that logs success, and a missing directory does not stop either caller.
	 */
	private File patientPath;

	/**
	 * Static, so every instance shares it, and each constructor overwrites it. When false,
	 * initialize adds no hardware handle, getOwandyDeviceData returns null, and captureMedia and
	 * captureAbort report an error without calling native code.
	 */
	private static boolean nativeLibraryPresent = true;

	/**
	 * Logging service; every method logs through it, so initialize must have run before any other
	 * driver method is called.
	 */
	private DebuggerService bug;

	/**
	 * Receives this driver in registerDriver, the last step of initialize.
	 */
	private DriverService driverService;

	private ImageService imageService = null;

	private TreatmentService treatmentService = null;

	private InvokerService invokerService = null;

	private GuiParameterService parameterService = null;

	private PropertiesService propertiesService = null;

	private PreferenceService preferenceService = null;

	/**
	 * Default invoker from the invoker service, obtained in initialize.
	 */
	private Invoker myInvoker = null;

	/**
	 * Resource bundle for this driver's labels and tooltips; getMainPanelControls and
	 * getAuxPanelControls read their control text from it.
	 */
	private ResourceBundle myBundle = null;

	private GuiService guiService;

	private XRayExposureService exposureService;

	private ImageRecoveryService imageRecoveryService;

	private boolean owandySelected = false;

	/**
	 * Loaded from the properties service in getProperties, defaulting to false. When true,
	 * getJPanel and getAuxilaryPanel return their panels without scheduling the parameter
	 * controls.
	 */
	private boolean useDeviceGui;

	/**
	 * Images from the latest capture. captureMedia clears it before starting, and acquireMedia
	 * appends one ImageWrapper on success, so getMediaItem returns null while a capture is running
	 * or after one fails.
	 */
	private List<MediaItem> media = new ArrayList<MediaItem>();

	/**
	 * Holds at most one OwandyHandle, index 0, added in initialize only when the native library
	 * loaded; callers get this list itself from getHardwareHandles.
	 */
	private List<DeviceHardwareHandle> handles = new ArrayList<DeviceHardwareHandle>();

	/**
	 * Modes indexed by OwandyHandle.getIndex; initialize adds exactly one entry, which lines up
	 * with the single handle at index 0.
	 */
	private List<DeviceMode> modes = new ArrayList<DeviceMode>();

	/**
	 * Handle chosen by selectDevice. Many methods throw "Error 72" when the handle they are given
	 * is a different object from this one, so it must be set before those methods are used.
	 */
	private OwandyHandle currentHandle = null;

	/**
	 * Exposure data shared by the selectDevice thread, acquireMedia and getAboutInfoString. It is
	 * created lazily and reused, and it stays null only if no native read was ever attempted,
	 * which getAboutInfoString reports as an error.
	 */
	private OwandyDeviceData deviceData = null;

	/**
	 * Raised when getOwandyDeviceData finishes, even when it fails, so that the polling loops in
	 * getJPanel and getDeviceAboutInfo always end; selectDevice lowers it before starting its
	 * read.
	 */
	private boolean dataReady = false;

	/**
	 * Panel most recently built by getJPanel; the background task fills it later, and
	 * deselectDevice drops the reference.
	 */
	private JPanel ourMainPanel;

	private JPanel ourAuxPanel;

	// Driver thread to acquire media data from Owandy
	DriverThread acquireMediaThread = null;

	/**
	 * used to control if the device is ready or not
	 */
	private boolean ready = true;

	/**
	 * List of device driver listeners
	 */
	private transient ArrayList<DeviceDriverListener> deviceDriverListenerList;

	/* ********************************************************************************************
	 * ********************************************************************************************
	 * 
	 * This section holds the native function mapping to the wrapper DLL that wraps calls to the
	 * IMAX library.
	 * 
	 * ********************************************************************************************
	 * ********************************************************************************************
	 */

	@NativeImport(library = "c:\\imaging\\IMAX32.dll", function = "JWIMAXF1", convention = CallingConvention.CDECL)
	private static native int getIMAXImage(int imaxParameterPointer);

	/**
	 * Fills the EXPODATA structure, including its nested Rx and SE members, up to the given buffer
	 * size; callers treat a zero return as failure and stop.
	 */
	@NativeImport(library = "c:\\imaging\\IMAX32.dll", function = "JWIMAXF2", convention = CallingConvention.CDECL)
	private static native int getIMAXCommData(EXPODATA ExpoCommData, short shortBufSize);

	/**
	 * Takes a pointer to the patient directory string made by Util.stringToPtr; both callers abort
	 * when it returns zero.
	 */
	@NativeImport(library = "c:\\imaging\\IMAX32.dll", function = "JWIMAXF3", convention = CallingConvention.CDECL)
	private static native int iMAXSetPrivatePatientPath(int privatePatientPath);

	@NativeImport(library = "c:\\imaging\\IMAX32.dll", function = "JWIMAXF4", convention = CallingConvention.CDECL)
	private static native short getIMAXCounter(int imaxParametersPointer, int counterCode[]);

	@NativeImport(library = "c:\\imaging\\IMAX32.dll", function = "JWIMAXF5", convention = CallingConvention.CDECL)
	private static native int sendIMAXImplantMeasure(int imaxParametersPointer, int span, int reset);

	/**
	 * Public constructor.
	 */
	public OwandyDriver() {
		// JInvoke.initialize either succeeds or throws UnsatisfiedLinkError; the outcome is kept
		// only in the static flag, so constructing the module never fails because the native side
		// is missing.
		try {
			// JInvoke is initialized within the constructor so that if initialization fails
			// an <code>UnsatisfiedLinkError</code> is thrown and caught here thus
			// marking the driver for Owandy as not installed.
			JInvoke.initialize();
			nativeLibraryPresent = true;
		}
		catch (UnsatisfiedLinkError e) {
			nativeLibraryPresent = false;
		}
	}

	/*
	 * ********************************************************************************************
	 * ********************************************************************************************
	 * 
	 * This section holds all of the Java to LISA module methods.
	 * 
	 * ********************************************************************************************
	 * ********************************************************************************************
	 */

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renreria.lisa.core.modulemanager.Module#moduleDependencies()
	 */
	@Override
	public List<String> moduleDependencies() {
		// Every module name that initialize looks up with getModule appears in this list, plus
		// "driversgui"; adding a new getModule lookup means adding its name here.
		return Arrays.asList(
						new String[] { "debugger", "drivers", "treatment", "invoker", "parameters", "properties",
										"preferences", "driversgui", "i18n", "gui", "exposure","imageRecovery", "image" });
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renreria.lisa.core.modulemanager.Module#initialize(java.util.Properties)
	 */
	@Override
	public void initialize(Properties moduleProperties) throws ApplicationException {

		// The services are fetched before anything else because getProperties, the bundle lookup
		// and registerDriver all use them.
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		this.bug = (DebuggerService) moduleManager.getModule("debugger");
		this.driverService = (DriverService) moduleManager.getModule("drivers");
		this.imageService = (ImageService) moduleManager.getModule("image");
		this.treatmentService = (TreatmentService) moduleManager.getModule("treatment");
		this.invokerService = (InvokerService) moduleManager.getModule("invoker");
		this.parameterService = (GuiParameterService) moduleManager.getModule("parameters");
		this.propertiesService = (PropertiesService) moduleManager.getModule("properties");
		this.preferenceService = (PreferenceService) moduleManager.getModule("preferences");
		this.guiService = (GuiService) moduleManager.getModule("gui");
		this.exposureService = (XRayExposureService) moduleManager.getModule("exposure");
		this.imageRecoveryService = (ImageRecoveryService) moduleManager.getModule("imageRecovery");
		I18NService i18nService = (I18NService) moduleManager.getModule("i18n");

		// The default bundle is registered before getBundle asks for it under the same base name.
		i18nService.registerDefaultRB(this, "com.renreria.lisa.modules.drivers.owandy.OwandyDriver");
		this.myBundle = i18nService.getBundle("com.renreria.lisa.modules.drivers.owandy.OwandyDriver");

		myInvoker = invokerService.getDefaultInvoker();

		// Load properties from the property service.
		getProperties();

		// Create a new DeviceHardware object for this device to include in the registered drivers.
		patientPath = new File(lpszPrivatePatientPath);
		// The handle exists only when the native library loaded, so on a system without it the
		// driver registers with an empty handle list.
		if (nativeLibraryPresent)
			handles.add(new OwandyHandle(true, "Strato/Rotograph", 0));

		// One mode entry at index 0, matching the index of the only handle, so getMode and setMode
		// can index the list directly.
		modes.add(new DeviceMode(false, 0, false, false, 0));

		// Registration comes last, so the driver service never sees this driver before its
		// services, handles and modes are in place.
		registerDriver();
	}

	/**
	 * Synchronized on the driver instance, the same monitor used by getOwandyDeviceData,
	 * acquireMedia and the data-ready accessors.
	 */
	private synchronized void registerDriver() throws ApplicationException {
		// Register this driver with the Driver manager
		driverService.registerDriver(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renreria.lisa.core.modulemanager.Module#destroy()
	 */
	@Override
	public void destroy() throws ApplicationException {
	}

	public void commitPreferenceDialog() throws ApplicationException {
	}

	public void closePreferenceDialog() throws ApplicationException {
	}

	/**
	 * Store properties in the properties file.
	 * 
	 * @throws ApplicationException
	 */
	private void setProperties() throws ApplicationException {
		// Writes the flag back as "true" or "false" under the same key that getProperties reads.
		propertiesService.setProperty(this, "useDeviceGui", Boolean.toString(useDeviceGui));
	}

	/**
	 * Required properties that must be defined found in the properties file either via file or via module properties set by the
	 * <code>Application</code> during startup.
	 */
	private void getProperties() {
		// A missing property falls back to "false"; Boolean.parseBoolean also treats any text
		// other than a case-insensitive "true" as false.
		useDeviceGui = Boolean.parseBoolean(propertiesService.getProperty(this, "useDeviceGui", Boolean.toString(false)));
	}

	/* ********************************************************************************************
	 * ********************************************************************************************
	 * 
	 * This section holds all of the Java to Owandy driver interface.
	 * 
	 * ********************************************************************************************
	 * ********************************************************************************************
	 */

	/**
	 * Validate and return the provided <code>DeviceHardwareHandle</code>.
	 * 
	 * @param hardwareHandle
	 * @return
	 * @throws ApplicationException
	 */
	private OwandyHandle getOwandyHandle(DeviceHardwareHandle hardwareHandle) throws ApplicationException {

		// Rejects any handle type other than this driver's own, including null, since instanceof
		// is false for null.
		if ((hardwareHandle instanceof OwandyHandle) == false) {
			throw new ApplicationException("Error 71: Panoramic Driver unable to process the given handle");
		}
		return (OwandyHandle) hardwareHandle;
	}

	/**
	 * Initializes the OwandyDeviceData object and load the native Device data into it upon a system call to the OWANDY driver.
	 */
	private synchronized OwandyDeviceData getOwandyDeviceData(OwandyHandle hardwareHandle) {

		// The try has no catch; it exists so the finally block raises dataReady on every return
		// path, including each early null return.
		try {

			// Without the native library no IMAX call is made, and the deviceData field keeps
			// whatever it held before.
			if (nativeLibraryPresent == false) {
				return null;
			}

			if (patientPath.isDirectory()) {
				bug.logMessage(this, "Private Patient Path was successfully found.");
			}
			// The patient directory is set again on every read, and acquireMedia does the same
			// before each capture, so neither call depends on an earlier one.
			if (iMAXSetPrivatePatientPath(Util.stringToPtr(lpszPrivatePatientPath)) == 0) {
				return null;
			}

			// The structure is reused across reads; a failed read leaves a non-null object behind,
			// so getAboutInfoString will print whatever values it then holds.
			if (deviceData == null) {
				deviceData = new OwandyDeviceData();
			}

			// Writes straight into the existing commData, whose Rx and SE members were allocated
			// by the OwandyDeviceData constructor.
			if (getIMAXCommData(deviceData.commData, OwandyDeviceData.BUFFER_SIZE) == 0) {
				return null;
			}

			// Logs each exposure field in the same order that getAboutInfoString prints them.
			bug.logMessage(this, " prognum              = " + deviceData.commData.prognum);
			bug.logMessage(this, " mode                 = " + deviceData.commData.mode);
			bug.logMessage(this, " KV                   = " + deviceData.commData.KV);
			bug.logMessage(this, " mA                   = " + deviceData.commData.mA);
			bug.logMessage(this, " s                    = " + deviceData.commData.s);
			bug.logMessage(this, " shotnum              = " + deviceData.commData.shotnum);
			bug.logMessage(this, " nbzones              = " + deviceData.commData.nbzones);
			bug.logMessage(this, " Rx.GAutoExposition   = " + deviceData.commData.Rx.GAutoExposition);
			bug.logMessage(this, " Rx.GSelAdult         = " + deviceData.commData.Rx.GSelAdult);
			bug.logMessage(this, " Rx.GSelSize          = " + deviceData.commData.Rx.GSelSize);
			bug.logMessage(this, " Rx.GSelArcType       = " + deviceData.commData.Rx.GSelArcType);
			bug.logMessage(this, " Rx.G_kV              = " + deviceData.commData.Rx.G_kV);
			bug.logMessage(this, " Rx.G_mA              = " + deviceData.commData.Rx.G_mA);
			bug.logMessage(this, " Rx.GRxTotalTime      = " + deviceData.commData.Rx.GRxTotalTime);
			bug.logMessage(this, " Rx.GToothIndex       = " + deviceData.commData.Rx.GToothIndex);
			bug.logMessage(this, " Rx.SinusOffset       = " + deviceData.commData.Rx.SinusOffset);
			bug.logMessage(this, " Rx.CollType          = " + deviceData.commData.Rx.CollType);
			bug.logMessage(this, " Rx.CassFmt           = " + deviceData.commData.Rx.CassFmt);
			bug.logMessage(this, " Rx.STFvalue          = " + deviceData.commData.Rx.STFvalue);
			bug.logMessage(this, " Rx.ImplMode          = " + deviceData.commData.Rx.ImplMode);
			bug.logMessage(this, " Rx.LongRxValue       = " + deviceData.commData.Rx.LongRxValue);
			bug.logMessage(this, " Rx.TrasvRxValue      = " + deviceData.commData.Rx.TrasvRxValue);
			bug.logMessage(this, " Rx.LongRxOffset      = " + deviceData.commData.Rx.LongRxOffset);
			bug.logMessage(this, " Rx.TrasvRxOffset     = " + deviceData.commData.Rx.TrasvRxOffset);
			bug.logMessage(this, " Rx.Distance          = " + deviceData.commData.Rx.Distance);
			bug.logMessage(this, " SE.VersionH          = " + deviceData.commData.SE.VersionH);
			bug.logMessage(this, " SE.VersionL          = " + deviceData.commData.SE.VersionL);
			bug.logMessage(this, " SE.NbZones           = " + deviceData.commData.SE.NbZones);

		}
		finally {
			// Raises the flag even on failure, so the waiters in getJPanel and getDeviceAboutInfo
			// never wait out their full 0xFFFFFF rounds because of a failed read.
			setDataReady(true);
		}

		// The result is the shared field itself; selectDevice ignores the return value and later
		// readers use the field.
		return deviceData;
	}

	/**
	 * Synchronized so that a flag set by a driver thread is seen by the polling threads; because
	 * the monitor is the driver itself, these calls block while acquireMedia or
	 * getOwandyDeviceData is running.
	 */
	private synchronized boolean isDataReady() {
		return dataReady;
	}

	private synchronized void setDataReady(boolean ready) {
		this.dataReady = ready;
	}

	/**
	 * Raises dataReady as a side effect and returns a false local value, which isReady then ANDs
	 * with the ready field.
	 */
	private synchronized boolean getReadyStatus(OwandyHandle hardwareHandle) {
		boolean readyStatus = false;
		setDataReady(true);
		return readyStatus;
	}

	/**
	 * 
	 * Returns the name of all devices
	 */
	public List<DeviceHardwareHandle> getHardwareHandles() {
		// The caller receives the driver's own list, not a copy.
		return handles;
	}

	/**
	 * Returns GUI specific to this device to be displayed in an editable format as part of an image processing plugin.
	 */
	public JPanel getJPanel(final DeviceHardwareHandle hardwareHandle) throws ApplicationException {
		// The handle check below runs before the panel is built, so a mismatched handle produces
		// no panel and no thread.
		bug.logMessage(this, "Entering getJPanel...");
		OwandyHandle handle = getOwandyHandle(hardwareHandle);

		// Identity comparison: only the exact object passed to selectDevice passes.
		if (currentHandle != handle) {
			throw new ApplicationException("Error 72: Expected Panoramic device \"" + currentHandle.getLocalizedLabel()
							+ "\" but got \"" + handle.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different Panoramic device.");
		}

		// A fresh panel on every call replaces the field, and the task scheduled below fills
		// whichever panel the field refers to when it runs.
		ourMainPanel = new JPanel();
		BoxLayout boxLayout = new BoxLayout(ourMainPanel, BoxLayout.Y_AXIS);
		ourMainPanel.setLayout(boxLayout);

		// With the device GUI option on, only the exposure panel is added below and no task is
		// started.
		if (useDeviceGui == false) {
			bug.logMessage("owandydriver", "Starting thread to build main panel...");

			// This task waits on its own thread, so the panel is returned at once. Controls are added later on the Swing
			// event thread, after the device data is ready or after 0xFFFFFF rounds of 100 ms.
			Runnable task = new Runnable() {

				public void run() {

					// Polls every 100 ms, so with selectDevice's read done in about a second the
					// loop leaves after roughly 10 rounds.
					for (int index = 0; index < 0xFFFFFF; index++) {

						if (isDataReady() == true)
							break;

						// We should wait here for all available information to be returned before inspecting
						// or broadcasting information about the device.
						try {
							Thread.sleep(100);
						}
						catch (Exception e) {
							// An interrupt or any other exception during the sleep asks the
							// application to shut down, and the loop then goes on polling.
							Application.getInstance().requestApplicationShutdown();
						}
					}

					// Swing components are changed only on the event thread, so the controls are
					// added through invokeLater.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								// Reads ourMainPanel when it runs, not the panel created in this
								// call, so a later getJPanel call or deselectDevice, which sets
								// the field to null, changes which panel is filled.
								getMainPanelControls(ourMainPanel);
							}
							catch (ApplicationException ae) {
								ae.printStackTrace();
							}
						}
					});

					bug.logMessage("owandydriver", "Finished thread to build main panel...");
				}
			};
			// DriverThread wraps the task so the caller returns at once and is not blocked by the
			// wait loop.
			new DriverThread(task).start();
		}
		// The exposure panel is attached at once, before the background task adds the parameter
		// controls, so it shows even when the device GUI option is on.
		JPanel utilityPanel = exposureService.getExposurePanel();
		exposureService.panelWrapperHelper(ourMainPanel, utilityPanel);
		bug.logMessage(this, "Leaving getJPanel...");
		return ourMainPanel;
	}

	/**
	 * Returns an AUX GUI specific to this device which might contain special controls, such as Camera Focus or display data.
	 */
	public JPanel getAuxilaryPanel(DeviceHardwareHandle hardwareHandle) throws ApplicationException {
		bug.logMessage(this, "Entering getAuxilaryPanel...");

		OwandyHandle handle = getOwandyHandle(hardwareHandle);

		if (currentHandle != handle) {
			throw new ApplicationException("Error 72: Expected Panoramic device \"" + currentHandle.getLocalizedLabel()
							+ "\" but got \"" + handle.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different Panoramic device.");
		}

		// A new auxiliary panel replaces the field on each call, like ourMainPanel in getJPanel.
		ourAuxPanel = new JPanel();
		BoxLayout boxLayout = new BoxLayout(ourAuxPanel, BoxLayout.Y_AXIS);
		ourAuxPanel.setLayout(boxLayout);
		ourAuxPanel.setSize(AUX_WINDOW_SIZE);
		ourAuxPanel.setPreferredSize(AUX_WINDOW_SIZE);
		ourAuxPanel.setMinimumSize(AUX_WINDOW_SIZE);

		// No wait for device data here: the controls only need the bundle and currentHandle's
		// label.
		if (useDeviceGui == false) {

			bug.logMessage("owandydriver", "Starting thread to build aux panel...");

			// Although the log calls it a thread, the task is queued on the Swing event thread
			// with invokeLater and runs there.
			Runnable task = new Runnable() {

				public void run() {
					try {
						// Reads ourAuxPanel when it runs, so the panel filled is whichever one the
						// field refers to at that moment.
						getAuxPanelControls(ourAuxPanel);
					}
					catch (ApplicationException ae) {
						ae.printStackTrace();
					}
					bug.logMessage("owandydriver", "Finished thread to build aux panel...");
				}
			};
			SwingUtilities.invokeLater(task);
		}
		bug.logMessage(this, "Leaving getAuxilaryPanel...");
		return ourAuxPanel;
	}

	/**
	 * Returns the localized label of the device.
	 */
	public String getLocalizedLabel() {
		// A fixed string, independent of any handle; handle labels come from
		// OwandyHandle.getLocalizedLabel.
		return "Panoramic Driver Localized Label";
	}

	/**
	 * Returns a String who information about this device. If textArea is null, simply return the device about
	 * information as a String (used for programmatically reading device information). If textArea not null then update the textArea
	 * with the device information when the device returns the information to the driver thread (used for populating the about
	 * information panel with device information).
	 */
	public String getDeviceAboutInfo(DeviceHardwareHandle hardwareHandle, final JTextArea textArea) throws ApplicationException {
		bug.logMessage(this, "Entering getDeviceAboutInfo...");
		OwandyHandle handle = getOwandyHandle(hardwareHandle);

		if (currentHandle != handle) {
			throw new ApplicationException("Error 72: Expected Panoramic device \"" + currentHandle.getLocalizedLabel()
							+ "\" but got \"" + handle.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different Panoramic device.");
		}

		// This placeholder is what is returned when a text area is supplied, because the real text
		// arrives later on the driver thread.
		String info = "Collecting information...";
		// If textArea is null then simply return the String containing the device information.
		if (textArea == null) {

			// Blocks the calling thread, polling every 100 ms until the device data is ready;
			// called on the Swing thread it freezes the interface for that time.
			for (int index = 0; index < 0xFFFFFF; index++) {

				if (isDataReady() == true)
					break;

				// We should wait here for all available information to be returned before inspecting
				// or broadcasting information about the device.
				try {
					Thread.sleep(100);
				}
				catch (Exception e) {
					Application.getInstance().requestApplicationShutdown();
				}
			}

			// Runs even if the loop ended without the flag being raised, in which case it prints
			// whatever deviceData holds or the error text.
			info = getAboutInfoString();
		}
		// Otherwise update the JTextArea textArea with added information about the device.
		else {

			// The text-area path queues two commands on one DriverThread: a repeated wait and then
			// a single getinfo.
			bug.logMessage("owandydriver", "Starting thread to wait for device information...");

			// Wait for Device Driver thread.
			final DriverThread dt = new DriverThread();

			// This command waits until the device data is ready.
			dt.registerCommand("wait", 0xFFFFFF, 100, new Runnable() {
				public void run() {
					bug.logMessage(this, "Running: wait");
					// Ends the repeated wait command early, and getinfo then runs, only once the
					// data-ready flag is up.
					if (isDataReady() == true)
						dt.finishCommandLoop();
				}
			});

			// Populate the text area with the device information string.
			dt.registerCommand("getinfo", new Runnable() {
				public void run() {
					bug.logMessage(this, "Running: getinfo");
					try {
						// Clears and refills the area, then moves the caret to the start so the
						// first line is visible.
						textArea.removeAll();
						textArea.setText(getAboutInfoString());
						textArea.setCaretPosition(0);
					}
					catch (ApplicationException ae) {
						Application.getUtilities().requestApplicationShutdown(ae);
					}

					bug.logMessage("evadriver", "Finished thread to wait for device information...");
				}
			});
			// Commands run in the order they are queued: wait, then getinfo, then the thread stop.
			dt.executeCommand("wait");

			dt.executeCommand("getinfo");

			// Queues a stop after getinfo, so the thread ends once the text area has been filled.
			dt.executeThreadStop();
			// Starts the thread only after the whole command chain is queued, so no command is
			// missed.
			dt.start();
		}

		bug.logMessage(this, "Leaving getDeviceAboutInfo...");

		return info;
	}

	/**
	 * Returns a String who information about this device.
	 */
	public String getDeviceAboutInfo(DeviceHardwareHandle hardwareHandle) throws ApplicationException {
		// Passing null takes the blocking path and returns the full information string.
		return getDeviceAboutInfo(hardwareHandle, null);
	}

	/**
	 * Gets the current mode of the device.
	 */
	public DeviceMode getMode(DeviceHardwareHandle hardwareHandle) throws ApplicationException {
		// The handle is validated and compared with currentHandle before its index is used.
		OwandyHandle handle = getOwandyHandle(hardwareHandle);

		if (currentHandle != handle) {
			throw new ApplicationException("Error 72: Expected Panoramic device \"" + currentHandle.getLocalizedLabel()
							+ "\" but got \"" + handle.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different Panoramic device.");
		}

		if ((hardwareHandle instanceof OwandyHandle) == false) {
			throw new ApplicationException("Error 73: Invalid handle passed into getMode.");
		}
		// With one mode entry, only index 0 is valid; any other index makes modes.get throw
		// IndexOutOfBoundsException.
		int index = handle.getIndex();
		return modes.get(index);
	}

	/**
	 * Sets the current mode of the device.
	 */
	public void setMode(final DeviceHardwareHandle hardwareHandle, DeviceMode deviceMode) throws ApplicationException {
		OwandyHandle handle = getOwandyHandle(hardwareHandle);

		if (currentHandle != handle) {
			throw new ApplicationException("Error 72: Expected Panoramic device \"" + currentHandle.getLocalizedLabel()
							+ "\" but got \"" + handle.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different Panoramic device.");
		}

		// Replaces the mode at the handle's index; only index 0 exists, so any other index throws
		// before any thread is started.
		int index = handle.getIndex();
		modes.set(index, deviceMode);

		// The ready event is sent from a separate thread about 2000 ms after the mode change, so
		// setMode returns before listeners hear of it.
		new DriverThread(new Runnable() {

			public void run() {
				try {
					// An interrupt during this sleep falls into the generic handler and requests a
					// shutdown.
					Thread.sleep(2000);
					fireDeviceDriverListenerDeviceReady(OwandyDriver.this, hardwareHandle);
				}
				catch (ApplicationException e) {
					Application.getInstance().requestApplicationShutdown(e);
				}
				catch (Exception e) {
					Application.getInstance().requestApplicationShutdown();
				}
			}
		}).start();
	}

	/**
	 * Causes the device to capture a single MediaItem synchronously with respect to the current Thread.
	 */
	public void captureMedia(DeviceHardwareHandle hardwareHandle) throws ApplicationException {
		// The label is read from the argument before any validation, so a null handle throws
		// NullPointerException here rather than Error 71.
		bug.logMessage(this, "captureMedia called for: " + hardwareHandle.getLocalizedLabel());

		OwandyHandle handle = getOwandyHandle(hardwareHandle);

		if (currentHandle != handle) {
			throw new ApplicationException("Error 72: Expected Panoramic device \"" + currentHandle.getLocalizedLabel()
							+ "\" but got \"" + handle.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different Panoramic device.");
		}

		// Cleared before any check, so even a capture that stops early leaves getMediaItem
		// returning null.
		media.clear();

		// The user is told twice: listeners receive an error event, and a modal dialog is shown
		// over the main frame.
		if (nativeLibraryPresent == false) {
			fireDeviceDriverListenerDeviceError(this, hardwareHandle, "The driver is missing or not installed properly.");
			JOptionPane.showMessageDialog(Application.getJFrame(), "The driver is missing or not installed properly.");
			return;
		}

		// Any earlier capture thread is asked to end first, so at most one acquisition thread is
		// started by this method.
		if (acquireMediaThread != null) {
			bug.logMessage(this, "Stopping the existing acquireMediaThread");
			acquireMediaThread.terminate();
			int countstopsleep = 0;
			// Checks isStopped in a tight loop for up to 0xFFFFFF iterations and stops early once
			// the thread reports it has stopped.
			while (countstopsleep < 0xFFFFFF) {
				if (acquireMediaThread.isStopped()) {
					bug.logMessage(this, "acquireMediaThread has stopped");
					break;
				}
				countstopsleep++;
			}

			// If the old thread is still alive, no new capture is started and the method returns
			// after notifying listeners.
			if (acquireMediaThread.isStopped() == false) {
				bug.logMessage(this, "Stopping the existing acquireMediaThread failed");
				final DeviceDriver driver = this;
				// A thread still in its "wait" command gets a ready event after 2000 ms; any other
				// command yields an error event on the Swing thread.
				if (acquireMediaThread.getCurrentCommandName().equals("wait")) {

					new DriverThread(new Runnable() {
						public void run() {
							try {
								Thread.sleep(2000);
								// Sends currentHandle as it is when the delayed thread runs, not
								// the handle passed to captureMedia.
								fireDeviceDriverListenerDeviceReady(driver, currentHandle);
							}
							catch (ApplicationException e) {
								e.printStackTrace();
							}
							catch (InterruptedException ie) {
								ie.printStackTrace();
							}
						}
					}).start();
				}
				else {
					Runnable showMsg = new Runnable() {
						public void run() {
							try {
								fireDeviceDriverListenerDeviceError(driver, currentHandle, "Unable to restart image capture.");
							}
							catch (ApplicationException e) {
								e.printStackTrace();
							}
						}
					};
					SwingUtilities.invokeLater(showMsg);
				}
				bug.logMessage(this, "Leaving captureMedia");
				return;
			}
		}

		bug.logMessage(this, "Defining the acquireMediaThread");
		// Each capture gets a new DriverThread whose only work command is "get", which runs
		// acquireMedia for currentHandle.
		acquireMediaThread = new DriverThread();
		acquireMediaThread.registerCommand("get", new Runnable() {
			public void run() {
				acquireMedia(currentHandle);
			}
		});

		bug.logMessage(this, "Setting the command chain for acquireMediaThread");

		// The order get, then thread stop, makes the thread end by itself after one acquisition.
		acquireMediaThread.executeCommand("get");
		acquireMediaThread.executeThreadStop();
		// Started last, after the command chain is complete; the native capture then runs off the
		// caller's thread.
		acquireMediaThread.start();

	}

	/**
	 * Causes the device to abort capturing an image from the apparatus, resetting the device to its normal ready state.
	 */
	public void captureAbort(DeviceHardwareHandle hardwareHandle) throws ApplicationException {
		// Like captureMedia, the label is read from the argument before any handle check; this
		// method never compares against currentHandle.
		bug.logMessage(this, "captureAbort called for: " + hardwareHandle.getLocalizedLabel());

		// Without the native library only an error event is sent; no aborted event follows.
		if (nativeLibraryPresent == false) {
			fireDeviceDriverListenerDeviceError(this, hardwareHandle, "The driver is missing or not installed properly.");
			return;
		}

		// With no capture thread ever started, nothing is fired at all.
		if (acquireMediaThread != null) {
			bug.logMessage(this, "Stopping the existing acquireMediaThread");
			// Uses the same terminate-and-poll sequence as captureMedia, with up to 0xFFFFFF
			// isStopped checks.
			acquireMediaThread.terminate();
			int countstopsleep = 0;
			while (countstopsleep < 0xFFFFFF) {
				if (acquireMediaThread.isStopped()) {
					bug.logMessage(this, "acquireMediaThread has stopped");
					break;
				}
				countstopsleep++;
			}

			// A thread that is still running yields an error event, and the aborted event below is
			// still sent.
			if (acquireMediaThread.isStopped() == false) {
				bug.logMessage(this, "acquireMediaThread could not be stopped.");
				fireDeviceDriverListenerDeviceError(this, hardwareHandle, "An open capture session could not be stopped.");
			}

			fireDeviceDriverListenerDeviceCaptureAborted(this, hardwareHandle);
		}

	}

	/**
	 * Causes the device to stop capturing an image synchronously with respect to the current Thread, but must not reset the state of
	 * the apparatus.
	 */
	public void captureStop(DeviceHardwareHandle hardwareHandle) throws ApplicationException {
		// Only logs; no native call is made and no listener is notified.
		bug.logMessage(this, "captureStop called for: " + hardwareHandle.getLocalizedLabel());
	}

	/**
	 * Returns the one or more MediaItem's representing images recovered from the current capture.
	 */
	public List<MediaItem> getMediaItem(DeviceHardwareHandle hardwareHandle) throws ApplicationException {
		OwandyHandle handle = getOwandyHandle(hardwareHandle);

		if (currentHandle != handle) {
			throw new ApplicationException("Error 72: Expected Panoramic device \"" + currentHandle.getLocalizedLabel()
							+ "\" but got \"" + handle.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different Panoramic device.");
		}

		// An empty list is reported as null, so callers must test for null rather than for an
		// empty list.
		if (media.size() > 0) {
			return media;
		}
		else {
			return null;
		}
	}

	/**
	 * This method is used to set which device is to be the current source for image and data acquisition requests.
	 */
	public void selectDevice(final DeviceHardwareHandle hardwareHandle) throws ApplicationException {
		bug.logMessage(this, "Entering selectDevice...");
		// Validates the type and sets currentHandle before anything else, so handle checks in
		// other methods pass for this handle from here on.
		this.currentHandle = getOwandyHandle(hardwareHandle);
		final DeviceDriver driver = this;

		// Lowered before the reader thread starts, so any panel or about-info waiter started after
		// this call waits for fresh data.
		setDataReady(false);

		bug.logMessage("owandydriver", "Starting thread to acquire device information...");

		// The native read runs off the caller's thread; selectDevice returns before the data is
		// available.
		new DriverThread(new Runnable() {
			public void run() {
				getOwandyDeviceData(currentHandle);
				// Raised again after getOwandyDeviceData, which has already raised it in its
				// finally block, so the flag is up before listeners hear of the new selection.
				setDataReady(true);
				bug.logMessage("owandydriver", "Finished thread to acquire device information...");
				try {
					// Listeners are told of the new device only after the data read finished, so
					// their handlers can call getDeviceAboutInfo without waiting.
					fireDeviceDriverNewDeviceSelected(driver, hardwareHandle);
				}
				catch (ApplicationException e) {
					Application.getUtilities().requestApplicationShutdown(e);
				}
			}
		}).start();

		bug.logMessage(this, "Leaving selectDevice...");
	}

	/**
	 * This is used to indicate that there is no longer a current device.
	 */
	public void deselectDevice(DeviceHardwareHandle hardwareHandle) throws ApplicationException {

		// Only the panel references are dropped; currentHandle keeps its value, so handle checks
		// still accept the old handle.
		this.ourAuxPanel = null;
		this.ourMainPanel = null;

		fireDeviceDriverDeviceDeselected(this, hardwareHandle);
	}

	/**
	 * Wakes the device from a sleep mode.
	 */
	public void wakeupDevice(DeviceHardwareHandle hardwareHandle) throws ApplicationException {
		OwandyHandle handle = getOwandyHandle(hardwareHandle);

		if (currentHandle != handle) {
			throw new ApplicationException("Error 72: Expected Panoramic device \"" + currentHandle.getLocalizedLabel()
							+ "\" but got \"" + handle.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different Panoramic device.");
		}

		// Waking and sleeping both send only a not-ready event; neither calls the native library.
		fireDeviceDriverListenerDeviceNotReady(this, hardwareHandle);
	}

	/**
	 * Puts the device in a sleep mode.
	 */
	public void sleepDevice(DeviceHardwareHandle hardwareHandle) throws ApplicationException {
		OwandyHandle handle = getOwandyHandle(hardwareHandle);

		if (currentHandle != handle) {
			throw new ApplicationException("Error 72: Expected Panoramic device \"" + currentHandle.getLocalizedLabel()
							+ "\" but got \"" + handle.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different Panoramic device.");
		}
		fireDeviceDriverListenerDeviceNotReady(this, hardwareHandle);
	}

	/**
	 * Queries the health of the device.
	 * 
	 * @return
	 * @throws ApplicationException
	 */
	public boolean isReady(DeviceHardwareHandle hardwareHandle) throws ApplicationException {
		OwandyHandle handle = getOwandyHandle(hardwareHandle);

		if (currentHandle != handle) {
			throw new ApplicationException("Error 72: Expected Panoramic device \"" + currentHandle.getLocalizedLabel()
							+ "\" but got \"" + handle.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different Panoramic device.");
		}

		// getOwandyHandle is applied again to a handle that has already passed validation, and
		// getReadyStatus also raises dataReady.
		return ready && getReadyStatus(getOwandyHandle(handle));
	}

	/**
	 * Gets the standard configuration from the device.
	 */
	public DeviceData getDeviceConfig(DeviceHardwareHandle hardwareHandle) throws ApplicationException {
		bug.logMessage(this, "getDeviceConfig called for: " + hardwareHandle.getLocalizedLabel());
		// Each call returns a new OwandyDeviceData with empty exposure structures, not the data
		// read from the device.
		return new OwandyDeviceData();
	}

	/**
	 * Sets the standard configuration for the device.
	 */
	public void setDeviceConfig(DeviceHardwareHandle hardwareHandle, DeviceData deviceData) throws ApplicationException {
		// Only logs; the given configuration is not stored or sent anywhere.
		bug.logMessage(this, "setDeviceConfig called for: " + hardwareHandle.getLocalizedLabel());
	}

	/**
	 * Gets the preprocess configuration from the device.
	 */
	public DeviceData getPreProcessConfig(DeviceHardwareHandle hardwareHandle) throws ApplicationException {
		bug.logMessage(this, "getPreProcessConfig called for: " + hardwareHandle.getLocalizedLabel());
		return new OwandyDeviceData();
	}

	/**
	 * Sets the preprocess configuration for the device.
	 */
	public void setPreProcessConfig(DeviceHardwareHandle hardwareHandle, DeviceData deviceData) throws ApplicationException {
		bug.logMessage(this, "setPreProcessConfig called for: " + hardwareHandle.getLocalizedLabel());
	}

	/**
	 * Gets the process configuration from the device.
	 */
	public DeviceData getProcessConfig(DeviceHardwareHandle hardwareHandle) throws ApplicationException {
		bug.logMessage(this, "getProcessConfig called for: " + hardwareHandle.getLocalizedLabel());
		return new OwandyDeviceData();
	}

	/**
	 * Sets the process configuration for the device.
	 */
	public void setProcessConfig(DeviceHardwareHandle hardwareHandle, DeviceData deviceData) throws ApplicationException {
		bug.logMessage(this, "setProcessConfig called for: " + hardwareHandle.getLocalizedLabel());
	}

	/**
	 * Gets the postprocess configuration from the device.
	 */
	public DeviceData getPostProcessConfig(DeviceHardwareHandle hardwareHandle) throws ApplicationException {
		bug.logMessage(this, "getPostProcessConfig called for: " + hardwareHandle.getLocalizedLabel());
		return new OwandyDeviceData();
	}

	/**
	 * Sets the postprocess configuration for the device.
	 */
	public void setPostProcessConfig(DeviceHardwareHandle hardwareHandle, DeviceData deviceData) throws ApplicationException {
		bug.logMessage(this, "setPostProcessConfig called for: " + hardwareHandle.getLocalizedLabel());
	}

	/* ********************************************************************************************
	 * ********************************************************************************************
	 * 
	 * This section holds all of the DeviceDriverListener registration, removal and notification methods.
	 * 
	 * ********************************************************************************************
	 * ********************************************************************************************
	 */

	/**
	 * adds a specified listener to the Listener list
	 */
	public synchronized void registerDeviceDriverListener(DeviceDriverListener deviceDriverListener) {
		// Duplicates are not filtered, so a listener registered twice is notified twice per event.
		if (deviceDriverListenerList == null)
			deviceDriverListenerList = new ArrayList<DeviceDriverListener>();
		deviceDriverListenerList.add(deviceDriverListener);
	}

	/**
	 * removes a specified listener from the Listener list
	 */
	public synchronized void removeDeviceDriverListener(DeviceDriverListener deviceDriverListener) {
		// Removes only the first matching entry, so a listener registered twice stays registered
		// once.
		if (deviceDriverListenerList != null)
			deviceDriverListenerList.remove(deviceDriverListener);
	}

	/**
	 * Every fire method follows the same pattern: return if no listener list exists, copy the list
	 * while holding its monitor, then call each listener from the copy. Working from the copy lets
	 * a listener register or remove listeners during its callback without disturbing the loop.
	 */
	private void fireDeviceDriverListenerDeviceError(DeviceDriver driver, DeviceHardwareHandle deviceHardwareHandle, String message)
					throws ApplicationException {
		bug.logMessage(this, "Firing DeviceError");

		ArrayList<DeviceDriverListener> dataArray;
		if (deviceDriverListenerList == null) {
			return;
		}
		synchronized (deviceDriverListenerList) {
			// ArrayList.clone is shallow: listeners added or removed after this point take effect
			// from the next event on.
			dataArray = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
		}
		// An ApplicationException thrown by one listener ends the loop, and the listeners after it
		// are not called.
		for (int index = 0; index < dataArray.size(); index++) {
			(dataArray.get(index)).deviceError(driver, deviceHardwareHandle, message);
		}
	}

	/**
	 * Sent by acquireMedia after the native image call returns, not before it starts.
	 */
	private void fireDeviceDriverListenerDeviceCaptureStarted(DeviceDriver driver, DeviceHardwareHandle deviceHardwareHandle)
					throws ApplicationException {
		bug.logMessage(this, "Firing DeviceCaptureStarted");

		ArrayList<DeviceDriverListener> dataArray;
		if (deviceDriverListenerList == null) {
			return;
		}
		synchronized (deviceDriverListenerList) {
			dataArray = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
		}
		for (int index = 0; index < dataArray.size(); index++) {
			(dataArray.get(index)).deviceCaptureStarted(driver, deviceHardwareHandle);
		}
	}

	/**
	 * Same snapshot pattern, passing the frame id through to each listener.
	 */
	private void fireDeviceDriverListenerDeviceCaptureFrame(DeviceDriver driver, DeviceHardwareHandle deviceHardwareHandle,
					int frameId) throws ApplicationException {
		bug.logMessage(this, "Firing DeviceCaptureFrame");

		ArrayList<DeviceDriverListener> dataArray;
		if (deviceDriverListenerList == null) {
			return;
		}
		synchronized (deviceDriverListenerList) {
			dataArray = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
		}
		for (int index = 0; index < dataArray.size(); index++) {
			(dataArray.get(index)).deviceCaptureFrame(driver, deviceHardwareHandle, frameId);
		}
	}

	/**
	 * Sent by acquireMedia only after the new image is in the media list, so a listener can call
	 * getMediaItem from its handler.
	 */
	private void fireDeviceDriverListenerDeviceCaptureComplete(DeviceDriver driver, DeviceHardwareHandle deviceHardwareHandle)
					throws ApplicationException {
		bug.logMessage(this, "Firing DeviceCaptureComplete");

		ArrayList<DeviceDriverListener> dataArray;
		if (deviceDriverListenerList == null) {
			return;
		}
		synchronized (deviceDriverListenerList) {
			dataArray = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
		}
		for (int index = 0; index < dataArray.size(); index++) {
			(dataArray.get(index)).deviceCaptureComplete(driver, deviceHardwareHandle);
		}
	}

	/**
	 * Sent by captureAbort whenever a capture thread exists, whether or not it stopped.
	 */
	private void fireDeviceDriverListenerDeviceCaptureAborted(DeviceDriver driver, DeviceHardwareHandle deviceHardwareHandle)
					throws ApplicationException {
		bug.logMessage(this, "Firing DeviceCaptureAborted");

		ArrayList<DeviceDriverListener> dataArray;
		if (deviceDriverListenerList == null) {
			return;
		}
		synchronized (deviceDriverListenerList) {
			dataArray = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
		}
		for (int index = 0; index < dataArray.size(); index++) {
			(dataArray.get(index)).deviceCaptureAborted(driver, deviceHardwareHandle);
		}
	}

	/**
	 * Extra logging around the snapshot records the listener count and each call, for tracing the
	 * ready events sent from several threads.
	 */
	private void fireDeviceDriverListenerDeviceReady(DeviceDriver driver, DeviceHardwareHandle deviceHardwareHandle)
					throws ApplicationException {
		bug.logMessage(this, "Firing DeviceReady");
		bug.logMessage(this, "deviceDriverListenerList = " + deviceDriverListenerList);
		bug.logMessage(this, "Number of registered listeners = "
						+ (deviceDriverListenerList == null ? 0 : deviceDriverListenerList.size()));
		bug.logMessage(this, "before sync block... (should see inside sync block message next).");
		ArrayList<DeviceDriverListener> dataArray;
		if (deviceDriverListenerList == null) {
			return;
		}
		synchronized (deviceDriverListenerList) {
			bug.logMessage(this, "inside sync block...");
			dataArray = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
		}
		for (int index = 0; index < dataArray.size(); index++) {
			bug.logMessage(this, "Firing for listener: " + index);
			(dataArray.get(index)).deviceReady(driver, deviceHardwareHandle);
		}
	}

	/**
	 * Sent by both wakeupDevice and sleepDevice.
	 */
	private void fireDeviceDriverListenerDeviceNotReady(DeviceDriver driver, DeviceHardwareHandle deviceHardwareHandle)
					throws ApplicationException {
		bug.logMessage(this, "Firing DeviceNotReady");

		ArrayList<DeviceDriverListener> dataArray;
		if (deviceDriverListenerList == null) {
			return;
		}
		synchronized (deviceDriverListenerList) {
			dataArray = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
		}
		for (int index = 0; index < dataArray.size(); index++) {
			(dataArray.get(index)).deviceNotReady(driver, deviceHardwareHandle);
		}
	}

	/**
	 * Sent from the selectDevice worker thread after the device data has been read.
	 */
	private void fireDeviceDriverNewDeviceSelected(DeviceDriver driver, DeviceHardwareHandle deviceHardwareHandle)
					throws ApplicationException {
		bug.logMessage(this, "Firing NewDeviceSelected");

		ArrayList<DeviceDriverListener> dataArray;
		if (deviceDriverListenerList == null) {
			return;
		}
		synchronized (deviceDriverListenerList) {
			dataArray = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
		}
		for (int index = 0; index < dataArray.size(); index++) {
			(dataArray.get(index)).newDeviceSelected(driver, deviceHardwareHandle);
		}
	}

	/**
	 * Sent by deselectDevice after it drops the panel references.
	 */
	private void fireDeviceDriverDeviceDeselected(DeviceDriver driver, DeviceHardwareHandle deviceHardwareHandle)
					throws ApplicationException {
		bug.logMessage(this, "Firing DeviceDeselected");

		ArrayList<DeviceDriverListener> dataArray;
		if (deviceDriverListenerList == null) {
			return;
		}
		synchronized (deviceDriverListenerList) {
			dataArray = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
		}
		for (int index = 0; index < dataArray.size(); index++) {
			(dataArray.get(index)).deviceDeselected(driver, deviceHardwareHandle);
		}
	}

	/* ********************************************************************************************
	 * ********************************************************************************************
	 * 
	 * This section holds all of the IO methods used while the Owandy driver is running.
	 * 
	 * ********************************************************************************************
	 * ********************************************************************************************
	 */

	private String getAboutInfoString() throws ApplicationException {

		// Lines are joined with "\n"; a blank line separates the top-level fields from the Rx
		// fields.
		StringBuffer sb = new StringBuffer();

		// A null deviceData means no native read ever ran, usually because the library is missing;
		// listeners get an error and the caller gets the same text.
		if (deviceData == null) {
			String errstr = "There was an error collecting information from the Panoramic device: "
							+ currentHandle.getLocalizedLabel();

			fireDeviceDriverListenerDeviceError(this, currentHandle, errstr);
			return errstr;
		}

		// The first line is currentHandle's label, so currentHandle must already have been set by
		// selectDevice.
		sb.append(currentHandle.getLocalizedLabel());
		sb.append("\n");
		sb.append("prognum              = " + deviceData.commData.prognum);
		sb.append("\n");
		sb.append("mode                 = " + deviceData.commData.mode);
		sb.append("\n");
		sb.append("KV                   = " + deviceData.commData.KV);
		sb.append("\n");
		sb.append("mA                   = " + deviceData.commData.mA);
		sb.append("\n");
		sb.append("s                    = " + deviceData.commData.s);
		sb.append("\n");
		sb.append("shotnum              = " + deviceData.commData.shotnum);
		sb.append("\n");
		sb.append("nbzones              = " + deviceData.commData.nbzones);
		sb.append("\n");
		sb.append("\n");
		sb.append("Rx.GAutoExposition   = " + deviceData.commData.Rx.GAutoExposition);
		sb.append("\n");
		sb.append("Rx.GSelAdult         = " + deviceData.commData.Rx.GSelAdult);
		sb.append("\n");
		sb.append("Rx.GSelSize          = " + deviceData.commData.Rx.GSelSize);
		sb.append("\n");
		sb.append("Rx.GSelArcType       = " + deviceData.commData.Rx.GSelArcType);
		sb.append("\n");
		sb.append("Rx.G_kV              = " + deviceData.commData.Rx.G_kV);
		sb.append("\n");
		sb.append("Rx.G_mA              = " + deviceData.commData.Rx.G_mA);
		sb.append("\n");
		sb.append("Rx.GRxTotalTime      = " + deviceData.commData.Rx.GRxTotalTime);
		sb.append("\n");
		sb.append("Rx.GToothIndex       = " + deviceData.commData.Rx.GToothIndex);
		sb.append("\n");
		sb.append("Rx.SinusOffset       = " + deviceData.commData.Rx.SinusOffset);
		sb.append("\n");
		sb.append("Rx.CollType          = " + deviceData.commData.Rx.CollType);
		sb.append("\n");
		sb.append("Rx.CassFmt           = " + deviceData.commData.Rx.CassFmt);
		sb.append("\n");
		sb.append("Rx.STFvalue          = " + deviceData.commData.Rx.STFvalue);
		sb.append("\n");
		sb.append("Rx.ImplMode          = " + deviceData.commData.Rx.ImplMode);
		sb.append("\n");
		sb.append("Rx.LongRxValue       = " + deviceData.commData.Rx.LongRxValue);
		sb.append("\n");
		sb.append("Rx.TrasvRxValue      = " + deviceData.commData.Rx.TrasvRxValue);
		sb.append("\n");
		sb.append("Rx.LongRxOffset      = " + deviceData.commData.Rx.LongRxOffset);
		sb.append("\n");
		sb.append("Rx.TrasvRxOffset     = " + deviceData.commData.Rx.TrasvRxOffset);
		sb.append("\n");
		sb.append("Rx.Distance          = " + deviceData.commData.Rx.Distance);
		sb.append("\n");
		sb.append("SE.VersionH          = " + deviceData.commData.SE.VersionH);
		sb.append("\n");
		sb.append("SE.VersionL          = " + deviceData.commData.SE.VersionL);
		sb.append("\n");
		sb.append("SE.NbZones           = " + deviceData.commData.SE.NbZones);
		sb.append("\n");

		// The field order matches the log output in getOwandyDeviceData and acquireMedia.
		return sb.toString();
	}

	/**
	 * Synchronized on the driver, so it cannot overlap getOwandyDeviceData, and any thread calling
	 * isDataReady or setDataReady waits until the whole capture, native call included, has
	 * finished.
	 */
	private synchronized void acquireMedia(OwandyHandle handle) {

		bug.logMessage(this, "acquireMedia");
		// Stays zero until the native image call returns a handle, so the finally block frees
		// memory only when some was handed back.
		int memoryHandle = 0;

		try {

			final DeviceDriver driver = this;

			// A ready event comes first, telling listeners the device is about to be triggered.
			fireDeviceDriverListenerDeviceReady(driver, handle);
			if (patientPath.isDirectory()) {
				bug.logMessage(this, "Private Patient Path was successfully found.");
			}

			// A failed path call ends the capture with an error event; no image call is made.
			if (iMAXSetPrivatePatientPath(Util.stringToPtr(lpszPrivatePatientPath)) == 0) {
				fireDeviceDriverListenerDeviceError(driver, handle, "Error setting the patient directory.");
				return;
			}

			// The native image call needs the main frame's window handle; zero means none could be
			// obtained and the capture ends with an error event.
			int hWindow = Util.getWindowHandle(Application.getJFrame());
			if (hWindow == 0) {
				fireDeviceDriverListenerDeviceError(driver, handle, "Could not get a handle to the applicaiton JFrame.");
				return;
			}

			// Blocks this thread until the library returns; the result is a global memory handle
			// to a bitmap, or zero.
			memoryHandle = getIMAXImage(hWindow);

			fireDeviceDriverListenerDeviceCaptureStarted(driver, handle);

			// A zero handle ends the capture after the started event, with only a log entry and no
			// error or complete event.
			if (memoryHandle == 0) {
				bug.logMessage(this, "Owandy - Error capturing the image.");
				return;
			}

			if (deviceData == null)
				deviceData = new OwandyDeviceData();

			// The GUI wait state wraps each slow step, here the exposure-data read, and is cleared
			// right after it.
			guiService.setGuiWait(true);
			int size = getIMAXCommData(deviceData.commData, OwandyDeviceData.BUFFER_SIZE);
			guiService.setGuiWait(false);
			// When the read returns zero the method returns before any conversion; the finally
			// block still frees the image memory.
			if (size == 0)
				return;

			bug.logMessage(this, " prognum              = " + deviceData.commData.prognum);
			bug.logMessage(this, " mode                 = " + deviceData.commData.mode);
			bug.logMessage(this, " KV                   = " + deviceData.commData.KV);
			bug.logMessage(this, " mA                   = " + deviceData.commData.mA);
			bug.logMessage(this, " s                    = " + deviceData.commData.s);
			bug.logMessage(this, " shotnum              = " + deviceData.commData.shotnum);
			bug.logMessage(this, " nbzones              = " + deviceData.commData.nbzones);
			bug.logMessage(this, " Rx.GAutoExposition   = " + deviceData.commData.Rx.GAutoExposition);
			bug.logMessage(this, " Rx.GSelAdult         = " + deviceData.commData.Rx.GSelAdult);
			bug.logMessage(this, " Rx.GSelSize          = " + deviceData.commData.Rx.GSelSize);
			bug.logMessage(this, " Rx.GSelArcType       = " + deviceData.commData.Rx.GSelArcType);
			bug.logMessage(this, " Rx.G_kV              = " + deviceData.commData.Rx.G_kV);
			bug.logMessage(this, " Rx.G_mA              = " + deviceData.commData.Rx.G_mA);
			bug.logMessage(this, " Rx.GRxTotalTime      = " + deviceData.commData.Rx.GRxTotalTime);
			bug.logMessage(this, " Rx.GToothIndex       = " + deviceData.commData.Rx.GToothIndex);
			bug.logMessage(this, " Rx.SinusOffset       = " + deviceData.commData.Rx.SinusOffset);
			bug.logMessage(this, " Rx.CollType          = " + deviceData.commData.Rx.CollType);
			bug.logMessage(this, " Rx.CassFmt           = " + deviceData.commData.Rx.CassFmt);
			bug.logMessage(this, " Rx.STFvalue          = " + deviceData.commData.Rx.STFvalue);
			bug.logMessage(this, " Rx.ImplMode          = " + deviceData.commData.Rx.ImplMode);
			bug.logMessage(this, " Rx.LongRxValue       = " + deviceData.commData.Rx.LongRxValue);
			bug.logMessage(this, " Rx.TrasvRxValue      = " + deviceData.commData.Rx.TrasvRxValue);
			bug.logMessage(this, " Rx.LongRxOffset      = " + deviceData.commData.Rx.LongRxOffset);
			bug.logMessage(this, " Rx.TrasvRxOffset     = " + deviceData.commData.Rx.TrasvRxOffset);
			bug.logMessage(this, " Rx.Distance          = " + deviceData.commData.Rx.Distance);
			bug.logMessage(this, " SE.VersionH          = " + deviceData.commData.SE.VersionH);
			bug.logMessage(this, " SE.VersionL          = " + deviceData.commData.SE.VersionL);
			bug.logMessage(this, " SE.NbZones           = " + deviceData.commData.SE.NbZones);
			/*
			 * Convert returned image handle to BufferedImage
			 */

			int bmHeader = Kernel32.GlobalLock(memoryHandle);

			// GlobalLock yields the address where the bitmap begins, and the BITMAPINFOHEADER at
			// that address is copied into this Java structure.
			BITMAPINFOHEADER bmInfoHeader = new BITMAPINFOHEADER();

			Util.ptrToStruct(bmHeader, bmInfoHeader);

			bug.logMessage(this, " biBitCount =      " + bmInfoHeader.biBitCount);
			bug.logMessage(this, " biClrImportant =  " + bmInfoHeader.biClrImportant);
			bug.logMessage(this, " biClrUsed =       " + bmInfoHeader.biClrUsed);
			bug.logMessage(this, " biCompression =   " + bmInfoHeader.biCompression);
			bug.logMessage(this, " biHeight =        " + bmInfoHeader.biHeight);
			bug.logMessage(this, " biPlanes =        " + bmInfoHeader.biPlanes);
			bug.logMessage(this, " biSize =          " + bmInfoHeader.biSize);
			bug.logMessage(this, " biSizeImage =     " + bmInfoHeader.biSizeImage);
			bug.logMessage(this, " biWidth =         " + bmInfoHeader.biWidth);
			bug.logMessage(this, " biXPelsPerMeter = " + bmInfoHeader.biXPelsPerMeter);
			bug.logMessage(this, " biYPelsPerMeter = " + bmInfoHeader.biYPelsPerMeter);

			// biSize is the header length, so the color table and the pixel rows begin right after
			// it.
			int hBitsOffset = bmHeader + bmInfoHeader.biSize;

			guiService.setGuiWait(true);
			// Copies the color table (biClrUsed entries of 4 bytes) plus biSizeImage pixel bytes.
			// With 256 colors and a 1000 by 2000 image that is 1024 + 2,000,000 bytes.
			byte rgb[] = Util.ptrToByteArray(hBitsOffset, bmInfoHeader.biSizeImage + (bmInfoHeader.biClrUsed * 4));
			guiService.setGuiWait(false);
			// An 8-bit gray image; each source byte is written directly as a sample, and the color
			// table is skipped, not applied.
			BufferedImage bufImage = new BufferedImage(bmInfoHeader.biWidth, bmInfoHeader.biHeight, BufferedImage.TYPE_BYTE_GRAY);

			WritableRaster imageRaster = bufImage.getRaster();

			// Pixel data starts after the color table; each row is padded to a multiple of 4 bytes.
			int scanOffset = bmInfoHeader.biClrUsed * 4;
			// Worked example: for a width of 1001, 1001 % 4 is 1, so 3 padding bytes follow each
			// row and each row uses 1004 bytes; a width of 1000 needs no padding.
			int linePadding = 0;
			int widthOddPad = (bmInfoHeader.biWidth % 4);
			if (widthOddPad > 0)
				linePadding = 4 - widthOddPad;

			guiService.setGuiWait(true);
			int rgbIndex = scanOffset;
			// A positive biHeight means the rows are stored bottom-up, as in any standard DIB, so
			// the first stored row goes to the last raster row.
			if (bmInfoHeader.biHeight > 0) {

				// For a height of 2000 the first stored row fills raster row 1999 and the last
				// fills row 0.
				for (int rrow = bmInfoHeader.biHeight - 1; rrow >= 0; --rrow) {
					for (int ccolumn = 0; ccolumn < bmInfoHeader.biWidth; ++ccolumn) {
						imageRaster.setSample(ccolumn, rrow, 0, rgb[rgbIndex++]);
					}
					// Skips the row padding so the next row starts on its 4-byte boundary.
					rgbIndex += linePadding;
				}
			}
			else {

				for (int rrow = 0; rrow < bmInfoHeader.biHeight; ++rrow) {
					for (int ccolumn = 0; ccolumn < bmInfoHeader.biWidth; ++ccolumn) {
						imageRaster.setSample(ccolumn, rrow, 0, rgb[rgbIndex++]);
					}
					rgbIndex += linePadding;
				}
			}

			guiService.setGuiWait(false);
			// The raw image is handed to the recovery service before any wrapping or treatment, so
			// it is kept even if later steps fail.
			imageRecoveryService.saveImageNow(bufImage);
			ImageWrapper imageWrapper = new ImageWrapper();

			imageWrapper.setSourceImage(bufImage);

			// Each stack comes from its own getTreatmentStack call; only the pre-treatment stack
			// gets operators in this method.
			imageWrapper.setDeviceTreatmentStack(treatmentService.getTreatmentStack());
			imageWrapper.setPreTreatmentStack(treatmentService.getTreatmentStack());
			imageWrapper.setTreatmentStack(treatmentService.getTreatmentStack());
			imageWrapper.setAnnotationStack(treatmentService.getAnnotationStack());
			imageWrapper.setMetaDataStack(treatmentService.getMetaDataStack());

			/*
			 * Pixel size in mm is chosen from the image height.
			 */

			OperatorStack preTreatmentStack = imageWrapper.getPreTreatmentStack();

			// Uses the height of the converted image, which equals biHeight.
			int iImageHeight = bufImage.getHeight();

			PhysicalCalibrationTreatment pct = (PhysicalCalibrationTreatment) treatmentService
							.getTreatment("physicalcalibration");
			// For example, a height of 2400 selects 0.072 and a height of 2500 or more selects
			// 0.087; the threshold is exclusive.
			if (iImageHeight < 2500) {
				pct.initData(0.072, 1);
			}
			else {
				pct.initData(0.087, 1);
			}
			// Calibration is always the first pre-treatment; any operators from the file are added
			// after it, in file order.
			preTreatmentStack.addOperator(pct);

			// Read subsequent treatments from ini file
			File panini = new File("pan" + ".txt");
			// The file name is relative and resolves against the process's working directory;
			// without the file only the calibration is applied.
			if (panini.exists()) {
				BufferedReader in = null;
				try {

					in = new BufferedReader(new FileReader(panini));
					String line = "";
					String[] lineItems = null;
					// Each line is one treatment: a name, optionally followed by comma-separated
					// arguments, such as "contrast,1.5" or "soften,mode,0.5,3".
					while ((line = in.readLine()) != null) {
						// A line without commas is a bare name held as a one-element array, so a
						// name that needs arguments then fails on the missing index.
						lineItems = new String[] { line };
						if (line.contains(",")) {
							lineItems = line.split(",");
							line = lineItems[0];
						}
						// Tests only the name field, since line was cut to the first
						// comma-separated item; a "//" in a later field does not skip the line.
						if (line.contains("//") == false) {
							try {
								if (line.equalsIgnoreCase("window.level.gamma")) {
									preTreatmentStack.addOperator(treatmentService.getTreatment(line));
								}
								else if (line.equalsIgnoreCase("contrast")) {
									ContrastTreatment ct = (ContrastTreatment) treatmentService.getTreatment(line);
									// For "contrast,1.5" this passes 1.5; a missing or non-numeric
									// value throws a RuntimeException that is logged below, and
									// the treatment is skipped.
									ct.initData(Double.parseDouble(lineItems[1]));
									preTreatmentStack.addOperator(ct);
								}
								else if (line.equalsIgnoreCase("gamma")) {
									GammaTreatment gt = (GammaTreatment) treatmentService.getTreatment(line);
									gt.initData(Double.parseDouble(lineItems[1]));
									preTreatmentStack.addOperator(gt);
								}
								else if (line.equalsIgnoreCase("linear.stretch")) {
									preTreatmentStack.addOperator(treatmentService.getTreatment(line));
								}
								else if (line.equalsIgnoreCase("equalization")) {
									preTreatmentStack.addOperator(treatmentService.getTreatment(line));
								}
								else if (line.equalsIgnoreCase("despeckle")) {
									DespeckleTreatment dt = (DespeckleTreatment) treatmentService.getTreatment(line);
									// Takes a text argument and an integer, so "despeckle" needs
									// three fields, for example name, mode and size.
									dt.initData(lineItems[1], Integer.parseInt(lineItems[2]));
									preTreatmentStack.addOperator(dt);
								}
								else if (line.equalsIgnoreCase("soften")) {
									SoftenTreatment st = (SoftenTreatment) treatmentService.getTreatment(line);
									// Needs four fields: the name, a text argument, a decimal and
									// an integer, parsed in that order.
									st.initData(lineItems[1], Double.parseDouble(lineItems[2]), Integer.parseInt(lineItems[3]));
									preTreatmentStack.addOperator(st);
								}
								else if (line.equalsIgnoreCase("sharpen")) {
									SharpenTreatment sht = (SharpenTreatment) treatmentService.getTreatment(line);
									sht.initData(Double.parseDouble(lineItems[1]));
									preTreatmentStack.addOperator(sht);
								}
								else if (line.equalsIgnoreCase("auto.crop")) {
									preTreatmentStack.addOperator(treatmentService.getTreatment(line));
								}
								else if (line.equalsIgnoreCase("edge.enhancement")) {
									EdgeEnhancementTreatment eet = (EdgeEnhancementTreatment) treatmentService
													.getTreatment(line);
									// Both arguments are passed as text, unparsed.
									eet.initData(lineItems[1], lineItems[2]);
									preTreatmentStack.addOperator(eet);
								}
								else if (line.equalsIgnoreCase("brightness.contrast.gamma")) {
									preTreatmentStack.addOperator(treatmentService.getTreatment(line));
								}
								else if (line.equalsIgnoreCase("local.linear.stretch")) {
									preTreatmentStack.addOperator(treatmentService.getTreatment(line));
								}
								else if (line.equalsIgnoreCase("unsharpen")) {
									UnSharpenTreatment ust = (UnSharpenTreatment) treatmentService.getTreatment(line);
									ust.initData(Double.parseDouble(lineItems[1]), Integer.parseInt(lineItems[2]));
									preTreatmentStack.addOperator(ust);
								}
								else if (line.equalsIgnoreCase("invert")) {
									preTreatmentStack.addOperator(treatmentService.getTreatment(line));
								}
							}
							catch (ApplicationException e) {
								// A name the treatment service rejects is logged and skipped;
								// names that match none of the branches above are ignored without
								// a log entry.
								bug.logMessage(this, "Invalid Treatment name:" + line);
							}
							catch (RuntimeException e) {
								// Catches missing fields (ArrayIndexOutOfBoundsException), bad
								// numbers (NumberFormatException) and wrong casts, so one bad line
								// does not stop the rest of the file.
								bug.logMessage(this, "Invalid Treatment arguments:" + line);
							}
						}
					}
					// Closes the reader on normal completion; the finally block closes it again,
					// which a BufferedReader tolerates.
					in.close();
				}
				catch (FileNotFoundException f) {
					bug.logMessage(this, f.toString());
				}
				catch (IOException e) {
					bug.logMessage(this, e.toString());
				}
				finally {
					// Covers the path where reading throws, so the file is closed whichever way
					// the loop ends.
					if (in != null) {
						try {
							in.close();
						}
						catch (IOException e) {
							bug.logMessage(this, e.toString());
						}
					}
				}
			}

			// Called once the pre-treatment stack is complete; its returned image is not kept
			// here.
			imageWrapper.getFinalImage();

			// The metadata keys are set up before the values below are written.
			exposureService.setMetaDataKeys(imageWrapper);

			imageWrapper.setMetaDataValue("hardware.manufacturer", "Owandy");
			imageWrapper.setMetaDataValue("hardware.manufacturer.model.name", "");
			imageWrapper.setMetaDataValue("hardware.device.sn", "");
			imageWrapper.setMetaDataValue("image.modality", "DX");
			imageWrapper.setMetaDataValue("image.type", "ORIGINALPRIMARY");
			imageWrapper.setMetaDataValue("hardware.type", "PAN");

			// The item is added before the complete event, so listeners that call getMediaItem in
			// their handler find it.
			media.add(imageWrapper);

			fireDeviceDriverListenerDeviceCaptureComplete(driver, handle);
		}

		/* ERROR HANDLING */
		catch (UnsatisfiedLinkError ule) {
			/*
			 * The native driver library could not be found or loaded.
			 */
			ApplicationException ae = new ApplicationException("A severe error occured with the Panoramic hardware.",
							"The driver is missing or improperly installed.", ule);
			// A missing native function at call time becomes a shutdown request carrying a
			// user-facing message and the original error.
			Application.getUtilities().requestApplicationShutdown(ae);
		}

		catch (ApplicationException ae) {
			// Any ApplicationException from listeners or services during the capture also leads to
			// a shutdown request.
			Application.getUtilities().requestApplicationShutdown(ae);
		}

		finally {
			/*
			 * Free the memory returned by the IMAX library.
			 */
			if (memoryHandle != 0) {
				// Runs on every exit once a handle was received, including early returns and
				// exceptions: the memory is unlocked, then freed. On the two early returns that
				// come after GlobalLock it still holds the lock taken there.
				Kernel32.GlobalUnlock(memoryHandle);
				Kernel32.GlobalFree(memoryHandle);
			}
		}
	}

	/*
	 * ********************************************************************************************
	 * ********************************************************************************************
	 * 
	 * This section holds all of the Swing GUI related methods used by the class to display the configuration screens for this
	 * module.
	 * 
	 * ********************************************************************************************
	 * ********************************************************************************************
	 */

	/**
	 * Populate the supplied JPanel with the main parameter panel controls
	 * 
	 * @param panel
	 * @throws ApplicationException
	 */
	private void getMainPanelControls(JPanel panel) throws ApplicationException {
		// Runs on the Swing event thread, scheduled by getJPanel.
		GuiParameterLabel label;
		GuiParameterSet parameterSet;

		// Define a set to hold all of the main panel parameters
		parameterSet = (GuiParameterSet) parameterService.GUIParameterFactory("GuiParameterSet", myBundle
						.getString("main.control.set.label"), myBundle.getString("main.control.set.tooltip"),
						0, true);

		// A newly created set holds no parameters, so a single "none" label is added and the panel
		// never appears empty.
		if (parameterSet.size() == 0) {
			label = (GuiParameterLabel) parameterService.GUIParameterFactory("GuiParameterLabel", myBundle
							.getString("control.none.label"), myBundle.getString("control.none.tooltip"),
							0, false);
			label.setText(myBundle.getString("control.none.label"));
			parameterSet.add(label);
		}

		// The panel may already be on screen, so it is revalidated and repainted after the set's
		// panel is added.
		panel.add(parameterSet.getJPanel());
		panel.revalidate();
		panel.repaint();
	}

	/**
	 * Populate the supplied JPanel with the auxilary parameter panel controls
	 * 
	 * @param panel
	 * @throws ApplicationException
	 */
	private void getAuxPanelControls(JPanel panel) throws ApplicationException {
		// Same as getMainPanelControls, except that the set's label has currentHandle's label
		// appended, so selectDevice must have run.
		GuiParameterLabel label;
		GuiParameterSet parameterSet;

		// Define a set to hold all of the auxilary panel parameters
		parameterSet = (GuiParameterSet) parameterService.GUIParameterFactory("GuiParameterSet", myBundle
						.getString("main.control.set.label") + this.currentHandle.getLocalizedLabel(), myBundle
						.getString("main.control.set.tooltip"), 0, true);

		// Same fallback as the main panel: an empty set gets a single "none" label.
		if (parameterSet.size() == 0) {
			label = (GuiParameterLabel) parameterService.GUIParameterFactory("GuiParameterLabel", myBundle
							.getString("control.none.label"), myBundle.getString("control.none.tooltip"),
							0, false);
			label.setText(myBundle.getString("control.none.label"));
			parameterSet.add(label);
		}

		panel.add(parameterSet.getJPanel());
		panel.revalidate();
		panel.repaint();
	}

	/*
	 * ********************************************************************************************
	 * ********************************************************************************************
	 * 
	 * This section holds the OwandyHandle inner class.
	 * 
	 * ********************************************************************************************
	 * ********************************************************************************************
	 */

	/**
	 * Hardware Handle information for the OwandyDriver module implementation.
	 * 
	 */
	public class OwandyHandle extends DeviceHardwareHandle {

		/**
		 * Set once in the constructor; initialize passes true.
		 */
		private boolean installed;
		private String localizedLabel;
		private int index;
		/**
		 * Each handle keeps its own data object, separate from the driver's deviceData field,
		 * which is the one the native reads fill.
		 */
		private OwandyDeviceData deviceData = new OwandyDeviceData();

		/**
		 * 
		 * Constructs the object
		 * 
		 * @param installed
		 * @param localizedLabel
		 * @param index
		 */
		public OwandyHandle(boolean installed, String localizedLabel, int index) {
			// The index must be a valid position in the driver's modes list, which has only
			// position 0.
			super();
			this.installed = installed;
			this.localizedLabel = localizedLabel;
			this.index = index;
		}

		/**
		 * gets the index
		 * 
		 * @return
		 */
		public int getIndex() {
			return index;
		}

		/**
		 * Tests if the given item is installed
		 * 
		 * @return
		 */
		public boolean isInstalled() {
			return installed;
		}

		/**
		 * returns the localized label
		 * 
		 * @return
		 */
		public String getLocalizedLabel() {
			return localizedLabel;
		}

		/**
		 * gets the name
		 * 
		 * @return
		 */
		public String getName() {
			return localizedLabel;
		}

		/**
		 * Gets the device data
		 * 
		 * @return
		 */
		public OwandyDeviceData getDeviceData() {
			return deviceData;
		}

		/**
		 * Set the device data
		 * 
		 * @param deviceData
		 */
		public void setDeviceData(OwandyDeviceData deviceData) {
			this.deviceData = deviceData;
		}

		/**
		 * tests if external trigger is used
		 * 
		 * @return
		 */
		public boolean usesExternalTrigger() {
			// A constant true for every handle.
			return true;
		}
	}

	/*
	 * ********************************************************************************************
	 * ********************************************************************************************
	 * 
	 * This section holds the OwandyDeviceData inner class.
	 * 
	 * ********************************************************************************************
	 * ********************************************************************************************
	 */

	/**
	 * Owandy implementation of DeviceData
	 * 
	 */
	public class OwandyDeviceData implements DeviceData {

		/**
		 * Passed with every getIMAXCommData call as the size of the buffer the library may fill.
		 */
		public static final short BUFFER_SIZE = 104;

		/**
		 * Filled in place by the native call; the enclosing driver reads its fields for logging
		 * and for the about text.
		 */
		public EXPODATA commData = new EXPODATA();

		/**
		 * convert from a byte[] to the object
		 * 
		 * @param device
		 * @throws ApplicationException
		 */
		public void fromBytes(byte[] device) throws ApplicationException {
		}

		/**
		 * Convert to raw byte[] of data
		 * 
		 * @return
		 * @throws ApplicationException
		 */
		public byte[] toBytes() throws ApplicationException {
			// No serialized form exists: this always returns null, and fromBytes ignores its
			// input.
			return null;
		}

		/**
		 * Contructs the object
		 * 
		 */
		OwandyDeviceData() {
			// The nested Rx and SE structures are allocated up front so the native call can fill
			// them and the field reads in the logging and about text do not hit null.
			commData.Rx = new RXSUMMARY();
			commData.SE = new ZONE_X_DESCRIPTOR();
		}

	}

}
