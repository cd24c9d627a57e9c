/*
 * Debug module that exercises the ORM and DAO layers from a "Series" menu and through the media
 * push-pull service. moduleDependencies names the services it needs, and initialize looks each one
 * up by that name into its fields. initialize also registers the module as an ORM listener and as
 * both a media sink and a media source under "ORMTest", so initialize must run before any menu
 * action or transfer reaches code that uses those fields. An image pushed into the sink is saved
 * as a new single-image series under a newly created owner, provider, patient, facility and study.
 * Series loaded by id from the menu are wrapped and kept in the media list, which the source side
 * hands out.
 */
package com.renreria.lisa.modules.database.orm;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.facility.FacilityEntity;
import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SeriesEntity;
import com.renreria.lisa.modules.data.series.SingleImageSeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * A simple test class to test saving and retrieving a MediaItem
 * using the ORM layer.
 *
 */
public class OrmTester extends Module implements OrmListener, MediaSink, MediaSource
{

    /**
     * Service and DAO references stay null until initialize assigns them from the module manager.
     */
    DebuggerService bug;
    OrmService ormService;
    MediaPushPullService pushPullService;

    SeriesDAO seriesDAO;
    StudyDAO studyDAO;
    PatientDAO patientDAO;
    FacilityDAO facilityDAO;
    
	/**
	 * Series loaded through the menu, in load order; the source methods hand this list out, and
	 * nothing in this class removes entries.
	 */
	private List<MediaSourceWrapper> media = new ArrayList<MediaSourceWrapper>();

	/**
     * The module counts on the following services...
     */
    public List<String> moduleDependencies()
    {
        // Each name here must match a key passed to getModule; "properties" is fetched only later,
        // inside OrmOnlineEvent.
        return Arrays.asList(new String[] { "debugger", "orm", "properties", "imagepushpull",
        		    "seriesdao", "studydao", "patientdao", "facilitydao" });
    }
    

    public void initialize(Properties properties) throws ApplicationException {
        
        // Each lookup below is cast to a service type, so a module registered under one of these
        // names with a different type fails here with ClassCastException.
        ModuleManager mm = Application.getUtilities().getModuleManager();

        bug = (DebuggerService) mm.getModule("debugger");
        ormService = (OrmService) mm.getModule("orm");
        pushPullService = (MediaPushPullService) mm.getModule("imagepushpull");
        
        seriesDAO = (SeriesDAO) mm.getModule("seriesdao");
        studyDAO = (StudyDAO) mm.getModule("studydao");
        patientDAO = (PatientDAO) mm.getModule("patientdao");
        facilityDAO = (FacilityDAO) mm.getModule("facilitydao");
        
        // Registers this object with the ORM service through the OrmListener interface, which
        // OrmOnlineEvent below implements.
        ormService.addOrmListener(this);
        
        // The same key "ORMTest" is used for both roles; the two roles are told apart by
        // getLocalizedSinkLabel and getLocalizedSourceLabel.
        pushPullService.registerMediaSink("ORMTest", this);
        pushPullService.registerMediaSource("ORMTest", this);
        
        
        //Install debugger menu:
        JMenu menu = new JMenu("Series");
        
        JMenuItem item = new JMenuItem("Load Series from DB");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // IO and ORM failures only show a dialog and the application keeps running,
                    // while an ApplicationException requests a full shutdown.
                    loadFromDatabase();
                } catch (IOException ie) {
                    JOptionPane.showMessageDialog(null, "IO Error: " + ie.getMessage());
                } catch (OrmException oe) {
                    JOptionPane.showMessageDialog(null, "ORM Error: " + oe.getMessage());
                } catch (ApplicationException ae) {
        			Application.getInstance().requestApplicationShutdown(ae);
        		}
            }
        });
        menu.add(item);
            
        item = new JMenuItem("Test DAOs");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Every exception is logged and shown; unlike the other items, none of them
                    // leads to a shutdown request.
                    daoTest();
                } catch (Exception ex) {
                	Application.getUtilities().getLogManager().warning("Error with dao test", ex);
                    JOptionPane.showMessageDialog(null, "Error: " + ex.getMessage());
                } 
            }
        });
        menu.add(item);

        item = new JMenuItem("Reset ORM Service");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

            	try {
            		// A failed reset is treated as fatal and hands the exception to the shutdown
            		// request.
            		ormService.ResetORM();
        		} catch (ApplicationException ae) {
        			Application.getInstance().requestApplicationShutdown(ae);
        		}
            }
        });
        menu.add(item);

        item = new JMenuItem("Is ORM Okay?");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	try {
	                boolean okay = ormService.ormOkay();
	                JOptionPane.showMessageDialog(null, "DB is okay: " + okay);
                } catch (ApplicationException ae) {
        			Application.getInstance().requestApplicationShutdown(ae);
        		}
            }
        });
        menu.add(item);

        // The menu is handed over only after all four items are added.
        bug.installDebugMenu(menu);

    }

    public void destroy() throws ApplicationException {
    }

    /**
     * The cluster property is read before it is written, so the logged value is the one stored
     * before this call. Any OrmException is wrapped in an ApplicationException with an empty
     * second argument.
     */
    public void OrmOnlineEvent() throws ApplicationException {
        
        PropertiesService propsService = 
            (PropertiesService) Application.getUtilities().getModuleManager().getModule("properties");

        try {
		    String test = propsService.getClusterProperty("sam1.test");
		    bug.logMessage(this, "sam1.test = " + test);
		    propsService.setClusterProperty("sam1.test", "Hello from Sam.");
		} catch (OrmException e) {
			throw new ApplicationException ("Error: " + e.getMessage(), "", e);
		}
    }


    

    /*
     * MediaSink methods
     */
    
    public String getLocalizedSinkLabel(MediaSink sink) {
    	return "ORM Tester - Save To DB";
    }

    /**
     * With false here, the transfer below reads only the first wrapper of the list it receives.
     */
    public boolean sinkSupportsMultipleImages(MediaSink sink) {
    	return false;
    }

	/**
	 * Requires at least one wrapper: on an empty list get(0) throws IndexOutOfBoundsException
	 * before any DAO call. The local named media shadows the field of the same name.
	 */
	public void transferringImagesToSink(MediaSink sink, Object imageSourceSpecificData, List<MediaSourceWrapper> pushPullSources) throws ApplicationException {
    	
        MediaItem media = pushPullSources.get(0).getMedia();
        media.setSeriesId(null);

        try {
        	
        	// Creation order follows the id dependencies: the owner and the provider come before
        	// the patient that takes their ids, and the patient and the facility come before the
        	// study. Each save calls every create method once.
        	OwnerEntity owner = patientDAO.createOwner();
        	ProviderEntity provider = facilityDAO.createProvider();        	
            PatientEntity patient = patientDAO.createPatient(owner.getId(), provider.getId());
            
            FacilityEntity facility = facilityDAO.createFacility();
            StudyEntity study = studyDAO.createStudy(patient.getId(), facility.getId());
            
        	// The series needs the study id, so it comes last in the chain.
        	SingleImageSeriesEntity seriesEntity = seriesDAO.createSingleImageSeries(study.getId());
        	seriesDAO.encodeMediaItem(seriesEntity, media);
        	// updateSeries runs after encodeMediaItem, so the entity passed for update is the one
        	// that already has the image encoded into it.
        	seriesDAO.updateSeries(seriesEntity);        	
        	
        } catch (IOException e) {
			// IO and ORM failures get the same message and are both rethrown as
			// ApplicationException.
			throw new ApplicationException("Error saving image, " + e.getMessage(), "", e);
		} catch (OrmException e) {
			throw new ApplicationException("Error saving image, " + e.getMessage(), "", e);
		}
    }

    public void postTransferToSinkProcessing(MediaSink sink, Object imageSourceSpecificData) throws ApplicationException {
    }

    public List getSelectorList() throws ApplicationException {
        return null;
    }

    
    
    
    /**
     * Flow: ask for an id, parse it, retrieve the series, turn it into a MediaItem, and append a
     * wrapper to media. Cancel, bad input or a missing series each end with at most a dialog and
     * no change to the list.
     */
    private void loadFromDatabase() throws ApplicationException, IOException, OrmException {

    	String idText = JOptionPane.showInputDialog("Input id of Series to load...");

    	// A null result means the dialog was cancelled, so the method returns without a message.
    	if (idText == null)
    		return;
    	    	
    	Long id;
    	try {
    		// For example "42" parses to 42, while "abc" or "12.5" throws NumberFormatException
    		// and gets an error dialog.
    		id = Long.parseLong(idText);
    	} catch (NumberFormatException nfe) {
    		JOptionPane.showMessageDialog(null, "Invalid series id: " + idText);
    		return;
    	}
    	SeriesEntity s = seriesDAO.retrieveSeries(id);
    	
    	if (s == null) {
    		JOptionPane.showMessageDialog(null, "Entity not found.");
    		return;
    	}
    	
        // The media item is generated with false as the second argument.
        MediaItem mediaItem = seriesDAO.generateMediaItem(s, false);
        // The wrapper's label carries the id, e.g. "From DB, id = 42". Loading the same id twice
        // adds two separate wrappers.
        MediaSourceWrapper wrapper = new MediaSourceWrapper(mediaItem, "From DB, id = " + id);    		
		media.add(wrapper);
		
    }
    
    

    /*
     * MediaSource methods
     */

    public String getLocalizedSourceLabel(MediaSource source) {
    	return "ORM Tester - Read from DB";
    }

    /**
     * Always equals the size of the list that getSourceImageList returns.
     */
    public int getSourceImageCount(MediaSource source) {
    	return media.size();
    }

    /**
     * Returns the field itself, not a copy, so later loads show up in the list a caller already
     * holds.
     */
    public List<MediaSourceWrapper> getSourceImageList(MediaSource source) throws ApplicationException {
    	return media;
    }

    public void transferringImageFromSource(MediaSource source, MediaSourceWrapper wrapper) throws ApplicationException {
    	// Null method body, nothing needed here
    }

   
    /**
     * Attempts to illustrate working using the object relational system.
     * @throws ApplicationException
     * @throws IOException
     */
	private void daoTest() throws ApplicationException, IOException {
		
		// Builds a small graph of related entities, checks one round trip, and logs series ids for
		// a manual comparison.
		bug.logMessage(this, "Writing data...");
		
		try {
            
				ProviderEntity providerEntity = facilityDAO.createProvider();
				FacilityEntity facilityEntity = facilityDAO.createFacility();

				OwnerEntity ownerEntity1 = patientDAO.createOwner();
				OwnerEntity ownerEntity2 = patientDAO.createOwner();
				
				Long ownerId1 = ownerEntity1.getId();
				// The owner is read back by id right after creation and compared with equals. A
				// mismatch throws ApplicationException, which is not an OrmException, so it leaves
				// this method and reaches the menu handler's dialog.
				OwnerEntity ownerTest = patientDAO.retrieveOwner(ownerId1);
				
				if (! ownerEntity1.equals(ownerTest)) {
					throw new ApplicationException("Unable to retrive owner that we just created.");
				}
				
	            // Patient 1 has a null owner id. Its stat flag is set on the entity and then
	            // passed to updatePatient.
	            PatientEntity patientEntity1 = patientDAO.createPatient(null, providerEntity.getId());
	            patientEntity1.setStatPatient(true);
	            patientDAO.updatePatient(patientEntity1);
	            
	            PatientEntity patientEntity2 = patientDAO.createPatient(ownerEntity1.getId(), providerEntity.getId());
	            // Patient 2 is created with owner 1 and then given owner 2 through the add-owner
	            // call.
	            patientDAO.updatePatientAddOwner(patientEntity2, ownerEntity2.getId());

	            StudyEntity studyEntity = studyDAO.createStudy(patientEntity2.getId(), facilityEntity.getId());
	            
	            SingleImageSeriesEntity seriesEntity = seriesDAO.createSingleImageSeries(studyEntity.getId());
	            SingleImageSeriesEntity seriesEntity2 = seriesDAO.createSingleImageSeries(studyEntity.getId());
	            	            
	            List series = seriesDAO.retrieveAllSeriesFromStudy(studyEntity.getId(), false);
	            
	            bug.logMessage(this, "original series: " + seriesEntity.getId() + ", " + seriesEntity2.getId());
	            // Needs at least two series in the list or get(1) throws. Logging both pairs lets
	            // the created ids be compared with the retrieved ones by eye, since the list order
	            // is not checked here.
	            bug.logMessage(this, "Retrieved series: " + ((SeriesEntity) series.get(0)).getId() + ", " + ((SeriesEntity) series.get(1)).getId());
	            
	    } catch (OrmException e) {
			// An ORM failure goes to the service's handler instead of propagating, and "Done." is
			// still logged afterwards.
			ormService.handleOrmException(e);
		}
		
		bug.logMessage(this, "Done.");
				
        
    }

    
    
    
}
