package com.renreria.lisa.modules.gui.icongenerator;

import com.renreria.lisa.core.ApplicationException;

import java.awt.Cursor;
import java.util.EventListener;

import javax.swing.Icon;

/**
 * The IconGenerator provides a method of generating icons and cursors for use 
 * in all places in the application.  This service insulates the user from 
 * having to manage the location of icons at all.  To generate a custom icon 
 * for an application, you just create the icon generator and register it.
 *
 */
public interface IconGenerator extends EventListener
{

    /**
      * Generate and return the icon that corresponds to the requested name.
      * If the icon is not found then null is returned.
      *
      * @param iconName  A unique identifier for the icon being requested
      * @param supportingInfo - some icons have too many dependencies to get to any other
      *                         way.  Thus they may request a value from the caller (most
      *                         icons don't use this).
      * @return Icon
      * @throws ApplicationException
      */
    public Icon generateIcon(String iconName, Object supportingInfo) throws ApplicationException;


    /**
      * Generate and return the cursor that corresponds to the requested name.  If
      * the cursor is not found then null is returned.
      *
      * @param cursorName A unique identifier for the cursor being requested
      * @param supportingInfo - some cursors have too many dependencies to get to any other
      *                         way.  Thus they may request a value from the caller (most
      *                         cursors don't use this).
      * @return Cursor
      * @throws ApplicationException
      */
    public Cursor generateCursor(String cursorName, Object supportingInfo) throws ApplicationException;
}
