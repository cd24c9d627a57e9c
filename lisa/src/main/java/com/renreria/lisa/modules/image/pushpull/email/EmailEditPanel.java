/*
 * Builds the e-mail form as a grid of labelled rows above a word-wrapping message area and a
 * right-aligned button row. The constructor creates and places every widget in one pass, so all
 * public fields are non-null once construction returns. The panel adds no listeners of its own, so
 * the buttons' actions and the reading of the fields belong to whoever holds it.
 */
package com.renreria.lisa.modules.image.pushpull.email;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The e-mail form: recipients (comma separated), subject, message, the attachment's name and the
 * send/cancel buttons. Email fills and reads the public fields.
 */
public class EmailEditPanel extends JPanel {

    public EmailEditPanel() {
        initComponents();
    }

    private void initComponents() {
        toTextField = new JTextField(40);
        ccTextField = new JTextField(40);
        bccTextField = new JTextField(40);
        subjectTextField = new JTextField(40);
        messageText = new JTextArea(10, 40);
        messageText.setLineWrap(true);
        messageText.setWrapStyleWord(true);
        attachmentLabel = new JLabel();
        sendButton = new JButton("Send");
        cancelButton = new JButton("Cancel");

        setLayout(new BorderLayout());
        JPanel fieldsPanel = new JPanel(new GridBagLayout());
        // The two arrays are parallel: entry i of labels names entry i of fields, and both go into
        // grid row i, so a new row must be added to both at the same position. The attachment row
        // holds a JLabel, so its text can be shown but not typed.
        String[] labels = { "To:", "Cc:", "Bcc:", "Subject:", "Attachment:" };
        javax.swing.JComponent[] fields = { toTextField, ccTextField, bccTextField, subjectTextField, attachmentLabel };
        for (int i = 0; i < labels.length; i++) {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = i;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.insets = new Insets(5, 5, 5, 5);
            fieldsPanel.add(new JLabel(labels[i]), gbc);
            gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = i;
            // Only the field column takes extra width (weightx 1.0 with horizontal fill), so
            // widening the dialog stretches the inputs while the EAST-anchored labels keep their
            // size.
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(5, 5, 5, 5);
            fieldsPanel.add(fields[i], gbc);
        }
        add(fieldsPanel, BorderLayout.NORTH);
        add(new JScrollPane(messageText), BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(sendButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    public JTextField toTextField;
    public JTextField ccTextField;
    public JTextField bccTextField;
    public JTextField subjectTextField;
    public JTextArea messageText;
    public JLabel attachmentLabel;
    public JButton sendButton;
    public JButton cancelButton;
}
