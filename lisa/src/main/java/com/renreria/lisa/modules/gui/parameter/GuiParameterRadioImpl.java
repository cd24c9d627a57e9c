package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Shows one radio button per key in a ButtonGroup and reports the selected key to its listeners.
 */
public class GuiParameterRadioImpl implements GuiParameterRadio, GuiParameter, Cloneable, ActionListener {
	DebuggerService bug;

	private String dataValue;

	private transient ArrayList<GuiParameterChangeListener> GUIParameterChangeListenerList;

	private int weight = 0;

	String labelText = "";

	String toolTipText = "";

	// A button group to enforce the radio button property.
	ButtonGroup group = null;

	private JPanel ourPanel = null;
	
	/**
	 * Stays null until the first add. remove, removeAll and getJPanel need at least one add first.
	 */
	private HashMap<String,String> map = null;

	private boolean borderVisible = true;

	private boolean visible = true;

	public GuiParameterRadioImpl() {
		try {
			bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
		} catch (ApplicationException ae) {
			// Unlike the color parameter, a missing debugger requests shutdown here.
			// actionPerformed uses bug without a null check.
			Application.getInstance().requestApplicationShutdown(new ApplicationException("Unable to get debugger!", ae));
		}
	}

	public void setInitialValue(String dataValue) {
		this.dataValue = dataValue;
	}

	public void setValue(String dataValue, boolean fireDataChangeEvent, boolean realTimeChange) throws ApplicationException {
		// A key with no matching button leaves the previous selection shown. Before getJPanel the
		// value is only stored.
		this.dataValue = dataValue;

		updateComponents();

		if (fireDataChangeEvent) {
			fireGUIParameterChangeListenerDataChanged(this, realTimeChange);
		}
	}

	public String getValue() {
		return dataValue;
	}

	public synchronized void addGUIParameterChangeListener(GuiParameterChangeListener guiParameterChangeListener) {
		if (GUIParameterChangeListenerList == null) {
			GUIParameterChangeListenerList = new ArrayList<GuiParameterChangeListener>();
		}
		GUIParameterChangeListenerList.add(guiParameterChangeListener);
	}

	public synchronized void removeGUIParameterChangeListener(GuiParameterChangeListener guiParameterChangeListener) {
		if (GUIParameterChangeListenerList != null) {
			GUIParameterChangeListenerList.remove(guiParameterChangeListener);
		}
	}

	private void fireGUIParameterChangeListenerDataChanged(GuiParameterData source, boolean realTimeChange) throws ApplicationException {
		ArrayList<GuiParameterChangeListener> clonedListenerList = null;

		synchronized (this) {
			if (GUIParameterChangeListenerList == null) {
				return;
			}
			// Clone the Listener List so the original can be safely changed.
			clonedListenerList = (ArrayList<GuiParameterChangeListener>) GUIParameterChangeListenerList.clone();
		}

		for (int i = 0; i < clonedListenerList.size(); i++) {
			clonedListenerList.get(i).dataChanged(source, realTimeChange);
		}
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getWeight() {
		return weight;
	}

	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	public String getLabelText() {
		return labelText;
	}

	public void setToolTipText(String toolTipText) {
		this.toolTipText = toolTipText;
	}

	public String getToolTipText() {
		return toolTipText;
	}

	public Object cloneMe() throws CloneNotSupportedException {
		GuiParameterRadioImpl c = (GuiParameterRadioImpl) super.clone();
		// The clone gets a fresh empty map. It still shares the listener list, the group and any
		// built panel with the original.
		c.map = new LinkedHashMap<String,String>();
		return c;
	}

	/**
	 * Method from ActionListener is invoked when a radio button is selected.
	 */
	public void actionPerformed(ActionEvent e) {
		bug.logMessage("GuiParameterRadio", "JRadioButton actionPerformed called.");
		// Get the command for the selected button.
		dataValue = e.getActionCommand();
		bug.logMessage("GuiParameterRadio", "dataValue = " + dataValue);

		try {
			// Button selections are always reported as non-real-time changes.
			fireGUIParameterChangeListenerDataChanged(this, false);
		} catch (ApplicationException ae) {
			Application.getInstance().requestApplicationShutdown(new ApplicationException("Problem firing the data change events.", ae));
		}
	}

	/**
	 * Honours the borderVisible property.
	 * Uses labelText and toolTip text
	 */
	public JPanel getJPanel() throws ApplicationException {
		if (ourPanel != null) {
			return ourPanel;
		}

		ourPanel = new JPanel();
		BoxLayout boxLayout = new BoxLayout(ourPanel, BoxLayout.Y_AXIS);
		ourPanel.setLayout(boxLayout);

		// Group the parameter to make them exclusive.
		group = new ButtonGroup();
		JRadioButton radioButton = null;
		// The map keeps insertion order, so buttons follow the order of add.
		for (String key : map.keySet()) {
			// Create the radio button.
			radioButton = new JRadioButton(map.get(key));
			// Set the command for this button to be the key.
			radioButton.setActionCommand(key);
			// Add this as an action listener
			radioButton.addActionListener(this);

			radioButton.setToolTipText(toolTipText);
			group.add(radioButton);
			ourPanel.add(radioButton);
		}
		
		// Set the selected button as specified by dataValue
		updateComponents();

		// Add the border.
		if (borderVisible == true) {
			// labelText appears only as the border title. With the border off, the label is not
			// shown.
			ourPanel.setBorder(BorderFactory.createTitledBorder(labelText));
		} else {
			ourPanel.setBorder(BorderFactory.createEmptyBorder());
		}
		ourPanel.setVisible(visible);
		return ourPanel;
	}
	
	// Set the selected button as specified by dataValue
	private void updateComponents() {
		// Before getJPanel there is no group. The stored value is applied when the panel is built.
		if(group != null) {
			AbstractButton abstractButton = null;
			//Enumerate all radio buttons in the button group and check the one that (dataValue == key).
			for (Enumeration<AbstractButton> e = group.getElements(); e.hasMoreElements();) {
				abstractButton = e.nextElement();
				// A null dataValue or an unknown key matches nothing, so no button changes.
				if (abstractButton.getActionCommand().equals(dataValue)) {
					// In a ButtonGroup this deselects the others. setSelected fires no
					// ActionEvent, so listeners are not called back.
					abstractButton.setSelected(true);
					break;
				}
			}
		}
	}

	/**
	 * Add a radio button to the set.
	 * @param key The key which must be unique in the set.
	 * @param label The label associated to the key.
	 */
	public void add(String key, String label) {
		if(map == null) {
			map = new LinkedHashMap<String,String>();
		}
		// A duplicate key replaces the earlier label.
		map.put(key, label);
	}
	
	/**
	 * Remove the JRadioButton associated with key.
	 * @param key
	 */
	public void remove(String key) {
		// Map changes after getJPanel do not add or remove buttons in the built panel.
		map.remove(key);
	}
	
	public void removeAll() {
		map.clear();
	}
	
	/**
	 * Is this border visible?
	 * 
	 * @param borderVisible -
	 *            boolean.
	 */
	public void setBorderVisible(boolean borderVisible) {
		this.borderVisible = borderVisible;
	}

	/**
	 * Get the status of the border visible flag.
	 * 
	 * @return boolean - true = visible.
	 */
	public boolean isBorderVisible() {
		return borderVisible;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Updates the value of the visible property.
	 * 
	 * @param visible
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;

		// Update the main JPanel if its been created.
		if (ourPanel != null) {
			ourPanel.setVisible(this.visible);
		}
	}
	
}
