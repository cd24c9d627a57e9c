/*
 * Declares a parameter holding an AWT Color, with a separate label text and slider tool tip for
 * each of the red, green and blue components, plus enabled and visible state.
 */
package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

import java.awt.Color;

/**
 * GuiParameterData is the type the parameter classes pass to their listeners as the source of a
 * data change.
 */
public interface GuiParameterRGBColor extends GuiParameterData {

    public void setInitialValue(Color newValue);
    
    public void setValue(Color newValue, boolean fireDataChangedEvent,
            boolean lastUpdate) throws ApplicationException;
    
    public Color getValue();
    
    public boolean isEnabled();
    
    public void setEnabled(boolean b);
    
    public String getRedLabelText();
    
    public void setRedLabelText(String s);
    
    public String getGreenLabelText();
    
    public void setGreenLabelText(String s);
    
    public String getBlueLabelText();
    
    public void setBlueLabelText(String s);
    
    public String getRedSliderToolTipText();
    
    public void setRedSliderToolTipText(String s);
    
    public String getGreenSliderToolTipText();
    
    public void setGreenSliderToolTipText(String s);
    
    public String getBlueSliderToolTipText();
    
    public void setBlueSliderToolTipText(String s);
    
    public boolean isVisible();

    public void setVisible(boolean b);
}
