/*
 * Builds a small Swing window with a message label above two buttons, trial and register. The
 * constructor runs initComponents, which creates the three public components, wires only the
 * register button to a private handler, and lays the components out with GroupLayout before
 * packing.
 */
package com.renreria.lisa.modules.license;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/** 
 * Window use to create the
 * user Interface for the trial version 
 */
public class LicenseTrialFrame extends JFrame {
	
	public LicenseTrialFrame() {
		initComponents();
	}
	
	
	private void initComponents() {
		trialButton = new JButton();
		registerButton = new JButton();
		messageLabel = new JLabel();
		
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		trialButton.setText("trial"); //$NON-NLS-1$
		
		registerButton.setText("register"); //$NON-NLS-1$
		// Each click on register is forwarded to registerButtonActionPerformed; the trial button
		// gets no listener in this class.
		registerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				registerButtonActionPerformed(event);
			}
		});
		
		messageLabel.setFont(new Font("Arial", Font.PLAIN, 12));								//$NON-NLS-1$
		messageLabel.setHorizontalAlignment(SwingConstants.LEFT);
		messageLabel.setText("text");	 //$NON-NLS-1$
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The message label spans the width with a preferred 380 px, while the two buttons share
		// one row and a gap of at least 224 px pushes them to the right.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(messageLabel, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup()
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 224, Short.MAX_VALUE)
										.addComponent(trialButton)
										.addGap(18, 18, 18)
										.addComponent(registerButton, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE)))
										.addContainerGap())
				);
		// linkSize gives the two buttons one common width, the larger of their sizes.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {registerButton, trialButton});
		// Vertically the message label takes all extra height, with 18 px between it and the
		// button row.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(messageLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGap(18, 18, 18)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
								.addComponent(registerButton)
								.addComponent(trialButton))
								.addContainerGap())
				);
		// Heights are linked the same way, so both buttons match on their shared row.
		layout.linkSize(SwingConstants.VERTICAL, new Component[] {registerButton, trialButton});
		// pack must follow the layout setup so that the frame takes its preferred size.
		pack();
	}
	
	public JButton trialButton;
	public JButton registerButton;
	public JLabel messageLabel;
	
	private void registerButtonActionPerformed(ActionEvent event) {
		// to do: code goes here.
		
	}
	
	public static void main(String[] args) {
		// Creates and shows the frame on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new LicenseTrialFrame().setVisible(true);
			}
		});
	}
}
