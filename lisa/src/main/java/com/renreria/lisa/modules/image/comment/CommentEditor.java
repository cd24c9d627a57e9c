/*
 * A resizable 800x600 window centred on the screen, holding a word-wrapping text area above an
 * update button and a close button. The components are public fields, so the caller sets the
 * labels and text and attaches every listener. Nothing closes the window on its own, so the caller
 * must handle closing. main shows a bare instance for trying out the layout.
 */
package com.renreria.lisa.modules.image.comment;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** 
 * This window is used to add comments to images.
 */
public class CommentEditor extends JFrame {

    /** Creates new form CommentEditor */
    public CommentEditor() {
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        scrollPane = new javax.swing.JScrollPane();
        textArea = new javax.swing.JTextArea();
        updateButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();

        getContentPane().setLayout(new java.awt.GridBagLayout());

        // The title-bar close box neither hides nor disposes the frame, so a WindowListener has to
        // call setVisible(false) and dispose() itself.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("form title");
        // Together with line wrap below, this keeps the text within the viewport width, so only a
        // vertical scrollbar can appear.
        scrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        textArea.setColumns(20);
        textArea.setLineWrap(true);
        textArea.setRows(5);
        textArea.setWrapStyleWord(true);
        scrollPane.setViewportView(textArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        // REMAINDER ends the first grid row with the text area, so the two buttons fall onto the
        // row beneath it.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // Only this cell has vertical weight, so when the window is resized all the extra height
        // goes to the text area and the button row keeps its height.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        getContentPane().add(scrollPane, gridBagConstraints);

        updateButton.setText("update");
        updateButton.setFocusable(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        // Both buttons have weightx 1.0 and so split the row in half; anchoring update EAST and
        // close WEST pulls the two together at the centre.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        getContentPane().add(updateButton, gridBagConstraints);

        closeButton.setText("close");
        closeButton.setFocusable(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        getContentPane().add(closeButton, gridBagConstraints);

        java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
        java.awt.Dimension screenSize = toolkit.getScreenSize();
        // Centres the frame; on a 1920x1080 screen x is (1920-800)/2 = 560 and y is (1080-600)/2 =
        // 240, and on a screen smaller than 800x600 the offsets go negative.
        setBounds((screenSize.width-800)/2, (screenSize.height-600)/2, 800, 600);
    }

    /**
     * Left public so ImageCommentModule can relabel the buttons, fill the text area and add
     * listeners without accessors.
     */
    public JButton closeButton;
    public JScrollPane scrollPane;
    public JTextArea textArea;
    public JButton updateButton;

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Creates and shows the frame on the AWT event dispatch thread rather than the main
        // thread.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new CommentEditor().setVisible(true);
            }
        });
    }
}
