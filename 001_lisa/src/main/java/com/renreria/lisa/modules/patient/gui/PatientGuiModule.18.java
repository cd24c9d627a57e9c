package com.renreria.lisa.modules.patient.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientDAOListener;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.data.study.StudyListDTO;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.worklist.WorklistListener;
import com.renreria.lisa.modules.facility.gui.ProviderChangeListener;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.list.uservet.UserVetListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.utils.TextUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JTextPane;
import javax.swing.text.StyledDocument;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;

public class PatientGuiModule extends Module implements View, PatientListener, ProviderChangeListener,
		UserVetListener, PreferenceListener, PropertiesListener, UserChangeListener, ApplicationGoListener,
		WorklistListener, PatientDAOListener {

	private boolean editFlag = false; // determines if we edit or create new records
    
	private DebuggerService bug;

	private PatientService patientService; 

	private FormatService formatService; 

	private StudyDAO studyDAO;

	private OrmService ormService;

	/**
	 * This must be set before any panel is built, because every label and button text is read from
	 * it. A missing key throws MissingResourceException.
	 */
	private ResourceBundle myBundle = null;
    
	/**
	 * Selects which quick search refreshSearchResults runs.
	 */
	private String defaultSearchString = "recent";
	
	private PatientDentalInfoPanel ourPatientDentalInfoPanel = null;

	private enum InfoMode {
		SEARCH_RESULTS, PATIENT_INFO, NONE
	};

	/**
	 * Resets each owner and patient label to black while keeping its font face and size, so any
	 * earlier colour or weight change is undone. Only first name and patient ID are bold and
	 * prefixed with "* ".
	 */
	private void intialLabelSetting(PatientDentalEditPanel panel) {

		Color STANDARD_TEXT_COLOR = new Color(0, 0, 0);
		Font LABEL_FONT;

		LABEL_FONT = panel.ownerDayPhoneLabel.getFont();
		panel.ownerDayPhoneLabel.setForeground(STANDARD_TEXT_COLOR);
		panel.ownerDayPhoneLabel.setFont(
			new Font(LABEL_FONT.getFontName(), Font.PLAIN, LABEL_FONT.getSize()));
                panel.ownerDayPhoneLabel.setText(myBundle.getString("Patient.Gui.Day.Phone"));

		LABEL_FONT = panel.ownerEveningPhoneLabel.getFont();
		panel.ownerEveningPhoneLabel.setForeground(STANDARD_TEXT_COLOR);
		panel.ownerEveningPhoneLabel.setFont(
			new Font(LABEL_FONT.getFontName(), Font.PLAIN, LABEL_FONT.getSize()));
                panel.ownerEveningPhoneLabel.setText(myBundle.getString("Patient.Gui.Evening.Phone"));

		LABEL_FONT = panel.ownerMobilePhoneLabel.getFont();
		panel.ownerMobilePhoneLabel.setForeground(STANDARD_TEXT_COLOR);
		panel.ownerMobilePhoneLabel.setFont(
			new Font(LABEL_FONT.getFontName(), Font.PLAIN, LABEL_FONT.getSize()));
                panel.ownerMobilePhoneLabel.setText(myBundle.getString("Patient.Gui.Mobile.Phone"));
		
		LABEL_FONT = panel.ownerEmailLabel.getFont();
		panel.ownerEmailLabel.setForeground(STANDARD_TEXT_COLOR);
		panel.ownerEmailLabel.setFont(
			new Font(LABEL_FONT.getFontName(), Font.PLAIN, LABEL_FONT.getSize()));
                panel.ownerEmailLabel.setText(myBundle.getString("Patient.Gui.email"));

		LABEL_FONT = panel.patientFirstNameLabel.getFont();
		panel.patientFirstNameLabel.setForeground(STANDARD_TEXT_COLOR);
		panel.patientFirstNameLabel.setFont(
			new Font(LABEL_FONT.getFontName(), Font.BOLD, LABEL_FONT.getSize()));
                panel.patientFirstNameLabel.setText("* " + myBundle.getString("Patient.Gui.First.Name"));

		LABEL_FONT = panel.patientLastNameLabel.getFont();
		panel.patientLastNameLabel.setForeground(STANDARD_TEXT_COLOR);
		panel.patientLastNameLabel.setFont(
			new Font(LABEL_FONT.getFontName(), Font.PLAIN, LABEL_FONT.getSize()));
                panel.patientLastNameLabel.setText(myBundle.getString("Patient.Gui.Last.Name"));

		LABEL_FONT = panel.patientIdLabel.getFont();
		panel.patientIdLabel.setForeground(STANDARD_TEXT_COLOR);
		panel.patientIdLabel.setFont(
			new Font(LABEL_FONT.getFontName(), Font.BOLD, LABEL_FONT.getSize()));                
                panel.patientIdLabel.setText("* " + myBundle.getString("Patient.Gui.ID"));
                panel.patientIdLabelMessage.setText(myBundle.getString("Patient.Gui.patient.ID.message"));

		LABEL_FONT = panel.patientSSNLabel.getFont();
		panel.patientSSNLabel.setForeground(STANDARD_TEXT_COLOR);
		panel.patientSSNLabel.setFont(
			new Font(LABEL_FONT.getFontName(), Font.PLAIN, LABEL_FONT.getSize()));
		panel.patientSSNLabel.setText(myBundle.getString("Patient.Gui.SSN.Label.Human"));
		
	}	

	/**
	 * Generates the dental patient info panel and wires up its buttons.
	 * @throws ApplicationException 
	 */
	private void generatePatientInfoPanelForDental() throws ApplicationException, OrmException {

		OwnerEntity currentOwner = null;
		PatientEntity currentPatient = null;
		StudyEntity currentStudy = null;

		currentOwner = patientService.getCurrentOwner();
		currentPatient = patientService.getCurrentPatient();
		currentStudy = patientService.getCurrentStudy();

		bug.logMessage(this, "generate patient info: owner = " + currentOwner
				+ ", patient = " + currentPatient);

		// A fresh panel is built on every call, so the listeners below are attached once per panel
		// and never stack up on the same buttons.
		ourPatientDentalInfoPanel = new PatientDentalInfoPanel();
        
		// These actions all need a current patient, so they are disabled when there is none.
		if (currentPatient == null) { // disable edit and delete for null patients
			ourPatientDentalInfoPanel.editPatientButton.setEnabled(false);
			ourPatientDentalInfoPanel.deletePatientButton.setEnabled(false);
			ourPatientDentalInfoPanel.mergeStudyButton.setEnabled(false);
		}
		// Transfer and delete act on the current study and are disabled when there is none.
		if (currentStudy == null) { // disable study transfer for "null" studies
			ourPatientDentalInfoPanel.transferStudyButton.setEnabled(false);
			ourPatientDentalInfoPanel.deleteStudyButton.setEnabled(false);
		}

		ourPatientDentalInfoPanel.editPatientButton.setToolTipText(myBundle.getString("Patient.Gui.Edit.Patient.Tooltip"));
		ourPatientDentalInfoPanel.deletePatientButton.setToolTipText(myBundle.getString("Patient.Gui.Delete.Patient.Tooltip"));
		ourPatientDentalInfoPanel.transferStudyButton.setToolTipText(myBundle.getString("Patient.Gui.Transfer.Study.Tooltip"));
		ourPatientDentalInfoPanel.deleteStudyButton.setToolTipText(myBundle.getString("Patient.Gui.Delete.Study.Tooltip"));
		ourPatientDentalInfoPanel.mergeStudyButton.setToolTipText(myBundle.getString("Patient.merge.study.tooltip"));
                
		ourPatientDentalInfoPanel.deletePatientButton.setText(myBundle.getString("Patient.Gui.Delete.Patient.Button"));
		ourPatientDentalInfoPanel.editPatientButton.setText(myBundle.getString("Patient.Gui.Edit.Patient.Button"));
		ourPatientDentalInfoPanel.transferStudyButton.setText(myBundle.getString("Patient.Gui.Transfer.Study.Button"));
		ourPatientDentalInfoPanel.deleteStudyButton.setText(myBundle.getString("Patient.Gui.Delete.Study.Button"));
		ourPatientDentalInfoPanel.mergeStudyButton.setText(myBundle.getString("Patient.merge.study.text"));

		if (currentPatient != null) {
			// The delete button toggles, so a patient already marked deleted is offered undelete
			// instead. The check sits inside the null test because isDeleted() needs a patient.
			if (currentPatient.isDeleted()) { // if already deleted, change delete
				// button to undelete
				ourPatientDentalInfoPanel.deletePatientButton.setText(myBundle.getString("Patient.Gui.Undelete.Patient.Button"));
			}
		}

		// This call reads ourPatientDentalInfoPanel, so the new panel must be assigned first.
		generatePatientOwnerSideOfPatientDisplay(currentPatient, currentOwner);

		ourPatientDentalInfoPanel.editPatientButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					// The nested try sends OrmException to the ORM service's handler. Any
					// ApplicationException, whether from the command itself or raised while that
					// handler runs, is caught by the outer block and requests an application
					// shutdown. The other four buttons follow the same pattern.
					try {
					try {
						// This must be set before the command runs, so that the command treats
						// this as an edit of the current record rather than the creation of a new
						// one.
						editFlag = true;
						commandEditPatientButton();
					} catch (OrmException oe) {
						ormService.handleOrmException(oe);
					}
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e);
					}
				}
			});

		ourPatientDentalInfoPanel.deletePatientButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					try {
					try {
						commandDeletePatientButton();
					} catch (OrmException oe) {
						ormService.handleOrmException(oe);
					}
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e);
					}
				}
			});

		ourPatientDentalInfoPanel.transferStudyButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					try {
					try {
						commandTransferStudy();
					} catch (OrmException oe) {
						ormService.handleOrmException(oe);
					}
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e);
					}
				}
			});

		ourPatientDentalInfoPanel.deleteStudyButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						try {
						try {
							commandDeleteStudy();
						} catch (OrmException oe) {
							ormService.handleOrmException(oe);
						}
						} catch (ApplicationException e) {
							Application.getInstance().requestApplicationShutdown(e);
						}
					}
				});

		ourPatientDentalInfoPanel.mergeStudyButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						try {
						try {
							commandMergeStudy();
						} catch (OrmException oe) {
							ormService.handleOrmException(oe);
						}
						} catch (ApplicationException e) {
							Application.getInstance().requestApplicationShutdown(e);
						}
					}
				});
		
	}

	/**
	 * Fills the right side text pane with patient and owner details.
	 * @param patient
	 * @param owner
	 * @throws ApplicationException 
	 */
	private void generatePatientOwnerSideOfPatientDisplay(PatientEntity patient,
												  OwnerEntity owner) throws ApplicationException, OrmException {
       
		JTextPane rightSideFieldTextPane = ourPatientDentalInfoPanel.rightSideFieldTextPane;
		String newline = "\n";
		String doubleNewline = "\n\n";
                String noneText = myBundle.getString("Patient.Gui.None");

		StyledDocument doc = rightSideFieldTextPane.getStyledDocument();
		// The styles must be registered before any append, since the appends look them up by name:
		// "message", "regular", "title", "bold" and "italic".
		TextUtilities.addStylesToDocument(doc);

		// With no patient, only the prompt is shown and the owner argument is ignored. This return
		// also skips the final caret reset.
		if (patient == null) {
			TextUtilities.appendString(rightSideFieldTextPane, doc, newline
										   + newline + newline + myBundle.getString("Patient.Gui.Please.Select.a.Patient1") + newline
										   + myBundle.getString("Patient.Gui.Please.Select.a.Patient2"),
									   "message");
			return;
		} else {
			TextUtilities.appendString(rightSideFieldTextPane, doc, newline, "regular");
		}

		String patientName = TextUtilities.concatinateNamesFML(
			patient.getPatientFirstName(), patient.getPatientMiddleName(), patient.getPatientLastName());
		
		// Makes the title style the paragraph style for the patient name line.
		rightSideFieldTextPane.setLogicalStyle(doc.getStyle("title"));
		TextUtilities.appendString(rightSideFieldTextPane, doc, patientName + doubleNewline,
								   "title");

		if (patient.isDeleted()) {
			TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Marked.As.Deleted")
                                                                + doubleNewline,
									   "message");
		}
		if (patient.isFlagged()) {
			TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Marked.as.Flagged")
                                                                + doubleNewline,
									   "message");
		}

		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.ID"), "bold");
		// Two line breaks separate the ID from the study summary that follows.
		TextUtilities.appendString(rightSideFieldTextPane, doc, patient.getPatientId() + doubleNewline, "regular");

		// Add information about studies...
		List<StudyListDTO> allStudies = studyDAO.retrieveStudiesForPatient(patient.getId());

		// Each displayed study is loaded again by id so its update timestamp can be read. At most
		// two extra lookups are made, and the dates shown are update times.
		if (allStudies.size() > 0) { // the first two entries are shown as last and 2nd to last study
			StudyEntity lastStudy = studyDAO.retriveStudy(allStudies.get(0).getId());
			// Uses the default locale, with a full date and a short time.
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
			String lastStudyDate = df.format(new Date(lastStudy.getUpdateTimestamp()));

			TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Number.of.Studies"), "bold");
			TextUtilities.appendString(rightSideFieldTextPane, doc, allStudies.size() + newline, "regular");
			TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Last.Study"), "bold");
			TextUtilities.appendString(rightSideFieldTextPane, doc, lastStudyDate + newline, "regular");
			if (allStudies.size() > 1) { // there is a second to last study
				StudyEntity secondToLastStudy =
					studyDAO.retriveStudy(allStudies.get(1).getId());
				String secondToLastStudyDate =
					df.format(new Date(secondToLastStudy.getUpdateTimestamp()));
				TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.2nd.to.Last.Study"), "bold");
				TextUtilities.appendString(rightSideFieldTextPane, doc, secondToLastStudyDate + newline, "regular");
			}
			TextUtilities.appendString(rightSideFieldTextPane, doc, newline, "regular");
		} else {
			TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.No.Studies") +
									   doubleNewline, "italic");
		}

		// The format checks are independent. If both are true, both labels are printed. If neither
		// is true, the provider name appears with no label.
		if (formatService.isVetFormat()) {
			TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Provider"), "bold");
		}
		
    	if (formatService.isDentalFormat()) {
			TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Dentist"), "bold");
		}
    	// The patient must have a provider, because getProvider() is dereferenced here without a
    	// null check.
    	String providerName = TextUtilities.concatinateNamesLFM(
					patient.getProvider().getProviderFirstName(),
					patient.getProvider().getProviderMiddleName(),
					patient.getProvider().getProviderLastName());
        TextUtilities.appendString(rightSideFieldTextPane, doc, providerName + doubleNewline, "regular");

		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Gender"), "bold");
		TextUtilities.appendString(rightSideFieldTextPane, doc,
								   TextUtilities.convertNullToEmptyString(
                            patient.getPatientGender()) + newline, "regular");

		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.SSN.Label.Human"), "bold");
		TextUtilities.appendString(rightSideFieldTextPane, doc,
								   TextUtilities.convertNullToEmptyString(
                            patient.getPatientSSN()) + newline, "regular");

		// The placeholder "---" is shown when no date of birth is stored. The stored value is
		// passed to Date as epoch milliseconds.
		String DOBString = "---";
		if (patient.getPatientDOB() != null) {
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			DOBString = df.format(new Date(patient.getPatientDOB()));
		}
		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.DOB"), "bold");
		TextUtilities.appendString(rightSideFieldTextPane, doc, DOBString + doubleNewline, "regular");

		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Referring.Physician"), "bold");
		TextUtilities.appendString(rightSideFieldTextPane, doc,
								   TextUtilities.convertNullToEmptyString(
                           patient.getPatientReferringPhysicianName()) + doubleNewline, "regular");
		
		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Comments") + newline, "bold");

		TextUtilities.appendString(rightSideFieldTextPane, doc,
								   TextUtilities.convertNullToEmptyString(
                            patient.getPatientComments()) + newline, "regular");

		// Without an owner, the address and contact block is replaced by a message. This return
		// also skips the final scroll back to the top, so the caret stays where the last append
		// left it.
		if (owner == null) {
			TextUtilities.appendString(rightSideFieldTextPane, doc, newline + newline + newline +
									   myBundle.getString("Patient.Gui.No.Current.Owner.message.Vet"),
									   "message");
			return;
		} else {
			TextUtilities.appendString(rightSideFieldTextPane, doc, newline, "regular");
		}

		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Address") + newline, "bold");
		TextUtilities.appendString(rightSideFieldTextPane, doc,
								   TextUtilities.concatinateAddress(
										   owner.getOwnerAddress1(),
										   owner.getOwnerAddress2(),
										   owner.getOwnerCity(),
										   owner.getOwnerStateProvince(),
										   owner.getOwnerZipPostalCode(),
										   owner.getOwnerCountry()) + doubleNewline, "regular");

		String ownerDayPhone = owner.getOwnerDayPhone();
		String ownerEveningPhone = owner.getOwnerEveningPhone();
		String ownerMobilePhone = owner.getOwnerMobilePhone();

		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Phone.Daytime"), "bold");
		// Only null is replaced by the localized "none" text. An empty string is shown as blank.
		String dayPhoneText = ownerDayPhone != null ? ownerDayPhone : noneText;
		TextUtilities.appendString(rightSideFieldTextPane, doc, dayPhoneText + newline, "regular");

		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Phone.evening"), "bold");
		String eveningPhoneText = ownerEveningPhone != null ? ownerEveningPhone :
			noneText;
		TextUtilities.appendString(rightSideFieldTextPane, doc, eveningPhoneText + newline,
								   "regular");

		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.Phone.Mobile"), "bold");
		String mobilePhoneText = ownerMobilePhone != null ? ownerMobilePhone :	noneText;
		TextUtilities.appendString(rightSideFieldTextPane, doc,
								   mobilePhoneText + doubleNewline, "regular");

		String ownerEmail = owner.getOwnerEmail();
		String insuranceText = owner.getOwnerInsurance();

		TextUtilities.appendString(rightSideFieldTextPane, doc, myBundle.getString("Patient.Gui.email"),
								   "bold");
		String emailText = (ownerEmail != null ? ownerEmail : noneText) + newline;
		TextUtilities.appendString(rightSideFieldTextPane, doc, emailText , "regular");

		TextUtilities.appendString(rightSideFieldTextPane, doc,
								   myBundle.getString("Patient.Gui.Insurance"), "bold");
		// insuranceText is reused to hold the display line, including its newline.
		insuranceText = (insuranceText != null ? insuranceText : noneText) + newline;
		TextUtilities.appendString(rightSideFieldTextPane, doc, insuranceText, "regular");

		// scroll back to the top of the text
		rightSideFieldTextPane.setCaretPosition(0);
	}

	/**
	 * Each login runs the first-time check.
	 */
	public void userLoginEvent(String username) throws ApplicationException {
		firstTimeEventCheck();
	}

	/**
	 * Saves the properties on every logout request and never vetoes the logout.
	 */
	public boolean okayToLogout(String username) throws ApplicationException {
		setProperties();
		return true;
	}

	public void userLogoutEvent(String username) throws ApplicationException {
	}

	private void refreshSearchResults() throws ApplicationException, OrmException {
		// Recognised values are "all", "month" and "recent". Null or any other value takes the
		// same path as "recent", which is the today-and-yesterday search.
		if (defaultSearchString != null && defaultSearchString.equals("all")) {
			commandAllPatientsQuickSearch();
		} else if ("month".equals(defaultSearchString)) {
			commandLastMonthQuickSearch();
		} else if ("recent".equals(defaultSearchString)) {
			commandTodayYesterdayQuickSearch();
		} else {
			// default to today & yesterday
			commandTodayYesterdayQuickSearch();
		}
	}
	
	/**
	 * Tree-table row whose columns are plain strings added in order through addColumn. The kind
	 * flags are separate booleans, and nothing here stops more than one of them from being set.
	 */
	class MyNode extends DefaultMutableTreeTableNode {

		private List<String> values = new ArrayList<String>();

		private boolean studyPlaceholder;
 
		private boolean patient;
 
		private boolean study;
    	
		private boolean series;
    	
		/**
		 * Null until setSeriesID is called.
		 */
		private Long seriesID;
		
		/**
		 * Equals the number of addColumn calls made on this node.
		 */
		public int getColumnCount() {
			return values.size();
		}

		/**
		 * An index at or beyond getColumnCount() throws IndexOutOfBoundsException.
		 */
		public Object getValueAt(int column) {
			return values.get(column);
		}

		/**
		 * No cell is ever editable, so the table does not route user edits to setValueAt.
		 */
		public boolean isEditable(int columnIndex) {
			return false;
		}

		/**
		 * Only replaces an existing column, never appends one. A value that is not a String fails
		 * with ClassCastException.
		 */
		public void setValueAt(Object object, int column) {
			String newValue = (String) object;
			values.set(column, newValue);
		}

		public void addColumn(String value) {
			values.add(value);
		}

		public boolean isStudyPlaceholder() {
			return studyPlaceholder;
		}

		public void setStudyPlaceholder(boolean studyPlaceholder) {
			this.studyPlaceholder = studyPlaceholder;
		}

		public boolean isPatient() {
			return patient;
		}

		public void setPatient(boolean patient) {
			this.patient = patient;
		}

		public boolean isStudy() {
			return study;
		}
		
		public void setStudy(boolean study) {
			this.study = study;
		}

		public boolean isSeries() {
			return series;
		}

		public void setSeries(boolean series) {
			this.series = series;
		}

		public void setSeriesID(Long seriesID) {
			this.seriesID = seriesID;
		}

		public Long getSeriesID() {
			return seriesID;
		}

	}

}
