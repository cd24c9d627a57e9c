package com.renreria.lisa.modules.patient.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientDAOListener;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.worklist.WorklistListener;
import com.renreria.lisa.modules.facility.gui.ProviderChangeListener;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.iconhelpers.IconHelperService;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.image.filmstrip.Filmstrip;
import com.renreria.lisa.modules.image.filmstrip.FilmstripService;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.license.LicenseModule;
import com.renreria.lisa.modules.list.uservet.UserVetListener;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.modules.wordprocessor.WordProcessorService;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * View module for the patient screen: buttons for creating, clearing and printing patients, the
 * search panels, the info tabs (patient info or search results), the filmstrip at the bottom, and
 * the Escape/Space keys that stop or pause the search result display.
 */
public class PatientGuiModule extends Module implements View, PatientListener, ProviderChangeListener, UserVetListener, PreferenceListener, PropertiesListener, UserChangeListener, ApplicationGoListener, WorklistListener, PatientDAOListener {
	private DebuggerService bug;
	private PatientService patientService;
	private MediaSource patientServiceStudyMediaSource;
	private GuiService guiService;
	private FilmstripService filmstripService;
	private FormatService formatService;
	private PatientDAO patientDAO;
	private OrmService ormService;
	private IconHelperService iconHelperService;
	private IconGeneratorService iconService;
	private ModeService modeService;

	/**
	 * Info mode enums defines view mode for the "info" area.
	 */
	private enum InfoMode {
		SEARCH_RESULTS, 
		PATIENT_INFO,
		NONE;
	}
	
	// Internationalization support
	private ResourceBundle myBundle = null;
	private WordProcessorService wordProcessorService;
	
	/**
	 * Read when the panel is built and kept up to date by the hide/show button.
	 */
	private boolean defaultSidePanelVisibility = true; // Whether the side panel is shown.
	

	/** Panel provided to the ModuleManager, this View Module's main GUI */
	private PatientGuiPanel ourViewPanel = null;
	
	/**  Filmstrip shown at the bottom of the main panel. */
	private Filmstrip ourFilmStrip = null;

	/**  The id of the last study to be selected. */
	private Long currentStudyForSearchResults = null;

	/**  This list holds search results (PatientListDTO objects) for displaying in the search results table.   */
	private List<PatientListDTO> searchResults = new ArrayList<PatientListDTO>();
	
	/**  This list holds series search results (series ids) for displaying in the series search results table.   */
	private List<Long> seriesResults = new ArrayList<Long>();
	
	/** When attempting to change tabs, loading data will result in an additional change tabs event. Setting this boolean to true disables this listener.  */
	private boolean disableTabChangeEvents = false;

	/** Holds the last selected info tab (0 = patient info, 1 = search results), so we can restore the tab view. Initially starts with the search results tab. */
	private int lastTab = 1;
	
	/**  The PatientDTO corresponding to the searchResults object. */
	private PatientListDTO searchResultsPatientDTO;

	/**  This variable holds total number of search results. */
	private int searchResultsTotal = 0;

	/**  Pauses or continues displaying search results. Toggled with the space bar, reset with escape.	 */
	private boolean pauseSearchDisplay = false;
	
	private LicenseModule licenseModule;

	/**
	 * Builds the panel from scratch. Tab and side panel state come from fields, so they survive a
	 * rebuild. myBundle, licenseModule, modeService and the services must be set before this runs.
	 */
	private void generateOurViewPanel() throws ApplicationException {
		
		// Create the view panel:
		ourViewPanel = new PatientGuiPanel();
		
		// Start without the status panel button.
		ourViewPanel.statusPanel.remove(ourViewPanel.statusButton);		

		// Using the same size as preferred and minimum keeps the side panel from being squeezed
		// below 300x300.
		Dimension dimension = new Dimension(300, 300);
		ourViewPanel.sidePanel.setPreferredSize(dimension);
		ourViewPanel.sidePanel.setMinimumSize(dimension);
		if (defaultSidePanelVisibility) {
			// The arrows show which way the next click moves the panel: > when it is open, < when
			// it is closed.
			ourViewPanel.stackHideShowButton.setText("<html>&gt<br/>&gt<br/>&gt</html>");
		}
		else {
			ourViewPanel.stackHideShowButton.setText("<html>&lt<br/>&lt<br/>&lt</html>");
			ourViewPanel.sidePanel.setVisible(false); // Start with side panel closed, only if not set to default visible.
		}
		
		ourViewPanel.stackHideShowButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (ourViewPanel.sidePanel.isVisible()) {
					ourViewPanel.sidePanel.setVisible(false);
					ourViewPanel.stackHideShowButton.setText("<html>&lt<br/>&lt<br/>&lt</html>");
					ourViewPanel.revalidate();
					ourViewPanel.repaint();
					// Storing the state in the field lets a rebuilt panel start the same way.
					defaultSidePanelVisibility = false;
				}
				else {
					ourViewPanel.sidePanel.setVisible(true);
					ourViewPanel.stackHideShowButton.setText("<html>&gt<br/>&gt<br/>&gt</html>");
					ourViewPanel.revalidate();
					ourViewPanel.repaint();
					defaultSidePanelVisibility = true;
				}
			}
		});
		
		ourViewPanel.emergencyPatientButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// OrmException goes to the ORM handler and the app keeps running. The outer catch
				// also covers ApplicationException thrown by that handler, and any
				// ApplicationException ends in a shutdown request.
				try {
					try {
						String validLocal = licenseModule.isSoftwareValid();
						// Only the statuses "Pass" and "ThirtyPass" allow creating a patient. Any
						// other status is decoded and shown to the user, and nothing is created.
						if(!(validLocal.equals("Pass") || validLocal.equals("ThirtyPass"))){
							JOptionPane.showMessageDialog(ourViewPanel, licenseModule.decodeStatusMessage(validLocal));
						}else{
							commandNewStatPatient();
						}
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				}catch(ApplicationException e){
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});

		ourViewPanel.newPatientButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent event) {
				try {
					try {
						String validLocal = licenseModule.isSoftwareValid();
						if(!(validLocal.equals("Pass") || validLocal.equals("ThirtyPass"))){
							JOptionPane.showMessageDialog(ourViewPanel, licenseModule.decodeStatusMessage(validLocal));
						}else{
							commandNewPatient();
						}
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				}catch(ApplicationException e){
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});
		// Viewer-only mode disables both creation buttons. Their listeners stay attached.
		if(modeService.isViewerOnlyMode()){
			ourViewPanel.emergencyPatientButton.setEnabled(false);
			ourViewPanel.newPatientButton.setEnabled(false);
		}

		ourViewPanel.clearPatientButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent event) {
				try {
					try {
						commandClearPatient();
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				}catch(ApplicationException e){
					Application.getInstance().requestApplicationShutdown(e);
				}				
			}
		});
		
		ourViewPanel.printPatientButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent event) {
				try {
					wordProcessorService.OpenWordProcessor();
				}catch(ApplicationException e){
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});
		
		// Add tool tips:
		ourViewPanel.newPatientButton.setToolTipText(myBundle.getString("Patient.Gui.new.patient.button.tooltip"));
		ourViewPanel.clearPatientButton.setToolTipText(myBundle.getString("Patient.Gui.clear.patient.button.tooltip"));
		ourViewPanel.printPatientButton.setToolTipText(myBundle.getString("Patient.Gui.print.patient.button.tooltip"));
		
		// Switch search and emergency icon if Human/Dental.
		if (formatService.isVetFormat()){
			// Let translation file override default tooltip.
			ourViewPanel.emergencyPatientButton.setToolTipText(myBundle.getString("Patient.Gui.stat.button.tooltip"));
			// The vet and dental branches replace the emergency button's text with an icon. In any
			// other format the button keeps its text and tooltip.
			iconHelperService.updateButton(ourViewPanel.breedSearchGoButton,"binoculares_32.png");
			ourViewPanel.breedSearchGoButton.setText(null);
			iconHelperService.updateButton(ourViewPanel.emergencyPatientButton,"emergency_add_48.png");
			ourViewPanel.emergencyPatientButton.setText(null);		
		}
		else if (formatService.isDentalFormat()){
			// Let translation file override default tooltip.
			ourViewPanel.emergencyPatientButton.setToolTipText(myBundle.getString("Patient.Gui.stat.button.tooltip.dental"));
			// Breed search does not apply to dental, so its button is hidden.
			ourViewPanel.breedSearchGoButton.setVisible(false);
			iconHelperService.updateButton(ourViewPanel.emergencyPatientButton,"anonymous_add.png");
			ourViewPanel.emergencyPatientButton.setText(null);
		}
		//always have this one.
		iconHelperService.updateButton(ourViewPanel.newPatientButton,"patient_add.png");
		ourViewPanel.newPatientButton.setText(null);		
		//always have this one.
		iconHelperService.updateButton(ourViewPanel.clearPatientButton,"patient_close.png");
		ourViewPanel.clearPatientButton.setText(null);		
		//always have this one.
		iconHelperService.updateButton(ourViewPanel.printPatientButton,"printer_48.png");
		ourViewPanel.printPatientButton.setText(null);				

		
		iconHelperService.updateButton(ourViewPanel.dateSearchGoButton,"binoculares_32.png");
		ourViewPanel.dateSearchGoButton.setText(null);				
		
		iconHelperService.updateButton(ourViewPanel.idSearchGoButton,"binoculares_32.png");
		ourViewPanel.idSearchGoButton.setText(null);							

		iconHelperService.updateButton(ourViewPanel.nameSearchGoButton,"binoculares_32.png");
		ourViewPanel.nameSearchGoButton.setText(null);							

		iconHelperService.updateButton(ourViewPanel.providerSearchGoButton,"binoculares_32.png");
		ourViewPanel.providerSearchGoButton.setText(null);							

		iconHelperService.updateButton(ourViewPanel.ownerSearchGoButton,"binoculares_32.png");
		ourViewPanel.ownerSearchGoButton.setText(null);			
		
		iconHelperService.updateButton(ourViewPanel.seriesCommentSearchGoButton,"binoculares_32.png");
		ourViewPanel.seriesCommentSearchGoButton.setText(null);					
		
		iconHelperService.updateButton(ourViewPanel.toothNumberSearchGoButton,"binoculares_32.png");
		ourViewPanel.toothNumberSearchGoButton.setText(null);			
		
		// Tabbed pane:
		if (formatService.isVetFormat()){
			// Name the first tab for owner and patient if Vet.
			ourViewPanel.infoTabPane.setTitleAt(0, myBundle.getString("Patient.Gui.Owner.Patient.tab.name.Vet"));
		}
		else if (formatService.isDentalFormat()){ // then its human.
			ourViewPanel.infoTabPane.setTitleAt(0, myBundle.getString("Patient.Gui.Family.Patient.tab.name.Human"));
		}
		ourViewPanel.infoTabPane.setTitleAt(1, myBundle.getString("Patient.Gui.results.tab.name"));
		// This runs before the change listener below is attached, so it neither calls
		// setInfoDisplayMode nor changes lastTab.
		ourViewPanel.infoTabPane.setSelectedIndex(0); // Default will now be Patient Info tab.

		ourViewPanel.patientTab.setSize(50, 50);

		// Restore the last selected tab.
		try {
			// lastTab is a field, so a rebuilt panel reopens the tab last chosen. Any value other
			// than 0 or 1 leaves the display mode untouched.
			if (lastTab == 0)
				setInfoDisplayMode(InfoMode.PATIENT_INFO);
			else if (lastTab == 1)
				setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
		} catch (OrmException e) {
			ormService.handleOrmException(e);
		}
		
		ourViewPanel.infoTabPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				try {
					if (disableTabChangeEvents) {
						return; // Tab change events are disabled while data is loading.
					}
					int tabNum = ourViewPanel.infoTabPane.getSelectedIndex();
					try {
						if (tabNum == 0) {
							setInfoDisplayMode(InfoMode.PATIENT_INFO);
							// lastTab is updated only after the mode switch succeeds. If it
							// throws, lastTab keeps the previous tab.
							lastTab = 0;
						} else if (tabNum == 1) {
							setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
							lastTab = 1;
						}
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				}catch(ApplicationException e){
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});
		
		try {
			generateSearchPanels();
		} catch (OrmException e) {
			ormService.handleOrmException(e);
		}
		
		// Hook up filmstrip:
		generateFilmstrip();
		
		// Escape cancels and space pauses the search result display:
		ourViewPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "updateSearchStop");	
		ourViewPanel.getActionMap().put("updateSearchStop", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (!searchResults.isEmpty()) {
					searchResults.clear();
					searchResultsPatientDTO = null;
					searchResultsTotal = 0;
					// While the display is paused a GUI wait is held. Clearing the results without
					// releasing it would leave the wait in place.
					if (pauseSearchDisplay) { // Then there is a hourglass waiting for this and we must let it go.
						guiService.setGuiWait(false);
					}
				}
				// The pause flag is reset even when there are no results, so the next search
				// starts unpaused.
				pauseSearchDisplay = false;
			}					
		});

		ourViewPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "updateSearchPause");	
		ourViewPanel.getActionMap().put("updateSearchPause", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Space does nothing unless a result list is loaded.
				if (!searchResults.isEmpty()) {
					pauseSearchDisplay = !pauseSearchDisplay; // Toggle pausing of the search result display.
					if (!pauseSearchDisplay){ // Resumed, so continue displaying.
						try {
							// Failures on resume are only logged; unlike the button handlers they
							// never request shutdown. Here this is the anonymous action, not the
							// module.
							resumeSearchResultsInfoDisplay();
						} catch (ApplicationException e1) {
							bug.logMessage(this, "ApplicationException: " + e1);
						} catch (OrmException e1) {
							bug.logMessage(this, "OrmException: " + e1);
						}
					}
				}
			}					
		});

		updateStatusText(null);
	}
	// Filmstrip:
	private void generateFilmstrip() throws ApplicationException {
		// Create filmstrip:
		ourFilmStrip = filmstripService.generateFilmstrip(false);
		// The filmstrip is added at "South" of the main panel and kept 130 px high.
		ourViewPanel.mainPanel.add(ourFilmStrip.getJPanel(), "South");
		Dimension d = new Dimension(130, 130);
		ourFilmStrip.getJPanel().setPreferredSize(d);
		ourFilmStrip.getJPanel().setMinimumSize(d);
		ourFilmStrip.setSource(patientServiceStudyMediaSource);
		ourFilmStrip.setMediaList(patientService.getStudyMedia());
		
		ArrayList <JMenuItem> menuItems = new ArrayList<JMenuItem>();
		JMenuItem mi = new JMenuItem();
		mi.setText(myBundle.getString("Patient.Gui.Send.to.RecycleBin")); 
		mi.setIcon(iconService.getIcon("trash_16.png")); 
		mi.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// The menu item acts on whichever thumbnail the filmstrip last recorded as
				// clicked.
				MediaSourceWrapper msw = ourFilmStrip.getLastClickedMSW();
				try {
					try {
						commandDeleteMedia(msw);
					} catch (OrmException e) {
						ormService.handleOrmException(e);
					}
				}catch(ApplicationException e){
					Application.getInstance().requestApplicationShutdown(e);
				}					
			}
		});
			
		menuItems.add(mi);
		ourFilmStrip.setAdditionalMenuItems(menuItems);
	}
	
	/**
	 * Thumbnail clicks need no handling here.
	 */
	public void filmstripThumbnailClicked(MediaSourceWrapper clickedMSW) throws ApplicationException {
	}

	/**
	 * Brings up dialog and creates a statPatient.
	 */
	private void commandNewStatPatient() throws ApplicationException, OrmException {
		// The initial value is always overwritten. Only OK goes on; Cancel or closing the dialog
		// returns with nothing changed.
		int response = 1;
		if (formatService.isVetFormat()) {
			response = JOptionPane.showConfirmDialog(ourViewPanel.emergencyPatientButton, myBundle.getString("Patient.Gui.Stat.Patient.message"), myBundle.getString("Patient.Gui.Stat.patient.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
		}
		else {
			// Every non-vet format, dental or otherwise, uses the dental texts.
			response = JOptionPane.showConfirmDialog(ourViewPanel.emergencyPatientButton, myBundle.getString("Patient.Gui.Stat.Patient.message.dental"), myBundle.getString("Patient.Gui.Stat.patient.title.dental"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
		}
		if (response != JOptionPane.OK_OPTION) {
			return;
		}

		// Display the patient tab:
		setInfoDisplayMode(InfoMode.PATIENT_INFO);
		// The patient tab is shown before the stat patient is created.
		lastTab = 0;

		patientService.createStatPatient();
	}
	
	/**
	 * Brings up dialog and creates a patient.
	 */
	private void commandNewPatient() throws ApplicationException, OrmException {
		// Display the patient tab:
		setInfoDisplayMode(InfoMode.PATIENT_INFO);
		lastTab = 0;
		// Vet gets the owner and patient dialog. Every other format gets the dental dialog.
		if (formatService.isVetFormat()) {
			// null is sent in for owner and patient, so we're making a new patient.
			showOwnerPatientEditDialog(myBundle.getString("Patient.Gui.New.Patient.message.Vet"), myBundle.getString("Patient.Gui.New.Patient.title"), null, null, false, true, true, true);
		}
		else {
			// null is sent in for owner and patient, so we're making a new patient.
			showOwnerPatientEditDialogForDental(myBundle.getString("Patient.Gui.New.Patient.dental.message.Human"), myBundle.getString("Patient.Gui.New.Patient.title"), null, null);
		}
	}
	
	/**
     * Clears out the current patient and shows the search results.
     */
	private void commandClearPatient() throws ApplicationException, OrmException {
		// Clear the current owner, patient and study:
		patientService.setCurrentOwnerPatientStudy(null, null, null);
		// Make sure no study info is set:
		currentStudyForSearchResults = null;
		// We need to clear patient info.
    	setInfoDisplayMode(InfoMode.SEARCH_RESULTS); // Show Search results.
	}	
	
	/**
	 * Searches the day of the newest timestamp and the day before it, then shows the results tab.
	 */
	public void commandTodayYesterdayQuickSearch() throws ApplicationException, OrmException{

		currentStudyForSearchResults = null;
		// The current study and series are cleared before the results are replaced, so no earlier
		// selection stays active next to the new list.
		patientService.clearCurrentStudyAndSeries();

		Long echoLong = patientDAO.getMaxTimestamp();
		// A null maximum means there is nothing to search. The tab is shown with the results
		// cleared instead of a stale list.
		if(echoLong == null){
			searchResults.clear();
			setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
			lastTab = 1;
			return;
		}
		
		// Search the day of the latest timestamp and the day before.
		Date now2 = new Date(echoLong);
		long daysBack = 1; // One day back. Today and yesterday
		// The window is anchored on the newest stored timestamp, not the wall clock. One day is
		// 1000*60*60*24 = 86,400,000 ms, which fits in an int, and it is multiplied by the long
		// daysBack. If the latest record is at 14:00 on day D, the range runs from 00:00:00.000 on
		// D-1 to 23:59:59.000 on D.
		Date now = new Date(now2.getTime() - daysBack*(1000*60*60*24)); // One day earlier

		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(now);
		cal1.set(Calendar.HOUR_OF_DAY, 0);
		cal1.set(Calendar.MINUTE, 0);
		cal1.set(Calendar.SECOND, 0);
		cal1.set(Calendar.MILLISECOND, 0);
		
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(now2);
		cal2.set(Calendar.HOUR_OF_DAY, 23);
		cal2.set(Calendar.MINUTE, 59);
		cal2.set(Calendar.SECOND, 59);
		// The end bound is 23:59:59.000, so a record stamped in the last 999 ms of the day lies
		// after it.
		cal2.set(Calendar.MILLISECOND, 0);
		
		bug.logMessage(this, "start = " + cal1.getTime().toString());
		bug.logMessage(this, "end = " + cal2.getTime().toString());
		 
		searchResults = patientDAO.retrieveAllPatientsByDateRange(cal1.getTimeInMillis(), cal2.getTimeInMillis());

		// Series results from an earlier search are dropped so the series table does not mix with
		// the new patient results.
		if (!seriesResults.isEmpty()) {
			seriesResults.clear();
		}

		// Show search results:
		setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
		lastTab = 1;
	}
	
	private void commandAllPatientsQuickSearch() throws ApplicationException, OrmException {
		currentStudyForSearchResults = null;
		patientService.clearCurrentStudyAndSeries();
		Long startTime =  System.currentTimeMillis();
		searchResults = patientDAO.retrieveAllPatients();
		Long endTime =  System.currentTimeMillis();
		// Prints the retrieval time in milliseconds to standard output.
		System.out.println("retrieveAllPatients: " + (endTime-startTime));
		if (!seriesResults.isEmpty()) {
			seriesResults.clear();
		}
		setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
		lastTab = 1;
		guiService.setGuiWait(false);
	}

	private void commandDeletedPatientsQuickSearch() throws ApplicationException, OrmException {
		currentStudyForSearchResults = null;
		patientService.clearCurrentStudyAndSeries();
		searchResults = patientDAO.retrieveAllDeletedPatients();
		if (!seriesResults.isEmpty()) {
			seriesResults.clear();
		}

		// Show search results:
		setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
		lastTab = 1;
	}

	private void commandFlaggedPatientsQuickSearch() throws ApplicationException, OrmException {
		currentStudyForSearchResults = null;
		patientService.clearCurrentStudyAndSeries();
		searchResults = patientDAO.retrieveAllFlaggedPatients();
		if (!seriesResults.isEmpty()) {
			seriesResults.clear();
		}

		// Show search results:
		setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
		lastTab = 1;
	}

	private void commandLastMonthQuickSearch() throws ApplicationException, OrmException {
		currentStudyForSearchResults = null;
		patientService.clearCurrentStudyAndSeries();
		// Set up the current date.
		Date now = new Date();
		// Go 30 days back.
		Date start = new Date(now.getTime() - 30L*(1000*60*60*24));

		// Up to the end of today.
		Calendar cal2 = Calendar.getInstance();
		// The start is exactly 30 days before now and keeps the current time of day; it is not
		// moved to midnight. The 30L keeps the product in long: 30 × 86,400,000 = 2,592,000,000,
		// which is above the int maximum of 2,147,483,647.
		cal2.setTime(now);
		cal2.set(Calendar.HOUR_OF_DAY, 23);
		cal2.set(Calendar.MINUTE, 59);
		cal2.set(Calendar.SECOND, 59);
		cal2.set(Calendar.MILLISECOND, 0);

		bug.logMessage(this, "start = " + start.toString());
		bug.logMessage(this, "end = " + cal2.getTime().toString());

		searchResults = patientDAO.retrieveAllPatientsByDateRange(start.getTime(), cal2.getTimeInMillis()); 
		if (!seriesResults.isEmpty()) {
			seriesResults.clear();
		}
		// Show search results:
		setInfoDisplayMode(InfoMode.SEARCH_RESULTS);
		lastTab = 1;
	}
	

}
