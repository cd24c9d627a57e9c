/*
 * Builds a Swing editor form for a user record. A top row holds a selector combo box and a new
 * button. Four labelled rows follow for login name, full name, email and multi-line contact info,
 * and a bottom row holds update, delete, password and close buttons. The constructor creates and
 * places everything through initComponents, and this class attaches no listeners and loads no
 * data. All components sit in public fields, so other code can fill and read the fields and attach
 * actions to the buttons.
 */
package com.renreria.lisa.modules.user.editor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * UI for editing users.
 *
 */
public class UserGuiPanel extends JPanel {

    /** Creates new form UserGuiPanel. */
    public UserGuiPanel() {
        initComponents();
    }

    /**
     * The outer panel forms two columns. Labels take default constraints and land in the left
     * column, while each field or sub-panel has gridwidth REMAINDER and ends its row. The top row
     * and the button row are nested panels with their own GridBagLayout, so their controls do not
     * line up with the label and field columns.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        topPanel = new JPanel();
        selectorLabel = new JLabel();
        selectorComboBox = new JComboBox<>();
        newButton = new JButton();
        userLoginLabel = new JLabel();
        userLoginTextField = new JTextField();
        fullNameLabel = new JLabel();
        fullNameTextField = new JTextField();
        emailLabel = new JLabel();
        emailTextField = new JTextField();
        contactInfoLabel = new JLabel();
        contactInfoScrollPane = new JScrollPane();
        contactInfoTextArea = new JTextArea();
        buttonPanel = new JPanel();
        updateButton = new JButton();
        deleteButton = new JButton();
        passwordButton = new JButton();
        closeButton = new JButton();

        setLayout(new GridBagLayout());

        topPanel.setLayout(new GridBagLayout());

        selectorLabel.setText("selector");
        var gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        topPanel.add(selectorLabel, gridBagConstraints);

        // The selector starts with four fixed string items, and nothing in this class replaces
        // them.
        selectorComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        topPanel.add(selectorComboBox, gridBagConstraints);

        newButton.setText("new");
        // A non-focusable button does not take keyboard focus when clicked, so focus stays in
        // whichever text field held it. Every button in this panel is set the same way.
        newButton.setFocusable(false);
        newButton.setPreferredSize(new Dimension(150, 25));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        topPanel.add(newButton, gridBagConstraints);

        // The nested top panel spans the full row and is stretched across it. Its three controls
        // carry no weight, so they keep their preferred sizes and stay centred inside it.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(topPanel, gridBagConstraints);

        userLoginLabel.setFont(userLoginLabel.getFont());
        userLoginLabel.setText("user login name");
        gridBagConstraints = new GridBagConstraints();
        // The first label and field row has a 10-pixel top inset. The rows after it use a top
        // inset of 0, so this leaves a wider gap below the top panel.
        gridBagConstraints.insets = new Insets(10, 5, 5, 5);
        add(userLoginLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 5, 5, 5);
        add(userLoginTextField, gridBagConstraints);

        fullNameLabel.setFont(fullNameLabel.getFont());
        fullNameLabel.setText("full name");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        add(fullNameLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        add(fullNameTextField, gridBagConstraints);

        emailLabel.setText("email");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        add(emailLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        add(emailTextField, gridBagConstraints);

        contactInfoLabel.setText("contact info");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(10, 5, 5, 5);
        add(contactInfoLabel, gridBagConstraints);

        // Twenty columns by five rows gives the text area its preferred size. The scroll pane
        // around it shows scroll bars when the text outgrows the visible area.
        contactInfoTextArea.setColumns(20);
        contactInfoTextArea.setRows(5);
        contactInfoScrollPane.setViewportView(contactInfoTextArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // The contact info pane is the only component in the outer panel with a non-zero weighty.
        // When the panel grows taller, all the extra height goes to it, and the button row stays
        // pushed to the bottom.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        add(contactInfoScrollPane, gridBagConstraints);

        buttonPanel.setLayout(new GridBagLayout());

        updateButton.setText("update");
        updateButton.setFocusable(false);
        // All four action buttons ask for 100 by 40 pixels, so they show at equal size whenever
        // the layout can honour preferred sizes.
        updateButton.setPreferredSize(new Dimension(100, 40));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        buttonPanel.add(updateButton, gridBagConstraints);

        deleteButton.setText("delete");
        deleteButton.setFocusable(false);
        deleteButton.setPreferredSize(new Dimension(100, 40));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        buttonPanel.add(deleteButton, gridBagConstraints);

        passwordButton.setText("password");
        passwordButton.setFocusable(false);
        passwordButton.setPreferredSize(new Dimension(100, 40));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        buttonPanel.add(passwordButton, gridBagConstraints);

        closeButton.setText("close");
        closeButton.setFocusable(false);
        closeButton.setPreferredSize(new Dimension(100, 40));
        gridBagConstraints = new GridBagConstraints();
        // Close gets a 50-pixel left inset where the other buttons get 5, which sets it apart from
        // the three buttons that act on the user.
        gridBagConstraints.insets = new Insets(0, 50, 0, 5);
        buttonPanel.add(closeButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        // The 20-pixel top inset separates the button row from the contact area. Weightx and
        // horizontal fill stretch the button panel across the form, while its buttons stay centred
        // inside it.
        gridBagConstraints.insets = new Insets(20, 5, 5, 5);
        add(buttonPanel, gridBagConstraints);

    }//GEN-END:initComponents

    /**
     * These fields are public so other code can attach listeners and move data in and out of the
     * form. The combo box field is declared with a raw type, so items read from it come back as
     * Object.
     */
    public JPanel buttonPanel;
    public JButton closeButton;
    public JLabel contactInfoLabel;
    public JScrollPane contactInfoScrollPane;
    public JTextArea contactInfoTextArea;
    public JButton deleteButton;
    public JLabel emailLabel;
    public JTextField emailTextField;
    public JLabel fullNameLabel;
    public JTextField fullNameTextField;
    public JButton newButton;
    public JButton passwordButton;
    public JComboBox selectorComboBox;
    public JLabel selectorLabel;
    public JPanel topPanel;
    public JButton updateButton;
    public JLabel userLoginLabel;
    public JTextField userLoginTextField;
}
