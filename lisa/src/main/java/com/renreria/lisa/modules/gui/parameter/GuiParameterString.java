package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

import java.awt.event.KeyListener;

/**
 * A text parameter whose label sits beside or above its input, per the layout direction.
 */
public interface GuiParameterString extends GuiParameterData {
	/** Indicates that the label and dataSelectorComponent should be aligned horizontally. */
	public static final int HORIZONTAL = 0;

	/** Indicates that the label and dataSelectorComponent should be aligned vertically. */
	public static final int VERTICAL = 1;

	/**
	 * @param w -
	 *            initial string value.
	 */
	public void setInitialValue(String w);

	/**
	 * With fireDataChangeEvent false, the value is set without notifying listeners.
	 */
	public void setValue(String dataValue, boolean fireDataChangeEvent, boolean realTimeChange) throws ApplicationException;

	public String getValue();

	/**
	 * Returns true if the text fields are enabled.
	 */
	public boolean isEnabled();

	/**
	 * @param w -
	 *            boolean - sets the enable flag for the GuiParameterString.
	 */
	public void setEnabled(boolean w);

	/**
	 * @return boolean - Is it visible?
	 */
	public boolean isVisible();

	/**
	 * @param w -
	 *            boolean Is it visible?
	 */
	public void setVisible(boolean w);

	/**
	 * Adds a key listener to the text field.
	 * @throws ApplicationException 
	 */
	public void addKeyListener(KeyListener listener) throws ApplicationException;

	/**
	 * Compare the result against HORIZONTAL (0) and VERTICAL (1).
	 */
	public int getLayoutDirection();

	/**
	 * Sets the direction the text label and the dataSelectorComponent should be
	 * aligned. Valid arguments are GuiParameterString.HORIZONTAL and
	 * GuiParameterString.VERTICAL.
	 * 
	 * @param layoutDirection -
	 *            HORIZONTAL or VERTICAL.
	 */
	public void setLayoutDirection(int layoutDirection);
}
