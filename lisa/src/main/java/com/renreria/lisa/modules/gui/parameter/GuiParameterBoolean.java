/*
 * Declares a parameter holding one boolean: setInitialValue takes only the value, while setValue
 * can also notify listeners and mark the change as still adjusting.
 */
package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

public interface GuiParameterBoolean extends GuiParameterData {

   public void setInitialValue( boolean value );

   public void setValue( boolean value, boolean notify, boolean adjusting ) throws ApplicationException;

   public boolean getValue();

   public boolean isEnabled();

   public void setEnabled( boolean value );

   public boolean isVisible();

   public void setVisible( boolean value );

}
