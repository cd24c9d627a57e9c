package com.renreria.lisa.modules.drivers.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Panel to be added for a camera to suit specific settings needed for a camera
 * card
 */
public class DeviceAuxPanel extends JPanel {

	/** Creates form DeviceAuxPanel */
	 public DeviceAuxPanel() {
		 this.initComponents();
	 }

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	 private void initComponents()
	 {

		 infoLabel = new JLabel();
		 scrollPane = new JScrollPane();
		 closeButton = new JButton();

		 this.setLayout(new GridBagLayout());

		 infoLabel.setText("information label ...");
		 GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		 // REMAINDER ends the row, so the label, scroll pane and button each sit on their own row,
		 // stacked vertically.
		 gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
		 gridBagConstraints1.anchor = GridBagConstraints.WEST;
		 gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
		 this.add(infoLabel, gridBagConstraints1);

		 scrollPane.setHorizontalScrollBarPolicy(
				 ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		 scrollPane.setVerticalScrollBarPolicy(
				 ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		 GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		 gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
		 // Only the scroll pane has weight, so it takes all extra space while the label and button
		 // keep their preferred size.
		 gridBagConstraints2.fill = GridBagConstraints.BOTH;
		 gridBagConstraints2.weightx = 1.0;
		 gridBagConstraints2.weighty = 1.0;
		 // Top inset is zero because the label's row already leaves five pixels below it.
		 gridBagConstraints2.insets = new Insets(0, 5, 5, 5);
		 this.add(scrollPane, gridBagConstraints2);

		 closeButton.setText("close button");
		 GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		 gridBagConstraints3.gridwidth = GridBagConstraints.REMAINDER;
		 gridBagConstraints3.anchor = GridBagConstraints.EAST;
		 gridBagConstraints3.insets = new Insets(0, 5, 5, 5);
		 this.add(closeButton, gridBagConstraints3);

	 }

    /**
     * Close button shown at the bottom right of the panel
     */
	public JButton closeButton;

    /**
     * A label with information for the user
     */
	public JLabel infoLabel;

    /**
     * Scrollpane to allow the user to scroll through the camera specific settings
     */
	public JScrollPane scrollPane;

}
