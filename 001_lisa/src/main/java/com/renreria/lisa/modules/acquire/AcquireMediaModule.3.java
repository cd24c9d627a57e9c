package com.renreria.lisa.modules.acquire;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.drivers.DeviceDriver;
import com.renreria.lisa.modules.drivers.DeviceDriverListener;
import com.renreria.lisa.modules.drivers.DeviceHardwareHandle;
import com.renreria.lisa.modules.drivers.DriverService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.layout.Layout;
import com.renreria.lisa.modules.layout.LayoutService;
import com.renreria.lisa.modules.layout.Placeholder;
import com.renreria.lisa.modules.layout.SchematicDisplayComponent;
import com.renreria.lisa.modules.layout.SchematicEventListener;
import com.renreria.lisa.modules.license.LicenseModule;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.sound.SoundPlayerService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Drives the acquire view and the status light. The state goes to READY when capture is about to
 * start, WAIT while it runs, and NOTREADY on abort, error or a driver change. Driver callbacks are
 * moved onto the Swing event thread.
 */
public class AcquireMediaModule extends Module implements View,
		DeviceDriverListener, SchematicEventListener, MediaSource,
		ThumbnailClickedListener, PreferenceListener, PatientListener,
		PropertiesListener, AcquireMediaService {

	private DebuggerService bug;

	private DriverService driverService;

	private GuiService guiService;

	private LayoutService layoutService;

	private SoundPlayerService soundPlayerService;

	private PatientService patientService;
	
	private ResourceBundle myBundle = null;
	
	// Space separated values summed up to the max age (in years) for pedio
	private String pedioAge;
	
	private FormatService formatService;

	private AcquireGuiPanel ourViewPanel = null;

	private SchematicDisplayComponent schematicDisplayComponent = null;

	// Remember the species associated with the first layout we create (so we
	// know what should trigger a re-sync between species and template).
	private String oldSpeciesKey = "NON-DCM-Other";
	
	// Remember the last placeholder for to acquire recorded image
	private String lastUsedPlaceholder = null;

	// Our raw status action message...
	private String currentStatusMessage = null;

	// This will contain our simple status image
	private JFrame signalLight = null;
	private SignalLightComponent signalLightComponent = null;
	/**
	 * Starts true, so the light is shown the first time it is set up.
	 */
	private boolean signalLightVisible = true;

	// Keep track of the state of the image acquisition device
	private SignalLightComponent.State currentStatusState = SignalLightComponent.State.NOTREADY;

	// This code if for "Real-Time Acquire Order Setter"
	public static int placeholderCounter = 0;
	private static Placeholder locationClickedPrev = null;
	// Keep track of the template we're using (so we can update the currentPlaceholder
	// when combo box selection change.
	private String currentLayoutGeneratorName = null;

	// Keep track of the currently selected placeholder...
	private Placeholder currentPlaceholder = null;

	// Various booleans for tracking our internal state...
	private boolean autoModeActive = false;
	private boolean captureModeActive = false;
	private boolean processingImageData = false;
	private boolean entryCheck = false;
	/**
	 * These counters are static, so every instance shares them. refreshDynamicOrderSetter resets
	 * them together.
	 */
	private static int placeholderRealtimeCounter = 0;
	private static String prevAcquireOrder = "";
	
	/** 
	 * If set, go into Capture mode when deviceCaptureComplete has fired
	 * for the TWAIN driver.
	 */
	boolean twainRestart = false;

	
	// Keep track of the tooth numbering system (from patient)
	// Null means we haven't found the preference yet!
	private String toothNumbering = null;

	/**
	 * A combo box entry. toString returns the localized label, so the default renderer shows that
	 * label while generatorName stays the lookup key.
	 */
	class TemplateItem {
		public String localizedLabel;
		public String generatorName;
		
		public TemplateItem(String generatorName, String localizedLabel) {
			this.generatorName = generatorName;
			this.localizedLabel = localizedLabel;
		}
		
		public String toString() {
			return localizedLabel;
		}
	}
	
	/**
	 * Reset the real-time acquire order state and reselect the current
	 * placeholder in the schematic display.
	 */
	public void refreshDynamicOrderSetter() {
		
		placeholderRealtimeCounter = 0;
		placeholderCounter = 0;
		entryCheck = false;
		locationClickedPrev = null;
		prevAcquireOrder = "";
		
        // currentPlaceholder must be non-null here. Only ApplicationException is caught, and it is
        // logged without rethrowing.
        try {
        	schematicDisplayComponent
			.setSelectedPlaceholderName(currentPlaceholder.getName());
		} catch (ApplicationException e) {
			bug.logMessage(this,e.getMessage());
		}
	}

	/**
	 * Update the UI Template pulldown menu list with the available (chooseable)
	 * image templates
	 * 
	 */
	private void updateTemplateList() throws ApplicationException {
		// Remove our action listeners...
		for (ActionListener curListener : ourViewPanel.templateComboBox
				.getActionListeners()) {
			// Every listener is removed before the list is rebuilt. removeAllItems, addItem and
			// setSelectedItem all fire action events, and those would otherwise be handled as a
			// user choice. A single listener is added back at the end.
			ourViewPanel.templateComboBox.removeActionListener(curListener);
		}
		ourViewPanel.templateComboBox.removeAllItems();

		// Default set of templates to use - assume we're not limiting by species
		Set<String> benchmarkLayoutGeneratorNames = null;

		// Get the species name from the current patient entity (if any)
		PatientEntity patEnt = patientService.getCurrentPatient();
		String patSpeciesKey = null;
		if (patEnt != null) {
			patSpeciesKey = patEnt.getPatientSpeciesId();
		}

		// How we limit what is in the list depends on the format...
		if (formatService.isVetFormat()) {
			// For vet, we limit the list to what matches the current
			// patient species
			benchmarkLayoutGeneratorNames = layoutService
					.getLayoutGeneratorNamesBySpecies(patSpeciesKey);
		} else if (formatService.isDentalFormat()) {
			// For dental, we limit the list to what matches the current
			// dental numbering system
			benchmarkLayoutGeneratorNames = layoutService
					.getLayoutGeneratorNameByNumbering(toothNumbering);
		}

		// Get the layoutSpeciesId (in case currentLayoutGeneratorName is set)...
		String layoutSpeciesKey = null;
		if (currentLayoutGeneratorName != null) {
			try {
				Layout curLayout = layoutService
						.getLayout(currentLayoutGeneratorName);
				if (curLayout != null) {
					layoutSpeciesKey = curLayout.getSpecies();
				}
			}catch (ApplicationException e) {
				// On failure layoutSpeciesKey stays null, and the vet check below treats that as a
				// layout without a species.
				bug.logMessage(this,e.getLocalizedMessage());
			}
		}
		
		// Calculate the specie key in a format neutral way...
		if (formatService.isVetFormat()) {
			// Ok, handle this for vet
			if ((patSpeciesKey != null) && (layoutSpeciesKey != null)
					&& (patSpeciesKey.equals(layoutSpeciesKey))) {
				// No need to do anything as we're already in sync
				oldSpeciesKey = patSpeciesKey;
			} else if ((patSpeciesKey != null) && (oldSpeciesKey != null)
					&& (oldSpeciesKey.equals(patSpeciesKey))
					&& (layoutSpeciesKey == null)) {
				// Species unchanged and the layout has no species, keep it
			} else {
				// No layout is set or we need to fire the re-sync logic...
				// This is where the magic happens...
				currentLayoutGeneratorName = layoutService
						.getDefaultLayoutGeneratorNameBySpecies(patSpeciesKey);
				// Remembering the species means the next refresh sees it unchanged and keeps the
				// chosen layout. If the patient's species differs from the layout's, for example a
				// dog patient on a cat layout, the layout is reset to the species default.
				oldSpeciesKey = patSpeciesKey;
			}
		} else if (formatService.isDentalFormat()) {
			// Ok, handle this for dental
			if (currentLayoutGeneratorName == null) {
				// No layout is set, this is where the magic
				// happens...
				if (patEnt != null) {
					
					if ( patEnt.getPatientDOB() != null) {
						// Unboxes the stored date of birth, which Date reads as milliseconds since
						// the epoch.
						long dobLong = patEnt.getPatientDOB();
						Date dobDate = new Date(dobLong);
						Date toDate = new Date();
						
						long daysDifference = LicenseModule.getDaysDiff(toDate, dobDate);
						// pedioAge must hold whole numbers separated by single spaces, because
						// every token goes through Long.parseLong and a token that isn't a number
						// throws NumberFormatException. The tokens are summed, so "3 2" gives a
						// maxAge of 5.
						String[] arAge = pedioAge.split(" ");
						long maxAge = 0;
						for (String age : arAge) {
							maxAge += Long.parseLong(age);
						}
						
						// Age is compared in days, with a year counted as 365 days. For a maxAge
						// of 5 the limit is 1825, so a patient between 2 and 1824 days old gets
						// the pedio layout. A patient at 1825 days or more falls back to the
						// numbering default.
						if ((daysDifference>1) && (daysDifference < maxAge*365)) 
							currentLayoutGeneratorName = "Pedio Full Mouth Examination";
						else
							currentLayoutGeneratorName = layoutService.getDefaultLayoutGeneratorNameByNumbering(toothNumbering);
					}
					else
						currentLayoutGeneratorName = layoutService
							.getDefaultLayoutGeneratorNameByNumbering(toothNumbering);
				}
			}
		}

		// Ensure that the template set matches the limits given above.  If not,
		// override it - most likely caused by a bad patient species choice...
		if ((currentLayoutGeneratorName != null)
				&& (!benchmarkLayoutGeneratorNames
						.contains(currentLayoutGeneratorName))) {
			// Any name not in the allowed set is dropped here, including the pedio layout and a
			// kept vet choice. The loop below then falls back to the first listed layout.
			currentLayoutGeneratorName = null;
		}

		// This should ALWAYS point to the correct selected layout everytime the
		// combo box get refreshed...
		for (String layoutGeneratorName : benchmarkLayoutGeneratorNames) {
			Layout curLayout = layoutService.getLayout(layoutGeneratorName);
			String localizedLayoutName = curLayout.getLocalizedLabel();

			// Debug for now...
			bug.logMessage(this, "Template name: " + layoutGeneratorName
					+ ", local label: " + localizedLayoutName);

			TemplateItem ti = new TemplateItem(layoutGeneratorName, localizedLayoutName);			
			// Add curLayout to the template name list...
			ourViewPanel.templateComboBox.addItem(ti);

			// This also covers the case where no name survived the checks above: the first listed
			// layout becomes the selection.
			if (currentLayoutGeneratorName == null) {
				// Use first found named layout as default
				currentLayoutGeneratorName = layoutGeneratorName;

				// Set the combo box to reflect this
				ourViewPanel.templateComboBox.setSelectedItem(ti);
			} else if (currentLayoutGeneratorName
					.equals(layoutGeneratorName)) {
				// Select if current match
				ourViewPanel.templateComboBox.setSelectedItem(ti);
			}
		}
			
		// Reset the layout to be the # to be used
		setLayoutPlaceholder(currentLayoutGeneratorName, lastUsedPlaceholder, true);

		// Add action listener...
		ourViewPanel.templateComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				// User changed the selection in the combo box...
				TemplateItem ti=(TemplateItem)ourViewPanel.templateComboBox.getSelectedItem();
			     String templateName =ti.generatorName;

				// This runs before the layout changes, so it reselects the placeholder that was
				// current under the previous template.
				refreshDynamicOrderSetter();
				bug.logMessage(this, "combo box selection: "
						+ templateName);				
				// Update the selected layout accordingly (but don't force
				// changing the selected placeholder!)
				try {
					setLayoutPlaceholder(templateName, null, false);
				} catch (ApplicationException appEx) {
					// actionPerformed cannot throw checked exceptions, so a failure to switch
					// layouts shuts the application down.
					Application.getInstance()
							.requestApplicationShutdown(appEx);
				}
			}
		});
	}

	/**
	 * Update the driver panel within the UI.
	 * 
	 */
	private void updateDriverPanel() throws ApplicationException {
		// Now we can get our driver panel (if any):
		if (ourViewPanel == null || ourViewPanel.deviceScrollPane == null) {
			// Without a panel nothing is updated, including the status.
			return;
		}
		
		DeviceDriver curDriver = driverService.getCurrentDeviceDriver();
		DeviceHardwareHandle curHandle = driverService.getCurrentHardware();
		if (curDriver != null) {
			JPanel driverPanel = curDriver.getJPanel(curHandle);
			if (driverPanel == null) {
				// No controls available, tell user:
				String myNoControlsMsg = myBundle
						.getString("acquire.device.driver.no.controls.text");
				JLabel label = new JLabel(myNoControlsMsg);
				label.setHorizontalAlignment(SwingConstants.CENTER);
				ourViewPanel.deviceScrollPane.setViewportView(label);
			} else {
				// Update the scroll pane with the driver's contents
				bug.logMessage(this, "Updating the driver display panel...");
				ourViewPanel.deviceScrollPane.setViewportView(driverPanel);
				bug.logMessage(this, "Returned fr0m updating the driver display panel.");
			}
		} else {
			// No driver available, tell user:
			String myNoDriverMsg = myBundle
					.getString("acwuire.no.device.selected.text");
			JLabel label = new JLabel(myNoDriverMsg);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			ourViewPanel.deviceScrollPane.setViewportView(label);
		}

		// Change our state to be not ready
		setMainImage(null);
		setNotReadyStatus();

		// Make sure UI refreshes correctly
		ourViewPanel.sidePanel.revalidate();
		ourViewPanel.sidePanel.repaint();

	}

	/**
	 * Update our button... based on our state.
	 * 
	 */
	private void updateToolbarButtons() throws ApplicationException {
		// Default "do nothing" when there is no view panel:
		if (ourViewPanel == null) {
			return;
		}

		// Now we need to determine whether or not we're ready or
		// waiting on a device...
		if (currentStatusState == SignalLightComponent.State.NOTREADY) {
			// ALL buttons should be available
			ourViewPanel.emergencyPatientButton.setEnabled(true);
			ourViewPanel.skipButton.setEnabled(true);
			ourViewPanel.retakeButton.setEnabled(true);
			ourViewPanel.wakeupButton.setEnabled(true);
			ourViewPanel.sleepButton.setEnabled(true);

			// Grab Buttons should only show when camera stopped, Stop should be
			// reversed...
			if (captureModeActive) {
				// In capture mode the grab buttons stay disabled until capture stops.
				ourViewPanel.beginContinuousGrabButton.setEnabled(false);
				ourViewPanel.beginSingleGrabButton.setEnabled(false);
				ourViewPanel.stopButton.setEnabled(true);
			} else {
				ourViewPanel.beginContinuousGrabButton.setEnabled(true);
				ourViewPanel.beginSingleGrabButton.setEnabled(true);
				ourViewPanel.stopButton.setEnabled(true);
			}
		} else if (currentStatusState == SignalLightComponent.State.WAIT) {
			// Cannot do anything
			ourViewPanel.emergencyPatientButton.setEnabled(false);
			ourViewPanel.beginSingleGrabButton.setEnabled(false);
			ourViewPanel.beginContinuousGrabButton.setEnabled(false);
			ourViewPanel.skipButton.setEnabled(false);
			ourViewPanel.retakeButton.setEnabled(false);
			ourViewPanel.wakeupButton.setEnabled(false);
			ourViewPanel.sleepButton.setEnabled(false);
		} else if (currentStatusState == SignalLightComponent.State.READY) {
			// Most buttons except the grab buttons
			ourViewPanel.emergencyPatientButton.setEnabled(true);
			ourViewPanel.beginSingleGrabButton.setEnabled(false);
			ourViewPanel.beginContinuousGrabButton.setEnabled(false);
			ourViewPanel.skipButton.setEnabled(true);
			ourViewPanel.retakeButton.setEnabled(true);
			ourViewPanel.wakeupButton.setEnabled(true);
			ourViewPanel.sleepButton.setEnabled(true);

			if (captureModeActive) {
				ourViewPanel.stopButton.setEnabled(true);
			} else {
				ourViewPanel.stopButton.setEnabled(true);
			}
		}
	}

	/**
	 * Rebuild our status text. We use the state of the application to calculate
	 * out status text so users have nice clean messages to read.
	 * 
	 * @param newStatus
	 *            you can choose to override our status by providing
	 *            "something more" than what we provide...
	 */
    private void updateStatusText(String newStatus) throws ApplicationException {
		// Default "do nothing" when there is no view panel:
		if (ourViewPanel == null) {
			return;
		}

		// Our new status text will consist of the current
		// placeholder, status and action message...
		StringBuffer buffy = new StringBuffer();

		if (currentPlaceholder != null) {
			// Append our "Acquiring Image of ..." prefix:
			// Only append if there's no error message
			if (newStatus == null
					|| (!newStatus.contains("error"))) 
			{
				String placeHolder = currentPlaceholder.getLocalizedLabel();
				buffy.append(myBundle.getString("acquire.status.message3"));
				buffy.append(" ");
				buffy.append(placeHolder);
				buffy.append(".  ");				
			}
				
		}

        // Now append our traffic light state...
		if (currentStatusState != SignalLightComponent.State.NOTREADY) {
			if (currentStatusState == SignalLightComponent.State.WAIT) {
                buffy.append(myBundle.getString("acquire.status.message4"));
                buffy.append("  ");
            }
            else if (currentStatusState == SignalLightComponent.State.READY) {
                buffy.append(myBundle.getString("acquire.status.message5"));
                buffy.append("  ");
            }

        }

		// Is AUTO mode on right now?
		if (autoModeActive) {
			buffy.append(myBundle.getString("acquire.status.message6"));
			buffy.append("  ");
		}

		// Now add the current status message...
		if (newStatus != null) {
			// A non-null status replaces the remembered message. Passing null re-shows the last
			// message, so the set*Status calls keep the previous text.
			currentStatusMessage = newStatus;
		}
		// The result reads as the placeholder prefix, then the light state, then the auto-mode
		// note, then the message, with each part followed by spaces.
		if (currentStatusMessage != null) {
			buffy.append(currentStatusMessage);
		}

		// Update our status label
		ourViewPanel.statusTextArea.setText(buffy.toString());
	}

	/**
	 * 
	 * Configure the signal light. It is a simple, compact stand alone window
	 * that contains a traffic light that indicates the current status of the
	 * device (and acquire system). This makes it easy for technicians to see
	 * what the acquire panel status is without having to navigate to the Acquire
	 * view.
	 * 
	 */
	private void setupSignalLight() {

		if (signalLight == null) {

			// Lazy load this thing, so it doesn't cost anything if not used...
            signalLightComponent = new SignalLightComponent();
			signalLight = new JFrame(myBundle
					.getString("acquire.signal.window.title"));
			signalLight.setAlwaysOnTop(true);
			
			signalLight.getContentPane().setLayout(new BorderLayout());
			signalLight.getContentPane().add(signalLightComponent, BorderLayout.CENTER);

			int width = 200;
			// The window is twice as tall as it is wide: 200 by 400.
			int height = width * 6 / 3;
			signalLight.setSize(width, height);

			// Cannot close this window from the UI, use status panel toggle
			// button for that...
			signalLight.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

			signalLight.addWindowListener(new WindowListener() {
				public void windowActivated(WindowEvent arg0) {
				}

				public void windowClosed(WindowEvent arg0) {
				}

				// With DO_NOTHING_ON_CLOSE the frame never hides itself. Closing is routed through
				// the toggle button so its own action does the hiding.
				public void windowClosing(WindowEvent arg0) {
					// Ok, we can close the window, do this by simulating
					// clicking of the signal toggle button!
					ourViewPanel.signalToggleButton.doClick();
				}

				public void windowDeactivated(WindowEvent arg0) {
				}

				public void windowDeiconified(WindowEvent arg0) {
				}

				public void windowIconified(WindowEvent arg0) {
				}

				public void windowOpened(WindowEvent arg0) {
				}

			});

			int w = signalLight.getWidth();
			int h = signalLight.getHeight();

			// Calculate where we should locate the status window by
			// looking up the location of the main JFrame window and
			// location ourselves in the lower right hand corner:
			
			// Get the screen co-ord of the main application window
			Point appLoc = Application.getJFrame().getLocationOnScreen();
			
			// Get the size of the main application window
			int mainWidth = Application.getJFrame().getWidth();
			int mainHeight = Application.getJFrame().getHeight();
			
			// Now get our top left corner location
			int winx = appLoc.x + mainWidth - w;
			int winy = appLoc.y + mainHeight - h;
			signalLight.setLocation(winx, winy);
		}

		// Set its properties based on the signalVisible...
		signalLight.setVisible(this.signalLightVisible);
	}

	/**
	 * Set the ui to represent the not ready status
	 * 
	 */
	private void setNotReadyStatus() throws ApplicationException {
		if (signalLightComponent != null ) signalLightComponent.setState(SignalLightComponent.State.NOTREADY);
		if (ourViewPanel != null) {
			ourViewPanel.statusPanel.setBackground(Color.RED);
			ourViewPanel.statusButton.setBackground(Color.RED);
			ourViewPanel.statusPanel.repaint();
		}
		// The state is assigned before the two updates below because both of them read
		// currentStatusState.
		currentStatusState = SignalLightComponent.State.NOTREADY;
		updateToolbarButtons();
		updateStatusText(null);
	}

	/**
	 * Turn on the ready light...
	 * 
	 */
	private void setReadyStatus() throws ApplicationException {
		if (signalLightComponent != null ) signalLightComponent.setState(SignalLightComponent.State.READY);
		if (ourViewPanel != null) {
			ourViewPanel.statusPanel.setBackground(Color.GREEN);			
			ourViewPanel.statusButton.setBackground(Color.GREEN);
			ourViewPanel.statusPanel.repaint();
		}
		currentStatusState = SignalLightComponent.State.READY;
		updateToolbarButtons();
		updateStatusText(null);
		// Of the three status setters, only the READY transition plays a sound.
		soundPlayerService.playCommonSound(3);
	}

	/**
	 * Set the wait button on...
	 * 
	 */
	private void setWaitStatus() throws ApplicationException {
		if (signalLightComponent != null ) signalLightComponent.setState(SignalLightComponent.State.WAIT);
		if (ourViewPanel != null) {
			ourViewPanel.statusPanel.setBackground(Color.ORANGE);
			ourViewPanel.statusButton.setBackground(Color.ORANGE);
			ourViewPanel.statusPanel.repaint();
		}
		currentStatusState = SignalLightComponent.State.WAIT;
		updateToolbarButtons();
		updateStatusText(null);
	}

	// -------=========< DEVICE DRIVER LISTENER >=========-------

	/**
	 * This event fires before device capture starts.
	 */
	public void deviceCaptureWillStart(final DeviceDriver driver,
			final DeviceHardwareHandle handle) {
		bug.logMessage(this, "deviceCaptureWillStart event");
		// Important to do all this in the UI thread
		SwingUtilities.invokeLater(new Runnable() {
			// Swing components may only be touched on the event dispatch thread, so driver
			// callbacks queue their work there.
			public void run() {
				try {
					// The guard keeps repeated start events from replaying the ready sound.
					if(currentStatusState != SignalLightComponent.State.READY){
						setReadyStatus();
						// Inside the anonymous classes, "this" is the Runnable or TimerTask, so
						// that object is passed to logMessage as the source.
						bug.logMessage(this,"AcquireMediaModule - processingImageData =" + processingImageData);
					}
				} catch (ApplicationException e) {
					bug.logMessage(this,e.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * This event fires when the device is in the middle of capturing the image
	 */
	public void deviceCaptureStarted(final DeviceDriver driver,
			final DeviceHardwareHandle handle) {
		bug.logMessage(this, "deviceCaptureStarted event");
		// Important to do all this in the UI thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					setWaitStatus();
					soundPlayerService.playCommonSound(6);
					bug.logMessage(this,"AcquireMediaModule - processingImageData =" + processingImageData);					
				} catch (ApplicationException appEx) {
					bug.logMessage(this,appEx.getLocalizedMessage());
				}
			}
		});

		// Important: Do NOT TOUCH UI STUFF HERE, RENDERING NEEDS TO HAPPEN IN
		// THE EVENT QUEUE!
	}

	/**
	 * This event fires when each frame of a multi-frame (video) acquisition
	 * event is completed.
	 */
	public void deviceCaptureFrame(DeviceDriver driver,
			DeviceHardwareHandle handle, int frameNum) {
		// Nothing to do
	}

	/**
	 * Once we've received this, we're ready for data from the device
	 * 
	 */
	public void deviceCaptureComplete(final DeviceDriver driver,
			final DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "deviceCaptureComplete event");
		// Handle this request on the Swing Event handler thread...
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// Get our image(s)...
					processCapturedImages(driver, handle);
					
					// Restart capture mode if it is the TWAIN driver.
					// Has to be done as late as possible.
					if (twainRestart && driverService.getCurrentDeviceDriver().getLocalizedLabel().contains("TwainDriver")) {	
						TimerTask restart = new TimerTask() {
							public void run() {
								try {
									AcquireMediaModule.this.initiateCaptureMode();
								} catch (ApplicationException e) {
									bug.logMessage(this, "Timer Event error - trying to restart TWAIN device.");									
								}
							}
						};
						// java.util.Timer runs the task on its own thread 2000 ms later, so
						// initiateCaptureMode runs off the Swing event thread. Its failure is only
						// logged.
						Timer timer = new Timer();
				        timer.schedule(restart, 2000);			   
					}			    			    
					
				} catch (ApplicationException appEx) {
					// A failure while processing the captured images shuts the application down.
					Application.getInstance().requestApplicationShutdown(appEx);
				}

			}
		});

		// Important: Do NOT TOUCH UI STUFF HERE, RENDERING NEEDS TO HAPPEN IN
		// THE EVENT QUEUE!
	}

	/**
	 * This event is fired whenever a capture attempt is aborted.
	 * 
	 */
	public void deviceCaptureAborted(final DeviceDriver driver,
			final DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "deviceCaptureAborted event");
		// Handle this request on the Swing Event handler thread...
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// The flags are cleared before setNotReadyStatus so the toolbar update sees
					// capture mode off and enables the grab buttons.
					captureModeActive = false;
					processingImageData = false;
					autoModeActive = false;
					setNotReadyStatus();
					guiService.setGuiWait(false);
					
					// On abort, the end event fires last, after all state is cleared.
					fireAcquireMediaListenerAcquireEndEvent();
					
					
				} catch (ApplicationException appEx) {
					Application.getInstance().requestApplicationShutdown(appEx);
				}

			}
		});
	}

	/**
	 * This method is called when the currently active/selected device for the
	 * active driver changes.
	 * 
	 */
	public void newDeviceSelected(DeviceDriver driver,
			DeviceHardwareHandle handle) throws ApplicationException {
		bug.logMessage(this, "newDeviceSelected (deviceSelected) event received.");

		// Handling this event is simple, re-acquire our driver panel:
		bug.logMessage(this, "Calling updateDriverPanel from newDeviceSelected event..."); 
		// Runs on the caller's thread, unlike the other driver callbacks, which are queued with
		// invokeLater.
		updateDriverPanel();
		bug.logMessage(this, "Returned from call to updateDriverPanel from newDeviceSelected event.");
	}

	/**
	 * This method is called on all listeners when the currently active/selected
	 * device for the active driver is deselected.
	 */
	public void deviceDeselected(DeviceDriver driver, DeviceHardwareHandle handle)
			throws ApplicationException {
		bug.logMessage(this, "deviceDeselected event received.");
		// No code needed for this event, we can ignore it.
	}

	/**
	 * Whenever a device (or driver) error occurs, this method is fired so we
	 * can react to it.
	 * 
	 */
	public void deviceError(final DeviceDriver driver,
			final DeviceHardwareHandle handle, final String errorDisplayMessage)
			throws ApplicationException {
		bug.logMessage(this, "deviceError event");
		// Handle this request on the Swing Event handler thread...
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// Play an error noise accordingly
					soundPlayerService.playCommonSound(4);
					// Reset our buttons and the view...
					captureModeActive = false;
					processingImageData = false;
					
					// On error, the end event fires before autoModeActive is cleared and before
					// the status changes, so listeners still see auto mode on.
					fireAcquireMediaListenerAcquireEndEvent();
					
					autoModeActive = false;
					setNotReadyStatus();
					// Replaces the remembered message that setNotReadyStatus just showed, so the
					// error text persists through later status changes.
					updateStatusText(myBundle.getString("acquire.device.error.text"));
					guiService.setGuiWait(false);
					
				} catch (ApplicationException appEx) {
					Application.getInstance().requestApplicationShutdown(appEx);
				}

			}
		});
	}
}
