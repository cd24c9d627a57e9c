package com.renreria.lisa.modules.properties;

import com.renreria.lisa.core.ApplicationException;

import java.util.EventListener;

/**
 * PropertiesListener is notified when cluster properties become available.
 */
public interface PropertiesListener extends EventListener {

    /**
     * Event fired after the PropertiesManager is fully loaded and Orm Context is available.
     * Fired as soon as Orm is available if it is available.
     * 
     * @throws ApplicationException
     */
    public void clusterPropertiesAvailable() throws ApplicationException;

}
