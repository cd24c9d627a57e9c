package com.renreria.lisa.modules.image.metadata;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.pushpull.MediaSink;

import java.util.List;

/**
 * An interface defining the services offered by a MetaDataTemplateService.  The MetaDataTemplate service allows components to save/restore
 *  a series of  predefined meta data annotations to apply to a RenderedImage.   
 * 
 */
public interface MetaDataTemplateService extends MediaSink {

	/**
	 * Registers a metadata template factory that can be used to create new
	 * metadata templates.
	 * 
	 * @param theName
	 *            String
	 * @param theFactory
	 *            MetaDataTemplateFactory
	 * @throws ApplicationException
	 */
	void registerMetaDataTemplateFactory(String theName, MetaDataTemplateFactory theFactory)
			throws ApplicationException;

	/**
	 * Registers a metadata template factory that can be used to create a meta
	 * data templates of a certain type list.
	 * 
	 * @param theName
	 *            List of names
	 * @param theFactory
	 *            com.renreria.lisa.modules.image.metadata.MetaDataTemplateFactory
	 * @throws ApplicationException
	 */
	void registerMetaDataTemplateFactory(List<String> theName, MetaDataTemplateFactory theFactory)
			throws ApplicationException;

	/**
	 * Returns a meta data template based on a passed metaDataTemplateType.
	 * @param metaDataTemplateType String
	 * @return MetaDataTemplate
	 * @throws ApplicationException
	 */
	MetaDataTemplate getMetaDataTemplate(String metaDataTemplateType)
			throws ApplicationException;

	/**
	 * Gets the registered meta data template names of factories. These names can 
	 * then be used to look up factories.
	 * @return String[]
	 */
	String[] getRegisteredMetaDataTemplateNames();

}
