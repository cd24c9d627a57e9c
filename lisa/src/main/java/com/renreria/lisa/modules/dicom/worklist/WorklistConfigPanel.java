/*
 * Lays out the worklist settings inside bottomPanel, which fills this panel. Row 0 holds a message
 * label. Rows 1 to 8 each hold a right-aligned label beside its editor. Row 9 holds the check box
 * and row 10 the validate button. Every component is public and none gets a listener here, so the
 * owning code sets and reads the values and reacts to the button. The check box gets no text here.
 */
package com.renreria.lisa.modules.dicom.worklist;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 *
 * Panel to provide configuration of the DICOM modality worklist query.
 * This consist of :
 * <OL><LI>Worklist server AET, IP address and port</LI>
 *     <LI>Query date and modality</LI>
 *     <LI>Local AET</LI>
 *     <LI>Response wait and file write times</LI>
 *     <LI>Confirm choice and a validate button</LI>
 *   </OL>
 */
public class WorklistConfigPanel extends JPanel {

    /** Modalities offered; "ALL" queries every modality. */
    private static final String[] MODALITIES = { "ALL", "CR", "DX", "IO", "PX", "MG", "OT", "XA" };

    /** Creates new form WorklistConfigPanel */
    public WorklistConfigPanel() {
        initComponents();
    }

    /**
     * The label sits in column 0, anchored east. The field starts in column 1 with gridwidth
     * REMAINDER, so it ends the row, and its weightx of 1.0 gives it all extra width. The
     * JComponent parameters let the modality combo box share the same row shape as the text
     * fields.
     */
    private void addRow(javax.swing.JComponent label, javax.swing.JComponent field, int row) {
        java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = java.awt.GridBagConstraints.EAST;
        c.insets = new java.awt.Insets(5, 5, 5, 5);
        bottomPanel.add(label, c);
        c = new java.awt.GridBagConstraints();
        c.gridx = 1;
        c.gridy = row;
        c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets = new java.awt.Insets(5, 5, 5, 5);
        bottomPanel.add(field, c);
    }

    private void initComponents() {
        bottomPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        AETLabel = new javax.swing.JLabel();
        AETTextField = new javax.swing.JTextField();
        IPLabel = new javax.swing.JLabel();
        IPTextField = new javax.swing.JTextField();
        portLabel = new javax.swing.JLabel();
        portTextField = new javax.swing.JTextField();
        DateLabel = new javax.swing.JLabel();
        DateTextField = new javax.swing.JTextField();
        ModalityLabel = new javax.swing.JLabel();
        // The combo box shows MODALITIES in array order and selects the first item, "ALL", until
        // something else is chosen.
        ModalityComboBox = new javax.swing.JComboBox(MODALITIES);
        LocalAETLabel = new javax.swing.JLabel();
        LocalAETField = new javax.swing.JTextField();
        responseWaitTimeLabel = new javax.swing.JLabel();
        responseWaitTimeField = new javax.swing.JTextField();
        responseWriteTimeLabel = new javax.swing.JLabel();
        responseWriteTimeField = new javax.swing.JTextField();
        ConfirmCheckbox = new javax.swing.JCheckBox();
        validateButton = new javax.swing.JButton();

        setLayout(new java.awt.GridBagLayout());
        bottomPanel.setLayout(new java.awt.GridBagLayout());

        jLabel1.setText("message");
        java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        // The message label spans both columns and has only a 5-pixel left inset, so it sits
        // tighter than the rows below.
        c.insets = new java.awt.Insets(0, 5, 0, 0);
        bottomPanel.add(jLabel1, c);

        AETLabel.setText("AET");
        IPLabel.setText("IP");
        portLabel.setText("port");
        DateLabel.setText("date");
        ModalityLabel.setText("modality");
        LocalAETLabel.setText("local AET");
        responseWaitTimeLabel.setText("wait");
        responseWriteTimeLabel.setText("write");
        for (javax.swing.JLabel l : new javax.swing.JLabel[] { AETLabel, IPLabel, portLabel, DateLabel, ModalityLabel,
                LocalAETLabel, responseWaitTimeLabel, responseWriteTimeLabel }) {
            l.setHorizontalAlignment(SwingConstants.RIGHT);
        }
        for (javax.swing.JTextField f : new javax.swing.JTextField[] { AETTextField, IPTextField, portTextField,
                DateTextField, LocalAETField, responseWaitTimeField, responseWriteTimeField }) {
            // Thirty columns sets each text field's preferred width, and that width sets the width
            // of column 1. The combo box is not in this list, but its HORIZONTAL fill stretches it
            // to that same column width.
            f.setColumns(30);
        }

        addRow(AETLabel, AETTextField, 1);
        addRow(IPLabel, IPTextField, 2);
        addRow(portLabel, portTextField, 3);
        addRow(DateLabel, DateTextField, 4);
        addRow(ModalityLabel, ModalityComboBox, 5);
        addRow(LocalAETLabel, LocalAETField, 6);
        addRow(responseWaitTimeLabel, responseWaitTimeField, 7);
        addRow(responseWriteTimeLabel, responseWriteTimeField, 8);

        c = new java.awt.GridBagConstraints();
        // The check box and the button go in column 1, anchored west, so their left edges line up
        // with the editors rather than with the labels.
        c.gridx = 1;
        c.gridy = 9;
        c.anchor = java.awt.GridBagConstraints.WEST;
        c.insets = new java.awt.Insets(5, 5, 5, 5);
        bottomPanel.add(ConfirmCheckbox, c);

        validateButton.setText("validate");
        c = new java.awt.GridBagConstraints();
        c.gridx = 1;
        c.gridy = 10;
        c.anchor = java.awt.GridBagConstraints.WEST;
        c.insets = new java.awt.Insets(5, 5, 5, 5);
        bottomPanel.add(validateButton, c);

        // With fill BOTH and both weights at 1.0, bottomPanel takes the whole area of this panel.
        // No row inside bottomPanel has weighty, so its grid keeps its preferred height and stays
        // centred vertically.
        c = new java.awt.GridBagConstraints();
        c.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        c.fill = java.awt.GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        add(bottomPanel, c);
    }

    public javax.swing.JLabel AETLabel;
    public javax.swing.JTextField AETTextField;
    public javax.swing.JCheckBox ConfirmCheckbox;
    public javax.swing.JLabel DateLabel;
    public javax.swing.JTextField DateTextField;
    public javax.swing.JLabel IPLabel;
    public javax.swing.JTextField IPTextField;
    public javax.swing.JLabel LocalAETLabel;
    public javax.swing.JTextField LocalAETField;
    public javax.swing.JComboBox ModalityComboBox;
    public javax.swing.JLabel ModalityLabel;
    public javax.swing.JPanel bottomPanel;
    public javax.swing.JLabel jLabel1;
    public javax.swing.JLabel portLabel;
    public javax.swing.JTextField portTextField;
    public javax.swing.JLabel responseWaitTimeLabel;
    public javax.swing.JTextField responseWaitTimeField;
    public javax.swing.JLabel responseWriteTimeLabel;
    public javax.swing.JTextField responseWriteTimeField;
    public javax.swing.JButton validateButton;
}
