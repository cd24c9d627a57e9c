/*
 * Builds the Swing form for the receiver service's settings: a message line, address, port and AET
 * text fields, and an auto-start checkbox. The constructor lays everything out once in an inner
 * bottomPanel, a two-column grid of labels and stretching inputs that fills the outer panel.
 * Unlike the rebuild form, it sets no preferred sizes and has no button, so its size comes from
 * its children. The panel holds no values itself; the widgets are public fields, and any code that
 * loads or reads the settings does so through them.
 */
package com.renreria.lisa.modules.dicom.receiver;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;
import javax.swing.JPanel;

/**
 *
 * Panel to provide configuration of DicomReceive service.
 * This consist of :
 * <OL><LI>Address</LI>
 *     <LI>Port</LI>
 *     <LI>AET (Application Entity Title)</LI>
 *     <LI>Auto start</LI>
 *   </OL>
 */
public class DicomReceiveConfigPanel extends JPanel {
    
    
    /** Creates new form DicomReceiveConfigPanel */
    public DicomReceiveConfigPanel() {
        // All widgets are created and placed here; every text field starts empty and the checkbox
        // unchecked.
        initComponents();
        
    }
    
     
 
    private void initComponents() {
        bottomPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        autoStartEnableCheckBox = new javax.swing.JCheckBox();
        autoStartEnableLabel = new javax.swing.JLabel();
        addressLabel = new javax.swing.JLabel();
        addressTextField = new javax.swing.JTextField();
        portLabel = new javax.swing.JLabel();
        portTextField = new javax.swing.JTextField();
        AETLabel = new javax.swing.JLabel();
        AETTextField = new javax.swing.JTextField();

        setLayout(new java.awt.GridBagLayout());

        bottomPanel.setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(jLabel1.getFont());
        jLabel1.setText("message");
        // Row 0 carries a placeholder text across both columns, with a 5-pixel left inset and no
        // vertical padding.
        java.awt.GridBagConstraints gridBagConstraints22 = new java.awt.GridBagConstraints();
        gridBagConstraints22.gridx = 0;
        gridBagConstraints22.gridy = 0;
        gridBagConstraints22.gridwidth = 2;
        gridBagConstraints22.insets = new java.awt.Insets(0, 5, 0, 0);
        bottomPanel.add(jLabel1, gridBagConstraints22);

        // Components are added in a different order from their rows. GridBagLayout places each one
        // by its gridx and gridy, so this checkbox, added second, still shows on row 4. Its
        // cleared border and margin let the box start at the fields' 5-pixel inset.
        autoStartEnableCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        autoStartEnableCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        java.awt.GridBagConstraints gridBagConstraints29 = new java.awt.GridBagConstraints();
        gridBagConstraints29.gridx = 1;
        gridBagConstraints29.gridy = 4;
        gridBagConstraints29.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints29.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints29.insets = new java.awt.Insets(5, 5, 5, 5);
        bottomPanel.add(autoStartEnableCheckBox, gridBagConstraints29);

        autoStartEnableLabel.setFont(autoStartEnableLabel.getFont());
        autoStartEnableLabel.setText("auto start");
        java.awt.GridBagConstraints gridBagConstraints30 = new java.awt.GridBagConstraints();
        gridBagConstraints30.gridx = 0;
        gridBagConstraints30.gridy = 4;
        // This label is the only one without right alignment. Fill HORIZONTAL stretches it across
        // column 0, which leaves the EAST anchor with no effect, so its text starts at the label's
        // default leading edge.
        gridBagConstraints30.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints30.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints30.insets = new java.awt.Insets(5, 5, 5, 5);
        bottomPanel.add(autoStartEnableLabel, gridBagConstraints30);

        addressLabel.setFont(addressLabel.getFont());
        addressLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        addressLabel.setText("address");
        // The address, port and AET labels are anchored EAST and right-aligned so each ends beside
        // its field. Rows 1 to 3 hold these three pairs and row 4 the auto-start pair.
        java.awt.GridBagConstraints gridBagConstraints31 = new java.awt.GridBagConstraints();
        gridBagConstraints31.gridx = 0;
        gridBagConstraints31.gridy = 1;
        gridBagConstraints31.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints31.insets = new java.awt.Insets(5, 5, 5, 5);
        bottomPanel.add(addressLabel, gridBagConstraints31);

        addressTextField.setColumns(50);
        java.awt.GridBagConstraints gridBagConstraints32 = new java.awt.GridBagConstraints();
        gridBagConstraints32.gridx = 1;
        gridBagConstraints32.gridy = 1;
        // REMAINDER ends the field's row, and the field stretches because its
        // weightx is 1.0.
        gridBagConstraints32.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints32.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints32.weightx = 1.0;
        gridBagConstraints32.insets = new java.awt.Insets(5, 5, 5, 5);
        bottomPanel.add(addressTextField, gridBagConstraints32);

        portLabel.setFont(portLabel.getFont());
        portLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        portLabel.setText("port");
        java.awt.GridBagConstraints gridBagConstraints33 = new java.awt.GridBagConstraints();
        gridBagConstraints33.gridx = 0;
        gridBagConstraints33.gridy = 2;
        gridBagConstraints33.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints33.insets = new java.awt.Insets(5, 5, 5, 5);
        bottomPanel.add(portLabel, gridBagConstraints33);

        // The port is plain text, fifty columns wide like the other fields, and nothing in this
        // panel limits it to digits or a port range.
        portTextField.setColumns(50);
        java.awt.GridBagConstraints gridBagConstraints34 = new java.awt.GridBagConstraints();
        gridBagConstraints34.gridx = 1;
        gridBagConstraints34.gridy = 2;
        gridBagConstraints34.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints34.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints34.weightx = 1.0;
        gridBagConstraints34.insets = new java.awt.Insets(5, 5, 5, 5);
        bottomPanel.add(portTextField, gridBagConstraints34);

        AETLabel.setFont(AETLabel.getFont());
        AETLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        AETLabel.setText("AET");
        java.awt.GridBagConstraints gridBagConstraints35 = new java.awt.GridBagConstraints();
        gridBagConstraints35.gridx = 0;
        gridBagConstraints35.gridy = 3;
        gridBagConstraints35.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints35.insets = new java.awt.Insets(5, 5, 5, 5);
        bottomPanel.add(AETLabel, gridBagConstraints35);

        AETTextField.setColumns(50);
        java.awt.GridBagConstraints gridBagConstraints36 = new java.awt.GridBagConstraints();
        gridBagConstraints36.gridx = 1;
        gridBagConstraints36.gridy = 3;
        gridBagConstraints36.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints36.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints36.weightx = 1.0;
        gridBagConstraints36.insets = new java.awt.Insets(5, 5, 5, 5);
        bottomPanel.add(AETTextField, gridBagConstraints36);

        // Only the inner panel is added to this panel. REMAINDER, weights of 1.0 in both
        // directions and fill BOTH make it take all the space the surrounding container gives.
        java.awt.GridBagConstraints gridBagConstraints37 = new java.awt.GridBagConstraints();
        gridBagConstraints37.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints37.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints37.weightx = 1.0;
        gridBagConstraints37.weighty = 1.0;
        add(bottomPanel, gridBagConstraints37);

    }
    
    /**
     * There are no accessors, so callers read and write the address, port, AET and auto-start
     * values straight from these widgets.
     */
    public javax.swing.JLabel AETLabel;
    public javax.swing.JTextField AETTextField;
    public javax.swing.JLabel addressLabel;
    public javax.swing.JTextField addressTextField;
    public javax.swing.JCheckBox autoStartEnableCheckBox;
    public javax.swing.JLabel autoStartEnableLabel;
    public javax.swing.JPanel bottomPanel;
    public javax.swing.JLabel jLabel1;
    public javax.swing.JLabel portLabel;
    public javax.swing.JTextField portTextField;
    
}
