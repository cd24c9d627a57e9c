package com.renreria.lisa.modules.patient.gui;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.facility.ProviderListDTO;
import com.renreria.lisa.modules.data.patient.PatientDAOListener;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.dicom.worklist.WorklistListener;
import com.renreria.lisa.modules.facility.gui.ProviderChangeListener;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.list.KeyValueListItem;
import com.renreria.lisa.modules.list.ListService;
import com.renreria.lisa.modules.list.uservet.UserVetListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.provider.ProviderService;
import com.renreria.lisa.modules.user.UserChangeListener;
import com.renreria.lisa.utils.JTextFieldLimit;
import com.renreria.lisa.utils.TextUtilities;
import com.toedter.calendar.JDateChooser;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

public class PatientGuiModule extends Module implements View, PatientListener, ProviderChangeListener, UserVetListener, PreferenceListener, PropertiesListener, UserChangeListener, ApplicationGoListener, WorklistListener, PatientDAOListener {

	/**
	 * Pattern used by the DOB date chooser.
	 */
	private String dateFormat = "MM/dd/yyyy";
	
    private DebuggerService bug;
	private FacilityDAO facilityDAO;
	private OrmService ormService;
	
	private ListService listService;
	
	private ResourceBundle myBundle = null;
	
	private ProviderService providerService = null;
	
	private PatientEditPanel updatePanel = null;
	private PatientEntity updatePatient = null;
	
	/**
	 * When true, new patients get IDs from autoIncNumber instead of a generated UID.
	 */
	private boolean autoIncrementing = false;
	private int autoIncNumber;
	private boolean autoInc = false;
	
	private String defaultSpeciesSelected;
	private String defaultBreedSelected;
	
	private boolean updateSpeciesComboBoxFlag = false;

	/**
	 * Fills the patient half of the edit dialog. A null patient means a new record and gets
	 * defaults. enabled sets whether every field can be edited. The panel and patient are kept in
	 * fields for later use.
	 */
	private void generatePatientSideOfEditDialog(PatientEditPanel panel, PatientEntity patient, boolean enabled) throws ApplicationException, OrmException {
		
		//store for later...
		this.updatePanel = panel;
		this.updatePatient = patient;

		//fill it in...
		panel.patientProviderLabel.setText(myBundle.getString("Patient.Gui.Provider"));
		panel.patientProviderComboBox.removeAllItems();
		for (ProviderListDTO thisProvider : facilityDAO.retrieveAllProviders(false)) {
			panel.patientProviderComboBox.addItem(thisProvider);
			if (patient != null) {
				// An existing patient must have a provider here, because getProvider() is
				// dereferenced without a null check.
				if (thisProvider.getId().equals(patient.getProvider().getId())) {
					panel.patientProviderComboBox.setSelectedItem(thisProvider);
				}
			}
		}
		// A new patient gets the default provider. If no provider id matches, the combo keeps
		// whatever selection it had after filling.
		if (patient == null) {//default the selected provider to the default provider...
			Long defaultProviderId = providerService.getDefaultProviderId();
			for (ProviderListDTO thisProvider : facilityDAO.retrieveAllProviders(false)) {
				if (thisProvider.getId().equals(defaultProviderId)) {
					panel.patientProviderComboBox.setSelectedItem(thisProvider);
				}
			}
		}
		panel.patientProviderComboBox.setEnabled(enabled);
		
		// The limited document is installed before setText. Setting the text first would lose it
		// when the new, empty document replaces the old one. Each such field holds at most 64
		// characters.
		panel.patientFirstNameTextField.setDocument(new JTextFieldLimit(64));
		Font thisFont = panel.patientFirstNameLabel.getFont();
		panel.patientFirstNameLabel.setFont(new Font(thisFont.getFontName(), Font.BOLD, thisFont.getSize()));
		panel.patientFirstNameLabel.setText("* " + myBundle.getString("Patient.Gui.First.Name"));
		if (patient != null) {
			panel.patientFirstNameTextField.setText(TextUtilities.convertNullToEmptyString(patient.getPatientFirstName()));	
		}
		else {
			panel.patientFirstNameTextField.setText("");
		}
		panel.patientFirstNameTextField.setEnabled(enabled);

		panel.patientMiddleNameTextField.setDocument(new JTextFieldLimit(64));
		panel.patientMiddleNameLabel.setText(myBundle.getString("Patient.Gui.Middle.Name"));
		if (patient != null) {
			panel.patientMiddleNameTextField.setText(TextUtilities.convertNullToEmptyString(patient.getPatientMiddleName()));	
		}
		else {
			panel.patientMiddleNameTextField.setText("");
		}
		panel.patientMiddleNameTextField.setEnabled(enabled);
		
		panel.patientLastNameTextField.setDocument(new JTextFieldLimit(64));
		panel.patientLastNameLabel.setText(myBundle.getString("Patient.Gui.Last.Name"));
		if (patient != null) {
			panel.patientLastNameTextField.setText(TextUtilities.convertNullToEmptyString(patient.getPatientLastName()));	
		}
		else {
			panel.patientLastNameTextField.setText("");
		}
		panel.patientLastNameTextField.setEnabled(enabled);
		
		panel.patientFlaggedLabel.setText(myBundle.getString("Patient.Gui.Flag"));
		if (patient != null) {
			panel.patientFlaggedCheckBox.setSelected(patient.isFlagged());	
		}
		else {
			panel.patientFlaggedCheckBox.setSelected(false);
		}
		
		panel.patientFlaggedCheckBox.setEnabled(enabled);
		panel.patientFlaggedLabel.setToolTipText(myBundle.getString("Patient.Gui.Flag.Tooltip"));
		
		// Reuses the first name label's font so both required fields get the same bold style and
		// "* " marker.
		panel.patientIdLabel.setFont(new Font(thisFont.getFontName(), Font.BOLD, thisFont.getSize()));
		panel.patientIdLabel.setText("* " + myBundle.getString("Patient.Gui.ID"));
		panel.patientIdTextField.setDocument(new JTextFieldLimit(64));
		if (patient != null) {
			panel.patientIdTextField.setText(TextUtilities.convertNullToEmptyString(patient.getPatientId()));	
		}
		else if (autoIncrementing) {
			autoIncNumber++;
			autoInc = true;
			panel.patientIdTextField.setText(Integer.toString(autoIncNumber));
		}
		else {
			// Without auto-incrementing, a new patient gets a generated UID as its ID.
			panel.patientIdTextField.setText(ormService.getUID().toString());
		}
		panel.patientIdTextField.setEnabled(enabled);
		
		
		
		panel.patientSpeciesLabel.setText(myBundle.getString("Patient.Gui.Species.Vet"));
		panel.patientSpeciesComboBox.removeAllItems();
		List speciesList = listService.generateList("species", null);
		Collections.sort(speciesList);
		// The "None" placeholder is always first and carries an empty key.
		panel.patientSpeciesComboBox.addItem(new KeyValueListItem("species", null, "", myBundle.getString("Patient.Gui.None")));
		for (Object speciesObj : speciesList) {
			KeyValueListItem item = (KeyValueListItem) speciesObj;
			panel.patientSpeciesComboBox.addItem(item);
			if (patient != null && patient.getPatientSpeciesId() != null) {
				if (patient.getPatientSpeciesId().equals(item.getKey())) {
					panel.patientSpeciesComboBox.setSelectedItem(item);
				}
			}
		}
		// The default species matches keys ignoring case and only among the real list items. If
		// several match, the last one wins.
		if (patient == null && defaultSpeciesSelected != null) {
			for (Object speciesObj : speciesList) {
				KeyValueListItem item = (KeyValueListItem) speciesObj;
				if (item.getKey().equalsIgnoreCase(defaultSpeciesSelected)) {
					panel.patientSpeciesComboBox.setSelectedItem(item);
				}
			}
		}
		panel.patientSpeciesComboBox.setEnabled(enabled);
		// This listener is added after the species selection above, so setting the initial species
		// does not fire it. The breed list for that first selection is built explicitly below. It
		// captures panel and patient, so a later species change still reselects this patient's
		// breed.
		panel.patientSpeciesComboBox.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				try {
					// While updateSpeciesComboBoxFlag is true, species changes leave the breed
					// list as it is.
					if (updateSpeciesComboBoxFlag) {
						return;
					}
					bug.logMessage(this, "fired...");
					String selectedSpecies = ((KeyValueListItem)panel.patientSpeciesComboBox.getSelectedItem()).getKey();
					bug.logMessage(this, "species key = " + selectedSpecies);
					// The leading placeholder item has an empty key. It is turned into null so the
					// breed list is generated with no species filter.
					if (selectedSpecies != null && selectedSpecies.length() == 0) {
						selectedSpecies = null;
					}
					bug.logMessage(this, "generating list with sub-list param = " + selectedSpecies);
					List breedList = listService.generateList("breed", selectedSpecies);
					Collections.sort(breedList);
					bug.logMessage(this, "got the list back! Removing all items...");
					panel.patientBreedComboBox.removeAllItems();
					bug.logMessage(this, "Back from removing all items.  Adding NONE list value...");
					// The breed placeholder is labelled "Other" and keeps an empty key. The
					// initial build below adds the same item, so the two must stay alike.
					panel.patientBreedComboBox.addItem(new KeyValueListItem("breed", null, "", myBundle.getString("Patient.Gui.Other")));
					bug.logMessage(this, "Adding rest of items to list...");
					for (Object breedObj : breedList) {
						KeyValueListItem item = (KeyValueListItem) breedObj;
						panel.patientBreedComboBox.addItem(item);
						if (patient != null && patient.getPatientBreedId() != null) {
							if (patient.getPatientBreedId().equals(item.getKey())) {
								panel.patientBreedComboBox.setSelectedItem(item);
							}
						}
					}
					bug.logMessage(this, "all done!");
				}
				catch (ApplicationException ae) {
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}
		});
		
		
		panel.patientBreedLabel.setText(myBundle.getString("Patient.Gui.Breed.Vet"));
		panel.patientBreedComboBox.removeAllItems();
		// Every species item, including the placeholder, is a KeyValueListItem, so this cast
		// holds. The empty key becomes null exactly as in the listener.
		String selectedSpecies = ((KeyValueListItem)panel.patientSpeciesComboBox.getSelectedItem()).getKey();
		if (selectedSpecies != null && selectedSpecies.length() == 0) {
			selectedSpecies = null;
		}
		List breedList = listService.generateList("breed", selectedSpecies);
		Collections.sort(breedList);
		panel.patientBreedComboBox.addItem(new KeyValueListItem("breed", null, "", myBundle.getString("Patient.Gui.Other")));
		for (Object breedObj : breedList) {
			KeyValueListItem item = (KeyValueListItem) breedObj;
			panel.patientBreedComboBox.addItem(item);
			if (patient != null && patient.getPatientBreedId() != null) {
				if (patient.getPatientBreedId().equals(item.getKey())) {
					panel.patientBreedComboBox.setSelectedItem(item);
				}
			}
		}
		// As with species, the default breed applies only to new patients and is compared ignoring
		// case.
		if (patient == null && defaultBreedSelected != null) {
			for (Object breedObj : breedList) {
				KeyValueListItem item = (KeyValueListItem) breedObj;
				if (item.getKey().equalsIgnoreCase(defaultBreedSelected)) {
					panel.patientBreedComboBox.setSelectedItem(item);
				}
			}
		}
		panel.patientBreedComboBox.setEnabled(enabled);
		
		panel.patientBreedRegistrationNumberLabel.setText(myBundle.getString("Patient.Gui.Breed.Reg.Number.Vet"));
		panel.patientBreedRegistrationNumberTextField.setDocument(new JTextFieldLimit(64));
		if (patient != null) {
			panel.patientBreedRegistrationNumberTextField.setText(TextUtilities.convertNullToEmptyString(patient.getPatientBreedRegistrationNumber()));	
		}
		else {
			panel.patientBreedRegistrationNumberTextField.setText("");
		}
		panel.patientBreedRegistrationNumberTextField.setEnabled(enabled);
		
		panel.patientBreedRegistryCodeLabel.setText(myBundle.getString("Patient.Gui.Breed.Registry.Vet"));
		panel.patientBreedRegistryCodeComboBox.removeAllItems();
		List registryList = listService.generateList("breedregistry", null);
		Collections.sort(registryList);
		panel.patientBreedRegistryCodeComboBox.addItem(new KeyValueListItem("breedregistry", null, "", myBundle.getString("Patient.Gui.Other")));
		for (Object registryObj : registryList) {
			KeyValueListItem item = (KeyValueListItem) registryObj;
			panel.patientBreedRegistryCodeComboBox.addItem(item);
			// No default registry is applied for a new patient, so the placeholder item stays
			// selected.
			if (patient != null && patient.getPatientBreedRegistryValue() != null) {
				if (patient.getPatientBreedRegistryValue().equals(item.getKey())) {
					panel.patientBreedRegistryCodeComboBox.setSelectedItem(item);
				}
			}
		}
		panel.patientBreedRegistryCodeComboBox.setEnabled(enabled);
		
		panel.patientGenderLabel.setText(myBundle.getString("Patient.Gui.Gender"));
		panel.patientGenderMaleRadioButton.setText(myBundle.getString("Patient.Gui.Male"));
		panel.patientGenderFemaleRadioButton.setText(myBundle.getString("Patient.Gui.Female"));
		if (patient != null) {
			// Only the exact value "F" selects female. Null or any other value shows male.
			if (patient.getPatientGender() != null && patient.getPatientGender().equals("F")) {
				panel.patientGenderFemaleRadioButton.setSelected(true);
			}
			else {
				panel.patientGenderMaleRadioButton.setSelected(true);
			}
		}
		else {
			panel.patientGenderMaleRadioButton.setSelected(true);
		}
		panel.patientGenderMaleRadioButton.setEnabled(enabled);
		panel.patientGenderFemaleRadioButton.setEnabled(enabled);
		
		panel.patientGenderNeuteredLabel.setText(myBundle.getString("Patient.Gui.Neutered.Vet"));
		panel.patientGenderAlteredRadioButton.setText(myBundle.getString("Patient.Gui.Altered.Vet"));
		panel.patientGenderUnalteredRadioButton.setText(myBundle.getString("Patient.Gui.Unaltered.Vet"));
		if (patient != null) {
			// Only the exact value "ALTERED" selects altered. Anything else, including null, shows
			// unaltered.
			if (patient.getPatientGenderNeutered() != null && patient.getPatientGenderNeutered().equals("ALTERED")) {
				panel.patientGenderAlteredRadioButton.setSelected(true);
			}
			else {
				panel.patientGenderUnalteredRadioButton.setSelected(true);
			}
		}
		else {
			panel.patientGenderUnalteredRadioButton.setSelected(true);
		}
		panel.patientGenderUnalteredRadioButton.setEnabled(enabled);
		panel.patientGenderAlteredRadioButton.setEnabled(enabled);
		
		
		//replace the DOB text field with a date chooser that uses the current date format...
		GridBagLayout thisLayout = (GridBagLayout) panel.rightSideFieldPanel.getLayout();
		// Walk the children from last to first so that removing and re-adding at index i leaves
		// the indexes still to be visited unchanged. The constraints are read before the removal
		// because removing a component also drops its entry from the GridBagLayout.
		for (int i = panel.rightSideFieldPanel.getComponentCount() - 1;  i >= 0; i--) {
			Component current = panel.rightSideFieldPanel.getComponent(i);
			GridBagConstraints constraints = thisLayout.getConstraints(current);
			if (current.equals(panel.patientDOBTextField)) {
				panel.patientDOBDateChooser = new JDateChooser();
				panel.patientDOBDateChooser.setDateFormatString(dateFormat);	
				panel.rightSideFieldPanel.remove(i);
				// The date chooser goes back in at the same index with the text field's
				// constraints, so it keeps that field's grid cell and its place in the panel's
				// child order.
				panel.rightSideFieldPanel.add(panel.patientDOBDateChooser, constraints, i);
			}
		}
		panel.patientDOBLabel.setText(myBundle.getString("Patient.Gui.DOB"));
		//now that that's done, set the date...
		if (patient != null && patient.getPatientDOB() != null) {
			// The stored DOB is epoch milliseconds. A missing DOB, or a new patient, shows today's
			// date.
			panel.patientDOBDateChooser.setDate(new Date(patient.getPatientDOB().longValue()));	
		}
		else {
			panel.patientDOBDateChooser.setDate(new Date());
		}
		panel.patientDOBDateChooser.setEnabled(enabled);
		
		panel.patientColorLabel.setText(myBundle.getString("Patient.Gui.Color.Vet"));
		panel.patientColorTextField.setDocument(new JTextFieldLimit(64));
		if (patient != null) {
			panel.patientColorTextField.setText(TextUtilities.convertNullToEmptyString(patient.getPatientColor()));
		}
		else {
			panel.patientColorTextField.setText("");
		}
		panel.patientColorTextField.setEnabled(enabled);
		
		panel.patientHeightLabel.setText(myBundle.getString("Patient.Gui.Height"));
		panel.patientHeightTextField.setDocument(new JTextFieldLimit(64));
		if (patient != null && patient.getPatientHeight() != null) {
			panel.patientHeightTextField.setText(patient.getPatientHeight().toString());
		}
		else {
			panel.patientHeightTextField.setText("");
		}
		panel.patientHeightTextField.setEnabled(enabled);
		
		panel.patientWeightLabel.setText(myBundle.getString("Patient.Gui.Weight"));
		panel.patientWeightTextField.setDocument(new JTextFieldLimit(64));
		if (patient != null && patient.getPatientWeight() != null) {
			panel.patientWeightTextField.setText(patient.getPatientWeight().toString());
		}
		else {
			panel.patientWeightTextField.setText("");
		}
		panel.patientWeightTextField.setEnabled(enabled);
		
		//the relationship field is hidden here
		panel.patientRelationshipLabel.setVisible(false);
		panel.patientRelationshipTextField.setVisible(false);
		
		panel.patientRFIDTagLabel.setText(myBundle.getString("Patient.Gui.RFID.Tag.Vet"));
		panel.patientRFIDTagTextField.setDocument(new JTextFieldLimit(64));
		if (patient != null) {
			panel.patientRFIDTagTextField.setText(TextUtilities.convertNullToEmptyString(patient.getPatientRFIDTag()));	
		}
		else {
			panel.patientRFIDTagTextField.setText("");
		}
		panel.patientRFIDTagTextField.setEnabled(enabled);
		
		panel.patientIssuerOfPatientIdLabel.setText(myBundle.getString("Patient.Gui.Issuer.of.ID.Vet"));
		panel.patientIssuerOfPatientIdTextField.setDocument(new JTextFieldLimit(64));
		if (patient != null) {
			panel.patientIssuerOfPatientIdTextField.setText(TextUtilities.convertNullToEmptyString(patient.getPatientIssuerOfPatientId()));
		}
		else {
			panel.patientIssuerOfPatientIdTextField.setText("");
		}
		panel.patientIssuerOfPatientIdTextField.setEnabled(enabled);
		
		panel.patientTypeOfPatientIdLabel.setText(myBundle.getString("Patient.Gui.Patient.ID.Type.Vet"));
		panel.patientTypeOfPatientComboBox.removeAllItems();
		List typeList = new ArrayList();
		typeList.add("TEXT");
		typeList.add("RFID");
		typeList.add("BARCODE");
		// For a new patient nothing is selected explicitly, so the combo keeps its first item,
		// "TEXT".
		for (Object typeObj : typeList) {
			String type = (String) typeObj;
			panel.patientTypeOfPatientComboBox.addItem(type);
			if (patient != null && patient.getPatientTypeOfPatientId() != null) {
				if (patient.getPatientTypeOfPatientId().equals(type)) {
					panel.patientTypeOfPatientComboBox.setSelectedItem(type);
				}	
			}
		}
		panel.patientTypeOfPatientComboBox.setEnabled(enabled);
		
		panel.patientReferringPhysicianNameLabel.setText(myBundle.getString("Patient.Gui.Referring.Vet"));
		if (patient != null) {
			panel.patientReferringPhysicianNameTextField.setText(TextUtilities.convertNullToEmptyString(patient.getPatientReferringPhysicianName()));
		}
		else {
			panel.patientReferringPhysicianNameTextField.setText("");
		}
		panel.patientReferringPhysicianNameTextField.setEnabled(enabled);
		
		panel.patientCommentsLabel.setText(myBundle.getString("Patient.Gui.Comments"));
		if (patient != null) {
			panel.patientCommentsTextArea.setText(TextUtilities.convertNullToEmptyString(patient.getPatientComments()));
		}
		else {
			panel.patientCommentsTextArea.setText("");
		}
		panel.patientCommentsTextArea.setEnabled(enabled);
		
		panel.addBreedButton.setEnabled(enabled);
		panel.addSpeciesButton.setEnabled(enabled);

		
	}

    
	
}
