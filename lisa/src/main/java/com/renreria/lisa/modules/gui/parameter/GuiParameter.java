package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

import javax.swing.JPanel;

/**
 * A parameter that shows its data in a Swing panel and carries a label, a tool tip, a weight and a
 * border setting.
 */
public interface GuiParameter {

   /**
    * Returns the JPanel that holds this GuiParameter.  A subclass implements
    * this method in order to set up and return a JPanel that holds the widgets
    * for a particular kind of data.
    *
    * @return the JPanel that holds this widget
    * @throws ApplicationException if there is a problem creating or finding the panel
    */
   public JPanel getJPanel() throws ApplicationException;

   public void setWeight( int weight );

   public int getWeight();

   public void setLabelText( String label );

   public String getLabelText();

   public void setToolTipText( String label );

   public String getToolTipText();

   /**
    * Returns a copy of this parameter as an Object, so callers must cast it back to the type they
    * need.
    */
   public Object cloneMe() throws CloneNotSupportedException;

   public void setBorderVisible( boolean value );

   public boolean isBorderVisible();

}
