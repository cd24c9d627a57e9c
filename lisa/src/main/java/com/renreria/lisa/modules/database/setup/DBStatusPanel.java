/*
 * Builds a bordered panel with a status label that takes up all spare space, and a cancel toggle
 * button at its lower right. Both are public fields for other code to update.
 */
package com.renreria.lisa.modules.database.setup;

public class DBStatusPanel extends javax.swing.JPanel {
    
    /** Creates new form DBStatusPanel */
    public DBStatusPanel() {
        initComponents();
    }

    
    
    private void initComponents() {

        statusLabel = new javax.swing.JLabel();
        // A toggle button stays selected after a click, so its state can later be read with
        // isSelected.
        cancelButton = new javax.swing.JToggleButton();

        setLayout(new java.awt.GridBagLayout());

        setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        statusLabel.setText("status info will display here...");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        // REMAINDER ends the first row, so the button starts a second one. The weights of 1.0 give
        // this row and column all extra space.
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(10, 10, 10, 10);
        add(statusLabel, gridBagConstraints1);

        cancelButton.setText("cancel button text");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        // The label made the single column full width, so EAST puts the button at the right edge.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
        add(cancelButton, gridBagConstraints);

    }

    
    public javax.swing.JToggleButton cancelButton;
    public javax.swing.JLabel statusLabel;

}
