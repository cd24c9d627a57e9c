package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Keeps its parameters sorted by ascending weight and stacks their panels vertically.
 */
public class GuiParameterSetImpl implements GuiParameterSet, Cloneable {
	private static final int SPACING = 5;

	private List<GuiParameter> guiParameterList = new ArrayList<GuiParameter>();

	JPanel mainPanel = null;

	private int weight = 0;

	private String label = null;

	private String tooltip = null;

	private boolean borderVisible = true;

	public GuiParameterSetImpl() {
	}

	public void add(GuiParameterData data) throws ApplicationException {
		// Throws ClassCastException if data does not also implement GuiParameter.
		add((GuiParameter) data);
	}

	public void add(GuiParameter guiParameter) throws ApplicationException {
		boolean indexFound = false;
		int i;
		for (i = 0; i < guiParameterList.size(); i++) {
			// Strict > keeps equal weights in insertion order. Example: weights [0,1,1,3] plus a
			// new 1 insert at index 3, before the 3.
			if (guiParameterList.get(i).getWeight() > guiParameter.getWeight()) {
				// We have the index of the guiParameter to be inserted
				// remember it and fall through, to leave the insertion for later
				indexFound = true;
				break;
			}
		}
		// If no item in the list has a heavier weight than the guiParameter to add,
		// then add at the end
		if (indexFound == false) {
			guiParameterList.add(guiParameter);

		} else { // simply add the guiParameter at the index found above, which is the first with a heavier weight than guiParameter
			guiParameterList.add(i, guiParameter);
		}
	}

	/**
	 * Built once. Parameters added afterwards do not appear in the returned panel.
	 */
	public JPanel getJPanel() throws ApplicationException {
		if(mainPanel != null) {
			return mainPanel;
		}
		// Create the main panel and set it to use a vertical BoxLayout.
		mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		JPanel jPanel = null;

		// Add each of the components to the panel
		// with a strut between the components.
		for (int i = 0; i < guiParameterList.size(); i++) {
			jPanel = guiParameterList.get(i).getJPanel();
			mainPanel.add(jPanel);
			// Struts go only between panels, so n parameters get n-1 struts.
			if(i < guiParameterList.size() - 1){
				mainPanel.add(Box.createVerticalStrut(SPACING));
			}
		}

		if (borderVisible == true) {
			mainPanel.setBorder(BorderFactory.createTitledBorder(label));
		} else {
			mainPanel.setBorder(BorderFactory.createEmptyBorder());
		}

		if (tooltip != null) {
			mainPanel.setToolTipText(tooltip);
		}

		return mainPanel;
	}

	/**
	 * @param weight
	 *            The weight to set.
	 */
	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * @return Returns the weight.
	 */
	public int getWeight() {
		return weight;
	}

	/**
	 * @param label
	 *            The label to set.
	 */
	public void setLabelText(String label) {
		this.label = label;
	}

	/**
	 * @return Returns the label.
	 */
	public String getLabelText() {
		return label;
	}

	/**
	 * @param tooltip
	 *            The tooltip to set.
	 */
	public void setToolTipText(String tooltip) {
		this.tooltip = tooltip;
	}

	/**
	 * @return Returns the tooltip.
	 */
	public String getToolTipText() {
		return tooltip;
	}

	public Object cloneMe() throws CloneNotSupportedException {
		Object c = super.clone();
		((GuiParameterSetImpl) c).guiParameterList = new ArrayList<GuiParameter> ();
		return c;
	}

	public int size() {
		return guiParameterList.size();
	}

	public void setBorderVisible(boolean borderVisible) {
		this.borderVisible = borderVisible;
	}

	public boolean isBorderVisible() {
		return borderVisible;
	}
}
