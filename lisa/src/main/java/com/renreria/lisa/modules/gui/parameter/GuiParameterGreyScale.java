package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

/**
 *
 * A grey scale parameter holding an int value within a range.
 *
 */
public interface GuiParameterGreyScale extends GuiParameterData {
	// ///////////////////////////////////////////////////////////////
	// Methods for getting and setting the internal data elements. //
	// ///////////////////////////////////////////////////////////////
	/**
	 * Set the data value without firing any events.
	 *
	 * @param newDataValue
	 */
	public void setInitialValue(int newDataValue);

	/**
	 * Set the data value. A parameter allows the invoker to optionally
	 * disable listeners.
	 *
	 * If you supress listeners, you'll probably have to update the GUI at your
	 * own discretion.
	 *
	 * Note: If you want to suppress activation of your listener,
	 * then pass false as fireListeners.
	 *
	 * @param newDataValue
	 * @param fireListeners
	 * @param reseedWidget
	 * @throws ApplicationException
	 */
	public void setValue(int newDataValue, boolean fireListeners, boolean reseedWidget) throws ApplicationException;

	/**
	 * Get the current data value.
	 *
	 * @return The data value.
	 */
	public int getValue();

	/**
	 * setRange(int newRange)
	 *
	 * @param newRangeValue The range for the greyscale
	 */
	public void setRange(int newRangeValue);

	/**
	 * getRange()
	 *
	 * @return The current range for the greyscale.
	 */
	public int getRange();

	/**
	 * Return the current visible flag setting.
	 *
	 * @return The visible flag.
	 */
	public boolean isVisible();

	/**
	 * Set the visible property of the slider.  This is a special flag as it
	 * shouldn't change the absolute row/col parameters, but simply toggle the
	 * widgets visible or not.
	 *
	 * @param visible
	 */
	public void setVisible(boolean visible);

}
