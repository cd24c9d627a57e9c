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
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.list.KeyValueListItem;
import com.renreria.lisa.modules.list.uservet.UserVetListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.modules.user.UserService;
import com.renreria.lisa.utils.JTextFieldLimit;
import com.renreria.lisa.utils.TextUtilities;
import java.awt.Font;
import java.io.IOException;
import java.util.ResourceBundle;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class PatientGuiModule extends Module implements View, PatientListener, ProviderChangeListener, UserVetListener, PreferenceListener, PropertiesListener, UserChangeListener,
  ApplicationGoListener, WorklistListener, PatientDAOListener
{
	/**
	 * Last names as they were before the current edit, used to detect a former Stat owner or
	 * patient.
	 */
	private String patientName;
	private String ownerName;
    
  private DebuggerService bug;
  private PatientService patientService;
  private FormatService formatService;
  private PatientDAO patientDAO;
  private FacilityDAO facilityDAO;
  private OrmService ormService;
  private ResourceBundle myBundle = null;
  private UserService userService;
  
  /**
   * Entities the edit dialog works on. Null means the okay action creates a new one.
   */
  private OwnerEntity currentOwnerForEditDialog = null;
	private PatientEntity currentPatientForEditDialog = null;
	/**
	 * Forces the owner branch of the okay action even when the owner tab is hidden.
	 */
	private boolean newOwnerButtonPressed = false;		// Used for patient edit dialog logic. 
  /**
   * Counter advanced for auto-numbered entries. autoInc records that a number was taken and can be
   * returned on cancel.
   */
  private int autoIncNumber;
	private boolean autoInc = false;
  
	/**
	 * Command okay button in edit dialog.
	 * 
	 * @param patientEditPanel the patient edit panel
	 * @param dialog the dialog
	 * @param owner the owner
	 * @param patient the patient
	 * @param isOwnerTabVisible is owner tab visible
	 * @param isPatientTabVisible is patient tab visible
	 * @param isExistingOwnerSelected is existing owner selected
	 * @param isExistingPatientSelected is existing patient selected
	 * 
	 * @throws ApplicationException the application exception
	 * @throws OrmException the orm exception
	 */
	private void commandOkayButtonInEditDialog(PatientEditPanel patientEditPanel, JDialog dialog, OwnerEntity owner, PatientEntity patient,
							boolean isOwnerTabVisible, boolean isPatientTabVisible, boolean isExistingOwnerSelected, boolean isExistingPatientSelected) throws ApplicationException, OrmException
	{
		// Create/update owner
    bug.logMessage(this, "Okay button in edit dialog pressed...");
		// The owner branch also runs when the new-owner button was pressed, even if the owner tab
		// is hidden.
		if (isOwnerTabVisible || newOwnerButtonPressed)
		{
			bug.logMessage(this, "Updating/creating owner entity...");
			String ownerErr = validateOwnerPatientEditDialog(patientEditPanel, true);
			if (ownerErr != null)
			{
				// Each validation failure returns before the dialog is closed. Nothing further is
				// saved, and the user can correct the fields.
				JOptionPane.showMessageDialog(patientEditPanel,
					ownerErr, myBundle.getString("Patient.Gui.Owner.Info.Error.Message.Vet"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// The patient side is also checked here, before any owner is created or saved. An
			// invalid patient therefore stops the okay action without a half-written owner.
			String patientErr = validateOwnerPatientEditDialog(patientEditPanel, false);
			if (patientErr != null)
			{
				JOptionPane.showMessageDialog(patientEditPanel,
					patientErr, myBundle.getString("Patient.Gui.Patient.Info.error.message"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			if (currentOwnerForEditDialog == null)
			{
        bug.logMessage(this, "Creating new owner entity...");
				// A new owner is created only when the dialog had none. It is filled from the
				// panel and then persisted by updateOwner.
				currentOwnerForEditDialog = patientDAO.createOwner();
			}
			
			// Update the owner entity fields.
			ownerName = currentOwnerForEditDialog.getOwnerLastName();
			// ownerName takes the last name as it was before this edit, because the setters below
			// overwrite it. The Stat check after the save depends on reading it first.
			currentOwnerForEditDialog.setOwnerFirstName(patientEditPanel.ownerFirstNameTextField.getText());
			currentOwnerForEditDialog.setOwnerMiddleName(patientEditPanel.ownerMiddleNameTextField.getText());
			currentOwnerForEditDialog.setOwnerLastName(patientEditPanel.ownerLastNameTextField.getText());
			currentOwnerForEditDialog.setOwnerAddress1(patientEditPanel.ownerAddress1TextField.getText());
			currentOwnerForEditDialog.setOwnerAddress2(patientEditPanel.ownerAddress2TextField.getText());
			currentOwnerForEditDialog.setOwnerCity(patientEditPanel.ownerCityTextField.getText());
			currentOwnerForEditDialog.setOwnerStateProvince(patientEditPanel.ownerStateTextField.getText());
			currentOwnerForEditDialog.setOwnerZipPostalCode(patientEditPanel.ownerZipTextField.getText());
			currentOwnerForEditDialog.setOwnerDayPhone(patientEditPanel.ownerDayPhoneTextField.getText());
			
			currentOwnerForEditDialog.setOwnerEveningPhone(patientEditPanel.ownerEveningPhoneTextField.getText());
			currentOwnerForEditDialog.setOwnerMobilePhone(patientEditPanel.ownerMobilePhoneTextField.getText());
			currentOwnerForEditDialog.setOwnerEmail(patientEditPanel.ownerEmailTextField.getText());
			currentOwnerForEditDialog.setOwnerInsurance(patientEditPanel.ownerInsuranceTextField.getText());
			currentOwnerForEditDialog.setOwnerResponsibleOrganization(patientEditPanel.ownerRespOrganizationTextField.getText());
			currentOwnerForEditDialog.setOwnerComments(patientEditPanel.ownerCommentsTextArea.getText());
			   
      // Update the owner entity.
      bug.logMessage(this, "Updating owner entity...");
			patientDAO.updateOwner(currentOwnerForEditDialog);
			
			// Get the "Stat" owner name based on the format
			String statOwner = null;
			// statOwner stays null unless the format is vet or dental. equalsIgnoreCase(null) is
			// false, so the Stat data is then left alone.
			if (formatService.isVetFormat())
			{
				statOwner = "Stat Owner";
			}
			else if (formatService.isDentalFormat())
			{
				statOwner = "Stat Family";
			}
			// If the owner was the "Stat" owner before this update, modify the Stat image data
			if ((ownerName != null) && (ownerName.equalsIgnoreCase(statOwner)))
			{
				try {
					// Failures here never abort the save. ORM and IO errors go to the ORM handler,
					// and an ApplicationException asks the application to shut down.
					modifyStatImageData(patient.getId());
				}
				catch (OrmException e) {
					ormService.handleOrmException(e);
				}
				catch (ApplicationException e) {
					Application.getInstance().requestApplicationShutdown(e);
				} catch (IOException e) {
					ormService.handleOrmException(e);
				} 
			}
		}
		
		// Create/update patient
		if (isPatientTabVisible)
		{
			bug.logMessage(this, "Updating/creating patient entity...");
			// The patient is validated again here because the patient tab can be shown without the
			// owner tab, so the check above may not have run.
			String patientErr = validateOwnerPatientEditDialog(patientEditPanel, false);
			if (patientErr != null)
			{
				JOptionPane.showMessageDialog(patientEditPanel,
						patientErr, myBundle.getString("Patient.Gui.Patient.Info.error.message"), JOptionPane.ERROR_MESSAGE);
				return;
			}	
			
			// A provider must be selected in the combo box. The selected item is cast to
			// ProviderListDTO without a check.
			Long providerId = ((ProviderListDTO) patientEditPanel.patientProviderComboBox.getSelectedItem()).getId();	
			if (currentPatientForEditDialog == null)
			{
        bug.logMessage(this, "Creating a new patient entity ... Provider id: " + providerId);
        Long ownerId = null;
				if (currentOwnerForEditDialog != null)
				{
					ownerId = currentOwnerForEditDialog.getId();
				}	
				// A new patient is created with a null owner id when no owner exists.
				currentPatientForEditDialog = patientDAO.createPatient(ownerId, providerId);
			}
			else
			{
				// An existing patient gets its provider re-read from the selected id. If the
				// lookup fails, the exception propagates, but any owner changes saved above are
				// already stored.
				ProviderEntity provider = facilityDAO.retrieveProvider(providerId);
				if (provider == null)
				{
					throw new ApplicationException("Error 219: Unable to find provider.");
				}
        bug.logMessage(this, "Updating provider field to: id: " + providerId);
				currentPatientForEditDialog.setProvider(provider);
			}
			
      // Update the patient entity fields.
			currentPatientForEditDialog.setStatPatient(false);
			// patientName takes the last name before the setters below replace it. The "Stat
			// Patient" check after the save compares against this old name.
			patientName = currentPatientForEditDialog.getPatientLastName();
			currentPatientForEditDialog.setPatientFirstName(patientEditPanel.patientFirstNameTextField.getText());
			currentPatientForEditDialog.setPatientMiddleName(patientEditPanel.patientMiddleNameTextField.getText());
			currentPatientForEditDialog.setPatientLastName(patientEditPanel.patientLastNameTextField.getText());
			currentPatientForEditDialog.setPatientId(patientEditPanel.patientIdTextField.getText());
			currentPatientForEditDialog.setFlagged(patientEditPanel.patientFlaggedCheckBox.isSelected());
			
			if (formatService.isVetFormat())
			{
				currentPatientForEditDialog.setPatientSpeciesId(((KeyValueListItem) patientEditPanel.patientSpeciesComboBox.getSelectedItem()).getKey());
				currentPatientForEditDialog.setPatientBreedId(((KeyValueListItem) patientEditPanel.patientBreedComboBox.getSelectedItem()).getKey());
				currentPatientForEditDialog.setPatientBreedRegistrationNumber(patientEditPanel.patientBreedRegistrationNumberTextField.getText());
				currentPatientForEditDialog.setPatientBreedRegistryValue(((KeyValueListItem) patientEditPanel.patientBreedRegistryCodeComboBox.getSelectedItem()).getKey());		
			}
			
			// Any state other than female, including no selection, is stored as "M".
			if (patientEditPanel.patientGenderFemaleRadioButton.isSelected())
			{
				currentPatientForEditDialog.setPatientGender("F");
			}
			else
			{
				currentPatientForEditDialog.setPatientGender("M");
			}
			
			// The altered/unaltered flag is written only in vet format. Other formats leave the
			// stored value unchanged.
			if (formatService.isVetFormat())
			{
				if (patientEditPanel.patientGenderAlteredRadioButton.isSelected())
				{
					currentPatientForEditDialog.setPatientGenderNeutered("ALTERED");
				}
				else
				{
					currentPatientForEditDialog.setPatientGenderNeutered("UNALTERED");
				}
			}
			
			// Date of birth is stored as epoch milliseconds, so a date must be chosen.
			currentPatientForEditDialog.setPatientDOB(new Long(patientEditPanel.patientDOBDateChooser.getDate().getTime()));	
			
			try
			{
				// A blank field makes the Float constructor throw with the message "empty String".
				// Height is then cleared silently. Other bad input, such as "12,5", also clears it
				// but shows a notice. "12.5" is stored as 12.5f. Saving goes on in all cases.
				currentPatientForEditDialog.setPatientHeight(new Float(patientEditPanel.patientHeightTextField.getText()));
			}
			catch (NumberFormatException nfe)
			{
				currentPatientForEditDialog.setPatientHeight(null);
				if (!nfe.getMessage().equalsIgnoreCase("empty string"))
					JOptionPane.showMessageDialog(null,
						myBundle.getString("Patient.Gui.Height.Message"), myBundle.getString("Patient.Gui.Height"),
						JOptionPane.PLAIN_MESSAGE);
			}	
			
			try
			{
				// Same rule as height: blank clears the weight silently, and non-numeric text
				// clears it with a notice.
				currentPatientForEditDialog.setPatientWeight(new Float(patientEditPanel.patientWeightTextField.getText()));
			}
			catch (NumberFormatException nfe)
			{
				currentPatientForEditDialog.setPatientWeight(null);
				if (!nfe.getMessage().equalsIgnoreCase("empty string"))
					JOptionPane.showMessageDialog(null,
								myBundle.getString("Patient.Gui.Weight.Message"), myBundle.getString("Patient.Gui.Weight"),
								JOptionPane.PLAIN_MESSAGE);
			}	
			
			// Color, RFID tag and patient id issuer/type are vet-only. In other formats the entity
			// keeps its previous values.
			if (formatService.isVetFormat())
			{
				currentPatientForEditDialog.setPatientColor(patientEditPanel.patientColorTextField.getText());
				currentPatientForEditDialog.setPatientRFIDTag(patientEditPanel.patientRFIDTagTextField.getText());

				currentPatientForEditDialog.setPatientIssuerOfPatientId(patientEditPanel.patientIssuerOfPatientIdTextField.getText());
				currentPatientForEditDialog.setPatientTypeOfPatientId((String)patientEditPanel.patientTypeOfPatientComboBox.getSelectedItem());
			}
			
			currentPatientForEditDialog.setPatientComments(patientEditPanel.patientCommentsTextArea.getText());
			currentPatientForEditDialog.setPatientReferringPhysicianName(patientEditPanel.patientReferringPhysicianNameTextField.getText());
      // Update the patient entity.
      bug.logMessage(this, "Updating the patient entity...");
			patientDAO.updatePatient(currentPatientForEditDialog);
			
			// The change is recorded only after the patient update has been issued.
			userService.recordChange("Patient information updated: " + currentPatientForEditDialog.getPatientFirstName() + " " + currentPatientForEditDialog.getPatientLastName(), "EDIT_INFO");
			
			// If the patient was the "Stat" patient before this update, modify the Stat image data
			if ((patientName != null) && (patientName.equalsIgnoreCase("Stat Patient")))
			{
				// The Stat patient name is "Stat Patient" in every format, unlike the owner, whose
				// name depends on the format.
				try {
					modifyStatImageData(patient.getId());
				}
				catch (OrmException e) {
					ormService.handleOrmException(e);
				}
				catch (ApplicationException e) {
					Application.getInstance().requestApplicationShutdown(e);
				} catch (IOException e) {
					ormService.handleOrmException(e);
				} 
			}
		}
		
		// Add the owner to the patient if necessary
		// Only if neither the owner tab nor the patient tab is visible.
		if (!isOwnerTabVisible && !isPatientTabVisible)
		{
			// An existing owner is linked to an existing patient only when both tabs are hidden
			// and both were picked from existing entries.
			if (isExistingOwnerSelected && isExistingPatientSelected)
			{
				if (currentOwnerForEditDialog != null)
				{
					bug.logMessage(this, "Added an owner to the current patient...");
					patientDAO.updatePatientAddOwner(currentPatientForEditDialog, currentOwnerForEditDialog.getId());
				}
			}
		}

    // Add owner if it was not added.
    if (currentOwnerForEditDialog != null && !patientDAO.retrieveAllUndeletedOwners().contains(currentOwnerForEditDialog.getOwnerLastName()))
		{	
			patientDAO.updatePatientAddOwner(currentPatientForEditDialog, currentOwnerForEditDialog.getId());
		}
		
		// Set the current owner and patient
    bug.logMessage(this, "Setting current owner to: " + (currentOwnerForEditDialog != null ? 
                  currentOwnerForEditDialog.getOwnerLastName() : "null"));
    bug.logMessage(this, "Setting current patient to: " + (currentPatientForEditDialog != null ? 
                  currentPatientForEditDialog.getPatientLastName() : "null"));
		// The study is passed as null. Owner or patient ids are null when the dialog produced
		// none.
		patientService.setCurrentOwnerPatientStudy(currentOwnerForEditDialog != null ? 
                currentOwnerForEditDialog.getId() : null, currentPatientForEditDialog != null
                ? currentPatientForEditDialog.getId() : null , null);
		// The dialog is hidden and disposed only after every save step above has completed.
		dialog.setVisible(false);
		dialog.dispose();
	}  
	
	/**
	 * Command cancel button in edit dialog.
	 * 
	 * @param patientEditPanel the patient edit panel
	 * @param dialog the dialog
	 * 
	 * @throws ApplicationException the application exception
	 * @throws OrmException the orm exception
	 */
	private void commandCancelButtonInEditDialog(PatientEditPanel patientEditPanel, JDialog dialog) throws ApplicationException, OrmException
	{
		// Cancel gives back the number taken by auto-increment. The flag is reset so a second
		// cancel cannot decrement twice.
		if (autoInc)
		{
			autoIncNumber--;
			autoInc = false;
		}
		dialog.setVisible(false);
		dialog.dispose();
	}
	
	/**
	 * Generate owner side of edit dialog.
	 * 
	 * @param patientEditPanel the patient edit panel
	 * @param owner the owner
	 * @param editable whether the owner fields are editable
	 * 
	 * @throws ApplicationException the application exception
	 */
	private void generateOwnerSideOfEditDialog(PatientEditPanel patientEditPanel, OwnerEntity owner, boolean editable) throws ApplicationException
	{
		// Set up the owner portion of the tabbed pane.
			patientEditPanel.ownerFirstNameTextField.setDocument(new JTextFieldLimit(64));	
			// Only the owner first name is shown bold with a "* " prefix.
			Font labelFont = patientEditPanel.ownerFirstNameLabel.getFont();
			patientEditPanel.ownerFirstNameLabel.setFont(new Font(labelFont.getFontName(), Font.BOLD, labelFont.getSize()));
			patientEditPanel.ownerFirstNameLabel.setText("* " + myBundle.getString("Patient.Gui.First.Name"));
			if (owner != null)
			{
				// Null entity values are shown as empty text. The new document is installed first,
				// because setDocument replaces the model and would discard text set earlier.
				patientEditPanel.ownerFirstNameTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerFirstName()));
			}
			else
			{
				patientEditPanel.ownerFirstNameTextField.setText("");
			}
			// When editable is false the owner fields are read-only but still filled.
			patientEditPanel.ownerFirstNameTextField.setEditable(editable);
			
			patientEditPanel.ownerMiddleNameTextField.setDocument(new JTextFieldLimit(64));	
			patientEditPanel.ownerMiddleNameLabel.setText(myBundle.getString("Patient.Gui.Middle.Name"));
			if (owner != null)
			{		
				patientEditPanel.ownerMiddleNameTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerMiddleName()));
			}
			else
			{
				patientEditPanel.ownerMiddleNameTextField.setText("");
			}
			patientEditPanel.ownerMiddleNameTextField.setEditable(editable);
			
			// Each field gets its own length limit: 64 for names, 16 for phones, 255 for insurance
			// and 1024 for address, city, state, zip, email and comments.
			patientEditPanel.ownerLastNameTextField.setDocument(new JTextFieldLimit(64));	
			patientEditPanel.ownerLastNameLabel.setText(myBundle.getString("Patient.Gui.Last.Name"));
			if (owner != null)
			{
				patientEditPanel.ownerLastNameTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerLastName()));
			}
			else
			{
				patientEditPanel.ownerLastNameTextField.setText("");
			}
			patientEditPanel.ownerLastNameTextField.setEditable(editable);
			
			patientEditPanel.ownerAddress1TextField.setDocument(new JTextFieldLimit(1024));	
			patientEditPanel.ownerAddress1Label.setText(myBundle.getString("Patient.Gui.Address1"));
			if (owner != null)
			{
				patientEditPanel.ownerAddress1TextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerAddress1()));
			}
			else
			{
				patientEditPanel.ownerAddress1TextField.setText("");
			}
			patientEditPanel.ownerAddress1TextField.setEditable(editable);
			
			patientEditPanel.ownerAddress2TextField.setDocument(new JTextFieldLimit(1024));	
			patientEditPanel.ownerAddress2Label.setText(myBundle.getString("Patient.Gui.Address2"));
			if (owner != null)
			{
				patientEditPanel.ownerAddress2TextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerAddress2()));
			}
			else
			{
				patientEditPanel.ownerAddress2TextField.setText("");
			}
			patientEditPanel.ownerAddress2TextField.setEditable(editable);
			
			patientEditPanel.ownerCityTextField.setDocument(new JTextFieldLimit(1024));	
			patientEditPanel.ownerCityLabel.setText(myBundle.getString("Patient.Gui.City"));
			if (owner != null)
			{
				patientEditPanel.ownerCityTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerCity()));
			}
			else
			{
				patientEditPanel.ownerCityTextField.setText("");
			}
			patientEditPanel.ownerCityTextField.setEditable(editable);
			
			patientEditPanel.ownerStateTextField.setDocument(new JTextFieldLimit(1024));	
			patientEditPanel.ownerStateLabel.setText(myBundle.getString("Patient.Gui.State"));
			if (owner != null)
			{
				patientEditPanel.ownerStateTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerStateProvince()));
			}
			else
			{
				patientEditPanel.ownerStateTextField.setText("");
			}
			patientEditPanel.ownerStateTextField.setEditable(editable);
			
			patientEditPanel.ownerZipTextField.setDocument(new JTextFieldLimit(1024));	
			patientEditPanel.ownerZipLabel.setText(myBundle.getString("Patient.Gui.Zip"));
			if (owner != null)
			{
				patientEditPanel.ownerZipTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerZipPostalCode()));
			}
			else
			{
				patientEditPanel.ownerZipTextField.setText("");
			}
			patientEditPanel.ownerZipTextField.setEditable(editable);
			
			patientEditPanel.ownerDayPhoneTextField.setDocument(new JTextFieldLimit(16));	
			patientEditPanel.ownerDayPhoneLabel.setText(myBundle.getString("Patient.Gui.Day.Phone"));
			if (owner != null)
			{
				patientEditPanel.ownerDayPhoneTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerDayPhone()));
			}
			else
			{
				patientEditPanel.ownerDayPhoneTextField.setText("");
			}
			patientEditPanel.ownerDayPhoneTextField.setEditable(editable);
			
			patientEditPanel.ownerEveningPhoneTextField.setDocument(new JTextFieldLimit(16));	
			patientEditPanel.ownerEveningPhoneLabel.setText(myBundle.getString("Patient.Gui.Evening.Phone"));
			if (owner != null)
			{
				patientEditPanel.ownerEveningPhoneTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerEveningPhone()));
			}
			else
			{
				patientEditPanel.ownerEveningPhoneTextField.setText("");
			}
			patientEditPanel.ownerEveningPhoneTextField.setEditable(editable);
			
			patientEditPanel.ownerMobilePhoneTextField.setDocument(new JTextFieldLimit(16));	
			patientEditPanel.ownerMobilePhoneLabel.setText(myBundle.getString("Patient.Gui.Mobile.Phone"));
			if (owner != null)
			{
				patientEditPanel.ownerMobilePhoneTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerMobilePhone()));
			}
			else
			{
				patientEditPanel.ownerMobilePhoneTextField.setText("");
			}
			patientEditPanel.ownerMobilePhoneTextField.setEditable(editable);
			
			patientEditPanel.ownerEmailTextField.setDocument(new JTextFieldLimit(1024));	
			patientEditPanel.ownerEmailLabel.setText(myBundle.getString("Patient.Gui.email"));
			if (owner != null)
			{		
				patientEditPanel.ownerEmailTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerEmail()));
			}
			else
			{
				patientEditPanel.ownerEmailTextField.setText("");
			}
			patientEditPanel.ownerEmailTextField.setEditable(editable);
			
			patientEditPanel.ownerInsuranceTextField.setDocument(new JTextFieldLimit(255));	
			patientEditPanel.ownerInsuranceLabel.setText(myBundle.getString("Patient.Gui.Insurance"));
			if (owner != null)
			{		
				patientEditPanel.ownerInsuranceTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerInsurance()));
			}
			else
			{
				patientEditPanel.ownerInsuranceTextField.setText("");
			}
			patientEditPanel.ownerInsuranceTextField.setEditable(editable);
			
			if (formatService.isVetFormat())
			{
				patientEditPanel.ownerRespOrganizationTextField.setDocument(new JTextFieldLimit(64));	
				patientEditPanel.ownerRespOrganizationLabel.setText(myBundle.getString("Patient.Gui.Responsible.Org.Vet"));
				if (owner != null)
				{		
					patientEditPanel.ownerRespOrganizationTextField.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerResponsibleOrganization()));
				}
				else
				{
					patientEditPanel.ownerRespOrganizationTextField.setText("");
				}
				patientEditPanel.ownerRespOrganizationTextField.setEditable(editable);
			}
			else
			{
				// Outside vet format the responsible organization field is hidden and not filled
				// here. The okay action still copies whatever text it holds into the owner.
				patientEditPanel.ownerRespOrganizationTextField.setVisible(false);	
				patientEditPanel.ownerRespOrganizationLabel.setVisible(false);	
			}
			
			// The comments area uses the same JTextFieldLimit document type as the single-line
			// fields.
			patientEditPanel.ownerCommentsTextArea.setDocument(new JTextFieldLimit(1024));	
			patientEditPanel.ownerCommentsLabel.setText(myBundle.getString("Patient.Gui.Comments"));
			if (owner != null)
			{		
				patientEditPanel.ownerCommentsTextArea.setText(TextUtilities.convertNullToEmptyString(owner.getOwnerComments()));
			}
			else
			{
				patientEditPanel.ownerCommentsTextArea.setText("");
			}
			patientEditPanel.ownerCommentsTextArea.setEditable(editable);
	}
}
