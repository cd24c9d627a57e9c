package com.renreria.lisa.modules.patient.gui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A small non-modal notice shown while a search over a large database runs; the patient view
 * disposes of it when the search results are in.
 */
public class LargeDatabaseDialog extends JDialog {

	public LargeDatabaseDialog(Frame owner, String title, String message) {
		super(owner, title, false);
		getContentPane().setLayout(new BorderLayout());
		JLabel messageLabel = new JLabel(message, SwingConstants.CENTER);
		messageLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(15, 15, 15, 15));
		getContentPane().add(messageLabel, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(owner);
	}
}
