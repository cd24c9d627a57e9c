/*
 * Window with a centered "Backup Utility" label above a Continue button and a Cancel button. No
 * listeners are attached here; the public fields let other code hook up the buttons and change the
 * label text. Closing the window ends the whole JVM, and main builds and shows the frame on the
 * Swing event thread.
 */
package com.renreria.lisa.modules.backup;

import javax.swing.JFrame;

public class BackupFrame extends JFrame {

    /**
     * Creates new form BackupFrame
     */
    public BackupFrame() {
        initComponents();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        ContinueButton = new javax.swing.JButton();
        CancelButton = new javax.swing.JButton();
        message = new javax.swing.JLabel();

        // EXIT_ON_CLOSE stops the whole application process, not just this window.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        ContinueButton.setText("Continue");

        CancelButton.setText("Cancel");

        message.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        message.setText("Backup Utility");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The label spans the full width, preferring 288 pixels and growing as the frame widens;
        // the buttons sit at the left and right edges with a stretchable gap that prefers 148
        // pixels.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(message, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(ContinueButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 148, Short.MAX_VALUE)
                        .addComponent(CancelButton)))
                .addContainerGap())
        );
        // The label prefers a height of 113 and takes any extra height; the two buttons share a
        // baseline row at the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(message, javax.swing.GroupLayout.DEFAULT_SIZE, 113, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(ContinueButton)
                    .addComponent(CancelButton))
                .addContainerGap())
        );

        // Sizes the frame to the preferred sizes given in the layout groups.
        pack();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Runs inside invokeLater, so the frame is created on the event dispatch thread,
                // as Swing requires.
                new BackupFrame().setVisible(true);
            }
        });
    }

    public javax.swing.JButton CancelButton;
    public javax.swing.JButton ContinueButton;
    public javax.swing.JLabel message;
}
