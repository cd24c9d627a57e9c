package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

/**
 * A numeric slider parameter. Values pass as Number, and callers read them with methods such as
 * intValue.
 */
public interface GuiParameterSlider extends GuiParameterData {
	// Relative scale values
	public static final int SCALE_LINEAR = 0;

	/**
	 * Values for setScaleType.
	 */
	public static final int SCALE_LOGARITHMIC = 1;

	// Label types
	public static final int NO_LABELS = 0;

	/**
	 * Values for setLabelType, starting with NO_LABELS at 0.
	 */
	public static final int MANUAL_LABELS = 1;

	public static final int SEMI_AUTOMATIC_LABELS = 2;

	public static final int AUTOMATIC_LABELS = 3;

	/**
	 * @param w -
	 *            initial slider value
	 * @throws ApplicationException
	 */
	public void setInitialValue(Number w) throws ApplicationException;

	/**
	 * fireDataChangeEvent false updates the slider without notifying listeners. realTimeChange
	 * marks an update that is still in progress.
	 */
	public void setValue(Number dataValue, boolean fireDataChangeEvent, boolean realTimeChange) throws ApplicationException;

	/**
	 * Returns a Number, so callers choose the primitive they need.
	 */
	public Number getValue() throws ApplicationException;

	/**
	 * @return Number - minimum slider value.
	 */
	public Number getMinValue();

	/**
	 * @param w -
	 *            minimum selectable value.
	 * @throws ApplicationException
	 */
	public void setMinValue(Number w) throws ApplicationException;

	/**
	 * @return Number - Maximum slider value.
	 */
	public Number getMaxValue();

	/**
	 * @param w -
	 *            Maximum selectable value.
	 * @throws ApplicationException
	 */
	public void setMaxValue(Number w) throws ApplicationException;

	/**
	 * @return - String minimum slider value label text.
	 */
	public String getMinLabel();

	/**
	 * @param w -
	 *            String - Desired minimum value label text.
	 */
	public void setMinLabel(String w) throws ApplicationException;

	/**
	 * @return - String maximum slider value label text.
	 */
	public String getMaxLabel();

	/**
	 * @param w -
	 *            String - Desired maximum value label text.
	 */
	public void setMaxLabel(String w) throws ApplicationException;

	/**
	 * @return Returns the Number increments.
	 */
	public Number getIncrement();

	/**
	 * @param w -
	 *            Number - Number to increment by.
	 */
	public void setIncrement(Number w) throws ApplicationException;

	/**
	 * @param increment -
	 *            int specifying number of Number divisions to use between min and
	 *            max values.
	 */
	public void setIncrementCount(int increment) throws ApplicationException;

	/**
	 * @param w -
	 *            Number specifying desired spacing between tick marks.
	 */
	public void setTickSpacing(Number w) throws ApplicationException;

	/**
	 * @param major -
	 *            int number of ticks
	 */
	public void setTickCount(int major) throws ApplicationException;

	/**
	 * @return Number - Spacing between tick marks.
	 */
	public Number getTickSpacing();

	/**
	 * Set the format of the displayed value.
	 * 
	 * @param s -
	 *            String containing format declaration.
	 */
	public void setValueDisplayFormat(String s);

	/**
	 * @return - true if the slider is enabled.
	 */
	public boolean isEnabled();

	/**
	 * @param w -
	 *            boolean - enable flag for the slider.
	 */
	public void setEnabled(boolean w);

	/**
	 * @return boolean - Is the slider visible?
	 */
	public boolean isVisible();

	/**
	 * @param w -
	 *            boolean Slider visible flag.
	 */
	public void setVisible(boolean w);

	/**
	 * @return Slider orientation.
	 */
	public int getOrientation();

	/**
	 * @param orientation -
	 *            int Desired slider orientation.
	 */
	public void setOrientation(int orientation);

	/**
	 * Returns the slider scale. This value will be either SCALE_LINEAR or
	 * SCALE_LOGARITHMIC.
	 */
	public int getScaleType();

	/**
	 * Sets the slider scale. The value should be defined as SCALE_LINEAR or
	 * SCALE_LOGARITHMIC.
	 */
	public void setScaleType(int scaleType);

	/**
	 * Returns the type of intervals labeling the tick marks. This value will be
	 * one of NO_LABELS, MANUAL_LABELS, SEMI_AUTOMATIC_LABELS or
	 * AUTOMATIC_LABELS.
	 */
	public int getLabelType();

	/**
	 * Sets the type of intervals labeling the tick marks. Applicable values are
	 * NO_LABELS, MANUAL_LABELS, SEMI_AUTOMATIC_LABELS or AUTOMATIC_LABELS.
	 */
	public void setLabelType(int intervalType);

	/**
	 * @param labelCount -
	 *            specifies the number of tick marks with labels
	 */
	public void setLabelCount(int labelCount) throws ApplicationException;

	/**
	 * Returns the number of tick labels.
	 */
	public int getLabelCount();

}
