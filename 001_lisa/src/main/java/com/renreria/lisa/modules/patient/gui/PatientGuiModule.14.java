package com.renreria.lisa.modules.patient.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.facility.FacilityEntity;
import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.modules.data.metadata.MetaDataTransferService;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientDAOListener;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.data.study.StudyListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.worklist.WorklistListener;
import com.renreria.lisa.modules.facility.gui.ProviderChangeListener;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.filmstrip.Filmstrip;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.list.uservet.UserVetListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.practicemanagement.PracticeManagementService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.utils.TextUtilities;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import javax.swing.JOptionPane;

public class PatientGuiModule 
extends Module
	implements View, 
			   PatientListener,
			   ProviderChangeListener,
			   UserVetListener,
			   PreferenceListener,
			   PropertiesListener,
			   UserChangeListener,
			   ApplicationGoListener,
			   WorklistListener,
			   PatientDAOListener
{
    /**
     * When true, validation also rejects a changed patient id that is already in use.
     */
    private boolean editFlag = false;
    //services
    private DebuggerService bug;
    private PatientService patientService;
    private GuiService guiService;
    private PatientDAO patientDAO;
    private FacilityDAO facilityDAO;
    private StudyDAO studyDAO;
    private SeriesDAO seriesDAO;
    private OrmService ormService;
    private MetaDataTransferService metaDataTransferService;
    private ResourceBundle myBundle = null;
    /**
     * Holds the patient id from before the edit; it is dereferenced during validation without
     * check_required, so it must be set before that runs.
     */
    private String prevId = null;
    private PracticeManagementService pmService;
    //panels
    private PatientGuiPanel ourViewPanel = null;
    //filmstrip
    private Filmstrip ourFilmStrip = null;
    //variables/flags
    private Long currentStudyForSearchResults=null;

    private enum InfoMode {SEARCH_RESULTS,PATIENT_INFO,NONE};
    private InfoMode currentInfoMode=null;
    private PatientEntity updatePatient=null;
    private boolean autoIncrementing=false;
    
    private int fontSize;
    
    /**
     * Checks the edit panel, marks each failing label red with a trailing " *", and returns a
     * bundle message, or null when every check passes. With check_required set, owner name,
     * patient name, phones, email and id are checked; otherwise only the id (and whether it is
     * already taken) and the patient first name.
     */
    private String validateOwnerPatientEditDialog(PatientEditPanel editPatientPanel, boolean check_required){
    	
        Boolean errors = false;
        Color rc = new Color(0xff,0x00,0x00);
       

        // Labels are reset first so that a field corrected since the last call loses its red
        // marker; only fields failing this time are marked again.
        intialLabelSetting(editPatientPanel);
        
        if ( check_required )
    	{
        	
            if ( editPatientPanel.ownerFirstNameTextField.getText().trim().length() == 0 )
            {
            	editPatientPanel.ownerFirstNameLabel.setForeground(rc);
                Font f = editPatientPanel.ownerFirstNameLabel.getFont();
            	// Font.BOLD is 1 and Font.ITALIC is 2, so the sum 3 is the bold italic style.
            	editPatientPanel.ownerFirstNameLabel.setFont( new Font( f.getFontName(), Font.BOLD + Font.ITALIC, f.getSize() ) );
            	editPatientPanel.ownerFirstNameLabel.setText( myBundle.getString("Patient.Gui.First.Name" )+ " *" );
            	errors=true;
            }

            if ( editPatientPanel.patientFirstNameTextField.getText().trim().length() == 0 )
            {
               	editPatientPanel.patientFirstNameLabel.setForeground(rc);
                Font f = editPatientPanel.patientFirstNameLabel.getFont();
               	editPatientPanel.patientFirstNameLabel.setFont( new Font( f.getFontName(), Font.BOLD + Font.ITALIC, f.getSize() ) );
               	editPatientPanel.patientFirstNameLabel.setText( myBundle.getString("Patient.Gui.First.Name" )+ " *" );
                errors=true;
            }

        	// phoneNumberCheck returns null for every input, so none of the three phone branches
        	// marks a label or sets errors.
        	if ( this.phoneNumberCheck(editPatientPanel.ownerDayPhoneTextField.getText().trim(),true) != null )
        	{
               	editPatientPanel.ownerDayPhoneLabel.setForeground(rc);
                Font f = editPatientPanel.ownerDayPhoneLabel.getFont();
               	editPatientPanel.ownerDayPhoneLabel.setFont( new Font( f.getFontName(), Font.ITALIC, f.getSize() ) );
               	editPatientPanel.ownerDayPhoneLabel.setText( myBundle.getString("Patient.Gui.Day.Phone" ) + " *" );
                errors=true;
            }

        	if ( this.phoneNumberCheck(editPatientPanel.ownerEveningPhoneTextField.getText().trim(),false) != null )
        	{
               	editPatientPanel.ownerEveningPhoneLabel.setForeground(rc);
                Font f = editPatientPanel.ownerEveningPhoneLabel.getFont();
               	editPatientPanel.ownerEveningPhoneLabel.setFont( new Font( f.getFontName(), Font.ITALIC, f.getSize() ) );
               	editPatientPanel.ownerEveningPhoneLabel.setText( myBundle.getString("Patient.Gui.Evening.Phone" )+ " *" );
                errors=true;
            }

        	if ( this.phoneNumberCheck(editPatientPanel.ownerMobilePhoneTextField.getText().trim(),false) != null )
        	{
               	editPatientPanel.ownerMobilePhoneLabel.setForeground(rc);
                Font f = editPatientPanel.ownerMobilePhoneLabel.getFont();
               	editPatientPanel.ownerMobilePhoneLabel.setFont( new Font( f.getFontName(), Font.ITALIC, f.getSize() ) );
               	editPatientPanel.ownerMobilePhoneLabel.setText( myBundle.getString("Patient.Gui.Mobile.Phone" )+ " *" );
                errors=true;
            }

        	// Email is optional here: empty text passes, and non-empty text without '@' is
        	// flagged, so "a.b" fails and "a@b" passes.
        	if ( editPatientPanel.ownerEmailTextField.getText().trim().length()  != 0 && editPatientPanel.ownerEmailTextField.getText().indexOf("@") == -1 )
        	{
               	editPatientPanel.ownerEmailLabel.setForeground(rc);
                Font f = editPatientPanel.ownerEmailLabel.getFont();
               	editPatientPanel.ownerEmailLabel.setFont( new Font( f.getFontName(), Font.ITALIC, f.getSize() ) );
               	editPatientPanel.ownerEmailLabel.setText( myBundle.getString("Patient.Gui.email" )	+ " *" );
                errors=true;
            }

            if ( editPatientPanel.patientIdTextField.getText().trim().length() == 0 )
        	{
               	editPatientPanel.patientIdLabel.setForeground(rc);
                Font f = editPatientPanel.patientIdLabel.getFont();
               	editPatientPanel.patientIdLabel.setFont( new Font( f.getFontName(), Font.ITALIC, f.getSize() ) );
               	editPatientPanel.patientIdLabel.setText( "Patient Id" + ": *" );
                errors=true;
            }

            if ( errors )
                return myBundle.getString("Patient.Gui.Required.Fields.Empty");
            else
            	return null;
        }
        else
        {

        	if ( editPatientPanel.patientIdTextField.getText().trim().length() == 0 )
        	{
               	editPatientPanel.patientIdLabel.setForeground(rc);
                Font f = editPatientPanel.patientIdLabel.getFont();
               	editPatientPanel.patientIdLabel.setFont( new Font( f.getFontName(), Font.ITALIC, f.getSize() ) );
               	editPatientPanel.patientIdLabel.setText( "Patient Id" + ": *" );
                errors=true;
            }
            else{

            	// when editing and the id changed, the new id must not be in use yet
            	if(!prevId.equals(editPatientPanel.patientIdTextField.getText().trim()) && editFlag)
            	{
            		// Database errors are passed to ormService; an ApplicationException here
            		// requests application shutdown instead of producing a validation message.
            		try{
            			try{

            				// Runs only when editing with a changed id, so a patient keeping its
            				// own id never collides with itself; any existing patient with the new
            				// id marks the field.
            				if ( patientDAO.retrieveAllPatientsWithId( editPatientPanel.patientIdTextField.getText().trim() ).size() > 0 )
            				{
            					editPatientPanel.patientIdLabel.setForeground(rc);
            					Font f = editPatientPanel.patientIdLabel.getFont();
            					editPatientPanel.patientIdLabel.setFont( new Font( f.getFontName(), Font.ITALIC, f.getSize() ) );
            					editPatientPanel.patientIdLabel.setText( "Patient Id"+ ": *" );
            					errors=true;
            				}
            			}
            			catch(OrmException e){
            				ormService.handleOrmException(e);
            			}
            		}
            		catch ( ApplicationException e )
            		{
            			Application.getInstance().requestApplicationShutdown( e );
            		}
            	}            	
            }


            if ( editPatientPanel.patientFirstNameTextField.getText().trim().length() == 0 )
            {
                Font f = editPatientPanel.patientFirstNameLabel.getFont();
            	editPatientPanel.patientFirstNameLabel.setFont( new Font( f.getFontName(), Font.BOLD + Font.ITALIC, f.getSize() ) );
            	editPatientPanel.patientFirstNameLabel.setText( myBundle.getString("Patient.Gui.First.Name" ) + " *" );
            	editPatientPanel.patientFirstNameLabel.setForeground(rc);
                errors=true;
            }
        
            if ( errors )
            {
            	return myBundle.getString("Patient.Gui.Complete.marked.fields" );
            }
            else
            	return null;
        }

    }

    /**
     * Restores every label to black. Required fields get bold text with a leading "* ", optional
     * ones plain text; an invalid field shows a trailing " *" instead. Font.PLAIN is 0, so BOLD +
     * PLAIN is just bold.
     */
    private void intialLabelSetting(PatientEditPanel editPatientPanel) {
        Color rc = new Color(0x00,0x00,0x00);
        editPatientPanel.ownerFirstNameLabel.setForeground(rc);
        Font f3 = editPatientPanel.ownerFirstNameLabel.getFont();
        editPatientPanel.ownerFirstNameLabel.setFont( new Font( f3.getFontName(), Font.BOLD + Font.PLAIN, f3.getSize() ) );
        editPatientPanel.ownerFirstNameLabel.setText("* " + myBundle.getString("Patient.Gui.First.Name" ));
        
        editPatientPanel.ownerDayPhoneLabel.setForeground(rc);
        Font f4 = editPatientPanel.ownerDayPhoneLabel.getFont();
        editPatientPanel.ownerDayPhoneLabel.setFont( new Font( f4.getFontName(), Font.PLAIN, f4.getSize() ) );
        editPatientPanel.ownerDayPhoneLabel.setText(myBundle.getString("Patient.Gui.Day.Phone" ) );
        
        editPatientPanel.ownerEveningPhoneLabel.setForeground(rc);
        Font f5 = editPatientPanel.ownerEveningPhoneLabel.getFont();
        editPatientPanel.ownerEveningPhoneLabel.setFont( new Font( f5.getFontName(), Font.PLAIN, f5.getSize() ) );
        editPatientPanel.ownerEveningPhoneLabel.setText( myBundle.getString("Patient.Gui.Evening.Phone" ) );
        
        editPatientPanel.ownerMobilePhoneLabel.setForeground(rc);
        Font f6 = editPatientPanel.ownerMobilePhoneLabel.getFont();
        editPatientPanel.ownerMobilePhoneLabel.setFont( new Font( f6.getFontName(), Font.PLAIN, f6.getSize() ) );
        editPatientPanel.ownerMobilePhoneLabel.setText( myBundle.getString("Patient.Gui.Mobile.Phone" ) );
        
        editPatientPanel.ownerEmailLabel.setForeground(rc);
        Font f7 = editPatientPanel.ownerEmailLabel.getFont();
        editPatientPanel.ownerEmailLabel.setFont( new Font( f7.getFontName(), Font.PLAIN, f7.getSize() ) );
        editPatientPanel.ownerEmailLabel.setText( myBundle.getString("Patient.Gui.email") );
        
        editPatientPanel.patientFirstNameLabel.setForeground(rc);
        Font f8 = editPatientPanel.patientFirstNameLabel.getFont();
        editPatientPanel.patientFirstNameLabel.setFont( new Font( f8.getFontName(), Font.BOLD + Font.PLAIN, f8.getSize() ) );
        editPatientPanel.patientFirstNameLabel.setText( "* " + myBundle.getString("Patient.Gui.First.Name" ) );
        
        editPatientPanel.patientLastNameLabel.setForeground(rc);
        Font f9 = editPatientPanel.patientLastNameLabel.getFont();
        editPatientPanel.patientLastNameLabel.setFont( new Font( f9.getFontName(), Font.PLAIN, f9.getSize() ) );
        editPatientPanel.patientLastNameLabel.setText(   myBundle.getString("Patient.Gui.Last.Name" ) );
        

        editPatientPanel.patientIdLabel.setForeground(rc);
        Font f2 = editPatientPanel.patientIdLabel.getFont();
        editPatientPanel.patientIdLabel.setFont( new Font( f2.getFontName(), Font.BOLD, f2.getSize() ) );
        editPatientPanel.patientIdLabel.setText("* " + myBundle.getString("Patient.Gui.ID" ));
        
    	
    }

    private String phoneNumberCheck(String phoneNumber, Boolean required) {
    	
    	// phone number validation is disabled, every number is accepted
    	return null;
    }
    
    /**
     * With owner true, the first failing check decides the message. Unlike the other overload, an
     * empty email fails here because it has no '@'. With owner false, null is always returned.
     */
    private String validateOwnerPatientEditDialog(PatientEditPanel editPatientPanel, boolean owner, boolean edit) {
        
        if ( owner )
        {
            if ( editPatientPanel.ownerFirstNameTextField.getText().trim().equals("") )
                return (myBundle.getString("Patient.Gui.Owner.Name.Required.Vet") );
        
            if ( editPatientPanel.ownerEmailTextField.getText().indexOf("@") == -1 )
                return (myBundle.getString("Patient.Gui.Owner.Email.Invalid") );
            else
            	return null;
        }
        else
        	return null;
    }

    /**
     * Setup debug stuff here, primarily setup demo db if it is empty
     */
    private void setupDebugStuff()
        throws ApplicationException
    {
    	//setup demo database
    	try
    	{
        	//check if database  is empty
    		if ( patientDAO.retrieveAllOwners().size() > 0 )
    			return; //not empty so just return now do not create demo database
    	}
        catch ( OrmException e )
        {
            // If handleOrmException returns, execution carries on to the demo prompt as though the
            // database were empty.
            ormService.handleOrmException( e );
        }
    	
    	// showConfirmDialog returns 0 only for Yes; No or closing the dialog skips demo creation.
    	if ( JOptionPane.showConfirmDialog( ourViewPanel, 
    			myBundle.getString("Patient.Gui.Demo.Database.message" ) ,
    			myBundle.getString("Patient.Gui.Demo.Database.Title" ),
    			JOptionPane.YES_NO_OPTION )  != 0 )
    		return;//choose not to create demo database
    	
    	//choose to create the demo database
    	bug.logMessage( this, 
    			myBundle.getString("Patient.Gui.Demo.Database.Status" ) );
    	// The wait state is switched on before the thread starts and is cleared only by the
    	// thread's finally block, so it stays on until generation ends or fails.
    	guiService.setGuiWait( true );
    	//create demo database: 3 facilities, 5 providers, 10 owners
    	//and 50 patients with fewer than 40 studies each
    	final int FACILITY_COUNT = 3;
    	final int PROVIDER_COUNT = 5;
    	final int OWNER_COUNT = 10;
    	final int PATIENT_COUNT = 50;
    	final int MAX_PATIENT_STUDY_COUNT = 40;
    	final String[] names = new String[]{
				"Fluffy", "Cuddles", "Lucky", "Brutus", "Agustus", "Spot", "Mittens", "Speedy", "Bugs", "Daffy",
				"Yoda","Skywalker","Vader","Luke","John","Doe","Jack","Jane","Sally","Bob", 
				"Frank", "Muggins", "Bilbo", "Bagins", "Frodo", "Sam", "Merry", "Alice", "Dianne"
		};
    	//the demo database is filled in a background thread
    	Thread test = new Thread( new Runnable()
    		{
				@Override
				public void run()
				{
			    	try
			    	{
			    		try
			    		{
				            //facilities
				            Long facilities[] = new Long[FACILITY_COUNT];
				            for ( int i = 0; i < FACILITY_COUNT; i++ )
				            {
				            	FacilityEntity fe = facilityDAO.createFacility();
				            	fe.setFacilityName( "Facility at Building " + (i+1) );
				            	//map facility to model
				            	facilityDAO.updateFacility( fe );
				            	// The id is read after updateFacility; these arrays supply the
				            	// random facility, provider and owner picks below.
				            	facilities[i] = fe.getId();
				            }
				            
				            //providers
				            Long providers[] = new Long[PROVIDER_COUNT];
				            for ( int i = 0; i < PROVIDER_COUNT; i++ )
						    {
				            	ProviderEntity pe = facilityDAO.createProvider();
				            	// Math.random() is below 1, so the index runs from 0 to
				            	// names.length - 1; with 29 names, 0.999 * 29 = 28.97 truncates to
				            	// 28.
				            	pe.setProviderFirstName( names[(int)(Math.random()*names.length)] );
				            	pe.setProviderMiddleName( names[(int)(Math.random()*names.length)] );
				            	pe.setProviderLastName( names[(int)(Math.random()*names.length)] );
				            	//map provider to model
				            	facilityDAO.updateProvider( pe );
				            	providers[i] = pe.getId();
				            }
				            
				    		guiService.setGuiWait( true );
		
				            //owners
				            Long owners[] = new Long[OWNER_COUNT];
				            for ( int i = 0; i < OWNER_COUNT; i++ )
				            {
				            	OwnerEntity o = patientDAO.createOwner();
				            	o.setOwnerFirstName( names[(int)(Math.random()*names.length)] );
				            	o.setOwnerMiddleName( names[(int)(Math.random()*names.length)] );
				            	o.setOwnerLastName( names[(int)(Math.random()*names.length)] );
				            	//map owner to model
				            	patientDAO.updateOwner( o );
				            	owners[i] = o.getId();
				            }
		
				            //patients
				            Long patients[] = new Long[PATIENT_COUNT];
				            for ( int i = 0; i < PATIENT_COUNT; i++ )
				            {
				            	guiService.setGuiWait( true );
		
				            	// Owners and providers are picked at random, so some may end up
				            	// with no patients.
				            	Long owner = owners[(int)(Math.random()*owners.length)];
				            	Long provider = providers[(int)(Math.random()*providers.length)];
				            	PatientEntity p = patientDAO.createPatient( owner, provider );
				            	p.setPatientFirstName( names[(int)(Math.random()*names.length)] );
				            	p.setPatientMiddleName( names[(int)(Math.random()*names.length)] );
				            	p.setPatientLastName( names[(int)(Math.random()*names.length)] );
				            	patientDAO.updatePatient( p );
				            	patients[i] = p.getId();
		
				            	//studies
				            	for ( int j = 0; j < (int)(Math.random()*MAX_PATIENT_STUDY_COUNT); j++ )
				            	{
				            		Long facility = facilities[(int)(Math.random()*facilities.length)];
				            		StudyEntity se = studyDAO.createStudy( p.getId(), facility );
				            		//random date within 356 days after 01/01/2007
				            		Calendar start = Calendar.getInstance();
				            		// Calendar months are zero-based, so 0 is January. Only the
				            		// date fields are set, so the time of day stays the current
				            		// one.
				            		start.set( 2007, 0, 1 );
				            		// The offset is at most 356 * 86,400,000 = 30,758,400,000 ms;
				            		// for example, a random value of 0.5 gives about 178 days
				            		// after the start.
				            		long dt = start.getTimeInMillis() + (long)(Math.random() * 356.0 * 24.0 * 3600.0 * 1000.0);
				            		se.setUpdateTimestamp( new Long( dt ) );
				            		studyDAO.updateStudy( se );
				            		
				            	}
				            }
			    		}
				    	catch ( OrmException e )
				        {
				            ormService.handleOrmException( e );
				        }
			    	}
	    			catch ( ApplicationException e )
	    	        {
	            	    Application.getInstance().requestApplicationShutdown( e );
	    	        }
	    			finally
	    	    	{
	    	    		guiService.setGuiWait( false );
	    	    	}
				}
    		}
    	);
    	
    	// start returns at once, so this method returns before any demo rows exist.
    	test.start();
    	
    }

    /**
     * Builds the status text from the current patient's first, middle and last names and, if a
     * study is selected, its created time in full date, short time form for the default locale. A
     * non-null message goes on a new line.
     */
    private void updateStatusText( String message )
    	throws ApplicationException
    {
	    PatientEntity p = patientService.getCurrentPatient();
	    StudyEntity s = patientService.getCurrentStudy();			        
	    
	    //setup status text area
	    String patientStr = myBundle.getString("Patient.Gui.Current.Patient" );
	    if ( p != null )
	    {
		    patientStr += TextUtilities.concatinateNamesFML( 
			    	p.getPatientFirstName(),
			    	p.getPatientMiddleName(),
			    	p.getPatientLastName() );
		    	
		    if ( s != null )
		    {
			    DateFormat df = DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.SHORT );
			    String dateStr = df.format( new Date( s.getCreatedTimestamp().longValue() ) );
				patientStr += myBundle.getString("Patient.Gui.Current.Study" ) +
	    		dateStr + ").";
		    	
		    }
		    else
		    {
			    patientStr += myBundle.getString("Patient.Gui.No.Study.Selected" );
		    }
	    }
	    else
	    	patientStr += myBundle.getString("Patient.Gui.None" );
	     
	    if ( message != null )
	    	patientStr += "\n" + message; 
	    
    	ourViewPanel.statusTextArea.setText( patientStr );
    }
    
	/**
	 * The view label change is signalled even before the panel exists; all panel work below is
	 * skipped until it does.
	 */
	@Override
	public void patientChangeEvent( OwnerEntity owner,
									PatientEntity patient,
									StudyEntity study )
		throws ApplicationException
	{

		//signal the view label change
		guiService.getMainViewManager().signalViewLabelChange( "patient" );
		
		if ( ourViewPanel == null )
			return;
	    
		// A null study clears the current study and series; otherwise the study id is kept for the
		// search results view.
		if ( study == null )
		{
		    //no study given, clear the current study
		    patientService.clearCurrentStudyAndSeries();
		    
		}
		else
		{
			currentStudyForSearchResults = study.getId();

		}
		
		try{
			if ( currentInfoMode == InfoMode.PATIENT_INFO)
			{	
				// Patient info is redrawn only while that mode is shown.
				setInfoDisplayMode(currentInfoMode);
			}
			
			// Fills the id field, runs the id search as if the user had typed it, then empties the
			// field again. patient is dereferenced here, so it must be non-null on this path.
			if ( pmService.selectNewPatient() )
			{
				
				//set the search text field
				ourViewPanel.idSearchTextField.setText(patient.getPatientId().toString());
				//do a mock id search command
				this.commandPatientIdSearch();
				//set the search text field to empty
				ourViewPanel.idSearchTextField.setText("");
			}
		}
		catch(OrmException e){
			ormService.handleOrmException(e);
		}
	        
        // Runs outside the try, so the status text is refreshed even after an OrmException has
        // been handled.
        updateStatusText( null );
	}

	@Override
	public void studyUpdatedEvent( StudyEntity study ) 
		throws ApplicationException
	{
	    ourFilmStrip.updateFilmStrip();
	}

	@Override
	public void studyMediaLoadedEvent( StudyEntity study )
		throws ApplicationException
	{
        ourFilmStrip.updateFilmStrip();
	}
	
	@Override
	public void studyCreatedEvent( StudyEntity study )
		throws ApplicationException
	{
		//not needed by patient gui module
	}

	/**
	 * The given wrapper is marked selected first, so it is deleted together with anything already
	 * selected on the filmstrip.
	 */
	private void commandDeleteMedia( MediaSourceWrapper mediaSourceWrapper ) 
		throws ApplicationException, OrmException
	{
		//mark this media as selected on the filmstrip
		ourFilmStrip.setSelectionState( mediaSourceWrapper, true );
		
		//iterate the medias in the study media list and
		//delete the ones selected on the filmstrip
		for ( int i = patientService.getStudyMedia().size()-1; i >= 0; i-- )
		{
			// Walking the list backwards lets remove() drop entries without shifting the indices
			// still to be visited.
			MediaSourceWrapper msw = (MediaSourceWrapper)patientService.getStudyMedia().get( i );
			if ( ourFilmStrip.isMediaSourceWrapperSelected( msw ) == true )
			{
				//get the media
				MediaItem mi = msw.getMedia();
				//mark it for deletion in the database
				seriesDAO.setDeletedFlagForMediaItem( mi, true );
				//delete the media source wrapper from the study media list
				patientService.getStudyMedia().remove( msw );
			}
		}
		
		//update the filmstrip
        ourFilmStrip.updateFilmStrip();

	}
	
	/**
	 * For every study of the patient, the metadata of each of its media items is rewritten and the
	 * item saved straight away; an exception stops the loop partway.
	 */
	private void modifyStatImageData( Long patientId ) 
	throws ApplicationException, OrmException, IOException
	{
		for ( StudyListDTO study : studyDAO.retrieveStudiesForPatient( patientId ) )
		{
			Long studyId = study.getId();
			for ( MediaItem mediaItem : seriesDAO.retrieveMediaItemsFromStudy( studyId, true, true ) )
			{
				metaDataTransferService.updateMetaData( mediaItem, null );
				seriesDAO.updateMediaItem( mediaItem, true, false );
			}
		}
	}
    
    @Override
	public void providerDataChanged()
	{
        retrieveAllProvidersFillComboBox();
	}

    @Override
    public void vetListDataChanged()
    {
        retrieveAllBreedListFillComboBox();
        updateSpeciesComboBox();
    }
    
    public int getFontSize()
    {
        return fontSize;
    }

    public boolean getAutoIncrement()
    {
    	return autoIncrementing;
    }

}
