package com.renreria.lisa.core.modulemanager;

import java.util.Map;

/**
 * All static modules must be added to this class.
 */
public class StaticModules
{
    /**
     * The empty body registers nothing, so every module comes from "load." entries.
     */
    public static void enumerateStaticModules(Map<String,ModuleWrapper> modules)
    {
    }
}
