/*
 * Declares a single-choice parameter whose value is the key of the selected choice among key and
 * label pairs.
 */
package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

public interface GuiParameterRadio extends GuiParameterData {
	public void setInitialValue(String s);
	
	public void setValue(String dataValue, boolean fireDataChangeEvent, boolean realTimeChange) throws ApplicationException;
	
	public String getValue();
	
	/**
	 * In GuiParameterRadioImpl, a repeated key replaces its label and keeps its first position.
	 */
	public void add(String key, String label);
	
	public void remove(String key);
	
	public void removeAll();
	
	public boolean isVisible();
	
	public void setVisible(boolean visible);
	
}
