/*
 * Builds a Swing panel whose constructor lays out one GridBagLayout grid inside the CENTER of a
 * BorderLayout: an "add" button and a text label share the first row, then a thin black strip,
 * then two tinted sub-panels, each on its own row. Every component is a public field, and no
 * listeners are attached here, so other code fills the sub-panels and wires the button.
 */
package com.renreria.lisa.modules.image.view;

/**
* A class to give a GUI interface for setting parameters to the AnalysisTool
*
*/
public class AnalysisToolPanel extends javax.swing.JPanel {
    // Variables declaration - do not modify//GEN-BEGIN:variables
  public javax.swing.JButton addToStackButton;
  public javax.swing.JPanel auxDisplayPanel;
  public javax.swing.JPanel guiParamPanel;
  public javax.swing.JPanel mainPanel;
  public javax.swing.JPanel spacer;
  public javax.swing.JLabel toolLabel;
    // End of variables declaration//GEN-END:variables

    /** Creates new form AnalysisToolPanel */
    public AnalysisToolPanel() {
      // Until this runs, every public component field is null, so no caller may read them before
      // construction finishes.
      initComponents();
    }

    private void initComponents() {
        mainPanel = new javax.swing.JPanel();
        addToStackButton = new javax.swing.JButton();
        toolLabel = new javax.swing.JLabel();
        spacer = new javax.swing.JPanel();
        auxDisplayPanel = new javax.swing.JPanel();
        guiParamPanel = new javax.swing.JPanel();

        setLayout(new java.awt.BorderLayout());

        mainPanel.setLayout(new java.awt.GridBagLayout());

        addToStackButton.setText("add");
        // These default constraints leave gridwidth at 1, so the button takes only the first cell
        // of row one and the label can sit beside it.
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.insets = new java.awt.Insets(5, 5, 0, 0);
        mainPanel.add(addToStackButton, gridBagConstraints1);

        toolLabel.setText("tool info can go here? ...");
        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        // REMAINDER makes the label close the first row, so the strip added next starts a new row.
        gridBagConstraints3.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints3.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints3.insets = new java.awt.Insets(5, 5, 0, 5);
        mainPanel.add(toolLabel, gridBagConstraints3);

        spacer.setBackground(new java.awt.Color(0, 0, 0));
        // Minimum and preferred size are both 5x5 and the maximum height is 5, so HORIZONTAL fill
        // stretches the black strip across the row while it stays 5 pixels tall.
        spacer.setMaximumSize(new java.awt.Dimension(32767, 5));
        spacer.setMinimumSize(new java.awt.Dimension(5, 5));
        spacer.setPreferredSize(new java.awt.Dimension(5, 5));
        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints4.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.insets = new java.awt.Insets(5, 0, 0, 0);
        mainPanel.add(spacer, gridBagConstraints4);

        // A BorderLayout lets a single component added here without a constraint fill the whole
        // sub-panel.
        auxDisplayPanel.setLayout(new java.awt.BorderLayout());

        auxDisplayPanel.setBackground(new java.awt.Color(255, 153, 153));
        java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints5.fill = java.awt.GridBagConstraints.BOTH;
        // The button, label and strip keep zero weight, so only this panel and guiParamPanel take
        // extra space, and with equal weights of 2.0 they split it evenly.
        gridBagConstraints5.weightx = 2.0;
        gridBagConstraints5.weighty = 2.0;
        gridBagConstraints5.insets = new java.awt.Insets(5, 5, 5, 5);
        mainPanel.add(auxDisplayPanel, gridBagConstraints5);

        guiParamPanel.setLayout(new java.awt.BorderLayout());

        guiParamPanel.setBackground(new java.awt.Color(153, 153, 255));
        java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
        gridBagConstraints6.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints6.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints6.weightx = 2.0;
        gridBagConstraints6.weighty = 2.0;
        gridBagConstraints6.insets = new java.awt.Insets(5, 5, 5, 5);
        mainPanel.add(guiParamPanel, gridBagConstraints6);

        // CENTER makes the grid take all of this panel's area.
        add(mainPanel, java.awt.BorderLayout.CENTER);

    }
}
