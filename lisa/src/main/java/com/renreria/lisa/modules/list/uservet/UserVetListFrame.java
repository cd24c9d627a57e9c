/*
 * Builds a Swing window that groups controls for adding species, adding breeds under a chosen
 * species, and deleting a breed or species, plus a cancel button. The constructor runs
 * initComponents, which creates every control, places it with GridBagLayout into one of three
 * panels, stacks those panels in the content pane and then packs the window. The frame attaches no
 * listeners and loads no data itself: the controls are public fields, so other code must fill the
 * combo box models and react to the buttons. main opens the frame on the Swing event thread.
 */
package com.renreria.lisa.modules.list.uservet;

import java.awt.GridBagConstraints;

public class UserVetListFrame extends javax.swing.JFrame {

	/**
	 * Creates the form and lays out its components.
	 */
	public UserVetListFrame() {
		// All layout happens here, so the frame is complete but sized only to its preferred size
		// once the constructor returns; the combo boxes still hold only the four entries set
		// below.
		initComponents();
	}

	// <editor-fold defaultstate="collapsed"
	// desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {
		// vars used only within this method;
		GridBagConstraints gridBagConstraints;

		// Every component is created before any is configured or added, so each later add can
		// refer to any field without a null check.
		addSpeciesPanel = new javax.swing.JPanel();
		newSpeciesTextField = new javax.swing.JTextField();
		addSpeciesButton = new javax.swing.JButton();
		addBreedPanel = new javax.swing.JPanel();
		selectSpeciesLabel = new javax.swing.JLabel();
		speciesComboBox = new javax.swing.JComboBox();
		addBreedTextField = new javax.swing.JTextField();
		addBreedButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();
		deleteBreedPanel = new javax.swing.JPanel();
		selectDeleteBreedLabel = new javax.swing.JLabel();
		deleteSpeciesComboBox = new javax.swing.JComboBox();
		selectDeleteSpeciesLabel = new javax.swing.JLabel();
		deleteBreedComboBox = new javax.swing.JComboBox();
		deleteBreedButton = new javax.swing.JButton();
		deleteSpeciesButton = new javax.swing.JButton();

		// Closing the window disposes only this frame instead of exiting the application.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("tile goes here");
		// The content pane stacks the three panels and the cancel button in a grid of rows.
		getContentPane().setLayout(new java.awt.GridBagLayout());

		addSpeciesPanel.setLayout(new java.awt.GridBagLayout());

		// Forty columns sets the preferred width; the horizontal fill with weightx 1.0 lets the
		// field grow past it while the button beside it keeps its own width.
		newSpeciesTextField.setColumns(40);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		addSpeciesPanel.add(newSpeciesTextField, gridBagConstraints);

		addSpeciesButton.setText("species");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		addSpeciesPanel.add(addSpeciesButton, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		// REMAINDER ends the row, so each panel added this way gets a content pane row to itself;
		// fill BOTH with both weights at 1.0 lets the panels share extra space when the window is
		// resized.
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		getContentPane().add(addSpeciesPanel, gridBagConstraints);

		addBreedPanel.setLayout(new java.awt.GridBagLayout());

		selectSpeciesLabel.setText("select spec label");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		addBreedPanel.add(selectSpeciesLabel, gridBagConstraints);

		speciesComboBox.setModel(new javax.swing.DefaultComboBoxModel(
				new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		gridBagConstraints = new java.awt.GridBagConstraints();
		// REMAINDER closes the first row of this panel after the label and combo box, so the text
		// field below starts a new row.
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		addBreedPanel.add(speciesComboBox, gridBagConstraints);

		addBreedTextField.setColumns(40);
		gridBagConstraints = new java.awt.GridBagConstraints();
		// A width of 2 puts the text field under both the label column and the combo box column,
		// leaving the third column for the button: row 0 is label, combo; row 1 is text field
		// spanning columns 0 to 1, then the button.
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		addBreedPanel.add(addBreedTextField, gridBagConstraints);

		addBreedButton.setText("breed");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		addBreedPanel.add(addBreedButton, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		getContentPane().add(addBreedPanel, gridBagConstraints);

		cancelButton.setText("cancel");
		gridBagConstraints = new java.awt.GridBagConstraints();
		// Unlike the panels, the cancel button has a fixed cell at column 0, row 3, and keeps its
		// preferred size because it has no fill or weight.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		getContentPane().add(cancelButton, gridBagConstraints);

		deleteBreedPanel.setLayout(new java.awt.GridBagLayout());

		selectDeleteBreedLabel.setText("select delete breed");
		gridBagConstraints = new java.awt.GridBagConstraints();
		// This panel uses explicit coordinates: row 0 holds the species label, combo box and
		// delete species button, row 1 the breed label, combo box and delete breed button.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		deleteBreedPanel.add(selectDeleteBreedLabel, gridBagConstraints);

		deleteSpeciesComboBox.setModel(new javax.swing.DefaultComboBoxModel(
				new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		gridBagConstraints = new java.awt.GridBagConstraints();
		// Only the column is fixed here; with the row left relative, GridBagLayout puts the combo
		// box in the first free row of column 1, which is row 0 because nothing else is in that
		// column yet.
		gridBagConstraints.gridx = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		deleteBreedPanel.add(deleteSpeciesComboBox, gridBagConstraints);

		selectDeleteSpeciesLabel.setText("select delete species");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		deleteBreedPanel.add(selectDeleteSpeciesLabel, gridBagConstraints);

		deleteBreedComboBox.setModel(new javax.swing.DefaultComboBoxModel(
				new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		// Only the two combo boxes carry weightx, so they take any extra width while the labels in
		// column 0 and the buttons in column 2 stay at their preferred widths.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		deleteBreedPanel.add(deleteBreedComboBox, gridBagConstraints);

		deleteBreedButton.setText("delete breed");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		// The buttons sit in column 2 and REMAINDER ends their row.
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		deleteBreedPanel.add(deleteBreedButton, gridBagConstraints);

		deleteSpeciesButton.setText("delete species");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		deleteBreedPanel.add(deleteSpeciesButton, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		getContentPane().add(deleteBreedPanel, gridBagConstraints);

		// pack has to run after every add so the window size is computed from the complete set of
		// components.
		pack();
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {
		/* Create and display the form */
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Runs on the event dispatch thread through invokeLater, because Swing components
				// are expected to be created and shown on that thread.
				new UserVetListFrame().setVisible(true);
			}
		});
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	public javax.swing.JButton addBreedButton;
	public javax.swing.JPanel addBreedPanel;
	public javax.swing.JTextField addBreedTextField;
	public javax.swing.JButton addSpeciesButton;
	public javax.swing.JPanel addSpeciesPanel;
	public javax.swing.JButton cancelButton;
	public javax.swing.JButton deleteBreedButton;
	/**
	 * Nothing in this class links the breed combo box to the species combo box; any filtering of
	 * breeds by species has to be done by the code that fills them.
	 */
	public javax.swing.JComboBox deleteBreedComboBox;
	public javax.swing.JPanel deleteBreedPanel;
	public javax.swing.JButton deleteSpeciesButton;
	public javax.swing.JComboBox deleteSpeciesComboBox;
	public javax.swing.JTextField newSpeciesTextField;
	public javax.swing.JLabel selectDeleteBreedLabel;
	public javax.swing.JLabel selectDeleteSpeciesLabel;
	public javax.swing.JLabel selectSpeciesLabel;
	public javax.swing.JComboBox speciesComboBox;
	// End of variables declaration//GEN-END:variables
}
