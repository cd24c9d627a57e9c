/*
 * A Swing frame that holds a styled text pane inside a scrollable panel, with a row of three
 * buttons across the top and a File menu of five items. The constructor builds everything through
 * initComponents, which ends with pack, so the frame is sized before it is shown. main shows one
 * frame on the event dispatch thread. Most components are public fields and can be reached from
 * other code.
 */
package com.renreria.lisa.modules.wordprocessor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

public class WordProcessorFrame extends JFrame {
	public JMenuItem closeMenuItem;
	public JButton facilityButton;
	private JMenu fileMenu;
	public JPanel mainPanel;
	public JMenuBar menuBar;
	public JMenuItem newMenuItem;
	public JMenuItem openMenuItem;
	public JTextPane pane;
	public JButton patientButton;
	public JButton providerButton;
	public JMenuItem saveMenuItem;
	public JMenuItem savePDFMenuItem;
	public JScrollPane scrollPane;

	public WordProcessorFrame() {
		initComponents();
	}

	private void initComponents() {
		buttonPanel = new JPanel();
		patientButton = new JButton();
		providerButton = new JButton();
		facilityButton = new JButton();
		scrollPane = new JScrollPane();
		mainPanel = new JPanel();
		pane = new JTextPane();
		menuBar = new JMenuBar();
		fileMenu = new JMenu();
		newMenuItem = new JMenuItem();
		openMenuItem = new JMenuItem();
		saveMenuItem = new JMenuItem();
		savePDFMenuItem = new JMenuItem();
		closeMenuItem = new JMenuItem();

		// Closing disposes only this window; the JVM is not exited.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setMinimumSize(new Dimension(600, 1000));

		patientButton.setText("pat");
		// Not default-capable, so none of the three buttons can become the root pane's default
		// button triggered by Enter.
		patientButton.setDefaultCapable(false);

		providerButton.setText("prov");
		providerButton.setDefaultCapable(false);

		facilityButton.setText("fac");
		facilityButton.setDefaultCapable(false);

		GroupLayout buttonPanelLayout = new GroupLayout(buttonPanel);
		buttonPanel.setLayout(buttonPanelLayout);
		buttonPanelLayout.setHorizontalGroup(buttonPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(buttonPanelLayout.createSequentialGroup()
						.addComponent(patientButton)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(providerButton)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(facilityButton)
						.addContainerGap(616, Short.MAX_VALUE)));
		// The buttons share a baseline so their labels line up.
		buttonPanelLayout.setVerticalGroup(buttonPanelLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(buttonPanelLayout
						.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(patientButton).addComponent(providerButton)
						.addComponent(facilityButton)));

		getContentPane().add(buttonPanel, BorderLayout.PAGE_START);

		// Because mainPanel's preferred size is set explicitly, its 650x850 is what the scroll
		// pane's viewport sees, whatever the pane inside prefers.
		mainPanel.setMaximumSize(new Dimension(750, 1200));
		mainPanel.setMinimumSize(new Dimension(600, 800));
		mainPanel.setPreferredSize(new Dimension(650, 850));
		mainPanel.setLayout(new BorderLayout());

		pane.setMaximumSize(new Dimension(1500, 2000));
		// The pane fills mainPanel's center, so its own 650x1200 preference does not change
		// mainPanel's fixed preferred size.
		pane.setPreferredSize(new Dimension(650, 1200));
		mainPanel.add(pane, BorderLayout.CENTER);

		// mainPanel, not the pane itself, is the viewport's view, so scrolling moves the whole
		// panel.
		scrollPane.setViewportView(mainPanel);

		getContentPane().add(scrollPane, BorderLayout.CENTER);

		fileMenu.setText("File");

		newMenuItem.setText("new");
		fileMenu.add(newMenuItem);

		openMenuItem.setText("open");
		fileMenu.add(openMenuItem);

		saveMenuItem.setText("save");
		fileMenu.add(saveMenuItem);

		savePDFMenuItem.setText("pdf");
		fileMenu.add(savePDFMenuItem);

		closeMenuItem.setText("close");
		// Only this item gets a listener here; it forwards to closeMenuItemActionPerformed.
		closeMenuItem.addActionListener(new ActionListener() {
			@Override
            public void actionPerformed(ActionEvent evt) {
				closeMenuItemActionPerformed(evt);
			}
		});
		fileMenu.add(closeMenuItem);

		menuBar.add(fileMenu);

		setJMenuBar(menuBar);

		// pack sizes the frame to its components' preferred sizes, held at no less than the
		// 600x1000 minimum set above.
		pack();
	}

	private void closeMenuItemActionPerformed(ActionEvent evt) {
	}

	/**
	 * Runs the frame on its own, building it on the event dispatch thread as Swing requires.
	 */
	public static void main(String args[]) {
		EventQueue.invokeLater(new Runnable() {
			@Override
            public void run() {
				new WordProcessorFrame().setVisible(true);
			}
		});
	}

	/**
	 * Declared after the methods but assigned first in initComponents, so like the other fields it
	 * is set during construction.
	 */
	private JPanel buttonPanel;
}
