package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

import java.awt.Point;

/**
 * Extends GuiParameterData, so an implementation can be passed to dataChanged as the event source,
 * the way GuiParameterStringImpl passes itself.
 */
public interface GuiParameterWLGControl extends GuiParameterData {

	/**
	 * The initial setters take no fireEvents flag, unlike setLevelValue, setWindowValue and
	 * setGammaValue.
	 */
	public void setInitialLevelValue( double levelValue );

	public void setInitialWindowValue( double windowValue );

	public void setInitialGammaValue( double gammaValue );

	/**
	 * This sets the level value. <br>
	 * 
	 * @param value The level value.
	 * @param fireEvents Set this to TRUE to fire the event.
	 * @param continuousUpdate Set this to TRUE if the update is continuous.
	 */
	public void setLevelValue( double value, boolean fireEvents, boolean continuousUpdate)
	        throws ApplicationException;

	/**
	 * This sets the window value. <br>
	 * 
	 * @param value The window value.
	 * @param fireEvents Set this to TRUE to fire the event.
	 * @param continuousUpdate Set this to TRUE if the update is continuous.
	 * @throws ApplicationException
	 */
	public void setWindowValue( double value, boolean fireEvents, boolean continuousUpdate)
	        throws ApplicationException;
	
	/**
	 * This sets the gamma value.
	 * @param value The gamma value.
	 * @param fireEvents Set this to TRUE to fire the event.
	 * @param continuousUpdate Set this to TRUE if the update is continuous.
	 * @throws ApplicationException
	 */
	public void setGammaValue( double value, boolean fireEvents, boolean continuousUpdate)
	        throws ApplicationException;
	
	public double getLevelValue();
	
	public double getWindowValue();
	
	public double getGammaValue();
	
	public boolean isEnabled();   
	
	public void setEnabled(boolean enabled);
	
	public boolean isVisible();
	
	public void setVisible(boolean visible);

	/**
	 * Each of the three values has its own slider, exposed here so callers can reach it directly.
	 */
	public GuiParameterSlider getLevelSlider();
	
	public GuiParameterSlider getWindowSlider();
	
	public GuiParameterSlider getGammaSlider();

	/**
	 * This sets the so-called 'good region' of intensities that will be 
	 * best suited for viewing.
	 * 
	 * @param goodRegion An array of points representing the good region.
	 */
	public void setGoodRegion(Point[] goodRegion);

	public void setGammaMinLabel(String string);
	public void setGammaMaxLabel(String string);
	
	public void setLevelSliderMinValue(double d);

	public void setLevelSliderMaxValue(double d);
	
	public void setWindowSliderMinValue(double d);
	
	public void setWindowSliderMaxValue(double d);

}
