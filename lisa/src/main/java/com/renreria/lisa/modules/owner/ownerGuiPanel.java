/*
 * Lays out the owner window with a GridBagLayout: the label and combo box share row 0 with the
 * delete button in column 2, and the close button sits in column 2 of row 3. The four components
 * are public so OwnerGuiModule can set their localized texts, add listeners and refill the combo
 * box directly.
 */
package com.renreria.lisa.modules.owner;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/*
 * Swing form for the owner view.
 */
public class ownerGuiPanel extends JPanel {
	public JButton closeButton;
	public JButton deleteOwnerButton;
	public JComboBox ownerComboBox;
	public JLabel ownerLabel;
    
	public ownerGuiPanel() {
		initComponents();
	}

	private void initComponents() {
        ownerComboBox = new JComboBox();
        ownerLabel = new JLabel();
        deleteOwnerButton = new JButton();
        closeButton = new JButton();

        setLayout(new GridBagLayout());

        // Placeholder entries only; updateOurViewPanel removes them and inserts OwnerListDTO
        // items.
        ownerComboBox.setModel(new DefaultComboBoxModel<String>(new String[] {"Item 1", "Item 2", "Item 3", "Item 4" }));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        // BOTH stretches the combo box over its whole cell, while the buttons, which have no fill,
        // keep their preferred size.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(ownerComboBox, gridBagConstraints);

        ownerLabel.setText("Owner:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(ownerLabel, gridBagConstraints);
        
        deleteOwnerButton.setText("delete");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(deleteOwnerButton, gridBagConstraints);

        closeButton.setText("close");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        // Rows 1 and 2 hold no components, so GridBagLayout gives them no height and the close
        // button ends up right below the delete button.
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(closeButton, gridBagConstraints);
		
	}

}
