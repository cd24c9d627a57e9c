package com.renreria.lisa.modules.image.filmstrip;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

import java.util.EventListener;

/**
 * Notified after a single click has toggled a thumbnail's selection. Popup triggers and double
 * clicks do not notify.
 */
public interface ThumbnailClickedListener extends EventListener {
	
	
	/**
	 * The thumbnail has been clicked on the filmstrip...
	 * 
	 * @param msw the MediaSourceWrapper associated with the thumbnail...
	 * @throws ApplicationException if any error processing occurs
	 */
	public void filmstripThumbnailClicked(MediaSourceWrapper msw) throws ApplicationException;


}
