package com.renreria.lisa.modules.layout;

import java.awt.Rectangle;
import java.io.Serializable;

/**
 * Class that represents a rectangular placeholder for an image. It contains the name of the placeholder, its
 * localized name, and the desired size/location of the image.
 *
 * @see com.renreria.lisa.modules.layout.Layout
 */
public class Placeholder implements Serializable
{
	// the name of this placeholder
	private String name = "";

	// the desired location and size of the image
	private int desiredX;
	private int desiredY;
	private int desiredWidth;
	private int desiredHeight;

	private String localizedLabel;

	// a number that represents when images should be captured for a sequence like 1,2,3. Two placeholders can have the
	// same order value.
	private int acquireOrder;

	// between 0.0 and 1.0 representing the relative location on the x and y axis respectively.
	private double schematicLocationX;
	private double schematicLocationY;

	// The name of the region that this placeholder belongs to.
	private String regionName;

	// suggests a treatment record that may be associated with this image
	private String suggestedMetaTreatmentName;
	
	// name of the suggested demographic overlay
	private String suggestedDemographicOverlayName;
	
	// tooth numbers for this placeholder
	private String toothNumbers;

	/**
	 * Leaves name as "" and the other strings null. All numbers stay 0, including a schematic
	 * location of 0,0.
	 */
	public Placeholder()
	{
	}

	/**
	 * The label defaults to the name, acquire order to 0 and the schematic location to the centre
	 * (0.5, 0.5). Region and suggested treatment stay null.
	 */
	@Deprecated
	public Placeholder(String newName, int newX, int newY, int newWidth, int newHeight)
	{
		name = newName;

		desiredX = newX;
		desiredY = newY;
		desiredWidth = newWidth;
		desiredHeight = newHeight;

		localizedLabel = newName;

		acquireOrder = 0;
		schematicLocationX = 0.5f;
		schematicLocationY = 0.5f;
	}

	/**
	 * Schematic locations are stored as given, without the 0..1 clamping the setters apply. No
	 * constructor sets the demographic overlay or the tooth numbers.
	 */
	public Placeholder(String newName, String newLocalizedLabel, int newX, int newY, int newWidth, int newHeight,
					   int newAcquireOrder, double newSchematicLocationX, double newSchematicLocationY, String newRegionName, String newSuggestedMetaTreatmentName)
	{
		name = newName;
		localizedLabel = newLocalizedLabel;
		desiredX = newX;
		desiredY = newY;
		desiredWidth = newWidth;
		desiredHeight = newHeight;
		acquireOrder = newAcquireOrder;
		schematicLocationX = newSchematicLocationX;
		schematicLocationY = newSchematicLocationY;
		regionName = newRegionName;
		suggestedMetaTreatmentName = newSuggestedMetaTreatmentName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getDesiredX()
	{
		return desiredX;
	}

	public void setDesiredX(int x)
	{
		this.desiredX = x;
	}

	public int getDesiredY()
	{
		return desiredY;
	}

	public void setDesiredY(int y)
	{
		this.desiredY = y;
	}

	public int getDesiredWidth()
	{
		return desiredWidth;
	}

	public void setDesiredWidth(int width)
	{
		this.desiredWidth = width;
	}

	public int getDesiredHeight()
	{
		return desiredHeight;
	}

	public void setDesiredHeight(int height)
	{
		this.desiredHeight = height;
	}

	public Rectangle getRectangle()
	{
		// Returns a new Rectangle on each call, so changing it does not move the placeholder.
		return new Rectangle(desiredX, desiredY, desiredWidth, desiredHeight);
	}

	public void setRectangle(Rectangle rect)
	{
		// The fields are copied, so later changes to rect have no effect here. A null rect throws
		// NullPointerException.
		desiredX = rect.x;
		desiredY = rect.y;
		desiredWidth = rect.width;
		desiredHeight = rect.height;
	}

	public String getLocalizedLabel()
	{
		return localizedLabel;
	}

	public void setLocalizedLabel(String localizedLabel)
	{
		this.localizedLabel = localizedLabel;
	}

	public int getAcquireOrder()
	{
		return acquireOrder;
	}

	public void setAcquireOrder(int acquireOrder)
	{
		this.acquireOrder = acquireOrder;
	}

	public double getSchematicLocationX()
	{
		return schematicLocationX;
	}

	public void setSchematicLocationX(double schematicLocationX)
	{
		// Clamped to 0..1, so 1.3 is stored as 1.0 and -0.2 as 0.0.
		if (schematicLocationX < 0f)
		{
			schematicLocationX = 0f;
		}
		if (schematicLocationX > 1f)
		{
			schematicLocationX = 1f;
		}
		this.schematicLocationX = schematicLocationX;
	}

	public double getSchematicLocationY()
	{
		return schematicLocationY;
	}

	public void setSchematicLocationY(double schematicLocationY)
	{
		// Same clamping as setSchematicLocationX.
		if (schematicLocationY < 0f)
		{
			schematicLocationY = 0f;
		}
		if (schematicLocationY > 1f)
		{
			schematicLocationY = 1f;
		}
		this.schematicLocationY = schematicLocationY;
	}

	public String getRegionName()
	{
		return regionName;
	}

	public void setRegionName(String regionName)
	{
		this.regionName = regionName;
	}

	public String getSuggestedMetaTreatmentName()
	{
		return suggestedMetaTreatmentName;
	}

	public void setSuggestedMetaTreatmentName(String suggestedMetaTreatmentName)
	{
		this.suggestedMetaTreatmentName = suggestedMetaTreatmentName;
	}
	
	public String getSuggestedDemographicOverlayName()
	{
		return suggestedDemographicOverlayName;
	}

	public void setSuggestedDemographicOverlayName(String suggestedDemographicOverlayName)
	{
		this.suggestedDemographicOverlayName = suggestedDemographicOverlayName;
	}
	
	public String gettoothNumbers()
	{
		return toothNumbers;
	}

	public void settoothNumbers(String toothNumbers)
	{
		this.toothNumbers = toothNumbers;
	}

}
