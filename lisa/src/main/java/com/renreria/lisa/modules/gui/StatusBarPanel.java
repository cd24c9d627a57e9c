/*
 * Builds a one-row status strip laid out left to right: a small green bordered box, a fixed-width
 * progress bar and a text label that takes any spare width. The constructor only calls
 * initComponents, which creates the three components, sizes them and adds them to a GridBagLayout.
 * The fields are public, so other code changes the box color, the bar value or the label text
 * directly.
 */
package com.renreria.lisa.modules.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class StatusBarPanel extends JPanel
{
    /**
     * These are assigned in initComponents, so they stay null only until the constructor has
     * finished.
     */
    public JPanel ledPanel;
    public JProgressBar progressBar;
    public JLabel statusLabel;


    public StatusBarPanel()
    {
        initComponents();
    }


    private void initComponents()
    {
        //GEN-BEGIN:initComponents

        ledPanel = new JPanel();
        progressBar = new JProgressBar();
        statusLabel = new JLabel();

        setLayout(new GridBagLayout());


        ledPanel.setBackground(new Color(0, 255, 0));
        ledPanel.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        // Minimum, maximum and preferred sizes are all 20x12, so the layout keeps the box at that
        // size however the bar is resized.
        ledPanel.setMaximumSize(new Dimension(20, 12));
        ledPanel.setMinimumSize(new Dimension(20, 12));
        ledPanel.setPreferredSize(new Dimension(20, 12));
        GroupLayout ledPanelLayout = new GroupLayout(ledPanel);
        ledPanel.setLayout(ledPanelLayout);
        // The inner gaps of 18 and 10 are the 20x12 box less the one-pixel line border on each
        // side (20 - 2 = 18, 12 - 2 = 10).
        ledPanelLayout.setHorizontalGroup(
                                        ledPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                       .addGap(0, 18, Short.MAX_VALUE)
        );
        ledPanelLayout.setVerticalGroup(
                                        ledPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                       .addGap(0, 10, Short.MAX_VALUE)
        );
        // Edit Constraints
        GridBagConstraints gridBagConstraints1;
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.insets = new Insets(1, 5, 1, 5);
        // Constraints left at their defaults use relative grid positions, so the order of the add
        // calls sets the left-to-right order; the insets give 5 pixels on each side of the box.
        add(ledPanel, gridBagConstraints1);

        // Edit Constraints
        progressBar.setMinimumSize(new Dimension(200, 12));
        // The bar has no weightx or fill, so it stays at 200 pixels and takes no spare width.
        progressBar.setPreferredSize(new Dimension(200, 12));
        GridBagConstraints gridBagConstraints2;
        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.insets = new Insets(1, 0, 1, 5);
        add(progressBar, gridBagConstraints2);

        statusLabel.setText("...");
        // Edit Constraints
        GridBagConstraints gridBagConstraints3;
        gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
        // The label is the only component with a weightx, so with HORIZONTAL fill all extra width
        // goes to it.
        gridBagConstraints3.weightx = 1;
        gridBagConstraints3.insets = new Insets(1, 0, 1, 5);
        add(statusLabel, gridBagConstraints3);

        //GEN-END:initComponents
    }
}
