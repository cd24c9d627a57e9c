package com.renreria.lisa.modules.patient.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Patient edit panel for the dental format: the patient edit panel without its vet rows, plus an
 * owner country row, a patient SSN row and a message line under the patient id.
 */
public class PatientDentalEditPanel extends PatientEditPanel {

	public JLabel ownerCountryLabel;
	public JTextField ownerCountryTextField;
	public JLabel patientSSNLabel;
	public JTextField patientSSNTextField;
	public JLabel patientIdLabelMessage;

	/** Creates new form PatientDentalEditPanel */
	public PatientDentalEditPanel() {
		super();
		initDentalComponents();
	}

	/**
	 * Adds the dental rows. The field panels place their rows in add order, so each row is
	 * inserted right after the row it belongs to: country after zip, the id message and the SSN
	 * after the patient id.
	 */
	private void initDentalComponents() {
		this.ownerCountryLabel = new JLabel();
		this.ownerCountryTextField = new JTextField();
		this.patientSSNLabel = new JLabel();
		this.patientSSNTextField = new JTextField();
		this.patientIdLabelMessage = new JLabel();

		this.ownerCountryLabel.setText("owner country");
		int index = indexOf(this.leftSideFieldPanel, this.ownerZipTextField) + 1;
		index = addRow(this.leftSideFieldPanel, index, this.ownerCountryLabel, this.ownerCountryTextField);

		this.patientIdLabelMessage.setText("patient id message");
		index = indexOf(this.rightSideFieldPanel, this.patientIdTextField) + 1;
		GridBagConstraints messageConstraints = new GridBagConstraints();
		messageConstraints.gridwidth = GridBagConstraints.REMAINDER;
		messageConstraints.anchor = GridBagConstraints.WEST;
		messageConstraints.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientIdLabelMessage, messageConstraints, index++);

		this.patientSSNLabel.setText("patient ssn label");
		addRow(this.rightSideFieldPanel, index, this.patientSSNLabel, this.patientSSNTextField);

		// The two rows above push flagged down to row 3, where the edit panel fixes first name.
		GridBagLayout layout = (GridBagLayout) this.rightSideFieldPanel.getLayout();
		for (Component c : new Component[] { this.patientFirstNameLabel, this.patientFirstNameTextField }) {
			GridBagConstraints k = layout.getConstraints(c);
			k.gridy = 4;
			layout.setConstraints(c, k);
		}

		// The vet rows the dental dialog neither fills nor saves (GridBagLayout gives hidden rows no space).
		for (Component c : new Component[] { this.preLabel, this.ownerSelectionComboBox, this.postLabel,
				this.newOwnerButton, this.ownerFirstNameLabel, this.ownerFirstNameTextField, this.ownerMiddleNameLabel,
				this.ownerMiddleNameTextField, this.ownerLastNameLabel, this.ownerLastNameTextField,
				this.ownerRespOrganizationLabel, this.ownerRespOrganizationTextField, this.ownerCommentsLabel,
				this.ownerCommentsScrollPane, this.patientSpeciesLabel, this.patientSpeciesComboBox,
				this.addSpeciesButton, this.patientBreedLabel, this.patientBreedComboBox, this.addBreedButton,
				this.patientBreedRegistrationNumberLabel, this.patientBreedRegistrationNumberTextField,
				this.patientBreedRegistryCodeLabel, this.patientBreedRegistryCodeComboBox,
				this.patientGenderNeuteredLabel, this.patientGenderUnalteredRadioButton,
				this.patientGenderAlteredRadioButton, this.weightConverter, this.heightConverter,
				this.patientRFIDTagLabel, this.patientRFIDTagTextField, this.patientIssuerOfPatientIdLabel,
				this.patientIssuerOfPatientIdTextField, this.patientTypeOfPatientIdLabel,
				this.patientTypeOfPatientComboBox }) {
			c.setVisible(false);
		}
	}

	private static int indexOf(Container container, Component component) {
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] == component) {
				return i;
			}
		}
		return components.length - 1;
	}

	/** One label/field row in the two-column grid, as the rows of the edit panel. */
	private static int addRow(Container container, int index, JLabel label, JTextField field) {
		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.anchor = GridBagConstraints.EAST;
		labelConstraints.insets = new Insets(0, 5, 5, 5);
		container.add(label, labelConstraints, index++);
		GridBagConstraints fieldConstraints = new GridBagConstraints();
		fieldConstraints.gridwidth = GridBagConstraints.REMAINDER;
		fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		fieldConstraints.weightx = 1.0;
		fieldConstraints.insets = new Insets(0, 5, 5, 5);
		container.add(field, fieldConstraints, index++);
		return index;
	}
}
