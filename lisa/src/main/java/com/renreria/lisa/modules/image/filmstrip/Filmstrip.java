package com.renreria.lisa.modules.image.filmstrip;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * A row of thumbnails built from a list of MediaSourceWrapper objects, with per-thumbnail
 * selection, a right-click menu and an optional floating window showing the same list.
 */
public interface Filmstrip {
	
	/**
	 * 
	 * Get the JPanel for the filmstrip
	 * 
	 * @return an appropriate JPanel
	 * @throws ApplicationException if an error occurs while setting up the Filmstrip
	 */
	public JPanel getJPanel() throws ApplicationException;
	
	/**
	 * In FilmstripImpl this rebuilds every thumbnail, so earlier selections are lost; a null list
	 * leaves the strip empty.
	 */
	public void setMediaList(List<MediaSourceWrapper> mediaList) throws ApplicationException;
	public List<MediaSourceWrapper> getMediaList() throws ApplicationException;	
	
	/**
	 * Rebuilds the thumbnails from the current list; call it after wrappers in that list have
	 * changed.
	 */
	public void updateFilmStrip() throws ApplicationException;
	
	/**
	 * Must be set before a thumbnail is double-clicked, otherwise the double-click throws an
	 * ApplicationException.
	 */
	public void setSource(MediaSource source) throws ApplicationException;
	public MediaSource getSource() throws ApplicationException;
	
	
	/**
	 * Add an object to Filmstrip Thumbnail Clicked Listener
	 * 
	 * @param l  object to add
	 */
	public void addThumbnailClickedListener(ThumbnailClickedListener l);
	
	
	/**
	 * Remove an object from Filmstrip Thumbnail Clicked Listener
	 * 
	 * @param l  object to remove
	 */
	public void removeThumbnailClickedListener(ThumbnailClickedListener l);
	
	
	/**
	 * Set the resource bundle for the filmstrip
	 * 
	 * @param myBundle  resource bundle for the filmstrip
	 */
	public void setResourceBundle(ResourceBundle myBundle);
	
	
	/**
	 * Add additional menu items 
	 * 
	 * @param additionalMenuItems  list of additional menu items to add
	 */
	public void setAdditionalMenuItems(List <JMenuItem> additionalMenuItems);
	
	
	/**
	 * Get the last clicked Media Source Wrapper
	 * 
	 * @return last clicked MediaSourceWrapper
	 */
	public MediaSourceWrapper getLastClickedMSW();
	
	
	/**
	 * Get number of selected thumbnails in filmstrip
	 * 
	 * @return number of selected
	 */
	public int getSelectionCount();
	
	
	/**
	 * Get selected thumbnails in filmstrip as MediaSourceWrapper
	 * 
	 * @return List of selected MediaSourceWrapper
	 */
	public List<MediaSourceWrapper> getSelectionList();
	
	
	/**
	 * Tells if thumbnail under given MediaSourceWrapper is selected
	 * 
	 * @param msw  MediaSourceWrapper of given thumbnail
	 * @return True if the given MediaSourceWrapper is selected
	 */
	public boolean isMediaSourceWrapperSelected(MediaSourceWrapper msw);
	
	/**
	 * Set selection state of thumbnail under given MediaSourceWrapper
	 * 
	 * @param msw  MediaSourceWrapper of given thumbnail
	 * @param selected  boolean selection state
	 */
	public void setSelectionState(MediaSourceWrapper msw, boolean selected);
	
	
	/**
	 * Select or clear all thumbnails in the filmstrip
	 * 
	 * @param selectState  boolean selection state of all thumbnails
	 */
	public void selectAllThumbnails(boolean selectState);
	
	
	/**
	 * True switches the strip to the history background, false restores the default one; in
	 * FilmstripImpl only the embedded strip changes, not a floating window.
	 */
	public void setHistoryBKColor(boolean historyBkColor);

}
