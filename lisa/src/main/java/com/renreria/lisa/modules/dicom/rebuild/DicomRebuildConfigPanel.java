/*
 * Builds the Swing form for the rebuild service's settings: a message line, source and completed
 * folder fields, an auto-start checkbox and a Start button. The constructor lays everything out
 * once. An inner bottomPanel holds a two-column grid of labels and stretching inputs, and it sits
 * above the button in the outer grid. The panel holds no settings of its own; its widgets are
 * public fields, so any code that loads or reads values works through them.
 */
package com.renreria.lisa.modules.dicom.rebuild;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 *
 * Panel to provide configuration of DicomRebuild service.
 * This consist of :
 * <OL>
 *   <LI>Source folder</LI>
 *   <LI>Completed folder</LI>
 *   <LI>Auto Start</LI>
 *   <LI>Start/Stop button</LI>
 * </OL>
 */
public class DicomRebuildConfigPanel extends JPanel {
    
    /** Creates new form DicomRebuildConfigPanel */
    public DicomRebuildConfigPanel() {
         // All widgets are created and placed here, so the folder fields start empty, the checkbox
         // unchecked and the button reads Start until a caller changes them.
         initComponents();
    }
    
    
    private void initComponents() {
        bottomPanel = new JPanel();
        jLabel1 = new JLabel();
        srcFolderLabel = new JLabel();
        srcFolderTextField = new JTextField();
        dstFolderLabel = new JLabel();
        dstFolderTextField = new JTextField();
        autoStartEnableLabel = new JLabel();
        autoStartEnableCheckBox = new JCheckBox();
        startStopButton = new JButton();

        
        // The outer panel asks for 510 by 57 pixels and the inner bottomPanel for 510 by 44.
        // GridBagLayout falls back to the 110 by 44 minimum when it cannot give bottomPanel its
        // preferred size.
        setPreferredSize(new java.awt.Dimension(510, 57));
        setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints78;
        bottomPanel.setMinimumSize(new Dimension(110, 44));
        bottomPanel.setPreferredSize(new java.awt.Dimension(510, 44));
        bottomPanel.setLayout(new GridBagLayout());

        jLabel1.setFont(jLabel1.getFont());
        jLabel1.setText("message");
        // Row 0 spans both columns with only a 5-pixel left inset. Without fill, the label is
        // centred across that span.
        GridBagConstraints gridBagConstraints30 = new GridBagConstraints();
        gridBagConstraints30.gridx = 0;
        gridBagConstraints30.gridy = 0;
        gridBagConstraints30.gridwidth = 2;
        gridBagConstraints30.insets = new Insets(0, 5, 0, 0);
        bottomPanel.add(jLabel1, gridBagConstraints30);

        srcFolderLabel.setFont(srcFolderLabel.getFont());
        srcFolderLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        srcFolderLabel.setText("Source Folder");
        // Labels sit in column 0, anchored EAST with right-aligned text, so each ends beside its
        // field. Column 0 is as wide as the widest label.
        GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
        gridBagConstraints31.gridx = 0;
        gridBagConstraints31.gridy = 1;
        gridBagConstraints31.anchor = GridBagConstraints.EAST;
        gridBagConstraints31.insets = new Insets(5, 5, 5, 5);
        bottomPanel.add(srcFolderLabel, gridBagConstraints31);

        // Fifty columns sets the field's preferred width to fifty widths of the font's 'm'
        // character; it does not limit how much text can be typed.
        srcFolderTextField.setColumns(50);
        srcFolderTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                srcFolderTextFieldActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints32 = new GridBagConstraints();
        gridBagConstraints32.gridx = 1;
        gridBagConstraints32.gridy = 1;
        // REMAINDER makes the field end its row and take
        // all remaining columns.
        gridBagConstraints32.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints32.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints32.weightx = 1.0;
        gridBagConstraints32.insets = new Insets(5, 5, 5, 5);
        bottomPanel.add(srcFolderTextField, gridBagConstraints32);

        dstFolderLabel.setFont(dstFolderLabel.getFont());
        dstFolderLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        dstFolderLabel.setText("Completed Folder");
        GridBagConstraints gridBagConstraints33 = new GridBagConstraints();
        gridBagConstraints33.gridx = 0;
        gridBagConstraints33.gridy = 2;
        gridBagConstraints33.anchor = GridBagConstraints.EAST;
        gridBagConstraints33.insets = new Insets(5, 5, 5, 5);
        bottomPanel.add(dstFolderLabel, gridBagConstraints33);

        dstFolderTextField.setColumns(50);
        GridBagConstraints gridBagConstraints34 = new GridBagConstraints();
        gridBagConstraints34.gridx = 1;
        gridBagConstraints34.gridy = 2;
        gridBagConstraints34.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints34.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints34.weightx = 1.0;
        gridBagConstraints34.insets = new Insets(5, 5, 5, 5);
        bottomPanel.add(dstFolderTextField, gridBagConstraints34);

        autoStartEnableLabel.setFont(autoStartEnableLabel.getFont());
        autoStartEnableLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        autoStartEnableLabel.setText("Auto Start");
        GridBagConstraints gridBagConstraints35 = new GridBagConstraints();
        gridBagConstraints35.gridx = 0;
        // Row 3 is left empty, and GridBagLayout gives a row with no components zero height, so
        // the auto-start row sits directly under the Completed Folder row.
        gridBagConstraints35.gridy = 4;
        // Fill HORIZONTAL stretches the label across column 0, so the EAST anchor has no
        // horizontal effect and the right alignment set above keeps the text beside the checkbox.
        gridBagConstraints35.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints35.anchor = GridBagConstraints.EAST;
        gridBagConstraints35.insets = new Insets(5, 5, 5, 5);
        bottomPanel.add(autoStartEnableLabel, gridBagConstraints35);

        // With no border or margin, the box starts at the same 5-pixel inset as the folder fields
        // above, because the WEST anchor puts it at the left of column 1.
        autoStartEnableCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        autoStartEnableCheckBox.setMargin(new Insets(0, 0, 0, 0));
        GridBagConstraints gridBagConstraints36 = new GridBagConstraints();
        gridBagConstraints36.gridx = 1;
        gridBagConstraints36.gridy = 4;
        gridBagConstraints36.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints36.anchor = GridBagConstraints.WEST;
        gridBagConstraints36.insets = new Insets(5, 5, 5, 5);
        bottomPanel.add(autoStartEnableCheckBox, gridBagConstraints36);

        // With both weights at 1.0 and fill BOTH, the inner panel takes the first outer row and
        // all extra space on resize.
        GridBagConstraints gridBagConstraints37 = new GridBagConstraints();
        gridBagConstraints37.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints37.fill = GridBagConstraints.BOTH;
        gridBagConstraints37.weightx = 1.0;
        gridBagConstraints37.weighty = 1.0;
        add(bottomPanel, gridBagConstraints37);

        startStopButton.setText("Start");
        // Default constraints put the button on the row after the REMAINDER row. With zero weights
        // it keeps its preferred size, centred, with 16 pixels above and below.
        gridBagConstraints78 = new GridBagConstraints();
        gridBagConstraints78.insets = new Insets(16, 0, 16, 0);
        add(startStopButton, gridBagConstraints78);

    }
    
    private void srcFolderTextFieldActionPerformed(ActionEvent evt) {
        
    }

    /**
     * The panel has no accessors, so code that sets or reads the folders, checkbox or button works
     * on these fields directly.
     */
    public JCheckBox autoStartEnableCheckBox;
    public JLabel autoStartEnableLabel;
    public JPanel bottomPanel;
    public JLabel dstFolderLabel;
    public JTextField dstFolderTextField;
    public JLabel jLabel1;
    public JLabel srcFolderLabel;
    public JTextField srcFolderTextField;
    public JButton startStopButton;


 
}
