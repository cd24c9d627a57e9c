package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

/**
 * 
 * A drop down selection parameter.  Each selection has a data value and
 * the text displayed for it.
 *          		
 */
public interface GuiParameterDropDown extends GuiParameterData {

	// /////////////////////////////////////////////////////////////
	// Methods for getting and setting the internal data elements. //
	// /////////////////////////////////////////////////////////////
	/**
	 * Set the data value without firing any events.
	 * 
	 * @param newDataValue
	 */
	public void setInitialValue(String newDataValue);

	/**
	 * Set the data value. A parameter allows the invoker to optionally
	 * disable listeners.
	 *
	 * If you supress listeners, you'll probably have to update the GUI at your
	 * own discretion.
	 * 
	 * @param newDataValue
	 * @param fireListeners
	 * @param reseedWidget
	 * @throws ApplicationException 
	 */
	public void setValue(String newDataValue, boolean fireListeners, boolean reseedWidget) throws ApplicationException;
	
	/**
	 * Get the current data value.
	 * 
	 * @return The data value.
	 */
	public String getValue();

	// //////////////////////////////////////////////////////////////////////////////////
	// Methods for adding and controlling the data items for the selection component. //
	// //////////////////////////////////////////////////////////////////////////////////
	/**
	 * Add a new data selection into the list of selections to display in the 
	 * picklist.
	 * 
	 * @param dataValue String value associate withthe selection.
	 * @param itemText String displayed for that value in the picklist.
	 */
	public void add(String dataValue, String itemText);
	
	/**
	 * Remove a data item from the selection component.
	 * 
	 * @param dataValue The entry associated with a value to remove.
	 */
	public void remove(String dataValue);
	
	/**
	 * Remove all the data selection items from this control.
	 */
	public void removeAll();
	
	/**
	 * Return the general "enabled" flag.
	 * @return The enabled flag.
	 */
	public boolean isEnabled();
	
	/**
	 * Set the enabled state of the parameter disabling all the
	 * controls attached to the parameters Panel.
	 *  
	 * @param enabled
	 */
	public void setEnabled(boolean enabled);
	
	/**
	 * Return the current visible flag setting.
	 * 
	 * @return The visible flag.
	 */
	public boolean isVisible();
	
	/**
	 * Set the visible property of the drop down box.  This is a special flag as it shouldn't
	 * change the absolute row/col parameters, but simply toggle the widgets visible or not. 
	 * @param visible
	 */
	public void setVisible(boolean visible);
	
	
	/**
	 * UpdateList
	 *  This function is used to just update the list when a previous component becomes enabled and changes the entries of the next one to show.
	 */
	public void UpdateList();
}
