/*
 * Declares the same color contract as the plain color parameter under its own type: an initial
 * setter, a setter that can notify listeners, a getter, and enable and visibility switches.
 */
package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

import java.awt.Color;

public interface GuiParameterColorSwatch extends GuiParameterData {

   public void setInitialValue( Color value );

   public void setValue( Color value, boolean notify, boolean adjusting ) throws ApplicationException;

   public Color getValue();

   public boolean isEnabled();

   public void setEnabled( boolean value );

   public boolean isVisible();

   public void setVisible( boolean value );


}
