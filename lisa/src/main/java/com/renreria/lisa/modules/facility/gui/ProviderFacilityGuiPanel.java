/*
 * Builds a form with three parts in one GridBagLayout. A selector row sits at the top. Fourteen
 * label/text-field rows follow. A row of update, delete and close buttons sits at the bottom.
 * Every component is public and gets no listener here, so the owning code fills the combo box,
 * moves data into and out of the fields and handles the buttons. Each row ends with a REMAINDER
 * constraint, so rows stack in the order they are added.
 */
package com.renreria.lisa.modules.facility.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * UI for editing facilities and providers. The facility editor hides the
 * rows it does not use and relabels the others.
 */
public class ProviderFacilityGuiPanel extends JPanel {

    /** Creates new form ProviderFacilityGuiPanel. */
    public ProviderFacilityGuiPanel() {
        initComponents();
    }

    /**
     * Rows top to bottom are topPanel, one label/field row per field and buttonPanel.
     */
    private void initComponents() {
        topPanel = new JPanel();
        selectorLabel = new JLabel("selector");
        selectorComboBox = new JComboBox();
        newButton = new JButton("new");
        buttonPanel = new JPanel();
        updateButton = new JButton("update");
        deleteButton = new JButton("delete");
        closeButton = new JButton("close");

        setLayout(new GridBagLayout());
        topPanel.setLayout(new GridBagLayout());

        // No gridx is set on the three topPanel cells, so they go left to right in the order
        // added: label, combo box, new button.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        topPanel.add(selectorLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        topPanel.add(selectorComboBox, gridBagConstraints);

        // A non-focusable button does not take keyboard focus when clicked, so focus stays where
        // it was.
        newButton.setFocusable(false);
        newButton.setPreferredSize(new Dimension(150, 25));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        topPanel.add(newButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        // REMAINDER closes the first row with topPanel. HORIZONTAL fill stretches it across the
        // full width set by the field rows below.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(topPanel, gridBagConstraints);

        idLabel = new JLabel("id");
        // Each addRow call appends one row below the last, so the order of these calls is the
        // order on screen. Moving a call moves its row.
        idTextField = addRow(idLabel);
        titleLabel = new JLabel("title");
        titleTextField = addRow(titleLabel);
        firstNameLabel = new JLabel("first name");
        firstNameTextField = addRow(firstNameLabel);
        middleNameLabel = new JLabel("middle name");
        middleNameTextField = addRow(middleNameLabel);
        lastNameLabel = new JLabel("last name");
        lastNameTextField = addRow(lastNameLabel);
        addr1Label = new JLabel("address 1");
        addr1TextField = addRow(addr1Label);
        addr2Label = new JLabel("address 2");
        addr2TextField = addRow(addr2Label);
        cityLabel = new JLabel("city");
        cityTextField = addRow(cityLabel);
        stateLabel = new JLabel("state");
        stateTextField = addRow(stateLabel);
        zipLabel = new JLabel("zip");
        zipTextField = addRow(zipLabel);
        phoneLabel = new JLabel("phone");
        phoneTextField = addRow(phoneLabel);
        faxLabel = new JLabel("fax");
        faxTextField = addRow(faxLabel);
        emailLabel = new JLabel("email");
        emailTextField = addRow(emailLabel);
        websiteLabel = new JLabel("website");
        websiteTextField = addRow(websiteLabel);

        buttonPanel.setLayout(new GridBagLayout());
        for (JButton button : new JButton[] { updateButton, deleteButton, closeButton }) {
            button.setFocusable(false);
            // All three buttons share a fixed preferred size of 100 by 40, so they match whatever
            // their text.
            button.setPreferredSize(new Dimension(100, 40));
            gridBagConstraints = new GridBagConstraints();
            // The 50-pixel left inset sets close apart from the editing buttons.
            gridBagConstraints.insets = new Insets(0, button == closeButton ? 50 : 5, 0, 5);
            buttonPanel.add(button, gridBagConstraints);
        }

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        // The button row is the only one with weighty, so it takes all spare height. The NORTH
        // anchor keeps the buttons directly under the last field rather than centred in that
        // space.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(20, 5, 5, 5);
        add(buttonPanel, gridBagConstraints);
    }

    /**
     * Adds one label/field row and returns the field.
     */
    private JTextField addRow(JLabel label) {
        // No gridy is set. Because the previous row ended with REMAINDER, the label starts a new
        // row. The label column takes the width of the widest label, and the fields, with weightx
        // 1.0, take any extra width.
        JTextField field = new JTextField();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        add(label, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        add(field, gridBagConstraints);
        return field;
    }

    /**
     * The components are public so that callers can read values and attach listeners directly.
     */
    public JPanel topPanel;
    public JLabel selectorLabel;
    public JComboBox selectorComboBox;
    public JButton newButton;
    public JPanel buttonPanel;
    public JButton updateButton;
    public JButton deleteButton;
    public JButton closeButton;
    public JLabel idLabel;
    public JTextField idTextField;
    public JLabel titleLabel;
    public JTextField titleTextField;
    public JLabel firstNameLabel;
    public JTextField firstNameTextField;
    public JLabel middleNameLabel;
    public JTextField middleNameTextField;
    public JLabel lastNameLabel;
    public JTextField lastNameTextField;
    public JLabel addr1Label;
    public JTextField addr1TextField;
    public JLabel addr2Label;
    public JTextField addr2TextField;
    public JLabel cityLabel;
    public JTextField cityTextField;
    public JLabel stateLabel;
    public JTextField stateTextField;
    public JLabel zipLabel;
    public JTextField zipTextField;
    public JLabel phoneLabel;
    public JTextField phoneTextField;
    public JLabel faxLabel;
    public JTextField faxTextField;
    public JLabel emailLabel;
    public JTextField emailTextField;
    public JLabel websiteLabel;
    public JTextField websiteTextField;
}
