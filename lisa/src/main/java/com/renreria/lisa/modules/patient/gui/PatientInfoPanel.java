/*
 * Builds two side-by-side halves with the same shape: a label and selection box on top, a
 * read-only scrolling text pane, and a row of buttons. The left half has three owner buttons; the
 * right half has five patient and study buttons. initComponents creates every component before
 * configuring any of them, then builds and adds the left half before the right. That add order
 * decides which grid column each half takes. The right half repeats PatientDentalInfoPanel's
 * layout with a label and selection row added. Components are public fields with no listeners
 * attached, so content and actions come from outside code.
 */
package com.renreria.lisa.modules.patient.gui;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;

/**
 * Panel displaying owner information on the left and patient information on
 * the right, each with its own selection box and action buttons.
 */
public class PatientInfoPanel extends javax.swing.JPanel {

	/**
	 * Public so outside code can fill the text panes and selection boxes and hook up the buttons;
	 * nothing in this class reads them after setup.
	 */
	public javax.swing.JTextPane rightSideFieldTextPane;
	public javax.swing.JScrollPane rightSideScrollPane;
	public javax.swing.JPanel rightButtomButtonPanel;
	/**
	 * Declared as a raw JComboBox, so its model accepts objects of any type.
	 */
	public javax.swing.JComboBox patientSelectionComboBox;
	public javax.swing.JButton deletePatientButton;
	public javax.swing.JButton editPatientButton;
	public javax.swing.JButton transferStudyButton;
	public javax.swing.JButton deleteStudyButton;
	public javax.swing.JPanel rightSidePanel;
	public javax.swing.JLabel rightSideTopLabel;
	public javax.swing.JPanel leftButtomButtonPanel;
	public javax.swing.JComboBox ownerSelectionComboBox;
	public javax.swing.JButton addOwnerButton;
	public javax.swing.JButton editOwnerButton;
	public javax.swing.JTextPane leftSideFieldTextPane;
	public javax.swing.JPanel leftSidePanel;
	public javax.swing.JLabel leftSideTopLabel;
	public javax.swing.JButton removeOwnerButton;
	public javax.swing.JScrollPane leftSideScrollPane;
	public javax.swing.JButton mergeStudyButton;

	/**
	 * Creates new form PatientInfoPanel
	 */
	public PatientInfoPanel() {
		initComponents();
	}

	private void initComponents() {

		// All components exist before layout begins, so each later step can refer to any of them.
		leftSidePanel = new javax.swing.JPanel();
		leftSideTopLabel = new javax.swing.JLabel();
		ownerSelectionComboBox = new javax.swing.JComboBox();
		leftSideScrollPane = new javax.swing.JScrollPane();
		leftSideFieldTextPane = new javax.swing.JTextPane();
		leftButtomButtonPanel = new javax.swing.JPanel();
		addOwnerButton = new javax.swing.JButton();
		editOwnerButton = new javax.swing.JButton();
		removeOwnerButton = new javax.swing.JButton();
		rightSidePanel = new javax.swing.JPanel();
		rightSideTopLabel = new javax.swing.JLabel();
		patientSelectionComboBox = new javax.swing.JComboBox();
		rightSideScrollPane = new javax.swing.JScrollPane();
		rightSideFieldTextPane = new javax.swing.JTextPane();
		rightButtomButtonPanel = new javax.swing.JPanel();
		editPatientButton = new javax.swing.JButton();
		deletePatientButton = new javax.swing.JButton();
		transferStudyButton = new javax.swing.JButton();
		deleteStudyButton = new javax.swing.JButton();
		mergeStudyButton = new javax.swing.JButton();

		// two equal columns that resize with the container
		GridLayout layout = new GridLayout(0, 2);
		// Zero rows with two columns means the two side panels added below fill one row, each
		// taking half the width; a third add would start a second row.
		this.setLayout(layout);

		// left panel
		leftSidePanel.setLayout(new java.awt.GridBagLayout());

		leftSideTopLabel.setText("left side label");
		// Default constraints keep the label at its natural size in column 0 of the first grid
		// row.
		GridBagConstraints leftSideTopLabelConstraints = new GridBagConstraints();
		leftSideTopLabelConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		this.leftSidePanel.add(leftSideTopLabel, leftSideTopLabelConstraints);

		// The model starts with four fixed strings; outside code can swap in another model through
		// the public field.
		ownerSelectionComboBox
				.setModel(new javax.swing.DefaultComboBoxModel(new String[] {
						"Item 1", "Item 2", "Item 3", "Item 4" }));
		GridBagConstraints ownerSelectionComboBoxConstraints = new GridBagConstraints();
		// REMAINDER places the box beside the label and ends the row. With horizontal fill and
		// weight 1, the box takes all the width the label does not use.
		ownerSelectionComboBoxConstraints.gridwidth = GridBagConstraints.REMAINDER;
		ownerSelectionComboBoxConstraints.fill = GridBagConstraints.HORIZONTAL;
		ownerSelectionComboBoxConstraints.weightx = 1.0;
		ownerSelectionComboBoxConstraints.insets = new java.awt.Insets(5, 5, 5,
				5);
		this.leftSidePanel.add(ownerSelectionComboBox,
				ownerSelectionComboBoxConstraints);

		// An always-visible vertical bar keeps the text width steady as content grows past the
		// view height.
		leftSideScrollPane
				.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		leftSideFieldTextPane.setEditable(false);
		leftSideScrollPane.setViewportView(leftSideFieldTextPane);
		GridBagConstraints leftSideScrollPaneConstraints = new GridBagConstraints();
		// Starting a new row after the selection box's REMAINDER, this pane spans both columns. It
		// is the only component with vertical weight, so it absorbs all spare height.
		leftSideScrollPaneConstraints.gridwidth = GridBagConstraints.REMAINDER;
		leftSideScrollPaneConstraints.fill = GridBagConstraints.BOTH;
		leftSideScrollPaneConstraints.weightx = 1.0;
		leftSideScrollPaneConstraints.weighty = 1.0;
		leftSideScrollPaneConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
		this.leftSidePanel.add(leftSideScrollPane,
				leftSideScrollPaneConstraints);

		// The owner buttons get their own GridBagLayout, so their weights share out only this
		// row's width.
		leftButtomButtonPanel.setLayout(new java.awt.GridBagLayout());

		addOwnerButton
				.setText("add owner");
		// Each owner button is not focusable, has a 2-pixel margin, and uses 100 by 50 for every
		// size hint.
		addOwnerButton.setFocusable(false);
		addOwnerButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
		addOwnerButton.setMaximumSize(new java.awt.Dimension(100, 50));
		addOwnerButton.setMinimumSize(new java.awt.Dimension(100, 50));
		addOwnerButton.setPreferredSize(new java.awt.Dimension(100, 50));
		GridBagConstraints addOwnerButtonConstraints = new GridBagConstraints();
		// Add owner (EAST, weighted), edit owner (unweighted) and remove owner (WEST, weighted)
		// split extra width only between the outer cells, which keeps the three centred together.
		// Worked example: a 500-wide row holds three 110-pixel cells (100 plus 10 of insets),
		// leaving 170, so the add and remove cells each grow by 85.
		addOwnerButtonConstraints.anchor = GridBagConstraints.EAST;
		addOwnerButtonConstraints.weightx = 1.0D;
		addOwnerButtonConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
		this.leftButtomButtonPanel.add(addOwnerButton,
				addOwnerButtonConstraints);

		editOwnerButton
				.setText("edit owner");
		editOwnerButton.setFocusable(false);
		editOwnerButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
		editOwnerButton.setMaximumSize(new java.awt.Dimension(100, 50));
		editOwnerButton.setMinimumSize(new java.awt.Dimension(100, 50));
		editOwnerButton.setPreferredSize(new java.awt.Dimension(100, 50));
		GridBagConstraints editOwnerButtonConstraints = new GridBagConstraints();
		// Only insets are set, so this button keeps weight 0 and the default centre anchor, and
		// its cell never widens.
		editOwnerButtonConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
		this.leftButtomButtonPanel.add(editOwnerButton,
				editOwnerButtonConstraints);

		removeOwnerButton
				.setText("remove owner");
		removeOwnerButton.setFocusable(false);
		removeOwnerButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
		removeOwnerButton.setMaximumSize(new java.awt.Dimension(100, 50));
		removeOwnerButton.setMinimumSize(new java.awt.Dimension(100, 50));
		removeOwnerButton.setPreferredSize(new java.awt.Dimension(100, 50));
		GridBagConstraints removeOwnerButtonConstraints = new GridBagConstraints();
		// REMAINDER closes the owner row after the third button.
		removeOwnerButtonConstraints.gridwidth = GridBagConstraints.REMAINDER;
		removeOwnerButtonConstraints.anchor = GridBagConstraints.WEST;
		removeOwnerButtonConstraints.weightx = 1.0D;
		removeOwnerButtonConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
		this.leftButtomButtonPanel.add(removeOwnerButton,
				removeOwnerButtonConstraints);

		GridBagConstraints leftButtomButtonPanelConstraints = new GridBagConstraints();
		// The button row spans the full width below the text pane and stretches horizontally, but
		// gets no vertical weight, so it keeps its height.
		leftButtomButtonPanelConstraints.gridwidth = GridBagConstraints.REMAINDER;
		leftButtomButtonPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
		leftButtomButtonPanelConstraints.weightx = 1.0D;
		this.leftSidePanel.add(leftButtomButtonPanel,
				leftButtomButtonPanelConstraints);

		// Added first, so the two-column grid places the owner half on the left.
		this.add(leftSidePanel);
		// right panel
		this.rightSidePanel.setLayout(new java.awt.GridBagLayout());

		rightSideTopLabel.setText("right side label");
		// Like the left label, it sits at natural size in column 0, sharing its row with the
		// selection box.
		GridBagConstraints rightSideTopLabelConstraints = new GridBagConstraints();
		rightSideTopLabelConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		this.rightSidePanel.add(rightSideTopLabel, rightSideTopLabelConstraints);

		// Starts with the same four fixed strings as the owner box until outside code sets another
		// model.
		this.patientSelectionComboBox
				.setModel(new javax.swing.DefaultComboBoxModel(new String[] {
						"Item 1", "Item 2", "Item 3", "Item 4" }));
		GridBagConstraints patientSelectionComboBoxConstraints = new GridBagConstraints();
		// Ends the top row and stretches across the width the label leaves free.
		patientSelectionComboBoxConstraints.gridwidth = GridBagConstraints.REMAINDER;
		patientSelectionComboBoxConstraints.fill = GridBagConstraints.HORIZONTAL;
		patientSelectionComboBoxConstraints.weightx = 1.0;
		patientSelectionComboBoxConstraints.insets = new java.awt.Insets(5, 5,
				5, 5);
		this.rightSidePanel.add(patientSelectionComboBox,
				patientSelectionComboBoxConstraints);

		// The vertical bar is shown even when the text fits, so the pane's width does not change.
		this.rightSideScrollPane
				.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		this.rightSideFieldTextPane.setEditable(false);
		this.rightSideScrollPane.setViewportView(this.rightSideFieldTextPane);
		GridBagConstraints rightSideScrollPaneConstraints = new GridBagConstraints();
		// Spans both columns on its own row and takes all spare height in this half.
		rightSideScrollPaneConstraints.gridwidth = GridBagConstraints.REMAINDER;
		rightSideScrollPaneConstraints.fill = GridBagConstraints.BOTH;
		rightSideScrollPaneConstraints.weightx = 1.0;
		rightSideScrollPaneConstraints.weighty = 1.0;
		rightSideScrollPaneConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
		this.rightSidePanel.add(rightSideScrollPane,
				rightSideScrollPaneConstraints);

		this.rightButtomButtonPanel.setLayout(new java.awt.GridBagLayout());

		this.editPatientButton
				.setText("edit patient");
		// Same styling as the owner buttons, except the preferred width here is 90.
		this.editPatientButton.setFocusable(false);
		this.editPatientButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
		this.editPatientButton.setMaximumSize(new java.awt.Dimension(100, 50));
		this.editPatientButton.setMinimumSize(new java.awt.Dimension(100, 50));
		this.editPatientButton.setPreferredSize(new java.awt.Dimension(90, 50));
		GridBagConstraints editPatientButtonConstraints = new GridBagConstraints();
		// Edit patient and delete patient have no explicit column, so they take columns 0 and 1 in
		// add order; EAST keeps edit patient against delete patient.
		editPatientButtonConstraints.anchor = GridBagConstraints.EAST;
		editPatientButtonConstraints.weightx = 1.0D;
		editPatientButtonConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
		this.rightButtomButtonPanel.add(this.editPatientButton,
				editPatientButtonConstraints);

		this.deletePatientButton
				.setText("delete patient");
		this.deletePatientButton.setFocusable(false);
		this.deletePatientButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
		this.deletePatientButton.setMaximumSize(new java.awt.Dimension(100, 50));
		this.deletePatientButton.setMinimumSize(new java.awt.Dimension(100, 50));
		this.deletePatientButton
				.setPreferredSize(new java.awt.Dimension(90, 50));
		GridBagConstraints deletePatientButtonConstraints = new GridBagConstraints();
		deletePatientButtonConstraints.weightx = 1.0D;
		deletePatientButtonConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
		this.rightButtomButtonPanel.add(this.deletePatientButton,
				deletePatientButtonConstraints);

		this.transferStudyButton
				.setText("transfer study");
		this.transferStudyButton.setFocusable(false);
		this.transferStudyButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
		this.transferStudyButton.setMaximumSize(new java.awt.Dimension(100, 50));
		this.transferStudyButton.setMinimumSize(new java.awt.Dimension(100, 50));
		this.transferStudyButton
				.setPreferredSize(new java.awt.Dimension(90, 50));
		GridBagConstraints transferStudyButtonConstraints = new GridBagConstraints();
		// Explicit columns put transfer study at 3 and delete study at 4, leaving column 2 for
		// merge study, which is added later. The visible order is edit patient, delete patient,
		// merge study, transfer study, delete study.
		transferStudyButtonConstraints.gridx = 3;
		transferStudyButtonConstraints.gridy = 0;
		transferStudyButtonConstraints.anchor = GridBagConstraints.WEST;
		// All five patient buttons have weight 1, so spare width splits evenly: 100 extra pixels
		// widen each cell by 20.
		transferStudyButtonConstraints.weightx = 1.0D;
		transferStudyButtonConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
		this.rightButtomButtonPanel.add(this.transferStudyButton,
				transferStudyButtonConstraints);

		this.deleteStudyButton
				.setText("delete study");
		this.deleteStudyButton.setFocusable(false);
		this.deleteStudyButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
		this.deleteStudyButton.setMaximumSize(new java.awt.Dimension(100, 50));
		this.deleteStudyButton.setMinimumSize(new java.awt.Dimension(100, 50));
		this.deleteStudyButton.setPreferredSize(new java.awt.Dimension(90, 50));
		GridBagConstraints deleteStudyButtonConstraints = new GridBagConstraints();
		deleteStudyButtonConstraints.gridx = 4;
		deleteStudyButtonConstraints.gridy = 0;
		// Vertical fill stretches this button to the full height of the row instead of centring
		// it.
		deleteStudyButtonConstraints.fill = GridBagConstraints.VERTICAL;
		deleteStudyButtonConstraints.anchor = GridBagConstraints.WEST;
		deleteStudyButtonConstraints.weightx = 1.0D;
		deleteStudyButtonConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
		this.rightButtomButtonPanel.add(this.deleteStudyButton,
				deleteStudyButtonConstraints);

		this.mergeStudyButton
				.setText("merge study");
		this.mergeStudyButton.setFocusable(false);
		this.mergeStudyButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
		this.mergeStudyButton.setMaximumSize(new java.awt.Dimension(100, 50));
		this.mergeStudyButton.setMinimumSize(new java.awt.Dimension(100, 50));
		this.mergeStudyButton.setPreferredSize(new java.awt.Dimension(90, 50));
		GridBagConstraints mergeStudyButtonConstraints = new GridBagConstraints();
		// Column 2 puts this button between delete patient and transfer study, although it is
		// added after both.
		mergeStudyButtonConstraints.gridx = 2;
		mergeStudyButtonConstraints.gridy = 0;
		mergeStudyButtonConstraints.fill = GridBagConstraints.VERTICAL;
		mergeStudyButtonConstraints.anchor = GridBagConstraints.WEST;
		mergeStudyButtonConstraints.weightx = 1.0D;
		mergeStudyButtonConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
		this.rightButtomButtonPanel.add(this.mergeStudyButton,
				mergeStudyButtonConstraints);

		GridBagConstraints rightButtomButtonPanelConstraints = new GridBagConstraints();
		// The patient button row spans the full width and stretches horizontally but not
		// vertically, so the text pane above keeps all the extra height.
		rightButtomButtonPanelConstraints.gridwidth = GridBagConstraints.REMAINDER;
		rightButtomButtonPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
		rightButtomButtonPanelConstraints.weightx = 1.0D;
		this.rightSidePanel.add(this.rightButtomButtonPanel,
				rightButtomButtonPanelConstraints);

		// Added second, so it takes the right-hand grid column.
		this.add(this.rightSidePanel);
	}
}
