/*
 * A Swing panel with a styled text pane, user and type combo boxes, five buttons and three labels,
 * all exposed as public fields so the GUI module can relabel them, fill the combo boxes and attach
 * listeners. The constructor creates every component in initComponents and arranges them with a
 * GroupLayout. The scrollable text pane fills the top and stretches sideways, the labels and
 * filters sit below on the left, and the view, print and close buttons are stacked on the right.
 * The texts and combo items set here are placeholders that the module replaces when it builds the
 * view.
 */
package com.renreria.lisa.modules.user.hippa;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Creates a JPanel for the Gui of the HIPPA module 
 */


public class HippaGuiPanel extends JPanel {
	
	

	//Class Variables
	public JButton jButtonClose;
	public JButton jButtonPrint;
	public JButton jButtonViewAllReports;
	public JButton jButtonViewReportsByType;
	public JButton jButtonViewReportsByUser;
	/**
	 * Raw JComboBox types; callers add String items and read the choice back with
	 * getSelectedItem().toString().
	 */
	public JComboBox jComboBoxType;
	public JComboBox jComboBoxUserName;

	public JLabel jLabelType;
	public JLabel jLabelUserName;
	public JLabel jLabelViewAll;

	public JScrollPane jScrollPaneTextArea;


	/**
	 * Sits inside jScrollPaneTextArea; the module writes listings here and reads its plain text
	 * back for printing.
	 */
	public JTextPane jTextPaneTextArea;

	public HippaGuiPanel() {
		super();
		// Every public field is assigned in initComponents, so none is null once the constructor
		// returns.
		initComponents();
	}

	private void initComponents() {


		// All components are created before any of them is configured, because the layout below
		// refers to every one of them.
		jButtonViewAllReports = new JButton();
		jButtonViewReportsByUser = new JButton();
		jButtonViewReportsByType = new JButton();
		jButtonClose = new JButton();
		jButtonPrint = new JButton();

		jLabelUserName = new JLabel();
		jComboBoxUserName = new JComboBox();

		jLabelType = new JLabel();
		jComboBoxType = new JComboBox();


		jLabelViewAll = new JLabel();

		jScrollPaneTextArea = new JScrollPane();
		jTextPaneTextArea = new JTextPane();


		jButtonViewAllReports.setText("View All");
		// Setting the maximum, minimum and preferred sizes to the same 100 by 23 keeps the three
		// view buttons one size whatever their localized text.
		jButtonViewAllReports.setMaximumSize(new Dimension(100, 23));
		jButtonViewAllReports.setMinimumSize(new Dimension(100, 23));
		jButtonViewAllReports.setPreferredSize(new Dimension(100, 23));


		jButtonViewReportsByUser.setText("by user");
		jButtonViewReportsByUser.setMaximumSize(new Dimension(100, 23));
		jButtonViewReportsByUser.setMinimumSize(new Dimension(100, 23));
		jButtonViewReportsByUser.setPreferredSize(new Dimension(100, 23));
		// Clicks go to jButtonViewReportsByUserActionPerformed; the module later adds its own
		// listener to this same button.
		jButtonViewReportsByUser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonViewReportsByUserActionPerformed(evt);
			}
		});

		jButtonViewReportsByType.setText("by type");
		jButtonViewReportsByType.setMaximumSize(new Dimension(100, 23));
		jButtonViewReportsByType.setMinimumSize(new Dimension(100, 23));
		jButtonViewReportsByType.setPreferredSize(new Dimension(100, 23));


		// Close and print keep their default sizes, so their width follows their text.
		jButtonClose.setText("Close");	

		jButtonPrint.setText("print");
		
		jLabelUserName.setText("User Name");
		// The layout below overrides this 100-pixel width by asking for 183 pixels for this label
		// and 177 for the other two labels.
		jLabelUserName.setMaximumSize(new Dimension(100, 20));
		jLabelUserName.setMinimumSize(new Dimension(100, 20));
		jLabelUserName.setPreferredSize(new Dimension(100, 20));
		// Clicking the label does not request keyboard focus for it.
		jLabelUserName.setRequestFocusEnabled(false);

		// Placeholder items; the module calls removeAllItems before it loads the real user names.
		jComboBoxUserName.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		jComboBoxUserName.setMaximumSize(new Dimension(100, 20));
		jComboBoxUserName.setMinimumSize(new Dimension(100, 20));
		jComboBoxUserName.setPreferredSize(new Dimension(100, 20));

		jLabelType.setText("Type");
		jLabelType.setMaximumSize(new Dimension(100, 20));
		jLabelType.setMinimumSize(new Dimension(100, 20));
		jLabelType.setPreferredSize(new Dimension(100, 20));
		jLabelType.setRequestFocusEnabled(false);

		// Placeholder items, replaced by the module with its six type keys.
		jComboBoxType.setModel(new DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		jComboBoxType.setMaximumSize(new Dimension(100, 20));
		jComboBoxType.setMinimumSize(new Dimension(100, 20));
		jComboBoxType.setPreferredSize(new Dimension(100, 20));

		jLabelViewAll.setText("View All Reports");	
		jLabelViewAll.setMaximumSize(new Dimension(100, 20));
		jLabelViewAll.setMinimumSize(new Dimension(100, 20));
		jLabelViewAll.setPreferredSize(new Dimension(100, 20));
		jLabelViewAll.setRequestFocusEnabled(false);



		// The text pane is the scroll pane's viewport, so only the scroll pane is placed in the
		// layout.
		jScrollPaneTextArea.setViewportView(jTextPaneTextArea);


		// GroupLayout requires every component to appear in both the horizontal and the vertical
		// group, or it fails when the layout is computed.
		final GroupLayout jPanel1Layout = new GroupLayout( this );
		setLayout( jPanel1Layout );
		// Horizontally the scroll pane starts at 458 pixels and has no maximum, so it widens with
		// the window. Below it, the label column is followed by a 155-pixel gap and then view-all
		// or print and close, and a separate group indents the user combo and the user and type
		// buttons by 187 pixels.
		jPanel1Layout.setHorizontalGroup(
				jPanel1Layout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
								.addComponent(jScrollPaneTextArea, GroupLayout.DEFAULT_SIZE, 458, Short.MAX_VALUE)
								.addGroup(jPanel1Layout.createSequentialGroup()
										.addGroup(jPanel1Layout.createParallelGroup(Alignment.TRAILING)
												.addComponent(jLabelUserName, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 183, GroupLayout.PREFERRED_SIZE)
												.addComponent(jLabelViewAll, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 177, GroupLayout.PREFERRED_SIZE))
												.addGap(155)
												.addGroup(jPanel1Layout.createParallelGroup(Alignment.TRAILING)
														.addGroup(Alignment.LEADING, jPanel1Layout.createSequentialGroup()
																.addGap(20)
																.addComponent(jButtonViewAllReports, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																.addGroup(jPanel1Layout.createSequentialGroup()
																		.addComponent(jButtonPrint)
																		.addPreferredGap(ComponentPlacement.RELATED)
																		.addComponent(jButtonClose))))
																		.addGroup(jPanel1Layout.createSequentialGroup()
																				.addGap(187)
																				.addGroup(jPanel1Layout.createParallelGroup(Alignment.TRAILING)
																						.addGroup(jPanel1Layout.createSequentialGroup()
																								.addComponent(jComboBoxUserName, GroupLayout.PREFERRED_SIZE, 153, GroupLayout.PREFERRED_SIZE)
																								.addGap(18)
																								.addComponent(jButtonViewReportsByUser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																								.addComponent(jButtonViewReportsByType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
																								.addGroup(jPanel1Layout.createSequentialGroup()
																										.addPreferredGap(ComponentPlacement.RELATED)
																										.addComponent(jLabelType, GroupLayout.PREFERRED_SIZE, 177, GroupLayout.PREFERRED_SIZE)
																										.addPreferredGap(ComponentPlacement.UNRELATED)
																										.addComponent(jComboBoxType, GroupLayout.PREFERRED_SIZE, 153, GroupLayout.PREFERRED_SIZE)))
																										.addContainerGap())
				);
		// Vertically the scroll pane is fixed at 235 pixels, so extra window height becomes space
		// below it instead of a taller text area. Labels and combo boxes line up on their
		// baselines in rows on the left, and the buttons are stacked in a parallel column starting
		// 18 pixels lower.
		jPanel1Layout.setVerticalGroup(
				jPanel1Layout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jScrollPaneTextArea, GroupLayout.PREFERRED_SIZE, 235, GroupLayout.PREFERRED_SIZE)
						.addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
								.addGroup(jPanel1Layout.createSequentialGroup()
										.addGap(18)
										.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
												.addComponent(jLabelUserName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
												.addComponent(jComboBoxUserName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addPreferredGap(ComponentPlacement.RELATED)
												.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
														.addComponent(jLabelType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
														.addComponent(jComboBoxType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
														.addGap(9)
														.addComponent(jLabelViewAll, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
														.addGroup(jPanel1Layout.createSequentialGroup()
																.addGap(18)
																.addComponent(jButtonViewReportsByUser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(ComponentPlacement.RELATED)
																.addComponent(jButtonViewReportsByType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(ComponentPlacement.RELATED)
																.addComponent(jButtonViewAllReports, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(ComponentPlacement.RELATED)
																.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
																		.addComponent(jButtonClose)
																		.addComponent(jButtonPrint)))).addContainerGap())
		);

	}


	private void jButtonViewReportsByUserActionPerformed(ActionEvent evt) {

	}


}
