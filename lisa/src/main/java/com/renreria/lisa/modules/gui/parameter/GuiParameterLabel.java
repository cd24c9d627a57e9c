package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

/**
 * Type GUIParameterLabel  is for putting text on the screen.  
 * <p>
 * To use:
 * <ul>Use the GUIParameterFactory to create on and make use of the share attributes 
 * (i.e. label text).
 * <li>Use setText to change the displayed text.
 * </ul>
 */

public interface GuiParameterLabel extends GuiParameterData {

	/**
	 * Sets the displayed text.
	 */
	void setText(String t) throws ApplicationException;

	/**
	 * Whether the parameter's panel is shown; it may be set before the panel exists.
	 */
	boolean isVisible();

	void setVisible(boolean visible);

}
