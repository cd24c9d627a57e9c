/*
 * Builds a two-column Swing form: the left column holds an owner selector and a scrolling list of
 * owner contact fields above okButton, and the right column holds a scrolling list of patient
 * fields above cancelButton. All components are created, configured and placed once, by
 * initComponents from the constructor, and nothing here changes the layout afterwards. Each column
 * is a GridBagLayout panel whose middle row is a scroll pane wrapping a second GridBagLayout field
 * panel, where a label and its field share a row and a gridwidth of REMAINDER on the last cell
 * ends that row. Components are public fields so code outside the class can fill them, read them
 * and attach listeners. The panel itself wires only the two converter buttons, to private
 * handlers.
 */
package com.renreria.lisa.modules.patient.gui;

import com.toedter.calendar.JDateChooser;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Patient edit panel.
 * 
 */
public class PatientEditPanel extends JPanel {

	public JDateChooser patientDOBDateChooser;
	public JButton addBreedButton;
	public JButton addSpeciesButton;
	public JButton cancelButton;
	/**
	 * Holds the male and female radio buttons, so selecting one clears the other; no button is
	 * selected until one is clicked or set in code.
	 */
	public ButtonGroup genderButtonGroup;
	/**
	 * A second, independent group for the unaltered and altered buttons, so one choice from each
	 * group can be set at once, for example female together with altered.
	 */
	public ButtonGroup genderNeuteredButtonGroup;
	/**
	 * Sits at the end of the height row; its clicks are forwarded to
	 * heightConverterActionPerformed by the listener added in initComponents.
	 */
	public JButton heightConverter;
	/**
	 * Outer left column; its GridBagLayout has four rows: top label, the owner selector row,
	 * leftSideScrollPane, then okButton.
	 */
	public JPanel leftSidePanel;
	/**
	 * Holds every owner label and field; it is the viewport view of leftSideScrollPane, so new
	 * owner fields belong here and not in leftSidePanel.
	 */
	public JPanel leftSideFieldPanel;
	public JLabel leftSideTopLabel;
	/**
	 * Wraps leftSideFieldPanel and is the only cell of leftSidePanel with weighty, so it takes all
	 * extra height of that column.
	 */
	public JScrollPane leftSideScrollPane;
	/**
	 * Ends the owner selector row, anchored to its right edge at a fixed 120 by 25 size.
	 */
	public JButton newOwnerButton;
	/**
	 * Bottom-right button of the left column, fixed at 100 by 40; it has no listener here, so any
	 * response to it is attached from outside.
	 */
	public JButton okButton;
	public JLabel ownerAddress1Label;
	public JTextField ownerAddress1TextField;
	public JLabel ownerAddress2Label;
	public JTextField ownerAddress2TextField;
	public JLabel ownerCityLabel;
	public JTextField ownerCityTextField;
	public JLabel ownerCommentsLabel;
	/**
	 * Wraps ownerCommentsTextArea with horizontal scrolling off and a 100 by 100 minimum size.
	 */
	public JScrollPane ownerCommentsScrollPane;
	public JTextArea ownerCommentsTextArea;
	public JLabel ownerDayPhoneLabel;
	public JTextField ownerDayPhoneTextField;
	public JLabel ownerEmailLabel;
	public JTextField ownerEmailTextField;
	public JLabel ownerEveningPhoneLabel;
	public JTextField ownerEveningPhoneTextField;
	public JLabel ownerFirstNameLabel;
	public JTextField ownerFirstNameTextField;
	public JLabel ownerInsuranceLabel;
	public JTextField ownerInsuranceTextField;
	public JLabel ownerLastNameLabel;
	public JTextField ownerLastNameTextField;
	public JLabel ownerMiddleNameLabel;
	public JTextField ownerMiddleNameTextField;
	public JLabel ownerMobilePhoneLabel;
	public JTextField ownerMobilePhoneTextField;
	public JLabel ownerRespOrganizationLabel;
	public JTextField ownerRespOrganizationTextField;
	/**
	 * Starts with its own DefaultComboBoxModel of four fixed strings; every combo box in this
	 * panel gets a separate model, so changing the items of one leaves the others untouched.
	 */
	public JComboBox ownerSelectionComboBox;
	public JLabel ownerStateLabel;
	public JTextField ownerStateTextField;
	public JLabel ownerZipLabel;
	public JTextField ownerZipTextField;
	public JComboBox patientBreedComboBox;
	public JLabel patientBreedLabel;
	public JLabel patientBreedRegistrationNumberLabel;
	public JTextField patientBreedRegistrationNumberTextField;
	public JComboBox patientBreedRegistryCodeComboBox;
	public JLabel patientBreedRegistryCodeLabel;
	public JLabel patientColorLabel;
	public JTextField patientColorTextField;
	public JLabel patientCommentsLabel;
	/**
	 * Same setup as ownerCommentsScrollPane: no horizontal bar, vertical bar always shown, 100 by
	 * 100 minimum.
	 */
	public JScrollPane patientCommentsScrollPane;
	public JTextArea patientCommentsTextArea;
	public JLabel patientDOBLabel;
	public JTextField patientDOBTextField;
	public JLabel patientFirstNameLabel;
	public JTextField patientFirstNameTextField;
	/**
	 * Shown with its border and margin removed so the box sits flush at the left of its cell
	 * beside patientFlaggedLabel.
	 */
	public JCheckBox patientFlaggedCheckBox;
	public JLabel patientFlaggedLabel;
	public JRadioButton patientGenderAlteredRadioButton;
	public JRadioButton patientGenderFemaleRadioButton;
	public JLabel patientGenderLabel;
	public JRadioButton patientGenderMaleRadioButton;
	public JLabel patientGenderNeuteredLabel;
	public JRadioButton patientGenderUnalteredRadioButton;
	public JLabel patientHeightLabel;
	public JTextField patientHeightTextField;
	public JLabel patientIdLabel;
	public JTextField patientIdTextField;
	public JLabel patientIssuerOfPatientIdLabel;
	public JTextField patientIssuerOfPatientIdTextField;
	public JLabel patientLastNameLabel;
	public JTextField patientLastNameTextField;
	public JLabel patientMiddleNameLabel;
	public JTextField patientMiddleNameTextField;
	public JComboBox patientProviderComboBox;
	public JLabel patientProviderLabel;
	public JLabel patientRFIDTagLabel;
	public JTextField patientRFIDTagTextField;
	public JLabel patientReferringPhysicianNameLabel;
	public JTextField patientReferringPhysicianNameTextField;
	public JLabel patientRelationshipLabel;
	public JTextField patientRelationshipTextField;
	public JComboBox patientSpeciesComboBox;
	public JLabel patientSpeciesLabel;
	public JComboBox patientTypeOfPatientComboBox;
	public JLabel patientTypeOfPatientIdLabel;
	public JLabel patientWeightLabel;
	public JTextField patientWeightTextField;
	/**
	 * preLabel and postLabel flank ownerSelectionComboBox on the same row of leftSidePanel.
	 */
	public JLabel postLabel;
	public JLabel preLabel;
	/**
	 * Outer right column; rows are the top label, rightSideScrollPane, then cancelButton.
	 */
	public JPanel rightSidePanel;
	/**
	 * Holds every patient label and field and is the viewport view of rightSideScrollPane; its
	 * rows run from 0 to 23 with row 2 left empty.
	 */
	public JPanel rightSideFieldPanel;
	public JLabel rightSideTopLabel;
	/**
	 * Like leftSideScrollPane, it is the one cell of its panel with weighty, so extra height of
	 * the right column goes to the patient fields.
	 */
	public JScrollPane rightSideScrollPane;
	/**
	 * Sits at the end of the weight row; its clicks are forwarded to
	 * weightConverterActionPerformed.
	 */
	public JButton weightConverter;

	/** Creates new form PatientEditPanel */
	public PatientEditPanel() {
		// initComponents both creates and places the components, so the fields it assigns stay
		// null until it has run and nothing may read them earlier.
		initComponents();
	}

	/**
	 * Runs in three phases: create the components it uses, give this panel its BoxLayout, then
	 * configure each component and add it to its parent in on-screen order. Creating everything
	 * first lets later steps refer across components, such as adding radio buttons to groups and
	 * text areas to scroll panes. Most constraints leave gridx and gridy RELATIVE, so a
	 * component's row and column come from the order of add calls: it follows the previous cell in
	 * the current row, and REMAINDER ends the row. Moving an add call therefore moves the field on
	 * screen.
	 */
	private void initComponents() {
		// Both groups exist before any radio button is configured because each button joins its
		// group as it is set up further down.
		this.genderButtonGroup = new ButtonGroup();
		this.genderNeuteredButtonGroup = new ButtonGroup();
		this.leftSidePanel = new JPanel();
		this.leftSideTopLabel = new JLabel();
		this.preLabel = new JLabel();
		this.ownerSelectionComboBox = new JComboBox();
		this.postLabel = new JLabel();
		this.newOwnerButton = new JButton();
		this.leftSideScrollPane = new JScrollPane();
		this.leftSideFieldPanel = new JPanel();
		this.ownerFirstNameLabel = new JLabel();
		this.ownerFirstNameTextField = new JTextField();
		this.ownerMiddleNameLabel = new JLabel();
		this.ownerMiddleNameTextField = new JTextField();
		this.ownerLastNameLabel = new JLabel();
		this.ownerLastNameTextField = new JTextField();
		this.ownerDayPhoneLabel = new JLabel();
		this.ownerDayPhoneTextField = new JTextField();
		this.ownerEveningPhoneLabel = new JLabel();
		this.ownerEveningPhoneTextField = new JTextField();
		this.ownerMobilePhoneLabel = new JLabel();
		this.ownerMobilePhoneTextField = new JTextField();
		this.ownerAddress1Label = new JLabel();
		this.ownerAddress1TextField = new JTextField();
		this.ownerAddress2Label = new JLabel();
		this.ownerAddress2TextField = new JTextField();
		this.ownerCityLabel = new JLabel();
		this.ownerCityTextField = new JTextField();
		this.ownerStateLabel = new JLabel();
		this.ownerStateTextField = new JTextField();
		this.ownerZipLabel = new JLabel();
		this.ownerZipTextField = new JTextField();
		this.ownerEmailLabel = new JLabel();
		this.ownerEmailTextField = new JTextField();
		this.ownerInsuranceLabel = new JLabel();
		this.ownerInsuranceTextField = new JTextField();
		this.ownerRespOrganizationLabel = new JLabel();
		this.ownerRespOrganizationTextField = new JTextField();
		this.ownerCommentsLabel = new JLabel();
		this.ownerCommentsScrollPane = new JScrollPane();
		this.ownerCommentsTextArea = new JTextArea();
		this.okButton = new JButton();
		this.rightSidePanel = new JPanel();
		this.rightSideTopLabel = new JLabel();
		this.rightSideScrollPane = new JScrollPane();
		this.rightSideFieldPanel = new JPanel();
		this.patientIdLabel = new JLabel();
		this.patientIdTextField = new JTextField();
		this.patientFlaggedLabel = new JLabel();
		this.patientFlaggedCheckBox = new JCheckBox();
		this.patientFirstNameLabel = new JLabel();
		this.patientFirstNameTextField = new JTextField();
		this.patientMiddleNameLabel = new JLabel();
		this.patientMiddleNameTextField = new JTextField();
		this.patientLastNameLabel = new JLabel();
		this.patientLastNameTextField = new JTextField();
		this.patientProviderLabel = new JLabel();
		this.patientProviderComboBox = new JComboBox();
		this.patientSpeciesLabel = new JLabel();
		this.patientSpeciesComboBox = new JComboBox();
		this.addSpeciesButton = new JButton();
		this.patientBreedLabel = new JLabel();
		this.patientBreedComboBox = new JComboBox();
		this.addBreedButton = new JButton();
		this.patientBreedRegistrationNumberLabel = new JLabel();
		this.patientBreedRegistrationNumberTextField = new JTextField();
		this.patientBreedRegistryCodeLabel = new JLabel();
		this.patientBreedRegistryCodeComboBox = new JComboBox();
		this.patientGenderLabel = new JLabel();
		this.patientGenderMaleRadioButton = new JRadioButton();
		this.patientGenderFemaleRadioButton = new JRadioButton();
		this.patientGenderNeuteredLabel = new JLabel();
		this.patientGenderUnalteredRadioButton = new JRadioButton();
		this.patientGenderAlteredRadioButton = new JRadioButton();
		this.patientDOBLabel = new JLabel();
		this.patientDOBTextField = new JTextField();
		this.patientColorLabel = new JLabel();
		this.patientColorTextField = new JTextField();
		this.patientWeightLabel = new JLabel();
		this.patientWeightTextField = new JTextField();
		this.weightConverter = new JButton();
		this.patientHeightLabel = new JLabel();
		this.patientHeightTextField = new JTextField();
		this.heightConverter = new JButton();
		this.patientRelationshipLabel = new JLabel();
		this.patientRelationshipTextField = new JTextField();
		this.patientRFIDTagLabel = new JLabel();
		this.patientRFIDTagTextField = new JTextField();
		this.patientIssuerOfPatientIdLabel = new JLabel();
		this.patientIssuerOfPatientIdTextField = new JTextField();
		this.patientTypeOfPatientIdLabel = new JLabel();
		this.patientTypeOfPatientComboBox = new JComboBox();
		this.patientReferringPhysicianNameLabel = new JLabel();
		this.patientReferringPhysicianNameTextField = new JTextField();
		this.patientCommentsLabel = new JLabel();
		this.patientCommentsScrollPane = new JScrollPane();
		this.patientCommentsTextArea = new JTextArea();
		this.cancelButton = new JButton();
		
		// LINE_AXIS lays children side by side in the order they are added, so the two add calls
		// at the end make leftSidePanel the left column and rightSidePanel the right one.
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		
		// Preferred size 350 by 665; BoxLayout starts from the preferred widths and may stretch a
		// child toward its maximum size when the window is wider.
		this.leftSidePanel.setPreferredSize(new Dimension(350, 665));
		this.leftSidePanel.setLayout(new GridBagLayout());
		
		// Row 0 of leftSidePanel: REMAINDER makes the label the only cell in its row, and with no
		// fill and the default CENTER anchor it is centred across the column.
		this.leftSideTopLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
		this.leftSideTopLabel.setText("left side label");
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
		this.leftSidePanel.add(this.leftSideTopLabel, gridBagConstraints1);
		
		// Row 1 starts here: preLabel, the combo box, postLabel and newOwnerButton share one row
		// because none before the button uses REMAINDER.
		this.preLabel.setText("pre label");
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.insets = new Insets(0, 5, 5, 5);
		this.leftSidePanel.add(this.preLabel, gridBagConstraints2);
		
		this.ownerSelectionComboBox.setModel(new DefaultComboBoxModel(
				new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		// weightx 1.0 gives the combo's column the extra width of the row and HORIZONTAL fill
		// stretches the combo across it, so the labels and the button keep their natural widths.
		gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.weightx = 1.0;
		gridBagConstraints3.insets = new Insets(0, 0, 5, 5);
		this.leftSidePanel.add(this.ownerSelectionComboBox, gridBagConstraints3);
		
		this.postLabel.setText("post label");
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.insets = new Insets(0, 0, 5, 5);
		this.leftSidePanel.add(this.postLabel, gridBagConstraints4);
		
		this.newOwnerButton.setText("create owner button");
		// Not focusable, so clicking the button does not take keyboard focus from the field being
		// edited, and Tab traversal passes over it.
		this.newOwnerButton.setFocusable(false);
		this.newOwnerButton.setMargin(new Insets(2, 2, 2, 2));
		// Minimum, preferred and maximum are all 120 by 25; GridBagLayout falls back from
		// preferred to minimum size when space runs short, so with both equal the button never
		// changes size, and the 2-pixel margin leaves more of that width for its text.
		this.newOwnerButton.setMaximumSize(new Dimension(120, 25));
		this.newOwnerButton.setMinimumSize(new Dimension(120, 25));
		this.newOwnerButton.setPreferredSize(new Dimension(120, 25));
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridwidth = GridBagConstraints.REMAINDER;
		// REMAINDER ends row 1 with the button, and EAST pins it to the right edge of its cell.
		gridBagConstraints5.anchor = GridBagConstraints.EAST;
		gridBagConstraints5.insets = new Insets(0, 0, 5, 5);
		this.leftSidePanel.add(this.newOwnerButton, gridBagConstraints5);
		
		// Keeping the vertical bar always visible fixes the viewport width, so the fields do not
		// shift narrower at the moment the owner list grows taller than the viewport.
		this.leftSideScrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		// Owner rows follow one pattern: the label in column 0 anchored EAST, so labels are
		// right-aligned against their fields, and the text field with REMAINDER, weightx 1.0 and
		// HORIZONTAL fill, so it ends the row and stretches to the right edge.
		this.leftSideFieldPanel.setLayout(new GridBagLayout());
		
		this.ownerFirstNameLabel.setText("owner first name label");
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.anchor = GridBagConstraints.EAST;
		// A top inset of 10 instead of 0 opens a gap above the first row of a group; first name,
		// day phone, address1, email and the comments label use 10, splitting the list into five
		// visual blocks. The label and field of a row carry the same insets so they stay level.
		gridBagConstraints6.insets = new Insets(10, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerFirstNameLabel, gridBagConstraints6);
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.weightx = 1.0;
		gridBagConstraints7.insets = new Insets(10, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerFirstNameTextField, gridBagConstraints7);
		
		this.ownerMiddleNameLabel.setText("owner middle name label");
		GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
		gridBagConstraints8.anchor = GridBagConstraints.EAST;
		gridBagConstraints8.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerMiddleNameLabel, gridBagConstraints8);
		GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
		gridBagConstraints9.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints9.weightx = 1.0;
		gridBagConstraints9.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerMiddleNameTextField, gridBagConstraints9);
		
		this.ownerLastNameLabel.setText("owner last name label");
		GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
		gridBagConstraints10.anchor = GridBagConstraints.EAST;
		gridBagConstraints10.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerLastNameLabel, gridBagConstraints10);
		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		gridBagConstraints11.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints11.weightx = 1.0;
		gridBagConstraints11.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerLastNameTextField, gridBagConstraints11);
		
		// Phone block: day, evening and mobile rows, with the gap above day phone only.
		this.ownerDayPhoneLabel.setText("owner day phone label");
		GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
		gridBagConstraints12.anchor = GridBagConstraints.EAST;
		gridBagConstraints12.insets = new Insets(10, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerDayPhoneLabel, gridBagConstraints12);
		GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
		gridBagConstraints13.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints13.weightx = 1.0;
		gridBagConstraints13.insets = new Insets(10, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerDayPhoneTextField, gridBagConstraints13);
		
		this.ownerEveningPhoneLabel.setText("owner evening phone label");
		GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
		gridBagConstraints14.anchor = GridBagConstraints.EAST;
		gridBagConstraints14.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerEveningPhoneLabel, gridBagConstraints14);
		GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
		gridBagConstraints15.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints15.weightx = 1.0;
		gridBagConstraints15.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerEveningPhoneTextField, gridBagConstraints15);
		
		this.ownerMobilePhoneLabel.setText("owner mobile phone label");
		GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
		gridBagConstraints16.anchor = GridBagConstraints.EAST;
		gridBagConstraints16.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerMobilePhoneLabel, gridBagConstraints16);
		GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
		gridBagConstraints17.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints17.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints17.weightx = 1.0;
		gridBagConstraints17.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerMobilePhoneTextField, gridBagConstraints17);
		
		// Address block: address1, address2, city, state and zip, five rows with the 10-pixel gap
		// above address1 only.
		this.ownerAddress1Label.setText("owner address1");
		GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
		gridBagConstraints18.anchor = GridBagConstraints.EAST;
		gridBagConstraints18.insets = new Insets(10, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerAddress1Label, gridBagConstraints18);
		GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
		gridBagConstraints19.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints19.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints19.weightx = 1.0;
		gridBagConstraints19.insets = new Insets(10, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerAddress1TextField, gridBagConstraints19);
		
		this.ownerAddress2Label.setText("owner address2");
		GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
		gridBagConstraints20.anchor = GridBagConstraints.EAST;
		gridBagConstraints20.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerAddress2Label, gridBagConstraints20);
		GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
		gridBagConstraints21.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints21.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints21.weightx = 1.0;
		gridBagConstraints21.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerAddress2TextField, gridBagConstraints21);
		
		this.ownerCityLabel.setText("owner city");
		GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
		gridBagConstraints22.anchor = GridBagConstraints.EAST;
		gridBagConstraints22.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerCityLabel, gridBagConstraints22);
		GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
		gridBagConstraints23.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints23.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints23.weightx = 1.0;
		gridBagConstraints23.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerCityTextField, gridBagConstraints23);
		
		this.ownerStateLabel.setText("owner state");
		GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
		gridBagConstraints24.anchor = GridBagConstraints.EAST;
		gridBagConstraints24.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerStateLabel, gridBagConstraints24);
		GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
		gridBagConstraints25.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints25.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints25.weightx = 1.0;
		gridBagConstraints25.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerStateTextField, gridBagConstraints25);
		
		this.ownerZipLabel.setText("owner zip");
		GridBagConstraints gridBagConstraints26 = new GridBagConstraints();
		gridBagConstraints26.anchor = GridBagConstraints.EAST;
		gridBagConstraints26.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerZipLabel, gridBagConstraints26);
		GridBagConstraints gridBagConstraints27 = new GridBagConstraints();
		gridBagConstraints27.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints27.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints27.weightx = 1.0;
		gridBagConstraints27.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerZipTextField, gridBagConstraints27);
		
		// Contact block: email, insurance and responsible organization, again gapped only above
		// the first row.
		this.ownerEmailLabel.setText("owner email");
		GridBagConstraints gridBagConstraints28 = new GridBagConstraints();
		gridBagConstraints28.anchor = GridBagConstraints.EAST;
		gridBagConstraints28.insets = new Insets(10, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerEmailLabel, gridBagConstraints28);
		GridBagConstraints gridBagConstraints29 = new GridBagConstraints();
		gridBagConstraints29.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints29.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints29.weightx = 1.0;
		gridBagConstraints29.insets = new Insets(10, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerEmailTextField, gridBagConstraints29);
		
		this.ownerInsuranceLabel.setText("owner insurance");
		GridBagConstraints gridBagConstraints30 = new GridBagConstraints();
		gridBagConstraints30.anchor = GridBagConstraints.EAST;
		gridBagConstraints30.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerInsuranceLabel, gridBagConstraints30);
		GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
		gridBagConstraints31.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints31.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints31.weightx = 1.0;
		gridBagConstraints31.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerInsuranceTextField, gridBagConstraints31);
		
		this.ownerRespOrganizationLabel.setText("owner resp organization");
		GridBagConstraints gridBagConstraints32 = new GridBagConstraints();
		gridBagConstraints32.anchor = GridBagConstraints.EAST;
		gridBagConstraints32.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerRespOrganizationLabel, gridBagConstraints32);
		GridBagConstraints gridBagConstraints33 = new GridBagConstraints();
		gridBagConstraints33.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints33.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints33.weightx = 1.0;
		gridBagConstraints33.insets = new Insets(0, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerRespOrganizationTextField, gridBagConstraints33);
		
		// REMAINDER with anchor WEST puts this label alone on its row at the left, so the comments
		// box below can span the full width instead of sitting beside a label.
		this.ownerCommentsLabel.setText("owner comments");
		GridBagConstraints gridBagConstraints34 = new GridBagConstraints();
		gridBagConstraints34.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints34.anchor = GridBagConstraints.WEST;
		gridBagConstraints34.insets = new Insets(10, 5, 5, 5);
		this.leftSideFieldPanel.add(this.ownerCommentsLabel, gridBagConstraints34);
		
		// Horizontal scrolling is off and line wrap on, so long text wraps inside the visible
		// width; setWrapStyleWord is never called, so wrapping can break in the middle of a word.
		this.ownerCommentsScrollPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		this.ownerCommentsScrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// GridBagLayout switches to minimum sizes when the panel cannot have its preferred size;
		// this 100 by 100 floor keeps the comments box from shrinking below that.
		this.ownerCommentsScrollPane.setMinimumSize(new Dimension(100, 100));
		
		// 20 columns by 7 rows sets the text area's preferred size from the font's character
		// sizes; the scroll pane asks for about that much room, and text past 7 rows scrolls
		// vertically.
		this.ownerCommentsTextArea.setColumns(20);
		this.ownerCommentsTextArea.setLineWrap(true);
		this.ownerCommentsTextArea.setRows(7);
		this.ownerCommentsScrollPane.setViewportView(this.ownerCommentsTextArea);
		
		GridBagConstraints gridBagConstraints35 = new GridBagConstraints();
		gridBagConstraints35.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints35.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints35.weightx = 1.0;
		gridBagConstraints35.insets = new Insets(0, 5, 5, 5);
		// REMAINDER from column 0 lets the box span every column of the field panel; it fills only
		// horizontally, so its height stays at its preferred size.
		this.leftSideFieldPanel.add(this.ownerCommentsScrollPane, gridBagConstraints35);
		
		// Installing the field panel as the viewport view makes the whole owner list scroll as one
		// unit.
		this.leftSideScrollPane.setViewportView(this.leftSideFieldPanel);
		
		// Row 2 of leftSidePanel: BOTH fill with weightx and weighty 1.0, the only weighty in this
		// panel, so all extra height goes to the scroll pane while the rows above and okButton
		// keep natural height.
		GridBagConstraints gridBagConstraints36 = new GridBagConstraints();
		gridBagConstraints36.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints36.fill = GridBagConstraints.BOTH;
		gridBagConstraints36.weightx = 1.0;
		gridBagConstraints36.weighty = 1.0;
		gridBagConstraints36.insets = new Insets(0, 5, 5, 5);
		this.leftSidePanel.add(this.leftSideScrollPane, gridBagConstraints36);
		
		// Same fixed-size, non-focusable setup as newOwnerButton, at 100 by 40.
		this.okButton.setText("okay text");
		this.okButton.setFocusable(false);
		this.okButton.setMargin(new Insets(2, 2, 2, 2));
		this.okButton.setMaximumSize(new Dimension(100, 40));
		this.okButton.setMinimumSize(new Dimension(100, 40));
		this.okButton.setPreferredSize(new Dimension(100, 40));
		GridBagConstraints gridBagConstraints37 = new GridBagConstraints();
		// REMAINDER with EAST gives okButton its own last row at the bottom-right of the left
		// column.
		gridBagConstraints37.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints37.anchor = GridBagConstraints.EAST;
		gridBagConstraints37.insets = new Insets(0, 5, 5, 5);
		this.leftSidePanel.add(this.okButton, gridBagConstraints37);
		
		// Added first, so BoxLayout places it on the left.
		add(this.leftSidePanel);
		
		// Preferred size 450 by 856, taller and wider than the left column's 350 by 665.
		this.rightSidePanel.setPreferredSize(new Dimension(450, 856));
		this.rightSidePanel.setLayout(new GridBagLayout());
		
		// Row 0 of rightSidePanel, centred alone in its row like leftSideTopLabel.
		this.rightSideTopLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
		this.rightSideTopLabel.setText("right side label");
		GridBagConstraints gridBagConstraints38 = new GridBagConstraints();
		gridBagConstraints38.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints38.insets = new Insets(5, 5, 5, 5);
		this.rightSidePanel.add(this.rightSideTopLabel, gridBagConstraints38);
		
		// Always-visible vertical bar, for the same fixed viewport width as on the left side.
		this.rightSideScrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		// Patient rows use the same label-column-0, field-REMAINDER pattern as the owner list,
		// with extra columns where buttons share a row.
		this.rightSideFieldPanel.setLayout(new GridBagLayout());
		
		// Row 0 of the field panel, with a 10-pixel top inset clearing the top of the viewport.
		this.patientIdLabel.setText("patient id label");
		GridBagConstraints gridBagConstraints39 = new GridBagConstraints();
		gridBagConstraints39.anchor = GridBagConstraints.EAST;
		gridBagConstraints39.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientIdLabel, gridBagConstraints39);
		GridBagConstraints gridBagConstraints40 = new GridBagConstraints();
		gridBagConstraints40.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints40.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints40.weightx = 1.0;
		gridBagConstraints40.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientIdTextField, gridBagConstraints40);
		
		// Row 1: the flagged label and its checkbox.
		this.patientFlaggedLabel.setText("patient flagged");
		GridBagConstraints gridBagConstraints41 = new GridBagConstraints();
		gridBagConstraints41.anchor = GridBagConstraints.EAST;
		gridBagConstraints41.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientFlaggedLabel, gridBagConstraints41);
		
		// Removing the checkbox's border and margin strips its default padding so the box sits
		// flush at the left of its cell.
		this.patientFlaggedCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		this.patientFlaggedCheckBox.setMargin(new Insets(0, 0, 0, 0));
		GridBagConstraints gridBagConstraints42 = new GridBagConstraints();
		gridBagConstraints42.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints42.fill = GridBagConstraints.HORIZONTAL;
		// HORIZONTAL fill stretches the checkbox across its cell while WEST keeps the box itself
		// at the left edge.
		gridBagConstraints42.anchor = GridBagConstraints.WEST;
		gridBagConstraints42.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientFlaggedCheckBox,
				gridBagConstraints42);
		
		this.patientFirstNameLabel.setText("patient first name label");
		GridBagConstraints gridBagConstraints43 = new GridBagConstraints();
		// gridx 0 and gridy 3 are set explicitly while the rows above land relatively at 0 and 1,
		// so row 2 holds no component and, with no content or weight, takes no height. Rows then
		// continue relatively: middle name 4, last name 5, provider 6, species 7, breed 8,
		// registration number 9, registry code 10, gender 11, neutered 12, DOB 13, color 14 and
		// weight 15.
		gridBagConstraints43.gridx = 0;
		gridBagConstraints43.gridy = 3;
		gridBagConstraints43.anchor = GridBagConstraints.EAST;
		gridBagConstraints43.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel
				.add(this.patientFirstNameLabel, gridBagConstraints43);
		GridBagConstraints gridBagConstraints44 = new GridBagConstraints();
		// Column 1 with REMAINDER makes the first-name field span from column 1 to the last column
		// and ends row 3.
		gridBagConstraints44.gridx = 1;
		gridBagConstraints44.gridy = 3;
		gridBagConstraints44.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints44.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints44.weightx = 1.0;
		gridBagConstraints44.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientFirstNameTextField,
				gridBagConstraints44);
		
		this.patientMiddleNameLabel.setText("patient middle name label");
		GridBagConstraints gridBagConstraints45 = new GridBagConstraints();
		gridBagConstraints45.anchor = GridBagConstraints.EAST;
		gridBagConstraints45.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel
				.add(this.patientMiddleNameLabel, gridBagConstraints45);
		GridBagConstraints gridBagConstraints46 = new GridBagConstraints();
		gridBagConstraints46.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints46.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints46.weightx = 1.0;
		gridBagConstraints46.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientMiddleNameTextField,
				gridBagConstraints46);
		
		this.patientLastNameLabel.setText("patient last name label");
		GridBagConstraints gridBagConstraints47 = new GridBagConstraints();
		gridBagConstraints47.anchor = GridBagConstraints.EAST;
		gridBagConstraints47.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientLastNameLabel, gridBagConstraints47);
		GridBagConstraints gridBagConstraints48 = new GridBagConstraints();
		gridBagConstraints48.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints48.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints48.weightx = 1.0;
		gridBagConstraints48.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientLastNameTextField,
				gridBagConstraints48);
		
		// Provider row, gapped above with a 10-pixel inset to start a new block after the name
		// rows.
		this.patientProviderLabel.setText("provider dropdown");
		GridBagConstraints gridBagConstraints49 = new GridBagConstraints();
		gridBagConstraints49.anchor = GridBagConstraints.EAST;
		gridBagConstraints49.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientProviderLabel, gridBagConstraints49);
		
		this.patientProviderComboBox.setModel(new DefaultComboBoxModel(
				new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		// HORIZONTAL fill without weightx: the combo still stretches across its span, but the
		// column widths are set by the weights of other rows.
		GridBagConstraints gridBagConstraints50 = new GridBagConstraints();
		gridBagConstraints50.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints50.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints50.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientProviderComboBox,
				gridBagConstraints50);
		
		this.patientSpeciesLabel.setText("species");
		GridBagConstraints gridBagConstraints51 = new GridBagConstraints();
		gridBagConstraints51.anchor = GridBagConstraints.EAST;
		gridBagConstraints51.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientSpeciesLabel, gridBagConstraints51);
		
		// Species row: the combo spans three columns and addSpeciesButton takes the last one.
		this.patientSpeciesComboBox.setModel(new DefaultComboBoxModel(
				new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		// gridwidth 3 from column 1 covers columns 1 to 3, leaving column 4 for the button. ipadx
		// 4 adds 4 pixels to the combo's width. weighty 1.0 on this row and the breed row, and no
		// other cell of the field panel, means any extra height given to the field panel is split
		// between these two rows.
		GridBagConstraints gridBagConstraints52 = new GridBagConstraints();
		gridBagConstraints52.gridwidth = 3;
		gridBagConstraints52.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints52.ipadx = 4;
		gridBagConstraints52.weightx = 1.0;
		gridBagConstraints52.weighty = 1.0;
		gridBagConstraints52.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientSpeciesComboBox,
				gridBagConstraints52);
		
		this.addSpeciesButton.setText("add species");
		// REMAINDER starts the button in column 4, after the combo's three columns, and ends row
		// 7; HORIZONTAL fill makes it as wide as column 4, which it shares with addBreedButton,
		// weightConverter and heightConverter, so all four buttons share one width.
		GridBagConstraints gridBagConstraints53 = new GridBagConstraints();
		gridBagConstraints53.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints53.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints53.anchor = GridBagConstraints.EAST;
		gridBagConstraints53.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.addSpeciesButton, gridBagConstraints53);
		
		this.patientBreedLabel.setText("breed");
		GridBagConstraints gridBagConstraints54 = new GridBagConstraints();
		gridBagConstraints54.anchor = GridBagConstraints.EAST;
		gridBagConstraints54.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientBreedLabel, gridBagConstraints54);
		
		this.patientBreedComboBox.setModel(new DefaultComboBoxModel(
				new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		// Same shape as the species combo, spanning columns 1 to 3 with weighty 1.0, but ipadx 6
		// adds 6 pixels instead of 4.
		GridBagConstraints gridBagConstraints55 = new GridBagConstraints();
		gridBagConstraints55.gridwidth = 3;
		gridBagConstraints55.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints55.ipadx = 6;
		gridBagConstraints55.weightx = 1.0;
		gridBagConstraints55.weighty = 1.0;
		gridBagConstraints55.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientBreedComboBox,
				gridBagConstraints55);
		
		// Ends row 8 in column 4 beneath addSpeciesButton.
		this.addBreedButton.setText("add breed");
		GridBagConstraints gridBagConstraints56 = new GridBagConstraints();
		gridBagConstraints56.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints56.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints56.anchor = GridBagConstraints.EAST;
		gridBagConstraints56.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.addBreedButton, gridBagConstraints56);
		
		// Row 9: registration number label and text field.
		this.patientBreedRegistrationNumberLabel
				.setText("breed registration number");
		GridBagConstraints gridBagConstraints57 = new GridBagConstraints();
		gridBagConstraints57.anchor = GridBagConstraints.EAST;
		gridBagConstraints57.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientBreedRegistrationNumberLabel,
				gridBagConstraints57);
		GridBagConstraints gridBagConstraints58 = new GridBagConstraints();
		gridBagConstraints58.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints58.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints58.weightx = 1.0;
		gridBagConstraints58.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientBreedRegistrationNumberTextField,
				gridBagConstraints58);
		
		this.patientBreedRegistryCodeLabel.setText("breed registry code");
		GridBagConstraints gridBagConstraints59 = new GridBagConstraints();
		gridBagConstraints59.anchor = GridBagConstraints.EAST;
		gridBagConstraints59.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientBreedRegistryCodeLabel,
				gridBagConstraints59);
		
		// Row 10: the registry code combo fills horizontally across columns 1 to the end but has
		// no weightx of its own.
		this.patientBreedRegistryCodeComboBox.setModel(new DefaultComboBoxModel(
				new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		GridBagConstraints gridBagConstraints60 = new GridBagConstraints();
		gridBagConstraints60.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints60.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints60.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientBreedRegistryCodeComboBox,
				gridBagConstraints60);
		
		// Row 11 starts here; the gender label uses the 10-pixel gap to start a new block.
		this.patientGenderLabel.setText("gender");
		GridBagConstraints gridBagConstraints61 = new GridBagConstraints();
		gridBagConstraints61.anchor = GridBagConstraints.EAST;
		gridBagConstraints61.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientGenderLabel, gridBagConstraints61);
		
		// Each radio button joins its group before it is placed; the group only governs selection
		// and has no effect on layout. The male button has no REMAINDER, so the female button
		// follows it in the next column of the same row.
		this.genderButtonGroup.add(this.patientGenderMaleRadioButton);
		this.patientGenderMaleRadioButton.setText("male label");
		// Border and margin are cleared so the radio buttons sit flush in their cells like the
		// flagged checkbox.
		this.patientGenderMaleRadioButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		this.patientGenderMaleRadioButton.setMargin(new Insets(0, 0, 0, 0));
		GridBagConstraints gridBagConstraints62 = new GridBagConstraints();
		gridBagConstraints62.anchor = GridBagConstraints.WEST;
		gridBagConstraints62.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientGenderMaleRadioButton,
				gridBagConstraints62);
		
		this.genderButtonGroup.add(this.patientGenderFemaleRadioButton);
		this.patientGenderFemaleRadioButton.setText("female label");
		this.patientGenderFemaleRadioButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		this.patientGenderFemaleRadioButton.setMargin(new Insets(0, 0, 0, 0));
		GridBagConstraints gridBagConstraints63 = new GridBagConstraints();
		// REMAINDER on the female button ends row 11.
		gridBagConstraints63.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints63.anchor = GridBagConstraints.WEST;
		gridBagConstraints63.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientGenderFemaleRadioButton,
				gridBagConstraints63);
		
		// Row 12: the neutered label, followed by the unaltered and altered buttons in the same
		// two-cell pattern as the gender row.
		this.patientGenderNeuteredLabel.setText("neutered");
		GridBagConstraints gridBagConstraints64 = new GridBagConstraints();
		gridBagConstraints64.anchor = GridBagConstraints.EAST;
		gridBagConstraints64.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientGenderNeuteredLabel,
				gridBagConstraints64);
		
		// Joining the separate neutered group keeps this choice independent of male or female.
		this.genderNeuteredButtonGroup
				.add(this.patientGenderUnalteredRadioButton);
		this.patientGenderUnalteredRadioButton.setText("unaltered label");
		this.patientGenderUnalteredRadioButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		this.patientGenderUnalteredRadioButton.setMargin(new Insets(0, 0, 0, 0));
		GridBagConstraints gridBagConstraints65 = new GridBagConstraints();
		gridBagConstraints65.anchor = GridBagConstraints.WEST;
		gridBagConstraints65.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientGenderUnalteredRadioButton,
				gridBagConstraints65);
		
		this.genderNeuteredButtonGroup.add(this.patientGenderAlteredRadioButton);
		this.patientGenderAlteredRadioButton.setText("altered label");
		this.patientGenderAlteredRadioButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		this.patientGenderAlteredRadioButton.setMargin(new Insets(0, 0, 0, 0));
		GridBagConstraints gridBagConstraints66 = new GridBagConstraints();
		// REMAINDER on the altered button ends row 12.
		gridBagConstraints66.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints66.anchor = GridBagConstraints.WEST;
		gridBagConstraints66.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientGenderAlteredRadioButton,
				gridBagConstraints66);
		
		// Row 13: date-of-birth label and its text field.
		this.patientDOBLabel.setText("dob label");
		GridBagConstraints gridBagConstraints67 = new GridBagConstraints();
		gridBagConstraints67.anchor = GridBagConstraints.EAST;
		gridBagConstraints67.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientDOBLabel, gridBagConstraints67);
		
		this.patientDOBTextField
				.setText("this will be replaced by a date picker component!!!");
		GridBagConstraints gridBagConstraints68 = new GridBagConstraints();
		gridBagConstraints68.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints68.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints68.weightx = 1.0;
		gridBagConstraints68.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientDOBTextField, gridBagConstraints68);
		
		// Row 14: color label and text field.
		this.patientColorLabel.setText("color");
		GridBagConstraints gridBagConstraints69 = new GridBagConstraints();
		gridBagConstraints69.anchor = GridBagConstraints.EAST;
		gridBagConstraints69.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientColorLabel, gridBagConstraints69);
		GridBagConstraints gridBagConstraints70 = new GridBagConstraints();
		gridBagConstraints70.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints70.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints70.weightx = 1.0;
		gridBagConstraints70.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientColorTextField, gridBagConstraints70);
		
		// Row 15 starts here: the weight label, with a 10-pixel gap above to open the measurement
		// block.
		this.patientWeightLabel.setText("weight");
		GridBagConstraints gridBagConstraints71 = new GridBagConstraints();
		gridBagConstraints71.anchor = GridBagConstraints.EAST;
		gridBagConstraints71.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientWeightLabel, gridBagConstraints71);
		
		GridBagConstraints gridBagConstraints72 = new GridBagConstraints();
		// RELATIVE width makes the weight field the next-to-last cell of its row so
		// weightConverter, with REMAINDER, takes the last one. BOTH fill stretches the field to
		// the full row height, which is set by the taller of field and button.
		gridBagConstraints72.gridwidth = GridBagConstraints.RELATIVE;
		gridBagConstraints72.fill = GridBagConstraints.BOTH;
		gridBagConstraints72.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientWeightTextField, gridBagConstraints72);
		
		this.weightConverter.setText("weightC");
		// Clicks are forwarded to the private weightConverterActionPerformed. A JButton can hold
		// several listeners, so one added from outside through the public weightConverter field
		// runs alongside this one.
		this.weightConverter.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent evt) {
				weightConverterActionPerformed(evt);
			}
		});
		GridBagConstraints gridBagConstraints73 = new GridBagConstraints();
		gridBagConstraints73.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints73.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints73.anchor = GridBagConstraints.EAST;
		gridBagConstraints73.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.weightConverter, gridBagConstraints73);
		
		this.patientHeightLabel.setText("height");
		GridBagConstraints gridBagConstraints74 = new GridBagConstraints();
		// Explicit row 16, directly below the weight row at 15. From here down, rows 16 to 22 are
		// fixed indexes: inserting a row above means shifting these by hand, while the relative
		// rows above move on their own.
		gridBagConstraints74.gridx = 0;
		gridBagConstraints74.gridy = 16;
		gridBagConstraints74.anchor = GridBagConstraints.EAST;
		gridBagConstraints74.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientHeightLabel, gridBagConstraints74);
		GridBagConstraints gridBagConstraints75 = new GridBagConstraints();
		gridBagConstraints75.gridx = 1;
		gridBagConstraints75.gridy = 16;
		// gridwidth 3 from column 1 covers columns 1 to 3, matching the species and breed combos,
		// and leaves column 4 for heightConverter; BOTH fill matches the field to the row height.
		gridBagConstraints75.gridwidth = 3;
		gridBagConstraints75.fill = GridBagConstraints.BOTH;
		gridBagConstraints75.weightx = 1.0;
		gridBagConstraints75.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientHeightTextField, gridBagConstraints75);
		
		this.heightConverter.setText("heightC");
		// Clicks are forwarded to the private heightConverterActionPerformed, in the same way as
		// the weight button.
		this.heightConverter.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent evt) {
				heightConverterActionPerformed(evt);
			}
		});
		GridBagConstraints gridBagConstraints76 = new GridBagConstraints();
		gridBagConstraints76.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints76.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints76.anchor = GridBagConstraints.EAST;
		gridBagConstraints76.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.heightConverter, gridBagConstraints76);
		
		this.patientRelationshipLabel.setText("relationship");
		GridBagConstraints gridBagConstraints77 = new GridBagConstraints();
		// The relationship row is added before the RFID row yet placed below it, because explicit
		// gridy, not add order, picks the row: height is 16, RFID 17, relationship 18.
		gridBagConstraints77.gridx = 0;
		gridBagConstraints77.gridy = 18;
		gridBagConstraints77.anchor = GridBagConstraints.EAST;
		gridBagConstraints77.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientRelationshipLabel,
				gridBagConstraints77);
		
		GridBagConstraints gridBagConstraints78 = new GridBagConstraints();
		gridBagConstraints78.gridx = 1;
		gridBagConstraints78.gridy = 18;
		gridBagConstraints78.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints78.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints78.weightx = 1.0;
		gridBagConstraints78.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientRelationshipTextField,
				gridBagConstraints78);
		
		this.patientRFIDTagLabel.setText("rfid tag");
		GridBagConstraints gridBagConstraints79 = new GridBagConstraints();
		// Row 17, between height and relationship, even though it is added after the relationship
		// row.
		gridBagConstraints79.gridx = 0;
		gridBagConstraints79.gridy = 17;
		gridBagConstraints79.anchor = GridBagConstraints.EAST;
		gridBagConstraints79.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientRFIDTagLabel, gridBagConstraints79);
		
		GridBagConstraints gridBagConstraints80 = new GridBagConstraints();
		gridBagConstraints80.gridx = 1;
		gridBagConstraints80.gridy = 17;
		gridBagConstraints80.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints80.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints80.weightx = 1.0;
		gridBagConstraints80.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientRFIDTagTextField, gridBagConstraints80);
		
		this.patientIssuerOfPatientIdLabel.setText("issuer of patient id");
		GridBagConstraints gridBagConstraints81 = new GridBagConstraints();
		// Row 19: issuer label and text field.
		gridBagConstraints81.gridx = 0;
		gridBagConstraints81.gridy = 19;
		gridBagConstraints81.anchor = GridBagConstraints.EAST;
		gridBagConstraints81.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientIssuerOfPatientIdLabel,
				gridBagConstraints81);
		
		GridBagConstraints gridBagConstraints82 = new GridBagConstraints();
		gridBagConstraints82.gridx = 1;
		gridBagConstraints82.gridy = 19;
		gridBagConstraints82.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints82.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints82.weightx = 1.0;
		gridBagConstraints82.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientIssuerOfPatientIdTextField,
				gridBagConstraints82);
		
		this.patientTypeOfPatientIdLabel.setText("type of patient id");
		GridBagConstraints gridBagConstraints83 = new GridBagConstraints();
		// Row 20: the type label and its combo, which fills horizontally without weightx.
		gridBagConstraints83.gridx = 0;
		gridBagConstraints83.gridy = 20;
		gridBagConstraints83.anchor = GridBagConstraints.EAST;
		gridBagConstraints83.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientTypeOfPatientIdLabel,
				gridBagConstraints83);
		
		this.patientTypeOfPatientComboBox.setModel(new DefaultComboBoxModel(
				new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		GridBagConstraints gridBagConstraints84 = new GridBagConstraints();
		gridBagConstraints84.gridx = 1;
		gridBagConstraints84.gridy = 20;
		gridBagConstraints84.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints84.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints84.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientTypeOfPatientComboBox,
				gridBagConstraints84);
		
		this.patientReferringPhysicianNameLabel.setText("referring physician");
		GridBagConstraints gridBagConstraints85 = new GridBagConstraints();
		// Row 21: referring physician label and text field; the field has no weightx, so its width
		// comes from the weights of other rows sharing its columns.
		gridBagConstraints85.gridx = 0;
		gridBagConstraints85.gridy = 21;
		gridBagConstraints85.anchor = GridBagConstraints.EAST;
		gridBagConstraints85.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientReferringPhysicianNameLabel,
				gridBagConstraints85);
		
		GridBagConstraints gridBagConstraints86 = new GridBagConstraints();
		gridBagConstraints86.gridx = 1;
		gridBagConstraints86.gridy = 21;
		gridBagConstraints86.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints86.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints86.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientReferringPhysicianNameTextField,
				gridBagConstraints86);
		
		this.patientCommentsLabel.setText("patient comments");
		GridBagConstraints gridBagConstraints87 = new GridBagConstraints();
		gridBagConstraints87.gridx = 0;
		// Row 22: REMAINDER with anchor WEST puts the label alone at the left, as for the owner
		// comments label.
		gridBagConstraints87.gridy = 22;
		gridBagConstraints87.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints87.anchor = GridBagConstraints.WEST;
		gridBagConstraints87.insets = new Insets(10, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientCommentsLabel,
				gridBagConstraints87);
		
		// Same scrolling and wrapping setup as the owner comments: no horizontal bar, vertical bar
		// always shown, 100 by 100 minimum.
		this.patientCommentsScrollPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		this.patientCommentsScrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		this.patientCommentsScrollPane.setMinimumSize(new Dimension(100, 100));
		
		// 20 columns by 7 rows set the preferred size; longer text wraps and then scrolls
		// vertically.
		this.patientCommentsTextArea.setColumns(20);
		this.patientCommentsTextArea.setLineWrap(true);
		this.patientCommentsTextArea.setRows(7);
		this.patientCommentsScrollPane.setViewportView(this.patientCommentsTextArea);
		
		// No gridx or gridy, so the box is placed relatively; the REMAINDER on the comments label
		// ended row 22, so it lands on row 23, the last row of the field panel.
		GridBagConstraints gridBagConstraints88 = new GridBagConstraints();
		gridBagConstraints88.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints88.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints88.weightx = 1.0;
		gridBagConstraints88.insets = new Insets(0, 5, 5, 5);
		this.rightSideFieldPanel.add(this.patientCommentsScrollPane,
				gridBagConstraints88);
		
		// The patient field panel becomes the viewport view, so the whole patient list scrolls as
		// one unit.
		this.rightSideScrollPane.setViewportView(this.rightSideFieldPanel);
		
		// Row 1 of rightSidePanel and its only cell with weighty, so the scroll pane takes all
		// extra height while the top label and cancelButton keep natural height.
		GridBagConstraints gridBagConstraints89 = new GridBagConstraints();
		gridBagConstraints89.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints89.fill = GridBagConstraints.BOTH;
		gridBagConstraints89.weightx = 1.0;
		gridBagConstraints89.weighty = 1.0;
		gridBagConstraints89.insets = new Insets(0, 5, 5, 5);
		this.rightSidePanel.add(this.rightSideScrollPane, gridBagConstraints89);
		
		// Same fixed 100 by 40, non-focusable setup as okButton; it has no listener here either.
		this.cancelButton.setText("cancel text");
		this.cancelButton.setFocusable(false);
		this.cancelButton.setMargin(new Insets(2, 2, 2, 2));
		this.cancelButton.setMaximumSize(new Dimension(100, 40));
		this.cancelButton.setMinimumSize(new Dimension(100, 40));
		this.cancelButton.setPreferredSize(new Dimension(100, 40));
		GridBagConstraints gridBagConstraints90 = new GridBagConstraints();
		// Unlike okButton it has no REMAINDER and is anchored WEST; as the only cell in row 2 it
		// sits at the bottom-left of the right column.
		gridBagConstraints90.anchor = GridBagConstraints.WEST;
		gridBagConstraints90.weightx = 1.0;
		gridBagConstraints90.insets = new Insets(0, 5, 5, 5);
		this.rightSidePanel.add(this.cancelButton, gridBagConstraints90);
		
		// Added second, so BoxLayout places it to the right of leftSidePanel.
		add(this.rightSidePanel);
	}

	private void weightConverterActionPerformed(ActionEvent evt) {

	}

	private void heightConverterActionPerformed(ActionEvent evt) {

	}
}
