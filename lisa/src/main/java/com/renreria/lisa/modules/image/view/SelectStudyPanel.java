/*
 * Lays out a message label above a study combo box in a GridBagLayout, each on its own row;
 * callers can replace the placeholder text and items through the two public fields.
 */
package com.renreria.lisa.modules.image.view;

public class SelectStudyPanel extends javax.swing.JPanel
{

    /** Creates new form SelectStudyPanel */
    public SelectStudyPanel()
    {
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        messageLabel = new javax.swing.JLabel();
        studyComboBox = new javax.swing.JComboBox();
        
        setLayout(new java.awt.GridBagLayout());
        
        messageLabel.setText("message label");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        // REMAINDER ends the row after each component, so the combo box goes below the label.
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        // The label stretches across the full width, while the combo box has no fill and stays
        // centred at its preferred width.
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(5, 5, 5, 5);
        add(messageLabel, gridBagConstraints1);
        
        // Four placeholder items, shown until a caller sets another model.
        studyComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(5, 5, 5, 5);
        add(studyComboBox, gridBagConstraints2);
        
    }//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    public javax.swing.JLabel messageLabel;
    public javax.swing.JComboBox studyComboBox;
    // End of variables declaration//GEN-END:variables

}
