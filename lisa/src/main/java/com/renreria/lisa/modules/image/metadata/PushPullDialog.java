/*
 * Builds a Swing panel that asks for a MetaTreatment name: an empty bordered icon area on top, a
 * label and a text field in the middle, and OK and Cancel buttons at the bottom. The constructor
 * does all of the building through initComponents. Each of the three sub-panels is added with a
 * REMAINDER grid width, so they stack in one column. Every component is a public field, so code
 * outside the class can read the typed name from nameField and attach listeners to the buttons.
 */
package com.renreria.lisa.modules.image.metadata;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog which asks the user to enter a name for a MetaTreatment.
 *
 */
public class PushPullDialog extends JPanel {

    /**
     * All fields are public and are assigned only by initComponents, which the constructor calls,
     * so they are non-null once construction returns.
     */
    public JPanel buttonPanel;
    public JButton cancelButton;
    public JPanel iconPanel;
    public JLabel jLabel1;
    public JTextField nameField;
    public JButton okButton;
    public JPanel textPanel;

    public PushPullDialog() {
        initComponents();
    }

    private void initComponents() {
        iconPanel = new javax.swing.JPanel();
        textPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        nameField = new javax.swing.JTextField();
        buttonPanel = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        // With GridBagLayout, the constraints objects below decide the rows, so any added
        // component needs its own constraints to keep the single-column stacking.
        setLayout(new java.awt.GridBagLayout());

        setBorder(javax.swing.BorderFactory.createEmptyBorder(3, 3, 3, 3));
        setAlignmentX(0.0F);
        iconPanel.setLayout(new javax.swing.BoxLayout(iconPanel, javax.swing.BoxLayout.X_AXIS));

        iconPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        iconPanel.setMaximumSize(new java.awt.Dimension(32767, 74));
        iconPanel.setMinimumSize(new java.awt.Dimension(130, 130));
        iconPanel.setPreferredSize(new java.awt.Dimension(130, 130));
        java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
        // REMAINDER ends the row after this component, which puts the text panel on the next row
        // rather than beside the icon area.
        gridBagConstraints6.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints6.insets = new java.awt.Insets(5, 5, 5, 5);
        add(iconPanel, gridBagConstraints6);

        textPanel.setLayout(new java.awt.GridBagLayout());

        // A maximum width of Integer.MAX_VALUE leaves the width unbounded while the height stays
        // capped near one text row.
        textPanel.setMaximumSize(new java.awt.Dimension(2147483647, 35));
        textPanel.setMinimumSize(new java.awt.Dimension(600, 34));
        jLabel1.setText("Enter a MetaTreatment Name:");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(5, 5, 5, 5);
        textPanel.add(jLabel1, gridBagConstraints1);

        // This is real text rather than a hint, so reading nameField without any user edit returns
        // "MetaTreatment Name".
        nameField.setText("MetaTreatment Name");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        textPanel.add(nameField, gridBagConstraints);

        java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints5.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(textPanel, gridBagConstraints5);

        // The two buttons get default constraints with no REMAINDER, so OK and Cancel share a
        // single row, left to right.
        buttonPanel.setLayout(new java.awt.GridBagLayout());

        okButton.setText("OK");
        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        // The top inset is 0, so the buttons sit directly under the text panel's own bottom inset
        // instead of adding a second gap.
        gridBagConstraints2.insets = new java.awt.Insets(0, 5, 5, 5);
        buttonPanel.add(okButton, gridBagConstraints2);

        cancelButton.setText("Cancel");
        // The anonymous listener only forwards the event to the private handler below.
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    cancelButtonActionPerformed(evt);
                }
            });
        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.insets = new java.awt.Insets(0, 5, 5, 5);
        buttonPanel.add(cancelButton, gridBagConstraints3);

        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints4.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // A weightx of 1 lets the button panel take the extra width; the buttons have no fill and
        // keep the default CENTER anchor, so they stay centred.
        gridBagConstraints4.weightx = 1.0;
        add(buttonPanel, gridBagConstraints4);
    }

    private void cancelButtonActionPerformed(
        java.awt.event.ActionEvent evt) {
    }
}
