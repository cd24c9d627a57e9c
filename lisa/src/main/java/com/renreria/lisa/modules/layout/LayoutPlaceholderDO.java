package com.renreria.lisa.modules.layout;

import java.io.Serializable;

/**
 * Data object representing a placeholder for later on when we can grab the actual placeholder via the layout module.
 *
 * @see Placeholder
 */
public class LayoutPlaceholderDO implements Serializable
{
	// the name of the layout registered in the layout module
	private String layoutName;

	// the name of the placeholder in the layout
	private String placeholderName;

	/**
	 * Set true by the constructor. Only setGood changes it afterwards. It is serialized along with
	 * the layout and placeholder names.
	 */
	private boolean good;

	public LayoutPlaceholderDO(String layoutName, String placeholderName)
	{
		this.layoutName = layoutName;
		this.placeholderName = placeholderName;
		this.good = true;
	}

	public String getLayoutName()
	{
		return layoutName;
	}

	public void setLayoutName(String layoutName)
	{
		this.layoutName = layoutName;
	}

	public String getPlaceholderName()
	{
		return placeholderName;
	}

	public void setPlaceholderName(String placeholderName)
	{
		this.placeholderName = placeholderName;
	}

	public boolean isGood()
	{
		return good;
	}

	public void setGood(boolean good)
	{
		this.good = good;
	}
}
