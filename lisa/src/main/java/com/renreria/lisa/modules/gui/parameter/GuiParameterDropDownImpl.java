package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * 
 * A drop down selection parameter built on a JComboBox picklist.
 *          		
 */
public class GuiParameterDropDownImpl implements GuiParameterDropDown, GuiParameter, Cloneable, ActionListener {

	// Add the ability to use a debuggerService.
	DebuggerService bug;

	//////////////////////////////////////////////////////////////////
	// Should be internal class variables.
	private String dataValue;

	/**
	 * One-shot flag. While false, the next actionPerformed only sets it back to true and neither
	 * reads the selection nor notifies listeners.
	 */
	private boolean fireListeners = true;

	//////////////////////////////////////////////////////////////////
	// GUI System Community Variables
	// These should be preserved when adding to other GUI features.
	private transient ArrayList<GuiParameterChangeListener> GUIParameterChangeListenerList; // The listener list.  This should NOT be serialized.

	private int weight = 0; // A weight that determines importance in layout manager systems.

	String labelText = ""; // Text that is in the label.

	String toolTipText = ""; // Text that is a tool tip for this selection.

	private boolean borderVisible = true; // Place a visible border around this button.

	JComboBox combo = null; // Combo box that really makes the selector.

	JLabel label = null; // Description label with parameter name.

	GridBagConstraints gbc = null; // Tell the GridBagLayout what we look like.

	private JPanel ourPanel = null; // Retain a pointer to the JPanel that makes up this object.

	private ArrayList<String> dataValues = null; // Value passed for the selection making found user in the picklist.

	private ArrayList<String> itemText = null; // Strings displayed to the user for selection.

	//////////////////////////////////////////////////////////////////
	// Properties

	// Enabled/disabled state of the label and combo box.
	private boolean enabled = true;

	private boolean visible = true;

	/**
	 * Create a new selector component that is based on a JComboBox type
	 * picklist.
	 * 
	 */
	public GuiParameterDropDownImpl() {
		super();

		// Set the debugger up.
		try {
			// Only ApplicationException is caught. In that case shutdown is requested and bug
			// stays null.
			bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
		} catch (ApplicationException e) {
			Application.getInstance().requestApplicationShutdown(
					new ApplicationException("Unable to get debugger!", e));
		}
	}

	////////////////////////////////////////////////////////////////////
	// Interface methods implemented

	/**
	 * setInitialValue(String)
	 * 
	 * @param newDataValue
	 * 
	 * @see com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown#setInitialValue(java.lang.String)
	 */
	public void setInitialValue(String newDataValue) {
		dataValue = newDataValue;
	}

	/**
	 * setValue(String, boolean, boolean)
	 * 
	 * @param newDataValue
	 * @param fireListeners
	 * @param reseedWidget
	 * 
	 * @see com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown#setValue(java.lang.String, boolean, boolean)
	 */
	public void setValue(String newDataValue, boolean _fireListeners, boolean reseedWidget) throws ApplicationException {
		
		dataValue = newDataValue; 
		// With false, the action event raised when updateComponents changes the combo selection is
		// absorbed instead of being reported as a user change. Without a built combo the flag
		// stays set until a later action event.
		fireListeners = _fireListeners;
		
		updateComponents(); // Really should be called any TIME setValue is called.
	}

	/**
	 * getValue()
	 * 
	 * @return
	 * 
	 * @see com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown#getValue()
	 */
	public String getValue() {
		return (dataValue);
	}

	/**
	 * Add a GuiParameterChangeListener to the component.
	 * 
	 * @param listener The listener to add.
	 * 
	 */
	public synchronized void addGUIParameterChangeListener(GuiParameterChangeListener listener) {
		if (GUIParameterChangeListenerList == null) {
			// Guess no one had added yet so go ahead and make the list.
			GUIParameterChangeListenerList = new ArrayList<GuiParameterChangeListener>();
		}
		// OK.  We should be able to add.
		GUIParameterChangeListenerList.add(listener);
	}

	/**
	 * Remove a GuiParameterChangeListener from the component.
	 * 
	 * @param listener The listener to remove.
	 * 
	 */
	public synchronized void removeGUIParameterChangeListener(GuiParameterChangeListener listener) {
		if (GUIParameterChangeListenerList != null) {
			GUIParameterChangeListenerList.remove(listener);
		}
	}

	/**
	 * fireGUIParameterChangeListener(GuiParameterData, boolean)
	 * 
	 * @param mySource
	 * @param dontDisturb
	 * @throws ApplicationException 
	 */
	private void fireGUIParameterChangeListenerDataChanged(GuiParameterData mySource, boolean dontDisturb)
			throws ApplicationException {
		ArrayList<GuiParameterChangeListener> parameterChangeListenerArrayListCopy;

		// Get out if there aren't any listeners yet.
		synchronized (this) {
			if (GUIParameterChangeListenerList == null) {
				return;
			}
			// Listeners are called on a copy, so they may add or remove listeners during dispatch
			// without disturbing this loop.
			parameterChangeListenerArrayListCopy = (ArrayList<GuiParameterChangeListener>) GUIParameterChangeListenerList
					.clone();
		}

		// Fire the dataChanged() event to all those registered.
		// In case they modify the arraylist while we are doing a fire.
		for (int j = 0; j < parameterChangeListenerArrayListCopy.size(); j++) {
			(parameterChangeListenerArrayListCopy.get(j)).dataChanged(mySource, dontDisturb);
		}
	}

	/**
	 * Set the weight of this component in relation to other parameters.
	 * 
	 * @param _weight The weight of the component.
	 */
	public void setWeight(int _weight) {
		weight = _weight;
	}

	/**
	 * getWeight()
	 * 
	 * @return The weight for use in a layout manager.
	 */
	public int getWeight() {
		return (weight);
	}

	/**
	 * Set the label text.
	 * 
	 * @param s
	 */
	public void setLabelText(String s) {
		labelText = s;
	}

	/**
	 * Get the label text.
	 * 
	 * @return - The text currently associated with this label.
	 */
	public String getLabelText() {
		return (labelText);
	}

	/**
	 * Set the tool tip text for this control.
	 * 
	 * @param _toolTipText The toolTipText for the control.
	 */
	public void setToolTipText(String _toolTipText) {
		toolTipText = _toolTipText;
	}

	/**
	 * Get the currently assigned tool tip text for this control.
	 * @return The currently assigned tool tip for this control.
	 */
	public String getToolTipText() {
		return (toolTipText);
	}

	/**
	 * setBorderVisible(boolean)
	 * 
	 * @param newBorderVisible A boolean designating that we are to show a border around the widget.
	 */
	public void setBorderVisible(boolean newBorderVisible) {
		borderVisible = newBorderVisible;
	}

	/**
	 * isBorderVisible()
	 * 
	 * @return - A boolean designating whether or not we are to make the panel border visible are not.
	 */
	public boolean isBorderVisible() {
		return (borderVisible);
	}

	/**
	 * cloneMe()
	 * 
	 */
	public Object cloneMe() throws CloneNotSupportedException {
		// Clone ourselves.
		GuiParameterDropDownImpl clone = (GuiParameterDropDownImpl) super.clone();

		// The clone gets its own, empty selection lists.
		clone.dataValues = new ArrayList<String>();
		// Only the selection lists are renewed. All other fields, including the listener list, are
		// copied shallowly and shared with the original.
		clone.itemText = new ArrayList<String>();

		return (clone);
	}

	/**
	 * actionPerformed(ActionEvent e)
	 * 
	 * @param e The action event to process for our selection.
	 * 
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		bug.logMessage("GuiParameterDropDown", "JComboBox actionPerformed called.");

		// This is the event absorbed after setValue(..., false, ...), getJPanel or UpdateList.
		if (fireListeners == false) {
			// Reset so that we can toggle between this happening or not on another shot.
			fireListeners = true;
		} else {
			// Something has changed so lets see what it is and toss an event to our listeners.

			// Get the corresponding data item associated with the currently selected item in the combo box.
			// Should save it in the dataValue for the class first.
			if (combo.getSelectedIndex() >= 0) {
				dataValue = dataValues.get(combo.getSelectedIndex());
			}

			try {
				fireGUIParameterChangeListenerDataChanged(this, false);
			} catch (ApplicationException e1) {
				Application.getInstance().requestApplicationShutdown(
						new ApplicationException("Problem firing the data change events.", e1));
			}
		}
	}

	/**
	 * Creates and returns the panel holding the label and the combo box with the items added so far.
	 * <P>
	 * Use the setLabelText() method to change the text carried on the label.
	 */
	public JPanel getJPanel() throws ApplicationException {

		// Built once. Label, tool tip, border and later add calls are not reflected in an existing
		// panel except through UpdateList.
		if (ourPanel != null) {
			return (ourPanel);
		}

		ourPanel = new JPanel();

		// Create our layout manager
		GridBagLayout gridBagLayout = new GridBagLayout();
		ourPanel.setLayout(gridBagLayout);

		// Create our label
		label = new JLabel(labelText, SwingConstants.LEFT);
		label.setAlignmentX(1f);

		// Create our combo.
		combo = new JComboBox();
		label.setEnabled(enabled);
		combo.setEnabled(enabled);
		ourPanel.setVisible(visible);
		// Set up the combo with all the items that were added by the classes
		for (int i = 0; i < itemText.size(); i++) {
			// Items are shown in the order they were added, matching the indexes in dataValues.
			combo.addItem(itemText.get(i));
		}

		// Set up the combo box.
		combo.addActionListener(this);
		combo.setAlignmentX(0f);

		// The next action event only comes from building up the item, so it fires no value change.
		fireListeners = false;

		// Update the combo box selected item to match the value in the current dataValue.
		updateComponents();

		// Add the components.
		gbc = new GridBagConstraints();
		gbc.gridwidth = 1;
		gbc.insets = new Insets(5, 5, 5, 5);
		ourPanel.add(label, gbc);
		// Set after the label is added, so only the combo stretches horizontally to take extra
		// width.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		ourPanel.add(combo, gbc);
		combo.setToolTipText(toolTipText);

		if (borderVisible) {
			ourPanel.setBorder(BorderFactory.createTitledBorder(""));
		} else {
			ourPanel.setBorder(BorderFactory.createEmptyBorder());
		}

		return (ourPanel);
	}

	/**
	 * updateComponents()
	 * 
	 * Select the combo box item matching the current dataValue, or nothing if it is not in the list.
	 */
	private void updateComponents() {

		if (combo != null) {
			// indexOf matches with equals and finds the first entry, so with duplicate values the
			// earliest one is selected.
			int dataValueIndex = dataValues.indexOf(dataValue);
			if (dataValueIndex >= 0 ) {
				combo.setSelectedIndex(dataValueIndex);
			} else {
				// An unknown value leaves the combo with no selection instead of keeping the
				// previous one.
				combo.setSelectedIndex(-1);
			}
		}

	}

	/**
	 * Add a data item to the list of selection of picklist items.
	 * 
	 * @param newDataValue The value associated with the user selection.
	 * @param newItemText The text associated with this selection.
	 * 
	 * @see com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown#add(java.lang.String, java.lang.String)
	 */
	public void add(String newDataValue, String newItemText) {
		// We may get here without dataValues ever officially being set in an
		// initialization sequence, so check that we have empty lists to work
		// with.
		if (dataValues == null) {
			dataValues = new ArrayList<String>();
		}

		if (itemText == null) {
			itemText = new ArrayList<String>();
		}

		// dataValues and itemText are parallel lists and must stay the same length. Duplicate
		// values are accepted.
		dataValues.add(newDataValue);
		itemText.add(newItemText);
	}

	/**
	 * Remove the item associated with a particular data value.
	 * 
	 * @param value
	 * 
	 * @see com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown#remove(java.lang.String)
	 */
	public void remove(String value) {
		int index = dataValues.indexOf(value);

		// Both lists are removed at the same index to keep each value paired with its text. The
		// combo is not changed until UpdateList.
		dataValues.remove(index);

		itemText.remove(index);
	}

	/**
	 * removeAll()
	 * 
	 * @see com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown#removeAll()
	 */
	public void removeAll() {
		// The combo keeps its displayed items until UpdateList rebuilds it.
		dataValues.clear();
		itemText.clear();
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (label != null) {
			label.setEnabled(this.enabled);
		}
		if (combo != null) {
			combo.setEnabled(this.enabled);
		}
	}

	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param visible the visible to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		if (ourPanel != null) {
			ourPanel.setVisible(this.visible);
		}
	}

	/**
	 * UpdateList
	 *  This function is used to just update the list when a previous component becomes enabled and changes the entries of the next one to show.
	 */
	public void UpdateList() {
		if (ourPanel != null) {
			if (combo != null) {
				// Set before the rebuild so the action event raised when the selection is restored
				// does not overwrite dataValue or notify listeners.
				fireListeners = false;
				combo.removeActionListener(this);
				combo.removeAllItems();
				// Set up the combo with all the items that were added by the classes
				for (int i = 0; i < itemText.size(); i++) {
					combo.addItem(itemText.get(i));
				}
				combo.addActionListener(this);
				updateComponents();
			}
		}
	}
}
