/*
 * Builds a Swing login form. A framed message line sits on top, then a user combo box and a
 * password field, each with a right-aligned label. Below them come a centred pair of login and
 * exit buttons and a framed message line at the bottom. The constructor creates and places every
 * component through initComponents and attaches no listeners. The public fields let other code set
 * the texts, fill the user list, read the entered password and react to the buttons.
 */
package com.renreria.lisa.modules.user.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

public class LoginPanel extends JPanel {

    /** Creates new form LoginPanel */
    public LoginPanel() {
        initComponents();
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        messageLabel = new JLabel();
        userFieldLabel = new JLabel();
        userComboBox = new JComboBox<>();
        passwordFieldLabel = new JLabel();
        passwordField = new JPasswordField();
        buttonPanel = new JPanel();
        loginButton = new JButton();
        exitButton = new JButton();
        bottomMessageLabel = new JLabel();

        setLayout(new GridBagLayout());

        // Centred text inside a titled border with an empty title draws a frame around the message
        // line. The bottom message label is set up the same way.
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        messageLabel.setText("messageLabel");
        messageLabel.setBorder(BorderFactory.createTitledBorder(""));
        var gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        add(messageLabel, gridBagConstraints);

        userFieldLabel.setText("userFieldLabel");
        gridBagConstraints = new GridBagConstraints();
        // EAST anchoring pushes each label against its field. This matters because the label
        // column is as wide as its widest label.
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        add(userFieldLabel, gridBagConstraints);

        userComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        // The field gets no left inset because the label's 10-pixel right inset already spaces the
        // pair.
        gridBagConstraints.insets = new Insets(10, 0, 0, 10);
        add(userComboBox, gridBagConstraints);

        passwordFieldLabel.setText("passwordFieldLabel");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        add(passwordFieldLabel, gridBagConstraints);

        passwordField.setColumns(15);
        // The password field starts out holding this literal text instead of being empty.
        passwordField.setText("passwordField");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 0, 0, 10);
        add(passwordField, gridBagConstraints);

        buttonPanel.setLayout(new GridBagLayout());

        loginButton.setText("Login");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        buttonPanel.add(loginButton, gridBagConstraints);

        exitButton.setText("Exit");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        buttonPanel.add(exitButton, gridBagConstraints);

        // The button panel spans the row without fill, so it keeps its preferred width and is
        // centred. The EAST and WEST anchors inside it only take effect if its cells grow wider
        // than the buttons.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        add(buttonPanel, gridBagConstraints);

        bottomMessageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        bottomMessageLabel.setText("messageLabel2");
        bottomMessageLabel.setBorder(BorderFactory.createTitledBorder(""));
        gridBagConstraints = new GridBagConstraints();
        // A gridwidth of 2 covers both the label and field columns. Because the form has only two
        // columns, this reaches the same right edge as REMAINDER would, and horizontal fill
        // stretches the label across both.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        add(bottomMessageLabel, gridBagConstraints);

    }//GEN-END:initComponents

    public JPanel buttonPanel;
    public JLabel bottomMessageLabel;
    public JButton exitButton;
    public JButton loginButton;
    public JLabel messageLabel;
    public JPasswordField passwordField;
    public JLabel passwordFieldLabel;
    public JComboBox userComboBox;
    public JLabel userFieldLabel;
}
