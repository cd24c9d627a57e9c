package com.renreria.lisa.modules.gui.icongenerator;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * This module has the purpose of providing a single point of access for all of 
 * the icons and cursors that are being used by all portions of the application.  
 * Resources are produced by registered generators, which provides a layer of 
 * indirection over where the artwork actually comes from.  Frequently 
 * requested resources are cached.
 *
 */
public class IconGeneratorModule extends Module implements IconGeneratorService
{
    /**
     * A name is cached once its name-only generation count exceeds this value. Calls 1 to 4
     * generate fresh results, call 5 generates and stores its result, and later calls return the
     * stored one.
     */
    private static final int CACHE_COUNT_THRESHOLD = 4;

    // Whether the debug menu is installed.
    //
    private static final boolean DEBUG_MENU = true;

    DebuggerService bug;

    // The set of registered icon generators.
    //
    private Map<String, IGWrapper> iconGenerators = new HashMap<String, IGWrapper>();

    // The set of registered cursor generators.
    //
    private Map<String, IGWrapper> cursorGenerators = new HashMap<String, IGWrapper>();


    public List<String> moduleDependencies()
    {
        return Arrays.asList
                (
                        "debugger"
                );
    }


    /**
     * Needs the debugger module, which is listed in moduleDependencies.
     */
    public void initialize(Properties propList) throws ApplicationException
    {

        // Pull out the other modules that we need to reference.
        //
        bug = (DebuggerService)(Application.getUtilities().getModuleManager().getModule("debugger"));


        // Add the debug menu
        //
        if(DEBUG_MENU)
        {
            JMenuItem mi;
            mi = new JMenuItem("Dump Icon Cache Info");

            JMenu mu = new JMenu("Icons");
            mu.add(mi);

            mi.addActionListener
                    (
                            new ActionListener()
                            {
                                public void actionPerformed(ActionEvent arg0)
                                {
                                    dumpCacheInfo();
                                }
                            }
                    );

            bug.installDebugMenu(mu);
        }
    }


    public void destroy() throws ApplicationException
    {
    }


    /**
     * Each name gets its own wrapper, so one generator registered under several names keeps a
     * separate count and cache per name.
     */
    public void registerIconGenerator(String iconName, IconGenerator ig) throws ApplicationException
    {
        if(iconGenerators.containsKey(iconName))
        {
            // Duplicate names are rejected.
            //
            throw new ApplicationException("Error 99: An icon generator with the same name has already been registered.  The name in question is: " + iconName);

        }
        else
        {   // Store the icon generator in the reference table.
            //
            IGWrapper w = new IGWrapper();
            w.ig = ig;

            this.iconGenerators.put(iconName, w);

        }

    }


    /**
     * Cursor names live in a separate map, so the same name may be registered both as an icon and
     * as a cursor.
     */
    public void registerCursorGenerator(String cursorName, IconGenerator cg) throws ApplicationException
    {
        if(cursorGenerators.containsKey(cursorName))
        {
            // Duplicate names are rejected.
            //
            throw new ApplicationException("Error 99: A cursor generator with the same name has already been registered.  The name in question is: " + cursorName);

        }
        else
        {   // Store the cursor generator in the reference table.
            //
            IGWrapper w = new IGWrapper();
            w.ig = cg;
            this.cursorGenerators.put(cursorName, w);
        }
    }


    /**
     * Stops at the first duplicate; names registered before it stay registered.
     */
    public void registerIconGenerator(List<String> iconName, IconGenerator ig) throws ApplicationException
    {
        for(String n:iconName)
        {
            registerIconGenerator(n, ig);
        }
    }


    public void registerCursorGenerator(List<String> cursorName, IconGenerator cg) throws ApplicationException
    {
        for(String n:cursorName)
        {
            registerCursorGenerator(n, cg);
        }
    }


    public Set<String> getIconGeneratorList()
    {
        // Returns the live key view. Later registrations show up in it, and removing a name
        // through it unregisters that generator.
        return this.iconGenerators.keySet();
    }


    public Set<String> getCursorGeneratorList()
    {
        return this.cursorGenerators.keySet();
    }


    public Icon getIcon(String iconName) throws ApplicationException
    {
        return getIcon(iconName, null); // No ref data  
    }


    public Icon getIcon(String iconName, Object supportingData) throws ApplicationException
    {

        // Try to find the generator that corresponds to the requested icon name.
        //
        IGWrapper igw = iconGenerators.get(iconName);

        // An unknown name throws instead of returning null. Null only comes back when the
        // generator itself returns it.
        if(igw == null)
        {
            throw new ApplicationException("Error 100: The requested Icon could not be found.  No resource generator was registered for the requsted name.  Check the spelling.  Name: " + iconName);

        }
        else
        {
            // Requests with supporting data also leave the generation count unchanged.
            Icon h = null;

            // Requests with supporting data always get a freshly generated
            // icon; otherwise the cache is used.
            //
            if(supportingData != null) h = igw.ig.generateIcon(iconName, supportingData);
            else
            {
                // First see if the cache has been initialized
                //
                if(igw.iconCache == null)
                {
                    // Get a new version of the icon and return.  Keep track
                    // of this icon reference to see if we should just cache.
                    //
                    h = igw.ig.generateIcon(iconName, null);

                    // A null result is never kept, because a null cache means "not cached"; such a
                    // name keeps calling its generator.
                    igw.generationCount++;

                    // We only start caching when the mass quantities of references
                    // are detected.
                    //
                    if(igw.generationCount > CACHE_COUNT_THRESHOLD) igw.iconCache = h;

                }
                else
                {
                    // The count keeps rising after caching, so dumpCacheInfo reports all name-only
                    // requests.
                    igw.generationCount++;
                    h = igw.iconCache; // Just return a cached version of the icon
                }
            }

            return h;

        }

    }


    public Cursor getCursor(String cursorName, Object supportingData) throws ApplicationException
    {
        // Try to find the generator that corresponds to the requested cursor name.
        //
        IGWrapper igw = cursorGenerators.get(cursorName);

        // Same rules as getIcon: unknown names throw, supporting data bypasses the cache, and
        // caching starts on the fifth name-only call.
        if(igw == null)
        {
            throw new ApplicationException("Error 100: The requested Cursor could not be found.  No resource generator was registered for the requsted name.  Check the spelling.  Name: " + cursorName);

        }
        else
        {
            Cursor h = null;

            // Requests with supporting data always get a freshly generated
            // cursor; otherwise the cache is used.
            //
            if(supportingData != null) h = igw.ig.generateCursor(cursorName, supportingData);
            else
            {
                // First see if the cache has been initialized
                //
                if(igw.cursorCache == null)
                {
                    // Get a new version of the cursor and return.  Keep track
                    // of this cursor reference to see if we should just cache.
                    //
                    h = igw.ig.generateCursor(cursorName, null);

                    igw.generationCount++;

                    // We only start caching when the mass quantities of references
                    // are detected.
                    //
                    if(igw.generationCount > CACHE_COUNT_THRESHOLD) igw.cursorCache = h;

                }
                else
                {
                    igw.generationCount++;
                    h = igw.cursorCache; // Just return a cached version of the cursor
                }
            }

            return h;

        }

    }


    public Cursor getCursor(String cursorName) throws ApplicationException
    {
        return getCursor(cursorName, null); // No ref data
    }


    /**
     * Icon and cursor names are counted separately, so a name registered as both counts twice in
     * the totals.
     */
    private void dumpCacheInfo()
    {
        bug.logMessage(this, "IconGenerator Caching Information (used to tune caching parameters)...");
        int cnt = 0;
        int total = 0;

        for(String iconKeyName:iconGenerators.keySet())
        {
            IGWrapper igw = iconGenerators.get(iconKeyName);

            boolean isCached = (igw.iconCache == null) ? false : true;

            if(isCached) cnt++;
            total++;

            bug.logMessage(this, "  Icon: " + iconKeyName + ", class: " + igw.ig.getClass().getName() + ", Requested count: " + igw.generationCount + ", Cached: " + ((isCached) ? "Yes" : "No"));

        }

        for(String cursorKeyName:cursorGenerators.keySet())
        {
            IGWrapper igw = cursorGenerators.get(cursorKeyName);

            boolean isCached = (igw.cursorCache == null) ? false : true;

            if(isCached) cnt++;
            total++;

            bug.logMessage(this, "  Cursor: " + cursorKeyName + ", class: " + igw.ig.getClass().getName() + ", Requested count: " + igw.generationCount + ", Cached: " + ((isCached) ? "Yes" : "No"));

        }

        bug.logMessage(this, "Total number of registered icons/cursors: " + total);
        bug.logMessage(this, "Number of cached icons/cursors: " + cnt);

    }


    /**
     * Per-name record. A wrapper only ever fills the cache that matches its map, icon or cursor.
     */
    private class IGWrapper
    {
        public IconGenerator ig;
        public Icon iconCache;
        public Cursor cursorCache;
        /**
         * Counts name-only requests, whether cached or not; requests with supporting data are not
         * counted.
         */
        public int generationCount;


        public IGWrapper()
        {
            this.iconCache = null;
            this.cursorCache = null;
            this.generationCount = 0;
        }
    }


}
