package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

/**
 * Type GUIParameterNumber is for getting a number (in the form of a "Number") from
 * the user.  
 * <p>
 * To use:
 * <ul>Use the GUIParameterFactory to create on and make use of the share attributes 
 * (i.e. label text).
 * <li>Use setValue to change the number and optionally fire the data changed event.
 * </ul>
 */

public interface GuiParameterNumber extends GuiParameterData {

	/**
	 * Sets the starting value. Unlike setValue, it takes no flags about firing the data changed
	 * event.
	 */
	void setInitialValue(Number number);

	void setValue(Number value, boolean fireDataChanged, boolean canBeIgnored)
			throws ApplicationException;

	Number getValue();

	void setValueDisplayFormat(String valueDisplayFormat);

	boolean isVisible();

	void setVisible(boolean visible);

	boolean isEnabled();

	void setEnabled(boolean enabled);

}
