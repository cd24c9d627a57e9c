package com.renreria.lisa.modules.gui.parameter;

import com.renreria.lisa.core.ApplicationException;

import java.util.EventListener;

/**
 * The implementations here call this synchronously and outside their lock. An exception stops
 * delivery to the remaining listeners.
 */
public interface GuiParameterChangeListener extends EventListener {
   /**
    * The data subscriber should implement this method. It will be called
    * whenever a GuiParameterData object fires an event.
    * 
    * @param data the data that has changed
    * @param adjusting true while the value is still being adjusted
    * @throws ApplicationException if the listener cannot handle the change
    */
   public void dataChanged( GuiParameterData data, boolean adjusting ) throws ApplicationException;
}
