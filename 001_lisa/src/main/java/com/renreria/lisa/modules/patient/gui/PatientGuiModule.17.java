package com.renreria.lisa.modules.patient.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.modules.data.facility.ProviderListDTO;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientDAOListener;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.worklist.WorklistListener;
import com.renreria.lisa.modules.facility.gui.ProviderChangeListener;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.list.uservet.UserVetListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.provider.ProviderService;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.modules.user.UserService;
import com.renreria.lisa.utils.TextUtilities;
import com.toedter.calendar.JDateChooser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * GUI module for patient data; the methods shown build, validate and save the combined
 * owner/patient edit dialog.
 */
public class PatientGuiModule extends Module implements View, PatientListener, ProviderChangeListener, UserVetListener, PreferenceListener, PropertiesListener, UserChangeListener, ApplicationGoListener, WorklistListener, PatientDAOListener
{
	private String patientName;
	private String ownerName;
	private boolean editFlag = false;
	private String dateFormat = "MM/dd/yyyy";
	private DebuggerService bug;
	private PatientService patientService;
	private PatientDAO patientDAO;
	private FacilityDAO facilityDAO;
	private OrmService ormService;
	private ResourceBundle myBundle = null;
	private String prevId = null;
	private ProviderService providerService = null;
	private UserService userService;
	private OwnerEntity currentOwnerForEditDialog = null;
	private PatientEntity currentPatientForEditDialog = null;
	private boolean autoIncrementing = false;
	private int autoIncNumber;
	private boolean autoInc = false;

	// Owner Patient edit modal dialog
	private void generatePatientSideOfEditDialog(PatientDentalEditPanel panel, PatientEntity patientEntity, boolean editable) throws ApplicationException, OrmException
	{

		// Make sure vertical scrollbars don't show if not needed
		panel.rightSideScrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		panel.leftSideScrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		// Setup provider combo box
		panel.patientProviderLabel.setText(myBundle.getString("Patient.Gui.Dentist"));
		panel.patientProviderComboBox.removeAllItems();
		for (ProviderListDTO providerListDTO : facilityDAO.retrieveAllProviders(false))
		{
			panel.patientProviderComboBox.addItem(providerListDTO);
			// For an existing patient the matching provider is preselected, so getProvider() must
			// not return null here.
			if ((patientEntity != null) && (providerListDTO.getId().equals(patientEntity.getProvider().getId())))
			{
				panel.patientProviderComboBox.setSelectedItem(providerListDTO);
			}

		}

		// This runs after the fill loop, so for a new patient the default provider's entry ends up
		// selected.
		if (patientEntity == null)
		{
			Long currentVetId = providerService.getDefaultProviderId();
			List<ProviderListDTO> providers = facilityDAO.retrieveAllProviders(false);
			Iterator<ProviderListDTO> iterator = providers.iterator();
			while (iterator.hasNext())
			{
				ProviderListDTO providerListDTO = iterator.next();
				if (providerListDTO.getId().equals(currentVetId))
				{
					panel.patientProviderComboBox.setSelectedItem(providerListDTO);
				}
			}
		}

		// enable or disable combo box

		if (!editable)
		{
			panel.patientProviderComboBox.setEnabled(false);
		}
		else
		{
			panel.patientProviderComboBox.setEnabled(true);
		}

		// Setup the patient first name
		panel.patientFirstNameTextField.setDocument(new com.renreria.lisa.utils.JTextFieldLimit(64));
		Font fnt = panel.patientFirstNameLabel.getFont();
		panel.patientFirstNameLabel.setFont(new Font(fnt.getFontName(), Font.BOLD, fnt.getSize()));
		// The leading asterisk marks a required field. A failed check moves it to the end of the
		// text and turns the label red.
		panel.patientFirstNameLabel.setText("* " + myBundle.getString("Patient.Gui.First.Name"));
		if (patientEntity != null)
		{
			panel.patientFirstNameTextField.setText(TextUtilities.convertNullToEmptyString(patientEntity.getPatientFirstName()));
		}
		else
		{
			panel.patientFirstNameTextField.setText("");
		}
		// enable or disable text field

		if (!editable)
		{
			panel.patientFirstNameTextField.setEnabled(false);
		}
		else
		{
			panel.patientFirstNameTextField.setEnabled(true);
		}

		// Setup the patient middle name
		panel.patientMiddleNameTextField.setDocument(new com.renreria.lisa.utils.JTextFieldLimit(64));
		panel.patientMiddleNameLabel.setText(myBundle.getString("Patient.Gui.Middle.Name"));
		if (patientEntity != null)
		{
			panel.patientMiddleNameTextField.setText(TextUtilities.convertNullToEmptyString(patientEntity.getPatientMiddleName()));
		}
		else
		{
			panel.patientMiddleNameTextField.setText("");
		}
		// enable or disable text field

		if (!editable)
		{
			panel.patientMiddleNameTextField.setEnabled(false);
		}
		else
		{
			panel.patientMiddleNameTextField.setEnabled(true);
		}

		// Setup the patient last name.
		panel.patientLastNameTextField.setDocument(new com.renreria.lisa.utils.JTextFieldLimit(64));
		panel.patientLastNameLabel.setText(myBundle.getString("Patient.Gui.Last.Name"));
		if (patientEntity != null)
		{
			panel.patientLastNameTextField.setText(TextUtilities.convertNullToEmptyString(patientEntity.getPatientLastName()));
		}
		else
		{
			panel.patientLastNameTextField.setText("");
		}
		// enable or disable text field

		if (!editable)

		{
			panel.patientLastNameTextField.setEnabled(false);
		}
		else
		{
			panel.patientLastNameTextField.setEnabled(true);
		}

		panel.patientFlaggedLabel.setText(myBundle.getString("Patient.Gui.Flag"));
		if (patientEntity != null)
		{
			panel.patientFlaggedCheckBox.setSelected(patientEntity.isFlagged());
		}
		else
		{
			panel.patientFlaggedCheckBox.setSelected(false);
		}
		// enable or disable check box

		if (!editable)

		{
			panel.patientFlaggedCheckBox.setEnabled(false);
		}
		else
		{
			panel.patientFlaggedCheckBox.setEnabled(true);
		}
		panel.patientFlaggedLabel.setToolTipText(myBundle.getString("Patient.Gui.Flag.Tooltip"));

		// Setup PatientId Field
		panel.patientIdLabel.setFont(new Font(fnt.getFontName(), Font.BOLD, fnt.getSize()));
		panel.patientIdLabel.setText("* " + myBundle.getString("Patient.Gui.ID"));
		panel.patientIdLabelMessage.setText(myBundle.getString("Patient.Gui.patient.ID.message"));
		panel.patientIdTextField.setDocument(new com.renreria.lisa.utils.JTextFieldLimit(64));
		if (patientEntity != null)
		{
			panel.patientIdTextField.setText(TextUtilities.convertNullToEmptyString(patientEntity.getPatientId()));
		}
		else
		{
			if (autoIncrementing)
			{
				// Reserves the next number for a new patient: a counter of 41 proposes "42".
				// autoInc records the reservation so that Cancel can hand the number back.
				autoIncNumber++;
				autoInc = true;
				panel.patientIdTextField.setText(Integer.toString(this.autoIncNumber));
			}
			else
			{
				// Without auto-incrementing, a new patient gets an ORM-generated UID as its
				// proposed ID.
				panel.patientIdTextField.setText(ormService.getUID().toString());
			}
		}
		// enable or disable text field

		if (!editable)

		{
			panel.patientIdTextField.setEnabled(false);
		}
		else
		{
			panel.patientIdTextField.setEnabled(true);
		}

		// Setup Patient gender
		panel.patientGenderLabel.setText(myBundle.getString("Patient.Gui.Gender"));
		panel.patientGenderMaleRadioButton.setText(myBundle.getString("Patient.Gui.Male"));
		panel.patientGenderFemaleRadioButton.setText(myBundle.getString("Patient.Gui.Female"));
		if (patientEntity != null)
		{
			// Patient Gender conversion
			if ((patientEntity.getPatientGender() != null) && (patientEntity.getPatientGender().equals("F") || patientEntity.getPatientGender().equals("FEMALE")))
			{
				panel.patientGenderFemaleRadioButton.setSelected(true);
			}
			else
			{
				panel.patientGenderMaleRadioButton.setSelected(true);
			}
		}
		else
		{
			panel.patientGenderMaleRadioButton.setSelected(true);
		}
		if (!editable)
		{
			panel.patientGenderMaleRadioButton.setEnabled(false);
			panel.patientGenderFemaleRadioButton.setEnabled(false);
		}
		else
		{
			panel.patientGenderMaleRadioButton.setEnabled(true);
			panel.patientGenderFemaleRadioButton.setEnabled(true);
		}

		// Replace Patient DOB field with a JDateChooser object instead of a JTextField
		GridBagLayout gbag = (GridBagLayout) panel.rightSideFieldPanel.getLayout();
		GridBagConstraints gbc;
		// The loop walks backwards and puts the date chooser back at the same index i with the
		// constraints read before removal. This keeps the field in the text field's grid cell and
		// leaves the indices of components not yet visited unchanged.
		for (int i = panel.rightSideFieldPanel.getComponentCount() - 1; i >= 0; i--)
		{
			Component comp = panel.rightSideFieldPanel.getComponent(i);
			gbc = gbag.getConstraints(comp);
			if (comp.equals(panel.patientDOBTextField))
			{
				panel.patientDOBDateChooser = new JDateChooser();
				panel.patientDOBDateChooser.setDateFormatString(dateFormat);
				panel.rightSideFieldPanel.remove(i);
				panel.rightSideFieldPanel.add(panel.patientDOBDateChooser, gbc, i);
			}
		}
		panel.patientDOBLabel.setText(myBundle.getString("Patient.Gui.DOB"));
		if ((patientEntity != null) && (patientEntity.getPatientDOB() != null))
		{
			// The date of birth is held as epoch milliseconds. A new patient, or one without a
			// stored date, starts at the current date and time, and saving writes that value back.
			panel.patientDOBDateChooser.setDate(new Date(patientEntity.getPatientDOB().longValue()));
		}
		else
		{
			panel.patientDOBDateChooser.setDate(new Date());
		}
		if (!editable)
		{
			panel.patientDOBDateChooser.setEnabled(false);
		}
		else
		{
			panel.patientDOBDateChooser.setEnabled(true);
		}

		// Patient SSN field
		panel.patientSSNLabel.setText(myBundle.getString("Patient.Gui.SSN.Label.Human"));

		if (!editable)
		{
			panel.patientSSNTextField.setEnabled(false);
		}
		else
		{
			panel.patientSSNTextField.setEnabled(true);
		}

		// Hide unused patient fields

		panel.patientColorLabel.setVisible(false);
		// Height and weight stay hidden, so their fields are normally empty and saving stores null
		// for both.
		panel.patientColorTextField.setVisible(false);
		panel.patientHeightLabel.setVisible(false);
		panel.patientHeightTextField.setVisible(false);
		panel.patientWeightLabel.setVisible(false);
		panel.patientWeightTextField.setVisible(false);
		if (!editable)
		{
			panel.patientRelationshipTextField.setEnabled(false);
		}
		else
		{
			panel.patientRelationshipTextField.setEnabled(true);
		}
		panel.patientRelationshipLabel.setVisible(false);
		panel.patientRelationshipTextField.setVisible(false);

		panel.patientReferringPhysicianNameLabel.setText(myBundle.getString("Patient.Gui.Referring.Physician"));

		if (patientEntity != null)
		{
			panel.patientReferringPhysicianNameTextField.setText(TextUtilities.convertNullToEmptyString(patientEntity.getPatientReferringPhysicianName()));

		}
		else
		{
			panel.patientReferringPhysicianNameTextField.setText("");
		}
		if (!editable)
		{
			panel.patientReferringPhysicianNameTextField.setEnabled(false);
		}
		else
		{
			panel.patientReferringPhysicianNameTextField.setEnabled(true);
		}

		// Patient comments
		panel.patientCommentsLabel.setText(myBundle.getString("Patient.Gui.Comments"));
		if (patientEntity != null)
		{
			panel.patientCommentsTextArea.setText(TextUtilities.convertNullToEmptyString(patientEntity.getPatientComments()));
		}
		else
		{
			panel.patientCommentsTextArea.setText("");
		}
		if (!editable)
		{
			panel.patientCommentsTextArea.setEnabled(false);
		}
		else
		{
			panel.patientCommentsTextArea.setEnabled(true);
		}

	}

	/**
	 * Validates the dialog, creates or updates the owner and then the patient, and makes them
	 * current. It returns early, leaving the dialog open, on any validation error.
	 */
	private void commandOkayButtonInEditDialog(PatientDentalEditPanel panel, JDialog editDialog, OwnerEntity ownerEntity, PatientEntity patientEntity) throws ApplicationException, OrmException
	{

		bug.logMessage(this, "Okay button in edit dialog pressed...");
		// Check input values and alert the user if necessary.
		// Owner fields

		bug.logMessage(this, "Updating/creating owner entity...");
		// The owner-side check (true) and the patient check (false) both run before anything is
		// written. A rejected dialog stays open and persists nothing.
		String ownerVetError = validateOwnerPatientEditDialog(panel, true);
		if (ownerVetError != null)
		{
			JOptionPane.showMessageDialog(panel, ownerVetError, myBundle.getString("Patient.Gui.Owner.Info.Error.Message.Vet"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// VALIDATE PATIENT
		String patientError = validateOwnerPatientEditDialog(panel, false);
		if (patientError != null)
		{
			JOptionPane.showMessageDialog(panel, patientError, myBundle.getString("Patient.Gui.Patient.Info.error.message"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// With no owner loaded, a new owner is created before the fields are copied onto it.
		if (currentOwnerForEditDialog == null)
		{
			bug.logMessage(this, "Creating new owner entity...");
			currentOwnerForEditDialog = patientDAO.createOwner();
		}

		// Captures the owner's last name as stored, before the form fields are copied onto the
		// entity.
		ownerName = currentOwnerForEditDialog.getOwnerLastName();
		currentOwnerForEditDialog.setOwnerAddress1(panel.ownerAddress1TextField.getText());
		currentOwnerForEditDialog.setOwnerAddress2(panel.ownerAddress2TextField.getText());
		currentOwnerForEditDialog.setOwnerCity(panel.ownerCityTextField.getText());
		currentOwnerForEditDialog.setOwnerStateProvince(panel.ownerStateTextField.getText());
		currentOwnerForEditDialog.setOwnerZipPostalCode(panel.ownerZipTextField.getText());
		currentOwnerForEditDialog.setOwnerCountry(panel.ownerCountryTextField.getText());
		currentOwnerForEditDialog.setOwnerDayPhone(panel.ownerDayPhoneTextField.getText());
		currentOwnerForEditDialog.setOwnerEveningPhone(panel.ownerEveningPhoneTextField.getText());
		currentOwnerForEditDialog.setOwnerMobilePhone(panel.ownerMobilePhoneTextField.getText());
		currentOwnerForEditDialog.setOwnerEmail(panel.ownerEmailTextField.getText());
		currentOwnerForEditDialog.setOwnerInsurance(panel.ownerInsuranceTextField.getText());
		bug.logMessage(this, "Updating owner entity...");

		patientDAO.updateOwner(currentOwnerForEditDialog);

		// Setup patient entity
		// First check the contents of the arguments

		bug.logMessage(this, "Updating/creating patient entity...");
		// Runs the patient check a second time, after the owner has already been saved. A failure
		// here returns with the owner update kept and the dialog still open.
		String patientSaveError = validateOwnerPatientEditDialog(panel, false);
		if (patientSaveError != null)
		{
			JOptionPane.showMessageDialog(panel, patientSaveError, myBundle.getString("Patient.Gui.Patient.Info.error.message"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Get the selected provider
		Long selectedPatientProviderId = ((ProviderListDTO) (panel.patientProviderComboBox.getSelectedItem())).getId();

		if (currentPatientForEditDialog == null)
		{

			// Ok now we know that there is an owner specified ... and
			// obviously a patient name has been given ...

			bug.logMessage(this, "Creating a new patient entity ... Provider id: " + selectedPatientProviderId);
			// The new patient is created already linked to the owner and the selected provider.
			Long currentOwnerId = null;

			if (currentOwnerForEditDialog != null)
			{
				currentOwnerId = currentOwnerForEditDialog.getId();

			}
			// New patient entity with an owner attached.
			currentPatientForEditDialog = patientDAO.createPatient(currentOwnerId, selectedPatientProviderId);

		}
		else
		{

			// Update the provider field of the patient entity.
			ProviderEntity selectedProvider = facilityDAO.retrieveProvider(selectedPatientProviderId);
			if (selectedProvider == null)
			{
				// A provider removed since the list was loaded aborts the save after the owner has
				// been written.
				throw new ApplicationException("Error 219: Unable to find provider.");
			}

			bug.logMessage(this, "Updating provider field to: id: " + selectedPatientProviderId);
			currentPatientForEditDialog.setProvider(selectedProvider);

			// The following is in case the list of owners has changed.
			List patientOwners = patientEntity.getOwners();

			if (patientOwners.isEmpty() || !patientOwners.contains(currentOwnerForEditDialog))
			{
				patientDAO.updatePatientAddOwner(patientEntity, currentOwnerForEditDialog.getId());
			}
		}

		// Patient fields ...
		currentPatientForEditDialog.setStatPatient(false);

		// The last name is read before the dialog text overwrites it. A patient that was named
		// "Stat Patient" before this edit still triggers the stat image update below after being
		// renamed.
		patientName = currentPatientForEditDialog.getPatientLastName();
		currentPatientForEditDialog.setPatientFirstName(panel.patientFirstNameTextField.getText());
		currentPatientForEditDialog.setPatientMiddleName(panel.patientMiddleNameTextField.getText());
		currentPatientForEditDialog.setPatientLastName(panel.patientLastNameTextField.getText());
		currentPatientForEditDialog.setPatientId(panel.patientIdTextField.getText());
		currentPatientForEditDialog.setFlagged(panel.patientFlaggedCheckBox.isSelected());
		if (panel.patientGenderFemaleRadioButton.isSelected())
		{
			currentPatientForEditDialog.setPatientGender("F");
		}
		else
		{
			currentPatientForEditDialog.setPatientGender("M");
		}
		currentPatientForEditDialog.setPatientSSN(panel.patientSSNTextField.getText());
		currentPatientForEditDialog.setPatientDOB(new Long(panel.patientDOBDateChooser.getDate().getTime()));
		try
		{
			// Blank text makes the Float constructor throw with the message "empty string", which
			// is taken as "no value" and stored as null without a notice. Any other unparsable
			// text is also stored as null, but the user is told.
			currentPatientForEditDialog.setPatientHeight(new Float(panel.patientHeightTextField.getText()));
		}
		catch (NumberFormatException nfe)
		{
			currentPatientForEditDialog.setPatientHeight(null);
			if (!nfe.getMessage().equalsIgnoreCase("empty string"))
			{
				JOptionPane.showMessageDialog(null, myBundle.getString("Patient.Gui.Height.Message"), myBundle.getString("Patient.Gui.Height"), JOptionPane.PLAIN_MESSAGE);
			}

		}
		try
		{
			currentPatientForEditDialog.setPatientWeight(new Float(panel.patientWeightTextField.getText()));
		}
		catch (NumberFormatException nfe)
		{
			currentPatientForEditDialog.setPatientWeight(null);
			if (!nfe.getMessage().equalsIgnoreCase("empty string"))
			{
				JOptionPane.showMessageDialog(null, myBundle.getString("Patient.Gui.Weight.Message"), myBundle.getString("Patient.Gui.Weight"), JOptionPane.PLAIN_MESSAGE);
			}

		}
		currentPatientForEditDialog.setPatientComments(panel.patientCommentsTextArea.getText());

		currentPatientForEditDialog.setPatientReferringPhysicianName(panel.patientReferringPhysicianNameTextField.getText());

		bug.logMessage(this, "Updating the patient entity...");

		patientDAO.updatePatient(currentPatientForEditDialog);

		// Records the edit with the patient's new first and last name under the EDIT_INFO
		// category.
		userService.recordChange("Patient information updated: " + currentPatientForEditDialog.getPatientFirstName() + " " + currentPatientForEditDialog.getPatientLastName(), "EDIT_INFO");

		// Only a patient whose stored last name was "Stat Patient" gets its image data moved over.
		// ORM and IO failures are passed to the ORM handler, and application errors request
		// shutdown.
		if ((patientName != null) && patientName.equalsIgnoreCase("Stat Patient"))
		{
			try
			{
				this.modifyStatImageData(patientEntity.getId());
			}
			catch (OrmException e)
			{
				ormService.handleOrmException(e);
			}
			catch (ApplicationException e)
			{
				Application.getInstance().requestApplicationShutdown(e);
			}
			catch (IOException e)
			{
				ormService.handleOrmException(e);
			}
		}

		// The dialog is closed only after both entities have been saved; every earlier return
		// leaves it open for correction.
		editDialog.setVisible(false);
		editDialog.dispose();

		bug.logMessage(this, "Setting current owner to: " + ((currentOwnerForEditDialog != null) ? currentOwnerForEditDialog.getOwnerLastName() : "null"));
		bug.logMessage(this, "Setting current patient to: " + ((currentOwnerForEditDialog != null) ? currentPatientForEditDialog.getPatientLastName() : "null"));
		// Makes the saved owner and patient current, with no study selected.
		patientService.setCurrentOwnerPatientStudy(
				(currentOwnerForEditDialog != null) ? currentOwnerForEditDialog.getId() : null,
				(currentPatientForEditDialog != null) ? currentPatientForEditDialog.getId() : null,
				null);

	}

	/**
	 * Closes the dialog without saving anything.
	 */
	private void commandCancelButtonInEditDialog(PatientDentalEditPanel panel, JDialog editDialog) throws ApplicationException, OrmException
	{

		// Hands back a number reserved when the dialog opened, so a cancelled new-patient dialog
		// proposes the same ID next time: 42 drops back to 41.
		if (autoInc)
		{
			this.autoIncNumber--;
			autoInc = false;
		}
		editDialog.setVisible(false);
		editDialog.dispose();

	}

	// Method checks integrity of fields in Owner/pet edit dialog
	private String validateOwnerPatientEditDialog(PatientDentalEditPanel panel, boolean validate)
	{
		Color red = new Color(255, 0, 0);
		Boolean editError = false;

		// Labels are reset first, so marks from an earlier failed attempt are cleared before
		// fields are checked again.
		intialLabelSetting(panel);

		if (validate)
		{
			if (panel.patientFirstNameTextField.getText().trim().length() == 0)
			{
				panel.patientFirstNameLabel.setForeground(red);
				Font fnt = panel.patientFirstNameLabel.getFont();
				panel.patientFirstNameLabel.setFont(new Font(fnt.getFontName(), Font.BOLD + Font.ITALIC, fnt.getSize()));
				panel.patientFirstNameLabel.setText(myBundle.getString("Patient.Gui.First.Name") + " *");

				editError = true;
			}

			// A non-null result from phoneNumberCheck means the number is rejected; the day phone
			// is checked with true, the other phones with false.
			if (phoneNumberCheck(panel.ownerDayPhoneTextField.getText().trim(), true) != null)
			{
				panel.ownerDayPhoneLabel.setForeground(red);
				Font fnt = panel.ownerDayPhoneLabel.getFont();
				panel.ownerDayPhoneLabel.setFont(new Font(fnt.getFontName(), Font.ITALIC, fnt.getSize()));
				panel.ownerDayPhoneLabel.setText(myBundle.getString("Patient.Gui.Day.Phone") + " *");

				editError = true;
			}
			if (phoneNumberCheck(panel.ownerEveningPhoneTextField.getText().trim(), false) != null)
			{
				panel.ownerEveningPhoneLabel.setForeground(red);
				Font fnt = panel.ownerEveningPhoneLabel.getFont();
				panel.ownerEveningPhoneLabel.setFont(new Font(fnt.getFontName(), Font.ITALIC, fnt.getSize()));
				panel.ownerEveningPhoneLabel.setText(myBundle.getString("Patient.Gui.Evening.Phone") + " *");

				editError = true;
			}

			if (phoneNumberCheck(panel.ownerMobilePhoneTextField.getText().trim(), false) != null)
			{
				panel.ownerMobilePhoneLabel.setForeground(red);
				Font fnt = panel.ownerMobilePhoneLabel.getFont();
				panel.ownerMobilePhoneLabel.setFont(new Font(fnt.getFontName(), Font.ITALIC, fnt.getSize()));
				panel.ownerMobilePhoneLabel.setText(myBundle.getString("Patient.Gui.Mobile.Phone") + " *");

				editError = true;
			}
			// An empty email is accepted. A non-empty one only needs to contain "@".
			if ((panel.ownerEmailTextField.getText().trim().length() != 0) && (panel.ownerEmailTextField.getText().indexOf("@") == -1))
			{
				panel.ownerEmailLabel.setForeground(red);
				Font fnt = panel.ownerEmailLabel.getFont();
				panel.ownerEmailLabel.setFont(new Font(fnt.getFontName(), Font.ITALIC, fnt.getSize()));
				panel.ownerEmailLabel.setText(myBundle.getString("Patient.Gui.email") + " *");

				editError = true;
			}

			if (panel.patientIdTextField.getText().trim().length() == 0)
			{
				panel.patientIdLabel.setForeground(red);
				Font fnt = panel.patientIdLabel.getFont();
				panel.patientIdLabel.setFont(new Font(fnt.getFontName(), Font.ITALIC, fnt.getSize()));
				panel.patientIdLabel.setText("Patient Id: *");
				editError = true;
			}

			// A date chooser cleared by the user returns null. It has no label of its own to mark,
			// so the chooser itself is styled.
			if (panel.patientDOBDateChooser.getDate() == null)
			{
				panel.patientDOBDateChooser.setForeground(red);
				Font fnt = panel.patientDOBDateChooser.getFont();
				panel.patientDOBDateChooser.setFont(new Font(fnt.getFontName(), Font.ITALIC, fnt.getSize()));
				editError = true;
			}

			if (editError)
			{
				return myBundle.getString("Patient.Gui.Required.Fields.Empty");
			}
			else
			{
				return null;
			}

		}
		else
		{
			if (panel.patientIdTextField.getText().trim().length() == 0)
			{
				panel.patientIdLabel.setForeground(red);
				Font fnt = panel.patientIdLabel.getFont();
				panel.patientIdLabel.setFont(new Font(fnt.getFontName(), Font.ITALIC, fnt.getSize()));
				panel.patientIdLabel.setText("Patient Id: *");
				editError = true;
			}

			else if ((!prevId.equals(panel.patientIdTextField.getText().trim())) && editFlag)
			{
				// The uniqueness lookup runs only while editFlag is set and the ID differs from
				// prevId, so an unchanged ID is not reported as a clash with its own patient.
				// prevId must be non-null on this path.
				try
				{
					try
					{
						// The patient id must not be in use by another patient
						if (patientDAO.retrieveAllPatientsWithId(panel.patientIdTextField.getText().trim()).size() > 0)
						{

							panel.patientIdLabel.setForeground(red);
							Font fnt = panel.patientIdLabel.getFont();
							panel.patientIdLabel.setFont(new Font(fnt.getFontName(), Font.ITALIC, fnt.getSize()));
							panel.patientIdLabel.setText("Patient Id: *");
							editError = true;
						}
					}
					catch (OrmException e)
					{
						ormService.handleOrmException(e);
					}
				}
				catch (ApplicationException e)
				{
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
			if (panel.patientFirstNameTextField.getText().trim().length() == 0)
			{
				Font fnt = panel.patientFirstNameLabel.getFont();
				panel.patientFirstNameLabel.setFont(new Font(fnt.getFontName(), Font.BOLD + Font.ITALIC, fnt.getSize()));
				panel.patientFirstNameLabel.setText(myBundle.getString("Patient.Gui.First.Name") + " *");
				panel.patientFirstNameLabel.setForeground(red);
				editError = true;
			}

			if (editError)
			{
				return myBundle.getString("Patient.Gui.Complete.marked.fields");
			}

		}

		// A null result means the fields passed. Each branch returns a different bundle message
		// for failures.
		return null;
	}

}
