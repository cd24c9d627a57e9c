package com.renreria.lisa.modules.image.filmstrip;

import com.renreria.lisa.core.ApplicationException;

/**
 * Each call builds a separate filmstrip; the drag-and-drop flag is fixed for its lifetime.
 */
public interface FilmstripService {

	
	/**
	 * Generates a fresh, empty instance of a filmstrip object that can be added to the UI...
	 * 
	 * @param dragAndDropEnabled  flag if drag and drop is enabled on the filmstrip instance
	 * @return a blank Filmstrip object for the caller
	 * @throws ApplicationException if any exception happens anywhere while the Filmstrip object is being constructed
	 */
	public Filmstrip generateFilmstrip(boolean dragAndDropEnabled) throws ApplicationException;

}
