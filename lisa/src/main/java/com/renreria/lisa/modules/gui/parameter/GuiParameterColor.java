package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

import java.awt.Color;

public interface GuiParameterColor extends GuiParameterData {

   public void setInitialValue( Color value );

   /**
    * In GuiParameterColorImpl, colors are copied on both set and get, so callers never hold the
    * stored instance.
    */
   public void setValue( Color value, boolean notify, boolean adjusting ) throws ApplicationException;

   public Color getValue();

   public boolean isEnabled();

   public void setEnabled( boolean value );

   public boolean isVisible();

   public void setVisible( boolean value );

}
