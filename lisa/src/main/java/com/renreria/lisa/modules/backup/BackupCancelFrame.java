package com.renreria.lisa.modules.backup;

import javax.swing.JFrame;

/**
 * Progress dialog shown while a backup runs. The form attaches no listeners itself; its
 * components are public fields so that BackupModule can handle the button and change the texts.
 */
public class BackupCancelFrame extends JFrame {

    /**
     * Creates new form BackupCancelFrame
     */
    public BackupCancelFrame() {
        initComponents();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        CancelButton = new javax.swing.JButton();
        message = new javax.swing.JLabel();
        statusMessage = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        CancelButton.setText("Cancel");

        message.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        message.setText("Backup Utility");

        statusMessage.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        statusMessage.setText(" ");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The two texts stretch across the full width; Cancel sits at the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(message, javax.swing.GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)
                    .addComponent(statusMessage, javax.swing.GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)
                    .addComponent(CancelButton))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(message, javax.swing.GroupLayout.DEFAULT_SIZE, 90, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(statusMessage)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(CancelButton)
                .addContainerGap())
        );

        pack();
    }

    public javax.swing.JButton CancelButton;
    public javax.swing.JLabel message;
    public javax.swing.JLabel statusMessage;
}
