/*
 * Builds a small Swing panel with GroupLayout: a Start toggle button and four labels in one row
 * above a scrollable message text area. The constructor calls initComponents once to create and
 * place everything. The text area, button and labels are public fields, so outside code writes
 * messages, changes label texts and adds listeners, because the panel's own button handler does
 * nothing.
 */
package com.renreria.lisa.modules.drivers.thales;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

public class MessagePanel extends javax.swing.JPanel {

    /** Creates new form MessagePanel */
    public MessagePanel() {
        initComponents();
    }

    public JTextArea messageBox;
    public JToggleButton startStopButton;
    public JLabel usbLabel;
    public JLabel prepLabel;
    public JLabel statusLabel;
    public JLabel xrayLabel;

    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        messageBox = new javax.swing.JTextArea();
        startStopButton = new javax.swing.JToggleButton();
        usbLabel = new javax.swing.JLabel();
        statusLabel = new javax.swing.JLabel();
        prepLabel = new javax.swing.JLabel();
        xrayLabel = new javax.swing.JLabel();

        // Columns and rows only set the text area's preferred size; the layout below decides its
        // real size.
        messageBox.setColumns(20);
        messageBox.setRows(5);
        jScrollPane1.setViewportView(messageBox);

        startStopButton.setText("Start");
        // Clicks reach startStopButtonActionPerformed, which is empty, so a click only flips the
        // toggle's selected state.
        startStopButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startStopButtonActionPerformed(evt);
            }
        });

        usbLabel.setText("usb");

        statusLabel.setText("status");

        prepLabel.setText("prep");

        xrayLabel.setText("xray");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The button sits left and the labels right, pushed apart by a gap of 163 that can grow to
        // Short.MAX_VALUE; the scroll pane spans the full width, 339 preferred.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(startStopButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 163, Short.MAX_VALUE)
                .addComponent(usbLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(statusLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(prepLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(xrayLabel))
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 339, Short.MAX_VALUE)
        );
        // A flexible top gap pushes the baseline-aligned button row down onto the text area, held
        // at 113 pixels because its minimum and maximum both equal its preferred size.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(startStopButton)
                    .addComponent(usbLabel)
                    .addComponent(statusLabel)
                    .addComponent(prepLabel)
                    .addComponent(xrayLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 113, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
    }

    /**
     * Does nothing; start and stop behaviour needs a listener added on the public button.
     */
    private void startStopButtonActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Unlike the other components this stays private, so outside code reaches the messages only
     * through messageBox.
     */
    private javax.swing.JScrollPane jScrollPane1;

}
