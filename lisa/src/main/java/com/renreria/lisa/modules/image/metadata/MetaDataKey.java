/*
 * Pairs a metadata key name with an optional localized label and tooltip; the name is fixed once
 * constructed, while the label and tooltip can be set later.
 */
package com.renreria.lisa.modules.image.metadata;

public class MetaDataKey
{

	protected String name;
	protected String localizedLabel;
	protected String tooltip;
	
	public MetaDataKey(String name, String localizedLabel, String tooltip)
	{
		this.name = name;
		this.localizedLabel = localizedLabel;
		this.tooltip = tooltip;
	}
	
	/**
	 * Leaves the label and tooltip null until their setters are called.
	 */
	public MetaDataKey(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getLocalizedLabel()
	{
		return localizedLabel;
	}
	
	public void setLocalizedLabel(String localizedLabel)
	{
		this.localizedLabel = localizedLabel;
	}

	public String getLocalizedTooltip()
	{
		return tooltip;
	}
	
	public void setTooltip(String tooltip)
	{
		this.tooltip = tooltip;
	}
	
}
