package com.renreria.lisa.modules.toothnumbers;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.image.MediaItem;

/**
 * Shows an editor for the tooth numbers of a media item's series.
 */
public interface ToothNumberService {
	
	/**
	 * The series found by mi's series id holds the edited numbers.
	 */
	public void displaySeriesToothEditor(MediaItem mi) throws ApplicationException, OrmException ;

}
