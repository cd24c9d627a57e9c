/*
 * Builds a Swing panel with a vertically stacked content area inside a scroll pane, above a row
 * holding two buttons. It adds no listeners and no content itself, so other code fills mainPanel
 * and wires the buttons through the public fields. The constructor calls initComponents once,
 * which creates every child before laying it out.
 */
package com.renreria.lisa.modules.recyclebin;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class RecycleBinPanel extends JPanel {
    
    /**
     * Public so that the code owning this panel can attach listeners and add entries;
     * initComponents assigns each field exactly once.
     */
    public JButton closeButton;
    public JButton deleteAllButton;
    public JScrollPane mainScrollPane;
    public JPanel buttonPanel;
    public JPanel mainPanel;

    
    public RecycleBinPanel() {
        initComponents();
    }
    
    private void initComponents() {
        mainScrollPane = new JScrollPane();
        mainPanel = new JPanel();
        buttonPanel = new JPanel();
        deleteAllButton = new JButton();
        closeButton = new JButton();

        setLayout(new GridBagLayout());

        // Children added to mainPanel stack from top to bottom, and the scroll pane scrolls them
        // once they outgrow the visible area.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        mainScrollPane.setViewportView(mainPanel);

        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        // REMAINDER ends the row, so the button panel added later lands on the row below; the
        // weights give this cell all spare width and height.
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new Insets(10, 10, 10, 10);
        add(mainScrollPane, gridBagConstraints1);

        buttonPanel.setLayout(new GridBagLayout());

	deleteAllButton.setText("delete all");
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        // Both buttons get the same horizontal weight, so each owns half the row, and the WEST and
        // EAST anchors push them to opposite edges.
        gridBagConstraints2.weightx = 1.0;
        buttonPanel.add(deleteAllButton, gridBagConstraints2);

        closeButton.setText("close button");
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.anchor = GridBagConstraints.EAST;
        gridBagConstraints3.weightx = 1.0;
        buttonPanel.add(closeButton, gridBagConstraints3);

        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints4.fill = GridBagConstraints.BOTH;
        gridBagConstraints4.weightx = 1.0;
        // The top inset is 0 because the scroll pane's 10-pixel bottom inset already separates the
        // two rows.
        gridBagConstraints4.insets = new Insets(0, 10, 10, 10);
        add(buttonPanel, gridBagConstraints4);
    }
}
