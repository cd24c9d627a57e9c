package com.renreria.lisa.modules.layout;

import com.renreria.lisa.core.ApplicationException;

import java.util.EventListener;

/**
 * Interface for receiving events from the SchematicDisplayComponent.
 */
public interface SchematicEventListener extends EventListener {
    /**
     * Responds to a click on a point in a schematic.
     * 
     * @param layout Layout for which coordinate was defined.
     * @param isRegion True if a region rahter than a placement was clicked.
     * @param locationName Name of the location.
     * 
     * @throws ApplicationException If user code raises exceptions.
     */
    public void locationClicked(Layout layout, boolean isRegion, String locationName) throws ApplicationException;

    /**
     * Responds to a location in a schematic being moved.
     * 
     * @param layout Layout for which coordinate was defined.
     * @param isRegion True if a region rahter than a placement was moved.
     * @param locationName Name of the location.
     * 
     * @throws ApplicationException If user code raises exceptions.
     */
    public void locationMoved(Layout layout, boolean isRegion, String locationName) throws ApplicationException;
}
