/*
 * Builds a Swing window that offers a choice of six languages: a title label, a panel of radio
 * buttons each beside a language label, and ok and close buttons underneath. The constructor
 * creates and lays out every component in initComponents and then packs the frame. Five of the
 * radio buttons forward clicks to private handlers whose bodies are empty. The Spanish, ok and
 * close buttons get no listeners here. No ButtonGroup is created, so the radio buttons select
 * independently of one another, and main shows the frame on its own.
 */
package com.renreria.lisa.modules.i18n;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;

public class I18NGuiFrame extends JFrame {

	/**
	 * Components are public so that calling code can change texts or attach listeners after
	 * construction; each one is assigned only in initComponents.
	 */
	public JRadioButton chineseButton;
	public JLabel chineseLabel;
	public JButton closeButton;
	public JRadioButton englishButton;
	public JLabel englishLabel;
	public JRadioButton germanButton;
	public JLabel germanLabel;
	public JRadioButton italianButton;
	public JLabel italianLabel;
	public JPanel languagePanel;
	public JButton okButton;
	public JRadioButton russianButton;
	public JLabel russianLabel;
	public JLabel setTitleLabel;
	public JRadioButton spanishButton;
	public JLabel spanishLabel;

	public I18NGuiFrame() {
		
		// Must finish before the frame is shown, since the layouts and pack() need every component
		// to exist.
		initComponents();
	}

	private void initComponents() {

		setTitleLabel = new JLabel();
		languagePanel = new JPanel();
		englishLabel = new JLabel();
		englishButton = new JRadioButton();
		spanishLabel = new JLabel();
		spanishButton = new JRadioButton();
		italianLabel = new JLabel();
		italianButton = new JRadioButton();
		chineseLabel = new JLabel();
		chineseButton = new JRadioButton();
		germanLabel = new JLabel();
		germanButton = new JRadioButton();
		russianLabel = new JLabel();
		russianButton = new JRadioButton();
		okButton = new JButton();
		closeButton = new JButton();

		// Closing this window ends the whole JVM, not just the frame.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

		setTitleLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 18));
		setTitleLabel.setText("set title");

		// Column 0 holds the buttons and column 1 the labels. Rows go by gridy, not by the order
		// the components are added: English 0, Spanish 1, Italian 2, German 3, Russian 4, Chinese
		// 5, so Chinese shows last even though it is added before German.
		languagePanel.setLayout(new GridBagLayout());

		englishLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
		englishLabel.setText("English");
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridy = 0;
		// Labels fill their whole cell; buttons keep the default fill of NONE and stay at their
		// preferred size.
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		languagePanel.add(englishLabel, gridBagConstraints1);

		englishButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				englishButtonActionPerformed(evt);
			}
		});
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 0;
		languagePanel.add(englishButton, gridBagConstraints2);

		spanishLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
		spanishLabel.setText("Spanish");
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 1;
		gridBagConstraints3.gridy = 1;
		gridBagConstraints3.fill = GridBagConstraints.BOTH;
		languagePanel.add(spanishLabel, gridBagConstraints3);

		// The Spanish button is placed like the others but gets no action listener.
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 1;
		languagePanel.add(spanishButton, gridBagConstraints4);

		italianLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
		italianLabel.setText("Italian");
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 1;
		gridBagConstraints5.gridy = 2;
		gridBagConstraints5.fill = GridBagConstraints.BOTH;
		languagePanel.add(italianLabel, gridBagConstraints5);

		italianButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				italianButtonActionPerformed(evt);
			}
		});
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.gridy = 2;
		languagePanel.add(italianButton, gridBagConstraints6);

		chineseLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
		chineseLabel.setText("Chinese");
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 1;
		gridBagConstraints7.gridy = 5;
		gridBagConstraints7.fill = GridBagConstraints.BOTH;
		languagePanel.add(chineseLabel, gridBagConstraints7);

		chineseButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				chineseButtonActionPerformed(evt);
			}
		});
		GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
		gridBagConstraints8.gridx = 0;
		gridBagConstraints8.gridy = 5;
		languagePanel.add(chineseButton, gridBagConstraints8);

		germanLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
		germanLabel.setText("German");
		GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
		gridBagConstraints9.gridx = 1;
		gridBagConstraints9.gridy = 3;
		gridBagConstraints9.fill = GridBagConstraints.BOTH;
		languagePanel.add(germanLabel, gridBagConstraints9);

		germanButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				germanButtonActionPerformed(evt);
			}
		});
		GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
		gridBagConstraints10.gridx = 0;
		gridBagConstraints10.gridy = 3;
		languagePanel.add(germanButton, gridBagConstraints10);

		russianLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
		russianLabel.setText("Russian");
		GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
		gridBagConstraints11.gridx = 1;
		gridBagConstraints11.gridy = 4;
		gridBagConstraints11.fill = GridBagConstraints.BOTH;
		languagePanel.add(russianLabel, gridBagConstraints11);

		russianButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				russianButtonActionPerformed(evt);
			}
		});
		GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
		gridBagConstraints12.gridx = 0;
		gridBagConstraints12.gridy = 4;
		languagePanel.add(russianButton, gridBagConstraints12);

		// Only the texts are set; nothing in this class reacts to ok or close.
		okButton.setText("ok");

		closeButton.setText("close");

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Horizontally, a growing leading gap pushes a non-resizable column to the right. The
		// column holds close, an 18 px gap and then ok, the title (preferred width 236, max
		// unbounded) and the language panel, all trailing-aligned.
		layout.setHorizontalGroup(layout
				.createParallelGroup(Alignment.LEADING).addGroup(
						layout.createSequentialGroup().addContainerGap(
								GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(
										layout.createParallelGroup(
												Alignment.LEADING, false)
												.addGroup(
														Alignment.TRAILING,
														layout
																.createSequentialGroup()
																.addComponent(
																		closeButton)
																.addGap(18, 18,
																		18)
																.addComponent(
																		okButton))
												.addComponent(
														setTitleLabel,
														Alignment.TRAILING,
														GroupLayout.DEFAULT_SIZE,
														236, Short.MAX_VALUE)
												.addComponent(
														languagePanel,
														Alignment.TRAILING,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE))
								.addContainerGap()));
		// Vertically: a 40 px top gap, the title, 18 px, the panel (preferred height 175,
		// growing), an unrelated-component gap, then ok and close aligned on their baseline, and a
		// container gap.
		layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING)
				.addGroup(
						layout
								.createSequentialGroup()
								.addGap(40, 40, 40)
								.addComponent(setTitleLabel)
								.addGap(18, 18, 18)
								.addComponent(languagePanel,
										GroupLayout.DEFAULT_SIZE, 175,
										Short.MAX_VALUE)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.UNRELATED)
								.addGroup(
										layout.createParallelGroup(
												Alignment.BASELINE).addComponent(
												okButton).addComponent(
												closeButton))
								.addContainerGap()));

		// Sizes the frame to the preferred sizes set above, so at least 236 px plus gaps wide.
		pack();
	} 

	/**
	 * Empty, so clicking a language only toggles that button's own selected state.
	 */
	private void englishButtonActionPerformed(java.awt.event.ActionEvent evt) { 
	}

	private void italianButtonActionPerformed(java.awt.event.ActionEvent evt) { 
	} 
			
	private void chineseButtonActionPerformed(java.awt.event.ActionEvent evt) { 
	} 

	private void germanButtonActionPerformed(java.awt.event.ActionEvent evt) { 
	} 

	private void russianButtonActionPerformed(java.awt.event.ActionEvent evt) { 
	} 

	/**
	 * Construction and display run on the Swing event dispatch thread through invokeLater, as
	 * Swing requires for touching components.
	 */
	public static void main(String args[]) {
		EventQueue.invokeLater(new Runnable() {

			public void run() {
				new I18NGuiFrame().setVisible(true);
			}
		});
	}
}
