/*
 * Declares a parameter shown as a push button whose text and pixel size can be set.
 */
package com.renreria.lisa.modules.gui.parameter;

public interface GuiParameterButton extends GuiParameterData {

   public String getDirectory();

   public void setButtonText( String text );

   public void setButtonHeight( int height );

   public void setButtonWidth( int width );

   public int getButtonHeight();

   public int getButtonWidth();

}
