package com.renreria.lisa.modules.layout;

import java.io.Serializable;

/**
 * Container for a layout region, holding its name, localized label and location on the schematic.
 *
 * @see Placeholder
 * @see Layout
 */
public class Region implements Serializable
{
	// the name of this region
	private String name;

	private String localizedLabel;

	// the location of this region when displayed in the schematic paint
	private double schematicLocationX;
	private double schematicLocationY;

	/**
	 * The schematic location starts at 0,0, and the name and label stay null.
	 */
	public Region()
	{
		schematicLocationX = 0f;
		schematicLocationY = 0f;
	}

	public Region(String name, String localizedLabel, double schematicLocationX, double schematicLocationY)
	{
		this.name = name;
		this.localizedLabel = localizedLabel;
		this.schematicLocationX = schematicLocationX;
		this.schematicLocationY = schematicLocationY;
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

	public double getSchematicLocationX()
	{
		return schematicLocationX;
	}

	/**
	 * Unlike Placeholder, there is no clamping here: values outside 0..1 are stored as given.
	 */
	public void setSchematicLocationX(double schematicLocationX)
	{
		this.schematicLocationX = schematicLocationX;
	}

	public double getSchematicLocationY()
	{
		return schematicLocationY;
	}

	public void setSchematicLocationY(double schematicLocationY)
	{
		this.schematicLocationY = schematicLocationY;
	}
}
