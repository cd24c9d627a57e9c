/*
 * Builds the Swing frame of the debugger console: a text area in a scroll pane fills the centre, a
 * two-row control panel along the bottom holds the module filter and the Apply Filter, Clear
 * Messages and Add Marker buttons, and the menu bar carries one Debugger menu. The components are
 * public fields and no listeners are attached here, so DebuggerModule wires the buttons, fills the
 * filter combo box, adds menu items and sets the bounds after construction.
 */
package com.renreria.lisa.modules.debugger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * <p>This is the main form used by the debugger services. It is closely coupled
 * to the DebuggerModule, which accesses its components directly.</p>
 *
 */
public class DebuggerForm extends JFrame {

	/**
	 * Closing the window disposes it, which fires windowClosed; DebuggerModule relies on that
	 * event to drop its reference to the form and uncheck its menu item.
	 */
	public DebuggerForm() {

		initComponents();
	}

	private void initComponents() {

		// JFormDesigner - Component initialization - DO NOT MODIFY//GEN-BEGIN:initComponents
		controlPanel = new JPanel();
		jLabel1 = new JLabel();
		messageFilterComboBox = new JComboBox<>();
		applyFilterButton = new JButton();
		clearMessagesButton = new JButton();
		addMarkerButton = new JButton();
		holderPanel = new JPanel();
		jScrollPane1 = new JScrollPane();
		messageTextArea = new JTextArea();
		debuggerMenuBar = new JMenuBar();
		standardMenu = new JMenu();

		//======== this ========
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Debugger");
		setName("debuggerFrame");
		Container contentPane = getContentPane();

		//======== controlPanel ========
		{
			controlPanel.setLayout(new GridBagLayout());
			// Under BorderLayout.SOUTH only this preferred height counts, so the panel is 50
			// pixels tall and stretches to the frame's width.
			controlPanel.setPreferredSize(new Dimension(50, 50));

			//---- jLabel1 ----
			jLabel1.setText("Filter By Module:  ");
			// With both grid coordinates RELATIVE, each component goes to the right of the one
			// added before it, in the same row.
			controlPanel.add(jLabel1, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(2, 2, 2, 2), 0, 0));

			//---- messageFilterComboBox ----
			messageFilterComboBox.setModel(new DefaultComboBoxModel<>(new String[] {
				"Item 1",
				"Item 2",
				"Item 3",
				"Item 4"
			}));
			// The four placeholder items are discarded: DebuggerModule clears the combo box and
			// refills it with Show All plus the sorted module names each time it refreshes the
			// log.
			controlPanel.add(messageFilterComboBox, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(2, 2, 2, 2), 0, 0));

			//---- applyFilterButton ----
			applyFilterButton.setText("Apply Filter");
			// REMAINDER makes this button the last cell of the first row, so the next component
			// starts the second row.
			controlPanel.add(applyFilterButton, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(2, 2, 2, 2), 0, 0));

			//---- clearMessagesButton ----
			clearMessagesButton.setText("Clear Messages");
			// Spanning two columns with horizontal fill, this button stretches under the label and
			// combo box; the larger bottom inset leaves 10 pixels below the second row.
			controlPanel.add(clearMessagesButton, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 2, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(2, 2, 10, 2), 0, 0));

			//---- addMarkerButton ----
			addMarkerButton.setText("Add Marker");
			controlPanel.add(addMarkerButton, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(2, 2, 10, 2), 0, 0));
		}
		contentPane.add(controlPanel, BorderLayout.SOUTH);

		//======== holderPanel ========
		{
			holderPanel.setLayout(new GridBagLayout());

			//======== jScrollPane1 ========
			{

				//---- messageTextArea ----
				messageTextArea.setColumns(20);
				messageTextArea.setRows(5);
				jScrollPane1.setViewportView(messageTextArea);
			}
			// Weights of 1.0 and BOTH fill let the scroll pane take all space in the holder panel,
			// minus a 10-pixel margin on each side; the 20 by 5 text area size only sets its
			// preferred size.
			holderPanel.add(jScrollPane1, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, GridBagConstraints.REMAINDER, 1.0, 1.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(10, 10, 10, 10), 0, 0));
		}
		contentPane.add(holderPanel, BorderLayout.CENTER);

		//======== debuggerMenuBar ========
		{

			//======== standardMenu ========
			{
				standardMenu.setText("Debugger");
			}
			debuggerMenuBar.add(standardMenu);
		}
		setJMenuBar(debuggerMenuBar);
		// Default size only; DebuggerModule replaces it with bounds computed from the main window
		// and the screen before showing the form.
		setSize(609, 513);
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY//GEN-BEGIN:variables
	public JPanel controlPanel;
	public JLabel jLabel1;
	/**
	 * Declared raw, so getSelectedItem returns Object and callers cast the selection to String.
	 */
	public JComboBox messageFilterComboBox;
	public JButton applyFilterButton;
	public JButton clearMessagesButton;
	public JButton addMarkerButton;
	public JPanel holderPanel;
	public JScrollPane jScrollPane1;
	public JTextArea messageTextArea;
	public JMenuBar debuggerMenuBar;
	public JMenu standardMenu;
	// JFormDesigner - End of variables declaration  //GEN-END:variables
}
