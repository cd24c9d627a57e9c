package com.renreria.lisa.modules.acquire;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationDefaultExceptionHandler;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.metadata.MetaDataTransferService;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SingleImageSeriesEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.drivers.DeviceDriverListener;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.image.ImageDisplayPanel;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.metadata.MetaDataAnnotation;
import com.renreria.lisa.modules.image.metadata.MetaDataStack;
import com.renreria.lisa.modules.image.metadata.MetaDataTemplate;
import com.renreria.lisa.modules.image.metadata.MetaDataTemplateService;
import com.renreria.lisa.modules.image.metatreatment.MetaTreatment;
import com.renreria.lisa.modules.image.metatreatment.MetaTreatmentService;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.layout.Layout;
import com.renreria.lisa.modules.layout.LayoutService;
import com.renreria.lisa.modules.layout.Placeholder;
import com.renreria.lisa.modules.layout.SchematicEventListener;
import com.renreria.lisa.modules.layout.gui.LayoutInfo;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.user.UserService;
import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Files each captured media item under a layout placeholder in the current patient's study, and
 * persists each one as its own single image series.
 */
public class AcquireMediaModule extends Module
		implements 
		View, 
		DeviceDriverListener, 
		SchematicEventListener, 
		MediaSource, 
		ThumbnailClickedListener, 
		PreferenceListener,
		PatientListener,
		PropertiesListener,
		AcquireMediaService {

	// The thumbnail size we use for our captured images.

	private static final Dimension THUMBNAIL_SIZE = new Dimension(96, 96);
	private static final Dimension LARGE_THUMBNAIL_SIZE = new Dimension(256, 256);
	private boolean automaticOverlays;
	private String overlayTemplate;
	// Logging
	private DebuggerService bug; 	// Debugger

	// Other services we use.

	private GuiService guiService;				// GUI
	private LayoutService layoutService;		// Layout
	private MetaTreatmentService metaTreatmentService;
	private MetaDataTemplateService metaDataTemplateService;
	private PatientService patientService;
	private SeriesDAO seriesDAO;
	private MetaDataTransferService metaDataTransferService;
	private ModeService modeService;
	private ResourceBundle myBundle = null;
	
	private FormatService formatService;
	private UserService userService;
	// Gui stuff
	
	private AcquireGuiPanel ourViewPanel = null;				// Our view panel - needed so we can be a parent to modal dialogs.
	private List<MediaSourceWrapper> currentAcquiredMedia = null;
	/**
	 * Holds only the most recent wrapper, for the auto-send thread.
	 */
	private List<MediaSourceWrapper> myMedia = new ArrayList<MediaSourceWrapper>();
	private ImageDisplayPanel imageDisplayPanel = null;			// The image display area.
	private String currentLayoutGeneratorName = null;							// The last set layout generator.
	private Placeholder currentPlaceholder = null;						// The last set placeholder.
	private boolean processingImageData = false;
	private boolean setMainPanel = false;
	private int imagesCaptured = 0;
	private Placeholder clippingPlaceholder = null;
	private Layout clippingLayout = null;
	/**
	 * Ascending, comma-joined tooth numbers of the current IO image. It is null when the image is
	 * not clipped and is reset for every IO image.
	 */
	private String clippingToothNumbers =  null;
	/**
	 * "US" selects US numbering and the "Full Mouth Examination" layout; any other value selects
	 * FDI.
	 */
	private String toothNumbering = null;
	private Long currentPatientId = null;						// The patient we're currently attached to.
	private Long currentStudyId = null;							// The study we're currently attached to.
	/*
	 * Maps a tooth code to its tooth number in US or FDI numbering.
	 */

	private int getToothNumber(String codeString) throws ApplicationException {

		// Codes match case-insensitively. "US" gives 1 to 32; any other toothNumbering value gives
		// FDI numbers, e.g. T-54290 is 9 in US and 21 otherwise.
		if (codeString.equalsIgnoreCase("T-54210")){
			if(toothNumbering.equals("US"))
				return 1;
			else
				return 18;
		}

		if (codeString.equalsIgnoreCase("T-54220")){
			if(toothNumbering.equals("US"))
				return 2;
			else
				return 17;
		}	
		if (codeString.equalsIgnoreCase("T-54230")){
			if(toothNumbering.equals("US"))
				return 3;
			else
				return 16;
		}

		if (codeString.equalsIgnoreCase("T-54240")){
			if(toothNumbering.equals("US"))
				return 4;
			else
				return 15;
		}

		if (codeString.equalsIgnoreCase("T-54250")){
			if(toothNumbering.equals("US"))
				return 5;
			else
				return 14;
		}

		if (codeString.equalsIgnoreCase("T-54260")){
			if(toothNumbering.equals("US"))
				return 6;
			else
				return 13;
		}
		if (codeString.equalsIgnoreCase("T-54270")){
			if(toothNumbering.equals("US"))
				return 7;
			else
				return 12;
		}

		if (codeString.equalsIgnoreCase("T-54280")){
			if(toothNumbering.equals("US"))
				return 8;
			else
				return 11;
		}
		if (codeString.equalsIgnoreCase("T-54290")){
			if(toothNumbering.equals("US"))
				return 9;
			else
				return 21;
		}

		if (codeString.equalsIgnoreCase("T-54300")){
			if(toothNumbering.equals("US"))
				return 10;
			else
				return 22;
		}
		if (codeString.equalsIgnoreCase("T-54310")){
			if(toothNumbering.equals("US"))
				return 11;
			else
				return 23;
			}
		if (codeString.equalsIgnoreCase("T-54320")){
			if(toothNumbering.equals("US"))
				return 12;
			else
				return 24;
			}
		if (codeString.equalsIgnoreCase("T-54330")){
			if(toothNumbering.equals("US"))
				return 13;
			else
				return 25;
		}

		if (codeString.equalsIgnoreCase("T-54340")){
			if(toothNumbering.equals("US"))
				return 14;
			else
				return 26;
			}

		if (codeString.equalsIgnoreCase("T-54350")){
			if(toothNumbering.equals("US"))
				return 15;
			else
				return 27;
		}

		if (codeString.equalsIgnoreCase("T-54360")){
			if(toothNumbering.equals("US"))
				return 16;
			else
				return 28;
			}
		if (codeString.equalsIgnoreCase("T-54370")){
			if(toothNumbering.equals("US"))
				return 17;
			else
				return 38;
			}
		if (codeString.equalsIgnoreCase("T-54380")){
			if(toothNumbering.equals("US"))
				return 18;
			else
				return 37;
			}
		if (codeString.equalsIgnoreCase("T-54390")){
			if(toothNumbering.equals("US"))
				return 19;
			else
				return 36;
			}
		
		if (codeString.equalsIgnoreCase("T-54400")){
			if(toothNumbering.equals("US"))
				return 20; 
			else
				return 35; 
			}
		if (codeString.equalsIgnoreCase("T-54410")){
			if(toothNumbering.equals("US"))
				return 21;
			else
				return 34;
			}

		if (codeString.equalsIgnoreCase("T-54420")){
			if(toothNumbering.equals("US"))
				return 22; 
			else
				return 33; 
			}

		if (codeString.equalsIgnoreCase("T-54430")){
			if(toothNumbering.equals("US"))
				return 23; 
			else
				return 32; 
			}
		if (codeString.equalsIgnoreCase("T-54440")) {
			if(toothNumbering.equals("US"))
				return 24; 
			else
				return 31; 

		}

		if (codeString.equalsIgnoreCase("T-54450")) {
			if(toothNumbering.equals("US"))
				return 25; 
			else
				return 41; 	
		}

		if (codeString.equalsIgnoreCase("T-54460")) {
			if(toothNumbering.equals("US"))
				return 26; 
			else
				return 42; 
		}

		if (codeString.equalsIgnoreCase("T-54470")) {
			if(toothNumbering.equals("US"))
				return 27; 
			else
				return 43; 
		}

		if (codeString.equalsIgnoreCase("T-54480")) {
			if(toothNumbering.equals("US"))
				return 28; 
			else
				return 44; 
		}
		if (codeString.equalsIgnoreCase("T-54490")) {
			if(toothNumbering.equals("US"))
				return 29; 
			else
				return 45; 
		}

		if (codeString.equalsIgnoreCase("T-54500")) {
			if(toothNumbering.equals("US"))
				return 30; 
			else
				return 46; 
		}
		if (codeString.equalsIgnoreCase("T-54510")) {
			if(toothNumbering.equals("US"))
				return 31; 
			else
				return 47; 
		}
		if (codeString.equalsIgnoreCase("T-54520")) {
			if(toothNumbering.equals("US"))
				return 32; 
			else
				return 48; 
		}

		// Any code outside T-54210 to T-54520 lands here.
		return 0; // code not valid

	}
	
	/*
	 * using mid value of all teeth; also collects all tooth numbers into clippingToothNumbers
	 */	
	
	private int getMidToothNumber(int[] toothNumbers) {

		// Sorts in place, so the caller's array ends up ascending. With an even count the upper
		// middle is taken: {1,2,31,32} gives index 2, value 31; {3,4,5} gives 4.
		Arrays.sort(toothNumbers);

		int mid=toothNumbers[toothNumbers.length/2];
		
		// Appends to whatever clippingToothNumbers already holds, so the caller must reset it to
		// null first. Unknown codes appear as 0 at the front, e.g. "0,3,4".
		for (int toothNumber : toothNumbers) { 			 
			if (clippingToothNumbers == null)
				clippingToothNumbers = "" + toothNumber;
			else
				clippingToothNumbers = clippingToothNumbers + "," +  toothNumber;			
		} 
		
		return mid;
	}
	
	/*
	 * get the placeholder by mid tooth number
	 */
	
	private void findPlaceholdyByToothnumber(String toothNumber) throws ApplicationException {

		// Only exactly "US" selects this layout; any other value uses the FDI layout, matching the
		// numbering getToothNumber produced.
		if(toothNumbering.equals("US"))
			clippingLayout = layoutService.getLayout("Full Mouth Examination");
		else
			clippingLayout = layoutService.getLayout("FDI Full Mouth Examination");

		bug.logMessage(this, "Clipping Tooth Numbers:" + clippingToothNumbers);


		for (String placeHolderName : clippingLayout.getPlaceholderNames()){				
			try {

				// Some tooth sets map only to one of the extra placeholders.
				if (clippingToothNumbers != null && clippingToothNumbers.equals("1,2,31,32")){
					if (placeHolderName.contains("Extra1")){
						clippingPlaceholder = clippingLayout.getPlaceholder(placeHolderName);
						return;
					}
					continue;
				}
				else if (clippingToothNumbers != null && clippingToothNumbers.equals("2,3,4,29,30,31")){
					if (placeHolderName.contains("Extra2")){
						clippingPlaceholder = clippingLayout.getPlaceholder(placeHolderName);
						return;
					}
					continue;
				}

				else if (clippingToothNumbers != null && clippingToothNumbers.equals("13,14,15,18,19,20")){
					if (placeHolderName.contains("Extra3")){
						clippingPlaceholder = clippingLayout.getPlaceholder(placeHolderName);
						return;
					}
					continue;
				}
				else if (clippingToothNumbers != null && clippingToothNumbers.equals("15,16,17,18")){
					if (placeHolderName.contains("Extra4")){
						clippingPlaceholder = clippingLayout.getPlaceholder(placeHolderName);
						return;
					}
					continue;
				}
				else if (placeHolderName.contains("Extra"))
					continue;

				Placeholder tempPlaceholder = clippingLayout.getPlaceholder(placeHolderName);
				String placeholderToothNumbers = tempPlaceholder.gettoothNumbers();
				if (placeholderToothNumbers != null && !placeholderToothNumbers.isEmpty() && placeholderToothNumbers != ""){
					// An entry must equal the mid number exactly, so "3" matches "2,3,4" but not
					// "2, 3, 4". The first match in getPlaceholderNames() order wins.
					String[] parts = placeholderToothNumbers.split(",");
					for( int j = 0; j < parts.length; j++) {
						if ( parts[j].equals(toothNumber) ){							
							bug.logMessage(this, "Add PlaceHolder: " + placeHolderName + " for number: " + toothNumber);
							clippingPlaceholder = tempPlaceholder;
							return;
						}
					}
				}

			}
			catch (Exception evt) {
				// A failing placeholder is logged and skipped, and the search goes on with the
				// next name.
				bug.logMessage(this, "Exception: " + evt.getMessage());
			}
		}

	}
	
	// Image processing and GUI update
	
	private void processNewImages (List<MediaItem> finalImages, int minNumberOfSteps) throws ApplicationException {
		// Set when any image in the batch is IO. It makes the main window come back to the front
		// after the loop.
		boolean ioCaptured = false;

		for (MediaItem im : finalImages) {
			bug.logMessage(this, "At the top of the processing loop.");

			MediaSourceWrapper msw = new MediaSourceWrapper();			// Make a new msw object for the list.

			if (im.getMetaDataValue("image.modality").equalsIgnoreCase("IO")) {

				// IO image

				// Reset variables used for change of layout, placeholder
				clippingPlaceholder = null;
				// Clipping state is reset for each IO image so one image's placeholder or tooth
				// list cannot carry over. Later steps decide between clipped and current
				// placeholder by these fields.
				clippingLayout = null;
				clippingToothNumbers = null;

				ioCaptured = true;

				// Find the placeholder matching the teeth included in the image, using the middle tooth number.
				String codeValue = im.getMetaDataValue("code.value");
				bug.logMessage(this, "Modality is IO; Code values are: " + codeValue );
				if(codeValue != null) {

					String[] parts = codeValue.split(",");
					int[] toothNumbers = new int[parts.length];
					for (int j = 0; j < parts.length; j++) {									
						int toothNumber = getToothNumber(parts[j]);
						toothNumbers[j] = toothNumber;
					}

					int midVal = getMidToothNumber(toothNumbers);
					bug.logMessage(this, "mid value is:" + midVal);
					// 0 is the median only when more than half the codes are unknown, since their
					// zeros sort first. No search is made then, and the image gets an empty label.
					if(midVal != 0)
						findPlaceholdyByToothnumber("" + midVal);

					if (clippingPlaceholder != null && clippingLayout != null){
						LayoutInfo layoutInfo = new LayoutInfo();
						layoutInfo.setLayoutGenerateName(clippingLayout.getTypeName());
						layoutInfo.setPlaceholderName(clippingPlaceholder.getName());

						msw.setMedia(im); 									// Reference to the media 
						msw.setLocalizedLabel(clippingPlaceholder.getLocalizedLabel() + " - " + new Date().toString());				// Add label here
						msw.setCustomObject(layoutInfo);

						addLayoutPlaceholderToMedia(im, currentAcquiredMedia, clippingLayout.getTypeName(), clippingPlaceholder.getName());
					} else {
						// No matching placeholder found

						msw.setMedia(im); 									// Reference to the media 
						msw.setLocalizedLabel("");
					}

				}
			} else {

				// Non-IO images go to the placeholder last set on the module. currentPlaceholder
				// and currentLayoutGeneratorName must be set before a batch containing such
				// images.
				LayoutInfo layoutInfo = new LayoutInfo();
				layoutInfo.setLayoutGenerateName(currentLayoutGeneratorName);
				layoutInfo.setPlaceholderName(currentPlaceholder.getName());

				msw.setMedia(im); 									// Reference to the media 
				msw.setLocalizedLabel(currentPlaceholder.getLocalizedLabel() + " - " + new Date().toString());				// Add label here
				msw.setCustomObject(layoutInfo);

				bug.logMessage(this, "Adding current layout/placeholder to media item...");
				addLayoutPlaceholderToMedia(im, currentAcquiredMedia, currentLayoutGeneratorName, currentPlaceholder.getName());

			}

			bug.logMessage(this, "AcquireMediaModule - processCapturedImages- Captured Image Number:" + currentAcquiredMedia.size());


			// update progress for each imported image
			guiService.setGuiWaitProgress (2, minNumberOfSteps);

			// See if we have a (pre-)treatment pipe to apply. We get this from the current placeholder.
			bug.logMessage(this, "Applying any suggested media treatments...");
			ImageWrapper imageWrapper = (ImageWrapper)im;
			if(formatService.isDentalFormat()) {
				
			  //adding the tooth number to the image wrapper, 
			  // incase of clipping process we need to check the set for tooth numbers set
				if (clippingToothNumbers != null)
					imageWrapper.setToothNumbers(clippingToothNumbers);
				else 
					imageWrapper.setToothNumbers(currentPlaceholder.gettoothNumbers());
				imageWrapper.setDirtyFlag(true);
			}


			String metaTreatmentSet = "";
			// Suggested treatments come only from currentPlaceholder, so clipped IO images get
			// none.
			if(clippingPlaceholder == null ) 
				metaTreatmentSet = currentPlaceholder.getSuggestedMetaTreatmentName();

			// If a meta treatment stack is suggested, go apply it.
			if (metaTreatmentSet != null) {
				MetaTreatment mt = metaTreatmentService.getMetaTreatment(metaTreatmentSet);
				if (mt != null) {
					mt.getTreatmentStack();
					if (im instanceof ImageWrapper) {
						// Copy over treatment operators into the current media item's pre-treatment stack.
						for (int j = 0; j < mt.getTreatmentStack().size(); j++) {
							imageWrapper.getPreTreatmentStack().addOperator(mt.getTreatmentStack().getOperator(j));
						}
					}
				}
			}
			bug.logMessage(this, "Done applying PreTreatments.");

			// Apply a suggested demographic summary stack to the overlay stack, if parms are set.
			bug.logMessage(this, "Applying any suggested demographic  PreTreatments...");
			getProperties();
			if (automaticOverlays) {
				MetaDataTemplate mt = metaDataTemplateService.getMetaDataTemplate(overlayTemplate);
				if (mt != null) {
					MetaDataStack ms = mt.getMetaDataStack();
					for (int j = 0; j < ms.size(); j++) {

						Operator toAdd = ms.getOperator(j);
						((MetaDataAnnotation)toAdd).setMediaItem(imageWrapper);

						imageWrapper.getMetaDataStack().addOperator(toAdd);
					}
				}
			}

			// See if we need a new study for the media items.

			bug.logMessage(this, "Testing for a current study to append to...");
			guiService.setGuiWaitProgress (3, minNumberOfSteps);

			// A study is created at most once per batch. Once currentStudyId is set, later images
			// append to it.
			if (currentStudyId == null) {
				bug.logMessage(this, "Creating a new study....");

				boolean isSaved = false;
				while (isSaved == false) {
					OrmException heldException = null;

					try {
						// This ApplicationException is not an OrmException, so it leaves the retry
						// loop and the method without prompting.
						if (currentPatientId == null)
							throw new ApplicationException ("Error 19: There is no current patient, unable to create a new study.");
						currentStudyId = patientService.createStudy();
						isSaved = true;
					} catch (OrmException ormEx) {
						heldException = ormEx;
					}

					if (heldException != null) {
						Application.getUtilities().getLogManager().warning ("ORME/IO error in acquire module during media capture.", heldException);
						int result = JOptionPane.showConfirmDialog(ourViewPanel, 
								myBundle.getString("acquire.save.retry.text"),
								myBundle.getString("acquire.save.retry.title"), 
								JOptionPane.YES_NO_OPTION);
						// Only an explicit No stops retrying; closing the dialog returns
						// CLOSED_OPTION and the loop tries again. Returning here skips the
						// remaining images and all the cleanup after the loop, including
						// setGuiWait(false), the processingImageData reset and the study update.
						if (result == JOptionPane.NO_OPTION)
							return;
					}
				}
			}

			// The wrapper is listed before it is persisted, so it stays in currentAcquiredMedia
			// even if the user abandons the save.
			currentAcquiredMedia.add(msw);
			bug.logMessage(this, "Starting retry loop for persisting media item into DB and DFS...");
			guiService.setGuiWaitProgress (4, minNumberOfSteps);

			boolean isSaved = false;
			while (isSaved == false) {
				Exception heldException = null;

				try {
					// Create a new single image series entity to hold the media item.
					bug.logMessage(this, "Creating a new single image series entity to hold the media item...");
					// Each attempt, including a retry, creates a fresh single image series.
					SingleImageSeriesEntity sise = seriesDAO.createSingleImageSeries (currentStudyId);
					bug.logMessage(this, "Done, sise id = " + sise.getId());

					// The media (image) gets transferred into the single image series mf.

					if (im.getSeriesId() != null)
						throw new ApplicationException ("Error 20: The device driver set the media item series id, it should be null!");

					metaDataTransferService.updateMetaData (im, sise.getId());

					bug.logMessage(this, "Getting the thumbnail icon...");
					im.getThumbnail().getThumbnailIcon(THUMBNAIL_SIZE);

					// Persist the media item into the sise and then update it.

					bug.logMessage(this, "Encoding media item into series - this will fire up the dfs...");
					seriesDAO.encodeMediaItem(sise, im);


					bug.logMessage(this, "Updating the sise back into the DB");
					seriesDAO.updateSeries (sise);

					im.getThumbnail().getThumbnailIcon(LARGE_THUMBNAIL_SIZE);

					isSaved = true;
				} catch (OrmException ormEx) {
					heldException = ormEx;
				} catch (IOException ioEx) {
					heldException = ioEx;
				}

				if (heldException != null) {
					Application.getUtilities().getLogManager().warning ("ORME/IO error in acquire module during media capture.", heldException);
					// Disc-full is recognised only by this message text. It aborts without
					// offering a retry and, like a No answer, skips the cleanup after the loop.
					if (heldException.getLocalizedMessage().contains("Unable to create file, disc capacity exceeded.")) {
						JOptionPane.showMessageDialog(null,
								myBundle.getString("acquire.disc.space.error"),
								myBundle.getString("acquire.disc.space.title"), 
								JOptionPane.ERROR_MESSAGE);
						return;
					}
					int result = JOptionPane.showConfirmDialog(ourViewPanel, 
							myBundle.getString("acquire.save.retry.text"),
							myBundle.getString("acquire.save.retry.title"), 
							JOptionPane.YES_NO_OPTION);
					// Same rule as the study retry: only No ends the loop, and returning skips the
					// rest of the batch and the cleanup after the loop.
					if (result == JOptionPane.NO_OPTION)
						return;

					// Without this reset, the next attempt would hit the series id check above and
					// throw instead of retrying.
					im.setSeriesId(null); // Reset the seriesId in case it was set during the attempted save.
				}
			}
			bug.logMessage(this, "End of retry loop.");


			// start a Dicom Autosend thread
			myMedia.clear();
			myMedia.add(msw);

			im.getThumbnail();
			Thread theThread = new Thread(new Runnable(){
				@Override
				public void run() {
					String returnVal = autoDicomSendServer(myMedia);
					if(returnVal.equals("AUTOPASS")){
						if(modeService.isPmMode() == false)
							guiService.setGuiWaitText (myBundle.getString("acquire.status.message.dicom.send"));
						// Inside the Runnable, this refers to the anonymous Runnable, not the
						// module.
						bug.logMessage(this, "Auto-Send Completed Successfully");
					} else if(returnVal.equals("EMPTLIST")){
						bug.logMessage(this, "Empty List");
					} else if(returnVal.equals("NOMEDIA")){
						bug.logMessage(this, "No media");
					}
					// Clears the wait state from the send thread, independently of the cleanup at
					// the end of processNewImages.
					guiService.setGuiWait (false);
				}
			});
			// This sets the JVM-wide default handler for every thread that has none of its own,
			// not only theThread.
			Thread.setDefaultUncaughtExceptionHandler(ApplicationDefaultExceptionHandler.getInstance());
			theThread.start();

			bug.logMessage("THREAD", "Acquired New Images Thread Number: " + theThread.getId());
			bug.logMessage("THREAD", "Total Memory: " + Runtime.getRuntime().totalMemory());
			bug.logMessage("THREAD", "Free Memory: " + Runtime.getRuntime().freeMemory());			
		}
		bug.logMessage(this, "End of loop over all returned media.");

		// Steps 6 to 8 are reported back to back, and step 5 is never reported.
		guiService.setGuiWaitProgress (6, minNumberOfSteps);
		guiService.setGuiWaitProgress (7, minNumberOfSteps);
		guiService.setGuiWaitProgress (8, minNumberOfSteps);

		// update gui accordingly
		bug.logMessage(this, "Displaying the last image in the set.");
		try {

			// An empty list lands in the catch and only logs, so no image is shown.
			setMainImage(currentAcquiredMedia.get(currentAcquiredMedia.size()-1));		// Display the last image we added
		} catch (IndexOutOfBoundsException ex){
			bug.logMessage(this, "AcquireMediaModule - processCapturedImages- setMainImage - currentAcquiredMedia.size() failed");
		}

		setMainPanel = true; 
		guiService.setGuiWaitProgress (9, minNumberOfSteps);

		// update gui accordingly
		guiService.setGuiWaitProgress (10, minNumberOfSteps);

		bug.logMessage(this, "Firing study update so other modules can do stuff...");

		patientService.fireStudyUpdate();				// In case any other modules are registered and waiting for this sort of thing.

		imageDisplayPanel.repaint();

		guiService.setGuiWait (false);

		processingImageData = false;
		checkForMediaToFreeUp();

		bug.logMessage(this, "Processing state change!");

		userService.recordChange("Image Captured.", "ACQUIRE_IMAGE");

		// Counted once per batch, not once per image.
		imagesCaptured++;

		// If an IO image was captured, restore the main window on top so the user can
		// see it was saved.
		if (ioCaptured == true) {
			// Restore the main window to the front and minimize the capture device window.
			
			Application.getJFrame().setState(JFrame.NORMAL);
			Application.getJFrame().toFront();
			Application.getJFrame().repaint();

			try {
				// A failure to run this command is ignored, because the main window has already
				// been raised.
				Runtime.getRuntime().exec("window /min \"YOSHIDA\"");
			} catch (IOException e) {
			}

		}

	}

	}
