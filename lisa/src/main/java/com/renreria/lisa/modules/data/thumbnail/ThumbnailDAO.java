package com.renreria.lisa.modules.data.thumbnail;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.database.orm.OrmException;

import javax.swing.ImageIcon;

/**
 * Thumbnails are stored under the same id as the series they belong to, as createImageThumbnail
 * shows.
 */
public interface ThumbnailDAO {

	/**
	 * Retrieves a thumbnail stored in the object database by its objectID.
	 * 
	 * @param objectID the id of the thumbnail to retrieve.
	 * 
	 * @return the thumbnail associated with the given objectID, or null if no
	 *         such thumbnail exists.
	 * 
	 * @throws OrmException if an error accessing the ORM database occurs.
	 */
	public ImageIcon getImageThumbnail(Long objectID)
			throws ApplicationException, OrmException;

	/**
	 * Update the information for a stored thumbnail.
	 * 
	 * @param thumbnailEntity the ThumbnailEntity used to update the 
	 *                        database entry.
	 * @param icon            the new ImageIcon to store as the thumbnail.
	 * 
	 * @throws ApplicationException if either of the given inputs are null.
	 */
	public void updateImageThumbnail(ThumbnailEntity thumbnailEntity, ImageIcon icon)
			throws ApplicationException, OrmException;

	/**
	 * Creates a new empty thumbnail.
	 * 
	 * @param objectID      the id of the series to create a thumbnail entry for.
	 *  
	 * @return the new thumbnail entity.
	 * 
	 * @throws ApplicationException if the given objectID is null or the series
	 *                              does not exist.
	 * @throws OrmException         if an error accessing the ORM database occurs.
	 */
	public ThumbnailEntity createImageThumbnail(Long objectID)
			throws ApplicationException, OrmException;
	
	/**
	 * Returns the stored entity for objectID, or null if there is none. The implementation throws
	 * ApplicationException for a null id, whereas getImageThumbnail returns null in that case.
	 */
	public ThumbnailEntity retrieveThumbnailEntity(Long objectID) throws ApplicationException, OrmException;
}
