/*
 * Builds a Swing window for license registration, laid out as three numbered steps: enter a CD
 * serial number and generate a challenge code, go to a website with the challenge code, then enter
 * an activation code and register. The constructor runs initComponents, which creates every
 * component, sets texts and listeners, arranges them with GroupLayout and packs the window. Only
 * the challenge-code button and the serial-number field get listeners, and both forward to private
 * handler methods. Every component is a public field, so code outside the class can change its
 * text or attach listeners.
 */
package com.renreria.lisa.modules.license;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/** 
 * Window use to create the
 * user Interface for the fullVersion only
 * or the trial version
 */
public class LicenseModuleFrame extends javax.swing.JFrame {
	
	/**
	 * Builds the whole window during construction, so the frame is laid out and packed before any
	 * caller can show it.
	 */
	public LicenseModuleFrame() {
		initComponents();
	}
	
	
	private void initComponents() {
		// Every component is created first, because the listener wiring and both layouts below
		// call methods on these fields.
		registerPanel = new JPanel();
		jLabel1 = new JLabel();
		cdSerialNumberLabel = new JLabel();
		reportNumberText = new JTextField();
		generateReportNumberButton = new JButton();
		checkActivationCodeButton = new JButton();
		cdSerialNumberText = new JTextField();
		reportNumberLabel = new JLabel();
		activationCodeLabel = new JLabel();
		activationCodeText = new JTextField();
		closeButton = new JButton();
		launchWebsiteButton = new JButton();
		softwareValidLabel = new JLabel();
		step1Label = new JLabel();
		step1MessageLabel = new JLabel();
		step2Label = new JLabel();
		step2MessageLabel = new JLabel();
		step3Label = new JLabel();
		step3MessageLabel = new JLabel();
		printButton = new JButton();
		
		// EXIT_ON_CLOSE ends the whole Java process when this window is closed, not just the
		// window.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The title keeps the label's default font family and style and grows by 7 points, e.g. a
		// 12-point default becomes 19.
		jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getSize() + 7f));
		jLabel1.setText("License Registration");
		cdSerialNumberLabel.setText("CD Serial Number:");
		generateReportNumberButton.setText("Generate Challenge Code");
		// The anonymous listener only forwards each click to
		// generateReportNumberButtonActionPerformed.
		generateReportNumberButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				generateReportNumberButtonActionPerformed(event);
			}
		});
		
		// The Register button gets its text here but no listener in this class.
		checkActivationCodeButton.setText("Register "); //$NON-NLS-1$
		
		// A JTextField fires an action event when the user presses Enter in it, and that event is
		// routed to cdSerialNumberTextActionPerformed.
		cdSerialNumberText.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				cdSerialNumberTextActionPerformed(event);
			}
		});
		
		reportNumberLabel.setText("Challenge Code  :"); //$NON-NLS-1$
		
		activationCodeLabel.setText("Activation Code  :");
		
		closeButton.setText("Close"); //$NON-NLS-1$
		
		launchWebsiteButton.setText("Goto Website"); //$NON-NLS-1$
		
		softwareValidLabel.setHorizontalAlignment(SwingConstants.LEFT);
		softwareValidLabel.setText("Is software already registered?"); //$NON-NLS-1$
		
		step1Label.setText("step1");
		step1Label.setAlignmentY(0.0f);
		
		step1MessageLabel.setText("step1Message");				//$NON-NLS-1$
		step1MessageLabel.setAlignmentY(0.0f);
		
		step2Label.setText("step2");
		
		step2MessageLabel.setText("step2Message");
		
		step3Label.setText("step3");
		
		step3MessageLabel.setText("step3Message");
		
		printButton.setText("Print"); //$NON-NLS-1$
		
		// A GroupLayout must be built for the same container it is set on, so the layout is
		// created with registerPanel and then installed on it.
		GroupLayout registerPanelLayout = new GroupLayout(registerPanel);
		registerPanel.setLayout(registerPanelLayout);
		// Horizontally the panel holds four kinds of rows: Print (70 px) and Close (75 px) pushed
		// to the right edge; the title with at least 197 px before it and 180 px after; the three
		// step rows indented 10 px, with their messages stretching to fill; and a three-column
		// form of labels (125 px), text fields (197 px) and buttons (175 px). Components in the
		// same column share one fixed width, so fields and buttons line up across all three steps.
		registerPanelLayout.setHorizontalGroup(
				registerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, registerPanelLayout.createSequentialGroup()
						.addContainerGap(372, Short.MAX_VALUE)
						.addComponent(printButton, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(closeButton, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
						.addContainerGap())
						.addGroup(GroupLayout.Alignment.TRAILING, registerPanelLayout.createSequentialGroup()
								.addContainerGap(197, Short.MAX_VALUE)
								.addComponent(jLabel1)
								.addGap(180, 180, 180))
								.addGroup(registerPanelLayout.createSequentialGroup()
										.addGroup(registerPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
												.addGroup(GroupLayout.Alignment.LEADING, registerPanelLayout.createSequentialGroup()
														.addGap(10, 10, 10)
														.addComponent(step3Label)
														.addGap(10, 10, 10)
														.addComponent(step3MessageLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
														.addGroup(GroupLayout.Alignment.LEADING, registerPanelLayout.createSequentialGroup()
																.addGap(10, 10, 10)
																.addComponent(step2Label)
																.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
																.addComponent(step2MessageLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
																.addGroup(GroupLayout.Alignment.LEADING, registerPanelLayout.createSequentialGroup()
																		.addGap(10, 10, 10)
																		.addComponent(step1Label)
																		.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
																		.addComponent(step1MessageLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
																		.addGroup(GroupLayout.Alignment.LEADING, registerPanelLayout.createSequentialGroup()
																				.addContainerGap()
																				.addGroup(registerPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
																						.addComponent(softwareValidLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																						.addGroup(GroupLayout.Alignment.LEADING, registerPanelLayout.createSequentialGroup()
																								.addGroup(registerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
																										.addComponent(activationCodeLabel, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
																										.addComponent(reportNumberLabel, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
																										.addComponent(cdSerialNumberLabel, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE))
																										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																										.addGroup(registerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
																												.addComponent(cdSerialNumberText, GroupLayout.PREFERRED_SIZE, 197, GroupLayout.PREFERRED_SIZE)
																												.addComponent(reportNumberText, GroupLayout.PREFERRED_SIZE, 197, GroupLayout.PREFERRED_SIZE)
																												.addComponent(activationCodeText, GroupLayout.PREFERRED_SIZE, 197, GroupLayout.PREFERRED_SIZE))
																												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																												.addGroup(registerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
																														.addComponent(generateReportNumberButton, GroupLayout.PREFERRED_SIZE, 175, GroupLayout.PREFERRED_SIZE)
																														.addComponent(launchWebsiteButton, GroupLayout.PREFERRED_SIZE, 175, GroupLayout.PREFERRED_SIZE)
																														.addComponent(checkActivationCodeButton, GroupLayout.PREFERRED_SIZE, 175, GroupLayout.PREFERRED_SIZE))))))
																														.addContainerGap(16, Short.MAX_VALUE))
				);
		// Vertically the order is the 43 px title, an 18 px gap, the registration question, a 37
		// px gap, then for each step a 23 px step row followed by its form row. Steps are
		// separated by 35 px, and 41 px separate the last step from the 33 px Print and Close row.
		// Most rows align on text baselines, while the step-3 row aligns the bottom edges of its
		// labels.
		registerPanelLayout.setVerticalGroup(
				registerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(registerPanelLayout.createSequentialGroup()
						.addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18)
						.addComponent(softwareValidLabel)
						.addGap(37, 37, 37)
						.addGroup(registerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(step1Label, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
								.addComponent(step1MessageLabel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(registerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(generateReportNumberButton)
										.addComponent(cdSerialNumberText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addComponent(cdSerialNumberLabel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
										.addGap(35, 35, 35)
										.addGroup(registerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(step2Label, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
												.addComponent(step2MessageLabel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addGroup(registerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
														.addComponent(launchWebsiteButton)
														.addComponent(reportNumberText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
														.addComponent(reportNumberLabel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
														.addGap(35, 35, 35)
														.addGroup(registerPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
																.addComponent(step3Label, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
																.addComponent(step3MessageLabel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
																.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																.addGroup(registerPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
																		.addComponent(activationCodeLabel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
																		.addComponent(checkActivationCodeButton)
																		.addComponent(activationCodeText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																		.addGap(41, 41, 41)
																		.addGroup(registerPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
																				.addComponent(closeButton, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
																				.addComponent(printButton, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE))
																				.addContainerGap())
				);
		// The outer GroupLayout on the content pane holds only registerPanel, which stretches in
		// both directions.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The gap with minimum 0 and preferred 533 makes the content pane's preferred width at
		// least 533 px, even if the panel asks for less.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 533, Short.MAX_VALUE)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(registerPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// The same kind of gap gives a preferred height of at least 423 px.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 423, Short.MAX_VALUE)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(registerPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// pack sizes the frame from the preferred sizes the layouts compute, so it has to run
		// after both layouts are set; the content area gets at least 533 by 423 px.
		pack();
	}
	
	/**
	 * Holds every registration component and fills the content pane.
	 */
	public JPanel registerPanel;
	
	public JLabel jLabel1;
	public JLabel cdSerialNumberLabel;
	/**
	 * Challenge-code field, placed in step 2 beside the Goto Website button.
	 */
	public JTextField reportNumberText;
	public JButton generateReportNumberButton;
	public JButton checkActivationCodeButton;
	/**
	 * Serial-number field of step 1; pressing Enter in it calls cdSerialNumberTextActionPerformed.
	 */
	public JTextField cdSerialNumberText;
	public JLabel reportNumberLabel;
	public JLabel activationCodeLabel;
	public JTextField activationCodeText;
	public JButton closeButton;
	public JButton launchWebsiteButton;
	/**
	 * Left-aligned question about the registration state, shown above the steps.
	 */
	public JLabel softwareValidLabel;
	/**
	 * Each step label pairs with its message label to form one instruction row, and the message
	 * takes all spare width.
	 */
	public JLabel step1Label;
	public JLabel step1MessageLabel;
	public JLabel step2Label;
	public JLabel step2MessageLabel;
	public JLabel step3Label;
	public JLabel step3MessageLabel;
	public JButton printButton;
	
	/**
	 * Swing calls this on the event dispatch thread for each click on Generate Challenge Code.
	 */
	private void generateReportNumberButtonActionPerformed(ActionEvent event) {
		// to do: code goes here.
		
	}
	
	/**
	 * Swing calls this on the event dispatch thread each time Enter is pressed in the
	 * serial-number field.
	 */
	private void cdSerialNumberTextActionPerformed(ActionEvent event) {
		// to do: code goes here.
		
	}
	
	public static void main(String[] args) {
		// invokeLater builds and shows the frame on the Swing event dispatch thread, where Swing
		// components are meant to be created and changed.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new LicenseModuleFrame().setVisible(true);
			}
		});
	}
}
