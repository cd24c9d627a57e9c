/*
 * Shows a fixed line of text in a bordered panel, as a GUI parameter that never sends change
 * events. The text must be given through setText before getJPanel builds and caches the panel.
 * After that, setText updates the live label and setVisible updates the panel.
 */
package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/* View documentation at the GUIParameterLabel interface.  */

public class GuiParameterLabelImpl implements GuiParameterLabel, GuiParameter, Cloneable {

	/*
	 * The current value.
	 */
	private String text = null;

	// The ourLabel where the text will go.
	private JLabel ourLabel;

	/*
	 * This is the jpanel holding the GUI.
	 */
	private JPanel ourPanel = null;

	/*
	 * Gui Parameter shared attributes
	 */
	private int weight;

	String labelText;

	String toolTipText;
	
	private boolean borderVisible = true;
	private boolean visible=true;

	@Override
	public void setText(String t) throws ApplicationException {
		text = t;
		// Before getJPanel there is no label yet, so the text is only stored and is used when the
		// panel is built.
		if(ourLabel!=null){
			ourLabel.setText(t);
		}
	}

	/**
	 * Empty, because the label has no user input to report.
	 */
	@Override
	public synchronized void addGUIParameterChangeListener(GuiParameterChangeListener l) {
		// there are no events to broadcast
	}

	@Override
	public synchronized void removeGUIParameterChangeListener(GuiParameterChangeListener l) {
		// there are no events to broadcast
	}

	@Override
	public JPanel getJPanel() throws ApplicationException {
		if (ourPanel != null)
			return ourPanel;
		// Factory copies start with a null text, so this throw means setText was not called on the
		// copy before its first build.
		if (text == null)
			throw new ApplicationException("Error 109: The GuiParameter was not initialized.");

		// create the panel
		GridBagLayout gbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		ourPanel = new JPanel();
		ourPanel.setLayout(gbag);

		ourLabel = new JLabel();
		ourLabel.setText(text);
		ourLabel.setAlignmentX(0.5f);
		// Add all of the GUIs to the JPanel
		c.insets = new Insets(10, 10, 10, 10);

		// Add the Text.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.CENTER;
		gbag.setConstraints(ourLabel, c);
		ourPanel.add(ourLabel);

		ourLabel.setToolTipText(toolTipText);
		
		// Border, tool tip and visibility are read only here, so later changes to them, other than
		// through setVisible, do not reach the built panel.
		if(borderVisible){
			this.ourPanel.setBorder(BorderFactory.createTitledBorder(""));
		}else{
			this.ourPanel.setBorder(BorderFactory.createEmptyBorder());
		}
		ourPanel.setVisible(visible);
		return ourPanel;
	}

	@Override
	public void setWeight(int weight) {
		this.weight = weight;
	}

	@Override
	public int getWeight() {
		return this.weight;
	}

	@Override
	public void setLabelText(String label) {
		labelText = label;
	}

	@Override
	public String getLabelText() {
		return labelText;
	}

	@Override
	public void setToolTipText(String tip) {
		toolTipText = tip;
	}

	@Override
	public String getToolTipText() {
		return toolTipText;
	}

	@Override
	public Object cloneMe() throws CloneNotSupportedException {
		GuiParameterLabelImpl o = (GuiParameterLabelImpl) super.clone();
		// Clearing text forces every copy to receive its own setText before getJPanel; the other
		// fields keep the prototype's values.
		o.text = null;
		return o;
	}

	@Override
	public void setBorderVisible(boolean visible) {
		borderVisible=visible;
		
	}

	@Override
	public boolean isBorderVisible() {
		return borderVisible;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible=visible;
		if(ourPanel!=null){
			ourPanel.setVisible(this.visible);
		}
	}
}
