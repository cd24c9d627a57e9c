package com.renreria.lisa.modules.acquire;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.drivers.DeviceDriver;
import com.renreria.lisa.modules.drivers.DeviceDriverListener;
import com.renreria.lisa.modules.drivers.DeviceHardwareHandle;
import com.renreria.lisa.modules.drivers.DriverService;
import com.renreria.lisa.modules.drivers.xray.XRayExposureService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.image.pushpull.dicomsend.DicomSend;
import com.renreria.lisa.modules.image.pushpull.dicomsend.DicomSendImpl;
import com.renreria.lisa.modules.image.pushpull.dicomsend.DicomSendService;
import com.renreria.lisa.modules.layout.Layout;
import com.renreria.lisa.modules.layout.LayoutService;
import com.renreria.lisa.modules.layout.Placeholder;
import com.renreria.lisa.modules.layout.SchematicDisplayComponent;
import com.renreria.lisa.modules.layout.SchematicEventListener;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.utils.TextUtilities;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JOptionPane;

public class AcquireMediaModule extends Module implements View, DeviceDriverListener,SchematicEventListener, MediaSource, ThumbnailClickedListener,PreferenceListener,PatientListener, PropertiesListener, AcquireMediaService
{
	private DebuggerService bug;
	private DriverService driverService;
	private GuiService guiService;
	private LayoutService layoutService;
	private PropertiesService propertiesService;
	private OrmService ormService;
	private ModeService modeService;

	private ResourceBundle myBundle = null;
	private DicomSendService dicomSendService;
	private XRayExposureService xrayExposureService;

	/***************************************************************************
	 * The GUI components created when the GUI is instantiated.
	 **************************************************************************/

	private AcquireGuiPanel ourViewPanel = null;
	LocationSchematics locationSchematics = null;
	/***************************************************************************
	 * The schematic component, which offers the user a visual interface to
	 * choosing what placeholder they want to use.
	 **************************************************************************/
	private SchematicDisplayComponent schematicDisplayComponent = null;

	/***************************************************************************
	 * The ID of the placeholder that was last used (saving this information
	 * allows for certain special-case code to be executed, such as when the
	 * place in the sequence is lost due to a GUI panel change).
	 **************************************************************************/
	private String lastUsedPlaceholder = null;
	
	/**
	 * Static, so the count is shared by every instance of the module. A value of 0 means no
	 * realtime sequence is set up.
	 */
	public static int placeholderCounter = 0;

	/***************************************************************************
	 * Keeps track of what (if any) layout generator is currently being used to
	 * display schematics, protects against having to repeatedly set that
	 * property for each image that is captured.
	 **************************************************************************/
	private String currentLayoutGeneratorName = null;

	/***************************************************************************
	 * Points to the currently-active layout. This is the object the schematic
	 * component, template picker, and guiding drop-down list are built to
	 * represent.
	 **************************************************************************/
	private Layout currentLayout = null;

	/***************************************************************************
	 * Tracks the currently selected placeholder, offering convenient access
	 * when it is time to set the ID of an image (for example), among other
	 * things. Also helps to update the non-template-based GUI elements when the
	 * user selects a new placeholder (for example).
	 **************************************************************************/
	private Placeholder currentPlaceholder = null;

	/***************************************************************************
	 * Indicates that the user is actively navigating through a sequence of
	 * placeholders and capturing an image of each one in that sequence. While
	 * in automatic mode, many aspects of the GUI are disabled.
	 **************************************************************************/
	private boolean autoModeActive = false;

	/***************************************************************************
	 * Indicates whether or not we are in media capture mode. This variable can
	 * be thought of argubaly as a single auto-mode capture, and is used to
	 * enable/disable GUI elements when appropriate.
	 **************************************************************************/
	private boolean captureModeActive = false;

	/***************************************************************************
	 * Indicates that the device driver is currently processing media received
	 * from the underlying hardware (this can take place after the hardware is
	 * technically "done" with the media in question, thus we cannot assume that
	 * if captureMode is false, it is okay to soley rely on driver querying or
	 * any other such hardware feedback mechanism as a queue at the AM level--
	 * and therefore using this flag is important)
	 **************************************************************************/
	private boolean processingImageData = false;
	
	/*
	 * Default session size is set first and check for available space to make sure capture can start
	 */
	private String sizeCheck = null;
		
	/*
	 * Avoid looping when the capture realtime is selected , but the place holder selected is other than the first placeholder 
	 */
	private boolean entryCheck = false;

	/**
	 * Static position inside the realtime sequence. It runs from 1 to placeholderCounter.
	 */
	private static int placeholderRealtimeCounter =0;
	
	private static String prevAcquireOrder = "";

	private Long currentPatientId = null;

	/**
	 * toString returns the localized label so the combo box shows it. generatorName is the key
	 * compared with currentLayoutGeneratorName.
	 */
	class TemplateItem
	{
		public String localizedLabel;
		public String generatorName;
		
		public TemplateItem(String name, String label)
		{
			generatorName = name;
			localizedLabel = label;
		}
		
		public String toString()
		{
			return localizedLabel;
		}
	}
	
		/**
		 * Returns a status string: "NOMEDIA", "EMPTLIST", "AUTOFAIL" or "AUTOPASS". Destinations
		 * are tried in list order, and the first failed send ends the loop, so later servers are
		 * not sent to.
		 */
		private String autoDicomSendServer(List<MediaSourceWrapper> myMedia) {
	   		
	   		if (myMedia == null) // If no media then dont send to DICOM Server
	   		{
				bug.logMessage(this, "myMedia is null, no images to send ");
				return "NOMEDIA";
	   		}
	   		
				 try{
					 
					 List<String> autoSendList = new ArrayList<String>();

					 // The empty list created above is replaced by the service's list.
					 autoSendList = dicomSendService.retrieveAutoSendList();
					
					 /*
					  * If no auto-send list is setup then do nothing
					  */
					 
					if (autoSendList.size() ==0){
						bug.logMessage(this, "No Auto-send server setup");
						return "EMPTLIST";
						
					}
					bug.logMessage(this, "Auto-Send DICOM Server List Size=" + autoSendList.size());

	          for(int k=0;k<autoSendList.size();k++){
	        	  DicomSend.DicomDestinationInfo myDdest = dicomSendService.retrieveServerInfo(autoSendList.get(k));
	        	  int ret = 0;
	        	  
	        	  DicomSendImpl dp = new DicomSendImpl();
	        	  
	  				// The wait text is set for every destination, even one that is then skipped.
	  				guiService.setGuiWaitText(myBundle.getString("acquire.status.message.performing.dicom.send") + myDdest.remoteAET); 

	        	  // A destination with no remote AE title is skipped without sending and does not
	        	  // count as a failure.
	        	  if( myDdest.remoteAET != null) {

						dp.setCalledAET(myDdest.remoteAET);
						dp.setRemoteHost(myDdest.address);
						dp.setCalling(myDdest.localAET);
						bug.logMessage(this, "info.port"+ myDdest.port);
						bug.logMessage(this, "integer conversion of parseInt"+ Integer.parseInt(myDdest.port));
						// A port that is not numeric throws NumberFormatException. It is not
						// caught here, but the finally block still clears the wait state.
						dp.setRemotePort(Integer.parseInt(myDdest.port));
						dp.setStorageCommitment(false);
						dp.setPackPDV(true);
						dp.setTcpNoDelay(true);
						
						boolean success = dp.sendImages(myMedia);
						
						guiService.setGuiWait(false); 
					

						if (success == false) // If auto-send was unsuccessful inform the user
						{
							JOptionPane.showMessageDialog(Application.getInstance(), myBundle.getString("acquire.DICOM.auto.send.failure")
									+myDdest.remoteAET + "\n" + myBundle.getString("acuire.DICOM.auto.send.failure.message1")+
											"\n" + myBundle.getString("acuire.DICOM.auto.send.failure.message2"), myBundle.getString("acquire.dicom.auto.send"), JOptionPane.ERROR_MESSAGE);
							
	 						return "AUTOFAIL";
						}
						else //Inform user when dicom send is successful
						{
							guiService.setGuiWaitText(myBundle.getString("acquire.DICOM.auto.send.server") + myDdest.remoteAET +
									myBundle.getString("acquire.dicom.auto.send.successful"));
							bug.logMessage(this, "Auto-Send to DICOM Server-" + myDdest.remoteAET+ "successful");
							
							dp = null;
							
							guiService.setGuiWait(false);
						}

	        	  }
				
	          }
	          return "AUTOPASS";
				}
	    		catch (ApplicationException ae) {
					bug.logMessage(this, "AutoDicomSendServer error");
					// An ApplicationException asks the whole application to shut down, and the
					// method still returns "AUTOPASS".
					Application.getInstance().requestApplicationShutdown(ae);
					return "AUTOPASS";
				} finally {
					guiService.setGuiWait(false);
				}
		}

	/***************************************************************************
	 * this is invoked in response to "start capture" events (ex: when the user
	 * presses the "capture button" on the schematic screen, or when
	 * "autoModeActive" is true and an image has just been captured, thus the
	 * system is ready to capture another).
	 **************************************************************************/
	private void startCaptureForCurrentPlaceholder() throws ApplicationException
	{
		/***********************************************************************
		 * if we don't have GUI objects, we should not have been called. If
		 * errors are encountered here, bail way out of the application.
		 **********************************************************************/
		if (ourViewPanel == null)
			throw new ApplicationException("Error 21: Media capture initiated but no GUI is available to display in.");
		
		/***********************************************************************
		 * There is no current patient, show message and bail out.
		 **********************************************************************/
		if (currentPatientId == null)
		{
			// In PM mode the dialog is suppressed, but the capture state is still reset below.
			if(!modeService.isPmMode())
			{
				JOptionPane.showMessageDialog(ourViewPanel, myBundle.getString("acquire.no.patient.text"));
			}
			
			// Both mode flags are cleared before the end event is fired, so listeners see an idle
			// module.
			captureModeActive = false;
			autoModeActive = false;
			fireAcquireMediaListenerAcquireEndEvent();

			guiService.setGuiWait(false);
			return;
		}
		
		
		/*
		 * The check on space can only be done if enabled by the user.
		 * Default session size is set first and check for available space to make sure capture can start
		 */
		
		sizeCheck = TextUtilities.convertNullToEmptyString(propertiesService.getProperty(this, "check.space"));
		
		// Only "yes" in any letter case turns the check on. A missing property becomes an empty
		// string, which leaves it off.
		if(sizeCheck.equalsIgnoreCase("yes"))
		{
			guiService.setGuiWaitText(myBundle.getString("acquire.status.message.checking.space"));
			try
			{
				if(!checkSpaceRequirement())
				{
					JOptionPane.showMessageDialog(ourViewPanel, myBundle.getString("acquire.message.low.harddrive.space"),
		            		myBundle.getString("aquire.title.low.harddrive.space"), JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
			catch(IOException e)
			{
				bug.logMessage(this, "IO Exception encountered");
			}
		}
		// End of check for space
		
		if(!checkForJVMMemory()){
			
			JOptionPane.showMessageDialog(ourViewPanel, myBundle.getString("acquire.message.low.ram.space"),
            		myBundle.getString("acquire.title.low.ram.space"), JOptionPane.WARNING_MESSAGE);
			
			captureModeActive = false;
			autoModeActive = false;
			fireAcquireMediaListenerAcquireEndEvent();
			return;
		}
		// The first capture in auto mode with a realtime sequence (placeholderCounter not 0) jumps
		// to locationSchematics.p[1] and advances the realtime counter. entryCheck makes this jump
		// happen only once, so later captures do not keep returning to index 1.
		if (this.autoModeActive && placeholderCounter!=0 && !entryCheck )
		{
			entryCheck = true;
			placeholderRealtimeCounter = placeholderRealtimeCounter +1;
			setCurrentPlaceholder(locationSchematics.p[1],true);
		}
		
		// Set before the driver is called. displayNoDriverSelectedMessage and stopAutoMode clear
		// it again.
		processingImageData = true;

		/***********************************************************************
		 * These may have changed since the instantiation of this instance of
		 * the media capture engine, so we must double-check it each time.
		 **********************************************************************/
		DeviceDriver driver = driverService.getCurrentDeviceDriver();
		DeviceHardwareHandle hardware = driverService.getCurrentHardware();
		
		// The wait state is cleared before the driver starts. setWaitStatus takes over the status
		// display once the database check passes.
		guiService.setGuiWait(false);
		if (driver != null && hardware != null)
		{
			/*
			 * Capture only starts when the database connection is available.
			 */
			if(ormService.ormOkay())
			{
				setWaitStatus();
				
				bug.logMessage(this, "calling driver.captureMedia to start capture process...");
				driver.captureMedia(hardware);
			}
			else
			{
				JOptionPane.showMessageDialog(ourViewPanel, myBundle.getString("acquire.database.connection.error.text"), 
						myBundle.getString("acquire.database.connection.error.title"), JOptionPane.ERROR_MESSAGE);
			}

		}
		else
			displayNoDriverSelectedMessage();
	}

	private void displayNoDriverSelectedMessage() throws ApplicationException
	{
		// All three flags are cleared before listeners are told that acquisition ended.
		autoModeActive = false;
		captureModeActive = false;
		processingImageData = false;

		fireAcquireMediaListenerAcquireEndEvent();

		JOptionPane.showMessageDialog(ourViewPanel, myBundle
				.getString("acquire.no.device.driver.selected.text1")
				+ "\n" + myBundle.getString("acquire.no.device.driver.selected.text2"));
	}

	private void stopAutoMode() throws ApplicationException
	{

		processingImageData = false;

		if (autoModeActive)
		{
			autoModeActive = false;
		}
		// The driver is aborted only while a capture is running. At that point a current driver is
		// expected to exist.
		if (captureModeActive)
		{
			DeviceDriver driver = driverService.getCurrentDeviceDriver();
			DeviceHardwareHandle hardware = driverService.getCurrentHardware();

			driver.captureAbort(hardware);

		}

	
		captureModeActive = false;

		fireAcquireMediaListenerAcquireEndEvent();
		setNotReadyStatus();
		updateStatusText(myBundle.getString("acquire.status.message8"));
		guiService.setGuiWait(false);
	}

	public void setLayoutPlaceholder(String layoutGeneratorName, String id, boolean reloadRegardless)
			throws ApplicationException
	{
		/***********************************************************************
		 * grab that newly-selected layout
		 **********************************************************************/
		if (reloadRegardless || (!layoutGeneratorName.equals(currentLayoutGeneratorName)))
		{
			/**
			 * Ensure that we have the latest configuration
			 */
			currentLayout = layoutService.getLayout(layoutGeneratorName);
			currentLayoutGeneratorName = layoutGeneratorName;
			schematicDisplayComponent.setLayoutObject(currentLayout);
			ourViewPanel.sidePanel.revalidate();
			
			propertiesService.setProperty(this, "layoutgen.lastused", currentLayoutGeneratorName);
		}
		if(ourViewPanel != null)
		{
			for(int i=0; i<ourViewPanel.templateComboBox.getItemCount(); i++)
			{
				// Every combo box item must be a TemplateItem, or this cast throws.
				if(((TemplateItem)ourViewPanel.templateComboBox.getItemAt(i)).generatorName.equals(currentLayoutGeneratorName))
				{
					ourViewPanel.templateComboBox.setSelectedIndex(i);
					break;
				}
			}
		}
		
		/***********************************************************************
		 * Select the placeholder that comes first according to the layout's
		 * acquire order. If we cannot find any match or were not specifically
		 * told which placeholder to use, just go with the first available one
		 * (acquire order = 1) or the very first one in the list if no acquire
		 * order information is available.
		 **********************************************************************/
		if (id == null)
		{
			Placeholder p = findPlaceholderByAcquireOrderValue(1);
			// An empty layout with no requested id is an error. An unknown id with an empty layout
			// leaves the current placeholder unchanged.
			if (p == null){
				// nothing to see here, we cannot do anything at all -- bail
				if (!currentLayout.getPlaceholderNames().iterator().hasNext())
					throw new ApplicationException("Error 22: Invalid layout selectect, there are no placeholders in the layout.");

				String firstName = (String) currentLayout.getPlaceholderNames().iterator().next();
				setCurrentPlaceholder(currentLayout.getPlaceholder(firstName), true);
			}
			else
				setCurrentPlaceholder(p, true);
		}
		else if (!currentLayout.getPlaceholderNames().contains(id))
		{
			Placeholder p = findPlaceholderByAcquireOrderValue(1);
			if (p == null){	
				if (currentLayout.getPlaceholderNames().iterator().hasNext())
				{
					String firstName = (String) currentLayout.getPlaceholderNames().iterator().next();
					setCurrentPlaceholder(currentLayout.getPlaceholder(firstName), true);
				}
			}
			else
			{
				setCurrentPlaceholder(p, true);
				// This clears the name that setCurrentPlaceholder has just recorded.
				lastUsedPlaceholder=null;
			}
		}
		else
		{
			setCurrentPlaceholder(currentLayout.getPlaceholder(id), true);
		}
		
		
		bug.logMessage(this, "AcquireMediaModule- setLayoutPlaceholder() Exit");
	}

	private void setCurrentPlaceholder(Placeholder placeholder, boolean moveSchematicSpotlight) throws ApplicationException
	{
		
		// placeholder must not be null. Its name is read right away.
		currentPlaceholder = placeholder;
		lastUsedPlaceholder = placeholder.getName();

		if (ourViewPanel != null){
			
			String labelText = placeholder.getLocalizedLabel();
			ourViewPanel.regionViewLabel.setText(labelText);
			
		
		}
		
		
		if (moveSchematicSpotlight)
		{
				// When placeholderCounter is 0, the highlight follows the placeholder's own
				// acquire order. Otherwise one of the realtime branches below chooses it.
				if(placeholderCounter == 0 ){
					schematicDisplayComponent.setSelectedPlaceholderName(placeholder.getName(),
							Integer.toString(placeholder.getAcquireOrder()));
				}else{
					if (placeholderRealtimeCounter==0 && entryCheck==false) {
							
						// Example: with placeholderCounter at 3, the highlight is drawn from the
						// whole locationSchematics.p sequence unless prevAcquireOrder is "4", in
						// which case an empty order string is passed. prevAcquireOrder then
						// becomes "3". It is static, so this memory is shared by every instance.
						if (!prevAcquireOrder.equals (Integer.toString(placeholderCounter + 1 ))){
							schematicDisplayComponent.setSelectedPlaceholderName(placeholder
									.getName(), locationSchematics.p);
							prevAcquireOrder = Integer.toString(placeholderCounter);
						}else
							schematicDisplayComponent.setSelectedPlaceholderName(placeholder
									.getName(), "");
					}else {
							
							for (int i=1; i <=placeholderCounter ;i++){
								if (placeholder.equals(locationSchematics.p[i])){
									
									schematicDisplayComponent.setSelectedPlaceholderName(placeholder
										.getName(), locationSchematics.p);
									
								}
							}
					   }
				
				}
		}
		
			// "Extra" and "default" placeholders get generic projection values
			if ( placeholder.getName().equalsIgnoreCase("Extra") || placeholder.getName().equals("default") ) {
				
				xrayExposureService.addProjectionValues(true);
			}else{
			
				xrayExposureService.addProjectionValues(false);	
	
			}
	
	}

	private void gotoNextOrPrevious(boolean next) throws ApplicationException
	{
		if(currentPlaceholder == null)
			throw new ApplicationException("Error 23: No placeholder is active, can not move to next or previous.");

		// An acquire order of 0 means the placeholder is not part of any sequence. Moving next or
		// previous from it only shows a message.
		int order = currentPlaceholder.getAcquireOrder();


		
		if (next)
		{
			if(order == 0)
			{
				JOptionPane.showMessageDialog(ourViewPanel, myBundle.getString("acquire.no.sequence.text"));
			}
			else
			{
				Placeholder nextup = null;
				
				if(placeholderCounter!=0)
				{
					
					// In a realtime sequence the position comes from placeholderRealtimeCounter,
					// not from acquire order, and it wraps around. With placeholderCounter 3, the
					// order is 1, 2, 3, 1.
					if (placeholderRealtimeCounter==placeholderCounter)
					{
						placeholderRealtimeCounter=1;
						nextup = locationSchematics.p[placeholderRealtimeCounter];
					} else
					{
					
						placeholderRealtimeCounter = placeholderRealtimeCounter+1;
						nextup = locationSchematics.p[placeholderRealtimeCounter];
					}
				}
				else
				{
				
					order++;
					/* find placeholder with acquire order value+1 */ 
				
					nextup =  findPlaceholderByAcquireOrderValue(order);
					
				}
					
				if (nextup != null)
					setCurrentPlaceholder(nextup, true);
				else
				{
					// past the end of the sequence, start over with the layout's first placeholder
					setLayoutPlaceholder(currentLayoutGeneratorName, null, false); 
					
				}
			}
		}
		
		else // Requested previous
		{
			
			if(order == 0)
			{
				JOptionPane.showMessageDialog(ourViewPanel, myBundle.getString("acquire.no.sequence.previous.text"));
			}
			
			else if(order == 1)
			{
				Placeholder previous = null;
				/*
				 * Wrap around to the placeholder with the highest acquire order
				 * in the unbroken sequence starting at 1.
				 */ 
				int lastPlaceholder = currentLayout.getPlaceholderNames().size();
				for (int i = 1; i <= lastPlaceholder; i++){
					
					Placeholder tempPlaceholder =   findPlaceholderByAcquireOrderValue(i);
				
					if (tempPlaceholder != null)
						previous = tempPlaceholder ;
					else
						break;
				}
				
				if (previous != null)
					setCurrentPlaceholder(previous, true);
					
			}
			else
			{
				Placeholder previous =null; 
				if(placeholderCounter != 0){
				
					// The realtime counter wraps backwards. With placeholderCounter 3, the order
					// is 3, 2, 1, 3. This branch is reached only when the current acquire order is
					// above 1. At order 1 the wrap below is used instead.
					if (placeholderRealtimeCounter==1){
					
						placeholderRealtimeCounter = placeholderCounter;
						previous=locationSchematics.p[placeholderRealtimeCounter];
					
					}else {
						
						placeholderRealtimeCounter=placeholderRealtimeCounter-1;
						previous = locationSchematics.p[placeholderRealtimeCounter];
						
					}
					
				}else {
					order--;
					previous =  findPlaceholderByAcquireOrderValue(order);
				
				}
				
				// If no placeholder has the lower order, the selection stays where it is.
				if (previous != null)
					setCurrentPlaceholder(previous, true);

			}
		}
		updateStatusText(null);
	}
	/**
	 * Returns the first placeholder met in name iteration order, so duplicate acquire orders
	 * resolve to whichever name comes first. Returns null when no layout is loaded or nothing
	 * matches.
	 */
	private Placeholder findPlaceholderByAcquireOrderValue(int order)
			throws ApplicationException
	{
		if (currentLayout == null)
			return null;
		Iterator<String> iter = currentLayout.getPlaceholderNames().iterator();
		while(iter.hasNext())
		{
			String s = iter.next();
			Placeholder p = currentLayout.getPlaceholder(s);
			if(p.getAcquireOrder() == order)
				return p;
		}
		return null;
	}
}
