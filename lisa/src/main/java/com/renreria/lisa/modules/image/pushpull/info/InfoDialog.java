/*
 * A resizable window that holds one scrollable text area, sized 598 by 471 pixels and centred on
 * the screen. The text area and its scroll pane are public fields, so other code can fill in the
 * text after construction.
 */
package com.renreria.lisa.modules.image.pushpull.info;

import javax.swing.JFrame;

public class InfoDialog extends JFrame
{

  public InfoDialog()
  {
    initComponents();
  }

  private void initComponents()// GEN-BEGIN:initComponents
  {
    jScrollPane1 = new javax.swing.JScrollPane();
    textArea = new javax.swing.JTextArea();

    getContentPane().setLayout(new java.awt.GridBagLayout());

    // Closing the window disposes only this frame and does not end the application.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("set title here");
    textArea.setColumns(20);
    textArea.setRows(5);
    jScrollPane1.setViewportView(textArea);

    java.awt.GridBagConstraints gridBagConstraints1;
    gridBagConstraints1 = new java.awt.GridBagConstraints ();
    // Fill BOTH with weights of 1.0 lets the scroll pane take all extra space when the window is
    // resized, inside a 5-pixel margin.
    gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
    gridBagConstraints1.weightx = 1.0;
    gridBagConstraints1.weighty = 1.0;
    gridBagConstraints1.insets = new java.awt.Insets (5, 5, 5, 5);
    getContentPane().add(jScrollPane1, gridBagConstraints1);

    // centre the 598x471 window on the screen
    java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
    // On a 1920x1080 screen this gives x = (1920-598)/2 = 661 and y = (1080-471)/2 = 304; a screen
    // smaller than the window gives negative offsets.
    setBounds((screenSize.width-598)/2,(screenSize.height-471)/2,598,471);
  }// GEN-END:initComponents

  /**
   * @param args the command line arguments
   */
  public static void main(String args[])
  {
    // The frame is built and shown on the event dispatch thread.
    java.awt.EventQueue.invokeLater(new Runnable()
    {

      public void run()
      {
        new InfoDialog().setVisible(true);
      }
    });
  }
  // Variables declaration - do not modify//GEN-BEGIN:variables
  public javax.swing.JScrollPane jScrollPane1;
  public javax.swing.JTextArea textArea;
  // End of variables declaration//GEN-END:variables
}
