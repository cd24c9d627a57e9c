package com.renreria.lisa.modules.drivers.xray;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.MediaItem;

import javax.swing.JPanel;

/* Exposure panel additional exposure fields and drop down box data.
 * User fills in exposure fields and selects drop down values.
 */
public interface XRayExposureService 
{
	
	/**
	 * getExposurePanel gets the Exposure Panel.
	 */
	public JPanel getExposurePanel() throws ApplicationException;
	
	
	/**
	 * resetExposureValues resets the exposure values.
	  */
	public void resetExposureValues() throws ApplicationException;
	
	
	/** setMetaDataKeys enters the exposure panel metadata into
	 * the MediaItem.
	*/
	public void setMetaDataKeys (MediaItem mediaItem) throws ApplicationException;
	
	
	/** panelWrapperHelper combines the given panels into one panel.
	*/
	public JPanel panelWrapperHelper(JPanel topPanel, JPanel imagePanel) throws ApplicationException;
	
	
	/** addProjectionValues adds the projection values.
	*/
	public void addProjectionValues(boolean value) throws ApplicationException;
	
}
