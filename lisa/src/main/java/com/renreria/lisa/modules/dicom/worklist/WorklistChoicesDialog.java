/*
 * Builds a dialog with a title row, four label/text-field rows and a bottom button, all in one
 * GridBagLayout. The labels, title and button get no text here. No component gets a listener.
 * Every component is public, so the caller fills them in and reacts to them.
 */
package com.renreria.lisa.modules.dicom.worklist;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingConstants;

/**
 * Asks for the worklist search criteria: patient name, patient id, accession number and
 * procedure. WorklistModule sets the texts and listens to the enter button.
 */
public class WorklistChoicesDialog extends JDialog {

    /** Creates new form WorklistChoicesDialog */
    public WorklistChoicesDialog(JFrame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /**
     * Puts the label in column 0, anchored east, and the field in column 1 of the given row. Only
     * the field has weightx 1.0, so when the dialog widens the field grows and the label does not.
     * Setting 12 columns gives the field its preferred width.
     */
    private void addRow(javax.swing.JLabel label, javax.swing.JTextField field, int row) {
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = java.awt.GridBagConstraints.EAST;
        c.insets = new java.awt.Insets(5, 5, 5, 5);
        getContentPane().add(label, c);
        field.setColumns(12);
        c = new java.awt.GridBagConstraints();
        c.gridx = 1;
        c.gridy = row;
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets = new java.awt.Insets(5, 5, 5, 5);
        getContentPane().add(field, c);
    }

    private void initComponents() {
        TitleLabel = new javax.swing.JLabel();
        nameLabel = new javax.swing.JLabel();
        nameTextField = new javax.swing.JTextField();
        idLabel = new javax.swing.JLabel();
        idTextField = new javax.swing.JTextField();
        accessionLabel = new javax.swing.JLabel();
        accessionTextField = new javax.swing.JTextField();
        procedureLabel = new javax.swing.JLabel();
        procedureTextField = new javax.swing.JTextField();
        enterButton = new javax.swing.JButton();

        // Closing from the window decoration disposes the dialog instead of only hiding it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new java.awt.GridBagLayout());

        java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        // Spanning both columns centres the title across the label and field columns.
        c.gridwidth = 2;
        c.insets = new java.awt.Insets(5, 5, 5, 5);
        getContentPane().add(TitleLabel, c);

        addRow(nameLabel, nameTextField, 1);
        addRow(idLabel, idTextField, 2);
        addRow(accessionLabel, accessionTextField, 3);
        addRow(procedureLabel, procedureTextField, 4);

        c = new java.awt.GridBagConstraints();
        c.gridx = 0;
        c.gridy = 5;
        c.gridwidth = 2;
        c.insets = new java.awt.Insets(5, 5, 5, 5);
        getContentPane().add(enterButton, c);
        // Enter in any text field triggers the button's action listeners, the same as clicking it.
        getRootPane().setDefaultButton(enterButton);
        // pack must run after every row is added, so the dialog takes their combined preferred
        // size.
        pack();
    }

    public javax.swing.JLabel TitleLabel;
    public javax.swing.JLabel nameLabel;
    public javax.swing.JTextField nameTextField;
    public javax.swing.JLabel idLabel;
    public javax.swing.JTextField idTextField;
    public javax.swing.JLabel accessionLabel;
    public javax.swing.JTextField accessionTextField;
    public javax.swing.JLabel procedureLabel;
    public javax.swing.JTextField procedureTextField;
    public javax.swing.JButton enterButton;
}
