/*
 * Declares how a parameter is made for a key, with label, tool tip, weight and border flag, and
 * how an implementation is installed under a key.
 */
package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

public interface GuiParameterService {
	
	public abstract GuiParameter GUIParameterFactory(String key, String labelText, String toolTipText, int weight, boolean borderVisible) throws ApplicationException;
	
	public abstract void installParameterImplementation(String key, GuiParameter guiParameter) throws ApplicationException;
	
}
