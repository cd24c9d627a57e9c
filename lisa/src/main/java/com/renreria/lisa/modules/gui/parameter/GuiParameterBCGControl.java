/*
 * Declares a parameter that carries three doubles, brightness, contrast and gamma, each backed by
 * a slider that its getter returns. The initial setters take only a value. The three value setters
 * also take notify and adjusting flags, as the other parameter types do, and may throw
 * ApplicationException. The text at both ends of the gamma slider can be replaced.
 */
package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

public interface GuiParameterBCGControl extends GuiParameterData {

   public void setInitialBrightnessValue( double value );

   public void setInitialContrastValue( double value );

   public void setInitialGammaValue( double value );

   public void setBrightnessValue( double value, boolean notify, boolean adjusting ) throws ApplicationException;

   public void setContrastValue( double value, boolean notify, boolean adjusting ) throws ApplicationException;

   public void setGammaValue( double value, boolean notify, boolean adjusting ) throws ApplicationException;

   public double getBrightnessValue();

   public double getContrastValue();

   public double getGammaValue();

   public boolean isEnabled();

   public void setEnabled( boolean value );

   public boolean isVisible();

   public void setVisible( boolean value );

   public GuiParameterSlider getBrightnessSlider();

   public GuiParameterSlider getContrastSlider();

   public GuiParameterSlider getGammaSlider();

   public void setGammaMinLabel( String value );

   public void setGammaMaxLabel( String value );

}
