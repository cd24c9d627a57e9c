package com.renreria.lisa.modules.acquire;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.drivers.DeviceDriverListener;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.filmstrip.Filmstrip;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.layout.LayoutPlaceholderDO;
import com.renreria.lisa.modules.layout.LayoutService;
import com.renreria.lisa.modules.layout.SchematicEventListener;
import com.renreria.lisa.modules.layout.gui.LayoutInfo;
import com.renreria.lisa.modules.list.ListService;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.renreria.lisa.utils.TextUtilities;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

/**
 * Module that acquires media into the current study and shows it in a filmstrip, next to a patient
 * information pane; it also decides whether new media joins the last study or starts a new one.
 */
public class AcquireMediaModule
extends Module
implements View, DeviceDriverListener, SchematicEventListener, MediaSource, ThumbnailClickedListener,
		PreferenceListener, PatientListener, PropertiesListener, AcquireMediaService {
	
	// services used
	private DebuggerService bug;
	private GuiService guiService;
	private LayoutService layoutService;
	private PropertiesService propertiesService;
	private PatientService patientService;
	private StudyDAO studyDAO;	
	private SeriesDAO seriesDAO;
	private ListService listService;
	private ModeService modeService;

    private ResourceBundle myBundle = null;

	// format service
	private FormatService formatService;
	
	// my view
	private AcquireGuiPanel ourViewPanel = null;
	private List<MediaSourceWrapper> currentAcquiredMedia = null;

	public Filmstrip ourFilmStrip = null;
	private String toothNumbering = null;
	
	private Long currentStudyId = null;
	
	/**
	 * Static, so it counts checkForMediaToFreeUp calls across all instances; it is only logged.
	 */
	private static int counter=0;
	
	/*
	 * Set the current patient, owner and study id to the service.
	 * Get the last study, and check if the user wishes to reuse it or
	 * create a new one.  Update current state in PatientService.
	 */
	public void verifyStudy() throws ApplicationException, OrmException, IOException {
		PatientEntity patient = patientService.getCurrentPatient();
		StudyEntity study = patientService.getCurrentStudy();
		boolean reuseExistingStudy = false;
		StudyEntity lastStudy;
		
		// Without a patient, reuseExistingStudy stays false, so the non-reuse branch below runs
		// with a null patient id and the unchanged currentStudyId.
		if (patient == null) {
			// no patient: leave the current study id as it is
		} else if (study == null) { // no current study: look at the patient's last study
			
			lastStudy = studyDAO.retrieveLastStudy(patient.getId());
			if (lastStudy == null) {
				currentStudyId = null;
			} else {
				if (modeService.isPmMode()) {
					if (new Date().getTime() - lastStudy.getUpdateTimestamp() < 5000) {
						reuseExistingStudy = true;
						currentStudyId = lastStudy.getId();
					} else if (new Date().getTime() - lastStudy.getUpdateTimestamp() < 7200000) {
	        			// prompt for append / new study
	        			Object[] options = {myBundle.getString("acquire.append.button.text"),
	        								myBundle.getString("acquire.new.button.text")};
	        			// The default button is options[1], the new-study button. OK_OPTION is 0,
	        			// the index of the first (append) button. Closing the dialog returns
	        			// CLOSED_OPTION (-1), which is treated the same as choosing a new study.
	        			int n = JOptionPane.showOptionDialog(Application.getJFrame(),
	        			"<html>" + myBundle.getString("acquire.append.last.study.text1") + "<br/>" + 
		        	   		myBundle.getString("acquire.append.last.study.text2") + "</html>", 
        					myBundle.getString("acquire.append.last.study.title"),
        					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
        					null, options, options[1]);
	        			if (n == JOptionPane.OK_OPTION) {
	        				reuseExistingStudy = true;
	        				currentStudyId = lastStudy.getId();
	        			} else {
	        				currentStudyId = null;
	        			}
	        		}
				} else {
					if (new Date().getTime() - lastStudy.getUpdateTimestamp() < 7200000) {
	        			// prompt for append / new study
	        			Object[] options = {myBundle.getString("acquire.append.button.text"),
	        								myBundle.getString("acquire.new.button.text")};
	        			int n = JOptionPane.showOptionDialog(Application.getJFrame(),
	        			"<html>" + myBundle.getString("acquire.append.last.study.text1") + "<br/>" + 
		        	   		myBundle.getString("acquire.append.last.study.text2") + "</html>", 
        					myBundle.getString("acquire.append.last.study.title"),
        					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
        					null, options, options[1]);
	        			if (n == JOptionPane.OK_OPTION) {
	        				reuseExistingStudy = true;
	        				currentStudyId = lastStudy.getId();
	        			} else {
	        				currentStudyId = null;
	        			}
	        		} else {
						currentStudyId = null;
	        		}
				}
			}
		} else { // a current study is set: offer to append if it was updated within two hours
			if (modeService.isPmMode()) {
				if (new Date().getTime() - study.getUpdateTimestamp() < 5000) {
					reuseExistingStudy = true;
					currentStudyId = study.getId();
				} else if (new Date().getTime() - study.getUpdateTimestamp() < 7200000) {
	        			// prompt for append / new study
	        		Object[] options = {myBundle.getString("acquire.append.button.text"),
	        							myBundle.getString("acquire.new.button.text")};
	        		// This prompt uses the confirm text, not the last-study text used when no
	        		// study is current.
	        		int n = JOptionPane.showOptionDialog(Application.getJFrame(),
	        			"<html>" + myBundle.getString("acquire.append.last.study.confirm.text1") + "</html>", 
        				myBundle.getString("acquire.append.last.study.title"),
        				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
        				null, options, options[1]);
	        		if (n == JOptionPane.OK_OPTION) {
	        			reuseExistingStudy = true;
	        			currentStudyId = study.getId();
	        		} else {
	        			currentStudyId = null;
	        		}
	        	}
	        } else {
    			if (new Date().getTime() - study.getUpdateTimestamp() < 7200000) {
	        		// prompt for append / new study
	        		Object[] options = {myBundle.getString("acquire.append.button.text"),
	        							myBundle.getString("acquire.new.button.text")};
	        		int n = JOptionPane.showOptionDialog(Application.getJFrame(),
	        			"<html>" + myBundle.getString("acquire.append.last.study.confirm.text1") + "</html>", 
        				myBundle.getString("acquire.append.last.study.title"),
        				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
        				null, options, options[1]);
	        		if (n == JOptionPane.OK_OPTION) {
	        			reuseExistingStudy = true;
	        			currentStudyId = study.getId();
	        		} else {
	        			currentStudyId = null;
	        		}
	        	} else {
	    			currentStudyId = null;
	    		}
    		}
		}
		
		// Reuse passes only the study id, with null owner and patient. Otherwise the current owner
		// and patient ids are passed with currentStudyId, which may be null.
		if (reuseExistingStudy) {
			bug.logMessage(this, "Reloading an old study: id = " + currentStudyId);
            guiService.setGuiWait(true);
        	patientService.setCurrentOwnerPatientStudy(null, null, currentStudyId);
            guiService.setGuiWait(false);
		} else {
			Long ownerId = null;
			OwnerEntity owner = patientService.getCurrentOwner();
			if (owner != null) ownerId = owner.getId();
			Long patientId = null;
			PatientEntity newPatient = patientService.getCurrentPatient();
			if (newPatient != null) patientId = newPatient.getId();
			patientService.setCurrentOwnerPatientStudy(ownerId, patientId, currentStudyId);
		}
	}

	/*
	 * Given the current study id, load the media for this study
	 */
    private void reloadStudy() throws ApplicationException, OrmException, IOException {
		currentAcquiredMedia.clear();
		List<MediaSourceWrapper> dbList = patientService.getStudyMedia();
		
		// convert the retrieved DB list into an acquire list
        int count = 1;
        for (MediaSourceWrapper mediaSourceWrapper : dbList) {
        	MediaItem media = mediaSourceWrapper.getMedia();
        	
        	// Labels count from 1 in list order, for example "Image 1", "Image 2", "Image 3",
        	// whatever labels the media had before.
        	String localLabel = "Image " + count;
            MediaSourceWrapper msw = new MediaSourceWrapper();
            msw.setMedia(media);
            msw.setLocalizedLabel(localLabel);
            LayoutInfo layoutInfo = new LayoutInfo();
            
            // check that we have a layout/placeholder in the item
            if (media.getLayoutPlaceholderList().size() > 0) {
            	LayoutPlaceholderDO lpdo = (LayoutPlaceholderDO) media.getLayoutPlaceholderList().get(0);
                layoutInfo.setLayoutGenerateName(lpdo.getLayoutName());
                layoutInfo.setPlaceholderName(lpdo.getPlaceholderName());
            } else {
                layoutInfo.setLayoutGenerateName("default");
                layoutInfo.setPlaceholderName("default");
            }

            msw.setCustomObject(layoutInfo);
            
        	this.currentAcquiredMedia.add(msw);
            count++;
		}
        setNotReadyStatus();
        changeFilmstripMediaList();
	}
    
    
	/*
	 * Take the currentAcquiredMedia list and make sure that all the custom objects are set to something.
	 */
	private void updateCustomData() throws ApplicationException {
		MediaItem media = null;
		
		for (MediaSourceWrapper mediaSourceWrapper : currentAcquiredMedia) {
			if (mediaSourceWrapper.getCustomObject() == null) {
				media = mediaSourceWrapper.getMedia();
	        	LayoutInfo layoutInfo = new LayoutInfo();
	        	if (media.getLayoutPlaceholderList().size() > 0) {
	        		LayoutPlaceholderDO lpdo = (LayoutPlaceholderDO) media.getLayoutPlaceholderList().get(0);
	        		layoutInfo.setLayoutGenerateName(lpdo.getLayoutName());
	        		layoutInfo.setPlaceholderName(lpdo.getPlaceholderName());
	        	} else {
	        		layoutInfo.setLayoutGenerateName("default");
	        		layoutInfo.setPlaceholderName("default");
	        	}
				mediaSourceWrapper.setCustomObject(layoutInfo);
			}
		}
	}
	
	/*
	 * Pulls the current patient entity and uses it to build a patient 
	 * information text display in the module view GUI.
	 */
	private void updatePatientGui() throws ApplicationException {
		
		// To handle case when GUI still being created; not ready yet.
		if (ourViewPanel == null) return;
		
		// get current patient and owner, use it update gui fields with patient info
		PatientEntity pe = patientService.getCurrentPatient();
		
		String br = "\n";
		String br2 = "\n\n";
		
		JTextPane patientInfoTextPane = ourViewPanel.patientInfoTextPane;
		StyledDocument doc = patientInfoTextPane.getStyledDocument();
    	
    	// Make sure all styles are added
    	TextUtilities.addStylesToDocument(doc);
    	
    	// Empty the whole document
        try {
        	// On an empty document this removes length 0.
        	doc.remove(0, doc.getLength());
        } catch (BadLocationException ble) {
        	// nothing to remove
        }
		
		if (pe == null) {
			TextUtilities.appendString(patientInfoTextPane, doc,
					br + myBundle.getString("acquire.no.patient.text2") + br2 + myBundle.getString("acquire.no.patient.text3"),
					myBundle.getString("acquire.no.patient.title"));
		} else {
        	TextUtilities.appendString(patientInfoTextPane, doc, br, "regular");
        	
        	String patientFullName = TextUtilities.concatinateNamesFML(pe.getPatientFirstName(), pe.getPatientMiddleName(), pe.getPatientLastName());
        	patientInfoTextPane.setLogicalStyle(doc.getStyle("title"));
			TextUtilities.appendString(patientInfoTextPane, doc,
					patientFullName + br2, "title");
			
			// STAT and DELETED tags
			if (pe.isDeleted()) {
				TextUtilities.appendString(patientInfoTextPane, doc, 
        				myBundle.getString("acquire.deleted.patient.text") + br2, myBundle.getString("acquire.deleted.patient.title"));
			}
			if (pe.isStatPatient()) {
				TextUtilities.appendString(patientInfoTextPane, doc, 
        				myBundle.getString("acquire.stat.patient.text") + br2, myBundle.getString("acquire.stat.patient.title"));
			}
			
        	// Owner - only in VET format
    		if (formatService.isVetFormat()) {
    			TextUtilities.appendString(patientInfoTextPane, doc, 
    				myBundle.getString("acquire.patient.info.owner.Vet"), "bold");
    			boolean first = true;
    			if (pe.getOwners().size() > 0) {
    				
    				for (OwnerEntity oe : pe.getOwners()) {
        				// Owners are joined with "/", for example "Smith, A/Jones, B", without a
        				// leading or trailing separator.
        				if (first) first = false; else TextUtilities.appendString(patientInfoTextPane, doc, "/", "regular");
						String ownerFullName = TextUtilities.concatinateNamesLFM(
								oe.getOwnerFirstName(), oe.getOwnerMiddleName(),oe.getOwnerLastName());
	        			TextUtilities.appendString(patientInfoTextPane, doc, 
	        					ownerFullName, "regular");
	        		}
    				TextUtilities.appendString(patientInfoTextPane, doc, 
							br, "regular");
    			} else {
    				TextUtilities.appendString(patientInfoTextPane, doc, 
    					myBundle.getString("acquire.patient.info.no.owner.Vet") + br, "regular");
    			}
        	}
    		
    		// patient id
			TextUtilities.appendString(patientInfoTextPane, doc, 
					myBundle.getString("acquire.patient.info.id"), "bold");
			TextUtilities.appendString(patientInfoTextPane, doc, 
					pe.getPatientId() + br, "regular");
			
        	// Species and Breed - only in VET format
			String appendNone = myBundle.getString("acquire.patient.info.none");
			if (formatService.isVetFormat()) {
				// Missing species shows the "none" text, but a missing breed shows the "other"
				// text.
				String species = listService.findKey("species", pe.getPatientSpeciesId());
    			TextUtilities.appendString(patientInfoTextPane, doc, 
        				myBundle.getString("acquire.patient.info.species.Vet"), "bold");
    			TextUtilities.appendString(patientInfoTextPane, doc, 
        				TextUtilities.convertEmptyNullString(species, appendNone) + br, "regular");
    			
    			String breed = listService.findKey("breed", pe.getPatientBreedId());
    			TextUtilities.appendString(patientInfoTextPane, doc, 
    					myBundle.getString("acquire.patient.info.breed.Vet"), "bold");
    			TextUtilities.appendString(patientInfoTextPane, doc, 
    					TextUtilities.convertEmptyNullString(breed, myBundle.getString("acquire.patient.info.other")) + br, "regular");
        	}
			
			// DOB
			TextUtilities.appendString(patientInfoTextPane, doc, 
					myBundle.getString("acquire.patient.info.dob"), "bold");
			if (pe.getPatientDOB() != null) {
				// The DOB is epoch milliseconds and is formatted in MEDIUM style for the default
				// locale. A null DOB shows "---".
				String myDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(
						new Date(pe.getPatientDOB().longValue()));
				TextUtilities.appendString(patientInfoTextPane, doc, 
						myDate + br, "regular");
			} else {
				TextUtilities.appendString(patientInfoTextPane, doc,
						"---" + br, "regular");
			}
			
			// Color
			if (formatService.isVetFormat()) {
				TextUtilities.appendString(patientInfoTextPane, doc, 
						myBundle.getString("acquire.patient.info.color.Vet"), "bold");
				TextUtilities.appendString(patientInfoTextPane, doc, 
    					TextUtilities.convertNullToEmptyString(
    							pe.getPatientColor()) + br, "regular");
			}

			// scroll back to top
        	patientInfoTextPane.setCaretPosition(0);
		}
		
		
	}
	
	
	/**
	 * Add the layout generator and placeholder name to media. We also automatically
	 * add this to all the applicable layout generator names.
	 * 
	 * The purpose of this function is to make sure that the media has the proper
	 * placeholder assignment from when it was acquired. 
	 * 
	 * @param media
	 * @param list
	 * @param lgName
	 * @param phName
	 */
	private void addLayoutPlaceholderToMedia(
			MediaItem media, List<MediaSourceWrapper> list, String lgName, String phName) 
	throws ApplicationException{
		
		bug.logMessage(this,"Processing media item - adding layout/placeholder info");
		LayoutPlaceholderDO lpdo = new LayoutPlaceholderDO(lgName, phName);
		
		// get access to list, delete any occurrences of same generator name
		List<LayoutPlaceholderDO> lpList = media.getLayoutPlaceholderList();
		LayoutPlaceholderDO aLpdo = null;
		// The loop runs backwards so that removing an element does not shift entries that have not
		// been visited yet.
		for (int i = lpList.size() - 1; i >= 0; i--) {
			aLpdo = lpList.get(i);
			if (aLpdo.getLayoutName().equals(lgName)) {
				bug.logMessage(this, "removing existing lpdo from media item.");
				lpList.remove(aLpdo);
				media.setDirtyFlag(true);
			}
		}
		
		// Add the new layout to the media item
		lpList.add(lpdo);
		media.setDirtyFlag(true);
		bug.logMessage(this,"Added " + lpdo.getLayoutName() + "/" + lpdo.getPlaceholderName());
		
		// now that we've done it, go ahead and add it to all the other
		// applicable generator names
		List<String> genNamesFound = layoutService.getLayoutGeneratorNameByNumbering(toothNumbering);
		for (String string : genNamesFound) {
			List<String> phList = layoutService.getLayout(string).getPlaceholderNames();
			// Make sure placeholder is in the generator
			for (String string2 : phList) {
				// The comparison ignores case, but the entry stores the generator's own spelling
				// (string2), not phName.
				if (phName.equalsIgnoreCase(string2)) {
					// We found a matching generator and placeholder!					
					lpList.add(new LayoutPlaceholderDO(string, string2));
				}
			}
		}
	}
	
	/**
	 * Command to delete media.  This delete is soft, marking the media as deleted but still in the database.
	 * @param msw
	 */
	private void commandDeleteMedia(MediaSourceWrapper msw) throws ApplicationException, OrmException {
		
		// make sure the deleted media is highlighted visually
		ourFilmStrip.setSelectionState(msw, true);
		MediaSourceWrapper aMsw = null;
        // The loop runs backwards so that removal keeps the remaining indices valid.
        // fireStudyUpdate fires once for each deleted item.
        for (int i = currentAcquiredMedia.size() - 1; i >= 0; i--) {
            aMsw = currentAcquiredMedia.get(i);
            if (ourFilmStrip.isMediaSourceWrapperSelected(aMsw)) {
            	seriesDAO.setDeletedFlagForMediaItem(aMsw.getMedia(), true);
            	currentAcquiredMedia.remove(aMsw);
            	patientService.fireStudyUpdate();
            }
        }
        ourFilmStrip.updateFilmStrip();
        // reset the main image area
        setMainImage(null);
	}
	
	
	
		
	private boolean checkForJVMMemory() throws ApplicationException {
		
		bug.logMessage(this,"Enter checkForJVMMemory");
		Runtime runTime = null;
		boolean memoryStatus=false;
		long freeMemory=0;
		long max=0;
		runTime=Runtime.getRuntime();
		memoryStatus=true;
		
		if(runTime == null)
		{
			bug.logMessage(this, "AcquireMediaModule - checkForJVMMemory- Invalid runTime variable");
		}//if
		runTime=Runtime.getRuntime();
		
		long total = runTime.totalMemory()/(1024*1024);
		long available = runTime.freeMemory()/(1024*1024);
		max = runTime.maxMemory()/(1024*1024);
		String minimumAmountSetByUserInPropertiesFile=propertiesService.getProperty(this, "minimum.heap.space");
		long requiredMemory;
		
		// With no property set, 200 MB is written back as the default and used. A non-numeric
		// value makes parseLong throw NumberFormatException.
		if (minimumAmountSetByUserInPropertiesFile == null) {
			propertiesService.setProperty(this, "minimum.heap.space","200");
			requiredMemory=200;
			bug.logMessage(this,"AcquireMediaModule - checkForJVMMemory- requiredMemory Set to ="+requiredMemory);
		} else {
			requiredMemory=Long.parseLong(minimumAmountSetByUserInPropertiesFile);
			bug.logMessage(this,"AcquireMediaModule - checkForJVMMemory- requiredMemory="+requiredMemory);
		}
		
		bug.logMessage(this,"AcquireMediaModule - checkForJVMMemory- TotalMemory-"+total+"MB");
		bug.logMessage(this,"AcquireMediaModule - checkForJVMMemory - AvailableMemory"+available+"MB");
		bug.logMessage(this,"AcquireMediaModule - checkForJVMMemory - MaximumMemory"+max+"MB");
		int retry=0;// bounds the free-up loop below
		// The escalation has three steps: a single GC, then one flush and GC, then up to 10 more
		// flush and GC rounds.
		if(available < requiredMemory) {
			runTime.gc();//Invoke Java Garbage collector
			long avaialable_DuetoJavaGC = runTime.freeMemory()/(1024*1024);
			bug.logMessage(this,"AcquireMediaModule - checkForJVMMemory - AvailableMemory After GC Call"+avaialable_DuetoJavaGC+"MB");
			if(avaialable_DuetoJavaGC < requiredMemory){
				checkForMediaToFreeUp();
				runTime.gc();//Invoke Java Garbage collector
				available=runTime.freeMemory()/(1024*1024);
				bug.logMessage(this,"AcquireMediaModule - checkForJVMMemory - AvailableMemory After checkForMediaToFreeUp+GC Call"+available+"MB");
				while (available < requiredMemory && retry<10) {
					checkForMediaToFreeUp();
					runTime.gc();
					available=runTime.freeMemory()/(1024*1024);
					retry++;
					bug.logMessage(this,"AcquireMediaModule - checkForJVMMemory - AvailableMemory After checkForMediaToFreeUp+GC+freeup("+retry+")"+" Call"+available+"MB");
					
					// The tenth round returns false.
					if (retry==10) {
						memoryStatus=false;
						return memoryStatus;			
					}//if
				}//while
			}//if
		}//if
		
		bug.logMessage(this,"Exit checkForJVMMemory");
		return memoryStatus;	
	}//checkForJVMMemory()
	
	/**
	 * Flushes every media item except the first and the last (indices 1 to size-2). With fewer
	 * than 3 items nothing is flushed. Items that are already flushed are skipped, so repeated
	 * calls only free new media.
	 */
	private void checkForMediaToFreeUp() throws ApplicationException
	{
		long threshold = 45000000;
		
		counter++;
		bug.logMessage(this,"checkForMediaToFreeUp() - Counter Value:"+counter);
		
		bug.logMessage(this,"checkForMediaToFreeUp called...");
		Runtime runTime = null;
		runTime = Runtime.getRuntime();
		MediaSourceWrapper msw = null;
		for(int i=1;i<=currentAcquiredMedia.size()-2;i++)
		{
			bug.logMessage(this,"AcquireMediaModule- checkForMediaToFreeUp- currentAcquiredMedia Size"+currentAcquiredMedia.size());			
			bug.logMessage(this,"AcquireMediaModule- checkForMediaToFreeUp - More than one image, Going to flush image");
			try
			{
				msw = currentAcquiredMedia.get(i);
			}
			catch(IndexOutOfBoundsException exp)
			{									
				bug.logMessage(this,"AcquireMediaModule- checkForMediaToFreeUp - IndexOutOfBoundsException");
			}
			if(msw != null)
			{
				boolean isFlushed = msw.getMedia().isMediaFlushed();
				if(!isFlushed)
				{
					bug.logMessage(this,"AcquireMediaModule- checkForMediaToFreeUp - Flushed Image-"+i);
					msw.getMedia().flushMedia();
					bug.logMessage(this,"AcquireMediaModule- checkForMediaToFreeUp- calling GC after Image:"+i);
					runTime.gc();
				}
				else
			{
					bug.logMessage(this,"AcquireMediaModule- checkForMediaToFreeUp - Image Already Flushed -"+i);
			}
			}
		}
		// Clears the GUI wait state whether or not anything was flushed.
		guiService.setGuiWait(false);
	}//checkForMediaToFreeUp()
	
	/**
	 * Sums width × height over media that is not flushed. For example, two unflushed 2000×1500
	 * images give 6,000,000.
	 */
	private long getTotalPixelCount() throws ApplicationException {
		bug.logMessage(this,"getTotalPixelCount called...");
		long pcount = 0;
		
		MediaItem mediaItem;
		
		for (int i = 0; i < currentAcquiredMedia.size(); i++) {
			MediaSourceWrapper msw = currentAcquiredMedia.get(i);
			mediaItem = msw.getMedia();
			boolean isFlushed = mediaItem.isMediaFlushed();
			if (!isFlushed) {
				long c = (long)(mediaItem.getMediaWidth() * mediaItem.getMediaHeight());
				if (!isFlushed) pcount += c;
				bug.logMessage(this, " Image " + i + ": flush:" +
					mediaItem.isMediaFlushed() + ", pcount:" + c);
			}
		}
		bug.logMessage(this,"Total non flushed pixel count: " + pcount);
		return pcount;
	}//getTotalPixelCount
	
	/**
	 * Maps a licence status key to its message. Any other key returns null. "NotRegistered" gets a
	 * leading space and two messages joined together.
	 */
	private String decodeStatusMessage(String st) {
		String invalidID = null;
		
		if (st.equals("Sales_Max")) {
			invalidID = myBundle.getString("acquire.sales.mode.message");
		} else if (st.equals("ThirtyExpired")) {
			invalidID = myBundle.getString("acquire.demo.mode.expired.message");
		} else if (st.equals("NotRegistered")) {
			invalidID = " " + myBundle.getString("acquire.not.registered.message") + 
					myBundle.getString("acquire.please.register.message"); 
		} 		
		return invalidID;
	}//decodeStatusMessage()
	
	
}
