package com.renreria.lisa.modules.image;

import com.renreria.lisa.core.ApplicationException;

import java.util.EventListener;

/**
 * ImageThumbnail implements this and only marks itself dirty here, rendering again on its next
 * request.
 */
public interface MediaItemChangeListener 

extends EventListener {

    // ~~ Methods
    // ..........................................................................

    /**
     * @param image MediaItem
     * @param immediate boolean
     * @throws ApplicationException Thrown as a wrapper for all 
     * lower level Exceptions
     */
    void mediaItemChangedEvent(MediaItem image, boolean immediate)
    throws ApplicationException;

}
