/*
 * Lays out three buttons labelled tool 3, tool 2 and tool 1, each sized at 95 by 23 pixels, in a
 * grid with 4-pixel gaps. The buttons are public fields so other code can reach them; only
 * jButton1 has an action listener, which forwards to jButton1ActionPerformed.
 */
package com.renreria.lisa.modules.image.view;

import javax.swing.JPanel;

public class ToolButtonsPanel extends JPanel {

    /**
     * Creates new form ToolButtonsPanel
     */
    public ToolButtonsPanel() {
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jButton3 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jButton1 = new javax.swing.JButton();

        // Rows are fixed at 4 and the column count is derived as (3 + 4 - 1) / 4 = 1, so the three
        // buttons stack in one column with tool 3 on top and the fourth row empty.
        setLayout(new java.awt.GridLayout(4, 4, 4, 4));

        jButton3.setText("tool 3");
        // GridLayout gives every cell the same size, so these sizes only feed the panel's
        // preferred size and do not set the cell a button gets.
        jButton3.setMaximumSize(new java.awt.Dimension(95, 23));
        jButton3.setMinimumSize(new java.awt.Dimension(95, 23));
        jButton3.setPreferredSize(new java.awt.Dimension(95, 23));
        add(jButton3);

        jButton2.setText("tool 2");
        jButton2.setMaximumSize(new java.awt.Dimension(95, 23));
        jButton2.setMinimumSize(new java.awt.Dimension(95, 23));
        jButton2.setPreferredSize(new java.awt.Dimension(95, 23));
        add(jButton2);

        jButton1.setText("tool 1");
        jButton1.setMaximumSize(new java.awt.Dimension(95, 23));
        jButton1.setMinimumSize(new java.awt.Dimension(95, 23));
        jButton1.setPreferredSize(new java.awt.Dimension(95, 23));
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        add(jButton1);
    }

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
    }

    
    public javax.swing.JButton jButton1;
    public javax.swing.JButton jButton2;
    public javax.swing.JButton jButton3;
}
