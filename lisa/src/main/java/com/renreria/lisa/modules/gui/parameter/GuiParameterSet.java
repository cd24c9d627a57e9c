package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

/**
 * A parameter that groups a collection of parameters in one panel.
 */

public interface GuiParameterSet extends GuiParameter {
	/**
	 * Groups parameters into one panel, ordered by weight.
	 */
	public void add(GuiParameterData guiParameterData) throws ApplicationException;
	
	public void add(GuiParameter guiParameter) throws ApplicationException;
	
	public int size();
	
}
