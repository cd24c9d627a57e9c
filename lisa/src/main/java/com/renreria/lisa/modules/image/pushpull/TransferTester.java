/*
 * A plain frame for the push/pull test tool, holding a vertically stacked panel inside a scroll
 * pane that starts with only an instruction label. MediaPushPullModule fills the public guiPanel
 * field before showing the frame, and closing it disposes the window.
 */
package com.renreria.lisa.modules.image.pushpull;

public class TransferTester extends javax.swing.JFrame {

    public TransferTester() {
        initComponents();
    }

    private void initComponents() {
        scrollPane = new javax.swing.JScrollPane();
        guiPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Image Push/Pull Transfer Tester");

        guiPanel.setLayout(new javax.swing.BoxLayout(guiPanel, javax.swing.BoxLayout.Y_AXIS));

        jLabel1.setText("<html>For multiple image select, images <strong>must</strong> be from same Source!</html>");
        guiPanel.add(jLabel1);

        scrollPane.setViewportView(guiPanel);

        getContentPane().add(scrollPane, java.awt.BorderLayout.CENTER);

        java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
        java.awt.Dimension screenSize = toolkit.getScreenSize();
        // Centers a 570 by 772 window: on a 1920 by 1080 screen the top-left corner lands at 675,
        // 154.
        setBounds((screenSize.width-570)/2, (screenSize.height-772)/2, 570, 772);
    }

    /**
     * Shows an empty tester on the event dispatch thread.
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new TransferTester().setVisible(true);
            }
        });
    }

    public javax.swing.JPanel guiPanel;
    public javax.swing.JLabel jLabel1;
    public javax.swing.JScrollPane scrollPane;

}
