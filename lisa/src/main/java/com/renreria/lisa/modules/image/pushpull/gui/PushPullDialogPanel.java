/*
 * Lays out the push/pull dialog as a tabbed pane with a send tab and a get tab. The constructor
 * creates every widget, so the public fields are ready for the owner to fill with icons and
 * buttons. The send tab is a four-row grid: the source label, a horizontally scrolling row of
 * preview icons, the "to" label and a three-column grid of destination buttons. The get tab stacks
 * the source buttons, a scrolling images area that starts with one placeholder label, and the all,
 * none and get buttons.
 */
package com.renreria.lisa.modules.image.pushpull.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * The push/pull dialog's content: tab 0 sends the given images (preview row and one button per
 * destination), tab 1 gets images (one button per source, the source's images and the
 * selection buttons). PushPullGuiModule fills the public fields.
 */
public class PushPullDialogPanel extends JPanel {

    public PushPullDialogPanel() {
        initComponents();
    }

    private void initComponents() {
        outerTabbedPane = new JTabbedPane();
        sendFromLabel = new JLabel("from");
        sendSourceLabel = new JLabel();
        sendToLabel = new JLabel("to");
        pushIconPanel = new JPanel();
        destinationButtonPanel = new JPanel();
        pullSourcePanel = new JPanel();
        imagesPanel = new JPanel();
        initialImagesPanelLabel = new JLabel();
        getImagesButton = new JButton("get");
        selAllButton = new JButton("all");
        clearSelButton = new JButton("none");

        setLayout(new BorderLayout());

        // send tab: source label, preview row, destination buttons
        JPanel sendPanel = new JPanel(new GridBagLayout());
        // One constraints object is reused for every row of the send tab, so each later row
        // inherits what earlier rows set. The WEST anchor and the insets carry down, and so does
        // the weightx of 1.0 set for the source label.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(5, 5, 5, 5);
        sendPanel.add(sendFromLabel, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        sendPanel.add(sendSourceLabel, gbc);

        pushIconPanel.setLayout(new BoxLayout(pushIconPanel, BoxLayout.X_AXIS));
        JScrollPane pushScrollPane = new JScrollPane(pushIconPanel);
        pushScrollPane.setBorder(BorderFactory.createEmptyBorder());
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.BOTH;
        // The preview row and the destination buttons each take weighty 0.5, so extra height is
        // split evenly between them while the "to" row (weighty 0) keeps its height.
        gbc.weighty = 0.5;
        sendPanel.add(pushScrollPane, gbc);

        gbc.gridy = 2;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        sendPanel.add(sendToLabel, gbc);

        // Zero rows with three columns lets the grid grow by whole rows: seven buttons fill three
        // rows, the last holding one.
        destinationButtonPanel.setLayout(new GridLayout(0, 3, 5, 5));
        gbc.gridy = 3;
        gbc.weighty = 0.5;
        gbc.fill = GridBagConstraints.BOTH;
        sendPanel.add(destinationButtonPanel, gbc);

        // get tab: sources on top, images in the middle, buttons at the bottom
        JPanel getPanel = new JPanel(new BorderLayout());
        pullSourcePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        getPanel.add(pullSourcePanel, BorderLayout.NORTH);

        imagesPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.insets = new Insets(5, 5, 5, 5);
        // With default constraints and no other children, the label sits centred in the images
        // area.
        imagesPanel.add(initialImagesPanelLabel, gbc2);
        imagesScrollPane = new JScrollPane(imagesPanel);
        getPanel.add(imagesScrollPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(selAllButton);
        buttonPanel.add(clearSelButton);
        buttonPanel.add(getImagesButton);
        getPanel.add(buttonPanel, BorderLayout.SOUTH);

        // The add order sets the tab indices, send at 0 and get at 1, so reordering these calls
        // changes which index selects which tab.
        outerTabbedPane.addTab("send", sendPanel);
        outerTabbedPane.addTab("get", getPanel);
        add(outerTabbedPane, BorderLayout.CENTER);
    }

    public JTabbedPane outerTabbedPane;
    public JLabel sendFromLabel;
    public JLabel sendSourceLabel;
    public JLabel sendToLabel;
    public JLabel initialImagesPanelLabel;
    public JButton getImagesButton;
    public JButton selAllButton;
    public JButton clearSelButton;
    public JPanel pushIconPanel;
    public JPanel destinationButtonPanel;
    public JPanel pullSourcePanel;
    public JPanel imagesPanel;
    public JScrollPane imagesScrollPane;
}
