package com.renreria.lisa.modules.image;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.layout.LayoutPlaceholderDO;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

/**
 * The MediaItem is said to encapsulate both the image and associated operations
 * on that image.
 * 
 */
public interface MediaItem {

	// ~~ Methods
	// ..........................................................................

	/**
	 * 
	 * @param name
	 *            String
	 */

	String getMetaDataValue(String name);

	/**
	 * 
	 * @param name
	 *            String
	 * @param value
	 *            String
	 */
	void setMetaDataValue(String name, String value);

	/**
	 * 
	 * @param map
	 *            Map
	 */

	void setMetaDataMap(Map<String, String> map);

	/**
	 * 
	 * @return Map
	 */
	Map<String, String> getMetaDataMap();

	// ~~ Dirty mechanism
	// .........................................................................
	/**
	 * @param dirty
	 *            boolean
	 */
	void setDirtyFlag(boolean dirty);

	/**
	 * @return boolean
	 */
	boolean isDirty();

	// ~~ Layout placeholders
	// ..................................................................
	/**
	 * @param placeholder
	 *            LayoutPlaceholderDO
	 * @throws ApplicationException
	 *             Thrown as a wrapper for all lower level Exceptions
	 */
	void addLayoutPlaceholder(LayoutPlaceholderDO placeholder)
			throws ApplicationException;

	/**
	 * @return List
	 * @throws ApplicationException
	 *             Thrown as a wrapper for all lower level Exceptions
	 */
	List<LayoutPlaceholderDO> getLayoutPlaceholderList()
			throws ApplicationException;

	/**
	 * Returns the series primary key, if null then this media item is a new
	 * entity. If not null then the media item represents a series entity in the
	 * database.
	 * 
	 * @return the Id of the series entity in the database.
	 */
	Long getSeriesId();

	/**
	 * Setter for the DB id of the series entity
	 * 
	 * @param seriesId
	 */
	void setSeriesId(Long seriesId);

	// ~~ Thumbnail
	// ..................................................................
	/**
	 * @return Thumbnail
	 * @throws ApplicationException
	 *             Thrown as a wrapper for all lower level Exceptions
	 */
	Thumbnail getThumbnail() throws ApplicationException;

	// ~~ Media frame
	// ..................................................................
	/**
	 * @return int
	 */
	int getMediaFrameCount();

	/**
	 * @return int
	 */
	int getCurrentFrame();

	/**
	 * @param which
	 *            int
	 * @return BufferedImage
	 * @throws ApplicationException
	 *             Thrown as a wrapper for all lower level Exceptions
	 */
	BufferedImage getMediaFrame(int which) throws ApplicationException;

	/**
	 * @param which
	 *            int
	 * @param width
	 *            int
	 * @param height
	 *            int
	 * @return BufferedImage
	 * @throws ApplicationException
	 *             Thrown as a wrapper for all lower level Exceptions
	 */
	BufferedImage getMediaFrame(int which, int width, int height)
			throws ApplicationException;

	/**
	 * @param which
	 *            int
	 * @param scale
	 *            float
	 * @return BufferedImage
	 * @throws ApplicationException
	 *             Thrown as a wrapper for all lower level Exceptions
	 */
	BufferedImage getMediaFrame(int which, float scale)
			throws ApplicationException;

	/**
	 * @return int
	 * @throws ApplicationException
	 *             Thrown as a wrapper for all lower level Exceptions
	 */
	int getMediaWidth() throws ApplicationException;

	/**
	 * @return int
	 * @throws ApplicationException
	 *             Thrown as a wrapper for all lower level Exceptions
	 */
	int getMediaHeight() throws ApplicationException;

	// ~~ Event notification
	// ..................................................................

	/**
	 * Registers a MediaItemChangeListener.
	 * 
	 * @param listener
	 *            MediaItemChangeListener
	 * @throws ApplicationException
	 *             Thrown as a wrapper for all lower level Exceptions
	 */
	void addMediaItemChangeListener(MediaItemChangeListener listener)
			throws ApplicationException;

	/**
	 * Removes a MediaItemChangeListener.
	 * 
	 * @param listener
	 *            MediaItemChangeListener
	 * @throws ApplicationException
	 *             Thrown as a wrapper for all lower level Exceptions
	 */
	void removeMediaItemChangeListener(MediaItemChangeListener listener)
			throws ApplicationException;

	// ~~ Cache
	// ....................................................................
	/**
	 * @throws ApplicationException
	 *             Thrown as a wrapper for all lower level Exceptions
	 */
	void flushMedia() throws ApplicationException;

	/**
	 * @return boolean
	 * @throws ApplicationException
	 *             Thrown as a wrapper for all lower level Exceptions
	 */
	boolean isMediaFlushed() throws ApplicationException;

	/**
	 * @param source
	 *            MediaItem
	 * @throws ApplicationException
	 *             Thrown as a wrapper for all lower level Exceptions
	 */
	public void copySettings(MediaItem source) throws ApplicationException;

}
