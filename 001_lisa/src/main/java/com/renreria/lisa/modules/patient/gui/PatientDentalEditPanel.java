package com.renreria.lisa.modules.patient.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Patient edit panel for the dental format: the patient edit panel plus an owner country row, a
 * patient SSN row and a message line under the patient id.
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
