package com.renreria.lisa.modules.gui.preview;

import java.util.Set;

/**
 * Extend the Service Interface for methods which support the 
 * Preview service.
 */
public interface PreviewService {

	/**
	 * Get the number of preview images in preview manager.
	 *
	 * @return The number of preview images in preview manager.
	 */
	public int getCount();
    
	/**
	 * Get preview image by name.
	 *
	 * @param name The name of the desired preview.
	 * @return The preview with matching name, or null if the previews does not exist.
	 */
	public PreviewWindow get(String name);

	/**
	 * Get preview descriptor.
	 *
	 * @param index Sequential index of the previews descriptors.
	 * @return Indexed preview, or null if the preview does not exist.
	 */
	public PreviewWindow get(int index);

	/**
	 * Add preview image manager.
	 * 
	 * @param name Name for preview descriptor.
	 * @return Created preview descriptor.
	 * return null if preview descriptor already exists.
	 */
	public PreviewWindow add(String name);

	/**
	 * Set preview in preview manager by index
	 * 
	 * @param index Sequential index of the previews descriptors.
	 * @param previewDescriptor PreviewDescriptor object to set.
	 */
	public void set(int index,
			            PreviewWindow previewDescriptor);

	/**
	 * Set preview in preview manager by name
	 * 
	 * @param name name of the preview
	 * @param previewDescriptor PreviewDescriptor object to set.
	 */
	public void set(String name,
			            PreviewWindow previewDescriptor);
        
	/**
	 * Delete preview manager by index.
	 *
	 * @param index Sequential index of the previews descriptors.
	 */
	public void remove(int index);

	/**
	 * Delete preview manager by name.
	 *
	 * @param name Name of the previews to delete descriptors.
	 */
	public void remove(String name);

	/**
	 * Get all of the preview descriptor names.
	 * @return Set of preview descriptor names.
	 */
	public Set<String> getPreviewKeys();
    
} /* public interface PreviewService */
