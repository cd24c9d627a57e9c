/*
 * Builds a tooth chart window from 32 toggles and four action buttons. The content pane uses a
 * BorderLayout: the upper row of toggles at the top, the chart caption filling the middle, and a
 * south panel that stacks the lower row above the button bar. Everything is created in
 * initComponents, which the constructor calls once, so every public field is non-null once
 * construction returns.
 */
package com.renreria.lisa.modules.toothnumbers;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

/**
 * Tooth chart with one toggle per tooth. The form attaches no listeners itself; its components
 * are public fields so that ToothNumberModule can load, save and label them. Buttons 1-16 run
 * along the upper jaw from the patient's right to left; the lower jaw shows 32 down to 17 from
 * the patient's right to left, so each button sits next to its tooth on the chart.
 */
public class ToothNumberFrame extends JFrame {

    /**
     * Creates new form ToothNumberFrame
     */
    public ToothNumberFrame() {
        // Must run before any field is read; until then each component field is null.
        initComponents();
    }

    private void initComponents() {
        ChartLabel = new JLabel("Tooth Chart", SwingConstants.CENTER);
        SaveButton = new JButton("Save");
        CancelButton = new JButton("Cancel");
        SelectAllButton = new JButton("Select All");
        DeselectAllButton = new JButton("None");

        // No ButtonGroup joins these toggles, so any number of teeth can be selected at once,
        // unlike ordinary radio buttons.
        jRadioButton1 = new JRadioButton();
        jRadioButton2 = new JRadioButton();
        jRadioButton3 = new JRadioButton();
        jRadioButton4 = new JRadioButton();
        jRadioButton5 = new JRadioButton();
        jRadioButton6 = new JRadioButton();
        jRadioButton7 = new JRadioButton();
        jRadioButton8 = new JRadioButton();
        jRadioButton9 = new JRadioButton();
        jRadioButton10 = new JRadioButton();
        jRadioButton11 = new JRadioButton();
        jRadioButton12 = new JRadioButton();
        jRadioButton13 = new JRadioButton();
        jRadioButton14 = new JRadioButton();
        jRadioButton15 = new JRadioButton();
        jRadioButton16 = new JRadioButton();
        jRadioButton17 = new JRadioButton();
        jRadioButton18 = new JRadioButton();
        jRadioButton19 = new JRadioButton();
        jRadioButton20 = new JRadioButton();
        jRadioButton21 = new JRadioButton();
        jRadioButton22 = new JRadioButton();
        jRadioButton23 = new JRadioButton();
        jRadioButton24 = new JRadioButton();
        jRadioButton25 = new JRadioButton();
        jRadioButton26 = new JRadioButton();
        jRadioButton27 = new JRadioButton();
        jRadioButton28 = new JRadioButton();
        jRadioButton29 = new JRadioButton();
        jRadioButton30 = new JRadioButton();
        jRadioButton31 = new JRadioButton();
        jRadioButton32 = new JRadioButton();

        // Array order is screen order from left to right: jRadioButton1 goes in the first cell and
        // jRadioButton16 in the last.
        JRadioButton[] upper = { jRadioButton1, jRadioButton2, jRadioButton3, jRadioButton4,
                jRadioButton5, jRadioButton6, jRadioButton7, jRadioButton8, jRadioButton9,
                jRadioButton10, jRadioButton11, jRadioButton12, jRadioButton13, jRadioButton14,
                jRadioButton15, jRadioButton16 };
        // Listed in reverse, so jRadioButton32 lands in the leftmost cell and jRadioButton17 in
        // the rightmost, which puts 32 under 1 and 17 under 16.
        JRadioButton[] lower = { jRadioButton32, jRadioButton31, jRadioButton30, jRadioButton29,
                jRadioButton28, jRadioButton27, jRadioButton26, jRadioButton25, jRadioButton24,
                jRadioButton23, jRadioButton22, jRadioButton21, jRadioButton20, jRadioButton19,
                jRadioButton18, jRadioButton17 };

        // One row of 16 equal cells; because both rows are split the same way, cell n of the upper
        // row lines up with cell n of the lower row.
        JPanel upperPanel = new JPanel(new GridLayout(1, 16));
        for (JRadioButton b : upper) {
            // Centering each toggle in its cell keeps the two rows aligned even when the window is
            // wider than its preferred size.
            b.setHorizontalAlignment(SwingConstants.CENTER);
            upperPanel.add(b);
        }
        JPanel lowerPanel = new JPanel(new GridLayout(1, 16));
        for (JRadioButton b : lower) {
            b.setHorizontalAlignment(SwingConstants.CENTER);
            lowerPanel.add(b);
        }

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(SelectAllButton);
        buttonPanel.add(DeselectAllButton);
        buttonPanel.add(SaveButton);
        buttonPanel.add(CancelButton);

        // A BorderLayout region holds a single component, so the lower row and the button bar
        // share this panel in order to both sit at the bottom.
        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.add(lowerPanel, BorderLayout.NORTH);
        southPanel.add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(upperPanel, BorderLayout.NORTH);
        // The caption takes the CENTER region, so it absorbs extra height on resize while the two
        // tooth rows keep their preferred height.
        getContentPane().add(ChartLabel, BorderLayout.CENTER);
        getContentPane().add(southPanel, BorderLayout.SOUTH);

        // Closing the window frees it without ending the program.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // pack sizes the window from the preferred sizes of what was added, so it has to follow
        // every add.
        pack();
        // Centering on the screen needs the final size, so this call comes after pack.
        setLocationRelativeTo(null);
    }

    /**
     * These fields are assigned only in initComponents and are never reassigned afterwards.
     */
    public JLabel ChartLabel;
    public JButton SaveButton;
    public JButton CancelButton;
    public JButton SelectAllButton;
    public JButton DeselectAllButton;
    public JRadioButton jRadioButton1;
    public JRadioButton jRadioButton2;
    public JRadioButton jRadioButton3;
    public JRadioButton jRadioButton4;
    public JRadioButton jRadioButton5;
    public JRadioButton jRadioButton6;
    public JRadioButton jRadioButton7;
    public JRadioButton jRadioButton8;
    public JRadioButton jRadioButton9;
    public JRadioButton jRadioButton10;
    public JRadioButton jRadioButton11;
    public JRadioButton jRadioButton12;
    public JRadioButton jRadioButton13;
    public JRadioButton jRadioButton14;
    public JRadioButton jRadioButton15;
    public JRadioButton jRadioButton16;
    public JRadioButton jRadioButton17;
    public JRadioButton jRadioButton18;
    public JRadioButton jRadioButton19;
    public JRadioButton jRadioButton20;
    public JRadioButton jRadioButton21;
    public JRadioButton jRadioButton22;
    public JRadioButton jRadioButton23;
    public JRadioButton jRadioButton24;
    public JRadioButton jRadioButton25;
    public JRadioButton jRadioButton26;
    public JRadioButton jRadioButton27;
    public JRadioButton jRadioButton28;
    public JRadioButton jRadioButton29;
    public JRadioButton jRadioButton30;
    public JRadioButton jRadioButton31;
    public JRadioButton jRadioButton32;
}
