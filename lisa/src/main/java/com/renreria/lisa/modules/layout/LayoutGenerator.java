/*
 * Declares how a schematic type name is turned into a Layout or a rendered schematic image.
 */
package com.renreria.lisa.modules.layout;

import com.renreria.lisa.core.ApplicationException;

import java.awt.image.BufferedImage;

public interface LayoutGenerator {
	public Layout generateLayout(String schematicTypeName) throws ApplicationException;
	public BufferedImage generateSchematic(String schematicTypeName) throws ApplicationException;
}
