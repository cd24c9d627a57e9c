/*
 * Drives an X-ray acquisition that runs in an external program. captureMedia starts a DriverThread
 * that writes the current patient to an XML file, launches the configured executable with that
 * file and reports the device as ready. The external side answers through the P2P service under
 * DEVICE_REPLY with the path of a result XML file. handleService reads its ImageCount and, unless
 * it is "0", acquireMedia loads every listed Path through a DICOM codec or JAI, wraps each image
 * with treatment stacks and metadata, and collects it for getMediaItem. Settings are loaded in
 * initialize, edited through the preference dialog and written back in destroy.
 */
package com.renreria.lisa.modules.drivers.yoshida;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.DicomCodec;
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
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.parameter.GuiParameterButton;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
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
import com.renreria.lisa.modules.p2pserver.NodeService;
import com.renreria.lisa.modules.p2pserver.P2PService;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.sun.media.jai.codec.FileSeekableStream;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.DTD;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;

import org.dcm4che2.data.DicomObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class YoshidaDriverModule extends Module implements DeviceDriver, PreferenceListener, NodeService {
	/**
	 * Applied as size, preferred size and minimum size of the auxiliary panel, so the panel
	 * reports this size under every sizing query.
	 */
	private static final Dimension AUX_WINDOW_SIZE = new Dimension(400,400);
	/**
	 * Keys under which setProperties and getProperties keep the device name, program path and
	 * treatment flag; the flag is stored as the text "true" or "false".
	 */
	private static final String DEVICE_NAME = "decive.name";
	private static final String DEVICE_COMMAND = "decive.command";
	private static final String DEVICE_TREATMENTS = "device.treatments";
	/**
	 * P2P service name registered in initialize; messages under this name are routed to
	 * handleService.
	 */
	private static final String DEVICE_REPLY = "device.reply";
	/**
	 * Default device name and handle label. processImage compares the handle label against it to
	 * decide whether DICOM metadata is copied, and startAcquire checks whether deviceName contains
	 * it to choose the command-line arguments.
	 */
	private static final String YOSHIDA = "Panoura 18S"; 
	/**
	 * Candidate program paths tried by getProperties in the order COMMAND1, COMMAND2, COMMAND3,
	 * COMMAND4 when no command is stored; the first that exists becomes deviceCommand.
	 */
	private static final String COMMAND1 = "C:/Program Files/YOSHIDA DENTAL/ImageWorks PANOURA Software/XS-Starter/XSRun.exe";
	private static final String COMMAND2 = "C:/Program Files (x86)/YOSHIDA DENTAL/ImageWorks PANOURA Software/XS-Starter/XSRun.exe";
	private static final String COMMAND3 = "C:/Program Files (x86)/YOSHIDA DENTAL/ImageWorks PANOURA Software/Image Creator/Panoura18S.exe";
	private static final String COMMAND4 = "C:/Program Files/YOSHIDA DENTAL/ImageWorks PANOURA Software/Image Creator/Panoura18S.exe";

	/**
	 * Formats the patient's birth date as year-month-day for the patient XML written by
	 * startAcquire.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Services are assigned only in initialize, so every other method depends on initialize having
	 * run first.
	 */
	private DebuggerService bug;
	private DriverService driverService;
	private TreatmentService treatmentService = null;
	private GuiParameterService parameterService = null;
	private PropertiesService propertiesService = null;
	private PreferenceService preferenceService = null;
	private ResourceBundle myBundle = null;
	private XRayExposureService exposureService;
	private IconGeneratorService iconGeneratorService;
	private ImageRecoveryService imageRecoveryService;
	private P2PService p2pService;
	private PatientService patientService;
	
	/**
	 * Current settings, loaded by getProperties, changed by the preference dialog and persisted by
	 * setProperties. deviceCommand can stay null when neither a stored value nor any candidate
	 * path exists.
	 */
	private String deviceName = YOSHIDA;
	private String deviceCommand = "";
	/**
	 * One of the conditions processImage checks before adding treatments read from pan.txt.
	 */
	private boolean applyToAllImages = false;
	
	//listener support
	private transient ArrayList<DeviceDriverListener> deviceDriverListenerList;
	
	//swing panel used by LISA's GUI
	private JPanel ourMainPanel;
	private JPanel ourAuxPanel;

	//thread that will actually acquire media from the Yoshida devices
	DriverThread acquireMediaThread = null;

	//GuiParameters used in the preferance panel for the command to start the device 
	private GuiParameterString stringParameterName;
	/**
	 * Created anew by each openPreferenceDialog and read by commitPreferenceDialog, so commit
	 * relies on open having run earlier.
	 */
	private GuiParameterString stringParameterCommand;
	private GuiParameterBoolean boolParameterAllImages;
	
	//We might find more than one Yoshida device, so store them in a list.
	private List<MediaItem> media = new ArrayList<MediaItem>();
	/**
	 * initialize adds a single handle with index 0, and modes is indexed by that handle index, so
	 * the two lists must stay parallel.
	 */
	private List<DeviceHardwareHandle> handles = new ArrayList<DeviceHardwareHandle>();
	private List<DeviceMode> modes = new ArrayList<DeviceMode>();
	/**
	 * First ImageCount value from the reply XML; null when the element is missing, while "0" means
	 * there are no images to load.
	 */
	private String imageCount = null;
	/**
	 * Result XML named by the last P2P reply; acquireMedia reads its Path elements.
	 */
	private File xmlFile;
	/**
	 * Handle that per-device calls must match by reference; set in initialize and replaced by
	 * selectDevice.
	 */
	private YoshidaHandle currentHandle = null;
	/**
	 * Number of Path entries in the last result XML, checked by processImage.
	 */
	private int numberOfFiles = 0;
	/**
	 * DICOM object of the image being processed. openWithDICOM sets it, openWithJAI clears it, and
	 * processImage copies metadata from it only when it is non-null.
	 */
	private DicomObject dcmobj;
	/**
	 * Patient XML written by startAcquire and deleted by acquireMedia once all images are loaded.
	 */
	private File patientInfo = null;
	
	
	@Override
	public List<String> moduleDependencies() {
		// Each name here is fetched from the module manager under the same name in initialize.
		return Arrays.asList("debugger","drivers","treatment","exposure",
				"imageRecovery","parameters","properties","preferences","i18n",
		"icon","p2p","patient");
	}
	
	@Override
	public void initialize(Properties props) throws ApplicationException {
		// Services are fetched first because getProperties, handle creation and driver
		// registration further down use them.
		ModuleManager mgr = Application.getUtilities().getModuleManager();
		bug = (DebuggerService)mgr.getModule("debugger");
		driverService = (DriverService)mgr.getModule("drivers");
		treatmentService = (TreatmentService) mgr.getModule("treatment");
		parameterService = (GuiParameterService) mgr.getModule("parameters");
		propertiesService = (PropertiesService) mgr.getModule("properties");
		preferenceService = (PreferenceService) mgr.getModule("preferences");
		exposureService = (XRayExposureService) mgr.getModule("exposure");
		iconGeneratorService = (IconGeneratorService) mgr.getModule("icon");
		imageRecoveryService = (ImageRecoveryService) mgr.getModule("imageRecovery");
		p2pService = (P2PService) mgr.getModule("p2p");
		patientService = (PatientService) mgr.getModule("patient");
		
		
		//register our default resource bundle (fall back if text entry does not exist)
		I18NService i18nService = (I18NService) mgr.getModule("i18n");
		i18nService.registerDefaultRB(this, "com.renreria.lisa.modules.drivers.yoshida.YoshidaDriverText");
		myBundle = i18nService.getBundle("com.renreria.lisa.modules.drivers.yoshida.YoshidaDriverText");
 
		//register for P2P messages
		p2pService.registerNodeService(DEVICE_REPLY, this);

	    //get properties from structured storage
		getProperties();
		
		//add our device to the list
		if (deviceName != null) 
		{
			// The one handle is labelled with the configured name and given index 0; when
			// deviceName is null no handle is added.
			handles.add(new YoshidaHandle(true,deviceName,0));
		}
		
		//init the first selected device 
		currentHandle = (YoshidaHandle) handles.get(0);
		// The single DeviceMode sits at index 0, matching the handle's index, so getMode and
		// setMode reach it through the handle.
		modes.add(new DeviceMode(false,0,false,false,0));
		
		//register ourselves with the DeviceDriver service so we can be impounded 
		try {
			// A failed registration requests application shutdown with the exception.
			registerDriver();
		} catch (ApplicationException e) {
			Application.getUtilities().requestApplicationShutdown(e);
		}
		preferenceService.registerPreferenceListener(this);
	}
	
	/**
	 * Synchronized on this module, the same lock held by acquireMedia and startAcquire.
	 */
	private synchronized void registerDriver() throws ApplicationException {
		//register ourselves with the DeviceDriver service so we can be impounded
		driverService.registerDriver(this);
	}
	
	@Override
	public void destroy() throws ApplicationException {
		// Settings are persisted only here, so values committed from the preference dialog reach
		// the properties store when the module is destroyed.
		setProperties();
	}
	
	private void setProperties() throws ApplicationException {
		propertiesService.setProperty(this, DEVICE_NAME, deviceName);
		// A null command is not written. Any previously stored command stays in place; when none
		// was stored, getProperties searches the candidate paths again on the next start.
		if (deviceCommand != null)
			propertiesService.setProperty(this, DEVICE_COMMAND, deviceCommand);
		propertiesService.setProperty(this, DEVICE_TREATMENTS, (applyToAllImages) ? "true" : "false" );
	}
	
	private void getProperties() {
		// Falls back to YOSHIDA when no name is stored.
		deviceName = propertiesService.getProperty(this, DEVICE_NAME, YOSHIDA);
		deviceCommand = propertiesService.getProperty(this, DEVICE_COMMAND);
		// Example: with no stored command and only COMMAND3 present on disk, deviceCommand becomes
		// that file's absolute path. With none present it stays null, and startAcquire later shows
		// the missing-program dialog.
		if (deviceCommand == null) {
			File command1 = new File(COMMAND1);
			File command2 = new File(COMMAND2);
			File command3 = new File(COMMAND3);
			File command4 = new File(COMMAND4);
			if (command1.exists()) {
				deviceCommand = command1.getAbsolutePath();
			}
			else if (command2.exists()) {
				deviceCommand = command2.getAbsolutePath();
			}
			else if (command3.exists()) {
				deviceCommand = command3.getAbsolutePath();
			}
			else if (command4.exists()) {
				deviceCommand = command4.getAbsolutePath();
			}
		}
		// null or "false" gives false and "true" gives true. Any other text leaves
		// applyToAllImages at its current value, which is false from the field initializer on
		// first load.
		String key = propertiesService.getProperty(this, DEVICE_TREATMENTS);
		if (key == null || key.equals("false")) {
			applyToAllImages = false;
		}
		else if (key.equals("true")) {
			applyToAllImages = true;
		}
	}
	
	@Override
	public void registerDeviceDriverListener(DeviceDriverListener l) {
		// The list is created lazily on first registration; every fire method treats a null list
		// as having no listeners.
		if (deviceDriverListenerList == null) {
			deviceDriverListenerList = new ArrayList<DeviceDriverListener>();
		}
		deviceDriverListenerList.add(l);
	}
	
	@Override
	public void removeDeviceDriverListener(DeviceDriverListener l) {
		// Removing before any registration does nothing.
		if (deviceDriverListenerList != null) {
			deviceDriverListenerList.remove(l);
		}
	}
	
	@Override
	public List<DeviceHardwareHandle> getHardwareHandles() {
		// Returns the live field rather than a copy; initialize adds at most one handle.
		return handles;
	}

	@Override
	public JPanel getJPanel(DeviceHardwareHandle h) throws ApplicationException {
		bug.logMessage(this, "Entering getJPanel...");
		// A new panel is built on each call and kept in a field so deselectDevice can drop it.
		ourMainPanel = new JPanel();
		BoxLayout boxLayout = new BoxLayout(ourMainPanel, BoxLayout.Y_AXIS);
		ourMainPanel.setLayout(boxLayout);
		
		//build the panel controls later on the event dispatch thread
		bug.logMessage("YoshidaDriver", "Starting thread to build main panel...");
		// The panel returned below is empty at first. Its parameter set is added later on the
		// event dispatch thread, where revalidate and repaint make it appear. Failures there are
		// only printed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					getMainPanelControls(ourMainPanel);
				} catch (ApplicationException e) {
					e.printStackTrace();
				}
				bug.logMessage("YoshidaDriver", "Finished thread to build main panel...");
			}
		});

		// The exposure service wraps the driver panel together with its own exposure controls; the
		// caller receives this wrapper, not ourMainPanel itself.
		JPanel controls = exposureService.getExposurePanel();
		JPanel h2 = exposureService.panelWrapperHelper(ourMainPanel,controls);
		bug.logMessage(this, "Leaving getJPanel...");
		return h2;
	}

	@Override
	public JPanel getAuxilaryPanel(DeviceHardwareHandle h) throws ApplicationException {
		bug.logMessage(this, "Entering getAuxilaryPanel...");
		// Like the main panel, it is returned empty and filled later on the event dispatch thread;
		// unlike it, no wrapper is added.
		ourAuxPanel = new JPanel();
		BoxLayout boxLayout = new BoxLayout(ourAuxPanel, BoxLayout.Y_AXIS);
		ourAuxPanel.setLayout(boxLayout);
		ourAuxPanel.setSize(AUX_WINDOW_SIZE);
		ourAuxPanel.setPreferredSize(AUX_WINDOW_SIZE);
		ourAuxPanel.setMinimumSize(AUX_WINDOW_SIZE);
		//build the panel controls later on the event dispatch thread
		bug.logMessage("YoshidaDriver", "Starting thread to build aux panel...");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					getAuxPanelControls(ourAuxPanel);
				} catch (ApplicationException e) {
					e.printStackTrace();
				}
				bug.logMessage("YoshidaDriver", "Finished thread to build aux panel...");
			}
		});
		
		bug.logMessage(this, "Leaving getAuxilaryPanel...");
		return ourAuxPanel;
	}
	
	private void getMainPanelControls(JPanel panel) throws ApplicationException {
		GuiParameterSet gps;
		gps = ((GuiParameterSet)parameterService.GUIParameterFactory("GuiParameterSet", myBundle.getString("main.control.set.label")+currentHandle.getLocalizedLabel(), myBundle.getString("main.control.set.tooltip"), 0, true));
		// When the set holds no parameters, a single "none" label is added so the panel still
		// shows something.
		if (gps.size() == 0) {
			//if there are no controls specific to the selected device then just display the default (which is none). 
			GuiParameterLabel noControlsLabel = ((GuiParameterLabel) parameterService.GUIParameterFactory("GuiParameterLabel", myBundle.getString("control.none.label"), myBundle.getString("control.none.tooltip"), 0, false));
			noControlsLabel.setText(myBundle.getString("control.none.label"));
			gps.add(noControlsLabel);
		}
		// This runs after getJPanel has already handed the panel out, so revalidate and repaint
		// are needed for the new child to be laid out and drawn.
		panel.add(gps.getJPanel());
		panel.revalidate();
		panel.repaint();
	}

	private void getAuxPanelControls(JPanel panel) throws ApplicationException {
		GuiParameterSet gps;
		gps = ((GuiParameterSet)parameterService.GUIParameterFactory("GuiParameterSet", myBundle.getString("aux.control.set.label")+currentHandle.getLocalizedLabel(), myBundle.getString("aux.control.set.tooltip"), 0, true));
		if ( gps.size() == 0 ) {
			//if there are no controls specific to the selected device then just display the default (which is none). 
			GuiParameterLabel noControlsLabel = ((GuiParameterLabel) parameterService.GUIParameterFactory("GuiParameterLabel", myBundle.getString("control.none.label"), myBundle.getString("control.none.tooltip"), 0, false));
			noControlsLabel.setText(myBundle.getString("control.none.label"));
			gps.add(noControlsLabel);
		}
		panel.add(gps.getJPanel());
		panel.revalidate();
		panel.repaint();
	}


	@Override
	public String getLocalizedLabel() {
		// Returns fixed text rather than a lookup in myBundle.
		return "Yoshida Driver Localized Label";
	}
    
	@Override
	public String getDeviceAboutInfo(DeviceHardwareHandle h, JTextArea info) throws ApplicationException {
		// No device information is supplied: both overloads return an empty string, and this one
		// leaves the text area untouched.
		return "";
	}
	
	@Override
	public String getDeviceAboutInfo(DeviceHardwareHandle h) throws ApplicationException {
		return "";
	}

	@Override
	public boolean isReady(DeviceHardwareHandle h) throws ApplicationException {
		// Always reports ready; listeners are told of readiness by setMode's delayed thread and by
		// startAcquire.
		return true;
	}
	
	//Return the current mode of the given device
	@Override
	public DeviceMode getMode(DeviceHardwareHandle h) throws ApplicationException {
		int index = 0;
		// getHandle throws Error 68 for foreign handle types. The reference check then rejects any
		// handle other than currentHandle, with Error 69 naming both labels.
		YoshidaHandle yh = getHandle(h);
		if(currentHandle!=yh) {
			throw new ApplicationException("Error 69: Expected Yoshida device \"" + currentHandle.getLocalizedLabel()+  "\"" +
					" but got " + "\"" + yh.getLocalizedLabel() + "\" instead.\n" +
					"Besure to use selectDevice to change to a different Yoshida device.");			
		}
		if (h instanceof YoshidaHandle) {
			yh = (YoshidaHandle) h;
		}
		else {
			throw new ApplicationException("Error 70: Invalid handle passed into getMode.");
		}
		index = yh.getIndex();
		// For the handle created in initialize the index is 0, which returns the single
		// DeviceMode.
		return modes.get(index);
	}

	@Override
	public void setMode(DeviceHardwareHandle h, DeviceMode mode) throws ApplicationException {
		int index = 0;
		YoshidaHandle yh = null;
		yh = getHandle(h);
		if(currentHandle!=yh) {
			throw new ApplicationException("Error 69: Expected Yoshida device \"" + currentHandle.getLocalizedLabel()+  "\"" +
					" but got " + "\"" + yh.getLocalizedLabel() + "\" instead.\n" +
					"Besure to use selectDevice to change to a different Yoshida device.");			
		}
		index = yh.getIndex();
		// The mode is only stored here; nothing is sent to the device.
		modes.set(index, mode);
		//Thread off a time so that we can simulate when the device "becomes ready"
		new DriverThread(new Runnable() { public void run() {
			try {
				Thread.sleep(2000);
				fireDeviceDriverListenerDeviceReady(YoshidaDriverModule.this, h);
			} catch (ApplicationException e) {
				Application.getInstance().requestApplicationShutdown(e);
			} catch (Exception e) {
				Application.getInstance().requestApplicationShutdown();
			}
		}}).start();
	}

	@Override
	public void captureMedia(DeviceHardwareHandle h) throws ApplicationException {
		bug.logMessage(this, "captureMedia called for: " + h.getLocalizedLabel());
		YoshidaHandle yh = getHandle(h);
		if(currentHandle!=yh) {
			throw new ApplicationException("Error 69: Expected Yoshida device \"" + currentHandle.getLocalizedLabel()+  "\"" +
					" but got " + "\"" + yh.getLocalizedLabel() + "\" instead.\n" +
					"Besure to use selectDevice to change to a different Yoshida device.");			
		}
		// Images from the previous capture are discarded before a new run starts.
		media.clear();
		
		//Setup the capture thread for the capture
		//register that sequence of steps that we want to perform 
		//when we call the start of getThread() with 'captureMedia'	
		
		if (acquireMediaThread != null) {
			// A still-running capture thread is asked to terminate and then polled up to a fixed
			// count. The new thread below is created whether or not the old one reported stopped.
			bug.logMessage(this, "Stopping the existing acquireMediaThread");
			acquireMediaThread.terminate();
			//wait for thread to stop (or give up after a fixed number of loops)
			for (int count=0; count<16777215; count++) {
				if (acquireMediaThread.isStopped()) {
					bug.logMessage(this, "acquireMediaThread has stopped");
					break;
				}
			}
		}
		bug.logMessage(this, "Defining the acquireMediaThread");
		// A fresh DriverThread is built for each capture with three named steps. "start" launches
		// the external program, "wait" runs an empty Runnable, and "get" loads the images from the
		// result XML.
		acquireMediaThread = new DriverThread();
		
		acquireMediaThread.registerCommand("start", new Runnable() {
			public void run() {
				try {
					// Uses currentHandle as it is when the step runs, not the handle passed to
					// captureMedia. Failures are only logged, so listeners are not told.
					startAcquire(currentHandle);
				} catch (ApplicationException e) {
					bug.logMessage(this, "Fire Capture Error failed." + e.getLocalizedMessage());
				} catch (IOException e) {
					bug.logMessage(this, "Fire Capture Error failed." + e.getLocalizedMessage());
				}
			}			
		});
		
		// This step's Runnable does nothing itself.
		acquireMediaThread.registerCommand("wait", 16777215, 10, new Runnable() {
			public void run() {
				//nothing is polled in this step
			}			
		});
		
		acquireMediaThread.registerCommand("get", new Runnable() {
			public void run() {
				try {
					// acquireMedia is also called from handleService when the reply arrives. Both
					// calls synchronize on this module, so they never run at the same time.
					acquireMedia(currentHandle);
				} catch (ApplicationException e) {
					bug.logMessage(this, "Fire Capture Error failed." + e.getLocalizedMessage());
				}
			}			
		});
		// The order of the executeCommand calls below is the order in which the steps run.
		bug.logMessage(this, "Setting the command chain for acquireMediaThread");
		//register the commands to execute
		//now specify the commands that we want to execute
		acquireMediaThread.executeCommand("start");
		acquireMediaThread.executeCommand("wait");
		acquireMediaThread.executeCommand("get");
		//set stopping on under all conditions
		acquireMediaThread.executeThreadStop();
		
	    //kick off the thread
		acquireMediaThread.start();
	}

	@Override
	public void captureStop(DeviceHardwareHandle h) throws ApplicationException {
		// Only logs; a running capture thread keeps going. captureAbort is what terminates it.
		bug.logMessage(this, "captureStop called for: " + h.getLocalizedLabel());
	}

	@Override
	public void captureAbort(DeviceHardwareHandle h) throws ApplicationException {
		bug.logMessage(this, "captureAbort called for: " + h.getLocalizedLabel());
		
		// With no capture thread, nothing is fired. Otherwise listeners get deviceError when the
		// thread did not report stopped within the polling bound, and captureAborted in either
		// case.
		if (acquireMediaThread != null) {
			bug.logMessage(this, "Stopping the existing acquireMediaThread");
			acquireMediaThread.terminate();
			//wait for thread to stop (or give up after a fixed number of loops)
			for (int count=0; count<16777215; count++) {
				if (acquireMediaThread.isStopped()) {
					bug.logMessage(this, "acquireMediaThread has stopped");
					break;
				}
			}
			if (!acquireMediaThread.isStopped()) {
				bug.logMessage(this, "acquireMediaThread could not be stopped.");
				fireDeviceDriverListenerDeviceError(this, h, "An open capture session could not be stopped.");
			}
			fireDeviceDriverListenerDeviceCaptureAborted(this, h);
			return;
		}
	}

	@Override
	public List<MediaItem> getMediaItem(DeviceHardwareHandle h)
		throws ApplicationException {
		YoshidaHandle yh = getHandle(h);
		if(currentHandle!=yh) {
			throw new ApplicationException("Error 69: Expected Yoshida device \"" + currentHandle.getLocalizedLabel()+  "\"" +
					" but got " + "\"" + yh.getLocalizedLabel() + "\" instead.\n" +
					"Besure to use selectDevice to change to a different Yoshida device.");			
		}
		// Returns the live list of images collected so far, or null when there are none, so
		// callers must check for null rather than for an empty list.
		if (media.size() > 0)
			return media;
		else
			return null;
	}

	/**
	 * Waking and sleeping need no action here; both methods are empty.
	 */
	@Override
	public void wakeupDevice(DeviceHardwareHandle h) throws ApplicationException {
	}

	@Override
	public void sleepDevice(DeviceHardwareHandle h) throws ApplicationException {
	}

	@Override
	public void selectDevice(DeviceHardwareHandle h) throws ApplicationException {
		bug.logMessage(this, "Entering selectDevice...");
		// Foreign handle types throw in getHandle before currentHandle changes. Afterwards every
		// Error 69 check compares against this new handle.
		currentHandle = getHandle(h);
		final YoshidaDriverModule driver = this; //for use in our non-GUI thread below
		//thread off the device selection notification so the caller is not blocked
		bug.logMessage("YoshidaDriver", "Starting thread to acquire device information...");
		// On failure the application is asked to shut down with the exception.
		new DriverThread(new Runnable() {
			public void run() {
				try {
					//send the information to the GUI (this will kick off updates to the device specific controls
					bug.logMessage("Yoshida driver", "Finished thread to acquire device information...");
					fireDeviceDriverNewDeviceSelected(driver,h);
				}
				catch (ApplicationException e) {
					Application.getUtilities().requestApplicationShutdown(e);
				}
			}
		}).start();

		bug.logMessage(this, "Leaving selectDevice...");
	}

	@Override
	public void deselectDevice(DeviceHardwareHandle h) throws ApplicationException {
		// Dropping the panel references means the next getJPanel or getAuxilaryPanel builds new
		// ones; listeners are told afterwards.
		ourAuxPanel = null;
		ourMainPanel = null;
		fireDeviceDriverDeviceDeselected(this,h);
	}

	@Override
	public DeviceData getDeviceConfig(DeviceHardwareHandle h) throws ApplicationException {
		bug.logMessage(this, "getDeviceConfig called for: " + h.getLocalizedLabel());
		// None of the configuration objects carries data: each getter returns a new empty
		// YoshidaDeviceData, and each setter only logs.
		return new YoshidaDeviceData();
	}

	@Override
	public void setDeviceConfig(DeviceHardwareHandle h, DeviceData config) throws ApplicationException {
		bug.logMessage(this, "setDeviceConfig called for: " + h.getLocalizedLabel());
	}

	@Override
	public DeviceData getPreProcessConfig(DeviceHardwareHandle h) throws ApplicationException {
		bug.logMessage(this, "getPreProcessConfig called for: " + h.getLocalizedLabel());
		return new YoshidaDeviceData();
	}

	@Override
	public void setPreProcessConfig(DeviceHardwareHandle h, DeviceData config) throws ApplicationException {
		bug.logMessage(this, "setPreProcessConfig called for: " + h.getLocalizedLabel());
	}

	@Override
	public DeviceData getProcessConfig(DeviceHardwareHandle h) throws ApplicationException {
		bug.logMessage(this, "getProcessConfig called for: " + h.getLocalizedLabel());
		return new YoshidaDeviceData();
	}

	@Override
	public void setProcessConfig(DeviceHardwareHandle h, DeviceData config) throws ApplicationException {
		bug.logMessage(this, "setProcessConfig called for: " + h.getLocalizedLabel());
	}

	@Override
	public DeviceData getPostProcessConfig(DeviceHardwareHandle h) throws ApplicationException {
		bug.logMessage(this, "getPostProcessConfig called for: " + h.getLocalizedLabel());
		return new YoshidaDeviceData();
	}

	@Override
	public void setPostProcessConfig(DeviceHardwareHandle h, DeviceData config) throws ApplicationException {
		bug.logMessage(this, "setPostProcessConfig called for: " + h.getLocalizedLabel());
	}

	@Override
	public void closePreferenceDialog() throws ApplicationException {
	}

	/**
	 * Changes take effect in memory at once but reach the properties store only in destroy. Reads
	 * the parameters created by openPreferenceDialog, so that method must have run first.
	 */
	@Override
	public void commitPreferenceDialog() throws ApplicationException {
		//take any changes made via the preference dialog and store them
		deviceName = stringParameterName.getValue();
		deviceCommand = stringParameterCommand.getValue();
		applyToAllImages = boolParameterAllImages.getValue();
	}

	@Override
	public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {
		// Builds one preference set holding four controls: the name field, the command field, a
		// browse button and the treatments checkbox.
		List<PreferenceSet> prefSetList = new ArrayList<PreferenceSet>();
		
		//create the preference set for this driver
		PreferenceSet ps = preferenceService.createPreferenceSet();
		ps.setName("YoshidaDriver");
		ps.setIconLabel(YOSHIDA);
		ps.setTitle(myBundle.getString("preference.set.title"));
		ps.setSubSet(false);
		ps.setPath("");
		ps.setWeight(25);
		ps.setToolTipText(myBundle.getString("preference.set.tooltip"));
		ps.setIcon(iconGeneratorService.getIcon("radiology_128.png"));
		prefSetList.add(ps);

		//add our device name
		stringParameterName = ((GuiParameterString) parameterService.GUIParameterFactory("GuiParameterString",myBundle.getString("preference.device.name"),myBundle.getString("preference.device.name.tooltip"),0,false));
		stringParameterName.setInitialValue(deviceName);
		ps.add(stringParameterName);
		
		//add our default device command
		stringParameterCommand = ((GuiParameterString) parameterService.GUIParameterFactory("GuiParameterString",myBundle.getString("preference.device.command"),myBundle.getString("preference.device.command.tooltip"),1,false));
		stringParameterCommand.setInitialValue(deviceCommand);
		ps.add(stringParameterCommand);
	
		//add button for file chooser
		GuiParameterButton cmdButton = ((GuiParameterButton)parameterService.GUIParameterFactory("GuiParameterButton","Label", "Tooltip", 2, false));
		cmdButton.setButtonText(myBundle.getString("preference.browse.button"));
		cmdButton.setButtonHeight(30);
		cmdButton.setButtonWidth(100);
		//add a listener to this button so that we can see when it has been pressed
		cmdButton.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			// getDirectory writes the chosen path straight into deviceCommand, so the new path is
			// live even before commit. The text field is then refreshed from it; after a cancel
			// the same old value is written back.
			public void dataChanged(GuiParameterData data, boolean valueIsAdjusting) throws ApplicationException {
				//open a file chooser
				getDirectory();
				//put the changes in the text field
				stringParameterCommand.setValue(deviceCommand, true, true);
			}
		});
		ps.add(cmdButton);
		
		//add a checkbox to force treatments on all images
		boolParameterAllImages = ((GuiParameterBoolean) parameterService.GUIParameterFactory("GuiParameterBoolean",myBundle.getString("preference.all.images"),myBundle.getString("preference.all.images.tooltip"),3,false));
		boolParameterAllImages.setInitialValue(applyToAllImages);
		boolParameterAllImages.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			public void dataChanged(final GuiParameterData data,
					boolean valueIsAdjusting) throws ApplicationException {
				// The checkbox change runs as an undoable Command through the preference invoker
				// instead of being set directly.
				preferenceService.getInvoker().invoke(new Command() {
					boolean old;
					public void execute() throws ApplicationException 
					{
						old = applyToAllImages;
						applyToAllImages = ((GuiParameterBoolean)data).getValue();
					}

					@Override
					public boolean canUndo() {
						return true;
					}

					@Override
					public void undo() throws ApplicationException {
						// undo swaps old and the current flag, and redo reuses it. Example:
						// old=false and execute sets true; undo leaves old=true and the flag
						// false; redo leaves old=false and the flag true.
						boolean curr = old;
						old = applyToAllImages;
						applyToAllImages = curr;
						((GuiParameterBoolean)data).setValue(applyToAllImages, false, false);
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
						return "";
					}
				});	
			}
		});
	    ps.add(boolParameterAllImages);
			
		return prefSetList;
	}
	
	@Override
	public void handleService(String serviceName, ObjectInputStream in, OutputStream out) throws IOException, ApplicationException 
	{
		// Only DEVICE_REPLY messages are handled; other service names fall through with no effect.
		if (serviceName.equals(DEVICE_REPLY))
		{
			//read the serialized String from the Yoshida device saying that it is finished grabbing an image or is still grabbing.  
			try {
				// The payload is one serialized String naming the result XML. Text that lacks
				// "xml" is ignored and gets no reply.
				String object = (String)in.readObject();
				//the string that is sent back should always have a path + the .xml file.
				//If it does not then ignore it.
				if (object!= null && object.contains("xml")) {
					
					//write a serialized message back in case the other end is waiting
					ObjectOutputStream os = new ObjectOutputStream(out);
					// The same string is echoed back as a serialized object before the file is
					// examined.
					os.writeObject(object);
					os.flush();
					
					xmlFile = new File(object);
					//double check
					if (!xmlFile.exists()) {
						fireDeviceDriverListenerDeviceError(this, currentHandle, "XML file does not exist: "+xmlFile.getAbsolutePath());
						return;
					}
					imageCount = null;
					try {
						// Only the first ImageCount element counts; a missing element leaves
						// imageCount null. An IOException while parsing propagates to the caller.
						String[] counts = getXmlString(xmlFile, "ImageCount");
						if (counts.length > 0)
							imageCount = counts[0];
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
						fireDeviceDriverListenerDeviceError(this, currentHandle, "XML file could not be read: "+xmlFile.getAbsolutePath());
						return;
					} catch (SAXException e) {
						e.printStackTrace();
						fireDeviceDriverListenerDeviceError(this, currentHandle, "XML file could not be read: "+xmlFile.getAbsolutePath());
						return;
					}
					// Example: ImageCount "0" ends the capture with captureComplete and no images.
					// "3", any other text or a missing element runs acquireMedia.
					if (imageCount == null || !imageCount.equals("0")) {
						acquireMedia(currentHandle);
					}
					else {
						fireDeviceDriverListenerDeviceCaptureComplete(this,currentHandle);
					}
				}
			} catch (ClassNotFoundException e) {
				// The only class expected here is String; anything else surfaces as an
				// ApplicationException.
				throw new ApplicationException("Error 215: Class not found!","",e);
			}
		}
	}
	
	//handy helper
	private YoshidaHandle getHandle(DeviceHardwareHandle h) throws ApplicationException {
		// Every per-device method passes through here, so a handle of any other type fails with
		// Error 68.
		if (h instanceof YoshidaHandle) {
			return (YoshidaHandle) h;
		}
		else {
			throw new ApplicationException("Error 68: Yoshida Driver unable to process the given handle");
		}
	}
	
	//Support for listeners of this YoshidaDriver.  
	
	//fireDeviceDriverListenerDeviceError
	private void fireDeviceDriverListenerDeviceError(DeviceDriver d, DeviceHardwareHandle h, String message)
	throws ApplicationException {
		bug.logMessage(this, "Firing DeviceError");
		// Each fire method follows the same pattern: return when no listener was ever registered,
		// clone the list under its lock, then call every listener outside the lock. An exception
		// from one listener propagates, and the remaining listeners are not called.
		if(deviceDriverListenerList==null) {
			return;
		}
		ArrayList<DeviceDriverListener> list =null;
		
		synchronized (deviceDriverListenerList) {
			//We can't guarantee we're operating on the same list when we call
			//the listener, so clone the list.
			list = (ArrayList<DeviceDriverListener>)deviceDriverListenerList.clone();
		}
		
		for(int x=0;x<list.size();x++) {
			list.get(x).deviceError(d, h, message);
		}
	}
	
	//fireDeviceDriverListenerDeviceCaptureStarted
	private void fireDeviceDriverListenerDeviceCaptureStarted(DeviceDriver d, DeviceHardwareHandle h)
	throws ApplicationException {
		// Fired by acquireMedia before it reads the result XML.
		bug.logMessage(this, "Firing DeviceCaptureStarted");
		if(deviceDriverListenerList==null) {
			return;
		}
		ArrayList<DeviceDriverListener> list =null;
		
		synchronized (deviceDriverListenerList) {
			//We can't guarantee we're operating on the same list when we call
			//the listener, so clone the list.
			list = (ArrayList<DeviceDriverListener>)deviceDriverListenerList.clone();
		}

		for(int x=0;x<list.size();x++) {
			list.get(x).deviceCaptureStarted(d, h);
		}
	}
	
	//fireDeviceDriverListenerDeviceCaptureFrame
	private void fireDeviceDriverListenerDeviceCaptureFrame(DeviceDriver d, DeviceHardwareHandle h,
			int secondsRemaining) throws ApplicationException {
		bug.logMessage(this, "Firing DeviceCaptureFrame");
		if(deviceDriverListenerList==null) {
			return;
		}
		ArrayList<DeviceDriverListener> list =null;
		
		synchronized (deviceDriverListenerList) {
			//We can't guarantee we're operating on the same list when we call
			//the listener, so clone the list.
			list = (ArrayList<DeviceDriverListener>)deviceDriverListenerList.clone();
		}

		for(int x=0;x<list.size();x++) {
			list.get(x).deviceCaptureFrame(d,h, secondsRemaining);
		}
	}
	
	//fireDeviceDriverListenerDeviceCaptureComplete
	private void fireDeviceDriverListenerDeviceCaptureComplete(DeviceDriver d, DeviceHardwareHandle h)
	throws ApplicationException {
		// Fired when acquireMedia has finished, or directly from handleService when ImageCount is
		// "0".
		bug.logMessage(this, "Firing DeviceCaptureComplete");
		if(deviceDriverListenerList==null) {
			return;
		}
		ArrayList<DeviceDriverListener> list =null;
		
		synchronized (deviceDriverListenerList) {
			//We can't guarantee we're operating on the same list when we call
			//the listener, so clone the list.
			list = (ArrayList<DeviceDriverListener>)deviceDriverListenerList.clone();
		}
		for(int x=0;x<list.size();x++) {
			list.get(x).deviceCaptureComplete(d, h);
		}
	}
	
	//fireDeviceDriverListenerDeviceCaptureAborted
	private void fireDeviceDriverListenerDeviceCaptureAborted(DeviceDriver d, DeviceHardwareHandle h)
	throws ApplicationException {
		// Fired only by captureAbort, whether or not the thread stopped.
		bug.logMessage(this, "Firing DeviceCaptureAborted");
		if(deviceDriverListenerList==null) {
			return;
		}
		ArrayList<DeviceDriverListener> list;
		
		synchronized (deviceDriverListenerList) {
			//We can't guarantee we're operating on the same list when we call
			//the listener, so clone the list.
			list = (ArrayList<DeviceDriverListener>)deviceDriverListenerList.clone();
		}
		for(int x=0;x<list.size();x++) {
			list.get(x).deviceCaptureAborted(d, h);
		}
	}
	
	//fireDeviceDriverListenerDeviceReady
	private void fireDeviceDriverListenerDeviceReady(DeviceDriver d, DeviceHardwareHandle h)
	throws ApplicationException {
		// Fired by setMode's delayed thread and by startAcquire after the program is launched.
		bug.logMessage(this, "Firing DeviceReady");
		bug.logMessage(this, "deviceDriverListenerList = " + deviceDriverListenerList);
		bug.logMessage(this, "Number of registered listeners = " + (deviceDriverListenerList == null ? 0 : deviceDriverListenerList.size()));
		bug.logMessage(this, "before sync block... (should see inside sync block message next).");
		if(deviceDriverListenerList==null) {
			return;
		}
		ArrayList<DeviceDriverListener> list;
		
		synchronized (deviceDriverListenerList) {
			bug.logMessage(this, "inside sync block...");
			//We can't guarantee we're operating on the same list when we call
			//the listener, so clone the list.
			list = (ArrayList<DeviceDriverListener>)deviceDriverListenerList.clone();
		}

		for(int x=0;x<list.size();x++) {
			bug.logMessage(this, "Firing for listener: " + x);
			list.get(x).deviceReady(d,h);
		}
	}
	
	//fireDeviceDriverListenerDeviceNotReady
	private void fireDeviceDriverListenerDeviceNotReady(DeviceDriver d, DeviceHardwareHandle h)
	throws ApplicationException {
		bug.logMessage(this, "Firing DeviceNotReady");
		if(deviceDriverListenerList==null) {
			return;
		}
		ArrayList<DeviceDriverListener> list;
		
		synchronized (deviceDriverListenerList) {
			//We can't guarantee we're operating on the same list when we call
			//the listener, so clone the list.
			list = (ArrayList<DeviceDriverListener>)deviceDriverListenerList.clone();
		}
		for(int x=0;x<list.size();x++) {
			list.get(x).deviceNotReady(d,h);
		}
	}
	
	//fireDeviceDriverNewDeviceSelected
	private void fireDeviceDriverNewDeviceSelected(DeviceDriver d, DeviceHardwareHandle h)
	throws ApplicationException {
		// Fired from the background thread started in selectDevice.
		bug.logMessage(this, "Firing NewDeviceSelected");
		if(deviceDriverListenerList==null) {
			return;
		}
		ArrayList<DeviceDriverListener> list;
		
		synchronized (deviceDriverListenerList) {
			//We can't guarantee we're operating on the same list when we call
			//the listener, so clone the list.
			list = (ArrayList<DeviceDriverListener>)deviceDriverListenerList.clone();
		}
		for(int x=0;x<list.size();x++) {
			list.get(x).newDeviceSelected(d,h);
		}
	}
	
	//fireDeviceDriverDeviceDeselected
	private void fireDeviceDriverDeviceDeselected(DeviceDriver d, DeviceHardwareHandle h)
	throws ApplicationException {
		// Fired by deselectDevice after the panel references are cleared.
		bug.logMessage(this, "Firing DeviceDeselected");
		if(deviceDriverListenerList==null) {
			return;
		}
		ArrayList<DeviceDriverListener> list;
		
		synchronized (deviceDriverListenerList) {
			//We can't guarantee we're operating on the same list when we call
			//the listener, so clone the list.
			list = (ArrayList<DeviceDriverListener>)deviceDriverListenerList.clone();
		}
		for(int x=0;x<list.size();x++) {
			list.get(x).deviceDeselected(d,h);
		}
	}

	//
	// Yoshida Specific (Support functions) go here
	//
	private synchronized void acquireMedia(YoshidaHandle h) throws ApplicationException {
		// Reads every Path element of xmlFile and loads each readable file. It then deletes the
		// patient file and fires captureComplete; listeners see captureStarted first.
		bug.logMessage(this, "Starting acquireMedia");
		fireDeviceDriverListenerDeviceCaptureStarted(this,currentHandle);
		//go ahead and get the images and pass them along as MediaItems
		String[] imagePath = null;
		try {
			// A parse failure only prints its stack trace and leaves imagePath null, which the
			// check below turns into a deviceError.
			imagePath = getXmlString(xmlFile, "Path");
			numberOfFiles = imagePath.length;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (imagePath == null) {
			fireDeviceDriverListenerDeviceError(this, currentHandle, "XML file could not be read: "+xmlFile.getAbsolutePath());
			return;
		}
		for (int cnt=0; cnt < imagePath.length; cnt++) {
			// Paths are used as written in the XML; relative ones resolve against the working
			// directory.
			File f = new File(imagePath[cnt]);
			if (!f.exists() || !f.canRead()) {
				//silent error. skip this file.
				continue;
			}
			try {
				// The file's suffix picks the reader. .dcm, .dic or any path ending in a digit,
				// such as IMG0001 or scan.001, goes to the DICOM codec. Common raster formats go
				// to JAI. A name with no dot is also tried as DICOM. Any other extension, such as
				// .xml, is skipped without notice.
				if (f.getPath().toLowerCase().endsWith(".dcm") ||
						f.getPath().toLowerCase().endsWith(".dic") ||
						f.getPath().toLowerCase().endsWith("0") ||
						f.getPath().toLowerCase().endsWith("1") ||
						f.getPath().toLowerCase().endsWith("2") ||
						f.getPath().toLowerCase().endsWith("3") ||
						f.getPath().toLowerCase().endsWith("4") ||
						f.getPath().toLowerCase().endsWith("5") ||
						f.getPath().toLowerCase().endsWith("6") ||
						f.getPath().toLowerCase().endsWith("7") ||
						f.getPath().toLowerCase().endsWith("8") ||
						f.getPath().toLowerCase().endsWith("9")) 
				{
					openWithDICOM(f);
				}
				else if (
						f.getPath().toLowerCase().endsWith(".jpg") ||
						f.getPath().toLowerCase().endsWith(".jpeg") ||
						f.getPath().toLowerCase().endsWith(".bmp") ||
						f.getPath().toLowerCase().endsWith(".tif") ||
						f.getPath().toLowerCase().endsWith(".tiff") ||
						f.getPath().toLowerCase().endsWith(".orig") ||
						f.getPath().toLowerCase().endsWith(".png") ||
						f.getPath().toLowerCase().endsWith(".jp2"))
				{
					openWithJAI(f);
				}
				else
				if (f.getName().indexOf(".")<0) {
					//if there is no file extension then we will try anyway.
					openWithDICOM(f);
				}
				
			} catch (ApplicationException e) {
				// A failed file is reported and the loop continues with the next path.
				fireDeviceDriverListenerDeviceError(this, currentHandle, "Reading Image failed."+f.getName());
			}
		}
		try {
			// The patient file is removed once per capture, after the last image has been handled.
			patientInfo.delete();
			fireDeviceDriverListenerDeviceCaptureComplete(this,currentHandle);
		} catch (ApplicationException e) {
			fireDeviceDriverListenerDeviceError(this, currentHandle, "Fire Capture Complete message failed");
		}
	}

	private void openWithDICOM(File f) throws ApplicationException {
		bug.logMessage(this, "Reading DICOM file: " + f.getPath());
		DicomCodec dc = new DicomCodec();
		// dcmobj is set before the image check, so it holds this file's object even when no image
		// could be decoded.
		dcmobj = dc.readFile(f);
		BufferedImage bi = dc.getReadImage();
		if (bi==null) {
			// An undecodable DICOM file shows a dialog and is skipped without any listener event.
			JOptionPane.showMessageDialog(Application.getJFrame(), myBundle.getString("Invalid.DICOM.file")+f.getName());
			return;
		}
		processImage(bi,currentHandle);
	}
	
	private void openWithJAI(File f) throws ApplicationException {
		BufferedImage bi = null;
		
		FileSeekableStream fss = null;
		try {
			// A failure to open the stream becomes an ApplicationException, which acquireMedia
			// reports as a deviceError.
			fss = new FileSeekableStream(f);
		} catch (IOException e1) {
			throw new ApplicationException("Error creating a seekable stream", myBundle.getString("AE.Title.Error.loading.image.file"),e1);
		}
		
		try {
			// Any decoding failure is wrapped in an ApplicationException; the finally block closes
			// the stream on both success and failure.
			RenderedOp ro = JAI.create("stream", fss);
			bi = ro.createInstance().getAsBufferedImage();
		} catch (Exception e) { //catch pretty much everything (really we can't handle it)
			throw new ApplicationException("JAI could not interpret the specified file.", myBundle.getString("AE.Title.Error.loading.image.file"),e);
		} finally {
			try {
				fss.close();
			} catch (IOException e2) {
				bug.logMessage(this, e2.toString());
			}
		}
		// Cleared so processImage takes the non-DICOM metadata branch for this image.
		dcmobj = null;
		
		//now that we have the input image we must decide, for treatments, which internal image type we need to produce.
		int i1nbands = bi.getData().getNumBands();  //this is the number of bands found in the image file.
		//the cm.getNumColorComponents() is the number of bands needed to represent the colorspace that JAI made the image in.
		//if these two numbers differ the image is copied into an internal image chosen by the number of bands.
		ColorModel cm = bi.getColorModel();
		// getNumColorComponents excludes alpha, so a gray image with alpha has 2 raster bands but
		// 1 colour component and is converted below.
		int icmcolorspace = cm.getNumColorComponents();
		bug.logMessage(this, "Raster bands=" + i1nbands + ", ColorSpace components = " + icmcolorspace);
		WritableRaster wr;
		BufferedImage bi2 = null;
		
		// Example: a 2-band byte image (gray plus alpha) becomes TYPE_BYTE_GRAY and only band 0 is
		// copied. A 4-band RGBA image becomes TYPE_3BYTE_BGR and bands 0 to 2 are copied. More
		// than 4 bands throws.
		if (i1nbands!=icmcolorspace) {
			//we need the data type of the input image
			int i = bi.getData().getDataBuffer().getDataType();
			int w = bi.getWidth();
			int h = bi.getHeight();
		
			//we need to create the destination image (bi2).
			if (i1nbands==1 || i1nbands==2) {
				// Byte data stays 8-bit gray; any other data type, for example ushort or int
				// samples, goes to 16-bit gray.
				if (i == DataBuffer.TYPE_BYTE) {
					bi2 = new BufferedImage(w,h,BufferedImage.TYPE_BYTE_GRAY);
				}
				else {
					bi2 = new BufferedImage(w,h,BufferedImage.TYPE_USHORT_GRAY);
				}
			}
			else if (i1nbands==3 || i1nbands==4) {
				bi2 = new BufferedImage(w,h,BufferedImage.TYPE_3BYTE_BGR);
			}
			else {
				throw new ApplicationException("Unrecognized number of bands", myBundle.getString("AE.Title.Error.loading.image.file"));
			}

			//Now copy the source to the destination
			//first get the destination raster
			wr = bi2.getRaster();
			
			//get a reference to the source raster
			Raster r1 = bi.getData();

			for (int y=0; y<h; y++) {
				for (int x=0; x<w; x++) {						
					// The band loop stops at the smaller band count, so extra source bands such as
					// alpha are dropped.
					for (int z=0; z<wr.getNumBands() && z<r1.getNumBands(); z++) {
						wr.setSample(x, y, z, r1.getSample(x, y, z));
					}
				}
			}
		}
		else {
			// When the counts match, the decoded image is used unchanged.
			bi2 = bi;
		}
		processImage(bi2,currentHandle);
	}
	
	private void processImage(BufferedImage bi, YoshidaHandle handle) throws ApplicationException {
		// The raw decoded image is handed to the recovery service before it is wrapped and before
		// any treatment runs.
		bug.logMessage(this, "Yoshida Image Processing entered.");
		
		//create a convertedImage object
		imageRecoveryService.saveImageNow(bi);
		ImageWrapper convertedImage = new ImageWrapper();
		OperatorStack pre;

		//initialize the source image and the stacks
		convertedImage.setSourceImage(bi);
		convertedImage.setDeviceTreatmentStack(treatmentService.getTreatmentStack());
		convertedImage.setPreTreatmentStack(treatmentService.getTreatmentStack());
		convertedImage.setTreatmentStack(treatmentService.getTreatmentStack());
		convertedImage.setAnnotationStack(treatmentService.getAnnotationStack());
		convertedImage.setMetaDataStack(treatmentService.getMetaDataStack());
		//Add treatments for the Yoshida device
		File in = new File("pan.txt");
		pre = convertedImage.getPreTreatmentStack();
		// processImage is reached only from acquireMedia's loop, where numberOfFiles is at least
		// 1, so here the presence of pan.txt decides whether treatments are added.
		if (in.exists() && (applyToAllImages || numberOfFiles >= 1)) { //Turn on the default treatments if applyToAllImages is true or at least one file was listed.
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(in));
				String line = "";
				String[] parts = null;
				while ((line = br.readLine()) != null) {
					//first parse the text file to get the treatment name and the parameters.
					bug.logMessage(this, "Adding Yoshida treatments.");
					// Example: "contrast,1.5" splits into contrast and 1.5, line becomes
					// "contrast" and initData receives 1.5. "invert" has no comma and is used
					// whole. A name part containing "//", as in "//gamma,2.0", is skipped.
					parts = line.split(",");
					if (line.contains(",")) {
						line = parts[0];
					}
					if (!line.contains("//")) {
						try {
							// Names match ignoring case, and a name matching no branch is ignored
							// silently. A missing parameter, as in a bare "gamma", raises
							// ArrayIndexOutOfBoundsException, which is logged and skips only that
							// line.
							if (line.equalsIgnoreCase("window.level.gamma")) {
								pre.addOperator(treatmentService.getTreatment(line));
							}
							else if (line.equalsIgnoreCase("contrast")) {
								ContrastTreatment op = (ContrastTreatment)treatmentService.getTreatment(line);
								op.initData(Double.parseDouble(parts[1]));
								pre.addOperator(op);
							}
							else if (line.equalsIgnoreCase("gamma")) {
								GammaTreatment op = (GammaTreatment)treatmentService.getTreatment(line);
								op.initData(Double.parseDouble(parts[1]));
								pre.addOperator(op);
							}
							else if (line.equalsIgnoreCase("linear.stretch")) {
								pre.addOperator(treatmentService.getTreatment(line));
							}
							else if (line.equalsIgnoreCase("equalization")) {
								pre.addOperator(treatmentService.getTreatment(line));
							}
							else if (line.equalsIgnoreCase("despeckle")) {
								DespeckleTreatment op = (DespeckleTreatment)treatmentService.getTreatment(line);
								op.initData(parts[1], Integer.parseInt(parts[2]));
								pre.addOperator(op);
							}
							else if (line.equalsIgnoreCase("soften")) {
								SoftenTreatment op = (SoftenTreatment)treatmentService.getTreatment(line);
								// Parameters follow their order on the line: soften takes parts 1
								// to 3 as text, a double and an integer.
								op.initData(parts[1], Double.parseDouble(parts[2]), Integer.parseInt(parts[3]));
								pre.addOperator(op);
							}
							else if (line.equalsIgnoreCase("sharpen")) {
								SharpenTreatment op = (SharpenTreatment)treatmentService.getTreatment(line);
								op.initData(Double.parseDouble(parts[1]));
								pre.addOperator(op);
							}
							else if (line.equalsIgnoreCase("auto.crop")) {
								pre.addOperator(treatmentService.getTreatment(line));
							}
							else if (line.equalsIgnoreCase("edge.enhancement")) {
								EdgeEnhancementTreatment op = (EdgeEnhancementTreatment)treatmentService.getTreatment(line);
								op.initData(parts[1], parts[2]);
								pre.addOperator(op);
							}
							else if (line.equalsIgnoreCase("brightness.contrast.gamma")) {
								pre.addOperator(treatmentService.getTreatment(line));
							}
							else if (line.equalsIgnoreCase("local.linear.stretch")) {
								pre.addOperator(treatmentService.getTreatment(line));
							}
							else if (line.equalsIgnoreCase("unsharpen")) {
								UnSharpenTreatment op = (UnSharpenTreatment)treatmentService.getTreatment(line);
								op.initData(Double.parseDouble(parts[1]), Integer.parseInt(parts[2]));
								pre.addOperator(op);
							}
							else if (line.equalsIgnoreCase("invert")) {
								pre.addOperator(treatmentService.getTreatment(line));
							}
							else if (line.equalsIgnoreCase("flip")) {
								FlipTreatment op = (FlipTreatment)treatmentService.getTreatment(line);
								op.initData(parts[1]);
								pre.addOperator(op);
							}
						} catch (ApplicationException ex) {
							// An ApplicationException from getTreatment or initData is logged as
							// an invalid name, and only that line is skipped.
							bug.logMessage(this, "Invalid Treatment name:" + line);
						} catch (ArrayIndexOutOfBoundsException ex) {
							bug.logMessage(this, "Missing Treatment parameters:" + line);
						}
					}
				}
			} catch (FileNotFoundException e1) {
				// A missing or unreadable pan.txt is logged. The image is still processed, keeping
				// any treatments added before the error.
				bug.logMessage(this, e1.toString());
			} catch (IOException e1) {
				bug.logMessage(this, e1.toString());
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e1) {
						bug.logMessage(this, e1.toString());
					}
				}
			}
		}

		//This executes the pre-treatment stack assigned
		convertedImage.getFinalImage();

		// DICOM metadata is copied only when the handle label equals YOSHIDA and the image came
		// from openWithDICOM. Otherwise the exposure service sets its keys and the device fields
		// are blanked.
		if (handle.getLocalizedLabel().equals(YOSHIDA) && dcmobj != null) {
			DicomCodec.copyMetaData(dcmobj, convertedImage);
			bug.logMessage(this, "Code Value: " + convertedImage.getMetaDataValue("code.value"));
			convertedImage.setMetaDataValue("hardware.manufacturer.model.name", "XP73");
		}
		else {
			exposureService.setMetaDataKeys(convertedImage);
			convertedImage.setMetaDataValue("image.type", "ORIGINAL, SECONDARY");
			convertedImage.setMetaDataValue("image.modality", "");
			convertedImage.setMetaDataValue("hardware.manufacturer","");
			convertedImage.setMetaDataValue("hardware.manufacturer.model.name", "");
			convertedImage.setMetaDataValue("hardware.device.sn", "");
		}
		
		//add the decorated image to the MediaItem list
		media.add(convertedImage);
		bug.logMessage(this, "Yoshida Image Processing Done.");
	}

	
	/**
	 * Synchronized with acquireMedia. Checks the program file, writes the patient XML, launches
	 * the program and fires deviceReady; when the program is missing it shows a dialog and fires
	 * deviceError instead.
	 */
	private synchronized void startAcquire(YoshidaHandle h) throws ApplicationException, IOException {
		bug.logMessage(this, "Starting startAcquire");
		bug.logMessage(this, "DeviceCommand: " + deviceCommand);
		File devCommand = deviceCommand == null ? null : new File(deviceCommand);
		if (devCommand == null || !devCommand.exists()) {
    		JOptionPane.showMessageDialog(null, myBundle.getString("file.missing.message"), myBundle.getString("file.missing.title"), JOptionPane.ERROR_MESSAGE);
    		fireDeviceDriverListenerDeviceError(this, currentHandle, "Missing program file");
			return;
    	}
		PatientEntity currentPatient;
		FileOutputStream fos = null;
		try {
			//Create a patient xml file to pass the patient info.
			currentPatient = patientService.getCurrentPatient();
			String patientId = currentPatient.getPatientId();
			// Named after the patient id and created in the working directory, so an id P1 gives
			// P1.xml; FileOutputStream overwrites any earlier file of that name.
			String path = patientId + ".xml";
			patientInfo = new File(path);
			XMLOutputFactory factory = XMLOutputFactory.newInstance();
		    fos = new FileOutputStream(patientInfo);
		    XMLEventWriter writer = factory.createXMLEventWriter(fos, "UTF-8");
		    
		    XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		    
		    // These DTD events carry raw tab and newline text and are used only to indent the
		    // output.
		    DTD newline = eventFactory.createDTD("\n");
		    DTD tab = eventFactory.createDTD("\t");
		    
		    
		    writer.add(eventFactory.createStartDocument());
		    
		    //Add declarations
		    Namespace xsd = eventFactory.createNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
		    Namespace xsi = eventFactory.createNamespace("xsi", "http://www.w3.org/2001/SMLSchema-instance");
		    ArrayList<Namespace> namespaces = new ArrayList<Namespace>();
		    namespaces.add(xsi);
		    namespaces.add(xsd);
		    // Written structure: a Patient root declaring the xsi and xsd prefixes, then
		    // PatientID, then a PatientInfo element holding Name, BirthDate when known, and Sex.
		    writer.add(eventFactory.createStartElement("", xsi.getNamespaceURI(), "Patient", null, namespaces.iterator()));
		    writer.add(newline);
		   
		   
		    createNode(writer, "PatientID", currentPatient.getPatientId());
		    
		    StartElement patient = eventFactory.createStartElement("", "", "PatientInfo");
		    
		    writer.add(tab);
		    writer.add(patient);
		    writer.add(newline);
		    
		    // Joins first, middle and last name with single spaces.
		    String patientName = currentPatient.getPatientFirstName() +
		    	" " + currentPatient.getPatientMiddleName() +
		    	" " + currentPatient.getPatientLastName();
		    writer.add(tab);
		    createNode(writer, "Name", patientName);
		    
		    // DOB is a millisecond timestamp; when it is null, the BirthDate element is left out.
		    Long dob = currentPatient.getPatientDOB();
		    if (dob != null) {
		    	Date patientDateOfBirth = new Date(dob);
			    String patientDOB = df.format(patientDateOfBirth);
			    
			    writer.add(tab);
			    createNode(writer, "BirthDate", patientDOB);
		    }
		    
		    String gender = currentPatient.getPatientGender();
		    
		    writer.add(tab);
		    createNode(writer, "Sex", gender);
		    
		    writer.add(tab);
		    writer.add(eventFactory.createEndElement("", "", "PatientInfo"));
		    writer.add(newline);
		    
		    writer.add(eventFactory.createEndElement("", "", "Patient"));
		    writer.add(newline);
		    
		    writer.add(eventFactory.createEndDocument());
		    
		    writer.flush();
		    writer.close();
		    // fos is closed here and again in finally, so the stream is closed on both the success
		    // and the error path.
		    fos.close();
		} catch (IOException e) {
			bug.logMessage(this, "IO Exception writing to the patient xml file.");
			// On a write error the method returns without launching the program or firing
			// deviceReady, so listeners hear nothing.
			return;
		} catch (XMLStreamException e) {
			bug.logMessage(this, "XML Error: " + e.getLocalizedMessage());
			return;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e2) {
					bug.logMessage(this, "IO Exception closing the patient xml file.");
				}
			}
		}
		// Example: when deviceName contains YOSHIDA, the command is the quoted program path, then
		// /app:EVAsoft /patientFile: followed by the quoted patient file path. Otherwise the two
		// quoted paths are separated by one space.
		if (patientInfo != null) {
			String argument = " ";
			if (deviceName.contains(YOSHIDA))
				argument = " /app:EVAsoft /patientFile:";
			String command = "\"" + devCommand.getAbsolutePath() + "\"" + argument +
				"\"" + patientInfo.getAbsolutePath() + "\"";
			bug.logMessage(this, command);
			// exec returns without waiting for the program; results are handled when a
			// DEVICE_REPLY message reaches handleService.
			Runtime.getRuntime().exec(command);
		}
		//now it's time to wait
		fireDeviceDriverListenerDeviceReady(this,currentHandle);
	}
	
	private void createNode(XMLEventWriter writer, String name, String value)
	throws XMLStreamException {
		// Emits a tab, start tag, text, end tag and newline, so each node sits on its own indented
		// line. Callers add an extra tab first for nodes nested inside PatientInfo.
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		
		DTD newline = eventFactory.createDTD("\n");
		DTD tab = eventFactory.createDTD("\t");
		
		//StartNode
		StartElement startElement = eventFactory.createStartElement("", "", name);
	    writer.add(tab);
	    writer.add(startElement);
	    
	    //Add text value
	    Characters eventChars = eventFactory.createCharacters(value);
	    writer.add(eventChars);
	    
	    //Write close Tag
	    writer.add(eventFactory.createEndElement("", "", name));
	    writer.add(newline);
	}
	
	private void getDirectory() {
		// Lets the user pick one file of any type, which becomes deviceCommand; cancelling leaves
		// deviceCommand as it was.
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(false);
		chooser.setAcceptAllFileFilterUsed(true);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		File f = deviceCommand == null ? null : new File(deviceCommand);
		if (f != null && f.exists()) {
			// Given a file rather than a directory, JFileChooser opens in that file's parent
			// directory.
			chooser.setCurrentDirectory(f);
		}
		if (chooser.showSaveDialog(Application.getJFrame()) != JFileChooser.APPROVE_OPTION)
			return;
		File dir = chooser.getSelectedFile();
		deviceCommand = dir.getPath();
	}
	
	/**
	 * Returns the first child node's value for each element with the given tag, in document order.
	 * For example, two Path elements give a two-entry array, and an absent tag gives an empty
	 * array.
	 */
	private String[] getXmlString(File in, String tagName) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		//do not resolve external entities or DTDs from the received file
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(in);
		// normalize merges adjacent text nodes, so item(0) below holds an element's whole text.
		doc.getDocumentElement().normalize();
		NodeList children = doc.getElementsByTagName(tagName);
		String[] results = new String[children.getLength()];
 
		for (int temp = 0; temp < children.getLength(); temp++) {

			Node nNode = children.item(temp);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				String value = eElement.getChildNodes().item(0).getNodeValue();
				results[temp] = value;
			}
		}  	
		return results;
	}
	
	/**
	 * Carries no configuration: fromBytes ignores its input and toBytes returns null.
	 */
	public class YoshidaDeviceData implements DeviceData {
		@Override
		public void fromBytes(byte[] bytes) throws ApplicationException {
		}

		@Override
		public byte[] toBytes() throws ApplicationException {
			return null;
		}
		YoshidaDeviceData() {}
	}
	
	/**
	 * Handle for the single device. index selects its entry in modes, and the label also serves as
	 * the name.
	 */
	public class YoshidaHandle extends DeviceHardwareHandle {
		private boolean installed;
		private String localizedLabel;
		private int index;
		protected YoshidaDeviceData deviceData;
		protected int systemHandle;
		protected boolean initOk=false;

		public YoshidaHandle(boolean installed, String localizedLabel, int index) {
			this.installed=installed;
			this.localizedLabel=localizedLabel;
			this.index=index;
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
			return localizedLabel;
		}

		public YoshidaDeviceData getDeviceData() {
			return deviceData;
		}

		public int getSystemHandle() {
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
			return true;
		}
	}
}
