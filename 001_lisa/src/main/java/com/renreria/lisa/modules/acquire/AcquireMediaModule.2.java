package com.renreria.lisa.modules.acquire;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.drivers.DeviceDriver;
import com.renreria.lisa.modules.drivers.DeviceDriverListener;
import com.renreria.lisa.modules.drivers.DeviceHardwareHandle;
import com.renreria.lisa.modules.drivers.DriverService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.iconhelpers.IconHelperService;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.image.ImageDisplayPanel;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.image.TreatmentStack;
import com.renreria.lisa.modules.image.comment.ImageCommentService;
import com.renreria.lisa.modules.image.filmstrip.Filmstrip;
import com.renreria.lisa.modules.image.filmstrip.FilmstripService;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.layout.LayoutService;
import com.renreria.lisa.modules.layout.Placeholder;
import com.renreria.lisa.modules.layout.SchematicDisplayComponent;
import com.renreria.lisa.modules.layout.SchematicEventListener;
import com.renreria.lisa.modules.license.LicenseModule;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class AcquireMediaModule extends Module implements View, DeviceDriverListener, SchematicEventListener, MediaSource, ThumbnailClickedListener, PreferenceListener, PatientListener, PropertiesListener, AcquireMediaService
{
	private static final Color HEADER_COLOR = Color.LIGHT_GRAY;

	private DriverService driverService;
	private IconGeneratorService iconService;
	private LayoutService layoutService;
	private FilmstripService filmstripService;
	private PropertiesService propertiesService;
	private OrmService ormService;
	private IconHelperService iconHelperService;
	private ModeService modeService;
	private ResourceBundle myBundle=null;
	private LicenseModule licenseModule;
	private ImageCommentService imageCommentService;
	private FormatService formatService;
	private TreatmentService treatmentService;

	
	private AcquireGuiPanel ourViewPanel=null;
	private boolean defaultSidePanelVisibility = true;
	
	LocationSchematics locationSchematics=null;
	
	private SchematicDisplayComponent schematicDisplayComponent=null;
	
	private boolean signalLightVisible = true;
	
	private List<MediaSourceWrapper> currentAcquiredMedia=null;
	
	private ImageDisplayPanel imageDisplayPanel=null;
	
	public Filmstrip ourFilmStrip=null;
	
	private String currentLayoutGeneratorName=null;
	
	private boolean autoModeActive=false;
	private boolean captureModeActive = false;
	private boolean processingImageData = false;
	private int imagesCaptured = 0;
	
	/**
	 * The arrays have fixed sizes of 50 ints and 20 placeholders and are never resized here.
	 */
	public class LocationSchematics
	{
		int[] a=new int[50];
		Placeholder[] p=new Placeholder[20];
	
	}
	

	/**
	 * Builds the whole acquire view and wires every listener. myBundle and all service fields must
	 * be set before this runs, because they are used without null checks. Each call replaces the
	 * panel, the schematic and the filmstrip.
	 */
	private void generateOurViewPanel() throws ApplicationException
	{
		// A new LocationSchematics is created on every generation, so earlier entries are dropped.
		locationSchematics=new LocationSchematics();
		// instanciate our view panel
		ourViewPanel=new AcquireGuiPanel();
		
		// disable the status messages button
		ourViewPanel.statusPanel.remove( ourViewPanel.statusButton );
		
		// Using the same size as preferred and minimum keeps the side panel from being squeezed
		// below 400x400.
		Dimension prefDimension = new Dimension(400,400);
		ourViewPanel.sidePanel.setPreferredSize( prefDimension );
		ourViewPanel.sidePanel.setMinimumSize( prefDimension );
		
		// Add the schematic 
		schematicDisplayComponent = new SchematicDisplayComponent( );
		this.schematicDisplayComponent.setLayoutService(this.layoutService);
		
		ourViewPanel.anatomicalSchematicPanel.removeAll();
		// Preferred, maximum and minimum are set to the same size, so the layout cannot stretch
		// the schematic. At 380x280 it fits inside the 400-wide side panel.
		Dimension schematicDimension = new Dimension(380,280);
		
		schematicDisplayComponent.setPreferredSize( schematicDimension );
		schematicDisplayComponent.setMaximumSize( schematicDimension );
		schematicDisplayComponent.setMinimumSize( schematicDimension );
		// myBundle starts as null, so the bundle must be loaded before the panel is generated.
		String noSchematicText = this.myBundle.getString("acquire.template.no.schematic.text");
		schematicDisplayComponent.setNoSchematicLabel( noSchematicText );
		ourViewPanel.anatomicalSchematicPanel.setBackground( Color.WHITE );
		ourViewPanel.anatomicalSchematicPanel.add(this.schematicDisplayComponent, BorderLayout.CENTER);
		// The module listens to schematic events itself.
		schematicDisplayComponent.addSchematicEventListener( this );
		
		// assign i18 tooltip strings to various gui elements
		ourViewPanel.beginContinuousGrabButton.setToolTipText(myBundle.getString("tooltip.continuous.mode.button"));
		ourViewPanel.retakeButton.setToolTipText(myBundle.getString("tooltip.retake.button"));
		ourViewPanel.skipButton.setToolTipText(myBundle.getString("tooltip.next.button"));
		ourViewPanel.stopButton.setToolTipText(myBundle.getString("tooltip.stop.button"));
		ourViewPanel.statusTextArea.setToolTipText(myBundle.getString("tooltip.status.box.area"));
		ourViewPanel.patientHeaderLabel.setToolTipText(myBundle.getString("tooltip.patient.area"));
		ourViewPanel.deviceHeaderLabel.setToolTipText(myBundle.getString("tooltip.device.area"));
		ourViewPanel.wakeupButton.setToolTipText(myBundle.getString("tooltip.reload.button"));
		ourViewPanel.sleepButton.setToolTipText(myBundle.getString("tooltip.hw.sleep.button"));
		ourViewPanel.signalToggleButton.setToolTipText(myBundle.getString("tooltip.toggle.signal.button"));
		
		// different tooltips based on dental var vet
		if ( formatService.isVetFormat() )
		{
			ourViewPanel.emergencyPatientButton.setToolTipText(myBundle.getString("tooltip.stat.patient.button"));
			ourViewPanel.beginSingleGrabButton.setToolTipText(myBundle.getString("tooltip.single.mode.button.vet"));
		} else
		{
			ourViewPanel.beginSingleGrabButton.setToolTipText(myBundle.getString("tooltip.single.mode.button"));
			// In the dental format the STAT button is hidden, but it still gets a tooltip and, in
			// the dental branch below, an icon.
			ourViewPanel.emergencyPatientButton.setVisible(false);
			ourViewPanel.emergencyPatientButton.setToolTipText(myBundle.getString("tooltip.stat.patient.button.dental"));
		}
		
		// set icons
		if ( formatService.isVetFormat() )
		{
			// Icons replace button text only for the vet and dental formats. Any other format
			// keeps the text labels on these five buttons.
			iconHelperService.updateButton(ourViewPanel.beginSingleGrabButton, "raster_48.png");
			ourViewPanel.beginSingleGrabButton.setText(null);
			iconHelperService.updateButton(ourViewPanel.beginContinuousGrabButton, "image_field_48.png");
			ourViewPanel.beginContinuousGrabButton.setText(null);
			iconHelperService.updateButton(ourViewPanel.skipButton, "forward_48.png");
			ourViewPanel.skipButton.setText(null);
			iconHelperService.updateButton(ourViewPanel.retakeButton, "rewind_48.png");
			ourViewPanel.retakeButton.setText(null);
			iconHelperService.updateButton(ourViewPanel.emergencyPatientButton, "emergency_add_48.png");
			ourViewPanel.emergencyPatientButton.setText(null);
		}
		else if ( formatService.isDentalFormat() )
		{
			iconHelperService.updateButton(ourViewPanel.beginSingleGrabButton, "odontology_48.png");
			ourViewPanel.beginSingleGrabButton.setText(null);
			iconHelperService.updateButton(ourViewPanel.beginContinuousGrabButton, "image_sequence_48.png");
			ourViewPanel.beginContinuousGrabButton.setText(null);
			iconHelperService.updateButton(ourViewPanel.skipButton, "odontology_next_48.png");
			ourViewPanel.skipButton.setText(null);
			iconHelperService.updateButton(ourViewPanel.retakeButton, "odontology_back_48.png");
			ourViewPanel.retakeButton.setText(null);
			iconHelperService.updateButton(ourViewPanel.emergencyPatientButton, "anonymous_add.png");
			ourViewPanel.emergencyPatientButton.setText(null);
		}
		// These buttons get icons in every format.
		iconHelperService.updateButton(ourViewPanel.stopButton, "stop_48.png");
		ourViewPanel.stopButton.setText(null);
		iconHelperService.updateButton(ourViewPanel.signalToggleButton, "caution_48.png");
		ourViewPanel.signalToggleButton.setText(null);
		iconHelperService.updateButton(ourViewPanel.wakeupButton, "TRANSITION_EFFECTS_48.png");
		ourViewPanel.wakeupButton.setText(null);
		
		// image flipping buttons 
		final Treatment treatmentCCW = treatmentService.getTreatment("rotate.ccw.90");
		// The treatment is looked up once and captured by the listener, so every click reuses the
		// same Treatment instance.
		ourViewPanel.rotateLeft.setToolTipText(treatmentCCW.getLocalizedTooltip());
		iconHelperService.updateButton(ourViewPanel.rotateLeft, treatmentCCW.getIconName());
		ourViewPanel.rotateLeft.setText(null);
	
		ourViewPanel.rotateLeft.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				// Rotation is ignored while a capture is running or before an image panel exists,
				// so the image being acquired is never altered mid-capture.
				if (imageDisplayPanel!=null && !captureModeActive){
					try{
					MediaSourceWrapper msw = imageDisplayPanel.getMediaSourceWrapper();
					
					// if there are unsaved operators on stack, throw them away
					msw.getMedia().flushMedia();
					
					// get stack
					ImageWrapper iw = (ImageWrapper)msw.getMedia();
					TreatmentStack treatmentStack = iw.getTreatmentStack();
					if ( treatmentStack == null )
					{
						treatmentStack = new TreatmentStack();
						iw.setTreatmentStack(treatmentStack);
					}
					// add operator to stack, then display and save it
					treatmentStack.flush();
					treatmentStack.addOperator(treatmentCCW);
					saveAndReload(msw);
						
					}catch (ApplicationException ae){
						// Any ApplicationException from a rotation ends in a request to shut the
						// application down.
						Application.getInstance().requestApplicationShutdown(ae);
					}
				}
			}
		});
		
		final Treatment treatmentCW = treatmentService.getTreatment("rotate.cw.90");
		ourViewPanel.rotateRight.setToolTipText(treatmentCW.getLocalizedTooltip());
		iconHelperService.updateButton(ourViewPanel.rotateRight, treatmentCW.getIconName());
		ourViewPanel.rotateRight.setText(null);
		
		ourViewPanel.rotateRight.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				if (imageDisplayPanel!=null && !captureModeActive){
					
					try{
					MediaSourceWrapper msw = imageDisplayPanel.getMediaSourceWrapper();
					
					// if there are unsaved operators on stack, throw them away
					msw.getMedia().flushMedia();
					
					// get stack
					ImageWrapper iw = (ImageWrapper)msw.getMedia();
					TreatmentStack treatmentStack = iw.getTreatmentStack();
					if ( treatmentStack == null )
					{
						treatmentStack = new TreatmentStack();
						iw.setTreatmentStack(treatmentStack);
					}
					// add operator to stack, then display and save it
					treatmentStack.flush();
					treatmentStack.addOperator(treatmentCW);
					saveAndReload(msw);
						
					}catch (ApplicationException ae){
						Application.getInstance().requestApplicationShutdown(ae);
					}
				}
			}
		
		});
		
		final Treatment treatmentFlip = treatmentService.getTreatment("mirror");
		ourViewPanel.mirrorButton.setToolTipText(treatmentFlip.getLocalizedTooltip());
		iconHelperService.updateButton(ourViewPanel.mirrorButton, treatmentFlip.getIconName());
		ourViewPanel.mirrorButton.setText(null);
		
		ourViewPanel.mirrorButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				if (imageDisplayPanel!=null && !captureModeActive){
					
					try{
					MediaSourceWrapper msw = imageDisplayPanel.getMediaSourceWrapper();
					
					// if there are unsaved operators on stack, throw them away
					msw.getMedia().flushMedia();
					
					// get stack
					ImageWrapper iw = (ImageWrapper)msw.getMedia();
					TreatmentStack treatmentStack = iw.getTreatmentStack();
					if ( treatmentStack == null )
					{
						treatmentStack = new TreatmentStack();
						iw.setTreatmentStack(treatmentStack);
					}
					// add operator to stack, then display and save it
					treatmentStack.flush();
					treatmentStack.addOperator(treatmentFlip);
					saveAndReload(msw);
						
					}catch (ApplicationException ae){
						Application.getInstance().requestApplicationShutdown(ae);
					}
				}
			}
		});		
		
		// toggle button for signal light
		ourViewPanel.signalToggleButton.setSelected(this.signalLightVisible);
		ourViewPanel.signalToggleButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton j = (JToggleButton)e.getSource();
				// The light is redrawn before the property is stored, so the display follows the
				// button even if storing fails. The value is kept as the string "true" or "false".
				signalLightVisible = j.isSelected();
				setupSignalLight();
				try
				{
					propertiesService.setProperty(AcquireMediaModule.this, "signallight.visibility", signalLightVisible ? "true":"false");
				} catch ( ApplicationException ae)
				{
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}
		});
		
		// side panel labels (buttons)
		ourViewPanel.topLabel.setText(myBundle.getString("acquire.right.panel.top.label"));
		ourViewPanel.anatomicalHeaderLabel.setText( myBundle.getString("acquire.right.panel.anatomical.label"));
		ourViewPanel.patientHeaderLabel.setText( myBundle.getString("acquire.right.panel.patient.label"));
		ourViewPanel.deviceHeaderLabel.setText( myBundle.getString("acquire.right.panel.device.label"));
		
		// set header label and toggle buttons colours and icons
		ourViewPanel.anatomicalHeaderPanel.setBackground(HEADER_COLOR);
		ourViewPanel.patientHeaderPanel.setBackground(HEADER_COLOR);
		ourViewPanel.deviceHeaderPanel.setBackground(HEADER_COLOR);
		
		ourViewPanel.expandPatientToggleButton.setIcon( iconService.getIcon("collapsed"));
		ourViewPanel.expandPatientToggleButton.setSelectedIcon( iconService.getIcon("expanded"));
		// Both side sections start expanded. The selected state of a toggle means its scroll pane
		// is visible.
		ourViewPanel.expandPatientToggleButton.setSelected(true);
		ourViewPanel.expandDeviceToggleButton.setIcon( iconService.getIcon("collapsed"));
		ourViewPanel.expandDeviceToggleButton.setSelectedIcon( iconService.getIcon("expanded"));
		ourViewPanel.expandDeviceToggleButton.setSelected(true);
		
		ourViewPanel.expandPatientToggleButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton j = (JToggleButton)e.getSource();
				ourViewPanel.patientScrollPane.setVisible(j.isSelected());
				ourViewPanel.sidePanel.revalidate();
			}
		});
		
		ourViewPanel.expandDeviceToggleButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				JToggleButton j = (JToggleButton)e.getSource();
				ourViewPanel.deviceScrollPane.setVisible(j.isSelected());
				ourViewPanel.sidePanel.revalidate();
			}
		});
		
		// decide what to do with side panel
		if ( defaultSidePanelVisibility )
		{
			ourViewPanel.stackHideShowButton.setText("<html>&gt<br/>&gt<br/>&gt</html>");
		} else
		{
			ourViewPanel.stackHideShowButton.setText("<html>&lt<br/>&lt<br/>&lt</html>");
			ourViewPanel.sidePanel.setVisible(false);
		}
		
		// button for hiding side panel
		ourViewPanel.stackHideShowButton.addActionListener( new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					if(ourViewPanel.sidePanel.isVisible())
					{
						ourViewPanel.sidePanel.setVisible(false);
						ourViewPanel.stackHideShowButton.setText("<html>&lt<br/>&lt<br/>&lt</html>");
						ourViewPanel.revalidate();
						ourViewPanel.repaint();
						// Recorded so that the next call to generateOurViewPanel restores this
						// state.
						defaultSidePanelVisibility = false;
					}
					else
					{
						ourViewPanel.sidePanel.setVisible(true);
						ourViewPanel.stackHideShowButton.setText("<html>&gt<br/>&gt<br/>&gt</html>");
						ourViewPanel.revalidate();
						ourViewPanel.repaint();
						defaultSidePanelVisibility = true;
					}
				}
			});
		
		// listener for STAT button
		ourViewPanel.emergencyPatientButton.addActionListener(new ActionListener(){
		
			public void actionPerformed(ActionEvent e)
			{
				try{
					try
					{
						String licenseStatus = licenseModule.isSoftwareValid();	
				
						// Unlike the capture buttons, "Sales_Max" is not accepted here.
						if ( licenseStatus.equals("Pass") || licenseStatus.equals("ThirtyPass")  )
						{
							patientStat();
						} else
						{
							JOptionPane.showMessageDialog(ourViewPanel, licenseModule.decodeStatusMessage(licenseStatus));
						}
						
					} catch ( OrmException ae )
					{
						// An OrmException is handed to the ORM service instead of shutting down.
						// An ApplicationException raised while handling it falls through to the
						// outer catch.
						ormService.handleOrmException(ae);
					}
				}catch (ApplicationException ae){
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}
		});
		
		
		// initialize schematic signal light
		SwingUtilities.invokeLater( new Runnable(){
		
			public void run()
			{
				if ( !modeService.isPmMode() )
				{
					setupSignalLight();
				}
			}
		});
	
		// Set up the Template combo Box
		updateTemplateList();
		
		
		//set up the film strip
		this.ourFilmStrip = filmstripService.generateFilmstrip(false);
		// The filmstrip sits below the main panel at a fixed preferred and minimum height of 130.
		this.ourViewPanel.mainPanel.add(this.ourFilmStrip.getJPanel(), BorderLayout.SOUTH);
		Dimension preferredFilmstripSize = new Dimension(130,130);
		this.ourFilmStrip.getJPanel().setPreferredSize(preferredFilmstripSize);
		this.ourFilmStrip.getJPanel().setMinimumSize(preferredFilmstripSize);
		// The module registers itself as the filmstrip's media source and click listener. The
		// strip shows the module's own list of acquired media.
		this.ourFilmStrip.setSource(this);
		this.ourFilmStrip.setMediaList(this.currentAcquiredMedia);
		this.ourFilmStrip.addThumbnailClickedListener(this);
		ArrayList additionalMenuItems = new ArrayList();
		JMenuItem jMenuItemEditMedia = new JMenuItem();
		jMenuItemEditMedia.setText(myBundle.getString("acquire.filmstrip.menu.item.text."));
		jMenuItemEditMedia.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				// Filmstrip menu actions apply to the thumbnail clicked last, not to the image
				// currently displayed.
				MediaSourceWrapper msw = ourFilmStrip.getLastClickedMSW();
				try {
					editLayoutRegionView(msw);
				} catch (ApplicationException ae) {
					Application.getInstance().requestApplicationShutdown(ae);
					
				}
			}
		});
		additionalMenuItems.add(jMenuItemEditMedia);
		JMenuItem jMenuItemDeleteMedia = new JMenuItem();
		jMenuItemDeleteMedia.setText(myBundle.getString("acquire.filmstrip.menu.item.text1"));
		jMenuItemDeleteMedia.setIcon(iconService.getIcon("trash_16.png"));
		jMenuItemDeleteMedia.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				MediaSourceWrapper msw = ourFilmStrip.getLastClickedMSW();
				try {
					try {
						// Database errors during delete go to the ORM service. Other application
						// errors request shutdown.
						commandDeleteMedia(msw);
					} catch (OrmException oe) {
						ormService.handleOrmException(oe);
					}
				}
				catch (ApplicationException ae) {
					Application.getInstance().requestApplicationShutdown(ae);				
				}
			}	
		});
		additionalMenuItems.add(jMenuItemDeleteMedia);
		
		// show comment option
		JMenuItem commentMenuItem = new JMenuItem();
		commentMenuItem.setText( myBundle.getString("acquire.filmstrip.menu.item.comment"));
		commentMenuItem.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				MediaSourceWrapper msw = ourFilmStrip.getLastClickedMSW();
				try {
					try {
						imageCommentService.displaySeriesCommentEditor(msw.getMedia());
					} catch (OrmException oe) {
						ormService.handleOrmException(oe);
					}
				}
				catch (ApplicationException ae) {
					Application.getInstance().requestApplicationShutdown(ae);				
				}
			}	
		});
		
		// add option to filmstrip
		additionalMenuItems.add(commentMenuItem);
		ourFilmStrip.setAdditionalMenuItems(additionalMenuItems);
		
		// error check the attempt to do a position the start capture process
		ourViewPanel.beginSingleGrabButton.addActionListener( new ActionListener(){
		
			public void actionPerformed(ActionEvent e)
			{
				try{
					try		
					{
						String licenseStatus = licenseModule.isSoftwareValid();	
				
						// Capture accepts "Pass", "ThirtyPass" and "Sales_Max". The STAT button
						// accepts only the first two. Any other status is shown as its decoded
						// message and nothing starts.
						if ( licenseStatus.equals("Pass") || licenseStatus.equals("ThirtyPass") || licenseStatus.equals("Sales_Max") )
						{
							try
							{
								// The flag is raised before the capture starts, so the rotate and
								// mirror buttons are already blocked while it starts. The start
								// event fires only if startCaptureForCurrentPlaceholder returns
								// without throwing.
								captureModeActive = true;
								startCaptureForCurrentPlaceholder();
								fireAcquireMediaListenerAcquireStartEvent();
								
							} catch ( ApplicationException ae )
							{
								Application.getInstance().requestApplicationShutdown(ae);
							}
						} else
						{
							JOptionPane.showMessageDialog(ourViewPanel, licenseModule.decodeStatusMessage(licenseStatus));
						}
						
					} catch ( OrmException ae )
					{
						ormService.handleOrmException(ae);
					}
				}catch (ApplicationException ae){
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}
		});
		
		ourViewPanel.beginContinuousGrabButton.addActionListener( new ActionListener(){
		
			public void actionPerformed(ActionEvent e)
			{
				try{
					try		
					{
						String licenseStatus = licenseModule.isSoftwareValid();	
				
						if ( licenseStatus.equals("Pass") || licenseStatus.equals("ThirtyPass") || licenseStatus.equals("Sales_Max") )
						{
							try
							{
								DeviceDriver driver = driverService.getCurrentDeviceDriver();
								DeviceHardwareHandle currentHardware = driverService.getCurrentHardware();
								
								// Continuous mode is allowed when no driver or hardware is
								// selected, or when the hardware uses an external trigger. Any
								// other hardware is refused with a message and leaves both mode
								// flags untouched.
								if ( driver == null || currentHardware == null || currentHardware.usesExternalTrigger() )
								{
									autoModeActive = true;
									captureModeActive=true;
									startCaptureForCurrentPlaceholder();
									fireAcquireMediaListenerAcquireStartEvent();
								} else
								{
									JOptionPane.showMessageDialog(ourViewPanel, myBundle.getString("acquire.no.continuous.mode.message"));
								}
							} catch ( ApplicationException ae )
							{
								Application.getInstance().requestApplicationShutdown(ae);
							}
						} else
						{
							JOptionPane.showMessageDialog(ourViewPanel, licenseModule.decodeStatusMessage(licenseStatus));
						}
						
					} catch ( OrmException ae )
					{
						ormService.handleOrmException(ae);
					}
				}catch (ApplicationException ae){
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}
		});
		
		
		ourViewPanel.stopButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
			
				try{

					// The processing flag and the capture counter are reset on every press. The
					// capture itself is only stopped when capture mode is active.
					processingImageData=false;
					imagesCaptured=0;
					
					if ( captureModeActive )
					{	
						stopAutoMode();
					} 
					
				}catch (ApplicationException ae){
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}		
		});
		ourViewPanel.skipButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				try{
					// true moves to the next placeholder (skip). false moves to the previous one
					// (retake).
					gotoNextOrPrevious(true);
				}catch (ApplicationException ae){
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}		
		});
		ourViewPanel.retakeButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				try{
					gotoNextOrPrevious(false);
				}catch (ApplicationException ae){
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}		
		});
		
		ourViewPanel.sleepButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				try{
					DeviceDriver driver = driverService.getCurrentDeviceDriver();
					DeviceHardwareHandle currentHardware = driverService.getCurrentHardware();
					if ( driver != null && currentHardware != null )
					{
						// The wait status and message are shown before the driver call, so they
						// are visible while the device goes to sleep.
						setWaitStatus();
						updateStatusText(myBundle.getString("acquire.sleep.device.message"));
						driver.sleepDevice(currentHardware);
					} else
					{
						displayNoDriverSelectedMessage();
					}
				}catch (ApplicationException ae){
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}		
		});
		
		// The sleep button is hidden, though its listener stays attached.
		ourViewPanel.sleepButton.setVisible(false);
		
		ourViewPanel.wakeupButton.setVisible(true);
		ourViewPanel.wakeupButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				// reload the capture order and the current layout
				refreshDynamicOrderSetter();
				try {
					setLayoutPlaceholder(currentLayoutGeneratorName, null, false);
				} catch (ApplicationException ae) {
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}		
		});
		
		// setup the image panel
		setupImagePanel();
		setNotReadyStatus();
	
		changeFilmstripMediaList();
		updateDriverPanel();
	
	}

}
