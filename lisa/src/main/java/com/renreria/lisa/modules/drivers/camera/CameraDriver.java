/*
 * Wraps the DirectShow video capture devices reported by DSCapture as camera devices for the
 * application's driver service, and reports what happens to registered listeners. initialize
 * enumerates the devices into handles, registers the driver and binds Alt+C and Alt+L hotkeys.
 * Callers must call selectDevice first, because most handle-taking methods reject any handle that
 * is not the one selectDevice stored. captureMedia starts a background DriverThread whose "start"
 * command opens a DsjFrame preview window. The window's capture button, or Alt+C, runs
 * acquireMedia, which grabs one frame, wraps it as an ImageWrapper in the shared media list, fires
 * capture-complete and closes the window.
 */
package com.renreria.lisa.modules.drivers.camera;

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
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.melloware.jintellitype.HotkeyListener;
import com.melloware.jintellitype.JIntellitype;

import de.humatic.dsj.DSCapture;
import de.humatic.dsj.DSEnvironment;
import de.humatic.dsj.DSFilterInfo;
import de.humatic.dsj.DSJException;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Acts as a module, a device driver, a preference listener and a hotkey listener. Listener events
 * are dispatched synchronously on whichever thread calls a fire method.
 */
public class CameraDriver extends Module implements DeviceDriver, PreferenceListener, HotkeyListener, PropertyChangeListener {

	/**
	 * Logging service, looked up in initialize; nearly every method logs through it, so it must be
	 * set before anything else runs.
	 */
	private DebuggerService bug;

	private DriverService driverService;

	private TreatmentService treatmentService = null;

	private GuiParameterService parameterService = null;

	private PropertiesService propertiesService = null;

	private ResourceBundle myBundle = null;

	private XRayExposureService exposureService;

	/**
	 * Preview window opened by startAcquire; acquireMedia reads the frame from it and onHotKey
	 * tests it for null.
	 */
	private DsjFrame dsjFrame;

	/**
	 * Passed as the message of the device error that captureStop fires.
	 */
	private String errorMessage;

	private ImageRecoveryService imageRecoveryService;

	/**
	 * Package-visible size used as the size, preferred size and minimum size of the auxiliary
	 * panel.
	 */
	static final Dimension AUX_WINDOW_SIZE = new Dimension(400, 400);

	// hot key identifiers
	private static final int ALT_C = 55;

	/**
	 * ALT_C and ALT_L are the identifiers handed to JIntellitype.registerHotKey; onHotKey receives
	 * them back to tell the two key combinations apart.
	 */
	private static final int ALT_L = 66;

	/**
	 * When false, getJPanel and getAuxilaryPanel queue a task that adds parameter controls to
	 * their panels; when true the panels are returned without those controls. setProperties and
	 * getProperties persist the flag under the key "useDeviceGui", defaulting to true.
	 */
	private boolean useDeviceGui;

	/**
	 * Holds the result of the latest capture; captureMedia and acquireMedia clear it before a new
	 * capture, and getMediaItem returns it.
	 */
	private List<MediaItem> media = new ArrayList<MediaItem>();

	/**
	 * One handle per device found in initialize; a handle's index is its position in the device
	 * query result.
	 */
	private List<DeviceHardwareHandle> handles = new ArrayList<DeviceHardwareHandle>();

	/**
	 * Indexed by CameraHandle.getIndex in getMode and setMode, so it needs an entry at that index
	 * before either is called.
	 */
	private List<DeviceMode> modes = new ArrayList<DeviceMode>();

	/**
	 * Handle chosen by selectDevice; the per-handle methods compare against it by reference, and
	 * the capture commands act on it.
	 */
	private CameraHandle currentHandle = null;

	// holds device driver listeners
	private transient ArrayList<DeviceDriverListener> deviceDriverListenerList;

	private JPanel ourMainPanel;

	/**
	 * Cleared at the start of selectDevice and set by its background thread; panel building and
	 * getDeviceAboutInfo poll it through the synchronized accessors.
	 */
	private boolean dataReady = false;

	private JPanel ourAuxPanel;

	/**
	 * Combined with getReadyStatus in isReady.
	 */
	private boolean ready = true;

	/**
	 * Background thread of the current capture session; captureMedia and captureAbort terminate
	 * the previous one before replacing or abandoning it, and acquireMedia terminates it after a
	 * successful grab.
	 */
	DriverThread acquireMediaThread = null;

	@Override
	public List<String> moduleDependencies() {
		// Names of the modules that initialize fetches from the module manager, plus
		// "preferences".
		return Arrays.asList("debugger", "drivers", "treatment", "exposure", "parameters", "properties", "preferences", "i18n",
				"imageRecovery");
	}

	@Override
	public void initialize(Properties initializationProperties) throws ApplicationException {

		// Every service is fetched and cast here; a module of a different type under one of these
		// names fails with a ClassCastException.
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		bug = (DebuggerService) moduleManager.getModule("debugger");

		driverService = (DriverService) moduleManager.getModule("drivers");
		treatmentService = (TreatmentService) moduleManager.getModule("treatment");
		parameterService = (GuiParameterService) moduleManager.getModule("parameters");
		propertiesService = (PropertiesService) moduleManager.getModule("properties");
		exposureService = (XRayExposureService) moduleManager.getModule("exposure");
		imageRecoveryService = (ImageRecoveryService) moduleManager.getModule("imageRecovery");

		I18NService internationalizationService = (I18NService) moduleManager.getModule("i18n");
		// Registers the default resource bundle before fetching it, so myBundle resolves the keys
		// used for panel labels and button texts.
		internationalizationService.registerDefaultRB(this, "com.renreria.lisa.modules.drivers.camera.CameraDriverText");
		myBundle = internationalizationService.getBundle("com.renreria.lisa.modules.drivers.camera.CameraDriverText");

		// Runs before DSCapture.queryDevices, so any setup this DSJ call performs is in place when
		// devices are enumerated.
		DSEnvironment.unlockDLL("DSJ_UNLOCK_ID_PLACEHOLDER", 0L, 0L, 0L);

		// Each row describes one device, and only its first entry's name is used as the label. For
		// example, two cameras give handles with indexes 0 and 1, both marked installed.
		DSFilterInfo[][] devInfo = DSCapture.queryDevices(0);
		for (int i = 0; i < devInfo.length; i++) {

			// Create a Camera handle for every device found
			CameraHandle handle = new CameraHandle(true, devInfo[i][0].getName(), i);
			handles.add(handle);
		}

		// register this Module as an DeviceDriver with the application
		try {
			// A registration failure asks the application to shut down with the cause, instead of
			// propagating out of initialize.
			registerDriver();
		} catch (ApplicationException ae) {
			Application.getUtilities().requestApplicationShutdown(ae);
		}

		// add hot key listener if JINtellitype is supported on this system
		if (JIntellitype.isJIntellitypeSupported()) {
			JIntellitype.getInstance().addHotKeyListener(this);
			JIntellitype.getInstance().registerHotKey(ALT_C, JIntellitype.MOD_ALT, KeyEvent.VK_C);
			JIntellitype.getInstance().registerHotKey(ALT_L, JIntellitype.MOD_ALT, KeyEvent.VK_L);
		}
	}

	/**
	 * Synchronized on the driver instance, the same lock as startAcquire, acquireMedia and the
	 * data-ready accessors.
	 */
	private synchronized void registerDriver() throws ApplicationException {
		driverService.registerDriver(this);
	}

	/**
	 * setProperties - save module properties from class attributes
	 */
	private void setProperties() throws ApplicationException {
		propertiesService.setProperty(this, "useDeviceGui", Boolean.toString(useDeviceGui));
	}

	/**
	 * getProperties - get properties and save them into class attributes
	 */
	private void getProperties() {
		// A missing or unparsable value becomes true by default, since Boolean.parseBoolean
		// returns false only for text other than "true" when a value is present.
		useDeviceGui = (Boolean.parseBoolean(propertiesService.getProperty(this, "useDeviceGui", Boolean.toString(true))));
	}

	/**
	 * Casts the DeviceHardwareHandle into the CameraHandle.
	 * 
	 * @param handle
	 *            - DeviceHardwareHandle
	 * @return The associated CameraHandle passed into this method.
	 * @throws ApplicationException
	 */
	private CameraHandle getCameraHandle(DeviceHardwareHandle handle) throws ApplicationException {
		CameraHandle camHandle;
		if (handle instanceof CameraHandle) {
			camHandle = (CameraHandle) handle;
		} else {
			throw new ApplicationException("Error 77: CameraDriver unable to process the given handle");
		}
		return (camHandle);
	}

	@Override
	public void destroy() throws ApplicationException {
		// Mirrors the registration in initialize: both hotkey identifiers and this listener are
		// removed only when JIntellitype is supported.
		if (JIntellitype.isJIntellitypeSupported()) {
			JIntellitype.getInstance().unregisterHotKey(ALT_C);
			JIntellitype.getInstance().unregisterHotKey(ALT_L);
			JIntellitype.getInstance().removeHotKeyListener(this);
		}
	}

	/**
	 * registerDeviceDriverListener() - attach a listener to this device driver
	 */
	@Override
	public void registerDeviceDriverListener(DeviceDriverListener deviceDriverListener) {
		// The list is created lazily, so every fire method treats a null list as having no
		// listeners.
		if (deviceDriverListenerList == null) {
			deviceDriverListenerList = new ArrayList<DeviceDriverListener>();
		}
		synchronized (deviceDriverListenerList) {
			deviceDriverListenerList.add(deviceDriverListener);
		}
	}

	/**
	 * removeDeviceDriverListener() - remove a listener from the device driver
	 */
	@Override
	public void removeDeviceDriverListener(DeviceDriverListener deviceDriverListener) {
		if (deviceDriverListenerList != null) {
			deviceDriverListenerList.remove(deviceDriverListener);
		}
	}

	@Override
	public List<DeviceHardwareHandle> getHardwareHandles() {
		return handles;
	}

	/**
	 * Rejects any handle other than the one last passed to selectDevice, compared by object
	 * identity rather than by label. It then returns the exposure panel wrapped around a new
	 * vertically stacked main panel.
	 */
	@Override
	public JPanel getJPanel(DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "Entering getJPanel...");

		// Check that we are getting the device we should
		CameraHandle camHandle = getCameraHandle(handle);
		// Because the comparison is by reference, a different handle object with the same label is
		// still refused.
		if (currentHandle != camHandle) {
			throw new ApplicationException("Error 78: Expected Camera device \"" + currentHandle.getLocalizedLabel()
					+ "\" but got \"" + camHandle.getLocalizedLabel() + "\" instead.\n"
					+ "Besure to use selectDevice to change to a different Camera device.");
		}

		// Create the JPanel
		ourMainPanel = new JPanel();

		// Set the layout Manager
		BoxLayout boxLayout = new BoxLayout(ourMainPanel, BoxLayout.Y_AXIS);
		ourMainPanel.setLayout(boxLayout);

		// device GUI overrides the ability for the application create its own GUI
		if (useDeviceGui == false) {
			bug.logMessage("cameradriver", "Starting thread to build main panel...");
			// Queued on the Swing event thread; it polls isDataReady every 100 ms, up to 0xFFFFFF
			// (16,777,215) times, before adding the controls.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < 0xFFFFFF && isDataReady() == false; i++) {
						try {
							Thread.sleep(100);
						} catch (Exception e2) {
							bug.logMessage(this, "Error generating main panel.");
						}
					}
					try {
						getMainPanelControls(ourMainPanel);
					} catch (ApplicationException e1) {
						e1.printStackTrace();
					}
					// ourMainPanel is replaced on each call, so the queued task fills whichever
					// panel the field refers to when it runs.
					bug.logMessage("twaindriver", "Finished thread to build main panel...");
				}
			});
		}
		bug.logMessage(this, "Leaving getJPanel...");

		JPanel exposurePanel = exposureService.getExposurePanel();
		// The returned panel comes from the exposure service, which receives the main panel and
		// the exposure panel as arguments.
		return exposureService.panelWrapperHelper(ourMainPanel, exposurePanel);
	}

	/**
	 * Builds one parameter set titled with the bundle label plus the current handle's label, adds
	 * it to the panel and revalidates so Swing lays out the new child.
	 */
	private void getMainPanelControls(final JPanel panel) throws ApplicationException {

		// While not connected to an X-Ray generator, panel remains empty...
		GuiParameterSet deviceSettingsSet = ((GuiParameterSet) parameterService.GUIParameterFactory("GuiParameterSet",
				myBundle.getString("main.control.set.label") + currentHandle.getLocalizedLabel(),
				myBundle.getString("main.control.set.tooltip"), 0, true));

		// Add a label to inform the user GUI is unavailable...
		if (deviceSettingsSet.size() == 0) {
			GuiParameterLabel no_gui_label = ((GuiParameterLabel) parameterService.GUIParameterFactory("GuiParameterLabel",
					myBundle.getString("control.none.label"), myBundle.getString("control.none.tooltip"), 0, false));
			no_gui_label.setText(myBundle.getString("control.none.label"));
			deviceSettingsSet.add(no_gui_label);
		}

		panel.add(deviceSettingsSet.getJPanel());
		panel.revalidate();
		panel.repaint();
	}

	private synchronized boolean isDataReady() {
		return (dataReady);
	}

	private synchronized void setDataReady(boolean ready) {
		this.dataReady = ready;
	}

	/**
	 * Returns the local flag, which starts false and is returned unchanged whatever handle is
	 * passed.
	 */
	private synchronized boolean getReadyStatus(CameraHandle handle) {
		boolean status = false;
		return (status);
	}

	@Override
	public JPanel getAuxilaryPanel(DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "Entering getAuxilaryPanel...");

		// Check that we are getting the device we should
		CameraHandle camHandle = getCameraHandle(handle);
		if (currentHandle != camHandle) {
			throw new ApplicationException("Error 78: Expected Camera device \"" + currentHandle.getLocalizedLabel()
					+ "\" but got \"" + camHandle.getLocalizedLabel() + "\" instead.\n"
					+ "Besure to use selectDevice to change to a different Camera device.");
		}

		// Create the JPanel
		ourAuxPanel = new JPanel();

		// Set the layout Manager
		BoxLayout boxLayout = new BoxLayout(ourAuxPanel, BoxLayout.Y_AXIS);
		ourAuxPanel.setLayout(boxLayout);

		// Set the size
		ourAuxPanel.setSize(AUX_WINDOW_SIZE);
		ourAuxPanel.setPreferredSize(AUX_WINDOW_SIZE);
		ourAuxPanel.setMinimumSize(AUX_WINDOW_SIZE);

		// device GUI overrides the ability for the application create its own GUI
		if (useDeviceGui == false) {
			bug.logMessage("twaindriver", "Starting thread to build aux panel...");
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						getAuxPanelControls(ourAuxPanel);
					} catch (ApplicationException e1) {
						e1.printStackTrace();
					}
					bug.logMessage("twaindriver", "Finished thread to build aux panel...");
				}
			});
		}
		bug.logMessage(this, "Leaving getAuxilaryPanel...");
		return ourAuxPanel;
	}

	/**
	 * Builds the same parameter set as getMainPanelControls, but on the auxiliary panel.
	 */
	private void getAuxPanelControls(final JPanel panel) throws ApplicationException {

		// While not connected to an X-Ray generator, panel remains empty...
		GuiParameterSet deviceSettingsSet = ((GuiParameterSet) parameterService.GUIParameterFactory("GuiParameterSet",
				myBundle.getString("main.control.set.label") + currentHandle.getLocalizedLabel(),
				myBundle.getString("main.control.set.tooltip"), 0, true));

		// Add a label to inform the user GUI is unavailable...
		if (deviceSettingsSet.size() == 0) {
			GuiParameterLabel no_gui_label = ((GuiParameterLabel) parameterService.GUIParameterFactory("GuiParameterLabel",
					myBundle.getString("control.none.label"), myBundle.getString("control.none.tooltip"), 0, false));
			no_gui_label.setText(myBundle.getString("control.none.label"));
			deviceSettingsSet.add(no_gui_label);
		}

		panel.add(deviceSettingsSet.getJPanel());
		panel.revalidate();
		panel.repaint();
	}

	@Override
	public String getLocalizedLabel() {
		return "CameraDriver Localized Label";
	}

	@Override
	public String getDeviceAboutInfo(DeviceHardwareHandle handle, final JTextArea text) throws ApplicationException {
		bug.logMessage(this, "Entering getDeviceAboutInfo...");

		// Check that we are getting the device we should
		CameraHandle camHandle = getCameraHandle(handle);
		if (currentHandle != camHandle) {
			throw new ApplicationException("Error 69: Expected Camera device \"" + currentHandle.getLocalizedLabel()
					+ "\" but got \"" + camHandle.getLocalizedLabel() + "\" instead.\n"
					+ "Besure to use selectDevice to change to a different camera device.");
		}

		String result = "Collecting information...";

		if (text == null) {

			// block until we have the media's meta data
			for (int i = 0; ((i < 0xFFFFFF) && (isDataReady() == false)); i++) {
				try {
					Thread.sleep(100);
				} catch (Exception e2) {
					Application.getInstance().requestApplicationShutdown();
				}
			}

			// now get the information for this device.
			result = getAboutInfoString();

		} else {

			bug.logMessage("evadriver", "Starting thread to wait for device information...");
			final DriverThread thread = new DriverThread();
			String commandName = "wait";
			// The "wait" command is registered with the arguments 0xFFFFFF and 100, and ends its
			// own loop through finishCommandLoop once isDataReady returns true.
			thread.registerCommand(commandName, 0xFFFFFF, 100, new Runnable() {
				@Override
				public void run() {
					bug.logMessage(this, "Running: wait");
					if (isDataReady()) {
						thread.finishCommandLoop();
					}
				}
			});

			commandName = "getinfo";
			thread.registerCommand(commandName, new Runnable() {
				@Override
				public void run() {
					bug.logMessage(this, "Running: getinfo");
					try {
						// The existing text is replaced and the caret moved to 0, so the area
						// shows the first line.
						text.removeAll();
						text.setText(getAboutInfoString());
						// Set scroll bar to top:
						text.setCaretPosition(0);
					} catch (ApplicationException e) {
						Application.getUtilities().requestApplicationShutdown(e);
					}
					bug.logMessage("evadriver", "Finished thread to wait for device information...");
				}
			});

			// enter the command queue and start the thread (this runs in the background)
			thread.executeCommand("wait");
			thread.executeCommand("getinfo");
			thread.executeThreadStop();
			thread.start();
		}

		bug.logMessage(this, "Leaving getDeviceAboutInfo...");
		return (result);
	}

	/**
	 * Fires a device error if the current handle has no device data, but still returns its label
	 * followed by a newline. A CameraHandle starts with non-null data, so the error fires only
	 * after setDeviceData(null).
	 */
	private String getAboutInfoString() throws ApplicationException {
		StringBuffer sb = new StringBuffer();

		if (currentHandle.deviceData == null) {
			fireDeviceDriverListenerDeviceError(this, currentHandle,
					"There was an error collecting information from the camera device: " + currentHandle.getLocalizedLabel());

		}
		sb.append(currentHandle.getLocalizedLabel());
		sb.append("\n");
		return (sb.toString());
	}

	@Override
	public String getDeviceAboutInfo(DeviceHardwareHandle handle) throws ApplicationException {
		return (getDeviceAboutInfo(handle, null));
	}

	@Override
	public boolean isReady(DeviceHardwareHandle handle) throws ApplicationException {

		// Check that we are getting the device we should
		CameraHandle camHandle = getCameraHandle(handle);
		if (currentHandle != camHandle) {
			throw new ApplicationException("Error 69: Expected Camera device \"" + currentHandle.getLocalizedLabel()
					+ "\" but got \"" + camHandle.getLocalizedLabel() + "\" instead.\n"
					+ "Besure to use selectDevice to change to a different Camera device.");
		}
		// Calls getCameraHandle again on the same handle; the result equals camHandle from the
		// check above.
		return (ready && getReadyStatus(getCameraHandle(handle)));
	}

	@Override
	public DeviceMode getMode(DeviceHardwareHandle handle) throws ApplicationException {
		// Check that we are getting the device we should
		CameraHandle camHandle = getCameraHandle(handle);
		if (currentHandle != camHandle) {
			throw new ApplicationException("Error 69: Expected Camera device \"" + currentHandle.getLocalizedLabel()
					+ "\" but got \"" + camHandle.getLocalizedLabel() + "\" instead.\n"
					+ "Besure to use selectDevice to change to a different Camera device.");
		}
		if (handle instanceof CameraHandle == false) {
			throw new ApplicationException("Error 70: Invalid handle passed into getMode.");
		}
		// The handle's index, assigned in initialize, selects the mode; modes must already have an
		// element at that position.
		int index = camHandle.getIndex();
		return (modes.get(index));
	}

	@Override
	public void setMode(final DeviceHardwareHandle handle, DeviceMode mode) throws ApplicationException {
		// Check that we are getting the device we should
		CameraHandle camHandle = getCameraHandle(handle);
		if (currentHandle != camHandle) {
			throw new ApplicationException("Error 69: Expected Camera device \"" + currentHandle.getLocalizedLabel()
					+ "\" but got \"" + camHandle.getLocalizedLabel() + "\" instead.\n"
					+ "Besure to use selectDevice to change to a different Camera device.");
		}
		int index = camHandle.getIndex();
		modes.set(index, mode);

		// fire DeviceReady when we are done.
		DriverThread readyThread = new DriverThread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.currentThread().sleep(2000);
					fireDeviceDriverListenerDeviceReady(CameraDriver.this, handle);
				} catch (ApplicationException e) {
					// An ApplicationException from a listener shuts down with that cause; any
					// other exception, including an interrupted sleep, shuts down without one.
					Application.getInstance().requestApplicationShutdown(e);
				} catch (Exception e) {
					Application.getInstance().requestApplicationShutdown();
				}
			}
		});
		readyThread.start();

	}

	@Override
	public void captureMedia(final DeviceHardwareHandle handle) throws ApplicationException {

		bug.logMessage(this, "captureMedia called for: " + handle.getLocalizedLabel());
		CameraHandle camHandle = getCameraHandle(handle);
		if (currentHandle != camHandle) {
			throw new ApplicationException("Error 69: Expected Camera device \"" + currentHandle.getLocalizedLabel()
					+ "\" but got \"" + camHandle.getLocalizedLabel() + "\" instead.\n"
					+ "Besure to use selectDevice to change to a different Camera device.");
		}

		// Clearing first makes getMediaItem return null until this session's acquireMedia adds an
		// image.
		media.clear();
		String commandName;
		if (acquireMediaThread != null) {
			bug.logMessage(this, "Stopping the existing acquireMediaThread");
			acquireMediaThread.terminate();
			// Checks isStopped up to 0xFFFFFF times without sleeping, then goes on whether or not
			// the old thread has stopped.
			for (int i = 0; i < 0xFFFFFF; i++) {
				if (acquireMediaThread.isStopped()) {
					bug.logMessage(this, "acquireMediaThread has stopped");
					break;
				}
			}
		}

		// Create command switches for the following events
		bug.logMessage(this, "Defining the acquireMediaThread");
		acquireMediaThread = new DriverThread();

		commandName = "start";
		acquireMediaThread.registerCommand(commandName, new Runnable() {
			@Override
			public void run() {
				// The commands read currentHandle when they run, not when they are registered, so
				// a later selectDevice changes which handle they use.
				startAcquire(currentHandle);
			}
		});

		commandName = "get";
		acquireMediaThread.registerCommand(commandName, new Runnable() {
			@Override
			public void run() {
				acquireMedia(currentHandle);
			}
		});

		// Set which command starts things up
		bug.logMessage(this, "Setting the command chain for acquireMediaThread");
		acquireMediaThread.executeCommand("start");

		acquireMediaThread.executeThreadStop();
		acquireMediaThread.start();
	}

	@Override
	public void captureStop(DeviceHardwareHandle handle) throws ApplicationException {

		bug.logMessage(this, "captureStop called for: " + handle.getLocalizedLabel());

		// Reports the errorMessage field to every listener as a device error; no thread is touched
		// here.
		fireDeviceDriverListenerDeviceError(this, handle, errorMessage);
	}

	@Override
	public void captureAbort(DeviceHardwareHandle handle) throws ApplicationException {

		bug.logMessage(this, "captureAbort called for: " + handle.getLocalizedLabel());

		// Nothing happens, not even an aborted event, when no capture session was ever started.
		if (acquireMediaThread != null) {
			bug.logMessage(this, "Stopping the existing acquireMediaThread");
			acquireMediaThread.terminate();
			for (int i = 0; i < 0xFFFFFF; i++) {
				if (acquireMediaThread.isStopped()) {
					bug.logMessage(this, "acquireMediaThread has stopped");
					break;
				}
			}
			// A thread still running after the spin check produces a device error, and the aborted
			// event follows in both cases.
			if (acquireMediaThread.isStopped() == false) {
				bug.logMessage(this, "acquireMediaThread could not be stopped.");
				fireDeviceDriverListenerDeviceError(this, handle, "An open capture session could not be stopped.");
			}
			fireDeviceDriverListenerDeviceCaptureAborted(this, handle);
		}
	}

	@Override
	public List<MediaItem> getMediaItem(DeviceHardwareHandle handle) throws ApplicationException {
		// Check that we are getting the device we should
		CameraHandle camHandle = getCameraHandle(handle);
		if (currentHandle != camHandle) {
			throw new ApplicationException("Error 69: Expected Camera device \"" + currentHandle.getLocalizedLabel()
					+ "\" but got \"" + camHandle.getLocalizedLabel() + "\" instead.\n"
					+ "Besure to use selectDevice to change to a different Camera device.");
		}
		List<MediaItem> result = null;
		// Returns the media field itself when it holds at least one item, and null when it is
		// empty.
		if (media.size() > 0) {
			result = media;
		}
		return (result);
	}

	@Override
	public void wakeupDevice(DeviceHardwareHandle handle) throws ApplicationException {
	}

	@Override
	public void sleepDevice(DeviceHardwareHandle handle) throws ApplicationException {
	}

	@Override
	public void selectDevice(final DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "Entering selectDevice...");

		currentHandle = getCameraHandle(handle);

		final CameraDriver driver = this;

		// Reset before the thread starts so waiters in getJPanel and getDeviceAboutInfo block
		// until the thread flips it back.
		setDataReady(false);

		bug.logMessage("cameradriver", "Starting thread to acquire device information...");

		DriverThread thread = new DriverThread(new Runnable() {
			@Override
			public void run() {

				try {
					setDataReady(true);
					bug.logMessage("cameradriver", "Finished thread to acquire device information...");
					fireDeviceDriverNewDeviceSelected(driver, handle);
				} catch (ApplicationException ae) {
					Application.getUtilities().requestApplicationShutdown(ae);
				}

			}
		});

		thread.start();
		bug.logMessage(this, "Leaving selectDevice...");
	}

	@Override
	public void deselectDevice(DeviceHardwareHandle handle) throws ApplicationException {
		// Drops only the panel references; currentHandle keeps its value, so the handle checks
		// still accept this handle afterwards.
		ourAuxPanel = null;
		ourMainPanel = null;
		fireDeviceDriverDeviceDeselected(this, handle);
	}

	@Override
	public DeviceData getDeviceConfig(DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "getDeviceConfig called for: " + handle.getLocalizedLabel());
		DeviceData deviceData = new CameraDeviceData();
		return (deviceData);
	}

	@Override
	public void setDeviceConfig(DeviceHardwareHandle handle, DeviceData config) throws ApplicationException {
		bug.logMessage(this, "setDeviceConfig called for: " + handle.getLocalizedLabel());
	}

	@Override
	public DeviceData getPreProcessConfig(DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "getDeviceConfig called for: " + handle.getLocalizedLabel());
		DeviceData deviceData = new CameraDeviceData();
		return (deviceData);
	}

	@Override
	public void setPreProcessConfig(DeviceHardwareHandle handle, DeviceData config) throws ApplicationException {
		bug.logMessage(this, "setPreProcessConfig called for: " + handle.getLocalizedLabel());
	}

	@Override
	public DeviceData getProcessConfig(DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "getDeviceConfig called for: " + handle.getLocalizedLabel());
		DeviceData deviceData = new CameraDeviceData();
		return (deviceData);
	}

	@Override
	public void setProcessConfig(DeviceHardwareHandle handle, DeviceData config) throws ApplicationException {
		bug.logMessage(this, "setProcessConfig called for: " + handle.getLocalizedLabel());
	}

	@Override
	public DeviceData getPostProcessConfig(DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "getDeviceConfig called for: " + handle.getLocalizedLabel());
		DeviceData deviceData = new CameraDeviceData();
		return (deviceData);
	}

	@Override
	public void setPostProcessConfig(DeviceHardwareHandle handle, DeviceData config) throws ApplicationException {
		bug.logMessage(this, "setPostProcessConfig called for: " + handle.getLocalizedLabel());
	}

	@Override
	public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {
		return null;
	}

	@Override
	public void commitPreferenceDialog() throws ApplicationException {

	}

	@Override
	public void closePreferenceDialog() throws ApplicationException {

	}

	/**
	 * fireDeviceDriverListener() - sends event in response to some action taken by this device.
	 */
	private void fireDeviceDriverListenerDeviceError(DeviceDriver driver, DeviceHardwareHandle handle, String message)
			throws ApplicationException {
		bug.logMessage(this, "Firing DeviceError");

		// attempt to optimize performance
		if (deviceDriverListenerList == null)
			return;

		ArrayList array = null;
		synchronized (deviceDriverListenerList) {
			// make copy of list
			array = (ArrayList) deviceDriverListenerList.clone();
		}

		// send events to listeners
		int size = array.size();
		for (int i = 0; i < size; i++) {
			DeviceDriverListener listeners = (DeviceDriverListener) array.get(i);
			listeners.deviceError(driver, handle, message);
		} // end for loop
	}

	/**
	 * fireDeviceDriverListener() - sends event in response to some action taken by this device.
	 */
	private void fireDeviceDriverListenerDeviceCaptureStarted(DeviceDriver driver, DeviceHardwareHandle handle)
			throws ApplicationException {
		bug.logMessage(this, "Firing DeviceCaptureStarted");

		// attempt to optimize performance
		if (deviceDriverListenerList == null)
			return;

		ArrayList array = null;
		synchronized (deviceDriverListenerList) {
			// make copy of list
			array = (ArrayList) deviceDriverListenerList.clone();
		}

		// send events to listeners
		int size = array.size();
		for (int i = 0; i < size; i++) {
			DeviceDriverListener listeners = (DeviceDriverListener) array.get(i);
			listeners.deviceCaptureStarted(driver, handle);
		} // end for loop
	}

	/**
	 * fireDeviceDriverListener() - sends event in response to some action taken by this device.
	 */
	private void fireDeviceDriverListenerDeviceCaptureFrame(DeviceDriver driver, DeviceHardwareHandle handle, int frameNumber)
			throws ApplicationException {
		bug.logMessage(this, "Firing DeviceCaptureFrame");

		// attempt to optimize performance
		if (deviceDriverListenerList == null)
			return;

		ArrayList array = null;
		synchronized (deviceDriverListenerList) {
			// make copy of list
			array = (ArrayList) deviceDriverListenerList.clone();
		}

		// send events to listeners
		int size = array.size();
		for (int i = 0; i < size; i++) {
			DeviceDriverListener listeners = (DeviceDriverListener) array.get(i);
			listeners.deviceCaptureFrame(driver, handle, frameNumber);
		} // end for loop
	}

	/**
	 * fireDeviceDriverListener() - sends event in response to some action taken by this device.
	 */
	private void fireDeviceDriverListenerDeviceCaptureComplete(DeviceDriver driver, DeviceHardwareHandle handle)
			throws ApplicationException {
		bug.logMessage(this, "Firing DeviceCaptureComplete");

		// attempt to optimize performance
		if (deviceDriverListenerList == null)
			return;

		ArrayList array = null;
		synchronized (deviceDriverListenerList) {
			// make copy of list
			array = (ArrayList) deviceDriverListenerList.clone();
		}

		// send events to listeners
		int size = array.size();
		for (int i = 0; i < size; i++) {
			DeviceDriverListener listeners = (DeviceDriverListener) array.get(i);
			listeners.deviceCaptureComplete(driver, handle);
		} // end for loop
	}

	/**
	 * fireDeviceDriverListener() - sends event in response to some action taken by this device.
	 */
	private void fireDeviceDriverListenerDeviceCaptureAborted(DeviceDriver driver, DeviceHardwareHandle handle)
			throws ApplicationException {
		bug.logMessage(this, "Firing DeviceCaptureAborted");

		// attempt to optimize performance
		if (deviceDriverListenerList == null)
			return;

		ArrayList array = null;
		synchronized (deviceDriverListenerList) {
			// make copy of list
			array = (ArrayList) deviceDriverListenerList.clone();
		}

		// send events to listeners
		int size = array.size();
		for (int i = 0; i < size; i++) {
			DeviceDriverListener listeners = (DeviceDriverListener) array.get(i);
			listeners.deviceCaptureAborted(driver, handle);
		} // end for loop
	}

	/**
	 * fireDeviceDriverListener() - sends event in response to some action taken by this device.
	 */
	private void fireDeviceDriverListenerDeviceReady(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "Firing DeviceReady");
		bug.logMessage(this, "deviceDriverListenerList = " + deviceDriverListenerList);
		bug.logMessage(this, "Number of registered listeners = "
				+ (deviceDriverListenerList == null ? 0 : deviceDriverListenerList.size()));
		// attempt to optimize performance
		bug.logMessage(this, "before sync block... (should see inside sync block message next).");
		if (deviceDriverListenerList == null)
			return;

		ArrayList array = null;
		synchronized (deviceDriverListenerList) {
			bug.logMessage(this, "inside sync block...");
			// make copy of list
			array = (ArrayList) deviceDriverListenerList.clone();
		}

		// send events to listeners
		int size = array.size();
		for (int i = 0; i < size; i++) {
			bug.logMessage(this, "Firing for listener: " + i);
			DeviceDriverListener listeners = (DeviceDriverListener) array.get(i);
			listeners.deviceReady(driver, handle);
		} // end for loop
	}

	/**
	 * fireDeviceDriverListener() - sends event in response to some action taken by this device.
	 */
	private void fireDeviceDriverListenerDeviceNotReady(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "Firing DeviceNotReady");

		// attempt to optimize performance
		if (deviceDriverListenerList == null)
			return;

		ArrayList array = null;
		synchronized (deviceDriverListenerList) {
			// make copy of list
			array = (ArrayList) deviceDriverListenerList.clone();
		}

		// send events to listeners
		int size = array.size();
		for (int i = 0; i < size; i++) {
			DeviceDriverListener listeners = (DeviceDriverListener) array.get(i);
			listeners.deviceNotReady(driver, handle);
		} // end for loop
	}

	/**
	 * fireDeviceDriverNewDeviceSelected() - sends event in response to some action taken by this device.
	 */
	private void fireDeviceDriverNewDeviceSelected(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "Firing NewDeviceSelected");

		// attempt to optimize performance
		if (deviceDriverListenerList == null)
			return;

		ArrayList array = null;
		synchronized (deviceDriverListenerList) {
			// make copy of list
			array = (ArrayList) deviceDriverListenerList.clone();
		}
		// send events to listeners
		int size = array.size();
		for (int i = 0; i < size; i++) {
			DeviceDriverListener listeners = (DeviceDriverListener) array.get(i);
			listeners.newDeviceSelected(driver, handle);
		} // end for loop
	}

	/**
	 * fireDeviceDriverListener() - sends event in response to some action taken by this device.
	 */
	private void fireDeviceDriverDeviceDeselected(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "Firing DeviceDeselected");

		// attempt to optimize performance
		if (deviceDriverListenerList == null) {
			return;
		}

		ArrayList array = null;
		synchronized (deviceDriverListenerList) {
			// make copy of list
			array = (ArrayList) deviceDriverListenerList.clone();
		}
		// send events to listeners
		int size = array.size();
		for (int i = 0; i < size; i++) {
			DeviceDriverListener listeners = (DeviceDriverListener) array.get(i);
			listeners.deviceDeselected(driver, handle);
		} // end for loop
	}

	// Called on action thread (a non-swing thread)
	private synchronized void startAcquire(CameraHandle handle) {
		bug.logMessage(this, "Starting startAcquire");
		try {
			currentHandle = getCameraHandle(handle);

			final CameraDriver driver = this;

			// Capture-started is fired before the window is created, so listeners see it even if
			// opening the window fails below.
			fireDeviceDriverListenerDeviceCaptureStarted(this, handle);
			
			dsjFrame = new DsjFrame(handle.getName());
			
			dsjFrame.setVisible(true);
			dsjFrame.captureButton.setText(myBundle.getString("capture.button"));
			dsjFrame.captureButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					acquireMedia(handle);
				}
			});
			dsjFrame.cancelButton.setText(myBundle.getString("cancel.button"));
			dsjFrame.cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dsjFrame.close();
					try {
						fireDeviceDriverListenerDeviceCaptureAborted(driver, handle);
					} catch (ApplicationException ae) {
						bug.logMessage(this, ae.getLocalizedMessage());
					}
				}
			});
			
			dsjFrame.setVisible(true);

		} catch (ApplicationException ae) {
			bug.logMessage(this, "ApplicationException Error in AcquireMedia."+ae.getLocalizedMessage());
			// Failures are reported to listeners as device errors rather than thrown, since this
			// runs inside a DriverThread command.
			reportCaptureError(handle, "The capture window could not be opened: " + ae.getLocalizedMessage());
		} catch (DSJException e) {
			bug.logMessage(this, "DSJException Error in AcquireMedia."+e.getLocalizedMessage());
			reportCaptureError(handle, "The capture window could not be opened: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Wraps the error event so that a listener throwing ApplicationException is only logged.
	 */
	private void reportCaptureError(CameraHandle handle, String message) {
		try {
			fireDeviceDriverListenerDeviceError(this, handle, message);
		} catch (ApplicationException e) {
			bug.logMessage(this, e.getLocalizedMessage());
		}
	}

	/**
	 * Grabs the current frame from dsjFrame and passes it to the image recovery service first. It
	 * then wraps the frame with fresh treatment, annotation and metadata stacks and sets fixed
	 * metadata. The single wrapper goes into media, after which capture-complete fires and the
	 * session thread and window are closed.
	 */
	private synchronized void acquireMedia(CameraHandle handle) {
		bug.logMessage(this, "Starting acquireMedia");
		try {
			media.clear();
			
			// Requires dsjFrame to exist, which startAcquire provides; the synchronized modifier
			// keeps this from overlapping startAcquire on the same driver.
			BufferedImage si = dsjFrame.getImage();

			imageRecoveryService.saveImageNow(si);

			ImageWrapper iw = new ImageWrapper();

			iw.setSourceImage(si);

			// The device, pre-treatment and treatment stacks are each filled from a separate call
			// to getTreatmentStack.
			iw.setDeviceTreatmentStack(treatmentService.getTreatmentStack());

			iw.setPreTreatmentStack(treatmentService.getTreatmentStack());

			iw.setTreatmentStack(treatmentService.getTreatmentStack());

			iw.setAnnotationStack(treatmentService.getAnnotationStack());

			iw.setMetaDataStack(treatmentService.getMetaDataStack());

			// Its return value is discarded here.
			iw.getFinalImage();

			// Called before the fixed values below, which are then written with setMetaDataValue.
			exposureService.setMetaDataKeys(iw);

			iw.setMetaDataValue("hardware.manufacturer", "");
			iw.setMetaDataValue("hardware.manufacturer.model.name", "");
			iw.setMetaDataValue("hardware.device.sn", "");
			iw.setMetaDataValue("image.modality", "");
			iw.setMetaDataValue("image.type", "ORIGINAL, SECONDARY");
			iw.setMetaDataValue("hardware.type", "CIVIL");

			media.add(iw);
			
			
			// Listeners are notified after the item is in media, so a getMediaItem call made from
			// the event handler sees the new image.
			fireDeviceDriverListenerDeviceCaptureComplete(this, handle);
			
			acquireMediaThread.terminate();
			dsjFrame.close();
			
		} catch (ApplicationException e) {
			bug.logMessage(this, e.getLocalizedMessage());
		}
	}

	/**
	 * Inner class tied to this driver instance; created only in initialize, with installed set to
	 * true and the DirectShow device name as label.
	 */
	public class CameraHandle extends DeviceHardwareHandle {

		private boolean installed;

		private String localizedLabel;

		private int index;

		/**
		 * Starts non-null, which getAboutInfoString relies on to avoid its error event.
		 */
		private CameraDeviceData deviceData = new CameraDeviceData();

		public CameraHandle(boolean isInstalled, String label, int i) {
			installed = isInstalled;
			localizedLabel = label;
			index = i;
		}

		public int getIndex() {
			return (index);
		}

		@Override
		public boolean isInstalled() {
			return (installed);
		}

		@Override
		public String getLocalizedLabel() {
			return (localizedLabel);
		}

		@Override
		public String getName() {
			// Returns the same string as getLocalizedLabel; DsjFrame is opened with this name.
			return (localizedLabel);
		}

		public CameraDeviceData getDeviceData() {
			return deviceData;
		}

		public void setDeviceData(CameraDeviceData deviceData) {
			this.deviceData = deviceData;
		}

		@Override
		public boolean usesExternalTrigger() {
			return true;
		}

	} // End CameraHandle class

	/**
	 * Carries no data: fromBytes ignores its input and toBytes returns null.
	 */
	public class CameraDeviceData implements DeviceData {

		@Override
		public void fromBytes(byte[] bytes) throws ApplicationException {

		}

		@Override
		public byte[] toBytes() throws ApplicationException {
			return null;
		}

	} // End CameraDeviceData class

	/*
	 * @see com.melloware.jintellitype.HotkeyListener#onHotKey(int)
	 */
	public void onHotKey(int aIdentifier) {
		if (aIdentifier == ALT_C) {
			if (dsjFrame != null) {
				acquireMedia(currentHandle);
			}
			bug.logMessage(this, "ALT-C was typed");
		} else if (aIdentifier == ALT_L) {
			bug.logMessage(this, "ALT-L was typed");
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent arg0) {

	}

}
