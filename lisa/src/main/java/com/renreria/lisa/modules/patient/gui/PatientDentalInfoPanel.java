/*
 * Lays out a read-only text pane above a row of five action buttons, inside a panel that fills
 * whatever space its parent gives it. initComponents creates every component first, then
 * configures and nests them: the text pane goes into the scroll pane, the buttons into the button
 * panel, and both into the side panel. The components are public fields with no listeners
 * attached, so the displayed text and button actions come from outside code.
 */
package com.renreria.lisa.modules.patient.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Panel displaying patient information in a text pane, with buttons for
 * patient and study actions below it.
 */
public class PatientDentalInfoPanel extends JPanel {

	
	/**
	 * Set not editable in initComponents, so a user cannot type into it; content has to be
	 * supplied by code through this field.
	 */
	public JTextPane rightSideFieldTextPane;
	public JScrollPane rightSideScrollPane;
	public JPanel rightButtomButtonPanel;
	public JButton deletePatientButton;
	public JButton editPatientButton;
	public JButton transferStudyButton;
	public JButton deleteStudyButton;
	public JPanel rightSidePanel;
	public JButton mergeStudyButton;

	/**
	 * Creates new form PatientDentalInfoPanel
	 */
	public PatientDentalInfoPanel() {
		initComponents();
	}

	private void initComponents() {
		// Everything is created before any configuration, because later steps link components to
		// each other (scroll pane to text pane, side panel to button panel).
		this.rightSidePanel = new JPanel();
		this.rightSideScrollPane = new JScrollPane();
		this.rightSideFieldTextPane = new JTextPane();
		this.rightButtomButtonPanel = new JPanel();
		this.editPatientButton = new JButton();
		this.deletePatientButton = new JButton();
		this.transferStudyButton = new JButton();
		this.deleteStudyButton = new JButton();
		this.mergeStudyButton = new JButton();
		// let the panel resize with its container
		this.setLayout(new GridLayout(1, 0));		
		// right panel
		this.rightSidePanel.setLayout(new GridBagLayout());
			// An always-visible vertical bar keeps the text area's width from changing when the
			// text grows taller than the view.
			this.rightSideScrollPane
					.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			this.rightSideFieldTextPane.setEditable(false);
			this.rightSideScrollPane.setViewportView(this.rightSideFieldTextPane);
			GridBagConstraints rightSideScrollPaneConstraints = new GridBagConstraints();
			// REMAINDER ends the row, so the button panel lands below. Fill BOTH with weight 1 in
			// both directions gives this pane all spare space, so the buttons keep their height as
			// the panel grows.
			rightSideScrollPaneConstraints.gridwidth = GridBagConstraints.REMAINDER;
			rightSideScrollPaneConstraints.fill = GridBagConstraints.BOTH;
			rightSideScrollPaneConstraints.weightx = 1.0;
			rightSideScrollPaneConstraints.weighty = 1.0;
			rightSideScrollPaneConstraints.insets = new java.awt.Insets(0, 5, 5,
					5);
			this.rightSidePanel.add(this.rightSideScrollPane,
					rightSideScrollPaneConstraints);
			this.rightButtomButtonPanel.setLayout(new GridBagLayout());
				// The five buttons share this styling. Not focusable, so a click leaves keyboard
				// focus where it was. A 2-pixel margin leaves more of the button width for the
				// label. Every size hint has a height of 50.
				this.editPatientButton.setText("edit patient");
				this.editPatientButton.setFocusable(false);
				this.editPatientButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
				this.editPatientButton
						.setMaximumSize(new java.awt.Dimension(100, 50));
				this.editPatientButton
						.setMinimumSize(new java.awt.Dimension(100, 50));
				this.editPatientButton
						.setPreferredSize(new java.awt.Dimension(90, 50));
				GridBagConstraints editPatientButtonConstraints = new GridBagConstraints();
				// With no explicit column, edit patient and delete patient take columns 0 and 1 in
				// add order. Anchored EAST, edit patient sits at the right of its cell, next to
				// delete patient.
				editPatientButtonConstraints.anchor = GridBagConstraints.EAST;
				editPatientButtonConstraints.weightx = 1.0D;
				editPatientButtonConstraints.insets = new java.awt.Insets(0, 5,
						5, 5);
				this.rightButtomButtonPanel.add(this.editPatientButton,
						editPatientButtonConstraints);

				this.deletePatientButton.setText("delete patient");
				this.deletePatientButton.setFocusable(false);
				this.deletePatientButton
						.setMargin(new java.awt.Insets(2, 2, 2, 2));
				this.deletePatientButton.setMaximumSize(new java.awt.Dimension(
						100, 50));
				this.deletePatientButton.setMinimumSize(new java.awt.Dimension(
						100, 50));
				this.deletePatientButton.setPreferredSize(new java.awt.Dimension(
						90, 50));
				GridBagConstraints deletePatientButtonConstraints = new GridBagConstraints();
				deletePatientButtonConstraints.weightx = 1.0D;
				deletePatientButtonConstraints.insets = new java.awt.Insets(0,
						5, 5, 5);
				this.rightButtomButtonPanel.add(this.deletePatientButton,
						deletePatientButtonConstraints);

				this.transferStudyButton.setText("transfer study");
				this.transferStudyButton.setFocusable(false);
				this.transferStudyButton
						.setMargin(new java.awt.Insets(2, 2, 2, 2));
				this.transferStudyButton.setMaximumSize(new java.awt.Dimension(
						100, 50));
				this.transferStudyButton.setMinimumSize(new java.awt.Dimension(
						100, 50));
				this.transferStudyButton.setPreferredSize(new java.awt.Dimension(
						90, 50));
				GridBagConstraints transferStudyButtonConstraints = new GridBagConstraints();
				// Explicit columns put transfer study at 3 and delete study at 4, while merge
				// study, added last, takes column 2. The row therefore reads: edit patient, delete
				// patient, merge study, transfer study, delete study.
				transferStudyButtonConstraints.gridx = 3;
				transferStudyButtonConstraints.gridy = 0;
				transferStudyButtonConstraints.anchor = GridBagConstraints.WEST;
				// Every button has weight 1, so extra width splits evenly: with 200 spare pixels
				// each of the five cells widens by 40, and each button's anchor decides where it
				// sits inside its cell.
				transferStudyButtonConstraints.weightx = 1.0D;
				transferStudyButtonConstraints.insets = new java.awt.Insets(0,
						5, 5, 5);
				this.rightButtomButtonPanel.add(this.transferStudyButton,
						transferStudyButtonConstraints);

				this.deleteStudyButton.setText("delete study");
				this.deleteStudyButton.setFocusable(false);
				this.deleteStudyButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
				this.deleteStudyButton.setMaximumSize(new java.awt.Dimension(100,
						50));
				this.deleteStudyButton.setMinimumSize(new java.awt.Dimension(100,
						50));
				this.deleteStudyButton.setPreferredSize(new java.awt.Dimension(
						90, 50));
				GridBagConstraints deleteStudyButtonConstraints = new GridBagConstraints();
				deleteStudyButtonConstraints.gridx = 4;
				deleteStudyButtonConstraints.gridy = 0;
				// Vertical fill stretches this button to the full height of the row instead of
				// centring it at its preferred height.
				deleteStudyButtonConstraints.fill = GridBagConstraints.VERTICAL;
				deleteStudyButtonConstraints.anchor = GridBagConstraints.WEST;
				deleteStudyButtonConstraints.weightx = 1.0D;
				deleteStudyButtonConstraints.insets = new java.awt.Insets(0, 5,
						5, 5);
				this.rightButtomButtonPanel.add(this.deleteStudyButton,
						deleteStudyButtonConstraints);

				this.mergeStudyButton.setText("merge study");
				this.mergeStudyButton.setFocusable(false);
				this.mergeStudyButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
				this.mergeStudyButton.setMaximumSize(new java.awt.Dimension(100,
						50));
				this.mergeStudyButton.setMinimumSize(new java.awt.Dimension(100,
						50));
				this.mergeStudyButton.setPreferredSize(new java.awt.Dimension(90,
						50));
				GridBagConstraints mergeStudyButtonConstraints = new GridBagConstraints();
				// Column 2 slots this button between delete patient and transfer study, even
				// though it is added after both of them.
				mergeStudyButtonConstraints.gridx = 2;
				mergeStudyButtonConstraints.gridy = 0;
				mergeStudyButtonConstraints.fill = GridBagConstraints.VERTICAL;
				mergeStudyButtonConstraints.anchor = GridBagConstraints.WEST;
				mergeStudyButtonConstraints.weightx = 1.0D;
				mergeStudyButtonConstraints.insets = new java.awt.Insets(0, 5,
						5, 5);
				this.rightButtomButtonPanel.add(this.mergeStudyButton,
						mergeStudyButtonConstraints);

				GridBagConstraints rightButtomButtonPanelConstraints = new GridBagConstraints();
				// Spans the rest of the row and fills horizontally, but with no vertical weight it
				// stays at its preferred height under the text pane.
				rightButtomButtonPanelConstraints.gridwidth = GridBagConstraints.REMAINDER;
				rightButtomButtonPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
				rightButtomButtonPanelConstraints.weightx = 1.0D;
				this.rightSidePanel.add(this.rightButtomButtonPanel,
						rightButtomButtonPanelConstraints);
		// The only child, so it takes the whole one-row grid of this panel.
		this.add(this.rightSidePanel);
	}
}
