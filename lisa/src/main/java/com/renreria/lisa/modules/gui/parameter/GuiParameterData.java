package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

/**
 * 
 * Common interface of the GUI parameters that notify registered
 * listeners when their data changes.
 *
 */
public interface GuiParameterData {

	/**
	 * Register a listener with this parameter.
	 * 
	 * @param theListener The GuiParameterChangeListener.
	 * 
	 * @throws ApplicationException
	 */
	public void addGUIParameterChangeListener(GuiParameterChangeListener theListener) throws ApplicationException;

	/**
	 * Remove a GuiParameterChangeListener added via addGUIParameterChangeListener()
	 * 
	 * @param theListener The GuiParameterChangeListener to remove.
	 * 
	 * @throws ApplicationException
	 */
	public void removeGUIParameterChangeListener(GuiParameterChangeListener theListener) throws ApplicationException;

}
