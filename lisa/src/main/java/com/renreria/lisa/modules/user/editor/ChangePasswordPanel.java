/*
 * Lays out a small Swing form with three rows, each a text label followed by a password field, for
 * the current password, the new password and a repeated new password. The constructor builds all
 * components at once through initComponents. The components sit in public fields, so code outside
 * the panel can read the entered passwords and change the labels.
 */
package com.renreria.lisa.modules.user.editor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Form to change passwords.
 */
public class ChangePasswordPanel extends JPanel {

    /** Creates new form ChangePasswordPanel. */
    public ChangePasswordPanel() {
        initComponents();
    }

    /**
     * Each row is a label followed by a field. The label uses default constraints, so
     * GridBagLayout puts it in the next free cell. The field's gridwidth is REMAINDER, which
     * closes the row, so the next label starts a new one.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        currentLabel = new JLabel();
        currentPasswordField = new JPasswordField();
        newLabel = new JLabel();
        newPasswordField = new JPasswordField();
        verifyLabel = new JLabel();
        verifyPasswordField = new JPasswordField();

        setLayout(new GridBagLayout());

        currentLabel.setText("current password");
        var gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(currentLabel, gridBagConstraints);

        // Fifteen columns only sets the field's preferred width. The fill and weight below can
        // still make it wider.
        currentPasswordField.setColumns(15);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // The fields have a weightx of 1.0 and the labels keep the default 0. When the panel is
        // widened, the field column takes all the extra width and the labels stay at their
        // preferred width.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(currentPasswordField, gridBagConstraints);

        newLabel.setText("new");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(newLabel, gridBagConstraints);

        newPasswordField.setColumns(15);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(newPasswordField, gridBagConstraints);

        verifyLabel.setText("verify");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(verifyLabel, gridBagConstraints);

        verifyPasswordField.setColumns(15);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(verifyPasswordField, gridBagConstraints);

    }//GEN-END:initComponents

    public JLabel currentLabel;
    public JPasswordField currentPasswordField;
    public JLabel newLabel;
    public JPasswordField newPasswordField;
    public JLabel verifyLabel;
    public JPasswordField verifyPasswordField;
}
