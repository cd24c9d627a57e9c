/*
 * Read access to the five display settings that MetaDataGuiModule loads and stores.
 */
package com.renreria.lisa.modules.image.metadata;

public interface MetaDataGuiService
{

	public float getOffsetX();
	public float getOffsetY();
	public float getLineSpacing();
	public float getFontSize();
	public int   getMaxLinesPerCorner();

}
