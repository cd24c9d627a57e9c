package com.renreria.lisa.modules.gui.icongenerator;

import com.renreria.lisa.core.ApplicationException;

import java.awt.Cursor;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

/**
 * This is the registration and management service for icon and cursor 
 * generators.  This service allows for a user to control their application UI 
 * without fussing with file names.  This provides the interface to register 
 * the icon and cursor generators (each under a logical name).
 * 
 * Icons and cursors can be requested either by name alone, or by name together 
 * with a supporting reference object when the requested value can only be 
 * produced if some external reference is known.
 *
 */
public interface IconGeneratorService {

    /**
     *  This allows a generator to tell us that they can supply a particular resource
     *  if they are asked.
     * @param resourceName - A unique name that targets the particular resource that they want.
     * @param ig - A class that can be called when it is time to give up an icon.
     * @throws ApplicationException
     */
    public void registerIconGenerator(String resourceName, IconGenerator ig) throws ApplicationException;


    /**
     *  This allows a generator to tell us that they can supply a set of resources 
     *  if they are asked.
     * @param resourceNames - A list of unique names that targets the particular resources that they want.
     * @param ig - A class that can be called when it is time to give up an icon.
     * @throws ApplicationException
     */
    public void registerIconGenerator(List<String> resourceNames, IconGenerator ig)
            throws ApplicationException;


    /**
     *  This allows a generator to tell us that they can supply a particular resource
     *  if they are asked.
     * @param resourceName - A unique name that targets the particular resource that they want.
     * @param ig - A class that can be called when it is time to give up a cursor.
     * @throws ApplicationException
     */
    public void registerCursorGenerator(String resourceName, IconGenerator ig) throws ApplicationException;


    /**
     *  This allows a generator to tell us that they can supply a set of resources 
     *  if they are asked.
     * @param resourceNames - A list of unique names that targets the particular resources that they want.
     * @param ig - A class that can be called when it is time to give up a cursor.
     * @throws ApplicationException
     */
    public void registerCursorGenerator(List<String> resourceNames, IconGenerator ig)
            throws ApplicationException;


    /**
     *  This allows someone to retrieve the set of icon names that we currently
     *  know about.
     *
     * @return A set of currently registered icons.  Empty set if none.
     */
    public Set<String> getIconGeneratorList();


    /**
     *  This allows someone to retrieve the set of cursor names that we currently
     *  know about.
     *
     * @return A set of currently registered cursors.
     */
    public Set<String> getCursorGeneratorList();


    /**
     * Given a unique identifier this will find the icon in the System and return 
     * it to the caller.   This is for situations where the server can honor the 
     * request without any external information to go on.
     * @param resourceName - The name used to identify the icon to be queried.
     *
     * @return javax.swing.Icon
     * @throws ApplicationException
     */
    public Icon getIcon(String resourceName) throws ApplicationException;


    /**
     * Given a unique identifier this will find the icon in the System and return 
     * it to the caller.  This is for situations where the server will need some 
     * external reference for the returned valued to make any sense.
     * 
     *
     * @param resourceName - The name used to identify the icon to be queried.
     * @param refData - A supporting reference object that can be used 
     *                         to place this in proper context.
     * @return javax.swing.Icon
     * @throws ApplicationException
     */
    public Icon getIcon(String resourceName, Object refData) throws ApplicationException;


    /**
     * Given a unique identifier this will find the cursor in the System and 
     * return it to the caller.  This is for situations where the server will 
     * need some external reference for the returned valued to make any sense.
     * 
     *
     * @param resourceName - The name used to identify the cursor to be queried.
     * @param refData - A supporting reference object that can be used 
     *                         to place this in proper context.
     * @return java.awt.Cursor
     * @throws ApplicationException
     */
    public Cursor getCursor(String resourceName, Object refData) throws ApplicationException;


    /**
     * Given a unique identifier this will find the cursor in the System and 
     * return it to the caller.  This is for situations where the server can 
     * honor the request without any external information to go on.
     * 
     *
     * @param resourceName - The name used to identify the cursor to be queried.
     * @return java.awt.Cursor
     * @throws ApplicationException
     */
    public Cursor getCursor(String resourceName) throws ApplicationException;
}
