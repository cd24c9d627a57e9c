package com.renreria.lisa.modules.image.metadata;

import java.io.Serializable;

/**
 * A named demographics overlay: a MetaDataStack saved under a name, with a label for display.
 * MetaDataTemplateModule stores it as XStream XML, so its fields are what that XML holds.
 */
public class MetaDataTemplate implements Serializable
{

	private String name;
	private String localizedLabel;
	private MetaDataStack metaDataStack;

	public MetaDataTemplate()
	{
	}

	/**
	 * The label starts as the name.
	 */
	public MetaDataTemplate(MetaDataStack metaDataStack, String name)
	{
		this.metaDataStack = metaDataStack;
		this.name = name;
		this.localizedLabel = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLocalizedLabel()
	{
		return localizedLabel;
	}

	public void setLocalizedLabel(String localizedLabel)
	{
		this.localizedLabel = localizedLabel;
	}

	public MetaDataStack getMetaDataStack()
	{
		return metaDataStack;
	}

	public void setMetaDataStack(MetaDataStack metaDataStack)
	{
		this.metaDataStack = metaDataStack;
	}
}
