/*
 * Builds a fixed-height Swing row with three columns: a 100-pixel thumbnail placeholder, a
 * read-only scrollable text area, and a vertical stack of undelete and delete buttons. The
 * constructor only lays components out and attaches no actions; the fields are public so callers
 * can fill the text, replace the thumbnail label and wire the buttons.
 */
package com.renreria.lisa.modules.recyclebin;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.SwingConstants;

public class EntryPanel extends javax.swing.JPanel {
	
	/** Creates new form EntryPanel */
	public EntryPanel() {
		initComponents();
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		thumbnailPanel = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		scrollPane = new javax.swing.JScrollPane();
		infoTextArea = new javax.swing.JTextArea();
		buttonPanel = new javax.swing.JPanel();
		undeleteButton = new javax.swing.JButton();
		deleteButton = new javax.swing.JButton();
		
		// Width 2000 lets the row stretch while height 120 caps it in layouts that honour maximum
		// sizes, such as a vertical BoxLayout.
		setMaximumSize(new java.awt.Dimension(2000, 120));
		setLayout(new java.awt.GridBagLayout());
		
		thumbnailPanel.setMaximumSize(new java.awt.Dimension(100, 100));
		thumbnailPanel.setMinimumSize(new java.awt.Dimension(100, 100));
		thumbnailPanel.setLayout(new java.awt.BorderLayout());
		
		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel1.setText("thumbnail...");
		jLabel1.setMaximumSize(new java.awt.Dimension(96, 96));
		jLabel1.setMinimumSize(new java.awt.Dimension(96, 96));
		jLabel1.setPreferredSize(new java.awt.Dimension(96, 96));
		thumbnailPanel.add(jLabel1, BorderLayout.CENTER);
		
		// With gridx left at RELATIVE, each add goes into the next column of the same row, giving
		// thumbnail, text, buttons from left to right.
		GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		add(thumbnailPanel, gridBagConstraints);
		
		infoTextArea.setColumns(20);
		infoTextArea.setEditable(false);
		infoTextArea.setRows(5);
		scrollPane.setViewportView(infoTextArea);
		
		GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
		// Only this column has weights, so it takes all spare width and height.
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.weighty = 1.0;
		gridBagConstraints1.insets = new java.awt.Insets(0, 10, 0, 10);
		add(scrollPane, gridBagConstraints1);
		
		buttonPanel.setLayout(new java.awt.GridBagLayout());
		
		undeleteButton.setText("undelete");
		GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
		// REMAINDER ends the grid row after each button, stacking them vertically; the delete
		// button's 5-pixel top inset spaces them apart.
		gridBagConstraints2.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		buttonPanel.add(undeleteButton, gridBagConstraints2);
		
		deleteButton.setText("delete");
		GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
		gridBagConstraints3.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints3.insets = new java.awt.Insets(5, 0, 0, 0);
		buttonPanel.add(deleteButton, gridBagConstraints3);
		
		GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
		gridBagConstraints4.fill = java.awt.GridBagConstraints.BOTH;
		add(buttonPanel, gridBagConstraints4);
		
	}
	
	
	public javax.swing.JPanel buttonPanel;
	public javax.swing.JButton deleteButton;
	public javax.swing.JLabel jLabel1;
	public javax.swing.JTextArea infoTextArea;
	public javax.swing.JScrollPane scrollPane;
	public javax.swing.JPanel thumbnailPanel;
	public javax.swing.JButton undeleteButton;
	
}
