package com.renreria.lisa.core.modulemanager;

import java.util.List;
import java.util.Properties;

import com.renreria.lisa.core.ApplicationException;

/**
 * Base class of every module that the ModuleManager creates from a "load.<name>=" entry.
 */
public abstract class Module {

    // The name given in modules.txt; the ModuleManager sets it when it creates the module.
    private String name;

    public Module() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the names of the modules that must be initialized before this one, or null.
     */
    public abstract List<String> moduleDependencies();

    public abstract void initialize(Properties moduleConfig) throws ApplicationException;

    public abstract void destroy() throws ApplicationException;
}
