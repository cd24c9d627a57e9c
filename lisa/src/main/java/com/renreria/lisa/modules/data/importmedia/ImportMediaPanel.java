/*
 * Builds a patient-choice form: a label above a scrolling list, laid out in a GridBagLayout with
 * each part in its own full-width row. The constructor creates the parts, and
 * ImportMediaListModule then sets the label text, installs its own list model and reads the
 * selected entry once its dialog closes. The panel has no listeners, so all choice handling stays
 * with the caller.
 */
package com.renreria.lisa.modules.data.importmedia;

public class ImportMediaPanel extends javax.swing.JPanel {

    /**
     * Creates new form ImportMediaPanel
     */
    public ImportMediaPanel() {
        // The public fields stay null until this runs, and callers use topLabel and patientList
        // right after construction.
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        topLabel = new javax.swing.JLabel();
        listScrollPane = new javax.swing.JScrollPane();
        patientList = new javax.swing.JList();

        setLayout(new java.awt.GridBagLayout());

        topLabel.setText("top label");

        gridBagConstraints = new java.awt.GridBagConstraints();
        // REMAINDER ends the row after each component, so the label and the scroll pane stack in
        // one column.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(topLabel, gridBagConstraints);

        // ImportMediaListModule swaps this model for a DefaultListModel of its selection items
        // before the panel is shown.
        patientList.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        // Shows the list in a 450 by 100 scroll pane; longer lists scroll.
        patientList.setMinimumSize(new java.awt.Dimension(450, 100));
        listScrollPane.setPreferredSize(new java.awt.Dimension(450, 100));
        listScrollPane.setViewportView(patientList);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // The top inset is 0 because the label's bottom inset of 5 already separates the two rows.
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        add(listScrollPane, gridBagConstraints);

    }// </editor-fold>
    // Variables declaration
    public javax.swing.JScrollPane listScrollPane;
    /**
     * Public so the caller can set the model and read getSelectedValue after the dialog.
     */
    public javax.swing.JList patientList;
    public javax.swing.JLabel topLabel;
    // End of variables declaration
}
