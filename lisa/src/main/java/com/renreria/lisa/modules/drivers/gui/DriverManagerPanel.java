/*
 * Builds a Swing panel as a vertical GridBagLayout stack: a label across the top, a scrollable
 * hardware list that takes most spare space, a row with configure and close buttons, and a
 * read-only status text area at the bottom. The constructor calls initComponents once to create
 * and place everything. The components are public fields, so outside code fills the list, sets
 * texts and attaches listeners; the panel registers none itself.
 */
package com.renreria.lisa.modules.drivers.gui;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class DriverManagerPanel extends javax.swing.JPanel {

	/** Creates new form DriverManagerPanel */
	public DriverManagerPanel() {
		initComponents();
	}

	/**
	 * Public so callers can set their own text over the placeholder set in initComponents.
	 */
	public JLabel selectedDriverLabel;
	public JTextArea statusTextArea;
	/**
	 * Uses its own GridBagLayout and sits inside hardwareScrollPane, so rows added to it scroll
	 * vertically.
	 */
	public JPanel hardwareListPanel;
	public JButton configureButton;
	public JButton closeButton;

	private void initComponents() // GEN-BEGIN:initComponents
	{
		selectedDriverLabel = new javax.swing.JLabel();
		hardwareScrollPane = new javax.swing.JScrollPane();
		hardwareListPanel = new javax.swing.JPanel();
		configureButton = new javax.swing.JButton();
		closeButton = new javax.swing.JButton();
		statusPanel = new javax.swing.JPanel();
		statusScrollPane = new javax.swing.JScrollPane();
		statusTextArea = new javax.swing.JTextArea();

		setLayout(new java.awt.GridBagLayout());

		selectedDriverLabel.setText("info label goes here...");

		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		// REMAINDER ends the grid row, so the label sits alone on the first row.
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		add(selectedDriverLabel, gridBagConstraints);

		hardwareScrollPane
				.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		hardwareScrollPane
				.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		hardwareListPanel.setLayout(new java.awt.GridBagLayout());
		hardwareScrollPane.setViewportView(hardwareListPanel);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		// Extra height is shared by row weight: this row gets 1.0 and the status row 0.2, so 120
		// spare pixels give 100 to the list and 20 to the status area.
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
		add(hardwareScrollPane, gridBagConstraints);

		configureButton.setText("configure");

		gridBagConstraints = new java.awt.GridBagConstraints();
		// Without gridwidth the configure button takes the first cell of the button row, anchored
		// left; the close button's REMAINDER ends that row.
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
		add(configureButton, gridBagConstraints);

		closeButton.setText("close button");

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		// Left inset is 0 because the configure button already leaves a 5-pixel right inset.
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
		add(closeButton, gridBagConstraints);

		statusPanel.setLayout(new java.awt.BorderLayout());

		statusTextArea.setColumns(30);
		// Read-only for the user, so status text is expected to be written through the public
		// field.
		statusTextArea.setEditable(false);
		statusTextArea.setRows(5);
		statusScrollPane.setViewportView(statusTextArea);

		statusPanel.add(statusScrollPane, java.awt.BorderLayout.CENTER);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.2;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
		add(statusPanel, gridBagConstraints);
	}// GEN-END:initComponents

	// Variables declaration - do not modify//GEN-BEGIN:variables
	public javax.swing.JPanel statusPanel;
	public javax.swing.JScrollPane hardwareScrollPane;
	public javax.swing.JScrollPane statusScrollPane;

	// End of variables declaration//GEN-END:variables

}
