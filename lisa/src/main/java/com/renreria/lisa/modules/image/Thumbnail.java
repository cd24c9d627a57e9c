package com.renreria.lisa.modules.image;

import com.renreria.lisa.core.ApplicationException;

import java.awt.Dimension;

import javax.swing.Icon;

/**
 * Thumbnail interface
 */
public interface Thumbnail extends MediaItemChangeListener {

	/**
	 * Returns the Media Item thumbnail as an Icon
	 * 
	 * @param dim	The thumbnail size
	 * @return		Returns the thumbnail as an Icon
	 */
	public Icon getThumbnailIcon(Dimension dim) throws ApplicationException;
	
	/**
	 * Set this thumbnail non dirty or dirty
	 * 
	 * @param dirty		True to dirty the thumbnail
	 */
	public void forceDirtyFlag(boolean dirty);

}
