package com.renreria.lisa.modules.image.metadata;

import com.renreria.lisa.core.ApplicationException;

import java.util.List;

/**
 * <p>Title: MetaDataTemplateFactory.java</p>
 * <p>Description: A implementation of this interface will be registered with the
 * {@link MetaDataTemplateService}. The purpose of the MetaDataTemplateFactory is to return
 * a MetaDataTemplate based on a passed in name.</p>
 */
public interface MetaDataTemplateFactory {

	/**
	 * Method getMetaDataTemplate.
	 * @param theName String
	 * @return MetaDataTemplate
	 * @throws ApplicationException
	 * 
	 */
	MetaDataTemplate getMetaDataTemplate(String theName)
		throws ApplicationException;

	/**
	 * Method getRegisteredMetaDataTemplateNames.
	 * @return List of the registered meta data template names
	 */
	List<String> getRegisteredMetaDataTemplateNames();

}
