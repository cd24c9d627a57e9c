/*
 * Mutable holder that pairs a module name and class name with the created instance and an
 * initialized flag, ordered by module name.
 */
package com.renreria.lisa.core.modulemanager;

/**
 * Holds one module entry of the ModuleManager: its name, class, instance and state.
 */
public class ModuleWrapper implements Comparable<ModuleWrapper> {

    private String moduleName;
    private String className;
    private Module module;
    private boolean initialized = false;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Orders by name only, so two wrappers with the same name compare as 0. A null moduleName on
     * either side throws NullPointerException.
     */
    public int compareTo(ModuleWrapper other) {
        return moduleName.compareTo(other.moduleName);
    }
}
