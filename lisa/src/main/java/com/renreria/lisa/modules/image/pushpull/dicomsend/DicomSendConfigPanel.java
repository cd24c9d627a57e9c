/*
 * Builds a Swing form in three stacked sections: a scrolling destination list with its buttons, a
 * grid of label and field rows for one destination, and a retry row. The list section takes any
 * extra height; the other two keep their preferred height and only stretch across. No listeners
 * are attached here, so the buttons do nothing until another class wires them to the public
 * fields.
 */
package com.renreria.lisa.modules.image.pushpull.dicomsend;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * Panel to configure the DICOM send destinations: the list of destinations (delete, ping,
 * validate), the settings of one destination (auto send, label, address, port, remote and local
 * AE titles; add, update) and the retry delay. DicomSend fills the public fields.
 */
public class DicomSendConfigPanel extends JPanel {

    /** Creates new form DicomSendConfigPanel */
    public DicomSendConfigPanel() {
        // All components are created and placed here, so the public fields are set before the
        // constructor returns.
        initComponents();
    }

    private void initComponents() {
        topPanel = new JPanel(new BorderLayout());
        bottomPanel = new JPanel(new GridBagLayout());
        retryPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        sendList = new JList();
        // Only one destination can be selected at a time, so delete, ping and validate act on at
        // most one entry.
        sendList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        deleteSelectedButton = new JButton("delete");
        pingButton = new JButton("ping");
        validateButton = new JButton("validate");
        addButton = new JButton("add");
        updateButton = new JButton("update");
        autoSendEnableCheckBox = new JCheckBox();
        autoSendEnableLabel = new JLabel("auto send");
        labelLabel = new JLabel("label");
        addressLabel = new JLabel("address");
        portLabel = new JLabel("port");
        remoteAETLabel = new JLabel("remote AET");
        localAETLabel = new JLabel("local AET");
        retryLabel = new JLabel("retry");
        // A width of 30 columns sets the preferred width of the text fields; the retry field is
        // narrower at 8.
        labelTextField = new JTextField(30);
        addressTextField = new JTextField(30);
        portTextField = new JTextField(30);
        remoteAETTextField = new JTextField(30);
        localAETTextField = new JTextField(30);
        retryTextField = new JTextField(8);

        setLayout(new GridBagLayout());

        // destination list with its buttons
        topPanel.add(new JScrollPane(sendList), BorderLayout.CENTER);
        JPanel listButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        listButtons.add(deleteSelectedButton);
        listButtons.add(pingButton);
        listButtons.add(validateButton);
        topPanel.add(listButtons, BorderLayout.SOUTH);
        // A titled border with empty text draws a frame around the list without any caption.
        topPanel.setBorder(BorderFactory.createTitledBorder(""));

        // one destination's settings
        addRow(0, autoSendEnableLabel, autoSendEnableCheckBox);
        addRow(1, labelLabel, labelTextField);
        addRow(2, addressLabel, addressTextField);
        addRow(3, portLabel, portTextField);
        addRow(4, remoteAETLabel, remoteAETTextField);
        addRow(5, localAETLabel, localAETTextField);
        JPanel editButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        editButtons.add(addButton);
        editButtons.add(updateButton);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 6;
        // The add and update buttons take row 6 and span both columns, aligned to the right edge.
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.EAST;
        bottomPanel.add(editButtons, gbc);

        retryPanel.add(retryLabel);
        retryPanel.add(retryTextField);

        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        // Only the list section has vertical weight, so it takes all extra height when the panel
        // grows.
        gbc.weighty = 1.0;
        add(topPanel, gbc);
        gbc.gridy = 1;
        // The constraints object is reused here, so the settings grid keeps weightx 1 and fills
        // horizontally but gets no extra height.
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(bottomPanel, gbc);
        gbc.gridy = 2;
        // The retry row inherits the settings grid's constraints apart from gridy.
        add(retryPanel, gbc);
    }

    /**
     * Right-aligns the label in column 0 and places the field in column 1 with horizontal weight,
     * both with 5-pixel insets. Text fields stretch to the column width, while the checkbox keeps
     * its own size and sits at the left.
     */
    private void addRow(int row, JLabel label, JComponent field) {
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(5, 5, 5, 5);
        bottomPanel.add(label, gbc);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        if (field instanceof JTextField) {
            gbc.fill = GridBagConstraints.HORIZONTAL;
        }
        gbc.insets = new Insets(5, 5, 5, 5);
        bottomPanel.add(field, gbc);
    }

    /**
     * Public so the owning code can set texts, fill the list and attach listeners directly.
     */
    public JPanel topPanel;
    public JPanel bottomPanel;
    public JPanel retryPanel;
    public JList sendList;
    public JButton deleteSelectedButton;
    public JButton pingButton;
    public JButton validateButton;
    public JButton addButton;
    public JButton updateButton;
    public JCheckBox autoSendEnableCheckBox;
    public JLabel autoSendEnableLabel;
    public JLabel labelLabel;
    public JLabel addressLabel;
    public JLabel portLabel;
    public JLabel remoteAETLabel;
    public JLabel localAETLabel;
    public JLabel retryLabel;
    public JTextField labelTextField;
    public JTextField addressTextField;
    public JTextField portTextField;
    public JTextField remoteAETTextField;
    public JTextField localAETTextField;
    public JTextField retryTextField;
}
