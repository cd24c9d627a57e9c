/*
 * Drives one EVA X-ray sensor through native calls and presents it to the application as a
 * DeviceDriver module with one hardware handle, one device mode and a preference page. initialize
 * probes the device, registers the driver and the preference listener. selectDevice then opens the
 * device on a worker thread, reads hardware and version data into the handle and sets dataReady,
 * which the panel and about-info methods wait for. captureMedia queues start, wait and get
 * commands on a DriverThread: startAcquire arms the sensor, waitForMedia polls the capture status,
 * and acquireMedia reads the pixels, builds an ImageWrapper with treatment stacks and metadata,
 * adds it to media and fires captureComplete. The device is opened for these steps and closed
 * after them, and listeners learn of progress and errors through fire methods that dispatch on a
 * copy of the listener list.
 */
package com.renreria.lisa.modules.drivers.eva;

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
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterRadio;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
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
import com.renreria.lisa.modules.image.treatments.basic.GammaTreatment;
import com.renreria.lisa.modules.image.treatments.basic.PhysicalCalibrationTreatment;
import com.renreria.lisa.modules.image.treatments.basic.SharpenTreatment;
import com.renreria.lisa.modules.image.treatments.basic.SoftenTreatment;
import com.renreria.lisa.modules.image.treatments.basic.UnSharpenTreatment;
import com.renreria.lisa.modules.image.treatments.basic.WhiteSquare;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.jinvoke.JInvoke;
import com.jinvoke.NativeImport;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Driver state lives in instance fields shared by the caller's thread, several DriverThread
 * workers and the Swing event thread. Opening and closing the native handle and the three capture
 * steps are synchronized on the driver instance, so they never overlap with each other or with the
 * synchronized dataReady accessors.
 */
public class EvaDriver extends Module implements DeviceDriver, PreferenceListener {
	
	private int FPN_POLY_FLAG = 1; //0,1, or 2 are valid, all others should map to 1
	/**
	 * Poly flag value from before the most recent radio change. commitPreferenceDialog compares it
	 * with FPN_POLY_FLAG to decide whether the poly setting moved, and getProperties resets it to
	 * the loaded flag.
	 */
	private int oldPolyFlag;
	
	/**
	 * Used as the fixed, preferred and minimum size of the auxiliary panel in getAuxilaryPanel.
	 */
	final static Dimension AUX_WINDOW_SIZE = new Dimension(400, 400);
	// set to false by the constructor when the native library cannot be loaded
	private static boolean nativeLibraryPresent = true;

	/**
	 * Applied to the raw pixel buffer in acquireMedia when useFilter is true.
	 */
	private EvaFilter filter = new EvaFilter();
	/**
	 * Stored under FILTER_SETTING with a default of true. The preference checkbox changes this
	 * field at once through an undoable command, before any commit.
	 */
	private boolean useFilter = true;
	/**
	 * When true, acquireMedia writes a TIFF of the image through saveTifFile. Stored under
	 * TIFF_SETTING with a default of false.
	 */
	private boolean wantRawImage = false;
	/**
	 * Property keys under which commitPreferenceDialog stores the filter, TIFF and poly choices
	 * and getProperties reads them back.
	 */
	private static final String FILTER_SETTING = "customFilter";
	private static final String TIFF_SETTING = "TiffSetting";
	private static final String POLY_SETTING = "polyFilter";
	
	/**
	 * Compared, ignoring case, with the text typed into the prompt in commitPreferenceDialog. The
	 * three preference settings are stored only on a match.
	 */
	private static final String EVA_PASSWORD = "eva2011";

	/**
	 * Services looked up by name from the module manager in initialize. None of them can be used
	 * before that call has run.
	 */
	private DebuggerService bug;
	private DriverService driverService;
	private TreatmentService treatmentService = null;
	private GuiParameterService parameterService = null;
	private PropertiesService propertiesService = null;
	private PreferenceService preferenceService = null;
	/**
	 * Resource bundle that supplies the labels, tooltips and several error messages of this
	 * driver.
	 */
	private ResourceBundle myBundle = null;
	private XRayExposureService exposureService;
	private GuiService guiService;
	
	
	private IconGeneratorService iconGeneratorService;
	private ImageRecoveryService imageRecoveryService;
	
	/**
	 * Preference widgets created anew on each openPreferenceDialog call. commitPreferenceDialog
	 * reads them back, so the dialog must have been opened first.
	 */
	GuiParameterBoolean boolParameterUseFilter;
	GuiParameterBoolean boolParameterMakeTiff;
	private GuiParameterRadio polyFilterRadio;
	
	/**
	 * Index of the single handle and the single mode. getMode and setMode use the handle's index
	 * to reach the modes list.
	 */
	public static final int EVA = 0;
	/**
	 * Set by the hardware probe in initialize and reset to false each time initEvaDevice opens the
	 * device. It is shown in the about text and saved by setProperties.
	 */
	private boolean demoMode;
	/**
	 * When true, the panel methods build no driver controls. Read from properties with a default
	 * of false.
	 */
	private boolean useDeviceGui;
	/**
	 * Captured images. Each captureMedia clears the list and acquireMedia fills it, so
	 * getMediaItem returns null between the two.
	 */
	private List<MediaItem> media = new ArrayList<MediaItem>();
	/**
	 * initialize adds one EvaHandle here. getHardwareHandles returns this same list.
	 */
	private List<DeviceHardwareHandle> handles = new ArrayList<DeviceHardwareHandle>();
	/**
	 * initialize adds one DeviceMode at index EVA, and setMode replaces it.
	 */
	private List<DeviceMode> modes = new ArrayList<DeviceMode>();
	/**
	 * The only handle the public methods accept. They compare by identity and throw Error 69 for
	 * any other handle. Set in initialize and replaced by selectDevice.
	 */
	private EvaHandle currentHandle = null;

	/**
	 * False from the start of selectDevice until its worker has read the device data. Read and
	 * written only through the synchronized accessors below.
	 */
	private boolean dataReady = false;

	/**
	 * Panels built by getJPanel and getAuxilaryPanel and filled later on the event thread.
	 * deselectDevice drops both references.
	 */
	private JPanel ourMainPanel;
	private JPanel ourAuxPanel;

	/**
	 * Various needed variables for acquire operations
	 * 
	 */
	DriverThread acquireMediaThread = null;
	/**
	 * Pass counter for the capture wait command. Each time it reaches 100 it is reset and the GUI
	 * wait indicator is set from heartbeat, which then flips. As fields, both values carry over
	 * from one capture to the next.
	 */
	int count = 0;
	boolean heartbeat = true;
	/**
	 * Combined with getReadyStatus in isReady.
	 */
	private boolean ready = true;
	
	
	/**
	 * Created on the first registerDeviceDriverListener call. While it is null, every fire method
	 * returns without notifying anyone.
	 */
	private transient ArrayList<DeviceDriverListener> deviceDriverListenerList;
	
	/**
	 * Native entry points bound through JInvoke annotations. evaInitSystem returns the device
	 * handle that the other calls take. Callers treat a result of 0 from evaGetHWInfo,
	 * evaInitSensor, evaAcquireImage, evaGetDriverVersion and saberGetImgData as failure.
	 */
	@NativeImport(library ="Eva.dll", function="EvaInitSystem")
	private static native int evaInitSystem( int param);
	
	@NativeImport(library ="Eva.dll", function="EvaInitSensor")
	private static native int evaInitSensor(int hDevice);

	@NativeImport(library="Eva.dll", function="EvaShutDown")
	private static native int evaShutDown(int hDevice);

	/**
	 * Fills the passed SaberInfo with Type, SerialNo, Width and Height, which acquireMedia and
	 * getAboutInfoString read.
	 */
	@NativeImport(library="Eva.dll", function="EvaGetHWInfo")
	private static native int evaGetHWInfo(int hDevice, SaberInfo hwInfo);

	/**
	 * Fills the passed VERSION with Major, Minor and Revision for the about text.
	 */
	@NativeImport(library="Eva.dll", function="EvaGetDriverVersion")
	private static native int evaGetDriverVersion(VERSION version);

	@NativeImport(library="Eva.dll", function="EvaAcquireImage")
	private static native int evaAcquireImage(int hDevice);

	/**
	 * Writes the capture status into pStatus[0]. waitForMedia treats a nonzero status as an image
	 * being ready.
	 */
	@NativeImport(library="Eva.dll", function="EvaGetCapStatus")
	private static native int evaGetCapStatus(int hDevice, int[] pStatus);

	@NativeImport(library="Eva.dll", function="EvaGetImgData")
	private static native int evaGetImgData(int hDevice, byte[] pImgData, int dataSize);

	/**
	 * Declared for the native library but not called by this class.
	 */
	@NativeImport(library="Eva.dll", function="EvaCancelAcquireImage")
	private static native int evaCancelAcquireImage(int hDevice);

	@NativeImport(library="Eva.dll", function="EvaFinishExp")
	private static native int evaFinishExp(int hDevice);

	/**
	 * acquireMedia reads the image with this call into a buffer of Width*Height*4 bytes, passing
	 * FPN_POLY_FLAG from the preferences as the last argument.
	 */
	@NativeImport(library="Eva.dll", function="SaberGetImgData")
	private static native int saberGetImgData(int hDevice,int iPreset,byte[] pDataBuffer, int FPN_POLY_FLAG);
	
	/**
	 * Calls JInvoke.initialize(). An UnsatisfiedLinkError clears the static nativeLibraryPresent
	 * flag, and the native code paths check that flag before calling into the library.
	 */
	public EvaDriver() {
		try {
			JInvoke.initialize();
			nativeLibraryPresent = true;
		} catch (UnsatisfiedLinkError ex) {
			nativeLibraryPresent = false;
		}
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.core.modulemanager.Module#moduleDependencies()
	 */
	@Override
	public List<String> moduleDependencies() {
		// Names of the modules that initialize looks up through the module manager, including the
		// i18n module used for the resource bundle.
		return Arrays.asList(new String[] { "debugger", "drivers", "treatment", "exposure", "imageRecovery", "parameters", "properties", "preferences", "i18n", "gui", "icon"});
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.core.modulemanager.Module#initialize(java.util.Properties)
	 */
	@Override
	public void initialize(Properties properties) throws ApplicationException {
				
		// Services are resolved first because getProperties, the device probe and the registration
		// below all depend on them.
		ModuleManager mm = Application.getUtilities().getModuleManager();
		bug = (DebuggerService) mm.getModule("debugger");
		driverService = (DriverService) mm.getModule("drivers");
		treatmentService = (TreatmentService) mm.getModule("treatment");
		parameterService = (GuiParameterService) mm.getModule("parameters");
		propertiesService = (PropertiesService) mm.getModule("properties");
		preferenceService = (PreferenceService) mm.getModule("preferences");
		exposureService = (XRayExposureService) mm.getModule("exposure");
		guiService = (GuiService) mm.getModule("gui");
		iconGeneratorService = (IconGeneratorService) mm.getModule("icon");
		imageRecoveryService = (ImageRecoveryService) mm.getModule("imageRecovery");
		
		I18NService i = (I18NService) mm.getModule("i18n");
		// The default bundle is registered before it is fetched, so myBundle can be loaded from
		// this driver's own text resources.
		i.registerDefaultRB(this, "com.renreria.lisa.modules.drivers.eva.EvaDriverText");
		myBundle = i.getBundle("com.renreria.lisa.modules.drivers.eva.EvaDriverText");

		// Read our old properties.
		getProperties();

		// check if the eva device is connected
		int eva = 0;
	    // With the library present, the device is opened once as a probe. A 0 from evaGetHWInfo
	    // marks demo mode and gives the handle the label "EVA demo". Exceptions from the probe are
	    // swallowed, leaving demoMode as it was when the failing call ran. Without the library,
	    // the handle is added as not installed and demoMode keeps its stored value.
	    if (nativeLibraryPresent) {
	    	try {
	    		demoMode = false;
	    		bug.logMessage(this, "evaInitSystem(0)");
	    		eva = evaInitSystem( 0);
	    		bug.logMessage(this, "new eva handle = " + eva);
	    		bug.logMessage(this, "calling evaGetHWInfo using handle = " + eva);
	    		if (evaGetHWInfo(eva, new SaberInfo()) == 0) {
	    			demoMode = true;
	    		}	    		
	    	} catch (Exception ex) { }
	    	StringBuilder local = new StringBuilder("EVA");
	    	if (demoMode) {
	    		local.append(" demo");
	    	}
	    	handles.add(new EvaHandle(true, local.toString(), EVA));
	    } else {
	    	handles.add(new EvaHandle(false, "EVA", EVA));
	    }
	    //build our current handle
	    currentHandle = (EvaHandle) handles.get(0);	    
	    //build our current mode
	    modes.add(new DeviceMode(false, 0, false, false, 0L));
		// The probe handle is closed at once. selectDevice and startAcquire open the device again
		// when they need it.
		if(nativeLibraryPresent) {
			bug.logMessage(this, "calling evaShutDown using handle = " + eva);
			evaShutDown(eva);
		}
		// A registration failure asks the application to shut down instead of letting the
		// exception leave initialize.
		try {
			registerDriver();
		} catch (ApplicationException e) {
			Application.getUtilities().requestApplicationShutdown(e);
		}
		// Registering as a preference listener lets the preference service call the three dialog
		// methods below.
		preferenceService.registerPreferenceListener(this);		 
	}

	/**
	 * Synchronized on the driver, like the other methods that touch shared native or list state.
	 */
	private synchronized void registerDriver() throws ApplicationException {
		driverService.registerDriver(this);
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.core.modulemanager.Module#destroy()
	 */
	@Override
	public void destroy() throws ApplicationException {
		// Saves useDeviceGui and demoMode, then closes the native handle only if one is open.
		// shutDownEvaDevice resets systemHandle to 0, so a handle that is already closed is
		// skipped here.
		setProperties();
		if(nativeLibraryPresent && currentHandle.systemHandle != 0) {
			bug.logMessage(this, "calling evaShutDown using handle = " + currentHandle.systemHandle);
			evaShutDown(currentHandle.systemHandle);
		}
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.gui.preferences.PreferenceListener#openPreferenceDialog()
	 */
	public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {
		// Builds one preference set with two checkboxes and a three-choice radio. The widgets are
		// kept in fields so that commitPreferenceDialog can read their values.
		List<PreferenceSet> psList = new ArrayList<PreferenceSet>();
		
		PreferenceSet evaPrefSet = preferenceService.createPreferenceSet();
		evaPrefSet.setName("EvaDriver");
		evaPrefSet.setIconLabel(myBundle.getString("preference.set.title")); //The label to apply to the icon.
		evaPrefSet.setTitle(myBundle.getString("preference.set.title")); //Text that appears in dialog title.
		evaPrefSet.setSubSet(false);
		evaPrefSet.setPath(""); //Non-null string value if you want to create a preference tree
		evaPrefSet.setWeight(20); //The order in the preference tree.
		evaPrefSet.setToolTipText(myBundle.getString("preference.set.tooltip")); //Tooltip
		evaPrefSet.setIcon(iconGeneratorService.getIcon("EVA_Logo_Black.png"));
		psList.add(evaPrefSet);
		
		boolParameterUseFilter = (GuiParameterBoolean) parameterService.GUIParameterFactory("GuiParameterBoolean", myBundle.getString("preference.parameter.use.filter"), myBundle.getString("preference.parameter.use.filter.tooltip"),
				0, false);
		boolParameterUseFilter.setInitialValue(useFilter);
		// The change runs through the preference invoker as an undoable command, so useFilter
		// changes as soon as the box is toggled.
		boolParameterUseFilter.addGUIParameterChangeListener(	
				new GuiParameterChangeListener() {
					public void dataChanged(final GuiParameterData data, boolean inhibitRepaint) throws ApplicationException {
						preferenceService.getInvoker().invoke(	
								new Command() {
									boolean old;
									
									public void execute() throws ApplicationException {//modify this at fire dataChanged
										// execute keeps the previous value so that undo can swap
										// it back.
										old = useFilter;										
										useFilter = ((GuiParameterBoolean) data).getValue();
									}

									public boolean canUndo() { return true; }

									public void undo() throws ApplicationException {
										// undo swaps old and current, and a second swap restores
										// them, which is why redo only calls undo. Example: the
										// box goes from false to true; undo gives false with old
										// set to true, and redo gives true again.
										boolean temp = old;
										old = useFilter;
										useFilter = temp;//modify this at fire dataChanged
										((GuiParameterBoolean) data).setValue(useFilter, false, false);
									}

									public boolean canRedo() { return true; }

									public void redo() throws ApplicationException { 
										undo(); 
									}

									public String getName() { return myBundle.getString("preference.parameter.useDeviceGui.command"); }
								});
					}
				});
		evaPrefSet.add(boolParameterUseFilter);
		
		boolParameterMakeTiff = (GuiParameterBoolean) parameterService.GUIParameterFactory("GuiParameterBoolean", myBundle.getString("preference.parameter.make.tiff"), myBundle.getString("preference.parameter.make.tiff.tooltip"),
				0, false);
		// Same undoable-command pattern as the filter checkbox, applied to wantRawImage.
		boolParameterMakeTiff.setInitialValue(wantRawImage);
		boolParameterMakeTiff.addGUIParameterChangeListener(	
				new GuiParameterChangeListener() {
					public void dataChanged(final GuiParameterData data, boolean inhibitRepaint) throws ApplicationException {
						preferenceService.getInvoker().invoke(	
								new Command() {
									boolean old;
									
									public void execute() throws ApplicationException {//modify this at fire dataChanged
										old = wantRawImage;										
										wantRawImage = ((GuiParameterBoolean) data).getValue();
									}

									public boolean canUndo() { return true; }

									public void undo() throws ApplicationException {
										boolean temp = old;
										old = wantRawImage;
										wantRawImage = temp;//modify this at fire dataChanged
										((GuiParameterBoolean) data).setValue(wantRawImage, false, false);
									}

									public boolean canRedo() { return true; }

									public void redo() throws ApplicationException { 
										undo(); 
									}

									public String getName() { return myBundle.getString("preference.parameter.useDeviceGui.command"); }
								});
					}
				});
		evaPrefSet.add(boolParameterMakeTiff);
		
		// The radio keys filter0, filter1 and filter2 stand for poly flags 0, 1 and 2. The
		// listener reads the digit back out of the selected key.
		polyFilterRadio = (GuiParameterRadio) parameterService.GUIParameterFactory("GuiParameterRadio", myBundle.getString("preference.parameter.poly.filter"), myBundle.getString("preference.parameter.poly.filter"),
				6, true);
		polyFilterRadio.add("filter0", myBundle.getString("preference.parameter.poly.filter.both.off"));
		polyFilterRadio.add("filter1", myBundle.getString("preference.parameter.poly.filter.both.on"));
		polyFilterRadio.add("filter2", myBundle.getString("preference.parameter.poly.filter.poly.off"));
		
		// Preselects the key that matches the current flag. Any value outside 0 to 2 shows
		// filter1, the same as the flag's default.
		switch(FPN_POLY_FLAG)
		{
		case 0:
			polyFilterRadio.setInitialValue("filter0");
			break;
		case 1:
			polyFilterRadio.setInitialValue("filter1");
			break;
		case 2:
			polyFilterRadio.setInitialValue("filter2");
			break;
		default:
			polyFilterRadio.setInitialValue("filter1");
			break;
		}
		
		polyFilterRadio.addGUIParameterChangeListener(
				new GuiParameterChangeListener() {
					public void dataChanged(final GuiParameterData data, boolean inhibitRepaint) throws ApplicationException {
						// substring(6) drops the six letters of "filter", so "filter2" gives 2.
						// The flag is written only when the new choice differs from it.
						int tempValue = Integer.parseInt(polyFilterRadio.getValue().substring(6));
						if(FPN_POLY_FLAG != tempValue)
						{
							// oldPolyFlag keeps the value from before the first change, so
							// commitPreferenceDialog can tell whether the poly setting moved.
							oldPolyFlag = FPN_POLY_FLAG;
							// After a single move from 1 to 2, oldPolyFlag is 1 and FPN_POLY_FLAG
							// is 2, so commitPreferenceDialog sees a change.
							FPN_POLY_FLAG = tempValue;
						}
						
					}
				});
		evaPrefSet.add(polyFilterRadio);
		return psList;
	}

	/**
	 * The checkbox values are compared with the stored properties, not with the fields, because
	 * the fields already changed when the boxes were toggled. Any change requires the password. On
	 * a match, the fields and all three properties are written. A wrong or cancelled entry only
	 * shows a message, and closePreferenceDialog then reloads the stored values.
	 */
	public void commitPreferenceDialog() throws ApplicationException {
		// Nothing is saved and no password is asked for when both checkboxes match the stored
		// settings and the poly flag still equals oldPolyFlag.
		if(Boolean.parseBoolean(propertiesService.getProperty(this,FILTER_SETTING,Boolean.toString(true))) == boolParameterUseFilter.getValue()
				&& Boolean.parseBoolean(propertiesService.getProperty(this,TIFF_SETTING,Boolean.toString(false))) == boolParameterMakeTiff.getValue()
				&& FPN_POLY_FLAG == oldPolyFlag) return;//nothing changed
		
		//code to ask the user for a password
		String enteredPassword = JOptionPane.showInputDialog(myBundle.getString("preference.parameter.enter.password"));
		// showInputDialog returns null when the prompt is cancelled, which is handled the same as
		// a wrong entry.
		if(enteredPassword != null && enteredPassword.equalsIgnoreCase(EVA_PASSWORD))
		{
			useFilter = boolParameterUseFilter.getValue();
			wantRawImage = boolParameterMakeTiff.getValue();
			
			propertiesService.setProperty(this, FILTER_SETTING, "" + useFilter);
			propertiesService.setProperty(this, TIFF_SETTING, "" + wantRawImage);
			// The poly flag is stored as its single digit, which getProperties parses back.
			propertiesService.setProperty(this, POLY_SETTING, "" + FPN_POLY_FLAG);
			
			JOptionPane.showMessageDialog(null, myBundle.getString("preference.parameter.password.correct"));
		}
		else
		{
			JOptionPane.showMessageDialog(null, myBundle.getString("preference.parameter.password.incorrect"));
		}
	}

	public void closePreferenceDialog() throws ApplicationException {
		// Changes that were not stored (cancel, wrong password) are dropped; demoMode comes from
		// the device probe, not from the settings.
		boolean probedDemoMode = demoMode;
		// Reloading also resets oldPolyFlag to the reloaded flag, so the next dialog starts with
		// no change recorded.
		getProperties();
		demoMode = probedDemoMode;
	}

	/**
	 * Only useDeviceGui and demoMode are written here. The filter, TIFF and poly settings are
	 * written only by commitPreferenceDialog.
	 */
	private void setProperties() throws ApplicationException {
		propertiesService.setProperty(this,"useDeviceGui",Boolean.toString(useDeviceGui));
		propertiesService.setProperty(this,"demoMode",Boolean.toString(demoMode));
	}

	/**
	 * Loads all settings with these defaults: useDeviceGui false, demoMode false, useFilter true,
	 * wantRawImage false and poly "1".
	 */
	private void getProperties() {
		useDeviceGui = Boolean.parseBoolean(propertiesService.getProperty(this,"useDeviceGui",Boolean.toString(false)));
		demoMode = Boolean.parseBoolean(propertiesService.getProperty(this,"demoMode",Boolean.toString(false)));
		
		//retrieve filter setting
		useFilter = Boolean.parseBoolean(propertiesService.getProperty(this,FILTER_SETTING,Boolean.toString(true)));
		wantRawImage = Boolean.parseBoolean(propertiesService.getProperty(this,TIFF_SETTING,Boolean.toString(false)));
		
		String polyTemp = propertiesService.getProperty(this, POLY_SETTING, "1");
		// A stored poly value other than "0", "1" or "2" leaves FPN_POLY_FLAG as it was. For
		// example, "7" keeps the initial 1.
		if(polyTemp.equals("0")) FPN_POLY_FLAG = 0;
		else if(polyTemp.equals("1")) FPN_POLY_FLAG = 1;
		else if(polyTemp.equals("2")) FPN_POLY_FLAG = 2;
		// oldPolyFlag starts equal to the loaded flag, so the dialog reports no change until the
		// radio is moved.
		oldPolyFlag = FPN_POLY_FLAG;
	}
	
	/**
	 * Narrows a generic handle to an EvaHandle. Any other handle type fails with Error 68.
	 */
	private EvaHandle getEvaHandle(DeviceHardwareHandle handle) throws ApplicationException {
		if (handle instanceof EvaHandle) {
			return (EvaHandle) handle;
		}
		throw new ApplicationException("Error 68: EVA Driver unable to process the given handle");
	}

	/**
	 * Synchronized so that the flag set by the selectDevice worker is seen by the threads that
	 * poll it.
	 */
	private synchronized boolean isDataReady() {
		return dataReady;
	}

	private synchronized void setDataReady(boolean dataReady) {
		this.dataReady = dataReady;
	}


	private synchronized boolean getReadyStatus(EvaHandle handle) {
		boolean ready = false;
		setDataReady(true);
		return ready;
	}

	/**
	 * Gets the handles to the hardware associated with the driver.
	 */
	public List<DeviceHardwareHandle> getHardwareHandles() {
		// Returns the driver's own list, not a copy.
		return handles;
	}

	/**
	 * Generate a panel that contains controls of the device settings. 
	 * The controls on this panel can be integrated into the main
	 * Lisa gui or displayed in a separate dialog.
	 */

	public JPanel getJPanel(DeviceHardwareHandle handle) throws ApplicationException {
		// Builds an empty vertical panel and returns it at once, wrapped with the exposure panel.
		// A background wait for dataReady then adds the controls, so they appear after the call
		// has returned.
		bug.logMessage(this, "Entering getJPanel...");
		EvaHandle temp = getEvaHandle(handle);
		// Handles are compared by identity. Only the handle last passed to selectDevice, or the
		// one set in initialize, gets past this check. The same check opens most public methods
		// below.
		if(currentHandle != temp) {
			throw new ApplicationException("Error 69: Expected EVA device \"" + currentHandle.getLocalizedLabel()
					+ "\" but got \"" + temp.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different eva device.");
    		}				
		ourMainPanel = new JPanel();
		BoxLayout grid = new BoxLayout(ourMainPanel, BoxLayout.Y_AXIS);
		ourMainPanel.setLayout(grid);

		// With useDeviceGui set, no driver controls are added and the panel stays empty.
		if (!useDeviceGui) {
			bug.logMessage("evadriver", "Starting thread to build main panel...");
			new DriverThread(new Runnable() { 
				public void run() {
					// This runs on a background thread, which sleeps here until selectDevice's
					// worker sets dataReady. 0xffffff passes at 100 ms each is about 1,677,722
					// seconds, roughly 19 days.
					for(int i=0; i< 0xffffff && !isDataReady(); i++) {
						try {
							Thread.sleep(100);
						} catch (Exception ex) {
							Application.getInstance().requestApplicationShutdown();
						}
					}
					// The controls are built on the Swing event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
					try {
						getMainPanelControls(ourMainPanel);	
					} catch (ApplicationException ex) {
						ex.printStackTrace();
					}
					bug.logMessage("evadriver", "Finished thread to build main panel...");
				} });			
				} }).start();
			}
		// The exposure service combines its configurator panel with ourMainPanel, and the caller
		// receives that combined panel.
		JPanel DeviceConfiguratorPanel = exposureService.getExposurePanel();
		// Now attach the device configurator panel
		JPanel SuperPanel = exposureService.panelWrapperHelper(ourMainPanel,DeviceConfiguratorPanel);
		bug.logMessage(this, "Leaving getJPanel...");
		return SuperPanel;
	}

	public JPanel getAuxilaryPanel(DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "Entering getAuxilaryPanel...");
		EvaHandle temp = getEvaHandle(handle);
		if(currentHandle != temp) {
			throw new ApplicationException("Error 69: Expected EVA device \"" + currentHandle.getLocalizedLabel()
					+ "\" but got \"" + temp.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different eva device.");
    }
		// Unlike getJPanel, the aux controls are queued on the event thread straight away, without
		// waiting for dataReady.
		ourAuxPanel = new JPanel();
		BoxLayout grid = new BoxLayout(ourAuxPanel, BoxLayout.Y_AXIS);
		ourAuxPanel.setLayout(grid);
		ourAuxPanel.setSize(AUX_WINDOW_SIZE);
		ourAuxPanel.setPreferredSize(AUX_WINDOW_SIZE);
		ourAuxPanel.setMinimumSize(AUX_WINDOW_SIZE);
		if (!useDeviceGui) {
			bug.logMessage("evadriver", "Starting thread to build aux panel...");
			SwingUtilities.invokeLater(new Runnable() { 
				public void run() { 
					try {
						getAuxPanelControls(ourAuxPanel);
					} catch (ApplicationException ex) {
						ex.printStackTrace();
					}
					bug.logMessage("evadriver", "Finished thread to build aux panel...");
				} });			
		}
		bug.logMessage(this, "Leaving getAuxilaryPanel...");
		return ourAuxPanel;
	}

	
	/**
	 * Fixed text, not taken from the resource bundle.
	 */
	public String getLocalizedLabel() {
		return "EvaDriver Localized Label";
	}

		
	public String getDeviceAboutInfo(DeviceHardwareHandle handle, final JTextArea textArea) throws ApplicationException {
		bug.logMessage(this, "Entering getDeviceAboutInfo...");
		EvaHandle temp = getEvaHandle(handle);
		if(currentHandle != temp) {
			throw new ApplicationException("Error 69: Expected EVA device \"" + currentHandle.getLocalizedLabel()
					+ "\" but got \"" + temp.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different eva device.");		
    		}
		String evaInformation = "Collecting information...";
		// With no text area, the caller's thread blocks, checking every 100 ms, until dataReady is
		// set or the pass limit runs out, and then returns the full text. With a text area, the
		// method returns "Collecting information..." at once and a DriverThread fills the area
		// later.
		if(textArea == null) {
			for(int i=0; i<0xffffff && !isDataReady(); i++) {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
					Application.getInstance().requestApplicationShutdown();
				}
			} // while we wait for the thread to populate the deviceData
			evaInformation = getAboutInfoString();
		} else {
			bug.logMessage("evadriver", "Starting thread to wait for device information...");			
			final DriverThread thread = new DriverThread();
			// The wait command repeats and ends its own loop through finishCommandLoop once
			// dataReady is true. Only then does getinfo replace the content of the text area.
			thread.registerCommand("wait", 0xffffff, 100,new Runnable() {
				public void run() {
					bug.logMessage(this, "Running: wait");
					if(isDataReady()) {
						thread.finishCommandLoop();
					}
				}
			});
			thread.registerCommand("getinfo",new Runnable() {
				public void run() {
					bug.logMessage(this, "Running: getinfo");
					try {
						textArea.removeAll();
						textArea.setText(getAboutInfoString());
						textArea.setCaretPosition(0);
					} catch (ApplicationException ex) {
						Application.getUtilities().requestApplicationShutdown(ex);
					}
					bug.logMessage("evadriver", "Finished thread to wait for device information...");
					
				}				
			});
			// The commands run in the order they are queued: wait, then getinfo, then the thread
			// stop.
			thread.executeCommand("wait");
			thread.executeCommand("getinfo");
			thread.executeThreadStop();
			thread.start();
		}
		bug.logMessage(this, "Leaving getDeviceAboutInfo...");
		return evaInformation;
	}

	/**
	 * This method is provided as a convenience.
	 * 
	 * @see com.renreria.lisa.modules.drivers.DeviceDriver#getDeviceAboutInfo(com.renreria.lisa.modules.drivers.DeviceHardwareHandle)
	 */
	public String getDeviceAboutInfo(DeviceHardwareHandle handle) throws ApplicationException {
		// Passing null selects the blocking path, so this overload returns the full about text.
		return getDeviceAboutInfo(handle, null);
	}

	/**
	 * Gets a mode object which details the current state of the device
	 */
	public DeviceMode getMode(DeviceHardwareHandle handle) throws ApplicationException {
		EvaHandle temp = getEvaHandle(handle);
		if(currentHandle != temp) {
			throw new ApplicationException("Error 69: Expected EVA device \"" + currentHandle.getLocalizedLabel()
					+ "\" but got \"" + temp.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different eva device.");		
    		}
		if (handle instanceof EvaHandle) {
			EvaHandle sh = (EvaHandle) handle;
			// EVA is 0 and modes holds one entry, so index 0 is the only valid one.
			int index = sh.getIndex();
			return modes.get(index);			
		}
		throw new ApplicationException("Error 70: Invalid handle passed into getMode.");
	}


	/**
	 * Sets the current mode. This should be undoable - but for now it's left simple.
	 * Fires deviceReady some time after the mode was set.
	 * 
	 */
	public void setMode(DeviceHardwareHandle handle, DeviceMode mode) throws ApplicationException {
	
		EvaHandle temp = getEvaHandle(handle);
		if(currentHandle != temp) {
			throw new ApplicationException("Error 69: Expected EVA device \"" + currentHandle.getLocalizedLabel()
					+ "\" but got \"" + temp.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different eva device.");		
    		}
		// The new mode replaces the one at the handle's index before the delayed ready event is
		// sent.
		int index = temp.getIndex();
		modes.set(index, mode);
		// Wait two seconds then fire the deviceready.
		new DriverThread(new Runnable() {
			public void run() {
				try {
					// The two-second delay runs on its own thread, so setMode returns at once.
					// Listeners hear deviceReady later, from that thread.
					Thread.sleep(2000);
					fireDeviceDriverListenerDeviceReady(EvaDriver.this, handle);
				} catch(ApplicationException ex) { 
	   				Application.getInstance().requestApplicationShutdown(ex);
	   			} catch(Exception ex) {
	   				Application.getInstance().requestApplicationShutdown();
	   			}
			}
			}).start();
	}
	
	/**
	 * Starts capturing media from the device in a background thread.
	 * The captured items are available from getMediaItem once deviceCaptureComplete is fired.
	 * 
	 */
	public void captureMedia(DeviceHardwareHandle handle) throws ApplicationException {
		// The media list is cleared before any check below, so even a failed call leaves
		// getMediaItem returning null.
		bug.logMessage(this, "captureMedia called for: " + handle.getLocalizedLabel());
			EvaHandle temp = getEvaHandle(handle);
			if(currentHandle != temp) {
				throw new ApplicationException("Error 69: Expected EVA device \"" + currentHandle.getLocalizedLabel()
						+ "\" but got \"" + temp.getLocalizedLabel() + "\" instead.\n"
								+ "Besure to use selectDevice to change to a different eva device.");
	    		}
			// clear the media list
			media.clear();
			
			// Without the native library, the capture fails at once with an error event and a
			// message box, and no thread is started.
			if(!nativeLibraryPresent) {
				fireDeviceDriverListenerDeviceError(this, handle, "The driver is missing or not installed properly.");
				JOptionPane.showMessageDialog(Application.getJFrame(), "The driver is missing or not installed properly.");
				return;
			}
			
			// A capture already in progress is asked to terminate, and isStopped is then checked
			// up to 0xffffff times in a tight loop before a new thread takes its place.
			if (acquireMediaThread != null) {
				bug.logMessage(this, "Stopping the existing acquireMediaThread");
				acquireMediaThread.terminate();
				for (int i = 0; i < 0xffffff; i++) {
					if (acquireMediaThread.isStopped()) {
						bug.logMessage(this, "acquireMediaThread has stopped");
						break;
					}
				}
			}
			
			bug.logMessage(this, "Defining the acquireMediaThread");
			// A new DriverThread is built for each capture. Its commands are registered by name
			// and then queued in order.
			acquireMediaThread = new DriverThread();
			
			acquireMediaThread.registerCommand("start", new Runnable() {
				public void run() {
					startAcquire(currentHandle);
				} });
			
			// The wait command repeats, calling waitForMedia, until that method calls
			// finishCommandLoop on a nonzero capture status or terminate on a failure.
			acquireMediaThread.registerCommand("wait", 0xffffff, 10, new Runnable() {
				public void run() {
					// Each time count reaches 100 it goes back to 0 and the wait indicator gets
					// heartbeat. Starting from heartbeat true, the indicator receives true, false,
					// true on successive rounds.
					if (count == 100) {
						count = 0;
						guiService.setGuiWait(heartbeat);
						heartbeat = !heartbeat;
					}
					waitForMedia(currentHandle);
					count++;
				} });
			
			acquireMediaThread.registerCommand("get", new Runnable() {
				public void run() {
					acquireMedia(currentHandle);
				} });
			
			bug.logMessage(this, "Setting the command chain for acquireMediaThread");
			// Queue order matters: start must arm the sensor before wait polls its status, and
			// wait must see an image before get reads the pixels. executeThreadStop ends the
			// thread after get.
			acquireMediaThread.executeCommand("start");
			acquireMediaThread.executeCommand("wait");
			acquireMediaThread.executeCommand("get");
			acquireMediaThread.executeThreadStop();
			
			acquireMediaThread.start();	
	}

	/**
	 * Instructs the device driver to abort the capture sequence.
	 * Stops the capture thread and fires deviceCaptureAborted.
	 * If the thread cannot be stopped then fire deviceError first.
	 * 
	 */
	public void captureAbort(final DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "captureAbort called for: " + handle.getLocalizedLabel());
		if(!nativeLibraryPresent) {
			fireDeviceDriverListenerDeviceError(this, handle, "The driver is missing or not installed properly.");
			return;
		}
		// With no capture thread, nothing is fired. Otherwise the thread is asked to terminate and
		// isStopped is polled. deviceError is fired if the thread still runs, and
		// deviceCaptureAborted is fired in both cases.
		if (acquireMediaThread != null) {
			bug.logMessage(this, "Stopping the existing acquireMediaThread");
			acquireMediaThread.terminate();
			for (int i = 0; i < 0xffffff; i++) {
				if (acquireMediaThread.isStopped()) {
					bug.logMessage(this, "acquireMediaThread has stopped");
					break;
				}
			}
			if (!acquireMediaThread.isStopped()) {
				bug.logMessage(this, "acquireMediaThread could not be stopped.");
				fireDeviceDriverListenerDeviceError(this, handle, "An open capture session could not be stopped.");
			}
			fireDeviceDriverListenerDeviceCaptureAborted(this, handle);
		}
	}

	/**
	 * Called to stop the capture process; this driver only logs the call.
	 * 
	 */
	public void captureStop(DeviceHardwareHandle handle) throws ApplicationException {
		// Only logs the call; a running capture thread is left as it is.
		bug.logMessage(this, "captureStop called for: " + handle.getLocalizedLabel());
	}
	
	/**
	 * Gets a list of media Items associated with the device.
	 * 
	 */
	public List<MediaItem> getMediaItem(DeviceHardwareHandle handle) throws ApplicationException {
		EvaHandle temp = getEvaHandle(handle);
		if(currentHandle != temp) {
			throw new ApplicationException("Error 69: Expected EVA device \"" + currentHandle.getLocalizedLabel()
					+ "\" but got \"" + temp.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different eva device.");
		    		}		
		// Returns the driver's own list when it has items, and null rather than an empty list when
		// nothing has been captured.
		if (media.size() > 0) {
			return media;
		}
		return null;
	}
	
	/**
	 * Select a particular item from the hardware handles. The device information is
	 * read in a background thread, which fires newDeviceSelected when done.
	 * 
	 */
	public void selectDevice(DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "Entering selectDevice...");
		// currentHandle changes before the worker starts, so the identity checks in the other
		// methods accept the new handle at once.
		currentHandle = getEvaHandle(handle);	// not from our handles, so throws ApplicationException.
		
		final EvaDriver driver = this;
    	setDataReady(false);	// first set data false so no new call can see an old true value.
    	// now start the thread to do the real work.
		bug.logMessage("evadriver", "Starting thread to acquire device information...");
		// The worker opens the device, reads hardware info and driver version into the handle's
		// deviceData, sets dataReady, closes the device and fires newDeviceSelected. A result of 0
		// closes the device and fires deviceError, and the remaining steps still run, so dataReady
		// and newDeviceSelected follow in that case too.
		new DriverThread(new Runnable() { 
			public void run() { 
				try {
					initEvaDevice(currentHandle);
					if (nativeLibraryPresent) {
                        // Fill the deviceData object for when getDeviceAboutInfo is called.
                        int res = evaGetHWInfo(currentHandle.systemHandle, currentHandle.deviceData.saberInfo);
                        if (res == 0) {
                                shutDownEvaDevice(currentHandle);
                                fireDeviceDriverListenerDeviceError(driver, currentHandle, myBundle.getString("eva.not.connected"));
                        }
                        res = evaGetDriverVersion(currentHandle.deviceData.version);
                        if (res == 0) {
                                shutDownEvaDevice(currentHandle);
                                fireDeviceDriverListenerDeviceError(driver, currentHandle, myBundle.getString("eva.driver.version.error"));
                        }
                }
                // Make this available for other threads
                setDataReady(true);
                // The device is closed again after the read. startAcquire reopens it for each
                // capture.
                shutDownEvaDevice(currentHandle);
                bug.logMessage("evadriver", "Finished thread to acquire device information...");
                fireDeviceDriverNewDeviceSelected(driver, handle);
            } catch(ApplicationException ex) { 
            	shutDownEvaDevice(currentHandle);	// need this.
 				Application.getUtilities().requestApplicationShutdown(ex);
			}
			}
		}).start();
		bug.logMessage(this, "Leaving selectDevice...");
	}


	/**
	 * This driver closes the device if it's open.
	 * 
	 */
	public void deselectDevice(DeviceHardwareHandle handle) throws ApplicationException {
		EvaHandle temp = getEvaHandle(handle);
		if(currentHandle != temp) {
			throw new ApplicationException("Error 69: Expected EVA device \"" + currentHandle.getLocalizedLabel()
					+ "\" but got \"" + temp.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different eva device.");
		    		}
		// The panel references are dropped at once. The native shutdown and the deselected event
		// happen on a worker thread after this method returns.
		ourAuxPanel = null;
		ourMainPanel = null;
		final EvaHandle evaHandle = temp;
		new DriverThread(new Runnable() { 
			public void run() { 
				try {
					shutDownEvaDevice(evaHandle);
					fireDeviceDriverDeviceDeselected(EvaDriver.this, evaHandle);					
				} catch (ApplicationException ex) {
					Application.getUtilities().requestApplicationShutdown(ex);
				}
			}
		}).start();
	}

	/**
	 * Get the device from an idle state and make it ready for use.
	 * Same as selectDevice, but uses the current handle.
	 * Used to deal with resuming from sleep state.
	 * This will wait some number of seconds to ensure things are ready.
	 * 
	 */
	public void wakeupDevice(DeviceHardwareHandle handle) throws ApplicationException {
		// Deselects whatever handle is current, which passes deselectDevice's identity check, and
		// then selects the given handle, which becomes current.
		EvaHandle temp = getEvaHandle(handle);
		deselectDevice(currentHandle);
		selectDevice(temp);
        // deviceReady is fired as soon as both worker threads have been started, before
        // selectDevice's worker has finished. The caller then blocks for five seconds.
        fireDeviceDriverListenerDeviceReady(this, handle);
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
            //the thread was interrupted for some reason, no problem.
        }
	}

	/**
	 * Place the device in an idle (power save) state.
	 * This should turn of any power savings etc.
	 * 
	 */
	public void sleepDevice(DeviceHardwareHandle handle) throws ApplicationException {
		EvaHandle temp = getEvaHandle(handle);
		if(currentHandle != temp) {
			throw new ApplicationException("Error 69: Expected EVA device \"" + currentHandle.getLocalizedLabel()
					+ "\" but got \"" + temp.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different eva device.");
		    		}
		//TODO Since there's no implementation for this function in the driver, not too sure about how to
		//perform a return to idle. For the time being the function only fires a deviceNotReady event.
		fireDeviceDriverListenerDeviceNotReady(this, handle);
	}
	
	/**
	 * Determines if the device is ready for use.
	 * false if the hardware is not ready or software has not initialised
	 * 
	 */
	public boolean isReady(DeviceHardwareHandle handle) throws ApplicationException {
		EvaHandle temp = getEvaHandle(handle);
		if(currentHandle != temp) {
			throw new ApplicationException("Error 69: Expected EVA device \"" + currentHandle.getLocalizedLabel()
					+ "\" but got \"" + temp.getLocalizedLabel() + "\" instead.\n"
							+ "Besure to use selectDevice to change to a different eva device.");
		    		}
		return ready && getReadyStatus(getEvaHandle(handle));
	}


	/**
	 * Get the device configuration. 
	 * 
	 */
	public DeviceData getDeviceConfig(DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "getDeviceConfig called for: " + handle.getLocalizedLabel());
	
		// Returns a fresh EvaDeviceData with empty hardware and version records, not the handle's
		// deviceData. The other get*Config methods below do the same.
		return new EvaDeviceData();
	}
	
	/**
	 * Set the device configuration.
	 * 
	 */
	public void setDeviceConfig(DeviceHardwareHandle handle, DeviceData data) throws ApplicationException {
		// Only logs the call; the given data is not applied. The other set*Config methods below do
		// the same.
		bug.logMessage(this, "setDeviceConfig called for: " + handle.getLocalizedLabel());
	}

	/**
	 * Get the pre-processing configuration. 
	 * 
	 */
	public DeviceData getPreProcessConfig(DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "getPreProcessConfig called for: " + handle.getLocalizedLabel());
		return new EvaDeviceData();
	}
	
	/**
	 * Set the pre-processing configuration.
	 * 
	 */
	public void setPreProcessConfig(DeviceHardwareHandle handle, DeviceData data) throws ApplicationException {
		bug.logMessage(this, "setPreProcessConfig called for: " + handle.getLocalizedLabel());
	}
	
	/**
	 * Get the processing configuration. 
	 * 
	 */
	public DeviceData getProcessConfig(DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "getProcessConfig called for: " + handle.getLocalizedLabel());
		return new EvaDeviceData();
	}
	
	/**
	 * Set the processing configuration.
	 * 
	 */
	public void setProcessConfig(DeviceHardwareHandle handle, DeviceData data) throws ApplicationException {
		bug.logMessage(this, "setProcessConfig called for: " + handle.getLocalizedLabel());
	}

	/**
	 * Get the post-processing configuration. 
	 * 
	 */
	
	public DeviceData getPostProcessConfig(DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "getPostProcessConfig called for: " + handle.getLocalizedLabel());
		return new EvaDeviceData();
	}
	
	/**
	 * Set the post-processing configuration.
	 * 
	 */
	public void setPostProcessConfig(DeviceHardwareHandle handle, DeviceData data) throws ApplicationException {
		bug.logMessage(this, "setPostProcessConfig called for: " + handle.getLocalizedLabel());
	}


	/**
	 * Registers a new ImageSourceDriver Listener to receive driver events
	 */
   public synchronized void registerDeviceDriverListener(DeviceDriverListener dipl) {
                // The list is created on the first registration. Adds and removes also lock the
                // list itself, so the fire methods copy it in a consistent state.
                if(deviceDriverListenerList == null) {
                        deviceDriverListenerList = new ArrayList<DeviceDriverListener>();        //only initial a new object when necessary
                }
                synchronized(deviceDriverListenerList) {
                        deviceDriverListenerList.add(dipl);
                }
        }
        
        /**
         * Unregisters the specified ImageSourceDriver Listener
         */ 
        public synchronized void removeDeviceDriverListener(DeviceDriverListener dipl) {
                // Removing a listener before any registration does nothing.
                if(deviceDriverListenerList != null) {
                        synchronized(deviceDriverListenerList) {
                                deviceDriverListenerList.remove(dipl);
                        }
                }
        }
        
        /**
         * Every fire method follows this pattern: return if no listener was ever registered, copy
         * the list under its lock, then call the listeners on the copy outside the lock, so a
         * listener can register or remove listeners during dispatch. An ApplicationException from
         * a listener stops the loop and reaches the caller.
         */
        private void fireDeviceDriverListenerDeviceError(DeviceDriver driver, DeviceHardwareHandle handle, String errorDescription) throws ApplicationException {
        	bug.logMessage(this, "Firing DeviceError");
                if(deviceDriverListenerList == null)
                        return;
                ArrayList<DeviceDriverListener> temp;
                synchronized(deviceDriverListenerList) {
                        // ArrayList.clone is shallow: only the list is copied, and the listener
                        // objects are shared.
                        temp = (ArrayList<DeviceDriverListener>) deviceDriverListenerList.clone();
                }
                int sz = temp.size();
                for( int i = 0; i < sz; i++ ) {
                	temp.get(i).deviceError(driver, handle, errorDescription);
                }
        }
        
        
        private void fireDeviceDriverListenerDeviceCaptureStarted(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
        	bug.logMessage(this, "Firing DeviceCaptureStarted");
                if(deviceDriverListenerList == null)
                        return;
                ArrayList<DeviceDriverListener> temp;
                synchronized(deviceDriverListenerList) {
                        temp = (ArrayList<DeviceDriverListener>)deviceDriverListenerList.clone();
                }
                int sz = temp.size();
                for( int i = 0; i < sz; i++ ) {
                        temp.get(i).deviceCaptureStarted(driver, handle);
                }
        }        
 
        private void fireDeviceDriverListenerDeviceCaptureFrame(DeviceDriver driver, DeviceHardwareHandle handle, int frameNumber) throws ApplicationException {
        	bug.logMessage(this, "Firing DeviceCaptureFrame");
                if(deviceDriverListenerList == null)
                        return;
                ArrayList<DeviceDriverListener> temp;
                synchronized(deviceDriverListenerList) {
                        temp = (ArrayList<DeviceDriverListener>)deviceDriverListenerList.clone();
                }
                int sz = temp.size();
                for( int i = 0; i < sz; i++ ) {
                        temp.get(i).deviceCaptureFrame(driver, handle, frameNumber);
                }
        }
        
        private void fireDeviceDriverListenerDeviceCaptureComplete(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
        	bug.logMessage(this, "Firing DeviceCaptureComplete");
                if(deviceDriverListenerList == null)
                        return;
                ArrayList<DeviceDriverListener> temp;
                synchronized(deviceDriverListenerList) {
                        temp = (ArrayList<DeviceDriverListener>)deviceDriverListenerList.clone();
                }
                int sz = temp.size();
                for( int i = 0; i < sz; i++ ) {
                        temp.get(i).deviceCaptureComplete(driver, handle);
                }
        }
        
        private void fireDeviceDriverListenerDeviceCaptureAborted(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
        	bug.logMessage(this, "Firing DeviceCaptureAborted");
                if(deviceDriverListenerList == null)
                        return;
                ArrayList<DeviceDriverListener> temp;
                synchronized(deviceDriverListenerList) {
                        temp = (ArrayList<DeviceDriverListener>)deviceDriverListenerList.clone();
                }
                int sz = temp.size();
                for( int i = 0; i < sz; i++ ) {
                        temp.get(i).deviceCaptureAborted(driver, handle);
                }
        }
        
        /**
         * Logs the listener count and each dispatch step before and during delivery of
         * deviceReady.
         */
        private void fireDeviceDriverListenerDeviceReady(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
        	bug.logMessage(this, "Firing DeviceReady");
        	bug.logMessage(this, "deviceDriverListenerList = " + deviceDriverListenerList);
        	bug.logMessage(this, "Number of registered listeners = " + (deviceDriverListenerList == null ? 0 : deviceDriverListenerList.size()));
        	
        	bug.logMessage(this, "before sync block... (should see inside sync block message next).");
                if(deviceDriverListenerList == null)
                        return;
                ArrayList<DeviceDriverListener> temp;
                synchronized(deviceDriverListenerList) {
                        bug.logMessage(this, "inside sync block...");
                        temp = (ArrayList<DeviceDriverListener>)deviceDriverListenerList.clone();
                }
                int sz = temp.size();
                for( int i = 0; i < sz; i++ ) {
                	bug.logMessage(this, "Firing for listener: " + i);
                        temp.get(i).deviceReady(driver, handle);
                }
        }
        
        private void fireDeviceDriverListenerDeviceNotReady(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
        	bug.logMessage(this, "Firing DeviceNotReady");
                if(deviceDriverListenerList == null)
                        return;
                ArrayList<DeviceDriverListener> temp;
                synchronized(deviceDriverListenerList) {
                        temp = (ArrayList<DeviceDriverListener>)deviceDriverListenerList.clone();        
                }       
                int sz = temp.size();
                for( int i = 0; i < sz; i++ ) {
                        temp.get(i).deviceNotReady(driver, handle);
                }
        }
        
        private void fireDeviceDriverNewDeviceSelected(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
        	bug.logMessage(this, "Firing NewDeviceSelected");
                if(deviceDriverListenerList == null)
                        return;
                ArrayList<DeviceDriverListener> temp;
                synchronized(deviceDriverListenerList) {
                        temp = (ArrayList<DeviceDriverListener>)deviceDriverListenerList.clone();        
                }       
                int sz = temp.size();
                for( int i = 0; i < sz; i++ ) {
                        temp.get(i).newDeviceSelected(driver, handle);
                }
        }
        
        private void fireDeviceDriverDeviceDeselected(DeviceDriver driver, DeviceHardwareHandle handle) throws ApplicationException {
        	bug.logMessage(this, "Firing DeviceDeselected");
                if(deviceDriverListenerList == null)
                        return;
                ArrayList<DeviceDriverListener> temp;
                synchronized(deviceDriverListenerList) {
                        temp = (ArrayList<DeviceDriverListener>)deviceDriverListenerList.clone();        
                }       
                int sz = temp.size();
                for( int i = 0; i < sz; i++ ) {
                        temp.get(i).deviceDeselected(driver, handle);
                }
        }
	
        /**
         * Opens the device once per handle. initOk makes repeated calls do nothing until
         * shutDownEvaDevice clears it. It stores the native handle, creates a new EvaDeviceData
         * and fills its hardware info.
         */
        private synchronized void initEvaDevice(EvaHandle eh) {
			if (!nativeLibraryPresent) {
				return;
			}
			if (eh.isInitOk()) {
				return;
			}
            // Initialize the driver
			demoMode = false;
            bug.logMessage(this, "calling evaInitSystem");
            eh.systemHandle = evaInitSystem( 0);
            bug.logMessage(this, "New eva handle = " + eh.systemHandle);
            // Need a deviceData object to hold lots of the driver's important info.
            eh.deviceData = new EvaDeviceData();
            evaGetHWInfo(eh.systemHandle, eh.deviceData.saberInfo);
            eh.setInitOk(true);
        }
        
        /**
         * Closing happens only once per open: an unopened handle is skipped, and a closed one gets
         * systemHandle 0 and initOk false. destroy checks the handle value and acquireMedia's
         * finally block checks the flag.
         */
        private synchronized void shutDownEvaDevice(EvaHandle eh) {
			if (!nativeLibraryPresent) {
				return;
			}
			if (!eh.isInitOk()) {
				return;
			}
			bug.logMessage(this, "calling evaShutDown using handle = " + eh.systemHandle);
			evaShutDown(eh.systemHandle);
			eh.systemHandle = 0;
			eh.setInitOk(false);
		}
        
        /**
         * Without deviceData this fires deviceError and returns only the label. Only initEvaDevice
         * creates deviceData, so this is the result until a successful open, and always without
         * the native library.
         */
        private String getAboutInfoString() throws ApplicationException {
			StringBuilder sb = new StringBuilder();
			if(currentHandle.deviceData == null) {
				fireDeviceDriverListenerDeviceError(this, currentHandle, "There was an error collecting information from the eva device: " + currentHandle.getLocalizedLabel());
				return currentHandle.getLocalizedLabel();
			}
        	// When device data exists, the driver version is read again on each call, into the
        	// current handle's device data.
        	evaGetDriverVersion(currentHandle.deviceData.version);
			sb.append(currentHandle.getLocalizedLabel());
			sb.append("\n");
			sb.append("demoMode = ").append(demoMode);
			sb.append("\n");
			// The text lists the label, demoMode, Type, SerialNo, Width, Height and the version as
			// Major.Minor.Revision, for example "2.1.0" for 2, 1 and 0.
			sb.append("Type = ").append(currentHandle.deviceData.saberInfo.Type);
			sb.append("\n");
			sb.append("SerialNo = ").append(currentHandle.deviceData.saberInfo.SerialNo);
			sb.append("\n");
			sb.append("Width = ").append(currentHandle.deviceData.saberInfo.Width);
			sb.append("\n");
			sb.append("Height= ").append(currentHandle.deviceData.saberInfo.Height);
			sb.append("\n");
			sb.append("Version = ").append(currentHandle.deviceData.version.Major).append(".").append(currentHandle.deviceData.version.Minor).append(".").append(currentHandle.deviceData.version.Revision);
			return sb.toString();
		}
       
        /**
         * First capture command. It opens the device, arms the sensor, fires deviceReady and
         * starts acquisition. A nonzero evaAcquireImage result returns normally so that wait runs
         * next. A 0 result, or a sensor init result of 0, terminates the thread, closes the device
         * and fires deviceError.
         */
        private synchronized void startAcquire(EvaHandle eh) {
			bug.logMessage(this, "Starting startAcquire");
			// THIS FUNCTION RUNS IN THE THREAD
			try {            
				initEvaDevice(eh);                
				// NOTE: If this device initialization fails, there is no reason
				// to continue.
				bug.logMessage(this, "calling evaInitSensor using handle = " + eh.systemHandle);
				int res = evaInitSensor(eh.systemHandle);
				bug.logMessage(this, "evaInitSensor result = " + res);
				if (res == 0)  {
					acquireMediaThread.terminate();
					shutDownEvaDevice(eh);
					fireDeviceDriverListenerDeviceError(this, eh, "The hardware failed to initialize.");
					return;
				}
				fireDeviceDriverListenerDeviceReady(this, eh);
				bug.logMessage(this, "calling evaAcquireImage with handle = " + eh.systemHandle);
				res = evaAcquireImage(eh.systemHandle);
				bug.logMessage(this, "evaAcquireImage result = " + res);
				if (res != 0) return;
				acquireMediaThread.terminate();
				shutDownEvaDevice(eh);
				fireDeviceDriverListenerDeviceError(this, eh, "An error occured during image capture startup.");
				return;
			} catch (UnsatisfiedLinkError ex) {
				// A native call that cannot be linked asks the application to shut down, wrapping
				// the error in an ApplicationException.
				Application.getUtilities().requestApplicationShutdown(new ApplicationException("A severe error occured with the EVA hardware.","The driver is missing or improperly installed.",ex));
			} catch (ApplicationException ex2) { 
				Application.getUtilities().requestApplicationShutdown(ex2);
			} finally {
				bug.logMessage(this, "Ending startAcquire");
			}
		}
        
        /**
         * One pass of the wait command. A 0 result with status 0 is treated as failure. A nonzero
         * status ends the wait loop so that get runs. A nonzero result with status 0 does nothing,
         * so the loop polls again.
         */
        private synchronized void waitForMedia(EvaHandle eh) {
			bug.logMessage(this, "Starting waitForMedia");
			// THIS FUNCTION RUNS IN THE THREAD
			try { 
				// The one-element array receives the status that the native call writes.
				int[] statusCode = {0};					
				int res = evaGetCapStatus(eh.systemHandle, statusCode);
				if (res == 0 && statusCode[0] == 0) {	//check the status
					acquireMediaThread.terminate();
					shutDownEvaDevice(eh);
					fireDeviceDriverListenerDeviceError(this, eh, "Check status failed. Image capture aborted.");
					return;
				}					
				if (statusCode[0] != 0) {					
					acquireMediaThread.finishCommandLoop();
				}
			} catch (UnsatisfiedLinkError ex) {
				Application.getUtilities().requestApplicationShutdown(new ApplicationException("A severe error occured with the EVA hardware.","The driver is missing or improperly installed.",ex));
			} catch (ApplicationException ex2) { 
				Application.getUtilities().requestApplicationShutdown(ex2);
			} finally {
				bug.logMessage(this, "Closing waitForMedia");
			}
		}
        
        /**
         * Last capture command, reached after waitForMedia has seen a nonzero status. The finally
         * block ends the exposure and closes the device only if it is still open, because the
         * failure paths have already closed it.
         */
        private synchronized void acquireMedia(EvaHandle eh) {
			bug.logMessage(this, "Starting acquireMedia");
			// THIS FUNCTION RUNS IN THE THREAD
			try {
				fireDeviceDriverListenerDeviceCaptureStarted(this, eh);				
				// Four bytes are read per pixel, so a 1000 by 1500 sensor gives 6,000,000 bytes.
				// tempOut has the same size so the filter can write its output into it.
				int dataSize = eh.deviceData.saberInfo.Width * eh.deviceData.saberInfo.Height * 4;
				byte [] imageData = new byte[dataSize];
				byte[] tempOut = new byte[dataSize];			
				bug.logMessage(this, "calling evaGetImgData with handle = " + eh.systemHandle);
				// FPN_POLY_FLAG is read at capture time. The radio listener writes it as soon as
				// the selection changes, so while the preference dialog is open this call uses the
				// last radio choice; closing the dialog puts back the stored one.
				int res = saberGetImgData(eh.systemHandle, dataSize, imageData, FPN_POLY_FLAG);	//get the save image data
				bug.logMessage(this, "evaGetImgData result = " + res);
				if (res == 0) {
					acquireMediaThread.terminate();
					shutDownEvaDevice(eh);
					fireDeviceDriverListenerDeviceError(this, eh,"Check status failed. Image capture aborted.");
					return;
				}					
				//check to see if use wants image to be filtered
				if(useFilter) {//then filter
					// The filter's result shows whether it produced output. A result of 0 keeps
					// the unfiltered buffer.
					int bpp = 16;		//number of bits per pixel
					int height = eh.deviceData.saberInfo.Height;
					int width = eh.deviceData.saberInfo.Width;
					int pixelCount = eh.deviceData.saberInfo.Height * eh.deviceData.saberInfo.Width;
					int result = filter.improveEvaImage(imageData, tempOut, bpp, height, width, pixelCount);	//filter the image data
					if(result != 0) {//filters were applied, so use tempOut as our imageData				
						imageData = tempOut;
					}
				}
				BufferedImage bf = new BufferedImage(eh.deviceData.saberInfo.Width, eh.deviceData.saberInfo.Height, BufferedImage.TYPE_USHORT_GRAY);
				WritableRaster wr = bf.getRaster();
				int k = 0;
				for(int y=0; y<eh.deviceData.saberInfo.Height; y++) {
					for(int x=0; x<eh.deviceData.saberInfo.Width; x++) {
						// Each pixel is the first two bytes of its four-byte group, read
						// little-endian, keeping only the low 12 bits. Bytes 0x34 and 0x12 give
						// 0x1234 = 4660, which masks to 0x234 = 564. The other two bytes are
						// skipped by advancing k by 4.
						int val = (imageData[k] & 0x000000FF) + ((imageData[k+1] & 0x000000FF) * 256);
						val = val & 0xFFF; //make sure only lower 12 bits
						wr.setSample(x, y, 0, val);
						k = k + 4;
					}
				}
				ImageWrapper iw = new ImageWrapper();
				iw.setSourceImage(bf);
				// The unprocessed image goes to the recovery service before any treatment is
				// attached.
				imageRecoveryService.saveImageNow(bf);
				// Each stack slot receives the result of its own getTreatmentStack call.
				iw.setDeviceTreatmentStack(treatmentService.getTreatmentStack());
				iw.setPreTreatmentStack(treatmentService.getTreatmentStack());
				iw.setTreatmentStack(treatmentService.getTreatmentStack());
				iw.setAnnotationStack(treatmentService.getAnnotationStack());
				iw.setMetaDataStack(treatmentService.getMetaDataStack());
				// The TIFF is written from the final image as it stands at this point, before the
				// calibration, the file treatments and the white square below are added.
				if(wantRawImage)
				{
					iw.getFinalImage();
					saveTifFile(iw);
				}
				// eva.txt is resolved against the working directory. When it exists, it lists the
				// pre-treatments; otherwise only window.level.gamma is added after calibration.
				File aFile = new File("eva.txt");				
				
				OperatorStack deviceStack = iw.getDeviceTreatmentStack();
				OperatorStack pretreatmentStack = iw.getPreTreatmentStack();
				int size = bf.getWidth();
				// Physical calibration is always the first operator added here. It is initialised
				// with the image width and a value chosen by sensor Type: 30.0 for Type 1, 36.0
				// for any other type.
				PhysicalCalibrationTreatment conversionTreatment = (PhysicalCalibrationTreatment)treatmentService.getTreatment("physicalcalibration");
				if(currentHandle.deviceData.saberInfo.Type == 1) 
					conversionTreatment.initData(30.0, size);
				else
					conversionTreatment.initData(36.0, size);
				pretreatmentStack.addOperator(conversionTreatment);
				if(!aFile.exists())
				{
					pretreatmentStack.addOperator(treatmentService.getTreatment("window.level.gamma"));
				}
				else
				{
					try
					{
						BufferedReader in = new BufferedReader(new FileReader(aFile));//attempt to open config file for eva
						String temp = "";
						String[] split = null;
						try
						{
						// Each line holds a treatment name, optionally followed by comma-separated
						// arguments. "gamma,1.2" splits into gamma and 1.2 and initialises
						// GammaTreatment with 1.2. A name not listed below is skipped without a
						// log entry.
						while((temp = in.readLine()) != null)
						{
							split = null;
							if(temp.contains(","))//comma means multiple arguments
							{
								split = temp.split(",");
								temp = split[0];
							}
							
							// The "//" check runs on the name part only. "//gamma,1.2" is skipped,
							// but "gamma,1.2 //x" is read with the argument "1.2 //x", which fails
							// to parse and is logged.
							if(!temp.contains("//"))//lines containing // are commented out, so skip them
							{
								// Argument shapes: contrast, gamma and sharpen take one number;
								// despeckle takes text and an integer; soften takes text, a number
								// and an integer; edge.enhancement takes two texts; unsharpen
								// takes a number and an integer; the other names take none.
								try
								{
									// Names match ignoring case. A name that needs arguments but
									// has no comma leaves split null, so reading split[1] throws
									// and the RuntimeException handler logs it. For example,
									// "contrast" on its own is logged and not applied.
									if(temp.equalsIgnoreCase("window.level.gamma"))
										pretreatmentStack.addOperator(treatmentService.getTreatment(temp));
									else if(temp.equalsIgnoreCase("contrast"))
									{
										ContrastTreatment operator = (ContrastTreatment)treatmentService.getTreatment(temp);
										operator.initData(Double.parseDouble(split[1]));
										pretreatmentStack.addOperator(operator);
									}
									else if(temp.equalsIgnoreCase("gamma"))
									{
										GammaTreatment operator = (GammaTreatment)treatmentService.getTreatment(temp);
										operator.initData(Double.parseDouble(split[1]));
										pretreatmentStack.addOperator(operator);
									}
									else if(temp.equalsIgnoreCase("linear.stretch"))
										pretreatmentStack.addOperator(treatmentService.getTreatment(temp));
									else if(temp.equalsIgnoreCase("equalization"))
										pretreatmentStack.addOperator(treatmentService.getTreatment(temp));
									else if(temp.equalsIgnoreCase("despeckle"))
									{
										DespeckleTreatment operator = (DespeckleTreatment)treatmentService.getTreatment(temp);
										operator.initData(split[1], Integer.parseInt(split[2]));
										pretreatmentStack.addOperator(operator);
									}
									else if(temp.equalsIgnoreCase("soften"))
									{
										SoftenTreatment operator = (SoftenTreatment)treatmentService.getTreatment(temp);
										operator.initData(split[1], Double.parseDouble(split[2]), Integer.parseInt(split[3]));
										pretreatmentStack.addOperator(operator);
									}
									else if(temp.equalsIgnoreCase("sharpen"))
									{
										SharpenTreatment operator = (SharpenTreatment)treatmentService.getTreatment(temp);
										operator.initData(Double.parseDouble(split[1]));
										pretreatmentStack.addOperator(operator);
									}
									else if(temp.equalsIgnoreCase("auto.crop"))
										pretreatmentStack.addOperator(treatmentService.getTreatment(temp));
									else if(temp.equalsIgnoreCase("edge.enhancement"))
									{
										EdgeEnhancementTreatment operator = (EdgeEnhancementTreatment)treatmentService.getTreatment(temp);
										operator.initData(split[1], split[2]);
										pretreatmentStack.addOperator(operator);
									}
									else if(temp.equalsIgnoreCase("brightness.contrast.gamma"))
										pretreatmentStack.addOperator(treatmentService.getTreatment(temp));
									else if(temp.equalsIgnoreCase("local.linear.stretch"))
										pretreatmentStack.addOperator(treatmentService.getTreatment(temp));
									else if(temp.equalsIgnoreCase("unsharpen"))
									{
										UnSharpenTreatment operator = (UnSharpenTreatment)treatmentService.getTreatment(temp);
										operator.initData(Double.parseDouble(split[1]), Integer.parseInt(split[2]));
										pretreatmentStack.addOperator(operator);
									}
									else if(temp.equalsIgnoreCase("invert"))
										pretreatmentStack.addOperator(treatmentService.getTreatment(temp));
								}
								catch(ApplicationException ex)
								{
									// A name the treatment service rejects is logged. The
									// other treatments in the file are still applied.
									bug.logMessage(this, "Invalid Treatment name:" + temp);
								}
								catch(RuntimeException ex)
								{
									// Missing or unreadable arguments are logged the same way.
									bug.logMessage(this, "Invalid Treatment arguments:" + temp);
								}
							}
						}
						}
						finally
						{
							// The reader is closed even when readLine fails with an IOException.
							in.close();
						}
					}
					catch (FileNotFoundException e)
					{
						bug.logMessage(this, e.toString());
					}
					catch (IOException e)
					{
						bug.logMessage(this, e.toString());
					}
				
				}
				// The white square goes on the device stack after all pre-treatments have been
				// added.
				deviceStack.addOperator((WhiteSquare)treatmentService.getTreatment("white.square"));//add the white square to the device stack
				
				iw.getFinalImage();// need this to make the finalimage work


				// The exposure service sets up the metadata keys before the fixed values below are
				// written. The serial number comes from the hardware info read when the device was
				// opened.
				exposureService.setMetaDataKeys(iw);
				String serNumber = Integer.toString(currentHandle.deviceData.saberInfo.SerialNo);
				iw.setMetaDataValue("hardware.manufacturer","ImageWorks");
				iw.setMetaDataValue("hardware.manufacturer.model.name","EVA");
				iw.setMetaDataValue("hardware.device.sn",serNumber);
				iw.setMetaDataValue("image.modality","DX");
				iw.setMetaDataValue("image.type","ORIGINALPRIMARY");
				iw.setMetaDataValue("hardware.type", "EVA");

				// The image is added to media before listeners hear captureComplete, so a listener
				// calling getMediaItem finds it.
				media.add(iw);
				fireDeviceDriverListenerDeviceCaptureComplete(this, eh);	//let listeners know that we're done
			} catch (UnsatisfiedLinkError ex) {
				Application.getUtilities().requestApplicationShutdown(new ApplicationException("A severe error occured with the EVA hardware.","The driver is missing or improperly installed.",ex));
			} catch (ApplicationException ex2) { 
				Application.getUtilities().requestApplicationShutdown(ex2);
			} finally { 
				bug.logMessage(this, "Closing acquireMedia");
				// finish and shutdown device.
				if(eh.isInitOk()) {
					evaFinishExp(eh.systemHandle);
					shutDownEvaDevice(eh);
				}
			}
		}

		/**
		 * The dialog is queued on the event thread, so the capture thread does not wait for the
		 * user to close it.
		 */
		private void reportTifError(final Exception ex) {
			bug.logMessage(this, ex.toString());
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(Application.getJFrame(), "The raw TIFF image could not be saved: " + ex.getMessage());
				}
			});
		}

		/**
		 * Writes the final image as a TIFF through JAI into the working directory. The file is
		 * named evaRawImage plus the current date text, with colons turned into hyphens. Any
		 * failure is logged and shown to the user, and the capture carries on.
		 */
		private void saveTifFile(ImageWrapper iw) {
			// colons are not allowed in file names on Windows
			String addedInformation = new Date().toString().replace(':', '-');
			File file = new File("evaRawImage" + addedInformation + ".tif");
			try	{
				FileOutputStream os = null;
				BufferedImage bi = null;
				TIFFEncodeParam param = new TIFFEncodeParam();
				// The final image is rendered into a BufferedImage for encoding. Errors from
				// rendering or writing are reported to the user.
				bi = iw.getFinalImage().createInstance().getAsBufferedImage();	//get the final image
				os = new FileOutputStream(file.getPath());
				try {
				os.flush();																//set a flush to clear out any old data
				// JAI's encode operation writes the image to the open stream in TIFF format with
				// default encoding parameters.
				RenderedOp op = JAI.create("encode", bi, os, "tiff", param);			//use jai to write the image to disk
				if(os != null) {														//if the output stream is not null
					os.flush();															//flush one more time
					os.close();															//close the file
					}
				if(op != null) op.dispose();											//dispose the image
				} finally {
					os.close();
				}
			} catch(ApplicationException ex) {
				reportTifError(ex);
			} catch(FileNotFoundException fe) {
				reportTifError(fe);
				
			} catch(IOException ie) {
				reportTifError(ie);
				
			}
			
		}
        /**
         * If the set from the factory is empty, a "no controls" label is added. The panel is
         * revalidated and repainted because this runs after the panel has already been handed out.
         */
        private void getMainPanelControls(JPanel controls) throws ApplicationException {
            GuiParameterSet groupA = (GuiParameterSet) parameterService.GUIParameterFactory("GuiParameterSet", myBundle.getString("main.control.set.label") + currentHandle.getLocalizedLabel(), myBundle.getString("main.control.set.tooltip"), 0, true);
            
            //if the list is empty, lets let the user know that no eva controls exist for this particular device
            if(groupA.size() == 0) {
		    		GuiParameterLabel infoLabel = (GuiParameterLabel) parameterService.GUIParameterFactory("GuiParameterLabel", myBundle.getString("control.none.label"), myBundle.getString("control.none.tooltip"), 0, false);
		    		infoLabel.setText(myBundle.getString("control.none.label"));
		    		groupA.add(infoLabel);
		    }
		    		 
		    controls.add(groupA.getJPanel());
	    		    		
	    		controls.revalidate(); controls.repaint();
    }
    
    /**
     * Same content as the main panel controls, built into the auxiliary panel.
     */
    private void getAuxPanelControls(JPanel controls) throws ApplicationException {
		
        // Include the basic device controls in a groupbox     
        GuiParameterSet groupA = (GuiParameterSet) parameterService.GUIParameterFactory("GuiParameterSet", myBundle.getString("main.control.set.label") + currentHandle.getLocalizedLabel(), myBundle.getString("main.control.set.tooltip"), 0, true);
		 
		 //if the list is empty, lets let the user know that no eva controls exist for this particular device
		 if(groupA.size() == 0) {
		    		GuiParameterLabel infoLabel = (GuiParameterLabel) parameterService.GUIParameterFactory("GuiParameterLabel", myBundle.getString("control.none.label"), myBundle.getString("control.none.tooltip"), 0, false);
		    		infoLabel.setText(myBundle.getString("control.none.label"));
		    		groupA.add(infoLabel);
		    }
		    		 
		    controls.add(groupA.getJPanel());
	    		    		
	    		controls.revalidate(); controls.repaint();
    }
    
    
	/**
	 * 
	 * A Lisa wrapper for the EvaHandle class.
	 * 
	 */
	public class EvaHandle extends DeviceHardwareHandle {
		/**
		 * Set from nativeLibraryPresent when initialize creates the handle.
		 */
		private boolean installed;
	
		private String localizedLabel;
		private int index;
		protected EvaDeviceData deviceData;	// should be valid for use in the about info
		/**
		 * Native handle from evaInitSystem while the device is open, and 0 after
		 * shutDownEvaDevice.
		 */
		protected int systemHandle;
		/**
		 * True between initEvaDevice and shutDownEvaDevice. Both methods check it so that the
		 * device is opened and closed once.
		 */
		protected boolean initOk=false;
	
		public EvaHandle(boolean installed, String label, int ind) {	
			this.installed = installed;
			this.localizedLabel = label;
			this.index = ind;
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
		
		public EvaDeviceData getDeviceData() {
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
        
 
		public boolean usesExternalTrigger() {
			return true;
		}

	}

	/**
	 * 
	 * A Lisa wrapper for the DeviceData class.
	 * For the time being, this class is just a wrapper without any processing
	 * 
	 */
	public class EvaDeviceData implements DeviceData {
		public SaberInfo saberInfo = new SaberInfo();
		public VERSION version = new VERSION();
		
		EvaDeviceData() {
	}
	
		public void fromBytes(byte[] data) throws ApplicationException {
	}
		
		public byte[] toBytes() throws ApplicationException {
			return null;
		}

	}

}
